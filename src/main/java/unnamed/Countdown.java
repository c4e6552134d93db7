package unnamed;

/*
 * A weather particle of GameScreen's particles (kind 0 rain, 1 swaying snow or petals, 2 the
 * streaks of the state-97 play): position, size, speed, the camera origin when it was placed,
 * and the sway of kind 1.
 */
public final class Countdown {
    int x;
    int y;
    int originX;
    int speed;
    int size = 0;
    int originY;
    int swing = 0;
    int swingDir = 1;
    int swingMax = 3;
    int kind;

   public Countdown(GameCanvas canvas,int kind) {
      this.kind = kind;
   }

   final boolean isOutOfView() {
      this.x -= this.speed;
      return this.x < -1 * this.size;
   }
}
