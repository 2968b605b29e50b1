/*
 * Draws and edits a scrolling tile map in three layers: a repeating far image moved at half the
 * camera speed, placed middle-layer images, and a foreground of masked tiles. load reads the map
 * rows, then the tile sheet and palette, then the per-tile collision masks and the layer images,
 * and finally sizes the foreground cache. drawDistant, drawMedium and drawFore each draw from mapx
 * and mapy. Foreground tiles are turned into 4444 pixels only when first seen and kept in 32
 * static slots, tracked by a wrap-around grid that directDraw clears as columns and rows scroll
 * out. maskFore and bombAt clear bits in a tile's own mask and drop its cached pixels, so the hole
 * shows in the next draw and in getPhys and getSolidGround.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.customise.Function;
import com.obvilio.customise.R;
import com.obvilio.database.DataTable;
import com.obvilio.database.GameDB;
import com.obvilio.game.GameMainLogic;
import com.obvilio.game.Scene;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most tables and caches are static, so every instance shares one tile sheet, palette and pixel
 * cache, and loading another map replaces them.
 */
public class TiledBackground {
    /**
     * 1 marks a slot of activeTilePixel that holds a built tile and 0 marks a free one;
     * getFreeTilePixel takes the first 0.
     */
    public static int activeTile[] = new int[32];
    /**
     * 32 cache slots of 1024 pixels each, allocated in the static block below; 1024 is enough for
     * a tile up to 32 by 32.
     */
    public static short activeTilePixel[][] = new short[32][];
    /**
     * Wrap-around grid of foreH rows by foreW columns that maps tile (mx, my) through mx % foreW
     * and my % foreH to its cache slot, or to -1 when the tile must be built again.
     */
    public static byte foreTilePixelIndex[][];
    public static int foreW, foreH;
    private boolean _openBlack;
    /**
     * One 1-bit mask per non-empty tile, tw*th/8 bytes, row-major with the high bit first; a set
     * bit is a solid, drawn pixel. Each tile owns its copy, so carving one tile leaves untouched
     * any others that used the same file mask.
     */
    public byte tileMask[][];
    /**
     * Four carving masks read from files; maskFore reads them as 8 bytes, or 64 pixels, per row.
     */
    public static byte bombMask[][] = new byte[4][];
    /**
     * 4444 colour values; entry 0 is used for every masked-out pixel.
     */
    public static short tilePalette[];
    /**
     * Palette indexes of all tiles, stored one tile after another, tw*th bytes each.
     */
    public static byte tilePixel[];
    /**
     * Shared out-parameter of getTileIndex: [0] is the tile number and [1] the mask slot as an
     * unsigned value.
     */
    public static int tileIdMaskId[] = new int[2];
    public static int timgw, timgh;
    /**
     * Tile-aligned camera position at the last directDraw, or -1 after init.
     */
    public int forePrevMapX, forePrevMapY;
    /**
     * cw and ch are the viewport size, mapx and mapy the camera in map pixels, w and h the map
     * size in tiles, and tw and th the tile size in pixels.
     */
    public int cw, ch, mapx, mapy, w, h, tw, th;
    /**
     * One run-length-coded byte row per tile row. Byte 0 is zero for an empty row. From byte 1 on,
     * a negative byte skips that many empty columns, and any other byte starts a two-byte entry of
     * tile number and mask slot.
     */
    public byte axTile[][];

    /**
     * Counts the tiles built this frame into the shared buffer because all 32 slots were taken.
     */
    public static int exceed = 0;
    public static int tid;
    /**
     * maskFore leaves tiles numbered below this value uncarved; at 0 it skips only empty cells,
     * which give -1.
     */
    public static int solidTiles = 0;
    /**
     * Overflow pixels reused by every uncached tile, so their content holds only until the next
     * tile is built.
     */
    public static short buffer[] = new short[1024];

    // Distant view
    public static Image distantView;
    /**
     * -1 makes the first changeDistantData call load images.
     */
    public static byte curDistantIndex = -1;
    // For distant view
    public static int[] distantIndex;
    /**
     * For each map, the ids of the middle-layer images; mediumView uses the same positions.
     */
    public static int[][] mendiumIndex;
    /**
     * For each map, groups of four ints: image id (negative ids are skipped), transform, and x and
     * y in map pixels.
     */
    public static int[][] mendiumData;

    public static Image[] mediumView;

    static {
        for (int i = 0; i < activeTilePixel.length; i++) {
            activeTilePixel[i] = new short[1024];
        }
    }

    /**
     * Only stores the viewport size; load fills the map fields and caches afterwards.
     */
    public TiledBackground(int cw, int ch) {
        super();
        this.cw = cw;
        this.ch = ch;
    }

    public void setPositionInMap(int mapx, int mapy) {
        this.mapx = mapx;
        this.mapy = mapy;

    }

    public void drawFore(Graphics g) {
        directDraw(g, mapx, mapy, cw, ch);
    }

    public void drawDistant(Graphics g) {
        // Draw distant background
        drawDistantView(g, mapx, mapy, cw, ch);
        drawBlackScreen(g);
    }

    public void drawMedium(Graphics g) {
        drawMediumView(g, mapx, mapy, cw, ch);
    }

    /**
     * The grid must be sized before the slots are cleared, and both need tw and th to be set
     * first.
     */
    private void setFastMode(int w, int h) {
        initForeIdx(w, h);

        init();
    }

    /**
     * Marks every slot free and sets the previous camera position to -1. Grid cells are not reset
     * here.
     */
    public void init() {
        for (int i = 0; i < activeTile.length; i++) {
            activeTile[i] = 0;
        }
        forePrevMapX = -1;
        forePrevMapY = -1;
    }

    /**
     * Sizes the grid to the viewport rounded up to whole tiles, plus one extra tile. Example with
     * tw and th of 32: w 240 gives 240 - 16 + 64 = 288, so 9 columns; h 320 gives 352, so 11 rows.
     */
    private void initForeIdx(int w, int h) {
        int fw, fh;
        if (w % this.tw == 0) {
            fw = w + tw;
        } else {
            fw = w - w % tw + 2 * tw;
        }
        if (h % this.th == 0) {
            fh = h + th;
        } else {
            fh = h - h % th + 2 * th;
        }

        foreW = fw / tw;
        foreH = fh / th;
        foreTilePixelIndex = new byte[foreH][];
        for (int j = 0; j < foreH; j++) {
            foreTilePixelIndex[j] = new byte[foreW];
            for (int i = 0; i < foreW; i++) {
                foreTilePixelIndex[j][i] = -1;
            }
        }
    }

    /**
     * Here w and h are the viewport size, while this.w and this.h are the map size in tiles. The
     * method first invalidates cells that scrolled, then draws each visible non-empty tile from
     * its slot or from freshly built pixels. Any exception is printed and ends drawing for the
     * frame.
     */
    protected void directDraw(Graphics g, int mapx, int mapy, int w, int h) {
        int beginX, beginY, endX, endY, x, y, index, i, j, mx, my, xOff, yOff,
                temp;
        short tpixel[];
        try {
            beginX = Math.max(mapx, 0);
            endX = Math.min(mapx + w, this.w * this.tw);
            beginY = Math.max(mapy, 0);
            endY = Math.min(mapy + h, this.h * this.th);

            // Starts at the tile edge at or before the clamped bound, so partly visible tiles are
            // drawn at negative screen offsets.
            x = beginX - beginX % tw;
            y = beginY - beginY % th;
            xOff = mapx - mapx % tw;
            yOff = mapy - mapy % th;

            // 重新处理tile pixel
            my = 0;
            mx = 0;
            // Moving right clears the columns that enter on the right, and moving left clears
            // those from the new left column to the old one. Example with tw 32 and w 240: xOff
            // going from 0 to 32 gives columns 8 to 9, which are grid columns 8 and 0, and grid
            // column 0 now stands for map column 9.
            if (xOff > forePrevMapX) {
                mx = forePrevMapX / tw + w / tw + 1;
                my = xOff / tw + w / tw + 1;
            } else if (xOff < forePrevMapX) {
                mx = xOff / tw;
                my = forePrevMapX / tw;
            }
            for (i = mx; i <= my; i++) {
                for (j = 0; j < foreH; j++) {
                    resetForeTileIndex(i % foreW, j);
                }
            }

            // The same for rows, except that the upper bound is excluded here.
            mx = 0;
            my = 0;
            if (yOff > forePrevMapY) {
                mx = forePrevMapY / th + h / th + 1;
                my = yOff / th + h / th + 1;
            } else if (yOff < forePrevMapY) {
                mx = yOff / th;
                my = forePrevMapY / th;
            }
            for (i = mx; i < my; i++) {
                for (j = 0; j < foreW; j++) {
                    resetForeTileIndex(j, i % foreH);
                }
            }

            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            exceed = 0;
            for (i = y; i < endY; i += th) {
                my = i / th;
                for (j = x; j < endX; j += tw) {
                    mx = j / tw;
                    // Also fills tileIdMaskId, which fillTilePixel reads again.
                    index = getTileIndex(mx, my, tileIdMaskId);
                    if (index == -1) {
                        continue;
                    }
                    // Holds the cached slot, or -1 after invalidation or when the tile was built
                    // into the overflow buffer.
                    temp = foreTilePixelIndex[my % foreH][mx % foreW];
                    if (temp >= 0) {
                        tpixel = activeTilePixel[temp];
                    } else {
                        tpixel = fillTilePixel(mx, my);
                    }
                    // 4444 is the DirectGraphics 16-bit ARGB format; with transparency on, masked
                    // pixels take the alpha of tilePalette[0].
                    dg.drawPixels(tpixel, true, 0, tw, j - mapx, i - mapy, tw, th, 0,
                            4444);
                }
            }

            // Recorded only after a complete frame, so the next call measures the scroll against
            // it.
            forePrevMapX = xOff;
            forePrevMapY = yOff;
        } catch (Exception e) {
            System.out.println("Direct draw error : " + e);
        }
    }

    /**
     * x and y are grid coordinates that are already wrapped. Frees the slot this cell pointed to
     * and marks the cell for rebuilding.
     */
    protected void resetForeTileIndex(int x, int y) {
        if (foreTilePixelIndex[y][x] >= 0) {
            activeTile[foreTilePixelIndex[y][x]] = 0;
        }
        foreTilePixelIndex[y][x] = -1;
    }

    /**
     * Expands tile (x, y) from palette indexes and its mask into a cache slot, claims the slot and
     * records it in the grid. Returns null for an empty cell.
     */
    protected short[] fillTilePixel(int x, int y) {
        int palette, index, i;
        short tpixel[];
        byte mpixel[];
        byte mask, test;

        index = getTileIndex(x, y, tileIdMaskId);
        if (index < 0) {
            return null;
        }
        // When no slot is free, the tile goes to the shared buffer and its cell stays -1, so it is
        // rebuilt every frame until a slot frees up.
        index = getFreeTilePixel();
        if (index >= 0) {
            tpixel = activeTilePixel[index];
            activeTile[index] = 1;
            foreTilePixelIndex[y % foreH][x % foreW] = (byte) index;
        } else {
            tpixel = buffer;
            exceed += 1;
        }
        palette = tileIdMaskId[0];
        mpixel = getTileMask(tileIdMaskId[1]);
        // The tile's data starts at its tile number times tw*th.
        index = palette * tw * th;
        int zeroRate = 0;
        int conuter = 8;
        mask = (byte) 255;
        // Loads one mask byte for every 8 pixels, high bit first. Example: mask byte 0xC0 gives
        // two palette pixels followed by six pixels of tilePalette[0].
        for (i = 0; i < tw * th; i++) {
            if (conuter == 8) {
                mask = mpixel[zeroRate++];
                conuter = 0;
            }
            test = (byte) (mask & 0x80);
            if (test == 0) {
                tpixel[i] = tilePalette[0];
            } else {
                try {
                    palette = tilePixel[index + i];
                    // Pixel bytes are unsigned palette indexes from 0 to 255.
                    if (palette < 0) {
                        palette += 256;
                    }
                    tpixel[i] = tilePalette[palette];
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
            // The shift brings the next pixel's bit to 0x80.
            mask = (byte) (mask << 1);
            conuter += 1;
        }

        return tpixel;
    }

    /**
     * Drops only the row data; the static caches stay.
     */
    public void dispose() {
        axTile = null;
    }

    /**
     * Moves at half the camera speed and repeats horizontally using two copies at y 0. Example:
     * mapx 500 halves to 250, and with a 240-wide image start is -10 and the second copy is placed
     * at 230.
     */
    private void drawDistantView(Graphics g, int mapx, int mapy, int w, int h) {
        mapx = mapx >> 1;
        int dw = distantView.getWidth();
        int start = -mapx % dw;
        g.setClip(0, 0, w, h);

        /* Texture Fill */
        g.drawImage(distantView, start, 0, Graphics.TOP
                | Graphics.LEFT);
        int dx = start + dw;
        if (dx < mapx + w) {
            g.drawImage(distantView, dx, 0, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Draws each visible placement of the current map, trimmed to the camera's top-left corner;
     * this layer moves at full camera speed.
     */
    private void drawMediumView(Graphics g, int mapx, int mapy, int w, int h) {
        int i, inext;
        int offset, x, y, sx, sy, sw, sh, dx, dy, imgw, imgh;

        // Four ints per placement.
        offset = mendiumData[curDistantIndex].length >> 2;
        for (i = 0; i < offset; i++) {
            inext = i << 2;
            int resId = mendiumData[curDistantIndex][inext + 0];
            if (resId < 0) {
                continue;
            }
            // Search for correspoding resource
            int j;
            // Finds the image's position among this map's loaded images, since mediumView runs
            // parallel to mendiumIndex.
            for (j = 0; j < mendiumIndex[curDistantIndex].length; j++) {
                if (mendiumIndex[curDistantIndex][j] == resId) {
                    break;
                }
            }
            resId = j;
            imgw = mediumView[resId].getWidth();
            imgh = mediumView[resId].getHeight();
            x = mendiumData[curDistantIndex][inext + 2];
            y = mendiumData[curDistantIndex][inext + 3];
            // Tests overlap in map pixels.
            if (x < mapx + w && y < mapy + h && x + imgw >= mapx
                    && y + imgh >= mapy) {

                int mtrans = mendiumData[curDistantIndex][inext + 1];
                // Trims the part to the left of or above the camera. Example: x 100, mapx 130 and
                // width 80 give sx 30 and sw 50, drawn at dx 0.
                sx = x > mapx ? 0 : mapx - x;
                sy = y > mapy ? 0 : mapy - y;
                sw = imgw - sx;
                sh = imgh - sy;
                // Transforms 1, 2 and 3 are the MIDP vertical mirror, horizontal mirror and 180
                // degree rotation. A flip moves the trimmed screen edge to the far side of the
                // source, so the offset resets to 0 and the shortened width cuts that far side
                // instead.
                switch (mtrans) {
                    case 0:
                        break;
                    case 1:
                        sy = 0;
                        break;
                    case 2:
                        sx = 0;
                        break;
                    case 3:
                        sx = sy = 0;
                        break;
                }
                dx = (x - mapx) < 0 ? 0 : x - mapx;
                dy = (y - mapy) < 0 ? 0 : y - mapy;
                try {
                    g.drawRegion(mediumView[resId], sx, sy, sw, sh, mtrans, dx,
                            dy, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads mask0 to mask3; each preallocated array is replaced by the file bytes. One failure
     * stops the remaining loads.
     */
    public static void loadBombMask() {
        try {
            for (int i = 0; i < bombMask.length; i++) {
                bombMask[i] = new byte[16 * 32];
                bombMask[i] = R.readInputData("/res/mask" + i + ".msk",
                        -1);
            }
        } catch (Exception e) {
            System.out.println("load background global error : " + e);
        }
    }

    /**
     * Needs tw and th to be set. Reads the colour count, then two bytes per colour with the low
     * byte first (bytes 0x0F, 0xF0 give 0xF00F), then the sheet size in tiles and its pixels. A
     * failure is ignored and leaves whatever was read so far.
     */
    public void loadTilePixel(int id) {
        try {
            DataInputStream input = R.openDataInputStream("/res/m" + id
                    + ".pix", -1);
            int size = input.readShort();
            tilePalette = new short[size];
            short RGBA1, RGBA2;
            for (int i = 0; i < size; i++) {
                RGBA1 = (short) input.readByte();
                RGBA2 = (short) input.readByte();
                tilePalette[i] = (short) (((RGBA2 << 8) & 0xff00) | (RGBA1 & 0xff));
            }
            timgw = input.readShort() * tw;
            timgh = input.readShort() * th;
            tilePixel = new byte[timgw * timgh];
            input.readFully(tilePixel);
            input.close();
        } catch (Exception e) {
        }
    }

    /**
     * Needs axTile, w, h, tw and th. The first pass counts the tile entries. The second pass gives
     * each entry its own copy of the file mask named by its mask byte and rewrites that byte to
     * the copy's index, so afterwards the byte addresses tileMask directly.
     */
    public void loadTileMask(int id) {
        try {
            int index = 0;
            byte fileBuf[] = R.readInputData("/res/a" + id
                    + ".msk", -1);

            // The first file byte is read and dropped; masks start at offset 1 and take tw*th/8
            // bytes each, which is 128 for a 32 by 32 tile.
            R.readInt(fileBuf, index, 1);
            index += 1;
            int maskNum = 0;
            for (int j = 0; j < h; j++) {
                if (axTile[j][0] == 0) {
                    continue;
                }
                // Walks the row the same way as getTileIndex: negative bytes skip columns, and
                // each entry takes two bytes through the k++ here plus the loop's own.
                for (int i = 0, k = 1; i < w; k++) {
                    if (axTile[j][k] < 0) {
                        i += -axTile[j][k];
                        continue;
                    }
                    i++;
                    k++;
                    maskNum++;
                }
            }
            tileMask = new byte[maskNum][];
            int maskSize = tw * th / 8;
            int maskBit = 0;
            int bitMask = 0;
            for (int j = 0; j < h; j++) {
                if (axTile[j][0] == 0) {
                    continue;
                }
                for (int i = 0, k = 1; i < w; k++) {
                    if (axTile[j][k] < 0) {
                        i += -axTile[j][k];
                        continue;
                    }
                    bitMask = axTile[j][k + 1] & 0xff;
                    tileMask[maskBit] = new byte[maskSize];
                    System.arraycopy(fileBuf, 1 + maskSize * bitMask,
                            tileMask[maskBit], 0, maskSize);
                    // Stored as a byte and read back as unsigned, so slot numbers up to 255 keep
                    // their value.
                    axTile[j][k + 1] = (byte) maskBit;
                    maskBit++;
                    i++;
                    k++;
                }
            }
            fileBuf = null;
        } catch (Exception e) {
            System.out.println("load tile mask error :" + e);
        }

    }

    /**
     * Reads the map rows, then the tile sheet, masks and layer images, then sizes the cache.
     * Returns null on any read error.
     */
    public static TiledBackground load(GameMainLogic logicIn, int id) {
        TiledBackground mapTile = null;
        try {
            // Both branches give 0, so the viewport is 240 by 320.
            int statusHeight = (Scene._isInCity) ? 0
                    : 0;
            mapTile = new TiledBackground(240, 320
                    - statusHeight);
            DataInputStream objInput = R.openDataInputStream("/res/m" + id
                    + ".xmm", -1);
            // The header gives the pixel-file id, the map width and height in tiles, and the tile
            // width and height, followed by one length-prefixed axTile row per map row.
            short paletteID = objInput.readShort();
            mapTile.w = objInput.readShort();
            mapTile.h = objInput.readShort();
            mapTile.tw = objInput.readByte();
            mapTile.th = objInput.readByte();
            int axTilelength = 0;
            mapTile.axTile = new byte[mapTile.h][];
            for (int j = 0; j < mapTile.h; j++) {
                axTilelength = objInput.readByte();
                mapTile.axTile[j] = new byte[axTilelength];
                objInput.readFully(mapTile.axTile[j]);
            }
            objInput.close();
            tid = paletteID;

            mapTile.loadTilePixel(tid);

            // changeIndex makes maps 2 to 5 share mask file 2. loadTileMask must come after the
            // rows are read because it rewrites their mask bytes, and changeDistantData relies on
            // loadDistantData having filled the static tables.
            mapTile.loadTileMask(mapTile.changeIndex(id));
            mapTile.changeDistantData(id);
            mapTile.setFastMode(240, 320 - statusHeight);
            mapTile._openBlack = false;
        } catch (Exception e) {
            System.out.println("Exception: load map file error " + e);
            return null;
        }

        return mapTile;
    }

    /**
     * Reads table 0 of the game database, with one record per map id: item 1 is the far image id,
     * item 2 the middle image ids and item 3 their placements. Resetting curDistantIndex makes the
     * next changeDistantData reload.
     */
    public static void loadDistantData() {
        curDistantIndex = -1;
        GameDB mapTileDB = GameDB.getGameDataBase();
        int length = mapTileDB.getDataNum(0);
        distantIndex = new int[length];
        mendiumIndex = new int[length][];
        mendiumData = new int[length][];
        for (int i = 0; i < length; i++) {

            DataTable index = mapTileDB.getData(
                    0, i);

            int d1;
            d1 = index.getIntItem(1);

            mendiumIndex[i] = index.getArrayItem(2);
            mendiumData[i] = index.getArrayItem(3);
            distantIndex[i] = d1;
        }
    }

    /**
     * Does nothing when the id is already loaded. Otherwise loads b<id>.png, plus z<id>.png for
     * each non-negative middle id; negative ids leave null entries. A failure is printed and
     * leaves the later images unloaded.
     */
    public void changeDistantData(int index) {
        if (index == curDistantIndex) {
            return;
        }
        curDistantIndex = (byte) index;
        distantView = null;
        mediumView = null;
        try {
            distantView = Image.createImage("/res/b" + distantIndex[curDistantIndex]
                    + ".png");

            int length = mendiumIndex[curDistantIndex].length;
            mediumView = new Image[length];
            for (int i = 0; i < length; i++) {
                if (mendiumIndex[curDistantIndex][i] >= 0) {
                    mediumView[i] = Image.createImage("/res/z"
                            + mendiumIndex[curDistantIndex][i] + ".png");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMapPosition(int x, int y) {
        mapx = x;
        mapy = y;
    }

    /**
     * Centres a 64 by 64 mask on (x, y) by passing its top-left corner.
     */
    public void bombAt(int x, int y, int which) {
        int size = 64;
        maskFore(x - 32, y - 32 - 0, bombMask[which], size, size);
    }

    /**
     * Clears bits in the own masks of the solid tiles under a carving mask whose top-left corner
     * is at (x, y), then invalidates their cached pixels.
     */
    protected void maskFore(int x, int y, byte[] mask, int maskw, int maskh) {
        int count = 0;
        int oriMask = 0;
        int offsetX = x % tw;
        int offsetY = y % th;
        int mx = x - offsetX;
        int my = y - offsetY;
        int oriX = 0, oriY = 0;
        int bx, by;
        bx = -1;
        by = -1;

        // Starts at a tile edge and clips the end to the map size in pixels.
        int beginX = Math.max(mx, 0);
        int endX = Math.min(x + maskw, w * tw);
        int beginY = Math.max(my, 0);
        int endY = Math.min(y + maskh, h * th);
        while (beginY < endY) {
            while (beginX < endX) {
                try {
                    // Skips empty cells, which give -1, and tiles numbered below solidTiles.
                    if (getTileIndex(beginX / tw, beginY / th, tileIdMaskId) < solidTiles) {
                        beginX += tw;
                        continue;
                    }
                } catch (Exception e) {
                    System.out.println("Get Tile Error: " + e);
                }

                try {
                    // Drops the cached pixels so directDraw rebuilds the tile with the carved
                    // mask.
                    resetForeTileIndex(beginX / tw % foreW, beginY / th % foreH);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Set Mask
                    // Check bound
                    oriX = beginX;
                    oriY = beginY;
                    // The tile's own mask copy, changed in place.
                    byte tileBuf[] = getTileMask(beginX / tw, beginY / th);
                    int freeBuf = 0;

                    // Walks the tile's mask four bytes, or 32 pixels, per row. Rows above the
                    // carving mask are skipped, and reaching endY stops this tile.
                    while (freeBuf < tileBuf.length) {
                        if (oriY < y) {
                            oriY++;
                            freeBuf += 4;
                            continue;
                        }
                        if (oriY >= endY) {
                            break;
                        }

                        // Byte position in the carving mask, which has 8 bytes per row: the row is
                        // oriY minus y, and the column comes from the tile's distance to the
                        // aligned left edge, less offsetX/8 bytes once the tile is not left of x.
                        oriMask = (oriY - my - offsetY) * 8 + (oriX - mx) / 8;
                        if (oriX >= x) {
                            oriMask = oriMask - offsetX / 8;
                        }
                        count = 0;
                        //eager get four bytes in mask binary array
                        int xFlag = -1;
                        // Builds a big-endian 32-bit slice of the carving mask; bytes past its end
                        // count as 0xff, which carves nothing.
                        for (int i = 0; i < 4; i++) {
                            count = count << 8;
                            if (oriMask + i < mask.length) {
                                count = count | ((mask[oriMask + i]) & 0xff);
                            } else {
                                count = count | 0xff;
                            }
                        }

                        // In the tile that starts left of x, the slice shifts right by offsetX to
                        // line up with the mask's left edge, and the top offsetX bits are set to 1
                        // so pixels left of the mask stay.
                        if (oriX < x) {
                            //deal problem for <x
                            count = count >>> offsetX;
                            count = count | (xFlag << (tw - offsetX));
                        } else if (oriX > endX - tw) {
                            //deal problem for right edge
                            count = count | ((xFlag << offsetX) >>> offsetX);
                        }

                        // The AND clears tile bits where the carving mask is 0; all other bits
                        // stay as they were.
                        for (int i = 0; i < 4; i++) {
                            tileBuf[freeBuf + i] = (byte) (tileBuf[freeBuf + i] &
                                (((count >>> ((3 - i) * 8)) & 0xff)));
                        }
                        freeBuf += 4;
                        oriY++;
                    }

                } catch (Exception e) {
                    System.out.println("Set Mask Error: " + e);
                }
                beginX += tw;
            }
            beginY += th;
            beginX = Math.max(mx, 0);
        }
    }

    /**
     * When true, drawDistant covers the far layer with black.
     */
    public void operateBlackScreen(boolean b) {
        _openBlack = b;
    }

    private void drawBlackScreen(Graphics g) {
        if (_openBlack) {
            Function.fillScreen(g, 0, 0, 240, 320,
                    0x00);
        }
    }

    /**
     * Walks the run-length row up to column x. Returns -1 when the row is empty, when a skip run
     * covers x, or on any exception, which is printed. Example: row {1, -3, 7, 5} with x 3 skips i
     * to 3 at k 2 and gives tile 7 with mask slot 5; x 2 ends with i 3 past x and gives -1.
     */
    protected int getTileIndex(int x, int y, int[] tileInfo) {
        try {
            if (y<0 || y > h || x<0 || x > w|| axTile[y][0] == 0) {
                return -1;
            }

            int k = 1, i = 0;
            while (i < x) {
                if (axTile[y][k] < 0) {
                    i += -axTile[y][k];
                    k++;
                    continue;
                }

                i++;
                k += 2;
            }

            if (i <= x && axTile[y][k] >= 0) {
                tileInfo[0] = axTile[y][k];
                tileInfo[1] = axTile[y][k + 1];
                // mask id is stored as an unsigned byte
                if (tileInfo[1] < 0) {
                    tileInfo[1] += 256;
                }
                return axTile[y][k];
            }
            return -1;
        } catch (Exception e) {
            System.out.println("Get Index err " + e);
            return -1;
        }

    }

    /**
     * Returns the first free slot, or -1 when all 32 are in use.
     */
    protected int getFreeTilePixel() {
        for (int i = 0; i < activeTile.length; i++) {
            if (activeTile[i] == 0) {
                return i;
            }
        }
        return -1;

    }

    /**
     * Takes a slot from tileIdMaskId[1]; after loadTileMask each tile has its own slot.
     */
    protected byte[] getTileMask(int mn_no) {
        return tileMask[mn_no];
    }

    /**
     * Uses the same row walk as getTileIndex and returns the tile's own mask, or null for empty
     * cells and on errors.
     */
    protected byte[] getTileMask(int x, int y) {
        int mn_no;
        int k = 1, i = 0;
        try {
            if (y<0 || y > h || x<0 || x > w|| axTile[y][0] == 0) {
                return null;
            }

            while (i < x) {
                if (axTile[y][k] < 0) {
                    i += -axTile[y][k];
                    k++;
                    continue;
                }
                i++;
                k += 2;
            }
            if (i <= x && axTile[y][k] >= 0) {
                mn_no = axTile[y][k + 1];
                if (mn_no < 0) {
                    mn_no += 256;
                }
                return tileMask[mn_no];
            }
            return null;

        } catch (Exception e) {
            System.out.println("Get Mask error " + e);
        }
        return null;
    }

    /**
     * Takes map pixels; returns null outside the map or on an empty cell.
     */
    public byte[] getPhys(int x, int y) {
        if (x < 0 || x >= tw * w || y < 0 || y >= th * h) {
            return null;
        }
        return getTileMask(x / tw, y / th);
    }

    /**
     * Searches up to 8 rows down from gy, within the tile, for the first solid pixel in column gx
     * and returns its map y, or -1 if none is found. Example with tw and th of 32, gx 45 and gy
     * 70: ox 13 and oy 6 give base 24, byte 1 and bit 5; a hit at i 2 returns 64 + 8 = 72.
     */
    public int getSolidGround(byte[] mask, int gx, int gy) {
        int ret = -1;
        int ox = gx % tw;
        int oy = gy % th;
        int base = oy * tw / 8;
        int x = ox / 8;
        int off = ox % 8;
        for (int i = 0; i < 8 && oy + i < th; i++) {
            byte rec = (byte) ((mask[base + tw / 8 * i + x]) << off);
            if ((rec & 0x80) != 0) {
                ret = gy / th * th + (oy + i);
                break;
            }
        }
        return ret;
    }

    public int getWidth() {
        return this.tw * this.w;
    }

    public int getHeight() {
        return this.th * this.h;
    }

    public int getTileWidth() {
        return this.tw;
    }

    public int getTileHeigth() {
        return this.th;
    }

    /**
     * Maps ids 2 to 5 to mask file 2; every other id keeps its own.
     */
    private int changeIndex(int index) {
        int mapid = 0;
        switch (index) {
            case 2:
                mapid = 2;
                break;
            case 3:
                mapid = 2;
                break;
            case 4:
                mapid = 2;
                break;
            case 5:
                mapid = 2;
                break;

            default:
                mapid = index;
                break;
        }
        return mapid;
    }
}
