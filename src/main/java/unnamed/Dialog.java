package unnamed;

public class Dialog extends Command {
}
