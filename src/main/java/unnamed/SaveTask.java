package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/*
 * Writes a game into a save slot and reads it back (GameScreen.loadGame drives the reading).
 * save(true) writes slot GameScreen.saveSlot under the label the caller put in slotNames;
 * save(false) is the auto-save: slot 2, labelled here.
 * Store P+"Game"+slot (P = GameCanvas.recordPrefix), record 1, one DataOutputStream:
 *   header: int map, int hero x, int hero y, int hero direction, byte stage state,
 *     bool extrasEnabled (the story's type-104 switch),
 *     long silver, long silverEarned, int heroSeals,
 *     UTF mapTitle, openedMarkers, finishedGroups, hiddenUnits, removedUnits,
 *     int n + n ints choiceIdx, int 5 + 5 ints giftStates,
 *     int n + n x (int id, bool active, bool selected) tasks,
 *     int n + n x (bool unlocked, bool claimed, int progress) achievements,
 *     int groupCount (the number of bags);
 *   flags: int n + n booleans (GameScreen.flags);
 *   groupCount bags: int n + n items;
 *   two member lists (party, then reserveMembers): int n + n members.
 *   item: int id, int count, int n + n items (its subItems).
 *   member: int kind, UTF nickname ("" = none), int level, exp, nextExp, hp, energy,
 *     bool alive, available, selected, forceLevel, int affection[0], [1], counters[0], [1],
 *     int skillCount, int n + n x (int id, int level) skills,
 *     int n + n x (bool present + item) equipment.
 * Store P+"save", record 1: three UTF slot labels ("" = empty slot).
 */
public class SaveTask {
   GameScreen game;
   GameCanvas canvas;
   boolean loading;
   ByteArrayInputStream byteInput;
   DataInputStream dataInput;
   int groupCount;

   public SaveTask(GameScreen game, GameCanvas canvas) {
      this.game = game;
      this.canvas = canvas;
   }

   /** while loading, one repaint so the loading bar moves */
   final void step() {
      if (loading) {
         GameScreen.flushFrame();
      }
   }

   final void save(boolean labelled) {
      int slot = GameScreen.saveSlot;
      if (!labelled) {
         slot = 2;
         GameScreen.slotNames[slot] = "自动存档:/&#" + game.mapTitle + "/&  " + GameScreen.getDateText() + "  " + GameScreen.getTimeText();
      }
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         writeHeader(out);
         out.writeInt(GameScreen.flags == null ? 0 : GameScreen.flags.length);
         for (int i = 0; GameScreen.flags != null && i < GameScreen.flags.length; i++) {
            out.writeBoolean(GameScreen.flags[i]);
         }
         for (int i = 0; i < GameScreen.bags.length; i++) {
            writeItems(out, GameScreen.bags[i]);
         }
         writeMembers(out, game.party);
         writeMembers(out, game.reserveMembers);
         put(GameCanvas.recordPrefix + "Game" + slot, bytes.toByteArray());
         bytes = new ByteArrayOutputStream();
         out = new DataOutputStream(bytes);
         for (int i = 0; i < 3; i++) {
            out.writeUTF(GameScreen.slotNames[i]);
         }
         put(GameCanvas.recordPrefix + "save", bytes.toByteArray());
      } catch (Exception e) {
         System.out.println(e.toString() + "save");
      }
   }

   private static void put(String name, byte[] data) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() > 0) {
         store.setRecord(1, data, 0, data.length);
      } else {
         store.addRecord(data, 0, data.length);
      }
      store.closeRecordStore();
   }

   private void writeHeader(DataOutputStream out) throws IOException {
      out.writeInt(game.currentMap);
      out.writeInt(game.hero.x);
      out.writeInt(game.hero.y);
      out.writeInt(game.hero.direction);
      out.writeByte(game.state);
      out.writeBoolean(game.extrasEnabled);
      out.writeLong(GameScreen.silver);
      out.writeLong(GameScreen.silverEarned);
      out.writeInt(game.heroSeals);
      out.writeUTF(game.mapTitle);
      out.writeUTF(game.openedMarkers);
      out.writeUTF(game.finishedGroups);
      out.writeUTF(game.hiddenUnits);
      out.writeUTF(game.removedUnits == null ? "" : game.removedUnits);
      writeInts(out, game.choiceIdx);
      writeInts(out, GameScreen.giftStates);
      out.writeInt(game.tasks.size());
      for (int i = 0; i < game.tasks.size(); i++) {
         ItemRegistry task = (ItemRegistry) game.tasks.elementAt(i);
         out.writeInt(task.slotIndex);
         out.writeBoolean(task.active);
         out.writeBoolean(task.selected);
      }
      int n = GameScreen.achievements == null ? 0 : GameScreen.achievements.length;
      out.writeInt(n);
      for (int i = 0; i < n; i++) {
         out.writeBoolean(GameScreen.achievements[i].unlocked);
         out.writeBoolean(GameScreen.achievements[i].claimed);
         out.writeInt(GameScreen.achievements[i].progress);
      }
      out.writeInt(GameScreen.bags.length);
   }

   final void readHeader() throws IOException {
      DataInputStream in = dataInput;
      game.currentMap = in.readInt();
      game.mapX = in.readInt();
      game.mapY = in.readInt();
      game.hero.direction = in.readInt();
      game.state = in.readByte();
      game.extrasEnabled = in.readBoolean();
      GameScreen.silver = in.readLong();
      GameScreen.silverEarned = in.readLong();
      game.heroSeals = in.readInt();
      game.mapTitle = in.readUTF();
      game.openedMarkers = in.readUTF();
      game.finishedGroups = in.readUTF();
      game.hiddenUnits = in.readUTF();
      game.removedUnits = in.readUTF();
      game.choiceIdx = readInts(in);
      GameScreen.giftStates = readInts(in);
      for (int i = in.readInt(); i > 0; i--) {
         ItemRegistry task = new ItemRegistry(game, in.readInt());
         task.active = in.readBoolean();
         task.selected = in.readBoolean();
         game.tasks.addElement(task);
      }
      for (int i = 0, n = in.readInt(); i < n; i++) {
         boolean unlocked = in.readBoolean();
         boolean claimed = in.readBoolean();
         int progress = in.readInt();
         if (GameScreen.achievements != null && i < GameScreen.achievements.length) {
            GameScreen.achievements[i].unlocked = unlocked;
            GameScreen.achievements[i].claimed = claimed;
            GameScreen.achievements[i].progress = progress;
         }
      }
      groupCount = in.readInt();
   }

   final void readFlags() throws IOException {
      GameScreen.flags = new boolean[dataInput.readInt()];
      for (int i = 0; i < GameScreen.flags.length; i++) {
         GameScreen.flags[i] = dataInput.readBoolean();
      }
   }

   /** one bag: a Vector of Item2 */
   final Vector readGroup() throws IOException {
      Vector items = new Vector();
      for (int i = dataInput.readInt(); i > 0; i--) {
         items.addElement(readItem());
      }
      return items;
   }

   /** one member list: a Vector of Fighter */
   final Vector readVector() throws IOException {
      DataInputStream in = dataInput;
      Vector members = new Vector();
      for (int m = in.readInt(); m > 0; m--) {
         Fighter f = new Fighter(game, in.readInt());
         String nickname = in.readUTF();
         f.nickname = nickname.equals("") ? null : nickname;
         f.level = in.readInt();
         f.exp = in.readInt();
         f.nextExp = in.readInt();
         int hp = in.readInt();
         int energy = in.readInt();
         f.alive = in.readBoolean();
         f.available = in.readBoolean();
         f.selected = in.readBoolean();
         f.forceLevel = in.readBoolean();
         f.affection[0] = in.readInt();
         f.affection[1] = in.readInt();
         f.counters[0] = in.readInt();
         f.counters[1] = in.readInt();
         f.skillCount = in.readInt();
         f.skills = new int[in.readInt()][];
         for (int i = 0; i < f.skills.length; i++) {
            f.skills[i] = new int[] {in.readInt(), in.readInt()};
         }
         f.equipment = new Item2[in.readInt()];
         for (int i = 0; i < f.equipment.length; i++) {
            if (in.readBoolean()) {
               f.equipment[i] = readItem();
            }
         }
         Fighter.recalculate(f);
         f.hp = hp;
         f.energy = energy;
         members.addElement(f);
      }
      return members;
   }

   private Item2 readItem() throws IOException {
      Item2 item = new Item2(game, dataInput.readInt(), dataInput.readInt());
      for (int i = dataInput.readInt(); i > 0; i--) {
         item.subItems.addElement(readItem());
      }
      return item;
   }

   private static void writeItems(DataOutputStream out, Vector items) throws IOException {
      out.writeInt(items.size());
      for (int i = 0; i < items.size(); i++) {
         writeItem(out, (Item2) items.elementAt(i));
      }
   }

   private static void writeItem(DataOutputStream out, Item2 item) throws IOException {
      out.writeInt(item.id);
      out.writeInt(item.count);
      writeItems(out, item.subItems);
   }

   private static void writeMembers(DataOutputStream out, Vector members) throws IOException {
      out.writeInt(members.size());
      for (int m = 0; m < members.size(); m++) {
         Fighter f = (Fighter) members.elementAt(m);
         out.writeInt(f.kind);
         out.writeUTF(f.nickname == null ? "" : f.nickname);
         out.writeInt(f.level);
         out.writeInt(f.exp);
         out.writeInt(f.nextExp);
         out.writeInt(f.hp);
         out.writeInt(f.energy);
         out.writeBoolean(f.alive);
         out.writeBoolean(f.available);
         out.writeBoolean(f.selected);
         out.writeBoolean(f.forceLevel);
         out.writeInt(f.affection[0]);
         out.writeInt(f.affection[1]);
         out.writeInt(f.counters[0]);
         out.writeInt(f.counters[1]);
         out.writeInt(f.skillCount);
         out.writeInt(f.skills.length);
         for (int i = 0; i < f.skills.length; i++) {
            out.writeInt(f.skills[i][0]);
            out.writeInt(f.skills[i][1]);
         }
         out.writeInt(f.equipment.length);
         for (int i = 0; i < f.equipment.length; i++) {
            out.writeBoolean(f.equipment[i] != null);
            if (f.equipment[i] != null) {
               writeItem(out, f.equipment[i]);
            }
         }
      }
   }

   private static void writeInts(DataOutputStream out, int[] values) throws IOException {
      out.writeInt(values.length);
      for (int i = 0; i < values.length; i++) {
         out.writeInt(values[i]);
      }
   }

   private static int[] readInts(DataInputStream in) throws IOException {
      int[] values = new int[in.readInt()];
      for (int i = 0; i < values.length; i++) {
         values[i] = in.readInt();
      }
      return values;
   }
}
