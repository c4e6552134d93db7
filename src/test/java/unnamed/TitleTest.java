package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** A1 to A8: the sound prompt at launch, the title menu and the screens it opens. */
public class TitleTest extends GameHarness {
    @BeforeClass
    public static void launch() throws Exception {
        start();
    }

    /** The sound prompt as the canvas shows it at launch (a test class run before may have left it). */
    private static void soundPrompt() throws Exception {
        if (!(canvas.current instanceof MainMenu) || GameScreen.screenState != 0) {
            title().showSoundPrompt();
        }
    }

    /** Presses each key in turn. */
    private static void keys(int... codes) {
        for (int k : codes) {
            press(k);
        }
    }

    private static void putRecord(String name, String... utf) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String s : utf) {
            out.writeUTF(s);
        }
        RecordStore store = RecordStore.openRecordStore(GameCanvas.recordPrefix + name, true);
        if (store.getNumRecords() > 0) {
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        } else {
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        store.closeRecordStore();
    }

    @Test
    public void soundPromptLeadsToTitleMenu() throws Exception {
        soundPrompt();
        assertTrue(canvas.current instanceof MainMenu);
        assertEquals(0, GameScreen.screenState);
        press(-6);
        assertTrue(until(21, 200));
        assertEquals(40, GameScreen.volume);
        assertEquals(3, GameScreen.soundPlayer.track);
        assertEquals(40, GameScreen.soundPlayer.volume);
        assertTrue(GameScreen.soundPlayer.playing);
    }

    /** The "no" answer starts the title silent; the spending record "count&amount" fills the shop counters. */
    @Test
    public void soundPromptNoStartsSilentAndReadsSpending() throws Exception {
        int count = ShopMenu.pendingCount;
        int amount = ShopMenu.pageIndex;
        putRecord("pay", "3&12");
        try {
            soundPrompt();
            press(-7);
            assertTrue(until(21, 200));
            assertEquals(0, GameScreen.volume);
            assertFalse(GameScreen.soundPlayer.playing);
            assertEquals(3, ShopMenu.pendingCount);
            assertEquals(12, ShopMenu.pageIndex);
        } finally {
            RecordStore.deleteRecordStore(GameCanvas.recordPrefix + "pay");
            ShopMenu.pendingCount = count;
            ShopMenu.pageIndex = amount;
        }
    }

    /** Down twice reaches Settings (entry 2) and OK opens it. */
    @Test
    public void titleMenuOpensChosenEntry() throws Exception {
        title();
        keys(-2, -2, -5);
        assertEquals(80, GameScreen.screenState);
        press(-7);
        assertEquals(21, GameScreen.screenState);
    }

    @Test
    public void titleMenuIgnoresKeysDuringIntro() throws Exception {
        canvas.nextState = 1;
        frames(1);
        assertTrue(until(21, 400));
        press(-5);
        assertEquals(21, GameScreen.screenState);
    }

    /** Up from Continue wraps to the last entry (exit), once more is About; down past the last is Continue. */
    @Test
    public void titleMenuWrapsBothWays() throws Exception {
        title();
        keys(-1, -1, -5);
        assertEquals(79, GameScreen.screenState);
        press(-7);
        assertEquals(21, GameScreen.screenState);
        keys(-2, -2, -5);
        assertEquals(122, GameScreen.screenState);
    }

    /** Continue reads the three slot labels of the save store and lists them; slots wrap; -7 goes back. */
    @Test
    public void continueListsSaveSlots() throws Exception {
        putRecord("save", "a", "", "c");
        title();
        press(-5);
        assertEquals(122, GameScreen.screenState);
        assertEquals("a", GameScreen.slotNames[0]);
        assertEquals("", GameScreen.slotNames[1]);
        assertEquals("c", GameScreen.slotNames[2]);
        assertEquals(0, GameScreen.saveSlot);
        press(-1);
        assertEquals(2, GameScreen.saveSlot);
        press(-2);
        assertEquals(0, GameScreen.saveSlot);
        press(-7);
        assertEquals(21, GameScreen.screenState);
        RecordStore.deleteRecordStore(GameCanvas.recordPrefix + "save");
    }

    /** New game reads /option/init.txt: the start map and the hero with items 100 and 502. */
    @Test
    public void newGameStartsOnInitialMap() throws Exception {
        title();
        keys(-2, -5);
        for (int i = 0; i < 400 && (!(canvas.current instanceof GameScreen) || GameScreen.screenState == 15); i++) {
            frames(1);
        }
        GameScreen game = GameScreen.getInstance(canvas);
        assertSame(game, canvas.current);
        assertTrue(GameScreen.screenState != 15);
        String init = canvas.readText("/option/init.txt");
        int at = init.indexOf("=", init.indexOf("@initScence="));
        assertEquals(Integer.parseInt(init.substring(at + 1, init.indexOf("\r\n", at))), game.currentMap);
        assertEquals(1, game.party.size());
        Fighter hero = (Fighter) game.party.elementAt(0);
        assertEquals(100, hero.equipment[0].id);
        assertEquals(502, hero.equipment[4].id);
    }

    /** Right raises the volume by 20; leaving applies it to the title music. */
    @Test
    public void settingsChangeVolume() throws Exception {
        GameScreen.volume = 40;
        title();
        keys(-2, -2, -5, -4);
        assertEquals(60, GameScreen.volume);
        press(-5);
        assertEquals(21, GameScreen.screenState);
        assertEquals(60, GameScreen.soundPlayer.volume);
        assertEquals(3, GameScreen.soundPlayer.track);
        assertTrue(GameScreen.soundPlayer.playing);
    }

    /** The volume stays in 0..100, left/right act only on the volume row, and 0 stops the music. */
    @Test
    public void volumeStaysInRangeAndZeroStopsMusic() throws Exception {
        GameScreen.volume = 80;
        title();
        keys(-2, -2, -5, -4, -4);
        assertEquals(100, GameScreen.volume);
        keys(-3, -3, -3, -3, -3, -3);
        assertEquals(0, GameScreen.volume);
        keys(-2, -4);
        assertEquals(0, GameScreen.volume);
        press(-7);
        assertEquals(21, GameScreen.screenState);
        assertFalse(GameScreen.soundPlayer.playing);
    }

    /** Help shows the help text; up from the first line wraps to the last; -7 goes back. */
    @Test
    public void helpShowsScrollingText() throws Exception {
        title();
        keys(-2, -2, -2, -5);
        assertEquals(78, GameScreen.screenState);
        assertEquals(canvas.readText("help"), GameScreen.noticeText);
        assertTrue(MainMenu.helpLines.length > 1);
        // Drawing reads * # $ / as colour marks and draws them not: the help holds none
        for (int i = 0; i < MainMenu.helpLines.length; i++) {
            assertFalse(MainMenu.helpLines[i], MainMenu.helpLines[i].matches(".*[*#$/].*"));
        }
        press(-2);
        assertEquals(1, MainMenu.helpIndex);
        keys(-1, -1);
        assertEquals(MainMenu.helpLines.length - 1, MainMenu.helpIndex);
        press(-7);
        assertEquals(21, GameScreen.screenState);
        assertNull(MainMenu.helpLines);
    }

    /** About shows the value of @about= in /tt. */
    @Test
    public void aboutShowsAboutText() throws Exception {
        title();
        keys(-2, -2, -2, -2, -5);
        assertEquals(79, GameScreen.screenState);
        String tt = canvas.readText("/tt");
        int at = tt.indexOf("@about=") + "@about=".length();
        assertEquals(tt.substring(at, tt.indexOf("\r\n", at)), GameScreen.noticeText);
        press(-5);
        assertEquals(21, GameScreen.screenState);
    }

    /**
     * With no recommendation list the last entry exits: the canvas stops and its MIDlet is
     * destroyed. A stand-in MIDlet (a launcher, so MicroEmulator starts nothing after it) takes the
     * game's place for this test, built and driven in its own thread so that the game's MIDlet
     * stays alive for the other tests.
     */
    @Test
    public void exitEntryEndsTheGame() throws Exception {
        title();
        MainMenu.menuItems = null;
        final MIDlet game = canvas.midlet;
        final MIDlet[] stub = new MIDlet[1];
        Thread player = new Thread(new Runnable() {
            public void run() {
                stub[0] = new Launcher(null);
                canvas.midlet = stub[0];
                canvas.running = true;
                keys(-1, -5);
            }
        });
        try {
            player.start();
            player.join(10000);
        } finally {
            canvas.midlet = game;
        }
        assertFalse(canvas.running);
        assertNull(MIDletBridge.getMIDletContext(stub[0]));
        assertTrue(MIDletBridge.getMIDletContext(game) != null);
    }
}
