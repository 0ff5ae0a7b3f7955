import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the MIDlet opens the canvas and its game thread; logo, splash, then the main menu. */
public class StartTest {

    @Test
    public void startShowsLogoThenSplashThenMainMenu() throws Exception {
        final GameCanvas canvas = Phone.start();
        Phone.waitUntil(() -> Phone.display().getCurrent() == canvas, 10);
        // Longest frame count seen on screens 0 and 2, sampled between two paints.
        final int[] longest = new int[3];
        final int[] screen = new int[1];
        Phone.waitUntil(() -> {
            Phone.run(() -> {
                screen[0] = Phone.screen();
                if (screen[0] < 3)
                    longest[screen[0]] = Math.max(longest[screen[0]], canvas.logic.frameCounter);
            });
            return screen[0] == 3;
        }, 30);
        assertTrue("logo frames " + longest[0], longest[0] >= 70 && longest[0] <= 80);
        assertTrue("splash frames " + longest[2], longest[2] >= 50 && longest[2] <= 60);
        Phone.frames(5);
        assertEquals(3, Phone.screen());
    }
}
