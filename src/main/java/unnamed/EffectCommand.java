package unnamed;

public class EffectCommand extends Command {
}
