package com.obvilio.game;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.obvilio.engine.Engine;
import com.obvilio.engine.FrameTimer;
import com.obvilio.engine.SpriteCache;
import com.obvilio.puzzle.Chapter;
import com.obvilio.puzzle.ScriptFile;
import com.obvilio.puzzle.ScriptFrame;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.RecordStore;
import com.obvilio.util.ResourceLoader;
import com.obvilio.util.SoundManager;

/**
 * Drives every screen around the play scene through the integer state that render dispatches on
 * each frame. Most screens slide a menu in and out, then act on lastAction and selection once the
 * slide-out has finished.
 */
public final class GameScreen {
	protected Engine engine;
	protected Scene currentScene;
	public int state;
	public int frameCounter;
	public static int level;
	private int itemCount;
	private int selection;
	private int topIndex;
	private String loadedText;
	private int blinkCounter;
	public static SoundManager sound;
	private static int[] loadParams = new int[5];
	/**
	 * Titles are matched by reference in canConfirm and isItemEnabled, and screens pick them by
	 * index, so entries must not be reordered. Index 0 is null, which gives the start menu no
	 * title bar.
	 */
	private static String[] mainMenuItems = new String[] { null, "覆盖存档",
			"载入进度", "暂无进度", "声音设置", "帮      助", "关      于", "退出游戏",
			"开启声音", "暂停游戏" };
	private static String[] pauseMenuItems = new String[] { "返回游戏", "声音选项",
			"帮      助", "主菜单", };
	private static String[] startMenuItems = new String[] { "新的游戏",
			"载入游戏", "声音选项", "帮      助", "关      于", };
	private static String[] yesNoItems = new String[] { "是", "否" };
	private static String[] volumeItems = new String[] { "音量大", "音量中",
			"音量小", "声音关", };
	public RecordStore recordStore;
	private static int lastAction;
	private boolean opening;
	private boolean retracting;
	private boolean slideDone;
	private int slideX;
	private int slideY;
	private int barOffset;
	private int rowOffset;
	private static final String[] tipTexts = { " 你不可能没看见，因为……。 ",
			" 和我无关，我有不在场证明。 ", " 我虽然路过，但并没有看见。 ",
			" 当时我看到你了，你也在场。 " };
	/**
	 * Divisor for the step size, indexed by tipIndex, so each poster element covers its distance
	 * in roughly this many frames.
	 */
	private static final int[] scrollSpeeds = { 12, 8, 4, 7, 6 };
	private static boolean[] revealed = new boolean[5];
	private int tipWidth;
	private int revealStep;
	private int revealIndex;
	private int imageX;
	private int imageY;
	private int textX;
	private int textY;
	private int effectX;
	private int effectY;
	private int imageStepX;
	private int imageStepY;
	private int textStepX;
	private int textStepY;
	private int textTargetY;
	private int textColor;
	private int textShadow;
	private int tipIndex;
	private int effectId;
	private int effectTimer;
	private int revealEnd;
	private int flashCount;
	private int holdCount;
	private boolean needsLayout;
	private boolean needsEffect;
	private boolean effectActive;
	private boolean flashing;
	private boolean settled;
	private boolean finished;
	private boolean landed;
	/**
	 * Indexed by level. The 13 entries match the 0..12 range allowed in drawLevelSelect.
	 */
	private static String[][] storyPages = {
			{ "20XX年 11月23日 19:55", "伊斯坦布尔站" },
			{ "11月29日 20:08", "东方快车卧铺车厢" },
			{ "11月29日 20:30", "东方快车餐车" },
			{ "11月29日 22:25", "卧铺车厢走廊" },
			{ "11月29日 22:15", "5号包厢内" },
			{ "11月29日 22:50", "东方快车餐车" },
			{ "一夜无语 次日晨 07:15", "东方快车卧铺车厢" },
			{ "11月30日 07:45", "东方快车通道间" },
			{ "11月30日 08:30", "4号包厢内" },
			{ "11月30日 09:00", "东方快车餐车" },
			{ "11月30日 09:30", "东方快车卧铺车厢" },
			{ "11月30日 10:30", "东方快车餐车" },
			{ "11月30日 11:00", "东方快车餐车" } };
	private int loadStep;
	String currentText;
	private int visibleLineLimit = 5;
	int pageCount;
	int pageIndex;
	int visibleRows;
	int firstLine;
	int blinkTick;
	int wrapWidth = 210;
	private int lastLine = -1;
	private int lastVisibleLine;
	private int scrollY;
	private int scrollBarOffset;
	private int scrollThumbLength;
	private int arrowX;
	private int scrollBarY;
	private int scrollBarHeight;
	private int scrollBarWidth;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private int scrollRange;
	private int scrollStep;
	private int scrollThumbStep;
	private String pageTitle;
	public int savedLevel;
	public static int loadProgress;
	public String errorMessage;
	private boolean returnToGame;
	private int returnState = -1;

	public GameScreen(Engine E) {
		engine = E;
		state = 0;
	}

	public final Engine getEngine() {
		return engine;
	}

	/**
	 * Puts the list menu fully off to the right (slideX 240) with rows staggered 20 px apart and
	 * the title bar hidden 20 px above. The next drawListMenu call then slides everything in.
	 */
	private void resetMenu() {
		slideX = 240;
		slideY = 20;
		barOffset = 20;
		opening = true;
		retracting = true;
		slideDone = false;
		selection = 0;
	}

	/**
	 * Shows a title bar and a back label. Only key 0x20000 dismisses it, and only after the bar
	 * has settled. Returns true once, when the bar has slid back out.
	 */
	private boolean drawReturnPanel(Graphics g, String title, int keyCode) {
		if (title != null) {
			GraphicsUtil.setBlend(0x7C5631, 70);
			GraphicsUtil.fillBar(g, 0, 240, 0, 0 - barOffset, 240, 20, true);
			GraphicsUtil.drawOutlinedString(g, title, 120, 3 - barOffset, 0x9C4900, 0xFFBF64, 17);
		}

		if (retracting) {
			barOffset -= 7;
			if (barOffset <= 0) {
				barOffset = 0;
				slideDone = true;
			}
		} else {
			barOffset += 7;
			if (barOffset >= 20) {
				barOffset = 20;
			}
		}

		// The key is stored in lastAction so callers read it after the slide-out, not on the frame
		// it was pressed.
		if (slideDone && keyCode == 0x20000 && canConfirm(title, 0x20000)) {
			retracting = false;
			lastAction = keyCode;
		}

		if (!hasBackButton(title)) {
		} else {
			GraphicsUtil.setBlend(0x7C5631, 70);
			GraphicsUtil.fillBar(g, 0, 40, 202, 300, 38, 20, true);
			GraphicsUtil.drawOutlinedString(g, "返回", 237, 319, 0xB76C00, 0xFCFFAC, 40);
		}

		// Keys are cleared on the closing frame so the dismissing key does not also act on the
		// next screen.
		if (!retracting && barOffset == 20) {
			engine.clearKeys();
			return true;
		}
		return false;
	}

	/**
	 * Draws a sliding list and handles up/down/confirm/back. Returns true only when the closing
	 * slide reaches slideX 240. Callers should read lastAction and selection only then.
	 */
	private boolean drawListMenu(Graphics g, String title, String items[]) {
		if (title != null) {
			GraphicsUtil.setBlend(0x7C5631, 70);
			GraphicsUtil.fillBar(g, 0, 240, 0, 0 - barOffset, 240, 26, true);
			GraphicsUtil.drawOutlinedString(g, title, 120, 3 - barOffset, 0x9C4900, 0xFFBF64, 17);
		}

		if (items != null) {
			// Row i is shifted by rowOffset * slideY. Opening staggers by index, closing by
			// reverse index, so rows fly in and out one after another.
			for (int i = topIndex; i < items.length; ++i) {
				if (!opening) {
					rowOffset = items.length - 1 - i;
				} else {
					rowOffset = i;
				}
				// The selected row is 15 px wider and its text starts 15 px further right than the
				// other rows.
				if (i == selection) {
					GraphicsUtil.setBlend(0xFFE9BF, 70);
					if (title != null) {
						GraphicsUtil.fillBar(g, 0, 160, 0, 50 + i * 30, 190
								- slideX - rowOffset * slideY, g.getFont()
								.getHeight() + 5, true);
					} else {
						GraphicsUtil.fillBar(g, 0, 160, 0, 50 + i * 30, 160 - slideX
								- rowOffset * slideY, g.getFont().getHeight()
								+ 5, true);
					}
					GraphicsUtil.drawOutlinedString(g, items[i],
							110 - slideX - rowOffset * slideY, 53 + i * 30,
							0xB76C00, 0xFCFFAC, 24);
				} else {
					GraphicsUtil.setBlend(0xE2C18B, 70);
					if (title != null) {
						GraphicsUtil.fillBar(g, 0, 160, 0, 50 + i * 30, 175 - slideX
								- rowOffset * slideY, g.getFont().getHeight()
								+ 5, true);
					} else {
						GraphicsUtil.fillBar(g, 0, 160, 0, 50 + i * 30, 145 - slideX
								- rowOffset * slideY, g.getFont().getHeight()
								+ 5, true);
					}
					GraphicsUtil.drawOutlinedString(g, items[i],
							95 - slideX - rowOffset * slideY, 53 + i * 30,
							0x5B3600, 0xBCA264, 24);
				}
			}
		}

		if (retracting) {
			barOffset -= 7;
			if (barOffset <= 0) {
				barOffset = 0;
			}
		} else {
			barOffset += 7;
			if (barOffset >= 20) {
				barOffset = 20;
			}
		}

		// Slide-in: slideX drops 240 to 0 in 8 frames, then slideY drops 20 to 0 in 2 frames.
		// Slide-out runs the same steps in reverse order.
		if (opening) {
			slideX -= 30;
			if (slideX <= 0) {
				slideX = 0;
				slideY -= 10;
				if (slideY <= 0) {
					slideY = 0;
					slideDone = true;
				}
			}
		} else {
			slideY += 10;
			if (slideY >= 20) {
				slideY = 20;
				slideX += 30;
				if (slideX >= 240) {
					slideX = 240;
				}
			}
		}

		int action = engine.getPressedKey();
		// Input is ignored until the slide-in has finished, so a held key cannot fire during the
		// animation.
		if (slideDone) {
			if (action == 4 && items != null) {
				--selection;
				// Selection wraps within [topIndex, items.length - 1].
				if (selection < topIndex) {
					selection = items.length - 1;
				}
			} else if (action == 8 && items != null) {
				++selection;
				if (selection >= items.length) {
					selection = topIndex;
				}
			} else if (action == 16 || action == 0x10000) {
				if (canConfirm(title, 0x10000)) {
					opening = false;
					retracting = false;
					lastAction = action;
				}
			} else if (action == 0x20000 && canConfirm(title, 0x20000)) {
				opening = false;
				retracting = false;
				lastAction = action;
			}
		}

		if (isItemEnabled(title)) {
			GraphicsUtil.setBlend(0xE2C18B, 70);
			GraphicsUtil.fillBar(g, 0, 40, 0, 300, 38, 20, true);
			GraphicsUtil.drawOutlinedString(g, "确认", 3, 319, 0xB76C00, 0xFCFFAC, 36);
		}
		if (hasBackButton(title)) {
			GraphicsUtil.setBlend(0xE2C18B, 70);
			GraphicsUtil.fillBar(g, 0, 40, 202, 300, 38, 20, true);
			if (title == null) {
				GraphicsUtil.drawOutlinedString(g, "退出", 237, 319, 0xB76C00, 0xFCFFAC, 40);
			} else {
				GraphicsUtil.drawOutlinedString(g, "返回", 237, 319, 0xB76C00, 0xFCFFAC, 40);
			}
		}

		if (!opening && slideX == 240) {
			engine.clearKeys();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Back (0x20000) is always allowed. Confirm is refused only on the "暂无进度" panel, index 3. A
	 * null title matches index 0, and an unmatched title also falls to index 0, so both allow
	 * confirm.
	 */
	private boolean canConfirm(String title, int mode) {
		int i = 0;
		for (int k = 0; k < mainMenuItems.length; ++k) {
			if (mainMenuItems[k] == title) {
				i = k;
				break;
			}
		}
		if (mode == 0x20000) {
			return true;
		}
		switch (i) {
		case 3:
			return false;

		default:
			return true;
		}
	}

	/**
	 * Hides the confirm label on the same panel where canConfirm refuses confirm.
	 */
	private boolean isItemEnabled(String title) {
		int i = 0;
		for (int k = 0; k < mainMenuItems.length; ++k) {
			if (mainMenuItems[k] == title) {
				i = k;
				break;
			}
		}
		switch (i) {
		case 3:
			return false;

		default:
			return true;
		}
	}

	private boolean hasBackButton(String title) {
		int i = 0, k = 0;
		return true;
	}

	/**
	 * Loads corner sprite 55 on first use. If loading throws, the error is only printed and the
	 * draw below goes ahead.
	 */
	private void drawFramedBox(Graphics g, int x, int y, int w, int h) {
		try {
			if (SpriteCache.get(55) == null) {
				SpriteCache.load(55, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		SpriteCache spritecache = SpriteCache.get(55);
		spritecache.draw(g, x, y, 18);
		spritecache.draw(g, x + w, 2, 0x80000000 | 0x12);
		spritecache.draw(g, x, y + h, 0x40000000 | 0x12);
		spritecache
				.draw(g, x + w, y + h, 0x40000000 | 0x80000000 | 0x12);
		// Edge lines start after one corner width and are shortened by two corner widths so they
		// meet the corner sprites.
		drawDoubleLine(g, x + spritecache.getWidth(18), y, 0x533100, 0xA59B95, w
				- spritecache.getWidth(18) * 2, 0);
		drawDoubleLine(g, x + spritecache.getWidth(18), y + h - 4, 0x533100, 0xA59B95,
				w - spritecache.getWidth(18) * 2, 0);
		drawDoubleLine(g, x, y + spritecache.getHeight(18), 0x533100, 0xA59B95, h
				- spritecache.getWidth(18) * 2, 1);
		drawDoubleLine(g, x + w - 4, y + spritecache.getHeight(18), 0x533100, 0xA59B95,
				h - spritecache.getWidth(18) * 2, 1);
	}

	/**
	 * Draws a 4 px thick line: outer colour on offsets 0 and 3, inner colour on 1 and 2. It resets
	 * the clip to the full 240x320 screen first.
	 */
	private void drawDoubleLine(Graphics g, int x, int y, int outerColor,
			int innerColor, int length, int horizontal) {
		g.setClip(0, 0, 240, 320);
		if (horizontal == 0) { // 水平双线と垂直双线の描画
			g.setColor(outerColor);
			g.drawLine(x, y, x + length, y);
			g.drawLine(x, y + 3, x + length, y + 3);
			g.setColor(innerColor);
			g.drawLine(x, 1 + y, x + length, y + 1);
			g.drawLine(x, y + 2, x + length, y + 2);
		} else {
			g.setColor(outerColor);
			g.drawLine(x, y, x, y + length);
			g.drawLine(x + 3, y, 3 + x, y + length);
			g.setColor(innerColor);
			g.drawLine(x + 1, y, x + 1, y + length);
			g.drawLine(x + 2, y, x + 2, y + length);
		}
	}

	private void drawTitleScreen(Graphics g) {
		GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
		g.drawImage(Engine.images[6], 240, 320, 40);
		if (drawListMenu(g, mainMenuItems[0], startMenuItems)) {
			if (lastAction == 0x10000 || lastAction == 16) {
				lastAction = 0;
				// Cases follow startMenuItems order: new, load, sound, help, about.
				switch (selection) {
				case 0:
					level = recordStore.readInt(1, 1);
					// A saved level above 0 means progress exists, so a new game asks before
					// overwriting. Otherwise it goes straight to the intro with sound switched
					// off.
					if (level > 0) {
						state = 15;
					} else {
						state = 18;
						sound.setActive(false);
						loadStep = 0;
					}
					engine.clearKeys();
					break;
				case 1:
					level = recordStore.readInt(1, 1);
					// Record keys read here match those written in chooseLevel: 1 level, 3
					// chances, 2 checkpoint.
					PlayerStats.chances = recordStore.readInt(3, 1);
					Scene.checkpoint = recordStore.readInt(2, 1);
					state = 19;
					engine.clearKeys();
					break;
				case 2:
					state = 23;
					break;
				case 3:
					loadedText = ResourceLoader.loadString("/res/string.bin", 0,
							loadParams);
					state = 10;
					pageTitle = mainMenuItems[5];
					initTextScroll(g, loadedText);
					break;
				case 4:/* 关于 */
					loadedText = ResourceLoader.loadString("/res/string.bin", 1,
							loadParams);
					state = 11;
					pageTitle = mainMenuItems[6];
					initTextScroll(g, loadedText);
					break;
				case 6:
					state = 13;
					break;
				}
				resetMenu();
				// The title poster is dropped on leaving. Every path back to state 2 reloads image
				// 6.
				Engine.images[6] = null;
			} else if (lastAction == 0x20000) {
				state = 20;
				resetMenu();
				Engine.images[6] = null;
			}
		}
	}

	private void drawLevelSelect(Graphics g) throws IOException,
			InterruptedException {
		GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
		g.setColor(0xFF);
		g.drawRect(30, 20, 180, 270);
		if (frameCounter % 6 > 2) {
			g.drawString("<  Level " + level + "   >", 120, 160, 17);
		} else {
			g.drawString("<   Level " + level + "    >", 120, 160, 17);
		}
		int keyState;
		switch (keyState = engine.getPressedKey()) {
		case 1:
			if (level > 0) {
				--level;
			}
			break;

		case 2:
			// Upper bound 12 keeps level inside storyPages.
			if (level < 12) {
				++level;
			}
			break;

		case 0x10:
			startGame(g);
			break;
		}
	}

	private void drawOverwriteConfirm(Graphics g) {
		GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
		drawFramedBox(g, 2, 2, 236, 316);
		if (drawListMenu(g, mainMenuItems[1], yesNoItems)) {
			if (lastAction == 0x10 || lastAction == 0x10000) {
				lastAction = 0;
				switch (selection) {
				case 0:
					state = 18;
					loadStep = 0;
					sound.setActive(false);
					resetMenu();
					break;
				case 1:
					state = 2;
					Engine.images[6] = ResourceLoader
							.loadImage("/res/poster.bin", 6);
					resetMenu();
					break;
				}
			} else if (lastAction == 0x20000) {
				state = 2;
				Engine.images[6] = ResourceLoader
						.loadImage("/res/poster.bin", 6);
				resetMenu();
			}
		}
	}

	private void drawLoadConfirm(Graphics g) throws IOException,
			InterruptedException {
		GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
		GraphicsUtil.drawSoftKeys(g, 0, 0, 240, 320, "是", "否");
		drawFramedBox(g, 2, 2, 236, 316);
		if (level > 0) {
			if (drawListMenu(g, mainMenuItems[2], yesNoItems)) {
				if (lastAction == 0x10 || lastAction == 0x10000) {
					lastAction = 0;
					switch (selection) {
					case 0:
						// All flags are cleared first, then each is reloaded from the record store
						// by its index.
						int k = Flags.values.length;
						for (int l = 0; l < k; ++l) {
							Flags.values[l] = false;
						}
						for (int l = 0; l < k; ++l) {
							Flags.values[l] = recordStore.readBoolean(l, 1);
						}
						startGame(g);
						resetMenu();
						break;
					case 1:
						state = 2;
						Engine.images[6] = ResourceLoader
								.loadImage("/res/poster.bin", 6);
						resetMenu();
						// Re-highlights "载入游戏" on the start menu.
						selection = 1;
						break;
					}
				} else if (lastAction == 0x20000) {
					state = 2;
					Engine.images[6] = ResourceLoader
							.loadImage("/res/poster.bin", 6);
					resetMenu();
					selection = 1;
				}
			}
		} else if (drawListMenu(g, mainMenuItems[3], null) || lastAction == 0x20000) {
			lastAction = 0;
			state = 2;
			Engine.images[6] = ResourceLoader
					.loadImage("/res/poster.bin", 6);
			resetMenu();
		}
	}

	private void drawPauseMenu(Graphics g) {
		GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
		drawFramedBox(g, 2, 2, 236, 316);
		if (drawListMenu(g, mainMenuItems[9], pauseMenuItems)) {
			if (lastAction == 0x10000 || lastAction == 16) {
				lastAction = 0;
				switch (selection) {
				case 0:
					// Resumes whichever state handleBack recorded, either the play scene (5) or
					// the intro (18).
					if (returnState == 5) {
						state = 5;
					} else if (returnState == 18) {
						state = 18;
					}
					returnToGame = false;
					sound.setActive(false);
					break;
				case 1:
					state = 23;
					break;
				case 2:
					loadedText = ResourceLoader.loadString("/res/string.bin", 0,
							loadParams);
					initTextScroll(g, loadedText);
					state = 10;
					pageTitle = mainMenuItems[5];
					topIndex = 0;
					selection = 0;
					break;
				case 3:
					state = 2;
					Engine.images[6] = ResourceLoader
							.loadImage("/res/poster.bin", 6);
					// Leaving to the title clears returnToGame so sound and help screens go back
					// to the title, not this menu.
					returnToGame = false;
					resetMenu();
					topIndex = 0;
					selection = 0;
					break;
				}
				resetMenu();
			} else if (lastAction == 0x20000) {
				if (returnState == 5) {
					state = 5;
				} else if (returnState == 18) {
					state = 18;
				}
				returnToGame = false;
				sound.setActive(false);
			}
		}
	}

	private void drawLoading(Graphics g) throws IOException, InterruptedException {
		// Advances loading by one step before drawing, so each frame both loads and shows the bar
		// at progress out of 3.
		advanceLoad(g);
		GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
		drawFramedBox(g, 2, 2, 236, 316);
		GraphicsUtil.drawOutlinedString(g, "加载数据中", 120, 160, 0xB76C00, 0xFCFFAC, 17);
		drawProgressBar(g, 15, 212, 210, 6, 0xE3D19C, 0xA56F2B,
				loadProgress, 3);
	}

	private void drawPressKeyScreen(Graphics g) {
		if (drawPosterAnimation(g) == true) {
			// The prompt is visible on 4 of every 10 frames (counter remainders 6 to 9).
			if (blinkCounter++ % 10 >= 6) {
				GraphicsUtil.drawOutlinedString(g, "按 5 键继续", 120, 190, 0xB76C00, 0xFCFFAC,
						17);
			}
			int keyState;
			if ((keyState = engine.getPressedKey()) == 16) {
				state = 2;
				// Poster images 0 to 4 are used only by the intro animation and are released on
				// leaving.
				Engine.images[0] = null;
				Engine.images[1] = null;
				Engine.images[2] = null;
				Engine.images[3] = null;
				Engine.images[4] = null;
				Engine.images[6] = ResourceLoader
						.loadImage("/res/poster.bin", 6);
				engine.clearKeys();
			}
		}
	}

	private void initPosterAnimation(Graphics g) {
		Engine.images[0] = ResourceLoader.loadImage("/res/poster.bin", 0);
		Engine.images[1] = ResourceLoader.loadImage("/res/poster.bin", 1);
		Engine.images[2] = ResourceLoader.loadImage("/res/poster.bin", 2);
		Engine.images[3] = ResourceLoader.loadImage("/res/poster.bin", 3);
		Engine.images[4] = ResourceLoader.loadImage("/res/poster.bin", 4);
		try {
			if (SpriteCache.get(46) == null) {
				SpriteCache.load(46, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only tipTexts[0] is measured. Its width is used to start every tip text half a width
		// off-screen.
		tipWidth = g.getFont().substringWidth(tipTexts[0], 0,
				tipTexts[0].length());
		revealStep = 0;
		revealIndex = 0;
		// revealed is static, so it must be reset here, or a second run would show stale images.
		for (int i = 0; i < revealed.length; i++) {
			revealed[i] = false;
		}
		needsLayout = true;
		flashCount = 3;
		settled = false;
	}

	private void setPosterAnimation(int x, int y, int x2, int y2, int moveX,
			int moveY, int targetY, int widx, int vidx, int imgidx,
			int hidx) {

		imageX = x;
		imageY = y;
		tipIndex = widx;
		// Step = distance / speed, truncated. For example, from y 0 to 193 at speed 8 the step is
		// 24 and the image reaches 192, so drawPosterAnimation snaps it to 193.
		imageStepX = computeStep(imageX, moveX, scrollSpeeds[tipIndex]);
		imageStepY = computeStep(imageY, moveY, scrollSpeeds[tipIndex]);
		textTargetY = targetY;
		// Index 4 has no tip text, because tipTexts has 4 entries.
		if (tipIndex < tipTexts.length) {
			textX = x2;
			textY = y2;
			textStepY = computeStep(textY, textTargetY, scrollSpeeds[tipIndex]);
			textStepX = computeStep(textX, 120, scrollSpeeds[tipIndex]);
		}
		textColor = vidx;
		textShadow = imgidx;
		revealEnd = hidx;
		// The element holds 4 frames after landing. revealEnd is the holdCount value at which the
		// side effect starts.
		holdCount = 4;
	}

	private void setEffectPosition(int x, int y, int yIdx, int downCnt) {
		effectX = x;
		effectY = y;
		effectId = yIdx;
		effectTimer = downCnt;
	}

	private int computeStep(int pos, int desti, int speed) {
		return (desti - pos) / speed;
	}

	/**
	 * Runs the intro reveal and returns true once image 4 has landed. Order of reveal steps: image
	 * 1, 3, 2, 0, a white flash, then image 4.
	 */
	private boolean drawPosterAnimation(Graphics g) {
		GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0x42006B);

		for (int i = 0; i < revealed.length; i++) {
			if (revealed[i]) {
				if (i != 4) {
					// Anchor 36 is BOTTOM|LEFT, so images 0 to 3 stand on y 193 in a row spaced by
					// image 1's width plus 3 px.
					g.drawImage(Engine.images[i], 11 + (Engine.images[1].getWidth() + 3)
							* i, 193, 36);
				} else {
					g.drawImage(Engine.images[i], (240 - Engine.images[4].getWidth()) / 2,
							269, 36);
				}
			}
		}
		if (finished) {
			return true;
		}

		if (needsLayout == true) {
			g.setClip(0, 0, 240, 320);
			switch (revealStep) {
			case 0:
				setPosterAnimation(11 + (Engine.images[1].getWidth() + 3) * 1, 0,
						240 + tipWidth / 2, 260, 11 + (Engine.images[1].getWidth())
								* 1 + 3 * 1, 193, 260, 1, 3744000, 0xDEB45A,
						3);
				break;
			case 1:
				setPosterAnimation(11 + (Engine.images[3].getWidth() + 3) * 3,
						320 + Engine.images[3].getHeight(), 0 - tipWidth / 2, 275,
						11 + (Engine.images[3].getWidth()) * 3 + 3 * 3, 193, 275, 3,
						3744000, 0xFF9AFF, 3);
				break;
			case 2:
				setPosterAnimation(11 + (Engine.images[2].getWidth() + 3) * 2, 0,
						240 + tipWidth / 2, 245, 11 + (Engine.images[2].getWidth())
								* 2 + 3 * 2, 193, 245, 2, 3744000, 0xCF8BFE, 4);
				break;
			case 3:
				setPosterAnimation(11 + (Engine.images[0].getWidth() + 3) * 0, 320
						+ Engine.images[0].getHeight(), 240 + tipWidth / 2, 290, 11
						+ (Engine.images[0].getWidth()) * 0 + 3 * 0, 193, 230, 0,
						3744000, 0x5ACDDE, 0);
				break;
			case 4:
				setPosterAnimation(0 - Engine.images[4].getWidth(), 269, 0, 0,
						(240 - Engine.images[4].getWidth()) / 2, 269, 0, 4, 3744000,
						0x5ACDDE, 0);
				break;
			}
			needsLayout = false;
		}
		if (needsEffect == true) {
			switch (revealIndex) {
			case 1:
				setEffectPosition(120, 150 - SpriteCache.get(46).getHeight(1), 1, 4);
				break;
			case 2:
				setEffectPosition(76, 222 - SpriteCache.get(46).getHeight(0), 0, 5);
				break;
			case 3:
				setEffectPosition(106 - SpriteCache.get(46).getWidth(1),
						78 - SpriteCache.get(46).getHeight(1), 1, 8);
				break;
			}

			needsEffect = false;
		}
		if (settled == false) {
			// Moves until within speed - 1 px of the target. Image 4 stays at y 269, so the first
			// test always passes for it and only its horizontal distance to centre decides.
			if (Math.abs(imageY - 193) > scrollSpeeds[tipIndex] - 1
					&& (tipIndex != 4 || Math.abs(imageX - 120
							+ Engine.images[tipIndex].getWidth() / 2) > scrollSpeeds[tipIndex] - 1)) {
				if (tipIndex < tipTexts.length) {
					GraphicsUtil.drawOutlinedString(g, tipTexts[tipIndex], textX, textY,
							textColor, textShadow, 33);
				}
				g.drawImage(Engine.images[tipIndex], imageX, imageY, 36);
				if (tipIndex < tipTexts.length) {
					textX += textStepX;
					textY += textStepY;
				}
				imageX += imageStepX;
				imageY += imageStepY;
			} else {
				// Snaps to the exact target because the truncated steps stop short.
				if (tipIndex != 4) {
					imageY = 193;
					textX = 120;
					textY = textTargetY;
				} else {
					imageX = 120 - Engine.images[4].getWidth() / 2;
				}
				revealed[tipIndex] = true;
				landed = true;

				if (tipIndex < tipTexts.length) {
					GraphicsUtil.drawOutlinedString(g, tipTexts[tipIndex], textX, textY,
							textColor, textShadow, 33);
				}

				g.drawImage(Engine.images[tipIndex], imageX, imageY, 36);
			}
		}

		if (effectActive == true) {
			SpriteCache.get(46).draw(g, effectX, effectY, effectId);

			if (--effectTimer < 0) {
				effectActive = false;
			}
		}

		if (landed == true) {
			// The effect fires only for images 1 to 3. revealIndex counts 1, 2, 3 and picks the
			// effect position on the next frame.
			if (holdCount == revealEnd && tipIndex != 4 && tipIndex != 0) {
				effectActive = true;
				needsEffect = true;
				revealIndex++;
			}
			if (--holdCount <= 0) {
				landed = false;
				needsLayout = true;
				revealStep++;
				// After image 0 the flash starts while revealStep already moves on to image 4.
				// Image 4 landing ends the whole sequence.
				if (tipIndex == 4 || tipIndex == 0) {
					if (tipIndex == 0) {
						flashing = true;
					}
					if (tipIndex == 4) {
						engine.clearKeys();
						finished = true;
					}
				}
			}
		}

		if (flashing == true) {
			// With flashCount starting at 3, the screen is filled white on counts 3 and 1, and the
			// flash ends at 0.
			if (flashCount % 2 != 0) {
				GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0xFFFFFF);
			}

			if (flashCount <= 0) {
				needsLayout = true;
				revealStep++;
				flashing = false;
			}
			flashCount--;
		}
		return false;
	}

	private void drawSoundPrompt(Graphics g) {
		GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
		GraphicsUtil.drawOutlinedString(g, "是", 3, 319, 0xB76C00, 0xFCFFAC, 36);
		GraphicsUtil.drawOutlinedString(g, "否", 237, 319, 0xB76C00, 0xFCFFAC, 40);
		GraphicsUtil.drawOutlinedString(g, "是否播放声音", 120, 160, 0xB76C00, 0xFCFFAC, 17);
		boolean exitFlag = false;
		// Either answer moves on to loading (state 1). Confirm starts track 0, back switches sound
		// off.
		switch (engine.getPressedKey()) {
		case 65536:
			sound.play(0, -1);
			exitFlag = true;
			resetMenu();
			break;

		case 131072:
			sound.setActive(false);
			exitFlag = true;
			resetMenu();
			break;
		}
		if (exitFlag) {
			state = 1;
			engine.clearKeys();
		}
	}

	private void drawSoundOptions(Graphics g) {
		GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
		drawFramedBox(g, 2, 2, 236, 316);
		if (drawListMenu(g, mainMenuItems[4], volumeItems)) {
			if (lastAction == 0x10 || lastAction == 0x10000) {
				lastAction = 0;
				switch (selection) {
				case 0:
					if (sound.isActive()) {
						sound.play(0, -1);
					}
					sound.setVolume(80);
					state = 2;
					Engine.images[6] = ResourceLoader
							.loadImage("/res/poster.bin", 6);
					resetMenu();
					break;
				case 1:
					if (sound.isActive()) {
						sound.play(0, -1);
					}
					sound.setVolume(50);
					state = 2;
					Engine.images[6] = ResourceLoader
							.loadImage("/res/poster.bin", 6);
					resetMenu();
					break;
				case 2:
					if (sound.isActive()) {
						sound.play(0, -1);
					}
					sound.setVolume(30);
					state = 2;
					Engine.images[6] = ResourceLoader
							.loadImage("/res/poster.bin", 6);
					resetMenu();
					break;
				case 3:
					sound.setActive(false);
					state = 2;
					Engine.images[6] = ResourceLoader
							.loadImage("/res/poster.bin", 6);
					resetMenu();
					break;
				}
				// Re-highlights "声音选项" on the start menu, or on the pause menu (index 1) when it
				// was opened from there.
				selection = 2;
				if (returnToGame) {
					state = 3;
					selection = 1;
				}
			} else if (lastAction == 0x20000) {
				lastAction = 0;
				state = 2;
				Engine.images[6] = ResourceLoader.loadImage("/res/poster.bin", 6);
				resetMenu();
				selection = 2;
				if (returnToGame) {
					state = 3;
					selection = 1;
				}
			}
		}
	}

	private void drawStoryPage(Graphics g) throws IOException,
			InterruptedException {
		GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
		drawFramedBox(g, 2, 2, 236, 316);
		// Loading continues each frame through chooseLevel before drawing. When loading finishes,
		// chooseLevel moves state to 5.
		chooseLevel(level);
		if (level >= storyPages.length) {
			return;
		}
		int x1 = (240 - g.getFont().substringWidth(storyPages[level][0], 0,
				storyPages[level][0].length())) / 2;
		int x2 = (240 - g.getFont().substringWidth(storyPages[level][1], 0,
				storyPages[level][1].length())) / 2;
		// number of characters revealed so far, proportional to load progress
		int len = (storyPages[level][0].length() + storyPages[level][1]
				.length())
				* loadProgress / 8;
		if (len > storyPages[level][0].length()) {
			int remaining = len - storyPages[level][0].length();
			GraphicsUtil.drawOutlinedString(g, storyPages[level][0].substring(0,
					storyPages[level][0].length()), x1, 120, 0x6C6C6C,
					0xFFFFFF, 20);
			if (remaining > storyPages[level][1].length()) {
				remaining = storyPages[level][1].length();
			}
			GraphicsUtil.drawOutlinedString(g,
					storyPages[level][1].substring(0, remaining),
					x2, 140, 0x6C6C6C, 0xFFFFFF, 20);
		} else {
			GraphicsUtil.drawOutlinedString(g, storyPages[level][0].substring(0, len), x1,
					120, 0x6C6C6C, 0xFFFFFF, 20);
		}
		drawProgressBar(g, 15, 212, 210, 6, 0xE3D19C, 0xA56F2B,
				loadProgress - 1, 9);
		engine.clearKeys();
	}

	/**
	 * Fill width uses 10-bit fixed point: w 210, max 3, value 1 gives 215040 / 3 >> 10 = 70 px.
	 * value is capped at max.
	 */
	private void drawProgressBar(Graphics g, int x, int y, int w, int h,
			int borderRGB, int fillRGB, int value, int max) {
		g.setColor(borderRGB);
		g.drawLine(x, y, x, y + h);
		g.drawLine(x, y, x + w, y);
		g.drawLine(x + w, y, x + w, y + h);
		g.drawLine(x, y + h, x + w, y + h);
		g.setColor(fillRGB);
		if (value >= max) {
			value = max;
		}
		g.fillRect(x + 1, y + 1, w * 1024 / max * value >> 10, h - 1);
	}

	/**
	 * Steps: 0 loads script chapter 0, 1 prepares the current page, 2 types it out. After the last
	 * page, state 17 starts level 0 through savedLevel.
	 */
	private void drawIntro(Graphics g) throws IOException {
		switch (loadStep) {
		case 0:
			if (Scene.scriptFile != null) {
				Scene.scriptFile = null;
			}
			Scene.scriptFile = ScriptFile.load("/res/j0.xaz");
			Scene.chapters = Scene.scriptFile.getChapters();
			Scene.chapter = (Chapter) Scene.chapters.elementAt(0);
			Scene.frames = Scene.chapter.getFrames();
			Scene.dialogue = Scene.chapter.getDialogue();
			pageCount = Scene.dialogue.count;
			pageIndex = 0;
			blinkTick = 0;
			loadStep++;
			break;
		case 1:
			Scene.frame = (ScriptFrame) Scene.frames.elementAt(pageIndex);
			currentText = Scene.dialogue.texts[pageIndex];
			Scene.wrappedLines = wrapText(currentText, g.getFont(), wrapWidth);
			visibleRows = 1;
			firstLine = 0;
			loadStep++;
			break;
		case 2:
			GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
			if (drawScrollingText(g, Scene.wrappedLines, 16, 4)) {
				pageIndex++;
				if (pageIndex >= pageCount) {
					state = 17;
					savedLevel = 0;
				} else {
					loadStep = 1;
				}
			}
			break;
		}
		drawFramedBox(g, 2, 2, 236, 316);
	}

	/**
	 * Shows a page of up to visibleLineLimit lines. Earlier rows are drawn whole and the current
	 * row is typed out. Returns true only when key 16 is pressed on the last page; firstLine stays
	 * on that page.
	 */
	private boolean drawScrollingText(Graphics g, String[] lines, int centerH,
			int centerV) {
		int i;
		for (i = firstLine; i < firstLine + visibleLineLimit && i < lines.length; i++) {
			if (i < firstLine + visibleRows - 1) {
				lastLine = i;
				GraphicsUtil.drawOutlinedString(g, lines[i], 10, 140 + (i - firstLine)
						* g.getFont().getHeight(), 0x6C6C6C, 0xFFFFFF,
						centerH | centerV);
			}
			if (i == firstLine + visibleRows - 1) {
				GraphicsUtil.drawOutlinedString(g, GraphicsUtil.typeOut(lines[i]), 10,
						140 + (i - firstLine) * g.getFont().getHeight(),
						0x6C6C6C, 0xFFFFFF, centerH | centerV);
			}
			if (GraphicsUtil.isTypingDone()) {
				++visibleRows;
				if (visibleRows > visibleLineLimit) {
					visibleRows = visibleLineLimit;
				} else {
					GraphicsUtil.resetTyping();
				}
			}
			if (i + 1 >= firstLine + visibleLineLimit || i + 1 >= lines.length) {
				lastVisibleLine = i;
			}
		}
		// The next-page marker bobs 3 px every 2 frames once the page is full or the last line has
		// shown.
		if (lastLine >= lines.length - 1 || visibleRows == visibleLineLimit) {
			blinkTick++;
			try {
				SpriteCache.load(53, 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (blinkTick % 4 >= 2) {
				SpriteCache.get(53).draw(
						g,
						15
								+ g.getFont().substringWidth(
										lines[lastVisibleLine], 0,
										lines[lastVisibleLine].length()) + 5,
						140
								+ (lastVisibleLine - firstLine)
								* g.getFont().getHeight() + 5, 27);
			} else {
				SpriteCache.get(53).draw(
						g,
						15
								+ g.getFont().substringWidth(
										lines[lastVisibleLine], 0,
										lines[lastVisibleLine].length()) + 5,
						140
								+ (lastVisibleLine - firstLine)
								* g.getFont().getHeight() + 8, 27);
			}
		}
		int keyState;
		if ((keyState = engine.getPressedKey()) == 16) {
			// Key 16 is ignored until the page has finished typing.
			if (lastLine >= lines.length - 1 || visibleRows == visibleLineLimit) {
				engine.clearKeys();
				lastLine = -1;
				firstLine += visibleLineLimit;
				GraphicsUtil.resetTyping();
				visibleRows = 1;
				if (firstLine >= lines.length) {
					firstLine -= visibleLineLimit;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Breaks at character positions by measured pixel width, not at word boundaries, before the
	 * character that overflows. Null input returns null. The array holds one line a character and
	 * is trimmed to the lines produced.
	 */
	private String[] wrapText(String s, Font f, int lineWidth) {
		if (s == null) {
			return null;
		}
		int len = s.length();
		int w;
		String[] lines = new String[len + 1];
		int lineCount = 0;
		int start = 0;
		int charCount = 0;
		int lastBreak = 0;
		while (charCount <= len) {
			do {
				w = f.substringWidth(s, start, charCount - start);
				charCount++;
			} while (w <= lineWidth && charCount <= len);
			if (w > lineWidth) {
				charCount--;
			}
			lines[lineCount] = s.substring(start, charCount - 1);
			start = charCount - 1;
			lineCount++;
		}
		if (lineCount < lines.length) {
			String[] tmp = new String[lineCount];
			for (int k = 0; k < lineCount; k++) {
				tmp[k] = lines[k];
			}
			return tmp;
		} else {
			return lines;
		}
	}

	private void initTextScroll(Graphics g, String text) {
		scrollY = 0;
		scrollBarOffset = 0;
		viewX = 20;
		viewY = 40;
		viewWidth = 220;
		viewHeight = 240;
		arrowX = 210;
		scrollBarY = 40;
		scrollBarHeight = 6;
		scrollBarWidth = 240;
		// scrollRange starts as the full text height. The thumb is viewHeight² / textHeight in
		// fixed point: a 480 px text gives (240<<20) / 2048 >> 10 = 120 px.
		scrollRange = GraphicsUtil.measureTextHeight(text, loadParams[4]);
		scrollThumbLength = (viewHeight << 20) / ((scrollRange << 10) / viewHeight) >> 10;
		// From here scrollRange is the largest scroll distance. scrollY runs from -scrollRange up
		// to 0.
		scrollRange -= viewHeight;
		scrollStep = 5;
		// Spreads the track over the remaining 5 px steps: 236 / (240 / 5) = 4 px per step in the
		// 480 px example.
		scrollThumbStep = (scrollBarWidth - scrollBarOffset - 4)
				/ ((scrollRange + scrollY) / scrollStep);
	}

	public final void drawScrollThumb(Graphics g, int arrowX, int y,
			int scrollOffset, int barHeight, int barWidth) {
		g.setColor(0xFEDBB9);
		g.drawLine(arrowX, y, arrowX, y + barWidth);
		g.drawLine(arrowX, y, arrowX + barHeight, y);
		g.drawLine(arrowX + barHeight, y, arrowX + barHeight, y + barWidth);
		g.drawLine(arrowX, y + barWidth, arrowX + barHeight, y + barWidth);
		g.drawLine(arrowX + 2, y + 2 + scrollOffset, arrowX + 2, y + 2
				+ scrollThumbLength + scrollOffset);
		g.drawLine(arrowX + 3, y + 2 + scrollOffset, arrowX + 3, y + 2
				+ scrollThumbLength + scrollOffset);
		g.drawLine(arrowX + 4, y + 2 + scrollOffset, arrowX + 4, y + 2
				+ scrollThumbLength + scrollOffset);
	}

	private void drawHelpScreen(Graphics g) {
		GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
		drawFramedBox(g, 2, 2, 236, 316);
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		GraphicsUtil.drawWrappedText(g, loadedText, loadParams[2], loadParams[3] + scrollY,
				loadParams[4], 0xB76C00, 0xFCFFAC, 20);
		drawScrollThumb(g, arrowX, scrollBarY, scrollBarOffset, scrollBarHeight,
				scrollBarWidth - 1);
		g.setClip(0, 0, 240, 320);
		int keyState = engine.getHeldKey();
		// Uses the held key, so holding up or down scrolls 5 px per frame.
		if (drawReturnPanel(g, pageTitle, keyState)) {
			state = 2;
			Engine.images[6] = ResourceLoader
					.loadImage("/res/poster.bin", 6);
			resetMenu();
			// The page is identified by reference to its title so the help or about item is
			// highlighted again on return.
			if (pageTitle == mainMenuItems[5]) {
				selection = 3;
			} else {
				selection = 4;
			}
			if (returnToGame) {
				state = 3;
				selection = 2;
			}
			loadedText = null;
		} else if (keyState == 8) {
			engine.clearKeys();
			scrollY -= scrollStep;
			if (scrollY <= -scrollRange) {
				scrollY = -scrollRange;
			} else {
				scrollBarOffset += scrollThumbStep;
				if (scrollRange + scrollY > scrollStep) {
					// The thumb step is recomputed from the space left so rounding does not carry
					// the thumb past the end of the track.
					scrollThumbStep = (scrollBarWidth - scrollBarOffset
							- scrollThumbLength - 2)
							/ ((scrollRange + scrollY) / scrollStep);
				}
			}
		} else if (keyState == 4) {
			engine.clearKeys();
			scrollY += scrollStep;
			if (scrollY >= 0) {
				scrollY = 0;
			} else {
				scrollBarOffset -= scrollThumbStep;
				if (scrollY < -scrollStep) {
					scrollThumbStep = scrollBarOffset
							/ (-scrollY / scrollStep);
				}
			}
		}

		try {
			SpriteCache.load(53, 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		blinkTick++;
		// At the top only the lower arrow shows, at the bottom only the upper one (flag
		// 0x40000000), and in between both show.
		if (scrollY == 0) {
			if (blinkTick % 4 >= 2) {
				SpriteCache.get(53).draw(g, arrowX - 15, viewY + viewHeight - 5,
						27);
			} else {
				SpriteCache.get(53).draw(g, arrowX - 15, viewY + viewHeight - 8,
						27);
			}
		} else if (scrollY == -scrollRange) {
			if (blinkTick % 4 >= 2) {
				SpriteCache.get(53).draw(g, arrowX - 15, viewY + 5,
						0x40000000 | 27);
			} else {
				SpriteCache.get(53).draw(g, arrowX - 15, viewY + 8,
						0x40000000 | 27);
			}
		} else {
			if (blinkTick % 4 >= 2) {
				SpriteCache.get(53).draw(g, arrowX - 15, viewY + viewHeight - 5,
						27);
			} else {
				SpriteCache.get(53).draw(g, arrowX - 15, viewY + viewHeight - 8,
						27);
			}
			if (blinkTick % 4 >= 2) {
				SpriteCache.get(53).draw(g, arrowX - 15, viewY + 5,
						0x40000000 | 27);
			} else {
				SpriteCache.get(53).draw(g, arrowX - 15, viewY + 8,
						0x40000000 | 27);
			}
		}
	}

	private void drawContinuePrompt(Graphics g) {
		try {
			if (SpriteCache.get(56) == null) {
				SpriteCache.load(56, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		GraphicsUtil.drawOutlinedString(g, " 继续 ", 240, 320, 0x8225, 0xABFFB1, 40);
		SpriteCache.get(56).draw(g, 20, 60, 1);
		int keyState;
		if ((keyState = engine.getPressedKey()) == 131072) {
			state = 2;
			Engine.images[6] = ResourceLoader
					.loadImage("/res/poster.bin", 6);
			// Sprite 56 is used only by this prompt and is released on leaving.
			SpriteCache.release(56);
			sound.play(0, -1);
			resetMenu();
			engine.clearKeys();
		}
	}

	private void drawContinuePromptBack(Graphics g) {
		try {
			if (SpriteCache.get(56) == null) {
				SpriteCache.load(56, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		GraphicsUtil.drawOutlinedString(g, " 继续 ", 240, 320, 0x8225, 0xABFFB1, 40);
		SpriteCache.get(56).draw(g, 20, 60, 0);
		int keyState;
		if ((keyState = engine.getPressedKey()) == 131072) {
			state = 2;
			Engine.images[6] = ResourceLoader
					.loadImage("/res/poster.bin", 6);
			SpriteCache.release(56);
			sound.play(0, -1);
			resetMenu();
			engine.clearKeys();
		}
	}

	private void drawExitConfirm(Graphics g) {
		GraphicsUtil.fillRect(g, 0, 0, 240, 320, 0x000000);
		drawFramedBox(g, 2, 2, 236, 316);
		if (drawListMenu(g, mainMenuItems[7], yesNoItems)) {
			if (lastAction == 0x10 || lastAction == 0x10000) {
				lastAction = 0;
				switch (selection) {
				case 0:
					// The record store is saved before notifyDestroyed, since the app may end
					// there.
					recordStore.save();
					((MIDlet) engine.midlet).notifyDestroyed();
					engine.clearKeys();
					resetMenu();
					break;
				case 1:
					state = 2;
					Engine.images[6] = ResourceLoader
							.loadImage("/res/poster.bin", 6);
					resetMenu();
					break;
				}
			} else if (lastAction == 0x20000) {
				state = 2;
				Engine.images[6] = ResourceLoader
						.loadImage("/res/poster.bin", 6);
				resetMenu();
			}
		}
	}

	public final void startGame(Graphics g) throws IOException,
			InterruptedException {
		/* 进入游戏画面 */
		if (Scene.current != null) {
			Scene.current.stop();
			FrameTimer.stop();
			Scene.current.dispose();
			Scene.clearCurrent();
		}
		state = 4;
		// State 4 with progress 0 makes drawStoryPage load the level one step per frame.
		loadProgress = 0;
	}

	public final void restoreLevel() {
		level = savedLevel;
	}

	public final void advanceLoad(Graphics g) throws IOException,
			InterruptedException {

		engine.clearKeys();
		// loadCommon returns true when the shared loading is done. Then the poster intro (state
		// 22) is set up with fresh menu state.
		if (Scene.loadCommon(loadProgress)) {
			loadProgress++;
			level = 0;
			topIndex = 0;
			selection = 0;
			blinkCounter = 0;
			state = 22;
			initPosterAnimation(g);
			resetMenu();
		} else {
			loadProgress++;
		}
	}

	public final void chooseLevel(int m) throws IOException, InterruptedException {
		// Called once per frame with the current step. Only the final step saves and starts the
		// scene.
		if (Scene.loadLevel(this, m, loadProgress)) {
			currentScene = Scene.current;
			loadProgress++;
			FrameTimer.start();
			currentScene.start();
			// Level 0 is a fresh game: the stored record is cleared, chances are set to 5 and the
			// checkpoint to -1 before saving.
			if (m == 0) {
				recordStore.clear();
				PlayerStats.chances = 5;
				Scene.checkpoint = -1;
			}
			recordStore.writeInt(1, 1, m);
			recordStore.writeInt(3, 1, PlayerStats.chances);
			recordStore.writeInt(2, 1, Scene.checkpoint);
			int n = Flags.values.length;
			for (int l = 0; l < n; ++l) {
				if (Flags.values[l]) {
					// Flags are written as 1 or 0 under their index, the same layout
					// drawLoadConfirm reads back.
					recordStore.writeFlag(l, 1, 1);
				} else {
					recordStore.writeFlag(l, 1, 0);
				}
			}
			Scene.resources.release();
			recordStore.save();
			state = 5;
			GraphicsUtil.resetTyping();
			engine.onLevelReady();
			return;
		} else {
			loadProgress++;
		}
	}

	public final void pauseGame() {
		// Pausing is only possible from the play scene (5) or the intro (18).
		if (state == 5 || state == 18) {
			handleBack();
		}
	}

	public final void showSoundPrompt() {
		state = 14;
		resetMenu();
	}

	public final void initAssets() {
		recordStore = RecordStore.open("TURTLES1.0", 4);
		sound = SoundManager.create("/res/sound.bin", 4);
	}

	public final void render(Graphics g) {
		++frameCounter;
		try {

			// Any exception from a screen switches to state 100, which shows the exception text.
			switch (state) {
			case 0:

				engine.drawSplash(g);
				break;

			case 1:

				drawLoading(g);
				break;

			case 2: /* 标题画面 */

				drawTitleScreen(g);
				break;

			case 3: /* 暂停按钮后显示的画面 */

				drawPauseMenu(g);
				break;

			case 4: /* 游戏开始时 */

				drawStoryPage(g);
				break;

			case 5: /* 游戏画面 */

				currentScene.update();
				currentScene.paint(g);
				break;

			case 8:

				drawContinuePromptBack(g);
				break;

			case 10: /* 帮助画面 */
			case 11: /* 关于画面 */
				drawHelpScreen(g);
				break;

			case 14:

				drawSoundPrompt(g);
				break;

			case 15:

				drawOverwriteConfirm(g);
				break;

			case 16:

				drawLevelSelect(g);
				break;

			case 17:

				restoreLevel();
				startGame(g);
				break;

			case 18:
				drawIntro(g);
				break;

			case 19:
				drawLoadConfirm(g);
				break;

			case 20: /* 退出确认画面 */
				drawExitConfirm(g);
				break;

			case 21:

				drawContinuePrompt(g);
				break;

			case 22:

				drawPressKeyScreen(g);
				break;

			case 23:

				drawSoundOptions(g);
				break;

			case 100: /* 错误画面 */

				drawError(g);
				break;
			}

		} catch (Exception e) {
			handleError(e);
			e.printStackTrace();
		}
	}

	public final void handleError(Exception e) {
		state = 100;
		errorMessage = e.toString();
	}

	public final void drawError(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0xFF0000);
		g.drawString(errorMessage, 0, 0, 20);
		g.drawString(errorMessage, 0, 0, 20);
	}

	public static final int getLevel() {
		return level;
	}

	public final void handleBack() {
		if (state != 5 && state != 18) {
			engine.clearKeys();
			if (sound != null) {
				sound.setActive(false);
			}
		} else {
			// Remembers 5 or 18 so the pause menu can resume the right state.
			returnState = state;
			state = 3;
			returnToGame = true;
			resetMenu();
			engine.clearKeys();
			if (sound != null) {
				sound.setActive(false);
			}
		}
	}

}
