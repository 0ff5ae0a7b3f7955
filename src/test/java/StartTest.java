import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 1: the MIDlet opens the canvas and its game thread; logo, splash, then the main menu.
 * Job 11: the total score saved at the end of a round is loaded by the next start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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

    @Test
    public void totalScoreLastsToTheNextStart() throws Exception {
        final GameCanvas canvas = Phone.start();
        Phone.play();
        Phone.run(() -> {
            canvas.scoreBonus1 = 3000;
            canvas.scoreBonus2 = 500;
            JobsTest.lastBallSettles(canvas);
        });
        Phone.frames(2);
        assertEquals(3500, canvas.totalScore);
        // The phone starts the MIDlet anew: a new canvas, which loads the total from the store.
        final BoomBaseBall midlet = (BoomBaseBall) canvas.midlet;
        Phone.run(() -> {
            midlet.started = false;
            midlet.startApp();
        });
        final GameCanvas next = BoomBaseBall.canvas;
        assertNotSame(canvas, next);
        assertEquals(3500, next.totalScore);
        Phone.canvas = next;
        Phone.waitUntil(() -> Phone.display().getCurrent() == next, 10);
        Phone.waitUntil(() -> Phone.screen() == 3, 20);
        Phone.key(Canvas.UP);
        Phone.key(Canvas.FIRE);
        assertEquals(13, Phone.screen());
    }
}
