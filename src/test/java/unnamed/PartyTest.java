package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A second party member: 林小云 joins on map 0 (group 211, her 带上她 choice); battle, item
 * screens, skill tree, summon, the card-flip's exp prize and the dialogue's name tab.
 */
public class PartyTest extends GameHarness {
    @BeforeClass
    public static void launch() throws Exception {
        start();
    }

    /** A new game; the hero walks up to 林小云, takes her along (answering 没事 if she asks again) and steps away. */
    static GameScreen withXiaoyun() throws Exception {
        GameScreen g = onMap();
        hold(-1, 20);
        hold(-4, 9);
        pressUntil(12);
        press(-5);
        for (int i = 0; i < 40 && GameScreen.screenState != 2; i++) {
            if (GameScreen.screenState == 12) {
                press(-2);
            }
            press(-5);
            frames(3);
        }
        hold(-2, 6);
        assertEquals(2, g.party.size());
        assertEquals(2, ((Fighter) g.party.elementAt(1)).kind);
        return g;
    }

    /** With her in the party, the wolf encounter of map 1 (BattleTest.toWolves) up to its first command. */
    static GameScreen toWolves() throws Exception {
        GameScreen g = withXiaoyun();
        BattleTest.g = g;
        BattleTest.toWolves();
        return g;
    }

    @Test
    public void wolfSweepHitsBothMembers() throws Exception {
        GameScreen g = toWolves();
        // one wolf is left, knowing 横扫 (all members, effect kind 0): each turn it bites one
        // member or sweeps both
        g.enemies[1].hp = 0;
        g.enemies[1].alive = false;
        Fighter wolf = g.enemies[0];
        wolf.hp = wolf.maxHp = 100000;
        wolf.skills = new int[][] { { 1, 1 } };
        wolf.skillCount = 1;
        Fighter[] members = { (Fighter) g.party.elementAt(0), (Fighter) g.party.elementAt(1) };
        boolean swept = false;
        for (int round = 0; round < 20 && !swept; round++) {
            for (int i = 0; i < 2; i++) {
                members[i].hp = members[i].maxHp;
            }
            if (round == 0) {
                BattleTest.tutorialAttack();
            } else {
                BattleTest.attack();
            }
            BattleTest.attack();
            swept = members[0].hp < members[0].maxHp && members[1].hp < members[1].maxHp;
        }
        assertTrue(swept);
    }

    @Test
    public void fixedBattleIsWonWithBothMembersActing() throws Exception {
        GameScreen g = toWolves();
        g.enemies[0].hp = 30;
        g.enemies[1].hp = 30;
        // each round both members act, one after the other, then the wolves
        boolean[] acted = new boolean[3];
        Fighter first = g.partyMembers[g.round];
        acted[first.kind] = true;
        BattleTest.tutorialAttack();
        // round 1 goes on with the other member, not with the wolves
        assertTrue(first.acted);
        assertNotSame(first, g.partyMembers[g.round]);
        for (int i = 0; i < 20 && GameScreen.screenState == 16; i++) {
            Fighter actor = g.partyMembers[g.round];
            assertTrue(BattleTest.attack() > 0);
            acted[actor.kind] = true;
        }
        assertTrue(acted[0]);
        assertTrue(acted[2]);
        assertFalse(g.enemies[0].alive || g.enemies[1].alive);
        BattleTest.closeCaption();
        assertTrue(until(31, 300));
    }

    @Test
    public void itemsAreGivenToHerAndAUsedBookLeavesTheBag() throws Exception {
        GameScreen g = withXiaoyun();
        Fighter her = (Fighter) g.party.elementAt(1);
        g.addItem(new Item2(g, 1, 1));
        g.addItem(new Item2(g, 900, 1));
        int herbs = count(0, 1);
        her.hp = 5;
        openEntry(2);
        press(-5);
        assertEquals(28, GameScreen.screenState);
        press(-2);
        press(-5);
        assertEquals("[给予使用, 取消]", java.util.Arrays.asList(g.subMenuOptions).toString());
        press(-5);
        confirm();
        assertEquals(85, her.hp);
        assertEquals(herbs - 1, count(0, 1));
        // the book (bag 9) teaches her skill 15 and, used up, leaves the bag
        for (int i = 0; i < 9; i++) {
            press(-4);
        }
        press(-5);
        press(-2);
        press(-5);
        press(-5);
        confirm();
        assertTrue(Fighter.hasSkill(her, 15));
        assertEquals(0, GameScreen.bags[9].size());
    }

    @Test
    public void skillTreePagesThroughBothMembers() throws Exception {
        GameScreen g = withXiaoyun();
        Fighter her = (Fighter) g.party.elementAt(1);
        g.addItem(new Item2(g, 400, 5));
        openEntry(1);
        assertEquals(133, GameScreen.screenState);
        press(-4);
        assertSame(her, BattleTest.field(g, "selectedMember"));
        press(-5);
        press(-4);
        press(-4);
        press(-4);
        press(-4);
        assertEquals(g.skillNodes[2].length - 1, BattleTest.field(g, "itemIndex"));
        press(-3);
        press(-3);
        press(-3);
        // her first node is her skill 8
        int level = her.skills[0][1];
        press(-5);
        assertEquals(1, g.skillNodes[2][0].level);
        assertEquals(level + 1, her.skills[0][1]);
        pressUntil(133);
        press(-7);
        press(-3);
        assertSame(g.party.elementAt(0), BattleTest.field(g, "selectedMember"));
    }

    @Test
    public void yaowangTokenOpensSummonAndAddsMember() throws Exception {
        GameScreen g = onMap();
        int size = g.party.size();
        // the bandit chief's reward (map 1, group 311)
        g.addItem(new Item2(g, 403, 1));
        openEntry(2);
        for (int i = 0; i < 7; i++) {
            press(-4);
        }
        press(-5);
        assertEquals(24, GameScreen.screenState);
        // the first of the four, 骆伯涵 (kind 1), with his four skills 4 to 7
        press(-5);
        confirm();
        assertEquals(size + 1, g.party.size());
        Fighter summoned = (Fighter) g.party.lastElement();
        assertEquals(1, summoned.kind);
        assertTrue(Fighter.hasSkill(summoned, 4));
        assertEquals(0, count(7, 403));
    }

    @Test
    public void cardFlipGivesAShareOfTheNextLevelOrAFullRestore() throws Exception {
        GameScreen g = onMap();
        BattleTest.g = g;
        Fighter hero = (Fighter) g.party.elementAt(0);
        Fighter.setLevel(hero, 3, false);
        short[][] table = GameScreen.battleDrops[0];
        // only the 10% exp prize can be drawn
        GameScreen.battleDrops[0] = new short[][] { { 0, 0, 1 }, {}, {}, { 10 }, null };
        try {
            int exp = hero.exp;
            Effect2 flip = new Effect2(55, 0);
            BattleTest.call("processMessage", new Class[] { Command.class }, new Object[] { flip });
            assertEquals(136, GameScreen.screenState);
            press(-5);
            assertEquals(exp + hero.nextExp / 10, hero.exp);
            // the full restore (roll 0 with the flag of row 0) stands a fallen member up
            GameScreen.battleDrops[0] = new short[][] { { 0, 1, 1 }, {}, {}, {}, null };
            hero.hp = 0;
            hero.alive = false;
            BattleTest.call("processMessage", new Class[] { Command.class }, new Object[] { flip });
            press(-5);
            assertTrue(hero.alive);
            assertEquals(hero.maxHp, hero.hp);
        } finally {
            GameScreen.battleDrops[0] = table;
        }
    }

    /** Keeps the strings drawn; draws nothing. */
    static class Recorder extends Graphics {
        Vector strings = new Vector();
        int color;
        public void drawString(String s, int x, int y, int a) { strings.addElement(s); }
        public void drawRegion(Image i, int a, int b, int c, int d, int e, int f, int h, int k) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void setClip(int x, int y, int w, int h) { }
        public int getClipX() { return 0; }
        public int getClipY() { return 0; }
        public int getClipWidth() { return 240; }
        public int getClipHeight() { return 320; }
        public void setColor(int c) { color = c; }
        public void setColor(int r, int g, int b) { color = r << 16 | g << 8 | b; }
        public int getColor() { return color; }
        public void setFont(Font f) { }
    }

    @Test
    public void nameTabShowsTheSpeakersName() throws Exception {
        GameScreen g = onMap();
        hold(-1, 20);
        hold(-3, 20);
        assertEquals(3, GameScreen.screenState);
        frames(20);
        Recorder r = new Recorder();
        g.drawBottomBar(r);
        // the tab comes first: the speaker's card name, not the line
        assertEquals("村长", r.strings.elementAt(0));
        pressUntil(2);
    }
}
