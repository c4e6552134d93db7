package unnamed;

public class Effect {
}
