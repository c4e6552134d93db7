/*
 * Holds the main game screen's state and a set of script-effect handlers. Each handler reads its
 * parameters from an Effect2 or Caption and changes the party, the item bags, the task list or the
 * view flags, then finishes the dialog. Conditional handlers run a test and pass a new kind-37
 * Effect2, holding either the true index or the false index, to findQuest. The other handlers call
 * releaseDialog and then either clearAll or queueDialog with a kind-5 Caption. The static fields
 * bags, cardDefs, cntFlags and effectFrames are shared by all instances and must be assigned
 * before the handlers and draw helpers that index them run.
 */
package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {

	/**
	 * Branches on the sum of all party members' levels. For example, levels 3 and 5 against a
	 * value of 8 give a total of 8, which meets the threshold and selects first. The current
	 * effect is released before findQuest handles the follow-up.
	 */
	private void applyCountCondition(Effect2 e1) {
		int threshold = e1.value;
		int trueIdx = e1.first;
		int falseIdx = e1.second;

		int size = this.inventory.size();

		int totalLevel = 0;
		for (int j = 0; j < size; ++j) {
			Fighter member = (Fighter) this.inventory.elementAt(j);
			totalLevel += member.level;
		}

		Effect2 newEffect = null;
		if (totalLevel >= threshold) {
			newEffect = new Effect2(37, trueIdx);
		} else {
			newEffect = new Effect2(37, falseIdx);
		}

		this.releaseDialog((Command) e1);
		this.findQuest(newEffect);
	}

	/**
	 * Branches on the party's head count. An empty party has size 0, so it passes only when the
	 * threshold is 0 or less.
	 */
	private void applySizeCondition(Effect2 e1) {
		int threshold = e1.value;
		int trueIdx = e1.first;
		int falseIdx = e1.second;

		int size = this.inventory.size();

		Effect2 newEffect = null;
		if (size >= threshold) {
			newEffect = new Effect2(37, trueIdx);
		} else {
			newEffect = new Effect2(37, falseIdx);
		}

		this.releaseDialog((Command) e1);
		this.findQuest(newEffect);
	}

	private void useItems(Effect2 effect) {
		int[] itemIds = effect.itemIds;
		int[] counts = effect.counts;

		// itemIds and counts are parallel arrays: counts[j] is the amount to take of itemIds[j].
		for (int j = 0; j < itemIds.length; j++) {
			int itemId = itemIds[j];

			int k2 = Item2.slotOf(itemId, this);
			Vector vector = bags[k2];

			int kindIndex = Item2.slotOf(itemId, this);

			// Ordinary items are stored one entry per piece, quest items carry a count
			if (!Item2.isQuestItem(itemId, instance)
					&& Item2.categoryOf(kindIndex).indexOf("任务物品") == -1) {
				for (int i1 = 0; i1 < counts[j]; i1++) {
					removeItemFrom(vector, itemId);
				}
				continue;
			}

			// For counted items, the count is reduced and the entry is dropped once it reaches
			// zero or below. For example, a count of 3 minus 5 gives -2, so the entry is removed.
			// An item that is absent is ignored.
			Item2 item = findItem(bags[kindIndex], itemId);
			if (item != null) {
				item.count -= counts[j];

				if (item.count <= 0) {
					bags[kindIndex].removeElement(item);
				}
			}
		}

		// No branch follows a consume, so the handler ends with clearAll instead of findQuest.
		this.releaseDialog((Command) effect);
		this.clearAll();
	}

	private void checkItems(Effect2 e1) {
		int[] itemIds = e1.itemIds;
		int[] counts = e1.counts;
		int trueIdx = e1.first;
		int falseIdx = e1.second;

		boolean[] hasEnough = new boolean[itemIds.length];

		for (int j = 0; j < hasEnough.length; j++)
			hasEnough[j] = false;

		// For per-piece items, every matching entry adds one, so a count of 2 needs two entries
		// with the same id. For counted items, the first matching entry alone decides and the scan
		// stops there.
		for (int j = 0; j < itemIds.length; j++) {
			int itemId = itemIds[j];

			int kindIndex = Item2.slotOf(itemId, this);
			Vector vector = bags[kindIndex];
			int size = vector.size();

			int k2 = 0;
			for (var i1 = 0; i1 < size; i1++) {
				Item2 item = (Item2) vector.elementAt(i1);
				if (item.id == itemId) {
					if (!Item2.isQuestItem(item.id, instance)
							&& Item2.categoryOf(
									Item2.slotOf(itemId, this)).indexOf("任务道具") == -1) {
						k2++;

						if (k2 >= counts[j])
							hasEnough[j] = true;
						continue;
					}

					if (item.count >= counts[j])
						hasEnough[j] = true;
					break;
				}
			}
		}

		// Every flag must be true. An empty itemIds array leaves hasAllItems true, so the first
		// index is chosen.
		boolean hasAllItems = true;
		for (int count = 0; true;) {
			if (count >= hasEnough.length) {
				break;
			}

			if (!hasEnough[count]) {
				hasAllItems = false;
				break;
			}
			count++;
		}

		Effect2 newEffect = null;
		if (hasAllItems) {
			newEffect = new Effect2(37, trueIdx);
		} else {
			newEffect = new Effect2(37, falseIdx);
		}

		this.releaseDialog((Command) e1);
		this.findQuest(newEffect);
	}

	/**
	 * Uses a different field layout from the other conditions: first and second are the item and
	 * the required count, and third and fourth are the branch indices.
	 */
	private void applyFlagCondition(Effect2 e1) {
		int checkItem = e1.first;
		int requiredCount = e1.second;
		int trueIdx = e1.third;
		int falseIdx = e1.fourth;

		Effect2 newEffect = null;
		if (hasItem(checkItem, requiredCount)) {
			newEffect = new Effect2(37, trueIdx);
		} else {
			newEffect = new Effect2(37, falseIdx);
		}

		this.releaseDialog((Command) e1);
		this.findQuest(newEffect);
	}

	/**
	 * Passes when hasItem reports at least one of the item given by the effect's value.
	 */
	private void applyCondition(Effect2 e1) {
		int requiredItem = e1.value;
		int trueIdx = e1.first;
		int falseIdx = e1.second;

		Effect2 newEffect = null;
		if (hasItem(requiredItem, 1)) {
			newEffect = new Effect2(37, trueIdx);
		} else {
			newEffect = new Effect2(37, falseIdx);
		}

		this.releaseDialog((Command) e1);
		this.findQuest(newEffect);
	}

	/**
	 * Tests member ids, not levels: the branch is true if any party member's id equals the
	 * effect's value.
	 */
	private void checkMemberKind(Effect2 e1) {
		int mkind = e1.value;
		int trueIdx = e1.first;
		int falseIdx = e1.second;

		int size = this.inventory.size();

		boolean found = false;

		for (int k2 = 0; k2 < size; ++k2) {
			Fighter member = (Fighter) this.inventory.elementAt(k2);
			if (member.id == mkind) {
				found = true;
				break;
			}
		}

		Effect2 newEffect = null;
		if (found) {
			newEffect = new Effect2(37, trueIdx);
		} else {
			newEffect = new Effect2(37, falseIdx);
		}

		this.releaseDialog((Command) e1);
		this.findQuest(newEffect);
	}

	/**
	 * Removes the first entry in the item's slot bag whose id matches the effect's value.
	 */
	private void removeItem2(Effect2 e1) {
		int value = e1.value;

		int kindIndex = Item2.slotOf(value, this);
		Vector vector = bags[kindIndex];

		int j;
		label43: {
			int size = vector.size();
			for (j = 0; j < size; j++) {
				Item2 item = (Item2) vector.elementAt(j);

				if (item.id == value) {
					break label43;
				}
			}
		}

		vector.removeElementAt(j);

		this.releaseDialog((Command) e1);

		// The loss message is built after the removal and shown through queueDialog instead of
		// clearAll.
		String text = new StringBuffer().append("失去 ").append(
				Item2.describe(null, value, this)).toString();
		Caption caption = new Caption(5, text, null);

		this.queueDialog(caption.text, caption);
	}

	/**
	 * Passes exp=true, so each qualifying member gets the full gain with no expRate scaling. The
	 * message then appends the amount.
	 */
	private void grantMemberExp(Effect2 e1) {
		int expGain = e1.value;

		grantToMembers(expGain, true);

		this.releaseDialog((Command) e1);

		String text = new StringBuffer().append("参战队员各增加经验！").append(
				expGain).toString();
		Caption caption = new Caption(5, text, null);
		this.queueDialog(caption.text, caption);
	}

	/**
	 * Walks the party by index. index advances for every member, while j counts only the members
	 * that pass isNotMember, so the loop stops after rowCount changed members or at the end
	 * of the party. Every member visited has pendingAction cleared, including those that are
	 * skipped.
	 */
	private void grantToMembers(int gain, boolean exp) {
		int i1 = this.inventory.size();

		// Members that fail the check are skipped and do not count toward the limit
		int index = 0;
		for (int j = 0; j < rowCount && index < i1; j++) {
			Fighter member = (Fighter) this.inventory.elementAt(index);
			member.pendingAction = null;

			if (isNotMember(member)) {
				if (exp) {
					member.exp += gain;
				} else {
					// With exp false, the gain is scaled by expRate as a percentage using integer
					// division. For example, gain 200 at rate 50 gives 100, and gain 3 at rate 50
					// gives 150/100 = 1.
					member.exp += gain * member.expRate / 100;
				}
				index++;
			} else {
				// Cancels the loop increment, so a skipped member does not use up one of the
				// slots.
				j--;
				index++;
			}
		}
	}

	/**
	 * A value of -1 removes a random member chosen by Gfx.randomIndex and records its id for the
	 * message. Any other value removes the first member with that id. A party of one is never
	 * reduced, but the message is still queued.
	 */
	private void removeMember(Effect2 e1) {
		int mkindRemoving = e1.value;

		int mkind = 0;

		int size = this.inventory.size();

		if (size > 1) {
			int k2;
			if (mkindRemoving == -1) {
				k2 = Drawing.randomIndex(random, size);

				Fighter member = (Fighter) this.inventory.elementAt(k2);
				this.inventory.removeElementAt(k2);

				mkindRemoving = mkind = member.id;
			} else {
				label61: {
					for (k2 = 0; k2 < size; k2++) {
						Fighter member = (Fighter) this.inventory.elementAt(k2);

						if (member.id == mkindRemoving) {
							break label61;
						}
					}
				}

				this.inventory.removeElementAt(k2);
			}
		}

		// With -1 and a party of one or fewer, nothing was removed, so mkind is still 0 and the
		// message names id 0.
		if (mkindRemoving == -1) {
			mkindRemoving = mkind;
		}

		this.releaseDialog((Command) e1);

		String s = new StringBuffer().append(Fighter.nameOf(mkindRemoving))
				.append("离开队伍").toString();
		Caption caption = new Caption(5, s, null);

		this.queueDialog(caption.text, caption);

	}

	/**
	 * Marks as selected the first task whose slotIndex equals the effect's value.
	 */
	private void activateBuff(Effect2 e1) {
		int buff = e1.value;

		int size = this.tasks.size();

		ItemRegistry buffInstance = null;
		for (int k2 = 0; k2 < size; ++k2) {
			ItemRegistry tempBuffInstance = (ItemRegistry) this.tasks.elementAt(k2);
			if (tempBuffInstance.slotIndex == buff) {
				buffInstance = tempBuffInstance;
				break;
			}
		}

		buffInstance.selected = true;
		this.releaseDialog((Command) e1);
		this.clearAll();
	}

	/**
	 * Removes only the first task whose slotIndex matches. If none matches, tasks is left
	 * unchanged.
	 */
	private void removeBuff(Effect2 e1) {
		int buff = e1.value;

		int size = this.tasks.size();

		for (int k2 = 0; k2 < size; ++k2) {
			ItemRegistry buffInstance = (ItemRegistry) this.tasks.elementAt(k2);

			if (buffInstance.slotIndex == buff) {
				this.tasks.removeElement(buffInstance);
				break;
			}
		}
		this.releaseDialog((Command) e1);
		this.clearAll();
	}

	/**
	 * Empties the party completely, whereas resetSession keeps the member with id 0.
	 */
	private void clearTeam(Command l1) {
		this.inventory.removeAllElements();
		this.releaseDialog(l1);
		this.clearAll();
	}

	/**
	 * Clears every bag, the hero's portrait and icon, the messages, startTime, the party and
	 * questLog. It then rebuilds the party with one new Member initialised through Member.initStat
	 * and Member.setStat.
	 */
	private void resetGame(Command l1) {
		for (int j = 0; j < bags.length; ++j)
			bags[j].removeAllElements();

		this.hero.portrait = null;
		this.hero.icon = null;
		this.lastEventId = -99;

		this.messages.removeAllElements();
		startTime = 0;

		this.choiceIdx = null;
		// Replaced with a new zero-filled array of 13 entries rather than cleared in place.
		this.choiceIdx = new int[13];

		this.inventory.removeAllElements();

		this.questLog.removeAllElements();

		Fighter member = new Fighter(this, 0);
		Fighter.initStat(member, 2, false);
		Fighter.setStat(member, 0, 1);

		this.inventory.addElement(member);

		this.releaseDialog(l1);
		this.clearAll();
	}

	/**
	 * Clears the tasks, the four text fields, the events and the history. The party is cut down to
	 * a single member and loadProgress is advanced by one.
	 */
	private void resetSession(Command l1) {
		this.tasks.removeAllElements();

		this.knownCards = "";
		this.description = "";
		this.introText = "";
		this.flagCodes = "";

		Fighter member4Hero = null;
		byte i1 = 0;
		// If no member has id 0, the loop ends with member4Hero holding the last member examined,
		// and that member is the one re-added.
		while (i1 < this.inventory.size()) {
			member4Hero = (Fighter) this.inventory.elementAt(i1);
			if (member4Hero.id == 0) {
				break;
			}
			i1++;
		}

		this.inventory.removeAllElements();
		this.inventory.addElement(member4Hero);

		this.eventList.removeAllElements();
		this.history.removeAllElements();

		++loadProgress;

		this.releaseDialog(l1);
		this.clearAll();
	}

	// Parses "a&b,c&d,..." into pairs of ints
	static void setPairTable(int args, String line) {
		// Stays null when line is null or empty, and the null is then stored as the table's pairs.
		// For example, "1&2,3&4" yields {{1,2},{3,4}}. Each entry must contain '&' with integers
		// on both sides, or the parse throws.
		int[][] pairs = (int[][]) null;

		if ((line != null) && (!line.equals(""))) {
			Vector vector = new Vector();

			int i2 = 0;

			int k2 = line.indexOf(",", i2);

			while (k2 != -1) {
				String entry = line.substring(i2, k2);

				int[] menu = new int[2];
				int i3 = entry.indexOf("&", 0);
				menu[0] = Integer.parseInt(entry.substring(0, i3));
				menu[1] = Integer.parseInt(entry.substring(i3 + 1, entry
						.length()));
				vector.addElement(menu);

				i2 = k2 + 1;
				k2 = line.indexOf(",", i2);
			}

			// Parses the text after the last comma, or the whole line when there is no comma.
			if (k2 == -1) {
				String entry = line.substring(i2, line.length());

				int[] menu = new int[2];
				int i3 = entry.indexOf("&", 0);
				menu[0] = Integer.parseInt(entry.substring(0, i3));
				menu[1] = Integer.parseInt(entry.substring(i3 + 1, entry
						.length()));
				vector.addElement(menu);
			}

			int size = vector.size();
			if (size > 0) {
				pairs = new int[size][2];

				for (var k3 = 0; k3 < size; ++k3)
					pairs[k3] = ((int[]) vector.elementAt(k3));

			}

		}

		// args must be a valid index into Member.pairTables. The table's pairs are replaced, not
		// merged.
		Fighter.pairTables[args].pairs = pairs;
	}

	/**
	 * Renames the itemData entry that findIndexById returns for the actor's index. It does nothing
	 * when itemData is null.
	 */
	private void applyNoticeName(Caption aa1) {
		Actor entry = aa1.actor;
		String entryName = aa1.text;

		int itemId = entry.index;

		if (itemData != null) {
			int kindIndex = findIndexById(itemId);
			itemData[kindIndex].name = entryName;
		}

		this.releaseDialog((Command) aa1);
		this.clearAll();
	}

	/**
	 * Sets the level of the entry identified by the source actor's index to the effect's value.
	 */
	private void applyRank(Effect2 e1) {
		int entryLevel = e1.value;
		Actor entry = e1.source;

		int itemId = entry.index;

		setEntryLevel(itemId, entryLevel);

		this.releaseDialog((Command) e1);
		this.clearAll();
	}

	// Draws the label image for a tab name and returns its width
	private static int drawTagIcon(Graphics graphics, String itemName, int len,
			int posY, boolean colorFlag) {
		// colorFlag true reads the first column at x 0, and false reads the column one width to
		// the right. For example, 草药 with false draws from x 28. Names match exactly through
		// equals, and an unknown name returns 0, so the caller advances nothing.
		int color = colorFlag ? 0 : 1;

		if (itemName.equals("秦坷")) {
			Drawing.drawRegion(graphics, numberImages[4], color * 23, 0, 23, 11,
					0, len + 8, posY, 0);
			return 23;
		}
		if (itemName.equals("晶晶")) {
			Drawing.drawRegion(graphics, numberImages[4], color * 23, 11, 23, 11,
					0, len + 8, posY, 0);
			return 23;
		}
		if (itemName.equals("苏豫")) {
			Drawing.drawRegion(graphics, numberImages[4], color * 23, 22, 23, 11,
					0, len + 8, posY, 0);
			return 23;
		}
		if (itemName.equals("草药")) {
			Drawing.drawRegion(graphics, numberImages[2], color * 28, 0, 28, 10, 0,
					len + 9, posY, 0);
			return 28;
		}
		if (itemName.equals("武器")) {
			Drawing.drawRegion(graphics, numberImages[2], color * 28, 10, 28, 10,
					0, len + 9, posY, 0);
			return 28;
		}
		if (itemName.equals("防具")) {
			Drawing.drawRegion(graphics, numberImages[2], color * 28, 20, 28, 10,
					0, len + 9, posY, 0);
			return 28;
		}
		if (itemName.equals("宝物")) {
			Drawing.drawRegion(graphics, numberImages[2], color * 28, 30, 28, 10,
					0, len + 9, posY, 0);
			return 28;
		}
		if (itemName.equals("任务")) {
			Drawing.drawRegion(graphics, numberImages[2], color * 28, 40, 28, 10,
					0, len + 9, posY, 0);
			return 28;
		}
		if (itemName.equals("宝石")) {
			Drawing.drawRegion(graphics, numberImages[2], color * 28, 50, 28, 10,
					0, len + 9, posY, 0);
			return 28;
		}
		if (itemName.equals("套装")) {
			Drawing.drawRegion(graphics, numberImages[7], color * 23, 0, 23, 11, 0,
					len + 8, posY, 0);
			return 23;
		}
		if (itemName.equals("宝物")) {
			Drawing.drawRegion(graphics, numberImages[7], color * 23, 11, 23, 11,
					0, len + 8, posY, 0);
			return 23;
		}
		return 0;
	}

	// Draws the label image for a stat or equipment slot and returns its width
	private static int drawStatIcon(Graphics graphics, String itemName, int posX,
			int posY) {
		// The first nine labels come from numberImages[5] as 23x11 rows stacked 11 pixels apart
		// but return 28. The equipment labels come from numberImages[8] as 11x22 columns 11 pixels
		// apart and return 11. Any other name returns 0.
		if (itemName.equals("等级")) {
			Drawing.drawRegion(graphics, numberImages[5], 0, 0, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("气血")) {
			Drawing.drawRegion(graphics, numberImages[5], 0, 11, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("内力")) {
			Drawing.drawRegion(graphics, numberImages[5], 0, 22, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("经验")) {
			Drawing.drawRegion(graphics, numberImages[5], 0, 33, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("外攻")) {
			Drawing.drawRegion(graphics, numberImages[5], 0, 44, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("防御")) {
			Drawing.drawRegion(graphics, numberImages[5], 0, 55, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("躲闪")) {
			Drawing.drawRegion(graphics, numberImages[5], 0, 66, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("暴击")) {
			Drawing.drawRegion(graphics, numberImages[5], 0, 77, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("宝物")) {
			Drawing.drawRegion(graphics, numberImages[5], 0, 88, 23, 11, 0, posX,
					posY, 0);
			return 28;
		}
		if (itemName.equals("武器")) {
			Drawing.drawRegion(graphics, numberImages[8], 0, 0, 11, 22, 0, posX,
					posY, 0);
			return 11;
		}
		if (itemName.equals("宝物1")) {
			Drawing.drawRegion(graphics, numberImages[8], 11, 0, 11, 22, 0, posX,
					posY, 0);
			return 11;
		}
		if (itemName.equals("衣甲")) {
			Drawing.drawRegion(graphics, numberImages[8], 22, 0, 11, 22, 0, posX,
					posY, 0);
			return 11;
		}
		if (itemName.equals("靴子")) {
			Drawing.drawRegion(graphics, numberImages[8], 33, 0, 11, 22, 0, posX,
					posY, 0);
			return 11;
		}
		if (itemName.equals("头盔")) {
			Drawing.drawRegion(graphics, numberImages[8], 44, 0, 11, 22, 0, posX,
					posY, 0);
			return 11;
		}
		return 0;
	}

	/**
	 * Removes the first Effect3 in effects2 whose id equals the effect's value, and does nothing
	 * if there is none.
	 */
	private void removeSlot(Effect2 e1) {
		int slotToRemove = e1.value;

		int size = this.effects2.size();

		Unit effect = null;
		for (int k2 = 0; k2 < size; ++k2) {
			Unit effect3Temp = (Unit) this.effects2.elementAt(k2);
			if (effect3Temp.id == slotToRemove) {
				effect = effect3Temp;
				break;
			}
		}

		if (effect != null) {
			this.effects2.removeElement(effect);
		}

		this.releaseDialog((Command) e1);
		this.clearAll();
	}

	/**
	 * Calls addEffect with the actor id at the hero's current position, passing zeros for the last
	 * two arguments.
	 */
	private void refreshView(Effect2 e1) {
		int actorId = e1.value;

		addFollower(actorId, this.hero.posX, this.hero.posY, 0, 0);

		this.releaseDialog((Command) e1);
		this.clearAll();
	}

	/**
	 * A value of 0 sets autoPlay. Any other value clears it, releases the dialog animation and
	 * nulls the field so it cannot be released twice.
	 */
	private void setAutoMode(Effect2 e1) {
		int mode = e1.value;

		if (mode == 0) {
			this.autoPlay = true;
		} else {
			this.autoPlay = false;

			if (this.dialogAnim != null) {
				Animation.release(this.dialogAnim);
			}

			this.dialogAnim = null;
		}

		this.releaseDialog((Command) e1);
		this.clearAll();
	}

	/**
	 * flags must be allocated and the effect's value must be a valid index into it.
	 */
	private void markSeen(Effect2 e1) {
		int roleId = e1.value;

		flags[roleId] = true;

		this.releaseDialog((Command) e1);
		this.clearAll();
	}

	/**
	 * Any nonzero value turns flashing on. mapWidth is reset to 0, and mapHeight and phase2 are
	 * narrowed by casts from first and second, so values outside the short or byte range wrap.
	 */
	private void setViewMode(Effect2 e1) {
		int mode = e1.value;

		if (mode == 0) {
			this.won = false;
		} else {
			this.won = true;
		}

		this.mapWidth = 0;
		this.mapHeight = (short) e1.first;
		this.direction = (byte) e1.second;

		this.releaseDialog((Command) e1);
		this.clearAll();
	}

}
