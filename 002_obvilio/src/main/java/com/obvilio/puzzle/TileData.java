/*
 * Reads one tile record whose optional parts are each gated by a flag byte, and exposes the kept
 * values through getters.
 */
package com.obvilio.puzzle;

import com.obvilio.util.ResourceLoader;
import java.io.IOException;
import java.io.InputStream;

public final class TileData
{
    int[] values;
    boolean flagged;
    int type;
    int x;
    int y;
    int tileWidth;
    int tileHeight;
    int angle;
    boolean locked;
    boolean hidden;
    int left;
    int top;
    int right;
    int bottom;
    
    public TileData(final InputStream inputStream) throws IOException {
        // Either way two shorts are read, so the fixed fields that follow stay aligned. Only when
        // the flag is set is the first short kept as type; otherwise type stays 0.
        if (this.flagged = (ResourceLoader.readByte(inputStream) != 0)) {
            this.type = ResourceLoader.readShort(inputStream);
            ResourceLoader.readShort(inputStream);
        }
        else {
            ResourceLoader.readShort(inputStream);
            ResourceLoader.readShort(inputStream);
        }
        this.x = ResourceLoader.readShort(inputStream);
        this.y = ResourceLoader.readShort(inputStream);
        this.tileWidth = ResourceLoader.readShort(inputStream);
        this.tileHeight = ResourceLoader.readShort(inputStream);
        this.angle = ResourceLoader.readShort(inputStream);
        // A locked tile carries three skipped shorts, then a count and that many shorts. values
        // stays null when the tile is not locked or the count is zero or negative.
        if (this.locked = (ResourceLoader.readByte(inputStream) != 0)) {
            ResourceLoader.readShort(inputStream);
            ResourceLoader.readShort(inputStream);
            ResourceLoader.readShort(inputStream);
            final short valueCount;
            if ((valueCount = ResourceLoader.readShort(inputStream)) > 0) {
                this.values = new int[valueCount];
                for (int i = 0; i < valueCount; ++i) {
                    this.values[i] = ResourceLoader.readShort(inputStream);
                }
            }
        }
        // Bounds are present only for hidden tiles; otherwise left, top, right and bottom stay 0.
        if (this.hidden = (ResourceLoader.readByte(inputStream) != 0)) {
            this.left = ResourceLoader.readShort(inputStream);
            this.top = ResourceLoader.readShort(inputStream);
            this.right = ResourceLoader.readShort(inputStream);
            this.bottom = ResourceLoader.readShort(inputStream);
        }
    }
    
    public final int getType() {
        return this.type;
    }
    
    public final int getX() {
        return this.x;
    }
    
    public final int getY() {
        return this.y;
    }
    
    public final int getTileWidth() {
        return this.tileWidth;
    }
    
    public final int getTileHeight() {
        return this.tileHeight;
    }
    
    public final int getAngle() {
        return this.angle;
    }
    
    public final boolean isLocked() {
        return this.locked;
    }
    
    public final boolean isHidden() {
        return this.hidden;
    }
    
    public final int getLeft() {
        return this.left;
    }
    
    public final int getTop() {
        return this.top;
    }
    
    public final int getRight() {
        return this.right;
    }
    
    public final int getBottom() {
        return this.bottom;
    }
}
