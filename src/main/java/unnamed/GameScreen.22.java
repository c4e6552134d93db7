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
    byte selection = -1;
    private static String tips = "";
    int counter = 0;
    static int frameCount;
    private Image blueImage = null;
    /**
     * Transition parameters taken from the event: indices 0-2 hold start values, 3-5 hold target
     * values, 6 holds the step size and 9 is a flag that requests the particle overlay.
     */
    private int[] effectParams = null;
    private boolean effectActive;
    /**
     * Current values of the three transitioned quantities, seeded from effectParams[0..2].
     */
    private int[] effectValues = null;
    private Effect[] particles = null;
    /**
     * Per-step increment for each of the three values, computed in startTransition.
     */
    private int[] effectSteps = null;
    private Image screenShot = null;
    short posX;
    short posY;
    byte direction;
    boolean[] enabledSlots = {true, true, true, true};
    byte facing;
    private Image baseImage = null;
    int timer = 0;
    private byte spriteSourceIndex = -1;
    private static byte arrowSide = 0;
    boolean paused = false;
    static boolean[] switches;
    BattleScreen stage;
    static GameScreen instance = null;
    static GameCanvas config = null;
    boolean visible;
    int offsetX;
    int offsetY;
    static boolean globalFlag;
    static int[] keyStates = new int[4];
    TileMap map;
    static Image sceneImage;
    static String currentMessage = null;
    static int fadeTargetScreen = -1;
    static boolean redraw = false;
    private static String[] menuItems = null;
    int cardCount;
    private int cardCursor;
    private static int menuIndex = 0;
    static int tickCount = 0;
    static Random s_rand = new Random();
    /**
     * View size in tiles, which clampCamera uses to centre and bound the camera.
     */
    private static int totalTilesX = 8;
    private static int totalTilesY = 9;
    static int score = 0;
    int currentX;
    int coins;
    /**
     * Top-left corner of the camera in pixels, kept at least one tile inside every map edge.
     */
    private int camLeft;
    private int camTop;
    static int screenState = 0;
    Vector messages;
    Fighter[] members;
    private Image animFrame;
    static Image[] uiImages = null;
    int actionIndex;
    /**
     * Lookup table searched by findIndexById; index 0 is the fallback entry returned for unknown
     * ids.
     */
    static KindEntry[] kinds = null;
    Vector offV;
    Vector party;
    /**
     * Receives a "state@0" string each time a modal screen replaces screenState.
     */
    static Vector log = new Vector();
    Actor[] offlight;
    Vector battleLog;
    private Vector eventQueue2;
    static Command currentBot = null;
    Unit hero;
    static int modalPhase = 0;
    int flagC;
    /**
     * Set of "*id&" tokens; a group whose leading id is listed here is skipped by
     * firstUnusedGroup.
     */
    String knownCards;
    /**
     * Set of "*id&" tokens, edited by setFlagG and clearFlagG and queried by hasFlagG.
     */
    String offvifu;
    /**
     * Set of "*id&value&" tokens, edited by setFlagW and clearFlagW and queried by hasFlagW.
     */
    String offflag;
    static boolean F_OK = false;
    int playerTurn;
    Vector gap;
    private int scrollRange;
    private Animation carecar;
    Animation[] animTexts;
    private int scrollOffset;
    private int frameIndex;
    private Countdown[] birds;
    private static String[] loadingTipLines = null;
    int effectTick;
    static String[] MessageFlag = null;
    static int pageCount = 1;
    private static int currentPage = 1;
    /**
     * Chooses what paintLoading does once the progress passes its end: 1, 5 and 6 have actions,
     * and the value is reset to 0 afterwards.
     */
    static int MenuID = 0;
    private static Image LOADIMG;

    /**
     * Applies PartyMember.recover to every active party member, then closes the event like the
     * other handlers.
     */
    private void recoverParty(Command event) {
        for (byte i = 0; i < this.party.size(); i++) {
            Fighter member = (Fighter) this.party.elementAt(i);
            Fighter.recover(member);
        }
        releaseDialog(event);
        clearAll();
    }

    private void damageParty(Effect2 event) {
        for (byte i = 0; i < this.party.size(); i++) {
            Fighter member = (Fighter) this.party.elementAt(i);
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
        currentBot = event;
        this.effectActive = true;
        this.effectParams = event.params;
        this.effectValues = new int[3];
        this.effectTick = 0;
        // Tracks the largest start-to-target distance, so that one step count serves all three
        // values.
        int maxDelta = 0;
        for (byte i = 0; i < this.effectValues.length; i++) {
            this.effectValues[i] = this.effectParams[i];
            int delta = Math.abs(this.effectParams[i + 3] - this.effectParams[i]);
            maxDelta = maxDelta > delta ? maxDelta : delta;
        }
        // number of steps needed to move every value from its start to its target
        int stepCount = maxDelta / this.effectParams[6] + 1;
        // Increments are truncated by integer division: for starts 0,0,0, targets 255,100,0 and
        // step size 16, maxDelta 255 gives 16 steps and increments 15, 6 and 0. effectParams[6]
        // must be non-zero, or the division above throws.
        this.effectSteps = new int[3];
        for (byte i = 0; i < this.effectSteps.length; i++) {
            this.effectSteps[i] = (this.effectParams[i + 3] - this.effectParams[i]) / stepCount;
        }
        // A value of 1 at index 9 loads the overlay image and a pool of 50 particles; the pool is
        // created once and reused by later transitions.
        if (this.effectParams[9] == 1) {
            if (this.blueImage == null) {
                this.blueImage = Drawing.loadImage(this.blueImage, "/ui/lan.png");
            }
            if (this.particles == null) {
                this.particles = new Effect[50];
                for (byte i = 0; i < this.particles.length; i++) {
                    this.particles[i] = new Effect();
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
     * is absent, resets the cursor and modalPhase, logs the current state, and switches to state
     * 136 with an on-screen hint.
     */
    private void startCardFlip(Effect2 event) {
        currentBot = event;
        this.effectParams = event.params;
        this.blueImage = Drawing.loadImage(this.blueImage, "/ui/lan.png");
        if (this.particles == null) {
            this.particles = new Effect[50];
            for (byte i = 0; i < this.particles.length; i++) {
                this.particles[i] = new Effect();
            }
        }
        this.baseImage = Drawing.loadImage(this.baseImage, "/ui/di.png");
        this.cardCount = 4;
        this.cardCursor = 0;
        modalPhase = 0;
        String result = screenState + "@0";
        log.addElement(result);
        screenState = 136;
        showHint("按方向键选牌，按确定键翻牌");
    }

    /**
     * Scans for the party member whose id equals the event's targetId; mode 0 grants param with
     * extra, and any other mode revokes param. An empty party leaves member null and changes
     * nothing.
     */
    private void updateMember(Effect2 event) {
        Fighter member = null;
        for (byte i = 0; i < this.party.size() && (member = (Fighter) this.party.elementAt(i)).id != event.targetId; i++) {}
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
     * Stores the event value as playerTurn before closing the event.
     */
    private void setTurnLabel(Command event) {
        this.playerTurn = ((Effect2) event).value;

        releaseDialog(event);
        clearAll();
    }

    /**
     * Moves the set-aside member whose id equals the event value from offV to the end of party;
     * the index kept by the break is the one removed. No match leaves both lists unchanged.
     */
    private void moveToHand(Command event) {
        int flagRef;

        flagRef = ((Effect2) event).value;
        int offVsize;
        if ((offVsize = this.offV.size()) > 0) {
            int i;
            Fighter off = null;
            for (i = 0; i < offVsize; i++) {
                Fighter current;
                if ((current = (Fighter) this.offV.elementAt(i)).id == flagRef) {
                    off = current;
                    break;
                }
            }
            if (off != null) {
                this.offV.removeElementAt(i);
                this.party.addElement(off);
            }
        }

        releaseDialog(event);
        clearAll();
    }

    /**
     * Does the reverse of moveToHand: moves the matching member from party to the end of offV,
     * removing it by reference.
     */
    private void moveToDiscard(Command event) {
        int flagRef;

        flagRef = ((Effect2) event).value;

        int size;
        if ((size = this.party.size()) > 0) {
            Fighter off = null;
            for (int i = 0; i < size; i++) {
                Fighter current;
                if ((current = (Fighter) this.party.elementAt(i)).id == flagRef) {
                    off = current;
                    break;
                }
            }
            if (off != null) {
                this.party.removeElement(off);
                this.offV.addElement(off);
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
        if ((idx2 = this.offflag.indexOf(temp, 0)) != -1) {
            String left = this.offflag.substring(0, idx2);
            int idx3;
            // The token ends where the next '*' starts, or at the end of the string: removing
            // "*3&1&" from "*3&1&*5&2&" cuts indices 0-4 and leaves "*5&2&".
            if ((idx3 = this.offflag.indexOf("*", idx2 + 1)) == -1) {
                idx3 = this.offflag.length();
            }
            String right = this.offflag.substring(idx3, this.offflag.length());
            this.offflag = left + right;
        }
        for (int i = 0; i < this.offlight.length; i++) {
            if (this.offlight[i].id == x && this.flagC == y) {
                this.offlight[i].flagged = false;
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
        if ((idx2 = this.offvifu.indexOf(temp, 0)) != -1) {
            String left = this.offvifu.substring(0, idx2);
            int idx3;
            // Cuts from the token start through its first '&': removing 7 from "*4&*7&" finds the
            // '&' at index 5 and leaves "*4&".
            idx3 = this.offvifu.indexOf("&", idx2);
            String right = this.offvifu.substring(idx3 + 1, this.offvifu.length());
            this.offvifu = left + right;
        }
        for (int i = 0; i < this.offlight.length; i++) {
            if (this.offlight[i].id == x) {
                this.offlight[i].marked = false;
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
        if (this.offflag.indexOf(temp, 0) == -1) {
            this.offflag = this.offflag + temp;
        }
        for (int i = 0; i < this.offlight.length; i++) {
            if (this.offlight[i].id == x && this.flagC == y) {
                this.offlight[i].flagged = true;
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
        if (this.offvifu.indexOf(temp) == -1) {
            this.offvifu = this.offvifu + "*" + x + "&";
        }
        for (int i = 0; i < this.offlight.length; i++) {
            if (this.offlight[i].id == x) {
                this.offlight[i].marked = true;
                break;
            }
        }

        releaseDialog(event);
        clearAll();
    }

    /**
     * Adds the event value to knownCards, then drops the currentGroup of every unit in battleLog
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
        int size = this.battleLog.size();
        for (int i = 0; i < size; i++) {
            Actor enemy;
            if ((enemy = (Actor) this.battleLog.elementAt(i)) != null) {
                enemy.currentGroup = null;
            }
        }
        if (this.offlight != null) {
            for (int i = 0; i < this.offlight.length; i++) {
                if (this.offlight[i] != null) {
                    this.offlight[i].currentGroup = null;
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
            int effectSize = this.gap.size();
            for (int i = 0; i < effectSize; i++) {
                Unit effect = (Unit) this.gap.elementAt(i);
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
     * Centres the camera on currentX and coins in pixels, then clamps each axis so one tile of
     * margin stays at both map edges. With 16-pixel tiles and an 8-tile view 128 pixels wide,
     * currentX 50 gives 50 - 64 = -14, which is raised to 16.
     */
    private void clampCamera() {
        this.camLeft = this.currentX - (totalTilesX * TileMap.tileWidth) / 2;
        if (this.camLeft < TileMap.tileWidth) {
            this.camLeft = TileMap.tileWidth;
        } else if (this.camLeft > (map.cols * TileMap.tileWidth) - (totalTilesX * TileMap.tileWidth) - TileMap.tileWidth) {
            this.camLeft = map.cols * TileMap.tileWidth - totalTilesX * TileMap.tileWidth - TileMap.tileWidth;
        }
        // The vertical focus comes from coins and is centred the same way, using totalTilesY rows.
        this.camTop = this.coins - (totalTilesY * TileMap.tileHeight) / 2;
        if (this.camTop < TileMap.tileHeight) {
            this.camTop = TileMap.tileHeight;
        } else if (this.camTop > (map.rows * TileMap.tileHeight) - (totalTilesY * TileMap.tileHeight) - TileMap.tileHeight) {
            this.camTop = map.rows * TileMap.tileHeight - totalTilesY * TileMap.tileHeight - TileMap.tileHeight;
        }
    }

    /**
     * Ends a modal stage: drops the screenshot and resets modalPhase, then closes the pending
     * command if there is one, and otherwise closes the screen.
     */
    private void finishStage() {
        this.screenShot = null;
        modalPhase = 0;

        if (currentBot != null) {
            releaseDialog(currentBot);
            clearAll();
            return;
        }
        closeScreen();
    }

    /**
     * Starts the scrolling play in state 97. A null event logs the current state; otherwise the
     * event becomes currentBot. It resets the scroll position and frame and fills birds with
     * randomly placed Countdown objects across the first frame.
     */
    private void beginPlay(Command event, String str) {
        this.birds = null;

        if (event == null) {
            String result = screenState + "@0";
            log.addElement(result);
        } else {
            currentBot = event;
        }
        // The animation is built only once; later calls reuse it and ignore str.
        if (this.carecar == null) {
            this.carecar = new Animation(str);
        }

        this.scrollOffset = 0;
        this.frameIndex = 0;

        int height = Animation.frameSize(this.carecar, 0, this.frameIndex)[1];
        int width = Animation.frameSize(this.carecar, 0, this.frameIndex)[0];

        // frameSize returns the width at index 0 and the height at index 1; scrollRange is the
        // height minus the width.
        this.scrollRange = -width + height;
        // One Countdown goes in each five-pixel band of the frame height: a 100-pixel frame gives
        // 20, laid down from the vertically centred top with a random offset inside each band.
        int count = height / 5;
        int y = (GameCanvas.screenHeight - height) / 2;
        this.birds = new Countdown[count];
        for (int i = 0; i < count; i++) {
            this.birds[i] = new Countdown(config, 2);
            this.birds[i].x = Drawing.nextInt(s_rand, width);
            this.birds[i].y = y + i * 5 + Drawing.nextInt(s_rand, 5);
            // Speed and length are randomised on top of base values of 30 and 15.
            this.birds[i].speed = Drawing.nextInt(s_rand, 10) + 30;
            this.birds[i].length = Drawing.nextInt(s_rand, 10) + 15;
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
        if (this.offflag.indexOf(str) == -1) {
            return false;
        }
        return true;
    }

    final boolean hasFlagG(int i) {
        String stringBuffer = "*" + i + "&";
        if (this.offvifu.indexOf(stringBuffer) == -1) {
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
        for (int i = 1; i < kinds.length; i++) {
            if (kinds[i].id == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Looks up the entry for id. A path containing "ani" builds and caches an Animation in
     * animTexts; any other path loads an image into animFrame. Either way animFrame is returned,
     * and a null entry or empty path returns null.
     */
    private Image loadAnim(int id) {
        KindEntry kind;
        if ((kind = kinds[findIndexById(id)]) != null && kind.path != null && !kind.path.equals("")) {
            if (kind.path.indexOf("ani") != -1) {
                String path = kind.path;
                int which = -1;
                // The first name found, in this order, picks the animTexts slot 0 to 2; if none is
                // found the slot is -1 and no animation is built.
                String[] sa2 = new String[]{"nan", "nv1", "nv2"};
                for (int i = 0; i < sa2.length; i++) {
                    if (path.indexOf(sa2[i]) != -1) {
                        which = i > 2 ? 3 : i;
                        break;
                    }
                }
                this.spriteSourceIndex = (byte) which;

                if (this.spriteSourceIndex != -1 &&
                        this.animTexts[this.spriteSourceIndex] == null) {
                    this.animTexts[this.spriteSourceIndex] = new Animation(kind.path);
                }
            } else {
                this.animFrame = Drawing.loadImage(this.animFrame, kind.path);
            }
            return this.animFrame;
        }
        return null;
    }

    /**
     * When a scene image exists, paints the module list and, unless the state is 31 or an object
     * list is showing, two indicators at y 4 and 19. Otherwise it hands painting to the active
     * main menu, if there is one.
     */
    static void paintTop(Graphics g) {
        if (sceneImage != null) {
            instance.paintModuleList(g);
            if (screenState != 31 && instance.paintObjectList == null) {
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
     * bar is hidden, a centred label slice from uiImages[22]. Otherwise it draws frame 2 on the
     * left when flag is set and frame 3 on the right when flag2 is set.
     */
    static void paintArrows(Graphics g, boolean flag, boolean flag2) {
        if (flag && screenState == 2) {
            Drawing.drawFrame(g, uiImages[20], 0, GameCanvas.screenHeight - 14, 28, 14, 0);
            Drawing.drawFrame(g, uiImages[20], GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 14, 28, 14, 1);
            if (instance != null && !instance.tabBarHidden) {
                short[] sa = new short[]{0, 58, 91, 124, 157};
                // arrowSide indexes slice boundaries in sa, so it must stay between 0 and 3; side
                // 1 cuts x 58 to 91, which is 33 pixels wide. Subtraction binds tighter than >>,
                // so the label's x is (screenWidth - 33) / 2.
                Drawing.drawRegion(g, uiImages[22], sa[arrowSide], 0, sa[arrowSide + 1] - sa[arrowSide], 13, 0, GameCanvas.screenWidth - (sa[arrowSide + 1] - sa[arrowSide]) >> 1, GameCanvas.screenHeight - 14, 0);
                return;
            }
        } else {
            if (flag) {
                Drawing.drawFrame(g, uiImages[20], 0, GameCanvas.screenHeight - 14, 28, 14, 2);
            }
            if (flag2) {
                Drawing.drawFrame(g, uiImages[20], GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 14, 28, 14, 3);
            }
        }
    }

    /**
     * Paints the loading screen over black each frame: a centred title, the progress bar when
     * LOADIMG is loaded, the wrapped tip lines and the tips string at 10, 20, restoring the
     * caller's colour at the end. Each call also advances the progress, and reaching the end
     * dispatches on MenuID.
     */
    final void paintLoading(Graphics g) {
        int color;
        color = g.getColor();

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int y = GameCanvas.screenHeight / 2 - 20 - (GameCanvas.font.getHeight() * 3) - 10;
        drawText(g, "装载中", GameCanvas.screenWidth - GameCanvas.font.stringWidth("装载中") >> 1, y - GameCanvas.font.getHeight() - 5, 16777215);
        if (LOADIMG != null) {
            int h = GameCanvas.screenWidth - 165 >> 1;
            int y2 = (GameCanvas.screenHeight >> 1) - 10;
            Drawing.drawRegion(g, LOADIMG, 0, 3, 165, 15, 0, h, y2, 0);
            // The fill width is capped at 141 pixels, so the bar looks full from progress 141 on
            // while the counter keeps rising.
            Drawing.drawRegion(g, LOADIMG, 12, 0, config.loadProgress > 141 ? 141 : config.loadProgress, 3, 0, h + 12, y2 + 6, 0);
        }
        // Progress grows by 2 per paint, so starting from 0 it passes 166 on the 84th call.
        config.loadProgress += 2;
        if (config.loadProgress > 166) {
            // setLoading runs first because it resets the progress and may set state 15; the cases
            // below then override screenState.
            setLoading(true);
            switch (MenuID) {
                case 1:
                    screenState = 2;

                    refillQueue();
                    break;
                case 5:
                    screenState = 21;
                    break;
                case 6:
                    closeScreen();
                    releaseDialog(currentBot);
                    clearAll();
                    currentBot = null;
                    refillQueue();
                    break;
            }
            MenuID = 0;
            config.loadProgress = 0;
        }
        if (loadingTipLines != null) {
            for (int i2 = 0; i2 < loadingTipLines.length; i2++) {
                drawText(g, loadingTipLines[i2], GameCanvas.screenWidth - GameCanvas.font.stringWidth(loadingTipLines[i2]) >> 1, y, 16777215);
                y += GameCanvas.font.getHeight();
            }
        }
        g.drawString(tips, 10, 20, 0);
        g.setColor(color);
    }

    /**
     * Clears pending messages. If the hero has groups and none is current, it picks the first
     * group not yet known, then hands the current group to eventQueue2, clears hero.currentGroup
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
                this.eventQueue2 = this.hero.currentGroup;
                this.hero.currentGroup = null;
                startBattleQueue();
            }
        }
    }

    /**
     * With false, loads the loading image if it is not loaded yet; with true, releases it. Both
     * then enter state 15 and always reset the progress to 0.
     */
    static void setLoading(boolean flag) {
        if (!flag && LOADIMG == null) {
            LOADIMG = Drawing.loadImage(LOADIMG, "/loading.png");
        } else if (flag) {
            LOADIMG = null;
        }
        // A new random tip is picked only on entry to state 15, so repeated calls during loading
        // keep the same tip lines.
        if (screenState != 15) {
            screenState = 15;
            if (MessageFlag != null) {
                String tip = MessageFlag[Drawing.nextInt(s_rand, MessageFlag.length)];
                int maxWidth = GameCanvas.screenWidth - 10;
                loadingTipLines = Drawing.wrapText(tip, maxWidth, GameCanvas.font.stringWidth("一"));
            }
        }
        config.loadProgress = 0;
    }

    /**
     * Opens a message in state 8: clears the menu, sets the fade colour to (200, 0, 0), remembers
     * the current state in fadeTargetScreen, clears F_OK and resets paging to a single page.
     */
    static void startWithText(String str) {
        menuItems = null;
        menuIndex = 0;
        setFadeColor(200, 0, 0);
        fadeTargetScreen = screenState;
        screenState = 8;
        menuItems = null;
        F_OK = false;
        currentMessage = str;
        pageCount = 1;
        currentPage = 1;
    }

}
