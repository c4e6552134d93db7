/*
 * Draws one frame of the map screen and, in the same pass, works out whether the hero has
 * triggered a scripted event. The order is fixed: clear the screen, draw the wrapped background
 * buffer (shaken if chatOpen is set), then, only while screenState is 2, test the hero's
 * bounding box against its own events, exit boxes in itemList2, units, and items in triggers.
 * Each test either hands a queue to advanceEvents or sets effectVisible. Ground, objects, emotes, the
 * experience banner, overlays, menu or prompt, HUD and controls follow. Static fields such as
 * screenState, chapter and startTime are shared with the rest of the game, and effectVisible lives for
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
        if (!shaking) {
            Graphics g6 = g;
            GameScreen screen = this;
            int i2 = 0;
            int j2 = 0;
            // 震屏：随机偏移背景
            if (screen.chatOpen) {
                // A random sign times a random magnitude, so the background jitters on both axes
                // independently.
                screen.nearestDistance = (Drawing.randomInt(random, 2) != 0 ? -1 : 1) * Drawing.randomInt(random, 3);
                screen.talkTarget = (Drawing.randomInt(random, 2) != 0 ? -1 : 1) * Drawing.randomInt(random, 3);
                i2 = screen.nearestDistance;
                j2 = screen.talkTarget;
            }
            // 背景缓冲是环绕的，按裁剪位置最多分四块绘制
            if (screen.camRight == 0 && screen.camBottom == 0) {
                g6.drawImage(screenBuffer, screen.targetX + i2, screen.targetY + j2, 0);
            } else if (screen.camRight != 0 && screen.camBottom == 0) {
                drawClipped(g6, screenBuffer, screen.targetX + i2, screen.targetY + j2, screen.camRight * TileMap.tileWidth, 0, (screen.viewCols - screen.camRight) * TileMap.tileWidth, screen.viewRows * TileMap.tileHeight);
                drawClipped(g6, screenBuffer, screen.targetX + i2 + (screen.viewCols - screen.camRight) * TileMap.tileWidth, screen.targetY + j2, 0, 0, screen.camRight * TileMap.tileWidth, screen.viewRows * TileMap.tileHeight);
            } else if (screen.camRight == 0 && screen.camBottom != 0) {
                drawClipped(g6, screenBuffer, screen.targetX + i2, screen.targetY + j2, 0, screen.camBottom * TileMap.tileHeight, screen.viewCols * TileMap.tileWidth, (screen.viewRows - screen.camBottom) * TileMap.tileHeight);
                drawClipped(g6, screenBuffer, screen.targetX + i2, screen.targetY + j2 + (screen.viewRows - screen.camBottom) * TileMap.tileHeight, 0, 0, screen.viewCols * TileMap.tileWidth, screen.camBottom * TileMap.tileHeight);
            } else {
                drawClipped(g6, screenBuffer, screen.targetX + i2, screen.targetY + j2, screen.camRight * TileMap.tileWidth, screen.camBottom * TileMap.tileHeight, (screen.viewCols - screen.camRight) * TileMap.tileWidth, (screen.viewRows - screen.camBottom) * TileMap.tileHeight);
                drawClipped(g6, screenBuffer, screen.targetX + i2, screen.targetY + j2 + (screen.viewRows - screen.camBottom) * TileMap.tileHeight, screen.camRight * TileMap.tileWidth, 0, (screen.viewCols - screen.camRight) * TileMap.tileWidth, screen.camBottom * TileMap.tileHeight);
                drawClipped(g6, screenBuffer, screen.targetX + i2 + (screen.viewCols - screen.camRight) * TileMap.tileWidth, screen.targetY + j2, 0, screen.camBottom * TileMap.tileHeight, screen.camRight * TileMap.tileWidth, (screen.viewRows - screen.camBottom) * TileMap.tileHeight);
                drawClipped(g6, screenBuffer, screen.targetX + i2 + (screen.viewCols - screen.camRight) * TileMap.tileWidth, screen.targetY + j2 + (screen.viewRows - screen.camBottom) * TileMap.tileHeight, 0, 0, screen.camRight * TileMap.tileWidth, screen.camBottom * TileMap.tileHeight);
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, i, j);
        }
        // 检查英雄触发的事件：自身事件、区域、单位、物件
        checkEvents: {
            // Triggers are checked only in map mode and only when pendingText is null, so an open
            // message blocks all events.
            if (screenState == 2) {
                Graphics g2 = g;
                GameScreen screen2 = this;
                if (pendingText == null) {
                    // Offset that centres the tileCols by tileRows area on the screen; e.g. 8 tiles
                    // of 30 px on a 176 px wide screen gives (240-176)/2 = 32.
                    int i5 = (tileCols * TileMap.tileWidth - GameCanvas.screenWidth) / 2;
                    int j5 = (tileRows * TileMap.tileHeight - ((Displayable) screen).getHeight()) / 2;
                    // The hero's own events come first. firstUnusedGroup fills the cache lazily,
                    // and the cache is cleared when run so the next group is chosen on a later
                    // frame.
                    if (screen2.hero.eventSource != null && screen2.hero.eventSource.size() > 0) {
                        if (screen2.hero.events == null) {
                            screen2.hero.events = screen2.firstUnusedGroup(screen2.hero.eventSource);
                        }
                        if (screen2.hero.events != null && screen2.hero.events.size() > 0) {
                            screen2.visibleNpcs = screen2.hero.events;
                            screen2.hero.events = null;
                            screen2.advanceEvents();
                            break checkEvents;
                        }
                    }
                    // Hero bounding box for the current animation frame, relative to mapX/mapY;
                    // every overlap test below reuses it.
                    int l5 = screen2.itemList2.size();
                    Rect rectangle = Animation.bounds(screen2.spriteFor(screen2.hero), screen2.hero.animSeq, screen2.hero.animFrame);
                    for (int i8 = 0; i8 < l5; i8++) {
                        Box equipment = (Box) screen2.itemList2.elementAt(i8);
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
                                int byte1 = chapter / 4 % Animation.frameCount(screen2.bgAnim, 0);
                                Animation.draw(screen2.bgAnim, g2, equipment.posX - screen2.camLeft - i5 + equipment.width / 2, equipment.posY - screen2.camTop - j5 + equipment.height, 0, byte1, false);
                            } else if (byte0 == 2) {
                                int byte2 = chapter / 4 % Animation.frameCount(screen2.bgAnim, 1);
                                Animation.draw(screen2.bgAnim, g2, equipment.posX - screen2.camLeft - i5 + equipment.width / 2, equipment.posY - screen2.camTop - j5, 1, byte2, false);
                            } else if (byte0 == 3) {
                                int byte3 = chapter / 4 % Animation.frameCount(screen2.bgAnim, 2);
                                Animation.draw(screen2.bgAnim, g2, equipment.posX - screen2.camLeft - i5 + equipment.width, equipment.posY - screen2.camTop - j5 + equipment.height / 2, 2, byte3, false);
                            } else if (byte0 == 4) {
                                int i1 = chapter / 4 % Animation.frameCount(screen2.bgAnim, 3);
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
                            // just showing the prompt with visibleNpcs left pending.
                            if (rectsOverlap(screen2.mapX + rectangle.x, screen2.mapY + rectangle.y, rectangle.width, rectangle.height, equipment.posX, equipment.posY, equipment.width, equipment.height) && equipment.events != null && equipment.events.size() > 0) {
                                screen2.visibleNpcs = equipment.events;
                                equipment.events = null;
                                if (isFlagSet(screen2.visibleNpcs)) {
                                    screen2.advanceEvents();
                                    break checkEvents;
                                }
                                screen2.effectVisible = true;
                                break checkEvents;
                            }
                        }
                    }
                    if (screen2.cardDefs != null && screen2.cardDefs.length > 0) {
                        for (int i2 = 0; i2 < screen2.cardDefs.length; i2++) {
                            Unit actor = (Unit) screen2.cardDefs[i2];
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
                                    if (rectsOverlap(screen2.mapX + rectangle.x, screen2.mapY + rectangle.y, rectangle.width, rectangle.height, actor.posX + dx + rect2.x, actor.posY + j1 + rect2.y, rect2.width + dx, rect2.height + j1) && actor.events != null && actor.events.size() > 0) {
                                        screen2.visibleNpcs = actor.events;
                                        actor.events = null;
                                        screen2.advanceEvents();
                                        break checkEvents;
                                    }
                                }
                                // Here the hero box is grown by 8 px on every side. directionTo is
                                // called for the pair before any events are looked at, so it
                                // happens even when the unit has none.
                                if (rectsOverlap(screen2.mapX + rectangle.x - 8, screen2.mapY + rectangle.y - 8, rectangle.width + 16, rectangle.height + 16, actor.posX + rect2.x, actor.posY + rect2.y, rect2.width, rect2.height)) {
                                    directionTo(screen2.hero, actor);
                                    if (actor.events != null && actor.events.size() > 0) {
                                        screen2.visibleNpcs = actor.events;
                                        if (isFlagSet(screen2.visibleNpcs)) {
                                            // For type ids 274 and 275 an auto-run queue starts
                                            // only when grassVisible is set. Otherwise the
                                            // pending queue is dropped but the unit keeps its
                                            // events for a later frame.
                                            if (actor.typeId != 274 && actor.typeId != 275 || screen2.grassVisible) {
                                                actor.events = null;
                                                screen2.advanceEvents();
                                                break checkEvents;
                                            }
                                            screen2.visibleNpcs = null;
                                            break checkEvents;
                                        }
                                        // A queue that needs confirmation is taken from the unit
                                        // and left in visibleNpcs behind the prompt.
                                        actor.events = null;
                                        screen2.effectVisible = true;
                                        break checkEvents;
                                    }
                                }
                            }
                        }
                    }
                    // No box or unit fired, so any pending queue is dropped before items are
                    // checked.
                    screen2.visibleNpcs = null;
                    int j2 = screen2.triggers.size();
                    int l8 = 0;
                    while (true) {
                        if (l8 >= j2) {
                            screen2.inputBox = null;
                            break;
                        }
                        Marker item = (Marker) screen2.triggers.elementAt(l8);
                        // Each item has a fixed 40 by 40 trigger square centred on its position;
                        // the first overlap becomes inputBox, and with no overlap inputBox is
                        // cleared.
                        if (rectsOverlap(screen2.mapX + rectangle.x, screen2.mapY + rectangle.y, rectangle.width, rectangle.height, item.posX - 20, item.posY - 20, 40, 40)) {
                            screen2.inputBox = item;
                            screen2.effectVisible = true;
                            break;
                        }
                        l8++;
                    }
                }
            }
        }
        if (!shaking) {
            if (attackAnim == null) {
                // Ground is skipped while a dialog animation is up; objects and emotes are still
                // drawn.
                drawObjects(g);
            }
            drawActors(g);
            drawUnits(g);
            // 获得阅历的横幅：先滑入，再闪烁，结束后发放奖励
            if (screenState == 2 && pendingMenu >= 0) {
                // The banner and icon stay visible until the counter reaches 30; the icon row is
                // picked by the experience's iconIndex times 18.
                if (eventArgs[1] != 30) {
                    g.drawImage(digitImages[10], i - 70 - eventArgs[0] - 22, j / 2 - 16, 0);
                    Drawing.drawRegion(g, numberImages[3], 0, chapters[pendingMenu].iconIndex * 18, 69, 18, 0, eventArgs[0], j / 2 - 7, 0);
                }
                // Slides 20 px a frame and clamps to the centre stop; from 0 on a 240 px screen it
                // goes 20, 40, 60, 80, then 84.
                if (eventArgs[0] < i / 2 - 36) {
                    eventArgs[0] += 20;
                    if (eventArgs[0] >= i / 2 - 36) {
                        eventArgs[0] = i / 2 - 36;
                    }
                } else if (eventArgs[0] == i / 2 - 36) {
                    // Flashes the whole screen white on counter values 0, 1, 2, 8, 9 and 10 while
                    // the banner rests.
                    if (eventArgs[1] < 15 && eventArgs[1] % 8 <= 2) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, i, j);
                    }
                    eventArgs[1]++;
                    // On the thirtieth frame the experience is granted once. eventArgs is
                    // dropped and pendingMenu reset, so a new banner needs a fresh eventArgs
                    // before pendingMenu is set again.
                    if (eventArgs[1] == 30) {
                        queueDialog(new StringBuffer().append("\u83b7\u5f97\u9605\u5386\u3010").append(chapters[pendingMenu].name).append("\u3011")
                                .toString(), null);
                        eventArgs = null;
                        chapters[pendingMenu].obtained = true;
                        String s1 = "";
                        if (chapters[pendingMenu].silver > 0) {
                            startTime += (long) chapters[pendingMenu].silver;
                            lastTime += (long) chapters[pendingMenu].silver;
                            s1 = new StringBuffer().append(s1).append("\u83b7\u5f97\u94f6\u4e24:").append(chapters[pendingMenu].silver)
                                    .toString();
                        }
                        if (chapters[pendingMenu].seals > 0) {
                            playTime += chapters[pendingMenu].seals;
                            s1 = new StringBuffer().append(s1).append("\u83b7\u5f97\u82f1\u96c4\u4e4b\u5370:")
                                    .append(chapters[pendingMenu].seals).toString();
                        }
                        if (chapters[pendingMenu].rewards != null) {
                            for (byte b1 = 0; b1 < chapters[pendingMenu].rewards.length; b1++) {
                                // Each reward row is an item id and a count; the same reward
                                // object is passed to addItem count times, and its name and count
                                // are appended to the tip.
                                Item2 reward = new Item2(this, chapters[pendingMenu].rewards[b1][0], Item2.dataFor(chapters[pendingMenu].rewards[b1][0], this));
                                for (byte b2 = 0; b2 < chapters[pendingMenu].rewards[b1][1]; b2++) {
                                    addItem(reward);
                                }
                                s1 = new StringBuffer().append(s1).append(",\u83b7\u5f97")
                                        .append(Item2.nameOf(null, chapters[pendingMenu].rewards[b1][0], instance)).append("X").append(chapters[pendingMenu].rewards[b1][1])
                                        .toString();
                            }
                        }
                        addLine(s1);
                        pendingMenu = -1;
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
        if ((i1 = GameCanvas.font.stringWidth(targetName) + 6) > 6) {
            g.setColor(255, 255, 255);
            drawOutlinedText(g, targetName, i - i1 + 3, 3, 16777215, 0);
        }
        // 上下黑边
        if (walking) {
            Graphics g4 = g;
            GameScreen screen1 = this;
            int l8 = g4.getColor();
            g4.setColor(0, 0, 0);
            g4.fillRect(0, 0, GameCanvas.screenWidth, screen1.shakeX);
            g4.fillRect(0, GameCanvas.screenHeight - screen1.shakeX, GameCanvas.screenWidth, screen1.shakeX);
            g4.setColor(l8);
        }
        // 聚光效果：只露出英雄周围
        if (autoPlay) {
            int i2 = (tileCols * TileMap.tileWidth - ((Displayable) screen).getWidth()) / 2;
            int i3 = (tileRows * TileMap.tileHeight - ((Displayable) screen).getHeight()) / 2;
            if (dialogAnim == null) {
                dialogAnim = new Animation("/shadow.ani");
            }
            int i4 = this.hero.posX - camLeft - i2;
            int i5 = this.hero.posY - camTop - i3 - 20;
            Animation.draw(dialogAnim, g, i4, i5, 0, 0, false);
            g.setColor(1052688);
            g.fillRect(0, 0, i, i5 - 52);
            g.fillRect(0, 0, i4 - 52, j);
            g.fillRect(0, i5 + 52, i, j - (i5 + 52));
            g.fillRect(i4 + 52, 0, i - (i4 + 52), j);
        }
        // Menu mode replaces the prompt, and snowing blanks the map behind the menu first.
        if (screenState == 3) {
            if (snowing) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, i, j);
            }
            drawBottomBar(g);
        } else if (effectVisible) {
            // Prompt at the bottom centre, cycling 5 frames every 3 ticks.
            Animation.draw(backgroundAnim, g, i >> 1, j, 0, chapter / 3 % 5, false);
        }
        if (attackAnim == null) {
            drawParticles(g);
        }
        // Controls are drawn only in map mode; currentMap 30 passes false for both flags.
        if (screenState == 2) {
            if (instance.currentMap == 30) {
                paintArrows(g, false, false);
            } else {
                paintArrows(g, true, true);
            }
        }
        // Reset after drawing, since the trigger check above sets it again on the next frame where
        // it still applies.
        effectVisible = false;
    }

    /**
     * Draws only the emote icons above actors, not the actors themselves. effects2 and units are
     * merged and passed through sortByY, so icons follow that order.
     */
    private void drawUnits(Graphics graphics) {
        int i = (tileCols * TileMap.tileWidth - GameCanvas.screenWidth) / 2;
        int j = (tileRows * TileMap.tileHeight - ((Displayable) screen).getHeight()) / 2;
        if (cardDefs != null) {
            Actor[] xs = null;
            int k = effects2.size();
            if (k > 0) {
                Actor[] actors2 = new Actor[k];
                effects2.copyInto(actors2);
                xs = concatActors(null, actors2);
            }
            Actor[] actors = sortByY(concatActors(xs, cardDefs));

            for (int l = 0; l < actors.length; l++) {
                Actor renderable3 = actors[l];
                // Actors whose type is hidden, in general or in the current currentMap, get no
                // icon.
                if (!isHiddenType(renderable3.typeId) && !isHiddenInMode(renderable3.typeId, currentMap)) {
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
                                Drawing.drawFrame(graphics, enemyImage, k2, j2 - chapter / 3 % 2, 24, 15, heroLike.emote);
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

    /**
     * No actor type is known to be hidden, so every emote icon is kept.
     */
    private static boolean isHiddenType(int typeId) {
        return false;
    }

    /**
     * No actor type is known to be hidden on any map, so every emote icon is kept.
     */
    private static boolean isHiddenInMode(int typeId, int map) {
        return false;
    }
}
