package unnamed;

import javax.microedition.lcdui.Image;

// A tile set image named by the map; the image is loaded on first use.
public final class TileSet {
    String source;
    Image image;
}
