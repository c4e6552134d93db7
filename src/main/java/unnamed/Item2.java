package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/*
 * An item in a bag or an equipment slot (id, count, the soul items that upgraded it), and the
 * look-ups by id. The item table (OptionLoader) holds one row an id: {id, name, bag, kind, level
 * (the equipment type: the slot types a member's slots take, GameScreen.findItemsByLevel),
 * required level, owner kind (-1 any), default count, flags, icon frame, stats "hp,energy,attack,magic,defense,
 * magicDef,dodge,crit", amount, description}; the rows are kept as prototypes in tables[bag].
 * Flags: 1 quest item, 2 stacks, 4 usable on a member, 8 timed (a used-up stack leaves its bag,
 * GameScreen.spendItem), 32 forgeable, 64 equipment.
 * Use kinds: 4 heals hp, 5 energy, 6 both, 7 hp in percent, 11 revives, 10 hits every enemy,
 * others hit the target. Icons: 16x16 frames of /item/<bag>.png.
 */
public class Item2 {
   static Table[] tables = new Table[0];
   static String[] categoryNames = new String[0];
   static Hashtable icons = new Hashtable();
   static final String[] STAT_NAMES = {"气血", "内力", "外攻", "内攻", "防御", "内防", "躲闪", "暴击"};

   int id;
   int count;
   int kind;
   Vector subItems = new Vector();
   String name = "";
   String description = "";
   int level, reqLevel, bag, owner = -1, defaultCount = 1, flags, iconFrame, amount;
   int[] stats = new int[8];

   /** the prototypes of one bag, by id */
   static final class Table {
      Hashtable rows = new Hashtable();

      final Item2 get(int id) {
         return (Item2) rows.get(new Integer(id));
      }
   }

   Item2() {
   }

   public Item2(GameScreen owner, int id, int count) {
      this.id = id;
      this.count = count;
      Item2 p = find(id);
      if (p != null) kind = p.kind;
   }

   static Item2 find(int id) {
      for (int i = 0; i < tables.length; i++) {
         Item2 p = tables[i].get(id);
         if (p != null) return p;
      }
      return null;
   }

   static Item2 proto(int id) {
      Item2 p = find(id);
      return p == null ? new Item2() : p;
   }

   static String getName(Item2 item, int id, GameScreen game) {
      String n = proto(id).name;
      return item != null && item.subItems.size() > 0 ? n + "+" + item.subItems.size() : n;
   }

   static String getDescription(Item2 item, int id, GameScreen game) {
      return proto(id).description;
   }

   /** the stats an item adds, raised by a fifth for each soul item in it */
   static int[] getStats(Item2 item, int id, GameScreen game) {
      int[] s = proto(id).stats;
      int[] r = new int[8];
      int ups = item == null ? 0 : item.subItems.size();
      for (int i = 0; i < 8; i++) r[i] = s[i] * (5 + ups) / 5;
      return r;
   }

   static String getAttributeText(Item2 item, int id, GameScreen game) {
      int[] s = getStats(item, id, game);
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < 8; i++) {
         if (s[i] != 0) b.append(STAT_NAMES[i]).append(s[i] > 0 ? "+" : "").append(s[i]).append("&");
      }
      return b.toString();
   }

   static String categoryName(int bag) {
      return bag >= 0 && bag < categoryNames.length ? categoryNames[bag] : "";
   }

   static int bagIndexOf(int id, GameScreen game) {
      return proto(id).bag;
   }

   static int defaultCount(int id, GameScreen game) {
      return proto(id).defaultCount;
   }

   static int getRequiredLevel(int id, GameScreen game) {
      return proto(id).reqLevel;
   }

   static int ownerKind(int id, GameScreen game) {
      return proto(id).owner;
   }

   static boolean isRestricted(int id, GameScreen game) {
      return proto(id).owner >= 0;
   }

   static boolean isQuestItem(int id, GameScreen game) {
      return (proto(id).flags & 1) != 0;
   }

   static boolean isStackable(int id, GameScreen game) {
      return (proto(id).flags & 2) != 0;
   }

   static boolean canUse(int id, GameScreen game) {
      return (proto(id).flags & 4) != 0;
   }

   static boolean isTimed(int id, GameScreen game) {
      return (proto(id).flags & 8) != 0;
   }

   static boolean canForge(int id, GameScreen game) {
      return (proto(id).flags & 32) != 0;
   }

   static boolean isEquipment(int id, GameScreen game) {
      return (proto(id).flags & 64) != 0;
   }

   static Image getIcon(int id, GameScreen game) {
      Integer bag = new Integer(proto(id).bag);
      Image img = (Image) icons.get(bag);
      if (img == null) {
         try {
            img = Image.createImage("/item/" + bag + ".png");
         } catch (Exception e) {
            img = Image.createImage(16, 16);
         }
         icons.put(bag, img);
      }
      return img;
   }

   static int getIconFrame(int id, GameScreen game) {
      return proto(id).iconFrame;
   }

   static void clear() {
      icons = new Hashtable();
   }

   /** applies an item to its targets (null: every living enemy) and returns the hp changes */
   static int[] use(Item2 item, GameScreen game, Fighter[] targets) {
      Item2 p = proto(item.id);
      if (targets == null) targets = game.enemies;
      int[] r = new int[targets.length];
      for (int i = 0; i < targets.length; i++) {
         Fighter f = targets[i];
         if (f == null || !f.alive && p.kind != 11) continue;
         switch (p.kind) {
            case 4: r[i] = p.amount; break;
            case 5: f.energy = Math.min(f.maxEnergy, f.energy + p.amount); break;
            case 6: r[i] = p.amount; f.energy = Math.min(f.maxEnergy, f.energy + p.amount); break;
            case 7: r[i] = f.maxHp * p.amount / 100; break;
            case 11: if (!f.alive) { f.alive = true; f.hp = 0; r[i] = Math.max(1, f.maxHp * p.amount / 100); } break;
            default: r[i] = -p.amount; break;
         }
         Fighter.adjustHp(f, r[i]);
      }
      return r;
   }
}
