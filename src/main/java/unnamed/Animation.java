package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * A sprite animation read from a .ani file: sequences of frames cut from one sheet image.
 * The .ani file is plain text, tokens parted by spaces or line breaks:
 *   the sheet image path (e.g. /attack/mie.png),
 *   the number of sequences,
 *   per sequence: its number of frames, then per frame seven integers
 *     sx sy w h   the frame's rectangle on the sheet,
 *     ox oy       the offset of its top-left corner from the point it is drawn at,
 *     ticks       how many ticks it is shown.
 * A frame drawn flipped is mirrored about that point. A missing or broken file gives one sequence
 * of one blank frame; a missing sheet draws nothing. A sequence or frame the file lacks is blank
 * and a sequence it lacks counts one frame.
 */
public class Animation {
    // the sheet image path the file names ("" when the file is missing)
    String path = "";
    Image image;
    // the sheet could not be loaded: it is not tried again
    private boolean missing;
    // frames[seq][frame] = {sx, sy, w, h, ox, oy, ticks}
    int[][][] frames;

    Animation(String file) {
        try {
            InputStream in = getClass().getResourceAsStream(file);
            path = token(in);
            frames = new int[Integer.parseInt(token(in))][][];
            for (int s = 0; s < frames.length; s++) {
                frames[s] = new int[Integer.parseInt(token(in))][7];
                for (int f = 0; f < frames[s].length; f++) {
                    for (int i = 0; i < 7; i++) {
                        frames[s][f][i] = Integer.parseInt(token(in));
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println(e + " " + file);
            frames = new int[][][] {{{0, 0, 0, 0, 0, 0, 1}}};
        }
    }

    private static String token(InputStream in) throws java.io.IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && (c > ' ' || sb.length() == 0)) {
            if (c > ' ') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static int[] frame(Animation a, int seq, int frame) {
        if (seq >= 0 && seq < a.frames.length && frame >= 0 && frame < a.frames[seq].length) {
            return a.frames[seq][frame];
        }
        return new int[] {0, 0, 0, 0, 0, 0, 1};
    }

    /** Draws frame of sequence seq at (x, y), mirrored when flip; the sheet is loaded on first use. */
    static void draw(Animation a, Graphics g, int x, int y, int seq, int frame, boolean flip) {
        int[] f = frame(a, seq, frame);
        if (a.image == null && !a.missing) {
            a.image = Drawing.loadImage(null, a.path);
            a.missing = a.image == null;
        }
        Drawing.drawRegion(g, a.image, f[0], f[1], f[2], f[3], flip ? Sprite.TRANS_MIRROR : 0,
                flip ? x - f[4] - f[2] : x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }

    static int frameCount(Animation a, int seq) {
        return seq >= 0 && seq < a.frames.length ? a.frames[seq].length : 1;
    }

    /** Ticks the frame is shown. */
    static int frameDuration(Animation a, int seq, int frame) {
        return frame(a, seq, frame)[6];
    }

    /** {w, h} of the frame. */
    static int[] frameSize(Animation a, int seq, int frame) {
        int[] f = frame(a, seq, frame);
        return new int[] {f[2], f[3]};
    }

    /** The frame's box relative to the point it is drawn at (not flipped). */
    static Rect boundsOf(Animation a, int seq, int frame) {
        int[] f = frame(a, seq, frame);
        return new Rect(f[4], f[5], f[2], f[3]);
    }

    /** Drops the sheet image; a later draw loads it again. A null (already released) is passed over. */
    static void release(Animation a) {
        if (a != null) a.image = null;
    }
}
