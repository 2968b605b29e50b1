/*
 * Holds one placed object read from level data: origin, either status bytes with up to three party
 * conditions or a rectangle, a duration, an optional 6-byte extra block, and a list of StageRule
 * entries. load reads all of it in a fixed order and returns null on any error. The sign of mode
 * decides which of the two layouts was read, so status and condition methods need mode >= 0 and
 * getBounds needs a negative mode. getScripts returns the actions of the chosen rule, and that
 * choice is made again only after markDirty.
 */
package com.obvilio.game;

import com.obvilio.script.ScriptCommand;

public class ObjectData {

    private int             index;
    private int             originX;
    private int             originY;
    private int             mode;
    private byte[]          statusBytes;

    /**
     * One slot per comparison kind: slot 0 tests greater than, slot 1 equal to and slot 2 less
     * than, each against the matching value.
     */
    private boolean[]       conditionEnabled;
    private byte[]          conditionValues;

    // read only when mode is negative
    private short[]         bounds;

    private int             duration;
    private byte[]          extra;

    /**
     * Candidate rules; updateCurrent picks one of them as current when dirty is set.
     */
    private StageRule[]     sprites;
    private StageRule       current;
    private boolean         dirty;
    private boolean         finished;

    public final boolean isFinished() {
        return this.finished;
    }

    public final void clearFinished() {
        finished = false;
    }

    public final void setFinished() {
        finished = true;
    }

    /**
     * Each enabled slot compares the first party id with its value. For example, slot 1 enabled
     * with value 5 passes only when that id is 5. Disabled slots always pass.
     */
    public final boolean conditionsMet() {
        int[] statuses = com.obvilio.game.SaveData.getInstance().getPartyIds();
        for (int i = 0; i < 3; ++i)
            if (conditionEnabled[i])
                if (!compare(statuses[0], conditionValues[i], i))
                    return false;
        return true;
    }

    private final boolean compare(int a, int b, int mode) {
        switch (mode) {
            case 0:
                return a > b;
            case 1:
                return a == b;
            case 2:
                return a < b;

            default:
                return false;
        }
    }

    public final short[] getBounds() {
        return bounds;
    }

    /**
     * Turns relative bounds into absolute ones: entries 0 and 1 are X edges and entries 2 and 3
     * are Y edges.
     */
    private final void offsetBounds() {
        bounds[0] += originX;
        bounds[1] += originX;
        bounds[2] += originY;
        bounds[3] += originY;
    }

    public final int getDuration() {
        return duration;
    }

    public final byte[] getExtra() {
        return extra;
    }

    public final void markDirty() {
        dirty = true;
    }

    /**
     * Among the rules whose check passes, the one with the highest target wins, and ties keep the
     * earliest rule. Targets below 0 are never chosen. For targets 2, 5, 5 that all pass, the
     * first 5 wins.
     */
    private final void updateCurrent() {
        if (dirty) {
            dirty = false;
            current = null;
            byte b = -1;
            for (int i = 0, j = sprites.length; i < j; ++i) {
                if (sprites[i].getTarget() > b && sprites[i].check()) {
                    b = sprites[i].getTarget();
                    current = sprites[i];
                }
            }
        }
    }

    /**
     * Returns null when no rule qualifies.
     */
    public final ScriptCommand[] getScripts() {
        updateCurrent();
        return current == null ? null : current.getActions();
    }

    public final int getIndex() {
        return index;
    }

    public final int getOriginX() {
        return originX;
    }

    public final int getOriginY() {
        return originY;
    }

    /**
     * Status byte 0 is the base state that GameObject.loadData passes to setState; bytes 3 and 4
     * are flags.
     */
    public final int getStatus() {
        return statusBytes[0];
    }

    public final boolean isAutoRun() {
        return statusBytes[3] == 1;
    }

    public final boolean isSolid() {
        return statusBytes[4] == 1;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Stream order: int index, short x, short y, short mode, then a layout chosen by mode's sign,
     * a duration byte, an optional extra block and a rule list.
     */
    public static final ObjectData load(java.io.InputStream is) {
        ObjectData d;
        try {
            d = new ObjectData();
            d.index = com.obvilio.util.ResourceLoader.readInt(is);
            d.originX = com.obvilio.util.ResourceLoader.readShort(is);
            d.originY = com.obvilio.util.ResourceLoader.readShort(is);

            // For mode >= 0, 5 status bytes follow, then for each of three conditions a flag and,
            // only if that flag is set, a value byte.
            if ((d.mode = com.obvilio.util.ResourceLoader.readShort(is)) >= 0) {
                d.statusBytes = new byte[5];
                new java.io.DataInputStream(is).readFully(d.statusBytes);
                d.conditionEnabled = new boolean[3];
                d.conditionValues = new byte[3];
                for (int i = 0; i < 3; ++i) {
                    d.conditionEnabled[i] = com.obvilio.util.ResourceLoader.readBoolean(is);
                    if (d.conditionEnabled[i])
                        d.conditionValues[i] = com.obvilio.util.ResourceLoader.readByte(is);
                }
            } else {
                // For a negative mode, four bound shorts follow, made absolute by adding the
                // origin.
                d.bounds = new short[4];
                for (int i = 0; i < 4; ++i)
                    d.bounds[i] = com.obvilio.util.ResourceLoader.readShort(is);
                d.offsetBounds();
            }

            d.duration = com.obvilio.util.ResourceLoader.readByte(is);

            // A flag byte tells whether 6 extra bytes follow.
            if (com.obvilio.util.ResourceLoader.readBoolean(is)) {
                d.extra = new byte[6];
                new java.io.DataInputStream(is).readFully(d.extra);
            }

            // The count is a signed byte, so more than 127 rules cannot be stored.
            byte sprite_len = com.obvilio.util.ResourceLoader.readByte(is);
            d.sprites = new StageRule[sprite_len];
            for (int i = 0; i < sprite_len; ++i)
                d.sprites[i] = StageRule.read(is);

            // Makes the first getScripts call choose a rule.
            d.markDirty();
        } catch (java.lang.Exception e) {
            // A failed read gives null; callers must test for it.
            d = null;
        }
        return d;
    }

    private ObjectData() {
    }

}
