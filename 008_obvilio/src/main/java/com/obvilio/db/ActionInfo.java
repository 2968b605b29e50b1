/*
 * Holds one action record read from a DataInputStream. read fills every field in a fixed order of
 * signed bytes, shorts and one UTF name, plus three byte-counted arrays of shorts, and the getters
 * expose the values afterwards. GameData.loadActions calls read once per record and uses getStages
 * to group action ids by stage.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class ActionInfo
{
    private String name;
    private int id;
    private short flags;
    private int cost;
    private int range;
    private int power;
    private int speed;
    private int delay;
    private int type;
    private int radius;
    private int level;
    private int rank;
    private int count;
    private int[] steps;
    private int[] stages;
    private int[] effects;
    private int priority;
    private int slot;

    /**
     * read replaces this three-element steps array with one sized from the stream.
     */
    private ActionInfo() {
        this.steps = new int[3];
    }

    public final int getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final int getCost() {
        return this.cost;
    }

    /**
     * Returns the internal array itself, so a caller that changes it changes the action for every
     * later reader.
     */
    public final int[] getSteps() {
        return this.steps;
    }

    public final int[] getEffects() {
        return this.effects;
    }

    public int getSpeed() {
        return this.speed;
    }

    public int getPower() {
        return this.power;
    }

    public int getType() {
        return this.type;
    }

    public int getDelay() {
        return this.delay;
    }

    public int getRange() {
        return this.range;
    }

    public int getRank() {
        return this.rank;
    }

    public int getLevel() {
        return this.level;
    }

    public int getRadius() {
        return this.radius;
    }

    public short getFlags() {
        return this.flags;
    }

    public int[] getStages() {
        return this.stages;
    }

    public int getCount() {
        return this.count;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getSlot() {
        return this.slot;
    }

    /**
     * Records carry no length prefix, so the reads must match the stream exactly, and one
     * misplaced field shifts every later action. Any read error, including end of stream, is
     * rethrown as an unchecked exception instead of returning a partly filled action.
     */
    static final ActionInfo read(final DataInputStream inData) {
        final ActionInfo dlObjs = new ActionInfo();
        try {
            dlObjs.name = inData.readUTF();
            dlObjs.id = inData.readShort();
            // readByte is signed, so a stored byte above 127 becomes a negative flags value; for
            // example, 0xFF gives -1.
            dlObjs.flags = (short)inData.readByte();
            dlObjs.range = inData.readShort();
            dlObjs.speed = inData.readShort();
            dlObjs.power = inData.readShort();
            dlObjs.delay = inData.readShort();
            dlObjs.level = inData.readByte();
            dlObjs.rank = inData.readByte();
            dlObjs.count = inData.readShort();
            // Counts are signed bytes. A count of 0 gives an empty array. A negative count makes
            // the allocation throw, and the catch turns that into IllegalStateException.
            final int stepCount = inData.readByte();
            dlObjs.steps = new int[stepCount];
            for (int index = 0; index < stepCount; ++index) {
                dlObjs.steps[index] = inData.readShort();
            }
            // GameData puts this action's id into actionIndex[stage] for each stage listed here,
            // so every stage must be 0..59 to be indexed.
            final int stageCount = inData.readByte();
            dlObjs.stages = new int[stageCount];
            for (int index = 0; index < stageCount; ++index) {
                dlObjs.stages[index] = inData.readShort();
            }
            dlObjs.type = inData.readByte();
            dlObjs.radius = inData.readShort();
            final int effectCount = inData.readByte();
            dlObjs.effects = new int[effectCount];
            for (int index = 0; index < effectCount; ++index) {
                dlObjs.effects[index] = inData.readShort();
            }
            dlObjs.cost = inData.readByte();
            dlObjs.priority = inData.readByte();
            dlObjs.slot = inData.readByte();
        }
        catch (final Exception ex) {
            throw new IllegalStateException("Action record could not be read", ex);
        }
        return dlObjs;
    }
}
