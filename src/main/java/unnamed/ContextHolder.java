package unnamed;

public final class ContextHolder {
    // Keeps no state; the screen argument is not used.
    public ContextHolder(GameScreen screen) {
    }
}
