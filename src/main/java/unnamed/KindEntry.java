package unnamed;

/* A character or card definition: id, name, rank, the ActorKind of its map sprite, portrait path. */
public class KindEntry {
   int id;
   String name;
   int rank;
   short kindIndex;
   String path;
}
