package unnamed;

import java.util.Vector;

/*
 * A map object drawn in y order: position, sprite kind, animation sequence and frame, facing,
 * behaviour code and its event groups (eventList: every group; events: the group picked next).
 */
public class Actor {
    int x;
    int y;
    int id;
    int kindId;
    // -1 left, 0 up, 1 right, 2 down
    int direction;
    int animSeq;
    int frame;
    int frameTick;
    // frame of the effect animation of actions 10 and 12; -1 before the first tick
    int stepFrame = -1;
    // behaviour: 1 wander, 2/3 walk, 4 wait, 10-13 timed animations, 14 chase, 15 return home
    int action;
    int savedAction;
    // a facing queued by a script, applied on the next update; 99 = none
    int nextDirection = 99;
    // 0 plain poses, 1-3 other pose sets (see GameScreen drawActorOn)
    int mirrorMode;
    boolean visible = true;
    boolean hidden;
    boolean removed;
    boolean sideFlag;
    Vector eventList;
    Vector events;
    Vector info;
    int infoId;
    Command command;
    Actor target;

    // The event group of eventList whose id (its first element) is id, or null.
    final Vector scriptAt(int id) {
        for (int i = 0; eventList != null && i < eventList.size(); i++) {
            Vector group = (Vector) eventList.elementAt(i);
            if (Integer.parseInt((String) group.elementAt(0)) == id)
                return group;
        }
        return null;
    }
}
