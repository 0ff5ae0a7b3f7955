/*
 * Hosts the game on a full-screen MIDP canvas. The MIDlet constructor publishes the screen size to
 * RandomUtil, then builds the GameScene, the ScoreStore, all images, the reusable sprite objects
 * and six audio players. run requests a repaint every 25 ms, and paint draws GameScene into an
 * off-screen buffer before copying it to the screen. Input is routed by RandomUtil.selectedIndex,
 * a shared screen number, with menuIndex as the highlighted item on that screen; keys change both,
 * and pointer events go straight to GameScene.handlePointer. resetRound rebuilds a round and ends
 * in startRound; finishRound totals and stores the score.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {

    MIDlet midlet;
    protected Player[] players;
    GameScene logic = null;
    ScoreStore scores;
    /**
     * Set only by the MIDlet constructor; keyPressed and the menu handlers reach the canvas
     * through it as well as through this.
     */
    static GameCanvas instance;
    /**
     * Created on the first paint at RandomUtil's screen size and reused for every later frame.
     */
    private Image backBuffer;
    /**
     * Highlighted item of the current screen: 1 to 4 on screen 3, 2 to 5 on screen 10, 1 or 2 on
     * screens 6 and 8, and 0 once a round starts from a menu.
     */
    int menuIndex = 1;
    boolean urlOpened = false;
    /**
     * True when the last input was a key and false after a touch; finishRound uses it to choose
     * the starting menuIndex.
     */
    boolean usingKeys = false;
    String message = " ";
    boolean ballStruck;
    Image[] fontGlyphs;
    Image[] bowlerFrames;
    Image[] batsmanFrames;
    Image[] batsmanSwing;
    Image[] bgLayers;
    Image[] carFrames;
    Image[] carFramesAlt;
    Image[] windowMen;
    Image[] targets;
    Image[] mirrors;
    Image[] effects;
    Image[] textImages;
    Image[] bonusImages;
    Image balloon;
    Image boom;
    Image ballNo;
    Image batsmanShadow;
    Image bowlerShadow;
    Image logoImage;
    Image ball;
    Image smoke;
    Image[] windows;
    Image windowScaled;
    Image circle;
    Image arrow;
    Image[] bars;
    Image[] birds;
    Image plane;
    Image[] helicopters;
    Image splash;
    Image highscoreImage;
    Image moreGamesImage;
    Image settingImage;
    Image highlight;
    Image btnSelect;
    Image box;
    Image musicImage;
    Image soundImage;
    Image[] soundOnOff;
    Image aboutImage;
    Image helpImage;
    Image backButton;
    Image backSelect;
    Image continueButton;
    Image pauseButton;
    Image gamePauseButton;
    Image scoreboard;
    Image playButton;
    Image[] musicIconBar;
    Image homeButton;
    Image bonusShotImage;
    Image extraBonusImage;
    Image newScoreImage;
    Image previousScoreImage;
    Image targetWindow;
    Image retryButton;
    Image aboutText;
    Image targetCompleted;
    Image exitButton;
    Image helpText;
    Image fbButton;
    /**
     * Ten shared particles that spawnParticles relaunches together, so a new burst takes over any
     * burst still in flight.
     */
    Particle[] particles;
    Particle effectA;
    Particle effectB;
    Particle[] debris;
    Animator animator;
    Ball bonus;
    JumpAnimation shooter;
    Particle2[] carsMovingLeft;
    Particle2[] carsMovingRight;
    Particle2 flyer;
    Blast scoreBoxA;
    Blast scoreBoxB;
    Blast spark;
    Blast[] scoreLines;
    Blast totalLine;
    Spark[] bursts;
    Spark burst;
    boolean markerShown;
    boolean canShoot;
    boolean aimSet;
    boolean paused;
    float batStepX;
    float batStepY;
    /**
     * Set to plus or minus 0.05 by RIGHT and LEFT during play and cleared by keyReleased.
     */
    float aimSpeed;
    int shaftX;
    int shaftY;
    int headRightX;
    int headRightY;
    int headLeftX;
    int headLeftY;
    int windowsBroken;
    int level;
    float launchVelX;
    float launchVelY;
    /**
     * Passed to Math.sin in handleGameKey, so it is in radians; resetRound sets it to 0.
     */
    float launchAngle;
    /**
     * resetRound sets it to 0.043; handleGameKey uses it directly as launchVelY and, scaled by
     * 0.8994, for the sideways part.
     */
    float launchPower;
    float markerX;
    float markerY;
    /**
     * startRound sets it from level, and Animator takes one each time the bowler reaches frame 8.
     */
    int ballsRemaining;
    int roundScore;
    int markerTimer;
    boolean bonusActive;
    boolean bonusFlag;
    boolean hitFlag;
    boolean bannerShown;
    int ballScore;
    int streak;
    int bonusScore;
    int scoreBonus1;
    int scoreBonus2;
    int scoreBonus3;
    int scoreBonus4;
    /**
     * Loaded from stored slot 0 at start-up and carried from round to round, because finishRound
     * folds its old value in as scoreBonus4.
     */
    int totalScore;
    int levelTarget;
    int scoreMenu;
    int carHits;
    int signHits;
    int topHits;
    int counterZ;
    int shots;
    int tempScore;
    int windowHits;
    int balloonHits;

    /**
     * Sets only level and counters; midlet, instance, screen size, scene and all assets stay
     * unset, and paint is what creates a GameScene if none exists.
     */
    public GameCanvas() {
        this.windowsBroken = 0;
        this.level = 1;
        this.scoreMenu = 0;
    }

    public GameCanvas(MIDlet midlet) {
        this.windowsBroken = 0;
        this.level = 1;
        this.scoreMenu = 0;
        this.midlet = midlet;
        instance = this;
        // Full-screen mode is switched on before getWidth and getHeight are read, so RandomUtil
        // receives the full-screen size.
        this.setFullScreenMode(true);
        RandomUtil.screenWidth = this.getWidth();
        RandomUtil.screenHeight = this.getHeight();
        RandomUtil.screenWidthF = RandomUtil.screenWidth;
        RandomUtil.screenHeightF = RandomUtil.screenHeight;
        try {
            this.logic = new GameScene(this);
            // scores must exist before loadImages, which ends by reading stored score 0 and
            // calling initScores. Any exception here is swallowed; if GameScene fails, logic stays
            // null and paint tries to build it again.
            this.scores = new ScoreStore();
            this.loadImages();
            this.loadSounds();
            // keyPressed has no case for screen 0, so keys have no effect while selectedIndex
            // stays 0.
            RandomUtil.selectedIndex = 0;
        } catch (Exception ex) {
        }
    }

    void loadImages() {
        try {
            // loadImage returns null instead of throwing for a missing file, but a null later
            // passed to scaleImage throws, and the catch below then skips every load after it,
            // including createObjects and loadScore.
            this.logoImage = this.loadImage("hututugames.png");
            this.ball = this.loadImage("ball.png");
            this.smoke = this.loadImage("smoke.png");
            // Eighteen bowler frames; Animator caps its frame at length - 1, that is 17.
            this.bowlerFrames = new Image[18];
            for (int i = 0; i < this.bowlerFrames.length; ++i) {
                this.bowlerFrames[i] = this.loadImage(new StringBuffer().append("bowler").append(i).append(".png").toString());
            }
            this.bowlerShadow = this.loadImage("bowlershadow.png");
            this.batsmanFrames = new Image[2];
            for (int i = 0; i < this.batsmanFrames.length; ++i) {
                this.batsmanFrames[i] = this.loadImage(new StringBuffer().append("batsman").append(i).append(".png").toString());
            }
            this.batsmanShadow = this.loadImage("batsmanshadow.png");
            // Reads the same batsmanN files as batsmanFrames, so batsmanSwing[0] and [1] load the
            // same two files.
            this.batsmanSwing = new Image[15];
            for (int i = 0; i < this.batsmanSwing.length; ++i) {
                this.batsmanSwing[i] = this.loadImage(new StringBuffer().append("batsman").append(i).append(".png").toString());
            }
            this.carFrames = new Image[8];
            this.carFramesAlt = new Image[5];
            // carFrames holds car1 to car8 and carFramesAlt car9 to car13; resetRound draws random
            // indexes into each for the two car rows.
            for (int i = 0; i < this.carFrames.length; ++i) {
                this.carFrames[i] = this.loadImage(new StringBuffer().append("car").append(i + 1).append(".png").toString());
            }
            for (int i = 0; i < this.carFramesAlt.length; ++i) {
                this.carFramesAlt[i] = this.loadImage(new StringBuffer().append("car").append(i + 9).append(".png").toString());
            }
            this.bgLayers = new Image[3];
            this.bgLayers[0] = this.loadImage("bg0.png");
            this.bgLayers[1] = this.loadImage("bg1.png");
            this.bgLayers[2] = this.loadImage("bg2.png");
            this.windows = new Image[13];
            // The loop stops at length - 3, filling slots 0 to 9 from window0 to window9 and
            // leaving the last three slots for the named files below.
            for (int i = 0; i < this.windows.length - 3; ++i) {
                this.windows[i] = this.loadImage(new StringBuffer().append("window").append(i).append(".png").toString());
            }
            this.windows[10] = this.loadImage("window11.png");
            this.windows[11] = this.loadImage("window31.png");
            this.windows[12] = this.loadImage("window41.png");
            // windowScaled is windows[1] at half width and half height.
            this.windowScaled = this.scaleImage(this.windows[1], 0.5, 0.5);
            this.windowMen = new Image[4];
            for (int i = 0; i < this.windowMen.length; ++i) {
                this.windowMen[i] = this.loadImage(new StringBuffer().append("windowman").append(i).append(".png").toString());
            }
            this.mirrors = new Image[7];
            for (int i = 0; i < this.mirrors.length; ++i) {
                this.mirrors[i] = this.loadImage(new StringBuffer().append("mirror").append(i + 1).append(".png").toString());
            }
            this.effects = new Image[5];
            for (int i = 0; i < this.effects.length; ++i) {
                this.effects[i] = this.loadImage(new StringBuffer().append("effect").append(i).append(".png").toString());
            }
            this.balloon = this.loadImage("ballon.png");
            this.textImages = new Image[13];
            for (int i = 0; i < this.textImages.length; ++i) {
                this.textImages[i] = this.loadImage(new StringBuffer().append("text").append(i).append(".png").toString());
            }
            this.bonusImages = new Image[2];
            this.bonusImages[0] = this.loadImage("bonus0.png");
            this.bonusImages[1] = this.loadImage("bonus1.png");
            this.boom = this.loadImage("boom.png");
            this.ballNo = this.loadImage("ballNo.png");
            this.circle = this.loadImage("Circle.png");
            // The loaded circle is replaced by a copy at 80% width and 90% height.
            this.circle = this.scaleImage(this.circle, 0.8f, 0.9f);
            this.arrow = this.loadImage("arrow.png");
            this.bars = new Image[2];
            this.bars[0] = this.loadImage("bar0.png");
            this.bars[1] = this.loadImage("bar2.png");
            this.birds = new Image[8];
            for (int i = 0; i < this.birds.length; ++i) {
                this.birds[i] = this.loadImage(new StringBuffer().append("bird").append(i + 1).append(".png").toString());
            }
            this.plane = this.loadImage("plane.png");
            this.helicopters = new Image[2];
            this.helicopters[0] = this.loadImage("helicopter0.png");
            this.helicopters[1] = this.loadImage("helicopter1.png");
            this.targets = new Image[2];
            this.targets[0] = this.loadImage("target.png");
            this.targets[1] = this.loadImage("targetballs.png");
            this.targetCompleted = this.loadImage("targetcompleted.png");
            this.loadUiImages();
            this.loadFontGlyphs();
            this.createObjects();
            this.loadFontGlyphs();
            // totalScore comes from stored slot 0 here, and finishRound later adds that value into
            // the next total.
            this.loadScore();
            this.scores.initScores(1);
        } catch (Exception ex) {
        }
    }

    void loadFontGlyphs() {
        this.fontGlyphs = new Image[10];
        Image strip = this.loadImage("fontstrip.png");
        // Cuts the strip into ten equal vertical slices, left to right: slice i starts at i *
        // width / 10 and is width / 10 wide. A 200-pixel strip gives 20-pixel slices, slice 3
        // starting at x = 60. Because (9 * width) / 10 + width / 10 never exceeds width, every
        // slice lies inside the strip.
        for (int i = 0; i < this.fontGlyphs.length; ++i) {
            this.fontGlyphs[i] = Image.createImage(strip, i * strip.getWidth() / this.fontGlyphs.length, 0,
                    strip.getWidth() / this.fontGlyphs.length, strip.getHeight(), 0);
        }
    }

    void loadUiImages() {
        this.splash = this.loadImage("splash.png");
        this.highscoreImage = this.loadImage("highscore.png");
        this.settingImage = this.loadImage("setting.png");
        this.moreGamesImage = this.loadImage("moregames.png");
        this.btnSelect = this.loadImage("btn_select.png");
        this.highlight = this.loadImage("icon_select.png");
        this.box = this.loadImage("box.png");
        this.musicImage = this.loadImage("music.png");
        this.soundImage = this.loadImage("sound.png");
        this.soundOnOff = new Image[2];
        this.soundOnOff[0] = this.loadImage("sound_on.png");
        this.soundOnOff[1] = this.loadImage("sound_off.png");
        this.helpImage = this.loadImage("help.png");
        this.aboutImage = this.loadImage("about.png");
        this.backButton = this.loadImage("backbtn.png");
        this.backSelect = this.loadImage("backselect.png");
        this.continueButton = this.loadImage("continue.png");
        this.pauseButton = this.loadImage("pause.png");
        this.gamePauseButton = this.loadImage("gamepause.png");
        this.playButton = this.loadImage("play.png");
        this.musicIconBar = new Image[2];
        this.musicIconBar[0] = this.loadImage("music_icon.png");
        this.musicIconBar[1] = this.loadImage("bar.png");
        this.musicIconBar[1] = this.scaleImage(this.musicIconBar[1], 0.7f, 0.7f);
        this.homeButton = this.loadImage("home.png");
        this.bonusShotImage = this.loadImage("BonusShot.png");
        this.extraBonusImage = this.loadImage("ExtraBonus.png");
        this.newScoreImage = this.loadImage("NewScore.png");
        this.previousScoreImage = this.loadImage("PreviousScore.png");
        this.targetWindow = this.loadImage("TargetWindow.png");
        this.scoreboard = this.loadImage("scoreboard.png");
        this.retryButton = this.loadImage("retry.png");
        this.aboutText = this.loadImage("about_text.png");
        this.exitButton = this.loadImage("exit.png");
        this.helpText = this.loadImage("helptxt.png");
        this.fbButton = this.loadImage("fb.png");
    }

    void createObjects() {
        // Builds all reusable sprite objects once; later code only repositions them, so this must
        // run before resetRound or spawnParticles.
        this.animator = new Animator(this);
        this.bonus = new Ball(this);
        this.shooter = new JumpAnimation(this);
        this.particles = new Particle[10];
        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i] = new Particle(this);
        }
        this.debris = new Particle[100];
        for (int i = 0; i < this.debris.length; ++i) {
            this.debris[i] = new Particle(this);
        }
        this.effectA = new Particle(this);
        this.effectB = new Particle(this);
        this.carsMovingLeft = new Particle2[4];
        this.carsMovingRight = new Particle2[4];
        for (int i = 0; i < this.carsMovingLeft.length; ++i) {
            this.carsMovingLeft[i] = new Particle2(this);
            this.carsMovingRight[i] = new Particle2(this);
        }
        this.flyer = new Particle2(this);
        // One Spark per RandomUtil.xOffsets entry, so the two arrays stay the same length.
        this.bursts = new Spark[RandomUtil.xOffsets.length];
        for (int i = 0; i < this.bursts.length; ++i) {
            this.bursts[i] = new Spark(this);
        }
        this.burst = new Spark(this);
        this.scoreBoxA = new Blast();
        this.scoreBoxB = new Blast();
        this.spark = new Blast();
        // Five score lines: finishRound fills indexes 0 to 3 with the separate bonuses and 4 with
        // the total.
        this.scoreLines = new Blast[5];
        for (int i = 0; i < this.scoreLines.length; ++i) {
            this.scoreLines[i] = new Blast(this);
        }
        this.totalLine = new Blast();
    }

    /**
     * Starts a round at the current level; FIRE on menu item 1 and on item 1 of screens 6 and 8
     * call it. Objects that should not show yet are parked at (-100, -100), every per-round
     * counter and flag is cleared, and startRound runs last so its screen change and ball count
     * follow the reset.
     */
    void resetRound() {
        this.ballStruck = false;
        this.animator.spawnAt(0.04f, -0.544f);
        this.shooter.place(-0.309f, -0.699f);
        // The ball waits off-screen with no velocity until Animator's frame 8 relaunches it.
        this.bonus.init(-100.0f, -100.0f, 0.0f, 0.0f);
        for (int i = 0; i < this.carsMovingLeft.length; ++i) {
            // carsMovingLeft start at x = 2.0, 2.8, 3.6, 4.4 with negative speed and
            // carsMovingRight at -2.0 to -4.4 with positive speed, so both rows move toward 0. The
            // last argument indexes carFrames or carFramesAlt respectively.
            this.carsMovingLeft[i].reset(2.0f + i * 0.8f, -RandomUtil.randomFloat(0.006f, 0.01f), RandomUtil.random.nextInt(this.carFrames.length));
            this.carsMovingRight[i].reset(-2.0f - i * 0.8f, RandomUtil.randomFloat(0.005f, 0.01f), RandomUtil.random.nextInt(this.carFramesAlt.length));
        }
        for (int i = 0; i < this.bursts.length; ++i) {
            this.bursts[i].configure(-100.0f, -100.0f, 0);
        }
        this.burst.spawn(-100.0f, -100.0f);
        this.effectB.dropAt(-100.0f, -100.0f);
        this.effectB.done = false;
        this.effectB.timer = 0;
        this.setupFlyer();
        this.launchVelX = 0.0f;
        this.launchVelY = 0.0f;
        this.bonusFlag = false;
        this.bonusActive = false;
        this.hitFlag = false;
        this.streak = 0;
        this.bonusScore = 0;
        this.ballScore = 0;
        this.counterZ = 0;
        this.tempScore = 0;
        // Default shot: with power 0.043 and angle 0, FIRE produces velocity (0, 0.043).
        this.launchPower = 0.043f;
        this.launchAngle = 0.0f;
        // canShoot is false after a reset; handleGameKey ignores FIRE until it is set, as key code
        // -6 on screen 5 does.
        this.canShoot = false;
        this.aimSet = false;
        this.paused = false;
        this.scoreBonus3 = 0;
        this.scoreBonus2 = 0;
        this.scoreBonus1 = 0;
        this.roundScore = 0;
        // Uses logic, so a reset needs an existing GameScene.
        this.logic.powerLevel = 0.0f;
        this.markerShown = false;
        this.markerTimer = 0;
        this.markerX = -100.0f;
        this.markerY = -100.0f;
        this.startRound();
    }

    void spawnParticles(final float x, final float y) {
        for (int i = 0; i < this.particles.length; ++i) {
            // Every particle starts at (x, y); only the random velocity, up to 0.005 sideways and
            // 0.01 vertically either way, spreads them apart.
            this.particles[i].launch(x, y, RandomUtil.randomFloat(-0.005f, 0.005f), RandomUtil.randomFloat(-0.01f, 0.01f));
        }
    }

    /**
     * kind doubles as the side flag. A value of 0 starts the flyer at x = -2.5 moving right at
     * 0.008; any other value starts it at x = 2.5 moving left at 0.01. init then receives the same
     * value.
     */
    void setupFlyer() {
        this.flyer.kind = RandomUtil.randomInt(0, 2);
        if (this.flyer.kind == 0) {
            this.flyer.posX = -2.5f;
            this.flyer.velocityX = 0.008f;
        }
        if (this.flyer.kind > 0) {
            this.flyer.posX = 2.5f;
            this.flyer.velocityX = -0.01f;
        }
        this.flyer.init(this.flyer.posX, 0.59f, this.flyer.velocityX, this.flyer.kind);
    }

    /**
     * level must already be set, because ballsRemaining is derived from it here.
     */
    void startRound() {
        this.stopSounds();
        this.windowsBroken = 0;
        this.ballsRemaining = 0;
        this.logic.shakeStep = 0;
        this.logic.slideY = 1.5f;
        this.logic.slideSpeed = -0.05f;
        this.bannerShown = false;
        this.levelTarget = this.level;
        // level / 5 is 0 below level 5, so levels 1 to 4 get (2 + 0) * 5 = 10 balls; from level 5
        // the other branch gives (1 + 1) * 5 = 10 up to level 9, 15 from level 10, and 5 more
        // every fifth level.
        if (this.level < 5) {
            this.ballsRemaining = (2 + this.level / 5) * 5;
        } else {
            this.ballsRemaining = (1 + this.level / 5) * 5;
        }
        // keyPressed has no case for screen 11, so keys are ignored there.
        RandomUtil.selectedIndex = 11;
    }

    /**
     * Closes a round: restarts the five score lines, sets their duration fields to the bonus
     * values and the total, stores the total in slot 0 and silences audio. The previous totalScore
     * becomes scoreBonus4, so totals accumulate: an old total of 120 with bonuses 30, 0 and 15
     * gives 165.
     */
    void finishRound() {
        for (int i = 0; i < this.scoreLines.length; ++i) {
            this.scoreLines[i].startRing(0.0f, 0.0f, 0);
        }
        this.scoreMenu = 0;
        this.scoreBonus4 = this.totalScore;
        this.scoreLines[0].duration = this.scoreBonus1;
        this.scoreLines[1].duration = this.scoreBonus3;
        this.scoreLines[2].duration = this.scoreBonus2;
        this.scoreLines[3].duration = this.scoreBonus4;
        this.totalScore = this.scoreBonus1 + this.scoreBonus3 + this.scoreBonus2 + this.scoreBonus4;
        this.scoreLines[4].duration = this.totalScore;
        this.recordScore(this.totalScore, 0);
        this.stopSounds();
        // After touch input menuIndex 0 matches no item; after key input item 1 starts
        // highlighted.
        if (!this.usingKeys) {
            this.menuIndex = 0;
        } else {
            this.menuIndex = 1;
        }
    }

    /**
     * Creates six AMR players from resources at the jar root and prefetches each; player 0 is the
     * one keyPressed loops when returning to play. A MediaException stops setup at that point and
     * is swallowed, while an IOException from createPlayer propagates to the constructor.
     */
    public void loadSounds() throws IOException {
        try {
            this.players = new Player[6];
            this.players[0] = Manager.createPlayer(this.getClass().getResourceAsStream("/bg.amr"), "audio/amr");
            this.players[1] = Manager.createPlayer(this.getClass().getResourceAsStream("/female.amr"), "audio/amr");
            this.players[2] = Manager.createPlayer(this.getClass().getResourceAsStream("/strike.amr"), "audio/amr");
            this.players[3] = Manager.createPlayer(this.getClass().getResourceAsStream("/wall.amr"), "audio/amr");
            this.players[4] = Manager.createPlayer(this.getClass().getResourceAsStream("/window.amr"), "audio/amr");
            this.players[5] = Manager.createPlayer(this.getClass().getResourceAsStream("/airbonus.amr"), "audio/amr");
            for (int i = 0; i < this.players.length; ++i) {
                this.players[i].prefetch();
                this.players[i].realize();
            }
        } catch (MediaException ex) {
        }
    }

    /**
     * Plays only while RandomUtil.soundOn is on; the options screen toggles it at menuIndex 3.
     */
    public void playSound(final int index) {
        // index selects one of the six players, so it must be 0 to 5; under MMAPI, start on a
        // player that is already started returns at once.
        Runtime.getRuntime().gc();
        try {
            if (RandomUtil.soundOn) {
                this.players[index].start();
            }
        } catch (MediaException ex) {
        }
    }

    /**
     * Loops only while RandomUtil.musicOn is on; the options screen toggles it at menuIndex 5.
     */
    public void loopSound(final int index) {
        Runtime.getRuntime().gc();
        try {
            if (RandomUtil.musicOn) {
                // setLoopCount and start() are called only when the player is not already
                // running; setLoopCount throws on a started player.
                if (this.players[index].getState() != Player.STARTED) {
                    // A loop count of -1 repeats without end until stopSounds stops it.
                    this.players[index].setLoopCount(-1);
                    this.players[index].start();
                }
            }
        } catch (MediaException ex) {
        }
    }

    /**
     * Called at round start, at round end, when play is left and when music is off on resuming. A
     * MediaException from one player ends the loop, so players after it are not stopped.
     */
    public void stopSounds() {
        try {
            for (int i = 0; i < this.players.length; ++i) {
                this.players[i].stop();
            }
        } catch (MediaException ex) {
        }
    }

    /**
     * GameScene receives 0 for press, 1 for drag and 2 for release, with raw screen coordinates; a
     * press also marks input as touch.
     */
    public void pointerPressed(final int x, final int y) {
        this.usingKeys = false;
        this.logic.handlePointer(0, x, y);
    }

    protected void pointerDragged(final int x, final int y) {
        this.logic.handlePointer(1, x, y);
    }

    public void pointerReleased(final int x, final int y) {
        this.logic.handlePointer(2, x, y);
    }

    /**
     * Handles a key in two passes. First the raw codes -6 and -7 switch screens according to
     * RandomUtil.selectedIndex; then the game action is dispatched by the screen number as it
     * stands after that switch, so one press can also reach the new screen's handler. For example
     * -7 during play, screen 5, opens screen 10 with menuIndex 2, and the same press then goes to
     * handleOptionsKey.
     */
    public void keyPressed(final int keyCode) {
        this.usingKeys = true;
        final int gameAction = this.getGameAction(keyCode);
        switch (keyCode) {
            case -6: {
                // -6 hands a link to openUrl on the main menu, enables shooting in play, and
                // returns from screen 10 to the menu on item 1.
                switch (RandomUtil.selectedIndex) {
                    case 3: {
                        this.openUrl("http://store.ovi.com/publisher/Example%20Studio/");
                        break;
                    }
                    case 5: {
                        instance.canShoot = true;
                        this.menuIndex = 0;
                        break;
                    }
                    case 10: {
                        RandomUtil.selectedIndex = 3;
                        this.menuIndex = 1;
                        break;
                    }
                }
                break;
            }
            case -7: {
                // -7 ends the MIDlet on the main menu, returns to it from screens 7, 9 and 13,
                // leaves play for screen 10, and resumes play from screen 10.
                switch (RandomUtil.selectedIndex) {
                    case 3: {
                        this.exitGame();
                        break;
                    }
                    case 13:
                    case 9:
                    case 7: {
                        RandomUtil.selectedIndex = 3;
                        break;
                    }
                    case 5: {
                        // Leaving play silences audio and highlights item 2; hideNotify does the
                        // same when the canvas is hidden.
                        this.stopSounds();
                        this.menuIndex = 2;
                        RandomUtil.selectedIndex = 10;
                        break;
                    }
                    case 10: {
                        // Returns from screen 10 to play; the music loop resumes only if
                        // RandomUtil.musicOn is on.
                        if (RandomUtil.musicOn) {
                            this.loopSound(0);
                        } else {
                            this.stopSounds();
                        }
                        RandomUtil.selectedIndex = 5;
                        break;
                    }
                }
                break;
            }
        }
        // Screens 6 and 8 share handlePauseKey, which reads selectedIndex to tell them apart.
        switch (RandomUtil.selectedIndex) {
            case 3: {
                this.handleMenuKey(gameAction);
                break;
            }
            case 6:
            case 8: {
                this.handlePauseKey(gameAction);
                break;
            }
            case 10: {
                this.handleOptionsKey(gameAction);
                break;
            }
            case 5: {
                this.handleGameKey(gameAction);
                break;
            }
        }
    }

    /**
     * LEFT and RIGHT set aimSpeed while held; releasing any key during play stops it.
     */
    public void keyReleased(final int keyCode) {
        if (RandomUtil.selectedIndex == 5) {
            this.aimSpeed = 0.0f;
        }
    }

    /**
     * UP and DOWN cycle menuIndex through 1 to 4 with wrap-around, so 4 + 1 gives 1 and 1 - 1
     * gives 4. FIRE on item 1 starts a round, and items 2, 3 and 4 open screens 9, 7 and 13, which
     * key code -7 leads back from.
     */
    void handleMenuKey(final int gameAction) {
        switch (gameAction) {
            case FIRE: {
                switch (this.menuIndex) {
                    case 1: {
                        this.resetRound();
                        this.menuIndex = 0;
                        break;
                    }
                    case 2: {
                        RandomUtil.selectedIndex = 9;
                        break;
                    }
                    case 3: {
                        RandomUtil.selectedIndex = 7;
                        break;
                    }
                    case 4: {
                        RandomUtil.selectedIndex = 13;
                        break;
                    }
                }
                break;
            }
            case DOWN: {
                ++this.menuIndex;
                if (this.menuIndex > 4) {
                    this.menuIndex = 1;
                    break;
                }
                break;
            }
            case UP: {
                --this.menuIndex;
                if (this.menuIndex < 1) {
                    this.menuIndex = 4;
                    break;
                }
                break;
            }
        }
    }

    /**
     * LEFT and RIGHT cycle menuIndex through 2 to 5 with wrap-around. Flipping a sound or music
     * flag here stops nothing already playing; it takes effect on the next playSound or loopSound,
     * and the music flag also decides whether -7 resumes the loop or silences audio when leaving
     * this screen.
     */
    void handleOptionsKey(final int gameAction) {
        switch (gameAction) {
            case FIRE: {
                switch (this.menuIndex) {
                    case 5: {
                        RandomUtil.musicOn = !RandomUtil.musicOn;
                        break;
                    }
                    case 3: {
                        RandomUtil.soundOn = !RandomUtil.soundOn;
                        break;
                    }
                    case 2: {
                        instance.openFacebook();
                        break;
                    }
                    case 4: {
                        this.openUrl("http://store.ovi.com/publisher/Example%20Studio/");
                        break;
                    }
                }
                break;
            }
            case RIGHT: {
                ++this.menuIndex;
                if (this.menuIndex > 5) {
                    this.menuIndex = 2;
                    break;
                }
                break;
            }
            case LEFT: {
                --this.menuIndex;
                if (this.menuIndex < 2) {
                    this.menuIndex = 5;
                    break;
                }
                break;
            }
        }
    }

    /**
     * LEFT and RIGHT toggle menuIndex between 1 and 2. FIRE on item 1 starts a round; on item 2 it
     * returns to the main menu with item 1 highlighted.
     */
    void handlePauseKey(final int gameAction) {
        switch (gameAction) {
            case FIRE: {
                switch (instance.menuIndex) {
                    case 1: {
                        // Only screen 6 advances the level before the reset, so startRound sizes
                        // ballsRemaining for the new level. Screen 8 replays the same level.
                        if (RandomUtil.selectedIndex == 6) {
                            ++instance.level;
                        }
                        this.resetRound();
                        instance.menuIndex = 0;
                        break;
                    }
                    case 2: {
                        instance.menuIndex = 1;
                        RandomUtil.selectedIndex = 3;
                        break;
                    }
                }
                break;
            }
            case RIGHT: {
                ++this.menuIndex;
                if (this.menuIndex > 2) {
                    this.menuIndex = 1;
                    break;
                }
                break;
            }
            case LEFT: {
                --this.menuIndex;
                if (this.menuIndex < 1) {
                    this.menuIndex = 2;
                    break;
                }
                break;
            }
        }
    }

    /**
     * LEFT and RIGHT only set aimSpeed; FIRE launches only while the shooter is on frame 0 and
     * canShoot is set.
     */
    void handleGameKey(final int gameAction) {
        switch (gameAction) {
            case RIGHT: {
                this.aimSpeed = 0.05f;
                break;
            }
            case LEFT: {
                this.aimSpeed = -0.05f;
                break;
            }
            case FIRE: {
                if (this.shooter.frame == 0 && this.canShoot) {
                    this.shooter.playing = true;
                    // Sideways speed is -sin(angle) times 0.8994 of the power, so a positive angle
                    // gives a negative x velocity. With power 0.043 and angle 0.5: sin 0.5 is
                    // about 0.479 and 0.043 * 0.8994 is about 0.0387, so launchVelX is about
                    // -0.0185 and launchVelY is 0.043.
                    this.launchVelX = -(float) Math.sin(this.launchAngle) * (this.launchPower * 0.8994f);
                    this.launchVelY = this.launchPower;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Draws each frame into backBuffer, cleared to black first, and copies it to the screen in one
     * drawImage; a missing GameScene is rebuilt here before logic.paint draws onto the buffer.
     */
    public void paint(final Graphics graphics) {
        if (this.backBuffer == null) {
            this.backBuffer = Image.createImage(RandomUtil.screenWidth, RandomUtil.screenHeight);
        }
        final Graphics bufferGraphics = this.backBuffer.getGraphics();
        bufferGraphics.setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.logic == null || bufferGraphics == null) {
            System.out.println(new StringBuffer().append("mgame ========= ").append(this.logic).append(" Graphics ===========   ").append(bufferGraphics).toString());
        }
        if (this.logic == null) {
            try {
                this.logic = new GameScene(this);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.logic.paint(bufferGraphics);
        graphics.drawImage(this.backBuffer, 0, 0, 0);
        Runtime.getRuntime().gc();
    }

    /**
     * Requests a repaint about every 25 ms, at most about 40 frames a second; an interrupt only
     * skips one pass, since the loop has no exit.
     */
    public void run() {
        while (true) {
            try {
                Thread.sleep(25L);
                this.repaint();
                Runtime.getRuntime().gc();
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Names are resolved from the resource root by prefixing "/". A failed load prints the name
     * and returns null, so callers get null entries instead of exceptions.
     */
    Image loadImage(final String name) {
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/").append(name).toString());
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Image=========      ").append(name).toString());
        }
        return image;
    }

    /**
     * platformRequest returns true when the MIDlet must exit before the platform can handle the
     * request, and that result is kept in urlOpened; exceptions are swallowed and leave urlOpened
     * unchanged.
     */
    public void openUrl(final String url) {
        try {
            this.urlOpened = this.midlet.platformRequest(url);
        } catch (Exception ex) {
        }
    }

    /**
     * Works like openUrl with a fixed address.
     */
    public void openFacebook() {
        try {
            this.urlOpened = this.midlet.platformRequest("https://www.facebook.com/ExampleStudio");
        } catch (Exception ex) {
        }
    }

    // Nearest-neighbour resize of an image by the given width and height factors.
    public Image scaleImage(final Image image, final double scaleX, final double scaleY) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int newWidth = (int) (scaleX * width);
        final int newHeight = (int) (scaleY * height);
        // The whole source image is copied into rgb row by row, width ints per row.
        final int[] rgb = new int[height * width];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        final int[] scaled = new int[newWidth * newHeight];
        // The inner loop always advances exactly one source row (newWidth*columnStep +
        // columnRemainder = width), so this adds the remaining whole rows of the vertical step.
        // Going from 60 rows to 30 gives 60/30*100 - 100 = 100, which skips one row.
        int rowSkip = height / newHeight * width - width;
        final int rowRemainder = height % newHeight;
        // Each output pixel moves by a whole-pixel step, and the remainder is carried in
        // columnCarry. Each time the carry reaches newWidth, one extra source pixel is skipped,
        // which spreads the rounding across the row.
        final int columnStep = width / newWidth;
        final int columnRemainder = width % newWidth;
        // When enlarging, height / newHeight is 0, so rowSkip is -width and each output row
        // rereads the same source row until rowCarry adds one; factors that give a zero width or
        // height make the divisions above throw ArithmeticException.
        int rowCarry = 0;
        int source = 0;
        int target = 0;
        for (int row = newHeight; row > 0; --row) {
            int columnCarry = 0;
            for (int column = newWidth; column > 0; --column) {
                scaled[target++] = rgb[source];
                source += columnStep;
                columnCarry += columnRemainder;
                if (columnCarry >= newWidth) {
                    columnCarry -= newWidth;
                    ++source;
                }
            }
            source += rowSkip;
            // Rows use the same carry: the remainder height % newHeight adds an extra source row
            // whenever rowCarry reaches newHeight.
            rowCarry += rowRemainder;
            if (rowCarry >= newHeight) {
                rowCarry -= newHeight;
                source += width;
            }
        }
        // true keeps the alpha channel, so transparent pixels stay transparent in the scaled copy.
        return Image.createRGBImage(scaled, newWidth, newHeight, true);
    }

    /**
     * Hidden during play, the canvas moves to screen 10 with item 2 and stops audio, as key -7
     * does in play; on other screens nothing changes.
     */
    protected void hideNotify() {
        if (RandomUtil.selectedIndex == 5) {
            RandomUtil.selectedIndex = 10;
            this.stopSounds();
            this.menuIndex = 2;
        }
        System.out.println("In Hideeeee");
    }

    /**
     * Nothing resumes on show; screen and audio stay as hideNotify left them.
     */
    protected void showNotify() {
    }

    void exitGame() {
        this.midlet.notifyDestroyed();
    }

    /**
     * Slot 0 is the only score slot this class reads or writes.
     */
    void loadScore() {
        this.totalScore = this.scores.getScore(0);
    }

    void recordScore(final int score, final int id) {
        this.scores.setScore(score, id);
    }
}
