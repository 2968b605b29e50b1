/*
 * Loads a puzzle set from one entry of a resource. The entry holds a short count followed by that
 * many headers, then a short count followed by that many entries, read in that order. getLevels
 * returns the live Vector of headers.
 */
package com.obvilio.puzzle;

import com.obvilio.util.ResourceLoader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PuzzleSet
{
    Vector levels;
    Vector entries;
    
    private PuzzleSet() {
        this.levels = new Vector(100);
        this.entries = new Vector(100);
    }
    
    public static final PuzzleSet load(final String path, final int index) throws IOException {
        final PuzzleSet set = new PuzzleSet();
        final InputStream in = ResourceLoader.openEntryStream(path, index);
        for (int headerCount = ResourceLoader.readShort(in), i = 0; i < headerCount; ++i) {
            set.levels.addElement(new PuzzleHeader(in));
        }
        for (int entryCount = ResourceLoader.readShort(in), j = 0; j < entryCount; ++j) {
            set.entries.addElement(new PuzzleEntry(in));
        }
        in.close();
        return set;
    }
    
    public final Vector getLevels() {
        return this.levels;
    }
}
