/**
 * Drives blast and ring effects through per-frame calls: grow steps the scale through a table and
 * then fades, fade only dims, and pulse fills a timer and then steps through the pulse scales.
 */
public class Blast {
	float posX, posY, alpha, scale;
	float[] growSteps = { 0.88f, 0.95f, 0.92f, 0.94f, 0.88f, 0.88f, 1.5f, 1.1f,
			0.7f, 0.3f, };
	int frameCount, stepIndex = 0, phase, duration;
	float[] pulseScales = { 0.9f, 1.2f, 1.0f, 1.6f, 0.9f };
	int timer;
	GameCanvas game;
	int stepSize = 0;

	public Blast(){
		posX = -100;
		posY = -100;
	}
	public Blast(GameCanvas game) {
		this.game = game;
	}

	void startBlast(float x, float y, int p) {
		posX = x;
		posY = y;
		frameCount = 0;
		stepIndex = 0;
		alpha = 1;
		phase = p;		
		scale = 1.4f;
	}

	void startRing(float x, float y, int d) {
		posX = x;
		posY = y;
		frameCount = 0;
		stepIndex = 0;
		phase = 0;
		duration = d;
		timer = 0;
		scale = 1.1f;
	}

	void grow() {
		frameCount++;
		if (frameCount % 3 == 0) {
			if (stepIndex <= (growSteps.length - 1)) {
				scale = growSteps[stepIndex];
				stepIndex++;
			}
		}

		// After six steps, from frame 18, alpha falls 0.035 per frame until it drops below 0.3 and
		// the blast is parked at -100.
		if (stepIndex > 5) {
			alpha -= 0.035f;
			if (alpha < 0.3f) {
				posY = -100f;
				posX = -100f;
			}
		}
	}

	void fade() {
		alpha -= 0.025f;
		if (alpha < 0.3f) {
			posY = -100f;
			posX = -100f;
		}
	}

	void pulse() {
		// A duration of 100 gives steps of 5, filling the timer in 20 calls.
		stepSize = duration / 20;
		if (timer < duration)
			timer += stepSize;
		else {
			timer = duration;

			if (phase < (pulseScales.length - 1)) {
				if ((game.logic.frameCounter % 4) == 0) {
					phase++;
					scale = pulseScales[phase];
				}
			} else
				game.scoreMenu++;
		}
	}
}
