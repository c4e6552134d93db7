package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/*
 * A party member or an enemy: level, experience, hp, energy (the inner force a skill costs), the
 * stats, learned skills {id, level}, equipment slots, status effects and the battle pose.
 * The templates come from the party and enemy tables (OptionLoader): one row a kind, {kind, name,
 * battle .ani, portrait .ani, base kind, hp, energy, attack, magic, defense, magicDef, dodge, crit,
 * skills "id:level,...", slot types "t,t,..." (GameScreen.findItemsByLevel), drops "itemId:chance,..."}. Base stats grow by a
 * tenth a level; equipment adds Item2.getStats in the same order.
 * Battle poses (state): 0 idle, 1 attack, 6 skill (view drawn on top), 7 hit, 8 down, 10 victory.
 */
public class Fighter {
   static GameScreen game;
   static Hashtable templates = new Hashtable();
   static Hashtable sprites = new Hashtable();
   static Animation portrait;
   static int portraitKind = -1;
   static Animation hitAnim;
   static int[] slotBags = new int[0];
   static int maxLevel = 99;
   static boolean unlimitedLevel;
   static int attackCooldown;
   static int[] transition = new int[3];
   static PairTable[] pairTables = new PairTable[0];

   int kind;
   String nickname;
   int level = 1;
   int exp;
   int nextExp;
   boolean forceLevel;
   int hp, maxHp, energy, maxEnergy, attack, magic, defense, magicDef, dodge, crit, power;
   int[][] skills = new int[0][];
   int skillCount;
   boolean skillsLocked;
   Item2[] equipment;
   int[] slotTypes;
   Vector effects = new Vector();
   Vector damageTexts = new Vector();
   Vector actions;
   int[] affection = new int[2];
   int[] counters = new int[2];
   boolean alive = true;
   boolean available = true;
   boolean selected;
   boolean acted;
   boolean ready;
   boolean redraw;
   int shownHp, targetHp;
   int actionCount;
   int guardTurns;
   int gauge;
   int side;
   int state;
   int animRow, animFrame, spriteTick;
   int posX, posY, width, height;
   View view;

   /** a skill or hit animation shown over a unit while it is in state 6 */
   static final class View {
      Animation anim;
      int x, y, frame;

      final void draw(Graphics g) {
         if (anim != null) Animation.draw(anim, g, x, y, 0, frame, false);
      }

      final void release() {
         anim = null;
      }
   }

   /** a list of "a&b" pairs set by a script (GameScreen setPairTable) */
   static final class PairTable {
      int[][] pairs;
   }

   public Fighter(GameScreen owner, int kind) {
      game = owner;
      this.kind = kind;
      String[] t = template(kind);
      slotTypes = t == null ? new int[0] : ints(t[14]);
      equipment = new Item2[slotTypes.length];
      int[] s = t == null ? new int[0] : ints(t[13]);
      skills = new int[Math.max(4, s.length / 2)][];
      for (int i = 0; i < skills.length; i++) skills[i] = new int[] {-1, 0};
      for (int i = 0; i + 1 < s.length; i += 2) grant(this, s[i], s[i + 1]);
      recalculate(this);
      hp = maxHp;
      energy = maxEnergy;
   }

   static String[] template(int kind) {
      return (String[]) templates.get(new Integer(kind));
   }

   /** "1,2:3,4" -> {1,2,3,4}; "" -> {} */
   static int[] ints(String s) {
      Vector v = new Vector();
      int start = 0;
      for (int i = 0; i <= s.length(); i++) {
         if (i == s.length() || s.charAt(i) == ',' || s.charAt(i) == ':') {
            if (i > start) v.addElement(new Integer(Integer.parseInt(s.substring(start, i).trim())));
            start = i + 1;
         }
      }
      int[] r = new int[v.size()];
      for (int i = 0; i < r.length; i++) r[i] = ((Integer) v.elementAt(i)).intValue();
      return r;
   }

   static String nameOf(int kind) {
      String[] t = template(kind);
      return t == null ? "" : t[1];
   }

   static int baseKind(int kind) {
      String[] t = template(kind);
      return t == null ? kind : Integer.parseInt(t[4]);
   }

   static int[][] dropTable(int kind) {
      String[] t = template(kind);
      int[] d = t == null || t.length < 16 ? new int[0] : ints(t[15]);
      int[][] r = new int[d.length / 2][];
      for (int i = 0; i < r.length; i++) r[i] = new int[] {d[2 * i], d[2 * i + 1]};
      return r;
   }

   /** the battle animation of a kind, loaded once */
   static Animation animationFor(int kind, GameScreen owner) {
      Animation a = (Animation) sprites.get(new Integer(kind));
      if (a == null) {
         String[] t = template(kind);
         a = new Animation(t == null ? "/attack/mie.ani" : t[2]);
         sprites.put(new Integer(kind), a);
      }
      return a;
   }

   static void loadSprite(int kind) {
      animationFor(kind, game);
   }

   static Animation loadPortrait(int kind, GameScreen owner) {
      if (portrait == null || portraitKind != kind) {
         String[] t = template(kind);
         portrait = new Animation(t == null ? "/attack/mie.ani" : t[3]);
         portraitKind = kind;
      }
      return portrait;
   }

   /** the shared hit animation and the sprites of every unit in the battle */
   static void loadShared(GameScreen owner) {
      if (hitAnim == null) hitAnim = new Animation("/attack/daji.ani");
      for (int i = 0; i < owner.partyMembers.length; i++)
         if (owner.partyMembers[i] != null) loadSprite(owner.partyMembers[i].kind);
      for (int i = 0; i < owner.enemies.length; i++)
         if (owner.enemies[i] != null) loadSprite(owner.enemies[i].kind);
   }

   static void releaseAll(GameScreen owner) {
      sprites = new Hashtable();
      portrait = null;
      portraitKind = -1;
      hitAnim = null;
   }

   static void drawMember(Fighter f, Graphics g, Animation anim, int x, int y, int side) {
      if (f.animRow >= anim.frames.length) f.animRow = 0;
      if (f.animFrame >= anim.frames[f.animRow].length) f.animFrame = 0;
      Animation.draw(anim, g, x, y, f.animRow, f.animFrame, side < 0);
   }

   /** stats from the template and level, then equipment */
   static void recalculate(Fighter f) {
      String[] t = template(f.kind);
      int[] st = new int[8];
      for (int i = 0; i < 8; i++) st[i] = t == null ? 10 : Integer.parseInt(t[5 + i]) * (9 + f.level) / 10;
      for (int i = 0; i < f.equipment.length; i++) {
         if (f.equipment[i] != null) {
            int[] add = Item2.getStats(f.equipment[i], f.equipment[i].id, game);
            for (int j = 0; j < 8 && j < add.length; j++) st[j] += add[j];
         }
      }
      f.maxHp = st[0];
      f.maxEnergy = st[1];
      f.attack = st[2];
      f.magic = st[3];
      f.defense = st[4];
      f.magicDef = st[5];
      f.dodge = st[6];
      f.crit = st[7];
      f.power = st[2] + st[3] + st[4] + st[5] + f.level * 10;
      f.nextExp = 50 * f.level * (f.level + 1);
      if (f.hp > f.maxHp) f.hp = f.maxHp;
      if (f.energy > f.maxEnergy) f.energy = f.maxEnergy;
      f.skillCount = countSkills(f);
   }

   static void setLevel(Fighter f, int level, boolean keepExp) {
      f.level = level;
      if (!keepExp) f.exp = level <= 1 ? 0 : 50 * (level - 1) * level;
      recalculate(f);
      f.hp = f.maxHp;
      f.energy = f.maxEnergy;
   }

   static void levelUp(Fighter f) {
      f.level++;
      recalculate(f);
   }

   static void recover(Fighter f) {
      f.alive = true;
      f.hp = f.maxHp;
      f.energy = f.maxEnergy;
   }

   static int countSkills(Fighter f) {
      int n = 0;
      for (int i = 0; i < f.skills.length; i++) if (f.skills[i][0] != -1) n++;
      return n;
   }

   static boolean hasSkill(Fighter f, int skillId) {
      for (int i = 0; i < f.skills.length; i++) if (f.skills[i][0] == skillId) return true;
      return false;
   }

   /** learns a skill at a level into the first free row; false when known or no row is free */
   static boolean grant(Fighter f, int skillId, int level) {
      if (hasSkill(f, skillId)) return false;
      for (int i = 0; i < f.skills.length; i++) {
         if (f.skills[i][0] == -1) {
            f.skills[i][0] = skillId;
            f.skills[i][1] = level;
            f.skillCount = countSkills(f);
            return true;
         }
      }
      return false;
   }

   static void revoke(Fighter f, int skillId) {
      for (int i = 0; i < f.skills.length; i++) {
         if (f.skills[i][0] == skillId) f.skills[i][0] = -1;
      }
      f.skillCount = countSkills(f);
   }

   static void upgradeSkill(Fighter f, int skillId) {
      for (int i = 0; i < f.skills.length; i++) if (f.skills[i][0] == skillId) f.skills[i][1]++;
   }

   /** the slot whose type is the item's (Item2 level); -2 when several slots take it, -1 when none */
   static int indexFor(Item2 item, int bag) {
      int found = -1;
      for (int i = 0; i < slotBags.length; i++) {
         if (slotBags[i] == Item2.proto(item.id).level) {
            if (found != -1) return -2;
            found = i;
         }
      }
      return found;
   }

   /** whether an item of this bag may be worn by a member of the given base kind */
   static boolean fits(Item2 item, int bag, int kind) {
      int owner = Item2.ownerKind(item.id, game);
      return owner < 0 || owner == kind;
   }

   static boolean hasEffect(Fighter f, int type) {
      return findEffect(f, type) != null;
   }

   static StatusEffect findEffect(Fighter f, int type) {
      for (int i = 0; i < f.effects.size(); i++) {
         StatusEffect e = (StatusEffect) f.effects.elementAt(i);
         if (e.type == type) return e;
      }
      return null;
   }

   static int effectLevel(Fighter f, int type) {
      StatusEffect e = findEffect(f, type);
      return e == null ? 0 : e.slot;
   }

   static void addEffect(Fighter f, StatusEffect e) {
      removeEffect(f, e.type);
      f.effects.addElement(e);
   }

   static void removeEffect(Fighter f, int type) {
      StatusEffect e = findEffect(f, type);
      if (e != null) f.effects.removeElement(e);
   }

   static void adjustHp(Fighter f, int delta) {
      f.hp += delta;
      if (f.hp > f.maxHp) f.hp = f.maxHp;
      if (f.hp <= 0) {
         f.hp = 0;
         f.alive = false;
      } else {
         f.alive = true;
      }
   }

   /** a floating number on the unit, the hp change, and the unit's hit pose (also when it falls:
    *  BattleScreen's turn waits for a fallen target to be back in pose 0) */
   static void hit(Fighter f, int value, boolean critical, boolean heal) {
      DamageText t = new DamageText();
      t.value = value;
      t.critical = critical;
      t.heal = heal;
      f.damageTexts.addElement(t);
      adjustHp(f, value);
      if (!f.alive || value < 0) setAction(f, 7);
   }

   static void setAction(Fighter f, int state) {
      f.state = state;
      f.animRow = state == 1 ? 1 : state == 6 ? 2 : state == 7 || state == 8 ? 3 : 0;
      f.animFrame = 0;
      f.spriteTick = 0;
   }

   /** a unit enters the field, in a new battle and again at each round's start (BattleScreen turn
    *  8): its turn is left as it is, a row's turns are given back when the row is done (unlockUnits) */
   static void enterBattle(Fighter f) {
      f.damageTexts.removeAllElements();
      setAction(f, f.alive ? 0 : 8);
   }

   static void prepareMembers(Fighter[] row) {
      for (int i = 0; i < row.length; i++) if (row[i] != null && row[i].alive) setAction(row[i], 10);
   }

   /** one update of a unit's pose: attack, skill and hit poses play once, then the unit idles */
   static void tickUnit(Fighter f) {
      f.spriteTick++;
      if (f.view != null) f.view.frame++;
      if (f.state != 1 && f.state != 6 && f.state != 7) return;
      Animation a = animationFor(f.kind, game);
      int frames = f.animRow < a.frames.length ? a.frames[f.animRow].length : 1;
      if (f.spriteTick % 2 == 0) f.animFrame++;
      if (f.animFrame >= frames && f.spriteTick >= 8) {
         f.view = null;
         setAction(f, 0);
      } else if (f.animFrame >= frames) {
         f.animFrame = frames - 1;
      }
   }

   static Fighter targetOf(int side) {
      return side == -1 ? game.currentTarget : game.currentHero;
   }

   static void applyAttack(Fighter actor, int amount, boolean critical, int side, boolean isDamage) {
      Fighter target = targetOf(side);
      setAction(actor, 1);
      if (target == null) return;
      hit(target, amount, critical, !isDamage);
      if (critical) {
         transition[0] = 1;
         transition[1] = target.posX;
         transition[2] = target.posY;
      }
   }

   static void applySkillAction(Fighter actor, int skillId, StatusEffect[] effects, int level, Fighter[] targets,
         int side, boolean critical, boolean isDamage) {
      setAction(actor, 6);
      for (int i = 0; i < targets.length; i++) {
         StatusEffect e = effects == null || effects.length == 0 ? null : effects[Math.min(i, effects.length - 1)];
         if (targets[i] == null || e == null) continue;
         if (e.flatAmount != 0) hit(targets[i], e.flatAmount, critical, !isDamage);
         if (e.duration > 0) addEffect(targets[i], e);
      }
      if (hitAnim != null && targets.length > 0 && targets[0] != null) {
         actor.view = new View();
         actor.view.anim = hitAnim;
         actor.view.x = targets[0].posX;
         actor.view.y = targets[0].posY;
      }
   }

   static void applyRetreat(Fighter actor, int side) {
      setAction(actor, 0);
   }

   static void applyRevive(Fighter actor, int side) {
      Fighter target = targetOf(side);
      setAction(actor, 1);
      if (target != null && !target.alive) {
         target.hp = 1;
         target.alive = true;
         setAction(target, 0);
      }
   }

   /** the item was applied by Item2.use when chosen; this shows its numbers on game.members */
   static void applyItemResult(Fighter actor, int[] amounts, boolean critical, int side, boolean isDamage) {
      setAction(actor, 1);
      for (int i = 0; game.members != null && i < game.members.length && i < amounts.length; i++) {
         if (game.members[i] == null) continue;
         DamageText t = new DamageText();
         t.value = amounts[i];
         t.critical = critical;
         t.heal = !isDamage;
         game.members[i].damageTexts.addElement(t);
      }
   }

   /** a fleeing unit leaves its row */
   static void applyRemove(Fighter actor) {
      for (int i = 0; i < game.enemies.length; i++) if (game.enemies[i] == actor) game.enemies[i] = null;
      for (int i = 0; i < game.partyMembers.length; i++) if (game.partyMembers[i] == actor) game.partyMembers[i] = null;
      actor.alive = false;
   }

   static void playHitEffect() {
      if (game.currentTarget == null) return;
      transition[0] = 1;
      transition[1] = game.currentTarget.posX;
      transition[2] = game.currentTarget.posY;
   }

   /** after a battle: effects, numbers, queued actions and the pose are cleared */
   static void reset(Fighter f) {
      f.effects.removeAllElements();
      f.damageTexts.removeAllElements();
      f.actions = null;
      f.view = null;
      f.acted = false;
      f.guardTurns = 0;
      // a member lifted to 1 hp after a lost battle (GameScreen update, state 32) fights again
      f.alive = f.hp > 0;
      setAction(f, 0);
      recalculate(f);
   }

   /** a revive that was declined: the member stays down */
   static void release(Fighter f) {
      f.hp = 0;
      f.alive = false;
      setAction(f, 8);
   }
}
