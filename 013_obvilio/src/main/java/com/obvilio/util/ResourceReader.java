/*
 * Static helpers read little-endian numbers, indexed resource entries, images and text from
 * classpath resources, and a seeded source supplies random numbers. An indexed resource starts
 * with an entry count and a table of offsets. openEntry and readEntryBytes walk that table, and
 * loadImage, loadImageFrame and loadTextEntry build on them. Numbers pass through small shared
 * buffers, so a value must be taken out before the next read of the same size reuses its buffer.
 */
package com.obvilio.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ResourceReader
{
    private static Random random = new Random();
    /**
     * Every read helper shares these buffers, so their content is valid only until the next read
     * of the same size.
     */
    private static byte[] oneByte = new byte[1];
    private static byte[] twoBytes = new byte[2];
    private static byte[] fourBytes = new byte[4];
    
    static {
        // Seeding from the clock gives a different sequence on each run.
        random.setSeed(System.currentTimeMillis());
    }
    
    public static final int nextBounded(final int bound) {
        // Clearing the sign bit keeps the result in 0..bound-1. A bound of zero throws
        // ArithmeticException.
        return (random.nextInt() & Integer.MAX_VALUE) % bound;
    }
    
    public static final int nextRandom() {
        return random.nextInt();
    }
    
    public static final byte readByte(final InputStream inputStream) throws IOException {
        inputStream.read(ResourceReader.oneByte);
        return ResourceReader.oneByte[0];
    }
    
    public static final short readShort(final InputStream inputStream) throws IOException {
        inputStream.read(ResourceReader.twoBytes);
        // The low byte comes first and the high byte keeps its sign, so bytes 0x40 0x01 give 320
        // and 0xFF 0xFF give -1.
        return (short)(ResourceReader.twoBytes[0] & 0xFF | ResourceReader.twoBytes[1] << 8);
    }
    
    public static final int readInt(final InputStream inputStream) throws IOException {
        inputStream.read(ResourceReader.fourBytes);
        return bytesToInt(ResourceReader.fourBytes, 0, 4);
    }
    
    // Little-endian; the most significant byte keeps its sign
    public static final int bytesToInt(final byte[] data, final int offset, final int length) {
        // The loop walks from the last byte down and shifts left at each step. Only the first byte
        // taken, the top one, is added with its sign. Bytes 0x34 0x12 give 0x1234, and a single
        // byte 0xC8 gives -56.
        int value = 0;
        for (int i = length - 1; i >= 0; --i) {
            value <<= 8;
            if (i == length - 1) {
                value |= data[i + offset];
            }
            else {
                value |= (data[i + offset] & 0xFF);
            }
        }
        return value;
    }
    
    public static final Image loadImage(final String path, final int index) {
        final byte[] entryBytes = readEntryBytes(path, index);
        final Image image = Image.createImage(entryBytes, 0, entryBytes.length);
        System.gc();
        return image;
    }
    
    // Loads an image entry, optionally patching in one of its stored frame blocks
    public static final Image loadImageFrame(final String path, final int index, final int frame) {
        int patchOffset = 0;
        byte[] patch = null;
        final InputStream entry = openEntry(path, index);
        try {
            // The entry starts with a flag byte, then one extra byte when the flag is positive,
            // then a frame count byte.
            if (readByte(entry) > 0) {
                readByte(entry);
            }
            final byte frameCount;
            if ((frameCount = readByte(entry)) > 0) {
                // All frame blocks share this one target offset and this one length.
                patchOffset = readInt(entry);
                final int patchLength = readInt(entry);
                // A negative frame allocates no patch, so every block is skipped and the image
                // bytes are used unchanged.
                if (frame >= 0) {
                    patch = new byte[patchLength];
                }
                for (int i = 0; i < frameCount; ++i) {
                    if (frame == i) {
                        // readFully reads the whole block even if the stream delivers it in
                        // pieces. skipBytes moves past the blocks that were not asked for.
                        new DataInputStream(entry).readFully(patch);
                    }
                    else {
                        new DataInputStream(entry).skipBytes(patchLength);
                    }
                }
            }
            final byte[] imageBytes;
            // A four-byte length comes before the image bytes, which follow the frame blocks.
            final int length = (imageBytes = new byte[readInt(entry)]).length;
            entry.read(imageBytes);
            if (patch != null) {
                // The chosen frame's block overwrites the image bytes from patchOffset on, before
                // the image is decoded.
                System.arraycopy(patch, 0, imageBytes, patchOffset, patch.length);
            }
            final Image image = Image.createImage(imageBytes, 0, length);
            entry.close();
            return image;
        }
        catch (Exception ex) {
            // Any failure ends here and yields null, including a null stream from openEntry.
            if (entry != null) {
                try {
                    entry.close();
                }
                catch (IOException e) {
                }
            }
            return null;
        }
    }
    
    // The resource starts with an entry count followed by a table of entry offsets
    public static final InputStream openEntry(final String path, final int index) {
        // Offsets count from the first byte after the table, because every slot is read before the
        // skip. An index with no slot leaves offset at 0. The caller owns the returned stream and
        // must close it.
        int offset = 0;
        try {
            final InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
            resourceAsStream.read(ResourceReader.fourBytes);
            for (int entryCount = bytesToInt(ResourceReader.fourBytes, 0, 4), i = 0; i < entryCount; ++i) {
                resourceAsStream.read(ResourceReader.fourBytes);
                if (i == index) {
                    offset = bytesToInt(ResourceReader.fourBytes, 0, 4);
                }
            }
            new DataInputStream(resourceAsStream).skipBytes(offset);
            return resourceAsStream;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public static final byte[] readEntryBytes(final String path, final int index) {
        int offset = 0;
        int length = 0;
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = path.getClass().getResourceAsStream(path);
            resourceAsStream.read(ResourceReader.fourBytes);
            for (int entryCount = bytesToInt(ResourceReader.fourBytes, 0, 4), i = 0; i < entryCount; ++i) {
                resourceAsStream.read(ResourceReader.fourBytes);
                if (i == index) {
                    offset = bytesToInt(ResourceReader.fourBytes, 0, 4);
                }
                else if (i == index + 1) {
                    // An entry's length is the next slot's offset minus its own. With offsets 0,
                    // 120 and 300, entry 1 is bytes 120..299, a length of 180.
                    length = bytesToInt(ResourceReader.fourBytes, 0, 4) - offset;
                }
            }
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
                catch (IOException e) {
                }
            }
        }
    }
    
    private ResourceReader() {
    }
    
    public static final String loadTextEntry(final String path, final int index, final int[] attributes) {
        final byte[] entryBytes = readEntryBytes(path, index);
        String text = null;
        if (entryBytes != null) {
            // A text entry holds one two-byte value and four single-byte values, each single byte
            // read as signed. The attributes array therefore needs at least five slots.
            attributes[0] = bytesToInt(entryBytes, 0, 2);
            attributes[1] = bytesToInt(entryBytes, 2, 1);
            attributes[2] = bytesToInt(entryBytes, 3, 1);
            attributes[3] = bytesToInt(entryBytes, 4, 1);
            attributes[4] = bytesToInt(entryBytes, 5, 1);
            // The two bytes at offset 6 give the text size in bytes, which is halved to a char
            // count: 10 bytes make 5 chars. Each char is a little-endian 16-bit code unit,
            // starting at offset 8.
            final char[] value = new char[bytesToInt(entryBytes, 6, 2) / 2];
            for (int i = 0; i < value.length; ++i) {
                value[i] = (char)bytesToInt(entryBytes, i * 2 + 8, 2);
            }
            text = new String(value);
            System.gc();
        }
        return text;
    }
}
