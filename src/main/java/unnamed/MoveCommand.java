package unnamed;

/*
 * Walks an actor to a pixel position, or to the hero when toPlayer is set (type 3).
 */
public class MoveCommand extends Command {
    Actor actor;
    int targetX;
    int targetY;
    boolean toPlayer;
    boolean passThrough;
    int animationId;
    boolean callback;

    MoveCommand(int type) {
        super(type);
    }
}
