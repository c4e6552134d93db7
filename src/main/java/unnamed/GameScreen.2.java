/*
 * Sets up and runs the main tile-map game screen. initGame resets global and per-game state, reads
 * its settings from the text of /option/init.txt, builds the hero and a starting party member,
 * then calls loadMap. loadMap clears per-scene state, loads "/maps/<scene>.map", sizes the back
 * buffer, places the camera and the cached tile window, and creates one unit per map object
 * through buildEnemies. It then moves the hero off a blocked start and puts followers on the hero.
 * The key handlers route input through shared statics such as lastCommand, screenState,
 * currentEvent and the ShopMenu flags, so their values decide which handler a key press reaches.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {
   byte state = -1;
   int tick = 0;
   static int frameCount = 0;
   static boolean paused = false;
   int[][] directionOffsets = new int[][]{{1, 0}, {4, 0}, {2, 0}, {3, 0}};
   int hoverIndex;
   short cursorX;
   short cursorY;
   boolean[] tabEnabled = new boolean[]{true, true, true, true};
   int pageIndex = 0;
   boolean dirty = false;
   private MenuView dialogBox;
   /**
    * One entry per Stage.stages element; initGame clears them all and sets only the first.
    */
   static boolean[] flags;
   static GameScreen instance = null;
   /**
    * loadMap casts this to Displayable to read the screen width and height, so it must be a
    * Displayable when a map is loaded.
    */
   static GameCanvas screen = null;
   public static int maxLevel = 3;
   private static int allAttackMaxMen = 5;
   private Vector eventQueue;
   boolean dirty2 = false;
   static SoundPlayer sound = null;
   static byte mode = 0;
   String title;
   static boolean soundOn = false;
   static int battleSpeed = 1;
   static long startTime = 0L;
   int cap;
   int baseDelay;
   static boolean debug;
   static int[] counters = new int[4];
   TileMap map;
   /**
    * Sized in loadMap to viewCols by viewRows tiles; freeResources(true) drops it.
    */
   static Image backBuffer;
   static int gameState = 0;
   int moveRange;
   static int lastCommand = -1;
   static boolean mapChanged = false;
   private static String[] menuItems = null;
   static String[] captionLines = null;
   int cursor;
   private static int dialogScroll = 0;
   boolean hasTarget;
   static int animTick = 0;
   private Animation dialog;
   static Random random = new Random();
   private int viewCols;
   private int viewRows;
   /**
    * Visible tile counts; loadMap caps them at the map size minus 2.
    */
   private static int mapCols = 8;
   private static int mapRows = 9;
   /**
    * Map column and row of the first tile in the cached window, kept inside the map by loadMap.
    */
   private int firstCol;
   private int firstRow;
   /**
    * Pixel offsets at which the cached tiles are drawn; they are negative when the window is
    * larger than the screen.
    */
   private int mapX;
   private int mapY;
   /**
    * currentX and coins hold the hero's pixel x and y; loadMap sets both and copies them into
    * hero.cellX and hero.cellY.
    */
   int currentX;
   int coins;
   static int screenState = 0;
   Vector messages;
   private int lastAction;
   static String[] wrappedLines = null;
   Vector party;
   Vector effects;
   int fadeStep;
   int fadeAlpha;
   int fadeTarget;
   int spawnCooldown;
   static Vector log = new Vector();
   Selection subScreen;
   int[] choiceIdx;
   int cursorStep;
   Actor[] units;
   Actor[] animations;
   Vector battleLog;
   private Vector eventQueue2;
   static Command currentEvent = null;
   Unit hero;
   int cameraMode;
   Vector tasks;
   String introText;
   Vector activeTasks;
   private String[] dialogLines;
   private int menuCursor;
   static int difficulty = 1;
   static int lives = 1;
   static boolean askSave = false;
   static int multiplier = 1;
   static boolean[] unlocked = new boolean[5];
   private Countdown[] particles;
   int heroMode;
   boolean won;
   Vector effects2;
   /**
    * -1 means no queued state; the close key and shop confirmation move it into screenState and
    * reset it.
    */
   private int queuedState;
   private boolean evolving;
   public int bonus;
   private int pauseTimer;
   private Vector deadMembers;
   static int menuTick = 0;
   int score;
   boolean alive;
   static int deathCount;
   static byte lastMenu;
   byte[] flagBytes;

   /**
    * The messages, effects2, tasks and party vectors must already exist, since they are cleared or
    * filled here without null checks.
    */
   public final void initGame() {
      resetState(false);
      menuTick = 1;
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
      GameCanvas.optionEnabled = parseIsDebug(text = screen.readText("/option/init.txt"));
      this.heroMode = 0;
      battleSpeed = 1;
      this.score = 0;
      this.alive = true;
      flushFrame();
      this.won = false;
      debug = false;
      this.baseDelay = parseMoveSpeed(text);

      for(int i = 0; i < unlocked.length; ++i) {
         unlocked[i] = false;
      }

      flushFrame();
      unlocked[0] = true;
      // -99 means no action recorded yet; queueChoice replaces it with a real action.
      this.lastAction = -99;
      this.messages.removeAllElements();
      gameState = 0;

      for(int i = 0; i < counters.length; ++i) {
         counters[i] = 0;
      }

      flushFrame();
      multiplier = 1;
      deathCount = 0;
      difficulty = 1;
      lives = 1;
      startTime = 0L;
      this.choiceIdx = new int[13];
      // battleSpeed was just reset to 1, so the hero's speed argument equals baseDelay, which must
      // be parsed before this line.
      this.hero = new Unit(this, this.currentX, this.coins, 0, this.baseDelay * battleSpeed, 1, 1, 2);
      this.effects2.removeAllElements();
      this.tasks.removeAllElements();
      // The starting member gets item 100 in slot 0 and item 502 in slot 4 before being configured
      // and joining the party.
      Fighter member = new Fighter(this, 0);
      Item2 firstItem = new Item2(this, 100, Item2.build(100, this));
      member.slots[0] = firstItem;
      Item2 secondItem = new Item2(this, 502, Item2.build(502, this));
      member.slots[4] = secondItem;
      flushFrame();
      Fighter.configure(member, 1, false);
      Fighter.configure(member, 0, 1);
      this.party.addElement(member);
      flushFrame();
      this.introText = "";
      // Each setting is read as the text between '=' and the end of its line
      int pos = text.indexOf("=", text.indexOf("@initScence=", 0));
      // Example: for "@maxLevel=20\r\n" pos lands on '=' and the substring up to the CRLF is "20".
      // Every key must be present, lines must end in \r\n, and values must be plain integers, or
      // parseInt throws NumberFormatException, which nothing here catches.
      this.cameraMode = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("initPlace=", 0));
      this.moveRange = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("@maxLevel=", 0));
      // @maxLevel goes to Member.maxLevel, while this class's static maxLevel takes @attackMaxMan.
      Fighter.maxLevel = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("@attackMaxMan=", 0));
      maxLevel = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("@allAttackMaxMan=", 0));
      allAttackMaxMen = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      byte[] rates = new byte[3];
      pos = text.indexOf("=", text.indexOf("@spikerate=", 0));
      // The cast keeps only the low 8 bits, so values above 127 wrap, for example 200 becomes -56.
      rates[0] = (byte)Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("@runaway_life=", 0));
      rates[1] = (byte)Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("@runawayrate=", 0));
      rates[2] = (byte)Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      this.flagBytes = rates;
      flushFrame();
      int xKey = text.indexOf("initX=", 0);
      int xEnd = text.indexOf("\r\n", xKey);
      int xEquals = text.indexOf("=", xKey);
      int[] start = new int[2];
      start[0] = Integer.parseInt(text.substring(xEquals + 1, xEnd));
      int yKey = text.indexOf("initY=", 0);
      int yEnd = text.indexOf("\r\n", yKey);
      start[1] = Integer.parseInt(text.substring(text.indexOf("=", yKey) + 1, yEnd));
      // initX goes through snapToTileH and initY through snapToTileW before loadMap uses them.
      int startX = snapToTileH(start[0]);
      int startY = snapToTileW(start[1]);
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
      this.loadMap(this.cameraMode, startX, startY, direction);
      // loadMap has just set currentX and coins, so the hero's cell is copied after it returns.
      this.hero.cellX = this.currentX;
      this.hero.cellY = this.coins;
      flushFrame();
      loadImages2();
      flushFrame();
      ShopMenu.loadSaveData();
      flushFrame();
   }

   /**
    * A positive mode selects channel 0, applies the mode and plays; zero or a negative value stops
    * playback. loadMap calls this for every scene.
    */
   private static void updateSound() {
      if (mode > 0) {
         sound.setChannel(0);
         sound.setMode(mode);
         sound.play();
      } else {
         sound.stop();
      }
   }

   /**
    * Empties the level collections, leaves the hero as the only unit, and reloads the menu view
    * for the scene in reset, load and refresh order. It drops the dialog box unless
    * Config.keepDialog is set, then spawns the map units.
    */
   private void prepareLevel(int scene) {
      if (this.activeTasks == null) {
         this.activeTasks = new Vector();
      } else {
         this.activeTasks.removeAllElements();
      }

      if (this.units != null) {
         // Each slot is nulled before the array is dropped, so the old units lose this reference
         // before System.gc runs.
         for(int i = 0; i < this.units.length; ++i) {
            this.units[i] = null;
         }
      }

      this.units = null;
      this.units = appendUnit(this.units, this.hero, true);
      this.animations = null;
      this.battleLog = new Vector();
      this.hero.itemsList = null;
      this.hero.owner = null;
      this.getMenuView().resetFor(scene);
      this.getMenuView().loadFor(scene);
      this.getMenuView().refreshFor(scene);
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
         backBuffer = null;
      }

      if (this.map != null) {
         this.map.release();
      }

      System.gc();
   }

   final void loadMap(int scene, int startX, int startY, int direction) {
      this.cursorStep = 0;
      if (this.dialog != null) {
         Animation.stop(this.dialog);
      }

      this.lastAction = -99;
      lastMenu = 0;
      flushFrame();
      this.messages.removeAllElements();
      this.dialog = null;
      this.hasTarget = false;
      this.particles = null;
      flushFrame();
      if (this.effects != null) {
         this.effects.removeAllElements();
      } else {
         this.effects = new Vector();
      }

      this.fadeStep = 0;
      this.fadeAlpha = 0;
      this.fadeTarget = 0;
      // The back buffer is kept here and replaced once the new map has loaded.
      this.freeResources(false);
      releaseSprites();
      this.cameraMode = scene;
      System.gc();
      if (this.activeTasks == null) {
         this.activeTasks = new Vector();
      } else {
         this.activeTasks.removeAllElements();
      }

      this.deadMembers.removeAllElements();
      this.eventQueue.removeAllElements();
      this.hero.itemsList = null;
      this.hero.owner = null;
      if (this.units != null) {
         for(int i = 0; i < this.units.length; ++i) {
            this.units[i] = null;
         }
      }

      this.units = null;
      System.gc();
      // The hero is always the first unit; buildEnemies appends the map units after it.
      this.units = appendUnit(this.units, this.hero, true);
      this.animations = null;
      this.battleLog.removeAllElements();
      System.gc();
      this.dialogBox = null;
      MenuView menuView;
      (menuView = this.getMenuView()).resetFor(scene);
      menuView.loadFor(scene);
      menuView.refreshFor(scene);
      boolean keepDialog = GameCanvas.keepDialog;
      this.hero.hidden = false;
      this.hero.locked = false;
      System.gc();
      System.gc();
      // Example: scene 3 loads "/maps/3.map".
      String path = "/maps/" + scene + ".map";

      // Any exception in loading or layout is only printed. The method then goes on with the
      // earlier view values and with whatever the map holds.
      try {
         this.map.load(path);
         // Number of tiles needed to cover the screen
         int tilesX = GameCanvas.viewWidth / TileMap.tileW;
         // Rounds up, for example a width of 170 with 16-pixel tiles gives 10 plus 1, so 11 tiles.
         if (GameCanvas.viewWidth % TileMap.tileW > 0) {
            ++tilesX;
         }

         int tilesY = GameCanvas.viewHeight / TileMap.tileH;
         if (GameCanvas.viewHeight % TileMap.tileH > 0) {
            ++tilesY;
         }

         if (tilesX > this.map.cols - 2) {
            mapCols = this.map.cols - 2;
            this.viewCols = this.map.cols;
         } else {
            mapCols = tilesX;
            this.viewCols = mapCols + 2;
         }

         if (tilesY > this.map.rows - 2) {
            mapRows = this.map.rows - 2;
            this.viewRows = this.map.rows;
         } else {
            mapRows = tilesY;
            this.viewRows = mapRows + 2;
         }

         // The cached window ends one tile wider and taller than the visible area. Example:
         // mapCols 11 gives viewCols 12, and the buffer is 192 pixels wide with 16-pixel tiles.
         this.viewCols = mapCols + 1;
         this.viewRows = mapRows + 1;
         backBuffer = Image.createImage(TileMap.tileW * this.viewCols, TileMap.tileH * this.viewRows);
         // -99 places the hero in the middle of the map
         if (startX == -99) {
            // Example: 10 columns of 16 pixels give 80 + 16 = 96; 11 columns give 88 + 16 + 8 =
            // 112.
            this.currentX = this.map.cols * TileMap.tileW / 2 + TileMap.tileW;
            if (this.map.cols % 2 != 0) {
               this.currentX += TileMap.tileW / 2;
            }
         } else {
            this.currentX = startX;
         }

         if (startY == -99) {
            // Example: 9 rows of 16 pixels give 72 + 8 = 80.
            this.coins = this.map.rows * TileMap.tileH / 2;
            if (this.map.rows % 2 != 0) {
               this.coins += TileMap.tileH / 2;
            }
         } else {
            this.coins = startY;
         }

         // The camera is clamped before the tile window is derived from it.
         this.clampCamera();
         // Keep the cached tile window inside the map
         this.firstCol = this.currentX / TileMap.tileW - this.viewCols / 2;
         this.firstRow = this.coins / TileMap.tileH - this.viewRows / 2;
         // When the map is wider than the window, firstCol stays within 1 to cols - viewCols - 1,
         // so the outer columns are skipped; otherwise it stays within 0 to cols - viewCols.
         if (this.viewCols < this.map.cols) {
            if (this.firstCol <= 0) {
               this.firstCol = 1;
            } else if (this.firstCol > this.map.cols - this.viewCols - 1) {
               this.firstCol = this.map.cols - this.viewCols - 1;
            }
         } else if (this.firstCol < 0) {
            this.firstCol = 0;
         } else if (this.firstCol > this.map.cols - this.viewCols) {
            this.firstCol = this.map.cols - this.viewCols;
         }

         if (this.viewRows < this.map.rows) {
            if (this.firstRow <= 0) {
               this.firstRow = 1;
            } else if (this.firstRow > this.map.rows - this.viewRows - 1) {
               this.firstRow = this.map.rows - this.viewRows - 1;
            }
         } else if (this.firstRow < 0) {
            this.firstRow = 0;
         } else if (this.firstRow > this.map.rows - this.viewRows) {
            this.firstRow = this.map.rows - this.viewRows;
         }

         // This runs only after firstCol and firstRow are settled.
         this.buildMapCache();
         // Pixel left and top of a visible area centred on the hero, used to pick the edge case
         // below.
         int viewLeft = this.currentX - mapCols * TileMap.tileW / 2;
         int viewTop = this.coins - mapRows * TileMap.tileH / 2;
         // There are three cases: near the left edge, near the right edge, and the middle. With
         // firstCol 0 the whole map is centred, because >> binds looser than minus. Example: a
         // width of 240 and 12 columns of 16 pixels give (240 - 192) >> 1 = 24.
         if (viewLeft <= TileMap.tileW) {
            if (this.firstCol == 0) {
               this.mapX = GameCanvas.viewWidth - this.map.cols * TileMap.tileW >> 1;
            } else {
               this.mapX = -1 * (mapCols * TileMap.tileW - ((Displayable)screen).getWidth()) / 2;
            }
         } else if (viewLeft >= this.map.cols * TileMap.tileW - mapCols * TileMap.tileW - TileMap.tileW) {
            this.mapX = -1 * (this.viewCols * TileMap.tileW - GameCanvas.viewWidth - (mapCols * TileMap.tileW - GameCanvas.viewWidth) / 2);
         } else {
            // Example: viewCols 12, 16-pixel tiles and a width of 176 give -((192 - 176) >> 1) =
            // -8. An odd viewCols adds half a tile.
            this.mapX = -1 * (this.viewCols * TileMap.tileW - GameCanvas.viewWidth >> 1);
            if (this.viewCols % 2 != 0) {
               this.mapX += TileMap.tileW / 2;
            }
         }

         // Same three-way choice as for mapX, using rows, tileH and the view height.
         if (viewTop <= TileMap.tileH) {
            if (this.firstRow == 0) {
               this.mapY = GameCanvas.viewHeight - this.map.rows * TileMap.tileH >> 1;
            } else {
               this.mapY = -1 * (mapRows * TileMap.tileH - ((Displayable)screen).getHeight()) / 2;
            }
         } else if (viewTop >= this.map.rows * TileMap.tileH - mapRows * TileMap.tileH - TileMap.tileH) {
            this.mapY = -1 * (this.viewRows * TileMap.tileH - GameCanvas.viewHeight - (mapRows * TileMap.tileH - GameCanvas.viewHeight) / 2);
         } else {
            this.mapY = -1 * (this.viewRows * TileMap.tileH - GameCanvas.viewHeight >> 1);
            if (this.viewRows % 2 != 0) {
               this.mapY += TileMap.tileH / 2;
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
      this.hero.dirX = direction;
      Unit.refresh(this.hero);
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
               this.scrollDown(this.baseDelay * battleSpeed);
               this.scrollDown(this.baseDelay * battleSpeed);
               this.scrollDown(this.baseDelay * battleSpeed);
               break;
            }

            if (canMoveTo(1, this.baseDelay * battleSpeed, this.currentX, this.coins, this.hero) == 0) {
               break;
            }

            this.scrollRight(this.baseDelay * battleSpeed);
            canMoveTo(1, this.baseDelay * battleSpeed, this.currentX, this.coins, this.hero);
            if (canMoveTo(0, this.baseDelay * battleSpeed, this.currentX, this.coins, this.hero) == 0) {
               break;
            }

            this.scrollUp(this.baseDelay * battleSpeed);
            canMoveTo(0, this.baseDelay * battleSpeed, this.currentX, this.coins, this.hero);
            ++attempt;
         }
      }

      // Pending moves are cleared so neither the hero nor the followers carry steps from the
      // previous scene.
      this.hero.queue.removeAllElements();
      int followerCount = this.effects2.size();
      flushFrame();

      // Followers start on the hero's position and facing
      for(int i = 0; i < followerCount; ++i) {
         Unit follower = (Unit)this.effects2.elementAt(i);
         follower.queue.removeAllElements();
         follower.cellX = this.currentX;
         follower.cellY = this.coins;
         follower.dirX = this.hero.dirX;
         Unit.refresh(follower);
      }

      flushFrame();
      // Runs last, after the units, the hero and the followers are all placed.
      this.setupScene();
      flushFrame();
   }

   // Creates a unit for every object placed on the map, using the script with the matching id
   private void buildEnemies() {
      Script script = null;

      for(byte layer = 0; layer < this.map.spawns.length; ++layer) {
         int count = this.map.spawns[layer].length;

         for(int index = 0; index < count; ++index) {
            Spawn spawn = this.map.spawns[layer][index];

            // The first script whose id matches the spawn is used.
            for(byte s = 0; s < this.map.scripts.length; ++s) {
               if (this.map.scripts[s].id == spawn.spawnId) {
                  script = this.map.scripts[s];
                  break;
               }
            }

            // The arguments are "sprite,trigger", for example "7,3" gives sprite 7 and triggerId
            // 3; both parts must be integers.
            String args = script.entries[0].argsText;
            int sprite = Integer.parseInt(args.substring(0, args.indexOf(",", 0)));
            Unit npc;
            (npc = new Unit(this, snapToTileH(spawn.tileX), snapToTileW(spawn.tileY), 0, 4, sprite, index + 500, 1)).position = new int[]{snapToTileH(spawn.tileX), snapToTileW(spawn.tileY)};
            npc.kind = 1;
            npc.triggerId = Integer.parseInt(args.substring(args.indexOf(",", 0) + 1, args.length()));
            npc.moveMode = 2;
            npc.randomOffset = Drawing.roll(random, 100);
            String dirName;
            // Same direction codes as initGame, with anything unknown treated as up.
            if ((dirName = script.entries[0].direction).equals("up")) {
               npc.dirX = 0;
            } else if (dirName.equals("down")) {
               npc.dirX = 2;
            } else if (dirName.equals("left")) {
               npc.dirX = -1;
            } else if (dirName.equals("right")) {
               npc.dirX = 1;
            } else {
               npc.dirX = 0;
            }

            npc.lastDirX = npc.dirX;
            Unit.refresh(npc);
            // A unit with a trigger gets an event list of four strings followed by an action
            // vector holding an Effect2 and Command(105). Its group is looked up after setEvents.
            if (npc.triggerId != 0) {
               Vector events = new Vector();
               events.addElement("1000");
               events.addElement("1");
               events.addElement("0");
               events.addElement("0");
               Effect2 trigger = new Effect2(22, 2, snapToTileH(-1), snapToTileW(-1), npc);
               Vector actions;
               (actions = new Vector()).addElement(trigger);
               actions.addElement(new Command(105));
               events.addElement(actions);
               npc.setEvents(events);
               Vector group = firstUnusedGroup(npc.itemsList);
               npc.groupList = group;
            }

            npc.enabled = true;
            // Units without a trigger are disabled with kind and moveMode 0, but they are still
            // added to units.
            if (npc.triggerId == 0) {
               npc.enabled = false;
               npc.kind = 0;
               npc.moveMode = 0;
            }

            this.units = appendUnit(this.units, npc, true);
         }
      }
   }

   /**
    * Records the action and resets bonus to 1 and pauseTimer to 0. It queues the pair {action, 0}
    * in messages, which initGame and loadMap clear.
    */
   public final void queueChoice(int action) {
      this.bonus = 1;
      this.pauseTimer = 0;
      this.lastAction = action;
      int[] entry;
      (entry = new int[2])[0] = action;
      entry[1] = 0;
      this.messages.addElement(entry);
   }

   private void handleMenuKey(int key) {
      switch(key) {
      case -6:
      case -5:
      case 53:
         if (currentEvent != null) {
            // The next event list is taken from the highlighted choice before the dialog is
            // released and cleared, then it becomes eventQueue2.
            Vector next = ((Dialog)currentEvent).chooser.list(((Dialog)currentEvent).choices[this.menuCursor]);
            releaseDialog(currentEvent);
            clearAll();
            this.eventQueue2 = next;
            this.resetSelection();
         }
         break;
      case -2:
      case 56:
         // 56 and 50 are the Canvas codes for keys 8 and 2, and 53 is key 5. Down wraps from the
         // last line to 0, and up wraps from 0 to the last line.
         ++this.menuCursor;
         if (this.menuCursor >= this.dialogLines.length) {
            this.menuCursor = 0;
         }
         break;
      case -1:
      case 50:
         --this.menuCursor;
         if (this.menuCursor < 0) {
            this.menuCursor = this.dialogLines.length - 1;
         }
      }

      // Every key, handled or not, is passed to markCompleted.
      this.markCompleted(key);
   }

   /**
    * Keys act only while isFadeWhite() is true; at other times this method ignores them.
    */
   private void handleGameKey(int key) {
      if (isFadeWhite()) {
         switch(key) {
         case -7:
            // -7 closes the shop flow. It clears the ShopMenu flags and returns screenState to
            // lastCommand. It releases any revive target, setting spawnCooldown to -1 when nothing
            // is pending, and passes the last choice on to Stage.handler.
            this.evolving = false;
            ShopMenu.drawingEnabled = false;
            screenState = lastCommand;
            ShopMenu.armorBought = false;
            ShopMenu.purchaseDone = false;
            ShopMenu.soulPackBought = false;
            ShopMenu.dialogOpen = false;
            if (ShopMenu.reviveTarget != null) {
               Fighter.release(ShopMenu.reviveTarget);
               if (!hasPending(true)) {
                  this.spawnCooldown = -1;
               }
            }

            ShopMenu.teamFull = false;
            ShopMenu.reviveTarget = null;
            if (ShopMenu.lastChoice != -1) {
               Resources handler = Resources.handler;
               int choice = ShopMenu.lastChoice;
               int scene = this.cameraMode;
               handler.setChoice(choice);
            }

            ShopMenu.lastChoice = -1;
            ShopMenu.confirmed = false;
            // The queued state is applied after the shop reset, so it overrides the lastCommand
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
            // lastCommand.
            if (this.evolving) {
               this.evolving = false;
               this.markCompleted(key);
               break;
            }

            screenState = lastCommand;
            askSave = true;
            // lastCommand decides the handler. Some cases call markCompleted after handling and
            // others return without it.
            switch(lastCommand) {
            case 2:
               this.handleKey(42, this.hero);
               this.markCompleted(key);
               return;
            case 13:
               this.handleSkillSwap(key);
               this.markCompleted(key);
               return;
            case 16:
               this.getHud().handleKey(key);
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
               this.markCompleted(key);
               return;
            case 29:
            case 30:
               this.handleSubMenuKey(key);
               return;
            case 35:
               this.getHud();
               return;
            case 72:
               Resources.handler.handleKey(key);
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
               this.markCompleted(key);
               return;
            case 122:
               this.handleSaveSlot(key);
               this.markCompleted(key);
               return;
            case 128:
               this.handleConfirmKey(key);
               this.markCompleted(key);
               return;
            case 129:
               this.handleMenuKey2(key);
               this.markCompleted(key);
               return;
            case 136:
               // This case always passes -7 to handleBattleLoot, whichever confirm key was
               // pressed.
               this.handleBattleLoot(-7);
               this.markCompleted(key);
               return;
            }
            break;
         case -2:
         case 56:
            // Scrolls wrap within menuItems; a null menuItems leaves dialogScroll unchanged.
            if (menuItems != null && ++dialogScroll > menuItems.length - 1) {
               dialogScroll = 0;
            }
            break;
         case -1:
         case 50:
            if (menuItems != null && --dialogScroll < 0) {
               dialogScroll = menuItems.length - 1;
            }
         }

      }
   }

}
