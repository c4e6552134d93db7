/*
 * Holds the single game screen object, which keeps nearly all game state in its fields and moves
 * between modes by setting screenState. loadGame is the main entry path: it reads the init
 * options, rebuilds the hero, reads the saved record through SaveTask into the bags, inventory and
 * quest log, then loads the map and any stage effect. enterStageWith builds the weather-like
 * particle list, and drawParticles paints it relative to the camera fields camLeft and camTop. The
 * static fields are shared with other classes through instance and screen, which the first
 * getInstance call sets.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen implements Screen {

	/**
	 * Current stage effect number passed to enterStageWith; -1 means none, and loadGame only
	 * re-applies the stage when it is not -1.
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
	static int[] slotValues = { -1, -1, -1, -1, -1 };
	private static String[] tipTexts;
	static int frameCount;
	private int selectedRow = -1;
	private String[] optionTexts;
	private String[] detailTexts;
	/**
	 * Two rows of fixed short codes, with 13 entries in the first row and 9 in the second.
	 */
	private short[][] itemCodes = { { 110, 111, 122, 133, 210, 211, 212, 223, 224, 225, 236, 237, 238 },
			{ 500, 501, 502, 503, 504, 505, 506, 507, 508 } };
	private static String[] helpLines;
	static boolean paused;
	private Image backgroundImage2 = null;
	private int[] fadeTargets = null;
	private boolean fadingIn;
	private int[] fadeSteps = null;
	private Effect[] effects3 = null;
	private int[] effectTimers = null;
	/**
	 * Four rows of two ints each; every second value starts at 0.
	 */
	int[][] keyBindings = { { 1, 0 }, { 4, 0 }, { 2, 0 }, { 3, 0 } };
	private int scrollPos = 0;
	private int scrollMax;
	private int scrollStep;
	private Image portraitImage = null;
	private Overlay overlay;
	private Animation effectAnim;
	private Vector pendingEvents;
	private int[] eventArgs;
	private Vector floatingTexts = new Vector();
	private static Image loadingImage;
	int heroMode;
	private byte pendingMenu = -1;
	private Image mapImage = null;
	private int mapFrame;
	static boolean soundOn = true;
	private Image arrowImage;
	boolean won = false;
	short mapWidth;
	short mapHeight;
	byte direction;
	boolean[] directionsOpen = { true, true, true, true };
	byte lastDirection;
	private Image doorImage;
	private Image cloudImage = null;
	private boolean shaking;
	int moveStep = 0;
	int[] moveBounds = new int[4];
	private byte selectedSlot = -1;
	private static byte soundLevel = 0;
	private byte pendingItem = -1;
	boolean inBattle = false;
	private Image battleImage = null;
	private MenuView battle;
	static boolean[] flags;
	BattleScreen currentScene;
	/**
	 * Set by getInstance on its first call; the constructor alone does not set it.
	 */
	static GameScreen instance = null;
	/**
	 * Static canvas shared by every method here, and reached through flushFrame and waitFrames;
	 * the constructor overwrites it each time.
	 */
	static GameCanvas screen = null;
	public static int partySize = 3;
	private static int rowCount = 5;
	private Vector animations;
	boolean canMove;
	static SoundPlayer soundPlayer = null;
	static byte gameMode = 0;
	static int totalScore;
	String mapName;
	static boolean demoMode = false;
	static int battleRates = 1;
	static long startTime = 0L;
	static long lastTime = 0L;
	int playTime;
	int baseDelay;
	static boolean vibrate;
	static int[] softKeys = new int[4];
	TileMap tileMap;
	static Image screenBuffer;
	private Image shineImage;
	static int loadProgress = 0;
	int walkFrame;
	boolean walking;
	private static int noticeTimer = 0;
	private static Vector notices = null;
	static String noticeText = null;
	static int noticeId = -1;
	private static int lastMusic = -1;
	private static int lastSound = -1;
	private static int nextMusic = -1;
	static boolean musicOn = false;
	private static String[] musicNames = null;
	static Vector chatLines = null;
	static String chatText = null;
	private boolean chatOpen;
	static String[] npcNames = null;
	private int nearestDistance;
	private boolean talking;
	private int talkTarget;
	private int talkStep;
	private static int menuDepth = 0;
	static int currentSkillRow = 0;
	int textSpeed;
	boolean textDone;
	int cursor;
	private int categoryIndex;
	private int itemIndex;
	private int dialogSelection;
	private int dialogTop;
	boolean dialogOpen;
	private int dialogLength;
	private static int dialogTimer = 0;
	boolean autoPlay;
	static int gold = 0;
	private Animation dialogAnim;
	static Random random = new Random();
	private int viewCols;
	private int viewRows;
	private static int tileCols = 8;
	private static int tileRows = 9;
	private int scrollX;
	private int scrollY;
	private int targetX;
	private int targetY;
	static int chapter = 0;
	int mapX;
	int mapY;
	/**
	 * Camera edges read by enterStageWith when particles are created and by drawParticles when
	 * they are drawn.
	 */
	private int camLeft;
	private int camTop;
	private int camRight;
	private int camBottom;
	private int shakeX;
	private int shakeY;
	private int shakeTime;
	/**
	 * Mode code for the screen; enterMainMenu sets 38, enterShop and enterBattle set 74, and
	 * loadGame ends by setting 2.
	 */
	static int screenState = 0;
	Vector messages;
	private int lastEventId;
	String statusText;
	private int statusTimer;
	private int statusColor;
	static String[] itemNames = null;
	private static int itemCount = 0;
	private int itemScroll;
	Actor heroTag;
	Fighter[] members;
	Animation backgroundAnim;
	private Image frameImage;
	static Image fontImage = null;
	private Animation towerAnim = null;
	static Image[] digitImages = null;
	private Image enemyImage;
	Image[] faceImages;
	boolean showHud;
	int[] memberHp;
	int[] memberMaxHp;
	int[] memberMp;
	int[] memberMaxMp;
	String[] memberNames;
	boolean showStatus;
	int statusX;
	int statusY;
	int statusPage;
	int statusIndex;
	Image weaponIcon;
	Animation attackAnim;
	Animation hitAnim;
	static ActorKind[] skills = null;
	static KindEntry[] itemData = null;
	Animation castAnim;
	Animation healAnim;
	Fighter[] partyMembers;
	Fighter[] enemies;
	Fighter currentHero;
	Fighter currentTarget;
	Fighter selectedFighter;
	Fighter currentCreature;
	Vector questLog;
	Vector history;
	Vector inventory;
	Vector dropList;
	Vector rewardList;
	Vector battleLog;
	int turn;
	int round;
	int actionIndex;
	int actionCount;
	int damage;
	int healAmount;
	boolean battleOver;
	private int battleTimer;
	private int battleStep;
	Vector buffs;
	private Vector debuffs;
	int maxBuffs;
	static Vector log = new Vector();
	Selection subScreen;
	String[] shopItems;
	private String[] shopPrices;
	String[] shopDescriptions;
	int[] choiceIdx;
	int spawnCooldown;
	Actor[] cardDefs;
	Actor[] kindList;
	Vector itemList2;
	private Vector visibleNpcs;
	private Vector visibleItems;
	static Command pendingCommand = null;
	private int npcIndex;
	private int npcTimer;
	Unit hero;
	private int heroFrame;
	static int stepCount = 0;
	private static int encounterSteps = 0;
	private static int encounterRate = 0;
	String targetName;
	int currentMap;
	private Image minimapImage;
	Vector tasks;
	private Vector finishedTasks;
	String introText;
	String knownCards;
	String description;
	Vector eventList;
	String flagCodes;
	Vector triggers;
	private Marker inputBox;
	private String[] inputChoices;
	private int inputIndex;
	static int musicVolume = 1;
	static int soundVolume = 1;
	/**
	 * Starts empty; loadGame writes bags[0] to bags[groupCount - 1] from the save record, so the
	 * array must be long enough by then.
	 */
	static Vector[] bags = new Vector[0];
	static boolean bagsLoaded = false;
	static int bagPage = 1;
	static int bagIndex = 0;
	static boolean[] bagFlags = new boolean[5];
	Animation yanwuAnimation;
	private Animation shadowAnim;
	private int shadowTarget;
	/**
	 * Particle list for the current stage effect; null means drawParticles draws nothing.
	 */
	private Countdown[] particles;
	private boolean snowing;
	int effectStep;
	boolean effectsPaused;
	Vector effects2;
	int effectX;
	int effectY;
	int effectWidth;
	int effectHeight;
	boolean effectVisible;
	private int flashColor;
	private boolean flashOn;
	private boolean shakeOn;
	private boolean darkened;
	int tipX;
	int tipY;
	private int tipBottom;
	private String[] tipLines;
	private int tipWidth;
	private Animation tipAnim;
	private int fadeX;
	private int fadeY;
	private int fadeWidth;
	private int fadeHeight;
	private int fadeLevel;
	private Animation leftPanel;
	private Animation rightPanel;
	Animation[] panelAnims;
	private int rainTimer;
	private int rainLevel;
	private Countdown[] rainDrops;
	public int bonus;
	private int bonusTimer;
	private static String[] bonusNames = null;
	Image bubbleImage;
	int bubbleFrame;
	private Image sprite;
	private int screenX;
	private int screenY;
	private int sprHeight;
	int chargeLevel;
	private static String[] chargeNames = null;
	private int chargeMax;
	private int chargeTimer;
	private int chargeFrames;
	int hitTimes;
	String hitText;
	private int hitTimer;
	boolean showTarget;
	boolean hasMessage;
	boolean messageShown;
	private Vector messageQueue;
	private static int messageX = 0;
	private static int messageY = 0;
	private static int messageTimer = 0;
	Vector availableEnemies;
	Vector availableAllies;
	Command currentEvent;
	boolean eventsEnabled;
	private boolean eventRunning;
	static String[] eventNames = null;
	static int page = 1;
	private static int fillStep = 1;
	static int howFrame = 0;
	int speedFactor;
	int speedTimer;
	private int walkTimer;
	private Image grassImage;
	private boolean grassVisible;
	private Image imgWater;
	boolean canSave;
	private boolean saving;
	private Animation bgAnim;
	static Image[] numberImages;
	static boolean touchEnabled;
	boolean menuOpen;
	private Image[] frames;
	Animation selectAnim;
	Animation confirmAnim;
	private static Image titleImage;
	private Image[] frameImages;
	private Animation closePanel;
	static int slotCount;
	static int saveSlot;
	static String[] slotNames = { "", "", "" };
	private String pendingText;
	private int[] flashPos;
	private Fighter fighterTarget;
	private Animation flyAnim;
	Animation[] skillAnims;
	Image[] iconFrames;
	boolean charged;
	byte onkind;
	String curKey;
	private Vector pendingMessages;
	static UnitTemplate[] chapters;
	static byte chapterIndex;
	static SkillNode[][] cells;
	Animation arrowUpAnim;
	Animation arrowDownAnim;
	Animation arrowLeftAnim;
	Animation arrowRightAnim;
	static int[][] dropTable = null;
	byte[][] bagSlots;
	byte[] bagCounts;
	static short[][][] battleDrops = null;

	/**
	 * The first call creates the instance with the given canvas; later calls return that same
	 * object and ignore the argument.
	 */
	public static GameScreen getInstance(GameCanvas s) {
		if (instance == null) {
			instance = new GameScreen(s);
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
		introText = "";
		knownCards = "";
		effectStep = 0;
		darkened = false;
		panelAnims = new Animation[3];
		chargeLevel = 0;
		chargeFrames = 0;
		hitTimes = 0;
		hitTimer = 0;
		hasMessage = false;
		messageShown = false;
		availableEnemies = new Vector();
		availableAllies = new Vector();
		currentEvent = null;
		eventsEnabled = true;
		eventRunning = false;
		speedFactor = 1;
		speedTimer = 0;
		canSave = true;
		saving = false;
		charged = false;
		curKey = "";
		bagSlots = new byte[5][4];
		battle = null;
		currentScene = null;
		animations = new Vector();
		canMove = true;
		baseDelay = 4;
		tileMap = new TileMap();
		screenBuffer = null;
		shineImage = null;
		walkFrame = 0;
		walking = false;
		chatOpen = false;
		nearestDistance = 999;
		talking = false;
		talkTarget = 0;
		talkStep = 0;
		textSpeed = 50;
		cursor = 0;
		new Vector();
		autoPlay = false;
		viewCols = 10;
		viewRows = 11;
		scrollX = 0;
		scrollY = 0;
		targetX = 0;
		targetY = 0;
		mapX = 10;
		mapY = 10;
		shakeX = 0;
		shakeY = 0;
		shakeTime = 0;
		messages = new Vector();
		lastEventId = -99;
		statusText = "";
		statusTimer = 0;
		itemScroll = 0;
		heroTag = null;
		members = null;
		backgroundAnim = null;
		frameImage = null;
		enemyImage = null;
		showHud = true;
		memberHp = new int[partySize];
		memberMaxHp = new int[partySize];
		memberMp = new int[partySize];
		memberMaxMp = new int[partySize];
		memberNames = null;
		showStatus = true;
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
		questLog = new Vector();
		history = new Vector();
		inventory = new Vector();
		dropList = new Vector();
		rewardList = new Vector();
		battleLog = new Vector();
		turn = 0;
		round = 0;
		actionIndex = 0;
		actionCount = 1;
		damage = 0;
		healAmount = 0;
		battleOver = false;
		buffs = new Vector();
		debuffs = new Vector();
		maxBuffs = 4;
		subScreen = null;
		shopItems = null;
		shopPrices = null;
		shopDescriptions = null;
		choiceIdx = null;
		spawnCooldown = 0;
		itemList2 = new Vector();
		visibleNpcs = null;
		visibleItems = null;
		npcIndex = 0;
		npcTimer = 0;
		hero = null;
		heroFrame = 0;
		targetName = "";
		currentMap = 0;
		tasks = new Vector();
		finishedTasks = new Vector();
		introText = "";
		knownCards = "";
		description = "";
		eventList = new Vector();
		flagCodes = "";
		triggers = new Vector();
		inputBox = null;
		inputChoices = null;
		inputIndex = 0;
		yanwuAnimation = null;
		shadowAnim = null;
		shadowTarget = -1;
		particles = null;
		snowing = false;
		effectStep = 0;
		effectsPaused = false;
		effects2 = new Vector();
		effectX = 0;
		effectY = 0;
		effectWidth = 0;
		effectHeight = 0;
		effectVisible = false;
		flashColor = -1;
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
		showTarget = false;
		messageQueue = new Vector();
		screen = canvas;
	}

	/**
	 * Only inputs 12 and 10 can trigger a load, each from its own file, and both store the result
	 * in the same yanwuAnimation field. Once that field is set, later calls return the stored
	 * animation for any input. Before then, any other input returns null.
	 */
	public final Animation loadAnimation(int i) {
		if (i == 12) {
			if (yanwuAnimation == null) {
				yanwuAnimation = new Animation("/yanwu.ani");
			}
		} else if (i == 10) {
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
	private void loadImages2() {
		iconImage = Drawing.loadImage(iconImage, "/fuhao.png");
		shineImage = Drawing.loadImage(shineImage, "/shine.png");
		backgroundAnim = new Animation("/anniu.ani");
		enemyImage = Drawing.loadImage(enemyImage, "/emotion.png");
		towerAnim = new Animation("/box.ani");
		weaponIcon = Drawing.loadImage(weaponIcon, "/ui/weaponicon.png");
		bubbleImage = Drawing.loadImage(bubbleImage, "/attack/shandow.png");
		bgAnim = new Animation("/chuansong.ani");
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
	final void enterMainMenu() {
		log.addElement(screenState + "@0");
		screenState = 38;
		cursor = 0;
		categoryIndex = 0;
		itemIndex = 0;
		dialogSelection = 0;
		currentSkillRow = 0;
		page = 1;
		fillStep = 1;

	}

	/**
	 * Builds a new Selection for mode 74 and opens it with enter().
	 */
	final void enterShop() {
		log.addElement(screenState + "@0");
		subScreen = new Selection(this, screen, 74);
		screenState = 74;
		// The Selection is created and screenState is set before enter() runs.
		subScreen.enter();
		page = 1;
		fillStep = 1;

	}

	/**
	 * Same setup as enterShop, also using mode 74, except that the Selection is opened with
	 * enterAlt() instead of enter().
	 */
	final void enterBattle() {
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
		((Canvas) screen).repaint();
		((Canvas) screen).serviceRepaints();
	}

	/**
	 * Busy-loops forcing full repaints until screen.progress reaches at least 159. It returns only
	 * if something advances that counter during the forced paints.
	 */
	final void waitFrames() {
		while (screen.progress < 99 + 60) {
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
		setActive(false);
		howFrame = 0;
		setLoading(1, 0);
		String data;
		// The init text must contain both the "isDebug=" and "@moveSpeed=" entries, each ended by
		// CRLF; otherwise substring or parseInt throws, and nothing here catches it.
		GameCanvas.debug = parseIsDebug(data = screen.readString("/option/init.txt"));
		baseDelay = parseMoveSpeed(data);
		effectStep = 0;
		effects2.removeAllElements();
		tasks.removeAllElements();
		knownCards = "";
		history.removeAllElements();
		introText = "";
		eventList.removeAllElements();
		description = "";
		flagCodes = "";
		hero = new Unit(this, 0, 0, 0, baseDelay * battleRates, 1, 1, 2);
		choiceIdx = new int[13];
		// The SaveTask reads the stored bytes and writes them back into this object, reached
		// through load.game.
		SaveTask load = new SaveTask(this, screen);

		try {
			load.loading = true;
			Object obj = null;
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
			load.game.inventory = load.readVector();
			load.game.questLog = load.readVector();
			load.step();
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println(e.toString() + "loadmain");
		}

		updateSound();
		messages.removeAllElements();
		loadImages2();
		// mapX, mapY and currentMap hold either what the save wrote or the starting values of 10,
		// 10 and 0.
		loadMap(currentMap, mapX, mapY, hero.facing);
		mapReady = false;
		hero.x = mapX;
		hero.y = mapY;
		// Rebuilds the stage particles when a stage number was active; no command is passed, so no
		// dialog is released or cleared.
		if (state != -1) {
			enterStageWith((int) state, (Command) null);
		}
		screenState = 2;
		initView();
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
	 * Replaces any earlier particles with a new set for stage i. There is one particle per 10
	 * pixels of screen width, doubled for stages 0 and 1, so a width of 240 gives 48 particles, or
	 * 24 for other stages.
	 */
	final void enterStageWith(int i, Command command) {
		int max = GameCanvas.screenWidth;
		particles = null;
		state = (byte) i;
		int count = max / 10;
		switch (i) {
		case 0:
			count = (max << 1) / 10;
			break;
		case 1:
			count = (max << 1) / 10;
			break;
		default:
			break;
		}
		particles = new Countdown[count];
		for (int j = 0; j < count; j++) {
			// Each particle is built with the stage number. It records the camera position at the
			// moment it was created, which drawParticles uses for stage 1 to measure how far the
			// camera has moved since.
			particles[j] = new Countdown(screen, i);
			particles[j].startValue = camLeft;
			particles[j].stepCount = camTop;
			switch (i) {
			case 0:
				// Stage 0 spaces the particles 20 pixels apart horizontally with a random offset
				// and starts them above the top edge by a random amount. It also gives each one a
				// random length and speed.
				particles[j].remaining = (j * 20 + Drawing.nextInt(random, 5));
				particles[j].elapsed = -1 * Drawing.nextInt(random, 50);
				particles[j].threshold = Drawing.nextInt(random, 10) + 2;
				particles[j].decrement = Drawing.nextInt(random, 7) + 5;
				break;
			case 1:
				// Stage 1 starts half a screen width to the left and spaces the particles 10
				// pixels apart, so the row also covers area the camera may scroll into. Each
				// particle gets a random sideways direction of ±1 and a small step limit.
				particles[j].remaining = (-(max / 2) + j * 10 + Drawing
						.nextInt(random, 5));
				particles[j].elapsed = -1 * Drawing.nextInt(random, 50);
				particles[j].threshold = Drawing.nextInt(random, 2) + 3;
				particles[j].decrement = Drawing.nextInt(random, 2) + 2;
				particles[j].stepSize = (Drawing.nextInt(random, 2) != 0 ? -1 : 1);
				particles[j].maxSteps = Drawing.nextInt(random, 2) + 2;
				break;
			default:
				break;
			}
		}
		// With a command, its dialog is released and then clearAll runs, in that order, after the
		// particles are already in place.
		if (command != null) {
			releaseDialog(command);

			clearAll();
		}
	}

	/**
	 * Draws each particle by its type and restores the previous colour after each one, so the
	 * colour set by the caller is unchanged afterwards.
	 */
	private void drawParticles(Graphics g) {
		if (particles != null) {
			for (int i = 0; i < particles.length; i++) {
				Countdown cd = particles[i];
				int cameraX = camLeft;
				int cameraY = camTop;
				int j = cameraY;
				int k = cameraX;
				switch (cd.type) {
				case 0: {
					int color = g.getColor();
					g.setColor(255, 255, 255);
					// Type 0 is a white diagonal line going down-left, whose width and height both
					// equal threshold. It is drawn at fixed screen coordinates.
					g.drawLine(cd.remaining, cd.elapsed, cd.remaining - cd.threshold, cd.elapsed + cd.threshold);
					g.setColor(color);
					break;
				}
				case 1: {
					int color = g.getColor();
					g.setColor(255, 255, 255);
					// Type 1 subtracts the camera movement since creation. If camLeft has grown by
					// 30 since the particle was made, it is drawn 30 pixels further left, so it
					// stays fixed to the map rather than the screen.
					g.fillRoundRect(cd.remaining - (k - cd.startValue), cd.elapsed - (j - cd.stepCount),
							cd.threshold, cd.threshold, 5, 5);
					g.setColor(color);
					break;
				}
				case 2: {
					int color = g.getColor();
					g.setColor(255, 255, 0);
					// Type 2 is a yellow streak one pixel high and threshold pixels wide, drawn at
					// fixed screen coordinates. enterStageWith gives it no type-specific values.
					g.fillRect(cd.remaining, cd.elapsed, cd.threshold, 1);
					g.setColor(color);
					break;
				}
				default:
					break;
				}
			}
		}
	}
}
