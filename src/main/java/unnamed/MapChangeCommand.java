package unnamed;

public class MapChangeCommand extends Command {
}
