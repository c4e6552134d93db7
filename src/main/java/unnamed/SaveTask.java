package unnamed;

public class SaveTask {
}
