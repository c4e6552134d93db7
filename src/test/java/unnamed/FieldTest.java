package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** B1-B11: field play on map 0 and 1, and scripts in MenuView's .evt format run through processMessage. */
public class FieldTest extends GameHarness {
    @BeforeClass
    public static void launch() throws Exception {
        start();
    }

    /** Leaves no achievement banner running (it holds the map's keys) for the next test. */
    @After
    public void settle() throws Exception {
        if (GameScreen.screenState == 2) {
            frames(40);
            okUntilMap();
        }
    }
    /** Presses OK until the field state is back (dialogue lines, captions). */
    private static void okUntilMap() {
        for (int i = 0; i < 40 && GameScreen.screenState != 2; i++) {
            press(-5);
            frames(3);
        }
    }

    private static Object get(Object o, Class c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads lines in the .evt format through the game's reader onto the current map; then a frame runs them. */
    private static void load(GameScreen g, String evt) {
        MenuView v = new MenuView(g);
        try {
            java.lang.reflect.Field f = MenuView.class.getDeclaredField("text");
            f.setAccessible(true);
            f.set(v, evt);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        v.loadFor(g.currentMap);
    }

    /** A hero group (runs at once on the map) marked done in its first step (a jump to another script ends the group), then one command a step. */
    private static void run(GameScreen g, int id, String... cmds) {
        StringBuffer s = new StringBuffer("hero\ngroup id=" + id + " auto=1 front=0 level=0\n");
        s.append("step\ncmd type=78 value=").append(id).append('\n');
        for (int i = 0; i < cmds.length; i++)
            s.append("step\ncmd ").append(cmds[i]).append('\n');
        load(g, s.toString());
        frames(2);
    }

    /** Puts the hero on a map the way key 1 (命运之门) does: loadMap, then the hero takes mapX/mapY. */
    private static void place(GameScreen g, int map, int x, int y, int dir) {
        g.loadMap(map, x, y, dir);
        g.hero.x = g.mapX;
        g.hero.y = g.mapY;
    }

    // ---- B1 walk

    @Test
    public void walkMovesHeroAndScrollsCamera() throws Exception {
        GameScreen g = onMap();
        int camTop = ((Integer) get(g, GameScreen.class, "camTop")).intValue();
        hold(-1, 10);
        assertEquals(160, g.hero.x);
        assertEquals(152, g.hero.y);
        assertTrue(((Integer) get(g, GameScreen.class, "camTop")).intValue() < camTop);
        // west into the map's border ring: the hero stops short of it
        hold(-3, 60);
        assertEquals(2, GameScreen.screenState);
        assertTrue(g.hero.x >= 16 && g.hero.x < 160);
        int x = g.hero.x;
        hold(-3, 5);
        assertEquals(x, g.hero.x);
    }

    @Test
    public void heroStopsAtPeopleAndSceneryAndWalksOnElsewhere() throws Exception {
        GameScreen g = onMap();
        // west along the pedlar's row (货郎 at 112,256): he blocks, then the way north is free
        place(g, 0, 160, 256, -1);
        hold(-3, 20);
        assertEquals(2, GameScreen.screenState);
        assertTrue(g.hero.x > 112 && g.hero.x < 160);
        hold(-1, 5);
        assertEquals(236, g.hero.y);
        // north under the stone tablet (scenery at 304,96)
        place(g, 0, 304, 160, 0);
        hold(-1, 20);
        assertTrue(g.hero.y > 96 && g.hero.y < 160);
    }

    // ---- B2 talk, choice

    @Test
    public void talkToChiefFinishesTaskAndGivesKey() throws Exception {
        GameScreen g = onMap();
        int rep = g.prestige;
        hold(-1, 20);
        hold(-3, 20);
        // one tile in front of 村长 (front=1): the talk starts without OK
        assertEquals(3, GameScreen.screenState);
        okUntilMap();
        assertEquals(2, g.tasks.size());
        assertEquals(rep + 10, g.prestige);
        assertEquals(1, count(0, 10));
    }

    @Test
    public void choiceRunsTheChosenBranch() throws Exception {
        GameScreen g = onMap();
        hold(-1, 20);
        hold(-4, 9);
        assertTrue(until(12, 40) || pressUntil(12));
        press(-5); // 带上她 -> group 211: join, and she follows on the map
        assertEquals(2, g.party.size());
        assertTrue(pressUntil(12)); // group 213 in front again
        press(-2); // 没事 -> 215
        press(-5);
        okUntilMap();
        assertEquals(2, g.party.size());
        assertEquals(1, g.followers.size());
        hold(-2, 12);
        Unit follower = (Unit) g.followers.elementAt(0);
        assertEquals(g.hero.x, follower.x);
        assertTrue(follower.y < g.hero.y && follower.y > 96);
    }

    @Test
    public void linXiaoyunJoinsOnce() throws Exception {
        GameScreen g = onMap();
        hold(-1, 20);
        hold(-4, 9);
        assertTrue(until(12, 40) || pressUntil(12));
        press(-5); // 带上她 -> 211
        okUntilMap();
        frames(10);
        // her next talk (213) waits for OK although the hero still stands in front of her
        assertEquals(2, GameScreen.screenState);
        assertEquals(2, g.party.size());
        assertTrue(pressUntil(12));
        press(-5); // 请离队 -> 214
        okUntilMap();
        assertEquals(1, g.party.size());
        // with 210 and 213 marked she only says goodbye (216), never joins again
        for (int i = 0; i < 2; i++) {
            press(-5);
            okUntilMap();
        }
        assertEquals(1, g.party.size());
    }

    // ---- B3 map change

    @Test
    public void exitBoxLoadsNextMap() throws Exception {
        GameScreen g = onMap();
        place(g, 0, 336, 176, 1);
        hold(-4, 6);
        assertTrue(until(2, 400) && g.currentMap == 1 || until(2, 400));
        assertEquals(1, g.currentMap);
        assertEquals(48, g.hero.x);
        assertEquals(176, g.hero.y);
        assertEquals("东山道", g.mapTitle);
    }

    @Test
    public void fateGateKeyReachesMapThirtyAndItsExitLeadsBack() throws Exception {
        GameScreen g = onMap();
        int x = g.hero.x, y = g.hero.y;
        press(49);
        assertTrue(until(2, 400));
        assertEquals(30, g.currentMap);
        assertEquals("命运之门", g.mapTitle);
        // the road south ends in the exit, whose map change returns to the point key 1 kept
        hold(-2, 50);
        assertTrue(until(2, 400) && g.currentMap == 0 || until(2, 400));
        assertEquals(0, g.currentMap);
        assertEquals(x, g.hero.x);
        assertEquals(y, g.hero.y);
    }

    // ---- B4 chest

    @Test
    public void chestWithKeyGrantsRewardOnce() throws Exception {
        GameScreen g = onMap();
        run(g, 9001, "type=20 value=10 count=1");
        okUntilMap();
        long money = g.silver;
        int herbs = count(0, 1), junk = count(8, 800);
        place(g, 0, 256, 216, 2);
        hold(-2, 10);
        press(-5);
        okUntilMap();
        assertEquals(0, count(0, 10));
        assertEquals(money + 50, g.silver);
        assertEquals(herbs + 2, count(0, 1));
        assertEquals(junk + 1, count(8, 800));
        assertEquals(0, g.markers.size());
        assertTrue(g.openedMarkers.indexOf("*1&") != -1);
        // the map read again leaves the opened chest out
        place(g, 0, 256, 216, 2);
        assertEquals(0, g.markers.size());
    }

    // ---- B5 story presentation

    @Test
    public void storyPageShowsAndCloses() throws Exception {
        GameScreen g = onMap();
        run(g, 9101, "type=69 text=第一行的故事文字，第二行的故事文字，第三行的故事文字，第四行的故事文字。");
        assertEquals(98, GameScreen.screenState);
        press(-5); // jumps to the end of the text
        assertEquals(98, GameScreen.screenState);
        press(-5);
        okUntilMap();
        assertEquals(2, GameScreen.screenState);
    }

    @Test
    public void cgSequenceIgnoresKeysUntilItsCounterPasses() throws Exception {
        GameScreen g = onMap();
        run(g, 9102, "type=102 value=0");
        assertEquals(113, GameScreen.screenState);
        press(-5);
        assertEquals(113, GameScreen.screenState);
        frames(260);
        press(-5);
        frames(5);
        assertTrue(GameScreen.screenState != 113);
    }

    @Test
    public void endingScreenClosesOnAnyKey() throws Exception {
        GameScreen g = onMap();
        run(g, 9103, "type=106");
        assertEquals(124, GameScreen.screenState);
        press(48);
        frames(5);
        assertTrue(GameScreen.screenState != 124);
    }

    // ---- B6 script rewards and party

    @Test
    public void scriptRewardsChangeSilverItemsAndReputation() throws Exception {
        GameScreen g = onMap();
        long money = g.silver, earned = GameScreen.silverEarned;
        int rep = g.prestige, herbs = count(0, 1);
        run(g, 9201, "type=31 value=30", "type=20 value=1 count=2", "type=82 value=5");
        okUntilMap();
        assertEquals(money + 30, g.silver);
        assertEquals(earned + 30, GameScreen.silverEarned);
        assertEquals(herbs + 2, count(0, 1));
        assertEquals(rep + 5, g.prestige);
    }

    @Test
    public void silverAndReputationLossesStopAtZero() throws Exception {
        GameScreen g = onMap();
        run(g, 9202, "type=31 value=20", "type=48 value=100", "type=82 value=3", "type=82 value=-50");
        okUntilMap();
        assertEquals(0, g.silver);
        assertEquals(0, g.prestige);
    }

    @Test
    public void scriptsNamingWhatThePartyLacksChangeNothingAndRunOn() throws Exception {
        GameScreen g = onMap();
        int rep = g.prestige;
        // she joins; then 风羽 (kind 3) is sent away, 村长的信 taken, task 8 marked and finished,
        // none of which the party has, and task 9 (no row in the task table) given
        run(g, 9203, "type=36 member=2,1", "type=88 value=3", "type=86 value=700", "type=90 value=8", "type=30 id=8",
                "type=21 id=9");
        okUntilMap();
        assertEquals(2, g.party.size());
        assertEquals(2, ((Fighter) g.party.elementAt(1)).kind);
        assertEquals(0, count(7, 700));
        assertEquals(rep, g.prestige);
        assertEquals(2, g.tasks.size());
        // the task list shows it by its id's blank name, and with no text when it is chosen
        openEntry(3);
        assertEquals(38, GameScreen.screenState);
        press(-1);
        frames(6);
        press(-7);
        assertEquals(21, GameScreen.screenState);
    }

    // ---- B7 quick save

    @Test
    public void quickSaveWritesTheThirdSlot() throws Exception {
        GameScreen g = onMap();
        GameScreen.slotNames[2] = null;
        press(42);
        press(-5);
        frames(10);
        okUntilMap();
        assertNotNull(GameScreen.slotNames[2]);
        assertTrue(GameScreen.slotNames[2].startsWith("自动存档:/&#青石村/&"));
        assertEquals(0, GameScreen.saveSlot);
    }

    // ---- B8 achievements

    @Test
    public void earningFiftySilverUnlocksAchievement() throws Exception {
        GameScreen g = onMap();
        GameScreen.achievements[0].unlocked = false;
        GameScreen.silverEarned = 0;
        long money = g.silver;
        run(g, 9301, "type=31 value=49");
        okUntilMap();
        frames(40);
        assertFalse(GameScreen.achievements[0].unlocked);
        run(g, 9302, "type=31 value=1");
        okUntilMap();
        frames(40);
        assertTrue(GameScreen.achievements[0].unlocked);
        assertTrue(GameScreen.achievements[0].silver > 0);
        assertEquals(money + 50 + GameScreen.achievements[0].silver, g.silver);
        okUntilMap();
        frames(40);
        assertEquals(money + 50 + GameScreen.achievements[0].silver, g.silver); // granted once
    }

    @Test
    public void travelScreenLoadsTheChosenMapWithNoException() throws Exception {
        GameScreen g = onMap();
        java.io.PrintStream stderr = System.err;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(log, true));
        try {
            // OK travels to the place chosen, -7 back to the map the screen was opened on
            int[] keys = { -5, -7 };
            for (int i = 0; i < keys.length; i++) {
                run(g, 9701 + i, "type=19 value=1");
                assertEquals(72, GameScreen.screenState);
                frames(61);
                press(keys[i]);
                assertTrue(until(2, 300));
                assertEquals(1, g.currentMap);
            }
        } finally {
            System.setErr(stderr);
        }
        assertEquals("", log.toString());
    }

    // ---- B9 level cap

    @Test
    public void chestExpAtLevelCapShowsCapNotice() throws Exception {
        GameScreen g = onMap();
        run(g, 9401, "type=20 value=10 count=1");
        okUntilMap();
        Fighter hero = (Fighter) g.party.elementAt(0);
        hero.level = Fighter.maxLevel - 1;
        load(g, "chest slot=9 x=160 y=210 exp=1000000");
        frames(1);
        press(-5);
        assertTrue(until(7, 20));
        assertTrue(GameScreen.noticeText.indexOf("等级上限") != -1);
        assertEquals(Fighter.maxLevel, hero.level);
    }

    // ---- B10 no-encounter toggle

    @Test
    public void noEncounterKeyTogglesOnceExtrasAreOn() throws Exception {
        GameScreen g = onMap();
        g.extrasEnabled = false;
        boolean before = ((Boolean) get(g, GameScreen.class, "encountersOn")).booleanValue();
        press(51);
        assertEquals(2, GameScreen.screenState);
        assertEquals(before, get(g, GameScreen.class, "encountersOn"));
        run(g, 9501, "type=104 value=1");
        okUntilMap();
        assertTrue(g.extrasEnabled);
        try {
            // Before the unlock, key 3 offers it; the paid answer is given by the test alone.
            Thread payer = payNextOffer();
            press(51);
            payer.join(5000);
            assertTrue(GameScreen.vibrate);
            // the unlock is kept under its record, which loadSaveData reads back
            GameScreen.vibrate = false;
            ShopMenu.loadSaveData();
            assertTrue(GameScreen.vibrate);
            okUntilMap();
            press(51);
            assertEquals(!before, get(g, GameScreen.class, "encountersOn"));
            okUntilMap();
            press(51);
            assertEquals(before, get(g, GameScreen.class, "encountersOn"));
            okUntilMap();
        } finally {
            GameScreen.vibrate = false;
            javax.microedition.rms.RecordStore.deleteRecordStore(GameCanvas.recordPrefix + "jynt");
            g.extrasEnabled = false;
        }
    }

    /** Answers the next billing confirm screen as paid (answerPaid). */
    private static Thread payNextOffer() {
        Thread payer = new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < 5000; i++) {
                    Object d = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
                    if (d instanceof a.a.a.a.b.b) {
                        answerPaid(d);
                        return;
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        payer.setDaemon(true);
        payer.start();
        return payer;
    }

    // ---- B11 card flip

    private static final String PRIZES = "box x=-64 y=-64 w=1 h=1 facing=all\n"
            + "group id=9611 auto=0 front=0 level=0\nstep\ncmd type=78 value=9611\n"
            + "group id=9612 auto=0 front=0 level=0\nstep\ncmd type=78 value=9612\n";

    @Test
    public void cardFlipPaysAndRunsTheWinScript() throws Exception {
        GameScreen g = onMap();
        run(g, 9601, "type=31 value=100");
        okUntilMap();
        load(g, PRIZES);
        long money = g.silver;
        run(g, 9602, "type=55 dropTable=0 winTarget=9611 exitTarget=9612");
        assertEquals(136, GameScreen.screenState);
        press(-4);
        press(-5);
        okUntilMap();
        assertTrue(g.isGroupFinished(9611));
        assertFalse(g.isGroupFinished(9612));
        // the cost is paid; the prize is an item, 100 or 300 silver, exp, or nothing
        long d = g.silver - money;
        assertTrue(d == -50 || d == 50 || d == 250);
    }

    @Test
    public void cardFlipGiveUpRunsTheExitScriptForFree() throws Exception {
        GameScreen g = onMap();
        load(g, PRIZES.replaceAll("961", "962"));
        long money = g.silver;
        run(g, 9603, "type=55 dropTable=0 winTarget=9621 exitTarget=9622");
        assertEquals(136, GameScreen.screenState);
        press(-7);
        okUntilMap();
        assertTrue(g.isGroupFinished(9622));
        assertFalse(g.isGroupFinished(9621));
        assertEquals(money, g.silver);
    }

    // ---- the event script reader (MenuView, .evt)

    @Test
    public void missingEventFileLoadsAnEmptyMap() throws Exception {
        GameScreen g = onMap();
        MenuView v = new MenuView(g);
        int units = g.mapUnits.length, boxes = g.boxes.size(), chests = g.markers.size();
        v.resetFor(99);
        v.loadFor(99);
        assertEquals(units, g.mapUnits.length);
        assertEquals(boxes, g.boxes.size());
        assertEquals(chests, g.markers.size());
    }

    @Test
    public void eventReaderSkipsCommentsAndUnknownWordsAndKeepsTextWhole() throws Exception {
        GameScreen g = onMap();
        int units = g.mapUnits.length;
        load(g, "# a comment\n\n  bogus x=1\nunit id=40 sprite=2 x=64 y=80 dir=2 stray\n"
                + "group id=9701 auto=1 front=0 level=0\nstep\ncmd type=5 text=a b=c d\n");
        assertEquals(units + 1, g.mapUnits.length);
        Actor u = g.mapUnits[units];
        assertEquals(64, u.x);
        assertEquals(80, u.y);
        Caption c = (Caption) ((java.util.Vector) ((java.util.Vector) u.eventList.elementAt(0)).elementAt(4)).elementAt(0);
        assertEquals("a b=c d", c.text);
        try {
            load(g, "unit id=x sprite=2 x=1 y=1 dir=0\n");
            fail("a number that is not one is not read");
        } catch (NumberFormatException expected) {
        }
    }

    // ---- story pages (type 69, state 98)

    @Test
    public void storyPagesOfEveryImageKindCloseOnKeysAndKeepTheEncounterSwitch() throws Exception {
        GameScreen g = onMap();
        // scrolled pair, panned page, the two CG frames, a plain page, text alone
        String[] images = { "imagePath=/ui/t0 ", "imagePath=/ui/t3 ", "imagePath=/ui/CG0 ", "imagePath=/ui/CG1 ",
                "imagePath=/ui/u0 ", "" };
        for (int i = 0; i < images.length; i++) {
            run(g, 9801 + i, "type=69 " + images[i] + "text=山道上起了风，远处传来狼嚎。村里的人都说，夜里不要一个人上山。");
            assertEquals(98, GameScreen.screenState);
            // the first key shows the whole text, a later one (once the picture is done) closes
            press(-5);
            assertEquals(98, GameScreen.screenState);
            for (int k = 0; k < 30 && GameScreen.screenState == 98; k++) {
                frames(5);
                press(-5);
            }
            assertEquals(2, GameScreen.screenState);
            assertEquals(Boolean.TRUE, get(g, GameScreen.class, "encountersOn"));
        }
    }
}
