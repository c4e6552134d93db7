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

   /**
    * The messages, effects2, tasks and party vectors must already exist, since they are cleared or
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
      GameCanvas.optionEnabled = parseIsDebug(text = screen.readText("/option/init.txt"));
      this.effectStep = 0;
      battleRates = 1;
      this.speedFactor = 0;
      this.grassVisible = true;
      flushFrame();
      this.effectsPaused = false;
      vibrate = false;
      this.baseDelay = parseMoveSpeed(text);

      for(int i = 0; i < bagFlags.length; ++i) {
         bagFlags[i] = false;
      }

      flushFrame();
      bagFlags[0] = true;
      // -99 means no action recorded yet; queueChoice replaces it with a real action.
      this.lastEventId = -99;
      this.messages.removeAllElements();
      loadProgress = 0;

      for(int i = 0; i < softKeys.length; ++i) {
         softKeys[i] = 0;
      }

      flushFrame();
      bagPage = 1;
      slotCount = 0;
      musicVolume = 1;
      soundVolume = 1;
      startTime = 0L;
      this.choiceIdx = new int[13];
      // battleRates was just reset to 1, so the hero's speed argument equals baseDelay, which must
      // be parsed before this line.
      this.hero = new Unit(this, this.mapX, this.mapY, 0, this.baseDelay * battleRates, 1, 1, 2);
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
      this.inventory.addElement(member);
      flushFrame();
      this.introText = "";
      // Each setting is read as the text between '=' and the end of its line
      int pos = text.indexOf("=", text.indexOf("@initScence=", 0));
      // Example: for "@partySize=20\r\n" pos lands on '=' and the substring up to the CRLF is "20".
      // Every key must be present, lines must end in \r\n, and values must be plain integers, or
      // parseInt throws NumberFormatException, which nothing here catches.
      this.currentMap = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("initPlace=", 0));
      this.walkFrame = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("@maxLevel=", 0));
      // @partySize goes to Member.partySize, while this class's static partySize takes @attackMaxMan.
      Fighter.maxLevel = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("@attackMaxMan=", 0));
      partySize = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("@allAttackMaxMan=", 0));
      rowCount = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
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
      // loadMap has just set mapX and coins, so the hero's cell is copied after it returns.
      this.hero.cellX = this.mapX;
      this.hero.cellY = this.mapY;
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
      if (gameMode > 0) {
         soundPlayer.setChannel(0);
         soundPlayer.setMode(gameMode);
         soundPlayer.play();
      } else {
         soundPlayer.stop();
      }
   }

   /**
    * Empties the level collections, leaves the hero as the only unit, and reloads the menu view
    * for the scene in reset, load and refresh order. It drops the dialog box unless
    * Config.keepDialog is set, then spawns the map units.
    */
   private void prepareLevel(int scene) {
      if (this.triggers == null) {
         this.triggers = new Vector();
      } else {
         this.triggers.removeAllElements();
      }

      if (this.cardDefs != null) {
         // Each slot is nulled before the array is dropped, so the old units lose this reference
         // before System.gc runs.
         for(int i = 0; i < this.cardDefs.length; ++i) {
            this.cardDefs[i] = null;
         }
      }

      this.cardDefs = null;
      this.cardDefs = appendUnit(this.cardDefs, this.hero, true);
      this.kindList = null;
      this.itemList2 = new Vector();
      this.hero.itemsList = null;
      this.hero.owner = null;
      this.getDialogBox().resetFor(scene);
      this.getDialogBox().loadFor(scene);
      this.getDialogBox().refreshFor(scene);
      if (!GameCanvas.keepDialog) {
         this.battle = null;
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
      this.spawnCooldown = 0;
      if (this.dialogAnim != null) {
         Animation.stop(this.dialogAnim);
      }

      this.lastEventId = -99;
      chapterIndex = 0;
      flushFrame();
      this.messages.removeAllElements();
      this.dialogAnim = null;
      this.autoPlay = false;
      this.particles = null;
      flushFrame();
      if (this.battleLog != null) {
         this.battleLog.removeAllElements();
      } else {
         this.battleLog = new Vector();
      }

      this.turn = 0;
      this.round = 0;
      this.actionIndex = 0;
      // The back buffer is kept here and replaced once the new map has loaded.
      this.freeResources(false);
      releaseSprites();
      this.currentMap = scene;
      System.gc();
      if (this.triggers == null) {
         this.triggers = new Vector();
      } else {
         this.triggers.removeAllElements();
      }

      this.messageQueue.removeAllElements();
      this.animations.removeAllElements();
      this.hero.itemsList = null;
      this.hero.owner = null;
      if (this.cardDefs != null) {
         for(int i = 0; i < this.cardDefs.length; ++i) {
            this.cardDefs[i] = null;
         }
      }

      this.cardDefs = null;
      System.gc();
      // The hero is always the first unit; buildEnemies appends the map units after it.
      this.cardDefs = appendUnit(this.cardDefs, this.hero, true);
      this.kindList = null;
      this.itemList2.removeAllElements();
      System.gc();
      this.battle = null;
      MenuView menuView;
      (menuView = this.getDialogBox()).resetFor(scene);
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
         this.tileMap.load(path);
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
         screenBuffer = Image.createImage(TileMap.tileW * this.viewCols, TileMap.tileH * this.viewRows);
         // -99 places the hero in the middle of the map
         if (startX == -99) {
            // Example: 10 columns of 16 pixels give 80 + 16 = 96; 11 columns give 88 + 16 + 8 =
            // 112.
            this.mapX = this.tileMap.cols * TileMap.tileW / 2 + TileMap.tileW;
            if (this.tileMap.cols % 2 != 0) {
               this.mapX += TileMap.tileW / 2;
            }
         } else {
            this.mapX = startX;
         }

         if (startY == -99) {
            // Example: 9 rows of 16 pixels give 72 + 8 = 80.
            this.mapY = this.tileMap.rows * TileMap.tileH / 2;
            if (this.tileMap.rows % 2 != 0) {
               this.mapY += TileMap.tileH / 2;
            }
         } else {
            this.mapY = startY;
         }

         // The camera is clamped before the tile window is derived from it.
         this.clampCamera();
         // Keep the cached tile window inside the map
         this.scrollX = this.mapX / TileMap.tileW - this.viewCols / 2;
         this.scrollY = this.mapY / TileMap.tileH - this.viewRows / 2;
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
         int viewLeft = this.mapX - tileCols * TileMap.tileW / 2;
         int viewTop = this.mapY - tileRows * TileMap.tileH / 2;
         // There are three cases: near the left edge, near the right edge, and the middle. With
         // scrollX 0 the whole map is centred, because >> binds looser than minus. Example: a
         // width of 240 and 12 columns of 16 pixels give (240 - 192) >> 1 = 24.
         if (viewLeft <= TileMap.tileW) {
            if (this.scrollX == 0) {
               this.targetX = GameCanvas.viewWidth - this.tileMap.cols * TileMap.tileW >> 1;
            } else {
               this.targetX = -1 * (tileCols * TileMap.tileW - ((Displayable)screen).getWidth()) / 2;
            }
         } else if (viewLeft >= this.tileMap.cols * TileMap.tileW - tileCols * TileMap.tileW - TileMap.tileW) {
            this.targetX = -1 * (this.viewCols * TileMap.tileW - GameCanvas.viewWidth - (tileCols * TileMap.tileW - GameCanvas.viewWidth) / 2);
         } else {
            // Example: viewCols 12, 16-pixel tiles and a width of 176 give -((192 - 176) >> 1) =
            // -8. An odd viewCols adds half a tile.
            this.targetX = -1 * (this.viewCols * TileMap.tileW - GameCanvas.viewWidth >> 1);
            if (this.viewCols % 2 != 0) {
               this.targetX += TileMap.tileW / 2;
            }
         }

         // Same three-way choice as for targetX, using rows, tileH and the view height.
         if (viewTop <= TileMap.tileH) {
            if (this.scrollY == 0) {
               this.targetY = GameCanvas.viewHeight - this.tileMap.rows * TileMap.tileH >> 1;
            } else {
               this.targetY = -1 * (tileRows * TileMap.tileH - ((Displayable)screen).getHeight()) / 2;
            }
         } else if (viewTop >= this.tileMap.rows * TileMap.tileH - tileRows * TileMap.tileH - TileMap.tileH) {
            this.targetY = -1 * (this.viewRows * TileMap.tileH - GameCanvas.viewHeight - (tileRows * TileMap.tileH - GameCanvas.viewHeight) / 2);
         } else {
            this.targetY = -1 * (this.viewRows * TileMap.tileH - GameCanvas.viewHeight >> 1);
            if (this.viewRows % 2 != 0) {
               this.targetY += TileMap.tileH / 2;
            }
         }
      } catch (Exception e) {
         System.out.println(e.toString());
      }

      flushFrame();
      this.buildEnemies();
      flushFrame();
      this.battle = null;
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
      this.hero.queue.removeAllElements();
      int followerCount = this.effects2.size();
      flushFrame();

      // Followers start on the hero's position and facing
      for(int i = 0; i < followerCount; ++i) {
         Unit follower = (Unit)this.effects2.elementAt(i);
         follower.queue.removeAllElements();
         follower.cellX = this.mapX;
         follower.cellY = this.mapY;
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

      for(byte layer = 0; layer < this.tileMap.spawns.length; ++layer) {
         int count = this.tileMap.spawns[layer].length;

         for(int index = 0; index < count; ++index) {
            Spawn spawn = this.tileMap.spawns[layer][index];

            // The first script whose id matches the spawn is used.
            for(byte s = 0; s < this.tileMap.scripts.length; ++s) {
               if (this.tileMap.scripts[s].id == spawn.spawnId) {
                  script = this.tileMap.scripts[s];
                  break;
               }
            }

            // The arguments are "sprite,trigger", for example "7,3" gives sprite 7 and triggerId
            // 3; both parts must be integers.
            String args = script.entries[0].argsText;
            int sprite = Integer.parseInt(args.substring(0, args.indexOf(",", 0)));
            Unit npc;
            (npc = new Unit(this, alignX(spawn.tileX), alignY(spawn.tileY), 0, 4, sprite, index + 500, 1)).position = new int[]{alignX(spawn.tileX), alignY(spawn.tileY)};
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
               Effect2 trigger = new Effect2(22, 2, alignX(-1), alignY(-1), npc);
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

            this.cardDefs = appendUnit(this.cardDefs, npc, true);
         }
      }
   }

   /**
    * Records the action and resets bonus to 1 and bonusTimer to 0. It queues the pair {action, 0}
    * in messages, which initGame and loadMap clear.
    */
   public final void queueChoice(int action) {
      this.bonus = 1;
      this.bonusTimer = 0;
      this.lastEventId = action;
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
         if (pendingCommand != null) {
            // The next event list is taken from the highlighted choice before the dialog is
            // released and cleared, then it becomes visibleNpcs.
            Vector next = ((Dialog)pendingCommand).chooser.list(((Dialog)pendingCommand).choices[this.inputIndex]);
            releaseDialog(pendingCommand);
            clearAll();
            this.visibleNpcs = next;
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
            // noticeId. It releases any revive target, setting healAmount to -1 when nothing
            // is pending, and passes the last choice on to Stage.handler.
            this.darkened = false;
            ShopMenu.drawingEnabled = false;
            screenState = noticeId;
            ShopMenu.armorBought = false;
            ShopMenu.purchaseDone = false;
            ShopMenu.soulPackBought = false;
            ShopMenu.dialogOpen = false;
            if (ShopMenu.reviveTarget != null) {
               Fighter.release(ShopMenu.reviveTarget);
               if (!hasPending(true)) {
                  this.healAmount = -1;
               }
            }

            ShopMenu.teamFull = false;
            ShopMenu.reviveTarget = null;
            if (ShopMenu.lastChoice != -1) {
               Resources handler = Resources.handler;
               int choice = ShopMenu.lastChoice;
               int scene = this.currentMap;
               handler.setChoice(choice);
            }

            ShopMenu.lastChoice = -1;
            ShopMenu.confirmed = false;
            // The queued state is applied after the shop reset, so it overrides the noticeId
            // restore above.
            if (this.flashColor != -1) {
               screenState = this.flashColor;
               this.flashColor = -1;
            }
            break;
         case -6:
         case -5:
         case 53:
            ShopMenu.drawingEnabled = false;
            // While evolving, a confirm key only ends evolving and does not dispatch on
            // noticeId.
            if (this.darkened) {
               this.darkened = false;
               this.markCompleted(key);
               break;
            }

            screenState = noticeId;
            bagsLoaded = true;
            // noticeId decides the handler. Some cases call markCompleted after handling and
            // others return without it.
            switch(noticeId) {
            case 2:
               this.handleKey(42, this.hero);
               this.markCompleted(key);
               return;
            case 13:
               this.handleSkillSwap(key);
               this.markCompleted(key);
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
               this.markCompleted(key);
               return;
            case 29:
            case 30:
               this.handleSubMenuKey(key);
               return;
            case 35:
               this.getSubScreen();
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
               if (this.flashColor != -1) {
                  screenState = this.flashColor;
                  this.flashColor = -1;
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
            // Scrolls wrap within musicNames; a null musicNames leaves dialogTimer unchanged.
            if (musicNames != null && ++dialogTimer > musicNames.length - 1) {
               dialogTimer = 0;
            }
            break;
         case -1:
         case 50:
            if (musicNames != null && --dialogTimer < 0) {
               dialogTimer = musicNames.length - 1;
            }
         }

      }
   }

}
