/*
 * Runs the main game screen's dialogue, menus, story text and battle-event scripting. loadEvents
 * parses event records from a map resource into a queue of commands and hands the first one to
 * handleEvent, which loads the dialogue, tip, menu, area or round state that the draw routines
 * read. Much of the scrolling, dialogue and menu-opening progress lives in static fields, so only
 * one such animation runs at a time and some of it persists between calls. Per-frame draw methods
 * advance their own counters each time they are called, so they must be called once per frame.
 */
package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {

    /**
     * Uses up one charge and returns true once uses reaches zero or below; otherwise returns
     * false.
     */
    final boolean updateBuff(Item2 item) {
        item.uses--;
        int int1 = Item2.typeIndex(item.id, this);
        // herbs, quest items and limited items leave the inventory once used up
        if (!Item2.isTimed(item.id, this) && !Item2.isRestricted(item.id, instance) && Item2.nameOf(int1).indexOf("草药") == -1
                && Item2.nameOf(int1).indexOf("任务物品") == -1) {
            if (item.uses <= 0) {
                return true;
            }
        } else if (item.uses <= 0) {
            bags[int1].removeElement(item);
            return true;
        }
        return false;
    }
	
	/**
	 * Draws a scrolling list inside a panel and keeps the row at idx on screen. Example: font
	 * height 16 and height 100 give realHeight 134 and 8 visible rows; with idx 10 the window
	 * starts at 10 - 7 = 3 and ends at the earlier of 11 or the list length.
	 */
	final void drawMenuList(Graphics g, String[] strings, int x, int y, int width, int height, int idx) {
        int color	= g.getColor();
        int realHeight = height + 34;
        int startIdx;
        int endIdx;
        int depth = GameCanvas.font.getHeight();
        int visibleItems = realHeight / depth;
        int totalItems = strings.length;
        if (idx < visibleItems) {
        	startIdx = 0;
        	endIdx = startIdx + visibleItems >= totalItems ? totalItems : startIdx + visibleItems;
        } else {
            startIdx = idx - (visibleItems - 1);
            endIdx = startIdx + visibleItems >= totalItems ? totalItems : startIdx + visibleItems;
        }
        int ty = 15 + y;
        // The panel grows from its centre over five calls. At step 1 it is one fifth of the full
        // width and height, and at step 5 it is full size.
        drawPanel(g, x + (width - (width * page / 5)) / 2, y + (realHeight - (realHeight * page / 5)) / 2, width * page / 5, realHeight * page / 5);
        if (page < 5) {
            page++;
        }
        int tx;
        // Rows are drawn only once the panel is fully open, so the first frames show an empty,
        // growing box.
        if (page >= 5) {
        	for (int i = startIdx; i < endIdx; ++i) {
            	if (i == idx) {
                    g.setColor(3290178);
                    g.fillRect(x + 10, ty, width - 20, depth);
                    g.setColor(16055468);
                } else {
                    g.setColor(8799236);
                }
            	// The give-equipment entry turns red when the selected member cannot equip the
            	// item held in subScreen; the null checks skip this when either is missing.
            	if (strings[i].equals("给予装备") && currentHero != null && subScreen != null && subScreen.item != null && 
                        !canEquip(currentHero, subScreen.item)) {
                    g.setColor(255, 0, 0);
                }
            	tx = x + (width - GameCanvas.font.stringWidth(strings[i])) / 2;
                g.drawString(strings[i], tx, ty, 0);
                // Rows are spaced by font height plus 4, but visibleItems counts full font heights
                // only, so the last rows can reach past realHeight.
                ty += depth + 4;
            }
            if (startIdx > 0) {
            	// The up and down arrows show only when rows are hidden above or below. The
            	// expression chapter / 6 % 2 << 1 gives 0 or 2, so they bob by 2 pixels every
            	// 6 ticks.
            	Drawing.drawRegion(g, digitImages[21], 0, 0, 6, 10, 5, GameCanvas.width - 10 >> 1, y - 6 - (chapter / 6 % 2 << 1), 0);
            }
            if (endIdx < totalItems) {
            	Drawing.drawRegion(g, digitImages[21], 0, 0, 6, 10, 6, GameCanvas.width - 10 >> 1, y + realHeight - (chapter / 6 % 2 << 1), 0);
            }
        }
        g.setColor(color);
    }
	
	private static void drawText(Graphics g, String str, int x, int y, int textColor) {
        int color	= g.getColor();
    	g.setColor(textColor);
        g.drawString(str, x, y, 0);
        g.setColor(color);
    }

    /**
     * Draws the text in the outline colour at the four 1-pixel offsets, then once in the text
     * colour on top, which gives a 1-pixel border.
     */
    private static void drawOutlinedText(Graphics g, String str, int x, int y, int textColor, int outlineColor) {
    	int color	= g.getColor();
    	g.setColor(outlineColor);
        g.drawString(str, x - 1, y, 0);
        g.drawString(str, x + 1, y, 0);
        g.drawString(str, x, y - 1, 0);
        g.drawString(str, x, y + 1, 0);
        g.setColor(textColor);
        g.drawString(str, x, y, 0);
        g.setColor(color);
    }

	/**
	 * Text wider than maxWidth slides back and forth inside a clip of maxWidth when animate is
	 * set. messageTimer 1 moves the offset forward and 2 moves it back, turning at 0 and at the
	 * range. Narrower text, or text with animate off, is drawn still and clipped to the same
	 * width.
	 */
	private static void drawScrollingText(Graphics g, String string, int x, int y, int textColor, int maxWidth, boolean animate) {
        int int1	= g.getColor();
        // Recomputed on every call as the overflow width, so the forward limit follows the string
        // passed in. The offset and direction are static and shared by every caller.
        messageY	= GameCanvas.font.stringWidth(string) - maxWidth;
        int clipY		= g.getClipY();
        int clipHeight	= g.getClipHeight();
        if (messageY >= 0 && animate) {
        	if (messageTimer == 0) {
                messageTimer = 1;
                messageY = maxWidth - GameCanvas.font.stringWidth(string);
                messageX = 0;
            }
            if (messageTimer == 1) {
            	messageX++;
                if (messageX > messageY) {
                	messageX = messageY;
                    messageTimer = 2;
                }
            } else if (messageTimer == 2) {
            	messageX--;
            	if (messageX < 0) {
                    messageX = 0;
                    messageTimer = 1;
                }
            }
            g.setClip(x, clipY, maxWidth, clipHeight);
            int realX	= x - messageX;
            g.setColor(textColor);
            g.drawString(string, realX, y, 0);
            // The clip is reset to the whole canvas, not to the clip that was in effect before the
            // call.
            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            g.setColor(int1);
        } else {
            g.setClip(x, clipY, maxWidth, clipHeight);
            g.setColor(textColor);
            g.drawString(string, x, y, 0);
            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            g.setColor(int1);
        }
    }

	/**
	 * With no nickname, returns only the kind label; otherwise returns "nickname(label)".
	 */
	final String describeUnit(Fighter unit, boolean flag) {
        if (unit.nickname == null || unit.nickname.equals("")) {
            return Fighter.kindLabel(unit.kind);
        }
        return new StringBuffer().append(unit.nickname).append("(").append(Fighter.kindLabel(unit.kind)).append(")").toString();
    }

	/**
	 * Returns the first available member in vector that does not appear in members and is not the
	 * target of any ItemLink in vector2, or null if none qualifies. Matches compare references,
	 * not values.
	 */
	static Fighter findUsableUnit(Vector vector, Fighter[] members, Vector vector2) {
        int int1 = vector.size();
        for (int i = 0; i < int1; ++i) {
        	Fighter b1 = (Fighter)vector.elementAt(i);
            if (!b1.available) {
            	continue;
            }
            boolean bool = true;
            for (int j = 0; j < members.length; ++j) {
            	if (members[j] == b1) {
                    bool = false;
                    break;
                }
            }
            // vector2 is optional; when it is null only the members array excludes candidates.
            if (vector2 != null) {
            	int size = vector2.size();
            	for (int k = 0; k < size; ++k) {
            		Fighter b2;
            		if ((b2 = ((Action)vector2.elementAt(k)).target) == b1) {
                        bool = false;
                        break;
                    }
            	}
            }
            if (bool) {
                return b1;
            }
        }
        return null;
    }

	/**
	 * Each iteration picks a level between actionCount and actionIndex, picks a table entry by
	 * weight, and appends the unit built from that entry to rewardList.
	 */
	private void rollLoot() {
        int n = Drawing.nextInt(random, this.damage - 1) + 2;
        for (int i = 0; i < n; ++i) {
        	int j = Drawing.nextInt(random, this.actionIndex - this.actionCount) + this.actionCount;
            int n2 = Drawing.nextInt(random, 101);

			DropEntry added = new DropEntry();
			this.battleLog.addElement(added);
			int k = this.battleLog.size();
			// weighted pick; falls back to the first entry
			DropEntry entry = (DropEntry)this.battleLog.elementAt(0);
			int m = 0;
			// Walks the running total of weights and stops at the first entry whose total passes
			// the roll. Example: weights 30 and 50 with roll 40 skip the first entry (total 30)
			// and take the second (total 80).
			for (int l = 0; l < k; ++l) {
				DropEntry d = (DropEntry)this.battleLog.elementAt(l);
				m += d.weight;
				if (n2 < m) {
					entry = d;
					break;
				}
			}
            
            Fighter b = createUnit(entry.pool, j, entry.minLevel, entry.maxLevel);
            this.rewardList.addElement(b);
        }
    }

	/**
	 * Applies one parsed command to screen state, using the type codes that loadEvents assigns.
	 */
	final void handleEvent(Command command) {
		switch(command.type) {
			// SPEAK_EVENT
	   		case 0: {
	   			Caption local = (Caption)command;
				heroTag = local.speaker;
				loadAnim(local.speaker.spriteId);
				showTarget = true;
				statusText = local.text;
				itemScroll = 0;
				statusTimer = 0;
				itemCount = 0;
				itemNames = null;
				// Lines are wrapped to twice the text width minus one glyph width, and the glyph
				// width is also passed to wrapText. statusText is cleared once it has been split
				// into itemNames.
				int lineWidth = GameCanvas.width - 26;
				if (itemNames == null) {
					String text = statusText;
					int wrapWidth = (lineWidth << 1) - GameCanvas.font.stringWidth("一");
					itemNames = Drawing.wrapText(text, wrapWidth, GameCanvas.font.stringWidth("一"));
					itemCount = 0;
					statusTimer = 0;
					statusText = null;
				}
				return;
	   		}
	   		// TIP_EVENT
	   		case 1: {
	   			Caption local = (Caption)command;
				statusText = local.text;
				chargeFrames = local.key;
				showTarget = true;
				return;
	   		}
			// GETMENU_EVENT
	   		case 2: {
	   			Effect2 local1 = (Effect2)command;
				hitText = local1.text;
				return;
	   		}
			// REJECT_EVENT
	   		case 3: {
	   			Caption local = (Caption)command;
				eventRunning = local.reject;
				// A reject command waits for no input; it stores its flag and moves currentScene on
				// to its next command at once.
				currentScene.nextCommand();
				return;
	   		}
			// POINT_EVENT
	   		case 4: {
	   			Caption local = (Caption)command;
				// Passes the eight parsed coordinates to currentScene and sets its step count to 5
				// while the screen stays running.
				currentScene.rect = local.points;
				currentScene.steps = 5;
				showTarget = true;
				return;
	   		}
			// GET_CURRENT_ROUND
	   		case 5: {
	   			Effect2 local1 = (Effect2)command;
				// Integer.parseInt throws NumberFormatException if the @str= value is not a plain
				// integer.
				currentScene.currentRound = Integer.parseInt(local1.text);
				showTarget = false;
				return;
	   		}
			// INBATTLE_EVENT
	   		case 6: {
				showTarget = false;
				break;
	   		}
	   		default:
	   			break;
		}
	}

    final void loadEvents() {
        eventsEnabled = true;
        hasMessage = true;
        MenuView loader = new MenuView(this);
        String text;
        if ((text = screen.readResource("/maps/0bt")) != null && !text.equals("")) {
            int n2;
            for (int a1 = text.indexOf("@eid=", 0); a1 != -1; a1 = text.indexOf("@eid=", n2)) {
                // Each record must end with CRLF; if none follows, indexOf returns -1 and
                // substring throws.
                n2 = text.indexOf("\r\n", a1);
                String v = text.substring(a1 + 5, n2);
                Vector queue = loader.owner.eventQueue;
                Command event = null;
                int n;
                // The event name runs up to the first "|", or to the end of a record that has no
                // fields.
                if ((n = v.indexOf("|")) == -1) {
                    n = v.length();
                }
                String string;
                if ((string = v.substring(0, n)).equals("SPEAK_EVENT")) {
                    int idPos = v.indexOf("@mID=");
                    Actor actor = null;
                    if (idPos != -1) {
                        // @mID= and @key= values must be followed by "|" to mark where the number
                        // ends.
                        actor = loader.findActor(Integer.parseInt(string = v.substring(idPos + 5, v.indexOf("|", idPos))), 16);
                    }
                    int strPos;
                    if ((strPos = v.indexOf("@str=")) != -1) {
                        // @str= takes the rest of the record, so it has to be the last field.
                        string = v.substring(strPos + 5, v.length());
                    }
                    event = new Caption(0, string, actor);
                } else if (string.equals("REJECT_EVENT")) {
                    int a4 = v.indexOf("@isreject=true");
                    boolean bool = false;
                    if (a4 != -1) {
                        bool = true;
                    }
                    event = new Caption(3, bool);
                } else if (string.equals("TIP_EVENT")) {
                    int a6 = v.indexOf("@key=");
                    int a5 = 0;
                    if (a6 != -1) {
                        a5 = Integer.parseInt(string = v.substring(a6 + 5, v.indexOf("|", a6)));
                    }
                    int strPos;
                    if ((strPos = v.indexOf("@str=")) != -1) {
                        string = v.substring(strPos + 5, v.length());
                    }
                    event = new Caption(1, string, a5);
                } else if (string.equals("POINT_EVENT")) {
                    int a7 = v.indexOf("@point=");
                    // Always eight coordinates; if @point= is missing they stay 0. If it is
                    // present it must hold at least eight comma-separated integers, or parsing
                    // fails.
                    int[] points = new int[8];
                    if (a7 != -1) {
                        String list = v.substring(a7 + 7, v.length());
                        int from = 0;
                        for (int i = 0; i < points.length; ++i) {
                            int comma;
                            if ((comma = list.indexOf(",", from)) == -1) {
                                comma = list.length();
                            }
                            String number = list.substring(from, comma);
                            comma++;
                            from = comma;
                            points[i] = Integer.parseInt(number);
                        }
                    }
                    event = new Caption(4, points);
                } else if (string.equals("GETMENU_EVENT")) {
                    int a9;
                    if ((a9 = v.indexOf("@str=")) != -1) {
                        string = v.substring(a9 + 5, v.length());
                    }
                    event = new Effect2(2, string);
                } else if (string.equals("GET_CURRENT_ROUND")) {
                    int a10;
                    if ((a10 = v.indexOf("@str=")) != -1) {
                        string = v.substring(a10 + 5, v.length());
                    }
                    event = new Effect2(5, string);
                } else if (string.equals("INBATTLE_EVENT")) {
                    // An unrecognised event name leaves event null, and that null is still added
                    // to the queue.
                    event = new Command(6);
                }
                queue.addElement(event);
            }
            System.gc();
        } else {
            System.gc();
        }
        // Pops the head of the queue so that currentEvent is what handleEvent sees, and leaves the
        // remaining events for later.
        this.currentEvent = null;
        if (this.availableEnemies != null && this.availableEnemies.size() > 0) {
            this.currentEvent = (Command)this.availableEnemies.elementAt(0);
            this.availableEnemies.removeElementAt(0);
            this.handleEvent(this.currentEvent);
        }
    }

	/**
	 * Applies the passive skills in slots 4 to 6 of every party member. Each skill's level is its
	 * target count plus 1.
	 */
	private void applySkills() {
	    for (byte y = 0; y < partyMembers.length; y++) {
	    	if (partyMembers[y] != null) {
	    		for (byte skill = 4; skill < 7; skill++) {
		    		if (partyMembers[y].skillSlots[skill] != null) {
		    			int x		= partyMembers[y].skillSlots[skill].code;
		    			int dmgMult	= partyMembers[y].skillSlots[skill].targets.size() + 1;
	    				// Code 504 adds no effect. It only sets inBattle when skills are not
	    				// blocked and a roll out of 100 falls below bagCounts[0].
	    				if (x == 504) {
	    					if (!this.battleOver && Drawing.nextInt(random, 100) < this.bagCounts[0]) {
	    						this.inBattle = true;
	    					}
	    				} else {
	    					if (x == 506) {
	    						// Code 506 only records its level in pendingItem; the switch below
	    						// has no case for it, so no effect is added.
	    						this.pendingItem = (byte)dmgMult;
	    					}
	    					// Indexed by code minus 500, so codes must lie between 500 and 508.
	    					// Example: code 502 with two targets gives attribute 18, level 3 and
	    					// kind 45.
	    					int[] arr = { 16, 17, 18, 19, 20, 0, 21, 0, 22 };
	    					StatusEffect local = new StatusEffect();
	    					local.attribute = arr[x - 500];
	    					local.level = dmgMult;
	    					// Every effect added here gets the same duration of 500, and its
	    					// amount comes from SkillTable for that attribute and level.
	    					local.duration = 500;
	    					local.amount = SkillText.valueFor(local.attribute, instance, dmgMult);
	    					switch(x) {
	    						case 500: {
	    							local.kind = 43;
	    							Fighter.addEffect(partyMembers[y], local);
	    							break;
	    						}
	    						case 501: {
	    							local.kind = 44;
	    							Fighter.addEffect(partyMembers[y], local);
	    							break;
	    						}
	    						case 502: {
	    							local.kind = 45;
	    							Fighter.addEffect(partyMembers[y], local);
	    							break;
	    						}
	    						case 503: {
	    							local.kind = 46;
	    							Fighter.addEffect(partyMembers[y], local);
	    							break;
	    						}
	    						case 505: {
	    							local.kind = 25;
	    							Fighter.addEffect(partyMembers[y], local);
	    							break;
	    						}
	    						case 507: {
	    							local.kind = 47;
	    							Fighter.addEffect(partyMembers[y], local);
	    							break;
	    						}
	    						case 508: {
	    							local.kind = 48;
	    							Fighter.addEffect(partyMembers[y], local);
	    							break;
	    						}
	    						default:
	    							break;
	    					}
	    				}
		    		}
		    	}
	    	}
	    }
	}

	/**
	 * Clears the story-screen images, text and scroll state. It then starts and advances the
	 * pending event if there is one, and otherwise closes the screen.
	 */
	private void resetState() {
        this.bubbleImage = null;
        chargeNames = null;
        this.frameImage = null;
        this.grassVisible = false;
        this.battleImage = null;
        stepCount = 0;
        this.tipAnim = null;
        this.fadeX = 0;
        this.fadeY = 0;
        if (pendingCommand != null) {
            releaseDialog(pendingCommand);
            clearAll();
            return;
        }
        closeScreen();
    }

    /**
     * Draws the story screen on black and reveals chargeNames one glyph per call. The layout above
     * the text depends on which images are set.
     */
    private void drawTypewriterText(Graphics g) {
        if (chargeNames == null) {
        	return;
        }
        int int1	= g.getColor();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        int a1		= GameCanvas.font.getHeight() + 5;
        if (this.bubbleImage == null && this.tipAnim == null) {
        	int fontHeight = GameCanvas.font.getHeight();
            // With no image and no sprite, the text block is centred vertically but starts no
            // higher than y 10.
            this.chargeTimer = (GameCanvas.height - chargeNames.length * fontHeight) / 2;
            if (this.chargeTimer < 10) {
            	this.chargeTimer = 10;
            }
        } else if (this.grassVisible) {
            g.drawImage(this.bubbleImage, (GameCanvas.width - this.bubbleImage.getWidth()) / 2, 5, 0);
            this.chargeTimer = this.bubbleImage.getHeight() + 30;
        } else {
            int a2 = GameCanvas.width;
        	int clipWidth = 224;
            if (this.battleImage != null) {
            	int x;
            	if ((x = a2 - 224 >> 1) < 0) {
            		x = 0;
                    clipWidth = a2;
                }
                // Two layers scroll upward inside a 224 by 121 window. The second moves twice as
                // fast as the first, and the offset rises every other tick.
                g.setClip(x, 20, clipWidth, 121);
                g.drawImage(this.bubbleImage, a2 - 224 >> 1, 20 - stepCount, 0);
                g.drawImage(this.battleImage, a2 - 224 >> 1, 61 - (stepCount << 1), 0);
                if (chapter % 2 == 0) {
                	stepCount++;
                }
                g.setClip(0, 0, a2, GameCanvas.height);
                // Keeps the offset at 32 so the layers stop once the scroll is finished.
                if (stepCount == 33) {
                	stepCount = 32;
                }
            } else if (this.tipAnim != null) {
            	g.setClip(a2 - 224 >> 1, 20, 224, 121);
                Animation.drawFrame(this.tipAnim, g, a2 >> 1, 141, this.fadeX, this.fadeY, false);
                g.setClip(0, 0, a2, GameCanvas.height);
                if (chapter % 3 == 0) {
                	this.fadeY++;
                }
                // Sprite frames advance every third tick and hold on the last frame instead of
                // looping.
                if (this.fadeY >= Animation.frameCount(this.tipAnim, this.fadeX)) {
                	this.fadeY = Animation.frameCount(this.tipAnim, this.fadeX) - 1;
                }
            } else {
            	stepCount++;
            	int x;
                if ((x = GameCanvas.width - 224 >> 1) < 0) {
                	x = 0;
                }
                g.setClip(x, 20, 224, 121);
                // The image holds still for the first 10 ticks, then pans left one pixel per tick.
                if (stepCount <= 9) {
                	g.drawImage(this.bubbleImage, x, 20, 0);
                } else {
                    g.drawImage(this.bubbleImage, x + 10 - stepCount, 20, 0);
                }
                g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                // Panning stops once the offset reaches 330 minus the screen width.
                if (stepCount - 10 >= 320 - a2) {
                	stepCount = 330 - a2;
                }
            }
            this.chargeTimer = 146;
        }
        // Number of rows that fit below chargeTimer. Example: height 208, chargeTimer 146 and a 12-pixel font
        // give a row pitch of 17 and 3 visible lines.
        int visibleLines = (GameCanvas.height - this.chargeTimer) / a1;
        int b = 0;
        int a3 = (GameCanvas.width - 176) / 2;
        for (int i = 0; i <= this.screenX - this.screenY; ++i) {
        	int length;
            // Only the line being typed is cut at bubbleFrame; earlier lines are drawn in full.
            if (i == this.screenX - this.screenY && this.screenX != chargeNames.length - 1) {
                length = this.bubbleFrame;
            } else if (chargeNames.length == 1) {
                length = this.bubbleFrame;
            } else {
                length = chargeNames[this.screenY + i].length() - 1;
            }
            // Every character goes into a fixed cell one wide glyph across. The block starts so
            // that a 176-pixel-wide text area is centred.
            this.chargeMax = -1 * GameCanvas.font.stringWidth("一") + a3;
            for (int j = 0; j <= length; ++j) {
                b += GameCanvas.font.stringWidth("一");
                g.setColor(16777215);
                g.drawString(chargeNames[i + this.screenY].substring(j + 0, j + 1), this.chargeMax + b, this.chargeTimer + i * a1, 0);
            }
            b = 0;
        }
        // A one-line story stops advancing once its last character index has been reached.
        if (chargeNames.length == 1 && this.bubbleFrame == chargeNames[0].length() - 1) {
        	g.setColor(int1);
        	return;
        }
        this.bubbleFrame++;
        // On the last line of a multi-line story, the index is held at the final character so the
        // text stays complete and never wraps.
        if (this.screenX == chargeNames.length - 1 && chargeNames.length != 1 && this.bubbleFrame == chargeNames[chargeNames.length - 1].length() - 1) {
        	this.bubbleFrame--;
        }
        if (this.bubbleFrame == chargeNames[this.screenX].length()) {
        	this.bubbleFrame = 0;
            if (this.screenX != chargeNames.length - 1) {
            	this.screenX++;
            }
            // Shifts the visible window down a line once typing passes the bottom row, until the
            // last line is in view.
            if (this.screenX > visibleLines - 1 && this.screenY != chargeNames.length - visibleLines) {
            	this.screenY++;
            }
        }
        g.setColor(int1);
    }

    /**
     * Draws a detail panel for the member along the bottom of the screen and does nothing when the
     * member is null.
     */
    final void drawUnitPanel(Graphics g, Fighter b, int c) {
        if (b == null) {
        	return;
        }
        int i = GameCanvas.height - 76;
        // The four panel images are loaded from /ui/b0.png to /ui/b3.png on first use and kept for
        // later calls.
        if (this.frames == null) {
        	this.frames = new Image[4];
            for (byte b2 = 0; b2 < this.frames.length; ++b2) {
            	this.frames[b2] = Drawing.loadImage(this.frames[b2], new StringBuffer().append("/ui/b").append(b2).append(".png").toString());
            }
        }
        // The panel starts 76 pixels above the bottom edge but is drawn 100 pixels tall.
        drawPanel(g, 0, i, GameCanvas.width, 100);
        int color	= g.getColor();
        drawUnitPanel(g, 0, i, b);
        g.setColor(color);
    }
}
