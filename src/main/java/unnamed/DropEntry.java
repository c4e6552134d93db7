package unnamed;

/*
 * A weighted row of the encounter table (GameScreen.spawnTable) that rollEnemies picks enemies
 * from: weight is its share of a roll out of 100, and the unit is built by createUnit from
 * unitType, the skills it learns (null for none) and the item it holds (-1 for none).
 */
public class DropEntry {
   int weight;
   int unitType;
   int[] skills;
   int itemId = -1;
}
