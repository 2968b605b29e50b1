/*
 * Keeps a shared table of up to 310 sprite sets, each holding per-frame source rectangles (_x, _y,
 * _w, _h) into a sprite sheet, and declares the drawing methods that subclasses implement. load
 * fills the table from packed resource files through SptSetImage.load. The _loaded states decide
 * what survives cleanup: a caller resets states with resetLoadState, re-marks the sets it still
 * uses through load or setLoad, then calls disposeLocal to drop every set left at state 0. A frame
 * argument packs the frame id in its low 12 bits and flip and rotation flags in the bits above.
 */
package com.obvilio.engine;

import com.obvilio.util.StreamReader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class SptSet {
	//精灵在PNG的帧信息
	
	
	public static final int C_TILEID_BIT = 	0x0fff;
	
	public static final int C_FLIP_FLAGS = 	0xC000;
	public static final int C_XFLIP_FLAG = 	0x8000;
	public static final int C_YFLIP_FLAG = 	0x4000;
	
	public static final int C_ROTATE_FLAGS = 0x3000;
	public static final int C_ROTATE_90   =   0x1000;
	public static final int C_ROTATE_180   =  0x2000;
	public static final int C_ROTATE_270   =  0x3000;
	
	/**
	 * Second pair of flip bits at the top of the int. Subclass drawing XORs bit 31 with 0x8000 and
	 * bit 30 with 0x4000, so setting both bits of a pair cancels that flip. These top bits also
	 * make drawing move the position left or up by the drawn size.
	 */
	public static final int C_FLIP_X =  0x80000000;
	public static final int C_FLIP_Y =	0x40000000;
	public static final int C_TYPE_SPRITE_IMAGE = 2;
	public static final int C_TYPE_SPRITE_PIXEL = 4;
	
	/** 
	 * 调色板数量
	 */
	protected int _paletteNum;
	
	/**
	 * 精灵图片的宽高
	 */
	protected int _imgw, _imgh;
	
	/**
	 * 精灵帧数量
	 */
	protected short _sptNum;
	
	/**
	 * 精灵帧信息
	 */
	protected short[] _x;
	protected short[] _y;
	protected short[] _w;
	protected short[] _h;
	
	
	/**
	 * _axf holds the horizontal-flip bit (bit 31) that SptSetImage shadow and zoom drawing
	 * extract; being static, it is shared by every set.
	 */
	protected static int _axf, _sxf, _ayf, _syf;
	/**
	 * 精灵集合
	 */
	protected static SptSet[] _sets = new SptSet[310];
	/**
	 * 加载标识
	 */
	protected static int[] _loaded = new int[310];
	
	
	protected SptSet() {
		
	}
	
	public final int getSptWidth(int sptIndex) {
		return _w[sptIndex];
	}
	public final int getSptHeight( int sptIndex) {
		return _h[sptIndex];
	}
	/**
	 * 返回精灵调色板数量
	 */
	public final int getPaletteNum() {
		return _paletteNum;
	}
	
	/**
	 * These masks pick the horizontal anchor bits of a MIDP Graphics anchor (HCENTER 1 | LEFT 4 |
	 * RIGHT 8 = 13) and the vertical bits (VCENTER 2 | TOP 16 | BOTTOM 32 = 50); LEFT and TOP
	 * leave the position unchanged.
	 */
	private final static int C_ANCHOR_MASK_X = 13;
	private final static int C_ANCHOR_MASK_Y = 50;
	/**
	 * Turns an anchored x into a left edge: with HCENTER, x = 100 and width 30 give 85, and with
	 * RIGHT they give 70. A combined value such as LEFT | RIGHT matches no case and leaves x as
	 * is.
	 */
	private final int adjusePosX(int x, int sptw, int anchor) {
		switch(anchor & C_ANCHOR_MASK_X) {
		case Graphics.HCENTER:
			x -= (sptw>>1);
			break;
		case Graphics.RIGHT:
			x -= sptw;
			break;
		}
		return x;
	}
	
	private final int adjusePosY(int y, int spth, int anchor) {
		switch(anchor & C_ANCHOR_MASK_Y) {
		case Graphics.VCENTER:
			y -= (spth>>1);
			break;
		case Graphics.BOTTOM:
			y -= spth;
			break;
		}
		return y;
	}
	
	/**
	 * Resolves the anchor against the unrotated frame width and height, then draws with palette 0
	 * and no extra options.
	 */
	public void draw(Graphics g, int x, int y, int sptIndex,int anchor  ) {
		draw(g, adjusePosX(x, _w[sptIndex&0xffff], anchor),
				adjusePosY(y, _h[sptIndex&0xffff], anchor)
			, sptIndex, 0, 0, false);
	}
	public void draw(Graphics g, int x, int y, int sptIndex) {
		draw(g, x, y, sptIndex, 0, 0, false);
	}

	public void draw(Graphics g, int x, int y, int sptIndex, int sptOpt, int palette) {
		draw(g, x, y, sptIndex,sptOpt, palette, false);
	}
	/**
	 * Same anchor resolution as draw, then clips the frame to the rectangle cx, cy, cw, ch using
	 * palette 0.
	 */
	public void drawClipPart(Graphics g, int x, int y, int sptIndex,int anchor  ,int cx,int cy,int cw,int ch) {
		drawClipPart(g,adjusePosX(x, _w[sptIndex&0xffff], anchor),
				adjusePosY(y, _h[sptIndex&0xffff], anchor)
			, sptIndex, 0, 0, cx, cy, cw, ch);
	}
	public void drawZoomByZoomEasy(Graphics g, int x, int y, int sptIndex, int sptOpt, int zoom) {
		
		drawZoomByzoomeasy(g, x, y, sptIndex,sptOpt, zoom);
	}
	/**
	 * Forwards to the four-argument drawShadowImage, which draws the pre-built shadow image;
	 * sptOpt is not passed on.
	 */
	public void drawShadow(Graphics g, int x, int y, int sptIndex, int sptOpt) {
		
		drawShadowImage(g, x, y, sptIndex);
	}
	
	
	
	/**
	 * 设置指定精灵加载状态
	 * @param pngidx
	 * @param state
	 */
	public static final void setLoad(int pngidx, int state){
		// State 1 marks a set as kept across resets, so it is never overwritten here.
		if(_loaded[pngidx]!=1)
			_loaded[pngidx] = state;
	}
	/**
	 * 重置精灵加载状态
	 */
	public static final void resetLoadState() {
		// Sets every non-persistent state to 0, so the next disposeLocal frees the sets that were
		// not marked again in between.
		int i, len;
		for(i=0, len = _loaded.length; i<len; i++) {
			//1表示持续加载
			if(_loaded[i]!=1) {
				_loaded[i] = 0;
			}
		}
	}
	
	/**
	 * 清理没有被使用资源
	 */
	public static final void disposeLocal() {
		int i, len;
		for(i=0, len = _loaded.length; i<len; i++) {
			// Only sets that are present and at state 0 are disposed. States are left as they are,
			// so an emptied slot stays at 0 until load fills it.
			if(_loaded[i] == 0 && _sets[i]!=null) {
				_sets[i].dispose();
				_sets[i] = null;
			}
		}
	}
	
	/**
	 * 返回精灵资源
	 * @param pngindex
	 * @return
	 */
	public static final SptSet getSpt(int pngindex) {
		return _sets[pngindex];
	}
	public static SptSet load(int imgIndex, int state) {
		// A negative index, as from a signed byte, is moved into 0-255 by adding 256.
		if(imgIndex<0) imgIndex += 256;
		// If the set is already loaded, only its state is updated, and setLoad keeps a state of 1.
		if(_sets[imgIndex]!=null) {
			setLoad(imgIndex, state);
			return _sets[imgIndex];
		}
		InputStream ins =null;
		try{
			// Ten sets share one resource file: index 37 opens singlespt3.bin at entry 7.
			ins = StreamReader.openDataFile("/res/singlespt"+imgIndex/10 +".bin", imgIndex%10);
			
			//跳过精灵类型字节
			StreamReader.readByte(ins); 
			
			_sets[imgIndex] = SptSetImage.load(ins, imgIndex);	
			// The state is written even when SptSetImage.load returned null, so a failed slot
			// stays null but still carries the state.
			_loaded[imgIndex] = state;
			
			return _sets[imgIndex];
			
   		}catch(Exception e){
   		}
	
		// Any exception while opening or reading the file ends here with null.
		return null;
	}
	
	public abstract void draw(Graphics g, int x, int y, int sptIndex, int sptOpt, int palette, boolean soloDraw);
	
	/**
	 * 裁减绘制
	 */
	public abstract void drawClipPart(Graphics g, int x, int y, int sptIndex, int sptOpt, int palette, int cx, int cy, int cw, int ch);
	/**
	 * 拉伸绘制
	 */
	public abstract void drawZoom(Graphics g,  int x, int y, int sptIndex,  int sptOpr,   int palette,  int maxrate);
	/**
	 * 根据比例值zoom做拉伸
	 */
	public abstract void drawZoomByzoom(Graphics g, int x, int y, int sptIndex, int sptOpr, int zoom);
	
	/**
	 * 根据比例值zoom做拉伸(简单算法)
	 */
	public abstract void drawZoomByzoomeasy(Graphics g, int x, int y, int sptIndex, int sptOpr, int zoom);
	
	/**
	 * 根据比例值zoom做收缩同时错位对齐(简单算法)
	 */
	public abstract void drawReduceByReduceeasy(Graphics g, int x, int y, int direction, int zoom, int sptIndex, int sptOpt, int width);
	

	public abstract void drawShadowImage(Graphics g,int x, int y, int sptIndex, int sptOpt);
	
	public abstract void drawShadowImage(Graphics g,int x, int y, int sptIndex);
	
	
	public abstract void dispose();
}
