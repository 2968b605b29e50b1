package com.obvilio.puzzle;

import com.obvilio.util.ByteReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * A record of seven shorts; all values are read and discarded.
 */
public final class PlaceholderRecord {

    /**
     * The seven shorts are read only to advance the stream past this record.
     */
    public PlaceholderRecord(InputStream in) throws IOException {

        ByteReader.readShort(in);
        ByteReader.readShort(in);
        ByteReader.readShort(in);
        ByteReader.readShort(in);
        ByteReader.readShort(in);
        ByteReader.readShort(in);
        ByteReader.readShort(in);
    }
}
