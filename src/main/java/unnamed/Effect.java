package unnamed;

import java.util.Random;

/*
 * A screen particle of the pool of 50 drawn with /ui/lan.png: it starts at a random place on the
 * screen and rises with a small sway, coming back in at the bottom once it has left the top.
 */
public class Effect {
    private static Random random = new Random();
    int x = Drawing.randomInt(random, GameCanvas.screenWidth);
    int y = Drawing.randomInt(random, GameCanvas.screenHeight);
    private int speed = Drawing.randomInt(random, 3) + 1;

    final void update() {
        y -= speed;
        x += Drawing.randomInt(random, 3) - 1;
        if (y < -10) {
            x = Drawing.randomInt(random, GameCanvas.screenWidth);
            y = GameCanvas.screenHeight;
        }
    }
}
