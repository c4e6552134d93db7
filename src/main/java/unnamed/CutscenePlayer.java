package unnamed;

/*
 * Plays a cutscene (script type 35): the event group whose id is the scene id, found among the
 * map's units and boxes as a jump (type 37) finds it, once the command that started it has ended.
 */
public final class CutscenePlayer {
    static void start(GameScreen game, int sceneId) {
        game.jump(sceneId, sceneId, GameScreen.pendingCommand, true);
    }
}
