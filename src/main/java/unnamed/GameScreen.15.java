/*
 * Takes the newest key press waiting in the messages queue and hands it to the code for whichever
 * numbered state the static screenState holds. Many states are handled inline here and the rest
 * are delegated. handleCommand first removes queue entries marked done. While pendingText is set,
 * it may swallow the key. It then switches on screenState. Most branches move a cursor that wraps
 * or clamps, or build label arrays. Before moving into a nested state, a branch appends a
 * "state@0" string to log. Nearly every branch ends by passing the key to markCompleted.
 * screenState, currentSkillRow, savedIndex, dialogTimer and log are static, so every instance and
 * every screen that reaches this class through instance shares them.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {

    /**
     * Drops queued entries flagged as done and passes the newest key code to the
     * handler of the current screen state.
     */
    private void handleCommand() {
        // index first holds the queue size. Some branches later reuse it for the party, history or
        // menuLabels size.
        int index;
        int commandId;
        int commandType;
        if ((index = this.messages.size()) <= 0) {
            return;
        }
        
        // After a removal, the loop steps i and index back. That way the entry that slid into slot
        // i is still checked and index keeps matching the new size. For example, with [done, done,
        // live] both done entries go and index ends at 1.
        for (int i = 0; i < index; i++) {
            int[] cmd;
            if ((cmd = (int[]) this.messages.elementAt(i))[1] == 0x1) {
                this.messages.removeElementAt(i);
                i--;
                index--;
            }
        }
        
        // If every queued entry was done, there is no key to dispatch.
        if (index <= 0) {
            return;
        }
        
        // Only the newest entry is read. Older entries that are not done stay in the queue, and
        // only state 15 empties them here.
        commandId = ((int[]) this.messages.elementAt(index - 1))[0];
        commandType = commandId;
        GameScreen self = this;
        
        // While busy2 is set, the key is dropped without calling markCompleted, so it stays
        // queued.
        if (this.showTarget) {
            return;
        }
        
        // flashPos is read here without a null check, so it must be set whenever pendingText is
        // non-null.
        if (this.pendingText != null) {
            boolean found = true;
            for (byte i = 0; i < this.flashPos.length; i++) {
                if (this.flashPos[i] == commandType) {
                    found = false;
                    this.flashPos = null;
                    break;
                }
            }
            
            // found stays true when the key matches none of flashPos. In that case nothing is
            // reset and the key is neither dispatched nor marked.
            if (found) {
                return;
            }
            // An accepted key first clears the pending text and releases the current event. The
            // same key then continues to the screenState switch below.
            resetCounters();
            this.pendingText = null;
            releaseDialog(pendingCommand);
            clearAll();
        }
        
        // A state without a case here falls to default, which leaves the key unmarked.
        switch (screenState) {
            case 2:
               // State 2 passes the key together with the hero and does not call markCompleted.
               self.handleKey(commandType, self.hero);
                return;
            case 3:
                self.updateStatus();
                self.markCompleted(commandType);
                return;
            case 7:
                // The keys -1 and 50 step back and -2 and 56 step forward, with wrapping. With
                // four musicNames, stepping back from 0 gives 3.
                switch (commandType) {
                    case -1:
                    case 50:
                        if (musicNames != null) {
                            dialogTimer--;
                            if (dialogTimer < 0) {
                                dialogTimer = musicNames.length - 1;
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        if (musicNames != null) {
                            dialogTimer++;
                            if (dialogTimer > musicNames.length - 1) {
                                dialogTimer = 0;
                            }
                        }
                        break;
                    case -7:
                    case -6:
                    case -5:
                    case 53:
                        // The confirm keys -7, -6, -5 and 53 clear the message only after
                        // noticeTimer has reached 6. Any earlier press has no effect apart from
                        // being marked.
                        if (noticeTimer >= 6) {
                            noticeText = null;
                        }
                        break;
                }
                self.markCompleted(commandType);
                return;
            case 8:
                self.handleGameKey(commandType);
                self.markCompleted(commandType);
                return;
            case 12:
                self.handleMenuKey(commandType);
                self.markCompleted(commandType);
                return;
            case 13:
                self.handleSkillSwap(commandType);
                self.markCompleted(commandType);
                return;
            case 15:
                // State 15 clears the whole queue, including older entries that are not done, and
                // skips markCompleted.
                self.messages.removeAllElements();
                return;
            case 16:
                self.getSubScreen().handleKey(commandType);
                self.markCompleted(commandType);
                return;
            case 17:
                int unitCount;
                BattleScreen hud = self.getSubScreen();
                commandId = commandType;
                BattleScreen hudRef = hud;
                
                // When dropList is empty, every key is ignored but still marked, so cursor
                // is never used as an index into an empty Vector.
                if ((unitCount = hud.game.dropList.size()) > 0) {
                    switch (commandId) {
                        case -6:
                        case -5:
                        case 53:
                            BattleScreen hudTemp = hudRef;
                            String selectionData;
                            // The "17@0" entry is logged before the switch to state 18. The label
                            // row starts at 0.
                            selectionData = new StringBuffer().append(screenState).append("@").append(0).toString();
                            log.addElement((Object) selectionData);
                            screenState = 18;
                            currentSkillRow = 0;
                            // A unit that isNotMember reports true for gets the three-label set,
                            // which has "更换出战" first. Any other unit gets only the two labels
                            // without it.
                            if (hudTemp.game.isNotMember((Fighter) hudTemp.game.dropList.elementAt(hudTemp.game.cursor))) {
                                hudTemp.game.shopItems = new String[3];
                                hudTemp.game.shopItems[0] = "更换出战";
                                hudTemp.game.shopItems[1] = "状态属性";
                                hudTemp.game.shopItems[2] = "取消";
                            } else {
                                hudTemp.game.shopItems = new String[2];
                                hudTemp.game.shopItems[0] = "状态属性";
                                hudTemp.game.shopItems[1] = "取消";
                            }
                            break;
                        case -2:
                        case 56:
                            // The cursor wraps over the ally count. With 3 allies, moving down
                            // from 2 gives 0.
                            hudRef.game.cursor++;
                            if (hudRef.game.cursor >= unitCount) {
                                hudRef.game.cursor = 0;
                            }
                            break;
                        case -1:
                        case 50:
                            hudRef.game.cursor--;
                            if (hudRef.game.cursor < 0) {
                                hudRef.game.cursor = unitCount - 1;
                            }
                            break;
                        case -7:
                            closeScreen();
                            break;
                    }
                }
                self.markCompleted(commandType);
                return;
            case 18:
                String action;
                BattleScreen hud2 = self.getSubScreen();
                commandId = commandType;
                BattleScreen hudRef2 = hud2;
                
                switch (commandId) {
                    case -6:
                    case -5:
                    case 53:
                        BattleScreen hudTemp2 = hudRef2;
                        // The choice is made by comparing label strings, so these literals must
                        // match the ones built in state 17 exactly.
                        if ((action = hudRef2.game.shopItems[currentSkillRow]).equals("更换出战")) {
                            // closeScreen runs twice for a swap but only once for "取消" and for the
                            // -7 key.
                            closeScreen();
                            closeScreen();
                            hudTemp2.game.shopItems = null;
                            BattleScreen hudCopy;
                            Action git;
                            (git = new Action()).type = 0x7;
                            git.skillIndex = -1;
                            git.itemIndex = -1;
                            git.targetIndex = -1;
                            hudCopy = hudTemp2;
                            
                            hudCopy.game.selectedFighter = (Fighter) hudCopy.game.dropList.elementAt(hudCopy.game.cursor);
                            git.source = hudCopy.game.currentHero;
                            git.target = hudCopy.game.selectedFighter;
                            hudCopy.game.buffs.addElement((Object) git);
                        } else if (action.equals("状态属性")) {
                            hudTemp2.game.dropList.elementAt(hudTemp2.game.cursor);
                            GameScreen dlg = hudTemp2.game;
                        } else if (action.equals("取消")) {
                            closeScreen();
                            hudTemp2.game.shopItems = null;
                        }
                        break;
                    case -2:
                    case 56:
                        // The row wraps over the current shopItems length, which is 3 or 2
                        // depending on how state 17 built it.
                        currentSkillRow++;
                        if (currentSkillRow >= hudRef2.game.shopItems.length) {
                            currentSkillRow = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        currentSkillRow--;
                        if (currentSkillRow < 0) {
                            currentSkillRow = hudRef2.game.shopItems.length - 1;
                        }
                        break;
                    case -7:
                        closeScreen();
                        hudRef2.game.shopItems = null;
                        break;
                }
                self.markCompleted(commandType);
                return;
            case 19:
                self.getSubScreen().handleMenuKey(commandType);
                self.markCompleted(commandType);
                return;
            case 20:
                self.markCompleted(commandType);
                return;
            case 21:
            case 99:
                self.onKey(commandType);
                self.markCompleted(commandType);
                return;
            case 23:
                self.handleSubKey(commandType);
                self.markCompleted(commandType);
                return;
            case 24:
                self.handleSummon(commandType);
                self.markCompleted(commandType);
                return;
            case 27:
            case 28:
                commandId = commandType;
                GameScreen scr = self;
                // index now holds the party size, so the cursor moves below wrap within the party.
                index = self.inventory.size();
                
                switch (commandId) {
                    // Every move wraps the cursor, loads the member under it into currentTarget and
                    // resets chargeLevel to 0.
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        if (index > 0) {
                            scr.cursor--;
                            if (scr.cursor < 0) {
                                scr.cursor = index - 1;
                            }
                            scr.currentTarget = (Fighter) scr.inventory.elementAt(scr.cursor);
                            scr.chargeLevel = 0;
                        }
                        break;
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        if (index > 0) {
                            scr.cursor++;
                            if (scr.cursor >= index) {
                                scr.cursor = 0;
                            }
                            scr.currentTarget = (Fighter) scr.inventory.elementAt(scr.cursor);
                            scr.chargeLevel = 0;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Confirm does nothing when the party is empty.
                        if (index > 0) {
                            if (screenState == 27) {
                                GameScreen dlg2;
                                String selectionData2;
                                final GameScreen game = scr;
                                dlg2 = game;
                                // State 27 logs "27@0", picks the hero, builds a two-line choice
                                // and moves to state 29.
                                selectionData2 = new StringBuffer().append(screenState).append("@").append(0).toString();
                                log.addElement((Object) selectionData2);
                                game.currentTarget = (Fighter) game.inventory.elementAt(game.cursor);
                                Vector options = new Vector();
                                dlg2.shopPrices = null;
                                menuDepth = 0;
                                options.addElement((Object) "\u7ed9\u4e88\u88c5\u5907");
                                options.addElement((Object) "\u53d6\u6d88");
                                dlg2.shopPrices = new String[options.size()];
                                options.copyInto(dlg2.shopPrices);
                                options.removeAllElements();
                                screenState = 29;
                            } else if (screenState == 28) {
                                GameScreen dlg3;
                                String selectionData2;
                                final GameScreen game2 = scr;
                                dlg3 = game2;
                                selectionData2 = new StringBuffer().append(screenState).append("@").append(0).toString();
                                log.addElement((Object) selectionData2);
                                game2.currentTarget = (Fighter) game2.inventory.elementAt(game2.cursor);
                                Item2 confirmRef = game2.subScreen.selectedItem;
                                Vector menuItems = new Vector();
                                dlg3.shopPrices = null;
                                menuDepth = 0;
                                // An item that canForge reports true for offers only the forge
                                // line. Otherwise the use line is added only when the condition
                                // below holds, so the list can be just the cancel line.
                                if (Item2.canForge(confirmRef.id, game2)) {
                                    menuItems.addElement((Object) "\u953b\u9020\u88c5\u5907");
                                } else {
                                    Fighter selected = game2.currentTarget;
                                    Item2 item = confirmRef;
                                    // item 8 may always be handed over; others only to a chosen member
                                    if (item.id == 8 ? true
                                            : (selected != null && item != null ? Item2.canUse(item.id, game2) : false)) {
                                        menuItems.addElement((Object) "\u7ed9\u4e88\u4f7f\u7528");
                                    }
                                }
                                // The cancel line is always added last, so it is the final choice
                                // row in state 30.
                                menuItems.addElement((Object) "\u53d6\u6d88");
                                dlg3.shopPrices = new String[menuItems.size()];
                                menuItems.copyInto(dlg3.shopPrices);
                                menuItems.removeAllElements();
                                screenState = 30;
                            }
                        }
                        break;
                    case -7:
                        // -7 leaves these states through reset2 rather than closeScreen.
                        scr.reset2();
                        break;
                }
                self.markCompleted(commandType);
                return;
            case 29:
            case 30:
                self.handleSubMenuKey(commandType);
                self.markCompleted(commandType);
                return;
            case 31:
            case 32:
                boolean healFull = false;
                // State 32 sets healFull. State 31 instead clears chatText, chatLines and
                // npcNames before loadLayout.
                if (screenState == 32) {
                    healFull = true;
                }
                if (screenState == 31) {
                    chatText = null;
                    chatLines = null;
                    npcNames = null;
                }
                self.loadLayout();
                // Both paths lift any member at 0 hp to 1. Path 32 sets alive and status 1 on
                // every member, while path 31 only does so for members that are not alive. A
                // living member whose status is not 1 keeps it under 31 but is reset under 32.
                if (healFull) {
                    byte memberIndex;
                    for (memberIndex = 0; memberIndex < self.inventory.size(); memberIndex++) {
                        Fighter mem = (Fighter) self.inventory.elementAt(memberIndex);
                        if (mem.hp == 0) {
                            mem.hp = 1;
                        }
                        byte anim = memberIndex;
                        mem.alive = true;
                        mem.status = 1;
                    }
                    self.battleOver = false;
                } else {
                    self.battleOver = false;
                    for (byte memberIndex = 0; memberIndex < self.inventory.size(); memberIndex++) {
                        Fighter mem = (Fighter) self.inventory.elementAt(memberIndex);
                        if (mem.hp == 0) {
                            mem.hp = 1;
                        }
                        if (!mem.alive) {
                            mem.alive = true;
                            mem.status = 1;
                        }
                    }
                }
                MainMenu.helpLines = null;
                // Marks lastEventId rather than the key that was just read.
                self.markCompleted(self.lastEventId);
                return;
            case 38:
                // bonus is zeroed on every key in state 38, whatever the key is.
                self.bonus = 0;
                commandId = commandType;
                GameScreen scr2 = self;
                // itemIndex wraps over the task count. With an empty task list, the up key leaves
                // it at -1 and the down key sets it to 0.
                final int tasksSize = index = self.tasks.size();
                
                switch (commandId) {
                    case -1:
                    case 50:
                        scr2.itemIndex--;
                        if (scr2.itemIndex < 0) {
                            scr2.itemIndex = tasksSize - 1;
                        }
                        // Every move or close also clears MainMenu.helpLines and resets
                        // MainMenu.helpIndex to 0.
                        MainMenu.helpLines = null;
                        MainMenu.helpIndex = 0;
                        break;
                    case -2:
                    case 56:
                        scr2.itemIndex++;
                        if (scr2.itemIndex >= tasksSize) {
                            scr2.itemIndex = 0;
                        }
                        MainMenu.helpLines = null;
                        MainMenu.helpIndex = 0;
                        break;
                    case -7:
                        scr2.categoryIndex = 0;
                        scr2.itemIndex = 0;
                        MainMenu.helpLines = null;
                        MainMenu.helpIndex = 0;
                        closeScreen();
                        break;
                }
                self.markCompleted(commandType);
                return;
            case 72:
                // State 72 forwards the key to Resources.active and does not mark it.
                Resources.active.handleKey(commandType);
                return;
            case 74:
            case 75:
                self.subScreen.handleKey(commandType);
                self.markCompleted(commandType);
                return;
            case 78:
            case 79:
                MainMenu.handleHelpKey(commandType);
                self.markCompleted(commandType);
                return;
            case 80:
                MainMenu.handleSettingsKey(commandType);
                self.markCompleted(commandType);
                return;
            case 84:
                ShopMenu.handleKey(commandType, self);
                self.markCompleted(commandType);
                return;
            case 88:
                self.getSubScreen().handleTargetKey(commandType);
                self.markCompleted(commandType);
                return;
            case 91:
                // A effectWidth above 10 is set to 8, and a value below 10 closes the screen and
                // releases any event. At exactly 10 the key does nothing but is marked.
                if (self.effectWidth > 10) {
                    self.effectWidth = 8;
                } else if (self.effectWidth < 10) {
                    GameScreen scr3 = self;
                    closeScreen();
                    scr3.tipLines = null;
                    if (pendingCommand != null) {
                        releaseDialog(pendingCommand);
                        scr3.clearAll();
                    }
                }
                self.markCompleted(commandType);
                return;
            case 98:
                self.handleListEnd(commandType);
                return;
            case 102:
                commandId = commandType;
                GameScreen scr4 = self;
                index = self.history.size();
                
                // Unlike the other states, state 102 clamps currentSkillRow to 0 through history
                // size minus 1. Only an actual move drops frameImage and calls System.gc. For
                // example, with 3 entries at row 2, pressing down restores row 2 and frees
                // nothing.
                switch (commandId) {
                    case -1:
                    case 50:
                        currentSkillRow--;
                        if (currentSkillRow < 0) {
                            currentSkillRow++;
                        } else {
                            scr4.frameImage = null;
                            System.gc();
                        }
                        break;
                    case -2:
                    case 56:
                        currentSkillRow++;
                        if (currentSkillRow >= index) {
                            currentSkillRow--;
                        } else {
                            scr4.frameImage = null;
                            System.gc();
                        }
                        break;
                    case -7:
                        scr4.frameImage = null;
                        System.gc();
                        closeScreen();
                        break;
                }
                self.markCompleted(commandType);
                return;
            case 104:
                self.markCompleted(commandType);
                return;
            case 113:
                // State 113 acts only once speedFactor passes 250. Earlier keys are just marked.
                if (self.speedFactor > 250) {
                    self.speedFactor = 0;
                    self.imgWater = null;
                    if (pendingCommand != null) {
                        releaseDialog(pendingCommand);
                        self.clearAll();
                    } else {
                        closeScreen();
                    }
                }
                self.markCompleted(commandType);
                return;
            case 114:
                // State 114 uses a threshold of 90. It releases leftPanel and clears frameImage and
                // effectStep before finishing the event or closing.
                if (self.speedFactor > 90) {
                    self.speedFactor = 0;
                    self.frameImage = null;
                    self.effectStep = 0;
                    Animation.release(self.leftPanel);
                    self.leftPanel = null;
                    if (pendingCommand != null) {
                        releaseDialog(pendingCommand);
                        self.clearAll();
                    } else {
                        closeScreen();
                    }
                }
                self.markCompleted(commandType);
                return;
            case 121:
                commandId = commandType;
                GameScreen scr5 = self;
                
                switch (commandId) {
                    case -1:
                    case 50:
                        // helpIndex is kept at 0 or above here, but there is no upper bound in
                        // this branch.
                        MainMenu.helpIndex--;
                        if (MainMenu.helpIndex < 0) {
                            MainMenu.helpIndex = 0;
                        }
                        break;
                    case -2:
                    case 56:
                        MainMenu.helpIndex++;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // The confirm keys in state 121 pass this screen to ShopMenu.buyArmorSet.
                        ShopMenu.buyArmorSet(scr5);
                        break;
                    case -7:
                        closeScreen();
                        break;
                }
                self.markCompleted(commandType);
                return;
            case 122:
                self.handleSaveSlot(commandType);
                self.markCompleted(commandType);
                return;
            case 123:
                commandId = commandType;
                GameScreen scr6 = self;
                
                switch (commandId) {
                    case -7:
                        closeScreen();
                        break;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        // The cursor wraps over a fixed three rows, 0 to 2.
                        scr6.cursor--;
                        if (scr6.cursor < 0) {
                            scr6.cursor = 2;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        String selectionData3;
                        // Confirm logs "123@0" and moves to state 121, whatever the cursor is.
                        selectionData3 = new StringBuffer().append(screenState).append("@").append(0).toString();
                        log.addElement((Object) selectionData3);
                        screenState = 121;
                        break;
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        scr6.cursor++;
                        if (scr6.cursor > 2) {
                            scr6.cursor = 0;
                        }
                        break;
                }
                self.markCompleted(commandType);
                return;
            case 124:
                // State 124 closes on any key, frees frameImages and closePanel, then calls
                // clearAll. It does not mark the key.
                closeScreen();
                self.frameImages = null;
                Animation.release(self.closePanel);
                self.closePanel = null;
                self.clearAll();
                return;
            case 128:
                self.handleConfirmKey(commandType);
                self.markCompleted(commandType);
                return;
            case 129:
                self.handleMenuKey2(commandType);
                self.markCompleted(commandType);
                return;
            case 132:
                commandId = commandType;
                GameScreen scr8 = self;
                // Every key in state 132 clears MainMenu.helpLines. The cursor wraps over
                // chapters.
                MainMenu.helpLines = null;
                
                switch (commandId) {
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        scr8.cursor++;
                        if (scr8.cursor >= chapters.length) {
                            scr8.cursor = 0;
                        }
                        break;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        scr8.cursor--;
                        if (scr8.cursor < 0) {
                            scr8.cursor = chapters.length - 1;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Two checks come before any payout, and each reports through addLine:
                        // isBoss must be set and rewardClaimed must be false.
                        if (!chapters[scr8.cursor].isBoss) {
                            scr8.addLine("此阅历尚未获得,不能领取奖励");
                            break;
                        }
                        if (chapters[scr8.cursor].rewardClaimed) {
                            scr8.addLine("此阅历奖励已经被领取，不能重复领取");
                            break;
                        }
                        // The entry is flagged as claimed before anything is granted.
                        chapters[scr8.cursor].rewardClaimed = true;
                        String msg = "";
                        // rankBonus is added to both startTime and lastTime, and elementType is
                        // added to cap. With rankBonus 500 and elementType 2, msg becomes
                        // "获得银两:500获得英雄之印:2".
                        if (chapters[scr8.cursor].rankBonus > 0) {
                            startTime += (long) chapters[scr8.cursor].rankBonus;
                            lastTime += (long) chapters[scr8.cursor].rankBonus;
                            msg = new StringBuffer().append(msg).append("获得银两:").append(chapters[scr8.cursor].rankBonus).toString();
                        }
                        if (chapters[scr8.cursor].elementType > 0) {
                            scr8.playTime += chapters[scr8.cursor].elementType;
                            msg = new StringBuffer().append(msg).append("获得英雄之印:").append(chapters[scr8.cursor].elementType).toString();
                        }
                        if (chapters[scr8.cursor].skillTable != null) {
                            byte rewardIndex = 0;
                            while (rewardIndex < chapters[scr8.cursor].skillTable.length) {
                                // Each skillTable row is {item id, count}. One Item2 is built per
                                // row and passed to addItem count times. A row {12, 3} adds it
                                // three times and appends ",获得<name>X3".
                                Item2 reward = new Item2(scr8, chapters[scr8.cursor].skillTable[rewardIndex][0], Item2.initialValue(chapters[scr8.cursor].skillTable[rewardIndex][0], scr8));
                                byte copy;
                                for (copy = 0; copy < chapters[scr8.cursor].skillTable[rewardIndex][1]; copy++) {
                                    scr8.addItem(reward);
                                }
                                msg = new StringBuffer().append(msg).append(",获得").append(Item2.getName(null, chapters[scr8.cursor].skillTable[rewardIndex][0], GameScreen.instance)).append("X").append(chapters[scr8.cursor].skillTable[rewardIndex][1]).toString();
                                rewardIndex++;
                            }
                        }
                        // If the entry has no gold, no elementType and no skillTable, msg is the
                        // empty string that was set above.
                        scr8.addLine(msg);
                        break;
                    case -7:
                        scr8.cursor = 0;
                        closeScreen();
                        break;
                }
                self.markCompleted(commandType);
                return;
            case 133:
                self.handleSkillTree(commandType);
                self.markCompleted(commandType);
                return;
            case 136:
                self.handleBattleLoot(commandType);
                self.markCompleted(commandType);
                return;
            case 138:
                commandId = commandType;
                GameScreen scr9 = self;
                // Every key in state 138 clears the help text and drops portraitImage.
                MainMenu.helpLines = null;
                MainMenu.helpIndex = 0;
                self.portraitImage = null;
                
                switch (commandId) {
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        // Cursor 0 moves the category, clamped to 0 to 1, and resets itemIndex.
                        // Cursor 1 moves itemIndex, clamped at 0.
                        if (scr9.cursor == 0) {
                            scr9.categoryIndex--;
                            if (scr9.categoryIndex < 0) {
                                scr9.categoryIndex = 0;
                            }
                            scr9.itemIndex = 0;
                            break;
                        }
                        if (scr9.cursor == 1) {
                            scr9.itemIndex--;
                            if (scr9.itemIndex < 0) {
                                scr9.itemIndex = 0;
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        if (scr9.cursor == 0) {
                            scr9.categoryIndex++;
                            if (scr9.categoryIndex >= 2) {
                                scr9.categoryIndex = 1;
                            }
                            scr9.itemIndex = 0;
                            break;
                        }
                        if (scr9.cursor == 1) {
                            scr9.itemIndex++;
                            if (scr9.itemIndex >= scr9.itemCodes[scr9.categoryIndex].length) {
                                scr9.itemIndex = scr9.itemCodes[scr9.categoryIndex].length - 1;
                            }
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Confirm moves from the category column to the item column, starting at
                        // item 0.
                        if (scr9.cursor == 0) {
                            scr9.cursor = 1;
                            scr9.itemIndex = 0;
                        }
                        break;
                    case -7:
                        // From the item column, -7 returns to the category column. From the
                        // category column it closes the screen and resets both indexes.
                        if (scr9.cursor == 0) {
                            closeScreen();
                            scr9.categoryIndex = 0;
                            scr9.itemIndex = 0;
                            break;
                        }
                        if (scr9.cursor == 1) {
                            scr9.cursor = 0;
                            scr9.itemIndex = 0;
                            break;
                        }
                        break;
                    case -2:
                    case 56:
                        // From the category column, down enters the item column without resetting
                        // itemIndex. Changing category resets it to 0 anyway.
                        if (scr9.cursor == 0) {
                            scr9.cursor = 1;
                            break;
                        }
                        if (scr9.cursor == 1) {
                            scr9.itemIndex++;
                            if (scr9.itemIndex >= scr9.itemCodes[scr9.categoryIndex].length) {
                                scr9.itemIndex = scr9.itemCodes[scr9.categoryIndex].length - 1;
                            }
                        }
                        break;
                }
                self.markCompleted(commandType);
                return;
            case 200:
                commandId = commandType;
                GameScreen scr10 = self;
                // In states 200 and 201, savedIndex is the row cursor. It wraps over helpLines
                // here.
                final int length = helpLines.length;
                
                switch (commandId) {
                    case -1:
                    case 50:
                        savedIndex--;
                        if (savedIndex < 0) {
                            savedIndex = length - 1;
                        }
                        break;
                    case -2:
                    case 56:
                        savedIndex++;
                        if (savedIndex >= length) {
                            savedIndex = 0;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        int pick;
                        pick = savedIndex;
                        
                        // The label string selects the action. Any label other than these two does
                        // nothing on confirm.
                        if (helpLines[savedIndex].equals("超级攻略")) {
                            GameScreen inst;
                            inst = GameScreen.instance;
                            ShopMenu.exitShop();
                            break;
                        }
                        
                        pick = savedIndex;
                        if (helpLines[savedIndex].equals("礼包派送")) {
                            String selectionData4;
                            GameScreen scr11 = scr10;
                            selectionData4 = new StringBuffer().append("").append(screenState).append("@").append(0).toString();
                            log.addElement((Object) selectionData4);
                            // Builds three option labels by appending "元派送" to each amount. It
                            // then resets the cursor to 0 and moves to state 201.
                            tipTexts = new String[]{"6", "12", "18"};
                            scr11.menuLabels = new String[]{new StringBuffer().append(tipTexts[0]).append("元派送").toString(), new StringBuffer().append(tipTexts[1]).append("元派送").toString(), new StringBuffer().append(tipTexts[2]).append("元派送").toString()};
                            savedIndex = 0;
                            screenState = 201;
                        }
                        break;
                    case -7:
                        helpLines = null;
                        closeScreen();
                        break;
                }
                self.markCompleted(commandType);
                return;
            case 201:
                commandId = commandType;
                GameScreen scr12 = self;
                // index holds the menuLabels length, 3 as built in state 200, so the cursor wraps
                // over those options.
                index = self.menuLabels.length;
                
                switch (commandId) {
                    case -1:
                    case 50:
                        savedIndex--;
                        if (savedIndex < 0) {
                            savedIndex = index - 1;
                        }
                        break;
                    case -2:
                    case 56:
                        savedIndex++;
                        if (savedIndex >= index) {
                            savedIndex = 0;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        String selectionData5;
                        int pick2;
                        GameScreen target2;
                        String bigText;
                        pick2 = savedIndex;
                        target2 = scr12;
                        // Keeps the chosen row in selectedRow, then builds the text with
                        // tipTexts at that index.
                        scr12.selectedRow = pick2;
                        selectionData5 = new StringBuffer().append("").append(screenState).append("@").append(0).toString();
                        log.addElement((Object) selectionData5);
                        bigText = new StringBuffer().append("感谢您对本游戏的支持，在此将大礼包馈赠给您，消费达").append(tipTexts[target2.selectedRow]).append("元，赠送：").toString();
                        target2.detailTexts = new String[]{"全套杂学技能书", "极品神器：【弑天剑】【乾坤枪】【碧血双环】", "20个云光灵石&2000声望&能力双倍成长"};
                        // Wraps the text to the screen width minus 40, using the width of one "一"
                        // glyph as the character size.
                        target2.optionTexts = Drawing.wrapText(bigText, GameCanvas.screenWidth - 40, GameCanvas.font.stringWidth("一"));
                        screenState = 202;
                        break;
                    case -7:
                        // -7 resets the cursor and clears both arrays before closing, so state 200
                        // must rebuild them.
                        savedIndex = 0;
                        scr12.menuLabels = null;
                        tipTexts = null;
                        closeScreen();
                        break;
                }
                self.markCompleted(commandType);
                return;
            case 202:
                // State 202 is delegated to handleRewardClaim.
                self.handleRewardClaim(commandType);
                self.markCompleted(commandType);
                return;
            default:
                break;
        }
    }



}
