/*
 * Reads one animation sheet from a classpath resource into palettes and packed pixel rows, which
 * stay in the public fields until release drops them. load reads the bytes in the order they
 * appear through ResourceReader's shared helpers: first a little-endian header, then every
 * palette, then every row. If any step throws, load prints the exception and returns false.
 */
package com.obvilio.util;

import java.io.InputStream;

public final class AnimationData
{
    public int width;
    public int rowCount;
    public int bitsPerPixel;
    public boolean compressed;
    public int paletteCount;
    public int[][] palettes;
    public byte[][] pixelRows;
    public String path;
    public int baseOffset;
    
    public AnimationData() {
        this.baseOffset = 0;
        this.path = "";
    }
    
    public final boolean load(final String path) {
        this.path = path;
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = path.getClass().getResourceAsStream(path);
            this.width = ResourceReader.readShort(resourceAsStream);
            this.rowCount = ResourceReader.readShort(resourceAsStream);
            this.bitsPerPixel = ResourceReader.readShort(resourceAsStream);
            // One header byte is read and dropped. A second byte is dropped only when the
            // compressed flag is set, which keeps the stream aligned for the palette count.
            ResourceReader.readByte(resourceAsStream);
            this.compressed = (ResourceReader.readByte(resourceAsStream) == 1);
            if (this.compressed) {
                ResourceReader.readByte(resourceAsStream);
            }
            // The count is a signed byte, so a value of 0x80 or more is negative, the allocation
            // throws and load returns false.
            this.paletteCount = ResourceReader.readByte(resourceAsStream);
            this.palettes = new int[this.paletteCount][];
            for (int i = 0; i < this.paletteCount; ++i) {
                this.palettes[i] = new int[this.bitsPerPixel];
                for (int j = 0; j < this.bitsPerPixel; ++j) {
                    // Each entry is three bytes, red, green and blue, packed into an opaque ARGB
                    // int. bitsPerPixel gives the number of entries per palette.
                    this.palettes[i][j] = (0xFF000000 | (ResourceReader.readByte(resourceAsStream) & 0xFF) << 16 | (ResourceReader.readByte(resourceAsStream) & 0xFF) << 8 | (ResourceReader.readByte(resourceAsStream) & 0xFF));
                }
                // first palette entry is transparent
                this.palettes[i][0] = 0;
            }
            int bytesPerRow;
            // Above 16 entries each pixel takes a whole byte. Otherwise two pixels share a byte,
            // rounded up, so a width of 7 needs 4 bytes per row.
            if (this.bitsPerPixel > 16) {
                bytesPerRow = this.width;
            }
            else {
                bytesPerRow = (this.width + 1) / 2;
            }
            this.pixelRows = new byte[this.rowCount][];
            for (int k = 0; k < this.rowCount; ++k) {
                this.pixelRows[k] = new byte[bytesPerRow];
                for (int l = 0; l < bytesPerRow; ++l) {
                    this.pixelRows[k][l] = ResourceReader.readByte(resourceAsStream);
                }
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        finally {
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                }
                catch (Exception ex2) {
                }
            }
        }
    }
    
    /**
     * After this call, palettes and pixelRows are null until load is called again.
     */
    public final void release() {
        this.palettes = null;
        this.pixelRows = null;
        System.gc();
    }
}
