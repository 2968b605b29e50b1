/*
 * Full-screen canvas that runs the splash sequence, turns key and touch input into bit masks, and
 * keeps the camera over the map. paint sets the small system font, records its height in
 * fontHeight and hands drawing to the GameController. keyToMask turns each key press into a mask
 * that goes into a three-slot ring buffer, which pollKey drains. currentKey holds the last pressed
 * mask until release. View coordinates are fixed point with 10 fractional bits, so 240 << 10 means
 * 240 pixels. updateView moves the view toward the actor or a forced point, and clampView keeps it
 * inside the map.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.FullCanvas;
import com.obvilio.game.Actor;
import com.obvilio.game.GameController;
import com.obvilio.game.ActorManager;
import com.obvilio.util.ResourceUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas 的简单封装
 */
public final class GameCanvas extends FullCanvas {

    // 实际宽度
    public int screenWidthFixed;

    // 实际高度
    public int screenHeightFixed;

    // 是否固定X/Y坐标
    private boolean forceX, forceY;

    // X坐标
    public int viewX;

    // Y坐标
    public int viewY;

    /**
     * Step applied to the view in the current updateView call; it is zero once the view has
     * reached its target.
     */
    private int scrollDeltaX, scrollDeltaY;

    /**
     * Maximum view movement per update in fixed point; 10240 is 10 pixels.
     */
    public static int scrollSpeedX = 10240, scrollSpeedY = 10240;

    // 启动画面步骤
    private int loadStep;

    // 启动LOGO图片常量
    private static Image[] logos = new Image[4];

    // 启动LOGO计时
    private long now, fromTime;

    /**
     * Target coordinates used when forceX, forceY or hasFixedTarget is set, in the same
     * fixed-point units as viewX and viewY.
     */
    private int forcedX, forcedY;

    // 键值存储池
    private static int[] keyKeeper = new int[3];

    /**
     * Ring buffer positions shared by all instances; equal indices mean the buffer is empty.
     */
    private static int writeIndex = 0, readIndex = 0;

    // 当前的Key值
    private int currentKey;

    // 是否设置固定坐标
    private boolean hasFixedTarget;

    // 文字高度
    public int fontHeight;

    // 是否在绘制中
    private boolean painting = false;

    // 游戏主MIDLET
    public GameMIDlet midlet;

    // 场景管理器
    protected GameController sceneManager;

    /**
     * 初始化
     */
    protected GameCanvas(GameMIDlet midlet) {
        sceneManager = new GameController(this);
        this.midlet = midlet;
        painting = false;
        // 240 by 320 pixels in fixed point, passed to the actor when computing the view target.
        screenWidthFixed = 240 << 10;
        screenHeightFixed = 320 << 10;
    }

    /**
     * 设置固定X坐标
     */
    public final void setForcedX(int forcedX) {
        this.forcedX = forcedX;
        forceX = true;
    }

    /**
     * 设置固定Y坐标
     */
    public final void setForcedY(int fixedY) {
        forcedY = fixedY;
        forceY = true;
    }

    /**
     * 去除固定坐标
     */
    public final void clearForced() {
        forceX = false;
        forceY = false;
    }

    /**
     * 绘制函数
     */
    public final void paint(Graphics g) {
        painting = true;
        // The font is set on every paint so that fontHeight matches the Graphics the scene manager
        // draws with.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        fontHeight = g.getFont().getHeight();
        sceneManager.paint(g);
        painting = false;
    }

    /**
     * 显示开启图片
     */
    public final void drawSplash(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Each call runs one stage. Stage 0 decodes the four images. Stages 1 to 3 each show their
        // images for over 1700 ms, then drop them. Stage 4 loads saves and reloads the scene
        // manager.
        if (loadStep == 0) {
            // loading..
            for (int i = 0; i < logos.length; i++) {
                logos[i] = ResourceUtil.loadImage("/res/logo.bin", i);
            }
            loadStep++;
            // Timing for stage 1 starts after decoding, so load time is not counted toward the
            // 1700 ms.
            fromTime = System.currentTimeMillis();
        } else if (loadStep == 1) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 320);
            // Centered vertically, and horizontally by x 120 with the HCENTER anchor.
            g.drawImage(logos[0], 120, (320 - logos[0].getHeight()) / 2,
                    Graphics.TOP | Graphics.HCENTER);
            now = System.currentTimeMillis();
            if (now - fromTime > 1700) {
                loadStep++;
                fromTime = System.currentTimeMillis();
                logos[0] = null;
            }
        } else if (loadStep == 2) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(logos[1], 6, 6, Graphics.TOP | Graphics.LEFT);
            g.drawImage(logos[2], 120, (320 - logos[2].getHeight()) / 2,
                    Graphics.TOP | Graphics.HCENTER);

            g.setColor(0x9ba6ad);
            // The text is drawn 2 pixels below the centered image.
            g.drawString("蓝海移动代理发行", 120, (320 - logos[2].getHeight()) / 2
                    + logos[2].getHeight() + 2, Graphics.TOP
                    | Graphics.HCENTER);
            now = System.currentTimeMillis();
            if (now - fromTime > 1700) {
                loadStep++;
                fromTime = System.currentTimeMillis();
                logos[1] = null;
                logos[2] = null;
            }
        } else if (loadStep == 3) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(logos[3], (240 - logos[3].getWidth()) / 2,
                    (320 - logos[3].getHeight()) / 2, Graphics.TOP
                    | Graphics.LEFT);
            now = System.currentTimeMillis();
            // On leaving, the last stage paints the loading text once, so that screen stays up
            // while stage 4 loads.
            if (now - fromTime > 1700) {
                loadStep++;
                logos[3] = null;
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0x00ff00);
                GameController.drawOutlinedText(g, "加载数据中", 120, 160,
                        0xffff00, 0xce7600, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (loadStep == 4) {
            // loadStep is not advanced here, so this branch runs on every call that reaches it.
            sceneManager.loadSaves();

            // 场景管理器加载完毕
            sceneManager.reload();
        }
    }

    /**
     * 键值转换
     * @param k
     */
    protected final int keyToMask(final int k) {
        // Maps one key code to a single bit, and unknown codes give 0. Several codes can share a
        // bit; for example, 50, -1 and 1 all give 4. Codes 48 to 57, 42 and 35 are the Canvas
        // number, star and pound keys.
        int keyStatus;
        switch (k) {
            case 35: {
                keyStatus = 64;
                break;
            }
            case 57: {
                keyStatus = 32768;
                break;
            }
            case 51: {
                keyStatus = 1024;
                break;
            }
            case 55: {
                keyStatus = 8192;
                break;
            }
            case -1:
            case 50:
            case 1: {
                keyStatus = 4;
                break;
            }
            case -4:
            case 54:
            case 5: {
                keyStatus = 2;
                break;
            }

            case -3:
            case 52:
            case 2: {
                keyStatus = 1;
                break;
            }
            case -5:
            case 53: {
                keyStatus = 16;
                break;
            }
            case 56:
            case -2:
            case 6: {
                keyStatus = 8;
                break;
            }

            case 42: {
                keyStatus = 32;
                break;
            }
            case 49: {
                keyStatus = 256;
                break;
            }
            case 48: {
                keyStatus = 128;
                break;
            }
            case -7: {
                keyStatus = 131072;
                break;
            }
            // 暂停
            case -6: {
                keyStatus = 65536;
                break;
            }
            default:
                keyStatus = 0;
                break;
        }
        return keyStatus;
    }

    public final void keyPressed(int k) {
        // 菜单键，暂停游戏
        currentKey = keyToMask(k);
        // Pause and menu masks act at once, then are queued like any other key.
        if (currentKey == 65536) {
            sceneManager.pauseGame();
        }
        else if (currentKey == 131072) {
            sceneManager.showGameMenu();
        }

        pushKey(currentKey);
    }

    public final void keyReleased(int k) {
        // Only currentKey is cleared; queued presses stay in the buffer.
        currentKey = 0;
    }

    /**
     * 重置键盘缓存
     */
    public final void resetKeyBuffer() {
        // Setting the indices equal empties the buffer without clearing the stored values.
        readIndex = 0;
        writeIndex = 0;
    }

    /**
     * 存放键值
     */
    private final void pushKey(int keyStatus) {
        // Three slots hold at most two unread keys, since equal indices mean empty. Writing onto
        // the read position drops the oldest key: after A and B, pushing C moves readIndex forward
        // and A is lost.
        keyKeeper[writeIndex] = keyStatus;
        writeIndex++;
        if (writeIndex >= keyKeeper.length) {
            writeIndex = 0;
        }

        // 覆盖旧按键值
        if (writeIndex == readIndex) {
            readIndex++;
            if (readIndex >= keyKeeper.length) {
                readIndex = 0;
            }
        }
    }

    /**
     * 取出键值
     * @return 键值
     */
    public final int pollKey() {
        // Returns 0 when nothing is queued; otherwise returns the oldest key and advances
        // readIndex with wraparound.
        if (writeIndex == readIndex) {
            return 0;
        }

        int key = keyKeeper[readIndex];
        if (++readIndex == keyKeeper.length) {
            readIndex = 0;
        }

        return key;
    }

    public final int getCurrentKey() {
        return currentKey;
    }

    public final void clearCurrentKey() {
        currentKey = 0;
    }

    /**
     * 隐藏时通知场景管理器
     */
    protected final void hideNotify() {
        sceneManager.onHide();
    }

    protected final void showNotify() {
    }

    public static final void setScrollSpeed(int hSpeed, int vSpeed) {
        // Only speeds above 15 << 10 (15 pixels) are kept. Any other value, for example 12000,
        // resets to 10240.
        if (hSpeed > (1 << 10) * 15) {
            scrollSpeedX = hSpeed;
        } else {
            scrollSpeedX = 10240;
        }
        if (vSpeed > (1 << 10) * 15) {
            scrollSpeedY = vSpeed;
        } else {
            scrollSpeedY = 10240;
        }
    }

    /**
     * 初始化坐标
     * @param target 人物
     */
    public final void initView(final Actor target, int width, int height) {
        // Jumps straight to the target without scrolling, clearing the forced axes and the fixed
        // target, then clamps.
        hasFixedTarget = false;
        forceX = false;
        forceY = false;
        viewX = target.getFrontX(screenWidthFixed);
        viewY = target.getHeadY(screenHeightFixed);
        scrollDeltaX = scrollDeltaY = 0;
        clampView(width, height);
    }
    
    /**
     * 更新坐标
     * @param target 人物
     */
    public final void updateView(final Actor target, int width, int height) {
        int tx, ty;

        // hasFixedTarget replaces both axes with the forced point, and forceX and forceY then each
        // override one axis.
        if (hasFixedTarget) {
            tx = forcedX;
            ty = forcedY;
        }
        else {
            tx = target.getFrontX(screenWidthFixed);
            ty = target.getHeadY(screenHeightFixed);
        }

        if (forceX) {
            tx = forcedX;
        }
        if (forceY) {
            ty = forcedY;
        }

        scrollDeltaX = scrollDeltaY = 0;
        // Moves at most scrollSpeedX per call and snaps once the gap is within one step. From
        // viewX 0 toward 30720 at speed 10240, the view goes to 10240, then 20480. The remaining
        // 10240 gap is not greater than the speed, so viewX becomes 30720.
        if (viewX < tx) {
            if ((tx - viewX) > scrollSpeedX) {
                scrollDeltaX = scrollSpeedX;
            } else {
                viewX = tx;
            }
        } else if (viewX > tx) {
            if ((viewX - tx) > scrollSpeedX) {
                scrollDeltaX = -scrollSpeedX;
            } else {
                viewX = tx;
            }
        }

        if (viewY < ty) {
            if ((ty - viewY) > scrollSpeedY) {
                scrollDeltaY = scrollSpeedY;
            } else {
                viewY = ty;
            }
        } else if (viewY > ty) {
            if ((viewY - ty) > scrollSpeedY) {
                scrollDeltaY = -scrollSpeedY;
            } else {
                viewY = ty;
            }
        }

        viewX += scrollDeltaX;
        viewY += scrollDeltaY;

        clampView(width, height);
    }

    /**
     * 调整视角避免显示区域离开地图区域
     */
    private void clampView(int width, int height) {

        // Clamping works in whole pixels and writes back in fixed point, so the fractional part of
        // the view is dropped.
        ActorManager curScene = ((GameController) sceneManager).getScene();

        final TileMap renderer = curScene.getRenderer();

        // 转换精度到像素
        int x = viewX >> 10;
        int y = viewY >> 10;

        int zoneMinX = renderer.getZoneMinX();
        int zoneMaxX = renderer.getZoneMaxX();

        int zoneMinY = renderer.getZoneMinY();
        int zoneMaxY = renderer.getZoneMaxY();

        int maxX, maxY, minX, minY;

        // First limits the view to the scene zone, then to the whole map from 0 to its pixel size,
        // with the lower bound applied last in each step. For an 800-pixel-wide map and x 700:
        // min(700, 559) = 559, which stays 559 through both steps. A zone or map narrower than the
        // screen pins the view to its left or top.
        minX = Math.min(x, zoneMaxX - 240 - 1);
        maxX = Math.max(minX, zoneMinX);

        minY = Math.min(y, zoneMaxY - 320 - 1);
        maxY = Math.max(minY, zoneMinY);

        minX = Math.min(maxX, renderer.getPixelW() - 240 - 1);
        maxX = Math.max(minX, 0);

        minY = Math.min(maxY, renderer.getPixelH() - 320 - 1);
        maxY = Math.max(minY, 0);


        // 转换回定点坐标
        viewX = maxX << 10;
        viewY = maxY << 10;
    }

    /**
     * 指针按下时候触发
     *
     * @param x
     * @param y
     */
    public final void pointerPressed(int x, int y) {

        // hitTest stores the hit region for getHitId. With no hit the id is 0xFFFFFF and nothing
        // happens.
        TouchRegions tr = TouchRegions.getInstance();
        tr.hitTest(x, y);
        int hitId = tr.getHitId();

        int gameId = 0xffffff;

        // Regions 1 to 10 become key codes replayed through keyPressed, while regions 50 and 51
        // set the pause and menu masks directly.
        switch (hitId) {
            case 1:
                gameId = 49;
                break;
            case 2:
                gameId = 50;
                break;
            case 3:
                gameId = 51;
                break;
            case 4:
                gameId = 52;
                break;
            case 5:
                gameId = 53;
                break;
            case 6:
                gameId = 54;
                break;
            case 7:
                gameId = 55;
                break;
            case 8:
                gameId = 56;
                break;
            case 9:
                gameId = 57;
                break;
            case 10:
                gameId = 42;
                break;
            
            // gameId stays 0xFFFFFF here, so keyPressed is not called a second time.
            case 50:
                currentKey = 65536;
                sceneManager.pauseGame();
                pushKey(currentKey);
                break;
                
            case 51:
                currentKey = 131072;
                sceneManager.showGameMenu();
                pushKey(currentKey);
                break;

            default:
                break;
        }
        if (gameId != 0xffffff) {
            keyPressed(gameId);
        }
    }

    /**
     * 指针释放时候触发
     *
     * @param x
     * @param y
     */
    public final void pointerReleased(int x, int y) {
        TouchRegions tr = TouchRegions.getInstance();
        // releaseHit forgets the hit region. keyReleased ignores its argument and only clears
        // currentKey.
        tr.releaseHit(x, y);
        keyReleased(42);
    }
}
