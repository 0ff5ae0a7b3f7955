/**
 * Moves a ball each frame by adding gravity to vertical velocity and velocity to position. Until
 * the canvas flags a strike, the ball only falls; after the strike, launch height picks either a
 * flight path or a bouncing path, and sideways swing drift is added.
 */
public class Ball {
	float posX, posY;
	float velX, velY;
	float gravity = -0.00295421f;
	float power;

	boolean airborne;
	boolean bounced;
	boolean hit = false;

	int landings;
	int bounceCount = 0;
	GameCanvas game;

	public Ball(GameCanvas game) {
		this.game = game;
	}

	public void init(float x, float y, float vx, float vy) {
		posX = x;
		posY = y;
		velX = vx;
		velY = vy;
		airborne = false;
		bounced = false;
		hit = false;
		gravity = -0.00295421f;
		bounceCount = 0;
	}

	/**
	 * Zero velocity and zero gravity keep the ball at y -100 on later updates.
	 */
	void deactivate() {
		velX = 0;
		velY = 0;
		gravity = 0;
		bounceCount = 0;
		posY = -100;
	}

	void update() {
		if (game.ballStruck) {
			if (game.launchVelY > 0.045f)// On AIR
			{
				airborne = true;
				if ((posY > 0.75f) || (velY < -0.025f))
					hit = true;
				if (velY < -0.03f) // On Return
					posY = -100f;
				if (power >= 0.45f)
					power -= 0.04f;
				velY += gravity;
				posY = posY + velY;
			}

			if (!airborne)
				if (game.launchVelY <= 0.045f) {
					if (bounced) {
						if (posY > -0.65f)
							{
								// A rebound needs a faster fall after each bounce: with one
								// bounce, velY must be below -0.009.
								if (velY < -0.018f / (1 + bounceCount)) {
									velY = 0.015f;
									bounceCount += 1;
								}
								velY += gravity;
								posY = posY + velY;
								if (bounceCount > 1)
									deactivate();
							}
					} else {
						if (velY <= -0.012f / (1 + bounceCount)) {
							bounceCount += 1;
							velY = 0.022f;
						}

						if (bounceCount > 2)
							deactivate();

						velY += gravity;
						posY = posY + velY;
					}
					if (power >= 0.45f)
						power -= 0.04f;
				}

			if ((game.launchVelX > -0.005f) && (game.launchVelX < 0.005f)) // if
																			// direct
			{
			} else // Swing
			{
				// Drift works against launchVelX, and once velX crosses zero a larger step pushes
				// it back: 0.06 subtracts 0.0012, then adds 0.002.
				velX -= game.launchVelX / 50f;
				if (game.launchVelX > 0) {
					if (velX <= 0)
						velX += game.launchVelX / 30f;
				}
				if (game.launchVelX < 0) {
					if (velX >= 0)
						velX += game.launchVelX / 30f;
				}
			}
			posX = posX + velX;
		} else {
			// For example, posY 0.2 gives power 0.8 × 0.9 = 0.72.
			power = Math.abs(-1f + posY) * 0.9f;
			velY += gravity;
			posX = posX + velX;
			posY = posY + velY;
		}
	}
}
