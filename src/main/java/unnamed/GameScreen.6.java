/*
 * Runs the overworld screen: it moves the hero with the keypad, tests each step for collisions,
 * scrolls the map camera and dispatches the menu, save and script keys. handleKey asks canMoveTo
 * whether a step is clear. canMoveTo checks other units, then scene items, then map tiles through
 * collidesTiles. A clear step calls one scroll method, and the hero's x/y then shift by however
 * much currentX/currentY actually changed. The scroll methods share firstCol/firstRow,
 * cropX/cropY, mapX/mapY and backBuffer, and they redraw only the tile column or row that a scroll
 * newly exposes.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {
	byte stage = -1;
	int frame = 0;
	static int totalFrames;
	static boolean debugMode;
	int[][] dirVectors = {{1, 0}, {4, 0}, {2, 0}, {3, 0}};
	int mapIndex;
	/**
	 * While this is zero or more, handleKey only marks the key completed and ignores it.
	 */
	private byte inputLock = -1;
	private int pageIndex;
	short selIndex;
	short cancelIndex;
	/**
	 * Index 3 gates the key 49 jump to map 30.
	 */
	boolean[] unlocked = {true, true, true, true};
	/**
	 * Holds the map id, the tile-snapped x and y, and the hero direction, recorded just before map
	 * 30 is loaded.
	 */
	int[] returnPoint = new int[4];
	boolean fading = false;
	static GameCanvas canvas = null;
	public static int gameMode = 3;
	static boolean canContinue = false;
	/**
	 * Multiplies stepSize, giving the pixel distance of every movement and scroll step.
	 */
	static int speedFactor = 1;
	int stepSize;
	static boolean noEncounterUnlocked;
	TileMap map;
	static Image backBuffer;
	static boolean backBufferInit = false;
	static int ticks = 0;
	private int viewCols;
	private int viewRows;
	/**
	 * Viewport size in tiles; (mapCols * tile - screen width) >> 1 is the half-difference used for
	 * every horizontal margin below.
	 */
	private static int mapCols = 8;
	private static int mapRows = 9;
	/**
	 * Map column and row held at back-buffer column cropX and row cropY.
	 */
	private int firstCol;
	private int firstRow;
	/**
	 * Pixel offset of the back buffer. Once it crosses the margin threshold it jumps by one tile
	 * and a new column or row is drawn.
	 */
	private int mapX;
	private int mapY;
	/**
	 * World pixel position that the camera tracks; the scroll methods undo their change when a
	 * move is refused, so callers read the difference.
	 */
	int currentX;
	int currentY;
	/**
	 * Ring start inside the back buffer. Column cropX holds map column firstCol, and columns
	 * before it hold the last columns of the view.
	 */
	private int cropX;
	private int cropY;
	static int storyProgress = 0;
	Vector messegeV;
	String unitId;
	static Vector eventLog = new Vector();
	int[] moveCursor;
	int stepCount;
	Actor[] displayUnits;
	private Vector pendingEvents;
	Unit hero;
	String playerName;
	int mapId;
	Vector sceneItems;
	/**
	 * Checked by the fire key after pendingEvents, so queued events take precedence over item
	 * interaction.
	 */
	private Marker nearbyItem;
	/**
	 * The save key only asks for confirmation while this is false; a call made after it is true
	 * performs the save and clears it.
	 */
	static boolean saveConfirmed = false;
	/**
	 * Value 2 lets the hero pass tiles whose flag is 1 (see collidesTiles).
	 */
	int moveMode;
	static int screenState = 0;
	/**
	 * Toggled by key 51 when extras are enabled.
	 */
	boolean encountersOn;
	/**
	 * Gates the right softkey shop and key 51.
	 */
	boolean extrasEnabled;
	static int saveSlot;
	static String[] saveInfoStrings = {"", "", ""};
	String scriptName;

	// 地图卷动：后台缓冲按环形方式使用，cropX/cropY 为环形起点，只重绘新露出的一列或一行
	final void scrollLeft(int _pixel) {
		int _OneTile = TileMap.TileWidth;
		this.currentX -= _pixel;
		// Moving past the left world edge is undone at once, so currentX never goes negative.
		if (currentX < 0) {
			this.currentX += _pixel;
			return;
		}
		Rect rect = Animation.boundsOf(animationOf(hero), hero.width, hero.height);
		// Stops when the hero's bounds would enter the left margin of one tile plus the
		// half-difference. With 16-pixel tiles, 8 columns and a 176-pixel screen, (128 - 176) >> 1
		// = -24, so the limit is -8.
		if (this.currentX + rect.x < _OneTile + (mapCols * _OneTile - GameCanvas.width >> 1)) {
			this.currentX += _pixel;
			return;
		}
		clampCamera();
		int left;
		// left is the camera's left edge; the buffer only scrolls while that edge is inside the
		// map by at least one tile, otherwise just currentX moves.
		if ((left = currentX - mapCols * _OneTile / 2) >= _OneTile && left < map.width * _OneTile - mapCols * _OneTile - _OneTile) {
			int offset;
			// When the shifted offset passes (screen width - viewport width) / 2, a new column is
			// needed on the left.
			if ((offset = this.mapX + _pixel) > (GameCanvas.width - mapCols * _OneTile) / 2) {
				int col;
				// At column 0 there is nothing further left, so mapX stays put and the method
				// returns.
				if ((col = firstCol - 1) >= 0) {
					this.firstCol = col;
					this.cropX--;
					if (this.cropX < 0) {
						this.cropX = (viewCols - 1);
					}
					Graphics graphics = backBuffer.getGraphics();
					// The single-pass loops fill buffer column cropX. Rows above cropY hold the
					// view's later map rows (j + firstRow + viewRows - cropY), and rows from cropY
					// hold firstRow onward.
					for (int i = 0; i <= 0; i++) {
						for (int j = 0; j < this.cropY; j++) {// 整个View高度
							// Since i is always 0 here, every cell is filled black before its tile
							// is drawn.
							if (i == 0 || j == TileMap.TileWidth) {
								graphics.setColor(0);
								graphics.fillRoundRect(this.cropX * TileMap.TileWidth, j * TileMap.TileHeight, 16, 16, 0, 0);
							}
							this.map.drawTile(graphics, this.cropX * TileMap.TileWidth, j * TileMap.TileHeight, firstCol, j + firstRow + (viewRows - cropY));
						}
					}
					for (int i = 0; i <= 0; i++) {
						for (int j = this.cropY; j < viewRows; j++) {// 整个View高度
							if (i == 0 || j == TileMap.TileWidth) {
								graphics.setColor(0);
								graphics.fillRoundRect(this.cropX * TileMap.TileWidth, j * TileMap.TileHeight, 16, 16, 0, 0);
							}
							this.map.drawTile(graphics, this.cropX * TileMap.TileWidth, j * TileMap.TileHeight, firstCol, j - cropY + firstRow);
						}
					}
					// The buffer moves back one tile to make room for the new column. For example,
					// offset -22 with 16-pixel tiles gives mapX -38.
					this.mapX = (offset - _OneTile);
				}
				return;
			}
			this.mapX = offset;
		}
	}

	final void scrollUp(int _pixel) {
		int _OneTile = TileMap.TileHeight;
		this.currentY -= _pixel;
		if (currentY < 0) {
			this.currentY += _pixel;
			return;
		}
		Rect rect = Animation.boundsOf(animationOf(hero), hero.width, hero.height);
		// Same margin test as scrollLeft, applied to the top edge of the hero's bounds.
		if (this.currentY + rect.y < _OneTile + (mapRows * _OneTile - GameCanvas.height >> 1)) {
			this.currentY += _pixel;
			return;
		}
		clampCamera();
		int top;
		if ((top = currentY - mapRows * _OneTile / 2) >= _OneTile && top < map.height * _OneTile - mapRows * _OneTile - _OneTile) {
			int offset;
			if ((offset = this.mapY + _pixel) > (GameCanvas.height - mapRows * _OneTile) / 2) {
				int row;
				// At row 0 nothing further up exists, so mapY is left unchanged.
				if ((row = firstRow - 1) >= 0) {
					this.firstRow = row;
					this.cropY--;
					if (this.cropY < 0) {
						this.cropY = (viewRows - 1);
					}
					Graphics graphics = backBuffer.getGraphics();
					// Redraws buffer row cropY with map row firstRow. Buffer columns before cropX
					// take map columns offset by viewCols - cropX to follow the ring layout.
					for (int i = 0; i < this.cropX; i++) {
						for (int j = 0; j <= 0; j++) {
							this.map.drawTile(graphics, i * TileMap.TileWidth, this.cropY * TileMap.TileHeight, i + firstCol + (viewCols - cropX), firstRow);
						}
					}
					for (int i = this.cropX; i < viewCols; i++) {
						for (int j = 0; j <= 0; j++) {
							this.map.drawTile(graphics, i * TileMap.TileWidth, this.cropY * TileMap.TileHeight, i - cropX + firstCol, firstRow);
						}
					}
					// Compensates for the new row by moving the buffer one tile up.
					this.mapY = (offset - _OneTile);
				}
				return;
			}
			this.mapY = offset;
		}
	}

	final void scrollRight(int _pixel) {
		int tempCurrentX = TileMap.TileWidth;
		this.currentX += _pixel;
		// The last map column is the furthest currentX may reach.
		if (currentX > map.width * tempCurrentX - tempCurrentX) {
			this.currentX -= _pixel;
			return;
		}
		Rect rect = Animation.boundsOf(animationOf(hero), hero.width, hero.height);
		// Uses the right edge of the hero's bounds (x + w) against the right-hand margin.
		if (this.currentX + rect.x + rect.w > map.width * tempCurrentX - tempCurrentX - (mapCols * tempCurrentX - GameCanvas.width >> 1)) {
			this.currentX -= _pixel;
			return;
		}
		clampCamera();
		int left;
		if ((left = currentX - mapCols * tempCurrentX / 2) > tempCurrentX && left <= map.width * tempCurrentX - mapCols * tempCurrentX - tempCurrentX) {
			int offset;
			// A new column is needed once the buffer's right edge (offset + viewCols tiles) falls
			// inside the right margin of the screen.
			if ((offset = this.mapX - _pixel) + viewCols * tempCurrentX < GameCanvas.width - (GameCanvas.width - mapCols * tempCurrentX) / 2) {
				int col;
				// Only scrolls if map column firstCol + viewCols - 1 still exists after the
				// increment.
				if ((col = firstCol + 1) + viewCols <= map.width) {
					this.firstCol = col;
					Graphics graphics = backBuffer.getGraphics();
					for (int i = 0; i <= 0; i++) {
						for (int j = 0; j < this.cropY; j++) {// 整个View高度
							if (i == 0 || j == TileMap.TileWidth) {
								graphics.setColor(0);
								graphics.fillRoundRect(this.cropX * TileMap.TileWidth, j * TileMap.TileHeight, 16, 16, 0, 0);
							}
							// Buffer column cropX held the column that just scrolled off, so it is
							// overwritten with the new rightmost map column.
							this.map.drawTile(graphics, this.cropX * TileMap.TileWidth, j * TileMap.TileHeight, (viewCols - 1) + firstCol, j + firstRow + (viewRows - cropY));
						}
					}
					for (int i = 0; i <= 0; i++) {
						for (int j = this.cropY; j < viewRows; j++) {// 整个View高度
							if (i == 0 || j == TileMap.TileWidth) {
								graphics.setColor(0);
								graphics.fillRoundRect(this.cropX * TileMap.TileWidth, j * TileMap.TileHeight, 16, 16, 0, 0);
							}
							this.map.drawTile(graphics, this.cropX * TileMap.TileWidth, j * TileMap.TileHeight, (viewCols - 1) + firstCol, j - cropY + firstRow);
						}
					}
					// Advancing cropX afterwards keeps the rule that column cropX holds firstCol;
					// it wraps to 0 at viewCols.
					this.cropX++;
					if (this.cropX % viewCols == 0) {
						this.cropX = 0;
					}
					this.mapX = offset + tempCurrentX;
				}
				return;
			}
			this.mapX = offset;
		}
	}

	final void scrollDown(int _pixel) {
		int _OneTile = TileMap.TileHeight;
		this.currentY += _pixel;
		if (currentY > map.height * _OneTile - _OneTile) {
			this.currentY -= _pixel;
			return;
		}
		// Unlike the other three directions, this margin test uses currentY alone, not the hero's
		// bounds.
		if (currentY > map.height * _OneTile - _OneTile - (mapRows * _OneTile - GameCanvas.height >> 1)) {
			this.currentY -= _pixel;
			return;
		}
		clampCamera();
		int top;
		if ((top = currentY - mapRows * _OneTile / 2) > _OneTile && top <= map.height * _OneTile - mapRows * _OneTile - _OneTile) {
			int offset;
			// The buffer's bottom edge is compared against canvas.getHeight(), while the margin
			// term uses GameCanvas.height.
			if ((offset = this.mapY - _pixel) + viewRows * _OneTile < ((Displayable)
			canvas).getHeight() - (GameCanvas.height - mapRows * _OneTile) / 2) {
				int row;
				if ((row = firstRow + 1) + viewRows <= map.height) {
					this.firstRow = row;
					Graphics graphics = backBuffer.getGraphics();
					for (int i = 0; i < this.cropX; i++) {
						for (int j = 0; j <= 0; j++) {
							// Fills buffer row cropY, which held the row that just scrolled off,
							// with the new bottom map row firstRow + viewRows - 1.
							this.map.drawTile(graphics, i * TileMap.TileWidth, this.cropY * TileMap.TileHeight, i + firstCol + (viewCols - cropX), (viewRows - 1) + firstRow);
						}
					}
					for (int i = this.cropX; i < viewCols; i++) {
						for (int j = 0; j <= 0; j++) {
							this.map.drawTile(graphics, i * TileMap.TileWidth, this.cropY * TileMap.TileHeight, i - cropX + firstCol, (viewRows - 1) + firstRow);
						}
					}
					// Then cropY advances and wraps, so it again marks firstRow.
					this.cropY++;
					if (this.cropY % viewRows == 0) {
						this.cropY = 0;
					}
					this.mapY = offset + _OneTile;
				}
				return;
			}
			this.mapY = offset;
		}
	}

	/**
	 * Returns 1 if any tile under the rectangle is blocked or lies on the map border, and 0
	 * otherwise.
	 */
	final int collidesTiles(int _x, int _y, int _w, int _h, Actor _chara) {
		int firstTileX = _x / TileMap.TileWidth;
		int lastTileX;
		// An aligned x with width of one tile or less covers one column; an unaligned x covers up
		// to (x + w) / tile. With 16-pixel tiles, x = 32, w = 16 covers column 2 only, but x = 33
		// covers columns 2–3.
		if (_x % TileMap.TileWidth == 0) {
			lastTileX = firstTileX;
			if (_w > TileMap.TileWidth) {
				lastTileX = firstTileX + _w / TileMap.TileWidth;
			}
		} else {
			lastTileX = (_x + _w) / TileMap.TileWidth;
		}
		int firstTileY = _y / TileMap.TileHeight;
		int lastTileY;
		if (_y % TileMap.TileHeight == 0) {
			lastTileY = firstTileY;
			if (_h > TileMap.TileHeight) {
				lastTileY += _h / TileMap.TileHeight;
			}
		} else {
			lastTileY = (_y + _h) / TileMap.TileHeight;
		}
		int[][] tiles = new int[(lastTileX - firstTileX + 1) * (lastTileY - firstTileY + 1)][2];
		int count = 0;
		for (int tx = firstTileX; tx <= lastTileX; tx++) {
			for (int ty = firstTileY; ty <= lastTileY; ty++) {
				tiles[count][0] = tx;
				tiles[count][1] = ty;
				count++;
			}
		}
		for (int t = 0; t < tiles.length; t++) {
			// The outermost ring of tiles always blocks, so actors never stand on the map's edge
			// tiles.
			if (tiles[t][0] <= 0 || tiles[t][0] >= this.map.width - 1 || tiles[t][1] <= 0 || tiles[t][1] >= this.map.height - 1) {
				return 0x01;
			}
			// Every layer except the last is tested; any nonzero tile flag blocks unless the
			// moveMode 2 hero exception applies.
			for (int layer = 0; layer < this.map.layers.length - 1; layer++) {
				short tile = this.map.layers[layer][tiles[t][0]][tiles[t][1]];
				// moveMode 为 2 时主角可穿过标记为 1 的图块
				if (this.map.tileFlags(tile) != 0 && (_chara != hero || moveMode != 2 || this.map.tileFlags(tile) != 1)) {
					return 0x01;
				}
			}
		}
		return 0x00;
	}

	/**
	 * Returns 0 when free and 1 when blocked; inactive characters are always free to move. _dir
	 * uses -1 left, 0 up, 1 right and 2 down.
	 */
	final int canMoveTo(int _dir, int _step, int _x, int _y, Unit _chara) {
		if (_chara.inactive) {
			return 0x00;
		}
		int tempX = _x;
		int tempY = _y;
		switch (_dir) {

			case -1 : {// 左
				tempX = _x - _step;
				break;
			}
			case 0 : {// 上
				tempY = _y - _step;
				break;
			}
			case 1 : {// 右
				tempX = _x + _step;
				break;
			}
			case 2 : {// 下
				tempY = _y + _step;
				break;
			}
			default :
				break;

		}
		// The animation bounds give the collision box offset from the character's x/y.
		Rect rect = Animation.boundsOf(animationOf(_chara), _chara.width, _chara.height);
		int rectX = tempX + rect.x;
		int rectY = tempY + rect.y;
		if (this.displayUnits != null) {
			for (int i = 0; i < this.displayUnits.length; i++) {
				Rect r1 = Animation.boundsOf(animationOf(this.displayUnits[i]), this.displayUnits[i].width, this.displayUnits[i].height);
				// Every display unit is tested, including any that is the moving character itself.
				if (rectsOverlap(rectX, rectY, rect.w, rect.h, r1.x + this.displayUnits[i].x, r1.y + this.displayUnits[i].y, r1.w, r1.h)) {
					return 0x01;
				}
			}
		}
		int size = this.sceneItems.size();
		for (int i = 0; i < size; i++) {
			Marker item = (Marker) this.sceneItems.elementAt(i);
			// Each item blocks a 22×30 box whose left edge is item.x - 11 and whose top is item.y
			// - 15.
			if (rectsOverlap(rectX, rectY, rect.w, rect.h, item.x - 11, item.y - 15, 22, 30)) {
				return 0x01;
			}
		}
		return collidesTiles(rectX, rectY, rect.w, rect.h, (Actor) _chara);
	}

	/**
	 * Movement keys come as a pair of a direction code and a digit: -4/54 right, -3/52 left, -2/56
	 * down, -1/50 up; -5/53 is the action key.
	 */
	private void handleKey(int k, Unit eff) {
		if (this.inputLock >= 0) {
			markCompleted(k);
			return;
		}
		switch (k) {
			case -7 :
				// Keys -7, -6, 42 and 49 only clear messages while on map 30.
				if (this.mapId == 30) {
					markCompleted(k);
					this.messegeV.removeAllElements();
					return;
				}
				if (!this.extrasEnabled) {
					showTip("\u53f3\u952e\u529f\u80fd\u5c1a\u672a\u5f00\u542f");
					markCompleted(k);
					return;
				}
				ShopMenu.open();
				markCompleted(k);
				this.messegeV.removeAllElements();
				return;

			case -6 :
				if (this.mapId == 30) {
					markCompleted(k);
					this.messegeV.removeAllElements();
					return;
				}
				// Unlike the other softkey branches this one breaks rather than returns; nothing
				// follows the switch, so the effect is the same.
				initMenus();
				markCompleted(k);
				this.messegeV.removeAllElements();
				break;

			case -5 :
			case 53 :
				if (this.pendingEvents != null) {
					dispatchEvents();
					markCompleted(k);
					return;
				}
				if (this.nearbyItem != null) {
					interact(this.nearbyItem);
					markCompleted(k);
					return;
				}
				break;

			case -4 :
			case 54 : {
				// stepCount rises even when the move turns out blocked.
				stepCount++;
				eff.dir = 1;
				Unit.resetAnimation(eff);
				Unit.updateAnimation(eff);
				int result;
				if ((result = canMoveTo(1, stepSize * speedFactor, eff.x, eff.y, eff)) == 99) {
					return;
				}
				if (result != 0) {
					// 被挡住时尝试上下贴齐图块后再移动
					Rect rect = Animation.boundsOf(animationOf(eff), eff.width, eff.height);
					// Rounds the top of the bounds down to a tile row and retests. With 16-pixel
					// tiles, y + rect.y = 37 is tested as 32. If that is clear, the hero takes a
					// normal step up rather than being snapped.
					if (canMoveTo(1, stepSize * speedFactor, eff.x, (eff.y + rect.y) / TileMap.TileHeight * TileMap.TileHeight - rect.y, eff) == 0) {
						int oldX = currentX;
						int oldY = currentY;
						scrollUp(stepSize * speedFactor);
						// Hero coordinates follow the camera's actual change, so a refused scroll
						// leaves the hero where it was.
						eff.x += oldX - currentX;
						eff.y -= oldY - currentY;
						return;
					}
					// Same retest with the bottom edge of the bounds; if it is clear, the hero
					// steps down.
					if (canMoveTo(1, stepSize * speedFactor, eff.x, (eff.y + rect.y + rect.h) / TileMap.TileHeight * TileMap.TileHeight - rect.y, eff) == 0) {
						int oldX = currentX;
						int oldY = currentY;
						scrollDown(stepSize * speedFactor);
						eff.x += oldX - currentX;
						eff.y += currentY - oldY;
						return;
					}
					return;
				}
				int oldX = currentX;
				int oldY = currentY;
				scrollRight(stepSize * speedFactor);
				eff.x += currentX - oldX;
				eff.y += currentY - oldY;
				return;
			}

			case -3 :
			case 52 : {
				stepCount++;
				eff.dir = -1;
				Unit.resetAnimation(eff);
				Unit.updateAnimation(eff);
				int result;
				if ((result = canMoveTo(-1, stepSize * speedFactor, eff.x, eff.y, eff)) == 99) {
					return;
				}
				if (result != 0) {
					Rect rect = Animation.boundsOf(animationOf(eff), eff.width, eff.height);
					if (canMoveTo(-1, stepSize * speedFactor, eff.x, (eff.y + rect.y) / TileMap.TileHeight * TileMap.TileHeight - rect.y, eff) == 0) {
						int oldX = currentX;
						int oldY = currentY;
						scrollUp(stepSize * speedFactor);
						eff.x += oldX - currentX;
						eff.y -= oldY - currentY;
						return;
					}
					if (canMoveTo(-1, stepSize * speedFactor, eff.x, (eff.y + rect.y + rect.h) / TileMap.TileHeight * TileMap.TileHeight - rect.y, eff) == 0) {
						int oldX = currentX;
						int oldY = currentY;
						scrollDown(stepSize * speedFactor);
						eff.x += oldX - currentX;
						eff.y += currentY - oldY;
						return;
					}
					return;
				}
				int oldX = currentX;
				int oldY = currentY;
				scrollLeft(stepSize * speedFactor);
				eff.x -= oldX - currentX;
				eff.y += currentY - oldY;
				return;
			}

			case -2 :
			case 56 : {
				stepCount++;
				eff.dir = 2;
				Unit.resetAnimation(eff);
				Unit.updateAnimation(eff);
				int result;
				if ((result = canMoveTo(2, stepSize * speedFactor, eff.x, eff.y, eff)) == 99) {
					return;
				}
				if (result != 0) {
					// 被挡住时尝试左右贴齐图块后再移动
					Rect rect = Animation.boundsOf(animationOf(eff), eff.width, eff.height);
					// For vertical moves the nudge rounds the bounds' left edge, then its right
					// edge, to a tile column and steps left or right instead.
					if (canMoveTo(2, stepSize * speedFactor, (eff.x + rect.x) / TileMap.TileWidth * TileMap.TileWidth - rect.x, eff.y, eff) == 0) {
						int oldX = currentX;
						int oldY = currentY;
						scrollLeft(stepSize * speedFactor);
						eff.x -= oldX - currentX;
						eff.y += currentY - oldY;
						return;
					}
					if (canMoveTo(2, stepSize * speedFactor, (eff.x + rect.x + rect.w) / TileMap.TileWidth * TileMap.TileWidth - rect.x, eff.y, eff) == 0) {
						int oldX = currentX;
						int oldY = currentY;
						scrollRight(stepSize * speedFactor);
						eff.x += currentX - oldX;
						eff.y += currentY - oldY;
						return;
					}
					return;
				}
				int oldX = currentX;
				int oldY = currentY;
				scrollDown(stepSize * speedFactor);
				eff.x += oldX - currentX;
				eff.y += currentY - oldY;
				return;
			}

			case -1 :
			case 50 : {
				stepCount++;
				eff.dir = 0;
				Unit.resetAnimation(eff);
				Unit.updateAnimation(eff);
				int result;
				if ((result = canMoveTo(0, stepSize * speedFactor, eff.x, eff.y, eff)) == 99) {
					return;
				}
				if (result != 0) {
					Rect rect = Animation.boundsOf(animationOf(eff), eff.width, eff.height);
					if (canMoveTo(0, stepSize * speedFactor, (eff.x + rect.x) / TileMap.TileWidth * TileMap.TileWidth - rect.x, eff.y, eff) == 0) {
						int oldX = currentX;
						int oldY = currentY;
						scrollLeft(stepSize * speedFactor);
						eff.x -= oldX - currentX;
						eff.y += currentY - oldY;
						return;
					}
					if (canMoveTo(0, stepSize * speedFactor, (eff.x + rect.x + rect.w) / TileMap.TileWidth * TileMap.TileWidth - rect.x, eff.y, eff) == 0) {
						int oldX = currentX;
						int oldY = currentY;
						scrollRight(stepSize * speedFactor);
						eff.x += currentX - oldX;
						eff.y += currentY - oldY;
						return;
					}
					return;
				}
				int oldX = currentX;
				int oldY = currentY;
				scrollUp(stepSize * speedFactor);
				eff.x += oldX - currentX;
				eff.y -= oldY - currentY;
				return;
			}

			case 42 :
				if (this.mapId == 30) {
					markCompleted(k);
					this.messegeV.removeAllElements();
					return;
				}
				// The first press asks for confirmation. Once saveConfirmed is set, the same key
				// path performs the save.
				if (!saveConfirmed) {
					askConfirm("\u5b58\u50a8\u6e38\u620f,\u5c06\u5b58\u50a8\u4e8e\u7b2c\u4e09\u4e2a\u5b58\u6863\uff0c\u662f\u5426\u786e\u5b9a\uff1f");
				} else {
					// The slot is forced to 2, so the header always takes the third branch.
					saveSlot = 2;
					saveConfirmed = false;
					// storyProgress is captured and restored around the save call, so saving
					// cannot alter it.
					int savedProgress = storyProgress;
					String header = "";
					if (saveSlot == 0) {
						header = header + "\u5b58\u6863\u4e00:/";
					} else if (saveSlot == 1) {
						header = header + "\u5b58\u6863\u4e8c:/";
					} else if (saveSlot == 2) {
						header = header + "\u81ea\u52a8\u5b58\u6863:/";
					}
					String info = header + "&#" + playerName + "/&  " + getDateText() + "  " + getTimeText();
					saveInfoStrings[saveSlot] = info;
					new SaveTask(this, canvas).save(true);
					storyProgress = savedProgress;
					showMessage("\u5b58\u50a8\u5b8c\u6bd5!", null);
					// saveSlot returns to 0 after the auto-save so later saves start from slot 0.
					saveSlot = 0;
				}
				markCompleted(k);
				return;

			case 48 :
				// The page index is reset so the script starts from its first page.
				this.pageIndex = 0;
				runScript(scriptName, eff, true);
				markCompleted(k);
				return;

			case 49 : {
				if (this.mapId == 30) {
					markCompleted(k);
					this.messegeV.removeAllElements();
					return;
				}
				if (!unlocked[3]) {
					showMessage("\u547d\u8fd0\u4e4b\u95e8\u8fd8\u672a\u5f00\u542f", null);
					break;
				}
				// The event log records the current progress with a "@0" suffix before the map
				// change.
				String entry = storyProgress + "@0";
				eventLog.addElement(entry);
				setSceneActive(false);
				screenState = 6;
				// 记录返回点后进入地图 30
				returnPoint[0] = mapId;
				// The position is stored snapped to tiles, so returning places the hero on a tile
				// boundary.
				returnPoint[1] = snapToTileW(currentX);
				returnPoint[2] = snapToTileH(currentY);
				returnPoint[3] = hero.dir;
				loadMap(30, 112, 184, 0);
				// The hero takes the camera position that loadMap leaves in currentX/currentY.
				hero.x = currentX;
				hero.y = currentY;
				return;
			}

			case 51 :
				if (!extrasEnabled) {
					return;
				}
				// Before no-encounter is unlocked, the key offers the unlock. After that, each
				// press flips encountersOn and shows the matching message.
				if (!noEncounterUnlocked && extrasEnabled) {
					ShopMenu.unlockNoEncounter(this);
					return;
				}
				if (extrasEnabled) {
					if (encountersOn) {
						showMessage("\u4e0d\u9047\u654c\u5df2\u5f00\u542f", null);
						encountersOn = false;
						return;
					}
					showMessage("\u4e0d\u9047\u654c\u5df2\u5173\u95ed", null);
					encountersOn = true;
					return;
				}
				break;

			default :
				break;

		}
	}
}
