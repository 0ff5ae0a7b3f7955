/**
 * Steps the bowler animation: spawnAt or reset rewind it, and each advance moves one frame every
 * second call, capped at the last bowlerFrames index. When the frame becomes 8 it sets done,
 * relaunches game.bonus and spends one ballsRemaining.
 */
public class Animator {
   float x, y;
   boolean done = false;
   int tick, frame = 0;
   GameCanvas game;

   public Animator(GameCanvas parent) {
      game = parent;
   }

   public void spawnAt(float cx, float cy) {
      this.x = cx;
      this.y = cy;
      done = false;
      frame = 0;
      tick = 0;
   }

   void advance() {
      tick++;
      if (tick % 2 == 0) {
         if (frame < game.bowlerFrames.length - 1) {
            frame++;
         }
         if (frame == 8) {
            done = true;
            game.bonus.init(-0.024f, -0.489f, 0, 0.015f);
            game.ballsRemaining--;
         }
      }
   }

   void reset() {
      tick = 0;
      frame = 0;
      done = false;
   }
}
