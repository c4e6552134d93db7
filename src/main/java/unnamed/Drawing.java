package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers: images, region and frame drawing, text with colour marks and its wrapping,
 * random numbers, and one-string values kept in RMS.
 * Text marks: '*', '#' and '$' start a colour (red, blue, green), '/' ends it, '&' (or a line
 * feed) breaks the line.
 * RMS value: the record store named by the key holds one record, the string written with
 * DataOutputStream.writeUTF.
 */
public final class Drawing {

    /**
     * Returns image when it is already loaded, else the PNG at path (null when missing).
     */
    static Image loadImage(Image image, String path) {
        if (image == null) {
            try {
                image = Image.createImage(path);
            } catch (Exception e) {
                System.out.println(e + " " + path);
            }
        }
        return image;
    }

    /**
     * Draws the w x h region at (sx, sy) of img with a Sprite transform, cut to the image.
     */
    static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (w > 0 && h > 0 && sx >= 0 && sy >= 0) {
            g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
        }
    }

    /**
     * Draws frame i of img, cut into fw x fh frames row by row.
     */
    static void drawFrame(Graphics g, Image img, int x, int y, int fw, int fh, int i) {
        if (img != null) {
            int cols = Math.max(1, img.getWidth() / fw);
            drawRegion(g, img, i % cols * fw, i / cols * fh, fw, fh, 0, x, y, 0);
        }
    }

    /**
     * The Sprite transform that mirrors a tile as its flags ask.
     */
    static byte flipOf(boolean flipH, boolean flipV) {
        return (byte) (flipH ? (flipV ? 3 : 2) : (flipV ? 1 : 0));
    }

    /**
     * Whether a sprite drawn for this facing is mirrored: art faces left, facing 1 is right.
     */
    static boolean transformFor(int facing) {
        return facing == 1;
    }

    /**
     * Draws one line, switching colour at its marks; '/' goes back to the caller's colour.
     */
    static void drawText(Graphics g, String s, int x, int y, int anchor, Font font) {
        int color = g.getColor();
        g.setFont(font);
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : '/';
            if (c == '*' || c == '#' || c == '$' || c == '/') {
                String part = s.substring(start, i);
                g.drawString(part, x, y, anchor);
                x += font.stringWidth(part);
                g.setColor(c == '*' ? 0xFF0000 : c == '#' ? 0x0000FF : c == '$' ? 0x008000 : color);
                start = i + 1;
            }
        }
        g.setColor(color);
    }

    /**
     * Draws s in colour (r, gr, b) over a 1-pixel outline in colour (or, og, ob).
     */
    static void drawColoredText(Graphics g, String s, int x, int y, int r, int gr, int b, int or, int og, int ob, Font font, int anchor) {
        int color = g.getColor();
        g.setFont(font);
        g.setColor(or, og, ob);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(r, gr, b);
        g.drawString(s, x, y, anchor);
        g.setColor(color);
    }

    /**
     * Cuts text into lines no wider than width pixels, at '&', line feeds and where the width is
     * reached. A character above 255 counts charWidth (the width of one full-width character)
     * when that is positive; others count their font width and the marks nothing. A colour open
     * at a cut is opened again at the start of the next line.
     */
    static String[] wrapText(String text, int width, int charWidth) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        char mark = 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int cw = c > 255 && charWidth > 0 ? charWidth : GameCanvas.font.charWidth(c);
            boolean isMark = c == '*' || c == '#' || c == '$' || c == '/';
            if (c == '&' || c == '\n' || !isMark && c != '\r' && w > 0 && w + cw > width) {
                lines.addElement(line.toString());
                line.setLength(0);
                if (mark != 0) {
                    line.append(mark);
                }
                w = 0;
                if (c == '&' || c == '\n') {
                    continue;
                }
            }
            if (c == '\r') {
                continue;
            }
            if (isMark) {
                mark = c == '/' ? 0 : c;
            } else {
                w += cw;
            }
            line.append(c);
        }
        if (line.length() > 0 || lines.size() == 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * A number from 0 to n - 1 (0 when n is not positive).
     */
    static int randomInt(Random random, int n) {
        return n > 0 ? random.nextInt(n) : 0;
    }

    /**
     * The string kept under key, or null when there is none.
     */
    static String readRecord(String key) {
        try {
            RecordStore store = RecordStore.openRecordStore(key, false);
            String value = null;
            if (store.getNumRecords() > 0) {
                value = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
            }
            store.closeRecordStore();
            return value;
        } catch (Exception e) {
            return null;
        }
    }

    static void writeRecord(String key, String value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(value);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(key, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e + " " + key);
        }
    }
}
