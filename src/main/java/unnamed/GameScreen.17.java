/*
 * Runs one frame of the game loop as a state machine keyed on the static state code. Each call
 * advances the shared frame counter, checks for achievement unlocks on the map state, moves the
 * ambient particles, and then runs the handler for the current state. It ends by advancing
 * effects, captions and popups. Many states are timed waits, such as fades, camera pans, delays
 * and one-shot animations. When a wait ends it either resumes the queued currentEvent through
 * startEvent and continueEvents, or it calls finishEvents. Battle setup in state 33 is spread over
 * several frames through setupStep and transitionTicks, and it hands control to state 16, where
 * BattleScreen does the updating.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {
	byte selectedSlot = -1;
	static int[] pairBuffer = new int[2];
	int stepCounter = 0;
	static int sharedValue;
	static boolean globalFlag;
	int[][] menuPairs = {{1, 0}, {4, 0}, {2, 0}, {3, 0}};
	private static Image messageImage;
	int level;
	/**
	 * Achievement checks in update run only while this is negative.
	 */
	private byte pendingAchievement = -1;
	static boolean enabledFlag = true;
	short originX;
	short originY;
	byte mode;
	boolean[] tabs = {true, true, true, true};
	int pageIndex = 0;
	private byte selectedTarget = -1;
	boolean finished = false;
	BattleScreen battleScreen;
	static GameScreen instance = null;
	static GameCanvas canvas = null;
	public static int teamSize = 3;
	/**
	 * Cap on how many party members are loaded during battle setup; a failed load does not count
	 * towards it.
	 */
	private static int maxLoaded = 5;
	private Vector unitBuffer;
	boolean shown;
	static SoundPlayer soundPlayer = null;
	static byte soundId = 0;
	static boolean initialized = false;
	static long startTime = 0L;
	static long elapsedTime = 0L;
	int score;
	TileMap scene;
	static Image backgroundImage;
	boolean overlayShown;
	/**
	 * Frames a fully revealed message has been on screen; it is cleared at 200.
	 */
	private static int messageTicks = 0;
	/**
	 * Pending messages for state 7, taken from the front one at a time and set to null once
	 * drained.
	 */
	private static Vector messageQueue = null;
	static String currentMessage = null;
	static int selectedMessage = -1;
	/**
	 * These three indices are reset to -1 at the start of every battle setup.
	 */
	private static int lastAllyIndex = -1;
	private static int lastEnemyIndex = -1;
	private static int lastTargetIndex = -1;
	static boolean skipEvent = false;
	private static String[] messageLines = null;
	static Vector captionQueue = null;
	static String caption = null;
	private boolean captionActive;
	static String[] captionLines = null;
	private int captionTicks;
	int cursorRow;
	boolean menuOpen;
	int cursorColumn;
	boolean busy;
	boolean waiting;
	static int globalCounter = 0;
	static Random random = new Random();
	/**
	 * Wraps at 1000; states use it for frame skipping through frameCounter % 2 and frameCounter /
	 * 3 % 2.
	 */
	static int frameCounter = 0;
	int cameraX;
	int cameraY;
	private int particleOriginX;
	private int particleOriginY;
	private int cameraTargetX;
	private int cameraTargetY;
	/**
	 * Fade amount, kept between 0 and 63 and changed in steps of 3.
	 */
	private int fadeLevel;
	static int state = 0;
	String title;
	Fighter[] selectedMembers;
	Image[] dropImages;
	boolean battleStarted;
	int[] allyOffsets;
	int[] allyValues;
	int[] enemyOffsets;
	int[] enemyValues;
	boolean battleActive;
	int enemySlot;
	int slotSpacing;
	Animation hitAnim;
	Animation defendAnim;
	Animation attackAnimA;
	Animation attackAnimB;
	Fighter[] allyFighters;
	Fighter[] enemyFighters;
	Fighter currentAlly;
	Fighter currentEnemy;
	Vector actionQueue;
	Vector party;
	Vector allyPool;
	Vector enemyPool;
	int battleStep;
	int roundCount;
	int loadedCount;
	boolean enemiesPrepared;
	Vector usedEnemies;
	int turnPhase;
	private Vector eventQueue;
	static Command currentEvent = null;
	private int cameraSpeed;
	private int delayTicks;
	/**
	 * Shared tick counter reused by the setup pauses, transitions and state 11; each user sets or
	 * resets it itself.
	 */
	static int transitionTicks = 0;
	private static int transitionType = 0;
	private Animation effectAnim;
	private int effectFrame;
	private Countdown[] particles;
	/**
	 * Decreases by 2 a frame in state 91 and never drops below 8.
	 */
	private int shrinkValue;
	private Animation sceneAnim;
	private int sceneAnimAction;
	private int sceneAnimFrame;
	private int flyX;
	private Animation flyAnim;
	private int flyFrame;
	private Countdown[] flyParticles;
	/**
	 * Battle setup sub-step for state 33: 0 loads everything, 2 pauses, 3 runs the opening wipe.
	 */
	int setupStep;
	private Image[] buttonImages;
	Animation statusAnim;
	Animation vanishAnim;
	private String pendingText;
	Animation[] elementAnims;
	Image[] stateImages;
	static UnitTemplate[] achievements;
	Animation attendAnim;
	Animation jianAnim;
	Animation muAnim;
	Animation mieAnim;

	/**
	 * Called once per frame; most branches return early, and those returns skip the effect,
	 * caption and popup updates at the end.
	 */
	public final void update() {
		// Because 1000 is even, the % 2 alternation used by later states continues unbroken across
		// the wrap.
		if (++frameCounter >= 1000) {
			frameCounter = 0;
		}
		if (state == 2) {
			if (pendingAchievement < 0) {
				// total power of the party
				int totalPower = 0;
				// Summed fresh every frame, so the power requirement follows current party power.
				for (byte index = 0; index < party.size(); index++) {
					totalPower += ((Fighter) party.elementAt(index)).power;
				}
				for (byte index = 0; index < achievements.length; index++) {
					// An achievement unlocks only when every threshold is met and progress exactly
					// equals goal.
					if (!achievements[index].unlocked && !achievements[index].hidden
							&& achievements[index].requiredTime <= elapsedTime
							&& achievements[index].requiredPower <= totalPower
							&& achievements[index].requiredLevel <= level
							&& achievements[index].progress == achievements[index].goal) {
						unlockAchievement(index);
					}
				}
			}
		}
		updateBackground();
		if (particles != null) {
			for (int index = 0; index < particles.length; index++) {
				Countdown particle = particles[index];
				// This local shadows the originY field and holds the current particle origin, not
				// the screen origin.
				int originY = particleOriginY;
				boolean outOfView = false;
				switch (particle.kind) {
					case 0:
						// Kind 0 moves diagonally down-left at speed pixels per frame, and it
						// counts as gone only once it is both left of x 0 and below the screen.
						particle.x -= particle.speed;
						particle.y += particle.speed;
						outOfView = particle.x < 0 && particle.y > GameCanvas.height;
						break;
					case 1:
						// swaying fall
						particle.x += particle.swing;
						particle.swing += 2 * particle.swingDir;
						if (particle.swing >= particle.swingMax) {
							particle.swingDir = -1;
						} else if (particle.swing <= -1 * particle.swingMax) {
							particle.swingDir = 1;
						}
						particle.y += particle.speed;
						// The fall distance is corrected by how far particleOriginY has moved
						// since this particle was respawned.
						outOfView = particle.y - (originY - particle.originY) > GameCanvas.height;
						break;
					case 2:
						outOfView = particle.isOutOfView();
						break;
					default:
						break;
				}
				// A respawned particle records the current origin, so the later kind 1 out-of-view
				// test measures from this point.
				if (outOfView) {
					particles[index].originX = particleOriginX;
					particles[index].originY = particleOriginY;
					switch (particles[index].kind) {
						case 0:
							// Kind 0 particles spread out in 10-pixel columns by index and start a
							// random distance above the top edge.
							particles[index].x = index * 10 + Drawing.random(random, 10);
							particles[index].y = -1 * Drawing.random(random, 50);
							particles[index].size = Drawing.random(random, 10) + 2;
							particles[index].speed = Drawing.random(random, 7) + 5;
							break;
						case 1:
							// Kind 1 columns start half a screen width to the left of x 0.
							particles[index].x = -(GameCanvas.width / 2) + index * 10 + Drawing.random(random, 5);
							particles[index].y = -1 * Drawing.random(random, 40);
							particles[index].size = Drawing.random(random, 2) + 3;
							particles[index].speed = Drawing.random(random, 2) + 2;
							particles[index].swingDir = Drawing.random(random, 2) != 0 ? -1 : 1;
							particles[index].swingMax = Drawing.random(random, 2) + 2;
							break;
						default:
							break;
					}
				}
			}
		}
		switch (state) {
			// These states only advance the scene.
			case 1:
			case 86:
			case 94:
			case 109:
			case 110:
				updateScene();
				break;
			case 2:
				// scrolling ticker text
				if (--GameCanvas.tickerX < -1 * GameCanvas.font.stringWidth(GameCanvas.tickerText)) {
					GameCanvas.tickerX = GameCanvas.width;
				}
				updateScene();
				if (!isInputBlocked()) {
					handleInput();
				}
				break;
			case 3:
				updateMenu();
				updateScene();
				break;
			case 5:
			case 6:
				// fade in / fade out
				switch (state) {
					// Both fades take 21 frames to go from 0 to 63. Fade-in clamps at 63 and
					// resumes the event.
					case 5:
						fadeLevel += 3;
						if (fadeLevel >= 63) {
							fadeLevel = 63;
							startEvent(currentEvent);
							continueEvents();
							return;
						}
						break;
					case 6:
						fadeLevel -= 3;
						// Fade-out clamps at 0 and hides the overlay before it resumes the event.
						if (fadeLevel < 0) {
							fadeLevel = 0;
							overlayShown = false;
							startEvent(currentEvent);
							continueEvents();
						}
						break;
					default:
						return;
				}
				// Fade frames skip the effect, caption and popup updates.
				return;
			case 7:
				// With no message showing, the next queued one is shown and removed. When the
				// queue is empty, message state is cleared and the event chain resumes or
				// finishes.
				if (currentMessage == null) {
					if (messageQueue != null && messageQueue.size() > 0) {
						currentMessage = (String) messageQueue.elementAt(0);
						showMessage(0, 0, 200);
						messageQueue.removeElementAt(0);
						messageLines = null;
						return;
					}
					messageImage = null;
					messageQueue = null;
					currentMessage = null;
					messageLines = null;
					// skipEvent makes the chain finish even when a current event is waiting.
					if (!skipEvent) {
						if (currentEvent != null) {
							startEvent(currentEvent);
							continueEvents();
							return;
						}
						finishEvents();
						return;
					}
					finishEvents();
					return;
				}
				// A fully revealed message is dropped after 200 frames, but only once pendingText
				// is null or empty; otherwise it stays.
				if (isTextShown()) {
					if (++messageTicks >= 200 && (pendingText == null || pendingText.equals(""))) {
						currentMessage = null;
						messageTicks = 0;
						return;
					}
				} else {
					revealText(30);
				}
				return;
			case 8:
				updateDialog();
				return;
			// Camera pan: on arrival the event chain resumes with state set to 4, which replaces
			// whatever state startEvent assigned before continueEvents runs.
			case 9: {
				// move the camera towards its target
				int speed = this.cameraSpeed;
				if (cameraX == cameraTargetX && cameraY == cameraTargetY) {
					if (currentEvent != null) {
						startEvent(currentEvent);
						state = 4;
						continueEvents();
						break;
					}
					finishEvents();
					break;
				}
				// When the gap is smaller than speed, the camera scrolls by the exact gap; e.g.
				// cameraX 95, target 100, speed 8 calls scrollRight(5) rather than 8.
				if (Math.abs(cameraTargetX - cameraX) < speed && cameraTargetX - cameraX != 0) {
					if (cameraX < cameraTargetX) {
						scrollRight(Math.abs(cameraTargetX - cameraX));
					} else {
						scrollLeft(Math.abs(cameraTargetX - cameraX));
					}
				}
				if (Math.abs(cameraTargetY - cameraY) < speed && cameraTargetY - cameraY != 0) {
					if (cameraY < cameraTargetY) {
						scrollDown(Math.abs(cameraTargetY - cameraY));
					} else {
						scrollUp(Math.abs(cameraTargetY - cameraY));
					}
				}
				if (cameraX < cameraTargetX) {
					scrollRight(speed);
				} else if (cameraX > cameraTargetX) {
					scrollLeft(speed);
				}
				// Vertical movement follows the same rule; the break only skips the scrollUp
				// check.
				if (cameraY < cameraTargetY) {
					scrollDown(speed);
					break;
				}
				if (cameraY > cameraTargetY) {
					scrollUp(speed);
				}
				break;
			}
			// Fires when delayTicks goes below zero, so a start value of 2 waits three frames.
			case 10:
				delayTicks--;
				if (delayTicks < 0) {
					if (currentEvent != null) {
						startEvent(currentEvent);
						continueEvents();
						break;
					}
					finishEvents();
				}
				break;
			// Returns to state 0 once transitionTicks passes 5; the counter is not reset here.
			case 11:
				if (++transitionTicks > 5) {
					state = 0;
				}
				return;
			// Unlike state 7, revealed text here never times out.
			case 12:
				if (!isTextShown()) {
					revealText(30);
				}
				return;
			case 16:
				getBattleScreen().update();
				break;
			case 32: {
				boolean keepSelection = false;
				if (state == 32) {
					keepSelection = true;
				}
				if (state == 31) {
					caption = null;
					captionQueue = null;
					captionLines = null;
				}
				// Every available member re-enters with at least 1 hp, selected, with status 1.
				prepareBattle();
				if (keepSelection) {
					for (byte index = 0; index < party.size(); index++) {
						Fighter member;
						if ((member = (Fighter) party.elementAt(index)).available) {
							if (member.hp == 0) {
								member.hp = 1;
							}
							member.selected = true;
							member.status = 1;
						}
					}
					// Clearing this forces state 33 to build a fresh enemy set through
					// prepareEnemies.
					enemiesPrepared = false;
				} else {
					enemiesPrepared = false;
					for (byte index = 0; index < party.size(); index++) {
						Fighter member;
						if ((member = (Fighter) party.elementAt(index)).available) {
							if (member.hp == 0) {
								member.hp = 1;
							}
							if (!member.selected) {
								member.selected = true;
								member.status = 1;
							}
						}
					}
				}
				MainMenu.selected = null;
				break;
			}
			case 33:
				switch (setupStep) {
					case 0: {
						// Waits until transitionTicks passes 2 before the heavy loading starts.
						if (transitionTicks <= 2) {
							transitionTicks++;
							break;
						}
						allyFighters = new Fighter[teamSize];
						selectedMembers = null;
						unitBuffer.removeAllElements();
						battleStarted = true;
						allyPool.removeAllElements();
						int size = party.size();
						// If no member is both selected and available, the first party member is
						// selected, whether or not it is available.
						boolean hasSelected = false;
						for (int index = 0; index < size; index++) {
							Fighter member;
							if ((member = (Fighter) party.elementAt(index)).selected && member.available) {
								hasSelected = true;
								break;
							}
						}
						if (!hasSelected) {
							Fighter member;
							(member = (Fighter) party.elementAt(0)).selected = true;
							member.status = 1;
						}
						if (soundId > 0) {
							soundPlayer.setChannel(2);
							soundPlayer.load(soundId);
							soundPlayer.play();
						}
						System.gc();
						System.gc();
						System.gc();
						loadedCount = 0;
						int partySize = party.size();
						System.gc();
						int memberIndex = 0;
						// A failed load undoes the loaded increment but still advances
						// memberIndex. With maxLoaded 5 and seven members where member 2 fails,
						// members 0, 1, 3, 4 and 5 load and 6 is never tried.
						for (int loaded = 0; loaded < maxLoaded && memberIndex < partySize; loaded++) {
							Fighter member;
							(member = (Fighter) party.elementAt(memberIndex)).actions = null;
							System.gc();
							if (loadMember(member)) {
								if (member.actions == null) {
									member.actions = new Vector();
								}
								member.actions.removeAllElements();
								// Every loaded member is reset for battle, but only available ones
								// join allyPool.
								if (member.available) {
									allyPool.addElement(member);
								}
								Fighter.resetForBattle(member);
								memberIndex++;
							} else {
								loaded--;
								memberIndex++;
							}
						}
						lastAllyIndex = -1;
						lastEnemyIndex = -1;
						lastTargetIndex = -1;
						turnPhase = 4;
						roundCount = 0;
						battleActive = true;
						// Button images are loaded only once and kept for later battles.
						if (buttonImages == null) {
							buttonImages = new Image[4];
							for (byte index = 0; index < buttonImages.length; index++) {
								buttonImages[index] = Drawing.loadImage(buttonImages[index], "/ui/b" + index + ".png");
							}
						}
						mieAnim = new Animation("/attack/mie.ani");
						attendAnim = new Animation("/attack/attend.ani");
						setBattleMode(1);
						jianAnim = new Animation("/attack/jian.ani");
						muAnim = new Animation("/attack/mu.ani");
						elementAnims = new Animation[3];
						elementAnims[0] = new Animation("/attack/d.ani");
						elementAnims[1] = new Animation("/attack/l.ani");
						elementAnims[2] = new Animation("/attack/z.ani");
						stateImages = new Image[2];
						for (byte index = 0; index < stateImages.length; index++) {
							stateImages[index] = Drawing.loadImage(stateImages[index], "/attack/state" + index + ".png");
						}
						dropImages = new Image[2];
						for (byte index = 0; index < dropImages.length; index++) {
							dropImages[index] = Drawing.loadImage(dropImages[index], "/attack/diao" + index + ".png");
						}
						statusAnim = new Animation("/attack/shu.ani");
						vanishAnim = new Animation("/attack/xiaoshi.ani");
						Fighter.loadShared(this);
						// Enemies that were already prepared are reused; only their queued actions
						// are cleared.
						if (!enemiesPrepared) {
							prepareEnemies();
						} else {
							int enemyCount = enemyPool.size();
							for (int index = 0; index < enemyCount; index++) {
								Fighter enemy;
								if ((enemy = (Fighter) enemyPool.elementAt(index)).actions == null) {
									enemy.actions = new Vector();
								}
								enemy.actions.removeAllElements();
							}
						}
						for (int index = 0; index < allyFighters.length; index++) {
							allyFighters[index] = null;
						}
						for (int index = 0; index < enemyFighters.length; index++) {
							enemyFighters[index] = null;
						}
						System.gc();
						for (int index = 0; index < allyValues.length; index++) {
							allyValues[index] = 0;
						}
						for (int index = 0; index < enemyValues.length; index++) {
							enemyValues[index] = 0;
						}
						// the first picked fighter takes the middle slot
						for (int index = 0; index < teamSize; index++) {
							Fighter fighter;
							if ((fighter = pickFighter(allyPool, allyFighters, null)) != null) {
								Fighter.enterBattle(fighter);
							}
							// With a team of three, the picks fill slots 1, 0 and 2 in that order,
							// so the next two flank the middle. A null pick still takes its slot,
							// leaving it empty.
							if (teamSize >= 3) {
								switch (index) {
									case 0:
										allyFighters[1] = fighter;
										break;
									case 1:
										allyFighters[0] = fighter;
										break;
									case 2:
										allyFighters[2] = fighter;
										break;
									default:
										allyFighters[index] = fighter;
										break;
								}
							} else {
								allyFighters[index] = fighter;
							}
						}
						for (int index = 0; index < teamSize; index++) {
							Fighter fighter;
							if ((fighter = pickFighter(enemyPool, enemyFighters, null)) != null) {
								Fighter.enterBattle(fighter);
							}
							if (teamSize >= 3) {
								switch (index) {
									case 0:
										enemyFighters[1] = fighter;
										break;
									case 1:
										enemyFighters[0] = fighter;
										break;
									case 2:
										enemyFighters[2] = fighter;
										break;
									default:
										break;
								}
							} else {
								enemyFighters[index] = fighter;
							}
						}
						getBattleScreen();
						BattleScreen.sortFighters(allyFighters);
						getBattleScreen();
						BattleScreen.sortFighters(enemyFighters);
						int screenWidth;
						// Spacing is 10 below width 170, 30 from 171 to 219, and 45 otherwise; a
						// width of exactly 170 gets 45.
						if ((screenWidth = GameCanvas.width) < 170) {
							slotSpacing = 10;
						} else if (screenWidth > 170 && screenWidth < 220) {
							slotSpacing = 30;
						} else {
							slotSpacing = 45;
						}
						for (int index = 0; index < allyOffsets.length; index++) {
							if (allyFighters[index] != null) {
								Fighter.loadAnimation(allyFighters[index].unitId, this);
								Fighter.loadEffects(allyFighters[index].unitId, this);
							}
						}
						for (int index = 0; index < enemyOffsets.length; index++) {
							if (enemyFighters[index] != null) {
								Fighter.loadAnimation(enemyFighters[index].unitId, this);
								Fighter.loadEffects(enemyFighters[index].unitId, this);
							}
						}
						battleStep = 0;
						currentAlly = null;
						attackAnimA = new Animation("/attack/a.ani");
						attackAnimB = new Animation("/attack/b.ani");
						hitAnim = new Animation("/attack/daji.ani");
						defendAnim = new Animation("/attack/defend.ani");
						usedEnemies.removeAllElements();
						actionQueue.size();
						selectedTarget = -1;
						// After startBattle, ticks restart for the pause of step 2.
						startBattle();
						transitionTicks = 0;
						setupStep = 2;
						break;
					}
					case 2:
						// Pauses five frames before the wipe.
						if (++transitionTicks > 4) {
							transitionTicks = 0;
							setupStep = 3;
						}
						break;
					case 3:
						// The wipe grows 10 pixels a frame up to half the screen height; e.g.
						// height 320 takes 16 frames. Then battle control passes to state 16, with
						// setupStep back at 0 for the next battle.
						if ((transitionTicks += 10) >= GameCanvas.height / 2) {
							transitionTicks = 0;
							setupStep = 0;
							state = 16;
						}
						break;
					default:
						break;
				}
				break;
			case 35: {
				// bring in the next enemy
				BattleScreen battle = getBattleScreen();
				battle.game.currentEnemy = null;
				battle.game.enemyFighters[battle.game.enemySlot] = null;
				// The pick excludes usedEnemies. If nothing is left, the battle ends only when
				// hasReserves(false) is false; otherwise play returns to state 16.
				battle.game.currentEnemy = pickFighter(battle.game.enemyPool, battle.game.enemyFighters, battle.game.usedEnemies);
				if (battle.game.currentEnemy == null) {
					if (!battle.game.hasReserves(false)) {
						battle.game.endBattle();
						break;
					}
					state = 16;
					break;
				}
				battle.game.currentEnemy.ready = false;
				battle.game.battleStep = 2;
				battle.game.enemyFighters[battle.game.enemySlot] = battle.game.currentEnemy;
				// The slot offset is 30 plus the first value of the enemy's frame bounds at its
				// position.
				battle.game.enemyOffsets[battle.game.enemySlot] = Animation.frameBounds(
						Fighter.loadAnimation(battle.game.currentEnemy.unitId, battle.game),
						battle.game.currentEnemy.posX, battle.game.currentEnemy.posY)[0] + 30;
				Fighter.setAction(battle.game.currentEnemy, 1);
				state = 16;
				break;
			}
			case 72:
				Resources.active.update();
				break;
			case 91:
				shrinkValue -= 2;
				if (shrinkValue < 10) {
					shrinkValue = 8;
				}
				return;
			// The frame advances only while frameCounter / 3 is even, which is three frames on and
			// three off. The effect ends once effectFrame exceeds the frame count.
			case 95:
				if (frameCounter / 3 % 2 == 0) {
					effectFrame++;
					if (effectFrame > Animation.frameCount(effectAnim, 0)) {
						if (effectAnim != null) {
							Animation.release(effectAnim);
						}
						effectAnim = null;
						if (currentEvent != null) {
							startEvent(currentEvent);
							continueEvents();
							break;
						}
						finishEvents();
					}
				}
				break;
			case 96:
				// Counting from zero, types 0 and 1 end after 16 frames and type 2 after 11. Type
				// 3 grows 10 a frame, clamped to half the width. Type 4 takes 101 frames, and type
				// 5 counts down past zero.
				switch (transitionType) {
					case 0:
					case 1:
						if ((transitionTicks += 2) > 30) {
							endTransition();
						}
						break;
					case 2:
						if ((transitionTicks += 2) > 20) {
							endTransition();
						}
						break;
					case 3:
						if ((transitionTicks += 10) > GameCanvas.width / 2) {
							transitionTicks = GameCanvas.width / 2;
							endTransition();
						}
						break;
					case 4:
						if (++transitionTicks > 100) {
							endTransition();
						}
						break;
					case 5:
						if (--transitionTicks < 0) {
							endTransition();
						}
						break;
					default:
						break;
				}
				break;
			case 97: {
				// The animation loops. While it is still left of its own bounds it enters at 7
				// pixels a frame, then it crosses at width / 20; e.g. width 240 gives 12.
				int step = GameCanvas.width / 20;
				flyFrame++;
				if (flyFrame >= Animation.frameCount(flyAnim, 0)) {
					flyFrame = 0;
				}
				if (flyX < -1 * Animation.frameBounds(flyAnim, 0, flyFrame)[0]) {
					flyX += 7;
					break;
				}
				flyX += step;
				if (flyX > GameCanvas.width) {
					// After the sprite leaves the right edge, the chain resumes first, and then
					// the animation and particles are released.
					if (currentEvent != null) {
						startEvent(currentEvent);
						continueEvents();
					} else {
						finishEvents();
					}
					if (flyAnim != null) {
						Animation.release(flyAnim);
					}
					flyAnim = null;
					flyParticles = null;
					break;
				}
				if (flyParticles != null) {
					for (int index = 0; index < flyParticles.length; index++) {
						// Particles that left the view reappear at the right edge with a new size
						// and speed.
						if (flyParticles[index].isOutOfView()) {
							flyParticles[index].x = GameCanvas.width;
							flyParticles[index].size = Drawing.random(random, 10) + 30;
							flyParticles[index].speed = Drawing.random(random, 10) + 15;
						}
					}
				}
				break;
			}
			case 101:
				updateScene();
				// The scene animation advances every other frame and is released after its last
				// frame of sceneAnimAction.
				if (frameCounter % 2 == 0) {
					sceneAnimFrame++;
					if (sceneAnimFrame >= Animation.frameCount(sceneAnim, sceneAnimAction)) {
						if (sceneAnim != null) {
							Animation.release(sceneAnim);
						}
						sceneAnim = null;
						if (currentEvent != null) {
							startEvent(currentEvent);
							continueEvents();
							break;
						}
						finishEvents();
					}
				}
				break;
			case 103: {
				BattleScreen battle = getBattleScreen();
				if (frameCounter % 2 == 0) {
					battle.finishFrame++;
				}
				// After the finish animation ends, the event chain is closed before the battle
				// ends.
				if (battle.finishFrame >= Animation.frameCount(battle.finishAnim, 0)) {
					Animation.release(battle.finishAnim);
					finishEvents();
					battle.game.endBattle();
				}
				break;
			}
			// Same as state 101, but it uses action 0 and does not update the scene.
			case 105:
				if (frameCounter % 2 == 0) {
					sceneAnimFrame++;
					if (sceneAnimFrame >= Animation.frameCount(sceneAnim, 0)) {
						if (sceneAnim != null) {
							Animation.release(sceneAnim);
						}
						sceneAnim = null;
						if (currentEvent != null) {
							startEvent(currentEvent);
							continueEvents();
							break;
						}
						finishEvents();
					}
				}
				break;
			default:
				break;
		}
		updateEffects();
		Command nextEvent = null;
		if (eventQueue != null && eventQueue.size() > 0) {
			nextEvent = (Command) eventQueue.elementAt(0);
		}
		// caption timing runs while no other event is queued
		if (enemiesPrepared || eventQueue == null || eventQueue.size() <= 0 || nextEvent != null && nextEvent.type == 105) {
			if (caption != null) {
				if (caption == null) {
					if (((Vector) null).size() > 0) {
						caption = (String) ((Vector) null).elementAt(0);
						captionTicks = 999;
						((Vector) null).removeElementAt(0);
					} else {
						captionQueue = null;
						caption = null;
						captionLines = null;
						captionActive = false;
						captionTicks = 999;
					}
				} else if (captionTicks != 999 && captionTicks >= 25) {
					caption = null;
					captionLines = null;
					captionTicks = 999;
				} else if (captionTicks < 0) {
					captionTicks += 2;
				} else {
					captionTicks++;
				}
			}
		}
		// Popups update last, after the caption timing.
		updatePopups();
	}
}
