/*
 * Reads one stage record: a skipped short, width as a byte, height and move count as shorts, then
 * a short count followed by that many tile records. A positive trailing page count loads
 * ExtraData; otherwise extra stays null. getTiles returns the live Vector.
 */
package com.obvilio.puzzle;

import com.obvilio.util.ResourceLoader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class StageData
{
    public static int counter;
    Vector tiles;
    public int width;
    public int height;
    public int moves;
    ExtraData extra;
    
    public StageData(final InputStream inputStream) throws IOException {
        ResourceLoader.readShort(inputStream);
        this.width = ResourceLoader.readByte(inputStream);
        this.height = ResourceLoader.readShort(inputStream);
        this.moves = ResourceLoader.readShort(inputStream);
        final short tileCount = ResourceLoader.readShort(inputStream);
        this.tiles = new Vector(100);
        for (int i = 0; i < tileCount; ++i) {
            this.tiles.addElement(new TileData(inputStream));
        }
        final short pageCount;
        if ((pageCount = ResourceLoader.readShort(inputStream)) > 0) {
            this.extra = new ExtraData(inputStream, pageCount);
        }
    }
    
    public final Vector getTiles() {
        return this.tiles;
    }
    
    public final ExtraData getExtra() {
        return this.extra;
    }
    
    static {
        StageData.counter = 0;
    }
}
