/*
 * Reads a resource holding a short chapter count, then parses that many PuzzleChapter records from
 * the same stream, in order, into the Vector that getChapters returns.
 */
package com.obvilio.puzzle;

import com.obvilio.util.ByteReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PuzzleBook {

    Vector entries = new Vector(100);

    private PuzzleBook() {

    }

    /**
     * Parses a resource that follows this pattern:
     * 1. short number of groups
     * 2. [Map group]
    **/
    public static final PuzzleBook load (String id) {
        PuzzleBook ml = new PuzzleBook();
        InputStream in = null;
        try {
            in = id.getClass().getResourceAsStream(id);
            int groups = ByteReader.readShort(in);
            for (int i = 0; i < groups; i++) {
                ml.entries.addElement(new PuzzleChapter(in));
            }
        } catch (IOException e) {
            // On an IOException the chapters parsed so far are kept, and the partial book is still
            // returned like a complete one.
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return ml;
    }
    public final Vector getChapters () {
        return entries;
    }
}
