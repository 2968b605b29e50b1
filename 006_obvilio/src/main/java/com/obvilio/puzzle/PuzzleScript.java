/*
 * Parses count actions from a stream into parallel arrays indexed by action: type, text, pair
 * count and the flattened pairs.
 */
package com.obvilio.puzzle;

import com.obvilio.util.ByteReader;
import java.io.IOException;
import java.io.InputStream;

public final class PuzzleScript {

    public int count;
    public int[] types;
    public String[] texts;
    public int[] lengths;
    public int[][] ops;

/**
     *  Per action: byte id, string name, byte pair count,
     *  then that many pairs of bytes.
**/
    public PuzzleScript (InputStream in, int count) throws IOException {
        this.count = count;
        types = new int[count];
        texts = new String[count];
        lengths = new int[count];
        ops = new int[count][];
        for (int i = 0; i < count; i++) {
            types[i] = ByteReader.readByte(in);
            texts[i] = ByteReader.readString(in);
            lengths[i] = ByteReader.readByte(in);
            // Pairs are stored flat, so pair j of action i sits at ops[i][2*j] and ops[i][2*j+1];
            // a count of 3 gives 6 ints, a count of 0 an empty array.
            ops[i] = new int[lengths[i] * 2];
            for(int j = 0; j < lengths[i]; j++) {
                ops[i][j*2] = ByteReader.readByte(in);
                ops[i][j*2+1] = ByteReader.readByte(in);
            }
        }
    }
}
