/*
 * Holds a byte array whose first byte is kept as a header and walks the rest with a cursor that
 * reset() puts at 1. Data comes either from ResourceLoader.readResource or from a length-prefixed
 * stream. readUnsigned and readString decode at the cursor through ResourceLoader.readValue and
 * advance with skip, which never moves past the end.
 */
package com.obvilio.script;

import com.obvilio.util.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads script data: a header byte followed by the script bytes.
 */
public final class ScriptReader {
    private byte[] data;
    private int position;
    private int header;

    /**
     * Always returns true. The header byte is sign-extended into an int, so byte values from 128
     * up read back negative.
     */
    public boolean loadResource(String fileName, int fileIndex) {
        data = null;
        data = ResourceLoader.readResource(fileName, fileIndex);
        header = data[0];
        reset();
        return true;
    }

    /**
     * Returns null when fewer than length bytes arrive or an IOException occurs.
     */
    public static ScriptReader read(InputStream stream) {
        int length;
        ScriptReader result = new ScriptReader();
        try {
            length = ResourceLoader.readLength(stream);
            result.data = new byte[length];
            if (ResourceLoader.readAll(stream, result.data) != length) {
                result = null;
            } else {
                result.header = result.data[0];
                result.reset();
            }
        } catch (IOException e) {
            result = null;
        }
        return result;
    }

    public void reset() {
        position = 1;
    }

    /**
     * Clamps the move to the bytes left and returns the amount moved. For example, with length 10
     * and position 8, skip(4) moves 2 and returns 2.
     */
    public int skip(int count) {
        int remaining = data.length;
        if (position + count >= remaining) {
            count = remaining - position;
        }
        position += count;
        return count;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int index) {
        position = index;
    }

    public boolean isAtEnd() {
        int remaining = data.length;
        return position >= remaining;
    }

    public int readUnsigned(int num) {
        int result = ResourceLoader.readValue(data, position, num);
        skip(num);
        return result;
    }

    /**
     * A 2-byte value gives the byte count, followed by count/2 two-byte chars. Count 6 reads 3
     * chars and advances 8. An odd count skips its last byte without decoding it.
     */
    public String readString() {
        int i = position;
        int count = ResourceLoader.readValue(data, i, 2);
        i += 2;
        char[] chars = new char[count / 2];
        for (int index = 0; index < count / 2; index++) {
            chars[index] = (char) ResourceLoader.readValue(data, i, 2);
            i += 2;
        }
        String result = new String(chars);
        skip(count + 2);
        chars = null;
        return result;
    }

    public int getHeader() {
        return header;
    }
}
