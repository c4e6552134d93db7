/*
 * Draws several full-screen game views to a Graphics and builds an item comparison text. The views
 * are a gift list and gift detail page, a start menu, a fading text screen and a 3x3 grid view.
 * Shared static state carries data between calls: instance, screen, digitImages, slotValues,
 * pendingCommand and the level bags. drawFadeText runs a frame-by-frame state machine kept in
 * fadeTargets, effectTimers, fadeSteps, chargeLevel and fadingIn. It clears that state when the
 * sequence ends, so the fields must be set up again before another run.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {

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
        		member.hp, member.mp, member.attack, member.innerAttack, 
        		member.defense, member.innerDefense, member.dodgeRate, member.critRate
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
        // The description comes from whichever table getTableIndex chooses for this id, which can
        // differ from the level-based bag choice.
        return text = new StringBuffer().append(result).append(Item2.tables[Item2.getTableIndex(item.id, this)].get(item.id).description).toString();
    }

    static void drawSelectIcon(Graphics graphics, int x, int y, boolean selected) {
        // The icon image holds two 20x20 cells side by side; selected draws the right cell (source
        // x 20), otherwise the left one.
        Drawing.drawRegion(graphics, digitImages[7], selected ? 20 : 0, 0, 20, 20, 0, x, y, 0);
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
        String[] labels = new String[slotValues.length];
        for (byte idx = 0; idx < labels.length; idx++) {
            if (slotValues[idx] != -1) {
                if (slotValues[idx] == 0)
                    labels[idx] = "（未领取）";
                else
                    labels[idx] = "（已领取）";
            }
        }

        // The list leaves 20 pixels free at the bottom of the screen.
        drawMenuList(graphics, menuLabels, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - 20, savedIndex);
        drawStatIcon(graphics, "礼包", (GameCanvas.screenWidth - 24) / 2, 12);
        graphics.setColor(0xff0000);
        // The total is ShopMenu.pageIndex times ShopMenu.menuOffset. It is centred with the width
        // of screen as a Displayable and placed one font line per gift plus 20 pixels down.
        graphics.drawString(new StringBuffer().append("当前已消费").append
        			(ShopMenu.pageIndex * ShopMenu.menuOffset).toString(), 
        			(((Displayable) screen).getWidth() - 
        			GameCanvas.font.stringWidth(new StringBuffer().append("当前已消费").append
        						(ShopMenu.pageIndex * ShopMenu.menuOffset).toString())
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
        drawStatIcon(graphics, "礼包", (GameCanvas.screenWidth - 24) / 2, 12);
        graphics.setColor(15716744);
        graphics.fillRect(14, 39, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 51);
        String name = menuLabels[selectedRow];
        int claimState = slotValues[selectedRow];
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
        GameCanvas wrapScreen = screen;
        // Wraps to the screen width less 40, which leaves 20 pixels on each side, and passes the
        // width of one CJK character as the measuring unit.
        String[] wrapped = Drawing.wrapText(descText, wrapWidth, 
        		GameCanvas.font.stringWidth("一"));
        for (byte idx = 0; idx < wrapped.length; idx++) {
            GameCanvas lineScreen = screen;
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
                        append(SkillText.getEffectText(idx + 15, this)).toString();
                    int wrapW = GameCanvas.screenWidth - 40;
                    GameCanvas itemScreen = screen;
                    String[] lines = Drawing.wrapText(textValue, wrapW, 
                    		GameCanvas.font.stringWidth("一"));
                    for (byte idx2 = 0; idx2 < lines.length; idx2++) {
                        GameCanvas itemLineScreen = screen;
                        Drawing.drawText(graphics, lines[idx2], 20, nextY, 0, GameCanvas.font);
                        nextY += lineHeight;
                    }
                }
                break;
            case 1:
                {
                    Item2 item1 = new Item2(this, 116, Item2.getInitialLevel(116, this));
                    String text1;
                    String textValue1 = text1 = new StringBuffer().
                        append("【弑天剑】属性：&").append(Item2.getAttributeText(item1, 116, this)).toString();
                    int wrapW1 = GameCanvas.screenWidth - 40;
                    GameCanvas swordScreen = screen;
                    String[] lines1 = Drawing.wrapText(textValue1, wrapW1, 
                    		GameCanvas.font.stringWidth("一"));
                    for (byte idx = 0; idx < lines1.length; idx++) {
                        GameCanvas swordLineScreen = screen;
                        Drawing.drawText(graphics, lines1[idx], 20, nextY, 0, GameCanvas.font);
                        nextY += lineHeight;
                    }
                    Item2 item2 = new Item2(this, 215, Item2.getInitialLevel(215, this));
                    String text2;
                    String textValue2 = text2 = new StringBuffer().
                        append("【乾坤枪】属性：&").append(Item2.getAttributeText(item2, 215, this)).toString();
                    int wrapW2 = GameCanvas.screenWidth - 40;
                    GameCanvas spearScreen = screen;
                    String[] lines2 = Drawing.wrapText(textValue2, wrapW2, 
                    		GameCanvas.font.stringWidth("一"));
                    for (byte idx = 0; idx < lines2.length; idx++) {
                        GameCanvas spearLineScreen = screen;
                        Drawing.drawText(graphics, lines2[idx], 20, nextY, 0, GameCanvas.font);
                        nextY += lineHeight;
                    }
                    Item2 item3 = new Item2(this, 316, Item2.getInitialLevel(316, this));
                    String text3;
                    String textValue3 = text3 = new StringBuffer().
                        append("【碧血双环】属性：&").append(Item2.getAttributeText(item3, 316, this)).toString();
                    int wrapW3 = GameCanvas.screenWidth - 40;
                    GameCanvas ringScreen = screen;
                    String[] lines3 = Drawing.wrapText(textValue3, wrapW3, 
                    		GameCanvas.font.stringWidth("一"));
                    for (byte idx = 0; idx < lines3.length; idx++) {
                        GameCanvas ringLineScreen = screen;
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
                    GameCanvas stoneScreen = screen;
                    String[] lines = Drawing.wrapText(textValue, wrapW, 
                    		GameCanvas.font.stringWidth("一"));
                    for (byte idx = 0; idx < lines.length; idx++) {
                        GameCanvas stoneLineScreen = screen;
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
        Drawing.drawRegion(graphics, digitImages[21], 0, 0, 6, 10, 6, GameCanvas.screenWidth - 10 >> 
                                                   1, ((Displayable) screen).getHeight() - 15 + 
                                                   (chapter / 6 % 2 << 1), 0);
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
        Animation.drawFrame(closePanel, graphics, screenW / 2, 100, 1, 
        		Animation.getFrameCount(closePanel, 1) - 1, false);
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
        if (effects3 != null)
            for (byte idx = 0; idx < effects3.length; idx++) {
                graphics.drawImage(backgroundImage2,
                                   effects3[idx].x,
                                   effects3[
                        idx].y,
                        Graphics.TOP | Graphics.LEFT);
                effects3[idx].update();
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
                    effects3 = null;
                    backgroundImage2 = null;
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
                clearAll();
            }
        }
    }

    /**
     * Reads effects3 with no null check, unlike drawFadeText, so the effects must be set before
     * this view is drawn. It fills the screen, draws the effects, then a 3x3 grid of 40-pixel
     * cells with framing and a label.
     */
    private void drawPuzzle(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;
        graphics.fillRect(0, 0, screenW, screenH);
        for (byte idx = 0; idx < effects3.length; idx++) {
            graphics.drawImage(backgroundImage2,
                               effects3[idx].x,
                               effects3[idx].y,
                               Graphics.TOP | Graphics.LEFT);
            effects3[idx].update();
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
                Animation.drawFrame(backgroundAnim, graphics, gridX +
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
                            chapter /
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
        Graphics borderGraphics = graphics;
        // Five nested outlines, each inset one pixel, form a five-pixel border that ends one pixel
        // outside the grid.
        graphics.setColor(12038565);
        borderGraphics.drawRect(boxX, boxY, boxW, boxH);
        borderGraphics.setColor(8942935);
        borderGraphics.drawRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
        borderGraphics.setColor(6641207);
        borderGraphics.drawRect(boxX + 2, boxY + 2, boxW - 4, boxH - 4);
        borderGraphics.setColor(6643789);
        borderGraphics.drawRect(boxX + 3, boxY + 3, boxW - 6, boxH - 6);
        borderGraphics.drawRect(boxX + 4, boxY + 4, boxW - 8, boxH - 8);
        graphics.setColor(16777215);
        // The give-up label sits 5 pixels from the right edge and one font height above the
        // bottom.
        graphics.drawString("放弃", screenW - GameCanvas.font.stringWidth("放弃") -
                            5, screenH - GameCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
        graphics.setColor(color);
    }

}
