package unnamed;

public class Unit extends Actor {
}
