package unnamed;

// A unit placed on the map: its script id and its position in pixels.
public final class Spawn {
    int spawnId;
    int tileX;
    int tileY;
}
