package unnamed;

/*
 * Loads map mapId with the hero at pixel x, y facing direction (type 4).
 */
public class MapChangeCommand extends Command {
    int mapId;
    int x;
    int y;
    int direction;

    MapChangeCommand(int type) {
        super(type);
    }
}
