package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Reads the game tables from /option/all and keeps a copy of every table it read, from which the
 * restore methods rebuild the tables (a resumed game: clearTables, initDefaults, restoreX).
 *
 * /option/all is UTF-8 text. A table is a line "<name> <n>" and then n rows, one a line, fields
 * separated by ';' (lists inside a field by ',', pairs by ':'). The tables stand in the order the
 * readers are called (GameScreen release): items, skills, tasks and achievements (two
 * tables, read by readTasks), actors, bags, flags, events, shops, cards, enemies, party, dialogs,
 * maps. Rows:
 *   items        see Item2             skills   see SkillText (a row with role >= 0 is also a
 *   tasks        id;prestige;name                skill-tree node of GameScreen.cells[role])
 *   achievements title;description;icon;silver;souls;items id:count,..;hidden 0/1;time;power;
 *                level;goal
 *   actors       map sprite .ani path (GameScreen.skills)
 *   bags         bag name (GameScreen.bags, Item2 categories)
 *   shops        cost,restore 0/1,roll range;item ids;silver amounts;percents (GameScreen.battleDrops,
 *                one a row; its unique-item list, row 4, stays empty)
 *   cards        id;name;rank;actor index;portrait path (GameScreen.kindEntries; id 1 the hero's and
 *                200 + k party member k's portrait card, GameScreen.drawUnitPanel: a portrait .ani
 *                names its slot in its path, nan, nv1 or nv2 for kinds 0 to 2, loadAnim)
 *   enemies, party  see Fighter (templates; party row 0 gives the equipment slot layout)
 *   maps     name (one row a map number: the places of Resources.stages)
 *   flags, events, dialogs  kept as read; no reader here uses them yet.
 */
public class OptionLoader {
   static Hashtable saved = new Hashtable();

   public OptionLoader(GameCanvas canvas) {
   }

   static String readLine(DataInputStream is) throws IOException {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      int c;
      while ((c = is.read()) != -1 && c != '\n') {
         if (c != '\r') b.write(c);
      }
      if (c == -1 && b.size() == 0) throw new IOException("/option/all ends early");
      return new String(b.toByteArray(), "UTF-8");
   }

   static String[] split(String s, char sep) {
      Vector v = new Vector();
      int start = 0;
      for (int i = 0; i <= s.length(); i++) {
         if (i == s.length() || s.charAt(i) == sep) {
            v.addElement(s.substring(start, i));
            start = i + 1;
         }
      }
      String[] r = new String[v.size()];
      v.copyInto(r);
      return r;
   }

   /** reads one table and keeps it under its name */
   static String[][] table(DataInputStream is) throws IOException {
      String[] head = split(readLine(is).trim(), ' ');
      String[][] rows = new String[Integer.parseInt(head[1])][];
      for (int i = 0; i < rows.length; i++) rows[i] = split(readLine(is), ';');
      saved.put(head[0], rows);
      return rows;
   }

   /** the saved copy of a table; read from /option/all when nothing was kept yet */
   static String[][] rows(String name) {
      if (saved.isEmpty()) {
         InputStream in = OptionLoader.class.getResourceAsStream("/option/all");
         try {
            DataInputStream is = new DataInputStream(in);
            for (int i = 0; i < 14; i++) table(is);
            is.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      String[][] r = (String[][]) saved.get(name);
      return r == null ? new String[0][] : r;
   }

   static int num(String s) {
      return Integer.parseInt(s.trim());
   }

   static void clearTables() {
      Item2.tables = new Item2.Table[0];
      Item2.categoryNames = new String[0];
      SkillText.rows = new Hashtable();
      ItemRegistry.items = new ItemInfo[0];
      GameScreen.achievements = new UnitTemplate[0];
      GameScreen.skillNodes = new SkillNode[0][];
      GameScreen.actorKinds = new ActorKind[0];
      GameScreen.kindEntries = new KindEntry[0];
      GameScreen.battleDrops = new short[0][][];
      Fighter.templates = new Hashtable();
   }

   static void initDefaults() {
      GameScreen.bags = new Vector[5];
      for (int i = 0; i < 5; i++) GameScreen.bags[i] = new Vector();
   }

   static void setItems(String[][] rows) {
      int n = Item2.categoryNames.length;
      for (int i = 0; i < rows.length; i++) n = Math.max(n, num(rows[i][2]) + 1);
      Item2.tables = new Item2.Table[n];
      for (int i = 0; i < n; i++) Item2.tables[i] = new Item2.Table();
      for (int i = 0; i < rows.length; i++) {
         String[] r = rows[i];
         Item2 p = new Item2();
         p.id = num(r[0]);
         p.name = r[1];
         p.bag = num(r[2]);
         p.kind = num(r[3]);
         p.level = num(r[4]);
         p.reqLevel = num(r[5]);
         p.owner = num(r[6]);
         p.defaultCount = num(r[7]);
         p.flags = num(r[8]);
         p.iconFrame = num(r[9]);
         p.stats = Fighter.ints(r[10]);
         if (p.stats.length < 8) p.stats = new int[8];
         p.amount = num(r[11]);
         p.description = r[12];
         Item2.tables[p.bag].rows.put(new Integer(p.id), p);
      }
   }

   static void setSkills(String[][] rows) {
      SkillText.rows = new Hashtable();
      Vector[] nodes = new Vector[0];
      for (int i = 0; i < rows.length; i++) {
         String[] r = rows[i];
         SkillText.rows.put(new Integer(num(r[0])), r);
         int role = num(r[12]);
         if (role < 0) continue;
         if (role >= nodes.length) {
            Vector[] more = new Vector[role + 1];
            System.arraycopy(nodes, 0, more, 0, nodes.length);
            for (int j = nodes.length; j <= role; j++) more[j] = new Vector();
            nodes = more;
         }
         SkillNode node = new SkillNode();
         node.skillId = num(r[0]);
         node.name = r[1];
         node.maxLevel = num(r[13]);
         node.iconIndex = num(r[14]);
         node.description = r[15];
         nodes[role].addElement(node);
      }
      GameScreen.skillNodes = new SkillNode[nodes.length][];
      for (int i = 0; i < nodes.length; i++) {
         GameScreen.skillNodes[i] = new SkillNode[nodes[i].size()];
         nodes[i].copyInto(GameScreen.skillNodes[i]);
      }
   }

   static void setTasks(String[][] rows) {
      ItemRegistry.items = new ItemInfo[rows.length];
      for (int i = 0; i < rows.length; i++) {
         ItemInfo t = new ItemInfo();
         t.itemId = (byte) num(rows[i][0]);
         t.itemValue = num(rows[i][1]);
         t.itemName = rows[i][2];
         ItemRegistry.items[i] = t;
      }
   }

   static void setAchievements(String[][] rows) {
      GameScreen.achievements = new UnitTemplate[rows.length];
      for (int i = 0; i < rows.length; i++) {
         String[] r = rows[i];
         UnitTemplate a = new UnitTemplate();
         a.title = r[0];
         a.description = r[1];
         a.iconIndex = num(r[2]);
         a.silver = num(r[3]);
         a.souls = num(r[4]);
         int[] it = Fighter.ints(r[5]);
         a.items = new int[it.length / 2][];
         for (int j = 0; j < a.items.length; j++) a.items[j] = new int[] {it[2 * j], it[2 * j + 1]};
         a.hidden = num(r[6]) == 1;
         a.requiredTime = num(r[7]);
         a.requiredPower = num(r[8]);
         a.requiredLevel = num(r[9]);
         a.goal = num(r[10]);
         GameScreen.achievements[i] = a;
      }
   }

   static void setActors(String[][] rows) {
      GameScreen.actorKinds = new ActorKind[rows.length];
      for (int i = 0; i < rows.length; i++) {
         GameScreen.actorKinds[i] = new ActorKind();
         GameScreen.actorKinds[i].path = rows[i][0];
      }
   }

   static void setBags(String[][] rows) {
      GameScreen.bags = new Vector[Math.max(5, rows.length)];
      Item2.categoryNames = new String[rows.length];
      for (int i = 0; i < GameScreen.bags.length; i++) GameScreen.bags[i] = new Vector();
      for (int i = 0; i < rows.length; i++) Item2.categoryNames[i] = rows[i][0];
   }

   static void setShops(String[][] rows) {
      GameScreen.battleDrops = new short[rows.length][5][];
      for (int i = 0; i < rows.length; i++) {
         for (int j = 0; j < 4; j++) {
            int[] v = Fighter.ints(rows[i][j]);
            GameScreen.battleDrops[i][j] = new short[v.length];
            for (int k = 0; k < v.length; k++) GameScreen.battleDrops[i][j][k] = (short) v[k];
         }
      }
   }

   static void setCards(String[][] rows) {
      GameScreen.kindEntries = new KindEntry[rows.length];
      for (int i = 0; i < rows.length; i++) {
         KindEntry k = new KindEntry();
         k.id = num(rows[i][0]);
         k.name = rows[i][1];
         k.rank = num(rows[i][2]);
         k.kindIndex = (short) num(rows[i][3]);
         k.path = rows[i][4];
         GameScreen.kindEntries[i] = k;
      }
   }

   static void setFighters(String[][] rows, boolean party) {
      for (int i = 0; i < rows.length; i++) Fighter.templates.put(new Integer(num(rows[i][0])), rows[i]);
      if (party && rows.length > 0) Fighter.slotBags = Fighter.ints(rows[0][14]);
   }

   static void readItems(DataInputStream is) throws IOException {
      setItems(table(is));
   }

   static void readSkills(DataInputStream is) throws IOException {
      setSkills(table(is));
   }

   static void readTasks(DataInputStream is) throws IOException {
      setTasks(table(is));
      setAchievements(table(is));
   }

   static void readActors(DataInputStream is) throws IOException {
      setActors(table(is));
   }

   static void readBags(DataInputStream is) throws IOException {
      setBags(table(is));
   }

   static void readFlags(DataInputStream is) throws IOException {
      table(is);
   }

   static void readEvents(DataInputStream is) throws IOException {
      table(is);
   }

   static void readShops(DataInputStream is) throws IOException {
      setShops(table(is));
   }

   static void readCards(DataInputStream is) throws IOException {
      setCards(table(is));
   }

   static void readEnemies(DataInputStream is) throws IOException {
      setFighters(table(is), false);
   }

   static void readParty(DataInputStream is) throws IOException {
      setFighters(table(is), true);
   }

   static void readDialogs(DataInputStream is) throws IOException {
      table(is);
   }

   static void readMaps(DataInputStream is) throws IOException {
      setStages(table(is));
   }

   /** the place names, one a map number, that the travel screen lists */
   static void setStages(String[][] rows) {
      Resources.stages = new String[rows.length];
      for (int i = 0; i < rows.length; i++) Resources.stages[i] = rows[i][0];
   }

   static void restoreItems(GameCanvas canvas) {
      setItems(rows("items"));
   }

   static void restoreSkills(GameCanvas canvas) {
      setSkills(rows("skills"));
   }

   static void restoreTasks(GameCanvas canvas) {
      setTasks(rows("tasks"));
      setAchievements(rows("achievements"));
   }

   static void restoreActors(GameCanvas canvas) {
      setActors(rows("actors"));
   }

   static void restoreBags(GameCanvas canvas) {
      setBags(rows("bags"));
   }

   static void restoreFlags(GameCanvas canvas) {
      rows("flags");
   }

   static void restoreEvents(GameCanvas canvas) {
      rows("events");
   }

   static void restoreShops(GameCanvas canvas) {
      setShops(rows("shops"));
   }

   static void restoreCards(GameCanvas canvas) {
      setCards(rows("cards"));
   }

   static void restoreMaps(GameCanvas canvas) {
      setStages(rows("maps"));
   }

   static void restoreParty(GameCanvas canvas) {
      setFighters(rows("enemies"), false);
      setFighters(rows("party"), true);
   }
}
