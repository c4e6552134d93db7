package unnamed;

public class TileSet {
}
