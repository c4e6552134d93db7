package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's full-screen canvas. Its frame thread switches screens when nextState is set, then
 * updates and repaints the current Screen once every FRAME_TIME ms; keys go to that screen. It
 * holds the screen size, font, record-store prefix and the flags the screens read.
 * nextState: 0 starts a new game (GameScreen.initGame), 10 continues the save in
 * GameScreen.saveSlot (GameScreen.loadGame), 1 goes back to the title (MainMenu).
 */
public class GameCanvas extends Canvas implements Runnable {
    private static final int FRAME_TIME = 80;
    static int screenWidth;
    static int screenHeight;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static int lineHeight = font.getHeight();
    // Every record store name starts with this.
    static String recordPrefix = "unnamed";
    // Set from isDebug= in /option/init.txt: shows coordinates and hit boxes.
    static boolean debug = false;
    // With a link, the title menu has a 7th entry that opens linkUrl.
    static boolean hasLinkOption = false;
    static String linkUrl = "";
    // Keeps the map's event loader (MenuView) when a map is left.
    static boolean keepDialog = false;
    // Text scrolled across the map screen, and its x.
    static String tickerText = "";
    static int tickerX = 0;
    // Where the screen was last touched.
    static int pointerX;
    static int pointerY;
    MIDlet midlet;
    // The screen the frame thread updates and paints.
    Screen current;
    // Screen switch asked for (-1: none), and the title state to come back to.
    int nextState = -1;
    int returnState;
    // The last switch made (0, 10 or 1); a running script stops once it is 1.
    int mode;
    // Loading-bar progress, advanced by GameScreen.paintLoading.
    int loadProgress;
    // Frees the panel animations when a screen closes.
    boolean releaseImages = false;
    // Paid offers are open (必杀's 灭, the skill tree's 武魂 top-up); each still asks the billing screen.
    boolean canPurchase = true;
    // Rebuilds the game tables from kept data instead of /option/all.
    boolean resumed = false;
    boolean running = true;

    GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        GameScreen.screen = this;
        GameScreen.soundPlayer = new SoundPlayer();
        GameScreen.loadImages();
        // The game tables (/option/all) are read here once; quitting to the title reads them again.
        GameScreen.getInstance(this).loadTables();
        MainMenu menu = MainMenu.getInstance(this);
        current = menu;
        menu.onShow();
        // The first screen asks whether to play sound.
        menu.showSoundPrompt();
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            repaint();
            serviceRepaints();
            long wait = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame's work: the screen switch asked for, if any, then the current screen's update.
     */
    void frame() {
        if (nextState != -1) {
            changeScreen();
        }
        current.update();
    }

    /**
     * Makes the switch nextState asks for and clears it.
     */
    void changeScreen() {
        mode = nextState;
        nextState = -1;
        current.release();
        if (mode == 1) {
            MainMenu menu = MainMenu.getInstance(this);
            current = menu;
            menu.onShow();
            // Its loading screen ends in the title menu, state 21.
            menu.enterMainMenu();
        } else {
            GameScreen game = GameScreen.getInstance(this);
            current = game;
            game.onShow();
            if (mode == 0) {
                game.initGame();
            } else {
                game.loadGame();
            }
        }
    }

    /**
     * The text resource at path (a leading "/" is added when missing), decoded as UTF-8 with its
     * line ends kept, or null when there is none.
     */
    String readText(String path) {
        InputStream in = getClass().getResourceAsStream(path.startsWith("/") ? path : "/" + path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    void exit() {
        running = false;
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        current.paint(g);
    }

    protected void keyPressed(int keyCode) {
        current.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        current.onKeyReleased(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
    }
}
