package com.obvilio.game;

import com.obvilio.script.ScriptReader;
import com.obvilio.util.ResourceLoader;
import java.io.InputStream;

/**
 * A scripted object of a scene (the last table of scene*.bin). Read as little-endian values:
 * short id, u8 sprite group, short x, short y, u8 state, u8 flags (1 flip x, 2 flip y,
 * 4 collidable), u8 trigger mode, u8 param count and that many shorts (0 run on load, 1 next
 * value, 2 sequence length, 3 stage script, 5 extra), u8 bound count (0 or 4) and that many shorts
 * (left, right, top, bottom), u8 byte count and the bytes, u8 script count and the scripts as
 * ScriptReader reads them.
 */
public class Action {
    private int id;
    private int group;
    private int x;
    private int y;
    private int state;
    private int flags;
    private int mode;
    private int[] params;
    private short[] bounds;
    private byte[] bytes;
    private ScriptReader[] scripts;
    private boolean inUse;

    public static Action read(InputStream in) throws java.io.IOException {
        Action a = new Action();
        a.id = ResourceLoader.readShort(in);
        a.group = in.read();
        a.x = ResourceLoader.readShort(in);
        a.y = ResourceLoader.readShort(in);
        a.state = in.read();
        a.flags = in.read();
        a.mode = in.read();
        a.params = new int[in.read()];
        for (int i = 0; i < a.params.length; ++i) {
            a.params[i] = ResourceLoader.readShort(in);
        }
        int n = in.read();
        a.bounds = n == 0 ? null : new short[n];
        for (int i = 0; i < n; ++i) {
            a.bounds[i] = ResourceLoader.readShort(in);
        }
        n = in.read();
        a.bytes = n == 0 ? null : new byte[n];
        if (n > 0) {
            in.read(a.bytes);
        }
        a.scripts = new ScriptReader[in.read()];
        for (int i = 0; i < a.scripts.length; ++i) {
            a.scripts[i] = ScriptReader.read(in);
        }
        return a;
    }

    private int param(int i) {
        return i < params.length ? params[i] : 0;
    }

    public int getId() { return id; }
    public int getActionId() { return id; }
    public int[] getActionArgs() { return params; }
    public int getGroup() { return group; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getState() { return state; }
    public boolean isFlippedX() { return (flags & 1) != 0; }
    public boolean isFlippedY() { return (flags & 2) != 0; }
    public boolean isCollidable() { return (flags & 4) != 0; }
    public int getMode() { return mode; }
    public int[] getParams() { return params; }
    public int getNextValue() { return param(1); }
    public int getStageScriptIndex() { return param(3); }
    public short[] getBounds() { return bounds; }
    public byte[] getBytes() { return bytes; }
    public ScriptReader[] getScripts() { return scripts; }

    /** True while no sprite of the scene shows this object. */
    public boolean isAvailable() { return !inUse; }
    public void consume() { inUse = true; }
    public void release() { inUse = false; }
    public void reset() { inUse = false; }
}
