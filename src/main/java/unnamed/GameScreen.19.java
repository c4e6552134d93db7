/*
 * Holds one game screen's state and provides static helpers that draw UI boxes and buttons, plus
 * the handlers that run scripted event commands. The drawing helpers tile pieces of the images
 * that loadImages puts in uiImages, so loadImages must run before any of them. Each event handler
 * reads its arguments from a Command or Effect2 and applies the change to the party, bags, tasks
 * or units. It then calls releaseDialog and either clearAll or queueDialog with a caption.
 * Branching handlers choose one of two script ids and pass it to findQuest, which finds that
 * script among units and boxes and restarts the event queue with it.
 */
package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {

    /**
     * Draws a box from digitImages[3]. It uses four corner pieces, 27-pixel edge tiles and 27-pixel
     * fill tiles, and restores the caller's clip and color at the end.
     */
    static void drawFrame(Graphics graphics, int x, int y, int width, int height)
    {
        int oldColor = graphics.getColor();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Odd sizes are rounded up to even so the two corner halves meet. For example, width 115
        // becomes 116.
        if(width % 2 == 1)
            ++width;

        if(height % 2 == 1)
            ++height;

        // Each corner covers half the box, up to 30 pixels. A 40-pixel-high box gets 20-pixel
        // corners, and anything over 60 gets 30.
        int cornerWidth = width / 2;
        if(width / 2 > 30)
            cornerWidth = 30;
        int cornerHeight = height / 2;
        if(height / 2 > 30)
            cornerHeight = 30;

        Drawing.drawRegion(graphics, digitImages[3], 0, 0, cornerWidth, cornerHeight, 0, x, y, 0);
        Drawing.drawRegion(graphics, digitImages[3], 0, 0, cornerWidth, cornerHeight, 1, x, y + height - cornerHeight, 0);
        Drawing.drawRegion(graphics, digitImages[3], 0, 0, cornerWidth, cornerHeight, 2, x + width - cornerWidth, y, 0);
        Drawing.drawRegion(graphics, digitImages[3], 0, 0, cornerWidth, cornerHeight, 3, x + width - cornerWidth, y + height - cornerHeight, 0);
        // With width 116 this gives (56 / 27) + 1 = 3 tiles. The clip then cuts the third tile so
        // it stops at the right corner.
        int columns = (width - 60) / 27 + 1; // roughly number of horizontal top/bottom border tiles
        if(columns > 0) {
            graphics.setClip(x + 30, y, width - 60, height);
        }
        if(width > 60) {
            for(byte column = 0; column < columns; ++column) {
                Drawing.drawRegion(graphics, digitImages[3], 3, 0, 27, cornerHeight, 0, x + 30 + column * 27, y, 0);
                Drawing.drawRegion(graphics, digitImages[3], 3, 0, 27, cornerHeight, 3, x + 30 + column * 27, y + height - cornerHeight, 0);
            }
        }

        int rows = (height - 60) / 27 + 1; // roughly number of vertical left/right border tiles
        if(rows > 0) {
            graphics.setClip(x, y + 30, width, height - 60);
        }
        if(height > 60) {
            for(byte row = 0; row < rows; ++row) {
                Drawing.drawRegion(graphics, digitImages[3], 0, 3, cornerWidth, 27, 0, x, y + 30 + row * 27, 0);
                Drawing.drawRegion(graphics, digitImages[3], 0, 3, cornerWidth, 27, 2, x + width - cornerWidth, y + 30 + row * 27, 0);
            }
        }

        // The interior is filled only when both sides exceed 60, clipped to the region inside the
        // 30-pixel corners.
        if(width > 60 && height > 60) {
            graphics.setClip(x + 30, y + 30, width - 60, height - 60);
            for(byte column = 0; column < (width - 60) / 27 + 1; ++column) {
                for(byte row = 0; row < (height - 60) / 27 + 1; ++row) {
                    Drawing.drawRegion(graphics, digitImages[3], 3, 3, 27, 27, 0, x + 30 + column * 27, y + 30 + row * 27, 0);
                }
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(oldColor);
    }

    /**
     * Draws a panel with fixed 20-pixel corners from digitImages[13] and 20-pixel edge pieces from
     * digitImages[12], over a solid fill. Everything is clipped to the panel's bounds.
     */
    static void drawPanel2(Graphics graphics, int x, int y, int width, int height)
    {
        int oldColor = graphics.getColor();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.setColor(16050367);
        // The fill covers only the area inside the corners, so panels of 40 pixels or less on a
        // side get no fill.
        if(width > 40 && height > 40) {
            graphics.fillRect(x + 20, y + 20, width - 40, height - 40);
        }

        Drawing.drawRegion(graphics, digitImages[13], 0, 0, 20, 20, 0, x, y, 0);
        Drawing.drawRegion(graphics, digitImages[13], 0, 0, 20, 20, 1, x, y + height - 20, 0);
        Drawing.drawRegion(graphics, digitImages[13], 0, 0, 20, 20, 2, x + width - 20, y, 0);
        Drawing.drawRegion(graphics, digitImages[13], 0, 0, 20, 20, 3, x + width - 20, y + height - 20, 0);
        // Full 20-pixel tiles are drawn first, then one partial piece for the remainder. With
        // width 95: (95 - 40) / 20 = 2 tiles, and a 15-pixel piece at x + 60.
        int columns = (width - 40) / 20;
        for(byte column = 0; column < columns; ++column) {
            Drawing.drawRegion(graphics, digitImages[12], 0, 0, 20, 20, 0, x + 20 + column * 20, y, 0);
            Drawing.drawRegion(graphics, digitImages[12], 0, 0, 20, 20, 3, x + 20 + column * 20, y + height - 20, 0);
        }

        Drawing.drawRegion(graphics, digitImages[12], 0, 0, (width - 40) % 20, 20, 0, x + 20 + columns * 20, y, 0);
        Drawing.drawRegion(graphics, digitImages[12], 0, 0, (width - 40) % 20, 20, 3, x + 20 + columns * 20, y + height - 20, 0);
        int rows = (height - 40) / 20;
        for(byte row = 0; row < rows; ++row) {
            Drawing.drawRegion(graphics, digitImages[12], 0, 0, 20, 20, 6, x, y + 20 + row * 20, 0);
            Drawing.drawRegion(graphics, digitImages[12], 0, 0, 20, 20, 5, x + width - 20, y + 20 + row * 20, 0);
        }

        if(height > 40) {
            Drawing.drawRegion(graphics, digitImages[12], 0, 0, (height - 40) % 20, 20, 6, x, y + 20 + rows * 20, 0);
            Drawing.drawRegion(graphics, digitImages[12], 0, 0, (height - 40) % 20, 20, 5, x + width - 20, y + 20 + rows * 20, 0);
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.setColor(oldColor);
    }

    /**
     * Shows a sliding window of at most three labels, spaced 47 pixels apart. Arrows mark hidden
     * labels on either side.
     */
    final void drawOptions(Graphics graphics, int x, int y, int selected, String[] labels)
    {
        byte count = (byte)labels.length;
        byte first;
        byte last;
        // Selections 0 to 2 show the first three labels. Past that, the window moves so the
        // selected label is the last one visible. With five labels and selected 3: first 1, last
        // 4, and both arrows are drawn.
        if(selected < 3) {
            first = 0;
            last = 3 >= count ? count : 3;
        }
        else {
            first = (byte)(selected - 2);
            last = first + 3 >= count ? count : (byte)(first + 3);
        }

        int left = x;
        for(byte i = first; i < last; ++i) {
            if(i == selected) {
                // The selected slot uses the pressed button image and passes false to drawTagIcon;
                // the other slots pass true.
                drawButton(graphics, left, y - 4, (byte)40, true);
                drawTagIcon(graphics, labels[i], left, y, false);
            }
            else {
                drawButton(graphics, left, y - 4, (byte)40, false);
                drawTagIcon(graphics, labels[i], left, y, true);
            }

            left += 47;
        }

        // scroll arrows when more options lie to the left or right
        if(first > 0) {
            Drawing.drawRegion(graphics, digitImages[0], 0, 0, 8, 10, 0, x - 8, y, 0);
        }

        if(last < count) {
            // x + 143 lies just past the third 47-pixel slot.
            Drawing.drawRegion(graphics, digitImages[0], 0, 0, 8, 10, 2, x + 143, y, 0);
        }
    }

    /**
     * Builds a 40-pixel button from two 20-by-16 halves of digitImages[0]. The pressed look is taken
     * from the source row at y 16.
     */
    private static void drawButton(Graphics graphics, int x, int y, byte size, boolean pressed)
    {
        Drawing.drawRegion(graphics, digitImages[0], 10, (pressed ? 16 : 0), 20, 16, 0, x, y, 0);
        Drawing.drawRegion(graphics, digitImages[0], 10, (pressed ? 16 : 0), 20, 16, 2, x + 20, y, 0);
    }

    /**
     * Loads the cursor image, then 24 UI images (/ui/u0 to u23) and 9 effect frames (/ui/w0 to
     * w8). Indexes listed in the skip arrays are not loaded; both lists are empty here, so every
     * index loads.
     */
    static void loadImages()
    {
        fontImage = Drawing.loadImage(fontImage, "/finger.png");
        digitImages = new Image[24];
        byte[] skipped = new byte[] {  };
        int index;
        for(index = 0; index < digitImages.length; ++index) {
            boolean skip = false;
            int i;
            for(i = 0; i < skipped.length; ++i) {
                if(index == skipped[i]) {
                    skip = true;
                    break;
                }
            }

            if(!skip) {
                digitImages[index] = Drawing.loadImage(digitImages[index], "/ui/u" + index + ".png");
            }
        }

        numberImages = new Image[9];
        skipped = new byte[] {  };
        int frame;
        for(frame = 0; frame < numberImages.length; ++frame) {
            boolean skip = false;
            int i;
            for(i = 0; i < skipped.length; ++i) {
                if(frame == skipped[i]) {
                    skip = true;
                    break;
                }
            }

            if(!skip) {
                numberImages[frame] = Drawing.loadImage(numberImages[frame], "/ui/w" + frame + ".png");
            }
        }
    }

    static void reset() {
    }

    private void handleAction(EffectCommand action)
    {
        ((Actor)null).target = null;
        releaseDialog(((Command)action));
        clearAll();
    }

    /**
     * Points the command's target unit at the new id and resets it. Unlike setPage, it leaves the
     * unit's step values unchanged.
     */
    private void applyPage(Command command)
    {
        Unit unit = ((Unit)((Effect2)command).target);
        unit.targetId = ((Effect2)command).id;
        Unit.resetUnit(unit);
        releaseDialog(command);
        clearAll();
    }

    /**
     * Switches the unit to mode 4 and records the move index and the command to follow. It then
     * sets screenState to 86.
     */
    private static void startPage(Command command)
    {
        Unit unit = ((Unit)((Effect2)command).target);
        int index = ((Effect2)command).id;
        // prevMode is saved only when the unit is not already in mode 4. A repeated call therefore
        // keeps the mode that was in use before the first call.
        if(unit.mode != 4) {
            unit.prevMode = unit.mode;
        }

        unit.moveIndex = index;
        unit.mode = 4;
        if(command != null) {
            unit.nextCommand = command;
        }

        screenState = 86;
    }

    /**
     * Adds the caption's text through addLine before the dialog is released and cleared.
     */
    private void showMessage(Command command)
    {
        String text = ((Caption)command).text;
        this.addLine(text);
        this.releaseDialog(command);
        this.clearAll();
    }

    private void showMessageAndContinue(Command command)
    {
        this.addLine(((Caption)command).text);
        this.releaseDialog(command);
        this.clearAll();
    }

    /**
     * Adds the same Item2 instance count times, or once when count is 0. It then queues a caption
     * naming the item, with " X" and the count added when count is nonzero.
     */
    private void giveItem(Effect2 effect)
    {
        int itemId = effect.value;
        Item2 item = new Item2(this, itemId, Item2.getGrade(itemId, this));
        if(effect.count != 0) {
            byte i;
            for(i = 0; i < effect.count; i = (byte)(i + 1)) {
                this.addItem(item);
            }
        }
        else {
            this.addItem(item);
        }

        this.releaseDialog(effect);
        String message = "得到 " + Item2.getName(null, itemId, this);
        if(effect.count != 0) {
            message = "得到 " + Item2.getName(null, itemId, this) + " X" + effect.count;
        }

        // The caption is queued instead of calling clearAll, so the message is shown before the
        // script moves on.
        Caption caption = new Caption(7, message, null);
        this.queueDialog(caption.text, caption);
    }

    /**
     * Adds a new ItemRegistry for the effect's id to tasks.
     */
    private void addTask(Effect2 effect)
    {
        int id = effect.id;
        ItemRegistry task = new ItemRegistry(this, id);
        this.tasks.addElement(task);
        this.releaseDialog(effect);
        this.clearAll();
    }

    /**
     * Moves the target unit to a new target id and step position. When that unit is the hero,
     * every follower in effects2 is moved the same way and the hero's and followers' effects lists
     * are emptied. The move is then passed to recordEvent with the unit's eventId.
     */
    private void setPage(Effect2 effect)
    {
        int targetId = effect.id;
        int stepX = effect.value;
        int stepY = effect.count;
        Unit unit = ((Unit)effect.target);
        unit.targetId = targetId;
        Unit.resetUnit(unit);
        unit.stepX = stepX;
        unit.stepY = stepY;
        if(unit == this.hero) {
            this.hero.effects.removeAllElements();
            int size = this.effects2.size();
            int i;
            for(i = 0; i < size; ++i) {
                Unit follower = (Unit)this.effects2.elementAt(i);
                follower.effects.removeAllElements();
                follower.targetId = targetId;
                Unit.resetUnit(follower);
                follower.stepX = stepX;
                follower.stepY = stepY;
            }
        }

        this.recordEvent(unit.eventId, stepX, stepY, this.currentMap);
        this.releaseDialog(effect);
        this.clearAll();
    }

    /**
     * Clears the map and loads a new stage. The stage index defaults to walkFrame, but
     * Resources.findMapIndex overrides it when targetName is found (a result of -1 means not found).
     */
    private void enterScene(Command command)
    {
        this.releaseDialog(command);
        this.clearAll();
        int stage = this.walkFrame;
        // The entry is built and logged before screenState changes, so it records the state being
        // left.
        String entry = screenState + "@0";
        log.addElement(entry);
        this.tileMap.clear();
        // Set before loadStage because the new value is passed as its last argument.
        screenState = 1;
        int index = Resources.findMapIndex(this.targetName);
        if(index != -1) {
            stage = index;
        }

        Resources.loadStage(this, stage, this.currentMap, 1, -1, screenState);
    }

    /**
     * Removes only the first matching entry from the item's bag. A null bag is handled inside
     * removeItemFrom. A caption reporting the loss is queued.
     */
    private void loseItem(Effect2 effect)
    {
        int itemId = effect.id;
        Vector bag = GameScreen.bags[Item2.findSlot(itemId, this)];
        GameScreen.removeItemFrom(bag, itemId);
        this.releaseDialog(effect);
        Caption caption = new Caption(5, "失去 " + Item2.getName(null, itemId, this) + " !", null);
        String text = caption.text;
        this.queueDialog(text, caption);
    }

    /**
     * Unlike loseItem, removes every matching entry. For the bag [A, B, A] and id A: after
     * removing at index 0 the scan restarts on [B, A], skips B, removes A, and leaves [B].
     */
    private void removeItem(Effect2 effect)
    {
        int itemId = effect.id;
        int slot = Item2.findSlot(itemId, this);
        Vector bag = GameScreen.bags[slot];
        if(bag != null) {
            int i;
            for(i = 0; i < bag.size(); ++i) {
                Item2 item = ((Item2)bag.elementAt(i));
                if(item.itemId == itemId) {
                    bag.removeElementAt(i);
                    // restart the scan from the first element
                    i = -1;
                }
            }
        }

        this.releaseDialog(effect);
        Caption caption = new Caption(5, "失去 " + Item2.getName(null, itemId, this) + " !", null);
        String text = caption.text;
        this.queueDialog(text, caption);
    }

    /**
     * Linear search that returns the first entry with the id, or null when there is none.
     */
    private static Item2 findItem(Vector items, int itemId)
    {
        int size = items.size();
        int i;
        for(i = 0; i < size; ++i) {
            Item2 item = ((Item2)items.elementAt(i));
            if(item.itemId == itemId) {
                return item;
            }
        }

        return null;
    }

    private static void removeItemFrom(Vector items, int itemId)
    {
        if(items == null) {
            return;
        }

        int size = items.size();
        int found = -1;
        int i;
        for(i = 0; i < size; ++i) {
            Item2 item = ((Item2)items.elementAt(i));
            if(item.itemId == itemId) {
                found = i;
                break;
            }
        }

        if(found != -1) {
            items.removeElementAt(found);
        }
    }

    /**
     * Marks the first task whose slotIndex equals the id as selected and active. Prestige grows by
     * the task's value even when no task matched.
     */
    private void finishTask(Effect2 effect)
    {
        int id = effect.id;
        int size = this.tasks.size();
        int i;
        for(i = 0; i < size; ++i) {
            ItemRegistry task = ((ItemRegistry)this.tasks.elementAt(i));
            if(task.slotIndex == id) {
                task.selected = true;
                task.active = true;
                break;
            }
        }

        this.releaseDialog(effect);
        bagIndex += ItemRegistry.getItemValue(id, this);
        this.clearAll();
    }

    // Looks up the event script whose first entry is the given id, first among the units,
    // then among the boxes, and starts it; starts an empty queue when none matches.
    private void findQuest(Effect2 effect)
    {
        int id = effect.id;
        if(this.cardDefs != null && this.cardDefs.length > 0) {
            int i;
            for(i = 0; i < this.cardDefs.length; ++i) {
                Actor actor = (Unit)this.cardDefs[i];
                if(actor.eventList == null) continue;
                int size = actor.eventList.size();
                int j;
                for(j = 0; j < size; ++j) {
                    Vector script = ((Vector)actor.eventList.elementAt(j));
                    // The first element of every script is a numeric string. A non-numeric one
                    // makes parseInt throw NumberFormatException.
                    if(Integer.parseInt((String)script.elementAt(0)) == id) {
                        this.visibleNpcs = script;
                        this.advanceEvents();
                        return;
                    }
                }
            }
        }

        // Boxes are searched only after no unit script matched, so a unit's script wins when both
        // share an id.
        if(this.itemList2 != null && this.itemList2.size() > 0) {
            int count = this.itemList2.size();
            int i;
            for(i = 0; i < count; ++i) {
                Actor box = (Box)this.itemList2.elementAt(i);
                if(box.eventList == null) continue;
                int size = box.eventList.size();
                int j;
                for(j = 0; j < size; ++j) {
                    Vector script = ((Vector)box.eventList.elementAt(j));
                    if(Integer.parseInt((String)script.elementAt(0)) == id) {
                        this.visibleNpcs = script;
                        this.advanceEvents();
                        return;
                    }
                }
            }
        }

        // A null queue is still passed to resetEventQueue, so an unknown id ends the current
        // script run.
        this.visibleNpcs = null;
        this.advanceEvents();
    }

    /**
     * Fully heals each listed member and adds it to rewardList. It stores the reward and
     * flag values, then calls startDaguang.
     */
    private void restoreUnits(Effect2 effect)
    {
        Vector members = effect.members;
        int size = members.size();
        int i;
        for(i = 0; i < size; ++i) {
            Fighter member = ((Fighter)members.elementAt(i));
            // Members above level 50 first gain half their maxHp, rounded down. For example, maxHp
            // 201 becomes 301, and hp is then set to that value.
            if(member.level > 50) {
                int bonus = member.maxHp / 2;
                member.maxHp += bonus;
                member.hp += bonus;
            }

            member.hp = member.maxHp;
            member.shownHp = member.targetHp;
            member.needsRefresh = true;
            this.rewardList.addElement(member);
        }

        this.battleTimer = effect.value;
        this.battleStep = effect.count;
        this.battleOver = true;
        this.canMove = effect.showFlag;
        this.hasMessage = effect.hideFlag;
        // The effect's flag is copied into a static field, so it affects every screen.
        GameScreen.soundOn = effect.autoFlag;
        this.releaseDialog(effect);
        this.startDaguang();
    }

    /**
     * Builds a member of the given type. Level -1 means the party's highest level plus a random
     * value from Gfx.randomInt; with an empty party the base is 0. The optional item (-1 for none)
     * is equipped, and each listed skill is applied with value 1.
     */
    final Fighter createUnit(int type, int level, int[] skills, int itemId)
    {
        Fighter member = new Fighter(this, type);
        if(level == -1) {
            int size = this.inventory.size();
            int highest = 0;
            int i;
            for(i = 0; i < size; ++i) {
                Fighter other = ((Fighter)this.inventory.elementAt(i));
                if(other.level > highest) {
                    highest = other.level;
                }
            }

            level = highest + Drawing.randomInt(GameScreen.random, 5);
        }

        Fighter.initLevel(member, level, false);
        if(itemId != -1) {
            this.equipItem(member, new Item2(this, itemId, Item2.getGrade(itemId, this)));
        }

        if(skills != null) {
            int i;
            for(i = 0; i < skills.length; ++i) {
                Fighter.applySkill(member, skills[i], 1);
            }
        }

        return member;
    }

    /**
     * Restores every party member's hp to maxHp, sets shownHp to targetHp and flags each member
     * for refresh.
     */
    final void refreshUnits()
    {
        int size = this.inventory.size();
        int i;
        for(i = 0; i < size; ++i) {
            Fighter member = ((Fighter)this.inventory.elementAt(i));
            member.needsRefresh = true;
            member.hp = member.maxHp;
            member.shownHp = member.targetHp;
        }
    }

    private void refreshAndContinue(Command command)
    {
        this.refreshUnits();
        this.releaseDialog(command);
        this.clearAll();
    }

    private void setState(Effect2 effect)
    {
        int newState = effect.id;
        this.releaseDialog(effect);
        this.clearAll();
        // screenState is written last, after the dialog has been released and cleared.
        screenState = newState;
    }

    /**
     * Ends the current step list and prepares the level with currentMap. A negative next id sets
     * screenState to 2; otherwise findQuest continues with that script. visibleItems must be
     * non-null on entry.
     */
    private void closeQueue(Effect2 effect)
    {
        int nextId = effect.id;
        this.releaseDialog(((Command)effect));
        this.visibleItems.removeAllElements();
        this.visibleItems = null;
        this.prepareLevel(this.currentMap);
        if(nextId < 0) {
            screenState = 2;
        }
        else {
            this.findQuest(new Effect2(37, nextId));
        }
    }

    /**
     * Same as closeQueue except the level is prepared with 0 instead of currentMap.
     */
    private void closeQueueAndSet(Effect2 effect)
    {
        int nextId = effect.id;
        this.releaseDialog(((Command)effect));
        this.visibleItems.removeAllElements();
        this.visibleItems = null;
        this.prepareLevel(0);
        if(nextId < 0) {
            screenState = 2;
        }
        else {
            this.findQuest(new Effect2(37, nextId));
        }
    }

    /**
     * Continues with the value script when the shared prestige is at least the effect's id,
     * otherwise with the count script.
     */
    private void branchOnBudget(Effect2 effect)
    {
        int required = effect.id;
        int whenMet = effect.value;
        int otherwise = effect.count;
        Effect2 next = (bagIndex >= required) ? new Effect2(37, whenMet) : new Effect2(37, otherwise);
        this.releaseDialog(effect);
        this.findQuest(next);
    }

    private void branchOnExperience(Effect2 effect)
    {
        int required = effect.id;
        int whenMet = effect.value;
        int otherwise = effect.count;
        // Compares the static startTime, widened from the int threshold, to choose between the two
        // scripts.
        Effect2 next = (GameScreen.startTime >= ((long)required)) ? new Effect2(37, whenMet) : new Effect2(37, otherwise);
        this.releaseDialog(effect);
        this.findQuest(next);
    }

    /**
     * Takes the value script if any party member's level is at least the effect's id. An empty
     * party takes the count script.
     */
    private void branchOnUnitLevel(Effect2 effect)
    {
        int minLevel = effect.id;
        int whenMet = effect.value;
        int otherwise = effect.count;
        int size = this.inventory.size();
        boolean found;
        int i;
        for(i = 0; true; ++i) {
            if(i >= size) {
                found = false;
                break;
            }

            if((((Fighter)this.inventory.elementAt(i))).level < minLevel) {
                continue;
            }

            found = true;
            break;
        }

        Effect2 next = found ? new Effect2(37, whenMet) : new Effect2(37, otherwise);
        this.releaseDialog(effect);
        this.findQuest(next);
    }

    // Quest items are counted by their quantity, other items by the number of entries.
    private boolean hasItem(int itemId, int required)
    {
        // The bag is dereferenced without a null check, so the item's slot must already have a
        // bag.
        int slot = Item2.findSlot(itemId, this);
        Vector bag = GameScreen.bags[slot];
        int size = bag.size();
        int owned = 0;
        int i;
        for(i = 0; i < size; ++i) {
            Item2 item = ((Item2)bag.elementAt(i));
            if(item.itemId == itemId) {
                if(Item2.isQuestItem(item.itemId, GameScreen.instance) || Item2.getDescription(Item2.findSlot(itemId, this)).indexOf("任务物品") != -1) {
                    return item.quantity >= required;
                }

                // With required 3 and two plain matching entries, owned stops at 2 and the method
                // returns false. When nothing matches it returns false even for required 0.
                ++owned;
                if(owned >= required) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Generic branch: the condition passed in selects which script id findQuest starts after the
     * dialog is released.
     */
    final void jump(int whenTrue, int whenFalse, Command command, boolean condition)
    {
        Effect2 next;
        if(condition) {
            next = new Effect2(37, whenTrue);
        }
        else {
            next = new Effect2(37, whenFalse);
        }

        this.releaseDialog(command);
        this.findQuest(next);
    }
}
