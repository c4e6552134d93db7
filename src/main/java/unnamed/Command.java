package unnamed;

/*
 * One step of a map or battle script: its type (the case of GameScreen processMessage or
 * handleEvent) and whether it still runs. The subclasses carry the arguments; MenuView builds them.
 */
public class Command {
    int type;
    boolean active;

    Command(int type) {
        this.type = type;
    }
}
