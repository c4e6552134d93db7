/*
 * Draws every screen of the game from one paint method that switches on the static state value and
 * hands most states to a dedicated painter. Several states run short frame-counted sequences
 * inside paint itself. On each call they advance counters such as introTick, fadeStep and phase.
 * When a sequence ends, it frees its images and passes control to pendingAction through
 * startAction and nextStep, or back to the map. States that break rather than return then get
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
    byte selected = -1;
    static int[] pair = new int[2];
    int counter = 0;
    static int totalCount;
    static boolean loaded;
    /**
     * Four rows for the screen drawn in state 24; a 1 in the second value of a row draws the
     * images[27] marker on that row.
     */
    int[][] slots = {{1, 0}, {4, 0}, {2, 0}, {3, 0}};
    /**
     * Y position of the scrolling banner for the current frame, where 0 means the default y of 27;
     * paint resets it to 0 after drawing a banner, so a screen that wants another position must
     * set it every frame.
     */
    private int bannerTop = 0;
    /**
     * Banner step: 0 opens the strip, 1 scrolls the text, 2 closes the strip again.
     */
    private int bannerPhase;
    /**
     * In banner steps 0 and 2 this is half the height of the opened strip in pixels; in step 1 it
     * is the x position of the scrolling text.
     */
    private int bannerOffset;
    int value;
    private Image cornerImage;
    /**
     * While true, paint counts flashTick up once per frame and fills the whole screen on some of
     * those frames, as traced in the flash block near the end of paint.
     */
    boolean flashing = false;
    short flashTick;
    /**
     * flashDelay is how far flashTick must count before fills begin; flashColor 0 selects one fill
     * colour and any other value a second one.
     */
    short flashDelay;
    byte flashColor;
    boolean[] enabled = {true, true, true, true};
    byte option;
    private Image splashImage;
    int progress = 0;
    boolean ready = false;
    static boolean[] switches;
    BattleScreen panel;
    /**
     * Passed to the Item lookups and used as owner when the reward text is built in state 132.
     */
    static GameScreen instance = null;
    static GameCanvas canvas = null;
    public static int maxCount = 3;
    boolean active;
    static SoundPlayer store = null;
    static byte stage = 0;
    static int selectedIndex;
    String caption;
    static boolean paused = false;
    static int speed = 1;
    static long lastTime = 0L;
    static long startTime = 0L;
    static int[] counters = new int[4];
    TileMap tileMap;
    /**
     * State 20 draws the map only when this is non-null; otherwise that state shows nothing but
     * the overlays.
     */
    static Image mapImage;
    private int shakeX;
    private int shakeY;
    static int menuIndex = 0;
    int cursor;
    /**
     * When 1, paint lays a translucent fill over everything drawn so far, just before the banner,
     * so a running banner stays undimmed.
     */
    static int dimMode = 0;
    static Random random = new Random();
    /**
     * Visible map size in tiles; multiplied by the TileMap tile size it gives the view extent used
     * to centre effects in state 101.
     */
    private static int viewColumns = 8;
    private static int viewRows = 9;
    /**
     * Frame counter read here only by the list arrows in state 132, which bob by 2 pixels every 6
     * ticks.
     */
    static int tick = 0;
    int posX;
    int posY;
    /**
     * Camera position subtracted from an effect's map coordinates in state 101 to place it on
     * screen.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Selects the branch of paint that draws the screen; any value not listed in the switch draws
     * the map.
     */
    static int state = 0;
    private Image openingImage;
    static Image[] images = null;
    Animation battleAnimation;
    Fighter mainList;
    Fighter subList;
    Selection dialog;
    String[] menuItems;
    /**
     * Action started when a timed sequence ends in states 113, 114, 131 and 134, always via
     * startAction followed by nextStep. State 131 casts it to AreaAction and reads its bounds, so
     * it must hold one while that state is shown.
     */
    static Command pendingAction = null;
    /**
     * Shared step counter of the text reveal in state 131 and the splash fade in state 134; each
     * resets it to 0 when its sequence finishes.
     */
    static int fadeStep = 0;
    /**
     * Frame of openingAnimation shown during the animation stage of state 114.
     */
    private int frameIndex;
    /**
     * Animation played in states 101 and 105 at action effectAction and frame effectFrame. effectX
     * and effectY hold its map position, and -1 in either of them centres it on screen instead.
     */
    private Animation effect;
    private int effectAction;
    private int effectFrame;
    private int effectX;
    private int effectY;
    private Animation openingAnimation;
    /**
     * Step within the sequences of states 131 and 134; both set it back to 0 when they end.
     */
    int phase;
    /**
     * Frame counter of the intro sequences in states 113 and 114, advanced inside paint itself
     * rather than by a separate update.
     */
    private int introTick;
    private Image introImage;
    /**
     * Text drawn by paintHint; null or empty means no hint is shown.
     */
    private String hintText;
    /**
     * Queue of banner texts; element 0 is the one on screen, and paint removes entries as they
     * finish scrolling.
     */
    private Vector bannerMessages;
    /**
     * Entries listed in state 132, each with a title, description, silver, souls, optional item
     * rewards and unlocked and claimed flags.
     */
    static UnitTemplate[] achievements;

    /**
     * Draws one frame for the current state and then the shared overlays. Branches that return
     * (states 7, 8, 10, 12, 15 and 80) skip the debug readout, hint, flash, dim and banner.
     * Several branches also change state or free images when their sequence ends, so the same call
     * that draws the last frame may switch to a new screen.
     */
    public final void paint(Graphics graphics) {
        switch (state) {
            case 7:
            case 8:
                paintScene(graphics);
                // States 7 and 8 draw the hint here because the return below skips the shared hint
                // drawing at the end of paint.
                if (hintText != null && !hintText.equals("")) {
                    paintHint(graphics);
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
                paintTitleMenu(graphics);
                return;
            case 13:
                panel.paint(graphics);
                paintOptions(graphics, subList, menuIndex);
                break;
            case 15:
                paintLoading(graphics);
                return;
            case 16:
                paintBackground(graphics);
                currentPanel().paint(graphics);
                break;
            case 17:
                currentPanel().paintTeam(graphics);
                break;
            case 18:
                {
                    // currentPanel() supplies both the menu items and the routine that draws the
                    // box around them.
                    BattleScreen current = currentPanel();
                    int lineHeight = GameCanvas.font.getHeight();
                    // The box is one fixed caption's width plus 40 wide and one line per menu item
                    // plus 20 tall, then centred; a 240-pixel screen with a 120-pixel box gives
                    // boxX = 60.
                    int boxWidth = GameCanvas.font.stringWidth("\u66f4\u6362\u51fa\u6218") + 40;
                    int boxHeight = lineHeight * current.owner.menuItems.length + 20;
                    int boxX = GameCanvas.width - boxWidth >> 1;
                    int boxY = GameCanvas.height - boxHeight >> 1;
                    current.owner.paintMenuBox(graphics, current.owner.menuItems, boxX, boxY, boxWidth, boxHeight,
                            menuIndex);
                    paintSoftKeys(graphics, true, true);
                    break;
                }
            case 19:
                paintBackground(graphics);
                panel.paint(graphics);
                paintOptions(graphics, mainList, cursor);
                break;
            case 20:
                if (mapImage != null) {
                    paintMap(graphics);
                }
                break;
            case 21:
            case 99:
                paintBattle(graphics);
                break;
            case 23:
            case 29:
            case 30:
                paintShop(graphics);
                break;
            case 24:
                {
                    paintBackground(graphics);
                    int color = graphics.getColor();
                    int screenWidth = GameCanvas.width;
                    int screenHeight = GameCanvas.height;
                    // The 176x208 panel is centred; on a 240x320 screen left = 32 and top = 56,
                    // and row r is drawn at top + 41 + r * 40.
                    int left = (screenWidth - 176) / 2;
                    int top = (screenHeight - 208) / 2;
                    // Moves the banner into this panel for this frame only, since paint resets
                    // bannerTop after drawing the banner.
                    bannerTop = top + 12;
                    paintBox(graphics, left, top, 176, 208);
                    for (byte row = 0; row < 4; row++) {
                        // Each row takes its own 34-pixel band of images[26], starting at y = row
                        // * 34.
                        Drawing.drawRegion(graphics, images[26], 0, row * 34, 131, 34, 0, left + 22, top + 41 + row * 40, 0);
                        if (slots[row][1] == 1) {
                            graphics.drawImage(images[27], screenWidth - 54 >> 1, top + 35 + row * 40 + 6, 0);
                        }
                        if (row == cursor) {
                            paintHighlight(graphics, left + 21, top + 40 + row * 40, 134, 35, false);
                        }
                    }
                    graphics.setColor(color);
                    break;
                }
            case 27:
            case 28:
                paintSaveSlots(graphics);
                break;
            case 31:
                paintStatusScreen(graphics);
                break;
            case 33:
                paintInventory(graphics);
                break;
            case 38:
                paintSkillList(graphics);
                break;
            case 72:
                Resources.current.paint(graphics);
                break;
            case 74:
            case 75:
                // Both branches paint the background; a non-null battleAnimation adds the panel,
                // and the dialog is drawn on top either way.
                if (battleAnimation != null) {
                    paintBackground(graphics);
                    panel.paint(graphics);
                } else {
                    paintBackground(graphics);
                }
                dialog.paint(graphics);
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
                paintBackground(graphics);
                currentPanel().paintStatus(graphics);
                break;
            case 91:
                paintQuestLog(graphics);
                break;
            case 95:
                paintMail(graphics);
                break;
            case 96:
                paintRecruit(graphics);
                break;
            case 97:
            case 104:
                break;
            case 98:
                paintHelp(graphics);
                break;
            case 101:
                {
                    boolean fullScreen = false;
                    // Without an effect this state draws nothing but the overlays.
                    if (effect != null) {
                        Rect bounds;
                        // Only the two named effect images trigger the shake and corner overlay,
                        // and only on frames whose bounds have positive width and height, so empty
                        // frames are drawn without them.
                        if ((effect.path.equals("/magic/66.png") || effect.path.equals("/zha.png"))
                                && (bounds = Animation.frameBounds(effect, effectAction, effectFrame)) != null
                                && bounds.width > 0 && bounds.height > 0) {
                            // The -4 offset is set before paintMap and cleared again after the
                            // effect is drawn, so it applies only to this frame's map and effect
                            // drawing.
                            shakeX = -4;
                            shakeY = -4;
                            fullScreen = true;
                        }
                        paintMap(graphics);
                        // Centres the tile view on screen. With 8 columns of 32-pixel tiles and a
                        // 240-pixel screen, offsetX = (256 - 240) / 2 = 8.
                        int offsetX = (viewColumns * TileMap.tileWidth - GameCanvas.width) / 2;
                        int offsetY = (viewRows * TileMap.tileHeight - ((Displayable) canvas).getHeight()) / 2;
                        // A position of -1 on either axis means screen centre; otherwise the map
                        // position is shifted by the camera and by the view offset.
                        if (effectX != -1 && effectY != -1) {
                            Animation.draw(effect, graphics, effectX - cameraX - offsetX, effectY - cameraY - offsetY,
                                    effectAction, effectFrame, false);
                        } else {
                            Animation.draw(effect, graphics, GameCanvas.width / 2, GameCanvas.height / 2,
                                    effectAction, effectFrame, false);
                        }
                        if (fullScreen && cornerImage != null) {
                            shakeX = 0;
                            shakeY = 0;
                            // the same corner image mirrored into all four corners
                            graphics.drawImage(cornerImage, 0, 0, 0);
                            // The first copy is drawn unchanged at top-left; transforms 2, 3 and 1
                            // then place copies at top-right, bottom-right and bottom-left.
                            int width = cornerImage.getWidth();
                            int height = cornerImage.getHeight();
                            Drawing.drawRegion(graphics, cornerImage, 0, 0, width, height, 2,
                                    ((Displayable) canvas).getWidth() - width, 0, 0);
                            Drawing.drawRegion(graphics, cornerImage, 0, 0, width, height, 3,
                                    ((Displayable) canvas).getWidth() - width, GameCanvas.height - height, 0);
                            Drawing.drawRegion(graphics, cornerImage, 0, 0, width, height, 1, 0,
                                    GameCanvas.height - height, 0);
                        }
                        // Without a corner image the shake offset is still cleared, so it cannot
                        // carry over into the next frame.
                        if (fullScreen && cornerImage == null) {
                            shakeX = 0;
                            shakeY = 0;
                        }
                    }
                    break;
                }
            case 103:
                currentPanel().paintDetail(graphics);
                break;
            case 105:
                {
                    // Without an effect this state draws nothing but the overlays.
                    if (effect != null) {
                        int screenWidth = GameCanvas.width;
                        int screenHeight = GameCanvas.height;
                        // Places the 122-pixel animation window three sevenths of the way down the
                        // free space. On a 320-pixel screen barTop = 3 * 198 / 7 = 84, so the
                        // window spans 84 to 206, with the animation anchored at its bottom edge.
                        int barTop = 3 * (screenHeight - 122) / 7;
                        Animation.draw(effect, graphics, screenWidth / 2, barTop + 122, 0, effectFrame, false);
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
                    // introTick grows by 4 per frame, so each stage below lasts about 12 to 14
                    // frames, and the sequence ends on the frame introTick first exceeds 270.
                    introTick += 4;
                    int color = graphics.getColor();
                    graphics.setColor(0);
                    // The whole screen is cleared to black each frame before the parts are drawn,
                    // so earlier positions of a sliding part leave no trace.
                    graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    if (introTick < 56) {
                        // The first part slides right with x = introTick, and later stages draw it
                        // at rest at x = 58.
                        Drawing.drawRegion(graphics, introImage, 0, 2, 68, 49, 0, introTick, 20, 0);
                    } else if (introTick < 106) {
                        Drawing.drawRegion(graphics, introImage, 0, 2, 68, 49, 0, 58, 20, 0);
                    } else if (introTick < 162) {
                        Drawing.drawRegion(graphics, introImage, 0, 2, 68, 49, 0, 58, 20, 0);
                        // The second part slides the same way with x = introTick - 106, then rests
                        // at x = 58 in the later stages.
                        Drawing.drawRegion(graphics, introImage, 0, 53, 49, 47, 0, introTick - 106, 73, 0);
                    } else if (introTick < 212) {
                        Drawing.drawRegion(graphics, introImage, 0, 2, 68, 49, 0, 58, 20, 0);
                        Drawing.drawRegion(graphics, introImage, 0, 53, 49, 47, 0, 58, 73, 0);
                    } else if (introTick < 268) {
                        Drawing.drawRegion(graphics, introImage, 0, 2, 68, 49, 0, 58, 20, 0);
                        Drawing.drawRegion(graphics, introImage, 0, 53, 49, 47, 0, 58, 73, 0);
                        // The third part enters from the right at x = 370 - introTick, for example
                        // 158 at introTick 212 and 106 at 264, before settling at x = 98.
                        Drawing.drawRegion(graphics, introImage, 68, 0, 82, 100, 0, 240 - introTick - 82 + 212, 20, 0);
                    } else {
                        Drawing.drawRegion(graphics, introImage, 0, 2, 68, 49, 0, 58, 20, 0);
                        Drawing.drawRegion(graphics, introImage, 0, 53, 49, 47, 0, 58, 73, 0);
                        Drawing.drawRegion(graphics, introImage, 68, 0, 82, 100, 0, 98, 20, 0);
                    }
                    // When finished, the image reference is dropped and control passes to
                    // pendingAction, or back to the map when there is none.
                    if (introTick > 270) {
                        introTick = 0;
                        introImage = null;
                        if (pendingAction != null) {
                            startAction(pendingAction);
                            nextStep();
                        } else {
                            returnToMap();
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
                    // Stages by introTick: below 15 only the first part, 15 to 49 adds a second
                    // part, 50 to 59 plays openingAnimation, 60 to 69 shows the first part alone,
                    // and from 70 the sequence ends.
                    introTick++;
                    if (introTick > 80) {
                        introTick--;
                    }
                    if (introTick < 15) {
                        Drawing.drawRegion(graphics, openingImage, 0, 0, 97, 99, 0, 60, 100, 0);
                    } else if (introTick < 50) {
                        Drawing.drawRegion(graphics, openingImage, 0, 0, 97, 99, 0, 60, 100, 0);
                        Drawing.drawRegion(graphics, openingImage, 131, 0, 34, 40, 0, 99, 125, 0);
                    } else if (introTick < 60) {
                        frameIndex++;
                        // If openingAnimation runs out of frames first, introTick jumps to 60 and
                        // the animation stage ends early; otherwise it ends after 10 frames when
                        // introTick reaches 60 by counting.
                        if (frameIndex >= Animation.frameCount(openingAnimation, 0) - 1) {
                            introTick = 60;
                        }
                        Animation.draw(openingAnimation, graphics, 120, 133, 0, frameIndex, false);
                        Drawing.drawRegion(graphics, openingImage, 0, 0, 97, 99, 0, 60, 100, 0);
                        Drawing.drawRegion(graphics, openingImage, 131, 0, 34, 40, 0, 99, 125, 0);
                    } else if (introTick < 70) {
                        Drawing.drawRegion(graphics, openingImage, 0, 0, 97, 99, 0, 60, 100, 0);
                    } else {
                        introTick = 0;
                        // Ending frees the image and the animation and resets frameIndex so the
                        // sequence can run again, then hands control to pendingAction or to the
                        // map.
                        openingImage = null;
                        frameIndex = 0;
                        Animation.release(openingAnimation);
                        openingAnimation = null;
                        if (pendingAction != null) {
                            startAction(pendingAction);
                            nextStep();
                        } else {
                            returnToMap();
                        }
                    }
                    graphics.setColor(color);
                    break;
                }
            case 121:
                paintAbout(graphics);
                break;
            case 122:
                MainMenu.paintCredits(graphics);
                break;
            case 123:
                paintBackground(graphics);
                paintForge(graphics);
                break;
            case 124:
                paintUpgrade(graphics);
                break;
            case 128:
                paintEquipment(graphics);
                break;
            case 129:
                paintMerchant(graphics);
                break;
            case 131:
                {
                    paintBackground(graphics);
                    int screenWidth = GameCanvas.width;
                    int screenHeight = GameCanvas.height;
                    int lineHeight = GameCanvas.font.getHeight();
                    int color = graphics.getColor();
                    int lineCount = MainMenu.lines.length;
                    // The bounds of the AreaAction in pendingAction are read as x, y, width and
                    // height of the panel area.
                    int[] area = ((Effect2) pendingAction).bounds;
                    // Interpolates between the area at fadeStep 20 and the full screen at fadeStep
                    // 0. At fadeStep 10 on a 240-wide screen, an area x of 40 becomes 20 and a
                    // width of 160 becomes 160 + 80 * 10 / 20 = 200.
                    int[] shrinking = {area[0] * fadeStep / 20, area[1] * fadeStep / 20,
                            area[2] + (screenWidth - area[2]) * (20 - fadeStep) / 20,
                            area[3] + (screenHeight - area[3]) * (20 - fadeStep) / 20};
                    int textX = screenWidth - 176 >> 1;
                    // The text starts 10 pixels below the area, in a 176-pixel column centred on
                    // screen.
                    int textY = area[1] + area[3] + 10;
                    switch (phase) {
                        case 0:
                            // reveal the text line by line
                            graphics.setColor(0);
                            fillPanel(graphics, area[0], area[1], area[2], area[3]);
                            graphics.setColor(16777215);
                            for (byte line = 0; line < lineCount; line++) {
                                if (line < fadeStep / 176) {
                                    Drawing.drawText(graphics, MainMenu.lines[line], textX, textY + line * lineHeight, 0,
                                            GameCanvas.font);
                                } else if (line == fadeStep / 176) {
                                    graphics.setClip(textX, textY + line * lineHeight, fadeStep % 176, lineHeight);
                                    Drawing.drawText(graphics, MainMenu.lines[line], textX, textY + line * lineHeight, 0,
                                            GameCanvas.font);
                                    // The clip is restored to the full screen so that later
                                    // drawing in this frame is not cut off.
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                }
                            }
                            // Advances by the width of one fixed character per frame; once every
                            // line is revealed, the text is held in phase 1.
                            if ((fadeStep += GameCanvas.font.stringWidth("\u4e00")) >= lineCount * 176) {
                                fadeStep = 0;
                                phase = 1;
                            }
                            break;
                        case 1:
                            graphics.setColor(0);
                            fillPanel(graphics, area[0], area[1], area[2], area[3]);
                            graphics.setColor(16777215);
                            for (byte line = 0; line < lineCount; line++) {
                                Drawing.drawText(graphics, MainMenu.lines[line], textX, textY + line * lineHeight, 0,
                                        GameCanvas.font);
                            }
                            // Holds the full text for 31 frames, then enters phase 2 with fadeStep
                            // 20 so the panel starts at the size of the area.
                            if (++fadeStep > 30) {
                                fadeStep = 20;
                                phase = 2;
                            }
                            break;
                        case 2:
                            graphics.setColor(0);
                            fillPanel(graphics, shrinking[0], shrinking[1], shrinking[2], shrinking[3]);
                            // fadeStep counts down from 20, growing the black panel from the area
                            // to the full screen. At -1 the text is dropped and returnToMap runs
                            // first, before startAction and nextStep.
                            if (--fadeStep == -1) {
                                fadeStep = 0;
                                phase = 0;
                                MainMenu.lines = null;
                                returnToMap();
                                startAction(pendingAction);
                                nextStep();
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
                    paintBackground(graphics);
                    int color = graphics.getColor();
                    int screenWidth = GameCanvas.width;
                    int screenHeight = GameCanvas.height;
                    int left = (screenWidth - 176) / 2;
                    int top = (screenHeight - 208) / 2;
                    paintBox(graphics, left, top, 176, 208);
                    paintTitle(graphics, left + 34, top + 15, "\u6c5f\u6e56\u9605\u5386");
                    paintInset(graphics, left + 18, top + 40, 140, 85);
                    paintInset(graphics, left + 18, top + 129, 140, 25);
                    paintInset(graphics, left + 18, top + 158, 140, 38);
                    int lineHeight = GameCanvas.font.getHeight();
                    // Rows that fit in the 80-pixel list area; with 16-pixel lines that is 5.
                    int visible = 80 / lineHeight;
                    int count = achievements.length;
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
                        graphics.drawString(achievements[index].title, left + 20, lineY, 0);
                        lineY += lineHeight;
                    }
                    // Arrows appear when rows are hidden above or below. tick / 6 % 2 << 1 gives 0
                    // or 2, so they bob by 2 pixels, switching every 6 ticks.
                    if (first > 0) {
                        Drawing.drawRegion(graphics, images[21], 0, 0, 6, 10, 5, GameCanvas.width - 10 >> 1,
                                top + 34 - (tick / 6 % 2 << 1), 0);
                    }
                    if (last < count) {
                        Drawing.drawRegion(graphics, images[21], 0, 0, 6, 10, 6, GameCanvas.width - 10 >> 1,
                                top + 125 - (tick / 6 % 2 << 1), 0);
                    }
                    if (achievements[cursor].silver > 0) {
                        paintSlot(graphics, left + 22, top + 132, false);
                        graphics.drawImage(images[21], left + 22, top + 134, 0);
                        // digits moves the number 5 pixels left per digit so that values of 1 to 4
                        // digits end at the same x; values of 10000 or more leave digits at 0.
                        int digits = 0;
                        if (achievements[cursor].silver < 10) {
                            digits = 1;
                        } else if (achievements[cursor].silver < 100) {
                            digits = 2;
                        } else if (achievements[cursor].silver < 1000) {
                            digits = 3;
                        } else if (achievements[cursor].silver < 10000) {
                            digits = 4;
                        }
                        paintNumber(graphics, (long) achievements[cursor].silver, left + 22 + 17 - digits * 5,
                                top + 133 + 10, (byte) 1);
                    }
                    if (achievements[cursor].souls > 0) {
                        paintSlot(graphics, left + 43, top + 132, false);
                        graphics.drawImage(images[29], left + 44, top + 133, 0);
                        int digits = 0;
                        if (achievements[cursor].souls < 10) {
                            digits = 1;
                        } else if (achievements[cursor].souls < 100) {
                            digits = 2;
                        }
                        paintNumber(graphics, (long) achievements[cursor].souls, left + 43 + 17 - digits * 5,
                                top + 133 + 10, (byte) 1);
                    }
                    // Each reward item gets a 21-pixel slot after the two currency slots; counts
                    // of 10 or more start 5 pixels further left to fit the second digit.
                    if (achievements[cursor].items != null) {
                        int itemsX = left + 22 + 42;
                        for (byte slot = 0; slot < achievements[cursor].items.length; slot++) {
                            paintSlot(graphics, itemsX + slot * 21, top + 132, false);
                            Drawing.drawFrame(graphics, Item2.icon(achievements[cursor].items[slot][0], instance),
                                    itemsX + 1 + slot * 21, top + 133, 16, 16,
                                    Item2.iconFrame(achievements[cursor].items[slot][0], instance));
                            if (achievements[cursor].items[slot][1] < 10) {
                                paintNumber(graphics, (long) achievements[cursor].items[slot][1],
                                        itemsX + 1 + slot * 21 + 12, top + 133 + 10, (byte) 1);
                            } else {
                                paintNumber(graphics, (long) achievements[cursor].items[slot][1],
                                        itemsX + 1 + slot * 21 + 7, top + 133 + 10, (byte) 1);
                            }
                        }
                    }
                    // Frame index into images[22]: 2 when claimed, 0 when unlocked but not
                    // claimed, 1 otherwise; frames 0 and 1 are drawn 13 pixels further right.
                    int status = 1;
                    if (achievements[cursor].claimed) {
                        status = 2;
                    } else if (achievements[cursor].unlocked) {
                        status = 0;
                    }
                    Drawing.drawFrame(graphics, images[22], left + 110 + (status < 2 ? 13 : 0), top + 134, 48, 16, status);
                    if (MainMenu.lines == null) {
                        // build the description text of the selected entry once
                        UnitTemplate entry = achievements[cursor];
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
                    paintTextBox(graphics, MainMenu.lines, left + 18, top + 158, 150, 39);
                    paintScrollBar(graphics, left + 151, top + 41, cursor, count, 83);
                    graphics.setColor(color);
                    break;
                }
            case 133:
                paintTreasure(graphics);
                break;
            case 134:
                {
                    // splash image that fades in, stays and fades out again
                    int color = graphics.getColor();
                    graphics.setColor(0);
                    int screenWidth = GameCanvas.width;
                    int screenHeight = GameCanvas.height;
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    switch (phase) {
                        case 0:
                            {
                                // The image is centred: shifting right by 1 halves the space left
                                // over on each axis.
                                graphics.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1,
                                        screenHeight - splashImage.getHeight() >> 1, 0);
                                // fadeStep goes into the top byte of the value passed to
                                // fillAlpha; here it falls by 5 per frame until it drops below 0,
                                // and then phase 1 shows the image plain.
                                int shade = 0 + fadeStep << 24;
                                fillAlpha(graphics, 0, 0, GameCanvas.width, GameCanvas.height, shade);
                                if ((fadeStep -= 5) < 0) {
                                    fadeStep = 20;
                                    phase = 1;
                                }
                                break;
                            }
                        case 1:
                            graphics.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1,
                                    screenHeight - splashImage.getHeight() >> 1, 0);
                            // Shows the plain image for 21 frames while fadeStep counts from 20
                            // down to -1.
                            if (--fadeStep < 0) {
                                fadeStep = 0;
                                phase = 2;
                            }
                            break;
                        case 2:
                            {
                                graphics.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1,
                                        screenHeight - splashImage.getHeight() >> 1, 0);
                                int shade = 0 + fadeStep << 24;
                                fillAlpha(graphics, 0, 0, GameCanvas.width, GameCanvas.height, shade);
                                // fadeStep rises by 5 per frame from 0. The sequence ends when it
                                // reaches 245, after 49 frames, dropping the image and handing
                                // control to the map and then to pendingAction.
                                if ((fadeStep += 5) > 240) {
                                    fadeStep = 0;
                                    phase = 0;
                                    splashImage = null;
                                    returnToMap();
                                    startAction(pendingAction);
                                    nextStep();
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
                paintPet(graphics);
                break;
            case 136:
                paintSettings(graphics);
                break;
            case 137:
                paintRanking(graphics);
                break;
            case 138:
                paintGift(graphics);
                break;
            case 200:
                paintLottery(graphics);
                break;
            case 201:
                paintSignIn(graphics);
                break;
            case 202:
                paintActivity(graphics);
                break;
            default:
                paintMap(graphics);
                // State 2 also draws a marker at the pointer position over the map.
                if (state == 2) {
                    int color = graphics.getColor();
                    graphics.setColor(255, 255, 255);
                    paintBox(graphics, GameCanvas.pointerX, GameCanvas.pointerY, 4, 8279354);
                    graphics.setColor(color);
                }
                break;
        }
        // In debug mode the player's posX and posY are printed over a small filled box.
        if (GameCanvas.debug) {
            graphics.setColor(0);
            graphics.fillRect(0, 20, 60, 15);
            graphics.setColor(255, 255, 255);
            graphics.drawString(new StringBuffer().append("X:").append(posX).append(" Y:").append(posY).toString(), 0,
                    20, 0);
        }
        if (hintText != null && !hintText.equals("")) {
            paintHint(graphics);
        }
        // screen flash: every third tick once the delay has passed
        if (flashing && flashTick >= flashDelay) {
            // With flashDelay 10, the frames where flashTick is 12 and 15 are filled, and at 17
            // the counter returns to 0, so the delay must pass again before the next fills.
            if (flashTick % 3 == 0) {
                if (flashColor == 0) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(16711680);
                }
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            }
            if (flashTick > flashDelay + 6) {
                flashTick = 0;
            }
        }
        if (flashing) {
            // Counted after the check, so the check on each frame sees the value left by the
            // previous call.
            flashTick++;
        }
        if (dimMode == 1) {
            // Drawn after the flash but before the banner, so only the banner is left undimmed.
            fillAlpha(graphics, 0, 0, GameCanvas.width, GameCanvas.height, -2013265920);
        }
        // scrolling banner: open the strip, scroll the messages, close the strip
        if (bannerMessages != null && bannerMessages.size() > 0) {
            // Only the first queued message is drawn; later ones wait until it is removed.
            String message = (String) bannerMessages.elementAt(0);
            int screenWidth = GameCanvas.width;
            int lineY = 27;
            if (bannerTop != 0) {
                lineY = bannerTop;
            }
            int lineHeight = GameCanvas.font.getHeight();
            switch (bannerPhase) {
                // Opening moves the two lines apart by 1 pixel per frame from the strip's centre.
                // With 16-pixel lines this takes 9 frames, after which the text starts at the
                // right screen edge.
                case 0:
                    graphics.setColor(16777215);
                    graphics.drawLine(0, lineY - 1 + (lineHeight / 2 - bannerOffset), screenWidth,
                            lineY - 1 + (lineHeight / 2 - bannerOffset));
                    graphics.drawLine(0, lineY + lineHeight - (lineHeight / 2 - bannerOffset), screenWidth,
                            lineY + lineHeight - (lineHeight / 2 - bannerOffset));
                    fillAlpha(graphics, 0, lineY + (lineHeight / 2 - bannerOffset), screenWidth, bannerOffset << 1,
                            -2013265920);
                    bannerOffset++;
                    if (bannerOffset > lineHeight / 2) {
                        bannerOffset = screenWidth;
                        bannerPhase = 1;
                    }
                    break;
                case 1:
                    {
                        graphics.setColor(16777215);
                        graphics.drawLine(0, lineY - 1, screenWidth, lineY - 1);
                        graphics.drawLine(0, lineY + lineHeight, screenWidth, lineY + lineHeight);
                        fillAlpha(graphics, 0, lineY, screenWidth, lineHeight, -2013265920);
                        Drawing.drawText(graphics, message, bannerOffset, lineY, 0, GameCanvas.font);
                        bannerOffset -= 3;
                        // With more messages waiting, the next one starts once the end of the
                        // current text passes 20 pixels inside the right edge, so messages follow
                        // each other without closing the strip.
                        if (bannerMessages.size() > 1) {
                            if (bannerOffset + GameCanvas.font.stringWidth(message) < screenWidth - 20) {
                                if (bannerMessages.size() == 1) {
                                    bannerPhase = 2;
                                    bannerOffset = lineHeight / 2;
                                    break;
                                }
                                bannerMessages.removeElementAt(0);
                                bannerOffset = screenWidth;
                            }
                            break;
                        }
                        // The last message scrolls until its end is off the left edge; the strip
                        // then closes, starting from half a line height.
                        if (bannerOffset + GameCanvas.font.stringWidth(message) < 0) {
                            if (bannerMessages.size() == 1) {
                                bannerPhase = 2;
                                bannerOffset = lineHeight / 2;
                                break;
                            }
                            bannerMessages.removeElementAt(0);
                            bannerOffset = screenWidth;
                        }
                        break;
                    }
                case 2:
                    graphics.setColor(16777215);
                    graphics.drawLine(0, lineY - 1 + (lineHeight / 2 - bannerOffset), screenWidth,
                            lineY - 1 + (lineHeight / 2 - bannerOffset));
                    graphics.drawLine(0, lineY + lineHeight - (lineHeight / 2 - bannerOffset), screenWidth,
                            lineY + lineHeight - (lineHeight / 2 - bannerOffset));
                    fillAlpha(graphics, 0, lineY + (lineHeight / 2 - bannerOffset), screenWidth, bannerOffset << 1,
                            -2013265920);
                    // Closing shrinks the strip by 1 pixel per frame; below 0 the finished message
                    // is removed, and the next one opens from step 0.
                    bannerOffset--;
                    if (bannerOffset < 0) {
                        bannerOffset = 0;
                        bannerPhase = 0;
                        bannerMessages.removeElementAt(0);
                    }
                    if (bannerMessages.size() > 1) {
                        bannerPhase = 0;
                        bannerMessages.removeElementAt(0);
                    }
                    break;
                default:
                    break;
            }
            // Cleared so that a custom banner position lasts only for the frame that set it.
            bannerTop = 0;
        }
    }
}
