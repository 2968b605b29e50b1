package com.obvilio.puzzle;

import com.obvilio.util.ResourceLoader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class PuzzleFile {

    Vector entries = new Vector(100);

    private PuzzleFile() {

    }

    /**
     * Parses a resource that follows this pattern:
     * 1. short number of groups
     * 2. [Stage data]
    **/
    public static final PuzzleFile open (String id) {
        // On failure, the caller still gets a list, possibly empty or partial.
        PuzzleFile ml = new PuzzleFile();
        InputStream in = null;
        try {
            // id.getClass() is String.class, so a path without a leading slash resolves relative
            // to the java.lang package.
            in = id.getClass().getResourceAsStream(id);
            int groups = ResourceLoader.readShort(in);
            for (int i = 0; i < groups; i++) {
                ml.entries.addElement(new StageData(in));
            }
        } catch (IOException e) {
            // IOException is swallowed. The groups parsed before the error remain in the list.
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ml;
    }
    public final Vector getLevels () {
        return entries;
    }
}
