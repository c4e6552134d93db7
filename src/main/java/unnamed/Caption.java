package unnamed;

public class Caption extends Command {
}
