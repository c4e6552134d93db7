package unnamed;

/*
 * One queued battle action in GameScreen.buffs, resolved in order by BattleScreen.update: type 1
 * attack, 6 skill, 7 swap in a reserve unit, 10 revive, 11 item, 13 the enemy's heal rule. side
 * -1 is a left-row actor and 1 a right-row one. skillId and slot (the skill level) are -1 when no
 * skill is used. target is the reserve unit a swap brings in, so findUsableUnit skips it.
 */
public class Action {
   int type;
   int side;
   Fighter actor;
   Fighter[] targets;
   Fighter target;
   int skillId;
   int slot;
   int amount;
   int[] amounts;
   StatusEffect[] effects;
   boolean didHit;
   boolean isDamage;
}
