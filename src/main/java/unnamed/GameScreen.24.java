/*
 * Holds the in-game session: party, hero and followers, bags, gold, battle outcome and the menu
 * state machine driven by the static screenState code. Battle results flow from onBattleWon or
 * onBattleLost into bags, experience and gold, and the text is handed to Dialog.lines for display.
 * Menu-opening methods push the current state as a "state@0" string onto log before switching
 * screenState and resetting cursor. Drawing helpers share digitImages and frames to render digits,
 * fractions and HP/MP bars. The dialog box and sub-screen are created lazily on first request.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {
    /**
     * Fighters of type 0 to 2 get an animated portrait clipped to an 86 by 68 box, then the frame
     * overlay; other types get a static frame and only an HP bar.
     */
    private void drawUnitPanel(Graphics graphics, int x, int y, Fighter fighter) {
        // One portrait anchor per fighter type 0 to 2, indexed by fighter.type.
        int[][] portraitPositions = {{70, y + 144}, {38, y + 140}, {46, y + 133}};
        if (fighter.type < 3) {
            graphics.setClip(1, y + 1, 86, 68);
            int animationId;
            if (fighter.type == 0) {
                animationId = 1;
            } else {
                animationId = 200 + fighter.type;
            }
            // The portrait animation is requested only when its slot is still empty, so it is
            // loaded at most once while the slot stays filled.
            if (panelAnims[fighter.type] == null) {
                loadAnim(animationId);
            }
            // The last argument is true only for type 2.
            Animation.draw(panelAnims[fighter.type], graphics, portraitPositions[fighter.type][0],
                    portraitPositions[fighter.type][1], 0, 0, fighter.type == 2);
            // The clip must be reset to the whole canvas before the overlay, or the frame would be
            // cut to the portrait box.
            graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            graphics.drawImage(frames[2], 1, y + 1, 0);
        } else {
            graphics.drawImage(frames[3], 1, y + 1, 0);
        }
        int barX = 93;
        // Narrow screens (under 200 pixels) move the bars left from x 93 to x 71.
        if (GameCanvas.width < 200) {
            barX = 71;
        }
        y += 20;
        drawBar(graphics, barX, y + 16, fighter.maxHp, fighter.hp, 0);
        drawFraction(graphics, fighter.hp, fighter.maxHp, barX + 36, y + 10);
        if (fighter.type > 2) {
            return;
        }
        drawBar(graphics, barX, y + 37, fighter.maxMp, fighter.mp, 1);
        drawFraction(graphics, fighter.mp, fighter.maxMp, barX + 36, y + 30);
    }

    // Draws the number with digit sprites and returns the width used.
    static int drawNumber(Graphics graphics, long value, int x, int y, byte style) {
        // Each character is parsed as a digit, so the value must be non-negative; the frame index
        // is the digit plus style times 11. For example, 123 draws three 5-pixel frames and
        // returns 15.
        int width = 0;
        String digits = "" + value;
        int length = digits.length();
        for (int i = 0; i < length; i++) {
            String digit = digits.substring(i, i + 1);
            Drawing.drawFrame(graphics, digitImages[18], x, y, 5, 7, Integer.parseInt(digit) + style * 11);
            width += 5;
            x += 5;
        }
        return width;
    }

    final void drawHpBar(Graphics graphics, Fighter fighter, int x, int y) {
        // The "hp/max" text sits 15 pixels above y and the 32 by 4 outline 6 pixels above it; the
        // red fill is hp * 31 / maxHp wide, for example 50 of 200 gives 7 pixels.
        drawFraction(graphics, fighter.hp, fighter.maxHp, x, y - 15);
        int barY = y - 6;
        graphics.setColor(0);
        graphics.drawRect(x, barY, 32, 4);
        graphics.setColor(16711680);
        graphics.fillRect(x + 1, barY + 1, fighter.hp * 31 / fighter.maxHp, 3);
    }

    private static void drawFraction(Graphics graphics, int value, int max, int x, int y) {
        // drawNumber returns the width it used, so the slash (frame 21) lands just after the last
        // digit and the maximum starts 5 pixels further right.
        int slashX = x + drawNumber(graphics, (long) value, x, y, (byte) 1);
        Drawing.drawFrame(graphics, digitImages[18], slashX, y, 5, 7, 21);
        slashX += 5;
        drawNumber(graphics, (long) max, slashX, y, (byte) 1);
    }

    private void drawBar(Graphics graphics, int x, int y, int max, int value, int row) {
        // A non-positive maximum is treated as 1 so the fill width below never divides by zero.
        if (max <= 0) {
            max = 1;
        }
        Drawing.drawRegion(graphics, frames[1], 0, row * 14, 30, 14, 0, x, y, 0);
        Drawing.drawRegion(graphics, frames[0], 0, 24, 63, 12, 0, x + 33, y, 0);
        // Row 0 selects the HP fill and row 1 the MP fill; the width scales to 63 pixels, for
        // example 50 of 200 gives 15.
        Drawing.drawRegion(graphics, frames[0], 0, row * 12, value * 63 / max, 12, 0, x + 33, y, 0);
    }

    public static final void fillRectAlpha(Graphics graphics, int x, int y, int width, int height, int argb) {
        int color = graphics.getColor();
        if (width > 0 && height > 0) {
            // Fully opaque colours use a plain fillRect; a zero alpha draws nothing; any other
            // alpha builds an ARGB buffer and draws it with blending on.
            if ((argb & ~0xffffff) == -16777216) {
                graphics.setColor(argb);
                graphics.fillRect(x, y, width, height);
            } else if ((argb & ~0xffffff) != 0) {
                int[] pixels;
                (pixels = new int[width * height])[0] = argb;
                // fill the buffer by doubling the already copied part
                int chunk;
                // Each pass copies the filled prefix onto the next slot, doubling it until the
                // end: for 10 pixels the chunks are 1, 2, 4 and finally 2.
                for (int filled = 1; filled < pixels.length; filled += chunk) {
                    chunk = filled;
                    if (filled + chunk > pixels.length) {
                        chunk = pixels.length - filled;
                    }
                    System.arraycopy(pixels, 0, pixels, filled, chunk);
                }
                graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
            }
            // The caller's colour is put back because the opaque branch changed it.
            graphics.setColor(color);
            return;
        }
    }

    private void openMainMenu() {
        // The current state is pushed so it can be restored when the menu closes.
        String previous = screenState + "@0";
        log.addElement(previous);
        Vector labels;
        (labels = new Vector()).addElement("\u72b6\u6001");
        labels.addElement("\u5185\u529f");
        labels.addElement("\u7269\u54c1");
        labels.addElement("\u4efb\u52a1");
        labels.addElement("\u89c1\u95fb");
        labels.addElement("\u5546\u5e97");
        labels.addElement("\u7cfb\u7edf");
        int size = labels.size();
        // The seven labels are copied into shopItems; the cursor indexes this array.
        shopItems = new String[size];
        for (int i = 0; i < size; i++) {
            shopItems[i] = (String) labels.elementAt(i);
        }
        labels.removeAllElements();
        screenState = 21;
        cursor = 0;
        page = 1;
        paused = true;
        fillStep = 1;
    }

    final void addItem(Item2 item) {
        // Stackable, consumable and the two named categories merge by id; anything else is
        // appended as its own entry, even if an equal id is present.
        int category = Item2.categoryOf(item.id, this);
        Vector bag = bags[category];
        if (Item2.isStackable(item.id, instance) || Item2.isConsumable(item.id, instance)
                || Item2.categoryName(category).indexOf("\u4efb\u52a1\u7269\u54c1") != -1
                || Item2.categoryName(category).indexOf("\u8349\u836f") != -1) {
            int size = bag.size();
            for (int i = 0; i < size; i++) {
                Item2 existing;
                if ((existing = (Item2) bag.elementAt(i)).id == item.id) {
                    // The existing stack grows by the id's base quantity, not by the incoming
                    // item's count.
                    existing.count += Item2.baseQuantity(item.id, this);
                    return;
                }
            }
        }
        bag.addElement(item);
    }

    final Item2 createItem(int id) {
        return new Item2(this, id, Item2.baseQuantity(id, this));
    }

    /**
     * Builds all battle rewards into one result string and leaves it wrapped in Dialog.lines.
     */
    final void onBattleWon() {
        showTarget = false;
        availableEnemies.removeAllElements();
        currentEvent = null;
        // Both counters of the fighter in slot 1 go up once per win.
        partyMembers[1].counters[0]++;
        partyMembers[1].counters[1]++;
        screenState = 31;
        String message = "";
        int enemyHp = 0;
        for (int i = 0; i < rewardList.size(); i++) {
            Fighter enemy;
            if ((enemy = (Fighter) rewardList.elementAt(i)) != null) {
                enemyHp += enemy.maxHp;
            }
            int[] none = {-1};
            int[][] drops;
            int[] dropIds;
            // each drop entry is {item id, chance in percent}
            if ((drops = Fighter.dropTable(enemy.type)) != null && drops.length != 0) {
                // One roll per enemy is shared by all its drop entries, so every entry whose
                // chance exceeds the roll drops: with roll 40, chances 50 and 30 drop only the
                // first.
                int roll = Drawing.randomBelow(random, 100);
                Vector hits = new Vector();
                for (int j = 0; j < drops.length; j++) {
                    if (drops[j][1] > roll) {
                        hits.addElement("" + drops[j][0]);
                    }
                }
                if (hits.size() == 0) {
                    dropIds = none;
                } else {
                    int[] ids = new int[hits.size()];
                    for (byte b = 0; b < ids.length; b++) {
                        ids[b] = Integer.parseInt(hits.elementAt(b).toString());
                    }
                    dropIds = ids;
                }
            } else {
                dropIds = none;
            }
            for (byte b = 0; b < dropIds.length; b++) {
                if (dropIds[b] != -1) {
                    Item2 item = createItem(dropIds[b]);
                    addItem(item);
                    message = message + "\u83b7\u5f97\u7269\u54c1 [" + Item2.displayName(item, item.id, this) + "]&";
                }
            }
        }
        // The total is the summed enemy max HP times bagPage, of which 30% is split among
        // living members: enemies of 100 and 200 HP with multiplier 1 give 90 shared, 30 each for
        // three members, plus 15 more at pendingItem 5.
        int totalExp = enemyHp * bagPage;
        int sharedExp = totalExp * 3 / 10;
        int size = inventory.size();
        int expEach = sharedExp / getActivePlayers().size();
        int bonusExp = 0;
        if (pendingItem >= 0) {
            bonusExp = pendingItem * expEach / 10;
        }
        for (int i = 0; i < size; i++) {
            Fighter member;
            (member = (Fighter) inventory.elementAt(i)).actionIndex = 0;
            member.statusEffects.removeAllElements();
            // Members already at the level cap get no experience and are left out of the message.
            if (member.level < Fighter.levelCap) {
                message = message + describeUnit(member, true) + (i == size - 1 ? "" : ",");
                gainExp(member, expEach + bonusExp, true);
            }
        }
        String expText = message + "\u5404\u83b7\u5f97\u7ecf\u9a8c" + expEach
                + (bonusExp > 0 ? "#+" + bonusExp + "/" : "");
        int defeated = rewardList.size();
        scrollMax += defeated;
        // Base gold is the random draw plus 30, raised by pendingItem tenths; both the running total
        // and the earned total grow by it.
        int gold = Drawing.randomBelow(random, 70) + 30;
        int bonusGold;
        if (pendingItem >= 0) {
            bonusGold = pendingItem * gold / 10;
        } else {
            bonusGold = 0;
        }
        startTime += (long) (gold + bonusGold);
        lastTime += (long) (gold + bonusGold);
        String result = expText + "&\u83b7\u5f97\u94f6\u4e24" + gold
                + (bonusGold > 0 ? "#+" + bonusGold + "/" : "");
        // A roll below 5 out of 100 adds one to three items of id 400 through addItem.
        if (Drawing.randomBelow(random, 100) < 5) {
            byte count = (byte) (Drawing.randomBelow(random, 3) + 1);
            Item2 soul = new Item2(this, 400, Item2.baseQuantity(400, this));
            for (byte b = 0; b < count; b++) {
                addItem(soul);
            }
            result = result + "&#\u5e78\u8fd0\u83b7\u5f97\u6b66\u9b42" + count + "\u4e2a/";
        }
        MainMenu.lines = Drawing.wrapText(result, 156, GameCanvas.font.stringWidth("\u4e00"));
    }

    /**
     * Levels repeat while experience stays above nextExp; each level refills HP and MP, and only
     * the first level is announced. A member stuck at the cap is recorded once in messageQueue.
     * Returns whether any level was gained.
     */
    private boolean gainExp(Fighter member, int exp, boolean announce) {
        member.exp += exp;
        boolean leveled = false;
        while (member.exp > member.nextExp) {
            if (member.level < Fighter.levelCap || Fighter.unlimitedLevel) {
                Fighter.levelUp(member);
                member.hp = member.maxHp;
                member.mp = member.maxMp;
                if (announce) {
                    queueDialog(describeUnit(member, true) + "\u5347\u7ea7\u4e86", null);
                    announce = false;
                }
                leveled = true;
                continue;
            }
            if (messageQueue.indexOf(member) == -1) {
                messageQueue.addElement(member);
            }
            break;
        }
        return leveled;
    }

    final void onBattleLost() {
        showTarget = false;
        availableEnemies.removeAllElements();
        currentEvent = null;
        screenState = 32;
        // A tenth of the gold is lost, rounded down: 95 loses 9.
        long lost = startTime / 10L;
        if ((startTime -= lost) < 0L) {
            startTime = 0L;
        }
        queueDialog("\u635f\u5931" + lost + "\u94f6\u4e24", null);
    }

    final void showScreen28() {
        String previous = screenState + "@0";
        log.addElement(previous);
        cursor = 0;
        screenState = 28;
    }

    final void showScreen27() {
        String previous = screenState + "@0";
        log.addElement(previous);
        cursor = 0;
        screenState = 27;
    }

    final void openRecruitDialog() {
        // The four description lines are indexed by the recruit cursor, and the tip shows the line
        // for the current selection.
        String previous = screenState + "@0";
        log.addElement(previous);
        cursor = 0;
        screenState = 24;
        (MainMenu.lines = new String[4])[0] = "\u9ad8\u8840\u9632\uff0c\u9632\u5fa1\u5e76\u4fdd\u62a4\u961f\u53cb\uff0c\u5efa\u8bae\u540e\u671f\u52a0\u5165";
        MainMenu.lines[1] = "\u6cbb\u7597\u5e76\u590d\u6d3b\u540c\u4f34\uff0c\u53ef\u6015\u7684\u653b\u51fb\u624b\u6bb5\uff0c\u5efa\u8bae\u4e2d\u671f\u52a0\u5165";
        MainMenu.lines[2] = "\u9ad8\u5185\u653b\u4ee5\u53ca\u9ad8\u66b4\u51fb\uff0c\u5a01\u529b\u60ca\u4eba\uff0c\u5efa\u8bae\u521d\u671f\u52a0\u5165";
        MainMenu.lines[3] = "\u8d85\u9ad8\u7684\u5916\u653b\uff0c\u4e0d\u53ef\u6216\u7f3a\u7684\u8f85\u52a9\u6280\u80fd\uff0c\u5efa\u8bae\u521d\u671f\u52a0\u5165";
        resetScroll();
        addLine(MainMenu.lines[cursor]);
    }

    final void levelUpAll() {
        int size = inventory.size();
        for (int i = 0; i < size; i++) {
            Fighter member;
            (member = (Fighter) inventory.elementAt(i)).forceLevel = true;
            // Adding nextExp - exp + 1 leaves experience exactly one above nextExp, which meets
            // the strict test in gainExp and grants at least one level unless the cap stops it.
            gainExp(member, member.nextExp - member.exp + 1, false);
        }
    }

    // Records the hero's steps and moves each follower onto the step of the one ahead.
    private void updateFollowers() {
        if (hero == null) {
            return;
        }
        int heroX = hero.x;
        int heroY = hero.y;
        // Steps are only recorded while the hero is inside the map bounds.
        if (!(heroX >= 0 && heroX <= tileMap.width && heroY >= 0 && heroY <= tileMap.height)) {
            return;
        }
        if (hero.path.size() <= 0) {
            int[] step;
            (step = new int[3])[0] = hero.x;
            step[1] = hero.y;
            step[2] = hero.direction;
            hero.path.addElement(step);
        } else {
            int[] last;
            // If the hero has not moved since the last recorded step, followers are only refreshed
            // and nothing is shifted.
            if ((last = (int[]) hero.path.elementAt(hero.path.size() - 1))[0] == hero.x && last[1] == hero.y) {
                int count = effects2.size();
                for (int i = 0; i < count; i++) {
                    Unit.refresh((Unit) effects2.elementAt(i));
                }
                return;
            }
            int[] step;
            (step = new int[3])[0] = hero.x;
            step[1] = hero.y;
            step[2] = hero.direction;
            hero.path.addElement(step);
        }
        // With five steps queued, the oldest hero step goes to the first follower, whose old
        // position is queued in its own path and, once that holds five, passed to the next; each
        // follower trails the one ahead by four steps.
        if (hero.path.size() >= 5) {
            int[] step = (int[]) hero.path.elementAt(0);
            hero.path.removeElementAt(0);
            int count = effects2.size();
            for (int i = 0; i < count; i++) {
                Unit follower;
                int oldX = (follower = (Unit) effects2.elementAt(i)).x;
                int oldY = follower.y;
                int oldDirection = follower.direction;
                follower.x = step[0];
                follower.y = step[1];
                follower.direction = step[2];
                Unit.updateFrame(follower);
                Unit.updateBounds(follower);
                int[] previous;
                (previous = new int[3])[0] = oldX;
                previous[1] = oldY;
                previous[2] = oldDirection;
                follower.path.addElement(previous);
                // A follower whose own path is still shorter than five ends the method, so
                // followers after it do not move this tick.
                if (follower.path.size() < 5) {
                    return;
                }
                step = (int[]) follower.path.elementAt(0);
                follower.path.removeElementAt(0);
            }
        }
    }

    final void addFollower(int spriteId, int x, int y, int direction, int flags) {
        Unit follower;
        (follower = new Unit(this, x, y, 0, baseDelay * battleRates, spriteId, spriteId, 1)).direction = direction;
        Unit.refresh(follower);
        effects2.addElement(follower);
    }

    private MenuView getDialogBox() {
        // Created on first use and reused afterwards.
        if (battle == null) {
            battle = new MenuView(this);
        }
        return battle;
    }

    final BattleScreen getSubScreen() {
        // Created on first use with the shared canvas and reused afterwards.
        if (currentScene == null) {
            currentScene = new BattleScreen(this, screen);
        }
        return currentScene;
    }
}
