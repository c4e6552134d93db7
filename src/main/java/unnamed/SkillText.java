package unnamed;

import java.util.Hashtable;

/*
 * Skill data by id, from the skill table (OptionLoader): one row a skill, {id, name, required
 * level, cost, target mode (0 one, 1 all), effect kind, power, power a level, amount, amount a
 * level, duration, hit chance, role (-1 none), node cap, icon, description}. Values that grow
 * with the skill level add their step for each level above 1.
 */
public class SkillText {
   static Hashtable rows = new Hashtable();

   static String[] row(int id) {
      String[] r = (String[]) rows.get(new Integer(id));
      return r == null ? new String[] {"" + id, "", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "-1", "0", "0", ""} : r;
   }

   static int num(int id, int col) {
      return Integer.parseInt(row(id)[col].trim());
   }

   static String nameOf(int id, GameScreen game) {
      return row(id)[1];
   }

   static String descOf(int id, GameScreen game) {
      return row(id)[15];
   }

   static int levelOf(int id, GameScreen game) {
      return num(id, 2);
   }

   static int costOf(int id, GameScreen game) {
      return num(id, 3);
   }

   static int targetMode(int id, GameScreen game) {
      return num(id, 4);
   }

   static int effectKind(int id, GameScreen game) {
      return num(id, 5);
   }

   static int powerOf(int id, GameScreen game, int level) {
      return num(id, 6) + num(id, 7) * (level - 1);
   }

   static int amountOf(int id, GameScreen game, int level) {
      return num(id, 8) + num(id, 9) * (level - 1);
   }

   static int durationOf(int id, GameScreen game, int level) {
      return num(id, 10);
   }

   static int hitChance(int id, GameScreen game, int level) {
      return num(id, 11);
   }
}
