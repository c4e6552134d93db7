package unnamed;

public class Box extends Actor {
}
