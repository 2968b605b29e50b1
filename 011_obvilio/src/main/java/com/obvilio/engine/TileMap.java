/*
 * Holds one map and draws it through an offscreen cache used as a ring: drawViewport redraws only
 * the tile columns and rows that scrolling brings into range, then copies the cache to the screen
 * in up to four pieces. load reads zones, tile ids, run-length collision rows and a repeating
 * background block map. getTileAt answers collision queries clipped to the current zone or to a
 * mix of two zones. Sheets, the cache image and its bounds are static, so every instance shares
 * them; resetCache, which setZone also calls, forces a full redraw.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.game.HitList;
import com.obvilio.util.ResourceUtil;

//瓦片地图渲染
public final class TileMap {
	private int viewX; // 视口宽度
	private int viewY; // 视口高度
	private int scrollX; // 水平滚动偏移
	private int scrollY; // 垂直滚动偏移
	/**
	 * Byte 0 is the row's storage type: 0 means empty, 1 means raw cells from index 1, and 2 means
	 * (value, length) pairs from index 2.
	 */
	private byte[][] rowData; // 原始行数据（RLE压缩）
	/**
	 * Holds one row of pixelW / subCols + 1 bytes per collision row. Index 0 keeps the type byte,
	 * so the cell for column c is at c + 1.
	 */
	private byte[][] cellData; // 解压后的单元格数据
	public int subCols; // 碰撞单元宽度（像素）
	public int subRows; // 碰撞单元高度（像素）
	private int mapCols; // 地图宽度（瓦片列数）
	private int mapRows; // 地图高度（瓦片行数）
	public int tileW; // 单个瓦片宽度（像素）
	public int tileH; // 单个瓦片高度（像素）
	private Image tileSheet; // 瓦片图集
	private int sheetCols; // 图集列数
	private byte[] tileIds; // 每个格子的瓦片ID（-1为空）
	private int pixelW; // 地图总像素宽度
	private int pixelH; // 地图总像素高度
	private int subStepX; // 每个瓦片横向的碰撞单元数
	private int subStepY; // 每个瓦片纵向的碰撞单元数
	private int blockCols; // 背景块地图列数
	private int blockRows; // 背景块地图行数
	private int blockW; // 背景块宽度
	private int blockH; // 背景块高度
	private Image blockSheet; // 背景块图集
	private int blockSheetCols; // 背景块图集列数
	private byte[] blockIds; // 背景块ID数据
	private int blockPixelCols; // 背景块地图像素宽度
	private int blockPixelRows; // 背景块地图像素高度
	private int offsetX; // 渲染偏移X（用于抖动效果）
	private int offsetY; // 渲染偏移Y
	private int shiftSteps = 4; // 抖动剩余帧数
	public boolean dirty; // 抖动开关
	private short[] zoneMinX; // 区域最小X坐标
	private short[] zoneMaxX; // 区域最大X坐标
	private short[] zoneMinY; // 区域最小Y坐标
	private short[] zoneMaxY; // 区域最大Y坐标
	private int zoneIndex; // 当前区域索引
	private int zoneIndex2; // 次要区域索引
	private int zoneSide; // 区域组合方式
	public boolean zoneMode; // 区域模式开关

	// 静态缓存图片（多个TileMap共享）
	private static Image cacheImage; // 瓦片图集缓存
	private static int cacheId; // 瓦片图集资源ID
	private static Image blockImage; // 背景块图集缓存
	private static int blockImageId; // 背景块图集资源ID

	private int drawMode; // 绘制模式（2时绘制背景层）
	/**
	 * Tile-aligned world pixels that the cache holds now. Right and bottom are the starts of the
	 * last cached tile, and cacheLeft < 0 means nothing is cached.
	 */
	private static int cacheLeft, cacheTop, cacheRight, cacheBottom; // 缓冲区域边界
	private static Image cacheImg; // 离屏渲染缓冲图片
	private static Graphics cacheGraphics; // 离屏渲染上下文
	private static int cacheW, cacheH; // 缓冲区域尺寸

	private int palette; // 调色板类型索引
	private int mapId; // 地图资源ID

	public TileMap(int viewWidth, int viewHeight) {

		palette = -1;
		this.viewX = viewWidth;
		this.viewY = viewHeight;
	}

	public final void setScroll(int scrollX, int scrollY) {
		this.scrollX = scrollX;
		this.scrollY = scrollY;
	}

	// 重置缓冲
	public final void resetCache() {
		cacheLeft = -1;
		cacheTop = -1;
	}
	
	public final int getPixelW() {
		return pixelW;
	}

	public final int getPixelH() {
		return pixelH;
	}

	public final void paint(Graphics g) {
		// Each paint while dirty takes one step: offsets (0,2), (0,-2), (2,0), (-2,0), then a
		// fifth paint clears dirty and the offset. Only the drawn view moves; scrollX and scrollY
		// stay as they are.
		if (dirty) {
			switch (shiftSteps) {
			default:
				dirty = false;
				// Becomes 4 after the step below, ready for the next shake.
				shiftSteps = 5;
				offsetX = 0;
				offsetY = 0;
				break;
			case 4:
				offsetY = 2;
				offsetX = 0;
				break;
			case 3:
				offsetY = -2;
				offsetX = 0;
				break;
			case 2:
				offsetX = 2;
				offsetY = 0;
				break;
			case 1:
				offsetX = -2;
				offsetY = 0;
			}

			shiftSteps--;
		}

		drawViewport(g, scrollX + offsetX, scrollY + offsetY, viewX, viewY);

	}

	/**
	 * Called once the objects are drawn over the map. The map draws in one pass in paint, so
	 * nothing is left to finish.
	 */
	public final void finishFrame() {
	}

	// Turns every collision cell of type from into type to.
	public final void replaceTile(int from, int to) {
		for (int i = 0; i < cellData.length; i++) {
			// Starts at 1 because index 0 of each row is the type byte, not a cell.
			for (int col = 1; col < cellData[i].length; col++) {
				if (cellData[i][col] == from) {
					cellData[i][col] = (byte) to;
				}
			}
		}
	}

	// 获取指定位置的碰撞类型
	public final int getTileAt(int x, int y) {
		// Above the zone top the result is 0 before any other test, even for points beside the
		// map.
		if (y < 0 || y < getZoneMinY()) {
			return 0;
		}

		// x = 0 already counts as outside. Points off the map and points off the zone both read
		// 40.
		if (x <= 0 || y < 0 || x >= getPixelW()
				|| y >= getPixelH()) {
			return 40;
		}

		if (x < getZoneMinX() || y < getZoneMinY() || x >= getZoneMaxX()
				|| y >= getZoneMaxY()) {
			return 40;
		}

		// For example, subCols 8 and x = 20 give column 2, which is read from index 3.
		int col = x / subCols;
		int row = y / subRows;
		if (row >= cellData.length) {
			return 0;
		}

		return cellData[row][col + 1];
	}

	//修改指定位置的碰撞类型
	public final boolean setTileBlock(int x, int y, int value) throws Exception {
		// Points on the 0 edges are refused as well as points past the map; only cellData changes.
		if (x <= 0 || y <= 0 || x >= getPixelW()
				|| y >= getPixelH()) {
			return false;
		}

		int col = x / subCols;
		int row = y / subRows;
		if (row >= rowData.length) {
			return false;
		}

		cellData[row][col + 1] = (byte) value;
		return true;
	}

	// 清除指定位置的瓦片
	public final void clearTile(int x, int y) {
		try {
			setTileBlock(x, y, 0);
		} catch (Exception ex) {
		}
		// The collision cell becomes 0 and the tile id becomes -1. If the tile lies in the cached
		// area it is redrawn there at once, so the next blit shows the change.
		int index = (y / tileH) * mapCols + x / tileW;
		tileIds[index] = -1;
		if (isOutsideCache(x, y)) {
			return;
		}

		drawCacheRows(cacheGraphics, x - x % tileW, y - y % tileH, x - x % tileW, y - y % tileH);
	}

	// 获取指定位置的瓦片ID
	public final int getTileIndex(int x, int y) {
		int tileIndex = (y / tileH) * mapCols + x / tileW;
		return tileIds[tileIndex];
	}

	// 设置指定位置的瓦片ID
	public final void setTile(int x, int y, int blockType, int tileIndex) {
		try {
			setTileBlock(x, y, blockType);
		} catch (Exception ex) {
		}
		int index = (y / tileH) * mapCols + x / tileW;
		tileIds[index] = (byte) tileIndex;
		if (isOutsideCache(x, y)) {
			return;
		}

		drawCacheRows(cacheGraphics, x - x % tileW, y - y % tileH, x - x % tileW, y - y % tileH);
	}

	// 判断坐标是否在缓存区域外
	private final boolean isOutsideCache(int x, int y) {
		// The cached span reaches cacheRight + tileW because cacheRight is where its last tile
		// starts.
		if (x < cacheLeft || x >= cacheRight + tileW) {
			return true;
		}

		if (y < cacheTop || y >= cacheBottom + tileH) {
			return true;
		}

		return false;
	}

	// 获取指定位置的瓦片ID
	private int readCell(int x, int y) throws Exception {
		int index = (y / tileH) * mapCols + x / tileW;
		byte value = tileIds[index];
		return value;
	}

	// 读取指定位置的背景块ID（负数自动+256转为无符号值）
	private int readBlockFlag(int x, int y) throws Exception {
		// The block map repeats across the world: blockW 16, blockCols 4 and x = 80 give column 5
		// % 4 = 1. Ids above 127 are stored negative and come back as 128 to 255.
		int col = (x / blockW) % blockCols;
		int row = (y / blockH) % blockRows;
		int index = row * blockCols + col;
		int flag = blockIds[index];
		return flag < 0 ? flag + 256 : flag;
	}

	//确保缓冲区已创建
	private void ensureCache(int width, int height) {
		// Built once and shared, so later maps reuse it at its first size. It is the view size
		// rounded up to whole tiles plus one tile, e.g. width 240 with tileW 16 gives 256, and
		// width 250 gives 272.
		if (cacheImg == null) {
			int w;
			if (width % tileW == 0) {
				w = width + tileW;
			} else {
				w = width - width % tileW + tileW * 2;
			}

			int h;
			if (height % tileH == 0) {
				h = viewY + tileH;
			} else {
				h = height - height % tileH + tileH * 2;
			}

			cacheImg = Image.createImage(w, h);
			cacheGraphics = cacheImg.getGraphics();
			cacheW = cacheImg.getWidth();
			cacheH = cacheImg.getHeight();
		}
	}

	// 将背景层和瓦片绘制到缓冲区指定区域（缓冲区按环形回绕）
	private void drawCacheRows(Graphics g, int left, int top, int right,
			int bottom) {
		// left to right and top to bottom are inclusive, tile-aligned world pixels. Each tile
		// lands at its position modulo the cache size, wrapping to 0 at the cache edge. With
		// drawMode 2 the background block is drawn first and the tile over it; an id of -1 leaves
		// that layer out.
		int destY = top % cacheH;
		for (int y = top; y <= bottom; y += tileH) {
			int destX = left % cacheW;
			for (int x = left; x <= right; x += tileW) {
				if (drawMode == 2) {//是否绘制背景层
					int blockType;
					try {
						blockType = readBlockFlag(x, y);
					} catch (Exception ex) {
						blockType = -1;
					}

					if (blockType != -1) {
						g.setClip(destX, destY, blockW, blockH);
						g.drawImage(blockSheet, destX - blockType % blockSheetCols
								* blockW, destY - blockType / blockSheetCols * blockH,
								20);
					}
				}

				int tileIndex;
				try {
					tileIndex = readCell(x, y);
				} catch (Exception ex) {
					tileIndex = -1;
				}

				if (tileIndex != -1) {
					// The clip keeps one sheet cell, and the whole sheet is offset so that cell
					// lies on the target; e.g. tileIndex 5 with sheetCols 4 is column 1, row 1.
					// Anchor 20 is TOP | LEFT.
					g.setClip(destX, destY, tileW, tileH);
					g.drawImage(tileSheet,//绘制
							destX - tileIndex % sheetCols * tileW,
							destY - tileIndex / sheetCols * tileH, 20);
				}

				if ((destX += tileW) >= cacheW) {
					destX = 0;
				}
			}

			if ((destY += tileH) >= cacheH) {
				destY = 0;
			}
		}

	}

	private void drawCacheRegion(Graphics g, int srcX, int srcY, int width,
			int height, int destX, int destY) {
		g.setClip(destX, destY, width, height);
		g.drawImage(cacheImg, destX - srcX, destY - srcY, 20);
	}

	//将缓冲区画到画面
	private void drawViewport(Graphics g, int px, int py, int vw, int vh) {
		// Works out the cache range this view needs: for example, tileW 16, cacheW 256 and px 37
		// give columns 32 to 272, which is sixteen tiles or the full 256 pixels.
		int cacheX = px - px % tileW;
		int cacheY = py - py % tileH;
		int cacheR = (px + cacheW - tileW)
				- (px + cacheW - tileW) % tileW;
		int cacheB = (py + cacheH - tileH)
				- (py + cacheH - tileH) % tileH;
		if (cacheLeft < 0) {
			drawCacheRows(cacheGraphics, cacheX, cacheY, cacheR, cacheB);
			cacheLeft = cacheX;
			cacheTop = cacheY;
			cacheRight = cacheR;
			cacheBottom = cacheB;
		}

		// 同步水平边界
		if (cacheLeft != cacheX) {
			int startX, endX;
			// Only the newly covered columns are drawn, over the full new row span, into the ring
			// slots freed by columns that left. The row pass below then uses the new column span,
			// so the corners get filled as well.
			if (cacheLeft < cacheX) {
				startX = cacheRight + tileW;
				endX = cacheR;
			} else {
				startX = cacheX;
				endX = cacheLeft - tileW;
			}

			drawCacheRows(cacheGraphics, startX, cacheY, endX, cacheB);
			cacheLeft = cacheX;
			cacheRight = cacheR;
		}

		// 同步垂直边界
		if (cacheTop != cacheY) {
			int startY, endY;
			if (cacheTop < cacheY) {
				startY = cacheBottom + tileH;
				endY = cacheB;
			} else {
				startY = cacheY;
				endY = cacheTop - tileH;
			}

			drawCacheRows(cacheGraphics, cacheX, startY, cacheR, endY);
			cacheTop = cacheY;
			cacheBottom = cacheB;
		}

		// Offsets of the view's edges within the ring; when the end is not past the start, the
		// view wraps and is copied in pieces. E.g. cacheW 256, px 200, vw 240: startX 200 and endX
		// 184, so 56 pixels from x 200 go to screen 0 and 184 pixels from x 0 go to screen 56.
		int startX = px % cacheW;
		int startY = py % cacheH;
		int endX = (px + vw) % cacheW;
		int endY = (py + vh) % cacheH;
		if (endX > startX) {//横向未跨越缓冲区边界
			if (endY > startY) {
				drawCacheRegion(g, startX, startY, vw, vh, 0, 0);
			} else {
				drawCacheRegion(g, startX, startY, vw, vh - endY, 0, 0);
				drawCacheRegion(g, startX, 0, vw, endY, 0, vh - endY);
			}
		} else if (endY > startY) {
			drawCacheRegion(g, startX, startY, vw - endX, vh, 0, 0);
			drawCacheRegion(g, 0, startY, endX, vh, vw - endX, 0);
		} else {
			drawCacheRegion(g, startX, startY, vw - endX, vh - endY, 0, 0);
			drawCacheRegion(g, startX, 0, vw - endX, endY, 0, vh - endY);
			drawCacheRegion(g, 0, startY, endX, vh - endY, vw - endX, 0);
			drawCacheRegion(g, 0, 0, endX, endY, vw - endX, vh - endY);
		}

		g.setClip(0, 0, vw, vh);
	}

	// 释放地图数据资源
	public final void release() {
		// Afterwards the data arrays are null, so the next loadMapData allocates new ones; the
		// static sheets and cache stay in place for other maps.
		for (int i = 0; i < rowData.length; i++) {
			rowData[i] = null;
			cellData[i] = null;
		}

		rowData = null;
		cellData = null;
		blockIds = null;
		blockSheet = null;
		tileIds = null;
		tileSheet = null;
		System.gc();
	}

	// 加载地图数据
	public final int loadMapData() {
		InputStream is = null;
		try {
			is = ResourceUtil.openEntryStream("/res/m.bin",
					this.mapId);

			// Entry layout: a type byte that must be 0, a palette byte, mapCols and mapRows
			// shorts, tileW and tileH bytes, one tile id per tile, subCols and subRows bytes, then
			// one coded row per collision row. Returns the palette byte, or -1 on a wrong type or
			// any error.
			int type = ResourceUtil.readByte(is);
			if (type != 0) {
				is.close();
				return -1;
			}

			int palette = ResourceUtil.readByte(is);
			mapCols = ResourceUtil.readShort(is);
			this.mapRows = ResourceUtil.readShort(is);
			this.tileW = ResourceUtil.readByte(is);
			this.tileH = ResourceUtil.readByte(is);
			// tileIds and rowData are allocated only when null, so a reload without release keeps
			// the earlier arrays.
			if (tileIds == null) {
				this.tileIds = new byte[this.mapCols * this.mapRows];
			}

			this.pixelW = this.tileW * this.mapCols;
			this.pixelH = this.tileH * this.mapRows;
			is.read(this.tileIds);

			this.subCols = ResourceUtil.readByte(is);
			this.subRows = ResourceUtil.readByte(is);
			// Collision cells per tile: e.g. tileW 16 and subCols 8 give 2, so cols = mapCols * 2.
			this.subStepX = this.tileW / this.subCols;
			this.subStepY = this.tileH / this.subRows;
			byte tileSpecial = 0;
			int repeatCount = 0;
			int cols = this.mapCols * this.subStepX;
			int rows = this.mapRows * this.subStepY;
			if (this.rowData == null) {
				this.rowData = new byte[rows][];
			}

			for (int rowByType = 0; rowByType < rows; rowByType++) {
				tileSpecial = ResourceUtil.readByte(is);
				if (tileSpecial == 0) {
					this.rowData[rowByType] = new byte[1];
					rowData[rowByType][0] = 0;
				} else if (tileSpecial == 1) {
					this.rowData[rowByType] = new byte[cols + 1];
					is.read(this.rowData[rowByType], 1, cols);
					this.rowData[rowByType][0] = 1;
				} else {
					// The pair count is read as unsigned. Pairs are stored from index 2, which
					// leaves index 1 at 0.
					repeatCount = ResourceUtil.readByte(is);
					if (repeatCount < 0) {
						repeatCount += 256;
					}

					this.rowData[rowByType] = new byte[repeatCount * 2 + 2];
					is.read(this.rowData[rowByType], 2, repeatCount * 2);
					this.rowData[rowByType][0] = 2;
				}
			}

			buildRows();
			is.close();
			return palette;
		} catch (Exception ex) {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
			return -1;
		}
	}

	// 加载完整地图（瓦片+碰撞+背景+区域）
	public final void load(int mapId, int index, int type) {
		// Any exception ends loading with no message, and the fields not yet reached keep their
		// earlier values.
		try {
			this.drawMode = type;
			this.mapId = mapId;
			loadZones(this.mapId);
			int palette = loadMapData();
			// The raw entry byte picks the tile sheet, while the field keeps it modulo 3; e.g. 4
			// loads sheet 4 and reports index 1.
			this.palette = palette % 3;
			// Sheets are cached statically and reloaded only when the id changes.
			if (cacheImage == null || cacheId != palette) {
				cacheId = palette;
				cacheImage = null;
				cacheImage = ResourceUtil.loadImage("/res/fpng.bin", palette);
			}

			this.tileSheet = cacheImage;
			this.sheetCols = this.tileSheet.getWidth() / this.tileW;
			InputStream is = ResourceUtil.openEntryStream("/res/bm.bin", index);

			// Block entry layout: a skipped byte, a sheet id byte, blockCols and blockRows shorts,
			// blockW and blockH bytes, then one id per block.
			ResourceUtil.readByte(is); // 跳过头字节
			byte imageId = ResourceUtil.readByte(is);
			this.blockCols = ResourceUtil.readShort(is);
			this.blockRows = ResourceUtil.readShort(is);
			this.blockW = ResourceUtil.readByte(is);
			this.blockH = ResourceUtil.readByte(is);
			this.blockPixelCols = this.blockCols * this.blockW;
			this.blockPixelRows = this.blockRows * this.blockH;
			this.blockIds = new byte[this.blockCols * this.blockRows];
			is.read(this.blockIds);
			is.close();
			if (blockImage == null || blockImageId != imageId) {
				blockImageId = imageId;
				blockImage = null;
				blockImage = ResourceUtil.loadImage("/res/bpng.bin", imageId);
			}

			this.blockSheet = blockImage;
			this.blockSheetCols = this.blockSheet.getWidth() / this.blockW;
			ensureCache(viewX, viewY);
		} catch (Exception ex) {
		}
	}

	// 加载区域定义
	private void loadZones(int mapId) {
		try {
			InputStream is = ResourceUtil.openEntryStream("/res/z.bin", mapId);
			// The entry must start with 2. After two skipped bytes come a zone count and, per
			// zone, x, y, width and height shorts, stored here as min and max edges. Any other
			// first byte leaves the old zones in place.
			int flag = ResourceUtil.readByte(is);
			if (flag != 2) {
				is.close();
				return;
			}

			// 跳过两个头字节
			ResourceUtil.readByte(is);
			ResourceUtil.readByte(is);
			byte zoneCount = ResourceUtil.readByte(is);
			zoneMinX = new short[zoneCount];
			zoneMinY = new short[zoneCount];

			zoneMaxX = new short[zoneCount];
			zoneMaxY = new short[zoneCount];

			for (int i = 0; i < zoneCount; i++) {
				zoneMinX[i] = ResourceUtil.readShort(is);
				zoneMinY[i] = ResourceUtil.readShort(is);
				zoneMaxX[i] = (short) (zoneMinX[i] + ResourceUtil.readShort(is));
				zoneMaxY[i] = (short) (zoneMinY[i] + ResourceUtil.readShort(is));
			}

			setZone(0);
			is.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final int getPaletteIndex() {
		return palette;
	}

	/**
	 * Expands each coded row into cellData; a type 0 row becomes an all-zero row of the same
	 * length.
	 */
	private void buildRows() {
		if (cellData == null) {
			cellData = new byte[rowData.length][];
		}

		int cols = getPixelW() / subCols;
		byte[] cellRow;

		for (int i = 0; i < rowData.length; i++) {
			if (rowData[i][0] != 0) {
				cellRow = new byte[cols + 1];
				cellRow[0] = rowData[i][0];

				int dataIndex = 0;
				int runEnd = 0;

				// Reads (value, length) pairs; runEnd is the last column of the current run. For
				// example, pairs (5,3),(0,2) fill columns 1 to 3 with 5 and 4 to 5 with 0. Type 1
				// rows hold raw bytes and are copied as they are.
				if (rowData[i][0] == 1) {
					System.arraycopy(rowData[i], 1, cellRow, 1, cols);
				}
				for (int col = 1; rowData[i][0] != 1 && col <= cols; col++) {
					if (col > runEnd) {
						dataIndex += 2;
						runEnd += rowData[i][dataIndex + 1] & 255;
					}

					cellRow[col] = rowData[i][dataIndex];
				}

				cellData[i] = cellRow;
			} else {
				cellData[i] = new byte[cols + 1];
			}
		}
	}

	/**
	 * With two zones, side 0 takes the overlap in x (larger min, smaller max) but the union in y;
	 * any other side takes the union in x and the overlap in y. For example, x spans 0-100 and
	 * 50-200 give 50-100 on side 0.
	 */
	public final int getZoneMinX() {
		int result = zoneMinX[zoneIndex];
		if (zoneMode) {
			if (zoneSide == 0) {
				result = Math.max(zoneMinX[zoneIndex], zoneMinX[zoneIndex2]);
			} else {
				result = Math.min(zoneMinX[zoneIndex], zoneMinX[zoneIndex2]);
			}
		}

		return result;
	}

	public final int getZoneMaxX() {
		int result = zoneMaxX[zoneIndex];
		if (zoneMode) {
			if (zoneSide == 0) {
				result = Math.min(zoneMaxX[zoneIndex], zoneMaxX[zoneIndex2]);
			} else {
				result = Math.max(zoneMaxX[zoneIndex], zoneMaxX[zoneIndex2]);
			}
		}

		return result;
	}

	public final int getZoneMinY() {
		int result = zoneMinY[zoneIndex];
		if (zoneMode) {
			if (zoneSide == 0) {
				result = Math.min(zoneMinY[zoneIndex], zoneMinY[zoneIndex2]);
			} else {
				result = Math.max(zoneMinY[zoneIndex], zoneMinY[zoneIndex2]);
			}
		}

		return result;
	}

	public final int getZoneMaxY() {
		int result = zoneMaxY[zoneIndex];
		if (zoneMode) {
			if (zoneSide == 0) {
				result = Math.max(zoneMaxY[zoneIndex], zoneMaxY[zoneIndex2]);
			} else {
				result = Math.min(zoneMaxY[zoneIndex], zoneMaxY[zoneIndex2]);
			}
		}

		return result;
	}

	public final int getOffsetX() {
		return offsetX;
	}

	public final int getOffsetY() {
		return offsetY;
	}

	// 提取子地图碰撞块列表
	public final HitList extractSubMap(int startX, int startY, int cols,
			int rows) {
		// Scans x in the outer loop, so entries are added column by column. Each value comes from
		// getTileAt, so cells off the map or off the zone read 40.
		HitList blocks = new HitList(cols * rows);
		int maxX = startX + cols * subCols;
		int maxY = startY + rows * subRows;

		for (int x = startX; x < maxX; x += subCols) {
			for (int y = startY; y < maxY; y += subRows) {
				int tileValue = getTileAt(x, y);
				blocks.add(x, y, tileValue);
			}
		}

		return blocks;
	}

	// 设置多区域渲染模式
	public final void setZoneRange(int index1, int index2) {
		// Unlike setZone, this leaves the cache as it is. After clearZoneRange, only index1
		// applies, since it is now zoneIndex.
		zoneIndex = index1;
		zoneIndex2 = index2;
		zoneMode = true;
	}

	// 设置区域组合方式
	public final void setZoneMode(int mode) {
		zoneSide = mode;
	}

	public final void clearZoneRange() {
		zoneMode = false;
	}

	// 设置当前单区域
	public final void setZone(int index) {
		zoneIndex = index;
		resetCache();
	}

	// 查找包含指定点的区域索引
	public final int findZone(int x, int y) {
		// Both bounds are inclusive here, while getTileAt treats the max edges as outside; the
		// first zone that matches wins.
		for (int i = 0; i < zoneMinX.length; i++) {
			if (x < zoneMinX[i] || x > zoneMaxX[i]) {
				continue;
			}

			if (y < zoneMinY[i] || y > zoneMaxY[i]) {
				continue;
			}

			return i;
		}

		return -1;
	}

	// 在屏幕上直接绘制指定范围的瓦片
	public final void drawTiles(Graphics g, int startCol, int startRow,
			int colCount, int rowCount) {
		// Draws straight to g from tileIds at positions relative to scrollX and scrollY, bypassing
		// the cache and the shake offset.
		int drawY = startRow * this.tileH - scrollY;
		for (int row = 0; row < rowCount; row++) {
			int index = startRow * this.mapCols + startCol;
			int drawX = startCol * this.tileW - scrollX;
			for (int col = 0; col < colCount; col++) {
				byte tileIndex = tileIds[index];
				g.setClip(drawX, drawY, this.tileW, this.tileH);
				g.drawImage(this.tileSheet, drawX - tileIndex % this.sheetCols
						* this.tileW, drawY - tileIndex / this.sheetCols
						* this.tileH, 20);
				index++;
				drawX += this.tileW;
			}

			startRow++;
			drawY += this.tileH;
		}

	}

}
