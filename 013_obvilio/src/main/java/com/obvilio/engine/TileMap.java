/*
 * Loads a level's tile map, background image and collision cells from packed resources and draws a
 * scrolling view of them. loadLevel picks a background and reuses it when it is already held, then
 * readLevel fills the tile, attribute, animation and cell arrays, and buildRowIndex expands the
 * cell rows. ensureBuffer sizes a shared pixel buffer. On each frame, setScroll advances the
 * animation clock and paint draws a parallax background, an optional Sparks overlay and then the
 * tile layer through drawWindow, which renders only newly exposed tile rows and columns into the
 * wrapping buffer. getCellValue and drawMap read the expanded cell rows for lookups and for a
 * scaled overview map.
 */
package com.obvilio.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.game.GameMain;
import com.obvilio.game.Sparks;
import com.obvilio.util.AnimationData;
import com.obvilio.util.ResourceReader;

public final class TileMap
{
	public int viewWidth;
	public int viewHeight;
	public int scrollX, scrollY;
	/**
	 * Packed cell rows as read from the level file; element 0 of each row is its encoding type (0
	 * empty, 1 raw, otherwise run-length).
	 */
	private byte[][] rowData;
	public int cellWidth, cellHeight;
	public int columns, rows;
	private int tileWidth, tileHeight;
	private int sheetTilesPerRow;
	/**
	 * One byte per tile in row-major order; -1 (0xFF) marks an empty tile, and other negative
	 * bytes are read as 128-254.
	 */
	private byte[]	 tileIndices;
	/**
	 * Two flag bits per tile, four tiles per byte, with the first tile in the top two bits; null
	 * when the level has none.
	 */
	private byte[]	 tileAttributes;
	/**
	 * Per-tile animation data or null: element 0 is the frame duration in ticks, and elements from
	 * 1 on are the alternate frames.
	 */
	private byte[][] cellOverrides;
	/**
	 * Holds the map tile indexes of animated tiles that fell inside a rendered region;
	 * renderCached redraws every key on each call.
	 */
	CellCache	 cache;
	/**
	 * Animation clock, advanced once per setScroll and zeroed by reset.
	 */
	int			 animTick;
	/**
	 * Expanded cell rows built by buildRowIndex: element 0 keeps the row type and cell i sits at
	 * index i+1.
	 */
	public byte[][ ] cellTypes;
	public static Image	 tileImage;
	public static AnimationData pixelSheet;
	/**
	 * Background scroll offsets computed by paint and limited by clampOffset.
	 */
	int offsetX,offsetY;
	/**
	 * Map-pixel bounds of the tile-aligned region currently held in pixelBuffer; a negative
	 * cacheLeft means nothing is held.
	 */
	private int cacheLeft, cacheTop, cacheRight, cacheBottom;
	/**
	 * Background kind whose image is in tileImage, shared by all instances; -1 before the first
	 * load.
	 */
	private static int						 loadedKind = -1;
	private static int						 kind;
	/**
	 * Wrapping pixel buffer shared by all instances, allocated once and sized from the tile size
	 * of the first level loaded.
	 */
	private static int[ ]					   pixelBuffer;
	private static int						 bufferWidth, bufferHeight;
	private Sparks ninjaGirl;

	public TileMap(int w, int h, int depth)
	{
		viewWidth  = w;
		viewHeight = h;
		cache	  = new CellCache(100);
	}

	public final void setScroll(int x, int y)
	{
		scrollX = x;
		scrollY = y;
		// getAnimatedTile derives frames from this counter, so animations step once per setScroll
		// call, not once per paint.
		animTick++;
	}

	public final void reset()
	{
		// A negative cacheLeft makes the next drawWindow clear the cache and render the whole
		// buffer instead of only the edges that scrolled in.
		cacheLeft = -1;
		cacheTop  = -1;
		animTick  = 0;
	}

	public final int getMapPixelWidth()
	{
		return tileWidth * columns;
	}

	public final int getMapPixelHeight()
	{
		return tileHeight * rows;
	}

	public final void paint(Graphics g)
	{
		
		// Fixed 240 by 270 clip for the background; drawWindow later sets its own clip to the view
		// size.
		g.setClip(0,0,240,270);

		// The background scrolls in proportion to the map, spread over twice the image width minus
		// the view. A 240-wide image, a 240 view and a 960-wide map give (480-240)*480/960 = 120
		// at scrollX 480.
		offsetX = (( tileImage.getWidth()*2-viewWidth)*scrollX)/getMapPixelWidth();
        offsetY = ((tileImage.getHeight()-viewHeight)*scrollY)/getMapPixelHeight();
        

        // Drawing order puts the background first, then the overlay, then the tile layer on top.
        // The second background copy starts where the first ends, at width - offsetX, using the
        // transform in TileSetFactory.TRANSFORMS[0][1].
        clampOffset();
        //draw background
        g.drawImage( tileImage,- offsetX, - offsetY, 0);
        //draw transformed copy to the right
        g.drawRegion(
        	tileImage,
        	0,
        	0,
        	tileImage.getWidth(),
        	tileImage.getHeight(),
        	TileSetFactory.TRANSFORMS[0][1],
        	tileImage.getWidth()-offsetX,
        	- offsetY, 0
        );
		
		// draw overlay
		 drawOverlay(g);
		
		//draw tile layer
		 drawWindow(g, scrollX, scrollY,viewWidth, viewHeight,0,0);
	}
	/**
	 * Limits offsetX to 0..2*imageWidth-viewWidth and offsetY to 0..imageHeight-viewHeight,
	 * written as negated max/min pairs. With a limit of 240, an offset of 300 becomes 240 and -5
	 * becomes 0.
	 */
	private void clampOffset(){
		offsetX = -  Math.max(viewWidth - ( tileImage.getWidth()*2) , -offsetX);
		 offsetX = -  Math.min(0 , -offsetX);
		 offsetY = -  Math.max(viewHeight - tileImage.getHeight() ,-offsetY);
		 offsetY = -  Math.min(0 , -offsetY);
	}
	

	public final int getCell(int x, int y)
	{
		return getCellValue(x, y);
	}

	/**
	 * Wraps the pixel position by the map's pixel size and takes the tile's row-major index. Byte
	 * -1 stays -1 as the empty marker, while other negative bytes are made unsigned, so -2 becomes
	 * 254.
	 */
	protected final int getTileIndex(int x, int y)
	{
		int index = 0, ty = 0, tx = 0;

		tx = x % (tileWidth * columns);
		index = (ty = y % (tileHeight * rows)) / tileHeight * columns
			   + tx / tileWidth;
		int id = tileIndices[index];

		if (tileIndices[index] < -1)
			id += 256;

		return id;
	}

	/**
	 * Returns the tile's two flag bits shifted into bits 15 and 14; higher bits may also be set,
	 * and blitTile tests only those two. Tile index 5 uses byte 1 with shift (5%4)*2+8 = 10, which
	 * moves bits 5 and 4 of that byte up to 15 and 14.
	 */
	protected final int getTileAttr(int x, int y)
	{
		int index = 0, ty = 0, tx = 0;
		byte data;
		int	 result;
		tx	  = x % (tileWidth * columns);
		index = (ty = y % (tileHeight * rows)) / tileHeight * columns
			   + tx / tileWidth;
		if (tileAttributes == null)
			return 0;
		result = (data = tileAttributes[index / 4]) << ((index % 4) * 2 + 8);
		return result;
	}

	/**
	 * Sizes the buffer to cover the view plus a spare tile, rounded up to tile multiples. With
	 * 16-pixel tiles, a 240 view gives 256 and a 250 view gives 240+32 = 272. Does nothing once
	 * allocated, and calls reset so the next drawWindow fills the buffer completely.
	 */
	private void ensureBuffer(int vw, int vh)
	{
		if (pixelBuffer != null)
			return;

		int bw, bh;
		bw		  = (vw % tileWidth == 0)
				 ? vw + tileWidth
				 : vw - vw % tileWidth + 2 * tileWidth;
		bh		  = (vh % tileHeight == 0)
				 ? vh + tileHeight
				 : vh - vh % tileHeight + 2 * tileHeight;
		pixelBuffer = new int[bw * bh];
		bufferWidth = bw;
		bufferHeight = bh;
		reset();
	}

	/**
	 * Fills the tiles from x1..x2 and y1..y2 inclusive, one tile per step, at positions wrapped
	 * into the bw by bh buffer. Animated tiles are only recorded in the cache for renderCached to
	 * draw. Empty tiles are filled with 0, which drawRGB with alpha treats as transparent.
	 */
	protected final void renderRegion(int[ ] data, int x1, int y1, int x2, int y2, int bw, int bh) {
	    int bufferY = y1 % bh;
	    for (int cellY = y1; cellY <= y2; cellY += tileHeight) {
	        int bufferX = x1 % bw;
	        for (int cellX = x1; cellX <= x2; cellX += tileWidth) {
	            if (!this.isCellEmpty(cellX, cellY)) {
	                this.markCellDirty(cellX, cellY);
	            } else {
	                int tileId=-1;
					try {
						tileId = this.getTileIndex(cellX, cellY);
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
	                if( tileId == -1){
	                	for (int py = bufferY; py < (bufferY + tileHeight); py++) {
				        		for (int px = bufferX; px < (bufferX + tileWidth); px++) {
				        			data[( py * bufferWidth + px)] = 0;//transparent
				        		}
	                	}
	                } else {
	                	int attr = this.getTileAttr(cellX, cellY);
	                	this.blitTile(data, bw, bufferX, bufferY, tileId, attr);
	                }
	            }
	            // bw is a tile multiple and x1 is tile-aligned, so positions stay aligned. With bw
	            // 256 and 16-pixel tiles, x1 480 starts at 224, then goes to 240, then wraps to 0.
	            if ((bufferX += tileWidth) >= bw) {
	                bufferX = 0;
	            }
	        }
	        if ((bufferY += tileHeight) >= bh) {
	            bufferY = 0;
	        }
	    }
	}

/**
 * Copies one tile from the pixel sheet into the buffer, turning each palette index into a colour
 * from palettes[baseOffset]. sourceY holds the source column and type holds the source row. With 8
 * tiles per sheet row and 16-pixel tiles, tileId 19 reads from column 48, row 32.
 */
private void blitTile(int[] data, int bw, int bufferX, int bufferY, int tileId, int attr) {
    int tileFlipMode = 0;
    
    // Attribute bit 15 selects mirrored columns and bit 14 mirrored rows, through the 8192 and
    // 16384 flags tested below.
    if ((attr & 32768) != 0) {
        tileFlipMode = 8192;
    }

    if ((attr & 16384) != 0) {
        tileFlipMode |= 16384;
    }

    int newTileId = 0;
    int sourceY = tileId % sheetTilesPerRow * tileWidth;
    int type = tileId / sheetTilesPerRow * tileHeight;
    if (tileFlipMode == 0) {
        int py = 0;

        for (; py < tileHeight; py++) {
            for (int px = 0; px < tileWidth; px++) {
                newTileId = pixelSheet.pixelRows[type + py][sourceY + px];
                // Pixel bytes are palette indexes, made unsigned to reach entries 128-255.
                if (newTileId < 0) {
                    newTileId += 256;
                }

                data[bufferX + (bufferY + py) * bw + px] = pixelSheet.palettes[pixelSheet.baseOffset][newTileId];
            }
        }

    } else {
        int dy = 1, dx = 1, sx = 0, sy = 0;
        // Starting at the tile's last row and stepping back flips the tile vertically; the 8192
        // flag does the same for columns, which flips it horizontally.
        if ((tileFlipMode & 16384) != 0) {
            sx = tileHeight - 1;
            dx = -1;
        }

        if ((tileFlipMode & 8192) != 0) {
            sy = tileWidth - 1;
            dy = -1;
        }

        int py = 0;

        for (; py < tileHeight; py++) {
            for (int px = 0; px < tileWidth; px++) {
                newTileId = pixelSheet.pixelRows[type + py * dx + sx][sourceY + px * dy + sy];
                if (newTileId < 0) {
                    newTileId += 256;
                }

                data[bufferX + (bufferY + py) * bw + px] = pixelSheet.palettes[pixelSheet.baseOffset][newTileId];
            }
        }

    }
}
	/**
	 * Uses the unwrapped row-major tile index as both key and value, so each animated tile is
	 * stored once no matter how often its region is rendered.
	 */
	private void markCellDirty(int x, int y)
	{
		cache.put(
			new Integer( y / tileHeight * columns + x / tileWidth),
			new Integer (y / tileHeight * columns + x / tileWidth)
		);
		
	}

	/**
	 * Passes the same tile index key to CellCache.touch for an animated tile.
	 */
	private void markCellVisible(int x, int y) {
	    this.cache.touch(new Integer(y / this.tileHeight * this.columns + x / this.tileWidth));
	}

	private void clearCache()
	{
		cache.clear();
	}

	/**
	 * drawWindow calls this on the strip that just left the buffer; only the animated tiles in
	 * that strip are passed to the cache.
	 */
	protected final void markRegionVisible(int x1, int y1, int x2, int y2)
	{
		for (int cellY = y1; cellY <= y2; cellY += tileHeight)
		{
			for (int cellX = x1; cellX <= x2; cellX += tileWidth)
			{
				if (!isCellEmpty(cellX, cellY))
					markCellVisible(cellX, cellY);
			}
		}
	}

	/**
	 * True when the tile has no animation data, including when the level has none at all;
	 * renderRegion draws such tiles directly.
	 */
	private boolean isCellEmpty(int x, int y)
	{
		int index = 0, ty = 0, tx = 0;

		tx = x % (tileWidth * columns);
		index = (ty = y % (tileHeight * rows)) / tileHeight * columns
			   + tx / tileWidth;

		if (cellOverrides == null)
		{
			if(cellOverrides == null)
				return true;
			return false;
		}	

		if (cellOverrides[index] == null)
			return true;

		return false;
	}

	/**
	 * Picks the current frame from animTick. Slot 0 holds the duration, so frame 0 shows the base
	 * tile from tileIndices. With {4, 10, 11}, ticks 0-3 show the base tile, 4-7 show tile 10,
	 * 8-11 show tile 11, and tick 12 starts over. Returns -1 for a tile without animation data.
	 */
	private int getAnimatedTile(int x, int y)
	{
		int tileId	  = 0;
		int c		   = 0,
		cx			 = 0,
		cy			 = 0,
		index		  = 0;
		byte[ ] aTiles = null;
		cx			 = x % (tileWidth * columns);
		index		  = (cy = y % (tileHeight * rows)) / tileHeight * columns
			   + cx / tileWidth;

		if (cellOverrides[index] != null)
		{
			aTiles			= cellOverrides[index];
			c				 = aTiles.length;
			byte	aSpeed	= aTiles[0];
			int frameIndex = (animTick / aSpeed) % c;

			if (frameIndex == 0)
				tileId = tileIndices[index];
			else
				tileId = aTiles[frameIndex];
		}
		else
		{
			tileId = -1;
		}

		if (tileId < -1)
			tileId += 256;

		return tileId;
	}

	/**
	 * Redraws every cached animated tile with its current frame on each call, because those tiles
	 * change without scrolling. Each key is turned back into pixel coordinates: with 60 columns,
	 * key 125 is column 5, row 2.
	 */
	protected final void renderCached(int[ ] buf, int bw, int bh)
	{
		Enumeration k			= cache.keys();
		Integer	 index		= null;
		int		 tileId	= 0;
		int		 ty = 0, tx = 0, pxMapped = 0, pyMapped = 0;

		while (k.hasMoreElements())
		{
			ty = (index = (Integer)k.nextElement()).intValue();
			tx = ty % columns;
			ty = ty / columns;
			tx = tx * tileWidth;
			ty = ty * tileHeight;
			pxMapped  = tx % bw;
			pyMapped  = ty % bh;

			if ((tileId = getAnimatedTile(tx, ty)) != -1)
				blitTile(buf, bw, pxMapped, pyMapped, tileId, getTileAttr(tx, ty));
		}
	}

	/**
	 * Draws a w by h block starting at px1, py1 in the buffer. processAlpha is on, so the zero
	 * pixels left by empty tiles show what is beneath.
	 */
	protected final void drawBuffer(Graphics g, int px1, int py1, int w, int h,
									int px2, int py2)
	{
	
		g.drawRGB(pixelBuffer,
		(px1 + bufferWidth * py1),
		 bufferWidth, px2, py2, w, h, true);
	}

	/**
	 * Keeps the buffer holding the tile-aligned region from the view's top-left tile to the last
	 * tile that fits, then copies the view out of it. With 16-pixel tiles, a 256 buffer and x 100,
	 * left is 96 and right is 336, exactly 16 columns.
	 */
	protected final void drawWindow(Graphics g, int x, int y, int w, int h,
									int destX, int destY)
	{
		int bw = bufferWidth;
		int bh = bufferHeight;
		int left   = x - x % tileWidth;
		int top	= y - y % tileHeight;
		int right  = x + bw - tileWidth - (x + bw - tileWidth) % tileWidth;
		int bottom = y + bh - tileHeight - (y + bh - tileHeight) % tileHeight;

		if (cacheLeft < 0)
		{
			// nothing cached yet: render the whole buffer
			clearCache();
			renderRegion(pixelBuffer, left, top, right, bottom, bw, bh);
			cacheLeft   = left;
			cacheTop	= top;
			cacheRight  = right;
			cacheBottom = bottom;
		}
		else
		{
			// render only the columns that scrolled in
			if (cacheLeft != left)
			{
				int fromX, toX;
				// Scrolling right renders the columns past the old right edge, and scrolling left
				// renders those before the old left edge. The new columns are drawn over the full
				// new height, and the columns that dropped out go to markRegionVisible.
				if (cacheLeft < left)
				{
					fromX = cacheRight + tileWidth;
					toX   = right;
					markRegionVisible(cacheLeft, cacheTop, left - tileWidth, cacheBottom);
				}
				else
				{
					fromX = left;
					toX   = cacheLeft - tileWidth;
					markRegionVisible(right + tileWidth, cacheTop, cacheRight, cacheBottom);
				}
				renderRegion(pixelBuffer, fromX, top, toX, bottom, bw, bh);
			}

			// render only the rows that scrolled in
			if (cacheTop != top)
			{
				int fromY, toY, oldFromY, oldToY;
				if (cacheTop < top)
				{
					fromY	= cacheBottom + tileHeight;
					toY	  = bottom;
					oldFromY = cacheTop;
					oldToY   = top - tileHeight;
				}
				else
				{
					fromY	= top;
					toY	  = cacheTop - tileHeight;
					oldFromY = bottom + tileHeight;
					oldToY   = cacheBottom;
				}

				// New rows are rendered only across the columns that were already in the buffer,
				// because the columns added above were already drawn at full height.
				if (cacheLeft < left)
				{
					markRegionVisible(left, oldFromY, cacheRight, oldToY);
					renderRegion(pixelBuffer, left, fromY, cacheRight, toY, bw, bh);
				}
				else if (cacheLeft > left)
				{
					markRegionVisible(cacheLeft, oldFromY, right, oldToY);
					renderRegion(pixelBuffer, cacheLeft, fromY, right, toY, bw, bh);
				}
				else
				{
					markRegionVisible(left, oldFromY, right, oldToY);
					renderRegion(pixelBuffer, left, fromY, right, toY, bw, bh);
				}
				cacheTop	= top;
				cacheBottom = bottom;
			}
			// The horizontal bounds are updated only after the row step, because that step needs
			// the old cacheLeft and cacheRight to tell which columns were already present.
			cacheLeft  = left;
			cacheRight = right;
		}

		// Runs on every call, so animated tiles show their current frame even when the view did
		// not move.
		renderCached(pixelBuffer, bw, bh);

		// the buffer wraps around, so it may take up to four pieces
		int srcX  = x % bw;
		int srcY  = y % bh;
		int wrapX = (x + w) % bw;
		int wrapY = (y + h) % bh;

		// When the view crosses the buffer's right or bottom edge, it is drawn in two or four
		// pieces. With bw 256, x 200, w 240 and no vertical wrap, srcX is 200 and wrapX is 184. So
		// 56 columns come from the right end and 184 from column 0, placed 56 pixels to the right.
		if (wrapX > srcX)
		{
			if (wrapY > srcY)
			{
				drawBuffer(g, srcX, srcY, w, h, destX, destY);
			}
			else
			{
				drawBuffer(g, srcX, srcY, w, h - wrapY, destX, destY);
				drawBuffer(g, srcX, 0, w, wrapY, 0 + destX, h - wrapY + destY);
			}
		}
		else if (wrapY > srcY)
		{
			drawBuffer(g, srcX, srcY, w - wrapX, h, destX, destY);
			drawBuffer(g, 0, srcY, wrapX, h, w - wrapX + destX, destY);
		}
		else
		{
			drawBuffer(g, srcX, srcY, w - wrapX, h - wrapY, destX, destY);
			drawBuffer(g, srcX, 0, w - wrapX, wrapY, 0 + destX, h - wrapY + destY);
			drawBuffer(g, 0, srcY, wrapX, h - wrapY, w - wrapX + destX, 0 + destY);
			drawBuffer(g, 0, 0, wrapX, wrapY, w - wrapX + destX, h - wrapY + destY);
		}
		// Leaves the clip at the view size for whatever is drawn next.
		g.setClip(0, 0, w, h);
	}

	
	/**
	 * Drops the level arrays and the cache, while the static tileImage, pixelSheet and pixelBuffer
	 * are kept for reuse. Only the constructor creates cache, so this instance cannot be drawn
	 * after this call.
	 */
	public final void release()
	{
		if (rowData != null)
		{
			for (int counter = 0; counter < rowData.length; counter++)
			{
				rowData[counter] = null;
			}
		}

		if (cellOverrides != null)
		{
			for (int counter = 0; counter < cellOverrides.length; counter++)
			{
				cellOverrides[counter] = null;
			}
		}

		rowData		 = null;
		tileIndices	 = null;
		tileAttributes = null;
		cellOverrides  = null;
		cache.clear();
		cache		   = null;

		System.gc();
	}

	/**
	 * Chooses a background kind from the level number and loads that background only if it differs
	 * from the one already held. It then reads the level data and makes sure the pixel buffer
	 * exists. Any exception is printed and swallowed, so a failed load leaves whatever state was
	 * reached.
	 */
	public final void loadLevel(final int levelIndex, int levelSubIndex,
							   final int screenWidth, Image tImage)
	{
		
		try
		{
			switch (levelIndex)
			{
				case	0:
				case	6:
				case	9:
				case	10:
				case	21:
					kind = 3;
					// The Sparks overlay is created only for these levels, and the field keeps its
					// value on later calls.
					ninjaGirl = Sparks.getInstance(this.viewWidth, this.viewHeight);
					break;
				case	11:
				case	12:
				case	1:
				case	2:
				case	3:
					// This test reads GameMain.levelIndex, not the levelIndex argument, to choose
					// kind -2.
					if(GameMain.levelIndex==11||GameMain.levelIndex==12){
						kind = -2;
					}
					else{
						kind = 2;
					}
					break;
				case	4:
				case	5:
				case	7:
				case	8:
					kind = 1;
					break;
				default:
					kind = 1;
					break;
			}
			
		
			// loadedKind is static, so consecutive levels of the same kind reuse the image already
			// loaded.
			if (kind != loadedKind || tileImage == null)
			{
				tileImage = null;

				switch (kind)
				{
					case -2:
					// Kind -2 builds the same file name as kind 2 from -kind, but passes different
					// frame arguments.
					tileImage = ResourceReader.loadImageFrame("/res/bpng" + (new String(-kind + ".bin")),0,0);
					break;
					case 2:
					tileImage = ResourceReader.loadImageFrame("/res/bpng" + (new String(kind + ".bin")),0,-1);
					break;
					
					default:
					tileImage = ResourceReader.loadImage("/res/bpng" + (new String(kind + ".bin")),0);
					break ;
					 
				}
				
				
				loadedKind = kind;
			}

			readLevel(levelIndex);
			ensureBuffer(viewWidth, viewHeight);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
		}
	}

	/**
	 * Reads entry levelIndex of /res/m.bin in this order: a flag byte that must be 0, the pixel
	 * sheet id, the column and row counts as shorts, the tile width and height, one byte per tile,
	 * optional attributes, optional animation data, then the cell size and the cell rows. A
	 * non-zero first byte returns at once and leaves the previous level's data in place.
	 */
	private void readLevel(int levelIndex)
	throws IOException
	{
		InputStream pIn = null;
		int			 dataId = 0;
		String pixSheetName;
		
		pIn = ResourceReader.openEntry("/res/m.bin", levelIndex);
		try
		{
		byte	 haveData;
		int	   haveData1;
		if ((haveData1 = (haveData = ResourceReader.readByte(pIn))) != 0)
		{
			return;
		}

		dataId		  = ResourceReader.readByte(pIn);
		columns		 = ResourceReader.readShort(pIn);
		rows			= ResourceReader.readShort(pIn);
		tileWidth	   = ResourceReader.readByte(pIn);
		tileHeight	  = ResourceReader.readByte(pIn);
		tileIndices	= new byte[columns * rows];
		pIn.read(tileIndices);

		byte	hasTileAttr;
		tileAttributes = null;
		if ((hasTileAttr = ResourceReader.readByte(pIn)) != 0)
		{
			// Four tiles per byte, rounded up: 70 tiles need 17 + 1 = 18 bytes.
			tileAttributes = new byte[ this.columns * this.rows / 4
									  + (columns * rows % 4 > 0 ? 1 : 0)];
			pIn.read(tileAttributes);
		}

		int dataCount = 0;
		byte	dataType;
		if ((dataType = ResourceReader.readByte(pIn)) != 0)
		{
			dataCount = columns * rows;
			// cellOverrides is replaced only when this flag is set; a length byte that is zero or
			// negative leaves that tile without animation data.
			cellOverrides	  = new byte[dataCount][ ];

			for (int cellIndex = 0; cellIndex < dataCount; cellIndex++)
			{
				byte temp = 0;
				if ((temp = ResourceReader.readByte(pIn)) > 0)
				{
					cellOverrides[cellIndex] = new byte[temp];
					pIn.read(cellOverrides[cellIndex]);
				}
			}
		}

		pixSheetName  = "/res/f" + dataId + ".pix";
		if (pixelSheet == null)
			pixelSheet = new AnimationData();

		// The pixel sheet is shared by all instances and is reloaded only when the level names a
		// different file.
		if (pixelSheet.path.compareTo(pixSheetName) != 0)
		{
			pixelSheet.release();
			pixelSheet.load(pixSheetName);
		}

		// blitTile uses this count to find a tile's column and row in the sheet.
		sheetTilesPerRow = pixelSheet.width / tileWidth;
				 
		System.gc();

		cellWidth  = ResourceReader.readByte(pIn);
		cellHeight = ResourceReader.readByte(pIn);
		int rowType, tmpLoc;
		// Cells per row and number of cell rows; for example, 60 tiles of 16 pixels with 8-pixel
		// cells give 120 cells per row.
		int currentRowWidth = tileWidth * columns / cellWidth;
		int currentRowHeight = tileHeight * rows / cellHeight;
		rowData = new byte[ currentRowHeight ][ ];

		for (int cellY = 0; cellY < currentRowHeight; cellY++)
		{
			if ((rowType = ResourceReader.readByte(pIn)) == 0)
			{
				rowData[cellY]	= new byte[1];
				rowData[cellY][0] = 0;
			}
			else if (rowType == 1)
			{
				rowData[cellY]	= new byte[currentRowWidth + 1];
				pIn.read(rowData[cellY], 1, currentRowWidth);
				rowData[cellY][0] = 1;
			}
			else
			{
				tmpLoc = ResourceReader.readByte(pIn);

				if (tmpLoc < 0)
					tmpLoc += 256;

				// Run-length rows store a count of value/run pairs, placed from offset 2 after the
				// type byte and an unused slot; buildRowIndex decodes this layout.
				rowData[cellY]   = new byte[2 + 2 * tmpLoc];
				pIn.read(rowData[cellY], 2, 2 * tmpLoc);
				rowData[cellY][0] = 2;	  // rle pack
			}
		}

		
		}
		finally
		{
			if (pIn != null)
				pIn.close();
		}
		pIn = null;
		// Reached only after a complete read; the early return above skips it.
		buildRowIndex();
	}

	/**
	 * Expands each packed row into cellTypes, where element 0 is the type and the cells follow
	 * from index 1. Raw rows are used as they are, and every empty row shares one zero-filled
	 * array.
	 */
	private void buildRowIndex()
	{
		cellTypes = new byte[rowData.length][ ];

		int	 count1 = 0, numcount2;
		byte[ ] temp   = new byte[ getMapPixelWidth() / cellWidth + 1];

		int pos;
		
		for (count1 = 0; count1 < rowData.length; count1++)
		{
			if (rowData[count1][0] == 1)
				cellTypes[count1] = rowData[count1];
			else if (rowData[count1][0] != 0)
			{
				byte[ ] data = new byte[getMapPixelWidth() / cellWidth + 1];
				data[0] = rowData[count1][0];

				// rle encoded data
				int i = 0, x = 0;

				// Here i counts cells and x is the last cell covered so far; once i passes x, the
				// next pair is taken, and at i = 0 the type byte is copied. With pairs {5,3} and
				// {0,2} over 5 cells, the row becomes {2,5,5,5,0,0}.
				for (pos = 0; i <= getMapPixelWidth() / cellWidth; i++)
				{
					if (i > x)
					{
						pos += 2;
						x   += (rowData[count1][pos + 1] & 0xFF);	// run count
					}

					data[i] = rowData[count1][pos];
				}

				cellTypes[count1] = data;
			}
			else
				cellTypes[count1] = temp;
		}

		temp = null;
	}

	/**
	 * Draws a scaled overview of the collision cells by shifting sizes and positions right by
	 * numPixelsPerDot, so a value of 2 turns a 16-pixel cell into a 4-pixel square. Positive cells
	 * get one colour. Value 0x0a, which getCellValue also returns outside the map, gets another
	 * colour only within one cell of the map bounds, which draws a border. The loops stop once
	 * past the map size.
	 */
	public final void drawMap(Graphics g, int windowX, int windowY, int windowW,
							 int windowH, int offSetX, int offSetY,
							 int numPixelsPerDot)
	{
		 // The clip limits the fill below to the scaled window.
		 g.setClip(offSetX, offSetY,
				  (windowW >> numPixelsPerDot) + 1, (windowH >> numPixelsPerDot) + 1);
		g.setColor( 0x222D30);
		 g.fillRect( 0,  0, 240, 320);
		
		int originX, originY;
		int cellX, cellY;
		int windowX1   = windowX;
		int windowY1   = windowY;
		int windowWPlus	= windowX + windowW,
		windowHPlus	= windowY + windowH;

		cellX = cellWidth;
		cellY = cellHeight;

		int cellId;

		originX = windowX / cellX * cellX;
		originY = windowY / cellY * cellY;

		for (int x = originX; x < windowWPlus; x += cellX)
		{
			for (int y = originY; y < windowHPlus; y += cellY)
			{
				if ((cellId = getCellValue(x, y)) > 0)
				{
					if (cellId != 0x0a)
					{
						 g.setColor( 0x017AAD);
						 g.fillRect(offSetX + ((x - windowX1)>>numPixelsPerDot),
						offSetY + ((y - windowY1 + 0)>>numPixelsPerDot),cellX>>numPixelsPerDot,
						cellY>>numPixelsPerDot);
					}
					else if (y >= -cellY && y <= getMapPixelHeight()
							 && x >= -cellX && x <= getMapPixelWidth())
					{
						 g.setColor( 0x505958);
						 g.fillRect(offSetX + ((x - windowX1)>>numPixelsPerDot),
						offSetY + ((y - windowY1 + 0)>>numPixelsPerDot),cellX>>numPixelsPerDot,
						cellY>>numPixelsPerDot);
					}
				}

				if (y > getMapPixelHeight())
					break;
			}

			if (x > getMapPixelWidth())
				break;
		}
	}

	/**
	 * Reads index x/cellWidth + 1 because element 0 of each row holds its type. Positions outside
	 * the map return 0x0a, as does an index past the end of the row, while rows beyond cellTypes
	 * return 0.
	 */
	public final int getCellValue(int x, int y)
	{
		if (x < 0 || y < 0 || x >= getMapPixelWidth()
			 || y >= getMapPixelHeight())
		{				   // out of map range
			return 0x0a;
		}

		int typeIndex = x / cellWidth;

		int cellY;
		int cellType = -1;

		if ((cellY = y / cellHeight) >= cellTypes.length)
		{
			return 0;
		}

		try
		{
			cellType = cellTypes[ cellY] [ typeIndex + 1];
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("x+1=" + (typeIndex + 1));

			cellType = 0x0a;
		}

		return cellType;
	}
	
	/**
	 * Updates and draws the Sparks overlay on every paint, only when loadLevel has created it.
	 */
	private void drawOverlay(Graphics g){
		if(ninjaGirl == null){
			return ;
		}
		
		ninjaGirl.update(0, 0);
		ninjaGirl.draw(g);
	}
}
