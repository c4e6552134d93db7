package unnamed;

public class Hotspot extends Command {
}
