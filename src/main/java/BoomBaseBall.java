/*
 * Starts the game: the first startApp shows a new canvas and runs it on its own thread. Pausing
 * stops sounds when RandomUtil.selectedIndex is 5 and sets it to 10.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BoomBaseBall extends MIDlet {
	static GameCanvas canvas;
	public boolean started;

	public void startApp() {
		try {
			if (!started) {
				canvas = new GameCanvas(this);
				Display.getDisplay(this).setCurrent(canvas);
				new Thread(canvas).start();
				started = true;
			}

		} catch (Exception e) {
		}
	}

	protected void pauseApp() {
		try {
			if (RandomUtil.selectedIndex == 5) {
				RandomUtil.selectedIndex = 10;
				canvas.stopSounds();
			}
			System.out.println("In Pauseeeee");
		} catch (Exception e) {
		}

	}

	protected void destroyApp(boolean unconditional) {
	}
}
