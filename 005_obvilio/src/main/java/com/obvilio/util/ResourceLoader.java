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
     * n must be nonzero, or the modulo throws ArithmeticException.
     */
    public static final int randomInt(final int n) {
        int nextInt;
        if ((nextInt = ResourceLoader.random.nextInt()) < 0) {
            nextInt = -nextInt;
        }
        return Math.abs(nextInt % n);
    }
    
    public static final byte readByte(final InputStream inputStream) throws IOException {
        // Shared static buffers mean reads from different threads must not overlap.
        new DataInputStream(inputStream).readFully(ResourceLoader.byteBuffer);
        return ResourceLoader.byteBuffer[0];
    }
    
    public static final short readShort(final InputStream inputStream) throws IOException {
        new DataInputStream(inputStream).readFully(ResourceLoader.shortBuffer);
        return (short)(ResourceLoader.shortBuffer[1] << 8 | (ResourceLoader.shortBuffer[0] & 0xFF));
    }
    
    public static final int readInt(final InputStream inputStream) throws IOException {
        new DataInputStream(inputStream).readFully(ResourceLoader.intBuffer);
        return bytesToInt(ResourceLoader.intBuffer, 0, 4);
    }
    
    // Little-endian; only the most significant byte keeps its sign.
    public static final int bytesToInt(final byte[] array, final int n, final int n2) {
        int n3 = 0;
        for (int i = n2 - 1; i >= 0; --i) {
            // Only the top byte is sign-extended, so bytes {0x34, 0x12} give 0x1234, but {0x00,
            // 0x80} gives -32768.
            n3 = n3 << 8 | (((i != n2 - 1) ? (array[i + n] & 0xFF) : array[i + n]));
        }
        return n3;
    }
    
    public static final Image loadImage(final String s, final int n) {
        final byte[] loadResourceBytes = loadResourceBytes(s, n);
        final Image image = Image.createImage(loadResourceBytes, 0, loadResourceBytes.length);
        System.gc();
        return image;
    }
    
    public static final String loadString(final String s, final int n) {
        final String s2 = null;
        final byte[] loadResourceBytes = loadResourceBytes(s, n);
        if (loadResourceBytes == null || loadResourceBytes.length < 2) {
            return null;
        }
        // The first 2-byte char is skipped, so 10 bytes yield 4 chars read from offsets 2 to 9.
        final char[] array = new char[loadResourceBytes.length / 2 - 1];
        for (int i = 1; i < loadResourceBytes.length / 2; ++i) {
            array[i - 1] = (char)bytesToInt(loadResourceBytes, i * 2, 2);
        }
        final String s3 = new String(array);
        System.gc();
        return s3;
    }
    
    public static final int readIntEntry(final byte[] array, final int n) {
        final int n2 = 0;
        final int bytesToInt = bytesToInt(array, 0, 2);
        if (n >= bytesToInt) {
            return -1;
        }
        int n3 = n2 + 2;
        for (int i = 0; i < bytesToInt; ++i) {
            if (i == n) {
                // Entry offset is 2 + count + the lengths of the earlier entries; with count 3,
                // lengths 4 and 5, and n 2, that gives 14.
                n3 += bytesToInt;
                break;
            }
            n3 += bytesToInt(array, 2 + i, 1);
        }
        try {
            final int bytesToInt2 = bytesToInt(array, n3, 1);
            ++n3;
            // Tag 1, 2 or 3 selects a 1, 2 or 4 byte value; any other tag returns -1, which a
            // signed stored value can also produce.
            switch (bytesToInt2) {
                case 1: {
                    return bytesToInt(array, n3, 1);
                }
                case 2: {
                    return bytesToInt(array, n3, 2);
                }
                case 3: {
                    return bytesToInt(array, n3, 4);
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
    
    public static final String readStringEntry(final byte[] array, final int n) {
        final int n2 = 0;
        final int bytesToInt = bytesToInt(array, 0, 2);
        if (n >= bytesToInt) {
            return null;
        }
        int n3 = n2 + 2;
        for (int i = 0; i < bytesToInt; ++i) {
            if (i == n) {
                n3 += bytesToInt;
                break;
            }
            n3 += bytesToInt(array, 2 + i, 1);
        }
        final String s = null;
        try {
            // A string entry must have tag 0, followed by a 2-byte byte length and then 2-byte
            // chars; an odd length drops the last byte.
            if (bytesToInt(array, n3, 1) != 0) {
                return null;
            }
            ++n3;
            final int bytesToInt2 = bytesToInt(array, n3, 2);
            n3 += 2;
            final char[] array2 = new char[bytesToInt2 / 2];
            for (int j = 0; j < bytesToInt2 / 2; ++j) {
                array2[j] = (char)bytesToInt(array, n3, 2);
                n3 += 2;
            }
            return new String(array2);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public static final String loadStringWithHeader(final String s, final int n, final int[] array) {
        final byte[] loadResourceBytes = loadResourceBytes(s, n);
        final String s2 = null;
        String s3;
        if (loadResourceBytes != null) {
            // The caller's array needs at least 5 slots; the string's byte length sits at offset 6
            // and its chars start at 8.
            array[0] = bytesToInt(loadResourceBytes, 0, 2);
            array[1] = bytesToInt(loadResourceBytes, 2, 1);
            array[2] = bytesToInt(loadResourceBytes, 3, 1);
            array[3] = bytesToInt(loadResourceBytes, 4, 1);
            array[4] = bytesToInt(loadResourceBytes, 5, 1);
            final char[] array2 = new char[bytesToInt(loadResourceBytes, 6, 2) / 2];
            for (int i = 0; i < array2.length; ++i) {
                array2[i] = (char)bytesToInt(loadResourceBytes, i * 2 + 8, 2);
            }
            s3 = new String(array2);
            System.gc();
        }
        else {
            s3 = s2;
        }
        return s3;
    }
    
    public static final InputStream openResourceStream(final String s, final int n) {
        int n2 = 0;
        try {
            // s.getClass() is String.class, so a name without a leading "/" resolves against that
            // class's package.
            final InputStream resourceAsStream = s.getClass().getResourceAsStream(s);
            new DataInputStream(resourceAsStream).readFully(ResourceLoader.intBuffer);
            for (int bytesToInt = bytesToInt(ResourceLoader.intBuffer, 0, 4), i = 0; i < bytesToInt; ++i) {
                new DataInputStream(resourceAsStream).readFully(ResourceLoader.intBuffer);
                if (i == n) {
                    n2 = bytesToInt(ResourceLoader.intBuffer, 0, 4);
                }
            }
            // Offsets are relative to the end of the table; if n is not below the count, the
            // stream is left at the start of the data area.
            new DataInputStream(resourceAsStream).skipBytes(n2);
            return resourceAsStream;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    // Pack layout: entry count, then one offset per entry, then the entry data.
    public static final byte[] loadResourceBytes(final String s, final int n) {
        int n2 = 0;
        int i = 0;
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = s.getClass().getResourceAsStream(s);
            new DataInputStream(resourceAsStream).readFully(ResourceLoader.intBuffer);
            for (int bytesToInt = bytesToInt(ResourceLoader.intBuffer, 0, 4), j = 0; j < bytesToInt; ++j) {
                new DataInputStream(resourceAsStream).readFully(ResourceLoader.intBuffer);
                if (j == n) {
                    n2 = bytesToInt(ResourceLoader.intBuffer, 0, 4);
                }
                else if (j == n + 1) {
                    // Length is the next entry's offset minus this one's; for the last entry no
                    // next offset exists, so it stays 0 and an empty array is returned.
                    i = bytesToInt(ResourceLoader.intBuffer, 0, 4) - n2;
                }
            }
            // The skip runs only after the whole offset table is read, so offsets count from the
            // end of that table, not from the start of the file.
            new DataInputStream(resourceAsStream).skipBytes(n2);
            final byte[] array = new byte[i];
            new DataInputStream(resourceAsStream).readFully(array);
            return array;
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
                catch (IOException ex2) {
                }
            }
        }
    }
    
    private ResourceLoader() {
    }
    
    public static final String readString(final InputStream inputStream, final int n) throws IOException {
        final byte[] b = new byte[n];
        new DataInputStream(inputStream).readFully(b);
        final StringBuffer sb = new StringBuffer("");
        // An odd n drops the final byte.
        for (int i = 0; i < n / 2; ++i) {
            sb.append((char)bytesToInt(b, i * 2, 2));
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
