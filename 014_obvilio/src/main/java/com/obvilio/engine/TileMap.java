package com.obvilio.engine;

import com.obvilio.util.ResourceLoader;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tile map seen through a view of the screen's size. Map m is entry m%10 of
 * /res/map{m/10}.bin: short columns, short rows, u8 tile width, u8 tile height, u8 tile image n
 * (/res/tile{n}.png, tiles side by side), then a byte a cell of tile index and a byte a cell of
 * type (bit 1 solid, bit 2 foreground), row by row.
 */
public class TileMap {
    public int cellWidth = 16;
    public int cellHeight = 16;
    public int tileWidth = 16;
    public int tileHeight = 16;
    private int viewWidth;
    private int viewHeight;
    private int columns;
    private int rows;
    private byte[] tiles;
    private byte[] types;
    private Image tileImage;
    private int mapId = -1;
    private int cameraX;
    private int cameraY;
    private boolean enabled = true;
    private boolean looping;
    private boolean buffered;

    public TileMap(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public void setMapId(int id) {
        mapId = id;
        InputStream in = null;
        try {
            in = ResourceLoader.openEntry("/res/map" + id / 10 + ".bin", id % 10);
            columns = ResourceLoader.readShort(in);
            rows = ResourceLoader.readShort(in);
            cellWidth = tileWidth = in.read();
            cellHeight = tileHeight = in.read();
            tileImage = Image.createImage("/res/tile" + in.read() + ".png");
            tiles = new byte[columns * rows];
            types = new byte[columns * rows];
            DataInputStream data = new DataInputStream(in);
            data.readFully(tiles);
            data.readFully(types);
        } catch (Exception e) {
            columns = rows = 0;
            tiles = types = new byte[0];
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /** The battle ground: map id of the stage. */
    public void setTileSet(int id) {
        setMapId(id);
    }

    public boolean isLoaded(int stage, int mode) {
        return mapId == stage + 40;
    }

    public int getWidth() { return columns * cellWidth; }
    public int getHeight() { return rows * cellHeight; }
    public int getMapWidth() { return getWidth(); }
    public int leftColumn(int x) { return Math.max(0, x / cellWidth); }
    public int rightColumn(int x) { return Math.min(columns - 1, x / cellWidth); }
    public int topRow(int y) { return Math.max(0, y / cellHeight); }
    public int bottomRow(int y) { return Math.min(rows - 1, y / cellHeight); }

    private int typeOf(int column, int row) {
        if (column < 0 || row < 0 || column >= columns || row >= rows) {
            return 1;
        }
        return types[row * columns + column];
    }

    /** The type of the cell under the pixel (x, y); outside the map is solid. */
    public int tileTypeAt(int x, int y) {
        return typeOf(x < 0 ? -1 : x / cellWidth, y < 0 ? -1 : y / cellHeight);
    }

    public boolean isWalkable(int column, int row) {
        return (typeOf(column, row) & 1) == 0;
    }

    public boolean isForeground(int column, int row) {
        return (typeOf(column, row) & 2) != 0;
    }

    public void scrollTo(int x, int y) { setCamera(x, y); }
    public void setViewport(int x, int y) { setCamera(x, y); }

    public void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setLooping(boolean looping) { this.looping = looping; }
    public void setBuffered(boolean buffered) { this.buffered = buffered; }

    public void setTile(int column, int row, int tile) {
        if (column >= 0 && row >= 0 && column < columns && row < rows) {
            tiles[row * columns + column] = (byte) tile;
        }
    }

    public void drawTile(Graphics g, int column, int row) {
        int tile = tiles[row * columns + column] & 0xff;
        if (tileImage != null && tile * cellWidth < tileImage.getWidth()) {
            g.drawRegion(tileImage, tile * cellWidth, 0, cellWidth, cellHeight, 0,
                    column * cellWidth - cameraX, row * cellHeight - cameraY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws the cells in view, shifted down by shake pixels. */
    public void render(Graphics g, int shake) {
        if (!enabled || columns == 0) {
            return;
        }
        cameraY -= shake;
        for (int row = topRow(cameraY); row <= bottomRow(cameraY + viewHeight - 1); ++row) {
            for (int column = leftColumn(cameraX); column <= rightColumn(cameraX + viewWidth - 1); ++column) {
                drawTile(g, column, row);
            }
        }
        cameraY += shake;
    }

    public void draw(Graphics g, int shake) { render(g, shake); }

    /** Reads the map again, as after the images were released. */
    public void refresh() {
        if (mapId >= 0) {
            setMapId(mapId);
        }
    }

    public void reset() { setCamera(0, 0); }
    public void dispose() { tileImage = null; }

    public void destroy() {
        dispose();
        tiles = types = null;
        mapId = -1;
    }
}
