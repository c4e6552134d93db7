/*
 * Handles key input for three party menus: the equipment screen, the give-item menu shown for a
 * party member, and the system menu. Each handler switches on a key code and on cursor or index
 * fields, and those fields keep their values between key presses. Actions that change state take
 * two passes. The first press shows a prompt through startWithText. When a later press arrives
 * with askSave set, the action runs and the flag is cleared. Equipment moves between a member's
 * slot array R and the static bags, and Item2.e on the item id picks the bag.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen
{

  // Equipment screen keys; cursor: 0 = party member, 1 = equipment slot, 2 = action menu, 3 = item list
  private void handleMenuKey2(int keyCode)
  {
    MainMenu.helpLines = null;
    // Codes 50, 52, 53, 54 and 56 are the MIDP number keys 2, 4, 5, 6 and 8. Each is grouped with
    // a negative device key code that does the same thing.
    switch (keyCode) {
    // The right soft key backs out one focus level. From the member level it leaves the screen,
    // after filling shopItems with the seven top-menu labels for Member.a.
    case -7:
      if (this.cursor == 0) {
        Vector menu = new Vector();
        menu.addElement("状态");
        menu.addElement("内功");
        menu.addElement("物品");
        menu.addElement("任务");
        menu.addElement("见闻");
        menu.addElement("商店");
        menu.addElement("系统");
        int size = menu.size();
        this.shopItems = new String[size];
        for (int i = 0; i < size; i++) {
          this.shopItems[i] = (String)menu.elementAt(i);
        }
        this.categoryIndex = 0;
        closeScreen();
        this.fighterTarget = null;
        Fighter.a(this);
        return;
      }
      if (this.cursor == 1) {
        this.cursor = 0;
        this.itemIndex = 0;
        MainMenu.helpLines = null;
        return;
      }
      if (this.cursor == 2) {
        // The first label shows where the action menu was opened from: 更换装备 returns to the slot
        // grid and 替换装备 returns to the candidate list.
        if (this.shopItems[0].equals("更换装备")) {
          this.cursor = 1;
        } else if (this.shopItems[0].equals("替换装备")) {
          this.cursor = 3;
        }
        this.dialogSelection = 0;
        this.shopItems = null;
        return;
      }
      if (this.cursor == 3) {
        this.cursor = 1;
        this.dialogTop = 0;
        MainMenu.helpLines = null;
        return;
      }
      break;
    case 53:
    case -5:
    case -6: if (this.cursor == 0) {
        this.cursor = 1;
        this.itemIndex = 0; return;
      }
      if (this.cursor == 1) {
        MainMenu.helpLines = null;
        // A filled slot opens the action menu on its first entry. An empty slot goes straight to
        // the candidate list when findItemsByLevel finds any item; otherwise the press does
        // nothing.
        if (this.fighterTarget.R[this.itemIndex] != null) {
          this.cursor = 2;
          this.dialogSelection = 0;
          buildMenu(0); return;
        }
        if (findItemsByLevel(this.fighterTarget.S[this.itemIndex]).size() > 0) {
          this.cursor = 3;
          this.dialogTop = 0; return;
        }
      } else if (this.cursor == 2) {
        if (this.shopItems[this.dialogSelection].equals("更换装备"))
        {
          if (findItemsByLevel(this.fighterTarget.S[this.itemIndex]).size() > 0) {
            this.cursor = 3;
            this.dialogTop = 0;
            return;
          }
          queueDialog("没有装备可以替换", null);
          return;
        }
        if (this.shopItems[this.dialogSelection].equals("卸下装备")) {
          Item2 item = this.fighterTarget.R[this.itemIndex];

          // On the confirmed pass the item leaves slot R[itemIndex] and is appended to the bag
          // chosen by Item2.e, so it shows up again in candidate lists.
          if (!bagsLoaded) {
            startWithText("是否确定卸下 " + Item2.b(item, item.a, instance) + " ?");
          } else {
            bagsLoaded = false;
            this.fighterTarget.R[this.itemIndex] = null;
            this.cursor = 1;
            this.dialogTop = 0;
            Fighter.g(this.fighterTarget);
            int bagIndex = Item2.e(item.a, instance);
            Vector bag = bags[bagIndex];

            bag.addElement(item);
          }
          return;
        }
        if (this.shopItems[this.dialogSelection].equals("替换装备")) {
          Item2 item = (Item2)findItemsByLevel(this.fighterTarget.S[this.itemIndex]).elementAt(this.dialogTop);

          // Equipping is refused when member level L is below the item's Item2.k level, e.g. L 5
          // against 8. The message is queued before any prompt is shown.
          if (this.fighterTarget.L < Item2.k(item.a, instance))
          {
            queueDialog("角色等级" + this.fighterTarget.L + "物品等级" + Item2.k(item.a, instance) + ",等级不足，无法装备", null);
            return;
          }
          Item2 equipped = this.fighterTarget.R[this.itemIndex];

          String prompt = "是否确定 为 " + describeUnit(this.fighterTarget, true) + " 装备 " + Item2.b(item, item.a, instance) + " ?";
          if (equipped != null)
          {
            prompt += " 将替换原先已有装备";
          }

          if (!bagsLoaded) {
            startWithText(prompt);
          } else {
            bagsLoaded = false;
            equipItem(this.fighterTarget, item);
            // After equipping, focus stays in the candidate list while items for this slot remain,
            // and otherwise falls back to the slot grid.
            if (findItemsByLevel(this.fighterTarget.S[this.itemIndex]).size() > 0) {
              this.cursor = 3;
              this.dialogTop = 0;
            } else {
              this.dialogTop = 0;
              this.cursor = 1;
            }
          }
          return;
        }
        if (this.shopItems[this.dialogSelection].equals("丢弃装备")) {
          Item2 item = (Item2)findItemsByLevel(this.fighterTarget.S[this.itemIndex]).elementAt(this.dialogTop);
          if (!bagsLoaded) {
            startWithText("是否确定丢弃 " + Item2.b(item, item.a, instance) + " ?");
          }
          else {
            bagsLoaded = false;
            // The selected candidate is removed from its bag, so the list shrinks. The selection
            // restarts at 0, or focus returns to the grid when the list is empty.
            bags[Item2.e(item.a, this)].removeElement(item);
            if (findItemsByLevel(this.fighterTarget.S[this.itemIndex]).size() > 0) {
              this.dialogTop = 0;
              this.cursor = 3;
            } else {
              this.dialogSelection = 0;
              this.cursor = 1;
            }
            Fighter.g(this.fighterTarget);
          }
          return;
        }
        if (this.shopItems[this.dialogSelection].equals("升级宝物"))
        {
          Item2 item;
          // When the menu starts with 替换装备, the target is the highlighted candidate; otherwise it
          // is the equipped item.
          if (this.shopItems[0].equals("替换装备"))
            item = (Item2)findItemsByLevel(this.fighterTarget.S[this.itemIndex]).elementAt(this.dialogTop);
          else {
            item = this.fighterTarget.R[this.itemIndex];
          }
          // The upgrade level is the number of soul items stored in item.d. Level 0 costs 15,
          // level 1 costs 25, and level 2 is the cap.
          int level = item.d.size();
          if (level >= 2) {
            queueDialog("宝物已达到满级", null);
            return;
          }
          // soul items (id 400) needed per upgrade level
          int[] costs = { 15, 25 };
          if (!hasItem(400, costs[level])) {
            queueDialog("升级此宝物需要" + costs[level] + "个武魂", null);
            return;
          }
          if (!bagsLoaded) {
            startWithText("是否升级宝物 " + 
              Item2.b(item, item.a, instance) + " ?需要'武魂'" + costs[level] + "个。");
          }
          else
          {
            bagsLoaded = false;
            // On confirmation, updateBuff runs once per unit of cost on the first id-400 item in
            // bag 4. That same object is then added to item.d, raising the level by one. For
            // example, level 0 calls it 15 times and ends at level 1.
            Item2 soul = findItem(bags[4], 400);
            for (short count = 0; count < costs[level]; count = (short)(count + 1)) updateBuff(soul);
            item.d.addElement(soul);
            Fighter.g(this.fighterTarget);
            queueDialog("升级宝物成功", null);
          }
          return;
        }
      } else if (this.cursor == 3) {
        buildMenu(1);
        this.cursor = 2;
        this.dialogSelection = 0;
      }
      break;
    case 52:
    // At member level, left and up both step to the previous party member with wraparound and
    // rebuild flyAnim from that member's k_2.
    case -3: if (this.cursor == 0) {
        this.categoryIndex -= 1;
        if (this.categoryIndex < 0) {
          this.categoryIndex = (this.inventory.size() - 1);
        }
        this.fighterTarget = ((Fighter)this.inventory.elementAt(this.categoryIndex));
        this.flyAnim = Fighter.a(this.fighterTarget.k_2, this); return;
      }
      if (this.cursor == 1) {
        // Left swaps within the pairs 0/1 and 2/3 and moves 4, 5 and 6 down by one. Right runs
        // 0→1, 2→3, 4→5→6 and wraps 6 to 0.
        if ((this.itemIndex == 0) || (this.itemIndex == 2)) {
          this.itemIndex += 1;
        } else if ((this.itemIndex == 1) || (this.itemIndex >= 3)) {
          this.itemIndex -= 1;
        }
        MainMenu.helpLines = null; return;
      }
      if (this.cursor == 2) {
        // In the action menu and the candidate list, left and up wrap to the last entry when the
        // index drops below 0.
        this.dialogSelection -= 1;
        if (this.dialogSelection < 0) {
          this.dialogSelection = (this.shopItems.length - 1);
        } else { return;
        }
      } else if (this.cursor == 3) {
        this.dialogTop -= 1;
        if (this.dialogTop < 0) {
          this.dialogTop = (findItemsByLevel(this.fighterTarget.S[this.itemIndex]).size() - 1);
        } else { return;
        }
      }
      break;
    case 54:
    case -4: if (this.cursor == 0) {
        this.categoryIndex += 1;
        if (this.categoryIndex >= this.inventory.size()) {
          this.categoryIndex = 0;
        }
        this.fighterTarget = ((Fighter)this.inventory.elementAt(this.categoryIndex));
        this.flyAnim = Fighter.a(this.fighterTarget.k_2, this); return;
      }
      if (this.cursor == 1) {
        if ((this.itemIndex == 0) || (this.itemIndex == 2) || (this.itemIndex == 4) || (this.itemIndex == 5)) {
          this.itemIndex += 1;
        } else if ((this.itemIndex == 1) || (this.itemIndex == 3)) {
          this.itemIndex -= 1;
        } else if (this.itemIndex == 6) {
          this.itemIndex = 0;
        }
        MainMenu.helpLines = null; return;
      }
      if (this.cursor == 2) {
        this.dialogSelection += 1;
        if (this.dialogSelection >= this.shopItems.length) {
          this.dialogSelection = 0; return;
        }
      } else if (this.cursor == 3) {
        this.dialogTop += 1;
        if (this.dialogTop >= findItemsByLevel(this.fighterTarget.S[this.itemIndex]).size()) {
          this.dialogTop = 0; return;
        }
      }
      break;
    case 50:
    case -1: if (this.cursor == 0) {
        this.categoryIndex -= 1;
        if (this.categoryIndex < 0) {
          this.categoryIndex = (this.inventory.size() - 1);
        }
        this.fighterTarget = ((Fighter)this.inventory.elementAt(this.categoryIndex));
        this.flyAnim = Fighter.a(this.fighterTarget.k_2, this); return;
      }
      if (this.cursor == 1) {
        // Up sends 0 and 1 to 6, moves 2, 3 and 5 up two, and sends both 4 and 6 to 3. For
        // example, 5 becomes 3.
        if ((this.itemIndex == 0) || (this.itemIndex == 1)) {
          this.itemIndex = 6;
        } else if ((this.itemIndex == 2) || (this.itemIndex == 3) || (this.itemIndex == 5)) {
          this.itemIndex -= 2;
        } else if (this.itemIndex == 6) {
          this.itemIndex -= 3;
        } else if (this.itemIndex == 4) {
          this.itemIndex -= 1;
        }
        MainMenu.helpLines = null; return;
      }
      if (this.cursor == 2) {
        this.dialogSelection -= 1;
        if (this.dialogSelection < 0) {
          this.dialogSelection = (this.shopItems.length - 1);
        } else { return;
        }
      } else if (this.cursor == 3) {
        // Up and down in the candidate list move by 5 and clamp instead of wrapping. For example,
        // with 12 candidates, index 9 moved down becomes 14 and is clamped to 11.
        this.dialogTop -= 5;
        if (this.dialogTop < 0) {
          this.dialogTop = 0; return;
        }
      }
      break;
    case 56:
    // Down at member level enters the slot grid, the same as the confirm keys.
    case -2: if (this.cursor == 0) {
        this.cursor = 1;
        this.itemIndex = 0; return;
      }
      if (this.cursor == 1) {
        // Down moves 0, 1 and 2 down two, moves 3 to 4, and wraps 4 to 6 back to 0.
        if ((this.itemIndex == 0) || (this.itemIndex == 1) || (this.itemIndex == 2)) {
          this.itemIndex += 2;
        } else if (this.itemIndex == 3) {
          this.itemIndex += 1;
        } else if (this.itemIndex >= 4) {
          this.itemIndex = 0;
        }
        MainMenu.helpLines = null; return;
      }
      if (this.cursor == 2) {
        this.dialogSelection += 1;
        if (this.dialogSelection >= this.shopItems.length) {
          this.dialogSelection = 0; return;
        }
      } else if (this.cursor == 3) {
        this.dialogTop += 5;
        if (this.dialogTop >= findItemsByLevel(this.fighterTarget.S[this.itemIndex]).size()) {
          this.dialogTop = (findItemsByLevel(this.fighterTarget.S[this.itemIndex]).size() - 1);
        } else { return;
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Builds a new Vector of the party members whose flag c is set, in party order. An empty party
   * gives an empty Vector.
   */
  final Vector getActivePlayers()
  {
    Vector result = new Vector();

    for (byte b = 0; b < this.inventory.size(); ) {
      Fighter member;
      if ((member = (Fighter)this.inventory.elementAt(b)).c) {
        result.addElement(member);
      }
      b = (byte)(b + 1);
    }

    return result;
  }

  /**
   * Drops the frames array and requests garbage collection, then resets the cursor and closes the
   * screen. It runs after an item is used or equipped from the give-item menu.
   */
  private void reset2() {
    this.frames = null;
    System.gc();
    this.cursor = 0;
    closeScreen();
  }

  /**
   * Returns false for a null member or item, or when Item2.d rejects the id. Items flagged by
   * Item2.l must also pass Member.a for the base type from Member.d(k_2). Past those checks it
   * returns true whatever the final Member.a call gives.
   */
  private boolean canEquip(Fighter member, Item2 item)
  {
    if ((member == null) || (item == null)) return false;
    if (!Item2.d(item.a, this)) {
      return false;
    }
    if (Item2.l(item.a, this)) {
      int bagIndex = Item2.e(item.a, this);
      int baseType = Fighter.d(member.k_2);
      if (!Fighter.a(item, bagIndex, baseType)) return false;
    }
    int bagIndex = Item2.e(item.a, this);
    int type = member.k_2;
    if (Fighter.a(item, bagIndex, type)) return true;
    return true;
  }

  // Keys on the give-item menu shown for a party member
  private void handleSubMenuKey(int keyCode) { switch (keyCode) {
    case 56:
    case -2:
      menuDepth += 1; if (menuDepth >= this.shopPrices.length) { menuDepth = 0; return; } break;
    case 50:
    case -1:
      menuDepth -= 1; if (menuDepth < 0) { menuDepth = (this.shopPrices.length - 1); return; } break;
    case -7:
      clearSubMenu();
      break;
    case 53:
    case -5:
    case -6:
      String choice;
      if ((choice = this.shopPrices[menuDepth]).equals("状态属性")) {
        // The cursor value from before openStatus is stored in categoryIndex.
        int previousCursor = this.cursor;
        openStatus();
        this.categoryIndex = previousCursor;
      }
      else if (choice.equals("取消")) {
        clearSubMenu();
      }
      else if (choice.equals("给予使用"))
      {
        if (bagsLoaded) {
          bagsLoaded = false;
          // Only item id 8 may be used on a member whose Q flag is false. After that check, id
          // 1000 is refused.
          if ((this.subScreen.c.a != 8) && (!this.currentTarget.Q)) {
            queueDialog("死亡角色不能使用", null);
            break;
          }
          if (this.subScreen.c.a == 1000) {
            queueDialog("云光灵石只可用来升级守护，不可以使用", null);
            break;
          }
          // Bag 9 items teach the skill whose id is the item id minus 900 plus 15, so item 905
          // teaches skill 20. This proceeds only while T is below 30 and ad is false.
          if (Item2.e(this.subScreen.c.a, this) == 9)
          {
            if ((this.currentTarget.T < 30) && (!this.currentTarget.ad)) {
              int skillId = this.subScreen.c.a - 900 + 15;
              if (Fighter.a(this.currentTarget, skillId)) {
                addLine("已有此技能！");
              } else if (this.currentTarget.T == 30) {
                log.addElement("" + screenState + "@0");
                currentSkillRow = 0;
                screenState = 13;
                queueDialog("特技已满，请选择替换", null);
              }
              else
              {
                String message;
                // Member.a(hero, skillId, 1) decides whether the skill was learned. Only then is
                // the item passed to updateBuff.
                if (Fighter.a(this.currentTarget, skillId, 1)) {
                  message = describeUnit(this.currentTarget, true) + " 已经学会 " + SkillText.c(skillId, this);
                  // When updateBuff returns true, an empty bag resets subScreen's selection
                  // fields. Otherwise b_2 steps back one, not below 0, before subScreen.a() is
                  // called.
                  if (updateBuff(this.subScreen.c)) {
                    int bagIndex = Item2.e(this.subScreen.c.a, this);
                    if (bags[bagIndex].size() <= 0) {
                      this.subScreen.a();
                      this.subScreen.a = 0;
                      this.subScreen.b_2 = 0;
                      this.subScreen.d = null;
                    } else {
                      this.subScreen.b_2 -= 1;
                      if (this.subScreen.b_2 < 0) this.subScreen.b_2 = 0;
                      this.subScreen.a();
                    }
                  }
                }
                else {
                  message = "已经拥有此特技";
                }
                clearSubMenu();
                reset2();
                addLine(message);
              }
            }
          } else {
            // Other items are applied through Item2.b with the current hero as the only target.
            Fighter[] targets = { this.currentTarget };
            Item2.b(this.subScreen.c, this, targets);
            if (updateBuff(this.subScreen.c)) {
              int bagIndex = Item2.e(this.subScreen.c.a, this);
              int remaining = bags[bagIndex].size();
              this.subScreen.d = null;
              if (remaining <= 0) {
                this.subScreen.a();
                this.subScreen.a = 0;
                this.subScreen.b_2 = 0;
              } else {
                this.subScreen.b_2 -= 1;
                if (this.subScreen.b_2 < 0) this.subScreen.b_2 = 0;
                this.subScreen.a();
              }
            }
          }
          clearSubMenu();
          reset2();
        } else {
          // The first-pass prompt says "learn" for bag 9 and "use" for other bags.
          if (Item2.e(this.subScreen.c.a, this) != 9) {
            startWithText("是否确定对 " + describeUnit(this.currentTarget, true) + 
              " 使用 " + 
              Item2.b(this.subScreen.c, this.subScreen.c.a, this) + 
              " ?");
          } else {
            startWithText("是否确定让 " + describeUnit(this.currentTarget, true) + " 学习 " + 
              Item2.b(this.subScreen.c, this.subScreen.c.a, this) + " ?");
          }

        }

      }
      else if (choice.equals("给予装备"))
      {
        Item2 item = this.subScreen.c;
        if (!canEquip(this.currentTarget, item)) {
          addLine("不可装备");
          break;
        }
        // Member.a gives the slot for the item's bag; a result of -2 falls back to the selected
        // itemIndex. The prompt also names the item being replaced.
        int slot = Fighter.a(item, Item2.e(item.a, this));
        if (slot == -2) slot = this.itemIndex;
        Item2 equipped = this.currentTarget.R[slot];

        String prompt = "是否确定 为 " + describeUnit(this.currentTarget, true) + " 装备 " + 
          Item2.b(item, item.a, this) + " ?";
        if (equipped != null)
          prompt = prompt + " 将替换原先已有装备" + Item2.b(equipped, equipped.a, this);
        if (!bagsLoaded) {
          // The level check runs only on the first pass, so an item that is too high never gets a
          // prompt.
          if (Item2.k(item.a, this) > this.currentTarget.L)
          {
            queueDialog("等级不足，无法使用此装备", null);
          } else {
            startWithText(prompt);
          }
        }
        else {
          this.subScreen.d = null;
          bagsLoaded = false;
          equipItem(this.currentTarget, this.subScreen.c);
          int bagIndex = Item2.e(this.subScreen.c.a, this);
          Vector bag = bags[bagIndex];

          // The bag size is read after equipItem runs, and it decides whether subScreen's
          // selection is reset or stepped back.
          int remaining = bag.size();
          clearSubMenu();
          reset2();
          if (remaining <= 0) {
            this.subScreen.a();
            this.subScreen.a = 0;
            this.subScreen.b_2 = 0;
            this.subScreen.d = null;
          } else {
            this.subScreen.b_2 -= 1;
            if (this.subScreen.b_2 < 0) this.subScreen.b_2 = 0;
            this.subScreen.a();
          }
        }
      }
      break;
    default:
      break;
    }
  }

  private void clearSubMenu()
  {
    closeScreen();
    this.shopPrices = null;
  }

  // System menu: 0 = save, 1 = settings, 2 = quit, 3 = help
  private void handleConfirmKey(int keyCode) { switch (keyCode) {
    case 56:
    case -2:
      this.cursor += 1; if (this.cursor >= 4) { this.cursor = 0; return; } break;
    case 50:
    case -1:
      this.cursor -= 1; if (this.cursor < 0) { this.cursor = 3; return; }
      break;
    case -7:
      this.cursor = 0;
      closeScreen();
      break;
    case 53:
    case -5:
    case -6:
      if (this.cursor == 0) {
        // Saving appends the current screenState to log as "<state>@0", switches to screen 122 and
        // shows a hint about the quick-save key.
        log.addElement("" + screenState + "@0");
        screenState = 122;
        addLine("在普通状态下，可按※号键直接存储，存储于第三个存档");
        return;
      }
      if (this.cursor == 1) {
        MainMenu.openSettings(screenState);
        return;
      }
      if (this.cursor == 2) {
        if (!bagsLoaded) {
          startWithText("是否确定退出游戏？");
        }
        else {
          // Confirmed quit releases resources, sets screen.h to 1 and both screen.i and
          // screenState to 21, then calls screen.a().
          bagsLoaded = false;
          releaseResources();
          screen.h = 1;
          screen.i = 21;
          screenState = 21;
          screen.a();
        } return;
      }
      if (this.cursor != 3) break;
      MainMenu.showHelp(screen);
      break;
    default:
      break;
    }
  }
}
