public class JumpAnimation {
	float posX, posY, batAngle = 0;
	GameCanvas game;
	int frame = 0;
	float velocity;
	boolean playing;
	
	public JumpAnimation(GameCanvas game) {		
		this.game = game;
	}
	
	public void place(float posX, float posY){
		this.posX = posX;
		this.posY = posY;
		frame = 0;
		playing = false;
		velocity = 0;
	}
	
	void animate(){
		// Every second frame it steps through batsmanSwing.length frames, then stops and rewinds.
		if (playing && (game.logic.frameCounter % 2) == 0){			
				if(frame < (game.batsmanSwing.length-1))
					frame ++;
				else{
					playing = false;
					frame = 0;
				}
			}			
		if((game.logic.frameCounter % 2) == 0){
			if(frame<3){
				batAngle = -30;
				velocity = 0;
			}
			else{
				// batAngle holds -30 for three frames, then climbs 9, 18, 27… until past 120.
				if (batAngle <= 120){
					velocity += 1;
					batAngle += velocity * 9;
				}		
				
			}
		}
	}
}
