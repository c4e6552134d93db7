/*
 * Draws a five-row shop panel and turns key presses into purchases: handleKey moves the selection
 * or runs the chosen row. Each purchase blocks in showConfirmDialog until the dialog answers. A
 * confirmed purchase changes GameScreen's static state (flags, silver, items, levels, achievement
 * progress), saves through SaveTask and queues a message, while a refusal usually queues a failure
 * message. Some unlocks are also written as records under GameCanvas.recordPrefix, and
 * loadSaveData reads them back at load. Screen changes first push "<state>@0" onto GameScreen.log
 * and then set a new screenState.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class ShopMenu {

   static boolean drawingEnabled = false;
   static String titleText;
   static String messageText;
   static String statusText;
   /**
    * Fighter held during reviveTeam's dialog; the refusal branch releases it, and both outcomes
    * clear it.
    */
   static Fighter reviveTarget = null;
   /**
    * Passed unchanged to every dialog built in showConfirmDialog.
    */
   private static String recordKey = "108";
   /**
    * Index into menuItemNames of the highlighted row; handleKey wraps it within the array and
    * exitShop resets it to 0.
    */
   private static int selectedItem = 0;
   /**
    * Order matters: handleKey's cases 0 to 4 act on these rows by index, and the array length sets
    * both the row layout in drawShop and the selection wrap.
    */
   private static String[] menuItemNames = new String[]{"奖励翻倍", "兑换武魂", "连升十级", "兑换银两", "不遇敌/开"};
   static int pageIndex;
   static int lastChoice = -1;
   static int pendingCount = 0;
   /**
    * Suffix of the story-unlock record key that activateStory reads and writes; loadSaveData sets
    * it back to 0.
    */
   static int saveCounter = 0;
   static boolean resultPending;
   static boolean armorBought;
   static boolean soulPackBought = false;
   static boolean dialogOpen;
   static boolean confirmed;
   static boolean teamFull;
   static boolean purchaseDone;



   /**
    * Paints the top layer first. The panel and rows are drawn only when drawPanelCheck accepts the
    * size, and the arrows are drawn in every case.
    */
   static void drawShop(Graphics g) {
      short panelWidth = 176;
      GameScreen.paintTop(g);
      int fontHeight = GameCanvas.font.getHeight();
      // Height is one row per entry plus 60 for header and margins; with a 16-pixel font it is
      // 20*5+60 = 160, which is below the 208 minimum.
      int panelHeight = (fontHeight + 4) * menuItemNames.length + 40 + 20;
      int itemHeight = fontHeight + 4;

      // Short panels are stretched to 208 and the 148 pixels of row space are split evenly, so 5
      // rows get 29 pixels each.
      if(panelHeight < 208) {
         panelHeight = 208;
         itemHeight = 148 / menuItemNames.length;
      }

      // Subtraction binds tighter than the shift, so this centers the panel: a 240-wide screen
      // gives (240-176)>>1 = 32.
      int panelX = GameCanvas.screenWidth - panelWidth >> 1;
      int panelY = GameCanvas.screenHeight - panelHeight >> 1;
      if(GameScreen.drawPanelCheck(g, panelWidth, panelHeight)) {
         GameScreen.page = 5;
         GameScreen.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
         GameScreen.drawTabHeader(g, (GameCanvas.screenWidth - 108) / 2, panelY + 15, "商店");
         // All rows share one left edge, taken from the width of a fixed four-character label
         // rather than from each entry's own width.
         int offsetX = panelX + (panelWidth - GameCanvas.font.stringWidth("经验翻倍")) / 2;
         for (int item = 0; item < menuItemNames.length; item ++) {
            int itemY = panelY + 50 + item * itemHeight;
            // The selected row swaps the fill and text colors used for the other rows.
            if(item == selectedItem) {
               g.setColor(8799236);
               g.fillRect(panelX + 25, itemY, 126, fontHeight);
               g.setColor(16055468);
               g.drawString(menuItemNames[item], offsetX, itemY, 0);

            } else {
               g.setColor(12759707);
               g.fillRect(panelX + 25, itemY, 126, fontHeight);
               g.setColor(8799236);
               g.drawString(menuItemNames[item], offsetX, itemY, 0);
            }
         }
      }

      // When the shop is no longer paused and page is 1, the screen is closed from here after
      // drawing.
      if(!GameScreen.paused && GameScreen.page == 1) {
         GameScreen.closeScreen();
      }

      GameScreen.paintArrows(g, true, true);
   }



   /**
    * A stored "true" under the key for the current saveCounter skips the dialog and resumes the
    * jump with true. A confirmation stores that record and advances saveCounter, so the next call
    * checks the next key. A refusal resumes with false.
    */
   static void activateStory(GameScreen screen, String message) {
      String unlocked;
      if((unlocked = Drawing.readRecord(GameCanvas.recordPrefix + "jqid" + saveCounter)) != null && unlocked.equals("true")) {
         GameScreen.achievements[12].progress = 1;
         screen.jump(screen.battleTimer, screen.battleStep, GameScreen.pendingCommand, true);
         return;
      }

      if(showConfirmDialog("01", 4, "剧情激活", message)) {
         GameScreen.musicOn = true;
         GameScreen.achievements[12].progress = 1;
         Drawing.writeRecord(GameCanvas.recordPrefix + "jqid" + saveCounter, "true");
         saveCounter++;
         screen.jump(screen.battleTimer, screen.battleStep, GameScreen.pendingCommand, true);
         return;
      }

      screen.jump(screen.battleTimer, screen.battleStep, GameScreen.pendingCommand, false);
   }

   /**
    * Keys -6, -5 and 53 (digit 5) run the highlighted row. Keys -2/56 and -1/50 (digits 8 and 2)
    * move the selection with wraparound. Key -7 clears paused, and every other key does nothing.
    */
   static void handleKey(int key, GameScreen screen) {
      int i = 0;
      switch(key) {
         case -7:
            GameScreen.paused = false;
            return;
         case -6:
         case -5:
         case 53:
            switch(selectedItem) {
               case 0:
                  // A musicVolume above 1 marks the multiplier as bought. Starting from 0 and 0,
                  // the prompt names 2 and 1, and confirming raises musicVolume to 2, so later
                  // presses stop here.
                  if(GameScreen.musicVolume > 1) {
                     GameScreen.queueDialog("已开通过奖励翻倍，无需开通", null);
                     return;
                  }

                  if(showConfirmDialog("02", 2,  "奖励翻倍", "战斗胜利后获得的经验翻" + (GameScreen.musicVolume + 2) + "倍，银两翻" + (GameScreen.soundVolume + 1) + "倍")) {
                     GameScreen.musicVolume += 2;
                     GameScreen.soundVolume++;
                     GameScreen.bagPage++;
                     GameScreen.achievements[11].progress = 1;
                     (new SaveTask(screen, GameScreen.screen)).save(false);
                     // Only musicVolume is recorded; loadSaveData rebuilds soundVolume and bagPage
                     // from this one number.
                     Drawing.writeRecord(GameCanvas.recordPrefix + "jyfb", "" + GameScreen.musicVolume);
                     GameScreen.queueDialog("已经开启战斗胜利后获得的奖励翻倍！自动保存完毕", null);
                     return;
                  }

                  GameScreen.queueDialog("信息发送失败，请重新发送。", null);
                  return;
               case 1:
                  buyItemPack(screen);
                  return;
               case 2:
                  boolean needsLevel = false;
                  // The ten-level purchase is offered only if at least one member is below
                  // maxLevel.
                  for ( i = 0; i < screen.party.size(); ++i) {
                     Fighter m = (Fighter)screen.party.elementAt(i);
                     if(m.level < Fighter.maxLevel) {
                        needsLevel = true;
                     }
                  }

                  if(!needsLevel) {
                     GameScreen.queueDialog("队伍中所有成员等级达到" + Fighter.maxLevel, null);
                     return;
                  }

                  if(showConfirmDialog("02", 2,  "提升等级", "全体成员等级提升10级")) {
                     // Ten calls to levelUpAll, one per level offered in the prompt.
                     for ( i = 0; i < 10; ++i) {
                        screen.levelUpAll();
                     }

                     GameScreen.achievements[14].progress = 1;
                     (new SaveTask(screen, GameScreen.screen)).save(false);
                     String maxedNames = "";

                     // Members at maxLevel after leveling are named in the success message, each
                     // name preceded by a comma.
                     for (i = 0; i < screen.party.size(); ++i) {
                        Fighter target = (Fighter)screen.party.elementAt(i);
                        if(target.level >= Fighter.maxLevel) {
                           maxedNames = maxedNames + "," + Fighter.nameOf(target.kind);
                        }
                     }

                     GameScreen.queueDialog("购买等级提升10级成功，" + (maxedNames.equals("")?"":"其中" + maxedNames + "等级已达到满级，") + "自动保存完毕", null);
                     return;
                  }

                  GameScreen.queueDialog("信息发送失败，请重新发送。", null);
                  return;
               case 3:
                  exchangeSilver(screen);
                  return;
               case 4:
                  // vibrate is the stored no-encounter flag, so a second purchase is refused here.
                  if(GameScreen.vibrate) {
                     GameScreen.queueDialog("已经学会不遇敌功能！无需重复学习,按3键使用！", null);
                     return;
                  }

                  unlockNoEncounter(screen);
                  return;
               case 5:
                  String logEntry = ""+GameScreen.screenState+"@"+0;
                  GameScreen.log.addElement(logEntry);
                  screen.cursor=0;
                  GameScreen.screenState = 123;
                  return;
               default:
                  return;
            }
         case -2:
         case 56:
            // Moving past the last row wraps to row 0.
            ++selectedItem;
            if(selectedItem >= menuItemNames.length) {
               selectedItem = 0;
               return;
            }
            break;
         case -1:
         case 50:
            // Moving above row 0 wraps to the last row; otherwise control falls through to the
            // shared return.
            --selectedItem;
            if(selectedItem < 0) {
               selectedItem = menuItemNames.length - 1;
               return;
            }
         case -4:
         case -3:
         case 49:
         case 51:
         case 52:
         case 54:
         case 55:
         case 57:
         default:
            return;
      }
   }

   /**
    * On confirmation sets the no-encounter flag, saves, and writes the "jynt" record, which
    * loadSaveData treats as unlocked whenever it is non-empty.
    */
   public static void unlockNoEncounter(GameScreen screen)
   {
      if(showConfirmDialog("02", 2,  "不遇敌", "开启不遇敌，助您纵横武林")) {
         GameScreen.vibrate = true;
         (new SaveTask(screen, GameScreen.screen)).save(false);
         Drawing.writeRecord(GameCanvas.recordPrefix + "jynt", "开启");
         GameScreen.queueDialog("已经成功开启不遇敌功能，按3键可以使用！自动保存完毕", null);
         GameScreen.musicOn = true;
         return;
      }

      GameScreen.queueDialog("信息发送失败，请重新发送。", null);
   }

   static void unlockAnnihilate(GameScreen screen)
   {
      // Unlike the other purchases, a refusal here queues no message and leaves all state
      // unchanged.
      if(showConfirmDialog("02", 2,  "灭", "敌人太难对付了？试试看灭，瞬间消灭所有敌人，并额外获得100枚武魂")) {
         Item2 soulItem = new Item2(screen, 400, Item2.defaultCount(400, screen));
         // The same Item2 instance is passed to addItem once per pass, 100 passes in all.
         for (int i = 0; i < 100; ++i) {
            screen.addItem(soulItem);
         }
         GameScreen.achievements[16].progress = 1;
         screen.getSubScreen().startMagicAnim();
         screen.getSubScreen().overlayFrame = 0;
         // Records the current state as "<state>@0" in the log before switching to state 103.
         GameScreen.log.addElement(GameScreen.screenState + "@0");
         GameScreen.screenState = 103;
      }
   }

   public static void learnPickpocket(GameScreen screen)
   {
      // Confirmation sets demoMode and writes "key" as "1", the exact value that loadSaveData
      // checks to restore it.
      if(showConfirmDialog("02", 2,  "妙手空空", "你没有钥匙，无法开启宝箱。但是你可以学习妙手空空技能，以后无须钥匙，就能直接打开宝箱")) {
         GameScreen.demoMode = true;
         (new SaveTask(screen, GameScreen.screen)).save(false);
         Drawing.writeRecord(GameCanvas.recordPrefix+"key", "1");
         GameScreen.queueDialog("您成功学习到妙手空空技能", null);
         GameScreen.musicOn = true;
         return;
      }
      GameScreen.queueDialog("信息发送失败，请重新发送。", null);
   }

   /**
    * Pushes the current state, switches to state 84 and resets the selection so the next drawShop
    * highlights the first row, then sets page 1 and paused.
    */
   public static void exitShop()
   {
      String logEntry = ""+GameScreen.screenState+"@"+0;
      GameScreen.log.addElement(logEntry);
      GameScreen.screenState = 84;
      ShopMenu.selectedItem = 0;
      GameScreen.page = 1;
      GameScreen.paused = true;
   }

   public static void buyItemPack(GameScreen screen)
   {
      if(showConfirmDialog("02", 2,  "购买武魂", "获得额外武魂200个")) {
         Item2 soulItem = new Item2(screen, 400, Item2.defaultCount(400, screen));

         // One addItem call per promised soul, 200 in all, each with the same Item2 instance.
         for (int i = 0; i < 200; ++i) {
            screen.addItem(soulItem);
         }
         GameScreen.achievements[13].progress = 1;
         (new SaveTask(screen, GameScreen.screen)).save(false);
         GameScreen.queueDialog("获得武魂200个，谢谢！自动保存完毕", null);
         GameScreen.musicOn = true;
         return;
      }
      GameScreen.queueDialog("信息发送失败，请重新发送。", null);
   }

   public static void exchangeSilver(GameScreen screen)
   {
      if(showConfirmDialog("04", 2,  "兑换银两", "银两不够，兑换10000银两")) {
         // The current balance and the running total earned both grow by the same 10000, as long
         // values.
         GameScreen.silver = GameScreen.silver + 10000L;
         GameScreen.silverEarned = GameScreen.silverEarned + 10000L;
         GameScreen.achievements[15].progress = 1;
         (new SaveTask(screen, GameScreen.screen)).save(false);
         GameScreen.queueDialog("银两已经增加，谢谢！自动保存完毕", null);
         GameScreen.musicOn = true;
         return;
      }
      GameScreen.queueDialog("信息发送失败，请重新发送。", null);
   }

   public static void buyArmorSet(GameScreen screen)
   {
      if(showConfirmDialog("02", 4,  "购买套装", "购买顶级套装")) {
         // One row per choice, picked by screen.cursor, which must be 0, 1 or 2; each row lists
         // four item ids, each added with its default count.
         int[][] itemIds = new int[][]{{130, 215, 218, 221}, {132, 217, 220, 223}, {131, 216, 219, 222}};
         for (int i = 0; i < itemIds[screen.cursor].length; ++i) {
            screen.addItem(screen.newItem(itemIds[screen.cursor][i], Item2.defaultCount(itemIds[screen.cursor][i], screen)));
         }
         (new SaveTask(screen, GameScreen.screen)).save(false);
         Drawing.writeRecord(GameCanvas.recordPrefix + "jqtz", "true");
         GameScreen.queueDialog("已经成功购买套装！自动保存完毕", null);
         return;
      }

      GameScreen.queueDialog("信息发送失败，请重新发送。", null);
   }

   public static void reviveTeam(final GameScreen screen, Fighter target) {

      // Stored before the dialog so that the refusal branch can release this fighter.
      reviveTarget = target;
      if(showConfirmDialog("06", 2,  "全体复活", "我方全体阵亡，发送短信可使我方全体复活，生命全满，本次战斗强制胜利，并可获赠2000银两")) {
         GameScreen.silver = GameScreen.silver + 2000L;
         GameScreen.silverEarned = GameScreen.silverEarned + 2000L;

         // Each member is revived to full hp and energy, with effects and gauge cleared, and then
         // recalculated; memberHp is reset only for the indices it covers.
         for (int i = 0; i < screen.party.size(); ++i) {
            Fighter m = (Fighter)screen.party.elementAt(i);
            m.alive = true;
            m.hp = m.maxHp;
            m.energy = m.maxEnergy;
            m.effects.removeAllElements();
            m.gauge = 0;
            // attackCooldown is static, so resetting it for each member has the same effect as
            // resetting it once.
            Fighter.attackCooldown = 0;
            Fighter.recalculate(m);
            if(i < screen.memberHp.length) {
               screen.memberHp[i] = 0;
            }

            GameScreen.queueDialog(screen.describeUnit(m, true) + "已经复活", null);
         }

         screen.battleOutcome = 1;
         ShopMenu.reviveTarget = null;
      } else {
         Fighter.release(ShopMenu.reviveTarget);
         ShopMenu.reviveTarget = null;
      }
   }

   /**
    * Resets saveCounter and copies the "jyfb" number into musicVolume, soundVolume and bagPage. It
    * sets vibrate and demoMode when their records hold the expected values. A non-numeric "jyfb"
    * value makes parseInt throw NumberFormatException.
    */
   static void loadSaveData()
   {
      saveCounter = 0;

      String value;
      if((value = Drawing.readRecord(GameCanvas.recordPrefix + "jyfb")) != null && !value.equals("")) {
         GameScreen.musicVolume = Integer.parseInt(value);
         GameScreen.bagPage = GameScreen.soundVolume = Integer.parseInt(value);
      }

      if((value = Drawing.readRecord(GameCanvas.recordPrefix + "jynt")) != null && !value.equals("")) {
         GameScreen.vibrate = true;
      }

      if((value = Drawing.readRecord(GameCanvas.recordPrefix + "key")) != null && !value.equals("") && value.equals("1")) {
         GameScreen.demoMode = true;
      }
   }



   /**
    * Blocks the calling thread until result.code becomes 1 or 2. The result holder is handed to
    * the dialog before the dialog is displayed.
    */
   private static boolean showConfirmDialog(String sceneCode, int buttonType, String title, String message)
   {
      a.a.a.a.b.b dialog = new a.a.a.a.b.b(GameScreen.screen.midlet, GameScreen.screen, "197", "001", sceneCode, ShopMenu.recordKey, buttonType, title, message, "0000-00000000");
      final DialogResult result = new DialogResult();

      dialog.a(result);
      Display.getDisplay(GameScreen.screen.midlet).setCurrent(dialog);

      // Poll until the dialog reports a result: 1 confirmed, 2 cancelled.
      while(true) {
         try {
            // Checks twice a second. An interrupt is printed and polling continues, so any code
            // other than 1 or 2 keeps the loop running.
            Thread.sleep(500L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         if(result.code == 1) {
            return true;
         }

         if(result.code == 2) {
            return false;
         }
      }
   }
}
