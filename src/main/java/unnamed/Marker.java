package unnamed;

// A chest on the map at x, y and what it gives when opened (done = 1 once opened).
public final class Marker {
    int x;
    int y;
    int state;
    Item2[] items;
    int[] counts;
    int gold;
    int hpPercent;
    int mpPercent;
    int expGain;
    int slotId = -1;
    int done;
}
