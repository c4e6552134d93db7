package unnamed;

// One object of a map's last layer: the tile sprite drawn at a cell.
public final class Placement {
    TileSprite item;
    int col;
    int row;
}
