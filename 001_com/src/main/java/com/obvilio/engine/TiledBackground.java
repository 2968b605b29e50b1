/*
 * Loads a tiled map from packed resource files and draws it through a scrolling ring buffer.
 * loadMapTile reads the map header, the tile images it needs into a static cache, several layers
 * of 16-bit tile entries and per-row physics data, and can then mirror everything horizontally;
 * load follows it with setFastMode, which sizes the shared back buffer and forces a full redraw.
 * Each frame fastDraw compares the tile-aligned view range with the previous one, has mappedDraw
 * render only newly exposed strips into the wrapped buffer, and copies up to four pieces to the
 * screen. Physics queries decode empty, plain and run-length rows, and a per-tile actor table lets
 * actors be drawn into tiles as those tiles are redrawn.
 */
package com.obvilio.engine;

import com.obvilio.game.Actor;
import com.obvilio.game.GameMainLogic;
import com.obvilio.util.Function;
import com.obvilio.util.StreamReader;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class TiledBackground {

    // -------------------------------------------------------------------------------------
    // Public types and constants
    // -------------------------------------------------------------------------------------
    public static final byte C_EMPTY_LINE  = 0;
    public static final byte C_NORMAL_LINE = 1;
    public static final byte C_RLE_LINE    = 2;

    public static final int PAL_INDEX_HAIDI=0; 
    public static final int PAL_INDEX_SHANDONG=1;

    public int _cw, _ch;               // 视口宽高
    /**
     * Static, so every instance shares one view position; setPositionInMap writes it and
     * drawToGraphics reads it.
     */
    public static int _mapx, _mapy;    // 地图当前显示位置（显示左上角点在整个地图中的位置）

    /**
     * One byte array per physics row; element 0 is the row encoding (C_EMPTY_LINE, C_NORMAL_LINE
     * or C_RLE_LINE), empty rows hold only that byte, normal rows hold one value per column from
     * index 1, and run-length rows hold (value, count) pairs from index 2.
     */
    private byte[][] _axPhys;           // 地图中的Phys
    private byte[][] _forePhys;         // 遮罩物理数据
    public int _phytw;
    public int _phyth;
    public int _bkw;
    public int _bkh;                // ColCount, RowCount
    public int _bktw;
    public int _bkth;                // 逻辑层地砖宽高
    private Image _bkTileSet;                // 逻辑层地砖
    private Image _bkShareTileSet;           // 公共地砖
    public int _bkTileCntInX;
                                // 逻辑层地砖数目
    private byte[] _bkTile;                  // 逻辑层对应地图地砖数据
    public int _fbkw, _fbkh;         // 一屏多少块砖
    private int _fbktw, _fbkth;      // 遮罩层地砖宽高
    private byte[] _fbkTile;         // 遮罩层地砖压缩数据

	public		static	int	IMAGE_MAX_NUMBER = 9;
	/**
	 * Indexed by layer, then by row * _bkw + column; each entry packs an image slot in bits 12 and
	 * up, flip flags in bits 8 and 9 and the tile number in the low 8 bits, with -1 meaning empty.
	 */
	public		short[][] _bkTiles; // 多层地图

	/**
	 * Resource ids of the tile images this map uses; the image slot in a tile entry indexes this
	 * array.
	 */
	public		short[] _imageComId; // ImageCompressId
	public		static	int   _imageIndex;
	/**
	 * Static cache of loaded tile images keyed by Integer resource id, shared by all instances and
	 * pruned or refilled on each load.
	 */
	public		static	Hashtable   _image;
	public		int[] _imageId = new int[IMAGE_MAX_NUMBER];
				Image paintPic;
	public		int _synTicks;   // 设置地图位置的次数
	public		int _mapW;
	public		int _mapH;       // 地图大小
    public      int _curMapLayers;

	/**
	 * First tile layer that drawShelterTileForFore redraws; isShelterPhy sets it to 1 or 0 and
	 * otherwise leaves the last value.
	 */
	private		int _phyMapLayer;
    /**
     * Set to true in the constructor, so maps load mirrored unless setFlipMapFlag(false) is called
     * before load.
     */
    private     boolean _needFlipMap;
    /**
     * Set by setBattleFlag; loadMapTile resets it to false after skipping the image-cache pruning
     * once.
     */
    private     boolean _repeatMap;

	int _xoff;
	int _yoff;
	int _ratio;
	int _layers;

    public static final int C_PHY_EMPTY = 0;
    public static final int C_PHY_SOLID = 1;
    public static final int C_PHY_BORDER = 30;
    public static final int C_PHY_SOLID_COLOR = 0xff00;

    public static final int C_SHELTER_PHY_2 = 2;
    public static final int C_SHELTER_PHY_3 = 3;
    public static final int C_SHELTER_PHY_4 = 4;
    public static final int C_SHELTER_PHY_5 = 5;
    public static final int C_SHELTER_PHY_6 = 6;

    public static final int C_SHELTER_PHY_STAIR = 7;    // 可遮挡人的楼梯

    public static final int C_PHY_STAIR = 8;            // 楼梯

    public static final int C_PHY_HALF_BOTTOM = 9;
    public static final int C_PHY_HALF_TOP = 10;
    public static final int C_PHY_HALF_RIGHT = 11;
    public static final int C_PHY_HALF_LEFT = 12;


	/**
	 * The tile-aligned map range currently held in _backImg; _prevMapX0 below zero means the whole
	 * buffer must be redrawn.
	 */
	private static int _prevMapX0, _prevMapY0;  // 快速绘制使用
	private static int _prevMapX1, _prevMapY1;
	/**
	 * One back buffer shared by all instances, created once by setFastMode and never resized
	 * afterwards.
	 */
	private static Image    _backImg;
	private static Graphics _gb;
    public int _bkId;

    /**
     * Creates the actor tables, which only this constructor creates, and the shared image cache if
     * no earlier instance made it.
     */
    public TiledBackground(int viewWidth, int viewHeight) {

        _cw = viewWidth;
        _ch = viewHeight;
        initActorInBk();
		_needFlipMap = true;
		if(_image==null)_image=new Hashtable();

    }

    /**
     * Also bumps _synTicks, so that counter tracks how many times the position was set.
     */
    public void setPositionInMap(int x, int y) {
        _mapx = x;
        _mapy = y;
		countTicks();
    }
	/**
	 * Forces the next fastDraw to redraw the whole buffer instead of only new strips.
	 */
	public void init() {
        _prevMapX0 = -1;
		_prevMapY0 = -1;
	}

	public int getMapWidth() {
		return _mapW;
	}

	public int getMapHeight() {
		return _mapH;
	}

	public void drawToGraphics(Graphics g)  {
		fastDraw(g, _mapx, _mapy, _cw, _ch);
	}

    /**
     * Offsets both axes by gap, e.g. gap 4 at view (100, 50) draws from (104, 54); the stored
     * position is unchanged.
     */
    public void drawToGraphics(Graphics g, int gap)  {
		fastDraw(g, _mapx + gap, _mapy + gap, _cw, _ch);
	}

    /**
     * Takes pixel coordinates: outside the map gives C_PHY_BORDER, no physics data or a row past
     * the stored ones gives C_PHY_EMPTY, otherwise the row is decoded by its encoding.
     */
    public int getPhyBlock(int x, int y) {
        if(_axPhys == null) return C_PHY_EMPTY;
        if(x < 0 || y < 0 || x >= getMapWidth() || y >= getMapHeight())
            return C_PHY_BORDER;
        // Columns use the physics tile size, which is read separately from the drawing tile size.
        int col = x / _phytw, row = y / _phyth;
        if(row >= _axPhys.length) return C_PHY_EMPTY;
        if(_axPhys[row][0] == C_EMPTY_LINE) return C_PHY_EMPTY;
        if(_axPhys[row][0] == C_NORMAL_LINE) return _axPhys[row][col + 1];

        // Counts are read unsigned and added until they reach col + 1, e.g. pairs (5,3),(0,4) and
        // col 4: 3 < 5, then 7 >= 5, so pos lands on the second pair and 0 is returned.
        int fs = 0, i = 2, pos;
        do {
            fs += _axPhys[row][i + 1];
            if(_axPhys[row][i + 1] < 0) fs += 256;
            i += 2;
        } while(fs < col + 1);
        pos = i - 2;
        return _axPhys[row][pos];
    }

    /**
     * Same decoding as getPhyBlock but takes tile indices bounded by the drawing grid (_bkw,
     * _bkh); it reads _axPhys without a null check, so a map must be loaded first.
     */
    private final int getPhyByTile(int col, int row) {
		if(col < 0 || row < 0 || col >= _bkw || row >= _bkh)
            return C_PHY_BORDER;
		if(_axPhys[row][0] == C_EMPTY_LINE) return C_PHY_EMPTY;
		if(_axPhys[row][0] == C_NORMAL_LINE) return _axPhys[row][col + 1];

        int fs = 0, i = 2, pos;
        do {
            fs += _axPhys[row][i + 1];
            if(_axPhys[row][i + 1] < 0) fs += 256;
            i += 2;
        } while(fs < col + 1);
        pos = i - 2;
		return _axPhys[row][pos];
	}

	/**
	 * Walkable codes are empty, shelter codes 2, 4 and 6, and -1; the tile is decoded again for
	 * each comparison until one matches.
	 */
	public final boolean isPass(int col, int row){
		return 	getPhyByTile(col,  row)==C_PHY_EMPTY ||
				getPhyByTile(col,  row)==C_SHELTER_PHY_2 ||
				getPhyByTile(col,  row)==C_SHELTER_PHY_4 ||
				getPhyByTile(col,  row)==C_SHELTER_PHY_6 || 
				getPhyByTile(col,  row)==-1
				;
	}

	/**
	 * Bytes below -1 are read as unsigned, e.g. -56 becomes 200, while -1 is kept as the empty
	 * marker.
	 */
	protected int getForeTile(int x, int y) {
        int fxy = _fbkTile[y / _fbkth * _fbkw + x / _fbktw];
        if(fxy < -1) fxy += 256;
        return fxy;
    }

	/**
	 * Same unsigned conversion as getForeTile, over the single-layer _bkTile grid.
	 */
	protected int getBKTile(int x, int y) {
		int fxy = _bkTile[y / _bkth * _bkw + x / _bktw];
		if(fxy < -1) fxy += 256;
		return fxy;
	}

	/**
	 * Takes pixel coordinates. Only values from -256 to -2 change: adding 256 maps them to 0..254,
	 * while anything lower is restored by the second step. This turns a mirrored empty entry back
	 * into -1: flipMapTile gives -1 ^ 0x100 = -257, and -257 + 256 = -1.
	 */
	protected int getMapTile(int layer, int x, int y) {
		int fxy = _bkTiles[layer][y / _bkth * _bkw + x / _bktw];
		if(fxy < -1) fxy += 256;
		if(fxy < -1) fxy -= 256;
		return fxy;
	}

	// 创建快速绘制用的后台缓冲图（比视口多出一圈地砖）
	private void setFastMode(int ww, int hh) {
		// The buffer holds whole tiles plus at least one spare column and row beyond the view so
		// it can wrap, e.g. width 240 with 16-pixel tiles gives 256, width 250 gives 250 - 10 + 32
		// = 272. Being static and created once, a later map with other tile sizes keeps the first
		// size.
		if(_backImg == null) {
            int width = 0, height = 0;
            if((ww % _bktw) == 0) width = (ww + _bktw);
            else width = (ww - ww % _bktw + _bktw * 2);
            if((hh % _bkth) == 0) height = (_ch + _bkth);
            else height = (hh - hh % _bkth + _bkth * 2);
            _backImg = Image.createImage(width, height);
			_gb = _backImg.getGraphics();
		}
		// Resetting the previous range makes the next fastDraw repaint the whole new map.
		init();
	}

	/**
	 * Renders map pixels mx0..mx1 by my0..my1 (inclusive, tile-aligned) into a ring buffer of
	 * width by height: the target cell is the map position modulo the buffer size, so a map tile
	 * always lands in the same buffer cell. Map coordinates also wrap modulo the map size.
	 */
	protected void mappedDraw(Graphics g, int mx0, int my0, int mx1, int my1, int width, int height) {

		int t_imageId = 0;
        int spr, ms, layer;
        int bxBegin, byBegin, bxEnd, byEnd;
        int ex, ey;
        int fxy;
        byBegin = my0 % height;
        // Tiles-per-row used for the first drawn tile if its image is missing; afterwards it keeps
        // the last found image's value.
        int tileSetW = _bkTileCntInX;

        for(byEnd = my0; byEnd <= my1; byEnd += _bkth) {
            bxBegin = mx0 % width;
            ey = byEnd % _mapH;

            for(bxEnd = mx0; bxEnd <= mx1; bxEnd += _bktw) {
                ex = bxEnd % _mapW;
                // Clipping to the cell keeps every layer and any actor drawn afterward inside this
                // tile.
                g.setClip(bxBegin, byBegin, _bktw, _bkth);

				for(layer=0; layer<_curMapLayers; layer++) {
                    if(layer==0) Function.fillScreen(g, bxBegin, byBegin, _bktw, _bkth, 0);
					fxy = getMapTile(layer,ex,ey);
                    if(fxy != -1){
                        // E.g. 0x2105 selects image slot 2 and tile 5 with the mirror bit 0x100
                        // set; spr keeps the flip bits for drawImageFlip and ms is the tile number
                        // used to find the source cell.
                        t_imageId = fxy >> 12;
                    	int pngName = getImageIndex(t_imageId);
                    	paintPic=(Image)_image.get(new Integer(pngName));
                        spr = fxy & 0xfff;    // 砖块序号及翻转标志
                        ms = fxy & 0xff;
                        // A missing image is only logged; drawImageFlip then receives null and
                        // draws nothing, and tileSetW keeps its previous value.
                        if(paintPic==null){
                        	System.out.println("缺少PNG："+(fxy>>12));
                        }else tileSetW=paintPic.getWidth()/_bktw;
                        drawImageFlip(g, paintPic, (ms % tileSetW) * _bktw, (ms / tileSetW) * _bkth, _bktw, _bkth, bxBegin, byBegin, spr);
					}
				}
                // Actors registered on this map tile are drawn after all layers, inside the same
                // clip.
                drawActorInBk(g, ex / _bktw + ey / _bkth * _bkw, bxBegin, byBegin, _bktw, _bkth);

                // Wrapping at the buffer edge lines up because the buffer size is a whole number
                // of tiles.
                bxBegin += _bktw;
                if(bxBegin >= width)
                    bxBegin = 0;
            }
            byBegin += _bkth;
            if(byBegin >= height)
                byBegin = 0;
        }
    }

    /**
     * Outlines tiles with code C_PHY_SOLID in C_PHY_SOLID_COLOR and draws nothing for any other
     * code; the size parameters shadow the tile-size fields.
     */
    public void drawPhyInfo(Graphics g, int bxBegin, int byBegin,
                            int _bktw, int _bkth, int phyCode) {
        switch(phyCode) {
            case C_PHY_SOLID:
                g.setClip(bxBegin, byBegin, _bktw, _bkth);
                g.setColor(C_PHY_SOLID_COLOR);
                g.drawRect(bxBegin, byBegin, _bktw - 1, _bkth - 1);
                break;
            case C_PHY_EMPTY:
            default:
                break;
        }
    }

/**图层翻转操作*/
    public void drawImageFlip(Graphics g, Image bmp, int srcX, int srcY,
			int w, int h, int desX, int desY, int flag) {
		// Bit 0x100 selects a horizontal mirror, bit 0x200 a mirror plus 180 degree turn (a
		// vertical flip), and both together a plain 180 degree turn. The region is drawn only when
		// it lies inside the image, so a tile number beyond the image draws nothing.
		int trans=0;
		if((flag & 0x100)!=0){
			trans=Sprite.TRANS_MIRROR;
		}
		if( (flag & 0x200)!=0){
			trans=Sprite.TRANS_MIRROR_ROT180;
		}
		if((flag & 0x100)!=0 && (flag & 0x200)!=0){
			trans=Sprite.TRANS_ROT180;
		}
		if(bmp==null){
			System.out.println("空");
		}else if(srcX+w<=bmp.getWidth() && srcY+h<=bmp.getHeight()){
			g.drawRegion(bmp, srcX, srcY, w, h, trans, desX, desY, Graphics.TOP | Graphics.LEFT);
		}
	}
	/**
	 * Only the low 4 bits are used, so slots 0..15; a slot beyond _imageComId gives -1, which is
	 * not a cache key, so that tile is logged as missing or skipped.
	 */
	public int getImageIndex(int index){
		//显示图片：在地砖组资源中找到对应的id
		index &= 0x0f;		//取低4位
		if(index>=0 && index<_imageComId.length)
			return _imageComId[index];
		return -1;
	}


    /**
     * Draws the whole buffer offset so that buffer point (x0, y0) lands on screen point (mx0,
     * my0), clipped to a wx by hy rectangle there.
     */
    private final void copyFromBackImage(Graphics g, int x0, int y0,
            int wx, int hy, int mx0, int my0) {
        g.setClip(mx0, my0, wx, hy);
        g.drawImage(_backImg, mx0 - x0, my0 - y0, Graphics.TOP | Graphics.LEFT);
    }

	/**
	 * x, y is the view's map position and ww, hh the view size; the buffer must already exist,
	 * which load ensures through setFastMode.
	 */
	protected void fastDraw(Graphics g, int x, int y, int ww, int hh) {
		int backWid = _backImg.getWidth(), backHeig = _backImg.getHeight();

		_gb.setClip(0, 0, _backImg.getWidth(), _backImg.getHeight());
        _gb.setColor(0x00ffffff);

        int mx0, my0, mx1, my1;
		// Tile-aligned range the buffer can hold, e.g. x 37, 16-pixel tiles, buffer 256: mx0 = 32
		// and mx1 = 277 - 277 % 16 = 272, i.e. 16 columns filling the buffer.
		mx0 = x - x % _bktw;
		my0 = y - y % _bkth;
		mx1 = (x + backWid - _bktw) - (x + backWid - _bktw) % _bktw;
		my1 = (y + backHeig - _bkth) - (y + backHeig - _bkth) % _bkth;

       // First draw after init renders the whole range.
       if(_prevMapX0 < 0) {

           mappedDraw(_gb, mx0, my0, mx1, my1, backWid, backHeig);
           _prevMapX0 = mx0;
		   _prevMapY0 = my0;
           _prevMapX1 = mx1;
		   _prevMapY1 = my1;

        } else {
            // Only newly exposed columns are drawn, over the current row range, so new corner
            // tiles are covered here.
            if (_prevMapX0 != mx0) {
                int cx0, cx1;
                // Moving right exposes columns after the old right edge; moving left, those before
                // the old left edge.
                if (_prevMapX0 < mx0) {
                    cx0 = _prevMapX1 + _bktw;
                    cx1 = mx1;
                } else {
                    cx0 = mx0;
                    cx1 = _prevMapX0 - _bktw;
                }
                mappedDraw(_gb, cx0, my0, cx1, my1, backWid, backHeig);
            }

            // Runs after the horizontal step, whose new columns already span the new rows, so
            // corner tiles are not drawn twice.
            if (_prevMapY0 != my0) {
                int cy0, cy1, cx0, cx1;
                // Moving down exposes rows after the old bottom edge; moving up, rows before the
                // old top edge.
                if (_prevMapY0 < my0) {
                    cy0 = _prevMapY1 + _bkth;
                    cy1 = my1;
                    cx0 = _prevMapY0;
                    cx1 = my0 - _bkth;
                } else {
                    cy0 = my0;
                    cy1 = _prevMapY0 - _bkth;
                    cx0 = my1 + _bkth;
                    cx1 = _prevMapY1;
                }
                // The new rows are drawn only over columns the horizontal step left out: after a
                // move right mx0.._prevMapX1, after a move left _prevMapX0..mx1, otherwise the
                // whole width.
                if (_prevMapX0 < mx0) {
                    mappedDraw(_gb, mx0, cy0, _prevMapX1, cy1, backWid, backHeig);
                } else if(_prevMapX0 > mx0) {
                    mappedDraw(_gb, _prevMapX0, cy0, mx1, cy1, backWid, backHeig);
                } else {
                    mappedDraw(_gb, mx0, cy0, mx1, cy1, backWid, backHeig);
                }
                _prevMapY0 = my0;
                _prevMapY1 = my1;
            }
            _prevMapX0 = mx0;
            _prevMapX1 = mx1;

        }

        _gb.setClip(0, 0, _backImg.getWidth(), _backImg.getHeight());

        // 后台缓冲图按环形使用，需要时分块拷贝到屏幕
        int overx = x % backWid;
        int overy = y % backHeig;
        int mapx = (x + ww) % backWid;
        int mapy = (y + hh) % backHeig;
        if(mapx > overx) {
            if(mapy > overy) {
                copyFromBackImage(g, overx, overy, ww, hh, 0, 0);
            } else {
                copyFromBackImage(g, overx, overy, ww, hh - mapy, 0, 0);
                copyFromBackImage(g, overx, 0, ww, mapy, 0, hh - mapy);
            }
        } else {
            // E.g. buffer 256, x 200, ww 240: overx 200, mapx 184, so buffer columns 200..255 fill
            // the first 56 screen columns and columns 0..183 the remaining 184.
            if(mapy > overy) {
                copyFromBackImage(g, overx, overy, ww - mapx, hh, 0, 0);
                copyFromBackImage(g, 0, overy, mapx, hh, ww - mapx, 0);
            } else {
                // Wrapped on both axes: four corner pieces.
                copyFromBackImage(g, overx, overy, ww - mapx, hh - mapy, 0, 0);
                copyFromBackImage(g, overx, 0, ww - mapx, mapy, 0, hh - mapy);
                copyFromBackImage(g, 0, overy, mapx, hh - mapy, ww - mapx, 0);
                copyFromBackImage(g, 0, 0, mapx, mapy, ww - mapx, hh - mapy);
            }
        }
    }

	/**
	 * Drops the map arrays and actor tables while the shared back buffer and image cache stay;
	 * addActorInfo and drawActorInBk need the actor tables, which only the constructor creates.
	 */
	public void dispose() {
        if(_axPhys != null) {
            int length = _axPhys.length;
            for(int i = 0; i < length; i++)
                _axPhys[i] = null;
            _axPhys = null;
        }

        if(_forePhys != null) {
            int length = _forePhys.length;
            for(int i = 0; i < length; i++)
                _forePhys[i] = null;
            _forePhys = null;
        }

        if(_bkTiles != null) {
            int length = _bkTiles.length;
            for(int i = 0; i < length; i++)
                _bkTiles[i] = null;
            _bkTiles = null;
        }
        _bkShareTileSet = null;
        _bkTile = null;
        _bkTileSet = null;
        _fbkTile = null;
        disActorInBK();
        System.gc();

	}

    // 绘制遮罩区域
    public void drawShelterTile(Graphics g, int x, int y) {
        // x, y are tile indices. isShelterPhy is called only to set _phyMapLayer, which
        // drawShelterTileForFore reads, so this order matters; code 4 tiles are not redrawn.
        isShelterPhy(x, y);

        if(isDrawShelterTile(x, y)) {
           drawShelterTileForFore(g, x, y);
        }
    }

    /**
     * Redraws layers from _phyMapLayer upward over one tile at its screen position (map position
     * minus the view offset), skipping tiles outside a fixed 320 by 240 area; unlike mappedDraw, a
     * missing image skips that layer.
     */
    private final void drawShelterTileForFore(Graphics g, int x, int y) {
        int bxBegin, byBegin;
        int fxy;
        int layer, tileSetW;
        bxBegin = x * _bktw - _mapx;
        byBegin = y * _bkth - _mapy;

        if(bxBegin >= 320 || bxBegin + _bktw <= 0 || byBegin >= 240 || byBegin + _bkth <= 0)
            return;
        g.setClip(bxBegin, byBegin, _bktw, _bkth);
        for(layer = _phyMapLayer; layer < _curMapLayers; layer++) {
            // getMapTile takes pixels, so the screen position is turned back into map pixels.
            fxy = getMapTile(layer, bxBegin + _mapx, byBegin + _mapy);
            if(fxy!=-1){
                int imageIndex = fxy >> 12;
                int pngName = getImageIndex(imageIndex);
                paintPic = (Image) _image.get(new Integer(pngName));
                if(paintPic == null) continue;
                int spr = fxy & 0xfff;    // 砖块序号及翻转标志
                int spr_idx = fxy & 0xff;
                tileSetW = paintPic.getWidth() / _bktw;
                drawImageFlip(g, paintPic, (spr_idx % tileSetW) * _bktw,
                    (spr_idx / tileSetW) * _bkth, _bktw, _bkth, bxBegin, byBegin, spr);
            }
        }
   }

    /**
     * True only for shelter code 3 and C_PHY_SOLID.
     */
    public boolean isShelterSolPhy(int x, int y) {
        int phy = getShelterInfo(x, y);
        switch(phy) {

        case C_SHELTER_PHY_3:
        case C_PHY_SOLID:
            return true;
        }
        return false;
    }

    // 切换地图多层才使用
    // 判定是否是遮挡实体阻挡
    public boolean isShelterPhy(int x, int y) {
        // Codes 2, 3, 4 and the shelter stair make drawShelterTileForFore start at layer 1; codes
        // 5 and 6 make it start at layer 0. C_PHY_BORDER returns true without changing the layer.
        int phy = getShelterInfo(x, y);

        switch(phy) {

        case C_SHELTER_PHY_STAIR:
        case C_SHELTER_PHY_4:
        case C_SHELTER_PHY_3:
        case C_SHELTER_PHY_2:
            _phyMapLayer = 1;
            return true;

        case C_SHELTER_PHY_6:
        case C_SHELTER_PHY_5:
            _phyMapLayer = 0;
            return true;

        case C_PHY_BORDER:
            return true;
        }
        return false;
    }

    // 是否需要绘制遮罩层
    public final boolean isDrawShelterTile(int x, int y) {
        // Only code 4 suppresses redrawing; borders and empty tiles still return true.
        int phy = getShelterInfo(x, y);
        switch(phy) {
        case C_SHELTER_PHY_4:
            return false;
        default:
            return true;
        }
    }

	/**
	 * Same tile-index decoding as getPhyByTile.
	 */
	public final int getShelterInfo(int x, int y){
        int e, fs, pos;
        byte[][] axPhys = _axPhys;
        if(x < 0 || x >= _bkw || y < 0 || y >= _bkh)
            return C_PHY_BORDER;

        if(axPhys[y][0] == C_EMPTY_LINE) return C_PHY_EMPTY;
        if(axPhys[y][0] == C_NORMAL_LINE) return axPhys[y][x + 1];

            fs = 0;
            e = 2;
            do {
                fs += axPhys[y][e + 1];
                if(axPhys[y][e+1] < 0) fs += 256;
                e += 2;
            } while(fs < x + 1);
            pos = e - 2;
            return axPhys[y][pos];
	}

    /**
     * Integer division truncates toward zero, so negative x gets one subtracted: -5 with 16-pixel
     * tiles gives 0 - 1 = -1.
     */
    public final int conversionTileIndexLeft(int x) {
        int tx = x / _bktw;
        return x < 0 ? tx - 1 : tx;
    }

    /**
     * x is an exclusive right edge: decrementing first maps 32 to tile 1 (pixel 31) rather than 2.
     */
    public final int conversionTileIndexRight(int x) {
        return --x/_bktw;
    }

    public final int conversionTileIndexTop(int y) {
        return y / _bkth;
    }

    /**
     * Same exclusive-edge rule for bottoms.
     */
    public final int conversionTileIndexBottom(int y) {
        return --y/_bkth;
    }

	// 是否为当前地图
	public final boolean isEqual(int ind,int pal){
        // Only the map id is compared; pal is ignored.
        if(_bkId == ind)
			return true;
		return false;
	}
    // 地图加载
	public void load(int ind) {
        // Sets the map id, reads the map, then prepares the buffer and forces a full redraw; the
        // flip and battle flags must be set before this.
        _bkId = ind;
		loadMapTile(ind);
		setFastMode(_cw, _ch);
	}
	// 加载地图
	private final  void loadMapTile(int ind) {
        try {
			// 加载压缩地块数据
			int smallno=ind/10;
			// ind selects file and entry, e.g. 43 reads entry 3 of /res/backtile4.bin.
			int bigno=ind%10;
				String s = "/res/backtile"+smallno+".bin";
				InputStream in;
				int i;
				in = StreamReader.openDataFile(s, bigno);
				byte map_coobj_count;

				// Header: one skipped byte, map size in tiles as two shorts, then tile width and
				// height as bytes.
				StreamReader.readByte(in);
				_bkw = StreamReader.readShort(in);
				_bkh = StreamReader.readShort(in);
				_bktw = StreamReader.readByte(in);
				_bkth = StreamReader.readByte(in);
				_mapW=_bktw*_bkw;
				_mapH=_bkth*_bkh;

				// 读地砖图片id
				map_coobj_count = StreamReader.readByte(in);
				_imageComId=new short[map_coobj_count];
				for(i=0 ; i<map_coobj_count ; i++){
					_imageComId[i]=StreamReader.readShort(in);
				}

				// Unless the battle flag is set, cached images not listed for this map are
				// removed, comparing keys after truncation to a byte.
				if(!_repeatMap) {
                    Enumeration keys = _image.keys();
                    while (keys.hasMoreElements()) {
                        Object obj = keys.nextElement();
                        byte mapIndex = ((Integer) obj).byteValue();
                        boolean visible = true;
                        for (int index = 0; index < _imageComId.length; index++) {
                            if (_imageComId[index] == mapIndex) {
                                visible = false;
                                break;
                            }
                        }
                        if(visible) {
                            _image.remove(obj);
                        }
                    }
                } else _repeatMap = false;
                // Images missing from the cache are loaded, and ids 0 and 8 are always reloaded
                // since getSpeicalIndex can pick a different overlay block for them per map. An id
                // splits like ind, e.g. 23 is entry 3 of /res/backpng2.bin.
                for (int i1 = 0; i1 < _imageComId.length; i1++) {
                    if (_image.get(new Integer(_imageComId[i1])) == null ||
                    		_imageComId[i1]==8 || _imageComId[i1]==0) {

                        int l1 = _imageComId[i1] / 10;
                        int k1 = _imageComId[i1] % 10;

                        int spNF = getSpeicalIndex(ind, l1 * 10 + k1);
                        Image img = null;
                        // -2 (every image other than 0 and 8) uses the plain loader; -1 goes
                        // through loadXpngImage, which then copies no block.
                        if (spNF < -1)
                        {
                            img = StreamReader.loadPng("/res/backpng"+l1+".bin", k1);
                        }
                        else
                        {
                        	img = loadXpngImage("/res/backpng"+l1+".bin", k1, spNF);
                        }
                        _image.put(new Integer(_imageComId[i1]), img);
                    }
                }
                // 读取地图层数
                _curMapLayers = StreamReader.readByte(in);

				// Each layer holds _bkw * _bkh shorts in row order followed by two bytes that are
				// skipped.
				_bkTiles = new short[_curMapLayers][_bkw * _bkh];
				for( int c = 0; c < _curMapLayers; c++){
	            	for(i = 0; i < _bkw * _bkh; i++) {
						_bkTiles[c][i] = StreamReader.readShort(in);
	            	}
	            	StreamReader.readShort(in);//跳过每层末尾的2字节
	            }
                // 读阻挡碰撞信息
				_phytw = StreamReader.readByte(in);
				_phyth = StreamReader.readByte(in);

                short ll = StreamReader.readShort(in);
                short hh = StreamReader.readShort(in);
                _axPhys = new byte[hh][];
                int cmpr;
                for(i = 0; i < hh; i++) {
                    // An empty row keeps only its type byte; a normal row reads ll values into
                    // indices 1..ll; a run-length row reads an unsigned pair count t, then t
                    // (value, count) pairs from index 2, leaving index 1 unused.
                    cmpr = StreamReader.readByte(in);
                    if(cmpr == C_EMPTY_LINE) {
                        _axPhys[i] = new byte[1];
                        _axPhys[i][0] = C_EMPTY_LINE;
                    } else if(cmpr == C_NORMAL_LINE) {
                        _axPhys[i] = new byte[ll + 1];
                        new DataInputStream(in).readFully(_axPhys[i], 1, ll);
                        _axPhys[i][0] = C_NORMAL_LINE;
                    } else {
                        int t = StreamReader.readByte(in);
                        if(t < 0) t += 256;
                        _axPhys[i] = new byte[(t + 1) << 1];
                        new DataInputStream(in).readFully(_axPhys[i], 2, t << 1);
                        _axPhys[i][0] = C_RLE_LINE;
                    }
                }
                // Mirroring runs after all data is read so tiles and physics stay aligned.
                if(_needFlipMap) {
                    _bkTiles = flipMapTile(_bkTiles, _bkw);
                    _axPhys = flipMapAxphys(_axPhys);
                }
                in.close();
                in = null;


		} catch(Exception e) {
          // A read error is only printed, leaving whatever was read so far in the fields; load
          // still goes on to setFastMode.
          e.printStackTrace();
        }
    }

    /**
     * Mirrors every layer in place and returns the same array: each run of unitWidth entries (one
     * map row) is reversed, then bit 0x100 is toggled on every entry so each tile image is
     * mirrored too; -1 entries become -257, which getMapTile turns back into -1.
     */
    private short[][] flipMapTile(short[][] map, int unitWidth) {
        int y, x;
        short[][] f_map = map;

        for(y = 0; y < f_map.length; y++) {
            for(x = 0; x < f_map[y].length; x += unitWidth) {
                copyConverse(f_map[y], x, x + unitWidth - 1);
            }
        }

        for(y = 0; y < f_map.length; y++) {
            for(x = 0; x < f_map[y].length; x++) {
                f_map[y][x] = (short)(f_map[y][x] ^ 0x100);
            }
        }

        return f_map;
    }

    /**
     * Builds a new outer array reversing the order within each group of layers rows, e.g. with
     * layers 3 rows 0,1,2 become 2,1,0. The 0x100 toggle from index 2 acts on inner arrays shared
     * with map, so the input changes too.
     */
    private short[][] flipMapFseq(short[][] map, int layers) {
        int y, x, ex;
        short[][] f_map = new short[map.length][];

        for(y = 0; y < f_map.length; y += layers) {
            for(ex = y, x = y + layers; ex < x; ex++) {
                f_map[ex] = map[y + layers - 1 - (ex - y)];
            }
        }

        for(y = 0; y < f_map.length; y++) {
            if(f_map[y] != null) {
                for(x = 2; x < f_map[y].length; x++) {
                    f_map[y][x] = (short)(f_map[y][x] ^ 0x100);
                }
            }
        }
        return f_map;
    }

    /**
     * Empty rows are shared; normal rows are reversed in place and shared; run-length rows get a
     * new array with pairs in reverse order, e.g. A,B,C become C,B,A, mirroring the runs with
     * unchanged counts, and index 1 stays 0.
     */
    private byte[][] flipMapAxphys(byte[][] axphys) {

        int y, x;
        byte[][] f_axphys;
        f_axphys = new byte[axphys.length][];

        for(y = 0; y < f_axphys.length; y++) {
            switch(axphys[y][0]) {
            case C_EMPTY_LINE:
                f_axphys[y] = axphys[y];
                break;
            case C_NORMAL_LINE:
                copyConverse(axphys[y], 1, axphys[y].length - 1);
                f_axphys[y] = axphys[y];
                break;
            case C_RLE_LINE:
                f_axphys[y] = new byte[axphys[y].length];
                f_axphys[y][0] = axphys[y][0];
                for(x = 2; x < axphys[y].length; x += 2) {
                    f_axphys[y][x] = axphys[y][axphys[y].length - 2 - x + 2];
                    f_axphys[y][x + 1] = axphys[y][axphys[y].length - 1 - x + 2];
                }
                break;
            }
        }

        return f_axphys;
    }
	private void countTicks(){
		_synTicks++;
	}

    // 获取带透明信息的图片
    public static Image loadXpngImage(String fn, int imgNumInSwf, int speicalIndex) {
        // Entry layout: a flag byte (if positive, one more byte is skipped), a block count, then
        // when blocks exist an overlay offset and a block length as ints followed by that many
        // equal-length blocks, and finally the PNG length and bytes; block speicalIndex is kept
        // and the rest skipped.
        InputStream in = StreamReader.openDataFile(fn, imgNumInSwf);
        int spec_len1 = 0, spec_len2 = 0;
        byte[] spec_data = null;
        try {
            if(StreamReader.readByte(in) > 0) {
                StreamReader.readByte(in);
            }

            byte data_count = StreamReader.readByte(in);
            if(data_count > 0){
            	spec_len1 = StreamReader.readInt(in);
            	spec_len2 = StreamReader.readInt(in);

            	if (speicalIndex >= 0) {
            		 spec_data = new byte[spec_len2];
            	}

            	for(int i = 0; i < data_count; i++){
                	if (speicalIndex == i) {
                       new DataInputStream(in).readFully(spec_data);
                    } else {
                    	new DataInputStream(in).skipBytes(spec_len2);
                    }
            	}
            }

            int len = StreamReader.readInt(in);
            byte[] imgData = new byte[len];
            new DataInputStream(in).readFully(imgData);
            // 用选中的特殊数据块覆盖图片数据的对应区域
            if (spec_data != null) {
            	 // E.g. offset 100 and length 32 replace PNG bytes 100..131 with the chosen block
            	 // before decoding.
            	 System.arraycopy(spec_data, 0, imgData, spec_len1, spec_len2);
            }

            Image ret = Image.createImage(imgData, 0, len);
            in.close();
            return ret;
        } catch(Exception e) {
            // Any failure returns null without closing the stream.
            return null;
        }
    }

    // 数组对称交换(数组，前标，后标)
    private void copyConverse(short[] data, int prex, int endx) {
        // Reverses data[prex..endx] in place with XOR swaps, e.g. prex 1, endx 4 swaps 1 with 4
        // and 2 with 3; an odd middle element is left alone, so the swapped indices always differ,
        // as the XOR swap needs.
        int ex = (endx - prex + 1) >> 1;
        int x = prex + ex;
        for(int i = prex; i < x; i++) {
            data[i] ^= data[endx - (i - prex)];
            data[endx - (i - prex)] ^= data[i];
            data[i] ^= data[endx - (i - prex)];
        }
    }

    private void copyConverse(byte[] data, int prex, int endx) {
        // Byte twin of the short version, used on normal physics rows.
        int ex = (endx - prex + 1) >> 1;
        int x = prex + ex;
        for(int i = prex; i < x; i++) {
            data[i] ^= data[endx - (i - prex)];
            data[endx - (i - prex)] ^= data[i];
            data[i] ^= data[endx - (i - prex)];
        }
    }

    // 特定地图的背景图需要替换的数据块序号；-2 表示不需要特殊处理
    private int getSpeicalIndex(int mapIndex ,int pngIndex)
    {
    	// Gives the block loadXpngImage overlays: for image 0, maps 18, 19, 43 use block 0 and
    	// maps 20, 21, 22, 44 block 1; for image 8, maps 18, 19, 43 use block 0; other maps with
    	// these images get -1 and all other images -2.
    	int index = -2;

    	switch(pngIndex)
    	{
    		case 0:
    			{
    				switch(mapIndex)
    				{
    					case 18:
    					case 19:
    					case 43:
    						{
    							index = 0;
    						}
    						break;
    					case 20:
    					case 21:
    					case 22:
    					case 44:
    						{
    							index = 1;
    						}
    						break;
    					default:
    						{
    							index = -1;
    						}
    						break;
    				}
    			}
    			break;
    		case 8:
    			{
    				switch(mapIndex)
    				{
    					case 18:
    					case 19:
    					case 43:
    						{
    							index = 0;
    						}
    						break;
    					default:
    						{
    							index = -1;
    						}
    						break;
    				}
    			}
    			break;
    		default:
    			break;
    	}

    	return index;
    }

    /**
     * Both flags take effect on the next load.
     */
    public void setFlipMapFlag(boolean flip) {
        _needFlipMap = flip;
    }
    public void setBattleFlag(boolean battle) {
        _repeatMap = battle;
    }

    /**
     * _actorIdBk maps a tile index (row * _bkw + column) to an Integer whose decimal digits are
     * actor ids; _actorInBK maps each id to its actor.
     */
    Hashtable _actorIdBk, _actorInBK;
    private void initActorInBk() {
        _actorIdBk = new Hashtable(400); // 地块索引 -> 该地块上的actor id序列
        _actorInBK = new Hashtable(30); // actor id -> actor
    }

    public void addActorInfo(Actor actor) {
        if(actor == null)
            return;
        boolean isAdd = false;
        // Positions are fixed point with 10 fraction bits, so >> 10 gives pixels; the tile range
        // covers the collision box plus one extra column on the left, clipped to the map.
        int bxx = actor._x >> 10;
        int byy = actor._y >> 10;

        int mapBegin = ((bxx + actor.getAni().getCollideLeft(actor._action)) / _bktw) - 1;
        int mapEnd = ((bxx + actor.getAni().getCollideRight(actor._action)) / _bktw);
        int mapYBegin = ((byy + actor.getAni().getCollideTop(actor._action)) / _bkth);
        int mapYEnd = ((byy + actor.getAni().getCollideBottom(actor._action)) / _bkth);

        for (int x = mapBegin; x <= mapEnd; x ++) {
            if(x < 0 || x >= _bkw)
                continue;
            for(int y = mapYBegin; y <= mapYEnd; y++) {
                if(y < 0 || y >= _bkh)
                    continue;
                int mapIndex = (y * _bkw) + x;
                if(_actorIdBk.get(new Integer(mapIndex)) == null) {
                    _actorIdBk.put(new Integer(mapIndex), new Integer(actor._id));
                } else {
                    // Ids stack as decimal digits, newest highest: actor 3 then actor 5 on one
                    // tile gives 3, then 5 * 10 + 3 = 53. Decoding assumes ids 1 to 9, and adding
                    // the same actor twice adds its digit twice.
                    Integer str = (Integer)_actorIdBk.get(new Integer(mapIndex));
                    _actorIdBk.put(new Integer(mapIndex), new Integer(actor._id * 10 + str.intValue()));
                }
                isAdd = true;
            }
        }
        // Only actors that touched at least one in-map tile are stored.
        if (isAdd)
            _actorInBK.put(new Integer(actor._id), actor);
    }

    public void disActorInBK() {
        if(_actorIdBk != null) {
            _actorIdBk.clear();
            _actorIdBk = null;
        }
        if(_actorInBK != null) {
            _actorInBK.clear();
            _actorInBK = null;
        }
    }

    /*****
     * @param g    场景背景
     * @param mapIndex    当前在某地图对应tiles编号
     * @param bxBegin    场景的x坐标
     * @param byBegin    场景的y坐标
     * @param _bktw    地图tiles宽
     * @param _bkth    地图tiles高
     */
    public void drawActorInBk(Graphics g, int mapIndex, int bxBegin, int byBegin, int _bktw, int _bkth) {
        // Digits are read lowest first, so 53 draws actor 3 then actor 5; a 0 digit ends the list
        // and an id missing from _actorInBK stops drawing for the whole tile.
        Object obj = _actorIdBk.get(new Integer(mapIndex)); // actor id
        if(obj == null)
            return; // return if zero
        int actorId = ((Integer) obj).intValue(); // actor id
        int index = actorId % 10;
        while(index > 0) {
            Actor aca;
            obj = _actorInBK.get(new Integer(index)); // find actor by id
            if(obj == null)
                return;
            aca = (Actor)obj;  // get actor
            int state = GameMainLogic.getInstance()._state;
            // Camera values are fixed point like actor positions; whole buffer sizes are
            // subtracted to match the ring buffer, e.g. buffer width 256 and camera x 600: 600 /
            // 256 = 2, so mapoffx = -512.
            int offx = GameMainLogic.getBattleScene()._camx >> 10, offy = GameMainLogic.getBattleScene()._camy >> 10, mapoffx = 0, mapoffy = 0;
            if (offx / _backImg.getWidth() > 0) {
                mapoffx = -(_backImg.getWidth() * (offx / _backImg.getWidth()));
            }
            if (offy / _backImg.getHeight() > 0) {
                mapoffy = -(_backImg.getHeight() * (offy / _backImg.getHeight()));
            }
            // Actors are drawn into the background only in the world and battle scenes.
            switch(state) {
                case GameMainLogic.STATE_WORLD_SCENE:
                    aca.drawClip(g, 0, 0, mapoffx, mapoffy, bxBegin, byBegin, _bktw, _bkth);
                    break;
                case GameMainLogic.STATE_BATTLE_SCENE:
                    aca.drawClip(g, 0, 0, mapoffx, mapoffy, bxBegin, byBegin, _bktw, _bkth);
                    break;
                default:
                    break;
             }
            actorId /= 10;
            index = actorId % 10;
        }
    }
}
