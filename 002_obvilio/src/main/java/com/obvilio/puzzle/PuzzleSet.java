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
    
    /**
     * A short count of headers, then a short count of entries; each constructor consumes its own
     * bytes, so order matters. A count of zero or less gives an empty list.
     */
    public static final PuzzleSet load(final String str, final int n) throws IOException {
        final PuzzleSet set = new PuzzleSet();
        final InputStream openEntryStream = ResourceLoader.openEntryStream(str, n);
        for (int short1 = ResourceLoader.readShort(openEntryStream), i = 0; i < short1; ++i) {
            set.levels.addElement(new PuzzleHeader(openEntryStream));
        }
        for (int short2 = ResourceLoader.readShort(openEntryStream), j = 0; j < short2; ++j) {
            set.entries.addElement(new PuzzleEntry(openEntryStream));
        }
        openEntryStream.close();
        return set;
    }
    
    public final Vector getLevels() {
        return this.levels;
    }
}
