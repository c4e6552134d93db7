package unnamed;

public class SkillNode {
}
