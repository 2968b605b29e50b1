package com.obvilio.puzzle;

import com.obvilio.util.DataReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A resource pack: a list of LevelInfo entries followed by a list of
 * PlaceholderRecord entries, each list preceded by its count as a short.
**/

public final class ResourcePack {

    Vector entries = new Vector(100);
    Vector records = new Vector(100);

    private ResourcePack() {

    }

    /**
     * Loads and parses an entire resource pack.
    **/
    public static final ResourcePack load(String path, int num) throws IOException {
        ResourcePack pk = new ResourcePack();
        InputStream in = DataReader.openStream(path, num);
        // Counts are shorts. Zero or a negative value skips the loop.
        int size = DataReader.readShort(in);
        for (int i = 0; i < size; i++) {
            pk.entries.addElement(new LevelInfo(in));
        }
        // This count can only be read after every LevelInfo has been fully consumed.
        size = DataReader.readShort(in);
        for (int i = 0; i < size; i++) {
            pk.records.addElement(new PlaceholderRecord(in));
        }
        // Unlike EntryList.load(), read errors propagate to the caller here.
        return pk;
    }

    /**
     * Only the LevelInfo list is exposed. The records vector has no getter.
     */
    public final Vector getEntries () {
        return entries;
    }
}
