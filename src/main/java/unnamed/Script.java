package unnamed;

// A map script: its id and its entries; entry 0 holds "sprite,trigger" and a direction name.
public final class Script {
    int id;
    Entry[] entries;

    static final class Entry {
        String argsText;
        String direction;
    }
}
