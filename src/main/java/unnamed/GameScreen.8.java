/*
 * Draws the game's full-screen views, including loading and curtain transitions, the system menu,
 * the task list, the help text, fades, patterned wipes, a wavy backdrop and the character status
 * and equipment screen. Shared fields drive the drawing: static counters such as stepCount and
 * chapter set how far animations have run, while cursor, itemIndex, dialogTop and categoryIndex
 * pick what is highlighted. Text shown in popups is wrapped once into MainMenu.helpLines and
 * reused on every paint while it is non-null, so it has to be set back to null whenever the
 * subject changes. Every paint method saves the Graphics colour on entry and restores it before
 * returning.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {

    /**
     * Clears to black, then draws by chargeLevel: 0 shows only the label, 2 adds a frame of the
     * intro animation, and 3 shows the scene with black bars over it; any other phase leaves a
     * black screen.
     */
    private void paintLoading2(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        switch (chargeLevel) {
            case 0:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                graphics.setColor(0xFFFFFF);
                // Right-aligns the label 5 pixels in from the bottom-right corner, using the
                // font's measured width and height.
                graphics.drawString("\u88C5\u8F7D\u4E2D...", GameCanvas.width - GameCanvas.font.stringWidth("\u88C5\u8F7D\u4E2D...") - 5, GameCanvas.height - GameCanvas.font.getHeight() - 5, 0);
                break;
            case 2:
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                Animation.paintFrame(tipAnim, graphics, 120, GameCanvas.height / 2 - 1 * 10, 0, stepCount, false);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("\u88C5\u8F7D\u4E2D...", GameCanvas.width - GameCanvas.font.stringWidth("\u88C5\u8F7D\u4E2D...") - 5, GameCanvas.height - GameCanvas.font.getHeight() - 5, 0);
                break;
            case 3:
                paintTop(graphics);
                getSubScreen().paintBattle(graphics);
                graphics.setColor(0x000000);
                // The top bar covers down to height/2 - stepCount and the bottom bar starts at
                // height/2 + stepCount, leaving a gap of 2*stepCount. With height 208 and
                // stepCount 30, rows 74 to 133 stay visible; at stepCount 104 both bars
                // shrink to nothing.
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height / 2 - stepCount);
                graphics.fillRect(0, GameCanvas.height / 2 + stepCount, GameCanvas.width, GameCanvas.height / 2 - stepCount);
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
            int base;
            result = (base = level * 60 * level) * 15 / 100;
        } else {
            int base;
            result = ((base = level * 30 * level) << 1) / 10;
        }
        return result;
    }

    private void paintSystemMenu(Graphics graphics) {
        int screenW = GameCanvas.width;

        int screenH = GameCanvas.height;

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
            Drawing.drawClipped(graphics, digitImages[0], 10, idx == cursor ? 16 : 0, 44, 16, 0, GameCanvas.width - 88 >> 1, rowY, 0);
            Drawing.drawClipped(graphics, digitImages[0], 10, idx == cursor ? 16 : 0, 44, 16, 2, GameCanvas.width >> 1, rowY, 0);
            // Labels come from one strip in numberImages[6]: row idx*13 picks the entry, and
            // column 51 holds its highlighted form.
            Drawing.drawClipped(graphics, numberImages[6], idx == cursor ? 51 : 0, idx * 13, 51, 13, 0, GameCanvas.width - 51 >> 1, rowY + 2, 0);
        }
        paintArrows(graphics, true, true);
        graphics.setColor(color);
    }

    private void paintTaskList(Graphics graphics) {
        paintTop(graphics);

        int color = graphics.getColor();
        int screenW = GameCanvas.width;
        int screenH = GameCanvas.height;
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
                text = screen.lookup(new StringBuffer().append("/task/").append(task.slotIndex).toString());
            } else {
                text = "  ";
            }
            String line;
            // substring(1) drops the looked-up text's first character, so the text must be at
            // least one character long; with no tasks the two-space placeholder leaves a single
            // space.
            String wrapped = line = text.substring(1, text.length());
            GameCanvas config = screen;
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
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);

        int lineH = GameCanvas.font.getHeight();
        graphics.setColor(0xFFFFFF);
        // effectWidth is the y of the first line, so changing it scrolls the whole block; each line
        // sits one font height below the previous one.
        for (int idx = 0; idx < tipLines.length; idx++) {
            drawText(graphics, tipLines[idx], 5, effectWidth + idx * lineH, 8279354);
        }
        graphics.setColor(color);
        paintArrows(graphics, true, true);
    }

    private void paintFade(Graphics graphics) {
        int halfW = GameCanvas.width / 2;

        int halfH = GameCanvas.height / 2;

        int screenW = GameCanvas.width;
        int screenH = GameCanvas.height;

        int color = graphics.getColor();
        graphics.setColor(0, 0, 0);
        // screenH equals Config.height, so the y offset is 0 and the fill covers the whole screen
        // before the sprite frame is drawn centred.
        graphics.fillRect(0, (GameCanvas.height - screenH) / 2, screenW, screenH);
        Animation.paintFrame(yanwuAnimation, graphics, halfW, halfH, 0, shadowTarget, false);

        graphics.setColor(color);
    }

    private void paintPattern(Graphics graphics) {
        int color = graphics.getColor();
        // Each variant draws in the current colour, except case 2, which sets black, so the caller
        // chooses the wipe colour for the others.
        switch (encounterSteps) {
            case 0:
            {
                Graphics gfx = graphics;
                int innerColor = graphics.getColor();
                int cols = GameCanvas.width / 30;

                int rows = GameCanvas.height / 30;
                // One extra column and row covers partial 30-pixel cells at the right and bottom
                // edges; a 240-wide screen gets 9 columns.
                int col = ++cols;
                int row = ++rows;
                for (int cols1 = 0; cols1 < col; cols1++) {
                    for (int rows1 = 0; rows1 < row; rows1++) {
                        // Squares of side stepCount grow from each cell's top-left corner; at
                        // 30 the cells join into a solid fill.
                        gfx.fillRect(cols1 * 30, rows1 * 30, stepCount, stepCount);
                    }
                }
                gfx.setColor(innerColor);
                break;
            }
            case 1:
            {
                Graphics gfx = graphics;
                int innerColor = graphics.getColor();
                int cols = GameCanvas.width / 30;

                int rows = GameCanvas.height / 30;
                int col = ++cols;
                int row = ++rows;
                for (int cols1 = 0; cols1 < col; cols1++) {
                    for (int rows1 = 0; rows1 < row; rows1++) {
                        // Centres each square in its cell by offsetting it (30 - stepCount)/2.
                        // At stepCount 10 the square sits 10 pixels in from the cell corner.
                        gfx.fillRect(cols1 * 30 + (30 - stepCount) / 2, rows1 * 30 + (30 - stepCount) / 2, stepCount, stepCount);
                    }
                }
                gfx.setColor(innerColor);
                break;
            }
            case 2:
            {
                Graphics gfx = graphics;
                int colorInner = graphics.getColor();
                int count = GameCanvas.height;

                gfx.setColor(0, 0, 0);
                int cols = GameCanvas.width / 20;

                int rows = ++cols;
                for (int row = 0; row < rows; row++) {
                    // Full-height black stripes every 20 pixels, each stepCount wide; on a
                    // 240-wide screen 13 stripes close the view once stepCount reaches 20.
                    gfx.fillRect(row * 20, 0, stepCount, count);
                }
                gfx.setColor(colorInner);
                break;
            }
            case 3:
            {
                Graphics gfx = graphics;
                int innerColor = graphics.getColor();
                // Two full-height bars grow inward from the left and right edges as stepCount
                // rises.
                gfx.fillRect(0, 0, stepCount, GameCanvas.height);
                gfx.fillRect(GameCanvas.width - stepCount, 0, stepCount, ((Displayable) screen).getHeight());
                gfx.setColor(innerColor);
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
        int screenW = GameCanvas.width;

        int screenH = GameCanvas.height;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenW, screenH);
        for (int row = 0; row < imgH; row++) {
            // Each one-pixel row is offset by (int)(6*sin(row*stepCount/200)), so rows move at
            // most 6 pixels either way and stepCount 0 leaves the image flat. At stepCount
            // 100, row 3 gives sin(1.5) ≈ 0.997, a 5-pixel shift.
            Drawing.drawClipped(graphics, mapImage, 0, row, imgW, 1, 0, (int) (6.0 * Math.sin((double) (row * stepCount) / 200D)), row, 0);
        }
    }

    private void drawIndicator(Graphics graphics, int x, int y, int mode) {

        // Mode 0 shows startTime beside its icon, mode 1 shows how many of item 400 are held, and
        // any other mode draws nothing.
        if (mode == 0) {
            Drawing.drawClipped(graphics, digitImages[19], 0, 0, 15, 14, 0, 4, y, 0);
            drawNumber(graphics, startTime, 24, y + 5, (byte) 1);
            return;
        }

        if (mode == 1) {
            Drawing.drawClipped(graphics, digitImages[19], 15, 0, 15, 13, 0, 4, y, 0);
            int itemId = 400;

            int index;
            int bagIdx = index = Item2.bagIndexOf(400, this);
            int count;
            Vector bag = bags[bagIdx];

            label:
            {
                // The count is forced to 0 unless item 400 is quest-linked, is a bag item, or its
                // name contains one of two marker substrings.
                if (!Item2.isQuestLinked(400, instance) && !Item2.isBagItem(400, instance) && Item2.getName(index).indexOf("\u4efb\u52a1\u7269\u54c1") == -1 && Item2.getName(index).indexOf("\u8349\u836F") == -1) {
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

        int screenW = GameCanvas.width;
        int screenH = GameCanvas.height;
        int left = (screenW - 176) / 2;
        int top = (screenH - 208) / 2;
        drawPanel(graphics, left, top, 176, 208);
        drawTabHeader(graphics, left + 34, top + 15, "\u4EBA\u7269\u72B6\u6001");
        drawFrame(graphics, left + 18, top + 54, 141, 111);
        drawFrame(graphics, left + 18, top + 169, 141, 26);
        int nameX = left + 18;
        int nameY = top + 40;
        // The tab labels are the party members' names in party order; categoryIndex picks the
        // highlighted tab.
        String[] labels = new String[inventory.size()];
        for (byte idx = 0; idx < labels.length; idx++) {
            labels[idx] = Fighter.nameOf(((Fighter) inventory.elementAt(idx)).nameId);
        }
        drawOptions(graphics, nameX, nameY, categoryIndex, labels);
        // Dividing by 4 slows the animation, and the modulo wraps it. chapter 37 with 4 frames
        // gives frame 9 % 4 = 1.
        Animation.paintFrame(flyAnim, graphics, left + 58, top + 121, 0, chapter / 4 % Animation.getFrameCount(flyAnim, 0), false);
        // A 2x2 equipment grid with slots 45 pixels apart; the index matches equips[0..3].
        int[][] slots = {
                {left + 23, top + 56}, {left + 68, top + 56}, {left + 23, top + 101}, {left + 68, top + 101}
        };
        for (byte idx = 0; idx < slots.length; idx = (byte) (idx + 1)) {
            // A slot is highlighted only in focus mode 1 and when its index equals itemIndex.
            drawSelectIcon(graphics, slots[idx][0], slots[idx][1], cursor == 1 && idx == itemIndex);
            if (fighterTarget.equips[idx] != null) {
                GameCanvas config = screen;
                Drawing.drawTile(graphics, Item2.getIcon(fighterTarget.equips[idx].id, instance), slots[idx][0] + 2, slots[idx][1] + 2, 16, 16, Item2.getIconFrame(fighterTarget.equips[idx].id, this));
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
                Drawing.drawClipped(graphics, digitImages[15], iconIdx * 18, 0, 18, 14, 0, slots[idx][0] + 1, slots[idx][1] + 3, 0);
            }
        }
        int statX = left + 96;
        int statY = top + 58;
        String[] statNames = {"\u5916\u653B", "\u9632\u5FA1", "\u8EB2\u95EA", "\u66B4\u51FB"};
        int[] stats = {fighterTarget.attack, fighterTarget.defense, fighterTarget.dodge, fighterTarget.crit};
        for (byte idx = 0; idx < stats.length; idx++) {
            graphics.drawImage(digitImages[8], statX, statY + idx * 14, 0);
            drawStatIcon(graphics, statNames[idx], statX + 3, statY + idx * 14 + 1);
            // Attack and defense are drawn as plain numbers; dodge and crit go through the percent
            // formatting below.
            if (idx < 2) {
                drawNumber(graphics, (long) stats[idx], statX + 30, statY + idx * 14 + 3);
            } else {
                // value is held in tenths of a percent
                long value = stats[idx];
                int valueY = statY + idx * 14 + 3;
                int valueX = statX + 30;
                long percent = value;
                Graphics gfx = graphics;
                int length;
                int offset = 0;
                long abs;
                String text;
                // Tenths become one decimal place, with the sign dropped: 7 shows "0.7%" and 125
                // shows "12.5%".
                if ((abs = Math.abs(percent)) < 10L) {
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
                        GameCanvas config = screen;
                        Drawing.drawTile(gfx, digitImages[14], valueX - 1, valueY, 6, 7, 12);
                        offset += 4;
                        valueX += 4;
                    } else if (ch.equals("%")) {
                        GameCanvas config = screen;
                        Drawing.drawTile(gfx, digitImages[14], valueX, valueY, 6, 7, 11);
                        offset += 6;
                        valueX += 6;
                    } else {
                        GameCanvas config = screen;
                        Drawing.drawTile(gfx, digitImages[14], valueX, valueY, 6, 7, Integer.parseInt(ch));
                        offset += 6;
                        valueX += 6;
                    }
                }


            }
        }
        int barX = left + 22;
        int barY = top + 129;
        String[] barNames = {"\u6C14\u8840", "\u5185\u529B", "\u7ECF\u9A8C"};
        int[][] barValues = {{fighterTarget.hp, fighterTarget.maxHp}, {fighterTarget.mp, fighterTarget.maxMp}, {fighterTarget.exp, fighterTarget.maxExp}};
        for (byte idx = 0; idx < barNames.length; idx++) {
            drawStatIcon(graphics, barNames[idx], barX, barY);
            int max = barValues[idx][1];
            int cur = barValues[idx][0];
            byte barIdx = idx;
            int curCopy = cur;
            int maxCopy = max;
            int ySub = barY - 1;
            int xBar = barX + 27;
            Graphics gfx = graphics;
            // Draws the empty gauge frame, then fills it cur*32/max pixels wide from the bar's own
            // 8-pixel source row. 50 of 200 hp gives 8 pixels; max must not be 0.
            Drawing.drawClipped(graphics, digitImages[2], 0, 24, 41, 12, 0, xBar, ySub, 0);
            Drawing.drawClipped(gfx, digitImages[2], 2, barIdx << 3, curCopy * 32 / maxCopy, 8, 0, xBar + 2, ySub + 2, 0);
            int cur2 = barValues[idx][0];
            int max2 = barValues[idx][1];

            int unusedWeight = 1;

            int max3 = max2;
            int cur3 = cur2;
            int rowY = barY;
            int numX = barX + 70;
            Graphics gfx2 = graphics;
            // drawNumber returns the width it drew, which is used to place the slash tile (10) and
            // then the maximum, giving "cur/max".
            int afterCur = numX + drawNumber(gfx2, (long) cur3, numX, rowY);

            GameCanvas config = screen;
            Drawing.drawTile(gfx2, digitImages[14], afterCur, rowY, 6, 7, 10);
            afterCur += 6;
            int afterMax = (afterCur += drawNumber(gfx2, (long) max3, afterCur, rowY));
            barY += 10;
        }
        // Focus modes 2 and 3 (and any value other than 0, 1 or 4) show the candidate items for
        // the selected slot type; 0, 1 and 4 show the level and the three treasure slots.
        if (cursor != 0 && cursor != 1 && cursor != 4) {
            int innerX = left + 21;
            int innerY = top + 169;
            String[] equipLabels = {"\u6B66\u5668", "\u5934\u76D4", "\u8863\u7532", "\u9774\u5B50", "\u5B9D\u72691", "\u5B9D\u72691", "\u5B9D\u72691"};
            drawStatIcon(graphics, equipLabels[itemIndex], innerX + 2, innerY + 1);
            Vector items;
            // Candidates are paged five at a time: dialogTop/5 is the page and dialogTop%5 the
            // highlighted cell. With dialogTop 7, items 5 to 9 are shown and cell 2 is lit. There
            // is always one more page than size/5, so 5 items give 2 pages.
            int pages = (items = findItemsByLevel(fighterTarget.slotTypes[itemIndex])).size() / 5 + 1;
            for (byte idx = 0; idx < 5; idx++) {
                drawSelectIcon(graphics, innerX + 19 + idx * 21, innerY + 3, idx == dialogTop % 5);
                if (dialogTop / 5 * 5 + idx < items.size()) {
                    Item2 item = (Item2) items.elementAt(dialogTop / 5 * 5 + idx);
                    GameCanvas config = screen;
                    Drawing.drawTile(graphics, Item2.getIcon(item.id, this), innerX + 21 + idx * 21, innerY + 5, 16, 16, Item2.getIconFrame(item.id, instance));
                }
                if (cursor == 2 && shopItems != null) {
                    if (shopItems[0].equals("\u66F4\u6362\u88C5\u5907")) ;
                }
            }
            if (pages > 1) {
                drawScrollBar(graphics, left + 152, top + 170, dialogTop / 5, pages, 24);
            }
        } else {
            int rowY = top + 177;
            drawStatIcon(graphics, "\u7B49\u7EA7", barX, rowY);
            drawNumber(graphics, (long) fighterTarget.level, barX + 28, rowY + 2);
            drawStatIcon(graphics, "\u5B9D\u7269", barX + 48, rowY);
            for (byte idx = 0; idx < 3; idx = (byte) (idx + 1)) {
                // Treasure slots hold equips[4..6], so in mode 1 they are highlighted when
                // itemIndex is 4 to 6.
                drawSelectIcon(graphics, barX + 75 + idx * 22, rowY - 4, cursor == 1 && idx == itemIndex - 4);
                if (fighterTarget.equips[idx + 4] != null) {
                    GameCanvas config = screen;
                    Drawing.drawTile(graphics, Item2.getIcon(fighterTarget.equips[idx + 4].id, instance), barX + 75 + idx * 22 + 1, rowY - 3, 16, 16, Item2.getIconFrame(fighterTarget.equips[idx + 4].id, this));
                }
            }
        }

        // On the first paint with helpLines null the text is only built and no popup appears; the
        // popup is drawn from the next paint on. The text joins "*", the item's value, "/&" and
        // its description.
        if (cursor == 1 && fighterTarget.equips[itemIndex] != null) {
            int height = GameCanvas.font.getHeight();
            if (MainMenu.helpLines == null) {
                String description = Item2.describeItem(fighterTarget.equips[itemIndex], fighterTarget.equips[itemIndex].id, this);
                String line;
                String wrapped = line = new StringBuffer().append("*").append(Item2.getValue(fighterTarget.equips[itemIndex], fighterTarget.equips[itemIndex].id, this)).append("/&").append(description).toString();
                GameCanvas config = screen;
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
                    GameCanvas config = screen;
                    Drawing.drawString(graphics, MainMenu.helpLines[idx], left + 20, y + 5 + idx * height, 0, GameCanvas.font);
                }
            }
        } else if (cursor == 2) {
            int height = GameCanvas.font.getHeight();

            int stringWidth = GameCanvas.font.stringWidth("\u66F4\u6362\u88C5\u5907");

            // The menu is two font lines plus 10 pixels tall and 20 pixels wider than the
            // reference label, centred on the screen.
            int boxH = (height << 1) + 10;
            drawMenuList(graphics, shopItems, (screenW - stringWidth) / 2, (screenH - boxH) / 2, stringWidth + 20, boxH, dialogSelection);
        } else if (cursor == 3) {
            int height = GameCanvas.font.getHeight();
            // dialogTop must index the candidate list for the selected slot, because elementAt
            // throws otherwise; the popup compares that candidate with what is equipped there.
            Item2 item = (Item2) findItemsByLevel(fighterTarget.slotTypes[itemIndex]).elementAt(dialogTop);
            if (MainMenu.helpLines == null) {
                String text;
                String line = text = buildCompareText(fighterTarget, item, fighterTarget.equips[itemIndex]);

                GameCanvas config = screen;
                MainMenu.helpLines = Drawing.wrapText(line, 136, 0);
            } else {
                int length = MainMenu.helpLines.length;

                int y;
                if ((y = top + 167 - (length * height + 10)) < 0) {
                    y = 0;
                }
                drawBorder(graphics, left + 15, y, 146, length * height + 10, true);
                for (byte idx = 0; idx < length; idx = (byte) (idx + 1)) {
                    GameCanvas config = screen;
                    Drawing.drawString(graphics, MainMenu.helpLines[idx], left + 20, y + 5 + idx * height, 0, GameCanvas.font);
                }
            }
        }
        graphics.setColor(color);
        paintArrows(graphics, true, true);
    }
}
