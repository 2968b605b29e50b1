/*
 * Reads one block from a packed resource. The file starts with a 4-byte block count followed by
 * 4-byte offsets. readInt decodes these integers. readPackedResource skips to the block's start
 * and reads up to the next offset.
 */
package module.utils;

import java.io.EOFException;
import java.io.InputStream;

public final class ResourceReader {

    private static byte[] buffer = new byte[4];

    /**
     * Bytes combine little-endian: the last byte is the most significant and keeps its sign, while
     * the others are masked. For example, 0x10,0x00,0x00,0x00 gives 16.
     */
    protected static final int readInt(byte[] bytes, int offset, int size) {
        int v = 0;

        for (int i = size - 1; i >= 0; i--) {
            v <<= 8;

            if (i == size - 1) {
                v |= bytes[i + offset];
            } else {
                v |= bytes[i + offset] & 0xFF;
            }
        }

        return v;
    }

    public static final byte[] readPackedResource(String filename, int blockId) {
        int start  = 0;
        int length = 0;

        try {
            InputStream stream = filename.getClass().getResourceAsStream(filename);

            stream.read(buffer);

            int size = readInt(buffer, 0, 4);

            // Every offset is read so the stream moves past the whole header, which makes offsets
            // relative to the header's end. The length is the next offset minus this one.
            for (int i = 0; i < size; i++) {
                stream.read(buffer);

                if (i == blockId) {
                    start = readInt(buffer, 0, 4);
                } else if (i == blockId + 1) {
                    int end = readInt(buffer, 0, 4);

                    length = end - start;
                }
            }

            long skipped = 0;

            // skip may return zero; a single read then either makes progress or shows end of file.
            while (skipped < start) {
                long n = stream.skip(start - skipped);

                if (n <= 0) {
                    if (stream.read() < 0) {
                        throw new EOFException();
                    }

                    n = 1;
                }

                skipped += n;
            }

            byte[] bytes = new byte[length];

            int total = 0;

            while (total < length) {
                int n = stream.read(bytes, total, length - total);

                if (n < 0) {
                    throw new EOFException();
                }

                total += n;
            }

            stream.close();

            return bytes;
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return null;
    }
}
