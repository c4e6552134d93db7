package unnamed;

/*
 * A status on a fighter (Fighter.effects), or the effect one skill hit carries: type is the
 * effect kind, skillId and slot the skill and the level it comes from, amount its strength,
 * flatAmount the hp change it makes, duration the turns left (left-row effects at 500 never run
 * out), hit whether its chance landed; special is set for kinds 34 and 42.
 */
public class StatusEffect {
   int type;
   int skillId;
   int slot;
   int amount;
   int flatAmount;
   int duration;
   boolean hit;
   boolean special;
}
