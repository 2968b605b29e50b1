package com.obvilio.puzzle;

import com.obvilio.util.DataReader;
import java.io.IOException;
import java.io.InputStream;

public final class LevelInfo {

    public String title;

    public int type;
    public boolean hasImage;
    public int imageId;
    public boolean  hasSound;
    public boolean looping;
    public boolean hasScript;
    public String description;

/**
     *  1. short  - (skipped)
     *  2. byte   - (skipped)
     *  3. string - Title
     *  4. string - Description
     *  5. byte   - Level type
     *  6. byte   - Has image; if set, short - Image id
     *  7. byte   - Has sound; if set, short (skipped)
     *  8. byte   - Looping
     *  9. byte   - (skipped)
     * 10. byte   - Has script; if set, short (skipped)
     * 11. short  - Action count, followed by the action table
**/
    public LevelInfo(InputStream in) throws IOException {
        // Skipped fields must still be read so each later field stays aligned in the stream.
        DataReader.readShort(in);
        DataReader.readByte(in);
        title = DataReader.readString(in);
        description = DataReader.readString(in);
        type = DataReader.readByte(in);
        hasImage = DataReader.readByte(in) != 0;
        if (hasImage) {
            imageId = DataReader.readShort(in);
        }
        hasSound = DataReader.readByte(in) != 0;
        if (hasSound) {
            // The sound id is consumed but not kept.
            DataReader.readShort(in);
        }
        looping = DataReader.readByte(in) != 0;
        DataReader.readByte(in);
        hasScript = DataReader.readByte(in) != 0;
        if (hasScript) {
            DataReader.readShort(in);
        }
        // A count of zero or less means no action table follows.
        short script = DataReader.readShort(in);
        if (script > 0) {
            // The table is not kept. It is read so the next record starts at the right byte.
            new ActionTable(in, script);
        }
    }
}
