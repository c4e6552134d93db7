package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** F1 save, F2 load, F3 record stores: a slot written in game and read back through the title. */
public class SaveLoadTest extends GameHarness {
    @BeforeClass
    public static void launch() throws Exception {
        start();
    }
    /** Map menu, 系统 (up from the first entry wraps to it), Save, the slot, OK and the confirm. */
    private static void saveFromMenu(int slot) {
        press(-6);
        assertEquals(21, GameScreen.screenState);
        press(-1);
        press(-5);
        assertEquals(128, GameScreen.screenState);
        press(-5);
        assertEquals(122, GameScreen.screenState);
        for (int i = 0; i < slot; i++) {
            press(-2);
        }
        press(-5);
        assertEquals(8, GameScreen.screenState);
        frames(20);
        press(-5);
    }

    /** The title, its intro run out, Continue, the slot and OK. */
    private static void continueFromTitle(int slot) throws Exception {
        title();
        press(-5);
        assertEquals(122, GameScreen.screenState);
        for (int i = 0; i < slot; i++) {
            press(-2);
        }
        press(-5);
    }

    private static void clearStores() throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith(GameCanvas.recordPrefix + "Game") || names[i].equals(GameCanvas.recordPrefix + "save")) {
                RecordStore.deleteRecordStore(names[i]);
            }
        }
    }

    private static String bagsText() {
        StringBuffer text = new StringBuffer();
        for (int b = 0; b < GameScreen.bags.length; b++) {
            Vector bag = GameScreen.bags[b];
            for (int i = 0; i < bag.size(); i++) {
                Item2 item = (Item2) bag.elementAt(i);
                text.append(item.id).append('x').append(item.count).append(' ');
            }
            text.append('|');
        }
        return text.toString();
    }

    private static String partyText(GameScreen game) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < game.party.size(); i++) {
            Fighter f = (Fighter) game.party.elementAt(i);
            text.append(f.kind).append(' ').append(f.level).append(' ').append(f.exp).append(' ').append(f.hp).append(' ');
            for (int e = 0; e < f.equipment.length; e++) {
                text.append(f.equipment[e] == null ? "-" : "" + f.equipment[e].id).append(',');
            }
            text.append('|');
        }
        return text.toString();
    }

    /**
     * A game saved in slot 1 from the system menu comes back through the title's Continue with
     * the same map, hero cell and facing, party, bags and flags, after a new game changed them.
     */
    @Test
    public void savedGameLoadsBackThroughContinue() throws Exception {
        GameScreen game = onMap();
        game.addItem(new Item2(game, 100, 3));
        Fighter hero = (Fighter) game.party.elementAt(0);
        hero.exp = 17;
        hero.equipment[4] = null;
        GameScreen.flags[GameScreen.flags.length - 1] = true;
        // Over to the second map as a map-change command does it, then a few steps.
        game.loadMap(1, 64, 64, 1);
        game.hero.x = game.mapX;
        game.hero.y = game.mapY;
        frames(5);
        hold(-4, 6);
        assertEquals(2, GameScreen.screenState);
        int map = game.currentMap;
        int x = game.hero.x;
        int y = game.hero.y;
        int dir = game.hero.direction;
        String party = partyText(game);
        String bags = bagsText();
        boolean[] flags = (boolean[]) GameScreen.flags.clone();
        String place = game.mapTitle;

        saveFromMenu(1);
        assertTrue(GameScreen.slotNames[1].startsWith("存档二:/&#" + place + "/&  "));

        game = onMap();
        assertTrue(map != game.currentMap && !party.equals(partyText(game)) && !bags.equals(bagsText()));
        continueFromTitle(1);
        assertTrue(until(2, 400));
        game = GameScreen.getInstance(canvas);
        assertEquals(map, game.currentMap);
        assertEquals(x, game.hero.x);
        assertEquals(y, game.hero.y);
        assertEquals(dir, game.hero.direction);
        assertEquals(party, partyText(game));
        assertEquals(bags, bagsText());
        assertArrayEquals(flags, GameScreen.flags);
        // the story's extras switch (-7 shop, key 3) comes back with the slot
        assertTrue(game.extrasEnabled);
    }

    /**
     * The auto-save writes slot 2 whatever slot is chosen: record 1 of Game2 starts with map,
     * hero x, y and facing, and the save store holds the three slot labels, slot 2's "自动存档".
     */
    @Test
    public void autoSaveWritesSlotTwoAndLabels() throws Exception {
        clearStores();
        GameScreen game = onMap();
        GameScreen.slotNames[0] = "first";
        GameScreen.slotNames[1] = "";
        GameScreen.saveSlot = 0;
        new SaveTask(game, canvas).save(false);

        RecordStore store = RecordStore.openRecordStore(GameCanvas.recordPrefix + "Game0", true);
        assertEquals(0, store.getNumRecords());
        store.closeRecordStore();
        store = RecordStore.openRecordStore(GameCanvas.recordPrefix + "Game2", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(game.currentMap, in.readInt());
        assertEquals(game.hero.x, in.readInt());
        assertEquals(game.hero.y, in.readInt());
        assertEquals(game.hero.direction, in.readInt());

        store = RecordStore.openRecordStore(GameCanvas.recordPrefix + "save", false);
        in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("first", in.readUTF());
        assertEquals("", in.readUTF());
        assertTrue(in.readUTF().startsWith("自动存档:/&#" + game.mapTitle + "/&"));
        clearStores();
    }

    /** Continue on an empty slot asks, and the confirm starts a new game in slot 0. */
    @Test
    public void emptySlotOffersNewGame() throws Exception {
        clearStores();
        GameScreen game = onMap();
        game.addItem(new Item2(game, 100, 3));
        String bags = bagsText();
        continueFromTitle(1);
        assertEquals("", GameScreen.slotNames[1]);
        assertEquals(8, GameScreen.screenState);
        assertEquals("没有记录，是否开始新游戏？", GameScreen.noticeText);
        press(-5);
        assertEquals(0, canvas.mode);
        assertEquals(0, GameScreen.saveSlot);
        for (int i = 0; i < 400 && GameScreen.screenState == 15; i++) {
            frames(1);
        }
        assertTrue(GameScreen.screenState != 15 && GameScreen.screenState != 8);
        assertTrue(!bags.equals(bagsText()));
    }
}
