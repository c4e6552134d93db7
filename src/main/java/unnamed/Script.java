package unnamed;

public class Script {
}
