/*
 * Runs one game screen: story-event handlers that change party membership, hit points and
 * string-encoded flag sets, plus camera, loading-screen and overlay painting helpers. Most
 * handlers update fields from the pending event and then call releaseDialog followed by clearAll,
 * so every event finishes the same way. Modal effects such as the transition, the card flip and
 * the scrolling play first push a "state@0" string onto the shared static log and then switch the
 * static screenState code that the painting code reads. Flag sets live in three strings of "*id&"
 * or "*id&value&" tokens, which the set, clear and has methods edit and search.
 */
package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {
    /**
     * While set, paintArrows leaves out the centred map label in state 2. No code sets it yet.
     */
    boolean tabBarHidden;

    /**
     * Applies PartyMember.recover to every active party member, then closes the event like the
     * other handlers.
     */
    private void recoverParty(Command event) {
        for (byte i = 0; i < this.inventory.size(); i++) {
            Fighter member = (Fighter) this.inventory.elementAt(i);
            Fighter.recover(member);
        }
        releaseDialog(event);
        clearAll();
    }

    private void damageParty(Effect2 event) {
        for (byte i = 0; i < this.inventory.size(); i++) {
            Fighter member = (Fighter) this.inventory.elementAt(i);
            // Damage is a percentage of maximum HP, multiplied before dividing so integer division
            // loses less: maxHp 200 and value 30 remove 60.
            member.hp -= member.maxHp * event.value / 100;
            // The loss never kills a member: hp 50 minus 60 gives -10, which is raised to 1.
            if (member.hp <= 0) {
                member.hp = 1;
            }
        }
        releaseDialog((Command) event);
        clearAll();
    }

    /**
     * Starts the colour-style transition in state 135: it wraps the event text, copies the start
     * values, derives one step count from the largest distance, and optionally prepares the
     * particle overlay.
     */
    private void startTransition(Effect2 event) {
        String text = event.text;
        int maxWidth = GameCanvas.screenWidth - 40;
        // Wraps the text to the screen width less 40 pixels, using the width of one full-width
        // character as the unit.
        MainMenu.textLines = Drawing.wrapText(text, maxWidth, GameCanvas.font.stringWidth("一"));
        pendingCommand = event;
        this.fadingIn = true;
        this.fadeTargets = event.params;
        this.fadeSteps = new int[3];
        this.bubbleFrame = 0;
        // Tracks the largest start-to-target distance, so that one step count serves all three
        // values.
        int maxDelta = 0;
        for (byte i = 0; i < this.fadeSteps.length; i++) {
            this.fadeSteps[i] = this.fadeTargets[i];
            int delta = Math.abs(this.fadeTargets[i + 3] - this.fadeTargets[i]);
            maxDelta = maxDelta > delta ? maxDelta : delta;
        }
        // number of steps needed to move every value from its start to its target
        int stepCount = maxDelta / this.fadeTargets[6] + 1;
        // Increments are truncated by integer division: for starts 0,0,0, targets 255,100,0 and
        // step size 16, maxDelta 255 gives 16 steps and increments 15, 6 and 0. fadeTargets[6]
        // must be non-zero, or the division above throws.
        this.effectTimers = new int[3];
        for (byte i = 0; i < this.effectTimers.length; i++) {
            this.effectTimers[i] = (this.fadeTargets[i + 3] - this.fadeTargets[i]) / stepCount;
        }
        // A value of 1 at index 9 loads the overlay image and a pool of 50 particles; the pool is
        // created once and reused by later transitions.
        if (this.fadeTargets[9] == 1) {
            if (this.backgroundImage2 == null) {
                this.backgroundImage2 = Drawing.loadImage(this.backgroundImage2, "/ui/lan.png");
            }
            if (this.effects3 == null) {
                this.effects3 = new Effect[50];
                for (byte i = 0; i < this.effects3.length; i++) {
                    this.effects3[i] = new Effect();
                }
            }
        }
        // Records the screen being left before switching to state 135.
        String result = screenState + "@0";
        log.addElement(result);
        screenState = 135;
    }

    /**
     * Sets up a four-card pick: loads the overlay and base images, creates the particle pool if it
     * is absent, resets the cursor and stepCount, logs the current state, and switches to state
     * 136 with an on-screen hint.
     */
    private void startCardFlip(Effect2 event) {
        pendingCommand = event;
        this.fadeTargets = event.params;
        this.backgroundImage2 = Drawing.loadImage(this.backgroundImage2, "/ui/lan.png");
        if (this.effects3 == null) {
            this.effects3 = new Effect[50];
            for (byte i = 0; i < this.effects3.length; i++) {
                this.effects3[i] = new Effect();
            }
        }
        this.cloudImage = Drawing.loadImage(this.cloudImage, "/ui/di.png");
        this.nearestDistance = 4;
        this.talkTarget = 0;
        stepCount = 0;
        String result = screenState + "@0";
        log.addElement(result);
        screenState = 136;
        addLine("按方向键选牌，按确定键翻牌");
    }

    /**
     * Scans for the party member whose id equals the event's targetId; mode 0 grants param with
     * extra, and any other mode revokes param. An empty party leaves member null and changes
     * nothing.
     */
    private void updateMember(Effect2 event) {
        Fighter member = null;
        for (byte i = 0; i < this.inventory.size() && (member = (Fighter) this.inventory.elementAt(i)).id != event.targetId; i++) {}
        if (member != null) {
            if (event.mode == 0) {
                Fighter.grant(member, event.param, event.extra);
            } else {
                Fighter.revoke(member, event.param);
            }
        }
        releaseDialog((Command) event);
        clearAll();
    }

    /**
     * Stores the event value as shadowTarget before closing the event.
     */
    private void setTurnLabel(Command event) {
        this.shadowTarget = ((Effect2) event).value;

        releaseDialog(event);
        clearAll();
    }

    /**
     * Moves the set-aside member whose id equals the event value from questLog to the end of party;
     * the index kept by the break is the one removed. No match leaves both lists unchanged.
     */
    private void moveToHand(Command event) {
        int flagRef;

        flagRef = ((Effect2) event).value;
        int offVsize;
        if ((offVsize = this.questLog.size()) > 0) {
            int i;
            Fighter off = null;
            for (i = 0; i < offVsize; i++) {
                Fighter current;
                if ((current = (Fighter) this.questLog.elementAt(i)).id == flagRef) {
                    off = current;
                    break;
                }
            }
            if (off != null) {
                this.questLog.removeElementAt(i);
                this.inventory.addElement(off);
            }
        }

        releaseDialog(event);
        clearAll();
    }

    /**
     * Does the reverse of moveToHand: moves the matching member from party to the end of questLog,
     * removing it by reference.
     */
    private void moveToDiscard(Command event) {
        int flagRef;

        flagRef = ((Effect2) event).value;

        int size;
        if ((size = this.inventory.size()) > 0) {
            Fighter off = null;
            for (int i = 0; i < size; i++) {
                Fighter current;
                if ((current = (Fighter) this.inventory.elementAt(i)).id == flagRef) {
                    off = current;
                    break;
                }
            }
            if (off != null) {
                this.inventory.removeElement(off);
                this.questLog.addElement(off);
            }
        }

        releaseDialog(event);
        clearAll();
    }

    /**
     * Removes the "*targetId&param&" token from offflag and clears flagged on the first offlight
     * unit that passes the id check.
     */
    private void clearFlagW(Command event) {
        int x;
        int y;

        x = ((Effect2) event).targetId;
        y = ((Effect2) event).param;

        // flags are stored as "*id&value&" tokens
        String temp = "*" + x + "&" + y + "&";
        int idx2;
        if ((idx2 = this.flagCodes.indexOf(temp, 0)) != -1) {
            String left = this.flagCodes.substring(0, idx2);
            int idx3;
            // The token ends where the next '*' starts, or at the end of the string: removing
            // "*3&1&" from "*3&1&*5&2&" cuts indices 0-4 and leaves "*5&2&".
            if ((idx3 = this.flagCodes.indexOf("*", idx2 + 1)) == -1) {
                idx3 = this.flagCodes.length();
            }
            String right = this.flagCodes.substring(idx3, this.flagCodes.length());
            this.flagCodes = left + right;
        }
        for (int i = 0; i < this.cardDefs.length; i++) {
            if (this.cardDefs[i].id == x && this.currentMap == y) {
                this.cardDefs[i].flagged = false;
                break;
            }
        }

        releaseDialog(event);
        clearAll();
    }

    /**
     * Removes the "*value&" token from offvifu and clears marked on the first offlight unit with
     * that id.
     */
    private void clearFlagG(Command event) {
        int x;

        x = ((Effect2) event).value;

        // flags are stored as "*id&" tokens
        String temp = "*" + x + "&";
        int idx2;
        if ((idx2 = this.description.indexOf(temp, 0)) != -1) {
            String left = this.description.substring(0, idx2);
            int idx3;
            // Cuts from the token start through its first '&': removing 7 from "*4&*7&" finds the
            // '&' at index 5 and leaves "*4&".
            idx3 = this.description.indexOf("&", idx2);
            String right = this.description.substring(idx3 + 1, this.description.length());
            this.description = left + right;
        }
        for (int i = 0; i < this.cardDefs.length; i++) {
            if (this.cardDefs[i].id == x) {
                this.cardDefs[i].marked = false;
                break;
            }
        }

        releaseDialog(event);
        clearAll();
    }

    /**
     * Adds the token only when it is absent, so repeated calls keep a single copy. It then flags
     * the first matching offlight unit and passes the id and value to recordEvent.
     */
    private void setFlagW(Command event) {
        int x;
        int y;

        x = ((Effect2) event).targetId;
        y = ((Effect2) event).param;

        String temp = "*" + x + "&" + y + "&";
        if (this.flagCodes.indexOf(temp, 0) == -1) {
            this.flagCodes = this.flagCodes + temp;
        }
        for (int i = 0; i < this.cardDefs.length; i++) {
            if (this.cardDefs[i].id == x && this.currentMap == y) {
                this.cardDefs[i].flagged = true;
                break;
            }
        }

        recordEvent(x, -1, -1, y);

        releaseDialog(event);
        clearAll();
    }

    /**
     * Works like setFlagW on the single-id set offvifu, setting marked on the matching unit.
     */
    private void setFlagG(Command event) {
        int x;

        x = ((Effect2) event).value;

        String temp = "*" + x + "&";
        if (this.description.indexOf(temp) == -1) {
            this.description = this.description + "*" + x + "&";
        }
        for (int i = 0; i < this.cardDefs.length; i++) {
            if (this.cardDefs[i].id == x) {
                this.cardDefs[i].marked = true;
                break;
            }
        }

        releaseDialog(event);
        clearAll();
    }

    /**
     * Adds the event value to knownCards, then drops the currentGroup of every unit in itemList2
     * and offlight. With the groups cleared, refillQueue calls firstUnusedGroup again, which now
     * skips groups whose leading id is known.
     */
    private void clearAllFlags(Command event) {
        int x;

        x = ((Effect2) event).value;

        String temp = "*" + x + "&";
        if (this.knownCards.indexOf(temp) == -1) {
            this.knownCards = this.knownCards + "*" + x + "&";
        }
        int size = this.itemList2.size();
        for (int i = 0; i < size; i++) {
            Actor enemy;
            if ((enemy = (Actor) this.itemList2.elementAt(i)) != null) {
                enemy.currentGroup = null;
            }
        }
        if (this.cardDefs != null) {
            for (int i = 0; i < this.cardDefs.length; i++) {
                if (this.cardDefs[i] != null) {
                    this.cardDefs[i].currentGroup = null;
                }
            }
        }

        releaseDialog(event);
        clearAll();
    }

    /**
     * Sets sideFlag on the event's unit, where value 1 means true and anything else false. When
     * that unit is the hero, the same value goes to every Effect3 in gap.
     */
    private void setSideFlag(Effect2 event) {
        Actor unit = event.unit;
        boolean flag;
        if (event.value == 1) {
            flag = true;
        } else {
            flag = false;
        }
        unit.sideFlag = flag;

        if (unit == this.hero) {
            int effectSize = this.effects2.size();
            for (int i = 0; i < effectSize; i++) {
                Unit effect = (Unit) this.effects2.elementAt(i);
                effect.sideFlag = flag;
            }
        }

        releaseDialog((Command) event);
        clearAll();
    }

    /**
     * Builds an L-shaped list of grid points: first x walks from insCount to subCount at y =
     * delCount, then y walks from delCount to swpCount at x = subCount. Example (2, 5, 4, 3) gives
     * (2,5), (3,5), (4,5), (4,5), (4,4), (4,3).
     */
    private static int[][] linePoints(int insCount, int delCount, int subCount, int swpCount) {
        // The array is sized for both runs including their end points, so the corner (subCount,
        // delCount) appears twice.
        int[][] numArray2 = new int[Math.abs(insCount - subCount) + Math.abs(delCount - swpCount) + 2][2];
        byte i = 0;
        byte k;
        if (subCount > insCount) {
            for (k = 0; k <= subCount - insCount; k++) {
                numArray2[k][0] = insCount + k;
                numArray2[k][1] = delCount;
            }
            i = k;
        } else {
            for (k = 0; k <= insCount - subCount; k++) {
                numArray2[k][0] = insCount - k;
                numArray2[k][1] = delCount;
            }
            i = k;
        }
        byte i2;
        // The second run keeps x at subCount and continues filling from the index where the first
        // run stopped.
        if (swpCount > delCount) {
            for (i2 = 0; i2 <= swpCount - delCount; i2++) {
                numArray2[i][0] = subCount;
                numArray2[i][1] = delCount + i2;
                i++;
            }
        } else {
            for (i2 = 0; i2 <= delCount - swpCount; i2++) {
                numArray2[i][0] = subCount;
                numArray2[i][1] = delCount - i2;
                i++;
            }
        }
        return numArray2;
    }

    /**
     * Centres the camera on mapX and coins in pixels, then clamps each axis so one tile of
     * margin stays at both map edges. With 16-pixel tiles and an 8-tile view 128 pixels wide,
     * mapX 50 gives 50 - 64 = -14, which is raised to 16.
     */
    private void clampCamera() {
        this.camLeft = this.mapX - (tileCols * TileMap.tileWidth) / 2;
        if (this.camLeft < TileMap.tileWidth) {
            this.camLeft = TileMap.tileWidth;
        } else if (this.camLeft > (tileMap.cols * TileMap.tileWidth) - (tileCols * TileMap.tileWidth) - TileMap.tileWidth) {
            this.camLeft = tileMap.cols * TileMap.tileWidth - tileCols * TileMap.tileWidth - TileMap.tileWidth;
        }
        // The vertical focus comes from coins and is centred the same way, using tileRows rows.
        this.camTop = this.mapY - (tileRows * TileMap.tileHeight) / 2;
        if (this.camTop < TileMap.tileHeight) {
            this.camTop = TileMap.tileHeight;
        } else if (this.camTop > (tileMap.rows * TileMap.tileHeight) - (tileRows * TileMap.tileHeight) - TileMap.tileHeight) {
            this.camTop = tileMap.rows * TileMap.tileHeight - tileRows * TileMap.tileHeight - TileMap.tileHeight;
        }
    }

    /**
     * Ends a modal stage: drops the screenshot and resets stepCount, then closes the pending
     * command if there is one, and otherwise closes the screen.
     */
    private void finishStage() {
        this.portraitImage = null;
        stepCount = 0;

        if (pendingCommand != null) {
            releaseDialog(pendingCommand);
            clearAll();
            return;
        }
        closeScreen();
    }

    /**
     * Starts the scrolling play in state 97. A null event logs the current state; otherwise the
     * event becomes pendingCommand. It resets the scroll position and frame and fills birds with
     * randomly placed Countdown objects across the first frame.
     */
    private void beginPlay(Command event, String str) {
        this.rainDrops = null;

        if (event == null) {
            String result = screenState + "@0";
            log.addElement(result);
        } else {
            pendingCommand = event;
        }
        // The animation is built only once; later calls reuse it and ignore str.
        if (this.tipAnim == null) {
            this.tipAnim = new Animation(str);
        }

        this.rainTimer = 0;
        this.rainLevel = 0;

        int height = Animation.frameSize(this.tipAnim, 0, this.rainLevel)[1];
        int width = Animation.frameSize(this.tipAnim, 0, this.rainLevel)[0];

        // frameSize returns the width at index 0 and the height at index 1; effectX is the
        // height minus the width.
        this.effectX = -width + height;
        // One Countdown goes in each five-pixel band of the frame height: a 100-pixel frame gives
        // 20, laid down from the vertically centred top with a random offset inside each band.
        int count = height / 5;
        int y = (GameCanvas.screenHeight - height) / 2;
        this.rainDrops = new Countdown[count];
        for (int i = 0; i < count; i++) {
            this.rainDrops[i] = new Countdown(screen, 2);
            this.rainDrops[i].x = Drawing.nextInt(random, width);
            this.rainDrops[i].y = y + i * 5 + Drawing.nextInt(random, 5);
            // Speed and length are randomised on top of base values of 30 and 15.
            this.rainDrops[i].speed = Drawing.nextInt(random, 10) + 30;
            this.rainDrops[i].length = Drawing.nextInt(random, 10) + 15;
        }

        screenState = 97;
    }

    final Item2 newSprite(int i, int i2) {
        return new Item2(this, i, i2);
    }

    /**
     * The leading '*' and the closing '&' delimit the id, so a search for id 3 never matches a
     * token for 13 or 31.
     */
    final boolean hasFlagW(int i, int i2) {
        String str = "*" + i + "&" + i2 + "&";
        if (this.flagCodes.indexOf(str) == -1) {
            return false;
        }
        return true;
    }

    final boolean hasFlagG(int i) {
        String stringBuffer = "*" + i + "&";
        if (this.description.indexOf(stringBuffer) == -1) {
            return false;
        }
        return true;
    }

    final boolean hasFlagT(int i) {
        String stringBuffer = "*" + i + "&";
        if (this.knownCards.indexOf(stringBuffer) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first inner group whose leading id is not in knownCards. Null or empty input
     * returns null, and the scan also stops with null at the first null or empty group, even if a
     * later group would qualify.
     */
    final Vector firstUnusedGroup(Vector vector) {
        Vector vector2;
        if (vector == null || vector.size() <= 0) {
            return null;
        }
        int size = vector.size();
        for (int i = 0; i < size; i++) {
            if ((vector2 = (Vector) vector.elementAt(i)) == null || vector2.size() <= 0) {
                return null;
            }
            // Each group's first element is an id string; a non-numeric one makes Integer.parseInt
            // throw NumberFormatException.
            if (!hasFlagT(Integer.parseInt((String) vector2.elementAt(0)))) {
                return vector2;
            }
        }
        return null;
    }

    /**
     * Returns an array with unit appended at the end and never writes into the input array, so
     * callers must keep the result. With flag set, a unit whose key is already present is not
     * added and the same array is returned. Null or empty input yields a one-element array.
     */
    static Actor[] appendUnit(Actor[] _persons, Actor unit, boolean flag) {
        if (flag && _persons != null && _persons.length > 0) {
            for (int i = 0; i < _persons.length; i++) {
                if (_persons[i].key == unit.key) {
                    return _persons;
                }
            }
        }
        Actor[] _unit;
        if (_persons == null || _persons.length <= 0) {
            (_unit = new Actor[1])[0] = unit;
            return _unit;
        }
        int length;
        (_unit = new Actor[length = _persons.length + 1])[length - 1] = unit;

        for (int i = 0; i < length - 1; i++) {
            _unit[i] = _persons[i];
        }
        return _unit;
    }

    /**
     * Horizontally, the rectangles pass when one right edge lies strictly inside the other's span,
     * or when one span lies within the other with equal edges allowed; the vertical test applies
     * the same rules to bottom edges. Both tests must pass. For r1 at y 0 with height 10 and r2 at
     * y 5 with height 10, r1's bottom at 10 lies between 5 and 15, so the vertical test passes.
     * Rectangles that only touch at an edge fail.
     */
    static boolean rectsOverlap(int r1x, int r1y, int r1w, int r1h, int r2x, int r2y, int r2w, int r2h) {
        if (!((r1x + r1w <= r2x || r1x + r1w >= r2x + r2w) && (r2x + r2w <= r1x || r2x + r2w >= r1x + r1w) &&
                (r1x < r2x || r1x + r1w > r2x + r2w) && (r2x < r1x || r2x + r2w > r1x + r1w)) &&
                ((r1y + r1h > r2y && r1y + r1h < r2y + r2h) || (r2y + r2h > r1y && r2y + r2h < r1y + r1h) ||
                        (r1y >= r2y && r1y + r1h <= r2y + r2h) || (r2y >= r1y && r2y + r2h <= r1y + r1h))) {
            return true;
        }
        return false;
    }

    /**
     * Searches from index 1 and returns 0 when no entry matches, so an unknown id falls back to
     * kinds[0].
     */
    private static int findIndexById(int id) {
        for (int i = 1; i < itemData.length; i++) {
            if (itemData[i].id == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Looks up the entry for id. A path containing "ani" builds and caches an Animation in
     * panelAnims; any other path loads an image into frameImage. Either way frameImage is returned,
     * and a null entry or empty path returns null.
     */
    private Image loadAnim(int id) {
        KindEntry kind;
        if ((kind = itemData[findIndexById(id)]) != null && kind.path != null && !kind.path.equals("")) {
            if (kind.path.indexOf("ani") != -1) {
                String path = kind.path;
                int which = -1;
                // The first name found, in this order, picks the panelAnims slot 0 to 2; if none is
                // found the slot is -1 and no animation is built.
                String[] sa2 = new String[]{"nan", "nv1", "nv2"};
                for (int i = 0; i < sa2.length; i++) {
                    if (path.indexOf(sa2[i]) != -1) {
                        which = i > 2 ? 3 : i;
                        break;
                    }
                }
                this.selectedSlot = (byte) which;

                if (this.selectedSlot != -1 &&
                        this.panelAnims[this.selectedSlot] == null) {
                    this.panelAnims[this.selectedSlot] = new Animation(kind.path);
                }
            } else {
                this.frameImage = Drawing.loadImage(this.frameImage, kind.path);
            }
            return this.frameImage;
        }
        return null;
    }

    /**
     * When a scene image exists, paints the module list and, unless the state is 31 or an object
     * list is showing, two indicators at y 4 and 19. Otherwise it hands painting to the active
     * main menu, if there is one.
     */
    static void paintTop(Graphics g) {
        if (screenBuffer != null) {
            instance.paintScene(g);
            if (screenState != 31 && instance.currentScene == null) {
                instance.drawIndicator(g, 4, 4, 0);
                instance.drawIndicator(g, 4, 19, 1);
            }
            return;
        }
        if (MainMenu.active != null) {
            MainMenu.active.paintMainMenu(g);
        }
    }

    /**
     * In state 2 with flag set, draws frames 0 and 1 in the two bottom corners and, unless the tab
     * bar is hidden, a centred label slice from digitImages[22]. Otherwise it draws frame 2 on the
     * left when flag is set and frame 3 on the right when flag2 is set.
     */
    static void paintArrows(Graphics g, boolean flag, boolean flag2) {
        if (flag && screenState == 2) {
            Drawing.drawFrame(g, digitImages[20], 0, GameCanvas.screenHeight - 14, 28, 14, 0);
            Drawing.drawFrame(g, digitImages[20], GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 14, 28, 14, 1);
            if (instance != null && !instance.tabBarHidden) {
                short[] sa = new short[]{0, 58, 91, 124, 157};
                // soundLevel indexes slice boundaries in sa, so it must stay between 0 and 3; side
                // 1 cuts x 58 to 91, which is 33 pixels wide. Subtraction binds tighter than >>,
                // so the label's x is (screenWidth - 33) / 2.
                Drawing.drawRegion(g, digitImages[22], sa[soundLevel], 0, sa[soundLevel + 1] - sa[soundLevel], 13, 0, GameCanvas.screenWidth - (sa[soundLevel + 1] - sa[soundLevel]) >> 1, GameCanvas.screenHeight - 14, 0);
                return;
            }
        } else {
            if (flag) {
                Drawing.drawFrame(g, digitImages[20], 0, GameCanvas.screenHeight - 14, 28, 14, 2);
            }
            if (flag2) {
                Drawing.drawFrame(g, digitImages[20], GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 14, 28, 14, 3);
            }
        }
    }

    /**
     * Paints the loading screen over black each frame: a centred title, the progress bar when
     * titleImage is loaded, the wrapped tip lines and the tips string at 10, 20, restoring the
     * caller's colour at the end. Each call also advances the progress, and reaching the end
     * dispatches on howFrame.
     */
    final void paintLoading(Graphics g) {
        int color;
        color = g.getColor();

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int y = GameCanvas.screenHeight / 2 - 20 - (GameCanvas.font.getHeight() * 3) - 10;
        drawText(g, "装载中", GameCanvas.screenWidth - GameCanvas.font.stringWidth("装载中") >> 1, y - GameCanvas.font.getHeight() - 5, 16777215);
        if (titleImage != null) {
            int h = GameCanvas.screenWidth - 165 >> 1;
            int y2 = (GameCanvas.screenHeight >> 1) - 10;
            Drawing.drawRegion(g, titleImage, 0, 3, 165, 15, 0, h, y2, 0);
            // The fill width is capped at 141 pixels, so the bar looks full from progress 141 on
            // while the counter keeps rising.
            Drawing.drawRegion(g, titleImage, 12, 0, screen.loadProgress > 141 ? 141 : screen.loadProgress, 3, 0, h + 12, y2 + 6, 0);
        }
        // Progress grows by 2 per paint, so starting from 0 it passes 166 on the 84th call.
        screen.loadProgress += 2;
        if (screen.loadProgress > 166) {
            // setLoading runs first because it resets the progress and may set state 15; the cases
            // below then override screenState.
            setLoading(true);
            switch (howFrame) {
                case 1:
                    screenState = 2;

                    refillQueue();
                    break;
                case 5:
                    screenState = 21;
                    break;
                case 6:
                    closeScreen();
                    releaseDialog(pendingCommand);
                    clearAll();
                    pendingCommand = null;
                    refillQueue();
                    break;
            }
            howFrame = 0;
            screen.loadProgress = 0;
        }
        if (bonusNames != null) {
            for (int i2 = 0; i2 < bonusNames.length; i2++) {
                drawText(g, bonusNames[i2], GameCanvas.screenWidth - GameCanvas.font.stringWidth(bonusNames[i2]) >> 1, y, 16777215);
                y += GameCanvas.font.getHeight();
            }
        }
        g.drawString(text, 10, 20, 0);
        g.setColor(color);
    }

    /**
     * Clears pending messages. If the hero has groups and none is current, it picks the first
     * group not yet known, then hands the current group to visibleNpcs, clears hero.currentGroup
     * and calls startBattleQueue.
     */
    private void refillQueue() {
        this.messages.removeAllElements();

        if (this.hero.groups != null && this.hero.groups.size() > 0) {
            if (this.hero.currentGroup == null) {
                Actor unit = this.hero;
                Vector vector = firstUnusedGroup(this.hero.groups);
                unit.currentGroup = vector;
            }
            if (this.hero.currentGroup != null && this.hero.currentGroup.size() > 0) {
                this.visibleNpcs = this.hero.currentGroup;
                this.hero.currentGroup = null;
                advanceEvents();
            }
        }
    }

    /**
     * With false, loads the loading image if it is not loaded yet; with true, releases it. Both
     * then enter state 15 and always reset the progress to 0.
     */
    static void setLoading(boolean flag) {
        if (!flag && titleImage == null) {
            titleImage = Drawing.loadImage(titleImage, "/loading.png");
        } else if (flag) {
            titleImage = null;
        }
        // A new random tip is picked only on entry to state 15, so repeated calls during loading
        // keep the same tip lines.
        if (screenState != 15) {
            screenState = 15;
            if (chargeNames != null) {
                String tip = chargeNames[Drawing.nextInt(random, chargeNames.length)];
                int maxWidth = GameCanvas.screenWidth - 10;
                bonusNames = Drawing.wrapText(tip, maxWidth, GameCanvas.font.stringWidth("一"));
            }
        }
        screen.loadProgress = 0;
    }

    /**
     * Opens a message in state 8: clears the menu, sets the fade colour to (200, 0, 0), remembers
     * the current state in noticeId, clears bagsLoaded and resets paging to a single page.
     */
    static void startWithText(String str) {
        musicNames = null;
        menuDepth = 0;
        setFadeColor(200, 0, 0);
        noticeId = screenState;
        screenState = 8;
        musicNames = null;
        bagsLoaded = false;
        noticeText = str;
        page = 1;
        fillStep = 1;
    }

}
