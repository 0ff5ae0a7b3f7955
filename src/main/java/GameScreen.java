/*
 * Runs the game's screens. paint draws according to GameConfig.state, and onPointerEvent sends
 * each touch to the handler for that state and then updates the d-pad direction. Positions are in
 * normalized units from -1 to 1 with y pointing up, and normToPixelX/Y convert them to pixels for
 * drawing. Shared data lives on the GameCore instance (selection, ball, launcher, cannon, scores)
 * and in static GameConfig fields (state, screen size, layout tables). The main scene is drawn by
 * drawGameScene, which also calls updateGame while the state is 5. Game logic therefore advances
 * once per paint, paced by frameTimer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {

    /**
     * Owner of every image, sprite and counter that the draw, tap and update methods read and
     * change.
     */
    GameCore game;

    /**
     * 0 means no direction; touchDpad sets 3, 4, 1 or 2 for touches near (-0.7,0), (0.7,0),
     * (0,-0.7) or (0,0.7) in normalized units.
     */
    int dpadDirection = 0;

    /**
     * Counts paint calls and is reset to 0 when a timed state changes. Splash timeouts, animation
     * frame choices such as frameTimer / 4, and the every-other-frame steps in updateGame all read
     * it.
     */
    int frameTimer = 0;

    /**
     * Frame counter for the state-11 intro panel: steps 1 to 4 count bounces, steps 4 to 39 hold
     * the panel, and from 40 the panel leaves.
     */
    int introStep = 0;
    /**
     * Gauge level that updateGame moves between roughly 2 and 25 while not aiming. It becomes
     * game.launchPower and is drawn as a red bar of 2.5 pixels per unit.
     */
    float powerCharge = 0.0f;
    /**
     * Number shown on the bonus popup; drawGameScene raises it by 200 per frame until it passes
     * game.bonusPopup.value.
     */
    int bonusPoints = 0;
    /**
     * Normalized vertical position of the intro panel; it starts at 1.5, above the top edge at
     * 1.0, so the panel drops into view.
     */
    float introY = 1.5f;
    /**
     * Added to introY every intro frame and then lowered by 0.003, which acts as gravity for the
     * drop and the bounces.
     */
    float introVelocity = -0.05f;
    int idleCounter = 0;
    boolean ballLaunched = false;

    final int capacity = 100;
    float offsetX = 0.0F;
    float offsetY = 0.0F;
    /**
     * Signed gauge step. updateGame flips it to negative above 24 and back to positive at or below
     * 2.
     */
    float powerStep = 1.345f;

    GameScreen(GameCore game) {
        this.game = game;
    }

    /**
     * Converts the touch to normalized units and tests four boxes of half-size 0.2 with 0.1
     * padding, so a touch counts within 0.3 of a centre on each axis. The boxes do not overlap:
     * the left one spans x -1.0 to -0.4 and the lower one spans x -0.3 to 0.3. A touch outside all
     * four boxes keeps the previous direction.
     */
    public boolean touchDpad(int action, int x, int y) {
        if (isTouching(-0.7f, 0.0f, 0.2f, 0.2f, pixelToNormX(x), pixelToNormY(y), 0.1f)) {
            dpadDirection = 3;
        }
        if (isTouching(0.7f, 0.0f, 0.2f, 0.2f, pixelToNormX(x), pixelToNormY(y), 0.1f)) {
            dpadDirection = 4;
        }
        if (isTouching(-0.0f, -0.7f, 0.2f, 0.2f, pixelToNormX(x), pixelToNormY(y), 0.1f)) {
            dpadDirection = 1;
        }
        if (isTouching(0.0f, 0.7f, 0.2f, 0.2f, pixelToNormX(x), pixelToNormY(y), 0.1f)) {
            dpadDirection = 2;
        }
        // Action 2 ends a touch, so the direction returns to 0 no matter where the finger lifts.
        if (action == 2) {
            dpadDirection = 0;
        }
        return true;
    }

    // Converts a pixel length into normalized units (full height spans 2.0).
    float scaleByHeight(int value) {
        return (value / GameConfig.screenHeight) * 2.0F;
    }

    // Converts a pixel length into normalized units (full width spans 2.0).
    float scaleByWidth(int value) {
        return (value / GameConfig.screenWidth) * 2.0F;
    }

    /**
     * Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so every sprite in this class is centred on
     * its normalized position.
     */
    void drawImageAt(Graphics graphics, Image image, float x, float y) {
        graphics.drawImage(image, normToPixelX(x), normToPixelY(y), 3);
    }

    /**
     * Advances frameTimer once per call, then draws the screen for the current state. States with
     * no case here draw nothing. States 0 and 2 are timed: the splash moves to 2 on the 81st
     * frame, and state 2 moves to level select (3) on its 61st frame.
     */
    public void paint(Graphics graphics) {
        frameTimer++;
        switch (GameConfig.state) {
            case 0:
                drawImageAt(graphics, game.splashImage, 0.0f, 0.0f);
                // frameTimer is reset together with the state, so the next timed state counts from
                // zero.
                if (frameTimer > 80) {
                    GameConfig.state = 2;
                    frameTimer = 0;
                }
                break;

            case 2:
                drawImageAt(graphics, game.background, 0.0f, 0.0f);
                if (frameTimer > 60) {
                    GameConfig.state = 3;
                    frameTimer = 0;
                }
                break;

            case 3:
                drawLevelSelect(graphics);
                break;

            case 5:
            case 11:
                drawGameScene(graphics);
                break;

            case 6:
            case 8:
                drawStageList(graphics);
                break;

            case 7:
            case 9:
            case 13:
                drawPauseMenu(graphics);
                break;

            case 10:
                drawOptionsMenu(graphics);
                break;
        }
    }

    /**
     * States with no handler here, such as the timed splashes and the state-11 intro, ignore taps
     * except for the d-pad update below.
     */
    public boolean onPointerEvent(int action, int x, int y) {
        switch (GameConfig.state) {
            case 3:
                handleLevelSelectTap(action, x, y);
                break;

            case 5:
                handleGameTap(action, x, y);
                break;

            case 6:
            case 8:
                handleStageListTap(action, x, y);
                break;

            case 7:
            case 9:
            case 13:
                handlePauseTap(action, x, y);
                break;

            case 10:
                handleOptionsTap(action, x, y);
                break;
        }
        // Runs after the state handler on every event, so the d-pad direction is tracked on all
        // screens.
        touchDpad(action, x, y);
        return true;
    }

    /**
     * Four panels stack downward from the centre, 0.28 apart, with the back image at the lower
     * left and the quit image at the lower right. Selections 1 to 4 mark a panel row. Selection 5
     * highlights the lower-right corner and 6 the lower-left corner, matching the hit boxes in
     * handleLevelSelectTap.
     */
    void drawLevelSelect(Graphics graphics) {
        float centerX = 0.0f;
        float centerY = 0.0f;
        float rowGap = 0.28f;
        
        drawImageAt(graphics, game.background, 0.0f, 0.0f);
        drawImageAt(graphics, game.panelTop, centerX, centerY - (0.0f * rowGap));
        drawImageAt(graphics, game.panelMidA, centerX, centerY - (1.0f * rowGap));
        drawImageAt(graphics, game.panelMidB, centerX, centerY - (2.0f * rowGap));
        drawImageAt(graphics, game.panelBottom, centerX, centerY - (3.0f * rowGap));
        drawImageAt(graphics, game.backImage, -0.889f, -0.879f);
        drawImageAt(graphics, game.quitImage, 0.889f, -0.879f);
        
        // Row i is marked when selection is i + 1. For example, selection 3 puts the mark at y =
        // -0.56.
        for (int i = 0; i < 4; i++) {
            if (i + 1 == game.selection) {
                drawImageAt(graphics, game.selectedMark, centerX, centerY - (i * rowGap));
            }
        }
        
        if (game.selection == 5) {
            drawImageAt(graphics, game.highlightMark, 0.889f, -0.879f);
        }
        if (game.selection == 6) {
            drawImageAt(graphics, game.highlightMark, -0.889f, -0.879f);
        }
    }

    /**
     * Selection is recomputed on every event, in pixel space with 5 pixels of padding, so the
     * highlight follows the finger. On release (action 2) the item under the lift point runs: row
     * 1 starts a level, rows 2 to 4 open states 9, 7 and 13, and the corner buttons call
     * showHighScores or openUrl. Pressing on a row and lifting elsewhere therefore does nothing.
     */
    boolean handleLevelSelectTap(int action, int x, int y) {
        // Every hit box here is sized from backImage, including the rows. Rows get twice the
        // half-width, so they are much wider than the corner buttons.
        float buttonHalfW = (float) game.backImage.getWidth() * 0.4f;
        float buttonHalfH = (float) game.backImage.getHeight() * 0.45f;
        float rowX = 0.0f;
        float rowY = 0.0f;
        float rowGap = 0.28f;
        
        // Clearing first means a touch outside every box leaves nothing selected. When boxes
        // overlap, later checks overwrite earlier ones.
        game.selection = 0;
        
        for (int i = 0; i < 4; i++) {
            if (isTouching(normToPixelX(rowX), normToPixelY(rowY - (i * rowGap)), buttonHalfW * 2.0f, buttonHalfH, x, y, 5.0f)) {
                game.selection = i + 1;
            }
        }
        
        if (isTouching(normToPixelX(0.889f), normToPixelY(-0.879f), buttonHalfW, buttonHalfH, x, y, 5.0f)) {
            game.selection = 5;
        }
        if (isTouching(normToPixelX(-0.889f), normToPixelY(-0.879f), buttonHalfW, buttonHalfH, x, y, 5.0f)) {
            game.selection = 6;
        }
        
        // selection is cleared after the action so that no highlight is left on the next screen.
        if (action == 2) {
            switch (game.selection) {
                case 1:
                    game.startLevel();
                    break;
                case 2:
                    GameConfig.state = 9;
                    break;
                case 3:
                    GameConfig.state = 7;
                    break;
                case 4:
                    GameConfig.state = 13;
                    break;
                case 5:
                    game.showHighScores();
                    break;
                case 6:
                    game.openUrl("http://store.ovi.com/publisher/Example%20Studio/");
                    break;
            }
            game.selection = 0;
        }
        return true;
    }

    /**
     * Serves states 9, 7 and 13, reached from level-select rows 2, 3 and 4. Each state adds its
     * own content on top of the background. The menu icon in the lower-right corner, handled by
     * handlePauseTap, leads back to level select.
     */
    void drawPauseMenu(Graphics graphics) {
        drawImageAt(graphics, game.background, 0.0f, 0.0f);
        
        if (GameConfig.state == 9) {
            drawImageAt(graphics, game.pausedImage, 0.0f, -0.4f);
        }
        
        // State 7 shows a static preview of the game layout instead of a live scene.
        if (GameConfig.state == 7) {
            drawGameHud(graphics);
        }
        
        if (GameConfig.state == 13) {
            drawImageAt(graphics, game.overlayImage, 0.0f, -0.3f);
            drawNumber(graphics, game.levelNumber, 0.05f, -0.3f, 1);
        }
        
        drawImageAt(graphics, game.menuIcon, 0.9f, -0.86f);
        if (game.selection == 1) {
            drawImageAt(graphics, game.menuIconSelected, 0.9f, -0.86f);
        }
    }

    /**
     * Draws the play-field layout with fixed values: a 50-pixel red bar and the numbers 5 and
     * 5000. drawGameScene draws the same layout with live values.
     */
    void drawGameHud(Graphics graphics) {
        drawImageAt(graphics, game.hudPanels[0], 0.0f, 0.469f);
        drawImageAt(graphics, game.hudPanels[1], 0.0f, 0.17f);
        drawImageAt(graphics, game.hudPanels[2], 0.0f, -0.469f);
        drawImageAt(graphics, game.titleImage, -0.4f, 0.809f);
        drawImageAt(graphics, game.powerupImage, -0.609f, 0.45f);
        drawImageAt(graphics, game.paddleImages[game.launcher.type], 0.0f, -0.389f);
        drawImageAt(graphics, game.bonusImages[0], 0.0f, 0.32f);
        drawImageAt(graphics, game.launchImages[2], -0.22f, -0.59f);
        drawImageAt(graphics, game.powerBarImages[0], -0.751f, -0.5f);
        
        // The rectangle is 9 pixels wide and starts 50 pixels above normToPixelY(-0.759), so its
        // bottom edge sits on that line, just like the live bar.
        graphics.setColor(255, 0, 0);
        graphics.fillRect(normToPixelX(-0.749f) - 5, normToPixelY(-0.759f) - 50, 9, 50);
        
        drawImageAt(graphics, game.powerBarImages[1], -0.751f, -0.88f);
        drawImageAt(graphics, game.footerImage, 0.0f, -1.019f);
        drawSunburst(graphics);
        drawImageAt(graphics, game.scoreIcon, 0.929f, 0.769f);
        drawNumber(graphics, 5, 0.91f, 0.65f, 0);
        drawNumber(graphics, 5000, -0.915f, 0.8f, 0);
        drawImageAt(graphics, game.frameOverlay, 0.0f, 0.0f);
    }

    /**
     * Has a single button, sized from menuIconSelected with 5 pixels of padding; lifting on it
     * returns to level select.
     */
    boolean handlePauseTap(int action, int x, int y) {
        game.selection = 0;
        
        if (isTouching(normToPixelX(0.9f), normToPixelY(-0.86f), (float) game.menuIconSelected.getWidth() * 0.5f, (float) game.menuIconSelected.getHeight() * 0.5f, x, y, 5.0f)) {
            game.selection = 1;
        }
        
        if (action == 2 && game.selection == 1) {
            GameConfig.state = 3;
            game.selection = 0;
        }
        return true;
    }

    /**
     * The sound image uses index 0 when soundOn and 1 otherwise. The second toggle image is drawn
     * over the first only when vibrateOn is false. The highlight positions for selections 1 to 6
     * match the hit boxes in handleOptionsTap.
     */
    void drawOptionsMenu(Graphics graphics) {
        drawImageAt(graphics, game.background, 0.0f, 0.0f);
        drawImageAt(graphics, game.overlayImage, 0.0f, 0.0f);
        drawImageAt(graphics, game.titleBanner, 0.0f, 0.459f);
        drawImageAt(graphics, game.optionMusicImage, -0.29f, 0.1f);
        drawImageAt(graphics, game.backImage, -0.29f, -0.3f);
        // A boolean chooses between two frames, so optionSoundImages needs at least two entries.
        drawImageAt(graphics, game.optionSoundImages[(GameConfig.soundOn ? 0 : 1)], 0.29f, 0.1f);
        drawImageAt(graphics, game.optionToggles[0], 0.29f, -0.3f);
        
        // Drawing over the first toggle shows the off state without needing a separate base image.
        if (!GameConfig.vibrateOn) {
            drawImageAt(graphics, game.optionToggles[1], 0.29f, -0.3f);
        }
        
        drawImageAt(graphics, game.playIcon, 0.75f, -0.85f);
        drawImageAt(graphics, game.homeIcon, -0.85f, -0.85f);
        
        switch (game.selection) {
            case 1:
                drawImageAt(graphics, game.selectedMark, 0.75f, -0.85f);
                break;
            case 2:
                drawImageAt(graphics, game.highlightMark, -0.29f, 0.1f);
                break;
            case 3:
                drawImageAt(graphics, game.highlightMark, 0.29f, 0.1f);
                break;
            case 4:
                drawImageAt(graphics, game.highlightMark, -0.29f, -0.3f);
                break;
            case 5:
                drawImageAt(graphics, game.highlightMark, 0.29f, -0.3f);
                break;
            case 6:
                drawImageAt(graphics, game.menuIconSelected, -0.85f, -0.85f);
                break;
        }
    }

    /**
     * Hit boxes are sized from optionToggles[0]: the full width, and 0.35 of the height. The
     * lower-right button gets 1.25 times those values as half-sizes, so it is much larger than the
     * grid buttons, which use half-sizes. On release, the chosen item runs and selection is
     * cleared.
     */
    boolean handleOptionsTap(int action, int x, int y) {
        // Example: with a toggle 60 pixels wide and 40 pixels high, a grid button accepts touches
        // up to 30 + 5 pixels across and 7 + 5 pixels vertically from its centre.
        float iconW = game.optionToggles[0].getWidth();
        float iconH = (float) game.optionToggles[0].getHeight() * 0.35f;
        
        game.selection = 0;
        
        if (isTouching(normToPixelX(0.75f), normToPixelY(-0.85f), iconW * 1.25f, iconH * 1.25f, x, y, 5.0f)) {
            game.selection = 1;
        }
        if (isTouching(normToPixelX(-0.29f), normToPixelY(0.1f), iconW / 2.0f, iconH / 2.0f, x, y, 5.0f)) {
            game.selection = 2;
        }
        if (isTouching(normToPixelX(0.29f), normToPixelY(0.1f), iconW / 2.0f, iconH / 2.0f, x, y, 5.0f)) {
            game.selection = 3;
        }
        if (isTouching(normToPixelX(-0.29f), normToPixelY(-0.3f), iconW / 2.0f, iconH / 2.0f, x, y, 5.0f)) {
            game.selection = 4;
        }
        if (isTouching(normToPixelX(0.29f), normToPixelY(-0.3f), iconW / 2.0f, iconH / 2.0f, x, y, 5.0f)) {
            game.selection = 5;
        }
        if (isTouching(normToPixelX(-0.85f), normToPixelY(-0.85f), iconW / 2.0f, iconH / 2.0f, x, y, 5.0f)) {
            game.selection = 6;
        }
        
        if (action == 2) {
            switch (game.selection) {
                // This is how play resumes from options (state 10 is entered from the game with
                // music stopped). vibrateOn decides whether the music restarts, and the state
                // returns to 5.
                case 1:
                    if (GameConfig.vibrateOn) {
                        game.playTrack(0);
                    } else {
                        game.stopMusic();
                    }
                    GameConfig.state = 5;
                    break;
                case 2:
                    game.showCredits();
                    break;
                case 3:
                    GameConfig.soundOn = !GameConfig.soundOn;
                    break;
                case 4:
                    game.openUrl("http://store.ovi.com/publisher/Example%20Studio/");
                    break;
                case 5:
                    GameConfig.vibrateOn = !GameConfig.vibrateOn;
                    break;
                case 6:
                    GameConfig.state = 3;
                    break;
            }
            game.selection = 0;
        }
        return true;
    }

    /**
     * Serves state 6 and state 8, which checkBallLost chooses at the end of a round. Five rows
     * step down by 0.15 from y = 0.25. Only the current stage's slot is updated each frame. Slot
     * images appear for indices up to currentStage, so with currentStage 2, slots 0, 1 and 2 are
     * shown.
     */
    void drawStageList(Graphics graphics) {
        float rowTop = 0.25f;
        float rowX = -0.1f;
        float rowGap = 0.15f;
        
        drawImageAt(graphics, game.background, 0.0f, 0.0f);
        drawImageAt(graphics, game.overlayImage, 0.0f, 0.0f);
        drawImageAt(graphics, game.stageHeader, 0.0f, 0.459f);
        drawImageAt(graphics, game.stageRow1, rowX, rowTop);
        drawImageAt(graphics, game.stageRow2, rowX, rowTop - rowGap);
        drawImageAt(graphics, game.stageRow3, rowX, rowTop - (rowGap * 2.0f));
        drawImageAt(graphics, game.stageRow4, rowX, rowTop - (rowGap * 3.0f));
        drawImageAt(graphics, game.stageRow5, rowX, rowTop - (rowGap * 4.0f));
        
        float slotX = 0.15f;
        // This bound only guards the update call. The drawing below uses slots 0 to 4 directly, so
        // stageSlots needs at least five entries.
        if (game.currentStage < game.stageSlots.length) {
            game.stageSlots[game.currentStage].update();
        }
        
        // Slot 0 is drawn unconditionally, whatever the stage.
        drawImageAt(graphics, game.stageSlots[0].image, slotX, rowTop);
        
        if (game.currentStage > 0) {
            drawImageAt(graphics, game.stageSlots[1].image, slotX, rowTop - rowGap);
        }
        if (game.currentStage > 1) {
            drawImageAt(graphics, game.stageSlots[2].image, slotX, rowTop - (2.0f * rowGap));
        }
        if (game.currentStage > 2) {
            drawImageAt(graphics, game.stageSlots[3].image, slotX, rowTop - (3.0f * rowGap));
        }
        if (game.currentStage > 3) {
            drawImageAt(graphics, game.stageSlots[4].image, slotX, rowTop - (4.0f * rowGap));
        }
        
        // Play icon after a round where every block was broken (state 6), next icon otherwise
        // (state 8).
        Image bottomIcon = null;
        if (GameConfig.state == 6) {
            bottomIcon = game.playIcon;
        } else {
            bottomIcon = game.nextIcon;
        }
        
        drawImageAt(graphics, bottomIcon, 0.25f, -0.66f);
        drawImageAt(graphics, game.homeIcon, -0.25f, -0.66f);
        
        switch (game.selection) {
            case 1:
                drawImageAt(graphics, game.selectedMark, 0.25f, -0.66f);
                break;
            case 2:
                drawImageAt(graphics, game.menuIconSelected, -0.25f, -0.66f);
                break;
        }
    }

    /**
     * Both buttons are sized from homeIcon with half-height 0.35 and 5 pixels of padding, and the
     * right-hand button is 1.3 times wider. On release, the right button starts a level and the
     * left one returns to level select.
     */
    boolean handleStageListTap(int action, int x, int y) {
        float halfW = (float) game.homeIcon.getWidth() * 0.5f;
        float halfH = (float) game.homeIcon.getHeight() * 0.35f;
        
        game.selection = 0;
        
        if (isTouching(normToPixelX(0.25f), normToPixelY(-0.66f), halfW * 1.3f, halfH, x, y, 5.0f)) {
            game.selection = 1;
        }
        if (isTouching(normToPixelX(-0.25f), normToPixelY(-0.66f), halfW, halfH, x, y, 5.0f)) {
            game.selection = 2;
        }
        
        if (action == 2) {
            switch (game.selection) {
                case 1:
                    // Only the state-6 path counts an attempt before starting the level.
                    if (GameConfig.state == 6) {
                        game.attempts++;
                    }
                    game.startLevel();
                    break;
                case 2:
                    GameConfig.state = 3;
                    break;
            }
            game.selection = 0;
        }
        return true;
    }

    /**
     * Per-frame game logic, called from drawGameScene only in state 5. In order, it runs the power
     * gauge, the sprite updates, bonus spawning, the launch from the cannon and collision scoring,
     * and finally the end-of-shot check. Ball hits on scoring objects generally require the ball's
     * dy to be below -0.0185, or -0.00925 for bricks and the bumper. Each hit calls ball.reset
     * after awarding points.
     */
    void updateGame() {
        if (!game.aiming) {
            // Power gauge oscillates between its bounds while not aiming.
            if (powerCharge > 24.0f) {
                powerStep = -1.345f;
            }
            if (powerCharge <= 2.0f) {
                powerStep = 1.345f;
            }
            if (frameTimer % 2 == 0) {
                powerCharge += powerStep;
            }
            // Example: a charge of 10 gives 0.03 + 0.035 = 0.065. Any charge of about 21.7 or more
            // reaches the 0.1 cap.
            game.launchPower = powerCharge * 0.003f;
            game.launchPower += 0.035f;
            if (game.launchPower >= 0.1f) {
                game.launchPower = 0.1f;
            }
        }
        // The launcher moves only while aiming, so the gauge freezes and the launcher moves once
        // the player commits to aiming.
        if (game.aiming) {
            game.launcher.update();
        }
        game.cannon.update();
        // The ball and its timer advance only while the launcher is ready. checkBallLost reads
        // that timer, so the shot ends only once the ball has been active for more than 100 such
        // frames.
        if (game.launcher.ready) {
            game.ball.update();
            game.ball.timer++;
        }
        game.magnet.update();
        game.bumper.update();
        // Kind 0 leaves off the right past x = 3 and other kinds leave off the left past x = -3.
        // Either way onBumperHit is called.
        if (game.bumper.kind == 0 && game.bumper.x > 3.0f) {
            game.onBumperHit();
        }
        if (game.bumper.kind > 0 && game.bumper.x < -3.0f) {
            game.onBumperHit();
        }
        // bonusTimer rises every other frame, and the threshold is drawn fresh each frame from 200
        // to 299. The spawn happens the first frame the timer beats that frame's draw, so it comes
        // after at least 402 frames.
        if (!game.bonusSpawned) {
            if (frameTimer % 2 == 0) {
                game.bonusTimer++;
            }
            if (game.bonusTimer > 200 + GameConfig.random.nextInt(100)) {
                game.bonusSpawned = true;
                game.bonusX = GameConfig.randomFloat(-0.7f, 0.7f);
                game.bonusY = GameConfig.randomFloat(-0.1f, 0.6f);
            }
        }
        // Fires only after the cannon animation passes frame 2. Seven sample points start just off
        // the cannon and step along (cannonDx, cannonDy), which drawGameScene sets to a length of
        // 0.04 from cannon.angle. The sampled line is therefore 0.24 long beyond the first point.
        if (game.cannon.fired && game.cannon.frame > 2 && game.launcher.ready) {
            // Each sample is a box the size of the paddle image, padded by half the ball height.
            // The ball must also be below the cannon's origin. The ballInPlay test and the break
            // make this launch happen once per shot.
            for (int i = 0; i < 7; i++) {
                if (!game.ballInPlay && isTouching(game.cannon.x + 0.04f + (game.cannonDx * i),
                        game.cannon.y - 0.03f + (game.cannonDy * i), scaleByWidth(game.paddleImage.getWidth()) * 0.5f,
                        scaleByHeight(game.paddleImage.getHeight()) * 0.5f, game.ball.x, game.ball.y,
                        scaleByHeight(game.ballImage.getHeight()) * 0.5f)
                        && game.ball.y < game.cannon.y - 0.03f) {
                    game.ballInPlay = true;
                    game.paddleHits++;
                    game.paddleTotal++;
                    game.paddleCombo = 0;
                    game.ball.launch(game.ball.x, game.ball.y, game.launchDx, game.launchSpeed);
                    game.particles.spawn(game.ball.x, game.ball.y, 0);
                    break;
                }
            }
        }
        // Shot interactions apply only while the ball is in play and visible.
        if (game.ballInPlay && !game.ball.vanished) {
            // A box around (0,-0.4) catches slow shots (speed 0.05 or less) that are not already
            // spinning. It starts a spin when the ball has spun before and the speed is at most
            // 0.048, or when the ball is falling with dy below -0.025.
            if (isTouching(0.0f, -0.4f, 0.48f, 0.05f, game.ball.x, game.ball.y, 0.02f)
                    && !game.ball.spinning && game.launchSpeed <= 0.05f) {
                if (game.ball.spinCount > 0 && game.launchSpeed <= 0.048f) {
                    launchBall();
                } else if (game.ball.dy < -0.025f) {
                    launchBall();
                }
            }
            // Circle test with radii 0.04 and 0.02 against the bonus sprite. The award is 10000
            // plus a random 1000 to 5000. It is added to bonusTotal here and counted into score by
            // the popup in drawGameScene.
            if (isWithinRadius(game.bonusX, game.bonusY, 0.03999999910593033D, game.ball.x,
                    game.ball.y, 0.019999999552965164D) && game.ball.dy < -0.0185F) {
                game.playSound(5);
                game.bonusSpawned = false;
                game.bonusTimer = 0;
                bonusPoints = 0;
                game.bonusPopup.spawn(game.ball.x, game.ball.y, 10000 + GameConfig.randomInt(1000, 5000));
                game.bonusTotal += game.bonusPopup.value;
                GameCore core = game;
                game.bonusY = -100.0f;
                core.bonusX = -100.0f;
                // Moving the bonus to (-100,-100) hides it until the next spawn. Setting the timer
                // to -50 gives the ball 150 more counted frames before checkBallLost ends the
                // shot.
                game.ball.timer = -50;
                System.out.println("In Bonus===========%%%%%%%%%%%%==" + game.bonusTotal);
            }
            // Bumpers are checked for every shot speed. The remaining target groups are checked
            // only for shots faster than 0.05, so a slow shot can hit only bumpers and the spin
            // box above.
            updateBumpers();
            if (game.launchSpeed > 0.05f) {
                updateBrickHits();
                updateBlocks();
                updateRings();
                updateTargets();
                updateCoins();
            }
        }
        // The magnet's hit circle is centred 0.35 of the power-up image height above magnet.y. A
        // hit moves the magnet off screen, adds 6500 to the level score and one bonus count, and
        // resets the ball. The timer set to -50 keeps the magnet hidden, because drawGameScene
        // draws it only when its timer is above 50.
        if (game.magnet.active && isWithinRadius(game.magnet.x,
                game.magnet.y + (scaleByHeight(game.powerupImage.getHeight()) * 0.35f), 0.019999999552965164D,
                game.ball.x, game.ball.y, 0.019999999552965164D) && game.ball.dy < -0.0185F) {
            game.playSound(5);
            game.magnet.moveTo(-100.0f, -100.0f);
            game.magnet.timer = -50;
            game.splash.spawn(game.ball.x, game.ball.y);
            game.scorePopup.spawn(game.ball.x, game.ball.y, 6500);
            game.score += game.scorePopup.value;
            game.levelScore += 6500;
            game.bonusCount++;
            game.ball.reset();
            game.magnetHits++;
        }
        // Moving the bumper to y = 100 takes it out of the hit area after one award of 1000, so
        // one pass cannot score twice.
        if (isTouching(game.bumper.x, game.bumper.y, 0.02f, 0.025f, game.ball.x, game.ball.y, 0.02f)
                && game.ball.dy < -0.00925F) {
            game.playSound(5);
            game.bumper.y = 100.0f;
            game.splash.spawn(game.ball.x, game.ball.y);
            game.scorePopup.spawn(game.ball.x, game.ball.y, 1000);
            game.score += game.scorePopup.value;
            game.levelScore += 1000;
            game.bonusCount++;
            game.ball.reset();
        }
        // The cleared flag makes the banner spawn only once, the first time every block has been
        // broken.
        if (game.blocksBroken == game.totalBlocks && !game.cleared) {
            game.messageBanner.spawn(0.0f, 1.2f, 0);
            game.cleared = true;
        }
        // Adds at most one trail dot per frame while the ball is in play.
        if (game.ballInPlay) {
            spawnParticle(game.ball.x, game.ball.y);
        }
        // The band between y = -0.9 and -1.0 runs this every frame the ball is inside it. While
        // the launcher is ready, each such frame shows popup 8, raises paddleCombo and plays sound
        // 2.
        if (game.ball.y < -0.9f && game.ball.y > -1.0f) {
            if (game.launcher.ready) {
                game.scorePopup.spawn(0.0f, 0.0f, 8);
                game.paddleCombo++;
                game.playSound(2);
            }
            game.paddleHits = 0;
        }
        // Runs last, so a shot ends only after all of this frame's scoring.
        checkBallLost();
    }

    /**
     * Checks both moving brick rows against the ball. Both use the hit box of brickImagesA[0],
     * scaled to 0.35 of its width and 0.3 of its height.
     */
    void updateBrickHits() {
        // bricksB is indexed with the same i, so it must be at least as long as bricksA.
        for (int i = 0; i < game.bricksA.length; i++) {
            if (isTouching(game.bricksA[i].x, game.bricksA[i].y, scaleByWidth(game.brickImagesA[0].getWidth()) * 0.35f,
                    scaleByHeight(game.brickImagesA[0].getHeight()) * 0.3f, game.ball.x, game.ball.y, 0.02f)
                    && game.ball.dy < -0.00925F) {
                int points = 0;
                // The popup value follows the brick kind: kind 2 gives 1, kind 3 gives 2, and any
                // other kind gives 0. Kinds 2 and 3 score 1000, and others score 500.
                if (game.bricksA[i].kind == 2) {
                    points = 1;
                } else if (game.bricksA[i].kind == 3) {
                    points = 2;
                }
                if (points == 0) {
                    game.score += 500;
                    game.levelScore += 500;
                } else {
                    game.score += 1000;
                    game.levelScore += 1000;
                }
                game.playSound(3);
                game.splash.spawn(game.ball.x, game.ball.y);
                game.scorePopup.spawn(game.ball.x, game.ball.y, points);
                game.brickHitFlag = true;
                game.ball.reset();
                game.brickHits++;
            }
            // Bricks in row B always score 500 and show popup 0, whatever their kind.
            if (isTouching(game.bricksB[i].x, game.bricksB[i].y, scaleByWidth(game.brickImagesA[0].getWidth()) * 0.35f,
                    scaleByHeight(game.brickImagesA[0].getHeight()) * 0.3f, game.ball.x, game.ball.y, 0.02f)
                    && game.ball.dy < -0.00925F) {
                game.playSound(3);
                game.splash.spawn(game.ball.x, game.ball.y);
                game.scorePopup.spawn(game.ball.x, game.ball.y, 0);
                game.score += 500;
                game.levelScore += 500;
                game.brickHitFlag = true;
                game.ball.reset();
                game.brickHits++;
            }
        }
    }

    /**
     * First loop: each block index gets a fixed kind from the table below, then the ball is tested
     * against that index's layout position. A hit puts the block at its layout spot, which makes
     * it visible in drawGameScene. It drops an item except for indices 29 and 30 and the last two.
     * It scores 1000 and counts toward blocksBroken. Second loop: coins score 500.
     */
    void updateBlocks() {
        for (int i = 0; i < GameConfig.blockX.length; i++) {
            // The kind is reassigned on every call. Indices 0 to 35 are covered; a higher index
            // keeps whatever kind it already had.
            switch (i) {
                case 0:
                case 1:
                    game.blocks[i].kind = 0;
                    break;
                case 2:
                case 3:
                case 4:
                    game.blocks[i].kind = 1;
                    break;
                case 5:
                case 6:
                    game.blocks[i].kind = 11;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    game.blocks[i].kind = 2;
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                    game.blocks[i].kind = 3;
                    break;
                case 16:
                    game.blocks[i].kind = 10;
                    break;
                case 17:
                case 18:
                case 19:
                    game.blocks[i].kind = 4;
                    break;
                case 20:
                case 21:
                    game.blocks[i].kind = 12;
                    break;
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                    game.blocks[i].kind = 5;
                    break;
                case 29:
                    game.blocks[i].kind = 7;
                    break;
                case 30:
                    game.blocks[i].kind = 8;
                    break;
                case 31:
                case 32:
                case 33:
                case 34:
                    game.blocks[i].kind = 6;
                    break;
                case 35:
                    game.blocks[i].kind = 9;
                    break;
            }
            // Hit sizes are small fractions of the first block image: 0.12 of its width and 0.15
            // of its height.
            float halfW = scaleByWidth(game.blockImages[0].getWidth()) * 0.12f;
            float halfH = scaleByHeight(game.blockImages[0].getHeight()) * 0.15f;
            // The last two layout entries are the special blocks. They use a fixed tiny box of
            // 0.01 by 0.015, and drawGameScene draws them with specialBlockImage.
            if (i >= GameConfig.blockX.length - 2) {
                halfW = 0.01f;
                halfH = 0.015f;
            }
            // The popup value 3 is an index into effectImages, because values below 13 are drawn
            // as icons.
            if (isTouching(GameConfig.blockX[i], GameConfig.blockY[i], halfW, halfH, game.ball.x, game.ball.y, 0.02f)
                    && game.ball.dy < -0.0185F) {
                int points = 3;
                game.splash.spawn(game.ball.x, game.ball.y);
                game.scorePopup.spawn(game.ball.x, game.ball.y, points);
                game.spawnSpark(game.ball.x, game.ball.y);
                game.blocks[i].place(GameConfig.blockX[i], GameConfig.blockY[i], game.blocks[i].kind);
                // Example: with 38 layout entries, items drop for every hit index except 29, 30,
                // 36 and 37.
                if (i != 29 && i != 30 && i < GameConfig.blockX.length - 2) {
                    game.itemDrop.spawn(GameConfig.blockX[i], GameConfig.blockY[i]);
                }
                game.score += 1000;
                game.blockScore += 1000;
                game.blocksBroken++;
                game.blockHitCount++;
                game.blockHitFlag = true;
                game.ball.reset();
                game.playSound(4);
            }
        }
        // Coins use the third block image for size (0.15 of its width, 0.25 of its height) and
        // show popup icon 5.
        for (int i = 0; i < GameConfig.coinX.length; i++) {
            float halfW = scaleByWidth(game.blockImages[2].getWidth()) * 0.15f;
            float halfH = scaleByHeight(game.blockImages[2].getHeight()) * 0.25f;
            if (isTouching(GameConfig.coinX[i], GameConfig.coinY[i], halfW, halfH, game.ball.x, game.ball.y, 0.02f)
                    && game.ball.dy < -0.0185F) {
                game.playSound(3);
                game.splash.spawn(game.ball.x, game.ball.y);
                game.scorePopup.spawn(game.ball.x, game.ball.y, 5);
                game.levelScore += 500;
                game.ball.reset();
                game.score += 500;
                game.coinHits++;
            }
        }
    }

    /**
     * Shots of speed 0.05 or less hit bumpers in any direction. Faster shots hit them only while
     * dy is below -0.0185. A hit only splashes and resets the ball; it gives no points.
     */
    void updateBumpers() {
        for (int i = 0; i < GameConfig.bumperX.length; i++) {
            if (game.launchSpeed <= 0.05f) {
                if (isTouching(GameConfig.bumperX[i], GameConfig.bumperY[i], GameConfig.bumperSize[0][i], GameConfig.bumperSize[1][i], game.ball.x, game.ball.y, 0.02f)) {
                    game.splash.spawn(game.ball.x, game.ball.y);
                    game.ball.reset();
                }
            } else if (isTouching(GameConfig.bumperX[i], GameConfig.bumperY[i], GameConfig.bumperSize[0][i],
                    GameConfig.bumperSize[1][i], game.ball.x, game.ball.y, 0.02f)
                    && game.ball.dy < -0.0185F) {
                game.splash.spawn(game.ball.x, game.ball.y);
                game.ball.reset();
            }
        }
    }

    /**
     * targetPos[0] and [1] hold x and y, and targetSize[0] and [1] hold the half-width and
     * half-height. Each hit scores 500.
     */
    void updateTargets() {
        for (int i = 0; i < GameConfig.targetPos[0].length; i++) {
            float halfW = GameConfig.targetSize[0][i];
            float halfH = GameConfig.targetSize[1][i];
            if (isTouching(GameConfig.targetPos[0][i], GameConfig.targetPos[1][i], halfW, halfH, game.ball.x, game.ball.y, 0.02f)
                    && game.ball.dy < -0.0185F) {
                int points;
                // A hit in the upper part of a target shows popup 6 and counts as a target hit.
                // Example: a target at y = 0.2 with half-height 0.04 gives a threshold of 0.22.
                // Lower hits show popup 4 and do not count toward the target streak.
                if (game.ball.y > GameConfig.targetPos[1][i] + (halfH * 0.5f)) {
                    points = 6;
                    game.targetHitFlag = true;
                    game.targetHits++;
                } else {
                    points = 4;
                }
                game.splash.spawn(game.ball.x, game.ball.y);
                game.scorePopup.spawn(game.ball.x, game.ball.y, points);
                game.ball.reset();
                game.score += 500;
                game.levelScore += 500;
                game.playSound(3);
            }
        }
        // Ten fixed boxes run diagonally from (-0.789, 0.04) in steps of (0.04, 0.03), so the last
        // one is at about (-0.429, 0.31). Every hit counts as a target hit.
        for (int i = 0; i < 10; i++) {
            if (isTouching(-0.789f + (i * 0.04f), 0.04f + (i * 0.03f), 0.02f, 0.03f, game.ball.x, game.ball.y, 0.02f)
                    && game.ball.dy < -0.0185F) {
                game.targetHitFlag = true;
                game.splash.spawn(game.ball.x, game.ball.y);
                game.scorePopup.spawn(game.ball.x, game.ball.y, 6);
                game.ball.reset();
                game.score += 500;
                game.levelScore += 500;
                game.targetHits++;
                game.playSound(3);
            }
        }
    }

    /**
     * Boxes of half-size 0.025 by 0.02 at the ringPos positions; each hit scores 500.
     */
    void updateCoins() {
        float halfW = 0.025f;
        float halfH = 0.02f;
        for (int i = 0; i < GameConfig.ringPos[0].length; i++) {
            if (isTouching(GameConfig.ringPos[0][i], GameConfig.ringPos[1][i], halfW, halfH, game.ball.x, game.ball.y, 0.02f)
                    && game.ball.dy < -0.0185F) {
                game.splash.spawn(game.ball.x, game.ball.y);
                // Only indices 2 to 5 count as target hits, with icon 6. The others show 500,
                // which is 13 or more, so it is drawn as a number with the top banner icon.
                if (i > 1 && i < 6) {
                    game.scorePopup.spawn(game.ball.x, game.ball.y, 6);
                    game.targetHitFlag = true;
                    game.targetHits++;
                } else {
                    game.scorePopup.spawn(game.ball.x, game.ball.y, 500);
                }
                game.ball.reset();
                game.score += 500;
                game.levelScore += 500;
                game.playSound(3);
            }
        }
    }

    /**
     * Circle test: the hole radius 0.022 plus the ball radius 0.02 means centres closer than 0.042
     * score 500.
     */
    void updateRings() {
        for (int i = 0; i < GameConfig.holeX.length; i++) {
            if (isWithinRadius(GameConfig.holeX[i], GameConfig.holeY[i], 0.02199999988079071D, game.ball.x, game.ball.y,
                    0.019999999552965164D) && game.ball.dy < -0.0185F) {
                game.splash.spawn(game.ball.x, game.ball.y);
                game.scorePopup.spawn(game.ball.x, game.ball.y, 500);
                game.score += 500;
                game.ball.reset();
                game.levelScore += 500;
                game.playSound(5);
            }
        }
    }

    /**
     * Starts the ball's spin with a small fixed velocity. The horizontal direction follows the
     * sign of launchDx, and a launchDx of exactly 0 goes right.
     */
    void launchBall() {
        game.ball.spinning = true;
        game.ball.spinCount = 0;
        game.ball.dy = -0.01f;
        if (game.launchDx < 0.0f) {
            game.ball.dx = -0.009f;
        } else {
            game.ball.dx = 0.009f;
        }
    }

    /**
     * Ends a shot once the ball timer passes 100. It resets the launcher, aiming and launch
     * values, then calls updateCombo. If the bonus count is still below 1, the round ends on the
     * stage list; otherwise play continues in state 5 for another aim.
     */
    void checkBallLost() {
        if (game.ball.timer > 100) {
            game.launcher.reset();
            game.ball.timer = 0;
            game.ballInPlay = false;
            game.aiming = false;
            game.launchReady = false;
            GameCore core = game;
            game.launchSpeed = 0.0f;
            core.launchDx = 0.0f;
            updateCombo();
            // updateCombo runs first, so a streak reward at this moment can raise bonusCount and
            // keep the round going.
            if (game.bonusCount < 1) {
                if (game.blocksBroken >= game.totalBlocks) {
                    GameConfig.state = 6;
                } else {
                    GameConfig.state = 8;
                }
                game.resetRound();
            }
        }
    }

    /**
     * Each per-shot hit flag either extends its streak or resets it to 0. A streak of exactly 3
     * adds 1 bonus with popup 10, and exactly 5 adds 2 with popup 11. A block streak above 9, or a
     * brick or target streak above 6, adds 3 with popup 12 and clears all streaks. Example: three
     * shots in a row that each hit a block give blockStreak 3, so bonusCount goes up by 1.
     */
    void updateCombo() {
        if (game.blockHitFlag) {
            game.blockStreak++;
        } else {
            game.blockStreak = 0;
        }
        if (game.brickHitFlag) {
            game.brickStreak++;
        } else {
            game.brickStreak = 0;
        }
        if (game.targetHitFlag) {
            game.targetStreak++;
        } else {
            game.targetStreak = 0;
        }
        // Matching "== 3" and "== 5" exactly means each tier pays out once on the way up, not on
        // every later shot.
        if (game.blockStreak == 3 || game.brickStreak == 3 || game.targetStreak == 3) {
            game.playSound(5);
            game.scorePopup.spawn(0.0f, 0.8f, 10);
            game.bonusCount++;
        }
        if (game.blockStreak == 5 || game.brickStreak == 5 || game.targetStreak == 5) {
            game.playSound(5);
            game.scorePopup.spawn(0.0f, 0.8f, 11);
            game.bonusCount += 2;
        }
        // A brick or target streak of 7, or a block streak of 10, triggers this tier. Clearing the
        // streaks starts the next run from 0.
        if (game.blockStreak > 9 || game.brickStreak > 6 || game.targetStreak > 6) {
            game.playSound(5);
            game.scorePopup.spawn(0.0f, 0.8f, 12);
            game.bonusCount += 3;
            GameCore core = game;
            GameCore core2 = game;
            game.targetStreak = 0;
            core2.brickStreak = 0;
            core.blockStreak = 0;
        }
        // The flags are cleared so the next shot starts with no hits recorded.
        GameCore core = game;
        GameCore core2 = game;
        game.brickHitFlag = false;
        core2.targetHitFlag = false;
        core.blockHitFlag = false;
    }

    /**
     * Draws only the sparks with x inside the view, but updates every spark on each call so
     * off-screen ones keep moving.
     */
    void drawParticles(Graphics graphics) {
        for (int i = 0; i < game.sparks.length; i++) {
            if (game.sparks[i].x > -1.0f && game.sparks[i].x < 1.0f) {
                drawImageAt(graphics, game.sparkImages[game.sparks[i].frame], game.sparks[i].x, game.sparks[i].y);
            }
            game.sparks[i].update();
        }
    }

    // Reuses the first off-screen dot to start a new trail particle.
    void spawnParticle(float x, float y) {
        int spawned = 0;
        float halfW = scaleByWidth(game.ballImage.getWidth()) * 0.45f;
        float halfH = scaleByHeight(game.ballImage.getHeight()) * 0.5f;
        // A dot beyond ±1.1 on either axis counts as free. The first free dot is placed half the
        // ball height above the ball and 0.45 of its width to its left, and then the loop stops.
        // If no dot is free, nothing spawns.
        for (int i = 0; i < game.particleDots.length; i++) {
            if (spawned >= 1) {
                break;
            }
            if (game.particleDots[i].x < -1.1D || game.particleDots[i].x > 1.1D
                    || game.particleDots[i].y < -1.1D || game.particleDots[i].y > 1.1D) {
                spawned++;
                game.particleDots[i].spawn(x - halfW, y + halfH, game.ball.scale);
            }
        }
    }

    /**
     * Draws each dot within ±1.2 as a yellow filled circle 7 pixels times its size, with fillArc
     * taking the top-left corner. Only these dots are updated. A dot that leaves the ±1.2 area
     * stops moving and stays free for spawnParticle, while dots between 1.1 and 1.2 are both drawn
     * and reusable.
     */
    void drawParticleDots(Graphics graphics) {
        for (int i = 0; i < game.particleDots.length; i++) {
            if (game.particleDots[i].x > -1.2D && game.particleDots[i].x < 1.2D
                    && game.particleDots[i].y > -1.2D && game.particleDots[i].y < 1.2D) {
                graphics.setColor(247, 235, 2);
                graphics.fillArc(normToPixelX(game.particleDots[i].x), normToPixelY(game.particleDots[i].y),
                        (int) (7.0f * game.particleDots[i].size), (int) (7.0f * game.particleDots[i].size), 0, 360);
                game.particleDots[i].update();
            }
        }
    }

    // Draws the aiming arrow from the bottom centre of the canvas.
    void drawSunburst(Graphics graphics) {
        // Works in canvas pixels, not normalized units. The base is 3 pixels above the bottom
        // centre of the canvas.
        int centerX = GameConfig.canvasWidth / 2;
        int baseY = GameConfig.canvasHeight - 3;
        // An angle of 0 points straight up: the shaft tip is 30 pixels away at the angle. The two
        // head corners are 10 pixels from the tip at the angle plus 45° and plus 315°. At angle 0
        // they land at about (±7, +7) from the tip, forming an upward arrowhead. The offsets are
        // stored on game.
        game.sunX1 = (int) (30.0D * Math.sin(game.sunAngle));
        game.sunY1 = (int) (30.0D * Math.cos(game.sunAngle));
        game.sunX2 = (int) (10.0D * Math.sin(game.sunAngle + Math.toRadians(45.0D)));
        game.sunY2 = (int) (10.0D * Math.cos(game.sunAngle + Math.toRadians(45.0D)));
        game.sunX3 = (int) (10.0D * Math.sin(game.sunAngle + Math.toRadians(315.0D)));
        game.sunY3 = (int) (10.0D * Math.cos(game.sunAngle + Math.toRadians(315.0D)));
        graphics.setColor(255, 255, 255);
        graphics.setGrayScale(255);
        graphics.setStrokeStyle(0);
        // Redrawing the shaft on a 3 by 3 grid of offsets thickens the line. col / 2 is integer
        // division, so the x offset is only 0 or 1.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                graphics.drawLine(centerX + col / 2, baseY + row, centerX - game.sunX1 + col / 2, baseY - game.sunY1 + row);
            }
        }
        // The head triangle is filled nine times with small offsets to thicken its edges.
        int tipX = centerX - game.sunX1;
        int tipY = baseY - game.sunY1;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                graphics.fillTriangle(tipX + col, tipY + row, tipX + game.sunX2 + col / 2, tipY + game.sunY2 + row, tipX + game.sunX3 + col / 2, tipY + game.sunY3 + row);
            }
        }
    }

    /**
     * Draws the game scene back to front, including the HUD, and advances many sprites as it draws
     * them. In state 5 it then calls updateGame, so each paint is both one rendered frame and one
     * logic step. State 11 adds the intro panel over the scene instead of running game logic.
     */
    void drawGameScene(Graphics graphics) {
        drawImageAt(graphics, game.hudPanels[0], 0.0f, 0.469f);
        // A vanished ball is drawn here, behind the panels, as a white circle scaled by
        // ball.scale, together with its trail. The visible ball is drawn further down, above the
        // panels.
        if (game.ball.vanished) {
            int halfW = (int) (game.ballImage.getWidth() * 0.5f);
            int halfH = (int) (game.ballImage.getHeight() * 0.5f);
            graphics.setColor(255, 255, 255);
            graphics.fillArc(normToPixelX(game.ball.x) - halfW, normToPixelY(game.ball.y) - halfH,
                    (int) (halfW * 1.5f * game.ball.scale), (int) (halfH * 1.5f * game.ball.scale), 0, 360);
            drawParticleDots(graphics);
        }
        if (game.bumper.x > -1.2f && game.bumper.x < 1.2f) {
            if (game.bumper.kind == 0) {
                // A new animation frame every 4 paints, cycling through bumperFrames0.
                drawImageAt(graphics, game.bumperFrames0[(frameTimer / 4) % game.bumperFrames0.length], game.bumper.x, game.bumper.y);
            }
            if (game.bumper.kind == 1) {
                drawImageAt(graphics, game.titleImage, game.bumper.x, game.bumper.y);
            }
            if (game.bumper.kind == 2) {
                drawImageAt(graphics, game.bumperFrames2[(frameTimer / 4) % 2], game.bumper.x, game.bumper.y);
            }
        }
        // The magnet shows only when on screen and with its timer above 50, which hides it for a
        // while after a pickup.
        if (game.magnet.x > -1.0f && game.magnet.x < 1.0f && game.magnet.timer > 50) {
            drawImageAt(graphics, game.powerupImage, game.magnet.x, game.magnet.y);
        }
        drawImageAt(graphics, game.hudPanels[1], 0.0f, 0.17f);
        for (int i = 0; i < game.blocks.length; i++) {
            if (game.blocks[i].x > -1.0f && game.blocks[i].x < 1.0f) {
                if (i < game.blocks.length - 2) {
                    drawImageAt(graphics, game.blockImages[game.blocks[i].kind], game.blocks[i].x, game.blocks[i].y);
                } else {
                    drawImageAt(graphics, game.specialBlockImage, game.blocks[i].x, game.blocks[i].y);
                }
            }
        }
        if (game.itemDrop.x > -1.0f && game.itemDrop.x < 1.0f) {
            drawImageAt(graphics, game.itemImages[game.itemDrop.kind], game.itemDrop.x, game.itemDrop.y);
            game.itemDrop.update();
        }
        // Row A moves left and row B moves right. A brick that passes x = -2 or x = 2 is recycled
        // at the opposite side with a random speed and a random kind, so each row scrolls
        // endlessly.
        for (int i = 0; i < game.bricksA.length; i++) {
            if (game.bricksB[i].x > -1.1f && game.bricksB[i].x < 1.1f) {
                drawImageAt(graphics, game.brickImagesB[game.bricksB[i].kind], game.bricksB[i].x, game.bricksB[i].y);
            }
            if (game.bricksA[i].x > -1.1f && game.bricksA[i].x < 1.1f) {
                drawImageAt(graphics, game.brickImagesA[game.bricksA[i].kind], game.bricksA[i].x, game.bricksA[i].y);
            }
            game.bricksB[i].update();
            game.bricksA[i].update();
            if (game.bricksA[i].x < -2.0f) {
                game.bricksA[i].reset(2.0f, -GameConfig.randomFloat(0.006f, 0.01f), GameConfig.random.nextInt(game.brickImagesA.length));
            }
            if (game.bricksB[i].x > 2.0f) {
                game.bricksB[i].reset(-2.0f, GameConfig.randomFloat(0.005f, 0.01f), GameConfig.random.nextInt(game.brickImagesB.length));
            }
        }
        drawParticles(graphics);
        if (game.bonusSpawned) {
            drawImageAt(graphics, game.bonusImages[(frameTimer / 6) % 2], game.bonusX, game.bonusY);
        }
        drawImageAt(graphics, game.hudPanels[2], 0.0f, -0.469f);
        // The bonus popup counts up its shown value before it moves. Example: a value of 13000
        // counts 0, 200, …, 13000, then one more step to 13200. Only then does popup.update run.
        if (game.bonusPopup.x > -1.0f && game.bonusPopup.x < 1.0f) {
            drawImageAt(graphics, game.effectImages[9], game.bonusPopup.x, game.bonusPopup.y);
            drawNumber(graphics, bonusPoints, game.bonusPopup.x, game.bonusPopup.y - 0.2f, 1);
            if (bonusPoints <= game.bonusPopup.value) {
                bonusPoints += 200;
            } else {
                game.bonusPopup.update();
            }
            // This fires when the popup's update has just moved it to -100. The counted
            // bonusPoints goes into score, and a random popup of 11 or 12 adds 2 or 3 to the bonus
            // count.
            if (game.bonusPopup.x == -100.0f) {
                game.score += bonusPoints;
                game.scorePopup.spawn(0.0f, 0.8f, GameConfig.randomInt(11, 12));
                game.bonusCount += game.scorePopup.value - 9;
            }
        }
        drawImageAt(graphics, game.bottomPanelIcon, game.launcher.x - 0.01f, game.launcher.y - 0.16f);
        drawImageAt(graphics, game.paddleImages[game.launcher.type], game.launcher.x, game.launcher.y);
        if (game.launcher.ready && !game.ball.vanished) {
            int halfW = (int) (game.ballImage.getWidth() * 0.5f);
            int halfH = (int) (game.ballImage.getHeight() * 0.5f);
            graphics.setColor(255, 255, 255);
            graphics.fillArc(normToPixelX(game.ball.x) - halfW, normToPixelY(game.ball.y) - halfH,
                    (int) (halfW * 1.5f * game.ball.scale), (int) (halfH * 1.5f * game.ball.scale), 0, 360);
        }
        // The launched-ball trail and the launch burst draw only while the ball is in play.
        if (game.ballInPlay) {
            if (game.launcher.ready && !game.ball.vanished) {
                drawParticleDots(graphics);
            }
            if (game.particles.x > -1.0f && game.particles.x < 1.0f) {
                drawImageAt(graphics, game.particleImage, game.particles.x, game.particles.y);
                game.particles.update();
            }
        }
        // The cannon direction is recomputed each paint from the angle in degrees, with a length
        // of 0.04. updateGame uses it to sample launch points along the barrel.
        game.cannonDx = (float) Math.cos(Math.toRadians(game.cannon.angle)) * 0.04f;
        game.cannonDy = (float) Math.sin(Math.toRadians(game.cannon.angle)) * 0.04f;
        drawImageAt(graphics, game.cannonBase, game.cannon.x, game.cannon.y - 0.369f);
        // While fired, cannon.frame indexes launchImages; updateGame waits for frame 3 or later
        // before launching. While idle, two frames alternate every 5 paints.
        if (game.cannon.fired) {
            drawImageAt(graphics, game.launchImages[game.cannon.frame], game.cannon.x, game.cannon.y);
        } else {
            drawImageAt(graphics, game.idleFrames[(frameTimer / 5) % 2], game.cannon.x, game.cannon.y);
        }
        if (game.splash.x > -1.1f && game.splash.x < 1.1f) {
            drawImageAt(graphics, game.splashImages[game.splash.frame], game.splash.x, game.splash.y);
            game.splash.update();
        }
        if (game.scorePopup.x > -1.0f && game.scorePopup.x < 1.0f) {
            // Values below 13 are icon indices into effectImages. Larger values are printed as
            // numbers, and values above 500 also show icon 10 at the top. Example: 1000 is
            // printed, with the icon.
            if (game.scorePopup.value < 13) {
                drawImageAt(graphics, game.effectImages[game.scorePopup.value], game.scorePopup.x, game.scorePopup.y);
            } else {
                drawNumber(graphics, game.scorePopup.value, game.scorePopup.x, game.scorePopup.y, 1);
                if (game.scorePopup.value > 500) {
                    drawImageAt(graphics, game.effectImages[10], 0.0f, 0.8f);
                }
            }
            game.scorePopup.update();
        }
        // The banner slides down 0.04 per frame from its spawn at y = 1.2 until it is below 0.6.
        // After that its own update moves it, until it leaves the range -1 to 2.
        if (game.messageBanner.y > -1.0f && game.messageBanner.y < 2.0f) {
            drawImageAt(graphics, game.bannerImage, game.messageBanner.x, game.messageBanner.y);
            if (game.messageBanner.y >= 0.6f) {
                game.messageBanner.y -= 0.04f;
            } else {
                game.messageBanner.update();
            }
        }
        drawImageAt(graphics, game.powerBarImages[0], -0.751f, -0.5f);
        graphics.setColor(255, 0, 0);
        // The bar grows upward from a fixed bottom edge, at 2.5 pixels per charge unit. Example: a
        // charge of 20 gives 50 pixels, the same height as the HUD preview bar.
        graphics.fillRect(normToPixelX(-0.749f) - 5, normToPixelY(-0.759f) - (int) (2.5f * powerCharge), 9, (int) (2.5f * powerCharge));
        drawImageAt(graphics, game.powerBarImages[1], -0.751f, -0.88f);
        drawImageAt(graphics, game.footerImage, 0.0f, -1.019f);
        drawSunburst(graphics);
        drawImageAt(graphics, game.scoreIcon, 0.91f, 0.769f);
        drawNumber(graphics, game.bonusCount, 0.88f, 0.655f, 0);
        drawNumber(graphics, game.score, -0.915f, 0.8f, 0);
        drawImageAt(graphics, game.settingsIcon, 0.899f, -0.899f);
        if (game.selection == 1) {
            drawImageAt(graphics, game.highlightMark, 0.899f, -0.899f);
        }
        // The intro panel first falls under gravity. Each time introY dips below 0, during steps 1
        // to 4, the velocity is set to 0.065 divided by the step, giving smaller and smaller
        // bounces.
        if (GameConfig.state == 11) {
            drawImageAt(graphics, game.overlayImage, 0.0f, introY);
            drawImageAt(graphics, game.menuOverlays[0], 0.0f, introY + 0.369f);
            drawImageAt(graphics, game.menuOverlays[1], 0.0f, (introY + 0.369f) - 0.35f);
            drawImageAt(graphics, game.titleImage, -0.499f, introY - 0.459f);
            drawNumber(graphics, game.totalBlocks, -0.25f, introY + 0.02f, 1);
            drawNumber(graphics, game.bonusCount, 0.34f, introY + 0.02f, 1);
            // Intro panel drops in, holds, then slides away before play starts.
            if (introY < 0.0f && introStep < 4) {
                introStep++;
                introVelocity = 0.065f / introStep;
            } else if (introStep >= 4 && introStep < 40) {
                // While held, introY is pinned to 0 every frame, so the small velocity has no
                // lasting effect until step 40.
                introY = 0.0f;
                introVelocity = 0.0f;
                introVelocity += 0.0031f;
                introStep++;
            } else if (introStep >= 40) {
                // Velocity is reset to 0.075 every frame, so the panel rises at a steady speed.
                // After about 20 frames it passes 1.5, and play starts with frameTimer reset and
                // track 0 playing.
                introVelocity = 0.07f;
                introVelocity += 0.005f;
                if (introY > 1.5f) {
                    GameConfig.state = 5;
                    frameTimer = 0;
                    game.playTrack(0);
                }
            }
            // The gravity step below runs in every phase, but the hold and exit phases overwrite
            // it on the next frame.
            introY += introVelocity;
            introVelocity -= 0.003f;
        }
        // Game logic runs only in state 5, so the intro shows a frozen scene.
        if (GameConfig.state == 5) {
            updateGame();
        }
        // Turns the aim angle automatically while sunSpinning is set, by sunSpeed radians per
        // frame.
        if (game.sunSpinning) {
            game.sunAngle -= game.sunSpeed;
        }
    }

    /**
     * Buttons are chosen only on press (action 0), and the choice is acted on at release (action
     * 2) wherever the finger lifts. Presses and drags (actions 0 and 1) aim while aiming is on and
     * no button is chosen. Releasing on the power bar starts aiming. A later release, after an
     * aiming touch has set launchReady, fires if the cannon is idle.
     */
    boolean handleGameTap(int action, int x, int y) {
        float unused1 = 0.0f;
        float unused2 = 0.0f;
        
        // The power-bar button can be picked only before aiming starts. Its box is 0.8 of the
        // bar's width and 0.9 of its height, with 5 pixels of padding.
        if (action == 0) {
            game.selection = 0;
            if (isTouching(normToPixelX(0.899f), normToPixelY(-0.899f), (float) game.settingsIcon.getWidth() * 0.5f, (float) game.settingsIcon.getHeight() * 0.5f, x, y, 5.0f)) {
                game.selection = 1;
            }
            if (!game.aiming && isTouching(normToPixelX(-0.751f), normToPixelY(-0.5f), (float) game.powerBarImages[0].getWidth() * 0.8f, (float) game.powerBarImages[0].getHeight() * 0.9f, x, y, 5.0f)) {
                game.selection = 2;
            }
        }
        
        switch (action) {
            case 0:
            case 1:
                // The aim is measured from the bottom centre of the screen. Example: a touch
                // straight above it gives dx 0, so angleOf(h, 0) returns 0, which points straight
                // up. A touch to the right gives a negative angle, which puts the arrow's tip to
                // the right.
                if (game.aiming && game.selection == 0) {
                    float dx = (float) x - GameConfig.screenWidth / 2.0F;
                    float dy = (float) y - GameConfig.screenHeight;
                    game.sunAngle = (float) angleOf(-dy, -dx);
                    game.launchReady = true;
                }
                break;
            case 2:
                if (game.selection == 1) {
                    game.stopMusic();
                    GameConfig.state = 10;
                    game.selection = 0;
                }
                if (game.selection == 2) {
                    game.aiming = true;
                    game.selection = 0;
                }
                // Firing needs the cannon at frame 0, an aim already set by a press or drag, and
                // aiming on. A release on the power bar therefore only starts aiming; the shot
                // comes on a later release.
                if (game.cannon.frame == 0 && game.launchReady && game.aiming) {
                    game.cannon.fired = true;
                    // The horizontal launch speed is -sin(angle) times 0.5994 times the power.
                    // Example: an angle of -0.5 with power 0.1 gives about 0.479 × 0.05994 ≈
                    // 0.0287. The frozen gauge power becomes the shot speed.
                    game.launchDx = -(float) Math.sin(game.sunAngle) * (game.launchPower * 0.5994f);
                    game.launchSpeed = game.launchPower;
                    game.launchReady = false;
                }
                break;
        }
        return true;
    }

    /**
     * Returns the direction of the vector (dx, dy) from the positive dx axis, between -π/2 and
     * 3π/2. It uses MathUtil.atan on the ratio and adds π when dx is negative. When dx is 0 it
     * returns ±π/2 by the sign of dy, which avoids dividing by zero.
     */
    double angleOf(double dx, double dy) {
        if (dx == 0.0D) {
            return dy >= 0.0D ? 1.5707963267948966D : -1.5707963267948966D;
        } else if (dx > 0.0D) {
            return MathUtil.atan(dy / dx);
        } else {
            return MathUtil.atan(dy / dx) + 3.141592653589793D;
        }
    }

    // align: 0 = left, 1 = centered, 2 = right-aligned.
    void drawNumber(Graphics graphics, int value, float x, float y, int align) {
        // Each digit takes 0.9 of the digit image width, in normalized units. Centring shifts the
        // start left by half the total width. Example: 5000 has 4 digits, so it shifts left by 2
        // digit widths.
        float digitW = 0.9f * scaleByWidth(game.digitImages[0].getWidth());
        String s = "" + value;
        float length = s.length();
        
        if (align == 1) {
            x -= digitW * length * 0.5f;
        }
        if (align == 2) {
            x -= digitW * length * 1.0f;
        }
        
        for (int i = 0; i < s.length(); i++) {
            // Characters other than digits, such as a leading minus sign, fall outside 0 to 9 and
            // are skipped, but they still take up a slot.
            int digit = s.charAt(i) - '0';
            if (digit >= 0 && digit < game.digitImages.length) {
                drawImageAt(graphics, game.digitImages[digit], x + (i * digitW), y);
            }
        }
    }

    /**
     * Inclusive box test: the point hits when it is within halfW + pad and halfH + pad of the
     * centre on each axis. Callers use normalized units in game logic and pixels, with 5 pixels of
     * padding, in the menu handlers. Example: a half-width of 0.2 with padding 0.1 accepts |dx| ≤
     * 0.3.
     */
    boolean isTouching(float x, float y, float halfW, float halfH, float pointX, float pointY, float pad) {
        if (Math.abs(pointX - x) <= halfW + pad && Math.abs(pointY - y) <= halfH + pad) {
            return true;
        }
        return false;
    }

    /**
     * Maps -1 to the left edge and 1 to the right edge, cutting off any fraction. Example: on a
     * 240-pixel width, 0.5 gives 180.
     */
    int normToPixelX(float x) {
        return (int) ((1.0F + x) * GameConfig.screenWidth / 2.0F);
    }

    /**
     * Flips the axis so that normalized 1 is the top row (0) and -1 is the screen height.
     */
    int normToPixelY(float y) {
        return (int) ((1.0F - y) * GameConfig.screenHeight / 2.0F);
    }

    /**
     * Inverse of normToPixelX; pixel 0 gives -1 and the full width gives 1.
     */
    float pixelToNormX(float x) {
        return (x / GameConfig.screenWidth - 0.5F) * 2.0F;
    }

    /**
     * Inverse of normToPixelY; pixel row 0 gives 1, so touch input uses the same y-up units as the
     * drawing.
     */
    float pixelToNormY(float y) {
        return (y / GameConfig.screenHeight - 0.5F) * -2.0F;
    }

    /**
     * Two circles overlap when the distance between their centres is strictly less than the sum of
     * their radii. The distance is computed in double and rounded to float before the comparison.
     */
    boolean isWithinRadius(double x1, double y1, double r1, double x2, double y2, double r2) {
        if ((float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) < r1 + r2) {
            return true;
        } else {
            return false;
        }
    }
}
