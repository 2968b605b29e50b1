/*
 * Loads animations from packed binary resources, caches them in static tables keyed by id, and
 * draws a frame by placing each of its tiles through the animation's SptSet. The `action` argument
 * of the draw methods packs flip flags in bits 31 and 30 and the action index in the low 16 bits;
 * `frm` is a position within that action's frame list. Load state follows a cycle:
 * `resetLoadState` drops every state except 1 to 0, then `load` or `setLoad` marks the animations
 * still needed, then `disposeLocal` frees those left at 0. State 1 is never overwritten, so such
 * entries outlive every cycle.
 */
package com.obvilio.engine;

import com.obvilio.util.StreamReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Animation {
	public final static int C_FLIP_MASK = 0xf0000000;
	public final static int C_FLIP_X = (1 << 31);
	public final static int C_FLIP_Y = (1 << 30);
	public final static int C_ACT_MASK = 0x0000ffff;

	/**
	 * Ids index both static tables directly, so usable ids run from 0 to 299.
	 */
	public final static int C_MAX_ANIM_NUM = 5 * 60;

	/**
	 * Load state per id, as last passed to `load` or `setLoad`; 0 makes the entry freeable by
	 * `disposeLocal`.
	 */
	private static int[] _loaded = new int[C_MAX_ANIM_NUM];
	private static Animation[] _anims = new Animation[C_MAX_ANIM_NUM];
	/**
	 * Frame data: frame f has `_sptNum[f]` tiles, and tile i has id `_tileId[f][i]` and signed
	 * pixel offsets `_xoff[f][i]` and `_yoff[f][i]` from the anchor point.
	 */
	private short _frmNum;
	private short[] _sptNum;
	private short[][] _tileId;
	private byte[][] _xoff;
	private byte[][] _yoff;
	private short _actNum;
	/**
	 * Per action, the ordered frame ids it plays; `frm` arguments index into these lists.
	 */
	private short[] _actFrmNum;
	private short[][] _actFrmId;

	public static final int C_BOX_NUM = 4;
	public static final int C_BOX_LEFT = 0;
	public static final int C_BOX_RIGHT = 1;
	public static final int C_BOX_TOP = 2;
	public static final int C_BOX_BOTTOM = 3;

	/**
	 * Per action, four signed bytes indexed by the C_BOX_* constants.
	 */
	public byte[][/* action */] _collisionBox;
	public short[] _visibleBox = new short[C_BOX_NUM];
	private short _sptSetIdx;
	private SptSet _sptSet;

	/**
	 * Divisor of the offset scaling in `drawZoomEasy`.
	 */
	public final static int ZOOM = 23000;

	private Animation() {
	}

	public final short getActionNum() {
		return _actNum;
	}

	/**
	 * Only drops references; the SptSet itself is released through `SptSet.disposeLocal`, not
	 * here.
	 */
	public final void dispose() {
		_visibleBox = null;
		for (int i = 0; i < _collisionBox.length; i++) {
			_collisionBox[i] = null;
		}
		_collisionBox = null;

		for (int i = 0; i < _actFrmId.length; i++) {
			_actFrmId[i] = null;
		}
		_actFrmId = null;
		for (int i = 0; i < _tileId.length; i++) {
			_tileId[i] = null;
			_xoff[i] = null;
			_yoff[i] = null;

		}
		_tileId = null;
		_xoff = null;
		_yoff = null;
		_sptNum = null;
		_actFrmNum = null;

		_sptSet = null;
	}

	public final int getId() {
		return _id;
	}

	public final SptSet getSptset() {
		return _sptSet;
	}

	public final short getActFrmNum(int action) {
		return _actFrmNum[action];
	}

	public final int getSkinNum() {
		return _sptSet.getPaletteNum();
	}

	/**
	 * Mirroring negates each tile's offset (xoff -5 with flipX draws at x+5), and the flip bits
	 * are also ORed into the tile index so SptSet can mirror the image itself. Masking to 24 bits
	 * keeps bits 30 and 31 clear before they are added.
	 */
	public final void draw(Graphics g, int x, int y, int action, int frm,
			int pal) {
		int flipX = action & C_FLIP_X;
		int flipY = action & C_FLIP_Y;
		frm = _actFrmId[action&C_ACT_MASK][frm];
		short sptNum = _sptNum[frm];

		short[][] tid = _tileId;
		byte[][] xOff = _xoff;
		byte[][] yOff = _yoff;
		SptSet sptSet = _sptSet;
		for (int i = 0; i < sptNum; i++) {
			int tileIdx = tid[frm][i] & 0xffffff;
			int tileX = xOff[frm][i];
			if (flipX != 0) {
				tileX = -tileX;
			}
			int tileY = yOff[frm][i];
			if (flipY != 0) {
				tileY = -tileY;
			}
			sptSet.draw(g, x + tileX, y + tileY, tileIdx | flipX | flipY, pal, 0);
		}
	}

	/**
	 * Same placement as `draw`, but each tile is clipped to the rectangle cx, cy, cw, ch.
	 */
	public final void drawClip(Graphics g, int x, int y, int action, int frm,
			int pal, int cx, int cy, int cw, int ch) {
		int flipX = action & C_FLIP_X;
		int flipY = action & C_FLIP_Y;
		frm = _actFrmId[action&C_ACT_MASK][frm];
		short sptNum = _sptNum[frm];

		short[][] tid = _tileId;
		byte[][] xOff = _xoff;
		byte[][] yOff = _yoff;
		SptSet sptSet = _sptSet;
		for (int i = 0; i < sptNum; i++) {
			int tileIdx = tid[frm][i] & 0xffffff;
			int tileX = xOff[frm][i];
			if (flipX != 0) {
				tileX = -tileX;
			}
			int tileY = yOff[frm][i];
			if (flipY != 0) {
				tileY = -tileY;
			}
			sptSet.drawClipPart(g, x + tileX, y + tileY, tileIdx | flipX | flipY, pal, 0, cx, cy,
					cw, ch);
		}
	}

	/**
	 * Same placement as `draw`, but each tile is drawn through SptSet's shadow routine.
	 */
	public final void drawShadow(Graphics g, int x, int y, int action, int frm, int pal) {
		short sptNum;
		int flipX = action & C_FLIP_X;
		int flipY = action & C_FLIP_Y;

		frm = _actFrmId[action&C_ACT_MASK][frm];
		sptNum = _sptNum[frm];
		short[][] tid = _tileId;
		byte[][] xOff = _xoff;
		byte[][] yOff = _yoff;
		SptSet sptSet = _sptSet;
		for (int i = 0; i < sptNum; i++) {

			int tileIdx = tid[frm][i] & 0xffffff;

			int tileX = xOff[frm][i];
			if (flipX != 0) {
				tileX = -tileX;
			}
			int tileY = yOff[frm][i];
			if (flipY != 0) {
				tileY = -tileY;
			}
			sptSet.drawShadow(g, x + tileX, y + tileY, tileIdx | flipX | flipY, pal);

		}

	}

	/**
	 * Offsets grow with the zoom value: xoff 10 and i_value 230 give zoomX = 10*230*100/23000 =
	 * 10, so the tile lands 20 px from the anchor. Under flipX both parts are negated.
	 */
	public void drawZoomEasy(Graphics g, int x, int y, int action, int frm,
			int pal, int i_value) {
		short sptNum;
		int flipX = action & C_FLIP_X;
		int flipY = action & C_FLIP_Y;

		frm = _actFrmId[action&C_ACT_MASK][frm];
		sptNum = _sptNum[frm];

		for (int i = 0; i < sptNum; i++) {

			int tileIdx = _tileId[frm][i] & 0xffffff;

			int tileX = _xoff[frm][i];
			int tileY = 0;

			// extra offset caused by the zoom factor
			int zoomX = (_xoff[frm][i] * i_value) * 100 / ZOOM;
			int zoomY = (_yoff[frm][i] * i_value) * 100 / ZOOM;

			if (flipX != 0) {
				tileX = -tileX;
				zoomX = -zoomX;
			}
			tileX += zoomX;
			tileY = _yoff[frm][i];
			if (flipY != 0) {

				tileY = -tileY;
			}
			tileY += zoomY;

			_sptSet.drawZoomByzoomeasy(g, x + tileX, y + tileY, tileIdx | flipX | flipY, pal,
					i_value);

		}

	}

	/**
	 * Passes the anchor and the mirrored offsets separately, so SptSet performs the scaling
	 * itself.
	 */
	public void drawReduceEasy(Graphics g, int x, int y, int action, int frm,
			int pal, int i_value) {
		short sptNum;
		int flipX = action & C_FLIP_X;
		int flipY = action & C_FLIP_Y;

		frm = _actFrmId[action&C_ACT_MASK][frm];
		sptNum = _sptNum[frm];

		for (int i = 0; i < sptNum; i++) {

			int tileIdx = _tileId[frm][i] & 0xffffff;

			int tileX = _xoff[frm][i];
			int tileY = _yoff[frm][i];

			if (flipX != 0) {
				tileX = -tileX;

			}

			if (flipY != 0) {

				tileY = -tileY;
			}

			_sptSet.drawReduceByReduceeasy(g, x, y, tileX, tileY, tileIdx | flipX | flipY, pal,
					i_value);

		}

	}

	/**
	 * Uses a divisor of 1000 instead of ZOOM: xoff 10 with i_value 50 adds 10*50*100/1000 = 50, so
	 * the tile lands 60 px out.
	 */
	public void drawZoom(Graphics g, int x, int y, int action, int frm, int pal,
			int i_value) {
		short sptNum;
		int flipX = action & C_FLIP_X;
		int flipY = action & C_FLIP_Y;

		frm = _actFrmId[action&C_ACT_MASK][frm];
		sptNum = _sptNum[frm];

		for (int i = 0; i < sptNum; i++) {

			int tileIdx = _tileId[frm][i] & 0xffffff;

			int tileX = _xoff[frm][i];
			int tileY = 0;

			// extra offset caused by the zoom factor
			int zoomX = (_xoff[frm][i] * i_value) * 100 / 1000;
			int zoomY = (_yoff[frm][i] * i_value) * 100 / 1000;

			if (flipX != 0) {
				tileX = -tileX;
				zoomX = -zoomX;
			}
			tileX += zoomX;
			tileY = _yoff[frm][i];
			if (flipY != 0) {
				tileY = -tileY;
			}
			tileY += zoomY;
			_sptSet.drawZoomByzoom(g, x + tileX, y + tileY, tileIdx | flipX | flipY, pal, i_value);

		}

	}

	public static void resetLoadState() {
		for (int i = 0; i < _loaded.length; i++) {
			if (_loaded[i] != 1) {
				_loaded[i] = 0;
			}
		}
		SptSet.resetLoadState();
	}

	public static void disposeLocal() {
		for (int i = 0; i < _loaded.length; i++) {
			if (_loaded[i] == 0) {
				if (_anims[i] != null) {
					_anims[i].dispose();
					_anims[i] = null;
				}
			}
		}
		SptSet.disposeLocal();
	}

	/**
	 * Requires the animation to be cached already, since its sprite-set index is read. The SptSet
	 * is marked with `mem` even when this id is pinned at state 1.
	 */
	public static void setLoad(int id, int mem) {
		if (_loaded[id] != 1) {
			_loaded[id] = mem;
		}

		SptSet.setLoad(_anims[id]._sptSetIdx, mem);
	}

	/**
	 * Ids below -1 are signed bytes that get 256 added (-56 becomes 200), and -1 means no
	 * animation. A cached entry is returned after refreshing its state. Ten animations share a
	 * file: id 23 reads entry 3 of `/res/singleani2.bin`. Any exception returns null.
	 */
	public static Animation load(int id, int mem) {
		if( id < -1 ){
			id += 256;
		}
		else if ( id == -1 ){
			return null;
		}
		if (_anims[id] != null) {
			setLoad(id, mem);
			return _anims[id];
		}
		Animation ret = new Animation();
		try {
			ret._id = id;
			int fileIdx = id / 10;
			InputStream is = StreamReader.openDataFile("/res/singleani" + fileIdx + ".bin",id%10);
			// version byte, unused
			StreamReader.readByte(is);
			
			
			// The sprite-set index and the frame ids below are unsigned bytes, widened by adding
			// 256 when read negative.
			ret._sptSetIdx = StreamReader.readByte(is);
			if (ret._sptSetIdx < 0) {
				ret._sptSetIdx += 256;
			}
			ret._frmNum = StreamReader.readShort(is);
			ret._sptNum = new short[ret._frmNum];
			ret._tileId = new short[ret._frmNum][];
			ret._xoff = new byte[ret._frmNum][];
			ret._yoff = new byte[ret._frmNum][];
			for (int i = 0; i < ret._frmNum; i++) {
				ret._sptNum[i] = StreamReader.readShort(is);
				int sptNum = ret._sptNum[i];
				ret._tileId[i] = new short[sptNum];
				ret._xoff[i] = new byte[sptNum];
				ret._yoff[i] = new byte[sptNum];
				for (int j = 0; j < sptNum; j++) {
					ret._tileId[i][j] = StreamReader.readShort(is);
					ret._xoff[i][j] = StreamReader.readByte(is);
					ret._yoff[i][j] = StreamReader.readByte(is);
				}
			}
			// After the frames come the actions: each has four collision-box bytes, a frame count,
			// and that many one-byte frame ids. Four shorts for the visible box follow.
			ret._actNum = StreamReader.readShort(is);
			ret._collisionBox = new byte[ret._actNum][C_BOX_NUM];
			ret._actFrmNum = new short[ret._actNum];
			ret._actFrmId = new short[ret._actNum][];
			for (int i = 0; i < ret._actNum; i++) {
				ret._collisionBox[i][C_BOX_LEFT] = StreamReader.readByte(is);
				ret._collisionBox[i][C_BOX_RIGHT] = StreamReader.readByte(is);
				ret._collisionBox[i][C_BOX_TOP] = StreamReader.readByte(is);
				ret._collisionBox[i][C_BOX_BOTTOM] = StreamReader.readByte(is);
				ret._actFrmNum[i] = StreamReader.readShort(is);
				{
					ret._actFrmId[i] = new short[ret._actFrmNum[i]];
					for (int j = 0; j < ret._actFrmNum[i]; j++) {
						ret._actFrmId[i][j] = StreamReader.readByte(is);
						if (ret._actFrmId[i][j] < 0) {
							ret._actFrmId[i][j] += 256;
						}
					}
				}
			}

			ret._visibleBox[C_BOX_LEFT] = StreamReader.readShort(is);
			ret._visibleBox[C_BOX_RIGHT] = StreamReader.readShort(is);
			ret._visibleBox[C_BOX_TOP] = StreamReader.readShort(is);
			ret._visibleBox[C_BOX_BOTTOM] = StreamReader.readShort(is);
			// Cached before its SptSet is loaded; `_loaded` is only set once that load completes.
			_anims[id] = ret;
			is.close();
			is = null;
			ret._sptSet = SptSet.load(ret._sptSetIdx, mem);
			_loaded[id] = mem;
			return ret;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A cached hit returns without touching the load state; a miss loads with state 2.
	 */
	public static Animation getAnimation(int index) {

		if (_anims.length > index && _anims[index] != null)
			return _anims[index];
		
		return load(index,2);
	}

	public int getCollideLeft(int action) {
		return _collisionBox[action][C_BOX_LEFT];
	}

	public int getCollideRight(int action) {
		return _collisionBox[action][C_BOX_RIGHT];
	}

	public int getVisibleLeft() {
		return _visibleBox[C_BOX_LEFT];
	}

	public int getVisibleRight() {
		return _visibleBox[C_BOX_RIGHT];
	}

	public int getCollideTop(int action) {
		return _collisionBox[action][C_BOX_TOP];
	}

	public int getCollideBottom(int action) {
		return _collisionBox[action][C_BOX_BOTTOM];
	}

	public int getVisibleTop() {
		return _visibleBox[C_BOX_TOP];
	}

	public int getVisibleBottom() {
		return _visibleBox[C_BOX_BOTTOM];
	}

	int _id;
}
