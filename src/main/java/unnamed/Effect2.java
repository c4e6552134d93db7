package unnamed;

public class Effect2 extends Command {
}
