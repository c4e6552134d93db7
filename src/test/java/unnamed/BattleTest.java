package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * D1-D6: battles. Each test starts a new game and walks into the wolf encounter of map 1 (group
 * 300: a caption, then the type-38 fixed battle with two level-1 wolves, win script 301, lose
 * script 302) by running the map change the exit of map 0 runs, with the hero put next to the wolf.
 * The wolf battle's line leaves the tutorial /maps/0bt on, so its first command is always 攻击.
 */
public class BattleTest extends GameHarness {
    static GameScreen g;
    /** Titles of the billing stand-in screens seen while a test waits on one. */

    @BeforeClass
    public static void launch() throws Exception {
        start();
    }

    static Object field(Object o, String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(g, args);
    }

    /** Presses OK until the caption (state 7) has closed; it takes keys once fully shown. */
    static void closeCaption() {
        for (int i = 0; i < 40 && GameScreen.screenState == 7; i++) {
            frames(3);
            press(-5);
        }
    }

    /** Runs frames until the battle awaits a command again, or has ended in state 31 or 32. */
    static void toCommandStep() {
        for (int i = 0; i < 600 && GameScreen.screenState == 16 && g.turn != 1; i++) {
            frames(1);
        }
    }

    /** A new game, then map 1 by the type-4 command, next to the wolf: its group starts the battle. */
    static Fighter wolfBattle() throws Exception {
        g = newGame();
        for (int i = 0; i < 20 && GameScreen.screenState != 2; i++) {
            press(-5);
            frames(5);
        }
        toWolves();
        return (Fighter) g.party.elementAt(0);
    }

    /** Map 1 by the type-4 command, next to the wolf: its caption, then its battle up to the first command. */
    static void toWolves() throws Exception {
        MapChangeCommand toRoad = new MapChangeCommand(4);
        toRoad.mapId = 1;
        toRoad.x = 112;
        toRoad.y = 128;
        toRoad.direction = 0;
        call("processMessage", new Class[] { Command.class }, new Object[] { toRoad });
        assertTrue(until(7, 300));
        closeCaption();
        assertTrue(until(16, 300));
        toCommandStep();
        frames(1);
    }

    /** A new game, then map 1 in front of the bandit chief (front=1): his talk, 动手, the fixed battle of group 314. */
    static void banditBattle() throws Exception {
        g = onMap();
        toChief();
    }

    /** Map 1 in front of the bandit chief, his talk, 动手: his fixed battle. */
    static void toChief() throws Exception {
        MapChangeCommand toChief = new MapChangeCommand(4);
        toChief.mapId = 1;
        toChief.x = 240;
        toChief.y = 176;
        toChief.direction = 1;
        call("processMessage", new Class[] { Command.class }, new Object[] { toChief });
        for (int i = 0; i < 40 && GameScreen.screenState != 12; i++) {
            press(-5);
            frames(3);
        }
        press(-5);
        assertTrue(until(16, 300));
        toCommandStep();
        frames(1);
    }

    /** With the command ring open, moves it to entry index (0 攻击 1 技能 2 物品 3 逃跑 4 商城 5 必杀). */
    static void ring(int index) {
        for (int i = 0; i < 3 && (i == 0 || g.commandIndex != 0); i++) {
            press(-4);
        }
        int[][] keys = { {}, { -3 }, { -4 }, { -2 }, { -1 }, { -1, -1 } };
        for (int i = 0; i < keys[index].length; i++) {
            press(keys[index][i]);
        }
        assertEquals(index, g.commandIndex);
    }

    /** The tutorial turn: OK closes its tip and opens the ring, 攻击 on the first wolf. */
    static void tutorialAttack() {
        press(-5);
        ring(0);
        press(-5);
        press(-5);
        toCommandStep();
    }

    /** One 攻击 on the first living enemy in a later turn; returns the hp it lost. */
    static int attack() {
        press(-5);
        ring(0);
        press(-5);
        assertEquals(88, GameScreen.screenState);
        Fighter target = g.currentTarget;
        int before = target.hp;
        press(-5);
        toCommandStep();
        return before - target.hp;
    }

    @Test
    public void battleStartsFromWolfEncounter() throws Exception {
        Fighter hero = wolfBattle();
        assertEquals(16, GameScreen.screenState);
        assertEquals(1, g.turn);
        // the one member stands in the middle slot, the two wolves in slots 1 and 0
        assertSame(hero, g.partyMembers[1]);
        assertNull(g.partyMembers[0]);
        assertEquals(50, g.enemies[0].kind);
        assertEquals(50, g.enemies[1].kind);
        assertNull(g.enemies[2]);
        assertEquals(g.enemies[0].maxHp, g.enemies[0].hp);
        // a fixed battle: escape is refused, win and lose scripts are kept
        assertTrue(g.fixedBattle);
        assertEquals(301, g.battleTimer);
        assertEquals(302, g.battleStep);
    }

    @Test
    public void battleTutorialTakesKeysWhileCaptionWaits() throws Exception {
        wolfBattle();
        assertEquals(1, g.currentEvent.type);
        assertEquals("第一场战斗：按上下选择人物，按5键打开指令。", g.speechText);
        assertTrue(g.scriptWaiting);
        // a key other than the tip's reaches the battle but is swallowed while the tip waits
        press(-7);
        assertEquals(1, g.currentEvent.type);
        assertFalse(g.commandMenuOpen);
        // the tip's key both closes it and opens the command ring
        press(-5);
        assertFalse(((Boolean) field(g, "eventRunning")).booleanValue());
        assertTrue(g.commandMenuOpen);
        press(-2);
        assertEquals(2, g.currentEvent.type);
        assertEquals("攻击", g.promptText);
        // GETMENU insists on 攻击: OK on 逃跑 does nothing
        assertEquals(3, g.commandIndex);
        press(-5);
        assertEquals(16, GameScreen.screenState);
        assertEquals(2, g.currentEvent.type);
        press(-1);
        press(-5);
        assertEquals(88, GameScreen.screenState);
        assertEquals(6, g.currentEvent.type);
        assertTrue(g.hasMessage);
        // the attack goes through and the tutorial does not come back on the next turn
        press(-5);
        toCommandStep();
        assertNull(g.currentEvent);
        assertFalse(g.scriptWaiting);
    }

    @Test
    public void laterFixedBattleDoesNotTeachAgain() throws Exception {
        banditBattle();
        assertEquals(311, g.battleTimer);
        // its line marks the tutorial done: no tip, the first OK opens the ring on any command
        assertNull(g.currentEvent);
        assertFalse(g.scriptWaiting);
        assertFalse(g.commandMenuOpen);
        press(-5);
        assertTrue(g.commandMenuOpen);
        assertNull(g.currentEvent);
    }

    @Test
    public void fixedBattleRunAgainStandsItsFallenEnemiesUp() throws Exception {
        g = onMap();
        Fighter hero = (Fighter) g.party.elementAt(0);
        toRoad(48, 176);
        // the bandit chief's battle line (group 314 of 1.evt), a command reached twice
        Effect2 fight = new Effect2(38, 0, 311, 312, null);
        fight.members = new Vector();
        fight.members.addElement(g.createUnit(52, 2, null, -1));
        fight.members.addElement(g.createUnit(51, 1, null, -1));
        fight.hideFlag = true;
        for (int run = 0; run < 2; run++) {
            call("processMessage", new Class[] { Command.class }, new Object[] { fight });
            assertTrue(until(16, 300));
            toCommandStep();
            frames(1);
            // every enemy stands at full hp
            for (int i = 0; i < 2; i++) {
                assertTrue(g.enemies[i].alive);
                assertEquals(g.enemies[i].maxHp, g.enemies[i].hp);
            }
            if (run == 1) {
                break;
            }
            // the first time one of his men falls to the hero, then the hero to the rest
            press(-5);
            ring(0);
            press(-5);
            g.currentTarget.hp = 1;
            hero.hp = 1;
            press(-5);
            toCommandStep();
            assertFalse(hero.alive);
            for (int i = 0; i < 60 && !"你被山贼打败了，逃回了山道口。".equals(caption()); i++) {
                frames(3);
                press(-5);
            }
            closeCaption();
            assertTrue(until(2, 300));
        }
        // the second time it is fought to its end
        g.enemies[0].hp = 1;
        g.enemies[1].hp = 1;
        hero.hp = hero.maxHp;
        attack();
        attack();
        closeCaption();
        assertEquals(31, GameScreen.screenState);
    }

    @Test
    public void attackCommandDealsAttackMinusDefense() throws Exception {
        Fighter hero = wolfBattle();
        // no critical: the crit roll is per mille against the attacker's dodge
        hero.dodge = 0;
        Fighter wolf = g.enemies[0];
        tutorialAttack();
        assertEquals(hero.attack - wolf.defense, wolf.maxHp - wolf.hp);
        // a critical doubles it
        hero.dodge = 1000;
        wolf.hp = wolf.maxHp;
        assertEquals(2 * (hero.attack - wolf.defense), attack());
        // defence above attack: a small random hit, never a heal
        hero.dodge = 0;
        wolf.hp = wolf.maxHp;
        wolf.defense = hero.attack + 100;
        int hit = attack();
        assertTrue("hit " + hit, hit >= 1 && hit <= 29);
    }

    @Test
    public void skillCommandSpendsEnergyOnEnemy() throws Exception {
        Fighter hero = wolfBattle();
        tutorialAttack();
        Fighter wolf = g.enemies[0].alive ? g.enemies[0] : g.enemies[1];
        int hp = wolf.hp;
        int energy = hero.energy;
        press(-5);
        ring(1);
        press(-5);
        assertEquals(19, GameScreen.screenState);
        // skill 0 (攻心掌) costs 5 and hits one enemy: the target picker opens on the enemy row
        assertEquals(0, hero.skills[g.cursor][0]);
        press(-5);
        assertEquals(88, GameScreen.screenState);
        assertTrue(g.allyTarget);
        press(-5);
        assertEquals(energy - 5, hero.energy);
        toCommandStep();
        assertTrue(wolf.hp < hp);
        // too little energy: refused, the turn is not spent
        hero.energy = 4;
        press(-5);
        ring(1);
        press(-5);
        press(-5);
        press(-5);
        assertEquals(4, hero.energy);
        assertFalse(hero.acted);
        assertEquals(1, g.turn);
        assertEquals("内力不足", caption());
    }

    @Test
    public void lastingWoundSkillHitsAtOnceAndEachTurn() throws Exception {
        Fighter hero = wolfBattle();
        tutorialAttack();
        Fighter wolf = g.enemies[0].alive ? g.enemies[0] : g.enemies[1];
        wolf.hp = wolf.maxHp;
        // 攻心掌 as a skill of effect kind 11: power 10, lasting 3 turns, hit chance 100
        Object row = SkillText.rows.get(new Integer(0));
        SkillText.rows.put(new Integer(0), "0;攻心掌;1;5;0;11;10;5;0;0;3;100;0;5;0;打击一个敌人".split(";"));
        try {
            press(-5);
            ring(1);
            press(-5);
            press(-5);
            press(-5);
            toCommandStep();
        } finally {
            SkillText.rows.put(new Integer(0), row);
        }
        // half the hero's attack at once, and the same again as the wolves' turn ends
        int wound = hero.attack / 2;
        assertTrue(wound > 0);
        assertEquals(wolf.maxHp - 2 * wound, wolf.hp);
    }

    @Test
    public void anEndingEffectLetsTheNextOneCountDown() throws Exception {
        Fighter hero = wolfBattle();
        tutorialAttack();
        StatusEffect ending = new StatusEffect();
        ending.type = 6;
        StatusEffect lasting = new StatusEffect();
        lasting.type = 6;
        lasting.duration = 3;
        hero.effects.addElement(ending);
        hero.effects.addElement(lasting);
        attack();
        assertFalse(hero.effects.contains(ending));
        assertEquals(2, lasting.duration);
    }

    @Test
    public void itemCommandUsesHerbOnAllyAndRefusesTheSummonToken() throws Exception {
        Fighter hero = wolfBattle();
        g.addItem(g.createItem(1));
        g.addItem(new Item2(g, 403, 1));
        tutorialAttack();
        hero.hp = 20;
        int herbs = herbCount();
        press(-5);
        ring(2);
        press(-5);
        assertEquals(74, GameScreen.screenState);
        // the 妖王令 (bag 7) is for the summon screen: refused here and kept
        for (int i = 0; i < 7; i++) {
            press(-4);
        }
        press(-5);
        assertEquals(74, GameScreen.screenState);
        assertEquals("战斗中不能使用", ((Vector) field(g, "pendingMessages")).lastElement());
        assertEquals(1, count(7, 403));
        for (int i = 0; i < 4; i++) {
            press(-4);
        }
        for (int i = 0; i < 20 && g.subScreen.item.id != 1; i++) {
            press(-2);
        }
        press(-5);
        // back in the battle, the picker on the own row
        assertEquals(88, GameScreen.screenState);
        assertFalse(g.allyTarget);
        assertSame(hero, g.currentTarget);
        press(-5);
        assertEquals(100, hero.hp);
        assertEquals(herbs - 1, herbCount());
    }

    /** The caption shown, or the last one queued. */
    static String caption() throws Exception {
        Vector queued = (Vector) field(null, "notices");
        return GameScreen.noticeText != null ? GameScreen.noticeText : queued == null || queued.isEmpty() ? null : (String) queued.lastElement();
    }

    static int herbCount() {
        Vector bag = GameScreen.bags[0];
        for (int i = 0; i < bag.size(); i++) {
            if (((Item2) bag.elementAt(i)).id == 1) {
                return ((Item2) bag.elementAt(i)).count;
            }
        }
        return 0;
    }

    @Test
    public void escapeIsRefusedInFixedBattle() throws Exception {
        wolfBattle();
        tutorialAttack();
        press(-5);
        ring(3);
        press(-5);
        assertEquals(8, GameScreen.screenState);
        assertEquals("是否确定逃跑？", GameScreen.noticeText);
        frames(10);
        press(-5);
        // refused, and the turn is spent: the enemies move
        assertEquals(16, GameScreen.screenState);
        assertTrue(g.turn != 1);
        assertEquals("固定战斗中不能逃脱！", ((Vector) field(g, "pendingMessages")).lastElement());
        toCommandStep();
        assertEquals(16, GameScreen.screenState);
    }

    @Test
    public void shopAndAnnihilateCommandsReachOnlyTheirScreens() throws Exception {
        wolfBattle();
        tutorialAttack();
        // 商城: the portable shop over the battle; -7 goes back
        press(-5);
        ring(4);
        press(-5);
        assertEquals(74, GameScreen.screenState);
        assertFalse(g.subScreen.bagMode);
        press(-7);
        assertEquals(16, GameScreen.screenState);
        // 必杀: the wolf battle's line leaves it off (the ring is still open)
        ring(5);
        press(-5);
        assertEquals("暂时无法使用", caption());
        closeCaption();
    }

    @Test
    public void winningGivesExpSilverAndLevelUp() throws Exception {
        Fighter hero = wolfBattle();
        g.enemies[0].hp = 1;
        g.enemies[1].hp = 1;
        hero.exp = hero.nextExp - 30;
        long silver = GameScreen.silver;
        tutorialAttack();
        attack();
        // the level-up caption comes first, over the results
        assertEquals("东郭岳升级了", caption());
        closeCaption();
        assertEquals(31, GameScreen.screenState);
        // 30% of the wolves' 120 max hp, all to the one member: 36, a level
        assertEquals(2, hero.level);
        assertEquals(70 + 120 * GameScreen.bagPage * 3 / 10, hero.exp);
        assertEquals(hero.maxHp, hero.hp);
        long won = GameScreen.silver - silver;
        assertTrue("silver " + won, won >= 30 && won <= 99);
        // a key closes the results and the win script 301 runs
        frames(5);
        press(-5);
        assertTrue(until(7, 100));
        assertEquals("赶走了野狼。", GameScreen.noticeText);
        // when the script ends, play goes back to the map
        closeCaption();
        assertTrue(until(2, 300));
    }

    @Test
    public void losingCostsTenthOfSilver() throws Exception {
        Fighter hero = wolfBattle();
        GameScreen.silver = 95;
        hero.hp = 1;
        tutorialAttack();
        // the wolves strike the hero down; the defeat plays, then the loss
        assertFalse(hero.alive);
        assertTrue(until(7, 600));
        assertEquals(86, GameScreen.silver);
        assertEquals("损失9银两", caption());
        // then the battle ends by itself: everyone back on their feet, the lose script 302 runs
        for (int i = 0; i < 40 && "损失9银两".equals(caption()); i++) {
            frames(3);
            press(-5);
        }
        assertTrue(until(7, 100));
        assertEquals("你被野狼打败了，逃回了山道口。", caption());
        assertTrue(hero.hp >= 1);
        closeCaption();
        assertTrue(until(2, 300));
        assertEquals(1, g.currentMap);
        assertEquals(48, g.hero.x);
        assertEquals(176, g.hero.y);
    }

    @Test
    public void experienceLevelsAboveStrictThresholdsUpToCap() throws Exception {
        g = newGame();
        Class[] types = { Fighter.class, int.class, boolean.class };
        Fighter f = g.createUnit(0, 1, null, -1);
        // level L needs more than 50 * L * (L + 1): 100 for level 2
        assertEquals(100, f.nextExp);
        call("gainExp", types, new Object[] { f, new Integer(100), Boolean.TRUE });
        assertEquals(1, f.level);
        f.hp = 1;
        call("gainExp", types, new Object[] { f, new Integer(1), Boolean.TRUE });
        assertEquals(2, f.level);
        assertEquals(300, f.nextExp);
        assertEquals(f.maxHp, f.hp);
        // one gain can pass several thresholds: 1101 passes 300, 600 and 1000
        call("gainExp", types, new Object[] { f, new Integer(1000), Boolean.TRUE });
        assertEquals(5, f.level);
        // the cap from init.txt stops it and notes the member once
        assertEquals(99, Fighter.maxLevel);
        Fighter top = g.createUnit(0, 99, null, -1);
        call("gainExp", types, new Object[] { top, new Integer(top.nextExp), Boolean.TRUE });
        call("gainExp", types, new Object[] { top, new Integer(1), Boolean.TRUE });
        assertEquals(99, top.level);
        assertEquals(1, countOf(g.levelCapQueue, top));
    }

    static int countOf(Vector v, Object o) {
        int n = 0;
        for (int i = 0; i < v.size(); i++) {
            if (v.elementAt(i) == o) {
                n++;
            }
        }
        return n;
    }

    // ---- random battles: the roaming wolves (kind 274) of map 1, its table of 1.evt

    /** Map 1 by the type-4 command, the hero at (x, y); its wolves are placed anew. */
    static Unit toRoad(int x, int y) throws Exception {
        MapChangeCommand toRoad = new MapChangeCommand(4);
        toRoad.mapId = 1;
        toRoad.x = x;
        toRoad.y = y;
        call("processMessage", new Class[] { Command.class }, new Object[] { toRoad });
        frames(2);
        assertTrue(until(2, 300));
        for (int i = 0; i < g.mapUnits.length; i++) {
            if (g.mapUnits[i].kindId == 274) {
                return (Unit) g.mapUnits[i];
            }
        }
        return null;
    }

    /** The enemies of a random battle as "kind:level", each drawn from map 1's table. */
    static String rolled() {
        assertFalse(g.fixedBattle);
        String s = "";
        for (int i = 0; i < g.enemies.length; i++) {
            if (g.enemies[i] != null) {
                assertTrue(g.enemies[i].kind == 50 || g.enemies[i].kind == 51);
                assertTrue(g.enemies[i].level == 1 || g.enemies[i].level == 2);
                s += g.enemies[i].kind + ":" + g.enemies[i].level + " ";
            }
        }
        assertTrue(s, g.battleEnemies.size() >= 2 && g.battleEnemies.size() <= 3);
        return s;
    }

    @Test
    public void roamingWolfChasesIntoRolledBattlesThatReturnToTheMap() throws Exception {
        g = onMap();
        Fighter hero = (Fighter) g.party.elementAt(0);
        Unit wolf = toRoad(128, 304);
        GameScreen.random = new java.util.Random(1);
        // the wolf paces by, comes within 40 of the hero and runs at him
        assertTrue(until(33, 300));
        assertTrue(until(16, 300));
        String first = rolled();
        // won: back on the map where the hero stood
        for (int i = 0; i < 4 && GameScreen.screenState == 16; i++) {
            for (int e = 0; e < g.enemies.length; e++) {
                if (g.enemies[e] != null) {
                    g.enemies[e].hp = 1;
                }
            }
            toCommandStep();
            tutorialAttack();
        }
        closeCaption();
        assertEquals(31, GameScreen.screenState);
        frames(5);
        press(-5);
        closeCaption();
        assertTrue(until(2, 300));
        assertEquals(1, g.currentMap);
        assertEquals(128, g.hero.x);
        assertEquals(304, g.hero.y);
        assertEquals(-1, wolf.x);
        // the next wolf rolls anew; lost: back on the map too
        toRoad(128, 304);
        GameScreen.random = new java.util.Random(2);
        assertTrue(until(16, 600));
        assertFalse(first.equals(rolled()));
        toCommandStep();
        hero.hp = 1;
        tutorialAttack();
        assertFalse(hero.alive);
        for (int i = 0; i < 60 && GameScreen.screenState != 2; i++) {
            frames(3);
            press(-5);
        }
        assertEquals(2, GameScreen.screenState);
        assertEquals(1, g.currentMap);
        assertTrue(hero.hp >= 1);
    }

    @Test
    public void goldToadBannerPlaysAtTheStartOfARandomBattle() throws Exception {
        g = onMap();
        // 金蟾 worn, and its roll (@spikerate) made certain
        Fighter hero = (Fighter) g.party.elementAt(0);
        hero.equipment[4] = g.createItem(504);
        byte rate = g.bagCounts[0];
        g.bagCounts[0] = 100;
        try {
            toRoad(128, 304);
            GameScreen.random = new java.util.Random(1);
            assertTrue(until(16, 600));
        } finally {
            g.bagCounts[0] = rate;
        }
        // the banner slides in over its speed lines before the first command
        boolean banner = false;
        for (int i = 0; i < 600 && GameScreen.screenState == 16 && g.turn != 1; i++) {
            banner |= g.turn == 11;
            frames(1);
        }
        assertTrue(banner);
        // its overlay then wins the battle before any command
        assertEquals(31, GameScreen.screenState);
    }

    @Test
    public void noEncounterLetsTheWolvesPass() throws Exception {
        g = onMap();
        // what key 3 does once no-encounter is bought (FieldTest)
        g.encountersOn = false;
        // the hero stands a tile below the wolf's spot: its pacing passes within his touch reach
        Unit wolf = toRoad(96, 320);
        frames(200);
        assertEquals(2, GameScreen.screenState);
        assertTrue(wolf.x >= 0 && wolf.action != 14);
        // the hero walks on; with encounters on again the wolf makes for him
        int x = g.hero.x;
        hold(-3, 5);
        assertTrue(g.hero.x < x);
        hold(-4, 5);
        g.encountersOn = true;
        assertTrue(until(33, 200));
    }
}
