/*
 * Drives the game's screen and input on a MIDP Canvas: paint hands each frame to GameMain,
 * drawFrame shows a loading screen before the game starts, and key events become game action bits.
 * It also keeps a camera in 10-bit fixed point, 1024 units per pixel. Each updateCamera call moves
 * the camera one step toward the followed actor or a focus point, then shakes it and clamps it to
 * the map. Key presses reach the game in two ways: as the held key read by getKeyState, and
 * through a small buffer read by pollKey. The buffer, keysEnabled and lastKeyCode are static, so
 * every instance shares them.
 */
package com.obvilio.engine;

import com.obvilio.game.Actor;
import com.obvilio.game.CheatCode;
import com.obvilio.game.GameMain;
import cmcc.sinaflying.game.LoadingScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    public int cameraX;
    public int cameraY;
    public int targetX;
    public int targetY;
    public int velocityX;
    public int velocityY;
    /**
     * Focus point in camera units; updateCamera uses it instead of the actor's position on the
     * axes that the focus mode pins.
     */
    private int focusX;
    private int focusY;
    public boolean followFocus;
    /**
     * Progress of drawLoading: 0 before the loader exists, 1 while it draws, and 2 or more once it
     * has finished.
     */
    private int loadStep;
    private int lastKey;
    public static int fontHeight;
    /**
     * True only while paint runs, so isNotPainting can report it; volatile so a check from another
     * thread sees the latest value.
     */
    private volatile boolean painting;
    /**
     * Camera updates of shake left; applyShake uses one per call and picks the direction from its
     * parity.
     */
    private int shakeCount;
    private int shakeMode;
    /**
     * Shared by all canvases. bufferHead is the next slot to write, bufferTail the next to read,
     * and head equal to tail means the buffer is empty.
     */
    private static int[] keyBuffer;
    private static int bufferHead;
    private static int bufferTail;
    public GameMIDlet midlet;
    protected GameMain game;
    private LoadingScreen loader;
    /**
     * 0 pins X to focusX, 1 pins Y to focusY, and any other value pins both; setFocus uses 2.
     */
    private int focusMode;
    public Font font;
    public static boolean keysEnabled;
    int paintCount;
    /**
     * Set by updateCamera when neither axis moved on that call.
     */
    public boolean settled;

    public static int lastKeyCode;
    public static volatile boolean gameRunning;

    static {
        bufferTail = 0;
        bufferHead = 0;
        keyBuffer = new int[2];
        keysEnabled = true;
    }

    protected GameCanvas(final GameMIDlet midlet) {
        this.setFullScreenMode(true);
        // 245760 is 240 << 10 and 276480 is 270 << 10, the 240x270 view size that clampToMap uses,
        // in camera units; both go to the actor's getLeftX and getTopY.
        this.targetX = 245760;
        this.targetY = 276480;
        this.midlet = midlet;
        this.game = new GameMain(this);
        this.painting = false;
    }

    public final void setFocus(final int focusX, final int focusY) {
        // 0x2 & 0xFF is just 2, the mode where updateCamera takes both axes from the focus point.
        this.focusMode = 0x2 & 0xFF;
        this.focusX = focusX;
        this.focusY = focusY;
        this.followFocus = true;
    }

    /**
     * Mode 0 pins X to value and keeps following the actor vertically; mode 1 pins Y. Any other mode
     * leaves both focus coordinates as they were.
     */
    public final void setFocusMode(final int focusMode, final int value) {
        this.focusMode = focusMode;
        switch (focusMode) {
            case 0: {
                this.focusX = value;
                break;
            }
            case 1: {
                this.focusY = value;
                break;
            }
        }
        this.followFocus = true;
    }

    public final void clearFocus() {
        this.followFocus = false;
    }

    public final void paint(final Graphics graphics) {
        this.painting = true;
        // paintCount goes from 0 to 1 on the first paint and then stays at 1, so it only records
        // that a frame has been painted.
        if (this.paintCount == 0) {
            ++this.paintCount;
        }
        // In MIDP, Font.getFont(0, 0, 8) is the system face, plain style, small size. fontHeight
        // is refreshed on every paint and kept static so it can be read without an instance.
        graphics.setFont(Font.getFont(0, 0, 8));
        this.font = graphics.getFont();
        fontHeight = graphics.getFont().getHeight();
        this.game.paint(graphics);
        this.painting = false;
    }

    public final void resetCamera(final Actor actor, final int mapWidth, final int mapHeight) {
        // Jumps straight to the actor with no easing and drops any focus, unlike updateCamera,
        // which moves at most one step per call.
        this.followFocus = false;
        this.cameraX = actor.getLeftX(this.targetX);
        this.cameraY = actor.getTopY(this.targetY);
        this.velocityY = 0;
        this.velocityX = 0;
        this.clampToMap(mapWidth, mapHeight);
    }

    public final void updateCamera(final Actor actor, final int mapWidth, final int mapHeight) {
        int done = 0;
        this.velocityY = 0;
        this.velocityX = 0;
        int stepX = 8192;
        int leftX = 0;
        int topY = 0;
        // Pick the target top-left corner: the actor's, the focus point's, or one axis of each,
        // depending on focusMode.
        if (this.followFocus) {
            switch (this.focusMode) {
                case 0: {
                    leftX = this.focusX;
                    topY = actor.getTopY(this.targetY);
                    break;
                }
                case 1: {
                    leftX = actor.getLeftX(this.targetX);
                    topY = this.focusY;
                    break;
                }
                default: {
                    leftX = this.focusX;
                    topY = this.focusY;
                    break;
                }
            }
        } else {
            leftX = actor.getLeftX(this.targetX);
            topY = actor.getTopY(this.targetY);
        }
        final GameMain game = this.game;
        Actor focus = null;
        if (game != null) {
            focus = game.player.getFocus();
        }
        // The camera moves at least 8192 per step, faster if the followed actor is faster
        if (focus != null && Math.abs(focus.velX) > 8192) {
            stepX = Math.abs(focus.velX);
        }
        // An axis moves a full step when the target is farther away than the step, and otherwise
        // snaps onto it. For example, cameraX 0, leftX 20000 and stepX 8192 give velocityX 8192
        // and cameraX 8192; at a distance of 3000 the camera lands on leftX with velocity 0.
        if (this.cameraX < leftX) {
            if (leftX - this.cameraX > stepX) {
                this.velocityX = stepX;
            } else {
                this.cameraX = leftX;
            }
        } else if (this.cameraX > leftX) {
            if (this.cameraX - leftX > stepX) {
                this.velocityX = -stepX;
            } else {
                this.cameraX = leftX;
            }
        }
        int stepY = 8192;
        if (focus != null && Math.abs(focus.velY) > 8192) {
            stepY = Math.abs(focus.velY);
        }
        if (this.cameraY < topY) {
            if (topY - this.cameraY > stepY) {
                this.velocityY = stepY;
            } else {
                this.cameraY = topY;
            }
        } else if (this.cameraY > topY) {
            if (this.cameraY - topY > stepY) {
                this.velocityY = -stepY;
            } else {
                this.cameraY = topY;
            }
        }
        // Position before the move and the shake, so the check below can tell whether clamping
        // held the camera in place.
        final int startX = this.cameraX;
        final int startY = this.cameraY;
        this.cameraX += this.velocityX;
        this.cameraY += this.velocityY;
        // Shake is added before clamping, so at a map edge the clamp can cancel part of the
        // offset.
        this.applyShake();
        this.clampToMap(mapWidth, mapHeight);
        // An axis is done when it needs no step or the map's edge holds the camera where it was.
        if ((this.velocityX == 0 || this.cameraX == startX) && (this.velocityY == 0 || this.cameraY == startY)) {
            done = 1;
        }
        this.settled = (done != 0);
        // Runs only after the camera position for this call is final.
        game.player.applyMove();
    }

    private final void applyShake() {
        if (this.shakeCount > 0) {
            int sign = 1;
            // An odd shakeCount gives sign 1 and an even one gives -1, so the offset flips on each
            // call. For example, count 3 in mode 1 moves X by -3072 (3 pixels), then count 2 moves
            // it by +3072.
            if (this.shakeCount % 2 == 0) {
                sign = -1;
            }
            // Mode 3 has both bits set, but it moves only Y, by 1536 (1.5 pixels).
            if (this.shakeMode == 3) {
                this.cameraY += 1536 * sign;
            } else {
                // Bit 1 shakes X against the sign and bit 2 shakes Y with it, 3 pixels each.
                if ((this.shakeMode & 0x1) != 0x0) {
                    this.cameraX -= 3072 * sign;
                }
                if ((this.shakeMode & 0x2) != 0x0) {
                    this.cameraY += 3072 * sign;
                }
            }
            --this.shakeCount;
        }
    }

    public final void setShake(final int shakeCount, final int shakeMode) {
        // A count of 0 or less means no shake; otherwise it is the number of updateCamera calls
        // that shake.
        this.shakeCount = shakeCount;
        this.shakeMode = shakeMode;
    }

    // Keeps the 240x270 view inside a map of the given pixel size (camera is in 10-bit fixed point)
    private final void clampToMap(final int mapWidth, final int mapHeight) {
        // Converting to pixels and back drops the fraction, so the camera always ends on a whole
        // pixel. With mapWidth 480, X is held to 0..239, so cameraX 300 << 10 becomes 239 << 10; a
        // map narrower than 241 pixels pins X at 0.
        final int pixelX = this.cameraX >> 10;
        final int pixelY = this.cameraY >> 10;
        int clampedX = pixelX;
        if (clampedX < 0) {
            clampedX = 0;
        }
        if (clampedX > mapWidth - 240 - 1) {
            clampedX = mapWidth - 240 - 1;
        }
        final int maxX = Math.max(Math.min(clampedX, mapWidth - 240 - 1), 0);
        final int maxY = Math.max(Math.min(pixelY, mapHeight - 270 - 1), 0);
        this.cameraX = (maxX << 10);
        this.cameraY = (maxY << 10);
    }

    /**
     * Mode 0 keeps the left edge at or past pixel limitX, and mode 1 keeps the right edge inside width
     * limitX. Both keep the bottom inside height mapHeight, with no lower bound of 0. Other modes only floor
     * the camera to a whole pixel.
     */
    public final void clampCamera(final int mode, final int limitX, final int mapHeight) {
        int viewX = this.cameraX >> 10;
        int viewY = this.cameraY >> 10;
        switch (mode) {
            case 0: {
                viewX = Math.max(viewX, limitX);
                viewY = Math.min(viewY, mapHeight - 270 - 1);
                break;
            }
            case 1: {
                viewX = Math.min(viewX, limitX - 240 - 1);
                viewY = Math.min(viewY, mapHeight - 270 - 1);
                break;
            }
        }
        this.cameraX = (viewX << 10);
        this.cameraY = (viewY << 10);
    }

    public final void drawFrame(final Graphics graphics) {
        // Once loading is done, startLoading runs on every call, not only the first.
        if (this.drawLoading(graphics)) {
            this.game.startLoading();
            this.font = graphics.getFont();
        }
    }

    public final boolean drawLoading(final Graphics graphics) {
        // Each call clears the whole 240x320 screen to white before the loader draws.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        if (this.loadStep == 0) {
            // The first call only creates the loader and returns false; the loader starts drawing
            // on the next call.
            this.loader = LoadingScreen.create(3, this, 1, 240, 320, this.midlet);
            ++this.loadStep;
        } else if (this.loadStep == 1) {
            this.loader.draw(graphics);
            if (this.loader.isFinished()) {
                // The loader is let go as soon as it reports finished; loadStep then stays at 2,
                // so later calls return true at once.
                this.loader = null;
                ++this.loadStep;
            }
        }
        if (this.loadStep >= 2) {
            return true;
        }
        return false;
    }

    // Maps a raw key code to its game action bit and feeds digit keys to the cheat-code buffer
    protected final int keyToCode(final int keyCode) {
        int code = 0;
        // 48 to 57 are the MIDP KEY_NUM0 to KEY_NUM9 codes, 35 and 42 are '#' and '*', and 1, 2, 5
        // and 6 are the Canvas game actions UP, LEFT, RIGHT and DOWN. Each direction shares its
        // bit and its cheat digit with a number key; UP, 50 and -1 all give 4 and push digit 2.
        // Unlisted codes give 0.
        switch (keyCode) {
            case -7: {
                code = 131072;
                break;
            }
            case -6:
            case 65536: {
                code = 65536;
                break;
            }
            case -5:
            case 53: {
                CheatCode.pushKey(5);
                code = 16;
                break;
            }
            case -4:
            case 5:
            case 54: {
                CheatCode.pushKey(6);
                code = 2;
                break;
            }
            case -3:
            case 2:
            case 52: {
                CheatCode.pushKey(4);
                code = 1;
                break;
            }
            case -2:
            case 6:
            case 56: {
                CheatCode.pushKey(8);
                code = 8;
                break;
            }
            case -1:
            case 1:
            case 50: {
                CheatCode.pushKey(2);
                code = 4;
                break;
            }
            case 35: {
                code = 64;
                break;
            }
            case 42: {
                code = 32;
                break;
            }
            case 48: {
                CheatCode.pushKey(0);
                code = 128;
                break;
            }
            case 49: {
                CheatCode.pushKey(1);
                code = 256;
                break;
            }
            case 51: {
                CheatCode.pushKey(3);
                code = 1024;
                break;
            }
            case 55: {
                CheatCode.pushKey(7);
                code = 8192;
                break;
            }
            case 57: {
                CheatCode.pushKey(9);
                code = 32768;
                break;
            }
        }
        return code;
    }

    public final void keyPressed(final int keyCode) {
        if (keysEnabled) {
            // The mapped bit goes to both the instance lastKey and the static lastKeyCode. An
            // unmapped key stores 0 and still pushes 0 into the buffer, and pollKey returns that 0
            // just as it would for an empty buffer.
            this.lastKey = (GameCanvas.lastKeyCode = this.keyToCode(keyCode));
            // OK and cancel also reach the game directly here, before they are buffered like any
            // other key.
            if (this.lastKey == GameMain.keyOk()) {
                this.game.handleMenuKey();
            } else if (this.lastKey == GameMain.keyCancel()) {
                this.game.handlePauseKey();
            }
            this.pushKey(this.lastKey);
        }
    }

    public final void keyReleased(final int keyCode) {
        // Releasing any key clears the held key but not the buffer, so getKeyState reads 0 while a
        // queued press can still be polled.
        lastKey = 0;
    }

    public final void clearKeys() {
        // Setting head equal to tail empties the buffer.
        GameCanvas.bufferHead = (GameCanvas.bufferTail = 0);
        this.lastKey = 0;
    }

    // Two-slot ring buffer; the oldest key is dropped when it overflows
    private final void pushKey(final int code) {
        // With two slots, and head equal to tail meaning empty, at most one key waits. Pushing A
        // then B leaves head 0 and tail 1, so pollKey returns only B.
        GameCanvas.keyBuffer[GameCanvas.bufferHead] = code;
        ++GameCanvas.bufferHead;
        if (GameCanvas.bufferHead >= GameCanvas.keyBuffer.length) {
            GameCanvas.bufferHead = 0;
        }
        if (GameCanvas.bufferHead == GameCanvas.bufferTail) {
            ++GameCanvas.bufferTail;
            if (GameCanvas.bufferTail >= GameCanvas.keyBuffer.length) {
                GameCanvas.bufferTail = 0;
            }
        }
    }

    public final int peekKey() {
        // Reads the held key without touching the buffer, unlike pollKey.
        return this.getKeyState();
    }

    public final int pollKey() {
        // Returns the waiting key and consumes it, or 0 when the buffer is empty.
        if (GameCanvas.bufferHead == GameCanvas.bufferTail) {
            return 0;
        }
        final int key = GameCanvas.keyBuffer[GameCanvas.bufferTail];
        ++GameCanvas.bufferTail;
        if (GameCanvas.bufferTail == GameCanvas.keyBuffer.length) {
            GameCanvas.bufferTail = 0;
        }
        return key;
    }

    public final int getKeyState() {
        return this.lastKey;
    }

    public final void clearKey() {
        this.lastKey = 0;
    }

    protected final void hideNotify() {
        // MIDP calls this when the canvas is hidden; the game is paused then.
        this.game.pauseGame();
    }

    public final boolean isNotPainting() {
        boolean b = true;
        if (this.painting) {
            b = false;
        }
        return b;
    }

    public final void pointerPressed(int x, int y) {
        // Pointer events only notify TouchInput, without the coordinates; a release also clears
        // the held key.
        TouchInput.onPointerEvent();
    	System.out.println(x);
    }

    public final void pointerReleased(int x, int y) {
    	TouchInput.onPointerEvent();
    	this.lastKey = 0;
    }

    public final void pointerDragged(int x, int y) {
    	TouchInput.onPointerEvent();
    }
}
