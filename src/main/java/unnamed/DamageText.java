package unnamed;

public class DamageText {
}
