/*
 * Renders a tile map through a wrapping off-screen cache image that is one or two tiles larger
 * than the view, and answers per-position flag lookups from run-length block rows. load reads the
 * map and creates the cache, so it must run before draw. After that, moveTo or setPosition moves
 * the view, and draw repaints only the newly exposed tile strips, then copies the cache to the
 * screen in up to four pieces. Cells with flag 3 are repainted on every draw over a scrolling
 * background. Images and scroll state are static and shared by all instances.
 */
package com.obvilio.engine;

import com.obvilio.game.MenuScreen;
import com.obvilio.util.ByteReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	public int viewWidth;
	public int viewHeight;
	public int viewX;
	public int viewY;
	/**
	 * One byte array per block row; element 0 is the row mode set by load: 0 means all zero, 1
	 * means one flag per block from element 1, and 2 means flag/run-length pairs from element 2.
	 */
	private byte[][] blockRuns;
	public int blockWidth;
	public int blockHeight;
	private int columns;
	private int rows;
	public int tileWidth;
	public int tileHeight;
	private static Image tileSheet;
	private static Image backgroundImage;
	private int tileSheetColumns;
	private byte[] tileIndices;
	int scrollDelta;
	/**
	 * Tile-aligned world bounds of what the cache image holds; cacheLeft -1 forces a full repaint.
	 */
	private int cacheLeft;
	private int cacheTop;
	private int cacheRight;
	private int cacheBottom;
	private static Image cacheImage;
	private static Graphics cacheGraphics;
	private static boolean scrolling;
	/**
	 * Background offset in pixels; velocity and acceleration are fixed point with 10 fractional
	 * bits.
	 */
	private static int scrollPosition;
	private static int scrollVelocity;
	private static int scrollAcceleration;
	private static int maxScrollVelocity = 4096;

	public TileMap(int vw, int vh) {
		viewWidth = vw;
		viewHeight = vh;
	}

	public final void setPosition(int x, int y) {
		viewX = x;
		viewY = y;
	}

	public final void moveTo(int vx, int vy) {
		// Only moveTo records horizontal movement, which drawScrollingLayer uses to shift the
		// background; setPosition leaves scrollDelta unchanged.
		scrollDelta = (vx - viewX);
		viewX = vx;
		viewY = vy;
	}

	public final void resetCache() {
		cacheLeft = -1;
		cacheTop = -1;
		scrolling = false;
	}

	public final int getPixelWidth() {
		return tileWidth * columns;
	}

	public final int getPixelHeight() {
		return tileHeight * rows;
	}

	public final void draw(Graphics g) throws Exception {
		drawScrolledCache(g, viewX, viewY, viewWidth, viewHeight);
	}

	/**
	 * Positions on or beyond the map edge, including 0, return 10.
	 */
	public final int getTileFlags(int x, int y) {
		int res = 0;
		if ((x <= 0) || (x >= getPixelWidth()))
			return 10;
		if ((y <= 0) || (y >= getPixelHeight()))
			return 10;
		int blockX = x / blockWidth;
		int blockY = y / blockHeight;
		if (blockY >= blockRuns.length)
			return res;
		if (blockRuns[blockY][0] == 0)
			return res;
		if (blockRuns[blockY][0] == 1)
			return blockRuns[blockY][1 + blockX];
		// Row is stored as (flag, run length) pairs; walk runs until blockX is covered
		int runIndex = 0;
		int index = 2;
		do {
			int len = blockRuns[blockY][(index + 1)];
			if (blockRuns[blockY][(index + 1)] < 0)
				len += 256;
			runIndex += len;
			index += 2;
		} while (runIndex < blockX + 1);

		// The loop exits with index two past the pair that reached blockX. Example: pairs
		// (5,3),(0,4) with blockX 4: runIndex goes 3 then 7, index ends at 6, so the flag at
		// element 4, which is 0, is returned.
		index -= 2;
		res = blockRuns[blockY][index];

		return res;
	}

	protected final int getTileIndex(int x, int y) throws Exception {
		int offset = 0;
		// Coordinates wrap by the map's pixel size, and tiles are stored row-major as unsigned
		// bytes. Example: with tileWidth 16 and 10 columns, x 170 wraps to 10, which is column 0.
		x %= tileWidth * columns;
		y %= tileHeight * rows;
		offset = y / tileHeight * columns + x / tileWidth;
		int index = tileIndices[offset];
		if (tileIndices[offset] < 0) {
			index += 256;
		}
		if (index < 0) {
			throw new Exception("getFKTile() : error index");
		}

		return index;
	}

	private void ensureCacheImage(int vw, int vh) {
		// At level 6 the cache is rebuilt on every load; otherwise it is created once and kept
		// across maps.
		if ((cacheImage == null) || (MenuScreen.getLevel() == 6)) {
			int w, h;
			// Width is the view rounded up to a tile multiple plus one tile, so a partly visible
			// tile at each edge fits: vw 176 with 16-pixel tiles gives 192, and vw 180 gives 208.
			if (vw % tileWidth == 0)
				w = vw + tileWidth;
			else
				w = vw - vw % tileWidth + tileWidth * 2;
			if (vh % tileHeight == 0)
				h = viewHeight + tileHeight;
			else
				h = vh - vh % tileHeight + tileHeight * 2;
			cacheImage = Image.createImage(w, h);
			cacheGraphics = cacheImage.getGraphics();
			if(MenuScreen.getLevel()<=5)
				backgroundImage = ByteReader.loadImage("/res/bpng.bin",1);
			else
				backgroundImage = ByteReader.loadImage("/res/bpng.bin",0);
			if (MenuScreen.getLevel() == 0) {
				cacheGraphics.setColor(0);
				cacheGraphics.fillRect(0, 0, 208, 208);
			}
			// A new cache holds nothing, so the next draw repaints it fully.
			resetCache();
		}
	}

	public static final void startScrolling(boolean slowestStart) {
		scrolling = true;
		maxScrollVelocity = (maxScrollVelocity);
		scrollPosition = 0;
		// Velocity 4096 moves 4 pixels per draw; a slow start adds 100 per draw and hits the cap
		// after 41 draws.
		if (slowestStart) {
			scrollVelocity = 0;
			scrollAcceleration = 100;
		} else {
			scrollVelocity = maxScrollVelocity;
			scrollAcceleration = 0;
		}
	}

	protected final void drawScrollingLayer(Graphics g, int tx1, int ty1,
			int tx2, int ty2, int cw, int ch) {
		int tx = 0;
		int ty = 0;
		int index = 0;
		int bty = 0;
		int bw = backgroundImage.getWidth();
		int bh = backgroundImage.getHeight();

		// Advances the background by the whole-pixel part of the velocity and subtracts the last
		// horizontal view movement.
		if (scrolling) {
			int offset = scrollVelocity >> 10;
			scrollPosition += offset;
			if (scrollDelta > 0) {
				scrollPosition -= scrollDelta;
			} else if (scrollDelta < 0) {
				scrollPosition -= scrollDelta;
			}
			scrollVelocity += scrollAcceleration;
			if (scrollVelocity > maxScrollVelocity) {
				scrollVelocity = maxScrollVelocity;
			}
		}

		// Cache coordinates wrap modulo the cache size; btx and bty choose which part of the
		// background a cell shows.
		ty = ty1 % ch;
		for (int ay1 = ty1; ay1 <= ty2; ay1 += tileHeight) {
			tx = tx1 % cw;
			int btx = tx1 % bw;
			boolean isbg = false;

			for (int x = tx1; x <= tx2; x += tileWidth) {
				if (getTileFlags(x, ay1) == 3) {
					isbg = true;
					g.setClip(tx, ty, tileWidth, tileHeight);
					// Draws the background shifted by the scroll offset and clipped to this cell.
					// If its right edge falls inside the cell, tw is that edge's distance and a
					// second copy fills the rest.
					g.drawImage(backgroundImage, tx - (scrollPosition + btx)
							% bw, ty - bty * tileHeight, Graphics.LEFT
							| Graphics.TOP);

					int tw = bw - (scrollPosition + btx) % bw;
					if (tw < tileWidth) {
						g.drawImage(backgroundImage, tx + tw, ty - bty
								* tileHeight, Graphics.LEFT | Graphics.TOP);
					}
					try {
						index = getTileIndex(x, ay1);
					} catch (Exception err) {
						err.printStackTrace();
					}
					// The cell's tile is then drawn on top of the background.
					if (index != -1) {
						g.drawImage(tileSheet, tx - index % tileSheetColumns
								* tileWidth, ty - index / tileSheetColumns
								* tileHeight, Graphics.LEFT | Graphics.TOP);
					}
				}
				btx += tileWidth;
				if (btx >= bw) {
					btx = 0;
				}
				tx += tileWidth;
				if (tx >= cw) {
					tx = 0;
				}
			}

			// bty counts consecutive rows that contain a background cell, stepping through the
			// background's rows and wrapping; a row without one restarts it at 0.
			if (isbg) {
				bty++;
				if (bty >= bh / tileHeight) {
					bty = 0;
				}
			} else {
				bty = 0;
			}

			ty += tileHeight;
			if (ty >= ch)
				ty = 0;
		}
	}

	protected final void drawTileLayer(Graphics g, int ax1, int ay1, int ax2,
			int ay2, int cw, int ch) throws Exception {
		int index = 0;
		int ty = ay1 % ch;

		for (int aty = ay1; aty <= ay2; aty += tileHeight) {
			int tx = ax1 % cw;
			for (int atx = ax1; atx <= ax2; atx += tileWidth) {
				int b;
				try {
					index = getTileIndex(atx, aty);
					b = getTileFlags(atx, aty);
				} catch (Exception err) {
					err.printStackTrace();
					continue;
				}
				// Flag-3 cells are left to drawScrollingLayer. The sheet is offset so the indexed
				// tile lands in the clipped cell: with 10 sheet columns and 16-pixel tiles, index
				// 13 is drawn at tx - 48, ty - 16.
				if ((index != -1) && (b != 3)) {
					g.setClip(tx, ty, tileWidth, tileHeight);
					g.drawImage(tileSheet, tx - index % tileSheetColumns
							* tileWidth, ty - index / tileSheetColumns
							* tileHeight, Graphics.LEFT | Graphics.TOP);
				}
				tx += tileWidth;
				if (tx >= cw)
					tx = 0;
			}
			ty += tileHeight;
			if (ty >= ch)
				ty = 0;
		}
	}

	protected final void drawCachedImage(Graphics g, int x, int y, int w,
			int h, int dx, int dy) {
		g.setClip(dx, dy, w, h);
		g.drawImage(cacheImage, dx - x, dy - y, Graphics.LEFT | Graphics.TOP);
	}

	protected final void drawScrolledCache(Graphics g, int x, int y, int w,
			int h) throws Exception {
		int cw = cacheImage.getWidth();
		int ch = cacheImage.getHeight();
		cacheGraphics.setColor(16777215);
		int ax1 = x - x % tileWidth;
		int ay1 = y - y % tileHeight;
		// ax2 and ay2 are the last tile-aligned positions that still fit in the cache.
		int ax2 = x + cw - tileWidth - (x + cw - tileWidth) % tileWidth;
		int ay2 = y + ch - tileHeight - (y + ch - tileHeight) % tileHeight;
		if (cacheLeft < 0) {
			drawTileLayer(cacheGraphics, ax1, ay1, ax2, ay2, cw, ch);
			cacheLeft = ax1;
			cacheTop = ay1;
			cacheRight = ax2;
			cacheBottom = ay2;
		}

		int rx1;
		int ry1;
		int rx2;
		int ry2;
		// Only the strip newly exposed on one side is painted: with cacheLeft 0, cacheRight 176
		// and ax1 16, the single column at 192 is drawn. If both axes moved, only columns are
		// drawn now; the rows follow on the next draw, since cacheTop still differs.
		if (cacheLeft != ax1) {
			if (cacheLeft < ax1) {
				rx1 = cacheRight + tileWidth;
				rx2 = ax2;
			} else {
				rx1 = ax1;
				rx2 = cacheLeft - tileWidth;
			}
			ry1 = ay1;
			ry2 = ay2;
			drawTileLayer(cacheGraphics, rx1, ry1, rx2, ry2, cw, ch);
			cacheLeft = ax1;
			cacheRight = ax2;
		} else if (cacheTop != ay1) {
			if (cacheTop < ay1) {
				ry1 = cacheBottom + tileHeight;
				ry2 = ay2;
			} else {
				ry1 = ay1;
				ry2 = cacheTop - tileHeight;
			}
			rx1 = ax1;
			rx2 = ax2;
			drawTileLayer(cacheGraphics, rx1, ry1, rx2, ry2, cw, ch);
			cacheTop = ay1;
			cacheBottom = ay2;
		}
		// Runs on every draw, unlike the strip repaint, so background cells keep moving even when
		// the view is still.
		drawScrollingLayer(cacheGraphics, ax1, ay1, ax2, ay2, cw, ch);

		// The cache wraps around, so the visible area may span up to four pieces
		int x1 = x % cw;
		int y1 = y % ch;
		int x2 = (x + w) % cw;
		int y2 = (y + h) % ch;
		// x2 <= x1 means the view wraps past the cache's right edge. Example: cw 192, x 180 and w
		// 176 give x1 180 and x2 164, so a 12-pixel piece from cache x 180 is drawn at screen 0
		// and a 164-pixel piece from cache x 0 at screen 12.
		if (x2 > x1) {
			if (y2 > y1) {
				drawCachedImage(g, x1, y1, w, h, 0, 0);
			} else {
				drawCachedImage(g, x1, y1, w, h - y2, 0, 0);
				drawCachedImage(g, x1, 0, w, y2, 0, h - y2);
			}
		} else {
			if (y2 > y1) {
				drawCachedImage(g, x1, y1, w - x2, h, 0, 0);
				drawCachedImage(g, 0, y1, x2, h, w - x2, 0);
			} else {
				drawCachedImage(g, x1, y1, w - x2, h - y2, 0, 0);
				drawCachedImage(g, x1, 0, w - x2, y2, 0, h - y2);
				drawCachedImage(g, 0, y1, x2, h - y2, w - x2, 0);
				drawCachedImage(g, 0, 0, x2, y2, w - x2, h - y2);
			}
		}
		// Resets the clip to the view so later drawing is not limited to the last piece.
		g.setClip(0, 0, w, h);
	}

	/**
	 * Also nulls the static tileSheet, so the next load reloads it; the cache and background
	 * images are kept.
	 */
	public final void release() {
		for (int i = 0; i < blockRuns.length; i++) {
			blockRuns[i] = null;
		}
		blockRuns = null;
		tileIndices = null;
		tileSheet = null;

		System.gc();
	}

	public final void load(int mid, int vw, int vh) throws IOException {
		InputStream is;
		// A non-zero mode byte leaves the map unchanged.
		byte mode = ByteReader.readByte(is = ByteReader.openResource("/res/m.bin", mid));
		if (mode != 0) {
			is.close();
			return;
		}
		byte fid = ByteReader.readByte(is);

		columns = ByteReader.readShort(is);
		rows = ByteReader.readShort(is);

		tileWidth = ByteReader.readByte(is);
		tileHeight = ByteReader.readByte(is);
		tileIndices = new byte[columns * rows];
		new DataInputStream(is).readFully(tileIndices);
		// The sheet id is read for each map, but an already loaded sheet is reused until release.
		if (tileSheet == null) {
			tileSheet = ByteReader.loadImage("/res/fpng.bin", fid);
		}
		tileSheetColumns = (tileSheet.getWidth() / tileWidth);
		blockWidth = ByteReader.readByte(is);
		blockHeight = ByteReader.readByte(is);

		// by1 and by2 are the block columns and rows; for example, 40 columns of 16-pixel tiles
		// with 8-pixel blocks give by1 80.
		int by1 = tileWidth * columns / blockWidth;
		int by2 = tileHeight * rows / blockHeight;

		blockRuns = new byte[by2][];
		for (int y = 0; y < by2; y++) {
			byte mask = ByteReader.readByte(is);
			if (mask == 0) {
				blockRuns[y] = new byte[1];
				blockRuns[y][0] = 0;
			} else if (mask == 1) {
				blockRuns[y] = new byte[1 + by1];
				new DataInputStream(is).readFully(blockRuns[y], 1, by1);
				blockRuns[y][0] = 1;
			} else {
				int len = ByteReader.readByte(is);
				if (len < 0) {
					len += 256;
				}
				blockRuns[y] = new byte[2 + len * 2];
				new DataInputStream(is).readFully(blockRuns[y], 2, len * 2);
				blockRuns[y][0] = 2;
			}
		}
		is.close();
		ensureCacheImage(viewWidth, viewHeight);
	}
}
