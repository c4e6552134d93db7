package unnamed;

// A trigger or exit zone: a width x height area at x, y that fires for the hero facing facing ("all" or a digit).
public class Box extends Actor {
    int width;
    int height;
    String facing = "all";
}
