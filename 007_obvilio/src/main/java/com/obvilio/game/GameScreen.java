/*
 * Drives a 240×320 front end as a state machine. render is called each frame and dispatches on the
 * int state. Each handler both draws and reads keys from the GameCanvas, and changes state when
 * input or a timer calls for it. From startup it runs the splash logos, then a loading view while
 * a background thread prepares resources, then a sound prompt, a slide-in, a bouncing drop of the
 * title image, and finally the main menu. startGameplay frees the menu images and asks the canvas,
 * on another thread, to reload the scene. Those loader threads write state and progress, which the
 * drawing code reads.
 */
package com.obvilio.game;

import com.obvilio.engine.ComplexAnimation;
import com.obvilio.util.GameUtil;
import com.obvilio.util.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
    /**
     * Index into mainMenuItems of the entry on show; renderMainMenu keeps it in 0..5 and
     * enterSceneState resets it to 0.
     */
    private int selectedIndex;
    /**
     * Phase of renderSplash, 0 to 4; each frame handles only the current phase.
     */
    private int splashStep;
    /**
     * Selects the handler in render; a value with no case there (3, 9, 12, 13, 15 or any other)
     * draws nothing.
     */
    private int state;
    private GameCanvas input;
    private static final String[] dialogTexts = {
            "是否播放声音", "加载数据中", "游戏结束", "是", "否", "是否清除记录", "读取数据中"
    };
    private static final String[] mainMenuItems = {
            "新的游戏", "读取进度", "声音", "帮助", "关于", "退出"
    };
    /**
     * currentTime holds the latest clock reading in a splash phase, and phaseStartTime holds when
     * that phase began; their difference is checked against 1700 ms.
     */
    private long currentTime;
    private long phaseStartTime;
    /**
     * Static, so all instances share the logos; each slot is set to null once its splash phase
     * ends.
     */
    private static Image[] logoImages = new Image[4];
    /**
     * Slot 0 is the full-screen background drawn by drawImageBackground and slot 1 the title drawn
     * by drawLogoImage; both are null after startGameplay until the next load.
     */
    private Image[] images = new Image[2];
    /**
     * Static start values edited on the debug page and read by applyDebugValues. Indexes 0, 10 and
     * 11 go to setPosition, 1 to 3 become party ids, and 4 to 9 are flag indexes where -1 means
     * none.
     */
    private static int[] debugValues = {24, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1};
    private static final String[] debugLabels = {
            "起始场景索引: ", "剧情1值: ", "剧情2值: ", "剧情3值: ", "队员1索引(领队): ",
            "队员2索引: ", "队员3索引: ", "队员4索引: ", "队员5索引: ", "队员6索引: ",
            "起始col索引(-1默认): ", "起始row索引(-1默认): "
    };
    /**
     * Row of debugValues being edited, kept in 0..11 by handleDebugInput.
     */
    private int debugCursor = 0;
    /**
     * Width in pixels of the loading bar, 0..239; renderProgressBar grows it and the loader
     * threads set it to full.
     */
    private int progress;
    /**
     * X position of the intro sprite: 0 to 120 in steps of 6 during the slide-in, then held at 120
     * for the drop and the menu.
     */
    private int slideOffset;
    /**
     * Frame number passed to the sliding animation; it is only ever incremented.
     */
    private int frameCount;
    /**
     * offsetY and velocity are the title's top edge and its per-frame speed during the drop; a
     * positive velocity moves it down.
     */
    private int offsetY;
    private int velocity;

    public GameScreen(GameCanvas input) {
        this.input = input;
        this.splashStep = 0;
        this.state = 0;
    }

    /**
     * Handlers both draw and poll input, so a state change made in one call is first drawn on the
     * next call. States 4 and 6 share the loading view.
     */
    public final void render(Graphics graphics) {
        switch (this.state) {
            case 0:
                renderSplash(graphics);
                break;
            case 1:
                renderLoadingText(graphics);
                break;
            case 2:
                renderMainMenu(graphics);
                break;
            case 4:
            case 6:
                renderLoading(graphics);
                break;
            case 5:
                renderClearRecordDialog(graphics);
                break;
            case 7:
                tickGame(graphics);
                break;
            case 8:
                renderGameOver(graphics);
                break;
            case 10:
                renderWaitSave(graphics);
                break;
            case 11:
                renderPromptDialog(graphics);
                break;
            case 14:
                renderSoundOptions(graphics);
                break;
            case 16:
                renderDebugInfo(graphics);
                break;
            case 17:
                renderSlideIn(graphics);
                break;
            case 18:
                renderDrop(graphics);
                break;
        }
    }

    /**
     * The switch is on the constant 0, so only loadAllImages runs.
     */
    private final void loadImages() {
        switch (0) {
            case 0:
                loadAllImages();
                return;
            case 1:
                loadImagesFromOne();
                return;
            default:
                return;
        }
    }

    /**
     * Fills each slot from the same resource file, using the slot number as the image index.
     */
    private final void loadAllImages() {
        int length = this.images.length;
        for (int i = 0; i < length; i++) {
            this.images[i] = ResourceLoader.loadImage("/res/image.bin", i);
        }
    }

    private final void loadImagesFromOne() {
        int length = this.images.length;
        for (int i = 1; i < length; i++) {
            this.images[i] = ResourceLoader.loadImage("/res/image.bin", i);
        }
    }

    /**
     * After this, hasImages returns false, and the next main-menu frame starts a reload.
     */
    private final void clearImages() {
        int length = this.images.length;
        for (int i = 0; i < length; i++) {
            this.images[i] = null;
        }
    }

    /**
     * Only slot 1 is checked, because the switch on the constant 0 picks the first case.
     */
    private final boolean hasImages() {
        switch (0) {
            case 0:
                return this.images[1] != null;
            case 1:
                return this.images[1] != null;
            case 2:
                return true;
            default:
                return true;
        }
    }

    private final void showMainMenu() {
        this.state = 2;
    }

    /**
     * Shows the loading view (state 6) while a new thread runs initMenu. Because state leaves 2 at
     * once, renderMainMenu starts this reload only once.
     */
    private void enterLoading() {
        this.state = 6;
        resetProgress();
        new Thread() {
            private final GameScreen screen;

            {
                this.screen = GameScreen.this;
            }

            @Override
            public void run() {
                runInit(this.screen);
            }
        }.start();
    }

    /**
     * Runs on the loader thread. The images must be in place before showMainMenu, or
     * renderMainMenu would find images[1] null and start another load.
     */
    private final void initMenu() {
        loadImages();
        animateProgress();
        showMainMenu();
    }

    /**
     * Draws the title frame with one centred menu entry, then handles input; a select press is
     * acted on before any direction key is read.
     */
    private void renderMainMenu(Graphics graphics) {
        if (!hasImages()) {
            enterLoading();
            return;
        }
        drawFullFrame(graphics);
        // The width comes from the first item's text for every entry, so all items share one panel
        // size.
        int textWidth = graphics.getFont().stringWidth(mainMenuItems[0]) + 40;
        // With a lineHeight of 16, the panel is 27 pixels tall and starts at y = 320 − 27 − 10 =
        // 283.
        int panelHeight = GameUtil.lineHeight + 7 + 4;
        int panelY = 320 - panelHeight - 10;
        GameUtil.drawPanelBackground(graphics, (240 - textWidth) >> 1, panelY, textWidth, panelHeight);
        String label = mainMenuItems[this.selectedIndex];
        if (this.selectedIndex == 2) {
            // The sound entry gets one of two suffixes, chosen by GameUtil.isSoundEnabled().
            label = new StringBuffer().append(label).append(GameUtil.isSoundEnabled() ? "开" : "关").toString();
        }
        // Anchor 1 | 0x10 is HCENTER | TOP, so the label is centred on x = 120 just inside the
        // panel.
        GameUtil.drawOutlinedString(graphics, label, 120, panelY + 7, 1 | 0x10, 17151, 11460349);
        if (this.input.isSelectPressed()) {
            onMenuSelect(this.selectedIndex);
            this.input.clearKeyAction();
            return;
        }
        int length = mainMenuItems.length;
        int key = this.input.getKeyAction();
        this.input.clearKeyAction();
        // Action codes 1 and 3 move back and 5 and 7 move forward, clamped without wrapping; at
        // index 5 a forward step stays on 5.
        switch (key) {
            case 1:
            case 3:
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                    return;
                }
                return;
            case 5:
            case 7:
                this.selectedIndex++;
                if (this.selectedIndex >= length) {
                    this.selectedIndex = length - 1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private final void startNewGame() {
        // The save is deleted before the reset, so the new game starts without the old record.
        GameUtil.deleteSaveIfExists();
        GameUtil.resetGame();
        startGameplay();
    }

    private final void onMenuSelect(int index) {
        switch (index) {
            case 0:
                // With a save present, the player is first asked to confirm (state 5); otherwise
                // play starts straight away.
                if (GameUtil.hasSave()) {
                    this.state = 5;
                    return;
                } else {
                    startNewGame();
                    return;
                }
            case 1:
                // The load runs before startGameplay, so the scene reload sees the loaded data.
                GameUtil.loadGame();
                startGameplay();
                return;
            case 2:
                GameUtil.toggleSound();
                return;
            case 3:
                // States 10 and 11 show text pages 0 and 1 until the fire key returns to the menu.
                this.state = 10;
                return;
            case 4:
                this.state = 11;
                return;
            case 5:
                this.input.quitGame();
                return;
            default:
                return;
        }
    }

    /**
     * Debug page for state 16, which only setState reaches. Each frame it clears to black, lists
     * the twelve labels with their values, highlights the cursor row, then reads one key.
     */
    private void renderDebugInfo(Graphics graphics) {
        GameUtil.fillArea(graphics, 0, 0, 240, 320, 0);
        graphics.setColor(16757760);
        graphics.drawString("测试游戏信息", 120, 0, 1 | 0x10);
        for (int i = 0; i < 12; i++) {
            int lineY = GameUtil.lineHeight * (i + 1);
            graphics.setColor(i == this.debugCursor ? 16771725 : 15432192);
            graphics.drawString(new StringBuffer().append(debugLabels[i]).append(debugValues[i]).toString(), 0, lineY, 4 | 0x10);
        }
        handleDebugInput();
    }

    private final void handleDebugInput() {
        // Codes 1 and 7 move the cursor within 0..11, 3 and 5 change the value under it by one
        // with no bounds, and 4 starts play.
        int key = this.input.getKeyAction();
        this.input.clearKeyAction();
        switch (key) {
            case 1:
                this.debugCursor = Math.max(0, this.debugCursor - 1);
                return;
            default:
                return;
            case 3:
                debugValues[this.debugCursor] = debugValues[this.debugCursor] - 1;
                return;
            case 4:
                applyDebugValues();
                return;
            case 5:
                debugValues[this.debugCursor] = debugValues[this.debugCursor] + 1;
                return;
            case 7:
                this.debugCursor = Math.min(11, this.debugCursor + 1);
                return;
        }
    }

    /**
     * Builds a game from debugValues on top of a fresh reset, then starts gameplay. Each of values
     * 4 to 9 that is not -1 must be a valid index into the cleared-flags array.
     */
    private final void applyDebugValues() {
        GameUtil.resetGame();
        SaveData saveData = SaveData.getInstance();
        saveData.setPosition(debugValues[0], debugValues[10], debugValues[11]);
        int[] partyIds = saveData.getPartyIds();
        partyIds[0] = debugValues[1];
        partyIds[1] = debugValues[2];
        partyIds[2] = debugValues[3];
        boolean[] clearedFlags = saveData.getClearedFlags();
        boolean[] unlockedFlags = saveData.getUnlockedFlags();
        // A -1 row marks nothing; two rows with the same value set the same flag twice.
        for (int i = 4; i <= 9; i++) {
            if (debugValues[i] != -1) {
                clearedFlags[debugValues[i]] = true;
            }
        }
        // Slot 0 of the unlocked flags is always set, whatever the debug values are.
        unlockedFlags[0] = true;
        startGameplay();
    }

    /**
     * Phase 0 loads the four logos and starts the clock. Phases 1 to 3 each stay up for over 1700
     * ms, counted from the end of the previous phase, and phase 4 hands off to the loading screen.
     */
    public final void renderSplash(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (this.splashStep == 0) {
            loadLogoImages();
            this.splashStep++;
            this.phaseStartTime = System.currentTimeMillis();
        } else if (this.splashStep == 1) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            // Vertical centring: for a logo 100 pixels tall the top is at (320 − 100) / 2 = 110.
            graphics.drawImage(logoImages[0], 120, (320 - logoImages[0].getHeight()) / 2, 1 | 0x10);
            this.currentTime = System.currentTimeMillis();
            if (this.currentTime - this.phaseStartTime > 1700) {
                this.splashStep++;
                this.phaseStartTime = System.currentTimeMillis();
                // Each logo is released once its phase ends, because no later phase draws it.
                logoImages[0] = null;
            }
        } else if (this.splashStep == 2) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(logoImages[1], 6, 6, 4 | 0x10);
            graphics.drawImage(logoImages[2], 120, (320 - logoImages[2].getHeight()) / 2, 1 | 0x10);
            graphics.setColor(155, 166, 173);
            // The caption sits 2 pixels below the bottom edge of the centred logo.
            graphics.drawString("星海互动代理发行", 120, ((320 - logoImages[2].getHeight()) / 2) + logoImages[2].getHeight() + 2, 1 | 0x10);
            this.currentTime = System.currentTimeMillis();
            if (this.currentTime - this.phaseStartTime > 1700) {
                this.splashStep++;
                this.phaseStartTime = System.currentTimeMillis();
                logoImages[1] = null;
                logoImages[2] = null;
            }
        } else if (this.splashStep == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // Anchor 0 | 0x10 | 1 is TOP | HCENTER, as in the other phases; for these non-negative
            // values >> 1 halves just as / 2 does.
            graphics.drawImage(logoImages[3], 120, (320 - logoImages[3].getHeight()) >> 1, 0 | 0x10 | 1);
            this.currentTime = System.currentTimeMillis();
            if (this.currentTime - this.phaseStartTime > 1700) {
                this.splashStep++;
                // phaseStartTime is not reset here because phase 4 has no timer.
                logoImages[3] = null;
            }
        } else if (this.splashStep == 4) {
            // restartLoad sets state 1, so this phase runs only once.
            restartLoad();
        }
    }

    private final void loadLogoImages() {
        for (int i = 0; i < 4; i++) {
            logoImages[i] = ResourceLoader.loadImage("/res/logo.bin", i);
        }
    }

    /**
     * Handler for state 7. startGameplay sets state 4, so this runs once each time state 7 is
     * entered.
     */
    private void tickGame(Graphics graphics) {
        startGameplay();
    }

    /**
     * Runs on the thread from startLoadingData: it prepares the canvas resources, shows the full
     * bar, loads the menu images, then opens the sound prompt.
     */
    private void enterStateSelect() {
        this.input.initResources();
        animateProgress();
        loadImages();
        enterSceneState();
    }

    private final void enterSceneState() {
        this.selectedIndex = 0;
        this.state = 14;
    }

    private final void renderPromptDialog(Graphics graphics) {
        GameUtil.drawTextPage(graphics, 1);
        if (this.input.isFireKey()) {
            this.state = 2;
            this.input.clearKeyAction();
        }
    }

    private final void renderWaitSave(Graphics graphics) {
        GameUtil.drawTextPage(graphics, 0);
        if (this.input.isFireKey()) {
            this.state = 2;
            this.input.clearKeyAction();
        }
    }

    private final void resetProgress() {
        this.progress = 0;
    }

    /**
     * Called from the loader threads. It sets the bar to its full 239 pixels, then sleeps 100 ms
     * before the caller changes state; any exception from the sleep is ignored.
     */
    public final void animateProgress() {
        try {
            this.progress = 239;
            Thread.sleep(100);
        } catch (Exception e) {
        }
    }

    /**
     * View for state 1: a black screen, a caption anchored BOTTOM | HCENTER at y = 268 just above
     * the bar, and the bar itself.
     */
    private void renderLoadingText(Graphics graphics) {
        GameUtil.fillArea(graphics, 0, 0, 240, 320, 0);
        graphics.setColor(16776368);
        graphics.drawString(dialogTexts[6], 120, 268, 0 | 0x20 | 1);
        renderProgressBar(graphics);
    }

    /**
     * View for states 4 and 6. Only the bottom 98 rows, from y = 222, are cleared; above them
     * stays whatever the previous frame drew. One line is drawn per highlightColors entry, going
     * down from y = 222, before the bar.
     */
    private void renderLoading(Graphics graphics) {
        int top = 98;
        int y = 320 - top;
        GameUtil.fillArea(graphics, 0, y, 240, top, 0);
        graphics.setClip(0, 0, 240, 320);
        int[] colors = GameUtil.highlightColors;
        int lineY = y;
        for (int i = 0; i < colors.length; i++) {
            graphics.setColor(colors[i]);
            graphics.drawLine(0, lineY, 240, lineY);
            lineY++;
        }
        renderProgressBar(graphics);
    }

    private final void renderProgressBar(Graphics graphics) {
        int x = 0;
        int y = 271;
        // Each frame adds 20, so from 0 the bar hits the 239 cap on the 12th frame (12 × 20 = 240,
        // capped).
        this.progress = Math.min(239, this.progress + 20);
        graphics.setColor(16776368);
        // Two one-pixel lines, at y = 272 and y = 273, run from x = 1 to 1 + progress in two
        // colours.
        graphics.drawLine(x + 1, y + 1, x + 1 + this.progress, y + 1);
        graphics.setColor(13452288);
        graphics.drawLine(x + 1, y + 2, x + 1 + this.progress, y + 2);
    }

    private final void renderGameOver(Graphics graphics) {
        drawBackdrop(graphics);
        graphics.drawString(dialogTexts[2], 120, 160 - GameUtil.lineHeight, 0x10 | 1);
        // Fire or select returns to the main menu, which reloads the images if gameplay cleared
        // them.
        if (this.input.isFireKey() || this.input.isSelectPressed()) {
            showMainMenu();
            this.input.clearKeyAction();
        }
    }

    private void drawBackdrop(Graphics graphics) {
        GameUtil.drawPanel(graphics, 0, 0, 240, 320);
        GameUtil.drawArrows(graphics, 0, 0, 240, 320, true, true);
        graphics.setClip(0, 0, 240, 320);
        // The colour is left set for the text that the caller draws next.
        graphics.setColor(16757760);
    }

    private final void beginSlideIn() {
        this.slideOffset = 0;
        this.state = 17;
    }

    private final void renderSlideIn(Graphics graphics) {
        // The switch is on the constant 0, so only renderSlideStep runs.
        switch (0) {
            case 0:
                renderSlideStep(graphics);
                return;
            case 1:
                renderSlideIdle(graphics);
                return;
            case 2:
                renderSlideDone(graphics);
                return;
            default:
                return;
        }
    }

    private final void renderSlideStep(Graphics graphics) {
        drawBackground(graphics);
        // The sprite is drawn at x = slideOffset, y = 270, with animation argument 3 and a frame
        // number that rises each frame.
        ComplexAnimation.getCachedAnimation(40).draw(graphics, this.slideOffset, 270, 3, this.frameCount++);
        // At 6 pixels per frame the sprite reaches x = 120 after 20 frames; it is held there and
        // the drop begins.
        this.slideOffset += 6;
        if (this.slideOffset >= 120) {
            this.slideOffset = 120;
            beginDrop();
        }
    }

    private final void renderSlideIdle(Graphics graphics) {
        drawBackground(graphics);
        beginDrop();
    }

    private final void renderSlideDone(Graphics graphics) {
        drawBackground(graphics);
        beginDrop();
    }

    private final void beginDrop() {
        this.state = 18;
        this.velocity = 10;
        switch (0) {
            case 0:
            case 1:
                // The fall starts just above the screen: for a title 50 pixels tall, offsetY =
                // −60, so the image is hidden at first.
                this.offsetY = -(this.images[1].getHeight() + 10);
                return;
            case 2:
                this.offsetY = -GameUtil.lineHeight - 5;
                return;
            default:
                return;
        }
    }

    // Drops the title from above and bounces it with halved speed until it settles.
    private final void renderDrop(Graphics graphics) {
        drawBackground(graphics);
        drawIntroSprite(graphics);
        drawLogoImage(graphics);
        // Trace with offsetY −60 and target 0: speeds 12, 14, 16 and 18 bring it to 0, and the
        // bounce gives −18 >> 1 = −9. The next landing at speed 7 gives −4, and the one after that
        // lands at speed 2, below 3, which ends the drop.
        this.velocity += 2;
        this.offsetY += this.velocity;
        if (this.offsetY >= getDropTargetY()) {
            this.offsetY = getDropTargetY();
            if (this.velocity < 3) {
                showMainMenu();
                GameUtil.resumeSound();
            } else {
                this.velocity = -this.velocity;
                // On a negative value >> 1 rounds down, so −7 becomes −4, not −3.
                this.velocity >>= 1;
            }
        }
    }

    /**
     * The switch on the constant 0 always returns getTopY, so the title settles with its top at y
     * = 0.
     */
    private final int getDropTargetY() {
        switch (0) {
            case 0:
                return getTopY();
            case 1:
                return getBottomY();
            case 2:
                return getMidY();
            default:
                return 0;
        }
    }

    private final int getTopY() {
        return 0;
    }

    private final int getBottomY() {
        // For a 50-pixel image this gives 160 − 50 − 1 = 109.
        return (160 - this.images[1].getHeight()) - 1;
    }

    private final int getMidY() {
        return (160 - GameUtil.lineHeight) - 1;
    }

    private final void drawLogoImage(Graphics graphics) {
        // The clip is reset to the whole screen, and the constant switch then draws images[1]
        // centred on x = 120 at offsetY.
        graphics.setClip(0, 0, 240, 320);
        switch (0) {
            case 0:
            case 1:
                graphics.drawImage(this.images[1], 120, this.offsetY, 1 | 0x10);
                return;
            case 2:
                GameUtil.drawOutlinedString(graphics, "武 林 外 传", 120, this.offsetY, 1 | 0x10, 15262435, 15478068);
                return;
            default:
                return;
        }
    }

    private final void drawBackground(Graphics graphics) {
        // The switch on the constant 0 draws images[0] and returns; only cases 1 and 2 would reach
        // the solid fill.
        switch (0) {
            case 0:
                drawImageBackground(graphics);
                return;
            case 1:
                break;
            case 2:
                break;
            default:
                return;
        }
        drawSolidBackground(graphics);
    }

    private final void drawImageBackground(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(this.images[0], 0, 0, 4 | 0x10);
    }

    private final void drawSolidBackground(Graphics graphics) {
        GameUtil.fillArea(graphics, 0, 0, 240, 320, 0);
    }

    private final void drawIntroSprite(Graphics graphics) {
        switch (0) {
            case 0:
                drawSpriteAtZero(graphics);
                return;
            case 1:
                drawPlaceholder(graphics);
                return;
            default:
                return;
        }
    }

    private final void drawSpriteAtZero(Graphics graphics) {
        // Draws the intro sprite at its current slide position with animation argument 0 and frame
        // 0.
        ComplexAnimation.getCachedAnimation(40).draw(graphics, this.slideOffset, 270, 0, 0);
    }

    private final void drawPlaceholder(Graphics graphics) {
    }

    /**
     * The layers go background, then sprite, then title, so each later layer covers the ones
     * before it.
     */
    private final void drawFullFrame(Graphics graphics) {
        drawBackground(graphics);
        drawIntroSprite(graphics);
        drawLogoImage(graphics);
    }

    /**
     * Sound prompt for state 14. Select turns sound on and fire turns it off; either choice calls
     * markReady, clears the key and starts the slide-in.
     */
    private void renderSoundOptions(Graphics graphics) {
        drawBackground(graphics);
        int textWidth = graphics.getFont().stringWidth(dialogTexts[0]) + 40;
        int panelHeight = GameUtil.lineHeight + 7 + 4;
        int panelY = 106;
        GameUtil.drawPanelBackground(graphics, (240 - textWidth) >> 1, panelY, textWidth, panelHeight);
        GameUtil.drawOutlinedString(graphics, dialogTexts[0], 120, panelY + 7, 1 | 0x10, 17151, 11460349);
        int optionY = 312;
        int optionX = 0;
        int optionColor = 16771377;
        String left;
        String right;
        // A soft-key index of 0 puts the first option label on the left; any other value swaps the
        // two labels.
        if (this.input.getSoftKeyIndex() == 0) {
            left = dialogTexts[3];
            right = dialogTexts[4];
        } else {
            left = dialogTexts[4];
            right = dialogTexts[3];
        }
        // The labels are anchored LEFT | BOTTOM at x = 10 and RIGHT | BOTTOM at x = 230, both at y
        // = 312.
        GameUtil.drawOutlinedString(graphics, left, 10, optionY, 4 | 0x20, optionX, optionColor);
        GameUtil.drawOutlinedString(graphics, right, 230, optionY, 8 | 0x20, optionX, optionColor);
        int changed = 0;
        if (this.input.isSelectPressed()) {
            GameUtil.setSoundEnabled(true);
            changed = 1;
        } else if (this.input.isFireKey()) {
            GameUtil.setSoundEnabled(false);
            changed = 1;
        }
        if (changed != 0) {
            this.input.markReady();
            this.input.clearKeyAction();
            beginSlideIn();
        }
    }

    /**
     * Shown when a new game is chosen while a save exists: select deletes the save and starts a
     * new game, fire returns to the menu.
     */
    private final void renderClearRecordDialog(Graphics graphics) {
        drawFullFrame(graphics);
        int textWidth = graphics.getFont().stringWidth(dialogTexts[5]) + 40;
        int panelHeight = GameUtil.lineHeight + 7 + 4;
        int panelY = 106;
        GameUtil.drawPanelBackground(graphics, (240 - textWidth) >> 1, panelY, textWidth, panelHeight);
        GameUtil.drawOutlinedString(graphics, dialogTexts[5], 120, panelY + 7, 1 | 0x10, 17151, 11460349);
        int optionY = 312;
        int optionX = 0;
        int optionColor = 16771377;
        String left;
        String right;
        if (this.input.getSoftKeyIndex() == 0) {
            left = dialogTexts[3];
            right = dialogTexts[4];
        } else {
            left = dialogTexts[4];
            right = dialogTexts[3];
        }
        GameUtil.drawOutlinedString(graphics, left, 10, optionY, 4 | 0x20, optionX, optionColor);
        GameUtil.drawOutlinedString(graphics, right, 230, optionY, 8 | 0x20, optionX, optionColor);
        if (this.input.isSelectPressed()) {
            startNewGame();
        } else if (this.input.isFireKey()) {
            showMainMenu();
        }
    }

    /**
     * Shows the loading text (state 1) while a new thread runs enterStateSelect, which ends in the
     * sound prompt.
     */
    public void startLoadingData() {
        this.state = 1;
        resetProgress();
        new Thread() {
            private final GameScreen screen;

            {
                this.screen = GameScreen.this;
            }

            @Override
            public void run() {
                runTick(this.screen);
            }
        }.start();
    }

    /**
     * Enters the loading view (state 4), releases the menu images and asks the canvas, on a new
     * thread, to reload the scene. renderMainMenu reloads the images before the menu can show
     * again.
     */
    public void startGameplay() {
        this.state = 4;
        clearImages();
        resetProgress();
        new Thread() {
            private final GameScreen screen;

            {
                this.screen = GameScreen.this;
            }

            @Override
            public void run() {
                GameScreen.getInput(this.screen).reloadScene();
            }
        }.start();
    }

    public void restartLoad() {
        startLoadingData();
    }

    /**
     * Any value is accepted; one with no case in render shows nothing.
     */
    public final void setState(int newState) {
        switch (newState) {
            default:
                this.state = newState;
                return;
        }
    }

    /**
     * These static helpers let the anonymous loader threads reach this screen's private methods
     * and its input.
     */
    static void runInit(GameScreen screen) {
        screen.initMenu();
    }

    static void runTick(GameScreen screen) {
        screen.enterStateSelect();
    }

    static GameCanvas getInput(GameScreen screen) {
        return screen.input;
    }
}
