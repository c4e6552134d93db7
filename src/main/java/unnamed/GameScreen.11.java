/*
 * Draws the game's menu and overlay panels. These are a fading intro text sequence, a message box,
 * an item catalogue with two tabs, a per-fighter skill grid, a party list, a sliding title banner,
 * and two screens for choosing and describing suits. Each draw method runs once per frame and
 * moves its own animation forward. Counters, scroll offsets and cached images are kept in fields
 * between frames. Wrapped text is cached in the shared Display2.textLines, so whichever code
 * changes the selection must set it to null before the next frame wraps fresh text.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {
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
      int textBlockHeight = MainMenu.textLines.length * fontHeight;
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
            for(int i = 0; (byte)i < MainMenu.textLines.length; ++i) {
               if ((byte)i < stepCount / 176) {
                  Drawing.drawText(g, MainMenu.textLines[(byte)i], startX, startY + (byte)i * fontHeight, 0, GameCanvas.font);
               } else if ((byte)i == stepCount / 176) {
                  g.setClip(startX, startY + (byte)i * fontHeight, stepCount % 176, fontHeight);
                  Drawing.drawText(g, MainMenu.textLines[(byte)i], startX, startY + (byte)i * fontHeight, 0, GameCanvas.font);
                  g.setClip(0, 0, screenWidth, screenHeight);
               }
            }

            stepCount += 6;
            // The reveal advances 6 px per frame and ends once every line has been shown across
            // its full 176 px.
            if (stepCount >= MainMenu.textLines.length * 176) {
               stepCount = 0;
               this.chargeLevel = 2;
            }
            break;
         case 2:
            this.fillRectAlpha(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -1275068416);
            g.setColor(16777215);

            for(int i = 0; (byte)i < MainMenu.textLines.length; ++i) {
               Drawing.drawText(g, MainMenu.textLines[(byte)i], startX, startY + (byte)i * fontHeight, 0, GameCanvas.font);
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
         MainMenu.textLines = null;
         closeScreen();
         releaseDialog(pendingCommand);
         this.clearAll();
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
      int messageLines = MainMenu.textLines.length;
      int textHeight = messageLines * fontHeight;
      // Adds 20 px of padding above and below the text. Example: 3 lines of 16 px give a box 88 px
      // high, centred on the screen.
      int boxHeight = 40 + textHeight;
      int boxX = (screenWidth - 176) / 2;
      int boxY = (screenHeight - boxHeight) / 2;
      drawPanel2(g, boxX, boxY, 176, boxHeight);
      g.setColor(5259025);

      for(int i = 0; (byte)i < MainMenu.textLines.length; ++i) {
         // Each line is centred within the 176 px box: half of what is left after the line's width
         // is added to boxX.
         Drawing.drawText(g, MainMenu.textLines[(byte)i], boxX + (176 - GameCanvas.font.stringWidth(MainMenu.textLines[(byte)i]) >> 1), boxY + 20 + (byte)i * fontHeight, 0, GameCanvas.font);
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
      // categoryIndex picks the tab, and thus which row of itemCodes and imageNames is listed.
      this.drawOptions(g, panelX + 18, panelY + 40, this.categoryIndex, tabs);
      String[][] imageNames = new String[][]{{"longyinjian", "jinshejian", "bianzi", "shanzi", "maozi", "maozi", "maozi", "kaijia", "kaijia", "kaijia", "xuezi1", "xuezi1", "xuezi1"}, {"shixue", "ta", "jingang", "wugu", "guiqi", "hunyuan", "jubao", "jinjia", "qingxin"}};
      if (this.portraitImage == null) {
         this.portraitImage = Drawing.loadImage(this.portraitImage, "/mans/" + imageNames[this.categoryIndex][this.itemIndex] + ".png");
      }

      // Centres the preview inside the 68×97 right-hand frame by using half of the spare width and
      // height.
      g.drawImage(this.portraitImage, panelX + 90 + (68 - this.portraitImage.getWidth() >> 1), panelY + 54 + (97 - this.portraitImage.getHeight() >> 1), 0);
      int fontHeight = GameCanvas.font.getHeight();
      int itemTotal = imageNames[this.categoryIndex].length;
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
         String name = Item2.getName(null, this.itemCodes[this.categoryIndex][i], this);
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
      if (MainMenu.textLines == null) {
         String description = Item2.getDescription(null, this.itemCodes[this.categoryIndex][this.itemIndex], this);
         MainMenu.textLines = Drawing.wrapText(description, 131, GameCanvas.font.stringWidth("一"));
      }

      this.drawScrollText(g, MainMenu.textLines, panelX + 18, panelY + 156, 150, 39);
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
      // fighterTarget.roleIndex, not by categoryIndex.
      String[] playerNames = new String[this.inventory.size()];

      for(int i = 0; (byte)i < playerNames.length; ++i) {
         playerNames[(byte)i] = Fighter.nameOf(((Fighter)this.inventory.elementAt((byte)i)).roleId);
      }

      drawOptions(g, panelX + 18, panelY + 40, this.categoryIndex, playerNames);
      int fontHeight = GameCanvas.font.getHeight();
      int gridX = panelX + 32;
      int gridY = panelY + 80;
      if (cells != null) {
         // Skill icons in a grid of three columns
         for(int i = 0; (byte)i < cells[this.fighterTarget.roleIndex].length; ++i) {
            if ((byte)i == this.itemIndex && this.cursor == 1) {
               g.setColor(7929803);
            } else {
               g.setColor(16777104);
            }

            g.drawRect(gridX + (byte)i % 3 * 42 - 1, gridY + (byte)i / 3 * 45 - 1, 32, 32);
            // Two nested outlines, one and two pixels outside the 30×30 icon, frame it with a 2 px
            // border. The colour marks the selection.
            g.drawRect(gridX + (byte)i % 3 * 42 - 2, gridY + (byte)i / 3 * 45 - 2, 34, 34);
            Drawing.drawTile(g, digitImages[23], gridX + (byte)i % 3 * 42, gridY + (byte)i / 3 * 45, 30, 30, cells[this.fighterTarget.roleIndex][(byte)i].iconIndex);
            // A level at its maximum is drawn with number style 2, and any other level with style
            // 1.
            if (cells[this.fighterTarget.roleIndex][(byte)i].level == cells[this.fighterTarget.roleIndex][(byte)i].maxLevel) {
               this.drawNumber(g, (long)cells[this.fighterTarget.roleIndex][(byte)i].level, gridX + (byte)i % 3 * 42 + 25, gridY + ((byte)i / 3 * 45 + 25), (byte)2);
            } else {
               this.drawNumber(g, (long)cells[this.fighterTarget.roleIndex][(byte)i].level, gridX + (byte)i % 3 * 42 + 25, gridY + ((byte)i / 3 * 45 + 25), (byte)1);
            }
         }

         if (this.cursor == 1) {
            SkillNode selectedSkill = cells[this.fighterTarget.roleIndex][this.itemIndex];
            int infoX = panelX + 18;
            // The info box opens just below the row of the selected icon, 32 px down from that
            // row's top.
            int infoY = gridY + this.itemIndex / 3 * 45 + 32;
            // On the first frame after a selection, the text is only wrapped and nothing is drawn.
            // The box appears from the next frame, once the line count is known.
            if (MainMenu.textLines == null) {
               MainMenu.textLines = Drawing.wrapText("*" + selectedSkill.name + "/&当前等级#" + selectedSkill.level + "/最大等级#" + selectedSkill.maxLevel + "/&" + selectedSkill.description, 130, GameCanvas.font.stringWidth("一"));
            } else {
               int descLines = MainMenu.textLines.length;
               // Keep the info box on screen
               if (infoY + 10 + fontHeight * descLines > screenHeight) {
                  infoY = screenHeight - 10 - fontHeight * descLines;
               }

               drawBorder(g, infoX, infoY, 140, fontHeight * descLines + 10, true);
               g.setColor(16777215);

               for(int i = 0; i < descLines; ++i) {
                  Drawing.drawTextLine(g, MainMenu.textLines[i], infoX + 5, infoY + 5 + i * fontHeight, 0, GameCanvas.font);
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
      int teamSize = this.inventory.size();
      int slotWidth = 75;
      int panelHeight = teamSize * slotWidth;
      int panelX = 0;
      // Every party member gets a 75 px slot, and the whole stack is centred vertically. Example:
      // 2 members give 150 px, starting at half of the screen height minus 150.
      int listY = screenHeight - panelHeight >> 1;
      drawPanel2(g, panelX, listY, screenWidth, panelHeight);

      for(int i = 0; i < teamSize; ++i) {
         drawUnitPanel(g, panelX, listY, (Fighter)this.inventory.elementAt(i));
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
      messageY = GameCanvas.font.stringWidth(text) - screenWidth;
      // The caller's vertical clip is kept, and only the horizontal span is limited to the banner.
      int clipY = g.getClipY();
      int clipHeight = g.getClipHeight();
      if (messageY < 0) {
         g.setClip(centerX, clipY, screenWidth, clipHeight);
         g.setColor(16777215);
         Drawing.drawText(g, text, centerX, 27, 0, GameCanvas.font);
         g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
         g.setColor(currentColor);
      } else {
         // Text wider than the screen: slide it back and forth
         if (messageTimer == 0) {
            messageTimer = 1;
            messageY = screenWidth - GameCanvas.font.stringWidth(text);
            messageX = 0;
         }

         // In the steady state, the offset climbs one pixel per frame up to the overflow width and
         // then falls back to 0. Example: text 300 px wide on a 240 px screen slides between
         // offsets 0 and 60.
         if (messageTimer == 1) {
            ++messageX;
            if (messageX > messageY) {
               messageX = messageY;
               messageTimer = 2;
            }
         } else if (messageTimer == 2) {
            --messageX;
            if (messageX < 0) {
               messageX = 0;
               messageTimer = 1;
            }
         }

         g.setClip(centerX, clipY, screenWidth, clipHeight);
         // Moving the text left by the offset shows its right-hand part as the offset grows.
         int textX = centerX - messageX;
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
      String[] wrappedText = Drawing.wrapText(currentSuitText, ((Displayable) screen).getWidth() - 40, GameCanvas.font.stringWidth("一"));
      g.setColor(8279354);
      int textY = 41;
      int charHeight = GameCanvas.font.getHeight();
      // On small screens the text scrolls by whole lines
      if (GameCanvas.screenWidth < 250) {
         g.setClip(15, 39, screenWidth - 30, screenHeight - 57);
         textY = 41 - MainMenu.scrollLine * charHeight;
      }

      for(int i = 0; i < wrappedText.length; ++i) {
         Drawing.drawTextLine(g, wrappedText[i], (screenWidth - GameCanvas.font.stringWidth(wrappedText[i])) / 2, textY, 0, GameCanvas.font);
         textY += charHeight;
      }

      // textY now points just below the last line drawn. If that lies above the bottom margin, all
      // text is visible and the scroll is reset to the top.
      if (textY <= screenHeight - 15 - GameCanvas.font.getHeight()) {
         MainMenu.scrollLine = 0;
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
}
