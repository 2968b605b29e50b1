package com.obvilio.puzzle;

import com.obvilio.util.ResourceLoader;
import java.io.IOException;
import java.io.InputStream;

public final class ExtraData {

    public int pageCount;
    public int[] entryIndexes;
    public String[] texts;
    public int[][] actions;

/**
     *  Per action: byte id, string name, byte pair count,
     *  then that many pairs of bytes.
**/
    public ExtraData (InputStream in, int count) throws IOException {
        // All arrays are sized from count, which must not be negative. The callers shown pass only
        // positive counts.
        this.pageCount = count;
        entryIndexes = new int[count];
        texts = new String[count];
        actions = new int[count][];
        for (int i = 0; i < count; i++) {
            entryIndexes[i] = ResourceLoader.readByte(in);
            texts[i] = ResourceLoader.readString(in);
            int length = ResourceLoader.readByte(in);
            // Pairs are flattened: pair j sits at [2j] and [2j+1]. A length of 3 gives 6 entries.
            actions[i] = new int[length * 2];
            for(int j = 0; j < length; j++) {
                actions[i][j*2] = ResourceLoader.readByte(in);
                actions[i][j*2+1] = ResourceLoader.readByte(in);
            }
        }
    }
}
