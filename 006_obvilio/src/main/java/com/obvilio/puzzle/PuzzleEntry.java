package com.obvilio.puzzle;

import com.obvilio.util.ByteReader;
import java.io.IOException;
import java.io.InputStream;

public final class PuzzleEntry {

    public String title;

    public int imageId;
    public boolean hasParent;
    public int parentIndex;
    public boolean  hasSound;
    public boolean removable;
    public boolean hasScript;
    public String description;

/**
     *  1. short  - (skipped)
     *  2. byte   - (skipped)
     *  3. string - Title
     *  4. string - Description
     *  5. byte   - Image id
     *  6. byte   - Has parent; if set, short - Parent index
     *  7. byte   - Has sound; if set, short (skipped)
     *  8. byte   - Removable
     *  9. byte   - (skipped)
     * 10. byte   - Has script; if set, short (skipped)
     * 11. short  - Action count, followed by the action table
**/
    public PuzzleEntry(InputStream in) throws IOException {
        // Skipped fields must still be read so each later field stays aligned in the stream.
        ByteReader.readShort(in);
        ByteReader.readByte(in);
        title = ByteReader.readString(in);
        description = ByteReader.readString(in);
        imageId = ByteReader.readByte(in);
        hasParent = ByteReader.readByte(in) != 0;
        if (hasParent) {
            parentIndex = ByteReader.readShort(in);
        }
        hasSound = ByteReader.readByte(in) != 0;
        if (hasSound) {
            // The sound id is consumed but not kept.
            ByteReader.readShort(in);
        }
        removable = ByteReader.readByte(in) != 0;
        ByteReader.readByte(in);
        hasScript = ByteReader.readByte(in) != 0;
        if (hasScript) {
            ByteReader.readShort(in);
        }
        // A count of zero or less means no action table follows.
        short script = ByteReader.readShort(in);
        if (script > 0) {
            // The table is not kept. It is read so the next record starts at the right byte.
            new PuzzleScript(in, script);
        }
    }
}
