/*
 * Static helpers for a game drawn on a fixed 240 by 320 MIDP screen: fixed-point sine and tangent
 * tables, random numbers, a sound layer over EngineSound, translucent fills from a shared ARGB
 * buffer, text wrapping, scrolling and outlined text, decorated panels and digit strings built
 * from entries of ResourceManager._spts[80], and full-screen flash and black effects. Sound calls
 * share _sound, _isSound and _curSoundId, and loadSound must run before any other sound call.
 * Translucent drawing needs initAlphaArray to fill the buffer first. drawRollString, the flash
 * methods and the black flag keep their progress in static fields between frames.
 */
package com.obvilio.customise;

import com.obvilio.engine.KeyCode;
import com.obvilio.engine.ResourceManager;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Function{
	public static Font C_GAME_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Width of the given character in the game font; the text-wrapping code treats it as the width
	 * of every character.
	 */
	public final static int C_WORD_W = C_GAME_FONT.charWidth('\u97e7');
	/**
	 * One pixel more than the font height, so that wrapped lines do not touch.
	 */
	public final static int C_WORD_H = C_GAME_FONT.getHeight() + 1;

	public static Random rand = new Random();

	public static void fillScreen(Graphics g, int x, int y, int w, int h, int color){
		g.setClip(x, y, w, h);
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/**
	 * When abs is false the sign bit is kept, so the result lies between -(max-1) and max-1. A max
	 * of zero throws ArithmeticException.
	 */
	public static final int Random(int max, boolean abs){
		int a = rand.nextInt();
		if(abs){
			a = a & 0x7fffffff;
		}
		return a % max;
	}

	public static final int Random(int max){
		// Clearing the sign bit keeps the result between 0 and max-1.
		return (rand.nextInt() & 0x7fffffff) % max;
	}

	/**
	 * sind(x)=sin(x°) * 1024.
	 */
	public static int[] vsin = {0,17,35,53,71,89,107,124,142,160,177,195,
		212,230,247,265,282,299,316,333,350,366,383,400,416,432,448,464,480,
		496,511,527,542,557,572,587,601,616,630,644,658,671,685,698,711,724,
		736,748,760,772,784,795,806,817,828,838,848,858,868,877,886,895,904,
		912,920,928,935,942,949,955,962,968,973,979,984,989,993,997,1001,1005,
		1008,1011,1014,1016,1018,1020,1021,1022,1023,1023,1024};
	public final static int sin(int angle){
		// Java's % keeps the sign of the dividend, so a negative angle is moved into 0..359.
		// Example: -30 gives 330, which maps to -vsin[30], that is -511. The four branches mirror
		// the 0..90 table into the other quadrants, so 150 gives vsin[30].
		int a = angle % 360;
		if(a < 0){
			a = 360 + a;
		}
		if(a <= 90){
			return vsin[a];
		}else if(a <= 180){
			return vsin[180 - a];
		}else if(a <= 270){
			return -vsin[a - 180];
		}else{
			return -vsin[360 - a];
		}
	}

	/**
	 * cosd(x)=cos(x°) * 1024.
	 */
	public final static int cos(int angle){
		// Uses the identity cos(x) = sin(x + 90).
		return sin(90 + angle);
	}

	/**
	 * tan45(x)=tan(x°) * 1024.
	 */
	final static int[] tan = {0,17,35,53,71,89,107,125,143,162,180,199,217,
		236,255,274,293,313,332,352,372,393,413,434,455,477,499,521,544,567,
		591,615,639,664,690,717,743,771,800,829,859,890,922,954,988,1024,
		1060,1098,1137,1177,1220,1264,1310,1358,1409,1462,1518,1576,1638,
		1704,1773,1847,1925,2009,2099,2195,2299,2412,2534,2667,2813,2973,
		3151,3349,3571,3821,4107,4435,4817,5268};
	public static int tan(int index){
		// No range check: index must lie between 0 and 79, the length of the table.
		return tan[index];
	}

	public final static String[] C_SOUND_NAME = new String[]{
		"/res/0.mid", "/res/1.mid", "/res/2.mid", "/res/3.mid", 
		"/res/4.mid", "/res/5.mid", "/res/6.mid", "/res/sound1.mid"
	};

	//每个场景bgm对应的SOUND ID
	public final static int[][] C_SOUND_ID = {
		{ -1},
		{ 2, 3, 4, 5},
		{ 6, 7, 8, 9, 10, 11, 12, 13},
		{ 14, 15, 16, 17, 18, 19, 20, 21},
		{ 22, 23, 24, 25, 26, 27, 28, 29},
		{ 30, 31, 32, 33, 34, 35, 36, 37},
	};

	/**
	 * Passed to EngineSound.createEngineSound as the kind of player to build.
	 */
	public final static int getSoundKind(){
		return 1;
	}

	private static EngineSound _sound;

	public final static void loadSound(String[] soundName){
		_sound = EngineSound.createEngineSound(getSoundKind(), soundName);
	}

	private static boolean _isSound;
	private static int _curSoundId;

	/**
	 * Must follow loadSound, since _sound is null until then.
	 */
	public final static void startupSound(boolean isSound, int volume){
		_isSound = isSound;
		_sound.enablePlaySound(isSound, volume);
	}

	public final static void changeSoundFlag(boolean isSound){
		_isSound = isSound;
	}

	public final static void changeSoundState(int id, int looptimes){
		// The id is stored even when sound is off, so that continuePlaySound can start it again
		// once sound is turned back on.
		_curSoundId = id;
		if(_isSound){
			playSound(_curSoundId, looptimes);
		}else{
			stopSound();
		}
	}

	public final static void playSound(int id, int loopTimes){
		// Stopping first means only one track plays at a time. A negative id, such as the -1 in
		// row 0 of C_SOUND_ID, just leaves sound stopped.
		_sound.stopSound();
		if(id >= 0){
			_sound.playSound(id, loopTimes);
		}
	}

	public final static void stopSound(){
		_sound.stopSound();
	}

	public final static void setSoundValue(int value){
		// Three cases: sound is on and the volume is positive, which only updates the volume;
		// sound is off and the volume is positive, which turns sound on and restarts the stored
		// track; sound is on and the volume is zero, which turns sound off. Sound that is off with
		// a volume of zero changes nothing.
		if(_isSound && value > 0){
			changeSoundFlag(true);
			_sound.enablePlaySound(_isSound, value);
		}else if(!_isSound && value > 0){
			changeSoundFlag(true);
			_sound.enablePlaySound(_isSound, value);
			continuePlaySound();
		}else if(_isSound && value == 0){
			changeSoundFlag(false);
			_sound.enablePlaySound(_isSound, value);
		}
	}

	public final static void continuePlaySound(){
		// Replays the last track given to changeSoundState with a loop count of -1, or stops sound
		// if the flag is off.
		changeSoundState(_curSoundId, -1);
	}

	public final static int getSceneSoundId(int id){
		// Returns the row of C_SOUND_ID holding the id. An id that is not found gives row 0.
		for(int i = 0; i < C_SOUND_ID.length; i++){
			for(int j = 0; j < C_SOUND_ID[i].length; j++){
				if(id == C_SOUND_ID[i][j]){
					return i;
				}
			}
		}
		return 0;
	}

	public static int _alphaArrayHeight = 10;
	/**
	 * The buffer is 240 pixels wide and _alphaArrayHeight rows tall. drawAlpha draws it again and
	 * again to cover taller areas.
	 */
	public static int[] _alphaArray = new int[240 * _alphaArrayHeight];
	public static int _color;
	public static int _perent;

	public static int getPercentNumber(int x){
		// Maps a percentage to an alpha of 0..255 in 10-bit fixed point. Example: 50 gives
		// 261120*50/100 = 130560, then >>10 gives 127. A value of 100 gives 255.
		return (255 << 10) * x / 100 >> 10;
	}

	public static void initAlphaArray(int color, int perent){
		// Refilling the whole buffer is skipped when the colour and percentage match the last
		// call.
		if(_color == color && _perent == perent){
			return;
		}
		_color = color;
		_perent = perent;
		int size = getPercentNumber(perent);
		// The alpha goes in the top byte, so color is expected to hold only the RGB part. Example:
		// black at 50 percent gives 0x7F000000.
		int value = color | (size << 24);
		if(_alphaArray[0] == value){
			return;
		}
		for(int i = 0; i < _alphaArray.length; i ++){
			_alphaArray[i] = value;
		}
	}

	public static void drawAlpha(Graphics g, int x, int y, int w, int h){
		g.setClip(x, y, w, h);
		// Uses a scan length of 240, the width of one row of the buffer. The clip set here stays
		// in place after the call.
		drawAlpha(g, 0, 240, x, y, w, h, true, 2);
	}

	public static void drawAlpha(Graphics g, int offset, int scanlength,
		int x, int y, int w, int h, boolean processAlpha, int manipulation){
		// Nothing is drawn for an empty area or one lying wholly above or to the left of the
		// origin. Negative x or y is cut back to zero and the width or height shrinks to match.
		if(w <= 0 || h <= 0 || x + w <= 0 || y + h <= 0){
			return;
		}
		if(x < 0){
			w = x + w;
			x = 0;
		}
		if(y < 0){
			h = y + h;
			y = 0;
		}
		if(h >= _alphaArrayHeight){
			// Covers the height in strips of _alphaArrayHeight rows. Example: with h of 25 it
			// draws rows 0 to 9, then 10 to 19, then a last strip of 5 rows.
			for(int i = 0; i < h; i += _alphaArrayHeight){
				if(i + _alphaArrayHeight > h){
					g.drawRGB(_alphaArray, offset, scanlength, x, y + i, w, h - i, processAlpha);
				}else{
					g.drawRGB(_alphaArray, offset, scanlength, x, y + i, w, _alphaArrayHeight, processAlpha);
				}
			}
		}else{
			g.drawRGB(_alphaArray, offset, scanlength, x, y, w, h, processAlpha);
		}
	}

	public final static void draw3DString(Graphics g, String str, int x, int y,
		int anchor, int outlineColor, int fillColor){
		// The eight copies moved one pixel in each direction form the outline. The fill copy is
		// drawn last so that it sits on top.
		g.setColor(outlineColor);
		g.drawString(str, x, y - 1, anchor);
		g.drawString(str, x - 1, y - 1, anchor);
		g.drawString(str, x - 1, y, anchor);
		g.drawString(str, x - 1, y + 1, anchor);
		g.drawString(str, x, y + 1, anchor);
		g.drawString(str, x + 1, y + 1, anchor);
		g.drawString(str, x + 1, y, anchor);
		g.drawString(str, x + 1, y - 1, anchor);
		g.setColor(fillColor);
		g.drawString(str, x, y, anchor);
	}

	public static String[] subString(String str, int maxLength){
		int lineSize = 0;
		// The line count is the length divided by maxLength, rounded up. Example: 10 characters
		// with maxLength 4 give "abcd", "efgh" and "ij". An empty string gives an empty array, and
		// a maxLength of zero throws ArithmeticException.
		if(str.length() % maxLength == 0){
			lineSize = str.length() / maxLength;
		}else{
			lineSize = str.length() / maxLength + 1;
		}
		int i = 0;
		String[] drawStr = new String[lineSize];
		while(i < lineSize){
			if((i + 1) * maxLength > str.length()){
				drawStr[i] = str.substring(i * maxLength, str.length());
			}else{
				drawStr[i] = str.substring(i * maxLength, (i + 1) * maxLength);
			}
			i++;
		}
		return drawStr;
	}

	public static boolean drawHelpAboutString(Graphics g, String str,
	                                          int fromLine, int needLineSize, int x, int y,
	                                          int lineInterval, int anchor){
		// Lines end at a 0x0D character. The first fromLine lines are skipped and at most
		// needLineSize lines are drawn, lineInterval pixels apart.
		int start = 0;
		int end = 0;
		while(true){
			end = str.indexOf((char)0x0D, start);
			if(--fromLine < 0){
				needLineSize--;
				if(end == -1){
					g.drawString(str.substring(start), x, y, anchor);
				}else{
					g.drawString(str.substring(start, end), x, y, anchor);
				}
				y += lineInterval;
			}
			// Skips the 0x0D and the character after it. When end is -1 this value is not used
			// again, because the loop breaks.
			start = end + 2;
			if(end < 0 || needLineSize <= 0){
				break;
			}
		}
		// True when the last line of the text has been reached, meaning there is nothing below
		// what was drawn.
		return end < 0?true:false;
	}

	public static String initWordOffset(String word){
		StringBuffer sb = new StringBuffer();
		// Returns a new String holding the same characters as word.
		for(int i = 0; i < word.length(); i++){
			sb.append(word.charAt(i));
		}
		return sb.toString();
	}

	public final static boolean drawWordOffset(Graphics g, int x, int y, int stepX,
		int rowInterval, String str, int
		row, int charLine, int color){
		g.setClip(0, 0, 240, 320);
		g.setColor(color);
		int strLength = str.length();
		// Only the first row characters are drawn. A caller can raise row frame by frame to reveal
		// the text bit by bit.
		int len = Math.min(strLength, row);

		int endX = x;
		int endY = y;
		for(int i = 0; i < len;){
			g.setColor(color);
			char c = str.charAt(i);
			// Centres each character in a cell stepX wide. Example: with stepX of 16 and a
			// character 10 pixels wide, it is drawn 3 pixels into the cell.
			g.drawChar(c, endX + ((stepX - g.getFont().charWidth(c)) >> 1), endY, Graphics.TOP | Graphics.LEFT);
			i++;
			// After every charLine characters, drawing goes back to x on the next row.
			if(i % charLine == 0){
				endX = x;
				endY += rowInterval;
			}else{
				endX += stepX;
			}
		}
		// True once every character of str has been drawn.
		return len >= strLength;
	}

	/**
	 * How far the text has rolled upwards, in pixels. It is shared by every call to drawRollString
	 * and goes back to 1 when a roll finishes.
	 */
	public static int _speed = C_WORD_H;
	private static int time = 0;

	/**
	 * Draw a vertically rolling string.
	 *
	 * @param g Graphics object.
	 * @param str Will draw string.
	 * @param lineMarginH Horizontal margin of the text.
	 * @param lineMarginV Top edge of the rolling area.
	 * @param roomHeight Height of the rolling area.
	 * @param color Text color.
	 * @return True when the text has rolled out completely.
	 */
	public static boolean drawRollString(Graphics g, String str,
		int lineMarginH, int lineMarginV, int roomHeight, int color){
		int interval = C_WORD_H + 1;
		// The number of characters per line is the width inside both margins divided by C_WORD_W.
		String[] words = subString(str, (240 - (lineMarginH << 1)) / C_WORD_W);
		int lineNumber = words.length;
		int endX = lineMarginH;
		// The text starts just below the bottom of the area and moves up by _speed pixels. The
		// clip hides whatever lies outside the area.
		int endY = lineMarginV + roomHeight;
		g.setClip(endX - 5, lineMarginV,
			240 - endX * 2 + 10, roomHeight);

		for(int i = 0; i < lineNumber; i++){
			g.setColor(color);
			g.drawString(words[i], endX, endY + (i * interval) - _speed, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, 240, 320);

		// time only ever holds multiples of 3, so this test always passes and _speed grows by one
		// pixel on each call.
		if(time % 3 == 0){
			_speed++;
			time = 0;
		}
		// Ends the roll once the last line has moved past the top of the area: the full text
		// height plus roomHeight.
		if(_speed > lineNumber * (C_WORD_H + 1) + roomHeight){
			_speed = 1;
			return true;
		}
		time += 3;
		return false;
	}

	public static void drawBackGroud(Graphics g, int x, int y, int w, int h){
		// The panel body has corners cut off by stepped lines, with a three-pixel shadow in a
		// darker colour along the right and bottom edges.
		g.setColor(0xffdfac);
		g.drawLine(x + 4, y, x + w - 4, y);
		g.drawLine(x + 3, y + 1, x + w - 3, y + 1);
		g.drawLine(x + 2, y + 2, x + w - 2, y + 2);
		g.drawLine(x + 1, y + 3, x + w - 1, y + 3);
		g.fillRect(x, y + 4, w, h - 7);
		g.drawLine(x + 4, y + h - 3, x + w - 4, y + h - 3);
		g.drawLine(x + 3, y + h - 2, x + w - 3, y + h - 2);
		g.drawLine(x + 2, y + h - 1, x + w - 2, y + h - 1);
		g.drawLine(x + 1, y + h, x + w - 1, y + h);
		g.setColor(0x998667);
		g.drawLine(x + w, y + 4, x + w, y + h - 4);
		g.drawLine(x + w + 1, y + 5, x + w + 1, y + h - 5);
		g.drawLine(x + w + 2, y + 6, x + w + 2, y + h - 6);

		g.drawLine(x - 4, y + h, x + w - 4, y + h);
		g.drawLine(x - 5, y + h + 1, x + w - 5, y + h + 1);
		g.drawLine(x - 6, y + h + 2, x + w - 6, y + h + 2);

		// Each BG_POS row holds a sprite frame in slot 0 and its x and y in slots 1 and 2.
		for(int i = 0; i < GameParameter.BG_POS.length; i++){
			ResourceManager._spts[80].draw(g, GameParameter.BG_POS[i][1], GameParameter.BG_POS[i][2],
				GameParameter.BG_POS[i][0], 0, Graphics.TOP | Graphics.LEFT);
		}

	}

	public static void drawRootBack(Graphics g, int x, int y, int w, int h){
		//画左右侧的边框
		ResourceManager._spts[80].draw(g, x, y, 12,
			0, Graphics.TOP | Graphics.LEFT);
		ResourceManager._spts[80].draw(g, 240, y - 3, 13,
			0, Graphics.TOP | Graphics.RIGHT);
		// The passed w is replaced by the width between the left edge sprite and the right edge
		// sprite, so the bar always reaches the right side of the screen.
		x += ResourceManager._spts[80].getSptWidth(12);
		w = 240 - ResourceManager._spts[80].getSptWidth(13) - x;
		// Draws a bar 24 pixels tall from top to bottom: four highlight lines, a body 15 pixels
		// tall, then six lines of edge shading.
		g.setColor(0x85b9db);
		g.drawLine(x, y, x + w, y);
		g.setColor(0xc6e2ff);
		y++;
		g.drawLine(x, y, x + w, y);
		g.setColor(0xf0fcff);
		y++;
		g.drawLine(x, y, x + w, y);
		y++;
		g.drawLine(x, y, x + w, y);
		g.setColor(0x9bccf1);
		y++;
		g.fillRect(x, y, w, 15);
		y += 15;
		g.setColor(0x85b9db);
		g.drawLine(x, y, x + w, y);
		y++;
		g.drawLine(x, y, x + w, y);
		g.setColor(0x57a9e6);
		y++;
		g.drawLine(x, y, x + w, y);
		g.setColor(0x8285b8);
		y++;
		g.drawLine(x, y, x + w, y);
		g.setColor(0xC5A78A);
		y++;
		g.drawLine(x, y, x + w, y);
		y++;
		g.drawLine(x, y, x + w, y);
	}

	public static void drawRootMenu(Graphics g, int x, int y, int w, int h){
		ResourceManager._spts[80].draw(g, x, y, 12,
			0, Graphics.TOP | Graphics.LEFT);
		// mirrored left edge
		ResourceManager._spts[80].draw(g, 240 - x, y, 0x80000000 | 12,
			0, Graphics.TOP | Graphics.LEFT);
		// Unlike drawRootBack, the bar keeps the caller's w and begins at the right edge of the
		// left sprite.
		x += ResourceManager._spts[80].getSptWidth(12);

		g.setColor(0x85b9db);
		g.drawLine(x, y, x + w, y);
		g.setColor(0xc6e2ff);
		y++;
		g.drawLine(x, y, x + w, y);
		g.setColor(0xf0fcff);
		y++;
		g.drawLine(x, y, x + w, y);
		y++;
		g.drawLine(x, y, x + w, y);
		g.setColor(0x9bccf1);
		y++;

		g.fillRect(x, y, w, 15);
		y += 15;
		g.setColor(0x85b9db);
		g.drawLine(x, y, x + w, y);
		y++;
		g.drawLine(x, y, x + w, y);
		g.setColor(0x57a9e6);
		y++;
		g.drawLine(x, y, x + w, y);
		g.setColor(0x8285b8);
		y++;
		g.drawLine(x, y, x + w, y);
		g.setColor(0xC5A78A);
		y++;
		g.drawLine(x, y, x + w, y);
		y++;
		g.drawLine(x, y, x + w, y);
	}

	public static void drawNamePanel(Graphics g, int x, int y, int w, int h, int color){
		g.setColor(color);
		// Three stepped lines at the top and bottom round off the corners of a filled rectangle h
		// pixels tall.
		g.drawLine(x + 3, y, x + w - 3, y);
		g.drawLine(x + 2, y + 1, x + w - 2, y + 1);
		g.drawLine(x + 1, y + 2, x + w - 1, y + 2);
		g.fillRect(x, y + 3, w, h - 6);
		g.drawLine(x + 1, y + h - 3, x + w - 1, y + h - 3);
		g.drawLine(x + 2, y + h - 2, x + w - 2, y + h - 2);
		g.drawLine(x + 3, y + h - 1, x + w - 3, y + h - 1);

	}

	public static void drawPanelX(Graphics g, int x, int y, int w, int h, int color){
		g.setColor(color);
		// A rectangle outline with both diagonals drawn across it.
		g.drawRect(x, y, w, h);
		g.drawLine(x, y, x + w, y + h);
		g.drawLine(x + w, y, x, y + h);
	}

	public static void drawBorder(Graphics g, int x, int y, int w, int h){
		// one corner sprite, flipped for the other three corners
		ResourceManager._spts[80].draw(g, x, y, 14,
			0, Graphics.TOP | Graphics.LEFT);
		ResourceManager._spts[80].draw(g, x, y + h, 0x40000000 | 14,
			0, Graphics.TOP | Graphics.LEFT);
		ResourceManager._spts[80].draw(g, x + w, y, 0x80000000 | 14,
			0, Graphics.TOP | Graphics.LEFT);
		ResourceManager._spts[80].draw(g, x + w, y + h, 0xC0000000 | 14,
			0, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x98B2D2);
		// The straight edges start 12 or 13 pixels in from each corner, so they join up with the
		// corner sprites.
		g.drawLine(x + 12, y, x + w - 12, y);
		g.drawLine(x + 12, y + h - 1, x + w - 12, y + h - 1);
		g.drawLine(x, y + 13, x, y + h - 13);
		g.drawLine(x + w - 1, y + 13, x + w - 1, y + h - 13);
	}

	public static void drawGlide(Graphics g, int x, int y, int w, int h, int maxValue, int value){
		ResourceManager._spts[80].draw(g, x, y, 18,
			0, Graphics.TOP | Graphics.LEFT);
		ResourceManager._spts[80].draw(g, x, y + h, 19,
			0, Graphics.LEFT | Graphics.BOTTOM);
		g.setColor(0xDCC8A8);
		g.drawLine(x, y + 10, x, y + h - 10);
		g.setColor(0xC5A78A);
		g.fillRect(x + 1, y + 10, 7, h - 20);
		g.setColor(0xffffff);
		g.drawLine(x + 7, y + 10, x + 7, y + h - 10);
		//glide
		int vh = (h - 10) * value / Math.max(maxValue, 1);
		int maxH = y + h - (h - h);
		y = Math.min(y + vh, maxH);
		ResourceManager._spts[80].draw(g, x, y, 20,
			0, Graphics.TOP | Graphics.LEFT);

	}

	public static void drawLeftRightKey(Graphics g, boolean left, boolean right){
		if(left){
			ResourceManager._spts[80].draw(g, 0, 320, GameParameter.SPTID_LR[0],
				0, Graphics.BOTTOM | Graphics.LEFT);
			// The label sprites depend on KeyCode.standardSystemKeyCode(), and the right side uses
			// the opposite pair to the left, so each softkey shows the matching label.
			if(KeyCode.standardSystemKeyCode()){
				ResourceManager._spts[80].draw(g, 8, 317, GameParameter.SPTID_LR[1],
					0, Graphics.BOTTOM | Graphics.LEFT);
			}else{
				ResourceManager._spts[80].draw(g, 8, 317, GameParameter.SPTID_LR[2],
					0, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		if(right){
			ResourceManager._spts[80].draw(g, 240, 320, GameParameter.SPTID_LR[0] | 0x80000000,
				0, Graphics.BOTTOM | Graphics.LEFT);
			if(KeyCode.standardSystemKeyCode()){
				ResourceManager._spts[80].draw(g, 232, 317, GameParameter.SPTID_LR[2],
					0, Graphics.BOTTOM | Graphics.RIGHT);
			}else{
				ResourceManager._spts[80].draw(g, 232, 317, GameParameter.SPTID_LR[1],
					0, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}


	public static void drawBattleLeftRightKey(Graphics g, boolean left, boolean right){
		g.setClip(0,0,240,320);
		if(left){
			// Draws sprite 120 or 121 at the bottom corners with no background sprite. Left and
			// right swap the two, in the same way as drawLeftRightKey.
			if(KeyCode.standardSystemKeyCode()){
				ResourceManager._spts[80].draw(g, 8, 320, 120, 0, Graphics.BOTTOM | Graphics.LEFT);
			}else{
				ResourceManager._spts[80].draw(g, 8, 320, 121, 0, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		if(right){
			if(KeyCode.standardSystemKeyCode()){
				ResourceManager._spts[80].draw(g, 232, 320,121, 0, Graphics.BOTTOM | Graphics.RIGHT);
			}else{
				ResourceManager._spts[80].draw(g, 232, 320,120, 0, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	public static void drawYesNoKey(Graphics g, boolean left, boolean right){
		if(left){
			ResourceManager._spts[80].draw(g, 0, 320, GameParameter.SPTID_LR[0],
				0, Graphics.BOTTOM | Graphics.LEFT);
			// Same layout as drawLeftRightKey, but the labels come from SPTID_LR slots 3 and 4 and
			// are chosen by KeyCode.standardKeyCode().
			if(KeyCode.standardKeyCode()){
				ResourceManager._spts[80].draw(g, 8, 317, GameParameter.SPTID_LR[3],
					0, Graphics.BOTTOM | Graphics.LEFT);
			}else{
				ResourceManager._spts[80].draw(g, 8, 317, GameParameter.SPTID_LR[4],
					0, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		if(right){
			ResourceManager._spts[80].draw(g, 240, 320, GameParameter.SPTID_LR[0] | 0x80000000,
				0, Graphics.BOTTOM | Graphics.LEFT);
			if(KeyCode.standardKeyCode()){
				ResourceManager._spts[80].draw(g, 232, 317, GameParameter.SPTID_LR[4], 0, Graphics.BOTTOM | Graphics.RIGHT);
			}else{
				ResourceManager._spts[80].draw(g, 232, 317, GameParameter.SPTID_LR[3], 0, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	/**
	 * Count the total width of a drawn number pair.
	 *
	 * @param left First number.
	 * @param vLeft Second number, followed by a separator when non-zero.
	 * @param more Width of one digit.
	 * @return The total width.
	 */
	public static int countOffsetX(int left, int vLeft, int more){
		// Counts the digits of vLeft plus one slot for the separator when vLeft is positive, then
		// the digits of left, with zero counting as one digit. Example: left of 12, vLeft of 345
		// and more of 6 give (3+1+2)*6 = 36.
		int count = 0;
		int left1 = vLeft;
		while(left1 > 0){
			left1 = left1 / 10;
			count++;
		}
		count += (count > 0 ? 1 : 0);

		if(left == 0){
			count++;
		}
		while(left > 0){
			left = left / 10;
			count++;
		}
		return count * more;
	}

	/**
	 * Draw a number pair right-aligned, digits going leftwards.
	 *
	 * @param g Graphics object.
	 * @param drawLeft Right edge to start drawing from.
	 * @param drawTop Top edge.
	 * @param left Number drawn leftmost.
	 * @param right Number drawn rightmost, preceded by a separator when non-zero.
	 * @param type Number type.
	 */
	public static void drawNumer(Graphics g, int drawLeft, int drawTop, int left,
	                             int right, int type){
		// Digits are drawn from right to left. When right runs out, it is set to -1, which ends
		// the loop and marks that the separator sprite is needed.
		while(right > 0){
			drawLeft -= GameParameter.NUM_OFFSET[type];
			int sub = right % 10;
			right /= 10;
			ResourceManager._spts[80].draw(g, drawLeft, drawTop,
				GameParameter.NUM_KIND[type] + sub, 0, Graphics.TOP | Graphics.LEFT);
			if(right == 0){
				right = -1;
			}
		}
		// If right was zero to begin with, no separator is drawn.
		if(right != 0){
			drawLeft -= GameParameter.NUM_OFFSET[type];
			ResourceManager._spts[80].draw(g, drawLeft, drawTop,
				105, 0, Graphics.TOP | Graphics.LEFT);
		}
		// The test uses >= so that a left of 0 still draws one "0". Example: left of 12 and right
		// of 5 draw 5, then the separator, then 2, then 1, going leftwards.
		while(left >= 0){
			drawLeft -= GameParameter.NUM_OFFSET[type];
			int sub = left % 10;
			left /= 10;
			ResourceManager._spts[80].draw(g, drawLeft, drawTop,
				GameParameter.NUM_KIND[type] + sub, 0, Graphics.TOP | Graphics.LEFT);
			if(left == 0){
				left = -1;
			}
		}
	}

	public static void drawSignNumer(Graphics g, int drawLeft, int drawTop, int right,
	                                 int type, int spt){
		// A right of 0 draws one "0". spt, when not negative, is drawn one digit width to the left
		// of the highest digit.
		while(right >= 0){
			drawLeft -= GameParameter.NUM_OFFSET[type];
			int sub = right % 10;
			right /= 10;
			ResourceManager._spts[80].draw(g, drawLeft, drawTop,
				GameParameter.NUM_KIND[type] + sub, 0, Graphics.TOP | Graphics.LEFT);
			if(right == 0){
				right = -1;
			}
		}
		if(spt >= 0){
			drawLeft -= GameParameter.NUM_OFFSET[type];
			ResourceManager._spts[80].draw(g, drawLeft, drawTop,
				spt, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draw a two-digit number with its sign sprite.
	 *
	 * @param g Graphics object.
	 * @param drawLeft Position of the last digit.
	 * @param drawTop Top edge.
	 * @param value Number to draw.
	 */
	public static void drawKindNumer(Graphics g, int drawLeft, int drawTop, int value){
		// value is expected to be 0..99. Its ones digit is drawn at drawLeft, its tens digit one
		// offset to the left, and sprite 108 is drawn 5 pixels left of drawLeft.
		int type = 5;
		ResourceManager._spts[80].draw(g, drawLeft, drawTop,
			GameParameter.NUM_KIND[type] + value % 10, 0, Graphics.TOP | Graphics.LEFT);
		ResourceManager._spts[80].draw(g, drawLeft - GameParameter.NUM_OFFSET[type], drawTop,
			GameParameter.NUM_KIND[type] + value / 10, 0,
			Graphics.TOP | Graphics.LEFT);
		ResourceManager._spts[80].draw(g, drawLeft - 5, drawTop, 108,
			0, Graphics.TOP | Graphics.LEFT);
	}

	public static int countGridNumber(int money){
		int add = 0;
		// For money below 99999 this is money / 99 rounded up. Example: 200 gives 2+1 = 3, 99
		// gives 1 and 0 gives 0. From 99999 upwards the result is 1.
		if(money < 99999){
			add = money / 99 + (money % 99 > 0 ? 1 : 0);
		}else{
			add++;
		}
		return add;
	}

	/**
	 * Draw a rectangle outline.
	 */
	public static void drawRect(Graphics g, int x, int y, int w, int h, int color){
		g.setColor(color);
		g.drawRect(x, y, w, h);
	}

	/**
	 * Draw frame.
	 *
	 * @param g Graphics object.
	 * @param y The top edge of the frame.
	 * @param h The height of the frame.
	 */
	public static void drawFrame(Graphics g, int y, int h){
		// A translucent strip the full width of the screen, with three coloured lines along its
		// top edge and three along its bottom edge. It uses whatever colour and alpha
		// initAlphaArray last set.
		drawAlpha(g, 0, y, 240, h);
		g.setColor(197, 167, 138);
		g.drawLine(0, y, 240, y);
		g.setColor(240, 235, 230);
		g.drawLine(0, y + 1, 240, y + 1);
		g.setColor(197, 167, 138);
		g.drawLine(0, y + 2, 240, y + 2);
		g.setColor(188, 160, 126);
		g.drawLine(0, y + h - 1, 240, y + h - 1);
		g.setColor(210, 200, 170);
		g.drawLine(0, y + h - 2, 240, y + h - 2);
		g.setColor(188, 160, 126);
		g.drawLine(0, y + h - 3, 240, y + h - 3);
	}

	private static int _flashTime;
	private static boolean _flash;

	/**
	 * Initialize Flash parameter.
	 *
	 * @param flashTime Flash times.
	 */
	public static void initFlash(int flashTime){
		_flashTime = flashTime;
		_flash = false;
	}

	/**
	 * Fill screen.
	 *
	 * @param g Graphics object.
	 */
	public static void drawFlash(Graphics g){
		if(_flash){
			// Frames alternate: a white fill, then nothing. Each call uses up one count. Example:
			// initFlash(4) gives white, nothing, white, nothing.
			_flash = false;
		}else{
			Function.fillScreen(g, 0, 0, 240, 320, 0xffffff);
			_flash = true;
		}
		_flashTime--;
	}

	/**
	 * Whether flash end.
	 *
	 * @return If flash current running, return true, otherwise.
	 */
	public static boolean isDrawFlash(){
		// True until drawFlash has used up every count that initFlash gave.
		return (_flashTime != 0 ? true : false);
	}

	public static boolean _isDrawBlack;

	public static void openBlack(){
		_isDrawBlack = true;
	}

	public static void closeBlack(){
		_isDrawBlack = false;
	}

	public static void drawBlack(Graphics g){
		// Fills the screen whatever the flag says. Callers test isDrawBlack first.
		Function.fillScreen(g, 0, 0, 240, 320, 0x000000);
	}

	public static boolean isDrawBlack(){
		return _isDrawBlack;
	}

	/**
	 * Draw time.
	 *
	 * @param g Graphics object.
	 * @param minite Minute number.
	 * @param second Second number.
	 * @param x Left edge.
	 * @param y Top edge.
	 */
	public static void drawTime(Graphics g, int minite, int second, int x, int y){
		int amountS = second % 10;
		int tenS = second / 10;
		int amountM = minite % 10;
		int tenM = minite / 10;
		// Each digit sits in its own slot intervalX pixels wide, and " :" takes the third slot. A
		// minute value of 100 or more gives a tens part with several digits in the first slot.
		int intervalX = C_WORD_W / 2 + 2;
		g.drawString(Integer.toString(tenM), x, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(Integer.toString(amountM), x + intervalX, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(" :", x + intervalX * 2, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(Integer.toString(tenS), x + intervalX * 3, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(Integer.toString(amountS), x + intervalX * 4, y, Graphics.TOP | Graphics.LEFT);
	}

	private Function(){
	}
}
