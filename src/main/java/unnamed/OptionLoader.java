package unnamed;

public class OptionLoader {
}
