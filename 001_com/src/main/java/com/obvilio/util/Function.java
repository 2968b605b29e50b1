/*
 * A static toolkit for a J2ME game drawn on a fixed 320 by 240 screen. It provides fixed-point
 * trigonometry, random numbers, music control through one shared EngineSound, and save or load of
 * RoleTeamData through RMSRecord. Most of it is drawing helpers: panels, tabs, soft keys, sprite
 * digits, outlined text, alpha overlays and text that wraps, highlights or scrolls. Shared static
 * state ties calls together: _frameCounter drives every blink via isTimeOut, _speed and time drive
 * the scrolling text, and colorInx carries the highlight positions that initWordOffset records for
 * drawWordOffset and drawColorWord. loadSound must run before the sound calls, and
 * loadGameGlobalSpt before anything that draws PANEL, NUMBER or _spt_125.
 */
package com.obvilio.util;

import com.obvilio.engine.Animation;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.SptSet;
import com.obvilio.game.GameMainLogic;
import com.obvilio.game.GameParameter;
import com.obvilio.game.RoleTeamData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static and the constructor is private, so the class is never instantiated; it
 * only groups functions and shared state. Many methods reset the clip to the full 320 by 240
 * screen, which replaces any clip the caller had set.
 */
public final class Function {//游戏全局辅助类
	private static Random rand = new Random();
	public static final Font C_GAME_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Width of one CJK glyph in the small system font. The grid text routines use it as the cell
	 * width, and the step-reveal methods use it to size their clip.
	 */
	public static final int C_WORD_W = C_GAME_FONT.charWidth('仙');
	/**
	 * Line pitch is the font height plus one pixel. It also sets the soft-key height and the
	 * starting offset for scrolling text.
	 */
	public static final int C_WORD_H = C_GAME_FONT.getHeight() + 1;

	public static final int CURSOR_OFFSETY = 6;// Y坐标偏移;
	public static int DRAW_RGB_NUMBER = 0;

	/**
	 * Debug overlay: a black strip from y 5 to 35 with the frame rate and the runtime's total and
	 * free memory in kilobytes. The strip is refilled each time, so repeated calls do not pile
	 * text on top of old text.
	 */
	public static void displaySystemInfo(Graphics g) {
		g.setClip(0, 5, 320, 30);
		g.setColor(0x000000);
		g.fillRect(0, 5, 320, 30);

		g.setColor(0xFF0000);

		long m = Runtime.getRuntime().freeMemory();
		long t = Runtime.getRuntime().totalMemory();

		g.drawString(new StringBuffer().append("fps:").append(GameMIDlet._fps).append(" T: ").append(t / 1024).append(" F: ").append(m / 1024)
				.toString(), 10, 10, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Clears the rectangle and leaves the clip set to it, so drawing done after this call is
	 * limited to that rectangle until the clip is reset.
	 */
	public static void fillScreen(Graphics g, int x, int y, int width, int height, int color) {// 清屏
		g.setClip(x, y, width, height);
        g.setColor(color);                
		g.fillRect(x,y,width, height);
	}

	/**
	 * The array must be non-empty; an empty one throws ArrayIndexOutOfBoundsException when element
	 * 0 is read.
	 */
	public static final int max( int array[]) {//最大值;
		int max = array[0];
		for( int i = 1; i < array.length; i++) {
			max = Math.max( max, array[i]);
		}
		return max;
	}	

	public static final int min( int array[]) {//最小值;
		int min = array[0];
		for( int i = 1; i < array.length; i++) {
			min = Math.min( min, array[i]);
		}
		return min;
	}
	
	/**
	 * Raw nextInt from the shared generator, across the whole int range including negatives.
	 */
	public static final int RandomNoAbs() {
		return rand.nextInt();
	}
	public static final void resetRandom() {
		// Reseeds from the clock, which changes every later value from rand, including those from
		// the Random overloads.
		rand.setSeed(System.currentTimeMillis());
	}

	/**
	 * With abs the sign bit is cleared first, so the result lies in 0..max-1. Without abs the
	 * remainder keeps the sign of the raw value, so the result lies in -(max-1)..max-1; for max 6
	 * that is -5 to 5. A max of 0 throws ArithmeticException.
	 */
	public static final int Random(int max, boolean abs) {// 产生一位随机数;
		int value = rand.nextInt();
		if (abs)
			value &= 0x7FFFFFFF;
		
		value %=max;
		return value;

	}

	/**
	 * Same rule as the single-value form, applied num times. num 0 returns an empty array, and a
	 * negative num throws NegativeArraySizeException.
	 */
	public static final int[] Random( int max, boolean abs, int num) {//产生num个随机数;
		int[] rnd = new int[num];
		for( int i = 0; i < num; i++) {
			int value = rand.nextInt();
			if( abs) value &= 0x7FFFFFFF;
			value %= max;
			rnd[i] = value;
		}
		return rnd;
	}
	
	// 正弦值数组,0到90度共91个元素,每个元素代表一度.其值是正弦函数求值按1<<10为单位化处理后的整数
	private static final int[] SIN_ANGLE = { 0, 17, 35, 53, 71, 89, 107, 124,
			142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350,
			366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557,
			572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736,
			748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877,
			886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973,
			979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018,
			1020, 1021, 1022, 1023, 1023, 1024 };

	// 扩大倍率
	public static final int ANGLE_MULTI = 1024;

	/**
	 * 根据角度获取正弦值
	 * 
	 * @param angle
	 *            角度
	 * @return 正弦值,但扩大了倍率进行传递,以便进行整数运算
	 */
	public static final int sin(int angle) {
		// Java's remainder keeps the sign of the dividend, so -30 % 360 is -30. The next step
		// folds it to 330, which brings every angle into 0..359.
		angle = angle % 360;
		if (angle < 0) {
			angle = 360 + angle;
		}

		// Only the first quadrant is stored; the other three mirror it. For 150 the second branch
		// reads SIN_ANGLE[30], which is 511, about 0.5 times 1024.
		if (angle <= 90) {
			int val = SIN_ANGLE[angle];
			return val;

		} else if (angle <= 180) {
			int val = SIN_ANGLE[180 - angle];
			return val;

		} else if (angle <= 270) {
			int val = SIN_ANGLE[angle - 180];
			return -val;

		} else {
			int val = SIN_ANGLE[360 - angle];
			return -val;
		}
	}

	/**
	 * 根据角度获取余弦值
	 * 
	 * @param angle
	 *            角度
	 * @return 余弦值,但扩大了倍率进行传递,以便进行整数运算
	 */
	public static final int cos(int angle) {
		// Uses the identity cos(a) = sin(a + 90). cos(60) becomes sin(150), which is 511. cos(120)
		// becomes sin(210), which is -SIN_ANGLE[30], or -511.
		angle += 90;
		return sin(angle);
	}

	/**
	 * _alphaArray is one 320-pixel-wide band with this many rows. drawAlpha tiles taller areas
	 * with repeated bands of this height.
	 */
	public static int _alphaArrayHeight = 30;// 影象条;
	/**
	 * The color and percent used for the last fill. initAlphaArray compares against them so it can
	 * skip work.
	 */
	public static int _color;
	public static int _perent;
	public static int[] _alphaArray = new int[320 * _alphaArrayHeight];// 透视阴影;

	public static int getPercentNumber(int p) {// 0<=p<=100;
		// Turns a percentage into an 8-bit alpha by scaling by 1024 and shifting back. For p 50:
		// 255*1024*50/100 is 130560, and >>10 gives 127. p 100 gives 255 and p 0 gives 0.
		return (255 * ANGLE_MULTI * p / 100) >> 10;
	}

	public static void initAlphaArray(int color, int p) {// p是透视百分比,0<=p<=100;
		// Both cache fields start at 0, and the array starts as all zeros, so a first call with
		// color 0 and p 0 correctly returns without filling.
		if (_color == color && _perent == p)
			return;
		_color = color;
		_perent = p;
		int v1 = getPercentNumber(p);
		// The alpha goes into the top byte, so color must be a plain 0xRRGGBB value; any bits
		// above 24 would merge into the alpha.
		int rgb = color | (v1 << 24);
		
        // A second check on the buffer itself: if its first pixel already holds this ARGB, the
        // 9600-element refill is skipped.
        if (_alphaArray[0] == rgb) return;
        
		for (int i = 0; i < _alphaArray.length; i++)
			_alphaArray[i] = rgb;
	}

	/**
	 * Sets the clip to the target rectangle, then draws from offset 0 with a scan length of 320,
	 * which matches the row width of _alphaArray.
	 */
	public static void drawAlpha(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		drawAlpha(g, 0, 320, x, y, width, height, true);
	}

	public static void drawAlpha(Graphics g, int offset, int scanlength, int x,
			int y, int width, int height, boolean processAlpha) {// 透明度;
		// An empty size, or an area wholly above or left of the origin, draws nothing.
		if (width <= 0 || height <= 0 || x + width <= 0 || y + height <= 0)
			return;

		// Trims the part that hangs off the left edge. For x -10 and width 50, the drawn area
		// becomes x 0 and width 40. The same is done for y below.
		if (x < 0) {
			width = x + width;
			x = 0;
		}
		if (y < 0) {
			height = y + height;
			y = 0;
		}
		// Areas shorter than one band take one call. Taller ones are tiled: a height of 70 draws
		// bands at rows 0 and 30 of 30 rows each, then a final 10-row band at row 60.
		if (height < _alphaArrayHeight) {
			g.drawRGB(_alphaArray, offset, scanlength, x, y, width, height,
					processAlpha);
		} else {
			for (int i = 0; i < height; i += _alphaArrayHeight) {
				if (i + _alphaArrayHeight > height) {
					g.drawRGB(_alphaArray, offset, scanlength, x, y + i, width,
							height - i, processAlpha);
				} else {
					g.drawRGB(_alphaArray, offset, scanlength, x, y + i, width,
							_alphaArrayHeight, processAlpha);
				}
			}
		}
	}

	/**
	 * drawArc takes the bounding box, so the box for radius r is the square of side 2r centred on
	 * (x, y).
	 */
	public static void drawCircle(Graphics g, int x, int y, int r) {
		g.drawArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
	}

	/**
	 * Created by loadSound. Every sound method here except stopSound uses it without a null check,
	 * so loadSound must run before them.
	 */
	public static EngineSound _sound;

	private static boolean _isSound;
	// ////////////////////////////////////////////////////////////////////////////
	// 对SOUND资源的静态声明;
	public static final int SOUND_GAME_BEGIN = 0;// 游戏主菜单

	public static final int SOUND_GAME_DRAMA = 1;// 游戏剧情

	public static final int SOUND_CITY_BEGIN = 2;// 城市

	public static final int SOUND_GAME_SCENE = 3;// 游戏场景(播放当前场景对应的声音)

	public static final int SOUND_GHOST_SCENE = 4;// 游戏HELL场景

	public static final int SOUND_BOSS_SCENE = 5;// 游戏SUPER场景

	public static final int SOUND_GAME_BATTLE = 6;// 游戏战斗

	public static final int SOUND_GAME_BOSS = 7;// 游戏BOSS战斗

	public static final int SOUND_GAME_WIN = 8;// 游戏胜利

	/**
	 * Passed through to EngineSound.playSound as its loop argument.
	 */
	public static final int C_SOUND_LOOP_PLAY = -1;// 播放到最后,又从头从新开始播放
	public static final int C_SOUND_ONCE_PLAY = 1;// 播放到最后,便停止播放

	/**
	 * Remembered even while sound is off, so changeSound and continuePlaySound can restart the
	 * right track.
	 */
	private static int _curSoundId = 0;// 当前声音的ID号

	/**
	 * Volume applied after each play: 80 when startupSound enables sound, 0 when it disables it,
	 * or the value given to setSoundValue.
	 */
	private static int _curSoundVolume;// 当前音量的大小

	// *********************************//
	public static final int getSoundKind() {
		return 1;
	}

	// *********************************//

	public static final void loadSound(String defaultProjectResPack, int count) {
		_sound = EngineSound.createEngineSound(getSoundKind(),
				defaultProjectResPack, count);
	}

	public static final void loadSound(String[] defaultProjectsResPacks) {
		_sound = EngineSound.createEngineSound(getSoundKind(),
				defaultProjectsResPacks);
	}

	public static final boolean isSound() {
		return _isSound;
	}

	/**
	 * Sets the on/off flag and the engine's enable state together. It resets the current track to
	 * SOUND_GAME_BEGIN and gives the volume its default for that state.
	 */
	public static final void startupSound(boolean enable) {
		_isSound = enable;
		_sound.enablePlaySound(enable);
		_curSoundId = 0;
		if (!_isSound)
			_curSoundVolume = 0;
		else
			_curSoundVolume = 80;

	}

	/**
	 * Toggles sound. changeSoundState then stops playback when sound is now off, or restarts the
	 * current track as a loop when it is now on.
	 */
	public static final void changeSound() {

		_isSound = !_isSound;
		_sound.enablePlaySound(_isSound);

		changeSoundState(_curSoundId, C_SOUND_LOOP_PLAY);

	}

	public static final void changeSoundState(int id, int loopFlag) {

		// The id is stored before the on/off check, so choosing a track while muted still takes
		// effect once sound is turned back on.
		_curSoundId = id;

		if (_isSound) {
			switch (id) {
			case SOUND_GAME_SCENE: {
				// SOUND_GAME_SCENE has no file of its own; it is replaced by the track
				// GameMainLogic chooses for the current scene.
				playSound(GameMainLogic.playSoundOfScene(), loopFlag);
				_sound.changeSoundVolume(_curSoundVolume);
			}
				break;
			default:
				playSound(id, loopFlag);
				_sound.changeSoundVolume(_curSoundVolume);
				break;
			}
		} else
			stopSound();

	}

	public static final void continuePlaySound() {
		changeSoundState(_curSoundId, C_SOUND_LOOP_PLAY);
	}

	/**
	 * Always stops the previous track first. A negative id therefore only stops playback.
	 */
	public static final void playSound(int id, int loopFlag) {
		_sound.stopSound();// 在播放之前,应停止此前一直在播放的声音
		if (id >= 0)
			_sound.playSound(id, loopFlag);
	}

	public static final void stopSound() {
		if (_sound != null)
			_sound.stopSound();
	}

	/**
	 * Applies the volume to the engine, then keeps the on/off flag in step with it. Volume 0 while
	 * on turns sound off; a positive volume while off turns it on and replays the current track.
	 */
	public static final void setSoundValue(int volume) {
		_sound._soundVolume = volume;
		_curSoundVolume = volume;
		_sound.changeSoundVolume(_sound._soundVolume);
		if ((volume <= 0 && isSound()) || (volume > 0 && !isSound()))
			changeSound();
		// If the volume is positive but the engine reports nothing playing, _isSound is cleared so
		// that changeSound turns it back on and restarts the current track as a loop.
		if (volume > 0 && !_sound.isPlaySound()) {
			_isSound = false;
			changeSound();
		}
	}

	public static final int getSoundValue() {
		return _sound.getSoundVolume();
	}

	// *********************************//
	private static StringBuffer info = new StringBuffer();

	/**
	 * Empties the shared buffer in place rather than making a new one.
	 */
	private static final void clearInfoBuffer() {
		int length = info.length();
		info.delete(0, length);
	}

	/**
	 * Every caller gets the same StringBuffer, emptied on each call, so its text must be used
	 * before anyone calls this again.
	 */
	public static final StringBuffer getInfoBuffer() {
		clearInfoBuffer();
		return info;
	}

	// *********************************//
	private static RMSRecord _rms = new RMSRecord();
	/**
	 * MAX_RMS_NUM is 2, and _rmsGameTimeHour, _rmsGameTimeMinut and _curScenario sit beside the
	 * battle flags as static save-related values. None of the code shown reads or writes them.
	 */
	public static final int MAX_RMS_NUM = 2;
	public static boolean _rmsBattleFlag [];
	public static int _rmsGameTimeHour;
	public static int _rmsGameTimeMinut;
	public static int _curScenario;

	/**
	 * Only RoleTeamData is written. Returns false when nothing was written; the error is printed.
	 */
	public static final boolean saveGame(int rmsRecordID) { // 保存游戏;
		// The team state is serialised into an in-memory buffer first and then stored as one
		// record in the given slot. The return value comes from RMSRecord.saveData.
		try {
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			DataOutputStream dataOuptut = new DataOutputStream(byteOutput);
			RoleTeamData roleTeam = RoleTeamData.getInstance();

			roleTeam.save(dataOuptut);

			return _rms.saveData(byteOutput.toByteArray(), rmsRecordID);

		} catch (Exception e) {
            e.printStackTrace();
            return false;
		}		
	}

	/**
	 * Returns false when slot rmsRecordID holds no data, after resetting the game to defaults,
	 * and when reading fails; read errors are printed.
	 */
	public final static boolean loadGame(int rmsRecordID) { // 读进游戏;
		try {
			// An empty slot resets the team to defaults before returning false, so the caller
			// always continues from a consistent state.
			if (!isExistRecord( rmsRecordID)) {
                resetGame();
                return false;
            }

			byte[] rmsRoleState = _rms.loadData(rmsRecordID);
			
			ByteArrayInputStream byteInput = new ByteArrayInputStream(
					rmsRoleState);
			DataInputStream dataInput = new DataInputStream(byteInput);

			RoleTeamData instance = RoleTeamData.getInstance();
			// load reads the record back. Any exception while reading is printed and turns into
			// false, and the team may then be partly loaded.
			instance.load(dataInput);
			
		} catch (Exception e) {
            e.printStackTrace();
            return false;
		}
		return true;
	}
	
	/**
	 * Reads only the summary parts of a record: play time, battle flags and the current scenario.
	 * They are read from the same stream one after another, so these three calls must stay in the
	 * order the record's data was laid out.
	 */
	public final static boolean loadRmsUIProperty(int rmsRecordID) { // 读进游戏UI数据;
		try {
			if( !isExistRecord()) {
                resetGame();
                return false;
            }
			
			byte[] rmsRoleState = _rms.loadData( rmsRecordID);
			
			ByteArrayInputStream byteInput = new ByteArrayInputStream( rmsRoleState);
			DataInputStream dataInput = new DataInputStream( byteInput);

			RoleTeamData instance = RoleTeamData.getInstance();
			
			instance.loadTime( dataInput);

			instance.loadRmsBattleFlag(dataInput);

			instance.loadCurScenario(dataInput);

		} catch (Exception e) {
            e.printStackTrace();
            return false;
		}
		return true;
	}

	/**
	 * Clears the stored data only when at least one record exists.
	 */
	public final static void clearGame() {
		if (isExistRecord())
			_rms.clearData();
	}

	public final static void resetGame() {
		RoleTeamData.getInstance().reset();
	}

	/**
	 * True when RMSRecord reports any records at all. The int overload below asks about one slot.
	 */
	public final static boolean isExistRecord() {
		return _rms.getRecordNum() > 0;
	}
	
	public final static boolean isExistRecord( int index ) {
		return _rms.getRecordNum(index) > 0;
	}
	
	
	// ////////////////////////////////////////////////////////////////////////////
	// 对界面绘制的处理
	// ////////////////////////////////////////////////////////////////////////////
	public static final int C_SPEED_DESCRIPTION_INFO = -5;
	
	/** 框线颜色 **/
	public static final int []C_COLOR_FRAME_LINE = 
        {0x0, 0xFFB400, 0x0, 0xEB7A00};
        
        /** 对话AB框颜色 **/
	public static final int []C_COLOR_BATTLE_PANEL = {0x0, 0xFFB400, 0x0, 0xEB7A00};
	public static final int []C_COLOR_SCENE_MENU_FRAME = {0xEB7A00, 0xFFEA8D};
	
	/** 场景名称颜色 **/
	public static final int C_COLOR_SCENE_NAME = 0xFFF8C0;
        /** 字色 **/
	public static final int C_COLOR_WORD = 0xFDFDFD;

        /** 被选择上的字 **/
	public static final int C_COLOR_SELECE_WORD = 0xEE0000;
        
        /** 没被选择上的字 **/
	public static final int C_COLOR_NO_SELECT_WORD = 0xFFFF99;
        
        /** 底框颜色 **/
	public static final int C_COLOR_FRAME_WORD = 0xB54121;
        
	public static final int C_COLOR_FILL_WORD = 0xFFFFFF;
        
        /** 字框 **/
	public static final int C_COLOR_FRAME_WORD_PROP = 0xFF0000;
	/** 字色 **/
	public static final int C_COLOR_FILL_WORD_PROP = 0xFF0000;
        
        /** 不可使用的道具字 **/
        public static final int C_COLOR_INVALID_WORD = 0x706969;
        
        /** 小地图英文字色 **/
        public static final int C_COLOR_VLID_M_WORD = 0xFF0000;
        public static final int C_COLOR_INVLID_M_WORD = 0x706969;
        
        public static final int C_COLOR_LIMITED_M_WORD = 0xFFF8C0;
        
        /** 英文信息 **/
        public static final int C_COLOR_INFO = 0xffffff;
	
	/** BATTLE中血字色 **/
	public static final int C_COLOR_HP = 0xff0000;
	
	/** BATTLE中气字色 **/
	public static final int C_COLOR_MP = 0x0000ff;
	
	/** BATTLE中回避字色 **/
	public static final int C_COLOR_MISS = 0xFF0000;
	
	/** BATTLE中格挡字色 **/
	public static final int C_COLOR_PARRY = 0xFF0000;
	
	/** BATTLE中血增加字色 **/
	public static final int C_COLOR_INCREASE_HP = 0x00FF00;
	
	/** BATTLE中血减少字色 **/
	public static final int C_COLOR_DECREASE_HP = 0xFF0000;
	
	/** BATTLE中气增加字色 **/
	public static final int C_COLOR_INCREASE_MP = 0x0000FF;
	
	/** BATTLE中气减少字色 **/
	public static final int C_COLOR_DECREASE_MP = 0xD539D3;
	
	/** 主菜单颜色 **/
	public static final int C_COLOR_MAIN_MENU = 0x0000FF;
	/** 战斗模型的框色 **/
	public static final int C_COLOR_BATTLE_FRAME = 0xFFFFFF;

	/** 战斗模型的填色 **/
	public static final int C_COLOR_BATTLE_FILL = 0xFF0000;
        
        /** 警告标识填色 **/
	public static final int C_COLOE_TRIANGLE = 0xff0000;

	/** 中间调色板分割线色 **/
	public static final int C_COLOR_PARTITION_LINE = 0xEB7A00;
	/** 通信框框色 **/
	public static final int C_COLOR_PIPE_FRAME = 0xB6FF;
	/** 通信框填色 **/
	public static final int C_COLOR_PIPE_FILL = 0x360D00;
	/** 角色名称框框色 **/
	public static final int C_COLOR_NAME_FRAME = 0x000000;
	/** 角色名称框填色 **/
	public static final int C_COLOR_NAME_FILL = 0xFFFFFF;
	
	/** HP填色 **/
	public static final int[] C_COLOR_HP_FILL = { 0xFF8C8C, 0xff0000 };
	
	/** MP填色 **/
	public static final int[] C_COLOR_MP_FILL = { 0x98FFA9, 0x0ADA00 };

	/** 主菜单框色 **/
	public static final int C_COLOR_MENU_FRAME = 0x42FF;
	/** 主菜单填色 **/
	public static final int C_COLOR_MENU_FILL = 0x000000;
        
        /** 魄属框色 **/
	public static final int C_COLOR_BOX_FILL = 0xFEFEC6;
        
        /** 软键框色 **/
	public static final int C_COLOR_SOFT_WORD_FRAME = 0x0;
        
        /** 软键填色 **/
	public static final int C_COLOR_SOFT_WORD_FILL = 0xFFE931;
        
        /** Roll背景色 **/
	public static final int C_COLOR_ROLL_BK = 0x0;
        
	public static final int C_COLOR_ROLL_FRAME_LEFT = 0xFFB400;
        
	public static final int C_COLOR_ROLL_FRAME_RIGHT = 0xA31300;
        
        /** 场景说明背景颜色 **/
	public static final int C_COLOR_FINISH_BK = 0x0;
        
	public static final int C_COLOR_VALUE = 0xFFF8C0;
	public static final int C_COLOR_NAME = 0xFFF8C0;        
	
	private static final int C_CURSOR_OFFSET = 2;//光标坐标偏移;
	/** 光标指针时间间隔 **/
    private static final int C_CURSOR_TIME_INTERVAL = 4;
    
    //数字星
	public static final int STARW = 11;
	
	/**
	 * The frame is one pixel thicker than the number of line colors: 4 colors give 5.
	 */
	public static final int getFrameThickness() {//获得框厚;
		return C_COLOR_FRAME_LINE.length + 1;
	}
	
	public static final int getBattleThickness() {//获得框厚;
		return C_COLOR_BATTLE_PANEL.length + 1;
	}

	public static final int getSoftHeight() {//获得软键高度;
		return C_WORD_H;
	}
	
	/**
	 * Draws PANEL frame 5, right-aligned, in front of (x, y). The y offset switches between 0 and
	 * 2 as isTimeOut flips, so the cursor bobs.
	 */
	public static final void paintCursor( Graphics g, int x, int y) {//画光标;
		int off = isTimeOut(C_CURSOR_TIME_INTERVAL) ? 0 : C_CURSOR_OFFSET;

        PANEL.draw( g,  x, y + off, 5, Graphics.VCENTER | Graphics.RIGHT);
	}
    
	/**
	 * The same bob as paintCursor, using frame 9 of _spt_125 centred on the point.
	 */
	public static final void paintCursorV( Graphics g, int x, int y) {//画光标;
		int off = isTimeOut(C_CURSOR_TIME_INTERVAL) ? 0 : C_CURSOR_OFFSET;

        _spt_125.draw( g,  x, y + off, 9, Graphics.VCENTER | Graphics.HCENTER);
	}	

	/**
	 * Advances the shared frame counter on each call and returns true for i out of every 2i calls.
	 * For i 4, counter values 1 to 3 give true, 4 to 7 give false, and 8 to 11 give true. All
	 * blinking helpers share this counter, so several calls in one frame speed up each blink.
	 */
	public static final boolean isTimeOut(int i) {
		return ++_frameCounter % (i << 1) < i;
	}

	private static int _frameCounter;

	private Function() {
	}
	
	//数字部分的处理,专门针对战斗
	private static final int C_MAX_NUMBER_POS_NUM = 6;
	private static int _temp[] = new int[C_MAX_NUMBER_POS_NUM];

	/**
	 * Turns an anchor point into a left edge: HCENTER subtracts half the width, RIGHT subtracts
	 * the whole width. An anchor with none or several of the three horizontal bits throws.
	 */
	private static final int adjusePosX(int x, int w, int direct) {
		switch (direct & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
		case Graphics.HCENTER:
			return x - (w >> 1);

		case Graphics.LEFT:
			return x;

		case Graphics.RIGHT:
			return x - w;

		default:
			throw new IllegalArgumentException("ImageEnlarger::draw()");
		}
	}

	/**
	 * The vertical counterpart: VCENTER subtracts half the height and BOTTOM the full height. Any
	 * other combination throws.
	 */
	private static final int adjusePosY(int y, int h, int direct) {
		switch (direct & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM)) {
		case Graphics.VCENTER:
			return y - (h >> 1);

		case Graphics.TOP:
			return y;

		case Graphics.BOTTOM:
			return y - h;

		default:
			throw new IllegalArgumentException("ImageEnlarger::draw()");
		}
	}
	
	private static final int C_ANCHOR_MASK_X = Graphics.HCENTER
			| Graphics.LEFT | Graphics.RIGHT;
	private static final int C_ANCHOR_MASK_Y = Graphics.VCENTER
			| Graphics.TOP | Graphics.BOTTOM;

	public static final int C_ARROW_INTERVAL = 2;// 移动间隔;
	public static final int C_ARROW_OFFSET = 2;// 偏移;
	public static final int C_ARROW_SPACE_X_RATE = 2;// X间隔比;

	private static final int C_SOFT_KEY_OFFSET = -1;// 软键偏移;
	private static final int C_SOFT_KEY_INTERVAL = 6;// 软键移动间隔;
	
	/**
	 * Puts frame 4 of sprite set 111 on each side of a w-wide area, centred vertically within h.
	 * ofs pushes both arrows outward by 2 pixels on alternate blink phases. The right arrow uses
	 * the same frame, with a high flag bit added to the id.
	 */
	public static final void drawArrow(Graphics g, int x, int y, int w, int h,
			boolean left, boolean right) {//画箭头;

		int ofs = isTimeOut(C_ARROW_INTERVAL) ? C_ARROW_OFFSET : 0;
		SptSet spt = SptSet.getSpt(111);
		int hw = w / 2;

		if (left) 
			spt.draw( g, x - hw - spt.getSptWidth(4) - ofs, y + (( h - spt.getSptHeight( 4)) >> 1), 4);
            
		if (right)
               spt.draw( g, x + hw + spt.getSptWidth(4) + ofs, y + (( h - spt.getSptHeight( 4)) >> 1), 0x80000000 | 4);
	}
    
	/**
	 * Draws frame 5 above and below a centre point, each pushed away by ofs in the blink phase.
	 * The upper copy carries an extra flag in its id and is anchored at its bottom.
	 */
	public static final void drawArrowUpDown(Graphics g, int x, int y, int h, boolean up, boolean down) {//画箭头;
		int ofs = isTimeOut(C_ARROW_INTERVAL) ? C_ARROW_OFFSET : 0;
		SptSet spt = SptSet.getSpt(111);
		int hh = h / 2;
		
		int wUp = spt.getSptWidth(5);
		int ww = spt.getSptWidth(5);
		
		if( up) spt.draw( g, x, y - hh + ww - ofs, 0x40000000 | 5, Graphics.HCENTER | Graphics.BOTTOM);
		
		if( down) spt.draw( g, x, y + hh + ofs, 5, Graphics.HCENTER | Graphics.TOP);
	}
	
	public static final void drawSoftKey(Graphics g, int x, int y, int w, int h,
			boolean left, boolean right) {
        drawSoftKey(g, x, y, w, h, left, right, false);
    }

	/**
	 * For each key, GameMainLogic says which side it sits on: position 0 anchors it left at x +
	 * dw, anything else anchors it right at x + w - sk. Call mode swaps in frames 42 and 60 and
	 * reads the call positions instead of confirm and cancel.
	 */
	public static final void drawSoftKey(Graphics g, int x, int y, int w, int h,
			boolean left, boolean right, boolean isCall) {//画软键描述;

		GameMainLogic logic = GameMainLogic.getInstance();
		SptSet spt = SptSet.getSpt(111);
		int dw = spt.getSptWidth(0);
		int sk = spt.getSptWidth(0);
		int off = isTimeOut(C_SOFT_KEY_INTERVAL) ? C_SOFT_KEY_OFFSET : 0;
		// The baseline sits one frame thickness (5) above the bottom edge. It drops by 1 pixel on
		// alternate blink phases of 6 calls.
		int dy = y + h - getFrameThickness() + off;

		if (left) {
            int lrPos = isCall ? logic.getCallAttributePos() : logic.getConfirmPos();
            int leftPic = isCall ? 42 : 0;
			if (lrPos == 0)
				
				spt.draw(g, x + dw, dy, leftPic, Graphics.BOTTOM | Graphics.LEFT);
			else			 
				spt.draw(g, x + w - sk, dy, leftPic, Graphics.BOTTOM
					| Graphics.RIGHT);
		}
		if (right) {
            int lrPos = isCall ? logic.getCallMenuPos() : logic.getCancelPos();
            int rightPic = isCall ? 60 : 0;
			if (lrPos == 0)
				
				spt.draw(g, x + dw, dy, rightPic, Graphics.BOTTOM | Graphics.LEFT);
			else			 
				spt.draw(g, x + w - sk, dy, rightPic, Graphics.BOTTOM
					| Graphics.RIGHT);
		}
	}
	
	public static String[] cutStringWithSign(String s) {//把一个string以"："分开;		
		
		// Splits at the first full-width colon and keeps the colon in the first part: "HP：30"
		// gives "HP：" and "30". Without a colon, index is -1, so the first part is empty and the
		// second is the whole string.
		int index = s.indexOf( "：");
       
        String mainLabel = s.substring( 0, index + 1);
        String secondLabel = s.substring( index + 1, s.length());
        
        return new String[] {mainLabel, secondLabel};
	}
	
	/**
	 * Lines are separated by '\r' plus one more character. The first start lines are skipped, then
	 * at most row lines are drawn, each height pixels lower. Returns true once the last line has
	 * been reached.
	 */
	public static boolean drawHelpAboutString(Graphics g, String s, int start, int row, int x, int y, int height, int anchor) {//分行画帮助;
		int all = 0;
		int begin = 0;
		while (true) {
			all = s.indexOf('\r', begin);
			if (--start < 0) {
				row--;
				if (all == -1)
					drawString(g, s.substring(begin), x, y, anchor);
				else
					drawString(g, s.substring(begin, all), x, y, anchor);
				y += height;
			}

			// Skips two characters past '\r'. For "A\r\nB\r\nC" with start 1 and row 1, only "B"
			// is drawn and the result is false because more text follows.
			begin = all + 2;
			if (all < 0 || row <= 0)
				break;
		}
		return all < 0;
	}
        
        public static int drawNumber(Graphics g, SptSet spt, int x, int y, int number, boolean isColor) {
            return drawNumber(g, spt, x, y, number, 0, isColor);            
        }
        
        /**
         * Draws right-aligned: digits go leftward from x, using sprite frame digit + base with 1
         * pixel of spacing, and the new left edge is returned. Negative numbers draw as 0. At most
         * 5 digits are drawn, so 123456 shows as 23456.
         */
        public static int drawNumber(Graphics g, SptSet spt, int x, int y, int number, int num, boolean isColor) {
            int base = num;
            if( number < 0) number = 0;
            int i = 0;
            for( ; i < 5; i++) {
                int rem = number % 10;
                number /= 10; 
                int w = spt.getSptWidth( rem + base) + 1;                                            
                x -= w;                            
				spt.draw( g, x, y, rem + base);
                if( number == 0) {
                	// With isColor, a one-digit value gets a leading zero frame, so 7 draws as 07.
                	if( isColor && i < 1) {
                    	w = spt.getSptWidth( base) + 1;
                    	x -= w;
						spt.draw( g, x, y, base);
                	}
                    break;
                }
            }
            
            return x;
        }      

	/**
	 * A black box with optional white labels, inset 3 pixels from the bottom-left and bottom-right
	 * corners.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, String left, String right) {
  	  	fillScreen( g, x, y, w, h, 0x0);
  	  	g.setColor( 0xffffff);
  	  
  	  	if( left != null) {
  	 	 	drawString(g, left, x + 3, y + h - 2, Graphics.LEFT | Graphics.BOTTOM );
  	  	}
  	  	
  	  	if( right != null) {
  	 	 	drawString(g, right, x + w - 3, y + h - 2, Graphics.RIGHT | Graphics.BOTTOM );
  	  	}
    }
	
	/**
	 * Resets the clip to the whole screen first. The variant below leaves the clip as it is.
	 */
	public static final boolean drawWordLines(Graphics g, int cx, int cy, int w,
			int h, String string, int first, int wrap, int row, int color) {//多行画字;
		
		g.setClip(0,0,320,240);
		return drawWordLinesNoSetClip( g, cx, cy, w, h, string, first, wrap, row, color);
	}

	
	public static final boolean drawWordLinesNoSetClip(Graphics g, int cx, int cy, int w,
			int h, String string, int first, int wrap, int row, int color) {//多行画字;
		g.setColor(color);
		int last = string.length();
		int x = cx, y = cy;
		int i = first;
		// Characters sit in a fixed grid of w by h cells, each glyph centred in its cell. Stops
		// when the text runs out or row lines are used up, and returns true only if the whole
		// string was drawn.
		for (; i < last && row > 0; i++) {
			char ch = string.charAt(i);
			int offset = (w - g.getFont().charWidth(ch)) >> 1;
			g.drawChar(ch, x + offset, y, Graphics.TOP | Graphics.LEFT);

			// Wrapping counts from the absolute index, not from first. With wrap 5 and first 3,
			// the first line holds only characters 3 and 4.
			if ((i + 1) % wrap == 0) {
				row--;
				x = cx;
				y += h;
			} else
				x += w;
		}
		return i >= last;
    }

	public static boolean flag = false;
	public static Vector colorInx = new Vector();//对需要加亮色的内容的位置

	/**
	 * 把需要加亮色的字符从原字符串中抽取出来并记录下该抽取字符的位置
	 * 加亮内容用字符 ‘   和 ’ 包围
	 * @param s
	 * @return 抽取加亮色的字符后的原字符串
	 */
	public static String initWordOffset(String s){
		// Removes the ‘ and ’ markers and records in colorInx, as Strings, the index within the
		// returned text of each character between them. "a‘bc’d" returns "abcd" and records "1"
		// and "2".
		StringBuffer temp = new StringBuffer();
		int colorIndex = 0;
		// Each call replaces the previous positions, so only the latest string's highlights are
		// available to the drawing methods.
		colorInx.removeAllElements();
		for(int k=0;k<s.length();k++){
			char c = s.charAt(k);
			if("‘".equals(String.valueOf(c))){
				colorIndex++;
				// flag is static and is not reset at the start, so an unclosed ‘ leaves
				// highlighting on for the next string processed.
				flag = true;
			}else if("’".equals(String.valueOf(c))){
				colorIndex++;
				flag = false;
			}else{
				temp.append(c);//在temp中不显示加亮对，如 ‘ 和 ’
				if(flag){
					colorInx.addElement(String.valueOf(k-colorIndex));//把加亮字符的位置存起，在temp中的偏移位置
				}
			}
		}
		return temp.toString();
	}

	/**
	 * 支持多行文本中加亮
	 * @param wNum 最多绘制的字符个数
	 * @param wrap 每行的字符个数
	 * @param color 非加亮的颜色
	 * @return 是否画完
	 */
	public static final boolean drawWordOffset(Graphics g, int cx, int cy, int w,
			int h, String s, int wNum, int wrap, int color, int roll) {//多行画字;

		// Converts a local index into the highlight index space. The caller passes roll in units
		// of two lines of wrap characters each.
		int startOffset = roll*wrap*2;
		
		g.setClip(0,0,320,240);
		
		g.setColor(color);
		int last = s.length();
		last = Math.min(last,wNum);
		int x = cx, y = cy;
		for (int i = 0; i < last ; i++) {

			// Highlighted characters are drawn in orange, all others in color. Only the first wNum
			// characters are drawn, and the result is true only when that covers the whole string.
			if(colorInx.contains(String.valueOf(i+startOffset))){
				g.setColor(0xFC8C04);
			}else{
				g.setColor(color);
			}
			
			char ch = s.charAt(i);
			int offset = (w - g.getFont().charWidth(ch)) >> 1;
			g.drawChar(ch, x + offset, y, Graphics.TOP | Graphics.LEFT);

			if ((i + 1) % wrap == 0) {
				x = cx;
				y += h;
			} else
				x += w;
		}
		return last >= s.length();
	}
	
	/**
	 * 根据解析后的字符串多行中加亮颜色
	 * @param wNum 最多绘制的字符个数
	 * @param wrap 每行的字符个数
	 * @param color 非加亮的颜色
	 * @return 是否画完
	 */
	public static final boolean drawColorWord(Graphics g, int cx, int cy, int w,
			int h, String s, int wNum, int wrap, int color, int roll){//多行画字;
		// Here roll counts single lines, so row i of a wrapped text starts at highlight index i *
		// wrap.
		int startOffset = roll*wrap;
		
		// Limits the current clip to the screen and saves the result, because draw3DString resets
		// the clip to the full screen for each highlighted character.
		g.clipRect(0,0,320,240);
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		
		g.setColor(color);
		int last = s.length();
		last = Math.min(last,wNum);
		int x = cx, y = cy;
		for (int i = 0; i < last ; i++) {
			char ch = s.charAt(i);
			if(colorInx.contains(String.valueOf(i+startOffset))){
				// Highlighted characters get an orange outline with a white fill, centred in their
				// cell like the plain ones.
				draw3DString( g, String.valueOf(ch), x + ((w - g.getFont().charWidth(ch)) >> 1) , y , Graphics.TOP | Graphics.LEFT, 0xFF7200, 0xFFFFFF);
				g.setClip(clipX, clipY, clipW, clipH);
			}else{
				g.setColor(color);
				g.drawChar(ch, x + ((w - g.getFont().charWidth(ch)) >> 1) , y, Graphics.TOP | Graphics.LEFT);
			}
			
			if ((i + 1) % wrap == 0) {
				x = cx;
				y += h;
			} else
				x += w;
		}
		return last >= s.length();
	}
	
	// 滚动文字相关
	public static final int PROSTARTX = 68;
	private static int _speed = C_WORD_H;
	
	static int time = 0;

	/**
	 * Splits s into rows of wordSize characters, where wordSize is (320 - 2x) / fontHeight. Here
	 * width is the row spacing and heiht the visible height. Rows start below the window and move
	 * up by _speed, which is shared with the other roll methods.
	 */
	public static void drawRollStrings(Graphics g, String s, int x, int y, int width, int heiht, int fontHeight,int color){
		String[] s0;
		int wordSize = (320 - 2*x)/fontHeight;
		s0 = subString(s,wordSize);
		int h = s0.length;
		int times = heiht / width;
		// When every row fits (h <= times), _speed is pinned at times * width, which places the
		// first row near the top of the window so nothing scrolls.
		if (h <= times) _speed = times * width;
		g.setClip(x-5, y, 320-2*x+10, heiht);
		int i=0;
		for(;i<h;i++){
			g.setColor(color);
            g.drawString(s0[i], x, y + heiht + i * width - _speed, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0,0, 320, 240);	
		if (h > times){
			// time is left at 3 after each pass, so the test is true each time and _speed grows by
			// one pixel per call.
			if (time % 3 == 0) {
				_speed += 1;
				time = 0;
			}
			// After the last row clears the top, _speed restarts at 1, so scrolling begins again
			// from the bottom. With heiht 60 and width 20, five rows restart after _speed passes
			// 160.
			if (_speed > h * width + heiht) _speed = 1;				
			time += 3;
		}
	}
	
	public static void drawRollColorStrings(Graphics g, String s, int x, int y, int width, int heiht, int fontHeight,int color){
        // Markers are stripped first so that colorInx holds positions in the text that is actually
        // drawn.
        s = initWordOffset(s);
        
		String[] s0;
		int wordSize = (320 - 2*x)/fontHeight;
        
		s0 = subString(s,wordSize);
		int h = s0.length;
		int times = heiht / width;
		if (h <= times) _speed = times * width;
        
        g.setClip(x-5, y, 320-2*x+10, heiht);
		int i=0;
		for(;i<h;i++){
			g.setColor(color);
            // Passing the row index as roll makes drawColorWord offset by i * wordSize, which
            // matches this row's start in the stripped text. The text color passed in is 0x0; the
            // color argument only sets the initial color.
            drawColorWord(g, x, y + heiht + i * width - _speed, C_WORD_W, C_WORD_H, s0[i], s0[i].length(), wordSize, 0x0, i);
		}
        
 		g.setClip(0,0, 320, 240);
		if (h > times) {
			if (time % 3 == 0) {
				_speed += 1;
				time = 0;
			}
			if (_speed > h * width + heiht) _speed = 1;				
			time += 3;
		}
	}
    
    /**
     * Restores the scroll offset, so the next roll method to run starts its text again from the
     * bottom.
     */
    public static void resetDrawStringsY() {
        _speed = C_WORD_H;
    }
	
	public static void drawRollStringsForHeCheng(Graphics g, String s, int x, int y,int width, int heiht, int fontHeight,int color){
		String[] s0;
		int wordSize = (320 - 2*x)/fontHeight;
		
		// The text before, inside and after the full-width parentheses is wrapped separately, so
		// the bracketed part always starts a new row. The parentheses themselves are not drawn.
		s0 = analyzeSubString(s,wordSize);
		int h = s0.length;
		int times = heiht / width;
		if (h <= times) _speed = times * width;
		
		g.setClip(x-5, y, 320-2*x+10, heiht);
		int i=0;
		for(;i<h;i++){
			g.setColor(color);
			g.drawString(s0[i], x, y + heiht + i * width - _speed, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0,0, 320, 240);	
		if (h > times) {
			if (time % 3 == 0) {
				_speed += 1;
				time = 0;
			}
			if (_speed > h * width + heiht) _speed = 1;				
			time += 3;
		}
	}
	

	static public String[] subString(final String source, final int len){
		int temp = 0;
		// Ceiling division gives the number of pieces, and the last piece may be shorter:
		// "abcdefg" with len 3 gives "abc", "def", "g". An empty source gives no pieces; len 0
		// throws ArithmeticException.
		if (source.length()%len == 0) temp = source.length()/len;
		else temp = source.length()/len + 1;
		
		final String[] results = new String[temp];
		
		for(int i = 0; i < temp; i++){
			if ((i+1)*len > source.length())
				results[i] = source.substring(i*len,source.length());
			else
				results[i] = source.substring(i*len,(i+1)*len);
		}
		
		return results;
	}
	
	static public String[] analyzeSubString(final String source, final int len){
		int begin = 0, end = 0, i = 0;
		String[] result = null, ss = new String[3];
		// The source must contain '（' followed later by '）'. If either is missing, indexOf returns
		// -1 and substring throws.
		if (end != source.length()) {
			begin = end;
			end = source.indexOf('（', begin);
			ss[i++] = source.substring(begin, end);//括号前的部分
			begin = end + 1;
			end = source.indexOf('）', begin);
			ss[i++] = source.substring(begin, end);//括号内的部分
			begin = end + 1;
			ss[i] = source.substring(begin, source.length());//括号后的部分
		}

		int length = 0;
		// The row count is the sum of the ceiling divisions of the three parts, so the result
		// array exactly fits the pieces that subString produces.
		for(i=0;i<ss.length;i++)
			length += ss[i].length()/len + (ss[i].length()%len==0 ? 0 : 1);//得到一共多少行
		
		result = new String[length];
		int k = 0;
		for(i=0;i<ss.length;i++){
			String[] temp = subString(ss[i],len);
			for(int j=0;j<temp.length;j++){
				result[k++] = temp[j];
			}
		}
		return result;
	
	}
    
   /**
     * <p>Title: 描边画字</p>
     * @param  g 画笔
     * @param  str 字符串
     * @param  x x坐标
     * @param  y y坐标
     * @param  anchor 锚点
     * @param  borderColor 边界颜色
     * @param  fillColor 填充颜色
     */
    public final static void draw3DString( Graphics g, String str, int x, int y, int anchor, int borderColor, int fillColor) {
        //add clip，该裁剪区域用于画字，以免影响图象区域。
        g.setClip(0, 0, 320, 240);
        
        // Draws the text in the border color at all eight one-pixel neighbours, then in the fill
        // color at the centre, giving a one-pixel outline.
        g.setColor( borderColor);
        drawString( g, str, x, y - 1, anchor);
        drawString( g, str, x - 1, y - 1, anchor);
        drawString( g, str, x - 1, y, anchor);
        drawString( g, str, x - 1, y + 1, anchor);
        drawString( g, str, x, y + 1, anchor);
        drawString( g, str, x + 1, y + 1, anchor);
        drawString( g, str, x + 1, y, anchor);
        drawString( g, str, x + 1, y - 1, anchor);
        g.setColor( fillColor);
        drawString( g, str, x, y, anchor);
    }

    /**
     * PANEL, NUMBER and _spt_125 stay null until loadGameGlobalSpt runs; the methods that draw
     * them need it called first.
     */
    public static SptSet PANEL;
    public static SptSet NUMBER;//数字一般用在Battle上;
	
    /**
     * The base used to split numbers into digits for the sprite digit methods. UNIT_OFFSET is the
     * pixel step per glyph in the first paintNumber.
     */
    public static int UNIT_NUMBER = 10;//代表几进制;
    public static int UNIT_OFFSET = 4;
    
    public static int BATTLE_NUMBER_W = 9;
    
    public static final int[] RED_COLOR = new int[]{0xFF5A4A, 0xCE2921, 0x8E202F};
    public static final int[] BLUE_COLOR = new int[]{0x5280F1, 0x2045B7, 0x2045B7};
    public static final int[] GREEN_COLOR = new int[]{0x6CF048, 0x28C61F, 0x05A602};
    
    public static final int COLOR_LENGTH = 33;

    /**
     * Loads the shared sprite sets: 111 into PANEL, 110 into NUMBER and 125 into _spt_125.
     */
    public static void loadGameGlobalSpt() {
    	PANEL = SptSet.load( 111, 1);

    	NUMBER = SptSet.load( 110, 1);
        
        _spt_125 = SptSet.load( 125, 1);
    }
    
    /**
     * 画数字串;
     * @param number 分隔符前的数
     * @param zero 分隔符后的数
     */
    public static final void paintNumber( Graphics g, int x, int y, int number, int zero) {
        // Draws right to left, UNIT_OFFSET pixels per glyph: first the digits of zero, then the
        // separator frame 30, then the digits of number, using frames 20 plus digit. For number 12
        // and zero 5 the left-to-right result is 1, 2, separator, 5. Leading zeros of zero are not
        // drawn, and zero 0 leaves only the separator after the number.
        while( zero > 0) {
        	x -= UNIT_OFFSET;            
        	int rem = zero % UNIT_NUMBER;
        	zero /= UNIT_NUMBER;
        	NUMBER.draw(g, x, y, 20 + rem );
        }
		//画分隔符;
		x -= UNIT_OFFSET;            
		NUMBER.draw(g, x, y, 30);
		
        // Setting number to -1 after the last digit ends the loop while still drawing one 0 for a
        // number of 0.
        while( number >= 0) {
        	x -= UNIT_OFFSET;            
        	int rem = number % UNIT_NUMBER;
        	NUMBER.draw(g, x, y, 20 + rem );
            number /= UNIT_NUMBER;
            if( number == 0) {
                number = -1;
            }
        }
    }
    
    public static final void paintArraow(Graphics g, int x, int y, String str,	boolean show) {
    	if (show) {
    		draw3DString(g, str, x, y, Graphics.HCENTER|Graphics.BOTTOM, 0x000111,0xFCFCEC);
    	}
    }
    
    /**
     * Works like the method above, with a fixed 8-pixel step, a caller-chosen digit base and
     * separator frame, and an anchor for the digits.
     */
    public static final void paintNumber( Graphics g, int x, int y, int number, int zero, int base, int period, int anchor) {	
        while( zero > 0) {
        	x -= 8;            
        	int rem = zero % UNIT_NUMBER;
        	zero /= UNIT_NUMBER;
        	NUMBER.draw(g, x, y, base + rem, anchor, 0);
        }
        
        // A negative number keeps only the digits of zero; no separator and no integer part are
        // drawn.
        if( number < 0) {
        	return;
        }
        
        x -= 8;
        NUMBER.draw(g, x, y, period);
        
        while( number >= 0) {
        	x -= 8;            
        	int rem = number % UNIT_NUMBER;        	
        	NUMBER.draw(g, x, y, base + rem, anchor, 0);
        	
            number /= UNIT_NUMBER;
            if( number == 0) {
                number = -1;
            }
        }
    }
    
    public static final void paintUI( Graphics g, int x, int y, int w, int h) {
    	fillScreen( g, x, y, w, h, 0x0);
    }
    
    public static final void paintStateNumber(Graphics g, int x, int y, int number, int base, int anchor) {
		// Zero draws frame 0 at x itself. Other values draw their magnitude right to left,
		// BATTLE_NUMBER_W pixels per digit, and the sign is not drawn. Integer.MIN_VALUE stays
		// negative after negation, so nothing is drawn for it.
		if( number == 0) {
	        NUMBER.draw( g, x, y, 0, anchor, 0);
		} else {
            if( number > 0) {
                
            } else {
                number = -number;
            }
            
            while( number > 0) {
                x -= BATTLE_NUMBER_W;
                int rem = number % UNIT_NUMBER;
                number /= UNIT_NUMBER;
                NUMBER.draw( g, x, y, base + rem, anchor, 0);
            }
		}		
	}
    
	/**
	 * 画色条,色条总长为COLOR_LENGTH;
	 * @param number 当前值
	 * @param zero 最大值
	 * @param type 1红色,2蓝色,3绿色
	 */
	public static final void paintColorLine(Graphics g, int x, int y, int number, int zero, int type) {
		// type picks a three-row palette, one row per pixel line. Any other type draws nothing.
		int c[] = null;
		switch(type) {
		case 1:
			c = RED_COLOR;
			break;
		case 2:
			c = BLUE_COLOR;
			break;
		case 3:
			c = GREEN_COLOR;
			break;
		default:
			return;
		}
		
		// The bar length is scaled in 1/1024 steps. For number 50 and zero 100: (50<<10)/100 is
		// 512, 512*33>>10 is 16, and the length is 33-16 = 17. A zero of 0 throws
		// ArithmeticException, and a number above zero makes the bar longer than COLOR_LENGTH.
		int l = COLOR_LENGTH - (((zero - number) << 10) / zero * COLOR_LENGTH >> 10);
		
		for( int i = 0; i < c.length; i++) {
			g.setColor(c[i]);
			g.drawLine(x, y, x + l, y);
			y++;
		}
	}
	
	public static SptSet _spt_125;
    
	public static final void paintStateString(Graphics g, int x, int y, int fight) {
		// Centres frame 16 of _spt_125 on x when fight is 0, and frame 22 otherwise.
		if( fight == 0) {
	        _spt_125.draw( g, x - _spt_125.getSptWidth( 16) / 2, y, 16, Graphics.TOP | Graphics.LEFT);			
		} else {
	        _spt_125.draw( g, x -  _spt_125.getSptWidth( 22) / 2, y, 22, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static final void paintEasyFrame(int x, int y) {
	}

	/**
	 * Loaded in the class's static initialiser, so the first use of any Function member also loads
	 * animations 111 and 100. The ACTION constants below are action indices into these animations;
	 * the page and money indices are used with _ani_111 in drawBK.
	 */
	public static final Animation _ani_111 = Animation.load(111, 1);

	public static final int ACTION_OPENING_SCROLL = 0;
	public static final int ACTION_OPENED_SCROLL = 1;
	public static final int ACTION_SKILL_DESCRIPTION_BK = 2;
	public static final int ACTION_SKILL_BK = 3;
	public static final int ACTION_LEVEL_PROPERTY_BK = 4;
	public static final int ACTION_LEVEL_UP_BK = 5;
	public static final int ACTION_ADD_SKILL_BK = 6;
	public static final int ACTION_ADD_EXP_BK = 7;
	public static final int ACTION_BATTLE_SKILL = 8;
	public static final int ACTION_BATTLE_ATTACK = 9;
	public static final int ACTION_BATTLE_TING = 10;
	public static final int ACTION_BATTLE_OTHER = 11;
	public static final int ACTION_PAGENUM_BK = 13;
	public static final int ACTION_MONEY_BK = 14;
	public static final int ACTION_LITTLE_MENU3 = 15;
	public static final int ACTION_LITTLE_MENU2 = 16;
	public static final int ACTION_LITTLE_MENU1 = 17;
	public static final int ACTION_SKILL_DESCRIPTION_BK1 = 18;
	public static final int ACTION_SKILL_BK1 = 19;
	public static final int ACTION_LITTLE_MENU4 = 20;

	/**
	 * Row spacing for menu text: line pitch plus 3 pixels.
	 */
	public static final int C_WORD_SPACE_Y = C_WORD_H + 3;

	public static final int WORLD_FRAME_COLOR = 0xFF7200;
	public static final int WORLD_FILL_COLOR = 0xFFFFFF;

	public static final int TITLE_START_X = 2;
	public static final int TITLE_START_Y = 32;
	public static final int DESCRIPTION_SEPERATOR_Y = 168;

	public static final int C_STR_COLOR_SP = 0x05A602;
	public static final int C_STR_COLOR_MP = 0x4279DA;
	public static final int C_STR_COLOR_MONEY = 0x0;

	public static final Animation _ani_100 = Animation.load(100, 1);
	public static int _ani_100_curFrame = 0;

	// 画界面背景,可选页码、分割线和金钱;
	public static void drawBK(Graphics g, boolean showPage, boolean showSeparator, boolean showMoney, String money, String page) {
		// Frame 6 is tiled across the top strip, then two rows of four tiles each (frames 0 and 1)
		// are placed from y 32.
		PANEL.draw(g, 0, 0, 6, Graphics.TOP | Graphics.LEFT);
		PANEL.draw(g, PANEL.getSptWidth(6), 0, 6, Graphics.TOP | Graphics.LEFT);
		PANEL.draw(g, 0, 32, 0, Graphics.TOP | Graphics.LEFT);
		PANEL.draw(g, PANEL.getSptWidth(0), 32, 0, Graphics.TOP | Graphics.LEFT);
		PANEL.draw(g, PANEL.getSptWidth(0) * 2, 32, 0, Graphics.TOP | Graphics.LEFT);
		PANEL.draw(g, 0, 32 + PANEL.getSptHeight(0), 1, Graphics.TOP | Graphics.LEFT);
		PANEL.draw(g, PANEL.getSptWidth(0), 32 + PANEL.getSptHeight(0), 1, Graphics.TOP | Graphics.LEFT);
		PANEL.draw(g, PANEL.getSptWidth(0) * 2, 32 + PANEL.getSptHeight(0), 1, Graphics.TOP | Graphics.LEFT);
		PANEL.draw(g, PANEL.getSptWidth(0) * 3, 32, 0, Graphics.TOP | Graphics.LEFT);
		PANEL.draw(g, PANEL.getSptWidth(0) * 3, 32 + PANEL.getSptHeight(0), 1, Graphics.TOP | Graphics.LEFT);
		PANEL.draw(g, PANEL.getSptWidth(6) * 2, 0, 6, Graphics.TOP | Graphics.LEFT);
		// h is the height of the innermost of three nested rectangles, drawn dark, then mid, then
		// light, from the outside in around the content area.
		int h = 206;
		g.setClip(0, 0, 320, 240);
		g.setColor(0xB54121);
		g.drawRect(0, 29, 319, h + 4);
		g.setColor(0xFFBA73);
		g.drawRect(1, 30, 317, h + 2);
		g.setColor(0xFFFB9C);
		g.drawRect(2, 31, 315, h);
		// Corner pieces. Each id carries flag bits in its top byte along with frame 8 or frame 2.
		PANEL.draw(g, 3, 33 + PANEL.getSptHeight(8), 0x40000000 | 8, Graphics.LEFT | Graphics.TOP);
		PANEL.draw(g, 3, 237, 8, Graphics.LEFT | Graphics.BOTTOM);
		PANEL.draw(g, 317 + PANEL.getSptWidth(8), 33 + PANEL.getSptHeight(8), 0xC0000000 | 8, Graphics.RIGHT | Graphics.TOP);
		PANEL.draw(g, 317, 237, 2, Graphics.RIGHT | Graphics.BOTTOM);
		int lx = 4;
		int ly = DESCRIPTION_SEPERATOR_Y;
		// The separator is three colored lines, a two-pixel gap, then the same three colors in
		// reverse order, at DESCRIPTION_SEPERATOR_Y.
		if (showSeparator) {
			g.setClip(0, 0, 320, 240);
			g.setColor(0xFFFB9C);
			g.drawLine(lx, ly, 320 - lx, ly);
			g.setColor(0xFFBA73);
			g.drawLine(lx, ly + 1, 320 - lx, ly + 1);
			g.setColor(0xB54121);
			g.drawLine(lx, ly + 2, 320 - lx, ly + 2);
			g.setColor(0xB54121);
			g.drawLine(lx, ly + 5, 320 - lx, ly + 5);
			g.setColor(0xFFBA73);
			g.drawLine(lx, ly + 6, 320 - lx, ly + 6);
			g.setColor(0xFFFB9C);
			g.drawLine(lx, ly + 7, 320 - lx, ly + 7);
		}
		if (showPage) {
			_ani_111.draw(g, 160, ly - 1, ACTION_PAGENUM_BK, 0, 0);
			g.setClip(0, 0, 320, 240);
			g.setColor(0xFFFB8C);
			drawString(g, page, 160, ly - 1 - 3, Graphics.HCENTER | Graphics.BOTTOM);
			// page格式为"当前页/总页数"
			int cur = Integer.parseInt(page.substring(0, page.indexOf("/")));
			int total = Integer.parseInt(page.substring(page.indexOf("/") + 1, page.length()));
			// The previous arrow appears only after the first page, and the next arrow only while
			// cur is below total.
			paintArraow(g, 110, ly - 4, GameParameter.PRE, cur > 1);
			paintArraow(g, 216, ly - 4, GameParameter.NEXT, total > cur);
		}
		if (showMoney) {
			// The money text is right-aligned 5 pixels left of frame 14, which is placed against
			// the right edge of the screen.
			int mx = 320 - PANEL.getSptWidth(14);
			int my = 5;
			PANEL.draw(g, mx, 28 - PANEL.getSptHeight(14), 14);
			_ani_111.draw(g, mx - 3, 5, ACTION_MONEY_BK, 0, 0);
			g.setClip(0, 0, 320, 240);
			g.setColor(0x0);
			drawString(g, money, mx - 5, my, Graphics.TOP | Graphics.RIGHT);
		}
	}

	public static void drawTitle(Graphics g, int sel, String[] titles) {//画标签页;
		for (int i = 0; i < titles.length; i++) {
			// Tabs start at TITLE_START_X and step by the tab width minus 1, so neighbouring tabs
			// share a one-pixel edge. The selected tab uses frame 23 with outlined text.
			int tx = TITLE_START_X + i * (PANEL.getSptWidth(24) - 1);
			int ty = TITLE_START_Y;
			int sx = TITLE_START_X + i * (PANEL.getSptWidth(24) - 1) + PANEL.getSptWidth(24) / 2;
			int sy = 35 - PANEL.getSptHeight(24);
			if (i == sel) {
				PANEL.draw(g, tx, ty, 23, Graphics.LEFT | Graphics.BOTTOM);
				draw3DString(g, titles[i], sx, sy, Graphics.HCENTER | Graphics.TOP, 0xFF7200, 0xFFFFFF);
			} else {
				PANEL.draw(g, tx, ty, 24, Graphics.LEFT | Graphics.BOTTOM);
				g.setColor(0x0);
				drawString(g, titles[i], sx, sy, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	public static void drawTitle(Graphics g, int sel, String[] titles, int x, int y, int selId, int normalId) {//画标签页;
		// This version paints from the last tab to the first, so on overlapping edges the
		// lower-index tab ends up on top.
		for (int i = titles.length - 1; i >= 0; i--) {
			int tx = x + i * (PANEL.getSptWidth(normalId) - 1);
			int ty = y;
			int sx = tx + PANEL.getSptWidth(normalId) / 2;
			int sy = y + 3 - PANEL.getSptHeight(normalId);
			if (i != sel) {
				PANEL.draw(g, tx, ty, normalId, Graphics.LEFT | Graphics.BOTTOM);
				g.setColor(0x0);
				drawString(g, titles[i], sx, sy, Graphics.HCENTER | Graphics.TOP);
			} else {
				PANEL.draw(g, tx, ty, selId, Graphics.LEFT | Graphics.BOTTOM);
				draw3DString(g, titles[i], sx, sy, Graphics.HCENTER | Graphics.TOP, 0xFF7200, 0xFFFFFF);
			}
		}
	}

	/**
	 * The selected row is outlined orange with a white fill; the other rows are plain black.
	 */
	public static void drawItem(Graphics g, int x, int y, String[] items, int space, int sel, int anchor) {//画选项;
		g.setClip(0, 0, 320, 240);
		for (int i = 0; i < items.length; i++) {
			if (i == sel) {
				draw3DString(g, items[i], x, y + i * space, anchor, 0xFF7200, 0xFFFFFF);
			} else {
				g.setColor(0x0);
				drawString(g, items[i], x, y + i * space, anchor);
			}
		}
	}

	public static void drawSoftItem(Graphics g, int type) {//画软键文字;
		String left = null;
		String right;
		// The listed types show only the back label on the right. Type 5 shows the synthesis label
		// on the left, and every other type shows confirm on the left. Both labels sit two pixels
		// in from the bottom corners.
		switch (type) {
		case 1:
		case 4:
		case 7:
		case 21:
		case 31:
		case 51:
		case 61:
			right = GameParameter.FANHUI;
			break;
		case 2:
			left = GameParameter.QUEDING;
			right = GameParameter.FANHUI;
			break;
		case 5:
			left = GameParameter.HECHENG;
			right = GameParameter.FANHUI;
			break;
		default:
			left = GameParameter.QUEDING;
			right = GameParameter.FANHUI;
			break;
		}
		if (left != null) {
			draw3DString(g, left, 2, 238, Graphics.LEFT | Graphics.BOTTOM, 0x000111, 0xFCFCEC);
		}
		if (right != null) {
			draw3DString(g, right, 318, 238, Graphics.RIGHT | Graphics.BOTTOM, 0x000111, 0xFCFCEC);
		}
	}

	public static void paintConfirm(Graphics g, String s) {
	}

	public static void drawItemForRoleState(Graphics g, int x, int y, String[] items, int space, int sel, int anchor) {
		for (int i = 0; i < items.length; i++) {
			draw3DString(g, items[i], x, y + i * space, anchor, 0x000111, 0xFCFCEC);
		}
	}

	public static void drawItem(Graphics g, int x, int y, String[] items, int space, int sel, int anchor, int[] colors) {//画带颜色的选项;
		for (int i = 0; i < items.length; i++) {
			if (i == sel) {
				// A selected item whose color is 0xDED06F keeps that color as its outline; any
				// other selected item gets the standard orange. colors needs at least as many
				// entries as items.
				if (colors[i] != 0xDED06F) {
					draw3DString(g, items[i], x, y + i * space, anchor, 0xFF7200, 0xFFFFFF);
				} else {
					draw3DString(g, items[i], x, y + i * space, anchor, 0xDED06F, 0xFFFFFF);
				}
			} else {
				g.setColor(colors[i]);
				drawString(g, items[i], x, y + i * space, anchor);
			}
		}
	}

	public static void drawItemForRoleState(Graphics g, int x, int y, String[] items, int space, int sel, int anchor,
			int[] colors) {
		for (int i = 0; i < items.length; i++) {
			draw3DString(g, items[i], x, y + i * space, anchor, colors[i], 0xFCFCEC);
		}
	}

	public static boolean isThingInx(int index) {
		// Accepts indices 1 to 47 only.
		return index > 0 && index < 48;
	}

	public static boolean isMaterialInx(int index) {
		// Accepts indices 50 to 69 only.
		return index > 49 && index < 70;
	}

	/**
	 * drawNumber is right-aligned, so each x here is the right edge of a digit. Digit slots are
	 * 1.5 times the width of frame ref apart. A value below 10 gets an explicit 0 in the tens
	 * slot, and frame 42 separates hours from minutes.
	 */
	public static void drawTime(Graphics g, int x, int y, int hour, int minute, int base, SptSet spt) {//画时间 hh:mm;
		int ref = 32;
		int mx;
		if (hour < 10) {
			drawNumber(g, spt, x, y, 0, base, false);
			mx = x + spt.getSptWidth(ref) * 3 / 2;
			drawNumber(g, spt, mx, y, hour, base, false);
		} else {
			int low = hour % 10;
			drawNumber(g, spt, x, y, hour / 10, base, false);
			mx = x + spt.getSptWidth(ref) * 3 / 2;
			drawNumber(g, spt, mx, y, low, base, false);
		}
		// The separator is placed at the right edge of the hour's ones digit. The minute slots
		// start after its width plus one more slot.
		spt.draw(g, mx, y, 42);
		int nx = mx + spt.getSptWidth(42) + spt.getSptWidth(ref) * 3 / 2;
		if (minute < 10) {
			drawNumber(g, spt, nx, y, 0, base, false);
			drawNumber(g, spt, nx + spt.getSptWidth(ref) * 3 / 2, y, minute, base, false);
		} else {
			int low = minute % 10;
			drawNumber(g, spt, nx, y, minute / 10, base, false);
			drawNumber(g, spt, nx + spt.getSptWidth(ref) * 3 / 2, y, low, base, false);
		}
	}

	public static int getCurScenario() {
		// The current scenario is the first element of the team's scenario array.
		return RoleTeamData.getInstance().getScenario()[0];
	}

	public static void drawVertical(Graphics g, char[] chars, int x, int y) {
		drawVertical(g, chars, x, y, 35);
	}

	public static void drawVertical(Graphics g, char[] chars, int x, int y, int step) {//竖排画字;
		// Columns more than one character width off either side of the screen are skipped. Each
		// character is drawn one line pitch below the one before.
		if (x <= 320 + C_WORD_W && x >= -C_WORD_W) {
			int dy = y;
			for (int i = 0; i < chars.length; i++) {
				drawStep3DString(g, String.valueOf(chars[i]), x, dy, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF, 0x0000FF, step);
				dy += C_WORD_H;
			}
		}
	}

	public static final void drawStepSpts(Graphics g, int[] ids, int x, int y, int w, int step) {
		// Loads sprite set 127 on every call. Items are spaced 1.25 times the width of frame 0
		// apart.
		SptSet spt = SptSet.load(127, 2);
		int dy = y;
		for (int i = 0; i < ids.length; i++) {
			drawStepSpt(g, ids[i], x, dy, spt, Graphics.TOP | Graphics.RIGHT, step);
			dy += spt.getSptWidth(0) * 5 / 4;
		}
	}

	// 按step/35的比例从右向左显示图片;
	public static final void drawStepSpt(Graphics g, int id, int x, int y, SptSet spt, int anchor, int step) {
		// Shows step/35 of the sprite's width, clipped to the cw pixels just left of x, so a
		// right-anchored sprite is revealed from its right edge. For a sprite 28 pixels wide and
		// step 10, cw is 8.
		int cw = spt.getSptWidth(id) * step / 35;
		spt.drawClipPart(g, x, y, id, anchor, x - cw, y, cw, spt.getSptHeight(id));
	}

	public static final void drawStep3DString(Graphics g, String str, int x, int y, int anchor, int borderColor,
			int fillColor, int step) {
		// The clip's left edge moves left as step grows. At step 35 it sits one glyph width plus
		// one pixel left of x, which leaves room for the outline of a right-anchored character.
		g.setClip(x - C_WORD_W * step / 35 - 1, 0, 320, 240);
		g.setColor(borderColor);
		drawString(g, str, x, y - 1, anchor);
		drawString(g, str, x - 1, y - 1, anchor);
		drawString(g, str, x - 1, y, anchor);
		drawString(g, str, x - 1, y + 1, anchor);
		drawString(g, str, x, y + 1, anchor);
		drawString(g, str, x + 1, y + 1, anchor);
		drawString(g, str, x + 1, y, anchor);
		drawString(g, str, x + 1, y - 1, anchor);
		g.setColor(fillColor);
		drawString(g, str, x, y, anchor);
	}

	public static final void drawStep1DString(Graphics g, String str, int x, int y, int anchor, int color, int step) {
		// The same reveal as drawStep3DString, without the outline.
		g.setClip(x - C_WORD_W * step / 35 - 1, 0, 320, 240);
		g.setColor(color);
		drawString(g, str, x, y, anchor);
	}

	/**
	 * A thin pass-through to Graphics.drawString, used by most text drawing here.
	 */
	public static final void drawString(Graphics g, String str, int x, int y, int anchor) {
		g.drawString(str, x, y, anchor);
	}
		
    /**
     * Four groups of seven consecutive ids, 0 to 27.
     */
    public static final int[][] poemIds = new int[][]{{0, 1, 2 ,3 ,4, 5, 6}, {7, 8, 9, 10, 11, 12, 13}, 
    										 {14, 15, 16, 17, 18, 19, 20}, {21, 22, 23, 24, 25, 26, 27}};
    
	public static final int POEMS_ROLL_SPEED = 3;//卷动速度;

	/**
	 * Matches the divisor 35 used by the step-reveal methods, where step 35 means fully shown.
	 */
	public static final int POEMS_CLIP_STEPS = 35;
}
