/*
 * Holds one monster record and its changeable energy. read fills the fields in a fixed stream
 * order, and several getters return a field under a different name. Energy is stored at twice the
 * scale callers use: setEnergy doubles its argument, getHalfEnergy halves the field, and restore
 * adds one internal unit up to 200.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class PlayerStats
{
    private String name;
    private int kindA;
    private int kindB;
    private String title;
    private int baseCap;
    private int amount;
    private int width;
    private int index;
    private int maxLevel;
    private int speed;
    private int exp;
    private int multi;
    /**
     * Stored in internal units, twice the external scale; the default 100 reads back as 50.
     */
    public int energy;
    private int level;
    private int locked;

    private PlayerStats() {
        this.energy = 100;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getExp() {
        return this.exp;
    }

    public final int getHalfEnergy() {
        return this.energy / 2;
    }

    /**
     * Each call adds half an external point. After setEnergy(30) the field is 60, two restores
     * make it 62, and getHalfEnergy gives 31.
     */
    public final void restore() {
        ++this.energy;
        this.energy = Math.min(this.energy, 200);
    }

    /**
     * Not bounded. setEnergy(150) stores 300, and the next restore cuts it to 200 because it takes
     * the minimum after incrementing.
     */
    public final void setEnergy(final int energy) {
        this.energy = energy * 2;
    }

    /**
     * isAlive and isActive are exact opposites, both testing locked against 0.
     */
    public boolean isAlive() {
        return this.locked == 0;
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * multi is stored as the byte plus 1, so a stored 0 gives multi 1 and no bonus, while a stored
     * 1 gives 2.
     */
    public final boolean hasBonus() {
        return this.multi > 1;
    }

    public final int getMulti() {
        return this.multi;
    }

    /**
     * The level argument does not change the result. maxLevel is returned only when above 10, and
     * both this method and getLowValue return 0 when maxLevel is exactly 10.
     */
    public final int getHighValue(final int level) {
        if (this.maxLevel > 10) {
            return this.maxLevel;
        }
        return 0;
    }

    public final int getLowValue() {
        if (this.maxLevel < 10) {
            return this.maxLevel;
        }
        return 0;
    }

    public final int getSpeed() {
        return this.speed;
    }

    public final boolean isActive() {
        return this.locked != 0;
    }

    public final String getName() {
        return this.name;
    }

    public final int getIndex() {
        return this.index;
    }

    public final int getWidth() {
        return this.width;
    }

    public int getTypeId() {
        return this.locked;
    }

    public int getMaxLevel() {
        return this.maxLevel;
    }

    public int getDepth() {
        return this.kindB;
    }

    public int getBase() {
        return this.kindA;
    }

    static final PlayerStats read(final DataInputStream inData) {
        final PlayerStats dlObjs = new PlayerStats();
        try {
            dlObjs.name = inData.readUTF();
            dlObjs.kindA = inData.readByte();
            dlObjs.kindB = inData.readByte();
            dlObjs.level = inData.readByte();
            dlObjs.locked = inData.readByte();
            dlObjs.title = inData.readUTF();
            dlObjs.exp = inData.readByte();
            // Adding 1 shifts the stored byte so that 0 means a multiplier of 1.
            dlObjs.multi = inData.readByte() + 1;
            dlObjs.index = inData.readByte();
            dlObjs.speed = inData.readShort();
            dlObjs.maxLevel = inData.readShort();
            dlObjs.baseCap = inData.readByte();
            dlObjs.amount = inData.readByte();
            dlObjs.width = inData.readByte();
        }
        catch (final Exception ex) {
            throw new IllegalStateException("Unreadable monster record", ex);
        }
        return dlObjs;
    }

    public final int getCap() {
        return this.baseCap;
    }

    public final int getScore() {
        return this.amount;
    }
}
