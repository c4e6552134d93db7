package unnamed;

public class DropEntry {
}
