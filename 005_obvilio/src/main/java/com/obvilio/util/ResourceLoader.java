/*
 * Reads indexed resource packs. In a pack, a little-endian entry count comes first, then a table
 * of offsets, and loadResourceBytes or openResourceStream use that table to find one entry by its
 * index. The entry's bytes are then decoded as images, as strings made of little-endian two-byte
 * chars, or as tagged records that sit behind a two-byte count and a table of one-byte lengths.
 * Every multi-byte number goes through bytesToInt. The stream readers reuse three static scratch
 * buffers, so each result must be used before the next read.
 */
package com.obvilio.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
    /**
     * Seeded from the clock in the static initializer and used only by randomInt.
     */
    private static Random random;
    
    /**
     * Scratch buffers of 1, 2 and 4 bytes are shared by every call, so a later read overwrites the
     * bytes of an earlier one.
     */
    private static byte[] byteBuffer;
    
    private static byte[] shortBuffer;
    
    /**
     * Also reused by the pack readers while they scan the offset table.
     */
    private static byte[] intBuffer;
    
    /**
     * bound must be nonzero, or the modulo throws ArithmeticException.
     */
    public static final int randomInt(final int bound) {
        int nextInt;
        // Negating Integer.MIN_VALUE leaves it negative, so the remainder can still be negative,
        // and Math.abs then puts the result in 0 to |bound|-1.
        if ((nextInt = ResourceLoader.random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        return Math.abs(nextInt % bound);
    }
    
    public static final byte readByte(final InputStream inputStream) throws IOException {
        // A new DataInputStream reads no further than asked, so the underlying stream stays just
        // after the bytes consumed here.
        new DataInputStream(inputStream).readFully(ResourceLoader.byteBuffer);
        return ResourceLoader.byteBuffer[0];
    }
    
    public static final short readShort(final InputStream inputStream) throws IOException {
        new DataInputStream(inputStream).readFully(ResourceLoader.shortBuffer);
        // Little-endian with the high byte signed, so bytes 0x34, 0x12 give 0x1234.
        return (short)(ResourceLoader.shortBuffer[1] << 8 | (ResourceLoader.shortBuffer[0] & 0xFF));
    }
    
    public static final int readInt(final InputStream inputStream) throws IOException {
        new DataInputStream(inputStream).readFully(ResourceLoader.intBuffer);
        return bytesToInt(ResourceLoader.intBuffer, 0, 4);
    }
    
    // Little-endian; only the most significant byte keeps its sign.
    public static final int bytesToInt(final byte[] data, final int offset, final int length) {
        int value = 0;
        // Walks from the last byte down, so each shift moves the later bytes higher. Bytes 0x34,
        // 0x12 with length 2 give 0x1234, while 0xFF, 0xFF give -1 because the top byte is
        // sign-extended. With length 1 the single byte is signed.
        for (int i = length - 1; i >= 0; --i) {
            value = value << 8 | (((i != length - 1) ? (data[i + offset] & 0xFF) : data[i + offset]));
        }
        return value;
    }
    
    public static final Image loadImage(final String path, final int index) {
        final byte[] data = loadResourceBytes(path, index);
        final Image image = Image.createImage(data, 0, data.length);
        System.gc();
        return image;
    }
    
    public static final String loadString(final String path, final int index) {
        final byte[] data = loadResourceBytes(path, index);
        if (data == null || data.length < 2) {
            return null;
        }
        // The first two bytes are skipped and each later pair becomes one char. Six bytes give 2
        // chars, read from offsets 2 and 4, and exactly two bytes give an empty string.
        final char[] chars = new char[data.length / 2 - 1];
        for (int i = 1; i < data.length / 2; ++i) {
            chars[i - 1] = (char)bytesToInt(data, i * 2, 2);
        }
        final String text = new String(chars);
        System.gc();
        return text;
    }
    
    public static final int readIntEntry(final byte[] data, final int index) {
        // Layout is a two-byte count, then one length byte per entry, then the entries themselves.
        // An index at or past the count returns -1.
        final int count = bytesToInt(data, 0, 2);
        if (index >= count) {
            return -1;
        }
        int offset = 2;
        for (int i = 0; i < count; ++i) {
            if (i == index) {
                // Entry offset is 2 + count + the lengths of the earlier entries; with count 3,
                // lengths 4 and 5, and index 2, that gives 14.
                offset += count;
                break;
            }
            offset += bytesToInt(data, 2 + i, 1);
        }
        try {
            // The tag byte sets the value width: tag 1 is 1 byte, tag 2 is 2 bytes and tag 3 is 4
            // bytes, each read little-endian with its top byte signed, so a one-byte 0xFF returns
            // -1. Any other tag, or a read past the array's end, also returns -1.
            final int tag = bytesToInt(data, offset, 1);
            ++offset;
            switch (tag) {
                case 1: {
                    return bytesToInt(data, offset, 1);
                }
                case 2: {
                    return bytesToInt(data, offset, 2);
                }
                case 3: {
                    return bytesToInt(data, offset, 4);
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
    
    public static final String readStringEntry(final byte[] data, final int index) {
        final int count = bytesToInt(data, 0, 2);
        if (index >= count) {
            return null;
        }
        int offset = 2;
        for (int i = 0; i < count; ++i) {
            if (i == index) {
                offset += count;
                break;
            }
            offset += bytesToInt(data, 2 + i, 1);
        }
        try {
            // String entries carry tag 0, then a two-byte size in bytes, then the chars as
            // little-endian pairs, so a size of 6 gives 3 chars. Any other tag, or a read past the
            // array's end, returns null.
            if (bytesToInt(data, offset, 1) != 0) {
                return null;
            }
            ++offset;
            final int length = bytesToInt(data, offset, 2);
            offset += 2;
            final char[] chars = new char[length / 2];
            for (int j = 0; j < length / 2; ++j) {
                chars[j] = (char)bytesToInt(data, offset, 2);
                offset += 2;
            }
            return new String(chars);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public static final String loadStringWithHeader(final String path, final int index, final int[] header) {
        final byte[] data = loadResourceBytes(path, index);
        String text;
        if (data != null) {
            // header needs at least 5 slots. Slot 0 gets the two-byte value at offset 0, and slots
            // 1 to 4 get the signed single bytes at offsets 2 to 5.
            header[0] = bytesToInt(data, 0, 2);
            header[1] = bytesToInt(data, 2, 1);
            header[2] = bytesToInt(data, 3, 1);
            header[3] = bytesToInt(data, 4, 1);
            header[4] = bytesToInt(data, 5, 1);
            // Offset 6 holds the text size in bytes and the chars start at 8, so a size of 10
            // gives 5 chars read from offsets 8 to 16.
            final char[] chars = new char[bytesToInt(data, 6, 2) / 2];
            for (int i = 0; i < chars.length; ++i) {
                chars[i] = (char)bytesToInt(data, i * 2 + 8, 2);
            }
            text = new String(chars);
            System.gc();
        }
        else {
            text = null;
        }
        return text;
    }
    
    public static final InputStream openResourceStream(final String path, final int index) {
        int offset = 0;
        try {
            // path.getClass() is String.class, so a name without a leading "/" resolves against that
            // class's package.
            final InputStream stream = path.getClass().getResourceAsStream(path);
            // A missing resource leaves stream null, so this read throws and the method returns
            // null. The count and every offset are read, and only the offset at index is kept.
            new DataInputStream(stream).readFully(ResourceLoader.intBuffer);
            for (int count = bytesToInt(ResourceLoader.intBuffer, 0, 4), i = 0; i < count; ++i) {
                new DataInputStream(stream).readFully(ResourceLoader.intBuffer);
                if (i == index) {
                    offset = bytesToInt(ResourceLoader.intBuffer, 0, 4);
                }
            }
            // Offsets are relative to the end of the table; if index is not below the count, the
            // stream is left at the start of the data area.
            new DataInputStream(stream).skipBytes(offset);
            // The caller owns the returned stream and must close it.
            return stream;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    // Pack layout: entry count, then one offset per entry, then the entry data.
    public static final byte[] loadResourceBytes(final String path, final int index) {
        int offset = 0;
        int length = 0;
        InputStream stream = null;
        try {
            stream = path.getClass().getResourceAsStream(path);
            new DataInputStream(stream).readFully(ResourceLoader.intBuffer);
            // An entry's size is the next offset minus its own, so offsets 0, 120 and 300 with
            // index 1 give offset 120 and length 180. When no offset follows the requested one,
            // length stays 0 and an empty array is returned.
            for (int count = bytesToInt(ResourceLoader.intBuffer, 0, 4), j = 0; j < count; ++j) {
                new DataInputStream(stream).readFully(ResourceLoader.intBuffer);
                if (j == index) {
                    offset = bytesToInt(ResourceLoader.intBuffer, 0, 4);
                }
                else if (j == index + 1) {
                    length = bytesToInt(ResourceLoader.intBuffer, 0, 4) - offset;
                }
            }
            new DataInputStream(stream).skipBytes(offset);
            final byte[] data = new byte[length];
            new DataInputStream(stream).readFully(data);
            return data;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            // The stream is closed on every path, failures included, and errors from close are
            // ignored.
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException ex2) {
                }
            }
        }
    }
    
    /**
     * Only static members are used, so no instances are made.
     */
    private ResourceLoader() {
    }
    
    public static final String readString(final InputStream inputStream, final int length) throws IOException {
        final byte[] bytes = new byte[length];
        // Reads exactly length bytes and throws EOFException if the stream ends first.
        new DataInputStream(inputStream).readFully(bytes);
        final StringBuffer sb = new StringBuffer("");
        // An odd length drops the final byte.
        for (int i = 0; i < length / 2; ++i) {
            sb.append((char)bytesToInt(bytes, i * 2, 2));
        }
        return sb.toString();
    }
    
    static {
        ResourceLoader.random = new Random();
        ResourceLoader.byteBuffer = new byte[1];
        ResourceLoader.shortBuffer = new byte[2];
        ResourceLoader.intBuffer = new byte[4];
        // Seeding from the clock makes randomInt differ between runs.
        ResourceLoader.random.setSeed(System.currentTimeMillis());
    }
}
