/*
 * Runs the map screen's tick-by-tick work: a queue of fading caption messages, a typewriter-style
 * dialog box for a speaking unit, a behaviour state machine for every unit on the map, an
 * off-screen cache of the visible tiles, and framed panels drawn from a UI image. The pieces share
 * static state. queueDialog and showNpcText push the current screenState onto log as "state@0" and
 * switch screenState to 7 or 3. updateMessage and drawRectAnim then use up their queued text and
 * call closeScreen, which pops log and sets screenState back. releaseDialog clears a command's
 * active flag and drops it as currentEvent when a dialog or scripted walk ends.
 */
package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {

    /**
     * Polled once per tick. It brightens the fade one step and returns false until all channels
     * are white, then returns true. Starting from the (0, 0, 200) colour that setFadeColor leaves,
     * nine calls return false and the tenth returns true.
     */
    static boolean showResult() {
        if (!isFadeWhite()) {
            fadeTowardWhite(30);
            return false;
        }
        return true;
    }

    final void showMessage(final String msg) {
        addLine(msg);
    }

    /**
     * queueDialog always leaves musicOn false, so setting it afterwards makes this the only
     * shown path that ends with the flag true.
     */
    static void showDialog(final String text, final Command event) {
        queueDialog(text, null);
        musicOn = true;
    }

    /**
     * Appends text to the caption queue and switches to screen state 7. A non-null command becomes
     * pendingCommand and must be a Caption, because it is cast. A non-empty imageName replaces the
     * image in loadingImage. Example: in state 2, queueDialog("a", null) pushes "2@0", the queue
     * becomes [a] and the state becomes 7. A following queueDialog("b", null) only makes the queue
     * [a, b], so closeScreen later restores state 2 once.
     */
    static void queueDialog(final String text, final Command command) {
        if (command != null) {
            pendingCommand = command;
            final String imageName = ((Caption) command).imageName;
            if (!imageName.equals("")) {
                loadingImage = Drawing.loadImage(loadingImage, imageName);
            }
        }
        musicOn = false;
        noticeText = null;
        // Restarts the fade colour, so a caption interrupted mid-fade begins again from the tinted
        // start.
        setFadeColor(0, 0, 200);
        if (notices == null) {
            notices = new Vector();
            musicNames = null;
            // The state is saved only when a new sequence starts without a command and from
            // outside state 7, so nested captions never push 7 onto log and the queue ends in the
            // state that was active before.
            if (command == null && screenState != 7) {
                final String s2 = new StringBuffer().append(screenState).append("@0").toString();
                log.addElement(s2);
            }
            noticeTimer = 0;
        }
        notices.addElement(text);
        screenState = 7;
        page = 1;
        fillStep = 1;
    }

    /**
     * Marks pose slot n as the active, selected one and starts its flash position 96 pixels to the
     * left. n must be a valid index into chapters.
     */
    private void initPose(final byte n) {
        this.pendingMenu = n;
        chapters[n].selected = true;
        this.eventArgs = new int[2];
        this.eventArgs[0] = -96;
        this.eventArgs[1] = 0;
    }

    /**
     * Green always becomes 0. With the only values passed here, (0, 0, 200), red and green need
     * nine steps of 30 to clamp at 255 and blue needs two (230, then 255).
     */
    private static void setFadeColor(final int r, final int g, final int b) {
        lastMusic = r;
        lastSound = 0;
        nextMusic = b;
    }

    private static boolean isFadeWhite() {
        return lastMusic == 255 && lastSound == 255 && nextMusic == 255;
    }

    // Each channel always brightens by 30, whatever the argument.
    private static void fadeTowardWhite(final int n) {
        if ((lastMusic += 30) > 255) {
            lastMusic = 255;
        }
        if ((lastSound += 30) > 255) {
            lastSound = 255;
        }
        if ((nextMusic += 30) > 255) {
            nextMusic = 255;
        }
    }

    /**
     * Caption driver, called once per tick while in state 7. With no caption showing, it takes the
     * next queued text and restarts the fade; with the queue empty, it drops the queue and calls
     * closeScreen. Otherwise it brightens until white and then holds for 25 ticks. One caption
     * lasts about 35 calls: 1 to load, 9 to fade, 25 to hold. Every call made with nothing queued
     * pops another log entry.
     */
    static void updateMessage() {
        if (noticeText == null) {
            if (notices != null && notices.size() > 0) {
                noticeText = (String) notices.elementAt(0);
                setFadeColor(0, 0, 200);
                notices.removeElementAt(0);
                musicNames = null;
            } else {
                notices = null;
                noticeText = null;
                musicNames = null;
                closeScreen();
            }
        } else if (isFadeWhite()) {
            if (++noticeTimer >= 25) {
                noticeText = null;
                noticeTimer = 0;
            }
        } else {
            fadeTowardWhite(30);
        }
    }

    /**
     * Steps the behaviour of every unit once per tick, despite the name. Each element of units is
     * cast to Effect3 and handled by its action code: 1 wander, 2 and 3 walk to a target, 4 wait,
     * 10 to 13 timed animations and turning, 14 chase the hero, 15 return home. States 1, 2, 3 and
     * 4 store the action to go back to in savedAction.
     */
    private void drawBattle() {
        if (this.cardDefs != null && this.cardDefs.length > 0) {
            for (int i = 0; i < this.cardDefs.length; ++i) {
                final Unit effect3 = (Unit) this.cardDefs[i];
                // Units whose kind is 3 or more are updated only while screenState is 2; all
                // others are updated in every state.
                if (effect3.kind >= 3 && screenState != 2) {
                    continue;
                }
                Unit.update(effect3);
                if (effect3.animId >= 0) {
                    ++effect3.animTick;
                    if (effect3.animTick > 3 && effect3.animTick > 1000) {
                        effect3.animTick = 4;
                    }
                }
                switch (effect3.action) {
                    case 1: {
                        // Wanderers freeze while the screen is in state 3 or 12.
                        if (screenState == 3 || screenState == 12) {
                            continue;
                        }
                        // A wanderer that may chase switches to chasing when Effect3.isNear finds
                        // it within 40 of the hero. It gives up only at 60 (action 14), so it does
                        // not flicker between the two behaviours at the boundary.
                        if (effect3.owner.grassVisible && effect3.chasesPlayer && Unit.isNear(effect3.posX, effect3.posY, effect3.owner.hero.posX, effect3.owner.hero.posY, 40)) {
                            effect3.savedAction = effect3.action;
                            effect3.action = 14;
                            continue;
                        }
                        final Unit effect4 = effect3;
                        // walkTick wraps at 1000 so the counter never overflows.
                        ++effect4.walkTick;
                        if (effect3.walkTick == 1000) {
                            effect3.walkTick = 0;
                        }
                        // Alternates walkPeriod ticks of standing with walkPeriod ticks of
                        // walking. With walkPeriod 20, ticks 0-19 stand, 20-39 walk, 40-59 stand,
                        // and so on.
                        if (effect3.walkTick / effect3.walkPeriod % 2 == 0) {
                            Unit.stand(effect3);
                            continue;
                        }
                        // At the first tick of each walking phase the heading reverses (-1 and 1,
                        // 0 and 2), so the unit paces back and forth along one axis.
                        if (effect3.walkTick % effect3.walkPeriod == 0) {
                            if (effect3.direction == -1) {
                                effect3.direction = 1;
                            } else if (effect3.direction == 1) {
                                effect3.direction = -1;
                            } else if (effect3.direction == 0) {
                                effect3.direction = 2;
                            } else if (effect3.direction == 2) {
                                effect3.direction = 0;
                            }
                        }
                        Unit.animate(effect3);
                        Unit.step(effect3, 1);
                        continue;
                    }
                    case 2:
                    case 3: {
                        final Unit effect5 = effect3;
                        // Moves along X first and turns to Y only once X matches. Direction 1 is
                        // +x, -1 is -x, 2 is +y and 0 is -y.
                        if (effect3.posX != effect5.targetX || effect5.posY != effect5.targetY) {
                            if (effect5.posX < effect5.targetX) {
                                effect5.direction = 1;
                            } else if (effect5.posX > effect5.targetX) {
                                effect5.direction = -1;
                            } else if (effect5.posY < effect5.targetY) {
                                effect5.direction = 2;
                            } else if (effect5.posY > effect5.targetY) {
                                effect5.direction = 0;
                            }
                            Unit.step(effect5, effect5.speed);
                            // After the step, an axis within speed of its target is snapped onto
                            // it, so the equality test above can succeed even when speed does not
                            // divide the distance.
                            if (Math.abs(effect5.targetX - effect5.posX) < effect5.speed) {
                                effect5.posX = effect5.targetX;
                            }
                            if (Math.abs(effect5.targetY - effect5.posY) < effect5.speed) {
                                effect5.posY = effect5.targetY;
                                continue;
                            }
                            continue;
                        } else if (effect5.path != null && effect5.path.size() > 0) {
                            final String s = (String) effect5.path.elementAt(0);
                            effect5.path.removeElementAt(0);
                            final int index = s.indexOf("&");
                            final String substring = s.substring(0, index);
                            final String substring2 = s.substring(index + 1, s.length());
                            Unit.walkTo(effect5, Integer.parseInt(substring) * TileMap.tileWidth, Integer.parseInt(substring2) * TileMap.tileHeight);
                            continue;
                        } else {
                            effect5.moving = false;
                            Unit.stand(effect5);
                            // A plain walk (2) simply resumes its saved action. A scripted walk
                            // (3) also ends its command, records the unit's final position with
                            // recordEvent on its owner's currentMap, and calls clearAll.
                            if (effect5.action != 3) {
                                effect5.action = effect5.savedAction;
                                continue;
                            } else {
                                effect5.scripted = false;
                                effect5.action = effect5.savedAction;
                                releaseDialog(effect5.command);
                                effect5.command = null;
                                effect5.eventStep = 0;
                                effect5.owner.recordEvent(effect5.id, effect5.posX, effect5.posY, effect5.owner.currentMap);
                                effect5.owner.clearAll();
                                continue;
                            }
                        }
                    }
                    case 4: {
                        final Unit effect6 = effect3;
                        // Counts waitTicks down one per tick, then resumes the saved action and
                        // ends any attached command.
                        if (effect3.waitTicks > 0) {
                            --effect6.waitTicks;
                            continue;
                        }
                        effect3.action = effect6.savedAction;
                        if (effect6.command == null) {
                            continue;
                        }
                        releaseDialog(effect6.command);
                        effect6.command = null;
                        effect6.owner.clearAll();
                        continue;
                    }
                    case 10:
                    case 12: {
                        // Advances only on even values of chapter. The unit ends its animation
                        // once frameTick passes the frame count of sequence 0 of the Animation for
                        // its current action.
                        if (chapter % 2 != 0) {
                            continue;
                        }
                        ++effect3.frameTick;
                        final Animation animation = effect3.owner.loadAnimation(effect3.action);
                        if (effect3.frameTick <= Animation.frameCount(animation, 0)) {
                            continue;
                        }
                        Unit.endAnimation(effect3);
                        continue;
                    }
                    case 11: {
                        // Every fifth tick the unit turns one quarter clockwise on screen (-1, 0,
                        // 1, 2, then back to -1) and stands facing the new way.
                        if (chapter % 5 != 0) {
                            continue;
                        }
                        switch (effect3.direction) {
                            case -1: {
                                effect3.direction = 0;
                                Unit.stand(effect3);
                                continue;
                            }
                            case 0: {
                                effect3.direction = 1;
                                Unit.stand(effect3);
                                continue;
                            }
                            case 1: {
                                effect3.direction = 2;
                                Unit.stand(effect3);
                                continue;
                            }
                            case 2: {
                                effect3.direction = -1;
                                Unit.stand(effect3);
                                continue;
                            }
                            default: {
                                continue;
                            }
                        }
                    }
                    case 13: {
                        // Ends the animation on the eleventh tick after frameTick was last reset.
                        ++effect3.frameTick;
                        if (effect3.frameTick <= 10) {
                            continue;
                        }
                        Unit.endAnimation(effect3);
                        continue;
                    }
                    case 14: {
                        final Unit effect7 = effect3;
                        // A position of -1 on either axis leaves the unit untouched. Otherwise,
                        // while within 60 of the hero, it moves speed pixels on each axis toward
                        // the hero; beyond 60 it switches to returning home (15).
                        final int v = effect7.owner.hero.posX;
                        final int w = effect7.owner.hero.posY;
                        if (effect7.posX != -1 && effect7.posY != -1) {
                            if (Unit.isNear(effect7.posX, effect7.posY, v, w, 60)) {
                                if (effect7.posX < v) {
                                    final Unit effect8 = effect7;
                                    effect8.posX += effect7.speed;
                                } else if (effect7.posX > v) {
                                    final Unit effect9 = effect7;
                                    effect9.posX -= effect7.speed;
                                }
                                if (effect7.posY < w) {
                                    final Unit effect10 = effect7;
                                    effect10.posY += effect7.speed;
                                } else if (effect7.posY > w) {
                                    final Unit effect11 = effect7;
                                    effect11.posY -= effect7.speed;
                                }
                                // Faces along the axis with the larger remaining gap, and ties
                                // favour horizontal. With dx 10 and dy 20, the unit faces 2 (down)
                                // when the hero is below.
                                if (Math.abs(effect7.posX - v) < Math.abs(effect7.posY - w)) {
                                    if (w > effect7.posY) {
                                        effect7.direction = 2;
                                    } else {
                                        effect7.direction = 0;
                                    }
                                } else if (v > effect7.posX) {
                                    effect7.direction = 1;
                                } else {
                                    effect7.direction = -1;
                                }
                                Unit.animate(effect7);
                                continue;
                            } else {
                                effect7.action = 15;
                                continue;
                            }
                        } else {
                            continue;
                        }
                    }
                    case 15: {
                        final Unit effect12 = effect3;
                        // Walks back to home[0], home[1], clamping each axis so it never
                        // overshoots. Once isNear reports it within 1, it restores its saved
                        // action and home facing.
                        final int n = effect12.home[0];
                        final int n2 = effect12.home[1];
                        if (effect12.posX == -1 || effect12.posY == -1) {
                            continue;
                        }
                        if (!Unit.isNear(effect12.posX, effect12.posY, n, n2, 1)) {
                            if (effect12.posX < n) {
                                final Unit effect13 = effect12;
                                effect13.posX += effect12.speed;
                                if (effect12.posX > n) {
                                    effect12.posX = n;
                                }
                            } else if (effect12.posX > n) {
                                final Unit effect14 = effect12;
                                effect14.posX -= effect12.speed;
                                if (effect12.posX < n) {
                                    effect12.posX = n;
                                }
                            }
                            if (effect12.posY < n2) {
                                final Unit effect15 = effect12;
                                effect15.posY += effect12.speed;
                                if (effect12.posY > n2) {
                                    effect12.posY = n2;
                                }
                            } else if (effect12.posY > n2) {
                                final Unit effect16 = effect12;
                                effect16.posY -= effect12.speed;
                                if (effect12.posY < n2) {
                                    effect12.posY = n2;
                                }
                            }
                            if (Math.abs(effect12.posX - n) < Math.abs(effect12.posY - n2)) {
                                if (n2 > effect12.posY) {
                                    effect12.direction = 2;
                                } else {
                                    effect12.direction = 0;
                                }
                            } else if (n > effect12.posX) {
                                effect12.direction = 1;
                            } else {
                                effect12.direction = -1;
                            }
                            Unit.animate(effect12);
                            continue;
                        } else {
                            effect12.action = effect12.savedAction;
                            effect12.direction = effect12.homeDirection;
                            Unit.animate(effect12);
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * A null command is ignored. The command also stops being pendingCommand only if it is the one
     * currently held.
     */
    static void releaseDialog(final Command command) {
        if (command != null) {
            command.active = false;
            if (command == pendingCommand) {
                pendingCommand = null;
            }
        }
    }

    /**
     * Typewriter tick for the NPC dialog box. It first lets corner grow to 5, then reveals one
     * more character every fourth call. A finished line waits until itemScroll is 99, then the next
     * call moves to the following line. After the last line it frees the speaker's animations in
     * low-memory mode, resets the speaker's pose, and either resumes the hud (camera set) or
     * closes the screen and ends any current event.
     */
    final void drawRectAnim() {
        if (statusTimer < 5) {
            statusTimer += 3;
            return;
        }
        statusTimer = 5;
        if (itemNames != null && itemNames.length > 0) {
            final int length = itemNames[itemCount].length();
            // A fully shown line with itemScroll above 99 is left waiting and nothing changes.
            if (statusColor == length && itemScroll > 99) {
                // do nothing
            } else if (itemScroll == 99) {
                statusColor = length;
                itemScroll = 0;
                if (statusColor >= length) {
                    ++itemCount;
                    statusColor = 0;
                    if (itemCount >= itemNames.length) {
                        itemNames = null;
                        if (GameScreen.screen.lowMemory) {
                            if (panelAnims != null) {
                                for (byte b = 0; b < panelAnims.length; ++b) {
                                    Animation.release(panelAnims[b]);
                                    panelAnims[b] = null;
                                }
                            }
                            if (frameImage != null) {
                                frameImage = null;
                            }
                        }
                        if (heroTag != null) {
                            Unit.setPose((Unit) heroTag, -1);
                        }
                        if (currentEvent != null) {
                            currentScene.resume();
                            return;
                        }
                        if (pendingCommand != null) {
                            closeScreen();
                            releaseDialog(pendingCommand);
                            heroTag = null;
                            clearAll();
                            return;
                        }
                        if (heroTag != null) {
                            heroTag = null;
                        }
                        closeScreen();
                    }
                    return;
                } else {
                    return;
                }
            } else if (itemScroll >= 75) {
                statusColor = length;
                if (effectsPaused) {
                    itemScroll = 99;
                    effectsPaused = false;
                }
                return;
            }
            ++itemScroll;
            if (itemScroll < 4) {
                return;
            } else {
                itemScroll = 0;
            }
            // If count would pass the line length it is held at the length. Unaided, a 6-character
            // line is fully shown after 24 calls.
            ++statusColor;
            if (statusColor > length) {
                --statusColor;
                if (effectsPaused) {
                    itemScroll = 99;
                    effectsPaused = false;
                }
            }
            return;
        }
        // Called with no lines left: the pending event is closed and released, and the speaker's
        // pose is reset.
        if (pendingCommand != null) {
            closeScreen();
            releaseDialog(pendingCommand);
            clearAll();
        }
        if (heroTag != null) {
            Unit.setPose((Unit) heroTag, -1);
        }
        snowing = false;
    }

    /**
     * Pops the newest "state@flag" entry from log and sets screenState to the number before "@";
     * with "3@0" on top the state becomes 3. An empty log falls back to state 2.
     */
    static void closeScreen() {
        final int size = log.size();
        if (size == 0) {
            screenState = 2;
            return;
        }
        final String s = (String) log.elementAt(log.size() - 1);
        log.removeElement(s);
        final int index = s.indexOf("@", 0);
        final String substring = s.substring(0, index);
        final String substring2 = s.substring(index, s.length());
        if (!substring2.equals("1")) {
            screenState = Integer.parseInt(substring);
        }
    }

    /**
     * Draws the visible block of tiles, starting at scrollX and scrollY, into screenBuffer. The
     * buffer is created on the first call only, so the view size must not grow afterwards. The
     * inner loop stops at the map edge and leaves older pixels there. The method then rebuilds
     * placements from the whole map, not just the view: every non-zero cell of the last layer that
     * itemAt resolves becomes a Placement. Layers are indexed [layer][col][row].
     */
    final void buildMapCache() {
        if (screenBuffer == null) {
            screenBuffer = Image.createImage(TileMap.tileWidth * this.viewCols, TileMap.tileHeight * this.viewRows);
        }
        final Graphics graphics = screenBuffer.getGraphics();
        for (int n = 0; n < this.viewCols; ++n) {
            for (int i = 0; i < this.viewRows && n + this.scrollX < this.tileMap.cols && i + this.scrollY < this.tileMap.rows; ++i) {
                this.tileMap.drawTile(graphics, n * TileMap.tileWidth,
                        i * TileMap.tileHeight,
                        n + this.scrollX,
                        i + this.scrollY);
            }
        }
        final GameScreen gameScreen = this;
        gameScreen.floatingTexts.removeAllElements();
        final int cols = tileCols;
        final int e = TileMap.tileWidth;
        ((Displayable) GameScreen.screen).getWidth();
        final int rows = tileRows;
        final int f = TileMap.tileHeight;
        ((Displayable) GameScreen.screen).getHeight();
        for (int j = 0; j < gameScreen.tileMap.rows; ++j) {
            for (int k = 0; k < gameScreen.tileMap.cols; ++k) {
                final short b = gameScreen.tileMap.layers[gameScreen.tileMap.layers.length - 1][k][j];
                final TileSprite c = gameScreen.tileMap.itemAt(b);
                if (c != null && b != 0) {
                    final int e2 = TileMap.tileWidth;
                    final int left = gameScreen.camLeft;
                    final int f2 = TileMap.tileHeight;
                    final int top = gameScreen.camTop;
                    final Placement placement = new Placement();
                    placement.item = c;
                    placement.col = k;
                    placement.row = j;
                    gameScreen.floatingTexts.addElement(placement);
                }
            }
        }
        // The crop offsets are reset because the cache was just redrawn from scrollX and
        // scrollY.
        this.camRight = 0;
        this.camBottom = 0;
    }

    /**
     * Paints the whole scene into a screen-sized image created on first use and reused afterwards.
     */
    private void renderMapBuffer() {
        if (this.mapImage == null) {
            this.mapImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        final Graphics graphics = this.mapImage.getGraphics();
        this.paintScene(graphics);
    }

    static void resetState2() {
        screenState = 2;
    }

    /**
     * Opens a dialog for a speaking unit. It records the speaker, loads its animation, restarts
     * the frame-opening counter, sets the speaker's pose to 3, wraps the text and switches to
     * state 3. When b is true, the current state is pushed onto log so closeScreen can return to
     * it. The statusText field only holds the text until it is wrapped and is then cleared.
     */
    private void showNpcText(final String mapName, final Actor coreActor, final boolean b) {
        this.frameImage = null;
        this.heroTag = coreActor;
        this.selectedSlot = -1;
        this.loadAnim(coreActor.id);
        this.statusTimer = -10;
        String s = mapName;
        // Text containing the marker substring is replaced by one of five fixed lines, picked by
        // Gfx.randomInt with bound 5. Any value outside 0-4 keeps the original text.
        if (mapName != null && mapName.indexOf("\u968f\u673a\u5bf9\u767d") != -1) {
            switch (Drawing.randomInt(GameScreen.random, 5)) {
                case 0: {
                    s = "\u8ba9\u6211\u6765\u770b\u770b\u4f60\u5230\u5e95\u591a\u5389\u5bb3\uff01";
                    break;
                }
                case 1: {
                    s = "\u4f60\u60f3\u4ece\u6211\u8fd9\u91cc\u8fc7\u5417\uff1f\u90a3\u662f\u5728\u505a\u68a6";
                    break;
                }
                case 2: {
                    s = "\u9047\u5230\u6211\u7b97\u4f60\u5012\u9709\uff01";
                    break;
                }
                case 3: {
                    s = "\u6211\u4eca\u5929\u5fc3\u60c5\u4e0d\u597d\uff0c\u627e\u4eba\u6253\u67b6\uff01";
                    break;
                }
                case 4: {
                    s = "\u8981\u60f3\u8fc7\u6b64\u8def\uff0c\u7559\u4e0b\u4e70\u8def\u8d22\uff01";
                    break;
                }
            }
        }
        if (this.heroTag != null) {
            Unit.setPose((Unit) coreActor, 3);
        }
        this.statusText = s;
        if (b) {
            final String str = new StringBuffer().append(screenState).append("@0").toString();
            GameScreen.log.addElement(str);
        }
        this.itemScroll = 0;
        this.statusColor = 0;
        itemNames = null;
        // Wrap width is twice the screen width less 26, minus one reference glyph. On a 176-pixel
        // screen with a 12-pixel glyph that gives 300 - 12 = 288.
        final int n = GameCanvas.screenWidth - 26;
        final GameCanvas screen = GameScreen.screen;
        if (itemNames == null) {
            itemNames = Drawing.wrapText(this.statusText, n * 2
                    - GameCanvas.font.stringWidth("\u4e00"), GameCanvas.font.stringWidth("\u4e00"));
            GameScreen.itemCount = 0;
            this.statusColor = 0;
            this.statusText = null;
        }
        screenState = 3;
    }

    /**
     * Draws one 8-pixel-high edge strip cut from digitImages[0]. A width over 80 uses a 54-pixel end
     * piece at each side with 1 + (n - 80) / 40 middle tiles of 40 pixels; n = 176 gives three
     * tiles at x + 40, x + 80 and x + 120. Narrower widths use two pieces, each n / 2 + 1 wide.
     */
    private static void drawPanelEnds(final Graphics graphics, final int x, final int y, final int n) {
        if (n > 80) {
            Drawing.drawRegion(graphics, GameScreen.digitImages[0], 0, 51, 54, 8, 0, x - 14, y, 0);
            Drawing.drawRegion(graphics, GameScreen.digitImages[0], 0, 51, 54, 8, 2, x + n - 40, y, 0);
            for (int n2 = 1 + (n - 80) / 40, i = 0; i < n2; ++i) {
                Drawing.drawRegion(graphics, GameScreen.digitImages[0], 14, 51, 40, 8, 0, x + (i + 1) * 40, y, 0);
            }
        } else {
            Drawing.drawRegion(graphics, GameScreen.digitImages[0], 0, 51, (n >> 1) + 1, 8, 0, x - 14, y, 0);
            Drawing.drawRegion(graphics, GameScreen.digitImages[0], 0, 51, (n >> 1) + 1, 8, 0, x - 1 + (n >> 1), y, 0);
        }
    }

    /**
     * Draws a frame of width n3 and height n4 at (n, n2): edge strips at the top and bottom, a
     * band and a line under the top strip, and a body fill from n2 + 11. n4 must be at least 18
     * for the body height to be non-negative. A width of exactly 176 also draws digitImages[1] inside
     * the frame. The caller's colour is restored at the end.
     */
    static void drawPanel(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int color = graphics.getColor();
        drawPanelEnds(graphics, n, n2, n3);
        drawPanelEnds(graphics, n, n2 + n4 - 8, n3);
        graphics.setColor(13811068);
        graphics.fillRect(n, n2 + 8, n3, 2);
        graphics.setColor(14929821);
        graphics.drawLine(n, n2 + 10, n + n3, n2 + 10);
        graphics.setColor(14540247);
        graphics.fillRect(n, n2 + 11, n3, n4 - 18);
        if (n3 == 176) {
            graphics.drawImage(GameScreen.digitImages[1], n + 7, n2 + 37, 0);
        }
        graphics.setColor(color);
    }
}
