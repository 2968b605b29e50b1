/*
 * Runs a timed logo intro on a 208 by 208 full-screen canvas, hands painting to GameController,
 * follows a sprite with a fixed-point camera and turns keys and taps into one-bit flags. paint
 * sets a small system font and delegates to the controller. render advances the intro and finally
 * lays out the tap areas that pointerPressed tests. Key presses set keyState for polling and feed
 * a static three-slot queue that pollKey drains, so every instance shares that queue. init places
 * the camera at once, while update eases it toward its target; both clamp it to the level.
 */
package com.obvilio.engine;

import com.obvilio.game.GameController;
import com.obvilio.game.Sprite;
import com.obvilio.util.ResourceLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {
    /**
     * Camera top-left in fixed point with 10 fractional bits; clampCamera always leaves it on a
     * whole pixel.
     */
    public int cameraX;
    public int cameraY;
    public int targetX;
    public int targetY;
    public int velocityX;
    public int velocityY;
    private int camW;
    private int camH;
    private boolean targetSet;
    private int introStage;
    public int textHeight;
    private int keyState;
    private boolean painting;
    private long nowTime;
    private long stageStartTime;
    public static Image[] logoImages = new Image[4];
    public static Image[] splashImages = new Image[2];
    /**
     * Static ring buffer of mapped keys; one slot always stays empty to tell full from empty, so
     * at most two keys wait.
     */
    private static int[] keyQueue = new int[3];
    private static int queueHead = 0;
    private static int queueTail = 0;
    public GameMIDlet midlet;
    protected GameController game;
    /**
     * Tap rectangles filled by layoutSoftKeys; they stay zero until then, and since the tests are
     * strict, no tap matches before layout.
     */
    public int menuLeft;
    public int menuRight;
    public int menuTop;
    public int menuBottom;
    public int exitLeft;
    public int exitRight;
    public int exitTop;
    public int exitBottom;
    
    public GameScreen(GameMIDlet midlet)  {
        setFullScreenMode(true);
        this.game = new GameController(this);
        this.midlet  = midlet;

        this.painting = false;
        this.targetX = 212992;
        this.targetY = 212992;
    }

    public final void paint(Graphics graphics) {
        this.painting = true;
        Font font = Font.getFont(0, 0, 8);
        graphics.setFont(font);
        this.textHeight = graphics.getFont().getHeight();
        this.game.render(graphics);
        this.painting = false;
    }

    /**
     * Puts the camera straight on the sprite-derived point with zero velocity and no easing, so
     * the next update starts from there rather than sliding from an old position.
     */
    public final void init(Sprite sprite, int levelW, int levelH) {
        this.targetSet = false;
        this.cameraX = sprite.getDrawX(this.targetX);
        this.cameraY = sprite.getDrawY(this.targetY);
        this.velocityX = 0;
        this.velocityY = 0;
        this.clampCamera(levelW, levelH);
    }

    public final void update(Sprite sprite, int levelW, int levelH) {
        int tx;
        int ty;
        if (this.targetSet) {
            tx = this.camW;
            ty = this.camH;
        } else {
            tx = sprite.getDrawX(this.targetX);
            ty = sprite.getDrawY(this.targetY);
        }

        this.velocityX = 0;
        this.velocityY = 0;
        // Each axis moves at most 5120 (5 pixels) per call and snaps when closer. Example: cameraX
        // 0 and tx 12000 give velocityX 5120 and cameraX 5120; once within 5120 it jumps to tx,
        // and clampCamera drops the fraction, so 12000 becomes 11264.
        if (this.cameraX < tx) {
            if (tx - this.cameraX > 5120) {
                this.velocityX = 5120;
            } else {
                this.cameraX = tx;
            }
        } else if (this.cameraX > tx) {
            if (this.cameraX - tx > 5120) {
                this.velocityX = -5120;
            } else {
                this.cameraX = tx;
            }
        }

        if (this.cameraY < ty) {
            if (ty - this.cameraY > 5120) {
                this.velocityY = 5120;
            } else {
                this.cameraY = ty;
            }
        } else if (this.cameraY > ty) {
            if (this.cameraY - ty > 5120) {
                this.velocityY = -5120;
            } else {
                this.cameraY = ty;
            }
        }

        this.cameraX += this.velocityX;
        this.cameraY += this.velocityY;
        this.clampCamera(levelW, levelH);
    }

    private final void clampCamera(int levelW, int levelH) {
        // Camera coordinates are fixed point with 10 fractional bits.
        int pixelX = this.cameraX >> 10;
        int pixelY = this.cameraY >> 10;
        // The largest pixel position is levelW - 209: a 500-pixel level allows 0 to 291; for a
        // level narrower than 209 the min goes negative and the max pins it to 0.
        int clampedX = Math.max(Math.min(pixelX, levelW - 208 - 1), 0);
        int clampedY = Math.max(Math.min(pixelY, levelH - 208 - 1), 0);
        this.cameraX = clampedX << 10;
        this.cameraY = clampedY << 10;
    }

    public final void render(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        // Stage 0 draws nothing: it initialises the game, loads the four logo pieces from
        // /res/logo.bin and starts the timer, so the first logo shows on the next call.
        if (this.introStage == 0) {
            this.game.initGame();

            int ix;
            for(ix = 0; ix < 4; ++ix) {
                logoImages[ix] = ResourceLoader.loadImage("/res/logo.bin", ix);
            }

            ++this.introStage;
            this.stageStartTime = System.currentTimeMillis();
        } else if (this.introStage == 1) {

            graphics.setClip(0, 0, 208, 208);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 208, 208);
            // Anchor 17 is HCENTER|TOP and 16777215 is white, so the logo is centred on a white
            // screen.
            graphics.drawImage(logoImages[0], 104, (208 - logoImages[0].getHeight()) / 2, 17);
            this.nowTime = System.currentTimeMillis();
            // Each logo stage ends once more than 1700 ms have passed since stageStartTime; it
            // then restarts the timer and nulls the images it used, which later stages no longer
            // touch.
            if (this.nowTime - this.stageStartTime > 1700L) {
                ++this.introStage;
                this.stageStartTime = System.currentTimeMillis();
                logoImages[0] = null;

            }
        } else if (this.introStage == 2) {

            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 208, 208);
            graphics.drawImage(logoImages[1], 6, 6, 20);
            graphics.drawImage(logoImages[2], 104, (208 - logoImages[2].getHeight()) / 2, 17);
            graphics.setColor(155, 166, 173);
            graphics.drawString("示例游戏代理发行", 104, (208 - logoImages[2].getHeight()) / 2 + logoImages[2].getHeight() + 2, 17);
            this.nowTime = System.currentTimeMillis();
            if (this.nowTime - this.stageStartTime > 1700L) {
                ++this.introStage;
                this.stageStartTime = System.currentTimeMillis();
                logoImages[1] = null;
                logoImages[2] = null;

            }
        } else if (this.introStage == 3) {

            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 208, 208);
            graphics.drawImage(logoImages[3], (208 - logoImages[3].getWidth()) / 2, (208 - logoImages[3].getHeight()) / 2, 20);
            this.nowTime = System.currentTimeMillis();
            if (this.nowTime - this.stageStartTime > 1700L) {
                ++this.introStage;
                logoImages[3] = null;

            }
        } else if (this.introStage == 4) {

            // Stage 4 is never left, so every later render call runs openSoundPrompt again and
            // recomputes the tap areas.
            this.game.openSoundPrompt();
            this.layoutSoftKeys(graphics);

        }
    }

    /**
     * Returns a one-bit flag, or 0 for any code not listed; 48 to 57, 35 and 42 are the MIDP
     * digit, pound and star codes, and each direction shares a bit across three codes, e.g. -3, 2
     * and 52 all give 1.
     */
    protected final int mapKey(int keyCode) {
        int key = 0;
        switch (keyCode) {
            case -7:
                key = 131072;
                break;
            case -6:
                key = 65536;
                break;
            case -5:
            case 53:
                key = 16;
                break;
            case -4:
            case 5:
            case 54:
                key = 2;
                break;
            case -3:
            case 2:
            case 52:
                key = 1;
                break;
            case -2:
            case 6:
            case 56:
                key = 8;
                break;
            case -1:
            case 1:
            case 50:
                key = 4;
                break;
            case 35:
                key = 64;
                break;
            case 42:
                key = 32;
                break;
            case 48:
                key = 128;
                break;
            case 49:
                key = 256;
                break;
            case 51:
                key = 1024;
                break;
            case 55:
                key = 8192;
                break;
            case 57:
                key = 32768;
        }

        return key;
    }

    /**
     * keyState holds the last press until any release clears it; the 65536 flag pauses the game
     * before it is queued, and unmapped keys are queued as 0, the same value pollKey returns when
     * empty.
     */
    protected final void keyPressed(int keyCode) {
        this.keyState = this.mapKey(keyCode);
        if (this.keyState == 65536) {
            this.game.pauseIfPlaying();
        }

        this.pushKey(this.keyState);
    }

    protected final void keyReleased(int keyCode) {
        this.keyState = 0;
    }

    public final void resetKeys() {
        queueHead = queueTail = 0;
    }

    // Ring buffer of pressed keys; when full, the oldest key is dropped.
    private final void pushKey(int key) {
        // With three slots, pushing A, B and C leaves B and C: the third push makes tail meet
        // head, so head moves past A.
        keyQueue[queueTail] = key;
        ++queueTail;
        if (queueTail >= 3) {
            queueTail = 0;
        }

        if (queueTail == queueHead) {
            ++queueHead;
            if (queueHead >= 3) {
                queueHead = 0;
            }
        }

    }

    public final int pollKey() {
        if (queueTail == queueHead) {
            return 0;
        } else {
            int key = keyQueue[queueHead];
            ++queueHead;
            if (queueHead == 3) {
                queueHead = 0;
            }

            return key;
        }
    }

    public final int getKeyState() {
        return this.keyState;
    }

    public final void clearKeyState() {
        this.keyState = 0;
    }

    protected final void hideNotify() {
        this.game.togglePause();
    }

    protected final void showNotify() {
    }

    protected final void pointerPressed(int pointerX, int pointerY) {
        // Taps inside the menu area act like the key mapped to 65536, pausing and queueing it; the
        // exit area queues 131072. Edges are excluded, and taps elsewhere do nothing.
        if (pointerX > this.menuLeft && pointerX < this.menuRight && pointerY > this.menuTop && pointerY < this.menuBottom) {
            this.keyState = 65536;
            this.game.pauseIfPlaying();
            this.pushKey(this.keyState);
        } else if (pointerX > this.exitLeft && pointerX < this.exitRight && pointerY > this.exitTop && pointerY < this.exitBottom) {
            this.keyState = 131072;
            this.pushKey(this.keyState);
        }

    }

    protected final void pointerReleased(int pointerX, int pointerY) {
        this.keyState = 0;
    }

    protected final void layoutSoftKeys(Graphics graphics) {
        // unit is twice the width of one CJK glyph, and each area is four units wide and two tall
        // in a bottom corner; with a 12-pixel glyph, the menu area spans x 0 to 96 and y 160 to
        // 208, and the exit area spans x 112 to 208.
        int unit = graphics.getFont().charWidth('汉') * 2;
        this.menuLeft = 0;
        this.menuRight = unit * 4;
        this.menuTop = 208 - unit * 2;
        this.menuBottom = 208;
        this.exitLeft = 208 - unit * 4;
        this.exitRight = 208;
        this.exitTop = 208 - unit * 2;
        this.exitBottom = 208;
    }
}
