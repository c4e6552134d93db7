/*
 * Draws one frame of the map screen and, in the same pass, works out whether the hero has
 * triggered a scripted event. The order is fixed: clear the screen, draw the wrapped background
 * buffer (shaken if fastForward is set), then, only while screenState is 2, test the hero's
 * bounding box against its own events, exit boxes in battleLog, units, and items in activeTasks.
 * Each test either hands a queue to runEventQueue or sets showPrompt. Ground, objects, emotes, the
 * experience banner, overlays, menu or prompt, HUD and controls follow. Static fields such as
 * screenState, animTick and gold are shared with the rest of the game, and showPrompt lives for
 * one frame only.
 */
package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主场景，负责地图及其上单位的显示。
 */
public final class GameScreen implements Screen {

    byte state = -1;
    int tick = 0;
    static int frameCount;
    static boolean paused;
    int[][] directionOffsets = {{1, 0}, {4, 0}, {2, 0}, {3, 0}};
    // 获得阅历时的横幅动画：[0] 横向位置，[1] 帧计数
    private int[] rewardSlide;
    int hoverIndex;
    /**
     * Index into experiences for the banner being shown; -1 means no banner, and while it is 0 or
     * more rewardSlide must be non-null.
     */
    private byte activeSlot = -1;
    short counter;
    byte mode;
    boolean[] tabEnabled = {true, true, true, true};
    private boolean hidden;
    boolean dirty = false;
    static GameScreen instance = null;
    static GameCanvas canvas = null;
    public static int encounterSteps = 3;
    boolean showMap;
    static SoundPlayer session = null;
    static byte gameMode = 0;
    static boolean soundOn = false;
    static int battleSpeed = 1;
    /**
     * Both totals grow by the same silver reward; only gold is a spendable balance in the shown
     * code.
     */
    static long gold = 0L;
    static long totalGold = 0L;
    int heroSeals;
    int points;
    static boolean busy;
    static Image backBuffer;
    boolean active;
    static boolean started = false;
    private boolean fastForward;
    /**
     * Shake offsets are recomputed every frame while fastForward is set and only feed that frame's
     * background position.
     */
    private int offsetX;
    private int offsetY;
    boolean hasTarget;
    private Animation shadowAnim;
    static Random random = new Random();
    private int viewCols;
    private int viewRows;
    private static int mapCols = 8;
    private static int mapRows = 9;
    private int mapX;
    private int mapY;
    static int animTick = 0;
    int heroX;
    int heroY;
    /**
     * Camera position in map pixels; every screen coordinate below is world position minus
     * camLeft/camTop minus the centering offset.
     */
    private int camLeft;
    private int camTop;
    /**
     * Seam of the wrapping background buffer, counted in tiles; zero on both axes means the buffer
     * can be drawn in one piece.
     */
    private int cropX;
    private int cropY;
    private int barHeight;
    static int screenState = 0;
    String message;
    Animation promptAnim;
    static Image[] images = null;
    private Image emoteIcons;
    Animation dialogAnim;
    Actor[] units;
    Vector battleLog;
    /**
     * Queue handed to runEventQueue, or kept as a pending queue when only a prompt is shown.
     */
    private Vector eventQueue2;
    Unit hero;
    String mapName;
    int cameraMode;
    Vector activeTasks;
    private Marker activeItem;
    private boolean fullDark;
    Vector effects2;
    /**
     * Cleared at the end of every paint, so the prompt shows only on frames where the event check
     * sets it again.
     */
    private boolean showPrompt;
    boolean encountersOff;
    private Animation bgAnim;
    static Image[] panels;
    private String curMessage2;
    static UnitTemplate[] experiences;

    /**
     * Paints the whole scene and runs the per-frame trigger check; with screenState 2 a frame can
     * both start an event queue and draw the prompt.
     */
    private void paintScene(Graphics g) {
        int i = GameCanvas.screenWidth;
        int j = GameCanvas.screenHeight;
        int k = g.getColor();
        // Clears to black, then restores the caller's colour so later drawing is not affected.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, i, j);
        g.setColor(k);
        if (!hidden) {
            Graphics g6 = g;
            GameScreen screen = this;
            int i2 = 0;
            int j2 = 0;
            // 震屏：随机偏移背景
            if (screen.fastForward) {
                // A random sign times a random magnitude, so the background jitters on both axes
                // independently.
                screen.offsetX = (Drawing.randomInt(random, 2) != 0 ? -1 : 1) * Drawing.randomInt(random, 3);
                screen.offsetY = (Drawing.randomInt(random, 2) != 0 ? -1 : 1) * Drawing.randomInt(random, 3);
                i2 = screen.offsetX;
                j2 = screen.offsetY;
            }
            // 背景缓冲是环绕的，按裁剪位置最多分四块绘制
            if (screen.cropX == 0 && screen.cropY == 0) {
                g6.drawImage(backBuffer, screen.mapX + i2, screen.mapY + j2, 0);
            } else if (screen.cropX != 0 && screen.cropY == 0) {
                drawClipped(g6, backBuffer, screen.mapX + i2, screen.mapY + j2, screen.cropX * TileMap.tileWidth, 0, (screen.viewCols - screen.cropX) * TileMap.tileWidth, screen.viewRows * TileMap.tileHeight);
                drawClipped(g6, backBuffer, screen.mapX + i2 + (screen.viewCols - screen.cropX) * TileMap.tileWidth, screen.mapY + j2, 0, 0, screen.cropX * TileMap.tileWidth, screen.viewRows * TileMap.tileHeight);
            } else if (screen.cropX == 0 && screen.cropY != 0) {
                drawClipped(g6, backBuffer, screen.mapX + i2, screen.mapY + j2, 0, screen.cropY * TileMap.tileHeight, screen.viewCols * TileMap.tileWidth, (screen.viewRows - screen.cropY) * TileMap.tileHeight);
                drawClipped(g6, backBuffer, screen.mapX + i2, screen.mapY + j2 + (screen.viewRows - screen.cropY) * TileMap.tileHeight, 0, 0, screen.viewCols * TileMap.tileWidth, screen.cropY * TileMap.tileHeight);
            } else {
                drawClipped(g6, backBuffer, screen.mapX + i2, screen.mapY + j2, screen.cropX * TileMap.tileWidth, screen.cropY * TileMap.tileHeight, (screen.viewCols - screen.cropX) * TileMap.tileWidth, (screen.viewRows - screen.cropY) * TileMap.tileHeight);
                drawClipped(g6, backBuffer, screen.mapX + i2, screen.mapY + j2 + (screen.viewRows - screen.cropY) * TileMap.tileHeight, screen.cropX * TileMap.tileWidth, 0, (screen.viewCols - screen.cropX) * TileMap.tileWidth, screen.cropY * TileMap.tileHeight);
                drawClipped(g6, backBuffer, screen.mapX + i2 + (screen.viewCols - screen.cropX) * TileMap.tileWidth, screen.mapY + j2, 0, screen.cropY * TileMap.tileHeight, screen.cropX * TileMap.tileWidth, (screen.viewRows - screen.cropY) * TileMap.tileHeight);
                drawClipped(g6, backBuffer, screen.mapX + i2 + (screen.viewCols - screen.cropX) * TileMap.tileWidth, screen.mapY + j2 + (screen.viewRows - screen.cropY) * TileMap.tileHeight, 0, 0, screen.cropX * TileMap.tileWidth, screen.cropY * TileMap.tileHeight);
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, i, j);
        }
        // 检查英雄触发的事件：自身事件、区域、单位、物件
        checkEvents: {
            // Triggers are checked only in map mode and only when curMessage2 is null, so an open
            // message blocks all events.
            if (screenState == 2) {
                Graphics g2 = g;
                GameScreen screen2 = this;
                if (curMessage2 == null) {
                    // Offset that centres the mapCols by mapRows area on the screen; e.g. 8 tiles
                    // of 30 px on a 176 px wide screen gives (240-176)/2 = 32.
                    int i5 = (mapCols * TileMap.tileWidth - GameCanvas.screenWidth) / 2;
                    int j5 = (mapRows * TileMap.tileHeight - ((Displayable) canvas).getHeight()) / 2;
                    // The hero's own events come first. firstUnusedGroup fills the cache lazily,
                    // and the cache is cleared when run so the next group is chosen on a later
                    // frame.
                    if (screen2.hero.eventSource != null && screen2.hero.eventSource.size() > 0) {
                        if (screen2.hero.events == null) {
                            screen2.hero.events = screen2.firstUnusedGroup(screen2.hero.eventSource);
                        }
                        if (screen2.hero.events != null && screen2.hero.events.size() > 0) {
                            screen2.eventQueue2 = screen2.hero.events;
                            screen2.hero.events = null;
                            screen2.runEventQueue();
                            break checkEvents;
                        }
                    }
                    // Hero bounding box for the current animation frame, relative to heroX/heroY;
                    // every overlap test below reuses it.
                    int l5 = screen2.battleLog.size();
                    Rect rectangle = Animation.bounds(screen2.spriteFor(screen2.hero), screen2.hero.animSeq, screen2.hero.animFrame);
                    for (int i8 = 0; i8 < l5; i8++) {
                        Box equipment = (Box) screen2.battleLog.elementAt(i8);
                        Vector vector;
                        // Each box caches its chosen group in events, so firstUnusedGroup runs
                        // again only after a group has been consumed.
                        if (equipment.events == null) {
                            vector = screen2.firstUnusedGroup(equipment.eventSource);
                            equipment.events = vector;
                        } else {
                            vector = equipment.events;
                        }
                        // 脚本第 4 项决定出口箭头的方向
                        if (vector != null && vector.size() > 4) {
                            // Element 3 must parse as an integer, or parseInt throws. Values 1 to
                            // 4 draw an arrow at the bottom centre, top centre, right middle or
                            // left middle, with its frame advancing every 4 ticks.
                            int byte0 = Integer.parseInt((String) vector.elementAt(3));
                            if (byte0 == 1) {
                                int byte1 = animTick / 4 % Animation.frameCount(screen2.bgAnim, 0);
                                Animation.draw(screen2.bgAnim, g2, equipment.posX - screen2.camLeft - i5 + equipment.width / 2, equipment.posY - screen2.camTop - j5 + equipment.height, 0, byte1, false);
                            } else if (byte0 == 2) {
                                int byte2 = animTick / 4 % Animation.frameCount(screen2.bgAnim, 1);
                                Animation.draw(screen2.bgAnim, g2, equipment.posX - screen2.camLeft - i5 + equipment.width / 2, equipment.posY - screen2.camTop - j5, 1, byte2, false);
                            } else if (byte0 == 3) {
                                int byte3 = animTick / 4 % Animation.frameCount(screen2.bgAnim, 2);
                                Animation.draw(screen2.bgAnim, g2, equipment.posX - screen2.camLeft - i5 + equipment.width, equipment.posY - screen2.camTop - j5 + equipment.height / 2, 2, byte3, false);
                            } else if (byte0 == 4) {
                                int i1 = animTick / 4 % Animation.frameCount(screen2.bgAnim, 3);
                                Animation.draw(screen2.bgAnim, g2, equipment.posX - screen2.camLeft - i5, equipment.posY - screen2.camTop - j5 + equipment.height / 2, 3, i1, false);
                            }
                        }
                        // A box fires only when its facing is "all" or equals the hero's facing
                        // written as a decimal string.
                        if (equipment.facing.equals("all") || equipment.facing.equals(new StringBuffer().append("").append(screen2.hero.facing).toString())) {
                            if (equipment.events == null) {
                                equipment.events = screen2.firstUnusedGroup(equipment.eventSource);
                            }
                            // Only the first overlapping box with events is handled per frame. Its
                            // cache is emptied, and isFlagSet decides between running at once and
                            // just showing the prompt with eventQueue2 left pending.
                            if (overlapsWith(screen2.heroX + rectangle.x, screen2.heroY + rectangle.y, rectangle.width, rectangle.height, equipment.posX, equipment.posY, equipment.width, equipment.height) && equipment.events != null && equipment.events.size() > 0) {
                                screen2.eventQueue2 = equipment.events;
                                equipment.events = null;
                                if (isFlagSet(screen2.eventQueue2)) {
                                    screen2.runEventQueue();
                                    break checkEvents;
                                }
                                screen2.showPrompt = true;
                                break checkEvents;
                            }
                        }
                    }
                    if (screen2.units != null && screen2.units.length > 0) {
                        for (int i2 = 0; i2 < screen2.units.length; i2++) {
                            Unit actor = (Unit) screen2.units[i2];
                            // Units are skipped when both coordinates are negative, when dead,
                            // hidden or invisible, and when the unit is the hero itself.
                            if ((actor.posX >= 0 || actor.posY >= 0) && !actor.dead && !actor.hidden && actor != screen2.hero && actor.visible) {
                                Vector vector2;
                                if (actor.events == null) {
                                    vector2 = screen2.firstUnusedGroup(actor.eventSource);
                                    actor.events = vector2;
                                } else {
                                    vector2 = actor.events;
                                }
                                Rect rect2 = Animation.bounds(screen2.spriteFor(actor), actor.animSeq, actor.animFrame);
                                actor.events = vector2;
                                // 脚本第 3 项为 "1" 时，单位面前一格也能触发
                                if (vector2 != null && vector2.size() > 4 && ((String) vector2.elementAt(2)).equals("1")) {
                                    int i1 = actor.facing;
                                    int dx = 0;
                                    int j1 = 0;
                                    switch (i1) {
                                        case -1:
                                            dx = -20;
                                            break;

                                        case 0:
                                            j1 = -20;
                                            break;

                                        case 1:
                                            dx = 20;
                                            break;

                                        case 2:
                                            j1 = 20;
                                            break;

                                        default:
                                            break;
                                    }
                                    if (overlapsWith(screen2.heroX + rectangle.x, screen2.heroY + rectangle.y, rectangle.width, rectangle.height, actor.posX + dx + rect2.x, actor.posY + j1 + rect2.y, rect2.width + dx, rect2.height + j1) && actor.events != null && actor.events.size() > 0) {
                                        screen2.eventQueue2 = actor.events;
                                        actor.events = null;
                                        screen2.runEventQueue();
                                        break checkEvents;
                                    }
                                }
                                // Here the hero box is grown by 8 px on every side. directionTo is
                                // called for the pair before any events are looked at, so it
                                // happens even when the unit has none.
                                if (overlapsWith(screen2.heroX + rectangle.x - 8, screen2.heroY + rectangle.y - 8, rectangle.width + 16, rectangle.height + 16, actor.posX + rect2.x, actor.posY + rect2.y, rect2.width, rect2.height)) {
                                    directionTo(screen2.hero, actor);
                                    if (actor.events != null && actor.events.size() > 0) {
                                        screen2.eventQueue2 = actor.events;
                                        if (isFlagSet(screen2.eventQueue2)) {
                                            // For type ids 274 and 275 an auto-run queue starts
                                            // only when encountersOff is set. Otherwise the
                                            // pending queue is dropped but the unit keeps its
                                            // events for a later frame.
                                            if (actor.typeId != 274 && actor.typeId != 275 || screen2.encountersOff) {
                                                actor.events = null;
                                                screen2.runEventQueue();
                                                break checkEvents;
                                            }
                                            screen2.eventQueue2 = null;
                                            break checkEvents;
                                        }
                                        // A queue that needs confirmation is taken from the unit
                                        // and left in eventQueue2 behind the prompt.
                                        actor.events = null;
                                        screen2.showPrompt = true;
                                        break checkEvents;
                                    }
                                }
                            }
                        }
                    }
                    // No box or unit fired, so any pending queue is dropped before items are
                    // checked.
                    screen2.eventQueue2 = null;
                    int j2 = screen2.activeTasks.size();
                    int l8 = 0;
                    while (true) {
                        if (l8 >= j2) {
                            screen2.activeItem = null;
                            break;
                        }
                        Marker item = (Marker) screen2.activeTasks.elementAt(l8);
                        // Each item has a fixed 40 by 40 trigger square centred on its position;
                        // the first overlap becomes activeItem, and with no overlap activeItem is
                        // cleared.
                        if (overlapsWith(screen2.heroX + rectangle.x, screen2.heroY + rectangle.y, rectangle.width, rectangle.height, item.posX - 20, item.posY - 20, 40, 40)) {
                            screen2.activeItem = item;
                            screen2.showPrompt = true;
                            break;
                        }
                        l8++;
                    }
                }
            }
        }
        if (!hidden) {
            if (dialogAnim == null) {
                // Ground is skipped while a dialog animation is up; objects and emotes are still
                // drawn.
                paintGround(g);
            }
            paintObjects(g);
            drawUnits(g);
            // 获得阅历的横幅：先滑入，再闪烁，结束后发放奖励
            if (screenState == 2 && activeSlot >= 0) {
                // The banner and icon stay visible until the counter reaches 30; the icon row is
                // picked by the experience's iconIndex times 18.
                if (rewardSlide[1] != 30) {
                    g.drawImage(images[10], i - 70 - rewardSlide[0] - 22, j / 2 - 16, 0);
                    Drawing.drawRegion(g, panels[3], 0, experiences[activeSlot].iconIndex * 18, 69, 18, 0, rewardSlide[0], j / 2 - 7, 0);
                }
                // Slides 20 px a frame and clamps to the centre stop; from 0 on a 240 px screen it
                // goes 20, 40, 60, 80, then 84.
                if (rewardSlide[0] < i / 2 - 36) {
                    rewardSlide[0] += 20;
                    if (rewardSlide[0] >= i / 2 - 36) {
                        rewardSlide[0] = i / 2 - 36;
                    }
                } else if (rewardSlide[0] == i / 2 - 36) {
                    // Flashes the whole screen white on counter values 0, 1, 2, 8, 9 and 10 while
                    // the banner rests.
                    if (rewardSlide[1] < 15 && rewardSlide[1] % 8 <= 2) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, i, j);
                    }
                    rewardSlide[1]++;
                    // On the thirtieth frame the experience is granted once. rewardSlide is
                    // dropped and activeSlot reset, so a new banner needs a fresh rewardSlide
                    // before activeSlot is set again.
                    if (rewardSlide[1] == 30) {
                        showMessage(new StringBuffer().append("\u83b7\u5f97\u9605\u5386\u3010").append(experiences[activeSlot].name).append("\u3011")
                                .toString(), null);
                        rewardSlide = null;
                        experiences[activeSlot].obtained = true;
                        String s1 = "";
                        if (experiences[activeSlot].silver > 0) {
                            gold += (long) experiences[activeSlot].silver;
                            totalGold += (long) experiences[activeSlot].silver;
                            s1 = new StringBuffer().append(s1).append("\u83b7\u5f97\u94f6\u4e24:").append(experiences[activeSlot].silver)
                                    .toString();
                        }
                        if (experiences[activeSlot].seals > 0) {
                            heroSeals += experiences[activeSlot].seals;
                            s1 = new StringBuffer().append(s1).append("\u83b7\u5f97\u82f1\u96c4\u4e4b\u5370:")
                                    .append(experiences[activeSlot].seals).toString();
                        }
                        if (experiences[activeSlot].rewards != null) {
                            for (byte b1 = 0; b1 < experiences[activeSlot].rewards.length; b1++) {
                                // Each reward row is an item id and a count; the same reward
                                // object is passed to addItem count times, and its name and count
                                // are appended to the tip.
                                Item2 reward = new Item2(this, experiences[activeSlot].rewards[b1][0], Item2.dataFor(experiences[activeSlot].rewards[b1][0], this));
                                for (byte b2 = 0; b2 < experiences[activeSlot].rewards[b1][1]; b2++) {
                                    addItem(reward);
                                }
                                s1 = new StringBuffer().append(s1).append(",\u83b7\u5f97")
                                        .append(Item2.nameOf(null, experiences[activeSlot].rewards[b1][0], instance)).append("X").append(experiences[activeSlot].rewards[b1][1])
                                        .toString();
                            }
                        }
                        showTip(s1);
                        activeSlot = -1;
                    }
                }
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, i, j);
        }
        int i1;
        // The name is drawn only when its width is positive, with 3 px padding from the right and
        // top; e.g. width 40 gives i1 46 and x = i - 43.
        if ((i1 = GameCanvas.font.stringWidth(mapName) + 6) > 6) {
            g.setColor(255, 255, 255);
            drawOutlinedText(g, mapName, i - i1 + 3, 3, 16777215, 0);
        }
        // 上下黑边
        if (active) {
            Graphics g4 = g;
            GameScreen screen1 = this;
            int l8 = g4.getColor();
            g4.setColor(0, 0, 0);
            g4.fillRect(0, 0, GameCanvas.screenWidth, screen1.barHeight);
            g4.fillRect(0, GameCanvas.screenHeight - screen1.barHeight, GameCanvas.screenWidth, screen1.barHeight);
            g4.setColor(l8);
        }
        // 聚光效果：只露出英雄周围
        if (hasTarget) {
            int i2 = (mapCols * TileMap.tileWidth - ((Displayable) canvas).getWidth()) / 2;
            int i3 = (mapRows * TileMap.tileHeight - ((Displayable) canvas).getHeight()) / 2;
            if (shadowAnim == null) {
                shadowAnim = new Animation("/shadow.ani");
            }
            int i4 = this.hero.posX - camLeft - i2;
            int i5 = this.hero.posY - camTop - i3 - 20;
            Animation.draw(shadowAnim, g, i4, i5, 0, 0, false);
            g.setColor(1052688);
            g.fillRect(0, 0, i, i5 - 52);
            g.fillRect(0, 0, i4 - 52, j);
            g.fillRect(0, i5 + 52, i, j - (i5 + 52));
            g.fillRect(i4 + 52, 0, i - (i4 + 52), j);
        }
        // Menu mode replaces the prompt, and fullDark blanks the map behind the menu first.
        if (screenState == 3) {
            if (fullDark) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, i, j);
            }
            paintMenu(g);
        } else if (showPrompt) {
            // Prompt at the bottom centre, cycling 5 frames every 3 ticks.
            Animation.draw(promptAnim, g, i >> 1, j, 0, animTick / 3 % 5, false);
        }
        if (dialogAnim == null) {
            paintHud(g);
        }
        // Controls are drawn only in map mode; cameraMode 30 passes false for both flags.
        if (screenState == 2) {
            if (instance.cameraMode == 30) {
                paintControls(g, false, false);
            } else {
                paintControls(g, true, true);
            }
        }
        // Reset after drawing, since the trigger check above sets it again on the next frame where
        // it still applies.
        showPrompt = false;
    }

    /**
     * Draws only the emote icons above actors, not the actors themselves. effects2 and units are
     * merged and passed through sortByY, so icons follow that order.
     */
    private void drawUnits(Graphics graphics) {
        int i = (mapCols * TileMap.tileWidth - GameCanvas.screenWidth) / 2;
        int j = (mapRows * TileMap.tileHeight - ((Displayable) canvas).getHeight()) / 2;
        if (units != null) {
            Actor[] xs = null;
            int k = effects2.size();
            if (k > 0) {
                Actor[] actors2 = new Actor[k];
                effects2.copyInto(actors2);
                xs = concatActors(null, actors2);
            }
            Actor[] actors = sortByY(concatActors(xs, units));

            for (int l = 0; l < actors.length; l++) {
                Actor renderable3 = actors[l];
                // Actors whose type is hidden, in general or in the current cameraMode, get no
                // icon.
                if (!isHiddenType(renderable3.typeId) && !isHiddenInMode(renderable3.typeId, cameraMode)) {
                    int i1 = renderable3.posX;
                    int j1 = renderable3.posY;
                    Animation animation;
                    if ((animation = spriteFor(renderable3)) != null) {
                        int[] ai = Animation.frameSize(animation, renderable3.animSeq, renderable3.animFrame);
                        // Culling keeps actors whose frame, extended by its size on each side,
                        // reaches into the camera rectangle. Every actor drawn is cast to Effect3,
                        // so a different Actor subtype here would throw.
                        if (i1 + ai[0] > camLeft + i && i1 - ai[0] < camLeft + i + GameCanvas.screenWidth && j1 + ai[1] > camTop + j && j1 - ai[1] < camTop + j + GameCanvas.screenHeight && renderable3.visible) {
                            Unit heroLike = (Unit) renderable3;
                            int k2 = i1 - camLeft - i;
                            // The icon is anchored at the top of the current frame, one frame
                            // height above the actor's position.
                            int j2 = j1 - camTop - j - Animation.frameSize(animation, renderable3.animSeq, renderable3.animFrame)[1];
                            // 头顶的表情图标，显示一段时间后消失
                            if (heroLike.emote >= 0) {
                                // Bobs 1 px every 3 ticks; each icon is a 24 by 15 cell chosen by
                                // emote.
                                Drawing.drawFrame(graphics, emoteIcons, k2, j2 - animTick / 3 % 2, 24, 15, heroLike.emote);
                                // The emote is cleared once emoteTicks passes 20; emoteTicks is
                                // not advanced here.
                                if (heroLike.emoteTicks > 20) {
                                    heroLike.emote = -1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
