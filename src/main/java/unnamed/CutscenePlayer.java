package unnamed;

public class CutscenePlayer {
}
