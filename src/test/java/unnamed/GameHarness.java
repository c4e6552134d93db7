package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Starts the game once per test run through its own MIDlet in MicroEmulator's headless 240x320
 * phone (record stores in memory), stops the canvas's frame thread, and then drives frames and
 * keys by hand so that every test sees the same sequence of frames.
 */
abstract class GameHarness {
    static GameCanvas canvas;
    private static Graphics screen;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Thread host = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240",
                            "320", "--appclassloader", "system", GameMIDlet.class.getName() });
                }
            });
            host.setDaemon(true);
            host.start();
            for (int i = 0; i < 200 && canvas == null; i++) {
                Thread.sleep(50);
                if (MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null) {
                    Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
                    if (current instanceof GameCanvas) {
                        canvas = (GameCanvas) current;
                    }
                }
            }
            canvas.running = false;
            Thread.sleep(300);
            screen = Image.createImage(240, 320).getGraphics();
        }
        return canvas;
    }

    /** Runs n frames: the update, then a paint into an off-screen image. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.frame();
            canvas.paint(screen);
        }
    }

    /** Presses and releases a key, with a few frames in between and after. */
    static void press(int key) {
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(2);
    }

    /** Holds a key down for n frames. */
    static void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Starts a new game the way the title's New game does and runs its loading screen to the end. */
    static GameScreen newGame() {
        GameScreen.saveSlot = 0;
        canvas.nextState = 0;
        frames(2);
        for (int i = 0; i < 400 && GameScreen.screenState == 15; i++) {
            frames(1);
        }
        return GameScreen.getInstance(canvas);
    }

    /** Back to the title through the canvas, then frames until its intro has ended (phase 2). */
    static MainMenu title() throws Exception {
        canvas.nextState = 1;
        frames(1);
        assertTrue(until(21, 400));
        Field phase = MainMenu.class.getDeclaredField("phase");
        phase.setAccessible(true);
        for (int i = 0; i < 2000 && phase.getInt(MainMenu.instance) != 2; i++) {
            frames(1);
        }
        assertEquals(2, phase.getInt(MainMenu.instance));
        return MainMenu.instance;
    }

    /**
     * A new game on its first map: its captions are read, and an achievement banner (the
     * silver-earned total outlives a game) that holds the map's keys is run out.
     */
    static GameScreen onMap() throws Exception {
        GameScreen g = newGame();
        Field banner = GameScreen.class.getDeclaredField("bannerAchievement");
        banner.setAccessible(true);
        int quiet = 0;
        for (int i = 0; i < 80 && quiet < 2; i++) {
            if (GameScreen.screenState != 2) {
                quiet = 0;
                press(-5);
                frames(5);
            } else if (banner.getByte(g) >= 0) {
                quiet = 0;
                frames(5);
            } else {
                quiet++;
                frames(1);
            }
        }
        assertEquals(2, GameScreen.screenState);
        return g;
    }

    /** Runs frames until the screen state is the one given, at most max frames; true if reached. */
    static boolean until(int state, int max) {
        for (int i = 0; i < max && GameScreen.screenState != state; i++) {
            frames(1);
        }
        return GameScreen.screenState == state;
    }

    /** Presses OK until the screen state is the one given (at most 20 presses); true if reached. */
    static boolean pressUntil(int state) {
        for (int i = 0; i < 20 && GameScreen.screenState != state; i++) {
            press(-5);
            frames(3);
        }
        return GameScreen.screenState == state;
    }

    /** Opens the main menu and confirms the entry at the given row. */
    static void openEntry(int row) {
        press(-6);
        assertEquals(21, GameScreen.screenState);
        frames(6);
        for (int i = 0; i < row; i++) {
            press(-2);
        }
        press(-5);
    }

    /** Answers the confirmation the first OK opened (state 8) with OK, once its fade-in has ended. */
    static void confirm() {
        assertEquals(8, GameScreen.screenState);
        frames(10);
        press(-5);
    }

    /** How many of item id the bag holds, over all its stacks. */
    static int count(int bag, int id) {
        int n = 0;
        Vector v = GameScreen.bags[bag];
        for (int i = 0; i < v.size(); i++) {
            Item2 it = (Item2) v.elementAt(i);
            if (it.id == id) {
                n += it.count;
            }
        }
        return n;
    }

    /**
     * Answers a billing confirm screen as paid (1), which the stand-in itself never does, and
     * hands the display back to the game.
     */
    static void answerPaid(Object dialog) {
        try {
            java.lang.reflect.Field f = a.a.a.a.b.b.class.getDeclaredField("result");
            f.setAccessible(true);
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(canvas);
            ((DialogResult) f.get(dialog)).code = 1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
