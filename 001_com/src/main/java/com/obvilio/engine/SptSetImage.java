/*
 * Draws sprite frames cut from PNG sheets, with one decoded image per palette, using the frame
 * rectangles inherited from SptSet. load reads the frame table and palette patches from a stream,
 * takes the base PNG bytes from a packed resource file and decodes one image per palette. Plain
 * and clipped drawing turn the flip and rotation bits of a frame argument into a MIDP drawRegion
 * transform through FLAG. Shadow and zoom drawing instead copy pixels of the palette-0 image with
 * getRGB, transform or rescale them in int arrays, darken them and draw them with drawRGB. Several
 * paths assume a 320 by 240 screen for culling and clipping.
 */
package com.obvilio.engine;

import com.obvilio.util.StreamReader;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 多个精灵
 */
public final class SptSetImage  extends SptSet
{
	private short _imgIdx;
	/**
	 * One decoded sheet per palette; index 0 is the base image used by every pixel-copying path.
	 */
	private Image _imgs[];
	/**
	 * Darkened alpha copy of the whole palette-0 sheet built by creatShadowImage; the
	 * four-argument drawShadowImage draws nothing while it is null.
	 */
	private Image shadow_imgs;
	/**
	 * Set by creatShadowImage to the first pixel of the sheet when called with index 0; it is
	 * static, so all instances share it.
	 */
	public static int ONE_ARPG = 0;
	
	public static final int C_XFLIP_FLAG = 	0x8000;
	public static final int C_YFLIP_FLAG = 	0x4000;
	
	/**
	 * Local flag bit for the shadow and zoom helpers, kept in their own flag argument rather than
	 * in a frame argument.
	 */
	public static final int SPT_FLIP_HORIZONTAL =	0x2000;			// flip horizontal
	public static final int SPT_FLIP_VERTICAL =		0x4000;			// flip vertical
	
	private static final int C_FLAG_ROTATE_0 	= 0;
	private static final int C_FLAG_ROTATE_90	= 1;
	private static final int C_FLAG_ROTATE_180	= 2;
	private static final int C_FLAG_ROTATE_270	= 3;
	//drawRegion变换值；行：0度、270度、180度、90度；列：无翻转、X翻转、Y翻转、XY翻转
	public static final int[][] FLAG = {
		new int[]{0, 2, 1, 3},
		new int[]{5, 4, 7, 6},
		new int[]{3, 1, 2, 0},
		new int[]{6, 7, 4, 5}
		};
	/**
	 * Whole-sheet ARGB buffer in row-major order with a stride of _imgw, filled by
	 * creatShadowImage.
	 */
	int[] _srcBuf;
	

	private SptSetImage() { }

   
    public void draw(Graphics g, int x, int y, int sptIndex, int sptOpt, int palette, boolean soloDraw) {
   	 try{
   		int fflag2 = 0;
   		
		// fflag2 picks the FLAG column. Bit 31 XOR bit 15 gives the X flip (1), and bit 30 XOR bit
		// 14 adds the Y flip, giving 2, or 3 with both. A frame with both bit 31 and bit 15 set is
		// therefore not mirrored.
		if((((sptIndex>>31) & 1)^((sptIndex>>15) & 1))!=0) fflag2=1;
		if((((sptIndex>>30) & 1)^((sptIndex>>14) & 1))!=0) fflag2=fflag2>0?3:2;
   		
   		int at = sptIndex;
   		
   		// The flags stay in at; from here on sptIndex is only the frame id.
   		sptIndex = sptIndex & SptSet.C_TILEID_BIT;

   		short ww = _w[sptIndex];
   		short hh = _h[sptIndex];
		
		int flags = 0;

		// A 90 or 270 degree turn swaps the drawn width and height, so the flip shift below uses
		// the on-screen size. FLAG values are MIDP Sprite transform codes accepted by drawRegion.
		switch(at&SptSet.C_ROTATE_FLAGS)
		{
		case SptSet.C_ROTATE_270:
   			
   			ww = _h[sptIndex];
			hh = _w[sptIndex];

			flags = FLAG[1][fflag2];
			break;
			
		case SptSet.C_ROTATE_90:
   			ww = _h[sptIndex];
			hh = _w[sptIndex];
			
			flags = FLAG[3][fflag2];
			
			break;
		case SptSet.C_ROTATE_180:
			
			
			flags = FLAG[2][fflag2];
			
			break;
			
		default:
			
 		   	flags = FLAG[0][fflag2];
		}	
   		
		// With the top flip bits set, the given point is treated as the right or bottom edge, so x
		// and y move back by the drawn size.
		if((at & SptSet.C_FLIP_X)!=0) x = x - ww;
   		if((at & SptSet.C_FLIP_Y)!=0) y = y - hh;
   		int clipH = 0;
   		int clipY = y;
   		if(y < 0 || (y==0&&_h[sptIndex]>0)) {
   			clipH = 0-y;
   			clipY = 0;
   		}

   		
   		// The source rectangle is always the unrotated frame; drawRegion applies the transform and
   		// places its top-left corner at (x, y). Exceptions such as a bad palette index are printed
   		// and the frame is skipped.
   		g.drawRegion(_imgs[palette], _x[sptIndex], _y[sptIndex],
   				_w[sptIndex], _h[sptIndex], flags, x, y, Graphics.TOP | Graphics.LEFT);
    } 
   	catch (Exception e)
   	{
   		e.printStackTrace();
		}
    }

    public void drawClipPart(Graphics g, int x, int y, int sptIndex, int sptOpt, int palette, int cx, int cy, int cw, int ch){
    	
   		int fflag2 = 0;
   		
		if((((sptIndex>>31) & 1)^((sptIndex>>15) & 1))!=0) fflag2=1;
		if((((sptIndex>>30) & 1)^((sptIndex>>14) & 1))!=0) fflag2=fflag2>0?3:2;

		int sptType = sptIndex;
   		
   		sptIndex = sptIndex & SptSet.C_TILEID_BIT;

   		short sw= _w[sptIndex];
   		short sh = _h[sptIndex];
   		
   		int flag2 = 0;
   		
   		switch(sptType&SptSet.C_ROTATE_FLAGS)
   		{
   		   case SptSet.C_ROTATE_90:
   			sw = 	_h[sptIndex];
   			sh  = 	_w[sptIndex];
   			flag2 = FLAG[3][fflag2];
   			break;
   		   case SptSet.C_ROTATE_180:
   			 flag2 = FLAG[2][fflag2];
   			 break;
   		   case SptSet.C_ROTATE_270:
   			 sw = 	_h[sptIndex];
  			 sh 	= 	_w[sptIndex];
   			 flag2 = FLAG[1][fflag2];
   			 break;
   			 default:
   				flag2 = FLAG[0][fflag2];
    	}


		if((sptType & SptSet.C_FLIP_X)!=0) x = x - sw;
   		if((sptType & SptSet.C_FLIP_Y)!=0) y = y - sh;
   		
   		// Frames that lie wholly off a 320 by 240 screen are skipped, measured with the unrotated
   		// size.
   		if(x>320 || x+_w[sptIndex]<0 || y>240 || y+_h[sptIndex]<0) return;
   		
   		int clip_x = x;
   		int clip_w = _w[sptIndex];
   		int clip_y = y;
   		int clip_h = _h[sptIndex];

   		// The frame is also skipped when it misses the clip rectangle (cx, cy, cw, ch).
   		if(x+_w[sptIndex] <= cx || x>=cx+cw || y+_h[sptIndex]<=cy || y>=cy+ch) return;
   		
   		// Intersects the frame with the clip rectangle: a frame at x = 10 with width 40, and cx =
   		// 20, cw = 100, gives clip_x = 20 and clip_w = 30. A right edge past cx + cw is cut to cx
   		// + cw - clip_x.
   		if(clip_x<cx) {
   			clip_x = cx;
   			clip_w = _w[sptIndex]-(cx-x);
   		}
   		
   		if(x+_w[sptIndex] > cx+cw) clip_w = cx+cw-clip_x;
   		
   		if(clip_y<cy) {
   			clip_y = cy;
   			clip_h = _h[sptIndex]-(cy-y);
   		}
   		
   		if(y+_h[sptIndex]> cy+ch) clip_h = cy+ch-clip_y;

    	// The clip stays set on g after return, so later drawing on g is limited to it unless the
    	// clip is reset.
    	g.setClip(clip_x, clip_y, clip_w, clip_h);
    	
    		g.drawRegion(_imgs[palette], _x[sptIndex], _y[sptIndex],
    			_w[sptIndex], _h[sptIndex], flag2, x, y, Graphics.TOP | Graphics.LEFT);
    }
    public void changePalette(int palIdx) {
    }
    
    
	public void drawZoom(Graphics g, int x, int y, int sptIndex, int sptOpt, int palette, int zoom) {
    }

    public void drawZoomByzoom(Graphics g, int x, int y, int sptIndex, int sptOpt, int zoom) {
    	
    }
    
    public void drawShadowImage(Graphics g,int x, int y, int sptIndex, int sptOpt) {
			
			int at = 0;
			
			
			int letp  = sptIndex & C_ROTATE_FLAGS;
			
		  // Only the horizontal flip (bit 31) and the rotation bits are used here; when flipped, x
		  // becomes the right edge.
		  _axf = (sptIndex >>31)&0x01;
			
			sptIndex = sptIndex & C_TILEID_BIT;
				   
			
			if(_axf!=0){
					at |= SPT_FLIP_HORIZONTAL;
					x = x - _w[sptIndex]  ;
				}
			
		
			// Frames wholly off a 320 by 240 screen are not drawn.
			if(x>320 || x+_w[sptIndex]<0 || y>240 || y+_h[sptIndex]<0) return;
			
			// Passes the source rectangle, the local flip flag and the rotation bits to
			// shadowImage, which copies and darkens the pixels on every call.
			shadowImage(g, x, y, _x[sptIndex], _y[sptIndex],
					_w[sptIndex], _h[sptIndex], at,letp);
			
		}
		
	/**
	 * Reads the palette-0 sheet one row at a time into _srcBuf (row i at offset i * _imgw),
	 * darkens it with addSimpleColor and builds shadow_imgs as an image with alpha. It needs the
	 * _imgs, _imgw and _imgh values set by load.
	 */
	private void creatShadowImage(int idx) {
		_srcBuf = new int[_imgh*_imgw];
		
		for(int i = 0 ; i < _imgh ; i++) {
			_imgs[0].getRGB(_srcBuf, i*_imgw, _imgw, 0, i, _imgw, 1);
		}  
		
		if(idx == 0) {
			ONE_ARPG = _srcBuf[0];
		} 
		//图片先生成rgb形式，再修改成带有alpha预置底色的形式
		
		addSimpleColor(_srcBuf);
		//最后用rgb图片创建image
		
		shadow_imgs = Image.createRGBImage(_srcBuf,_imgw,_imgh, true);
		
	}
    
    public void drawShadowImage(Graphics g,int x, int y, int sptIndex) {
    	if(shadow_imgs == null) return;
   		int fflag2 = 0;
   		
		// Same flip-column and rotation handling as draw, but the source is shadow_imgs.
		if((((sptIndex>>31) & 1)^((sptIndex>>15) & 1))!=0) fflag2=1;
		if((((sptIndex>>30) & 1)^((sptIndex>>14) & 1))!=0) fflag2=fflag2>0?3:2;
   		
   		int at = sptIndex;
   		
   		sptIndex = sptIndex & SptSet.C_TILEID_BIT;
   		short ww = _w[sptIndex];
   		short hh = _h[sptIndex];
		int flags = 0;

		switch(at&SptSet.C_ROTATE_FLAGS)
		{
		case SptSet.C_ROTATE_270:
   			
   			ww = _h[sptIndex];
			hh = _w[sptIndex];

			flags = FLAG[1][fflag2];
			break;
			
		case SptSet.C_ROTATE_90:
   			ww = _h[sptIndex];
			hh = _w[sptIndex];
			
			flags = FLAG[3][fflag2];
			
			break;
		case SptSet.C_ROTATE_180:
			
			flags = FLAG[2][fflag2];
			
			break;
			
		default:
 		   	flags = FLAG[0][fflag2];
		}	
   		
		if((at & SptSet.C_FLIP_X)!=0) x = x - ww;
   		if((at & SptSet.C_FLIP_Y)!=0) y = y - hh;
   		int clipH = 0;
   		int clipY = y;
   		//超出屏幕上方的部分不绘制
   		if(y < 0 || (y==0&&_h[sptIndex]>0)) {
   			clipH = 0-y;
   			clipY = 0;
   		}

   		
    	// When y is negative, the clip starts at the screen top and its height loses the hidden
    	// rows: y = -10 and hh = 40 give a clip from 0 with height 30. The clip stays set on g
    	// afterwards.
    	g.setClip(x,clipY,ww,hh-clipH);
   		g.drawRegion(shadow_imgs, _x[sptIndex], _y[sptIndex],
   				_w[sptIndex], _h[sptIndex], flags, x, y, Graphics.TOP | Graphics.LEFT);
    } 

    private void shadowImage(Graphics g, int x,int y, int  xx, int  yy,int wid,int high, int flag,int letp)
    {
    	
	
    	// Resets the clip to a full 320 by 240 screen before drawing.
    	g.setClip(0 , 0, 320, 240);
			// shadow[j] holds source row yy + j of the palette-0 sheet, wid pixels long.
			int[][] shadow = new int[high][wid];
			for(int j = 0 ; j < high ; j++) {
				_imgs[0].getRGB(shadow[j], 0, wid, xx, yy + j, wid, 1);
				
			} 
			
			// copyRotate180 reverses each row, so this mirrors the copy left to right.
			if((flag&SPT_FLIP_HORIZONTAL)!=0) {
				copyRotate180(shadow);
			} 
			if((flag&SPT_FLIP_VERTICAL)!=0) {
				copyRotate180(shadow);
			}
			
			// C_ROTATE_90 mirrors and then transposes, while C_ROTATE_270 only transposes. After
			// either, there are wid rows, each high pixels long.
			switch(letp)
			{
			  case C_ROTATE_90:
			   shadow = copyRotate270(shadow);
			   break;
			   
			  case C_ROTATE_180:
				  copyRotate180(shadow);
				   break;
				   
			  case C_ROTATE_270:
			   shadow = copyRotate90(shadow);
			   break;
			}
			
			// Each row is darkened, then drawn with alpha at y + ii; the row length sets the drawn
			// width.
			for(int ii = 0 ; ii <shadow.length ; ii++) {
				addSimpleColor(shadow[ii] );
				g.drawRGB(shadow[ii],0,shadow[ii].length, x, y + ii, shadow[ii].length,  1,  true);
			}
    	return;
    }
    /**
     * 添加一层暗影
     * @param buff
     */
    private void addSimpleColor(int[] buff) {
    	int i, len;
    	for(i=0, len= buff.length; i<len; i++)
    	{
    		// Only pixels with alpha 128 or more (negative ints) change. They get colour 178 mixed
    		// in at 80 percent and alpha 80, while one exact colour gets multiple 0, which keeps
    		// its RGB and sets alpha 0. Pixels with lower alpha pass unchanged.
    		if(buff[i]<0) {
    			if(buff[i]!=-15313130)
    				buff[i] = AlphaMix(buff[i], 178, 80);
    			else buff[i] = AlphaMix(buff[i], 178, 0);
    		}
    	}
    }
    /**
     * 按比例混合两种颜色，透明度取混合比例
	 * @param max      原颜色
     * @param min      混入的颜色
     * @param multiple 混入颜色的百分比
     */
    private int AlphaMix(int max ,int min,int multiple)
    {
    	// Each channel is shifted to 10-bit fixed point, scaled by its percentage and shifted
    	// back, so each result channel is min * multiple / 100 + max * (100 - multiple) / 100,
    	// with each term rounded down. Example: max blue 96, min 178 (blue only) and multiple 80
    	// give 142 + 19 = 161, while the red and green of max shrink to 20 percent.
    	int a = ((min & 0x00ff0000) >> 16) << 10;
    	int b = (((min & 0x0000ff00) >> 8) << 10) ;
    	int c = ((min & 0x000000ff) << 10);
    	a = a*multiple/100>>10;
    	b = b*multiple/100>>10;
    	c = c*multiple/100>>10;
    	int a2 = ((max & 0x00ff0000) >> 16) << 10;
    	int b2 = (((max & 0x0000ff00) >> 8) << 10) ;
    	int c2 = ((max & 0x000000ff) << 10);
    	a2 = (100-multiple)*a2/100>>10;
    	b2 = (100-multiple)*b2/100>>10;
    	c2 = (100-multiple)*c2/100>>10;
    	int a3 = (255<<10)*(multiple*(100-multiple))/100/100>>10;
    	// The alpha byte is multiple itself; it has to stay within 0 to 100 for every channel and
    	// the alpha to fit in its byte.
    	return  (multiple<<24) | ((a+a2) << 16) | ((b+b2) << 8) | ((c+c2));
    }
    
    private void ZoomImageeasy(Graphics g, int x, int y, int W_result, int H_result, 
			   				   int xx, int yy, int wid1,int high1,int flag1){
    	
		int i,j,len,d;
		
		// The clip is reset to the full 320 by 240 screen.
		g.setClip(0, 0, 320, 240);
		//缩放之后可能会超出图片范围
		if(H_result>0&&W_result>0)
		{
	    	int[] zoomSrcLine = new int[wid1];
	    	int[] zoomDestLine = new int[W_result];
			int lastLine = -1;
			int curLine;
		
		    for(i=0; i<H_result; i++)
		    {
		    	
		    	// Nearest-neighbour rows: destination row i samples source row yy + i * high1 /
		    	// H_result, so stretching 20 rows to 40 uses each source row twice, and a source
		    	// row is read only when it changes.
		    	curLine = yy+(i*high1)/H_result;
		    	if(curLine!=lastLine)
			    {
			    	lastLine = curLine;
			    	_imgs[0].getRGB(zoomSrcLine, 0, wid1, xx, lastLine, wid1, 1);
			    	
					for(int ii=0;ii<zoomSrcLine.length;ii++)
					{
						// Pixels equal to this exact colour have their alpha cleared, so they draw
						// as transparent.
						if(zoomSrcLine[ii]==-11451340)
							{
								zoomSrcLine[ii]=zoomSrcLine[ii]&0xffffff;
							}
					}
					 
			    	
			    }
		    	
		    	d = 0;
		    	if((flag1&SPT_FLIP_HORIZONTAL)==0)
		    	{
			    	for(j=0, len = W_result; j<len; j++)
			    	{
			    		// Column j samples source column j * wid1 / W_result; the flipped branch
			    		// takes the same column counted from the right end, which mirrors the row.
			    		zoomDestLine[j] = zoomSrcLine[(j*wid1)/W_result];	
			    	}
		    	}
		    	else{
		 	    	for(j=0, len = W_result; j<len; j++)
		 	    	{
		 	    		int jj = (j*wid1)/W_result;
		 	    		
		 	    		zoomDestLine[j] = zoomSrcLine[zoomSrcLine.length-1-jj];
		 		    }
		    		
		    	}
		    	lastLine = curLine;
			    
			    	
		    	// Rows above the screen are skipped. With x < 0 the first -x pixels are dropped
		    	// and the rest are drawn from column 0; nothing is drawn when the row lies wholly
		    	// left of the screen.
		    	if(y+i>=0 && x >=0)
		    		{
	    			 	g.drawRGB(zoomDestLine,d,W_result,x , y+i,  W_result,  1,  true);
		    			continue;
		    		}
		    		
		    	try{
		    		if(x < 0 && y+i>=0 && W_result+x>0){
		 	    		g.drawRGB(zoomDestLine,-x+d,W_result+x,0 , y+i,  W_result+x,  1,  true);
		    		}
				  } catch (Exception e) {
					e.printStackTrace();
				}
		    	
		    }    
		}
    			
    }
    private void ZoomImage(Graphics g, int x, int y, int W_result, int H_result, 
    		   int xx, int yy, int wid1,int high1,int flag1){
    	

    	
    }

		  
	/**
	 * Swaps buff[i] with buff[end - i] by XOR up to the midpoint: with start 0 and end 4, center
	 * is 2, so slots 0 and 4 swap, then 1 and 3.
	 */
	private void copyConverse(int[] buff, int start, int end) {
		//只交换前一半，奇数长度时中间元素不参与异或交换
		int center = (end-start+1)>>1;
		
		center += start;
		
		int i;
		for(i=start; i<center; i++)
		{
			buff[i] ^= buff[end-i];
			buff[end-i] ^= buff[i];
			buff[i] ^= buff[end-i];
		}
		
	}
	
	//行列转置
	private int[][] copyRotate90(int[][] buff) {
		// Needs at least one row; the result is a new cl by rl array and the input is left
		// unchanged.
		int rl = buff.length;
		int cl = buff[0].length;
		int[][] buff2 = new int[cl][rl];
		int i, j;

		for(i=0; i<cl; i++)
			for(j=0; j<rl; j++)
				buff2[i][j] = buff[j][i];
		return buff2;
	}
	
	/**
	 * Reverses every row in place, which mirrors the pixels left to right; the order of the rows
	 * is kept.
	 */
	private void copyRotate180(int[][] buff) {
		for(int i=0; i<buff.length; i++)
			copyConverse(buff[i], 0, buff[i].length-1);
	}
	
	//先逐行翻转再转置
	private int[][] copyRotate270(int[][] buff) {
		// The input rows are mirrored in place before the transpose, so the caller's array changes
		// too.
		copyRotate180(buff);
		return 	copyRotate90(buff);
	}
	/**
	 * 按宽度收缩并错位绘制(简单算法)
	 */
	public void drawReduceByReduceeasy(Graphics g, int x, int y,int head,int foot, int sptIndex, int sptOpt, int zoom){
		
		int atf = 0;
		
		int at = sptIndex; 
		
		sptIndex = sptIndex & C_TILEID_BIT;
		
	    _axf = (at >>31)&0x01;
	    
		// zoom is the width to remove; clamping it to w - 1 keeps at least one pixel column.
		if(zoom>=_w[sptIndex]){
			zoom = _w[sptIndex]-1;
			
		}
							
		// Height shrinks in proportion: w = 40, h = 60 and zoom = 10 give thel = 15 and a 30 by 45
		// result.
		int thel = _h[sptIndex]*zoom/_w[sptIndex];
		if(_axf!=0){
			atf |= SPT_FLIP_HORIZONTAL;
			x = x - (_w[sptIndex] - zoom);
		}
		
		
		if(x>320 || x+(_w[sptIndex]- zoom)<0 || y>240 || y+_h[sptIndex] - thel < 0) return;

		// head and foot are offsets scaled by the new width over the old one: with the numbers
		// above, head = 8 moves x by 6.
		ZoomImageeasy(g, x + (head * ( _w[sptIndex]- zoom)  / _w[sptIndex]) , y  + (foot * ( _w[sptIndex]- zoom)  / _w[sptIndex])  , _w[sptIndex]  - zoom, 
				   _h[sptIndex]  - thel, 		   
				   _x[sptIndex], _y[sptIndex], _w[sptIndex], _h[sptIndex],atf);
		
		
	}
	/**
	 * 根据比例值zoom做拉伸(简单算法)
	 */
	public void drawZoomByzoomeasy(Graphics g, int x, int y, int sptIndex, int sptOpt,  int zoom){
		
		int atf = 0;
		
	    _axf = (sptIndex >>31)&0x01;
		
		sptIndex = sptIndex & C_TILEID_BIT;
	    
			
		if(_axf!=0){
					atf |= SPT_FLIP_HORIZONTAL;
					// The scaled width is w + w * zoom * 100 / 23000, so w = 46 and zoom = 50 give
					// 46 + 10 = 56. With the flip bit set, x becomes the right edge of that scaled
					// width.
					x = x - (_w[sptIndex] + _w[sptIndex] * zoom * 100/23000);
				}
		
		
		if(x>320 || x+_w[sptIndex]+_w[sptIndex]* zoom * 100/23000<0 || y>240 || y+_h[sptIndex]+ _h[sptIndex]* zoom * 100/23000<0) return;

		ZoomImageeasy(g, x, y, _w[sptIndex] + _w[sptIndex] * zoom * 100/23000,
				   _h[sptIndex] + _h[sptIndex]* zoom * 100/23000, 		   
				   _x[sptIndex], _y[sptIndex], _w[sptIndex], _h[sptIndex],atf);
			
	}
	public void dispose() {
		
		// After this the set can no longer draw, since its frame arrays and palette images are
		// gone.
		_x = null;
		_y = null;
		_w = null;
		_h = null;
		
		for(int i=0,len = _imgs.length; i<len; i++)
		{
			_imgs[i] = null;
		}
		_imgs = null;
	}
	
	
	
	/**
	 * 从数据流读取精灵帧信息并创建图片
	 * @param ins
	 * @return
	 */
	protected static SptSet load(InputStream ins, int idx) {
		int i;
		
		// idx picks the packed PNG file and entry the same way SptSet.load picks the frame file:
		// idx 37 reads singlepng3.bin at entry 7.
		int midx = idx/10;
		int sidx = idx%10;
		SptSetImage set = new SptSetImage();
    	try{
    	    
			// Stream layout after the type byte: one byte, a short frame count, then for each
			// frame x and y as shorts and width and height as unsigned bytes, then the palette
			// count byte.
			set._imgIdx = StreamReader.readByte(ins);
			
			set._sptNum = StreamReader.readShort(ins);
			
			set._x = new short[set._sptNum];
			set._y = new short[set._sptNum];
			set._w = new short[set._sptNum];
			set._h = new short[set._sptNum];
			
			for(i=0; i<set._sptNum; i++)
			{
				set._x[i] = StreamReader.readShort(ins);
				set._y[i] = StreamReader.readShort(ins);
				set._w[i] = StreamReader.readByte(ins);
				// Width and height are unsigned, so a byte read as -1 becomes 255.
				if( set._w[i]<0) set._w[i] += 256;
				set._h[i] = StreamReader.readByte(ins);
				if( set._h[i]<0) set._h[i] += 256;
			}
			set._paletteNum = StreamReader.readByte(ins);
			
			//调色板信息，换了色板需要进行变色
			Image img;
			int jstart=0;
			int jsend=0;
			byte[] buf=null;
			set._imgs = new Image[set._paletteNum];
			// With more than one palette, two shorts give the byte offset and the length of the
			// region that each extra palette overwrites in the PNG data.
			if(set._paletteNum>1)
			{
				jstart = StreamReader.readShort(ins);
				jsend = (StreamReader.readShort(ins));
			}
			
			byte[] mainbuf = StreamReader.readDataFile("/res/singlepng"+midx+".bin", sidx%10);
			for(i=0; i<set._paletteNum; i++)
			{
				// For palette i > 0, jsend bytes are read from the stream into mainbuf at jstart
				// before decoding, so each image is the base PNG with that palette's bytes patched
				// in.
				if(i>0)
				{
					if(buf==null) buf = new byte[jsend];
					new DataInputStream(ins).readFully(buf);
					System.arraycopy(buf, 0, mainbuf, jstart, jsend);
				}
				set._imgs[i] = Image.createImage(mainbuf, 0, mainbuf.length);
			}	
				
				mainbuf = null;
				buf = null;
				img = null;
				
			ins.close();
			// The sheet size comes from palette 0. With a palette count of 0 this indexing throws
			// and load returns null, as it does for any other exception.
			set._imgw = set._imgs[0].getWidth();
			set._imgh = set._imgs[0].getHeight();
			return set;
			
    	}
    	catch(Exception e){
    		return null;
     	}
	}
	
}
