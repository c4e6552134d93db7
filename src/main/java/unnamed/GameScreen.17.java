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

	/**
	 * Called once per frame; most branches return early, and those returns skip the effect,
	 * caption and popup updates at the end.
	 */
	public final void update() {
		// Because 1000 is even, the % 2 alternation used by later states continues unbroken across
		// the wrap.
		if (++chapter >= 1000) {
			chapter = 0;
		}
		if (screenState == 2) {
			if (pendingMenu < 0) {
				// total power of the party
				int totalPower = 0;
				// Summed fresh every frame, so the power requirement follows current party power.
				for (byte index = 0; index < inventory.size(); index++) {
					totalPower += ((Fighter) inventory.elementAt(index)).power;
				}
				for (byte index = 0; index < chapters.length; index++) {
					// An achievement unlocks only when every threshold is met and progress exactly
					// equals goal.
					if (!chapters[index].unlocked && !chapters[index].hidden
							&& chapters[index].requiredTime <= lastTime
							&& chapters[index].requiredPower <= totalPower
							&& chapters[index].requiredLevel <= heroMode
							&& chapters[index].progress == chapters[index].goal) {
						initPose(index);
					}
				}
			}
		}
		handleCommand();
		if (particles != null) {
			for (int index = 0; index < particles.length; index++) {
				Countdown particle = particles[index];
				// This local shadows the mapHeight field and holds the current particle origin, not
				// the screen origin.
				int originY = camTop;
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
						// The fall distance is corrected by how far camTop has moved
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
					particles[index].originX = camLeft;
					particles[index].originY = camTop;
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
		switch (screenState) {
			// These states only advance the scene.
			case 1:
			case 86:
			case 94:
			case 109:
			case 110:
				drawBattle();
				break;
			case 2:
				// scrolling ticker text
				if (--GameCanvas.tickerX < -1 * GameCanvas.font.stringWidth(GameCanvas.tickerText)) {
					GameCanvas.tickerX = GameCanvas.width;
				}
				drawBattle();
				if (!hasSelection()) {
					resetSelection();
				}
				break;
			case 3:
				drawRectAnim();
				drawBattle();
				break;
			case 5:
			case 6:
				// fade in / fade out
				switch (screenState) {
					// Both fades take 21 frames to go from 0 to 63. Fade-in clamps at 63 and
					// resumes the event.
					case 5:
						shakeTime += 3;
						if (shakeTime >= 63) {
							shakeTime = 63;
							releaseDialog(pendingCommand);
							clearAll();
							return;
						}
						break;
					case 6:
						shakeTime -= 3;
						// Fade-out clamps at 0 and hides the overlay before it resumes the event.
						if (shakeTime < 0) {
							shakeTime = 0;
							walking = false;
							releaseDialog(pendingCommand);
							clearAll();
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
				if (noticeText == null) {
					if (notices != null && notices.size() > 0) {
						noticeText = (String) notices.elementAt(0);
						setFadeColor(0, 0, 200);
						notices.removeElementAt(0);
						musicNames = null;
						return;
					}
					loadingImage = null;
					notices = null;
					noticeText = null;
					musicNames = null;
					// musicOn makes the chain finish even when a current event is waiting.
					if (!musicOn) {
						if (pendingCommand != null) {
							releaseDialog(pendingCommand);
							clearAll();
							return;
						}
						closeScreen();
						return;
					}
					closeScreen();
					return;
				}
				// A fully revealed message is dropped after 200 frames, but only once pendingText
				// is null or empty; otherwise it stays.
				if (isFadeWhite()) {
					if (++noticeTimer >= 200 && (pendingText == null || pendingText.equals(""))) {
						noticeText = null;
						noticeTimer = 0;
						return;
					}
				} else {
					fadeTowardWhite(30);
				}
				return;
			case 8:
				showResult();
				return;
			// Camera pan: on arrival the event chain resumes with state set to 4, which replaces
			// whatever state startEvent assigned before continueEvents runs.
			case 9: {
				// move the camera towards its target
				int speed = this.npcIndex;
				if (mapX == shakeX && mapY == shakeY) {
					if (pendingCommand != null) {
						releaseDialog(pendingCommand);
						screenState = 4;
						clearAll();
						break;
					}
					closeScreen();
					break;
				}
				// When the gap is smaller than speed, the camera scrolls by the exact gap; e.g.
				// mapX 95, target 100, speed 8 calls scrollRight(5) rather than 8.
				if (Math.abs(shakeX - mapX) < speed && shakeX - mapX != 0) {
					if (mapX < shakeX) {
						scrollRight(Math.abs(shakeX - mapX));
					} else {
						scrollLeft(Math.abs(shakeX - mapX));
					}
				}
				if (Math.abs(shakeY - mapY) < speed && shakeY - mapY != 0) {
					if (mapY < shakeY) {
						scrollDown(Math.abs(shakeY - mapY));
					} else {
						scrollUp(Math.abs(shakeY - mapY));
					}
				}
				if (mapX < shakeX) {
					scrollRight(speed);
				} else if (mapX > shakeX) {
					scrollLeft(speed);
				}
				// Vertical movement follows the same rule; the break only skips the scrollUp
				// check.
				if (mapY < shakeY) {
					scrollDown(speed);
					break;
				}
				if (mapY > shakeY) {
					scrollUp(speed);
				}
				break;
			}
			// Fires when heroFrame goes below zero, so a start value of 2 waits three frames.
			case 10:
				heroFrame--;
				if (heroFrame < 0) {
					if (pendingCommand != null) {
						releaseDialog(pendingCommand);
						clearAll();
						break;
					}
					closeScreen();
				}
				break;
			// Returns to state 0 once stepCount passes 5; the counter is not reset here.
			case 11:
				if (++stepCount > 5) {
					screenState = 0;
				}
				return;
			// Unlike state 7, revealed text here never times out.
			case 12:
				if (!isFadeWhite()) {
					fadeTowardWhite(30);
				}
				return;
			case 16:
				getSubScreen().update();
				break;
			case 32: {
				boolean keepSelection = false;
				if (screenState == 32) {
					keepSelection = true;
				}
				if (screenState == 31) {
					chatText = null;
					chatLines = null;
					npcNames = null;
				}
				// Every available member re-enters with at least 1 hp, selected, with status 1.
				loadLayout();
				if (keepSelection) {
					for (byte index = 0; index < inventory.size(); index++) {
						Fighter member;
						if ((member = (Fighter) inventory.elementAt(index)).available) {
							if (member.hp == 0) {
								member.hp = 1;
							}
							member.selected = true;
							member.status = 1;
						}
					}
					// Clearing this forces state 33 to build a fresh enemy set through
					// prepareEnemies.
					battleOver = false;
				} else {
					battleOver = false;
					for (byte index = 0; index < inventory.size(); index++) {
						Fighter member;
						if ((member = (Fighter) inventory.elementAt(index)).available) {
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
				switch (chargeLevel) {
					case 0: {
						// Waits until stepCount passes 2 before the heavy loading starts.
						if (stepCount <= 2) {
							stepCount++;
							break;
						}
						partyMembers = new Fighter[partySize];
						members = null;
						animations.removeAllElements();
						showHud = true;
						dropList.removeAllElements();
						int size = inventory.size();
						// If no member is both selected and available, the first party member is
						// selected, whether or not it is available.
						boolean hasSelected = false;
						for (int index = 0; index < size; index++) {
							Fighter member;
							if ((member = (Fighter) inventory.elementAt(index)).selected && member.available) {
								hasSelected = true;
								break;
							}
						}
						if (!hasSelected) {
							Fighter member;
							(member = (Fighter) inventory.elementAt(0)).selected = true;
							member.status = 1;
						}
						if (gameMode > 0) {
							soundPlayer.setChannel(2);
							soundPlayer.load(gameMode);
							soundPlayer.play();
						}
						System.gc();
						System.gc();
						System.gc();
						healAmount = 0;
						int partySize = inventory.size();
						System.gc();
						int memberIndex = 0;
						// A failed load undoes the loaded increment but still advances
						// memberIndex. With rowCount 5 and seven members where member 2 fails,
						// members 0, 1, 3, 4 and 5 load and 6 is never tried.
						for (int loaded = 0; loaded < rowCount && memberIndex < partySize; loaded++) {
							Fighter member;
							(member = (Fighter) inventory.elementAt(memberIndex)).actions = null;
							System.gc();
							if (loadMember(member)) {
								if (member.actions == null) {
									member.actions = new Vector();
								}
								member.actions.removeAllElements();
								// Every loaded member is reset for battle, but only available ones
								// join dropList.
								if (member.available) {
									dropList.addElement(member);
								}
								Fighter.resetForBattle(member);
								memberIndex++;
							} else {
								loaded--;
								memberIndex++;
							}
						}
						lastMusic = -1;
						lastSound = -1;
						nextMusic = -1;
						maxBuffs = 4;
						round = 0;
						showStatus = true;
						// Button images are loaded only once and kept for later battles.
						if (frames == null) {
							frames = new Image[4];
							for (byte index = 0; index < frames.length; index++) {
								frames[index] = Drawing.loadImage(frames[index], "/ui/b" + index + ".png");
							}
						}
						arrowRightAnim = new Animation("/attack/mie.ani");
						arrowUpAnim = new Animation("/attack/attend.ani");
						setBattleMode(1);
						arrowDownAnim = new Animation("/attack/jian.ani");
						arrowLeftAnim = new Animation("/attack/mu.ani");
						skillAnims = new Animation[3];
						skillAnims[0] = new Animation("/attack/d.ani");
						skillAnims[1] = new Animation("/attack/l.ani");
						skillAnims[2] = new Animation("/attack/z.ani");
						iconFrames = new Image[2];
						for (byte index = 0; index < iconFrames.length; index++) {
							iconFrames[index] = Drawing.loadImage(iconFrames[index], "/attack/state" + index + ".png");
						}
						faceImages = new Image[2];
						for (byte index = 0; index < faceImages.length; index++) {
							faceImages[index] = Drawing.loadImage(faceImages[index], "/attack/diao" + index + ".png");
						}
						selectAnim = new Animation("/attack/shu.ani");
						confirmAnim = new Animation("/attack/xiaoshi.ani");
						Fighter.loadShared(this);
						// Enemies that were already prepared are reused; only their queued actions
						// are cleared.
						if (!battleOver) {
							rollLoot();
						} else {
							int enemyCount = rewardList.size();
							for (int index = 0; index < enemyCount; index++) {
								Fighter enemy;
								if ((enemy = (Fighter) rewardList.elementAt(index)).actions == null) {
									enemy.actions = new Vector();
								}
								enemy.actions.removeAllElements();
							}
						}
						for (int index = 0; index < partyMembers.length; index++) {
							partyMembers[index] = null;
						}
						for (int index = 0; index < enemies.length; index++) {
							enemies[index] = null;
						}
						System.gc();
						for (int index = 0; index < memberMaxHp.length; index++) {
							memberMaxHp[index] = 0;
						}
						for (int index = 0; index < memberMaxMp.length; index++) {
							memberMaxMp[index] = 0;
						}
						// the first picked fighter takes the middle slot
						for (int index = 0; index < GameScreen.partySize; index++) {
							Fighter fighter;
							if ((fighter = findUsableUnit(dropList, partyMembers, null)) != null) {
								Fighter.enterBattle(fighter);
							}
							// With a team of three, the picks fill slots 1, 0 and 2 in that order,
							// so the next two flank the middle. A null pick still takes its slot,
							// leaving it empty.
							if (GameScreen.partySize >= 3) {
								switch (index) {
									case 0:
										partyMembers[1] = fighter;
										break;
									case 1:
										partyMembers[0] = fighter;
										break;
									case 2:
										partyMembers[2] = fighter;
										break;
									default:
										partyMembers[index] = fighter;
										break;
								}
							} else {
								partyMembers[index] = fighter;
							}
						}
						for (int index = 0; index < GameScreen.partySize; index++) {
							Fighter fighter;
							if ((fighter = findUsableUnit(rewardList, enemies, null)) != null) {
								Fighter.enterBattle(fighter);
							}
							if (GameScreen.partySize >= 3) {
								switch (index) {
									case 0:
										enemies[1] = fighter;
										break;
									case 1:
										enemies[0] = fighter;
										break;
									case 2:
										enemies[2] = fighter;
										break;
									default:
										break;
								}
							} else {
								enemies[index] = fighter;
							}
						}
						getSubScreen();
						BattleScreen.sortFighters(partyMembers);
						getSubScreen();
						BattleScreen.sortFighters(enemies);
						int screenWidth;
						// Spacing is 10 below width 170, 30 from 171 to 219, and 45 otherwise; a
						// width of exactly 170 gets 45.
						if ((screenWidth = GameCanvas.width) < 170) {
							statusY = 10;
						} else if (screenWidth > 170 && screenWidth < 220) {
							statusY = 30;
						} else {
							statusY = 45;
						}
						for (int index = 0; index < memberHp.length; index++) {
							if (partyMembers[index] != null) {
								Fighter.loadAnimation(partyMembers[index].unitId, this);
								Fighter.loadEffects(partyMembers[index].unitId, this);
							}
						}
						for (int index = 0; index < memberMp.length; index++) {
							if (enemies[index] != null) {
								Fighter.loadAnimation(enemies[index].unitId, this);
								Fighter.loadEffects(enemies[index].unitId, this);
							}
						}
						turn = 0;
						currentHero = null;
						castAnim = new Animation("/attack/a.ani");
						healAnim = new Animation("/attack/b.ani");
						attackAnim = new Animation("/attack/daji.ani");
						hitAnim = new Animation("/attack/defend.ani");
						buffs.removeAllElements();
						questLog.size();
						pendingItem = -1;
						// After startBattle, ticks restart for the pause of step 2.
						applySkills();
						stepCount = 0;
						chargeLevel = 2;
						break;
					}
					case 2:
						// Pauses five frames before the wipe.
						if (++stepCount > 4) {
							stepCount = 0;
							chargeLevel = 3;
						}
						break;
					case 3:
						// The wipe grows 10 pixels a frame up to half the screen height; e.g.
						// height 320 takes 16 frames. Then battle control passes to state 16, with
						// chargeLevel back at 0 for the next battle.
						if ((stepCount += 10) >= GameCanvas.height / 2) {
							stepCount = 0;
							chargeLevel = 0;
							screenState = 16;
						}
						break;
					default:
						break;
				}
				break;
			case 35: {
				// bring in the next enemy
				BattleScreen battle = getSubScreen();
				battle.game.currentTarget = null;
				battle.game.enemies[battle.game.statusX] = null;
				// The pick excludes buffs. If nothing is left, the battle ends only when
				// hasPending(false) is false; otherwise play returns to state 16.
				battle.game.currentTarget = findUsableUnit(battle.game.rewardList, battle.game.enemies, battle.game.buffs);
				if (battle.game.currentTarget == null) {
					if (!battle.game.hasPending(false)) {
						battle.game.onBattleWon();
						break;
					}
					screenState = 16;
					break;
				}
				battle.game.currentTarget.ready = false;
				battle.game.turn = 2;
				battle.game.enemies[battle.game.statusX] = battle.game.currentTarget;
				// The slot offset is 30 plus the first value of the enemy's frame bounds at its
				// position.
				battle.game.memberMp[battle.game.statusX] = Animation.frameBounds(
						Fighter.loadAnimation(battle.game.currentTarget.unitId, battle.game),
						battle.game.currentTarget.posX, battle.game.currentTarget.posY)[0] + 30;
				Fighter.setAction(battle.game.currentTarget, 1);
				screenState = 16;
				break;
			}
			case 72:
				Resources.active.update();
				break;
			case 91:
				effectWidth -= 2;
				if (effectWidth < 10) {
					effectWidth = 8;
				}
				return;
			// The frame advances only while chapter / 3 is even, which is three frames on and
			// three off. The effect ends once shadowTarget exceeds the frame count.
			case 95:
				if (chapter / 3 % 2 == 0) {
					shadowTarget++;
					if (shadowTarget > Animation.frameCount(yanwuAnimation, 0)) {
						if (yanwuAnimation != null) {
							Animation.release(yanwuAnimation);
						}
						yanwuAnimation = null;
						if (pendingCommand != null) {
							releaseDialog(pendingCommand);
							clearAll();
							break;
						}
						closeScreen();
					}
				}
				break;
			case 96:
				// Counting from zero, types 0 and 1 end after 16 frames and type 2 after 11. Type
				// 3 grows 10 a frame, clamped to half the width. Type 4 takes 101 frames, and type
				// 5 counts down past zero.
				switch (encounterSteps) {
					case 0:
					case 1:
						if ((stepCount += 2) > 30) {
							finishStage();
						}
						break;
					case 2:
						if ((stepCount += 2) > 20) {
							finishStage();
						}
						break;
					case 3:
						if ((stepCount += 10) > GameCanvas.width / 2) {
							stepCount = GameCanvas.width / 2;
							finishStage();
						}
						break;
					case 4:
						if (++stepCount > 100) {
							finishStage();
						}
						break;
					case 5:
						if (--stepCount < 0) {
							finishStage();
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
				rainTimer++;
				if (rainTimer >= Animation.frameCount(rightPanel, 0)) {
					rainTimer = 0;
				}
				if (fadeWidth < -1 * Animation.frameBounds(rightPanel, 0, rainTimer)[0]) {
					fadeWidth += 7;
					break;
				}
				fadeWidth += step;
				if (fadeWidth > GameCanvas.width) {
					// After the sprite leaves the right edge, the chain resumes first, and then
					// the animation and particles are released.
					if (pendingCommand != null) {
						releaseDialog(pendingCommand);
						clearAll();
					} else {
						closeScreen();
					}
					if (rightPanel != null) {
						Animation.release(rightPanel);
					}
					rightPanel = null;
					rainDrops = null;
					break;
				}
				if (rainDrops != null) {
					for (int index = 0; index < rainDrops.length; index++) {
						// Particles that left the view reappear at the right edge with a new size
						// and speed.
						if (rainDrops[index].isOutOfView()) {
							rainDrops[index].x = GameCanvas.width;
							rainDrops[index].size = Drawing.random(random, 10) + 30;
							rainDrops[index].speed = Drawing.random(random, 10) + 15;
						}
					}
				}
				break;
			}
			case 101:
				drawBattle();
				// The scene animation advances every other frame and is released after its last
				// frame of fadeX.
				if (chapter % 2 == 0) {
					fadeY++;
					if (fadeY >= Animation.frameCount(tipAnim, fadeX)) {
						if (tipAnim != null) {
							Animation.release(tipAnim);
						}
						tipAnim = null;
						if (pendingCommand != null) {
							releaseDialog(pendingCommand);
							clearAll();
							break;
						}
						closeScreen();
					}
				}
				break;
			case 103: {
				BattleScreen battle = getSubScreen();
				if (chapter % 2 == 0) {
					battle.finishFrame++;
				}
				// After the finish animation ends, the event chain is closed before the battle
				// ends.
				if (battle.finishFrame >= Animation.frameCount(battle.finishAnim, 0)) {
					Animation.release(battle.finishAnim);
					closeScreen();
					battle.game.onBattleWon();
				}
				break;
			}
			// Same as state 101, but it uses action 0 and does not update the scene.
			case 105:
				if (chapter % 2 == 0) {
					fadeY++;
					if (fadeY >= Animation.frameCount(tipAnim, 0)) {
						if (tipAnim != null) {
							Animation.release(tipAnim);
						}
						tipAnim = null;
						if (pendingCommand != null) {
							releaseDialog(pendingCommand);
							clearAll();
							break;
						}
						closeScreen();
					}
				}
				break;
			default:
				break;
		}
		processCaption();
		Command nextEvent = null;
		if (visibleNpcs != null && visibleNpcs.size() > 0) {
			nextEvent = (Command) visibleNpcs.elementAt(0);
		}
		// caption timing runs while no other event is queued
		if (battleOver || visibleNpcs == null || visibleNpcs.size() <= 0 || nextEvent != null && nextEvent.type == 105) {
			if (chatText != null) {
				if (chatText == null) {
					if (((Vector) null).size() > 0) {
						chatText = (String) ((Vector) null).elementAt(0);
						nearestDistance = 999;
						((Vector) null).removeElementAt(0);
					} else {
						chatLines = null;
						chatText = null;
						npcNames = null;
						chatOpen = false;
						nearestDistance = 999;
					}
				} else if (nearestDistance != 999 && nearestDistance >= 25) {
					chatText = null;
					npcNames = null;
					nearestDistance = 999;
				} else if (nearestDistance < 0) {
					nearestDistance += 2;
				} else {
					nearestDistance++;
				}
			}
		}
		// Popups update last, after the caption timing.
		updateFollowers();
	}

	/**
	 * Loads one member's battle sprite during battle setup; false when it could not be loaded, so
	 * the member does not count towards rowCount.
	 */
	private boolean loadMember(Fighter member) {
		return Fighter.loadAnimation(member.unitId, this) != null;
	}

	/**
	 * Battle setup calls this once, with 1. Nothing in the source reads a battle mode, so it
	 * changes nothing.
	 */
	private void setBattleMode(int mode) {
	}
}
