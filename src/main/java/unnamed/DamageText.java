package unnamed;

/*
 * A floating number over a fighter (Fighter.damageTexts): value is the hp change, critical and
 * heal pick its colour row, and timer counts the ticks it has shown; BattleScreen drops it at 10.
 */
public class DamageText {
   int value;
   boolean critical;
   boolean heal;
   int timer;

   final void update() {
      this.timer++;
   }
}
