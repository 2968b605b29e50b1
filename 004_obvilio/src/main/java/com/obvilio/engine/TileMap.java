package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The collision tiles of a level and the view onto them. Entry atlas of /res/m.bin holds shorts
 * columns and rows, bytes tile width and height, then one tile type a tile, row by row:
 * 0 empty, 1 solid, 2 pass-through, 3 ledge. The map is painted whole each frame from the view
 * origin, so there is no scroll buffer to renew.
 */
public class TileMap {

    private static final int[] COLORS = {0x6890c8, 0x704828, 0x4c8a38, 0x9a7a40};

    public int tileWidth;
    public int tileHeight;
    public int cellWidth;
    public int cellHeight;

    private final int viewWidth;
    private final int viewHeight;
    private int viewX;
    private int viewY;
    private int columns;
    private int rows;
    private byte[] tiles;

    public TileMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /** Reads the tiles of entry atlas; the alpha id and the tile type of the level header are kept by the caller. */
    public void load(byte atlas, byte alphaId, int type) throws java.io.IOException {
        InputStream is = GameUtils.openDataStream("/res/m.bin", atlas);
        columns = GameUtils.readShort(is);
        rows = GameUtils.readShort(is);
        cellWidth = tileWidth = GameUtils.readByte(is);
        cellHeight = tileHeight = GameUtils.readByte(is);
        tiles = new byte[columns * rows];
        int off = 0;
        while (off < tiles.length) {
            int n = is.read(tiles, off, tiles.length - off);
            if (n < 0) {
                break;
            }
            off += n;
        }
        is.close();
    }

    /** Tile type at a pixel of the map; outside the map is empty. */
    public final int tileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= columns * tileWidth || y >= rows * tileHeight) {
            return 0;
        }
        return tiles[y / tileHeight * columns + x / tileWidth];
    }

    public final int getWidth() {
        return columns * tileWidth;
    }

    public final int getHeight() {
        return rows * tileHeight;
    }

    public final void scrollTo(int x, int y) {
        viewX = x;
        viewY = y;
    }

    public final void refresh() {
    }

    public final void reload() {
        refresh();
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(COLORS[0]);
        g.fillRect(0, 0, viewWidth, viewHeight);
        for (int y = viewY / tileHeight * tileHeight; y < viewY + viewHeight; y += tileHeight) {
            for (int x = viewX / tileWidth * tileWidth; x < viewX + viewWidth; x += tileWidth) {
                int tile = tileAt(x, y);
                if (tile > 0 && tile < COLORS.length) {
                    g.setColor(COLORS[tile]);
                    g.fillRect(x - viewX, y - viewY, tileWidth, tile == 1 ? tileHeight : 4);
                }
            }
        }
    }

    public final void release() {
        tiles = null;
    }
}
