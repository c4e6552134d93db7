package unnamed;

public class MenuView {
}
