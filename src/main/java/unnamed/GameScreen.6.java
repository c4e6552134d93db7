/*
 * Runs the overworld screen: it moves the hero with the keypad, tests each step for collisions,
 * scrolls the map camera and dispatches the menu, save and script keys. handleKey asks canMoveTo
 * whether a step is clear. canMoveTo checks other units, then scene items, then map tiles through
 * collidesTiles. A clear step calls one scroll method, and the hero's x/y then shift by however
 * much mapX/mapY actually changed. The scroll methods share scrollX/scrollY,
 * camRight/camBottom, targetX/targetY and screenBuffer, and they redraw only the tile column or row that a scroll
 * newly exposes.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {
	/**
	 * Value 2 lets the hero pass tiles whose flag is 1 (see collidesTiles).
	 */
	int moveMode;
	/**
	 * Gates the right softkey shop and key 51.
	 */
	boolean extrasEnabled;

	// 地图卷动：后台缓冲按环形方式使用，camRight/camBottom 为环形起点，只重绘新露出的一列或一行
	final void scrollLeft(int _pixel) {
		int _OneTile = TileMap.TileWidth;
		this.mapX -= _pixel;
		// Moving past the left world edge is undone at once, so mapX never goes negative.
		if (mapX < 0) {
			this.mapX += _pixel;
			return;
		}
		Rect rect = Animation.boundsOf(spriteFor(hero), hero.width, hero.height);
		// Stops when the hero's bounds would enter the left margin of one tile plus the
		// half-difference. With 16-pixel tiles, 8 columns and a 176-pixel screen, (128 - 176) >> 1
		// = -24, so the limit is -8.
		if (this.mapX + rect.x < _OneTile + (tileCols * _OneTile - GameCanvas.width >> 1)) {
			this.mapX += _pixel;
			return;
		}
		clampCamera();
		int left;
		// left is the camera's left edge; the buffer only scrolls while that edge is inside the
		// map by at least one tile, otherwise just mapX moves.
		if ((left = mapX - tileCols * _OneTile / 2) >= _OneTile && left < tileMap.width * _OneTile - tileCols * _OneTile - _OneTile) {
			int offset;
			// When the shifted offset passes (screen width - viewport width) / 2, a new column is
			// needed on the left.
			if ((offset = this.targetX + _pixel) > (GameCanvas.width - tileCols * _OneTile) / 2) {
				int col;
				// At column 0 there is nothing further left, so targetX stays put and the method
				// returns.
				if ((col = scrollX - 1) >= 0) {
					this.scrollX = col;
					this.camRight--;
					if (this.camRight < 0) {
						this.camRight = (viewCols - 1);
					}
					Graphics graphics = screenBuffer.getGraphics();
					// The single-pass loops fill buffer column camRight. Rows above camBottom hold the
					// view's later map rows (j + scrollY + viewRows - camBottom), and rows from camBottom
					// hold scrollY onward.
					for (int i = 0; i <= 0; i++) {
						for (int j = 0; j < this.camBottom; j++) {// 整个View高度
							// Since i is always 0 here, every cell is filled black before its tile
							// is drawn.
							if (i == 0 || j == TileMap.TileWidth) {
								graphics.setColor(0);
								graphics.fillRoundRect(this.camRight * TileMap.TileWidth, j * TileMap.TileHeight, 16, 16, 0, 0);
							}
							this.tileMap.drawTile(graphics, this.camRight * TileMap.TileWidth, j * TileMap.TileHeight, scrollX, j + scrollY + (viewRows - camBottom));
						}
					}
					for (int i = 0; i <= 0; i++) {
						for (int j = this.camBottom; j < viewRows; j++) {// 整个View高度
							if (i == 0 || j == TileMap.TileWidth) {
								graphics.setColor(0);
								graphics.fillRoundRect(this.camRight * TileMap.TileWidth, j * TileMap.TileHeight, 16, 16, 0, 0);
							}
							this.tileMap.drawTile(graphics, this.camRight * TileMap.TileWidth, j * TileMap.TileHeight, scrollX, j - camBottom + scrollY);
						}
					}
					// The buffer moves back one tile to make room for the new column. For example,
					// offset -22 with 16-pixel tiles gives targetX -38.
					this.targetX = (offset - _OneTile);
				}
				return;
			}
			this.targetX = offset;
		}
	}

	final void scrollUp(int _pixel) {
		int _OneTile = TileMap.TileHeight;
		this.mapY -= _pixel;
		if (mapY < 0) {
			this.mapY += _pixel;
			return;
		}
		Rect rect = Animation.boundsOf(spriteFor(hero), hero.width, hero.height);
		// Same margin test as scrollLeft, applied to the top edge of the hero's bounds.
		if (this.mapY + rect.y < _OneTile + (tileRows * _OneTile - GameCanvas.height >> 1)) {
			this.mapY += _pixel;
			return;
		}
		clampCamera();
		int top;
		if ((top = mapY - tileRows * _OneTile / 2) >= _OneTile && top < tileMap.height * _OneTile - tileRows * _OneTile - _OneTile) {
			int offset;
			if ((offset = this.targetY + _pixel) > (GameCanvas.height - tileRows * _OneTile) / 2) {
				int row;
				// At row 0 nothing further up exists, so targetY is left unchanged.
				if ((row = scrollY - 1) >= 0) {
					this.scrollY = row;
					this.camBottom--;
					if (this.camBottom < 0) {
						this.camBottom = (viewRows - 1);
					}
					Graphics graphics = screenBuffer.getGraphics();
					// Redraws buffer row camBottom with map row scrollY. Buffer columns before camRight
					// take map columns offset by viewCols - camRight to follow the ring layout.
					for (int i = 0; i < this.camRight; i++) {
						for (int j = 0; j <= 0; j++) {
							this.tileMap.drawTile(graphics, i * TileMap.TileWidth, this.camBottom * TileMap.TileHeight, i + scrollX + (viewCols - camRight), scrollY);
						}
					}
					for (int i = this.camRight; i < viewCols; i++) {
						for (int j = 0; j <= 0; j++) {
							this.tileMap.drawTile(graphics, i * TileMap.TileWidth, this.camBottom * TileMap.TileHeight, i - camRight + scrollX, scrollY);
						}
					}
					// Compensates for the new row by moving the buffer one tile up.
					this.targetY = (offset - _OneTile);
				}
				return;
			}
			this.targetY = offset;
		}
	}

	final void scrollRight(int _pixel) {
		int tempCurrentX = TileMap.TileWidth;
		this.mapX += _pixel;
		// The last map column is the furthest mapX may reach.
		if (mapX > tileMap.width * tempCurrentX - tempCurrentX) {
			this.mapX -= _pixel;
			return;
		}
		Rect rect = Animation.boundsOf(spriteFor(hero), hero.width, hero.height);
		// Uses the right edge of the hero's bounds (x + w) against the right-hand margin.
		if (this.mapX + rect.x + rect.w > tileMap.width * tempCurrentX - tempCurrentX - (tileCols * tempCurrentX - GameCanvas.width >> 1)) {
			this.mapX -= _pixel;
			return;
		}
		clampCamera();
		int left;
		if ((left = mapX - tileCols * tempCurrentX / 2) > tempCurrentX && left <= tileMap.width * tempCurrentX - tileCols * tempCurrentX - tempCurrentX) {
			int offset;
			// A new column is needed once the buffer's right edge (offset + viewCols tiles) falls
			// inside the right margin of the screen.
			if ((offset = this.targetX - _pixel) + viewCols * tempCurrentX < GameCanvas.width - (GameCanvas.width - tileCols * tempCurrentX) / 2) {
				int col;
				// Only scrolls if map column scrollX + viewCols - 1 still exists after the
				// increment.
				if ((col = scrollX + 1) + viewCols <= tileMap.width) {
					this.scrollX = col;
					Graphics graphics = screenBuffer.getGraphics();
					for (int i = 0; i <= 0; i++) {
						for (int j = 0; j < this.camBottom; j++) {// 整个View高度
							if (i == 0 || j == TileMap.TileWidth) {
								graphics.setColor(0);
								graphics.fillRoundRect(this.camRight * TileMap.TileWidth, j * TileMap.TileHeight, 16, 16, 0, 0);
							}
							// Buffer column camRight held the column that just scrolled off, so it is
							// overwritten with the new rightmost map column.
							this.tileMap.drawTile(graphics, this.camRight * TileMap.TileWidth, j * TileMap.TileHeight, (viewCols - 1) + scrollX, j + scrollY + (viewRows - camBottom));
						}
					}
					for (int i = 0; i <= 0; i++) {
						for (int j = this.camBottom; j < viewRows; j++) {// 整个View高度
							if (i == 0 || j == TileMap.TileWidth) {
								graphics.setColor(0);
								graphics.fillRoundRect(this.camRight * TileMap.TileWidth, j * TileMap.TileHeight, 16, 16, 0, 0);
							}
							this.tileMap.drawTile(graphics, this.camRight * TileMap.TileWidth, j * TileMap.TileHeight, (viewCols - 1) + scrollX, j - camBottom + scrollY);
						}
					}
					// Advancing camRight afterwards keeps the rule that column camRight holds scrollX;
					// it wraps to 0 at viewCols.
					this.camRight++;
					if (this.camRight % viewCols == 0) {
						this.camRight = 0;
					}
					this.targetX = offset + tempCurrentX;
				}
				return;
			}
			this.targetX = offset;
		}
	}

	final void scrollDown(int _pixel) {
		int _OneTile = TileMap.TileHeight;
		this.mapY += _pixel;
		if (mapY > tileMap.height * _OneTile - _OneTile) {
			this.mapY -= _pixel;
			return;
		}
		// Unlike the other three directions, this margin test uses mapY alone, not the hero's
		// bounds.
		if (mapY > tileMap.height * _OneTile - _OneTile - (tileRows * _OneTile - GameCanvas.height >> 1)) {
			this.mapY -= _pixel;
			return;
		}
		clampCamera();
		int top;
		if ((top = mapY - tileRows * _OneTile / 2) > _OneTile && top <= tileMap.height * _OneTile - tileRows * _OneTile - _OneTile) {
			int offset;
			// The buffer's bottom edge is compared against canvas.getHeight(), while the margin
			// term uses GameCanvas.height.
			if ((offset = this.targetY - _pixel) + viewRows * _OneTile < ((Displayable)
			screen).getHeight() - (GameCanvas.height - tileRows * _OneTile) / 2) {
				int row;
				if ((row = scrollY + 1) + viewRows <= tileMap.height) {
					this.scrollY = row;
					Graphics graphics = screenBuffer.getGraphics();
					for (int i = 0; i < this.camRight; i++) {
						for (int j = 0; j <= 0; j++) {
							// Fills buffer row camBottom, which held the row that just scrolled off,
							// with the new bottom map row scrollY + viewRows - 1.
							this.tileMap.drawTile(graphics, i * TileMap.TileWidth, this.camBottom * TileMap.TileHeight, i + scrollX + (viewCols - camRight), (viewRows - 1) + scrollY);
						}
					}
					for (int i = this.camRight; i < viewCols; i++) {
						for (int j = 0; j <= 0; j++) {
							this.tileMap.drawTile(graphics, i * TileMap.TileWidth, this.camBottom * TileMap.TileHeight, i - camRight + scrollX, (viewRows - 1) + scrollY);
						}
					}
					// Then camBottom advances and wraps, so it again marks scrollY.
					this.camBottom++;
					if (this.camBottom % viewRows == 0) {
						this.camBottom = 0;
					}
					this.targetY = offset + _OneTile;
				}
				return;
			}
			this.targetY = offset;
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
			if (tiles[t][0] <= 0 || tiles[t][0] >= this.tileMap.width - 1 || tiles[t][1] <= 0 || tiles[t][1] >= this.tileMap.height - 1) {
				return 0x01;
			}
			// Every layer except the last is tested; any nonzero tile flag blocks unless the
			// moveMode 2 hero exception applies.
			for (int layer = 0; layer < this.tileMap.layers.length - 1; layer++) {
				short tile = this.tileMap.layers[layer][tiles[t][0]][tiles[t][1]];
				// moveMode 为 2 时主角可穿过标记为 1 的图块
				if (this.tileMap.tileFlags(tile) != 0 && (_chara != hero || moveMode != 2 || this.tileMap.tileFlags(tile) != 1)) {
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
		Rect rect = Animation.boundsOf(spriteFor(_chara), _chara.width, _chara.height);
		int rectX = tempX + rect.x;
		int rectY = tempY + rect.y;
		if (this.cardDefs != null) {
			for (int i = 0; i < this.cardDefs.length; i++) {
				Rect r1 = Animation.boundsOf(spriteFor(this.cardDefs[i]), this.cardDefs[i].width, this.cardDefs[i].height);
				// Every display unit is tested, including any that is the moving character itself.
				if (rectsOverlap(rectX, rectY, rect.w, rect.h, r1.x + this.cardDefs[i].x, r1.y + this.cardDefs[i].y, r1.w, r1.h)) {
					return 0x01;
				}
			}
		}
		int size = this.triggers.size();
		for (int i = 0; i < size; i++) {
			Marker item = (Marker) this.triggers.elementAt(i);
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
		if (this.pendingMenu >= 0) {
			markCompleted(k);
			return;
		}
		switch (k) {
			case -7 :
				// Keys -7, -6, 42 and 49 only clear messages while on map 30.
				if (this.currentMap == 30) {
					markCompleted(k);
					this.messages.removeAllElements();
					return;
				}
				if (!this.extrasEnabled) {
					addLine("\u53f3\u952e\u529f\u80fd\u5c1a\u672a\u5f00\u542f");
					markCompleted(k);
					return;
				}
				ShopMenu.open();
				markCompleted(k);
				this.messages.removeAllElements();
				return;

			case -6 :
				if (this.currentMap == 30) {
					markCompleted(k);
					this.messages.removeAllElements();
					return;
				}
				// Unlike the other softkey branches this one breaks rather than returns; nothing
				// follows the switch, so the effect is the same.
				openMainMenu();
				markCompleted(k);
				this.messages.removeAllElements();
				break;

			case -5 :
			case 53 :
				if (this.visibleNpcs != null) {
					advanceEvents();
					markCompleted(k);
					return;
				}
				if (this.inputBox != null) {
					applyReward(this.inputBox);
					markCompleted(k);
					return;
				}
				break;

			case -4 :
			case 54 : {
				// spawnCooldown rises even when the move turns out blocked.
				spawnCooldown++;
				eff.dir = 1;
				Unit.resetAnimation(eff);
				Unit.updateAnimation(eff);
				int result;
				if ((result = canMoveTo(1, baseDelay * battleRates, eff.x, eff.y, eff)) == 99) {
					return;
				}
				if (result != 0) {
					// 被挡住时尝试上下贴齐图块后再移动
					Rect rect = Animation.boundsOf(spriteFor(eff), eff.width, eff.height);
					// Rounds the top of the bounds down to a tile row and retests. With 16-pixel
					// tiles, y + rect.y = 37 is tested as 32. If that is clear, the hero takes a
					// normal step up rather than being snapped.
					if (canMoveTo(1, baseDelay * battleRates, eff.x, (eff.y + rect.y) / TileMap.TileHeight * TileMap.TileHeight - rect.y, eff) == 0) {
						int oldX = mapX;
						int oldY = mapY;
						scrollUp(baseDelay * battleRates);
						// Hero coordinates follow the camera's actual change, so a refused scroll
						// leaves the hero where it was.
						eff.x += oldX - mapX;
						eff.y -= oldY - mapY;
						return;
					}
					// Same retest with the bottom edge of the bounds; if it is clear, the hero
					// steps down.
					if (canMoveTo(1, baseDelay * battleRates, eff.x, (eff.y + rect.y + rect.h) / TileMap.TileHeight * TileMap.TileHeight - rect.y, eff) == 0) {
						int oldX = mapX;
						int oldY = mapY;
						scrollDown(baseDelay * battleRates);
						eff.x += oldX - mapX;
						eff.y += mapY - oldY;
						return;
					}
					return;
				}
				int oldX = mapX;
				int oldY = mapY;
				scrollRight(baseDelay * battleRates);
				eff.x += mapX - oldX;
				eff.y += mapY - oldY;
				return;
			}

			case -3 :
			case 52 : {
				spawnCooldown++;
				eff.dir = -1;
				Unit.resetAnimation(eff);
				Unit.updateAnimation(eff);
				int result;
				if ((result = canMoveTo(-1, baseDelay * battleRates, eff.x, eff.y, eff)) == 99) {
					return;
				}
				if (result != 0) {
					Rect rect = Animation.boundsOf(spriteFor(eff), eff.width, eff.height);
					if (canMoveTo(-1, baseDelay * battleRates, eff.x, (eff.y + rect.y) / TileMap.TileHeight * TileMap.TileHeight - rect.y, eff) == 0) {
						int oldX = mapX;
						int oldY = mapY;
						scrollUp(baseDelay * battleRates);
						eff.x += oldX - mapX;
						eff.y -= oldY - mapY;
						return;
					}
					if (canMoveTo(-1, baseDelay * battleRates, eff.x, (eff.y + rect.y + rect.h) / TileMap.TileHeight * TileMap.TileHeight - rect.y, eff) == 0) {
						int oldX = mapX;
						int oldY = mapY;
						scrollDown(baseDelay * battleRates);
						eff.x += oldX - mapX;
						eff.y += mapY - oldY;
						return;
					}
					return;
				}
				int oldX = mapX;
				int oldY = mapY;
				scrollLeft(baseDelay * battleRates);
				eff.x -= oldX - mapX;
				eff.y += mapY - oldY;
				return;
			}

			case -2 :
			case 56 : {
				spawnCooldown++;
				eff.dir = 2;
				Unit.resetAnimation(eff);
				Unit.updateAnimation(eff);
				int result;
				if ((result = canMoveTo(2, baseDelay * battleRates, eff.x, eff.y, eff)) == 99) {
					return;
				}
				if (result != 0) {
					// 被挡住时尝试左右贴齐图块后再移动
					Rect rect = Animation.boundsOf(spriteFor(eff), eff.width, eff.height);
					// For vertical moves the nudge rounds the bounds' left edge, then its right
					// edge, to a tile column and steps left or right instead.
					if (canMoveTo(2, baseDelay * battleRates, (eff.x + rect.x) / TileMap.TileWidth * TileMap.TileWidth - rect.x, eff.y, eff) == 0) {
						int oldX = mapX;
						int oldY = mapY;
						scrollLeft(baseDelay * battleRates);
						eff.x -= oldX - mapX;
						eff.y += mapY - oldY;
						return;
					}
					if (canMoveTo(2, baseDelay * battleRates, (eff.x + rect.x + rect.w) / TileMap.TileWidth * TileMap.TileWidth - rect.x, eff.y, eff) == 0) {
						int oldX = mapX;
						int oldY = mapY;
						scrollRight(baseDelay * battleRates);
						eff.x += mapX - oldX;
						eff.y += mapY - oldY;
						return;
					}
					return;
				}
				int oldX = mapX;
				int oldY = mapY;
				scrollDown(baseDelay * battleRates);
				eff.x += oldX - mapX;
				eff.y += mapY - oldY;
				return;
			}

			case -1 :
			case 50 : {
				spawnCooldown++;
				eff.dir = 0;
				Unit.resetAnimation(eff);
				Unit.updateAnimation(eff);
				int result;
				if ((result = canMoveTo(0, baseDelay * battleRates, eff.x, eff.y, eff)) == 99) {
					return;
				}
				if (result != 0) {
					Rect rect = Animation.boundsOf(spriteFor(eff), eff.width, eff.height);
					if (canMoveTo(0, baseDelay * battleRates, (eff.x + rect.x) / TileMap.TileWidth * TileMap.TileWidth - rect.x, eff.y, eff) == 0) {
						int oldX = mapX;
						int oldY = mapY;
						scrollLeft(baseDelay * battleRates);
						eff.x -= oldX - mapX;
						eff.y += mapY - oldY;
						return;
					}
					if (canMoveTo(0, baseDelay * battleRates, (eff.x + rect.x + rect.w) / TileMap.TileWidth * TileMap.TileWidth - rect.x, eff.y, eff) == 0) {
						int oldX = mapX;
						int oldY = mapY;
						scrollRight(baseDelay * battleRates);
						eff.x += mapX - oldX;
						eff.y += mapY - oldY;
						return;
					}
					return;
				}
				int oldX = mapX;
				int oldY = mapY;
				scrollUp(baseDelay * battleRates);
				eff.x += oldX - mapX;
				eff.y -= oldY - mapY;
				return;
			}

			case 42 :
				if (this.currentMap == 30) {
					markCompleted(k);
					this.messages.removeAllElements();
					return;
				}
				// The first press asks for confirmation. Once bagsLoaded is set, the same key
				// path performs the save.
				if (!bagsLoaded) {
					startWithText("\u5b58\u50a8\u6e38\u620f,\u5c06\u5b58\u50a8\u4e8e\u7b2c\u4e09\u4e2a\u5b58\u6863\uff0c\u662f\u5426\u786e\u5b9a\uff1f");
				} else {
					// The slot is forced to 2, so the header always takes the third branch.
					saveSlot = 2;
					bagsLoaded = false;
					// screenState is captured and restored around the save call, so saving
					// cannot alter it.
					int savedProgress = screenState;
					String header = "";
					if (saveSlot == 0) {
						header = header + "\u5b58\u6863\u4e00:/";
					} else if (saveSlot == 1) {
						header = header + "\u5b58\u6863\u4e8c:/";
					} else if (saveSlot == 2) {
						header = header + "\u81ea\u52a8\u5b58\u6863:/";
					}
					String info = header + "&#" + targetName + "/&  " + getDateText() + "  " + getTimeText();
					slotNames[saveSlot] = info;
					new SaveTask(this, screen).save(true);
					screenState = savedProgress;
					queueDialog("\u5b58\u50a8\u5b8c\u6bd5!", null);
					// saveSlot returns to 0 after the auto-save so later saves start from slot 0.
					saveSlot = 0;
				}
				markCompleted(k);
				return;

			case 48 :
				// The page index is reset so the script starts from its first page.
				this.mapFrame = 0;
				showNpcText(curKey, eff, true);
				markCompleted(k);
				return;

			case 49 : {
				if (this.currentMap == 30) {
					markCompleted(k);
					this.messages.removeAllElements();
					return;
				}
				if (!directionsOpen[3]) {
					queueDialog("\u547d\u8fd0\u4e4b\u95e8\u8fd8\u672a\u5f00\u542f", null);
					break;
				}
				// The event log records the current progress with a "@0" suffix before the map
				// change.
				String entry = screenState + "@0";
				log.addElement(entry);
				setLoading(false);
				howFrame = 6;
				// 记录返回点后进入地图 30
				moveBounds[0] = currentMap;
				// The position is stored snapped to tiles, so returning places the hero on a tile
				// boundary.
				moveBounds[1] = alignX(mapX);
				moveBounds[2] = alignY(mapY);
				moveBounds[3] = hero.dir;
				loadMap(30, 112, 184, 0);
				// The hero takes the camera position that loadMap leaves in mapX/mapY.
				hero.x = mapX;
				hero.y = mapY;
				return;
			}

			case 51 :
				if (!extrasEnabled) {
					return;
				}
				// Before no-encounter is unlocked, the key offers the unlock. After that, each
				// press flips grassVisible and shows the matching message.
				if (!vibrate && extrasEnabled) {
					ShopMenu.unlockNoEncounter(this);
					return;
				}
				if (extrasEnabled) {
					if (grassVisible) {
						queueDialog("\u4e0d\u9047\u654c\u5df2\u5f00\u542f", null);
						grassVisible = false;
						return;
					}
					queueDialog("\u4e0d\u9047\u654c\u5df2\u5173\u95ed", null);
					grassVisible = true;
					return;
				}
				break;

			default :
				break;

		}
	}
}
