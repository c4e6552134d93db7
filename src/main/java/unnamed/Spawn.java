package unnamed;

public class Spawn {
}
