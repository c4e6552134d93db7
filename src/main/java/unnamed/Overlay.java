package unnamed;

/*
 * A drifting map sprite: the cloud, and each flyer (with its animation frame).
 */
public class Overlay {
    int x;
    int y;
    int frame;
}
