/*
 * Holds the single game screen object, which keeps nearly all game state in its fields and moves
 * between modes by setting screenState. loadGame is the main entry path: it reads the init
 * options, rebuilds the hero, reads the saved record through SaveTask into the bags, party and
 * reserveMembers, then loads the map and any stage effect. enterStageWith builds the weather-like
 * particle list, and drawParticles paints it relative to the camera fields camLeft and camTop. The
 * static fields are shared with other classes through instance and screen, which the first
 * getInstance call sets.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen implements Screen {

	/**
	 * Current stage effect number passed to enterStageWith; -1 means none, and loadGame only
	 * re-applies the stage when it is not -1.
	 */
	/**
	 * Set back to -1 on a map change (type 4) and by type 64, where layers are also dropped.
	 */
	byte state = -1;
	private Image iconImage;
	private Animation cursorAnim = null;
	private static String text = "";
	static int[] pointerPos = new int[2];
	private boolean mapReady;
	int tickCounter = 0;
	private static int savedIndex;
	private String[] menuLabels;
	/**
	 * Five entries, all starting at -1.
	 */
	/**
	 * One entry per gift: -1 gives no status label, 0 means unclaimed and any other value counts
	 * as claimed.
	 */
	static int[] giftStates = { -1, -1, -1, -1, -1 };
	/**
	 * Spending thresholds as decimal text, one per reward slot; Integer.parseInt throws
	 * NumberFormatException if an entry is not a whole number.
	 */
	private static String[] tipTexts;
	static int frameCount;
	/**
	 * Reward slot the confirm key acts on; cancelling the reward screen resets it to -1.
	 */
	/**
	 * Index into menuLabels, giftStates and detailTexts; drawGiftDetail reads all three with it, so
	 * it must hold a valid index before that view is drawn.
	 */
	/**
	 * Stays -1 until a row is confirmed in state 201. It then holds the index into tipTexts
	 * that the gift text in that state reads.
	 */
	private int selectedRow = -1;
	private String[] optionTexts;
	private String[] detailTexts;
	/**
	 * Two rows of fixed short codes, with 13 entries in the first row and 9 in the second.
	 */
	private short[][] itemCodes = { { 110, 111, 122, 133, 210, 211, 212, 223, 224, 225, 236, 237, 238 },
			{ 500, 501, 502, 503, 504, 505, 506, 507, 508 } };
	private static String[] helpLines;
	/**
	 * Sets which way the panel animation runs: true grows page toward 5, false shrinks it toward
	 * 1.
	 */
	static boolean paused;
	private Image effectImage = null;
	/**
	 * Fade state used by drawFadeText. Entries 0-2 are the colour ramped up while fading in, and
	 * entries 3-5 are both the fade-in target and the colour ramped down while fading out. Entry 7
	 * is the frame count held at full colour, and entry 8 decides whether the background effects
	 * are freed at the end.
	 */
	/**
	 * Transition parameters taken from the event: indices 0-2 hold start values, 3-5 hold target
	 * values, 6 holds the step size and 9 is a flag that requests the particle overlay.
	 */
	private int[] fadeTargets = null;
	private boolean fadingIn;
	/**
	 * Per-channel lower limits that fadeTargets[3..5] fall to while fading out.
	 */
	/**
	 * Current values of the three transitioned quantities, seeded from fadeTargets[0..2].
	 */
	private int[] fadeSteps = null;
	/**
	 * Pool of 50 Effect objects, present only while chapterIndex is 5 and null otherwise.
	 */
	private Effect[] effects = null;
	/**
	 * Per-channel amount added or subtracted each frame during either fade.
	 */
	/**
	 * Per-step increment for each of the three values, computed in startTransition.
	 */
	private int[] effectTimers = null;
	/**
	 * Four rows of two ints each; every second value starts at 0.
	 */
	/**
	 * For each of the four summonable companions, column 0 is passed to the Fighter constructor and
	 * column 1 becomes 1 once that companion has been summoned.
	 */
	/**
	 * Four rows for the screen drawn in state 24; a 1 in the second value of a row draws the
	 * uiImages[27] marker on that row.
	 */
	int[][] companions = { { 1, 0 }, { 4, 0 }, { 2, 0 }, { 3, 0 } };
	/**
	 * Y position of the scrolling banner for the current frame, where 0 means the default y of 27;
	 * paint resets it to 0 after drawing a banner, so a screen that wants another position must
	 * set it every frame.
	 */
	private int scrollPos = 0;
	/**
	 * Banner step: 0 opens the strip, 1 scrolls the text, 2 closes the strip again.
	 */
	private int scrollMax;
	/**
	 * In banner steps 0 and 2 this is half the height of the opened strip in pixels; in step 1 it
	 * is the x position of the scrolling text.
	 */
	private int scrollStep;
	/**
	 * Cached preview picture for the selected catalogue entry. It is loaded only while null, so it
	 * must be cleared when the entry changes.
	 */
	private Image previewImage = null;
	private Overlay driftingCloud;
	private Animation effectAnim;
	private Vector flyers;
	// 获得阅历时的横幅动画：[0] 横向位置，[1] 帧计数
	private int[] bannerState;
	private Vector placements = new Vector();
	private static Image dialogImage;
	/**
	 * Passed as the seq argument when the portrait animation is drawn.
	 */
	int heroMode;
	/**
	 * While this is zero or more, handleKey only marks the key completed and ignores it.
	 */
	/**
	 * Index into achievements for the banner being shown; -1 means no banner, and while it is 0 or
	 * more bannerState must be non-null.
	 */
	/**
	 * Achievement checks in update run only while this is negative.
	 */
	private byte bannerAchievement = -1;
	private Image mapImage = null;
	private int mapFrame;
	static boolean soundOn = true;
	private Image arrowImage;
	/**
	 * While true, paint counts flashTick up once per frame and fills the whole screen on some of
	 * those frames, as traced in the flash block near the end of paint.
	 */
	boolean flashing = false;
	short flashTick;
	/**
	 * flashDelay is how far flashTick must count before fills begin; flashStyle 0 selects one fill
	 * colour and any other value a second one.
	 */
	short flashDelay;
	byte flashStyle;
	// menu entries 0..3 are only usable while their flag is set
	/**
	 * Index 3 gates the key 49 jump to map 30.
	 */
	/**
	 * Four on/off switches; type 129 writes one of them by index, so an index outside 0..3 throws.
	 */
	boolean[] directionsOpen = { true, true, true, true };
	byte scriptCounter;
	private Image doorImage;
	private Image cloudImage = null;
	private boolean shaking;
	int moveStep = 0;
	/**
	 * Holds the map id, the tile-snapped x and y, and the hero direction, recorded just before map
	 * 30 is loaded.
	 */
	/**
	 * Where the hero stood before entering map 30, in the order map id, snapped x, snapped y,
	 * direction. Type 4 fills it on the way into map 30 and reads it back on the way out.
	 */
	int[] returnPoint = new int[4];
	private byte selectedSlot = -1;
	/**
	 * Re-rolled from the shared Random on every map change (type 4).
	 */
	private static byte soundLevel = 0;
	private byte pendingItem = -1;
	boolean inBattle = false;
	private Image battleImage = null;
	private MenuView dialogBox;
	/**
	 * One entry per Resources.stages element; initGame clears them all and sets only the first.
	 */
	/**
	 * Null until assigned; markSeen writes into it at the index taken from the effect's value.
	 */
	static boolean[] flags;
	BattleScreen battleScreen;
	/**
	 * Set by getInstance on its first call; the constructor alone does not set it.
	 */
	/**
	 * Used by the static drawPopup and by buildCompareText for the level and stat lookups.
	 */
	/**
	 * Passed to the Item2 lookups and used as owner when the reward text is built in state 132.
	 */
	/**
	 * Static, so it is shared by the whole program. hasItem reads it when checking for quest
	 * items.
	 */
	/**
	 * Static reference passed to Item2.isQuestItem by useItems and checkItems, while their other
	 * Item2 calls receive this.
	 */
	static GameScreen instance = null;
	/**
	 * Static canvas shared by every method here, and reached through flushFrame and waitFrames;
	 * the constructor overwrites it each time.
	 */
	/**
	 * loadMap uses this as Displayable to read the screen width and height, so it must be a
	 * Displayable when a map is loaded.
	 */
	/**
	 * drawBottomBar uses this as Displayable to read the screen size, so at runtime it must be a
	 * Displayable.
	 */
	static GameCanvas screen = null;
	public static int partySize = 3;
	/**
	 * Cap on how many party members are loaded during battle setup; a failed load does not count
	 * towards it.
	 */
	/**
	 * Caps how many members that pass isNotMember grantToMembers will change in one call.
	 */
	private static int memberCap = 5;
	private Vector evolveQueue;
	boolean canMove;
	static SoundPlayer soundPlayer = null;
	static byte volume = 0;
	static int totalScore;
	String mapName;
	static boolean demoMode = false;
	/**
	 * Multiplies baseDelay, giving the pixel distance of every movement and scroll step.
	 */
	/**
	 * Multiplies baseDelay to give move and pan delays. Type 96 sets it to value / 4 with integer
	 * division, so a value of 3 gives 0 and a value of 8 gives 2.
	 */
	static int battleRates = 1;
	/**
	 * The loot handler spends and credits silver through this value, subtracting a table's cost
	 * and adding rolled silver amounts.
	 */
	/**
	 * Both totals grow by the same silver reward; only silver is a spendable balance in the shown
	 * code.
	 */
	/**
	 * Silver held. Type 31 adds any signed amount. Type 48 subtracts and clamps at zero.
	 */
	static long silver = 0L;
	/**
	 * Running total that type 31 changes together with silver. It also goes down when type 31
	 * carries a negative amount.
	 */
	static long silverEarned = 0L;
	/**
	 * Counter that types 101 and 115 add to. Type 130 compares it against a threshold to pick a
	 * branch.
	 */
	int heroSeals;
	/**
	 * Base per-step delay. Moves use baseDelay * battleRates, and so do pans whose duration is
	 * zero.
	 */
	int baseDelay;
	static boolean vibrate;
	static int[] softKeys = new int[4];
	/**
	 * Supplies cols and rows, which are multiplied by TileMap.tileWidth or TileMap.tileHeight to get pixel sizes.
	 */
	TileMap tileMap;
	/**
	 * Sized in loadMap to viewCols by viewRows tiles; freeResources(true) drops it.
	 */
	/**
	 * State 20 draws the map only when this is non-null; otherwise that state shows nothing but
	 * the overlays.
	 */
	static Image screenBuffer;
	private Image shineImage;
	static int loadProgress = 0;
	int startStage;
	boolean walking;
	/**
	 * State 7 clears noticeText on a confirm key only once this reaches 6. handleCommand reads
	 * the value but never changes it.
	 */
	/**
	 * Frames a fully revealed message has been on screen; it is cleared at 200.
	 */
	/**
	 * Counts the ticks a fully white caption stays on screen; updateMessage clears the caption and
	 * resets this to 0 when it reaches 25.
	 */
	private static int noticeTimer = 0;
	/**
	 * Pending messages for state 7, taken from the front one at a time and set to null once
	 * drained.
	 */
	/**
	 * Captions still waiting to be shown. Null means no caption sequence is running, and
	 * queueDialog uses that to decide whether to start a new sequence and save the screen state.
	 */
	private static Vector notices = null;
	/**
	 * Caption on screen now; null tells updateMessage to take the next one from notices.
	 */
	static String noticeText = null;
	static int noticeId = -1;
	/**
	 * These three indices are reset to -1 at the start of every battle setup.
	 */
	/**
	 * Fade channels start at -1 and are reset by setFadeColor; isFadeWhite reports true only when
	 * all three have been clamped to 255.
	 */
	private static int fadeRed = -1;
	private static int fadeGreen = -1;
	private static int fadeBlue = -1;
	static boolean musicOn = false;
	/**
	 * Wrapped form of noticeText, cached: the drawing routines wrap the message again only
	 * while this is null.
	 */
	/**
	 * Its length sets the wrap range of dialogTimer in state 7. While it is null, the up and down
	 * keys leave dialogTimer unchanged.
	 */
	private static String[] dialogLines = null;
	static Vector chatLines = null;
	static String chatText = null;
	private boolean chatOpen;
	static String[] npcNames = null;
	/**
	 * Shake offsets are recomputed every frame while screenShaking is set and only feed that frame's
	 * background position.
	 */
	private int captionTicks;
	private boolean screenShaking;
	private int shakeOffsetX;
	private int shakeOffsetY;
	/**
	 * Selection in subMenuOptions for the give-item menu. It is static, so clearSubMenu does not reset
	 * it and it keeps its value when the menu is rebuilt.
	 */
	/**
	 * Reset to 0 each time states 27 and 28 rebuild subMenuOptions.
	 */
	private static int subMenuIndex = 0;
	/**
	 * One row cursor shared by states 18 and 102. Entering state 18 from state 17 resets it to 0,
	 * so a stale row from state 102 cannot index past menuOptions.
	 */
	static int currentSkillRow = 0;
	int textSpeed;
	boolean textDone;
	/**
	 * Focus level 0..3 on the equipment screen: member, slot, action menu, candidate list. In the
	 * system menu it is the highlighted entry 0..3.
	 */
	/**
	 * In the loot screen an index 0..8 on a 3 by 3 grid; in the summon screen 0..3; in the skill
	 * tree 0 means picking a member and 1 means picking a node.
	 */
	/**
	 * Selected row in the system menu, and the focus mode on the status screen: 1 highlights
	 * equipment slots, 2 shows the option menu, 3 shows a comparison popup, and 0 or 4 show the
	 * level row.
	 */
	/**
	 * Selected skill row; it picks the text colour, the scroll bar position and the described
	 * skill.
	 */
	int cursor;
	/**
	 * Index into party of the member shown on the equipment screen. The right soft key resets it to
	 * 0, and the give-item menu writes the previous cursor into it after openStatus.
	 */
	/**
	 * Position in party of the member whose skill tree is shown.
	 */
	private int memberCursor;
	/**
	 * Equipment slot 0..6 on the equipment screen. The give-item menu also uses it as the fallback
	 * slot when Fighter.indexFor returns -2.
	 */
	/**
	 * Index of the selected node in that member's skillNodes row; up and down move it by 3.
	 */
	private int itemIndex;
	private int actionIndex;
	/**
	 * Position in the findItemsByLevel candidate list for the current slot's slotTypes value while cursor is
	 * 3.
	 */
	private int candidateIndex;
	boolean dialogOpen;
	/**
	 * Copied back into screenState at the end of endBattle, unless fixedBattle sends it down the reward
	 * path instead.
	 */
	private int savedScreenState;
	/**
	 * Index of the first wrapped line shown in the scrolling dialog; the up arrow appears when it
	 * is above 0 and the down arrow while it is before the last line.
	 */
	/**
	 * When 1, paint lays a translucent fill over everything drawn so far, just before the banner,
	 * so a running banner stays undimmed.
	 */
	/**
	 * Row cursor for state 7. It wraps both ways over dialogLines.
	 */
	/**
	 * Set directly from a type 97 command's value.
	 */
	private static int dialogTimer = 0;
	boolean spotlightOn;
	static int gold = 0;
	private Animation spotlightAnim;
	// Global RNG and shared animation-tick counter ------------------------------
	static Random random = new Random();
	private int viewCols;
	private int viewRows;
	/**
	 * Visible tile counts; loadMap caps them at the map size minus 2.
	 */
	/**
	 * Viewport size in tiles; (tileCols * tile - screen width) >> 1 is the half-difference used for
	 * every horizontal margin below.
	 */
	/**
	 * Visible map size in tiles; multiplied by the TileMap tile size it gives the view extent used
	 * to centre effects in state 101.
	 */
	/**
	 * View size in tiles, which clampCamera uses to centre and bound the camera.
	 */
	private static int tileCols = 8;
	private static int tileRows = 9;
	/**
	 * Map column and row of the first tile in the cached window, kept inside the map by loadMap.
	 */
	/**
	 * Map column and row held at back-buffer column camRight and row camBottom.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Pixel offsets at which the cached tiles are drawn; they are negative when the window is
	 * larger than the screen.
	 */
	/**
	 * Pixel offset of the back buffer. Once it crosses the margin threshold it jumps by one tile
	 * and a new column or row is drawn.
	 */
	private int targetX;
	private int targetY;
	/**
	 * Free-running counter; the status screen's detail animation advances one frame every four
	 * ticks of it.
	 */
	/**
	 * Frame counter read here only by the list arrows in state 132, which bob by 2 pixels every 6
	 * ticks.
	 */
	/**
	 * drawBottomBar shows frame (globalTick / 3) % 5, so tick 17 gives 5 % 5 = frame 0.
	 */
	/**
	 * Wraps at 1000; states use it for frame skipping through globalTick % 2 and globalTick /
	 * 3 % 2.
	 */
	static int globalTick = 0;
	/**
	 * mapX and mapY hold the hero's pixel x and y; loadMap sets both and copies them into
	 * hero.x and hero.y.
	 */
	/**
	 * World pixel position that the camera tracks; the scroll methods undo their change when a
	 * move is refused, so callers read the difference.
	 */
	int mapX;
	int mapY;
	/**
	 * Camera edges read by enterStageWith when particles are created and by drawParticles when
	 * they are drawn.
	 */
	/**
	 * Camera position subtracted from an effect's map coordinates in state 101 to place it on
	 * screen.
	 */
	/**
	 * Camera position in map pixels; every screen coordinate below is world position minus
	 * camLeft/camTop minus the centering offset.
	 */
	/**
	 * Top-left corner of the camera in pixels, kept at least one tile inside every map edge.
	 */
	private int camLeft;
	private int camTop;
	/**
	 * Ring start inside the back buffer. Column camRight holds map column scrollX, and columns
	 * before it hold the last columns of the view.
	 */
	/**
	 * Seam of the wrapping background buffer, counted in tiles; zero on both axes means the buffer
	 * can be drawn in one piece.
	 */
	private int camRight;
	private int camBottom;
	private int panTargetX;
	private int panTargetY;
	/**
	 * Fade amount, kept between 0 and 63 and changed in steps of 3.
	 */
	private int letterboxHeight;
	/**
	 * Mode code for the screen; openTasks sets 38, openItems and openShop set 74, and
	 * loadGame ends by setting 2.
	 */
	/**
	 * Static, so every instance shares it; onKey writes 128, 129, 133, 138 or 74 here, and
	 * endBattle reads 31 and 32 to choose which reward value to send.
	 */
	/**
	 * Selects the branch of paint that draws the screen; any value not listed in the switch draws
	 * the map.
	 */
	// Sub-state; the evolution and level-cap prompts only run in state 2
	/**
	 * Shared screen mode. closeScreen and resetState2 fall back to 2, showNpcText sets 3,
	 * queueDialog sets 7, and updateUnits checks for 2, 3 and 12 to decide which unit behaviours
	 * run.
	 */
	/**
	 * Shared screen-state code. Handlers write it directly: startPage sets 86, enterScene sets 1,
	 * and a closing queue with a negative next id sets 2.
	 */
	/**
	 * 当前界面的具体状态码
	 */
	static int screenState = 0;
	/**
	 * Each entry is an int[] with a key at [0] and a completion flag at [1]; onKeyReleased
	 * searches it newest first.
	 */
	/**
	 * Holds int[] entries: element 0 is the key code and element 1 is set to 1 once the entry is
	 * done. Only the last entry that is not done is dispatched.
	 */
	Vector keyQueue;
	/**
	 * resetGame sets this to -99.
	 */
	private int lastEventId;
	/**
	 * Raw dialogue text; drawBottomBar wraps it into speechLines and then sets it to null.
	 */
	String speechText;
	/**
	 * Slide progress of the dialogue bar: under 5 the panel is still growing, and it also shifts
	 * the portrait inward.
	 */
	/**
	 * Frame-opening counter for the dialog box. showNpcText sets it to -10, and updateNpcDialog adds
	 * 3 per call (-7, -4, -1, 2, 5) before it starts revealing text.
	 */
	private int speechBoxOpening;
	/**
	 * Number of characters of the current entry shown so far; 0 draws no text.
	 */
	/**
	 * Number of characters of the current wrapped line revealed so far.
	 */
	private int speechChars;
	/**
	 * Null means drawBottomBar will wrap speechText again on its next call.
	 */
	/**
	 * Dialog text split into lines by Drawing.wrapText; null means no dialog text is left to type out.
	 */
	static String[] speechLines = null;
	private static int speechLine = 0;
	/**
	 * Typing clock for updateNpcDialog. Its own counting wraps at 4, and 99 marks a finished line
	 * that the next call advances past.
	 */
	private int speechTick;
	Actor currentSpeaker;
	Fighter[] members;
	/**
	 * Indicator animation drawn at the bottom right once text exists.
	 */
	Animation promptAnim;
	private Image frameImage;
	static Image cursorImage = null;
	private Animation markerAnim = null;
	/**
	 * Shared UI sheets. The indices used here are 0 for menu buttons, 2 for gauge bars, 8 for stat
	 * frames, 14 for small number tiles (0-9 digits, 10 slash, 11 percent, 12 dot), 15 for
	 * empty-slot icons and 19 for indicator icons.
	 */
	/**
	 * Shared UI images; slot 7 holds the two-state select icon and slot 21 the scroll arrow.
	 */
	// UI image cache ------------------------------------------------------------
	static Image[] uiImages = null;
	private Image enemyImage;
	Image[] faceImages;
	boolean commandMenuOpen;
	int[] memberHp;
	int[] memberMaxHp;
	int[] memberMp;
	int[] memberMaxMp;
	String[] memberNames;
	int statusX;
	int statusY;
	int statusPage;
	int statusIndex;
	Image weaponIcon;
	Animation attackAnim;
	Animation hitAnim;
	static ActorKind[] actorKinds = null;
	/**
	 * Indexed through findIndexById, never directly by id.
	 */
	/**
	 * Lookup table searched by findIndexById; index 0 is the fallback entry returned for unknown
	 * ids.
	 */
	static KindEntry[] kindEntries = null;
	Animation castAnim;
	Animation healAnim;
	Fighter[] partyMembers;
	Fighter[] enemies;
	Fighter currentHero;
	Fighter currentTarget;
	Fighter selectedFighter;
	Fighter currentCreature;
	Vector reserveMembers;
	Vector history;
	Vector party;
	Vector battleMembers;
	Vector battleEnemies;
	Vector spawnTable;
	int turn;
	int round;
	int spawnLevelMax;
	int spawnLevelMin;
	int spawnCountMax;
	int battleOutcome;
	/**
	 * When set, endBattle sends a reward message and returns before savedScreenState is restored or
	 * continueSteps runs.
	 */
	boolean fixedBattle;
	/**
	 * Sent when screenState is 31 at teardown; battleStep is sent instead when it is 32.
	 */
	int battleTimer;
	int battleStep;
	Vector actionQueue;
	private Vector debuffs;
	int actionDelay;
	// Battle screen state that only BattleScreen reads and writes: the command ring, the target
	// cursor, the skill list scroll, the slide-in and the background timers.
	int commandIndex;
	int turnCount;
	int targetSlot;
	int skillScroll;
	int speedY;
	int deployCount;
	int creatureX;
	int timerA;
	int timerB;
	int timerC;
	int phase;
	boolean allyTarget;
	boolean needsRefresh;
	// screen states pushed as "state@0" so they can be restored later
	// Stack of saved screen states, each stored as "state@flag".
	/**
	 * Static trail of entries of the form "state@0". enterScene appends one before it changes
	 * screenState.
	 */
	/**
	 * 已进入的界面状态，以 "状态@0" 的形式记录
	 */
	/**
	 * Receives a "state@0" string each time a modal screen replaces screenState.
	 */
	/**
	 * Stack of "state@0" strings, one pushed each time a menu or screen is opened.
	 */
	static Vector log = new Vector();
	Selection subScreen;
	String[] menuOptions;
	String[] subMenuOptions;
	String[] shopDescriptions;
	int[] choiceIdx;
	int stepsWalked;
	Actor[] mapUnits;
	Actor[] kindList;
	Vector boxes;
	/**
	 * Elements before index 4 are not script steps: advanceEvents overwrites element 2 with "0"
	 * and reads steps from index 4 on.
	 */
	/**
	 * Queue handed to advanceEvents, or kept as a pending queue when only a prompt is shown.
	 */
	private Vector pendingScript;
	private Vector currentSteps;
	/**
	 * Action started when a timed sequence ends in states 113, 114, 131 and 134, always via
	 * releaseDialog followed by continueSteps. State 131 casts it to Effect2 and reads its bounds, so
	 * it must hold one while that state is shown.
	 */
	/**
	 * Cast to Caption when the name tab is drawn, so a non-null value must be a Caption.
	 */
	/**
	 * 当前事件
	 */
	static Command pendingCommand = null;
	private int stepIndex;
	private int panSpeed;
	Unit hero;
	private int delayTicks;
	/**
	 * Shared animation amount: the half-gap of the loading curtain, the square or stripe size in
	 * patterned wipes, and the wave phase of paintWave.
	 */
	/**
	 * Shared step counter of the text reveal in state 131 and the splash fade in state 134; each
	 * resets it to 0 when its sequence finishes.
	 */
	/**
	 * Frame counter shared by every instance. drawIntro2 uses it as the fade level, then as the
	 * number of revealed pixels, then as a hold timer.
	 */
	/**
	 * Shared tick counter reused by the setup pauses, transitions and state 11; each user sets or
	 * resets it itself.
	 */
	static int stepCount = 0;
	/**
	 * Picks the paintPattern variant, 0 to 5; any other value draws nothing.
	 */
	private static int transitionStyle = 0;
	private static int encounterRate = 0;
	String mapTitle;
	int currentMap;
	private Image lightImage;
	Vector tasks;
	/**
	 * Records each item gained by type 68 as "count*name", for example "3*herb".
	 */
	private Vector acquiredItems;
	String openedMarkers;
	/**
	 * Set of "*id&" tokens; a group whose leading id is listed here is skipped by
	 * firstUnusedGroup.
	 */
	String finishedGroups;
	/**
	 * Set of "*id&" tokens, edited by hideUnit and showUnit and queried by isUnitHidden.
	 */
	String hiddenUnits;
	/**
	 * Holds strings of the form "&id&y,j,x", kept at most once per id and y pair by recordEvent.
	 */
	Vector eventList;
	/**
	 * Set of "*id&value&" tokens, edited by removeUnit and restoreUnit and queried by isUnitRemoved.
	 */
	String removedUnits;
	Vector markers;
	/**
	 * Checked by the fire key after pendingScript, so queued events take precedence over item
	 * interaction.
	 */
	/**
	 * Marker currently being rewarded; applyReward reads its slotId, so it must be set before that
	 * call.
	 */
	private Marker touchedMarker;
	private String[] inputChoices;
	private int inputIndex;
	static int musicVolume = 1;
	static int soundVolume = 1;
	/**
	 * Starts empty; loadGame writes bags[0] to bags[groupCount - 1] from the save record, so the
	 * array must be long enough by then.
	 */
	/**
	 * Item bags indexed by Item2.bagIndexOf of an item id. Bag 4 is searched for id 400, and bag 9 holds
	 * items that teach skills. It starts as a zero-length array.
	 */
	/**
	 * Bag vectors indexed by Item2.bagIndexOf; the skill tree takes its soul items from bags[4].
	 */
	/**
	 * Bags are indexed by the slot type from Item2.bagIndexOf; applyReward searches bags[0] for an
	 * item of kind 10.
	 */
	/**
	 * Item lists indexed by the value Item2.bagIndexOf returns; each list holds Item2 entries.
	 */
	/**
	 * Starts empty; findItemsByLevel indexes it as high as 5, so at least six bags must be filled
	 * before that call.
	 */
	/**
	 * Starts with no entries and is indexed by Item2.bagIndexOf, so it must be replaced with a
	 * populated array before any item handler runs.
	 */
	/**
	 * One Vector per item slot, indexed by Item2.bagIndexOf. It starts as a zero-length array, so
	 * every inventory handler needs it replaced first.
	 */
	/**
	 * One Vector per item category, indexed by Item2.bagIndexOf; addItem merges or appends into
	 * these.
	 */
	static Vector[] bags = new Vector[0];
	/**
	 * While false, the next confirm press only shows a prompt. Each handler clears it again when it
	 * performs the confirmed action.
	 */
	/**
	 * Confirmation flag: gated handlers act only while it is true and reset it to false before
	 * acting.
	 */
	/**
	 * The save key only asks for confirmation while this is false; a call made after it is true
	 * performs the save and clears it.
	 */
	static boolean confirmed = false;
	/**
	 * Multiplies the summed enemy max HP to give a battle's total experience.
	 */
	static int bagPage = 1;
	/**
	 * Raised by finishTask and tested by branchOnPrestige. It is static, so the value carries over
	 * between screens.
	 */
	/**
	 * Reputation, kept at zero or above by type 82.
	 */
	static int prestige = 0;
	static boolean[] bagFlags = new boolean[5];
	Animation yanwuAnimation;
	private Animation shadowAnim;
	private int shadowTarget;
	/**
	 * Particle list for the current stage effect; null means drawParticles draws nothing.
	 */
	private Countdown[] particles;
	private boolean snowing;
	/**
	 * Frame of leftPanel shown during the animation stage of state 114.
	 */
	int effectStep;
	/**
	 * When set, finishing the current line moves speechTick to 99 so the next call advances on its
	 * own; the flag is cleared each time that happens.
	 */
	boolean effectsPaused;
	Vector followers;
	int effectX;
	int effectY;
	/**
	 * Decreases by 2 a frame in state 91 and never drops below 8.
	 */
	int textScrollY;
	int effectHeight;
	/**
	 * Cleared at the end of every paint, so the prompt shows only on frames where the event check
	 * sets it again.
	 */
	boolean promptVisible;
	/**
	 * -1 means no queued state; the close key and shop confirmation move it into screenState and
	 * reset it.
	 */
	private int queuedState;
	private boolean flashOn;
	private boolean shakeOn;
	private boolean evolving;
	int tipX;
	int tipY;
	private int tipBottom;
	private String[] tipLines;
	private int tipWidth;
	/**
	 * Animation played in states 101 and 105 at action fadeX and frame fadeY. fadeWidth
	 * and fadeHeight hold its map position, and -1 in either of them centres it on screen instead.
	 */
	private Animation tipAnim;
	private int fadeX;
	private int fadeY;
	private int fadeWidth;
	private int fadeHeight;
	/**
	 * Fly-by of state 97 (beginPlay starts it, update moves it): fadeLevel is the sprite's x,
	 * rightPanel its animation, rainLevel its frame and rainDrops the streaks around it.
	 */
	private int fadeLevel;
	private Animation leftPanel;
	private Animation rightPanel;
	Animation[] portraitAnims;
	private int rainTimer;
	private int rainLevel;
	private Countdown[] rainDrops;
	/**
	 * Vertical scroll offset in pixels for drawScrollText. Positive values move the text up, and
	 * negative values start it below the box.
	 */
	public int bonus;
	/**
	 * Counts frames before scrolling starts in drawScrollText. Scrolling begins when it reaches 20.
	 */
	private int bonusTimer;
	private static String[] bonusNames = null;
	Image bubbleImage;
	int bubbleFrame;
	private Image sprite;
	private int screenX;
	private int screenY;
	/**
	 * Step within the sequences of states 131 and 134; both set it back to 0 when they end.
	 */
	private int sprHeight;
	/**
	 * Step of the intro sequence in drawIntro2: 0 fades in, 1 reveals the text, 2 holds it, 3 fades
	 * out.
	 */
	/**
	 * Battle setup sub-step for state 33: 0 loads everything, 2 pauses, 3 runs the opening wipe.
	 */
	int chargeLevel;
	/**
	 * Text lines stepped through by handleListEnd; screenX picks the line and bubbleFrame the
	 * character position within it.
	 */
	private static String[] chargeNames = null;
	private int chargeMax;
	private int chargeTimer;
	int captionKey;
	int hitTimes;
	String promptText;
	private int hitTimer;
	boolean scriptWaiting;
	boolean hasMessage;
	boolean messageShown;
	/**
	 * Members who reached the level cap during gainExp, each held once.
	 */
	Vector levelCapQueue;
	/**
	 * Current leftward pixel offset of the title marquee. It is static, so all screens share one
	 * marquee position.
	 */
	private static int marqueeOffset = 0;
	/**
	 * Recomputed every frame as the text width minus the screen width. When this is at least zero,
	 * the text does not fit and slides.
	 */
	private static int marqueeRange = 0;
	/**
	 * Marquee direction state: 0 means not started, 1 moves the text left one pixel per frame, and
	 * 2 moves it back.
	 */
	private static int marqueeDirection = 0;
	Vector commandQueue;
	Vector availableAllies;
	Command currentEvent;
	boolean eventsEnabled;
	private boolean eventRunning;
	static String[] eventNames = null;
	/**
	 * page and fillStep are both reset to 1 whenever the shop or system screens are entered.
	 */
	/**
	 * Animation step of the opening or closing panels; panel sizes are scaled by page/5, so 5
	 * means fully open.
	 */
	/**
	 * Open-animation step for drawMenuList, from 1 to 5; it only grows here, so later menus appear
	 * already fully open.
	 */
	static int page = 1;
	private static int fillStep = 1;
	/**
	 * Chooses what paintLoading does once the progress passes its end: 1, 5 and 6 have actions,
	 * and the value is reset to 0 afterwards.
	 */
	static int howFrame = 0;
	/**
	 * Frame counter of the intro sequences in states 113 and 114, advanced inside paint itself
	 * rather than by a separate update.
	 */
	int speedFactor;
	int speedTimer;
	private int walkTimer;
	private Image grassImage;
	/**
	 * Set by a story page of type 69 whose image is none of the t0, t3 and CG kinds: that image is
	 * drawn whole above the text. resetState clears it.
	 */
	private boolean plainPage;
	private Image imgWater;
	/**
	 * The encounter switch, true from initGame. While it is set, roaming monsters chase the hero,
	 * kinds 274 and 275 run their touch group and type 105 starts a random battle; while it is
	 * clear the huan ring is drawn on the hero. Key 51 toggles it once no-encounter is unlocked
	 * (vibrate); type 110 writes it together with vibrate.
	 */
	boolean encountersOn;
	/**
	 * Gates the right softkey shop and key 51. Script type 104 sets it; false until then.
	 */
	boolean extrasEnabled;
	private Animation exitArrowAnim;
	/**
	 * Sprite sheets that drawTagIcon and drawLabel read at indices 2, 4, 5, 7 and 8.
	 */
	static Image[] labelImages;
	static boolean touchEnabled;
	boolean menuOpen;
	/**
	 * Bar and panel images: 0 holds the bar fills and empty track, 1 the bar labels, 2 the
	 * portrait overlay, 3 the portrait for types above 2.
	 */
	Image[] frames;
	Animation selectAnim;
	Animation confirmAnim;
	private static Image loadingImage;
	/**
	 * Slot 0 is the image drawn at the top of the start menu and slot 1 is a strip holding three
	 * buttons.
	 */
	private Image[] frameImages;
	private Animation closePanel;
	static int slotCount;
	static int saveSlot;
	/**
	 * Label text for slots 0, 1 and 2, rebuilt by handleSaveSlot on each save.
	 */
	static String[] slotNames = { "", "", "" };
	/**
	 * Text drawn by drawTitleMarquee; null or empty means no hint is shown.
	 */
	private String pendingText;
	/**
	 * While pendingText is non-null, only a key equal to one of these codes gets past the gate.
	 * The first match sets this array to null.
	 */
	/**
	 * Key codes accepted by the prompt of type 107. The codes are kept in pairs so that a digit
	 * key and its paired negative code both count.
	 */
	private int[] acceptedKeys;
	private Fighter selectedMember;
	private Animation flyAnim;
	Animation[] skillAnims;
	Image[] iconFrames;
	boolean charged;
	byte onkind;
	String curKey;
	/**
	 * Queue of banner texts; element 0 is the one on screen, and paint removes entries as they
	 * finish scrolling.
	 */
	/**
	 * Popup entries. They are cleared only on a map change, where scrollStep and scrollMax are
	 * also reset.
	 */
	private Vector pendingMessages;
	/**
	 * Entries listed in state 132, each with a title, description, silver, souls, optional item
	 * rewards and unlocked and claimed flags.
	 */
	/**
	 * Entries for state 132. unlocked must be true and claimed false before a reward can be
	 * taken, so each entry pays out at most once.
	 */
	static UnitTemplate[] achievements;
	/**
	 * Scene type read by setupScene: 1 adds light, 2 or 3 a cloud, 4 or 6 particles, 5 the overlay
	 * and effect pool.
	 */
	static byte chapterIndex;
	/**
	 * First index is a member's kind, second the node; roles at or past the array length have
	 * no skill tree.
	 */
	static SkillNode[][] skillNodes;
	Animation arrowUpAnim;
	Animation arrowDownAnim;
	Animation arrowLeftAnim;
	Animation arrowRightAnim;
	static int[][] dropTable = null;
	byte[][] lastChoices;
	/**
	 * Index 0 is read as a percentage threshold for skill code 504 in applySkills.
	 */
	byte[] bagCounts;
	/**
	 * Per drop table: row 0 holds the cost, a flag that reserves roll 0 for a full restore when
	 * nonzero, and the roll range; rows 1, 2 and 3 list item ids, silver amounts and experience
	 * percentages; row 4, which may be null, lists items that are rolled again if already owned.
	 */
	static short[][][] battleDrops = null;

	/**
	 * The first call creates the instance with the given canvas; later calls return that same
	 * object and ignore the argument.
	 */
	public static GameScreen getInstance(GameCanvas canvas) {
		if (instance == null) {
			instance = new GameScreen(canvas);
		}
		return instance;
	}

	/**
	 * Sets every instance field to its starting value and stores the canvas in the static screen
	 * field last. partySize must already hold its final value, because the member stat arrays and
	 * the partyMembers and enemies arrays are sized from it here.
	 */
	public GameScreen(GameCanvas canvas) {
		int[][] frameRects = { { 0, 0, 33, 33 }, { 33, 0, 33, 33 }, { 66, 0, 21, 21 }, { 66, 21, 11, 11 },
				{ 77, 21, 9, 9 }, { 87, 0, 17, 17 } };
		openedMarkers = "";
		finishedGroups = "";
		effectStep = 0;
		evolving = false;
		portraitAnims = new Animation[3];
		chargeLevel = 0;
		captionKey = 0;
		hitTimes = 0;
		hitTimer = 0;
		hasMessage = false;
		messageShown = false;
		commandQueue = new Vector();
		availableAllies = new Vector();
		currentEvent = null;
		eventsEnabled = true;
		eventRunning = false;
		speedFactor = 1;
		speedTimer = 0;
		encountersOn = true;
		extrasEnabled = false;
		charged = false;
		curKey = "";
		lastChoices = new byte[5][4];
		dialogBox = null;
		battleScreen = null;
		evolveQueue = new Vector();
		canMove = true;
		baseDelay = 4;
		tileMap = new TileMap();
		screenBuffer = null;
		shineImage = null;
		startStage = 0;
		walking = false;
		chatOpen = false;
		captionTicks = 999;
		screenShaking = false;
		shakeOffsetX = 0;
		shakeOffsetY = 0;
		textSpeed = 50;
		cursor = 0;
		new Vector();
		spotlightOn = false;
		viewCols = 10;
		viewRows = 11;
		scrollX = 0;
		scrollY = 0;
		targetX = 0;
		targetY = 0;
		mapX = 10;
		mapY = 10;
		panTargetX = 0;
		panTargetY = 0;
		letterboxHeight = 0;
		keyQueue = new Vector();
		lastEventId = -99;
		speechText = "";
		speechBoxOpening = 0;
		speechTick = 0;
		currentSpeaker = null;
		members = null;
		promptAnim = null;
		frameImage = null;
		enemyImage = null;
		commandMenuOpen = true;
		memberHp = new int[partySize];
		memberMaxHp = new int[partySize];
		memberMp = new int[partySize];
		memberMaxMp = new int[partySize];
		memberNames = null;
		needsRefresh = true;
		statusX = 0;
		statusY = 0;
		statusPage = 0;
		statusIndex = 0;
		weaponIcon = null;
		attackAnim = null;
		hitAnim = null;
		castAnim = null;
		healAnim = null;
		partyMembers = new Fighter[partySize];
		enemies = new Fighter[partySize];
		selectedFighter = null;
		reserveMembers = new Vector();
		history = new Vector();
		party = new Vector();
		battleMembers = new Vector();
		battleEnemies = new Vector();
		spawnTable = new Vector();
		turn = 0;
		round = 0;
		spawnLevelMax = 0;
		spawnLevelMin = 1;
		spawnCountMax = 0;
		battleOutcome = 0;
		fixedBattle = false;
		actionQueue = new Vector();
		debuffs = new Vector();
		actionDelay = 4;
		subScreen = null;
		menuOptions = null;
		subMenuOptions = null;
		shopDescriptions = null;
		choiceIdx = null;
		stepsWalked = 0;
		boxes = new Vector();
		pendingScript = null;
		currentSteps = null;
		stepIndex = 0;
		panSpeed = 0;
		hero = null;
		delayTicks = 0;
		mapTitle = "";
		currentMap = 0;
		tasks = new Vector();
		acquiredItems = new Vector();
		openedMarkers = "";
		finishedGroups = "";
		hiddenUnits = "";
		eventList = new Vector();
		removedUnits = "";
		markers = new Vector();
		touchedMarker = null;
		inputChoices = null;
		inputIndex = 0;
		yanwuAnimation = null;
		shadowAnim = null;
		shadowTarget = -1;
		particles = null;
		snowing = false;
		effectStep = 0;
		effectsPaused = false;
		followers = new Vector();
		effectX = 0;
		effectY = 0;
		textScrollY = 0;
		effectHeight = 0;
		promptVisible = false;
		queuedState = -1;
		flashOn = false;
		shakeOn = false;
		tipBottom = GameCanvas.screenHeight;
		tipLines = null;
		tipWidth = GameCanvas.screenWidth - 10;
		tipAnim = null;
		fadeLevel = 0;
		rainTimer = 0;
		rainLevel = 0;
		rainDrops = null;
		bonus = 0;
		bubbleImage = null;
		sprite = null;
		screenX = 0;
		screenY = 0;
		sprHeight = 0;
		chargeMax = 10;
		chargeTimer = 0;
		scriptWaiting = false;
		levelCapQueue = new Vector();
		screen = canvas;
	}

	/**
	 * Only ids 12 and 10 can trigger a load, each from its own file, and both store the result
	 * in the same yanwuAnimation field. Once that field is set, later calls return the stored
	 * animation for any id. Before then, any other id returns null.
	 */
	public final Animation loadAnimation(int animId) {
		if (animId == 12) {
			if (yanwuAnimation == null) {
				yanwuAnimation = new Animation("/yanwu.ani");
			}
		} else if (animId == 10) {
			if (yanwuAnimation == null) {
				yanwuAnimation = new Animation("/ying.ani");
			}
		}

		return yanwuAnimation;
	}

	static void enterOverworld() {
	}

	/**
	 * Reloads the interface images and animations; loadGame calls it after the save data is read
	 * and before loadMap.
	 */
	private void reloadImages() {
		iconImage = Drawing.loadImage(iconImage, "/fuhao.png");
		shineImage = Drawing.loadImage(shineImage, "/shine.png");
		promptAnim = new Animation("/anniu.ani");
		enemyImage = Drawing.loadImage(enemyImage, "/emotion.png");
		markerAnim = new Animation("/box.ani");
		weaponIcon = Drawing.loadImage(weaponIcon, "/ui/weaponicon.png");
		bubbleImage = Drawing.loadImage(bubbleImage, "/attack/shandow.png");
		exitArrowAnim = new Animation("/chuansong.ani");
	}

	/**
	 * Returns the shared bag at the given index without a bounds check, so index must be below
	 * bags.length.
	 */
	static Vector getBag(int index) {
		return bags[index];
	}

	/**
	 * Records the mode being left in the log, switches to mode 38 and resets the cursor, category,
	 * item, dialog, skill row and paging counters so the menu opens at its first entry.
	 */
	final void openTasks() {
		log.addElement(screenState + "@0");
		screenState = 38;
		cursor = 0;
		memberCursor = 0;
		itemIndex = 0;
		actionIndex = 0;
		currentSkillRow = 0;
		page = 1;
		fillStep = 1;

	}

	/**
	 * Builds a new Selection for mode 74 and opens it with enter().
	 */
	final void openItems() {
		log.addElement(screenState + "@0");
		subScreen = new Selection(this, screen, 74);
		screenState = 74;
		// The Selection is created and screenState is set before enter() runs.
		subScreen.enter();
		page = 1;
		fillStep = 1;

	}

	/**
	 * Same setup as openItems, also using mode 74, except that the Selection is opened with
	 * enterAlt() instead of enter().
	 */
	final void openShop() {
		log.addElement(screenState + "@0");

		subScreen = new Selection(this, screen, 74);
		screenState = 74;
		subScreen.enterAlt();
		page = 1;
		fillStep = 1;

	}

	/**
	 * repaint only queues a paint, and serviceRepaints then blocks until that paint has finished,
	 * so every call produces a completed frame.
	 */
	static void flushFrame() {
		screen.repaint();
		screen.serviceRepaints();
	}

	/**
	 * Busy-loops forcing full repaints until screen.loadProgress reaches at least 159. It returns only
	 * if something advances that counter during the forced paints.
	 */
	final void waitFrames() {
		while (screen.loadProgress < 99 + 60) {
			flushFrame();
		}
	}

	/**
	 * Resets the session and rebuilds it from the save slot chosen by saveSlot. The order matters:
	 * baseDelay is parsed before the hero is built, because the hero's speed argument is baseDelay
	 * times battleRates, which was just reset to 1.
	 */
	final void loadGame() {
		battleRates = 1;
		setLoading(false);
		howFrame = 0;
		setEntryLevel(1, 0);
		String data;
		// The init text must contain both the "isDebug=" and "@moveSpeed=" entries, each ended by
		// CRLF; otherwise substring or parseInt throws, and nothing here catches it.
		GameCanvas.debug = parseIsDebug(data = screen.readText("/option/init.txt"));
		baseDelay = parseMoveSpeed(data);
		effectStep = 0;
		followers.removeAllElements();
		tasks.removeAllElements();
		finishedGroups = "";
		history.removeAllElements();
		openedMarkers = "";
		eventList.removeAllElements();
		hiddenUnits = "";
		removedUnits = "";
		hero = new Unit(this, 0, 0, 0, baseDelay * battleRates, 1, 1, 2);
		choiceIdx = new int[13];
		// The SaveTask reads the stored bytes and writes them back into this object, reached
		// through load.game.
		SaveTask load = new SaveTask(this, screen);

		try {
			load.loading = true;
			load.step();
			// The store name is the record prefix, then "Game", then the slot number, so slot 2
			// gives "<prefix>Game2". Passing true creates the store if it is missing.
			RecordStore store = RecordStore.openRecordStore(new StringBuffer().append(GameCanvas.recordPrefix)
					.append("Game").append(saveSlot).toString(), true);
			load.step();
			store.getNumRecords();
			load.step();
			// The whole save is kept in record 1. Header, flags, groups and the two vectors must
			// be read in this order because they share one DataInputStream.
			byte[] record = store.getRecord(1);
			load.step();
			load.byteInput = new ByteArrayInputStream(record);
			load.dataInput = new DataInputStream(load.byteInput);
			load.step();
			load.readHeader();
			load.step();
			load.readFlags();
			load.step();
			for (int i = 0; i < load.groupCount; i++) {
				bags[i] = load.readGroup();
				load.step();
			}
			load.step();
			load.game.party = load.readVector();
			load.game.reserveMembers = load.readVector();
			load.step();
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println(e.toString() + "loadmain");
		}

		updateSound();
		keyQueue.removeAllElements();
		reloadImages();
		// mapX, mapY and currentMap hold either what the save wrote or the starting values of 10,
		// 10 and 0.
		loadMap(currentMap, mapX, mapY, hero.direction);
		mapReady = false;
		hero.x = mapX;
		hero.y = mapY;
		// Rebuilds the stage particles when a stage number was active; no command is passed, so no
		// dialog is released or cleared.
		if (state != -1) {
			enterStageWith(state, null);
		}
		screenState = 2;
		refillQueue();
	}

	/**
	 * Reads the value of the "isDebug=" entry.
	 */
	private static boolean parseIsDebug(String data) {
		// Finds the first "=" at or after the key and takes the text up to the next CRLF. Only the
		// exact text "true" gives true; "True" or "true " give false.
		int pos = data.indexOf("=", data.indexOf("isDebug=", 0));
		if (data.substring(pos + 1, data.indexOf("\r\n", pos)).equals("true")) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the value of the "@moveSpeed=" entry.
	 */
	private static int parseMoveSpeed(String data) {
		// Works like parseIsDebug but parses the value as an int. For "@moveSpeed=4\r\n" it
		// returns 4, and a non-numeric value throws NumberFormatException.
		int pos = data.indexOf("=", data.indexOf("@moveSpeed=", 0));

		return Integer.parseInt(data
				.substring(pos + 1, data.indexOf("\r\n", pos)));
	}

	// Rounds a positive value to the nearest multiple of the tile width.
	static int alignX(int value) {
		// Integer division drops the remainder. With a tile width of 16 and value 40, base is 32
		// and rest is 8. Since 8 is at most 8, it returns 32, while 41 gives 48. Exact multiples
		// and values of zero or below have rest ≤ 0 and are returned unchanged.
		int base = value / TileMap.tileWidth * TileMap.tileWidth;
		int rest;
		if ((rest = value - base) > 0) {
			if (rest <= TileMap.tileWidth / 2) {
				return base;
			}
			return base + TileMap.tileWidth;
		}
		return value;
	}

	// Rounds a positive value to the nearest multiple of the tile height.
	static int alignY(int value) {
		// Works like alignX on the tile height. With a height of 16, 24 rounds down to 16 and 25
		// rounds up to 32.
		int base = value / TileMap.tileHeight * TileMap.tileHeight;
		int rest;
		if ((rest = value - base) > 0) {
			if (rest <= TileMap.tileHeight / 2) {
				return base;
			}
			return base + TileMap.tileHeight;
		}
		return value;
	}

	/**
	 * Replaces any earlier particles with a new set for the given stage. There is one particle per 10
	 * pixels of screen width, doubled for stages 0 and 1, so a width of 240 gives 48 particles, or
	 * 24 for other stages.
	 */
	final void enterStageWith(int stage, Command command) {
		int width = GameCanvas.screenWidth;
		particles = null;
		state = (byte) stage;
		int count = width / 10;
		switch (stage) {
		case 0:
			count = (width << 1) / 10;
			break;
		case 1:
			count = (width << 1) / 10;
			break;
		default:
			break;
		}
		particles = new Countdown[count];
		for (int index = 0; index < count; index++) {
			// Each particle is built with the stage number. It records the camera position at the
			// moment it was created, which drawParticles uses for stage 1 to measure how far the
			// camera has moved since.
			particles[index] = new Countdown(screen, stage);
			particles[index].originX = camLeft;
			particles[index].originY = camTop;
			switch (stage) {
			case 0:
				// Stage 0 spaces the particles 20 pixels apart horizontally with a random offset
				// and starts them above the top edge by a random amount. It also gives each one a
				// random length and speed.
				particles[index].x = (index * 20 + Drawing.randomInt(random, 5));
				particles[index].y = -1 * Drawing.randomInt(random, 50);
				particles[index].size = Drawing.randomInt(random, 10) + 2;
				particles[index].speed = Drawing.randomInt(random, 7) + 5;
				break;
			case 1:
				// Stage 1 starts half a screen width to the left and spaces the particles 10
				// pixels apart, so the row also covers area the camera may scroll into. Each
				// particle gets a random sideways direction of ±1 and a small step limit.
				particles[index].x = (-(width / 2) + index * 10 + Drawing
						.randomInt(random, 5));
				particles[index].y = -1 * Drawing.randomInt(random, 50);
				particles[index].size = Drawing.randomInt(random, 2) + 3;
				particles[index].speed = Drawing.randomInt(random, 2) + 2;
				particles[index].swingDir = (Drawing.randomInt(random, 2) != 0 ? -1 : 1);
				particles[index].swingMax = Drawing.randomInt(random, 2) + 2;
				break;
			default:
				break;
			}
		}
		// With a command, its dialog is released and then continueSteps runs, in that order, after the
		// particles are already in place.
		if (command != null) {
			releaseDialog(command);

			continueSteps();
		}
	}

	/**
	 * Draws each particle by its type and restores the previous colour after each one, so the
	 * colour set by the caller is unchanged afterwards.
	 */
	private void drawParticles(Graphics g) {
		if (particles != null) {
			for (int i = 0; i < particles.length; i++) {
				Countdown particle = particles[i];
				int cameraX = camLeft;
				int cameraY = camTop;
				switch (particle.kind) {
				case 0: {
					int color = g.getColor();
					g.setColor(255, 255, 255);
					// Type 0 is a white diagonal line going down-left, whose width and height both
					// equal size. It is drawn at fixed screen coordinates.
					g.drawLine(particle.x, particle.y, particle.x - particle.size, particle.y + particle.size);
					g.setColor(color);
					break;
				}
				case 1: {
					int color = g.getColor();
					g.setColor(255, 255, 255);
					// Type 1 subtracts the camera movement since creation. If camLeft has grown by
					// 30 since the particle was made, it is drawn 30 pixels further left, so it
					// stays fixed to the map rather than the screen.
					g.fillRoundRect(particle.x - (cameraX - particle.originX), particle.y - (cameraY - particle.originY),
							particle.size, particle.size, 5, 5);
					g.setColor(color);
					break;
				}
				case 2: {
					int color = g.getColor();
					g.setColor(255, 255, 0);
					// Type 2 is a yellow streak one pixel high and size pixels wide, drawn at
					// fixed screen coordinates. enterStageWith gives it no type-specific values.
					g.fillRect(particle.x, particle.y, particle.size, 1);
					g.setColor(color);
					break;
				}
				default:
					break;
				}
			}
		}
	}

	/*
	 * Sets up and runs the main tile-map game screen. initGame resets global and per-game state, reads
	 * its settings from the text of /option/init.txt, builds the hero and a starting party member,
	 * then calls loadMap. loadMap clears per-scene state, loads "/maps/<scene>.map", sizes the back
	 * buffer, places the camera and the cached tile window, and creates one unit per map object
	 * through buildEnemies. It then moves the hero off a blocked start and puts followers on the hero.
	 * The key handlers route input through shared statics such as pendingCommand, screenState,
	 * currentEvent and the ShopMenu flags, so their values decide which handler a key press reaches.
	 */
   /**
    * The messages, followers, tasks and party vectors must already exist, since they are cleared or
    * filled here without null checks.
    */
   public final void initGame() {
      setLoading(false);
      howFrame = 1;
      setEntryLevel(1, 0);
      flushFrame();
      flags = new boolean[Resources.stages.length];

      for(int i = 0; i < flags.length; ++i) {
         flags[i] = false;
      }

      flushFrame();
      flags[0] = true;
      String text;
      // The settings text is read once and reused by every parse below, including parseMoveSpeed
      // for baseDelay.
      GameCanvas.debug = parseIsDebug(text = screen.readText("/option/init.txt"));
      this.effectStep = 0;
      battleRates = 1;
      this.speedFactor = 0;
      this.encountersOn = true;
      flushFrame();
      this.effectsPaused = false;
      vibrate = false;
      this.baseDelay = parseMoveSpeed(text);

      for(int i = 0; i < bagFlags.length; ++i) {
         bagFlags[i] = false;
      }

      flushFrame();
      bagFlags[0] = true;
      // -99 means no action recorded yet; onKeyPressed replaces it with a real action.
      this.lastEventId = -99;
      this.keyQueue.removeAllElements();
      loadProgress = 0;

      for(int i = 0; i < softKeys.length; ++i) {
         softKeys[i] = 0;
      }

      flushFrame();
      bagPage = 1;
      slotCount = 0;
      musicVolume = 1;
      soundVolume = 1;
      silver = 0L;
      this.choiceIdx = new int[13];
      // battleRates was just reset to 1, so the hero's speed argument equals baseDelay, which must
      // be parsed before this line.
      this.hero = new Unit(this, this.mapX, this.mapY, 0, this.baseDelay * battleRates, 1, 1, 2);
      this.followers.removeAllElements();
      this.tasks.removeAllElements();
      // The starting member gets item 100 in slot 0 and item 502 in slot 4 before being configured
      // and joining the party.
      Fighter member = new Fighter(this, 0);
      Item2 firstItem = new Item2(this, 100, Item2.defaultCount(100, this));
      member.equipment[0] = firstItem;
      Item2 secondItem = new Item2(this, 502, Item2.defaultCount(502, this));
      member.equipment[4] = secondItem;
      flushFrame();
      Fighter.setLevel(member, 1, false);
      Fighter.grant(member, 0, 1);
      this.party.addElement(member);
      flushFrame();
      this.openedMarkers = "";
      // Each setting is read as the text between '=' and the end of its line
      int pos = text.indexOf("=", text.indexOf("@initScence=", 0));
      // Example: for "@partySize=20\r\n" pos lands on '=' and the substring up to the CRLF is "20".
      // Every key must be present, lines must end in \r\n, and values must be plain integers, or
      // parseInt throws NumberFormatException, which nothing here catches.
      this.currentMap = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("initPlace=", 0));
      this.startStage = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("@maxLevel=", 0));
      // @maxLevel goes to Fighter.maxLevel, while this class's static partySize takes @attackMaxMan.
      Fighter.maxLevel = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("@attackMaxMan=", 0));
      partySize = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("@allAttackMaxMan=", 0));
      memberCap = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      byte[] rates = new byte[3];
      pos = text.indexOf("=", text.indexOf("@spikerate=", 0));
      // The cast keeps only the low 8 bits, so values above 127 wrap, for example 200 becomes -56.
      rates[0] = (byte)Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("@runaway_life=", 0));
      rates[1] = (byte)Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("@runawayrate=", 0));
      rates[2] = (byte)Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      this.bagCounts = rates;
      flushFrame();
      int xKey = text.indexOf("initX=", 0);
      int xEnd = text.indexOf("\r\n", xKey);
      int xEquals = text.indexOf("=", xKey);
      int[] start = new int[2];
      start[0] = Integer.parseInt(text.substring(xEquals + 1, xEnd));
      int yKey = text.indexOf("initY=", 0);
      int yEnd = text.indexOf("\r\n", yKey);
      start[1] = Integer.parseInt(text.substring(text.indexOf("=", yKey) + 1, yEnd));
      // initX goes through alignX and initY through alignY before loadMap uses them.
      int startX = alignX(start[0]);
      int startY = alignY(start[1]);
      int dirKey = text.indexOf("initDir=", 0);
      int dirEnd = text.indexOf("\r\n", dirKey);
      String dirName = text.substring(text.indexOf("=", dirKey) + 1, dirEnd);
      // Direction codes are up 0, down 2, left -1 and right 1; an unknown name keeps 0, the same
      // as up.
      int direction = 0;
      if (dirName.equals("up")) {
         direction = 0;
      } else if (dirName.equals("down")) {
         direction = 2;
      } else if (dirName.equals("left")) {
         direction = -1;
      } else if (dirName.equals("right")) {
         direction = 1;
      }

      flushFrame();
      this.loadMap(this.currentMap, startX, startY, direction);
      // loadMap has just set mapX and mapY, so the hero's cell is copied after it returns.
      this.hero.x = this.mapX;
      this.hero.y = this.mapY;
      flushFrame();
      reloadImages();
      flushFrame();
      ShopMenu.loadSaveData();
      flushFrame();
   }

   /**
    * A positive mode selects channel 0, applies the mode and plays; zero or a negative value stops
    * playback. loadMap calls this for every scene.
    */
   private static void updateSound() {
      if (volume > 0) {
         soundPlayer.selectTrack(0);
         soundPlayer.setVolume(volume);
         soundPlayer.play();
      } else {
         soundPlayer.stop();
      }
   }

   /**
    * Empties the level collections, leaves the hero as the only unit, and reloads the menu view
    * for the scene in reset, load and refresh order. It drops the dialog box unless
    * GameCanvas.keepDialog is set, then spawns the map units.
    */
   private void prepareLevel(int scene) {
      if (this.markers == null) {
         this.markers = new Vector();
      } else {
         this.markers.removeAllElements();
      }

      if (this.mapUnits != null) {
         // Each slot is nulled before the array is dropped, so the old units lose this reference
         // before System.gc runs.
         for(int i = 0; i < this.mapUnits.length; ++i) {
            this.mapUnits[i] = null;
         }
      }

      this.mapUnits = null;
      this.mapUnits = appendUnit(this.mapUnits, this.hero, true);
      this.kindList = null;
      this.boxes = new Vector();
      this.hero.eventList = null;
      this.hero.events = null;
      this.getDialogBox().resetFor(scene);
      this.getDialogBox().loadFor(scene);
      this.getDialogBox().refreshFor(scene);
      if (!GameCanvas.keepDialog) {
         this.dialogBox = null;
      }

      this.buildEnemies();
      System.gc();
   }

   /**
    * false keeps the back buffer; in both cases the map's own resources are released.
    */
   final void freeResources(boolean dropBackBuffer) {
      if (dropBackBuffer) {
         screenBuffer = null;
      }

      if (this.tileMap != null) {
         this.tileMap.release();
      }

      System.gc();
   }

   final void loadMap(int scene, int startX, int startY, int direction) {
      this.stepsWalked = 0;
      if (this.spotlightAnim != null) {
         Animation.release(this.spotlightAnim);
      }

      this.lastEventId = -99;
      chapterIndex = 0;
      flushFrame();
      this.keyQueue.removeAllElements();
      this.spotlightAnim = null;
      this.spotlightOn = false;
      this.particles = null;
      flushFrame();
      if (this.spawnTable != null) {
         this.spawnTable.removeAllElements();
      } else {
         this.spawnTable = new Vector();
      }

      this.turn = 0;
      this.round = 0;
      this.spawnLevelMax = 0;
      // The back buffer is kept here and replaced once the new map has loaded.
      this.freeResources(false);
      releaseSprites();
      this.currentMap = scene;
      System.gc();
      if (this.markers == null) {
         this.markers = new Vector();
      } else {
         this.markers.removeAllElements();
      }

      this.levelCapQueue.removeAllElements();
      this.evolveQueue.removeAllElements();
      this.hero.eventList = null;
      this.hero.events = null;
      if (this.mapUnits != null) {
         for(int i = 0; i < this.mapUnits.length; ++i) {
            this.mapUnits[i] = null;
         }
      }

      this.mapUnits = null;
      System.gc();
      // The hero is always the first unit; buildEnemies appends the map units after it.
      this.mapUnits = appendUnit(this.mapUnits, this.hero, true);
      this.kindList = null;
      this.boxes.removeAllElements();
      System.gc();
      this.dialogBox = null;
      MenuView menuView;
      (menuView = this.getDialogBox()).resetFor(scene);
      menuView.loadFor(scene);
      menuView.refreshFor(scene);
      this.hero.hidden = false;
      this.hero.passThrough = false;
      System.gc();
      System.gc();
      // Example: scene 3 loads "/maps/3.map".
      String path = "/maps/" + scene + ".map";

      // Any exception in loading or layout is only printed. The method then goes on with the
      // earlier view values and with whatever the map holds.
      try {
         this.tileMap.load(path);
         // Number of tiles needed to cover the screen
         int tilesX = GameCanvas.screenWidth / TileMap.tileWidth;
         // Rounds up, for example a width of 170 with 16-pixel tiles gives 10 plus 1, so 11 tiles.
         if (GameCanvas.screenWidth % TileMap.tileWidth > 0) {
            ++tilesX;
         }

         int tilesY = GameCanvas.screenHeight / TileMap.tileHeight;
         if (GameCanvas.screenHeight % TileMap.tileHeight > 0) {
            ++tilesY;
         }

         if (tilesX > this.tileMap.cols - 2) {
            tileCols = this.tileMap.cols - 2;
            this.viewCols = this.tileMap.cols;
         } else {
            tileCols = tilesX;
            this.viewCols = tileCols + 2;
         }

         if (tilesY > this.tileMap.rows - 2) {
            tileRows = this.tileMap.rows - 2;
            this.viewRows = this.tileMap.rows;
         } else {
            tileRows = tilesY;
            this.viewRows = tileRows + 2;
         }

         // The cached window ends one tile wider and taller than the visible area. Example:
         // tileCols 11 gives viewCols 12, and the buffer is 192 pixels wide with 16-pixel tiles.
         this.viewCols = tileCols + 1;
         this.viewRows = tileRows + 1;
         screenBuffer = Image.createImage(TileMap.tileWidth * this.viewCols, TileMap.tileHeight * this.viewRows);
         // -99 places the hero in the middle of the map
         if (startX == -99) {
            // Example: 10 columns of 16 pixels give 80 + 16 = 96; 11 columns give 88 + 16 + 8 =
            // 112.
            this.mapX = this.tileMap.cols * TileMap.tileWidth / 2 + TileMap.tileWidth;
            if (this.tileMap.cols % 2 != 0) {
               this.mapX += TileMap.tileWidth / 2;
            }
         } else {
            this.mapX = startX;
         }

         if (startY == -99) {
            // Example: 9 rows of 16 pixels give 72 + 8 = 80.
            this.mapY = this.tileMap.rows * TileMap.tileHeight / 2;
            if (this.tileMap.rows % 2 != 0) {
               this.mapY += TileMap.tileHeight / 2;
            }
         } else {
            this.mapY = startY;
         }

         // The camera is clamped before the tile window is derived from it.
         this.clampCamera();
         // Keep the cached tile window inside the map
         this.scrollX = this.mapX / TileMap.tileWidth - this.viewCols / 2;
         this.scrollY = this.mapY / TileMap.tileHeight - this.viewRows / 2;
         // When the map is wider than the window, scrollX stays within 1 to cols - viewCols - 1,
         // so the outer columns are skipped; otherwise it stays within 0 to cols - viewCols.
         if (this.viewCols < this.tileMap.cols) {
            if (this.scrollX <= 0) {
               this.scrollX = 1;
            } else if (this.scrollX > this.tileMap.cols - this.viewCols - 1) {
               this.scrollX = this.tileMap.cols - this.viewCols - 1;
            }
         } else if (this.scrollX < 0) {
            this.scrollX = 0;
         } else if (this.scrollX > this.tileMap.cols - this.viewCols) {
            this.scrollX = this.tileMap.cols - this.viewCols;
         }

         if (this.viewRows < this.tileMap.rows) {
            if (this.scrollY <= 0) {
               this.scrollY = 1;
            } else if (this.scrollY > this.tileMap.rows - this.viewRows - 1) {
               this.scrollY = this.tileMap.rows - this.viewRows - 1;
            }
         } else if (this.scrollY < 0) {
            this.scrollY = 0;
         } else if (this.scrollY > this.tileMap.rows - this.viewRows) {
            this.scrollY = this.tileMap.rows - this.viewRows;
         }

         // This runs only after scrollX and scrollY are settled.
         this.buildMapCache();
         // Pixel left and top of a visible area centred on the hero, used to pick the edge case
         // below.
         int viewLeft = this.mapX - tileCols * TileMap.tileWidth / 2;
         int viewTop = this.mapY - tileRows * TileMap.tileHeight / 2;
         // There are three cases: near the left edge, near the right edge, and the middle. With
         // scrollX 0 the whole map is centred, because >> binds looser than minus. Example: a
         // width of 240 and 12 columns of 16 pixels give (240 - 192) >> 1 = 24.
         if (viewLeft <= TileMap.tileWidth) {
            if (this.scrollX == 0) {
               this.targetX = GameCanvas.screenWidth - this.tileMap.cols * TileMap.tileWidth >> 1;
            } else {
               this.targetX = -1 * (tileCols * TileMap.tileWidth - screen.getWidth()) / 2;
            }
         } else if (viewLeft >= this.tileMap.cols * TileMap.tileWidth - tileCols * TileMap.tileWidth - TileMap.tileWidth) {
            this.targetX = -1 * (this.viewCols * TileMap.tileWidth - GameCanvas.screenWidth - (tileCols * TileMap.tileWidth - GameCanvas.screenWidth) / 2);
         } else {
            // Example: viewCols 12, 16-pixel tiles and a width of 176 give -((192 - 176) >> 1) =
            // -8. An odd viewCols adds half a tile.
            this.targetX = -1 * (this.viewCols * TileMap.tileWidth - GameCanvas.screenWidth >> 1);
            if (this.viewCols % 2 != 0) {
               this.targetX += TileMap.tileWidth / 2;
            }
         }

         // Same three-way choice as for targetX, using rows, tileHeight and the view height.
         if (viewTop <= TileMap.tileHeight) {
            if (this.scrollY == 0) {
               this.targetY = GameCanvas.screenHeight - this.tileMap.rows * TileMap.tileHeight >> 1;
            } else {
               this.targetY = -1 * (tileRows * TileMap.tileHeight - screen.getHeight()) / 2;
            }
         } else if (viewTop >= this.tileMap.rows * TileMap.tileHeight - tileRows * TileMap.tileHeight - TileMap.tileHeight) {
            this.targetY = -1 * (this.viewRows * TileMap.tileHeight - GameCanvas.screenHeight - (tileRows * TileMap.tileHeight - GameCanvas.screenHeight) / 2);
         } else {
            this.targetY = -1 * (this.viewRows * TileMap.tileHeight - GameCanvas.screenHeight >> 1);
            if (this.viewRows % 2 != 0) {
               this.targetY += TileMap.tileHeight / 2;
            }
         }
      } catch (Exception e) {
         System.out.println(e.toString());
      }

      flushFrame();
      this.buildEnemies();
      flushFrame();
      this.dialogBox = null;
      System.gc();
      System.gc();
      log.removeAllElements();
      System.gc();
      this.hero.direction = direction;
      Unit.stand(this.hero);
      flushFrame();
      updateSound();
      flushFrame();
      // A start of -1 in either coordinate skips this step, while -99 does not. Each round tests
      // direction 1, and stops when canMoveTo returns 0. Otherwise it scrolls right and tests
      // direction 0, then scrolls up. After two failed rounds it scrolls down three times.
      if (startX != -1 && startY != -1) {
         int attempt = 0;

         while(true) {
            if (attempt > 1) {
               this.scrollDown(this.baseDelay * battleRates);
               this.scrollDown(this.baseDelay * battleRates);
               this.scrollDown(this.baseDelay * battleRates);
               break;
            }

            if (canMoveTo(1, this.baseDelay * battleRates, this.mapX, this.mapY, this.hero) == 0) {
               break;
            }

            this.scrollRight(this.baseDelay * battleRates);
            canMoveTo(1, this.baseDelay * battleRates, this.mapX, this.mapY, this.hero);
            if (canMoveTo(0, this.baseDelay * battleRates, this.mapX, this.mapY, this.hero) == 0) {
               break;
            }

            this.scrollUp(this.baseDelay * battleRates);
            canMoveTo(0, this.baseDelay * battleRates, this.mapX, this.mapY, this.hero);
            ++attempt;
         }
      }

      // Pending moves are cleared so neither the hero nor the followers carry steps from the
      // previous scene.
      this.hero.path.removeAllElements();
      int followerCount = this.followers.size();
      flushFrame();

      // Followers start on the hero's position and facing
      for(int i = 0; i < followerCount; ++i) {
         Unit follower = (Unit)this.followers.elementAt(i);
         follower.path.removeAllElements();
         follower.x = this.mapX;
         follower.y = this.mapY;
         follower.direction = this.hero.direction;
         Unit.stand(follower);
      }

      flushFrame();
      // Runs last, after the units, the hero and the followers are all placed.
      this.setupScene();
      flushFrame();
   }

   // Creates a unit for every object placed on the map, using the script with the matching id
   private void buildEnemies() {
      Script script = null;

      for(byte layer = 0; layer < this.tileMap.spawns.length; ++layer) {
         int count = this.tileMap.spawns[layer].length;

         for(int index = 0; index < count; ++index) {
            Spawn spawn = this.tileMap.spawns[layer][index];

            // The first script whose id matches the spawn is used.
            for(byte scriptIndex = 0; scriptIndex < this.tileMap.scripts.length; ++scriptIndex) {
               if (this.tileMap.scripts[scriptIndex].id == spawn.spawnId) {
                  script = this.tileMap.scripts[scriptIndex];
                  break;
               }
            }

            // The arguments are "sprite,trigger", for example "7,3" gives sprite 7 and triggerId
            // 3; both parts must be integers.
            String args = script.entries[0].argsText;
            int sprite = Integer.parseInt(args.substring(0, args.indexOf(",", 0)));
            Unit npc;
            (npc = new Unit(this, alignX(spawn.tileX), alignY(spawn.tileY), 0, 4, sprite, index + 500, 1)).home = new int[]{alignX(spawn.tileX), alignY(spawn.tileY)};
            npc.kind = 1;
            npc.triggerId = Integer.parseInt(args.substring(args.indexOf(",", 0) + 1, args.length()));
            npc.action = 2;
            // Once on its spot it wanders (1), and a roaming monster may chase the hero from there.
            npc.savedAction = 1;
            npc.chasesPlayer = true;
            npc.walkTick = Drawing.randomInt(random, 100);
            String dirName;
            // Same direction codes as initGame, with anything unknown treated as up.
            if ((dirName = script.entries[0].direction).equals("up")) {
               npc.direction = 0;
            } else if (dirName.equals("down")) {
               npc.direction = 2;
            } else if (dirName.equals("left")) {
               npc.direction = -1;
            } else if (dirName.equals("right")) {
               npc.direction = 1;
            } else {
               npc.direction = 0;
            }

            npc.homeDirection = npc.direction;
            Unit.stand(npc);
            // A unit with a trigger gets an event list of four strings followed by an action
            // vector holding an Effect2 and Command(105). Its group is looked up after setEvents.
            if (npc.triggerId != 0) {
               Vector events = new Vector();
               events.addElement("1000");
               events.addElement("1");
               events.addElement("0");
               events.addElement("0");
               Effect2 trigger = new Effect2(22, 2, alignX(-1), alignY(-1), npc);
               Vector actions;
               (actions = new Vector()).addElement(trigger);
               actions.addElement(new Command(105));
               events.addElement(actions);
               npc.setEvents(events);
               Vector group = firstUnusedGroup(npc.eventList);
               npc.events = group;
            }

            npc.visible = true;
            // Units without a trigger are disabled with kind and action 0, but they are still
            // added to mapUnits.
            if (npc.triggerId == 0) {
               npc.visible = false;
               npc.kind = 0;
               npc.action = 0;
            }

            this.mapUnits = appendUnit(this.mapUnits, npc, true);
         }
      }
   }

   public final void onShow() {
   }

   /**
    * Records the action and resets bonus to 1 and bonusTimer to 0. It queues the pair {action, 0}
    * in messages, which initGame and loadMap clear.
    */
   public final void onKeyPressed(int action) {
      this.bonus = 1;
      this.bonusTimer = 0;
      this.lastEventId = action;
      int[] entry;
      (entry = new int[2])[0] = action;
      entry[1] = 0;
      this.keyQueue.addElement(entry);
   }

   private void handleChoiceKey(int key) {
      switch(key) {
      case -6:
      case -5:
      case 53:
         if (pendingCommand != null) {
            // The next event list is taken from the highlighted choice before the dialog is
            // released and cleared, then it becomes pendingScript.
            Vector next = ((Dialog)pendingCommand).chooser.scriptAt(((Dialog)pendingCommand).choices[this.inputIndex]);
            releaseDialog(pendingCommand);
            continueSteps();
            this.pendingScript = next;
            this.advanceEvents();
         }
         break;
      case -2:
      case 56:
         // 56 and 50 are the Canvas codes for keys 8 and 2, and 53 is key 5. Down wraps from the
         // last line to 0, and up wraps from 0 to the last line.
         ++this.inputIndex;
         if (this.inputIndex >= this.inputChoices.length) {
            this.inputIndex = 0;
         }
         break;
      case -1:
      case 50:
         --this.inputIndex;
         if (this.inputIndex < 0) {
            this.inputIndex = this.inputChoices.length - 1;
         }
      }

      // Every key, handled or not, is passed to onKeyReleased.
      this.onKeyReleased(key);
   }

   /**
    * Keys act only while isFadeWhite() is true; at other times this method ignores them.
    */
   private void handleGameKey(int key) {
      if (isFadeWhite()) {
         switch(key) {
         case -7:
            // -7 closes the shop flow. It clears the ShopMenu flags and returns screenState to
            // noticeId. It releases any revive target, setting battleOutcome to -1 when nothing
            // is pending, and passes the last choice on to Resources.active.
            this.evolving = false;
            ShopMenu.drawingEnabled = false;
            screenState = noticeId;
            ShopMenu.armorBought = false;
            ShopMenu.purchaseDone = false;
            ShopMenu.soulPackBought = false;
            ShopMenu.dialogOpen = false;
            if (ShopMenu.reviveTarget != null) {
               Fighter.release(ShopMenu.reviveTarget);
               if (!anyAlive(true)) {
                  this.battleOutcome = -1;
               }
            }

            ShopMenu.teamFull = false;
            ShopMenu.reviveTarget = null;
            if (ShopMenu.lastChoice != -1) {
               Resources handler = Resources.active;
               int choice = ShopMenu.lastChoice;
               int scene = this.currentMap;
               handler.setChoice(choice);
            }

            ShopMenu.lastChoice = -1;
            ShopMenu.confirmed = false;
            // The queued state is applied after the shop reset, so it overrides the noticeId
            // restore above.
            if (this.queuedState != -1) {
               screenState = this.queuedState;
               this.queuedState = -1;
            }
            break;
         case -6:
         case -5:
         case 53:
            ShopMenu.drawingEnabled = false;
            // While evolving, a confirm key only ends evolving and does not dispatch on
            // noticeId.
            if (this.evolving) {
               this.evolving = false;
               this.onKeyReleased(key);
               break;
            }

            screenState = noticeId;
            confirmed = true;
            // noticeId decides the handler. Some cases call onKeyReleased after handling and
            // others return without it.
            switch(noticeId) {
            case 2:
               this.handleKey(42, this.hero);
               this.onKeyReleased(key);
               return;
            case 13:
               this.handleSkillSwap(key);
               this.onKeyReleased(key);
               return;
            case 16:
               this.getSubScreen().handleKey(key);
               return;
            case 20:
               return;
            case 21:
            case 99:
               this.onKey(key);
               return;
            case 23:
               this.handleSubKey(key);
               return;
            case 24:
               this.handleSummon(key);
               this.onKeyReleased(key);
               return;
            case 29:
            case 30:
               this.handleSubMenuKey(key);
               return;
            case 35:
               this.getSubScreen();
               return;
            case 72:
               Resources.active.handleKey(key);
               return;
            case 74:
            case 75:
               this.subScreen.handleKey(key);
               return;
            case 84:
               // The queued state is applied before ShopMenu.handleKey, so the shop sees the new
               // screenState.
               if (this.queuedState != -1) {
                  screenState = this.queuedState;
                  this.queuedState = -1;
               }

               ShopMenu.handleKey(key, this);
               this.onKeyReleased(key);
               return;
            case 122:
               this.handleSaveSlot(key);
               this.onKeyReleased(key);
               return;
            case 128:
               this.handleSystemMenuKey(key);
               this.onKeyReleased(key);
               return;
            case 129:
               this.handleEquipmentKey(key);
               this.onKeyReleased(key);
               return;
            case 136:
               // This case always passes -7 to handleBattleLoot, whichever confirm key was
               // pressed.
               this.handleBattleLoot(-7);
               this.onKeyReleased(key);
               return;
            }
            break;
         case -2:
         case 56:
            // Scrolls wrap within dialogLines; a null dialogLines leaves dialogTimer unchanged.
            if (dialogLines != null && ++dialogTimer > dialogLines.length - 1) {
               dialogTimer = 0;
            }
            break;
         case -1:
         case 50:
            if (dialogLines != null && --dialogTimer < 0) {
               dialogTimer = dialogLines.length - 1;
            }
         }

      }
   }

	/*
	 * Holds the battle and menu state of one screen and moves it between screen states. slotOf and
	 * anyAlive look up units on either side. endBattle tears down the battle resources, then either
	 * sends a reward message through processMessage or restores savedScreenState. onKey and handleSubKey move
	 * a wrapping cursor over menuOptions or subMenuOptions and act on the selected text. Before
	 * switching, they push the current screenState onto log. Static fields such as screenState, log,
	 * page, fillStep and currentSkillRow are shared by every instance and carry state between these
	 * calls.
	 */
    // index of the unit in partyMembers (first side) or enemies (other side), -1 if absent
    final int slotOf(Fighter unit, boolean partySide) {
        // Stays -1 when no slot holds the unit; the loop stops at the first match, so if partyMembers
        // is {a, b, a} then slotOf(a, true) returns 0.
        int index = -1;
        if (partySide) {
            for (int slot = 0; slot < partyMembers.length; slot++) {
                if (partyMembers[slot] == unit) {
                    index = slot;
                    break;
                }
            }
        } else {
            for (int slot = 0; slot < enemies.length; slot++) {
                if (enemies[slot] == unit) {
                    index = slot;
                    break;
                }
            }
        }
        return index;
    }

    // releases the battle resources and returns to the saved screen state
    final void endBattle() {
        // Battle flags are cleared first, so soundOn is enabled again whichever path the rest of
        // the teardown takes.
        inBattle = false;
        messageShown = false;
        soundOn = true;
        levelCapQueue.removeAllElements();
        currentEvent = null;
        actionQueue.removeAllElements();
        debuffs.removeAllElements();

        battleScreen = null;
        faceImages = null;
        // portraitAnims and frameImage are dropped only when the current config asks for it; otherwise
        // they stay loaded for the next use.
        if (screen.releaseImages) {
            if (portraitAnims != null) {
                for (byte i = 0; i < portraitAnims.length; i++) {
                    Animation.release(portraitAnims[i]);
                    portraitAnims[i] = null;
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
        
        // A positive volume (the volume) plays track 1 at that volume before the unit teardown
        // below; zero or a negative value skips this, and the value is not cleared here.
        if (volume > 0) {
            soundPlayer.selectTrack(1);
            soundPlayer.setVolume(volume);
            soundPlayer.play();
        }

        canMove = true;
        if (members != null) {
            for (int i = 0; i < members.length; i++) members[i] = null;
        }
        members = null;
        System.gc();
        battleMembers.removeAllElements();
        battleEnemies.removeAllElements();
        System.gc();
        if (selectAnim != null) {
            Animation.release(selectAnim);
        }
        selectAnim = null;
        System.gc();
        Item2.clear();
        System.gc();
        Fighter.releaseAll(this);
        System.gc();
        int count = battleMembers.size();
        for (int i = 0; i < count; i++) {
            Fighter fighter = (Fighter) battleMembers.elementAt(i);
            if (fighter != null && fighter.view != null) {
                fighter.view = null;
                fighter.animFrame = 0;
                fighter.spriteTick = 0;
                if (fighter.state == 0) fighter.state = 1;
                Fighter.reset(fighter);
            }
        }
        // Each non-null member has a state of 0 raised to 1, its action and sprite fields cleared
        // and Fighter.reset applied, and then its slot is nulled, so partyMembers keeps its length but
        // holds only nulls afterwards.
        for (int i = 0; i < partyMembers.length; i++) {
            if (partyMembers[i] != null) {
                if (partyMembers[i].state == 0) {
                    partyMembers[i].state = 1;
                }
                partyMembers[i].actionCount = 0;
                partyMembers[i].acted = false;
                partyMembers[i].animFrame = 0;
                partyMembers[i].spriteTick = 0;
                partyMembers[i].view = null;
                Fighter.reset(partyMembers[i]);
                partyMembers[i] = null;
            }
        }
        // The slots are nulled but the array is kept, so slotOf with partySide false returns -1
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
        if (currentHero != null && currentHero.view != null) {
            currentHero.view.release();
            currentHero.view = null;
        }
        currentHero = null;
        System.gc();
        if (currentTarget != null && currentTarget.view != null) {
            currentTarget.view.release();
            currentTarget.view = null;
        }
        currentTarget = null;
        System.gc();
        Unit.release(hero);
        // With screenState 31 the message carries battleTimer and with 32 it carries battleStep; for
        // any other state, message stays null and null is passed to processMessage. The script runs from
        // the screen saved before the battle, which it returns to when it ends.
        if (fixedBattle) {
            Effect2 message = null;
            if (screenState == 31) {
                message = new Effect2(37, battleTimer);
            } else if (screenState == 32) {
                message = new Effect2(37, battleStep);
            }
            screenState = savedScreenState;
            processMessage(message);
            return;
        }
        // Only reached when fixedBattle is false; it returns to the screen that was saved before the
        // battle, then continueSteps runs.
        screenState = savedScreenState;
        continueSteps();
    }

    // true if any unit of the chosen side is still pending
    final boolean anyAlive(boolean side) {
        // side true scans battleMembers and false scans battleEnemies; the first pending unit ends the
        // scan, and an empty vector gives false.
        boolean result = false;
        if (side) {
            int count = battleMembers.size();
            for (int j = 0; j < count; j++) {
                Fighter fighter = (Fighter) battleMembers.elementAt(j);
                if (fighter.alive) {
                    result = true;
                    break;
                }
            }
        } else {
            int count = battleEnemies.size();
            for (int j = 0; j < count; j++) {
                Fighter fighter = (Fighter) battleEnemies.elementAt(j);
                if (fighter.alive) {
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
                // strings in menuOptions must match these literals.
                final String selection = menuOptions[cursor];
                if (selection.equals("\u72b6\u6001")) {
                    openStatus();
                } else if (selection.equals("\u7269\u54c1")) {
                    openItems();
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
                        memberCursor = 0;
                        MainMenu.helpLines = null;
                        MainMenu.helpIndex = 0;
                        // memberCursor was just reset, so this is always the first party member;
                        // an empty party throws ArrayIndexOutOfBoundsException.
                        selectedMember = (Fighter) party.elementAt(memberCursor);
                        screenState = 133;
                    }
                } else if (selection.equals("\u89c1\u95fb")) {
                    if (!directionsOpen[1]) {
                        addLine("\u6b64\u529f\u80fd\u5c06\u7a0d\u540e\u5f00\u542f");
                    } else {
                        log.addElement(new StringBuffer().append(screenState).append("@0").toString());
                        cursor = 0;
                        memberCursor = 0;
                        itemIndex = 0;
                        MainMenu.helpLines = null;
                        MainMenu.helpIndex = 0;
                        selectedMember = (Fighter) party.elementAt(memberCursor);

                        screenState = 138;
                    }
                } else if (selection.equals("\u5546\u5e97")) {
                    if (!directionsOpen[2]) {
                        addLine("\u6b64\u529f\u80fd\u5c06\u7a0d\u540e\u5f00\u542f");
                    } else {
                        log.addElement(new StringBuffer().append(screenState).append("@0").toString());
                        // The Selection is built for state 74, screenState is set to 74, and only then
                        // is enterAlt called.
                        subScreen = new Selection(this, screen, 74);
                        screenState = 74;
                        subScreen.enterAlt();
                        page = 1;
                        fillStep = 1;
                    }
                } else if (selection.equals("\u4efb\u52a1")) {
                    openTasks();
                } else if (selection.equals("\u7cfb\u7edf")) {
                    // Unlike the three gated options above, the system option has no
                    // directionsOpen check.
                    log.addElement(new StringBuffer().append(screenState).append("@0").toString());
                    screenState = 128;
                    cursor = 0;
                    memberCursor = 0;
                    itemIndex = 0;
                    actionIndex = 0;
                    currentSkillRow = 0;
                    page = 1;
                    fillStep = 1;
                }
                break;
            }
            case -2:
            case 56: {
                if (++cursor >= menuOptions.length) {
                    cursor = 0;
                }
                break;
            }
            case -1:
            case 50: {
                if (--cursor < 0) {
                    cursor = menuOptions.length - 1;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Pushes the current state, makes the first party member selectedMember, loads that member's
     * portrait into flyAnim, and then switches to state 129.
     */
    private void openStatus() {
        log.addElement(new StringBuffer().append(screenState).append("@0").toString());
        cursor = 0;
        memberCursor = 0;
        selectedMember = (Fighter) party.elementAt(cursor);
        MainMenu.helpLines = null;
        MainMenu.helpIndex = 0;
        flyAnim = Fighter.loadPortrait(((Fighter) party.elementAt(0)).kind, this);
        screenState = 129;
    }

    // options for an equipment slot: mode 0 = equipped item, mode 1 = bag item
    private void buildMenu(int mode) {
        Vector options = new Vector();
        if (mode == 0) {
            options.addElement("\u66f4\u6362\u88c5\u5907");
            options.addElement("\u5378\u4e0b\u88c5\u5907");
        }
        if (mode == 1) {
            options.addElement("\u66ff\u6362\u88c5\u5907");
            options.addElement("\u4e22\u5f03\u88c5\u5907");
        }
        // && binds tighter than ||, so the extra option is added for slots above 3 when the
        // equipped item exists and has fewer than two upgrades, or when mode is 1. For example,
        // itemIndex 5 in mode 0 with a one-upgrade item gives three options, while itemIndex 2
        // always gives two.
        if (itemIndex > 3 && (selectedMember.equipment[itemIndex] != null && selectedMember.equipment[itemIndex].subItems.size() < 2 || mode == 1)) {
            options.addElement("\u5347\u7ea7\u5b9d\u7269");
        }
        // copyInto fills an array sized exactly to the collected options; with itemIndex 3 or
        // below and a mode other than 0 or 1, the array is empty.
        menuOptions = new String[options.size()];
        options.copyInto(menuOptions);
        options.removeAllElements();
    }

    /**
     * Uses the same key codes as onKey, but over subMenuOptions with the static subMenuIndex; -7
     * resets subMenuIndex, currentSkillRow and subMenuOptions and then closes the screen.
     */
    private void handleSubKey(int key) {
        switch (key) {
            case -7: {
                currentSkillRow = 0;
                subMenuIndex = 0;
                subMenuOptions = null;
                closeScreen();
                break;
            }
            case -6:
            case -5:
            case 53: {
                final String selection = subMenuOptions[subMenuIndex];
                if (selection.equals("\u72b6\u6001\u5c5e\u6027")) {
                    // the looked-up member is not used further
                    party.elementAt(cursor);
                } else if (selection.equals("\u53d6\u6d88")) {
                    // The cancel option resets the same three fields as key -7 before closing.
                    subMenuIndex = 0;
                    currentSkillRow = 0;
                    subMenuOptions = null;
                    closeScreen();
                }
                break;
            }
            case -2:
            case 56: {
                // Wraps the same way as the cursor in onKey, e.g. down from the last line returns
                // to 0.
                if (++subMenuIndex >= subMenuOptions.length) {
                    subMenuIndex = 0;
                }
                break;
            }
            case -1:
            case 50: {
                if (--subMenuIndex < 0) {
                    subMenuIndex = subMenuOptions.length - 1;
                }
                break;
            }
            default:
                break;
        }
    }

	/*
	 * Handles key input for three party menus: the equipment screen, the give-item menu shown for a
	 * party member, and the system menu. Each handler switches on a key code and on cursor or index
	 * fields, and those fields keep their values between key presses. Actions that change state take
	 * two passes. The first press shows a prompt through askConfirm. When a later press arrives
	 * with confirmed set, the action runs and the flag is cleared. Equipment moves between a member's
	 * slot array equipment and the static bags, and Item2.bagIndexOf on the item id picks the bag.
	 */
  // Equipment screen keys; cursor: 0 = party member, 1 = equipment slot, 2 = action menu, 3 = item list
  private void handleEquipmentKey(int keyCode)
  {
    MainMenu.helpLines = null;
    // Codes 50, 52, 53, 54 and 56 are the MIDP number keys 2, 4, 5, 6 and 8. Each is grouped with
    // a negative device key code that does the same thing.
    switch (keyCode) {
    // The right soft key backs out one focus level. From the member level it leaves the screen,
    // after filling menuOptions with the seven top-menu labels for onKey.
    case -7:
      if (this.cursor == 0) {
        Vector menu = new Vector();
        menu.addElement("状态");
        menu.addElement("内功");
        menu.addElement("物品");
        menu.addElement("任务");
        menu.addElement("见闻");
        menu.addElement("商店");
        menu.addElement("系统");
        int size = menu.size();
        this.menuOptions = new String[size];
        for (int i = 0; i < size; i++) {
          this.menuOptions[i] = (String)menu.elementAt(i);
        }
        this.memberCursor = 0;
        closeScreen();
        this.selectedMember = null;
        Fighter.releaseAll(this);
        return;
      }
      if (this.cursor == 1) {
        this.cursor = 0;
        this.itemIndex = 0;
        MainMenu.helpLines = null;
        return;
      }
      if (this.cursor == 2) {
        // The first label shows where the action menu was opened from: 更换装备 returns to the slot
        // grid and 替换装备 returns to the candidate list.
        if (this.menuOptions[0].equals("更换装备")) {
          this.cursor = 1;
        } else if (this.menuOptions[0].equals("替换装备")) {
          this.cursor = 3;
        }
        this.actionIndex = 0;
        this.menuOptions = null;
        return;
      }
      if (this.cursor == 3) {
        this.cursor = 1;
        this.candidateIndex = 0;
        MainMenu.helpLines = null;
        return;
      }
      break;
    case 53:
    case -5:
    case -6: if (this.cursor == 0) {
        this.cursor = 1;
        this.itemIndex = 0; return;
      }
      if (this.cursor == 1) {
        MainMenu.helpLines = null;
        // A filled slot opens the action menu on its first entry. An empty slot goes straight to
        // the candidate list when findItemsByLevel finds any item; otherwise the press does
        // nothing.
        if (this.selectedMember.equipment[this.itemIndex] != null) {
          this.cursor = 2;
          this.actionIndex = 0;
          buildMenu(0); return;
        }
        if (findItemsByLevel(this.selectedMember.slotTypes[this.itemIndex]).size() > 0) {
          this.cursor = 3;
          this.candidateIndex = 0; return;
        }
      } else if (this.cursor == 2) {
        if (this.menuOptions[this.actionIndex].equals("更换装备"))
        {
          if (findItemsByLevel(this.selectedMember.slotTypes[this.itemIndex]).size() > 0) {
            this.cursor = 3;
            this.candidateIndex = 0;
            return;
          }
          queueDialog("没有装备可以替换", null);
          return;
        }
        if (this.menuOptions[this.actionIndex].equals("卸下装备")) {
          Item2 item = this.selectedMember.equipment[this.itemIndex];

          // On the confirmed pass the item leaves slot equipment[itemIndex] and is appended to the bag
          // chosen by Item2.bagIndexOf, so it shows up again in candidate lists.
          if (!confirmed) {
            askConfirm("是否确定卸下 " + Item2.getName(item, item.id, instance) + " ?");
          } else {
            confirmed = false;
            this.selectedMember.equipment[this.itemIndex] = null;
            this.cursor = 1;
            this.candidateIndex = 0;
            Fighter.recalculate(this.selectedMember);
            int bagIndex = Item2.bagIndexOf(item.id, instance);
            Vector bag = bags[bagIndex];

            bag.addElement(item);
          }
          return;
        }
        if (this.menuOptions[this.actionIndex].equals("替换装备")) {
          Item2 item = (Item2)findItemsByLevel(this.selectedMember.slotTypes[this.itemIndex]).elementAt(this.candidateIndex);

          // Equipping is refused when the member's level is below the item's Item2.getRequiredLevel, e.g. 5
          // against 8. The message is queued before any prompt is shown.
          if (this.selectedMember.level < Item2.getRequiredLevel(item.id, instance))
          {
            queueDialog("角色等级" + this.selectedMember.level + "物品等级" + Item2.getRequiredLevel(item.id, instance) + ",等级不足，无法装备", null);
            return;
          }
          Item2 equipped = this.selectedMember.equipment[this.itemIndex];

          String prompt = "是否确定 为 " + describeUnit(this.selectedMember, true) + " 装备 " + Item2.getName(item, item.id, instance) + " ?";
          if (equipped != null)
          {
            prompt += " 将替换原先已有装备";
          }

          if (!confirmed) {
            askConfirm(prompt);
          } else {
            confirmed = false;
            equipItem(this.selectedMember, item);
            // After equipping, focus stays in the candidate list while items for this slot remain,
            // and otherwise falls back to the slot grid.
            if (findItemsByLevel(this.selectedMember.slotTypes[this.itemIndex]).size() > 0) {
              this.cursor = 3;
              this.candidateIndex = 0;
            } else {
              this.candidateIndex = 0;
              this.cursor = 1;
            }
          }
          return;
        }
        if (this.menuOptions[this.actionIndex].equals("丢弃装备")) {
          Item2 item = (Item2)findItemsByLevel(this.selectedMember.slotTypes[this.itemIndex]).elementAt(this.candidateIndex);
          if (!confirmed) {
            askConfirm("是否确定丢弃 " + Item2.getName(item, item.id, instance) + " ?");
          }
          else {
            confirmed = false;
            // The selected candidate is removed from its bag, so the list shrinks. The selection
            // restarts at 0, or focus returns to the grid when the list is empty.
            bags[Item2.bagIndexOf(item.id, this)].removeElement(item);
            if (findItemsByLevel(this.selectedMember.slotTypes[this.itemIndex]).size() > 0) {
              this.candidateIndex = 0;
              this.cursor = 3;
            } else {
              this.actionIndex = 0;
              this.cursor = 1;
            }
            Fighter.recalculate(this.selectedMember);
          }
          return;
        }
        if (this.menuOptions[this.actionIndex].equals("升级宝物"))
        {
          Item2 item;
          // When the menu starts with 替换装备, the target is the highlighted candidate; otherwise it
          // is the equipped item.
          if (this.menuOptions[0].equals("替换装备"))
            item = (Item2)findItemsByLevel(this.selectedMember.slotTypes[this.itemIndex]).elementAt(this.candidateIndex);
          else {
            item = this.selectedMember.equipment[this.itemIndex];
          }
          // The upgrade level is the number of soul items stored in item.subItems. Level 0 costs 15,
          // level 1 costs 25, and level 2 is the cap.
          int level = item.subItems.size();
          if (level >= 2) {
            queueDialog("宝物已达到满级", null);
            return;
          }
          // soul items (id 400) needed per upgrade level
          int[] costs = { 15, 25 };
          if (!hasItem(400, costs[level])) {
            queueDialog("升级此宝物需要" + costs[level] + "个武魂", null);
            return;
          }
          if (!confirmed) {
            askConfirm("是否升级宝物 " + 
              Item2.getName(item, item.id, instance) + " ?需要'武魂'" + costs[level] + "个。");
          }
          else
          {
            confirmed = false;
            // On confirmation, spendItem runs once per unit of cost on the first id-400 item in
            // bag 4. That same object is then added to item.subItems, raising the level by one. For
            // example, level 0 calls it 15 times and ends at level 1.
            Item2 soul = findItem(bags[4], 400);
            for (short count = 0; count < costs[level]; count = (short)(count + 1)) spendItem(soul);
            item.subItems.addElement(soul);
            Fighter.recalculate(this.selectedMember);
            queueDialog("升级宝物成功", null);
          }
          return;
        }
      } else if (this.cursor == 3) {
        buildMenu(1);
        this.cursor = 2;
        this.actionIndex = 0;
      }
      break;
    case 52:
    // At member level, left and up both step to the previous party member with wraparound and
    // rebuild flyAnim from that member's kind.
    case -3: if (this.cursor == 0) {
        this.memberCursor -= 1;
        if (this.memberCursor < 0) {
          this.memberCursor = (this.party.size() - 1);
        }
        this.selectedMember = ((Fighter)this.party.elementAt(this.memberCursor));
        this.flyAnim = Fighter.loadPortrait(this.selectedMember.kind, this); return;
      }
      if (this.cursor == 1) {
        // Left swaps within the pairs 0/1 and 2/3 and moves 4, 5 and 6 down by one. Right runs
        // 0→1, 2→3, 4→5→6 and wraps 6 to 0.
        if ((this.itemIndex == 0) || (this.itemIndex == 2)) {
          this.itemIndex += 1;
        } else if ((this.itemIndex == 1) || (this.itemIndex >= 3)) {
          this.itemIndex -= 1;
        }
        MainMenu.helpLines = null; return;
      }
      if (this.cursor == 2) {
        // In the action menu and the candidate list, left and up wrap to the last entry when the
        // index drops below 0.
        this.actionIndex -= 1;
        if (this.actionIndex < 0) {
          this.actionIndex = (this.menuOptions.length - 1);
        } else { return;
        }
      } else if (this.cursor == 3) {
        this.candidateIndex -= 1;
        if (this.candidateIndex < 0) {
          this.candidateIndex = (findItemsByLevel(this.selectedMember.slotTypes[this.itemIndex]).size() - 1);
        } else { return;
        }
      }
      break;
    case 54:
    case -4: if (this.cursor == 0) {
        this.memberCursor += 1;
        if (this.memberCursor >= this.party.size()) {
          this.memberCursor = 0;
        }
        this.selectedMember = ((Fighter)this.party.elementAt(this.memberCursor));
        this.flyAnim = Fighter.loadPortrait(this.selectedMember.kind, this); return;
      }
      if (this.cursor == 1) {
        if ((this.itemIndex == 0) || (this.itemIndex == 2) || (this.itemIndex == 4) || (this.itemIndex == 5)) {
          this.itemIndex += 1;
        } else if ((this.itemIndex == 1) || (this.itemIndex == 3)) {
          this.itemIndex -= 1;
        } else if (this.itemIndex == 6) {
          this.itemIndex = 0;
        }
        MainMenu.helpLines = null; return;
      }
      if (this.cursor == 2) {
        this.actionIndex += 1;
        if (this.actionIndex >= this.menuOptions.length) {
          this.actionIndex = 0; return;
        }
      } else if (this.cursor == 3) {
        this.candidateIndex += 1;
        if (this.candidateIndex >= findItemsByLevel(this.selectedMember.slotTypes[this.itemIndex]).size()) {
          this.candidateIndex = 0; return;
        }
      }
      break;
    case 50:
    case -1: if (this.cursor == 0) {
        this.memberCursor -= 1;
        if (this.memberCursor < 0) {
          this.memberCursor = (this.party.size() - 1);
        }
        this.selectedMember = ((Fighter)this.party.elementAt(this.memberCursor));
        this.flyAnim = Fighter.loadPortrait(this.selectedMember.kind, this); return;
      }
      if (this.cursor == 1) {
        // Up sends 0 and 1 to 6, moves 2, 3 and 5 up two, and sends both 4 and 6 to 3. For
        // example, 5 becomes 3.
        if ((this.itemIndex == 0) || (this.itemIndex == 1)) {
          this.itemIndex = 6;
        } else if ((this.itemIndex == 2) || (this.itemIndex == 3) || (this.itemIndex == 5)) {
          this.itemIndex -= 2;
        } else if (this.itemIndex == 6) {
          this.itemIndex -= 3;
        } else if (this.itemIndex == 4) {
          this.itemIndex -= 1;
        }
        MainMenu.helpLines = null; return;
      }
      if (this.cursor == 2) {
        this.actionIndex -= 1;
        if (this.actionIndex < 0) {
          this.actionIndex = (this.menuOptions.length - 1);
        } else { return;
        }
      } else if (this.cursor == 3) {
        // Up and down in the candidate list move by 5 and clamp instead of wrapping. For example,
        // with 12 candidates, index 9 moved down becomes 14 and is clamped to 11.
        this.candidateIndex -= 5;
        if (this.candidateIndex < 0) {
          this.candidateIndex = 0; return;
        }
      }
      break;
    case 56:
    // Down at member level enters the slot grid, the same as the confirm keys.
    case -2: if (this.cursor == 0) {
        this.cursor = 1;
        this.itemIndex = 0; return;
      }
      if (this.cursor == 1) {
        // Down moves 0, 1 and 2 down two, moves 3 to 4, and wraps 4 to 6 back to 0.
        if ((this.itemIndex == 0) || (this.itemIndex == 1) || (this.itemIndex == 2)) {
          this.itemIndex += 2;
        } else if (this.itemIndex == 3) {
          this.itemIndex += 1;
        } else if (this.itemIndex >= 4) {
          this.itemIndex = 0;
        }
        MainMenu.helpLines = null; return;
      }
      if (this.cursor == 2) {
        this.actionIndex += 1;
        if (this.actionIndex >= this.menuOptions.length) {
          this.actionIndex = 0; return;
        }
      } else if (this.cursor == 3) {
        this.candidateIndex += 5;
        if (this.candidateIndex >= findItemsByLevel(this.selectedMember.slotTypes[this.itemIndex]).size()) {
          this.candidateIndex = (findItemsByLevel(this.selectedMember.slotTypes[this.itemIndex]).size() - 1);
        } else { return;
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Builds a new Vector of the party members whose available flag is set, in party order. An empty party
   * gives an empty Vector.
   */
  final Vector getActivePlayers()
  {
    Vector result = new Vector();

    for (byte index = 0; index < this.party.size(); ) {
      Fighter member;
      if ((member = (Fighter)this.party.elementAt(index)).available) {
        result.addElement(member);
      }
      index = (byte)(index + 1);
    }

    return result;
  }

  /**
   * Drops the frames array and requests garbage collection, then resets the cursor and closes the
   * screen. It runs after an item is used or equipped from the give-item menu.
   */
  private void closeGiveMenu() {
    this.frames = null;
    System.gc();
    this.cursor = 0;
    closeScreen();
  }

  /**
   * Returns false for a null member or item, or when Item2.isEquipment rejects the id. Items flagged by
   * Item2.isRestricted must also pass Fighter.fits for the base type from Fighter.baseKind(kind).
   * Past those checks it returns true whatever the final Fighter.fits call gives.
   */
  private boolean canEquip(Fighter member, Item2 item)
  {
    if ((member == null) || (item == null)) return false;
    if (!Item2.isEquipment(item.id, this)) {
      return false;
    }
    if (Item2.isRestricted(item.id, this)) {
      int bagIndex = Item2.bagIndexOf(item.id, this);
      int baseType = Fighter.baseKind(member.kind);
      if (!Fighter.fits(item, bagIndex, baseType)) return false;
    }
    int bagIndex = Item2.bagIndexOf(item.id, this);
    if (Fighter.fits(item, bagIndex, member.kind)) return true;
    return true;
  }

  // Keys on the give-item menu shown for a party member
  private void handleSubMenuKey(int keyCode) { switch (keyCode) {
    case 56:
    case -2:
      subMenuIndex += 1; if (subMenuIndex >= this.subMenuOptions.length) { subMenuIndex = 0; return; } break;
    case 50:
    case -1:
      subMenuIndex -= 1; if (subMenuIndex < 0) { subMenuIndex = (this.subMenuOptions.length - 1); return; } break;
    case -7:
      clearSubMenu();
      break;
    case 53:
    case -5:
    case -6:
      String choice;
      if ((choice = this.subMenuOptions[subMenuIndex]).equals("状态属性")) {
        // The cursor value from before openStatus is stored in memberCursor.
        int previousCursor = this.cursor;
        openStatus();
        this.memberCursor = previousCursor;
      }
      else if (choice.equals("取消")) {
        clearSubMenu();
      }
      else if (choice.equals("给予使用"))
      {
        if (confirmed) {
          confirmed = false;
          // Only item id 8 may be used on a member whose alive flag is false. After that check, id
          // 1000 is refused.
          if ((this.subScreen.item.id != 8) && (!this.currentTarget.alive)) {
            queueDialog("死亡角色不能使用", null);
            break;
          }
          if (this.subScreen.item.id == 1000) {
            queueDialog("云光灵石只可用来升级守护，不可以使用", null);
            break;
          }
          // Bag 9 items teach the skill whose id is the item id minus 900 plus 15, so item 905
          // teaches skill 20. This proceeds only while skillCount is below 30 and skillsLocked is false.
          if (Item2.bagIndexOf(this.subScreen.item.id, this) == 9)
          {
            if ((this.currentTarget.skillCount < 30) && (!this.currentTarget.skillsLocked)) {
              int skillId = this.subScreen.item.id - 900 + 15;
              if (Fighter.hasSkill(this.currentTarget, skillId)) {
                addLine("已有此技能！");
              } else if (this.currentTarget.skillCount == 30) {
                log.addElement("" + screenState + "@0");
                currentSkillRow = 0;
                screenState = 13;
                queueDialog("特技已满，请选择替换", null);
              }
              else
              {
                String message;
                // Fighter.grant(currentTarget, skillId, 1) decides whether the skill was learned. Only then is
                // the item passed to spendItem.
                if (Fighter.grant(this.currentTarget, skillId, 1)) {
                  message = describeUnit(this.currentTarget, true) + " 已经学会 " + SkillText.nameOf(skillId, this);
                  // When spendItem returns true, an empty bag resets subScreen's selection
                  // fields. Otherwise index steps back one, not below 0, before subScreen.refresh() is
                  // called.
                  if (spendItem(this.subScreen.item)) {
                    int bagIndex = Item2.bagIndexOf(this.subScreen.item.id, this);
                    if (bags[bagIndex].size() <= 0) {
                      this.subScreen.refresh();
                      this.subScreen.tab = 0;
                      this.subScreen.index = 0;
                      this.subScreen.entries = null;
                    } else {
                      this.subScreen.index -= 1;
                      if (this.subScreen.index < 0) this.subScreen.index = 0;
                      this.subScreen.refresh();
                    }
                  }
                }
                else {
                  message = "已经拥有此特技";
                }
                clearSubMenu();
                closeGiveMenu();
                addLine(message);
              }
            }
          } else {
            // Other items are applied through Item2.use with currentTarget as the only target.
            Fighter[] targets = { this.currentTarget };
            Item2.use(this.subScreen.item, this, targets);
            if (spendItem(this.subScreen.item)) {
              int bagIndex = Item2.bagIndexOf(this.subScreen.item.id, this);
              int remaining = bags[bagIndex].size();
              this.subScreen.entries = null;
              if (remaining <= 0) {
                this.subScreen.refresh();
                this.subScreen.tab = 0;
                this.subScreen.index = 0;
              } else {
                this.subScreen.index -= 1;
                if (this.subScreen.index < 0) this.subScreen.index = 0;
                this.subScreen.refresh();
              }
            }
          }
          clearSubMenu();
          closeGiveMenu();
        } else {
          // The first-pass prompt says "learn" for bag 9 and "use" for other bags.
          if (Item2.bagIndexOf(this.subScreen.item.id, this) != 9) {
            askConfirm("是否确定对 " + describeUnit(this.currentTarget, true) + 
              " 使用 " + 
              Item2.getName(this.subScreen.item, this.subScreen.item.id, this) + 
              " ?");
          } else {
            askConfirm("是否确定让 " + describeUnit(this.currentTarget, true) + " 学习 " + 
              Item2.getName(this.subScreen.item, this.subScreen.item.id, this) + " ?");
          }

        }

      }
      else if (choice.equals("给予装备"))
      {
        Item2 item = this.subScreen.item;
        if (!canEquip(this.currentTarget, item)) {
          addLine("不可装备");
          break;
        }
        // Fighter.indexFor gives the slot for the item's bag; a result of -2 falls back to the selected
        // itemIndex. The prompt also names the item being replaced.
        int slot = Fighter.indexFor(item, Item2.bagIndexOf(item.id, this));
        if (slot == -2) slot = this.itemIndex;
        Item2 equipped = this.currentTarget.equipment[slot];

        String prompt = "是否确定 为 " + describeUnit(this.currentTarget, true) + " 装备 " + 
          Item2.getName(item, item.id, this) + " ?";
        if (equipped != null)
          prompt = prompt + " 将替换原先已有装备" + Item2.getName(equipped, equipped.id, this);
        if (!confirmed) {
          // The level check runs only on the first pass, so an item that is too high never gets a
          // prompt.
          if (Item2.getRequiredLevel(item.id, this) > this.currentTarget.level)
          {
            queueDialog("等级不足，无法使用此装备", null);
          } else {
            askConfirm(prompt);
          }
        }
        else {
          this.subScreen.entries = null;
          confirmed = false;
          equipItem(this.currentTarget, this.subScreen.item);
          int bagIndex = Item2.bagIndexOf(this.subScreen.item.id, this);
          Vector bag = bags[bagIndex];

          // The bag size is read after equipItem runs, and it decides whether subScreen's
          // selection is reset or stepped back.
          int remaining = bag.size();
          clearSubMenu();
          closeGiveMenu();
          if (remaining <= 0) {
            this.subScreen.refresh();
            this.subScreen.tab = 0;
            this.subScreen.index = 0;
            this.subScreen.entries = null;
          } else {
            this.subScreen.index -= 1;
            if (this.subScreen.index < 0) this.subScreen.index = 0;
            this.subScreen.refresh();
          }
        }
      }
      break;
    default:
      break;
    }
  }

  private void clearSubMenu()
  {
    closeScreen();
    this.subMenuOptions = null;
  }

  // System menu: 0 = save, 1 = settings, 2 = quit, 3 = help
  private void handleSystemMenuKey(int keyCode) { switch (keyCode) {
    case 56:
    case -2:
      this.cursor += 1; if (this.cursor >= 4) { this.cursor = 0; return; } break;
    case 50:
    case -1:
      this.cursor -= 1; if (this.cursor < 0) { this.cursor = 3; return; }
      break;
    case -7:
      this.cursor = 0;
      closeScreen();
      break;
    case 53:
    case -5:
    case -6:
      if (this.cursor == 0) {
        // Saving appends the current screenState to log as "<state>@0", switches to screen 122 and
        // shows a hint about the quick-save key.
        log.addElement("" + screenState + "@0");
        screenState = 122;
        addLine("在普通状态下，可按※号键直接存储，存储于第三个存档");
        return;
      }
      if (this.cursor == 1) {
        MainMenu.openSettings(screenState);
        return;
      }
      if (this.cursor == 2) {
        if (!confirmed) {
          askConfirm("是否确定退出游戏？");
        }
        else {
          // Confirmed quit releases resources, sets screen.nextState to 1 and both screen.returnState and
          // screenState to 21, then calls screen.changeScreen().
          confirmed = false;
          release();
          screen.nextState = 1;
          screen.returnState = 21;
          screenState = 21;
          screen.changeScreen();
        } return;
      }
      if (this.cursor != 3) break;
      MainMenu.showHelp(screen);
      break;
    default:
      break;
    }
  }

	/*
	 * Handles key presses for several modal sub-screens: skill replacement, text playback, paid-reward
	 * claiming, save slots, battle loot draws, companion summoning and skill-tree upgrades. It also
	 * formats clock text for save labels. Each handler reads one key code and either moves a cursor
	 * held in an instance or static field, or performs an action and then closes screens and queues a
	 * dialog. Actions that use up an item call spendItem and then re-sync subScreen's tab, index and
	 * entries so the item list stays valid after a stack is used up. Confirmation-gated actions depend
	 * on confirmed: while it is false they only post a prompt through askConfirm, and they clear it
	 * before acting so each action needs its own confirmation.
	 */
    /**
     * Replaces the skill in the hero's currentSkillRow with one derived from the selected item
     * after a confirmation round; up and down wrap through the hero's skillCount rows, and cancel
     * closes three screen layers.
     */
    private void handleSkillSwap(int key) {
        switch (key) {
            case -7:
                closeScreen();
                closeScreen();
                closeScreen();
                return;
            case -6:
            case -5:
            case 53:
                {
                    int oldSkill = currentTarget.skills[currentSkillRow][0];
                    // Item ids from 900 map onto skill ids from 15, so item 903 gives skill 18.
                    int newSkill = subScreen.item.id - 900 + 15;

                    // The first press only shows a prompt naming the old and new skill; the swap
                    // happens on a press made while confirmed is true.
                    if (!confirmed) {
                        askConfirm(new StringBuffer().append("是否确定将 ")
                                .append(describeUnit(currentTarget, true)).append(" 的特技 ")
                                .append(SkillText.nameOf(oldSkill, this)).append(" 替换成 ")
                                .append(SkillText.nameOf(newSkill, this)).toString());
                        return;
                    }

                    confirmed = false;
                    currentTarget.skills[currentSkillRow][0] = newSkill;
                    // The second column is reset to 1 for the new skill, so the replaced skill's
                    // value there is not carried over.
                    currentTarget.skills[currentSkillRow][1] = 1;

                    closeScreen();
                    closeScreen();
                    closeScreen();

                    // When spendItem returns true the list is re-synced: an emptied bag sends the
                    // selection back to tab 0 and index 0, otherwise the index steps back by one
                    // (never below 0) so it still points inside the shorter list.
                    if (spendItem(subScreen.item)) {
                        int bag = Item2.bagIndexOf(subScreen.item.id, this);

                        if (bags[bag].size() <= 0) {
                            subScreen.refresh();
                            subScreen.tab = 0;
                            subScreen.index = 0;
                            subScreen.entries = null;
                        } else {
                            subScreen.index--;

                            if (subScreen.index < 0) {
                                subScreen.index = 0;
                            }

                            subScreen.refresh();
                        }
                    }

                    queueDialog("替换完成", null);
                    break;
                }
            case -2:
            case 56:
                // Down wraps past the last row to 0; with skillCount 3, row 2 goes to row 0.
                if (++currentSkillRow >= currentTarget.skillCount) {
                    currentSkillRow = 0;
                    return;
                }
                break;
            case -1:
            case 50:
                // Up from row 0 wraps to skillCount - 1.
                if (--currentSkillRow < 0) {
                    currentSkillRow = currentTarget.skillCount - 1;
                    return;
                }
                break;
            default:
                return;
        }
    }


    /**
     * On a key press, a presentation that has already reached its end is reset; otherwise text is
     * jumped to its end. onKeyReleased(key) runs in every case.
     */
    private void handleListEnd(int key) {
        // A 320-pixel-wide image counts as finished when stepCount reaches 330 -
        // GameCanvas.screenWidth, e.g. 90 on a 240-pixel screen.
        if (sprite != null && sprite.getWidth() == 320) {
            if (stepCount == 330 - GameCanvas.screenWidth) {
                resetState();
            }
        } else if (sprite != null && battleImage != null) {
            // With both sprite and battleImage present, the end point is stepCount
            // 32.
            if (stepCount == 32) {
                resetState();
            }
        } else if (tipAnim != null) {
            // An animation is finished when fadeY is its last frame index as given by
            // Animation.frameCount.
            if (fadeY == Animation.frameCount(tipAnim, fadeX) - 1) {
                resetState();
            }
        } else if (screenX == chargeNames.length - 1
                && (chargeNames.length != 1 && bubbleFrame == chargeNames[chargeNames.length - 1].length() - 2
                || chargeNames.length == 1 && bubbleFrame == chargeNames[0].length() - 1)) {
            resetState();
        } else {
            // jump to the end of the text
            screenX = chargeNames.length - 1;
            bubbleFrame = chargeNames[chargeNames.length - 1].length() - 2;

            // Lines are font height plus 5 pixels apart; a 320-pixel screen, chargeMax 200
            // and a 15-pixel font fit 120 / 20 = 6 lines.
            int lineHeight = GameCanvas.font.getHeight() + 5;
            int visibleLines = (GameCanvas.screenHeight - chargeMax) / lineHeight;

            // If the last line lies past the first page, screenY becomes the number of lines
            // before the last page; with 10 lines and 6 visible it becomes 4.
            if (screenX > visibleLines - 1) {
                screenY = chargeNames.length - visibleLines;
            }
        }

        onKeyReleased(key);
    }


    /**
     * Lets the player claim a reward slot once, and only if total spending reaches that slot's
     * threshold; each claim is saved at once.
     */
    private void handleRewardClaim(int key) {
        switch (key) {
            case -7:
                this.selectedRow = -1;
                optionTexts = null;
                detailTexts = null;
                MainMenu.helpIndex = 0;
                closeScreen();
                return;
            case -6:
            case -5:
            case 53:
                {
                    // selectedRow must already hold a slot from 0 to 4 here, because it indexes
                    // both arrays directly.
                    int choice = this.selectedRow;

                    if (giftStates[choice] == 1) {
                        queueDialog("抱歉！您已经领取了该奖励，谢谢！", null);
                        break;
                    }

                    // Spending is pendingCount times pageIndex; e.g. 3 payments of 10 give 30, which
                    // does not reach a threshold of 50.
                    if (ShopMenu.pendingCount * ShopMenu.pageIndex < Integer.parseInt(tipTexts[choice])) {
                        queueDialog("抱歉！您的消费未达到该奖励，谢谢支持！", null);
                        break;
                    }

                    // The mark is set before the grant and the save, so the saved state already
                    // records the claim.
                    giftStates[choice] = 1;

                    switch (choice) {
                        case 0:
                            // Slot 0 grants item ids 900 through 911, each in its default count.
                            for (byte i = 0; i < 12; i++) {
                                addItem(new Item2(this, i + 900, Item2.defaultCount(i + 900, this)));
                            }
                            break;
                        case 1:
                            addItem(new Item2(this, 116, Item2.defaultCount(116, this)));
                            addItem(new Item2(this, 215, Item2.defaultCount(215, this)));
                            addItem(new Item2(this, 316, Item2.defaultCount(316, this)));
                            break;
                        case 2:
                            addItem(new Item2(this, 1000, 20));

                            // If adding 2000 overflows into a negative value, prestige is set to
                            // 0.
                            if ((prestige += 2000) < 0) {
                                prestige = 0;
                            }

                            queueDialog(new StringBuffer().append("增加2000声望!当前为 ").append(prestige)
                                    .append("!").toString(), null);

                            charged = true;

                            // Stats are recomputed for every party member after the prestige
                            // change.
                            for (byte i = 0; i < party.size(); i++) {
                                Fighter.recalculate((Fighter) party.elementAt(i));
                            }
                            break;
                        default:
                            break;
                    }

                    // Saving with false right after the grant stores the reward and the claimed
                    // mark together; slots 3 and 4 get only the mark and the save.
                    new SaveTask(instance, screen).save(false);
                    queueDialog("该奖励领取成功，谢谢支持，已自动保存。", null);
                    return;
                }
            case -2:
            case 56:
                // Down has no upper clamp in this handler, while up stops at 0.
                MainMenu.helpIndex++;
                break;
            case -1:
            case 50:
                if (--MainMenu.helpIndex < 0) {
                    MainMenu.helpIndex = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Writes the game into saveSlot after confirmation and labels the slot with map name, date and
     * time; other keys cycle the slot through 0, 1, 2 with wrap-around, and cancel resets it to 0.
     */
    private void handleSaveSlot(int key) {
        // Runs on every key, so the list view starts at its top row after any input.
        MainMenu.animTick = 0;

        switch (key) {
            case -7:
                saveSlot = 0;
                closeScreen();
                return;
            case -6:
            case -5:
            case 53:
                {
                    if (!confirmed) {
                        askConfirm("存储游戏将会覆盖之前的进度，是否确定？");
                        return;
                    }

                    confirmed = false;

                    // screenState is put back after the save so the screen returns to the state it
                    // had before saving.
                    int savedState = screenState;
                    String info = "";

                    if (saveSlot == 0) {
                        info = new StringBuffer().append(info).append("存档一:/").toString();
                    } else if (saveSlot == 1) {
                        info = new StringBuffer().append(info).append("存档二:/").toString();
                    } else if (saveSlot == 2) {
                        info = new StringBuffer().append(info).append("自动存档:/").toString();
                    }

                    // The label is the slot prefix, then "&#", mapTitle, "/&  ", month-day, two
                    // spaces and hh:mm:ss.
                    String slotText = new StringBuffer().append(info).append("&#").append(mapTitle)
                            .append("/&  ").append(getDateText()).append("  ").append(getTimeText()).toString();
                    slotNames[saveSlot] = slotText;

                    // Passes true, whereas the reward screen saves with false.
                    new SaveTask(this, screen).save(true);

                    screenState = savedState;
                    queueDialog("存储完毕!", null);
                    break;
                }
            case -4:
            case -2:
            case 54:
            case 56:
                if (++saveSlot >= 3) {
                    saveSlot = 0;
                    return;
                }
                break;
            case -3:
            case -1:
            case 50:
            case 52:
                if (--saveSlot < 0) {
                    saveSlot = 2;
                    return;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Runs the battle loot screen: cancel leaves toward the event's exitTarget, confirm pays the
     * table cost and draws one reward before leaving toward winTarget, and the direction keys move
     * a cursor over a 3 by 3 grid.
     */
    private void handleBattleLoot(int key) {
        switch (key) {
            case -7:
                {
                    stepCount = 0;
                    effects = null;
                    effectImage = null;

                    closeScreen();

                    // The follow-up event is built before pendingCommand is released, because its
                    // target is read from pendingCommand.
                    Effect2 next = new Effect2(37, ((Effect2) pendingCommand).exitTarget);
                    releaseDialog(pendingCommand);
                    runScript(next);
                    return;
                }
            case -6:
            case -5:
            case 53:
                {
                    // The table's cost in row 0, column 0 is taken from silver before the draw.
                    silver -= battleDrops[((Effect2) pendingCommand).dropTable][0][0];

                    closeScreen();

                    int finished;
                    // an owned item that is in the table's unique list is rolled again
                    draw: do {
                        int table = ((Effect2) pendingCommand).dropTable;
                        // Roll = random value times the table's range / 100; a random value of 57
                        // and a range of 10 give 5.
                        byte roll = (byte) ((byte) Drawing.randomInt(random, 100) * battleDrops[table][0][2] / 100);
                        // When the full-restore flag is set, roll 0 is reserved and every list
                        // below is shifted up by one.
                        byte offset = (byte) (battleDrops[table][0][1] == 0 ? 0 : 1);

                        // Roll ranges follow the lists in order; with the flag set, 3 items, 2
                        // silver and 2 experience entries: 0 restores, 1–3 give items, 4–5 silver,
                        // 6–7 experience, and 8 or more give nothing.
                        if (roll == 0 && battleDrops[table][0][1] != 0) {
                            healParty();
                            addLine("恭喜您所有战斗成员状态全满");
                        } else if (roll < battleDrops[table][1].length + offset && battleDrops[table][1].length > 0) {
                            short itemId = battleDrops[table][1][roll - offset];

                            if (hasItem(itemId, 1) && battleDrops[table][4] != null) {
                                for (byte i = 0; i < battleDrops[table][4].length; i++) {
                                    if (itemId == battleDrops[table][4][i]) {
                                        finished = 0;
                                        continue draw;
                                    }
                                }
                            }

                            Item2 item = new Item2(this, itemId, Item2.defaultCount(itemId, this));
                            addItem(item);
                            addLine(new StringBuffer().append("恭喜您获得").append(Item2.getName(item, itemId, this))
                                    .toString());
                        } else if (roll < battleDrops[table][1].length + offset + battleDrops[table][2].length
                                && battleDrops[table][2].length > 0) {
                            // The index into row 2 removes the item count and the offset; in that
                            // example roll 5 gives silver entry 5 - 3 - 1 = 1.
                            short silverGain = battleDrops[table][2][roll - battleDrops[table][1].length - offset];
                            silver += silverGain;
                            addLine(new StringBuffer().append("恭喜您获得").append(silverGain)
                                    .append("银两").toString());
                        } else if (roll < battleDrops[table][1].length + offset + battleDrops[table][2].length
                                + battleDrops[table][3].length
                                && battleDrops[table][3].length > 0) {
                            short percent = battleDrops[table][3][roll - battleDrops[table][2].length
                                    - battleDrops[table][1].length - offset];
                            grantToMembers(percent, false);

                            // A percentage of 100 is reported as a level gain for all members.
                            if (percent == 100) {
                                addLine("恭喜您所有战斗成员提升一级");
                            } else {
                                addLine(new StringBuffer().append("恭喜您获得").append(percent)
                                        .append("%的经验").toString());
                            }

                            // Set only when experience was granted.
                            musicOn = true;
                        }

                        // Skipped by the continue above, which leaves finished at 0, so the loop
                        // draws again.
                        finished = 1;
                    } while (finished == 0);

                    stepCount = 0;
                    effects = null;
                    effectImage = null;

                    Effect2 next = new Effect2(37, ((Effect2) pendingCommand).winTarget);
                    releaseDialog(pendingCommand);
                    runScript(next);
                    break;
                }
            case -4:
            case 54:
                // Right from the last column wraps to the first column of the same row, e.g. 5
                // becomes 3.
                if (cursor % 3 == 2) {
                    cursor -= 2;
                    return;
                }
                cursor++;
                return;
            case -3:
            case 52:
                // Left from the first column wraps to the last column, e.g. 3 becomes 5.
                if (cursor % 3 == 0) {
                    cursor += 2;
                    return;
                }
                cursor--;
                return;
            case -2:
            case 56:
                // Down adds a row; from the bottom row, cursor % 3 moves to the top row, e.g. 7
                // becomes 1.
                if (cursor <= 5) {
                    cursor += 3;
                    return;
                }
                cursor %= 3;
                return;
            case -1:
            case 50:
                // Up from the top row jumps to the bottom row, e.g. 1 becomes 7.
                if (cursor <= 2) {
                    cursor += 6;
                    return;
                }
                cursor -= 3;
                return;
            default:
                break;
        }
    }


    /**
     * Calendar months start at 0, so 1 is added; the result is month-day without zero padding,
     * such as "3-9".
     */
    public static String getDateText() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        StringBuffer buffer = new StringBuffer();
        buffer.append(month).append("-").append(day);

        return buffer.toString();
    }


    /**
     * Builds a zero-padded 24-hour hh:mm:ss string from Calendar's 12-hour fields.
     */
    public static String getTimeText() {
        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // AM_PM 1 means afternoon, so 3 PM becomes 15; at noon HOUR is 0 and the result is 12.
        int hours = calendar.get(Calendar.AM_PM) == Calendar.PM ? hour + 12 : hour;

        StringBuffer buffer = new StringBuffer();
        buffer.append(hours < 10 ? "0" : "").append(hours).append(":");
        buffer.append(minute < 10 ? "0" : "").append(minute).append(":");
        buffer.append(second < 10 ? "0" : "").append(second);

        return buffer.toString();
    }


    /**
     * Summons the companion at cursor in exchange for one item 403, after confirmation, and adds
     * it to the party; direction keys move the cursor within 0 to 3 and post that companion's
     * description.
     */
    private void handleSummon(int key) {
        switch (key) {
            case -7:
                closeScreen();
                MainMenu.helpLines = null;
                return;
            case -6:
            case -5:
            case 53:
                {
                    String[] names = {"骆伯涵", "花太乙", "林小云", "风羽"};

                    // Each companion can be summoned only once.
                    if (companions[cursor][1] == 1) {
                        addLine(new StringBuffer().append(names[cursor]).append("已经被召唤").toString());
                        return;
                    }

                    if (!hasItem(403, 1)) {
                        addLine("您还没有获得妖王令");
                        return;
                    }

                    if (!confirmed) {
                        askConfirm(new StringBuffer().append("即将召唤").append(names[cursor])
                                .append(",将消耗一枚妖王令，是否确定？").toString());
                        return;
                    }

                    confirmed = false;

                    companions[cursor][1] = 1;

                    Fighter member = new Fighter(this, companions[cursor][0]);
                    // The new member starts at the level of the first party member.
                    Fighter.setLevel(member, ((Fighter) party.elementAt(0)).level, false);

                    for (byte i = 0; i < 4; i++) {
                        // Sets the four flags for the member's class, numbered i + member.kind * 4;
                        // class 2 gets flags 8 to 11.
                        Fighter.grant(member, i + (member.kind << 2), 1);
                    }

                    // With three or more active players, the newcomer joins inactive.
                    if (getActivePlayers().size() >= 3) {
                        member.available = false;
                    }

                    party.addElement(member);

                    Item2 item = subScreen.item;
                    // The used item goes through spendItem, and the list selection is then
                    // re-synced in the same way as after a skill swap.
                    if (instance.spendItem(item)) {
                        int bag = Item2.bagIndexOf(item.id, instance);

                        if (bags[bag].size() <= 0) {
                            subScreen.refresh();
                            subScreen.tab = 0;
                            subScreen.index = 0;
                            subScreen.entries = null;
                        } else {
                            subScreen.index--;

                            if (subScreen.index < 0) {
                                subScreen.index = 0;
                            }

                            subScreen.refresh();
                        }
                    }

                    queueDialog(new StringBuffer().append("召唤完毕，").append(names[cursor])
                            .append("加入队伍").toString(), null);
                    break;
                }
            case -4:
            case -2:
            case 54:
            case 56:
                cursor++;
                if (cursor == 4) {
                    cursor--;
                }

                // Scroll is reset before the new description is posted, so it shows from its
                // beginning.
                resetScroll();
                addLine(MainMenu.helpLines[cursor]);
                return;
            case -3:
            case -1:
            case 50:
            case 52:
                cursor--;
                if (cursor < 0) {
                    cursor = 0;
                }

                resetScroll();
                addLine(MainMenu.helpLines[cursor]);
                return;
            default:
                break;
        }
    }


    /**
     * Two-level skill tree: with cursor 0 the keys pick a party member and confirm enters node
     * selection (cursor 1), where confirm spends soul items (id 400) to raise the selected node by
     * one level.
     */
    private void handleSkillTree(int key) {
        // Cleared on every key so that descriptions are rebuilt for the new selection.
        MainMenu.helpLines = null;
        MainMenu.helpIndex = 0;

        switch (key) {
            case -7:
                if (cursor == 0) {
                    closeScreen();
                    memberCursor = 0;
                    selectedMember = null;
                    return;
                }
                if (cursor == 1) {
                    cursor = 0;
                    itemIndex = 0;
                    return;
                }
                break;
            case -6:
            case -5:
            case 53:
                if (cursor == 0) {
                    cursor = 1;
                    itemIndex = 0;
                    return;
                }
                if (cursor == 1) {
                    // Only roles below skillNodes.length have a tree.
                    if (selectedMember.kind >= skillNodes.length) {
                        instance.addLine("此角色无法使用技能树功能");
                        return;
                    }

                    SkillNode node = skillNodes[selectedMember.kind][itemIndex];

                    // The node's skill must already be learned.
                    if (!Fighter.hasSkill(selectedMember, node.skillId)) {
                        queueDialog(new StringBuffer().append("尚未获得技能")
                                .append(SkillText.nameOf(node.skillId, this)).toString(), null);
                        return;
                    }

                    // Cost grows with the node's level: at level 2 it is 5 * 3 = 15.
                    int cost = 5 * (node.level + 1);

                    if (!hasItem(400, cost)) {
                        // Without enough items the shop opens if purchasing is allowed; otherwise
                        // it opens only if chargeId is positive or the stored "jqid" + chargeId
                        // value is "true", and in all other cases a shortage message shows the
                        // cost.
                        if (screen.canPurchase) {
                            ShopMenu.exitShop();
                            return;
                        }

                        int chargeId = ShopMenu.saveCounter;
                        String unlocked = Drawing.readRecord(new StringBuffer().append(GameCanvas.recordPrefix)
                                .append("jqid").append(chargeId).toString());

                        if (chargeId <= 0 && (unlocked == null || !unlocked.equals("true"))) {
                            queueDialog(new StringBuffer().append("武魂不足,需要").append(cost)
                                    .append("个").toString(), null);
                            return;
                        }

                        ShopMenu.exitShop();
                        return;
                    }

                    // At maxLevel nothing happens and no items are spent.
                    if (node.level < node.maxLevel) {
                        node.level++;

                        Item2 soul = findItem(bags[4], 400);
                        // spendItem is called once per unit of cost on the soul stack found in
                        // bags[4].
                        for (short i = 0; i < cost; i++) {
                            spendItem(soul);
                        }

                        // A node with skillId -1 raises no skill.
                        if (node.skillId != -1) {
                            Fighter.upgradeSkill(selectedMember, node.skillId);
                        }

                        queueDialog(new StringBuffer().append(node.name).append("提升一级成功").toString(), null);

                        MainMenu.helpLines = null;

                        // Stats are recalculated so that the new level takes effect.
                        Fighter.recalculate(selectedMember);
                    }
                }
                break;
            case -4:
            case 54:
                if (cursor == 0) {
                    memberCursor++;

                    // The member index is clamped to the party range and does not wrap.
                    if (memberCursor >= party.size()) {
                        memberCursor = party.size() - 1;
                    }

                    selectedMember = (Fighter) party.elementAt(memberCursor);
                    return;
                }
                if (cursor == 1) {
                    itemIndex++;

                    if (itemIndex >= skillNodes[selectedMember.kind].length) {
                        itemIndex = skillNodes[selectedMember.kind].length - 1;
                        return;
                    }
                }
                break;
            case -3:
            case 52:
                if (cursor == 0) {
                    memberCursor--;

                    if (memberCursor < 0) {
                        memberCursor = 0;
                    }

                    selectedMember = (Fighter) party.elementAt(memberCursor);
                    return;
                }
                if (cursor == 1) {
                    itemIndex--;

                    if (itemIndex < 0) {
                        itemIndex = 0;
                        return;
                    }
                }
                break;
            case -2:
            case 56:
                if (cursor == 0) {
                    memberCursor++;

                    if (memberCursor >= party.size()) {
                        memberCursor = party.size() - 1;
                    }

                    selectedMember = (Fighter) party.elementAt(memberCursor);
                    return;
                }
                if (cursor == 1) {
                    // Up and down move the node index by 3; e.g. node 4 goes to 7, or to the last
                    // node if there are fewer.
                    itemIndex += 3;

                    if (itemIndex >= skillNodes[selectedMember.kind].length) {
                        itemIndex = skillNodes[selectedMember.kind].length - 1;
                        return;
                    }
                }
                break;
            case -1:
            case 50:
                if (cursor == 0) {
                    memberCursor--;

                    if (memberCursor < 0) {
                        memberCursor = 0;
                    }

                    selectedMember = (Fighter) party.elementAt(memberCursor);
                    return;
                }
                if (cursor == 1) {
                    itemIndex -= 3;

                    if (itemIndex < 0) {
                        itemIndex = 0;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Sets speechTick from the reveal state of the current wrapped line: 75 while speechChars has not
     * reached the line's length, and 99 once it has; a speechBoxOpening below 5 is first raised to 5,
     * and that call changes nothing else.
     */
    final void updateStatus() {
        if (speechBoxOpening < 5) {
            speechBoxOpening = 5;
            return;
        }

        int length = speechLines[speechLine].length();
        if (speechChars != length) {
            speechTick = 75;
            return;
        }

        speechTick = 99;
    }

	/*
	 * Runs the overworld screen: it moves the hero with the keypad, tests each step for collisions,
	 * scrolls the map camera and dispatches the menu, save and script keys. handleKey asks canMoveTo
	 * whether a step is clear. canMoveTo checks other units, then scene items, then map tiles through
	 * collidesTiles. A clear step calls one scroll method, and the hero's x/y then shift by however
	 * much mapX/mapY actually changed. The scroll methods share scrollX/scrollY,
	 * camRight/camBottom, targetX/targetY and screenBuffer, and they redraw only the tile column or row that a scroll
	 * newly exposes.
	 */
	/**
	 * Value 2 lets the hero pass tiles whose flag is 1 (see collidesTiles).
	 */
	int moveMode;

	// 地图卷动：后台缓冲按环形方式使用，camRight/camBottom 为环形起点，只重绘新露出的一列或一行
	final void scrollLeft(int pixels) {
		int tile = TileMap.tileWidth;
		this.mapX -= pixels;
		// Moving past the left world edge is undone at once, so mapX never goes negative.
		if (mapX < 0) {
			this.mapX += pixels;
			return;
		}
		Rect rect = Animation.boundsOf(spriteFor(hero), hero.animSeq, hero.frame);
		// Stops when the hero's bounds would enter the left margin of one tile plus the
		// half-difference. With 16-pixel tiles, 8 columns and a 176-pixel screen, (128 - 176) >> 1
		// = -24, so the limit is -8.
		if (this.mapX + rect.x < tile + (tileCols * tile - GameCanvas.screenWidth >> 1)) {
			this.mapX += pixels;
			return;
		}
		clampCamera();
		int left;
		// left is the camera's left edge; the buffer only scrolls while that edge is inside the
		// map by at least one tile, otherwise just mapX moves.
		if ((left = mapX - tileCols * tile / 2) >= tile && left < tileMap.cols * tile - tileCols * tile - tile) {
			int offset;
			// When the shifted offset passes (screen width - viewport width) / 2, a new column is
			// needed on the left.
			if ((offset = this.targetX + pixels) > (GameCanvas.screenWidth - tileCols * tile) / 2) {
				int col;
				// At column 0 there is nothing further left, so targetX stays put and the method
				// returns.
				if ((col = scrollX - 1) >= 0) {
					this.scrollX = col;
					this.camRight--;
					if (this.camRight < 0) {
						this.camRight = (viewCols - 1);
					}
					Graphics graphics = screenBuffer.getGraphics();
					// The single-pass loops fill buffer column camRight. Rows above camBottom hold the
					// view's later map rows (j + scrollY + viewRows - camBottom), and rows from camBottom
					// hold scrollY onward.
					for (int i = 0; i <= 0; i++) {
						for (int j = 0; j < this.camBottom; j++) {// 整个View高度
							// Since i is always 0 here, every cell is filled black before its tile
							// is drawn.
							if (i == 0 || j == TileMap.tileWidth) {
								graphics.setColor(0);
								graphics.fillRoundRect(this.camRight * TileMap.tileWidth, j * TileMap.tileHeight, TileMap.tileWidth, TileMap.tileHeight, 0, 0);
							}
							this.tileMap.drawTile(graphics, this.camRight * TileMap.tileWidth, j * TileMap.tileHeight, scrollX, j + scrollY + (viewRows - camBottom));
						}
					}
					for (int i = 0; i <= 0; i++) {
						for (int j = this.camBottom; j < viewRows; j++) {// 整个View高度
							if (i == 0 || j == TileMap.tileWidth) {
								graphics.setColor(0);
								graphics.fillRoundRect(this.camRight * TileMap.tileWidth, j * TileMap.tileHeight, TileMap.tileWidth, TileMap.tileHeight, 0, 0);
							}
							this.tileMap.drawTile(graphics, this.camRight * TileMap.tileWidth, j * TileMap.tileHeight, scrollX, j - camBottom + scrollY);
						}
					}
					// The buffer moves back one tile to make room for the new column. For example,
					// offset -22 with 16-pixel tiles gives targetX -38.
					this.targetX = (offset - tile);
				}
				return;
			}
			this.targetX = offset;
		}
	}

	final void scrollUp(int pixels) {
		int tile = TileMap.tileHeight;
		this.mapY -= pixels;
		if (mapY < 0) {
			this.mapY += pixels;
			return;
		}
		Rect rect = Animation.boundsOf(spriteFor(hero), hero.animSeq, hero.frame);
		// Same margin test as scrollLeft, applied to the top edge of the hero's bounds.
		if (this.mapY + rect.y < tile + (tileRows * tile - GameCanvas.screenHeight >> 1)) {
			this.mapY += pixels;
			return;
		}
		clampCamera();
		int top;
		if ((top = mapY - tileRows * tile / 2) >= tile && top < tileMap.rows * tile - tileRows * tile - tile) {
			int offset;
			if ((offset = this.targetY + pixels) > (GameCanvas.screenHeight - tileRows * tile) / 2) {
				int row;
				// At row 0 nothing further up exists, so targetY is left unchanged.
				if ((row = scrollY - 1) >= 0) {
					this.scrollY = row;
					this.camBottom--;
					if (this.camBottom < 0) {
						this.camBottom = (viewRows - 1);
					}
					Graphics graphics = screenBuffer.getGraphics();
					// Redraws buffer row camBottom with map row scrollY. Buffer columns before camRight
					// take map columns offset by viewCols - camRight to follow the ring layout.
					for (int i = 0; i < this.camRight; i++) {
						for (int j = 0; j <= 0; j++) {
							this.tileMap.drawTile(graphics, i * TileMap.tileWidth, this.camBottom * TileMap.tileHeight, i + scrollX + (viewCols - camRight), scrollY);
						}
					}
					for (int i = this.camRight; i < viewCols; i++) {
						for (int j = 0; j <= 0; j++) {
							this.tileMap.drawTile(graphics, i * TileMap.tileWidth, this.camBottom * TileMap.tileHeight, i - camRight + scrollX, scrollY);
						}
					}
					// Compensates for the new row by moving the buffer one tile up.
					this.targetY = (offset - tile);
				}
				return;
			}
			this.targetY = offset;
		}
	}

	final void scrollRight(int pixels) {
		int tile = TileMap.tileWidth;
		this.mapX += pixels;
		// The last map column is the furthest mapX may reach.
		if (mapX > tileMap.cols * tile - tile) {
			this.mapX -= pixels;
			return;
		}
		Rect rect = Animation.boundsOf(spriteFor(hero), hero.animSeq, hero.frame);
		// Uses the right edge of the hero's bounds (x + w) against the right-hand margin.
		if (this.mapX + rect.x + rect.width > tileMap.cols * tile - tile - (tileCols * tile - GameCanvas.screenWidth >> 1)) {
			this.mapX -= pixels;
			return;
		}
		clampCamera();
		int left;
		if ((left = mapX - tileCols * tile / 2) > tile && left <= tileMap.cols * tile - tileCols * tile - tile) {
			int offset;
			// A new column is needed once the buffer's right edge (offset + viewCols tiles) falls
			// inside the right margin of the screen.
			if ((offset = this.targetX - pixels) + viewCols * tile < GameCanvas.screenWidth - (GameCanvas.screenWidth - tileCols * tile) / 2) {
				int col;
				// Only scrolls if map column scrollX + viewCols - 1 still exists after the
				// increment.
				if ((col = scrollX + 1) + viewCols <= tileMap.cols) {
					this.scrollX = col;
					Graphics graphics = screenBuffer.getGraphics();
					for (int i = 0; i <= 0; i++) {
						for (int j = 0; j < this.camBottom; j++) {// 整个View高度
							if (i == 0 || j == TileMap.tileWidth) {
								graphics.setColor(0);
								graphics.fillRoundRect(this.camRight * TileMap.tileWidth, j * TileMap.tileHeight, TileMap.tileWidth, TileMap.tileHeight, 0, 0);
							}
							// Buffer column camRight held the column that just scrolled off, so it is
							// overwritten with the new rightmost map column.
							this.tileMap.drawTile(graphics, this.camRight * TileMap.tileWidth, j * TileMap.tileHeight, (viewCols - 1) + scrollX, j + scrollY + (viewRows - camBottom));
						}
					}
					for (int i = 0; i <= 0; i++) {
						for (int j = this.camBottom; j < viewRows; j++) {// 整个View高度
							if (i == 0 || j == TileMap.tileWidth) {
								graphics.setColor(0);
								graphics.fillRoundRect(this.camRight * TileMap.tileWidth, j * TileMap.tileHeight, TileMap.tileWidth, TileMap.tileHeight, 0, 0);
							}
							this.tileMap.drawTile(graphics, this.camRight * TileMap.tileWidth, j * TileMap.tileHeight, (viewCols - 1) + scrollX, j - camBottom + scrollY);
						}
					}
					// Advancing camRight afterwards keeps the rule that column camRight holds scrollX;
					// it wraps to 0 at viewCols.
					this.camRight++;
					if (this.camRight % viewCols == 0) {
						this.camRight = 0;
					}
					this.targetX = offset + tile;
				}
				return;
			}
			this.targetX = offset;
		}
	}

	final void scrollDown(int pixels) {
		int tile = TileMap.tileHeight;
		this.mapY += pixels;
		if (mapY > tileMap.rows * tile - tile) {
			this.mapY -= pixels;
			return;
		}
		// Unlike the other three directions, this margin test uses mapY alone, not the hero's
		// bounds.
		if (mapY > tileMap.rows * tile - tile - (tileRows * tile - GameCanvas.screenHeight >> 1)) {
			this.mapY -= pixels;
			return;
		}
		clampCamera();
		int top;
		if ((top = mapY - tileRows * tile / 2) > tile && top <= tileMap.rows * tile - tileRows * tile - tile) {
			int offset;
			// The buffer's bottom edge is compared against screen.getHeight(), while the margin
			// term uses GameCanvas.screenHeight.
			if ((offset = this.targetY - pixels) + viewRows * tile < screen.getHeight() - (GameCanvas.screenHeight - tileRows * tile) / 2) {
				int row;
				if ((row = scrollY + 1) + viewRows <= tileMap.rows) {
					this.scrollY = row;
					Graphics graphics = screenBuffer.getGraphics();
					for (int i = 0; i < this.camRight; i++) {
						for (int j = 0; j <= 0; j++) {
							// Fills buffer row camBottom, which held the row that just scrolled off,
							// with the new bottom map row scrollY + viewRows - 1.
							this.tileMap.drawTile(graphics, i * TileMap.tileWidth, this.camBottom * TileMap.tileHeight, i + scrollX + (viewCols - camRight), (viewRows - 1) + scrollY);
						}
					}
					for (int i = this.camRight; i < viewCols; i++) {
						for (int j = 0; j <= 0; j++) {
							this.tileMap.drawTile(graphics, i * TileMap.tileWidth, this.camBottom * TileMap.tileHeight, i - camRight + scrollX, (viewRows - 1) + scrollY);
						}
					}
					// Then camBottom advances and wraps, so it again marks scrollY.
					this.camBottom++;
					if (this.camBottom % viewRows == 0) {
						this.camBottom = 0;
					}
					this.targetY = offset + tile;
				}
				return;
			}
			this.targetY = offset;
		}
	}

	/**
	 * Returns 1 if any tile under the rectangle is blocked or lies on the map border, and 0
	 * otherwise.
	 */
	final int collidesTiles(int x, int y, int width, int height, Actor actor) {
		int firstTileX = x / TileMap.tileWidth;
		int lastTileX;
		// An aligned x with width of one tile or less covers one column; an unaligned x covers up
		// to (x + w) / tile. With 16-pixel tiles, x = 32, w = 16 covers column 2 only, but x = 33
		// covers columns 2–3.
		if (x % TileMap.tileWidth == 0) {
			lastTileX = firstTileX;
			if (width > TileMap.tileWidth) {
				lastTileX = firstTileX + width / TileMap.tileWidth;
			}
		} else {
			lastTileX = (x + width) / TileMap.tileWidth;
		}
		int firstTileY = y / TileMap.tileHeight;
		int lastTileY;
		if (y % TileMap.tileHeight == 0) {
			lastTileY = firstTileY;
			if (height > TileMap.tileHeight) {
				lastTileY += height / TileMap.tileHeight;
			}
		} else {
			lastTileY = (y + height) / TileMap.tileHeight;
		}
		int[][] tiles = new int[(lastTileX - firstTileX + 1) * (lastTileY - firstTileY + 1)][2];
		int count = 0;
		for (int tx = firstTileX; tx <= lastTileX; tx++) {
			for (int ty = firstTileY; ty <= lastTileY; ty++) {
				tiles[count][0] = tx;
				tiles[count][1] = ty;
				count++;
			}
		}
		for (int t = 0; t < tiles.length; t++) {
			// The outermost ring of tiles always blocks, so actors never stand on the map's edge
			// tiles.
			if (tiles[t][0] <= 0 || tiles[t][0] >= this.tileMap.cols - 1 || tiles[t][1] <= 0 || tiles[t][1] >= this.tileMap.rows - 1) {
				return 0x01;
			}
			// Every layer except the last is tested; any nonzero tile flag blocks unless the
			// moveMode 2 hero exception applies.
			for (int layer = 0; layer < this.tileMap.layers.length - 1; layer++) {
				short tile = this.tileMap.layers[layer][tiles[t][0]][tiles[t][1]];
				// moveMode 为 2 时主角可穿过标记为 1 的图块
				if (this.tileMap.tileFlags(tile) != 0 && (actor != hero || moveMode != 2 || this.tileMap.tileFlags(tile) != 1)) {
					return 0x01;
				}
			}
		}
		return 0x00;
	}

	/**
	 * Returns 0 when free and 1 when blocked; inactive characters are always free to move. dir
	 * uses -1 left, 0 up, 1 right and 2 down.
	 */
	final int canMoveTo(int dir, int step, int x, int y, Unit unit) {
		if (unit.passThrough) {
			return 0x00;
		}
		int newX = x;
		int newY = y;
		switch (dir) {

			case -1 : {// 左
				newX = x - step;
				break;
			}
			case 0 : {// 上
				newY = y - step;
				break;
			}
			case 1 : {// 右
				newX = x + step;
				break;
			}
			case 2 : {// 下
				newY = y + step;
				break;
			}
			default :
				break;

		}
		// The animation bounds give the collision box offset from the character's x/y.
		Rect rect = Animation.boundsOf(spriteFor(unit), unit.animSeq, unit.frame);
		int rectX = newX + rect.x;
		int rectY = newY + rect.y;
		Actor[] actors = concatActors(this.mapUnits, this.kindList);
		if (actors != null) {
			for (int i = 0; i < actors.length; i++) {
				// The moving character itself and the units that are not drawn (hidden, removed or
				// moved off the map) are not tested.
				if (actors[i] == unit || actors[i].hidden || actors[i].removed || actors[i].x < 0 && actors[i].y < 0) {
					continue;
				}
				Rect bounds = Animation.boundsOf(spriteFor(actors[i]), actors[i].animSeq, actors[i].frame);
				if (rectsOverlap(rectX, rectY, rect.width, rect.height, bounds.x + actors[i].x, bounds.y + actors[i].y, bounds.width, bounds.height)) {
					return 0x01;
				}
			}
		}
		int size = this.markers.size();
		for (int i = 0; i < size; i++) {
			Marker marker = (Marker) this.markers.elementAt(i);
			// Each marker blocks a 22×30 box whose left edge is marker.x - 11 and whose top is marker.y
			// - 15.
			if (rectsOverlap(rectX, rectY, rect.width, rect.height, marker.x - 11, marker.y - 15, 22, 30)) {
				return 0x01;
			}
		}
		return collidesTiles(rectX, rectY, rect.width, rect.height, unit);
	}

	/**
	 * Movement keys come as a pair of a direction code and a digit: -4/54 right, -3/52 left, -2/56
	 * down, -1/50 up; -5/53 is the action key.
	 */
	private void handleKey(int key, Unit player) {
		if (this.bannerAchievement >= 0) {
			onKeyReleased(key);
			return;
		}
		switch (key) {
			case -7 :
				// Keys -7, -6, 42 and 49 only clear messages while on map 30.
				if (this.currentMap == 30) {
					onKeyReleased(key);
					this.keyQueue.removeAllElements();
					return;
				}
				if (!this.extrasEnabled) {
					addLine("\u53f3\u952e\u529f\u80fd\u5c1a\u672a\u5f00\u542f");
					onKeyReleased(key);
					return;
				}
				ShopMenu.exitShop();
				onKeyReleased(key);
				this.keyQueue.removeAllElements();
				return;

			case -6 :
				if (this.currentMap == 30) {
					onKeyReleased(key);
					this.keyQueue.removeAllElements();
					return;
				}
				// Unlike the other softkey branches this one breaks rather than returns; nothing
				// follows the switch, so the effect is the same.
				openMainMenu();
				onKeyReleased(key);
				this.keyQueue.removeAllElements();
				break;

			case -5 :
			case 53 :
				if (this.pendingScript != null) {
					advanceEvents();
					onKeyReleased(key);
					return;
				}
				if (this.touchedMarker != null) {
					applyReward(this.touchedMarker);
					onKeyReleased(key);
					return;
				}
				break;

			case -4 :
			case 54 : {
				// stepsWalked rises even when the move turns out blocked.
				stepsWalked++;
				player.direction = 1;
				Unit.resetAnimation(player);
				Unit.updateAnimation(player);
				int result;
				if ((result = canMoveTo(1, baseDelay * battleRates, player.x, player.y, player)) == 99) {
					return;
				}
				if (result != 0) {
					// 被挡住时尝试上下贴齐图块后再移动
					Rect rect = Animation.boundsOf(spriteFor(player), player.animSeq, player.frame);
					// Rounds the top of the bounds down to a tile row and retests. With 16-pixel
					// tiles, y + rect.y = 37 is tested as 32. If that is clear, the hero takes a
					// normal step up rather than being snapped.
					if (canMoveTo(1, baseDelay * battleRates, player.x, (player.y + rect.y) / TileMap.tileHeight * TileMap.tileHeight - rect.y, player) == 0) {
						int oldX = mapX;
						int oldY = mapY;
						scrollUp(baseDelay * battleRates);
						// Hero coordinates follow the camera's actual change, so a refused scroll
						// leaves the hero where it was.
						player.x += oldX - mapX;
						player.y -= oldY - mapY;
						return;
					}
					// Same retest with the bottom edge of the bounds; if it is clear, the hero
					// steps down.
					if (canMoveTo(1, baseDelay * battleRates, player.x, (player.y + rect.y + rect.height) / TileMap.tileHeight * TileMap.tileHeight - rect.y, player) == 0) {
						int oldX = mapX;
						int oldY = mapY;
						scrollDown(baseDelay * battleRates);
						player.x += oldX - mapX;
						player.y += mapY - oldY;
						return;
					}
					return;
				}
				int oldX = mapX;
				int oldY = mapY;
				scrollRight(baseDelay * battleRates);
				player.x += mapX - oldX;
				player.y += mapY - oldY;
				return;
			}

			case -3 :
			case 52 : {
				stepsWalked++;
				player.direction = -1;
				Unit.resetAnimation(player);
				Unit.updateAnimation(player);
				int result;
				if ((result = canMoveTo(-1, baseDelay * battleRates, player.x, player.y, player)) == 99) {
					return;
				}
				if (result != 0) {
					Rect rect = Animation.boundsOf(spriteFor(player), player.animSeq, player.frame);
					if (canMoveTo(-1, baseDelay * battleRates, player.x, (player.y + rect.y) / TileMap.tileHeight * TileMap.tileHeight - rect.y, player) == 0) {
						int oldX = mapX;
						int oldY = mapY;
						scrollUp(baseDelay * battleRates);
						player.x += oldX - mapX;
						player.y -= oldY - mapY;
						return;
					}
					if (canMoveTo(-1, baseDelay * battleRates, player.x, (player.y + rect.y + rect.height) / TileMap.tileHeight * TileMap.tileHeight - rect.y, player) == 0) {
						int oldX = mapX;
						int oldY = mapY;
						scrollDown(baseDelay * battleRates);
						player.x += oldX - mapX;
						player.y += mapY - oldY;
						return;
					}
					return;
				}
				int oldX = mapX;
				int oldY = mapY;
				scrollLeft(baseDelay * battleRates);
				player.x -= oldX - mapX;
				player.y += mapY - oldY;
				return;
			}

			case -2 :
			case 56 : {
				stepsWalked++;
				player.direction = 2;
				Unit.resetAnimation(player);
				Unit.updateAnimation(player);
				int result;
				if ((result = canMoveTo(2, baseDelay * battleRates, player.x, player.y, player)) == 99) {
					return;
				}
				if (result != 0) {
					// 被挡住时尝试左右贴齐图块后再移动
					Rect rect = Animation.boundsOf(spriteFor(player), player.animSeq, player.frame);
					// For vertical moves the nudge rounds the bounds' left edge, then its right
					// edge, to a tile column and steps left or right instead.
					if (canMoveTo(2, baseDelay * battleRates, (player.x + rect.x) / TileMap.tileWidth * TileMap.tileWidth - rect.x, player.y, player) == 0) {
						int oldX = mapX;
						int oldY = mapY;
						scrollLeft(baseDelay * battleRates);
						player.x -= oldX - mapX;
						player.y += mapY - oldY;
						return;
					}
					if (canMoveTo(2, baseDelay * battleRates, (player.x + rect.x + rect.width) / TileMap.tileWidth * TileMap.tileWidth - rect.x, player.y, player) == 0) {
						int oldX = mapX;
						int oldY = mapY;
						scrollRight(baseDelay * battleRates);
						player.x += mapX - oldX;
						player.y += mapY - oldY;
						return;
					}
					return;
				}
				int oldX = mapX;
				int oldY = mapY;
				scrollDown(baseDelay * battleRates);
				player.x += oldX - mapX;
				player.y += mapY - oldY;
				return;
			}

			case -1 :
			case 50 : {
				stepsWalked++;
				player.direction = 0;
				Unit.resetAnimation(player);
				Unit.updateAnimation(player);
				int result;
				if ((result = canMoveTo(0, baseDelay * battleRates, player.x, player.y, player)) == 99) {
					return;
				}
				if (result != 0) {
					Rect rect = Animation.boundsOf(spriteFor(player), player.animSeq, player.frame);
					if (canMoveTo(0, baseDelay * battleRates, (player.x + rect.x) / TileMap.tileWidth * TileMap.tileWidth - rect.x, player.y, player) == 0) {
						int oldX = mapX;
						int oldY = mapY;
						scrollLeft(baseDelay * battleRates);
						player.x -= oldX - mapX;
						player.y += mapY - oldY;
						return;
					}
					if (canMoveTo(0, baseDelay * battleRates, (player.x + rect.x + rect.width) / TileMap.tileWidth * TileMap.tileWidth - rect.x, player.y, player) == 0) {
						int oldX = mapX;
						int oldY = mapY;
						scrollRight(baseDelay * battleRates);
						player.x += mapX - oldX;
						player.y += mapY - oldY;
						return;
					}
					return;
				}
				int oldX = mapX;
				int oldY = mapY;
				scrollUp(baseDelay * battleRates);
				player.x += oldX - mapX;
				player.y -= oldY - mapY;
				return;
			}

			case 42 :
				if (this.currentMap == 30) {
					onKeyReleased(key);
					this.keyQueue.removeAllElements();
					return;
				}
				// The first press asks for confirmation. Once confirmed is set, the same key
				// path performs the save.
				if (!confirmed) {
					askConfirm("\u5b58\u50a8\u6e38\u620f,\u5c06\u5b58\u50a8\u4e8e\u7b2c\u4e09\u4e2a\u5b58\u6863\uff0c\u662f\u5426\u786e\u5b9a\uff1f");
				} else {
					// The slot is forced to 2, so the header always takes the third branch.
					saveSlot = 2;
					confirmed = false;
					// screenState is captured and restored around the save call, so saving
					// cannot alter it.
					int savedState = screenState;
					String header = "";
					if (saveSlot == 0) {
						header = header + "\u5b58\u6863\u4e00:/";
					} else if (saveSlot == 1) {
						header = header + "\u5b58\u6863\u4e8c:/";
					} else if (saveSlot == 2) {
						header = header + "\u81ea\u52a8\u5b58\u6863:/";
					}
					String info = header + "&#" + mapTitle + "/&  " + getDateText() + "  " + getTimeText();
					slotNames[saveSlot] = info;
					new SaveTask(this, screen).save(true);
					screenState = savedState;
					queueDialog("\u5b58\u50a8\u5b8c\u6bd5!", null);
					// saveSlot returns to 0 after the auto-save so later saves start from slot 0.
					saveSlot = 0;
				}
				onKeyReleased(key);
				return;

			case 48 :
				// The page index is reset so the script starts from its first page.
				this.mapFrame = 0;
				showNpcText(curKey, player, true);
				onKeyReleased(key);
				return;

			case 49 : {
				if (this.currentMap == 30) {
					onKeyReleased(key);
					this.keyQueue.removeAllElements();
					return;
				}
				if (!directionsOpen[3]) {
					queueDialog("\u547d\u8fd0\u4e4b\u95e8\u8fd8\u672a\u5f00\u542f", null);
					break;
				}
				// The event log records the current progress with a "@0" suffix before the map
				// change.
				String entry = screenState + "@0";
				log.addElement(entry);
				setLoading(false);
				howFrame = 6;
				// 记录返回点后进入地图 30
				returnPoint[0] = currentMap;
				// The position is stored snapped to tiles, so returning places the hero on a tile
				// boundary.
				returnPoint[1] = alignX(mapX);
				returnPoint[2] = alignY(mapY);
				returnPoint[3] = hero.direction;
				loadMap(30, 112, 184, 0);
				// The hero takes the camera position that loadMap leaves in mapX/mapY.
				hero.x = mapX;
				hero.y = mapY;
				return;
			}

			case 51 :
				if (!extrasEnabled) {
					return;
				}
				// Before no-encounter is unlocked, the key offers the unlock. After that, each
				// press flips encountersOn and shows the matching message.
				if (!vibrate && extrasEnabled) {
					ShopMenu.unlockNoEncounter(this);
					return;
				}
				if (extrasEnabled) {
					if (encountersOn) {
						queueDialog("\u4e0d\u9047\u654c\u5df2\u5f00\u542f", null);
						encountersOn = false;
						return;
					}
					queueDialog("\u4e0d\u9047\u654c\u5df2\u5173\u95ed", null);
					encountersOn = true;
					return;
				}
				break;

			default :
				break;

		}
	}

	/*
	 * Holds the state of the main game screen and draws its overlays: it applies reward markers to the
	 * party, walks a queue of scripted event steps, and paints the dialog box, option list, main menu,
	 * tab headers, borders and scroll bar. Static fields such as page, paused, dialogLines and
	 * dialogTimer are shared by the drawing routines. Panels open over several frames as page climbs
	 * from 1 to 5 and close as it falls back to 1. Script steps are read from pendingScript by position,
	 * and each Command goes to processMessage until the canvas switches to mode 1.
	 */
    private int scrollbarPos;

    /**
     * Grants a marker's rewards to the party and retires the marker. Unless demoMode is set, one
     * item of kind 10 from bags[0] is used up first; with none in the bag,
     * ShopMenu.learnPickpocket runs and nothing is granted.
     */
    private void applyReward(Marker marker) {
      String line = "";
      if (!GameScreen.demoMode) {
         Vector bag = GameScreen.bags[0];
         int count = bag.size();
         Item2 tool = null;

         for(int i = 0; i < count; ++i) {
            Item2 item = (Item2)bag.elementAt(i);
            if (item.kind == 10) {
               tool = item;
               break;
            }
         }

         if (tool == null) {
            ShopMenu.learnPickpocket(this);
            return;
         }

         // One unit is used; the stack leaves the bag when its count drops to zero, so an item
         // with count 1 is removed.
         --tool.count;
         if (tool.count <= 0) {
            bag.removeElement(tool);
         }
      }

      Item2[] items = marker.items;
      int[] counts = marker.counts;
      int silverGain = marker.gold;
      int hpPercent = marker.hpPercent;
      int expGain = marker.expGain;
      int mpPercent = marker.mpPercent;
      // mpPercent is not tested here, so a marker holding only an mp reward still logs the
      // empty-result line.
      if (items == null && silverGain == 0 && hpPercent == 0 && expGain == 0) {
         line = "什么都没有";
         this.addLine(line);
      } else {
         for(byte i = 0; i < items.length; ++i) {
            line = "得到 " + Item2.getName(items[i], items[i].id, this) + "X" + counts[i];

            // addItem is called once per unit, so a count of 3 adds the item three times.
            for(byte j = 0; j < counts[i]; ++j) {
               this.addItem(items[i]);
            }

            this.addLine(line);
         }
      }

      // Gold is added to both the running total and the earned total.
      if (silverGain > 0) {
         silver += silverGain;
         silverEarned += silverGain;
         if (silverGain < 0) {
            line = "失去" + -silverGain + "银两";
         } else if (silverGain > 0) {
            line = "得到" + silverGain + "银两";
         }

         this.addLine(line);
      }

      if (hpPercent > 0) {
         this.restorePercent(hpPercent, true);
         line = "全员体力恢复" + hpPercent + "%";
         this.addLine(line);
      }

      if (mpPercent > 0) {
         this.restorePercent(mpPercent, false);
         line = "全员内力恢复" + mpPercent + "%";
         this.addLine(line);
      }

      if (expGain > 0) {
         line = "全员经验增加" + expGain;
         this.addLine(line);
         String names = "";
         int level = 0;

         // Only members below Fighter.maxLevel gain experience. The class names of those for whom
         // gainExp reports a level-up are joined with spaces into a single message.
         for(byte i = 0; i < this.party.size(); ++i) {
            Fighter member = (Fighter)this.party.elementAt(i);
            if (member.level < Fighter.maxLevel) {
               boolean leveledUp = this.gainExp(member, expGain, false);
               if (leveledUp) {
                  names = names + Fighter.nameOf(member.kind) + " ";
               }
            }
         }

         if (!names.equals("")) {
            line = names + "升级了";
            this.addLine(line);
         }
      }

      // The touchedMarker field is what gets removed from markers and cleared, while the marker
      // passed in is the one flagged done.
      this.markers.removeElement(this.touchedMarker);
      marker.done = 1;
      if (this.touchedMarker.slotId != -1) {
         // Completed slots are appended to openedMarkers as "*<slotId>&" records; a slotId of -1
         // leaves no record.
         this.openedMarkers += "*" + this.touchedMarker.slotId + "&";
      }

      this.touchedMarker = null;
   }

   /**
    * Raises HP or MP of every party member by a percentage of the maximum, using integer division,
    * then clamps to between 1 and the maximum. For example, maxHp 250 at 30 percent adds 75, and a
    * member at 200 ends at 250.
    */
   private void restorePercent(int percent, boolean isHP) {
      for(byte i = 0; i < this.party.size(); ++i) {
         Fighter member = (Fighter)this.party.elementAt(i);
         if (isHP) {
            member.hp += member.maxHp * percent / 100;
            if (member.hp <= 0) {
               member.hp = 1;
            } else if (member.hp > member.maxHp) {
               member.hp = member.maxHp;
            }
         } else {
            member.energy += member.maxEnergy * percent / 100;
            if (member.energy <= 0) {
               member.energy = 1;
            } else if (member.energy > member.maxEnergy) {
               member.energy = member.maxEnergy;
            }
         }
      }
   }

   private void advanceEvents() {
      if (this.pendingScript != null && this.pendingScript.size() > 0) {
         // removeElementAt(2) needs at least three elements, which the size check alone does not
         // ensure.
         this.pendingScript.removeElementAt(2);
         this.pendingScript.insertElementAt("0", 2);
         this.stepIndex = 4;
         this.currentSteps = this.nextEventStep();
         if (this.currentSteps != null) {
            String entry = screenState + "@" + 0;
            if (screenState != 2) {
               log.addElement(entry);
            }

            this.runSteps(this.currentSteps);
         }
      }
   }

   /**
    * Returns the step vector at stepIndex and advances the cursor, or null once the queue is
    * used up.
    */
   private Vector nextEventStep() {
      Vector step = null;
      if (this.pendingScript != null) {
         int count = this.pendingScript.size();
         if (this.stepIndex < count) {
            step = (Vector)this.pendingScript.elementAt(this.stepIndex);
            ++this.stepIndex;
         }
      }

      return step;
   }

   /**
    * Picks a facing from one actor toward another along the axis of the larger distance. From
    * (0,0) to (3,10) the vertical gap is larger and the target is below, so it gives 0; from
    * (10,3) to (0,0) it gives 1. Equal distances use the horizontal branch.
    */
   private static int directionTo(Actor from, Actor to) {
      if (Math.abs(from.x - to.x) < Math.abs(from.y - to.y)) {
         return to.y - from.y >= 0 ? 0 : 2;
      } else {
         return to.x - from.x >= 0 ? -1 : 1;
      }
   }

   private void runSteps(Vector steps) {
      if (steps != null) {
         int count = steps.size();

         for(int i = 0; i < count; ++i) {
            // stop running the script once the canvas has switched to mode 1
            if (screen.mode == 1) {
               return;
            }

            Command command = (Command)steps.elementAt(i);
            // The command is flagged active before it runs, so processMessage sees it as the
            // current step.
            command.active = true;
            this.processMessage(command);
         }
      }
   }

   /**
    * Only the most recent message with the given key is flagged; older duplicates keep their flag.
    * In state 2 the hero is refreshed so the change shows at once.
    */
   public final void onKeyReleased(int key) {
      int count = this.keyQueue.size();

      for(int i = count - 1; i >= 0; --i) {
         int[] message = (int[])this.keyQueue.elementAt(i);
         if (message[0] == key) {
            message[1] = 1;
            break;
         }
      }

      if (this.hero != null && screenState == 2) {
         Unit.stand(this.hero);
      }

   }

   /**
    * Draws noticeText in a panel. When the text plus optional picture is taller than the
    * screen minus 25, a full-width panel pinned to the top shows as many lines as fit, starting at
    * dialogTimer, with bobbing arrows. Otherwise a centred panel grows over five frames, and text
    * appears once page reaches 5.
    */
   static void drawDialog(Graphics g) {
      if (noticeText != null) {
         int color = g.getColor();
         int screenW = GameCanvas.screenWidth;
         int lineHeight = GameCanvas.font.getHeight();
         int textHeight = 0;
         if (dialogLines == null) {
            // The wrap width passed is the width of one CJK glyph, so lines are broken in
            // whole-character steps.
            dialogLines = Drawing.wrapText(noticeText, screenW - 30, GameCanvas.font.stringWidth("一"));
         }

         textHeight = dialogLines.length * lineHeight + 10;
         int panelH = 0;
         if (dialogImage != null) {
            textHeight += dialogImage.getHeight();
         }

         if (textHeight > GameCanvas.screenHeight - 25) {
            panelH = GameCanvas.screenHeight - 25;
            int panelW = GameCanvas.screenWidth - 2;
            int panelX = GameCanvas.screenWidth - panelW >> 1;
            drawTiledPanel(g, panelX, 0, panelW, panelH);
            // globalTick/6%2 toggles between 0 and 1 every six ticks, shifting the arrows by a
            // pixel to make them bob.
            int arrowY = 0 - globalTick / 6 % 2;
            if (dialogLines == null) {
               int wrapWidth = panelW - 30;
               dialogLines = Drawing.wrapText(noticeText, wrapWidth, GameCanvas.font.stringWidth("一"));
               dialogTimer = 0;
            }

            if (dialogTimer > 0) {
               Drawing.drawRegion(g, uiImages[21], 0, 0, 6, 10, 5, panelX + (panelW - 10 >> 1), 0 + globalTick / 6 % 2, 0);
            }

            if (dialogTimer < dialogLines.length - 1) {
               Drawing.drawRegion(g, uiImages[21], 0, 0, 6, 10, 6, panelX + (panelW - 10 >> 1), arrowY + panelH - 8, 0);
            }

            int pad = 0;
            // Visible line count is the panel height minus 10, minus the picture height if any,
            // divided by the font height; pad centres the leftover space.
            int visibleLines = (panelH - 10) / lineHeight;
            if (dialogImage != null) {
               visibleLines = (panelH - 10 - dialogImage.getHeight()) / lineHeight;
            }

            pad = (panelH - 10 - visibleLines * lineHeight) / 2;
            if (dialogImage != null) {
               pad = (panelH - 10 - dialogImage.getHeight() - visibleLines * lineHeight) / 2;
            }

            int textTop = 0;
            if (dialogImage != null) {
               g.drawImage(dialogImage, GameCanvas.screenWidth - dialogImage.getWidth() >> 1, textTop + 3 + pad, 0);
            }

            g.setColor(5259025);

            for(int i = 0; i < visibleLines; ++i) {
               if (dialogTimer + i < dialogLines.length) {
                  Drawing.drawText(g, dialogLines[dialogTimer + i], panelX + 11, textTop + (dialogImage != null ? dialogImage.getHeight() : 0) + i * lineHeight + pad, 0, GameCanvas.font);
               }
            }

            if (screenState == 8) {
               paintArrows(g, true, true);
            }

         } else {
            int panelY = GameCanvas.screenHeight - (textHeight + 10) >> 1;
            int lineY = panelY + 5;
            // Panel size is scaled by page/5. At screen width 176 and page 3 the width is 105 and
            // x is 35, so the box grows from the centre.
            drawTiledPanel(g, (screenW - screenW * page / 5) / 2, panelY + (textHeight - textHeight * page / 5) / 2, screenW * page / 5, textHeight * page / 5);
            if (page < 5) {
               ++page;
            }

            if (page >= 5) {
               if (dialogImage != null) {
                  g.drawImage(dialogImage, GameCanvas.screenWidth - dialogImage.getWidth() >> 1, lineY, 0);
               }

               for(int i = 0; i < dialogLines.length; ++i) {
                  int lineX = 15;
                  // A single line is centred; several lines start at x 15.
                  if (dialogLines.length == 1) {
                     lineX = GameCanvas.screenWidth - GameCanvas.font.stringWidth(dialogLines[i]) >> 1;
                  }

                  g.setColor(5259025);
                  if (dialogImage != null) {
                     g.drawString(dialogLines[i], lineX, lineY + dialogImage.getHeight(), 0);
                  } else {
                     g.drawString(dialogLines[i], lineX, lineY, 0);
                  }

                  lineY += lineHeight;
               }
            }

            if (screenState == 8) {
               paintArrows(g, true, true);
            }

            g.setColor(color);

         }
      }
   }

   /**
    * Draws a question with selectable options. Total height is wrapped lines plus options times
    * the font height plus 71, and the panel is centred vertically. Both texts are centred, and the
    * cursor image sits 20 pixels left of the option at inputIndex.
    */
   private void drawOptionList(Graphics g) {
      int screenW = GameCanvas.screenWidth;
      int lineHeight = GameCanvas.font.getHeight();
      if (this.inputChoices != null) {
         if (dialogLines == null) {
            if (noticeText == null) {
               return;
            }

            dialogLines = Drawing.wrapText(noticeText, screenW - 40, GameCanvas.font.stringWidth("一"));
         }

         int panelH = dialogLines.length * lineHeight + 60;
         panelH += 11;
         panelH = panelH + this.inputChoices.length * lineHeight;
         int panelX = GameCanvas.screenWidth - screenW >> 1;
         int y = GameCanvas.screenHeight - panelH >> 1;
         drawTiledPanel(g, panelX, y, screenW, panelH);
         // The inner frame is inset 15 pixels at the sides and 36 at the top, and text starts 5
         // pixels inside it.
         drawFrame(g, panelX + 15, y + 36, screenW - 30, panelH - 51);
         int color = g.getColor();
         g.setColor(fadeRed, fadeGreen, fadeBlue);
         y += 41;

         int i;
         for(i = 0; i < dialogLines.length; ++i) {
            drawText(g, dialogLines[i], GameCanvas.screenWidth - GameCanvas.font.stringWidth(dialogLines[i]) >> 1, y, 8799236);
            y += lineHeight;
         }

         y += 5;

         for(i = 0; i < this.inputChoices.length; ++i) {
            int optionX = GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.inputChoices[i]) >> 1;
            drawText(g, this.inputChoices[i], optionX, y, 8799236);
            if (i == this.inputIndex) {
               g.drawImage(cursorImage, optionX - 20, y, 0);
            }

            y += lineHeight;
         }

         g.setColor(color);
      }
   }

   /**
    * Compares by reference, so an equal but distinct Fighter counts as not a member; null returns
    * false.
    */
   final boolean isNotMember(Fighter fighter) {
      if (fighter == null) {
         return false;
      } else {
         int count = this.partyMembers.length;

         for(int i = 0; i < count; ++i) {
            if (fighter == this.partyMembers[i]) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * A skill row counts as filled when its first value is not -1.
    */
   static int countFilledSlots(Fighter fighter) {
      int filled = 0;

      for(int i = 0; i < fighter.skills.length; ++i) {
         if (fighter.skills[i][0] != -1) {
            ++filled;
         }
      }

      return filled;
   }

   // Draws one frame of the panel opening or closing; true once it is fully open.
   static boolean drawPanelCheck(Graphics g, int panelW, int panelH) {
      // Once the panel is fully open while paused, drawing is left to the caller and nothing is
      // animated.
      if (paused && page >= 5) {
         return true;
      } else {
         // Width is fixed at 176 scaled by page/5, so panelW has no effect; at page 1 a 176 by 208
         // panel is drawn as 35 by 41.
         int x = GameCanvas.screenWidth - 176 * page / 5 >> 1;
         int y = GameCanvas.screenHeight - panelH * page / 5 >> 1;
         int width = 176 * page / 5;
         int height = panelH * page / 5;
         int color = g.getColor();
         g.setColor(12490585);
         g.fillRect(x, y, width, 8);
         g.fillRect(x, y + height - 8, width, 8);
         g.setColor(14540247);
         g.fillRect(x, y + 8, width, height - 16);
         g.setColor(14667940);
         // The inner column keeps the proportion of uiImages[1]'s width to 208 at every scale.
         int innerW = width * uiImages[1].getWidth() / 208;
         int innerTop = height * 40 / 208;
         g.fillRect(x + (width - innerW >> 1), y + innerTop, innerW, height - innerTop - 10);
         g.setColor(color);
         // Each call moves page one step, so opening takes four frames from 1 to 5.
         if (paused) {
            ++page;
         } else {
            --page;
         }

         return false;
      }
   }

   /**
    * Draws the main menu over the current scene. A two-entry label array is replaced by the seven
    * fixed menu labels. Rows are drawn only once the panel is fully open, and after the closing
    * animation returns page to 1 the screen is closed and the labels cleared.
    */
   private void drawMenu(Graphics g) {
      if (this.menuOptions != null) {
         if (this.menuOptions.length == 2) {
            Vector labels = new Vector();
            labels.addElement("状态");
            labels.addElement("内功");
            labels.addElement("物品");
            labels.addElement("任务");
            labels.addElement("见闻");
            labels.addElement("商店");
            labels.addElement("系统");
            int count = labels.size();
            this.menuOptions = new String[count];

            for(int i = 0; i < count; ++i) {
               this.menuOptions[i] = (String)labels.elementAt(i);
            }
         }

         int color = g.getColor();
         if (screenState == 21) {
            paintTop(g);
         } else if (screenState == 99) {
            Resources.active.paint(g);
         }

         int left = GameCanvas.screenWidth - 176 >> 1;
         int top = GameCanvas.screenHeight - 208 >> 1;
         if (drawPanelCheck(g, 176, 208)) {
            page = 5;
            drawPanel(g, left, top, 176, 208);
            drawTabHeader(g, left + 34, top + 15, "菜单栏");

            for(byte i = 0; i < this.menuOptions.length; ++i) {
               int rowY = top + 47 + i * 20;
               // The row at cursor takes its background from source y 16 instead of 0; both halves
               // of the row come from the same clip.
               Drawing.drawRegion(g, uiImages[0], 10, i == this.cursor ? 16 : 0, 44, 16, 0, GameCanvas.screenWidth - 88 >> 1, rowY, 0);
               Drawing.drawRegion(g, uiImages[0], 10, i == this.cursor ? 16 : 0, 44, 16, 2, GameCanvas.screenWidth >> 1, rowY, 0);
               // Label art is taken from row i+1 of labelImages[0], in the column at x 0 for the
               // highlighted row and x 53 for others.
               Drawing.drawRegion(g, labelImages[0], i == this.cursor ? 0 : 53, 13 * (i + 1), 53, 13, 0, GameCanvas.screenWidth - 53 >> 1, rowY + 2, 0);
            }
         }

         paintArrows(g, true, true);
         g.setColor(color);
         // Paused being false means the menu is closing; page reaching 1 marks the end of that
         // animation.
         if (!paused && page == 1) {
            closeScreen();
            page = 1;
            this.menuOptions = null;
         }

      }
   }

   /**
    * Draws a header plate and the title art for a known tab name. The name's position in the table
    * chooses the sprite sheet: entries 0 to 7 are 13-pixel rows of labelImages[0], and entry 8 a
    * half-width cell. Entries 9 to 11 are rows of labelImages[6], and 12 and 13 are 15-pixel rows
    * of labelImages[1].
    */
   static void drawTabHeader(Graphics g, int x, int y, String name) {
      Drawing.drawRegion(g, uiImages[0], 0, 32, 54, 19, 0, x, y, 0);
      Drawing.drawRegion(g, uiImages[0], 0, 32, 54, 19, 2, x + 54, y, 0);
      byte tabIndex = -1;
      String[] tabNames = new String[]{"菜单栏", "人物状态", "内功修炼", "道具物品", "任务提示", "宝物图鉴", "随身商店", "系统设置", "商店", "游戏储存", "游戏音量", "游戏帮助", "人物技能", "关于游戏"};

      for(byte i = 0; i < tabNames.length; ++i) {
         if (tabNames[i].equals(name)) {
            tabIndex = i;
            break;
         }
      }

      if (tabIndex < 8 && tabIndex >= 0) {
         Drawing.drawRegion(g, labelImages[0], 0, tabIndex * 13, 53, 13, 0, x + 27, y + 3, 0);
      } else if (tabIndex == 8) {
         Drawing.drawRegion(g, labelImages[0], 27, 78, 26, 13, 0, x + 41, y + 3, 0);
      } else if (tabIndex < 12) {
         x += 27;
         y += 3;
         // Entry 11 maps to row 3, while 9 and 10 map to rows 0 and 1.
         if (tabIndex == 11) {
            tabIndex = 3;
         } else {
            tabIndex -= 9;
         }

         Drawing.drawRegion(g, labelImages[6], 51, tabIndex * 13, 51, 13, 0, x, y, 0);
      } else if (tabIndex < 14) {
         Drawing.drawRegion(g, labelImages[1], 0, (tabIndex - 12) * 15, 62, 15, 0, x + 23, y + 1, 0);
      }
   }

   /**
    * Draws an optionally filled box with a black outline inset by one pixel and a 9 by 9 corner
    * piece from uiImages[11] at each corner.
    */
   private static void drawBorder(Graphics g, int x, int y, int width, int height, boolean fill) {
      if (fill) {
         fillRectAlpha(g, x + 2, y + 2, width - 3, height - 3, -1726080980);
      }

      g.setColor(0);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
      g.drawImage(uiImages[11], x, y, 0);
      Drawing.drawRegion(g, uiImages[11], 0, 0, 9, 9, 2, x + width - 9, y, 0);
      Drawing.drawRegion(g, uiImages[11], 0, 0, 9, 9, 3, x + width - 9, y + height - 9, 0);
      Drawing.drawRegion(g, uiImages[11], 0, 0, 9, 9, 1, x, y + height - 9, 0);
   }

   final void drawScrollBar(Graphics g, int x, int y, int index, int count, int height) {
      // A count of 1 or less is raised to 2 so the division by count-1 below never divides by
      // zero.
      if (count <= 1) {
         count = 2;
      }

      g.setColor(16050113);
      g.fillRect(x, y + 5, 5, height - 10);
      g.drawImage(uiImages[16], x, y, 0);
      Drawing.drawRegion(g, uiImages[16], 0, 0, 5, 5, 3, x, y + height - 5, 0);
      // Thumb offset scales the index over the track height minus 17. With height 100, count 11
      // and index 5 it is 5*83/10 = 41.
      this.scrollbarPos = index * (height - 17) / (count - 1);
      g.setColor(8538139);

      g.drawRect(x, y + 4 + this.scrollbarPos, 4, 7);
      g.setColor(16050113);

      g.fillRect(x + 1, y + 5 + this.scrollbarPos, 3, 6);
   }

   /**
    * Equips an item on a member if its kind is usable. The replaced item goes back into the bag of
    * the same slot type, and the new one leaves it. A position of -2 from Fighter.indexFor means
    * the slot chosen by itemIndex is used.
    */
   private boolean equipItem(Fighter member, Item2 item) {
      if (!Item2.isEquipment(item.id, this)) {
         return false;
      } else {
         int slot = Item2.bagIndexOf(item.id, this);
         int pos = Fighter.indexFor(item, slot);
         if (pos == -2) {
            pos = this.itemIndex;
         }

         Vector bag = bags[slot];
         Item2 previous = member.equipment[pos];
         member.equipment[pos] = item;
         // Stats are recalculated right after the swap so they match the new equipment.
         Fighter.recalculate(member);
         bag.removeElement(item);
         if (previous != null) {
            bag.addElement(previous);
         }

         return true;
      }
   }

   /**
    * Draws the suit list, then a centred action menu four CJK glyphs plus 50 pixels wide, with
    * subMenuIndex highlighted.
    */
   private void drawItemList(Graphics g) {
      drawSuitList(g);
      int menuW = GameCanvas.font.stringWidth("一二三四") + 50;
      int lineHeight = GameCanvas.font.getHeight();
      int menuH = this.subMenuOptions.length * lineHeight + 10;
      int menuX = GameCanvas.screenWidth - menuW >> 1;
      int menuY = screen.getHeight() - menuH >> 1;
      drawMenuList(g, this.subMenuOptions, menuX, menuY, menuW, menuH, subMenuIndex);
      paintArrows(g, true, true);
   }

   /**
    * Keeps one record per id and mapId pair. Ids below 6 and from 191 to 215 are ignored. An existing
    * record is replaced, or deleted when both x and y are -1. For example, id 20 with mapId 5, x 3 and
    * y 7 stores "&20&5,3,7".
    */
   final void recordEvent(int id, int x, int y, int mapId) {
      if (id >= 6 && (id < 191 || id > 215)) {
         String record = "&" + id + "&" + mapId + "," + x + "," + y;
         boolean found = false;
         int index = 0;

         while(index < this.eventList.size()) {
            String existing = (String)this.eventList.elementAt(index);
            // Matching on "&id&mapId," with the trailing comma keeps mapId 5 from matching a record with mapId
            // 50.
            if (existing.indexOf("&" + id + "&" + mapId + ",") == -1) {
               ++index;
            } else {
               this.eventList.removeElementAt(index);
               if (x != -1 || y != -1) {
                  this.eventList.addElement(record);
               }

               found = true;
               break;
            }
         }

         // With no earlier record for the pair the new string is appended, even when x and y are
         // both -1.
         if (!found) {
            this.eventList.addElement(record);
         }

      }
   }

	/*
	 * Draws the game's full-screen views, including loading and curtain transitions, the system menu,
	 * the task list, the help text, fades, patterned wipes, a wavy backdrop and the character status
	 * and equipment screen. Shared fields drive the drawing: static counters such as stepCount and
	 * globalTick set how far animations have run, while cursor, itemIndex, candidateIndex and memberCursor
	 * pick what is highlighted. Text shown in popups is wrapped once into MainMenu.helpLines and
	 * reused on every paint while it is non-null, so it has to be set back to null whenever the
	 * subject changes. Every paint method saves the Graphics colour on entry and restores it before
	 * returning.
	 */
    /**
     * Clears to black, then draws by chargeLevel: 0 shows only the label, 2 adds a frame of the
     * intro animation, and 3 shows the scene with black bars over it; any other phase leaves a
     * black screen.
     */
    private void paintLoading2(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch (chargeLevel) {
            case 0:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0xFFFFFF);
                // Right-aligns the label 5 pixels in from the bottom-right corner, using the
                // font's measured width and height.
                graphics.drawString("\u88C5\u8F7D\u4E2D...", GameCanvas.screenWidth - GameCanvas.font.stringWidth("\u88C5\u8F7D\u4E2D...") - 5, GameCanvas.screenHeight - GameCanvas.font.getHeight() - 5, 0);
                break;
            case 2:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                Animation.draw(leftPanel, graphics, 120, GameCanvas.screenHeight / 2 - 1 * 10, 0, stepCount, false);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("\u88C5\u8F7D\u4E2D...", GameCanvas.screenWidth - GameCanvas.font.stringWidth("\u88C5\u8F7D\u4E2D...") - 5, GameCanvas.screenHeight - GameCanvas.font.getHeight() - 5, 0);
                break;
            case 3:
                paintTop(graphics);
                getSubScreen().paintBattle(graphics);
                graphics.setColor(0x000000);
                // The top bar covers down to height/2 - stepCount and the bottom bar starts at
                // height/2 + stepCount, leaving a gap of 2*stepCount. With height 208 and
                // stepCount 30, rows 74 to 133 stay visible; at stepCount 104 both bars
                // shrink to nothing.
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight / 2 - stepCount);
                graphics.fillRect(0, GameCanvas.screenHeight / 2 + stepCount, GameCanvas.screenWidth, GameCanvas.screenHeight / 2 - stepCount);
        }
        graphics.setColor(color);
    }

    /**
     * Required experience grows with the square of the level, in integer math that truncates.
     * Below 10 it works out to 9*level²: level 3 gives 540*15/100 = 81. From 10 on it is
     * level²*30*2/10 = 6*level², so level 10 gives 600.
     */
    static int expForLevel(int level) {
        int result;
        if (level < 10) {
            result = (level * 60 * level) * 15 / 100;
        } else {
            result = ((level * 30 * level) << 1) / 10;
        }
        return result;
    }

    private void paintSystemMenu(Graphics graphics) {
        int screenW = GameCanvas.screenWidth;

        int screenH = GameCanvas.screenHeight;

        int top;
        int left;
        paintTop(graphics);

        int color = graphics.getColor();
        // Shift binds looser than minus, so this is (width-176)/2 and (height-208)/2; a 240x320
        // screen puts the 176x208 panel at (32, 56).
        drawPanel(graphics, left = screenW - 176 >> 1, top = screenH - 208 >> 1, 176, 208);

        drawTabHeader(graphics, left + 34, top + 15, "\u7CFB\u7EDF\u8BBE\u7F6E");

        // Four rows 25 pixels apart, starting 50 pixels below the panel top.
        for (byte idx = 0; idx < 4; idx = (byte) (idx + 1)) {
            int rowY = top + 50 + idx * 25;
            // Each button is two 44-pixel halves, the first at (width-88)/2 and the second at
            // width/2, so together they make one centred 88-wide button. The selected row reads
            // source row 16 instead of 0.
            Drawing.drawRegion(graphics, uiImages[0], 10, idx == cursor ? 16 : 0, 44, 16, 0, GameCanvas.screenWidth - 88 >> 1, rowY, 0);
            Drawing.drawRegion(graphics, uiImages[0], 10, idx == cursor ? 16 : 0, 44, 16, 2, GameCanvas.screenWidth >> 1, rowY, 0);
            // Labels come from one strip in labelImages[6]: row idx*13 picks the entry, and
            // column 51 holds its highlighted form.
            Drawing.drawRegion(graphics, labelImages[6], idx == cursor ? 51 : 0, idx * 13, 51, 13, 0, GameCanvas.screenWidth - 51 >> 1, rowY + 2, 0);
        }
        paintArrows(graphics, true, true);
        graphics.setColor(color);
    }

    private void paintTaskList(Graphics graphics) {
        paintTop(graphics);

        int color = graphics.getColor();
        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;
        int left = (screenW - 176) / 2;
        int top = (screenH - 208) / 2;
        drawPanel(graphics, left, top, 176, 208);
        drawTabHeader(graphics, left + 34, top + 15, "\u4EFB\u52A1\u63D0\u793A");
        drawFrame(graphics, left + 18, top + 40, 140, 90);
        drawFrame(graphics, left + 18, top + 140, 140, 54);
        int lineH = GameCanvas.font.getHeight();
        int count;
        if ((count = tasks.size()) > 0) {
            // Only 86/lineH rows fit in the list frame. While itemIndex stays inside the first
            // window, the list shows from 0; after that the window slides so the selected task is
            // its last row. With lineH 16 there are 5 visible rows, so itemIndex 7 of 10 shows
            // tasks 3 to 7.
            int visible = 86 / lineH;
            int first;
            int last;
            if (itemIndex < visible) {
                first = 0;
                last = 0 + visible;
                if (last >= count) {
                    last = count;
                }
            } else {
                last = count;
                first = itemIndex - (visible - 1);
                // Clamps the window so it never runs past the last task.
                if (first + visible < count) {
                    last = first + visible;
                }
            }
            int y = top + 42;

            for (int idx = first; idx < last; idx++) {
                ItemRegistry task;
                String name = ItemRegistry.getItemName((task = (ItemRegistry) tasks.elementAt(idx)).slotIndex, this);

                String line = new StringBuffer().append(name).append(task.slotIndex > 25 ? " (\u652F\u7EBF)" : " ").toString();

                if (task.active) {
                    line = new StringBuffer().append(line).append("(\u5B8C\u6210)").toString();
                }

                // Only the selected row gets the filled bar, the lighter text colour and a true
                // scrolling flag for long names.
                if (itemIndex == idx) {
                    graphics.setColor(8799236);
                    graphics.fillRect(left + 19, y, 132, lineH);
                    graphics.setColor(16055468);
                    drawScrollingText(graphics, line, left + 19, y, 16055468, 132, true);
                    y += lineH;
                } else {
                    graphics.setColor(8799236);
                    drawScrollingText(graphics, line, left + 19, y, 8799236, 132, false);
                    y += lineH;
                }
            }
        } else {
            String noTasks = "\u6682\u65E0\u4EFB\u52A1";
            graphics.setColor(8799236);
            graphics.drawString(noTasks, left + (176 - GameCanvas.font.stringWidth(noTasks) >> 1), top + 76, 0);
        }
        // The description for the selected task is fetched and wrapped only when helpLines is
        // null, and helpIndex is reset to 0 then. The cached lines stay in use until something
        // clears helpLines, for example when the selection moves.
        if (MainMenu.helpLines == null) {
            Object placeholder = null;
            String text;
            if (tasks.size() > 0) {
                ItemRegistry task = (ItemRegistry) tasks.elementAt(itemIndex);
                text = screen.readText(new StringBuffer().append("/task/").append(task.slotIndex).toString());
            } else {
                text = "  ";
            }
            if (text == null) {
                text = "  ";
            }
            String line;
            // substring(1) drops the looked-up text's first character, so the text must be at
            // least one character long; with no tasks, or no text for the task, the two-space
            // placeholder leaves a single space.
            String wrapped = line = text.substring(1, text.length());
            // Wraps to 136 pixels, passing the width of one reference glyph as the third argument.
            MainMenu.helpLines = Drawing.wrapText(wrapped, 136, GameCanvas.font.stringWidth("\u4E00"));
            MainMenu.helpIndex = 0;
        }
        drawScrollText(graphics, MainMenu.helpLines, left + 20, top + 140, 136, 52);
        // The bar shows helpIndex out of the number of wrapped help lines, over an 88-pixel track.
        drawScrollBar(graphics, left + 151, top + 41, MainMenu.helpIndex, MainMenu.helpLines.length, 88);

        graphics.setColor(color);
        paintArrows(graphics, true, true);
    }

    private void paintHelp(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        int lineH = GameCanvas.font.getHeight();
        graphics.setColor(0xFFFFFF);
        // textScrollY is the y of the first line, so changing it scrolls the whole block; each line
        // sits one font height below the previous one.
        for (int idx = 0; idx < tipLines.length; idx++) {
            drawText(graphics, tipLines[idx], 5, textScrollY + idx * lineH, 8279354);
        }
        graphics.setColor(color);
        paintArrows(graphics, true, true);
    }

    private void paintFade(Graphics graphics) {
        int halfW = GameCanvas.screenWidth / 2;

        int halfH = GameCanvas.screenHeight / 2;

        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;

        int color = graphics.getColor();
        graphics.setColor(0, 0, 0);
        // screenH is GameCanvas.screenHeight, so the y offset is 0 and the fill covers the whole screen
        // before the sprite frame is drawn centred.
        graphics.fillRect(0, (GameCanvas.screenHeight - screenH) / 2, screenW, screenH);
        Animation.draw(yanwuAnimation, graphics, halfW, halfH, 0, shadowTarget, false);

        graphics.setColor(color);
    }

    private void paintPattern(Graphics graphics) {
        int color = graphics.getColor();
        // Each variant draws in the current colour, except case 2, which sets black, so the caller
        // chooses the wipe colour for the others.
        switch (transitionStyle) {
            case 0:
            {
                int innerColor = graphics.getColor();
                int cols = GameCanvas.screenWidth / 30;

                int rows = GameCanvas.screenHeight / 30;
                // One extra column and row covers partial 30-pixel cells at the right and bottom
                // edges; a 240-wide screen gets 9 columns.
                int colEnd = ++cols;
                int rowEnd = ++rows;
                for (int col = 0; col < colEnd; col++) {
                    for (int row = 0; row < rowEnd; row++) {
                        // Squares of side stepCount grow from each cell's top-left corner; at
                        // 30 the cells join into a solid fill.
                        graphics.fillRect(col * 30, row * 30, stepCount, stepCount);
                    }
                }
                graphics.setColor(innerColor);
                break;
            }
            case 1:
            {
                int innerColor = graphics.getColor();
                int cols = GameCanvas.screenWidth / 30;

                int rows = GameCanvas.screenHeight / 30;
                int colEnd = ++cols;
                int rowEnd = ++rows;
                for (int col = 0; col < colEnd; col++) {
                    for (int row = 0; row < rowEnd; row++) {
                        // Centres each square in its cell by offsetting it (30 - stepCount)/2.
                        // At stepCount 10 the square sits 10 pixels in from the cell corner.
                        graphics.fillRect(col * 30 + (30 - stepCount) / 2, row * 30 + (30 - stepCount) / 2, stepCount, stepCount);
                    }
                }
                graphics.setColor(innerColor);
                break;
            }
            case 2:
            {
                int innerColor = graphics.getColor();
                int height = GameCanvas.screenHeight;

                graphics.setColor(0, 0, 0);
                int cols = GameCanvas.screenWidth / 20;

                int stripes = ++cols;
                for (int stripe = 0; stripe < stripes; stripe++) {
                    // Full-height black stripes every 20 pixels, each stepCount wide; on a
                    // 240-wide screen 13 stripes close the view once stepCount reaches 20.
                    graphics.fillRect(stripe * 20, 0, stepCount, height);
                }
                graphics.setColor(innerColor);
                break;
            }
            case 3:
            {
                int innerColor = graphics.getColor();
                // Two full-height bars grow inward from the left and right edges as stepCount
                // rises.
                graphics.fillRect(0, 0, stepCount, GameCanvas.screenHeight);
                graphics.fillRect(GameCanvas.screenWidth - stepCount, 0, stepCount, screen.getHeight());
                graphics.setColor(innerColor);
                break;
            }
            case 4:
                paintWave(graphics);

            case 5:
                paintWave(graphics);
                break;
            default:
                break;
        }

        graphics.setColor(color);
    }

    // Shifts each row of the backdrop sideways along a sine wave.
    private void paintWave(Graphics graphics) {
        // The backdrop must be loaded; only its own rows are drawn, over a screen first cleared to
        // black.
        int imgW = mapImage.getWidth();
        int imgH = mapImage.getHeight();
        int screenW = GameCanvas.screenWidth;

        int screenH = GameCanvas.screenHeight;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenW, screenH);
        for (int row = 0; row < imgH; row++) {
            // Each one-pixel row is offset by (int)(6*sin(row*stepCount/200)), so rows move at
            // most 6 pixels either way and stepCount 0 leaves the image flat. At stepCount
            // 100, row 3 gives sin(1.5) ≈ 0.997, a 5-pixel shift.
            Drawing.drawRegion(graphics, mapImage, 0, row, imgW, 1, 0, (int) (6.0 * Math.sin((double) (row * stepCount) / 200D)), row, 0);
        }
    }

    private void drawIndicator(Graphics graphics, int x, int y, int mode) {

        // Mode 0 shows silver beside its icon, mode 1 shows how many of item 400 are held, and
        // any other mode draws nothing.
        if (mode == 0) {
            Drawing.drawRegion(graphics, uiImages[19], 0, 0, 15, 14, 0, 4, y, 0);
            drawNumber(graphics, silver, 24, y + 5, (byte) 1);
            return;
        }

        if (mode == 1) {
            Drawing.drawRegion(graphics, uiImages[19], 15, 0, 15, 13, 0, 4, y, 0);
            int itemId = 400;

            int index;
            int bagIdx = index = Item2.bagIndexOf(400, this);
            int count;
            Vector bag = bags[bagIdx];

            label:
            {
                // The count is forced to 0 unless item 400 is quest-linked, is a bag item, or its
                // name contains one of two marker substrings.
                if (!Item2.isQuestItem(400, instance) && !Item2.isStackable(400, instance) && Item2.categoryName(index).indexOf("\u4efb\u52a1\u7269\u54c1") == -1 && Item2.categoryName(index).indexOf("\u8349\u836F") == -1) {
                    count = 0;
                    break label;
                }

                int size = bag.size();
                // Takes the count of the first entry in the bag with id 400, or 0 if there is
                // none.
                for (int slotIdx = 0; slotIdx < size; slotIdx++) {
                    Item2 item;
                    if ((item = (Item2) bag.elementAt(slotIdx)).id == 400) {
                        count = item.count;
                        break label;
                    }
                }

                count = 0;
            }

            drawNumber(graphics, (long) count, 24, y + 5, (byte) 1);
        }
    }

    private void paintCharacterStatus(Graphics graphics) {
        paintTop(graphics);
        int color = graphics.getColor();

        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;
        int left = (screenW - 176) / 2;
        int top = (screenH - 208) / 2;
        drawPanel(graphics, left, top, 176, 208);
        drawTabHeader(graphics, left + 34, top + 15, "\u4EBA\u7269\u72B6\u6001");
        drawFrame(graphics, left + 18, top + 54, 141, 111);
        drawFrame(graphics, left + 18, top + 169, 141, 26);
        int nameX = left + 18;
        int nameY = top + 40;
        // The tab labels are the party members' names in party order; memberCursor picks the
        // highlighted tab.
        String[] labels = new String[party.size()];
        for (byte idx = 0; idx < labels.length; idx++) {
            labels[idx] = Fighter.nameOf(((Fighter) party.elementAt(idx)).kind);
        }
        drawOptions(graphics, nameX, nameY, memberCursor, labels);
        // Dividing by 4 slows the animation, and the modulo wraps it. globalTick 37 with 4 frames
        // gives frame 9 % 4 = 1.
        Animation.draw(flyAnim, graphics, left + 58, top + 121, 0, globalTick / 4 % Animation.frameCount(flyAnim, 0), false);
        // A 2x2 equipment grid with slots 45 pixels apart; the index matches equipment[0..3].
        int[][] slots = {
                {left + 23, top + 56}, {left + 68, top + 56}, {left + 23, top + 101}, {left + 68, top + 101}
        };
        for (byte idx = 0; idx < slots.length; idx = (byte) (idx + 1)) {
            // A slot is highlighted only in focus mode 1 and when its index equals itemIndex.
            drawSelectIcon(graphics, slots[idx][0], slots[idx][1], cursor == 1 && idx == itemIndex);
            if (selectedMember.equipment[idx] != null) {
                Drawing.drawFrame(graphics, Item2.getIcon(selectedMember.equipment[idx].id, instance), slots[idx][0] + 2, slots[idx][1] + 2, 16, 16, Item2.getIconFrame(selectedMember.equipment[idx].id, this));
            } else {
                // Empty slots show a placeholder taken from 18-pixel cells: slot 0 uses cell 1,
                // slot 1 cell 2, slot 2 cell 0 and slot 3 cell 3.
                int iconIdx = 0;
                if (idx == 0) {
                    iconIdx = 1;
                } else if (idx == 1) {
                    iconIdx = 2;
                } else if (idx == 2) {
                    iconIdx = 0;
                } else if (idx == 3) {
                    iconIdx = 3;
                }
                Drawing.drawRegion(graphics, uiImages[15], iconIdx * 18, 0, 18, 14, 0, slots[idx][0] + 1, slots[idx][1] + 3, 0);
            }
        }
        int statX = left + 96;
        int statY = top + 58;
        String[] statNames = {"\u5916\u653B", "\u9632\u5FA1", "\u8EB2\u95EA", "\u66B4\u51FB"};
        int[] stats = {selectedMember.attack, selectedMember.defense, selectedMember.dodge, selectedMember.crit};
        for (byte idx = 0; idx < stats.length; idx++) {
            graphics.drawImage(uiImages[8], statX, statY + idx * 14, 0);
            drawLabel(graphics, statNames[idx], statX + 3, statY + idx * 14 + 1);
            // Attack and defense are drawn as plain numbers; dodge and crit go through the percent
            // formatting below.
            if (idx < 2) {
                drawNumber(graphics, (long) stats[idx], statX + 30, statY + idx * 14 + 3);
            } else {
                // value is held in tenths of a percent
                long value = stats[idx];
                int valueY = statY + idx * 14 + 3;
                int valueX = statX + 30;
                int length;
                int offset = 0;
                long abs;
                String text;
                // Tenths become one decimal place, with the sign dropped: 7 shows "0.7%" and 125
                // shows "12.5%".
                if ((abs = Math.abs(value)) < 10L) {
                    text = new StringBuffer().append("0.").append(abs).append("%").toString();
                } else {
                    text = new StringBuffer().append("").append(abs / 10L).append(".").append(abs % 10L).append("%").toString();
                }

                length = text.length();

                Object placeholder = null;
                // Each character maps to a number tile. A dot uses tile 12, drawn 1 pixel left and
                // advancing 4; the percent sign uses tile 11; a digit uses its own tile; both of
                // the latter advance 6. Any other character would make parseInt throw.
                for (int ci = 0; ci < length; ci = ++ci) {
                    String ch;
                    if ((ch = text.substring(ci, ci + 1)).equals(".")) {
                        Drawing.drawFrame(graphics, uiImages[14], valueX - 1, valueY, 6, 7, 12);
                        offset += 4;
                        valueX += 4;
                    } else if (ch.equals("%")) {
                        Drawing.drawFrame(graphics, uiImages[14], valueX, valueY, 6, 7, 11);
                        offset += 6;
                        valueX += 6;
                    } else {
                        Drawing.drawFrame(graphics, uiImages[14], valueX, valueY, 6, 7, Integer.parseInt(ch));
                        offset += 6;
                        valueX += 6;
                    }
                }


            }
        }
        int barX = left + 22;
        int barY = top + 129;
        String[] barNames = {"\u6C14\u8840", "\u5185\u529B", "\u7ECF\u9A8C"};
        int[][] barValues = {{selectedMember.hp, selectedMember.maxHp}, {selectedMember.energy, selectedMember.maxEnergy}, {selectedMember.exp, selectedMember.nextExp}};
        for (byte idx = 0; idx < barNames.length; idx++) {
            drawLabel(graphics, barNames[idx], barX, barY);
            int max = barValues[idx][1];
            int cur = barValues[idx][0];
            int gaugeY = barY - 1;
            int gaugeX = barX + 27;
            // Draws the empty gauge frame, then fills it cur*32/max pixels wide from the bar's own
            // 8-pixel source row. 50 of 200 hp gives 8 pixels; max must not be 0.
            Drawing.drawRegion(graphics, uiImages[2], 0, 24, 41, 12, 0, gaugeX, gaugeY, 0);
            Drawing.drawRegion(graphics, uiImages[2], 2, idx << 3, cur * 32 / max, 8, 0, gaugeX + 2, gaugeY + 2, 0);
            int cur2 = barValues[idx][0];
            int max2 = barValues[idx][1];

            int unusedWeight = 1;

            int numX = barX + 70;
            // drawNumber returns the width it drew, which is used to place the slash tile (10) and
            // then the maximum, giving "cur/max".
            int afterCur = numX + drawNumber(graphics, (long) cur2, numX, barY);

            Drawing.drawFrame(graphics, uiImages[14], afterCur, barY, 6, 7, 10);
            afterCur += 6;
            int afterMax = (afterCur += drawNumber(graphics, (long) max2, afterCur, barY));
            barY += 10;
        }
        // Focus modes 2 and 3 (and any value other than 0, 1 or 4) show the candidate items for
        // the selected slot type; 0, 1 and 4 show the level and the three treasure slots.
        if (cursor != 0 && cursor != 1 && cursor != 4) {
            int innerX = left + 21;
            int innerY = top + 169;
            String[] equipLabels = {"\u6B66\u5668", "\u5934\u76D4", "\u8863\u7532", "\u9774\u5B50", "\u5B9D\u72691", "\u5B9D\u72691", "\u5B9D\u72691"};
            drawLabel(graphics, equipLabels[itemIndex], innerX + 2, innerY + 1);
            Vector items;
            // Candidates are paged five at a time: candidateIndex/5 is the page and candidateIndex%5 the
            // highlighted cell. With candidateIndex 7, items 5 to 9 are shown and cell 2 is lit. There
            // is always one more page than size/5, so 5 items give 2 pages.
            int pages = (items = findItemsByLevel(selectedMember.slotTypes[itemIndex])).size() / 5 + 1;
            for (byte idx = 0; idx < 5; idx++) {
                drawSelectIcon(graphics, innerX + 19 + idx * 21, innerY + 3, idx == candidateIndex % 5);
                if (candidateIndex / 5 * 5 + idx < items.size()) {
                    Item2 item = (Item2) items.elementAt(candidateIndex / 5 * 5 + idx);
                    Drawing.drawFrame(graphics, Item2.getIcon(item.id, this), innerX + 21 + idx * 21, innerY + 5, 16, 16, Item2.getIconFrame(item.id, instance));
                }
                if (cursor == 2 && menuOptions != null) {
                    if (menuOptions[0].equals("\u66F4\u6362\u88C5\u5907")) ;
                }
            }
            if (pages > 1) {
                drawScrollBar(graphics, left + 152, top + 170, candidateIndex / 5, pages, 24);
            }
        } else {
            int rowY = top + 177;
            drawLabel(graphics, "\u7B49\u7EA7", barX, rowY);
            drawNumber(graphics, (long) selectedMember.level, barX + 28, rowY + 2);
            drawLabel(graphics, "\u5B9D\u7269", barX + 48, rowY);
            for (byte idx = 0; idx < 3; idx = (byte) (idx + 1)) {
                // Treasure slots hold equipment[4..6], so in mode 1 they are highlighted when
                // itemIndex is 4 to 6.
                drawSelectIcon(graphics, barX + 75 + idx * 22, rowY - 4, cursor == 1 && idx == itemIndex - 4);
                if (selectedMember.equipment[idx + 4] != null) {
                    Drawing.drawFrame(graphics, Item2.getIcon(selectedMember.equipment[idx + 4].id, instance), barX + 75 + idx * 22 + 1, rowY - 3, 16, 16, Item2.getIconFrame(selectedMember.equipment[idx + 4].id, this));
                }
            }
        }

        // On the first paint with helpLines null the text is only built and no popup appears; the
        // popup is drawn from the next paint on. The text joins "*", the item's value, "/&" and
        // its description.
        if (cursor == 1 && selectedMember.equipment[itemIndex] != null) {
            int height = GameCanvas.font.getHeight();
            if (MainMenu.helpLines == null) {
                String description = Item2.getDescription(selectedMember.equipment[itemIndex], selectedMember.equipment[itemIndex].id, this);
                String line;
                String wrapped = line = new StringBuffer().append("*").append(Item2.getName(selectedMember.equipment[itemIndex], selectedMember.equipment[itemIndex].id, this)).append("/&").append(description).toString();
                MainMenu.helpLines = Drawing.wrapText(wrapped, 136, 0);
            } else {
                int length = MainMenu.helpLines.length;

                int y;
                // Treasure-slot popups end just above top+167, clamped at 0. Grid-slot popups open
                // 17 pixels below the slot and are lifted if they would pass the screen bottom.
                // With 3 lines of height 16 the box is 58 tall; a slot at y 157 puts it at 174,
                // which fits on a 320-high screen.
                if (itemIndex >= 4) {
                    if ((y = top + 167 - (length * height + 10)) < 0) {
                        y = 0;
                    }
                } else if ((y = slots[itemIndex][1] + 17) + length * height + 10 > screenH) {
                    y = screenH - length * height - 10;
                }
                drawBorder(graphics, left + 15, y, 146, length * height + 10, true);
                graphics.setColor(16777215);
                for (byte idx = 0; idx < length; idx = (byte) (idx + 1)) {
                    Drawing.drawText(graphics, MainMenu.helpLines[idx], left + 20, y + 5 + idx * height, 0, GameCanvas.font);
                }
            }
        } else if (cursor == 2) {
            int height = GameCanvas.font.getHeight();

            int stringWidth = GameCanvas.font.stringWidth("\u66F4\u6362\u88C5\u5907");

            // The menu is two font lines plus 10 pixels tall and 20 pixels wider than the
            // reference label, centred on the screen.
            int boxH = (height << 1) + 10;
            drawMenuList(graphics, menuOptions, (screenW - stringWidth) / 2, (screenH - boxH) / 2, stringWidth + 20, boxH, actionIndex);
        } else if (cursor == 3) {
            int height = GameCanvas.font.getHeight();
            // candidateIndex must index the candidate list for the selected slot, because elementAt
            // throws otherwise; the popup compares that candidate with what is equipped there.
            Item2 item = (Item2) findItemsByLevel(selectedMember.slotTypes[itemIndex]).elementAt(candidateIndex);
            if (MainMenu.helpLines == null) {
                String text;
                String line = text = buildCompareText(selectedMember, item, selectedMember.equipment[itemIndex]);

                MainMenu.helpLines = Drawing.wrapText(line, 136, 0);
            } else {
                int length = MainMenu.helpLines.length;

                int y;
                if ((y = top + 167 - (length * height + 10)) < 0) {
                    y = 0;
                }
                drawBorder(graphics, left + 15, y, 146, length * height + 10, true);
                for (byte idx = 0; idx < length; idx = (byte) (idx + 1)) {
                    Drawing.drawText(graphics, MainMenu.helpLines[idx], left + 20, y + 5 + idx * height, 0, GameCanvas.font);
                }
            }
        }
        graphics.setColor(color);
        paintArrows(graphics, true, true);
    }

	/*
	 * Draws several full-screen game views to a Graphics and builds an item comparison text. The views
	 * are a gift list and gift detail page, a start menu, a fading text screen and a 3x3 grid view.
	 * Shared static state carries data between calls: instance, screen, uiImages, giftStates,
	 * pendingCommand and the level bags. drawFadeText runs a frame-by-frame state machine kept in
	 * fadeTargets, effectTimers, fadeSteps, chargeLevel and fadingIn. It clears that state when the
	 * sequence ends, so the fields must be set up again before another run.
	 */
    /**
     * Picks one bag by level band and keeps only items whose table entry has exactly this level.
     * Levels below 3, including negative ones, use bag 1, levels 3-5 use bag 2 and levels 6-9 use
     * bag 3; 10 and above use bag 5, so bag 4 is never read here. For example, level 7 scans bag 3
     * and returns the items whose table level is 7.
     */
    static Vector findItemsByLevel(int level) {
        Vector vector = new Vector();
        int bagIndex;
        if (level < 3)
            bagIndex = 1;
        else if (level < 6)
            bagIndex = 2;
        else if (level < 10)
            bagIndex = 3;
        else
            bagIndex = 5;
        for (int idx = 0; idx < bags[bagIndex].size(); idx++) {
            Item2 item = (Item2) bags[bagIndex].elementAt(idx);
            if (Item2.tables[bagIndex].get(item.id).level == level)
                vector.addElement(item);
        }

        return vector;
    }

    /**
     * Starts every result with the item name line. When nothing is equipped, or the equipped item
     * has the same id and the same sub-item count (with no sub-items, or the same first sub-item
     * id), only the attribute text is appended. Otherwise it builds a required-level line and a
     * per-stat difference list against the equipped item, then appends the table description.
     */
    private String buildCompareText(Fighter member, Item2 item, Item2 equipped) {
        String base = new StringBuffer().append("").append("*").
            append(Item2.getName(item, item.id, this)).append("/&").toString();
        if (equipped == null) {
        	String text;
            return text = new StringBuffer().append(base).append(Item2.getAttributeText(item, item.id, this)).toString();
        }
        if (item.id == equipped.id && item.subItems.size() == equipped.subItems.size()) {
            if (item.subItems.size() <= 0) {
            	String text;
                return text = new StringBuffer().append(base).append(Item2.getAttributeText(item, item.id, this)).toString();
            }
            // Only the first sub-item is compared, so later sub-items may differ while the plain
            // attribute text is still shown.
            if (((Item2) item.subItems.elementAt(0)).id == ((Item2) equipped.subItems.elementAt(0)).id) {
            	String text;
                return text = new StringBuffer().append(base).append(Item2.getAttributeText(item, item.id, this)).toString();
            }
        }
        int level;
        String levelText;
        // A required level of zero or below shows the "no restriction" label instead of a number.
        if ((level = Item2.getRequiredLevel(item.id, instance)) <= 0)
            levelText = "无限制";
        else
            levelText = new StringBuffer().append("").append(level).toString();
        String result = new StringBuffer().append(base).append("装备等级：#").append(levelText).append("/&").toString();
        int[] oldStats = new int[8];
        if (equipped != null)
            oldStats = Item2.getStats(equipped, equipped.id, this);
        int[] newStats = Item2.getStats(item, item.id, instance);
        // Same order as statNames and the getStats result. The loop runs to newStats.length, so
        // getStats must return no more than eight values here.
        int[] baseStats = {
        		member.hp, member.energy, member.attack, member.magic, 
        		member.defense, member.magicDef, member.dodge, member.crit
        };
        String[] statNames = {"气血", "内力", "攻击", "内攻", "防御", "内防", "躲闪率", "暴击率"};
        for (byte idx = 0; idx < newStats.length; idx++) {
            // Index 5 is skipped, so that stat is never listed even when it changes.
            if (idx != 5) {
                newStats[idx] -= oldStats[idx];
                int absValue = Math.abs(newStats[idx]);
                String deltaText;
                String baseText;
                // Rates are stored in tenths of a percent
                if (idx > 5) {
                    // A value of 7 becomes "0.7%", and a value of 25 becomes 25/10 = 2 and 25%10 =
                    // 5, giving "2.5%".
                    if (absValue < 10)
                        deltaText = new StringBuffer().append("0.").append(absValue).append("%").toString();
                    else
                        deltaText = new StringBuffer().append("").
                            append(absValue / 10).append(".").append(absValue % 10).append("%").toString();
                    if (baseStats[idx] < 10)
                        baseText = new StringBuffer().append("0.").append(baseStats[idx]).append("%").toString();
                    else
                        baseText = new StringBuffer().append("").
                            append(baseStats[idx] / 10).append(".").append(baseStats[idx] % 10).append("%").toString();
                } else {
                    deltaText = new StringBuffer().append("").append(absValue).toString();
                    baseText = new StringBuffer().append("").append(baseStats[idx]).toString();
                }
                // A zero difference adds nothing. A loss is written after a # marker with a minus
                // sign and a gain after a $ marker with a plus sign, both following the member's
                // current value.
                if (newStats[idx] < 0)
                    result = new StringBuffer().append(result).append("*").append(statNames[idx]).
                        append("/").append(baseText).append(" #-").append(deltaText).append("/&").toString();
                else if (newStats[idx] > 0)
                    result = new StringBuffer().append(result).append("*").append(statNames[idx]).
                        append("/").append(baseText).append(" $+").append(deltaText).append("/&").toString();
            }
        }
        String text;
        // The description comes from whichever table bagIndexOf chooses for this id, which can
        // differ from the level-based bag choice.
        return text = new StringBuffer().append(result).append(Item2.tables[Item2.bagIndexOf(item.id, this)].get(item.id).description).toString();
    }

    static void drawSelectIcon(Graphics graphics, int x, int y, boolean selected) {
        // The icon image holds two 20x20 cells side by side; selected draws the right cell (source
        // x 20), otherwise the left one.
        Drawing.drawRegion(graphics, uiImages[7], selected ? 20 : 0, 0, 20, 20, 0, x, y, 0);
    }

    // The list is null here, so a call ends in a NullPointerException.
    private static void drawPopup(Graphics graphics) {
        paintTop(graphics);
        int lineHeight = GameCanvas.font.getHeight();
        int popupWidth = GameCanvas.font.stringWidth(null) + 60;
        int popupHeight;
        // The height is capped at two thirds of the screen; with a 320-pixel screen, 320/3 = 106
        // and shifting left once gives 212.
        if ((popupHeight = ((Object[]) null).length * lineHeight + 20) > (GameCanvas.screenHeight / 3 << 1))
            popupHeight = GameCanvas.screenHeight / 3 << 1;
        // Centres the popup on screen; the subtraction is done before the shift, so this is (width
        // - popupWidth) / 2.
        int popupX = GameCanvas.screenWidth - popupWidth >> 1;
        int popupY = GameCanvas.screenHeight - popupHeight >> 1;
        instance.drawMenuList(graphics, null, popupX, popupY, popupWidth, ((Object[]) null).length * lineHeight, savedIndex);
        paintArrows(graphics, true, true);
    }

    /**
     * Draws the gift names as a menu over the whole screen, then centres the running spend total
     * below it.
     */
    private void drawGiftList(Graphics graphics) {
        int color = graphics.getColor();
        String[] labels = new String[giftStates.length];
        for (byte idx = 0; idx < labels.length; idx++) {
            if (giftStates[idx] != -1) {
                if (giftStates[idx] == 0)
                    labels[idx] = "（未领取）";
                else
                    labels[idx] = "（已领取）";
            }
        }

        // The list leaves 20 pixels free at the bottom of the screen.
        drawMenuList(graphics, menuLabels, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 20, savedIndex);
        drawLabel(graphics, "礼包", (GameCanvas.screenWidth - 24) / 2, 12);
        graphics.setColor(0xff0000);
        // The total is ShopMenu.pageIndex times ShopMenu.pendingCount. It is centred with the width
        // of screen as a GameCanvas and placed one font line per gift plus 20 pixels down.
        graphics.drawString(new StringBuffer().append("当前已消费").append
        			(ShopMenu.pageIndex * ShopMenu.pendingCount).toString(), 
        			(screen.getWidth() - 
        			GameCanvas.font.stringWidth(new StringBuffer().append("当前已消费").append
        						(ShopMenu.pageIndex * ShopMenu.pendingCount).toString())
        			) / 2, labels.length * GameCanvas.font.getHeight() + 20, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
        paintArrows(graphics, true, true);
    }

    /**
     * Draws a fixed panel, then clips to an inner text box. It draws optionTexts, the wrapped gift
     * description, the claim status and the gift-specific item list. All text moves up together as
     * MainMenu.helpIndex grows.
     */
    private void drawGiftDetail(Graphics graphics) {
        int color = graphics.getColor();
        drawPanel(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawLabel(graphics, "礼包", (GameCanvas.screenWidth - 24) / 2, 12);
        graphics.setColor(15716744);
        graphics.fillRect(14, 39, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 51);
        String name = menuLabels[selectedRow];
        int claimState = giftStates[selectedRow];
        int lineHeight = GameCanvas.font.getHeight();
        if (claimState == 0)
            new StringBuffer().append(name).append("（未领取）").toString();
        else if (claimState == 1)
            new StringBuffer().append(name).append("（已领取）").toString();
        graphics.setClip(15, 39, GameCanvas.screenWidth - 30, GameCanvas.screenHeight - 51);
        // Scrolling moves text up one font line per helpIndex step; with a 16-pixel font and
        // helpIndex 2, drawing starts at 41 - 32 = 9.
        int y = 41 - MainMenu.helpIndex * GameCanvas.font.getHeight();
        graphics.setColor(8279354);
        for (byte idx = 0; idx < optionTexts.length; idx++) {
            graphics.drawString(optionTexts[idx], 20, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }

        graphics.setColor(0xff0000);
        String descText = detailTexts[selectedRow];
        int wrapWidth = GameCanvas.screenWidth - 40;
        // Wraps to the screen width less 40, which leaves 20 pixels on each side, and passes the
        // width of one CJK character as the measuring unit.
        String[] wrapped = Drawing.wrapText(descText, wrapWidth, 
        		GameCanvas.font.stringWidth("一"));
        for (byte idx = 0; idx < wrapped.length; idx++) {
            Drawing.drawText(graphics, wrapped[idx], 20, y, 0, GameCanvas.font);
            y += lineHeight;
        }

        graphics.setColor(0);
        String status = null;
        if (claimState == 0)
            status = "请领取！";
        else if (claimState == 1)
            status = "已领取！";
        // Centred horizontally; the shift applies to the whole difference, so x = (screenWidth -
        // textWidth) / 2.
        if (status != null)
            graphics.drawString(status, GameCanvas.screenWidth - GameCanvas.font.stringWidth(status) >> 1, y, Graphics.TOP | Graphics.LEFT);
        int nextY = y + lineHeight;
        graphics.setColor(8279354);
        // Gift 0 lists twelve level-1 items, ids 900-911, each with skill effect text 15-26. Gift
        // 1 lists items 116, 215 and 316 at their initial levels. Gift 2 lists item 1000. Any
        // other choice adds nothing.
        switch (selectedRow) {
            case 0:
                for (byte idx = 0; idx < 12; idx++) {
                    Item2 item = new Item2(this, idx + 900, 1);
                    String text;
                    String textValue = text = new StringBuffer().
                        append(idx).append("【*").append(Item2.getName(item, idx + 900, this)).append("/】属性：&").
                        append(Item2.getAttributeText(item, idx + 900, this)).append("&【技能效果】").
                        append(SkillText.descOf(idx + 15, this)).toString();
                    int wrapW = GameCanvas.screenWidth - 40;
                    String[] lines = Drawing.wrapText(textValue, wrapW, 
                    		GameCanvas.font.stringWidth("一"));
                    for (byte lineIdx = 0; lineIdx < lines.length; lineIdx++) {
                        Drawing.drawText(graphics, lines[lineIdx], 20, nextY, 0, GameCanvas.font);
                        nextY += lineHeight;
                    }
                }
                break;
            case 1:
                {
                    Item2 item1 = new Item2(this, 116, Item2.defaultCount(116, this));
                    String text1;
                    String textValue1 = text1 = new StringBuffer().
                        append("【弑天剑】属性：&").append(Item2.getAttributeText(item1, 116, this)).toString();
                    int wrapW1 = GameCanvas.screenWidth - 40;
                    String[] lines1 = Drawing.wrapText(textValue1, wrapW1, 
                    		GameCanvas.font.stringWidth("一"));
                    for (byte idx = 0; idx < lines1.length; idx++) {
                        Drawing.drawText(graphics, lines1[idx], 20, nextY, 0, GameCanvas.font);
                        nextY += lineHeight;
                    }
                    Item2 item2 = new Item2(this, 215, Item2.defaultCount(215, this));
                    String text2;
                    String textValue2 = text2 = new StringBuffer().
                        append("【乾坤枪】属性：&").append(Item2.getAttributeText(item2, 215, this)).toString();
                    int wrapW2 = GameCanvas.screenWidth - 40;
                    String[] lines2 = Drawing.wrapText(textValue2, wrapW2, 
                    		GameCanvas.font.stringWidth("一"));
                    for (byte idx = 0; idx < lines2.length; idx++) {
                        Drawing.drawText(graphics, lines2[idx], 20, nextY, 0, GameCanvas.font);
                        nextY += lineHeight;
                    }
                    Item2 item3 = new Item2(this, 316, Item2.defaultCount(316, this));
                    String text3;
                    String textValue3 = text3 = new StringBuffer().
                        append("【碧血双环】属性：&").append(Item2.getAttributeText(item3, 316, this)).toString();
                    int wrapW3 = GameCanvas.screenWidth - 40;
                    String[] lines3 = Drawing.wrapText(textValue3, wrapW3, 
                    		GameCanvas.font.stringWidth("一"));
                    for (byte idx = 0; idx < lines3.length; idx++) {
                        Drawing.drawText(graphics, lines3[idx], 20, nextY, 0, GameCanvas.font);
                        nextY += lineHeight;
                    }
                    break;
                }
            case 2:
                {
                    Item2 item1 = new Item2(this, 1000, 1);
                    String text;
                    String textValue = text = new StringBuffer().
                        append("【20云光灵石】属性：&").append(Item2.getAttributeText(item1, 1000, this)).
                        append(",用来提高守护修为").toString();
                    int wrapW = GameCanvas.screenWidth - 40;
                    String[] lines = Drawing.wrapText(textValue, wrapW, 
                    		GameCanvas.font.stringWidth("一"));
                    for (byte idx = 0; idx < lines.length; idx++) {
                        Drawing.drawText(graphics, lines[idx], 20, nextY, 0, GameCanvas.font);
                        nextY += lineHeight;
                    }
                    break;
                }
            default:
                break;
        }

        // Reset scrolling once the whole text fits on screen
        if (nextY <= GameCanvas.screenHeight - 15 - GameCanvas.font.
                    getHeight())
            MainMenu.helpIndex = 0;
        // The scroll arrow is taken from a 6x10 region of slot 21. It bobs between 0 and 2 pixels
        // down, toggling every 6 ticks; for example, tick 7 gives 7/6 = 1, 1%2 = 1 and 1<<1 = 2.
        Drawing.drawRegion(graphics, uiImages[21], 0, 0, 6, 10, 6, GameCanvas.screenWidth - 10 >> 
                                                   1, screen.getHeight() - 15 + 
                                                   (globalTick / 6 % 2 << 1), 0);
        // Restores the full-screen clip so drawing after this method is not cut to the text box.
        graphics.setClip(0, 0, GameCanvas.screenWidth,
                         GameCanvas.screenHeight);
        graphics.setColor(color);
        paintArrows(graphics, true, true);
    }

    /**
     * Fills the screen and draws the last frame of animation action 1 at (width/2, 100). It then
     * draws the top image and three stacked buttons.
     */
    private void drawStartMenu(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(260);
        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;
        graphics.fillRect(0, 0, screenW, screenH);
        Animation.draw(closePanel, graphics, screenW / 2, 100, 1, 
        		Animation.frameCount(closePanel, 1) - 1, false);
        // The shift binds after the subtraction, so x = (screenWidth - imageWidth) / 4; for a
        // 240-pixel screen and a 160-pixel image this is 20.
        graphics.drawImage(frameImages[0],
                           screenW -
                           frameImages[0].
                           getWidth() >>
                           2, 0,
                           Graphics.TOP | Graphics.LEFT);
        // Three 45-pixel buttons spaced 60 pixels apart span 2*60 + 45 = 165 = 135 + 30 pixels, so
        // this centres the block; a 320-pixel screen gives startY 77.
        int startY = (screenH - 135 - 30) / 2;
        // Three buttons cut from one strip image
        for (byte idx = 0; idx < 3; idx++)
            Drawing.drawRegion(graphics, frameImages[1],
                                    idx *
                                    frameImages[1].
                                    getWidth() / 3, 0,
                                    frameImages[1].
                                    getWidth() / 3, 45, 0,
                                    (screenW -
                                     frameImages[1].
                                     getWidth() /
                                     3) / 2,
                                    startY + idx * 60,
                                    0);

        graphics.setColor(color);
    }

    // Fades the text colour in, holds it for a while, then fades it out and closes the screen
    private void drawFadeText(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;
        graphics.fillRect(0, 0, screenW, screenH);
        // Fading in draws with the rising colour in entries 0-2, and fading out draws with the
        // falling colour in entries 3-5.
        if (fadingIn)
            graphics.setColor(fadeTargets[0],
                              fadeTargets[1],
                              fadeTargets[2]);
        else
            graphics.setColor(fadeTargets[3],
                              fadeTargets[4],
                              fadeTargets[5]);
        // Optional here; each effect draws the background image at its own position and is
        // advanced once per frame.
        if (effects != null)
            for (byte idx = 0; idx < effects.length; idx++) {
                graphics.drawImage(effectImage,
                                   effects[idx].x,
                                   effects[
                        idx].y,
                        Graphics.TOP | Graphics.LEFT);
                effects[idx].update();
            }

        int lineHeight = GameCanvas.font.getHeight();
        // Centres the block of help lines vertically: (screenHeight - lines * lineHeight) / 2.
        int startY = screenH - MainMenu.helpLines.length * lineHeight >> 1;
        for (byte idx = 0; idx < MainMenu.helpLines.length; idx++)
            graphics.
                drawString(MainMenu.helpLines[idx],
                           screenW -
                           GameCanvas.font.stringWidth(MainMenu.helpLines[
                                           idx]) >> 1,
                           startY + idx * lineHeight,
                           Graphics.TOP | Graphics.LEFT);
        // Counts channels that have reached their goal, clamping any overshoot. Fading from 0
        // toward 100 with step 30 gives 30, 60, 90, then 120 clamped to 100 on the fourth frame.
        byte doneCount = 0;
        for (byte idx = 0; idx < 3; idx++)
            if (fadingIn) {
                if (fadeTargets[idx] < fadeTargets[idx + 3])
                    fadeTargets[idx] += effectTimers[idx];
                if (fadeTargets[idx] >= fadeTargets[idx + 3]) {
                    fadeTargets[idx] = fadeTargets[idx + 3];
                    doneCount++;
                }
            } else {
                // Fading out lowers entries 3-5 toward fadeSteps, clamped the same way.
                if (fadeTargets[idx + 3] > fadeSteps[idx])
                    fadeTargets[idx + 3] -= effectTimers[idx];
                if (fadeTargets[idx + 3] <= fadeSteps[idx]) {
                    fadeTargets[idx + 3] =
                        fadeSteps[idx];
                    doneCount++;
                }
            }

        graphics.setColor(color);
        // The fade step only completes when all three channels are done in the same frame.
        if (doneCount == 3) {
            if (fadingIn) {
                // Once fully faded in, the channels stay at target, so this counts every frame
                // spent at full colour. Fading out starts on the frame where the count equals
                // fadeTargets[7] exactly.
                chargeLevel++;
                if (chargeLevel ==
                    fadeTargets[7]) {
                    fadingIn = false;
                    return;
                }
            } else {
                // A zero in entry 8 frees the effects and background image, and any other value
                // keeps them for later use.
                if (fadeTargets[8] == 0) {
                    effects = null;
                    effectImage = null;
                }
                // All fade state is cleared before closing, so a new sequence needs fresh arrays
                // and help lines.
                fadeSteps =
                    null;
                fadingIn = false;

                fadeTargets = null;
                effectTimers =
                    null;
                chargeLevel = 0;
                MainMenu.
                    helpLines = null;
                closeScreen();
                releaseDialog(pendingCommand);
                continueSteps();
            }
        }
    }

    /**
     * Reads effects with no null check, unlike drawFadeText, so the effects must be set before
     * this view is drawn. It fills the screen, draws the effects, then a 3x3 grid of 40-pixel
     * cells with framing and a label.
     */
    private void drawPuzzle(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;
        graphics.fillRect(0, 0, screenW, screenH);
        for (byte idx = 0; idx < effects.length; idx++) {
            graphics.drawImage(effectImage,
                               effects[idx].x,
                               effects[idx].y,
                               Graphics.TOP | Graphics.LEFT);
            effects[idx].update();
        }

        // 3x3 grid of 40-pixel cells centred on screen
        int gridX = (screenW - 120) >> 1;
        int gridY = (screenH - 120) >> 1;
        // A cell's column is cell % 3 and its row is cell / 3; cell 5 gives column 2 and row 1, so
        // it is drawn at (gridX + 80, gridY + 40).
        for (byte cell = 0; cell < 9; cell++) {
            graphics.setColor(16777215);
            graphics.
                fillRect((gridX +
                          cell % 3 *
                          40),
                         gridY +
                         cell / 3 *
                         40,
                         40,
                         40);
            graphics.drawImage(cloudImage,
                               (gridX +
                                cell % 3 *
                                40),
                               gridY +
                               cell / 3 *
                               40,
                               Graphics.TOP | Graphics.LEFT);
            // Only a cursor value from 0 to 8 gets the marker. It is drawn 20 pixels right and 30
            // pixels down inside the cell and cycles through five frames, each shown for three
            // ticks.
            if (cell == cursor)
                Animation.draw(promptAnim, graphics, gridX +
                            cell %
                            3 *
                            40 +
                            20,
                            gridY +
                            cell /
                            3 *
                            40 +
                            30,
                            0,
                            globalTick /
                            3 % 5,
                            false);
        }

        // Two vertical and two horizontal lines split the 120-pixel grid at 40 and 80.
        graphics.setColor(4134416);
        graphics.drawLine(gridX + 40,
                          gridY,
                          gridX + 40,
                          gridY + 120);
        graphics.drawLine(gridX + 80,
                          gridY,
                          gridX + 80,
                          gridY + 120);
        graphics.drawLine(gridX,
                          gridY + 40,
                          gridX + 120,
                          gridY + 40);
        graphics.drawLine(gridX,
                          gridY + 80,
                          gridX + 120,
                          gridY + 80);
        // The frame starts 5 pixels outside the grid on each side. A drawn rectangle covers width
        // + 1 pixels, so 120 + 10 - 1 = 129 spans exactly from gridX - 5 to gridX + 124.
        int boxW = 129;
        int boxH = 129;
        int boxY = gridY - 5;
        int boxX = gridX - 5;
        // Five nested outlines, each inset one pixel, form a five-pixel border that ends one pixel
        // outside the grid.
        graphics.setColor(12038565);
        graphics.drawRect(boxX, boxY, boxW, boxH);
        graphics.setColor(8942935);
        graphics.drawRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
        graphics.setColor(6641207);
        graphics.drawRect(boxX + 2, boxY + 2, boxW - 4, boxH - 4);
        graphics.setColor(6643789);
        graphics.drawRect(boxX + 3, boxY + 3, boxW - 6, boxH - 6);
        graphics.drawRect(boxX + 4, boxY + 4, boxW - 8, boxH - 8);
        graphics.setColor(16777215);
        // The give-up label sits 5 pixels from the right edge and one font height above the
        // bottom.
        graphics.drawString("放弃", screenW - GameCanvas.font.stringWidth("放弃") -
                            5, screenH - GameCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
    }

	/*
	 * Draws every screen of the game from one paint method that switches on the static state value and
	 * hands most states to a dedicated painter. Several states run short frame-counted sequences
	 * inside paint itself. On each call they advance counters such as speedFactor, stepCount and sprHeight.
	 * When a sequence ends, it frees its images and passes control to pendingCommand through
	 * releaseDialog and continueSteps, or back to the map. States that break rather than return then get
	 * shared overlays in a fixed order: debug coordinates, hint text, screen flash, dimming and the
	 * scrolling banner. Since timing is counted in calls, the frame counts below hold only when paint
	 * runs once per displayed frame.
	 */
    /**
     * Draws one frame for the current state and then the shared overlays. Branches that return
     * (states 7, 8, 10, 12, 15 and 80) skip the debug readout, hint, flash, dim and banner.
     * Several branches also change state or free images when their sequence ends, so the same call
     * that draws the last frame may switch to a new screen.
     */
    public final void paint(Graphics graphics) {
        switch (screenState) {
            case 7:
            case 8:
                drawDialog(graphics);
                // States 7 and 8 draw the hint here because the return below skips the shared hint
                // drawing at the end of paint.
                if (pendingText != null && !pendingText.equals("")) {
                    drawTitleMarquee(graphics);
                }
                return;
            case 10:
                {
                    // random black or white flash over the whole screen
                    int color = graphics.getColor();
                    // Picks one of two fill colours with equal chance on every frame, so the
                    // screen flickers for as long as the state lasts.
                    if (Drawing.randomInt(random, 2) == 0) {
                        graphics.setColor(0, 0, 0);
                    } else {
                        graphics.setColor(255, 255, 255);
                    }
                    int screenWidth = GameCanvas.screenWidth;
                    int screenHeight = GameCanvas.screenHeight;
                    // screenWidth equals GameCanvas.screenWidth, so each offset is 0 >> 1 = 0 and the
                    // rectangle covers the screen from its top-left corner.
                    graphics.fillRect(GameCanvas.screenWidth - screenWidth >> 1, GameCanvas.screenHeight - screenHeight >> 1,
                            screenWidth, screenHeight);
                    graphics.setColor(color);
                    return;
                }
            case 12:
                drawOptionList(graphics);
                return;
            case 13:
                battleScreen.paint(graphics);
                drawSkillPanel(graphics, currentTarget, currentSkillRow);
                break;
            case 15:
                paintLoading(graphics);
                return;
            case 16:
                paintTop(graphics);
                getSubScreen().paint(graphics);
                break;
            case 17:
                getSubScreen().paintAllyList(graphics);
                break;
            case 18:
                {
                    // getSubScreen() supplies both the menu items and the routine that draws the
                    // box around them.
                    BattleScreen current = getSubScreen();
                    int lineHeight = GameCanvas.font.getHeight();
                    // The box is one fixed caption's width plus 40 wide and one line per menu item
                    // plus 20 tall, then centred; a 240-pixel screen with a 120-pixel box gives
                    // boxX = 60.
                    int boxWidth = GameCanvas.font.stringWidth("\u66f4\u6362\u51fa\u6218") + 40;
                    int boxHeight = lineHeight * current.game.menuOptions.length + 20;
                    int boxX = GameCanvas.screenWidth - boxWidth >> 1;
                    int boxY = GameCanvas.screenHeight - boxHeight >> 1;
                    current.game.drawMenuList(graphics, current.game.menuOptions, boxX, boxY, boxWidth, boxHeight,
                            currentSkillRow);
                    paintArrows(graphics, true, true);
                    break;
                }
            case 19:
                paintTop(graphics);
                battleScreen.paint(graphics);
                drawSkillPanel(graphics, currentHero, cursor);
                break;
            case 20:
                if (screenBuffer != null) {
                    paintScene(graphics);
                }
                break;
            case 21:
            case 99:
                drawMenu(graphics);
                break;
            case 23:
            case 29:
            case 30:
                drawItemList(graphics);
                break;
            case 24:
                {
                    paintTop(graphics);
                    int color = graphics.getColor();
                    int screenWidth = GameCanvas.screenWidth;
                    int screenHeight = GameCanvas.screenHeight;
                    // The 176x208 panel is centred; on a 240x320 screen left = 32 and top = 56,
                    // and row r is drawn at top + 41 + r * 40.
                    int left = (screenWidth - 176) / 2;
                    int top = (screenHeight - 208) / 2;
                    // Moves the banner into this panel for this frame only, since paint resets
                    // scrollPos after drawing the banner.
                    scrollPos = top + 12;
                    drawPanel(graphics, left, top, 176, 208);
                    for (byte row = 0; row < 4; row++) {
                        // Each row takes its own 34-pixel band of uiImages[26], starting at y = row
                        // * 34.
                        Drawing.drawRegion(graphics, uiImages[26], 0, row * 34, 131, 34, 0, left + 22, top + 41 + row * 40, 0);
                        if (companions[row][1] == 1) {
                            graphics.drawImage(uiImages[27], screenWidth - 54 >> 1, top + 35 + row * 40 + 6, 0);
                        }
                        if (row == cursor) {
                            drawBorder(graphics, left + 21, top + 40 + row * 40, 134, 35, false);
                        }
                    }
                    graphics.setColor(color);
                    break;
                }
            case 27:
            case 28:
                drawSuitList(graphics);
                break;
            case 31:
                drawMessageBox(graphics);
                break;
            case 33:
                paintLoading2(graphics);
                break;
            case 38:
                paintTaskList(graphics);
                break;
            case 72:
                Resources.active.paint(graphics);
                break;
            case 74:
            case 75:
                // Both branches paint the background; a non-null attackAnim adds the panel,
                // and the dialog is drawn on top either way.
                if (attackAnim != null) {
                    paintTop(graphics);
                    battleScreen.paint(graphics);
                } else {
                    paintTop(graphics);
                }
                subScreen.paint(graphics);
                break;
            case 78:
            case 79:
                MainMenu.paintHelp(graphics);
                break;
            case 80:
                MainMenu.paintSettings(graphics);
                return;
            case 84:
                ShopMenu.drawShop(graphics);
                break;
            case 88:
                paintTop(graphics);
                getSubScreen().paintBattle(graphics);
                break;
            case 91:
                paintHelp(graphics);
                break;
            case 95:
                paintFade(graphics);
                break;
            case 96:
                paintPattern(graphics);
                break;
            case 97:
            case 104:
                break;
            case 98:
                drawTypewriterText(graphics);
                break;
            case 101:
                {
                    boolean fullScreen = false;
                    // Without an effect this state draws nothing but the overlays.
                    if (tipAnim != null) {
                        Rect bounds;
                        // Only the two named effect images trigger the shake and corner overlay,
                        // and only on frames whose bounds have positive width and height, so empty
                        // frames are drawn without them.
                        if ((tipAnim.path.equals("/magic/66.png") || tipAnim.path.equals("/zha.png"))
                                && (bounds = Animation.boundsOf(tipAnim, fadeX, fadeY)) != null
                                && bounds.width > 0 && bounds.height > 0) {
                            // The -4 offset is set before paintScene and cleared again after the
                            // effect is drawn, so it applies only to this frame's map and effect
                            // drawing.
                            shakeOffsetX = -4;
                            shakeOffsetY = -4;
                            fullScreen = true;
                        }
                        paintScene(graphics);
                        // Centres the tile view on screen. With 8 columns of 32-pixel tiles and a
                        // 240-pixel screen, offsetX = (256 - 240) / 2 = 8.
                        int offsetX = (tileCols * TileMap.tileWidth - GameCanvas.screenWidth) / 2;
                        int offsetY = (tileRows * TileMap.tileHeight - screen.getHeight()) / 2;
                        // A position of -1 on either axis means screen centre; otherwise the map
                        // position is shifted by the camera and by the view offset.
                        if (fadeWidth != -1 && fadeHeight != -1) {
                            Animation.draw(tipAnim, graphics, fadeWidth - camLeft - offsetX, fadeHeight - camTop - offsetY,
                                    fadeX, fadeY, false);
                        } else {
                            Animation.draw(tipAnim, graphics, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                                    fadeX, fadeY, false);
                        }
                        if (fullScreen && arrowImage != null) {
                            shakeOffsetX = 0;
                            shakeOffsetY = 0;
                            // the same corner image mirrored into all four corners
                            graphics.drawImage(arrowImage, 0, 0, 0);
                            // The first copy is drawn unchanged at top-left; transforms 2, 3 and 1
                            // then place copies at top-right, bottom-right and bottom-left.
                            int width = arrowImage.getWidth();
                            int height = arrowImage.getHeight();
                            Drawing.drawRegion(graphics, arrowImage, 0, 0, width, height, 2,
                                    screen.getWidth() - width, 0, 0);
                            Drawing.drawRegion(graphics, arrowImage, 0, 0, width, height, 3,
                                    screen.getWidth() - width, GameCanvas.screenHeight - height, 0);
                            Drawing.drawRegion(graphics, arrowImage, 0, 0, width, height, 1, 0,
                                    GameCanvas.screenHeight - height, 0);
                        }
                        // Without a corner image the shake offset is still cleared, so it cannot
                        // carry over into the next frame.
                        if (fullScreen && arrowImage == null) {
                            shakeOffsetX = 0;
                            shakeOffsetY = 0;
                        }
                    }
                    break;
                }
            case 103:
                getSubScreen().paintFlash(graphics);
                break;
            case 105:
                {
                    // Without an effect this state draws nothing but the overlays.
                    if (tipAnim != null) {
                        int screenWidth = GameCanvas.screenWidth;
                        int screenHeight = GameCanvas.screenHeight;
                        // Places the 122-pixel animation window three sevenths of the way down the
                        // free space. On a 320-pixel screen barTop = 3 * 198 / 7 = 84, so the
                        // window spans 84 to 206, with the animation anchored at its bottom edge.
                        int barTop = 3 * (screenHeight - 122) / 7;
                        Animation.draw(tipAnim, graphics, screenWidth / 2, barTop + 122, 0, fadeY, false);
                        // black out everything around the 224x122 animation window
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, barTop);
                        graphics.fillRect(0, barTop + 122, screenWidth, screenHeight - barTop - 122);
                        // Side bars are needed only when the screen is wider than the 224-pixel
                        // window; at 240 each bar is (240 - 224) >> 1 = 8 pixels wide.
                        if (screenWidth > 224) {
                            graphics.fillRect(0, barTop, screenWidth - 224 >> 1, 122);
                            graphics.fillRect(screenWidth - (screenWidth - 224 >> 1), barTop, screenWidth - 224 >> 1,
                                    122);
                        }
                    }
                    break;
                }
            case 113:
                {
                    // speedFactor grows by 4 per frame, so each stage below lasts about 12 to 14
                    // frames, and the sequence ends on the frame speedFactor first exceeds 270.
                    speedFactor += 4;
                    int color = graphics.getColor();
                    graphics.setColor(0);
                    // The whole screen is cleared to black each frame before the parts are drawn,
                    // so earlier positions of a sliding part leave no trace.
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    if (speedFactor < 56) {
                        // The first part slides right with x = speedFactor, and later stages draw it
                        // at rest at x = 58.
                        Drawing.drawRegion(graphics, imgWater, 0, 2, 68, 49, 0, speedFactor, 20, 0);
                    } else if (speedFactor < 106) {
                        Drawing.drawRegion(graphics, imgWater, 0, 2, 68, 49, 0, 58, 20, 0);
                    } else if (speedFactor < 162) {
                        Drawing.drawRegion(graphics, imgWater, 0, 2, 68, 49, 0, 58, 20, 0);
                        // The second part slides the same way with x = speedFactor - 106, then rests
                        // at x = 58 in the later stages.
                        Drawing.drawRegion(graphics, imgWater, 0, 53, 49, 47, 0, speedFactor - 106, 73, 0);
                    } else if (speedFactor < 212) {
                        Drawing.drawRegion(graphics, imgWater, 0, 2, 68, 49, 0, 58, 20, 0);
                        Drawing.drawRegion(graphics, imgWater, 0, 53, 49, 47, 0, 58, 73, 0);
                    } else if (speedFactor < 268) {
                        Drawing.drawRegion(graphics, imgWater, 0, 2, 68, 49, 0, 58, 20, 0);
                        Drawing.drawRegion(graphics, imgWater, 0, 53, 49, 47, 0, 58, 73, 0);
                        // The third part enters from the right at x = 370 - speedFactor, for example
                        // 158 at speedFactor 212 and 106 at 264, before settling at x = 98.
                        Drawing.drawRegion(graphics, imgWater, 68, 0, 82, 100, 0, 240 - speedFactor - 82 + 212, 20, 0);
                    } else {
                        Drawing.drawRegion(graphics, imgWater, 0, 2, 68, 49, 0, 58, 20, 0);
                        Drawing.drawRegion(graphics, imgWater, 0, 53, 49, 47, 0, 58, 73, 0);
                        Drawing.drawRegion(graphics, imgWater, 68, 0, 82, 100, 0, 98, 20, 0);
                    }
                    // When finished, the image reference is dropped and control passes to
                    // pendingCommand, or back to the map when there is none.
                    if (speedFactor > 270) {
                        speedFactor = 0;
                        imgWater = null;
                        if (pendingCommand != null) {
                            releaseDialog(pendingCommand);
                            continueSteps();
                        } else {
                            closeScreen();
                        }
                    }
                    graphics.setColor(color);
                    break;
                }
            case 114:
                {
                    int color = graphics.getColor();
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Stages by speedFactor: below 15 only the first part, 15 to 49 adds a second
                    // part, 50 to 59 plays leftPanel, 60 to 69 shows the first part alone,
                    // and from 70 the sequence ends.
                    speedFactor++;
                    if (speedFactor > 80) {
                        speedFactor--;
                    }
                    if (speedFactor < 15) {
                        Drawing.drawRegion(graphics, frameImage, 0, 0, 97, 99, 0, 60, 100, 0);
                    } else if (speedFactor < 50) {
                        Drawing.drawRegion(graphics, frameImage, 0, 0, 97, 99, 0, 60, 100, 0);
                        Drawing.drawRegion(graphics, frameImage, 131, 0, 34, 40, 0, 99, 125, 0);
                    } else if (speedFactor < 60) {
                        effectStep++;
                        // If leftPanel runs out of frames first, speedFactor jumps to 60 and
                        // the animation stage ends early; otherwise it ends after 10 frames when
                        // speedFactor reaches 60 by counting.
                        if (effectStep >= Animation.frameCount(leftPanel, 0) - 1) {
                            speedFactor = 60;
                        }
                        Animation.draw(leftPanel, graphics, 120, 133, 0, effectStep, false);
                        Drawing.drawRegion(graphics, frameImage, 0, 0, 97, 99, 0, 60, 100, 0);
                        Drawing.drawRegion(graphics, frameImage, 131, 0, 34, 40, 0, 99, 125, 0);
                    } else if (speedFactor < 70) {
                        Drawing.drawRegion(graphics, frameImage, 0, 0, 97, 99, 0, 60, 100, 0);
                    } else {
                        speedFactor = 0;
                        // Ending frees the image and the animation and resets effectStep so the
                        // sequence can run again, then hands control to pendingCommand or to the
                        // map.
                        frameImage = null;
                        effectStep = 0;
                        Animation.release(leftPanel);
                        leftPanel = null;
                        if (pendingCommand != null) {
                            releaseDialog(pendingCommand);
                            continueSteps();
                        } else {
                            closeScreen();
                        }
                    }
                    graphics.setColor(color);
                    break;
                }
            case 121:
                drawSuitInfo(graphics);
                break;
            case 122:
                MainMenu.paintSaveSlots(graphics);
                break;
            case 123:
                paintTop(graphics);
                drawSuitChooser(graphics);
                break;
            case 124:
                drawStartMenu(graphics);
                break;
            case 128:
                paintSystemMenu(graphics);
                break;
            case 129:
                paintCharacterStatus(graphics);
                break;
            case 131:
                {
                    paintTop(graphics);
                    int screenWidth = GameCanvas.screenWidth;
                    int screenHeight = GameCanvas.screenHeight;
                    int lineHeight = GameCanvas.font.getHeight();
                    int color = graphics.getColor();
                    int lineCount = MainMenu.helpLines.length;
                    // The params of the Effect2 in pendingCommand are read as x, y, width and
                    // height of the panel area.
                    int[] area = ((Effect2) pendingCommand).params;
                    // Interpolates between the area at stepCount 20 and the full screen at stepCount
                    // 0. At stepCount 10 on a 240-wide screen, an area x of 40 becomes 20 and a
                    // width of 160 becomes 160 + 80 * 10 / 20 = 200.
                    int[] shrinking = {area[0] * stepCount / 20, area[1] * stepCount / 20,
                            area[2] + (screenWidth - area[2]) * (20 - stepCount) / 20,
                            area[3] + (screenHeight - area[3]) * (20 - stepCount) / 20};
                    int textX = screenWidth - 176 >> 1;
                    // The text starts 10 pixels below the area, in a 176-pixel column centred on
                    // screen.
                    int textY = area[1] + area[3] + 10;
                    switch (sprHeight) {
                        case 0:
                            // reveal the text line by line
                            graphics.setColor(0);
                            fillOutsideRect(graphics, area[0], area[1], area[2], area[3]);
                            graphics.setColor(16777215);
                            for (byte line = 0; line < lineCount; line++) {
                                if (line < stepCount / 176) {
                                    Drawing.drawText(graphics, MainMenu.helpLines[line], textX, textY + line * lineHeight, 0,
                                            GameCanvas.font);
                                } else if (line == stepCount / 176) {
                                    graphics.setClip(textX, textY + line * lineHeight, stepCount % 176, lineHeight);
                                    Drawing.drawText(graphics, MainMenu.helpLines[line], textX, textY + line * lineHeight, 0,
                                            GameCanvas.font);
                                    // The clip is restored to the full screen so that later
                                    // drawing in this frame is not cut off.
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                }
                            }
                            // Advances by the width of one fixed character per frame; once every
                            // line is revealed, the text is held in phase 1.
                            if ((stepCount += GameCanvas.font.stringWidth("\u4e00")) >= lineCount * 176) {
                                stepCount = 0;
                                sprHeight = 1;
                            }
                            break;
                        case 1:
                            graphics.setColor(0);
                            fillOutsideRect(graphics, area[0], area[1], area[2], area[3]);
                            graphics.setColor(16777215);
                            for (byte line = 0; line < lineCount; line++) {
                                Drawing.drawText(graphics, MainMenu.helpLines[line], textX, textY + line * lineHeight, 0,
                                        GameCanvas.font);
                            }
                            // Holds the full text for 31 frames, then enters phase 2 with stepCount
                            // 20 so the panel starts at the size of the area.
                            if (++stepCount > 30) {
                                stepCount = 20;
                                sprHeight = 2;
                            }
                            break;
                        case 2:
                            graphics.setColor(0);
                            fillOutsideRect(graphics, shrinking[0], shrinking[1], shrinking[2], shrinking[3]);
                            // stepCount counts down from 20, growing the black panel from the area
                            // to the full screen. At -1 the text is dropped and closeScreen runs
                            // first, before releaseDialog and continueSteps.
                            if (--stepCount == -1) {
                                stepCount = 0;
                                sprHeight = 0;
                                MainMenu.helpLines = null;
                                closeScreen();
                                releaseDialog(pendingCommand);
                                continueSteps();
                            }
                            break;
                        default:
                            break;
                    }
                    graphics.setColor(color);
                    break;
                }
            case 132:
                {
                    paintTop(graphics);
                    int color = graphics.getColor();
                    int screenWidth = GameCanvas.screenWidth;
                    int screenHeight = GameCanvas.screenHeight;
                    int left = (screenWidth - 176) / 2;
                    int top = (screenHeight - 208) / 2;
                    drawPanel(graphics, left, top, 176, 208);
                    drawTabHeader(graphics, left + 34, top + 15, "\u6c5f\u6e56\u9605\u5386");
                    drawFrame(graphics, left + 18, top + 40, 140, 85);
                    drawFrame(graphics, left + 18, top + 129, 140, 25);
                    drawFrame(graphics, left + 18, top + 158, 140, 38);
                    int lineHeight = GameCanvas.font.getHeight();
                    // Rows that fit in the 80-pixel list area; with 16-pixel lines that is 5.
                    int visible = 80 / lineHeight;
                    int count = achievements.length;
                    int first;
                    int last;
                    // scroll the list so that the cursor stays visible
                    if (cursor < visible) {
                        first = 0;
                        last = visible + 0 >= count ? count : visible + 0;
                    } else {
                        // Past the first page the cursor sits on the last visible row: cursor 7
                        // with 5 rows gives first = 3 and last = 8, reduced to count when the list
                        // is shorter.
                        last = (first = cursor - (visible - 1)) + visible >= count ? count : first + visible;
                    }
                    int lineY = top + 42;
                    for (int index = first; index < last; index++) {
                        if (index == cursor) {
                            graphics.setColor(8799236);
                            graphics.fillRect(left + 19, lineY, 133, lineHeight);
                            graphics.setColor(16055468);
                        } else {
                            graphics.setColor(8799236);
                        }
                        graphics.drawString(achievements[index].title, left + 20, lineY, 0);
                        lineY += lineHeight;
                    }
                    // Arrows appear when rows are hidden above or below. tick / 6 % 2 << 1 gives 0
                    // or 2, so they bob by 2 pixels, switching every 6 ticks.
                    if (first > 0) {
                        Drawing.drawRegion(graphics, uiImages[21], 0, 0, 6, 10, 5, GameCanvas.screenWidth - 10 >> 1,
                                top + 34 - (globalTick / 6 % 2 << 1), 0);
                    }
                    if (last < count) {
                        Drawing.drawRegion(graphics, uiImages[21], 0, 0, 6, 10, 6, GameCanvas.screenWidth - 10 >> 1,
                                top + 125 - (globalTick / 6 % 2 << 1), 0);
                    }
                    if (achievements[cursor].silver > 0) {
                        drawSelectIcon(graphics, left + 22, top + 132, false);
                        graphics.drawImage(uiImages[21], left + 22, top + 134, 0);
                        // digits moves the number 5 pixels left per digit so that values of 1 to 4
                        // digits end at the same x; values of 10000 or more leave digits at 0.
                        int digits = 0;
                        if (achievements[cursor].silver < 10) {
                            digits = 1;
                        } else if (achievements[cursor].silver < 100) {
                            digits = 2;
                        } else if (achievements[cursor].silver < 1000) {
                            digits = 3;
                        } else if (achievements[cursor].silver < 10000) {
                            digits = 4;
                        }
                        drawNumber(graphics, (long) achievements[cursor].silver, left + 22 + 17 - digits * 5,
                                top + 133 + 10, (byte) 1);
                    }
                    if (achievements[cursor].souls > 0) {
                        drawSelectIcon(graphics, left + 43, top + 132, false);
                        graphics.drawImage(uiImages[29], left + 44, top + 133, 0);
                        int digits = 0;
                        if (achievements[cursor].souls < 10) {
                            digits = 1;
                        } else if (achievements[cursor].souls < 100) {
                            digits = 2;
                        }
                        drawNumber(graphics, (long) achievements[cursor].souls, left + 43 + 17 - digits * 5,
                                top + 133 + 10, (byte) 1);
                    }
                    // Each reward item gets a 21-pixel slot after the two currency slots; counts
                    // of 10 or more start 5 pixels further left to fit the second digit.
                    if (achievements[cursor].items != null) {
                        int itemsX = left + 22 + 42;
                        for (byte slot = 0; slot < achievements[cursor].items.length; slot++) {
                            drawSelectIcon(graphics, itemsX + slot * 21, top + 132, false);
                            Drawing.drawFrame(graphics, Item2.getIcon(achievements[cursor].items[slot][0], instance),
                                    itemsX + 1 + slot * 21, top + 133, 16, 16,
                                    Item2.getIconFrame(achievements[cursor].items[slot][0], instance));
                            if (achievements[cursor].items[slot][1] < 10) {
                                drawNumber(graphics, (long) achievements[cursor].items[slot][1],
                                        itemsX + 1 + slot * 21 + 12, top + 133 + 10, (byte) 1);
                            } else {
                                drawNumber(graphics, (long) achievements[cursor].items[slot][1],
                                        itemsX + 1 + slot * 21 + 7, top + 133 + 10, (byte) 1);
                            }
                        }
                    }
                    // Frame index into uiImages[22]: 2 when claimed, 0 when unlocked but not
                    // claimed, 1 otherwise; frames 0 and 1 are drawn 13 pixels further right.
                    int status = 1;
                    if (achievements[cursor].claimed) {
                        status = 2;
                    } else if (achievements[cursor].unlocked) {
                        status = 0;
                    }
                    Drawing.drawFrame(graphics, uiImages[22], left + 110 + (status < 2 ? 13 : 0), top + 134, 48, 16, status);
                    if (MainMenu.helpLines == null) {
                        // build the description text of the selected entry once
                        UnitTemplate entry = achievements[cursor];
                        // MainMenu.helpLines is both the cache and the output, so this text stays as
                        // built until something sets it back to null. The marker characters #, /,
                        // &, $ and * are passed on to Drawing.wrapText unchanged.
                        String text = new StringBuffer().append("#").append(entry.title)
                                .append(entry.unlocked
                                ? entry.claimed ? "\uff08\u5df2\u9886\u53d6\uff09" : "\uff08\u53ef\u9886\u53d6\uff09"
                                : "\uff08\u672a\u83b7\u5f97\uff09").append("/&").toString();
                        text = new StringBuffer().append(text).append(entry.description).append("&").toString();
                        text = new StringBuffer().append(text).append("$\u5956\u52b1:/&").toString();
                        if (entry.silver > 0) {
                            text = new StringBuffer().append(text).append("\u94f6\u4e24:*").append(entry.silver)
                                    .append("/&").toString();
                        }
                        if (entry.souls > 0) {
                            text = new StringBuffer().append(text).append("\u4e09\u754c\u4e4b\u9b42:*")
                                    .append(entry.souls).append("/&").toString();
                        }
                        if (entry.items != null) {
                            String itemText = new StringBuffer().append(text).append("*").toString();
                            for (byte slot = 0; slot < entry.items.length; slot++) {
                                itemText = new StringBuffer().append(itemText)
                                        .append(Item2.getName(null, entry.items[slot][0], instance)).append("/#X")
                                        .append(entry.items[slot][1]).append("/*").toString();
                            }
                            text = new StringBuffer().append(itemText).append("/").toString();
                        }
                        // Wrapped to 130 pixels, with the width of one fixed character passed as
                        // the third argument.
                        MainMenu.helpLines = Drawing.wrapText(text, 130, GameCanvas.font.stringWidth("\u4e00"));
                    }
                    drawScrollText(graphics, MainMenu.helpLines, left + 18, top + 158, 150, 39);
                    drawScrollBar(graphics, left + 151, top + 41, cursor, count, 83);
                    graphics.setColor(color);
                    break;
                }
            case 133:
                drawSkillPanel(graphics);
                break;
            case 134:
                {
                    // splash image that fades in, stays and fades out again
                    int color = graphics.getColor();
                    graphics.setColor(0);
                    int screenWidth = GameCanvas.screenWidth;
                    int screenHeight = GameCanvas.screenHeight;
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    switch (sprHeight) {
                        case 0:
                            {
                                // The image is centred: shifting right by 1 halves the space left
                                // over on each axis.
                                graphics.drawImage(doorImage, screenWidth - doorImage.getWidth() >> 1,
                                        screenHeight - doorImage.getHeight() >> 1, 0);
                                // stepCount goes into the top byte of the value passed to
                                // fillRectAlpha; here it falls by 5 per frame until it drops below 0,
                                // and then phase 1 shows the image plain.
                                int shade = 0 + stepCount << 24;
                                fillRectAlpha(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, shade);
                                if ((stepCount -= 5) < 0) {
                                    stepCount = 20;
                                    sprHeight = 1;
                                }
                                break;
                            }
                        case 1:
                            graphics.drawImage(doorImage, screenWidth - doorImage.getWidth() >> 1,
                                    screenHeight - doorImage.getHeight() >> 1, 0);
                            // Shows the plain image for 21 frames while stepCount counts from 20
                            // down to -1.
                            if (--stepCount < 0) {
                                stepCount = 0;
                                sprHeight = 2;
                            }
                            break;
                        case 2:
                            {
                                graphics.drawImage(doorImage, screenWidth - doorImage.getWidth() >> 1,
                                        screenHeight - doorImage.getHeight() >> 1, 0);
                                int shade = 0 + stepCount << 24;
                                fillRectAlpha(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, shade);
                                // stepCount rises by 5 per frame from 0. The sequence ends when it
                                // reaches 245, after 49 frames, dropping the image and handing
                                // control to the map and then to pendingCommand.
                                if ((stepCount += 5) > 240) {
                                    stepCount = 0;
                                    sprHeight = 0;
                                    doorImage = null;
                                    closeScreen();
                                    releaseDialog(pendingCommand);
                                    continueSteps();
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    graphics.setColor(color);
                    break;
                }
            case 135:
                drawFadeText(graphics);
                break;
            case 136:
                drawPuzzle(graphics);
                break;
            case 137:
                drawIntro2(graphics);
                break;
            case 138:
                drawSuitPanel(graphics);
                break;
            case 200:
                drawPopup(graphics);
                break;
            case 201:
                drawGiftList(graphics);
                break;
            case 202:
                drawGiftDetail(graphics);
                break;
            default:
                paintScene(graphics);
                // State 2 also draws a marker at the pointer position over the map.
                if (screenState == 2) {
                    int color = graphics.getColor();
                    graphics.setColor(255, 255, 255);
                    drawPanel(graphics, GameCanvas.pointerX, GameCanvas.pointerY, 4, 8279354);
                    graphics.setColor(color);
                }
                break;
        }
        // In debug mode the player's mapX and mapY are printed over a small filled box.
        if (GameCanvas.debug) {
            graphics.setColor(0);
            graphics.fillRect(0, 20, 60, 15);
            graphics.setColor(255, 255, 255);
            graphics.drawString(new StringBuffer().append("X:").append(mapX).append(" Y:").append(mapY).toString(), 0,
                    20, 0);
        }
        if (pendingText != null && !pendingText.equals("")) {
            drawTitleMarquee(graphics);
        }
        // screen flash: every third tick once the delay has passed
        if (flashing && flashTick >= flashDelay) {
            // With flashDelay 10, the frames where flashTick is 12 and 15 are filled, and at 17
            // the counter returns to 0, so the delay must pass again before the next fills.
            if (flashTick % 3 == 0) {
                if (flashStyle == 0) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(16711680);
                }
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            if (flashTick > flashDelay + 6) {
                flashTick = 0;
            }
        }
        if (flashing) {
            // Counted after the check, so the check on each frame sees the value left by the
            // previous call.
            flashTick++;
        }
        if (dialogTimer == 1) {
            // Drawn after the flash but before the banner, so only the banner is left undimmed.
            fillRectAlpha(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -2013265920);
        }
        // scrolling banner: open the strip, scroll the messages, close the strip
        if (pendingMessages != null && pendingMessages.size() > 0) {
            // Only the first queued message is drawn; later ones wait until it is removed.
            String message = (String) pendingMessages.elementAt(0);
            int screenWidth = GameCanvas.screenWidth;
            int lineY = 27;
            if (scrollPos != 0) {
                lineY = scrollPos;
            }
            int lineHeight = GameCanvas.font.getHeight();
            switch (scrollMax) {
                // Opening moves the two lines apart by 1 pixel per frame from the strip's centre.
                // With 16-pixel lines this takes 9 frames, after which the text starts at the
                // right screen edge.
                case 0:
                    graphics.setColor(16777215);
                    graphics.drawLine(0, lineY - 1 + (lineHeight / 2 - scrollStep), screenWidth,
                            lineY - 1 + (lineHeight / 2 - scrollStep));
                    graphics.drawLine(0, lineY + lineHeight - (lineHeight / 2 - scrollStep), screenWidth,
                            lineY + lineHeight - (lineHeight / 2 - scrollStep));
                    fillRectAlpha(graphics, 0, lineY + (lineHeight / 2 - scrollStep), screenWidth, scrollStep << 1,
                            -2013265920);
                    scrollStep++;
                    if (scrollStep > lineHeight / 2) {
                        scrollStep = screenWidth;
                        scrollMax = 1;
                    }
                    break;
                case 1:
                    {
                        graphics.setColor(16777215);
                        graphics.drawLine(0, lineY - 1, screenWidth, lineY - 1);
                        graphics.drawLine(0, lineY + lineHeight, screenWidth, lineY + lineHeight);
                        fillRectAlpha(graphics, 0, lineY, screenWidth, lineHeight, -2013265920);
                        Drawing.drawText(graphics, message, scrollStep, lineY, 0, GameCanvas.font);
                        scrollStep -= 3;
                        // With more messages waiting, the next one starts once the end of the
                        // current text passes 20 pixels inside the right edge, so messages follow
                        // each other without closing the strip.
                        if (pendingMessages.size() > 1) {
                            if (scrollStep + GameCanvas.font.stringWidth(message) < screenWidth - 20) {
                                if (pendingMessages.size() == 1) {
                                    scrollMax = 2;
                                    scrollStep = lineHeight / 2;
                                    break;
                                }
                                pendingMessages.removeElementAt(0);
                                scrollStep = screenWidth;
                            }
                            break;
                        }
                        // The last message scrolls until its end is off the left edge; the strip
                        // then closes, starting from half a line height.
                        if (scrollStep + GameCanvas.font.stringWidth(message) < 0) {
                            if (pendingMessages.size() == 1) {
                                scrollMax = 2;
                                scrollStep = lineHeight / 2;
                                break;
                            }
                            pendingMessages.removeElementAt(0);
                            scrollStep = screenWidth;
                        }
                        break;
                    }
                case 2:
                    graphics.setColor(16777215);
                    graphics.drawLine(0, lineY - 1 + (lineHeight / 2 - scrollStep), screenWidth,
                            lineY - 1 + (lineHeight / 2 - scrollStep));
                    graphics.drawLine(0, lineY + lineHeight - (lineHeight / 2 - scrollStep), screenWidth,
                            lineY + lineHeight - (lineHeight / 2 - scrollStep));
                    fillRectAlpha(graphics, 0, lineY + (lineHeight / 2 - scrollStep), screenWidth, scrollStep << 1,
                            -2013265920);
                    // Closing shrinks the strip by 1 pixel per frame; below 0 the finished message
                    // is removed, and the next one opens from step 0.
                    scrollStep--;
                    if (scrollStep < 0) {
                        scrollStep = 0;
                        scrollMax = 0;
                        pendingMessages.removeElementAt(0);
                    }
                    if (pendingMessages.size() > 1) {
                        scrollMax = 0;
                        pendingMessages.removeElementAt(0);
                    }
                    break;
                default:
                    break;
            }
            // Cleared so that a custom banner position lasts only for the frame that set it.
            scrollPos = 0;
        }
    }

	/*
	 * Draws the game's menu and overlay panels. These are a fading intro text sequence, a message box,
	 * an item catalogue with two tabs, a per-fighter skill grid, a party list, a sliding title banner,
	 * and two screens for choosing and describing suits. Each draw method runs once per frame and
	 * moves its own animation forward. Counters, scroll offsets and cached images are kept in fields
	 * between frames. Wrapped text is cached in the shared MainMenu.helpLines, so whichever code
	 * changes the selection must set it to null before the next frame wraps fresh text.
	 */
   public final void drawScrollText(Graphics g, String[] textLines, int x, int y, int width, int height) {
      int lineH = GameCanvas.font.getHeight();
      int totalLines = textLines.length;
      // Subtracting bonus moves the whole block up as it grows. With bonus at -height, the first
      // line starts just below the visible box.
      int yOffset = y - this.bonus;
      // The clip is inset by one pixel at the top and bottom, so lines sliding through the edges
      // stay inside the frame border.
      g.setClip(x, y + 1, width, height - 2);

      for(int i = 0; i < totalLines; ++i) {
         g.setColor(8799236);
         Drawing.drawText(g, textLines[i], x + 5, yOffset + 5 + i * lineH, 0, GameCanvas.font);
      }

      // Wait a little, then scroll upwards and start again from below once all lines are gone
      if (this.bonusTimer != 20) {
         ++this.bonusTimer;
      } else {
         ++this.bonus;
         // After the last line has scrolled out, bonus jumps to minus the box height so the text
         // enters again from below. Example: 5 lines of 16 px give 80, so when bonus reaches 81 it
         // becomes -39 for a 39 px box.
         if (this.bonus > totalLines * lineH) {
            this.bonus = -1 * height;
         }
      }

      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   private void drawIntro2(Graphics g) {
      paintTop(g);
      int screenWidth = GameCanvas.screenWidth;
      int screenHeight = GameCanvas.screenHeight;
      int fontHeight = GameCanvas.font.getHeight();
      int color = g.getColor();
      int textBlockHeight = MainMenu.helpLines.length * fontHeight;
      // Centres a block 176 px wide, which is the pixel width each line is revealed across in step
      // 1.
      int startX = screenWidth - 176 >> 1;
      int startY = screenHeight - textBlockHeight >> 1;
      boolean isComplete = false;
      switch (this.chargeLevel) {
         case 0:
            // The addition binds before the shift, so stepCount ends up in the top byte of the
            // value. It rises 10 per frame, and the step ends once it passes 180.
            color = 0 + stepCount << 24;
            this.fillRectAlpha(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, color);
            stepCount += 10;
            if (stepCount > 180) {
               stepCount = 0;
               this.chargeLevel = 1;
            }
            break;
         case 1:
            this.fillRectAlpha(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -1275068416);
            g.setColor(16777215);

            // Reveal the text line by line from left to right
            for(int i = 0; (byte)i < MainMenu.helpLines.length; ++i) {
               if ((byte)i < stepCount / 176) {
                  Drawing.drawText(g, MainMenu.helpLines[(byte)i], startX, startY + (byte)i * fontHeight, 0, GameCanvas.font);
               } else if ((byte)i == stepCount / 176) {
                  g.setClip(startX, startY + (byte)i * fontHeight, stepCount % 176, fontHeight);
                  Drawing.drawText(g, MainMenu.helpLines[(byte)i], startX, startY + (byte)i * fontHeight, 0, GameCanvas.font);
                  g.setClip(0, 0, screenWidth, screenHeight);
               }
            }

            stepCount += 6;
            // The reveal advances 6 px per frame and ends once every line has been shown across
            // its full 176 px.
            if (stepCount >= MainMenu.helpLines.length * 176) {
               stepCount = 0;
               this.chargeLevel = 2;
            }
            break;
         case 2:
            this.fillRectAlpha(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -1275068416);
            g.setColor(16777215);

            for(int i = 0; (byte)i < MainMenu.helpLines.length; ++i) {
               Drawing.drawText(g, MainMenu.helpLines[(byte)i], startX, startY + (byte)i * fontHeight, 0, GameCanvas.font);
            }

            ++stepCount;
            // The finished text is held for 31 frames. Then stepCount starts at 180 so step 3
            // fades back down from where step 0 stopped.
            if (stepCount > 30) {
               stepCount = 180;
               this.chargeLevel = 3;
            }
            break;
         case 3:
            color = 0 + stepCount << 24;
            this.fillRectAlpha(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, color);
            stepCount -= 10;
            if (stepCount < 0) {
               stepCount = 0;
               this.chargeLevel = 0;
               isComplete = true;
            }
            break;
         default:
            break;
      }

      g.setColor(color);
      // Once the fade-out ends, the shared text is dropped and the screen closes. The held event
      // is also released, so the next caller starts with a clean state.
      if (isComplete) {
         MainMenu.helpLines = null;
         closeScreen();
         releaseDialog(pendingCommand);
         this.continueSteps();
      }
   }

   /**
    * Fills four bands that together cover everything outside the rectangle: a full-width strip
    * above, columns to the left and right, and a strip below between those columns.
    */
   private static void fillOutsideRect(Graphics g, int x, int y, int w, int h) {
      int screenWidth = GameCanvas.screenWidth;
      int screenHeight = GameCanvas.screenHeight;
      g.fillRect(0, 0, screenWidth, y);
      g.fillRect(0, y, x, screenHeight - y);
      g.fillRect(x + w, y, screenWidth - x - w, screenHeight - y);
      g.fillRect(x, y + h, w, screenHeight - y - h);
   }

   /**
    * Empties the line list and its counters. addLine creates a new Vector on its next call.
    */
   private void resetScroll() {
      this.scrollMax = 0;
      this.scrollStep = 0;
      this.pendingMessages = null;
   }

   /**
    * Creates the Vector lazily, so lines can be added after resetScroll without any setup.
    */
   final void addLine(String line) {
      if (this.pendingMessages == null) {
         this.pendingMessages = new Vector();
      }

      this.pendingMessages.addElement(line);
   }

   private static void drawMessageBox(Graphics g) {
      paintTop(g);
      int savedColor = g.getColor();
      int screenWidth = GameCanvas.screenWidth;
      int screenHeight = GameCanvas.screenHeight;
      int fontHeight = GameCanvas.font.getHeight();
      int messageLines = MainMenu.helpLines.length;
      int textHeight = messageLines * fontHeight;
      // Adds 20 px of padding above and below the text. Example: 3 lines of 16 px give a box 88 px
      // high, centred on the screen.
      int boxHeight = 40 + textHeight;
      int boxX = (screenWidth - 176) / 2;
      int boxY = (screenHeight - boxHeight) / 2;
      drawTiledPanel(g, boxX, boxY, 176, boxHeight);
      g.setColor(5259025);

      for(int i = 0; (byte)i < MainMenu.helpLines.length; ++i) {
         // Each line is centred within the 176 px box: half of what is left after the line's width
         // is added to boxX.
         Drawing.drawText(g, MainMenu.helpLines[(byte)i], boxX + (176 - GameCanvas.font.stringWidth(MainMenu.helpLines[(byte)i]) >> 1), boxY + 20 + (byte)i * fontHeight, 0, GameCanvas.font);
      }

      g.setColor(savedColor);
   }

   private void drawSuitPanel(Graphics g) {
      paintTop(g);
      int savedColor = g.getColor();
      int screenWidth = GameCanvas.screenWidth;
      int screenHeight = GameCanvas.screenHeight;
      int panelX = (screenWidth - 176) / 2;
      int panelY = (screenHeight - 208) / 2;
      this.drawPanel(g, panelX, panelY, 176, 208);
      this.drawTabHeader(g, panelX + 34, panelY + 15, "宝物图鉴");
      this.drawFrame(g, panelX + 18, panelY + 54, 68, 97);
      this.drawFrame(g, panelX + 90, panelY + 54, 68, 97);
      this.drawFrame(g, panelX + 18, panelY + 156, 141, 39);
      String[] tabs = new String[]{"套装", "宝物"};
      // memberCursor picks the tab, and thus which row of itemCodes and imageNames is listed.
      this.drawOptions(g, panelX + 18, panelY + 40, this.memberCursor, tabs);
      String[][] imageNames = new String[][]{{"longyinjian", "jinshejian", "bianzi", "shanzi", "maozi", "maozi", "maozi", "kaijia", "kaijia", "kaijia", "xuezi1", "xuezi1", "xuezi1"}, {"shixue", "ta", "jingang", "wugu", "guiqi", "hunyuan", "jubao", "jinjia", "qingxin"}};
      if (this.previewImage == null) {
         this.previewImage = Drawing.loadImage(this.previewImage, "/mans/" + imageNames[this.memberCursor][this.itemIndex] + ".png");
      }

      // Centres the preview inside the 68×97 right-hand frame by using half of the spare width and
      // height.
      g.drawImage(this.previewImage, panelX + 90 + (68 - this.previewImage.getWidth() >> 1), panelY + 54 + (97 - this.previewImage.getHeight() >> 1), 0);
      int fontHeight = GameCanvas.font.getHeight();
      int itemTotal = imageNames[this.memberCursor].length;
      // The list frame is 97 px tall, so only this many whole rows fit.
      int visibleRows = 97 / fontHeight;
      int first;
      int last;
      // Scroll the list so that the selected entry stays visible
      if (this.itemIndex < visibleRows) {
         first = 0;
         last = visibleRows + 0 < itemTotal ? visibleRows + 0 : itemTotal;
      } else {
         // Once the selection passes the first page, the window ends at the selected row. Example:
         // 6 visible rows and itemIndex 8 give rows 3 to 8, with the selection at the bottom.
         first = this.itemIndex - (visibleRows - 1);
         last = first + visibleRows < itemTotal ? first + visibleRows : itemTotal;
      }

      int rowY = panelY + 54;

      for(int i = first; i < last; ++i) {
         String name = Item2.getName(null, this.itemCodes[this.memberCursor][i], this);
         if (this.itemIndex == i) {
            g.setColor(8799236);
            // The highlight bar is only filled while cursor is 1, meaning focus is in the list.
            // Otherwise the entry is shown only by its text colour.
            if (this.cursor == 1) {
               g.fillRect(panelX + 19, rowY, 66, fontHeight);
            }

            g.setColor(16055468);
            // The final true argument is passed only for the selected row, unlike the other rows,
            // which pass false.
            this.drawScrollingText(g, name, panelX + 19, rowY, 16055468, 66, true);
            rowY += fontHeight;
         } else {
            g.setColor(8799236);
            this.drawScrollingText(g, name, panelX + 19, rowY, 8799236, 66, false);
            rowY += fontHeight;
         }
      }

      // The description is wrapped once and kept in the shared text cache. It stays the same until
      // the cache is cleared on a selection change.
      if (MainMenu.helpLines == null) {
         String description = Item2.getDescription(null, this.itemCodes[this.memberCursor][this.itemIndex], this);
         MainMenu.helpLines = Drawing.wrapText(description, 131, GameCanvas.font.stringWidth("一"));
      }

      this.drawScrollText(g, MainMenu.helpLines, panelX + 18, panelY + 156, 150, 39);
      g.setColor(savedColor);
      this.paintArrows(g, true, true);
   }

   private void drawSkillPanel(Graphics g) {
      paintTop(g);
      int savedColor = g.getColor();
      int screenWidth = GameCanvas.screenWidth;
      int screenHeight = GameCanvas.screenHeight;
      int panelX = (screenWidth - 176) / 2;
      int panelY = (screenHeight - 208) / 2;
      drawPanel(g, panelX, panelY, 176, 208);
      drawTabHeader(g, panelX + 34, panelY + 15, "内功修炼");
      drawFrame(g, panelX + 18, panelY + 55, 140, 140);
      // Tab labels come from the party in order. The grid below, however, is indexed by
      // selectedMember.kind, not by memberCursor.
      String[] playerNames = new String[this.party.size()];

      for(int i = 0; (byte)i < playerNames.length; ++i) {
         playerNames[(byte)i] = Fighter.nameOf(((Fighter)this.party.elementAt((byte)i)).kind);
      }

      drawOptions(g, panelX + 18, panelY + 40, this.memberCursor, playerNames);
      int fontHeight = GameCanvas.font.getHeight();
      int gridX = panelX + 32;
      int gridY = panelY + 80;
      if (skillNodes != null) {
         // Skill icons in a grid of three columns
         for(int i = 0; (byte)i < skillNodes[this.selectedMember.kind].length; ++i) {
            if ((byte)i == this.itemIndex && this.cursor == 1) {
               g.setColor(7929803);
            } else {
               g.setColor(16777104);
            }

            g.drawRect(gridX + (byte)i % 3 * 42 - 1, gridY + (byte)i / 3 * 45 - 1, 32, 32);
            // Two nested outlines, one and two pixels outside the 30×30 icon, frame it with a 2 px
            // border. The colour marks the selection.
            g.drawRect(gridX + (byte)i % 3 * 42 - 2, gridY + (byte)i / 3 * 45 - 2, 34, 34);
            Drawing.drawFrame(g, uiImages[23], gridX + (byte)i % 3 * 42, gridY + (byte)i / 3 * 45, 30, 30, skillNodes[this.selectedMember.kind][(byte)i].iconIndex);
            // A level at its maximum is drawn with number style 2, and any other level with style
            // 1.
            if (skillNodes[this.selectedMember.kind][(byte)i].level == skillNodes[this.selectedMember.kind][(byte)i].maxLevel) {
               this.drawNumber(g, (long)skillNodes[this.selectedMember.kind][(byte)i].level, gridX + (byte)i % 3 * 42 + 25, gridY + ((byte)i / 3 * 45 + 25), (byte)2);
            } else {
               this.drawNumber(g, (long)skillNodes[this.selectedMember.kind][(byte)i].level, gridX + (byte)i % 3 * 42 + 25, gridY + ((byte)i / 3 * 45 + 25), (byte)1);
            }
         }

         if (this.cursor == 1) {
            SkillNode selectedSkill = skillNodes[this.selectedMember.kind][this.itemIndex];
            int infoX = panelX + 18;
            // The info box opens just below the row of the selected icon, 32 px down from that
            // row's top.
            int infoY = gridY + this.itemIndex / 3 * 45 + 32;
            // On the first frame after a selection, the text is only wrapped and nothing is drawn.
            // The box appears from the next frame, once the line count is known.
            if (MainMenu.helpLines == null) {
               MainMenu.helpLines = Drawing.wrapText("*" + selectedSkill.name + "/&当前等级#" + selectedSkill.level + "/最大等级#" + selectedSkill.maxLevel + "/&" + selectedSkill.description, 130, GameCanvas.font.stringWidth("一"));
            } else {
               int descLines = MainMenu.helpLines.length;
               // Keep the info box on screen
               if (infoY + 10 + fontHeight * descLines > screenHeight) {
                  infoY = screenHeight - 10 - fontHeight * descLines;
               }

               drawBorder(g, infoX, infoY, 140, fontHeight * descLines + 10, true);
               g.setColor(16777215);

               for(int i = 0; i < descLines; ++i) {
                  Drawing.drawText(g, MainMenu.helpLines[i], infoX + 5, infoY + 5 + i * fontHeight, 0, GameCanvas.font);
               }
            }
         }
      }

      g.setColor(savedColor);
      this.paintArrows(g, true, true);
   }

   private void drawSuitList(Graphics g) {
      // The four frame images are loaded only once, on the first draw, and reused afterwards.
      if (this.frames == null) {
         this.frames = new Image[4];

         for(int i = 0; i < this.frames.length; ++i) {
            this.frames[i] = Drawing.loadImage(this.frames[i], "/ui/b" + i + ".png");
         }
      }

      paintTop(g);
      int screenHeight = GameCanvas.screenHeight;
      int screenWidth = GameCanvas.screenWidth;
      int teamSize = this.party.size();
      int slotWidth = 75;
      int panelHeight = teamSize * slotWidth;
      int panelX = 0;
      // Every party member gets a 75 px slot, and the whole stack is centred vertically. Example:
      // 2 members give 150 px, starting at half of the screen height minus 150.
      int listY = screenHeight - panelHeight >> 1;
      drawTiledPanel(g, panelX, listY, screenWidth, panelHeight);

      for(int i = 0; i < teamSize; ++i) {
         drawUnitPanel(g, panelX, listY, (Fighter)this.party.elementAt(i));
         // The small fills at the top-left corner are drawn for every slot except the first.
         if (i > 0) {
            g.setColor(16050367);
            g.fillRect(3, listY + 3, 83, 9);
            g.fillRect(3, listY + 4, 9, 16);
         }

         // The selected member is outlined with two nested rectangles just inside its slot.
         if (i == this.cursor) {
            g.setColor(13240039);
            g.drawRect(4, listY + 4, screenWidth - 8, slotWidth - 5);
            g.drawRect(5, listY + 5, screenWidth - 10, slotWidth - 7);
         }

         listY += slotWidth;
      }

      this.paintArrows(g, true, true);
   }

   private void drawTitleMarquee(Graphics g) {
      int savedColor = g.getColor();
      int screenWidth = GameCanvas.screenWidth;
      int centerX = 0;
      int fontHeight = GameCanvas.font.getHeight();
      g.setColor(16777215);
      g.drawLine(0, 26, screenWidth, 26);
      g.drawLine(0, 27 + fontHeight, screenWidth, 27 + fontHeight);
      this.fillRectAlpha(g, 0, 27, screenWidth, fontHeight, -2013265920);
      // Text narrower than the screen is centred. For text that is wider, centerX stays 0 and the
      // sliding branch below is used.
      if (GameCanvas.font.stringWidth(this.pendingText) < screenWidth) {
         centerX = screenWidth - GameCanvas.font.stringWidth(this.pendingText) >> 1;
      }

      String text = this.pendingText;
      int currentColor = g.getColor();
      marqueeRange = GameCanvas.font.stringWidth(text) - screenWidth;
      // The caller's vertical clip is kept, and only the horizontal span is limited to the banner.
      int clipY = g.getClipY();
      int clipHeight = g.getClipHeight();
      if (marqueeRange < 0) {
         g.setClip(centerX, clipY, screenWidth, clipHeight);
         g.setColor(16777215);
         Drawing.drawText(g, text, centerX, 27, 0, GameCanvas.font);
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         g.setColor(currentColor);
      } else {
         // Text wider than the screen: slide it back and forth
         if (marqueeDirection == 0) {
            marqueeDirection = 1;
            marqueeRange = GameCanvas.font.stringWidth(text) - screenWidth;
            marqueeOffset = 0;
         }

         // In the steady state, the offset climbs one pixel per frame up to the overflow width and
         // then falls back to 0. Example: text 300 px wide on a 240 px screen slides between
         // offsets 0 and 60.
         if (marqueeDirection == 1) {
            ++marqueeOffset;
            if (marqueeOffset > marqueeRange) {
               marqueeOffset = marqueeRange;
               marqueeDirection = 2;
            }
         } else if (marqueeDirection == 2) {
            --marqueeOffset;
            if (marqueeOffset < 0) {
               marqueeOffset = 0;
               marqueeDirection = 1;
            }
         }

         g.setClip(centerX, clipY, screenWidth, clipHeight);
         // Moving the text left by the offset shows its right-hand part as the offset grows.
         int textX = centerX - marqueeOffset;
         g.setColor(16777215);
         Drawing.drawText(g, text, textX, 27, 0, GameCanvas.font);
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         g.setColor(currentColor);
      }

      g.setColor(savedColor);
   }

   private void drawSuitInfo(Graphics g) {
      int screenWidth = GameCanvas.screenWidth;
      int screenHeight = GameCanvas.screenHeight;
      this.drawPanel(g, 0, 0, screenWidth, screenHeight);
      g.setColor(249, 220, 119);
      this.drawOutlinedText(g, "套装", (screenWidth - GameCanvas.font.stringWidth("套装")) / 2, 11, 16182166, 3291461);
      this.drawFrame(g, 14, 36, screenWidth - 30, screenHeight - 51);
      String[] suitDescriptions = new String[]{"#\u98de\u51f0\u5957\u88c5\uff08\u7b80\u5b81\uff09/&\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014&*\u65a9\u51f0\u5200 /&*\u51f0\u7eb1\u51a0/&*\u91d1\u51f0\u7532/&*\u51e4\u7fd4\u9774/",
              "#\u592a\u6781\u5957\u88c5\uff08\u73ed\u91c7\u513f\uff09/&\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014&*\u821e\u87d2\u5251/&*\u76d8\u9f99\u51a0/&*\u7ee3\u87d2\u7532/&*\u7ffb\u87d2\u9774/",
              "#\u821e\u87d2\u5957\u88c5\uff08\u9a86\u743c\uff09/&\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014&*\u9634\u9633\u9774 /&*\u65e5\u6708\u51a0/&*\u592a\u6781\u7532/&*\u9634\u9633\u9774/"};
      // cursor chooses one of the three suit entries. The same trailing text is then added to
      // every entry.
      String currentSuitText = suitDescriptions[this.cursor] + "&\u5168\u5957\u88c5\u5907\u540e\u4f5c\u7528\uff1a\u5c5e\u6027\u8d85\u5f3a\uff0c\u5e76\u4e14\u6bcf\u56de\u5408\u56de\u590d3%\u6c14\u8840\u30015%\u5185\u529b&\u6309\u5de6\u8f6f\u952e\u8d2d\u4e70\u9876\u7ea7\u5957\u88c5\uff0c\u53ef\u4f7f\u60a8\u5982\u864e\u6dfb\u7ffc\u3002";
      // The text is wrapped to the display width minus 40 px. The pixel width of one full-width
      // glyph is passed as the unit width.
      String[] wrappedText = Drawing.wrapText(currentSuitText, screen.getWidth() - 40, GameCanvas.font.stringWidth("一"));
      g.setColor(8279354);
      int textY = 41;
      int charHeight = GameCanvas.font.getHeight();
      // On small screens the text scrolls by whole lines
      if (GameCanvas.screenWidth < 250) {
         g.setClip(15, 39, screenWidth - 30, screenHeight - 57);
         textY = 41 - MainMenu.helpIndex * charHeight;
      }

      for(int i = 0; i < wrappedText.length; ++i) {
         Drawing.drawText(g, wrappedText[i], (screenWidth - GameCanvas.font.stringWidth(wrappedText[i])) / 2, textY, 0, GameCanvas.font);
         textY += charHeight;
      }

      // textY now points just below the last line drawn. If that lies above the bottom margin, all
      // text is visible and the scroll is reset to the top.
      if (textY <= screenHeight - 15 - GameCanvas.font.getHeight()) {
         MainMenu.helpIndex = 0;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      this.paintArrows(g, true, true);
   }

   private void drawSuitChooser(Graphics g) {
      int textHeight = GameCanvas.font.getHeight();
      String[] options = new String[]{"\u98de\u51f0\u5957\u88c5\uff08\u7b80\u5b81\uff09",
              "\u592a\u6781\u5957\u88c5\uff08\u73ed\u91c7\u513f\uff09",
              "\u821e\u87d2\u5957\u88c5\uff08\u9a86\u743c\uff09"};
      // The panel width comes from the width of a fixed sample string plus 30 px, so it does not
      // depend on the options shown.
      int panelWidth = GameCanvas.font.stringWidth("#\u58a8\u864e\u5957\u88c5\uff08\u5de6\u4f2f\u6843\uff09/&") + 30;
      // Each option takes a row of its height plus 4 px, with 56 px more for the border and
      // header. Example: 16 px font and 3 options give 116 px.
      int panelHeight = (textHeight + 4) * options.length + 24 + 30 + 2;
      int screenWidth = GameCanvas.screenWidth;
      int screenHeight = GameCanvas.screenHeight;
      int panelX = (screenWidth - panelWidth) / 2;
      int panelY = (screenHeight - panelHeight) / 2;
      drawPanel(g, panelX, panelY, panelWidth, panelHeight);

      for(int i = 0; i < options.length; ++i) {
         // Each highlight bar is as wide as another fixed sample string and is centred on the
         // screen, not on the panel.
         int highlightX = (GameCanvas.screenWidth - GameCanvas.font.stringWidth("\u7384\u5929\u5957\u88c5\uff08\u5939\u8c37\u7a7a\uff09")) / 2;
         // Rows start 41 px below the top of the panel and are spaced by the font height plus 4
         // px.
         int highlightY = i * (textHeight + 4) + (screenHeight - panelHeight) / 2 + 41;
         // The selected row gets a different bar colour and text colour from the others. The text
         // is then drawn at the bar's top-left.
         if (i == this.cursor) {
            g.setColor(9549485);
            g.fillRect(highlightX, highlightY, GameCanvas.font.stringWidth("\u7384\u5929\u5957\u88c5\uff08\u5939\u8c37\u7a7a\uff09"), textHeight);
            g.setColor(9437103);
         } else {
            g.setColor(6452863);
            g.fillRect(highlightX, highlightY, GameCanvas.font.stringWidth("\u7384\u5929\u5957\u88c5\uff08\u5939\u8c37\u7a7a\uff09"), textHeight);
            g.setColor(16182166);
         }

         g.drawString(options[i], highlightX, highlightY, 0);
      }

      this.paintArrows(g, true, true);
   }

	/*
	 * Holds the state of one game screen and draws its scene effects, skill panel, numbers and bottom
	 * dialogue bar. setupScene reads chapterIndex and the map size to build or drop the cloud, floating
	 * particles, light image and overlay effect pool. The draw methods share static data with the rest
	 * of the program: uiImages, kindEntries, GameCanvas.font, the screen object and MainMenu.helpLines. tileMap
	 * must be set before setupScene or isInsideMap runs, and uiImages and kindEntries must be loaded
	 * before drawing. Cached text such as speechLines and MainMenu.helpLines is rebuilt only after it
	 * is set back to null.
	 */
    // -------------------------------------------------------------------------
    // Scene setup for the current scene type: cloud, particles, light and the
    // /ui/lan.png overlay.
    // -------------------------------------------------------------------------
    private void setupScene() {
        // ---- Cloud -----------------------------------
        if (chapterIndex == 2 || chapterIndex == 3) {
            // The old cloud is dropped first, so each call restarts the cloud from a new place.
            grassImage = null;
            driftingCloud      = null;

            driftingCloud = new Overlay();
            // The cloud starts left of the visible area, at least 60 px past x = 0.
            driftingCloud.x = -60 - Drawing.randomInt(random, 40);
            // Height is computed as rows times TileMap.tileWidth, not TileMap.tileHeight.
            driftingCloud.y = Drawing.randomInt(random, tileMap.rows * TileMap.tileWidth );
            grassImage = Drawing.loadImage(grassImage, "/clouds.png");
        } else {
            grassImage = null;
            driftingCloud      = null;
        }

        // ---- Particles ---------------------------
        if (chapterIndex == 4 || chapterIndex == 6) {
            // A new list replaces any earlier one, so repeated calls do not add to the old
            // particles.
            flyers = new Vector();
            if (chapterIndex == 4) {
                effectAnim = new Animation("/feng.ani");
            } else {
                effectAnim = new Animation("/tao.ani");
            }
            // One particle per 5000 square pixels: a 20 by 15 map with 16 px tiles is 320 x 240 =
            // 76800, giving 15 particles.
            int count = (tileMap.cols * TileMap.tileWidth ) * (tileMap.rows * TileMap.tileWidth ) / 5000;
            for (byte i = 0; i < count; i++) {
                Overlay particle = new Overlay();
                // The -10 and +5 pull the positions in from the map edges.
                particle.x    = Drawing.randomInt(random, (tileMap.cols * TileMap.tileWidth ) - 10) + 5;
                particle.y    = Drawing.randomInt(random, (tileMap.rows * TileMap.tileWidth ) - 10) + 5;
                // A random phase keeps the particles from animating in step.
                particle.frame  = Drawing.randomInt(random, 10);
                flyers.addElement(particle);
            }
        } else {
            // With no particle scene the list is emptied and the animation released, so the next
            // particle scene reloads both.
            if (flyers != null) {
                flyers.removeAllElements();
            }
            flyers = null;
            if (effectAnim != null) {
                Animation.release(effectAnim);
            }
            effectAnim = null;
        }

        // ---- Light rays ------------------------------------------------
        if (chapterIndex != 1) {
            lightImage    = null;
        } else {
            lightImage    = Drawing.loadImage(lightImage, "/light.png");
        }

        // ---- /ui/lan.png overlay and effect pool ---------------------------
        if (chapterIndex == 5) {
            // Loaded once and kept while the scene stays type 5.
            if (effectImage == null) {
                effectImage = Drawing.loadImage(effectImage, "/ui/lan.png");
            }
            if (effects == null) {
                effects = new Effect[50];
                for (byte i = 0; i < effects.length; i++) {
                    effects[i] = new Effect();
                }
            }
        } else {
            // Leaving scene 5 drops both, so entering it again reloads the image and builds a
            // fresh pool.
            effectImage = null;
            effects        = null;
        }
    }

    // -------------------------------------------------------------------------
    // Skill panel: bordered box showing the party member's skill list,
    // the currently-selected skill's description, and the arrows.
    // -------------------------------------------------------------------------
    private void drawSkillPanel(Graphics g, Fighter member, int highlightRow) {
        // Restored at the end so callers keep their colour.
        int savedColor = g.getColor();
        int sw = GameCanvas.screenWidth, sh = GameCanvas.screenHeight;
        // A fixed 176 x 208 box centred on the screen, whatever the screen size.
        int boxW = 176, boxH = 208;
        int boxX = (sw - boxW) / 2;
        int boxY = (sh - boxH) / 2;
        /* decorative frame around the whole skill panel */
        drawPanel(g, boxX, boxY, boxW, boxH);
        /* panel title */
        String title = "人物技能";
        // The title tab is centred as if it were 108 px wide.
        drawTabHeader(g, (sw - 108) / 2, boxY + 15, title);

        /* skill list frame */
        int listX = boxX + 12, listY = boxY + 36;
        int listW = 152, listH = 94;
        drawFrame(g, listX, listY, listW, listH);

        /* description frame below the list */
        int descY = listY + listH + 10, descH = 54;
        drawFrame(g, listX, descY, listW, descH);

        int rowH = GameCanvas.font.getHeight();
        // Rows to list; zero shows the empty message instead.
        int total = countFilledSlots(member);
        if (total > 0) {
            // Rows that fit in 90 px: a 16 px font gives 5.
            int visible = 90 / rowH;
            int first, last;
            // Until the highlightRow passes the first page the list starts at 0; after that the row
            // stays on the last row, e.g. highlightRow 7 with 5 rows shows rows 3 to 7.
            if (highlightRow < visible) {
                first = 0;
                last = (first + visible >= total) ? total : first + visible;
            } else {
                first = highlightRow - (visible - 1);
                last = (first + visible >= total) ? total : first + visible;
            }
            int rowY = listY + 1;
            for (int i = first; i < last; i++) {
                int skillId = member.skills[i][0];
                // The row fill follows the highlightRow argument, while the text colour, scroll bar and
                // description use the cursor field.
                if (highlightRow == i) {
                    g.setColor(0x864404);
                    g.fillRect(listX + 8, rowY, listW - 16, rowH);
                }
                String name = SkillText.nameOf(skillId, this);
                int color = 0x864404;
                if (i == this.cursor) color = 0xF4FCAC;
                /* red when the skill needs more levels than the character has */
                int reqLv = SkillText.levelOf(skillId, this);
                // Red replaces the normal or selected colour when the required level is above the
                // level of the member drawn (member: currentTarget in state 13, currentHero in state 19).
                if (reqLv > member.level) color = 0xFF4564;
                g.setColor(color);
                g.drawString(name, listX + 18, rowY, 0);
                rowY += rowH;
            }
            drawScrollBar(g, listX + 145, listY, this.cursor, total, listH - 2);

            /* description panel for the selected skill */
            if (MainMenu.helpLines == null) {
                String desc = SkillText.descOf(member.skills[this.cursor][0], this);
                // The width of one wide glyph is given as the character width for wrapping.
                MainMenu.helpLines = Drawing.wrapText(desc, listW - 2,
                        GameCanvas.font.stringWidth("一"));
                MainMenu.helpIndex = 0;
            }
            drawScrollText(g, MainMenu.helpLines, listX, descY, listW - 2, descH - 2);
        } else {
            String empty = "角色尚未学得技能";
            g.setColor(0x864404);
            int ew = GameCanvas.font.stringWidth(empty);
            g.drawString(empty, boxX + ((boxW - ew) >> 1), boxY + 156, 0);
        }

        g.setColor(savedColor);
        // Both arrows are always drawn, even when the list is empty.
        paintArrows(g, true, true);
    }

    // -------------------------------------------------------------------------
    // Draw an integer in the small numerals strip (uiImages[14]).
    // Returns the pixel width drawn.
    private static int drawNumber(Graphics g, long value, int x, int y) {
        int drawnWidth = 0;
        // The sign is dropped, so a negative value is drawn as its magnitude.
        long absV = Math.abs(value);
        String digits = "" + absV;
        int len = digits.length();
        for (int i = 0; i < len; i++) {
            String ch = digits.substring(i, i + 1);
            // Each digit picks a 6 x 7 tile by its value: 305 draws tiles 3, 0, 5 and returns 18.
            Drawing.drawFrame(g, uiImages[14], x, y,  6, 7, Integer.parseInt(ch));
            drawnWidth += 6;
            x += 6;
        }
        return drawnWidth;
    }

    // =========================================================================
    // True when the point lies inside the map and the tiles it touches to the
    // right and below are all inside the map too.
    // =========================================================================
    final boolean isInsideMap(int x, int y) {
        // A point exactly on the right or bottom edge passes here, but its tile index then equals
        // cols or rows and fails below.
        if (x < 0 || x > TileMap.tileWidth * tileMap.cols
                || y < 0 || y > tileMap.rows * TileMap.tileHeight) return false;
        int txA = x / TileMap.tileWidth, tyA = y / TileMap.tileHeight;
        int tx1 = -999, ty1 = -999;
        int tx2 = -999, ty2 = -999;
        int tx3 = -999, ty3 = -999;
        // Off a tile boundary the point also touches the tile to the right: with 16 px tiles, x =
        // 40 lies in tile 2 with remainder 8, so tile 3 is checked too.
        if (x % TileMap.tileWidth > 0)  { tx1 = txA + 1; ty1 = tyA;     }
        // Off a boundary vertically, both tiles below are checked.
        if (y % TileMap.tileHeight > 0)  { tx2 = txA;     ty2 = tyA + 1; tx3 = txA + 1; ty3 = ty2; }

        // -999 marks a tile that is not touched; every touched tile must lie
        // inside [0,cols)x[0,rows).
        boolean inside = true;
        // txA and tyA are never -999, so the base tile is always tested.
        if ((txA != -999 || tyA != -999)
                && (txA < 0 || txA >= tileMap.cols || tyA < 0 || tyA >= tileMap.rows)) inside = false;
        if ((tx1 != -999 || ty1 != -999)
                && (tx1 < 0 || tx1 >= tileMap.cols || ty1 < 0 || ty1 >= tileMap.rows)) inside = false;
        if ((tx2 != -999 || ty2 != -999)
                && (tx2 < 0 || tx2 >= tileMap.cols || ty2 < 0 || ty2 >= tileMap.rows)) inside = false;
        if ((tx3 != -999 || ty3 != -999)
                && (tx3 < 0 || tx3 >= tileMap.cols || ty3 < 0 || ty3 >= tileMap.rows)) inside = false;
        return inside;
    }

    // -------------------------------------------------------------------------
    // Dialogue bar at the bottom of the screen: speaker portrait, name tab,
    // growing panel and the text revealed so far.
    // -------------------------------------------------------------------------
    final void drawBottomBar(Graphics g) {
        int panelW = GameCanvas.screenWidth;
        int lineH = GameCanvas.font.getHeight();
        // Two text lines plus 22 px of padding: a 16 px font gives a 54 px panel.
        int panelH = lineH * 2 + 22;
        /* The portrait sits on the right unless the actor's sprite is listed. */
        boolean portraitOnRight = true;
        {
            // Sprite ids listed here put the portrait on the left.
            int[] list = { 201 };
            for (byte i = 0; i < list.length; i++) {
                if (currentSpeaker.kindId == list[i]) {
                    portraitOnRight = false;
                    break;
                }
            }
        }

        /* Speaker portrait sliding in from its side */
        if (currentSpeaker != null) {
            // The animation at selectedSlot is preferred; frameImage is used when there is no
            // animation list or no valid index.
            if (portraitAnims != null) {
                if (selectedSlot != -1 && portraitAnims[selectedSlot] != null) {
                    int fw = Animation.frameSize(portraitAnims[selectedSlot], 0, 0)[0];
                    if (portraitOnRight) {
                        // A larger speechBoxOpening moves the right-side portrait left, onto the
                        // screen; the left-side one moves right.
                        Animation.draw(portraitAnims[selectedSlot], g,
                                screen.getWidth() - fw / 2 + 5 - speechBoxOpening,
                                screen.getHeight() - panelH,
                                heroMode, 0, false);
                    } else {
                        Animation.draw(portraitAnims[selectedSlot], g,
                                fw / 2 + speechBoxOpening,
                                screen.getHeight() - panelH,
                                heroMode, 0, false);
                    }
                } else {
                    // The image's bottom edge rests on the top of the panel.
                    if (frameImage != null) {
                        if (portraitOnRight) {
                            Drawing.drawRegion(g, frameImage, 0, 0,
                                    frameImage.getWidth(), frameImage.getHeight(), 0,
                                    panelW - frameImage.getWidth() + 5 - speechBoxOpening,
                                    screen.getHeight() - panelH - frameImage.getHeight(), 0);
                        } else {
                            Drawing.drawRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 0,
                                    speechBoxOpening - 5,
                                    screen.getHeight() - panelH - frameImage.getHeight(), 0);
                        }
                    }
                }
            } else {
                if (frameImage != null) {
                    if (portraitOnRight) {
                        Drawing.drawRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 0,
                                panelW - frameImage.getWidth() + 5 - speechBoxOpening,
                                screen.getHeight() - panelH - frameImage.getHeight(), 0);
                    } else {
                        Drawing.drawRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 0,
                                speechBoxOpening - 5,
                                screen.getHeight() - panelH - frameImage.getHeight(), 0);
                    }
                }
            }
        }

        /* Name tab on the side opposite the portrait. */
        if (currentSpeaker != null) {
            // Speaker name: the card name of the speaker's kind (the type-67 rename sets it).
            String tabText = kindEntries[findIndexById(currentSpeaker.kindId)].name;
            // 26 px of padding, 13 on each side, matching the text drawn at tabX + 13.
            int tabW = GameCanvas.font.stringWidth(tabText) + 26;
            int tabX = panelW - tabW;
            // The tab sits on the side opposite the portrait.
            if (portraitOnRight) tabX = 0;
            // The tab is 20 px tall and rests on the top of the panel.
            int tabY = GameCanvas.screenHeight - panelH - 20;
            /* the tab image is stretched: left cap, right cap, repeated middle
               slices and a final partial slice */
            Image tab = uiImages[17];
            int sliceX = 9;
            // Width of each end cap: the image width minus 9, or the tab width minus 9 when the
            // tab is narrower than the image.
            int capW = (tabW < tab.getWidth()) ? (tabW - sliceX) : (tab.getWidth() - sliceX);
            // Left half -- drawn at the left edge of the tab run
            Drawing.drawRegion(g, tab, 0, 0, capW, tab.getHeight(), 0, tabX, tabY, 0);
            // Right half -- pinned at the right edge
            Drawing.drawRegion(g, tab, tab.getWidth() - capW,
                    0, capW, tab.getHeight(), 0,
                    tabX + tabW - capW, tabY, 0);
            // Fill the stretch stripe between the two halves
            int sliceCount = (tabW - tab.getWidth()) / (capW - sliceX);
            for (byte i = 0; i < sliceCount; i++) {
                Drawing.drawRegion(g, tab, sliceX, 0, capW - sliceX, tab.getHeight(), 0,
                        tabX + tab.getWidth() - sliceX + (capW - sliceX) * i, tabY, 0);
            }
            // Final partial slice
            Drawing.drawRegion(g, tab, sliceX, 0,
                    (tabW - tab.getWidth()) % (capW - sliceX), tab.getHeight(), 0,
                    tabX + tab.getWidth() - sliceX + (capW - sliceX) * sliceCount, tabY, 0);
            g.setColor(0x503F11);
            // Centre the tab text vertically inside the tab strip.
            int textDy = (20 - lineH) >> 1;
            g.drawString(tabText, tabX + 13, tabY + textDy, 0);
        }

        /* Grow-out panel -- speechBoxOpening counts off the slide from
           "collapsed in bottom-right corner" to "full panel in place". */
        if (speechBoxOpening < 5) {
            // ly = H - (panelH/10 * (5+speechBoxOpening)) -- bottom edge stays put,
            // top edge slides up as speechBoxOpening grows.
            drawTiledPanel(g,
                    panelW - (panelW / 10) * (5 + speechBoxOpening),
                    GameCanvas.screenHeight - (panelH / 10) * (5 + speechBoxOpening),
                    (panelW / 10) * (5 + speechBoxOpening),
                    (panelH / 10) * (5 + speechBoxOpening));
        } else {
            drawTiledPanel(g, 0, GameCanvas.screenHeight - panelH, panelW, panelH);
        }

        /* The dialogue text is wrapped once to two panel lines per entry;
           the revealed part of the current entry is drawn inside the panel. */
        int lineWidth = GameCanvas.screenWidth - 26;
        if (speechLines == null) {
            // Each entry is wrapped to almost two panel lines, so one entry fills the two-line
            // panel.
            speechLines = Drawing.wrapText(speechText, 2 * lineWidth - GameCanvas.font.stringWidth("一"),
                    GameCanvas.font.stringWidth("一"));
            speechLine = 0;
            speechChars = 0;
            // speechText is consumed here; new text needs both speechText set and speechLines set to
            // null.
            speechText = null;
        }
        if (speechLines != null && speechLines.length > 0) {
            if (speechChars > 0) {
                // Only the revealed prefix of the current entry is drawn.
                String partial = speechLines[speechLine].substring(0, speechChars);
                int glyphW = GameCanvas.font.stringWidth("一");
                // The revealed prefix is wrapped again to a single panel line width.
                String[] lines = Drawing.wrapText(partial, lineWidth, glyphW);
                if (lines != null) {
                    int startY = GameCanvas.screenHeight - panelH + 11;
                    g.setColor(0x503F11);
                    for (int i = 0; i < lines.length; i++) {
                        Drawing.drawText(g, lines[i], 13, startY, 0, GameCanvas.font);
                        // Lines are spaced 2 px beyond the font height.
                        startY += GameCanvas.font.getHeight() + 2;
                    }
                }
            }
            // The indicator steps through 5 frames, changing once every 3 ticks of globalTick.
            Animation.draw(promptAnim, g, GameCanvas.screenWidth - 9,
                    screen.getHeight(), 0, (globalTick / 3) % 5, false);
        }
    }

    // -------------------------------------------------------------------------
    // Set the rank of the card definition with the given id.
    // -------------------------------------------------------------------------
    private void setEntryLevel(int member, int level) {
        // Does nothing until the card table is loaded.
        if (kindEntries == null) return;
        int e = findIndexById(member);
        // The level is stored as a short, so values beyond 16 bits are truncated.
        kindEntries[e].rank = (short) level;
    }

	/*
	 * Draws one frame of the map screen and, in the same pass, works out whether the hero has
	 * triggered a scripted event. The order is fixed: clear the screen, draw the wrapped background
	 * buffer (shaken if screenShaking is set), then, only while screenState is 2, test the hero's
	 * bounding box against its own events, exit boxes in boxes, units, and items in markers.
	 * Each test either hands a queue to advanceEvents or sets promptVisible. Ground, objects, emotes, the
	 * experience banner, overlays, menu or prompt, HUD and controls follow. Static fields such as
	 * screenState, globalTick and silver are shared with the rest of the game, and promptVisible lives for
	 * one frame only.
	 */
    /**
     * Paints the whole scene and runs the per-frame trigger check; with screenState 2 a frame can
     * both start an event queue and draw the prompt.
     */
    private void paintScene(Graphics g) {
        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;
        int savedColor = g.getColor();
        // Clears to black, then restores the caller's colour so later drawing is not affected.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenW, screenH);
        g.setColor(savedColor);
        if (!shaking) {
            int jitterX = 0;
            int jitterY = 0;
            // 震屏：随机偏移背景
            if (screenShaking) {
                // A random sign times a random magnitude, so the background jitters on both axes
                // independently.
                shakeOffsetX = (Drawing.randomInt(random, 2) != 0 ? -1 : 1) * Drawing.randomInt(random, 3);
                shakeOffsetY = (Drawing.randomInt(random, 2) != 0 ? -1 : 1) * Drawing.randomInt(random, 3);
                jitterX = shakeOffsetX;
                jitterY = shakeOffsetY;
            }
            // 背景缓冲是环绕的，按裁剪位置最多分四块绘制
            if (camRight == 0 && camBottom == 0) {
                g.drawImage(screenBuffer, targetX + jitterX, targetY + jitterY, 0);
            } else if (camRight != 0 && camBottom == 0) {
                drawClipped(g, screenBuffer, targetX + jitterX, targetY + jitterY, camRight * TileMap.tileWidth, 0, (viewCols - camRight) * TileMap.tileWidth, viewRows * TileMap.tileHeight);
                drawClipped(g, screenBuffer, targetX + jitterX + (viewCols - camRight) * TileMap.tileWidth, targetY + jitterY, 0, 0, camRight * TileMap.tileWidth, viewRows * TileMap.tileHeight);
            } else if (camRight == 0 && camBottom != 0) {
                drawClipped(g, screenBuffer, targetX + jitterX, targetY + jitterY, 0, camBottom * TileMap.tileHeight, viewCols * TileMap.tileWidth, (viewRows - camBottom) * TileMap.tileHeight);
                drawClipped(g, screenBuffer, targetX + jitterX, targetY + jitterY + (viewRows - camBottom) * TileMap.tileHeight, 0, 0, viewCols * TileMap.tileWidth, camBottom * TileMap.tileHeight);
            } else {
                drawClipped(g, screenBuffer, targetX + jitterX, targetY + jitterY, camRight * TileMap.tileWidth, camBottom * TileMap.tileHeight, (viewCols - camRight) * TileMap.tileWidth, (viewRows - camBottom) * TileMap.tileHeight);
                drawClipped(g, screenBuffer, targetX + jitterX, targetY + jitterY + (viewRows - camBottom) * TileMap.tileHeight, camRight * TileMap.tileWidth, 0, (viewCols - camRight) * TileMap.tileWidth, camBottom * TileMap.tileHeight);
                drawClipped(g, screenBuffer, targetX + jitterX + (viewCols - camRight) * TileMap.tileWidth, targetY + jitterY, 0, camBottom * TileMap.tileHeight, camRight * TileMap.tileWidth, (viewRows - camBottom) * TileMap.tileHeight);
                drawClipped(g, screenBuffer, targetX + jitterX + (viewCols - camRight) * TileMap.tileWidth, targetY + jitterY + (viewRows - camBottom) * TileMap.tileHeight, 0, 0, camRight * TileMap.tileWidth, camBottom * TileMap.tileHeight);
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
        }
        // 检查英雄触发的事件：自身事件、区域、单位、物件
        checkEvents: {
            // Triggers are checked only in map mode and only when pendingText is null, so an open
            // message blocks all events.
            if (screenState == 2) {
                if (pendingText == null) {
                    // Offset that centres the tileCols by tileRows area on the screen; e.g. 8 tiles
                    // of 30 px on a 176 px wide screen gives (240-176)/2 = 32.
                    int offsetX = (tileCols * TileMap.tileWidth - GameCanvas.screenWidth) / 2;
                    int offsetY = (tileRows * TileMap.tileHeight - screen.getHeight()) / 2;
                    // The hero's own events come first. firstUnusedGroup fills the cache lazily,
                    // and the cache is cleared when run so the next group is chosen on a later
                    // frame.
                    if (hero.eventList != null && hero.eventList.size() > 0) {
                        if (hero.events == null) {
                            hero.events = firstUnusedGroup(hero.eventList);
                        }
                        if (hero.events != null && hero.events.size() > 0) {
                            pendingScript = hero.events;
                            hero.events = null;
                            advanceEvents();
                            break checkEvents;
                        }
                    }
                    // Hero bounding box for the current animation frame, relative to mapX/mapY;
                    // every overlap test below reuses it.
                    int boxCount = boxes.size();
                    Rect heroBox = Animation.boundsOf(spriteFor(hero), hero.animSeq, hero.frame);
                    for (int index = 0; index < boxCount; index++) {
                        Box box = (Box) boxes.elementAt(index);
                        Vector group;
                        // Each box caches its chosen group in events, so firstUnusedGroup runs
                        // again only after a group has been consumed.
                        if (box.events == null) {
                            group = firstUnusedGroup(box.eventList);
                            box.events = group;
                        } else {
                            group = box.events;
                        }
                        // 脚本第 4 项决定出口箭头的方向
                        if (group != null && group.size() > 4) {
                            // Element 3 must parse as an integer, or parseInt throws. Values 1 to
                            // 4 draw an arrow at the bottom centre, top centre, right middle or
                            // left middle, with its frame advancing every 4 ticks.
                            int arrowDir = Integer.parseInt((String) group.elementAt(3));
                            if (arrowDir == 1) {
                                int arrowFrame = globalTick / 4 % Animation.frameCount(exitArrowAnim, 0);
                                Animation.draw(exitArrowAnim, g, box.x - camLeft - offsetX + box.width / 2, box.y - camTop - offsetY + box.height, 0, arrowFrame, false);
                            } else if (arrowDir == 2) {
                                int arrowFrame = globalTick / 4 % Animation.frameCount(exitArrowAnim, 1);
                                Animation.draw(exitArrowAnim, g, box.x - camLeft - offsetX + box.width / 2, box.y - camTop - offsetY, 1, arrowFrame, false);
                            } else if (arrowDir == 3) {
                                int arrowFrame = globalTick / 4 % Animation.frameCount(exitArrowAnim, 2);
                                Animation.draw(exitArrowAnim, g, box.x - camLeft - offsetX + box.width, box.y - camTop - offsetY + box.height / 2, 2, arrowFrame, false);
                            } else if (arrowDir == 4) {
                                int arrowFrame = globalTick / 4 % Animation.frameCount(exitArrowAnim, 3);
                                Animation.draw(exitArrowAnim, g, box.x - camLeft - offsetX, box.y - camTop - offsetY + box.height / 2, 3, arrowFrame, false);
                            }
                        }
                        // A box fires only when its facing is "all" or equals the hero's facing
                        // written as a decimal string.
                        if (box.facing.equals("all") || box.facing.equals(new StringBuffer().append("").append(hero.direction).toString())) {
                            if (box.events == null) {
                                box.events = firstUnusedGroup(box.eventList);
                            }
                            // Only the first overlapping box with events is handled per frame. Its
                            // cache is emptied, and isFlagSet decides between running at once and
                            // just showing the prompt with pendingScript left pending.
                            if (rectsOverlap(mapX + heroBox.x, mapY + heroBox.y, heroBox.width, heroBox.height, box.x, box.y, box.width, box.height) && box.events != null && box.events.size() > 0) {
                                pendingScript = box.events;
                                box.events = null;
                                if (isFlagSet(pendingScript)) {
                                    advanceEvents();
                                    break checkEvents;
                                }
                                promptVisible = true;
                                break checkEvents;
                            }
                        }
                    }
                    if (mapUnits != null && mapUnits.length > 0) {
                        for (int index = 0; index < mapUnits.length; index++) {
                            Unit unit = (Unit) mapUnits[index];
                            // Units are skipped when both coordinates are negative, when dead,
                            // hidden or invisible, and when the unit is the hero itself.
                            if ((unit.x >= 0 || unit.y >= 0) && !unit.removed && !unit.hidden && unit != hero && unit.visible) {
                                Vector group;
                                if (unit.events == null) {
                                    group = firstUnusedGroup(unit.eventList);
                                    unit.events = group;
                                } else {
                                    group = unit.events;
                                }
                                Rect unitBox = Animation.boundsOf(spriteFor(unit), unit.animSeq, unit.frame);
                                unit.events = group;
                                // 脚本第 3 项为 "1" 时，单位面前一格也能触发
                                if (group != null && group.size() > 4 && ((String) group.elementAt(2)).equals("1")) {
                                    int dir = unit.direction;
                                    int dx = 0;
                                    int dy = 0;
                                    switch (dir) {
                                        case -1:
                                            dx = -20;
                                            break;

                                        case 0:
                                            dy = -20;
                                            break;

                                        case 1:
                                            dx = 20;
                                            break;

                                        case 2:
                                            dy = 20;
                                            break;

                                        default:
                                            break;
                                    }
                                    if (rectsOverlap(mapX + heroBox.x, mapY + heroBox.y, heroBox.width, heroBox.height, unit.x + dx + unitBox.x, unit.y + dy + unitBox.y, unitBox.width + dx, unitBox.height + dy) && unit.events != null && unit.events.size() > 0) {
                                        pendingScript = unit.events;
                                        unit.events = null;
                                        advanceEvents();
                                        break checkEvents;
                                    }
                                }
                                // Here the hero box is grown by 8 px on every side. directionTo is
                                // called for the pair before any events are looked at, so it
                                // happens even when the unit has none.
                                if (rectsOverlap(mapX + heroBox.x - 8, mapY + heroBox.y - 8, heroBox.width + 16, heroBox.height + 16, unit.x + unitBox.x, unit.y + unitBox.y, unitBox.width, unitBox.height)) {
                                    directionTo(hero, unit);
                                    if (unit.events != null && unit.events.size() > 0) {
                                        pendingScript = unit.events;
                                        if (isFlagSet(pendingScript)) {
                                            // For type ids 274 and 275 an auto-run queue starts
                                            // only when encountersOn is set. Otherwise the
                                            // pending queue is dropped but the unit keeps its
                                            // events for a later frame.
                                            if (unit.kindId != 274 && unit.kindId != 275 || encountersOn) {
                                                unit.events = null;
                                                advanceEvents();
                                                break checkEvents;
                                            }
                                            pendingScript = null;
                                            break checkEvents;
                                        }
                                        // A queue that needs confirmation is taken from the unit
                                        // and left in pendingScript behind the prompt.
                                        unit.events = null;
                                        promptVisible = true;
                                        break checkEvents;
                                    }
                                }
                            }
                        }
                    }
                    // No box or unit fired, so any pending queue is dropped before items are
                    // checked.
                    pendingScript = null;
                    int triggerCount = markers.size();
                    int index = 0;
                    while (true) {
                        if (index >= triggerCount) {
                            touchedMarker = null;
                            break;
                        }
                        Marker item = (Marker) markers.elementAt(index);
                        // Each item has a fixed 40 by 40 trigger square centred on its position;
                        // the first overlap becomes touchedMarker, and with no overlap touchedMarker is
                        // cleared.
                        if (rectsOverlap(mapX + heroBox.x, mapY + heroBox.y, heroBox.width, heroBox.height, item.x - 20, item.y - 20, 40, 40)) {
                            touchedMarker = item;
                            promptVisible = true;
                            break;
                        }
                        index++;
                    }
                }
            }
        }
        if (!shaking) {
            if (attackAnim == null) {
                // Ground is skipped while a dialog animation is up; objects and emotes are still
                // drawn.
                drawObjects(g);
            }
            drawActors(g);
            drawEmotes(g);
            // 获得阅历的横幅：先滑入，再闪烁，结束后发放奖励
            if (screenState == 2 && bannerAchievement >= 0) {
                // The banner and icon stay visible until the counter reaches 30; the icon row is
                // picked by the experience's iconIndex times 18.
                if (bannerState[1] != 30) {
                    g.drawImage(uiImages[10], screenW - 70 - bannerState[0] - 22, screenH / 2 - 16, 0);
                    Drawing.drawRegion(g, labelImages[3], 0, achievements[bannerAchievement].iconIndex * 18, 69, 18, 0, bannerState[0], screenH / 2 - 7, 0);
                }
                // Slides 20 px a frame and clamps to the centre stop; from 0 on a 240 px screen it
                // goes 20, 40, 60, 80, then 84.
                if (bannerState[0] < screenW / 2 - 36) {
                    bannerState[0] += 20;
                    if (bannerState[0] >= screenW / 2 - 36) {
                        bannerState[0] = screenW / 2 - 36;
                    }
                } else if (bannerState[0] == screenW / 2 - 36) {
                    // Flashes the whole screen white on counter values 0, 1, 2, 8, 9 and 10 while
                    // the banner rests.
                    if (bannerState[1] < 15 && bannerState[1] % 8 <= 2) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, screenW, screenH);
                    }
                    bannerState[1]++;
                    // On the thirtieth frame the experience is granted once. bannerState is
                    // dropped and bannerAchievement reset, so a new banner needs a fresh bannerState
                    // before bannerAchievement is set again.
                    if (bannerState[1] == 30) {
                        queueDialog(new StringBuffer().append("\u83b7\u5f97\u9605\u5386\u3010").append(achievements[bannerAchievement].title).append("\u3011")
                                .toString(), null);
                        bannerState = null;
                        achievements[bannerAchievement].unlocked = true;
                        String tip = "";
                        if (achievements[bannerAchievement].silver > 0) {
                            silver += (long) achievements[bannerAchievement].silver;
                            silverEarned += (long) achievements[bannerAchievement].silver;
                            tip = new StringBuffer().append(tip).append("\u83b7\u5f97\u94f6\u4e24:").append(achievements[bannerAchievement].silver)
                                    .toString();
                        }
                        if (achievements[bannerAchievement].souls > 0) {
                            heroSeals += achievements[bannerAchievement].souls;
                            tip = new StringBuffer().append(tip).append("\u83b7\u5f97\u82f1\u96c4\u4e4b\u5370:")
                                    .append(achievements[bannerAchievement].souls).toString();
                        }
                        if (achievements[bannerAchievement].items != null) {
                            for (byte row = 0; row < achievements[bannerAchievement].items.length; row++) {
                                // Each reward row is an item id and a count; the same reward
                                // object is passed to addItem count times, and its name and count
                                // are appended to the tip.
                                Item2 reward = new Item2(this, achievements[bannerAchievement].items[row][0], Item2.defaultCount(achievements[bannerAchievement].items[row][0], this));
                                for (byte copy = 0; copy < achievements[bannerAchievement].items[row][1]; copy++) {
                                    addItem(reward);
                                }
                                tip = new StringBuffer().append(tip).append(",\u83b7\u5f97")
                                        .append(Item2.getName(null, achievements[bannerAchievement].items[row][0], instance)).append("X").append(achievements[bannerAchievement].items[row][1])
                                        .toString();
                            }
                        }
                        addLine(tip);
                        bannerAchievement = -1;
                    }
                }
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
        }
        int nameWidth;
        // The name is drawn only when its width is positive, with 3 px padding from the right and
        // top; e.g. width 40 gives nameWidth 46 and x = screenW - 43.
        if ((nameWidth = GameCanvas.font.stringWidth(mapTitle) + 6) > 6) {
            g.setColor(255, 255, 255);
            drawOutlinedText(g, mapTitle, screenW - nameWidth + 3, 3, 16777215, 0);
        }
        // 上下黑边
        if (walking) {
            int prevColor = g.getColor();
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, GameCanvas.screenWidth, letterboxHeight);
            g.fillRect(0, GameCanvas.screenHeight - letterboxHeight, GameCanvas.screenWidth, letterboxHeight);
            g.setColor(prevColor);
        }
        // 聚光效果：只露出英雄周围
        if (spotlightOn) {
            int offsetX = (tileCols * TileMap.tileWidth - screen.getWidth()) / 2;
            int offsetY = (tileRows * TileMap.tileHeight - screen.getHeight()) / 2;
            if (spotlightAnim == null) {
                spotlightAnim = new Animation("/shadow.ani");
            }
            int spotX = this.hero.x - camLeft - offsetX;
            int spotY = this.hero.y - camTop - offsetY - 20;
            Animation.draw(spotlightAnim, g, spotX, spotY, 0, 0, false);
            g.setColor(1052688);
            g.fillRect(0, 0, screenW, spotY - 52);
            g.fillRect(0, 0, spotX - 52, screenH);
            g.fillRect(0, spotY + 52, screenW, screenH - (spotY + 52));
            g.fillRect(spotX + 52, 0, screenW - (spotX + 52), screenH);
        }
        // Menu mode replaces the prompt, and snowing blanks the map behind the menu first.
        if (screenState == 3) {
            if (snowing) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenW, screenH);
            }
            drawBottomBar(g);
        } else if (promptVisible) {
            // Prompt at the bottom centre, cycling 5 frames every 3 ticks.
            Animation.draw(promptAnim, g, screenW >> 1, screenH, 0, globalTick / 3 % 5, false);
        }
        if (attackAnim == null) {
            drawParticles(g);
        }
        // Controls are drawn only in map mode; currentMap 30 passes false for both flags.
        if (screenState == 2) {
            if (instance.currentMap == 30) {
                paintArrows(g, false, false);
            } else {
                paintArrows(g, true, true);
            }
        }
        // Reset after drawing, since the trigger check above sets it again on the next frame where
        // it still applies.
        promptVisible = false;
    }

    /**
     * Draws only the emote icons above actors, not the actors themselves. followers and units are
     * merged and passed through sortByY, so icons follow that order.
     */
    private void drawEmotes(Graphics g) {
        int offsetX = (tileCols * TileMap.tileWidth - GameCanvas.screenWidth) / 2;
        int offsetY = (tileRows * TileMap.tileHeight - screen.getHeight()) / 2;
        if (mapUnits != null) {
            Actor[] followerActors = null;
            int followerCount = followers.size();
            if (followerCount > 0) {
                Actor[] followerArray = new Actor[followerCount];
                followers.copyInto(followerArray);
                followerActors = concatActors(null, followerArray);
            }
            Actor[] actors = sortByY(concatActors(followerActors, mapUnits));

            for (int index = 0; index < actors.length; index++) {
                Actor actor = actors[index];
                // Actors whose type is hidden, in general or in the current currentMap, get no
                // icon.
                if (!isHiddenType(actor.kindId) && !isHiddenInMode(actor.kindId, currentMap)) {
                    int x = actor.x;
                    int y = actor.y;
                    Animation animation;
                    if ((animation = spriteFor(actor)) != null) {
                        int[] size = Animation.frameSize(animation, actor.animSeq, actor.frame);
                        // Culling keeps actors whose frame, extended by its size on each side,
                        // reaches into the camera rectangle. Every actor drawn is cast to Unit,
                        // so a different Actor subtype here would throw.
                        if (x + size[0] > camLeft + offsetX && x - size[0] < camLeft + offsetX + GameCanvas.screenWidth && y + size[1] > camTop + offsetY && y - size[1] < camTop + offsetY + GameCanvas.screenHeight && actor.visible) {
                            Unit unit = (Unit) actor;
                            int iconX = x - camLeft - offsetX;
                            // The icon is anchored at the top of the current frame, one frame
                            // height above the actor's position.
                            int iconY = y - camTop - offsetY - Animation.frameSize(animation, actor.animSeq, actor.frame)[1];
                            // 头顶的表情图标，显示一段时间后消失
                            if (unit.emote >= 0) {
                                // Bobs 1 px every 3 ticks; each icon is a 24 by 15 cell chosen by
                                // emote.
                                Drawing.drawFrame(g, enemyImage, iconX, iconY - globalTick / 3 % 2, 24, 15, unit.emote);
                                // The emote is cleared once emoteTicks passes 20; emoteTicks is
                                // not advanced here.
                                if (unit.emoteTicks > 20) {
                                    unit.emote = -1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * No actor type is known to be hidden, so every emote icon is kept.
     */
    private static boolean isHiddenType(int typeId) {
        return false;
    }

    /**
     * No actor type is known to be hidden on any map, so every emote icon is kept.
     */
    private static boolean isHiddenInMode(int typeId, int map) {
        return false;
    }

	/*
	 * Draws the map view and tears down and reloads the game data tables. drawObjects paints placed
	 * tile sprites and ambient layers such as the swaying light, the drifting cloud, the falling
	 * flyers and the effect list. drawActors paints map items, debug hit boxes and the y-sorted actors
	 * through drawActorOn, which resolves each sprite with spriteFor. Both drawing methods centre the
	 * tileCols × tileRows area on the screen and subtract camLeft/camTop. release empties the
	 * shared static and instance state, then refills the tables either from saved data or from the
	 * bundled option stream, and finally clears the shared instance.
	 */
	/**
	 * Sprites are culled against the screen before the shakeOffsetX/shakeOffsetY shift is added. For
	 * example, with 16-pixel tiles and a 176-pixel-wide screen, mx = (128 - 176) / 2 = -24, which
	 * moves content 24 pixels to the right.
	 */
	private void drawObjects(Graphics g) {
		int mx = (tileCols * TileMap.tileWidth - GameCanvas.screenWidth) / 2;
		int my = (tileRows * TileMap.tileHeight - screen.getHeight()) / 2;

		for (int i = 0; i < placements.size(); i++) {
			TileSprite sprite = ((Placement) placements
					.elementAt(i)).item;
			// Tile set images load on first use and stay cached in ts.image for later frames.
			TileSet ts = tileMap.getTileSet(sprite.tileSetId);
			byte anchor = Drawing.flipOf(sprite.flipH, sprite.flipV);
			if (ts.image == null) {
				ts.image = Drawing.loadImage(ts.image,
						ts.source);
			}
			int px = ((Placement) placements
					.elementAt(i)).col * TileMap.tileWidth - mx - camLeft;
			int py = ((Placement) placements
					.elementAt(i)).row * TileMap.tileHeight - my - camTop;
			if (px + sprite.width < 0 || px > GameCanvas.screenWidth
					|| py + sprite.height < 0
					|| py > GameCanvas.screenHeight)
				continue;

			Drawing.drawRegion(
					g,
					ts.image,
					sprite.srcX,
					sprite.srcY,
					sprite.width,
					sprite.height,
					anchor,
					px + shakeOffsetX, py + shakeOffsetY, 0);
		}

		// While an overlay animation is active, only the tiles are drawn and all ambient layers
		// are skipped.
		if (this.castAnim != null)
			return;

		if (chapterIndex == 1) {
			// globalTick / 4 % 30 gives 0..29, which is folded into a triangle wave that peaks at
			// 15. At globalTick 80 the value is 20, folded to 10, so the light is drawn at x = -5,
			// y = -20.
			int dx = globalTick / 4 % 30;
			if (dx > 15)
				dx = 30 - dx;
			g.drawImage(lightImage, dx - 50 + 35, -dx << 1, 0);
		}

		if (grassImage != null) {
			Overlay cloud = this.driftingCloud;
			// The cloud moves one pixel per drawn frame, so its speed follows the frame rate.
			cloud.x++;
			int sh = GameCanvas.screenHeight;
			// a cloud that left the map starts again left of it
			if (this.driftingCloud.x > tileMap.cols * TileMap.tileWidth
					|| this.driftingCloud.y > tileMap.rows * TileMap.tileWidth) {
				// The cloud respawns at least 60 pixels left of the map plus a random margin, at a
				// random height.
				this.driftingCloud.x = -60 - Drawing.randomInt(random, 20);
				this.driftingCloud.y = Drawing.randomInt(random, tileMap.rows * TileMap.tileWidth);
			}
			// The cloud is drawn only while it lies within a margin of 10 pixels plus the image
			// size around the view.
			if (this.driftingCloud.x - mx - camLeft > -10 - grassImage
					.getWidth()
					&& this.driftingCloud.x - mx - camLeft < sh + 10
							+ grassImage.getWidth()
					&& this.driftingCloud.y - my - camTop > -10 - grassImage
							.getWidth()
					&& this.driftingCloud.y - my - camTop < sh + 10
							+ grassImage.getHeight()) {

				g.drawImage(grassImage, this.driftingCloud.x - mx - camLeft,
						this.driftingCloud.y - my - camTop, 0);
			}
		}
		if (effectAnim != null) {
			int sh = GameCanvas.screenHeight;
			for (byte i = 0; i < flyers.size(); i = (byte) (i + 1)) {
				Overlay flyer = (Overlay) flyers.elementAt(i);
				// Every fourth frame each flyer drifts left and down by a random step and advances
				// one animation frame. The frame wraps at 10, or at 4 when chapterIndex is 6.
				if (globalTick % 4 == 0) {
					flyer.x -= (Drawing.randomInt(random, 2) + 3);
					flyer.y += (Drawing.randomInt(random, 3) + 3);
					flyer.frame = (flyer.frame + 1);
					int frameLimit = 10;
					if (chapterIndex == 6)
						 frameLimit = 4;
					if (flyer.frame >= frameLimit)
						flyer.frame = 0;

				}
				if (flyer.x > tileMap.cols
						* TileMap.tileWidth
						|| flyer.y > tileMap.rows * TileMap.tileWidth) {
					// A coin flip re-enters a lost flyer either along the top edge at a random x
					// or along the right edge at a random y.
					if (Drawing.randomInt(random, 2) == 0) {
						flyer.x = Drawing.randomInt(random, tileMap.cols
								* TileMap.tileWidth - 10) + 5;
						flyer.y = -10;
					} else {
						flyer.x = tileMap.cols * TileMap.tileWidth
								- 5;
						flyer.y = Drawing.randomInt(random, tileMap.rows * TileMap.tileWidth - 10) + 5;
					}

				}

				if (flyer.x - mx - camLeft > -10 && flyer.x - mx - camLeft < sh + 10
						&& flyer.y - my - camTop > -10 && flyer.y - my - camTop < sh + 10) {
					Animation.draw(effectAnim, g, flyer.x - mx - camLeft, flyer.y
							- my - camTop, 0, flyer.frame, false);

				}
			}
		}
		// Each effect is drawn at its current position before update() moves it, so a move shows
		// on the next frame.
		if (chapterIndex == 5) {
			for (byte i = 0; i < effects.length; i = (byte) (i + 1)) {
				g.drawImage(effectImage, effects[i].x,
						effects[i].y, 0);
				effects[i]
						.update();
			}
		}
	}

	/**
	 * Element 1 of the row must be exactly "1". Any other string gives false, and a row with fewer
	 * than two elements throws.
	 */
	private static boolean isFlagSet(Vector group) {
		boolean value;
		String flag;
		flag = (String) group.elementAt(1);
		if (flag.equals("1")) {
			value = true;
		} else {
			value = false;
		}
		return value;
	}

	/**
	 * When one array is null, the other array itself is returned, not a copy. Otherwise a new
	 * array holds the fixed actors first. With lengths 3 and 2 the result has 5 slots, and the
	 * enemies sit at indices 3 and 4.
	 */
	private static Actor[] concatActors(Actor[] fixedActors,
			Actor[] enemies) {
		if (fixedActors == null && enemies == null)
			return null;
		if (fixedActors == null)
			return enemies;
		if (enemies == null)
			return fixedActors;
		Actor[] all = new Actor[fixedActors.length + enemies.length];
		for (int i = 0; i < fixedActors.length; i++)
			all[i] = fixedActors[i];
		for (int i = fixedActors.length; i < enemies.length + fixedActors.length; i++)
			all[i] = enemies[i - fixedActors.length];
		return all;
	}

	private void drawActors(Graphics g) {
		// Unlike drawObjects, shakeOffsetX/shakeOffsetY are folded into mx/my here, so subtracting them
		// yields already-shifted screen positions.
		int mx = (tileCols * TileMap.tileWidth - GameCanvas.screenWidth) / 2
				+ shakeOffsetX;
		int my = (tileRows * TileMap.tileHeight - screen.getHeight()) / 2
				+ shakeOffsetY;
		if (markers != null) {
			int size = markers.size();
			for (int i = 0; i < size; i++) {
				Marker item = (Marker) markers.elementAt(i);
				int x = item.x;
				int y = item.y;
				// Items are culled with a 16-pixel half-width and a 32-pixel height rising above
				// their anchor y.
				if ((x + 16 <= instance.camLeft + mx)
						|| (x - 16 >= instance.camLeft + mx
								+ GameCanvas.screenWidth)
						|| (y <= instance.camTop + my)
						|| (y - 32 >= instance.camTop + my
								+ GameCanvas.screenHeight)) {
					continue;
				}

				// Only state-0 items are drawn: markerAnim loops sequence 0 using globalTick modulo
				// its length, and the item is shifted down 16 pixels.
				if (item.state == 0)
					Animation.draw(markerAnim, g, x - instance.camLeft - mx, y
							- instance.camTop - my + 16, item.state, globalTick
							% Animation.frameCount(markerAnim, 0), false);
				else {
					int state = item.state;
				}
			}
		}
		if (GameCanvas.debug) {
			int size = boxes.size();
			for (int i = 0; i < size; i++) {
				Box box = (Box) boxes.elementAt(i);
				g.setColor(0, 0, 255);
				g.drawRect(box.x - this.camLeft - mx, box.y
						- this.camTop - my, box.width, box.height);
			}
		}

		// Enemies and the followers in followers are drawn only alongside units. Sorting by y paints
		// lower actors later, so they overlap the ones above them.
		if (mapUnits != null) {
			Actor[] actors = concatActors(mapUnits, kindList);
			Actor[] followerActors = new Actor[followers.size()];
			followers.copyInto(followerActors);
			actors = sortByY(concatActors(actors, followerActors));
			for (int i = 0; i < actors.length; i++) {
				Actor actor = actors[i];
				// Kinds 274 and 275 are shown only while screenState is 2.
				if ((actor.kindId == 274 || actor.kindId == 275)
						&& screenState != 2)
					continue;
				drawActorOn(g, actor, mx, my);
			}
		}

	}

	private void drawActorOn(Graphics g, Actor actor, int mx, int my) {
		// An actor is skipped when both coordinates are negative, or when it is hidden or removed.
		if ((actor.x < 0 && actor.y < 0) || actor.hidden || actor.removed)
			return;
		Animation sprite = spriteFor(actor);
		if (sprite == null)
			return;
		// The bounds serve as half-extents: index 0 is horizontal, index 1 is vertical.
		int[] bounds = Animation.frameSize(sprite, actor.animSeq, actor.frame);
		int nx = actor.x - mx - camLeft;
		int ny = actor.y - my - camTop;
		if (!(nx + bounds[0] > 0 && nx - bounds[0] < GameCanvas.screenWidth
				&& ny + bounds[1] > 0 && ny - bounds[1] < GameCanvas.screenHeight))
			return;

		int seq = 0;

		// Actions 10 and 12 draw from loadAnimation(action) instead of the kind sprite. A stepFrame of
		// -1 is written back as 0 before drawing.
		if (actor.action == 10) {
			if (actor.stepFrame == -1)
				actor.stepFrame = 0;
			Animation.draw(loadAnimation(actor.action), g, nx, ny, 0,
					actor.stepFrame, false);
		} else if (actor.action == 12) {
			if (actor.stepFrame == -1)
				actor.stepFrame = 0;
			Animation.draw(loadAnimation(actor.action), g, nx, ny, 0,
					actor.stepFrame, false);
		} else if (actor.action == 13) {
			// (globalTick % 2 << 2) - 2 alternates between -2 and +2, so the sprite shakes
			// horizontally.
			Animation.draw(
					sprite,
					g,
					nx + (globalTick % 2 << 2) - 2, ny, actor.animSeq,
					actor.frame, Drawing.transformFor(actor.direction));
		} else if (actor.visible) {
			// Active actors get the bubble image centred 3 pixels above them, except kinds 212 to
			// 215.
			boolean drawHead = true;
			int[] noHeadIds = { 212, 213, 214, 215 };
			for (byte i = 0; i < noHeadIds.length; i = (byte) (i + 1)) {
				if (actor.kindId == noHeadIds[i]) {
					drawHead = false;
					break;
				}
			}
			if (drawHead) {
				g.drawImage(bubbleImage, nx - (bubbleImage.getWidth() / 2),
					ny - (bubbleImage.getHeight() / 2) - 3, 0);
			}

			if (actor.kindId == 1 && !this.encountersOn
					&& screenState == 2) {
				// The huan animation is created once and kept. Its frame cycles 0..4, advancing
				// every two frames.
				if (cursorAnim == null) {
					cursorAnim = new Animation("/ui/huan.ani");
				}
				Animation.draw(cursorAnim, g, nx - 1, ny, 0, globalTick / 2 % 5,
						false);
			}

			// mirrored modes swap each pose for its counterpart
			switch (actor.mirrorMode) {
			case 0:

				Animation.draw(sprite, g, nx, ny, actor.animSeq,
						actor.frame, Drawing.transformFor(actor.direction));

				break;
			// Mode 1 swaps neighbouring sequences: 0↔1, 2↔3, 4↔5 and 6↔7. Any other action falls
			// back to sequence 0.
			case 1:
				if (actor.animSeq == 0)
					seq = 1;
				else if (actor.animSeq == 1)
					seq = 0;
				else if (actor.animSeq == 2)
					seq = 3;
				else if (actor.animSeq == 3)
					seq = 2;
				else if (actor.animSeq == 4)
					seq = 5;
				else if (actor.animSeq == 5)
					seq = 4;
				else if (actor.animSeq == 6)
					seq = 7;
				else if (actor.animSeq == 7)
					seq = 6;

				Animation.draw(sprite, g, nx, ny, seq, actor.frame, Drawing.transformFor(actor.direction));
				break;
			// Mode 2 maps actions 0..3 to sequences 5, 4, 7 and 6. Other actions use sequence 0.
			case 2:
				if (actor.animSeq == 0)
					seq = 5;
				else if (actor.animSeq == 1)
					seq = 4;
				else if (actor.animSeq == 2)
					seq = 7;
				else if (actor.animSeq == 3)
					seq = 6;
				Animation.draw(sprite, g, nx, ny, seq, actor.frame, Drawing.transformFor(actor.direction));
				break;
			// Mode 3 shifts actions 0..3 up by four. Other actions use sequence 0.
			case 3:
				if (actor.animSeq == 0)
					seq = 4;
				else if (actor.animSeq == 1)
					seq = 5;
				else if (actor.animSeq == 2)
					seq = 6;
				else if (actor.animSeq == 3)
					seq = 7;
				Animation.draw(sprite, g, nx, ny, seq, actor.frame, Drawing.transformFor(actor.direction));
				break;
			default:
				break;

			}
		}

		if (actor.visible) {
			int[] size = null;
			Vector row = null;
			// The info row is fetched once through getGroup and cached on the actor. Element 3
			// must parse as an integer level.
			if (actor.info == null) {
				row = getGroup(actor.infoId);
				actor.info = row;
			} else {
				row = actor.info;
			}

			if (row != null) {
				String levelStr = (String) row.elementAt(3);
				int level = Integer.parseInt(levelStr);
				if (level > 0) {
					size = Animation.frameSize(sprite, actor.animSeq, actor.frame);

					if (!(actor.x + size[0] + 10 <= instance.camLeft + nx
							|| actor.x - size[0] - 10 >= instance.camLeft
									+ nx + GameCanvas.screenWidth
							|| actor.y + size[1] + 16 <= instance.camTop + ny
							|| actor.y - size[1] - 16 >= instance.camTop + ny
									+ GameCanvas.screenHeight)) {

						int icon = 0;
					   // Levels 5 and 10 choose icon 0, levels 6 and 11 choose icon 1, and other
					   // levels show none. The icon bobs one pixel every three frames and sits
					   // above a sprite height capped at 40. For example, size[1] = 50 gives ny -
					   // 67 or ny - 68.
					   if (level == 5 || level == 6 || level == 10 || level == 11) {
							if (level == 5 || level == 10) {
								icon = 0;
							} else if (level == 6 || level == 11) {
								icon = 1;
							}
							Drawing.drawFrame(g, iconImage, nx - 6, ny - 27 - (size[1]>40?40:size[1])
									- globalTick / 3 % 2, 12, 20, icon);
						}
					}
				}
			}
		}
	}

	/**
	 * The lookup goes from the actor kind id through findIndexById to the card definition, whose
	 * kindIndex selects the ActorKind. The animation is built on first use and shared by all
	 * actors of that kind until releaseSprites drops it.
	 */
	final Animation spriteFor(Actor actor) {

		int id = actor.kindId;
		KindEntry entry = kindEntries[findIndexById(id)];

		short kindIndex=entry.kindIndex;
		int index=kindIndex;
		ActorKind kinds[]=actorKinds;
		int slot=kindIndex;
		ActorKind actorKind=kinds[slot];

		if (actorKind.anim == null)
			actorKind.anim = new Animation(actorKinds[slot].path);
		return actorKinds[index].anim;
	}

	/**
	 * This is an insertion sort, quadratic in the number of actors. Each actor goes before the
	 * first entry with an equal or greater y, so ties end up in reverse order. For y values 5a, 3,
	 * 5b the result is 3, 5b, 5a. A null input returns null.
	 */
	private static Actor[] sortByY(Actor[] all) {
		if (all == null)
			return all;
		Vector temp = new Vector();
		for (int i = 0; i < all.length; i++) {
			Actor actor = all[i];
			int size = temp.size();
			boolean added = false;
			for (int j = 0; j < size; j++) {
				Actor actor2 = (Actor) temp.elementAt(j);
				if (actor.y <= actor2.y) {
					temp.insertElementAt(actor, j);
					added = true;
					break;
				}
			}
			if (!added) {
				temp.addElement(actor);
			}
		}
		Actor[] sorted = new Actor[temp.size()];
		temp.copyInto(sorted);
		return sorted;
	}

	/**
	 * The image is positioned so that its point (nx, ny) lands at (x, y), and only a width ×
	 * height window is shown. The clip is then reset to the full screen, not to any earlier clip.
	 */
	private static void drawClipped(Graphics g, Image image, int x, int y, int nx,
			int ny, int width, int height) {
		g.setClip(x, y, width, height);
		g.drawImage(image, x - nx, y - ny, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Dropping every kind's animation makes spriteFor reload it lazily on next use. The gc call
	 * then asks the VM to reclaim the freed images.
	 */
	static void releaseSprites() {
		int count;
		count = actorKinds.length;
		int i;
		for (i = 0; i < count; i++) {
			ActorKind actorKind = actorKinds[i];
			if (actorKind.anim != null) {
				ActorKind loaded = actorKinds[i];
				Animation.release(loaded.anim);
			}
			ActorKind kind = actorKinds[i];
			kind.anim = null;
		}
		Runtime.getRuntime().gc();
	}

	/**
	 * Collections are emptied in place rather than replaced, so other holders see them empty.
	 * levelCapQueue, party, reserveMembers and battleEnemies must be non-null here.
	 */
	public final void release() {

		if (Resources.active != null ) {
			Resources.active.release();

		}
		levelCapQueue.removeAllElements();
		Resources.active = null;

		tileMap.clear();
		screenBuffer = null;

		dialogLines = null;
		chatLines = null;

		chatText = null;
		npcNames = null;

		Animation.release(promptAnim);
		promptAnim = null;
		frameImage = null;
		if (markerAnim != null)
			Animation.release(markerAnim);
		markerAnim = null;

		enemyImage = null;
		faceImages = null;

		log.removeAllElements();
		mapUnits = null;
		kindList = null;
		if (boxes != null) {
			boxes.removeAllElements();
		}
		if (pendingScript != null)
			pendingScript.removeAllElements();
		currentSteps = null;
		pendingCommand = null;
		party.removeAllElements();
		reserveMembers.removeAllElements();
		battleEnemies.removeAllElements();
		hero = null;
		if (markers != null)
			markers.removeAllElements();
		releaseSprites();
		mapTitle = "";
		if (tasks != null)
			tasks.removeAllElements();
		if (acquiredItems != null)
			acquiredItems.removeAllElements();
		if (hiddenUnits != null)
			hiddenUnits = "";
		if (eventList != null)
			eventList.removeAllElements();
		if (removedUnits != null) {
			removedUnits = "";
		}
		if (openedMarkers != null)
			openedMarkers = "";
		finishedGroups = "";
		inputChoices = null;
		for (int i = 0; i < bags.length; i++) {
			bags[i].removeAllElements();
		}
		loadTables();

		// Clearing the shared instance means a new screen must be created before drawing again.
		instance = null;
	}

	/**
	 * Reads the game tables. A resumed game rebuilds them from saved state after clearing them and
	 * applying defaults. A fresh game reads them from the bundled stream instead.
	 */
	final void loadTables() {
		OptionLoader loader = new OptionLoader(screen);
		if (screen.resumed) {
			loader.clearTables();
			loader.initDefaults();

			OptionLoader.restoreActors(screen);
			OptionLoader.restoreItems(screen);
			OptionLoader.restoreSkills(screen);
			OptionLoader.restoreMaps(screen);
			loader.restoreParty(screen);
			OptionLoader.restoreTasks(screen);
			OptionLoader.restoreFlags(screen);
			OptionLoader.restoreShops(screen);
			OptionLoader.restoreEvents(screen);
			loader.restoreBags(screen);
			OptionLoader.restoreCards(screen);

		} else {
			try {
				// The read calls consume one sequential stream, so their order must match the data
				// layout. restoreShops runs between readCards and readEnemies. On an IOException
				// the trace is printed and the tables that were already read stay loaded.
				DataInputStream data = new DataInputStream(this.getClass()
						.getResourceAsStream("/option/all"));
				OptionLoader.readItems(data);
				OptionLoader.readSkills(data);
				OptionLoader.readTasks(data);
				OptionLoader.readActors(data);
				OptionLoader.readBags(data);
				OptionLoader.readFlags(data);
				OptionLoader.readEvents(data);
				OptionLoader.readShops(data);
				OptionLoader.readCards(data);
				OptionLoader.restoreShops(screen);
				OptionLoader.readEnemies(data);
				OptionLoader.readParty(data);
				OptionLoader.readDialogs(data);
				OptionLoader.readMaps(data);
				data.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The current screenState is saved so the flash state 33 can later return to it. The step,
	 * phase and progress counters restart from zero.
	 */
	private void startBattleFlash() {
		leftPanel = new Animation("/attack/daguang.ani");
		this.savedScreenState = screenState;
		this.stepsWalked = 0;
		this.chargeLevel = 0;
		GameScreen.stepCount = 0;
		screenState = 33;
	}

	/**
	 * The table of info rows is not in source, so no row is known and no marker is drawn.
	 */
	private Vector getGroup(int infoId) {
		return null;
	}

	/*
	 * Takes the newest key press waiting in the messages queue and hands it to the code for whichever
	 * numbered state the static screenState holds. Many states are handled inline here and the rest
	 * are delegated. handleCommand first removes queue entries marked done. While pendingText is set,
	 * it may swallow the key. It then switches on screenState. Most branches move a cursor that wraps
	 * or clamps, or build label arrays. Before moving into a nested state, a branch appends a
	 * "state@0" string to log. Nearly every branch ends by passing the key to onKeyReleased.
	 * screenState, currentSkillRow, savedIndex, dialogTimer and log are static, so every instance and
	 * every screen that reaches this class through instance shares them.
	 */
    /**
     * Drops queued entries flagged as done and passes the newest key code to the
     * handler of the current screen state.
     */
    private void handleCommand() {
        // index first holds the queue size. Some branches later reuse it for the party, history or
        // menuLabels size.
        int index;
        int keyCode;
        int key;
        if ((index = this.keyQueue.size()) <= 0) {
            return;
        }
        
        // After a removal, the loop steps i and index back. That way the entry that slid into slot
        // i is still checked and index keeps matching the new size. For example, with [done, done,
        // live] both done entries go and index ends at 1.
        for (int i = 0; i < index; i++) {
            int[] entry;
            if ((entry = (int[]) this.keyQueue.elementAt(i))[1] == 0x1) {
                this.keyQueue.removeElementAt(i);
                i--;
                index--;
            }
        }
        
        // If every queued entry was done, there is no key to dispatch.
        if (index <= 0) {
            return;
        }
        
        // Only the newest entry is read. Older entries that are not done stay in the queue, and
        // only state 15 empties them here.
        keyCode = ((int[]) this.keyQueue.elementAt(index - 1))[0];
        key = keyCode;
        GameScreen self = this;
        
        // While a battle tutorial REJECT_EVENT has set eventRunning, the key is dropped without
        // calling onKeyReleased, so it stays queued.
        if (this.eventRunning) {
            return;
        }
        
        // acceptedKeys is read here without a null check, so it must be set whenever pendingText is
        // non-null.
        if (this.pendingText != null) {
            boolean ignored = true;
            for (byte i = 0; i < this.acceptedKeys.length; i++) {
                if (this.acceptedKeys[i] == key) {
                    ignored = false;
                    this.acceptedKeys = null;
                    break;
                }
            }
            
            // ignored stays true when the key matches none of acceptedKeys. In that case nothing is
            // reset and the key is neither dispatched nor marked.
            if (ignored) {
                return;
            }
            // An accepted key first clears the pending text and releases the current event. The
            // same key then continues to the screenState switch below.
            resetCounters();
            this.pendingText = null;
            releaseDialog(pendingCommand);
            continueSteps();
        }
        
        // A state without a case here falls to default, which leaves the key unmarked.
        switch (screenState) {
            case 2:
               // State 2 passes the key together with the hero and does not call onKeyReleased.
               self.handleKey(key, self.hero);
                return;
            case 3:
                self.updateStatus();
                self.onKeyReleased(key);
                return;
            case 7:
                // The keys -1 and 50 step back and -2 and 56 step forward, with wrapping. With
                // four dialogLines, stepping back from 0 gives 3.
                switch (key) {
                    case -1:
                    case 50:
                        if (dialogLines != null) {
                            dialogTimer--;
                            if (dialogTimer < 0) {
                                dialogTimer = dialogLines.length - 1;
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        if (dialogLines != null) {
                            dialogTimer++;
                            if (dialogTimer > dialogLines.length - 1) {
                                dialogTimer = 0;
                            }
                        }
                        break;
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        // The confirm keys -7, -6, -5 and 53 clear the message only after
                        // noticeTimer has reached 6. Any earlier press has no effect apart from
                        // being marked.
                        if (noticeTimer >= 6) {
                            noticeText = null;
                        }
                        break;
                }
                self.onKeyReleased(key);
                return;
            case 8:
                self.handleGameKey(key);
                self.onKeyReleased(key);
                return;
            case 12:
                self.handleChoiceKey(key);
                self.onKeyReleased(key);
                return;
            case 13:
                self.handleSkillSwap(key);
                self.onKeyReleased(key);
                return;
            case 15:
                // State 15 clears the whole queue, including older entries that are not done, and
                // skips onKeyReleased.
                self.keyQueue.removeAllElements();
                return;
            case 16:
                self.getSubScreen().handleKey(key);
                self.onKeyReleased(key);
                return;
            case 17:
                int unitCount;
                BattleScreen hud = self.getSubScreen();
                keyCode = key;
                
                // When battleMembers is empty, every key is ignored but still marked, so cursor
                // is never used as an index into an empty Vector.
                if ((unitCount = hud.game.battleMembers.size()) > 0) {
                    switch (keyCode) {
                        case -6:
                        case -5:
                        case 53:
                            String logEntry;
                            // The "17@0" entry is logged before the switch to state 18. The label
                            // row starts at 0.
                            logEntry = new StringBuffer().append(screenState).append("@").append(0).toString();
                            log.addElement((Object) logEntry);
                            screenState = 18;
                            currentSkillRow = 0;
                            // A unit that isNotMember reports true for gets the three-label set,
                            // which has "更换出战" first. Any other unit gets only the two labels
                            // without it.
                            if (hud.game.isNotMember((Fighter) hud.game.battleMembers.elementAt(hud.game.cursor))) {
                                hud.game.menuOptions = new String[3];
                                hud.game.menuOptions[0] = "更换出战";
                                hud.game.menuOptions[1] = "状态属性";
                                hud.game.menuOptions[2] = "取消";
                            } else {
                                hud.game.menuOptions = new String[2];
                                hud.game.menuOptions[0] = "状态属性";
                                hud.game.menuOptions[1] = "取消";
                            }
                            break;
                        case -2:
                        case 56:
                            // The cursor wraps over the ally count. With 3 allies, moving down
                            // from 2 gives 0.
                            hud.game.cursor++;
                            if (hud.game.cursor >= unitCount) {
                                hud.game.cursor = 0;
                            }
                            break;
                        case -1:
                        case 50:
                            hud.game.cursor--;
                            if (hud.game.cursor < 0) {
                                hud.game.cursor = unitCount - 1;
                            }
                            break;
                        case -7:
                            closeScreen();
                            break;
                    }
                }
                self.onKeyReleased(key);
                return;
            case 18:
                String action;
                BattleScreen hud2 = self.getSubScreen();
                keyCode = key;
                
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // The choice is made by comparing label strings, so these literals must
                        // match the ones built in state 17 exactly.
                        if ((action = hud2.game.menuOptions[currentSkillRow]).equals("更换出战")) {
                            // closeScreen runs twice for a swap but only once for "取消" and for the
                            // -7 key.
                            closeScreen();
                            closeScreen();
                            hud2.game.menuOptions = null;
                            Action swap;
                            (swap = new Action()).type = 0x7;
                            swap.skillId = -1;
                            swap.slot = -1;
                            swap.side = -1;
                            
                            hud2.game.selectedFighter = (Fighter) hud2.game.battleMembers.elementAt(hud2.game.cursor);
                            swap.actor = hud2.game.currentHero;
                            swap.target = hud2.game.selectedFighter;
                            hud2.game.actionQueue.addElement((Object) swap);
                        } else if (action.equals("状态属性")) {
                            hud2.game.battleMembers.elementAt(hud2.game.cursor);
                        } else if (action.equals("取消")) {
                            closeScreen();
                            hud2.game.menuOptions = null;
                        }
                        break;
                    case -2:
                    case 56:
                        // The row wraps over the current menuOptions length, which is 3 or 2
                        // depending on how state 17 built it.
                        currentSkillRow++;
                        if (currentSkillRow >= hud2.game.menuOptions.length) {
                            currentSkillRow = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        currentSkillRow--;
                        if (currentSkillRow < 0) {
                            currentSkillRow = hud2.game.menuOptions.length - 1;
                        }
                        break;
                    case -7:
                        closeScreen();
                        hud2.game.menuOptions = null;
                        break;
                }
                self.onKeyReleased(key);
                return;
            case 19:
                self.getSubScreen().handleSkillKey(key);
                self.onKeyReleased(key);
                return;
            case 20:
                self.onKeyReleased(key);
                return;
            case 21:
            case 99:
                self.onKey(key);
                self.onKeyReleased(key);
                return;
            case 23:
                self.handleSubKey(key);
                self.onKeyReleased(key);
                return;
            case 24:
                self.handleSummon(key);
                self.onKeyReleased(key);
                return;
            case 27:
            case 28:
                keyCode = key;
                // index now holds the party size, so the cursor moves below wrap within the party.
                index = self.party.size();
                
                switch (keyCode) {
                    // Every move wraps the cursor, loads the member under it into currentTarget and
                    // resets chargeLevel to 0.
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        if (index > 0) {
                            this.cursor--;
                            if (this.cursor < 0) {
                                this.cursor = index - 1;
                            }
                            this.currentTarget = (Fighter) this.party.elementAt(this.cursor);
                            this.chargeLevel = 0;
                        }
                        break;
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        if (index > 0) {
                            this.cursor++;
                            if (this.cursor >= index) {
                                this.cursor = 0;
                            }
                            this.currentTarget = (Fighter) this.party.elementAt(this.cursor);
                            this.chargeLevel = 0;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Confirm does nothing when the party is empty.
                        if (index > 0) {
                            if (screenState == 27) {
                                String logEntry;
                                // State 27 logs "27@0", picks the hero, builds a two-line choice
                                // and moves to state 29.
                                logEntry = new StringBuffer().append(screenState).append("@").append(0).toString();
                                log.addElement((Object) logEntry);
                                this.currentTarget = (Fighter) this.party.elementAt(this.cursor);
                                Vector options = new Vector();
                                this.subMenuOptions = null;
                                subMenuIndex = 0;
                                options.addElement((Object) "\u7ed9\u4e88\u88c5\u5907");
                                options.addElement((Object) "\u53d6\u6d88");
                                this.subMenuOptions = new String[options.size()];
                                options.copyInto(this.subMenuOptions);
                                options.removeAllElements();
                                screenState = 29;
                            } else if (screenState == 28) {
                                String logEntry;
                                logEntry = new StringBuffer().append(screenState).append("@").append(0).toString();
                                log.addElement((Object) logEntry);
                                this.currentTarget = (Fighter) this.party.elementAt(this.cursor);
                                Item2 confirmRef = this.subScreen.item;
                                Vector menuItems = new Vector();
                                this.subMenuOptions = null;
                                subMenuIndex = 0;
                                // An item that canForge reports true for offers only the forge
                                // line. Otherwise the use line is added only when the condition
                                // below holds, so the list can be just the cancel line.
                                if (Item2.canForge(confirmRef.id, this)) {
                                    menuItems.addElement((Object) "\u953b\u9020\u88c5\u5907");
                                } else {
                                    Fighter selected = this.currentTarget;
                                    Item2 item = confirmRef;
                                    // item 8 may always be handed over; others only to a chosen member
                                    if (item.id == 8 ? true
                                            : (selected != null && item != null ? Item2.canUse(item.id, this) : false)) {
                                        menuItems.addElement((Object) "\u7ed9\u4e88\u4f7f\u7528");
                                    }
                                }
                                // The cancel line is always added last, so it is the final choice
                                // row in state 30.
                                menuItems.addElement((Object) "\u53d6\u6d88");
                                this.subMenuOptions = new String[menuItems.size()];
                                menuItems.copyInto(this.subMenuOptions);
                                menuItems.removeAllElements();
                                screenState = 30;
                            }
                        }
                        break;
                    case -7:
                        // -7 leaves these states through closeGiveMenu rather than closeScreen.
                        this.closeGiveMenu();
                        break;
                }
                self.onKeyReleased(key);
                return;
            case 29:
            case 30:
                self.handleSubMenuKey(key);
                self.onKeyReleased(key);
                return;
            case 31:
            case 32:
                boolean healFull = false;
                // State 32 sets healFull. State 31 instead clears chatText, chatLines and
                // npcNames before endBattle.
                if (screenState == 32) {
                    healFull = true;
                }
                if (screenState == 31) {
                    chatText = null;
                    chatLines = null;
                    npcNames = null;
                }
                self.endBattle();
                // Both paths lift any member at 0 hp to 1. Path 32 sets alive and status 1 on
                // every member, while path 31 only does so for members that are not alive. A
                // living member whose status is not 1 keeps it under 31 but is reset under 32.
                if (healFull) {
                    byte memberIndex;
                    for (memberIndex = 0; memberIndex < self.party.size(); memberIndex++) {
                        Fighter member = (Fighter) self.party.elementAt(memberIndex);
                        if (member.hp == 0) {
                            member.hp = 1;
                        }
                        byte anim = memberIndex;
                        member.alive = true;
                        member.state = 1;
                    }
                    self.fixedBattle = false;
                } else {
                    self.fixedBattle = false;
                    for (byte memberIndex = 0; memberIndex < self.party.size(); memberIndex++) {
                        Fighter member = (Fighter) self.party.elementAt(memberIndex);
                        if (member.hp == 0) {
                            member.hp = 1;
                        }
                        if (!member.alive) {
                            member.alive = true;
                            member.state = 1;
                        }
                    }
                }
                MainMenu.helpLines = null;
                // Marks lastEventId rather than the key that was just read.
                self.onKeyReleased(self.lastEventId);
                return;
            case 38:
                // bonus is zeroed on every key in state 38, whatever the key is.
                self.bonus = 0;
                keyCode = key;
                // itemIndex wraps over the task count. With an empty task list, the up key leaves
                // it at -1 and the down key sets it to 0.
                final int tasksSize = index = self.tasks.size();
                
                switch (keyCode) {
                    case -1:
                    case 50:
                        this.itemIndex--;
                        if (this.itemIndex < 0) {
                            this.itemIndex = tasksSize - 1;
                        }
                        // Every move or close also clears MainMenu.helpLines and resets
                        // MainMenu.helpIndex to 0.
                        MainMenu.helpLines = null;
                        MainMenu.helpIndex = 0;
                        break;
                    case -2:
                    case 56:
                        this.itemIndex++;
                        if (this.itemIndex >= tasksSize) {
                            this.itemIndex = 0;
                        }
                        MainMenu.helpLines = null;
                        MainMenu.helpIndex = 0;
                        break;
                    case -7:
                        this.memberCursor = 0;
                        this.itemIndex = 0;
                        MainMenu.helpLines = null;
                        MainMenu.helpIndex = 0;
                        closeScreen();
                        break;
                }
                self.onKeyReleased(key);
                return;
            case 72:
                // State 72 forwards the key to Resources.active and does not mark it.
                Resources.active.handleKey(key);
                return;
            case 74:
            case 75:
                self.subScreen.handleKey(key);
                self.onKeyReleased(key);
                return;
            case 78:
            case 79:
                MainMenu.handleHelpKey(key);
                self.onKeyReleased(key);
                return;
            case 80:
                MainMenu.handleSettingsKey(key);
                self.onKeyReleased(key);
                return;
            case 84:
                ShopMenu.handleKey(key, self);
                self.onKeyReleased(key);
                return;
            case 88:
                self.getSubScreen().handleTargetKey(key);
                self.onKeyReleased(key);
                return;
            case 91:
                // A textScrollY above 10 is set to 8, and a value below 10 closes the screen and
                // releases any event. At exactly 10 the key does nothing but is marked.
                if (self.textScrollY > 10) {
                    self.textScrollY = 8;
                } else if (self.textScrollY < 10) {
                    closeScreen();
                    this.tipLines = null;
                    if (pendingCommand != null) {
                        releaseDialog(pendingCommand);
                        this.continueSteps();
                    }
                }
                self.onKeyReleased(key);
                return;
            case 98:
                self.handleListEnd(key);
                return;
            case 102:
                keyCode = key;
                index = self.history.size();
                
                // Unlike the other states, state 102 clamps currentSkillRow to 0 through history
                // size minus 1. Only an actual move drops frameImage and calls System.gc. For
                // example, with 3 entries at row 2, pressing down restores row 2 and frees
                // nothing.
                switch (keyCode) {
                    case -1:
                    case 50:
                        currentSkillRow--;
                        if (currentSkillRow < 0) {
                            currentSkillRow++;
                        } else {
                            this.frameImage = null;
                            System.gc();
                        }
                        break;
                    case -2:
                    case 56:
                        currentSkillRow++;
                        if (currentSkillRow >= index) {
                            currentSkillRow--;
                        } else {
                            this.frameImage = null;
                            System.gc();
                        }
                        break;
                    case -7:
                        this.frameImage = null;
                        System.gc();
                        closeScreen();
                        break;
                }
                self.onKeyReleased(key);
                return;
            case 104:
                self.onKeyReleased(key);
                return;
            case 113:
                // State 113 acts only once speedFactor passes 250. Earlier keys are just marked.
                if (self.speedFactor > 250) {
                    self.speedFactor = 0;
                    self.imgWater = null;
                    if (pendingCommand != null) {
                        releaseDialog(pendingCommand);
                        self.continueSteps();
                    } else {
                        closeScreen();
                    }
                }
                self.onKeyReleased(key);
                return;
            case 114:
                // State 114 uses a threshold of 90. It releases leftPanel and clears frameImage and
                // effectStep before finishing the event or closing.
                if (self.speedFactor > 90) {
                    self.speedFactor = 0;
                    self.frameImage = null;
                    self.effectStep = 0;
                    Animation.release(self.leftPanel);
                    self.leftPanel = null;
                    if (pendingCommand != null) {
                        releaseDialog(pendingCommand);
                        self.continueSteps();
                    } else {
                        closeScreen();
                    }
                }
                self.onKeyReleased(key);
                return;
            case 121:
                keyCode = key;
                GameScreen scr5 = self;
                
                switch (keyCode) {
                    case -1:
                    case 50:
                        // helpIndex is kept at 0 or above here, but there is no upper bound in
                        // this branch.
                        MainMenu.helpIndex--;
                        if (MainMenu.helpIndex < 0) {
                            MainMenu.helpIndex = 0;
                        }
                        break;
                    case -2:
                    case 56:
                        MainMenu.helpIndex++;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // The confirm keys in state 121 pass this screen to ShopMenu.buyArmorSet.
                        ShopMenu.buyArmorSet(scr5);
                        break;
                    case -7:
                        closeScreen();
                        break;
                }
                self.onKeyReleased(key);
                return;
            case 122:
                self.handleSaveSlot(key);
                self.onKeyReleased(key);
                return;
            case 123:
                keyCode = key;
                
                switch (keyCode) {
                    case -7:
                        closeScreen();
                        break;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        // The cursor wraps over a fixed three rows, 0 to 2.
                        this.cursor--;
                        if (this.cursor < 0) {
                            this.cursor = 2;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        String logEntry;
                        // Confirm logs "123@0" and moves to state 121, whatever the cursor is.
                        logEntry = new StringBuffer().append(screenState).append("@").append(0).toString();
                        log.addElement((Object) logEntry);
                        screenState = 121;
                        break;
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        this.cursor++;
                        if (this.cursor > 2) {
                            this.cursor = 0;
                        }
                        break;
                }
                self.onKeyReleased(key);
                return;
            case 124:
                // State 124 closes on any key, frees frameImages and closePanel, then calls
                // continueSteps. It does not mark the key.
                closeScreen();
                self.frameImages = null;
                Animation.release(self.closePanel);
                self.closePanel = null;
                self.continueSteps();
                return;
            case 128:
                self.handleSystemMenuKey(key);
                self.onKeyReleased(key);
                return;
            case 129:
                self.handleEquipmentKey(key);
                self.onKeyReleased(key);
                return;
            case 132:
                keyCode = key;
                // Every key in state 132 clears MainMenu.helpLines. The cursor wraps over
                // achievements.
                MainMenu.helpLines = null;
                
                switch (keyCode) {
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        this.cursor++;
                        if (this.cursor >= achievements.length) {
                            this.cursor = 0;
                        }
                        break;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        this.cursor--;
                        if (this.cursor < 0) {
                            this.cursor = achievements.length - 1;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Two checks come before any payout, and each reports through addLine:
                        // unlocked must be set and claimed must be false.
                        if (!achievements[this.cursor].unlocked) {
                            this.addLine("此阅历尚未获得,不能领取奖励");
                            break;
                        }
                        if (achievements[this.cursor].claimed) {
                            this.addLine("此阅历奖励已经被领取，不能重复领取");
                            break;
                        }
                        // The entry is flagged as claimed before anything is granted.
                        achievements[this.cursor].claimed = true;
                        String msg = "";
                        // silver is added to both silver and silverEarned, and souls is
                        // added to heroSeals. With silver 500 and souls 2, msg becomes
                        // "获得银两:500获得英雄之印:2".
                        if (achievements[this.cursor].silver > 0) {
                            silver += (long) achievements[this.cursor].silver;
                            silverEarned += (long) achievements[this.cursor].silver;
                            msg = new StringBuffer().append(msg).append("获得银两:").append(achievements[this.cursor].silver).toString();
                        }
                        if (achievements[this.cursor].souls > 0) {
                            this.heroSeals += achievements[this.cursor].souls;
                            msg = new StringBuffer().append(msg).append("获得英雄之印:").append(achievements[this.cursor].souls).toString();
                        }
                        if (achievements[this.cursor].items != null) {
                            byte rewardIndex = 0;
                            while (rewardIndex < achievements[this.cursor].items.length) {
                                // Each items row is {item id, count}. One Item2 is built per
                                // row and passed to addItem count times. A row {12, 3} adds it
                                // three times and appends ",获得<name>X3".
                                Item2 reward = new Item2(this, achievements[this.cursor].items[rewardIndex][0], Item2.defaultCount(achievements[this.cursor].items[rewardIndex][0], this));
                                byte copy;
                                for (copy = 0; copy < achievements[this.cursor].items[rewardIndex][1]; copy++) {
                                    this.addItem(reward);
                                }
                                msg = new StringBuffer().append(msg).append(",获得").append(Item2.getName(null, achievements[this.cursor].items[rewardIndex][0], GameScreen.instance)).append("X").append(achievements[this.cursor].items[rewardIndex][1]).toString();
                                rewardIndex++;
                            }
                        }
                        // If the entry has no silver, no souls and no items, msg is the
                        // empty string that was set above.
                        this.addLine(msg);
                        break;
                    case -7:
                        this.cursor = 0;
                        closeScreen();
                        break;
                }
                self.onKeyReleased(key);
                return;
            case 133:
                self.handleSkillTree(key);
                self.onKeyReleased(key);
                return;
            case 136:
                self.handleBattleLoot(key);
                self.onKeyReleased(key);
                return;
            case 138:
                keyCode = key;
                // Every key in state 138 clears the help text and drops previewImage.
                MainMenu.helpLines = null;
                MainMenu.helpIndex = 0;
                self.previewImage = null;
                
                switch (keyCode) {
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        // Cursor 0 moves the category, clamped to 0 to 1, and resets itemIndex.
                        // Cursor 1 moves itemIndex, clamped at 0.
                        if (this.cursor == 0) {
                            this.memberCursor--;
                            if (this.memberCursor < 0) {
                                this.memberCursor = 0;
                            }
                            this.itemIndex = 0;
                            break;
                        }
                        if (this.cursor == 1) {
                            this.itemIndex--;
                            if (this.itemIndex < 0) {
                                this.itemIndex = 0;
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        if (this.cursor == 0) {
                            this.memberCursor++;
                            if (this.memberCursor >= 2) {
                                this.memberCursor = 1;
                            }
                            this.itemIndex = 0;
                            break;
                        }
                        if (this.cursor == 1) {
                            this.itemIndex++;
                            if (this.itemIndex >= this.itemCodes[this.memberCursor].length) {
                                this.itemIndex = this.itemCodes[this.memberCursor].length - 1;
                            }
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Confirm moves from the category column to the item column, starting at
                        // item 0.
                        if (this.cursor == 0) {
                            this.cursor = 1;
                            this.itemIndex = 0;
                        }
                        break;
                    case -7:
                        // From the item column, -7 returns to the category column. From the
                        // category column it closes the screen and resets both indexes.
                        if (this.cursor == 0) {
                            closeScreen();
                            this.memberCursor = 0;
                            this.itemIndex = 0;
                            break;
                        }
                        if (this.cursor == 1) {
                            this.cursor = 0;
                            this.itemIndex = 0;
                            break;
                        }
                        break;
                    case -2:
                    case 56:
                        // From the category column, down enters the item column without resetting
                        // itemIndex. Changing category resets it to 0 anyway.
                        if (this.cursor == 0) {
                            this.cursor = 1;
                            break;
                        }
                        if (this.cursor == 1) {
                            this.itemIndex++;
                            if (this.itemIndex >= this.itemCodes[this.memberCursor].length) {
                                this.itemIndex = this.itemCodes[this.memberCursor].length - 1;
                            }
                        }
                        break;
                }
                self.onKeyReleased(key);
                return;
            case 200:
                keyCode = key;
                // In states 200 and 201, savedIndex is the row cursor. It wraps over helpLines
                // here.
                final int length = helpLines.length;
                
                switch (keyCode) {
                    case -1:
                    case 50:
                        savedIndex--;
                        if (savedIndex < 0) {
                            savedIndex = length - 1;
                        }
                        break;
                    case -2:
                    case 56:
                        savedIndex++;
                        if (savedIndex >= length) {
                            savedIndex = 0;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        int pick;
                        pick = savedIndex;
                        
                        // The label string selects the action. Any label other than these two does
                        // nothing on confirm.
                        if (helpLines[savedIndex].equals("超级攻略")) {
                            GameScreen inst;
                            inst = GameScreen.instance;
                            ShopMenu.exitShop();
                            break;
                        }
                        
                        pick = savedIndex;
                        if (helpLines[savedIndex].equals("礼包派送")) {
                            String logEntry;
                            logEntry = new StringBuffer().append("").append(screenState).append("@").append(0).toString();
                            log.addElement((Object) logEntry);
                            // Builds three option labels by appending "元派送" to each amount. It
                            // then resets the cursor to 0 and moves to state 201.
                            tipTexts = new String[]{"6", "12", "18"};
                            this.menuLabels = new String[]{new StringBuffer().append(tipTexts[0]).append("元派送").toString(), new StringBuffer().append(tipTexts[1]).append("元派送").toString(), new StringBuffer().append(tipTexts[2]).append("元派送").toString()};
                            savedIndex = 0;
                            screenState = 201;
                        }
                        break;
                    case -7:
                        helpLines = null;
                        closeScreen();
                        break;
                }
                self.onKeyReleased(key);
                return;
            case 201:
                keyCode = key;
                // index holds the menuLabels length, 3 as built in state 200, so the cursor wraps
                // over those options.
                index = self.menuLabels.length;
                
                switch (keyCode) {
                    case -1:
                    case 50:
                        savedIndex--;
                        if (savedIndex < 0) {
                            savedIndex = index - 1;
                        }
                        break;
                    case -2:
                    case 56:
                        savedIndex++;
                        if (savedIndex >= index) {
                            savedIndex = 0;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        String logEntry;
                        int pick2;
                        String bigText;
                        pick2 = savedIndex;
                        // Keeps the chosen row in selectedRow, then builds the text with
                        // tipTexts at that index.
                        this.selectedRow = pick2;
                        logEntry = new StringBuffer().append("").append(screenState).append("@").append(0).toString();
                        log.addElement((Object) logEntry);
                        bigText = new StringBuffer().append("感谢您对本游戏的支持，在此将大礼包馈赠给您，消费达").append(tipTexts[this.selectedRow]).append("元，赠送：").toString();
                        this.detailTexts = new String[]{"全套杂学技能书", "极品神器：【弑天剑】【乾坤枪】【碧血双环】", "20个云光灵石&2000声望&能力双倍成长"};
                        // Wraps the text to the screen width minus 40, using the width of one "一"
                        // glyph as the character size.
                        this.optionTexts = Drawing.wrapText(bigText, GameCanvas.screenWidth - 40, GameCanvas.font.stringWidth("一"));
                        screenState = 202;
                        break;
                    case -7:
                        // -7 resets the cursor and clears both arrays before closing, so state 200
                        // must rebuild them.
                        savedIndex = 0;
                        this.menuLabels = null;
                        tipTexts = null;
                        closeScreen();
                        break;
                }
                self.onKeyReleased(key);
                return;
            case 202:
                // State 202 is delegated to handleRewardClaim.
                self.handleRewardClaim(key);
                self.onKeyReleased(key);
                return;
            default:
                break;
        }
    }

    /**
     * Advances the event steps. Once every running step has finished, the
     * next steps are started, or the screen is closed when none are left.
     */
    final boolean continueSteps() {
        // With no steps loaded, the first call only fetches the next steps and reports progress;
        // it does not pass them to runSteps, so they are started by a later call.
        if (currentSteps == null) {
            currentSteps = nextEventStep();
            return true;
        }
        Vector struct = currentSteps;
        boolean allAdvanced;
        if (struct == null) {
            allAdvanced = false;
        } else {
            int size = struct.size();
            allAdvanced = true;
            // A step that is still running keeps allAdvanced false. An empty step vector counts as
            // finished, so the next steps are taken on the same call.
            for (int i = 0; i < size; i++) {
                Command step = (Command) struct.elementAt(i);
                if (step.active) {
                    allAdvanced = false;
                }
            }
        }

        // Once every step has finished, more entries past stepIndex cause the next steps to be
        // fetched and run. Otherwise both the event list and the step reference are dropped before
        // closeScreen, so a later call begins with no current step. The method returns false only
        // while some step is still running.
        if (allAdvanced) {
            if (pendingScript != null && stepIndex < pendingScript.size()) {
                currentSteps = null;
                currentSteps = nextEventStep();
                runSteps(currentSteps);
                return true;
            }
            pendingScript = null;
            currentSteps = null;
            closeScreen();
            return true;
        }
        return false;
    }

    /**
     * Takes the next unit that can evolve and asks whether to evolve it now.
     */
    final boolean offerEvolution() {
        if (screenState != 2) return false;

        // Each call takes and removes only the head of the queue, so every unit is asked about
        // once. An empty queue leaves currentCreature null and returns false.
        int remaining = evolveQueue.size();
        currentCreature = null;
        if (remaining > 0) {
            Fighter mon = (Fighter) evolveQueue.elementAt(0);
            evolveQueue.removeElementAt(0);
            // The target species is the next id in sequence. For example, a unit of species 7 is
            // offered species 8 in the prompt.
            int nextLevel = mon.kind + 1;
            evolving = true;
            currentCreature = mon;
            askConfirm(new StringBuffer().append("\u300a").append(describeUnit(mon, true))
                                                         .append("\u300b \u5df2\u7ecf\u53ef\u4ee5\u8fdb\u5316\u4e3a \u300a")
                                                         .append(Fighter.nameOf(nextLevel))
                                                         .append("\u300b \u662f\u5426\u73b0\u5728\u8fdb\u5316\uff1f\u5982\u679c\u9009\u62e9\u5426\uff0c\u7cfb\u7edf\u4f1a\u5728\u4e0b\u6b21\u5347\u7ea7\u65f6\u518d\u8fdb\u884c\u8fdb\u5316\u63d0\u793a\uff01")
                                                         .toString());
            return true;
        }
        return false;
    }

    /**
     * Shows the level-cap notice for the next queued unit.
     */
    final void showLevelCapNotice() {
        if (screenState != 2) return;

        // Only one notice is queued per call, and the unit is removed after its dialog is queued.
        // An empty list does nothing.
        int remaining = levelCapQueue.size();
        if (remaining > 0) {
            Fighter mon = (Fighter) levelCapQueue.elementAt(0);
            queueDialog(new StringBuffer().append(Fighter.nameOf(mon.kind)).append("\u5df2\u7ecf\u8fbe\u5230\u7b49\u7ea7\u4e0a\u9650\uff0c\u65e0\u6cd5\u7ee7\u7eed\u5347\u7ea7").toString(), null);
            levelCapQueue.removeElementAt(0);
        }
    }

    /**
     * Advances each animated sprite by one tick, moving to the next frame
     * when the current frame's duration is reached and looping at the end.
     */
    private void animateKinds() {
        if (kindList != null) {
            for (int i = 0; i < kindList.length; i++) {
                // The sprite data is looked up again on every tick, because each frame's duration
                // and the frame count are read from it.
                Animation entry = spriteFor(kindList[i]);
                kindList[i].frameTick++;
                // For a frame lasting 3 ticks, frameTick goes 1, 2, 3. At 3 it resets to 0 and the
                // frame advances. With 4 frames, frame 3 advances to 4, which wraps back to 0.
                if (kindList[i].frameTick >= Animation.frameDuration(entry, 0, kindList[i].frame)) {
                    kindList[i].frameTick = 0;
                    kindList[i].frame++;
                    if (kindList[i].frame >= Animation.frameCount(entry, 0)) {
                        kindList[i].frame = 0;
                    }
                }
            }
        }
    }

    /**
     * Reset all static counters.
     */
    static void resetCounters() {
        // These fields are static, so resetting them affects every GameScreen, not just one
        // instance.
        marqueeRange = 0;
        marqueeOffset = 0;
        marqueeDirection = 0;
    }

	/*
	 * Runs one frame of the game loop as a state machine keyed on the static state code. Each call
	 * advances the shared frame counter, checks for achievement unlocks on the map state, moves the
	 * ambient particles, and then runs the handler for the current state. It ends by advancing
	 * effects, captions and popups. Many states are timed waits, such as fades, camera pans, delays
	 * and one-shot animations. When a wait ends it either resumes the queued currentEvent through
	 * releaseDialog and continueSteps, or it calls closeScreen. Battle setup in state 33 is spread over
	 * several frames through chargeLevel and stepCount, and it hands control to state 16, where
	 * BattleScreen does the updating.
	 */
	/**
	 * Called once per frame; most branches return early, and those returns skip the effect,
	 * caption and popup updates at the end.
	 */
	public final void update() {
		// Because 1000 is even, the % 2 alternation used by later states continues unbroken across
		// the wrap.
		if (++globalTick >= 1000) {
			globalTick = 0;
		}
		if (screenState == 2) {
			if (bannerAchievement < 0) {
				// total power of the party
				int totalPower = 0;
				// Summed fresh every frame, so the power requirement follows current party power.
				for (byte index = 0; index < party.size(); index++) {
					totalPower += ((Fighter) party.elementAt(index)).power;
				}
				for (byte index = 0; index < achievements.length; index++) {
					// An achievement unlocks only when every threshold is met and progress exactly
					// equals goal.
					if (!achievements[index].unlocked && !achievements[index].hidden
							&& achievements[index].requiredTime <= silverEarned
							&& achievements[index].requiredPower <= totalPower
							&& achievements[index].requiredLevel <= heroMode
							&& achievements[index].progress == achievements[index].goal) {
						startAchievementBanner(index);
					}
				}
			}
		}
		handleCommand();
		if (particles != null) {
			for (int index = 0; index < particles.length; index++) {
				Countdown particle = particles[index];
				// This local copies the camTop field and holds the current camera top, not
				// the particle origin.
				int cameraTop = camTop;
				boolean outOfView = false;
				switch (particle.kind) {
					case 0:
						// Kind 0 moves diagonally down-left at speed pixels per frame, and it
						// counts as gone only once it is both left of x 0 and below the screen.
						particle.x -= particle.speed;
						particle.y += particle.speed;
						outOfView = particle.x < 0 && particle.y > GameCanvas.screenHeight;
						break;
					case 1:
						// swaying fall
						particle.x += particle.swing;
						particle.swing += 2 * particle.swingDir;
						if (particle.swing >= particle.swingMax) {
							particle.swingDir = -1;
						} else if (particle.swing <= -1 * particle.swingMax) {
							particle.swingDir = 1;
						}
						particle.y += particle.speed;
						// The fall distance is corrected by how far camTop has moved
						// since this particle was respawned.
						outOfView = particle.y - (cameraTop - particle.originY) > GameCanvas.screenHeight;
						break;
					case 2:
						outOfView = particle.isOutOfView();
						break;
					default:
						break;
				}
				// A respawned particle records the current origin, so the later kind 1 out-of-view
				// test measures from this point.
				if (outOfView) {
					particles[index].originX = camLeft;
					particles[index].originY = camTop;
					switch (particles[index].kind) {
						case 0:
							// Kind 0 particles spread out in 10-pixel columns by index and start a
							// random distance above the top edge.
							particles[index].x = index * 10 + Drawing.randomInt(random, 10);
							particles[index].y = -1 * Drawing.randomInt(random, 50);
							particles[index].size = Drawing.randomInt(random, 10) + 2;
							particles[index].speed = Drawing.randomInt(random, 7) + 5;
							break;
						case 1:
							// Kind 1 columns start half a screen width to the left of x 0.
							particles[index].x = -(GameCanvas.screenWidth / 2) + index * 10 + Drawing.randomInt(random, 5);
							particles[index].y = -1 * Drawing.randomInt(random, 40);
							particles[index].size = Drawing.randomInt(random, 2) + 3;
							particles[index].speed = Drawing.randomInt(random, 2) + 2;
							particles[index].swingDir = Drawing.randomInt(random, 2) != 0 ? -1 : 1;
							particles[index].swingMax = Drawing.randomInt(random, 2) + 2;
							break;
						default:
							break;
					}
				}
			}
		}
		switch (screenState) {
			// These states only advance the scene.
			case 1:
			case 86:
			case 94:
			case 109:
			case 110:
				updateUnits();
				break;
			case 2:
				// scrolling ticker text
				if (--GameCanvas.tickerX < -1 * GameCanvas.font.stringWidth(GameCanvas.tickerText)) {
					GameCanvas.tickerX = GameCanvas.screenWidth;
				}
				updateUnits();
				if (!offerEvolution()) {
					showLevelCapNotice();
				}
				break;
			case 3:
				updateNpcDialog();
				updateUnits();
				break;
			case 5:
			case 6:
				// fade in / fade out
				switch (screenState) {
					// Both fades take 21 frames to go from 0 to 63. Fade-in clamps at 63 and
					// resumes the event.
					case 5:
						letterboxHeight += 3;
						if (letterboxHeight >= 63) {
							letterboxHeight = 63;
							releaseDialog(pendingCommand);
							continueSteps();
							return;
						}
						break;
					case 6:
						letterboxHeight -= 3;
						// Fade-out clamps at 0 and hides the overlay before it resumes the event.
						if (letterboxHeight < 0) {
							letterboxHeight = 0;
							walking = false;
							releaseDialog(pendingCommand);
							continueSteps();
						}
						break;
					default:
						return;
				}
				// Fade frames skip the effect, caption and popup updates.
				return;
			case 7:
				// With no message showing, the next queued one is shown and removed. When the
				// queue is empty, message state is cleared and the event chain resumes or
				// finishes.
				if (noticeText == null) {
					if (notices != null && notices.size() > 0) {
						noticeText = (String) notices.elementAt(0);
						setFadeColor(0, 0, 200);
						notices.removeElementAt(0);
						dialogLines = null;
						return;
					}
					dialogImage = null;
					notices = null;
					noticeText = null;
					dialogLines = null;
					// musicOn makes the chain finish even when a current event is waiting.
					if (!musicOn) {
						if (pendingCommand != null) {
							releaseDialog(pendingCommand);
							continueSteps();
							return;
						}
						closeScreen();
						return;
					}
					closeScreen();
					return;
				}
				// A fully revealed message is dropped after 200 frames, but only once pendingText
				// is null or empty; otherwise it stays.
				if (isFadeWhite()) {
					if (++noticeTimer >= 200 && (pendingText == null || pendingText.equals(""))) {
						noticeText = null;
						noticeTimer = 0;
						return;
					}
				} else {
					fadeTowardWhite(30);
				}
				return;
			case 8:
				stepFadeToWhite();
				return;
			// Camera pan: on arrival the event chain resumes with state set to 4, which replaces
			// whatever state releaseDialog assigned before continueSteps runs.
			case 9: {
				// move the camera towards its target
				int speed = this.panSpeed;
				if (mapX == panTargetX && mapY == panTargetY) {
					if (pendingCommand != null) {
						releaseDialog(pendingCommand);
						screenState = 4;
						continueSteps();
						break;
					}
					closeScreen();
					break;
				}
				// When the gap is smaller than speed, the camera scrolls by the exact gap; e.g.
				// mapX 95, target 100, speed 8 calls scrollRight(5) rather than 8.
				if (Math.abs(panTargetX - mapX) < speed && panTargetX - mapX != 0) {
					if (mapX < panTargetX) {
						scrollRight(Math.abs(panTargetX - mapX));
					} else {
						scrollLeft(Math.abs(panTargetX - mapX));
					}
				}
				if (Math.abs(panTargetY - mapY) < speed && panTargetY - mapY != 0) {
					if (mapY < panTargetY) {
						scrollDown(Math.abs(panTargetY - mapY));
					} else {
						scrollUp(Math.abs(panTargetY - mapY));
					}
				}
				if (mapX < panTargetX) {
					scrollRight(speed);
				} else if (mapX > panTargetX) {
					scrollLeft(speed);
				}
				// Vertical movement follows the same rule; the break only skips the scrollUp
				// check.
				if (mapY < panTargetY) {
					scrollDown(speed);
					break;
				}
				if (mapY > panTargetY) {
					scrollUp(speed);
				}
				break;
			}
			// Fires when delayTicks goes below zero, so a start value of 2 waits three frames.
			case 10:
				delayTicks--;
				if (delayTicks < 0) {
					if (pendingCommand != null) {
						releaseDialog(pendingCommand);
						continueSteps();
						break;
					}
					closeScreen();
				}
				break;
			// Returns to state 0 once stepCount passes 5; the counter is not reset here.
			case 11:
				if (++stepCount > 5) {
					screenState = 0;
				}
				return;
			// Unlike state 7, revealed text here never times out.
			case 12:
				if (!isFadeWhite()) {
					fadeTowardWhite(30);
				}
				return;
			case 16:
				getSubScreen().update();
				break;
			case 32: {
				boolean keepSelection = false;
				if (screenState == 32) {
					keepSelection = true;
				}
				if (screenState == 31) {
					chatText = null;
					chatLines = null;
					npcNames = null;
				}
				// Every available member re-enters with at least 1 hp, selected, with status 1.
				endBattle();
				if (keepSelection) {
					for (byte index = 0; index < party.size(); index++) {
						Fighter member;
						if ((member = (Fighter) party.elementAt(index)).available) {
							if (member.hp == 0) {
								member.hp = 1;
							}
							member.selected = true;
							member.state = 1;
						}
					}
					// Clearing this forces state 33 to build a fresh enemy set through
					// rollEnemies.
					fixedBattle = false;
				} else {
					fixedBattle = false;
					for (byte index = 0; index < party.size(); index++) {
						Fighter member;
						if ((member = (Fighter) party.elementAt(index)).available) {
							if (member.hp == 0) {
								member.hp = 1;
							}
							if (!member.selected) {
								member.selected = true;
								member.state = 1;
							}
						}
					}
				}
				MainMenu.helpLines = null;
				break;
			}
			case 33:
				switch (chargeLevel) {
					case 0: {
						// Waits until stepCount passes 2 before the heavy loading starts.
						if (stepCount <= 2) {
							stepCount++;
							break;
						}
						partyMembers = new Fighter[partySize];
						members = null;
						evolveQueue.removeAllElements();
						commandMenuOpen = true;
						battleMembers.removeAllElements();
						int size = party.size();
						// If no member is both selected and available, the first party member is
						// selected, whether or not it is available.
						boolean hasSelected = false;
						for (int index = 0; index < size; index++) {
							Fighter member;
							if ((member = (Fighter) party.elementAt(index)).selected && member.available) {
								hasSelected = true;
								break;
							}
						}
						if (!hasSelected) {
							Fighter member;
							(member = (Fighter) party.elementAt(0)).selected = true;
							member.state = 1;
						}
						if (volume > 0) {
							soundPlayer.selectTrack(2);
							soundPlayer.setVolume(volume);
							soundPlayer.play();
						}
						System.gc();
						System.gc();
						System.gc();
						battleOutcome = 0;
						int memberCount = party.size();
						System.gc();
						int memberIndex = 0;
						// A failed load undoes the loaded increment but still advances
						// memberIndex. With memberCap 5 and seven members where member 2 fails,
						// members 0, 1, 3, 4 and 5 load and 6 is never tried.
						for (int loaded = 0; loaded < memberCap && memberIndex < memberCount; loaded++) {
							Fighter member;
							(member = (Fighter) party.elementAt(memberIndex)).actions = null;
							System.gc();
							if (loadMember(member)) {
								if (member.actions == null) {
									member.actions = new Vector();
								}
								member.actions.removeAllElements();
								// Every loaded member is reset for battle, but only available ones
								// join battleMembers.
								if (member.available) {
									battleMembers.addElement(member);
								}
								Fighter.reset(member);
								memberIndex++;
							} else {
								loaded--;
								memberIndex++;
							}
						}
						fadeRed = -1;
						fadeGreen = -1;
						fadeBlue = -1;
						actionDelay = 4;
						round = 0;
						needsRefresh = true;
						// Button images are loaded only once and kept for later battles.
						if (frames == null) {
							frames = new Image[4];
							for (byte index = 0; index < frames.length; index++) {
								frames[index] = Drawing.loadImage(frames[index], "/ui/b" + index + ".png");
							}
						}
						arrowRightAnim = new Animation("/attack/mie.ani");
						arrowUpAnim = new Animation("/attack/attend.ani");
						setBattleMode(1);
						arrowDownAnim = new Animation("/attack/jian.ani");
						arrowLeftAnim = new Animation("/attack/mu.ani");
						skillAnims = new Animation[3];
						skillAnims[0] = new Animation("/attack/d.ani");
						skillAnims[1] = new Animation("/attack/l.ani");
						skillAnims[2] = new Animation("/attack/z.ani");
						iconFrames = new Image[2];
						for (byte index = 0; index < iconFrames.length; index++) {
							iconFrames[index] = Drawing.loadImage(iconFrames[index], "/attack/state" + index + ".png");
						}
						faceImages = new Image[2];
						for (byte index = 0; index < faceImages.length; index++) {
							faceImages[index] = Drawing.loadImage(faceImages[index], "/attack/diao" + index + ".png");
						}
						selectAnim = new Animation("/attack/shu.ani");
						confirmAnim = new Animation("/attack/xiaoshi.ani");
						Fighter.loadShared(this);
						// Enemies that were already prepared are reused; only their queued actions
						// are cleared.
						if (!fixedBattle) {
							rollEnemies();
						} else {
							int enemyCount = battleEnemies.size();
							for (int index = 0; index < enemyCount; index++) {
								Fighter enemy;
								if ((enemy = (Fighter) battleEnemies.elementAt(index)).actions == null) {
									enemy.actions = new Vector();
								}
								enemy.actions.removeAllElements();
							}
						}
						for (int index = 0; index < partyMembers.length; index++) {
							partyMembers[index] = null;
						}
						for (int index = 0; index < enemies.length; index++) {
							enemies[index] = null;
						}
						System.gc();
						for (int index = 0; index < memberMaxHp.length; index++) {
							memberMaxHp[index] = 0;
						}
						for (int index = 0; index < memberMaxMp.length; index++) {
							memberMaxMp[index] = 0;
						}
						// the first picked fighter takes the middle slot
						for (int index = 0; index < GameScreen.partySize; index++) {
							Fighter fighter;
							if ((fighter = findUsableUnit(battleMembers, partyMembers, null)) != null) {
								Fighter.enterBattle(fighter);
							}
							// With a team of three, the picks fill slots 1, 0 and 2 in that order,
							// so the next two flank the middle. A null pick still takes its slot,
							// leaving it empty.
							if (GameScreen.partySize >= 3) {
								switch (index) {
									case 0:
										partyMembers[1] = fighter;
										break;
									case 1:
										partyMembers[0] = fighter;
										break;
									case 2:
										partyMembers[2] = fighter;
										break;
									default:
										partyMembers[index] = fighter;
										break;
								}
							} else {
								partyMembers[index] = fighter;
							}
						}
						for (int index = 0; index < GameScreen.partySize; index++) {
							Fighter fighter;
							if ((fighter = findUsableUnit(battleEnemies, enemies, null)) != null) {
								Fighter.enterBattle(fighter);
							}
							if (GameScreen.partySize >= 3) {
								switch (index) {
									case 0:
										enemies[1] = fighter;
										break;
									case 1:
										enemies[0] = fighter;
										break;
									case 2:
										enemies[2] = fighter;
										break;
									default:
										break;
								}
							} else {
								enemies[index] = fighter;
							}
						}
						getSubScreen();
						BattleScreen.unlockUnits(partyMembers);
						getSubScreen();
						BattleScreen.unlockUnits(enemies);
						int screenWidth;
						// Spacing is 10 below width 170, 30 from 171 to 219, and 45 otherwise; a
						// width of exactly 170 gets 45.
						if ((screenWidth = GameCanvas.screenWidth) < 170) {
							statusY = 10;
						} else if (screenWidth > 170 && screenWidth < 220) {
							statusY = 30;
						} else {
							statusY = 45;
						}
						for (int index = 0; index < memberHp.length; index++) {
							if (partyMembers[index] != null) {
								Fighter.animationFor(partyMembers[index].kind, this);
								Fighter.animationFor(partyMembers[index].kind, this);
							}
						}
						for (int index = 0; index < memberMp.length; index++) {
							if (enemies[index] != null) {
								Fighter.animationFor(enemies[index].kind, this);
								Fighter.animationFor(enemies[index].kind, this);
							}
						}
						turn = 0;
						currentHero = null;
						castAnim = new Animation("/attack/a.ani");
						healAnim = new Animation("/attack/b.ani");
						attackAnim = new Animation("/attack/daji.ani");
						hitAnim = new Animation("/attack/defend.ani");
						actionQueue.removeAllElements();
						reserveMembers.size();
						pendingItem = -1;
						// After applySkills, ticks restart for the pause of step 2.
						applySkills();
						stepCount = 0;
						chargeLevel = 2;
						break;
					}
					case 2:
						// Pauses five frames before the wipe.
						if (++stepCount > 4) {
							stepCount = 0;
							chargeLevel = 3;
						}
						break;
					case 3:
						// The wipe grows 10 pixels a frame up to half the screen height; e.g.
						// height 320 takes 16 frames. Then battle control passes to state 16, with
						// chargeLevel back at 0 for the next battle.
						if ((stepCount += 10) >= GameCanvas.screenHeight / 2) {
							stepCount = 0;
							chargeLevel = 0;
							screenState = 16;
						}
						break;
					default:
						break;
				}
				break;
			case 35: {
				// bring in the next enemy
				BattleScreen battle = getSubScreen();
				battle.game.currentTarget = null;
				battle.game.enemies[battle.game.statusX] = null;
				// The pick excludes buffs. If nothing is left, the battle ends only when
				// anyAlive(false) is false; otherwise play returns to state 16.
				battle.game.currentTarget = findUsableUnit(battle.game.battleEnemies, battle.game.enemies, battle.game.actionQueue);
				if (battle.game.currentTarget == null) {
					if (!battle.game.anyAlive(false)) {
						battle.game.onBattleWon();
						break;
					}
					screenState = 16;
					break;
				}
				battle.game.currentTarget.ready = false;
				battle.game.turn = 2;
				battle.game.enemies[battle.game.statusX] = battle.game.currentTarget;
				// The slot offset is 30 plus the width of the enemy's frame at its position.
				battle.game.memberMp[battle.game.statusX] = Animation.frameSize(
						Fighter.animationFor(battle.game.currentTarget.kind, battle.game),
						battle.game.currentTarget.posX, battle.game.currentTarget.posY)[0] + 30;
				Fighter.setAction(battle.game.currentTarget, 1);
				screenState = 16;
				break;
			}
			case 72:
				Resources.active.update();
				break;
			case 91:
				textScrollY -= 2;
				if (textScrollY < 10) {
					textScrollY = 8;
				}
				return;
			// The frame advances only while globalTick / 3 is even, which is three frames on and
			// three off. The effect ends once shadowTarget exceeds the frame count.
			case 95:
				if (globalTick / 3 % 2 == 0) {
					shadowTarget++;
					if (shadowTarget > Animation.frameCount(yanwuAnimation, 0)) {
						if (yanwuAnimation != null) {
							Animation.release(yanwuAnimation);
						}
						yanwuAnimation = null;
						if (pendingCommand != null) {
							releaseDialog(pendingCommand);
							continueSteps();
							break;
						}
						closeScreen();
					}
				}
				break;
			case 96:
				// Counting from zero, types 0 and 1 end after 16 frames and type 2 after 11. Type
				// 3 grows 10 a frame, clamped to half the width. Type 4 takes 101 frames, and type
				// 5 counts down past zero.
				switch (transitionStyle) {
					case 0:
					case 1:
						if ((stepCount += 2) > 30) {
							finishStage();
						}
						break;
					case 2:
						if ((stepCount += 2) > 20) {
							finishStage();
						}
						break;
					case 3:
						if ((stepCount += 10) > GameCanvas.screenWidth / 2) {
							stepCount = GameCanvas.screenWidth / 2;
							finishStage();
						}
						break;
					case 4:
						if (++stepCount > 100) {
							finishStage();
						}
						break;
					case 5:
						if (--stepCount < 0) {
							finishStage();
						}
						break;
					default:
						break;
				}
				break;
			case 97: {
				// The animation loops. While it is still left of its own bounds it enters at 7
				// pixels a frame, then it crosses at width / 20; e.g. width 240 gives 12.
				int step = GameCanvas.screenWidth / 20;
				rainLevel++;
				if (rainLevel >= Animation.frameCount(rightPanel, 0)) {
					rainLevel = 0;
				}
				if (fadeLevel < -1 * Animation.frameSize(rightPanel, 0, rainLevel)[0]) {
					fadeLevel += 7;
					break;
				}
				fadeLevel += step;
				if (fadeLevel > GameCanvas.screenWidth) {
					// After the sprite leaves the right edge, the chain resumes first, and then
					// the animation and particles are released.
					if (pendingCommand != null) {
						releaseDialog(pendingCommand);
						continueSteps();
					} else {
						closeScreen();
					}
					if (rightPanel != null) {
						Animation.release(rightPanel);
					}
					rightPanel = null;
					rainDrops = null;
					break;
				}
				if (rainDrops != null) {
					for (int index = 0; index < rainDrops.length; index++) {
						// Particles that left the view reappear at the right edge with a new size
						// and speed.
						if (rainDrops[index].isOutOfView()) {
							rainDrops[index].x = GameCanvas.screenWidth;
							rainDrops[index].size = Drawing.randomInt(random, 10) + 30;
							rainDrops[index].speed = Drawing.randomInt(random, 10) + 15;
						}
					}
				}
				break;
			}
			case 101:
				updateUnits();
				// The scene animation advances every other frame and is released after its last
				// frame of fadeX.
				if (globalTick % 2 == 0) {
					fadeY++;
					if (fadeY >= Animation.frameCount(tipAnim, fadeX)) {
						if (tipAnim != null) {
							Animation.release(tipAnim);
						}
						tipAnim = null;
						if (pendingCommand != null) {
							releaseDialog(pendingCommand);
							continueSteps();
							break;
						}
						closeScreen();
					}
				}
				break;
			case 103: {
				BattleScreen battle = getSubScreen();
				if (globalTick % 2 == 0) {
					battle.overlayFrame++;
				}
				// After the finish animation ends, the event chain is closed before the battle
				// ends.
				if (battle.overlayFrame >= Animation.frameCount(battle.overlayAnim, 0)) {
					Animation.release(battle.overlayAnim);
					closeScreen();
					battle.game.onBattleWon();
				}
				break;
			}
			// Same as state 101, but it uses action 0 and does not update the scene.
			case 105:
				if (globalTick % 2 == 0) {
					fadeY++;
					if (fadeY >= Animation.frameCount(tipAnim, 0)) {
						if (tipAnim != null) {
							Animation.release(tipAnim);
						}
						tipAnim = null;
						if (pendingCommand != null) {
							releaseDialog(pendingCommand);
							continueSteps();
							break;
						}
						closeScreen();
					}
				}
				break;
			default:
				break;
		}
		animateKinds();
		Command nextEvent = null;
		if (currentSteps != null && currentSteps.size() > 0) {
			nextEvent = (Command) currentSteps.elementAt(0);
		}
		// caption timing runs while no other event is queued
		if (fixedBattle || currentSteps == null || currentSteps.size() <= 0 || nextEvent != null && nextEvent.type == 105) {
			if (chatText != null) {
				if (chatText == null) {
					if (((Vector) null).size() > 0) {
						chatText = (String) ((Vector) null).elementAt(0);
						captionTicks = 999;
						((Vector) null).removeElementAt(0);
					} else {
						chatLines = null;
						chatText = null;
						npcNames = null;
						chatOpen = false;
						captionTicks = 999;
					}
				} else if (captionTicks != 999 && captionTicks >= 25) {
					chatText = null;
					npcNames = null;
					captionTicks = 999;
				} else if (captionTicks < 0) {
					captionTicks += 2;
				} else {
					captionTicks++;
				}
			}
		}
		// Popups update last, after the caption timing.
		updateFollowers();
	}

	/**
	 * Loads one member's battle sprite during battle setup; false when it could not be loaded, so
	 * the member does not count towards memberCap.
	 */
	private boolean loadMember(Fighter member) {
		return Fighter.animationFor(member.kind, this) != null;
	}

	/**
	 * Battle setup calls this once, with 1. Nothing in the source reads a battle mode, so it
	 * changes nothing.
	 */
	private void setBattleMode(int mode) {
	}

	/*
	 * Runs the map screen's tick-by-tick work: a queue of fading caption messages, a typewriter-style
	 * dialog box for a speaking unit, a behaviour state machine for every unit on the map, an
	 * off-screen cache of the visible tiles, and framed panels drawn from a UI image. The pieces share
	 * static state. queueDialog and showNpcText push the current screenState onto log as "state@0" and
	 * switch screenState to 7 or 3. updateMessage and updateNpcDialog then use up their queued text and
	 * call closeScreen, which pops log and sets screenState back. releaseDialog clears a command's
	 * active flag and drops it as currentEvent when a dialog or scripted walk ends.
	 */
    /**
     * Polled once per tick. It brightens the fade one step and returns false until all channels
     * are white, then returns true. Starting from the (0, 0, 200) colour that setFadeColor leaves,
     * nine calls return false and the tenth returns true.
     */
    static boolean stepFadeToWhite() {
        if (!isFadeWhite()) {
            fadeTowardWhite(30);
            return false;
        }
        return true;
    }

    final void showMessage(final String msg) {
        addLine(msg);
    }

    /**
     * queueDialog always leaves musicOn false, so setting it afterwards makes this the only
     * shown path that ends with the flag true.
     */
    static void showDialog(final String text, final Command event) {
        queueDialog(text, null);
        musicOn = true;
    }

    /**
     * Appends text to the caption queue and switches to screen state 7. A non-null command becomes
     * pendingCommand and must be a Caption, because it is cast. A non-empty imageName replaces the
     * image in dialogImage. Example: in state 2, queueDialog("a", null) pushes "2@0", the queue
     * becomes [a] and the state becomes 7. A following queueDialog("b", null) only makes the queue
     * [a, b], so closeScreen later restores state 2 once.
     */
    static void queueDialog(final String text, final Command command) {
        if (command != null) {
            pendingCommand = command;
            final String imageName = ((Caption) command).imagePath;
            if (!imageName.equals("")) {
                dialogImage = Drawing.loadImage(dialogImage, imageName);
            }
        }
        musicOn = false;
        noticeText = null;
        // Restarts the fade colour, so a caption interrupted mid-fade begins again from the tinted
        // start.
        setFadeColor(0, 0, 200);
        if (notices == null) {
            notices = new Vector();
            dialogLines = null;
            // The state is saved only when a new sequence starts without a command and from
            // outside state 7, so nested captions never push 7 onto log and the queue ends in the
            // state that was active before.
            if (command == null && screenState != 7) {
                final String entry = new StringBuffer().append(screenState).append("@0").toString();
                log.addElement(entry);
            }
            noticeTimer = 0;
        }
        notices.addElement(text);
        screenState = 7;
        page = 1;
        fillStep = 1;
    }

    /**
     * Marks pose slot index as the active, selected one and starts its flash position 96 pixels to the
     * left. index must be a valid index into achievements.
     */
    private void startAchievementBanner(final byte index) {
        this.bannerAchievement = index;
        achievements[index].unlocked = true;
        this.bannerState = new int[2];
        this.bannerState[0] = -96;
        this.bannerState[1] = 0;
    }

    /**
     * Green always becomes 0. With the only values passed here, (0, 0, 200), red and green need
     * nine steps of 30 to clamp at 255 and blue needs two (230, then 255).
     */
    private static void setFadeColor(final int r, final int g, final int b) {
        fadeRed = r;
        fadeGreen = 0;
        fadeBlue = b;
    }

    private static boolean isFadeWhite() {
        return fadeRed == 255 && fadeGreen == 255 && fadeBlue == 255;
    }

    // Each channel always brightens by 30, whatever the argument.
    private static void fadeTowardWhite(final int step) {
        if ((fadeRed += 30) > 255) {
            fadeRed = 255;
        }
        if ((fadeGreen += 30) > 255) {
            fadeGreen = 255;
        }
        if ((fadeBlue += 30) > 255) {
            fadeBlue = 255;
        }
    }

    /**
     * Caption driver, called once per tick while in state 7. With no caption showing, it takes the
     * next queued text and restarts the fade; with the queue empty, it drops the queue and calls
     * closeScreen. Otherwise it brightens until white and then holds for 25 ticks. One caption
     * lasts about 35 calls: 1 to load, 9 to fade, 25 to hold. Every call made with nothing queued
     * pops another log entry.
     */
    static void updateMessage() {
        if (noticeText == null) {
            if (notices != null && notices.size() > 0) {
                noticeText = (String) notices.elementAt(0);
                setFadeColor(0, 0, 200);
                notices.removeElementAt(0);
                dialogLines = null;
            } else {
                notices = null;
                noticeText = null;
                dialogLines = null;
                closeScreen();
            }
        } else if (isFadeWhite()) {
            if (++noticeTimer >= 25) {
                noticeText = null;
                noticeTimer = 0;
            }
        } else {
            fadeTowardWhite(30);
        }
    }

    /**
     * Steps the behaviour of every unit once per tick, despite the name. Each element of mapUnits is
     * cast to Unit and handled by its action code: 1 wander, 2 and 3 walk to a target, 4 wait,
     * 10 to 13 timed animations and turning, 14 chase the hero, 15 return home. States 1, 2, 3 and
     * 4 store the action to go back to in savedAction.
     */
    private void updateUnits() {
        if (this.mapUnits != null && this.mapUnits.length > 0) {
            for (int i = 0; i < this.mapUnits.length; ++i) {
                final Unit unit = (Unit) this.mapUnits[i];
                // Units whose kind is 3 or more are updated only while screenState is 2; all
                // others are updated in every state.
                if (unit.kind >= 3 && screenState != 2) {
                    continue;
                }
                Unit.update(unit);
                if (unit.emote >= 0) {
                    ++unit.emoteTicks;
                    if (unit.emoteTicks > 3 && unit.emoteTicks > 1000) {
                        unit.emoteTicks = 4;
                    }
                }
                switch (unit.action) {
                    case 1: {
                        // Wanderers freeze while the screen is in state 3 or 12.
                        if (screenState == 3 || screenState == 12) {
                            continue;
                        }
                        // A wanderer that may chase switches to chasing when Unit.isNear finds
                        // it within 40 of the hero. It gives up only at 60 (action 14), so it does
                        // not flicker between the two behaviours at the boundary.
                        if (unit.owner.encountersOn && unit.chasesPlayer && Unit.isNear(unit.x, unit.y, unit.owner.hero.x, unit.owner.hero.y, 40)) {
                            unit.savedAction = unit.action;
                            unit.action = 14;
                            continue;
                        }
                        // walkTick wraps at 1000 so the counter never overflows.
                        ++unit.walkTick;
                        if (unit.walkTick == 1000) {
                            unit.walkTick = 0;
                        }
                        // Alternates walkPeriod ticks of standing with walkPeriod ticks of
                        // walking. With walkPeriod 20, ticks 0-19 stand, 20-39 walk, 40-59 stand,
                        // and so on.
                        if (unit.walkTick / unit.walkPeriod % 2 == 0) {
                            Unit.stand(unit);
                            continue;
                        }
                        // At the first tick of each walking phase the heading reverses (-1 and 1,
                        // 0 and 2), so the unit paces back and forth along one axis.
                        if (unit.walkTick % unit.walkPeriod == 0) {
                            if (unit.direction == -1) {
                                unit.direction = 1;
                            } else if (unit.direction == 1) {
                                unit.direction = -1;
                            } else if (unit.direction == 0) {
                                unit.direction = 2;
                            } else if (unit.direction == 2) {
                                unit.direction = 0;
                            }
                        }
                        Unit.animate(unit);
                        Unit.step(unit, 1);
                        continue;
                    }
                    case 2:
                    case 3: {
                        // Moves along X first and turns to Y only once X matches. Direction 1 is
                        // +x, -1 is -x, 2 is +y and 0 is -y.
                        if (unit.x != unit.targetX || unit.y != unit.targetY) {
                            if (unit.x < unit.targetX) {
                                unit.direction = 1;
                            } else if (unit.x > unit.targetX) {
                                unit.direction = -1;
                            } else if (unit.y < unit.targetY) {
                                unit.direction = 2;
                            } else if (unit.y > unit.targetY) {
                                unit.direction = 0;
                            }
                            Unit.step(unit, unit.speed);
                            // After the step, an axis within speed of its target is snapped onto
                            // it, so the equality test above can succeed even when speed does not
                            // divide the distance.
                            if (Math.abs(unit.targetX - unit.x) < unit.speed) {
                                unit.x = unit.targetX;
                            }
                            if (Math.abs(unit.targetY - unit.y) < unit.speed) {
                                unit.y = unit.targetY;
                                continue;
                            }
                            continue;
                        } else if (unit.waypoints != null && unit.waypoints.size() > 0) {
                            final String waypoint = (String) unit.waypoints.elementAt(0);
                            unit.waypoints.removeElementAt(0);
                            final int index = waypoint.indexOf("&");
                            final String colText = waypoint.substring(0, index);
                            final String rowText = waypoint.substring(index + 1, waypoint.length());
                            Unit.moveTo(unit, Integer.parseInt(colText) * TileMap.tileWidth, Integer.parseInt(rowText) * TileMap.tileHeight);
                            continue;
                        } else {
                            unit.moving = false;
                            Unit.stand(unit);
                            // A plain walk (2) simply resumes its saved action. A scripted walk
                            // (3) also ends its command, records the unit's final position with
                            // recordEvent on its owner's currentMap, and calls continueSteps.
                            if (unit.action != 3) {
                                unit.action = unit.savedAction;
                                continue;
                            } else {
                                unit.scripted = false;
                                unit.action = unit.savedAction;
                                releaseDialog(unit.command);
                                unit.command = null;
                                unit.eventStep = 0;
                                unit.owner.recordEvent(unit.id, unit.x, unit.y, unit.owner.currentMap);
                                unit.owner.continueSteps();
                                continue;
                            }
                        }
                    }
                    case 4: {
                        // Counts waitTicks down one per tick, then resumes the saved action and
                        // ends any attached command.
                        if (unit.waitTicks > 0) {
                            --unit.waitTicks;
                            continue;
                        }
                        unit.action = unit.savedAction;
                        if (unit.command == null) {
                            continue;
                        }
                        releaseDialog(unit.command);
                        unit.command = null;
                        unit.owner.continueSteps();
                        continue;
                    }
                    case 10:
                    case 12: {
                        // Advances only on even values of globalTick. The unit ends its animation
                        // once stepFrame passes the frame count of sequence 0 of the Animation for
                        // its current action.
                        if (globalTick % 2 != 0) {
                            continue;
                        }
                        ++unit.stepFrame;
                        final Animation animation = unit.owner.loadAnimation(unit.action);
                        if (unit.stepFrame <= Animation.frameCount(animation, 0)) {
                            continue;
                        }
                        Unit.endAnimation(unit);
                        continue;
                    }
                    case 11: {
                        // Every fifth tick the unit turns one quarter clockwise on screen (-1, 0,
                        // 1, 2, then back to -1) and stands facing the new way.
                        if (globalTick % 5 != 0) {
                            continue;
                        }
                        switch (unit.direction) {
                            case -1: {
                                unit.direction = 0;
                                Unit.stand(unit);
                                continue;
                            }
                            case 0: {
                                unit.direction = 1;
                                Unit.stand(unit);
                                continue;
                            }
                            case 1: {
                                unit.direction = 2;
                                Unit.stand(unit);
                                continue;
                            }
                            case 2: {
                                unit.direction = -1;
                                Unit.stand(unit);
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                    case 13: {
                        // Ends the animation on the eleventh tick after stepFrame was last reset.
                        ++unit.stepFrame;
                        if (unit.stepFrame <= 10) {
                            continue;
                        }
                        Unit.endAnimation(unit);
                        continue;
                    }
                    case 14: {
                        // A position of -1 on either axis leaves the unit untouched. Otherwise,
                        // while within 60 of the hero, it moves speed pixels on each axis toward
                        // the hero; beyond 60 it switches to returning home (15).
                        final int heroX = unit.owner.hero.x;
                        final int heroY = unit.owner.hero.y;
                        if (unit.x != -1 && unit.y != -1) {
                            if (Unit.isNear(unit.x, unit.y, heroX, heroY, 60)) {
                                if (unit.x < heroX) {
                                    unit.x += unit.speed;
                                } else if (unit.x > heroX) {
                                    unit.x -= unit.speed;
                                }
                                if (unit.y < heroY) {
                                    unit.y += unit.speed;
                                } else if (unit.y > heroY) {
                                    unit.y -= unit.speed;
                                }
                                // Faces along the axis with the larger remaining gap, and ties
                                // favour horizontal. With dx 10 and dy 20, the unit faces 2 (down)
                                // when the hero is below.
                                if (Math.abs(unit.x - heroX) < Math.abs(unit.y - heroY)) {
                                    if (heroY > unit.y) {
                                        unit.direction = 2;
                                    } else {
                                        unit.direction = 0;
                                    }
                                } else if (heroX > unit.x) {
                                    unit.direction = 1;
                                } else {
                                    unit.direction = -1;
                                }
                                Unit.animate(unit);
                                continue;
                            } else {
                                unit.action = 15;
                                continue;
                            }
                        } else {
                            continue;
                        }
                    }
                    case 15: {
                        // Walks back to home[0], home[1], clamping each axis so it never
                        // overshoots. Once isNear reports it within 1, it restores its saved
                        // action and home facing.
                        final int homeX = unit.home[0];
                        final int homeY = unit.home[1];
                        if (unit.x == -1 || unit.y == -1) {
                            continue;
                        }
                        if (!Unit.isNear(unit.x, unit.y, homeX, homeY, 1)) {
                            if (unit.x < homeX) {
                                unit.x += unit.speed;
                                if (unit.x > homeX) {
                                    unit.x = homeX;
                                }
                            } else if (unit.x > homeX) {
                                unit.x -= unit.speed;
                                if (unit.x < homeX) {
                                    unit.x = homeX;
                                }
                            }
                            if (unit.y < homeY) {
                                unit.y += unit.speed;
                                if (unit.y > homeY) {
                                    unit.y = homeY;
                                }
                            } else if (unit.y > homeY) {
                                unit.y -= unit.speed;
                                if (unit.y < homeY) {
                                    unit.y = homeY;
                                }
                            }
                            if (Math.abs(unit.x - homeX) < Math.abs(unit.y - homeY)) {
                                if (homeY > unit.y) {
                                    unit.direction = 2;
                                } else {
                                    unit.direction = 0;
                                }
                            } else if (homeX > unit.x) {
                                unit.direction = 1;
                            } else {
                                unit.direction = -1;
                            }
                            Unit.animate(unit);
                            continue;
                        } else {
                            unit.action = unit.savedAction;
                            unit.direction = unit.homeDirection;
                            Unit.animate(unit);
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * A null command is ignored. The command also stops being pendingCommand only if it is the one
     * currently held.
     */
    static void releaseDialog(final Command command) {
        if (command != null) {
            command.active = false;
            if (command == pendingCommand) {
                pendingCommand = null;
            }
        }
    }

    /**
     * Typewriter tick for the NPC dialog box. It first lets corner grow to 5, then reveals one
     * more character every fourth call. A finished line waits until speechTick is 99, then the next
     * call moves to the following line. After the last line it frees the speaker's animations in
     * low-memory mode, resets the speaker's pose, and either resumes the hud (camera set) or
     * closes the screen and ends any current event.
     */
    final void updateNpcDialog() {
        if (speechBoxOpening < 5) {
            speechBoxOpening += 3;
            return;
        }
        speechBoxOpening = 5;
        if (speechLines != null && speechLines.length > 0) {
            final int length = speechLines[speechLine].length();
            // A fully shown line with speechTick above 99 is left waiting and nothing changes.
            if (speechChars == length && speechTick > 99) {
                // do nothing
            } else if (speechTick == 99) {
                speechChars = length;
                speechTick = 0;
                if (speechChars >= length) {
                    ++speechLine;
                    speechChars = 0;
                    if (speechLine >= speechLines.length) {
                        speechLines = null;
                        if (GameScreen.screen.releaseImages) {
                            if (portraitAnims != null) {
                                for (byte i = 0; i < portraitAnims.length; ++i) {
                                    Animation.release(portraitAnims[i]);
                                    portraitAnims[i] = null;
                                }
                            }
                            if (frameImage != null) {
                                frameImage = null;
                            }
                        }
                        if (currentSpeaker != null) {
                            Unit.setPose((Unit) currentSpeaker, -1);
                        }
                        if (currentEvent != null) {
                            battleScreen.nextCommand();
                            return;
                        }
                        if (pendingCommand != null) {
                            closeScreen();
                            releaseDialog(pendingCommand);
                            currentSpeaker = null;
                            continueSteps();
                            return;
                        }
                        if (currentSpeaker != null) {
                            currentSpeaker = null;
                        }
                        closeScreen();
                    }
                    return;
                } else {
                    return;
                }
            } else if (speechTick >= 75) {
                speechChars = length;
                if (effectsPaused) {
                    speechTick = 99;
                    effectsPaused = false;
                }
                return;
            }
            ++speechTick;
            if (speechTick < 4) {
                return;
            } else {
                speechTick = 0;
            }
            // If count would pass the line length it is held at the length. Unaided, a 6-character
            // line is fully shown after 24 calls.
            ++speechChars;
            if (speechChars > length) {
                --speechChars;
                if (effectsPaused) {
                    speechTick = 99;
                    effectsPaused = false;
                }
            }
            return;
        }
        // Called with no lines left: the pending event is closed and released, and the speaker's
        // pose is reset.
        if (pendingCommand != null) {
            closeScreen();
            releaseDialog(pendingCommand);
            continueSteps();
        }
        if (currentSpeaker != null) {
            Unit.setPose((Unit) currentSpeaker, -1);
        }
        snowing = false;
    }

    /**
     * Pops the newest "state@flag" entry from log and sets screenState to the number before "@";
     * with "3@0" on top the state becomes 3. An empty log falls back to state 2.
     */
    static void closeScreen() {
        final int size = log.size();
        if (size == 0) {
            screenState = 2;
            return;
        }
        final String entry = (String) log.elementAt(log.size() - 1);
        log.removeElement(entry);
        final int index = entry.indexOf("@", 0);
        final String stateText = entry.substring(0, index);
        final String flagText = entry.substring(index, entry.length());
        if (!flagText.equals("1")) {
            screenState = Integer.parseInt(stateText);
        }
    }

    /**
     * Draws the visible block of tiles, starting at scrollX and scrollY, into screenBuffer. The
     * buffer is created on the first call only, so the view size must not grow afterwards. The
     * inner loop stops at the map edge and leaves older pixels there. The method then rebuilds
     * placements from the whole map, not just the view: every non-zero cell of the last layer that
     * itemAt resolves becomes a Placement. Layers are indexed [layer][col][row].
     */
    final void buildMapCache() {
        if (screenBuffer == null) {
            screenBuffer = Image.createImage(TileMap.tileWidth * this.viewCols, TileMap.tileHeight * this.viewRows);
        }
        final Graphics graphics = screenBuffer.getGraphics();
        for (int col = 0; col < this.viewCols; ++col) {
            for (int row = 0; row < this.viewRows && col + this.scrollX < this.tileMap.cols && row + this.scrollY < this.tileMap.rows; ++row) {
                this.tileMap.drawTile(graphics, col * TileMap.tileWidth,
                        row * TileMap.tileHeight,
                        col + this.scrollX,
                        row + this.scrollY);
            }
        }
        this.placements.removeAllElements();
        final int cols = tileCols;
        final int tileWidth = TileMap.tileWidth;
        GameScreen.screen.getWidth();
        final int rows = tileRows;
        final int tileHeight = TileMap.tileHeight;
        GameScreen.screen.getHeight();
        for (int row = 0; row < this.tileMap.rows; ++row) {
            for (int col = 0; col < this.tileMap.cols; ++col) {
                final short tileId = this.tileMap.layers[this.tileMap.layers.length - 1][col][row];
                final TileSprite tileSprite = this.tileMap.itemAt(tileId);
                if (tileSprite != null && tileId != 0) {
                    final int cellWidth = TileMap.tileWidth;
                    final int left = this.camLeft;
                    final int cellHeight = TileMap.tileHeight;
                    final int top = this.camTop;
                    final Placement placement = new Placement();
                    placement.item = tileSprite;
                    placement.col = col;
                    placement.row = row;
                    this.placements.addElement(placement);
                }
            }
        }
        // The crop offsets are reset because the cache was just redrawn from scrollX and
        // scrollY.
        this.camRight = 0;
        this.camBottom = 0;
    }

    /**
     * Paints the whole scene into a screen-sized image created on first use and reused afterwards.
     */
    private void renderMapBuffer() {
        if (this.mapImage == null) {
            this.mapImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        final Graphics graphics = this.mapImage.getGraphics();
        this.paintScene(graphics);
    }

    static void resetState2() {
        screenState = 2;
    }

    /**
     * Opens a dialog for a speaking unit. It records the speaker, loads its animation, restarts
     * the frame-opening counter, sets the speaker's pose to 3, wraps the text and switches to
     * state 3. When saveState is true, the current state is pushed onto log so closeScreen can return to
     * it. The speechText field only holds the text until it is wrapped and is then cleared.
     */
    private void showNpcText(final String message, final Actor coreActor, final boolean saveState) {
        this.frameImage = null;
        this.currentSpeaker = coreActor;
        this.selectedSlot = -1;
        this.loadAnim(coreActor.kindId);
        this.speechBoxOpening = -10;
        String line = message;
        // Text containing the marker substring is replaced by one of five fixed lines, picked by
        // Drawing.randomInt with bound 5. Any value outside 0-4 keeps the original text.
        if (message != null && message.indexOf("\u968f\u673a\u5bf9\u767d") != -1) {
            switch (Drawing.randomInt(GameScreen.random, 5)) {
                case 0: {
                    line = "\u8ba9\u6211\u6765\u770b\u770b\u4f60\u5230\u5e95\u591a\u5389\u5bb3\uff01";
                    break;
                }
                case 1: {
                    line = "\u4f60\u60f3\u4ece\u6211\u8fd9\u91cc\u8fc7\u5417\uff1f\u90a3\u662f\u5728\u505a\u68a6";
                    break;
                }
                case 2: {
                    line = "\u9047\u5230\u6211\u7b97\u4f60\u5012\u9709\uff01";
                    break;
                }
                case 3: {
                    line = "\u6211\u4eca\u5929\u5fc3\u60c5\u4e0d\u597d\uff0c\u627e\u4eba\u6253\u67b6\uff01";
                    break;
                }
                case 4: {
                    line = "\u8981\u60f3\u8fc7\u6b64\u8def\uff0c\u7559\u4e0b\u4e70\u8def\u8d22\uff01";
                    break;
                }
            }
        }
        if (this.currentSpeaker != null) {
            Unit.setPose((Unit) coreActor, 3);
        }
        this.speechText = line;
        if (saveState) {
            final String entry = new StringBuffer().append(screenState).append("@0").toString();
            GameScreen.log.addElement(entry);
        }
        this.speechTick = 0;
        this.speechChars = 0;
        speechLines = null;
        // Wrap width is twice the screen width less 26, minus one reference glyph. On a 176-pixel
        // screen with a 12-pixel glyph that gives 300 - 12 = 288.
        final int lineWidth = GameCanvas.screenWidth - 26;
        if (speechLines == null) {
            speechLines = Drawing.wrapText(this.speechText, lineWidth * 2
                    - GameCanvas.font.stringWidth("\u4e00"), GameCanvas.font.stringWidth("\u4e00"));
            GameScreen.speechLine = 0;
            this.speechChars = 0;
            this.speechText = null;
        }
        screenState = 3;
    }

    /**
     * Draws one 8-pixel-high edge strip cut from uiImages[0]. A width over 80 uses a 54-pixel end
     * piece at each side with 1 + (width - 80) / 40 middle tiles of 40 pixels; width = 176 gives three
     * tiles at x + 40, x + 80 and x + 120. Narrower widths use two pieces, each width / 2 + 1 wide.
     */
    private static void drawPanelEnds(final Graphics graphics, final int x, final int y, final int width) {
        if (width > 80) {
            Drawing.drawRegion(graphics, GameScreen.uiImages[0], 0, 51, 54, 8, 0, x - 14, y, 0);
            Drawing.drawRegion(graphics, GameScreen.uiImages[0], 0, 51, 54, 8, 2, x + width - 40, y, 0);
            for (int middleTiles = 1 + (width - 80) / 40, i = 0; i < middleTiles; ++i) {
                Drawing.drawRegion(graphics, GameScreen.uiImages[0], 14, 51, 40, 8, 0, x + (i + 1) * 40, y, 0);
            }
        } else {
            Drawing.drawRegion(graphics, GameScreen.uiImages[0], 0, 51, (width >> 1) + 1, 8, 0, x - 14, y, 0);
            Drawing.drawRegion(graphics, GameScreen.uiImages[0], 0, 51, (width >> 1) + 1, 8, 0, x - 1 + (width >> 1), y, 0);
        }
    }

    /**
     * Draws a frame width wide and height high at (x, y): edge strips at the top and bottom, a
     * band and a line under the top strip, and a body fill from y + 11. height must be at least 18
     * for the body height to be non-negative. A width of exactly 176 also draws uiImages[1] inside
     * the frame. The caller's colour is restored at the end.
     */
    static void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
        final int color = graphics.getColor();
        drawPanelEnds(graphics, x, y, width);
        drawPanelEnds(graphics, x, y + height - 8, width);
        graphics.setColor(13811068);
        graphics.fillRect(x, y + 8, width, 2);
        graphics.setColor(14929821);
        graphics.drawLine(x, y + 10, x + width, y + 10);
        graphics.setColor(14540247);
        graphics.fillRect(x, y + 11, width, height - 18);
        if (width == 176) {
            graphics.drawImage(GameScreen.uiImages[1], x + 7, y + 37, 0);
        }
        graphics.setColor(color);
    }

	/*
	 * Holds one game screen's state and provides static helpers that draw UI boxes and buttons, plus
	 * the handlers that run scripted event commands. The drawing helpers tile pieces of the images
	 * that loadImages puts in uiImages, so loadImages must run before any of them. Each event handler
	 * reads its arguments from a Command or Effect2 and applies the change to the party, bags, tasks
	 * or units. It then calls releaseDialog and either continueSteps or queueDialog with a caption.
	 * Branching handlers choose one of two script ids and pass it to runScript, which finds that
	 * script among units and boxes and restarts the event queue with it.
	 */
    /**
     * Draws a box from uiImages[3]. It uses four corner pieces, 27-pixel edge tiles and 27-pixel
     * fill tiles, and restores the caller's clip and color at the end.
     */
    static void drawFrame(Graphics graphics, int x, int y, int width, int height)
    {
        int oldColor = graphics.getColor();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Odd sizes are rounded up to even so the two corner halves meet. For example, width 115
        // becomes 116.
        if(width % 2 == 1)
            ++width;

        if(height % 2 == 1)
            ++height;

        // Each corner covers half the box, up to 30 pixels. A 40-pixel-high box gets 20-pixel
        // corners, and anything over 60 gets 30.
        int cornerWidth = width / 2;
        if(width / 2 > 30)
            cornerWidth = 30;
        int cornerHeight = height / 2;
        if(height / 2 > 30)
            cornerHeight = 30;

        Drawing.drawRegion(graphics, uiImages[3], 0, 0, cornerWidth, cornerHeight, 0, x, y, 0);
        Drawing.drawRegion(graphics, uiImages[3], 0, 0, cornerWidth, cornerHeight, 1, x, y + height - cornerHeight, 0);
        Drawing.drawRegion(graphics, uiImages[3], 0, 0, cornerWidth, cornerHeight, 2, x + width - cornerWidth, y, 0);
        Drawing.drawRegion(graphics, uiImages[3], 0, 0, cornerWidth, cornerHeight, 3, x + width - cornerWidth, y + height - cornerHeight, 0);
        // With width 116 this gives (56 / 27) + 1 = 3 tiles. The clip then cuts the third tile so
        // it stops at the right corner.
        int columns = (width - 60) / 27 + 1; // roughly number of horizontal top/bottom border tiles
        if(columns > 0) {
            graphics.setClip(x + 30, y, width - 60, height);
        }
        if(width > 60) {
            for(byte column = 0; column < columns; ++column) {
                Drawing.drawRegion(graphics, uiImages[3], 3, 0, 27, cornerHeight, 0, x + 30 + column * 27, y, 0);
                Drawing.drawRegion(graphics, uiImages[3], 3, 0, 27, cornerHeight, 3, x + 30 + column * 27, y + height - cornerHeight, 0);
            }
        }

        int rows = (height - 60) / 27 + 1; // roughly number of vertical left/right border tiles
        if(rows > 0) {
            graphics.setClip(x, y + 30, width, height - 60);
        }
        if(height > 60) {
            for(byte row = 0; row < rows; ++row) {
                Drawing.drawRegion(graphics, uiImages[3], 0, 3, cornerWidth, 27, 0, x, y + 30 + row * 27, 0);
                Drawing.drawRegion(graphics, uiImages[3], 0, 3, cornerWidth, 27, 2, x + width - cornerWidth, y + 30 + row * 27, 0);
            }
        }

        // The interior is filled only when both sides exceed 60, clipped to the region inside the
        // 30-pixel corners.
        if(width > 60 && height > 60) {
            graphics.setClip(x + 30, y + 30, width - 60, height - 60);
            for(byte column = 0; column < (width - 60) / 27 + 1; ++column) {
                for(byte row = 0; row < (height - 60) / 27 + 1; ++row) {
                    Drawing.drawRegion(graphics, uiImages[3], 3, 3, 27, 27, 0, x + 30 + column * 27, y + 30 + row * 27, 0);
                }
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(oldColor);
    }

    /**
     * Draws a panel with fixed 20-pixel corners from uiImages[13] and 20-pixel edge pieces from
     * uiImages[12], over a solid fill. Everything is clipped to the panel's bounds.
     */
    static void drawTiledPanel(Graphics graphics, int x, int y, int width, int height)
    {
        int oldColor = graphics.getColor();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.setColor(16050367);
        // The fill covers only the area inside the corners, so panels of 40 pixels or less on a
        // side get no fill.
        if(width > 40 && height > 40) {
            graphics.fillRect(x + 20, y + 20, width - 40, height - 40);
        }

        Drawing.drawRegion(graphics, uiImages[13], 0, 0, 20, 20, 0, x, y, 0);
        Drawing.drawRegion(graphics, uiImages[13], 0, 0, 20, 20, 1, x, y + height - 20, 0);
        Drawing.drawRegion(graphics, uiImages[13], 0, 0, 20, 20, 2, x + width - 20, y, 0);
        Drawing.drawRegion(graphics, uiImages[13], 0, 0, 20, 20, 3, x + width - 20, y + height - 20, 0);
        // Full 20-pixel tiles are drawn first, then one partial piece for the remainder. With
        // width 95: (95 - 40) / 20 = 2 tiles, and a 15-pixel piece at x + 60.
        int columns = (width - 40) / 20;
        for(byte column = 0; column < columns; ++column) {
            Drawing.drawRegion(graphics, uiImages[12], 0, 0, 20, 20, 0, x + 20 + column * 20, y, 0);
            Drawing.drawRegion(graphics, uiImages[12], 0, 0, 20, 20, 3, x + 20 + column * 20, y + height - 20, 0);
        }

        Drawing.drawRegion(graphics, uiImages[12], 0, 0, (width - 40) % 20, 20, 0, x + 20 + columns * 20, y, 0);
        Drawing.drawRegion(graphics, uiImages[12], 0, 0, (width - 40) % 20, 20, 3, x + 20 + columns * 20, y + height - 20, 0);
        int rows = (height - 40) / 20;
        for(byte row = 0; row < rows; ++row) {
            Drawing.drawRegion(graphics, uiImages[12], 0, 0, 20, 20, 6, x, y + 20 + row * 20, 0);
            Drawing.drawRegion(graphics, uiImages[12], 0, 0, 20, 20, 5, x + width - 20, y + 20 + row * 20, 0);
        }

        if(height > 40) {
            Drawing.drawRegion(graphics, uiImages[12], 0, 0, (height - 40) % 20, 20, 6, x, y + 20 + rows * 20, 0);
            Drawing.drawRegion(graphics, uiImages[12], 0, 0, (height - 40) % 20, 20, 5, x + width - 20, y + 20 + rows * 20, 0);
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(oldColor);
    }

    /**
     * Shows a sliding window of at most three labels, spaced 47 pixels apart. Arrows mark hidden
     * labels on either side.
     */
    final void drawOptions(Graphics graphics, int x, int y, int selected, String[] labels)
    {
        byte count = (byte)labels.length;
        byte first;
        byte last;
        // Selections 0 to 2 show the first three labels. Past that, the window moves so the
        // selected label is the last one visible. With five labels and selected 3: first 1, last
        // 4, and both arrows are drawn.
        if(selected < 3) {
            first = 0;
            last = 3 >= count ? count : 3;
        }
        else {
            first = (byte)(selected - 2);
            last = first + 3 >= count ? count : (byte)(first + 3);
        }

        int left = x;
        for(byte i = first; i < last; ++i) {
            if(i == selected) {
                // The selected slot uses the pressed button image and passes false to drawTagIcon;
                // the other slots pass true.
                drawButton(graphics, left, y - 4, (byte)40, true);
                drawTagIcon(graphics, labels[i], left, y, false);
            }
            else {
                drawButton(graphics, left, y - 4, (byte)40, false);
                drawTagIcon(graphics, labels[i], left, y, true);
            }

            left += 47;
        }

        // scroll arrows when more options lie to the left or right
        if(first > 0) {
            Drawing.drawRegion(graphics, uiImages[0], 0, 0, 8, 10, 0, x - 8, y, 0);
        }

        if(last < count) {
            // x + 143 lies just past the third 47-pixel slot.
            Drawing.drawRegion(graphics, uiImages[0], 0, 0, 8, 10, 2, x + 143, y, 0);
        }
    }

    /**
     * Builds a 40-pixel button from two 20-by-16 halves of uiImages[0]. The pressed look is taken
     * from the source row at y 16.
     */
    private static void drawButton(Graphics graphics, int x, int y, byte size, boolean pressed)
    {
        Drawing.drawRegion(graphics, uiImages[0], 10, (pressed ? 16 : 0), 20, 16, 0, x, y, 0);
        Drawing.drawRegion(graphics, uiImages[0], 10, (pressed ? 16 : 0), 20, 16, 2, x + 20, y, 0);
    }

    /**
     * Loads the cursor image, then 30 UI images (/ui/u0 to u29: u26, u27 the summon screen's
     * plates and mark, u29 the achievements' soul icon) and 9 effect frames (/ui/w0 to w8). Indexes
     * listed in the skip arrays are not loaded: 24, 25 and 28, which nothing draws.
     */
    static void loadImages()
    {
        cursorImage = Drawing.loadImage(cursorImage, "/finger.png");
        uiImages = new Image[30];
        byte[] skipped = new byte[] { 24, 25, 28 };
        int index;
        for(index = 0; index < uiImages.length; ++index) {
            boolean skip = false;
            int i;
            for(i = 0; i < skipped.length; ++i) {
                if(index == skipped[i]) {
                    skip = true;
                    break;
                }
            }

            if(!skip) {
                uiImages[index] = Drawing.loadImage(uiImages[index], "/ui/u" + index + ".png");
            }
        }

        labelImages = new Image[9];
        skipped = new byte[] {  };
        int frame;
        for(frame = 0; frame < labelImages.length; ++frame) {
            boolean skip = false;
            int i;
            for(i = 0; i < skipped.length; ++i) {
                if(frame == skipped[i]) {
                    skip = true;
                    break;
                }
            }

            if(!skip) {
                labelImages[frame] = Drawing.loadImage(labelImages[frame], "/ui/w" + frame + ".png");
            }
        }
    }

    static void reset() {
    }

    private void handleAction(EffectCommand action)
    {
        ((Actor)null).target = null;
        releaseDialog(action);
        continueSteps();
    }

    /**
     * Points the command's target unit at the new id and resets it. Unlike setPage, it leaves the
     * unit's step values unchanged.
     */
    private void applyPage(Command command)
    {
        Unit unit = ((Unit)((Effect2)command).actor);
        unit.kindId = ((Effect2)command).id;
        Unit.resetUnit(unit);
        releaseDialog(command);
        continueSteps();
    }

    /**
     * Switches the unit to mode 4 and records the move index and the command to follow. It then
     * sets screenState to 86.
     */
    private static void startPage(Command command)
    {
        Unit unit = ((Unit)((Effect2)command).actor);
        int index = ((Effect2)command).id;
        // savedAction is saved only when the unit is not already in mode 4. A repeated call therefore
        // keeps the mode that was in use before the first call.
        if(unit.action != 4) {
            unit.savedAction = unit.action;
        }

        unit.waitTicks = index;
        unit.action = 4;
        if(command != null) {
            unit.command = command;
        }

        screenState = 86;
    }

    /**
     * Adds the caption's text through addLine before the dialog is released and cleared.
     */
    private void showMessage(Command command)
    {
        String text = ((Caption)command).text;
        this.addLine(text);
        this.releaseDialog(command);
        this.continueSteps();
    }

    private void showMessageAndContinue(Command command)
    {
        this.addLine(((Caption)command).text);
        this.releaseDialog(command);
        this.continueSteps();
    }

    /**
     * Adds the same Item2 instance count times, or once when count is 0. It then queues a caption
     * naming the item, with " X" and the count added when count is nonzero.
     */
    private void giveItem(Effect2 effect)
    {
        int itemId = effect.value;
        Item2 item = new Item2(this, itemId, Item2.defaultCount(itemId, this));
        if(effect.count != 0) {
            byte i;
            for(i = 0; i < effect.count; i = (byte)(i + 1)) {
                this.addItem(item);
            }
        }
        else {
            this.addItem(item);
        }

        this.releaseDialog(effect);
        String message = "得到 " + Item2.getName(null, itemId, this);
        if(effect.count != 0) {
            message = "得到 " + Item2.getName(null, itemId, this) + " X" + effect.count;
        }

        // The caption is queued instead of calling continueSteps, so the message is shown before the
        // script moves on.
        Caption caption = new Caption(7, message, null);
        this.queueDialog(caption.text, caption);
    }

    /**
     * Adds a new ItemRegistry for the effect's id to tasks.
     */
    private void addTask(Effect2 effect)
    {
        int id = effect.id;
        ItemRegistry task = new ItemRegistry(this, id);
        this.tasks.addElement(task);
        this.releaseDialog(effect);
        this.continueSteps();
    }

    /**
     * Moves the target unit to a new target id and step position. When that unit is the hero,
     * every follower in followers is moved the same way and the hero's and followers' effects lists
     * are emptied. The move is then passed to recordEvent with the unit's id.
     */
    private void setPage(Effect2 effect)
    {
        int targetId = effect.id;
        int stepX = effect.value;
        int stepY = effect.count;
        Unit unit = ((Unit)effect.actor);
        unit.kindId = targetId;
        Unit.resetUnit(unit);
        unit.x = stepX;
        unit.y = stepY;
        if(unit == this.hero) {
            this.hero.path.removeAllElements();
            int size = this.followers.size();
            int i;
            for(i = 0; i < size; ++i) {
                Unit follower = (Unit)this.followers.elementAt(i);
                follower.path.removeAllElements();
                follower.kindId = targetId;
                Unit.resetUnit(follower);
                follower.x = stepX;
                follower.y = stepY;
            }
        }

        this.recordEvent(unit.id, stepX, stepY, this.currentMap);
        this.releaseDialog(effect);
        this.continueSteps();
    }

    /**
     * Clears the map and loads a new stage. The stage index defaults to startStage, but
     * Resources.findMapIndex overrides it when mapTitle is found (a result of -1 means not found).
     */
    private void enterScene(Command command)
    {
        this.releaseDialog(command);
        this.continueSteps();
        int stage = this.startStage;
        // The entry is built and logged before screenState changes, so it records the state being
        // left.
        String entry = screenState + "@0";
        log.addElement(entry);
        this.tileMap.clear();
        // Set before Resources.begin because the new value is passed as its last argument.
        screenState = 1;
        int index = Resources.findMapIndex(this.mapTitle);
        if(index != -1) {
            stage = index;
        }

        Resources.begin(this, stage, this.currentMap, 1, -1, screenState);
    }

    /**
     * Removes only the first matching entry from the item's bag. A null bag is handled inside
     * removeItemFrom. A caption reporting the loss is queued.
     */
    private void loseItem(Effect2 effect)
    {
        int itemId = effect.id;
        Vector bag = GameScreen.bags[Item2.bagIndexOf(itemId, this)];
        GameScreen.removeItemFrom(bag, itemId);
        this.releaseDialog(effect);
        Caption caption = new Caption(5, "失去 " + Item2.getName(null, itemId, this) + " !", null);
        String text = caption.text;
        this.queueDialog(text, caption);
    }

    /**
     * Unlike loseItem, removes every matching entry. For the bag [A, B, A] and id A: after
     * removing at index 0 the scan restarts on [B, A], skips B, removes A, and leaves [B].
     */
    private void removeItem(Effect2 effect)
    {
        int itemId = effect.id;
        int slot = Item2.bagIndexOf(itemId, this);
        Vector bag = GameScreen.bags[slot];
        if(bag != null) {
            int i;
            for(i = 0; i < bag.size(); ++i) {
                Item2 item = ((Item2)bag.elementAt(i));
                if(item.id == itemId) {
                    bag.removeElementAt(i);
                    // restart the scan from the first element
                    i = -1;
                }
            }
        }

        this.releaseDialog(effect);
        Caption caption = new Caption(5, "失去 " + Item2.getName(null, itemId, this) + " !", null);
        String text = caption.text;
        this.queueDialog(text, caption);
    }

    /**
     * Linear search that returns the first entry with the id, or null when there is none.
     */
    private static Item2 findItem(Vector items, int itemId)
    {
        int size = items.size();
        int i;
        for(i = 0; i < size; ++i) {
            Item2 item = ((Item2)items.elementAt(i));
            if(item.id == itemId) {
                return item;
            }
        }

        return null;
    }

    private static void removeItemFrom(Vector items, int itemId)
    {
        if(items == null) {
            return;
        }

        int size = items.size();
        int found = -1;
        int i;
        for(i = 0; i < size; ++i) {
            Item2 item = ((Item2)items.elementAt(i));
            if(item.id == itemId) {
                found = i;
                break;
            }
        }

        if(found != -1) {
            items.removeElementAt(found);
        }
    }

    /**
     * Marks the first task whose slotIndex equals the id as selected and active. Prestige grows by
     * the task's value even when no task matched.
     */
    private void finishTask(Effect2 effect)
    {
        int id = effect.id;
        int size = this.tasks.size();
        int i;
        for(i = 0; i < size; ++i) {
            ItemRegistry task = ((ItemRegistry)this.tasks.elementAt(i));
            if(task.slotIndex == id) {
                task.selected = true;
                task.active = true;
                break;
            }
        }

        this.releaseDialog(effect);
        prestige += ItemRegistry.getItemValue(id, this);
        this.continueSteps();
    }

    // Looks up the event script whose first entry is the given id, first among the units,
    // then among the boxes, and starts it; starts an empty queue when none matches.
    private void runScript(Effect2 effect)
    {
        int id = effect.id;
        if(this.mapUnits != null && this.mapUnits.length > 0) {
            int i;
            for(i = 0; i < this.mapUnits.length; ++i) {
                Actor actor = (Unit)this.mapUnits[i];
                if(actor.eventList == null) continue;
                int size = actor.eventList.size();
                int j;
                for(j = 0; j < size; ++j) {
                    Vector script = ((Vector)actor.eventList.elementAt(j));
                    // The first element of every script is a numeric string. A non-numeric one
                    // makes parseInt throw NumberFormatException.
                    if(Integer.parseInt((String)script.elementAt(0)) == id) {
                        this.pendingScript = script;
                        this.advanceEvents();
                        return;
                    }
                }
            }
        }

        // Boxes are searched only after no unit script matched, so a unit's script wins when both
        // share an id.
        if(this.boxes != null && this.boxes.size() > 0) {
            int count = this.boxes.size();
            int i;
            for(i = 0; i < count; ++i) {
                Actor box = (Box)this.boxes.elementAt(i);
                if(box.eventList == null) continue;
                int size = box.eventList.size();
                int j;
                for(j = 0; j < size; ++j) {
                    Vector script = ((Vector)box.eventList.elementAt(j));
                    if(Integer.parseInt((String)script.elementAt(0)) == id) {
                        this.pendingScript = script;
                        this.advanceEvents();
                        return;
                    }
                }
            }
        }

        // A null queue is still passed to advanceEvents, so an unknown id ends the current
        // script run.
        this.pendingScript = null;
        this.advanceEvents();
    }

    /**
     * Fully heals each listed member and adds it to battleEnemies. It stores the reward and
     * flag values, then calls startBattleFlash.
     */
    private void restoreUnits(Effect2 effect)
    {
        Vector members = effect.members;
        int size = members.size();
        int i;
        for(i = 0; i < size; ++i) {
            Fighter member = ((Fighter)members.elementAt(i));
            // Members above level 50 first gain half their maxHp, rounded down. For example, maxHp
            // 201 becomes 301, and hp is then set to that value.
            if(member.level > 50) {
                int bonus = member.maxHp / 2;
                member.maxHp += bonus;
                member.hp += bonus;
            }

            member.hp = member.maxHp;
            member.shownHp = member.targetHp;
            member.alive = true;
            this.battleEnemies.addElement(member);
        }

        this.battleTimer = effect.value;
        this.battleStep = effect.count;
        this.fixedBattle = true;
        this.canMove = effect.showFlag;
        this.hasMessage = effect.hideFlag;
        // The effect's flag is copied into a static field, so it affects every screen.
        GameScreen.soundOn = effect.autoFlag;
        this.releaseDialog(effect);
        this.startBattleFlash();
    }

    /**
     * Builds a member of the given type. Level -1 means the party's highest level plus a random
     * value from Drawing.randomInt; with an empty party the base is 0. The optional item (-1 for none)
     * is equipped, and each listed skill is applied with value 1.
     */
    final Fighter createUnit(int type, int level, int[] skills, int itemId)
    {
        Fighter member = new Fighter(this, type);
        if(level == -1) {
            int size = this.party.size();
            int highest = 0;
            int i;
            for(i = 0; i < size; ++i) {
                Fighter other = ((Fighter)this.party.elementAt(i));
                if(other.level > highest) {
                    highest = other.level;
                }
            }

            level = highest + Drawing.randomInt(GameScreen.random, 5);
        }

        Fighter.setLevel(member, level, false);
        if(itemId != -1) {
            this.equipItem(member, new Item2(this, itemId, Item2.defaultCount(itemId, this)));
        }

        if(skills != null) {
            int i;
            for(i = 0; i < skills.length; ++i) {
                Fighter.grant(member, skills[i], 1);
            }
        }

        return member;
    }

    /**
     * Restores every party member's hp to maxHp, sets shownHp to targetHp and stands each member
     * up again.
     */
    final void healParty()
    {
        int size = this.party.size();
        int i;
        for(i = 0; i < size; ++i) {
            Fighter member = ((Fighter)this.party.elementAt(i));
            member.alive = true;
            member.hp = member.maxHp;
            member.shownHp = member.targetHp;
        }
    }

    private void refreshAndContinue(Command command)
    {
        this.healParty();
        this.releaseDialog(command);
        this.continueSteps();
    }

    private void setState(Effect2 effect)
    {
        int newState = effect.id;
        this.releaseDialog(effect);
        this.continueSteps();
        // screenState is written last, after the dialog has been released and cleared.
        screenState = newState;
    }

    /**
     * Ends the current step list and prepares the level with currentMap. A negative next id sets
     * screenState to 2; otherwise runScript continues with that script. currentSteps must be
     * non-null on entry.
     */
    private void closeQueue(Effect2 effect)
    {
        int nextId = effect.id;
        this.releaseDialog(effect);
        this.currentSteps.removeAllElements();
        this.currentSteps = null;
        this.prepareLevel(this.currentMap);
        if(nextId < 0) {
            screenState = 2;
        }
        else {
            this.runScript(new Effect2(37, nextId));
        }
    }

    /**
     * Same as closeQueue except the level is prepared with 0 instead of currentMap.
     */
    private void closeQueueAndSet(Effect2 effect)
    {
        int nextId = effect.id;
        this.releaseDialog(effect);
        this.currentSteps.removeAllElements();
        this.currentSteps = null;
        this.prepareLevel(0);
        if(nextId < 0) {
            screenState = 2;
        }
        else {
            this.runScript(new Effect2(37, nextId));
        }
    }

    /**
     * Continues with the value script when the shared prestige is at least the effect's id,
     * otherwise with the count script.
     */
    private void branchOnPrestige(Effect2 effect)
    {
        int required = effect.id;
        int whenMet = effect.value;
        int otherwise = effect.count;
        Effect2 next = (prestige >= required) ? new Effect2(37, whenMet) : new Effect2(37, otherwise);
        this.releaseDialog(effect);
        this.runScript(next);
    }

    private void branchOnSilver(Effect2 effect)
    {
        int required = effect.id;
        int whenMet = effect.value;
        int otherwise = effect.count;
        // Compares the static silver, widened from the int threshold, to choose between the two
        // scripts.
        Effect2 next = (GameScreen.silver >= ((long)required)) ? new Effect2(37, whenMet) : new Effect2(37, otherwise);
        this.releaseDialog(effect);
        this.runScript(next);
    }

    /**
     * Takes the value script if any party member's level is at least the effect's id. An empty
     * party takes the count script.
     */
    private void branchOnUnitLevel(Effect2 effect)
    {
        int minLevel = effect.id;
        int whenMet = effect.value;
        int otherwise = effect.count;
        int size = this.party.size();
        boolean found;
        int i;
        for(i = 0; true; ++i) {
            if(i >= size) {
                found = false;
                break;
            }

            if((((Fighter)this.party.elementAt(i))).level < minLevel) {
                continue;
            }

            found = true;
            break;
        }

        Effect2 next = found ? new Effect2(37, whenMet) : new Effect2(37, otherwise);
        this.releaseDialog(effect);
        this.runScript(next);
    }

    // Quest items are counted by their quantity, other items by the number of entries.
    private boolean hasItem(int itemId, int required)
    {
        // The bag is dereferenced without a null check, so the item's slot must already have a
        // bag.
        int slot = Item2.bagIndexOf(itemId, this);
        Vector bag = GameScreen.bags[slot];
        int size = bag.size();
        int owned = 0;
        int i;
        for(i = 0; i < size; ++i) {
            Item2 item = ((Item2)bag.elementAt(i));
            if(item.id == itemId) {
                if(Item2.isQuestItem(item.id, GameScreen.instance) || Item2.categoryName(Item2.bagIndexOf(itemId, this)).indexOf("任务物品") != -1) {
                    return item.count >= required;
                }

                // With required 3 and two plain matching entries, owned stops at 2 and the method
                // returns false. When nothing matches it returns false even for required 0.
                ++owned;
                if(owned >= required) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Generic branch: the condition passed in selects which script id runScript starts after the
     * dialog is released.
     */
    final void jump(int whenTrue, int whenFalse, Command command, boolean condition)
    {
        Effect2 next;
        if(condition) {
            next = new Effect2(37, whenTrue);
        }
        else {
            next = new Effect2(37, whenFalse);
        }

        this.releaseDialog(command);
        this.runScript(next);
    }

	/*
	 * Holds the main game screen's state and a set of script-effect handlers. Each handler reads its
	 * parameters from an Effect2 or Caption and changes the party, the item bags, the task list or the
	 * view flags, then finishes the dialog. Conditional handlers run a test and pass a new kind-37
	 * Effect2, holding either the true index or the false index, to runScript. The other handlers call
	 * releaseDialog and then either continueSteps or queueDialog with a kind-5 Caption. The static fields
	 * bags, mapUnits, flags and uiImages are shared by all instances and must be assigned
	 * before the handlers and draw helpers that index them run.
	 */
	/**
	 * Branches on the sum of all party members' levels. For example, levels 3 and 5 against a
	 * value of 8 give a total of 8, which meets the threshold and selects first. The current
	 * effect is released before runScript handles the follow-up.
	 */
	private void applyCountCondition(Effect2 effect) {
		int threshold = effect.value;
		int trueIdx = effect.first;
		int falseIdx = effect.second;

		int size = this.party.size();

		int totalLevel = 0;
		for (int j = 0; j < size; ++j) {
			Fighter member = (Fighter) this.party.elementAt(j);
			totalLevel += member.level;
		}

		Effect2 newEffect = null;
		if (totalLevel >= threshold) {
			newEffect = new Effect2(37, trueIdx);
		} else {
			newEffect = new Effect2(37, falseIdx);
		}

		this.releaseDialog(effect);
		this.runScript(newEffect);
	}

	/**
	 * Branches on the party's head count. An empty party has size 0, so it passes only when the
	 * threshold is 0 or less.
	 */
	private void applySizeCondition(Effect2 effect) {
		int threshold = effect.value;
		int trueIdx = effect.first;
		int falseIdx = effect.second;

		int size = this.party.size();

		Effect2 newEffect = null;
		if (size >= threshold) {
			newEffect = new Effect2(37, trueIdx);
		} else {
			newEffect = new Effect2(37, falseIdx);
		}

		this.releaseDialog(effect);
		this.runScript(newEffect);
	}

	private void useItems(Effect2 effect) {
		int[] itemIds = effect.itemIds;
		int[] counts = effect.counts;

		// itemIds and counts are parallel arrays: counts[j] is the amount to take of itemIds[j].
		for (int j = 0; j < itemIds.length; j++) {
			int itemId = itemIds[j];

			int slot = Item2.bagIndexOf(itemId, this);
			Vector bag = bags[slot];

			int kindIndex = Item2.bagIndexOf(itemId, this);

			// Ordinary items are stored one entry per piece, quest items carry a count
			if (!Item2.isQuestItem(itemId, instance)
					&& Item2.categoryName(kindIndex).indexOf("任务物品") == -1) {
				for (int piece = 0; piece < counts[j]; piece++) {
					removeItemFrom(bag, itemId);
				}
				continue;
			}

			// For counted items, the count is reduced and the entry is dropped once it reaches
			// zero or below. For example, a count of 3 minus 5 gives -2, so the entry is removed.
			// An item that is absent is ignored.
			Item2 item = findItem(bags[kindIndex], itemId);
			if (item != null) {
				item.count -= counts[j];

				if (item.count <= 0) {
					bags[kindIndex].removeElement(item);
				}
			}
		}

		// No branch follows a consume, so the handler ends with continueSteps instead of runScript.
		this.releaseDialog(effect);
		this.continueSteps();
	}

	private void checkItems(Effect2 effect) {
		int[] itemIds = effect.itemIds;
		int[] counts = effect.counts;
		int trueIdx = effect.first;
		int falseIdx = effect.second;

		boolean[] hasEnough = new boolean[itemIds.length];

		for (int j = 0; j < hasEnough.length; j++)
			hasEnough[j] = false;

		// For per-piece items, every matching entry adds one, so a count of 2 needs two entries
		// with the same id. For counted items, the first matching entry alone decides and the scan
		// stops there.
		for (int j = 0; j < itemIds.length; j++) {
			int itemId = itemIds[j];

			int kindIndex = Item2.bagIndexOf(itemId, this);
			Vector bag = bags[kindIndex];
			int size = bag.size();

			int owned = 0;
			for (int index = 0; index < size; index++) {
				Item2 item = (Item2) bag.elementAt(index);
				if (item.id == itemId) {
					if (!Item2.isQuestItem(item.id, instance)
							&& Item2.categoryName(
									Item2.bagIndexOf(itemId, this)).indexOf("任务物品") == -1) {
						owned++;

						if (owned >= counts[j])
							hasEnough[j] = true;
						continue;
					}

					if (item.count >= counts[j])
						hasEnough[j] = true;
					break;
				}
			}
		}

		// Every flag must be true. An empty itemIds array leaves hasAllItems true, so the first
		// index is chosen.
		boolean hasAllItems = true;
		for (int count = 0; true;) {
			if (count >= hasEnough.length) {
				break;
			}

			if (!hasEnough[count]) {
				hasAllItems = false;
				break;
			}
			count++;
		}

		Effect2 newEffect = null;
		if (hasAllItems) {
			newEffect = new Effect2(37, trueIdx);
		} else {
			newEffect = new Effect2(37, falseIdx);
		}

		this.releaseDialog(effect);
		this.runScript(newEffect);
	}

	/**
	 * Uses a different field layout from the other conditions: first and second are the item and
	 * the required count, and third and fourth are the branch indices.
	 */
	private void applyFlagCondition(Effect2 effect) {
		int checkItem = effect.first;
		int requiredCount = effect.second;
		int trueIdx = effect.third;
		int falseIdx = effect.fourth;

		Effect2 newEffect = null;
		if (hasItem(checkItem, requiredCount)) {
			newEffect = new Effect2(37, trueIdx);
		} else {
			newEffect = new Effect2(37, falseIdx);
		}

		this.releaseDialog(effect);
		this.runScript(newEffect);
	}

	/**
	 * Passes when hasItem reports at least one of the item given by the effect's value.
	 */
	private void applyCondition(Effect2 effect) {
		int requiredItem = effect.value;
		int trueIdx = effect.first;
		int falseIdx = effect.second;

		Effect2 newEffect = null;
		if (hasItem(requiredItem, 1)) {
			newEffect = new Effect2(37, trueIdx);
		} else {
			newEffect = new Effect2(37, falseIdx);
		}

		this.releaseDialog(effect);
		this.runScript(newEffect);
	}

	/**
	 * Tests member ids, not levels: the branch is true if any party member's id equals the
	 * effect's value.
	 */
	private void checkMemberKind(Effect2 effect) {
		int kind = effect.value;
		int trueIdx = effect.first;
		int falseIdx = effect.second;

		int size = this.party.size();

		boolean found = false;

		for (int i = 0; i < size; ++i) {
			Fighter member = (Fighter) this.party.elementAt(i);
			if (member.kind == kind) {
				found = true;
				break;
			}
		}

		Effect2 newEffect = null;
		if (found) {
			newEffect = new Effect2(37, trueIdx);
		} else {
			newEffect = new Effect2(37, falseIdx);
		}

		this.releaseDialog(effect);
		this.runScript(newEffect);
	}

	/**
	 * Removes the first entry in the item's slot bag whose id matches the effect's value.
	 */
	private void removeItem2(Effect2 effect) {
		int itemId = effect.value;

		int kindIndex = Item2.bagIndexOf(itemId, this);
		Vector bag = bags[kindIndex];

		int j;
		label43: {
			int size = bag.size();
			for (j = 0; j < size; j++) {
				Item2 item = (Item2) bag.elementAt(j);

				if (item.id == itemId) {
					break label43;
				}
			}
		}

		if (j < bag.size()) {
			bag.removeElementAt(j);
		}

		this.releaseDialog(effect);

		// The loss message is built after the removal and shown through queueDialog instead of
		// continueSteps.
		String text = new StringBuffer().append("失去 ").append(
				Item2.getName(null, itemId, this)).toString();
		Caption caption = new Caption(5, text, null);

		this.queueDialog(caption.text, caption);
	}

	/**
	 * Passes exp=true, so each qualifying member gets the full gain, not a share of nextExp. The
	 * message then appends the amount.
	 */
	private void grantMemberExp(Effect2 effect) {
		int expGain = effect.value;

		grantToMembers(expGain, true);

		this.releaseDialog(effect);

		String text = new StringBuffer().append("参战队员各增加经验！").append(
				expGain).toString();
		Caption caption = new Caption(5, text, null);
		this.queueDialog(caption.text, caption);
	}

	/**
	 * Walks the party by index. index advances for every member, while j counts only the members
	 * that pass isNotMember, so the loop stops after memberCap changed members or at the end
	 * of the party. Every member visited has actions cleared, including those that are
	 * skipped.
	 */
	private void grantToMembers(int gain, boolean exp) {
		int i1 = this.party.size();

		// Members that fail the check are skipped and do not count toward the limit
		int index = 0;
		for (int j = 0; j < memberCap && index < i1; j++) {
			Fighter member = (Fighter) this.party.elementAt(index);
			member.actions = null;

			if (isNotMember(member)) {
				if (exp) {
					member.exp += gain;
				} else {
					// With exp false, the gain is a percentage of the member's nextExp, using integer
					// division. For example, gain 10 at nextExp 300 gives 30, and gain 5 at nextExp
					// 1050 gives 5250/100 = 52.
					member.exp += gain * member.nextExp / 100;
				}
				index++;
			} else {
				// Cancels the loop increment, so a skipped member does not use up one of the
				// slots.
				j--;
				index++;
			}
		}
	}

	/**
	 * A value of -1 removes a random member chosen by Drawing.randomInt and records its id for the
	 * message. Any other value removes the first member with that id. A party of one is never
	 * reduced, but the message is still queued.
	 */
	private void removeMember(Effect2 effect) {
		int kind = effect.value;

		int removedKind = 0;

		int size = this.party.size();

		if (size > 1) {
			int index;
			if (kind == -1) {
				index = Drawing.randomInt(random, size);

				Fighter member = (Fighter) this.party.elementAt(index);
				this.party.removeElementAt(index);

				kind = removedKind = member.kind;
			} else {
				label61: {
					for (index = 0; index < size; index++) {
						Fighter member = (Fighter) this.party.elementAt(index);

						if (member.kind == kind) {
							break label61;
						}
					}
				}

				if (index < size) {
					this.party.removeElementAt(index);
				}
			}
		}

		// With -1 and a party of one or fewer, nothing was removed, so removedKind is still 0 and the
		// message names id 0.
		if (kind == -1) {
			kind = removedKind;
		}

		this.releaseDialog(effect);

		String text = new StringBuffer().append(Fighter.nameOf(kind))
				.append("离开队伍").toString();
		Caption caption = new Caption(5, text, null);

		this.queueDialog(caption.text, caption);

	}

	/**
	 * Marks as selected the first task whose slotIndex equals the effect's value.
	 */
	private void selectTask(Effect2 effect) {
		int taskId = effect.value;

		int size = this.tasks.size();

		ItemRegistry task = null;
		for (int i = 0; i < size; ++i) {
			ItemRegistry candidate = (ItemRegistry) this.tasks.elementAt(i);
			if (candidate.slotIndex == taskId) {
				task = candidate;
				break;
			}
		}

		if (task != null) {
			task.selected = true;
		}
		this.releaseDialog(effect);
		this.continueSteps();
	}

	/**
	 * Removes only the first task whose slotIndex matches. If none matches, tasks is left
	 * unchanged.
	 */
	private void removeTask(Effect2 effect) {
		int taskId = effect.value;

		int size = this.tasks.size();

		for (int i = 0; i < size; ++i) {
			ItemRegistry task = (ItemRegistry) this.tasks.elementAt(i);

			if (task.slotIndex == taskId) {
				this.tasks.removeElement(task);
				break;
			}
		}
		this.releaseDialog(effect);
		this.continueSteps();
	}

	/**
	 * Empties the party completely, whereas resetSession keeps the member with id 0.
	 */
	private void clearTeam(Command command) {
		this.party.removeAllElements();
		this.releaseDialog(command);
		this.continueSteps();
	}

	/**
	 * Clears every bag, the hero's portrait and icon, the messages, silver, the party and
	 * reserveMembers. It then rebuilds the party with one new Fighter initialised through Fighter.setLevel
	 * and Fighter.grant.
	 */
	private void resetGame(Command command) {
		for (int j = 0; j < bags.length; ++j)
			bags[j].removeAllElements();

		this.hero.eventList = null;
		this.hero.events = null;
		this.lastEventId = -99;

		this.keyQueue.removeAllElements();
		silver = 0;

		this.choiceIdx = null;
		// Replaced with a new zero-filled array of 13 entries rather than cleared in place.
		this.choiceIdx = new int[13];

		this.party.removeAllElements();

		this.reserveMembers.removeAllElements();

		Fighter member = new Fighter(this, 0);
		Fighter.setLevel(member, 2, false);
		Fighter.grant(member, 0, 1);

		this.party.addElement(member);

		this.releaseDialog(command);
		this.continueSteps();
	}

	/**
	 * Clears the tasks, the four text fields, the events and the history. The party is cut down to
	 * a single member and loadProgress is advanced by one.
	 */
	private void resetSession(Command command) {
		this.tasks.removeAllElements();

		this.finishedGroups = "";
		this.hiddenUnits = "";
		this.openedMarkers = "";
		this.removedUnits = "";

		Fighter member = null;
		byte i = 0;
		// If no member has id 0, the loop ends with member holding the last member examined,
		// and that member is the one re-added.
		while (i < this.party.size()) {
			member = (Fighter) this.party.elementAt(i);
			if (member.kind == 0) {
				break;
			}
			i++;
		}

		this.party.removeAllElements();
		if (member != null) {
			this.party.addElement(member);
		}

		this.eventList.removeAllElements();
		this.history.removeAllElements();

		++loadProgress;

		this.releaseDialog(command);
		this.continueSteps();
	}

	// Parses "a&b,c&d,..." into pairs of ints
	static void setPairTable(int tableIndex, String line) {
		// Stays null when line is null or empty, and the null is then stored as the table's pairs.
		// For example, "1&2,3&4" yields {{1,2},{3,4}}. Each entry must contain '&' with integers
		// on both sides, or the parse throws.
		int[][] pairs = (int[][]) null;

		if ((line != null) && (!line.equals(""))) {
			Vector vector = new Vector();

			int start = 0;

			int comma = line.indexOf(",", start);

			while (comma != -1) {
				String entry = line.substring(start, comma);

				int[] pair = new int[2];
				int amp = entry.indexOf("&", 0);
				pair[0] = Integer.parseInt(entry.substring(0, amp));
				pair[1] = Integer.parseInt(entry.substring(amp + 1, entry
						.length()));
				vector.addElement(pair);

				start = comma + 1;
				comma = line.indexOf(",", start);
			}

			// Parses the text after the last comma, or the whole line when there is no comma.
			if (comma == -1) {
				String entry = line.substring(start, line.length());

				int[] pair = new int[2];
				int amp = entry.indexOf("&", 0);
				pair[0] = Integer.parseInt(entry.substring(0, amp));
				pair[1] = Integer.parseInt(entry.substring(amp + 1, entry
						.length()));
				vector.addElement(pair);
			}

			int size = vector.size();
			if (size > 0) {
				pairs = new int[size][2];

				for (int i = 0; i < size; ++i)
					pairs[i] = ((int[]) vector.elementAt(i));

			}

		}

		// tableIndex must be a valid index into Fighter.pairTables. The table's pairs are replaced, not
		// merged.
		Fighter.pairTables[tableIndex].pairs = pairs;
	}

	/**
	 * Renames the kindEntries entry that findIndexById returns for the actor's index. It does nothing
	 * when kindEntries is null.
	 */
	private void applyNoticeName(Caption caption) {
		Actor entry = caption.speaker;
		String entryName = caption.text;

		int itemId = entry.kindId;

		if (kindEntries != null) {
			int kindIndex = findIndexById(itemId);
			kindEntries[kindIndex].name = entryName;
		}

		this.releaseDialog(caption);
		this.continueSteps();
	}

	/**
	 * Sets the level of the entry identified by the source actor's index to the effect's value.
	 */
	private void applyRank(Effect2 effect) {
		int entryLevel = effect.value;
		Actor entry = effect.actor;

		int itemId = entry.kindId;

		setEntryLevel(itemId, entryLevel);

		this.releaseDialog(effect);
		this.continueSteps();
	}

	// Draws the label image for a tab name and returns its width
	private static int drawTagIcon(Graphics graphics, String itemName, int posX,
			int posY, boolean colorFlag) {
		// colorFlag true reads the first column at x 0, and false reads the column one width to
		// the right. For example, 草药 with false draws from x 28. Names match exactly through
		// equals, and an unknown name returns 0, so the caller advances nothing.
		int column = colorFlag ? 0 : 1;

		if (itemName.equals("秦坷")) {
			Drawing.drawRegion(graphics, labelImages[4], column * 23, 0, 23, 11,
					0, posX + 8, posY, 0);
			return 23;
		}
		if (itemName.equals("晶晶")) {
			Drawing.drawRegion(graphics, labelImages[4], column * 23, 11, 23, 11,
					0, posX + 8, posY, 0);
			return 23;
		}
		if (itemName.equals("苏豫")) {
			Drawing.drawRegion(graphics, labelImages[4], column * 23, 22, 23, 11,
					0, posX + 8, posY, 0);
			return 23;
		}
		if (itemName.equals("草药")) {
			Drawing.drawRegion(graphics, labelImages[2], column * 28, 0, 28, 10, 0,
					posX + 9, posY, 0);
			return 28;
		}
		if (itemName.equals("武器")) {
			Drawing.drawRegion(graphics, labelImages[2], column * 28, 10, 28, 10,
					0, posX + 9, posY, 0);
			return 28;
		}
		if (itemName.equals("防具")) {
			Drawing.drawRegion(graphics, labelImages[2], column * 28, 20, 28, 10,
					0, posX + 9, posY, 0);
			return 28;
		}
		if (itemName.equals("宝物")) {
			Drawing.drawRegion(graphics, labelImages[2], column * 28, 30, 28, 10,
					0, posX + 9, posY, 0);
			return 28;
		}
		if (itemName.equals("任务")) {
			Drawing.drawRegion(graphics, labelImages[2], column * 28, 40, 28, 10,
					0, posX + 9, posY, 0);
			return 28;
		}
		if (itemName.equals("宝石")) {
			Drawing.drawRegion(graphics, labelImages[2], column * 28, 50, 28, 10,
					0, posX + 9, posY, 0);
			return 28;
		}
		if (itemName.equals("套装")) {
			Drawing.drawRegion(graphics, labelImages[7], column * 23, 0, 23, 11, 0,
					posX + 8, posY, 0);
			return 23;
		}
		if (itemName.equals("宝物")) {
			Drawing.drawRegion(graphics, labelImages[7], column * 23, 11, 23, 11,
					0, posX + 8, posY, 0);
			return 23;
		}
		return 0;
	}

	// Draws the label image for a stat or equipment slot and returns its width
	private static int drawLabel(Graphics graphics, String itemName, int posX,
			int posY) {
		// The first nine labels come from labelImages[5] as 23x11 rows stacked 11 pixels apart
		// but return 28. The equipment labels come from labelImages[8] as 11x22 columns 11 pixels
		// apart and return 11. Any other name returns 0.
		if (itemName.equals("等级")) {
			Drawing.drawRegion(graphics, labelImages[5], 0, 0, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("气血")) {
			Drawing.drawRegion(graphics, labelImages[5], 0, 11, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("内力")) {
			Drawing.drawRegion(graphics, labelImages[5], 0, 22, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("经验")) {
			Drawing.drawRegion(graphics, labelImages[5], 0, 33, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("外攻")) {
			Drawing.drawRegion(graphics, labelImages[5], 0, 44, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("防御")) {
			Drawing.drawRegion(graphics, labelImages[5], 0, 55, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("躲闪")) {
			Drawing.drawRegion(graphics, labelImages[5], 0, 66, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("暴击")) {
			Drawing.drawRegion(graphics, labelImages[5], 0, 77, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("宝物")) {
			Drawing.drawRegion(graphics, labelImages[5], 0, 88, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("武器")) {
			Drawing.drawRegion(graphics, labelImages[8], 0, 0, 11, 22, 0, posX,
					posY, 0);
			return 11;
		}
		if (itemName.equals("宝物1")) {
			Drawing.drawRegion(graphics, labelImages[8], 11, 0, 11, 22, 0, posX,
					posY, 0);
			return 11;
		}
		if (itemName.equals("衣甲")) {
			Drawing.drawRegion(graphics, labelImages[8], 22, 0, 11, 22, 0, posX,
					posY, 0);
			return 11;
		}
		if (itemName.equals("靴子")) {
			Drawing.drawRegion(graphics, labelImages[8], 33, 0, 11, 22, 0, posX,
					posY, 0);
			return 11;
		}
		if (itemName.equals("头盔")) {
			Drawing.drawRegion(graphics, labelImages[8], 44, 0, 11, 22, 0, posX,
					posY, 0);
			return 11;
		}
		return 0;
	}

	/**
	 * Removes the first Unit in followers whose id equals the effect's value, and does nothing
	 * if there is none.
	 */
	private void removeFollower(Effect2 effect) {
		int followerId = effect.value;

		int size = this.followers.size();

		Unit follower = null;
		for (int i = 0; i < size; ++i) {
			Unit candidate = (Unit) this.followers.elementAt(i);
			if (candidate.id == followerId) {
				follower = candidate;
				break;
			}
		}

		if (follower != null) {
			this.followers.removeElement(follower);
		}

		this.releaseDialog(effect);
		this.continueSteps();
	}

	/**
	 * Calls addFollower with the actor id at the hero's current position, passing zeros for the last
	 * two arguments.
	 */
	private void addFollowerAtHero(Effect2 effect) {
		int actorId = effect.value;

		addFollower(actorId, this.hero.x, this.hero.y, 0, 0);

		this.releaseDialog(effect);
		this.continueSteps();
	}

	/**
	 * A value of 0 sets spotlightOn. Any other value clears it, releases the dialog animation and
	 * nulls the field so it cannot be released twice.
	 */
	private void setAutoMode(Effect2 effect) {
		int mode = effect.value;

		if (mode == 0) {
			this.spotlightOn = true;
		} else {
			this.spotlightOn = false;

			if (this.spotlightAnim != null) {
				Animation.release(this.spotlightAnim);
			}

			this.spotlightAnim = null;
		}

		this.releaseDialog(effect);
		this.continueSteps();
	}

	/**
	 * flags must be allocated and the effect's value must be a valid index into it.
	 */
	private void markSeen(Effect2 effect) {
		int roleId = effect.value;

		flags[roleId] = true;

		this.releaseDialog(effect);
		this.continueSteps();
	}

	/**
	 * Any nonzero value turns flashing on. flashTick is reset to 0, and flashDelay and flashStyle are
	 * narrowed by casts from first and second, so values outside the short or byte range wrap.
	 */
	private void setViewMode(Effect2 effect) {
		int mode = effect.value;

		if (mode == 0) {
			this.flashing = false;
		} else {
			this.flashing = true;
		}

		this.flashTick = 0;
		this.flashDelay = (short) effect.first;
		this.flashStyle = (byte) effect.second;

		this.releaseDialog(effect);
		this.continueSteps();
	}

	/*
	 * Runs the field and story screen of a game by turning scripted commands into changes of state.
	 * processMessage reads a command's numeric type and dispatches on it. A quick command makes its
	 * change, then calls releaseDialog and continueSteps so the script moves on. A command that lasts
	 * over several frames records itself in pendingCommand, moves screenState to a new code and returns,
	 * leaving the rest to the per-state logic. Commands started with no command object, outside a
	 * script, push the current screenState onto log as "state@0" so the screen can be restored.
	 * Money, reputation, speed, flags and the state fields are static or instance fields shared by
	 * every branch.
	 */
    /**
     * Dispatches a single command on param.type. Branches that finish at once call releaseDialog
     * then continueSteps. Lasting branches store the command in pendingCommand and set screenState.
     * Several branches hand off to a handler method. Types with no case,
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
                pendingCommand = notice;
                this.currentSpeaker = speaker;
                // Two trailing spaces are appended to every dialogue text before display.
                String line = new StringBuffer().append(notice.text).append("  ").toString();
                // Only a speaker other than the hero is turned, using directionTo from the hero,
                // and its facing is refreshed. The hero itself never turns here.
                if (notice.faceSpeaker) {
                    Unit speakerUnit = (Unit) speaker;
                    if (speakerUnit != this.hero) {
                        speakerUnit.direction = directionTo(this.hero, speakerUnit);
                        Unit.stand(speakerUnit);
                    }
                }
                this.snowing = notice.showFace;
                this.effectsPaused = notice.showFrame;
                // The notice's key code is kept in mapFrame for the state that waits on this
                // line.
                this.mapFrame = notice.keyCode;
                this.showNpcText(line, speaker, false);
                return;
            }
            case 1: {
                Command cur = param;
                pendingCommand = cur;
                // Fade-in command: resets the fade level and enters state 5 with the letterbox
                // overlay shown. The command stays current until that state ends it.
                letterboxHeight = 0;
                screenState = 5;
                walking = true;
                return;
            }
            case 2: {
                // Enters state 6 with this command current and changes nothing else.
                pendingCommand = param;
                screenState = 6;
                return;
            }
            case 3: {
                // Move command: sets state 1, builds a tile path for the actor and starts it on
                // its first waypoint.
                MoveCommand cur = (MoveCommand) param;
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
                    toX = this.mapX;
                    toY = this.mapY;
                }
                // Positions are snapped and divided by the tile size to get tile indices. A
                // passThrough unit gets a straight line from linePoints. Any other unit gets a
                // route from the PathFinder built for this screen and unit. For example, with
                // 16-pixel tiles, x = 50 snapped to 48 becomes tile 3.
                PathFinder finder = new PathFinder(this, unit);
                Unit.setPath(unit, unit.passThrough
                        ? linePoints(alignX(unit.x) / TileMap.tileWidth, alignY(unit.y) / TileMap.tileHeight,
                                alignX(toX) / TileMap.tileWidth, alignY(toY) / TileMap.tileHeight)
                        : finder.findPath(alignX(unit.x) / TileMap.tileWidth, alignY(unit.y) / TileMap.tileHeight,
                                alignX(toX) / TileMap.tileWidth, alignY(toY) / TileMap.tileHeight), unit.passThrough);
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
                    int delay = this.baseDelay * battleRates;
                    // The pre-move action is saved only when the unit is not already in action 3
                    // or 2. This way a chained move keeps the action the unit had before moving
                    // started.
                    if (unit.action != 3 && unit.action != 2) {
                        unit.savedAction = unit.action;
                    }
                    unit.callback = callback;
                    Unit.moveTo(unit, targetX, targetY);
                    unit.action = 3;
                    // The command is stored on the unit rather than finished, so the move ends it
                    // later from the unit's side.
                    unit.speed = delay;
                    unit.command = cur;
                    unit.animationId = animationId;
                    return;
                }
                // An empty or null path means no movement. The unit's passThrough flag is cleared,
                // it is re-placed where it stands and the command completes at once.
                unit.passThrough = false;
                this.recordEvent(unit.id, unit.x, unit.y, this.currentMap);
                releaseDialog(cur);
                this.continueSteps();
                return;
            }
            case 4: {
                // Map change. Earlier popups are discarded, the current state is pushed so it can
                // be restored after loading, and howFrame starts at 6.
                MapChangeCommand cur = (MapChangeCommand) param;
                GameScreen self = this;
                if (pendingMessages != null) {
                    self.pendingMessages.removeAllElements();
                    self.scrollStep = 0;
                    self.scrollMax = 0;
                }
                soundLevel = (byte) Drawing.randomInt(random, 4);
                String entry = new StringBuffer().append(screenState).append("@0").toString();
                log.addElement(entry);
                setLoading(false);
                howFrame = 6;
                int targetMap = cur.mapId;
                int direction = cur.direction;
                int x = cur.x;
                int y = cur.y;
                // Entering map 30 saves the current map, snapped position and hero direction. The
                // check uses the old currentMap, since the map has not changed yet.
                if (targetMap == 30) {
                    self.returnPoint[0] = self.currentMap;
                    self.returnPoint[1] = alignX(self.mapX);
                    self.returnPoint[2] = alignY(self.mapY);
                    self.returnPoint[3] = self.hero.direction;
                }
                self.state = -1;
                // While on map 30, any map change returns to the spot saved in returnPoint,
                // whatever target the command names. From any other map the command's target,
                // position and direction are used.
                if (self.currentMap == 30) {
                    self.loadMap(self.returnPoint[0], self.returnPoint[1], self.returnPoint[2], self.returnPoint[3]);
                } else {
                    self.loadMap(targetMap, x, y, direction);
                }
                // The hero is synced to mapX and mapY once the new map has loaded. The
                // command becomes current only after loading.
                self.hero.x = self.mapX;
                self.hero.y = self.mapY;
                pendingCommand = cur;
                return;
            }
            case 5: {
                // Type 5 shows the notice's text through queueDialog, passing the command along with
                // it.
                queueDialog(((Caption) param).text, param);
                return;
            }
            case 6: {
                // Camera pan to a hotspot, handled in state 9.
                int x = ((Hotspot) param).x;
                int y = ((Hotspot) param).y;
                Command cur = param;
                // Called with no command: the state is pushed and the pan speed comes from
                // baseDelay * battleRates.
                if (cur == null) {
                    String entry = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(entry);
                    this.panSpeed = this.baseDelay * battleRates;
                } else {
                    pendingCommand = cur;
                    // A scripted pan uses its own duration, and zero falls back to the base speed.
                    // For example, baseDelay 4 and battleRates 1 give a duration of 4.
                    this.panSpeed = ((Hotspot) cur).duration;
                    if (this.panSpeed == 0) {
                        this.panSpeed = this.baseDelay * battleRates;
                    }
                }
                // With followHero set the target is the hero's current position, otherwise it is
                // the hotspot's x and y.
                if (cur != null && ((Hotspot) cur).followHero) {
                    this.panTargetX = this.hero.x;
                    this.panTargetY = this.hero.y;
                } else {
                    this.panTargetX = x;
                    this.panTargetY = y;
                }
                screenState = 9;
                return;
            }
            case 7: {
                EffectCommand cur = (EffectCommand) param;
                handleAction(cur);
                return;
            }
            case 8: {
                // Turns screen shake on with the offset at zero. A scripted command is finished
                // first, so the script goes on while the screen shakes.
                Command cur = param;
                if (cur != null) {
                    releaseDialog(cur);
                    continueSteps();
                }
                shakeOffsetX = 0;
                shakeOffsetY = 0;
                screenShaking = true;
                return;
            }
            case 9: {
                // Turns shaking off and zeroes the offset. Type 103 does the same with no null
                // check.
                Command cur = param;
                if (cur != null) {
                    releaseDialog(cur);
                    continueSteps();
                }
                shakeOffsetX = 0;
                shakeOffsetY = 0;
                screenShaking = false;
                return;
            }
            case 10: {
                // Enters effect state 10 for 15 ticks. With no command the state is pushed and
                // the pan speed panSpeed is set to the base speed. A scripted call only records the command.
                Command cur = param;
                if (cur == null) {
                    String entry = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(entry);
                    this.panSpeed = this.baseDelay * battleRates;
                } else {
                    pendingCommand = cur;
                }
                this.delayTicks = 15;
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
                String question = ((Dialog) cur).question;
                String[] options = ((Dialog) cur).options;
                if (cur != null) {
                    pendingCommand = cur;
                } else if ((cur == null) && screenState != 12) {
                    String entry = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(entry);
                }
                // The old question, menu and options are cleared before setTextWindow runs, and
                // the new question and options are set after it. The cursor starts on the first
                // option.
                noticeText = null;
                dialogLines = null;
                inputChoices = null;
                setFadeColor(0, 0, 200);
                noticeText = question;
                inputChoices = options;
                inputIndex = 0;
                screenState = 12;
                return;
            }
            case 13: {
                Command cur = param;
                // Sets the actor's emote to the command's value and finishes the command. It then
                // calls startPage directly with a new type-15 command of value 30 for the same
                // unit, without going through the script queue.
                int emote = ((Effect2) cur).value;
                Actor actor = ((Effect2) cur).actor;
                Unit.setEmote((Unit) actor, emote);
                releaseDialog(cur);
                startPage(new Effect2(15, 30, (Unit) actor));
                return;
            }
            case 14: {
                applyPage(param);
                return;
            }
            case 15: {
                startPage(param);
                return;
            }
            case 16: {
                showMessage(param);
                return;
            }
            case 19: {
                Effect2 cur = (Effect2) param;
                // Scripted calls pass a delay of 60 to Resources.begin, while direct calls pass -1
                // and push the current state. The map is reset first, and state 1 is both set and
                // passed as the state to return to.
                int stage = cur.value;
                int delay = -1;
                if (cur == null) {
                    String entry = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(entry);
                } else {
                    pendingCommand = cur;
                    delay = 60;
                }
                this.tileMap.clear();
                screenState = 1;
                Resources.begin(this, stage, this.currentMap, 0, delay, screenState);
                return;
            }
            case 20: {
                giveItem((Effect2) param);
                return;
            }
            case 21: {
                addTask((Effect2) param);
                return;
            }
            case 22: {
                setPage((Effect2) param);
                return;
            }
            case 24: {
                enterScene(param);
                return;
            }
            case 25: {
                loseItem((Effect2) param);
                return;
            }
            case 26: {
                removeItem((Effect2) param);
                return;
            }
            case 28: {
                Command cur = param;
                // Opens an Input in mode 74. A direct call pushes the state unless states 74 or 75
                // are already active.
                if (cur != null) {
                    pendingCommand = cur;
                } else if ((cur == null) && (screenState != 74) && (screenState != 75)) {
                    String entry = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(entry);
                }
                this.subScreen = new Selection(this, screen, 74);
                screenState = 74;
                return;
            }
            case 30: {
                finishTask((Effect2) param);
                return;
            }
            case 31: {
                Effect2 cur = (Effect2) param;
                // Applies a signed silver change to both money and silverEarned, finishes, and then
                // reports a loss or a gain. For 0 no message text is built.
                int gold = cur.value;
                silver += (long) gold;
                silverEarned += (long) gold;
                releaseDialog(cur);
                String message = null;
                if (gold < 0) {
                    message = new StringBuffer().append("失去").append(-gold).append("银两!").toString();
                } else if (gold > 0) {
                    message = new StringBuffer().append("得到").append(gold).append("银两!").toString();
                }
                Caption notice;
                queueDialog((notice = new Caption(7, message, null)).text, notice);
                return;
            }
            case 33:
            case 34: {
                // Both end types set nextState 1 and next screen 21, then switch screens through
                // screen.
                int type = param.type;
                screen.nextState = 1;
                switch (type) {
                    case 33:
                        screen.returnState = 21;
                        break;
                    case 34:
                        screen.returnState = 21;
                        break;
                    default:
                        break;
                }
                screen.changeScreen();
                return;
            }
            case 35: {
                Effect2 cur = (Effect2) param;
                // Starts a cutscene by its scene id and stores the command's two coordinates as
                // the cutscene origin. The command stays current.
                int originX = cur.first;
                int originY = cur.second;
                this.effectX = originX;
                this.effectY = originY;
                pendingCommand = cur;
                int kind = cur.kind;
                CutscenePlayer.start(this, cur.sceneId);
                return;
            }
            case 36: {
                Effect2 cur = (Effect2) param;
                // Appends the member to the end of the party, announces the join with describeUnit,
                // then finishes.
                Fighter member = cur.member;
                this.party.addElement(member);
                Caption notice;
                queueDialog((notice = new Caption(7, new StringBuffer().append(this.describeUnit(member, true)).append("加入队伍!").toString(), null)).text, notice);
                releaseDialog(cur);
                return;
            }
            case 37: {
                runScript((Effect2) param);
                return;
            }
            case 38: {
                restoreUnits((Effect2) param);
                return;
            }
            case 39: {
                applyCountCondition((Effect2) param);
                return;
            }
            case 40: {
                refreshAndContinue(param);
                return;
            }
            case 41: {
                setState((Effect2) param);
                return;
            }
            case 42: {
                closeQueue((Effect2) param);
                return;
            }
            case 43: {
                closeQueueAndSet((Effect2) param);
                return;
            }
            case 44: {
                branchOnPrestige((Effect2) param);
                return;
            }
            case 45: {
                branchOnSilver((Effect2) param);
                return;
            }
            case 46: {
                branchOnUnitLevel((Effect2) param);
                return;
            }
            case 47: {
                applySizeCondition((Effect2) param);
                return;
            }
            case 48: {
                Effect2 cur = (Effect2) param;
                int gold = cur.value;
                // Subtracts silver with a floor of zero. For example, money 30 minus 50 gives -20,
                // which is clamped to 0. The message shows the full amount asked for, not the
                // amount actually lost.
                if ((silver -= (long) gold) < 0L) {
                    silver = 0L;
                }
                releaseDialog(cur);
                Caption notice;
                queueDialog((notice = new Caption(5, new StringBuffer().append("失去").append(gold).append("银两！").toString(), null)).text, notice);
                return;
            }
            case 49: {
                clearTeam(param);
                return;
            }
            case 51: {
                recoverParty(param);
                return;
            }
            case 53: {
                damageParty((Effect2) param);
                return;
            }
            case 54: {
                startTransition((Effect2) param);
                return;
            }
            case 55: {
                startCardFlip((Effect2) param);
                return;
            }
            case 56: {
                Caption notice = (Caption) param;
                // Full-text page: pushes the state and enters 91. The text is wrapped to
                // tipWidth using the width of one full-width character as the unit, and the
                // current font line height is copied.
                String pageText = notice.text;
                pendingCommand = notice;
                String entry = new StringBuffer().append(screenState).append("@0").toString();
                log.addElement(entry);
                screenState = 91;
                this.tipLines = Drawing.wrapText(pageText, this.tipWidth, GameCanvas.font.stringWidth("一"));
                this.textScrollY = GameCanvas.lineHeight;
                return;
            }
            case 57: {
                updateMember((Effect2) param);
                return;
            }
            case 58: {
                setTurnLabel(param);
                return;
            }
            case 59: {
                Effect2 effect = (Effect2) param;
                // Sets the actor to action 10 with frame -1 and keeps the old action for
                // restoring. The command is stored on the actor, and state 94 waits for it.
                Actor unit = (Unit) effect.actor;
                unit.stepFrame = -1;
                unit.savedAction = unit.action;
                unit.action = 10;
                if (effect != null) {
                    unit.command = effect;
                }
                screenState = 94;
                return;
            }
            case 60: {
                useItems((Effect2) param);
                return;
            }
            case 61: {
                // Plays an animation loaded from "/" plus the command text, starting at frame 0,
                // in state 95.
                Command cur = param;
                if (cur == null) {
                    String entry = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(entry);
                } else {
                    pendingCommand = cur;
                }
                this.yanwuAnimation = new Animation(new StringBuffer().append("/").append(((Effect2) cur).text).toString());
                this.shadowTarget = 0;
                screenState = 95;
                return;
            }
            case 62: {
                // Screen transition of the given type, in state 96. Types 4 and 5 call
                // renderMapBuffer first. Type 4 starts progress at 0 and type 5 starts at 100,
                // and all other types start at 0.
                int stage = ((Effect2) param).value;
                Command cur = param;
                if (cur == null) {
                    String entry = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(entry);
                } else {
                    pendingCommand = cur;
                }
                transitionStyle = stage;
                stepCount = 0;
                if (transitionStyle == 4) {
                    renderMapBuffer();
                } else if (transitionStyle == 5) {
                    renderMapBuffer();
                    stepCount = 100;
                }
                screenState = 96;
                return;
            }
            case 63: {
                enterStageWith(((Effect2) param).value, param);
                return;
            }
            case 64: {
                // Drops the map layers, resets state to -1 and asks the VM to collect garbage. A
                // scripted command is finished before that.
                Command cur = param;
                if (cur != null) {
                    releaseDialog(cur);
                    continueSteps();
                }
                state = -1;
                particles = null;
                System.gc();
                return;
            }
            case 65: {
                beginPlay(param, ((Caption) param).text);
                return;
            }
            case 66: {
                checkItems((Effect2) param);
                return;
            }
            case 67: {
                applyNoticeName((Caption) param);
                return;
            }
            case 68: {
                Caption cur = (Caption) param;
                // Records the item as "count*name" in acquiredItems, then adds it to the
                // inventory. For 2 and "herb" the entry is "2*herb".
                int count = cur.count;
                String itemName = cur.text;
                String entry = new StringBuffer().append(count).append("*").append(itemName).toString();
                acquiredItems.addElement(entry);
                addItem(count, itemName);
                releaseDialog(cur);
                continueSteps();
                return;
            }
            case 69: {
                Caption cur = (Caption) param;
                GameScreen self = this;
                String title = cur.text;
                String imagePath = cur.imagePath;
                int frames = cur.count;
                // Story page, state 98. The image path picks the art. A "/ui/t0" path loads the
                // page plus a fixed second image, "/ui/t3" loads only the page, and the two CG
                // paths use one shared animation at frames 0 or 1. Any other path loads the page
                // and sets plainPage.
                if (cur == null) {
                    String entry = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(entry);
                } else {
                    pendingCommand = cur;
                }
                // A null or empty image path loads nothing and keeps any earlier story art.
                if ((imagePath != null) && (!imagePath.equals(""))) {
                    if (imagePath.indexOf("/ui/t0") != -1) {
                        self.sprite = Drawing.loadImage(self.sprite, new StringBuffer().append(imagePath).append(".png").toString());
                        self.battleImage = Drawing.loadImage(self.battleImage, "/ui/t1.png");
                    } else if (imagePath.indexOf("/ui/t3") != -1) {
                        self.sprite = Drawing.loadImage(self.sprite, new StringBuffer().append(imagePath).append(".png").toString());
                    } else if (imagePath.indexOf("/ui/CG0") != -1) {
                        self.tipAnim = new Animation("/ui/CG.ani");
                        self.fadeX = 0;
                        self.fadeY = 0;
                    } else if (imagePath.indexOf("/ui/CG1") != -1) {
                        self.tipAnim = new Animation("/ui/CG.ani");
                        self.fadeX = 1;
                        self.fadeY = 0;
                    } else {
                        self.plainPage = true;
                        self.sprite = Drawing.loadImage(self.sprite, new StringBuffer().append(imagePath).append(".png").toString());
                    }
                }
                // The story text is wrapped to 176 pixels, and all scroll, fade, page and text
                // counters restart from zero.
                chargeNames = Drawing.wrapText(title, 176, GameCanvas.font.stringWidth("一"));
                self.speedFactor = 0;
                self.bubbleFrame = 0;
                self.screenX = 0;
                stepCount = 0;
                self.screenY = 0;
                globalTick = 0;
                screenState = 98;
                return;
            }
            case 70: {
                recallMember(param);
                return;
            }
            case 71: {
                benchMember(param);
                return;
            }
            case 72: {
                restoreUnit(param);
                return;
            }
            case 73: {
                showUnit(param);
                return;
            }
            case 74: {
                removeUnit(param);
                return;
            }
            case 75: {
                applyFlagCondition((Effect2) param);
                return;
            }
            case 76: {
                applyCondition((Effect2) param);
                return;
            }
            case 77: {
                hideUnit(param);
                return;
            }
            case 78: {
                finishGroup(param);
                return;
            }
            case 79: {
                setSideFlag((Effect2) param);
                return;
            }
            case 80: {
                checkMemberKind((Effect2) param);
                return;
            }
            case 82: {
                Effect2 effect = (Effect2) param;
                // Adds a signed amount to reputation, floored at zero. For example, 5 plus -8
                // gives 0. A negative amount chooses the second message template.
                int amount = effect.value;
                if ((prestige += amount) < 0) {
                    prestige = 0;
                }
                releaseDialog(effect);
                Caption notice;
                if (amount >= 0) {
                    notice = new Caption(7, new StringBuffer().append("增加 ").append(amount).append("声望!当前为 ").append(prestige).append("!").toString(), null);
                } else {
                    notice = new Caption(7, new StringBuffer().append("减少 ").append(amount).append("声望!当前为 ").append(prestige).append("!").toString(), null);
                }
                queueDialog(notice.text, notice);
                return;
            }
            case 86: {
                removeItem2((Effect2) param);
                return;
            }
            case 87: {
                grantMemberExp((Effect2) param);
                return;
            }
            case 88: {
                removeMember((Effect2) param);
                return;
            }
            case 89: {
                Effect2 cur = (Effect2) param;
                String path;
                // Background effect animation, state 101. The command's value is used as the start
                // frame and first and second as the draw position.
                int startFrame = cur.value;
                path = cur.text;
                int drawX = cur.first;
                int drawY = cur.second;
                if (cur != null) {
                    pendingCommand = cur;
                } else {
                    String entry = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(entry);
                }
                this.tipAnim = new Animation(path);
                // Only this one animation path gets the extra border image. Any other path clears
                // the border.
                if (path.equals("/magic/66.ani")) {
                    this.arrowImage = Drawing.loadImage(this.arrowImage, "/xiao.png");
                } else {
                    this.arrowImage = null;
                }
                this.fadeX = startFrame;
                this.fadeY = 0;
                this.fadeWidth = drawX;
                this.fadeHeight = drawY;
                screenState = 101;
                return;
            }
            case 90: {
                selectTask((Effect2) param);
                return;
            }
            case 91: {
                Command cur = param;
                // Saves at once through a SaveTask on the shared instance and config, then
                // finishes and shows a notice.
                SaveTask saveTask;
                (saveTask = new SaveTask(instance, screen)).save(false);
                releaseDialog(cur);
                Caption notice;
                queueDialog((notice = new Caption(5, "自动保存进度完毕！", null)).text, notice);
                return;
            }
            case 92: {
                removeTask((Effect2) param);
                return;
            }
            case 93: {
                Effect2 effect = (Effect2) param;
                // Enters state 104 with this command current. Its value is read but not used here.
                int soundId = effect.value;
                pendingCommand = effect;
                if (effect != null) {
                    pendingCommand = effect;
                } else {
                    String entry = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(entry);
                }
                screenState = 104;
                return;
            }
            case 94: {
                Effect2 effect = (Effect2) param;
                // Same pattern as type 59, but with action 12 and state 109.
                Actor actor = (Unit) effect.actor;
                actor.stepFrame = -1;
                actor.savedAction = actor.action;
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
                actor.stepFrame = -1;
                actor.savedAction = actor.action;
                actor.action = 13;
                if (effect != null) {
                    actor.command = effect;
                }
                screenState = 110;
                return;
            }
            case 96: {
                Effect2 effect = (Effect2) param;
                // Integer division by 4, so values below 4 set battleRates to 0. The delays
                // derived from baseDelay * battleRates then become 0.
                battleRates = effect.value / 4;
                releaseDialog(effect);
                continueSteps();
                return;
            }
            case 97: {
                Effect2 effect = (Effect2) param;
                dialogTimer = effect.value;
                releaseDialog(effect);
                continueSteps();
                return;
            }
            case 98: {
                applyRank((Effect2) param);
                return;
            }
            case 99: {
                // Does nothing but finish and advance the script.
                releaseDialog(param);
                continueSteps();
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
                String change = effect.second > 0 ? "增加" : "减少";
                releaseDialog(effect);
                Caption notice;
                queueDialog((notice = new Caption(5, new StringBuffer().append("东郭岳与").append(name).append("好感").append(change).append("，变为").append(((Fighter) party.elementAt(0)).affection[effect.first]).append("!").toString(), null)).text, notice);
                return;
            }
            case 101: {
                Effect2 effect;
                GameScreen self;
                effect = (Effect2) param;
                self = this;
                // Adds to heroSeals and shows the new total. Type 115 makes the same change with
                // no message.
                self.heroSeals += effect.value;
                releaseDialog(effect);
                Caption notice = new Caption(5, new StringBuffer().append("英雄之印").append(effect.value > 0 ? "增加" : "减少").append(effect.value).append("，变为").append(self.heroSeals).append("!").toString(), null);
                queueDialog(notice.text, notice);
                return;
            }
            case 102: {
                Effect2 cur = (Effect2) param;
                // Full-screen image sequence. Value 0 loads the CG image and enters 113. Value 1
                // loads a portrait and an attack animation and enters 114. Any other value records
                // the command and leaves screenState as it was.
                if (cur == null) {
                    String str = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(str);
                } else {
                    pendingCommand = cur;
                }
                this.speedFactor = 0;
                if (cur.value == 0) {
                    screenState = 113;
                    this.imgWater = Drawing.loadImage(this.imgWater, "/CG.png");
                    return;
                }
                if (cur.value == 1) {
                    this.frameImage = Drawing.loadImage(this.frameImage, "/head/yue.png");
                    screenState = 114;
                    this.leftPanel = new Animation("/attack/daguang.ani");
                }
                return;
            }
            case 103: {
                // Stops shaking and zeroes the offset without a null check, then finishes and
                // advances.
                shakeOffsetX = 0;
                shakeOffsetY = 0;
                screenShaking = false;
                releaseDialog(param);
                continueSteps();
                return;
            }
            case 104: {
                Effect2 effect = (Effect2) param;
                // Value 0 turns the extras (right softkey shop, key 51) off and 1 turns them on.
                // Other values leave extrasEnabled unchanged but still finish.
                int setting = effect.value;
                if (setting == 0) {
                    extrasEnabled = false;
                } else if (setting == 1) {
                    extrasEnabled = true;
                }
                releaseDialog(effect);
                continueSteps();
                return;
            }
            case 105: {
                Command cur = param;
                // A roaming monster's touch group ends here: while encounters are on it starts a
                // random battle (not a fixed one, so state 33 rolls the enemies) and finishes.
                // Otherwise the command is neither finished nor advanced.
                if (encountersOn) {
                    startBattleFlash();
                    releaseDialog(cur);
                }
                return;
            }
            case 106: {
                Command cur = param;
                // Enters the ending menu in state 124 and loads two menu images and one animation.
                // The command is finished at once but is still the current event.
                pendingCommand = cur;
                releaseDialog(cur);
                String entry = new StringBuffer().append(screenState).append("@0").toString();
                log.addElement(entry);
                screenState = 124;
                this.frameImages = new Image[2];
                this.frameImages[0] = Drawing.loadImage(this.frameImages[0], "/mainmenu/main.png");
                this.frameImages[1] = Drawing.loadImage(this.frameImages[1], "/mainmenu/end.png");
                this.closePanel = new Animation("/mainmenu/guijiang.ani");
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
                        self.acceptedKeys = new int[1];
                        self.acceptedKeys[0] = -7;
                        break;
                    }
                    case -6: {
                        self.acceptedKeys = new int[1];
                        self.acceptedKeys[0] = -6;
                        break;
                    }
                    case -1:
                    case 50: {
                        self.acceptedKeys = new int[2];
                        self.acceptedKeys[0] = 50;
                        self.acceptedKeys[1] = -1;
                        break;
                    }
                    case -2:
                    case 56: {
                        self.acceptedKeys = new int[2];
                        self.acceptedKeys[0] = 56;
                        self.acceptedKeys[1] = -2;
                        break;
                    }
                    case -3:
                    case 52: {
                        self.acceptedKeys = new int[2];
                        self.acceptedKeys[0] = 52;
                        self.acceptedKeys[1] = -3;
                        break;
                    }
                    case -4:
                    case 54: {
                        self.acceptedKeys = new int[2];
                        self.acceptedKeys[0] = 54;
                        self.acceptedKeys[1] = -4;
                        break;
                    }
                    case -5:
                    case 53: {
                        self.acceptedKeys = new int[2];
                        self.acceptedKeys[0] = 53;
                        self.acceptedKeys[1] = -5;
                        break;
                    }
                    case 35: {
                        self.acceptedKeys = new int[1];
                        self.acceptedKeys[0] = 35;
                        break;
                    }
                    case 42: {
                        self.acceptedKeys = new int[1];
                        self.acceptedKeys[0] = 42;
                        break;
                    }
                    case 48: {
                        self.acceptedKeys = new int[1];
                        self.acceptedKeys[0] = 48;
                        break;
                    }
                    case 49: {
                        self.acceptedKeys = new int[1];
                        self.acceptedKeys[0] = 49;
                        break;
                    }
                    case 51: {
                        self.acceptedKeys = new int[1];
                        self.acceptedKeys[0] = 51;
                        break;
                    }
                    case 55: {
                        self.acceptedKeys = new int[1];
                        self.acceptedKeys[0] = 55;
                        break;
                    }
                    case 57: {
                        self.acceptedKeys = new int[1];
                        self.acceptedKeys[0] = 57;
                    }
                }
                // A key code with no case leaves acceptedKeys as it was. The command stays current
                // until the prompt is answered.
                pendingCommand = notice;
                return;
            }
            case 108: {
                // Type 108 is a no-op. It neither finishes nor advances.
                return;
            }
            case 109: {
                Effect2 effect = (Effect2) param;
                // Stores the command's second value, not its value field, as progress.
                moveStep = effect.second;
                releaseDialog(effect);
                continueSteps();
                return;
            }
            case 110: {
                Effect2 effect = (Effect2) param;
                // Value 0 turns encounters off and 1 turns them on. The static vibrate (the
                // no-encounter unlock) and the instance field always change together.
                int setting = effect.value;
                if (setting == 0) {
                    vibrate = false;
                    encountersOn = false;
                } else if (setting == 1) {
                    vibrate = true;
                    encountersOn = true;
                }
                releaseDialog(effect);
                continueSteps();
                return;
            }
            case 111: {
                Effect2 effect = (Effect2) param;
                // Loads a background animation from the command text and enters state 105 with the
                // state pushed.
                this.tipAnim = new Animation(effect.text);
                pendingCommand = effect;
                String entry = new StringBuffer().append(screenState).append("@0").toString();
                log.addElement(entry);
                screenState = 105;
                this.fadeY = 0;
                return;
            }
            case 112: {
                Effect2 effect = (Effect2) param;
                // Value 0 clears looping and 1 sets it. Other values leave it unchanged.
                int loop = effect.value;
                if (loop == 0) {
                    shaking = false;
                } else if (loop == 1) {
                    shaking = true;
                }
                releaseDialog(effect);
                continueSteps();
                return;
            }
            case 113: {
                removeFollower((Effect2) param);
                return;
            }
            case 114: {
                Effect2 effect = (Effect2) param;
                startStage = effect.value;
                releaseDialog(effect);
                continueSteps();
                return;
            }
            case 115: {
                Effect2 effect;
                GameScreen self;
                effect = (Effect2) param;
                self = this;
                self.heroSeals += effect.value;
                releaseDialog(effect);
                self.continueSteps();
                return;
            }
            case 116: {
                Effect2 effect = (Effect2) param;
                // Replaces curKey with the command's text.
                curKey = new String();
                curKey = effect.text;
                releaseDialog(effect);
                continueSteps();
                return;
            }
            case 117: {
                addFollowerAtHero((Effect2) param);
                return;
            }
            case 118: {
                setAutoMode((Effect2) param);
                return;
            }
            case 119: {
                resetGame(param);
                return;
            }
            case 120: {
                Effect2 effect = (Effect2) param;
                // Loads, sets volume and plays a sound only when volume is above 0. The command
                // finishes either way.
                if (volume > 0) {
                    soundPlayer.selectTrack(effect.value);
                    soundPlayer.setVolume(volume);
                    soundPlayer.play();
                }
                releaseDialog(effect);
                continueSteps();
                return;
            }
            case 121: {
                // Finishes and advances with no other effect.
                Effect2 effect = (Effect2) param;
                releaseDialog(effect);
                continueSteps();
                return;
            }
            case 122: {
                Effect2 effect;
                GameScreen self;
                effect = (Effect2) param;
                self = this;
                // Chooses a chapter banner by exact title. An unknown title keeps the last banner
                // loaded. Then it pushes the state and enters 134, with sprHeight 0 and
                // stepCount starting at 250.
                if (effect.text.equals("龙之章")) {
                    self.doorImage = Drawing.loadImage(self.doorImage, "/ui/zhang0.png");
                } else if (effect.text.equals("天之章")) {
                    self.doorImage = Drawing.loadImage(self.doorImage, "/ui/zhang1.png");
                } else if (effect.text.equals("莲之章")) {
                    self.doorImage = Drawing.loadImage(self.doorImage, "/ui/zhang2.png");
                } else if (effect.text.equals("卧龙山庄")) {
                    self.doorImage = Drawing.loadImage(self.doorImage, "/ui/zhang3.png");
                }
                pendingCommand = effect;
                String entry = new StringBuffer().append(screenState).append("@0").toString();
                log.addElement(entry);
                screenState = 134;
                self.sprHeight = 0;
                stepCount = 250;
                return;
            }
            case 123: {
                resetSession(param);
                return;
            }
            case 124: {
                markSeen((Effect2) param);
                return;
            }
            case 125: {
                Effect2 effect = (Effect2) param;
                // Branch on a counter. params[0] = 0 resets scriptCounter and 1 increments it. 2 runs the
                // actor's script params[2] when scriptCounter equals params[1], otherwise script params[3].
                // For scriptCounter 2 and params {2, 2, 5, 6}, script 5 runs.
                if (effect.params[0] == 0) {
                    scriptCounter = 0;
                } else if (effect.params[0] == 1) {
                    scriptCounter++;
                } else if (effect.params[0] == 2) {
                    if (scriptCounter == effect.params[1]) {
                        Vector event = effect.actor.scriptAt(effect.params[2]);
                        // The branch command is finished and the queue advanced before pendingScript
                        // is replaced and advanceEvents runs, so the chosen script replaces the flow
                        // that follows.
                        releaseDialog(effect);
                        continueSteps();
                        pendingScript = event;
                        advanceEvents();
                        return;
                    }
                    Vector event = effect.actor.scriptAt(effect.params[3]);
                    releaseDialog(effect);
                    continueSteps();
                    pendingScript = event;
                    advanceEvents();
                    return;
                }
                releaseDialog(effect);
                continueSteps();
                return;
            }
            case 126: {
                Effect2 effect = (Effect2) param;
                pendingCommand = effect;
                // Wraps the text to 176 pixels into MainMenu.helpLines and enters state 137. Type 128
                // does the same but enters state 131.
                MainMenu.helpLines = Drawing.wrapText(effect.text, 176, GameCanvas.font.stringWidth("一"));
                String entry = new StringBuffer().append(screenState).append("@0").toString();
                log.addElement(entry);
                screenState = 137;
                sprHeight = 0;
                stepCount = 0;
                return;
            }
            case 127: {
                Effect2 effect = (Effect2) param;
                // The value is narrowed to a byte before setMode.
                setMode((byte) effect.value);
                releaseDialog(effect);
                continueSteps();
                return;
            }
            case 128: {
                Effect2 effect = (Effect2) param;
                pendingCommand = effect;
                MainMenu.helpLines = Drawing.wrapText(effect.text, 176, GameCanvas.font.stringWidth("一"));
                String entry = new StringBuffer().append(screenState).append("@0").toString();
                log.addElement(entry);
                screenState = 131;
                sprHeight = 0;
                stepCount = 0;
                return;
            }
            case 129: {
                Effect2 effect = (Effect2) param;
                // Switch on when second is 1, off for any other value.
                directionsOpen[effect.first] = effect.second == 1;
                releaseDialog(effect);
                continueSteps();
                return;
            }
            case 130: {
                Effect2 effect = (Effect2) param;
                int whenMet = effect.first;
                int otherwise = effect.second;
                Effect2 next;
                // Routes to type 37 by threshold. With heroSeals 5 and value 3 the id in first is
                // used; with heroSeals 2 the id in second is used. The new command goes to
                // runScript directly, after this one is finished.
                if (this.heroSeals >= effect.value) {
                    next = new Effect2(37, whenMet);
                } else {
                    next = new Effect2(37, otherwise);
                }
                releaseDialog(effect);
                this.runScript(next);
                return;
            }
            case 131: {
                setViewMode((Effect2) param);
                return;
            }
            case 132: {
                Command cur = param;
                // Queues a new facing in nextDirection. The previous action is saved only when the
                // actor is not in action 4, and the command then finishes at once.
                Actor actor = (Unit) ((Effect2) cur).actor;
                int direction = ((Effect2) cur).value;
                if (actor.action != 4) {
                    actor.savedAction = actor.action;
                }
                actor.nextDirection = direction;
                if (cur != null) {
                    actor.command = cur;
                }
                releaseDialog(cur);
                continueSteps();
                return;
            }
            // Any unhandled type is ignored.
            default:
                break;
        }
    }

    /**
     * Type 11 has no handler of its own: the command is released and the script moves on.
     */
    private void onCommand11(Command param) {
        releaseDialog(param);
        continueSteps();
    }

    /**
     * Type 68: adds count copies of the item whose name is name; an unknown name adds nothing.
     */
    private void addItem(int count, String name) {
        for (int id = 0; id < 10000; id++) {
            if (name.equals(Item2.getName(null, id, this))) {
                for (int i = 0; i < count; i++) {
                    addItem(createItem(id));
                }
                return;
            }
        }
    }

    /**
     * Type 127: sets the scene type that setupScene and the scene painter read, and rebuilds the
     * scene's ambient effects for it.
     */
    private void setMode(byte mode) {
        chapterIndex = mode;
        setupScene();
    }

	/*
	 * Runs one game screen: story-event handlers that change party membership, hit points and
	 * string-encoded flag sets, plus camera, loading-screen and overlay painting helpers. Most
	 * handlers update fields from the pending event and then call releaseDialog followed by continueSteps,
	 * so every event finishes the same way. Modal effects such as the transition, the card flip and
	 * the scrolling play first push a "state@0" string onto the shared static log and then switch the
	 * static screenState code that the painting code reads. Flag sets live in three strings of "*id&"
	 * or "*id&value&" tokens, which the set, clear and has methods edit and search.
	 */
    /**
     * While set, paintArrows leaves out the centred map label in state 2. No code sets it yet.
     */
    boolean tabBarHidden;

    /**
     * Applies Fighter.recover to every active party member, then closes the event like the
     * other handlers.
     */
    private void recoverParty(Command event) {
        for (byte i = 0; i < this.party.size(); i++) {
            Fighter member = (Fighter) this.party.elementAt(i);
            Fighter.recover(member);
        }
        releaseDialog(event);
        continueSteps();
    }

    private void damageParty(Effect2 event) {
        for (byte i = 0; i < this.party.size(); i++) {
            Fighter member = (Fighter) this.party.elementAt(i);
            // Damage is a percentage of maximum HP, multiplied before dividing so integer division
            // loses less: maxHp 200 and value 30 remove 60.
            member.hp -= member.maxHp * event.value / 100;
            // The loss never kills a member: hp 50 minus 60 gives -10, which is raised to 1.
            if (member.hp <= 0) {
                member.hp = 1;
            }
        }
        releaseDialog(event);
        continueSteps();
    }

    /**
     * Starts the colour-style transition in state 135: it wraps the event text, copies the start
     * values, derives one step count from the largest distance, and optionally prepares the
     * particle overlay.
     */
    private void startTransition(Effect2 event) {
        int maxWidth = GameCanvas.screenWidth - 40;
        // Wraps the text to the screen width less 40 pixels, using the width of one full-width
        // character as the unit.
        MainMenu.helpLines = Drawing.wrapText(event.text, maxWidth, GameCanvas.font.stringWidth("一"));
        pendingCommand = event;
        this.fadingIn = true;
        this.fadeTargets = event.params;
        this.fadeSteps = new int[3];
        this.chargeLevel = 0;
        // Tracks the largest start-to-target distance, so that one step count serves all three
        // values.
        int maxDelta = 0;
        for (byte i = 0; i < this.fadeSteps.length; i++) {
            this.fadeSteps[i] = this.fadeTargets[i];
            int delta = Math.abs(this.fadeTargets[i + 3] - this.fadeTargets[i]);
            maxDelta = maxDelta > delta ? maxDelta : delta;
        }
        // number of steps needed to move every value from its start to its target
        int stepCount = maxDelta / this.fadeTargets[6] + 1;
        // Increments are truncated by integer division: for starts 0,0,0, targets 255,100,0 and
        // step size 16, maxDelta 255 gives 16 steps and increments 15, 6 and 0. fadeTargets[6]
        // must be non-zero, or the division above throws.
        this.effectTimers = new int[3];
        for (byte i = 0; i < this.effectTimers.length; i++) {
            this.effectTimers[i] = (this.fadeTargets[i + 3] - this.fadeTargets[i]) / stepCount;
        }
        // A value of 1 at index 9 loads the overlay image and a pool of 50 particles; the pool is
        // created once and reused by later transitions.
        if (this.fadeTargets[9] == 1) {
            if (this.effectImage == null) {
                this.effectImage = Drawing.loadImage(this.effectImage, "/ui/lan.png");
            }
            if (this.effects == null) {
                this.effects = new Effect[50];
                for (byte i = 0; i < this.effects.length; i++) {
                    this.effects[i] = new Effect();
                }
            }
        }
        // Records the screen being left before switching to state 135.
        String previous = screenState + "@0";
        log.addElement(previous);
        screenState = 135;
    }

    /**
     * Sets up a four-card pick: loads the overlay and base images, creates the particle pool if it
     * is absent, resets the cursor and stepCount, logs the current state, and switches to state
     * 136 with an on-screen hint.
     */
    private void startCardFlip(Effect2 event) {
        pendingCommand = event;
        this.fadeTargets = event.params;
        this.effectImage = Drawing.loadImage(this.effectImage, "/ui/lan.png");
        if (this.effects == null) {
            this.effects = new Effect[50];
            for (byte i = 0; i < this.effects.length; i++) {
                this.effects[i] = new Effect();
            }
        }
        this.cloudImage = Drawing.loadImage(this.cloudImage, "/ui/di.png");
        this.captionTicks = 4;
        this.shakeOffsetX = 0;
        stepCount = 0;
        String previous = screenState + "@0";
        log.addElement(previous);
        screenState = 136;
        addLine("按方向键选牌，按确定键翻牌");
    }

    /**
     * Scans for the party member whose id equals the event's targetId; mode 0 grants param with
     * extra, and any other mode revokes param. An empty party leaves member null and changes
     * nothing.
     */
    private void updateMember(Effect2 event) {
        Fighter member = null;
        for (byte i = 0; i < this.party.size() && (member = (Fighter) this.party.elementAt(i)).kind != event.targetId; i++) {}
        if (member != null) {
            if (event.mode == 0) {
                Fighter.grant(member, event.param, event.extra);
            } else {
                Fighter.revoke(member, event.param);
            }
        }
        releaseDialog(event);
        continueSteps();
    }

    /**
     * Stores the event value as shadowTarget before closing the event.
     */
    private void setTurnLabel(Command event) {
        this.shadowTarget = ((Effect2) event).value;

        releaseDialog(event);
        continueSteps();
    }

    /**
     * Moves the set-aside member whose id equals the event value from reserveMembers to the end of party;
     * the index kept by the break is the one removed. No match leaves both lists unchanged.
     */
    private void recallMember(Command event) {
        int memberId;

        memberId = ((Effect2) event).value;
        int count;
        if ((count = this.reserveMembers.size()) > 0) {
            int i;
            Fighter member = null;
            for (i = 0; i < count; i++) {
                Fighter candidate;
                if ((candidate = (Fighter) this.reserveMembers.elementAt(i)).kind == memberId) {
                    member = candidate;
                    break;
                }
            }
            if (member != null) {
                this.reserveMembers.removeElementAt(i);
                this.party.addElement(member);
            }
        }

        releaseDialog(event);
        continueSteps();
    }

    /**
     * Does the reverse of recallMember: moves the matching member from party to the end of reserveMembers,
     * removing it by reference.
     */
    private void benchMember(Command event) {
        int memberId;

        memberId = ((Effect2) event).value;

        int count;
        if ((count = this.party.size()) > 0) {
            Fighter member = null;
            for (int i = 0; i < count; i++) {
                Fighter candidate;
                if ((candidate = (Fighter) this.party.elementAt(i)).kind == memberId) {
                    member = candidate;
                    break;
                }
            }
            if (member != null) {
                this.party.removeElement(member);
                this.reserveMembers.addElement(member);
            }
        }

        releaseDialog(event);
        continueSteps();
    }

    /**
     * Removes the "*targetId&param&" token from removedUnits and clears removed on the first mapUnits
     * unit that passes the id check.
     */
    private void restoreUnit(Command event) {
        int unitId;
        int mapId;

        unitId = ((Effect2) event).targetId;
        mapId = ((Effect2) event).param;

        // flags are stored as "*id&value&" tokens
        String token = "*" + unitId + "&" + mapId + "&";
        int start;
        if ((start = this.removedUnits.indexOf(token, 0)) != -1) {
            String left = this.removedUnits.substring(0, start);
            int end;
            // The token ends where the next '*' starts, or at the end of the string: removing
            // "*3&1&" from "*3&1&*5&2&" cuts indices 0-4 and leaves "*5&2&".
            if ((end = this.removedUnits.indexOf("*", start + 1)) == -1) {
                end = this.removedUnits.length();
            }
            String right = this.removedUnits.substring(end, this.removedUnits.length());
            this.removedUnits = left + right;
        }
        for (int i = 0; i < this.mapUnits.length; i++) {
            if (this.mapUnits[i].id == unitId && this.currentMap == mapId) {
                this.mapUnits[i].removed = false;
                break;
            }
        }

        releaseDialog(event);
        continueSteps();
    }

    /**
     * Removes the "*value&" token from description and clears hidden on the first mapUnits unit with
     * that id.
     */
    private void showUnit(Command event) {
        int unitId;

        unitId = ((Effect2) event).value;

        // flags are stored as "*id&" tokens
        String token = "*" + unitId + "&";
        int start;
        if ((start = this.hiddenUnits.indexOf(token, 0)) != -1) {
            String left = this.hiddenUnits.substring(0, start);
            int end;
            // Cuts from the token start through its first '&': removing 7 from "*4&*7&" finds the
            // '&' at index 5 and leaves "*4&".
            end = this.hiddenUnits.indexOf("&", start);
            String right = this.hiddenUnits.substring(end + 1, this.hiddenUnits.length());
            this.hiddenUnits = left + right;
        }
        for (int i = 0; i < this.mapUnits.length; i++) {
            if (this.mapUnits[i].id == unitId) {
                this.mapUnits[i].hidden = false;
                break;
            }
        }

        releaseDialog(event);
        continueSteps();
    }

    /**
     * Adds the token only when it is absent, so repeated calls keep a single copy. It then flags
     * the first matching mapUnits unit and passes the id and value to recordEvent.
     */
    private void removeUnit(Command event) {
        int unitId;
        int mapId;

        unitId = ((Effect2) event).targetId;
        mapId = ((Effect2) event).param;

        String token = "*" + unitId + "&" + mapId + "&";
        if (this.removedUnits.indexOf(token, 0) == -1) {
            this.removedUnits = this.removedUnits + token;
        }
        for (int i = 0; i < this.mapUnits.length; i++) {
            if (this.mapUnits[i].id == unitId && this.currentMap == mapId) {
                this.mapUnits[i].removed = true;
                break;
            }
        }

        recordEvent(unitId, -1, -1, mapId);

        releaseDialog(event);
        continueSteps();
    }

    /**
     * Works like removeUnit on the single-id set description, setting hidden on the matching unit.
     */
    private void hideUnit(Command event) {
        int unitId;

        unitId = ((Effect2) event).value;

        String token = "*" + unitId + "&";
        if (this.hiddenUnits.indexOf(token) == -1) {
            this.hiddenUnits = this.hiddenUnits + "*" + unitId + "&";
        }
        for (int i = 0; i < this.mapUnits.length; i++) {
            if (this.mapUnits[i].id == unitId) {
                this.mapUnits[i].hidden = true;
                break;
            }
        }

        releaseDialog(event);
        continueSteps();
    }

    /**
     * Adds the event value to finishedGroups, then drops the events of every unit in boxes
     * and mapUnits. With the groups cleared, refillQueue calls firstUnusedGroup again, which now
     * skips groups whose leading id is known.
     */
    private void finishGroup(Command event) {
        int groupId;

        groupId = ((Effect2) event).value;

        String token = "*" + groupId + "&";
        if (this.finishedGroups.indexOf(token) == -1) {
            this.finishedGroups = this.finishedGroups + "*" + groupId + "&";
        }
        int size = this.boxes.size();
        for (int i = 0; i < size; i++) {
            Actor box;
            if ((box = (Actor) this.boxes.elementAt(i)) != null) {
                box.events = null;
            }
        }
        if (this.mapUnits != null) {
            for (int i = 0; i < this.mapUnits.length; i++) {
                if (this.mapUnits[i] != null) {
                    this.mapUnits[i].events = null;
                }
            }
        }

        releaseDialog(event);
        continueSteps();
    }

    /**
     * Sets sideFlag on the event's unit, where value 1 means true and anything else false. When
     * that unit is the hero, the same value goes to every Unit in followers.
     */
    private void setSideFlag(Effect2 event) {
        Actor unit = event.actor;
        boolean sideFlag;
        if (event.value == 1) {
            sideFlag = true;
        } else {
            sideFlag = false;
        }
        unit.sideFlag = sideFlag;

        if (unit == this.hero) {
            int count = this.followers.size();
            for (int i = 0; i < count; i++) {
                Unit follower = (Unit) this.followers.elementAt(i);
                follower.sideFlag = sideFlag;
            }
        }

        releaseDialog(event);
        continueSteps();
    }

    /**
     * Builds an L-shaped list of grid points: first x walks from x1 to x2 at y =
     * y1, then y walks from y1 to y2 at x = x2. Example (2, 5, 4, 3) gives
     * (2,5), (3,5), (4,5), (4,5), (4,4), (4,3).
     */
    private static int[][] linePoints(int x1, int y1, int x2, int y2) {
        // The array is sized for both runs including their end points, so the corner (x2,
        // y1) appears twice.
        int[][] points = new int[Math.abs(x1 - x2) + Math.abs(y1 - y2) + 2][2];
        byte index = 0;
        byte k;
        if (x2 > x1) {
            for (k = 0; k <= x2 - x1; k++) {
                points[k][0] = x1 + k;
                points[k][1] = y1;
            }
            index = k;
        } else {
            for (k = 0; k <= x1 - x2; k++) {
                points[k][0] = x1 - k;
                points[k][1] = y1;
            }
            index = k;
        }
        byte j;
        // The second run keeps x at x2 and continues filling from the index where the first
        // run stopped.
        if (y2 > y1) {
            for (j = 0; j <= y2 - y1; j++) {
                points[index][0] = x2;
                points[index][1] = y1 + j;
                index++;
            }
        } else {
            for (j = 0; j <= y1 - y2; j++) {
                points[index][0] = x2;
                points[index][1] = y1 - j;
                index++;
            }
        }
        return points;
    }

    /**
     * Centres the camera on mapX and mapY in pixels, then clamps each axis so one tile of
     * margin stays at both map edges. With 16-pixel tiles and an 8-tile view 128 pixels wide,
     * mapX 50 gives 50 - 64 = -14, which is raised to 16.
     */
    private void clampCamera() {
        this.camLeft = this.mapX - (tileCols * TileMap.tileWidth) / 2;
        if (this.camLeft < TileMap.tileWidth) {
            this.camLeft = TileMap.tileWidth;
        } else if (this.camLeft > (tileMap.cols * TileMap.tileWidth) - (tileCols * TileMap.tileWidth) - TileMap.tileWidth) {
            this.camLeft = tileMap.cols * TileMap.tileWidth - tileCols * TileMap.tileWidth - TileMap.tileWidth;
        }
        // The vertical focus comes from mapY and is centred the same way, using tileRows rows.
        this.camTop = this.mapY - (tileRows * TileMap.tileHeight) / 2;
        if (this.camTop < TileMap.tileHeight) {
            this.camTop = TileMap.tileHeight;
        } else if (this.camTop > (tileMap.rows * TileMap.tileHeight) - (tileRows * TileMap.tileHeight) - TileMap.tileHeight) {
            this.camTop = tileMap.rows * TileMap.tileHeight - tileRows * TileMap.tileHeight - TileMap.tileHeight;
        }
    }

    /**
     * Ends a modal stage: drops the screenshot and resets stepCount, then closes the pending
     * command if there is one, and otherwise closes the screen.
     */
    private void finishStage() {
        this.previewImage = null;
        stepCount = 0;

        if (pendingCommand != null) {
            releaseDialog(pendingCommand);
            continueSteps();
            return;
        }
        closeScreen();
    }

    /**
     * Starts the scrolling play in state 97. A null event logs the current state; otherwise the
     * event becomes pendingCommand. It resets the scroll position and frame and fills rainDrops with
     * randomly placed Countdown objects across the first frame.
     */
    private void beginPlay(Command event, String path) {
        this.rainDrops = null;

        if (event == null) {
            String previous = screenState + "@0";
            log.addElement(previous);
        } else {
            pendingCommand = event;
        }
        // The animation is built only once; later calls reuse it and ignore path.
        if (this.rightPanel == null) {
            this.rightPanel = new Animation(path);
        }

        this.rainTimer = 0;
        this.rainLevel = 0;

        int height = Animation.frameSize(this.rightPanel, 0, this.rainLevel)[1];
        int width = Animation.frameSize(this.rightPanel, 0, this.rainLevel)[0];

        // frameSize returns the width at index 0 and the height at index 1; the start x in
        // fadeLevel is the height minus the width.
        this.fadeLevel = -width + height;
        // One Countdown goes in each five-pixel band of the frame height: a 100-pixel frame gives
        // 20, laid down from the vertically centred top with a random offset inside each band.
        int count = height / 5;
        int y = (GameCanvas.screenHeight - height) / 2;
        this.rainDrops = new Countdown[count];
        for (int i = 0; i < count; i++) {
            this.rainDrops[i] = new Countdown(screen, 2);
            this.rainDrops[i].x = Drawing.randomInt(random, width);
            this.rainDrops[i].y = y + i * 5 + Drawing.randomInt(random, 5);
            // Speed and length are randomised on top of base values of 30 and 15.
            this.rainDrops[i].speed = Drawing.randomInt(random, 10) + 30;
            this.rainDrops[i].size = Drawing.randomInt(random, 10) + 15;
        }

        screenState = 97;
    }

    final Item2 newItem(int id, int count) {
        return new Item2(this, id, count);
    }

    /**
     * The leading '*' and the closing '&' delimit the id, so a search for id 3 never matches a
     * token for 13 or 31.
     */
    final boolean isUnitRemoved(int unitId, int mapId) {
        String token = "*" + unitId + "&" + mapId + "&";
        if (this.removedUnits.indexOf(token) == -1) {
            return false;
        }
        return true;
    }

    final boolean isUnitHidden(int unitId) {
        String token = "*" + unitId + "&";
        if (this.hiddenUnits.indexOf(token) == -1) {
            return false;
        }
        return true;
    }

    final boolean isGroupFinished(int groupId) {
        String token = "*" + groupId + "&";
        if (this.finishedGroups.indexOf(token) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first inner group whose leading id is not in finishedGroups. Null or empty input
     * returns null, and the scan also stops with null at the first null or empty group, even if a
     * later group would qualify.
     */
    final Vector firstUnusedGroup(Vector groups) {
        Vector group;
        if (groups == null || groups.size() <= 0) {
            return null;
        }
        int size = groups.size();
        for (int i = 0; i < size; i++) {
            if ((group = (Vector) groups.elementAt(i)) == null || group.size() <= 0) {
                return null;
            }
            // Each group's first element is an id string; a non-numeric one makes Integer.parseInt
            // throw NumberFormatException.
            if (!isGroupFinished(Integer.parseInt((String) group.elementAt(0)))) {
                return group;
            }
        }
        return null;
    }

    /**
     * Returns an array with unit appended at the end and never writes into the input array, so
     * callers must keep the result. With unique set, a unit whose key is already present is not
     * added and the same array is returned. Null or empty input yields a one-element array.
     */
    static Actor[] appendUnit(Actor[] units, Actor unit, boolean unique) {
        if (unique && units != null && units.length > 0) {
            for (int i = 0; i < units.length; i++) {
                if (units[i].id == unit.id) {
                    return units;
                }
            }
        }
        Actor[] result;
        if (units == null || units.length <= 0) {
            (result = new Actor[1])[0] = unit;
            return result;
        }
        int length;
        (result = new Actor[length = units.length + 1])[length - 1] = unit;

        for (int i = 0; i < length - 1; i++) {
            result[i] = units[i];
        }
        return result;
    }

    /**
     * Horizontally, the rectangles pass when one right edge lies strictly inside the other's span,
     * or when one span lies within the other with equal edges allowed; the vertical test applies
     * the same rules to bottom edges. Both tests must pass. For r1 at y 0 with height 10 and r2 at
     * y 5 with height 10, r1's bottom at 10 lies between 5 and 15, so the vertical test passes.
     * Rectangles that only touch at an edge fail.
     */
    static boolean rectsOverlap(int r1x, int r1y, int r1w, int r1h, int r2x, int r2y, int r2w, int r2h) {
        if (!((r1x + r1w <= r2x || r1x + r1w >= r2x + r2w) && (r2x + r2w <= r1x || r2x + r2w >= r1x + r1w) &&
                (r1x < r2x || r1x + r1w > r2x + r2w) && (r2x < r1x || r2x + r2w > r1x + r1w)) &&
                ((r1y + r1h > r2y && r1y + r1h < r2y + r2h) || (r2y + r2h > r1y && r2y + r2h < r1y + r1h) ||
                        (r1y >= r2y && r1y + r1h <= r2y + r2h) || (r2y >= r1y && r2y + r2h <= r1y + r1h))) {
            return true;
        }
        return false;
    }

    /**
     * Searches from index 1 and returns 0 when no entry matches, so an unknown id falls back to
     * kindEntries[0].
     */
    private static int findIndexById(int id) {
        for (int i = 1; i < kindEntries.length; i++) {
            if (kindEntries[i].id == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Looks up the entry for id. A path containing "ani" builds and caches an Animation in
     * portraitAnims; any other path loads an image into frameImage. Either way frameImage is returned,
     * and a null entry or empty path returns null.
     */
    Image loadAnim(int id) {
        KindEntry kind;
        if ((kind = kindEntries[findIndexById(id)]) != null && kind.path != null && !kind.path.equals("")) {
            if (kind.path.indexOf("ani") != -1) {
                String path = kind.path;
                int slot = -1;
                // The first name found, in this order, picks the portraitAnims slot 0 to 2; if none is
                // found the slot is -1 and no animation is built.
                String[] names = new String[]{"nan", "nv1", "nv2"};
                for (int i = 0; i < names.length; i++) {
                    if (path.indexOf(names[i]) != -1) {
                        slot = i > 2 ? 3 : i;
                        break;
                    }
                }
                this.selectedSlot = (byte) slot;

                if (this.selectedSlot != -1 &&
                        this.portraitAnims[this.selectedSlot] == null) {
                    this.portraitAnims[this.selectedSlot] = new Animation(kind.path);
                }
            } else {
                this.frameImage = Drawing.loadImage(this.frameImage, kind.path);
            }
            return this.frameImage;
        }
        return null;
    }

    /**
     * When a scene image exists, paints the module list and, unless the state is 31 or an object
     * list is showing, two indicators at y 4 and 19. Otherwise it hands painting to the active
     * main menu, if there is one.
     */
    static void paintTop(Graphics g) {
        if (screenBuffer != null) {
            instance.paintScene(g);
            if (screenState != 31 && instance.battleScreen == null) {
                instance.drawIndicator(g, 4, 4, 0);
                instance.drawIndicator(g, 4, 19, 1);
            }
            return;
        }
        if (MainMenu.instance != null) {
            MainMenu.instance.paintMainMenu(g);
        }
    }

    /**
     * In state 2 with left set, draws frames 0 and 1 in the two bottom corners and, unless the tab
     * bar is hidden, a centred label slice from uiImages[22]. Otherwise it draws frame 2 on the
     * left when left is set and frame 3 on the right when right is set.
     */
    static void paintArrows(Graphics g, boolean left, boolean right) {
        if (left && screenState == 2) {
            Drawing.drawFrame(g, uiImages[20], 0, GameCanvas.screenHeight - 14, 28, 14, 0);
            Drawing.drawFrame(g, uiImages[20], GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 14, 28, 14, 1);
            if (instance != null && !instance.tabBarHidden) {
                short[] bounds = new short[]{0, 58, 91, 124, 157};
                // soundLevel indexes slice boundaries in bounds, so it must stay between 0 and 3; side
                // 1 cuts x 58 to 91, which is 33 pixels wide. Subtraction binds tighter than >>,
                // so the label's x is (screenWidth - 33) / 2.
                Drawing.drawRegion(g, uiImages[22], bounds[soundLevel], 0, bounds[soundLevel + 1] - bounds[soundLevel], 13, 0, GameCanvas.screenWidth - (bounds[soundLevel + 1] - bounds[soundLevel]) >> 1, GameCanvas.screenHeight - 14, 0);
                return;
            }
        } else {
            if (left) {
                Drawing.drawFrame(g, uiImages[20], 0, GameCanvas.screenHeight - 14, 28, 14, 2);
            }
            if (right) {
                Drawing.drawFrame(g, uiImages[20], GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 14, 28, 14, 3);
            }
        }
    }

    /**
     * Paints the loading screen over black each frame: a centred title, the progress bar when
     * loadingImage is loaded, the wrapped tip lines and the tips string at 10, 20, restoring the
     * caller's colour at the end. Each call also advances the progress, and reaching the end
     * dispatches on howFrame.
     */
    final void paintLoading(Graphics g) {
        int color;
        color = g.getColor();

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int y = GameCanvas.screenHeight / 2 - 20 - (GameCanvas.font.getHeight() * 3) - 10;
        drawText(g, "装载中", GameCanvas.screenWidth - GameCanvas.font.stringWidth("装载中") >> 1, y - GameCanvas.font.getHeight() - 5, 16777215);
        if (loadingImage != null) {
            int barX = GameCanvas.screenWidth - 165 >> 1;
            int barY = (GameCanvas.screenHeight >> 1) - 10;
            Drawing.drawRegion(g, loadingImage, 0, 3, 165, 15, 0, barX, barY, 0);
            // The fill width is capped at 141 pixels, so the bar looks full from progress 141 on
            // while the counter keeps rising.
            Drawing.drawRegion(g, loadingImage, 12, 0, screen.loadProgress > 141 ? 141 : screen.loadProgress, 3, 0, barX + 12, barY + 6, 0);
        }
        // Progress grows by 2 per paint, so starting from 0 it passes 166 on the 84th call.
        screen.loadProgress += 2;
        if (screen.loadProgress > 166) {
            // setLoading runs first because it resets the progress and may set state 15; the cases
            // below then override screenState.
            setLoading(true);
            switch (howFrame) {
                case 1:
                    screenState = 2;

                    refillQueue();
                    break;
                case 5:
                    screenState = 21;
                    break;
                case 6:
                    closeScreen();
                    releaseDialog(pendingCommand);
                    continueSteps();
                    pendingCommand = null;
                    refillQueue();
                    break;
            }
            howFrame = 0;
            screen.loadProgress = 0;
        }
        if (bonusNames != null) {
            for (int i = 0; i < bonusNames.length; i++) {
                drawText(g, bonusNames[i], GameCanvas.screenWidth - GameCanvas.font.stringWidth(bonusNames[i]) >> 1, y, 16777215);
                y += GameCanvas.font.getHeight();
            }
        }
        g.drawString(text, 10, 20, 0);
        g.setColor(color);
    }

    /**
     * Clears pending messages. If the hero has groups and none is current, it picks the first
     * group not yet known, then hands the current group to pendingScript, clears hero.events
     * and calls advanceEvents.
     */
    private void refillQueue() {
        this.keyQueue.removeAllElements();

        if (this.hero.eventList != null && this.hero.eventList.size() > 0) {
            if (this.hero.events == null) {
                this.hero.events = firstUnusedGroup(this.hero.eventList);
            }
            if (this.hero.events != null && this.hero.events.size() > 0) {
                this.pendingScript = this.hero.events;
                this.hero.events = null;
                advanceEvents();
            }
        }
    }

    /**
     * With unload false, loads the loading image if it is not loaded yet; with true, releases it. Both
     * then enter state 15 and always reset the progress to 0.
     */
    static void setLoading(boolean unload) {
        if (!unload && loadingImage == null) {
            loadingImage = Drawing.loadImage(loadingImage, "/loading.png");
        } else if (unload) {
            loadingImage = null;
        }
        // A new random tip is picked only on entry to state 15, so repeated calls during loading
        // keep the same tip lines.
        if (screenState != 15) {
            screenState = 15;
            if (chargeNames != null) {
                String tip = chargeNames[Drawing.randomInt(random, chargeNames.length)];
                int maxWidth = GameCanvas.screenWidth - 10;
                bonusNames = Drawing.wrapText(tip, maxWidth, GameCanvas.font.stringWidth("一"));
            }
        }
        screen.loadProgress = 0;
    }

    /**
     * Opens a message in state 8: clears the menu, sets the fade colour to (200, 0, 0), remembers
     * the current state in noticeId, clears confirmed and resets paging to a single page.
     */
    static void askConfirm(String message) {
        dialogLines = null;
        subMenuIndex = 0;
        setFadeColor(200, 0, 0);
        noticeId = screenState;
        screenState = 8;
        dialogLines = null;
        confirmed = false;
        noticeText = message;
        page = 1;
        fillStep = 1;
    }

	/*
	 * Runs the main game screen's dialogue, menus, story text and battle-event scripting. loadEvents
	 * parses event records from a map resource into a queue of commands and hands the first one to
	 * handleEvent, which loads the dialogue, tip, menu, area or round state that the draw routines
	 * read. Much of the scrolling, dialogue and menu-opening progress lives in static fields, so only
	 * one such animation runs at a time and some of it persists between calls. Per-frame draw methods
	 * advance their own counters each time they are called, so they must be called once per frame.
	 */
    /**
     * Uses up one charge and returns true once count reaches zero or below; otherwise returns
     * false.
     */
    final boolean spendItem(Item2 item) {
        item.count--;
        int category = Item2.bagIndexOf(item.id, this);
        // herbs, quest items and limited items leave the inventory once used up
        if (!Item2.isTimed(item.id, this) && !Item2.isRestricted(item.id, instance) && Item2.categoryName(category).indexOf("草药") == -1
                && Item2.categoryName(category).indexOf("任务物品") == -1) {
            if (item.count <= 0) {
                return true;
            }
        } else if (item.count <= 0) {
            bags[category].removeElement(item);
            return true;
        }
        return false;
    }
	
	/**
	 * Draws a scrolling list inside a panel and keeps the row at selected on screen. Example: font
	 * height 16 and height 100 give realHeight 134 and 8 visible rows; with selected 10 the window
	 * starts at 10 - 7 = 3 and ends at the earlier of 11 or the list length.
	 */
	final void drawMenuList(Graphics g, String[] strings, int x, int y, int width, int height, int selected) {
        int color	= g.getColor();
        int realHeight = height + 34;
        int startIdx;
        int endIdx;
        int rowHeight = GameCanvas.font.getHeight();
        int visibleItems = realHeight / rowHeight;
        int totalItems = strings.length;
        if (selected < visibleItems) {
        	startIdx = 0;
        	endIdx = startIdx + visibleItems >= totalItems ? totalItems : startIdx + visibleItems;
        } else {
            startIdx = selected - (visibleItems - 1);
            endIdx = startIdx + visibleItems >= totalItems ? totalItems : startIdx + visibleItems;
        }
        int rowY = 15 + y;
        // The panel grows from its centre over five calls. At step 1 it is one fifth of the full
        // width and height, and at step 5 it is full size.
        drawPanel(g, x + (width - (width * page / 5)) / 2, y + (realHeight - (realHeight * page / 5)) / 2, width * page / 5, realHeight * page / 5);
        if (page < 5) {
            page++;
        }
        int rowX;
        // Rows are drawn only once the panel is fully open, so the first frames show an empty,
        // growing box.
        if (page >= 5) {
        	for (int i = startIdx; i < endIdx; ++i) {
            	if (i == selected) {
                    g.setColor(3290178);
                    g.fillRect(x + 10, rowY, width - 20, rowHeight);
                    g.setColor(16055468);
                } else {
                    g.setColor(8799236);
                }
            	// The give-equipment entry turns red when the selected member cannot equip the
            	// item held in subScreen; the null checks skip this when either is missing.
            	if (strings[i].equals("给予装备") && currentHero != null && subScreen != null && subScreen.item != null && 
                        !canEquip(currentHero, subScreen.item)) {
                    g.setColor(255, 0, 0);
                }
            	rowX = x + (width - GameCanvas.font.stringWidth(strings[i])) / 2;
                g.drawString(strings[i], rowX, rowY, 0);
                // Rows are spaced by font height plus 4, but currentSteps counts full font heights
                // only, so the last rows can reach past realHeight.
                rowY += rowHeight + 4;
            }
            if (startIdx > 0) {
            	// The up and down arrows show only when rows are hidden above or below. The
            	// expression globalTick / 6 % 2 << 1 gives 0 or 2, so they bob by 2 pixels every
            	// 6 ticks.
            	Drawing.drawRegion(g, uiImages[21], 0, 0, 6, 10, 5, GameCanvas.screenWidth - 10 >> 1, y - 6 - (globalTick / 6 % 2 << 1), 0);
            }
            if (endIdx < totalItems) {
            	Drawing.drawRegion(g, uiImages[21], 0, 0, 6, 10, 6, GameCanvas.screenWidth - 10 >> 1, y + realHeight - (globalTick / 6 % 2 << 1), 0);
            }
        }
        g.setColor(color);
    }
	
	private static void drawText(Graphics g, String str, int x, int y, int textColor) {
        int color	= g.getColor();
    	g.setColor(textColor);
        g.drawString(str, x, y, 0);
        g.setColor(color);
    }

    /**
     * Draws the text in the outline colour at the four 1-pixel offsets, then once in the text
     * colour on top, which gives a 1-pixel border.
     */
    private static void drawOutlinedText(Graphics g, String str, int x, int y, int textColor, int outlineColor) {
    	int color	= g.getColor();
    	g.setColor(outlineColor);
        g.drawString(str, x - 1, y, 0);
        g.drawString(str, x + 1, y, 0);
        g.drawString(str, x, y - 1, 0);
        g.drawString(str, x, y + 1, 0);
        g.setColor(textColor);
        g.drawString(str, x, y, 0);
        g.setColor(color);
    }

	/**
	 * Text wider than maxWidth slides back and forth inside a clip of maxWidth when animate is
	 * set. marqueeDirection 1 moves the offset forward and 2 moves it back, turning at 0 and at the
	 * range. Narrower text, or text with animate off, is drawn still and clipped to the same
	 * width.
	 */
	private static void drawScrollingText(Graphics g, String string, int x, int y, int textColor, int maxWidth, boolean animate) {
        int color	= g.getColor();
        // Recomputed on every call as the overflow width, so the forward limit follows the string
        // passed in. The offset and direction are static and shared by every caller.
        marqueeRange	= GameCanvas.font.stringWidth(string) - maxWidth;
        int clipY		= g.getClipY();
        int clipHeight	= g.getClipHeight();
        if (marqueeRange >= 0 && animate) {
        	if (marqueeDirection == 0) {
                marqueeDirection = 1;
                marqueeRange = maxWidth - GameCanvas.font.stringWidth(string);
                marqueeOffset = 0;
            }
            if (marqueeDirection == 1) {
            	marqueeOffset++;
                if (marqueeOffset > marqueeRange) {
                	marqueeOffset = marqueeRange;
                    marqueeDirection = 2;
                }
            } else if (marqueeDirection == 2) {
            	marqueeOffset--;
            	if (marqueeOffset < 0) {
                    marqueeOffset = 0;
                    marqueeDirection = 1;
                }
            }
            g.setClip(x, clipY, maxWidth, clipHeight);
            int realX	= x - marqueeOffset;
            g.setColor(textColor);
            g.drawString(string, realX, y, 0);
            // The clip is reset to the whole canvas, not to the clip that was in effect before the
            // call.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(color);
        } else {
            g.setClip(x, clipY, maxWidth, clipHeight);
            g.setColor(textColor);
            g.drawString(string, x, y, 0);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(color);
        }
    }

	/**
	 * With no nickname, returns only the kind label; otherwise returns "nickname(label)".
	 */
	final String describeUnit(Fighter unit, boolean flag) {
        if (unit.nickname == null || unit.nickname.equals("")) {
            return Fighter.nameOf(unit.kind);
        }
        return new StringBuffer().append(unit.nickname).append("(").append(Fighter.nameOf(unit.kind)).append(")").toString();
    }

	/**
	 * Returns the first available member in candidates that does not appear in members and is not the
	 * target of any Action in actions, or null if none qualifies. Matches compare references,
	 * not values.
	 */
	static Fighter findUsableUnit(Vector candidates, Fighter[] members, Vector actions) {
        int count = candidates.size();
        for (int i = 0; i < count; ++i) {
        	Fighter candidate = (Fighter)candidates.elementAt(i);
            if (!candidate.available) {
            	continue;
            }
            boolean usable = true;
            for (int j = 0; j < members.length; ++j) {
            	if (members[j] == candidate) {
                    usable = false;
                    break;
                }
            }
            // actions is optional; when it is null only the members array excludes candidates.
            if (actions != null) {
            	int size = actions.size();
            	for (int k = 0; k < size; ++k) {
            		Fighter target;
            		if ((target = ((Action)actions.elementAt(k)).target) == candidate) {
                        usable = false;
                        break;
                    }
            	}
            }
            if (usable) {
                return candidate;
            }
        }
        return null;
    }

	/**
	 * Each iteration picks a level between spawnLevelMin and spawnLevelMax, picks a table entry by
	 * weight, and appends the unit built from that entry to battleEnemies.
	 */
	private void rollEnemies() {
        int count = Drawing.randomInt(random, this.spawnCountMax - 1) + 2;
        for (int i = 0; i < count; ++i) {
        	int level = Drawing.randomInt(random, this.spawnLevelMax - this.spawnLevelMin) + this.spawnLevelMin;
            int roll = Drawing.randomInt(random, 101);

			DropEntry added = new DropEntry();
			this.spawnTable.addElement(added);
			int size = this.spawnTable.size();
			// weighted pick; falls back to the first entry
			DropEntry entry = (DropEntry)this.spawnTable.elementAt(0);
			int total = 0;
			// Walks the running total of weights and stops at the first entry whose total passes
			// the roll. Example: weights 30 and 50 with roll 40 skip the first entry (total 30)
			// and take the second (total 80).
			for (int j = 0; j < size; ++j) {
				DropEntry drop = (DropEntry)this.spawnTable.elementAt(j);
				total += drop.weight;
				if (roll < total) {
					entry = drop;
					break;
				}
			}
            
            Fighter enemy = createUnit(entry.unitType, level, entry.skills, entry.itemId);
            this.battleEnemies.addElement(enemy);
        }
    }

	/**
	 * Applies one parsed command to screen state, using the type codes that loadEvents assigns.
	 */
	final void handleEvent(Command command) {
		switch(command.type) {
			// SPEAK_EVENT
	   		case 0: {
	   			Caption caption = (Caption)command;
				currentSpeaker = caption.speaker;
				loadAnim(caption.speaker.kindId);
				scriptWaiting = true;
				speechText = caption.text;
				speechTick = 0;
				speechBoxOpening = 0;
				speechLine = 0;
				speechLines = null;
				// Lines are wrapped to twice the text width minus one glyph width, and the glyph
				// width is also passed to wrapText. speechText is cleared once it has been split
				// into speechLines.
				int lineWidth = GameCanvas.screenWidth - 26;
				if (speechLines == null) {
					int wrapWidth = (lineWidth << 1) - GameCanvas.font.stringWidth("一");
					speechLines = Drawing.wrapText(speechText, wrapWidth, GameCanvas.font.stringWidth("一"));
					speechLine = 0;
					speechBoxOpening = 0;
					speechText = null;
				}
				return;
	   		}
	   		// TIP_EVENT
	   		case 1: {
	   			Caption caption = (Caption)command;
				speechText = caption.text;
				captionKey = caption.keyCode;
				scriptWaiting = true;
				return;
	   		}
			// GETMENU_EVENT
	   		case 2: {
	   			Effect2 effect = (Effect2)command;
				promptText = effect.text;
				return;
	   		}
			// REJECT_EVENT
	   		case 3: {
	   			Caption caption = (Caption)command;
				eventRunning = caption.reject;
				// A reject command waits for no input; it stores its flag and moves battleScreen on
				// to its next command at once.
				battleScreen.nextCommand();
				return;
	   		}
			// POINT_EVENT
	   		case 4: {
	   			Caption caption = (Caption)command;
				// Passes the eight parsed coordinates to battleScreen and sets its step count to 5
				// while the screen stays running.
				battleScreen.rect = caption.points;
				battleScreen.steps = 5;
				scriptWaiting = true;
				return;
	   		}
			// GET_CURRENT_ROUND
	   		case 5: {
	   			Effect2 effect = (Effect2)command;
				// Integer.parseInt throws NumberFormatException if the @str= value is not a plain
				// integer.
				battleScreen.counter = Integer.parseInt(effect.text);
				scriptWaiting = false;
				return;
	   		}
			// INBATTLE_EVENT
	   		case 6: {
				scriptWaiting = false;
				break;
	   		}
	   		default:
	   			break;
		}
	}

    final void loadEvents() {
        eventsEnabled = true;
        hasMessage = true;
        MenuView loader = new MenuView(this);
        String text;
        if ((text = screen.readText("/maps/0bt")) != null && !text.equals("")) {
            int end;
            for (int start = text.indexOf("@eid=", 0); start != -1; start = text.indexOf("@eid=", end)) {
                // Each record must end with CRLF; if none follows, indexOf returns -1 and
                // substring throws.
                end = text.indexOf("\r\n", start);
                String record = text.substring(start + 5, end);
                Vector queue = loader.owner.commandQueue;
                Command event = null;
                int nameEnd;
                // The event name runs up to the first "|", or to the end of a record that has no
                // fields.
                if ((nameEnd = record.indexOf("|")) == -1) {
                    nameEnd = record.length();
                }
                String string;
                if ((string = record.substring(0, nameEnd)).equals("SPEAK_EVENT")) {
                    int idPos = record.indexOf("@mID=");
                    Actor actor = null;
                    if (idPos != -1) {
                        // @mID= and @key= values must be followed by "|" to mark where the number
                        // ends.
                        actor = loader.findActor(Integer.parseInt(string = record.substring(idPos + 5, record.indexOf("|", idPos))), 16);
                    }
                    int strPos;
                    if ((strPos = record.indexOf("@str=")) != -1) {
                        // @str= takes the rest of the record, so it has to be the last field.
                        string = record.substring(strPos + 5, record.length());
                    }
                    event = new Caption(0, string, actor);
                } else if (string.equals("REJECT_EVENT")) {
                    int rejectPos = record.indexOf("@isreject=true");
                    boolean reject = false;
                    if (rejectPos != -1) {
                        reject = true;
                    }
                    event = new Caption(3, reject);
                } else if (string.equals("TIP_EVENT")) {
                    int keyPos = record.indexOf("@key=");
                    int key = 0;
                    if (keyPos != -1) {
                        key = Integer.parseInt(string = record.substring(keyPos + 5, record.indexOf("|", keyPos)));
                    }
                    int strPos;
                    if ((strPos = record.indexOf("@str=")) != -1) {
                        string = record.substring(strPos + 5, record.length());
                    }
                    event = new Caption(1, string, key);
                } else if (string.equals("POINT_EVENT")) {
                    int pointPos = record.indexOf("@point=");
                    // Always eight coordinates; if @point= is missing they stay 0. If it is
                    // present it must hold at least eight comma-separated integers, or parsing
                    // fails.
                    int[] points = new int[8];
                    if (pointPos != -1) {
                        String list = record.substring(pointPos + 7, record.length());
                        int from = 0;
                        for (int i = 0; i < points.length; ++i) {
                            int comma;
                            if ((comma = list.indexOf(",", from)) == -1) {
                                comma = list.length();
                            }
                            String number = list.substring(from, comma);
                            comma++;
                            from = comma;
                            points[i] = Integer.parseInt(number);
                        }
                    }
                    event = new Caption(4, points);
                } else if (string.equals("GETMENU_EVENT")) {
                    int strPos;
                    if ((strPos = record.indexOf("@str=")) != -1) {
                        string = record.substring(strPos + 5, record.length());
                    }
                    event = new Effect2(2, string);
                } else if (string.equals("GET_CURRENT_ROUND")) {
                    int strPos;
                    if ((strPos = record.indexOf("@str=")) != -1) {
                        string = record.substring(strPos + 5, record.length());
                    }
                    event = new Effect2(5, string);
                } else if (string.equals("INBATTLE_EVENT")) {
                    // An unrecognised event name leaves event null, and that null is still added
                    // to the queue.
                    event = new Command(6);
                }
                queue.addElement(event);
            }
            System.gc();
        } else {
            System.gc();
        }
        // Pops the head of the queue so that currentEvent is what handleEvent sees, and leaves the
        // remaining events for later.
        this.currentEvent = null;
        if (this.commandQueue != null && this.commandQueue.size() > 0) {
            this.currentEvent = (Command)this.commandQueue.elementAt(0);
            this.commandQueue.removeElementAt(0);
            this.handleEvent(this.currentEvent);
        }
    }

	/**
	 * Applies the passive skills in slots 4 to 6 of every party member. Each skill's level is its
	 * target count plus 1.
	 */
	private void applySkills() {
	    for (byte index = 0; index < partyMembers.length; index++) {
	    	if (partyMembers[index] != null) {
	    		for (byte slot = 4; slot < 7; slot++) {
		    		if (partyMembers[index].equipment[slot] != null) {
		    			int code		= partyMembers[index].equipment[slot].id;
		    			int level	= partyMembers[index].equipment[slot].subItems.size() + 1;
	    				// Code 504 adds no effect. It only sets inBattle when skills are not
	    				// blocked and a roll out of 100 falls below bagCounts[0].
	    				if (code == 504) {
	    					if (!this.fixedBattle && Drawing.randomInt(random, 100) < this.bagCounts[0]) {
	    						this.inBattle = true;
	    					}
	    				} else {
	    					if (code == 506) {
	    						// Code 506 only records its level in pendingItem; the switch below
	    						// has no case for it, so no effect is added.
	    						this.pendingItem = (byte)level;
	    					}
	    					// Indexed by code minus 500, so codes must lie between 500 and 508.
	    					// Example: code 502 with two targets gives skillId 18, slot 3 and
	    					// type 45.
	    					int[] skillIds = { 16, 17, 18, 19, 20, 0, 21, 0, 22 };
	    					StatusEffect effect = new StatusEffect();
	    					effect.skillId = skillIds[code - 500];
	    					effect.slot = level;
	    					// Every effect added here gets the same duration of 500, and its
	    					// amount comes from SkillText for that attribute and level.
	    					effect.duration = 500;
	    					effect.amount = SkillText.amountOf(effect.skillId, instance, level);
	    					switch(code) {
	    						case 500: {
	    							effect.type = 43;
	    							Fighter.addEffect(partyMembers[index], effect);
	    							break;
	    						}
	    						case 501: {
	    							effect.type = 44;
	    							Fighter.addEffect(partyMembers[index], effect);
	    							break;
	    						}
	    						case 502: {
	    							effect.type = 45;
	    							Fighter.addEffect(partyMembers[index], effect);
	    							break;
	    						}
	    						case 503: {
	    							effect.type = 46;
	    							Fighter.addEffect(partyMembers[index], effect);
	    							break;
	    						}
	    						case 505: {
	    							effect.type = 25;
	    							Fighter.addEffect(partyMembers[index], effect);
	    							break;
	    						}
	    						case 507: {
	    							effect.type = 47;
	    							Fighter.addEffect(partyMembers[index], effect);
	    							break;
	    						}
	    						case 508: {
	    							effect.type = 48;
	    							Fighter.addEffect(partyMembers[index], effect);
	    							break;
	    						}
	    						default:
	    							break;
	    					}
	    				}
		    		}
		    	}
	    	}
	    }
	}

	/**
	 * Clears the story-screen images, text and scroll state. It then starts and advances the
	 * pending event if there is one, and otherwise closes the screen.
	 */
	private void resetState() {
        this.sprite = null;
        chargeNames = null;
        this.frameImage = null;
        this.plainPage = false;
        this.battleImage = null;
        stepCount = 0;
        this.tipAnim = null;
        this.fadeX = 0;
        this.fadeY = 0;
        if (pendingCommand != null) {
            releaseDialog(pendingCommand);
            continueSteps();
            return;
        }
        closeScreen();
    }

    /**
     * Draws the story screen on black and reveals chargeNames one glyph per call. The layout above
     * the text depends on which images are set.
     */
    private void drawTypewriterText(Graphics g) {
        if (chargeNames == null) {
        	return;
        }
        int color	= g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int lineHeight		= GameCanvas.font.getHeight() + 5;
        if (this.sprite == null && this.tipAnim == null) {
        	int fontHeight = GameCanvas.font.getHeight();
            // With no image and no sprite, the text block is centred vertically but starts no
            // higher than y 10.
            this.chargeTimer = (GameCanvas.screenHeight - chargeNames.length * fontHeight) / 2;
            if (this.chargeTimer < 10) {
            	this.chargeTimer = 10;
            }
        } else if (this.plainPage) {
            g.drawImage(this.sprite, (GameCanvas.screenWidth - this.sprite.getWidth()) / 2, 5, 0);
            this.chargeTimer = this.sprite.getHeight() + 30;
        } else {
        	int clipWidth = 224;
            if (this.battleImage != null) {
            	int x;
            	if ((x = GameCanvas.screenWidth - 224 >> 1) < 0) {
            		x = 0;
                    clipWidth = GameCanvas.screenWidth;
                }
                // Two layers scroll upward inside a 224 by 121 window. The second moves twice as
                // fast as the first, and the offset rises every other tick.
                g.setClip(x, 20, clipWidth, 121);
                g.drawImage(this.sprite, GameCanvas.screenWidth - 224 >> 1, 20 - stepCount, 0);
                g.drawImage(this.battleImage, GameCanvas.screenWidth - 224 >> 1, 61 - (stepCount << 1), 0);
                if (globalTick % 2 == 0) {
                	stepCount++;
                }
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Keeps the offset at 32 so the layers stop once the scroll is finished.
                if (stepCount == 33) {
                	stepCount = 32;
                }
            } else if (this.tipAnim != null) {
            	g.setClip(GameCanvas.screenWidth - 224 >> 1, 20, 224, 121);
                Animation.draw(this.tipAnim, g, GameCanvas.screenWidth >> 1, 141, this.fadeX, this.fadeY, false);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (globalTick % 3 == 0) {
                	this.fadeY++;
                }
                // Sprite frames advance every third tick and hold on the last frame instead of
                // looping.
                if (this.fadeY >= Animation.frameCount(this.tipAnim, this.fadeX)) {
                	this.fadeY = Animation.frameCount(this.tipAnim, this.fadeX) - 1;
                }
            } else {
            	stepCount++;
            	int x;
                if ((x = GameCanvas.screenWidth - 224 >> 1) < 0) {
                	x = 0;
                }
                g.setClip(x, 20, 224, 121);
                // The image holds still for the first 10 ticks, then pans left one pixel per tick.
                if (stepCount <= 9) {
                	g.drawImage(this.sprite, x, 20, 0);
                } else {
                    g.drawImage(this.sprite, x + 10 - stepCount, 20, 0);
                }
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Panning stops once the offset reaches 330 minus the screen width.
                if (stepCount - 10 >= 320 - GameCanvas.screenWidth) {
                	stepCount = 330 - GameCanvas.screenWidth;
                }
            }
            this.chargeTimer = 146;
        }
        // Number of rows that fit below chargeTimer. Example: height 208, chargeTimer 146 and a 12-pixel font
        // give a row pitch of 17 and 3 visible lines.
        int visibleLines = (GameCanvas.screenHeight - this.chargeTimer) / lineHeight;
        int offsetX = 0;
        int textLeft = (GameCanvas.screenWidth - 176) / 2;
        for (int i = 0; i <= this.screenX - this.screenY; ++i) {
        	int length;
            // Only the line being typed is cut at bubbleFrame; earlier lines are drawn in full.
            if (i == this.screenX - this.screenY && this.screenX != chargeNames.length - 1) {
                length = this.bubbleFrame;
            } else if (chargeNames.length == 1) {
                length = this.bubbleFrame;
            } else {
                length = chargeNames[this.screenY + i].length() - 1;
            }
            // Every character goes into a fixed cell one wide glyph across. The block starts so
            // that a 176-pixel-wide text area is centred.
            this.chargeMax = -1 * GameCanvas.font.stringWidth("一") + textLeft;
            for (int j = 0; j <= length; ++j) {
                offsetX += GameCanvas.font.stringWidth("一");
                g.setColor(16777215);
                g.drawString(chargeNames[i + this.screenY].substring(j + 0, j + 1), this.chargeMax + offsetX, this.chargeTimer + i * lineHeight, 0);
            }
            offsetX = 0;
        }
        // A one-line story stops advancing once its last character index has been reached.
        if (chargeNames.length == 1 && this.bubbleFrame == chargeNames[0].length() - 1) {
        	g.setColor(color);
        	return;
        }
        this.bubbleFrame++;
        // On the last line of a multi-line story, the index is held at the final character so the
        // text stays complete and never wraps.
        if (this.screenX == chargeNames.length - 1 && chargeNames.length != 1 && this.bubbleFrame == chargeNames[chargeNames.length - 1].length() - 1) {
        	this.bubbleFrame--;
        }
        if (this.bubbleFrame == chargeNames[this.screenX].length()) {
        	this.bubbleFrame = 0;
            if (this.screenX != chargeNames.length - 1) {
            	this.screenX++;
            }
            // Shifts the visible window down a line once typing passes the bottom row, until the
            // last line is in view.
            if (this.screenX > visibleLines - 1 && this.screenY != chargeNames.length - visibleLines) {
            	this.screenY++;
            }
        }
        g.setColor(color);
    }

    /**
     * Draws a detail panel for the member along the bottom of the screen and does nothing when the
     * member is null.
     */
    final void drawUnitPanel(Graphics g, Fighter member, int c) {
        if (member == null) {
        	return;
        }
        int panelY = GameCanvas.screenHeight - 76;
        // The four panel images are loaded from /ui/b0.png to /ui/b3.png on first use and kept for
        // later calls.
        if (this.frames == null) {
        	this.frames = new Image[4];
            for (byte i = 0; i < this.frames.length; ++i) {
            	this.frames[i] = Drawing.loadImage(this.frames[i], new StringBuffer().append("/ui/b").append(i).append(".png").toString());
            }
        }
        // The panel starts 76 pixels above the bottom edge but is drawn 100 pixels tall.
        drawPanel(g, 0, panelY, GameCanvas.screenWidth, 100);
        int color	= g.getColor();
        drawUnitPanel(g, 0, panelY, member);
        g.setColor(color);
    }

	/*
	 * Holds the in-game session: party, hero and followers, bags, gold, battle outcome and the menu
	 * state machine driven by the static screenState code. Battle results flow from onBattleWon or
	 * onBattleLost into bags, experience and gold, and the text is handed to Dialog.lines for display.
	 * Menu-opening methods push the current state as a "state@0" string onto log before switching
	 * screenState and resetting cursor. Drawing helpers share uiImages and frames to render digits,
	 * fractions and HP/MP bars. The dialog box and sub-screen are created lazily on first request.
	 */
    /**
     * Fighters of type 0 to 2 get an animated portrait clipped to an 86 by 68 box, then the frame
     * overlay; other types get a static frame and only an HP bar.
     */
    private void drawUnitPanel(Graphics graphics, int x, int y, Fighter fighter) {
        // One portrait anchor per fighter type 0 to 2, indexed by fighter.kind.
        int[][] portraitPositions = {{70, y + 144}, {38, y + 140}, {46, y + 133}};
        if (fighter.kind < 3) {
            graphics.setClip(1, y + 1, 86, 68);
            int animationId;
            if (fighter.kind == 0) {
                animationId = 1;
            } else {
                animationId = 200 + fighter.kind;
            }
            // The portrait animation is requested only when its slot is still empty, so it is
            // loaded at most once while the slot stays filled.
            if (portraitAnims[fighter.kind] == null) {
                loadAnim(animationId);
            }
            // The last argument is true only for type 2.
            Animation.draw(portraitAnims[fighter.kind], graphics, portraitPositions[fighter.kind][0],
                    portraitPositions[fighter.kind][1], 0, 0, fighter.kind == 2);
            // The clip must be reset to the whole canvas before the overlay, or the frame would be
            // cut to the portrait box.
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.drawImage(frames[2], 1, y + 1, 0);
        } else {
            graphics.drawImage(frames[3], 1, y + 1, 0);
        }
        int barX = 93;
        // Narrow screens (under 200 pixels) move the bars left from x 93 to x 71.
        if (GameCanvas.screenWidth < 200) {
            barX = 71;
        }
        y += 20;
        drawBar(graphics, barX, y + 16, fighter.maxHp, fighter.hp, 0);
        drawFraction(graphics, fighter.hp, fighter.maxHp, barX + 36, y + 10);
        if (fighter.kind > 2) {
            return;
        }
        drawBar(graphics, barX, y + 37, fighter.maxEnergy, fighter.energy, 1);
        drawFraction(graphics, fighter.energy, fighter.maxEnergy, barX + 36, y + 30);
    }

    // Draws the number with digit sprites and returns the width used.
    static int drawNumber(Graphics graphics, long value, int x, int y, byte style) {
        // Each character is parsed as a digit, so the value must be non-negative; the frame index
        // is the digit plus style times 11. For example, 123 draws three 5-pixel frames and
        // returns 15.
        int width = 0;
        String digits = "" + value;
        int length = digits.length();
        for (int i = 0; i < length; i++) {
            String digit = digits.substring(i, i + 1);
            Drawing.drawFrame(graphics, uiImages[18], x, y, 5, 7, Integer.parseInt(digit) + style * 11);
            width += 5;
            x += 5;
        }
        return width;
    }

    final void drawHpBar(Graphics graphics, Fighter fighter, int x, int y) {
        // The "hp/max" text sits 15 pixels above y and the 32 by 4 outline 6 pixels above it; the
        // red fill is hp * 31 / maxHp wide, for example 50 of 200 gives 7 pixels.
        drawFraction(graphics, fighter.hp, fighter.maxHp, x, y - 15);
        int barY = y - 6;
        graphics.setColor(0);
        graphics.drawRect(x, barY, 32, 4);
        graphics.setColor(16711680);
        graphics.fillRect(x + 1, barY + 1, fighter.hp * 31 / fighter.maxHp, 3);
    }

    private static void drawFraction(Graphics graphics, int value, int max, int x, int y) {
        // drawNumber returns the width it used, so the slash (frame 21) lands just after the last
        // digit and the maximum starts 5 pixels further right.
        int slashX = x + drawNumber(graphics, value, x, y, (byte) 1);
        Drawing.drawFrame(graphics, uiImages[18], slashX, y, 5, 7, 21);
        slashX += 5;
        drawNumber(graphics, max, slashX, y, (byte) 1);
    }

    private void drawBar(Graphics graphics, int x, int y, int max, int value, int row) {
        // A non-positive maximum is treated as 1 so the fill width below never divides by zero.
        if (max <= 0) {
            max = 1;
        }
        Drawing.drawRegion(graphics, frames[1], 0, row * 14, 30, 14, 0, x, y, 0);
        Drawing.drawRegion(graphics, frames[0], 0, 24, 63, 12, 0, x + 33, y, 0);
        // Row 0 selects the HP fill and row 1 the MP fill; the width scales to 63 pixels, for
        // example 50 of 200 gives 15.
        Drawing.drawRegion(graphics, frames[0], 0, row * 12, value * 63 / max, 12, 0, x + 33, y, 0);
    }

    public static final void fillRectAlpha(Graphics graphics, int x, int y, int width, int height, int argb) {
        int color = graphics.getColor();
        if (width > 0 && height > 0) {
            // Fully opaque colours use a plain fillRect; a zero alpha draws nothing; any other
            // alpha builds an ARGB buffer and draws it with blending on.
            if ((argb & ~0xffffff) == -16777216) {
                graphics.setColor(argb);
                graphics.fillRect(x, y, width, height);
            } else if ((argb & ~0xffffff) != 0) {
                int[] pixels;
                (pixels = new int[width * height])[0] = argb;
                // fill the buffer by doubling the already copied part
                int chunk;
                // Each pass copies the filled prefix onto the next slot, doubling it until the
                // end: for 10 pixels the chunks are 1, 2, 4 and finally 2.
                for (int filled = 1; filled < pixels.length; filled += chunk) {
                    chunk = filled;
                    if (filled + chunk > pixels.length) {
                        chunk = pixels.length - filled;
                    }
                    System.arraycopy(pixels, 0, pixels, filled, chunk);
                }
                graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
            }
            // The caller's colour is put back because the opaque branch changed it.
            graphics.setColor(color);
            return;
        }
    }

    private void openMainMenu() {
        // The current state is pushed so it can be restored when the menu closes.
        String previous = screenState + "@0";
        log.addElement(previous);
        Vector labels;
        (labels = new Vector()).addElement("\u72b6\u6001");
        labels.addElement("\u5185\u529f");
        labels.addElement("\u7269\u54c1");
        labels.addElement("\u4efb\u52a1");
        labels.addElement("\u89c1\u95fb");
        labels.addElement("\u5546\u5e97");
        labels.addElement("\u7cfb\u7edf");
        int size = labels.size();
        // The seven labels are copied into menuOptions; the cursor indexes this array.
        menuOptions = new String[size];
        for (int i = 0; i < size; i++) {
            menuOptions[i] = (String) labels.elementAt(i);
        }
        labels.removeAllElements();
        screenState = 21;
        cursor = 0;
        page = 1;
        paused = true;
        fillStep = 1;
    }

    final void addItem(Item2 item) {
        // Stackable, consumable and the two named categories merge by id; anything else is
        // appended as its own entry, even if an equal id is present.
        int category = Item2.bagIndexOf(item.id, this);
        Vector bag = bags[category];
        if (Item2.isStackable(item.id, instance) || Item2.canUse(item.id, instance)
                || Item2.categoryName(category).indexOf("\u4efb\u52a1\u7269\u54c1") != -1
                || Item2.categoryName(category).indexOf("\u8349\u836f") != -1) {
            int size = bag.size();
            for (int i = 0; i < size; i++) {
                Item2 existing;
                if ((existing = (Item2) bag.elementAt(i)).id == item.id) {
                    // The existing stack grows by the id's base quantity, not by the incoming
                    // item's count.
                    existing.count += Item2.defaultCount(item.id, this);
                    return;
                }
            }
        }
        bag.addElement(item);
    }

    final Item2 createItem(int id) {
        return new Item2(this, id, Item2.defaultCount(id, this));
    }

    /**
     * Builds all battle rewards into one result string and leaves it wrapped in Dialog.lines.
     */
    final void onBattleWon() {
        scriptWaiting = false;
        commandQueue.removeAllElements();
        currentEvent = null;
        // Both counters of the fighter in slot 1 go up once per win.
        partyMembers[1].counters[0]++;
        partyMembers[1].counters[1]++;
        screenState = 31;
        String message = "";
        int enemyHp = 0;
        for (int i = 0; i < battleEnemies.size(); i++) {
            Fighter enemy;
            if ((enemy = (Fighter) battleEnemies.elementAt(i)) != null) {
                enemyHp += enemy.maxHp;
            }
            int[] none = {-1};
            int[][] drops;
            int[] dropIds;
            // each drop entry is {item id, chance in percent}
            if ((drops = Fighter.dropTable(enemy.kind)) != null && drops.length != 0) {
                // One roll per enemy is shared by all its drop entries, so every entry whose
                // chance exceeds the roll drops: with roll 40, chances 50 and 30 drop only the
                // first.
                int roll = Drawing.randomInt(random, 100);
                Vector hits = new Vector();
                for (int j = 0; j < drops.length; j++) {
                    if (drops[j][1] > roll) {
                        hits.addElement("" + drops[j][0]);
                    }
                }
                if (hits.size() == 0) {
                    dropIds = none;
                } else {
                    int[] ids = new int[hits.size()];
                    for (byte b = 0; b < ids.length; b++) {
                        ids[b] = Integer.parseInt(hits.elementAt(b).toString());
                    }
                    dropIds = ids;
                }
            } else {
                dropIds = none;
            }
            for (byte b = 0; b < dropIds.length; b++) {
                if (dropIds[b] != -1) {
                    Item2 item = createItem(dropIds[b]);
                    addItem(item);
                    message = message + "\u83b7\u5f97\u7269\u54c1 [" + Item2.getName(item, item.id, this) + "]&";
                }
            }
        }
        // The total is the summed enemy max HP times bagPage, of which 30% is split among
        // living members: enemies of 100 and 200 HP with multiplier 1 give 90 shared, 30 each for
        // three members, plus 15 more at pendingItem 5.
        int totalExp = enemyHp * bagPage;
        int sharedExp = totalExp * 3 / 10;
        int size = party.size();
        int expEach = sharedExp / getActivePlayers().size();
        int bonusExp = 0;
        if (pendingItem >= 0) {
            bonusExp = pendingItem * expEach / 10;
        }
        for (int i = 0; i < size; i++) {
            Fighter member;
            (member = (Fighter) party.elementAt(i)).actionCount = 0;
            member.effects.removeAllElements();
            // Members already at the level cap get no experience and are left out of the message.
            if (member.level < Fighter.maxLevel) {
                message = message + describeUnit(member, true) + (i == size - 1 ? "" : ",");
                gainExp(member, expEach + bonusExp, true);
            }
        }
        String expText = message + "\u5404\u83b7\u5f97\u7ecf\u9a8c" + expEach
                + (bonusExp > 0 ? "#+" + bonusExp + "/" : "");
        int defeated = battleEnemies.size();
        scrollMax += defeated;
        // Base gold is the random draw plus 30, raised by pendingItem tenths; both the running total
        // and the earned total grow by it.
        int gold = Drawing.randomInt(random, 70) + 30;
        int bonusGold;
        if (pendingItem >= 0) {
            bonusGold = pendingItem * gold / 10;
        } else {
            bonusGold = 0;
        }
        silver += gold + bonusGold;
        silverEarned += gold + bonusGold;
        String result = expText + "&\u83b7\u5f97\u94f6\u4e24" + gold
                + (bonusGold > 0 ? "#+" + bonusGold + "/" : "");
        // A roll below 5 out of 100 adds one to three items of id 400 through addItem.
        if (Drawing.randomInt(random, 100) < 5) {
            byte count = (byte) (Drawing.randomInt(random, 3) + 1);
            Item2 soul = new Item2(this, 400, Item2.defaultCount(400, this));
            for (byte b = 0; b < count; b++) {
                addItem(soul);
            }
            result = result + "&#\u5e78\u8fd0\u83b7\u5f97\u6b66\u9b42" + count + "\u4e2a/";
        }
        MainMenu.helpLines = Drawing.wrapText(result, 156, GameCanvas.font.stringWidth("\u4e00"));
    }

    /**
     * Levels repeat while experience stays above nextExp; each level refills HP and MP, and only
     * the first level is announced. A member stuck at the cap is recorded once in levelCapQueue.
     * Returns whether any level was gained.
     */
    private boolean gainExp(Fighter member, int exp, boolean announce) {
        member.exp += exp;
        boolean leveled = false;
        while (member.exp > member.nextExp) {
            if (member.level < Fighter.maxLevel || Fighter.unlimitedLevel) {
                Fighter.levelUp(member);
                member.hp = member.maxHp;
                member.energy = member.maxEnergy;
                if (announce) {
                    queueDialog(describeUnit(member, true) + "\u5347\u7ea7\u4e86", null);
                    announce = false;
                }
                leveled = true;
                continue;
            }
            if (levelCapQueue.indexOf(member) == -1) {
                levelCapQueue.addElement(member);
            }
            break;
        }
        return leveled;
    }

    final void onBattleLost() {
        scriptWaiting = false;
        commandQueue.removeAllElements();
        currentEvent = null;
        screenState = 32;
        // A tenth of the gold is lost, rounded down: 95 loses 9.
        long lost = silver / 10L;
        if ((silver -= lost) < 0L) {
            silver = 0L;
        }
        queueDialog("\u635f\u5931" + lost + "\u94f6\u4e24", null);
    }

    final void showScreen28() {
        String previous = screenState + "@0";
        log.addElement(previous);
        cursor = 0;
        screenState = 28;
    }

    final void showScreen27() {
        String previous = screenState + "@0";
        log.addElement(previous);
        cursor = 0;
        screenState = 27;
    }

    final void openRecruitDialog() {
        // The four description lines are indexed by the recruit cursor, and the tip shows the line
        // for the current selection.
        String previous = screenState + "@0";
        log.addElement(previous);
        cursor = 0;
        screenState = 24;
        (MainMenu.helpLines = new String[4])[0] = "\u9ad8\u8840\u9632\uff0c\u9632\u5fa1\u5e76\u4fdd\u62a4\u961f\u53cb\uff0c\u5efa\u8bae\u540e\u671f\u52a0\u5165";
        MainMenu.helpLines[1] = "\u6cbb\u7597\u5e76\u590d\u6d3b\u540c\u4f34\uff0c\u53ef\u6015\u7684\u653b\u51fb\u624b\u6bb5\uff0c\u5efa\u8bae\u4e2d\u671f\u52a0\u5165";
        MainMenu.helpLines[2] = "\u9ad8\u5185\u653b\u4ee5\u53ca\u9ad8\u66b4\u51fb\uff0c\u5a01\u529b\u60ca\u4eba\uff0c\u5efa\u8bae\u521d\u671f\u52a0\u5165";
        MainMenu.helpLines[3] = "\u8d85\u9ad8\u7684\u5916\u653b\uff0c\u4e0d\u53ef\u6216\u7f3a\u7684\u8f85\u52a9\u6280\u80fd\uff0c\u5efa\u8bae\u521d\u671f\u52a0\u5165";
        resetScroll();
        addLine(MainMenu.helpLines[cursor]);
    }

    final void levelUpAll() {
        int size = party.size();
        for (int i = 0; i < size; i++) {
            Fighter member;
            (member = (Fighter) party.elementAt(i)).forceLevel = true;
            // Adding nextExp - exp + 1 leaves experience exactly one above nextExp, which meets
            // the strict test in gainExp and grants at least one level unless the cap stops it.
            gainExp(member, member.nextExp - member.exp + 1, false);
        }
    }

    // Records the hero's steps and moves each follower onto the step of the one ahead.
    private void updateFollowers() {
        if (hero == null) {
            return;
        }
        int heroX = hero.x;
        int heroY = hero.y;
        // Steps are only recorded while the hero is inside the map bounds.
        if (!(heroX >= 0 && heroX <= tileMap.cols * TileMap.tileWidth && heroY >= 0 && heroY <= tileMap.rows * TileMap.tileHeight)) {
            return;
        }
        if (hero.path.size() <= 0) {
            int[] step;
            (step = new int[3])[0] = hero.x;
            step[1] = hero.y;
            step[2] = hero.direction;
            hero.path.addElement(step);
        } else {
            int[] last;
            // If the hero has not moved since the last recorded step, followers are only refreshed
            // and nothing is shifted.
            if ((last = (int[]) hero.path.elementAt(hero.path.size() - 1))[0] == hero.x && last[1] == hero.y) {
                int count = followers.size();
                for (int i = 0; i < count; i++) {
                    Unit.stand((Unit) followers.elementAt(i));
                }
                return;
            }
            int[] step;
            (step = new int[3])[0] = hero.x;
            step[1] = hero.y;
            step[2] = hero.direction;
            hero.path.addElement(step);
        }
        // With five steps queued, the oldest hero step goes to the first follower, whose old
        // position is queued in its own path and, once that holds five, passed to the next; each
        // follower trails the one ahead by four steps.
        if (hero.path.size() >= 5) {
            int[] step = (int[]) hero.path.elementAt(0);
            hero.path.removeElementAt(0);
            int count = followers.size();
            for (int i = 0; i < count; i++) {
                Unit follower;
                int oldX = (follower = (Unit) followers.elementAt(i)).x;
                int oldY = follower.y;
                int oldDirection = follower.direction;
                follower.x = step[0];
                follower.y = step[1];
                follower.direction = step[2];
                Unit.resetAnimation(follower);
                Unit.updateAnimation(follower);
                int[] previous;
                (previous = new int[3])[0] = oldX;
                previous[1] = oldY;
                previous[2] = oldDirection;
                follower.path.addElement(previous);
                // A follower whose own path is still shorter than five ends the method, so
                // followers after it do not move this tick.
                if (follower.path.size() < 5) {
                    return;
                }
                step = (int[]) follower.path.elementAt(0);
                follower.path.removeElementAt(0);
            }
        }
    }

    final void addFollower(int spriteId, int x, int y, int direction, int flags) {
        Unit follower;
        (follower = new Unit(this, x, y, 0, baseDelay * battleRates, spriteId, spriteId, 1)).direction = direction;
        Unit.stand(follower);
        followers.addElement(follower);
    }

    private MenuView getDialogBox() {
        // Created on first use and reused afterwards.
        if (dialogBox == null) {
            dialogBox = new MenuView(this);
        }
        return dialogBox;
    }

    final BattleScreen getSubScreen() {
        // Created on first use with the shared canvas and reused afterwards.
        if (battleScreen == null) {
            battleScreen = new BattleScreen(this, screen);
        }
        return battleScreen;
    }
}
