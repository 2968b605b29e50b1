/*
 * Drives the singleton title screen: an intro animation that advances one step on each paint,
 * followed by a carousel of seven options chosen with arrow buttons or keys. All motion is counted
 * in paints, so its speed follows the repaint rate. The touch buttons are created only when the
 * intro ends, and handleKey and pressButton ignore input before then. activateOption dispatches
 * the shown option; options that ask first open a ConfirmDialog with this screen as listener, and
 * onDialogConfirm and onDialogCancel branch on selectedOption to finish the action.
 */
package com.obvilio.menu;

import com.obvilio.game.ConfirmDialog;
import com.obvilio.game.DialogListener;
import com.obvilio.game.GameContext;
import com.obvilio.gameUtil.GameUtils;
import com.obvilio.gameUtil.RecordStore;

import module.ekernel.animation.Animation;
import module.ekernel.container.ScreenContainer;
import module.ekernel.container.ScreenManager;
import module.ekernel.input.InputManager;
import module.ekernel.input.KeyEvent;
import module.ekernel.sptset.midp2image.SpriteSet;
import module.ui.touch.TouchButton;
import module.ui.touch.TouchListener;
import module.ui.touch.TouchScreen;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Title screen -- logo, animated intro, and main-menu scene.
 *
 * <p>The class has two visible states (field {@link #state}):
 * {@code 0} = intro animation, {@code 1} = menu navigation. The intro
 * runs through phases coordinated by {@link #phase}:
 * <pre>
 * 0: fade-in on the logo
 * 1: staged drop-in of the four title sprites (one released every 7 frames)
 * 2: slide in sprite 4 from the right
 * 3: raise the bottom panel into place, then switch to menu navigation
 * </pre>
 *
 * <p>Menu buttons: 0 = left arrow, 1 = right arrow, 2 = selected option.
 *
 * <p>In the intro state {@link #drawIntro} is drawn without the parent's paint.
 *
 * <p>Sound: the option toggle reflects {@link GameUtils#isSoundEnabled()}.
 */
public class TitleScreen extends TouchScreen implements TouchListener, DialogListener {
    /**
     * Set to 1 only at the end of intro phase 3 and never set back to 0, so the intro plays once
     * per instance.
     */
    private int state;

    /**
     * Static and public because InfoScreen also draws it as a full-screen background.
     */
    public static Image logoImage;

    private SpriteSet spriteSheet;

    /** Side animation drawn next to the title sprites. */
    private Animation animation;

    /**
     * Frame of sequence 0 in animation; each drawAnimation call advances it and wraps it to 0
     * after the last frame.
     */
    private int animFrame;
    private int startX;
    private int menuTop;
    private int itemWidth;
    private int itemHeight;

    private int leftArrowX;
    private int rightArrowX;
    private int arrowY;
    private int arrowWidth;
    private int arrowHeight;

    /**
     * Sprite id for each arrow: 9 normally, and 18 for one paint after a press, because
     * paintButton resets it to 9 after drawing.
     */
    private int leftArrowFrame;
    private int rightArrowFrame;

    private int buttonY;

    private int buttonX;

    private int buttonWidth;
    private int buttonHeight;

    /**
     * Top of panel sprite 17, which is drawn centred. It starts below the screen and rises in
     * phase 3 until it rests at 122.
     */
    private int logoY;

    /** Currently highlighted option -- indices into {@link #optionFrames}. */
    private int selectedOption;

    /** Fade level passed to {@code GameUtils.fadeTo(...)}; counts down from 100. */
    private int fadeAlpha;

    private int phase;

    /** Per-item y position; advanced inside phase 1. */
    private int[] itemOffsets;

    /**
     * Paint counter for phase 1, used to release one title sprite every seven paints.
     */
    private int tick;

    /** 2 = waiting, 0 = falling, 1 = bouncing back up. */
    private int[] itemStates;

    /** Set once the item has bounced; its next landing finishes it. */
    private boolean[] itemSettled;

    /** True once the item has come to rest. */
    private boolean[] itemDone;

    /**
     * Sprite ids of each option face, populated once.
     * <pre>
     *   0 -> 10  start
     *   1 -> 11  continue
     *   2 -> 19  more games
     *   3 -> 12  sound
     *   4 -> 13  help
     *   5 -> 14  about
     *   6 -> 15  exit
     * </pre>
     */
    private int[] optionFrames;

    /**
     * Offset of sprite 4 to the right of its resting place; it starts at the sprite's own width
     * and shrinks by 30 per paint in phase 2.
     */
    private int slideX;

    /**
     * Held for reuse; MainMenu returns here through getInstance, so a finished intro is not
     * replayed.
     */
    private static TitleScreen instance;

    private TitleScreen() {
        this.loadResources();
    }

    public static TitleScreen getInstance() {
        if (instance == null) {
            instance = new TitleScreen();
        }
        return instance;
    }

    private void loadResources() {
        try {
            logoImage = Image.createImage("/res/logo.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        spriteSheet = SpriteSet.load("/res/spt.bin", 26, 1);
        animation = Animation.load("/res/ani.bin", 26, 1);

        itemWidth = spriteSheet.getWidth(0);
        itemHeight = spriteSheet.getHeight(0);

        // Centres four equal sprites: a width of 40 gives startX (208 - 160) / 2 = 24.
        startX = (208 - itemWidth * 4) / 2;
        menuTop = 45;
        animFrame = 0;

        buttonWidth = spriteSheet.getWidth(10);
        buttonHeight = spriteSheet.getHeight(10);
        // Subtraction binds tighter than the shift, so this is (208 - buttonWidth) / 2.
        buttonX = 208 - buttonWidth >> 1;

        // Starts the panel fully below the 208-pixel screen; the buttonY set next is only
        // provisional and is recomputed when the panel lands.
        logoY = 208 + spriteSheet.getHeight(17);
        buttonY = logoY + 50;

        arrowWidth = spriteSheet.getWidth(9);
        arrowHeight = spriteSheet.getHeight(9);
        // The arrows sit 5 pixels outside each side of the option button.
        leftArrowX = buttonX - arrowWidth - 5;
        rightArrowX = buttonX + buttonWidth + 5;
        arrowY = buttonY - 2;
        leftArrowFrame = 9;
        rightArrowFrame = 9;
        // Counts down by 10 per paint in phase 0.
        fadeAlpha = 100;

        state = 0;

        phase = 0;
        selectedOption = 0;

        itemOffsets = new int[4];
        tick = 0;
        itemStates = new int[4];
        itemDone = new boolean[4];
        itemSettled = new boolean[4];

        for (int i = 0; i < 4; ++i) {
            // Each title sprite begins exactly one sprite height above the top edge, out of view,
            // and waits (state 2) until it is released.
            itemOffsets[i] = -itemHeight;
            itemStates[i] = 2;
            itemDone[i] = false;
            itemSettled[i] = false;
        }

        slideX = spriteSheet.getWidth(4);

        optionFrames = new int[7];
        optionFrames[0] = 10;
        optionFrames[1] = 11;
        optionFrames[2] = 19;
        optionFrames[3] = 12;
        optionFrames[4] = 13;
        optionFrames[5] = 14;
        optionFrames[6] = 15;
    }

    /**
     * Runs only once: it is reached when phase 3 ends, which also sets state to 1, and state 1
     * stops drawIntro from being called again.
     */
    private void createButtons() {
        TouchButton leftArrow = new TouchButton(0, this);
        leftArrow.setBounds(leftArrowX, arrowY, arrowWidth, arrowHeight);
        addButton(leftArrow);
        TouchButton rightArrow = new TouchButton(1, this);
        rightArrow.setBounds(rightArrowX, arrowY, arrowWidth, arrowHeight);
        addButton(rightArrow);
        TouchButton startButton = new TouchButton(2, this);
        startButton.setBounds(buttonX, buttonY, buttonWidth, buttonHeight);
        addButton(startButton);
    }

    public void paint(Graphics graphics) {
        switch (state) {
            case 0:
                drawIntro(graphics);
                break;
            case 1:
                drawMenuBase(graphics);
                // Sprite 4 is anchored right and top at x 203, just under the title row; this is
                // where phase 2 ends its slide.
                spriteSheet.drawAnchored(graphics, 203,
                        menuTop + itemHeight + 2, 4, 0, 16 | 8);
                super.paint(graphics);
        }
    }

    private void drawIntro(Graphics graphics) {
        graphics.drawImage(logoImage, 0, 0, 4 | 16);
        switch (phase) {
            case 0:
                // fadeAlpha is used before it drops, so the levels 100, 90 and so on down to 0 are
                // shown; after the 0 paint it is -10 and the phase advances, 11 paints in all.
                GameUtils.fadeTo(16777215, fadeAlpha);
                fadeAlpha -= 10;
                if (fadeAlpha < 0) {
                    ++phase;
                }

                GameUtils.fillFadeOverlay(graphics, 0, 0, 208, 208);
                break;
            case 1:
                // The post-increment means the modulo tests the old tick and the bound tests the
                // new one. Old values 0, 7, 14 and 21 give tick 1, 8, 15 and 22, releasing items 0
                // to 3; at old 28 tick becomes 29 and nothing more is released.
                if ((tick++) % 7 == 0 && tick < 28) {
                    itemStates[tick / 7] = 0;
                }

                for (int i = 0; i < 4; ++i) {
                    // Each sprite is drawn at its current y before it is moved, so a move shows on
                    // the next paint.
                    spriteSheet.draw(graphics, startX + itemWidth * i, itemOffsets[i], i, 0);
                    if (!itemDone[i]) {
                        if (itemStates[i] == 0) {
                            // Falling moves 20 per paint, and once past menuTop the sprite snaps
                            // to it. With menuTop 45 and a start of -30, y goes -30, -10, 10, 30,
                            // 50 and snaps to 45. The first landing starts a bounce; a landing
                            // after the bounce finishes the sprite.
                            if (itemOffsets[i] > menuTop) {
                                itemOffsets[i] = menuTop;
                                if (itemSettled[i]) {
                                    itemDone[i] = true;
                                } else {
                                    itemStates[i] = 1;
                                }
                            } else {
                                itemOffsets[i] += 20;
                            }
                        } else if (itemStates[i] == 1) {
                            // Rising moves 20 per paint; once above menuTop - 5 the sprite snaps
                            // there, is marked settled and falls again.
                            if (itemOffsets[i] < menuTop - 5) {
                                itemStates[i] = 0;
                                itemSettled[i] = true;
                                itemOffsets[i] = menuTop - 5;
                            }

                            itemOffsets[i] -= 20;
                        }
                    }
                }

                // The side animation appears as soon as the third title sprite has landed.
                if (itemDone[2]) {
                    drawAnimation(graphics);
                }

                // Item 3 is released last and moves like the others, so it finishes last and its
                // landing ends the phase.
                if (itemDone[3]) {
                    ++phase;
                }
                break;
            case 2:
                drawMenuBase(graphics);
                // From a width of 70 the offset goes 40, 10, then clamps to 0 and the phase
                // advances.
                slideX -= 30;
                if (slideX < 0) {
                    slideX = 0;
                    ++phase;
                }
                spriteSheet.drawAnchored(graphics, 203 + slideX,
                        menuTop + itemHeight + 2, 4, 0, 16 | 8);
                break;
            case 3:
                // The panel rises 34 per paint. When it passes 122 it is clamped there, the option
                // button is placed two thirds of the height difference between sprites 17 and 10
                // below the panel top, the arrows go 2 pixels above the button, and the menu state
                // and its buttons start.
                logoY -= 34;
                if (logoY < 122) {
                    logoY = 122;
                    buttonY = logoY + (spriteSheet.getHeight(17) - spriteSheet.getHeight(10)) * 2 / 3;
                    arrowY = buttonY - 2;
                    state = 1;
                    createButtons();
                }

                drawMenuBase(graphics);
                spriteSheet.drawAnchored(graphics, 203 + slideX,
                        menuTop + itemHeight + 2, 4, 0, 16 | 8);
        }

    }

    /**
     * Draws the settled layout shared by phases 2 and 3, the menu state and drawMenu: the logo
     * image, the four title sprites at rest, the side animation and panel sprite 17.
     */
    private void drawMenuBase(Graphics graphics) {
        graphics.drawImage(logoImage, 0, 0, 4 | 16);

        for (int i = 0; i < 4; ++i) {
            spriteSheet.draw(graphics, startX + itemWidth * i, menuTop, i, 0);
        }

        drawAnimation(graphics);
        // Anchored top and horizontal centre at x 104, the middle of the screen.
        spriteSheet.drawAnchored(graphics, 104, logoY, 17, 0, 16 | 1);
    }

    private void drawAnimation(Graphics graphics) {
        // Drawn 25 pixels right of the second title sprite's left edge; every call advances the
        // frame, so each paint that draws it also moves it on.
        animation.draw(graphics, startX + itemWidth + 25, menuTop, 0, animFrame, 0);
        ++animFrame;
        if (animFrame > animation.getFrameCount(0) - 1) {
            animFrame = 0;
        }
    }

    public void handleKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Keys do nothing until the intro has finished.
        if (state == 1) {
            switch (keyCode) {
                // These codes step the carousel the same way the arrow buttons do.
                case 1:
                    pressButton(0);
                    KeyEvent.getInstance().consume();
                    break;
                case 2:
                    pressButton(1);
                    KeyEvent.getInstance().consume();
                    break;
                case 16:
                case 262144:
                    activateOption();
                    KeyEvent.getInstance().consume();
                    break;
                // The back code keeps this screen current and, unlike the other codes, is not
                // consumed.
                case 524288:
                    ScreenContainer.current = this;
            }
        }

    }

    /**
     * Fire the action bound to {@link #selectedOption}. Each option either
     * loads/starts a game (some behind a confirm popup), toggles sound,
     * opens an info screen, offers more games, or quits.
     */
    private void activateOption() {
        switch (selectedOption) {
            case 0:
                // With a save record, a dialog asks first; confirming starts a new game and
                // cancelling loads, as onDialogConfirm and onDialogCancel decide. Without a record
                // it loads directly.
                if (RecordStore.exists(0)) {
                    ScreenContainer.current = new ConfirmDialog("是否读取存档？", this);
                } else {
                    loadGame();
                }
                break;
            case 1:
                // With a save record it starts a new game at once; otherwise a dialog opens, whose
                // confirm loads and whose cancel returns here.
                if (RecordStore.exists(0)) {
                    startNewGame();
                } else {
                    ScreenContainer.current = new ConfirmDialog("暂无存档，是否进入新游戏？", this);
                }
                break;
            case 2:
                // Confirming opens the link with exitAfter true.
                ScreenContainer.current = new ConfirmDialog("是否退出游戏并进入更多游戏", this);
                break;
            case 3:
                GameUtils.toggleSound();
                if (GameUtils.isSoundEnabled()) {
                    // Track 0 plays on the title screen, while the paths into the game play track
                    // 1.
                    GameUtils.playMusic(0, -1);
                } else {
                    GameUtils.stopMusic();
                }
                break;
            case 4:
                // true selects the logo image as background; the last argument picks help or
                // about.
                ScreenContainer.current = new InfoScreen(0, this, true, true);
                break;
            case 5:
                ScreenContainer.current = new InfoScreen(0, this, true, false);
                break;
            case 6:
                // Confirming shows PromoScreen and stops the music.
                ScreenContainer.current = new ConfirmDialog("是否退出游戏？", this);
        }

    }

    /**
     * Starts fresh: the save in slot 0 is cleared and GameContext flags are set for a normal game
     * before start runs.
     */
    private void startNewGame() {
        ScreenContainer.current = GameContext.getGame();
        GameContext.getGame().resume();
        RecordStore.clear(0);
        GameUtils.playMusic(1, -1);
        GameUtils.applyPrefs();
        GameContext.gameActive = true;
        GameContext.tutorialMode = false;
        GameContext.continueAllowed = true;
        GameContext.getGame().start();
    }

    public void onShow() {
    }

    public boolean isFullScreen() {
        return false;
    }

    /**
     * Arrow ids revert to 9 right after drawing, so the pressed sprite shows for one paint.
     */
    public void paintButton(Graphics graphics, int buttonId, int frame, boolean pressed) {
        switch (buttonId) {
            case 0:
                spriteSheet.draw(graphics, leftArrowX, arrowY, leftArrowFrame, 0);
                leftArrowFrame = 9;
                break;
            case 1:
                // The right arrow uses the same sprite id with the top bit set, and its x is moved
                // right by the sprite's width.
                spriteSheet.draw(graphics, rightArrowX
                        + spriteSheet.getWidth(rightArrowFrame), arrowY, 0x80000000 | rightArrowFrame, 0);
                rightArrowFrame = 9;
                break;
            case 2:
                spriteSheet.draw(graphics, buttonX, buttonY, optionFrames[selectedOption], 0);
                // With sound off, sprite 16 is drawn 52 pixels right of the sound option's left
                // edge.
                if (selectedOption == 3 && !GameUtils.isSoundEnabled()) {
                    spriteSheet.draw(graphics, buttonX + 52, buttonY, 16, 0);
                }
        }

    }

    public void onFocus(int buttonId) {
    }

    public void onPointer(int type, int x, int y) {
    }

    public void pressButton(int buttonId) {
        // Presses are ignored during the intro.
        if (state != 1) {
            return;
        }

        switch (buttonId) {
            case 0:
                // The carousel wraps: left from 0 goes to 6, and right from 6 goes to 0.
                --selectedOption;
                if (selectedOption < 0) {
                    selectedOption = 6;
                }

                leftArrowFrame = 18;
                InputManager.getInstance().requestRepaint();
                break;
            case 1:
                ++selectedOption;
                if (selectedOption > 6) {
                    selectedOption = 0;
                }

                rightArrowFrame = 18;
                InputManager.getInstance().requestRepaint();
                break;
            case 2:
                activateOption();
                InputManager.getInstance().requestRepaint();
                break;
        }

        InputManager.getInstance().requestRepaint();
    }

    private void loadGame() {
        ScreenContainer.current = GameContext.getGame();
        // Unlike startNewGame, this restores the saved state instead of clearing it, and it sets
        // tutorialMode to true.
        GameContext.getGame().restore();
        GameUtils.playMusic(1, -1);
        GameUtils.applyPrefs();
        GameContext.gameActive = true;
        GameContext.tutorialMode = true;
    }

    public void onDialogCancel() {
        // Only option 0's dialog loads on cancel; every other cancel returns to this screen.
        if (selectedOption == 0) {
            loadGame();
        } else {
            ScreenContainer.current = this;
        }

    }

    public void onDialogConfirm() {
        // Options 6, 2 and 0 have their own branches; the remaining dialog source, option 1
        // without a save, ends in loadGame.
        if (selectedOption == 6) {
            ScreenContainer.current = new PromoScreen();
            GameUtils.stopMusic();
        } else if (selectedOption == 2) {
            // exitAfter is true, so returnPending is set and the screen manager refreshed, and
            // then this screen is made current.
            openUrl("http://more.example/games", true);
            ScreenContainer.current = this;
        } else if (selectedOption == 0) {
            startNewGame();
        } else {
            loadGame();
        }

    }

    /**
     * Behaves the same as PromoScreen.openUrl: only exitAfter decides whether returnPending is
     * set, and exceptions are swallowed.
     */
    public void openUrl(String url, boolean exitAfter) {
        try {
            if (((MIDlet) GameContext.midlet)
                    .platformRequest(url) || exitAfter) {
                if (exitAfter) {
                    GameContext.returnPending = true;
                    ScreenManager.getInstance().refresh();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the menu-state frame whatever the value of state, without advancing the intro.
     */
    public void drawMenu(Graphics graphics) {
        drawMenuBase(graphics);
        spriteSheet.drawAnchored(graphics, 203, menuTop + itemHeight + 2, 4, 0, 16 | 8);
        super.paint(graphics);
    }
}
