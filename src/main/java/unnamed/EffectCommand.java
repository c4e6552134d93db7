package unnamed;

/*
 * The effect command (type 7); its handler reads no arguments.
 */
public class EffectCommand extends Command {
    EffectCommand(int type) {
        super(type);
    }
}
