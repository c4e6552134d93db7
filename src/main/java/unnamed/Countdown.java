package unnamed;

public final class Countdown {
    int remaining;
    int elapsed;
    int startValue;
    int decrement;
    int threshold = 0;
    int stepCount;
    int repeatFlag = 0;
    int stepSize = 1;
    int maxSteps = 3;
    int owner;

   public Countdown(GameCanvas cfg,int owner) {
      this.owner = owner;
   }

   final boolean isExpired() {
      this.remaining -= this.decrement;
      return this.remaining < -1 * this.threshold;
   }
}
