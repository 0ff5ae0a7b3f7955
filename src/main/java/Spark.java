/**
 * A spark effect: spawn gives full alpha and a random kind from 0 to 3, playing sound 1 when x
 * lies within ±1. Update fades the spark after 50 frames and then parks it at -100.
 */
public class Spark {
	GameCanvas game;
	float posX, posY;
	float alpha;
	int kind, age;

	public Spark(GameCanvas game) {
		this.game = game;
	}

	void configure(float x, float y,int k) {
		posX = x;
		posY = y;	
		kind = k;
	}

	void spawn(float x, float y) {
		posX = x;
		posY = y;		
		alpha = 1;
		kind = RandomUtil.random.nextInt(4);
		if ((posX > -1.0f) && (posX < 1.0f))
			game.playSound(1);
		age = 0;
	}

	void update() {
		age++;
		if (age > 50)
			alpha -= 0.05f;
		if (alpha < 0.2f) {
			posY = -100f;
			posX = -100f;
			age = 0;
		}
	}
}
