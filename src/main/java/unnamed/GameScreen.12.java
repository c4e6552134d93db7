/*
 * Holds the state of one game screen and draws its scene effects, skill panel, numbers and bottom
 * dialogue bar. setupScene reads lastMenu and the map size to build or drop the cloud, floating
 * particles, light image and overlay effect pool. The draw methods share static data with the rest
 * of the program: uiImages, cardDefs, Config.font, the screen object and MainMenu.helpLines. map
 * must be set before setupScene or isInsideMap runs, and uiImages and cardDefs must be loaded
 * before drawing. Cached text such as wrappedLines and MainMenu.helpLines is rebuilt only after it
 * is set back to null.
 */
package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fields mix per-instance state with static state shared by every instance, such as the RNG, the
 * caches and the current event.
 */
public final class GameScreen implements Screen {

    // -------------------------------------------------------------------------
    // Scene setup for the current scene type: cloud, particles, light and the
    // /ui/lan.png overlay.
    // -------------------------------------------------------------------------
    private void setupScene() {
        // ---- Cloud -----------------------------------
        if (chapterIndex == 2 || chapterIndex == 3) {
            // The old cloud is dropped first, so each call restarts the cloud from a new place.
            grassImage = null;
            overlay      = null;

            overlay = new Overlay();
            // The cloud starts left of the visible area, at least 60 px past x = 0.
            overlay.x = -60 - Drawing.randomInt(random, 40);
            // Height is computed as rows times tileW, not tileH.
            overlay.y = Drawing.randomInt(random, tileMap.rows * TileMap.tileW );
            grassImage = Drawing.loadImage(grassImage, "/clouds.png");
        } else {
            grassImage = null;
            overlay      = null;
        }

        // ---- Particles ---------------------------
        if (chapterIndex == 4 || chapterIndex == 6) {
            // A new list replaces any earlier one, so repeated calls do not add to the old
            // particles.
            pendingEvents = new Vector();
            if (chapterIndex == 4) {
                effectAnim = new Animation("/feng.ani");
            } else {
                effectAnim = new Animation("/tao.ani");
            }
            // One particle per 5000 square pixels: a 20 by 15 map with 16 px tiles is 320 x 240 =
            // 76800, giving 15 particles.
            int count = (tileMap.cols * TileMap.tileW ) * (tileMap.rows * TileMap.tileW ) / 5000;
            for (byte i = 0; i < count; i++) {
                Overlay p = new Overlay();
                // The -10 and +5 pull the positions in from the map edges.
                p.x    = Drawing.randomInt(random, (tileMap.cols * TileMap.tileW ) - 10) + 5;
                p.y    = Drawing.randomInt(random, (tileMap.rows * TileMap.tileW ) - 10) + 5;
                // A random phase keeps the particles from animating in step.
                p.phase  = Drawing.randomInt(random, 10);
                pendingEvents.addElement(p);
            }
        } else {
            // With no particle scene the list is emptied and the animation released, so the next
            // particle scene reloads both.
            if (pendingEvents != null) {
                pendingEvents.removeAllElements();
            }
            pendingEvents = null;
            if (effectAnim != null) {
                Animation.release(effectAnim);
            }
            effectAnim = null;
        }

        // ---- Light rays ------------------------------------------------
        if (chapterIndex != 1) {
            minimapImage    = null;
        } else {
            minimapImage    = Drawing.loadImage(minimapImage, "/light.png");
        }

        // ---- /ui/lan.png overlay and effect pool ---------------------------
        if (chapterIndex == 5) {
            // Loaded once and kept while the scene stays type 5.
            if (backgroundImage2 == null) {
                backgroundImage2 = Drawing.loadImage(backgroundImage2, "/ui/lan.png");
            }
            if (effects3 == null) {
                effects3 = new Effect[50];
                for (byte i = 0; i < effects3.length; i++) {
                    effects3[i] = new Effect();
                }
            }
        } else {
            // Leaving scene 5 drops both, so entering it again reloads the image and builds a
            // fresh pool.
            backgroundImage2 = null;
            effects3        = null;
        }
    }

    // -------------------------------------------------------------------------
    // Skill panel: bordered box showing the party member's skill list,
    // the currently-selected skill's description, and the arrows.
    // -------------------------------------------------------------------------
    private void drawSkillPanel(Graphics g, Fighter c, int cursor) {
        // Restored at the end so callers keep their colour.
        int savedColor = g.getColor();
        int sw = GameCanvas.width, sh = GameCanvas.height;
        // A fixed 176 x 208 box centred on the screen, whatever the screen size.
        int boxW = 176, boxH = 208;
        int boxX = (sw - boxW) / 2;
        int boxY = (sh - boxH) / 2;
        /* decorative frame around the whole skill panel */
        drawPanel(g, boxX, boxY, boxW, boxH);
        /* panel title */
        String title = "人物技能";
        // The title tab is centred as if it were 108 px wide.
        drawTabHeader(g, (sw - 108) / 2, boxY + 15, title);

        /* skill list frame */
        int listX = boxX + 12, listY = boxY + 36;
        int listW = 152, listH = 94;
        drawFrame(g, listX, listY, listW, listH);

        /* description frame below the list */
        int descY = listY + listH + 10, descH = 54;
        drawFrame(g, listX, descY, listW, descH);

        int rowH = GameCanvas.font.getHeight();
        // Rows to list; zero shows the empty message instead.
        int total = countFilledSlots(c);
        if (total > 0) {
            // Rows that fit in 90 px: a 16 px font gives 5.
            int view = 90 / rowH;
            int first, last;
            // Until the cursor passes the first page the list starts at 0; after that the cursor
            // stays on the last row, e.g. cursor 7 with 5 rows shows rows 3 to 7.
            if (cursor < view) {
                first = 0;
                last = (first + view >= total) ? total : first + view;
            } else {
                first = cursor - (view - 1);
                last = (first + view >= total) ? total : first + view;
            }
            int rowY = listY + 1;
            for (int i = first; i < last; i++) {
                int skillId = c.skills[i][0];
                // The row fill follows the cursor argument, while the text colour, scroll bar and
                // description use the cursor field.
                if (cursor == i) {
                    g.setColor(0x864404);
                    g.fillRect(listX + 8, rowY, listW - 16, rowH);
                }
                String name = SkillText.nameOf(skillId, this);
                int color = 0x864404;
                if (i == this.cursor) color = 0xF4FCAC;
                /* red when the skill needs more levels than the character has */
                int reqLv = SkillText.levelOf(skillId, this);
                // Red replaces the normal or selected colour when the required level is above the
                // active member's level.
                if (reqLv > currentHero.level) color = 0xFF4564;
                g.setColor(color);
                g.drawString(name, listX + 18, rowY, 0);
                rowY += rowH;
            }
            drawScrollBar(g, listX + 145, listY, this.cursor, total, listH - 2);

            /* description panel for the selected skill */
            if (MainMenu.helpLines == null) {
                String desc = SkillText.descOf(c.skills[this.cursor][0], this);
                // The width of one wide glyph is given as the character width for wrapping.
                MainMenu.helpLines = Drawing.wrapText(desc, listW - 2,
                        GameCanvas.font.stringWidth("一"));
                MainMenu.helpIndex = 0;
            }
            drawScrollText(g, MainMenu.helpLines, listX, descY, listW - 2, descH - 2);
        } else {
            String empty = "角色尚未学得技能";
            g.setColor(0x864404);
            int ew = GameCanvas.font.stringWidth(empty);
            g.drawString(empty, boxX + ((boxW - ew) >> 1), boxY + 156, 0);
        }

        g.setColor(savedColor);
        // Both arrows are always drawn, even when the list is empty.
        paintArrows(g, true, true);
    }

    // -------------------------------------------------------------------------
    // Draw an integer in the small numerals strip (digitImages[14]).
    // Returns the pixel width drawn.
    private static int drawNumber(Graphics g, long value, int x, int y) {
        int drawnWidth = 0;
        // The sign is dropped, so a negative value is drawn as its magnitude.
        long absV = Math.abs(value);
        String digits = "" + absV;
        int len = digits.length();
        for (int i = 0; i < len; i++) {
            String ch = digits.substring(i, i + 1);
            // Each digit picks a 6 x 7 tile by its value: 305 draws tiles 3, 0, 5 and returns 18.
            Drawing.drawTile(g, digitImages[14], x, y,  6, 7, Integer.parseInt(ch));
            drawnWidth += 6;
            x += 6;
        }
        return drawnWidth;
    }

    // =========================================================================
    // True when the point lies inside the map and the tiles it touches to the
    // right and below are all inside the map too.
    // =========================================================================
    final boolean isInsideMap(int x, int y) {
        // A point exactly on the right or bottom edge passes here, but its tile index then equals
        // cols or rows and fails below.
        if (x < 0 || x > TileMap.tileW * tileMap.cols
                || y < 0 || y > tileMap.rows * TileMap.tileH) return false;
        int txA = x / TileMap.tileW, tyA = y / TileMap.tileH;
        int tx1 = -999, ty1 = -999;
        int tx2 = -999, ty2 = -999;
        int tx3 = -999, ty3 = -999;
        // Off a tile boundary the point also touches the tile to the right: with 16 px tiles, x =
        // 40 lies in tile 2 with remainder 8, so tile 3 is checked too.
        if (x % TileMap.tileW > 0)  { tx1 = txA + 1; ty1 = tyA;     }
        // Off a boundary vertically, both tiles below are checked.
        if (y % TileMap.tileH > 0)  { tx2 = txA;     ty2 = tyA + 1; tx3 = txA + 1; ty3 = ty2; }

        // -999 marks a tile that is not touched; every touched tile must lie
        // inside [0,cols)x[0,rows).
        boolean inside = true;
        // txA and tyA are never -999, so the base tile is always tested.
        if ((txA != -999 || tyA != -999)
                && (txA < 0 || txA >= tileMap.cols || tyA < 0 || tyA >= tileMap.rows)) inside = false;
        if ((tx1 != -999 || ty1 != -999)
                && (tx1 < 0 || tx1 >= tileMap.cols || ty1 < 0 || ty1 >= tileMap.rows)) inside = false;
        if ((tx2 != -999 || ty2 != -999)
                && (tx2 < 0 || tx2 >= tileMap.cols || ty2 < 0 || ty2 >= tileMap.rows)) inside = false;
        if ((tx3 != -999 || ty3 != -999)
                && (tx3 < 0 || tx3 >= tileMap.cols || ty3 < 0 || ty3 >= tileMap.rows)) inside = false;
        return inside;
    }

    // -------------------------------------------------------------------------
    // Dialogue bar at the bottom of the screen: speaker portrait, name tab,
    // growing panel and the text revealed so far.
    // -------------------------------------------------------------------------
    final void drawBottomBar(Graphics g) {
        int panelW = GameCanvas.width;
        int lineH = GameCanvas.font.getHeight();
        // Two text lines plus 22 px of padding: a 16 px font gives a 54 px panel.
        int panelH = lineH * 2 + 22;
        /* The portrait sits on the right unless the actor's sprite is listed. */
        boolean portraitOnRight = true;
        {
            // Sprite ids listed here put the portrait on the left.
            int[] list = { 201 };
            for (byte i = 0; i < list.length; i++) {
                if (heroTag.spriteId == list[i]) {
                    portraitOnRight = false;
                    break;
                }
            }
        }

        /* Speaker portrait sliding in from its side */
        if (heroTag != null) {
            // The animation at selectedSlot is preferred; frameImage is used when there is no
            // animation list or no valid index.
            if (panelAnims != null) {
                if (selectedSlot != -1 && panelAnims[selectedSlot] != null) {
                    int fw = Animation.frameSize(panelAnims[selectedSlot], 0, 0)[0];
                    if (portraitOnRight) {
                        // A larger statusTimer moves the right-side portrait left, onto the
                        // screen; the left-side one moves right.
                        Animation.draw(panelAnims[selectedSlot], g,
                                ((Displayable) screen).getWidth() - fw / 2 + 5 - statusTimer,
                                ((Displayable) screen).getHeight() - panelH,
                                heroMode, 0, false);
                    } else {
                        Animation.draw(panelAnims[selectedSlot], g,
                                fw / 2 + statusTimer,
                                ((Displayable) screen).getHeight() - panelH,
                                heroMode, 0, false);
                    }
                } else {
                    // The image's bottom edge rests on the top of the panel.
                    if (frameImage != null) {
                        if (portraitOnRight) {
                            Drawing.drawRegion(g, frameImage, 0, 0,
                                    frameImage.getWidth(), frameImage.getHeight(), 0,
                                    panelW - frameImage.getWidth() + 5 - statusTimer,
                                    ((Displayable) screen).getHeight() - panelH - frameImage.getHeight(), 0);
                        } else {
                            Drawing.drawRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 0,
                                    statusTimer - 5,
                                    ((Displayable) screen).getHeight() - panelH - frameImage.getHeight(), 0);
                        }
                    }
                }
            } else {
                if (frameImage != null) {
                    if (portraitOnRight) {
                        Drawing.drawRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 0,
                                panelW - frameImage.getWidth() + 5 - statusTimer,
                                ((Displayable) screen).getHeight() - panelH - frameImage.getHeight(), 0);
                    } else {
                        Drawing.drawRegion(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 0,
                                statusTimer - 5,
                                ((Displayable) screen).getHeight() - panelH - frameImage.getHeight(), 0);
                    }
                }
            }
        }

        /* Name tab on the side opposite the portrait. */
        if (heroTag != null) {
            // Speaker name: the current event's caption, else the actor's card name.
            String tabText = null;
            if (pendingCommand != null) tabText = ((Caption) pendingCommand).text;
            // Used only when there is no current event or its caption text is null.
            if (tabText == null) tabText = itemData[findIndexById(heroTag.cardIndex)].name;
            // 26 px of padding, 13 on each side, matching the text drawn at tabX + 13.
            int tabW = GameCanvas.font.stringWidth(tabText) + 26;
            int tabX = panelW - tabW;
            // The tab sits on the side opposite the portrait.
            if (portraitOnRight) tabX = 0;
            // The tab is 20 px tall and rests on the top of the panel.
            int tabY = GameCanvas.height - panelH - 20;
            /* the tab image is stretched: left cap, right cap, repeated middle
               slices and a final partial slice */
            Image tab = digitImages[17];
            int halfW = 9;
            int tx = tabX, ty = tabY, tabSliceW = tabW;
            Image src = tab;
            Graphics gOut = g;
            // Width of each end cap: the image width minus 9, or the tab width minus 9 when the
            // tab is narrower than the image.
            int append = (tabSliceW < src.getWidth()) ? (tabSliceW - halfW) : (src.getWidth() - halfW);
            // Left half -- drawn at the left edge of the tab run
            Drawing.drawRegion(gOut, src, 0, 0, append, src.getHeight(), 0, tx, ty, 0);
            // Right half -- pinned at the right edge
            Drawing.drawRegion(gOut, src, src.getWidth() - append,
                    0, append, src.getHeight(), 0,
                    tx + tabSliceW - append, ty, 0);
            // Fill the stretch stripe between the two halves
            int fill = (tabSliceW - src.getWidth()) / (append - halfW);
            for (byte i = 0; i < fill; i++) {
                Drawing.drawRegion(gOut, src, halfW, 0, append - halfW, src.getHeight(), 0,
                        tx + src.getWidth() - halfW + (append - halfW) * i, ty, 0);
            }
            // Final partial slice
            Drawing.drawRegion(gOut, src, halfW, 0,
                    (tabSliceW - src.getWidth()) % (append - halfW), src.getHeight(), 0,
                    tx + src.getWidth() - halfW + (append - halfW) * fill, ty, 0);
            g.setColor(0x503F11);
            // Centre the tab text vertically inside the tab strip.
            int tstrDY = (20 - lineH) >> 1;
            g.drawString(tabText, tabX + 13, tabY + tstrDY, 0);
        }

        /* Grow-out panel -- statusTimer counts off the slide from
           "collapsed in bottom-right corner" to "full panel in place". */
        if (statusTimer < 5) {
            // ly = H - (panelH/10 * (5+statusTimer)) -- bottom edge stays put,
            // top edge slides up as statusTimer grows.
            drawPanel2(g,
                    panelW - (panelW / 10) * (5 + statusTimer),
                    GameCanvas.height - (panelH / 10) * (5 + statusTimer),
                    (panelW / 10) * (5 + statusTimer),
                    (panelH / 10) * (5 + statusTimer));
        } else {
            drawPanel2(g, 0, GameCanvas.height - panelH, panelW, panelH);
        }

        /* The dialogue text is wrapped once to two panel lines per entry;
           the revealed part of the current entry is drawn inside the panel. */
        int textYOff = GameCanvas.width - 26;
        if (itemNames == null) {
            // Each entry is wrapped to almost two panel lines, so one entry fills the two-line
            // panel.
            itemNames = Drawing.wrapText(statusText, 2 * textYOff - GameCanvas.font.stringWidth("一"),
                    GameCanvas.font.stringWidth("一"));
            itemCount = 0;
            statusColor = 0;
            // statusText is consumed here; new text needs both statusText set and itemNames set to
            // null.
            statusText = null;
        }
        if (itemNames != null && itemNames.length > 0) {
            if (statusColor > 0) {
                // Only the revealed prefix of the current entry is drawn.
                String partial = itemNames[itemCount].substring(0, statusColor);
                int textWidth2 = GameCanvas.font.stringWidth("一");
                // The revealed prefix is wrapped again to a single panel line width.
                String[] lines = Drawing.wrapText(partial, textYOff, textWidth2);
                if (lines != null) {
                    int startY = GameCanvas.height - panelH + 11;
                    g.setColor(0x503F11);
                    for (int i = 0; i < lines.length; i++) {
                        Drawing.drawText(g, lines[i], 13, startY, 0, GameCanvas.font);
                        // Lines are spaced 2 px beyond the font height.
                        startY += GameCanvas.font.getHeight() + 2;
                    }
                }
            }
            // The indicator steps through 5 frames, changing once every 3 ticks of chapter.
            Animation.draw(backgroundAnim, g, GameCanvas.width - 9,
                    ((Displayable) screen).getHeight(), 0, (chapter / 3) % 5, false);
        }
    }

    // -------------------------------------------------------------------------
    // Set the rank of the card definition with the given id.
    // -------------------------------------------------------------------------
    private void setEntryLevel(int member, int level) {
        // Does nothing until the card table is loaded.
        if (itemData == null) return;
        int e = findIndexById(member);
        // The level is stored as a short, so values beyond 16 bits are truncated.
        itemData[e].rank = (short) level;
    }

}
