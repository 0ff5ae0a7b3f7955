/**
 * Sprite state shared by several independent behaviours: launch and update give a falling particle
 * that fades, spawnParticlesAt and advanceFrame play a five-frame sequence, dropAt and swing make
 * a delayed drop with sway, and placeWithAlpha and fadeOut fade a placed object. Every hide moves
 * it to (-100, -100).
 */
public class Particle
{
    float x;
    float y;
    float vx;
    float vy;
    float alpha;
    float sway;
    float swaySpeed;
    int frame;
    int timer;
    boolean done;
    GameCanvas game;
    
    public Particle(final GameCanvas game) {
        this.swaySpeed = 0.06f;
        this.frame = 0;
        this.game = game;
        this.x = -100.0f;
        this.y = -100.0f;
    }
    
    void launch(final float x, final float y, final float vx, final float vy) {
        this.alpha = 1.0f;
        this.x = x;
        this.y = y;
        this.sway = 1.0f;
        this.vx = vx;
        this.vy = vy;
        this.frame = RandomUtil.random.nextInt(7);
    }
    
    void update() {
        this.x += this.vx;
        this.vy -= 0.002043f;
        this.y += this.vy;
        this.alpha -= 0.002f;
        // alpha falls by 0.002 per update from 1.0, so the particle is hidden after about 450
        // updates.
        if (this.alpha < 0.1f) {
            this.y = -100.0f;
            this.x = -100.0f;
            this.vy = 0.0f;
        }
    }
    
    void spawnParticlesAt(final float x, final float y) {
        this.x = x;
        this.y = y;
        this.timer = 0;
        this.frame = 0;
    }
    
    void advanceFrame() {
        ++this.timer;
        if (this.timer % 3 == 0) {
            ++this.frame;
        }
        // frame rises every third call, so after spawnParticlesAt it reaches 5 on the 15th call
        // and the object is hidden with frame back at 0.
        if (this.frame > 4) {
            this.y = -100.0f;
            this.x = -100.0f;
            this.frame = 0;
        }
    }
    
    void dropAt(final float x, final float y) {
        this.x = x;
        this.y = y;
        this.done = false;
    }
    
    void swing() {
        ++this.frame;
        if (this.frame % 2 == 0) {
            ++this.timer;
        }
        // The bounds hold only for timer 19, which lasts two calls because timer rises every
        // second call; each of those calls picks a fresh x.
        if (this.timer < 20 && this.timer > 18) {
            final float[] dropX = { -0.609f, -0.319f, -0.04f, 0.429f, 0.679f };
            this.dropAt(dropX[RandomUtil.random.nextInt(dropX.length)], -1.0f);
        }
        if (this.timer > 50) {
            // From y = -1.0 it takes about 189 steps of 0.005 to pass -0.06 and set done, while
            // sway meanwhile bounces between roughly -10 and 10.
            if (this.y <= -0.06f) {
                this.y += 0.005f;
            }
            else {
                this.done = true;
            }
            this.sway += this.swaySpeed;
            if (this.sway > 10.0f) {
                this.swaySpeed = -0.06f;
            }
            if (this.sway < -10.0f) {
                this.swaySpeed = 0.06f;
            }
        }
    }
    
    void placeWithAlpha(final float x, final float y, final float alpha) {
        this.x = x;
        this.y = y;
        this.alpha = alpha;
    }
    
    void fadeOut() {
        if (this.alpha > 0.2f) {
            this.alpha -= 0.1f;
        }
        else {
            this.y = -100.0f;
            this.x = -100.0f;
        }
    }
}
