package unnamed;

public class KindEntry {
}
