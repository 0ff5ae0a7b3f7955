/*
 * Drives the running MIDlet through Phone, which turns keys, soft keys and taps into emulator
 * events and waits on painted frames. Each test then checks screen indices, canvas fields, sound
 * player states, saved scores and rendered pixels. Every test starts on the main menu with the
 * cursor on entry 1, an empty request log and the exit flag cleared, so the tests can run in any
 * order against the one shared MIDlet. Field changes that set up a situation go through Phone.run,
 * so they land on the event thread between two paints; the frames or waits that follow let the
 * game act on them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2 to 10 of shared/JOBS.md, each driven through the running MIDlet as the phone drives it. */
public class JobsTest {
    GameCanvas canvas;

    /**
     * Phone.start boots the emulator only on its first call and later returns the same canvas, so
     * the state each test depends on is reset here instead.
     */
    @Before
    public void menu() throws Exception {
        canvas = Phone.start();
        Phone.toMenu();
        // requests and destroyed are static in Phone and outlive each test; clearing them lets the
        // soft-key checks count from zero.
        Phone.requests.clear();
        Phone.destroyed = false;
    }

    @Test
    public void mainMenuByKeys() throws Exception {
        // From entry 1, UP lands on 4 and DOWN from 4 lands back on 1, so the test expects a
        // four-entry list that wraps both ways.
        Phone.key(Canvas.UP);
        assertEquals(4, canvas.menuIndex);
        Phone.key(Canvas.DOWN);
        assertEquals(1, canvas.menuIndex);
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
        assertEquals(9, Phone.screen());
        Phone.toMenu();
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
        assertEquals(7, Phone.screen());
        Phone.toMenu();
        Phone.key(Canvas.UP);
        Phone.key(Canvas.FIRE);
        assertEquals(13, Phone.screen());
        Phone.toMenu();
        Phone.key(Canvas.FIRE);
        assertEquals(11, Phone.screen());
        Phone.toMenu();
        // Phone's proxy logs the -6 soft key's platform request instead of acting on it, and the
        // MIDlet must stay alive; only -7 sets destroyed.
        Phone.key(-6);
        assertEquals(1, Phone.requests.size());
        assertFalse(Phone.destroyed);
        Phone.key(-7);
        assertTrue(Phone.destroyed);
    }

    @Test
    public void mainMenuByTouch() throws Exception {
        // Taps are given in scene coordinates and turned into pixels by the game's own
        // toScreenX/Y. Entries sit 0.24 apart below the centre, in the same order as the keys
        // above: 9, 7, 13.
        Phone.tapAt(0f, -0.24f);
        assertEquals(9, Phone.screen());
        Phone.toMenu();
        Phone.tapAt(0f, -0.48f);
        assertEquals(7, Phone.screen());
        Phone.toMenu();
        Phone.tapAt(0f, -0.72f);
        assertEquals(13, Phone.screen());
        Phone.toMenu();
        // The corner at x -0.84 acts like -6 and the one at x 0.84 like -7.
        Phone.tapAt(-0.84f, -0.92f);
        assertEquals(1, Phone.requests.size());
        Phone.tapAt(0.84f, -0.92f);
        assertTrue(Phone.destroyed);
        // The menu still answers after the exit tap, because Phone's proxy hands the MIDlet
        // context back instead of letting the emulator drop it.
        Phone.tapAt(0f, 0f);
        assertEquals(11, Phone.screen());
    }

    @Test
    public void aboutHelpAndHighScoreDrawAndGoBack() throws Exception {
        // Placeholder images are flat colours, so comparing one screen pixel with Phone.colour of
        // an image shows which image covers that point.
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
        Image about = Phone.render();
        assertEquals(Phone.colour(canvas.aboutText), Phone.pixel(about, Phone.px(0f), Phone.py(-0.3f)));
        // The top-right tap acts as Back, returning to screen 3, the main menu that toMenu
        // selects.
        Phone.tapAt(0.85f, -0.9f);
        assertEquals(3, Phone.screen());

        Phone.toMenu();
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
        Image help = Phone.render();
        assertEquals(Phone.colour(canvas.helpText), Phone.pixel(help, Phone.px(0f), Phone.py(-0.2f)));
        // The preview's sky layer sits where drawGame draws it, at the top of the screen.
        assertEquals(Phone.colour(canvas.bgLayers[0]), Phone.pixel(help, Phone.px(0f), 3));
        Phone.key(-7);
        assertEquals(3, Phone.screen());

        Phone.toMenu();
        // totalScore is set on the event thread so that the high-score screen reads 12345 on its
        // next paint.
        Phone.run(() -> canvas.totalScore = 12345);
        Phone.key(Canvas.UP);
        Phone.key(Canvas.FIRE);
        assertEquals(13, Phone.screen());
        Image high = Phone.render();
        // Five digits centred on 0.05: the first and the last glyph are drawn, no sixth.
        float digit = canvas.logic.toWorldX(canvas.fontGlyphs[0].getWidth()) * 0.9f;
        // One digit advances 0.9 glyph widths in scene units; five digits centred on 0.05 start
        // 2.5 advances to its left. first and first + 4*digit therefore fall on the first and
        // fifth glyphs, and first + 5*digit falls just past them, where the box shows.
        float first = 0.05f - digit * 2.5f;
        int glyph = Phone.colour(canvas.fontGlyphs[0]);
        assertEquals(glyph, Phone.pixel(high, Phone.px(first), Phone.py(-0.3f)));
        assertEquals(glyph, Phone.pixel(high, Phone.px(first + 4 * digit), Phone.py(-0.3f)));
        assertEquals(Phone.colour(canvas.box), Phone.pixel(high, Phone.px(first + 5 * digit), Phone.py(-0.3f)));
        Phone.key(-7);
        assertEquals(3, Phone.screen());
    }

    @Test
    public void playStartsALevelWithItsBannerThenMusic() throws Exception {
        // In RulesTest's table, level 10 is where the ball count rises from 10 to 15; this checks
        // that the larger count reaches play.
        Phone.run(() -> canvas.level = 10);
        Phone.key(Canvas.FIRE);
        assertEquals(11, Phone.screen());
        assertEquals(10, canvas.levelTarget);
        assertEquals(15, canvas.ballsRemaining);
        // Music stays stopped on screen 11. Player 0 starts only after the switch to screen 5,
        // plus one frame.
        assertNotEquals(Player.STARTED, canvas.players[0].getState());
        Phone.waitUntil(() -> Phone.screen() == 5, 20);
        Phone.frames(1);
        assertEquals(Player.STARTED, canvas.players[0].getState());
        Image play = Phone.render();
        // The batsman's shadow lies just below him.
        assertEquals(Phone.colour(canvas.batsmanShadow),
                Phone.pixel(play, Phone.px(canvas.shooter.posX), Phone.py(canvas.shooter.posY - 0.279f)));
        // level is shared with every later test, so it goes back to 1.
        Phone.run(() -> canvas.level = 1);
    }

    @Test
    public void playABallByKeys() throws Exception {
        Phone.play();
        final int balls = canvas.ballsRemaining;
        final float swinging = canvas.launchPower;
        // launchPower keeps changing on its own until the soft key freezes it. Waiting for one
        // change makes sure the meter is moving before it is locked.
        Phone.waitUntil(() -> canvas.launchPower != swinging, 5);
        // -6 locks the power and arms the throw, as canShoot shows.
        Phone.key(-6);
        assertTrue(canvas.canShoot);
        float power = canvas.launchPower;
        // Four frames of LEFT raise launchAngle above 0.1 rad, while the locked power stays
        // exactly as it was.
        Phone.hold(Canvas.LEFT, 4);
        float angle = canvas.launchAngle;
        assertTrue(angle > 0.1f);
        assertEquals(power, canvas.launchPower, 0f);
        // ballsRemaining drops only once the pitch animation reports done, one frame later.
        Phone.waitUntil(() -> canvas.animator.done, 5);
        Phone.frames(1);
        assertEquals(balls - 1, canvas.ballsRemaining);
        // FIRE goes in once bonus.landings reaches 11, which the test treats as inside the hitting
        // window. The wait also ends past 40, so a miss fails the assertion below instead of
        // timing out.
        Phone.waitUntil(() -> canvas.bonus.landings >= 11, 5);
        Phone.key(Canvas.FIRE);
        Phone.waitUntil(() -> canvas.ballStruck || canvas.bonus.landings > 40, 5);
        Phone.frames(1);
        assertTrue("bat met the ball", canvas.ballStruck);
        assertTrue("the ball goes up", canvas.bonus.velY > 0);
        // The vertical launch speed is the locked power itself. The sideways speed is -sin(angle)
        // * power * 0.8994; for example, angle 0.2 and power 0.08 give about -0.0143. That is why
        // a LEFT aim sends velX below zero.
        assertEquals(power, canvas.launchVelY, 0f);
        assertEquals(-Math.sin(angle) * power * 0.8994f, canvas.launchVelX, 1e-6);
        assertTrue(canvas.bonus.velX < 0);
    }

    @Test
    public void aWindowHitBreaksItAndScores() throws Exception {
        Phone.play();
        final int[] before = new int[3];
        // Window 12's position comes from RandomUtil's offset tables. The ball starts 0.01 above
        // it and falls 0.02 per step, so it crosses the window in its first update.
        final float x = RandomUtil.xOffsets[12];
        final float y = RandomUtil.yOffsets[12];
        Phone.run(() -> {
            before[0] = canvas.windowsBroken;
            before[1] = canvas.roundScore;
            before[2] = canvas.scoreBonus1;
            flyAt(canvas, x, y + 0.01f);
        });
        Phone.frames(2);
        assertEquals(before[0] + 1, canvas.windowsBroken);
        assertEquals(before[1] + 1000, canvas.roundScore);
        assertEquals(before[2] + 1000, canvas.scoreBonus1);
        assertEquals(x, canvas.bursts[12].posX, 0f);
        assertEquals(x, canvas.burst.posX, 0f);
        assertEquals(Player.STARTED, canvas.players[4].getState());
        assertTrue(Math.abs(canvas.particles[0].x - x) < 0.1f);
        // After the hit the ball is put away at y -100, the same place RulesTest expects once a
        // ball stops.
        assertEquals(-100f, canvas.bonus.posY, 0f);
    }

    @Test
    public void theBonusMarkerCountsUpAndGivesBalls() throws Exception {
        Phone.play();
        // The marker can appear on the right side too.
        final float[] most = {-1f};
        // The test relies on markerShown false with markerTimer 300 to make the next frame place
        // the marker again. Up to 40 placements are sampled until one lands right of 0.3.
        for (int i = 0; i < 40 && most[0] <= 0.3f; i++) {
            Phone.run(() -> {
                canvas.markerShown = false;
                canvas.markerTimer = 300;
            });
            Phone.frames(1);
            Phone.run(() -> most[0] = Math.max(most[0], canvas.markerX));
        }
        assertTrue(most[0] > 0.3f);
        final int[] before = new int[3];
        Phone.run(() -> {
            // flyAt parks the marker at -100, so it is moved under the ball afterwards in the same
            // event-thread task; no frame sees it anywhere else.
            flyAt(canvas, 0.2f, 0.21f);
            canvas.markerX = 0.2f;
            canvas.markerY = 0.2f;
            before[0] = canvas.scoreBonus3;
            before[1] = canvas.roundScore;
            before[2] = canvas.ballsRemaining;
        });
        Phone.frames(2);
        // The counted marker bonus ends up in scoreBoxB.phase, between 11000 and 15000, and the
        // same amount is added to scoreBonus3.
        int bonus = canvas.scoreBoxB.phase;
        assertTrue(bonus >= 11000 && bonus <= 15000);
        assertEquals(before[0] + bonus, canvas.scoreBonus3);
        // The extra balls arrive after the score, so the test waits for them and then one more
        // frame, to count the whole award of 2 or 3.
        Phone.waitUntil(() -> canvas.ballsRemaining > before[2], 10);
        Phone.frames(1);
        int extra = canvas.ballsRemaining - before[2];
        assertTrue(extra == 2 || extra == 3);
        assertTrue(canvas.roundScore - before[1] > bonus);
    }

    @Test
    public void aWonRoundCountsUpSavesAndContinues() throws Exception {
        Phone.play();
        // Worked total: the bonuses 1000 + 500 + 0 are added to the 2000 carried in, giving 3500
        // on the canvas and in slot 0 of the score store.
        Phone.run(() -> {
            canvas.totalScore = 2000;
            canvas.scoreBonus1 = 1000;
            canvas.scoreBonus2 = 500;
            canvas.scoreBonus3 = 0;
            // Breaking exactly levelTarget windows makes the settled round a win, screen 6, not
            // the 8 of RulesTest's lost round.
            canvas.windowsBroken = canvas.levelTarget;
            lastBallSettles(canvas);
        });
        Phone.frames(2);
        assertEquals(6, Phone.screen());
        assertEquals(3500, canvas.totalScore);
        assertEquals(3500, new ScoreStore().getScore(0));
        // scoreMenu rises as each of the five lines finishes counting (see RulesTest), so at 5
        // every line timer holds its final value.
        Phone.waitUntil(() -> canvas.scoreMenu >= 5, 20);
        assertEquals(1000, canvas.scoreLines[0].timer);
        assertEquals(2000, canvas.scoreLines[3].timer);
        assertEquals(3500, canvas.scoreLines[4].timer);
        int level = canvas.level;
        // Two RIGHT presses are expected to leave the cursor on entry 1, which starts the next
        // level.
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.RIGHT);
        assertEquals(1, canvas.menuIndex);
        Phone.key(Canvas.FIRE);
        assertEquals(11, Phone.screen());
        assertEquals(level + 1, canvas.level);
        // level goes back to 1 for the tests that follow.
        Phone.run(() -> canvas.level = 1);
    }

    @Test
    public void pauseAndOptions() throws Exception {
        Phone.play();
        Phone.tapAt(0.899f, -0.899f);
        assertEquals(10, Phone.screen());
        assertNotEquals(Player.STARTED, canvas.players[0].getState());
        // Pause options run from entry 2, one RIGHT apart: 2 and 4 issue platform requests, 3
        // toggles sound and 5 toggles music.
        Phone.run(() -> canvas.menuIndex = 2);
        Phone.key(Canvas.FIRE);
        assertEquals(1, Phone.requests.size());
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.FIRE);
        assertFalse(RandomUtil.soundOn);
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.FIRE);
        assertEquals(2, Phone.requests.size());
        Phone.key(Canvas.RIGHT);
        Phone.key(Canvas.FIRE);
        assertFalse(RandomUtil.musicOn);
        // With music switched off, -7 resumes play without starting player 0.
        Phone.key(-7);
        assertEquals(5, Phone.screen());
        assertNotEquals(Player.STARTED, canvas.players[0].getState());
        // -7 pauses again. The two taps turn music and sound back on, and the tap at (0.725, -0.9)
        // continues play, now with music.
        Phone.key(-7);
        Phone.tapAt(0.4f, -0.1f);
        Phone.tapAt(0.4f, 0.2f);
        assertTrue(RandomUtil.musicOn && RandomUtil.soundOn);
        Phone.tapAt(0.725f, -0.9f);
        assertEquals(5, Phone.screen());
        assertEquals(Player.STARTED, canvas.players[0].getState());
        // -7 then -6 leave the pause screen for the main menu.
        Phone.key(-7);
        Phone.key(-6);
        assertEquals(3, Phone.screen());
    }

    /** The last ball has come to rest: the next frame ends the round. */
    static void lastBallSettles(GameCanvas canvas) {
        // A count of 0 balls together with more than 100 landings is what the tests use as "last
        // ball at rest". The next frame then judges the round from windowsBroken against
        // levelTarget.
        canvas.ballsRemaining = 0;
        canvas.bonus.landings = 101;
    }

    /** A strong fly ball falling through (x, y), as a bat contact leaves it. */
    static void flyAt(GameCanvas canvas, float x, float y) {
        // The flags match the state after the bat has met a ball. The marker is parked at -100 so
        // that only the target a test places can be hit.
        canvas.canShoot = false;
        canvas.animator.done = true;
        canvas.ballStruck = true;
        canvas.markerShown = true;
        canvas.markerX = -100f;
        canvas.markerY = -100f;
        canvas.launchVelX = 0f;
        // 0.08 is the strong-shot speed; RulesTest shows that 0.03 counts as weak and passes
        // windows by.
        canvas.launchVelY = 0.08f;
        canvas.bonus.init(x, y, 0f, -0.02f);
        // Zeroing landings keeps a count left over from earlier play from affecting this ball.
        canvas.bonus.landings = 0;
    }
}
