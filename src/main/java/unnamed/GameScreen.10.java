/*
 * Draws every screen of the game from one paint method that switches on the static state value and
 * hands most states to a dedicated painter. Several states run short frame-counted sequences
 * inside paint itself. On each call they advance counters such as speedFactor, stepCount and sprHeight.
 * When a sequence ends, it frees its images and passes control to pendingCommand through
 * releaseDialog and clearAll, or back to the map. States that break rather than return then get
 * shared overlays in a fixed order: debug coordinates, hint text, screen flash, dimming and the
 * scrolling banner. Since timing is counted in calls, the frame counts below hold only when paint
 * runs once per displayed frame.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the screen state and draws it. Its paint method both renders and advances per-frame
 * counters, so each call is one animation step for the timed sequences.
 */
public final class GameScreen implements Screen {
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
                    if (Drawing.nextInt(random, 2) == 0) {
                        graphics.setColor(0, 0, 0);
                    } else {
                        graphics.setColor(255, 255, 255);
                    }
                    int screenWidth = GameCanvas.width;
                    int screenHeight = GameCanvas.height;
                    // screenWidth equals GameCanvas.width, so each offset is 0 >> 1 = 0 and the
                    // rectangle covers the screen from its top-left corner.
                    graphics.fillRect(GameCanvas.width - screenWidth >> 1, GameCanvas.height - screenHeight >> 1,
                            screenWidth, screenHeight);
                    graphics.setColor(color);
                    return;
                }
            case 12:
                drawOptionList(graphics);
                return;
            case 13:
                currentScene.paint(graphics);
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
                getSubScreen().paintTeam(graphics);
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
                    int boxHeight = lineHeight * current.game.shopItems.length + 20;
                    int boxX = GameCanvas.width - boxWidth >> 1;
                    int boxY = GameCanvas.height - boxHeight >> 1;
                    current.game.drawMenuList(graphics, current.game.shopItems, boxX, boxY, boxWidth, boxHeight,
                            currentSkillRow);
                    paintArrows(graphics, true, true);
                    break;
                }
            case 19:
                paintTop(graphics);
                currentScene.paint(graphics);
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
                    int screenWidth = GameCanvas.width;
                    int screenHeight = GameCanvas.height;
                    // The 176x208 panel is centred; on a 240x320 screen left = 32 and top = 56,
                    // and row r is drawn at top + 41 + r * 40.
                    int left = (screenWidth - 176) / 2;
                    int top = (screenHeight - 208) / 2;
                    // Moves the banner into this panel for this frame only, since paint resets
                    // scrollPos after drawing the banner.
                    scrollPos = top + 12;
                    drawPanel(graphics, left, top, 176, 208);
                    for (byte row = 0; row < 4; row++) {
                        // Each row takes its own 34-pixel band of images[26], starting at y = row
                        // * 34.
                        Drawing.drawRegion(graphics, digitImages[26], 0, row * 34, 131, 34, 0, left + 22, top + 41 + row * 40, 0);
                        if (keyBindings[row][1] == 1) {
                            graphics.drawImage(digitImages[27], screenWidth - 54 >> 1, top + 35 + row * 40 + 6, 0);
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
                Resources.current.paint(graphics);
                break;
            case 74:
            case 75:
                // Both branches paint the background; a non-null attackAnim adds the panel,
                // and the dialog is drawn on top either way.
                if (attackAnim != null) {
                    paintTop(graphics);
                    currentScene.paint(graphics);
                } else {
                    paintTop(graphics);
                }
                subScreen.paint(graphics);
                break;
            case 78:
            case 79:
                MainMenu.paint(graphics);
                break;
            case 80:
                MainMenu.paintEnding(graphics);
                return;
            case 84:
                ShopMenu.paint(graphics);
                break;
            case 88:
                paintTop(graphics);
                getSubScreen().paintStatus(graphics);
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
                                && (bounds = Animation.frameBounds(tipAnim, fadeX, fadeY)) != null
                                && bounds.width > 0 && bounds.height > 0) {
                            // The -4 offset is set before paintMap and cleared again after the
                            // effect is drawn, so it applies only to this frame's map and effect
                            // drawing.
                            nearestDistance = -4;
                            talkTarget = -4;
                            fullScreen = true;
                        }
                        paintScene(graphics);
                        // Centres the tile view on screen. With 8 columns of 32-pixel tiles and a
                        // 240-pixel screen, offsetX = (256 - 240) / 2 = 8.
                        int offsetX = (tileCols * TileMap.tileWidth - GameCanvas.width) / 2;
                        int offsetY = (tileRows * TileMap.tileHeight - ((Displayable) screen).getHeight()) / 2;
                        // A position of -1 on either axis means screen centre; otherwise the map
                        // position is shifted by the camera and by the view offset.
                        if (fadeWidth != -1 && fadeHeight != -1) {
                            Animation.draw(tipAnim, graphics, fadeWidth - camLeft - offsetX, fadeHeight - camTop - offsetY,
                                    fadeX, fadeY, false);
                        } else {
                            Animation.draw(tipAnim, graphics, GameCanvas.width / 2, GameCanvas.height / 2,
                                    fadeX, fadeY, false);
                        }
                        if (fullScreen && arrowImage != null) {
                            nearestDistance = 0;
                            talkTarget = 0;
                            // the same corner image mirrored into all four corners
                            graphics.drawImage(arrowImage, 0, 0, 0);
                            // The first copy is drawn unchanged at top-left; transforms 2, 3 and 1
                            // then place copies at top-right, bottom-right and bottom-left.
                            int width = arrowImage.getWidth();
                            int height = arrowImage.getHeight();
                            Drawing.drawRegion(graphics, arrowImage, 0, 0, width, height, 2,
                                    ((Displayable) screen).getWidth() - width, 0, 0);
                            Drawing.drawRegion(graphics, arrowImage, 0, 0, width, height, 3,
                                    ((Displayable) screen).getWidth() - width, GameCanvas.height - height, 0);
                            Drawing.drawRegion(graphics, arrowImage, 0, 0, width, height, 1, 0,
                                    GameCanvas.height - height, 0);
                        }
                        // Without a corner image the shake offset is still cleared, so it cannot
                        // carry over into the next frame.
                        if (fullScreen && arrowImage == null) {
                            nearestDistance = 0;
                            talkTarget = 0;
                        }
                    }
                    break;
                }
            case 103:
                getSubScreen().paintDetail(graphics);
                break;
            case 105:
                {
                    // Without an effect this state draws nothing but the overlays.
                    if (tipAnim != null) {
                        int screenWidth = GameCanvas.width;
                        int screenHeight = GameCanvas.height;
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
                    graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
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
                            clearAll();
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
                    graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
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
                            clearAll();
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
                MainMenu.paintCredits(graphics);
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
                    int screenWidth = GameCanvas.width;
                    int screenHeight = GameCanvas.height;
                    int lineHeight = GameCanvas.font.getHeight();
                    int color = graphics.getColor();
                    int lineCount = MainMenu.lines.length;
                    // The bounds of the AreaAction in pendingCommand are read as x, y, width and
                    // height of the panel area.
                    int[] area = ((Effect2) pendingCommand).bounds;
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
                                    Drawing.drawText(graphics, MainMenu.lines[line], textX, textY + line * lineHeight, 0,
                                            GameCanvas.font);
                                } else if (line == stepCount / 176) {
                                    graphics.setClip(textX, textY + line * lineHeight, stepCount % 176, lineHeight);
                                    Drawing.drawText(graphics, MainMenu.lines[line], textX, textY + line * lineHeight, 0,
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
                                Drawing.drawText(graphics, MainMenu.lines[line], textX, textY + line * lineHeight, 0,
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
                            // first, before releaseDialog and clearAll.
                            if (--stepCount == -1) {
                                stepCount = 0;
                                sprHeight = 0;
                                MainMenu.lines = null;
                                closeScreen();
                                releaseDialog(pendingCommand);
                                clearAll();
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
                    int screenWidth = GameCanvas.width;
                    int screenHeight = GameCanvas.height;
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
                    int count = chapters.length;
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
                        graphics.drawString(chapters[index].title, left + 20, lineY, 0);
                        lineY += lineHeight;
                    }
                    // Arrows appear when rows are hidden above or below. tick / 6 % 2 << 1 gives 0
                    // or 2, so they bob by 2 pixels, switching every 6 ticks.
                    if (first > 0) {
                        Drawing.drawRegion(graphics, digitImages[21], 0, 0, 6, 10, 5, GameCanvas.width - 10 >> 1,
                                top + 34 - (chapter / 6 % 2 << 1), 0);
                    }
                    if (last < count) {
                        Drawing.drawRegion(graphics, digitImages[21], 0, 0, 6, 10, 6, GameCanvas.width - 10 >> 1,
                                top + 125 - (chapter / 6 % 2 << 1), 0);
                    }
                    if (chapters[cursor].silver > 0) {
                        drawSelectIcon(graphics, left + 22, top + 132, false);
                        graphics.drawImage(digitImages[21], left + 22, top + 134, 0);
                        // digits moves the number 5 pixels left per digit so that values of 1 to 4
                        // digits end at the same x; values of 10000 or more leave digits at 0.
                        int digits = 0;
                        if (chapters[cursor].silver < 10) {
                            digits = 1;
                        } else if (chapters[cursor].silver < 100) {
                            digits = 2;
                        } else if (chapters[cursor].silver < 1000) {
                            digits = 3;
                        } else if (chapters[cursor].silver < 10000) {
                            digits = 4;
                        }
                        drawNumber(graphics, (long) chapters[cursor].silver, left + 22 + 17 - digits * 5,
                                top + 133 + 10, (byte) 1);
                    }
                    if (chapters[cursor].souls > 0) {
                        drawSelectIcon(graphics, left + 43, top + 132, false);
                        graphics.drawImage(digitImages[29], left + 44, top + 133, 0);
                        int digits = 0;
                        if (chapters[cursor].souls < 10) {
                            digits = 1;
                        } else if (chapters[cursor].souls < 100) {
                            digits = 2;
                        }
                        drawNumber(graphics, (long) chapters[cursor].souls, left + 43 + 17 - digits * 5,
                                top + 133 + 10, (byte) 1);
                    }
                    // Each reward item gets a 21-pixel slot after the two currency slots; counts
                    // of 10 or more start 5 pixels further left to fit the second digit.
                    if (chapters[cursor].items != null) {
                        int itemsX = left + 22 + 42;
                        for (byte slot = 0; slot < chapters[cursor].items.length; slot++) {
                            drawSelectIcon(graphics, itemsX + slot * 21, top + 132, false);
                            Drawing.drawFrame(graphics, Item2.icon(chapters[cursor].items[slot][0], instance),
                                    itemsX + 1 + slot * 21, top + 133, 16, 16,
                                    Item2.iconFrame(chapters[cursor].items[slot][0], instance));
                            if (chapters[cursor].items[slot][1] < 10) {
                                drawNumber(graphics, (long) chapters[cursor].items[slot][1],
                                        itemsX + 1 + slot * 21 + 12, top + 133 + 10, (byte) 1);
                            } else {
                                drawNumber(graphics, (long) chapters[cursor].items[slot][1],
                                        itemsX + 1 + slot * 21 + 7, top + 133 + 10, (byte) 1);
                            }
                        }
                    }
                    // Frame index into images[22]: 2 when claimed, 0 when unlocked but not
                    // claimed, 1 otherwise; frames 0 and 1 are drawn 13 pixels further right.
                    int status = 1;
                    if (chapters[cursor].claimed) {
                        status = 2;
                    } else if (chapters[cursor].unlocked) {
                        status = 0;
                    }
                    Drawing.drawFrame(graphics, digitImages[22], left + 110 + (status < 2 ? 13 : 0), top + 134, 48, 16, status);
                    if (MainMenu.lines == null) {
                        // build the description text of the selected entry once
                        UnitTemplate entry = chapters[cursor];
                        GameScreen owner = instance;
                        // Cutscene.lines is both the cache and the output, so this text stays as
                        // built until something sets it back to null. The marker characters #, /,
                        // &, $ and * are passed on to Gfx.wrapText unchanged.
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
                                        .append(Item2.name(null, entry.items[slot][0], owner)).append("/#X")
                                        .append(entry.items[slot][1]).append("/*").toString();
                            }
                            text = new StringBuffer().append(itemText).append("/").toString();
                        }
                        // Wrapped to 130 pixels, with the width of one fixed character passed as
                        // the third argument.
                        MainMenu.lines = Drawing.wrapText(text, 130, GameCanvas.font.stringWidth("\u4e00"));
                    }
                    drawScrollText(graphics, MainMenu.lines, left + 18, top + 158, 150, 39);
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
                    int screenWidth = GameCanvas.width;
                    int screenHeight = GameCanvas.height;
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    switch (sprHeight) {
                        case 0:
                            {
                                // The image is centred: shifting right by 1 halves the space left
                                // over on each axis.
                                graphics.drawImage(doorImage, screenWidth - doorImage.getWidth() >> 1,
                                        screenHeight - doorImage.getHeight() >> 1, 0);
                                // stepCount goes into the top byte of the value passed to
                                // fillAlpha; here it falls by 5 per frame until it drops below 0,
                                // and then phase 1 shows the image plain.
                                int shade = 0 + stepCount << 24;
                                fillRectAlpha(graphics, 0, 0, GameCanvas.width, GameCanvas.height, shade);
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
                                fillRectAlpha(graphics, 0, 0, GameCanvas.width, GameCanvas.height, shade);
                                // stepCount rises by 5 per frame from 0. The sequence ends when it
                                // reaches 245, after 49 frames, dropping the image and handing
                                // control to the map and then to pendingCommand.
                                if ((stepCount += 5) > 240) {
                                    stepCount = 0;
                                    sprHeight = 0;
                                    doorImage = null;
                                    closeScreen();
                                    releaseDialog(pendingCommand);
                                    clearAll();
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
        if (won && mapWidth >= mapHeight) {
            // With mapHeight 10, the frames where mapWidth is 12 and 15 are filled, and at 17
            // the counter returns to 0, so the delay must pass again before the next fills.
            if (mapWidth % 3 == 0) {
                if (direction == 0) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(16711680);
                }
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            }
            if (mapWidth > mapHeight + 6) {
                mapWidth = 0;
            }
        }
        if (won) {
            // Counted after the check, so the check on each frame sees the value left by the
            // previous call.
            mapWidth++;
        }
        if (dialogTimer == 1) {
            // Drawn after the flash but before the banner, so only the banner is left undimmed.
            fillRectAlpha(graphics, 0, 0, GameCanvas.width, GameCanvas.height, -2013265920);
        }
        // scrolling banner: open the strip, scroll the messages, close the strip
        if (pendingMessages != null && pendingMessages.size() > 0) {
            // Only the first queued message is drawn; later ones wait until it is removed.
            String message = (String) pendingMessages.elementAt(0);
            int screenWidth = GameCanvas.width;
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
}
