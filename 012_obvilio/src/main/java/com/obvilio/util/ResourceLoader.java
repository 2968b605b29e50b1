package com.obvilio.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
    private static Random random;
    
    private static byte[] byteBuffer;
    
    private static byte[] shortBuffer;
    
    private static byte[] intBuffer;
    
    /**
     * bound must be nonzero, or the modulo throws ArithmeticException.
     */
    public static final int randomInt(final int bound) {
        int nextInt;
        if ((nextInt = ResourceLoader.random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        return Math.abs(nextInt % bound);
    }
    
    public static final byte readByte(final InputStream inputStream) throws IOException {
        // Shared static buffers mean reads from different threads must not overlap.
        inputStream.read(ResourceLoader.byteBuffer);
        return ResourceLoader.byteBuffer[0];
    }
    
    public static final short readShort(final InputStream inputStream) throws IOException {
        inputStream.read(ResourceLoader.shortBuffer);
        return (short)(ResourceLoader.shortBuffer[1] << 8 | (ResourceLoader.shortBuffer[0] & 0xFF));
    }
    
    public static final int readInt(final InputStream inputStream) throws IOException {
        inputStream.read(ResourceLoader.intBuffer);
        return bytesToInt(ResourceLoader.intBuffer, 0, 4);
    }
    
    // Little-endian; only the most significant byte keeps its sign.
    public static final int bytesToInt(final byte[] data, final int offset, final int size) {
        int value = 0;
        for (int i = size - 1; i >= 0; --i) {
            // Only the top byte is sign-extended, so bytes {0x34, 0x12} give 0x1234, but {0x00,
            // 0x80} gives -32768.
            value = value << 8 | (((i != size - 1) ? (data[i + offset] & 0xFF) : data[i + offset]));
        }
        return value;
    }
    
    public static final Image loadImage(final String path, final int index) {
        final byte[] bytes = loadBytes(path, index);
        final Image image = Image.createImage(bytes, 0, bytes.length);
        System.gc();
        return image;
    }
    
    public static final int readInt(final byte[] table, final int index) {
        final int count = bytesToInt(table, 0, 2);
        if (index >= count) {
            return -1;
        }
        int pos = 2;
        for (int i = 0; i < count; ++i) {
            if (i == index) {
                // Entry offset is 2 + count + the lengths of the earlier entries; with count 3,
                // lengths 4 and 5, and index 2, that gives 14.
                pos += count;
                break;
            }
            pos += bytesToInt(table, 2 + i, 1);
        }
        try {
            final int tag = bytesToInt(table, pos, 1);
            ++pos;
            // Tag 1, 2 or 3 selects a 1, 2 or 4 byte value; any other tag returns -1, which a
            // signed stored value can also produce.
            switch (tag) {
                case 1: {
                    return bytesToInt(table, pos, 1);
                }
                case 2: {
                    return bytesToInt(table, pos, 2);
                }
                case 3: {
                    return bytesToInt(table, pos, 4);
                }
                default: {
                    return -1;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }
    
    public static final String readString(final byte[] table, final int index) {
        final int count = bytesToInt(table, 0, 2);
        if (index >= count) {
            return null;
        }
        int pos = 2;
        for (int i = 0; i < count; ++i) {
            if (i == index) {
                pos += count;
                break;
            }
            pos += bytesToInt(table, 2 + i, 1);
        }
        try {
            // A string entry must have tag 0, followed by a 2-byte byte length and then 2-byte
            // chars; an odd length drops the last byte.
            if (bytesToInt(table, pos, 1) != 0) {
                return null;
            }
            ++pos;
            final int byteLength = bytesToInt(table, pos, 2);
            pos += 2;
            final char[] chars = new char[byteLength / 2];
            for (int j = 0; j < byteLength / 2; ++j) {
                chars[j] = (char)bytesToInt(table, pos, 2);
                pos += 2;
            }
            return new String(chars);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public static final String loadText(final String path, final int index, final int[] header) {
        final byte[] bytes = loadBytes(path, index);
        String text;
        if (bytes != null) {
            // The caller's array needs at least 5 slots; the string's byte length sits at offset 6
            // and its chars start at 8.
            header[0] = bytesToInt(bytes, 0, 2);
            header[1] = bytesToInt(bytes, 2, 1);
            header[2] = bytesToInt(bytes, 3, 1);
            header[3] = bytesToInt(bytes, 4, 1);
            header[4] = bytesToInt(bytes, 5, 1);
            final char[] chars = new char[bytesToInt(bytes, 6, 2) / 2];
            for (int i = 0; i < chars.length; ++i) {
                chars[i] = (char)bytesToInt(bytes, i * 2 + 8, 2);
            }
            text = new String(chars);
            System.gc();
        }
        else {
            text = null;
        }
        return text;
    }
    
    public static final InputStream openStream(final String path, final int index) {
        int offset = 0;
        try {
            // path.getClass() is String.class, so a name without a leading "/" resolves against that
            // class's package.
            final InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
            resourceAsStream.read(ResourceLoader.intBuffer);
            for (int count = bytesToInt(ResourceLoader.intBuffer, 0, 4), i = 0; i < count; ++i) {
                resourceAsStream.read(ResourceLoader.intBuffer);
                if (i == index) {
                    offset = bytesToInt(ResourceLoader.intBuffer, 0, 4);
                }
            }
            // Offsets are relative to the end of the table; if index is not below the count, the
            // stream is left at the start of the data area.
            new DataInputStream(resourceAsStream).skipBytes(offset);
            return resourceAsStream;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    // Pack layout: entry count, then one offset per entry, then the entry data.
    public static final byte[] loadBytes(final String path, final int index) {
        int offset = 0;
        int length = 0;
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = path.getClass().getResourceAsStream(path);
            resourceAsStream.read(ResourceLoader.intBuffer);
            for (int count = bytesToInt(ResourceLoader.intBuffer, 0, 4), j = 0; j < count; ++j) {
                resourceAsStream.read(ResourceLoader.intBuffer);
                if (j == index) {
                    offset = bytesToInt(ResourceLoader.intBuffer, 0, 4);
                }
                else if (j == index + 1) {
                    // Length is the next entry's offset minus this one's; for the last entry no
                    // next offset exists, so it stays 0 and an empty array is returned.
                    length = bytesToInt(ResourceLoader.intBuffer, 0, 4) - offset;
                }
            }
            // The skip runs only after the whole offset table is read, so offsets count from the
            // end of that table, not from the start of the file.
            new DataInputStream(resourceAsStream).skipBytes(offset);
            final byte[] data = new byte[length];
            resourceAsStream.read(data);
            return data;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                }
                catch (IOException ignored) {
                }
            }
        }
    }
    
    private ResourceLoader() {
    }
    
    public static final String readString(final InputStream inputStream, final int byteLength) throws IOException {
        final byte[] bytes = new byte[byteLength];
        inputStream.read(bytes);
        final StringBuffer sb = new StringBuffer("");
        // An odd byteLength drops the final byte.
        for (int i = 0; i < byteLength / 2; ++i) {
            sb.append((char)bytesToInt(bytes, i * 2, 2));
        }
        return sb.toString();
    }
    
    static {
        ResourceLoader.random = new Random();
        ResourceLoader.byteBuffer = new byte[1];
        ResourceLoader.shortBuffer = new byte[2];
        ResourceLoader.intBuffer = new byte[4];
        ResourceLoader.random.setSeed(System.currentTimeMillis());
    }
}
