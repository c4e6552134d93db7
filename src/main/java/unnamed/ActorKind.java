package unnamed;

public class ActorKind {
}
