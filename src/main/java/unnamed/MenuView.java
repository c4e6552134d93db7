package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/*
 * Loads the event groups of a map for GameScreen: resetFor reads the map's event file, loadFor
 * builds its units, boxes, chests and event groups, refreshFor applies the saved state (opened
 * chests, moved units). findActor finds a unit for a script; /maps/0bt, the battle tutorial, has
 * the format of GameScreen loadEvents.
 *
 * Map n's events: the text /maps/<n>.evt (optional), one record a line; blank lines and lines
 * starting with # are skipped. A record is a word, then key=value fields split by single spaces;
 * text= comes last and runs to the end of the line. Lists are comma-separated, numbers are ints,
 * flags 1 or 0, an absent number is 0.
 *   map ambience=A text=NAME      scene type A (GameScreen.chapterIndex: 1 light, 2/3 cloud, 4/6
 *                                 flyers, 5 lan) and the map's name (mapTitle); with
 *                                 minLevel=L maxLevel=M count=N a random battle (GameScreen.rollEnemies)
 *                                 brings 2 to N enemies of level L to M-1 from the enemy rows
 *   enemy kind=K weight=W         a row of the map's random battle table (GameScreen.spawnTable):
 *                                 kind K of the enemies table, W its share of a roll of 0 to 100
 *   unit id=I sprite=K x=X y=Y dir=D   an NPC at pixel X, Y (D -1 left, 0 up, 1 right, 2 down)
 *   box x=X y=Y w=W h=H facing=F  a trigger or exit zone; F "all" (default) or the hero's direction
 *   scenery sprite=K x=X y=Y      an animated map object (GameScreen.kindList): drawn with the
 *                                 units, blocks walking, loops sequence 0 of card K's sprite
 *   hero                          the hero; its groups run when the map is entered
 *   chest slot=S x=X y=Y gold=G hp=P mp=M exp=E items=I,I counts=N,N   a chest, gone once S is opened
 *   group id=I auto=A front=F level=L   an event group of the unit, box or hero above: A 1 runs
 *                                 at once (else on OK), F 1 also fires from the tile in front of a
 *                                 unit, L the exit arrow 1-4 (down, up, right, left) or info level
 *   step                          a step of that group: its commands run together, the next step
 *                                 once all have ended
 *   cmd type=T FIELD=V ...        a command of that step (T: a case of GameScreen processMessage),
 *                                 built as the class its handler reads, with the fields named:
 *     T 0 5 16 56 65 67 68 69 107: Caption text speaker keyCode imagePath count faceSpeaker showFace showFrame
 *     T 12: Dialog text (the question) options choices (per option the chooser's group id to run)
 *     T 3: MoveCommand actor targetX targetY toPlayer passThrough animationId callback
 *     T 4: MapChangeCommand mapId x y direction;  T 6: Hotspot x y duration followHero;  T 7: EffectCommand
 *     any other T: Effect2 id value count first second third fourth targetId param mode extra kind
 *       sceneId dropTable exitTarget winTarget showFlag hideFlag autoFlag text, lists params itemIds
 *       counts, member=KIND,LEVEL and members=KIND,LEVEL,... (new fighters, LEVEL -1 = party level)
 *   actor and speaker name a unit id above (1 = the hero); absent, they and the chooser are the
 *   owner of the group.
 * Example: "unit id=20 sprite=3 x=96 y=80 dir=2", "group id=100 auto=0 front=1 level=0", "step",
 * "cmd type=0 faceSpeaker=1 text=Hello".
 */
public class MenuView {
    GameScreen owner;
    private String text;
    private Actor actor;
    private Vector group;
    private Vector step;

    MenuView(GameScreen owner) {
        this.owner = owner;
    }

    void resetFor(int scene) {
        text = GameScreen.screen.readText("/maps/" + scene + ".evt");
        actor = null;
    }

    void loadFor(int scene) {
        int end;
        for (int start = 0; text != null && start < text.length(); start = end + 1) {
            if ((end = text.indexOf('\n', start)) == -1)
                end = text.length();
            String line = text.substring(start, end).trim();
            if (line.length() > 0 && !line.startsWith("#"))
                read(line);
        }
        text = null;
    }

    // Drops the chests already opened and puts the units where the saved records "&id&map,x,y" say.
    void refreshFor(int scene) {
        for (int i = owner.markers.size() - 1; i >= 0; i--)
            if (owner.openedMarkers.indexOf("*" + ((Marker) owner.markers.elementAt(i)).slotId + "&") != -1)
                owner.markers.removeElementAt(i);
        for (int i = 0; i < owner.eventList.size(); i++) {
            String r = (String) owner.eventList.elementAt(i);
            int a = r.indexOf('&', 1), b = r.indexOf(',', a), c = r.indexOf(',', b + 1);
            if (Integer.parseInt(r.substring(a + 1, b)) == scene) {
                Actor u = findActor(Integer.parseInt(r.substring(1, a)), 1);
                u.x = Integer.parseInt(r.substring(b + 1, c));
                u.y = Integer.parseInt(r.substring(c + 1));
            }
        }
    }

    // The map's unit with this id, else a new unit off the map with this id as sprite and of this kind.
    Actor findActor(int id, int kind) {
        for (int i = 0; owner.mapUnits != null && i < owner.mapUnits.length; i++)
            if (owner.mapUnits[i] != null && owner.mapUnits[i].id == id)
                return owner.mapUnits[i];
        return new Unit(owner, -1, -1, 2, owner.baseDelay, id, id, kind);
    }

    private void read(String line) {
        int space = line.indexOf(' ');
        String word = space == -1 ? line : line.substring(0, space);
        Hashtable f = new Hashtable();
        while (space != -1) {
            int from = space + 1;
            if (line.startsWith("text=", from)) {
                f.put("text", line.substring(from + 5));
                break;
            }
            String pair = line.substring(from, (space = line.indexOf(' ', from)) == -1 ? line.length() : space);
            if (pair.indexOf('=') > 0)
                f.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        if (word.equals("map")) {
            GameScreen.chapterIndex = (byte) num(f, "ambience");
            if (f.get("text") != null)
                owner.mapTitle = (String) f.get("text");
            owner.spawnLevelMin = num(f, "minLevel");
            owner.spawnLevelMax = num(f, "maxLevel");
            owner.spawnCountMax = num(f, "count");
        } else if (word.equals("enemy")) {
            DropEntry e = new DropEntry();
            e.unitType = num(f, "kind");
            e.weight = num(f, "weight");
            owner.spawnTable.addElement(e);
        } else if (word.equals("unit")) {
            Unit unit = new Unit(owner, num(f, "x"), num(f, "y"), num(f, "dir"), owner.baseDelay * GameScreen.battleRates, num(f, "sprite"), num(f, "id"), 1);
            Unit.stand(unit);
            owner.mapUnits = GameScreen.appendUnit(owner.mapUnits, actor = unit, false);
        } else if (word.equals("scenery")) {
            owner.kindList = GameScreen.appendUnit(owner.kindList, new Unit(owner, num(f, "x"), num(f, "y"), 0, 0, num(f, "sprite"), 0, 0), false);
        } else if (word.equals("box")) {
            Box box = new Box();
            box.x = num(f, "x");
            box.y = num(f, "y");
            box.width = num(f, "w");
            box.height = num(f, "h");
            if (f.get("facing") != null)
                box.facing = (String) f.get("facing");
            owner.boxes.addElement(actor = box);
        } else if (word.equals("hero")) {
            actor = owner.hero;
        } else if (word.equals("chest")) {
            Marker m = new Marker();
            m.slotId = num(f, "slot");
            m.x = num(f, "x");
            m.y = num(f, "y");
            m.gold = num(f, "gold");
            m.hpPercent = num(f, "hp");
            m.mpPercent = num(f, "mp");
            m.expGain = num(f, "exp");
            int[] ids = nums(f, "items");
            // applyReward takes no items (null) for an empty chest only
            if (ids != null || m.gold != 0 || m.hpPercent != 0 || m.expGain != 0)
                m.items = new Item2[ids == null ? 0 : ids.length];
            for (int i = 0; ids != null && i < ids.length; i++)
                m.items[i] = new Item2(owner, ids[i], Item2.defaultCount(ids[i], owner));
            m.counts = nums(f, "counts");
            owner.markers.addElement(m);
        } else if (word.equals("group")) {
            group = new Vector();
            group.addElement("" + num(f, "id"));
            group.addElement("" + num(f, "auto"));
            group.addElement("" + num(f, "front"));
            group.addElement("" + num(f, "level"));
            if (actor.eventList == null)
                actor.eventList = new Vector();
            actor.eventList.addElement(group);
        } else if (word.equals("step")) {
            group.addElement(step = new Vector());
        } else if (word.equals("cmd")) {
            step.addElement(command(num(f, "type"), f));
        }
    }

    private Command command(int type, Hashtable f) {
        switch (type) {
            case 0: case 5: case 16: case 56: case 65: case 67: case 68: case 69: case 107: {
                Caption c = new Caption(type, (String) f.get("text"), actorOf(f, "speaker"));
                c.keyCode = num(f, "keyCode");
                if (f.get("imagePath") != null)
                    c.imagePath = (String) f.get("imagePath");
                c.count = num(f, "count");
                c.faceSpeaker = num(f, "faceSpeaker") == 1;
                c.showFace = num(f, "showFace") == 1;
                c.showFrame = num(f, "showFrame") == 1;
                return c;
            }
            case 12: {
                Dialog d = new Dialog(type);
                d.question = (String) f.get("text");
                d.options = list((String) f.get("options"));
                d.choices = nums(f, "choices");
                d.chooser = actor;
                return d;
            }
            case 3: {
                MoveCommand m = new MoveCommand(type);
                m.actor = actorOf(f, "actor");
                m.targetX = num(f, "targetX");
                m.targetY = num(f, "targetY");
                m.toPlayer = num(f, "toPlayer") == 1;
                m.passThrough = num(f, "passThrough") == 1;
                m.animationId = num(f, "animationId");
                m.callback = num(f, "callback") == 1;
                return m;
            }
            case 4: {
                MapChangeCommand m = new MapChangeCommand(type);
                m.mapId = num(f, "mapId");
                m.x = num(f, "x");
                m.y = num(f, "y");
                m.direction = num(f, "direction");
                return m;
            }
            case 6: {
                Hotspot h = new Hotspot(type);
                h.x = num(f, "x");
                h.y = num(f, "y");
                h.duration = num(f, "duration");
                h.followHero = num(f, "followHero") == 1;
                return h;
            }
            case 7:
                return new EffectCommand(type);
        }
        Effect2 e = new Effect2(type, num(f, "id"), num(f, "value"), num(f, "count"), actorOf(f, "actor"));
        e.text = (String) f.get("text");
        e.first = num(f, "first");
        e.second = num(f, "second");
        e.third = num(f, "third");
        e.fourth = num(f, "fourth");
        e.targetId = num(f, "targetId");
        e.param = num(f, "param");
        e.mode = num(f, "mode");
        e.extra = num(f, "extra");
        e.kind = num(f, "kind");
        e.sceneId = num(f, "sceneId");
        e.dropTable = num(f, "dropTable");
        e.exitTarget = num(f, "exitTarget");
        e.winTarget = num(f, "winTarget");
        e.showFlag = num(f, "showFlag") == 1;
        e.hideFlag = num(f, "hideFlag") == 1;
        e.autoFlag = num(f, "autoFlag") == 1;
        e.params = nums(f, "params");
        e.itemIds = nums(f, "itemIds");
        e.counts = nums(f, "counts");
        int[] m = nums(f, "member");
        if (m != null)
            e.member = owner.createUnit(m[0], m[1], null, -1);
        if ((m = nums(f, "members")) != null) {
            e.members = new Vector();
            for (int i = 0; i + 1 < m.length; i += 2)
                e.members.addElement(owner.createUnit(m[i], m[i + 1], null, -1));
        }
        return e;
    }

    private Actor actorOf(Hashtable f, String key) {
        return f.get(key) == null ? actor : findActor(num(f, key), 1);
    }

    private static int num(Hashtable f, String key) {
        return f.get(key) == null ? 0 : Integer.parseInt((String) f.get(key));
    }

    private static int[] nums(Hashtable f, String key) {
        String[] s = list((String) f.get(key));
        int[] n = s == null ? null : new int[s.length];
        for (int i = 0; s != null && i < s.length; i++)
            n[i] = Integer.parseInt(s[i]);
        return n;
    }

    private static String[] list(String value) {
        if (value == null)
            return null;
        Vector v = new Vector();
        int comma;
        for (int from = 0; ; from = comma + 1) {
            if ((comma = value.indexOf(',', from)) == -1) {
                v.addElement(value.substring(from));
                break;
            }
            v.addElement(value.substring(from, comma));
        }
        String[] s = new String[v.size()];
        v.copyInto(s);
        return s;
    }
}
