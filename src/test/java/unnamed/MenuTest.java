/*
 * Exercises the map's in-game menu by pressing key codes, then asserting on GameScreen's static
 * screenState, its option arrays, the hero's fields and bag counts. Each test starts from onMap().
 * It opens an entry either with -6 and the cursor or through openEntry, whose argument is the
 * entry's position in the seven-item list the first test checks. Across the tests -5 picks, -7
 * backs out, -1 and -2 move the cursor, -3 and -4 step sideways between bags, slots or nodes, and
 * confirm() answers the confirmation a pick raises. The private helpers read the hero, private
 * fields by reflection and the text on screen.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** C1-C8: the in-game menu that -6 opens on the map, and the rules its screens rest on. */
public class MenuTest extends GameHarness {
    @BeforeClass
    public static void launch() throws Exception {
        // Runs once before all the tests of the class, not before each one.
        start();
    }
    /** Reads a queued dialog (state 7) to its end. */
    private static void dismiss() {
        // The cap of 20 presses ends the loop even if the dialog never leaves state 7, so a stuck
        // dialog fails the test's next assertion instead of hanging it; frames(4) advances the
        // game between presses.
        for (int i = 0; i < 20 && GameScreen.screenState == 7; i++) {
            frames(4);
            press(-5);
        }
    }

    private static Fighter hero(GameScreen g) {
        // elementAt returns a plain Object, so the first member is cast; every test treats element
        // 0 as the hero.
        return (Fighter) g.party.elementAt(0);
    }

    /** The text on screen: the dialog (state 7), the confirmation (state 8) and the banner lines. */
    private static String shown(GameScreen g) {
        // The null target reads notices as a static field; string concatenation turns a null
        // source into "null", so contains() searches all three at once and never fails on an empty
        // one.
        return field(null, "notices") + " " + GameScreen.noticeText + " " + field(g, "pendingMessages");
    }

    private static Object field(GameScreen g, String name) {
        try {
            // getDeclaredField finds only fields declared on GameScreen itself, and setAccessible
            // lets the private ones be read; any failure, such as a misspelt name, becomes an
            // AssertionError, so the test is reported as failed.
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(g);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mainMenuOpensOnLeftSoftKey() throws Exception {
        GameScreen g = onMap();
        // -6 opens the menu in state 21 with the seven entries checked below.
        press(-6);
        assertEquals(21, GameScreen.screenState);
        assertEquals("[状态, 内功, 物品, 任务, 见闻, 商店, 系统]", java.util.Arrays.asList(g.menuOptions).toString());
        frames(6);
        // From the first entry, -1 wraps to the last (6) and -2 from there wraps back to 0, so the
        // cursor cycles both ways.
        press(-1);
        assertEquals(6, g.cursor);
        press(-2);
        assertEquals(0, g.cursor);
        // -7 closes the menu; after the frames the map (state 2) is back and menuOptions is
        // cleared to null.
        press(-7);
        frames(10);
        assertEquals(2, GameScreen.screenState);
        assertNull(g.menuOptions);
    }

    @Test
    public void mainMenuFeatureSwitchKeepsEntryClosed() throws Exception {
        GameScreen g = onMap();
        // With directionsOpen[0] false, entry 1 (内功) stays shut: the menu remains in state 21 and
        // shows the later-opening notice; the flag is set back before the assertions run.
        g.directionsOpen[0] = false;
        openEntry(1);
        g.directionsOpen[0] = true;
        assertEquals(21, GameScreen.screenState);
        assertTrue(shown(g), shown(g).contains("此功能将稍后开启"));
    }

    @Test
    public void statusUnequipsAndReequipsWeapon() throws Exception {
        GameScreen g = onMap();
        Fighter h = hero(g);
        // Entry 0 opens the status screen (129); the two picks choose the hero and then slot 0,
        // the weapon, whose options are change and remove.
        openEntry(0);
        assertEquals(129, GameScreen.screenState);
        press(-5);
        press(-5);
        assertEquals("[更换装备, 卸下装备]", java.util.Arrays.asList(g.menuOptions).toString());
        // -2 moves to 卸下装备; after confirming, slot 0 is empty and weapon 100 is in bag 1 once.
        press(-2);
        press(-5);
        confirm();
        assertNull(h.equipment[0]);
        assertEquals(1, count(1, 100));
        assertEquals(1, g.cursor);
        // From cursor 1 (the slot row) -5 goes to 3, the item list for the slot, and one more -5
        // offers 替换装备, which puts 100 back and leaves none in the bag.
        press(-5);
        assertEquals(3, g.cursor);
        press(-5);
        assertEquals("替换装备", g.menuOptions[0]);
        press(-5);
        confirm();
        assertEquals(100, h.equipment[0].id);
        assertEquals(0, count(1, 100));
        // Two backs leave status and return to the main menu (21).
        press(-7);
        press(-7);
        assertEquals(21, GameScreen.screenState);
    }

    @Test
    public void statusListsHelmetsForHelmetSlotAndRefusesLevelAbove() throws Exception {
        GameScreen g = onMap();
        Fighter h = hero(g);
        // Item 210 needs a higher level than the hero has.
        g.addItem(new Item2(g, 210, 1));
        openEntry(0);
        press(-5);
        // -4 moves to slot 1; the list at cursor 3 comes from findItemsByLevel with that slot's
        // type, so 210 heads it.
        press(-4);
        press(-5);
        assertEquals(3, g.cursor);
        assertEquals(210, ((Item2) GameScreen.findItemsByLevel(h.slotTypes[1]).elementAt(0)).id);
        press(-5);
        assertEquals("替换装备", g.menuOptions[0]);
        // 替换装备 is refused with a level message without any confirmation; slot 1 stays empty and
        // 210 stays in bag 2.
        press(-5);
        assertTrue(shown(g), shown(g).contains("等级不足，无法装备"));
        assertNull(h.equipment[1]);
        assertEquals(1, count(2, 210));
    }

    @Test
    public void skillTreeRaisesLearnedNode() throws Exception {
        GameScreen g = onMap();
        // Seven of id 400 (武魂) are given; raising the node costs 5 here, so 7 - 5 = 2 remain, and
        // both the node level and the hero's matching skill level go up by one.
        g.addItem(new Item2(g, 400, 7));
        int level = g.skillNodes[0][0].level;
        int skillLevel = hero(g).skills[0][1];
        openEntry(1);
        assertEquals(133, GameScreen.screenState);
        press(-5);
        press(-5);
        assertEquals(level + 1, g.skillNodes[0][0].level);
        assertEquals(skillLevel + 1, hero(g).skills[0][1]);
        assertEquals(2, count(4, 400));
        assertTrue(shown(g), shown(g).contains("提升一级成功"));
    }

    @Test
    public void skillTreeRefusesUnlearnedNodeAndShortSouls() throws Exception {
        GameScreen g = onMap();
        int level = g.skillNodes[0][0].level;
        openEntry(1);
        // With no id 400 held, raising node [0][0] opens the paid shop (84) and leaves its level;
        // -7 returns to the skill tree (133).
        press(-5);
        press(-5);
        // too few 武魂: the paid shop opens (PaidOfferTest answers its offers); -7 comes back
        assertEquals(84, GameScreen.screenState);
        assertEquals(level, g.skillNodes[0][0].level);
        press(-7);
        assertEquals(133, GameScreen.screenState);
        // Even with 10 held, node [0][1] is refused because it is not learned: its level stays 0
        // and none of the 10 is spent.
        g.addItem(new Item2(g, 400, 10));
        press(-4);
        press(-5);
        assertTrue(shown(g), shown(g).contains("尚未获得技能"));
        assertEquals(0, g.skillNodes[0][1].level);
        assertEquals(10, count(4, 400));
    }

    @Test
    public void itemsUseHerbAndEquipHelmet() throws Exception {
        GameScreen g = onMap();
        Fighter h = hero(g);
        g.addItem(new Item2(g, 1, 2));
        // herbs is read after adding, so the later check holds whatever bag 0 already had.
        int herbs = count(0, 1);
        g.addItem(new Item2(g, 200, 1));
        // One herb raises hp from 50 to 130, that is 80 more.
        h.hp = 50;
        openEntry(2);
        assertEquals(74, GameScreen.screenState);
        // Picking the bag row gives state 28 and picking the hero gives state 30 with use and
        // cancel; after confirming, the screen drops back to the bag list (74).
        press(-5);
        assertEquals(28, GameScreen.screenState);
        press(-5);
        assertEquals(30, GameScreen.screenState);
        assertEquals("[给予使用, 取消]", java.util.Arrays.asList(g.subMenuOptions).toString());
        press(-5);
        confirm();
        assertEquals(130, h.hp);
        assertEquals(herbs - 1, count(0, 1));
        assertEquals(74, GameScreen.screenState);
        // Two -4 presses step to bag 2, where an equipment pick gives state 27 and 给予装备 puts 200
        // in the hero's slot 1.
        press(-4);
        press(-4);
        press(-5);
        assertEquals(27, GameScreen.screenState);
        press(-5);
        assertEquals("[给予装备, 取消]", java.util.Arrays.asList(g.subMenuOptions).toString());
        press(-5);
        confirm();
        assertEquals(200, h.equipment[1].id);
        assertEquals(0, count(2, 200));
        assertEquals(74, GameScreen.screenState);
        // One -7 from the bag list goes straight back to the main menu.
        press(-7);
        assertEquals(21, GameScreen.screenState);
    }

    /** Opens 物品, moves to the given bag and row, picks the item and the hero, and confirms the first choice. */
    private static void giveToHero(int bag, int row) {
        openEntry(2);
        // Each -4 steps one bag on and each -2 one row down, counted from bag 0, row 0.
        for (int i = 0; i < bag; i++) {
            press(-4);
        }
        for (int i = 0; i < row; i++) {
            press(-2);
        }
        // The picks select the item, the member and the first option; the caller calls confirm()
        // when the option asks for it.
        press(-5);
        press(-5);
        press(-5);
    }

    @Test
    public void equipmentAboveMemberLevelIsRefused() throws Exception {
        GameScreen g = onMap();
        Fighter h = hero(g);
        // Item 215 lands in bag 1 and needs more than the hero's level; the refusal comes straight
        // after the picks, with no confirm(), and the hero keeps weapon 100.
        g.addItem(new Item2(g, 215, 1));
        assertTrue(Item2.getRequiredLevel(215, g) > h.level);
        giveToHero(1, 0);
        assertTrue(shown(g), shown(g).contains("等级不足，无法使用此装备"));
        assertEquals(100, h.equipment[0].id);
        assertEquals(1, count(1, 215));
    }

    @Test
    public void deadMemberTakesOnlyTheRevivalItem() throws Exception {
        GameScreen g = onMap();
        Fighter h = hero(g);
        g.addItem(new Item2(g, 1, 1));
        g.addItem(new Item2(g, 8, 1));
        int herbs = count(0, 1);
        // Both alive false and hp 0 are set, so the hero counts as dead.
        h.alive = false;
        h.hp = 0;
        giveToHero(0, 0);
        confirm();
        // The herb on row 0 is refused with the dead-member message; nothing is spent and the hero
        // stays dead.
        assertTrue(shown(g), shown(g).contains("死亡角色不能使用"));
        assertEquals(herbs, count(0, 1));
        assertFalse(h.alive);
        dismiss();
        press(-7);
        press(-7);
        assertEquals(74, GameScreen.screenState);
        // -2 moves to row 1, item 8, which revives the hero at half of maxHp, rounded down by int
        // division (maxHp 201 gives 100), and is used up.
        press(-2);
        press(-5);
        press(-5);
        press(-5);
        confirm();
        assertTrue(h.alive);
        assertEquals(h.maxHp / 2, h.hp);
        assertEquals(0, count(0, 8));
    }

    @Test
    public void skillBookTeachesItsSkillOnce() throws Exception {
        GameScreen g = onMap();
        Fighter h = hero(g);
        // Two copies of book 903 (bag 9): the first teaches skill 18 and is spent, leaving 1.
        g.addItem(new Item2(g, 903, 2));
        giveToHero(9, 0);
        confirm();
        assertTrue(Fighter.hasSkill(h, 18));
        assertEquals(1, count(9, 903));
        // Once the map (2) is back, the second copy is refused because the skill is known, so one
        // copy stays.
        until(2, 20);
        giveToHero(9, 0);
        confirm();
        assertTrue(shown(g), shown(g).contains("已有此技能"));
        assertEquals(1, count(9, 903));
    }

    @Test
    public void tasksListTheTaskWithItsText() throws Exception {
        GameScreen g = onMap();
        openEntry(3);
        assertEquals(38, GameScreen.screenState);
        // A new game has one task, whose text is found in MainMenu.helpLines after six frames.
        assertEquals(1, g.tasks.size());
        frames(6);
        assertTrue(java.util.Arrays.asList(MainMenu.helpLines).toString().indexOf("村长托你") >= 0);
        // -2 with a single task leaves itemIndex at 0; field returns Object, so the expected 0 is
        // boxed and compared as an Integer.
        press(-2);
        assertEquals(0, field(g, "itemIndex"));
        press(-7);
        assertEquals(21, GameScreen.screenState);
    }

    @Test
    public void catalogueBrowsesTreasures() throws Exception {
        GameScreen g = onMap();
        openEntry(4);
        assertEquals(138, GameScreen.screenState);
        press(-4);
        press(-4);
        assertEquals(1, field(g, "memberCursor"));
        press(-5);
        assertEquals(1, g.cursor);
        // itemCodes row 1 holds the treasures; pressing -4 once more than their count leaves
        // itemIndex on the last one, so the list stops at its end: 5 treasures and 6 presses give
        // index 4.
        int treasures = ((short[][]) field(g, "itemCodes"))[1].length;
        for (int i = 0; i < treasures + 1; i++) {
            press(-4);
        }
        assertEquals(treasures - 1, field(g, "itemIndex"));
        // Each -7 goes back one level: cursor 0, then the main menu.
        press(-7);
        assertEquals(0, g.cursor);
        press(-7);
        assertEquals(21, GameScreen.screenState);
    }

    @Test
    public void shopBuysAndSellsForSilver() throws Exception {
        GameScreen g = onMap();
        // With 100 silver, buying one herb costs 20 (100 to 80).
        GameScreen.silver = 100;
        int herbs = count(0, 1);
        openEntry(5);
        assertEquals(74, GameScreen.screenState);
        press(-5);
        confirm();
        assertEquals(80, GameScreen.silver);
        assertEquals(herbs + 1, count(0, 1));
        dismiss();
        // -4 switches to selling; selling the herb returns 10 (80 to 90) and the herb count is as
        // it began.
        press(-4);
        press(-5);
        confirm();
        assertEquals(90, GameScreen.silver);
        assertEquals(herbs, count(0, 1));
        dismiss();
        press(-7);
        assertEquals(21, GameScreen.screenState);
    }

    @Test
    public void shopRefusesShortSilverAndUnlistedGoods() throws Exception {
        GameScreen g = onMap();
        // 10 silver is less than the herb's 20, so the purchase is refused and nothing changes.
        GameScreen.silver = 10;
        g.addItem(new Item2(g, 800, 1));
        int herbs = count(0, 1);
        openEntry(5);
        press(-5);
        confirm();
        assertTrue(shown(g), shown(g).contains("银两不足"));
        assertEquals(10, GameScreen.silver);
        assertEquals(herbs, count(0, 1));
        dismiss();
        assertEquals(74, GameScreen.screenState);
        // Three -3 presses reach item 800 in bag 8; its sale is refused, and the item and silver
        // stay.
        press(-3);
        press(-3);
        press(-3);
        press(-5);
        assertTrue(shown(g), shown(g).contains("此物品不能出售"));
        assertEquals(1, count(8, 800));
        assertEquals(10, GameScreen.silver);
    }

    @Test
    public void systemMenuSavesSetsHelpsAndQuits() throws Exception {
        onMap();
        openEntry(6);
        // Entry 6 opens the system menu (128); its first entry opens state 122, the second 80, and
        // each -7 returns to 128.
        assertEquals(128, GameScreen.screenState);
        press(-5);
        assertEquals(122, GameScreen.screenState);
        press(-7);
        assertEquals(128, GameScreen.screenState);
        press(-2);
        press(-5);
        assertEquals(80, GameScreen.screenState);
        press(-7);
        assertEquals(128, GameScreen.screenState);
        // From the second entry, two -1 presses wrap to the last one (78).
        press(-1);
        press(-1);
        press(-5);
        assertEquals(78, GameScreen.screenState);
        press(-7);
        assertEquals(128, GameScreen.screenState);
        // One more -1 reaches the entry before it, which after confirmation quits to MainMenu; the
        // game then has to reach state 21 within the bound given to until.
        press(-1);
        press(-5);
        confirm();
        assertTrue(canvas.current instanceof MainMenu);
        assertTrue(until(21, 400));
    }

    @Test
    public void treasureUpgradeCosts15Then25AndStopsAtTwo() throws Exception {
        GameScreen g = onMap();
        Item2 treasure = hero(g).equipment[4];
        // Slot 4 holds the treasure; 40 of id 400 pay for both upgrades.
        g.addItem(new Item2(g, 400, 40));
        openEntry(0);
        press(-5);
        // Two -2 presses pick slot 4, whose options add 升级宝物 as a third.
        press(-2);
        press(-2);
        press(-5);
        assertEquals("[更换装备, 卸下装备, 升级宝物]", java.util.Arrays.asList(g.menuOptions).toString());
        // The first upgrade costs 15 (40 to 25) and adds one sub-item, the second 25 (25 to 0) and
        // another; the third is refused at the maximum and subItems stays at 2.
        press(-2);
        press(-2);
        press(-5);
        confirm();
        assertEquals(1, treasure.subItems.size());
        assertEquals(25, count(4, 400));
        dismiss();
        press(-5);
        confirm();
        assertEquals(2, treasure.subItems.size());
        assertEquals(0, count(4, 400));
        dismiss();
        press(-5);
        assertTrue(shown(g), shown(g).contains("宝物已达到满级"));
        assertEquals(2, treasure.subItems.size());
    }
}
