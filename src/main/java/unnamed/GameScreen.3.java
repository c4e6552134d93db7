/*
 * Holds the battle and menu state of one screen and moves it between screen states. indexOf2 and
 * hasPending look up units on either side. loadLayout tears down the battle resources, then either
 * sends a reward message through processMessage or restores savedMode. onKey and handleSubKey move
 * a wrapping cursor over dialogOptions or choiceLines and act on the selected text. Before
 * switching, they push the current screenState onto log. Static fields such as screenState, log,
 * page, fillStep and currentSkillRow are shared by every instance and carry state between these
 * calls.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {

    // index of the unit in members (first side) or enemies (other side), -1 if absent
    final int indexOf2(Fighter unit, boolean enemySide) {
        // Stays -1 when no slot holds the unit; the loop stops at the first match, so if members
        // is {a, b, a} then indexOf2(a, true) returns 0.
        int i = -1;
        if (enemySide) {
            for (int k = 0; k < partyMembers.length; k++) {
                if (partyMembers[k] == unit) {
                    i = k;
                    break;
                }
            }
        } else {
            for (int k = 0; k < enemies.length; k++) {
                if (enemies[k] == unit) {
                    i = k;
                    break;
                }
            }
        }
        return i;
    }

    // releases the battle resources and returns to the saved screen state
    final void loadLayout() {
        // Battle flags are cleared first, so soundOn is enabled again whichever path the rest of
        // the teardown takes.
        inBattle = false;
        messageShown = false;
        soundOn = true;
        messageQueue.removeAllElements();
        currentEvent = null;
        buffs.removeAllElements();
        debuffs.removeAllElements();

        currentScene = null;
        faceImages = null;
        // panelAnims and frameImage are dropped only when the current config asks for it; otherwise
        // they stay loaded for the next use.
        if (screen.releaseImages) {
            if (panelAnims != null) {
                for (byte i = 0; i < panelAnims.length; i++) {
                    Animation.release(panelAnims[i]);
                    panelAnims[i] = null;
                }
            }
            if (frameImage != null) frameImage = null;
        }
        Animation.release(arrowRightAnim);
        arrowRightAnim = null;
        frames = null;
        if (skillAnims != null) {
            for (byte i = 0; i < skillAnims.length; i++) Animation.release(skillAnims[i]);
        }
        skillAnims = null;

        Animation.release(arrowUpAnim);
        arrowUpAnim = null;
        Animation.release(arrowDownAnim);
        arrowDownAnim = null;
        Animation.release(arrowLeftAnim);
        arrowLeftAnim = null;
        iconFrames = null;
        System.gc();
        confirmAnim = null;
        if (confirmAnim != null) {
            Animation.release(confirmAnim);
        }
        confirmAnim = null;
            if (yanwuAnimation != null) Animation.release(yanwuAnimation);
            yanwuAnimation = null;
            if (castAnim != null) Animation.release(castAnim);
            castAnim = null;
            if (healAnim != null) Animation.release(healAnim);
            healAnim = null;

            System.gc();
        
        // A positive gameMode puts the game into mode 1, then loads and starts it before the
        // unit teardown below; zero or a negative code skips this, and the code is not cleared
        // here.
        if (gameMode > 0) {
            soundPlayer.setMode(1);
            soundPlayer.load(gameMode);
            soundPlayer.start();
        }

        canMove = true;
        if (members != null) {
            for (int i = 0; i < members.length; i++) members[i] = null;
        }
        members = null;
        System.gc();
        dropList.removeAllElements();
        rewardList.removeAllElements();
        System.gc();
        boolean debug = screen.debug;
        if (selectAnim != null) {
            Animation.release(selectAnim);
        }
        selectAnim = null;
        System.gc();
        Item2.clear();
        System.gc();
        Fighter.releaseAll(this);
        System.gc();
        int levelup = dropList.size();
        for (int i = 0; i < levelup; i++) {
            Fighter t = (Fighter) dropList.elementAt(i);
            if (t != null && t.sprite != null) {
                t.sprite = null;
                t.spriteFrame = 0;
                t.spriteTick = 0;
                if (t.state == 0) t.state = 1;
                Fighter.reset(t);
            }
        }
        // Each non-null member has a state of 0 raised to 1, its action and sprite fields cleared
        // and Member.reset applied, and then its slot is nulled, so members keeps its length but
        // holds only nulls afterwards.
        for (int i = 0; i < partyMembers.length; i++) {
            if (partyMembers[i] != null) {
                if (partyMembers[i].state == 0) {
                    partyMembers[i].state = 1;
                }
                partyMembers[i].actionCount = 0;
                partyMembers[i].acting = false;
                partyMembers[i].spriteFrame = 0;
                partyMembers[i].spriteTick = 0;
                partyMembers[i].sprite = null;
                Fighter.reset(partyMembers[i]);
                partyMembers[i] = null;
            }
        }
        // The slots are nulled but the array is kept, so indexOf2 with enemySide false returns -1
        // for any non-null unit after this.
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = null;
        }
        System.gc();
            if (attackAnim != null) Animation.release(attackAnim);
            attackAnim = null;
            Animation.release(hitAnim);
            hitAnim = null;

        System.gc();
        System.gc();
        // The holder is released only when both the creature and its holder exist; the creature
        // reference is dropped in every case.
        if (currentHero != null && currentHero.holder != null) {
            currentHero.holder.release();
            currentHero.holder = null;
        }
        currentHero = null;
        System.gc();
        if (currentTarget != null && currentTarget.holder != null) {
            currentTarget.holder.release();
            currentTarget.holder = null;
        }
        currentTarget = null;
        System.gc();
        Unit.release(hero);
        // With screenState 31 the message carries battleTimer and with 32 it carries battleStep; for
        // any other state, m stays null and null is passed to processMessage.
        if (battleOver) {
            Effect2 m = null;
            if (screenState == 31) {
                m = new Effect2(37, battleTimer);
            } else if (screenState == 32) {
                m = new Effect2(37, battleStep);
            }
            processMessage((Command) m);
            return;
        }
        // Only reached when busy is false; it returns to the screen that was saved before the
        // battle, then clearAll runs.
        screenState = dialogLength;
        clearAll();
    }

    // true if any unit of the chosen side is still pending
    final boolean hasPending(boolean side) {
        // side true scans dropList and false scans rewardList; the first pending unit ends the
        // scan, and an empty vector gives false.
        boolean result = false;
        if (side) {
            int countHighLeft = dropList.size();
            for (int j = 0; j < countHighLeft; j++) {
                Fighter p = (Fighter) dropList.elementAt(j);
                if (p.pending) {
                    result = true;
                    break;
                }
            }
        } else {
            int countHighRight = rewardList.size();
            for (int j = 0; j < countHighRight; j++) {
                Fighter p = (Fighter) rewardList.elementAt(j);
                if (p.pending) {
                    result = true;
                    break;
                }
            }

        }
        return result;
    }

    /**
     * Key -7 closes the menu; -6, -5 and 53 confirm the option under cursor; -2/56 and -1/50 move
     * down and up with wrap-around. For example, with four options, down from cursor 3 gives 0 and
     * up from cursor 0 gives 3.
     */
    private void onKey(int key) {
        switch (key) {
            case -7: {
                paused = false;
                break;
            }
            case -6:
            case -5:
            case 53: {
                // The branch is chosen by the option's exact text, not its position, so the
                // strings in shopItems must match these literals.
                final String selection = shopItems[cursor];
                if (selection.equals("\u72b6\u6001")) {
                    openStatus();
                } else if (selection.equals("\u7269\u54c1")) {
                    enterShop();
                } else if (selection.equals("\u5185\u529f")) {
                    // directionsOpen entries 0, 1 and 2 gate these three options; when an entry is
                    // cleared, only the message line is added and screenState is left as it was.
                    if (!directionsOpen[0]) {
                        addLine("\u6b64\u529f\u80fd\u5c06\u7a0d\u540e\u5f00\u542f");
                    } else {
                        // The current state is saved as "<state>@0", e.g. state 5 becomes "5@0",
                        // so this screen can be restored later.
                        log.addElement(new StringBuffer().append(screenState).append("@0").toString());
                        cursor = 0;
                        categoryIndex = 0;
                        MainMenu.helpLines = null;
                        MainMenu.helpIndex = 0;
                        // categoryIndex was just reset, so this is always the first party member;
                        // an empty party throws ArrayIndexOutOfBoundsException.
                        fighterTarget = (Fighter) inventory.elementAt(categoryIndex);
                        screenState = 133;
                    }
                } else if (selection.equals("\u89c1\u95fb")) {
                    if (!directionsOpen[1]) {
                        addLine("\u6b64\u529f\u80fd\u5c06\u7a0d\u540e\u5f00\u542f");
                    } else {
                        log.addElement(new StringBuffer().append(screenState).append("@0").toString());
                        cursor = 0;
                        categoryIndex = 0;
                        itemIndex = 0;
                        MainMenu.helpLines = null;
                        MainMenu.helpIndex = 0;
                        fighterTarget = (Fighter) inventory.elementAt(categoryIndex);

                        screenState = 138;
                    }
                } else if (selection.equals("\u5546\u5e97")) {
                    if (!directionsOpen[2]) {
                        addLine("\u6b64\u529f\u80fd\u5c06\u7a0d\u540e\u5f00\u542f");
                    } else {
                        log.addElement(new StringBuffer().append(screenState).append("@0").toString());
                        // The Input is built for state 74, screenState is set to 74, and only then
                        // is init called.
                        subScreen = new Selection(this, screen, 74);
                        screenState = 74;
                        subScreen.init();
                        page = 1;
                        fillStep = 1;
                    }
                } else if (selection.equals("\u4efb\u52a1")) {
                    enterMainMenu();
                } else if (selection.equals("\u7cfb\u7edf")) {
                    // Unlike the three gated options above, the system option has no
                    // directionsOpen check.
                    log.addElement(new StringBuffer().append(screenState).append("@0").toString());
                    screenState = 128;
                    cursor = 0;
                    categoryIndex = 0;
                    itemIndex = 0;
                    dialogSelection = 0;
                    currentSkillRow = 0;
                    page = 1;
                    fillStep = 1;
                }
                break;
            }
            case -2:
            case 56: {
                if (++cursor >= shopItems.length) {
                    cursor = 0;
                }
                break;
            }
            case -1:
            case 50: {
                if (--cursor < 0) {
                    cursor = shopItems.length - 1;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Pushes the current state, makes the first party member fighterTarget, loads that member's
     * portrait into flyAnim, and then switches to state 129.
     */
    private void openStatus() {
        log.addElement(new StringBuffer().append(screenState).append("@0").toString());
        cursor = 0;
        categoryIndex = 0;
        fighterTarget = (Fighter) inventory.elementAt(cursor);
        MainMenu.helpLines = null;
        MainMenu.helpIndex = 0;
        flyAnim = Fighter.loadPortrait(((Fighter) inventory.elementAt(0)).id, this);
        screenState = 129;
    }

    // options for an equipment slot: mode 0 = equipped item, mode 1 = bag item
    private void buildMenu(int mode) {
        Vector jzFlySpeed = new Vector();
        if (mode == 0) {
            jzFlySpeed.addElement("\u66f4\u6362\u88c5\u5907");
            jzFlySpeed.addElement("\u5378\u4e0b\u88c5\u5907");
        }
        if (mode == 1) {
            jzFlySpeed.addElement("\u66ff\u6362\u88c5\u5907");
            jzFlySpeed.addElement("\u4e22\u5f03\u88c5\u5907");
        }
        // && binds tighter than ||, so the extra option is added for slots above 3 when the
        // equipped item exists and has fewer than two upgrades, or when mode is 1. For example,
        // itemIndex 5 in mode 0 with a one-upgrade item gives three options, while itemIndex 2
        // always gives two.
        if (itemIndex > 3 && (fighterTarget.equipment[itemIndex] != null && fighterTarget.equipment[itemIndex].upgrades.size() < 2 || mode == 1)) {
            jzFlySpeed.addElement("\u5347\u7ea7\u5b9d\u7269");
        }
        // copyInto fills an array sized exactly to the collected options; with itemIndex 3 or
        // below and a mode other than 0 or 1, the array is empty.
        shopItems = new String[jzFlySpeed.size()];
        jzFlySpeed.copyInto(shopItems);
        jzFlySpeed.removeAllElements();
    }

    /**
     * Uses the same key codes as onKey, but over shopPrices with the static menuDepth; -7
     * resets menuDepth, currentSkillRow and shopPrices and then closes the screen.
     */
    private void handleSubKey(int key) {
        switch (key) {
            case -7: {
                currentSkillRow = 0;
                menuDepth = 0;
                shopPrices = null;
                closeScreen();
                break;
            }
            case -6:
            case -5:
            case 53: {
                final String selection = shopPrices[menuDepth];
                if (selection.equals("\u72b6\u6001\u5c5e\u6027")) {
                    // the looked-up member is not used further
                    inventory.elementAt(cursor);
                } else if (selection.equals("\u53d6\u6d88")) {
                    // The cancel option resets the same three fields as key -7 before closing.
                    menuDepth = 0;
                    currentSkillRow = 0;
                    shopPrices = null;
                    closeScreen();
                }
                break;
            }
            case -2:
            case 56: {
                // Wraps the same way as the cursor in onKey, e.g. down from the last line returns
                // to 0.
                if (++menuDepth >= shopPrices.length) {
                    menuDepth = 0;
                }
                break;
            }
            case -1:
            case 50: {
                if (--menuDepth < 0) {
                    menuDepth = shopPrices.length - 1;
                }
                break;
            }
            default:
                break;
        }
    }

}
