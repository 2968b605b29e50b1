package com.obvilio.puzzle;

import com.obvilio.util.DataReader;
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

        DataReader.readShort(in);
        DataReader.readShort(in);
        DataReader.readShort(in);
        DataReader.readShort(in);
        DataReader.readShort(in);
        DataReader.readShort(in);
        DataReader.readShort(in);
    }
}
