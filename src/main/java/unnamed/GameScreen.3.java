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
    byte phase = -1;
    static int globalCounter;
    static boolean menuOpen;
    int[][] slotTable = {{1, 0}, {4, 0}, {2, 0}, {3, 0}};
    static boolean canScroll = true;
    short posX;
    short posY;
    // menu entries 0..3 are only usable while their flag is set
    boolean[] featureEnabled = {true, true, true, true};
    int counter = 0;
    boolean running = false;
    static boolean[] flags;
    BattleScreen battleUI;
    static GameScreen instance = null;
    static GameCanvas currentMessage = null;
    boolean released;
    static SoundPlayer game = null;
    static byte pendingCode = 0;
    boolean visible;
    private static int actionIndex = 0;
    static int currentSkillRow = 0;
    int cursor;
    private int categoryIndex;
    private int itemIndex;
    private int dialogSelection;
    /**
     * Copied back into screenState at the end of loadLayout, unless busy sends it down the reward
     * path instead.
     */
    private int savedMode;
    /**
     * Static, so every instance shares it; onKey writes 128, 129, 133, 138 or 74 here, and
     * loadLayout reads 31 and 32 to choose which reward value to send.
     */
    static int screenState = 0;
    Fighter[] activeItems;
    private Image stageImage;
    Image[] icons;
    Animation dajiAnim;
    Animation closePanel;
    Animation overlayAnim;
    Animation attackAnimB;
    Fighter[] members;
    Fighter[] bagItems;
    Fighter currentCreature;
    Fighter selectedItem;
    Vector party;
    Vector ownUnits;
    Vector otherUnits;
    /**
     * When set, loadLayout sends a reward message and returns before savedMode is restored or
     * clearAll runs.
     */
    boolean busy;
    /**
     * Sent when screenState is 31 at teardown; rewardCount is sent instead when it is 32.
     */
    private int rewardId;
    private int rewardCount;
    Vector effectList;
    private Vector extraEffects;
    // screen states pushed as "state@0" so they can be restored later
    static Vector log = new Vector();
    Selection subScreen;
    private String[] dialogOptions;
    String[] choiceLines;
    int selectedIndex;
    Unit disfightDoEffect;
    private Animation introAnim;
    Animation[] animTexts;
    boolean battleOver;
    Vector pendingEffects;
    Command camera;
    /**
     * page and fillStep are both reset to 1 whenever the shop or system screens are entered.
     */
    static int page = 1;
    private static int fillStep = 1;
    private Image[] frames;
    Animation portraitAnim;
    Animation rightPanel;
    private Fighter currentPlayer;
    private Animation detailPanel;
    Animation[] animList;
    Image[] iconFrames;
    Animation bossAnim;
    Animation guardAnim;
    Animation mieAnim;
    Animation attendAnim;

    // index of the unit in members (first side) or bagItems (other side), -1 if absent
    final int indexOf2(Fighter unit, boolean enemySide) {
        // Stays -1 when no slot holds the unit; the loop stops at the first match, so if members
        // is {a, b, a} then indexOf2(a, true) returns 0.
        int i = -1;
        if (enemySide) {
            for (int k = 0; k < members.length; k++) {
                if (members[k] == unit) {
                    i = k;
                    break;
                }
            }
        } else {
            for (int k = 0; k < bagItems.length; k++) {
                if (bagItems[k] == unit) {
                    i = k;
                    break;
                }
            }
        }
        return i;
    }

    // releases the battle resources and returns to the saved screen state
    final void loadLayout() {
        // Battle flags are cleared first, so canScroll is enabled again whichever path the rest of
        // the teardown takes.
        running = false;
        battleOver = false;
        canScroll = true;
        pendingEffects.removeAllElements();
        camera = null;
        effectList.removeAllElements();
        extraEffects.removeAllElements();

        battleUI = null;
        icons = null;
        // animTexts and stageImage are dropped only when the current config asks for it; otherwise
        // they stay loaded for the next use.
        if (currentMessage.releaseImages) {
            if (animTexts != null) {
                for (byte i = 0; i < animTexts.length; i++) {
                    Animation.release(animTexts[i]);
                    animTexts[i] = null;
                }
            }
            if (stageImage != null) stageImage = null;
        }
        Animation.release(attendAnim);
        attendAnim = null;
        frames = null;
        if (animList != null) {
            for (byte i = 0; i < animList.length; i++) Animation.release(animList[i]);
        }
        animList = null;

        Animation.release(bossAnim);
        bossAnim = null;
        Animation.release(guardAnim);
        guardAnim = null;
        Animation.release(mieAnim);
        mieAnim = null;
        iconFrames = null;
        System.gc();
        rightPanel = null;
        if (rightPanel != null) {
            Animation.release(rightPanel);
        }
        rightPanel = null;
            if (introAnim != null) Animation.release(introAnim);
            introAnim = null;
            if (overlayAnim != null) Animation.release(overlayAnim);
            overlayAnim = null;
            if (attackAnimB != null) Animation.release(attackAnimB);
            attackAnimB = null;

            System.gc();
        
        // A positive pendingCode puts the game into mode 1, then loads and starts it before the
        // unit teardown below; zero or a negative code skips this, and the code is not cleared
        // here.
        if (pendingCode > 0) {
            game.setMode(1);
            game.load(pendingCode);
            game.start();
        }

        released = true;
        if (activeItems != null) {
            for (int i = 0; i < activeItems.length; i++) activeItems[i] = null;
        }
        activeItems = null;
        System.gc();
        ownUnits.removeAllElements();
        otherUnits.removeAllElements();
        System.gc();
        boolean debug = currentMessage.debug;
        if (portraitAnim != null) {
            Animation.release(portraitAnim);
        }
        portraitAnim = null;
        System.gc();
        Item2.clear();
        System.gc();
        Fighter.releaseAll(this);
        System.gc();
        int levelup = ownUnits.size();
        for (int i = 0; i < levelup; i++) {
            Fighter t = (Fighter) ownUnits.elementAt(i);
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
        for (int i = 0; i < members.length; i++) {
            if (members[i] != null) {
                if (members[i].state == 0) {
                    members[i].state = 1;
                }
                members[i].actionCount = 0;
                members[i].acting = false;
                members[i].spriteFrame = 0;
                members[i].spriteTick = 0;
                members[i].sprite = null;
                Fighter.reset(members[i]);
                members[i] = null;
            }
        }
        // The slots are nulled but the array is kept, so indexOf2 with enemySide false returns -1
        // for any non-null unit after this.
        for (int i = 0; i < bagItems.length; i++) {
            bagItems[i] = null;
        }
        System.gc();
            if (dajiAnim != null) Animation.release(dajiAnim);
            dajiAnim = null;
            Animation.release(closePanel);
            closePanel = null;

        System.gc();
        System.gc();
        // The holder is released only when both the creature and its holder exist; the creature
        // reference is dropped in every case.
        if (currentCreature != null && currentCreature.holder != null) {
            currentCreature.holder.release();
            currentCreature.holder = null;
        }
        currentCreature = null;
        System.gc();
        if (selectedItem != null && selectedItem.holder != null) {
            selectedItem.holder.release();
            selectedItem.holder = null;
        }
        selectedItem = null;
        System.gc();
        Unit.release(disfightDoEffect);
        // With screenState 31 the message carries rewardId and with 32 it carries rewardCount; for
        // any other state, m stays null and null is passed to processMessage.
        if (busy) {
            Effect2 m = null;
            if (screenState == 31) {
                m = new Effect2(37, rewardId);
            } else if (screenState == 32) {
                m = new Effect2(37, rewardCount);
            }
            processMessage((Command) m);
            return;
        }
        // Only reached when busy is false; it returns to the screen that was saved before the
        // battle, then clearAll runs.
        screenState = savedMode;
        clearAll();
    }

    // true if any unit of the chosen side is still pending
    final boolean hasPending(boolean side) {
        // side true scans ownUnits and false scans otherUnits; the first pending unit ends the
        // scan, and an empty vector gives false.
        boolean result = false;
        if (side) {
            int countHighLeft = ownUnits.size();
            for (int j = 0; j < countHighLeft; j++) {
                Fighter p = (Fighter) ownUnits.elementAt(j);
                if (p.pending) {
                    result = true;
                    break;
                }
            }
        } else {
            int countHighRight = otherUnits.size();
            for (int j = 0; j < countHighRight; j++) {
                Fighter p = (Fighter) otherUnits.elementAt(j);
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
                menuOpen = false;
                break;
            }
            case -6:
            case -5:
            case 53: {
                // The branch is chosen by the option's exact text, not its position, so the
                // strings in dialogOptions must match these literals.
                final String selection = dialogOptions[cursor];
                if (selection.equals("\u72b6\u6001")) {
                    openStatus();
                } else if (selection.equals("\u7269\u54c1")) {
                    enterShop();
                } else if (selection.equals("\u5185\u529f")) {
                    // featureEnabled entries 0, 1 and 2 gate these three options; when an entry is
                    // cleared, only the message line is added and screenState is left as it was.
                    if (!featureEnabled[0]) {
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
                        currentPlayer = (Fighter) party.elementAt(categoryIndex);
                        screenState = 133;
                    }
                } else if (selection.equals("\u89c1\u95fb")) {
                    if (!featureEnabled[1]) {
                        addLine("\u6b64\u529f\u80fd\u5c06\u7a0d\u540e\u5f00\u542f");
                    } else {
                        log.addElement(new StringBuffer().append(screenState).append("@0").toString());
                        cursor = 0;
                        categoryIndex = 0;
                        itemIndex = 0;
                        MainMenu.helpLines = null;
                        MainMenu.helpIndex = 0;
                        currentPlayer = (Fighter) party.elementAt(categoryIndex);

                        screenState = 138;
                    }
                } else if (selection.equals("\u5546\u5e97")) {
                    if (!featureEnabled[2]) {
                        addLine("\u6b64\u529f\u80fd\u5c06\u7a0d\u540e\u5f00\u542f");
                    } else {
                        log.addElement(new StringBuffer().append(screenState).append("@0").toString());
                        // The Input is built for state 74, screenState is set to 74, and only then
                        // is init called.
                        subScreen = new Selection(this, currentMessage, 74);
                        screenState = 74;
                        subScreen.init();
                        page = 1;
                        fillStep = 1;
                    }
                } else if (selection.equals("\u4efb\u52a1")) {
                    enterMainMenu();
                } else if (selection.equals("\u7cfb\u7edf")) {
                    // Unlike the three gated options above, the system option has no
                    // featureEnabled check.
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
                if (++cursor >= dialogOptions.length) {
                    cursor = 0;
                }
                break;
            }
            case -1:
            case 50: {
                if (--cursor < 0) {
                    cursor = dialogOptions.length - 1;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Pushes the current state, makes the first party member currentPlayer, loads that member's
     * portrait into detailPanel, and then switches to state 129.
     */
    private void openStatus() {
        log.addElement(new StringBuffer().append(screenState).append("@0").toString());
        cursor = 0;
        categoryIndex = 0;
        currentPlayer = (Fighter) party.elementAt(cursor);
        MainMenu.helpLines = null;
        MainMenu.helpIndex = 0;
        detailPanel = Fighter.loadPortrait(((Fighter) party.elementAt(0)).id, this);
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
        if (itemIndex > 3 && (currentPlayer.equipment[itemIndex] != null && currentPlayer.equipment[itemIndex].upgrades.size() < 2 || mode == 1)) {
            jzFlySpeed.addElement("\u5347\u7ea7\u5b9d\u7269");
        }
        // copyInto fills an array sized exactly to the collected options; with itemIndex 3 or
        // below and a mode other than 0 or 1, the array is empty.
        dialogOptions = new String[jzFlySpeed.size()];
        jzFlySpeed.copyInto(dialogOptions);
        jzFlySpeed.removeAllElements();
    }

    /**
     * Uses the same key codes as onKey, but over choiceLines with the static actionIndex; -7
     * resets actionIndex, currentSkillRow and choiceLines and then closes the screen.
     */
    private void handleSubKey(int key) {
        switch (key) {
            case -7: {
                currentSkillRow = 0;
                actionIndex = 0;
                choiceLines = null;
                closeScreen();
                break;
            }
            case -6:
            case -5:
            case 53: {
                final String selection = choiceLines[actionIndex];
                if (selection.equals("\u72b6\u6001\u5c5e\u6027")) {
                    // the looked-up member is not used further
                    party.elementAt(cursor);
                } else if (selection.equals("\u53d6\u6d88")) {
                    // The cancel option resets the same three fields as key -7 before closing.
                    actionIndex = 0;
                    currentSkillRow = 0;
                    choiceLines = null;
                    closeScreen();
                }
                break;
            }
            case -2:
            case 56: {
                // Wraps the same way as the cursor in onKey, e.g. down from the last line returns
                // to 0.
                if (++actionIndex >= choiceLines.length) {
                    actionIndex = 0;
                }
                break;
            }
            case -1:
            case 50: {
                if (--actionIndex < 0) {
                    actionIndex = choiceLines.length - 1;
                }
                break;
            }
            default:
                break;
        }
    }

}
