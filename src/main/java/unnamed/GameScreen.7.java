/*
 * Holds the state of the main game screen and draws its overlays: it applies reward markers to the
 * party, walks a queue of scripted event steps, and paints the dialog box, option list, main menu,
 * tab headers, borders and scroll bar. Static fields such as page, paused, musicNames and
 * dialogTimer are shared by the drawing routines. Panels open over several frames as page climbs
 * from 1 to 5 and close as it falls back to 1. Script steps are read from visibleNpcs by position,
 * and each ScriptCommand goes to processMessage until the canvas switches to mode 1.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {
    private int scrollbarPos;

    /**
     * Grants a marker's rewards to the party and retires the marker. Unless demoMode is set, one
     * item of kind 10 from bags[0] is used up first; with none in the bag,
     * ShopMenu.learnPickpocket runs and nothing is granted.
     */
    private void applyReward(Marker _m) {
      String _s = "";
      if (!GameScreen.demoMode) {
         Vector _tp = GameScreen.bags[0];
         int _n = _tp.size();
         Item2 _ti = null;

         for(int _i = 0; _i < _n; ++_i) {
            Item2 _t = (Item2)_tp.elementAt(_i);
            if (_t.kind == 10) {
               _ti = _t;
               break;
            }
         }

         if (_ti == null) {
            ShopMenu.learnPickpocket(this);
            return;
         }

         // One unit is used; the stack leaves the bag when its count drops to zero, so an item
         // with count 1 is removed.
         --_ti.count;
         if (_ti.count <= 0) {
            _tp.removeElement(_ti);
         }
      }

      Item2[] _items = _m.items;
      int[] _counts = _m.counts;
      int _gold = _m.gold;
      int _hp = _m.hpPercent;
      int _exp = _m.expGain;
      int _mp = _m.mpPercent;
      // mpPercent is not tested here, so a marker holding only an mp reward still logs the
      // empty-result line.
      if (_items == null && _gold == 0 && _hp == 0 && _exp == 0) {
         _s = "什么都没有";
         this.addLine(_s);
      } else {
         for(byte _i = 0; _i < _items.length; ++_i) {
            _s = "得到 " + Item2.describe(_items[_i], _items[_i].kind, this) + "X" + _counts[_i];

            // addItem is called once per unit, so a count of 3 adds the item three times.
            for(byte _j = 0; _j < _counts[_i]; ++_j) {
               this.addItem(_items[_i]);
            }

            this.addLine(_s);
         }
      }

      // Gold is added to both the running total and the earned total.
      if (_gold > 0) {
         startTime += (long)_gold;
         lastTime += (long)_gold;
         if (_gold < 0) {
            _s = "失去" + -_gold + "银两";
         } else if (_gold > 0) {
            _s = "得到" + _gold + "银两";
         }

         this.addLine(_s);
      }

      if (_hp > 0) {
         this.restorePercent(_hp, true);
         _s = "全员体力恢复" + _hp + "%";
         this.addLine(_s);
      }

      if (_mp > 0) {
         this.restorePercent(_mp, false);
         _s = "全员内力恢复" + _mp + "%";
         this.addLine(_s);
      }

      if (_exp > 0) {
         _s = "全员经验增加" + _exp;
         this.addLine(_s);
         String _name = "";
         int _level = 0;

         // Only members below Member.maxLevel gain experience. The class names of those for whom
         // addExp reports a level-up are joined with spaces into a single message.
         for(byte _i = 0; _i < this.inventory.size(); ++_i) {
            Fighter _u = (Fighter)this.inventory.elementAt(_i);
            if (_u.level < Fighter.maxLevel) {
               boolean _b = this.gainExp(_u, _exp, false);
               if (_b) {
                  _name = _name + Fighter.className(_u.classId) + " ";
               }
            }
         }

         if (!_name.equals("")) {
            _s = _name + "升级了";
            this.addLine(_s);
         }
      }

      // The inputBox field is what gets removed from triggers and cleared, while the marker
      // passed in is the one flagged done.
      this.triggers.removeElement(this.inputBox);
      _m.done = 1;
      if (this.inputBox.slotId != -1) {
         // Completed slots are appended to introText as "*<slotId>&" records; a slotId of -1
         // leaves no record.
         this.introText += "*" + this.inputBox.slotId + "&";
      }

      this.inputBox = null;
   }

   /**
    * Raises HP or MP of every party member by a percentage of the maximum, using integer division,
    * then clamps to between 1 and the maximum. For example, maxHp 250 at 30 percent adds 75, and a
    * member at 200 ends at 250.
    */
   private void restorePercent(int percent, boolean isHP) {
      for(byte _i = 0; _i < this.inventory.size(); ++_i) {
         Fighter _u = (Fighter)this.inventory.elementAt(_i);
         if (isHP) {
            _u.hp += _u.maxHp * percent / 100;
            if (_u.hp <= 0) {
               _u.hp = 1;
            } else if (_u.hp > _u.maxHp) {
               _u.hp = _u.maxHp;
            }
         } else {
            _u.mp += _u.maxMp * percent / 100;
            if (_u.mp <= 0) {
               _u.mp = 1;
            } else if (_u.mp > _u.maxMp) {
               _u.mp = _u.maxMp;
            }
         }
      }
   }

   private void advanceEvents() {
      if (this.visibleNpcs != null && this.visibleNpcs.size() > 0) {
         // removeElementAt(2) needs at least three elements, which the size check alone does not
         // ensure.
         this.visibleNpcs.removeElementAt(2);
         this.visibleNpcs.insertElementAt("0", 2);
         this.npcIndex = 4;
         this.visibleItems = this.nextEventStep();
         if (this.visibleItems != null) {
            String _ss = screenState + "@" + 0;
            if (screenState != 2) {
               log.addElement(_ss);
            }

            this.runSteps(this.visibleItems);
         }
      }
   }

   /**
    * Returns the step vector at npcIndex and advances the cursor, or null once the queue is
    * used up.
    */
   private Vector nextEventStep() {
      Vector _step = null;
      if (this.visibleNpcs != null) {
         int _n = this.visibleNpcs.size();
         if (this.npcIndex < _n) {
            _step = (Vector)this.visibleNpcs.elementAt(this.npcIndex);
            ++this.npcIndex;
         }
      }

      return _step;
   }

   /**
    * Picks a facing from one actor toward another along the axis of the larger distance. From
    * (0,0) to (3,10) the vertical gap is larger and the target is below, so it gives 0; from
    * (10,3) to (0,0) it gives 1. Equal distances use the horizontal branch.
    */
   private static int directionTo(Actor _ix, Actor _iy) {
      if (Math.abs(_ix.x - _iy.x) < Math.abs(_ix.y - _iy.y)) {
         return _iy.y - _ix.y >= 0 ? 0 : 2;
      } else {
         return _iy.x - _ix.x >= 0 ? -1 : 1;
      }
   }

   private void runSteps(Vector steps) {
      if (steps != null) {
         int _n = steps.size();

         for(int _i = 0; _i < _n; ++_i) {
            // stop running the script once the canvas has switched to mode 1
            if (screen.mode == 1) {
               return;
            }

            Command _cmd = (Command)steps.elementAt(_i);
            // The command is flagged active before it runs, so executeCommand sees it as the
            // current step.
            _cmd.active = true;
            this.processMessage(_cmd);
         }
      }
   }

   /**
    * Only the most recent message with the given key is flagged; older duplicates keep their flag.
    * In state 2 the hero is refreshed so the change shows at once.
    */
   public final void markCompleted(int key) {
      int _n = this.messages.size();

      for(int _i = _n - 1; _i >= 0; --_i) {
         int[] _kt = (int[])this.messages.elementAt(_i);
         if (_kt[0] == key) {
            _kt[1] = 1;
            break;
         }
      }

      if (this.hero != null && screenState == 2) {
         Unit.refresh(this.hero);
      }

   }

   /**
    * Draws noticeText in a panel. When the text plus optional picture is taller than the
    * screen minus 25, a full-width panel pinned to the top shows as many lines as fit, starting at
    * dialogTimer, with bobbing arrows. Otherwise a centred panel grows over five frames, and text
    * appears once page reaches 5.
    */
   static void drawDialog(Graphics _g) {
      if (noticeText != null) {
         int _c = _g.getColor();
         int _sw = GameCanvas.screenWidth;
         int _sh = GameCanvas.font.getHeight();
         int _th = 0;
         if (musicNames == null) {
            String _s = noticeText;
            // The wrap width passed is the width of one CJK glyph, so lines are broken in
            // whole-character steps.
            musicNames = Drawing.wrapText(_s, _sw - 30, GameCanvas.font.stringWidth("一"));
         }

         _th = musicNames.length * _sh + 10;
         int rectSh = 0;
         if (loadingImage != null) {
            _th += loadingImage.getHeight();
         }

         if (_th > GameCanvas.screenHeight - 25) {
            rectSh = GameCanvas.screenHeight - 25;
            int _dw = GameCanvas.screenWidth - 2;
            int _dx = GameCanvas.screenWidth - _dw >> 1;
            int _state = screenState;
            drawPanel2(_g, _dx, 0, _dw, rectSh);
            // chapter/6%2 toggles between 0 and 1 every six ticks, shifting the arrows by a
            // pixel to make them bob.
            int _ly = 0 - chapter / 6 % 2;
            if (musicNames == null) {
               String _s = noticeText;
               int _wrapWidth = _dw - 30;
               musicNames = Drawing.wrapText(_s, _wrapWidth, GameCanvas.font.stringWidth("一"));
               dialogTimer = 0;
            }

            if (dialogTimer > 0) {
               Drawing.drawClipped(_g, digitImages[21], 0, 0, 6, 10, 5, _dx + (_dw - 10 >> 1), 0 + chapter / 6 % 2, 0);
            }

            if (dialogTimer < musicNames.length - 1) {
               Drawing.drawClipped(_g, digitImages[21], 0, 0, 6, 10, 6, _dx + (_dw - 10 >> 1), _ly + rectSh - 8, 0);
            }

            int _pad = 0;
            // Visible line count is the panel height minus 10, minus the picture height if any,
            // divided by the font height; _pad centres the leftover space.
            int _lines = (rectSh - 10) / _sh;
            if (loadingImage != null) {
               _lines = (rectSh - 10 - loadingImage.getHeight()) / _sh;
            }

            _pad = (rectSh - 10 - _lines * _sh) / 2;
            if (loadingImage != null) {
               _pad = (rectSh - 10 - loadingImage.getHeight() - _lines * _sh) / 2;
            }

            int _lyy = 0;
            if (loadingImage != null) {
               _g.drawImage(loadingImage, GameCanvas.screenWidth - loadingImage.getWidth() >> 1, _lyy + 3 + _pad, 0);
            }

            _g.setColor(5259025);

            for(int _i = 0; _i < _lines; ++_i) {
               if (dialogTimer + _i < musicNames.length) {
                  Drawing.drawText(_g, musicNames[dialogTimer + _i], _dx + 11, _lyy + (loadingImage != null ? loadingImage.getHeight() : 0) + _i * _sh + _pad, 0, GameCanvas.font);
               }
            }

            if (screenState == 8) {
               paintArrows(_g, true, true);
            }

         } else {
            int _y = GameCanvas.screenHeight - (_th + 10) >> 1;
            int _ly = _y + 5;
            int _state = screenState;
            // Panel size is scaled by page/5. At screen width 176 and page 3 the width is 105 and
            // x is 35, so the box grows from the centre.
            drawPanel2(_g, (_sw - _sw * page / 5) / 2, _y + (_th - _th * page / 5) / 2, _sw * page / 5, _th * page / 5);
            if (page < 5) {
               ++page;
            }

            if (page >= 5) {
               if (loadingImage != null) {
                  _g.drawImage(loadingImage, GameCanvas.screenWidth - loadingImage.getWidth() >> 1, _ly, 0);
               }

               for(int _i = 0; _i < musicNames.length; ++_i) {
                  int _lx = 15;
                  // A single line is centred; several lines start at x 15.
                  if (musicNames.length == 1) {
                     _lx = GameCanvas.screenWidth - GameCanvas.font.stringWidth(musicNames[_i]) >> 1;
                  }

                  _g.setColor(5259025);
                  if (loadingImage != null) {
                     _g.drawString(musicNames[_i], _lx, _ly + loadingImage.getHeight(), 0);
                  } else {
                     _g.drawString(musicNames[_i], _lx, _ly, 0);
                  }

                  _ly += _sh;
               }
            }

            if (screenState == 8) {
               paintArrows(_g, true, true);
            }

            _g.setColor(_c);

         }
      }
   }

   /**
    * Draws a question with selectable options. Total height is wrapped lines plus options times
    * the font height plus 71, and the panel is centred vertically. Both texts are centred, and the
    * cursor image sits 20 pixels left of the option at inputIndex.
    */
   private void drawOptionList(Graphics _g) {
      int _sw = GameCanvas.screenWidth;
      int _sh = GameCanvas.font.getHeight();
      if (this.inputChoices != null) {
         if (musicNames == null) {
            if (noticeText == null) {
               return;
            }

            String _s = noticeText;
            musicNames = Drawing.wrapText(_s, _sw - 40, GameCanvas.font.stringWidth("一"));
         }

         int _ah = musicNames.length * _sh + 60;
         _ah += 11;
         _ah = _ah + this.inputChoices.length * _sh;
         int _xx = GameCanvas.screenWidth - _sw >> 1;
         int _yy = GameCanvas.screenHeight - _ah >> 1;
         drawPanel2(_g, _xx, _yy, _sw, _ah);
         // The inner frame is inset 15 pixels at the sides and 36 at the top, and text starts 5
         // pixels inside it.
         drawFrame(_g, _xx + 15, _yy + 36, _sw - 30, _ah - 51);
         int _c = _g.getColor();
         _g.setColor(lastMusic, lastSound, nextMusic);
         _yy += 41;

         int _i;
         for(_i = 0; _i < musicNames.length; ++_i) {
            drawText(_g, musicNames[_i], GameCanvas.screenWidth - GameCanvas.font.stringWidth(musicNames[_i]) >> 1, _yy, 8799236);
            _yy += _sh;
         }

         _yy += 5;

         for(_i = 0; _i < this.inputChoices.length; ++_i) {
            int _sz = GameCanvas.screenWidth - GameCanvas.font.stringWidth(this.inputChoices[_i]) >> 1;
            drawText(_g, this.inputChoices[_i], _sz, _yy, 8799236);
            if (_i == this.inputIndex) {
               _g.drawImage(fontImage, _sz - 20, _yy, 0);
            }

            _yy += _sh;
         }

         _g.setColor(_c);
      }
   }

   /**
    * Compares by reference, so an equal but distinct Member counts as not a member; null returns
    * false.
    */
   final boolean isNotMember(Fighter _u) {
      if (_u == null) {
         return false;
      } else {
         int _n = this.partyMembers.length;

         for(int _i = 0; _i < _n; ++_i) {
            if (_u == this.partyMembers[_i]) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * A skill row counts as filled when its first value is not -1.
    */
   static int countFilledSlots(Fighter _h) {
      int _n = 0;

      for(int _i = 0; _i < _h.skills.length; ++_i) {
         if (_h.skills[_i][0] != -1) {
            ++_n;
         }
      }

      return _n;
   }

   // Draws one frame of the panel opening or closing; true once it is fully open.
   static boolean drawPanelCheck(Graphics _g, int rectSw, int rectSh) {
      // Once the panel is fully open while paused, drawing is left to the caller and nothing is
      // animated.
      if (paused && page >= 5) {
         return true;
      } else {
         // Width is fixed at 176 scaled by page/5, so rectSw has no effect; at page 1 a 176 by 208
         // panel is drawn as 35 by 41.
         int _x = GameCanvas.screenWidth - 176 * page / 5 >> 1;
         int _y = GameCanvas.screenHeight - rectSh * page / 5 >> 1;
         int _w = 176 * page / 5;
         int _h = rectSh * page / 5;
         int _c = _g.getColor();
         _g.setColor(12490585);
         _g.fillRect(_x, _y, _w, 8);
         _g.fillRect(_x, _y + _h - 8, _w, 8);
         _g.setColor(14540247);
         _g.fillRect(_x, _y + 8, _w, _h - 16);
         _g.setColor(14667940);
         // The inner column keeps the proportion of digitImages[1]'s width to 208 at every scale.
         int _iw = _w * digitImages[1].getWidth() / 208;
         int _top = _h * 40 / 208;
         _g.fillRect(_x + (_w - _iw >> 1), _y + _top, _iw, _h - _top - 10);
         _g.setColor(_c);
         // Each call moves page one step, so opening takes four frames from 1 to 5.
         if (paused) {
            ++page;
         } else {
            --page;
         }

         return false;
      }
   }

   /**
    * Draws the main menu over the current scene. A two-entry label array is replaced by the seven
    * fixed menu labels. Rows are drawn only once the panel is fully open, and after the closing
    * animation returns page to 1 the screen is closed and the labels cleared.
    */
   private void drawMenu(Graphics _g) {
      if (this.shopItems != null) {
         if (this.shopItems.length == 2) {
            Vector _v = new Vector();
            _v.addElement("状态");
            _v.addElement("内功");
            _v.addElement("物品");
            _v.addElement("任务");
            _v.addElement("见闻");
            _v.addElement("商店");
            _v.addElement("系统");
            int _n = _v.size();
            this.shopItems = new String[_n];

            for(int _i = 0; _i < _n; ++_i) {
               this.shopItems[_i] = (String)_v.elementAt(_i);
            }
         }

         int _c = _g.getColor();
         if (screenState == 21) {
            paintTop(_g);
         } else if (screenState == 99) {
            Resources.renderer.draw(_g);
         }

         int _x = GameCanvas.screenWidth - 176 >> 1;
         int _y = GameCanvas.screenHeight - 208 >> 1;
         if (drawPanelCheck(_g, 176, 208)) {
            page = 5;
            drawPanel(_g, _x, _y, 176, 208);
            drawTabHeader(_g, _x + 34, _y + 15, "菜单栏");

            for(byte _i = 0; _i < this.shopItems.length; ++_i) {
               int _yy = _y + 47 + _i * 20;
               // The row at cursor takes its background from source y 16 instead of 0; both halves
               // of the row come from the same clip.
               Drawing.drawClipped(_g, digitImages[0], 10, _i == this.cursor ? 16 : 0, 44, 16, 0, GameCanvas.screenWidth - 88 >> 1, _yy, 0);
               Drawing.drawClipped(_g, digitImages[0], 10, _i == this.cursor ? 16 : 0, 44, 16, 2, GameCanvas.screenWidth >> 1, _yy, 0);
               // Label art is taken from row i+1 of numberImages[0], in the column at x 0 for the
               // highlighted row and x 53 for others.
               Drawing.drawClipped(_g, numberImages[0], _i == this.cursor ? 0 : 53, 13 * (_i + 1), 53, 13, 0, GameCanvas.screenWidth - 53 >> 1, _yy + 2, 0);
            }
         }

         paintArrows(_g, true, true);
         _g.setColor(_c);
         // Paused being false means the menu is closing; page reaching 1 marks the end of that
         // animation.
         if (!paused && page == 1) {
            closeScreen();
            page = 1;
            this.shopItems = null;
         }

      }
   }

   /**
    * Draws a header plate and the title art for a known tab name. The name's position in the table
    * chooses the sprite sheet: entries 0 to 7 are 13-pixel rows of numberImages[0], and entry 8 a
    * half-width cell. Entries 9 to 11 are rows of numberImages[6], and 12 and 13 are 15-pixel rows
    * of numberImages[1].
    */
   static void drawTabHeader(Graphics g, int x, int y, String name) {
      Drawing.drawClipped(g, digitImages[0], 0, 32, 54, 19, 0, x, y, 0);
      Drawing.drawClipped(g, digitImages[0], 0, 32, 54, 19, 2, x + 54, y, 0);
      byte tabIndex = -1;
      String[] TAB_NAMES = new String[]{"菜单栏", "人物状态", "内功修炼", "道具物品", "任务提示", "宝物图鉴", "随身商店", "系统设置", "商店", "游戏储存", "游戏音量", "游戏帮助", "人物技能", "关于游戏"};

      for(byte i = 0; i < TAB_NAMES.length; ++i) {
         if (TAB_NAMES[i].equals(name)) {
            tabIndex = i;
            break;
         }
      }

      if (tabIndex < 8 && tabIndex >= 0) {
         Drawing.drawClipped(g, numberImages[0], 0, tabIndex * 13, 53, 13, 0, x + 27, y + 3, 0);
      } else if (tabIndex == 8) {
         Drawing.drawClipped(g, numberImages[0], 27, 78, 26, 13, 0, x + 41, y + 3, 0);
      } else if (tabIndex < 12) {
         x += 27;
         y += 3;
         // Entry 11 maps to row 3, while 9 and 10 map to rows 0 and 1.
         if (tabIndex == 11) {
            tabIndex = 3;
         } else {
            tabIndex -= 9;
         }

         Drawing.drawClipped(g, numberImages[6], 51, tabIndex * 13, 51, 13, 0, x, y, 0);
      } else if (tabIndex < 14) {
         Drawing.drawClipped(g, numberImages[1], 0, (tabIndex - 12) * 15, 62, 15, 0, x + 23, y + 1, 0);
      }
   }

   /**
    * Draws an optionally filled box with a black outline inset by one pixel and a 9 by 9 corner
    * piece from digitImages[11] at each corner.
    */
   private static void drawBorder(Graphics g, int x, int y, int width, int height, boolean fill) {
      if (fill) {
         fillRectAlpha(g, x + 2, y + 2, width - 3, height - 3, -1726080980);
      }

      g.setColor(0);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
      g.drawImage(digitImages[11], x, y, 0);
      Drawing.drawClipped(g, digitImages[11], 0, 0, 9, 9, 2, x + width - 9, y, 0);
      Drawing.drawClipped(g, digitImages[11], 0, 0, 9, 9, 3, x + width - 9, y + height - 9, 0);
      Drawing.drawClipped(g, digitImages[11], 0, 0, 9, 9, 1, x, y + height - 9, 0);
   }

   final void drawScrollBar(Graphics canvas, int x, int y, int index, int count, int height) {
      // A count of 1 or less is raised to 2 so the division by count-1 below never divides by
      // zero.
      if (count <= 1) {
         count = 2;
      }

      canvas.setColor(16050113);
      canvas.fillRect(x, y + 5, 5, height - 10);
      canvas.drawImage(digitImages[16], x, y, 0);
      Drawing.drawClipped(canvas, digitImages[16], 0, 0, 5, 5, 3, x, y + height - 5, 0);
      // Thumb offset scales the index over the track height minus 17. With height 100, count 11
      // and index 5 it is 5*83/10 = 41.
      this.scrollbarPos = index * (height - 17) / (count - 1);
      canvas.setColor(8538139);

      canvas.drawRect(x, y + 4 + this.scrollbarPos, 4, 7);
      canvas.setColor(16050113);

      canvas.fillRect(x + 1, y + 5 + this.scrollbarPos, 3, 6);
   }

   /**
    * Equips an item on a member if its kind is usable. The replaced item goes back into the bag of
    * the same slot type, and the new one leaves it. A position of -2 from Member.indexFor means
    * the slot chosen by itemIndex is used.
    */
   private boolean equipItem(Fighter _u, Item2 _t) {
      if (!Item2.canUse(_t.kind, this)) {
         return false;
      } else {
         int _slot = Item2.slotType(_t.kind, this);
         int _pos = Fighter.indexFor(_t, _slot);
         if (_pos == -2) {
            _pos = this.itemIndex;
         }

         Vector _v = bags[_slot];
         Item2 _ti = _u.equipment[_pos];
         _u.equipment[_pos] = _t;
         // Stats are recalculated right after the swap so they match the new equipment.
         Fighter.recalc(_u);
         _v.removeElement(_t);
         if (_ti != null) {
            _v.addElement(_ti);
         }

         return true;
      }
   }

   /**
    * Draws the suit list, then a centred action menu four CJK glyphs plus 50 pixels wide, with
    * menuDepth highlighted.
    */
   private void drawItemList(Graphics canvas) {
      drawSuitList(canvas);
      int _w = GameCanvas.font.stringWidth("一二三四") + 50;
      int _lh = GameCanvas.font.getHeight();
      int _ih = this.shopPrices.length * _lh + 10;
      int _ix = GameCanvas.screenWidth - _w >> 1;
      int _iy = screen.getHeight() - _ih >> 1;
      drawMenuList(canvas, this.shopPrices, _ix, _iy, _w, _ih, menuDepth);
      paintArrows(canvas, true, true);
   }

   /**
    * Keeps one record per id and y pair. Ids below 6 and from 191 to 215 are ignored. An existing
    * record is replaced, or deleted when both j and x are -1. For example, id 20 with y 5, j 3 and
    * x 7 stores "&20&5,3,7".
    */
   final void recordEvent(int _i, int _ij, int _ix, int _iy) {
      if (_i >= 6 && (_i < 191 || _i > 215)) {
         String _s = "&" + _i + "&" + _iy + "," + _ij + "," + _ix;
         boolean _b = false;
         int _n = 0;

         while(_n < this.eventList.size()) {
            String _ss = (String)this.eventList.elementAt(_n);
            // Matching on "&id&y," with the trailing comma keeps y 5 from matching a record with y
            // 50.
            if (_ss.indexOf("&" + _i + "&" + _iy + ",") == -1) {
               ++_n;
            } else {
               this.eventList.removeElementAt(_n);
               if (_ij != -1 || _ix != -1) {
                  this.eventList.addElement(_s);
               }

               _b = true;
               break;
            }
         }

         // With no earlier record for the pair the new string is appended, even when j and x are
         // both -1.
         if (!_b) {
            this.eventList.addElement(_s);
         }

      }
   }

}
