package com.obvilio.puzzle;

import com.obvilio.util.DataReader;
import java.io.IOException;
import java.io.InputStream;

public final class ActionTable {

    public int count;
    public int[] ids;
    public String[] names;
    public int[] lengths;
    public int[][] pairs;

/**
     *  Per action: byte id, string name, byte pair count,
     *  then that many pairs of bytes.
**/
    public ActionTable (InputStream in, int count) throws IOException {
        // All arrays are sized from count, which must not be negative. The callers shown pass only
        // positive counts.
        this.count = count;
        ids = new int[count];
        names = new String[count];
        lengths = new int[count];
        pairs = new int[count][];
        for (int i = 0; i < count; i++) {
            ids[i] = DataReader.readByte(in);
            names[i] = DataReader.readString(in);
            lengths[i] = DataReader.readByte(in);
            // Pairs are flattened: pair j sits at [2j] and [2j+1]. A length of 3 gives 6 entries.
            pairs[i] = new int[lengths[i] * 2];
            for(int j = 0; j < lengths[i]; j++) {
                pairs[i][j*2] = DataReader.readByte(in);
                pairs[i][j*2+1] = DataReader.readByte(in);
            }
        }
    }
}
