/*
 * Plays the opening logo and then moves on to MainMenu. The constructor sets the animation and
 * image cache sizes and loads four MIDI files. Painting steps a small state machine: state 0
 * creates the LogoPlayer, and state 1 draws it on black until it reports finished. Two touch
 * buttons in the bottom corners put key codes 262144 and 524288 into KeyInput, and getSoftKeyFlag
 * maps those same codes to 65536 and 131072.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import module.ekernel.container.ScreenManager;
import module.ekernel.input.KeyInput;
import module.ekernel.input.PointerInput;
import module.ekernel.sptset.midp2image.ImageCache;
import module.ui.touch.ButtonListener;
import module.ui.touch.TouchButton;
import module.ui.touch.TouchScreen;

import com.obvilio.gLogo.LogoListener;
import com.obvilio.gLogo.LogoPlayer;
import com.obvilio.gameUtil.GameUtils;

public class SplashScreen extends TouchScreen implements ButtonListener, LogoListener {

    private boolean logoDone = false;
    /**
     * These paths are passed to GameUtils.loadSounds when the resources are set up.
     */
    private static final String[] MUSIC_FILES = new String[]{
            "/res/01.mid",
            "/res/02.mid",
            "/res/03.mid",
            "/res/g+.mid"
    };
    private boolean musicReady;
    private boolean musicStarted;
    private int logoState;
    private LogoPlayer logo;

    public SplashScreen() {
        initResources();
        addButtons();
        musicReady = false;
        musicStarted = false;
        resetState();
    }

    public static void initResources() {
        // The animation and image caches are both limited to 100 entries.
        Animation.setCacheSize(100);
        ImageCache.setCapacity(100);
        GameUtils.loadSounds(MUSIC_FILES);
    }

    public void paint(Graphics g) {
        if (!logoDone) {
            paintLogoScreen(g);
            // Touch buttons are painted only on the branch where logoDone is false.
            super.paint(g);
            return;
        }

        drawLogoStep(g);
    }

    public void paintItem(Graphics g, int item, int state, boolean focus) {
    }

    public void onFocus(int item) {
    }

    public void onPointer(int type, int x, int y) {
    }

    public void onButton(int item) {
        // A tap on button 0 or 1 is turned into a stored key code, so the rest of the code handles
        // taps and keys the same way.
        if (item == 0) {
            KeyInput.getInstance().setKey(262144);
        } else {
            KeyInput.getInstance().setKey(524288);
        }
        PointerInput.getInstance().reset();
    }

    private void paintLogoScreen(Graphics g) {
        drawLogoStep(g);
    }

    public void addButtons() {
        TouchButton button = new TouchButton(0, this);
        // The two 20x30 hit areas sit in the bottom-left and bottom-right corners.
        button.setBounds(0, 178, 20, 30);
        addButton(button);
        button = new TouchButton(1, this);
        button.setBounds(188, 178, 20, 30);
        addButton(button);
    }

    public boolean isFullScreen() {
        return false;
    }

    public void onShow() {
    }

    public final void resetState() {
        // Setting the state to 0 makes the next drawLogoStep create a new LogoPlayer.
        logoState = 0;
    }

    public final void drawLogoStep(Graphics g) {
        switch (logoState) {
            // Creating the player uses up this frame without drawing; the logo first appears on
            // the following paint.
            case 0:
                logo = LogoPlayer.create(3, this,
                        GameUtils.getMidlet(), 208, 208, GameContext.logoConfig);
                logoState++;
                break;
            case 1:
                GameUtils.fillRect(g, 0, 0, 208, 208, 0);
                logo.paint(g);
                // Once the logo finishes, the screen moves to MainMenu and the player is released,
                // but logoState stays 1.
                if (logo.isFinished()) {
                    goToMenu();
                    logo = null;
                }
                break;
            default:
                break;
        }
    }

    public final void goToMenu() {
        ScreenManager.current = new MainMenu();
        // Clearing the key after the switch means a key pressed during the logo is not passed on
        // to the menu.
        KeyInput.getInstance().clear();
    }

    public int getSoftKeyFlag() {
        // Returns 0 for any other key, including when no key is held.
        switch (KeyInput.getInstance().getKey()) {
            case 262144:
                return 65536;
            case 524288:
                return 131072;
            default:
                return 0;
        }
    }
}
