package unnamed;

// An object drawn from a tile set image: the source rectangle and its flips.
public final class TileSprite {
    int tileSetId;
    int srcX;
    int srcY;
    int width;
    int height;
    boolean flipH;
    boolean flipV;
}
