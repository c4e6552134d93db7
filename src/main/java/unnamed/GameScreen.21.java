/*
 * Runs the field and story screen of a game by turning scripted commands into changes of state.
 * processMessage reads a command's numeric type and dispatches on it. A quick command makes its
 * change, then calls finishCommand and nextCommand so the script moves on. A command that lasts
 * over several frames records itself in currentEvent, moves screenState to a new code and returns,
 * leaving the rest to the per-state logic. Commands started with no command object, outside a
 * script, push the current screenState onto stateStack as "state@0" so the screen can be restored.
 * Money, reputation, speed, flags and the state fields are static or instance fields shared by
 * every branch.
 */
package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen
{
    /**
     * Set back to -1 on a map change (type 4) and by type 64, where layers are also dropped.
     */
    byte state = -1;
    int tick = 0;
    /**
     * Five slots, each starting at -1.
     */
    static int[] slotIds = {-1, -1, -1, -1, -1};
    static int timer;
    static boolean suspended;
    int[][] directionPairs = {{1, 0}, {4, 0}, {2, 0}, {3, 0}};
    private int popupIndex;
    private int popupCount;
    int stateTimer;
    private int noticeKey;
    private Image borderImage;
    short mapColumns;
    short mapRows;
    byte heading;
    /**
     * Four on/off switches; type 129 writes one of them by index, so an index outside 0..3 throws.
     */
    boolean[] switches = {true, true, true, true};
    byte subState;
    private Image chapterImage;
    private boolean looping;
    int progress = 0;
    /**
     * Where the hero stood before entering map 30, in the order map id, snapped x, snapped y,
     * direction. Type 4 fills it on the way into map 30 and reads it back on the way out.
     */
    int[] savedState = new int[4];
    /**
     * Re-rolled from the shared Random on every map change (type 4).
     */
    private static byte randomIndex = 0;
    boolean ready = false;
    private Image backgroundImage2 = null;
    static boolean[] flags;
    BattleScreen scene;
    static GameScreen instance = null;
    static GameCanvas config = null;
    public static int speedSetting = 3;
    boolean visible;
    static SoundPlayer sound = null;
    static byte volume = 0;
    static int areaIndex;
    String mapName;
    static boolean loaded = false;
    /**
     * Multiplies baseDelay to give move and pan delays. Type 96 sets it to value / 4 with integer
     * division, so a value of 3 gives 0 and a value of 8 gives 2.
     */
    static int speedFactor = 1;
    /**
     * Silver held. Type 31 adds any signed amount. Type 48 subtracts and clamps at zero.
     */
    static long money = 0L;
    /**
     * Running total that type 31 changes together with money. It also goes down when type 31
     * carries a negative amount.
     */
    static long moneyEarned = 0L;
    /**
     * Counter that types 101 and 115 add to. Type 130 compares it against a threshold to pick a
     * branch.
     */
    int heroMarks;
    /**
     * Base per-step delay. Moves use baseDelay * speedFactor, and so do pans whose duration is
     * zero.
     */
    int baseDelay;
    static boolean autoFlag;
    static int[] keyStates = new int[4];
    TileMap map;
    int stage;
    boolean waiting;
    static String question = null;
    static boolean requested = false;
    private static String[] menuItems = null;
    private boolean shaking;
    private int shakeX;
    private int shakeY;
    static int pendingCount = 0;
    boolean dirty;
    /**
     * Set directly from a type 97 command's value.
     */
    static int encounterRate = 0;
    static Random random = new Random();
    static int textTick = 0;
    int playerX;
    int playerY;
    private int cameraTargetX;
    private int cameraTargetY;
    private int waitTicks;
    /**
     * 当前界面的具体状态码
     */
    static int screenState = 0;
    Actor currentSpeaker;
    private Image portraitImage;
    Vector party;
    /**
     * 已进入的界面状态，以 "状态@0" 的形式记录
     */
    static Vector stateStack = new Vector<>();
    Selection input;
    int[] statValues;
    int selection;
    private Vector eventQueue2;
    /**
     * 当前事件
     */
    static Command currentEvent = null;
    private int moveSpeed;
    Unit hero;
    private int effectTicks;
    static int animProgress = 0;
    private static int transitionType = 0;
    int mapId;
    /**
     * Records each item gained by type 68 as "count*name", for example "3*herb".
     */
    Vector acquiredItems;
    private String[] dialogOptions;
    private int menuCursor;
    /**
     * Reputation, kept at zero or above by type 82.
     */
    static int reputation = 0;
    private Animation sceneAnimation;
    private int sceneFrame;
    private Countdown[] layers;
    private boolean showFace;
    private boolean showFrame;
    int cutsceneX;
    int cutsceneY;
    private int lineHeight;
    private String[] wrappedText;
    private int textMaxWidth;
    private Animation backgroundScene;
    private int bgFrame;
    private int bgMode;
    private int effectX;
    private int effectY;
    private Animation introAnim;
    private Image storyImage;
    private int storyScrollX;
    private int storyScrollY;
    private int storyPage;
    int titlePhase;
    private static String[] storyLines = null;
    static int menuTick = 0;
    private int fadeTick;
    private boolean hasFrame;
    private Image cgImage;
    /**
     * Mirrors the static autoFlag, since type 110 always writes both. When it is true, type 105
     * skips the scene.
     */
    boolean auto;
    boolean musicOn;
    private Image[] frameImages;
    private Animation guiAnimation;
    private String pendingText;
    /**
     * Key codes accepted by the prompt of type 107. The codes are kept in pairs so that a digit
     * key and its paired negative code both count.
     */
    private int[] menuCodes;
    String comment;
    /**
     * Popup entries. They are cleared only on a map change, where popupCount and popupIndex are
     * also reset.
     */
    private Vector popupList;

    /**
     * Dispatches a single command on param.type. Branches that finish at once call finishCommand
     * then nextCommand. Lasting branches store the command in currentEvent and set screenState.
     * Several branches hand off to an onCommandN helper of the same number. Types with no case,
     * such as 17 or 18, fall to default and do nothing: the command is neither finished nor
     * recorded.
     */
    private void processMessage(Command param) {
        switch (param.type) {
            case 0: {
                // Dialogue line: stores the notice as the current event, turns the speaker if
                // asked, then shows the text with the speaker's face and frame settings.
                Caption notice = (Caption) param;
                Actor speaker = ((Caption) param).speaker;
                GameScreen self = this;
                currentEvent = notice;
                self.currentSpeaker = speaker;
                // Two trailing spaces are appended to every dialogue text before display.
                String text = new StringBuffer().append(notice.text).append("  ").toString();
                // Only a speaker other than the hero is turned, using directionTo from the hero,
                // and its facing is refreshed. The hero itself never turns here.
                if (notice.faceSpeaker) {
                    Unit counter = (Unit) speaker;
                    if (counter != self.hero) {
                        counter.direction = directionTo(self.hero, counter);
                        Unit.updateFacing(counter);
                    }
                }
                self.showFace = notice.showFace;
                self.showFrame = notice.showFrame;
                // The notice's key code is kept in noticeKey for the state that waits on this
                // line.
                self.noticeKey = notice.keyCode;
                self.showMessage(text, speaker, false);
                return;
            }
            case 1: {
                Command cur = param;
                GameScreen self = this;
                currentEvent = cur;
                // Wait command: resets the tick counter and enters state 5 with waiting set. The
                // command stays current until that state ends it.
                self.waitTicks = 0;
                screenState = 5;
                self.waiting = true;
                return;
            }
            case 2: {
                // Enters state 6 with this command current and changes nothing else.
                currentEvent = param;
                screenState = 6;
                return;
            }
            case 3: {
                // Move command: sets state 1, builds a tile path for the actor and starts it on
                // its first waypoint.
                MoveCommand cur = (MoveCommand) param;
                GameScreen self = this;
                screenState = 1;
                Unit unit = (Unit) cur.actor;
                unit.passThrough = cur.passThrough;
                int toX;
                int toY;
                // The goal is the command's own target unless toPlayer is set, in which case it is
                // the player's current position.
                if (!cur.toPlayer) {
                    toX = cur.targetX;
                    toY = cur.targetY;
                } else {
                    toX = self.playerX;
                    toY = self.playerY;
                }
                // Positions are snapped and divided by the tile size to get tile indices. A
                // passThrough unit gets a straight line from linePoints. Any other unit gets a
                // route from the PathFinder built for this screen and unit. For example, with
                // 16-pixel tiles, x = 50 snapped to 48 becomes tile 3.
                PathFinder finder = new PathFinder(self, unit);
                Unit.setPath(unit, unit.passThrough
                        ? linePoints(snapToTileH(unit.x) / TileMap.tileWidth, snapToTileW(unit.y) / TileMap.tileHeight,
                                snapToTileH(toX) / TileMap.tileWidth, snapToTileW(toY) / TileMap.tileHeight)
                        : finder.findPath(snapToTileH(unit.x) / TileMap.tileWidth, snapToTileW(unit.y) / TileMap.tileHeight,
                                snapToTileH(toX) / TileMap.tileWidth, snapToTileW(toY) / TileMap.tileHeight), unit.passThrough);
                // Waypoints are strings in "x&y" tile form. Only the first one is removed and
                // applied here, and later ones stay in unit.waypoints.
                if (unit.waypoints != null && unit.waypoints.size() > 0) {
                    String pos = (String) unit.waypoints.elementAt(0);
                    unit.waypoints.removeElementAt(0);
                    int separator = pos.indexOf("&");
                    String posX = pos.substring(0, separator);
                    String posY = pos.substring(separator + 1, pos.length());
                    // Tile indices become pixels. For "3&5" with 16-pixel tiles the unit is sent
                    // to (48, 80).
                    int targetX = Integer.parseInt(posX) * TileMap.tileWidth;
                    int targetY = Integer.parseInt(posY) * TileMap.tileHeight;
                    boolean callback = cur.callback;
                    int animationId = cur.animationId;
                    int delay = self.baseDelay * speedFactor;
                    // The pre-move action is saved only when the unit is not already in action 3
                    // or 2. This way a chained move keeps the action the unit had before moving
                    // started.
                    if (unit.action != 3 && unit.action != 2) {
                        unit.previousAction = unit.action;
                    }
                    unit.callback = callback;
                    Unit.moveTo(unit, targetX, targetY);
                    unit.action = 3;
                    // The command is stored on the unit rather than finished, so the move ends it
                    // later from the unit's side.
                    unit.moveDelay = delay;
                    unit.command = cur;
                    unit.animationId = animationId;
                    return;
                }
                // An empty or null path means no movement. The unit's passThrough flag is cleared,
                // it is re-placed where it stands and the command completes at once.
                unit.passThrough = false;
                self.placeUnit(unit.id, unit.x, unit.y, self.mapId);
                finishCommand(cur);
                self.nextCommand();
                return;
            }
            case 4: {
                // Map change. Earlier popups are discarded, the current state is pushed so it can
                // be restored after loading, and menuTick starts at 6.
                MapChangeCommand cur = (MapChangeCommand) param;
                GameScreen self = this;
                if (popupList != null) {
                    self.popupList.removeAllElements();
                    self.popupCount = 0;
                    self.popupIndex = 0;
                }
                randomIndex = (byte) Drawing.randomInt(random, 4);
                String text = new StringBuffer().append(screenState).append("@0").toString();
                stateStack.addElement(text);
                setBusy(false);
                menuTick = 6;
                int targetMap = cur.mapId;
                int direction = cur.direction;
                int x = cur.x;
                int y = cur.y;
                // Entering map 30 saves the current map, snapped position and hero direction. The
                // check uses the old mapId, since the map has not changed yet.
                if (targetMap == 30) {
                    self.savedState[0] = self.mapId;
                    self.savedState[1] = snapToTileH(self.playerX);
                    self.savedState[2] = snapToTileW(self.playerY);
                    self.savedState[3] = self.hero.direction;
                }
                self.state = -1;
                // While on map 30, any map change returns to the spot saved in savedState,
                // whatever target the command names. From any other map the command's target,
                // position and direction are used.
                if (self.mapId == 30) {
                    self.loadMap(self.savedState[0], self.savedState[1], self.savedState[2], self.savedState[3]);
                } else {
                    self.loadMap(targetMap, x, y, direction);
                }
                // The hero is synced to playerX and playerY once the new map has loaded. The
                // command becomes current only after loading.
                self.hero.x = self.playerX;
                self.hero.y = self.playerY;
                currentEvent = cur;
                return;
            }
            case 5: {
                // Type 5 shows the notice's text through showText, passing the command along with
                // it.
                showText(((Caption) param).text, param);
                return;
            }
            case 6: {
                // Camera pan to a hotspot, handled in state 9.
                int x = ((Hotspot) param).x;
                int y = ((Hotspot) param).y;
                Command cur = param;
                GameScreen self = this;
                // Called with no command: the state is pushed and the pan speed comes from
                // baseDelay * speedFactor.
                if (cur == null) {
                    String text = new StringBuffer().append(screenState).append("@0").toString();
                    stateStack.addElement(text);
                    self.moveSpeed = self.baseDelay * speedFactor;
                } else {
                    currentEvent = cur;
                    // A scripted pan uses its own duration, and zero falls back to the base speed.
                    // For example, baseDelay 4 and speedFactor 1 give a duration of 4.
                    self.moveSpeed = ((Hotspot) cur).duration;
                    if (self.moveSpeed == 0) {
                        self.moveSpeed = self.baseDelay * speedFactor;
                    }
                }
                // With followHero set the target is the hero's current position, otherwise it is
                // the hotspot's x and y.
                if (cur != null && ((Hotspot) cur).followHero) {
                    self.cameraTargetX = self.hero.x;
                    self.cameraTargetY = self.hero.y;
                } else {
                    self.cameraTargetX = x;
                    self.cameraTargetY = y;
                }
                screenState = 9;
                return;
            }
            case 7: {
                EffectCommand cur = (EffectCommand) param;
                playEffect(cur);
                return;
            }
            case 8: {
                // Turns screen shake on with the offset at zero. A scripted command is finished
                // first, so the script goes on while the screen shakes.
                Command cur = param;
                GameScreen self = this;
                if (cur != null) {
                    finishCommand(cur);
                    self.nextCommand();
                }
                self.shakeX = 0;
                self.shakeY = 0;
                self.shaking = true;
                return;
            }
            case 9: {
                // Turns shaking off and zeroes the offset. Type 103 does the same with no null
                // check.
                Command cur = param;
                GameScreen self = this;
                if (cur != null) {
                    finishCommand(cur);
                    self.nextCommand();
                }
                self.shakeX = 0;
                self.shakeY = 0;
                self.shaking = false;
                return;
            }
            case 10: {
                // Enters effect state 10 for 15 ticks. With no command the state is pushed and
                // moveSpeed is reset. A scripted call only records the command.
                Command cur = param;
                GameScreen self = this;
                if (cur == null) {
                    String text = new StringBuffer().append(screenState).append("@0").toString();
                    stateStack.addElement(text);
                    self.moveSpeed = self.baseDelay * speedFactor;
                } else {
                    currentEvent = cur;
                }
                self.effectTicks = 15;
                screenState = 10;
                return;
            }
            case 11: {
                onCommand11(param);
                return;
            }
            case 12: {
                Command cur = param;
                // Choice dialog built from the command's question and options.
                GameScreen self = this;
                String arg = ((Dialog) cur).question;
                String[] options = ((Dialog) cur).options;
                if (cur != null) {
                    currentEvent = cur;
                } else if ((cur == null) && screenState != 12) {
                    String text = new StringBuffer().append(screenState).append("@0").toString();
                    stateStack.addElement(text);
                }
                // The old question, menu and options are cleared before setTextWindow runs, and
                // the new question and options are set after it. The cursor starts on the first
                // option.
                question = null;
                menuItems = null;
                self.dialogOptions = null;
                setTextWindow(0, 0, 200);
                question = arg;
                self.dialogOptions = options;
                self.menuCursor = 0;
                screenState = 12;
                return;
            }
            case 13: {
                Command cur = param;
                // Sets the actor's life to the command's value and finishes the command. It then
                // calls onCommand15 directly with a new type-15 command of value 30 for the same
                // unit, without going through the script queue.
                int durability = ((Effect2) cur).value;
                Actor monster = ((Effect2) cur).actor;
                Unit.setLife((Unit) monster, durability);
                finishCommand(cur);
                onCommand15((Command) new Effect2(15, 30, (Unit) monster));
                return;
            }
            case 14: {
                onCommand14(param);
                return;
            }
            case 15: {
                onCommand15(param);
                return;
            }
            case 16: {
                onCommand16(param);
                return;
            }
            case 19: {
                Effect2 cur = (Effect2) param;
                GameScreen self = this;
                // Scripted calls pass a delay of 60 to Resources.begin, while direct calls pass -1
                // and push the current state. The map is reset first, and state 1 is both set and
                // passed as the state to return to.
                int arg = cur.value;
                int delay = -1;
                if (cur == null) {
                    String text = new StringBuffer().append(screenState).append("@0").toString();
                    stateStack.addElement(text);
                } else {
                    currentEvent = cur;
                    delay = 60;
                }
                self.map.reset();
                screenState = 1;
                Resources.begin(self, arg, self.mapId, 0, delay, screenState);
                return;
            }
            case 20: {
                onCommand20((Effect2) param);
                return;
            }
            case 21: {
                onCommand21((Effect2) param);
                return;
            }
            case 22: {
                onCommand22((Effect2) param);
                return;
            }
            case 24: {
                onCommand24(param);
                return;
            }
            case 25: {
                onCommand25((Effect2) param);
                return;
            }
            case 26: {
                onCommand26((Effect2) param);
                return;
            }
            case 28: {
                Command cur = param;
                // Opens an Input in mode 74. A direct call pushes the state unless states 74 or 75
                // are already active.
                GameScreen self = this;
                if (cur != null) {
                    currentEvent = cur;
                } else if ((cur == null) && (screenState != 74) && (screenState != 75)) {
                    String text = new StringBuffer().append(screenState).append("@0").toString();
                    stateStack.addElement(text);
                }
                self.input = new Selection(self, config, 74);
                screenState = 74;
                return;
            }
            case 30: {
                onCommand30((Effect2) param);
                return;
            }
            case 31: {
                Effect2 cur = (Effect2) param;
                // Applies a signed silver change to both money and moneyEarned, finishes, and then
                // reports a loss or a gain. For 0 no message text is built.
                int gold = cur.value;
                money += (long) gold;
                moneyEarned += (long) gold;
                finishCommand((Command) cur);
                String text = null;
                if (gold < 0) {
                    text = new StringBuffer().append("失去").append(-gold).append("银两!").toString();
                } else if (gold > 0) {
                    text = new StringBuffer().append("得到").append(gold).append("银两!").toString();
                }
                Caption notice;
                showText((notice = new Caption(7, text, null)).text, notice);
                return;
            }
            case 33:
            case 34: {
                // Both end types set endMode 1 and next screen 21, then switch screens through
                // config.
                int type = param.type;
                config.endMode = 1;
                switch (type) {
                    case 33:
                        config.nextScreen = 21;
                        break;
                    case 34:
                        config.nextScreen = 21;
                        break;
                    default:
                        break;
                }
                config.changeScreen();
                return;
            }
            case 35: {
                Effect2 cur = (Effect2) param;
                GameScreen self = this;
                // Starts a cutscene by its scene id and stores the command's two coordinates as
                // the cutscene origin. The command stays current.
                int arg = cur.first;
                int arg1 = cur.second;
                self.cutsceneX = arg;
                self.cutsceneY = arg1;
                currentEvent = cur;
                int kind = cur.kind;
                CutscenePlayer.start(self, cur.sceneId);
                return;
            }
            case 36: {
                Effect2 cur = (Effect2) param;
                GameScreen self = this;
                // Appends the member to the end of the party, announces the join with memberName,
                // then finishes.
                Fighter member = cur.member;
                self.party.addElement(member);
                Caption notice;
                showText((notice = new Caption(7, new StringBuffer().append(self.memberName(member, true)).append("加入队伍!").toString(), null)).text, notice);
                finishCommand((Command) cur);
                return;
            }
            case 37: {
                onCommand37((Effect2) param);
                return;
            }
            case 38: {
                onCommand38((Effect2) param);
                return;
            }
            case 39: {
                onCommand39((Effect2) param);
                return;
            }
            case 40: {
                onCommand40(param);
                return;
            }
            case 41: {
                onCommand41((Effect2) param);
                return;
            }
            case 42: {
                onCommand42((Effect2) param);
                return;
            }
            case 43: {
                onCommand43((Effect2) param);
                return;
            }
            case 44: {
                onCommand44((Effect2) param);
                return;
            }
            case 45: {
                onCommand45((Effect2) param);
                return;
            }
            case 46: {
                onCommand46((Effect2) param);
                return;
            }
            case 47: {
                onCommand47((Effect2) param);
                return;
            }
            case 48: {
                Effect2 cur = (Effect2) param;
                int gold = cur.value;
                // Subtracts silver with a floor of zero. For example, money 30 minus 50 gives -20,
                // which is clamped to 0. The message shows the full amount asked for, not the
                // amount actually lost.
                if ((money -= (long) gold) < 0L) {
                    money = 0L;
                }
                finishCommand((Command) cur);
                Caption notice;
                showText((notice = new Caption(5, new StringBuffer().append("失去").append(gold).append("银两！").toString(), null)).text, notice);
                return;
            }
            case 49: {
                onCommand49(param);
                return;
            }
            case 51: {
                onCommand51(param);
                return;
            }
            case 53: {
                onCommand53((Effect2) param);
                return;
            }
            case 54: {
                onCommand54((Effect2) param);
                return;
            }
            case 55: {
                onCommand55((Effect2) param);
                return;
            }
            case 56: {
                Caption notice = (Caption) param;
                // Full-text page: pushes the state and enters 91. The text is wrapped to
                // textMaxWidth using the width of one full-width character as the unit, and the
                // current font line height is copied.
                GameScreen self = this;
                String msg = notice.text;
                currentEvent = notice;
                String text = new StringBuffer().append(screenState).append("@0").toString();
                stateStack.addElement(text);
                screenState = 91;
                self.wrappedText = Drawing.wrapText(msg, self.textMaxWidth, GameCanvas.font.stringWidth("一"));
                self.lineHeight = GameCanvas.lineHeight;
                return;
            }
            case 57: {
                onCommand57((Effect2) param);
                return;
            }
            case 58: {
                onCommand58(param);
                return;
            }
            case 59: {
                Effect2 effect = (Effect2) param;
                // Sets the actor to action 10 with frame -1 and keeps the old action for
                // restoring. The command is stored on the actor, and state 94 waits for it.
                Actor unit = (Unit) effect.actor;
                unit.frame = -1;
                unit.previousAction = unit.action;
                unit.action = 10;
                if (effect != null) {
                    unit.command = effect;
                }
                screenState = 94;
                return;
            }
            case 60: {
                onCommand60((Effect2) param);
                return;
            }
            case 61: {
                // Plays an animation loaded from "/" plus the command text, starting at frame 0,
                // in state 95.
                Command cur = param;
                GameScreen self = this;
                if (cur == null) {
                    String text = new StringBuffer().append(screenState).append("@0").toString();
                    stateStack.addElement(text);
                } else {
                    currentEvent = cur;
                }
                self.sceneAnimation = new Animation(new StringBuffer().append("/").append(((Effect2) cur).text).toString());
                self.sceneFrame = 0;
                screenState = 95;
                return;
            }
            case 62: {
                // Screen transition of the given type, in state 96. Types 4 and 5 call
                // prepareTransition first. Type 4 starts progress at 0 and type 5 starts at 100,
                // and all other types start at 0.
                int stage = ((Effect2) param).value;
                Command cur = param;
                GameScreen self = this;
                if (cur == null) {
                    String text = new StringBuffer().append(screenState).append("@0").toString();
                    stateStack.addElement(text);
                } else {
                    currentEvent = cur;
                }
                transitionType = stage;
                animProgress = 0;
                if (transitionType == 4) {
                    self.prepareTransition();
                } else if (transitionType == 5) {
                    self.prepareTransition();
                    animProgress = 100;
                }
                screenState = 96;
                return;
            }
            case 63: {
                onCommand63(((Effect2) param).value, param);
                return;
            }
            case 64: {
                // Drops the map layers, resets state to -1 and asks the VM to collect garbage. A
                // scripted command is finished before that.
                Command cur = param;
                GameScreen self = this;
                if (cur != null) {
                    finishCommand(cur);
                    self.nextCommand();
                }
                self.state = -1;
                self.layers = null;
                System.gc();
                return;
            }
            case 65: {
                onCommand65(param, ((Caption) param).text);
                return;
            }
            case 66: {
                onCommand66((Effect2) param);
                return;
            }
            case 67: {
                onCommand67((Caption) param);
                return;
            }
            case 68: {
                Caption cur = (Caption) param;
                GameScreen self = this;
                // Records the item as "count*name" in acquiredItems, then adds it to the
                // inventory. For 2 and "herb" the entry is "2*herb".
                int cnt = cur.count;
                String msg = cur.text;
                String entry = new StringBuffer().append(cnt).append("*").append(msg).toString();
                self.acquiredItems.addElement(entry);
                addItem(cnt, msg);
                finishCommand((Command) cur);
                self.nextCommand();
                return;
            }
            case 69: {
                Caption cur = (Caption) param;
                GameScreen self = this;
                String title = cur.text;
                String text = cur.imagePath;
                int frames = cur.count;
                // Story page, state 98. The image path picks the art. A "/ui/t0" path loads the
                // page plus a fixed second image, "/ui/t3" loads only the page, and the two CG
                // paths use one shared animation at frames 0 or 1. Any other path loads the page
                // and sets hasFrame.
                if (cur == null) {
                    String str = new StringBuffer().append(screenState).append("@0").toString();
                    stateStack.addElement(str);
                } else {
                    currentEvent = cur;
                }
                // A null or empty image path loads nothing and keeps any earlier story art.
                if ((text != null) && (!text.equals(""))) {
                    if (text.indexOf("/ui/t0") != -1) {
                        self.storyImage = Drawing.loadImage(self.storyImage, new StringBuffer().append(text).append(".png").toString());
                        self.backgroundImage2 = Drawing.loadImage(self.backgroundImage2, "/ui/t1.png");
                    } else if (text.indexOf("/ui/t3") != -1) {
                        self.storyImage = Drawing.loadImage(self.storyImage, new StringBuffer().append(text).append(".png").toString());
                    } else if (text.indexOf("/ui/CG0") != -1) {
                        self.backgroundScene = new Animation("/ui/CG.ani");
                        self.bgFrame = 0;
                        self.bgMode = 0;
                    } else if (text.indexOf("/ui/CG1") != -1) {
                        self.backgroundScene = new Animation("/ui/CG.ani");
                        self.bgFrame = 1;
                        self.bgMode = 0;
                    } else {
                        self.hasFrame = true;
                        self.storyImage = Drawing.loadImage(self.storyImage, new StringBuffer().append(text).append(".png").toString());
                    }
                }
                // The story text is wrapped to 176 pixels, and all scroll, fade, page and text
                // counters restart from zero.
                storyLines = Drawing.wrapText(title, 176, GameCanvas.font.stringWidth("一"));
                self.fadeTick = 0;
                self.storyScrollX = 0;
                self.storyScrollY = 0;
                animProgress = 0;
                self.storyPage = 0;
                textTick = 0;
                screenState = 98;
                return;
            }
            case 70: {
                onCommand70(param);
                return;
            }
            case 71: {
                onCommand71(param);
                return;
            }
            case 72: {
                onCommand72(param);
                return;
            }
            case 73: {
                onCommand73(param);
                return;
            }
            case 74: {
                onCommand74(param);
                return;
            }
            case 75: {
                onCommand75((Effect2) param);
                return;
            }
            case 76: {
                onCommand76((Effect2) param);
                return;
            }
            case 77: {
                onCommand77(param);
                return;
            }
            case 78: {
                onCommand78(param);
                return;
            }
            case 79: {
                onCommand79((Effect2) param);
                return;
            }
            case 80: {
                onCommand80((Effect2) param);
                return;
            }
            case 82: {
                Effect2 effect = (Effect2) param;
                // Adds a signed amount to reputation, floored at zero. For example, 5 plus -8
                // gives 0. A negative amount chooses the second message template.
                int s = effect.value;
                if ((reputation += s) < 0) {
                    reputation = 0;
                }
                finishCommand((Command) effect);
                Caption notice;
                if (s >= 0) {
                    notice = new Caption(7, new StringBuffer().append("增加 ").append(s).append("声望!当前为 ").append(reputation).append("!").toString(), null);
                } else {
                    notice = new Caption(7, new StringBuffer().append("减少 ").append(s).append("声望!当前为 ").append(reputation).append("!").toString(), null);
                }
                showText(notice.text, notice);
                return;
            }
            case 86: {
                onCommand86((Effect2) param);
                return;
            }
            case 87: {
                onCommand87((Effect2) param);
                return;
            }
            case 88: {
                onCommand88((Effect2) param);
                return;
            }
            case 89: {
                Effect2 cur = (Effect2) param;
                String text;
                // Background effect animation, state 101. The command's value is used as the start
                // frame and first and second as the draw position.
                GameScreen self = this;
                int direction = cur.value;
                text = cur.text;
                int arg2 = cur.first;
                int arg3 = cur.second;
                if (cur != null) {
                    currentEvent = cur;
                } else {
                    String str = new StringBuffer().append(screenState).append("@0").toString();
                    stateStack.addElement(str);
                }
                self.backgroundScene = new Animation(text);
                // Only this one animation path gets the extra border image. Any other path clears
                // the border.
                if (text.equals("/magic/66.ani")) {
                    self.borderImage = Drawing.loadImage(self.borderImage, "/xiao.png");
                } else {
                    self.borderImage = null;
                }
                self.bgFrame = direction;
                self.bgMode = 0;
                self.effectX = arg2;
                self.effectY = arg3;
                screenState = 101;
                return;
            }
            case 90: {
                onCommand90((Effect2) param);
                return;
            }
            case 91: {
                Command cur = param;
                // Saves at once through a SaveDialog on the shared instance and config, then
                // finishes and shows a notice.
                SaveTask saveDialog;
                (saveDialog = new SaveTask(instance, config)).save(false);
                finishCommand(cur);
                Caption notice;
                showText((notice = new Caption(5, "自动保存进度完毕！", null)).text, notice);
                return;
            }
            case 92: {
                onCommand92((Effect2) param);
                return;
            }
            case 93: {
                Effect2 effect = (Effect2) param;
                // Enters state 104 with this command current. Its value is read but not used here.
                int soundId = effect.value;
                currentEvent = effect;
                if (effect != null) {
                    currentEvent = effect;
                } else {
                    String str = new StringBuffer().append(screenState).append("@0").toString();
                    stateStack.addElement(str);
                }
                screenState = 104;
                return;
            }
            case 94: {
                Effect2 effect = (Effect2) param;
                // Same pattern as type 59, but with action 12 and state 109.
                Actor actor = (Unit) effect.actor;
                actor.frame = -1;
                actor.previousAction = actor.action;
                actor.action = 12;
                if (effect != null) {
                    actor.command = effect;
                }
                screenState = 109;
                return;
            }
            case 95: {
                Effect2 effect = (Effect2) param;
                // Same pattern as type 59, but with action 13 and state 110.
                Actor actor = (Unit) effect.actor;
                actor.frame = -1;
                actor.previousAction = actor.action;
                actor.action = 13;
                if (effect != null) {
                    actor.command = effect;
                }
                screenState = 110;
                return;
            }
            case 96: {
                Effect2 effect = (Effect2) param;
                // Integer division by 4, so values below 4 set speedFactor to 0. The delays
                // derived from baseDelay * speedFactor then become 0.
                speedFactor = effect.value / 4;
                finishCommand((Command) effect);
                nextCommand();
                return;
            }
            case 97: {
                Effect2 effect = (Effect2) param;
                encounterRate = effect.value;
                finishCommand((Command) effect);
                nextCommand();
                return;
            }
            case 98: {
                onCommand98((Effect2) param);
                return;
            }
            case 99: {
                // Does nothing but finish and advance the script.
                finishCommand(param);
                nextCommand();
                return;
            }
            case 100: {
                // Changes the first party member's affection at index first by second, floored at
                // zero. Index 0 names one companion and any other index names the second. The
                // wording says an increase only when second is positive.
                Effect2 effect = (Effect2) param;
                String name;
                ((Fighter) party.elementAt(0)).affection[effect.first] += effect.second;
                if (((Fighter) party.elementAt(0)).affection[effect.first] < 0) {
                    ((Fighter) party.elementAt(0)).affection[effect.first] = 0;
                }
                if (effect.first == 0) {
                    name = "赫连卿";
                } else {
                    name = "百里香";
                }
                String str2 = effect.second > 0 ? "增加" : "减少";
                finishCommand((Command) effect);
                Caption notice;
                showText((notice = new Caption(5, new StringBuffer().append("东郭岳与").append(name).append("好感").append(str2).append("，变为").append(((Fighter) party.elementAt(0)).affection[effect.first]).append("!").toString(), null)).text, notice);
                return;
            }
            case 101: {
                Effect2 effect;
                GameScreen self;
                effect = (Effect2) param;
                self = this;
                // Adds to heroMarks and shows the new total. Type 115 makes the same change with
                // no message.
                self.heroMarks += effect.value;
                finishCommand((Command) effect);
                Caption notice = new Caption(5, new StringBuffer().append("英雄之印").append(effect.value > 0 ? "增加" : "减少").append(effect.value).append("，变为").append(self.heroMarks).append("!").toString(), null);
                showText(notice.text, notice);
                return;
            }
            case 102: {
                Effect2 cur = (Effect2) param;
                GameScreen self = this;
                // Full-screen image sequence. Value 0 loads the CG image and enters 113. Value 1
                // loads a portrait and an attack animation and enters 114. Any other value records
                // the command and leaves screenState as it was.
                if (cur == null) {
                    String str = new StringBuffer().append(screenState).append("@0").toString();
                    stateStack.addElement(str);
                } else {
                    currentEvent = cur;
                }
                self.fadeTick = 0;
                if (cur.value == 0) {
                    screenState = 113;
                    self.cgImage = Drawing.loadImage(self.cgImage, "/CG.png");
                    return;
                }
                if (cur.value == 1) {
                    self.portraitImage = Drawing.loadImage(self.portraitImage, "/head/yue.png");
                    screenState = 114;
                    self.introAnim = new Animation("/attack/daguang.ani");
                }
                return;
            }
            case 103: {
                // Stops shaking and zeroes the offset without a null check, then finishes and
                // advances.
                shakeX = 0;
                shakeY = 0;
                shaking = false;
                finishCommand(param);
                nextCommand();
                return;
            }
            case 104: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                // Value 0 turns music off and 1 turns it on. Other values leave musicOn unchanged
                // but still finish.
                int music = effect.value;
                if (music == 0) {
                    self.musicOn = false;
                } else if (music == 1) {
                    self.musicOn = true;
                }
                finishCommand((Command) effect);
                self.nextCommand();
                return;
            }
            case 105: {
                Command cur = param;
                GameScreen self = this;
                // Skips the scene and finishes only in auto mode. Otherwise the command is neither
                // finished nor advanced.
                if (auto) {
                    self.skipScene();
                    finishCommand(cur);
                }
                return;
            }
            case 106: {
                Command cur = param;
                GameScreen self = this;
                // Enters the ending menu in state 124 and loads two menu images and one animation.
                // The command is finished at once but is still the current event.
                currentEvent = cur;
                finishCommand(cur);
                String text = new StringBuffer().append(screenState).append("@0").toString();
                stateStack.addElement(text);
                screenState = 124;
                self.frameImages = new Image[2];
                self.frameImages[0] = Drawing.loadImage(self.frameImages[0], "/mainmenu/main.png");
                self.frameImages[1] = Drawing.loadImage(self.frameImages[1], "/mainmenu/end.png");
                self.guiAnimation = new Animation("/mainmenu/guijiang.ani");
                return;
            }
            case 107: {
                Caption notice = (Caption) param;
                GameScreen self = this;
                // Key prompt: stores the text and builds the list of codes that will be accepted.
                // Digit keys 48 to 57 and star (42) and pound (35) are the MIDP Canvas key codes.
                // Codes -1 to -5 are paired with 50, 56, 52, 54 and 53, so either code of a pair
                // gives the same two-entry list.
                self.pendingText = notice.text;
                switch (notice.keyCode) {
                    case -7: {
                        self.menuCodes = new int[1];
                        self.menuCodes[0] = -7;
                        break;
                    }
                    case -6: {
                        self.menuCodes = new int[1];
                        self.menuCodes[0] = -6;
                        break;
                    }
                    case -1:
                    case 50: {
                        self.menuCodes = new int[2];
                        self.menuCodes[0] = 50;
                        self.menuCodes[1] = -1;
                        break;
                    }
                    case -2:
                    case 56: {
                        self.menuCodes = new int[2];
                        self.menuCodes[0] = 56;
                        self.menuCodes[1] = -2;
                        break;
                    }
                    case -3:
                    case 52: {
                        self.menuCodes = new int[2];
                        self.menuCodes[0] = 52;
                        self.menuCodes[1] = -3;
                        break;
                    }
                    case -4:
                    case 54: {
                        self.menuCodes = new int[2];
                        self.menuCodes[0] = 54;
                        self.menuCodes[1] = -4;
                        break;
                    }
                    case -5:
                    case 53: {
                        self.menuCodes = new int[2];
                        self.menuCodes[0] = 53;
                        self.menuCodes[1] = -5;
                        break;
                    }
                    case 35: {
                        self.menuCodes = new int[1];
                        self.menuCodes[0] = 35;
                        break;
                    }
                    case 42: {
                        self.menuCodes = new int[1];
                        self.menuCodes[0] = 42;
                        break;
                    }
                    case 48: {
                        self.menuCodes = new int[1];
                        self.menuCodes[0] = 48;
                        break;
                    }
                    case 49: {
                        self.menuCodes = new int[1];
                        self.menuCodes[0] = 49;
                        break;
                    }
                    case 51: {
                        self.menuCodes = new int[1];
                        self.menuCodes[0] = 51;
                        break;
                    }
                    case 55: {
                        self.menuCodes = new int[1];
                        self.menuCodes[0] = 55;
                        break;
                    }
                    case 57: {
                        self.menuCodes = new int[1];
                        self.menuCodes[0] = 57;
                    }
                }
                // A key code with no case leaves menuCodes as it was. The command stays current
                // until the prompt is answered.
                currentEvent = notice;
                return;
            }
            case 108: {
                // Type 108 is a no-op. It neither finishes nor advances.
                return;
            }
            case 109: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                // Stores the command's second value, not its value field, as progress.
                self.progress = effect.second;
                finishCommand((Command) effect);
                self.nextCommand();
                return;
            }
            case 110: {
                Effect2 effect = (Effect2) param;
                // Value 0 turns auto mode off and 1 turns it on. The static flag and the instance
                // field always change together.
                int isOff = effect.value;
                GameScreen self = this;
                if (isOff == 0) {
                    autoFlag = false;
                    self.auto = false;
                } else if (isOff == 1) {
                    autoFlag = true;
                    self.auto = true;
                }
                finishCommand((Command) effect);
                self.nextCommand();
                return;
            }
            case 111: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                // Loads a background animation from the command text and enters state 105 with the
                // state pushed.
                self.backgroundScene = new Animation(effect.text);
                currentEvent = effect;
                String str = new StringBuffer().append(screenState).append("@0").toString();
                stateStack.addElement(str);
                screenState = 105;
                self.bgMode = 0;
                return;
            }
            case 112: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                // Value 0 clears looping and 1 sets it. Other values leave it unchanged.
                int loop = effect.value;
                if (loop == 0) {
                    self.looping = false;
                } else if (loop == 1) {
                    self.looping = true;
                }
                finishCommand((Command) effect);
                self.nextCommand();
                return;
            }
            case 113: {
                onCommand113((Effect2) param);
                return;
            }
            case 114: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                self.stage = effect.value;
                finishCommand((Command) effect);
                self.nextCommand();
                return;
            }
            case 115: {
                Effect2 effect;
                GameScreen self;
                effect = (Effect2) param;
                self = this;
                self.heroMarks += effect.value;
                finishCommand((Command) effect);
                self.nextCommand();
                return;
            }
            case 116: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                // Replaces comment with the command's text.
                self.comment = new String();
                self.comment = effect.text;
                finishCommand((Command) effect);
                self.nextCommand();
                return;
            }
            case 117: {
                onCommand117((Effect2) param);
                return;
            }
            case 118: {
                onCommand118((Effect2) param);
                return;
            }
            case 119: {
                onCommand119(param);
                return;
            }
            case 120: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                // Loads, sets volume and plays a sound only when volume is above 0. The command
                // finishes either way.
                if (volume > 0) {
                    sound.load(effect.value);
                    sound.setVolume(volume);
                    sound.play();
                }
                finishCommand((Command) effect);
                self.nextCommand();
                return;
            }
            case 121: {
                // Finishes and advances with no other effect.
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                finishCommand((Command) effect);
                self.nextCommand();
                return;
            }
            case 122: {
                Effect2 effect;
                GameScreen self;
                effect = (Effect2) param;
                self = this;
                // Chooses a chapter banner by exact title. An unknown title keeps the last banner
                // loaded. Then it pushes the state and enters 134, with titlePhase 0 and
                // animProgress starting at 250.
                if (effect.text.equals("龙之章")) {
                    self.chapterImage = Drawing.loadImage(self.chapterImage, "/ui/zhang0.png");
                } else if (effect.text.equals("天之章")) {
                    self.chapterImage = Drawing.loadImage(self.chapterImage, "/ui/zhang1.png");
                } else if (effect.text.equals("莲之章")) {
                    self.chapterImage = Drawing.loadImage(self.chapterImage, "/ui/zhang2.png");
                } else if (effect.text.equals("卧龙山庄")) {
                    self.chapterImage = Drawing.loadImage(self.chapterImage, "/ui/zhang3.png");
                }
                currentEvent = effect;
                String str = new StringBuffer().append(screenState).append("@0").toString();
                stateStack.addElement(str);
                screenState = 134;
                self.titlePhase = 0;
                animProgress = 250;
                return;
            }
            case 123: {
                onCommand123(param);
                return;
            }
            case 124: {
                onCommand124((Effect2) param);
                return;
            }
            case 125: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                // Branch on a counter. args[0] = 0 resets subState and 1 increments it. 2 runs the
                // actor's script args[2] when subState equals args[1], otherwise script args[3].
                // For subState 2 and args {2, 2, 5, 6}, script 5 runs.
                if (effect.args[0] == 0) {
                    self.subState = 0;
                } else if (effect.args[0] == 1) {
                    self.subState++;
                } else if (effect.args[0] == 2) {
                    if (self.subState == effect.args[1]) {
                        Vector event = effect.actor.scriptAt(effect.args[2]);
                        // The branch command is finished and the queue advanced before eventQueue2
                        // is replaced and startScript runs, so the chosen script replaces the flow
                        // that follows.
                        finishCommand((Command) effect);
                        self.nextCommand();
                        self.eventQueue2 = event;
                        self.startScript();
                        return;
                    }
                    Vector event = effect.actor.scriptAt(effect.args[3]);
                    finishCommand((Command) effect);
                    self.nextCommand();
                    self.eventQueue2 = event;
                    self.startScript();
                    return;
                }
                finishCommand((Command) effect);
                self.nextCommand();
                return;
            }
            case 126: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                currentEvent = effect;
                // Wraps the text to 176 pixels into MainMenu.lines and enters state 137. Type 128
                // does the same but enters state 131.
                MainMenu.lines = Drawing.wrapText(effect.text, 176, GameCanvas.font.stringWidth("一"));
                String str = new StringBuffer().append(screenState).append("@0").toString();
                stateStack.addElement(str);
                screenState = 137;
                self.titlePhase = 0;
                animProgress = 0;
                return;
            }
            case 127: {
                Effect2 effect = (Effect2) param;
                // The value is narrowed to a byte before setMode.
                setMode((byte) effect.value);
                finishCommand((Command) effect);
                nextCommand();
                return;
            }
            case 128: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                currentEvent = effect;
                MainMenu.lines = Drawing.wrapText(effect.text, 176, GameCanvas.font.stringWidth("一"));
                String str = new StringBuffer().append(screenState).append("@0").toString();
                stateStack.addElement(str);
                screenState = 131;
                self.titlePhase = 0;
                animProgress = 0;
                return;
            }
            case 129: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                // Switch on when second is 1, off for any other value.
                switches[effect.first] = effect.second == 1;
                finishCommand((Command) effect);
                self.nextCommand();
                return;
            }
            case 130: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                int m = effect.first;
                int f = effect.second;
                Effect2 cmd;
                // Routes to type 37 by threshold. With heroMarks 5 and value 3 the id in first is
                // used; with heroMarks 2 the id in second is used. The new command goes to
                // onCommand37 directly, after this one is finished.
                if (self.heroMarks >= effect.value) {
                    cmd = new Effect2(37, m);
                } else {
                    cmd = new Effect2(37, f);
                }
                finishCommand((Command) effect);
                self.onCommand37(cmd);
                return;
            }
            case 131: {
                onCommand131((Effect2) param);
                return;
            }
            case 132: {
                Command cur = param;
                GameScreen self = this;
                // Queues a new facing in nextDirection. The previous action is saved only when the
                // actor is not in action 4, and the command then finishes at once.
                Actor actor = (Unit) ((Effect2) cur).actor;
                int direction = ((Effect2) cur).value;
                if (actor.action != 4) {
                    actor.previousAction = actor.action;
                }
                actor.nextDirection = direction;
                if (cur != null) {
                    actor.command = cur;
                }
                finishCommand(cur);
                self.nextCommand();
                return;
            }
            // Any unhandled type is ignored.
            default:
                break;
        }
    }

}
