package unnamed;

/* A node of a role's skill tree: the skill it raises, its level and cap, name, text and icon. */
public class SkillNode {
   int skillId;
   int level;
   int maxLevel;
   String name;
   String description;
   int iconIndex;
}
