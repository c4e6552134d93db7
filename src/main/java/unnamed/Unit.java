package unnamed;

import java.util.Vector;

/*
 * A walking sprite on the map: the hero, an NPC or a follower. Sequences 0-3 of its sprite are
 * the poses facing up, down, left and right; standing shows frame 0, walking cycles the frames.
 */
public final class Unit extends Actor {
    GameScreen owner;
    // pixels per step
    int speed;
    // 2 hero, 1 NPC or follower, 0 inert; 3 or more: updated only in map mode
    int kind;
    int triggerId;
    int targetX;
    int targetY;
    boolean moving;
    boolean scripted;
    boolean passThrough;
    boolean callback;
    int animationId;
    int eventStep;
    // scripted route: "col&row" strings
    Vector waypoints = new Vector();
    // the hero's trail of int[]{x, y, direction} steps that the followers take
    Vector path = new Vector();
    int[] home;
    int homeDirection;
    int walkTick;
    int walkPeriod = 20;
    int waitTicks;
    boolean chasesPlayer;
    // emote icon frame above the unit, -1 for none
    int emote = -1;
    int emoteTicks;

    Unit(GameScreen owner, int x, int y, int direction, int speed, int kindId, int id, int kind) {
        this.owner = owner;
        this.x = this.targetX = x;
        this.y = this.targetY = y;
        this.home = new int[]{x, y};
        this.direction = this.homeDirection = direction;
        this.speed = speed;
        this.kindId = kindId;
        this.id = id;
        this.kind = kind;
    }

    // Adds an event group to the unit's list.
    final void setEvents(Vector group) {
        if (eventList == null)
            eventList = new Vector();
        eventList.addElement(group);
    }

    static boolean isNear(int x1, int y1, int x2, int y2, int distance) {
        return Math.abs(x1 - x2) < distance && Math.abs(y1 - y2) < distance;
    }

    private static int seqOf(int direction) {
        return direction == 0 ? 0 : direction == 2 ? 1 : direction == -1 ? 2 : 3;
    }

    // Shows the standing pose of the unit's direction.
    static void stand(Unit u) {
        u.animSeq = seqOf(u.direction);
        u.frame = 0;
        u.frameTick = 0;
    }

    // Turns the walking pose to the unit's direction, from frame 0 when the direction changed.
    static void resetAnimation(Unit u) {
        if (u.animSeq != seqOf(u.direction)) {
            u.animSeq = seqOf(u.direction);
            u.frame = 0;
            u.frameTick = 0;
        }
    }

    // Advances the walking frame every second call.
    static void updateAnimation(Unit u) {
        if (++u.frameTick < 2)
            return;
        u.frameTick = 0;
        Animation anim = u.owner.spriteFor(u);
        int count = anim == null ? 1 : Animation.frameCount(anim, u.animSeq);
        u.frame = count > 0 ? (u.frame + 1) % count : 0;
    }

    static void animate(Unit u) {
        resetAnimation(u);
        updateAnimation(u);
    }

    static void step(Unit u, int pixels) {
        if (u.direction == -1)
            u.x -= pixels;
        else if (u.direction == 1)
            u.x += pixels;
        else if (u.direction == 0)
            u.y -= pixels;
        else if (u.direction == 2)
            u.y += pixels;
    }

    // Sends the unit walking to a pixel position.
    static void moveTo(Unit u, int x, int y) {
        u.targetX = x;
        u.targetY = y;
        u.moving = true;
    }

    // Makes the route from tile points (int[]{col, row}); null or empty gives none.
    static void setPath(Unit u, int[][] points, boolean passThrough) {
        u.passThrough = passThrough;
        u.waypoints.removeAllElements();
        for (int i = 0; points != null && i < points.length; i++)
            u.waypoints.addElement(points[i][0] + "&" + points[i][1]);
    }

    // Once a tick, before the behaviour: applies a queued facing and animates a walk.
    static void update(Unit u) {
        if (u.nextDirection != 99) {
            u.direction = u.nextDirection;
            u.nextDirection = 99;
            stand(u);
        }
        if (u.moving)
            animate(u);
    }

    // Ends a timed animation (actions 10 to 13): the unit resumes its saved action and its command ends.
    static void endAnimation(Unit u) {
        u.action = u.savedAction;
        u.stepFrame = -1;
        stand(u);
        if (u.command != null) {
            GameScreen.releaseDialog(u.command);
            u.command = null;
            u.owner.continueSteps();
        }
    }

    // Stops whatever the unit was doing and shows it standing.
    static void resetUnit(Unit u) {
        u.moving = false;
        u.waypoints.removeAllElements();
        u.targetX = u.x;
        u.targetY = u.y;
        u.stepFrame = -1;
        stand(u);
    }

    // Shows emote icon frame e above the unit for a while.
    static void setEmote(Unit u, int e) {
        u.emote = e;
        u.emoteTicks = 0;
    }

    // Pose set while talking (see mirrorMode); a negative value gives the plain poses back.
    static void setPose(Unit u, int pose) {
        u.mirrorMode = pose < 0 ? 0 : pose;
    }

    // Drops the unit's trail and route.
    static void release(Unit u) {
        u.path.removeAllElements();
        u.waypoints.removeAllElements();
    }
}
