package unnamed;

public class DialogResult {
}
