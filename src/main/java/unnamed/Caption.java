package unnamed;

/*
 * A text command: a speech line (its speaker turned to the hero when faceSpeaker is set), a
 * caption box with an optional picture, a story page, a key prompt, or a battle tutorial step.
 */
public class Caption extends Command {
    String text;
    Actor speaker;
    int keyCode;
    String imagePath = "";
    int count;
    boolean faceSpeaker;
    boolean showFace;
    boolean showFrame;
    int[] points;
    boolean reject;

    Caption(int type, String text, Actor speaker) {
        super(type);
        this.text = text;
        this.speaker = speaker;
    }

    Caption(int type, String text, int keyCode) {
        super(type);
        this.text = text;
        this.keyCode = keyCode;
    }

    Caption(int type, boolean reject) {
        super(type);
        this.reject = reject;
    }

    Caption(int type, int[] points) {
        super(type);
        this.points = points;
    }
}
