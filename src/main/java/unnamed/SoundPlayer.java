package unnamed;

/**
 * Music player. It keeps the chosen track and volume (0 to 100, GameScreen.volume). No sound
 * files exist, so play and stop only keep the playing flag and nothing is heard.
 */
public class SoundPlayer {
    // Track number as the callers choose it (0 map, 2 battle, 3 title); -1 keeps the one before.
    int track = -1;
    byte volume;
    boolean playing;

    void selectTrack(int track) {
        if (track >= 0) {
            this.track = track;
        }
    }

    void setVolume(byte volume) {
        this.volume = volume;
    }

    void play() {
        playing = true;
    }

    void stop() {
        playing = false;
    }
}
