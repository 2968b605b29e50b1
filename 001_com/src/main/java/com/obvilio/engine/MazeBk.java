/*
 * Treats a large maze as a grid of MazeBk pieces: each entry of BK_INDEX is handed to
 * `GameRule.getMazeBk` to get the piece covering that cell. World pixel coordinates are divided by
 * the piece size `_lw` × `_lh` to pick a piece, and the remainder addresses the inside of that
 * piece. The `getPiece*`, `drawPiece*` and `isPiece*` methods run TiledBackground's own logic on
 * that piece. `load` must run first, because it sets BK_INDEX and the piece size.
 */
package com.obvilio.engine;

import com.obvilio.game.GameRule;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MazeBk extends TiledBackground {

	public int _lw, _lh;
	public static int BK_INDEX[][] = null;
	public static int bk_maze[][] = { { 0x2a, 0x29, 0x29, 0x29, 0x29, 0x2f, 0x2a, 0x29, 0x32 },
			{ 0x27, 0x2a, 0x29, 0x2f, 0x2a, 0x30, 0x2b, 0x29, 0x2f },
			{ 0x2b, 0x2c, 0x29, 0x2c, 0x30, 0x27, 0x27, 0x2d, 0x30 },
			{ 0x2b, 0x29, 0x29, 0x2f, 0x27, 0x28, 0x2c, 0x29, 0x2e },
			{ 0x27, 0x2d, 0x29, 0x2c, 0x2c, 0x2f, 0x2a, 0x29, 0x31 },
			{ 0x28, 0x29, 0x29, 0x31, 0x2d, 0x2c, 0x2c, 0x29, 0x33 },
	};
	public static int bk_brige[][] = { { 0x4b, 0x4c, 0x4c, 0x4c, 0x4c, 0x4c, 0x4d } };

	public MazeBk(int grid_w, int grid_h) {
		super(grid_w, grid_h);

	}

	/**
	 * Atlas 33 and 8 select their grids; any other value keeps the previous BK_INDEX. The piece
	 * size is taken from the map dimensions that `super.load` sets.
	 */
	public void load(int atlas) {
		if (atlas == 33) {
			BK_INDEX = bk_brige;
		} else if (atlas == 8) {
			BK_INDEX = bk_maze;
		}
		super.load(atlas);
		_lw = _mapW;
		_lh = _mapH;
	}

	/**
	 * Indices past the grid are clamped to the last row or column: with w=100 and 9 columns,
	 * x=1200 gives column 12, which is clamped to 8.
	 */
	public static MazeBk getBk(int x, int y, int w, int h) {
		MazeBk strRet = null;
		int xIndex = x / w;
		int yIndex = y / h;

		if (yIndex >= BK_INDEX.length) {
			yIndex = BK_INDEX.length - 1;
		}

		if (xIndex >= BK_INDEX[0].length) {
			xIndex = BK_INDEX[0].length - 1;
		}
		strRet = GameRule.getMazeBk(BK_INDEX[yIndex][xIndex]);

		return strRet;
	}

	public TiledBackground getCurBk(int left, int top) {
		return getBk(left, top, _lw, _lh);
	}

	public void drawToGraphics(Graphics g, int ox) {
		int ex = _cw;
		int ey = _ch;
		MazeBk bk = getBk(_mapx, _mapy, _lw, _lh);
		bk.fastDraw(g, _mapx + ox, _mapy + ox, ex, ey);

	}

	/**
	 * Delegates to the covering piece with local coordinates, so left 250 with `_lw` 100 reads
	 * position 50 of the third piece.
	 */
	protected int getMapTile(int layer, int left, int top) {
		return getBk(left, top, _lw, _lh).getPieceMapTile(layer, (left) % _lw, (top) % _lh);
	}

	public int getPieceMapTile(int layer, int left, int top) {
		return super.getMapTile(layer, left, top);
	}

	/**
	 * Inside the grid (the check is inclusive), the block comes from the covering piece; otherwise
	 * the fixed value 0x1e is returned.
	 */
	public int getPhyBlock(int x, int y) {
		if (x <= _lw * BK_INDEX[0].length && y <= _lh * BK_INDEX.length) {
			MazeBk bk = getBk(x, y, _lw, _lh);
			return bk.getPiecePhyBlock(x % _lw, y % _lh);
		}
		return 0x1e;

	}

	public int getPiecePhyBlock(int x, int y) {
		return super.getPhyBlock(x, y);
	}

	/**
	 * Walks the world area one tile at a time while the screen position wraps modulo scrw and
	 * scrh. For each layer, bits from 12 up pick the image through the covering piece, the low 8
	 * bits pick the tile, and the low 12 bits give the flip mode. With an image 160 px wide and 16
	 * px tiles, tileIdx 23 reads x_off 48, y_off 32.
	 */
	protected void mappedDraw(Graphics g, int sx, int sy, int ex, int ey, int scrw, int scrh) {
		int bkIndex = 0;
		int bkw = _bktw;
		int bkh = _bkth;
		int y = sy % scrh;
		int tilecnt = _bkTileCntInX;
		for (int bby = sy; bby <= ey; bby += bkh) {
			int x = sx % scrw;
			for (int bbx = sx; bbx <= ex; bbx += bkw) {
				g.setClip(x, y, bkw, bkh);

				int _left = bbx;
				int _top = bby;
				for (int i = 0; i < _curMapLayers; i++) {
					int tileid;
					int pngid;
					int x_off;
					int y_off;

					if (i == 0) {
						Function.fillScreen(g, x, y, bkw, bkh, 0);
					}
					tileid = getMapTile(i, _left, _top);
					if (tileid == -1)
						continue;
					pngid = getBk(_left, _top, _lw, _lh).getImageIndex(tileid >> 12);
					paintPic = (Image) _image.get(new Integer(pngid));

					int flipMode = tileid & 0xfff;
					int tileIdx = tileid & 0xff;

					if (paintPic == null) {
						System.out.println("缺少PNG：" + (tileid >> 12));
					} else {
						// With no image, the tile count per row from the previous tile is kept.
						tilecnt = paintPic.getWidth() / bkw;
					}
					x_off = tileIdx % tilecnt * bkw;
					y_off = tileIdx / tilecnt * bkh;

					drawImageFlip(g, paintPic, x_off, y_off, bkw, bkh, x, y, flipMode);

				}

				// Cell index is column plus row times `_bkw`.
				drawActorInBk(g, _left / bkw + _top / bkh * _bkw, x, y, bkw, bkh);
				x += bkw;
				if (x >= scrw) {
					x = 0;
				}
			}
			y += bkh;
			if (y >= scrh) {
				y = 0;
			}
		}

	}

	/** Draws the shelter tile through the maze piece that contains it. */

	public void drawShelterTile(Graphics g, int _x, int _y) {

		// Tile coordinates are scaled to pixels only to choose the piece. The piece is then given
		// this map's scroll position before it draws.
		int x = _x *(_bktw);
		int y = _y *(_bkth);
		MazeBk bk = getBk(x, y, _lw, _lh);
		bk.setPositionInMap(_mapx, _mapy);
		bk.drawPieceShelterTile(g, _x, _y);
	}

	public void drawPieceShelterTile(Graphics g, int x, int y) {
		super.drawShelterTile(g, x, y);
	}

	/**
	 * Tile coordinates are reduced to the piece's own: with 160 px pieces of 16 px tiles there are
	 * 10 per piece, so tile 23 becomes 3.
	 */
	public boolean isShelterPhy(int _x, int _y) {
		int x = _x * (_bktw);
		int y = _y * (_bkth);
		int wCnt = _lw / _bktw;
		int hCnt = _lh / _bkth;
		return getBk(x, y, _lw, _lh).isPieceShelterPhy(_x % wCnt, _y % hCnt);

	}

	public boolean isPieceShelterPhy(int _x, int _y) {
		return super.isShelterPhy(_x, _y);
	}

}
