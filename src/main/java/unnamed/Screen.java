package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen the canvas shows: MainMenu (title) or GameScreen (everything else). The canvas calls
 * onShow when the screen becomes current, update once a frame, paint for each repaint, the key
 * methods with the key code (-1 up, -2 down, -3 left, -4 right, -5 fire, -6 left soft, -7 right
 * soft, 48..57 digits, 42 star, 35 pound), and release when it leaves the screen.
 */
public interface Screen {
    void onShow();

    void onKeyPressed(int keyCode);

    void onKeyReleased(int keyCode);

    void paint(Graphics g);

    void update();

    void release();
}
