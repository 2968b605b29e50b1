package com.obvilio.puzzle;

import com.obvilio.util.ByteReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A resource pack: a list of PuzzleEntry entries followed by a list of
 * PlaceholderRecord entries, each list preceded by its count as a short.
**/

public final class PuzzleFile {

    Vector entries = new Vector(100);
    Vector records = new Vector(100);

    private PuzzleFile() {

    }

    /**
     * Loads and parses an entire resource pack.
    **/
    public static final PuzzleFile load(String path, int num) throws IOException {
        PuzzleFile pk = new PuzzleFile();
        InputStream in = ByteReader.openResource(path, num);
        try {
        // Counts are shorts. Zero or a negative value skips the loop.
        int size = ByteReader.readShort(in);
        for (int i = 0; i < size; i++) {
            pk.entries.addElement(new PuzzleEntry(in));
        }
        // This count can only be read after every PuzzleEntry has been fully consumed.
        size = ByteReader.readShort(in);
        for (int i = 0; i < size; i++) {
            pk.records.addElement(new PlaceholderRecord(in));
        }
        // Unlike EntryList.load(), read errors propagate to the caller here.
        return pk;
        } finally {
            in.close();
        }
    }

    /**
     * Only the PuzzleEntry list is exposed. The records vector has no getter.
     */
    public final Vector getEntries () {
        return entries;
    }
}
