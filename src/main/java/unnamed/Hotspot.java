package unnamed;

/*
 * Pans the camera to pixel x, y, or to the hero when followHero is set, over duration (type 6).
 */
public class Hotspot extends Command {
    int x;
    int y;
    int duration;
    boolean followHero;

    Hotspot(int type) {
        super(type);
    }
}
