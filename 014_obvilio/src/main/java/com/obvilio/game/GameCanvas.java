/*
 * Runs battle effects and also the splash screen shown before the game. For effects, startEffect
 * stores the config, attribute, hero and unit arrays, clears the shared slot and particle tables
 * and calls a mode-specific init. advance then steps the current mode and render draws it each
 * tick, both choosing the mode from config[4]. When a mode first sees its rows finished, it sets
 * spawned to -1 and applies the result to the units once; on a later tick it drops its references,
 * which makes isRunning false. The splash path decrypts a bundled resource into an image and 20
 * check values, shows the image for a fixed time on its own thread, then unlocks the gated helpers
 * and starts the game.
 */
package com.obvilio.game;

import com.obvilio.engine.EngineContext;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.util.GraphicsUtil;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Two roles in one Canvas. The no-argument constructor builds an effect player driven from outside
 * through startEffect, advance and render. The MIDlet constructor builds the splash screen, whose
 * Runnable loop paints it and then launches the game. The two roles use separate fields.
 */
public class GameCanvas extends Canvas implements Runnable{

	/** 当前状态 */
	private int state;
	/** 当前数据 */
	private int[] config;
	/**
	 * Attributes of the current effect. Indexes 7 and 8 give the sprite resource and animation, 19
	 * and 20 give pixel offsets, and the whole array is passed to each unit in updateUnits.
	 */
	private int[] attrs;
	/**
	 * Caster of the effect. Many modes pick a screen side from its posX, some pick layouts from
	 * its animator state, and updateUnits resets it.
	 */
	private BattleUnit hero;
	/**
	 * Targets of the effect. Null entries mark empty positions and are skipped by the per-unit
	 * loops.
	 */
	private BattleUnit[] units;
	/** 精灵状态 */
	private int[][] slots;
	/** 粒子状态表 */
	private int[][] particles;
	/** 活动精灵数量 */
	private int activeCount;
	/** 指针 */
	private int cursor;
	/** 产生数量 */
	private int spawned;
	/**
	 * Set by startEffect and cleared only by clearState; advance and render return at once while
	 * it is false.
	 */
	private boolean running;
	/** 计时器 */
	private int[][] timers;
	/** 暂停状态 */
	private boolean paused;
	/**
	 * Pixel positions of the 23 marker targets. In mode 101, markers use slot rows 1 to 23 and row
	 * 0 holds the launcher.
	 */
	private static int[][] spots;
	/**
	 * While set, paintOverlayMarkers draws a marker at every spot itself, even after the effect
	 * has ended.
	 */
	private boolean showMarkers;
	/**
	 * While set, paintOverlayMarkers draws a marker at every spot shifted 88 pixels right and 69
	 * down.
	 */
	private boolean showOverlay;
	/**
	 * Stage flags of the staged modes. In modes 102 and 103, each index is also a pool group, and
	 * that group is drawn only while its flag is set.
	 */
	private boolean[] phases;
	/**
	 * Number of rows in use in each pool group.
	 */
	private int[] counts;
	/**
	 * Activation front of updateSparks; it rises by a tenth of the group each tick.
	 */
	private int spawnCursor;
	/**
	 * Three groups of 100 rows each, with the same column layout as the particle table.
	 */
	private int[][][] pool;
	/**
	 * Animations from which drawScatter picks one at random on every draw and initDrift picks one
	 * per particle.
	 */
	public static final int[] frameSet = {32,33,34};
	/**
	 * Per-orbiter tables for mode 108, read by index: start angle in degrees, degrees turned per
	 * tick and radius in pixels. They give two orbiters at 20 pixels, four at 50 and six at 80.
	 */
	private int[] angles;
	private int[] speeds;
	private int[] radii;
	/**
	 * Per group of six spiral particles in mode 109: start angle, angle step per tick and radius
	 * in pixels.
	 */
	private int[] quadrantAngles;
	private int[] stepAngles;
	private int[] orbitRadii;
	private static final int[] spinFrames={ 9,10,11,12};
	/**
	 * drawFlash picks an animation from this list on every draw, and updateFlash passes its length
	 * to randomInt to get a speed factor.
	 */
	private static final int[] randomFrames={1,6,9,10,11,12};
	/**
	 * Dust animations: index 0 is used by every twentieth particle and index 1 by the rest.
	 */
	public static final int[] sparkFrames={3, 11};

	/** 校验用字符串 */
	private static String[] checkStrings;
	/** 加密的启动画面数据 */
	private static byte[] data;
	/**
	 * Index of the next check string that paint decodes, one per paint call until all 20 are done.
	 */
	private int decodeIndex = 0;
	/** 启动画面每帧毫秒数 */
	private int frameDelay;
	/** 启动画面总时长 */
	private long splashDuration;
	/**
	 * Splash time in milliseconds, counted in steps of frameDelay; the checkFailed methods
	 * subtract it from their hash.
	 */
	private static long elapsedMillis;
	/**
	 * Host MIDlet, kept statically for Display access, for destroying the application and for
	 * launching the game.
	 */
	private static MIDlet midlet;
	private Image splashImage;
	/**
	 * First byte that decrypt requires of its input.
	 */
	private byte formatVersion = 2;
	/** RC4 状态表 */
	private final byte[] rc4State = new byte[256];
	/**
	 * RC4 stream positions, kept between rc4Crypt calls so that consecutive calls continue one
	 * keystream.
	 */
	private int rc4I;
	private int rc4J;
	/** SHA-1 状态 */
	private int shaH0;
	private int shaH1;
	private int shaH2;
	private int shaH3;
	private int shaH4;
	/**
	 * Number of bits already hashed in full 64-byte blocks; shaFinish adds the bytes still
	 * buffered.
	 */
	private long shaBitCount;
	/**
	 * Bytes waiting in shaBuffer; this is below 64 whenever shaUpdate returns.
	 */
	private int shaBufferLength;
	private byte[] shaBuffer;
	private int[] shaWords;
	/**
	 * Number of unlock calls. While it is zero, the gated helpers return 0 or null and paint draws
	 * the splash.
	 */
	private static int unlockCount;
	/**
	 * Expected values for the checkFailed methods; each is compared with the hash of one check
	 * string minus elapsedMillis.
	 */
	private static int expectedHash0 = -298540490;
	private static long expectedHash1 = -1907545789;
	private static int expectedHash2 = -1020493333;
	private static long expectedHash3 = 3169526;
	private static int expectedHash4 = -1757983097;
	private static long expectedHash5 = 3172254;
	private static int expectedHash6 = 1794746729;
	private static long expectedHash7 = -1854782041;
	private static int expectedHash8 = 2006120375;
	private static long expectedHash9 = 19526;
	private static int expectedHash10 = -1867857405;
	private static long expectedHash11 = -126577053;
	private static int expectedHash12 = -624049017;
	private static long expectedHash13 = 1044231178;
	private static int expectedHash14 = 1132982921;
	private static long expectedHash15 = 19526;
	private static int expectedHash16 = 422746768;
	private static long expectedHash17 = 456141970;
	private static int expectedHash18 = 19545;
	private static long expectedHash19 = 1794746729;

  static {
    // Runs once at class load. It sizes the check-string and data buffers and fills data from the
    // bundled resource with a single read. Any failure is swallowed; a buffer left all zero fails
    // the version test in decrypt.
    checkStrings = new String[20];
    data = new byte[658];
    unlockCount = 0;
    spots = (new int[][] {
        {2, 104}, {10, 97}, {18, 113}, {18, 56}, {27, 72},
        {27, 72}, {27, 72}, {26, 72},
        {35, 78}, {35, 103}, {42, 48}, {35, 103},
        {50, 80}, {58, 67}, {59, 96}, {66, 133},
        {74, 65}, {82, 52}, {83, 80},
        {98, 48}, {99, 89}, {90, 120}, {114, 80}
    });
    Object placeholder = null;
    byte[] buffer = new byte[658];
    try {
        // The resource is looked up through the String class, so the name is resolved from the jar
        // root.
        InputStream in = "".getClass().getResourceAsStream("/_bb");
        in.read(data);
        in.close();
    } catch (Exception e) {}
  }

	/**
	 * Steps the current effect by one tick. It does nothing when no effect runs or state is 1.
	 * Otherwise config[4] selects the update method: modes 1 and 3 share one, mode 0 finishes at
	 * once, and unknown codes do nothing.
	 */
	public final void advance() {
		if (!running || state == 1) {
			return;
		}
		switch (config[4]) {
		// Mode 0 has no animation, so its first tick applies the result and ends the effect.
		case 0: finishAndClear();
		  break;
		case 1:
		case 3:
			updateTimers();
			break;
		case 4: updateSpawnSlots();
		  break;
		case 5: updateHalo();
		  break;
		case 101: updateMarkers();
		  break;
		case 102: updateBurst();
		  break;
		case 103: updateSparks();
		  break;
		case 104: updateScatter();
		  break;
		case 105: updateLine();
		  break;
		case 106: updateRing();
		  break;
		case 107: updateTrail();
		  break;
		case 108: updateOrbit();
		  break;
		case 109: updateSpiral();
		  break;
		case 110: updateBlast();
		  break;
		case 112: updateSplash();
		  break;
		case 113: updateDrift();
		  break;
		case 114: updateGrow();
		  break;
		case 115: updateCloud();
		  break;
		case 116: updateSpray();
		  break;
		case 117: updateFall();
		  break;
		case 118: updateSwarm();
		  break;
		case 120: updateFlash();
		  break;
		case 121: updateDust();
		  break;
		case 122: updatePetals();
		  break;
		case 123: updateRipple();
		  break;
		case 124: updateLaser();
		  break;
		default:
		  break;
		}
	}

	/**
	 * Draws the current effect; when state is 1 it drops the effect instead of drawing. The mode
	 * switch mirrors the one in advance, so each update method has a matching draw method.
	 */
	public final void render(Graphics g) {
		if (!running) {
			return;
		}
		if (state == 1) {
			clearState();
			return;
		}
		switch (config[4]) {
		case 0: drawIdle(g);
		  break;
		case 1:
		case 3:
			drawSlots(g);
			break;
		case 4: drawSpawned(g);
		  break;
		case 5: drawHalo(g);
		  break;
		case 101: drawMarkers(g);
		  break;
		case 102: drawBurst(g);
		  break;
		case 103: drawSparks(g);
		  break;
		case 104: drawScatter(g);
		  break;
		case 105: drawLine(g);
		  break;
		case 106: drawRing(g);
		  break;
		case 107: drawTrail(g);
		  break;
		case 108: drawOrbit(g);
		  break;
		case 109: drawSpiral(g);
		  break;
		case 110: drawBlast(g);
		  break;
		case 112: drawSplash(g);
		  break;
		case 113: drawDrift(g);
		  break;
		case 114: drawGrow(g);
		  break;
		case 115: drawCloud(g);
		  break;
		case 116: drawSpray(g);
		  break;
		case 117: drawFall(g);
		  break;
		case 118: drawSwarm(g);
		  break;
		case 120: drawFlash(g);
		  break;
		case 121: drawDust(g);
		  break;
		case 122: drawPetals(g);
		  break;
		case 123: drawRipple(g);
		  break;
		case 124: drawLaser(g);
		  break;
		default:
		  break;
		}
	}

	/**
	 * Order matters here. The tables are cleared before the new arrays are stored, config[5] is
	 * capped at the 300 table rows, the optional event runs, and the mode init fills rows last.
	 * The config array is kept by reference, and the init methods write counts, resource ids and
	 * anchors into it.
	 */
	public final void startEffect(int[] config, int[] attrs, BattleUnit hero, BattleUnit[] units) {
		clearTables();
		state = 0;
		resetTimers();
		this.config = config;
		this.attrs = attrs;
		this.hero = hero;
		this.units = units;
		running = true;
		// Example: a requested count of 450 becomes 300. Most init methods then overwrite
		// config[5] with their own count.
		config[5] = Math.min(config[5], 300);
		handleEvent(this.config[10]);
		startMode(this.config[4]);
	}

  /**
   * Only event code 1 has an effect: it shakes the battle view.
   */
  private final void handleEvent(int event) {
    switch(event) {
        case 1:
            startWorldShake();
            break;
        default:
            break;
    }
  }

  private final void startWorldShake() {
    // Passes 6 and 1 to startShake on the battle object that MainCanvas returns.
    MainCanvas.getBattle().startShake(6, 1);
  }

	private final void startMode(int mode) {
		switch (mode) {
		case 0: initIdle();
		  break;
		case 1: initUnitSlots();
		  break;
		case 3: initLayoutSlots();
		  break;
		case 4: initFormation();
		  break;
		case 5: initHalo();
		  break;
		case 101: initMarkers();
		  break;
		case 102: initBurst();
		  break;
		case 103: initSparks();
		  break;
		case 104: initScatter();
		  break;
		case 105: initLine();
		  break;
		case 106: initRing();
		  break;
		case 107: initTrail();
		  break;
		case 108: initOrbit();
		  break;
		case 109: initSpiral();
		  break;
		case 110: initBlast();
		  break;
		case 112: initSplash();
		  break;
		case 113: initDrift();
		  break;
		case 114: initGrow();
		  break;
		case 115: initCloud();
		  break;
		case 116: initSpray();
		  break;
		case 117: initFall();
		  break;
		case 118: initSwarm();
		  break;
		case 120: initFlash();
		  break;
		case 121: initDust();
		  break;
		case 122: initPetals();
		  break;
		case 123: initRipple();
		  break;
		case 124: initLaser();
		  break;
		default:
		  break;
		}
	}

	/**
	 * Effect-player constructor. Where a mode uses them, table columns mean: 0 active flag, 1 life
	 * in ticks, 2 and 3 x and y in fixed point with 10 fraction bits, 5 and 7 velocity per tick, 9
	 * frame, 10 frame count, 11 angle or unit index, 12 and 13 resource and animation.
	 */
	public GameCanvas() {
		slots = new int[300][14];
		particles = new int[300][14];
		timers = new int[300][5];
		phases = new boolean[3];
		counts = new int[3];
		pool = new int[3][100][14];
		angles = new int[]{0,180,0,90,180,270,0,60,120,180,240,300};
		speeds = new int[]{30,30,20,20,20,20,10,10,10,10,10,10};
		radii = new int[]{20,20,50,50,50,50,80,80,80,80,80,80};
		quadrantAngles = new int[]{0,90,180,270};
		stepAngles = new int[]{20,20,20,20};
		orbitRadii = new int[]{60,60,60,60};
	}

	public final boolean isRunning() {
		return running;
	}

	private void stopStage() {
		clearState();
	}

	/**
	 * Applies the effect's result. Each present unit handles attrs; then the hero returns home,
	 * picks its next state and clears its popup. Each mode calls this when its rows first finish,
	 * and mode 0 calls it directly.
	 */
	private final void updateUnits() {
		int len = units.length;
		for (int i = 0; i < len; i++) {
			if (units[i] != null) {
				units[i].dispatchEvent(attrs);
			}
		}
		if (hero != null) {
			hero.resetToHome();
			hero.resolveNextState();
			hero.clearPopup();
		}
	}

	/**
	 * Ends the effect by dropping every reference. isRunning then reports false, and advance and
	 * render return at once.
	 */
	private final void clearState() {
		config = null;
		attrs = null;
		hero = null;
		units = null;
		running = false;
	}

	/**
	 * Writing -1 into column 0 marks every timer row as empty.
	 */
	private final void resetTimers() {
		paused = false;
		int len = timers.length;
		for (int i = 0; i < len; i++) {
			timers[i][0] = -1;
		}
	}

	/**
	 * Zeroes both tables so that stale active flags from an earlier effect cannot be drawn. The
	 * pool groups are reset separately, by resetPool.
	 */
	public void clearTables() {
		for (int i = 0; i < 300; i++) {
			for (int j = 0; j < 14; j++) {
				slots[i][j] = 0;
			}
		}
		for (int i = 0; i < 300; i++) {
			for (int j = 0; j < 14; j++) {
				particles[i][j] = 0;
			}
		}
		spawned = 0;
	}

	/**
	 * Mode 0: applies the result and ends the effect within the same tick.
	 */
	private final void finishAndClear() {
		updateUnits();
		clearState();
	}

	private final void drawIdle(Graphics g) {
	}

	private final void initIdle() {
	}

	/**
	 * 产生代表我方单位的精灵
	 */
	private void initUnitSlots() {
		// One slot per unit position, indexed the same way as units, so null positions leave gaps.
		// spawned ends one past the last present unit; loops up to it visit the gaps but skip them
		// because their flag is zero.
		config[5] = 0;
		config[5] = units.length;
		spawned = 0;
		config[0] = attrs[7];
		config[1] = attrs[8];
		for (int i = 0; i < config[5]; i++) {
			if (units[i] != null) {
				slots[i][0] = 1;
				// The attrs pixel offset is shifted into the same 10-bit fixed point as the unit
				// coordinates before it is added.
				slots[i][2] = units[i].getDrawX() + (attrs[19] << 10);
				slots[i][3] = units[i].getPosY() + (attrs[20] << 10);
				// The frame starts at -1 so that the first tick's pre-increment shows frame 0.
				slots[i][9] = -1;
				slots[i][10] = EngineContext.get(config[0]).getFrameCount(config[1]);
				spawned = i + 1;
			}
		}
	}

	/**
	 * Advances each slot's frame and retires the slot after its last frame. With animation 14,
	 * each slot that ends also shakes the screen.
	 */
	private void updateTimers() {
		int[][] slots = this.slots;
		for (int i = 0; i < spawned; i++) {
			// Example: with a frame count of 6, the frame runs 0 to 5 over six ticks and the
			// seventh tick retires the slot.
			if (slots[i][0] == 1 && ++slots[i][9] >= this.slots[i][10]) {
				slots[i][0] = 0;
				if (config[1] == 14) {
          startWorldShake();
				}
			}
		}

		// Once the result has been applied, a later tick ends the effect.
		if (spawned == -1) {
			if (slots[0][0] == 0) {
				stopStage();
			}
			return;
    }
    // Completion is judged from slot 0 alone. When it ends, the result is applied and spawned
    // becomes -1, so the effect stops on a following tick.
    if (slots[0][0] == 0) {
        spawned = -1;
        updateUnits();
    }
	}

	/**
	 * spawned bounds this loop; after completion it is -1, so nothing is drawn.
	 */
	private void drawSlots(Graphics g) {
		for (int i = 0; i < spawned; i++) {
			if (slots[i][0] == 1) {
				EngineContext.get(config[0]).drawFrame(g,
						slots[i][2] >> 10, slots[i][3] >> 10,
						config[1], slots[i][9], 0);
			}
		}
	}

	/**
	 * 根据人物状态产生集中方式不同的精灵
	 */
	private void initLayoutSlots() {
		// selectLayout is given the layout flag and the row index, and returns a pixel pair.
		BalanceTable balance = BalanceTable.getInstance();
		config[5] = 0;
		boolean layoutFlag;
    // When the hero's animator state is above 3, two slots are used; otherwise three.
    if (hero.animator.getState() > 3) {
        layoutFlag = true;
			config[5] = 2;
    } else {
        layoutFlag = false;
			config[5] = 3;
    }
		spawned = 0;
		config[0] = attrs[7];
		config[1] = attrs[8];
		for (int i = 0; i < config[5]; i++) {
			slots[i][0] = 1;
			// The shift binds more loosely than +, so the layout x and the attrs offset are added
			// first and the sum is then shifted into fixed point.
			slots[i][2] = balance.selectLayout(layoutFlag, i, 0)[0]
					+ attrs[19] << 10;
			slots[i][3] = balance.selectLayout(layoutFlag, i, 0)[1]
					+ attrs[20] << 10;
			slots[i][9] = -1;
			slots[i][10] = EngineContext.get(config[0]).getFrameCount(
					config[1]);
			spawned++;
		}
	}

	/**
	 * Mode 4 spawns its slots later, one per tick in updateSpawnSlots. Here it only sets the count
	 * of 15 and an anchor chosen by whether the hero is right of 110 pixels (112640 in fixed
	 * point).
	 */
	private void initFormation() {
		config[5] = 15;
		spawned = 0;
		config[0] = attrs[7];
		config[1] = attrs[8];
		if (hero.posX > 112640) {
			config[6] = 44;
			config[7] = 69;
		} else {
			config[6] = 132;
			config[7] = 156;
		}
	}

	/**
	 * Adds one slot per tick until config[5] slots exist and animates all live slots. Completion
	 * needs every slot up to config[5] to be inactive.
	 */
	private void updateSpawnSlots() {
		if (spawned != -1 && spawned < config[5]) {
			slots[spawned][0] = 1;
			// 坐标为 10 位定点数
			int distance = 10 * GraphicsUtil.randomInt(4, false);
			int px = (distance << 10) * GraphicsUtil.cosDeg(150) / 1024;
			int py = (distance << 10) * GraphicsUtil.sinDeg(150) / 1024;
			int distance_2 = 10 * GraphicsUtil.randomInt(7, false);
			int px_2 = px + (distance_2 << 10) * GraphicsUtil.cosDeg(60) / 1024;
			int py_2 = py + (distance_2 << 10) * GraphicsUtil.sinDeg(60) / 1024;
			// x is mirrored before the anchor and the attrs offset are added; y is not.
			slots[spawned][2] =
					-px_2 + (config[6] + attrs[19] << 10);
			slots[spawned][3] =
					py_2 + (config[7] + attrs[20] << 10);
			slots[spawned][9] = -1;
			slots[spawned][10] = EngineContext.get(config[0])
					.getFrameCount(config[1]);
			// One new slot per tick, so a 15-slot formation takes 15 ticks to fill.
			spawned++;
		}
		int[][] slots = this.slots;
		for (int i = 0; i < spawned; i++) {
			if (slots[i][0] == 1 && ++slots[i][9] >= this.slots[i][10]) {
				slots[i][0] = 0;
				// With animation 15, each slot that finishes shakes the screen.
				if (config[1] == 15) {
          startWorldShake();
				}
			}
		}
		if (spawned == -1) {
			if (slots[0][0] == 0) {
				stopStage();
			}
			return;
    }
    // The scan includes rows not yet spawned; their flag is still zero from clearTables.
    int j = 0;
    for (; j < config[5]; j++) {
        if (slots[j][0] != 0) break;
    }
    if (j >= config[5]) {
        spawned = -1;
        updateUnits();
    }
	}

	private void drawSpawned(Graphics g) {
		for (int i = 0; i < spawned; i++) {
			if (slots[i][0] == 1) {
				EngineContext.get(
            config[0]).drawFrame(g,
						slots[i][2] >> 10, slots[i][3] >> 10,
						config[1], slots[i][9], 0);
			}
		}
	}

	public void setMarkersVisible(boolean flag) {
		showMarkers = flag;
	}

	public void setOverlayVisible(boolean flag) {
    showOverlay = flag;
	}

	/**
	 * Mode 101 starts with a single launcher in slot 0. It uses resource 107, starts 10 pixels
	 * right of the hero and rises 50 pixels per tick. In this mode column 9 holds an animation
	 * index, not a frame.
	 */
	private void initMarkers() {
		config[5] = spots.length;
		spawned = 0;
    config[0] = 107;
		config[1] = 8;
		slots[0][0] = 1;
		slots[0][2] = hero.posX + 10240;
		slots[0][3] = hero.posY;
		slots[0][9] = 4;
		slots[0][10] = 7;
		slots[0][7] = -51200;
  }

	/**
	 * Runs in two stages. While slot 0 rises, it moves and switches to animation 7. Once it is
	 * above the top edge it is retired, and 23 markers drop toward the spots.
	 */
	private void updateMarkers() {
		int[][] slots = this.slots;
		if (slots[0][0] == 1) {
			if (slots[0][3] < 0) {
				slots[0][0] = 0;
				for (int i = 1; i < spots.length + 1; i++) {
					this.slots[i][0] = 1;
					if (hero.posX > 90112) {
						// If the hero is right of 88 pixels, markers land on the spots themselves;
						// the other branch shifts them 88 pixels right and 69 down.
						this.slots[i][2] = spots[i - 1][0] + 0 << 10;
						// The start height is the landing height, minus 88 pixels, minus a random
						// multiple of 15, so the markers arrive on different ticks. Example: spot
						// y 104 lands at 124 pixels and starts at 36 minus 15k.
						this.slots[i][3] = -GraphicsUtil.randomInt(24, true) * 15 - 88
										+ spots[i - 1][1] + 20 << 10;
					} else {
						this.slots[i][2] = spots[i - 1][0] + 0 + 88 << 10;
						this.slots[i][3] = -GraphicsUtil.randomInt(24, true) * 15 - 88
										+ spots[i - 1][1]
										+ 20 + 69 << 10;
					}
					this.slots[i][9] = 8;
					this.slots[i][10] = 10;
					// Each marker falls 40 pixels per tick and steps through animations 8 to 10.
					this.slots[i][7] = 40960;
					spawned++;
				}
				return;
			}
			slots[0][3] += slots[0][7];
			// After its first rising tick, the launcher holds animation 7.
			if (this.slots[0][9] <= this.slots[0][10]) {
				this.slots[0][9] = this.slots[0][10];
			}
			return;
		}
    for (int i = 1; i < spots.length + 1; i++) {
        if (slots[i][0] == 1) {
            if (hero.posX > 90112) {
			// A marker falls until it reaches its landing height, is clamped there, and then steps
			// its animation once per tick. When it reaches animation 10 it is retired.
			if (slots[i][3] < spots[i - 1][1] + 20 << 10) {
                slots[i][3] += slots[i][7];
            }
			if (slots[i][3] >= spots[i - 1][1] + 20
							<< 10) {
                slots[i][3] = spots[i - 1][1] + 20
                        << 10;
                slots[i][9]++;
				if (slots[i][9] >= slots[i][10]) {
					slots[i][9] = slots[i][10];
                    slots[i][0] = 0;
                }
            }
            }
            else {
			// On this side, movement continues while the marker is above the 88-offset line, but
			// the clamp fires at the 69-offset line, so a marker stops at the 69 line.
			if (slots[i][3] < spots[i - 1][1]
							+ 20 + 88 << 10) {
                    slots[i][3] += slots[i][7];
                    }
			if (slots[i][3] >= spots[i - 1][1]
							+ 20
							+ 69 << 10) {
                slots[i][3] = spots[i - 1][1]
							+ 20
							+ 69 << 10;
                slots[i][9]++;
				if (slots[i][9] >= slots[i][10]) {
					slots[i][9] = slots[i][10];
                    slots[i][0] = 0;
                }
            }
            }
        }
    }

    // When rows 0 to 23 are all idle, the result is applied and the persistent markers for the
    // side used are switched on. paintOverlayMarkers keeps drawing them after the effect ends.
    if (spawned != -1) {
        int j = 0;
		for (; j < spots.length + 1; j++) {
            if (slots[j][0] != 0)
                break;
        }
		if (j >= spots.length + 1) {
            spawned = -1;
            updateUnits();
        if (hero.posX > 90112) {
            setMarkersVisible(true);
            return;
        }
        setOverlayVisible(true);
    }
		return;
    }
		// After the result is applied, the effect ends once row 22 is inactive.
		if (slots[spots.length - 1][0] == 0) {
        stopStage();
    }
	}

	/**
	 * While the launcher is live, only the launcher is drawn. Otherwise rows 1 to 23 are drawn,
	 * with column 9 as the animation, until spawned becomes -1.
	 */
	private void drawMarkers(Graphics g) {
		if (slots[0][0] == 1) {
			EngineContext.get(config[0]).drawFrame(g,slots[0][2] >> 10,
					slots[0][3] >> 10,slots[0][9], 0, 0);
			return;
		}
		for (int i = 1; i < spots.length + 1; i++) {
			if (spawned != -1) {
				EngineContext.get(config[0]).drawFrame(g,
						slots[i][2] >> 10, slots[i][3] >> 10,
								slots[i][9], 0, 0);
			}
		}
	}

	/**
	 * The caller invokes this outside the effect cycle. It draws animation 10 of resource 107 at
	 * each spot; both flags may be on, and each draws its own set. Only the two setters change the
	 * flags.
	 */
	public void paintOverlayMarkers(Graphics g) {
		if (showMarkers) {
			for (int i = 0; i < spots.length; i++) {
        EngineContext.get(107).drawFrame(g,
					spots[i][0] + 0,
					spots[i][1] + 20,
					10, 0, 0);
			}
		}
		if (showOverlay) {
			for (int i = 0; i < spots.length; i++) {
      EngineContext.get(107).drawFrame(g, spots[i][0]
                + 0 + 88,
                spots[i][1]
					+ 20 + 69,
					10, 0, 0);
        }
			return;
		}
  }

	/**
	 * 重置粒子池和相关标记
	 */
	private void resetPool() {
    // Clears the phase flags and the counters before zeroing the rows of the three groups.
    for (int i = 0; i < phases.length; i++) {
        phases[i] = false;
    }
    spawnCursor = 0;
		spawned = 0;
		for (int i = 0; i < pool.length; i++) {
			for (int j = 0; j < pool[i].length; j++) {
				for (int k = 0; k < pool[i][k].length; k++) {
					pool[i][j][k] = 0;
				}
			}
		}
	}

	/**
	 * Mode 102 uses three pool groups. Ten shards fly in toward an anchor, one piece sits at the
	 * anchor, and one projectile leaves it along 150 degrees. The anchor is chosen by whether the
	 * hero is right of 88 pixels.
	 */
	private void initBurst() {
		resetPool();
		if (hero.posX > 90112) {
			config[6] = 132;
			config[7] = 156;
		} else {
			config[6] = 44;
			config[7] = 52;
		}
		config[0] = 107;
		config[1] = 3;
		counts[0] = 10;
    for (int i = 0; i < counts[0]; i++) {
        // Shards alternate between 60 and 210 degrees, and each pair sits 30 pixels further out:
        // rows 0 and 1 at 30 pixels, rows 2 and 3 at 60, and so on up to 150.
        int vx = (i % 2 > 0) ? 60 : 210;
        int px = (30 * (i / 2 + 1) << 10) * GraphicsUtil.cosDeg(vx) / 1024;
        int py = (30 * (i / 2 + 1) << 10) * GraphicsUtil.sinDeg(vx) / 1024;
        pool[0][i][0] = 1;
			pool[0][i][2] = px + (config[6] << 10);
			pool[0][i][3] = -py + (config[7] << 10);
			// Life grows with distance, 4 ticks per 30 pixels, so every shard moves back toward
			// the anchor at about 7.5 pixels per tick, for one move fewer than its life.
			pool[0][i][1] = 4 * (i / 2 + 1);
			pool[0][i][5] = -px / pool[0][i][1];
			pool[0][i][7] = py / pool[0][i][1];
			pool[0][i][9] = 0;
		}
		counts[1] = 1;
    for (int i = 0; i < counts[1]; i++) {
      pool[1][i][0] = 1;
			pool[1][i][2] = config[6] << 10;
			pool[1][i][3] = config[7] << 10;
			pool[1][i][5] = 0;
			pool[1][i][7] = 0;
			pool[1][i][9] = 0;
		}
		counts[2] = 1;
    for (int i = 0; i < counts[2]; i++) {
        // 212992 is 208 pixels in fixed point. The projectile covers it in steps of one fifth, and
        // the direction is mirrored when the hero is on the left.
        int px = 212992 * GraphicsUtil.cosDeg(150) / 1024;
        int py = 212992 * GraphicsUtil.sinDeg(150) / 1024;
        pool[2][i][0] = 1;
			pool[2][i][1] = 5;
			pool[2][i][2] = config[6] << 10;
			pool[2][i][3] = config[7] << 10;
			if (hero.posX > 90112) {
				pool[2][i][5] = px / pool[2][i][1];
				pool[2][i][7] = -py / pool[2][i][1];
      } else {
				pool[2][i][5] = -px / pool[2][i][1];
				pool[2][i][7] = py / pool[2][i][1];
      }
			pool[2][i][9] = 0;
    }
	  // Only the shard group starts visible.
	  phases[0] = true;
  }

  private void updateBurst() {
    // Shard 0 has the shortest life and ends first, which shows the anchor piece. The last shard
    // lives longest; when it ends, the anchor piece is hidden and the projectile group is shown.
    if (phases[0] == true) {
        for (int i = 0; i < counts[0]; i++) {
            if (pool[0][i][0] == 1) {
                if (--pool[0][i][1] > 0) {
                    pool[0][i][2] += pool[0][i][5];
                    pool[0][i][3] += pool[0][i][7];
                } else {
                    pool[0][i][0] = 0;
                    if (i == 0) {
                        phases[1] = true;
                    }
					if (i == counts[0] - 1) {
                        phases[1] = false;
                        phases[2] = true;
                    }
                }
            }
        }
        int j = 0;
		for (; j < counts[0]; j++) {
            if (pool[0][j][0] > 0)
                break;
        }
		if (j >= counts[0]) {
            phases[0] = false;
        }
    }
    // When the projectile ends, the result is applied, and a following tick stops the effect.
    if (phases[2] == true) {
        for (int i = 0; i < counts[2]; i++) {
            if (pool[2][i][0] == 1) {
                if (--pool[2][i][1] > 0) {
                    pool[2][i][2] += pool[2][i][5];
                    pool[2][i][3] += pool[2][i][7];
                } else {
                    pool[2][i][0] = 0;
                }
            }
        }
        if (spawned != -1) {
            int j = 0;
			for (; j < counts[2]; j++) {
                if (pool[2][j][0] != 0)
                    break;
            }
			if (j >= counts[2]) {
                spawned = -1;
                updateUnits();
            }
		return;
        }
		stopStage();
		return;
    }
  }

  /**
   * Draws each group only while its phase flag is set. When the hero is left of 88 pixels, both
   * top bits are set in the animation argument.
   */
  private void drawBurst(Graphics g) {
    for (int i = 0; i < pool.length; i++) {
        if (phases[i] == true) {
            for (int j = 0; j < counts[i]; j++) {
                if (pool[i][j][0] > 0) {
                    EngineContext ctx = EngineContext.get(
                            config[0]);
                    int px = pool[i][j][2] >> 10;
                    int py = pool[i][j][3] >> 10;
          if (hero.posX > 90112) {
              ctx.drawFrame(g, px, py, config[1], pool[i][j][9], 0);
          } else {
              // 高位标志表示镜像绘制
              ctx.drawFrame(g, px, py, config[1] | 0x80000000 | 0x40000000, pool[i][j][9], 0);
                    }
                }
            }
        }
    }
  }

	/**
	 * Mode 103: 100 sparks placed at random near the anchor. All start inactive, with life 25,
	 * animation 13 and a random starting frame.
	 */
	private void initSparks() {
		resetPool();
		if (hero.posX > 90112) {
			config[6] = 132;
			config[7] = 156;
		} else {
			config[6] = 44;
			config[7] = 52;
		}
    config[0] = 107;
    config[1] = 13;
    counts[0] = 100;
    for (int i = 0; i < counts[0]; i++) {
        pool[0][i][0] = 0;
		pool[0][i][2] = config[6] + GraphicsUtil.randomInt(60, false) << 10;
		pool[0][i][3] = config[7] + GraphicsUtil.randomInt(30, false) << 10;
		pool[0][i][1] = 25;
		pool[0][i][5] = 0;
		pool[0][i][7] = 0;
        pool[0][i][13] = 13;
        pool[0][i][10] = EngineContext.get(config[0])
                .getFrameCount(pool[0][i][13]);
		pool[0][i][9] = GraphicsUtil.randomInt(pool[0][i][10],
                true);
    }
	  phases[0] = true;
  }

	private void updateSparks() {
    for (int i = 0; i < counts[0]; i++) {
        // The front advances 10 rows per tick, so sparks join in batches of ten. Every row below
        // the front is marked active each tick, and a row whose life is spent goes back to
        // inactive within the same pass.
        if (i - spawnCursor < counts[0] / 10) {
            pool[0][i][0] = 1;
        }
        if (pool[0][i][0] == 1) {
			if (--pool[0][i][1] > 0) {
				// With three ticks of life left, a spark gets a velocity that covers 208 pixels
				// along 150 degrees in three steps, mirrored by side.
				if (pool[0][i][1] == 3) {
					if (hero.posX > 90112) {
						pool[0][i][5] = 212992 * GraphicsUtil.cosDeg(150) / 1024 / 3;
						pool[0][i][7] = -(212992 * GraphicsUtil.sinDeg(150) / 1024) / 3;
          } else {
						pool[0][i][5] = -(212992 * GraphicsUtil.cosDeg(150) / 1024) / 3;
						pool[0][i][7] = 212992 * GraphicsUtil.sinDeg(150) / 1024 / 3;
          }
        }
				pool[0][i][2] += pool[0][i][5];
				pool[0][i][3] += pool[0][i][7];
				// The frame wraps back to 0 after the last frame.
				if (++pool[0][i][9] >= pool[0][i][10]) {
					pool[0][i][9] = 0;
        }
      } else {
          pool[0][i][0] = 0;
        }
    }
    }
		if (spawnCursor < counts[0]) {
      spawnCursor += counts[0] / 10;
    }
		if (spawned != -1) {
      int i = 0;
			for (; i < counts[0]; i++) {
          if (pool[0][i][0] != 0)
              break;
      }
			if (i >= counts[0]) {
          spawned = -1;
          updateUnits();
      }
      return;
    }
		stopStage();
  }

  private void drawSparks(Graphics g) {
    for (int i = 0; i < pool.length; i++) {
		if (phases[i] == true) {
        for (int j = 0; j < counts[i]; j++) {
			if (pool[i][j][0] > 0) {
          EngineContext ctx = EngineContext.get(
                config[0]);
				int px = pool[i][j][2] >> 10;
				int py = pool[i][j][3] >> 10;
				if (hero.posX > 90112) {
					ctx.drawFrame(g, px, py, pool[i][j][13],
							pool[i][j][9], 0);
          } else {
					ctx.drawFrame(g, px, py, pool[i][j][13]
							| 0x80000000 | 0x40000000, pool[i][j][9], 0);
                        }
                    }
                }
            }
    }
  }

	/**
	 * 60 particles per non-null unit. With 300 rows, that allows at most five units. Particle i
	 * belongs to the (i / 60)th non-null unit.
	 */
	private void initScatter() {
    config[5] = 0;
    for (int i = 0; i < units.length; i++) {
		if (units[i] != null) {
          config[5] += 60;
      }
    }
		spawned = 0;
		config[0] = attrs[7];
		config[1] = attrs[8];
		activeCount = 0;
		GraphicsUtil.reseedRandom();
		int u = -1;
		for (int i = 0; i < config[5]; i++) {
			if (i % 60 == 0) {
				// Moves u to the next present unit whenever a new block of 60 particles begins.
				do { u++; } while (units[u] == null);
			}
			particles[i][0] = 1;
			particles[i][1] = 0;
			particles[i][2] = units[u].posX + (GraphicsUtil.randomInt(12, false) << 10);
			// Particles start 60 pixels above the unit, with a random horizontal spread.
			particles[i][3] = units[u].posY - (60 << 10);
			particles[i][4] = 0;
			// Each particle gets a random upward speed, a gravity of one pixel per tick in column
			// 8, and a random lifetime in column 11.
			particles[i][7] = -(GraphicsUtil.randomInt(6, true) << 10);
			particles[i][8] = 1024;
			particles[i][9] = 0;
			particles[i][11] = GraphicsUtil.randomInt(15, true);
			activeCount++;
    }
		// config[5] is cleared after use; the scatter update and draw loops use activeCount
		// instead.
		config[5] = 0;
  }

  private void updateScatter() {
    for (int i = 0; i < activeCount; i++) {
		if (particles[i][0] == 1) {
			if (--particles[i][11] <= 0) {
          particles[i][0] = 0;
      }
			// Example: an upward speed of 4 pixels per tick becomes 3, 2, 1 and 0, after which the
			// particle falls faster each tick.
			particles[i][7] += particles[i][8];
			particles[i][2] += particles[i][5];
			particles[i][3] += particles[i][7];
    }
    }
		if (spawned != -1) {
      int i = 0;
			for (; i < activeCount; i++) {
          if (particles[i][0] != 0)
              break;
      }
			if (i >= activeCount) {
          spawned = -1;
          updateUnits();
      }
      return;
    }
		// After the result has been applied, ending depends only on particle 0.
		if (particles[0][0] == 0) {
      stopStage();
    }
  }

  /**
   * Each draw picks a random animation from frameSet, so the particles flicker. config[13] is
   * passed as the last draw argument.
   */
  private void drawScatter(Graphics g) {
		for (int i = 0; i < activeCount; i++) {
			if (particles[i][0] == 1) {
        EngineContext.get(config[0]).drawFrame(g,particles[i][2] >> 10,
					particles[i][3] >> 10,
					frameSet[GraphicsUtil.randomInt(frameSet.length, true)], particles[i][9],
					config[13]);
      }
    }
  }

	/**
	 * Mode 105: 100 particles on a 10-pixel grid that starts at (44,104) pixels, all inactive.
	 */
	private void initLine() {
		config[5] = 100;
		spawned = 0;
		cursor = 0;
		activeCount = 0;
		GraphicsUtil.reseedRandom();
		for (int i = 0; i < config[5]; i++) {
			particles[i][0] = 0;
			particles[i][2] = 44 + 10 * GraphicsUtil.randomInt(10, false) << 10;
			particles[i][3] = 104 + 10 * GraphicsUtil.randomInt(5, false) << 10;
			particles[i][12] = attrs[7];
			particles[i][13] = attrs[8];
		}
	}

	private void updateLine() {
		// sin 45 scaled by 1024 turns 208 pixels into about 147 pixels, in fixed point.
		int px = 212992 * GraphicsUtil.sinDeg(45) / 1024;
		// Five more particles join each tick.
		activeCount += 5;
		if (activeCount > config[5]) {
			activeCount = config[5];
    }
		for (int i = cursor; i < activeCount; i++) {
			if (particles[i][0] != 1) {
        particles[i][0] = 1;
			particles[i][1] = 5;
			// On joining, a particle is pushed that distance up and to the right, then given 5
			// ticks of life to travel back along the diagonal.
			particles[i][2] += px;
			particles[i][3] -= px;
			particles[i][5] = -px / particles[i][1];
			particles[i][7] = px / particles[i][1];
			particles[i][9] = 0;
			particles[i][10] = EngineContext.get(particles[i][12]).getFrameCount(
					particles[i][13]);
      }
    }
		for (int i = cursor; i < activeCount; i++) {
			if (particles[i][0] == 1) {
				if (--particles[i][1] > 0) {
					particles[i][2] += particles[i][5];
					particles[i][3] += particles[i][7];
					particles[i][9]++;
          if (particles[i][9] >= particles[i][10]) {
             particles[i][9] = 0;
          }
        }
				else if (particles[i][13] != 2){
					// When the travel ends, the particle switches to animation 2 and lives for
					// that animation's frame count. After that it is retired and cursor moves past
					// it.
					particles[i][5] = 0;
					particles[i][7] = 0;
					particles[i][13] = 2;
					particles[i][9] = 0;
					particles[i][1] = EngineContext.get(particles[i][12])
              .getFrameCount(particles[i][13]);
					particles[i][10] = EngineContext.get(
							particles[i][12]).getFrameCount(particles[i][13]);
        }
        else {
            particles[i][0] = 0;
          // cursor counts retired particles and is where both loops start, so particles are
          // expected to retire in index order.
          cursor++;
        }
      }
    }
		if (spawned != -1) {
      int i = 0;
			for (; i < config[5]; i++) {
          if (particles[i][0] != 0)
              break;
      }
			if (i >= config[5]) {
          spawned = -1;
          updateUnits();
      }
      return;
    }
		stopStage();
  }

	private void drawLine(Graphics g) {
		for (int i = 0; i < activeCount; i++) {
			if (particles[i][0] == 1) {
        EngineContext.get(
            particles[i][12]).drawFrame(g, particles[i][2] >> 10,
					particles[i][3] >> 10, particles[i][13],
					particles[i][9], config[13]);
      }
    }
  }

	/**
	 * Mode 106: nine particles on a diagonal at x = 29 + 12i and y = 156 - 8i pixels, each with
	 * frame 1 preset.
	 */
	private void initRing() {
		resetPool();
		config[5] = 9;
		spawned = 0;
		cursor = 0;
		activeCount = 0;
		GraphicsUtil.reseedRandom();
		for (int i = 0; i < config[5]; i++) {
			particles[i][0] = 0;
			particles[i][2] = 29 + 12 * i << 10;
			particles[i][3] = 156 - 8 * i << 10;
			particles[i][12] = attrs[7];
			particles[i][13] = attrs[8];
			particles[i][9] = 1;
			particles[i][10] = EngineContext.get(particles[i][12]).getFrameCount(
					particles[i][13]);
		}
		phases[0] = true;
	}

	private void updateRing() {
		// Stage 0 reveals one particle per tick. On the tick after the ninth is revealed, stage 1
		// begins with a count of zero.
		if (phases[0]) {
			if (++activeCount > config[5]) {
				activeCount = config[5];
			}
			if (particles[activeCount - 1][0] == 1) {
				phases[0] = false;
				phases[1] = true;
				activeCount = 0;
			}
			for (int i = 0; i < activeCount; i++) {
				if (particles[i][0] != 1) {
					particles[i][0] = 1;
				}
			}
		}
		// Stage 1 adds one particle per tick to those that animate. Each holds on its last frame,
		// and the stage ends once particle activeCount-1 is on its last frame.
		if (phases[1]) {
			if (++activeCount > config[5]) {
				activeCount = config[5];
			}
			if (particles[activeCount - 1][9] == particles[activeCount - 1][10] - 1) {
				phases[1] = false;
				phases[2] = true;
			}
			for (int i = 0; i < activeCount; i++) {
				if (++particles[i][9] >= particles[i][10]) {
					particles[i][9] = particles[i][10] - 1;
				}
			}
		}
		// Stage 2 applies the result on its first tick and stops the effect on the next.
		if (phases[2]) {
			if (spawned != -1) {
				spawned = -1;
				updateUnits();
			} else {
				stopStage();
			}
		}
	}

	/**
	 * Draws from the highest index down, so lower indices end up on top.
	 */
	private void drawRing(Graphics g) {
		for (int i = config[5]; i >= 0; i--) {
			if (particles[i][0] == 1) {
				EngineContext.get(particles[i][12]).drawFrame(g,
						particles[i][2] >> 10, particles[i][3] >> 10,
						particles[i][13], particles[i][9], 0);
			}
		}
	}

	/**
	 * Mode 107: six particles in a column at x 180 pixels and y = 200 - 40i. Each moves 104 pixels
	 * along 150 degrees over its 20 ticks of life, with y negated because screen y grows downward.
	 */
	private void initTrail() {
		config[5] = 6;
		spawned = 0;
		cursor = 0;
		activeCount = 0;
		int px = 106496 * GraphicsUtil.cosDeg(150) / 1024;
		int py = 106496 * GraphicsUtil.sinDeg(150) / 1024;
		for (int i = 0; i < config[5]; i++) {
			particles[i][0] = 1;
			particles[i][2] = 184320;
			particles[i][3] = 200 - 40 * i << 10;
			particles[i][1] = 20;
			particles[i][5] = px / particles[i][1];
			particles[i][7] = -py / particles[i][1];
			particles[i][12] = attrs[7];
			particles[i][13] = attrs[8];
			particles[i][9] = 0;
			particles[i][10] = EngineContext.get(particles[i][12]).getFrameCount(
					particles[i][13]);
    }
  }

	private void updateTrail() {
		for (int i = 0; i < config[5]; i++) {
			if (particles[i][0] != 0) {
				if (--particles[i][1] > 0) {
					if (++particles[i][9] >= particles[i][10]) {
						particles[i][9] = 0;
          }
					particles[i][2] += particles[i][5];
					particles[i][3] += particles[i][7];
        }
        else {
            particles[i][0] = 0;
        }
        }
        }
		if (spawned != -1) {
        int i = 0;
			for (; i < config[5]; i++) {
            if (particles[i][0] != 0)
                break;
        }
			if (i >= config[5]) {
            spawned = -1;
            updateUnits();
        }
        return;
        }
		stopStage();
        }

	private void drawTrail(Graphics g) {
		for (int i = config[5]; i >= 0; i--) {
			if (particles[i][0] == 1) {
        EngineContext.get(
            particles[i][12]).drawFrame(g, particles[i][2] >> 10,
					particles[i][3] >> 10, particles[i][13],
					particles[i][9], 0);
      }
    }
  }

	/**
	 * Mode 108: the centre and all orbiters live 50 ticks. The centre starts at (116,68) or
	 * (58,34) pixels depending on the hero's side, and drifts 88·cos150 pixels in x and 104·sin150
	 * in y over its life.
	 */
	private void initOrbit() {
		config[5] = 12;
		spawned = 0;
		cursor = 0;
		activeCount = 0;
		int px = 90112 * GraphicsUtil.cosDeg(150) / 1024;
		int py = 106496 * GraphicsUtil.sinDeg(150) / 1024;
		// 最后一个元素为中心点，其余围绕其旋转
		particles[config[5]][0] = 1;
		particles[config[5]][12] = attrs[7];
		particles[config[5]][13] = attrs[8];
		particles[config[5]][1] = 50;
		if (hero.posX > 90112) {
			particles[config[5]][2] = 118784;
			particles[config[5]][3] = 69632;
			particles[config[5]][5] = px / particles[config[5]][1];
			particles[config[5]][7] = -py / particles[config[5]][1];
    } else {
			particles[config[5]][2] = 59392;
			particles[config[5]][3] = 34816;
			particles[config[5]][5] = -px / particles[config[5]][1];
			particles[config[5]][7] = py / particles[config[5]][1];
    }
		particles[config[5]][9] = 0;
		particles[config[5]][10] = EngineContext.get(particles[config[5]][12])
          .getFrameCount(particles[config[5]][13]);
    for (int i = 0; i < config[5]; i++) {
			// Each orbiter starts at its table angle and radius. y uses minus sine, so positive
			// angles point up on screen.
			particles[i][11] = angles[i];
        particles[i][0] = 1;
			particles[i][2] = particles[config[5]][2] + (radii[i] << 10)
                * GraphicsUtil.cosDeg(particles[i][11]) / 1024;
			particles[i][3] = particles[config[5]][3] + (radii[i] << 10)
                * -GraphicsUtil.sinDeg(particles[i][11]) / 1024;
			particles[i][1] = 50;
			particles[i][12] = attrs[7];
			particles[i][13] = attrs[8];
			particles[i][9] = 0;
			particles[i][10] = EngineContext.get(particles[i][12]).getFrameCount(
					particles[i][13]);
        }
  }

  private void updateOrbit() {
    // Runs from the centre row down, so the centre moves before the orbiters are placed relative
    // to it in the same tick.
    for (int i = config[5]; i >= 0; i--) {
			if (particles[i][0] != 0) {
				if (--particles[i][1] > 0) {
					if (++particles[i][9] >= particles[i][10]) {
						particles[i][9] = 0;
          }
					if (i == config[5]) {
						particles[i][2] += particles[i][5];
						particles[i][3] += particles[i][7];
          }
          else {
	    // The angle falls by the orbiter's speed and wraps at zero: for example, 0 - 30 gives -30,
	    // which becomes 330.
	    particles[i][11] -= speeds[i];
              if (particles[i][11] <= 0) {
		particles[i][11] += 360;
                }
			particles[i][2] = particles[config[5]][2]
                      + (radii[i] << 10)
                      * GraphicsUtil.cosDeg(particles[i][11]) / 1024;
			particles[i][3] = particles[config[5]][3]
                      + (radii[i] << 10)
                      * -GraphicsUtil.sinDeg(particles[i][11]) / 1024;
                    }
        }
        else {
		particles[i][0] = 0;
        }
        }
        }
    if (spawned != -1) {
      int i = 0;
			// The completion scan covers the orbiters only; the centre row lies outside it.
			for (; i < config[5]; i++) {
            if (particles[i][0] != 0)
                break;
            }
			if (i >= config[5]) {
                spawned = -1;
                updateUnits();
                }
            return;
            }
    stopStage();
        }

  /**
   * The centre row is not drawn.
   */
  private void drawOrbit(Graphics g) {
    for (int i = 0; i < config[5]; i++) {
        if (particles[i][0] == 1) {
            EngineContext.get(particles[i][12]).drawFrame(g,
					particles[i][2] >> 10, particles[i][3] >> 10,
					particles[i][13], particles[i][9], 0);
        }
    }
  }

	/**
	 * Mode 109: a centre in row 24 starts at (145,136) pixels. There are 24 particles in four
	 * groups of six: group g starts at angle 90g on a 60-pixel ring, and each member sits 40
	 * pixels higher than the one before it.
	 */
	private void initSpiral() {
		config[5] = 24;
		spawned = 0;
		cursor = 0;
		activeCount = 0;
		int px = 90112 * GraphicsUtil.cosDeg(150) / 1024;
		int py = 70656 * GraphicsUtil.sinDeg(150) / 1024;
		particles[config[5]][0] = 1;
		particles[config[5]][12] = attrs[7];
		particles[config[5]][13] = attrs[8];
		particles[config[5]][2] = 148480;
		particles[config[5]][3] = 139264;
		particles[config[5]][1] = 40;
		particles[config[5]][5] = px / particles[config[5]][1];
		particles[config[5]][7] = -py / particles[config[5]][1];
		particles[config[5]][9] = 0;
		particles[config[5]][10] = EngineContext.get(particles[config[5]][12])
          .getFrameCount(particles[config[5]][13]);
    for (int i = 0; i < config[5]; i++) {
			// i/6 picks the group and i%6 the height step. Example: i = 8 is in group 1 at 90
			// degrees and sits 80 pixels higher.
			particles[i][11] = quadrantAngles[i / 6];
        particles[i][0] = 1;
			particles[i][2] = particles[config[5]][2] + (orbitRadii[i / 6] << 10)
                * GraphicsUtil.cosDeg(particles[i][11]) / 1024;
			particles[i][3] = particles[config[5]][3] - (40 * (i % 6) << 10)
                + (orbitRadii[i / 6] << 10) * -GraphicsUtil.sinDeg(particles[i][11])
                    / 1024;
			particles[i][1] = 40;
			particles[i][12] = attrs[7];
			particles[i][13] = attrs[8];
			particles[i][9] = 0;
			particles[i][10] = EngineContext.get(particles[i][12]).getFrameCount(
					particles[i][13]);
        }
  }

  private void updateSpiral() {
    for (int i = config[5]; i >= 0; i--) {
			if (particles[i][0] != 0) {
				if (--particles[i][1] > 0) {
					if (++particles[i][9] >= particles[i][10]) {
						particles[i][9] = 0;
          }
					if (i == config[5]) {
						particles[i][2] += particles[i][5];
						particles[i][3] += particles[i][7];
          }
          else {
	    // The angle grows by 20 degrees per tick and wraps at 360.
	    particles[i][11] += stepAngles[i / 6];
              if (particles[i][11] >= 360) {
		particles[i][11] -= 360;
                }
			particles[i][2] = particles[config[5]][2]
                      + (orbitRadii[i / 6] << 10)
                      * GraphicsUtil.cosDeg(particles[i][11]) / 1024;
			particles[i][3] = particles[config[5]][3]
                        - (40 * (i % 6) << 10)
                      + (orbitRadii[i / 6] << 10)
                      * -GraphicsUtil.sinDeg(particles[i][11]) / 1024;
                    }
        }
        else {
		particles[i][0] = 0;
        }
        }
        }
    if (spawned != -1) {
      int i = 0;
			for (; i < config[5]; i++) {
            if (particles[i][0] != 0)
                break;
            }
			if (i >= config[5]) {
                spawned = -1;
                updateUnits();
                }
            return;
            }
    stopStage();
        }

  private void drawSpiral(Graphics g) {
    for (int i = 0; i < config[5]; i++) {
        if (particles[i][0] == 1) {
            EngineContext.get(particles[i][12]).drawFrame(g,
					particles[i][2] >> 10, particles[i][3] >> 10,
					particles[i][13], particles[i][9], 0);
        }
    }
  }

	/**
	 * Mode 110: 100 particles on a grid with 11-pixel columns and 10-pixel rows, placed according
	 * to the hero's side. Each starts on a random frame.
	 */
	private void initBlast() {
		config[5] = 100;
		spawned = 0;
		cursor = 0;
		activeCount = 0;
		GraphicsUtil.reseedRandom();
		for (int i = 0; i < config[5]; i++) {
			particles[i][0] = 0;
      if (hero.posX > 90112) {
				particles[i][2] = (4 + GraphicsUtil.randomInt(6, false)) * 11 << 10;
				particles[i][3] = (9 + GraphicsUtil.randomInt(3, false)) * 10 << 10;
			} else {
				particles[i][2] = (11 + GraphicsUtil.randomInt(6, false)) * 11 << 10;
				particles[i][3] = (14 + GraphicsUtil.randomInt(3, false)) * 10 << 10;
    }
			particles[i][12] = attrs[7];
			particles[i][13] = attrs[8];
			particles[i][10] = EngineContext.get(particles[i][12])
              .getFrameCount(particles[i][13]);
			particles[i][9] = GraphicsUtil.randomInt(particles[i][10],
              true);
    }
    }

  private void updateBlast() {
		// Six more rows enter the window each tick. A row in the window becomes active while
		// frames remain and retires after its last frame, so each plays once, from its random
		// start to the end.
		cursor += 6;
		if (cursor >= config[5]) {
      cursor = config[5];
    }
		for (int i = 0; i < cursor; i++) {
			if (particles[i][0] > 0) {
				if (++particles[i][9] >= particles[i][10]) {
          particles[i][0] = 0;
      }
      }
      else {
				// A retired row keeps its frame equal to the count, so it is never activated
				// again.
				if (particles[i][9] < particles[i][10]) {
            particles[i][0] = 1;
        }
        }
		}
		if (spawned != -1) {
		int i = 0;
			for (; i < config[5]; i++) {
            if (particles[i][0] != 0)
            break;
        }
			if (i >= config[5]) {
        spawned = -1;
                updateUnits();
        }
            return;
		}
		stopStage();
	}

  private void drawBlast(Graphics g) {
    for (int i = 0; i < config[5]; i++) {
        if (particles[i][0] == 1) {
            EngineContext.get(particles[i][12]).drawFrame(g,
					particles[i][2] >> 10, particles[i][3] >> 10,
					particles[i][13], particles[i][9], 0);
        }
    }
  }

  /**
   * Mode 112: 60 particles on a 10-pixel grid that starts at (50,160) pixels.
   */
  private void initSplash() {
    config[5] = 60;
		spawned = 0;
		cursor = 0;
		activeCount = 0;
		GraphicsUtil.reseedRandom();
    for (int i = 0; i < config[5]; i++) {
			particles[i][0] = 0;
			particles[i][2] = 50 + 10 * GraphicsUtil.randomInt(10, false) << 10;
			particles[i][3] = 160 + 10 * GraphicsUtil.randomInt(5, false) << 10;
			particles[i][12] = attrs[7];
			particles[i][13] = attrs[8];
    }
  }

  private void updateSplash() {
		// Uses the same 147-pixel distance as mode 105, but only vertically. Each particle is
		// lifted by it and falls back over its 5 ticks of life, then plays animation 4 once before
		// it retires.
		int py = 212992 * GraphicsUtil.sinDeg(45) / 1024;
		// Three particles join per tick.
		activeCount += 3;
		if (activeCount > config[5]) {
      activeCount = config[5];
    }
		for (int i = cursor; i < activeCount; i++) {
			if (particles[i][0] != 1) {
        particles[i][0] = 1;
			particles[i][1] = 5;
			particles[i][3] -= py;
			particles[i][7] = py / particles[i][1];
			particles[i][9] = 0;
			particles[i][10] = EngineContext.get(
                  particles[i][12]).getFrameCount(particles[i][13]);
      }
    }
		for (int i = cursor; i < activeCount; i++) {
			if (particles[i][0] == 1) {
				if (--particles[i][1] > 0) {
					particles[i][3] += particles[i][7];
					particles[i][9]++;
					if (particles[i][9] >= particles[i][10]) {
             particles[i][9] = 0;
          }
        }
				else if(particles[i][13] != 4){
					particles[i][7] = 0;
					particles[i][13] = 4;
					particles[i][9] = 0;
					particles[i][1] = EngineContext.get(particles[i][12])
                  .getFrameCount(particles[i][13]);
					particles[i][10] = EngineContext.get(
                                          particles[i][12]).getFrameCount(particles[i][13]);
        }
        else {
          particles[i][0] = 0;
          cursor++;
        }
      }
    }
		if (spawned != -1) {
	int i = 0;
			for (; i < config[5]; i++) {
          if (particles[i][0] != 0)
              break;
      }
			if (i >= config[5]) {
        spawned = -1;
        updateUnits();
      }
      return;
    }
		stopStage();
  }

  private void drawSplash(Graphics g) {
		for (int i = 0; i < activeCount; i++) {
			if (particles[i][0] == 1) {
        EngineContext.get(
                particles[i][12]).drawFrame(g, particles[i][2] >> 10,
					particles[i][3] >> 10, particles[i][13],
					particles[i][9], config[13]);
      }
    }
  }

  /**
   * Mode 5: 36 particles placed every 10 degrees on a 30-pixel ring around unit 0, plus the attrs
   * offset, each with ten ticks of life.
   */
  private void initHalo() {
		config[5] = 36;
		spawned = 0;
		cursor = 0;
		activeCount = 0;
		GraphicsUtil.reseedRandom();
		for (int i = 0; i < config[5]; i++) {
			particles[i][0] = 1;
			particles[i][11] = i * 10;
			particles[i][6] = 30;
			particles[i][2] = units[0].posX + (attrs[19] << 10) + (particles[i][6] << 10)
          * GraphicsUtil.cosDeg(particles[i][11]) / 1024;
			particles[i][3] = units[0].posY + (attrs[20] << 10) - (particles[i][6] << 10)
          * GraphicsUtil.sinDeg(particles[i][11]) / 1024;
			particles[i][1] = 10;
			particles[i][12] = attrs[7];
			particles[i][13] = attrs[8];
			particles[i][9] = 0;
    }
  }

  private void updateHalo() {
    for (int i = 0; i < config[5]; i++) {
		if (particles[i][0] > 0) {
			// The post-decrement means a life of 10 gives ten moving ticks; the eleventh tick
			// retires the particle.
			if (particles[i][1]-- > 0) {
				// The ring turns 6 degrees per tick, and the radius steps by 2 pixels: 30, 32 and
				// so on up to 40, then back down. Positions are rebuilt from unit 0's current
				// position, so the ring follows the unit.
				particles[i][11] += 6;
				if (particles[i][11] >= 360) {
              particles[i][11] -= 360;
              }
              // 半径在 30 与 40 之间往复
              if (particles[i][6] == 30) {
					particles[i][8] = 2;
              }
              if (particles[i][6] == 40) {
					particles[i][8] = -2;
              }
				particles[i][6] += particles[i][8];
				particles[i][2] = units[0].posX + (attrs[19] << 10) + (particles[i][6] << 10)
                      * GraphicsUtil.cosDeg(particles[i][11]) / 1024;
				particles[i][3] = units[0].posY + (attrs[20] << 10) - (particles[i][6] << 10)
                      * GraphicsUtil.sinDeg(particles[i][11]) / 1024;
            }
            else {
                particles[i][0] = 0;
            }
        }
    }
	if (spawned != -1) {
        int i = 0;
		for (; i < config[5]; i++) {
            if (particles[i][0] != 0)
                break;
        }
		if (i >= config[5]) {
            spawned = -1;
            updateUnits();
        }
        return;
    }
	stopStage();
  }

  private void drawHalo(Graphics g) {
	for (int i = 0; i < config[5]; i++) {
        if (particles[i][0] == 1) {
            EngineContext.get(particles[i][12]).drawFrame(g,
					particles[i][2] >> 10, particles[i][3] >> 10,
					particles[i][13], particles[i][9],
					config[13]);
        }
	}
  }

  /**
   * Mode 113: 100 particles fall straight down at random speeds, and each life is the number of
   * ticks needed to reach y 280 pixels. Example: a start at y 95 with speed 7 gives (280 - 95) ×
   * 1024 / (7 × 1024) = 26 ticks.
   */
  private void initDrift() {
	config[5] = 100;
	activeCount = 0;
	spawned = 0;
	GraphicsUtil.reseedRandom();
    for (int i = 0; i < config[5]; i++) {
	particles[i][0] = 0;
	particles[i][2] = 132 + GraphicsUtil.randomInt(50, false) << 10;
	particles[i][3] = 90 + GraphicsUtil.randomInt(10, false) << 10;
	particles[i][7] = 5 + GraphicsUtil.randomInt(5, true) << 10;
	particles[i][1] = (286720 - particles[i][3])
                / particles[i][7];
	particles[i][9] = 0;
	particles[i][12] = attrs[7];
        particles[i][13] = frameSet[GraphicsUtil.randomInt(frameSet.length,true)];
    }
    }

    private void updateDrift()
    {
	  // Eight more rows enter each tick. An inactive row with life left is activated; a retired
	  // row stays off.
	  activeCount+=8;
	  if (activeCount>config[5]) activeCount=config[5];
	  for (int i=0;i<activeCount;i++)
	  {
		if (particles[i][0]==1)
		{
			if (--particles[i][1]>0)
			{
				particles[i][3]+=particles[i][7];
			}
			else particles[i][0]=0;
		}
		else if (particles[i][1] > 0) particles[i][0]=1;
	  }
		if (spawned != -1) {
          int i = 0;
	  for (;i<activeCount; i++) {
              if (particles[i][0] != 0)
                  break;
            }
	  if (i>=activeCount) {
              spawned = -1;
              updateUnits();
            }
            return;
            }
        stopStage();
    }

  private void drawDrift(Graphics g) {
	for (int i = 0; i < activeCount; i++) {
        if (particles[i][0] == 1) {
            EngineContext.get(particles[i][12]).drawFrame(g,
					particles[i][2] >> 10, particles[i][3] >> 10,
					particles[i][13], particles[i][9],
					config[13]);
        }
      }
    }

  /**
   * Mode 114: one particle starts at (132,156) pixels and moves 208 pixels along 150 degrees over
   * six ticks of life, with y negated.
   */
  private void initGrow() {
    config[5] = 1;
	activeCount = 0;
	spawned = 0;
	config[6] = 132;
	config[7] = 156;
    for (int i = 0; i < config[5]; i++) {
	  int px = 212992 * GraphicsUtil.cosDeg(150) / 1024;
	  int py = 212992 * GraphicsUtil.sinDeg(150) / 1024;
	  particles[i][0] = 1;
	  particles[i][1] = 6;
	  particles[i][2] = config[6] << 10;
	  particles[i][3] = config[7] << 10;
	  particles[i][5] = px / particles[i][1];
	  particles[i][7] = -py / particles[i][1];
	  particles[i][9] = 0;
	  particles[i][12] = attrs[7];
	  particles[i][13] = attrs[8];
    }
    }

	private void updateGrow() {
    for (int i = 0; i < config[5]; i++) {
		if (particles[i][0] == 1) {
			if (--particles[i][1] > 0) {
				particles[i][2] += particles[i][5];
				particles[i][3] += particles[i][7];
        }
        else {
            particles[i][0] = 0;
        }
        }
        }
    if (spawned != -1) {
        int i = 0;
		for (; i < config[5]; i++) {
            if (particles[i][0] != 0)
                break;
        }
          if (i >= config[5]) {
              spawned = -1;
              updateUnits();
          }
          return;
    }
		stopStage();
}

  private void drawGrow(Graphics g) {
    for (int i = 0; i < config[5]; i++) {
        if (particles[i][0] == 1) {
            EngineContext.get(particles[i][12]).drawFrame(g,
					particles[i][2] >> 10, particles[i][3] >> 10,
					particles[i][13], particles[i][9], 0);
        }
    }
  }

	/**
	 * Mode 115: 20 particles on a 20-pixel grid placed according to the hero's side, each starting
	 * at frame 0.
	 */
	private void initCloud() {
    config[5] = 20;
		spawned = 0;
		cursor = 0;
		activeCount = 0;
		GraphicsUtil.reseedRandom();
    for (int i = 0; i < config[5]; i++) {
			particles[i][0] = 0;
      if (hero.posX > 90112) {
				particles[i][2] = 44 + GraphicsUtil.randomInt(4, false) * 20 << 10;
				particles[i][3] = 90 + GraphicsUtil.randomInt(3, false) * 20 << 10;
      }
      else {
				particles[i][2] = 121 + GraphicsUtil.randomInt(4, false) * 20 << 10;
				particles[i][3] = 140 + GraphicsUtil.randomInt(3, false) * 20 << 10;
    }
			particles[i][12] = attrs[7];
			particles[i][13] = attrs[8];
			particles[i][10] = EngineContext.get(particles[i][12])
              .getFrameCount(particles[i][13]);
			particles[i][9] = 0;
    }
    }

  private void updateCloud() {
		// Three more rows enter per tick; each then runs to its last frame and holds there.
		cursor += 3;
		if (cursor >= config[5]) {
      cursor = config[5];
    }
		for (int i = 0; i < cursor; i++) {
			if (particles[i][0] > 0) {
				if (++particles[i][9] >= particles[i][10]) {
          particles[i][9] = particles[i][10] - 1;
      }
      } else {
				if (particles[i][9] < particles[i][10]) {
            particles[i][0] = 1;
        }
        }
      }
		if (spawned != -1) {
        int i = 0;
			for (; i < config[5]; i++) {
            // Completion means every row is on its last frame.
            if (particles[i][9] < particles[i][10] - 1)
                break;
        }
        if (i >= config[5]) {
            spawned = -1;
            updateUnits();
        }
        return;
    }
    stopStage();
  }

  private void drawCloud(Graphics g) {
	for (int i = 0; i < config[5]; i++) {
        if (particles[i][0] == 1) {
            EngineContext.get(particles[i][12]).drawFrame(g,
					particles[i][2] >> 10, particles[i][3] >> 10,
					particles[i][13], particles[i][9], 0);
        }
	}
  }

  /**
   * Mode 116 has two stages. Nine particles rise 2 pixels per tick and are revealed one per tick;
   * then they are released one per tick to fly 208 pixels along 150 degrees over ten ticks.
   */
  private void initSpray() {
	resetPool();
    config[5] = 9;
	spawned = 0;
	cursor = 0;
	activeCount = 0;
	GraphicsUtil.reseedRandom();
    for (int i = 0; i < config[5]; i++) {
	particles[i][0] = 0;
	particles[i][1] = 6;
      // In this mode the branch for a hero left of 88 pixels comes first.
      if (hero.posX < 90112) {
          particles[i][2] = 55 + GraphicsUtil.randomInt(3, false) * 15 << 10;
          particles[i][3] = 100 + GraphicsUtil.randomInt(3, false) * 15 << 10;
      }
      else {
          particles[i][2] = 110 + GraphicsUtil.randomInt(3, false) * 15 << 10;
          particles[i][3] = 130 + GraphicsUtil.randomInt(3, false) * 15 << 10;
    }
	particles[i][7] = -2048;
	particles[i][12] = attrs[7];
	particles[i][13] = attrs[8];
	particles[i][9] = 0;
    }
	phases[0] = true;
    }

    private void updateSpray()
    {
	  int px = 212992 * GraphicsUtil.cosDeg(150) / 1024;
	  int py = 212992 * GraphicsUtil.sinDeg(150) / 1024;
	  if (phases[0] == true)
	  {
		if (++cursor >= config[5]) cursor = config[5];
		for (int i = 0; i < cursor; i++) {
			if (particles[i][0] > 0) {
				if (--particles[i][1] > 0) {
					particles[i][3] += particles[i][7];
				}
			} else if (particles[i][1] > 0) {
				particles[i][0] = 1;
			}
		}
		// Stage 0 ends when the last particle's life has run out. All lives reset to 10, flight
		// velocities are set by side, and cursor restarts so the particles launch one per tick.
		if (particles[config[5] - 1][1] <= 0) {
			phases[0] = false;
			phases[1] = true;
			for (int i = 0; i < cursor; i++) {
				particles[i][1] = 10;
				if (hero.posX < 90112) {
					particles[i][5] = -px / particles[i][1];
					particles[i][7] = py / particles[i][1];
				} else {
					particles[i][5] = px / particles[i][1];
					particles[i][7] = -py / particles[i][1];
				}
			}
			cursor = 0;
		}
	  }
	  if (phases[1] == true)
	  {
		if (++cursor >= config[5]) cursor = config[5];
		for (int i = 0; i < cursor; i++) {
			if (particles[i][0] > 0) {
				if (--particles[i][1] <= 0) {
					particles[i][0] = 0;
				} else {
					// Flying particles switch to animation 3.
					particles[i][13] = 3;
					particles[i][2] += particles[i][5];
					particles[i][3] += particles[i][7];
				}
			}
		}
		if (spawned != -1) {
			int i = 0;
			for (; i < config[5]; i++) {
				// Completion means every life is spent.
				if (particles[i][1] > 0)
					break;
			}
			if (i >= config[5]) {
				spawned = -1;
				updateUnits();
			}
			return;
		}
		stopStage();
		return;
	  }
    }

  /**
   * On the right side, only the top bit is set in the animation argument.
   */
  private void drawSpray(Graphics g) {
    for (int i = 0; i < config[5]; i++) {
        if (particles[i][0] == 1) {
            EngineContext ctx = EngineContext.get(particles[i][12]);
            int px = particles[i][2] >> 10;
            int py = particles[i][3] >> 10;
            if (hero.posX < 90112) {
                ctx.drawFrame(g, px, py, particles[i][13], particles[i][9], 0);
            } else {
                ctx.drawFrame(g, px, py, particles[i][13] | 0x80000000, particles[i][9], 0);
            }
        }
    }
  }

  /**
   * Mode 117: 60 particles per present unit, each keeping its unit index in column 11. They start
   * within 50 pixels above the unit and move 3 pixels per tick, odd rows downward and even rows
   * upward.
   */
  private void initFall() {
    config[5] = 0;
    for (int i = 0; i < units.length; i++) {
		if (units[i] != null) {
          config[5] += 60;
      }
    }
		spawned = 0;
		cursor = 0;
		activeCount = 0;
		GraphicsUtil.reseedRandom();
		int u = -1;
		for (int i = 0; i < config[5]; i++) {
			if (i % 60 == 0) {
				do { u++; } while (units[u] == null);
			}
			particles[i][0] = 1;
			particles[i][11] = u;
			particles[i][2] = units[u].getDrawX() + (GraphicsUtil.randomInt(20, false) << 10);
			particles[i][3] = units[u].getPosY() - (GraphicsUtil.randomInt(50, true) << 10);
			particles[i][5] = 0;
			particles[i][7] = (i % 2 > 0) ? 3 * 1024 : -(3 * 1024);
			particles[i][12] = attrs[7];
			particles[i][13] = attrs[8];
			particles[i][1] = 10;
    }
  }

	private void updateFall() {
    for (int i = 0; i < config[5]; i++) {
        if (particles[i][0] > 0) {
			if (particles[i][1]-- > 0) {
				particles[i][3] += particles[i][7];
          // Odd rows jump back up 50 pixels when they pass the unit's y; even rows jump down 50
          // pixels when they rise above y - 50. Both stay in a 50-pixel band above the unit for
          // their ten moving ticks.
          if (i % 2 > 0) {
              if (particles[i][3] > units[particles[i][11]].getPosY()) {
					particles[i][3] -= 50 * 1024;
              }
          } else {
              if (particles[i][3] < units[particles[i][11]].getPosY() - (50 * 1024)) {
					particles[i][3] += 50 * 1024;
        }
      }
            }
            else {
				particles[i][0] = 0;
            }
        }
    }
		if (spawned != -1) {
        int i = 0;
			for (; i < config[5]; i++) {
            if (particles[i][0] != 0)
                break;
        }
        if (i >= config[5]) {
            spawned = -1;
            updateUnits();
        }
        return;
    }
		stopStage();
  }

  private void drawFall(Graphics g) {
    for (int i = 0; i < config[5]; i++) {
        if (particles[i][0] == 1) {
            EngineContext.get(particles[i][12]).drawFrame(g,
					particles[i][2] >> 10, particles[i][3] >> 10,
					particles[i][13], particles[i][9], 0);
        }
    }
  }

	/**
	 * Mode 118 uses the same band motion as mode 117, anchored on BalanceTable layout points
	 * instead of units. There are 2 groups of 60 when the hero's animator state is above 3,
	 * otherwise 3, and row i belongs to group i/60.
	 */
	private void initSwarm() {
		BalanceTable balance = BalanceTable.getInstance();
		config[5] = 0;
		boolean layoutFlag;
    if (hero.animator.getState() > 3) {
        layoutFlag = true;
			config[5] = 120;
    } else {
        layoutFlag = false;
			config[5] = 180;
    }
		spawned = 0;
		cursor = 0;
		activeCount = 0;
		GraphicsUtil.reseedRandom();
    for (int i = 0; i < config[5]; i++) {
			particles[i][0] = 1;
			particles[i][2] = balance.selectLayout(layoutFlag, i / 60, 0)[0]
					+ GraphicsUtil.randomInt(20, false) << 10;
			particles[i][3] = balance.selectLayout(layoutFlag, i / 60, 0)[1]
					- GraphicsUtil.randomInt(50, true) << 10;
			particles[i][5] = 0;
			particles[i][7] = (i % 2 > 0) ? 3 * 1024 : -(3 * 1024);
			particles[i][12] = attrs[7];
			particles[i][13] = attrs[8];
			particles[i][1] = 10;
    }
    }

  private void updateSwarm() {
		BalanceTable balance = BalanceTable.getInstance();
		boolean layoutFlag;
		// The layout flag is recomputed every tick, so the bands follow the hero's current state.
		if (hero.animator.getState() > 3) {
			layoutFlag = true;
		} else {
			layoutFlag = false;
		}
    for (int i = 0; i < config[5]; i++) {
        if (particles[i][0] > 0) {
			if (particles[i][1]-- > 0) {
				particles[i][3] += particles[i][7];
          if (i % 2 > 0) {
              if (particles[i][3] > balance.selectLayout(layoutFlag, i / 60, 0)[1] << 10) {
					particles[i][3] -= 50 * 1024;
              }
          } else if (particles[i][3] < balance.selectLayout(layoutFlag, i / 60, 0)[1] - 50 << 10) {
					// The shift binds more loosely than the subtraction, so the band's top edge is
					// (layout y - 50) << 10.
					particles[i][3] += 50 * 1024;
          }
            }
            else {
				particles[i][0] = 0;
            }
        }
    }
		if (spawned != -1) {
        int i = 0;
			for (; i < config[5]; i++) {
            if (particles[i][0] != 0)
                break;
        }
        if (i >= config[5]) {
            spawned = -1;
            updateUnits();
        }
        return;
    }
    stopStage();
  }

  private void drawSwarm(Graphics g) {
    for (int i = 0; i < config[5]; i++) {
        if (particles[i][0] == 1) {
            EngineContext.get(particles[i][12]).drawFrame(g,
					particles[i][2] >> 10, particles[i][3] >> 10,
					particles[i][13], particles[i][9], 0);
        }
    }
  }

  /**
   * Mode 120: 300 particles, each with ten ticks of life, enter from a screen edge chosen by the
   * hero's side. They start either from x 0, moving along (-cos150, sin150) at 8 pixels per step,
   * or from x 176, moving the opposite way.
   */
  private void initFlash() {
	config[5] = 300;
	cursor = 0;
    for (int i = 0; i < config[5]; i++) {
	particles[i][0] = 0;
	particles[i][1] = 10;
	if (hero.posX < 90112) {
		particles[i][2] = 0;
		particles[i][3] = GraphicsUtil.randomInt(69, true) << 10;
		particles[i][5] = -8192 * GraphicsUtil.cosDeg(150) / 1024;
		particles[i][7] = 8192 * GraphicsUtil.sinDeg(150) / 1024;
	} else {
		particles[i][2] = 180224;
		particles[i][3] = 208 - GraphicsUtil.randomInt(69, true) << 10;
		particles[i][5] = 8192 * GraphicsUtil.cosDeg(150) / 1024;
		particles[i][7] = -8192 * GraphicsUtil.sinDeg(150) / 1024;
	}
	particles[i][12] = attrs[7];
    }
  }

    private void updateFlash()
    {
	  // Eight rows enter per tick.
	  cursor+=8;
	  if (cursor>config[5]) cursor=config[5];
	  for (int i=0;i<cursor;i++)
	  {
		if (particles[i][0]>0)
		{
			if (particles[i][1]-->0)
			{
				// Each step is the base velocity times a fresh random factor drawn with
				// randomFrames.length as its argument. x and y get separate factors, so the
				// streaks jump unevenly.
				particles[i][2]+=particles[i][5]*GraphicsUtil.randomInt(randomFrames.length, true);
				particles[i][3]+=particles[i][7]*GraphicsUtil.randomInt(randomFrames.length, true);
			}
			else particles[i][0]=0;
		}
		else if (particles[i][1] > 0) particles[i][0]=1;
	  }
		if (spawned != -1) {
          int i = 0;
	  for (;i<config[5]; i++) {
              if (particles[i][0] != 0)
                  break;
            }
	  if (i>=config[5]) {
              spawned = -1;
              updateUnits();
            }
            return;
            }
        stopStage();
    }

  /**
   * The animation is drawn at random on every draw.
   */
  private void drawFlash(Graphics g) {
	  for (int i = 0; i < config[5]; i++) {
        if (particles[i][0] == 1) {
            EngineContext.get(particles[i][12]).drawFrame(g,
					particles[i][2] >> 10, particles[i][3] >> 10,
					randomFrames[GraphicsUtil.randomInt(randomFrames.length, true)], particles[i][9],
					0);
        }
      }
    }

    /**
     * Mode 121: 100 particles start near x 176 and at y up to 208, flying along 150 degrees. Every
     * twentieth row (0, 20, 40, 60, 80) is slow, at 50 pixels per tick with sparkFrames[0]; the
     * rest move at 120 with sparkFrames[1].
     */
    public void initDust()
    {
	  config[5] = 100;
	  cursor = 0;
	  for (int i=0;i<config[5];i++)
	  {
		particles[i][0]=0;
		particles[i][1]=10;
		particles[i][2]=176 + GraphicsUtil.randomInt(20, false) << 10;
		particles[i][3]=208 - GraphicsUtil.randomInt(104, true) << 10;
		particles[i][5]=((i % 20 == 0 ? 50 : 120) << 10) * GraphicsUtil.cosDeg(150) / 1024;
		particles[i][7]=-((i % 20 == 0 ? 50 : 120) << 10) * GraphicsUtil.sinDeg(150) / 1024;
		particles[i][12]=attrs[7];
		particles[i][13]=i % 20 == 0 ? sparkFrames[0] : sparkFrames[1];
	  }
    }

    public void updateDust()
    {
	  // Five rows join per tick, and each moves for ten ticks.
	  cursor+=5;
	  if (cursor>config[5]) cursor=config[5];
	  for (int i=0;i<cursor;i++)
	  {
		if (particles[i][0]>0)
		{
			if (particles[i][1]-->0)
			{
				particles[i][2]+=particles[i][5];
				particles[i][3]+=particles[i][7];
			}
			else particles[i][0]=0;
        }
		else if (particles[i][1] > 0) particles[i][0]=1;
        }
		if (spawned != -1) {
          int i = 0;
	  for (;i<config[5]; i++) {
              if (particles[i][0] != 0)
                  break;
            }
	  if (i>=config[5]) {
              spawned = -1;
              updateUnits();
            }
            return;
            }
        stopStage();
    }

  public void drawDust(Graphics g) {
	for (int i = 0; i < config[5]; i++) {
        if (particles[i][0] == 1) {
            EngineContext.get(particles[i][12]).drawFrame(g,
					particles[i][2] >> 10, particles[i][3] >> 10,
					particles[i][13], particles[i][9], 0);
        }
      }
    }

  /**
   * Mode 122: same start and path as mode 121, but at a single speed of 120 pixels and with the
   * attrs animation.
   */
  public void initPetals() {
    config[5] = 100;
	cursor = 0;
    for (int i = 0; i < config[5]; i++) {
	particles[i][0] = 0;
	particles[i][1] = 10;
	particles[i][2] = 176 + GraphicsUtil.randomInt(20, false) << 10;
	particles[i][3] = 208 - GraphicsUtil.randomInt(104, true) << 10;
	particles[i][5] = 122880 * GraphicsUtil.cosDeg(150) / 1024;
	particles[i][7] = -122880 * GraphicsUtil.sinDeg(150) / 1024;
	particles[i][12] = attrs[7];
	particles[i][13] = attrs[8];
    }
    }

  public void updatePetals() {
	cursor += 5;
    if (cursor > config[5]) {
        cursor = config[5];
    }
    for (int i = 0; i < cursor; i++) {
		if (particles[i][0] > 0) {
			if (particles[i][1]-- > 0) {
				particles[i][2] += particles[i][5];
				particles[i][3] += particles[i][7];
          }
       else{
		particles[i][0] = 0;
        }
		} else if(particles[i][1] > 0){
		particles[i][0]=1;
          }
      }
        if (spawned!=-1)
        {
        int i=0;
		for (;i<config[5]; i++) {
              if (particles[i][0] != 0)
                  break;
            }
		if (i>=config[5])
            {
              spawned=-1;
              updateUnits();
            }
          return;
          }
        stopStage();
        }

  public void drawPetals(Graphics g) {
	for (int i = 0; i < config[5]; i++) {
        if (particles[i][0] == 1) {
            EngineContext.get(particles[i][12]).drawFrame(g,
					particles[i][2] >> 10, particles[i][3] >> 10,
					particles[i][13], particles[i][9], 0);
        }
	}
  }

  /**
   * Mode 123: nine particles in a diagonal fan around (44,68) pixels. Each pair steps outward by
   * 12 in x and 8 in y: i = 1 at (32,76), i = 2 at (56,60), i = 3 at (20,84).
   */
  public void initRipple() {
	resetPool();
    config[5] = 9;
	spawned = 0;
	cursor = 0;
	activeCount = 0;
	GraphicsUtil.reseedRandom();
    for (int i = 0; i < config[5]; i++) {
	particles[i][0] = 0;
	particles[i][2] = 44
        + ((i + 1) / 2) * (i % 2 > 0 ? -12 : 12) << 10;
	particles[i][3] = 68
        + ((i + 1) / 2) * (i % 2 > 0 ? 8 : -8) << 10;
	particles[i][12] = attrs[7];
	particles[i][13] = attrs[8];
	particles[i][9] = 0;
	particles[i][10] = EngineContext.get(particles[i][12])
              .getFrameCount(particles[i][13]);
    }
	phases[0] = true;
   }

  public void updateRipple() {
	  if (phases[0]==true)
	  {
		// Stage 0 reveals one particle per tick; a newly revealed particle rises 30 pixels per
		// tick for ten ticks.
		if (++activeCount>config[5]) activeCount=config[5];
     // When the last revealed particle has finished rising, all nine move to the same fan around
     // (145,-34). They are set to fall 20 pixels per tick for 8 ticks with animation 0, and stage
     // 1 restarts the reveal count.
     if (particles[activeCount-1][0]==1 && particles[activeCount-1][1]<=0)
		{
              for (int i=0;i<config[5];i++)
			{
				// Particle 0 therefore lands at y = -34 + 8 × 20 = 126 pixels.
				particles[i][2]=145+((i+1)/2)*(i%2>0?-12:12)<<10;
				particles[i][3]=-34+((i+1)/2)*(i%2>0?8:-8)<<10;
				particles[i][7]=20480;
				particles[i][1]=8;
				particles[i][13]=0;
            }
			phases[0] =  false;
			phases[1] = true;
        activeCount = 0;
	  }
		for (int i = 0; i < activeCount; i++) {
          if (particles[i][0] != 1) {
              particles[i][0] = 1;
			  particles[i][7] = -30720;
              particles[i][1] = 10;
          }
			else if (particles[i][1] > 0) {
              particles[i][1]--;
				particles[i][3] += particles[i][7];
          }
        }
    }

		if (phases[1]==true) {
			if (++activeCount > config[5]) {
          activeCount = config[5];
		  }
	  // Stage 1 ends when the newest particle in play is on the last frame of animation 7.
	  if (particles[activeCount-1][13]==7 && particles[activeCount-1][9]==particles[activeCount-1][10]-1)
			{
			  phases[1] = false;
			  phases[2] = true;
	  }
	// Falling particles advance frames and hold on the last one. When the fall ends, they switch
	// to animation 7 and play it for its frame count without moving.
	for (int i = 0; i < activeCount; i++) {
			if (particles[i][1] > 0) {
				particles[i][1]--;
				particles[i][3] += particles[i][7];
				if (++particles[i][9] >= particles[i][10]) {
					particles[i][9] = particles[i][10] - 1;
        }
      }
			else if (particles[i][13] != 7) {
            particles[i][13] = 7;
			particles[i][9] = 0;
			particles[i][7] = 0;
			particles[i][1] = EngineContext.get(particles[i][12]).getFrameCount(particles[i][13]);
			particles[i][10] = EngineContext.get(particles[i][12]).getFrameCount(
						particles[i][13]);
          }
          else {
			particles[i][7] = 0;
          }
        }
      }
    // Stage 2 applies the result on its first tick and stops the effect on the next.
    if (phases[2]==true)
        {
        if (spawned!=-1)
	  		{
                spawned=-1;
                updateUnits();
	}
          else stopStage();
     }
    }

  public void drawRipple(Graphics g) {
    for (int i = config[5]; i >= 0; i--) {
		if (particles[i][0] == 1) {
        EngineContext.get(
            particles[i][12]).drawFrame(g, particles[i][2] >> 10,
					particles[i][3] >> 10, particles[i][13],
					particles[i][9], config[13]);
      }
    }
  }

  /**
   * Mode 124: one particle starts at (-20,34) pixels and moves 208 pixels along (-cos150, sin150)
   * over six ticks of life.
   */
  private void initLaser() {
    config[5] = 1;
    int px = 212992 * GraphicsUtil.cosDeg(150) / 1024;
    int py = 212992 * GraphicsUtil.sinDeg(150) / 1024;
    for (int i = 0; i < config[5]; i++) {
        particles[i][0] = 1;
		particles[i][2] = -20480;
		particles[i][3] = 34816;
		particles[i][1] = 6;
		particles[i][5] = -px / particles[i][1];
		particles[i][7] = py / particles[i][1];
		particles[i][12] = attrs[7];
		particles[i][13] = attrs[8];
		particles[i][9] = 0;
    }
    }

  private void updateLaser() {
    for (int i = 0; i < config[5]; i++) {
		if (particles[i][0] > 0) {
			if (particles[i][1]-- > 0) {
				particles[i][2] += particles[i][5];
				particles[i][3] += particles[i][7];
        }
        else {
            particles[i][0] = 0;
        }
        }
        }
    if (spawned != -1) {
        int i = 0;
		for (; i < config[5]; i++) {
            if (particles[i][0] != 0)
                break;
        }
          if (i >= config[5]) {
              spawned = -1;
              updateUnits();
          }
          return;
    }
		stopStage();
}

  private void drawLaser(Graphics g) {
	  for (int i = config[5]; i >= 0; i--) {
        if (particles[i][0] == 1) {
            EngineContext.get(particles[i][12]).drawFrame(g,
					particles[i][2] >> 10, particles[i][3] >> 10,
					particles[i][13], particles[i][9],
					config[13]);
        }
      }
    }

	/** RC4 密钥编排 */
	private void rc4Init(byte[] key) {
		// Key scheduling. Adding the signed state and key bytes and then masking with 0xff gives
		// the same index that unsigned arithmetic would.
		for (int i = 0; i < 256; i++) {
			rc4State[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = j + rc4State[i] + key[i % key.length] & 0xff;
			byte tmp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = tmp;
		}
		rc4I = 0;
		rc4J = 0;
	}

	/**
	 * Hashes the string's bytes from last to first: start at 147, then for each byte multiply by
	 * 147 and XOR the byte, wrapping in 32 bits. Example: a single byte 49 gives 21609 ^ 49 =
	 * 21592.
	 */
	private static final int hash(String s) {
		byte[] bytes = s.getBytes();
		int value = 147;
		try {
			int length = bytes.length;
			while (length > 0) {
				length--;
				value = value * 147 ^ bytes[length];
			}
			return value;
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * Returns wall-clock time only after unlock, and 0 before it.
	 */
	public static long currentTime() {
		if (unlockCount >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}

	/**
	 * After unlock, loads a resource through the given class. With a null class, it loads through
	 * the String class, adding a leading slash if the name lacks one. Before unlock it returns
	 * null.
	 */
	public static InputStream getResource(Class cls, String name) {
		if (unlockCount >= 1) {
			if (cls != null) {
				return cls.getResourceAsStream(name);
			}
			if (!name.startsWith("/")) {
				name = new StringBuffer().append("/").append(name).toString();
			}
			return "".getClass().getResourceAsStream(name);
		}
		return null;
	}

	/**
	 * Each character becomes (c - 1) XOR its position. Example: 'B' (66) at position 3 gives 65 ^
	 * 3 = 66.
	 */
	private String decodeString(String s) {
		char[] chars = new char[s.length()];
		s.getChars(0, s.length(), chars, 0);
		int key = (char) 0;
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] - 1 ^ key++);
		}
		return new String(chars);
	}

	/** RC4 加解密 */
	private void rc4Crypt(byte[] in, int inOffset, byte[] out, int outOffset, int length) {
		int x = rc4I;
		int y = rc4J;
		for (int i = 0; i < length; i++) {
			// Each output byte moves both positions, swaps two state bytes and XORs the byte at
			// their masked sum into the data, so the same call both encrypts and decrypts.
			x = x + 1 & 0xff;
			y = y + rc4State[x] & 0xff;
			byte tmp = rc4State[x];
			rc4State[x] = rc4State[y];
			rc4State[y] = tmp;
			out[outOffset + i] = (byte) (in[inOffset + i] ^ rc4State[rc4State[x] + rc4State[y] & 0xff]);
		}
		rc4I = x;
		rc4J = y;
	}

	/** SHA-1 初始化 */
	private final void shaReset() {
		// The chaining words start at the standard SHA-1 constants. The buffers are created anew
		// each time because shaFinish releases them.
		shaH0 = 1732584193;
		shaH1 = -271733879;
		shaH2 = -1732584194;
		shaH3 = 271733878;
		shaH4 = 0;
		shaBitCount = 0L;
		shaBufferLength = 0;
		shaH4 = -1009589776;
		shaBuffer = new byte[64];
		shaWords = new int[80];
	}

	/**
	 * Writes the value big-endian, high byte first.
	 */
	private static void writeInt(byte[] out, int offset, int value) {
		out[offset] = (byte) (value >>> 24);
		out[offset + 1] = (byte) (value >>> 16);
		out[offset + 2] = (byte) (value >>> 8);
		out[offset + 3] = (byte) value;
	}

	/** 处理一个 64 字节的 SHA-1 分组 */
	private void shaTransform(byte[] block, int offset) {
		// Loads 16 big-endian words and expands them to 80 with a 1-bit rotate. It then runs four
		// 20-step stages, each with its own function and constant, and adds the result into the
		// chaining words.
		int[] w = shaWords;
		int n = 0;
		while (n < 16) {
			w[n] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
			n++;
			offset += 4;
		}
		for (int t = 16; t < 80; t++) {
			int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			w[t] = x << 1 | x >>> 31;
		}
		int a = shaH0;
		int b = shaH1;
		int c = shaH2;
		int d = shaH3;
		int e = shaH4;
		int t;
		for (t = 0; t < 20; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 40; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 60; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 80; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		shaH0 += a;
		shaH1 += b;
		shaH2 += c;
		shaH3 += d;
		shaH4 += e;
		// Bits are counted here per processed block, not in shaUpdate.
		shaBitCount += 512L;
	}

	/**
	 * Padding adds one 0x80 byte, zeros up to offset 56, and the 64-bit bit length in the last 8
	 * bytes. If the 0x80 leaves no room for the length, an extra zero-filled block is hashed
	 * first. Example: 7 buffered bytes put 0x80 at offset 7 and a length of 56 bits. The buffers
	 * are then released, so a second call only writes the same digest again.
	 */
	private final void shaFinish(byte[] out, int offset) {
		byte[] buffer = shaBuffer;
		if (buffer != null) {
			int pos = shaBufferLength;
			// pos << 3 converts the buffered bytes to bits.
			long bits = shaBitCount + (pos << 3);
			buffer[pos++] = (byte) -128;
			if (pos > 56) {
				while (pos < 64) {
					buffer[pos++] = (byte) 0;
				}
				shaTransform(buffer, 0);
				pos = 0;
			}
			while (pos < 56) {
				buffer[pos++] = (byte) 0;
			}
			writeInt(buffer, 56, (int) (bits >> 32));
			writeInt(buffer, 60, (int) bits);
			shaTransform(buffer, 0);
			shaBuffer = null;
			shaWords = null;
		}
		writeInt(out, offset, shaH0);
		writeInt(out, offset + 4, shaH1);
		writeInt(out, offset + 8, shaH2);
		writeInt(out, offset + 12, shaH3);
		writeInt(out, offset + 16, shaH4);
	}

	private final byte[] shaDigest() {
		byte[] digest = new byte[20];
		shaFinish(digest, 0);
		return digest;
	}

	/**
	 * First tops up a partly filled buffer, then hashes whole 64-byte blocks straight from the
	 * input, and keeps the rest. Example: with 20 bytes buffered and 100 new ones, 44 complete the
	 * block and 56 remain buffered.
	 */
	private final void shaUpdate(byte[] in, int offset, int length) {
		if (shaBufferLength > 0) {
			int fill = 64 - shaBufferLength;
			if (length >= fill) {
				System.arraycopy(in, offset, shaBuffer, shaBufferLength, fill);
				shaTransform(shaBuffer, 0);
				shaBufferLength = 0;
				offset += fill;
				length -= fill;
			}
		}
		for (; length >= 64; length -= 64) {
			shaTransform(in, offset);
			offset += 64;
		}
		System.arraycopy(in, offset, shaBuffer, shaBufferLength, length);
		shaBufferLength += length;
	}

	/**
	 * Returns the current screen only after unlock; otherwise, or when nothing is shown, it
	 * returns null.
	 */
	public static Displayable getCurrentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null : unlockCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void unlock() {
		unlockCount++;
	}

	/**
	 * Reads four bytes big-endian, masking each so that sign bits do not spread.
	 */
	private static int readInt(byte[] in, int offset) {
		return (in[offset] & 0xff) << 24 | (in[offset + 1] & 0xff) << 16 | (in[offset + 2] & 0xff) << 8 | in[offset + 3] & 0xff;
	}

	/** 校验并解密数据：SHA-1 派生 RC4 密钥，末尾 20 字节为摘要 */
	private byte[] decrypt(byte[] key, byte[] input) {
		// Input layout: byte 0 is the version, bytes 1 to 7 are mixed into the key, and the rest
		// is RC4 data. The RC4 key is the SHA-1 of bytes 1 to 7 followed by key. The plain text
		// holds a size, a marker, the payload and a 20-byte SHA-1 over the 8 input header bytes
		// plus all plain bytes before the digest.
		int length = input.length;
		// 36 = 8 header bytes + 8 bytes of size and marker + 20 digest bytes.
		if (length >= 36 && input[0] == formatVersion) {
			shaReset();
			shaUpdate(input, 1, 7);
			shaUpdate(key, 0, key.length);
			rc4Init(shaDigest());
			byte[] plain = new byte[length - 8];
			rc4Crypt(input, 8, plain, 0, length - 8);
			shaReset();
			shaUpdate(input, 0, 8);
			shaUpdate(plain, 0, length - 28);
			byte[] digest = shaDigest();
			for (int i = 0; i < 20; i++) {
				// Any mismatching digest byte throws.
				if (digest[i] != plain[length - 28 + i]) {
					throw new IllegalArgumentException();
				}
			}
			int size = readInt(plain, 0);
			int marker = readInt(plain, 4);
			byte[] result = new byte[size];
			// The marker must be -1. The payload of length - 36 bytes is copied into an array
			// whose size comes from the data. Example: 658 input bytes give 650 plain bytes, a
			// digest over the first 630 and a 622-byte payload.
			if (marker == -1) {
				System.arraycopy(plain, 8, result, 0, length - 36);
				return result;
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Builds the 16-byte key from two decoded 8-character strings, first half then second. Any
	 * failure returns null.
	 */
	private byte[] decryptData() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(decodeString("2cd3c>dg").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("7381f3?5").getBytes(), 0, key, 8, 8);
			return decrypt(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The first 80 decrypted bytes become 20 check values in decimal text, and the rest is decoded
	 * as the splash image. A failure anywhere destroys the MIDlet.
	 */
	private void loadSplash() {
		try {
			// A null result makes the first read below throw, which leads to the catch.
			data = decryptData();
			int offset = 0;
			for (int i = 0; i < checkStrings.length; i++) {
				checkStrings[i] = new StringBuffer().append("")
						.append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
						| data[offset + 3] & 0xff).toString();
				offset += 4;
			}
			// 80 = 20 values × 4 bytes each.
			splashImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (splashImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Draws outlined text: black at the four one-pixel neighbours, then white on top. Anchor 20 is
	 * TOP|LEFT in MIDP.
	 */
	private static final void DrawEffect(Graphics g, String s, int x, int y) {
		g.setColor(0);
		g.drawString(s, x, y - 1, 20);
		g.drawString(s, x - 1, y, 20);
		g.drawString(s, x + 1, y, 20);
		g.drawString(s, x, y + 1, 20);
		g.setColor(16777215);
		g.drawString(s, x, y, 20);
	}

	/**
	 * Hands control to the game; the stored MIDlet is cast to GameMIDlet.
	 */
	public void launchGame() throws Exception {
		((GameMIDlet) midlet).initGame();
		((GameMIDlet) midlet).showGame();
	}

	private void tick() {
	}

	/**
	 * Splash constructor: 64 ms per frame for 2048 ms, which is 32 frames. The data is loaded
	 * before the canvas becomes current, so paint already has the image.
	 */
	public GameCanvas(MIDlet dlet) {
		frameDelay = 64;
		splashDuration = 2048L;
		elapsedMillis = 0L;
		midlet = dlet;
		loadSplash();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void run() {
		// Elapsed time grows by frameDelay for each shown frame, whatever the real cost, so it
		// reaches exactly 2048 after 32 frames. No time is counted while the canvas is hidden.
		while (elapsedMillis < splashDuration) {
			if (isShown()) {
				long start = System.currentTimeMillis();
				tick();
				repaint();
				serviceRepaints();
				int cost = (int) (System.currentTimeMillis() - start);
				if (cost < frameDelay) {
					try {
						Thread.sleep(frameDelay - cost);
					} catch (Exception e) {}
					elapsedMillis += (long) frameDelay;
					continue;
				}
				elapsedMillis += (long) frameDelay;
			}
		}
		// Unlocks before launching, so the gated helpers work for the game.
		unlock();
		try {
			launchGame();
		} catch (Exception e) {}
	}

	public void startSplash() {
		new Thread(this).start();
	}

	/**
	 * Before unlock, each paint decodes one more check value and draws the splash centred on
	 * black; anchor 3 is HCENTER|VCENTER. The 32 splash frames leave room for all 20 decodes.
	 * After unlock, paint draws nothing.
	 */
	public void paint(Graphics g) {
		if (unlockCount < 1) {
			if (decodeIndex < 20) {
				checkStrings[decodeIndex] = decodeString(checkStrings[decodeIndex]);
				decodeIndex++;
			}
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(16777215);
			if (splashImage != null) {
				g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
			}
			return;
		}
	}

	/**
	 * Returns true when hash(checkStrings[8]) - elapsedMillis differs from expectedHash8. After
	 * the splash, elapsedMillis is 2048, so the hash must equal expectedHash8 + 2048.
	 */
	public static boolean checkFailed8() {
		return expectedHash8 != hash(checkStrings[8]) - elapsedMillis;
	}

	/**
	 * Same test for check value 15; the comparison is done in long arithmetic.
	 */
	public static boolean checkFailed15() {
		return expectedHash15 != hash(checkStrings[15]) - elapsedMillis;
	}

	/**
	 * Same test for check value 2.
	 */
	public static boolean checkFailed2() {
		return expectedHash2 != hash(checkStrings[2]) - elapsedMillis;
	}

}
