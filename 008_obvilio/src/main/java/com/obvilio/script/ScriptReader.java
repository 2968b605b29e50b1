package com.obvilio.script;

import com.obvilio.util.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holds a script's bytes in memory and reads them forward with a cursor. The bytes come from a
 * resource entry or from a length-prefixed stream. Byte 0 is kept as the header, and reset puts
 * the cursor at 1, so reads start after it. skip keeps the cursor at or before the end of the
 * buffer, which is what isEnd tests.
 */
public final class ScriptReader {
    private byte[] data;
    private int pos;
    private int header;

    /**
     * The array from readEntry replaces any previous buffer. Its first byte becomes the header and
     * the cursor moves to 1.
     */
    public boolean loadData(String file, int index) {
        this.data = null;
        this.data = ResourceUtil.readEntry(file, index);
        this.header = this.data[0];
        reset();
        return true;
    }

    public static ScriptReader fromStream(InputStream in) {
        ScriptReader s = new ScriptReader();
        try {
            int length = ResourceUtil.readInt(in);
            s.data = new byte[length];
            // A stream that ends before the length prefix's count of bytes returns null, just as
            // an IOException does.
            if (ResourceUtil.readFully(in, s.data, 0, length) != length) {
                return null;
            }
            // An entry of length 0 makes this index throw ArrayIndexOutOfBoundsException. Since
            // that is not an IOException, it is not caught here.
            s.header = s.data[0];
            s.reset();
            return s;
        } catch (IOException e) {
            return null;
        }
    }

    public void reset() {
        this.pos = 1;
    }

    /**
     * Clamps to the end of the buffer and returns how many bytes were actually skipped. For
     * example, with 10 bytes and the cursor at 8, skip(5) returns 2 and leaves the cursor at 10.
     */
    public int skip(int size) {
        int length = this.data.length;
        if (this.pos + size >= length) {
            size = length - this.pos;
        }
        this.pos += size;
        return size;
    }

    public int getPosition() {
        return this.pos;
    }

    /**
     * No range check is made here, so a position past the end only shows up through isEnd.
     */
    public void setPosition(int i) {
        this.pos = i;
    }

    public boolean isEnd() {
        int length = this.data.length;
        if (this.pos >= length) {
            return true;
        }
        return false;
    }

    /**
     * Decodes size bytes at the cursor before advancing it, and the advance uses skip's clamp.
     */
    public int readValue(int size) {
        int ret = ResourceUtil.bytesToInt(this.data, this.pos, size);
        skip(size);
        return ret;
    }

    /**
     * A 2-byte length counts bytes, not chars, and is followed by 2-byte chars. For example, a
     * length of 6 gives 3 chars and moves the cursor 8 bytes. An odd length drops the last byte
     * from the string but still skips it.
     */
    public String readString() {
        int start = this.pos;
        int length = ResourceUtil.bytesToInt(this.data, start, 2);
        start += 2;
        char[] chars = new char[(length / 2)];
        for (int i = 0; i < length / 2; i++) {
            chars[i] = (char) ResourceUtil.bytesToInt(this.data, start, 2);
            start += 2;
        }
        String s = new String(chars);
        chars = null;
        skip(length + 2);
        return s;
    }

    public int getHeader() {
        return this.header;
    }
}
