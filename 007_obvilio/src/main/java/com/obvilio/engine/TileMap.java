/*
 * Holds one stage's map: a background tile layer, an optional foreground layer, and two
 * run-length-coded grids of per-cell values behind the collision and type queries. loadStage must
 * run first, because it reads the layers, fetches tile sheets through static image caches shared
 * by every instance, and creates the shared scroll buffer. Drawing goes through that buffer as a
 * ring. drawScrolled repaints only the tile rows and columns that come into range as the origin
 * moves, then copies the visible part to the screen in up to four pieces.
 */
package com.obvilio.engine;

import java.io.InputStream;

import com.obvilio.util.ResourceLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	public int viewWidth;

	public int viewHeight;

	public int originX;

	public int originY;

	/**
	 * Background cell values, one array per cell row. Element 0 is the mode: 0 means the whole row
	 * is zero, 1 means raw values from index 1, and 2 means (value, length) pairs from index 2
	 * with lengths read as unsigned.
	 */
	private byte[][] bgRuns;

	/**
	 * Foreground cell values in the same row format, sized from the background's cell grid.
	 */
	private byte[][] fgRuns;

	public int cellWidth;

	public int cellHeight;

	private int bgCols;

	private int bgRows;

	public int tileWidth;

	public int tileHeight;

	/**
	 * Tiles whose sheet row starts at or below the height of bgImage are drawn from this image,
	 * with that height subtracted.
	 */
	private Image bgImageAlt;

	private Image bgImage;

	private int bgSheetCols;

	private byte[] bgTiles;

	public int fgCols;

	public int fgRows;

	private int fgTileW;

	private int fgTileH;

	private Image fgImageAlt;

	private Image fgImage;

	private int fgSheetCols;

	private byte[] fgTiles;

	private int bgPixelWidth;

	private int bgPixelHeight;

	/**
	 * The static sheets outlive a stage: the main sheet is reused while the file number matches,
	 * and the alternate sheet while the whole image id matches.
	 */
	private static int fgSheetIndex;

	private static Image fgSheetCache;

	private static int fgSheetKey;

	private static Image fgAltCache;

	private static int bgSheetIndex;

	private static Image bgSheetCache;

	private static int bgAltKey;

	private static Image bgAltCache;

	/**
	 * 2 when the foreground layer was loaded and is drawn together with the background.
	 */
	int layerMode;

	/**
	 * Tile-aligned world-pixel range currently painted in the scroll buffer; bufX below 0 forces a
	 * full repaint on the next draw.
	 */
	private int bufX;

	private int bufY;

	private int bufMaxX;

	private int bufMaxY;

	/**
	 * Static and created only once, so its size follows the tile size of the first stage loaded.
	 */
	private static Image scrollBuffer;

	private static Graphics scrollGraphics;

	private int tileSetId;

	private int stageId;

	public TileMap(int width, int height) {
		viewWidth = width;
		viewHeight = height;
	}

	public void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	public void invalidateScroll() {
		bufX = -1;
		bufY = -1;
	}

	public int getPixelWidth() {
		return bgPixelWidth;
	}

	public int getPixelHeight() {
		return bgPixelHeight;
	}

	public void draw(Graphics g) {
		drawScrolled(g, originX, originY, viewWidth, viewHeight);
	}

	public void drawShifted(Graphics g, int offset) {
		drawScrolled(g, originX + offset, originY + offset, viewWidth,
				viewHeight);
	}

	/**
	 * Takes pixel coordinates, converts them to a cell column and row, and returns 10 for any
	 * point outside the map.
	 */
	public int getCollisionAt(int px, int py) {
		if (px < 0 || py < 0 || px >= getPixelWidth()
				|| py >= getPixelHeight()) {
			return 10;
		}
		int col = px / cellWidth;
		int row = py / cellHeight;
		if (row >= bgRuns.length) {
			return 0;
		}
		byte[] rowData = bgRuns[row];
		if (rowData[0] == 0) {
			return 0;
		}
		if (rowData[0] == 1) {
			return rowData[col + 1];
		}
		// other rows are stored as (value, run length) pairs starting at index 2
		int sum = 0;
		int offset = 2;
		// Example: row {2, x, 3, 4, 7, 10} and col 5: the first pair brings the sum to 4, which is
		// below 6; the second brings it to 14, so value 7 is returned.
		do {
			sum += rowData[offset + 1];
			if (rowData[offset + 1] < 0) {
				sum += 256;
			}
			offset += 2;
		} while (sum < col + 1);
		return rowData[offset - 2];
	}

	/**
	 * Takes a cell column and row directly and returns 10 outside bgCols by bgRows.
	 */
	private final int runValueAt(int px, int py) {
		if (px < 0 || py < 0 || px >= bgCols || py >= bgRows) {
			return 10;
		}
		byte[] rowData = bgRuns[py];
		if (rowData[0] == 0) {
			return 0;
		}
		if (rowData[0] == 1) {
			return rowData[px + 1];
		}
		int sum = 0;
		int offset = 2;
		do {
			sum += rowData[offset + 1];
			if (rowData[offset + 1] < 0) {
				sum += 256;
			}
			offset += 2;
		} while (sum < px + 1);
		return rowData[offset - 2];
	}

	public final boolean isFree(int px, int py) {
		return runValueAt(px, py) == 0;
	}

	protected int getForeTile(int worldX, int worldY) {
		int tileIdx = fgTiles[worldY / fgTileH * fgCols + worldX / fgTileW];
		// Bytes below -1 become 128 to 254 while -1 stays the empty marker; for example -2 becomes
		// 254.
		if (tileIdx < -1) {
			tileIdx += 256;
		}
		return tileIdx;
	}

	protected int getBackTile(int worldX, int worldY) {
		int tileIdx = bgTiles[worldY / tileHeight * bgCols + worldX / tileWidth];
		if (tileIdx < -1) {
			tileIdx += 256;
		}
		return tileIdx;
	}

	/**
	 * Example: view width 240 with 16-pixel tiles gives a buffer width of 256; width 250 gives 240
	 * + 32 = 272, so a partly visible tile at each side still fits.
	 */
	private void createScrollBuffer(int viewWidth, int viewHeight) {
		if (scrollBuffer == null) {
			int bufWidth;
			if ((viewWidth % tileWidth) == 0) {
				bufWidth = viewWidth + tileWidth;
			} else {
				bufWidth = (viewWidth - (viewWidth % tileWidth))
						+ (tileWidth * 2);
			}
			int bufHeight;
			if ((viewHeight % tileHeight) == 0) {
				bufHeight = this.viewHeight + tileHeight;
			} else {
				bufHeight = (viewHeight - (viewHeight % tileHeight))
						+ (tileHeight * 2);
			}
			scrollBuffer = Image.createImage(bufWidth, bufHeight);
			scrollGraphics = scrollBuffer.getGraphics();
		}
		// Invalidating even when the buffer already exists makes the next draw repaint it fully
		// for the new stage.
		invalidateScroll();
	}

	protected void drawBackRegion(Graphics g, int startX, int startY,
			int endX, int endY, int modX, int modY) {
		int wrapX, tile;
		int tileW = tileWidth;
		int tileH = tileHeight;
		// Buffer positions wrap modulo modX by modY, and world positions wrap modulo the map's
		// pixel size, so the map repeats and the buffer works as a ring.
		int drawY = startY % modY;
		Image bgAlt = bgImageAlt;
		Image bgImg = bgImage;
		int bgAltH = bgImg.getHeight();
		int bgSheetW = bgSheetCols;
		Image fgAlt = null;
		Image fgImg = null;
		int fgAltH = 0;
		int fgSheetW = 0;
		boolean drawFg = layerMode == 2;
		if (drawFg) {
			fgAlt = fgImageAlt;
			fgImg = fgImage;
			fgAltH = fgImg.getHeight();
			fgSheetW = fgSheetCols;
		}
		for (int worldYStart = startY; worldYStart <= endY; worldYStart += tileH) {
			wrapX = startX % modX;
			int cellY = worldYStart % bgPixelHeight;
			for (int worldX = startX; worldX <= endX; worldX += tileW) {
				int cellX = worldX % bgPixelWidth;
				// The clip limits each drawImage to one tile cell, so only the wanted tile of the
				// whole sheet shows.
				g.setClip(wrapX, drawY, tileW, tileH);
				tile = getBackTile(cellX, cellY);
				if (tile != -1) {
					// Example: a sheet 128 wide and 64 high with 16-pixel tiles has 8 columns;
					// tile 37 lies in row 4, so sheetY 64 reaches the height and it is drawn from
					// the alternate sheet at y 0, x 80.
					int sheetY = tile / bgSheetW * tileH;
					Image img;
					if (sheetY >= bgAltH) {
						sheetY -= bgAltH;
						img = bgAlt;
					} else {
						img = bgImg;
					}
					g.drawImage(img, (wrapX - tile % bgSheetW * tileW),
							(drawY - sheetY), Graphics.LEFT | Graphics.TOP);
				}
				// The foreground tile is drawn over the background in the same cell, placed and
				// cut with the background tile size.
				if (drawFg) {
					tile = getForeTile(cellX, cellY);
					if (tile != -1) {
						int sheetY = tile / fgSheetW * tileH;
						Image img;
						if (sheetY >= fgAltH) {
							sheetY -= fgAltH;
							img = fgAlt;
						} else {
							img = fgImg;
						}
						g.drawImage(img, (wrapX - tile % fgSheetW * tileW),
								(drawY - sheetY), Graphics.LEFT | Graphics.TOP);
					}
				}
				wrapX += tileW;
				if (wrapX >= modX) {
					wrapX = 0;
				}
			}
			drawY += tileH;
			if (drawY >= modY) {
				drawY = 0;
			}
		}
	}

	private final void drawBufferPart(Graphics g, int drawX, int drawY, int w,
			int h, int scrX, int scrY) {
		g.setClip(scrX, scrY, w, h);
		g.drawImage(scrollBuffer, (scrX - drawX), (scrY - drawY), Graphics.LEFT
				| Graphics.TOP);
	}

	protected void drawScrolled(Graphics g, int originX, int originY, int viewW,
			int viewH) {
		int bufW = scrollBuffer.getWidth();
		int bufH = scrollBuffer.getHeight();
		// The tile-aligned span of tile origins that fills one buffer width from the origin; for
		// example originX 100, tile 16 and buffer 256 give startX 96 and endX 336, which is 16
		// tiles.
		int startX = originX - (originX % tileWidth);
		int startY = originY - (originY % tileHeight);
		int endX = originX + bufW - tileWidth
				- ((originX + bufW - tileWidth) % tileWidth);
		int endY = originY + bufH - tileHeight
				- ((originY + bufH - tileHeight) % tileHeight);
		if (bufX < 0) {
			drawBackRegion(scrollGraphics, startX, startY, endX, endY, bufW,
					bufH);
			bufX = startX;
			bufY = startY;
			bufMaxX = endX;
			bufMaxY = endY;
		}
		// When the view moves right, only the columns past the old bufMaxX are painted; when it
		// moves left, only those before the old bufX. The rest of the ring already holds valid
		// tiles.
		if (bufX != startX) {
			int ax, bx;
			if (bufX < startX) {
				ax = bufMaxX + tileWidth;
				bx = endX;
			} else {
				ax = startX;
				bx = bufX - tileWidth;
			}
			drawBackRegion(scrollGraphics, ax, startY, bx, endY, bufW, bufH);
			bufX = startX;
			bufMaxX = endX;
		}
		// The vertical strip uses the updated horizontal range, so it covers the whole current
		// width.
		if (bufY != startY) {
			int ay, by;
			if (bufY < startY) {
				ay = bufMaxY + tileHeight;
				by = endY;
			} else {
				ay = startY;
				by = bufY - tileHeight;
			}
			drawBackRegion(scrollGraphics, startX, ay, endX, by, bufW, bufH);
			bufY = startY;
			bufMaxY = endY;
		}
		// Example: buffer 256, view 240, originX 100 gives drawX 100 and bufX2 84. The view wraps,
		// so buffer x 100 to 255 goes to screen x 0, width 156, and buffer x 0 to 83 goes to
		// screen x 156.
		int drawX = originX % bufW;
		int drawY = originY % bufH;
		int bufX2 = (originX + viewW) % bufW;
		int bufY2 = (originY + viewH) % bufH;
		if (bufX2 > drawX) {
			if (bufY2 > drawY) {
				drawBufferPart(g, drawX, drawY, viewW, viewH, 0, 0);
			} else {
				drawBufferPart(g, drawX, drawY, viewW, viewH - bufY2, 0, 0);
				drawBufferPart(g, drawX, 0, viewW, bufY2, 0, viewH - bufY2);
			}
		} else if (bufY2 > drawY) {
			drawBufferPart(g, drawX, drawY, viewW - bufX2, viewH, 0, 0);
			drawBufferPart(g, 0, drawY, bufX2, viewH, viewW - bufX2, 0);
		} else {
			drawBufferPart(g, drawX, drawY, viewW - bufX2, viewH - bufY2, 0, 0);
			drawBufferPart(g, drawX, 0, viewW - bufX2, bufY2, 0, viewH
					- bufY2);
			drawBufferPart(g, 0, drawY, bufX2, viewH - bufY2, viewW - bufX2, 0);
			drawBufferPart(g, 0, 0, bufX2, bufY2, viewW - bufX2, viewH - bufY2);
		}
		// Resets the clip to the full view so later drawing is not confined to the last piece
		// copied.
		g.setClip(0, 0, viewW, viewH);
	}

	/**
	 * Only this instance's data is dropped; the static sheet caches and the scroll buffer stay
	 * referenced.
	 */
	public void release() {
		if (bgRuns != null) {
			int rows = bgRuns.length;
			for (int j = 0; j < rows; j++) {
				bgRuns[j] = null;
			}
		}
		bgRuns = null;
		if (fgRuns != null) {
			int rows = fgRuns.length;
			for (int j = 0; j < rows; j++) {
				fgRuns[j] = null;
			}
		}
		fgRuns = null;
		bgImage = null;
		bgTiles = null;
		bgImageAlt = null;
		fgImage = null;
		fgTiles = null;
		fgImageAlt = null;
		System.gc();
	}

	/**
	 * Takes a tile column and row; a cell whose foreground type is 5 shows its background tile
	 * instead of its foreground tile.
	 */
	public final void draw(Graphics g, int worldX, int worldY) {
		if (isSolid(worldX, worldY)) {
			drawBackTile(g, worldX, worldY);
		} else {
			drawForeTile(g, worldX, worldY);
		}
	}

	private final void drawForeTile(Graphics g, int worldX, int worldY) {
		int tileW = fgTileW;
		int tileH = fgTileH;
		int drawX = worldX * tileW - originX;
		int drawY = worldY * tileH - originY;
		// Skips tiles lying wholly outside a fixed 240 by 320 area measured from the origin.
		if (drawX >= 240 || (drawX + tileW) <= 0 || drawY >= 320
				|| (drawY + tileH) <= 0) {
			return;
		}
		int tileIdx = fgTiles[worldY * fgCols + worldX];
		if (tileIdx == -1) {
			return;
		}
		if (tileIdx < -1) {
			tileIdx += 256;
		}
		int sheetH = this.fgImage.getHeight();
		int offsetY = tileIdx / fgSheetCols * tileH;
		Image img;
		if (offsetY >= sheetH) {
			offsetY -= sheetH;
			img = fgImageAlt;
		} else {
			img = fgImage;
		}
		g.setClip(drawX, drawY, tileW, tileH);
		g.drawImage(img, (drawX - tileIdx % fgSheetCols * tileW),
				(drawY - offsetY), Graphics.LEFT | Graphics.TOP);
	}

	private final void drawBackTile(Graphics g, int worldX, int worldY) {
		int tileW = tileWidth;
		int tileH = tileHeight;
		int drawX = worldX * tileW - originX;
		int drawY = worldY * tileH - originY;
		if (drawX >= 240 || (drawX + tileW) <= 0 || drawY >= 320
				|| (drawY + tileH) <= 0) {
			return;
		}
		int tileIdx = bgTiles[worldY * bgCols + worldX];
		if (tileIdx == -1) {
			return;
		}
		if (tileIdx < -1) {
			tileIdx += 256;
		}
		int sheetH = bgImage.getHeight();
		int offsetY = tileIdx / bgSheetCols * tileH;
		Image img;
		if (offsetY >= sheetH) {
			offsetY -= sheetH;
			img = bgImageAlt;
		} else {
			img = bgImage;
		}
		g.setClip(drawX, drawY, tileW, tileH);
		g.drawImage(img, (drawX - tileIdx % bgSheetCols * tileW),
				(drawY - offsetY), Graphics.LEFT | Graphics.TOP);
	}

	private final boolean isSolid(int col, int row) {
		return getForeType(col, row) == 5;
	}

	public final boolean isSpecial(int col, int row) {
		int type = getForeType(col, row);
		return type == 4 || type == 5;
	}

	/**
	 * Returns 0 outside the foreground grid, unlike the background lookups, which return 10.
	 */
	public final int getForeType(int col, int row) {
		byte[][] collision = fgRuns;
		if (col < 0 || col >= fgCols || row < 0 || row >= fgRows) {
			return 0;
		}
		byte[] rowData = collision[row];
		if (rowData[0] == 0) {
			return 0;
		}
		if (rowData[0] == 1) {
			return rowData[col + 1];
		}
		int sum = 0;
		int offset = 2;
		do {
			sum += rowData[offset + 1];
			if (rowData[offset + 1] < 0) {
				sum += 256;
			}
			offset += 2;
		} while (sum < col + 1);
		return rowData[offset - 2];
	}

	/**
	 * Division truncates toward zero, so negative positions off a tile edge are moved one column
	 * down. Example: -5 with 16-pixel tiles gives -1.
	 */
	public final int toTileX(int px) {
		int col = px / fgTileW;
		if (px < 0 && px % fgTileW != 0) {
			col--;
		}
		return col;
	}

	public final int toTileXEnd(int px) {
		// Steps back one pixel so an exclusive right edge maps to the last tile it covers; for
		// example 32 with 16-pixel tiles gives 1.
		return --px / fgTileW;
	}

	public final int toTileY(int py) {
		return py / fgTileH;
	}

	public final int toTileYEnd(int py) {
		return --py / fgTileH;
	}

	public final boolean isSameStage(int tileId, int stageId) {
		return tileSetId == tileId && this.stageId == stageId;
	}

	/**
	 * The background must load first, because loadFgTiles sizes its value grid from the
	 * background's pixel size and cell size.
	 */
	public final void loadStage(int stageId, int tileSetId, int layerType) {
		this.tileSetId = tileSetId;
		this.stageId = stageId;
		loadBgTiles(tileSetId);
		if (layerType == 2) {
			loadFgTiles(stageId);
		}
		layerMode = layerType;
		createScrollBuffer(viewWidth, viewHeight);
	}

	private final void loadBgTiles(int tileId) {
		InputStream is = null;
		try {
			int fileId = tileId / 10;
			int entryId = tileId % 10;
			is = ResourceLoader.openStream(
					"/res/backtile" + fileId + ".bin", entryId);
			// A nonzero leading byte ends the load with the previous layer's fields left
			// unchanged.
			if (ResourceLoader.readByte(is) != 0) {
				return;
			}
			byte imgId = ResourceLoader.readByte(is);
			bgCols = ResourceLoader.readShort(is);
			bgRows = ResourceLoader.readShort(is);
			tileWidth = ResourceLoader.readByte(is);
			tileHeight = ResourceLoader.readByte(is);
			bgTiles = new byte[bgCols * bgRows];
			new java.io.DataInputStream(is).readFully(bgTiles);
			bgPixelWidth = tileWidth * bgCols;
			bgPixelHeight = tileHeight * bgRows;
			// Example: image id 23 loads the main sheet from backpng2.bin entry 0 and the
			// alternate sheet from entry 3.
			int pngFile = imgId / 10;
			int pngEntry = imgId % 10;
			if (bgSheetCache == null || bgSheetIndex != pngFile) {
				// Drops the old sheet first so it need not stay reachable while the new one loads.
				bgSheetCache = null;
				bgSheetCache = ResourceLoader.loadImage(
						"/res/backpng" + pngFile + ".bin", 0);
				bgSheetIndex = pngFile;
			}
			bgImage = bgSheetCache;
			bgSheetCols = bgImage.getWidth() / tileWidth;
			if (bgAltCache == null || bgAltKey != imgId) {
				bgAltCache = null;
				bgAltCache = ResourceLoader.loadImage(
						"/res/backpng" + pngFile + ".bin", pngEntry);
				bgAltKey = imgId;
			}
			bgImageAlt = bgAltCache;
			cellWidth = ResourceLoader.readByte(is);
			cellHeight = ResourceLoader.readByte(is);
			int totalCols = bgPixelWidth / cellWidth;
			// The value grid has one row per cell row of the map's pixel height, e.g. 320 pixels
			// with 8-pixel cells gives 40 rows.
			int totalRows = bgPixelHeight / cellHeight;
			bgRuns = new byte[totalRows][];
			for (int r = 0; r < totalRows; r++) {
				byte mode = ResourceLoader.readByte(is);
				int runLen;
				if (mode == 0) {
					bgRuns[r] = new byte[1];
					bgRuns[r][0] = 0;
				} else {
					if (mode == 1) {
						bgRuns[r] = new byte[totalCols + 1];
						new java.io.DataInputStream(is).readFully(bgRuns[r], 1, totalCols);
						bgRuns[r][0] = 1;
					} else {
						runLen = ResourceLoader.readByte(is);
						if (runLen < 0) {
							runLen += 256;
						}
						// Two header bytes plus one (value, length) pair per run; 3 runs make an
						// 8-byte row.
						bgRuns[r] = new byte[runLen + 1 << 1];
						new java.io.DataInputStream(is).readFully(bgRuns[r], 2, runLen << 1);
						bgRuns[r][0] = 2;
					}
				}
			}
		} catch (Exception e) {
			return;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private final void loadFgTiles(int stageId) {
		InputStream is = null;
		try {
			int fileId = stageId / 10;
			int entryId = stageId % 10;
			is = ResourceLoader.openStream(
					"/res/foretile" + fileId + ".bin", entryId);
			if (ResourceLoader.readByte(is) != 0) {
				return;
			}
			byte imgId = ResourceLoader.readByte(is);
			fgCols = ResourceLoader.readShort(is);
			fgRows = ResourceLoader.readShort(is);
			fgTileW = ResourceLoader.readByte(is);
			fgTileH = ResourceLoader.readByte(is);
			fgTiles = new byte[fgCols * fgRows];
			new java.io.DataInputStream(is).readFully(fgTiles);
			int pngFile = imgId / 10;
			int pngEntry = imgId % 10;
			if (fgSheetCache == null || fgSheetIndex != pngFile) {
				fgSheetCache = null;
				fgSheetCache = ResourceLoader.loadImage(
						"/res/forepng" + pngFile + ".bin", 0);
				fgSheetIndex = pngFile;
			}
			fgImage = fgSheetCache;
			fgSheetCols = fgImage.getWidth() / fgTileW;
			if (fgAltCache == null || fgSheetKey != imgId) {
				fgAltCache = null;
				fgAltCache = ResourceLoader.loadImage(
						"/res/forepng" + pngFile + ".bin", pngEntry);
				fgSheetKey = imgId;
			}
			fgImageAlt = fgAltCache;
			// The foreground's own cell size bytes are skipped; the background cell size and pixel
			// size are reused, so both value grids share one layout.
			ResourceLoader.readByte(is);
			ResourceLoader.readByte(is);
			int totalCols = bgPixelWidth / cellWidth;
			int totalRows = bgPixelHeight / cellHeight;
			fgRuns = new byte[totalRows][];
			for (int r = 0; r < totalRows; r++) {
				byte mode = ResourceLoader.readByte(is);
				int runLen;
				if (mode == 0) {
					fgRuns[r] = new byte[1];
					fgRuns[r][0] = 0;
				} else {
					if (mode == 1) {
						fgRuns[r] = new byte[totalCols + 1];
						new java.io.DataInputStream(is).readFully(fgRuns[r], 1, totalCols);
						fgRuns[r][0] = 1;
					} else {
						runLen = ResourceLoader.readByte(is);
						if (runLen < 0) {
							runLen += 256;
						}
						fgRuns[r] = new byte[runLen + 1 << 1];
						new java.io.DataInputStream(is).readFully(fgRuns[r], 2, runLen << 1);
						fgRuns[r][0] = 2;
					}
				}
			}
		} catch (Exception e) {
			return;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
