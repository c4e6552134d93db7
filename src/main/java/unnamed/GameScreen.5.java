/*
 * Handles key presses for several modal sub-screens: skill replacement, text playback, paid-reward
 * claiming, save slots, battle loot draws, companion summoning and skill-tree upgrades. It also
 * formats clock text for save labels. Each handler reads one key code and either moves a cursor
 * held in an instance or static field, or performs an action and then closes screens and queues a
 * dialog. Actions that use up an item call updateBuff and then re-sync subScreen's tab, index and
 * entries so the item list stays valid after a stack is used up. Confirmation-gated actions depend
 * on bagsLoaded: while it is false they only post a prompt through startWithText, and they clear it
 * before acting so each action needs its own confirmation.
 */
package unnamed;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {
    /**
     * Replaces the skill in the hero's currentSkillRow with one derived from the selected item
     * after a confirmation round; up and down wrap through the hero's skillCount rows, and cancel
     * closes three screen layers.
     */
    private void handleSkillSwap(int key) {
        switch (key) {
            case -7:
                closeScreen();
                closeScreen();
                closeScreen();
                return;
            case -6:
            case -5:
            case 53:
                {
                    int oldSkill = currentTarget.skillSlots[currentSkillRow][0];
                    // Item ids from 900 map onto skill ids from 15, so item 903 gives skill 18.
                    int newSkill = subScreen.item.id - 900 + 15;

                    // The first press only shows a prompt naming the old and new skill; the swap
                    // happens on a press made while bagsLoaded is true.
                    if (!bagsLoaded) {
                        startWithText(new StringBuffer().append("是否确定将 ")
                                .append(describeUnit(currentTarget, true)).append(" 的特技 ")
                                .append(SkillText.nameOf(oldSkill, this)).append(" 替换成 ")
                                .append(SkillText.nameOf(newSkill, this)).toString());
                        return;
                    }

                    bagsLoaded = false;
                    currentTarget.skillSlots[currentSkillRow][0] = newSkill;
                    // The second column is reset to 1 for the new skill, so the replaced skill's
                    // value there is not carried over.
                    currentTarget.skillSlots[currentSkillRow][1] = 1;

                    closeScreen();
                    closeScreen();
                    closeScreen();

                    // When updateBuff returns true the list is re-synced: an emptied bag sends the
                    // selection back to tab 0 and index 0, otherwise the index steps back by one
                    // (never below 0) so it still points inside the shorter list.
                    if (updateBuff(subScreen.item)) {
                        int bag = Item2.bagIndex(subScreen.item.id, this);

                        if (bags[bag].size() <= 0) {
                            subScreen.refresh();
                            subScreen.tab = 0;
                            subScreen.index = 0;
                            subScreen.entries = null;
                        } else {
                            subScreen.index--;

                            if (subScreen.index < 0) {
                                subScreen.index = 0;
                            }

                            subScreen.refresh();
                        }
                    }

                    queueDialog("替换完成", null);
                    break;
                }
            case -2:
            case 56:
                // Down wraps past the last row to 0; with skillCount 3, row 2 goes to row 0.
                if (++currentSkillRow >= currentTarget.skillCount) {
                    currentSkillRow = 0;
                    return;
                }
                break;
            case -1:
            case 50:
                // Up from row 0 wraps to skillCount - 1.
                if (--currentSkillRow < 0) {
                    currentSkillRow = currentTarget.skillCount - 1;
                    return;
                }
                break;
            default:
                return;
        }
    }


    /**
     * On a key press, a presentation that has already reached its end is reset; otherwise text is
     * jumped to its end. markCompleted(key) runs in every case.
     */
    private void handleListEnd(int key) {
        // A 320-pixel-wide image counts as finished when stepCount reaches 330 -
        // GameCanvas.width, e.g. 90 on a 240-pixel screen.
        if (bubbleImage != null && bubbleImage.getWidth() == 320) {
            if (stepCount == 330 - GameCanvas.width) {
                resetState();
            }
        } else if (bubbleImage != null && battleImage != null) {
            // With both bubbleImage and battleImage present, the end point is stepCount
            // 32.
            if (stepCount == 32) {
                resetState();
            }
        } else if (tipAnim != null) {
            // An animation is finished when fadeY is its last frame index as given by
            // Animation.frameCount.
            if (fadeY == Animation.frameCount(tipAnim, fadeX) - 1) {
                resetState();
            }
        } else if (screenX == chargeNames.length - 1
                && (chargeNames.length != 1 && bubbleFrame == chargeNames[chargeNames.length - 1].length() - 2
                || chargeNames.length == 1 && bubbleFrame == chargeNames[0].length() - 1)) {
            resetState();
        } else {
            // jump to the end of the text
            screenX = chargeNames.length - 1;
            bubbleFrame = chargeNames[chargeNames.length - 1].length() - 2;

            // Lines are font height plus 5 pixels apart; a 320-pixel screen, chargeMax 200
            // and a 15-pixel font fit 120 / 20 = 6 lines.
            int lineHeight = GameCanvas.font.getHeight() + 5;
            int visibleLines = (GameCanvas.height - chargeMax) / lineHeight;

            // If the last line lies past the first page, screenY becomes the number of lines
            // before the last page; with 10 lines and 6 visible it becomes 4.
            if (screenX > visibleLines - 1) {
                screenY = chargeNames.length - visibleLines;
            }
        }

        markCompleted(key);
    }


    /**
     * Lets the player claim a reward slot once, and only if total spending reaches that slot's
     * threshold; each claim is saved at once.
     */
    private void handleRewardClaim(int key) {
        switch (key) {
            case -7:
                this.selectedRow = -1;
                optionTexts = null;
                detailTexts = null;
                MainMenu.selection = 0;
                closeScreen();
                return;
            case -6:
            case -5:
            case 53:
                {
                    // selectedRow must already hold a slot from 0 to 4 here, because it indexes
                    // both arrays directly.
                    int choice = this.selectedRow;

                    if (slotValues[choice] == 1) {
                        queueDialog("抱歉！您已经领取了该奖励，谢谢！", null);
                        break;
                    }

                    // Spending is payCount times payAmount; e.g. 3 payments of 10 give 30, which
                    // does not reach a threshold of 50.
                    if (ShopMenu.payCount * ShopMenu.payAmount < Integer.parseInt(tipTexts[choice])) {
                        queueDialog("抱歉！您的消费未达到该奖励，谢谢支持！", null);
                        break;
                    }

                    // The mark is set before the grant and the save, so the saved state already
                    // records the claim.
                    slotValues[choice] = 1;

                    switch (choice) {
                        case 0:
                            // Slot 0 grants item ids 900 through 911, each in its default count.
                            for (byte i = 0; i < 12; i++) {
                                addItem(new Item2(this, i + 900, Item2.defaultCount(i + 900, this)));
                            }
                            break;
                        case 1:
                            addItem(new Item2(this, 116, Item2.defaultCount(116, this)));
                            addItem(new Item2(this, 215, Item2.defaultCount(215, this)));
                            addItem(new Item2(this, 316, Item2.defaultCount(316, this)));
                            break;
                        case 2:
                            addItem(new Item2(this, 1000, 20));

                            // If adding 2000 overflows into a negative value, prestige is set to
                            // 0.
                            if ((bagIndex += 2000) < 0) {
                                bagIndex = 0;
                            }

                            queueDialog(new StringBuffer().append("增加2000声望!当前为 ").append(bagIndex)
                                    .append("!").toString(), null);

                            charged = true;

                            // Stats are recomputed for every party member after the prestige
                            // change.
                            for (byte i = 0; i < inventory.size(); i++) {
                                Fighter.refreshStats((Fighter) inventory.elementAt(i));
                            }
                            break;
                        default:
                            break;
                    }

                    // Saving with false right after the grant stores the reward and the claimed
                    // mark together; slots 3 and 4 get only the mark and the save.
                    new SaveTask(instance, screen).save(false);
                    queueDialog("该奖励领取成功，谢谢支持，已自动保存。", null);
                    return;
                }
            case -2:
            case 56:
                // Down has no upper clamp in this handler, while up stops at 0.
                MainMenu.selection++;
                break;
            case -1:
            case 50:
                if (--MainMenu.selection < 0) {
                    MainMenu.selection = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Writes the game into saveSlot after confirmation and labels the slot with map name, date and
     * time; other keys cycle the slot through 0, 1, 2 with wrap-around, and cancel resets it to 0.
     */
    private void handleSaveSlot(int key) {
        // Runs on every key, so the list view starts at its top row after any input.
        MainMenu.topRow = 0;

        switch (key) {
            case -7:
                saveSlot = 0;
                closeScreen();
                return;
            case -6:
            case -5:
            case 53:
                {
                    if (!bagsLoaded) {
                        startWithText("存储游戏将会覆盖之前的进度，是否确定？");
                        return;
                    }

                    bagsLoaded = false;

                    // screenState is put back after the save so the screen returns to the state it
                    // had before saving.
                    int savedState = screenState;
                    String info = "";

                    if (saveSlot == 0) {
                        info = new StringBuffer().append(info).append("存档一:/").toString();
                    } else if (saveSlot == 1) {
                        info = new StringBuffer().append(info).append("存档二:/").toString();
                    } else if (saveSlot == 2) {
                        info = new StringBuffer().append(info).append("自动存档:/").toString();
                    }

                    // The label is the slot prefix, then "&#", targetName, "/&  ", month-day, two
                    // spaces and hh:mm:ss.
                    String slotText = new StringBuffer().append(info).append("&#").append(targetName)
                            .append("/&  ").append(getDateText()).append("  ").append(getTimeText()).toString();
                    slotNames[saveSlot] = slotText;

                    // Passes true, whereas the reward screen saves with false.
                    new SaveTask(this, screen).save(true);

                    screenState = savedState;
                    queueDialog("存储完毕!", null);
                    break;
                }
            case -4:
            case -2:
            case 54:
            case 56:
                if (++saveSlot >= 3) {
                    saveSlot = 0;
                    return;
                }
                break;
            case -3:
            case -1:
            case 50:
            case 52:
                if (--saveSlot < 0) {
                    saveSlot = 2;
                    return;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Runs the battle loot screen: cancel leaves toward the event's exitTarget, confirm pays the
     * table cost and draws one reward before leaving toward winTarget, and the direction keys move
     * a cursor over a 3 by 3 grid.
     */
    private void handleBattleLoot(int key) {
        switch (key) {
            case -7:
                {
                    stepCount = 0;
                    effects3 = null;
                    backgroundImage2 = null;

                    closeScreen();

                    // The follow-up event is built before pendingCommand is released, because its
                    // target is read from pendingCommand.
                    Effect2 next = new Effect2(37, ((Effect2) pendingCommand).exitTarget);
                    releaseDialog(pendingCommand);
                    findQuest(next);
                    return;
                }
            case -6:
            case -5:
            case 53:
                {
                    // The table's cost in row 0, column 0 is taken from startTime before the draw.
                    startTime -= (long) battleDrops[((Effect2) pendingCommand).dropTable][0][0];

                    closeScreen();

                    int finished;
                    // an owned item that is in the table's unique list is rolled again
                    draw: do {
                        int table = ((Effect2) pendingCommand).dropTable;
                        // Roll = random value times the table's range / 100; a random value of 57
                        // and a range of 10 give 5.
                        byte roll = (byte) ((byte) Drawing.randomInt(random, 100) * battleDrops[table][0][2] / 100);
                        // When the full-restore flag is set, roll 0 is reserved and every list
                        // below is shifted up by one.
                        byte offset = (byte) (battleDrops[table][0][1] == 0 ? 0 : 1);

                        // Roll ranges follow the lists in order; with the flag set, 3 items, 2
                        // silver and 2 experience entries: 0 restores, 1–3 give items, 4–5 silver,
                        // 6–7 experience, and 8 or more give nothing.
                        if (roll == 0 && battleDrops[table][0][1] != 0) {
                            refreshUnits();
                            addLine("恭喜您所有战斗成员状态全满");
                        } else if (roll < battleDrops[table][1].length + offset && battleDrops[table][1].length > 0) {
                            short itemId = battleDrops[table][1][roll - offset];

                            if (hasItem(itemId, 1) && battleDrops[table][4] != null) {
                                for (byte i = 0; i < battleDrops[table][4].length; i++) {
                                    if (itemId == battleDrops[table][4][i]) {
                                        finished = 0;
                                        continue draw;
                                    }
                                }
                            }

                            Item2 item = new Item2(this, itemId, Item2.defaultCount(itemId, this));
                            addItem(item);
                            addLine(new StringBuffer().append("恭喜您获得").append(Item2.describe(item, itemId, this))
                                    .toString());
                        } else if (roll < battleDrops[table][1].length + offset + battleDrops[table][2].length
                                && battleDrops[table][2].length > 0) {
                            // The index into row 2 removes the item count and the offset; in that
                            // example roll 5 gives silver entry 5 - 3 - 1 = 1.
                            short silver = battleDrops[table][2][roll - battleDrops[table][1].length - offset];
                            startTime += (long) silver;
                            addLine(new StringBuffer().append("恭喜您获得").append(silver)
                                    .append("银两").toString());
                        } else if (roll < battleDrops[table][1].length + offset + battleDrops[table][2].length
                                + battleDrops[table][3].length
                                && battleDrops[table][3].length > 0) {
                            short percent = battleDrops[table][3][roll - battleDrops[table][2].length
                                    - battleDrops[table][1].length - offset];
                            grantToMembers(percent, false);

                            // A percentage of 100 is reported as a level gain for all members.
                            if (percent == 100) {
                                addLine("恭喜您所有战斗成员提升一级");
                            } else {
                                addLine(new StringBuffer().append("恭喜您获得").append(percent)
                                        .append("%的经验").toString());
                            }

                            // Set only when experience was granted.
                            musicOn = true;
                        }

                        // Skipped by the continue above, which leaves finished at 0, so the loop
                        // draws again.
                        finished = 1;
                    } while (finished == 0);

                    stepCount = 0;
                    effects3 = null;
                    backgroundImage2 = null;

                    Effect2 next = new Effect2(37, ((Effect2) pendingCommand).winTarget);
                    releaseDialog(pendingCommand);
                    findQuest(next);
                    break;
                }
            case -4:
            case 54:
                // Right from the last column wraps to the first column of the same row, e.g. 5
                // becomes 3.
                if (cursor % 3 == 2) {
                    cursor -= 2;
                    return;
                }
                cursor++;
                return;
            case -3:
            case 52:
                // Left from the first column wraps to the last column, e.g. 3 becomes 5.
                if (cursor % 3 == 0) {
                    cursor += 2;
                    return;
                }
                cursor--;
                return;
            case -2:
            case 56:
                // Down adds a row; from the bottom row, cursor % 3 moves to the top row, e.g. 7
                // becomes 1.
                if (cursor <= 5) {
                    cursor += 3;
                    return;
                }
                cursor %= 3;
                return;
            case -1:
            case 50:
                // Up from the top row jumps to the bottom row, e.g. 1 becomes 7.
                if (cursor <= 2) {
                    cursor += 6;
                    return;
                }
                cursor -= 3;
                return;
            default:
                break;
        }
    }


    /**
     * Calendar months start at 0, so 1 is added; the result is month-day without zero padding,
     * such as "3-9".
     */
    public static String getDateText() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(2) + 1;
        int day = calendar.get(5);

        StringBuffer buffer = new StringBuffer();
        buffer.append(month).append("-").append(day);

        return buffer.toString();
    }


    /**
     * Builds a zero-padded 24-hour hh:mm:ss string from Calendar's 12-hour fields.
     */
    public static String getTimeText() {
        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(10);
        int minute = calendar.get(12);
        int second = calendar.get(13);
        // AM_PM 1 means afternoon, so 3 PM becomes 15; at noon HOUR is 0 and the result is 12.
        int hours = calendar.get(9) == 1 ? hour + 12 : hour;

        StringBuffer buffer = new StringBuffer();
        buffer.append(hours < 10 ? "0" : "").append(hours).append(":");
        buffer.append(minute < 10 ? "0" : "").append(minute).append(":");
        buffer.append(second < 10 ? "0" : "").append(second);

        return buffer.toString();
    }


    /**
     * Summons the companion at cursor in exchange for one item 403, after confirmation, and adds
     * it to the party; direction keys move the cursor within 0 to 3 and post that companion's
     * description.
     */
    private void handleSummon(int key) {
        switch (key) {
            case -7:
                closeScreen();
                MainMenu.descriptions = null;
                return;
            case -6:
            case -5:
            case 53:
                {
                    String[] names = {"骆伯涵", "花太乙", "林小云", "风羽"};

                    // Each companion can be summoned only once.
                    if (keyBindings[cursor][1] == 1) {
                        addLine(new StringBuffer().append(names[cursor]).append("已经被召唤").toString());
                        return;
                    }

                    if (!hasItem(403, 1)) {
                        addLine("您还没有获得妖王令");
                        return;
                    }

                    if (!bagsLoaded) {
                        startWithText(new StringBuffer().append("即将召唤").append(names[cursor])
                                .append(",将消耗一枚妖王令，是否确定？").toString());
                        return;
                    }

                    bagsLoaded = false;

                    keyBindings[cursor][1] = 1;

                    Fighter member = new Fighter(this, keyBindings[cursor][0]);
                    // The new member starts at the level of the first party member.
                    Fighter.setLevel(member, ((Fighter) inventory.elementAt(0)).level, false);

                    for (byte i = 0; i < 4; i++) {
                        // Sets the four flags for the member's class, numbered i + classIndex * 4;
                        // class 2 gets flags 8 to 11.
                        Fighter.setFlag(member, i + (member.classIndex << 2), 1);
                    }

                    // With three or more active players, the newcomer joins inactive.
                    if (getActivePlayers().size() >= 3) {
                        member.active = false;
                    }

                    inventory.addElement(member);

                    Item2 item = subScreen.item;
                    // The used item goes through updateBuff, and the list selection is then
                    // re-synced in the same way as after a skill swap.
                    if (instance.updateBuff(item)) {
                        int bag = Item2.bagIndex(item.id, instance);

                        if (bags[bag].size() <= 0) {
                            subScreen.refresh();
                            subScreen.tab = 0;
                            subScreen.index = 0;
                            subScreen.entries = null;
                        } else {
                            subScreen.index--;

                            if (subScreen.index < 0) {
                                subScreen.index = 0;
                            }

                            subScreen.refresh();
                        }
                    }

                    queueDialog(new StringBuffer().append("召唤完毕，").append(names[cursor])
                            .append("加入队伍").toString(), null);
                    break;
                }
            case -4:
            case -2:
            case 54:
            case 56:
                cursor++;
                if (cursor == 4) {
                    cursor--;
                }

                // Scroll is reset before the new description is posted, so it shows from its
                // beginning.
                resetScroll();
                addLine(MainMenu.descriptions[cursor]);
                return;
            case -3:
            case -1:
            case 50:
            case 52:
                cursor--;
                if (cursor < 0) {
                    cursor = 0;
                }

                resetScroll();
                addLine(MainMenu.descriptions[cursor]);
                return;
            default:
                break;
        }
    }


    /**
     * Two-level skill tree: with cursor 0 the keys pick a party member and confirm enters node
     * selection (cursor 1), where confirm spends soul items (id 400) to raise the selected node by
     * one level.
     */
    private void handleSkillTree(int key) {
        // Cleared on every key so that descriptions are rebuilt for the new selection.
        MainMenu.descriptions = null;
        MainMenu.selection = 0;

        switch (key) {
            case -7:
                if (cursor == 0) {
                    closeScreen();
                    categoryIndex = 0;
                    fighterTarget = null;
                    return;
                }
                if (cursor == 1) {
                    cursor = 0;
                    itemIndex = 0;
                    return;
                }
                break;
            case -6:
            case -5:
            case 53:
                if (cursor == 0) {
                    cursor = 1;
                    itemIndex = 0;
                    return;
                }
                if (cursor == 1) {
                    // Only roles below enhancements.length have a tree.
                    if (fighterTarget.roleIndex >= cells.length) {
                        instance.addLine("此角色无法使用技能树功能");
                        return;
                    }

                    SkillNode node = cells[fighterTarget.roleIndex][itemIndex];

                    // The node's skill must already be learned.
                    if (!Fighter.hasSkill(fighterTarget, node.skillId)) {
                        queueDialog(new StringBuffer().append("尚未获得技能")
                                .append(SkillText.nameOf(node.skillId, this)).toString(), null);
                        return;
                    }

                    // Cost grows with the node's level: at level 2 it is 5 * 3 = 15.
                    int cost = 5 * (node.level + 1);

                    if (!hasItem(400, cost)) {
                        // Without enough items the shop opens if purchasing is allowed; otherwise
                        // it opens only if chargeId is positive or the stored "jqid" + chargeId
                        // value is "true", and in all other cases a shortage message shows the
                        // cost.
                        if (screen.canPurchase) {
                            ShopMenu.openShop(this);
                            return;
                        }

                        int chargeId = ShopMenu.chargeId;
                        String unlocked = Drawing.readValue(new StringBuffer().append(GameCanvas.storePrefix)
                                .append("jqid").append(chargeId).toString());

                        if (chargeId <= 0 && (unlocked == null || !unlocked.equals("true"))) {
                            queueDialog(new StringBuffer().append("武魂不足,需要").append(cost)
                                    .append("个").toString(), null);
                            return;
                        }

                        ShopMenu.openShop(this);
                        return;
                    }

                    // At maxLevel nothing happens and no items are spent.
                    if (node.level < node.maxLevel) {
                        node.level++;

                        Item2 soul = findItem(bags[4], 400);
                        // updateBuff is called once per unit of cost on the soul stack found in
                        // bags[4].
                        for (short i = 0; i < cost; i++) {
                            updateBuff(soul);
                        }

                        // A node with skillId -1 raises no skill.
                        if (node.skillId != -1) {
                            Fighter.upgradeSkill(fighterTarget, node.skillId);
                        }

                        queueDialog(new StringBuffer().append(node.name).append("提升一级成功").toString(), null);

                        MainMenu.descriptions = null;

                        // Stats are recalculated so that the new level takes effect.
                        Fighter.recalculate(fighterTarget);
                    }
                }
                break;
            case -4:
            case 54:
                if (cursor == 0) {
                    categoryIndex++;

                    // The member index is clamped to the party range and does not wrap.
                    if (categoryIndex >= inventory.size()) {
                        categoryIndex = inventory.size() - 1;
                    }

                    fighterTarget = (Fighter) inventory.elementAt(categoryIndex);
                    return;
                }
                if (cursor == 1) {
                    itemIndex++;

                    if (itemIndex >= cells[fighterTarget.roleIndex].length) {
                        itemIndex = cells[fighterTarget.roleIndex].length - 1;
                        return;
                    }
                }
                break;
            case -3:
            case 52:
                if (cursor == 0) {
                    categoryIndex--;

                    if (categoryIndex < 0) {
                        categoryIndex = 0;
                    }

                    fighterTarget = (Fighter) inventory.elementAt(categoryIndex);
                    return;
                }
                if (cursor == 1) {
                    itemIndex--;

                    if (itemIndex < 0) {
                        itemIndex = 0;
                        return;
                    }
                }
                break;
            case -2:
            case 56:
                if (cursor == 0) {
                    categoryIndex++;

                    if (categoryIndex >= inventory.size()) {
                        categoryIndex = inventory.size() - 1;
                    }

                    fighterTarget = (Fighter) inventory.elementAt(categoryIndex);
                    return;
                }
                if (cursor == 1) {
                    // Up and down move the node index by 3; e.g. node 4 goes to 7, or to the last
                    // node if there are fewer.
                    itemIndex += 3;

                    if (itemIndex >= cells[fighterTarget.roleIndex].length) {
                        itemIndex = cells[fighterTarget.roleIndex].length - 1;
                        return;
                    }
                }
                break;
            case -1:
            case 50:
                if (cursor == 0) {
                    categoryIndex--;

                    if (categoryIndex < 0) {
                        categoryIndex = 0;
                    }

                    fighterTarget = (Fighter) inventory.elementAt(categoryIndex);
                    return;
                }
                if (cursor == 1) {
                    itemIndex -= 3;

                    if (itemIndex < 0) {
                        itemIndex = 0;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Sets itemScroll from the reveal state of the current wrapped line: 75 while statusColor has not
     * reached the line's length, and 99 once it has; a statusTimer below 5 is first raised to 5,
     * and that call changes nothing else.
     */
    final void updateStatus() {
        if (statusTimer < 5) {
            statusTimer = 5;
            return;
        }

        int length = itemNames[itemCount].length();
        if (statusColor != length) {
            itemScroll = 75;
            return;
        }

        itemScroll = 99;
    }
}
