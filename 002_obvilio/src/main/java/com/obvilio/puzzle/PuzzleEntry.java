package com.obvilio.puzzle;

import com.obvilio.util.ResourceLoader;
import java.io.IOException;
import java.io.InputStream;

/**
 * A record of seven shorts; all values are read and discarded.
 */
public final class PuzzleEntry {

    /**
     * The seven shorts are read only to advance the stream past this record.
     */
    public PuzzleEntry(InputStream in) throws IOException {

        ResourceLoader.readShort(in);
        ResourceLoader.readShort(in);
        ResourceLoader.readShort(in);
        ResourceLoader.readShort(in);
        ResourceLoader.readShort(in);
        ResourceLoader.readShort(in);
        ResourceLoader.readShort(in);
    }
}
