package unnamed;

public class TileMap {
}
