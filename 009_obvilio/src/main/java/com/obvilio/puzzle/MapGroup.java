package com.obvilio.puzzle;

import com.obvilio.util.DataReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class MapGroup {

    Vector frames;
    ActionTable script;
    public int originX;
    public int originY;
    public int layer;
    public static int KIND_ZERO = 0;
    public static int KIND_ONE = 1;

/**
     *  1. short - (skipped)
     *  2. byte  - Origin X
     *  3. short - Origin Y
     *  4. short - Layer
     *  5. short - Frame count
     *  6. ...*n - Frames
     *  7. short - Action count
     *  8. ...*n - Action table
**/
    public MapGroup (InputStream in) throws IOException {
        DataReader.readShort(in);
        // Origin X is a single byte while the other fields are shorts. Widths must match the data
        // exactly.
        originX = DataReader.readByte(in);
        originY = DataReader.readShort(in);
        layer = DataReader.readShort(in);
        // Despite the name, this is the number of HitBox frame records that follow.
        short hitbox = DataReader.readShort(in);
        frames = new Vector(100);
        for(int i = 0; i < hitbox; i++) {
            frames.addElement(new HitBox(in));
        }
        short script = DataReader.readShort(in);
        if (script > 0) {
            // script stays null when the count is zero or less, so getScript() can return null.
            this.script = new ActionTable(in, script);
        }
    }
    public final Vector getFrames () {
        return frames;
    }
    public final ActionTable getScript () {
        return script;
    }
}
