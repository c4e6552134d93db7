package unnamed;

public interface Screen {
}
