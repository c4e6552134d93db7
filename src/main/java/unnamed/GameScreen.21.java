/*
 * Runs the field and story screen of a game by turning scripted commands into changes of state.
 * processMessage reads a command's numeric type and dispatches on it. A quick command makes its
 * change, then calls releaseDialog and clearAll so the script moves on. A command that lasts
 * over several frames records itself in pendingCommand, moves screenState to a new code and returns,
 * leaving the rest to the per-state logic. Commands started with no command object, outside a
 * script, push the current screenState onto log as "state@0" so the screen can be restored.
 * Money, reputation, speed, flags and the state fields are static or instance fields shared by
 * every branch.
 */
package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen
{
    /**
     * Dispatches a single command on param.type. Branches that finish at once call releaseDialog
     * then clearAll. Lasting branches store the command in pendingCommand and set screenState.
     * Several branches hand off to a handler method. Types with no case,
     * such as 17 or 18, fall to default and do nothing: the command is neither finished nor
     * recorded.
     */
    private void processMessage(Command param) {
        switch (param.type) {
            case 0: {
                // Dialogue line: stores the notice as the current event, turns the speaker if
                // asked, then shows the text with the speaker's face and frame settings.
                Caption notice = (Caption) param;
                Actor speaker = ((Caption) param).speaker;
                GameScreen self = this;
                pendingCommand = notice;
                self.heroTag = speaker;
                // Two trailing spaces are appended to every dialogue text before display.
                String text = new StringBuffer().append(notice.text).append("  ").toString();
                // Only a speaker other than the hero is turned, using directionTo from the hero,
                // and its facing is refreshed. The hero itself never turns here.
                if (notice.faceSpeaker) {
                    Unit counter = (Unit) speaker;
                    if (counter != self.hero) {
                        counter.direction = directionTo(self.hero, counter);
                        Unit.updateFacing(counter);
                    }
                }
                self.snowing = notice.showFace;
                self.effectsPaused = notice.showFrame;
                // The notice's key code is kept in mapFrame for the state that waits on this
                // line.
                self.mapFrame = notice.keyCode;
                self.showNpcText(text, speaker, false);
                return;
            }
            case 1: {
                Command cur = param;
                GameScreen self = this;
                pendingCommand = cur;
                // Wait command: resets the tick counter and enters state 5 with waiting set. The
                // command stays current until that state ends it.
                self.camRight = 0;
                screenState = 5;
                self.walking = true;
                return;
            }
            case 2: {
                // Enters state 6 with this command current and changes nothing else.
                pendingCommand = param;
                screenState = 6;
                return;
            }
            case 3: {
                // Move command: sets state 1, builds a tile path for the actor and starts it on
                // its first waypoint.
                MoveCommand cur = (MoveCommand) param;
                GameScreen self = this;
                screenState = 1;
                Unit unit = (Unit) cur.actor;
                unit.passThrough = cur.passThrough;
                int toX;
                int toY;
                // The goal is the command's own target unless toPlayer is set, in which case it is
                // the player's current position.
                if (!cur.toPlayer) {
                    toX = cur.targetX;
                    toY = cur.targetY;
                } else {
                    toX = self.mapX;
                    toY = self.mapY;
                }
                // Positions are snapped and divided by the tile size to get tile indices. A
                // passThrough unit gets a straight line from linePoints. Any other unit gets a
                // route from the PathFinder built for this screen and unit. For example, with
                // 16-pixel tiles, x = 50 snapped to 48 becomes tile 3.
                PathFinder finder = new PathFinder(self, unit);
                Unit.setPath(unit, unit.passThrough
                        ? linePoints(alignX(unit.x) / TileMap.tileWidth, alignY(unit.y) / TileMap.tileHeight,
                                alignX(toX) / TileMap.tileWidth, alignY(toY) / TileMap.tileHeight)
                        : finder.findPath(alignX(unit.x) / TileMap.tileWidth, alignY(unit.y) / TileMap.tileHeight,
                                alignX(toX) / TileMap.tileWidth, alignY(toY) / TileMap.tileHeight), unit.passThrough);
                // Waypoints are strings in "x&y" tile form. Only the first one is removed and
                // applied here, and later ones stay in unit.waypoints.
                if (unit.waypoints != null && unit.waypoints.size() > 0) {
                    String pos = (String) unit.waypoints.elementAt(0);
                    unit.waypoints.removeElementAt(0);
                    int separator = pos.indexOf("&");
                    String posX = pos.substring(0, separator);
                    String posY = pos.substring(separator + 1, pos.length());
                    // Tile indices become pixels. For "3&5" with 16-pixel tiles the unit is sent
                    // to (48, 80).
                    int targetX = Integer.parseInt(posX) * TileMap.tileWidth;
                    int targetY = Integer.parseInt(posY) * TileMap.tileHeight;
                    boolean callback = cur.callback;
                    int animationId = cur.animationId;
                    int delay = self.baseDelay * battleRates;
                    // The pre-move action is saved only when the unit is not already in action 3
                    // or 2. This way a chained move keeps the action the unit had before moving
                    // started.
                    if (unit.action != 3 && unit.action != 2) {
                        unit.previousAction = unit.action;
                    }
                    unit.callback = callback;
                    Unit.moveTo(unit, targetX, targetY);
                    unit.action = 3;
                    // The command is stored on the unit rather than finished, so the move ends it
                    // later from the unit's side.
                    unit.moveDelay = delay;
                    unit.command = cur;
                    unit.animationId = animationId;
                    return;
                }
                // An empty or null path means no movement. The unit's passThrough flag is cleared,
                // it is re-placed where it stands and the command completes at once.
                unit.passThrough = false;
                self.recordEvent(unit.id, unit.x, unit.y, self.currentMap);
                releaseDialog(cur);
                self.clearAll();
                return;
            }
            case 4: {
                // Map change. Earlier popups are discarded, the current state is pushed so it can
                // be restored after loading, and howFrame starts at 6.
                MapChangeCommand cur = (MapChangeCommand) param;
                GameScreen self = this;
                if (pendingMessages != null) {
                    self.pendingMessages.removeAllElements();
                    self.scrollStep = 0;
                    self.scrollMax = 0;
                }
                soundLevel = (byte) Drawing.randomInt(random, 4);
                String text = new StringBuffer().append(screenState).append("@0").toString();
                log.addElement(text);
                setLoading(false);
                howFrame = 6;
                int targetMap = cur.mapId;
                int direction = cur.direction;
                int x = cur.x;
                int y = cur.y;
                // Entering map 30 saves the current map, snapped position and hero direction. The
                // check uses the old currentMap, since the map has not changed yet.
                if (targetMap == 30) {
                    self.moveBounds[0] = self.currentMap;
                    self.moveBounds[1] = alignX(self.mapX);
                    self.moveBounds[2] = alignY(self.mapY);
                    self.moveBounds[3] = self.hero.direction;
                }
                self.state = -1;
                // While on map 30, any map change returns to the spot saved in moveBounds,
                // whatever target the command names. From any other map the command's target,
                // position and direction are used.
                if (self.currentMap == 30) {
                    self.loadMap(self.moveBounds[0], self.moveBounds[1], self.moveBounds[2], self.moveBounds[3]);
                } else {
                    self.loadMap(targetMap, x, y, direction);
                }
                // The hero is synced to mapX and mapY once the new map has loaded. The
                // command becomes current only after loading.
                self.hero.x = self.mapX;
                self.hero.y = self.mapY;
                pendingCommand = cur;
                return;
            }
            case 5: {
                // Type 5 shows the notice's text through showText, passing the command along with
                // it.
                queueDialog(((Caption) param).text, param);
                return;
            }
            case 6: {
                // Camera pan to a hotspot, handled in state 9.
                int x = ((Hotspot) param).x;
                int y = ((Hotspot) param).y;
                Command cur = param;
                GameScreen self = this;
                // Called with no command: the state is pushed and the pan speed comes from
                // baseDelay * battleRates.
                if (cur == null) {
                    String text = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(text);
                    self.npcTimer = self.baseDelay * battleRates;
                } else {
                    pendingCommand = cur;
                    // A scripted pan uses its own duration, and zero falls back to the base speed.
                    // For example, baseDelay 4 and battleRates 1 give a duration of 4.
                    self.npcTimer = ((Hotspot) cur).duration;
                    if (self.npcTimer == 0) {
                        self.npcTimer = self.baseDelay * battleRates;
                    }
                }
                // With followHero set the target is the hero's current position, otherwise it is
                // the hotspot's x and y.
                if (cur != null && ((Hotspot) cur).followHero) {
                    self.camLeft = self.hero.x;
                    self.camTop = self.hero.y;
                } else {
                    self.camLeft = x;
                    self.camTop = y;
                }
                screenState = 9;
                return;
            }
            case 7: {
                EffectCommand cur = (EffectCommand) param;
                handleAction(cur);
                return;
            }
            case 8: {
                // Turns screen shake on with the offset at zero. A scripted command is finished
                // first, so the script goes on while the screen shakes.
                Command cur = param;
                GameScreen self = this;
                if (cur != null) {
                    releaseDialog(cur);
                    self.clearAll();
                }
                self.nearestDistance = 0;
                self.talkTarget = 0;
                self.chatOpen = true;
                return;
            }
            case 9: {
                // Turns shaking off and zeroes the offset. Type 103 does the same with no null
                // check.
                Command cur = param;
                GameScreen self = this;
                if (cur != null) {
                    releaseDialog(cur);
                    self.clearAll();
                }
                self.nearestDistance = 0;
                self.talkTarget = 0;
                self.chatOpen = false;
                return;
            }
            case 10: {
                // Enters effect state 10 for 15 ticks. With no command the state is pushed and
                // npcTimer is reset. A scripted call only records the command.
                Command cur = param;
                GameScreen self = this;
                if (cur == null) {
                    String text = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(text);
                    self.npcTimer = self.baseDelay * battleRates;
                } else {
                    pendingCommand = cur;
                }
                self.heroFrame = 15;
                screenState = 10;
                return;
            }
            case 11: {
                onCommand11(param);
                return;
            }
            case 12: {
                Command cur = param;
                // Choice dialog built from the command's question and options.
                GameScreen self = this;
                String arg = ((Dialog) cur).question;
                String[] options = ((Dialog) cur).options;
                if (cur != null) {
                    pendingCommand = cur;
                } else if ((cur == null) && screenState != 12) {
                    String text = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(text);
                }
                // The old question, menu and options are cleared before setTextWindow runs, and
                // the new question and options are set after it. The cursor starts on the first
                // option.
                noticeText = null;
                musicNames = null;
                self.inputChoices = null;
                setFadeColor(0, 0, 200);
                noticeText = arg;
                self.inputChoices = options;
                self.inputIndex = 0;
                screenState = 12;
                return;
            }
            case 13: {
                Command cur = param;
                // Sets the actor's life to the command's value and finishes the command. It then
                // calls startPage directly with a new type-15 command of value 30 for the same
                // unit, without going through the script queue.
                int durability = ((Effect2) cur).value;
                Actor monster = ((Effect2) cur).actor;
                Unit.setLife((Unit) monster, durability);
                releaseDialog(cur);
                startPage((Command) new Effect2(15, 30, (Unit) monster));
                return;
            }
            case 14: {
                applyPage(param);
                return;
            }
            case 15: {
                startPage(param);
                return;
            }
            case 16: {
                showMessage(param);
                return;
            }
            case 19: {
                Effect2 cur = (Effect2) param;
                GameScreen self = this;
                // Scripted calls pass a delay of 60 to Resources.begin, while direct calls pass -1
                // and push the current state. The map is reset first, and state 1 is both set and
                // passed as the state to return to.
                int arg = cur.value;
                int delay = -1;
                if (cur == null) {
                    String text = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(text);
                } else {
                    pendingCommand = cur;
                    delay = 60;
                }
                self.tileMap.reset();
                screenState = 1;
                Resources.begin(self, arg, self.currentMap, 0, delay, screenState);
                return;
            }
            case 20: {
                giveItem((Effect2) param);
                return;
            }
            case 21: {
                addTask((Effect2) param);
                return;
            }
            case 22: {
                setPage((Effect2) param);
                return;
            }
            case 24: {
                enterScene(param);
                return;
            }
            case 25: {
                loseItem((Effect2) param);
                return;
            }
            case 26: {
                removeItem((Effect2) param);
                return;
            }
            case 28: {
                Command cur = param;
                // Opens an Input in mode 74. A direct call pushes the state unless states 74 or 75
                // are already active.
                GameScreen self = this;
                if (cur != null) {
                    pendingCommand = cur;
                } else if ((cur == null) && (screenState != 74) && (screenState != 75)) {
                    String text = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(text);
                }
                self.subScreen = new Selection(self, screen, 74);
                screenState = 74;
                return;
            }
            case 30: {
                finishTask((Effect2) param);
                return;
            }
            case 31: {
                Effect2 cur = (Effect2) param;
                // Applies a signed silver change to both money and lastTime, finishes, and then
                // reports a loss or a gain. For 0 no message text is built.
                int gold = cur.value;
                startTime += (long) gold;
                lastTime += (long) gold;
                releaseDialog((Command) cur);
                String text = null;
                if (gold < 0) {
                    text = new StringBuffer().append("失去").append(-gold).append("银两!").toString();
                } else if (gold > 0) {
                    text = new StringBuffer().append("得到").append(gold).append("银两!").toString();
                }
                Caption notice;
                queueDialog((notice = new Caption(7, text, null)).text, notice);
                return;
            }
            case 33:
            case 34: {
                // Both end types set endMode 1 and next screen 21, then switch screens through
                // config.
                int type = param.type;
                screen.endMode = 1;
                switch (type) {
                    case 33:
                        screen.nextScreen = 21;
                        break;
                    case 34:
                        screen.nextScreen = 21;
                        break;
                    default:
                        break;
                }
                screen.changeScreen();
                return;
            }
            case 35: {
                Effect2 cur = (Effect2) param;
                GameScreen self = this;
                // Starts a cutscene by its scene id and stores the command's two coordinates as
                // the cutscene origin. The command stays current.
                int arg = cur.first;
                int arg1 = cur.second;
                self.effectX = arg;
                self.effectY = arg1;
                pendingCommand = cur;
                int kind = cur.kind;
                CutscenePlayer.start(self, cur.sceneId);
                return;
            }
            case 36: {
                Effect2 cur = (Effect2) param;
                GameScreen self = this;
                // Appends the member to the end of the party, announces the join with memberName,
                // then finishes.
                Fighter member = cur.member;
                self.inventory.addElement(member);
                Caption notice;
                queueDialog((notice = new Caption(7, new StringBuffer().append(self.describeUnit(member, true)).append("加入队伍!").toString(), null)).text, notice);
                releaseDialog((Command) cur);
                return;
            }
            case 37: {
                findQuest((Effect2) param);
                return;
            }
            case 38: {
                restoreUnits((Effect2) param);
                return;
            }
            case 39: {
                applyCountCondition((Effect2) param);
                return;
            }
            case 40: {
                refreshAndContinue(param);
                return;
            }
            case 41: {
                setState((Effect2) param);
                return;
            }
            case 42: {
                closeQueue((Effect2) param);
                return;
            }
            case 43: {
                closeQueueAndSet((Effect2) param);
                return;
            }
            case 44: {
                branchOnBudget((Effect2) param);
                return;
            }
            case 45: {
                branchOnExperience((Effect2) param);
                return;
            }
            case 46: {
                branchOnUnitLevel((Effect2) param);
                return;
            }
            case 47: {
                applySizeCondition((Effect2) param);
                return;
            }
            case 48: {
                Effect2 cur = (Effect2) param;
                int gold = cur.value;
                // Subtracts silver with a floor of zero. For example, money 30 minus 50 gives -20,
                // which is clamped to 0. The message shows the full amount asked for, not the
                // amount actually lost.
                if ((startTime -= (long) gold) < 0L) {
                    startTime = 0L;
                }
                releaseDialog((Command) cur);
                Caption notice;
                queueDialog((notice = new Caption(5, new StringBuffer().append("失去").append(gold).append("银两！").toString(), null)).text, notice);
                return;
            }
            case 49: {
                clearTeam(param);
                return;
            }
            case 51: {
                recoverParty(param);
                return;
            }
            case 53: {
                damageParty((Effect2) param);
                return;
            }
            case 54: {
                startTransition((Effect2) param);
                return;
            }
            case 55: {
                startCardFlip((Effect2) param);
                return;
            }
            case 56: {
                Caption notice = (Caption) param;
                // Full-text page: pushes the state and enters 91. The text is wrapped to
                // tipWidth using the width of one full-width character as the unit, and the
                // current font line height is copied.
                GameScreen self = this;
                String msg = notice.text;
                pendingCommand = notice;
                String text = new StringBuffer().append(screenState).append("@0").toString();
                log.addElement(text);
                screenState = 91;
                self.tipLines = Drawing.wrapText(msg, self.tipWidth, GameCanvas.font.stringWidth("一"));
                self.effectWidth = GameCanvas.lineHeight;
                return;
            }
            case 57: {
                updateMember((Effect2) param);
                return;
            }
            case 58: {
                setTurnLabel(param);
                return;
            }
            case 59: {
                Effect2 effect = (Effect2) param;
                // Sets the actor to action 10 with frame -1 and keeps the old action for
                // restoring. The command is stored on the actor, and state 94 waits for it.
                Actor unit = (Unit) effect.actor;
                unit.frame = -1;
                unit.previousAction = unit.action;
                unit.action = 10;
                if (effect != null) {
                    unit.command = effect;
                }
                screenState = 94;
                return;
            }
            case 60: {
                useItems((Effect2) param);
                return;
            }
            case 61: {
                // Plays an animation loaded from "/" plus the command text, starting at frame 0,
                // in state 95.
                Command cur = param;
                GameScreen self = this;
                if (cur == null) {
                    String text = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(text);
                } else {
                    pendingCommand = cur;
                }
                self.yanwuAnimation = new Animation(new StringBuffer().append("/").append(((Effect2) cur).text).toString());
                self.shadowTarget = 0;
                screenState = 95;
                return;
            }
            case 62: {
                // Screen transition of the given type, in state 96. Types 4 and 5 call
                // prepareTransition first. Type 4 starts progress at 0 and type 5 starts at 100,
                // and all other types start at 0.
                int stage = ((Effect2) param).value;
                Command cur = param;
                GameScreen self = this;
                if (cur == null) {
                    String text = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(text);
                } else {
                    pendingCommand = cur;
                }
                encounterSteps = stage;
                stepCount = 0;
                if (encounterSteps == 4) {
                    self.renderMapBuffer();
                } else if (encounterSteps == 5) {
                    self.renderMapBuffer();
                    stepCount = 100;
                }
                screenState = 96;
                return;
            }
            case 63: {
                enterStageWith(((Effect2) param).value, param);
                return;
            }
            case 64: {
                // Drops the map layers, resets state to -1 and asks the VM to collect garbage. A
                // scripted command is finished before that.
                Command cur = param;
                GameScreen self = this;
                if (cur != null) {
                    releaseDialog(cur);
                    self.clearAll();
                }
                self.state = -1;
                self.particles = null;
                System.gc();
                return;
            }
            case 65: {
                beginPlay(param, ((Caption) param).text);
                return;
            }
            case 66: {
                checkItems((Effect2) param);
                return;
            }
            case 67: {
                applyNoticeName((Caption) param);
                return;
            }
            case 68: {
                Caption cur = (Caption) param;
                GameScreen self = this;
                // Records the item as "count*name" in finishedTasks, then adds it to the
                // inventory. For 2 and "herb" the entry is "2*herb".
                int cnt = cur.count;
                String msg = cur.text;
                String entry = new StringBuffer().append(cnt).append("*").append(msg).toString();
                self.finishedTasks.addElement(entry);
                addItem(cnt, msg);
                releaseDialog((Command) cur);
                self.clearAll();
                return;
            }
            case 69: {
                Caption cur = (Caption) param;
                GameScreen self = this;
                String title = cur.text;
                String text = cur.imagePath;
                int frames = cur.count;
                // Story page, state 98. The image path picks the art. A "/ui/t0" path loads the
                // page plus a fixed second image, "/ui/t3" loads only the page, and the two CG
                // paths use one shared animation at frames 0 or 1. Any other path loads the page
                // and sets grassVisible.
                if (cur == null) {
                    String str = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(str);
                } else {
                    pendingCommand = cur;
                }
                // A null or empty image path loads nothing and keeps any earlier story art.
                if ((text != null) && (!text.equals(""))) {
                    if (text.indexOf("/ui/t0") != -1) {
                        self.bubbleImage = Drawing.loadImage(self.bubbleImage, new StringBuffer().append(text).append(".png").toString());
                        self.battleImage = Drawing.loadImage(self.battleImage, "/ui/t1.png");
                    } else if (text.indexOf("/ui/t3") != -1) {
                        self.bubbleImage = Drawing.loadImage(self.bubbleImage, new StringBuffer().append(text).append(".png").toString());
                    } else if (text.indexOf("/ui/CG0") != -1) {
                        self.tipAnim = new Animation("/ui/CG.ani");
                        self.fadeX = 0;
                        self.fadeY = 0;
                    } else if (text.indexOf("/ui/CG1") != -1) {
                        self.tipAnim = new Animation("/ui/CG.ani");
                        self.fadeX = 1;
                        self.fadeY = 0;
                    } else {
                        self.grassVisible = true;
                        self.bubbleImage = Drawing.loadImage(self.bubbleImage, new StringBuffer().append(text).append(".png").toString());
                    }
                }
                // The story text is wrapped to 176 pixels, and all scroll, fade, page and text
                // counters restart from zero.
                chargeNames = Drawing.wrapText(title, 176, GameCanvas.font.stringWidth("一"));
                self.speedFactor = 0;
                self.bubbleFrame = 0;
                self.screenX = 0;
                stepCount = 0;
                self.screenY = 0;
                chapter = 0;
                screenState = 98;
                return;
            }
            case 70: {
                moveToHand(param);
                return;
            }
            case 71: {
                moveToDiscard(param);
                return;
            }
            case 72: {
                clearFlagW(param);
                return;
            }
            case 73: {
                clearFlagG(param);
                return;
            }
            case 74: {
                setFlagW(param);
                return;
            }
            case 75: {
                applyFlagCondition((Effect2) param);
                return;
            }
            case 76: {
                applyCondition((Effect2) param);
                return;
            }
            case 77: {
                setFlagG(param);
                return;
            }
            case 78: {
                clearAllFlags(param);
                return;
            }
            case 79: {
                setSideFlag((Effect2) param);
                return;
            }
            case 80: {
                checkMemberKind((Effect2) param);
                return;
            }
            case 82: {
                Effect2 effect = (Effect2) param;
                // Adds a signed amount to reputation, floored at zero. For example, 5 plus -8
                // gives 0. A negative amount chooses the second message template.
                int s = effect.value;
                if ((bagIndex += s) < 0) {
                    bagIndex = 0;
                }
                releaseDialog((Command) effect);
                Caption notice;
                if (s >= 0) {
                    notice = new Caption(7, new StringBuffer().append("增加 ").append(s).append("声望!当前为 ").append(bagIndex).append("!").toString(), null);
                } else {
                    notice = new Caption(7, new StringBuffer().append("减少 ").append(s).append("声望!当前为 ").append(bagIndex).append("!").toString(), null);
                }
                queueDialog(notice.text, notice);
                return;
            }
            case 86: {
                removeItem2((Effect2) param);
                return;
            }
            case 87: {
                grantMemberExp((Effect2) param);
                return;
            }
            case 88: {
                removeMember((Effect2) param);
                return;
            }
            case 89: {
                Effect2 cur = (Effect2) param;
                String text;
                // Background effect animation, state 101. The command's value is used as the start
                // frame and first and second as the draw position.
                GameScreen self = this;
                int direction = cur.value;
                text = cur.text;
                int arg2 = cur.first;
                int arg3 = cur.second;
                if (cur != null) {
                    pendingCommand = cur;
                } else {
                    String str = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(str);
                }
                self.tipAnim = new Animation(text);
                // Only this one animation path gets the extra border image. Any other path clears
                // the border.
                if (text.equals("/magic/66.ani")) {
                    self.arrowImage = Drawing.loadImage(self.arrowImage, "/xiao.png");
                } else {
                    self.arrowImage = null;
                }
                self.fadeX = direction;
                self.fadeY = 0;
                self.fadeWidth = arg2;
                self.fadeHeight = arg3;
                screenState = 101;
                return;
            }
            case 90: {
                activateBuff((Effect2) param);
                return;
            }
            case 91: {
                Command cur = param;
                // Saves at once through a SaveDialog on the shared instance and config, then
                // finishes and shows a notice.
                SaveTask saveDialog;
                (saveDialog = new SaveTask(instance, screen)).save(false);
                releaseDialog(cur);
                Caption notice;
                queueDialog((notice = new Caption(5, "自动保存进度完毕！", null)).text, notice);
                return;
            }
            case 92: {
                removeBuff((Effect2) param);
                return;
            }
            case 93: {
                Effect2 effect = (Effect2) param;
                // Enters state 104 with this command current. Its value is read but not used here.
                int soundId = effect.value;
                pendingCommand = effect;
                if (effect != null) {
                    pendingCommand = effect;
                } else {
                    String str = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(str);
                }
                screenState = 104;
                return;
            }
            case 94: {
                Effect2 effect = (Effect2) param;
                // Same pattern as type 59, but with action 12 and state 109.
                Actor actor = (Unit) effect.actor;
                actor.frame = -1;
                actor.previousAction = actor.action;
                actor.action = 12;
                if (effect != null) {
                    actor.command = effect;
                }
                screenState = 109;
                return;
            }
            case 95: {
                Effect2 effect = (Effect2) param;
                // Same pattern as type 59, but with action 13 and state 110.
                Actor actor = (Unit) effect.actor;
                actor.frame = -1;
                actor.previousAction = actor.action;
                actor.action = 13;
                if (effect != null) {
                    actor.command = effect;
                }
                screenState = 110;
                return;
            }
            case 96: {
                Effect2 effect = (Effect2) param;
                // Integer division by 4, so values below 4 set battleRates to 0. The delays
                // derived from baseDelay * battleRates then become 0.
                battleRates = effect.value / 4;
                releaseDialog((Command) effect);
                clearAll();
                return;
            }
            case 97: {
                Effect2 effect = (Effect2) param;
                dialogTimer = effect.value;
                releaseDialog((Command) effect);
                clearAll();
                return;
            }
            case 98: {
                applyRank((Effect2) param);
                return;
            }
            case 99: {
                // Does nothing but finish and advance the script.
                releaseDialog(param);
                clearAll();
                return;
            }
            case 100: {
                // Changes the first party member's affection at index first by second, floored at
                // zero. Index 0 names one companion and any other index names the second. The
                // wording says an increase only when second is positive.
                Effect2 effect = (Effect2) param;
                String name;
                ((Fighter) inventory.elementAt(0)).affection[effect.first] += effect.second;
                if (((Fighter) inventory.elementAt(0)).affection[effect.first] < 0) {
                    ((Fighter) inventory.elementAt(0)).affection[effect.first] = 0;
                }
                if (effect.first == 0) {
                    name = "赫连卿";
                } else {
                    name = "百里香";
                }
                String str2 = effect.second > 0 ? "增加" : "减少";
                releaseDialog((Command) effect);
                Caption notice;
                queueDialog((notice = new Caption(5, new StringBuffer().append("东郭岳与").append(name).append("好感").append(str2).append("，变为").append(((Fighter) inventory.elementAt(0)).affection[effect.first]).append("!").toString(), null)).text, notice);
                return;
            }
            case 101: {
                Effect2 effect;
                GameScreen self;
                effect = (Effect2) param;
                self = this;
                // Adds to playTime and shows the new total. Type 115 makes the same change with
                // no message.
                self.playTime += effect.value;
                releaseDialog((Command) effect);
                Caption notice = new Caption(5, new StringBuffer().append("英雄之印").append(effect.value > 0 ? "增加" : "减少").append(effect.value).append("，变为").append(self.playTime).append("!").toString(), null);
                queueDialog(notice.text, notice);
                return;
            }
            case 102: {
                Effect2 cur = (Effect2) param;
                GameScreen self = this;
                // Full-screen image sequence. Value 0 loads the CG image and enters 113. Value 1
                // loads a portrait and an attack animation and enters 114. Any other value records
                // the command and leaves screenState as it was.
                if (cur == null) {
                    String str = new StringBuffer().append(screenState).append("@0").toString();
                    log.addElement(str);
                } else {
                    pendingCommand = cur;
                }
                self.speedFactor = 0;
                if (cur.value == 0) {
                    screenState = 113;
                    self.imgWater = Drawing.loadImage(self.imgWater, "/CG.png");
                    return;
                }
                if (cur.value == 1) {
                    self.frameImage = Drawing.loadImage(self.frameImage, "/head/yue.png");
                    screenState = 114;
                    self.leftPanel = new Animation("/attack/daguang.ani");
                }
                return;
            }
            case 103: {
                // Stops shaking and zeroes the offset without a null check, then finishes and
                // advances.
                nearestDistance = 0;
                talkTarget = 0;
                chatOpen = false;
                releaseDialog(param);
                clearAll();
                return;
            }
            case 104: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                // Value 0 turns music off and 1 turns it on. Other values leave saving unchanged
                // but still finish.
                int music = effect.value;
                if (music == 0) {
                    self.saving = false;
                } else if (music == 1) {
                    self.saving = true;
                }
                releaseDialog((Command) effect);
                self.clearAll();
                return;
            }
            case 105: {
                Command cur = param;
                GameScreen self = this;
                // Skips the scene and finishes only in auto mode. Otherwise the command is neither
                // finished nor advanced.
                if (canSave) {
                    self.skipScene();
                    releaseDialog(cur);
                }
                return;
            }
            case 106: {
                Command cur = param;
                GameScreen self = this;
                // Enters the ending menu in state 124 and loads two menu images and one animation.
                // The command is finished at once but is still the current event.
                pendingCommand = cur;
                releaseDialog(cur);
                String text = new StringBuffer().append(screenState).append("@0").toString();
                log.addElement(text);
                screenState = 124;
                self.frameImages = new Image[2];
                self.frameImages[0] = Drawing.loadImage(self.frameImages[0], "/mainmenu/main.png");
                self.frameImages[1] = Drawing.loadImage(self.frameImages[1], "/mainmenu/end.png");
                self.closePanel = new Animation("/mainmenu/guijiang.ani");
                return;
            }
            case 107: {
                Caption notice = (Caption) param;
                GameScreen self = this;
                // Key prompt: stores the text and builds the list of codes that will be accepted.
                // Digit keys 48 to 57 and star (42) and pound (35) are the MIDP Canvas key codes.
                // Codes -1 to -5 are paired with 50, 56, 52, 54 and 53, so either code of a pair
                // gives the same two-entry list.
                self.pendingText = notice.text;
                switch (notice.keyCode) {
                    case -7: {
                        self.flashPos = new int[1];
                        self.flashPos[0] = -7;
                        break;
                    }
                    case -6: {
                        self.flashPos = new int[1];
                        self.flashPos[0] = -6;
                        break;
                    }
                    case -1:
                    case 50: {
                        self.flashPos = new int[2];
                        self.flashPos[0] = 50;
                        self.flashPos[1] = -1;
                        break;
                    }
                    case -2:
                    case 56: {
                        self.flashPos = new int[2];
                        self.flashPos[0] = 56;
                        self.flashPos[1] = -2;
                        break;
                    }
                    case -3:
                    case 52: {
                        self.flashPos = new int[2];
                        self.flashPos[0] = 52;
                        self.flashPos[1] = -3;
                        break;
                    }
                    case -4:
                    case 54: {
                        self.flashPos = new int[2];
                        self.flashPos[0] = 54;
                        self.flashPos[1] = -4;
                        break;
                    }
                    case -5:
                    case 53: {
                        self.flashPos = new int[2];
                        self.flashPos[0] = 53;
                        self.flashPos[1] = -5;
                        break;
                    }
                    case 35: {
                        self.flashPos = new int[1];
                        self.flashPos[0] = 35;
                        break;
                    }
                    case 42: {
                        self.flashPos = new int[1];
                        self.flashPos[0] = 42;
                        break;
                    }
                    case 48: {
                        self.flashPos = new int[1];
                        self.flashPos[0] = 48;
                        break;
                    }
                    case 49: {
                        self.flashPos = new int[1];
                        self.flashPos[0] = 49;
                        break;
                    }
                    case 51: {
                        self.flashPos = new int[1];
                        self.flashPos[0] = 51;
                        break;
                    }
                    case 55: {
                        self.flashPos = new int[1];
                        self.flashPos[0] = 55;
                        break;
                    }
                    case 57: {
                        self.flashPos = new int[1];
                        self.flashPos[0] = 57;
                    }
                }
                // A key code with no case leaves flashPos as it was. The command stays current
                // until the prompt is answered.
                pendingCommand = notice;
                return;
            }
            case 108: {
                // Type 108 is a no-op. It neither finishes nor advances.
                return;
            }
            case 109: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                // Stores the command's second value, not its value field, as progress.
                self.moveStep = effect.second;
                releaseDialog((Command) effect);
                self.clearAll();
                return;
            }
            case 110: {
                Effect2 effect = (Effect2) param;
                // Value 0 turns auto mode off and 1 turns it on. The static flag and the instance
                // field always change together.
                int isOff = effect.value;
                GameScreen self = this;
                if (isOff == 0) {
                    vibrate = false;
                    self.canSave = false;
                } else if (isOff == 1) {
                    vibrate = true;
                    self.canSave = true;
                }
                releaseDialog((Command) effect);
                self.clearAll();
                return;
            }
            case 111: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                // Loads a background animation from the command text and enters state 105 with the
                // state pushed.
                self.tipAnim = new Animation(effect.text);
                pendingCommand = effect;
                String str = new StringBuffer().append(screenState).append("@0").toString();
                log.addElement(str);
                screenState = 105;
                self.fadeY = 0;
                return;
            }
            case 112: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                // Value 0 clears looping and 1 sets it. Other values leave it unchanged.
                int loop = effect.value;
                if (loop == 0) {
                    self.shaking = false;
                } else if (loop == 1) {
                    self.shaking = true;
                }
                releaseDialog((Command) effect);
                self.clearAll();
                return;
            }
            case 113: {
                removeSlot((Effect2) param);
                return;
            }
            case 114: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                self.walkFrame = effect.value;
                releaseDialog((Command) effect);
                self.clearAll();
                return;
            }
            case 115: {
                Effect2 effect;
                GameScreen self;
                effect = (Effect2) param;
                self = this;
                self.playTime += effect.value;
                releaseDialog((Command) effect);
                self.clearAll();
                return;
            }
            case 116: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                // Replaces comment with the command's text.
                self.curKey = new String();
                self.curKey = effect.text;
                releaseDialog((Command) effect);
                self.clearAll();
                return;
            }
            case 117: {
                refreshView((Effect2) param);
                return;
            }
            case 118: {
                setAutoMode((Effect2) param);
                return;
            }
            case 119: {
                resetGame(param);
                return;
            }
            case 120: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                // Loads, sets volume and plays a sound only when volume is above 0. The command
                // finishes either way.
                if (gameMode > 0) {
                    soundPlayer.load(effect.value);
                    soundPlayer.setVolume(gameMode);
                    soundPlayer.play();
                }
                releaseDialog((Command) effect);
                self.clearAll();
                return;
            }
            case 121: {
                // Finishes and advances with no other effect.
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                releaseDialog((Command) effect);
                self.clearAll();
                return;
            }
            case 122: {
                Effect2 effect;
                GameScreen self;
                effect = (Effect2) param;
                self = this;
                // Chooses a chapter banner by exact title. An unknown title keeps the last banner
                // loaded. Then it pushes the state and enters 134, with sprHeight 0 and
                // stepCount starting at 250.
                if (effect.text.equals("龙之章")) {
                    self.doorImage = Drawing.loadImage(self.doorImage, "/ui/zhang0.png");
                } else if (effect.text.equals("天之章")) {
                    self.doorImage = Drawing.loadImage(self.doorImage, "/ui/zhang1.png");
                } else if (effect.text.equals("莲之章")) {
                    self.doorImage = Drawing.loadImage(self.doorImage, "/ui/zhang2.png");
                } else if (effect.text.equals("卧龙山庄")) {
                    self.doorImage = Drawing.loadImage(self.doorImage, "/ui/zhang3.png");
                }
                pendingCommand = effect;
                String str = new StringBuffer().append(screenState).append("@0").toString();
                log.addElement(str);
                screenState = 134;
                self.sprHeight = 0;
                stepCount = 250;
                return;
            }
            case 123: {
                resetSession(param);
                return;
            }
            case 124: {
                markSeen((Effect2) param);
                return;
            }
            case 125: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                // Branch on a counter. args[0] = 0 resets lastDirection and 1 increments it. 2 runs the
                // actor's script args[2] when lastDirection equals args[1], otherwise script args[3].
                // For lastDirection 2 and args {2, 2, 5, 6}, script 5 runs.
                if (effect.args[0] == 0) {
                    self.lastDirection = 0;
                } else if (effect.args[0] == 1) {
                    self.lastDirection++;
                } else if (effect.args[0] == 2) {
                    if (self.lastDirection == effect.args[1]) {
                        Vector event = effect.actor.scriptAt(effect.args[2]);
                        // The branch command is finished and the queue advanced before visibleNpcs
                        // is replaced and startScript runs, so the chosen script replaces the flow
                        // that follows.
                        releaseDialog((Command) effect);
                        self.clearAll();
                        self.visibleNpcs = event;
                        self.advanceEvents();
                        return;
                    }
                    Vector event = effect.actor.scriptAt(effect.args[3]);
                    releaseDialog((Command) effect);
                    self.clearAll();
                    self.visibleNpcs = event;
                    self.advanceEvents();
                    return;
                }
                releaseDialog((Command) effect);
                self.clearAll();
                return;
            }
            case 126: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                pendingCommand = effect;
                // Wraps the text to 176 pixels into MainMenu.lines and enters state 137. Type 128
                // does the same but enters state 131.
                MainMenu.lines = Drawing.wrapText(effect.text, 176, GameCanvas.font.stringWidth("一"));
                String str = new StringBuffer().append(screenState).append("@0").toString();
                log.addElement(str);
                screenState = 137;
                self.sprHeight = 0;
                stepCount = 0;
                return;
            }
            case 127: {
                Effect2 effect = (Effect2) param;
                // The value is narrowed to a byte before setMode.
                setMode((byte) effect.value);
                releaseDialog((Command) effect);
                clearAll();
                return;
            }
            case 128: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                pendingCommand = effect;
                MainMenu.lines = Drawing.wrapText(effect.text, 176, GameCanvas.font.stringWidth("一"));
                String str = new StringBuffer().append(screenState).append("@0").toString();
                log.addElement(str);
                screenState = 131;
                self.sprHeight = 0;
                stepCount = 0;
                return;
            }
            case 129: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                // Switch on when second is 1, off for any other value.
                directionsOpen[effect.first] = effect.second == 1;
                releaseDialog((Command) effect);
                self.clearAll();
                return;
            }
            case 130: {
                Effect2 effect = (Effect2) param;
                GameScreen self = this;
                int m = effect.first;
                int f = effect.second;
                Effect2 cmd;
                // Routes to type 37 by threshold. With playTime 5 and value 3 the id in first is
                // used; with playTime 2 the id in second is used. The new command goes to
                // findQuest directly, after this one is finished.
                if (self.playTime >= effect.value) {
                    cmd = new Effect2(37, m);
                } else {
                    cmd = new Effect2(37, f);
                }
                releaseDialog((Command) effect);
                self.findQuest(cmd);
                return;
            }
            case 131: {
                setViewMode((Effect2) param);
                return;
            }
            case 132: {
                Command cur = param;
                GameScreen self = this;
                // Queues a new facing in nextDirection. The previous action is saved only when the
                // actor is not in action 4, and the command then finishes at once.
                Actor actor = (Unit) ((Effect2) cur).actor;
                int direction = ((Effect2) cur).value;
                if (actor.action != 4) {
                    actor.previousAction = actor.action;
                }
                actor.nextDirection = direction;
                if (cur != null) {
                    actor.command = cur;
                }
                releaseDialog(cur);
                self.clearAll();
                return;
            }
            // Any unhandled type is ignored.
            default:
                break;
        }
    }

    /**
     * Type 11 has no handler of its own: the command is released and the script moves on.
     */
    private void onCommand11(Command param) {
        releaseDialog(param);
        clearAll();
    }

    /**
     * Type 68: adds count copies of the item whose name is name; an unknown name adds nothing.
     */
    private void addItem(int count, String name) {
        for (int id = 0; id < 10000; id++) {
            if (name.equals(Item2.nameOf(id))) {
                for (int i = 0; i < count; i++) {
                    addItem(createItem(id));
                }
                return;
            }
        }
    }

    /**
     * Type 127: sets the scene type that setupScene and the scene painter read, and rebuilds the
     * scene's ambient effects for it.
     */
    private void setMode(byte mode) {
        chapterIndex = mode;
        setupScene();
    }

    /**
     * Type 105 in auto mode: drops the rest of the running script and closes its screen, as
     * clearAll does when no step is left.
     */
    private void skipScene() {
        visibleNpcs = null;
        visibleItems = null;
        closeScreen();
    }

}
