package unnamed;

/*
 * A box: x, y of its top-left corner, width and height (Animation.boundsOf gives a frame's box).
 */
public class Rect {
    int x;
    int y;
    int width;
    int height;

    Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
