package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * The sub-screen of states 74 and 75, opened over the map or a battle. enter() shows the item
 * bags: OK on an item goes to the member list (GameScreen state 27 to equip, 28 to use or give),
 * the 妖王令 (403) to the summon screen (state 24), or in battle to the target picker. enterAlt(),
 * or a script's type-28 command that builds it without either, shows the portable shop: tab 0
 * buys, the other tabs sell from one bag each.
 * Left/right change the tab, up/down the row, -7 closes (a script's command then goes on).
 * Goods: /option/shop.txt, one "itemId=price" a line (price in silver); a listed item sells for
 * half its price, an unlisted one cannot be sold.
 */
public class Selection {
   static int[][] goods;
   GameScreen game;
   boolean bagMode;
   // the script command that opened the shop, released on close
   Command command;
   // bag index; in the shop 0 buys and tab n sells from bag n - 1
   int tab;
   int index;
   // the item under the cursor
   Item2 item;
   // its wrapped description, rebuilt by paint when null
   String[] entries;

   public Selection(GameScreen game, GameCanvas canvas, int state) {
      this.game = game;
      command = GameScreen.pendingCommand;
      if (goods == null) {
         Vector rows = new Vector();
         String text = canvas.readText("/option/shop.txt");
         int start = 0;
         for (int i = 0; text != null && i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
               String line = text.substring(start, i).trim();
               int eq = line.indexOf('=');
               if (eq > 0) {
                  rows.addElement(new int[] {Integer.parseInt(line.substring(0, eq).trim()), Integer.parseInt(line.substring(eq + 1).trim())});
               }
               start = i + 1;
            }
         }
         goods = new int[rows.size()][];
         rows.copyInto(goods);
      }
   }

   /** opens the item bags */
   final void enter() {
      command = null;
      bagMode = true;
      refresh();
   }

   /** opens the portable shop */
   final void enterAlt() {
      command = null;
      bagMode = false;
      refresh();
   }

   private Vector rows() {
      if (bagMode || tab > 0) {
         return GameScreen.bags[bagMode ? tab : tab - 1];
      }
      Vector v = new Vector();
      for (int i = 0; i < goods.length; i++) {
         v.addElement(new Item2(game, goods[i][0], Item2.defaultCount(goods[i][0], game)));
      }
      return v;
   }

   private static int price(int id) {
      for (int i = 0; i < goods.length; i++) {
         if (goods[i][0] == id) {
            return goods[i][1];
         }
      }
      return 0;
   }

   /** keeps index inside the current list and takes the item under it */
   final void refresh() {
      Vector list = rows();
      if (index >= list.size()) {
         index = list.size() - 1;
      }
      if (index < 0) {
         index = 0;
      }
      item = list.size() > 0 ? (Item2) list.elementAt(index) : null;
      entries = null;
   }

   final void handleKey(int key) {
      int tabs = GameScreen.bags.length + (bagMode ? 0 : 1);
      switch (key) {
         case -3:
         case 52:
            tab = (tab + tabs - 1) % tabs;
            index = 0;
            refresh();
            return;
         case -4:
         case 54:
            tab = (tab + 1) % tabs;
            index = 0;
            refresh();
            return;
         case -1:
         case 50:
            index = index > 0 ? index - 1 : rows().size() - 1;
            refresh();
            return;
         case -2:
         case 56:
            index = index < rows().size() - 1 ? index + 1 : 0;
            refresh();
            return;
         case -7:
            if (command != null) {
               GameScreen.releaseDialog(command);
               GameScreen.screenState = 2;
            } else {
               GameScreen.closeScreen();
            }
            return;
         case -6:
         case -5:
         case 53:
            if (item == null) {
               return;
            }
            if (bagMode) {
               choose();
            } else if (tab == 0) {
               buy();
            } else {
               sell();
            }
            return;
         default:
            return;
      }
   }

   private void choose() {
      if (game.attackAnim != null) {
         if (!Item2.canUse(item.id, game)) {
            game.addLine("战斗中不能使用");
            return;
         }
         GameScreen.closeScreen();
         game.getSubScreen().selectTarget(3, false);
      } else if (item.id == 403) {
         game.openRecruitDialog();
      } else if (Item2.isEquipment(item.id, game)) {
         game.showScreen27();
      } else {
         game.showScreen28();
      }
   }

   private void buy() {
      int cost = price(item.id);
      if (!GameScreen.confirmed) {
         GameScreen.askConfirm("是否确定花费" + cost + "银两购买 " + Item2.getName(item, item.id, game) + " ?");
         return;
      }
      GameScreen.confirmed = false;
      if (GameScreen.silver < cost) {
         GameScreen.queueDialog("银两不足", null);
         return;
      }
      GameScreen.silver -= cost;
      game.addItem(new Item2(game, item.id, item.count));
      GameScreen.queueDialog("购买成功", null);
   }

   private void sell() {
      int gain = price(item.id) / 2;
      if (gain <= 0) {
         game.addLine("此物品不能出售");
         return;
      }
      if (!GameScreen.confirmed) {
         GameScreen.askConfirm("是否确定以" + gain + "银两出售 " + Item2.getName(item, item.id, game) + " ?");
         return;
      }
      GameScreen.confirmed = false;
      if (Item2.isStackable(item.id, game) && item.count > 1) {
         item.count--;
      } else {
         rows().removeElement(item);
      }
      GameScreen.silver += gain;
      refresh();
      GameScreen.queueDialog("出售成功，获得" + gain + "银两", null);
   }

   final void paint(Graphics g) {
      int color = g.getColor();
      int left = (GameCanvas.screenWidth - 176) / 2;
      int top = (GameCanvas.screenHeight - 208) / 2;
      int lineH = GameCanvas.font.getHeight();
      GameScreen.drawPanel(g, left, top, 176, 208);
      GameScreen.drawTabHeader(g, left + 34, top + 15, bagMode ? "道具物品" : "随身商店");
      String title = bagMode ? Item2.categoryName(tab) : tab == 0 ? "购买" : "出售 " + Item2.categoryName(tab - 1);
      g.setColor(8799236);
      g.drawString("< " + title + " >", left + (176 - GameCanvas.font.stringWidth("< " + title + " >")) / 2, top + 40, 0);
      Vector list = rows();
      int visible = 90 / lineH;
      int first = index < visible ? 0 : index - visible + 1;
      int y = top + 42 + lineH;
      for (int i = first; i < list.size() && i < first + visible; i++, y += lineH) {
         Item2 row = (Item2) list.elementAt(i);
         String text = Item2.getName(row, row.id, game);
         if (bagMode || tab > 0) {
            text = text + " x" + row.count;
         }
         if (!bagMode) {
            text = text + "  " + (tab == 0 ? price(row.id) : price(row.id) / 2);
         }
         if (i == index) {
            g.setColor(8799236);
            g.fillRect(left + 19, y, 138, lineH);
            g.setColor(16055468);
         } else {
            g.setColor(8799236);
         }
         g.drawString(text, left + 22, y, 0);
      }
      if (list.size() == 0) {
         g.setColor(8799236);
         g.drawString("空", left + (176 - GameCanvas.font.stringWidth("空")) / 2, top + 76, 0);
      }
      if (entries == null) {
         refresh();
         entries = item == null ? new String[0] : Drawing.wrapText(Item2.getDescription(item, item.id, game) + "&" + Item2.getAttributeText(item, item.id, game), 136, GameCanvas.font.stringWidth("一"));
      }
      y = top + 140;
      for (int i = 0; i < entries.length && y + lineH <= top + 196 - (bagMode ? 0 : lineH); i++, y += lineH) {
         g.setColor(8799236);
         Drawing.drawText(g, entries[i], left + 20, y, 0, GameCanvas.font);
      }
      if (!bagMode) {
         g.setColor(8799236);
         g.drawString("银两:" + GameScreen.silver, left + 20, top + 196 - lineH, 0);
      }
      g.setColor(color);
      GameScreen.paintArrows(g, true, true);
   }
}
