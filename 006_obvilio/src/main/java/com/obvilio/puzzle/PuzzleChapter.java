package com.obvilio.puzzle;

import com.obvilio.util.ByteReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PuzzleChapter {

    Vector frames;
    PuzzleScript script;
    public int kind;
    public int nextCell;
    public int nextFrame;
    public static int TYPE_A = 0;
    public static int TYPE_B = 1;

/**
     *  1. short - (skipped)
     *  2. byte  - Kind
     *  3. short - Next cell
     *  4. short - Next frame
     *  5. short - Frame count
     *  6. ...*n - Frames
     *  7. short - Action count
     *  8. ...*n - Action table
**/
    public PuzzleChapter (InputStream in) throws IOException {
        ByteReader.readShort(in);
        // Kind is a single byte while the other fields are shorts. Widths must match the data
        // exactly.
        kind = ByteReader.readByte(in);
        nextCell = ByteReader.readShort(in);
        nextFrame = ByteReader.readShort(in);
        // Despite the name, this is the number of PuzzleStep frame records that follow.
        short hitbox = ByteReader.readShort(in);
        frames = new Vector(100);
        for(int i = 0; i < hitbox; i++) {
            frames.addElement(new PuzzleStep(in));
        }
        short script = ByteReader.readShort(in);
        if (script > 0) {
            // script stays null when the count is zero or less, so getScript() can return null.
            this.script = new PuzzleScript(in, script);
        }
    }
    public final Vector getSteps () {
        return frames;
    }
    public final PuzzleScript getData () {
        return script;
    }
}
