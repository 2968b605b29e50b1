package com.obvilio.engine;

import com.obvilio.util.ResourceLoader;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * An animation set: animations of frames of one Sprite sheet, with a hit box per animation and
 * the drawn bounds. Entry n of /res/anim{n/10}.bin#n%10 holds, as little-endian values: u8 sprite
 * id, u8 mode, u8 side, u8 state, short offset, u8 base speed, short drawLeft, drawTop, drawRight,
 * drawBottom, u8 animation count; per animation short boxLeft, boxTop, boxRight, boxBottom, u8
 * frame count and one u8 sprite frame a frame.
 */
public class EngineContext {
    private static EngineContext[] cache = new EngineContext[256];
    private int spriteId;
    private int mode;
    private int side;
    private int state;
    private int offset;
    private int baseSpeed;
    private int drawLeft;
    private int drawTop;
    private int drawRight;
    private int drawBottom;
    private short[][] boxes;
    private byte[][] frames;
    private Sprite sprite;
    private int mark;

    /** The set loaded under id, or null. */
    public static EngineContext get(int id) {
        return cache[id & 0xff];
    }

    public static EngineContext find(int id) {
        return get(id);
    }

    public static EngineContext lookup(int id) {
        return get(id);
    }

    public static EngineContext load(int id) {
        return load(id, 0);
    }

    /** The cached set, read first when none is; mark is kept as in Sprite.loadSprite. */
    public static EngineContext load(int id, int mark) {
        EngineContext ctx = get(id);
        if (ctx == null) {
            ctx = create(id, mark);
        }
        return ctx;
    }

    /** Reads the set anew and caches it; null when it can't be read. */
    public static EngineContext create(int id, int mark) {
        id &= 0xff;
        InputStream in = null;
        try {
            in = ResourceLoader.openEntry("/res/anim" + id / 10 + ".bin", id % 10);
            EngineContext ctx = new EngineContext();
            ctx.read(new DataInputStream(in));
            ctx.sprite = Sprite.loadSprite(ctx.spriteId, mark);
            ctx.mark = mark;
            cache[id] = ctx;
            return ctx;
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                }
            }
        }
    }

    private void read(DataInputStream in) throws java.io.IOException {
        spriteId = in.read();
        mode = in.read();
        side = in.read();
        state = in.read();
        offset = ResourceLoader.readShort(in);
        baseSpeed = in.read();
        drawLeft = ResourceLoader.readShort(in);
        drawTop = ResourceLoader.readShort(in);
        drawRight = ResourceLoader.readShort(in);
        drawBottom = ResourceLoader.readShort(in);
        int count = in.read();
        boxes = new short[count][4];
        frames = new byte[count][];
        for (int i = 0; i < count; ++i) {
            for (int k = 0; k < 4; ++k) {
                boxes[i][k] = ResourceLoader.readShort(in);
            }
            frames[i] = new byte[in.read()];
            in.readFully(frames[i]);
        }
    }

    /** Draws frame of animation anim (its high bits 0x80000000 and 0x40000000 flip it in x and y). */
    public void drawFrame(Graphics g, int x, int y, int anim, int frame, int offsetY) {
        byte[] list = frames[(anim & 0xffff) % frames.length];
        if (sprite != null && list.length > 0) {
            sprite.paintFrame(g, x, y + offsetY, list[frame % list.length] & 0xff,
                    (anim & 0x80000000) != 0 ? 1 : 0, (anim & 0x40000000) != 0 ? 1 : 0, false);
        }
    }

    public void draw(Graphics g, int x, int y, int anim, int frame, int offsetY) {
        drawFrame(g, x, y, anim, frame, offsetY);
    }

    public short getFrameCount(int anim) {
        return (short) frames[(anim & 0xffff) % frames.length].length;
    }

    public int getBoxLeft(int anim) { return boxes[(anim & 0xffff) % boxes.length][0]; }
    public int getBoxTop(int anim) { return boxes[(anim & 0xffff) % boxes.length][1]; }
    public int getBoxRight(int anim) { return boxes[(anim & 0xffff) % boxes.length][2]; }
    public int getBoxBottom(int anim) { return boxes[(anim & 0xffff) % boxes.length][3]; }
    public int getDrawLeft() { return drawLeft; }
    public int getDrawTop() { return drawTop; }
    public int getDrawRight() { return drawRight; }
    public int getDrawBottom() { return drawBottom; }
    public int getSpriteId() { return spriteId; }
    public int getMode() { return mode; }
    public int getSide() { return side; }
    public int getState() { return state; }
    public int getOffset() { return offset; }
    public int getBaseSpeed() { return baseSpeed; }

    /** Drops the cached sprite sheet so the next draw reads it again. */
    public void refresh() {
        sprite = Sprite.loadSprite(spriteId, mark);
    }
}
