/*
 * Draws the map view and tears down and reloads the game data tables. drawObjects paints placed
 * tile sprites and ambient layers such as the swaying light, the drifting cloud, the falling
 * flyers and the effect list. drawActors paints map items, debug hit boxes and the y-sorted actors
 * through drawActorOn, which resolves each sprite with spriteFor. Both drawing methods centre the
 * tileCols × tileRows area on the screen and subtract camLeft/camTop. releaseResources empties the
 * shared static and instance state, then refills the tables either from saved data or from the
 * bundled option stream, and finally clears the shared instance.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {

	/**
	 * Sprites are culled against the screen before the nearestDistance/talkTarget shift is added. For
	 * example, with 16-pixel tiles and a 176-pixel-wide screen, mx = (128 - 176) / 2 = -24, which
	 * moves content 24 pixels to the right.
	 */
	private void drawObjects(Graphics g) {
		int mx = (tileCols * TileMap.tileWidth - GameCanvas.screenWidth) / 2;
		int my = (tileRows * TileMap.tileHeight - ((Displayable) screen).getHeight()) / 2;

		for (int i = 0; i < floatingTexts.size(); i++) {
			TileSprite sprite = ((Placement) floatingTexts
					.elementAt(i)).spawn;
			// Tile set images load on first use and stay cached in ts.image for later frames.
			TileSet ts = tileMap.getTileSet(sprite.tileSetId);
			byte anchor = Drawing.flipOf(sprite.flipH, sprite.flipV);
			if (ts.image == null) {
				ts.image = Drawing.loadImage(ts.image,
						ts.source);
			}
			int px = ((Placement) floatingTexts
					.elementAt(i)).col * TileMap.tileWidth - mx - camLeft;
			int py = ((Placement) floatingTexts
					.elementAt(i)).row * TileMap.tileHeight - my - camTop;
			if (px + sprite.width < 0 || px > GameCanvas.screenWidth
					|| py + sprite.height < 0
					|| py > GameCanvas.screenHeight)
				continue;

			Drawing.drawTile(
					g,
					ts.image,
					sprite.srcX,
					sprite.srcY,
					sprite.width,
					sprite.height,
					anchor,
					px + nearestDistance, py + talkTarget, 0);
		}

		// While an overlay animation is active, only the tiles are drawn and all ambient layers
		// are skipped.
		if (this.castAnim != null)
			return;

		if (chapterIndex == 1) {
			// chapter / 4 % 30 gives 0..29, which is folded into a triangle wave that peaks at
			// 15. At chapter 80 the value is 20, folded to 10, so the light is drawn at x = -5,
			// y = -20.
			int dx = chapter / 4 % 30;
			if (dx > 15)
				dx = 30 - dx;
			g.drawImage(minimapImage, dx - 50 + 35, -dx << 1, 0);
		}

		if (grassImage != null) {
			Overlay c = this.overlay;
			// The cloud moves one pixel per drawn frame, so its speed follows the frame rate.
			c.x++;
			int sh = GameCanvas.screenHeight;
			// a cloud that left the map starts again left of it
			if (this.overlay.x > tileMap.cols * TileMap.tileWidth
					|| this.overlay.y > tileMap.rows * TileMap.tileWidth) {
				// The cloud respawns at least 60 pixels left of the map plus a random margin, at a
				// random height.
				this.overlay.x = -60 - Drawing.nextInt(random, 20);
				this.overlay.y = Drawing.nextInt(random, tileMap.rows * TileMap.tileWidth);
			}
			// The cloud is drawn only while it lies within a margin of 10 pixels plus the image
			// size around the view.
			if (this.overlay.x - mx - camLeft > -10 - grassImage
					.getWidth()
					&& this.overlay.x - mx - camLeft < sh + 10
							+ grassImage.getWidth()
					&& this.overlay.y - my - camTop > -10 - grassImage
							.getWidth()
					&& this.overlay.y - my - camTop < sh + 10
							+ grassImage.getHeight()) {

				g.drawImage(grassImage, this.overlay.x - mx - camLeft,
						this.overlay.y - my - camTop, 0);
			}
		}
		if (effectAnim != null) {
			int sh = GameCanvas.screenHeight;
			for (byte i = 0; i < pendingEvents.size(); i = (byte) (i + 1)) {
				Overlay f = (Overlay) pendingEvents.elementAt(i);
				// Every fourth frame each flyer drifts left and down by a random step and advances
				// one animation frame. The frame wraps at 10, or at 4 when chapterIndex is 6.
				if (chapter % 4 == 0) {
					f.x -= (Drawing.nextInt(random, 2) + 3);
					f.y += (Drawing.nextInt(random, 3) + 3);
					f.frame = (f.frame + 1);
					int FrameNum = 10;
					if (chapterIndex == 6)
						 FrameNum = 4;
					if (f.frame >= FrameNum)
						f.frame = 0;

				}
				if (f.x > tileMap.cols
						* TileMap.tileWidth
						|| f.y > tileMap.rows * TileMap.tileWidth) {
					// A coin flip re-enters a lost flyer either along the top edge at a random x
					// or along the right edge at a random y.
					if (Drawing.nextInt(random, 2) == 0) {
						f.x = Drawing.nextInt(random, tileMap.cols
								* TileMap.tileWidth - 10) + 5;
						f.y = -10;
					} else {
						f.x = tileMap.cols * TileMap.tileWidth
								- 5;
						f.y = Drawing.nextInt(random, tileMap.rows * TileMap.tileWidth - 10) + 5;
					}

				}

				if (f.x - mx - camLeft > -10 && f.x - mx - camLeft < sh + 10
						&& f.y - my - camTop > -10 && f.y - my - camTop < sh + 10) {
					Animation.draw(effectAnim, g, f.x - mx - camLeft, f.y
							- my - camTop, 0, f.frame, false);

				}
			}
		}
		// Each effect is drawn at its current position before update() moves it, so a move shows
		// on the next frame.
		if (chapterIndex == 5) {
			for (byte i = 0; i < effects3.length; i = (byte) (i + 1)) {
				g.drawImage(backgroundImage2, effects3[i].x,
						effects3[i].y, 0);
				effects3[i]
						.update();
			}
		}
	}

	/**
	 * Element 1 of the row must be exactly "1". Any other string gives false, and a row with fewer
	 * than two elements throws.
	 */
	private static boolean isFlagSet(Vector infos) {
		boolean value;
		String flag;
		flag = (String) infos.elementAt(1);
		if (flag.equals("1")) {
			value = true;
		} else {
			value = false;
		}
		return value;
	}

	/**
	 * When one array is null, the other array itself is returned, not a copy. Otherwise a new
	 * array holds the fixed actors first. With lengths 3 and 2 the result has 5 slots, and the
	 * enemies sit at indices 3 and 4.
	 */
	private static Actor[] concatActors(Actor[] fixedActors,
			Actor[] enemies) {
		if (fixedActors == null && enemies == null)
			return null;
		if (fixedActors == null)
			return enemies;
		if (enemies == null)
			return fixedActors;
		Actor[] all = new Actor[fixedActors.length + enemies.length];
		for (int i = 0; i < fixedActors.length; i++)
			all[i] = fixedActors[i];
		for (int i = fixedActors.length; i < enemies.length + fixedActors.length; i++)
			all[i] = enemies[i - fixedActors.length];
		return all;
	}

	private void drawActors(Graphics g) {
		// Unlike drawObjects, nearestDistance/talkTarget are folded into mx/my here, so subtracting them
		// yields already-shifted screen positions.
		int mx = (tileCols * TileMap.tileWidth - GameCanvas.screenWidth) / 2
				+ nearestDistance;
		int my = (tileRows * TileMap.tileHeight - ((Displayable) screen).getHeight()) / 2
				+ talkTarget;
		if (triggers != null) {
			int size = triggers.size();
			for (int i = 0; i < size; i++) {
				Marker item = (Marker) triggers.elementAt(i);
				int x = item.x;
				int y = item.y;
				// Items are culled with a 16-pixel half-width and a 32-pixel height rising above
				// their anchor y.
				if ((x + 16 <= instance.camLeft + mx)
						|| (x - 16 >= instance.camLeft + mx
								+ GameCanvas.screenWidth)
						|| (y <= instance.camTop + my)
						|| (y - 32 >= instance.camTop + my
								+ GameCanvas.screenHeight)) {
					continue;
				}

				// Only state-0 items are drawn: towerAnim loops sequence 0 using chapter modulo
				// its length, and the item is shifted down 16 pixels.
				if (item.state == 0)
					Animation.draw(towerAnim, g, x - instance.camLeft - mx, y
							- instance.camTop - my + 16, item.state, chapter
							% Animation.frameLength(towerAnim, 0), false);
				else {
					int state = item.state;
				}
			}
		}
		if (GameCanvas.debug) {
			int size = itemList2.size();
			for (int i = 0; i < size; i++) {
				Box box = (Box) itemList2.elementAt(i);
				g.setColor(0, 0, 255);
				g.drawRect(box.x - this.camLeft - mx, box.y
						- this.camTop - my, box.width, box.height);
			}
		}

		// Enemies are drawn only alongside units. Sorting by y paints lower actors later, so they
		// overlap the ones above them.
		if (cardDefs != null) {
			Actor[] actors = concatActors(cardDefs, kindList);
			actors = sortByY(actors);
			for (int i = 0; i < actors.length; i++) {
				Actor actor = actors[i];
				// Kinds 274 and 275 are shown only while screenState is 2.
				if ((actor.kindId == 274 || actor.kindId == 275)
						&& screenState != 2)
					continue;
				drawActorOn(g, actor, mx, my);
			}
		}

	}

	private void drawActorOn(Graphics g, Actor actor, int mx, int my) {
		// An actor is skipped when both coordinates are negative, or when it is hidden or removed.
		if ((actor.x < 0 && actor.y < 0) || actor.hidden || actor.removed)
			return;
		Animation sprite = spriteFor(actor);
		if (sprite == null)
			return;
		// The bounds serve as half-extents: index 0 is horizontal, index 1 is vertical.
		int[] bounds = Animation.boundsOf(sprite, actor.action, actor.frame);
		int nx = actor.x - mx - camLeft;
		int ny = actor.y - my - camTop;
		if (!(nx + bounds[0] > 0 && nx - bounds[0] < GameCanvas.screenWidth
				&& ny + bounds[1] > 0 && ny - bounds[1] < GameCanvas.screenHeight))
			return;

		int curFrame = 0;

		// Types 10 and 12 draw from loadAnimation(type) instead of the kind sprite. A stepFrame of
		// -1 is written back as 0 before drawing.
		if (actor.type == 10) {
			if (actor.stepFrame == -1)
				actor.stepFrame = 0;
			Animation.draw(loadAnimation(actor.type), g, nx, ny, 0,
					actor.stepFrame, false);
		} else if (actor.type == 12) {
			if (actor.stepFrame == -1)
				actor.stepFrame = 0;
			Animation.draw(loadAnimation(actor.type), g, nx, ny, 0,
					actor.stepFrame, false);
		} else if (actor.type == 13) {
			// (chapter % 2 << 2) - 2 alternates between -2 and +2, so the sprite shakes
			// horizontally.
			Animation.draw(
					sprite,
					g,
					nx + (chapter % 2 << 2) - 2, ny, actor.action,
					actor.frame, Drawing.transformFor(actor.facing));
		} else if (actor.active) {
			// Active actors get the bubble image centred 3 pixels above them, except kinds 212 to
			// 215.
			boolean drawHead = true;
			int[] noHeadIds = { 212, 213, 214, 215 };
			for (byte i = 0; i < noHeadIds.length; i = (byte) (i + 1)) {
				if (actor.kindId == noHeadIds[i]) {
					drawHead = false;
					break;
				}
			}
			if (drawHead) {
				g.drawImage(bubbleImage, nx - (bubbleImage.getWidth() / 2),
					ny - (bubbleImage.getHeight() / 2) - 3, 0);
			}

			if (actor.kindId == 1 && !this.grassVisible
					&& screenState == 2) {
				// The huan animation is created once and kept. Its frame cycles 0..4, advancing
				// every two frames.
				if (cursorAnim == null) {
					cursorAnim = new Animation("/ui/huan.ani");
				}
				Animation.draw(cursorAnim, g, nx - 1, ny, 0, chapter / 2 % 5,
						false);
			}

			// mirrored modes swap each pose for its counterpart
			switch (actor.mirrorMode) {
			case 0:

				Animation.draw(sprite, g, nx, ny, actor.action,
						actor.frame, Drawing.transformFor(actor.facing));

				break;
			// Mode 1 swaps neighbouring sequences: 0↔1, 2↔3, 4↔5 and 6↔7. Any other action falls
			// back to sequence 0.
			case 1:
				if (actor.action == 0)
					curFrame = 1;
				else if (actor.action == 1)
					curFrame = 0;
				else if (actor.action == 2)
					curFrame = 3;
				else if (actor.action == 3)
					curFrame = 2;
				else if (actor.action == 4)
					curFrame = 5;
				else if (actor.action == 5)
					curFrame = 4;
				else if (actor.action == 6)
					curFrame = 7;
				else if (actor.action == 7)
					curFrame = 6;

				Animation.draw(sprite, g, nx, ny, curFrame, actor.frame, Drawing.transformFor(actor.facing));
				break;
			// Mode 2 maps actions 0..3 to sequences 5, 4, 7 and 6. Other actions use sequence 0.
			case 2:
				if (actor.action == 0)
					curFrame = 5;
				else if (actor.action == 1)
					curFrame = 4;
				else if (actor.action == 2)
					curFrame = 7;
				else if (actor.action == 3)
					curFrame = 6;
				Animation.draw(sprite, g, nx, ny, curFrame, actor.frame, Drawing.transformFor(actor.facing));
				break;
			// Mode 3 shifts actions 0..3 up by four. Other actions use sequence 0.
			case 3:
				if (actor.action == 0)
					curFrame = 4;
				else if (actor.action == 1)
					curFrame = 5;
				else if (actor.action == 2)
					curFrame = 6;
				else if (actor.action == 3)
					curFrame = 7;
				Animation.draw(sprite, g, nx, ny, curFrame, actor.frame, Drawing.transformFor(actor.facing));
				break;
			default:
				break;

			}
		}

		if (actor.active) {
			int[] size = null;
			Vector row = null;
			// The info row is fetched once through getGroup and cached on the actor. Element 3
			// must parse as an integer level.
			if (actor.info == null) {
				row = getGroup(actor.infoId);
				actor.info = row;
			} else {
				row = actor.info;
			}

			if (row != null) {
				String levelStr = (String) row.elementAt(3);
				int lev = Integer.parseInt(levelStr);
				if (lev > 0) {
					size = Animation.boundsOf(sprite, actor.action, actor.frame);

					if (!(actor.x + size[0] + 10 <= instance.camLeft + nx
							|| actor.x - size[0] - 10 >= instance.camLeft
									+ nx + GameCanvas.screenWidth
							|| actor.y + size[1] + 16 <= instance.camTop + ny
							|| actor.y - size[1] - 16 >= instance.camTop + ny
									+ GameCanvas.screenHeight)) {

						int type = 0;
					   // Levels 5 and 10 choose icon 0, levels 6 and 11 choose icon 1, and other
					   // levels show none. The icon bobs one pixel every three frames and sits
					   // above a sprite height capped at 40. For example, size[1] = 50 gives ny -
					   // 67 or ny - 68.
					   if (lev == 5 || lev == 6 || lev == 10 || lev == 11) {
							if (lev == 5 || lev == 10) {
								type = 0;
							} else if (lev == 6 || lev == 11) {
								type = 1;
							}
							Drawing.drawIcon(g, iconImage, nx - 6, ny - 27 - (size[1]>40?40:size[1])
									- chapter / 3 % 2, 12, 20, type);
						}
					}
				}
			}
		}
	}

	/**
	 * The lookup goes from the actor kind id through findIndexById to the card definition, whose
	 * kindIndex selects the ActorKind. The animation is built on first use and shared by all
	 * actors of that kind until releaseSprites drops it.
	 */
	final Animation spriteFor(Actor actor) {

		int id = actor.kindId;
		KindEntry def = itemData[findIndexById(id)];

		short sid=def.kindIndex;
		int index=sid;
		ActorKind spriteDefs[]=skills;
		int indexxx=sid;
		ActorKind actorKind=spriteDefs[indexxx];

		if (actorKind.anim == null)
			actorKind.anim = new Animation(skills[indexxx].path);
		return skills[index].anim;
	}

	/**
	 * This is an insertion sort, quadratic in the number of actors. Each actor goes before the
	 * first entry with an equal or greater y, so ties end up in reverse order. For y values 5a, 3,
	 * 5b the result is 3, 5b, 5a. A null input returns null.
	 */
	private static Actor[] sortByY(Actor[] all) {
		if (all == null)
			return all;
		Vector temp = new Vector();
		for (int i = 0; i < all.length; i++) {
			Actor actor = all[i];
			int size = temp.size();
			boolean added = false;
			for (int j = 0; j < size; j++) {
				Actor actor2 = (Actor) temp.elementAt(j);
				if (actor.y <= actor2.y) {
					temp.insertElementAt(actor, j);
					added = true;
					break;
				}
			}
			if (!added) {
				temp.addElement(actor);
			}
		}
		Actor[] sorted = new Actor[temp.size()];
		temp.copyInto(sorted);
		return sorted;
	}

	/**
	 * The image is positioned so that its point (nx, ny) lands at (x, y), and only a width ×
	 * height window is shown. The clip is then reset to the full screen, not to any earlier clip.
	 */
	private static void drawClipped(Graphics g, Image image, int x, int y, int nx,
			int ny, int width, int height) {
		g.setClip(x, y, width, height);
		g.drawImage(image, x - nx, y - ny, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Dropping every kind's animation makes spriteFor reload it lazily on next use. The gc call
	 * then asks the VM to reclaim the freed images.
	 */
	static void releaseSprites() {
		int count;
		count = skills.length;
		int i;
		for (i = 0; i < count; i++) {
			ActorKind actorKind = skills[i];
			if (actorKind.anim != null) {
				ActorKind actorKind2 = skills[i];
				Animation.release(actorKind2.anim);
			}
			ActorKind ActorKind = skills[i];
			ActorKind.anim = null;
		}
		Runtime.getRuntime().gc();
	}

	/**
	 * Collections are emptied in place rather than replaced, so other holders see them empty.
	 * messageQueue, party, questLog and rewardList must be non-null here.
	 */
	public final void releaseResources() {

		if (Resources.cache != null ) {
			Resources.cache.release();

		}
		messageQueue.removeAllElements();
		Resources.cache = null;

		tileMap.clear();
		screenBuffer = null;

		musicNames = null;
		chatLines = null;

		chatText = null;
		npcNames = null;

		Animation.release(backgroundAnim);
		backgroundAnim = null;
		frameImage = null;
		if (towerAnim != null)
			Animation.release(towerAnim);
		towerAnim = null;

		enemyImage = null;
		faceImages = null;

		log.removeAllElements();
		cardDefs = null;
		kindList = null;
		if (itemList2 != null) {
			itemList2.removeAllElements();
		}
		if (visibleNpcs != null)
			visibleNpcs.removeAllElements();
		visibleItems = null;
		pendingCommand = null;
		inventory.removeAllElements();
		questLog.removeAllElements();
		rewardList.removeAllElements();
		hero = null;
		if (triggers != null)
			triggers.removeAllElements();
		releaseSprites();
		targetName = "";
		if (tasks != null)
			tasks.removeAllElements();
		if (finishedTasks != null)
			finishedTasks.removeAllElements();
		if (description != null)
			description = "";
		if (eventList != null)
			eventList.removeAllElements();
		if (flagCodes != null) {
			flagCodes = "";
		}
		if (introText != null)
			introText = "";
		knownCards = "";
		inputChoices = null;
		for (int i = 0; i < bags.length; i++) {
			bags[i].removeAllElements();
		}
		// A resumed game rebuilds the tables from saved state after clearing them and applying
		// defaults. A fresh game reads them from the bundled stream instead.
		OptionLoader cs = new OptionLoader(screen);
		if (screen.resumed) {
			cs.clearTables();
			cs.initDefaults();

			OptionLoader.restoreActors(screen);
			OptionLoader.restoreItems(screen);
			OptionLoader.restoreSkills(screen);
			OptionLoader.restoreMaps(screen);
			cs.restoreParty(screen);
			OptionLoader.restoreTasks(screen);
			OptionLoader.restoreFlags(screen);
			OptionLoader.restoreShops(screen);
			OptionLoader.restoreEvents(screen);
			cs.restoreBags(screen);
			OptionLoader.restoreCards(screen);

		} else {
			try {
				// The read calls consume one sequential stream, so their order must match the data
				// layout. restoreShops runs between readCards and readEnemies. On an IOException
				// the trace is printed and the tables that were already read stay loaded.
				DataInputStream is = new DataInputStream(this.getClass()
						.getResourceAsStream("/option/all"));
				OptionLoader.readItems(is);
				OptionLoader.readSkills(is);
				OptionLoader.readTasks(is);
				OptionLoader.readActors(is);
				OptionLoader.readBags(is);
				OptionLoader.readFlags(is);
				OptionLoader.readEvents(is);
				OptionLoader.readShops(is);
				OptionLoader.readCards(is);
				OptionLoader.restoreShops(screen);
				OptionLoader.readEnemies(is);
				OptionLoader.readParty(is);
				OptionLoader.readDialogs(is);
				OptionLoader.readMaps(is);
				is.close();
			} catch (IOException e7) {
				e7.printStackTrace();
			}
		}

		// Clearing the shared instance means a new screen must be created before drawing again.
		instance = null;
	}

	/**
	 * The current screenState is saved so the flash state 33 can later return to it. The step,
	 * phase and progress counters restart from zero.
	 */
	private void startDaguang() {
		leftPanel = new Animation("/attack/daguang.ani");
		this.dialogLength = screenState;
		this.spawnCooldown = 0;
		this.chargeLevel = 0;
		GameScreen.stepCount = 0;
		screenState = 33;
	}

	/**
	 * The table of info rows is not in source, so no row is known and no marker is drawn.
	 */
	private Vector getGroup(int infoId) {
		return null;
	}

}
