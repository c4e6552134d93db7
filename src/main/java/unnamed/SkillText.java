package unnamed;

public class SkillText {
}
