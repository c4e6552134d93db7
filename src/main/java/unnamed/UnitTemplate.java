package unnamed;

/*
 * An achievement (阅历): unlocked once the play time, party power and level reach the required
 * values and progress equals goal; it then pays silver and souls (英雄之印), and its reward items
 * {itemId, count} can be claimed once. Rows of the task table's achievement part (OptionLoader).
 */
public final class UnitTemplate {
  int silver = 0;
  int souls = 0;
  int[][] items = null;
  String title = "";
  String description = "";
  int iconIndex;
  boolean unlocked;
  boolean claimed;
  boolean hidden = false;
  int progress;
  int goal;
  long requiredTime;
  int requiredPower;
  int requiredLevel;
}
