package unnamed;

public class Fighter {
}
