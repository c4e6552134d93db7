package unnamed;

public final class UnitTemplate {
  int baseLevel = 0;
  int baseAttack = 0;
  int baseDefense = 0;
  int maxHp = -1;
  int maxMp = -1;
  int gradeCode;
  int rankBonus = 0;
  byte elementType = 0;
  int[][] skillTable = null;
  String displayName = "";
  String description = "";
  boolean isBoss;
  boolean isUnlocked;
  boolean isHidden = false;
}
