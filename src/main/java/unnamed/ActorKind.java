package unnamed;

/* A map sprite kind: its .ani path and the Animation loaded from it on first use. */
public class ActorKind {
   String path;
   Animation anim;
}
