/*
 * Draws the menus and the game screen and routes touch input by the screen code held in
 * RandomUtil.selectedIndex. All game objects and images live on the shared GameCanvas, which these
 * methods read and change. paint is the frame driver: it draws the screen for the current code and
 * advances the timed screens, and in the playing state drawGame ends by calling updateGame, so the
 * simulation steps once per painted frame. handlePointer passes each touch to the handler for the
 * same code and then to handleDirectionPad. Layout uses a scene space where x and y run from -1 to
 * 1 with y pointing up; menu hit tests compare in pixels and gameplay hit tests in scene units,
 * both through isOverlapping.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the menus and the game screen and handles touch input for each of them.
public class GameScene {

    /**
     * Holds the game objects, images and counters that both the drawing code and the input code
     * read and change.
     */
    GameCanvas world;
    /**
     * 0 means no direction. 1 and 2 lower and raise offsetY, and 3 and 4 lower and raise offsetX;
     * handleDirectionPad sets the value and updateOffsets applies it each frame.
     */
    int dragDirection = 0;
    /**
     * Frame count used as a timer. The logo and splash screens wait on it, sprite animations
     * divide it (for example by 4 for birds), and the power meter moves only on even values; it is
     * zeroed when a timed screen changes.
     */
    int frameCounter = 0;
    /**
     * Counts frames of the intro panel in drawGame: 1 to 4 while it bounces around 0, 4 to 39
     * while it is held at 0, and 40 and above while it leaves.
     */
    int shakeStep = 0;
    /**
     * Power meter level, bouncing between about 1.3 and 24.2 in steps of powerStep; it is drawn as
     * a bar of 2.5 px per unit and mapped to launchPower in updateGame.
     */
    float powerLevel = 0.0f;
    /**
     * Amount shown under the marker bonus message, counted up by 200 per frame toward
     * scoreBoxB.phase. It is separate from world.bonusScore, which is a streak counter.
     */
    int bonusScore = 0;
    /**
     * Vertical position of the intro panel in state 11; it starts at 1.5, above the visible range.
     */
    float slideY = 1.5f;
    /**
     * Per-frame change of slideY, lowered by 0.003 every frame, so the falling panel speeds up.
     */
    float slideSpeed = -0.05f;
    final int maxLimit = 100;
    /**
     * Offsets nudged by 0.005 per frame while a direction is held; in this class they are only
     * printed, by updateOffsets.
     */
    float offsetX = 0.0f;
    float offsetY = 0.0f;
    /**
     * Signed step applied to powerLevel; its sign flips at the ends of the meter's range.
     */
    float powerStep = 1.345f;
    
    /**
     * Only keeps the canvas reference; images are first read from it when drawing or hit-testing.
     */
    GameScene(GameCanvas canvas) throws java.io.IOException {
        world = canvas;
    }

    /**
     * Called once per frame from paint after drawing, so a held direction moves an offset by 0.005
     * per frame, and with dragDirection 0 nothing changes. It then prints the screen code and both
     * offsets on one line to standard output.
     */
    void updateOffsets() {
        switch (dragDirection) {
            case 1:
                offsetY -= 0.005f;
                break;
            case 2:
                offsetY += 0.005f;
                break;
            case 3:
                offsetX -= 0.005f;
                break;
            case 4:
                offsetX += 0.005f;
                break;
        }
        String buf = "";
        buf += RandomUtil.selectedIndex;
        buf += "~~~~~~~~~~~~~~~      ";
        buf += offsetX;
        buf += "~~~~~~~~~~~~       ";
        buf += offsetY;
        System.out.println(buf);
    }

    /**
     * Four touch zones in normalized coordinates, centred at left (-0.7, 0), right (0.7, 0),
     * bottom (0, -0.7) and top (0, 0.7). The 0.2 half-size plus the 0.1 tolerance gives each zone
     * a half-extent of 0.3, so the zones do not overlap. Example: a touch at 15 percent of the
     * width and at mid-height maps to (-0.7, 0) and selects 3. A release (action 2) clears the
     * direction after the tests, so a direction holds only while touching.
     */
    public boolean handleDirectionPad(int action, int x, int y) {
        if (isOverlapping(-0.7f, 0.0f, 0.2f, 0.2f, toNormalizedX(x), toNormalizedY(y), 0.1f))
            dragDirection = 3;
        if (isOverlapping(0.7f, 0.0f, 0.2f, 0.2f, toNormalizedX(x), toNormalizedY(y), 0.1f))
            dragDirection = 4;
        if (isOverlapping(-0.0f, -0.7f, 0.2f, 0.2f, toNormalizedX(x), toNormalizedY(y), 0.1f))
            dragDirection = 1;
        if (isOverlapping(0.0f, 0.7f, 0.2f, 0.2f, toNormalizedX(x), toNormalizedY(y), 0.1f))
            dragDirection = 2;
        if (action == 2)
            dragDirection = 0;
        return true;
    }


    // ===== Coordinate and image helpers =====
    // Conversions between screen pixels and the [-1, 1] scene space.

    float toWorldX(int x) {
        // Scales a pixel length, not a position, to scene units, where the full width is 2 units:
        // 60 px on a 240 px screen gives 0.5. Gameplay hit boxes use it to size images.
        return x / RandomUtil.screenWidthF * 2.0f;
    }

    /**
     * Same scaling for heights, with no offset or flip, so the result is only a size.
     */
    float toWorldY(int y) {
        return y / RandomUtil.screenHeightF * 2.0f;
    }

    void drawImage(Graphics g, Image img, float cx, float cy) {
        // Every image is centred on the given point, so all layout coordinates here are image
        // centres.
        g.drawImage(img, toScreenX(cx), toScreenY(cy), Graphics.HCENTER | Graphics.VCENTER);
    }

    // ===== Top-level dispatch =====
    // Paint and input are routed by the current screen.

    public void paint(Graphics g) {
        // The counter rises before the switch, so the logo lasts 81 painted frames and the splash
        // 61 before each moves on.
        frameCounter++;
        // Screen codes handled here: 0 logo, 2 splash, 3 main menu, 7 help, 9 about, 13 score, 10
        // pause options, 6 and 8 result screens, 5 playing, and 11 the intro panel over the game.
        // Any other code draws nothing.
        switch (RandomUtil.selectedIndex) {
            case 0:
                drawImage(g, world.logoImage, 0.0f, 0.0f);
                if (frameCounter > 80) {
                    RandomUtil.selectedIndex = 2;
                    frameCounter = 0;
                }
                break;
            case 3:
                drawMainMenu(g);
                break;
            case 7:
            case 9:
            case 13:
                drawSubMenu(g);
                break;
            case 10:
                drawOptionsMenu(g);
                break;
            case 6:
            case 8:
                drawSelectMenu(g);
                break;
            case 5:
            case 11:
                drawGame(g);
                break;
            case 2:
                drawImage(g, world.splash, 0.0f, 0.0f);
                if (frameCounter > 60) {
                    RandomUtil.selectedIndex = 3;
                    frameCounter = 0;
                }
                break;
        }
        // Runs after whichever screen was drawn, so the offsets move on every screen.
        updateOffsets();
    }

    /**
     * Codes 0, 2 and 11 have no screen handler, so touches there reach only handleDirectionPad,
     * which runs after every screen handler.
     */
    public boolean handlePointer(int action, int x, int y) {
        switch (RandomUtil.selectedIndex) {
            case 3:
                handleMainMenuPointer(action, x, y);
                break;
            case 7:
            case 9:
            case 13:
                handleSubMenuPointer(action, x, y);
                break;
            case 10:
                handleOptionsPointer(action, x, y);
                break;
            case 6:
            case 8:
                handleSelectPointer(action, x, y);
                break;
            case 5:
                handleGameTouch(action, x, y);
                break;
        }
        handleDirectionPad(action, x, y);
        return true;
    }

    // ===== Menu screens =====

    void drawMainMenu(Graphics g) {
        // Buttons are image centres stacked downward from (0, 0), 0.24 apart: play at 0, about at
        // -0.24, help at -0.48 and high score at -0.72. handleMainMenuPointer hit-tests the same
        // layout.
        float cx = 0.0f;
        float cy = 0.0f;
        float step = 0.24f;
        drawImage(g, world.splash, 0.0f, 0.0f);
        drawImage(g, world.playButton, cx, cy - 0.0f * step);
        drawImage(g, world.aboutImage, cx, cy - 1.0f * step);
        drawImage(g, world.helpImage, cx, cy - 2.0f * step);
        drawImage(g, world.highscoreImage, cx, cy - 3.0f * step);
        drawImage(g, world.moreGamesImage, -0.84f, -0.92f);
        drawImage(g, world.exitButton, 0.84f, -0.92f);
        // menuIndex 1 to 4 marks a stacked button, so the highlight goes over row menuIndex - 1.
        // Value 5 is the exit corner and 6 the more-games corner.
        for (int i = 0; i < 4; i++)
            if (i + 1 == world.menuIndex)
                drawImage(g, world.btnSelect, cx, cy - i * step);
        if (world.menuIndex == 5)
            drawImage(g, world.highlight, 0.84f, -0.92f);
        if (world.menuIndex == 6)
            drawImage(g, world.highlight, -0.84f, -0.92f);
    }

    /**
     * Hit sizes come from the more-games image: half-width 0.4 of its width and half-height 0.45
     * of its height, with the width doubled for the stacked buttons, all in pixels with a 5 px
     * tolerance. menuIndex is cleared and recomputed on every touch event, so it follows the
     * finger, and later tests win.
     */
    boolean handleMainMenuPointer(int action, int x, int y) {
        float halfW = world.moreGamesImage.getWidth() * 0.4f;
        float halfH = world.moreGamesImage.getHeight() * 0.45f;
        float cx = 0.0f;
        float cy = 0.0f;
        float step = 0.24f;
        world.menuIndex = 0;
        for (int i = 0; i < 4; i++)
            if (isOverlapping(toScreenX(cx), toScreenY(cy - i * step), halfW * 2.0f, halfH, x, y, 5.0f))
                world.menuIndex = i + 1;
        if (isOverlapping(toScreenX(0.84f), toScreenY(-0.92f), halfW, halfH, x, y, 5.0f))
            world.menuIndex = 5;
        if (isOverlapping(toScreenX(-0.84f), toScreenY(-0.92f), halfW, halfH, x, y, 5.0f))
            world.menuIndex = 6;
        // On release the hovered item acts and menuIndex is cleared, so no highlight remains.
        // Releasing over nothing (menuIndex 0) does nothing.
        if (action == 2) {
            switch (world.menuIndex) {
                case 1:
                    world.resetRound();
                    break;
                case 2:
                    // Codes 9, 7 and 13 all use drawSubMenu and handleSubMenuPointer, which choose
                    // their content by the code.
                    RandomUtil.selectedIndex = 9;
                    break;
                case 3:
                    RandomUtil.selectedIndex = 7;
                    break;
                case 4:
                    RandomUtil.selectedIndex = 13;
                    break;
                case 5:
                    world.exitGame();
                    break;
                case 6:
                    world.openUrl("http://store.ovi.com/publisher/Sample%20Studio/");
                    break;
            }
            world.menuIndex = 0;
        }
        return true;
    }

    /**
     * The back button sits at (0.85, -0.9); handleSubMenuPointer tests the same centre with
     * backSelect's half-size and sets menuIndex 1 while it is hovered.
     */
    void drawSubMenu(Graphics g) {
        drawImage(g, world.splash, 0.0f, 0.0f);
        if (RandomUtil.selectedIndex == 9)
            drawImage(g, world.aboutText, 0.0f, -0.3f);
        if (RandomUtil.selectedIndex == 7)
            drawHelpScreen(g);
        if (RandomUtil.selectedIndex == 13) {
            drawImage(g, world.box, 0.0f, -0.3f);
            drawNumber(g, world.totalScore, 0.05f, -0.3f, 1);
        }
        drawImage(g, world.backButton, 0.85f, -0.9f);
        if (world.menuIndex == 1)
            drawImage(g, world.backSelect, 0.85f, -0.9f);
    }

    /**
     * Static sample of the game screen under the help text. The power bar is filled to a fixed 50
     * px, the ball count shows 5 and the score 5000, and the positions match those drawGame uses.
     * The aim arrow still follows the current world.launchAngle.
     */
    void drawHelpScreen(Graphics g) {
        drawImage(g, world.bgLayers[0], 0.0f, 0.469f);
        drawImage(g, world.bgLayers[1], 0.0f, -0.239f);
        drawImage(g, world.bgLayers[2], 0.0f, -0.72f);
        drawImage(g, world.plane, -0.4f, 0.244f);
        drawImage(g, world.balloon, -0.609f, -0.07f);
        drawImage(g, world.bowlerFrames[0], 0.04f, -0.544f);
        drawImage(g, world.bonusImages[0], 0.459f, -0.05f);
        drawImage(g, world.batsmanSwing[2], -0.309f, -0.699f);
        drawImage(g, world.bars[0], -0.751f, -0.634f);
        g.setColor(255, 0, 0);
        // Fixed 50 px bar drawn upward from the base point at scene y -0.834, with the same
        // geometry as the power bar in drawGame.
        g.fillRect(toScreenX(-0.749f) - 5, toScreenY(-0.834f) - 50, 9, 50);
        drawImage(g, world.bars[1], -0.751f, -0.91f);
        drawImage(g, world.circle, 0.0f, -1.019f);
        // Procedurally drawn aiming arrow.
        drawAimArrow(g);
        drawImage(g, world.ballNo, 0.85f, 0.8f);
        drawNumber(g, 5, 0.85f, 0.72f, 0);
        drawNumber(g, 5000, -0.915f, 0.8f, 0);
        drawImage(g, world.helpText, 0.0f, -0.2f);
    }

    /**
     * Only the back button is live; releasing over it returns to the main menu (code 3).
     */
    boolean handleSubMenuPointer(int action, int x, int y) {
        world.menuIndex = 0;
        if (isOverlapping(toScreenX(0.85f), toScreenY(-0.9f), world.backSelect.getWidth() * 0.5f, world.backSelect.getHeight() * 0.5f, x, y, 5.0f))
            world.menuIndex = 1;
        if (action == 2 && world.menuIndex == 1) {
            RandomUtil.selectedIndex = 3;
            world.menuIndex = 0;
        }
        return true;
    }

    /**
     * Pause screen, shown as code 10. Sound icon frame 0 means sound is on, and the music icon
     * gets its overlay only when music is off. Highlight positions follow the menuIndex values set
     * by handleOptionsPointer: 1 continue, 2 and 4 the left column, 3 sound, 5 music, 6 home.
     */
    void drawOptionsMenu(Graphics g) {
        drawImage(g, world.splash, 0.0f, 0.0f);
        drawImage(g, world.box, 0.0f, 0.0f);
        drawImage(g, world.gamePauseButton, 0.0f, 0.459f);
        drawImage(g, world.fbButton, -0.3f, 0.2f);
        drawImage(g, world.moreGamesImage, -0.3f, -0.1f);
        drawImage(g, world.soundOnOff[RandomUtil.soundOn ? 0 : 1], 0.4f, 0.2f);
        drawImage(g, world.musicIconBar[0], 0.4f, -0.1f);
        if (!RandomUtil.musicOn)
            drawImage(g, world.musicIconBar[1], 0.4f, -0.1f);
        drawImage(g, world.continueButton, 0.725f, -0.9f);
        drawImage(g, world.homeButton, -0.85f, -0.9f);
        switch (world.menuIndex) {
            case 1:
                drawImage(g, world.btnSelect, 0.725f, -0.9f);
                break;
            case 2:
                drawImage(g, world.highlight, -0.3f, 0.2f);
                break;
            case 3:
                drawImage(g, world.highlight, 0.4f, 0.2f);
                break;
            case 4:
                drawImage(g, world.highlight, -0.3f, -0.1f);
                break;
            case 5:
                drawImage(g, world.highlight, 0.4f, -0.1f);
                break;
            case 6:
                drawImage(g, world.backSelect, -0.85f, -0.9f);
                break;
        }
    }

    /**
     * All hit sizes come from the music icon: halfW is its full width and halfH 0.35 of its
     * height. The icon buttons use half of each and the continue button 1.25 times each, in pixels
     * with a 5 px tolerance. Example: a 40x40 icon gives icon boxes of 20 by 7 px half-size and a
     * continue box of 50 by 17.5.
     */
    boolean handleOptionsPointer(int action, int x, int y) {
        float halfW = world.musicIconBar[0].getWidth();
        float halfH = world.musicIconBar[0].getHeight() * 0.35f;
        world.menuIndex = 0;
        if (isOverlapping(toScreenX(0.725f), toScreenY(-0.9f), halfW * 1.25f, halfH * 1.25f, x, y, 5.0f))
            world.menuIndex = 1;
        if (isOverlapping(toScreenX(-0.3f), toScreenY(0.2f), halfW / 2.0f, halfH / 2.0f, x, y, 5.0f))
            world.menuIndex = 2;
        if (isOverlapping(toScreenX(0.4f), toScreenY(0.2f), halfW / 2.0f, halfH / 2.0f, x, y, 5.0f))
            world.menuIndex = 3;
        if (isOverlapping(toScreenX(-0.3f), toScreenY(-0.1f), halfW / 2.0f, halfH / 2.0f, x, y, 5.0f))
            world.menuIndex = 4;
        if (isOverlapping(toScreenX(0.4f), toScreenY(-0.1f), halfW / 2.0f, halfH / 2.0f, x, y, 5.0f))
            world.menuIndex = 5;
        if (isOverlapping(toScreenX(-0.85f), toScreenY(-0.9f), halfW / 2.0f, halfH / 2.0f, x, y, 5.0f))
            world.menuIndex = 6;
        if (action == 2) {
            switch (world.menuIndex) {
                case 1:
                    // Resuming restarts the looping track only when RandomUtil.musicOn is set, the
                    // state drawn without the musicIconBar overlay.
                    if (RandomUtil.musicOn)
                        world.loopSound(0);
                    else
                        world.stopSounds();
                    // Continue returns to play (code 5) without changing round state, so the game
                    // goes on from where it paused.
                    RandomUtil.selectedIndex = 5;
                    break;
                case 2:
                    world.openFacebook();
                    break;
                case 3:
                    // The sound and music toggles only flip flags here; the music flag is next
                    // read when continue is pressed.
                    RandomUtil.soundOn = !RandomUtil.soundOn;
                    break;
                case 4:
                    world.openUrl("http://store.ovi.com/publisher/Sample%20Studio/");
                    break;
                case 5:
                    RandomUtil.musicOn = !RandomUtil.musicOn;
                    break;
                case 6:
                    // Home goes to the main menu and leaves the paused round as it is; play from
                    // the main menu calls resetRound.
                    RandomUtil.selectedIndex = 3;
                    break;
            }
            world.menuIndex = 0;
        }
        return true;
    }

    /**
     * Result screen for codes 6 and 8. The five rows sit 0.12 apart downward from y 0.3, with
     * their values at x 0.25. scoreMenu marks the row whose scoreLines entry is pulsed each frame,
     * and the rows after it are hidden: with scoreMenu 2, rows 0 to 2 are drawn and row 2 is
     * animating. Once scoreMenu reaches scoreLines.length nothing pulses, and from 4 on all five
     * rows show.
     */
    void drawSelectMenu(Graphics g) {
        float baseY = 0.3f;
        float baseX = 0.0f;
        float step = 0.12f;
        drawImage(g, world.splash, 0.0f, 0.0f);
        drawImage(g, world.box, 0.0f, 0.0f);
        drawImage(g, world.scoreboard, 0.0f, 0.459f);
        drawImage(g, world.targetWindow, baseX, baseY);
        drawImage(g, world.bonusShotImage, baseX, baseY - step);
        drawImage(g, world.extraBonusImage, baseX, baseY - step * 2.0f);
        drawImage(g, world.previousScoreImage, baseX, baseY - step * 3.0f);
        drawImage(g, world.newScoreImage, baseX, baseY - step * 4.0f);
        float numX = 0.25f;
        if (world.scoreMenu < world.scoreLines.length)
            world.scoreLines[world.scoreMenu].pulse();
        drawNumber(g, world.scoreLines[0].timer, numX, baseY, 0);
        if (world.scoreMenu > 0)
            drawNumber(g, world.scoreLines[1].timer, numX, baseY - step, 0);
        if (world.scoreMenu > 1)
            drawNumber(g, world.scoreLines[2].timer, numX, baseY - 2.0f * step, 0);
        if (world.scoreMenu > 2)
            drawNumber(g, world.scoreLines[3].timer, numX, baseY - 3.0f * step, 0);
        if (world.scoreMenu > 3)
            drawNumber(g, world.scoreLines[4].timer, numX, baseY - 4.0f * step, 0);
        // Code 6 shows continue and code 8 shows retry. Both sit at (0.35, -0.46) and map to
        // menuIndex 1.
        Image imgB = RandomUtil.selectedIndex == 6 ? world.continueButton : world.retryButton;
        drawImage(g, imgB, 0.35f, -0.46f);
        drawImage(g, world.homeButton, -0.35f, -0.46f);
        switch (world.menuIndex) {
            case 1:
                drawImage(g, world.btnSelect, 0.35f, -0.46f);
                break;
            case 2:
                drawImage(g, world.backSelect, -0.35f, -0.46f);
                break;
        }
    }

    /**
     * Half-sizes come from the home button (0.5 of its width and 0.35 of its height), and the
     * right button is 1.3 times wider. On release, menuIndex 1 starts a new round and first raises
     * world.level only on code 6, so retry replays the same level.
     */
    boolean handleSelectPointer(int action, int x, int y) {
        float halfW = world.homeButton.getWidth() * 0.5f;
        float halfH = world.homeButton.getHeight() * 0.35f;
        world.menuIndex = 0;
        if (isOverlapping(toScreenX(0.35f), toScreenY(-0.46f), halfW * 1.3f, halfH, x, y, 5.0f))
            world.menuIndex = 1;
        if (isOverlapping(toScreenX(-0.35f), toScreenY(-0.46f), halfW, halfH, x, y, 5.0f))
            world.menuIndex = 2;
        if (action == 2) {
            switch (world.menuIndex) {
                case 1:
                    if (RandomUtil.selectedIndex == 6)
                        world.level++;
                    world.resetRound();
                    break;
                case 2:
                    RandomUtil.selectedIndex = 3;
                    break;
            }
            world.menuIndex = 0;
        }
        return true;
    }

    // Advances all systems, then checks object overlap by hand.
    void updateGame() {
        // While canShoot is false the power meter runs. powerLevel bounces between its ends,
        // moving only on even frames, and launchPower = 0.003 * powerLevel + 0.028, capped at 0.1.
        // Example: from 0 the level climbs in steps of 1.345 to 24.21, where 0.0726 + 0.028 =
        // 0.1006 is capped to 0.1; at the low end, 1.345 gives about 0.032. Setting canShoot
        // freezes launchPower for the next swing.
        if (!world.canShoot) {
            if (powerLevel > 24.0f)
                powerStep = -1.345f;
            if (powerLevel <= 2.0f)
                powerStep = 1.345f;
            if (frameCounter % 2 == 0)
                powerLevel += powerStep;
            world.launchPower = powerLevel * 0.003f;
            world.launchPower += 0.028f;
            if (world.launchPower >= 0.1f)
                world.launchPower = 0.1f;
        }
        // The bowler animation advances only once the shot is armed. After animator.done, the ball
        // (bonus) updates every frame and landings counts up; resetBall uses that count to end the
        // shot.
        if (world.canShoot)
            world.animator.advance();
        world.shooter.animate();
        if (world.animator.done) {
            world.bonus.update();
            world.bonus.landings++;
        }
        world.effectB.swing();
        world.flyer.step();
        // flyer is respawned by setupFlyer once it is well off-scene: past 3 when kind is 0, or
        // past -3 when kind is positive. drawGame uses the same kind to pick the sprite: 0 birds,
        // 1 plane, 2 helicopters.
        if (world.flyer.kind == 0 && world.flyer.posX > 3.0f)
            world.setupFlyer();
        if (world.flyer.kind > 0 && world.flyer.posX < -3.0f)
            world.setupFlyer();
        // While no marker is up, markerTimer rises on every second frame, so passing 200 takes
        // over 400 frames. The marker then appears at a random spot within x ±0.7 and y ±0.4.
        if (!world.markerShown) {
            if (frameCounter % 2 == 0)
                world.markerTimer++;
            // The threshold is redrawn on every check, so the marker appears at some markerTimer
            // between 201 and 300. It is never later than 300, since 300 > 200 + 99.
            if (world.markerTimer > 200 + RandomUtil.random.nextInt(100)) {
                world.markerShown = true;
                world.markerX = RandomUtil.randomFloat(-0.7f, 0.7f);
                world.markerY = RandomUtil.randomFloat(-0.4f, 0.4f);
            }
        }

        // Contact is sampled at seven points along the bat, 0.04 apart, in the direction drawGame
        // stores in batStepX/batStepY. ballStruck and the break make only the first contact of a
        // delivery count.
        if (world.shooter.playing && world.shooter.frame > 2 && world.animator.done)
            for (int i = 0; i < 7; i++) {
                // A hit also needs the ball below the bat's base point (posY - 0.015). The ball is
                // relaunched from where it is with launchVelX and launchVelY, first raised to
                // -0.79 if it is lower, and tempScore is cleared.
                if (!world.ballStruck && isOverlapping(world.shooter.posX + 0.04f + world.batStepX * i, world.shooter.posY - 0.015f + world.batStepY * i, toWorldX(world.smoke.getWidth()) * 0.5f, toWorldY(world.smoke.getHeight()) * 0.5f, world.bonus.posX, world.bonus.posY, toWorldY(world.ball.getHeight()) * 0.5f) && world.bonus.posY < world.shooter.posY - 0.015f) {
                    world.ballStruck = true;
                    world.counterZ++;
                    world.shots++;
                    world.tempScore = 0;
                    if (world.bonus.posY < -0.79f)
                        world.bonus.posY = -0.79f;
                    world.bonus.init(world.bonus.posX, world.bonus.posY, world.launchVelX, world.launchVelY);
                    world.spark.startBlast(world.bonus.posX, world.bonus.posY, 0);
                    break;
                }
            }
        // The checks in this block apply only to a struck ball not yet marked hit (bonus.hit).
        // Most targets also require velY below -0.012.
        if (world.ballStruck && !world.bonus.hit) {
            // Bounce strip: a box centred at (0, -0.51) with half-size 0.489 by 0.04. It applies
            // only to soft shots (launchVelY at most 0.045) and only once per delivery, through
            // bounced. A first contact needs velY of at most -0.01 unless bounceCount is already
            // positive.
            if (isOverlapping(0.0f, -0.51f, 0.489f, 0.04f, world.bonus.posX, world.bonus.posY, 0.02f) && !world.bonus.bounced && world.launchVelY <= 0.045f) {
                if (world.bonus.bounceCount > 0)
                    bounceBall();
                else if (world.bonus.velY <= -0.01f)
                    bounceBall();
            }
            // A marker hit needs circle overlap (0.04 + 0.02) and velY below -0.012. The count
            // drawn by drawGame restarts at 0, and scoreBoxB carries 10000 plus a randomInt(1000,
            // 5000) draw. The marker is parked at -100, and setting landings to -50 means 151 more
            // updates pass before resetBall ends the shot.
            if (isWithinRadius(world.markerX, world.markerY, 0.04f, world.bonus.posX, world.bonus.posY, 0.02f))
                if (world.bonus.velY < -0.012f) {
                    world.playSound(5);
                    world.markerShown = false;
                    world.markerTimer = 0;
                    bonusScore = 0;
                    world.scoreBoxB.startBlast(world.bonus.posX, world.bonus.posY, 10000 + RandomUtil.randomInt(1000, 5000));
                    world.scoreBonus3 += world.scoreBoxB.phase;
                    world.markerY = -100.0f;
                    world.markerX = -100.0f;
                    world.bonus.landings = -50;
                }
            checkPegCollisions();
            // Scenery targets only count for a strong launch.
            if (world.launchVelY > 0.045f) {
                checkCarCollisions();
                checkTargetCollisions();
                checkRoundCollisions();
                checkBlockCollisions();
                checkSlotCollisions();
            }
        }
        // Balloon hit: the test point is 0.35 balloon heights above effectB's position. It is
        // checked whenever effectB.done holds, not only after a bat contact. It pays 6500, adds a
        // ball, calls spawnParticlesAt(-100, -100) on effectB and sets its timer to -50; drawGame
        // draws the balloon only while that timer is above 50.
        if (world.effectB.done && isWithinRadius(
                world.effectB.x,
                world.effectB.y + toWorldY(world.balloon.getHeight()) * 0.35f,
                0.02f, world.bonus.posX, world.bonus.posY, 0.02f)
                && world.bonus.velY < -0.012f) {
            world.playSound(5);
            world.effectB.spawnParticlesAt(-100.0f, -100.0f);
            world.effectB.timer = -50;
            world.effectA.spawnParticlesAt(world.bonus.posX, world.bonus.posY);
            world.scoreBoxA.startBlast(world.bonus.posX, world.bonus.posY, 6500);
            world.roundScore += world.scoreBoxA.phase;
            world.scoreBonus2 += 6500;
            world.ballsRemaining++;
            world.bonus.deactivate();
            world.balloonHits++;
        }
        // The flyer hit uses a small box (0.02 by 0.025) and the looser speed test -0.006. The
        // flyer is moved to y 100 and is not respawned here, because setupFlyer runs only on its x
        // position.
        if (isOverlapping(world.flyer.posX, world.flyer.posY, 0.02f, 0.025f, world.bonus.posX, world.bonus.posY, 0.02f) && world.bonus.velY < -0.006f) { // while hit other ball
            world.playSound(5);
            world.flyer.posY = 100.0f;
            world.effectA.spawnParticlesAt(world.bonus.posX, world.bonus.posY);
            world.scoreBoxA.startBlast(world.bonus.posX, world.bonus.posY, 1000);
            world.roundScore += world.scoreBoxA.phase;
            world.scoreBonus2 += 1000;
            world.ballsRemaining++;
            world.bonus.deactivate();
        }
        // windowsBroken must equal levelTarget exactly, and bannerShown makes the banner start only once. It
        // starts at y 1.2, and drawGame slides it down 0.04 per frame to 0.6, which takes 15
        // frames.
        if (world.windowsBroken == world.levelTarget && !world.bannerShown) { // level target reached
            world.totalLine.startBlast(0.0f, 1.2f, 0);
            world.bannerShown = true;
        }
        // A struck ball leaves at most one sparkle per update; spawnSparkle reuses free slots.
        if (world.ballStruck)
            spawnSparkle(world.bonus.posX, world.bonus.posY);
        // After the bowler finishes, a ball between y -0.9 and -1.0 shows message 8, raises
        // tempScore and plays sound 2 on every update it stays in that band. counterZ is cleared
        // there in any case.
        if (world.bonus.posY < -0.9f && world.bonus.posY > -1.0f) {
            if (world.animator.done) {
                world.scoreBoxA.startBlast(0.0f, 0.0f, 8);
                world.tempScore++;
                world.playSound(2);
            }
            world.counterZ = 0;
        }
        // Runs on every update, but acts only once landings passes 100.
        resetBall();
    }

    /**
     * Each index tests one left-moving and one right-moving car, using a box of 0.35 by 0.3 of the
     * first car frame's scene size and the -0.006 speed test.
     */
    void checkCarCollisions() {
        for (int i = 0; i < world.carsMovingLeft.length; i++) {
            if (isOverlapping(
                        world.carsMovingLeft[i].posX,
                        world.carsMovingLeft[i].posY,
                        toWorldX(world.carFrames[0].getWidth()) * 0.35f,
                        toWorldY(world.carFrames[0].getHeight()) * 0.3f,
                        world.bonus.posX, world.bonus.posY, 0.02f)
                        && world.bonus.velY < -0.006f) {
                int c;
                // A left-moving car's frame (kind) picks its message and score: kind 2 shows
                // message 1 and kind 3 message 2, both worth 1000, and any other kind shows
                // message 0 and is worth 500.
                if (world.carsMovingLeft[i].kind == 2) { c = 1; }else if (world.carsMovingLeft[i].kind == 3) {c = 2;} else {c = 0;}
                if (c == 0) {
                    world.roundScore += 500; // 500
                    world.scoreBonus2 += 500;   // 500
                } else {
                    world.roundScore += 1000; // 1000
                    world.scoreBonus2 += 1000; // 1000
                }
                world.playSound(3);
                world.effectA.spawnParticlesAt(world.bonus.posX, world.bonus.posY);
                world.scoreBoxA.startBlast(world.bonus.posX, world.bonus.posY, c);
                // hitFlag marks this shot for the car streak in updateComboCounters.
                world.hitFlag = true;
                world.bonus.deactivate();
                world.carHits++;
            }
            if (isOverlapping(
                        world.carsMovingRight[i].posX,
                        world.carsMovingRight[i].posY,
                        toWorldX(world.carFrames[0].getWidth()) * 0.35f,
                        toWorldY(world.carFrames[0].getHeight()) * 0.3f,
                        world.bonus.posX, world.bonus.posY, 0.02f)
                        && world.bonus.velY < -0.006f) {
                world.playSound(3);
                world.effectA.spawnParticlesAt(world.bonus.posX, world.bonus.posY);
                world.scoreBoxA.startBlast(world.bonus.posX, world.bonus.posY, 0);
                world.roundScore += 500; // 500
                world.scoreBonus2 += 500; // 500
                world.hitFlag = true;
                world.bonus.deactivate();
                world.carHits++;

            }
        }
    }

    /**
     * Window targets sit at (RandomUtil.xOffsets[i], yOffsets[i]). Before each test the switch
     * writes the window image index for slot i into bursts[i].kind; indices outside 0 to 35 keep
     * the kind they had.
     */
    void checkTargetCollisions() {
        for (int i = 0; i < RandomUtil.xOffsets.length; i++) {
            switch (i) {
                case 0:
                case 1:
                    world.bursts[i].kind = 0;
                    break;
                case 2:
                case 3:
                case 4:
                    world.bursts[i].kind = 1;
                    break;
                case 5:
                case 6:
                    world.bursts[i].kind = 11;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    world.bursts[i].kind = 2;
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                    world.bursts[i].kind = 3;
                    break;
                case 16:
                    world.bursts[i].kind = 10;
                    break;
                case 17:
                case 18:
                case 19:
                    world.bursts[i].kind = 4;
                    break;
                case 20:
                case 21:
                    world.bursts[i].kind = 12;
                    break;
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                    world.bursts[i].kind = 5;
                    break;
                case 29:
                    world.bursts[i].kind = 7;
                    break;
                case 30:
                    world.bursts[i].kind = 8;
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                    world.bursts[i].kind = 6;
                    break;
                case 35:
                    world.bursts[i].kind = 9;
                    break;
            }
            // The hit box is 0.12 by 0.15 of the first window image's scene size. The last two
            // entries use a fixed 0.01 by 0.015 box and, in drawGame, the windowScaled image.
            float hitR = toWorldX(world.windows[0].getWidth()) * 0.12f;
            float hitA = toWorldY(world.windows[0].getHeight()) * 0.15f;
            if (i >= RandomUtil.xOffsets.length - 2) {
                hitR = 0.01f;
                hitA = 0.015f;
            }
            // A hit pays 1000 to roundScore and scoreBonus1, shows message 3, counts toward
            // windowsBroken (the level target) and sets bonusActive for the window streak.
            // bursts[i] is configured at the window's position with its kind; slots 29, 30 and the
            // last two do not spawn the single burst overlay.
            if (isOverlapping(
                        RandomUtil.xOffsets[i],
                        RandomUtil.yOffsets[i],
                        hitR, hitA,
                        world.bonus.posX, world.bonus.posY, 0.02f)
                        && world.bonus.velY < -0.012f) {
                world.effectA.spawnParticlesAt(world.bonus.posX, world.bonus.posY);
                world.scoreBoxA.startBlast(world.bonus.posX, world.bonus.posY, 3);
                world.spawnParticles(world.bonus.posX, world.bonus.posY);
                world.bursts[i].configure(RandomUtil.xOffsets[i], RandomUtil.yOffsets[i], world.bursts[i].kind);
                if (i != 29 && i != 30 && i < RandomUtil.xOffsets.length - 2)
                    world.burst.spawn(RandomUtil.xOffsets[i], RandomUtil.yOffsets[i]);
                world.roundScore += 1000; // 1000
                world.scoreBonus1 += 1000; // 1000
                world.windowsBroken++;
                world.windowHits++;
                world.bonusActive = true;
                world.bonus.deactivate();
                world.playSound(4);
            }
        }
        // Second target set: boxes at (RandomUtil.angles[i], angleDeltas[i]) sized 0.15 by 0.25 of
        // the third window image. Each is worth 500, shows message 5 and is counted in signHits.
        for (int i = 0; i < RandomUtil.angles.length; i++) {
            float hitR = toWorldX(world.windows[2].getWidth()) * 0.15f;
            float hitA = toWorldY(world.windows[2].getHeight()) * 0.25f;
            if (isOverlapping(
                        RandomUtil.angles[i],
                        RandomUtil.angleDeltas[i],
                        hitR,
                        hitA,
                        world.bonus.posX,
                        world.bonus.posY,
                        0.02f)
                        && world.bonus.velY < -0.012f) {
                world.playSound(3);
                world.effectA.spawnParticlesAt(world.bonus.posX, world.bonus.posY);
                world.scoreBoxA.startBlast(world.bonus.posX, world.bonus.posY, 5);
                world.scoreBonus2 += 500; // 500
                world.bonus.deactivate();
                world.roundScore += 500; // 500
                world.signHits++;
            }
        }
    }

    /**
     * These obstacles only stop the ball, with particles and no score, and are checked for every
     * struck ball. Soft shots (launchVelY at most 0.045) stop on any overlap, while strong shots
     * need velY below -0.012. Box centres and half-sizes come from tiltValues, tiltDeltas and the
     * two sizeSteps rows.
     */
    void checkPegCollisions() {
        for (int i = 0; i < RandomUtil.tiltValues.length; i++) {
            if (world.launchVelY <= 0.045f) {
                if (isOverlapping(RandomUtil.tiltValues[i], RandomUtil.tiltDeltas[i], RandomUtil.sizeSteps[0][i], RandomUtil.sizeSteps[1][i],
                            world.bonus.posX, world.bonus.posY, 0.02f)) {
                    world.effectA.spawnParticlesAt(world.bonus.posX, world.bonus.posY);
                    world.bonus.deactivate();
                }
            } else if (isOverlapping(RandomUtil.tiltValues[i], RandomUtil.tiltDeltas[i], RandomUtil.sizeSteps[0][i], RandomUtil.sizeSteps[1][i],
                        world.bonus.posX, world.bonus.posY, 0.02f)
                        && world.bonus.velY < -0.012f) {
                world.effectA.spawnParticlesAt(world.bonus.posX, world.bonus.posY);
                world.bonus.deactivate();
            }
        }
    }

    /**
     * Boxes at curvePoints with half-sizes from curveWeights. A hit more than half the half-height
     * above the box centre counts as a top hit, with message 6, bonusFlag for the streak and a
     * topHits increment; lower hits show message 4. Both pay 500.
     */
    void checkBlockCollisions() {
        for (int i = 0; i < RandomUtil.curvePoints[0].length; i++) {
            float hitR = RandomUtil.curveWeights[0][i];
            float hitA = RandomUtil.curveWeights[1][i];
            if (isOverlapping(
                        RandomUtil.curvePoints[0][i],
                        RandomUtil.curvePoints[1][i],
                        hitR, hitA,
                        world.bonus.posX, world.bonus.posY, 0.02f)
                        && world.bonus.velY < -0.012f) {
                int c;
                if (world.bonus.posY > RandomUtil.curvePoints[1][i] + hitA * 0.5f) {
                    c = 6;
                    world.bonusFlag = true;
                    world.topHits++;
                } else {
                    c = 4;
                }
                world.effectA.spawnParticlesAt(world.bonus.posX, world.bonus.posY);
                world.scoreBoxA.startBlast(world.bonus.posX, world.bonus.posY, c);
                world.bonus.deactivate();
                world.roundScore += 500; // 500
                world.scoreBonus2 += 500; // 500
                world.playSound(3);
            }
        }
        // Ten fixed boxes of half-size 0.03 along a line from (-0.809, -0.309) to (-0.404,
        // -0.165), stepping 0.045 in x and 0.016 in y. Each hit is a top hit worth 500.
        for (int i = 0; i < 10; i++) {
            if (isOverlapping(
                        -0.809f + i * 0.045f,
                        -0.309f + i * 0.016f,
                        0.03f, 0.03f,
                        world.bonus.posX,
                        world.bonus.posY, 0.02f)
                        && world.bonus.velY < -0.012f) {
                world.bonusFlag = true;
                world.effectA.spawnParticlesAt(world.bonus.posX, world.bonus.posY);
                world.scoreBoxA.startBlast(world.bonus.posX, world.bonus.posY, 6);
                world.bonus.deactivate();
                world.roundScore += 500; // 500
                world.scoreBonus2 += 500; // 500
                world.topHits++;
                world.playSound(3);
            }
        }
    }

    /**
     * Fixed 0.025 by 0.02 boxes at wavePoints. Indices 2 to 5 are top hits with message 6 and
     * bonusFlag, and the rest show the number 500; each pays 500.
     */
    void checkSlotCollisions() {
        float hitR = 0.025f;
        float hitA = 0.02f;
        for (int i = 0; i < RandomUtil.wavePoints[0].length; i++) {
            if (isOverlapping(
                        RandomUtil.wavePoints[0][i],
                        RandomUtil.wavePoints[1][i],
                        hitR, hitA,
                        world.bonus.posX, world.bonus.posY, 0.02f)
                        && world.bonus.velY < -0.012f) {
                world.effectA.spawnParticlesAt(world.bonus.posX, world.bonus.posY);
                if (i > 1 && i < 6) {
                    world.scoreBoxA.startBlast(world.bonus.posX, world.bonus.posY, 6);
                    world.bonusFlag = true;
                    world.topHits++;
                } else
                    world.scoreBoxA.startBlast(world.bonus.posX, world.bonus.posY, 500);
                world.bonus.deactivate();
                world.roundScore += 500; // 500
                world.scoreBonus2 += 500; // 500
                world.playSound(3);
            }
        }
    }

    /**
     * Circle targets at (startOffsets[i], endOffsets[i]) with radius 0.022 against the ball's
     * 0.02. Each is worth 500, drawn as a number.
     */
    void checkRoundCollisions() {
        for (int i = 0; i < RandomUtil.startOffsets.length; i++) {
            if (isWithinRadius(
                        RandomUtil.startOffsets[i],
                        RandomUtil.endOffsets[i],
                        0.022f,
                        world.bonus.posX,
                        world.bonus.posY,
                        0.02f)
                        && world.bonus.velY < -0.012f) {
                world.effectA.spawnParticlesAt(world.bonus.posX, world.bonus.posY);
                world.scoreBoxA.startBlast(world.bonus.posX, world.bonus.posY, 500);
                world.roundScore += 500; // 500
                world.bonus.deactivate();
                world.scoreBonus2 += 500; // 500
                world.playSound(5);
            }
        }
    }

    // Sends the ball back up with a fixed bounce in the launch direction.
    void bounceBall() {
        // bounced keeps the bounce strip in updateGame from firing again this delivery. The x
        // speed is 0.011 with the sign of launchVelX, and zero takes the positive branch.
        world.bonus.bounced = true;
        world.bonus.bounceCount = 0;
        world.bonus.velY = -0.01f;
        if (world.launchVelX < 0.0f)
            world.bonus.velX = -0.011f;
        else
            world.bonus.velX = 0.011f;
    }

    // Once the ball has settled, reset the shot; with no balls left the round ends.
    void resetBall() {
        // landings counts updates since the animator finished. After more than 100, the shot is
        // reset. With no balls left (ballsRemaining below 1), the round ends: reaching levelTarget
        // goes to the win screen 6, otherwise to the retry screen 8.
        if (world.bonus.landings > 100) {
            world.animator.reset();
            world.bonus.landings = 0;
            world.ballStruck = false;
            world.canShoot = false;
            world.aimSet = false;
            world.launchVelY = 0.0f;
            world.launchVelX = 0.0f;
            // Combo counters are updated before the ball check, so a streak bonus earned on the
            // last ball keeps the round going.
            updateComboCounters();
            if (world.ballsRemaining < 1) {
                if (world.windowsBroken >= world.levelTarget)
                    RandomUtil.selectedIndex = 6;
                else
                    RandomUtil.selectedIndex = 8;
                world.finishRound();
            }
        }
    }

    // Promote good streaks into bonus balls.
    void updateComboCounters() {
        // Three separate streaks count consecutive shots: ballScore for window hits (bonusActive),
        // world.bonusScore for car hits (hitFlag) and streak for top hits (bonusFlag). A shot
        // without the matching flag resets that streak.
        if (world.bonusActive)
            world.ballScore++;
        else
            world.ballScore = 0;
        if (world.hitFlag)
            world.bonusScore++;
        else
            world.bonusScore = 0;
        if (world.bonusFlag)
            world.streak++;
        else
            world.streak = 0;
        // Rewards go by message number: message 10 gives one ball at a streak of 3, message 11 two
        // balls at 5, and message 12 three balls past 9 window hits or past 6 for the other
        // streaks, which also clears all three. Example: ten window hits in a row earn 1 + 2 + 3 =
        // 6 balls, and then counting restarts.
        if (world.ballScore == 3 || world.bonusScore == 3 || world.streak == 3) {
            world.playSound(5);
            world.scoreBoxA.startBlast(0.0f, 0.8f, 10);
            world.ballsRemaining++;
        }
        if (world.ballScore == 5 || world.bonusScore == 5 || world.streak == 5) {
            world.playSound(5);
            world.scoreBoxA.startBlast(0.0f, 0.8f, 11);
            world.ballsRemaining += 2;
        }
        if (world.ballScore > 9 || world.bonusScore > 6 || world.streak > 6) {
            world.playSound(5);
            world.scoreBoxA.startBlast(0.0f, 0.8f, 12);
            world.ballsRemaining += 3;
            world.streak = 0;
            world.bonusScore = 0;
            world.ballScore = 0;
        }
        // The flags are cleared so each shot starts with none set; the collision checks set them
        // again.
        world.hitFlag = false;
        world.bonusFlag = false;
        world.bonusActive = false;
    }

    // Helper primitives shared by several effects.

    void drawParticles(Graphics g) {
        // Every particle is updated each frame, but only those with x inside (-1, 1) are drawn,
        // using the particle's frame as the index into mirrors.
        for (int i = 0; i < world.particles.length; i++) {
            if (world.particles[i].x > -1.0f && world.particles[i].x < 1.0f)
                drawImage(g, world.mirrors[world.particles[i].frame], world.particles[i].x, world.particles[i].y);
            world.particles[i].update();
        }
    }

    // ===== Gameplay =====

    void spawnSparkle(float x, float y) {
        // Takes the first debris slot lying outside ±1.1 on either axis and places it left of and
        // above the ball's position, by 0.45 and 0.5 of the ball image's scene size, with the
        // ball's power. count limits this to one sparkle per call, and none is added when no slot
        // is free.
        int count = 0;
        float w = toWorldX(world.ball.getWidth()) * 0.45f;
        float h = toWorldY(world.ball.getHeight()) * 0.5f;
        for (int i = 0; i < world.debris.length && count < 1; i++) {
            if (world.debris[i].x < -1.1 || world.debris[i].x > 1.1 || world.debris[i].y < -1.1 || world.debris[i].y > 1.1) {
                count++;
                world.debris[i].placeWithAlpha(x - w, y + h, world.bonus.power);
            }
        }
    }

    /**
     * Each sparkle inside ±1.2 is drawn as a yellow filled circle up to 7 px across, scaled by its
     * alpha, and then fades. fillArc puts the circle's top-left corner at the point.
     */
    void drawSparkles(Graphics g) {
        for (int i = 0; i < world.debris.length; i++)
            if (world.debris[i].x > -1.2 && world.debris[i].x < 1.2 && world.debris[i].y > -1.2 && world.debris[i].y < 1.2) {
                g.setColor(247, 235, 2);
                g.fillArc(toScreenX(world.debris[i].x), toScreenY(world.debris[i].y), (int) (7.0f * world.debris[i].alpha), (int) (7.0f * world.debris[i].alpha), 0, 360);
                world.debris[i].fadeOut();
            }
    }

    // Draws the aiming arrow at the bottom centre, pointing along the launch angle.
    void drawAimArrow(Graphics g) {
        // The arrow starts 3 px above the bottom centre. The shaft is 30 px long along
        // launchAngle, measured from straight up, and each side of the head is 10 px at ±45
        // degrees; the results are stored in world fields. Example: angle 0 gives shaftX 0 and
        // shaftY 30, so the tip is 30 px straight up.
        int cx = RandomUtil.screenWidth / 2;
        int cy = RandomUtil.screenHeight - 3;
        world.shaftX = (int) (30.0 * Math.sin(world.launchAngle));
        world.shaftY = (int) (30.0 * Math.cos(world.launchAngle));
        world.headRightX = (int) (10.0 * Math.sin(world.launchAngle + Math.toRadians(45.0)));
        world.headRightY = (int) (10.0 * Math.cos(world.launchAngle + Math.toRadians(45.0)));
        world.headLeftX = (int) (10.0 * Math.sin(world.launchAngle + Math.toRadians(315.0)));
        world.headLeftY = (int) (10.0 * Math.cos(world.launchAngle + Math.toRadians(315.0)));
        g.setColor(255, 255, 255);
        g.setGrayScale(255);
        g.setStrokeStyle(Graphics.SOLID);
        // Drawing repeats with small offsets so the shaft and head are about 3 px thick; in
        // integer maths, j / 2 gives 0, 0 and 1.
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                g.drawLine(cx + j / 2, cy + i, cx - world.shaftX + j / 2, cy - world.shaftY + i);
        cx -= world.shaftX;
        cy -= world.shaftY;
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                g.fillTriangle(cx + j, cy + i,
                        cx + world.headRightX + j / 2,
                        cy + world.headRightY + i,
                        cx + world.headLeftX + j / 2,
                        cy + world.headLeftY + i);
    }

    // Rendering is painter's order.
    // If something overlaps, it's usually because it appeared later in this sequence.
    void drawGame(Graphics g) {
        drawImage(g, world.bgLayers[0], 0.0f, 0.469f);
        // A ball already marked hit is drawn here, behind the scenery, with its sparkles;
        // otherwise it is drawn later, in front of the bowler. The circle is 1.5 times half the
        // ball image, scaled by bonus.power.
        if (world.bonus.hit) {
            int w = (int) (world.ball.getWidth() * 0.5f);
            int h = (int) (world.ball.getHeight() * 0.5f);
            g.setColor(255, 255, 255);
            g.fillArc(toScreenX(world.bonus.posX) - w, toScreenY(world.bonus.posY) - h, (int) (w * 1.5f * world.bonus.power), (int) (h * 1.5f * world.bonus.power), 0, 360);
            drawSparkles(g);
        }
        // The flyer is drawn only while its x is within ±1.2. Birds change frame every 4 frames,
        // and the helicopter alternates two frames.
        if (world.flyer.posX > -1.2f && world.flyer.posX < 1.2f) {
            if (world.flyer.kind == 0)
                drawImage(g, world.birds[frameCounter / 4 % world.birds.length], world.flyer.posX, world.flyer.posY);
            if (world.flyer.kind == 1)
                drawImage(g, world.plane, world.flyer.posX, world.flyer.posY);
            if (world.flyer.kind == 2)
                drawImage(g, world.helicopters[frameCounter / 4 % 2], world.flyer.posX, world.flyer.posY);
        }
        // The balloon shows only while effectB.timer is above 50, so the -50 set on a hit keeps it
        // hidden until the timer passes 50 again.
        if (world.effectB.x > -1.0f && world.effectB.x < 1.0f && world.effectB.timer > 50) {
            drawImage(g, world.balloon, world.effectB.x, world.effectB.y);
        }
        drawImage(g, world.bgLayers[1], 0.0f, -0.239f);
        for (int i = 0; i < world.bursts.length; i++)
            if (world.bursts[i].posX > -1.0f && world.bursts[i].posX < 1.0f) {
                // The same array renders several different visual families because
                // world.bursts[i].kind was assigned earlier in checkTargetCollisions().
                if (i < world.bursts.length - 2)
                    drawImage(g, world.windows[world.bursts[i].kind], world.bursts[i].posX, world.bursts[i].posY);
                else
                    drawImage(g, world.windowScaled, world.bursts[i].posX, world.bursts[i].posY);
            }
        // The single window overlay (burst) is drawn with windowMen[kind] and advanced only while
        // it is on scene.
        if (world.burst.posX > -1.0f && world.burst.posX < 1.0f) {
            drawImage(g, world.windowMen[world.burst.kind], world.burst.posX, world.burst.posY);
            world.burst.update();
        }
        // Each car is drawn while within ±1.1 and then advanced; the left and right arrays step
        // together.
        for (int i = 0; i < world.carsMovingLeft.length; i++) {
            if (world.carsMovingRight[i].posX > -1.1f && world.carsMovingRight[i].posX < 1.1f)
                drawImage(g, world.carFramesAlt[world.carsMovingRight[i].kind], world.carsMovingRight[i].posX, world.carsMovingRight[i].posY);
            if (world.carsMovingLeft[i].posX > -1.1f && world.carsMovingLeft[i].posX < 1.1f)
                drawImage(g, world.carFrames[world.carsMovingLeft[i].kind], world.carsMovingLeft[i].posX, world.carsMovingLeft[i].posY);
            world.carsMovingRight[i].advance();
            world.carsMovingLeft[i].advance();
            // Cars wrap independently. Left-moving ones leave past -2 and return at 2 with a speed
            // of 0.006 to 0.01 and a random frame; right-moving ones mirror this. The frame index
            // (kind) also sets the car's score in checkCarCollisions. The loop indexes
            // carsMovingRight by carsMovingLeft's length.
            if (world.carsMovingLeft[i].posX < -2.0f)
                world.carsMovingLeft[i].reset(2.0f, -RandomUtil.randomFloat(0.006f, 0.01f), RandomUtil.random.nextInt(world.carFrames.length));
            if (world.carsMovingRight[i].posX > 2.0f)
                world.carsMovingRight[i].reset(-2.0f, RandomUtil.randomFloat(0.005f, 0.01f), RandomUtil.random.nextInt(world.carFramesAlt.length));
        }
        drawParticles(g);
        if (world.markerShown)
            drawImage(g, world.bonusImages[frameCounter / 6 % 2], world.markerX, world.markerY);
        drawImage(g, world.bgLayers[2], 0.0f, -0.72f);
        // Marker bonus display: message 9 with a counter under it. bonusScore climbs by 200 per
        // frame until it passes phase, and only then does scoreBoxB grow. Example: a phase of
        // 12000 takes 61 steps, ending at 12200.
        if (world.scoreBoxB.posX > -1.0f && world.scoreBoxB.posX < 1.0f) {
            drawImage(g, world.textImages[9], world.scoreBoxB.posX, world.scoreBoxB.posY);
            drawNumber(g, bonusScore, world.scoreBoxB.posX, world.scoreBoxB.posY - 0.2f, 1);
            if (bonusScore <= world.scoreBoxB.phase)
                bonusScore += 200;
            else
                world.scoreBoxB.grow();
            // Exactly -100 is the parked position. The count is credited to roundScore, and phase -
            // 9 turns the message index into extra balls: 11 gives 2, 12 gives 3.
            if (world.scoreBoxB.posX == -100.0f) {
                // This block can run only on the frame in which grow() leaves posX at -100,
                // because the enclosing test needs posX inside (-1, 1) at the start of the frame.
                world.roundScore += bonusScore;
                world.scoreBoxA.startBlast(0.0f, 0.8f, RandomUtil.randomInt(11, 12));
                world.ballsRemaining += world.scoreBoxA.phase - 9;
            }
        }
        // The bowler and its shadow follow animator; the shadow is offset 0.01 left and 0.09 down.
        drawImage(g, world.bowlerShadow, world.animator.x - 0.01f, world.animator.y - 0.09f);
        drawImage(g, world.bowlerFrames[world.animator.frame], world.animator.x, world.animator.y);
        // The ball is drawn here once the bowler finishes, unless it is marked hit, in which case
        // it was drawn at the back.
        if (world.animator.done && !world.bonus.hit) {
            int w = (int) (world.ball.getWidth() * 0.5f);
            int h = (int) (world.ball.getHeight() * 0.5f);
            g.setColor(255, 255, 255);
            g.fillArc(toScreenX(world.bonus.posX) - w, toScreenY(world.bonus.posY) - h, (int) (w * 1.5f * world.bonus.power), (int) (h * 1.5f * world.bonus.power), 0, 360);
        }

        // The blast image follows spark, which starts at bat contact, and fades only while on
        // scene.
        if (world.ballStruck) {
            if (world.animator.done && !world.bonus.hit)
                drawSparkles(g);
            if (world.spark.posX > -1.0f && world.spark.posX < 1.0f) {
                drawImage(g, world.boom, world.spark.posX, world.spark.posY);
                world.spark.fade();
            }
        }
        // Bat direction used by the contact samples in updateGame: 0.04 per step along
        // shooter.batAngle degrees. It is recomputed every frame before updateGame runs at the end
        // of this method.
        world.batStepX = (float) Math.cos(Math.toRadians(world.shooter.batAngle)) * 0.04f;
        world.batStepY = (float) Math.sin(Math.toRadians(world.shooter.batAngle)) * 0.04f;
        drawImage(g, world.batsmanShadow, world.shooter.posX, world.shooter.posY - 0.279f);
        // During a swing the current swing frame is shown; otherwise the idle batsman alternates
        // two frames every 5 frames.
        if (world.shooter.playing)
            drawImage(g, world.batsmanSwing[world.shooter.frame], world.shooter.posX, world.shooter.posY);
        else
            drawImage(g, world.batsmanFrames[frameCounter / 5 % 2], world.shooter.posX, world.shooter.posY);
        if (world.effectA.x > -1.1f && world.effectA.x < 1.1f) {
            drawImage(g, world.effects[world.effectA.frame], world.effectA.x, world.effectA.y);
            world.effectA.advanceFrame();
        }
        // A scoreBoxA.phase below 13 selects a message image. Larger values are drawn as the
        // number itself, and values above 500 also show message 10 at the top. So car hits passing
        // 0 to 2 show messages, slot hits passing 500 show the number 500, and the flyer's 1000
        // shows the number with that label.
        if (world.scoreBoxA.posX > -1.0f && world.scoreBoxA.posX < 1.0f) {
            if (world.scoreBoxA.phase < 13) // 0 to 12
                drawImage(g, world.textImages[world.scoreBoxA.phase], world.scoreBoxA.posX, world.scoreBoxA.posY);
            else {
                drawNumber(g, world.scoreBoxA.phase, world.scoreBoxA.posX, world.scoreBoxA.posY, 1);
                if (world.scoreBoxA.phase > 500)
                    drawImage(g, world.textImages[10], 0.0f, 0.8f);
            }
            world.scoreBoxA.grow();
        }

        // The banner is drawn while its y is between -1 and 2; once it is at or below 0.6 it stops
        // sliding and grow() takes over.
        if (world.totalLine.posY > -1.0f && world.totalLine.posY < 2.0f) {
            drawImage(g, world.targetCompleted, world.totalLine.posX, world.totalLine.posY);
            if (world.totalLine.posY >= 0.6f)
                world.totalLine.posY -= 0.04f;
            else
                world.totalLine.grow();
        }
        drawImage(g, world.bars[0], -0.751f, -0.634f);
        g.setColor(255, 0, 0);
        // The power bar grows upward from the base point by 2.5 px per powerLevel unit; the
        // meter's top value of 24.21 gives 60 px.
        g.fillRect(toScreenX(-0.749f) - 5, toScreenY(-0.834f) - (int) (2.5f * powerLevel), 9, (int) (2.5f * powerLevel));
        drawImage(g, world.bars[1], -0.751f, -0.91f);
        drawImage(g, world.circle, 0.0f, -1.019f);
        drawAimArrow(g);
        drawImage(g, world.ballNo, 0.85f, 0.8f);
        drawNumber(g, world.ballsRemaining, 0.8f, 0.72f, 0);
        drawNumber(g, world.roundScore, -0.915f, 0.8f, 0);
        drawImage(g, world.pauseButton, 0.85f, -0.91f);
        if (world.menuIndex == 1)
            drawImage(g, world.highlight, 0.85f, -0.91f);

        // The intro panel (code 11) slides over the running scene and shows levelTarget and
        // ballsRemaining. It falls from 1.5, its speed lowered by 0.003 per frame. After crossing
        // 0 it gets up to four upward kicks of 0.065 / shakeStep, then is held at 0 while
        // shakeStep goes from 4 to 39. It then rises by 0.075 per frame until it is above 1.5,
        // when play (code 5) starts, frameCounter restarts and sound 0 loops.
        if (RandomUtil.selectedIndex == 11) {
            drawImage(g, world.box, 0.0f, slideY);
            drawImage(g, world.targets[0], 0.04f, slideY + 0.34f);
            drawImage(g, world.targets[1], 0.08f, slideY + 0.34f - 0.3f);
            drawImage(g, world.plane, -0.73f, slideY - 0.31f);
            drawNumber(g, world.levelTarget, -0.26f, slideY + 0.34f - 0.3f, 1);
            drawNumber(g, world.ballsRemaining, 0.53f, slideY + 0.34f - 0.3f, 1);
            if (slideY < 0.0f && shakeStep < 4) {
                shakeStep++;
                slideSpeed = 0.065f / shakeStep;
            } else if (shakeStep >= 4 && shakeStep < 40) {
                // Here slideSpeed ends each frame at 0.0031 - 0.003, a 0.0001 drift that the next
                // frame resets to 0.
                slideY = 0.0f;
                slideSpeed = 0.0f;
                slideSpeed += 0.0031f;
                shakeStep++;
            } else if (shakeStep >= 40) {
                slideSpeed = 0.07f;
                slideSpeed += 0.005f;
                if (slideY > 1.5f) {
                    RandomUtil.selectedIndex = 5;
                    frameCounter = 0;
                    world.loopSound(0);
                }
            }
            slideY += slideSpeed;
            slideSpeed -= 0.003f;
        }
        // The simulation steps once per painted frame, after all drawing, and only in code 5, so
        // it stands still during the intro panel and the pause screen.
        if (RandomUtil.selectedIndex == 5)
            updateGame();
        // While keys are in use, the aim keeps turning by aimSpeed each frame.
        if (world.usingKeys)
            world.launchAngle -= world.aimSpeed;
    }

    // Launch input translates touch into both aim angle and release velocity intent.
    boolean handleGameTouch(int action, int x, int y) {
        float worldX = 0.0f;
        float worldY = 0.0f;

        // Hit tests run only on action 0, so menuIndex keeps what the press found through any
        // drags and the release. A press on the pause button gives 1, and a press on the power bar
        // gives 2, but only while the shot is not armed.
        if (action == 0) {
            world.menuIndex = 0;
            if (isOverlapping(toScreenX(0.899f), toScreenY(-0.899f), world.pauseButton.getWidth() * 0.5f, world.pauseButton.getHeight() * 0.5f, x, y, 5.0f))
                world.menuIndex = 1;
            if (!world.canShoot && isOverlapping(toScreenX(-0.751f), toScreenY(-0.634f), world.bars[0].getWidth() * 1.2f, world.bars[0].getHeight() * 0.9f, x, y, 5.0f))
                world.menuIndex = 2;
        }
        switch (action) {
            case 0:
            case 1:
                // Aiming on a press or drag needs an armed shot and a press that hit neither
                // button. The angle is taken from the bottom centre toward the touch as
                // computeAngle(screenHeight - y, screenWidth / 2 - x). A touch straight above that
                // point gives 0, and a touch to its left gives a positive angle, which
                // drawAimArrow draws pointing left.
                if (world.canShoot && world.menuIndex == 0) {
                    float x2 = x - RandomUtil.screenWidthF / 2.0f;
                    float y2 = y - RandomUtil.screenHeightF;
                    world.launchAngle = (float) computeAngle(-y2, -x2);
                    world.aimSet = true;
                }
                break;
            case 2:
                if (world.menuIndex == 1) { // pause
                    world.stopSounds();
                    RandomUtil.selectedIndex = 10; // options menu
                    world.menuIndex = 0;
                }
                // Releasing after a press on the power bar arms the shot, which stops the meter in
                // updateGame.
                if (world.menuIndex == 2) { // 2 - launch
                    world.canShoot = true;
                    world.menuIndex = 0;
                }
                // The swing fires only on release, after an aim has been set (aimSet true) while
                // canShoot holds and the batsman is still on frame 0. Clearing aimSet makes one
                // aim give one swing.
                if (world.shooter.frame == 0 && world.aimSet && world.canShoot) {
                    world.shooter.playing = true;
                    // Horizontal speed is 0.8994 of launchPower along -sin(angle), and vertical
                    // speed is launchPower itself, so a left aim (positive angle) gives a negative
                    // launchVelX. A launchVelY above 0.045 later selects the strong-shot targets.
                    // Example: launchPower 0.1 at angle 0 gives (0, 0.1).
                    world.launchVelX = -(float) Math.sin(world.launchAngle) * (world.launchPower * 0.8994f);
                    world.launchVelY = world.launchPower;
                    world.aimSet = false;
                }
                break;
        }
        return true;
    }

    /**
     * From handleGameTouch, x is zero only for a touch on the bottom pixel row, which gives ±π/2
     * by the sign of y. For negative x, the MathUtil.atan result is shifted by π.
     */
    double computeAngle(double x, double y) {
        if (x == 0.0)
            return y >= 0.0 ? Math.PI / 2.0 : -Math.PI / 2.0;
        if (x > 0.0)
            return MathUtil.atan(y / x);
        else
            return MathUtil.atan(y / x) + Math.PI;
    }

    /**
     * Draws the decimal digits of v, with fontGlyphs indexed by digit and spaced 0.9 of a glyph's
     * scene width apart. Images are centred, so with align 0 cx is the first digit's centre; align
     * 1 moves the start left by half the string width and align 2 by all of it. Example: 250 with
     * align 1 starts 1.5 widths left of cx.
     */
    void drawNumber(Graphics g, int v, float cx, float cy, int align) {
        float digitW = toWorldX(world.fontGlyphs[0].getWidth()) * 0.9f;
        // align: 0 = left, 1 = center, 2 = right
        String s = v + "";
        float l = s.length();
        if (align == 1)
            cx -= digitW * l * 0.5f;
        if (align == 2)
            cx -= digitW * l * 1.0f;
        for (int i = 0; i < s.length(); i++) {
            // A minus sign gives a negative index and is skipped, so negative numbers draw without
            // it but still take a slot in the alignment width.
            int d = s.charAt(i) - '0';
            if (d >= 0 && d < world.fontGlyphs.length)
                drawImage(g, world.fontGlyphs[d], cx + i * digitW, cy);
        }
    }

    // ===== Collision helpers =====
    boolean isOverlapping(float x1, float y1, float hw, float hh, float x2, float y2, float hw2) {
        // Axis-aligned box test: the first box is centred at (x1, y1) with half-sizes hw and hh,
        // the second is a square of half-size hw2 at (x2, y2), and touching edges count as
        // overlap. Units are whatever the caller passes: pixels with a 5 px tolerance in menus,
        // scene units in play. Example: centres 0.25 apart in x with hw 0.2 and hw2 0.1 overlap,
        // while 0.35 apart they do not.
        if (Math.abs(x2 - x1) <= hw + hw2 && Math.abs(y2 - y1) <= hh + hw2)
            return true;
        return false;
    }


    int toScreenX(float cx) {
        // Maps scene x in [-1, 1] to pixels [0, screenWidthF], with 0 at the centre.
        return (int) ((1.0f + cx) * RandomUtil.screenWidthF / 2.0f);
    }

    /**
     * y is flipped: 1 maps to the top row 0, -1 to screenHeightF and 0 to the middle. Example: on
     * a 320 px screen, -0.5 gives 240.
     */
    int toScreenY(float cy) {
        return (int) ((1.0f - cy) * RandomUtil.screenHeightF / 2.0f);
    }

    /**
     * Inverse of toScreenX for touch points: pixel 0 gives -1, the middle gives 0 and the right
     * edge gives 1.
     */
    float toNormalizedX(float x) {
        return (x / RandomUtil.screenWidthF - 0.5f) * 2.0f;
    }

    /**
     * Inverse of toScreenY: the top row gives 1 and the bottom row -1.
     */
    float toNormalizedY(float y) {
        return (y / RandomUtil.screenHeightF - 0.5f) * -2.0f;
    }

    /**
     * Circle test that is true when the distance between centres is strictly less than the sum of
     * the radii. Example: centres 0.05 apart with radii 0.04 and 0.02 overlap, since 0.05 < 0.06.
     */
    boolean isWithinRadius(double x1, double y1, double r1, double x2, double y2, double r2) {
        if ((float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) < r1 + r2)
            return true;
        return false;
    }
}
