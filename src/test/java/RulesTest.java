/*
 * Checks single rules by calling canvas, Ball, Blast and ScoreStore members directly on the
 * emulator's event thread, and checks the play, pause and result paths through Phone's simulated
 * input. Setup and assertions inside one Phone.run task run with no frame between them. A failed
 * assertion there is rethrown on the test thread. Tests that change level, screen index or the
 * sound flags set them back, because every test shares one MIDlet and its statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The rules, branches and error paths that the jobs rest on, in the running MIDlet. */
public class RulesTest {
    GameCanvas canvas;

    /**
     * Only toMenu's state is reset here; unlike JobsTest, the request log is not cleared, since no
     * test in this class counts requests.
     */
    @Before
    public void menu() throws Exception {
        canvas = Phone.start();
        Phone.toMenu();
    }

    @Test
    public void aLevelSetsItsTargetAndBalls() {
        // Each row is level, expected target and expected balls. The target equals the level in
        // every row; balls step from 10 to 15 at level 10, and to 20 at level 15.
        int[][] levelTargetBalls = {{1, 1, 10}, {4, 4, 10}, {5, 5, 10}, {9, 9, 10}, {10, 10, 15}, {15, 15, 20}};
        for (int i = 0; i < levelTargetBalls.length; i++) {
            final int[] row = levelTargetBalls[i];
            Phone.run(() -> {
                canvas.level = row[0];
                // startRound is called inside the task, so the checks see its result before any
                // frame can change it: screen 11, the row's target and balls, and no windows
                // broken.
                canvas.startRound();
                assertEquals(11, Phone.screen());
                assertEquals(row[1], canvas.levelTarget);
                assertEquals(row[2], canvas.ballsRemaining);
                assertEquals(0, canvas.windowsBroken);
            });
        }
        Phone.run(() -> canvas.level = 1);
    }

    @Test
    public void aStrongShotFliesAndComesBack() {
        Phone.run(() -> {
            Ball ball = new Ball(canvas);
            canvas.ballStruck = true;
            canvas.launchVelX = 0f;
            canvas.launchVelY = 0.08f;
            // A struck ball with launchVelY 0.08 is a strong shot. Started at -0.7 rising at 0.08,
            // it is airborne and higher after one update.
            ball.init(0f, -0.7f, 0f, 0.08f);
            ball.update();
            assertTrue(ball.airborne);
            assertTrue(ball.posY > -0.7f);
            // The test expects hit to be set on the update after the fall speed passes 0.025.
            while (ball.velY >= -0.025f)
                ball.update();
            ball.update();
            assertTrue(ball.hit);
            // Once the ball falls faster than 0.03, the next update puts it away below -99.
            while (ball.velY >= -0.03f)
                ball.update();
            ball.update();
            assertTrue(ball.posY < -99f);
            // A curve: the sideways launch speed drags the ball back.
            canvas.launchVelX = 0.03f;
            ball.init(0f, 0f, 0.03f, 0.08f);
            ball.update();
            // Worked: with launchVelX 0.03, one update takes 0.03 / 50 = 0.0006 off velX, leaving
            // 0.0294.
            assertEquals(0.03f - 0.03f / 50f, ball.velX, 1e-6);
        });
    }

    @Test
    public void aWeakShotBouncesThreeTimesThenStops() {
        Phone.run(() -> {
            Ball ball = new Ball(canvas);
            canvas.ballStruck = true;
            canvas.launchVelX = 0f;
            canvas.launchVelY = 0.03f;
            // launchVelY 0.03 makes a weak shot. Started at -0.5 falling at 0.012, the ball must
            // bounce exactly three times, then be parked at -100 with gravity 0.
            ball.init(0f, -0.5f, 0f, -0.012f);
            assertEquals(3, bounces(ball));
            assertFalse(ball.airborne);
            assertEquals(-100f, ball.posY, 0f);
            assertEquals(0f, ball.gravity, 0f);
            // After bounceBall: two bounces above the ground line, then it stops.
            ball.init(0f, -0.5f, 0f, -0.02f);
            ball.bounced = true;
            assertEquals(2, bounces(ball));
            // Before the bat meets it the ball only falls, and its power grows as it nears the ground.
            canvas.ballStruck = false;
            ball.init(0f, 0f, 0f, 0f);
            ball.update();
            // From rest with ballStruck off, the first update sets power to exactly 0.9; the
            // second, with the ball below 0, raises it further.
            assertEquals(0.9f, ball.power, 1e-6);
            ball.update();
            assertTrue(ball.power > 0.9f && ball.posY < 0f);
        });
    }

    /** Steps a ball until it is put away, counting the bounces. */
    static int bounces(Ball ball) {
        // Any update that raises velY counts as a bounce. The loop stops once posY reaches -100,
        // or after 200 steps so that a ball that never parks cannot loop forever.
        int bounces = 0;
        for (int i = 0; i < 200 && ball.posY > -100f; i++) {
            float velY = ball.velY;
            ball.update();
            if (ball.velY > velY)
                bounces++;
        }
        return bounces;
    }

    @Test
    public void streaksGiveOneTwoThenThreeBalls() {
        Phone.run(() -> {
            canvas.ballsRemaining = 0;
            canvas.ballScore = 0;
            canvas.bonusScore = 0;
            canvas.streak = 0;
            // Cumulative balls after each window hit: one at the third, two more at the fifth,
            // three more at the tenth, and nothing in between.
            int[] total = {0, 0, 1, 1, 3, 3, 3, 3, 3, 6};
            for (int shot = 0; shot < 10; shot++) {
                canvas.bonusActive = true;
                canvas.logic.updateComboCounters();
                assertEquals("window hit " + (shot + 1), total[shot], canvas.ballsRemaining);
                // Each call consumes bonusActive, so every call counts a window hit at most once.
                assertFalse(canvas.bonusActive);
            }
            assertEquals(0, canvas.ballScore);
            // A miss breaks a streak.
            canvas.bonusActive = true;
            // The second call finds bonusActive already cleared and sees no hit, which the test
            // treats as a miss.
            canvas.logic.updateComboCounters();
            canvas.logic.updateComboCounters();
            assertEquals(0, canvas.ballScore);
            // Seven car hits, or seven top hits, give three.
            canvas.ballsRemaining = 0;
            // bonusScore 6 with hitFlag makes the seventh car hit, worth three balls: 0 to 3.
            canvas.bonusScore = 6;
            canvas.hitFlag = true;
            canvas.logic.updateComboCounters();
            assertEquals(3, canvas.ballsRemaining);
            // With streak at 2, another top hit gives one ball (3 to 4). With streak at 6, the
            // seventh gives three (4 to 7) and resets streak to 0.
            canvas.streak = 2;
            canvas.bonusFlag = true;
            canvas.logic.updateComboCounters();
            assertEquals(4, canvas.ballsRemaining);
            canvas.streak = 6;
            canvas.bonusFlag = true;
            canvas.logic.updateComboCounters();
            assertEquals(7, canvas.ballsRemaining);
            assertEquals(0, canvas.streak);
        });
    }

    @Test
    public void theResultCountsUpEachLineAndSavesTheTotal() {
        Phone.run(() -> {
            canvas.totalScore = 2000;
            canvas.scoreBonus1 = 1000;
            canvas.scoreBonus2 = 500;
            canvas.scoreBonus3 = 12000;
            canvas.finishRound();
            // In order, the lines hold scoreBonus1, scoreBonus3, scoreBonus2, the total carried
            // in, and the new total 2000 + 1000 + 500 + 12000 = 15500.
            int[] durations = {1000, 12000, 500, 2000, 15500};
            for (int i = 0; i < durations.length; i++)
                assertEquals(durations[i], canvas.scoreLines[i].duration);
            assertEquals(15500, canvas.totalScore);
            assertEquals(15500, new ScoreStore().getScore(0));
            Blast line = canvas.scoreLines[1];
            // Worked count-up on the 12000 line: the first pulse shows 600, that is 12000 / 20,
            // and twenty pulses in all reach 12000. After that the timer stays put.
            line.pulse();
            assertEquals(600, line.timer);
            for (int i = 0; i < 19; i++)
                line.pulse();
            assertEquals(12000, line.timer);
            line.pulse();
            assertEquals(12000, line.timer);
            // A line that has finished counting does not yet raise scoreMenu. scoreMenu rises only
            // when phase is on the last pulseScales entry and one more pulse runs.
            assertEquals(0, canvas.scoreMenu);
            line.phase = line.pulseScales.length - 1;
            line.pulse();
            assertEquals(1, canvas.scoreMenu);
        });
    }

    @Test
    public void theScoreStoreKeepsItsRecordAndGivesZeroWhenEmpty() {
        ScoreStore store = new ScoreStore();
        // A second ScoreStore reads what the first wrote, so the value lives in the record store,
        // not in the object.
        store.setScore(777, 0);
        assertEquals(777, new ScoreStore().getScore(0));
        ScoreStore empty = new ScoreStore();
        // A store name no other test uses gives a store with no records in the emulator's memory
        // record store.
        empty.storeName = "EMPTYSCORE";
        empty.open();
        assertEquals(0, empty.getScore(0));
        // A write before initScores has no record to land in.
        empty.setScore(5, 0);
        assertEquals(0, empty.getScore(0));
        empty.initScores(1);
        empty.setScore(5, 0);
        assertEquals(5, empty.getScore(0));
    }

    @Test
    public void theAimAngleInEachQuadrant() {
        // Angles from -89 to 264 degrees in steps of 7 cover all four quadrants. computeAngle(x,
        // y) must return each angle itself, so its results run past pi/2 on up to about 4.6 rad.
        for (int degrees = -89; degrees < 270; degrees += 7) {
            double angle = Math.toRadians(degrees);
            assertEquals("at " + degrees, angle, canvas.logic.computeAngle(Math.cos(angle), Math.sin(angle)), 1e-9);
        }
        // An x of exactly 0 gives exactly pi/2 or -pi/2, with the sign of y.
        assertEquals(Math.PI / 2, canvas.logic.computeAngle(0.0, 2.0), 0.0);
        assertEquals(-Math.PI / 2, canvas.logic.computeAngle(0.0, -2.0), 0.0);
        // A near-vertical direction with y/x = 1e6 must still agree with Math.atan to within 1e-9.
        assertEquals(Math.atan(1e6), canvas.logic.computeAngle(1.0, 1e6), 1e-9);
    }

    @Test
    public void playABallByTouch() throws Exception {
        Phone.play();
        // This tap does what -6 does in playABallByKeys: it arms the throw without starting the
        // shooter.
        Phone.tapAt(-0.751f, -0.634f);
        assertTrue(canvas.canShoot);
        assertFalse(canvas.shooter.playing);
        int bottom = RandomUtil.screenHeight;
        int centre = RandomUtil.screenWidth / 2;
        // The aim comes from the touch point relative to the bottom centre: 50 px left and 50 px
        // up gives pi/4, and 50 px right gives -pi/4.
        Phone.display().pointerPressed(centre - 50, bottom - 50);
        Phone.frames(1);
        assertEquals(Math.PI / 4, canvas.launchAngle, 1e-6);
        Phone.display().pointerDragged(centre + 50, bottom - 50);
        Phone.frames(1);
        assertEquals(-Math.PI / 4, canvas.launchAngle, 1e-6);
        Phone.display().pointerReleased(centre + 50, bottom - 50);
        Phone.frames(1);
        assertTrue(canvas.shooter.playing);
        assertEquals(canvas.launchPower, canvas.launchVelY, 0f);
        // Worked: released at -pi/4, the sideways speed is -sin(-pi/4) * power * 0.8994, the rule
        // the keys use, so it comes out positive.
        assertEquals(Math.sin(Math.PI / 4) * canvas.launchPower * 0.8994f, canvas.launchVelX, 1e-6);
    }

    @Test
    public void optionsAndResultMenusWrapAround() throws Exception {
        // Each row is screen, first entry and last entry: the options screen 10 runs from 2 to 5
        // and screen 8 from 1 to 2. LEFT from the first entry wraps to the last, and RIGHT wraps
        // back.
        int[][] screenFirstLast = {{10, 2, 5}, {8, 1, 2}};
        for (int i = 0; i < screenFirstLast.length; i++) {
            final int[] row = screenFirstLast[i];
            Phone.run(() -> {
                RandomUtil.selectedIndex = row[0];
                canvas.menuIndex = row[1];
            });
            Phone.key(Canvas.LEFT);
            assertEquals(row[2], canvas.menuIndex);
            Phone.key(Canvas.RIGHT);
            assertEquals(row[1], canvas.menuIndex);
        }
        // Going back to screen 3 leaves the main menu for the next test.
        Phone.run(() -> RandomUtil.selectedIndex = 3);
    }

    @Test
    public void carsSignsAndWeakShotsScoreByTheirRules() throws Exception {
        Phone.play();
        int[] kinds = {2, 3, 0};
        int[] points = {1000, 1000, 500};
        for (int i = 0; i < kinds.length; i++) {
            final int kind = kinds[i];
            final int[] before = new int[1];
            Phone.run(() -> {
                // The other cars wait off screen, still.
                for (int car = 0; car < canvas.carsMovingLeft.length; car++) {
                    // At x 1.5 with speed 0, the other cars stay off screen, so only car 0 can
                    // meet the ball.
                    canvas.carsMovingLeft[car].init(1.5f, -0.489f, 0f, 0);
                    canvas.carsMovingRight[car].init(1.5f, -0.489f, 0f, 0);
                }
                canvas.carsMovingLeft[0].init(0.3f, -0.489f, 0f, kind);
                canvas.hitFlag = false;
                before[0] = canvas.roundScore;
                // The ball starts 0.01 above the car's y and falls 0.02 per step, so it reaches
                // the car in its first update.
                JobsTest.flyAt(canvas, 0.3f, -0.479f);
            });
            Phone.frames(2);
            // Kinds 2 and 3 score 1000 and kind 0 scores 500; each hit sets hitFlag and starts
            // player 3.
            assertEquals(points[i], canvas.roundScore - before[0]);
            assertTrue(canvas.hitFlag);
            assertEquals(Player.STARTED, canvas.players[3].getState());
        }
        final int[] before = new int[2];
        Phone.run(() -> {
            canvas.carsMovingLeft[0].init(1.5f, -0.489f, 0f, 0);
            canvas.carsMovingRight[0].init(0.3f, -0.489f, 0f, 0);
            before[0] = canvas.roundScore;
            JobsTest.flyAt(canvas, 0.3f, -0.479f);
        });
        Phone.frames(2);
        assertEquals(500, canvas.roundScore - before[0]);
        Phone.run(() -> {
            canvas.carsMovingRight[0].init(1.5f, -0.489f, 0f, 0);
            before[0] = canvas.roundScore;
            // The first entries of RandomUtil.angles and angleDeltas serve here as a target's x
            // and y, and hitting that target also scores 500.
            JobsTest.flyAt(canvas, RandomUtil.angles[0], RandomUtil.angleDeltas[0] + 0.01f);
        });
        Phone.frames(2);
        assertEquals(500, canvas.roundScore - before[0]);
        // A weak shot passes windows by.
        Phone.run(() -> {
            before[0] = canvas.roundScore;
            before[1] = canvas.windowsBroken;
            JobsTest.flyAt(canvas, RandomUtil.xOffsets[12], RandomUtil.yOffsets[12] + 0.01f);
            // launchVelY is lowered after flyAt, which sets it to 0.08, so the fall that breaks
            // window 12 in JobsTest now counts as weak.
            canvas.launchVelY = 0.03f;
        });
        Phone.frames(2);
        assertEquals(before[0], canvas.roundScore);
        assertEquals(before[1], canvas.windowsBroken);
    }

    @Test
    public void theBalloonAndTheFlyerGivePointsAndABall() throws Exception {
        Phone.play();
        final int[] before = new int[2];
        Phone.run(() -> {
            // The balloon is set up at (0.2, 0) with done on and timer 60. The ball then falls
            // from 0.01 above a height of 0.35 balloon heights, converted to scene units.
            canvas.effectB.done = true;
            canvas.effectB.timer = 60;
            canvas.effectB.x = 0.2f;
            canvas.effectB.y = 0.0f;
            before[0] = canvas.roundScore;
            before[1] = canvas.ballsRemaining;
            JobsTest.flyAt(canvas, 0.2f, canvas.logic.toWorldY(canvas.balloon.getHeight()) * 0.35f + 0.01f);
        });
        Phone.frames(2);
        // The balloon is worth 6500 points and one ball, and its timer is left below zero.
        assertEquals(6500, canvas.roundScore - before[0]);
        assertEquals(before[1] + 1, canvas.ballsRemaining);
        assertTrue(canvas.effectB.timer < 0);
        Phone.run(() -> {
            // The flyer sits just under the ball; once hit, it scores 1000 and one ball, and is
            // moved out to y 100 rather than -100.
            canvas.flyer.init(-0.3f, 0.59f, 0f, 1);
            before[0] = canvas.roundScore;
            before[1] = canvas.ballsRemaining;
            JobsTest.flyAt(canvas, -0.3f, 0.6f);
        });
        Phone.frames(2);
        assertEquals(1000, canvas.roundScore - before[0]);
        assertEquals(before[1] + 1, canvas.ballsRemaining);
        assertEquals(100f, canvas.flyer.posY, 0f);
    }

    @Test
    public void aLostRoundRetriesTheSameLevelOrGoesHome() throws Exception {
        Phone.play();
        Phone.run(() -> {
            canvas.level = 3;
            canvas.levelTarget = 3;
            // One window short of the target when the last ball settles loses the round: screen 8,
            // not the 6 of a won round.
            canvas.windowsBroken = 2;
            JobsTest.lastBallSettles(canvas);
        });
        Phone.frames(2);
        assertEquals(8, Phone.screen());
        // The tap at x 0.35 retries: screen 11 again, with level still 3.
        Phone.tapAt(0.35f, -0.46f);
        assertEquals(11, Phone.screen());
        assertEquals(3, canvas.level);
        Phone.run(() -> {
            // Screen 6 is entered directly to check its other choices. LEFT from entry 1 then FIRE
            // goes home, and the tap at x -0.35 does the same without raising level.
            RandomUtil.selectedIndex = 6;
            canvas.menuIndex = 1;
        });
        Phone.key(Canvas.LEFT);
        Phone.key(Canvas.FIRE);
        assertEquals(3, Phone.screen());
        Phone.run(() -> RandomUtil.selectedIndex = 6);
        Phone.tapAt(-0.35f, -0.46f);
        assertEquals(3, Phone.screen());
        assertEquals(3, canvas.level);
        Phone.run(() -> canvas.level = 1);
    }

    @Test
    public void playPausesOnTheSoftKeyWhenHiddenAndWhenPaused() throws Exception {
        Runnable[] pauses = {
            () -> canvas.keyPressed(-7),
            () -> canvas.hideNotify(),
            () -> MIDletBridge.getMIDletAccess().pauseApp()
        };
        // Phone.play starts each pass from the main menu, so every pause route is checked from
        // fresh play with music running.
        for (int i = 0; i < pauses.length; i++) {
            Phone.play();
            assertEquals(Player.STARTED, canvas.players[0].getState());
            Phone.run(pauses[i]);
            assertEquals(10, Phone.screen());
            assertNotEquals(Player.STARTED, canvas.players[0].getState());
        }
        // Music off: Continue goes back to play in silence.
        Phone.run(() -> RandomUtil.musicOn = false);
        // The tap at (0.725, -0.9) is Continue, as in JobsTest's pause test; musicOn is restored
        // afterwards for later tests.
        Phone.tapAt(0.725f, -0.9f);
        assertEquals(5, Phone.screen());
        assertNotEquals(Player.STARTED, canvas.players[0].getState());
        Phone.run(() -> RandomUtil.musicOn = true);
    }
}
