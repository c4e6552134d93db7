package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * The travel screen (state 72): lists the places the hero has seen (GameScreen.flags) and loads
 * the map of the one chosen, the hero at its centre. stages holds the place names (filled with
 * the game tables); a place's index is its map number.
 */
public class Resources {
    static String[] stages = new String[0];
    static Resources active;
    // the battle backdrop; null lets BattleScreen tile its own
    static Image background;
    private GameScreen game;
    private Command command;
    private int cursor;
    private int fromMap;
    private int delay;
    private int returnState;

    // Mode 0 opens the screen on stage, mode 1 travels there at once. A delay other than -1 comes
    // from a script: keys wait that many frames, and leaving ends the pending command.
    static void begin(GameScreen game, int stage, int map, int mode, int delay, int returnState) {
        active = new Resources();
        active.game = game;
        active.command = delay == -1 ? null : GameScreen.pendingCommand;
        active.cursor = stage;
        active.fromMap = map;
        active.delay = delay;
        active.returnState = returnState;
        if (mode == 1)
            active.travel(stage, -99, -99, 2);
        else
            GameScreen.screenState = 72;
    }

    static int findMapIndex(String name) {
        for (int i = 0; i < stages.length; i++)
            if (stages[i].equals(name))
                return i;
        return -1;
    }

    void setChoice(int choice) {
        cursor = choice;
    }

    void update() {
        if (delay > 0)
            delay--;
    }

    void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setFont(GameCanvas.font);
        for (int i = 0, row = 0; i < stages.length; i++) {
            if (GameScreen.flags[i] || i == cursor) {
                g.setColor(i == cursor ? 0xffff00 : 0xffffff);
                g.drawString(stages[i], GameCanvas.screenWidth / 2, 20 + row++ * GameCanvas.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    // Up and down move over the places seen, OK travels, -7 goes back to where the hero stood.
    void handleKey(int key) {
        if (delay > 0)
            return;
        if (key == -1 || key == 50 || key == -2 || key == 56) {
            int step = key == -1 || key == 50 ? -1 : 1;
            for (int i = cursor + step; i >= 0 && i < stages.length; i += step) {
                if (GameScreen.flags[i]) {
                    cursor = i;
                    break;
                }
            }
        } else if (key == -5 || key == 53) {
            travel(cursor, -99, -99, 2);
        } else if (key == -7) {
            travel(fromMap, game.mapX, game.mapY, game.hero.direction);
        }
    }

    // Closes the screen (GameScreen quitting to the title).
    void release() {
        active = null;
    }

    private void travel(int map, int x, int y, int direction) {
        game.loadMap(map, x, y, direction);
        active = null;
        game.hero.x = game.mapX;
        game.hero.y = game.mapY;
        GameScreen.screenState = returnState;
        if (command != null) {
            GameScreen.releaseDialog(command);
            game.continueSteps();
        }
    }
}
