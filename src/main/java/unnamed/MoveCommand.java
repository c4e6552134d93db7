package unnamed;

public class MoveCommand extends Command {
}
