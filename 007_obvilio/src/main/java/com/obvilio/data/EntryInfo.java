/*
 * Holds one display entry read from the data stream: two strings, a width, a height, a frame
 * count, and four offsets that applyOffsets adds onto a caller's values.
 */
package com.obvilio.data;

import java.io.InputStream;
import com.obvilio.util.ResourceLoader;

public class EntryInfo {

    private EntryInfo() {
    }

    /**
     * Adds in place, so values must hold at least four elements; e.g. values {10,0,5,5} with
     * offsets {2,-1,0,3} become {12,-1,5,8}.
     */
    public final void applyOffsets(int[] values) {
        for(int i = 0; i < 4; ++i) {
            values[i] += this.offsets[i];
        }

    }

    public final String getName() {
        return this.name;
    }

    public final String getDescription() {
        return this.description;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getFrames() {
        return this.frames;
    }

    private String name;
    private String description;
    private int width;
    private int height;
    private int frames;
    private int[] offsets = new int[4];

    /**
     * The field order here is the stream layout, where width and frames are one byte each but
     * height is a full int. On an exception the partly filled entry is still returned.
     */
    final static EntryInfo read(InputStream stream) {
        EntryInfo entry = new EntryInfo();

        try {
            entry.name = ResourceLoader.readString(stream);
            entry.description = ResourceLoader.readString(stream);
            entry.width = ResourceLoader.readByte(stream);
            entry.height = ResourceLoader.readInt(stream);
            entry.frames = ResourceLoader.readByte(stream);
            // this byte is read but not used
            ResourceLoader.readByte(stream);
            for(int i = 0; i < 4; ++i) {
                entry.offsets[i] = ResourceLoader.readByte(stream);
            }
        } catch (Exception e) {
        }

        return entry;
    }

}
