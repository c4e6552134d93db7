/*
 * Checks the paid offers by pressing keys on the game's side while a daemon player thread watches
 * the emulator's display. Whenever a new screen of type a.a.a.a.b.b with commands becomes current,
 * the player records its title in offers and answers it: through answerPaid when paying is set,
 * otherwise by firing its first command. Tests then compare offers, noticeText, bag counts and
 * record store entries with what each offer would change. offers is emptied before each test;
 * paying is set only inside one test and cleared in its finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * E1-E8: the paid offers. Each goes through ShopMenu.showConfirmDialog, which shows the billing
 * stand-in and waits in the game's thread for its answer; a player thread answers every stand-in
 * shown by firing its command, as the phone's soft key would, and keeps the offers' titles.
 */
public class PaidOfferTest extends GameHarness {
    /**
     * The notice an unpaid answer is expected to leave.
     */
    static final String FAILED = "信息发送失败，请重新发送。";
    /** Titles of the confirm screens the player answered, in order. */
    static final Vector offers = new Vector();
    /** While set, the player answers paid (1), which the stand-in itself never does. */
    static volatile boolean paying;

    @BeforeClass
    public static void launch() throws Exception {
        start();
        Thread player = new Thread(new Runnable() {
            public void run() {
                // The last screen answered; a screen is answered once while it stays current, and
                // a new screen instance is answered again even with the same title.
                Displayable answered = null;
                while (true) {
                    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
                    Displayable d = display.getCurrent();
                    if (d instanceof a.a.a.a.b.b && d != answered) {
                        Vector commands = display.getCurrentUI().getCommandsUI();
                        // A screen whose commands are not attached yet is skipped and looked at
                        // again on the next poll.
                        if (commands.size() > 0) {
                            answered = d;
                            offers.addElement(d.getTitle());
                            if (paying) {
                                answerPaid(d);
                            } else {
                                // Firing command 0 through commandAction takes the same route as a
                                // soft key press.
                                display.commandAction(((CommandUI) commands.elementAt(0)).getCommand(), d);
                            }
                        }
                    }
                    try {
                        // Polls every 10 ms; an interrupt ends the thread.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        // Daemon, so the JVM can exit when the tests end even though the loop never returns on its
        // own.
        player.setDaemon(true);
        player.start();
    }

    @Before
    public void clearOffers() throws Exception {
        // Emptied before each test, so offers.size() counts only this test's screens.
        offers.removeAllElements();
    }

    /** A private field of GameScreen (static when o is null). */
    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            // A failure such as a misspelt name is wrapped in a RuntimeException, so it ends the
            // test as an error.
            throw new RuntimeException(e);
        }
    }
    /** Reads the captions shown (state 7) to their end. */
    static void readCaptions() {
        // Each -5 follows at once, with no frames between; the cap of 20 stops at a caption that
        // never leaves state 7.
        for (int i = 0; i < 20 && GameScreen.screenState == 7; i++) {
            press(-5);
        }
    }

    /** How many of an item the bags hold. */
    static int count(int id) {
        int n = 0;
        for (int b = 0; b < GameScreen.bags.length; b++) {
            // A null bag is skipped, and the same id in several bags or stacks is summed.
            for (int i = 0; GameScreen.bags[b] != null && i < GameScreen.bags[b].size(); i++) {
                Item2 item = (Item2) GameScreen.bags[b].elementAt(i);
                n += item.id == id ? item.count : 0;
            }
        }
        return n;
    }

    static String record(String key) {
        // Keys carry GameCanvas.recordPrefix; the tests expect null for a record never written.
        return Drawing.readRecord(GameCanvas.recordPrefix + key);
    }

    @Test
    public void paidShopOffersEndUnpaid() throws Exception {
        GameScreen g = onMap();
        // the opening script turns the extras on
        assertTrue(g.extrasEnabled);
        // Because extras are on, -7 on the map opens the paid shop (84).
        press(-7);
        assertEquals(84, GameScreen.screenState);
        int level = ((Fighter) g.party.elementAt(0)).level;
        long silver = GameScreen.silver;
        // The five offers appear in this order: each -5 shows one, the unpaid answer leaves state
        // 7 with FAILED, reading the captions returns to 84, and -2 moves to the next.
        String[] titles = { "奖励翻倍", "购买武魂", "提升等级", "兑换银两", "不遇敌" };
        for (int i = 0; i < titles.length; i++) {
            press(-5);
            assertEquals(titles[i], offers.lastElement());
            assertEquals(7, GameScreen.screenState);
            assertEquals(FAILED, GameScreen.noticeText);
            readCaptions();
            assertEquals(84, GameScreen.screenState);
            press(-2);
        }
        // Every value an offer would change is checked against its start: volumes at 1, no id 400,
        // same level and silver, vibrate off, and no jyfb or jynt record.
        assertEquals(titles.length, offers.size());
        assertEquals(1, GameScreen.musicVolume);
        assertEquals(1, GameScreen.soundVolume);
        assertEquals(0, count(400));
        assertEquals(level, ((Fighter) g.party.elementAt(0)).level);
        assertEquals(silver, GameScreen.silver);
        assertFalse(GameScreen.vibrate);
        assertNull(record("jyfb"));
        assertNull(record("jynt"));
        // -7 leaves the shop, and the map (2) must be back within the bound.
        press(-7);
        assertTrue(until(2, 20));
    }

    /** Runs the map until no banner is pending; returns the achievements whose banner showed, in order. */
    static String banners(GameScreen g) {
        // Runs 600 frames and adds bannerAchievement each time it turns to a new value of 0 or
        // more, so one banner held over many frames counts once: -1, 11, 11, -1, 13 gives "11 13
        // ". Any state-7 dialog is pressed through so the map keeps running.
        String shown = "";
        int last = -1;
        for (int i = 0; i < 600; i++) {
            frames(1);
            int n = ((Byte) field(g, "bannerAchievement")).byteValue();
            if (n >= 0 && n != last) {
                shown += n + " ";
            }
            last = n;
            if (GameScreen.screenState == 7) {
                press(-5);
            }
        }
        return shown;
    }

    @Test
    public void paidGrantsRunToTheirGoodsAndShowTheirBannerOnce() throws Exception {
        // 初入江湖's silver total is passed first, so its banner runs out before the offers
        GameScreen.silverEarned += 50;
        GameScreen g = onMap();
        Fighter hero = (Fighter) g.party.elementAt(0);
        int level = hero.level;
        long silver = GameScreen.silver;
        // From here every offer screen gets answerPaid until the finally block clears the flag.
        paying = true;
        try {
            String[] done = { "已经开启战斗胜利后获得的奖励翻倍！自动保存完毕", "获得武魂200个，谢谢！自动保存完毕",
                    "购买等级提升10级成功，自动保存完毕", "银两已经增加，谢谢！自动保存完毕" };
            String[] marks = { "11 ", "13 ", "14 ", "15 " };
            // Offer i is reached by i presses of -2 from the top; each paid answer leaves its done
            // notice, returns to 84, and back on the map shows the banner in marks[i].
            for (int i = 0; i < done.length; i++) {
                press(-7);
                for (int k = 0; k < i; k++) {
                    press(-2);
                }
                press(-5);
                assertEquals(done[i], GameScreen.noticeText);
                readCaptions();
                assertEquals(84, GameScreen.screenState);
                // back on the map, the offer's achievement shows its banner once
                press(-7);
                assertEquals(marks[i], banners(g));
            }
            // A second run of banners finds none left, so each banner showed only once.
            assertEquals("", banners(g));
            assertEquals(3, GameScreen.musicVolume);
            // Paid results: 200 of id 400, ten more levels and at least 10000 more silver.
            assertEquals(200, count(400));
            assertEquals(level + 10, hero.level);
            assertTrue(GameScreen.silver >= silver + 10000);
            // 灭 in the bandit battle: its 武魂, and its banner once the battle is won
            BattleTest.g = g;
            BattleTest.toChief();
            press(-5);
            BattleTest.ring(5);
            press(-5);
            // The paid 灭 adds 100 of id 400 (200 to 300) and shows its overlay (103); the battle
            // then reaches its win screen (31) with more exp and silver, and the map shows banner
            // 16.
            assertEquals("灭", offers.lastElement());
            assertEquals(300, count(400));
            // its overlay (state 103), then the bandits are beaten: the win screen, the map
            assertEquals(103, GameScreen.screenState);
            int exp = hero.exp;
            long before = GameScreen.silver;
            assertTrue(until(31, 40));
            assertTrue(hero.exp > exp && GameScreen.silver > before);
            assertTrue(pressUntil(2));
            assertEquals("16 ", banners(g));
        } finally {
            paying = false;
            // The jyfb record is deleted so it does not outlast this test; paidShopOffersEndUnpaid
            // expects it absent.
            if (record("jyfb") != null) {
                javax.microedition.rms.RecordStore.deleteRecordStore(GameCanvas.recordPrefix + "jyfb");
            }
        }
    }

    @Test
    public void paidShopKeyIsGatedByExtras() throws Exception {
        GameScreen g = onMap();
        // With extras off, -7 stays on the map (2), queues a message and shows no offer screen.
        g.extrasEnabled = false;
        press(-7);
        assertEquals(2, GameScreen.screenState);
        assertEquals("右键功能尚未开启", ((Vector) field(g, "pendingMessages")).lastElement());
        assertEquals(0, offers.size());
    }

    @Test
    public void noEncounterKeyOfferEndsUnpaid() throws Exception {
        onMap();
        // Key code 51, the MIDP code for the 3 key, opens the 不遇敌 offer straight from the map;
        // unpaid, it leaves vibrate off and writes no jynt record.
        press(51);
        assertEquals("不遇敌", offers.lastElement());
        assertEquals(FAILED, GameScreen.noticeText);
        readCaptions();
        assertFalse(GameScreen.vibrate);
        assertNull(record("jynt"));
    }

    @Test
    public void annihilateOfferInBanditBattleEndsUnpaid() throws Exception {
        BattleTest.banditBattle();
        GameScreen g = BattleTest.g;
        // Unpaid, 灭 keeps the battle going (16), gives no id 400 and leaves both enemies alive.
        press(-5);
        BattleTest.ring(5);
        press(-5);
        assertEquals("灭", offers.lastElement());
        assertEquals(16, GameScreen.screenState);
        assertEquals(0, count(400));
        assertTrue(g.enemies[0].alive && g.enemies[1].alive);
    }

    @Test
    public void skillTreeSoulTopUpReachesPaidShopAndEndsUnpaid() throws Exception {
        GameScreen g = onMap();
        int level = g.skillNodes[0][0].level;
        // The menu is reached by hand: -6, a pause, -2 to the second entry and -5 into the skill
        // tree (133); two picks on a learned node with no id 400 open the paid shop.
        press(-6);
        frames(6);
        press(-2);
        press(-5);
        assertEquals(133, GameScreen.screenState);
        press(-5);
        press(-5);
        // too few 武魂 for the learned node: the paid shop opens on its offers
        assertEquals(84, GameScreen.screenState);
        // -2 moves to the second offer, 购买武魂; unpaid, no id 400 arrives and the node level stays.
        press(-2);
        press(-5);
        assertEquals("购买武魂", offers.lastElement());
        assertEquals(FAILED, GameScreen.noticeText);
        readCaptions();
        assertEquals(0, count(400));
        assertEquals(level, g.skillNodes[0][0].level);
    }

    @Test
    public void pickpocketOfferEndsUnpaid() throws Exception {
        GameScreen g = onMap();
        // The two holds walk the hero onto a marker, recorded in touchedMarker; -5 there shows the
        // 妙手空空 offer.
        hold(-4, 24);
        hold(-2, 12);
        Object chest = field(g, "touchedMarker");
        assertTrue(chest != null);
        long silver = GameScreen.silver;
        press(-5);
        assertEquals("妙手空空", offers.lastElement());
        assertEquals(FAILED, GameScreen.noticeText);
        readCaptions();
        // Unpaid, the game returns to the map with demoMode off, no key record, silver unchanged
        // and the marker still in markers.
        assertEquals(2, GameScreen.screenState);
        assertFalse(GameScreen.demoMode);
        assertNull(record("key"));
        assertEquals(silver, GameScreen.silver);
        assertTrue(g.markers.contains(chest));
    }
}
