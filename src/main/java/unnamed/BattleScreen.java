/*
 * runs a turn-based battle over state held in game. update first steps the running script command,
 * then the turn state machine in game.turn. the three key handlers turn menu, skill and picker
 * choices into Action objects appended to game.actionQueue, and update under turn 2 removes them
 * one at a time and passes each to a Fighter apply method. when the queue is empty, updateEffects
 * decides which side moves next, ticks lasting effects and builds one enemy action per call from
 * random rolls and SkillText values. paintBattle draws from the same fields and writes back drawn
 * positions (posX, creatureX, timerA, timerB, timerC) that the cursor and HP bar code read in the
 * same paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * draws the battle field and runs its turn loop. partyMembers form the left row (facing -1) and
 * enemies the right row (facing 1). game.turn drives the flow: 0 starts a round, 8 slides the
 * field in, 1 waits for the player's command, 9 slides it out and then jumps to game.bonus, 2
 * resolves queued actions, 10 ticks the winners, 11 plays the round banner
 */
public class BattleScreen {
   /**
    * the shared battle state. every method here reads and writes its fields (turn, round, rows,
    * queues, selection) and calls its helpers, so this object must be set before any method runs.
    */
   GameScreen game;
   /**
    * read only by the special command in handleKey, which checks its canPurchase flag.
    */
   private GameCanvas screen;
   /**
    * banner position in px while phases 1 and 3 slide the portrait. in phase 2 it counts hold
    * updates from 0 up to 10. update resets it between phases, and the start of a banner sets it
    * to -50.
    */
   private int slideOffset;
   /**
    * box for type 4 script commands. entries 0 to 3 are the x, y, width and height drawn now, and
    * entries 4 to 7 the goal that update eases toward. it must hold eight entries before a type 4
    * command runs.
    */
   int[] rect;
   /**
    * shared by two paths. type 5 script commands wait until it is 0 or below, handleKey lowers it
    * by one per command-menu opening down to -10, and the enemy heal rule in updateEffects applies
    * only while it is exactly -1.
    */
   int counter;
   /**
    * easing steps left for the type 4 box. update closes 1/steps of each gap per call, snaps to
    * the goal at 1 and starts the next command at 0.
    */
   int steps;
   /**
    * banner stage while turn is 11: 0 idle, 1 slide in, 2 hold, 3 slide out
    */
   private int phase;
   /**
    * the speed lines drawn behind the banner while phase is above 0: x, y, length, colour and the
    * px each moves left per paint. made when the banner starts
    */
   private int[][] speedLines;
   /**
    * arrowUpAnim sequence played over the field, or -1 for none. when it ends, 1 calls onBattleLost and
    * any other value calls onBattleWon
    */
   byte overlayType;
   /**
    * animation loaded by startMagicAnim and drawn by paintFlash at overlayFrame. it is null until
    * startMagicAnim runs.
    */
   Animation overlayAnim;
   /**
    * frame of overlayAnim that paintFlash draws. it starts at 0 here and is not advanced by the
    * code in this class.
    */
   int overlayFrame;

   /**
    * sets the script and overlay defaults: five easing steps for a type 4 box, overlayType -1 so
    * no overlay plays, and slideOffset 0 with the banner idle.
    */
   public BattleScreen(GameScreen game, GameCanvas screen) {
      this.steps = 5;
      this.counter = 0;
      this.overlayType = -1;
      this.overlayFrame = 0;
      this.game = game;
      this.screen = screen;
      this.slideOffset = 0;
   }

   /**
    * paints both rows, then the cursor or banner for the current turn, floating numbers, the
    * one-frame flash, command panels and the overlay, in that order so later layers cover earlier
    * ones
    */
   final void paintBattle(Graphics graphics) {
      // restored only at the end of the turn 1 command branch. the other branches set their own
      // colours and restore them locally.
      int savedColor = graphics.getColor();
      // field height feeds the row spacing: 135 on short screens and 260 on tall ones while
      // choosing a command. outside turn 1, short screens use their whole height
      int fieldHeight = 135;
      if (GameCanvas.screenHeight > 300) {
         fieldHeight = 260;
      }

      if (this.game.turn != 1) {
         if (GameCanvas.screenHeight < 300) {
            fieldHeight = GameCanvas.screenHeight;
            // while the field slides (turns 8 and 9), short screens shrink the field by speedY,
            // which packs the rows closer. e.g. height 240 with speedY 60 gives 180, so with three
            // members rowGap is 180 / 3 - 20 = 40.
            if (this.game.turn == 8 || this.game.turn == 9) {
               fieldHeight = GameCanvas.screenHeight - this.game.speedY;
            }
         } else {
            fieldHeight = 260;
         }
      }

      // statusY anchors the left row's x, and rightX mirrors it from the right edge, e.g. width
      // 240 and statusY 40 give leftX 40 and rightX 200.
      int leftX = this.game.statusY;
      int leftTop = 20;
      if (GameCanvas.screenHeight > 300) {
         // tall screens push both rows lower. with fieldHeight 260 the top row sits at 65 + 52 =
         // 117.
         leftTop = 65 + fieldHeight / 5;
      }

      int rowGap;
      // the row gap is the field split over partySize rows less 20, and any gap above 60 drops to
      // 40, not to 60. e.g. 260 / 3 - 20 = 66 becomes 40, while 260 / 4 - 20 = 45 stays. partySize
      // must be positive
      if ((rowGap = fieldHeight / GameScreen.partySize - 20) > 60) {
         rowGap = 40;
      }

      if (GameScreen.partySize <= 2) {
         // with one or two members the rows shift 30 px lower so they do not bunch near the top.
         leftTop += 30;
      }

      int rightX = GameCanvas.screenWidth - this.game.statusY;
      int rightTop = leftTop;
      // with no background image and no banner running, uiImages[4] is tiled in 40 px cells. the +
      // 1 covers a partial last cell, e.g. width 240 gives seven columns reaching x 280. each such
      // frame also lowers game.phase by one until it reaches 0.
      if (Resources.background == null && this.phase == 0) {
         if (this.game.phase > 0) {
            this.game.phase--;
         }

         for (byte col = 0; col < GameCanvas.screenWidth / 40 + 1; col++) {
            for (byte row = 0; row < GameCanvas.screenHeight / 40 + 1; row++) {
               graphics.drawImage(GameScreen.uiImages[4], col * 40, row * 40, 0);
            }
         }
      }

      // draw order decides which row overlaps the other. when the current hero is in state 10, 1
      // or 6, enemies are drawn first and the left row covers them. otherwise the left row is
      // drawn first. each branch records the same positions, so only the overlap differs.
      if (this.game.currentHero != null && (this.game.currentHero.state == 10 || this.game.currentHero.state == 1 || this.game.currentHero.state == 6)) {
         for (int n = 0; n < this.game.enemies.length; n++) {
            if (this.game.enemies[n] != null) {
               // the unit is drawn at its slot plus a moving offset (memberMp minus
               // memberMaxMp). posX and posY keep the slot without memberMaxMp, 5 px above the
               // drawn baseline
               Fighter.drawMember(this.game.enemies[n], graphics, Fighter.animationFor(this.game.enemies[n].kind, this.game), rightX + this.game.memberMp[n] - this.game.memberMaxMp[n], rightTop + rowGap * n + 50, 1);
               // width and height are taken from the size of the unit's current row and frame on
               // every paint, so they follow the animation as it changes.
               this.game.enemies[n].width = Animation.frameSize(Fighter.animationFor(this.game.enemies[n].kind, this.game), this.game.enemies[n].animRow, this.game.enemies[n].animFrame)[0];
               this.game.enemies[n].height = Animation.frameSize(Fighter.animationFor(this.game.enemies[n].kind, this.game), this.game.enemies[n].animRow, this.game.enemies[n].animFrame)[1];
               this.game.enemies[n].posX = rightX + this.game.memberMp[n];
               this.game.enemies[n].posY = rightTop + rowGap * n + 45;
               // timerB and timerC record where the selected target was actually drawn. the cursor
               // code below reads timerB in the same frame, so this must run first
               if (this.game.enemies[n] == this.game.currentTarget) {
                  this.game.timerB = rightX + this.game.memberMp[n] - this.game.memberMaxMp[n];
                  this.game.timerC = rightTop + rowGap * n + 50;
               }
            }
         }

         for (int n = 0; n < this.game.partyMembers.length; n++) {
            if (this.game.partyMembers[n] != null) {
               // left-row units face -1 and are drawn at leftX - memberHp + memberMaxHp, the
               // mirror of the enemy offset. posX leaves out memberMaxHp, as on the right row.
               Fighter.drawMember(this.game.partyMembers[n], graphics, Fighter.animationFor(this.game.partyMembers[n].kind, this.game), leftX - this.game.memberHp[n] + this.game.memberMaxHp[n], leftTop + rowGap * n + 50, -1);
               this.game.partyMembers[n].width = Animation.frameSize(Fighter.animationFor(this.game.partyMembers[n].kind, this.game), this.game.partyMembers[n].animRow, this.game.partyMembers[n].animFrame)[0];
               this.game.partyMembers[n].height = Animation.frameSize(Fighter.animationFor(this.game.partyMembers[n].kind, this.game), this.game.partyMembers[n].animRow, this.game.partyMembers[n].animFrame)[1];
               this.game.partyMembers[n].posX = leftX - this.game.memberHp[n];
               this.game.partyMembers[n].posY = leftTop + rowGap * n + 45;
               // creatureX and timerA record where the current creature was drawn. drawHpBar
               // for the left row reads creatureX
               if (this.game.partyMembers[n] == this.game.currentHero) {
                  this.game.creatureX = leftX - this.game.memberHp[n] + this.game.memberMaxHp[n];
                  this.game.timerA = leftTop + rowGap * n + 50;
               }
            }
         }

         // a state 6 unit's view is drawn after both rows so it lies above every unit.
         if (this.game.currentHero != null && this.game.currentHero.state == 6 && this.game.currentHero.view != null) {
            this.game.currentHero.view.draw(graphics);
         }

         if (this.game.currentTarget != null && this.game.currentTarget.state == 6 && this.game.currentTarget.view != null) {
            this.game.currentTarget.view.draw(graphics);
         }
      } else {
         // same work as the branch above with the rows swapped, so enemies end up on top.
         for (int n = 0; n < this.game.partyMembers.length; n++) {
            if (this.game.partyMembers[n] != null) {
               Fighter.drawMember(this.game.partyMembers[n], graphics, Fighter.animationFor(this.game.partyMembers[n].kind, this.game), leftX - this.game.memberHp[n] + this.game.memberMaxHp[n], leftTop + rowGap * n + 50, -1);
               this.game.partyMembers[n].width = Animation.frameSize(Fighter.animationFor(this.game.partyMembers[n].kind, this.game), this.game.partyMembers[n].animRow, this.game.partyMembers[n].animFrame)[0];
               this.game.partyMembers[n].height = Animation.frameSize(Fighter.animationFor(this.game.partyMembers[n].kind, this.game), this.game.partyMembers[n].animRow, this.game.partyMembers[n].animFrame)[1];
               this.game.partyMembers[n].posX = leftX - this.game.memberHp[n];
               this.game.partyMembers[n].posY = leftTop + rowGap * n + 45;
               if (this.game.partyMembers[n] == this.game.currentHero) {
                  this.game.creatureX = leftX - this.game.memberHp[n] + this.game.memberMaxHp[n];
                  this.game.timerA = leftTop + rowGap * n + 50;
               }
            }
         }

         for (int n = 0; n < this.game.enemies.length; n++) {
            if (this.game.enemies[n] != null) {
               Fighter.drawMember(this.game.enemies[n], graphics, Fighter.animationFor(this.game.enemies[n].kind, this.game), rightX + this.game.memberMp[n] - this.game.memberMaxMp[n], rightTop + rowGap * n + 50, 1);
               this.game.enemies[n].width = Animation.frameSize(Fighter.animationFor(this.game.enemies[n].kind, this.game), this.game.enemies[n].animRow, this.game.enemies[n].animFrame)[0];
               this.game.enemies[n].height = Animation.frameSize(Fighter.animationFor(this.game.enemies[n].kind, this.game), this.game.enemies[n].animRow, this.game.enemies[n].animFrame)[1];
               this.game.enemies[n].posX = (n % 3 == 0 ? rightX : rightX) + this.game.memberMp[n];
               this.game.enemies[n].posY = rightTop + rowGap * n + 45;
               if (this.game.enemies[n] == this.game.currentTarget) {
                  this.game.timerB = rightX + this.game.memberMp[n] - this.game.memberMaxMp[n];
                  this.game.timerC = rightTop + rowGap * n + 50;
               }
            }
         }

         if (this.game.currentHero != null && this.game.currentHero.state == 6 && this.game.currentHero.view != null) {
            this.game.currentHero.view.draw(graphics);
         }

         if (this.game.currentTarget != null && this.game.currentTarget.state == 6 && this.game.currentTarget.view != null) {
            this.game.currentTarget.view.draw(graphics);
         }
      }

      // turn 1 paints the selection cursor. screenState 88 is the target picker that
      // selectTarget opens. any other state shows the command cursor on round
      if (this.game.turn == 1) {
         if (GameScreen.screenState == 88) {
            // allyTarget false picks from partyMembers (left row) and true from enemies (right row).
            // the early returns skip the floating numbers, flash, command panels and overlay for
            // this frame
            if (!this.game.allyTarget) {
               // cursor sits 10 px above the middle of the highlighted unit's current frame, e.g.
               // a 40 px frame in slot 1 with leftTop 20 and rowGap 45 gives 20 + 45 + 50 - 20 -
               // 10 = 85.
               int[] size = Animation.frameSize(Fighter.animationFor(this.game.partyMembers[this.game.targetSlot].kind, this.game), this.game.partyMembers[this.game.targetSlot].animRow, this.game.partyMembers[this.game.targetSlot].animFrame);
               int cursorX = leftX + 15;
               int cursorY = leftTop + rowGap * this.game.targetSlot + 50 - size[1] / 2 - 10;
               Drawing.drawRegion(graphics, GameScreen.cursorImage, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 2, cursorX, cursorY, 0);
               // the bar is placed 15 px left of creatureX, at the top of the frame (baseline less
               // frame height).
               this.game.drawHpBar(graphics, this.game.partyMembers[this.game.targetSlot], this.game.creatureX - 15, leftTop + rowGap * this.game.targetSlot + 50 - size[1]);
               this.game.drawUnitPanel(graphics, this.game.partyMembers[this.game.targetSlot], -1);
               if (this.game.partyMembers[this.game.targetSlot] != null) {
                  this.game.drawUnitPanel(graphics, this.game.partyMembers[this.game.targetSlot], -1);
               }

               return;
            }

            int[] size = Animation.frameSize(Fighter.animationFor(this.game.enemies[this.game.targetSlot].kind, this.game), this.game.enemies[this.game.targetSlot].animRow, this.game.enemies[this.game.targetSlot].animFrame);
            int cursorX = rightX - 15 - 20;
            int cursorY = rightTop + rowGap * this.game.targetSlot + 50 - size[1] / 2 - 10;
            // the right-row cursor bobs: globalTick / 6 % 2 << 1 is 0 for six ticks and 2 for the
            // next six, e.g. ticks 0-5 give 0 and 6-11 give 2
            Drawing.drawRegion(graphics, GameScreen.cursorImage, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), 0, cursorX - (GameScreen.globalTick / 6 % 2 << 1), cursorY, 0);
            // timerB was written by the enemy drawing loop earlier in this paint for
            // currentTarget, and the bar sits 15 px left of it.
            this.game.drawHpBar(graphics, this.game.enemies[this.game.targetSlot], this.game.timerB - 15, rightTop + rowGap * this.game.targetSlot + 50 - size[1]);
            this.game.drawUnitPanel(graphics, this.game.enemies[this.game.targetSlot], 1);
            if (this.game.enemies[this.game.targetSlot] != null) {
               this.game.drawUnitPanel(graphics, this.game.enemies[this.game.targetSlot], 1);
            }

            return;
         }

         int side;
         Fighter unit;
         int[] size;
         // round covers both rows in one index. below partySize it is a partyMembers slot, and from
         // partySize on it is an enemies slot, e.g. partySize 3 and round 4 mean enemies[1].
         // the slot must hold a unit
         if (this.game.round < GameScreen.partySize) {
            side = -1;
            // both branches fetch the animation and the current frame size of the unit under the
            // cursor, and the size centres the cursor on it below.
            Animation anim = Fighter.animationFor(this.game.partyMembers[this.game.round].kind, this.game);
            unit = this.game.partyMembers[this.game.round];
            size = Animation.frameSize(anim, unit.animRow, unit.animFrame);
         } else {
            side = 1;
            Animation anim = Fighter.animationFor(this.game.enemies[this.game.round - GameScreen.partySize].kind, this.game);
            unit = this.game.enemies[this.game.round - GameScreen.partySize];
            size = Animation.frameSize(anim, unit.animRow, unit.animFrame);
         }

         int cursorX;
         int cursorY;
         int transform;
         if (this.game.round < GameScreen.partySize) {
            // the cursor stops bobbing while the command menu is open (commandMenuOpen)
            cursorX = leftX + 10 + (!this.game.commandMenuOpen ? GameScreen.globalTick / 6 % 2 << 1 : 0);
            cursorY = leftTop + rowGap * this.game.round + 50 - size[1] / 2 - 10;
            transform = 2;
         } else {
            // the right-row cursor sits 25 px left of rightX and bobs leftward, mirroring the
            // left-row one, which bobs rightward.
            cursorX = rightX - 15 - 10 - (!this.game.commandMenuOpen ? GameScreen.globalTick / 6 % 2 << 1 : 0);
            cursorY = rightTop + rowGap * this.game.round + 50 - size[1] / 2 - 10;
            transform = 0;
         }

         // transform 2 for the left row and 0 for the right row turn the same cursor image toward
         // each row.
         Drawing.drawRegion(graphics, GameScreen.cursorImage, 0, 0, GameScreen.cursorImage.getWidth(), GameScreen.cursorImage.getHeight(), transform, cursorX, cursorY, 0);
         if (this.game.round < GameScreen.partySize && this.game.commandMenuOpen) {
            // buttons 0-4 sit at the centre, left, right, below and above. each is 42 px, so
            // neighbours touch. the highlighted one uses the second 42 px cell of uiImages[5].
            // commandIndex 5 has no button. it animates arrowRightAnim, drawn on the top button's row,
            // three frames at one frame per three ticks
            if (this.overlayType < 0) {
               // command ring around the screen centre
               int centerX = GameCanvas.screenWidth >> 1;
               int centerY = GameCanvas.screenHeight >> 1;
               // e.g. centre 120,160 puts the centre button at 99,139, the left one at 57,139 and
               // the top one at 99,97.
               int[][] buttons = {{centerX - 21, centerY - 21}, {centerX - 63, centerY - 21}, {centerX + 21, centerY - 21},
                     {centerX - 21, centerY + 21}, {centerX - 21, centerY - 63}};
               // ring frame. the whole of uiImages[9] is drawn at the top-left corner, and its 25
               // x 26 corner region is repeated at the top-right, bottom-right and bottom-left
               // corners with transforms 2, 3 and 6.
               graphics.drawImage(GameScreen.uiImages[9], centerX - 45, centerY - 45, 0);
               Drawing.drawRegion(graphics, GameScreen.uiImages[9], 0, 0, 25, 26, 2, centerX + 20, centerY - 45, 0);
               Drawing.drawRegion(graphics, GameScreen.uiImages[9], 0, 0, 25, 26, 3, centerX + 20, centerY + 20, 0);
               Drawing.drawRegion(graphics, GameScreen.uiImages[9], 0, 0, 25, 26, 6, centerX - 45, centerY + 20, 0);

               for (byte button = 0; button < buttons.length; button++) {
                  Drawing.drawRegion(graphics, GameScreen.uiImages[5], button == this.game.commandIndex ? 42 : 0, 0, 42, 42, 0, buttons[button][0], buttons[button][1], 0);
                  // each button's icon is frame number button of uiImages[6], a 25 x 17 cell
                  // placed 8 px in and 12 px down inside the button.
                  Drawing.drawFrame(graphics, GameScreen.uiImages[6], buttons[button][0] + 8, buttons[button][1] + 12, 25, 17, button);
               }

               int frame = 0;
               if (this.game.commandIndex == 5) {
                  frame = GameScreen.globalTick / 3 % 3;
               }

               // drawn at the top button's row above the centre. frame stays 0 unless commandIndex
               // is 5.
               Animation.draw(this.game.arrowRightAnim, graphics, centerX, centerY - 63, 0, frame, false);
            }
         }

         // the unit panel shows the unit under the cursor, on its own side.
         this.game.drawUnitPanel(graphics, unit, side);
         graphics.setColor(savedColor);
      } else if (this.game.turn != 8 && this.game.turn != 9 && this.game.turn == 11) {
         // shift binds looser than subtraction, so this is (screenHeight - 70) / 2, the top of a
         // 70 px band centred on the screen, e.g. height 320 gives 125.
         int bandTop = GameCanvas.screenHeight - 70 >> 1;
         if (this.phase > 0) {
            // lines move left by their speed on each paint, not each update. one that has left the
            // screen entirely comes back 0 to 69 px past the right edge at a new random height.
            for (int n = 0; n < this.speedLines.length; n++) {
               graphics.setColor(this.speedLines[n][3]);
               graphics.drawLine(this.speedLines[n][0], this.speedLines[n][1], this.speedLines[n][0] + this.speedLines[n][2], this.speedLines[n][1]);
               this.speedLines[n][0] -= this.speedLines[n][4];
               if (this.speedLines[n][0] + this.speedLines[n][2] < 0) {
                  this.speedLines[n][0] = Drawing.randomInt(GameScreen.random, 70) + GameCanvas.screenWidth;
                  this.speedLines[n][1] = Drawing.randomInt(GameScreen.random, GameCanvas.screenHeight);
               }
            }
         }

         // limits the portrait drawing that follows to the 70 px band.
         graphics.setClip(0, GameCanvas.screenHeight - 70 >> 1, GameCanvas.screenWidth, 70);
         // phases 1 and 3 slide portraitAnims[0] across at slideOffset. phase 2 holds animation 25 at
         // the centre
         if (this.phase != 2 && this.phase > 0) {
            Animation.draw(this.game.portraitAnims[0], graphics, this.slideOffset, bandTop - 40, 0, 0, false);
         } else if (this.phase == 2) {
            Animation.draw(Fighter.animationFor(25, this.game), graphics, GameCanvas.screenWidth >> 1, bandTop - 40, 0, 0, false);
         }
      }

      // floating numbers for every unit, anchored at its row baseline. paintDamageTexts also ages
      // and removes them, so this runs on every paint that reaches it.
      for (byte n = 0; n < this.game.partyMembers.length; n++) {
         if (this.game.partyMembers[n] != null) {
            this.paintDamageTexts(graphics, this.game.partyMembers[n], leftTop + rowGap * n + 50, Fighter.animationFor(this.game.partyMembers[n].kind, this.game), -1);
         }
      }

      for (byte n = 0; n < this.game.enemies.length; n++) {
         if (this.game.enemies[n] != null) {
            this.paintDamageTexts(graphics, this.game.enemies[n], rightTop + rowGap * n + 50, Fighter.animationFor(this.game.enemies[n].kind, this.game), 1);
         }
      }

      // transition[0] set to 1 requests a one-paint burst of 20 white triangles, spikes mirrored
      // in all four directions that point toward x,y. the flag and the point are zeroed
      // afterwards, so the next paint skips it until it is set again.
      if (Fighter.transition[0] == 1) {
         int x = Fighter.transition[1];
         int y = Fighter.transition[2];
         int color = graphics.getColor();
         graphics.setColor(16777215);
         graphics.fillTriangle(x - 56, y - 320, x - 45, y - 320, x - 12, y - 71);
         graphics.fillTriangle(x + 56, y - 320, x + 45, y - 320, x + 12, y - 71);
         graphics.fillTriangle(x - 56, y + 320, x - 45, y + 320, x - 12, y + 71);
         graphics.fillTriangle(x + 56, y + 320, x + 45, y + 320, x + 12, y + 71);
         graphics.fillTriangle(x - 196, y - 320, x - 130, y - 320, x - 24, y - 49);
         graphics.fillTriangle(x + 196, y - 320, x + 130, y - 320, x + 24, y - 49);
         graphics.fillTriangle(x - 196, y + 320, x - 130, y + 320, x - 24, y + 49);
         graphics.fillTriangle(x + 196, y + 320, x + 130, y + 320, x + 24, y + 49);
         graphics.fillTriangle(x - 240, y - 235, x - 240, y - 249, x - 61, y - 61);
         graphics.fillTriangle(x + 240, y - 235, x + 240, y - 249, x + 61, y - 61);
         graphics.fillTriangle(x - 240, y + 235, x - 240, y + 249, x - 61, y + 61);
         graphics.fillTriangle(x + 240, y + 235, x + 240, y + 249, x + 61, y + 61);
         graphics.fillTriangle(x - 240, y - 108, x - 240, y - 150, x - 48, y - 24);
         graphics.fillTriangle(x + 240, y - 108, x + 240, y - 150, x + 48, y - 24);
         graphics.fillTriangle(x - 240, y + 108, x - 240, y + 150, x - 48, y + 24);
         graphics.fillTriangle(x + 240, y + 108, x + 240, y + 150, x + 48, y + 24);
         graphics.fillTriangle(x - 240, y - 34, x - 240, y - 41, x - 76, y - 12);
         graphics.fillTriangle(x + 240, y - 34, x + 240, y - 41, x + 76, y - 12);
         graphics.fillTriangle(x - 240, y + 34, x - 240, y + 41, x - 76, y + 12);
         graphics.fillTriangle(x + 240, y + 34, x + 240, y + 41, x + 76, y + 12);
         graphics.setColor(color);
         Fighter.transition[0] = 0;
         Fighter.transition[1] = 0;
         Fighter.transition[2] = 0;
      }

      if (GameScreen.speechLines != null) {
         // a bottom bar is drawn whenever speechLines holds text, independent of the turn.
         this.game.drawBottomBar(graphics);
      }

      if (this.game.currentEvent != null) {
         int color = graphics.getColor();
         // currentEvent is the running script command. types 1 and 2 show a caption panel, type 4 the
         // red box that update eases, and other types draw nothing
         switch (this.game.currentEvent.type) {
            case 1:
               if (this.game.speechText != null) {
                  // caption panel hugs the text with 20 px padding each side, e.g. text 100 px
                  // wide on a 240 px screen gives x = (240 - 100 - 40) / 2 = 50.
                  int x = (GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.game.speechText) - 40) / 2;
                  GameScreen.drawTiledPanel(graphics, x, 70, GameCanvas.font.stringWidth(this.game.speechText) + 40, GameCanvas.font.getHeight() + 10);
                  graphics.setColor(8279354);
                  graphics.drawString(this.game.speechText, x + 20, 75, 0);
                  graphics.setColor(color);
               }
               break;
            case 2:
               graphics.setColor(8279354);
               // the prompt panel spans the screen less 50 px each side, and the text inside is
               // centred on the full screen width.
               GameScreen.drawTiledPanel(graphics, 50, 50, GameCanvas.screenWidth - 100, GameCanvas.font.getHeight() + 10);
               graphics.drawString(this.game.promptText, (GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.game.promptText)) / 2, 55, 0);
               graphics.setColor(color);
               break;
            case 4:
               graphics.setColor(16711680);
               // three nested outlines, each 1 px further in and 2 px smaller, form a 3 px red
               // border around rect.
               graphics.drawRoundRect(this.rect[0], this.rect[1], this.rect[2], this.rect[3], 5, 5);
               graphics.drawRoundRect(this.rect[0] + 1, this.rect[1] + 1, this.rect[2] - 2, this.rect[3] - 2, 5, 5);
               graphics.drawRoundRect(this.rect[0] + 2, this.rect[1] + 2, this.rect[2] - 4, this.rect[3] - 4, 5, 5);
               graphics.setColor(color);
               break;
            default:
               graphics.setColor(color);
               break;
         }
      }

      if (this.overlayType >= 0) {
         // the overlay advances only on frames where globalTick is even, so a 12-frame sequence
         // lasts about 24 frames. stepCount is static and is zeroed here when the sequence ends
         Animation.draw(this.game.arrowUpAnim, graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, this.overlayType, GameScreen.stepCount, false);
         if (GameScreen.globalTick % 2 == 0) {
            GameScreen.stepCount++;
         }

         // the sequence ends once stepCount reaches the frame count of the overlayType row. only
         // overlay 1 leads to onBattleLost, and overlays 0 and 2 lead to onBattleWon.
         if (GameScreen.stepCount >= Animation.frameCount(this.game.arrowUpAnim, this.overlayType)) {
            if (this.overlayType == 1) {
               this.game.onBattleLost();
            } else {
               this.game.onBattleWon();
            }

            // overlayType, chargeLevel and stepCount are reset together, so the next overlay
            // starts from its first frame
            this.overlayType = -1;
            this.game.chargeLevel = 0;
            GameScreen.stepCount = 0;
         }
      }
   }

   /**
    * draws and ages the floating numbers of one unit. side 1 right-aligns them at the screen's
    * right edge and side -1 puts them at x 5, both at the top of the unit's current frame. only
    * one number is drawn while the second trails the first by under 10 timer ticks: the method
    * returns at the second entry and leaves it and later ones untouched for this frame. an entry
    * lives while its timer is below 10 and is removed from the vector once it reaches 10.
    */
   private void paintDamageTexts(Graphics graphics, Fighter unit, int baseY, Animation anim, int side) {
      new DamageText();
      // right-row numbers are right-aligned at 15 px per character. a digit is appended to
      // non-negative values so they take the same width as a signed one, e.g. -35 ("-35") and 35
      // ("351") both give x = screenWidth - 35
      if (side == 1) {
         for (byte n = 0; n < unit.damageTexts.size(); n++) {
            DamageText text = (DamageText) unit.damageTexts.elementAt(n);
            if (n == 1 && ((DamageText) unit.damageTexts.elementAt(0)).timer - text.timer < 10) {
               return;
            }

            if (text.timer < 10) {
               // the digit count sets the x, so each extra digit moves the number 15 px further
               // left.
               String digits = "" + text.value;
               if (text.value >= 0) {
                  digits = digits + 1;
               }

               this.paintNumber(graphics, text.value, GameCanvas.screenWidth - 15 * (digits.length() - 1) - 5, baseY - Animation.frameSize(anim, unit.animRow, unit.animFrame)[1], text.timer, text.critical, text.heal);
            } else {
               unit.damageTexts.removeElementAt(n);
            }

            text.update();
         }

         return;
      }

      // left-row numbers start at x 5 whatever their width, so the width is not needed here.
      for (byte n = 0; n < unit.damageTexts.size(); n++) {
         DamageText text = (DamageText) unit.damageTexts.elementAt(n);
         if (n == 1 && ((DamageText) unit.damageTexts.elementAt(0)).timer - text.timer < 10) {
            return;
         }

         if (text.timer < 10) {
            String digits = "" + text.value;
            if (text.value >= 0) {
               new StringBuffer().append(digits).append(1).toString();
            }

            this.paintNumber(graphics, text.value, 5, baseY - Animation.frameSize(anim, unit.animRow, unit.animFrame)[1], text.timer, text.critical, text.heal);
         } else {
            unit.damageTexts.removeElementAt(n);
         }

         text.update();
      }
   }

   /**
    * the glyph sheets store digits in the order 1 to 9 then 0, so 0 maps to column 9 and every
    * other digit to digit - 1. the sign is not drawn; the row colour carries it. timers 0 to 2 use
    * the 12x17 sheet faceImages[0], and later ticks use the 15x20 sheet faceImages[1], lifted 3 px more.
    * e.g. -128, not critical and not a heal: row 0, columns 0, 1 and 7
    */
   private void paintNumber(Graphics graphics, long value, int x, int y, int timer, boolean critical, boolean heal) {
      int digitWidth = 12;
      int digitHeight = 17;
      int offsetY = -17;
      // from timer 3 on, the larger sheet is used and the glyphs grow from 12 x 17 to 15 x 20 px,
      // which makes the number appear to pop.
      if (timer >= 3) {
         offsetY = -20;
         digitWidth = 15;
         digitHeight = 20;
      }

      byte row;
      // row choice: critical always uses row 2. heals use row 3 when positive and row 4 otherwise.
      // other values use row 0 for zero or negative and row 1 for positive.
      if (critical) {
         row = 2;
      } else if (heal) {
         row = (byte) (value <= 0L ? 4 : 3);
      } else if (value <= 0L) {
         row = 0;
      } else {
         row = 1;
      }

      // the value's sign only picks the row. digits come from the absolute value, one glyph per
      // character.
      long abs = Math.abs(value);
      String digits = "" + abs;
      int length = digits.length();
      for (int n = 0; n < length; n++) {
         int digit;
         if ((digit = Integer.parseInt(digits.substring(n, n + 1))) == 0) {
            digit = 9;
         } else {
            digit--;
         }

         Drawing.drawRegion(graphics, this.game.faceImages[timer >= 3 ? 1 : 0], digit * digitWidth, row * digitHeight, digitWidth, digitHeight, 0, x, y + offsetY, 0);
         // glyphs are packed edge to edge, so a three-digit number is 36 px wide on the small
         // sheet and 45 px on the large one.
         x += digitWidth;
      }
   }

   /**
    * decides whether a unit may act, hold the cursor or play its idle loop. a unit with no effects
    * list can act, and one with any of effects 3, 32, 4 or 26 cannot. isTurnOver, the cursor
    * search at the start of a round and the resolver all rely on this test.
    */
   private static boolean isActionable(Fighter unit) {
      if (unit.effects == null) {
         return true;
      }
      if (!Fighter.hasEffect(unit, 3) && !Fighter.hasEffect(unit, 32) && !Fighter.hasEffect(unit, 4) && !Fighter.hasEffect(unit, 26)) {
         return true;
      }
      return false;
   }

   final void paint(Graphics graphics) {
      // the only paint entry in this class. the picker, flash and ally list have their own paint
      // methods.
      this.paintBattle(graphics);
   }

   /**
    * turn 8 grows speedY from 0 to deployCount in steps of 6, sliding the field in
    */
   private void startSlideIn() {
      // the resolver starts here when a round's queue is empty and updateEffects returns false,
      // and update starts here under turn 0.
      this.game.turn = 8;
      this.game.speedY = 0;
   }

   /**
    * from the command step the field first slides out (turn 9), then lands on game.bonus, set
    * to 2, to resolve the queue. from any other step it goes straight to 2. the parameter is not
    * read
    */
   private void endAction(int unused) {
      // only the command step slides out. other callers, such as updateEffects under turn 2, set
      // turn 2 directly, which keeps the resolver running.
      if (this.game.turn == 1) {
         this.game.turn = 9;
         this.game.speedY = this.game.deployCount;
         this.game.bonus = 2;
         return;
      }
      this.game.turn = 2;
   }

   /**
    * currentEvent and scriptWaiting are cleared first, so a null or empty commandQueue ends the script with no
    * command running. the head is removed from the list before handleEvent runs
    */
   final void nextCommand() {
      // clearing first means a command that finishes and calls this with an empty queue leaves no
      // command active and releases the frozen turn loop.
      this.game.currentEvent = null;
      this.game.scriptWaiting = false;
      if (this.game.commandQueue != null && this.game.commandQueue.size() > 0) {
         this.game.currentEvent = (Command) this.game.commandQueue.elementAt(0);
         this.game.commandQueue.removeElementAt(0);
         this.game.handleEvent(this.game.currentEvent);
      }
   }

   /**
    * per-update battle logic. the script command advances first. scriptWaiting then freezes the turn
    * loop and the idle animations until it is cleared
    */
   final void update() {
      if (this.game.currentEvent != null) {
         switch (this.game.currentEvent.type) {
            // type 0 runs the NPC dialog on every update until some other path calls nextCommand.
            case 0:
               this.game.updateNpcDialog();
               break;
            case 4:
               // each update moves every coordinate 1/steps of the way to its goal, and the last
               // step snaps. e.g. x from 0 to 100 with steps 5: 20, then 20 + 80 / 4 = 40, then
               // 60, then 80, then 100.
               if (this.steps == 1) {
                  for (byte n = 0; n < 4; n++) {
                     this.rect[n] = this.rect[n + 4];
                  }
               } else {
                  for (byte n = 0; n < 4; n++) {
                     this.rect[n] += (this.rect[n + 4] - this.rect[n]) / this.steps;
                  }
               }

               this.steps--;
               if (this.steps == 0) {
                  this.nextCommand();
               }
               break;
            case 5:
               // type 5 finishes once counter is 0 or below. the clamp keeps a negative counter
               // from carrying into later uses.
               if (this.counter <= 0) {
                  this.counter = 0;
                  this.nextCommand();
               }
               break;
            case 6:
               // type 6 ends at once and starts the next queued command in the same update.
               this.nextCommand();
               break;
            default:
               break;
         }
      }

      if (this.game.scriptWaiting) {
         return;
      }

      // loadEvents runs on every update while the command step waits and game.hasMessage is false
      if (this.game.turn == 1 && !this.game.hasMessage) {
         this.game.loadEvents();
      }

      if (this.game.turn == 0) {
         this.startSlideIn();
      } else if (this.game.turn == 10) {
         // turn 10 only ticks living left-row units. the overlay set by the resolver ends the
         // battle from paintBattle.
         for (byte n = 0; n < this.game.partyMembers.length; n++) {
            if (this.game.partyMembers[n] != null && this.game.partyMembers[n].alive) {
               Fighter.tickUnit(this.game.partyMembers[n]);
            }
         }
      } else if (this.game.turn == 11) {
         int half = GameCanvas.screenWidth >> 1;
         // phase 1 moves the portrait 40 px per update from -50 until it passes the screen's
         // centre, e.g. width 240: -10, 30, 70, 110, then 150 > 120 starts phase 2 with the offset
         // reset to 0 for the hold count.
         if (this.phase == 1) {
            if (this.slideOffset < half) {
               this.slideOffset += 40;
               if (this.slideOffset > half) {
                  this.slideOffset = 0;
                  this.phase = 2;
               }
            }
         } else if (this.phase == 2) {
            // phase 2 holds for ten updates, then phase 3 restarts the slide from the centre.
            this.slideOffset++;
            if (this.slideOffset == 10) {
               this.phase = 3;
               this.slideOffset = GameCanvas.screenWidth >> 1;
            }
         } else if (this.phase == 3) {
            this.slideOffset += 40;
            // phase 3 ends once the banner is 50 px past the right edge. overlay 2 then plays, and
            // its end calls onBattleWon
            if (this.slideOffset > GameCanvas.screenWidth + 50) {
               this.phase = 0;
               this.slideOffset = 0;
               this.overlayType = 2;
               this.startMagicAnim();
            }
         }
      } else if (this.game.turn == 8) {
         // the field slides in 6 px per update, e.g. deployCount 60 takes ten updates. on arrival
         // every living unit gets its side and enterBattle.
         this.game.speedY += 6;
         if (this.game.speedY >= this.game.deployCount) {
            this.game.speedY = this.game.deployCount;
            for (byte n = 0; n < this.game.partyMembers.length; n++) {
               if (this.game.partyMembers[n] != null && this.game.partyMembers[n].alive) {
                  this.game.partyMembers[n].side = -1;
                  Fighter.enterBattle(this.game.partyMembers[n]);
               }
            }

            for (byte n = 0; n < this.game.enemies.length; n++) {
               if (this.game.enemies[n] != null && this.game.enemies[n].alive) {
                  this.game.enemies[n].side = 1;
                  Fighter.enterBattle(this.game.enemies[n]);
               }
            }

            // the banner plays only when inBattle is set and game.fixedBattle is not. otherwise the
            // cursor goes straight to the first living, unacted, actionable member, or to -1 when
            // there is none
            if (!this.game.inBattle || this.game.fixedBattle) {
               this.game.turn = 1;
               int first = -1;
               for (int n = 0; n < this.game.partyMembers.length; n++) {
                  if (this.game.partyMembers[n] != null && this.game.partyMembers[n].alive && !this.game.partyMembers[n].acted && isActionable(this.game.partyMembers[n])) {
                     first = n;
                     break;
                  }
               }

               // round -1 means no left-row unit can act this round. handleKey then does not open
               // the menu, because round is checked against partySize first.
               this.game.round = first;
               this.clearSelection();
            } else {
               this.game.turn = 11;
               this.slideOffset = -50;
               this.phase = 1;
               // ten speed lines at random spots, each 40 px long, white, and moving 30 px left
               // per paint.
               this.speedLines = new int[10][];
               for (int n = 0; n < this.speedLines.length; n++) {
                  this.speedLines[n] = new int[] {Drawing.randomInt(GameScreen.random, GameCanvas.screenWidth), Drawing.randomInt(GameScreen.random, GameCanvas.screenHeight), 40, 16777215, 30};
               }

               // the banner slides the hero's portrait, loaded as the unit panel loads it
               if (this.game.portraitAnims[0] == null) {
                  this.game.loadAnim(1);
               }
            }
         }
      } else if (this.game.turn == 9) {
         // reverse of turn 8. speedY falls 6 per update and the turn then becomes the one stored
         // in bonus, 2 when endAction started the slide.
         this.game.speedY -= 6;
         if (this.game.speedY <= 0) {
            this.game.speedY = 0;
            this.game.turn = this.game.bonus;
         }
      } else if (this.game.turn == 2) {
         int size = this.game.actionQueue.size();
         // an action is taken only when both current units are idle (state 0 or null) and every
         // other entry in members is in state 0 or 8. this keeps one action's animation from
         // overlapping the next.
         if ((this.game.currentHero == null || this.game.currentHero.state == 0) && (this.game.currentTarget == null || this.game.currentTarget.state == 0)) {
            boolean idle = true;
            if (this.game.members != null) {
               for (int n = 0; n < this.game.members.length; n++) {
                  if (this.game.members[n] != null && this.game.members[n].state != 0 && this.game.members[n].state != 8) {
                     idle = false;
                     break;
                  }
               }
            }

            if (idle) {
               if (size > 0) {
                  // actionDelay works as a delay. after each dequeue it restarts at 4, so the next
                  // action runs on the fourth idle update
                  this.game.actionDelay--;
                  if (this.game.actionDelay <= 0) {
                     this.game.actionDelay = 4;
                     Action action = (Action) this.game.actionQueue.elementAt(0);
                     // the action is removed before its checks, so each early return below drops
                     // it for good and also skips the ticking and outcome checks at the end of
                     // this update.
                     this.game.actionQueue.removeElementAt(0);
                     Fighter actor = action.actor;
                     switch (action.type) {
                        case 1:
                           if (action.targets[0] == null) {
                              return;
                           }

                           // side -1 means a left-row unit acts and side 1 a right-row unit, and
                           // the roles swap so that currentHero holds the left-row unit and
                           // currentTarget the right-row one. a target that died is replaced by
                           // the first living unit of its row, and the attack is dropped when
                           // there is none.
                           if (action.side == -1) {
                              this.game.currentHero = action.actor;
                              this.game.currentTarget = action.targets[0];
                              if (!this.game.currentTarget.alive) {
                                 this.game.currentTarget = firstAlive(this.game.enemies);
                              }

                              if (this.game.currentTarget == null || !this.game.currentTarget.alive) {
                                 return;
                              }
                           } else if (action.side == 1) {
                              this.game.currentTarget = action.actor;
                              this.game.currentHero = action.targets[0];
                              if (!this.game.currentHero.alive) {
                                 this.game.currentHero = firstAlive(this.game.partyMembers);
                              }

                              if (this.game.currentHero == null || !this.game.currentHero.alive) {
                                 return;
                              }
                           }

                           if (!actor.alive) {
                              return;
                           }

                           if (!isActionable(actor)) {
                              return;
                           }

                           Fighter.applyAttack(actor, action.amount, action.didHit, action.side, action.isDamage);
                           break;
                        case 6:
                           if (action.targets[0] == null) {
                              return;
                           }

                           if (action.side == -1) {
                              this.game.currentHero = action.actor;
                              if (action.targets != null) {
                                 this.game.members = action.targets;
                                 this.game.currentTarget = action.targets[0];
                                 // effect 36 lets a dead first target stay. any other first effect
                                 // swaps a dead first target for the first living enemy, both as
                                 // currentTarget and in members.
                                 if (!this.game.currentTarget.alive && action.effects != null && action.effects[0].type != 36) {
                                    this.game.currentTarget = firstAlive(this.game.enemies);
                                    this.game.members[0] = this.game.currentTarget;
                                 }
                              }

                              if (action.effects != null && action.effects[0].type != 36 && (this.game.currentTarget == null || !this.game.currentTarget.alive)) {
                                 return;
                              }
                           } else if (action.side == 1) {
                              this.game.currentTarget = action.actor;
                              if (action.targets != null) {
                                 this.game.members = action.targets;
                                 // for enemy skills, currentHero is set only when the first target
                                 // stands on the left row. a skill aimed at the right row keeps
                                 // the previous currentHero.
                                 if (action.targets[0].side == -1) {
                                    this.game.currentHero = action.targets[0];
                                    if (!this.game.currentHero.alive) {
                                       this.game.currentHero = firstAlive(this.game.partyMembers);
                                       this.game.members[0] = this.game.currentHero;
                                    }
                                 }
                              }

                              if (this.game.currentHero == null || !this.game.currentHero.alive) {
                                 return;
                              }
                           }

                           // drop targets that died before the action resolves
                           for (byte n = 0; n < this.game.members.length; n++) {
                              if (!this.game.members[n].alive && action.effects != null && action.effects[0].type != 36) {
                                 Fighter[] current = this.game.members;
                                 Fighter[] remaining = new Fighter[current.length - 1];
                                 byte count = 0;
                                 for (byte m = 0; m < current.length; m++) {
                                    if (m != n) {
                                       remaining[count] = current[m];
                                       count++;
                                    }
                                 }

                                 this.game.members = remaining;
                              }
                           }

                           if (this.game.members.length == 0) {
                              return;
                           }

                           if (!actor.alive) {
                              return;
                           }

                           if (!isActionable(actor)) {
                              return;
                           }

                           Fighter.applySkillAction(actor, action.skillId, action.effects, action.slot, this.game.members, action.side, action.didHit, action.isDamage);
                           break;
                        case 7:
                           // retreat runs without the alive or actionable checks the other types
                           // make.
                           Fighter.applyRetreat(actor, action.side);
                           break;
                        case 10:
                           if (action.side == -1) {
                              this.game.currentHero = action.actor;
                              this.game.currentTarget = action.targets[0];
                           } else if (action.side == 1) {
                              this.game.currentTarget = action.actor;
                              this.game.currentHero = action.targets[0];
                           }

                           if (!actor.alive) {
                              return;
                           }

                           if (!isActionable(actor)) {
                              return;
                           }

                           Fighter.applyRevive(actor, action.side);
                           break;
                        case 11:
                           if (action.side == -1) {
                              this.game.currentHero = action.actor;
                              this.game.currentTarget = action.targets[0];
                           } else if (action.side == 1) {
                              this.game.currentTarget = action.actor;
                              this.game.currentHero = action.targets[0];
                           }

                           if (!actor.alive) {
                              return;
                           }

                           if (!isActionable(actor)) {
                              return;
                           }

                           // items go through members so the result code sees every item target,
                           // and amounts carries one value per target.
                           this.game.members = action.targets;
                           Fighter.applyItemResult(actor, action.amounts, action.didHit, action.side, action.isDamage);
                           break;
                        case 13:
                           if (!actor.alive) {
                              return;
                           }

                           if (!isActionable(actor)) {
                              return;
                           }

                           // type 13 is the enemy heal rule's action. it uses its target list only
                           // through members.
                           this.game.members = action.targets;
                           Fighter.applyRemove(actor);
                           break;
                        default:
                           break;
                     }
                  }
               } else if (size == 0) {
                  // an empty queue with battleOutcome 0 continues the battle: updateEffects either
                  // queues or settles more work (true), or a new round starts. battleOutcome 1
                  // prepares the members and plays overlay 0 under turn 10. -1 plays overlay
                  // 1, whose end calls onBattleLost
                  if (this.game.battleOutcome == 0) {
                     // members is cleared first so the turn 2 ticking below has nothing stale to
                     // tick.
                     this.game.members = null;
                     if (this.updateEffects()) {
                        return;
                     }

                     this.startSlideIn();
                     return;
                  }

                  if (this.game.battleOutcome == 1) {
                     // a win prepares the left row and moves to turn 10, where its units keep
                     // ticking while overlay 0 plays. a loss returns to turn 1 and plays overlay
                     // 1.
                     Fighter.prepareMembers(this.game.partyMembers);
                     this.game.turn = 10;
                     this.overlayType = 0;
                  } else if (this.game.battleOutcome == -1) {
                     this.game.turn = 1;
                     this.overlayType = 1;
                  }
               }
            }
         }

         // each update ticks the current units and any other members once. the identity checks
         // keep a unit that fills several roles from being ticked twice.
         if (this.game.currentHero != null) {
            Fighter.tickUnit(this.game.currentHero);
         }

         if (this.game.currentTarget != null && this.game.currentHero != this.game.currentTarget) {
            Fighter.tickUnit(this.game.currentTarget);
         }

         if (this.game.members != null) {
            for (int n = 0; n < this.game.members.length; n++) {
               if (this.game.members[n] != null && this.game.members[n] != this.game.currentHero && this.game.members[n] != this.game.currentTarget) {
                  Fighter.tickUnit(this.game.members[n]);
               }
            }
         }

         // both checks run every update. when both rows are empty, the second check wins and the
         // outcome is 1.
         if (!this.game.anyAlive(true)) {
            this.game.battleOutcome = -1;
         }

         if (!this.game.anyAlive(false)) {
            this.game.battleOutcome = 1;
         }
      }

      for (int n = 0; n < this.game.partyMembers.length; n++) {
         // idle animation. living members without effect 32 loop their row at one frame per two
         // ticks, guarded against a row the animation lacks. dead members, and members with effect
         // 32, advance on two of every four ticks and hold on the last frame of arrowLeftAnim row 0
         if (this.game.partyMembers[n] != null && this.game.partyMembers[n].state == 0 && this.game.partyMembers[n].state == 0 && isActionable(this.game.partyMembers[n])) {
            if (this.game.partyMembers[n].alive && !Fighter.hasEffect(this.game.partyMembers[n], 32)) {
               if (this.game.partyMembers[n].animRow < Fighter.animationFor(this.game.partyMembers[n].kind, this.game).frames.length) {
                  // globalTick / 2 modulo the row length loops the idle row, e.g. a 4-frame row
                  // shows frame 3 at ticks 6 and 7.
                  this.game.partyMembers[n].animFrame = GameScreen.globalTick / 2 % Fighter.animationFor(this.game.partyMembers[n].kind, this.game).frames[this.game.partyMembers[n].animRow].length;
               }
            } else {
               if (GameScreen.globalTick / 2 % 2 == 0) {
                  this.game.partyMembers[n].animFrame++;
               }

               if (this.game.partyMembers[n].animFrame >= this.game.arrowLeftAnim.frames[0].length) {
                  this.game.partyMembers[n].animFrame = this.game.arrowLeftAnim.frames[0].length - 1;
               }
            }
         }
      }

      for (int n = 0; n < this.game.enemies.length; n++) {
         // right-row units only get the looping idle. they have no dead or effect 32 hold like the
         // left row.
         if (this.game.enemies[n] != null && this.game.enemies[n].state == 0 && this.game.enemies[n].state == 0 && isActionable(this.game.enemies[n])
               && this.game.enemies[n].animRow < Fighter.animationFor(this.game.enemies[n].kind, this.game).frames.length) {
            this.game.enemies[n].animFrame = GameScreen.globalTick / 2 % Fighter.animationFor(this.game.enemies[n].kind, this.game).frames[this.game.enemies[n].animRow].length;
         }
      }
   }

   /**
    * runs when the round's queue is empty. it returns true when update should wait for the next
    * call, and false when a new left-row round should start with startSlideIn. needsRefresh
    * records that the left row has had its command round. once that row is done, the flag is
    * cleared, both rows are unlocked, left-row effects tick, and true is returned. with the flag
    * clear, each call either closes the enemy phase or queues one enemy action and returns true.
    */
   private boolean updateEffects() {
      if (this.game.needsRefresh) {
         if (this.isTurnOver(this.game.partyMembers)) {
            this.game.needsRefresh = false;
            unlockUnits(this.game.partyMembers);
            unlockUnits(this.game.enemies);
            for (int n = 0; n < this.game.partyMembers.length; n++) {
               if (this.game.partyMembers[n] != null && this.game.partyMembers[n].effects != null) {
                  for (byte e = 0; e < this.game.partyMembers[n].effects.size(); e++) {
                     StatusEffect effect;
                     // left-row effects of types 33 and 32, and those with duration 500, do not
                     // count down. the others lose 1 per tick and are removed once below 0, so
                     // duration 2 applies on two ticks and is removed on the third.
                     if ((effect = (StatusEffect) this.game.partyMembers[n].effects.elementAt(e)).type != 33 && effect.type != 32 && effect.duration != 500) {
                        effect.duration--;
                     }

                     if (effect.duration < 0) {
                        // the post-decrement keeps e on the next element, which has moved down
                        // into the removed slot.
                        this.game.partyMembers[n].effects.removeElementAt(e--);
                     } else if (this.game.partyMembers[n].alive) {
                        this.applyEffect(this.game.partyMembers[n], effect);
                     }

                     // stats are recomputed after every effect, whether it was applied, removed or
                     // skipped for a dead unit.
                     Fighter.recalculate(this.game.partyMembers[n]);
                  }
               }
            }

            return true;
         }

         return false;
      }

      // all right-row units have acted. both rows are unlocked and the right row's effects tick.
      // enemy effects of types 33 and 32 do not count down, and duration 500 gets no exception
      // here.
      if (this.isTurnOver(this.game.enemies)) {
         unlockUnits(this.game.partyMembers);
         unlockUnits(this.game.enemies);
         for (int n = 0; n < this.game.enemies.length; n++) {
            if (this.game.enemies[n] != null && this.game.enemies[n].effects != null) {
               for (byte e = 0; e < this.game.enemies[n].effects.size(); e++) {
                  StatusEffect effect;
                  if ((effect = (StatusEffect) this.game.enemies[n].effects.elementAt(e)).type != 33 && effect.type != 32) {
                     effect.duration--;
                  }

                  if (effect.duration < 0) {
                     this.game.enemies[n].effects.removeElementAt(e--);
                  } else if (this.game.enemies[n].alive) {
                     this.applyEffect(this.game.enemies[n], effect);
                  }

                  Fighter.recalculate(this.game.enemies[n]);
               }
            }
         }

         // the left row still has units that can act, so the flag is set and false starts their
         // round. when no left-row unit can act either, the flag is cleared and true lets the next
         // call start another enemy phase.
         if (!this.isTurnOver(this.game.partyMembers)) {
            this.game.needsRefresh = true;
            // a full equipment set regenerates health and energy each turn
            for (byte n = 0; n < this.game.partyMembers.length; n++) {
               Fighter member;
               if ((member = this.game.partyMembers[n]) != null && member.alive) {
                  boolean fullSet = false;
                  // kinds 0, 1 and 2 each have one four-piece set of item ids. the set counts only
                  // when every slot 0 to 3 holds that exact id.
                  if (member.kind == 0 && member.equipment[0] != null && member.equipment[1] != null && member.equipment[2] != null && member.equipment[3] != null
                        && member.equipment[0].id == 130 && member.equipment[1].id == 215 && member.equipment[2].id == 218 && member.equipment[3].id == 221) {
                     fullSet = true;
                  } else if (member.kind == 1 && member.equipment[0] != null && member.equipment[1] != null && member.equipment[2] != null
                        && member.equipment[3] != null && member.equipment[0].id == 132 && member.equipment[1].id == 217 && member.equipment[2].id == 220
                        && member.equipment[3].id == 223) {
                     fullSet = true;
                  } else if (member.kind == 2 && member.equipment[0] != null && member.equipment[1] != null && member.equipment[2] != null
                        && member.equipment[3] != null && member.equipment[0].id == 131 && member.equipment[1].id == 216 && member.equipment[2].id == 219
                        && member.equipment[3].id == 222) {
                     fullSet = true;
                  }

                  if (fullSet) {
                     DamageText text = new DamageText();
                     // e.g. maxHp 500 heals 15 hp with a floating number, and maxEnergy 200
                     // restores 10 energy, capped at maxEnergy.
                     text.value = member.maxHp * 3 / 100;
                     member.damageTexts.addElement(text);
                     Fighter.adjustHp(member, text.value);
                     member.energy += member.maxEnergy / 20;
                     if (member.energy > member.maxEnergy) {
                        member.energy = member.maxEnergy;
                     }
                  }
               }
            }

            return false;
         }

         this.game.needsRefresh = false;
         return true;
      }

      // enemy turn: pick a target and an acting enemy
      Fighter target;
      // rolls random left-row slots until one holds a living unit without effect 32. the loop
      // starts with null, so at least one roll happens. the row must hold such a unit, or the loop
      // never ends.
      for (target = null; target == null || !target.alive || Fighter.hasEffect(target, 32); target = this.game.partyMembers[Drawing.randomInt(GameScreen.random, this.game.partyMembers.length)]) {
      }

      // the first living, actionable left-row unit with effect 30 replaces the random pick.
      for (byte n = 0; n < this.game.partyMembers.length; n++) {
         if (this.game.partyMembers[n] != null && this.game.partyMembers[n].alive && isActionable(this.game.partyMembers[n]) && Fighter.hasEffect(this.game.partyMembers[n], 30)) {
            target = this.game.partyMembers[n];
            break;
         }
      }

      this.game.currentHero = target;
      int found = -1;
      // isTurnOver(enemies) was false, so a living, unacted, actionable enemy exists and found is
      // set. the fallback to any living, unacted enemy covers only the case where none is
      // actionable.
      for (int n = 0; n < this.game.enemies.length; n++) {
         if (this.game.enemies[n] != null && !this.game.enemies[n].acted && this.game.enemies[n].alive && isActionable(this.game.enemies[n])) {
            found = n;
            break;
         }
      }

      int slot = found;
      if (found == -1) {
         for (int n = 0; n < this.game.enemies.length; n++) {
            if (this.game.enemies[n] != null && this.game.enemies[n].alive && !this.game.enemies[n].acted) {
               slot = n;
               break;
            }
         }
      }

      this.game.currentTarget = this.game.enemies[slot];
      // roles are reversed here: currentHero is the defender and currentTarget the acting enemy.
      // the stat arrays follow the unitStats order.
      int[] targetStats = unitStats(this.game.currentHero);
      int targetDefense = targetStats[2];
      int targetMagic = targetStats[3];
      Fighter.loadSprite(this.game.currentHero.kind);
      int[] enemyStats = unitStats(this.game.currentTarget);
      int enemyAttack = enemyStats[1];
      int enemyMagic = enemyStats[3];
      int enemyMagicDef = enemyStats[4];
      int enemyDodge = enemyStats[5];
      Action action = new Action();
      int[] result = {1, 0};
      // heal rule: when counter is -1 and the battle is not busy, a unit below bagCounts[1] percent
      // of its maxHp rolls a bagCounts[2] percent chance for a type 13 action, e.g. bagCounts[1] 30
      // with 1000 maxHp applies below 300 hp
      if (this.counter == -1 && !this.game.fixedBattle && Drawing.randomInt(GameScreen.random, 100) < this.game.bagCounts[2]
            && this.game.currentTarget.hp < this.game.bagCounts[1] * this.game.currentTarget.maxHp / 100) {
         action.didHit = false;
         action.type = 13;
         action.side = 1;
         action.amount = 0;
         action.skillId = -1;
         action.slot = -1;
         action.actor = this.game.currentTarget;
         this.game.currentTarget.acted = true;
         this.game.actionQueue.addElement(action);
      } else {
         // a plain attack is chosen when the roll plus one exceeds a threshold of 50 plus a roll
         // of up to 10, e.g. threshold 55 and a roll giving 70 attacks. otherwise a random skill
         // slot is tried.
         int threshold = Drawing.randomInt(GameScreen.random, 10) + 50;
         boolean normalAttack;
         if (Drawing.randomInt(GameScreen.random, 100) + 1 > threshold) {
            normalAttack = true;
         } else {
            normalAttack = false;
         }

         if (this.game.currentTarget.skillCount <= 0) {
            normalAttack = true;
         }

         int skillIndex = 0;
         if (!normalAttack) {
            if (this.game.currentTarget.skillCount > 0) {
               skillIndex = Drawing.randomInt(GameScreen.random, this.game.currentTarget.skillCount);
            } else {
               normalAttack = true;
            }
         }

         action.targets = new Fighter[1];
         action.targets[0] = this.game.currentHero;
         this.game.currentTarget.acted = true;
         if (normalAttack) {
            Fighter.loadSprite(this.game.currentTarget.kind);
            Fighter.loadSprite(this.game.currentHero.kind);
            // enemy attacks go through calcAttackAmount with side 1: they cannot crit, and the
            // second argument acts as a per-mille chance of a glancing blow. didHit is always
            // false here, because result[0] is 0 only on the side -1 critical branch.
            // action.amount is negated, so damage is stored as negative
            int[] hit = this.calcAttackAmount(enemyAttack, targetMagic, enemyDodge, targetDefense, 100, 1, this.game.currentHero);
            result[1] = hit[1];
            action.didHit = hit[0] == 0;
            action.type = 1;
            action.side = 1;
            // the amount is stored negative, e.g. a hit of 42 is queued as -42.
            action.amount = -1 * result[1];
            action.skillId = -1;
            action.slot = -1;
            action.actor = this.game.currentTarget;
            this.game.currentTarget.acted = true;
            this.game.actionQueue.addElement(action);
         } else {
            int skillId;
            // each skills entry is {skill id, level}. targetMode picks one target or a whole row,
            // and effectKind picks the branch.
            int targetMode = SkillText.targetMode(skillId = this.game.currentTarget.skills[skillIndex][0], this.game);
            int effectKind = SkillText.effectKind(skillId, this.game);
            int skillLevel = this.game.currentTarget.skills[skillIndex][1];
            // kind 0 is damage. mode 0 hits only the chosen left-row unit, and mode 1 hits every
            // living left-row unit.
            switch (effectKind) {
               case 0:
                  switch (targetMode) {
                     case 0: {
                        Fighter.loadSprite(this.game.currentTarget.kind);
                        // calcHitAmount gets magicDef as the attack value, dodge as the crit
                        // chance and the defender's defense. with side 1 it cannot crit.
                        int[] hit = this.calcHitAmount(enemyMagicDef, enemyDodge, targetDefense, skillId, skillLevel, 1);
                        this.game.members = new Fighter[1];
                        this.game.members[0] = this.game.currentHero;
                        Action skillAction = new Action();
                        skillAction.targets = new Fighter[1];
                        skillAction.targets[0] = this.game.currentHero;
                        skillAction.type = 6;
                        skillAction.side = 1;
                        skillAction.amount = hit[1];
                        int[] amounts = new int[1];
                        amounts[0] = -1 * hit[1];
                        skillAction.amounts = amounts;
                        StatusEffect[] effects = new StatusEffect[1];
                        StatusEffect effect = new StatusEffect();
                        effect.flatAmount = -1 * hit[1];
                        effect.amount = -1 * hit[1];
                        effect.type = effectKind;
                        effects[0] = effect;
                        skillAction.effects = effects;
                        skillAction.skillId = skillId;
                        skillAction.slot = skillLevel;
                        skillAction.actor = this.game.currentTarget;
                        this.game.actionQueue.addElement(skillAction);
                        // single-target branches queue, end the action and return here. row
                        // branches break and reach the shared endAction at the end.
                        this.endAction(2);
                        return true;
                     }
                     case 1: {
                        this.game.members = this.collectTargets(false);
                        int[] amounts = new int[this.game.members.length];
                        StatusEffect[] effects = new StatusEffect[this.game.members.length];
                        for (int n = 0; n < this.game.members.length; n++) {
                           int[] stats = unitStats(this.game.members[n]);
                           Fighter.loadSprite(this.game.currentTarget.kind);
                           int defense = stats[2];
                           Fighter.loadSprite(this.game.members[n].kind);
                           // each target gets its own roll and defense. didHit and the action's
                           // other fields are set once, after the loop, from the last result.
                           result = this.calcHitAmount(enemyMagicDef, enemyDodge, defense, skillId, skillLevel, 1);
                           amounts[n] = -1 * result[1];
                           StatusEffect effect = new StatusEffect();
                           effect.type = effectKind;
                           effect.flatAmount = -1 * result[1];
                           effect.amount = -1 * result[1];
                           effects[n] = effect;
                        }

                        Action skillAction = new Action();
                        skillAction.didHit = result[0] == 0;
                        skillAction.targets = new Fighter[1];
                        skillAction.targets = this.game.members;
                        skillAction.type = 6;
                        skillAction.side = 1;
                        skillAction.amounts = amounts;
                        skillAction.effects = effects;
                        skillAction.skillId = skillId;
                        skillAction.slot = skillLevel;
                        skillAction.actor = this.game.currentTarget;
                        this.game.actionQueue.addElement(skillAction);
                        break;
                     }
                     default:
                        break;
                  }
                  break;
               case 1:
               case 2:
               case 3:
               case 4:
               case 5:
               case 7:
               case 8:
               case 18:
               case 19:
               case 22:
               case 26:
               case 27:
               case 29:
               case 42:
                  // these kinds apply a lasting effect and may also deal damage. when powerOf at
                  // level 1 is above 0, damage is rolled. kind 42 instead drains that percentage
                  // of maxEnergy, e.g. power 20 with maxEnergy 300 removes 60 energy, and kind 5
                  // takes that percentage of maxHp.
                  switch (targetMode) {
                     case 0: {
                        this.game.members = new Fighter[1];
                        this.game.members[0] = this.game.currentHero;
                        Action skillAction = new Action();
                        skillAction.targets = new Fighter[1];
                        skillAction.targets[0] = this.game.currentHero;
                        skillAction.type = 6;
                        skillAction.side = 1;
                        if (SkillText.powerOf(skillId, this.game, 1) > 0) {
                           Fighter.loadSprite(this.game.currentTarget.kind);
                           result = this.calcHitAmount(enemyMagicDef, enemyDodge, targetDefense, skillId, skillLevel, 1);
                           if (effectKind == 42) {
                              result[0] = 1;
                              result[1] = this.game.members[0].maxEnergy * SkillText.powerOf(skillId, this.game, 1) / 100;
                              this.game.members[0].energy -= result[1];
                              // a drain that goes below 0 leaves 1 energy rather than 0.
                              if (this.game.members[0].energy < 0) {
                                 this.game.members[0].energy = 1;
                              }
                           } else if (effectKind == 5) {
                              result[0] = 1;
                              result[1] = this.game.members[0].maxHp * SkillText.powerOf(skillId, this.game, 1) / 100;
                           }
                        }

                        skillAction.didHit = result[0] == 0;
                        skillAction.amount = -1 * result[1];
                        int[] amounts = new int[1];
                        amounts[0] = -1 * result[1];
                        skillAction.amounts = amounts;
                        StatusEffect[] effects = new StatusEffect[1];
                        StatusEffect effect = new StatusEffect();
                        effect.flatAmount = skillAction.amount;
                        if (effectKind == 42) {
                           effect.special = true;
                        }

                        // enemy skills read every table value at level 1. skillLevel only goes
                        // into the action's slot field.
                        effect.amount = SkillText.amountOf(skillId, this.game, 1);
                        effect.type = effectKind;
                        effect.duration = SkillText.durationOf(skillId, this.game, 1);
                        int chance = SkillText.hitChance(skillId, this.game, 1);
                        // the effect lands when the roll is at or under the table's hit chance.
                        // the hit sound plays as soon as it is decided.
                        if (Drawing.randomInt(GameScreen.random, 100) <= chance) {
                           effect.hit = true;
                        } else {
                           effect.hit = false;
                        }

                        if (effect.hit) {
                           Fighter.playHitEffect();
                        }

                        effects[0] = effect;
                        skillAction.effects = effects;
                        skillAction.skillId = skillId;
                        skillAction.slot = skillLevel;
                        skillAction.actor = this.game.currentTarget;
                        this.game.actionQueue.addElement(skillAction);
                        this.endAction(2);
                        return true;
                     }
                     case 1: {
                        this.game.members = this.collectTargets(false);
                        int[] amounts = new int[this.game.members.length];
                        StatusEffect[] effects = new StatusEffect[this.game.members.length];
                        for (int n = 0; n < this.game.members.length; n++) {
                           if (SkillText.powerOf(skillId, this.game, 1) > 0) {
                              int[] stats = unitStats(this.game.members[n]);
                              Fighter.loadSprite(this.game.currentTarget.kind);
                              int defense = stats[2];
                              Fighter.loadSprite(this.game.members[n].kind);
                              result = this.calcHitAmount(enemyMagicDef, enemyDodge, defense, skillId, skillLevel, 1);
                              if (effectKind == 42) {
                                 result[0] = 1;
                                 result[1] = this.game.members[n].maxEnergy * SkillText.powerOf(skillId, this.game, 1) / 100;
                                 this.game.members[n].energy -= result[1];
                                 if (this.game.members[n].energy < 0) {
                                    this.game.members[n].energy = 1;
                                 }
                              } else if (effectKind == 5) {
                                 result[0] = 1;
                                 result[1] = this.game.members[n].maxHp * SkillText.powerOf(skillId, this.game, 1) / 100;
                              }
                           }

                           amounts[n] = -1 * result[1];
                           StatusEffect effect = new StatusEffect();
                           if (effectKind == 42) {
                              effect.special = true;
                           }

                           effect.flatAmount = -1 * result[1];
                           effect.amount = SkillText.amountOf(skillId, this.game, 1);
                           effect.type = effectKind;
                           effect.duration = SkillText.durationOf(skillId, this.game, 1);
                           int chance = SkillText.hitChance(skillId, this.game, 1);
                           if (Drawing.randomInt(GameScreen.random, 100) <= chance) {
                              effect.hit = true;
                           } else {
                              effect.hit = false;
                           }

                           if (effect.hit) {
                              Fighter.playHitEffect();
                           }

                           effects[n] = effect;
                        }

                        Action skillAction = new Action();
                        skillAction.didHit = result[0] == 0;
                        skillAction.targets = new Fighter[1];
                        skillAction.targets = this.game.members;
                        skillAction.type = 6;
                        skillAction.side = 1;
                        skillAction.amounts = amounts;
                        skillAction.effects = effects;
                        skillAction.skillId = skillId;
                        skillAction.slot = skillLevel;
                        skillAction.actor = this.game.currentTarget;
                        this.game.actionQueue.addElement(skillAction);
                        break;
                     }
                     default:
                        break;
                  }
                  break;
               case 6:
                  switch (targetMode) {
                     case 2: {
                        this.game.members = new Fighter[1];
                        // kind 6 mode 2 heals the right-row unit with the least hp, and a tie
                        // keeps the earlier slot.
                        Fighter weakest = null;
                        for (int n = 0; n < this.game.enemies.length; n++) {
                           if (this.game.enemies[n] != null) {
                              Fighter pick;
                              if (weakest == null) {
                                 pick = this.game.enemies[n];
                              } else {
                                 Fighter other = this.game.enemies[n];
                                 pick = weakest.hp <= other.hp ? weakest : other;
                              }

                              weakest = pick;
                           }
                        }

                        this.game.members[0] = weakest;
                        StatusEffect[] effects = new StatusEffect[1];
                        StatusEffect effect = new StatusEffect();
                        // integer steps in order: maxHp / 10, times amountOf, / 10, times level.
                        // e.g. maxHp 800, amountOf 5, level 2 gives 80 * 5 = 400, then 40, then
                        // 80.
                        effect.amount = this.game.members[0].maxHp / 10 * SkillText.amountOf(skillId, this.game, 1) / 10 * skillLevel;
                        effect.flatAmount = effect.amount;
                        effect.type = effectKind;
                        effects[0] = effect;
                        int[] amounts = new int[1];
                        amounts[0] = effect.amount;
                        Action skillAction = new Action();
                        skillAction.targets = new Fighter[1];
                        skillAction.targets[0] = this.game.members[0];
                        skillAction.amounts = amounts;
                        skillAction.effects = effects;
                        skillAction.type = 6;
                        skillAction.side = 1;
                        skillAction.skillId = skillId;
                        skillAction.slot = skillLevel;
                        skillAction.actor = this.game.currentTarget;
                        this.game.actionQueue.addElement(skillAction);
                        break;
                     }
                     case 3: {
                        // mode 3 heals every living right-row unit with the same formula, each
                        // from its own maxHp.
                        this.game.members = this.collectTargets(true);
                        int[] amounts = new int[this.game.members.length];
                        StatusEffect[] effects = new StatusEffect[this.game.members.length];
                        for (int n = 0; n < this.game.members.length; n++) {
                           StatusEffect effect = new StatusEffect();
                           effect.type = effectKind;
                           effect.amount = this.game.members[n].maxHp / 10 * SkillText.amountOf(skillId, this.game, 1) / 10 * skillLevel;
                           effect.flatAmount = effect.amount;
                           amounts[n] = effect.amount;
                           effects[n] = effect;
                           effects[n].amount = effect.amount;
                        }

                        Action skillAction = new Action();
                        skillAction.targets = this.game.members;
                        skillAction.type = 6;
                        skillAction.side = 1;
                        skillAction.amounts = amounts;
                        skillAction.effects = effects;
                        skillAction.skillId = skillId;
                        skillAction.slot = skillLevel;
                        skillAction.actor = this.game.currentTarget;
                        this.game.actionQueue.addElement(skillAction);
                        break;
                     }
                     default:
                        break;
                  }
                  break;
               case 9: {
                  // sacrifice: restore every other ally, the caster drops to zero
                  int[] amounts = new int[this.game.enemies.length];
                  for (byte n = 0; n < this.game.enemies.length; n++) {
                     if (this.game.enemies[n] != null && this.game.enemies[n].alive && this.game.enemies[n] != this.game.currentTarget) {
                        // each other living enemy's amount is its missing hp before the refill.
                        // the caster's amount is also its missing hp. result is still {1, 0} here,
                        // so the effect carries 0.
                        amounts[n] = this.game.enemies[n].maxHp - this.game.enemies[n].hp;
                        this.game.enemies[n].hp = this.game.enemies[n].maxHp;
                        this.game.enemies[n].energy = this.game.enemies[n].maxEnergy;
                     } else if (this.game.enemies[n] == this.game.currentTarget) {
                        amounts[n] = this.game.enemies[n].maxHp - this.game.enemies[n].hp;
                     }
                  }

                  StatusEffect[] effects = new StatusEffect[1];
                  StatusEffect effect = new StatusEffect();
                  effect.flatAmount = -1 * result[1];
                  effect.amount = -1 * result[1];
                  effect.type = effectKind;
                  effects[0] = effect;
                  this.game.currentTarget.hp = 0;
                  Action skillAction = new Action();
                  skillAction.targets = new Fighter[1];
                  skillAction.targets[0] = this.game.currentTarget;
                  skillAction.amounts = amounts;
                  skillAction.effects = effects;
                  skillAction.type = 6;
                  skillAction.side = 1;
                  skillAction.skillId = skillId;
                  skillAction.slot = skillLevel;
                  skillAction.actor = this.game.currentTarget;
                  this.game.actionQueue.addElement(skillAction);
                  this.endAction(2);
                  return true;
               }
               // kind 10 is a weapon-style skill. it builds a fresh Action and queues it after the
               // mode switch.
               case 10:
                  switch (targetMode) {
                     case 0: {
                        this.game.members = new Fighter[1];
                        this.game.members[0] = this.game.currentHero;
                        action = new Action();
                        action.targets = new Fighter[1];
                        action.targets[0] = this.game.currentHero;
                        action.type = 6;
                        action.side = 1;
                        if (SkillText.powerOf(skillId, this.game, 1) > 0) {
                           int power = SkillText.powerOf(skillId, this.game, 1);
                           Fighter.loadSprite(this.game.currentTarget.kind);
                           Fighter.loadSprite(this.game.currentHero.kind);
                           // kind 10 uses calcAttackAmount with side 1, with the caster's magic as
                           // the glancing-blow chance. mode 1 uses each target's own magic instead
                           result = this.calcAttackAmount(enemyAttack, enemyMagic, enemyDodge, targetDefense, power, 1, this.game.currentHero);
                        }

                        // a glancing or normal blow keeps result[0] at 1. with side 1 the crit
                        // branch in calcAttackAmount is never taken, so didHit stays false.
                        if (result[0] == 0) {
                           action.didHit = true;
                        }

                        action.amount = -1 * result[1];
                        int[] amounts = new int[1];
                        amounts[0] = -1 * result[1];
                        action.amounts = amounts;
                        action.didHit = result[0] == 0;
                        action.skillId = skillId;
                        StatusEffect[] effects = new StatusEffect[1];
                        StatusEffect effect = new StatusEffect();
                        effect.flatAmount = action.amount;
                        effect.amount = SkillText.amountOf(skillId, this.game, 1);
                        effect.type = effectKind;
                        effect.skillId = skillId;
                        effect.duration = SkillText.durationOf(skillId, this.game, 1);
                        int chance = SkillText.hitChance(skillId, this.game, 1);
                        if (Drawing.randomInt(GameScreen.random, 100) <= chance) {
                           effect.hit = true;
                        } else {
                           effect.hit = false;
                        }

                        if (effect.hit) {
                           Fighter.playHitEffect();
                        }

                        effects[0] = effect;
                        action.effects = effects;
                        action.skillId = skillId;
                        action.slot = skillLevel;
                        action.actor = this.game.currentTarget;
                        break;
                     }
                     case 1: {
                        this.game.members = this.collectTargets(false);
                        action = new Action();
                        action.targets = this.game.members;
                        action.type = 6;
                        action.side = 1;
                        action.skillId = skillId;
                        action.slot = skillLevel;
                        int[] hit = new int[2];
                        int[] amounts = new int[this.game.members.length];
                        StatusEffect[] effects = new StatusEffect[this.game.members.length];
                        for (int n = 0; n < this.game.members.length; n++) {
                           if (SkillText.powerOf(skillId, this.game, 1) > 0) {
                              int power = SkillText.powerOf(skillId, this.game, 1);
                              int magic = this.game.members[n].magic;
                              Fighter.loadSprite(this.game.currentTarget.kind);
                              int defense = this.game.members[n].defense;
                              Fighter.loadSprite(this.game.currentHero.kind);
                              // each target's own magic and defense feed the roll. when powerOf is
                              // 0, hit stays {0, 0}, which gives zero amounts and sets didHit.
                              hit = this.calcAttackAmount(enemyAttack, magic, enemyDodge, defense, power, 1, this.game.currentHero);
                           }

                           amounts[n] = -1 * hit[1];
                           StatusEffect effect = new StatusEffect();
                           effect.flatAmount = -1 * hit[1];
                           effect.amount = SkillText.amountOf(skillId, this.game, 1);
                           effect.type = effectKind;
                           effect.duration = SkillText.durationOf(skillId, this.game, 1);
                           int chance = SkillText.hitChance(skillId, this.game, 1);
                           if (Drawing.randomInt(GameScreen.random, 100) <= chance) {
                              effect.hit = true;
                           } else {
                              effect.hit = false;
                           }

                           if (effect.hit) {
                              Fighter.playHitEffect();
                           }

                           effect.skillId = action.skillId;
                           effects[n] = effect;
                        }

                        action.didHit = hit[0] == 0;
                        action.amounts = amounts;
                        action.effects = effects;
                        action.actor = this.game.currentTarget;
                        break;
                     }
                     default:
                        break;
                  }

                  this.game.actionQueue.addElement(action);
                  this.endAction(2);
                  return true;
               default:
                  break;
            }

            // reached by row branches that broke and by kinds with no branch. the enemy counts as
            // acted, so isTurnOver can move on even when no action was queued.
            this.game.currentTarget.acted = true;
         }
      }

      this.endAction(2);
      return true;
   }

   private void clearSelection() {
      // drops both current units, closes the command menu and clears its labels. the start of each
      // left-row round runs this after setting round.
      this.game.currentHero = null;
      this.game.currentTarget = null;
      this.game.commandMenuOpen = false;
      this.game.menuOptions = null;
   }

   /**
    * key handling for a running script command. types 1 and 2 return after their own
    * onKeyReleased. types 0, 4, 5 and 6 reach onKeyReleased at the end. any other type returns
    * without it
    */
   private void handleCommandKey(int key) {
      switch (this.game.currentEvent.type) {
         case 0:
            // type 0 refreshes the status, then the key falls through to onKeyReleased.
            this.game.updateStatus();
            break;
         case 1:
            // a type 1 caption is dismissed by the key stored in captionKey, or by 53 or -6
            if (key == this.game.captionKey || key == 53 || key == -6) {
               // dismissing resets captionKey to 0, which the check at the end of handleKey and
               // handleTargetKey reads to start the next command.
               this.game.captionKey = 0;
               this.game.scriptWaiting = false;
            }

            this.game.onKeyReleased(key);
            return;
         case 2:
            // during the slide-in the prompt ignores confirm keys and only passes the key on.
            if (this.game.turn == 8) {
               this.game.onKeyReleased(key);
               return;
            }

            this.game.scriptWaiting = false;
            if (key == -6 || key == -5 || key == 53) {
               // a type 2 prompt continues the script only when the highlighted command label
               // matches promptText. otherwise scriptWaiting stays set and the turn loop stays frozen
               if (this.game.menuOptions != null && this.game.menuOptions[this.game.commandIndex].equals(this.game.promptText)) {
                  this.nextCommand();
               } else {
                  this.game.scriptWaiting = true;
               }
            }

            this.game.onKeyReleased(key);
            return;
         case 4:
            // a type 4 box keeps the loop frozen until its easing ends and nextCommand clears the
            // wait.
            this.game.scriptWaiting = true;
            break;
         case 5:
            // a type 5 wait is released only while counter is still above 0.
            this.game.scriptWaiting = false;
            if (this.counter <= 0) {
               this.game.scriptWaiting = true;
            }
            break;
         case 6:
            this.game.scriptWaiting = false;
            break;
         default:
            return;
      }

      this.game.onKeyReleased(key);
   }

   final void handleKey(int key) {
      // row base, 0 for the left row and partySize for the right row, so round can be walked
      // inside one row.
      int offset = 0;
      if (this.game.currentEvent != null) {
         this.handleCommandKey(key);
      }

      // a script command that still waits swallows the key before any battle input.
      if (this.game.scriptWaiting) {
         return;
      }

      // outside turn 1, keys only advance a finished type 1 caption
      if (this.game.turn != 1) {
         if (this.game.currentEvent != null && this.game.currentEvent.type == 1 && this.game.captionKey == 0) {
            this.nextCommand();
         }

         return;
      }

      if (!this.game.commandMenuOpen) {
         switch (key) {
            case -6:
            case -5:
            case 53:
               // the menu opens only for a left-row unit that is alive, has not acted and is
               // actionable. counter falls by one per opening, down to -10. the last highlighted
               // command is restored per unit kind from lastChoices[kind][0]
               if (this.game.round < GameScreen.partySize && this.game.partyMembers[this.game.round].alive && !this.game.partyMembers[this.game.round].acted && isActionable(this.game.partyMembers[this.game.round])) {
                  Fighter unit = this.game.partyMembers[this.game.round];
                  if (this.game.messageShown) {
                     this.game.levelCapQueue.removeAllElements();
                  }

                  if (this.counter > -10) {
                     this.counter--;
                  }

                  this.game.commandMenuOpen = true;
                  // the six labels line up with commandIndex 0 to 5: buttons 0 to 4 on the ring,
                  // then the animated sixth entry.
                  this.game.menuOptions = new String[]{"攻击", "技能", "物品", "逃跑", "商城", "必杀"};
                  this.game.commandIndex = this.game.lastChoices[unit.kind][0];
                  this.game.currentHero = unit;
               }
               break;
            case -2:
            case 56: {
               // down strips the row base (partySize for the right row), steps and wraps within the
               // row, skips empty slots, then adds the base back, e.g. partySize 3 and round 5
               // move to enemies[0] as round 3. the row must hold at least one unit or the
               // skip never ends
               if (this.game.round >= GameScreen.partySize) {
                  offset = GameScreen.partySize;
               }

               this.game.round -= offset;
               this.game.round++;
               if (this.game.round >= GameScreen.partySize) {
                  this.game.round = 0;
               }

               Fighter[] row;
               if (offset > 0) {
                  row = this.game.enemies;
               } else {
                  row = this.game.partyMembers;
               }

               while (row[this.game.round] == null) {
                  this.game.round++;
                  // wrapping uses partySize for both rows, so the right row is walked over its
                  // first partySize slots.
                  if (this.game.round >= GameScreen.partySize) {
                     this.game.round = 0;
                  }
               }

               this.game.round += offset;
               return;
            }
            case -1:
            case 50: {
               if (this.game.round >= GameScreen.partySize) {
                  offset = GameScreen.partySize;
               }

               this.game.round -= offset;
               // up mirrors down. e.g. round 0 on the left row wraps to partySize - 1, then steps
               // further up past empty slots.
               this.game.round--;
               if (this.game.round < 0) {
                  this.game.round = GameScreen.partySize - 1;
               }

               Fighter[] row;
               if (offset > 0) {
                  row = this.game.enemies;
               } else {
                  row = this.game.partyMembers;
               }

               while (row[this.game.round] == null) {
                  this.game.round--;
                  if (this.game.round < 0) {
                     this.game.round = GameScreen.partySize - 1;
                  }
               }

               this.game.round += offset;
               return;
            }
            default:
               break;
         }

         return;
      }

      switch (key) {
         case -7:
            this.clearSelection();
            break;
         case -6:
         case -5:
         case 53: {
            // the chosen command is stored per unit kind, so the next opening for that kind
            // highlights it again.
            this.game.lastChoices[this.game.currentHero.kind][0] = (byte) this.game.commandIndex;
            String option = this.game.menuOptions[this.game.commandIndex];
            if (this.game.currentHero.alive) {
               if (option.equals("必杀")) {
                  // with fixedBattle set, this command fires at once. startMagicAnim blanks its
                  // label in the current menu array, so it cannot match again until the menu array
                  // is rebuilt on the next opening
                  if (this.game.messageShown) {
                     this.game.messageShown = false;
                     this.startMagicAnim();
                     GameScreen.queueDialog("必杀特技，直接秒杀全部敌人", null);
                     break;
                  }

                  // when screen.canPurchase is set, soundOn decides between unlocking the command
                  // and a refusal dialog.
                  if (this.screen.canPurchase) {
                     if (GameScreen.soundOn) {
                        ShopMenu.unlockAnnihilate(this.game);
                        break;
                     }

                     GameScreen.queueDialog("暂时无法使用", null);
                     break;
                  }

                  // otherwise the outcome depends on screen.canPurchase, GameScreen.soundOn and a
                  // stored preference keyed by keyPrefix, "jqid" and ShopMenu.saveCounter
                  int saveCounter = ShopMenu.saveCounter;
                  String flag = Drawing.readRecord(GameCanvas.recordPrefix + "jqid" + saveCounter);
                  // with saveCounter 0 or below and no stored "true" under the key, the command is
                  // refused. otherwise soundOn decides as above.
                  if (saveCounter <= 0 && (flag == null || !flag.equals("true"))) {
                     GameScreen.queueDialog("暂时无法使用", null);
                     break;
                  }

                  if (GameScreen.soundOn) {
                     ShopMenu.unlockAnnihilate(this.game);
                     break;
                  }

                  GameScreen.queueDialog("暂时无法使用", null);
                  break;
               }

               if (option.equals("逃跑")) {
                  if (this.game.currentHero.alive) {
                     // escape takes two steps. the first press opens a yes/no prompt, and
                     // tryEscape runs only once confirmed is set
                     if (!GameScreen.confirmed) {
                        GameScreen.askConfirm("是否确定逃跑？");
                        break;
                     }

                     GameScreen.confirmed = false;
                     this.tryEscape(false);
                  }
                  break;
               }

               if (option.equals("攻击")) {
                  // plain attacks open the picker on the right row in attack mode (0).
                  this.selectTarget(0, true);
                  break;
               }

               if (option.equals("技能")) {
                  // with no skills a dialog is queued and the menu stays open.
                  if (Fighter.countSkills(this.game.currentHero) == 0) {
                     GameScreen.queueDialog("目前暂无特技", null);
                     break;
                  }

                  // opens the skill list (screen 19) with the cursor restored from
                  // lastChoices[kind][1]. the previous screenState is pushed onto GameScreen.log
                  // as "state@0", and helpLines is cleared for the new list.
                  this.game.cursor = this.game.lastChoices[this.game.currentHero.kind][1];
                  String entry = GameScreen.screenState + "@0";
                  GameScreen.log.addElement(entry);
                  MainMenu.helpLines = null;
                  GameScreen.screenState = 19;
                  break;
               }

               if (option.equals("商城")) {
                  if (this.game.currentHero.alive) {
                     this.game.openShop();
                  }
                  break;
               }

               if (option.equals("物品") && this.game.currentHero.alive) {
                  this.game.openItems();
               }
            }
            break;
         }
         case -4:
         // on the middle row this key cycles 0, 2, 1, 0 (centre, right, left). from the bottom,
         // top or animated entry it jumps to button 2.
         case 54:
            if (this.game.commandIndex != 0 && this.game.commandIndex != 3 && this.game.commandIndex != 4 && this.game.commandIndex != 5) {
               if (this.game.commandIndex == 1) {
                  this.game.commandIndex = 0;
                  break;
               }

               if (this.game.commandIndex == 2) {
                  this.game.commandIndex = 1;
               }
               break;
            }

            this.game.commandIndex = 2;
            break;
         case -3:
         // the opposite horizontal cycle, 0, 1, 2, 0. from 3, 4 or 5 it jumps to button 1.
         case 52:
            if (this.game.commandIndex != 0 && this.game.commandIndex != 3 && this.game.commandIndex != 4 && this.game.commandIndex != 5) {
               if (this.game.commandIndex == 1) {
                  this.game.commandIndex = 2;
                  break;
               }

               if (this.game.commandIndex == 2) {
                  this.game.commandIndex = 0;
               }
               break;
            }

            this.game.commandIndex = 1;
            break;
         case -2:
         case 56:
            // down walks the vertical ring: any middle-row button to 3 (below), then 5, then 4
            // (above), then back to 0.
            if (this.game.commandIndex <= 2) {
               this.game.commandIndex = 3;
            } else if (this.game.commandIndex == 3) {
               this.game.commandIndex = 5;
            } else if (this.game.commandIndex == 4) {
               this.game.commandIndex = 0;
            } else if (this.game.commandIndex == 5) {
               this.game.commandIndex = 4;
            }
            break;
         case -1:
         case 50:
            // up walks the same ring in reverse: any middle-row button to 4, then 5, then 3, then
            // 0.
            if (this.game.commandIndex <= 2) {
               this.game.commandIndex = 4;
            } else if (this.game.commandIndex == 3) {
               this.game.commandIndex = 0;
            } else if (this.game.commandIndex == 4) {
               this.game.commandIndex = 5;
            } else if (this.game.commandIndex == 5) {
               this.game.commandIndex = 3;
            }
            break;
         default:
            break;
      }

      // after the key, a caption already dismissed (captionKey 0) moves the script to its next
      // command.
      if (this.game.currentEvent != null && this.game.currentEvent.type == 1 && this.game.captionKey == 0) {
         this.nextCommand();
      }
   }

   /**
    * opens the target picker (screen 88) for the mode kept in turnCount: 0 attack, 1 skill, 3
    * item. it starts at the first living unit of the chosen row: enemies when allyTarget is true,
    * partyMembers otherwise. that row must hold a living unit or the scan runs past its end
    */
   final void selectTarget(int mode, boolean allyTarget) {
      this.game.allyTarget = allyTarget;
      this.game.turnCount = mode;
      // the current screen is pushed onto GameScreen.log as "state@0" before the switch to 88.
      String entry = GameScreen.screenState + "@0";
      GameScreen.log.addElement(entry);
      GameScreen.screenState = 88;
      this.game.targetSlot = 0;
      if (this.game.allyTarget) {
         while (this.game.enemies[this.game.targetSlot] == null || !this.game.enemies[this.game.targetSlot].alive) {
            this.game.targetSlot++;
         }

         this.game.currentTarget = this.game.enemies[this.game.targetSlot];
         return;
      }

      while (this.game.partyMembers[this.game.targetSlot] == null || !this.game.partyMembers[this.game.targetSlot].alive) {
         this.game.targetSlot++;
      }

      this.game.currentTarget = this.game.partyMembers[this.game.targetSlot];
   }

   /**
    * called each frame while overlayAnim plays. it fills the whole screen black or white at
    * random, so the background flickers, and draws overlayFrame of overlayAnim centred
    * horizontally 20 px above the bottom edge. overlayAnim must already be loaded by
    * startMagicAnim.
    */
   final void paintFlash(Graphics graphics) {
      int savedColor = graphics.getColor();
      switch (Drawing.randomInt(GameScreen.random, 2)) {
         case 0:
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            Animation.draw(this.overlayAnim, graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 20, 0, this.overlayFrame, false);
            break;
         case 1:
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            Animation.draw(this.overlayAnim, graphics, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 20, 0, this.overlayFrame, false);
            break;
         default:
            break;
      }

      graphics.setColor(savedColor);
   }

   /**
    * starts the kill-all effect, from the banner's end and from the special command. the
    * highlighted menu label is blanked, overlayAnim is loaded and every living enemy is flagged
    * for redraw.
    */
   final void startMagicAnim() {
      if (this.game.menuOptions != null) {
         this.game.menuOptions[this.game.commandIndex] = "";
      }

      this.overlayAnim = new Animation("/magic/mie.ani");
      for (byte n = 0; n < this.game.enemies.length; n++) {
         if (this.game.enemies[n] != null && this.game.enemies[n].alive) {
            this.game.enemies[n].redraw = true;
         }
      }
   }

   final void handleTargetKey(int key) {
      if (this.game.currentEvent != null) {
         this.handleCommandKey(key);
      }

      if (this.game.scriptWaiting) {
         return;
      }

      // picker keys act only on the command step, so a key that arrives during a slide is dropped
      // after the script check.
      if (this.game.turn != 1) {
         return;
      }

      Fighter[] targets;
      // allyTarget true picks from enemies and false from partyMembers, as in selectTarget. the
      // same array drives stepping below.
      if (this.game.allyTarget) {
         targets = this.game.enemies;
      } else {
         targets = this.game.partyMembers;
      }

      switch (key) {
         case -7:
            GameScreen.closeScreen();
            break;
         case -6:
         case -5:
         case 53:
            this.game.currentTarget = targets[this.game.targetSlot];
            if (this.game.allyTarget) {
               // the picked unit's side is stamped from its row, so later code reads it from the
               // unit.
               this.game.currentTarget.side = 1;
            } else {
               this.game.currentTarget.side = -1;
            }

            switch (this.game.turnCount) {
               case 0: {
                  GameScreen.closeScreen();
                  unitStats(this.game.currentHero);
                  int[] targetStats = unitStats(this.game.currentTarget);
                  int targetDefense = targetStats[2];
                  // the hero is marked acted before the roll, so the round moves on after this
                  // single attack.
                  this.game.currentHero.acted = true;
                  Fighter.loadSprite(this.game.currentTarget.kind);
                  int[] attackerStats = unitStats(this.game.currentHero);
                  int attack = attackerStats[1];
                  int magic = attackerStats[3];
                  int dodge = attackerStats[5];
                  this.game.currentHero.acted = true;
                  Fighter.loadSprite(this.game.currentHero.kind);
                  Fighter.loadSprite(this.game.currentTarget.kind);
                  // player attacks use side -1, so dodge gives a per-mille chance of a doubled
                  // critical hit. effect 35 scales the result by the percentage powerOf(11,
                  // level), e.g. 150 turns 80 into 120
                  int[] hit = this.calcAttackAmount(attack, magic, dodge, targetDefense, 100, -1, this.game.currentTarget);
                  if (Fighter.hasEffect(this.game.currentHero, 35)) {
                     hit[1] = hit[1] * SkillText.powerOf(11, this.game, Fighter.effectLevel(this.game.currentHero, 35)) / 100;
                  }

                  Action action = new Action();
                  action.type = 1;
                  // didHit marks the doubled critical branch, which is the only one that returns
                  // result[0] 0.
                  action.didHit = hit[0] != 1;
                  action.side = -1;
                  action.amount = -1 * hit[1];
                  action.skillId = -1;
                  action.slot = -1;
                  action.actor = this.game.currentHero;
                  action.targets = new Fighter[1];
                  action.targets[0] = this.game.currentTarget;
                  this.game.actionQueue.addElement(action);
                  this.endAction(2);
                  break;
               }
               case 1: {
                  int skillId;
                  // skill 100 works only on dead units, and every other skill only on living ones.
                  // either refusal shows a message and leaves the picker open.
                  if ((skillId = this.game.currentHero.skills[this.game.cursor][0]) == 100 && this.game.currentTarget.alive) {
                     this.game.showMessage("只可对死亡角色使用");
                     break;
                  }

                  if (skillId != 100 && !this.game.currentTarget.alive) {
                     this.game.showMessage("不能对死亡角色使用");
                     break;
                  }

                  int cost;
                  // energy is spent, keeping at least 1, and applySkill queues the action.
                  // closeScreen runs twice, once for each log entry pushed when screen 19 and then
                  // screen 88 were opened.
                  if ((cost = SkillText.costOf(skillId, this.game)) <= this.game.currentHero.energy) {
                     this.game.members = new Fighter[1];
                     this.game.members[0] = this.game.currentTarget;
                     this.game.currentHero.acted = true;
                     spendEnergy(this.game.currentHero, cost);
                     this.applySkill(this.game.currentHero.skills[this.game.cursor][0], this.game.currentHero.skills[this.game.cursor][1], this.game.currentHero, this.game.members);
                     GameScreen.closeScreen();
                     GameScreen.closeScreen();
                     this.endAction(2);
                     break;
                  }

                  GameScreen.closeScreen();
                  GameScreen.queueDialog("内力不足", null);
                  break;
               }
               case 3: {
                  // item kind 11 may be used on the dead. kind 10 passes null targets to
                  // Item2.use. kinds 4 to 7 are queued as non-damage
                  if (!this.game.currentTarget.alive && this.game.subScreen.item.kind != 11) {
                     this.game.addLine("不能对死亡角色使用");
                     return;
                  }

                  GameScreen.closeScreen();
                  Fighter[] itemTargets = null;
                  int itemKind = this.game.subScreen.item.kind;
                  System.out.println(itemKind);
                  // kind 10 passes null to Item2.use, and the target is used for other kinds. the
                  // target is taken from partyMembers at targetSlot, whichever row the picker
                  // shows.
                  if (itemKind != 10) {
                     itemTargets = new Fighter[1];
                     itemTargets[0] = this.game.partyMembers[this.game.targetSlot];
                  }

                  int[] amounts = Item2.use(this.game.subScreen.item, this.game, itemTargets);
                  this.game.spendItem(this.game.subScreen.item);
                  this.game.currentHero.acted = true;
                  Action action = new Action();
                  action.type = 11;
                  action.amounts = amounts;
                  // kinds 4 to 7 are queued as non-damage, and the rest as damage.
                  if (itemKind >= 4 && itemKind <= 7) {
                     action.isDamage = false;
                  } else {
                     action.isDamage = true;
                  }

                  action.didHit = false;
                  action.side = -1;
                  action.skillId = -1;
                  action.slot = -1;
                  action.targets = itemTargets;
                  this.game.currentHero.side = 1;
                  action.actor = this.game.currentHero;
                  this.game.actionQueue.addElement(action);
                  // the item menu state is reset so the next item menu starts from its first
                  // entry.
                  this.game.subMenuOptions = null;
                  this.game.frames = null;
                  this.game.cursor = 0;
                  this.endAction(2);
                  break;
               }
               default:
                  break;
            }
            break;
         case -2:
         case 56:
            // down steps to the next non-null slot with wrap-around. in the right row it also
            // skips dead units, while the left row keeps them so items and skill 100 can reach the
            // dead. the row must hold a unit that qualifies, or the loop never ends.
            this.game.targetSlot++;
            if (this.game.targetSlot >= targets.length) {
               this.game.targetSlot = 0;
            }

            while (true) {
               if (targets[this.game.targetSlot] != null && (targets[this.game.targetSlot].alive || !this.game.allyTarget)) {
                  break;
               }

               this.game.targetSlot++;
               if (this.game.targetSlot >= targets.length) {
                  this.game.targetSlot = 0;
               }
            }
            break;
         case -1:
         case 50:
            // up mirrors down, wrapping from slot 0 to the last slot.
            this.game.targetSlot--;
            if (this.game.targetSlot < 0) {
               this.game.targetSlot = targets.length - 1;
            }

            while (true) {
               if (targets[this.game.targetSlot] != null && (targets[this.game.targetSlot].alive || !this.game.allyTarget)) {
                  break;
               }

               this.game.targetSlot--;
               if (this.game.targetSlot < 0) {
                  this.game.targetSlot = targets.length - 1;
               }
            }
            break;
         default:
            break;
      }

      // currentTarget follows the slot after every key, cancel included
      this.game.currentTarget = targets[this.game.targetSlot];
      if (this.game.currentEvent != null && this.game.currentEvent.type == 1 && this.game.captionKey == 0) {
         this.nextCommand();
      }
   }

   /**
    * returns {flag, amount}. flag 0 marks a critical hit and 1 anything else. a skill with power 0
    * returns {1, 0}. only side -1 can crit, which doubles attack * power / 100 - defense, e.g.
    * attack 200, power 150, defense 120 give 180, or 360 on a crit. side 1 first scales attack by
    * (randomInt(3) + 9) / 10. a result of 0 or below is replaced by a small random amount.
    * rollCrit draws a random number for either side.
    */
   private int[] calcHitAmount(int attack, int critStat, int defense, int skillId, int level, int side) {
      int[] result = new int[2];
      int power;
      if ((power = SkillText.powerOf(skillId, this.game, level)) == 0) {
         result[0] = 1;
         result[1] = 0;
         return result;
      }

      int crit;
      if ((crit = rollCrit(critStat)) > 0 && side == -1) {
         result[0] = 0;
         result[1] = crit * (attack * power / 100 - defense);
         if (result[1] <= 0) {
            result[1] = Drawing.randomInt(GameScreen.random, 10);
         }
      } else {
         if (side == 1) {
            attack = attack * (Drawing.randomInt(GameScreen.random, 3) + 9) / 10;
         }

         result[0] = 1;
         result[1] = attack * power / 100 - defense;
         if (result[1] <= 0) {
            result[1] = Drawing.randomInt(GameScreen.random, 29) + 1;
         }
      }

      return result;
   }

   /**
    * like calcHitAmount, but no defense is subtracted and both sides can crit, e.g. attack 100 and
    * power 120 give 120, or 240 on a crit. a result of 0 or below becomes randomInt(10).
    */
   private int[] calcSkillAmount(int attack, int critStat, int dodgeStat, int skillId, int level, int side, Fighter target) {
      int[] result = new int[2];
      int power;
      if ((power = SkillText.powerOf(skillId, this.game, level)) == 0) {
         result[0] = 1;
         result[1] = 0;
         return result;
      }

      int crit;
      if ((crit = rollCrit(critStat)) > 0) {
         result[0] = 0;
         result[1] = crit * (attack * power / 100);
         if (result[1] <= 0) {
            result[1] = Drawing.randomInt(GameScreen.random, 10);
         }
      } else {
         rollHit(dodgeStat);
         result[0] = 1;
         result[1] = attack * power / 100;
         if (result[1] <= 0) {
            result[1] = Drawing.randomInt(GameScreen.random, 10);
         }
      }

      return result;
   }

   /**
    * three outcomes in order. side -1 can crit for double the base. otherwise a successful
    * per-mille rollHit on side 1 gives a glancing blow of a fifth of the base, at least 1, and
    * sets the target's guardTurns to 10, e.g. base 200 gives 40. anything else deals the base.
    * side 1 first scales attack by (randomInt(3) + 9) / 10, and a base at or below 0 becomes
    * randomInt(29) + 1 or randomInt(80) + 20 depending on the stored flag.
    */
   private int[] calcAttackAmount(int attack, int dodgeStat, int critStat, int defense, int power, int side, Fighter target) {
      int[] result = new int[2];
      int crit;
      if ((crit = rollCrit(critStat)) > 0 && side == -1) {
         result[0] = 0;
         result[1] = crit * (attack * power / 100 - defense);
         if (result[1] <= 0) {
            result[1] = Drawing.randomInt(GameScreen.random, 9) + 1;
         }
      } else if (rollHit(dodgeStat) && side == 1) {
         result[0] = 1;
         result[1] = attack * power / 100 - defense;
         result[1] /= 5;
         if (result[1] <= 0) {
            result[1] = 1;
         }

         target.guardTurns = 10;
      } else {
         if (side == 1) {
            attack = attack * (Drawing.randomInt(GameScreen.random, 3) + 9) / 10;
         }

         result[0] = 1;
         result[1] = attack * power / 100 - defense;
         if (result[1] <= 0) {
            int saveCounter = ShopMenu.saveCounter;
            String flag = "";
            // the stored flag is read only when saveCounter is 0 or below. otherwise it stays ""
            // and the larger random range is used.
            if (saveCounter <= 0) {
               flag = Drawing.readRecord(GameCanvas.recordPrefix + "jqid" + saveCounter);
            }

            if (saveCounter <= 0 && (flag == null || !flag.equals("true"))) {
               result[1] = Drawing.randomInt(GameScreen.random, 29) + 1;
            } else {
               result[1] = Drawing.randomInt(GameScreen.random, 80) + 20;
            }
         }
      }

      return result;
   }

   /**
    * gathers the living units of one row into an exact-length array in slot order, and sets each
    * one's side. enemies true means game.enemies. the array is empty when no unit lives
    */
   private Fighter[] collectTargets(boolean enemies) {
      Fighter[] units;
      if (enemies) {
         Vector living = new Vector();
         for (int n = 0; n < this.game.enemies.length; n++) {
            if (this.game.enemies[n] != null && this.game.enemies[n].alive) {
               this.game.enemies[n].side = 1;
               living.addElement(this.game.enemies[n]);
            }
         }

         int size;
         units = new Fighter[size = living.size()];
         for (int n = 0; n < size; n++) {
            units[n] = (Fighter) living.elementAt(n);
         }

         living.removeAllElements();
      } else {
         Vector living = new Vector();
         for (int n = 0; n < this.game.partyMembers.length; n++) {
            if (this.game.partyMembers[n] != null && this.game.partyMembers[n].alive) {
               this.game.partyMembers[n].side = -1;
               living.addElement(this.game.partyMembers[n]);
            }
         }

         int size;
         units = new Fighter[size = living.size()];
         for (int n = 0; n < size; n++) {
            units[n] = (Fighter) living.elementAt(n);
         }

         living.removeAllElements();
      }

      return units;
   }

   /**
    * per-mille success test: a roll from randomInt(1000) at or under chance succeeds.
    */
   private static boolean rollHit(int chance) {
      if (Drawing.randomInt(GameScreen.random, 1000) <= chance) {
         return true;
      }
      return false;
   }

   /**
    * returns the damage multiplier, 2 when a randomInt(1000) roll is strictly under chance and 0
    * otherwise. callers test it against 0 and multiply by it.
    */
   private static int rollCrit(int chance) {
      if (Drawing.randomInt(GameScreen.random, 1000) < chance) {
         return 2;
      }
      return 0;
   }

   /**
    * marks every living unit of the row as acted, so isTurnOver sees the row as done. dead units
    * keep their flag.
    */
   private static void lockUnits(Fighter[] units) {
      for (int n = 0; n < units.length; n++) {
         if (units[n] != null && units[n].alive) {
            units[n].acted = true;
         }
      }
   }

   /**
    * clears acted on living units only, ready for the next phase.
    */
   static void unlockUnits(Fighter[] units) {
      for (int n = 0; n < units.length; n++) {
         if (units[n] != null && units[n].alive) {
            units[n].acted = false;
         }
      }
   }

   /**
    * in a fixed battle escape is refused, and the left row gives up its round to the enemy phase.
    * a failed roll does the same.
    */
   private void tryEscape(boolean unused) {
      if (this.game.fixedBattle) {
         this.game.showMessage("固定战斗中不能逃脱！");
         this.endAction(2);
         lockUnits(this.game.partyMembers);
         this.updateEffects();
         return;
      }

      // on success every party member is left with at least 1 energy and at least 1 hp, and dead
      // members are revived, before endBattle and the chat state are cleared.
      if (Drawing.randomInt(GameScreen.random, 100) <= 33) {
         for (byte n = 0; n < this.game.party.size(); n++) {
            Fighter member;
            if ((member = (Fighter) this.game.party.elementAt(n)).energy == 0) {
               member.energy = 1;
            }

            if (!member.alive) {
               member.alive = true;
               member.hp = 1;
            }
         }

         this.game.endBattle();
         GameScreen.chatText = null;
         GameScreen.chatLines = null;
         GameScreen.npcNames = null;
         this.game.showMessage("逃跑成功");
         return;
      }

      this.game.showMessage("逃跑失败!");
      // locking the left row makes isTurnOver true, so updateEffects goes straight to the enemy
      // phase.
      lockUnits(this.game.partyMembers);
      this.endAction(2);
      this.updateEffects();
   }

   /**
    * copies the seven stats into {hp, attack, defense, magic, magicDef, dodge, crit}. callers
    * index the array by these positions
    */
   private static int[] unitStats(Fighter unit) {
      int hp = unit.hp;
      int attack = unit.attack;
      int defense = unit.defense;
      int magic = unit.magic;
      int magicDef = unit.magicDef;
      int dodge = unit.dodge;
      int crit = unit.crit;
      int[] stats = new int[7];
      stats[0] = hp;
      stats[1] = attack;
      stats[2] = defense;
      stats[3] = magic;
      stats[4] = magicDef;
      stats[5] = dodge;
      stats[6] = crit;
      return stats;
   }

   /**
    * builds one type 6 action from a left-row caster, with one amount and one effect per target,
    * and queues it. didHit becomes true if any target takes a crit. effectKind picks how each
    * entry is derived. amounts keep result[1] as it stands after the case, so kinds 0, 39, 37 and
    * 40 store a positive amount while their effects carry it negated.
    */
   private void applySkill(int skillId, int level, Fighter actor, Fighter[] targets) {
      int[] stats = unitStats(actor);
      int attack = stats[1];
      int magic = stats[3];
      int magicDef = stats[4];
      int dodge = stats[5];
      actor.acted = true;
      actor.side = -1;
      int[] amounts = new int[targets.length];
      StatusEffect[] effects = new StatusEffect[targets.length];
      Action action = new Action();
      action.type = 6;
      action.side = -1;
      action.didHit = false;
      action.amounts = amounts;
      action.skillId = skillId;
      action.slot = level;
      action.actor = actor;
      action.targets = targets;

      for (int n = 0; n < targets.length; n++) {
         Fighter target = targets[n];
         int[] targetStats = unitStats(target);
         int defense = targetStats[2];
         int crit = targetStats[6];
         int[] result = {1, 0};
         int effectKind = SkillText.effectKind(skillId, this.game);
         StatusEffect effect = new StatusEffect();
         switch (effectKind) {
            case 0:
            case 39:
               Fighter.loadSprite(actor.kind);
               Fighter.loadSprite(target.kind);
               // the third argument is subtracted as defense. here it is the target's crit
               result = this.calcHitAmount(magicDef, dodge, crit, skillId, level, -1);
               // kind 1 casters with effect 33 deal a fifth more here, e.g. 100 becomes 120. the
               // status and kind 10 branches give half more instead.
               if (actor.kind == 1 && Fighter.hasEffect(actor, 33)) {
                  result[1] = result[1] * 6 / 5;
               }

               if (Fighter.hasEffect(actor, 35)) {
                  result[1] = result[1] * SkillText.powerOf(11, this.game, Fighter.effectLevel(actor, 35)) / 100;
               }

               effect.type = effectKind;
               effect.slot = level;
               effect.skillId = skillId;
               effect.amount = -1 * result[1];
               effect.flatAmount = -1 * result[1];
               if (result[0] == 0) {
                  action.didHit = true;
               }
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 13:
            case 14:
            case 18:
            case 19:
            case 22:
            case 26:
            case 27:
            case 29:
            case 30:
            case 31:
            case 32:
            case 34:
            case 35:
            case 38:
            case 41:
               // status kinds build a lasting effect from the tables at the skill's level. damage
               // is added only when the effect lands and the skill has power.
               if (effectKind == 34) {
                  effect.special = true;
               }

               effect.type = effectKind;
               effect.skillId = skillId;
               effect.slot = level;
               effect.duration = SkillText.durationOf(skillId, this.game, level);
               effect.amount = SkillText.amountOf(skillId, this.game, level);
               int chance = SkillText.hitChance(skillId, this.game, level);
               if (Drawing.randomInt(GameScreen.random, 100) <= chance) {
                  effect.hit = true;
               } else {
                  effect.hit = false;
               }

               if (effect.hit) {
                  Fighter.playHitEffect();
               }

               if (result[0] == 0) {
                  action.didHit = true;
               }

               if (effect.hit && SkillText.powerOf(skillId, this.game, level) > 0) {
                  Fighter.loadSprite(actor.kind);
                  Fighter.loadSprite(target.kind);
                  result = this.calcHitAmount(magicDef, dodge, defense, skillId, level, -1);
                  // kind 41 deals the power percent of the target's maxEnergy, and kind 34 the
                  // same negated, so after the final negation kind 34 gives, e.g. power 10 with
                  // maxEnergy 300 yields +30.
                  if (effectKind == 41) {
                     result[1] = target.maxEnergy * SkillText.powerOf(skillId, this.game, level) / 100;
                     result[0] = 1;
                  } else if (effectKind == 34) {
                     result[1] = -1 * target.maxEnergy * SkillText.powerOf(skillId, this.game, level) / 100;
                     result[0] = 1;
                  }

                  if (result[0] == 0) {
                     action.didHit = true;
                  }

                  if (actor.kind == 1 && Fighter.hasEffect(actor, 33)) {
                     result[1] = result[1] * 3 / 2;
                  }

                  if (Fighter.hasEffect(actor, 35)) {
                     result[1] = result[1] * SkillText.powerOf(11, this.game, Fighter.effectLevel(actor, 35)) / 100;
                  }

                  result[1] = -result[1];
                  effect.flatAmount = result[1];
               }
               break;
            case 6:
            case 36:
               // kinds 6 and 36 restore the power percent of the target's maxHp, e.g. 1000 and
               // power 20 give 200.
               result[1] = target.maxHp * SkillText.powerOf(skillId, this.game, level) / 100;
               result[1] = result[1];
               effect.duration = SkillText.durationOf(skillId, this.game, level);
               effect.slot = level;
               effect.skillId = skillId;
               effect.type = effectKind;
               action.side = -1;
               effect.amount = result[1];
               effect.flatAmount = result[1];
               break;
            case 9:
               // kind 9 costs the caster twice its maxHp. every other target gets its missing hp
               // plus 1 and full energy, e.g. 400 of 1000 hp gives 601, and is recorded as a type
               // 6 effect.
               if (target == actor) {
                  result[1] = actor.maxHp * -2;
                  effect.type = effectKind;
               } else {
                  result[1] = target.maxHp - target.hp + 1;
                  targets[n].energy = targets[n].maxEnergy;
                  effect.type = 6;
               }

               action.side = -1;
               effect.amount = result[1];
               effect.flatAmount = result[1];
               break;
            case 10: {
               int power = SkillText.powerOf(skillId, this.game, level);
               // sprite loading uses game.currentHero's kind, while the roll uses the actor passed
               // in. the two are the same unit when called from the pickers here.
               Fighter.loadSprite(this.game.currentHero.kind);
               Fighter.loadSprite(target.kind);
               result = this.calcAttackAmount(attack, magic, dodge, defense, power, -1, target);
               if (actor.kind == 1 && Fighter.hasEffect(actor, 33)) {
                  result[1] = result[1] * 3 / 2;
               }

               if (Fighter.hasEffect(actor, 35)) {
                  result[1] = result[1] * SkillText.powerOf(11, this.game, Fighter.effectLevel(actor, 35)) / 100;
               }

               if (result[0] == 0) {
                  action.didHit = true;
               }

               if (result[0] == 0) {
                  action.didHit = true;
               }

               result[1] = -result[1];
               effect.skillId = skillId;
               effect.type = effectKind;
               effect.amount = result[1];
               effect.flatAmount = result[1];
               break;
            }
            case 11:
               effect.type = effectKind;
               effect.duration = SkillText.durationOf(skillId, this.game, level);
               effect.amount = SkillText.amountOf(skillId, this.game, level);
               effect.skillId = skillId;
               effect.hit = Drawing.randomInt(GameScreen.random, 100) <= SkillText.hitChance(skillId, this.game, level);
               if (effect.hit && SkillText.powerOf(skillId, this.game, level) > 0) {
                  result[0] = 1;
                  // kind 11 deals half the caster's attack once the effect lands, and kind 12
                  // below half its magicDef. neither can crit.
                  result[1] = attack / 2;
                  if (result[0] == 0) {
                     action.didHit = true;
                  }

                  result[1] = -result[1];
                  effect.flatAmount = result[1];
               }
               break;
            case 12:
               effect.type = effectKind;
               effect.duration = SkillText.durationOf(skillId, this.game, level);
               effect.amount = SkillText.amountOf(skillId, this.game, level);
               effect.hit = Drawing.randomInt(GameScreen.random, 100) <= SkillText.hitChance(skillId, this.game, level);
               if (effect.hit && SkillText.powerOf(skillId, this.game, level) > 0) {
                  result[0] = 1;
                  result[1] = magicDef / 2;
                  if (result[0] == 0) {
                     action.didHit = true;
                  }

                  result[1] = -result[1];
                  effect.flatAmount = result[1];
               }
               break;
            case 24:
               // kind 24 takes a fifth of the target's maxHp, e.g. 1000 gives -200.
               result[1] = target.maxHp / 5;
               effect.type = effectKind;
               effect.skillId = skillId;
               action.side = -1;
               effect.amount = -result[1];
               effect.flatAmount = -result[1];
               break;
            case 25:
               effect.duration = SkillText.durationOf(skillId, this.game, level);
               effect.type = effectKind;
               action.side = -1;
               effect.amount = 0;
               effect.flatAmount = 0;
               break;
            case 28:
               effect.duration = SkillText.durationOf(skillId, this.game, level);
               effect.type = effectKind;
               action.side = -1;
               effect.amount = 0;
               effect.skillId = skillId;
               // kind 28 stores the skill's power as both amounts, and the earlier amount of 0 is
               // overwritten.
               effect.flatAmount = SkillText.powerOf(skillId, this.game, level);
               effect.amount = effect.flatAmount;
               break;
            case 37:
               // kinds 37 and 40 use calcSkillAmount, which subtracts no defense. 37 scales attack
               // and 40 magicDef, with dodge as the crit chance.
               result = this.calcSkillAmount(attack, dodge, magic, skillId, level, -1, target);
               if (actor.kind == 1 && Fighter.hasEffect(actor, 33)) {
                  result[1] = result[1] * 6 / 5;
               }

               if (Fighter.hasEffect(actor, 35)) {
                  result[1] = result[1] * SkillText.powerOf(11, this.game, Fighter.effectLevel(actor, 35)) / 100;
               }

               effect.type = effectKind;
               effect.skillId = skillId;
               effect.amount = -1 * result[1];
               effect.flatAmount = -1 * result[1];
               if (result[0] == 0) {
                  action.didHit = true;
               }
               break;
            case 40:
               result = this.calcSkillAmount(magicDef, dodge, magic, skillId, level, -1, target);
               if (actor.kind == 1 && Fighter.hasEffect(actor, 33)) {
                  result[1] = result[1] * 6 / 5;
               }

               if (Fighter.hasEffect(actor, 35)) {
                  result[1] = result[1] * SkillText.powerOf(11, this.game, Fighter.effectLevel(actor, 35)) / 100;
               }

               effect.type = effectKind;
               effect.skillId = skillId;
               effect.amount = -1 * result[1];
               effect.flatAmount = -1 * result[1];
               if (result[0] == 0) {
                  action.didHit = true;
               }
               break;
            default:
               break;
         }

         amounts[n] = result[1];
         effects[n] = effect;
      }

      action.effects = effects;
      action.amounts = amounts;
      this.game.actionQueue.addElement(action);
   }

   /**
    * spending that reaches or passes zero leaves 1 energy, e.g. 30 energy and cost 30 give 1, so a
    * cast never empties the pool.
    */
   private static void spendEnergy(Fighter unit, int cost) {
      unit.energy -= cost;
      if (unit.energy <= 0) {
         unit.energy = 1;
      }
   }

   /**
    * casts the highlighted skill on every living unit of one row (game.enemies when enemies is true)
    * once its cost is covered
    */
   private void castOnRow(boolean enemies) {
      int cost;
      // the cost comes from the highlighted skill's id. members gets the row before applySkill,
      // which queues the action with it as targets.
      if ((cost = SkillText.costOf(this.game.currentHero.skills[this.game.cursor][0], this.game)) <= this.game.currentHero.energy) {
         this.game.members = this.collectTargets(enemies);
         spendEnergy(this.game.currentHero, cost);
         this.applySkill(this.game.currentHero.skills[this.game.cursor][0], this.game.currentHero.skills[this.game.cursor][1], this.game.currentHero, this.game.members);
         GameScreen.closeScreen();
         this.endAction(2);
         return;
      }

      GameScreen.closeScreen();
      GameScreen.queueDialog("内力不足", null);
   }

   /**
    * key handler for the skill list. it does nothing while the hero has no filled skill slots.
    * confirm stores the slot in lastChoices[kind][1] and acts by targetMode: 0 opens the picker on
    * the right row, 2 on the left row, 1 and 3 cast on the whole right or left row, and 4 casts on
    * the hero.
    */
   final void handleSkillKey(int key) {
      int skillCount;
      if ((skillCount = GameScreen.countFilledSlots(this.game.currentHero)) <= 0) {
         return;
      }

      switch (key) {
         case -7:
            // cancel is blocked while a script command runs, so a scripted tutorial cannot be
            // left.
            if (this.game.currentEvent != null) {
               return;
            }

            MainMenu.helpLines = null;
            GameScreen.closeScreen();
            return;
         case -6:
         case -5:
         case 53: {
            this.game.lastChoices[this.game.currentHero.kind][1] = (byte) this.game.cursor;
            int skillId;
            int targetMode = SkillText.targetMode(skillId = this.game.currentHero.skills[this.game.cursor][0], this.game);
            // touch input is switched off before any target path starts.
            GameScreen.touchEnabled = false;
            switch (targetMode) {
               case 0:
                  this.selectTarget(1, true);
                  return;
               case 1:
                  this.castOnRow(true);
                  return;
               case 2:
                  this.selectTarget(1, false);
                  return;
               case 3:
                  this.castOnRow(false);
                  return;
               case 4: {
                  Fighter[] self = {this.game.currentHero};
                  int cost;
                  // a self-cast that costs more than the hero's energy closes the list and shows
                  // the energy dialog, as the other paths do.
                  if ((cost = SkillText.costOf(skillId, this.game)) > this.game.currentHero.energy) {
                     GameScreen.closeScreen();
                     GameScreen.queueDialog("内力不足", null);
                     return;
                  }

                  spendEnergy(this.game.currentHero, cost);
                  this.applySkill(skillId, this.game.currentHero.skills[this.game.cursor][1], this.game.currentHero, self);
                  GameScreen.closeScreen();
                  this.endAction(2);
                  return;
               }
               default:
                  return;
            }
         }
         case -4:
         case 54:
            // 54 and 52 page MainMenu.helpIndex with wrap-around. 56 and 50 change the skill slot
            // with wrap-around and drop MainMenu.helpLines so the menu rebuilds for the new slot
            if (++MainMenu.helpIndex >= MainMenu.helpLines.length) {
               MainMenu.helpIndex = 0;
               return;
            }
            break;
         case -3:
         case 52:
            if (--MainMenu.helpIndex < 0) {
               MainMenu.helpIndex = MainMenu.helpLines.length - 1;
               return;
            }
            break;
         case -2:
         case 56:
            this.game.skillScroll = 0;
            this.game.cursor++;
            MainMenu.helpLines = null;
            if (this.game.cursor >= skillCount) {
               this.game.cursor = 0;
               return;
            }
            break;
         case -1:
         case 50:
            this.game.skillScroll = 0;
            this.game.cursor--;
            MainMenu.helpLines = null;
            if (this.game.cursor < 0) {
               this.game.cursor = skillCount - 1;
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * true once no unit in the row is alive, unacted and actionable. empty or all-dead rows count
    * as done. when living unacted units carry effect 32, only the one in the last such slot loses
    * it, e.g. slots 0 and 2 both stunned frees slot 2.
    */
   private boolean isTurnOver(Fighter[] units) {
      byte stunned = -1;
      for (int n = 0; n < units.length; n++) {
         if (units[n] != null) {
            if (units[n].alive && !units[n].acted && isActionable(units[n])) {
               return false;
            }

            if (units[n].alive && !units[n].acted && Fighter.hasEffect(units[n], 32)) {
               stunned = (byte) n;
            }
         }
      }

      if (stunned != -1) {
         Fighter.removeEffect(units[stunned], 32);
      }

      return true;
   }

   /**
    * returns the first living unit in slot order. with none it returns units[0], which may be null
    * or dead, and callers check alive afterwards.
    */
   private static Fighter firstAlive(Fighter[] units) {
      int index = 0;
      for (int n = 0; n < units.length; n++) {
         if (units[n] != null && units[n].alive) {
            index = n;
            break;
         }
      }

      return units[index];
   }

   /**
    * one tick of a lasting effect. types 5, 27 and 29 take effect.amount percent of maxHp. 6 adds
    * amount. 11, 12 and 41 add flatAmount. 34 adds energy up to maxEnergy. each change queues a
    * floating number, and onBattleWon runs whenever anyAlive(false) is false
    */
   private void applyEffect(Fighter unit, StatusEffect effect) {
      switch (effect.type) {
         case 5: {
            // percent drain of maxHp, e.g. amount 5 on maxHp 800 gives -40.
            int delta = -1 * (unit.maxHp * effect.amount / 100);
            DamageText text = new DamageText();
            text.value = delta;
            unit.damageTexts.addElement(text);
            Fighter.adjustHp(unit, delta);
            break;
         }
         case 6: {
            int delta = effect.amount;
            DamageText text = new DamageText();
            text.value = delta;
            unit.damageTexts.addElement(text);
            Fighter.adjustHp(unit, delta);
            break;
         }
         case 11:
         case 12: {
            int delta = effect.flatAmount;
            DamageText text = new DamageText();
            text.value = delta;
            unit.damageTexts.addElement(text);
            Fighter.adjustHp(unit, delta);
            break;
         }
         case 27:
         case 29: {
            int delta = -1 * (unit.maxHp * effect.amount / 100);
            // above level 1, skill 3 adds 20 + 80 per level and skill 11 adds 50 per level, e.g.
            // skill 3 at level 2 adds 180 more damage.
            if (effect.slot > 1) {
               switch (effect.skillId) {
                  case 3:
                     delta -= 20 + 80 * effect.slot;
                     break;
                  case 11:
                     delta -= 50 * effect.slot;
                     break;
                  default:
                     break;
               }
            }

            DamageText text = new DamageText();
            text.value = delta;
            unit.damageTexts.addElement(text);
            Fighter.adjustHp(unit, delta);
            break;
         }
         case 34: {
            unit.energy += effect.amount;
            if (unit.energy > unit.maxEnergy) {
               unit.energy = unit.maxEnergy;
            }

            DamageText text = new DamageText();
            // the number shown is a tenth of maxEnergy in the heal colours, whatever amount was
            // added.
            text.value = unit.maxEnergy / 10;
            text.heal = true;
            unit.damageTexts.addElement(text);
            break;
         }
         case 41: {
            int delta = effect.flatAmount;
            DamageText text = new DamageText();
            text.value = delta;
            unit.damageTexts.addElement(text);
            Fighter.adjustHp(unit, delta);
            break;
         }
         default:
            break;
      }

      // checked after every effect, so a damage tick that clears the right row ends the battle at
      // once.
      if (!this.game.anyAlive(false)) {
         this.game.onBattleWon();
      }
   }

   /**
    * the ally list shows visible = 80 / lineHeight rows. once cursor passes the first page, the
    * selection stays on the bottom row, e.g. lineHeight 16 gives 5 rows, and cursor 7 of 10
    * shows rows 3 to 7. non-members are drawn white and members grey
    */
   final void paintAllyList(Graphics graphics) {
      int savedColor = graphics.getColor();
      graphics.setColor(255, 255, 255);
      int size = this.game.battleMembers.size();
      int width = GameCanvas.screenWidth - 20;
      int left = (GameCanvas.screenWidth - width) / 2;
      int top = (GameCanvas.screenHeight - 80) / 2;
      // the panel starts 8 px above the list, 90 px tall and 10 px in from each side.
      GameScreen.drawPanel(graphics, left, top - 8, width, 90);
      if (size > 0) {
         int lineHeight = GameCanvas.font.getHeight();
         int visible = 80 / lineHeight;
         int first;
         int last;
         if (this.game.cursor < visible) {
            first = 0;
            last = visible + 0 < size ? visible + 0 : size;
         } else {
            // past the first page, the cursor stays on the bottom row of a visible-row window,
            // clipped to the list size.
            last = (first = this.game.cursor - (visible - 1)) + visible < size ? first + visible : size;
         }

         int y = top + 3;
         for (int n = first; n < last; n++) {
            Fighter member = (Fighter) this.game.battleMembers.elementAt(n);
            if (this.game.cursor == n) {
               // the cursor bobs 0 or 3 px every six ticks, centred on the line height.
               graphics.drawImage(GameScreen.cursorImage, left + GameScreen.globalTick / 6 % 2 * 3, y + (lineHeight - GameScreen.cursorImage.getHeight()) / 2, 0);
            }

            // each line reads describeUnit's text, then " LV:" and the level, indented 18 px from
            // the panel edge.
            String label = this.game.describeUnit(member, true) + " LV:" + member.level;
            if (this.game.isNotMember(member)) {
               graphics.setColor(255, 255, 255);
               Drawing.drawColoredText(graphics, label, left + 18, y, 255, 255, 255, 21, 2, 52, GameCanvas.font, 0);
            } else {
               graphics.setColor(200, 200, 200);
               Drawing.drawColoredText(graphics, label, left + 18, y, 200, 200, 200, 21, 2, 52, GameCanvas.font, 0);
            }

            y += lineHeight;
         }
      } else {
         String none = "无";
         // an empty list shows a single label centred in the panel.
         graphics.drawString(none, left + (width - GameCanvas.font.stringWidth(none) >> 1), top + 20, 0);
      }

      graphics.setColor(savedColor);
      GameScreen.paintArrows(graphics, true, true);
   }

   /**
    * leaves every field at its Java default: game null, steps 0, overlayType 0 rather than -1. the
    * two-argument constructor is needed before any method that reads game.
    */
   public BattleScreen() {
   }

   /**
    * adds charWidth over every character, so an empty string measures 0.
    */
   public static int textWidth(String s, Font font) {
      int width = 0;
      for (int n = 0; n < s.length(); n++) {
         width += font.charWidth(s.charAt(n));
      }
      return width;
   }
}
