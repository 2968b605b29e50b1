/*
 * Loads and draws scrolling tile maps for stages on a MIDP screen. setStage must run before
 * painting: loadMap reads the stage's binary entry into several parts (tile type codes, layered
 * tile ids, per-cell animation records and run-length rows of cell flags), and can mirror them
 * horizontally. initBuffer then creates a static back buffer that is a little larger than the
 * view. drawScrolling treats that buffer as a wrap-around ring, redraws only tiles newly exposed
 * by a move, and copies it to the screen in one, two or four pieces. Animated cells go into
 * dirtyCells and are redrawn each paint with the frame chosen by frameCounter, which setViewOffset
 * advances.
 */
package com.obvilio.engine;

import com.obvilio.util.ResourceUtil;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

	public class TileMap
	{

		/**
		 * Sets the view size and the default of mirroring maps when they load. The static image
		 * cache is created only by the first instance, so every later map reuses the images
		 * already loaded.
		 */
		public TileMap(int w,int h)
		{
			viewWidth=w;
			viewHeight=h;
			dirtyCells = new Hashtable(300);

			flipTiles = true;

			if(imageCache==null)
				imageCache = new Hashtable();
		}


		/**
		 * 设置视图坐标
		 * @param x
		 * @param y
		 */
		public void setViewOffset(int x,int y)
		{
			viewX = x;
			viewY = y;

			// Each offset change counts as one animation tick, so animation speed depends on how
			// often the view is moved.
			bumpFrame();
		}



		/**
		 * A negative cacheOrigX tells drawScrolling that the buffer holds nothing valid and must
		 * be rebuilt in full.
		 */
		public void resetCache()
		{
			cacheOrigX = -1;
			cacheOrigY = -1;
		}



		public int getPixelWidth()
		{
			return mapWidth;
		}

		public int getPixelHeight()
		{
			return mapHeight;
		}

		/**
		 * The offset shifts the source region of the map, not the screen position. On stage 4 a
		 * sprite from Sprite is drawn over the map as well, at the offset and at 240 plus the
		 * offset.
		 */
		public void paint(Graphics g, int offset, boolean b)
		{
			drawScrolling(g, viewX + offset, viewY + offset, viewWidth, viewHeight, b);
			if(stageId == 4)
			{
				Sprite overlay = Sprite.loadSprite(86, 2);
				overlay.draw(g, offset, offset, 0);
				overlay.drawAligned(g, 240 + offset, 0 + offset, 1, 8 | 16);
			}
		}

		/**
		 * Reads an entry in this layout: a flag byte (if it is positive, one more byte is
		 * skipped), then a frame count. If there are frames, a shared offset and length follow,
		 * then every frame's bytes, of which only the requested one is kept. Last comes the full
		 * image data, which is patched with the chosen frame and decoded. Any exception returns
		 * null.
		 */
		public static Image loadImage(final String url,final int key,final int frame){
			InputStream fs=ResourceUtil.openEntry(url,key);
			int posx=0;//帧数据在图片数据中的偏移
			int len=0;//帧数据长度
			byte[]frameImage=null;
			boolean loaded=false;
			try {
				loaded=ResourceUtil.readByte(fs)>0;
				if (loaded){
					ResourceUtil.readByte(fs);
				}
				byte allFrames=ResourceUtil.readByte(fs);
				if(allFrames>0){
					posx=ResourceUtil.readInt(fs);
					len=ResourceUtil.readInt(fs);
					// With a negative frame nothing is allocated, no loop index matches, and every
					// frame is skipped, so the base image is used unchanged.
					if(frame>=0)
						frameImage=new byte[len];
					for(int i=0;i<allFrames;i++){
						if(frame==i){
							ResourceUtil.readFully(fs,frameImage,0,len);
						}
						else
							ResourceUtil.skipFully(fs,len);
					}
				}
				int cl=ResourceUtil.readInt(fs);
				byte[] alllBt=new byte[cl];
				ResourceUtil.readFully(fs,alllBt,0,cl);
				if(frameImage!=null){
					// Overwrites len bytes of the base data starting at posx; for example, posx 40
					// and len 16 replace bytes 40 to 55.
					System.arraycopy(frameImage,0,alllBt,posx,len);
					frameImage=null;
				}
				Image frameImgData=Image.createImage(alllBt,0,cl);
				fs.close();
				return frameImgData;
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * 根据指定坐标获取地图元素id
		 * @param x
		 * @param y
		 * @return
		 */
		public int tileAt(int x,int y)
		{
			// Returns the cell flag for a pixel, on the grid of subCellW by subCellH. It returns 0
			// when no map is loaded and 0x1e outside the map. Row byte 0 is the row type, and a
			// type 0 row is all 0. Otherwise (code, count) pairs start at index 2, and counts are
			// read as unsigned. Counts are summed until the total passes the column, and that
			// run's code is returned. For example, row [2,_,5,3,7,4] at column 4 sums 3, then 7,
			// and returns 7.
			if(cellRuns == null)
				return 0x0;
			if(x < 0 || y < 0 || x >= getPixelWidth() || y >= getPixelHeight())
				return 0x1e;
			int xx = x / subCellW;
			int yy = y / subCellH;
			int temp = 0;

				if(yy >= cellRuns.length)
				return 0x0;

			if(cellRuns[yy][0] == 0x0)
				return 0x0;
			temp = 0;
			int i = 0x2;
			do
			{
				temp+=cellRuns[yy][i+1];
				if(cellRuns[yy][i+1]<0)
					temp+=256;
				i+=2;
			} while(temp < xx + 1);
			i-=2;
			return cellRuns[yy][i];
		}


		//地图上某格的地图数据
		private final int lookupTile(int col, int row)
		{
			// Walks the runs in the same way as tileAt, but takes a grid column and row directly
			// and checks them against numCols and numRows.
			int yy;
			int temp;
			if(col < 0 || row < 0 || col >= numCols || row >= numRows)
				return 0x1e;
			yy = row;
		    temp = 0;
		    if(cellRuns[yy][0] == 0x0)
			    return 0x0;
		    int i = 0x2;
			do
			{
				temp+=cellRuns[yy][i+1];
				if(cellRuns[yy][i+1]<0)
					temp+=256;
				i+=2;
			} while(temp < col + 1);
			i-=2;
			return cellRuns[yy][i];
		}
		 public final boolean isWalkable(int col, int row)
		    {
		        // A stored byte 0xFF sign-extends to -1, which is the 0xffffffff compared here.
		        return lookupTile(col, row) == 0x0 || lookupTile(col, row) == 0xffffffff;
		    }


		/**
		 * 根据层id和坐标获取tile坐标值
		 * @param layer
		 * @param x
		 * @param y
		 * @return
		 */
		protected int getTileId(int layer,int x,int y)
		{
			// Pixel to row-major index in one layer. Values from -256 to -2 become 0 to 254. For
			// example, -257, which is the empty id -1 after the 0x100 mirror toggle, returns to
			// -1. Values below -257 are changed twice and end up unchanged.
			int tx = x / tileW;
			int ty = y / tileH;
			int j=tileIds[layer][(ty) * numCols + (tx)];
			if(j<-1)
				j=j+256;
			if(j<-1)
				j=j-256;
			return j;
		}

		private int mapTileCode(int i)
		{
			int actual;
			// Callers pass id >> 12, so the top nibble of a tile id picks the sheet. For example,
			// 0x3105 uses tileTypeCodes[3], and its low 12 bits 0x105 carry the mirror bit 0x100
			// and frame 5.
			actual=i&15;

			int myLen=tileTypeCodes.length;
			if((actual>=0)&&(actual<myLen)){
				return tileTypeCodes[actual];
			}else{
				return -1;
			}
		}

		private void initBuffer(int viewWidth, int viewHeight)
		{
			// The buffer is created only once. An exact multiple of the tile size gets one extra
			// tile; anything else is rounded down and gets two. For example, with 16-pixel tiles a
			// view of 240 gives 256 and a view of 250 gives 272, so every partly visible tile fits
			// at any offset.
			if(bufferImage == null)
			{
				int w, h;
				if(viewWidth % tileW == 0)
					w = viewWidth + tileW;
				else
					w = viewWidth - viewWidth % tileW + (tileW<<1);
				if(viewHeight % tileH == 0)
					h = this.viewHeight + tileH;
				else
					h = viewHeight - viewHeight % tileH + (tileH<<1);
				bufferImage = Image.createImage(w, h);
				bufferGraphics = bufferImage.getGraphics();
			}
			resetCache();
		}

		/**
		 * Draws tiles for the inclusive map-pixel range (startX..x0, startY..y0), stepping by one
		 * tile. Map coordinates wrap by the map size and buffer positions wrap by the cache size.
		 * When bool is false, every layer of every cell is drawn. When it is true, cells that have
		 * an animation record are only marked dirty and are left for redrawDirty.
		 */
		protected void drawLayerRegion(Graphics g, int startX, int startY, int x0, int y0, int cacheW, int cacheH, boolean bool)
		{
			int tw = tileW;
			int th = tileH;
			// Buffer row for the first tile row; for example, startY 288 with cacheH 272 starts at
			// 16.
			int j = startY % cacheH;
			int l3 = lastTileCols;
			//盖地图
			for(int y = startY; y <= y0; y += th)
			{
				int i = startX % cacheW;
				int curY = y % mapHeight;
				for(int x = startX; x <= x0; x += tw)
				{
					int curx = x % mapWidth;
					int tileId2;
					int tt;
					int k;
					int flags;

					// The clip is limited to one cell so that drawRegion cannot draw over
					// neighbouring cells.
					g.setClip(i, j, tw, th);
					if(!bool)
					{
						for(int h = 0; h < layerCount; h++)
						{
							tileId2 = getTileId(h, curx, curY);
							if(tileId2 == -1)
								continue;
							tt=0;
							try
							{
								tt = mapTileCode(tileId2 >> 12);

							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							currentImage = (Image)imageCache.get(new Integer(tt));
							flags = tileId2 & 0xfff;
							// The frame is the low 8 bits, and l3 is the number of tiles per sheet
							// row. For example, with l3 8, frame 19 comes from column 3, row 2. If
							// the sheet image is missing, the previous l3 is used.
							k = tileId2 & 0xff;
							try
							{
								if(currentImage == null)
									System.out.println("缺少PNG：" + tt);
								else
									l3 = currentImage.getWidth() / tw;
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							if(l3 > 0)
								drawTileSprite(g, currentImage, k % l3 * tw, k / l3 * th, tw, th, i, j, flags, h, tt);
						}
					} else if(isCellEmpty(x, y))
					{
						for(int h = 0; h < layerCount; h++)
						{
							tileId2 = getTileId(h, curx, curY);
							if(tileId2 == -1)
								continue;
							tt=0;
							try
							{
								tt = mapTileCode(tileId2 >> 12);

							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							currentImage = (Image)imageCache.get(new Integer(tt));
							flags = tileId2 & 0xfff;
							k = tileId2 & 0xff;
							try
							{
								if(currentImage == null)
									System.out.println("缺少PNG：" + tt);
								else
									l3 = currentImage.getWidth() / tw;
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							if(l3 > 0)
								drawTileSprite(g, currentImage, k % l3 * tw, k / l3 * th, tw, th, i, j, flags, h, tt);
						}
					} else
					{
						markDirty(x, y);
					}
					i += tw;
					if(i >= cacheW)
						i = 0;
				}
				j += th;
				if(j >= cacheH)
					j = 0;
			}
		}

		/**
		 * Bit 0x100 selects the MIDP Sprite mirror transform and 0x200 the vertical flip. When
		 * both are set, the 180-degree rotation is used, which is the same as applying both flips.
		 * Mirroring a map toggles 0x100 on every tile, so each tile is mirrored in step with its
		 * position.
		 */
		private void drawTileSprite(Graphics g, Image currentImage, int srcX, int srcY, int width, int height, int dstX, int dstY, int tileId, int layer, int tt)
		{
			int transform = 0;
			if((tileId & 0x100) != 0)
				transform = 2;
			if((tileId & 0x200) != 0)
				transform = 1;
			if(((tileId & 0x100) != 0) && ((tileId & 0x200) != 0))
				transform = 3;

			try
			{
				if(currentImage == null)
					System.out.println("空");
				else
				{
					g.drawRegion(currentImage, srcX, srcY, width, height, transform, dstX, dstY, 16 | 4);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		private final void drawBufferRegion(Graphics graphics, int x0, int y0, int playW, int playH, int xDes, int yDes)
		{
			// Shows the buffer area starting at (x0, y0) at screen point (xDes, yDes) by clipping
			// to the destination and drawing the whole buffer shifted.
			graphics.setClip(xDes, yDes, playW, playH);
			graphics.drawImage(bufferImage, xDes - x0, yDes - y0, 4 | 16);
		}

		
		protected void drawScrolling(Graphics g, int x0, int y0, int playW, int playH, boolean b)
		{
			int cacheW = bufferImage.getWidth();
			int cacheH = bufferImage.getHeight();
			bufferGraphics.setClip(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
			bufferGraphics.setColor(0xffffff);

			// The tile-aligned span the buffer covers. For example, x0 37, tile 16 and cacheW 256
			// give leftStart 32 and leftEnd 272, which is 16 columns covering 32 to 287.
			int leftStart = x0 - x0 % tileW;
			int topStart = y0 - y0 % tileH;
			int leftEnd = x0 + cacheW - tileW;
			int topEnd = y0 + cacheH - tileH;
			leftEnd = leftEnd - leftEnd % tileW;
			topEnd = topEnd - topEnd % tileH;
			// On the first call, or after resetCache, the buffer is rebuilt in full and no dirty
			// cell from before is kept.
			if(cacheOrigX < 0)
			//   First time, need to build from scratch.
			{
				clearAllDirty();
				drawLayerRegion(bufferGraphics, leftStart, topStart, leftEnd, topEnd, cacheW, cacheH, b);
				cacheOrigX = leftStart;
				cacheOrigY = topStart;
				cacheEndX = leftEnd;
				cacheEndY = topEnd;
			} else //  Either leftStart has moved right, or leftStart has moved left.
			{
				int newLeftStart = 0;
				int newLeftEnd = 0;
				// A horizontal move draws only the columns just exposed, across the full new
				// height. Columns that scrolled out lose their dirty entries, because their buffer
				// slots now belong to other cells.
				if(cacheOrigX != leftStart)
				{
					if(cacheOrigX < leftStart)
					{
						newLeftStart = cacheEndX + tileW;
						newLeftEnd = leftEnd;
						if(b)
							clearRegion(cacheOrigX, cacheOrigY, leftStart - tileW, cacheEndY);
					} else
					{
						newLeftStart = leftStart;
						newLeftEnd = cacheOrigX - tileW;
						if(b)
							clearRegion(leftEnd + tileW, cacheOrigY, cacheEndX, cacheEndY);
					}
					drawLayerRegion(bufferGraphics, newLeftStart, topStart, newLeftEnd, topEnd, cacheW, cacheH, b);
				}
				// The new rows are drawn only over the columns that the old and new spans share,
				// because the columns just drawn already cover the new height.
				if(cacheOrigY != topStart)
				{
					int newTopStart;
					int newTopEnd;
					int oldTopEnd;
					int oldTopStart;
					if(cacheOrigY < topStart)
					{
						newTopStart = cacheEndY + tileH;
						newTopEnd = topEnd;
						oldTopStart = cacheOrigY;
						oldTopEnd = topStart - tileH;
					} else
					{
						newTopStart = topStart;
						newTopEnd = cacheOrigY - tileH;
						oldTopStart = topEnd + tileH;
						oldTopEnd = cacheEndY;
					}
					if(cacheOrigX < leftStart)
					{
						if(b)
							clearRegion(leftStart, oldTopStart, cacheEndX, oldTopEnd);
						drawLayerRegion(bufferGraphics, leftStart, newTopStart, cacheEndX, newTopEnd, cacheW, cacheH, b);
					} else if(cacheOrigX > leftStart)
					{
						if(b)
							clearRegion(cacheOrigX, oldTopStart, leftEnd, oldTopEnd);
						drawLayerRegion(bufferGraphics, cacheOrigX, newTopStart, leftEnd, newTopEnd, cacheW, cacheH, b);
					} else
					{
						if(b)
							clearRegion(leftStart, oldTopStart, leftEnd, oldTopEnd);
						drawLayerRegion(bufferGraphics, leftStart, newTopStart, leftEnd, newTopEnd, cacheW, cacheH, b);
					}
					cacheOrigY = topStart;
					cacheEndY = topEnd;
				}
				cacheOrigX = leftStart;
				cacheEndX = leftEnd;
			}
			bufferGraphics.setClip(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
			// Animated cells are redrawn on every paint. The buffer size is passed so that their
			// positions wrap in the same way as the ring.
			if(b)
				redrawDirty(bufferGraphics, cacheW, cacheH);
			// The view start and end, taken modulo the buffer size, show whether the view wraps
			// past the right or bottom edge. For example, cacheW 256, x0 200 and playW 240 give
			// 200 and 184. The buffer's strip from 200 fills the first 56 screen pixels, and the
			// 184 pixels from buffer x 0 go at screen x 56.
			int conversionFactorX = x0 % cacheW;
			int conversionFactorY = y0 % cacheH;
			int conversionFactorX2 = (x0 + playW) % cacheW;
			int conversionFactorY2 = (y0 + playH) % cacheH;
			if(conversionFactorX2 > conversionFactorX)
			{
				if(conversionFactorY2 > conversionFactorY)
				{
					drawBufferRegion(g, conversionFactorX, conversionFactorY, playW, playH, 0, 0);
				} else //  Two pieces.
				{
					drawBufferRegion(g, conversionFactorX, conversionFactorY, playW, playH - conversionFactorY2, 0, 0 );
					drawBufferRegion(g, conversionFactorX, 0, playW, conversionFactorY2, 0, playH - conversionFactorY2 );
				}
			} else
			{
				if(conversionFactorY2 > conversionFactorY)
				{
					drawBufferRegion(g, conversionFactorX, conversionFactorY, playW - conversionFactorX2, playH, 0, 0 );
					drawBufferRegion(g, 0, conversionFactorY, conversionFactorX2, playH, playW - conversionFactorX2, 0);
				} else
				{
					drawBufferRegion(g, conversionFactorX, conversionFactorY, playW - conversionFactorX2, playH - conversionFactorY2, 0, 0);
					drawBufferRegion(g, conversionFactorX, 0, playW - conversionFactorX2, conversionFactorY2, 0, playH - conversionFactorY2);
					drawBufferRegion(g, 0, conversionFactorY, conversionFactorX2, playH - conversionFactorY2, playW - conversionFactorX2, 0);
					drawBufferRegion(g, 0, 0, conversionFactorX2, conversionFactorY2, playW - conversionFactorX2, playH - conversionFactorY2);
				}
			}
		}

		public void release()
		{
			// Drops the map data and the dirty set. The static buffer and the image cache are kept
			// for the next map.
			int i;
			int j;
			if(cellRuns != null) {
				j = cellRuns.length;
				for(i = 0; i < j; i++)
					cellRuns[i] = null;

				cellRuns = null;
			}
			if(cellRunsCopy != null) {
				j = cellRunsCopy.length;
				for(i = 0; i < j; i++)
					cellRunsCopy[i] = null;

				cellRunsCopy = null;
			}
			if(tileAttrs != null) {
				j = tileAttrs.length;
				for(i = 0; i < j; i++)
					tileAttrs[i] = null;

				tileAttrs = null;
			}
			if(tileIds != null) {
				j = tileIds.length;
				for(i = 0; i < j; i++)
					tileIds[i] = null;

				tileIds = null;
			}
			sheetImageB = null;
			rawTileBytes = null;
			sheetImageA = null;
			sheetImageD = null;
			rawMapBytes = null;
			sheetImageC = null;
			dirtyCells = null;
			System.gc();
		}

		public final void paintCells(Graphics g, int x, int y)
		{
			// drawCell runs whatever prepareCell returns. For flags that set no layer, the
			// startLayer from an earlier call is used.
			prepareCell(x, y);
			drawCell(g, x, y);
		}

		private final void drawCell(Graphics g, int x, int y)
		{
			int j;
			int l;
			int tw = tileW;
			int th = tileH;
			// Grid cell to screen position. Culling uses a fixed 240 by 320 screen, not the view
			// size.
			int x0 = x * tw - viewX;
			int y0 = y * th - viewY;
			if(x0 >= 240 || x0 + tw <= 0 || y0 >= 320 || y0 + th <= 0)
				return;
			else {
				g.setClip(x0, y0, tw, th);
				for(l = startLayer; l < layerCount; l++)
				{
					j = getTileId(l, x0 + viewX, y0 + viewY);
					if(j == -1)
						continue;
					int id = mapTileCode(j >> 12);
					currentImage = (Image)imageCache.get(new Integer(id));
					int flags = j & 0xfff;
					int frame = j & 0xff;
					int tileWidth = currentImage.getWidth() / tw;
					int x1 = (frame % tileWidth) * tw;
					int y1 = (frame / tileWidth) * th;
					drawTileSprite(g, currentImage, x1, y1, tw, th, x0, y0, flags, l, 1);

				}
				return;
			}
		}


		/**
		 * 准备格子
		 * @param x
		 * @param y
		 * @return
		 */
		public final boolean prepareCell(int x, int y)
		{
			// Flags 2 and 3 start drawing at layer 1, and flags 4 and 17 at layer 2. Flags 5 and
			// 30 keep the current start layer. Any other flag returns false.
			switch(getCellFlags(x, y))
			{
			case 2: // '\002'
			case 3: // '\003'
				startLayer = 1;
				break;

			case 4: // '\004'
			case 17: // '\021'
				startLayer = 2;
				break;

			case 5: // '\005'
				break;

			case 30: // '\036'
				break;

			case 0: // '\0'
			case 1: // '\001'
			default:
				return false;
			}
			return true;
		}

		public final int getCellFlags(int x, int y)
		{
			// The same run walk as lookupTile, on the loaded cell-flag rows.
			int xx = 0;
			int i = 0;
			int xx2 = 0;
			byte ca[][]=cellRuns;
			if(x < 0 || y < 0 || x >= numCols || y >= numRows)
				return 0x1e;
			xx = y;
			xx2 = 0;
			if(ca[xx][0] == 0x0)
				return 0x0;
			i = 0x2;
			do
			{
				xx2+=ca[xx][i+1];
				if(ca[xx][i+1]<0)
					xx2+=256;
				i+=2;
			} while(xx2 < x + 1);
			i-=2;
			return ca[xx][i];
		}

		public final int pixelToCol(int x)
		{
			int col = x / tileW;
			// Java division truncates toward zero, so x -5 with 16-pixel tiles gives 0, which is
			// then corrected to -1.
			if(x < 0 && x % tileW != 0)
				col--;
			return col;
		}

		public final int pixelToColCeil(int x)
		{
			// The column holding the last pixel before x; for example, x 32 gives column 1, which
			// holds pixel 31.
			return (x - 1) / tileW;
		}

		public final int pixelToRow(int y)
		{
			return y / tileH;
		}

		public final int pixelToRowCeil(int y)
		{
			return (y - 1) / tileH;
		}

		public final boolean hasStage(int i, int ignored)
		{
			// Only the first argument is compared.
			return stageId == i;
		}

		public final void setStage(int stage)
		{
			stageId = stage;
			// The map must load first, because initBuffer sizes the buffer from tileW and tileH.
			// initBuffer also resets the cache, so the next paint rebuilds the buffer.
			loadMap(stage);
			initBuffer(viewWidth, viewHeight);
		}

		/**
		 * 加载地图tile层
		 * @param stage
		 */
		private final void loadMap(int stage)
		{
			try
			{
				// For example, stage 23 reads entry 3 of /res/backtile2.bin.
				int i3 = stage / 10;
				int l = stage % 10;
				InputStream dis = ResourceUtil.openEntry("/res/backtile"+i3+".bin",l);
				ResourceUtil.readByte(dis);
				numCols = ResourceUtil.readShort(dis);
				numRows = ResourceUtil.readShort(dis);
				tileW = ResourceUtil.readByte(dis);
				tileH = ResourceUtil.readByte(dis);
				mapWidth = tileW * numCols;
				mapHeight = tileH * numRows;
				byte k1 = ResourceUtil.readByte(dis);
				tileTypeCodes = new short[k1];//地图元素代号数组
				for(int i4 = 0; i4 < k1; i4++)
					tileTypeCodes[i4] = ResourceUtil.readShort(dis);
				if(!skipCacheFlush)
				{
					// Cached images whose key's low byte matches no type code of this stage are
					// evicted. setSkipCacheFlush skips this for one load only.
					for(Enumeration enumeration = imageCache.keys(); enumeration.hasMoreElements();)
					{
						Integer integer = (Integer)enumeration.nextElement();
						byte byte0 = integer.byteValue();
						boolean flag = true;
						for(int j4 = 0; j4 < tileTypeCodes.length; j4++)
						{
							if(tileTypeCodes[j4] != byte0)
								continue;
							flag = false;
							break;
						}
						if(flag)
							imageCache.remove(integer);
					}

				} else
				{
					skipCacheFlush = false;
				}

				System.gc();
				for(int k4 = 0; k4 < tileTypeCodes.length; k4++)
				{
					// Images missing from the cache are loaded, and code 7 is always reloaded. For
					// code 7, classifyTile picks a stage-specific frame of /res/m7.bin; for any
					// other code it returns -2, so ResourceUtil loads the image by its code.
					if(imageCache.get(new Integer(tileTypeCodes[k4])) == null ||tileTypeCodes[k4]==7) {
						int l4=tileTypeCodes[k4] / 10;
						Image image;
						int fn=classifyTile(stage,tileTypeCodes[k4]%10+l4*10);
						if(fn<-1){
							image=ResourceUtil.loadImage(tileTypeCodes[k4]);
						}else{
							image= loadImage("/res/m7.bin",0, fn);
						}

						imageCache.put(new Integer(tileTypeCodes[k4]), image);
					}
				}

				// Each layer holds numCols*numRows shorts, then its animation records. A record
				// gives column, row, speed and frame count, then the frames. It is stored as
				// [layer, speed, base id, frames...], and a record from a later layer replaces one
				// at the same cell.
				layerCount = ResourceUtil.readByte(dis);//地图tile的层数

				int len=numCols * numRows;
				tileIds = new short[layerCount][len];//存放地图tile图块序号
				tileAttrs = new short[len][];
				for(int layer = 0; layer < layerCount; layer++)
				{
					for(int i1 = 0; i1 < len; i1++)
						tileIds[layer][i1] = ResourceUtil.readShort(dis);
					short attrCount= ResourceUtil.readShort(dis);
				    for(int k5 = 0; k5 <attrCount ; k5++)
					{
						int i7 = ResourceUtil.readShort(dis) + ResourceUtil.readShort(dis) * numCols;
						byte byte1 = ResourceUtil.readByte(dis);
						byte byte2 = ResourceUtil.readByte(dis);
						tileAttrs[i7] = new short[byte2 + 3];
						tileAttrs[i7][0] = (short)layer;
						tileAttrs[i7][1] = (short)byte1;
						tileAttrs[i7][2] = tileIds[layer][i7];
						for(int j3 = 3; j3 < byte2 + 3; j3++)
							tileAttrs[i7][j3] = ResourceUtil.readShort(dis);
					}
				}

				// Each cell-flag row has a type. Type 0 is empty. Type 1 stores lenA raw bytes
				// from index 1. Type 2 stores an unsigned pair count, then that many (code, count)
				// pairs from index 2. For example, count 3 gives length (3+1)<<1 = 8.
				subCellW = ResourceUtil.readByte(dis);
				subCellH = ResourceUtil.readByte(dis);
				short lenA=ResourceUtil.readShort(dis);
				short j14 = ResourceUtil.readShort(dis);
				cellRuns = new byte[j14][];
				int k14 = 0;
				int l14 = 0;
				byte i15 = 0;
				for(k14 = 0; k14 < j14; k14++)
				{
					i15 = ResourceUtil.readByte(dis);
					if(i15 == 0)
					{
						cellRuns[k14] = new byte[1];
						cellRuns[k14][0] = 0x0;
						continue;
					}
					if(i15 == 1)
					{
						cellRuns[k14] = new byte[1 + lenA];
						ResourceUtil.readFully(dis,cellRuns[k14],1,lenA);
						cellRuns[k14][0] = 1;
						continue;
					}
					l14 =ResourceUtil.readByte(dis);
					if(l14<0)
						l14+=256;
					cellRuns[k14] = new byte[l14 + 1 << 1];
					ResourceUtil.readFully(dis,cellRuns[k14],2, l14 << 1);
					cellRuns[k14][0] = 2;
				}
				// Mirroring reverses every row in every structure, so it must match the layout the
				// drawing code expects.
				if(flipTiles)
				{
					tileIds = unscrambleLayer(tileIds,numCols);
					tileAttrs = reverseBlocks(tileAttrs,numCols);
					cellRuns = decodeCellRuns(cellRuns);
				}

				dis.close();
				dis = null;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		/**
		 * Reverses each row of twidth entries in place and toggles the mirror bit 0x100 on every
		 * entry. An empty -1 becomes -257, which getTileId turns back into -1.
		 */
		private short[][] unscrambleLayer(short a[][],  int twidth)
		{
			short b[][]=a;
			for(int i = 0; i < b.length; i++)
			{
				for(int j = 0; j < b[i].length; j+=twidth)
					swapShorts(b[i], j, (j + twidth) - 1);
			}
			for(int i = 0; i < b.length; i++)
			{
				for(int j = 0; j < b[i].length; j++)
					b[i][j] ^= 0x100; // '\400'
			}


			return b;
		}

		/**
		 * Reverses the records within each row of xblocks cells. The mirror bit is toggled on the
		 * base id and on the frames, but not on the layer or the speed.
		 */
		private short[][] reverseBlocks(short a[][], int xblocks)
		{
			short b[][] = new short[a.length][];
			for(int y = 0; y < b.length; y+=xblocks)
			{
				for(int i = y; i < y + xblocks; i++)
					b[i] = a[(y + xblocks - 1) - (i - y)];

			}

			for(int i = 0; i < b.length; i++)
			{
				if(b[i] == null)
					continue;
				for(int j = 2; j < b[i].length; j++)
					b[i][j] ^= 0x100;

			}

			return b;
		}

		/**
		 * Type 0 rows are kept as they are, and type 1 rows are reversed in place from index 1.
		 * Type 2 rows have their pairs reversed in order, and codes 6 and 7, 8 and 10, and 9 and
		 * 11 are exchanged. For example, (8,3),(5,2) becomes (5,2),(10,3).
		 */
		private byte[][] decodeCellRuns(byte a[][])
		{
			byte b[][] = new byte[a.length][];
			byte temp[];
			for(int i = 0; i < b.length; i++)
			{
				switch(a[i][0])
				{
				case 0: // '\0'
					b[i] = a[i];
					break;

				case 1: // '\001'
					swapBytes(a[i], 1, a[i].length - 1);
					b[i] = a[i];
					break;

				case 2: // '\002'
					temp = new byte[a[i].length];
					temp[0] = a[i][0];
					for(int j = 2; j < a[i].length; j+=2)
					{
						switch(a[i][(a[i].length - 2 - j) + 2])
						{
						case 11: // '\013'
							temp[j] = 0x09;
							break;

						case 10: // '\n'
							temp[j] = 0x8;
							break;

						case 8: // '\b'
							temp[j] = 0xa;
							break;

						case 9: // '\t'
							temp[j] = 0xb;
							break;

						case 6: // '\006'
							temp[j] = 0x7;
							break;

						case 7: // '\007'
							temp[j] = 0x6;
							break;

						default:
							temp[j] = a[i][(a[i].length - 2 - j) + 2];
							break;
						}
						temp[j + 1] = a[i][(a[i].length - 1 - j) + 2];
					}

					b[i] = temp;
					break;

				default:
					break;
				}
			}

			return b;
		}

		/**
		 * 格子是否没有动画属性
		 * @param x
		 * @param y
		 * @return
		 */
		private boolean isCellEmpty(int x, int y)
		{
			// A cell counts as empty when it has no animation record; the pixel is first wrapped
			// into the map.
			x = x % (tileW * numCols);
			y = y % (tileH * numRows);
			int cellX = x / tileW;
			int cellY = y / tileH;
			int idx = cellY * numCols + cellX;
			if(idx == 258)
			{
				idx = 258;
			}
			if(tileAttrs[idx]== null)
				tileAttrs[idx] = null;
			if(tileAttrs[idx] == null)
				return true;
			else
				return false;
		}

		private void markDirty(int x, int y)
		{
			// The cell index is used as both key and value. Pixels past the map's right or bottom
			// edge are ignored.
			if(x >= mapWidth || y >= mapHeight)
				return;
			int idx = (y / tileH) * numCols + (x / tileW);
			dirtyCells.put(new Integer(idx), new Integer(idx));
		}

		private void clearDirty(int x, int y)
		{
			int idx = (y / tileH) * numCols + (x / tileW);
			try
			{
				dirtyCells.remove(new Integer(idx));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		private void clearAllDirty()
		{
			dirtyCells.clear();
		}

		protected void clearRegion(int startX, int startY, int x0, int y0)
		{
			// Only cells that have an animation record can be dirty, so only those are removed
			// from the set.
			for(int y = startY; y <= y0; y += tileH)
			{
				for(int x = startX; x <= x0; x += tileW)
				{
					if(!isCellEmpty(x, y))
						clearDirty(x, y);
				}

			}

		}

		/**
		 * Returns the record's layer and its current frame, or -1 for both when there is no
		 * record. The frame index is 2 + (frameCounter / speed) mod (length - 2). For example,
		 * [0,4,base,f1,f2] at frameCounter 9 gives 9/4 = 2, so index 4, which is f2.
		 */
		private void readTileInfo(int x, int y, int retVal[])
		{
			short layer = -1;
			int actual = -1;
			if(x == 224)
				x = 224;
			x = x % (tileW * numCols);
			y = y % (tileH * numRows);
			int cellX = x / tileW;
			int cellY = y / tileH;
			int index = cellY * numCols + cellX;
			short sa[] = tileAttrs[index];
			if(sa != null)
			{
				layer = sa[0];
				short animSpeed = sa[1];
				int numFrames = sa.length - 2;
				actual = sa[2 + (frameCounter / animSpeed) % numFrames];
			}
			if(actual < -1)
				actual += 256;
			retVal[0] = layer;
			retVal[1] = actual;
		}

		private void bumpFrame()
		{
			frameCounter++;
		}

		/**
		 * Each dirty cell's current frame is written into tileIds for the record's layer, and then
		 * all layers of the cell are redrawn at its wrapped buffer position. Any exception ends
		 * the whole pass.
		 */
		protected void redrawDirty(Graphics g, int playW, int playH)
		{
			int cx = 0;
			int cy = 0;
			int k = 0;
			try{
				Enumeration enumeration = dirtyCells.elements();
			int tt, n, flags, frame;
			while(enumeration.hasMoreElements())
			{
				int value = ((Integer)enumeration.nextElement()).intValue();
				cx = value % numCols;
				cy = value / numCols;
				cx *= tileW;
				cy *= tileH;
				int xDes = cx % playW;
				int yDes = cy % playH;
				int[] tileInfo = new int[2];

				readTileInfo(cx, cy, tileInfo);
				tileIds[tileInfo[0]][value] = (short)tileInfo[1];


				for(int i = 0; i < layerCount; i++)
				{
					k = tileIds[i][value];
					if(k < -1)
						k = k + 256;
					if(k < -1)
						k = k - 256;
					if(k == -1)
						continue;
						tt = mapTileCode(k >> 12);
					currentImage = (Image) imageCache.get(new Integer(tt));
					flags = k & 0xfff;
					frame = k & 0xff;
					n = currentImage.getWidth() / tileW;
					drawTileSprite(g, currentImage, (frame % n) * tileW, (frame / n) * tileH, tileW, tileH, xDes, yDes, flags, i, 1);
				}

			}
			}catch(Exception e)
			{
				e.printStackTrace();
			}

		}



		private void swapShorts(short da[], int x1, int x2)
		{
			// Reverses da[x1..x2] in place with XOR swaps that stop at the midpoint. For example,
			// 0..4 swaps 0 with 4 and 1 with 3, and leaves 2 alone. A slot is never swapped with
			// itself, so XOR does not zero it.
			int halfWidth = (((x2 - x1) + 1) >> 1) + x1;
			for(int i = x1; i < halfWidth; i++)
			{
				da[i] ^= da[x2 - (i - x1)];
				da[x2 - (i - x1)] ^= da[i];
				da[i] ^= da[x2 - (i - x1)];
			}

		}

		private void swapBytes(byte da[], int x1, int x2)
		{
			int halfWidth = (((x2 - x1) + 1) >> 1) + x1;
			for(int i = x1; i < halfWidth; i++)
			{
				da[i] ^= da[x2 - (i - x1)];
				da[x2 - (i - x1)] ^= da[i];
				da[i] ^= da[x2 - (i - x1)];
			}
		}

		/**
		 * Only code 7 is classified. The stage number maps to frame 1, 2 or 3, or to -1, which
		 * means the base image is used unpatched.
		 */
		private int classifyTile(int sfx, int tw)
		{
			if(tw!=7)
				return -2;
			switch(sfx)
			{
			case 7: // '\007'
			case 25: // '\031'
			case 35: // '#'
			case 50: // '2'
			case 51: // '3'
			case 56: // '8'
			case 60: // '<'
			case 61: // '='
			case 66: // 'B'
			case 67: // 'C'
				return 1;

			case 36: // '$'
			case 37: // '%'
			case 38: // '&'
			case 52: // '4'
			case 53: // '5'
			case 54: // '6'
			case 55: // '7'
			case 72: // 'H'
			case 73: // 'I'
				return 2;

			case 28: // '\034'
			case 29: // '\035'
			case 30: // '\036'
			case 40: // '('
			case 41: // ')'
			case 42: // '*'
			case 63: // '?'
			case 64: // '@'
			case 74: // 'J'
				return 3;

			default:
				return -1;
			}
		}






		/**
		 * This takes effect at the next setStage, since mirroring happens during loadMap.
		 */
		public void setFlipTiles(boolean flip)
		{
			flipTiles = flip;
		}

		/**
		 * This is a one-shot setting, cleared by the next loadMap.
		 */
		public void setSkipCacheFlush(boolean skip)
		{
			skipCacheFlush = skip;
		}



	public static int defaultLayer = 9;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    private int numCols;
    private int numRows;
    public int tileW; // 子图宽度（地图块）
    public int tileH;
    private int mapWidth;
    private int mapHeight;
    public int subCellW;
    public int subCellH;
    private byte cellRuns[][]; //行，每行每组一个byte, 格代号(暂只占一个byte)，格数
    private byte cellRunsCopy[][];
    public int stageId;
    private int layerCount;
    private int startLayer;
    private boolean flipTiles;
    private boolean skipCacheFlush;
    /**
     * A negative value marks the buffer contents as invalid. Together these four fields give the
     * tile-aligned map span the buffer holds.
     */
    private int cacheOrigX;//cache刚生效时坐标
    private int cacheOrigY;
    private int cacheEndX;
    private int cacheEndY;
    /**
     * The buffer is static, so all instances draw into one ring.
     */
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    Image currentImage;
    /**
     * Images are keyed by Integer tile type code.
     */
    public static Hashtable imageCache;
    public short tileTypeCodes[]; // 地图块代号
    public short tileIds[][];//地图图块号。第一维度是地图的层次，第二维是地图的每个坐标序号
	/**
	 * Indexed by cell; null means the cell has no animation, otherwise [layer, speed, base id,
	 * frames...].
	 */
	public short tileAttrs[][];
    public int frameCounter;
    private byte rawTileBytes[];
    private byte rawMapBytes[];
	Hashtable dirtyCells;
	private int lastTileCols;
	private Image sheetImageA, sheetImageB, sheetImageC, sheetImageD;

}
