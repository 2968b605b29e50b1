/*
 * Runs every screen of the game from one Canvas. paint bumps a frame counter and passes the
 * Graphics to paintState, which switches on the static screenState and calls at most one screen
 * method; each screen both draws and reads input, so changing screens means assigning screenState.
 * Key presses become action bits, kept in keyState and pushed into a small ring queue that screens
 * drain with pollKey once per frame. The camera uses fixed point with 10 fractional bits, moves
 * toward a goal in updateCamera, and is clamped to the map. Chapter loading runs on a separate
 * Thread behind the loading screen, and that thread sets screenState when it finishes.
 */
package com.obvilio.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.engine.GameHost;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.GameUtils;
import com.obvilio.engine.MapScene;
import com.obvilio.engine.ObjectPool;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.TileMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {

	/**
	 * Named screen ids; every other screen is a bare number in paintState's switch and in the
	 * assignments to screenState, so a new screen needs a case there.
	 */
	private static final int _screenSplash = 0;

	private static final int _screenMenu = 2;

	private static final int _screenGame = 4;

	/**
	 * Camera position in fixed point: shifting right by 10 gives whole pixels, and clampCamera
	 * drops the fractional bits each time it runs.
	 */
	public int cameraX, cameraY;

	/**
	 * The constructor sets these to 176 << 10 and 208 << 10 (180224 and 212992), the screen size
	 * in the camera's fixed point, and they go to the hero's parallax methods to get the camera
	 * goal.
	 */
	public int startX, startY;

	/**
	 * Per-call camera step from the smooth-follow branch, zeroed at the start of that branch and
	 * by resetCamera.
	 */
	private int scrollDeltaX, scrollDeltaY;

	/**
	 * Fixed-point camera target; updateCamera rebuilds it from the hero on each call unless
	 * setGoal has raised followGoal.
	 */
	private int goalX, goalY;

	public boolean followGoal;

	/**
	 * Splash sequence stage, 0 to 4, moved forward by paintSplash.
	 */
	private int introStep;

	/**
	 * Action bits of the latest press; any key release clears it, so it holds at most one action.
	 */
	private int keyState;

	public int frameCounter;

	/**
	 * Volatile so a thread other than the one painting sees the flag that paint raises around
	 * paintState.
	 */
	private volatile boolean inPaint;

	public GameMIDlet midlet;

	public MapScene world;

	private long nowMillis, stepStartMillis;

	/**
	 * The four splash images, loaded at introStep 0; each slot is set to null when the step that
	 * shows it ends.
	 */
	private static Image[] logoImages = new Image[4];

	/**
	 * Ring buffer shared by every instance; one slot stays empty to tell full from empty, so at
	 * most two presses wait at a time.
	 */
	private static int[] keyQueue = new int[3];

	/**
	 * Next slot to write.
	 */
	private static int keyHead = 0;

	/**
	 * Next slot to read; the queue is empty when it equals keyHead.
	 */
	private static int keyTail = 0;

	public TileMap screenBuffer;

	/**
	 * Set by startSlide; while true, updateCamera shakes the camera instead of following the goal.
	 */
	private boolean slidingCamera;

	/**
	 * Frames of shake left, shared by both axes, so when both shake a single updateCamera call
	 * takes two off it.
	 */
	private int slideFrames;

	private boolean slideX, slideY;

	/**
	 * Points the camera at a fixed target instead of the hero; that lasts until clearFollow or
	 * resetCamera lowers followGoal.
	 */
	public final void setGoal(int x, int y) {
		goalX = x;
		goalY = y;
		followGoal = true;
	}

	public final void clearFollow() {
		followGoal = false;
	}

	/**
	 * Called by the system for each repaint; inPaint is raised just for the length of paintState,
	 * which catches its own exceptions, so the flag is lowered again.
	 */
	public final void paint(Graphics g) {
		frameCounter++;
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		inPaint = true;
		paintState(g);
		inPaint = false;
	}

	/**
	 * Puts the camera straight onto the hero's goal with no smoothing and clamps it; an exception,
	 * for example from a missing world, is printed and swallowed.
	 */
	public final void resetCamera() {
		try {
			Sprite hero = world.getHero();
			followGoal = false;
			cameraX = hero.parallaxX(startX);
			cameraY = hero.parallaxY(startY);
			scrollDeltaX = scrollDeltaY = 0;
			clampCamera();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void updateCamera() {
		Sprite hero = world.getHero();
		int tmpX = 0;
		int tmpY = 0;
		if (!followGoal) {
			goalX = hero.parallaxX(startX);
			goalY = hero.parallaxY(startY);
		}

		if (slidingCamera) {
			// ========== 滑动摄像机 ==========
			if (slideY) {
				// Shake: the move is -4 or +4 px (4096) by the parity of slideFrames. With one
				// axis and four frames the moves are -4, +4, -4, +4, which brings the camera back
				// to where it started.
				tmpY = -4096;
				if (slideFrames % 2 > 0) {
					tmpY = -tmpY;
				}
				cameraY += tmpY;

				slideFrames--;
				if (slideFrames < 1) {
					slideY = false;
					if (!slideX) {
						slidingCamera = false;
					}
				}
			}

			// When both axes shake, this block sees the count already lowered by the Y block.
			// Starting from 4 the Y moves are -4, -4, -4 and the X moves +4, +4, and the shake
			// stops on the third call.
			if (slideX) {
				tmpX = -4096;
				if (slideFrames % 2 > 0) {
					tmpX = -tmpX;
				}
				cameraX += tmpX;

				slideFrames--;
				if (slideFrames < 1) {
					slideX = false;
					if (!slideY) {
						slidingCamera = false;
					}
				}
			}

		} else {
			// ========== 正常平滑跟随 ==========
			scrollDeltaX = scrollDeltaY = 0;
			// Each axis snaps to the goal once it is within reach and otherwise steps by a fixed
			// amount: 10 px (10240) on X and 25 px (25600) on Y per call. A goal 25 px to the
			// right moves the camera to 10, then 20, then snaps to 25.
			if (cameraX < goalX) {
				if (goalX - cameraX > 10240) {
					scrollDeltaX = 10240;
				} else {
					cameraX = goalX;
				}
			} else if (cameraX > goalX) {
				if (cameraX - goalX > 10240) {
					scrollDeltaX = -10240;
				} else {
					cameraX = goalX;
				}
			}
			if (cameraY < goalY) {
				if (goalY - cameraY > 25600) {
					scrollDeltaY = 25600;
				} else {
					cameraY = goalY;
				}
			} else if (cameraY > goalY) {
				if (cameraY - goalY > 25600) {
					scrollDeltaY = -25600;
				} else {
					cameraY = goalY;
				}
			}
			cameraX += scrollDeltaX;
			cameraY += scrollDeltaY;
		}

		// Runs after either branch, so a shake or step past the map edge is pulled back and
		// sub-pixel bits are dropped.
		clampCamera();
	}
	/**
	 * Starts a four-frame camera shake on the chosen axes; while it runs, updateCamera ignores the
	 * goal.
	 */
	public void startSlide(boolean axisX, boolean axisY) {
		slideX = axisX;
		slideY = axisY;
		slidingCamera = true;
		slideFrames = 4;
	}
	/**
	 * True until that axis's shake runs out in updateCamera.
	 */
	public boolean isSlidingX() {
		return slideX;
	}
	public boolean isSlidingY() {
		return slideY;
	}

	/**
	 * Converts both axes to whole pixels, keeps each between 0 and the map size minus the 176 by
	 * 208 screen minus 1, and converts back. For a map 400 wide the largest X is 400 - 176 - 1 =
	 * 223, stored as 223 << 10.
	 */
	private final void clampCamera() {
		int tileX = cameraX >> 10;
		int tileY = cameraY >> 10;
		int clampedX = Math.max(Math.min(tileX, world.getMapWidth() - 176 - 1), 0);
		int clampedY = Math.max(Math.min(tileY, world.getMapHeight() - 208 - 1), 0);
		cameraX = clampedX << 10;
		cameraY = clampedY << 10;
	}

	/**
	 * Compares whole pixels against the goal clamped the same way clampCamera clamps the camera,
	 * so a goal beyond the map edge counts as reached once the camera rests against that edge.
	 */
	public final boolean isCameraAtGoal() {
		int camTileX = cameraX >> 10;
		int camTileY = cameraY >> 10;
		int goalTileX = goalX >> 10;
		int goalTileY = goalY >> 10;
		int clampedX = Math.max(Math.min(goalTileX, world.getMapWidth() - 176 - 1), 0);
		int clampedY = Math.max(Math.min(goalTileY, world.getMapHeight() - 208 - 1), 0);
		if (camTileX == clampedX && camTileY == clampedY) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Plays the splash as a timed sequence, one step per paint. Step 0 loads audio and images.
	 * Steps 1 to 3 each show their images until more than 1000 ms have passed since the step
	 * began. Step 4 hands over to the sound prompt. Each image is freed when its step ends, so
	 * earlier steps cannot be shown again without reloading.
	 */
	public final void paintSplash(Graphics g) {
		g.setClip(0, 0, 176, 208);

		if (introStep == 0) {
			// Step 0: 初始化音频并加载启动画面图片
			initAudio();
			for (int i = 0; i < 4; i++) {
				logoImages[i] = GameUtils.loadImage("/res/logo.bin", i);
			}
			introStep++;
			// The timer starts after loading, so slow loading does not shorten step 1's display.
			stepStartMillis = System.currentTimeMillis();
		} else if (introStep == 1) {
			// Step 1: 显示 logo 图片 0 并等待1秒
			g.drawImage(logoImages[0], (176 - logoImages[0].getWidth()) / 2, (208 - logoImages[0].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
			nowMillis = System.currentTimeMillis();
			if (nowMillis - stepStartMillis > 1000) {
				introStep++;
				stepStartMillis = System.currentTimeMillis();
				logoImages[0] = null;
			}
		} else if (introStep == 2) {
			// Step 2: 显示 logo 图片 1、2 并等待1秒
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, 176, 208);
			g.drawImage(logoImages[2], (176 - logoImages[2].getWidth()) / 2, (208 - logoImages[2].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
			g.setColor(0x009BA6AD);
			g.drawImage(logoImages[1], 15, 15, Graphics.LEFT | Graphics.TOP);
			// The text's top is 105 px below image 2's height, so it moves with that image's size.
			g.drawString("晨光游戏代理发行", 176 / 2, logoImages[2].getHeight() + 105, Graphics.TOP | Graphics.HCENTER);
			nowMillis = System.currentTimeMillis();
			if (nowMillis - stepStartMillis > 1000) {
				introStep++;
				stepStartMillis = System.currentTimeMillis();
				logoImages[1] = null;
				logoImages[2] = null;
			}
		} else if (introStep == 3) {
			// Step 3: 显示 logo 图片 3 并等待1秒
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, 176, 208);
			g.drawImage(logoImages[3], (176 - logoImages[3].getWidth()) / 2, (208 - logoImages[3].getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
			nowMillis = System.currentTimeMillis();
			if (nowMillis - stepStartMillis > 1000) {
				// No new start time is taken because step 4 does not wait.
				introStep++;
				logoImages[3] = null;
			}
		} else if (introStep == 4) {
			// Step 4: 进入音效提示界面
			showSoundPrompt();
		}
	}

	/**
	 * Maps a raw key code to one action bit, or 0 for any code not listed. Several codes share a
	 * bit: '5' and -5 both give 0x10, the confirm bit the screens test. -6 gives 0x40000, which
	 * keyPressed sends to returnToTitle and the screens treat as confirm or yes. -7 gives 0x80000,
	 * used as back or no.
	 */
	protected int keyToAction(final int KEY) {
		int state = 0;
		switch (KEY) {
			case -7:
				state = 0x80000;
				break;
			case -6:
				state = 0x40000;
				break;
			case -5:
			case '5':
				state = 0x10;
				break;
			// 1, 2, 5 and 6 equal Canvas.UP, LEFT, RIGHT and DOWN; they share bits with the digits
			// 2, 4, 6 and 8, and paintMenu treats 4 as up and 8 as down.
			case -4:
			case 5:
			case '6':
				state = 2;
				break;
			case -3:
			case 2:
			case '4':
				state = 1;
				break;
			case -2:
			case 6:
			case '8':
				state = 8;
				break;
			case -1:
			case 1:
			case '2':
				state = 4;
				break;
			case '#':
				state = 0x8000;
				break;
			case '*':
				state = 0x4000;
				break;
			case '0':
				state = 0x20;
				break;
			case '1':
				state = 0x40;
				break;
			case '3':
				state = 0x100;
				break;
			case '7':
				state = 0x800;
				break;
			case '9':
				state = 0x2000;
				break;
			default:
				break;
		}
		return state;
	}

	public final void keyPressed(final int KEY) {
		keyState = keyToAction(KEY);
		// The key is queued before the handlers run, so the clearKeys inside returnToTitle drops
		// the press that opened the menu instead of letting the menu take it as a selection.
		queueKey(keyState);
		if (keyState == 0x40000) {
			returnToTitle();
		} else if (keyState == 0x80000) {
			onSelectNone();
		}
	}

	/**
	 * Clears keyState whichever key is released; the queue is left alone, so a press still waits
	 * there after release.
	 */
	public final void keyReleased(final int KEY) {
		keyState = 0;
	}

	/**
	 * Empties the queue by making both indices equal. Screens call it after acting on a key so a
	 * press already queued does not carry into the next screen.
	 */
	public final void clearKeys() {
		keyState = 0;
		keyHead = keyTail = 0;
	}

	/**
	 * Writes at keyHead and advances it, wrapping at 3. If the head reaches the tail the queue was
	 * full, so the tail moves too and the oldest press is lost: presses A, B, C on an empty queue
	 * leave B and C. Unmapped keys arrive as 0 and take a slot like any other.
	 */
	public void queueKey(int key) {
		keyQueue[keyHead] = key;

		keyHead++;
		if (keyHead >= 3) {
			keyHead = 0;
		}
		if (keyHead == keyTail) {
			keyTail++;
			if (keyTail >= 3) {
				keyTail = 0;
			}
		}
		// In the game screen (4) the press also goes straight to the hero, which has to be a
		// PlayerSprite for the cast to work.
		if (screenState == 4) {
			Sprite hero = world.getHero();
			if (hero != null) {
				((PlayerSprite)hero).bufferAction(key);
			}
		}
	}

	/**
	 * Returns the oldest press and advances the tail, or 0 when empty; an empty queue and a queued
	 * unmapped key both give 0.
	 */
	public final int pollKey() {
		if (keyHead == keyTail) {
			return 0;
		}
		int key = keyQueue[keyTail];
		if (++keyTail == 3) {
			keyTail = 0;
		}
		return key;
	}

	public final int getKeyState() {
		return keyState;
	}

	public final void clearKeyState() {
		keyState = 0;
	}

	/**
	 * When the canvas is hidden during play, pauseGame opens the menu and stops sound; other
	 * screens are unchanged.
	 */
	public final void hideNotify() {
		pauseGame();
	}

	/**
	 * Only the title screen resumes its sound here; a game paused by hideNotify stays in the menu.
	 */
	protected final void showNotify() {
		resumeGame();
	}

	/**
	 * Lets other threads check whether a paint is in progress.
	 */
	public final boolean isNotPainting() {
		return !inPaint;
	}

	/**
	 * Sets up the canvas before the first paint: full-screen mode, a 176 by 208 TileMap buffer,
	 * the camera reference values, the three menu images and a new five-slot textArgs. textArgs is
	 * static, so building another GameScreen replaces the array for every reader.
	 */
	public GameScreen(GameMIDlet midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;
		inPaint = false;

		screenBuffer = new TileMap(176, 208);

		startX = 180224;
		startY = 212992;

		bgImage = GameUtils.loadImage("/res/img.bin", 0);
		bigImage = GameUtils.loadImage("/res/img.bin", 1);
		smallImage = GameUtils.loadImage("/res/img.bin", 2);
		dialogPath = "/res/dialoge.bin";
		textArgs = new int[5];
		screenState = _screenSplash;
	}

	/**
	 * Labels drawn by paintMenu for indices menuTop to 7; the loop stops before index 8.
	 * returnToTitle, backToTitle, paintEnding and paintContinue rewrite the array in place,
	 * shifting labels by one, and paintMenu's switch depends on which layout is current.
	 */
	public static final String[] menuItems = {
		"返回游戏", "新游戏",
		"载入游戏", "声音设置",
		"返回游戏", "帮助",
		"关于", "退出",
		"声音 关"
	};

	/**
	 * Zero-based chapter number, shown as chapter + 1; it selects the dialog section, briefing
	 * text, map id and the value saved to field 0.
	 */
	public static int chapter = 0;

	private boolean worldReady;

	private boolean worldLoaded;

	private int menuSelection;

	private int menuTop;

	/**
	 * Counts down from 6 to 1; paintLoading turns it into one to six dots.
	 */
	private int loadingDots;

	private int menuMax;

	public static String messageText;

	/**
	 * Offset into messageText for GameUtils.drawText; paging adds textArgs[1] and goes back to 0
	 * when drawText reports the end.
	 */
	private int textScroll;

	/**
	 * Read by paintScore: 0 to 3 pick a title, higher values the last one. paintBattleScene adds
	 * one for each frame it draws; new games and overwrite reset it.
	 */
	private int rating;

	public static int mapId;

	/**
	 * True while menuItems holds the shifted layout with a blank index 0; paintMenu's actions for
	 * rows 1 to 4 depend on it.
	 */
	private boolean returnedToTitle;

	/**
	 * Raised by showSoundPrompt so the first sound prompt and the first loading screen leave out
	 * their panels; paintMenu lowers it.
	 */
	public static boolean skipPanel;

	private int shakeOffset;

	/**
	 * Sprite.score when the last summary was confirmed; paintScore shows the difference as the
	 * stage score.
	 */
	private int lastScore;

	/**
	 * Makes paintSoundPrompt go back to the menu instead of on to the title screen.
	 */
	private boolean soundFromMenu;

	// 全局变量
	public static boolean soundOn;

	/**
	 * Closing counter for paintFlashTransition, counting up from 0; -1 marks the opening phase.
	 */
	private static int transitionStep;

	/**
	 * Opening counter for paintFlashTransition, counting down from 11 to 0.
	 */
	private static int fadeOutStep;

	/**
	 * Stored by enterBattle and, with playerX and playerY, passed to the hero's placeAt once the
	 * transition covers the screen.
	 */
	private static int _battleMode;

	private static int playerX;

	private static int playerY;

	/**
	 * Current screen, read by paintState on each frame; being static and public, static code such
	 * as enterBattle can change screens without an instance.
	 */
	public static int screenState = _screenSplash;

	public static boolean inBattle;

	/**
	 * A chapter's whole dialog section; currentLine is line lineIndex of it, split into
	 * speakerName, portraitId and dialogBody.
	 */
	public static String dialogData;

	public static String currentLine;

	public static String speakerName;

	public static int portraitId;

	public static int lineIndex;

	public static String dialogBody;

	/**
	 * Position passed to drawWrappedText; each confirm press before the line is fully shown adds
	 * 2.
	 */
	private int dialogTextPos;

	/**
	 * Vertical offset of the menu's moving ornaments, bouncing between about 0 and 80 by bobStep.
	 */
	private int bobOffset;

	private int bobStep;

	/**
	 * When set, the next chapter intro frame advances chapter once before drawing.
	 */
	public static boolean chapterPending;

	/**
	 * Five values filled by GameUtils.loadTextWithHeader and passed to drawText; index 1 is also
	 * the paging step, and index 0 greater than index 1 sets the page-button flag.
	 */
	public static int[] textArgs;

	private int colorStep;

	/**
	 * Highlight colour of the selected row, cycled by paintMenu through four values; the parity of
	 * menuColorTick decides whether the middle colours step up or down.
	 */
	private int menuColor = 0x730084;

	private int menuColorTick;

	private Image bgImage;

	private Image bigImage;

	private Image smallImage;

	public static String dialogPath;

	public static boolean directionTutorial;

	public static boolean presetMode;

	private static short[] tileBuffer;

	/**
	 * One 20-row strip of 176 16-bit pixels, filled with a single value and stamped down the
	 * screen by drawPixelBuffer.
	 */
	private static short[] pixelBuffer;

	static {
		keyHead = 0;
		// 20 rows by 176 columns matches the strip drawPixelBuffer draws with a scan length of
		// 176.
		pixelBuffer = new short[20 * 176];
		tileBuffer = new short[20 * 88];
	}

	/**
	 * Draws the menu and handles its keys in one call. Images freed by other screens are reloaded
	 * on demand, a translucent panel goes behind rows menuTop to 7, the selected row gets an
	 * animated highlight, and ornaments bounce beside the panel. Up and down move the selection
	 * within menuTop to 7; confirm acts on the selected row.
	 */
	private void paintMenu(Graphics g) {
		if (skipPanel) {
			skipPanel = false;
		}
		if (bgImage == null) {
			try {
				bgImage = GameUtils.loadImage("/res/img.bin", 0);
			} catch (Exception e1) {
				System.out.println("找不到文件");
			}
		}
		g.drawImage(bgImage, 0, 0, 0);
		if (smallImage == null) {
			try {
				smallImage = GameUtils.loadImage("/res/img.bin", 2);
			} catch (Exception e1) {
				System.out.println("找不到文件");
			}
		}
		g.drawImage(smallImage, 13, 3, 0);
		// The clip keeps the full-width translucent strips to the panel behind the rows.
		g.setClip(48, 71, 83, 134);
		fillPixelBuffer(0x0203, 12);
		drawPixelBuffer(g, 208, 0x110022, 1);

		g.setClip(0, 0, 176, 208);

		// Rows are 16 px apart from y 65; with menuTop at 1, the first row drawn is at y 81.
		for (int i = menuTop; i < 8; i++) {
			if (i == menuSelection) {
				// Each step takes 2 frames. After a first dip back to 0x730084 while menuColorTick
				// is odd, the colour rises 0x970089, 0xBC02BE, 0xE029C3, holds that one for 4
				// frames, falls back to 0x730084 and rises again.
				switch (menuColor) {
					default:
						break;

					case 0x730084: if (++colorStep % 2 == 0) {
						colorStep = 0;
						menuColor = 0x970089;
						menuColorTick++;
					}
					break;

					case 0x970089: if (menuColorTick % 2 == 0) {
						if (++colorStep % 2 == 0) {
							colorStep = 0;
							menuColor = 0xBC02BE;
						}
					} else if (++colorStep % 2 == 0) {
						colorStep = 0;
						menuColor = 0x730084;
					}
					break;

					case 0xBC02BE: if (menuColorTick % 2 == 0) {
						if (++colorStep % 2 == 0) {
							colorStep = 0;
							menuColor = 0xE029C3;
						}
					} else if (++colorStep % 2 == 0) {
						colorStep = 0;
						menuColor = 0x970089;
					}
					break;

					case 0xE029C3: if (++colorStep % 4 == 0) {
						colorStep = 0;
						menuColor = 0xBC02BE;
						menuColorTick++;
					}
					break;
				}
				g.setColor(menuColor);
				// The box starts 2 px above the text and is 16 px tall, the row spacing.
				g.fillRect(46, 65 + (i * 16) - 2, 83, 80 - 65 + 1);
				GameUtils.drawOutlinedString(g, menuItems[i], 88, 65 + (i * 16), Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
			} else {
				GameUtils.drawOutlinedString(g, menuItems[i], 88, 65 + (i * 16), Graphics.TOP | Graphics.HCENTER, 0x23014D, 0x00AA00);
			}
		}
		// Two four-line bars edge the panel top and bottom in mirrored colour order; each clip
		// keeps a fill to its bar.
		g.setClip(63, 69, 50, 4);
		g.setColor(0x004800);
		g.fillRect(63, 69, 50, 1);
		g.setColor(0x71D626);
		g.fillRect(63, 70, 50, 1);
		g.setColor(0x009000);
		g.fillRect(63, 71, 50, 1);
		g.setColor(0x310048);
		g.fillRect(63, 72, 50, 1);
		g.setClip(63, 201, 50, 4);
		g.setColor(0x004800);
		g.fillRect(63, 204, 50, 1);
		g.setColor(0x71D626);
		g.fillRect(63, 203, 50, 1);
		g.setColor(0x009000);
		g.fillRect(63, 202, 50, 1);
		g.setColor(0x310048);
		g.fillRect(63, 201, 50, 1);

		g.setClip(127, 93, 3, 114);
		g.setColor(0x008CFF);
		g.fillRect(127, 93, 1, 114);
		g.setColor(0xFFFFFF);
		g.fillRect(128, 93, 1, 114);
		g.setColor(0x008CFF);
		g.fillRect(129, 93, 1, 114);
		g.setClip(46, 93, 3, 114);
		g.setColor(0x008CFF);
		g.fillRect(46, 93, 1, 114);
		g.setColor(0xFFFFFF);
		g.fillRect(47, 93, 1, 114);
		g.setColor(0x008CFF);
		g.fillRect(48, 93, 1, 114);

		// Ornaments move only while bobOffset is in 0 to 79. On leaving that range the step turns
		// around and the ornaments are skipped for one frame: from 76 with step 4 they are drawn
		// at 80, and the next frame moves back to 76 without drawing.
		if (bobOffset < 80 && bobOffset >= 0) {
			bobOffset += bobStep;
			MapScene.effectSprite.drawFrame(g, 42, 86 + bobOffset, 28);
			MapScene.effectSprite.drawFrame(g, 45, 98 + bobOffset, 29);
			MapScene.effectSprite.drawFrame(g, 123, 166 - bobOffset, 28);
			MapScene.effectSprite.drawFrame(g, 126, 178 - bobOffset, 29);
		} else if (bobOffset >= 80) {
			bobStep = -4;
			bobOffset += bobStep;
		} else if (bobOffset < 0) {
			bobStep = 4;
			bobOffset += bobStep;
		}

		MapScene.effectSprite.drawFrame(g, 44, 67, 0x8001);
		MapScene.effectSprite.drawFrame(g, 44, 187, 0xC001);

		MapScene.effectSprite.drawFrame(g, 113, 67, 1);
		MapScene.effectSprite.drawFrame(g, 113, 187, 0x4001);

		MapScene.effectSprite.drawFrame(g, 45, 86, 18);
		MapScene.effectSprite.drawFrame(g, 45, 180, 0x4012);

		// A move key sets bobStep to 8 in its current direction, speeding the ornaments until the
		// next bounce sets it back to 4 or -4.
		int key = pollKey();
		if (key == 4) {
			if (bobStep < 0) {
				bobStep = -8;
			} else {
				bobStep = 8;
			}

			// Selection is clamped to menuTop to 7 rather than wrapping.
			menuSelection--;
			if (menuSelection < menuTop) {
				menuSelection = menuTop;
			}
		} else if (key == 8) {
			if (bobStep < 0) {
				bobStep = -8;
			} else {
				bobStep = 8;
			}

			menuSelection++;
			if (menuSelection >= 8) {
				menuSelection = 7;
			}
		} else if (key == 0x10 || key == 0x40000) {
			// Keys are cleared before acting so the same press cannot reach the next screen.
			clearKeys();
			// In the shifted layout row 1 resumes play, 2 starts a new game, 3 loads and 4 opens
			// sound. In the first layout row 1 is new game, 2 load, 3 sound, and 4 acts as new
			// game. Rows 5 to 7 are the same in both.
			switch (menuSelection) {
				default:
					break;

				case 0://返回游戏
					screenState = _screenGame;
					break;

				case 1://新游戏
					if (returnedToTitle) {
						screenState = _screenGame;
					} else {
						// A positive field 6, the value a load copies into Sprite.score, means a
						// save exists, so a new game first asks about overwriting it (29).
						// Otherwise counters reset and briefing text 4 is shown on screen 18.
						if (GameUtils.getField(6) > 0) {
							screenState = 29;
						} else {
							Sprite.score = 0;
							PlayerSprite.respawnPending = false;
							PlayerSprite.freezeInput = false;
							EnemyFighter.activeCount = 0;
							rating = 0;
							screenState = 18;
							messageText = GameUtils.loadTextWithHeader("/res/string.bin", 4, textArgs);
							textScroll = 0;
							bgImage = null;
							chapter = 0;
						}
					}
					break;

				case 2://载入游戏
					if (returnedToTitle) {
						if (GameUtils.getField(6) > 0) {
							screenState = 29;
						} else {
							EnemyFighter.activeCount = 0;
							world.remainingTime = 0;
							Sprite.score = 0;
							PlayerSprite.respawnPending = false;
							PlayerSprite.freezeInput = false;
							rating = 0;
							screenState = 18;
							messageText = GameUtils.loadTextWithHeader("/res/string.bin", 4, textArgs);
							textScroll = 0;
							bgImage = null;
							chapter = 0;
							clearFollow();
						}
					} else {
						// Reads the record; if field 6 is positive, chapter comes from field 0 and
						// score from field 6 and the chapter intro (15) follows, otherwise the
						// no-save screen (26).
						MapScene.loadStep = 0;
						bgImage = null;
						GameUtils.loadRecord();
						if (GameUtils.getField(6) > 0) {
							EnemyFighter.activeCount = 0;
							if (world != null) {
								world.remainingTime = 0;
								world.eventMode = 0;
								world.repeatCount = 0;
								world.spawnX = 0;
								world.spawnY = 0;
								world.staticFlag = 0;
							}
							clearFollow();
							chapter = GameUtils.getField(0);
							Sprite.score = GameUtils.getField(6);
							screenState = 15;
						} else {
							screenState = 26;
						}
					}
					break;

				case 3://声音设置
					if (returnedToTitle) {
						MapScene.loadStep = 0;
						bgImage = null;
						GameUtils.loadRecord();
						if (GameUtils.getField(6) > 0) {
							EnemyFighter.activeCount = 0;
							if (world != null) {
								world.remainingTime = 0;
								world.eventMode = 0;
								world.repeatCount = 0;
								world.spawnX = 0;
								world.spawnY = 0;
								world.staticFlag = 0;
							}
							clearFollow();
							chapter = GameUtils.getField(0);
							Sprite.score = GameUtils.getField(6);
							screenState = 15;
						} else {
							screenState = 26;
						}
					} else {
						soundFromMenu = true;
						screenState = 23;
					}
					break;

				case 4://返回游戏
					if (returnedToTitle) {
						soundFromMenu = true;
						screenState = 23;
					} else {
						if (GameUtils.getField(6) > 0) {
							screenState = 29;
						} else {
							Sprite.score = 0;
							PlayerSprite.respawnPending = false;
							PlayerSprite.freezeInput = false;
							EnemyFighter.activeCount = 0;
							rating = 0;
							screenState = 18;
							messageText = GameUtils.loadTextWithHeader("/res/string.bin", 4, textArgs);
							textScroll = 0;
							bgImage = null;
							chapter = 0;
						}
					}
					break;

				case 5://帮助
					// Help and about load string sections 0 and 1 for paintDialog, which draws
					// states 9 and 10 the same way.
					messageText = GameUtils.loadTextWithHeader("/res/string.bin", 0, textArgs);
					bgImage = null;
					textScroll = 0;
					screenState = 9;
					break;

				case 6://关于
					messageText = GameUtils.loadTextWithHeader("/res/string.bin", 1, textArgs);
					bgImage = null;
					textScroll = 0;
					screenState = 10;
					break;

				case 7://退出
					bgImage = null;
					// Exit goes through the MIDlet; nothing is saved here.
					midlet.notifyDestroyed();
					break;
			}
		}
	}

	/**
	 * Run on the title screen's loader thread: clears the shifted-layout flag, then initGame
	 * reloads shared resources and switches to the menu.
	 */
	private void resetMenu() {
		returnedToTitle = false;
		initGame();
	}

	/**
	 * Zeroes the world's per-attempt counters and, when a hero exists, sets PlayerSprite.healthBar
	 * to 68 and lowers its respawn and input-freeze flags.
	 */
	private void resetGameState() {
		EnemyFighter.activeCount = 0;
		if (world != null) {
			world.remainingTime = 0;
			world.eventMode = 0;
			world.repeatCount = 0;
			world.spawnX = 0;
			world.spawnY = 0;

			world.staticFlag = 0;
		}
		clearFollow();
		if (world.getHero() != null) {
			PlayerSprite player = (PlayerSprite)world.getHero();

			PlayerSprite.healthBar = 68;

			PlayerSprite.respawnPending = false;
			PlayerSprite.freezeInput = false;
		}
	}

	/**
	 * Loader-thread entry for starting a chapter: it frees the three menu images, switches
	 * menuItems to the shifted layout, clears fields 2 and 4, and ends in loadWorld for the
	 * current chapter, which switches to the game screen when loading succeeds.
	 */
	private void backToTitle() {
		bgImage = smallImage = bigImage = null;

		PlayerSprite.spriteDirty = false;
		PlayerSprite.freezeInput = false;
		PlayerSprite.respawnPending = false;
		EnemyFighter.activeCount = 0;
		returnedToTitle = true;

		menuItems[0] = "";
		menuItems[1] = "返回游戏";
		menuItems[2] = "新游戏";
		menuItems[3] = "载入游戏";
		menuItems[4] = "声音设置";
		menuItems[5] = "帮助";
		menuItems[6] = "关于";
		menuItems[7] = "退出";
		menuItems[8] = "声音 关";

		Hero.flagged = false;
		clearFollow();
		// With fields 2 and 4 at 0, a later continue restarts the chapter instead of placing the
		// hero at saved coordinates.
		GameUtils.setField(2, 0);
		GameUtils.setField(4, 0);
		loadWorld(chapter);
	}

	/**
	 * Shows paged help or about text. 0x40000 turns the page, going back to the first page once
	 * drawText reports the end; 0x80000 drops the text and returns to the menu.
	 */
	private void paintDialog(Graphics g) {
		if (bgImage == null) {
			try {
				bgImage = GameUtils.loadImage("/res/img.bin", 0);
			} catch (Exception e1) {
				System.out.println("找不到文件");
			}
		}
		g.drawImage(bgImage, 0, 0, 0);
		GameUtils.drawPageButtons(g, 176, 208, textArgs[0] > textArgs[1], true);

		g.setClip(12, 13, 151, 185 - 13 + 1);
		fillPixelBuffer(0x0203, 12);
		drawPixelBuffer(g, 208, 0x35174A, 1);

		g.setClip(27, 12, 148 - 27 + 1, 15 - 12 + 1);
		g.setColor(0x004800);
		g.fillRect(27, 12, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 13, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 14, 148 - 27 + 1, 1);
		g.setColor(0x310048);
		g.fillRect(27, 15, 148 - 27 + 1, 1);
		g.setClip(27, 184, 148 - 27 + 1, 187 - 184 + 1);
		g.setColor(0x310048);
		g.fillRect(27, 184, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 185, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 186, 148 - 27 + 1, 1);
		g.setColor(0x004800);
		g.fillRect(27, 187, 148 - 27 + 1, 1);

		g.setClip(162, 30, 4, 148);
		g.setColor(0x004800);
		g.fillRect(165, 30, 1, 177 - 30 + 1);
		g.setColor(0x71D626);
		g.fillRect(164, 30, 1, 177 - 30 + 1);
		g.setColor(0x009000);
		g.fillRect(163, 30, 1, 177 - 30 + 1);
		g.setColor(0x310048);
		g.fillRect(162, 30, 1, 177 - 30 + 1);
		g.setClip(10, 30, 4, 148);
		g.setColor(0x004800);
		g.fillRect(10, 30, 1, 177 - 30 + 1);
		g.setColor(0x71D626);
		g.fillRect(11, 30, 1, 177 - 30 + 1);
		g.setColor(0x009000);
		g.fillRect(12, 30, 1, 177 - 30 + 1);
		g.setColor(0x310048);
		g.fillRect(13, 30, 1, 177 - 30 + 1);

		MapScene.effectSprite.drawFrame(g, 149, 170, 0x4001);
		MapScene.effectSprite.drawFrame(g, 149, 10, 1);
		MapScene.effectSprite.drawFrame(g, 8, 10, 0x8001);
		MapScene.effectSprite.drawFrame(g, 8, 170, 0xC001);

		g.setColor(135, 112, 83);
		g.setClip(0, 0, 176, 208);
		boolean f = GameUtils.drawText(g, messageText, textScroll, textArgs[1], textArgs[2], textArgs[3], textArgs[4], Graphics.TOP | Graphics.LEFT);

		int key = pollKey();
		if (key == 0x40000) {
			if (f) {
				textScroll = 0;
			} else {
				textScroll += textArgs[1];
			}
			clearKeys();
		} else if (key == 0x80000) {
			textScroll = 0;
			screenState = 2;
			bobOffset = 0;
			bobStep = 4;
			messageText = null;
			clearKeys();
		}
	}

	/**
	 * Plays the opening conversation of chapters 0, 3 and 4 line by line, with the speaker's name,
	 * a wrapped body and, for some speakers, portrait frames picked by portraitId. Confirm reveals
	 * more of the body while drawWrappedText reports it unfinished, and otherwise moves to the
	 * next line.
	 */
	private void paintStoryDialog(Graphics g) {
		boolean f = false;
		if (bgImage == null) {
			try {
				bgImage = GameUtils.loadImage("/res/img.bin", 0);
			} catch (Exception e1) {
				System.out.println("找不到文件");
			}
		}
		g.drawImage(bgImage, 0, 0, 0);

		g.setClip(12, 98, 151, 85);
		fillPixelBuffer(0x0203, 12);
		drawPixelBuffer(g, 208, 0x35174A, 1);
		g.setColor(0x7300B6);
		g.fillRect(26, 106, 83 - 26 + 1, 121 - 106 + 1);
		g.setColor(0x000000);
		g.fillRect(26, 106, 1, 1);
		g.fillRect(83, 106, 1, 1);
		g.fillRect(26, 121, 1, 1);
		g.fillRect(83, 121, 1, 1);

		g.setClip(27, 98, 148 - 27 + 1, 101 - 98 + 1);
		g.setColor(0x004800);
		g.fillRect(27, 98, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 99, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 100, 148 - 27 + 1, 1);
		g.setColor(0x310048);
		g.fillRect(27, 101, 148 - 27 + 1, 1);
		g.setClip(27, 182, 148 - 27 + 1, 185 - 182 + 1);
		g.setColor(0x310048);
		g.fillRect(27, 182, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 183, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 184, 148 - 27 + 1, 1);
		g.setColor(0x004800);
		g.fillRect(27, 185, 148 - 27 + 1, 1);

		g.setClip(162, 116, 4, 52);
		g.setColor(0x004800);
		g.fillRect(165, 116, 1, 52);
		g.setColor(0x71D626);
		g.fillRect(164, 116, 1, 52);
		g.setColor(0x009000);
		g.fillRect(163, 116, 1, 52);
		g.setColor(0x310048);
		g.fillRect(162, 116, 1, 52);
		g.setClip(10, 116, 4, 52);
		g.setColor(0x004800);
		g.fillRect(10, 116, 1, 52);
		g.setColor(0x71D626);
		g.fillRect(11, 116, 1, 52);
		g.setColor(0x009000);
		g.fillRect(12, 116, 1, 52);
		g.setColor(0x310048);
		g.fillRect(13, 116, 1, 52);

		MapScene.effectSprite.drawFrame(g, 149, 96, 1);
		MapScene.effectSprite.drawFrame(g, 149, 168, 0x4001);
		MapScene.effectSprite.drawFrame(g, 8, 96, 0x8001);
		MapScene.effectSprite.drawFrame(g, 8, 168, 0xC001);

		MapScene.effectSprite.drawFrame(g, 134, 166, 17);

		int textX;
		int nameY;
		int width;
		int line;
		// The layout is the same in each case; only the speaker names checked differ, and they
		// decide which portraits appear.
		switch (chapter) {
			case 0:
				g.setClip(12, 98, 151, 85);
				textX = 17;
				nameY = 108;
				width = 150;
				line = g.getFont().getHeight() + 2;
				GameUtils.drawOutlinedString(g, speakerName, 31, nameY, Graphics.TOP | Graphics.LEFT, 0x003C00, 0xFCFF4D);
				f = GameUtils.drawWrappedText(g, dialogBody, dialogTextPos, 2, textX, nameY + line, width, line, true, 0x003C00, 0xFCFF4D);
				if (speakerName.compareTo("多纳泰罗") == 0) {
					GameHost.loadResource(33, 0);
					// Resource 33 is loaded before each GameHost.get(33).
					GameHost.get(33).drawFrame(g, 48, 98, portraitId, 0, 0);
					MapScene.effectSprite.drawFrame(g, 68, 91, 13);
				}
				break;

			case 3:
				g.setClip(12, 98, 151, 85);
				textX = 17;
				nameY = 108;
				width = 150;
				line = g.getFont().getHeight() + 2;
				GameUtils.drawOutlinedString(g, speakerName, 31, nameY, Graphics.TOP | Graphics.LEFT, 0x003C00, 0xFCFF4D);
				f = GameUtils.drawWrappedText(g, dialogBody, dialogTextPos, 2, textX, nameY + line, width, line, true, 0x003C00, 0xFCFF4D);
				if (speakerName.compareTo("多纳泰罗") == 0) {
					GameHost.loadResource(33, 0);
					GameHost.get(33).drawFrame(g, 48, 98, portraitId, 0, 0);
					MapScene.effectSprite.drawFrame(g, 68, 91, 13);
				}
				if (speakerName.compareTo("来昂那多") == 0) {
					GameHost.loadResource(34, 0);
					GameHost.get(34).drawFrame(g, 118, 98, portraitId | 0x80000000, 0, 0);
					MapScene.effectSprite.drawFrame(g, 99, 91, 0x800D);
				}
				break;

			case 4:
				g.setClip(12, 98, 151, 85);
				textX = 17;
				nameY = 108;
				width = 150;
				line = g.getFont().getHeight() + 2;
				GameUtils.drawOutlinedString(g, speakerName, 31, nameY, Graphics.TOP | Graphics.LEFT, 0x003C00, 0xFCFF4D);
				f = GameUtils.drawWrappedText(g, dialogBody, dialogTextPos, 2, textX, nameY + line, width, line, true, 0x003C00, 0xFCFF4D);
				if (speakerName.compareTo("多纳泰罗") == 0) {
					GameHost.loadResource(33, 0);
					GameHost.get(33).drawFrame(g, 48, 98, portraitId, 0, 0);
					MapScene.effectSprite.drawFrame(g, 68, 91, 13);
				}
				if (speakerName.compareTo("斯普林特") == 0) {
					MapScene.fontSprite.drawFrame(g, 84, 35, 0x8000);
					MapScene.effectSprite.drawFrame(g, 99, 91, 0x800D);
				}
				break;

			default:
				break;
		}

		int key = pollKey();
		if (key == 0x10 || key == 0x40000) {
			if (f) {
				dialogTextPos = 0;
				lineIndex++;
				currentLine = GameUtils.getLine(dialogData, lineIndex);
				if (chapter == 4) {
					if (lineIndex < 3) {
						if (currentLine != null) {
							speakerName = GameUtils.getPrefix(currentLine);
							portraitId = GameUtils.getPercentDigit(currentLine);
							dialogBody = GameUtils.getSuffix(currentLine);
							return;
						}
					}
				} else if (currentLine != null) {
					speakerName = GameUtils.getPrefix(currentLine);
					portraitId = GameUtils.getPercentDigit(currentLine);
					dialogBody = GameUtils.getSuffix(currentLine);
					return;
				}
				dialogData = null;
				currentLine = null;
				speakerName = null;
				dialogBody = null;

				if (chapter == 4) {
					Hero.mode = 1;
				}
				// With the lines finished, the loading screen shows while a new thread runs
				// backToTitle, which loads the chapter's world; loadStep 0 restarts the progress
				// bar.
				loadingDots = 6;
				MapScene.loadStep = 0;
				screenState = 17;
				new Thread() {
					private final GameScreen screen;

					{
						this.screen = GameScreen.this;
					}

					public void run() {
						screen.backToTitle();
					}

				}
				.start();
			} else {
				// Unfinished body: reveal 2 more, the same count passed to drawWrappedText.
				dialogTextPos += 2;
			}
		}

		// The arrow dips 1 px on one frame in five (frameCount % 5 == 1), and the prompt shows on
		// three frames in five, so it blinks.
		if (GameMIDlet.frameCount % 5 == 1) {
			MapScene.effectSprite.drawFrame(g, 5, 190 + GameMIDlet.frameCount % 5, 2);
		} else {
			MapScene.effectSprite.drawFrame(g, 5, 190, 2);
		}

		g.setClip(0, 0, 176, 208);
		if (GameMIDlet.frameCount % 5 == 0 || GameMIDlet.frameCount % 5 == 1 || GameMIDlet.frameCount % 5 == 2) {
			GameUtils.drawOutlinedString(g, "按5键继续", 88, 206, Graphics.BOTTOM | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		}
	}

	/**
	 * Shows the chapter number and waits for confirm. Chapters 0, 3 and 4 then set a map id and
	 * start their story dialog (14); the others show a briefing text on screen 18.
	 */
	private void paintChapterIntro(Graphics g) {
		// advanceChapter lowers chapterPending, so chapter goes up once although this runs on each
		// frame.
		if (chapterPending) {
			advanceChapter();
		}
		if (bgImage == null) {
			try {
				bgImage = GameUtils.loadImage("/res/img.bin", 0);
			} catch (Exception e1) {
				System.out.println("找不到文件");
			}
		}
		g.drawImage(bgImage, 0, 0, 0);

		g.setClip(12, 89, 151, 30);
		fillPixelBuffer(0x0203, 12);
		drawPixelBuffer(g, 208, 0x35174A, 1);

		g.setClip(27, 88, 148 - 27 + 1, 91 - 88 + 1);
		g.setColor(0x004800);
		g.fillRect(27, 88, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 89, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 90, 148 - 27 + 1, 1);
		g.setColor(0x310048);
		g.fillRect(27, 91, 148 - 27 + 1, 1);
		g.setClip(27, 118, 148 - 27 + 1, 121 - 118 + 1);
		g.setColor(0x310048);
		g.fillRect(27, 118, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 119, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 120, 148 - 27 + 1, 1);
		g.setColor(0x004800);
		g.fillRect(27, 121, 148 - 27 + 1, 1);

		MapScene.effectSprite.drawFrame(g, 149, 86, 1);
		MapScene.effectSprite.drawFrame(g, 149, 104, 0x4001);
		MapScene.effectSprite.drawFrame(g, 8, 86, 0x8001);
		MapScene.effectSprite.drawFrame(g, 8, 104, 0xC001);

		g.setClip(0, 0, 176, 208);
		GameUtils.drawOutlinedString(g, "第 " + (chapter + 1) + " 章", 88, 98, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		if (GameMIDlet.frameCount % 5 == 0 || GameMIDlet.frameCount % 5 == 1 || GameMIDlet.frameCount % 5 == 2) {
			GameUtils.drawOutlinedString(g, "按5键继续", 88, 206, Graphics.BOTTOM | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		}

		int key = pollKey();
		if (key == 0x10 || key == 0x40000) {
			// Chapter to map id: 0 gives 3, 3 gives 11, 4 gives 5. Chapter to briefing section: 1
			// gives 3, 2 gives 5, 5 gives 6, 6 gives 7, 7 gives 8. A chapter above 7 reaches
			// screen 18 with whatever messageText it already has.
			switch (chapter) {
				case 0:
				case 3:
				case 4:
					switch (chapter) {
						case 0:
							mapId = 3;
							break;

						case 3:
							mapId = 11;
							break;

						case 4:
							mapId = 5;
							break;
					}
					lineIndex = 0;
					dialogData = GameUtils.loadString(dialogPath, chapter);
					currentLine = GameUtils.getLine(dialogData, lineIndex);
					speakerName = GameUtils.getPrefix(currentLine);
					portraitId = GameUtils.getPercentDigit(currentLine);
					dialogBody = GameUtils.getSuffix(currentLine);
					screenState = 14;
					break;

				default:
					if (chapter == 7) {
						Hero.mode = 2;
					}
					MapScene.loadStep = 0;
					screenState = 18;
					switch (chapter) {
						case 1:
							messageText = GameUtils.loadTextWithHeader("/res/string.bin", 3, textArgs);
							textScroll = 0;
							break;

						case 2:
							messageText = GameUtils.loadTextWithHeader("/res/string.bin", 5, textArgs);
							textScroll = 0;
							break;

						case 5:
							messageText = GameUtils.loadTextWithHeader("/res/string.bin", 6, textArgs);
							textScroll = 0;
							break;

						case 6:
							messageText = GameUtils.loadTextWithHeader("/res/string.bin", 7, textArgs);
							textScroll = 0;
							break;

						case 7:
							messageText = GameUtils.loadTextWithHeader("/res/string.bin", 8, textArgs);
							textScroll = 0;
							break;
					}
					break;
			}
		}
	}

	/**
	 * Asks whether to turn sound on; 0x40000 means yes and 0x80000 no. Opened from the menu it
	 * returns there. Opened from the splash it starts sound 0 if sound is on and goes to the title
	 * screen (24).
	 */
	private void paintSoundPrompt(Graphics g) {
		// A height of 400 exceeds the screen, so the whole canvas is cleared.
		GameUtils.fillClippedRect(g, 0, 0, 176, 400, 0);

		GameUtils.drawYesNoButtons(g, 176, 208, true, true);
		g.setColor(0xFCFF4D);

		if (!skipPanel) {
			g.setClip(12, 89, 151, 30);
			fillPixelBuffer(0x0203, 12);
			drawPixelBuffer(g, 208, 0x35174A, 1);

			g.setClip(27, 88, 148 - 27 + 1, 91 - 88 + 1);
			g.setColor(0x004800);
			g.fillRect(27, 88, 148 - 27 + 1, 1);
			g.setColor(0x71D626);
			g.fillRect(27, 89, 148 - 27 + 1, 1);
			g.setColor(0x009000);
			g.fillRect(27, 90, 148 - 27 + 1, 1);
			g.setColor(0x310048);
			g.fillRect(27, 91, 148 - 27 + 1, 1);
			g.setClip(27, 118, 148 - 27 + 1, 121 - 118 + 1);
			g.setColor(0x310048);
			g.fillRect(27, 118, 148 - 27 + 1, 1);
			g.setColor(0x009000);
			g.fillRect(27, 119, 148 - 27 + 1, 1);
			g.setColor(0x71D626);
			g.fillRect(27, 120, 148 - 27 + 1, 1);
			g.setColor(0x004800);
			g.fillRect(27, 121, 148 - 27 + 1, 1);

			MapScene.effectSprite.drawFrame(g, 149, 86, 1);
			MapScene.effectSprite.drawFrame(g, 149, 104, 0x4001);
			MapScene.effectSprite.drawFrame(g, 8, 86, 0x8001);
			MapScene.effectSprite.drawFrame(g, 8, 104, 0xC001);
		}

		g.setClip(0, 0, 176, 208);
		GameUtils.drawOutlinedString(g, "是否开启音效", 88, 98, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);

		int key = pollKey();
		boolean flag = false;
		switch (key) {
			case 0x40000:
				soundOn = true;
				flag = true;
				break;

			case 0x80000:
				soundOn = false;
				flag = true;
				break;

			default:
				break;
		}
		if (flag) {
			if (soundFromMenu) {
				soundFromMenu = false;
				screenState = 2;
				bobOffset = 0;
				bobStep = 4;
			} else {
				if (soundOn) {
					GameUtils.playSound(0, -1);
				}
				screenState = 24;
			}
			clearKeys();
		}
	}

	/**
	 * Draws the world with a taunt panel over it and waits for confirm, then goes to the continue
	 * screen (25); rating rises by one for each frame drawn here.
	 */
	private void paintBattleScene(Graphics g) {
		rating++;
		world.render(g);
		if (GameMIDlet.frameCount % 5 == 1) {
			MapScene.effectSprite.drawFrame(g, 5, 190 + GameMIDlet.frameCount % 5, 2);
		} else {
			MapScene.effectSprite.drawFrame(g, 5, 190, 2);
		}
		MapScene.bossSprite.drawFrame(g, 49, 22, 0);

		g.setClip(12, 98, 151, 85);
		fillPixelBuffer(0x0203, 12);
		drawPixelBuffer(g, 208, 0x35174A, 1);

		g.setClip(27, 98, 148 - 27 + 1, 101 - 98 + 1);
		g.setColor(0x004800);
		g.fillRect(27, 98, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 99, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 100, 148 - 27 + 1, 1);
		g.setColor(0x310048);
		g.fillRect(27, 101, 148 - 27 + 1, 1);
		g.setClip(27, 182, 148 - 27 + 1, 185 - 182 + 1);
		g.setColor(0x310048);
		g.fillRect(27, 182, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 183, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 184, 148 - 27 + 1, 1);
		g.setColor(0x004800);
		g.fillRect(27, 185, 148 - 27 + 1, 1);

		g.setClip(162, 116, 4, 52);
		g.setColor(0x004800);
		g.fillRect(165, 116, 1, 52);
		g.setColor(0x71D626);
		g.fillRect(164, 116, 1, 52);
		g.setColor(0x009000);
		g.fillRect(163, 116, 1, 52);
		g.setColor(0x310048);
		g.fillRect(162, 116, 1, 52);
		g.setClip(10, 116, 4, 52);
		g.setColor(0x004800);
		g.fillRect(10, 116, 1, 52);
		g.setColor(0x71D626);
		g.fillRect(11, 116, 1, 52);
		g.setColor(0x009000);
		g.fillRect(12, 116, 1, 52);
		g.setColor(0x310048);
		g.fillRect(13, 116, 1, 52);

		MapScene.effectSprite.drawFrame(g, 149, 168, 0x4001);
		MapScene.effectSprite.drawFrame(g, 149, 96, 1);
		MapScene.effectSprite.drawFrame(g, 8, 96, 0x8001);
		MapScene.effectSprite.drawFrame(g, 8, 168, 0xC001);

		g.setClip(0, 0, 176, 208);
		g.setColor(0xFCFF4D);
		GameUtils.drawOutlinedString(g, "哈哈哈，还够胆来挑战我", 88, 108 - shakeOffset, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		GameUtils.drawOutlinedString(g, "么？你差得太远了！", 23, 124 - shakeOffset, 0, 0x003C00, 0xFCFF4D);

		int key = pollKey();
		if (key == 0x10 || key == 0x40000) {
			screenState = 25;
		}
	}

	/**
	 * Fills the strip with one pixel value: X gives the low 12 bits and Y the top 4, which in the
	 * 4444 ARGB format drawPixelBuffer uses are the colour and alpha. Callers pass 12 as Y except
	 * paintTitle, which passes 10.
	 */
	public void fillPixelBuffer(final int X, final int Y) {
		int pixel = (Y << 12) | X;
		for (int i = 0; i < pixelBuffer.length; i++) {
			pixelBuffer[i] = (short)pixel;
		}
	}

	/**
	 * Stamps the strip down from y 0 in 20-row steps to height H, trimming the last step; the clip
	 * on g decides what shows. With H at 208, strips start at 0, 20, up to 200, and the last is 8
	 * rows tall.
	 */
	public void drawPixelBuffer(Graphics g, final int H, final int ALPHA, int step) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		int fillHeight = 20;
		for (int y = 0; y < H; y += 20) {
			if (y + fillHeight > H) {
				fillHeight = H - y;
			}
			dg.drawPixels(pixelBuffer, true, 0, 176, 0, y, 176, fillHeight, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}

	/**
	 * Resets input, loads MapScene's shared resources and opens the menu on row 1; menuTop at 1
	 * keeps row 0 out of reach in both label layouts.
	 */
	private void initGame() {
		clearKeys();
		MapScene.loadResources();
		clearFollow();
		chapter = 0;
		worldLoaded = false;
		menuTop = 1;
		menuMax = 7;
		menuSelection = 1;
		if (skipPanel) {
		}
		screenState = 2;
		bobOffset = 0;
		bobStep = 4;
	}

	/**
	 * Builds or reuses the MapScene for a chapter. If that id is already loaded the world is just
	 * stopped, then both paths call resetScene. Exceptions from resetScene are printed and
	 * ignored; an exception during loading is printed and leaves screenState unchanged.
	 */
	private void loadWorld(int mapIndex) {
		worldReady = false;
		try {
			if (worldLoaded) {
				// 如果是已经加载过的地图，让它复位而不是重建
				if (MapScene.loadedId == mapIndex) {
					world.stop();
				} else {
					// The old world is disposed and the new one loaded while GameHost is paused
					// and ObjectPool is cleared; both are restored afterwards.
					GameHost.pause();
					ObjectPool.clear();
					world.dispose();
					world = MapScene.load(this, mapIndex);
					GameHost.resume();
					ObjectPool.restore();
				}
			} else {
				// 第一次进入游戏，首次创建
				world = MapScene.load(this, mapIndex);
			}

			try {
				world.resetScene();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			worldLoaded = true;
			worldReady = true;
			if (worldReady) {
				screenState = _screenGame;
				clearKeyState();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the pause menu, and only from play. menuItems switch to the shifted layout so row 1
	 * resumes the game; menuSelection keeps its last value.
	 */
	public void returnToTitle() {
		// 只在 _screenGame 时有效
		if (screenState == _screenGame) {
			// 标记返回主菜单模式
			returnedToTitle = true;
			menuItems[0] = "";
			menuItems[1] = "返回游戏";
			menuItems[2] = "新游戏";
			menuItems[3] = "载入游戏";
			menuItems[4] = "声音设置";
			menuItems[5] = "帮助";
			menuItems[6] = "关于";
			menuItems[7] = "退出";
			menuItems[8] = "声音 关";
			screenState = _screenMenu;
			bobOffset = 0;
			bobStep = 4;
			clearKeys();
		}
	}

	public void onSelectNone() {
		if (screenState == _screenGame) {
		}
	}

	/**
	 * Called from splash step 4; the state change takes effect on the next frame, and skipPanel
	 * hides the prompt's panel.
	 */
	public void showSoundPrompt() {
		screenState = 23;
		skipPanel = true;
	}

	/**
	 * Loads three sounds from one resource, sets the record size to 12 and reads the record, so
	 * the fields the menu checks are in memory before it opens.
	 */
	public void initAudio() {
		GameUtils.loadSounds(3, "/res/sound.bin");
		GameUtils.setRecordSize(12);
		GameUtils.loadRecord();
	}

	/**
	 * The game screen updates the world and renders it here, so play advances one step per paint.
	 * An exception from any screen is printed with the state and swallowed, leaving the frame as
	 * drawn so far.
	 */
	public void paintState(Graphics g) {
		try {
			switch (screenState) {
				default:
					break;

				case _screenSplash:
					paintSplash(g);
					break;

				case _screenMenu:
					paintMenu(g);
					break;

				case _screenGame:
					world.update();
					world.render(g);
					break;

				case 7:
					paintBattleScene(g);
					break;

				case 9:
				case 10:
					paintDialog(g);
					break;

				case 13:
					paintEnding(g);
					break;
				case 14:
					paintStoryDialog(g);
					break;
				case 15:
					paintChapterIntro(g);
					break;
				case 16:
					paintFlashTransition(g);
					break;
				case 17:
					paintLoading(g);
					break;
				case 18:
					paintChapterSelect(g);
					break;
				case 19:
					paintNeedCard(g);
					break;
				case 20:
					paintResult(g);
					break;
				case 21:
					paintScore(g);
					break;
				case 22:
					paintTutorial(g);
					break;
				case 23:
					paintSoundPrompt(g);
					break;
				case 24:
					paintTitle(g);
					break;
				case 25:
					paintContinue(g);
					break;
				case 26:
					paintNoSave(g);
					break;
				case 28:
					paintWarning(g);
					break;
				case 29:
					paintOverwriteConfirm(g);
					break;
				case 30:
					paintConfirmLoad(g);
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Exception: painting err: _state = " + screenState + "  info = " + ex);
		}
	}

	/**
	 * The same paged-text screen as paintDialog, but 0x80000 drops the text and goes to the score
	 * screen (21).
	 */
	private void paintConfirmLoad(Graphics g) {
		if (bgImage == null) {
			try {
				bgImage = GameUtils.loadImage("/res/img.bin", 0);
			} catch (Exception e1) {
				System.out.println("找不到文件");
			}
		}
		g.drawImage(bgImage, 0, 0, 0);
		GameUtils.drawPageButtons(g, 176, 208, textArgs[0] > textArgs[1], true);

		g.setClip(12, 13, 151, 185 - 13 + 1);
		fillPixelBuffer(0x0203, 12);
		drawPixelBuffer(g, 208, 0x35174A, 1);

		g.setClip(27, 12, 148 - 27 + 1, 15 - 12 + 1);
		g.setColor(0x004800);
		g.fillRect(27, 12, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 13, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 14, 148 - 27 + 1, 1);
		g.setColor(0x310048);
		g.fillRect(27, 15, 148 - 27 + 1, 1);
		g.setClip(27, 184, 148 - 27 + 1, 187 - 184 + 1);
		g.setColor(0x310048);
		g.fillRect(27, 184, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 185, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 186, 148 - 27 + 1, 1);
		g.setColor(0x004800);
		g.fillRect(27, 187, 148 - 27 + 1, 1);

		g.setClip(162, 30, 4, 148);
		g.setColor(0x004800);
		g.fillRect(165, 30, 1, 177 - 30 + 1);
		g.setColor(0x71D626);
		g.fillRect(164, 30, 1, 177 - 30 + 1);
		g.setColor(0x009000);
		g.fillRect(163, 30, 1, 177 - 30 + 1);
		g.setColor(0x310048);
		g.fillRect(162, 30, 1, 177 - 30 + 1);
		g.setClip(10, 30, 4, 148);
		g.setColor(0x004800);
		g.fillRect(10, 30, 1, 177 - 30 + 1);
		g.setColor(0x71D626);
		g.fillRect(11, 30, 1, 177 - 30 + 1);
		g.setColor(0x009000);
		g.fillRect(12, 30, 1, 177 - 30 + 1);
		g.setColor(0x310048);
		g.fillRect(13, 30, 1, 177 - 30 + 1);

		MapScene.effectSprite.drawFrame(g, 149, 170, 0x4001);
		MapScene.effectSprite.drawFrame(g, 149, 10, 1);
		MapScene.effectSprite.drawFrame(g, 8, 10, 0x8001);
		MapScene.effectSprite.drawFrame(g, 8, 170, 0xC001);

		g.setColor(135, 112, 83);
		g.setClip(0, 0, 176, 208);
		boolean f = GameUtils.drawText(g, messageText, textScroll, textArgs[1], textArgs[2], textArgs[3], textArgs[4], Graphics.TOP | Graphics.LEFT);

		int key = pollKey();
		if (key == 0x40000) {
			if (f) {
				textScroll = 0;
			} else {
				textScroll += textArgs[1];
			}
			clearKeys();
		} else if (key == 0x80000) {
			messageText = null;
			screenState = 21;
			clearKeys();
		}
	}

	/**
	 * Yes (0x40000) resets progress in memory and starts a new game with briefing text 4; no
	 * (0x80000) returns to the menu. No record is written here.
	 */
	private void paintOverwriteConfirm(Graphics g) {
		if (bgImage == null) {
			try {
				bgImage = GameUtils.loadImage("/res/img.bin", 0);
			} catch (Exception e1) {
				System.out.println("找不到文件");
			}
		}
		g.drawImage(bgImage, 0, 0, 0);

		GameUtils.drawYesNoButtons(g, 176, 208, true, true);

		g.setClip(12, 89, 151, 30);
		fillPixelBuffer(0x0203, 12);
		drawPixelBuffer(g, 208, 0x35174A, 1);

		g.setClip(27, 88, 148 - 27 + 1, 91 - 88 + 1);
		g.setColor(0x004800);
		g.fillRect(27, 88, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 89, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 90, 148 - 27 + 1, 1);
		g.setColor(0x310048);
		g.fillRect(27, 91, 148 - 27 + 1, 1);
		g.setClip(27, 118, 148 - 27 + 1, 121 - 118 + 1);
		g.setColor(0x310048);
		g.fillRect(27, 118, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 119, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 120, 148 - 27 + 1, 1);
		g.setColor(0x004800);
		g.fillRect(27, 121, 148 - 27 + 1, 1);

		MapScene.effectSprite.drawFrame(g, 149, 86, 1);
		MapScene.effectSprite.drawFrame(g, 149, 104, 0x4001);
		MapScene.effectSprite.drawFrame(g, 8, 86, 0x8001);
		MapScene.effectSprite.drawFrame(g, 8, 104, 0xC001);

		g.setClip(0, 0, 176, 208);
		GameUtils.drawOutlinedString(g, "是否覆盖存档", 88, 98, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);

		int key = pollKey();
		switch (key) {
			case 0x40000:
				Sprite.score = 0;
				rating = 0;
				screenState = 18;
				messageText = GameUtils.loadTextWithHeader("/res/string.bin", 4, textArgs);
				textScroll = 0;
				bgImage = null;
				chapter = 0;
				PlayerSprite.respawnPending = false;
				PlayerSprite.freezeInput = false;
				EnemyFighter.activeCount = 0;
				if (world != null) {
					world.remainingTime = 0;
					world.eventMode = 0;
					world.repeatCount = 0;
					world.spawnX = 0;
					world.spawnY = 0;

					world.staticFlag = 0;
				}
				clearFollow();
				break;

			case 0x80000:
				screenState = 2;
				bobOffset = 0;
				bobStep = 4;
				break;

			default:
				break;
		}
	}

	/**
	 * Title screen with a blinking start prompt. Confirm stops any playing sound, frees bigImage
	 * and shows the loading screen while resetMenu runs on its own thread.
	 */
	private void paintTitle(Graphics g) {
		if (bgImage == null) {
			try {
				bgImage = GameUtils.loadImage("/res/img.bin", 0);
			} catch (Exception e1) {
				System.out.println("找不到文件");
			}
		}
		if (smallImage == null) {
			try {
				smallImage = GameUtils.loadImage("/res/img.bin", 2);
			} catch (Exception e1) {
				System.out.println("找不到文件");
			}
		}
		g.drawImage(bgImage, 0, 0, 0);
		g.setClip(0, 0, 176, 208);
		g.setColor(0xFFFF00);
		g.fillRect(0, 104, 176, 3);
		g.fillRect(0, 143, 176, 3);
		g.setColor(0x003100);
		g.fillRect(0, 107, 176, 3);
		g.fillRect(0, 140, 176, 3);
		g.setClip(0, 110, 176, 110 + 29 - 110 + 1);
		fillPixelBuffer(0x00F3, 10);
		drawPixelBuffer(g, 208, 0x35174A, 1);
		g.setClip(0, 0, 176, 208);

		// Anchor 1 | 16 is HCENTER | TOP, so each image is centred on x 88.
		g.drawImage(smallImage, 88, 57, 1 | 16);
		g.drawImage(bigImage, 88, 124, 1 | 16);
		if (GameMIDlet.frameCount % 5 == 0 || GameMIDlet.frameCount % 5 == 1 || GameMIDlet.frameCount % 5 == 2) {
			GameUtils.drawOutlinedString(g, "[Sharer01分享]按5键开始", 88, 203, Graphics.BOTTOM | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		}

		int key = pollKey();
		if (key == 0x10 || key == 0x40000) {
			if (GameUtils.isPlaying()) {
				GameUtils.stopSound();
			}
			bigImage = null;
			loadingDots = 6;
			MapScene.loadStep = 0;
			screenState = 17;
			new Thread() {
				private final GameScreen screen;

				{
					this.screen = GameScreen.this;
				}

				public void run() {
					screen.resetMenu();
				}

			}
			.start();
		}
	}

	/**
	 * Briefing text screen (18) with skip buttons; 0x40000 pages through it and 0x80000 leaves.
	 * For chapter 0, leaving goes to the chapter intro (15); other chapters start at once through
	 * the loader thread and backToTitle.
	 */
	private void paintChapterSelect(Graphics g) {
		if (bgImage == null) {
			try {
				bgImage = GameUtils.loadImage("/res/img.bin", 0);
			} catch (Exception e1) {
				System.out.println("找不到文件");
			}
		}
		g.drawImage(bgImage, 0, 0, 0);

		g.setClip(12, 13, 151, 185 - 13 + 1);
		fillPixelBuffer(0x0203, 12);
		drawPixelBuffer(g, 208, 0x35174A, 1);

		g.setClip(27, 12, 148 - 27 + 1, 15 - 12 + 1);
		g.setColor(0x004800);
		g.fillRect(27, 12, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 13, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 14, 148 - 27 + 1, 1);
		g.setColor(0x310048);
		g.fillRect(27, 15, 148 - 27 + 1, 1);
		g.setClip(27, 184, 148 - 27 + 1, 187 - 184 + 1);
		g.setColor(0x310048);
		g.fillRect(27, 184, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 185, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 186, 148 - 27 + 1, 1);
		g.setColor(0x004800);
		g.fillRect(27, 187, 148 - 27 + 1, 1);

		g.setClip(162, 30, 4, 148);
		g.setColor(0x004800);
		g.fillRect(165, 30, 1, 177 - 30 + 1);
		g.setColor(0x71D626);
		g.fillRect(164, 30, 1, 177 - 30 + 1);
		g.setColor(0x009000);
		g.fillRect(163, 30, 1, 177 - 30 + 1);
		g.setColor(0x310048);
		g.fillRect(162, 30, 1, 177 - 30 + 1);
		g.setClip(10, 30, 4, 148);
		g.setColor(0x004800);
		g.fillRect(10, 30, 1, 177 - 30 + 1);
		g.setColor(0x71D626);
		g.fillRect(11, 30, 1, 177 - 30 + 1);
		g.setColor(0x009000);
		g.fillRect(12, 30, 1, 177 - 30 + 1);
		g.setColor(0x310048);
		g.fillRect(13, 30, 1, 177 - 30 + 1);

		MapScene.effectSprite.drawFrame(g, 149, 170, 0x4001);
		MapScene.effectSprite.drawFrame(g, 149, 10, 1);
		MapScene.effectSprite.drawFrame(g, 8, 10, 0x8001);
		MapScene.effectSprite.drawFrame(g, 8, 170, 0xC001);

		g.setClip(0, 0, 176, 208);
		g.setColor(0xFCFF4D);
		boolean f = GameUtils.drawText(g, messageText, textScroll, textArgs[1], textArgs[2], textArgs[3], textArgs[4], Graphics.TOP | Graphics.LEFT);

		int key = pollKey();
		switch (chapter) {
			case 0:
				GameUtils.drawSkipButtons(g, 176, 208, textArgs[0] > textArgs[1], true);
				if (key == 0x40000) {
					if (f) {
						textScroll = 0;
					} else {
						textScroll += textArgs[1];
					}
					clearKeys();
				} else if (key == 0x80000) {
					MapScene.loadStep = 0;
					textScroll = 0;
					screenState = 15;
					messageText = null;
					clearKeys();
				}
				break;

			default:
				GameUtils.drawSkipButtons(g, 176, 208, textArgs[0] > textArgs[1], true);
				if (key == 0x40000) {
					if (f) {
						textScroll = 0;
					} else {
						textScroll += textArgs[1];
					}
					clearKeys();
				} else if (key == 0x80000) {
					loadingDots = 6;
					messageText = null;
					MapScene.loadStep = 0;
					screenState = 17;
					new Thread() {
						private final GameScreen screen;

						{
							this.screen = GameScreen.this;
						}

						public void run() {
							screen.backToTitle();
						}

					}
					.start();
				}
				break;
		}
	}

	/**
	 * Drawn while a loader thread works. The bar is MapScene.loadStep × 156 / getMaxLayer px wide,
	 * so step 3 of 6 fills 78 px. The dots grow from one to six and start over.
	 */
	private void paintLoading(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 400);
		if (!skipPanel) {
			if (smallImage == null) {
				try {
					smallImage = GameUtils.loadImage("/res/img.bin", 2);
				} catch (Exception ex) {
					System.out.println("找不到文件");
				}
			}
			GameHost.loadResource(33, 0);
			GameHost.get(33).drawFrame(g, 88, 157, 3, 0, 0);
			g.setClip(0, 0, 176, 208);
			g.drawImage(smallImage, 88, 21, 1 | 16);
		}
		GameUtils.drawOutlinedString(g, "载入中，请等待", 40, 149, 0, 0x003C00, 0xFCFF4D);
		switch (loadingDots) {
			default:
				break;

			case 1:
				loadingDots = 6;
				GameUtils.drawOutlinedString(g, "......", 124, 149, 0, 0x003C00, 0xFCFF4D);
				break;

			case 2:
				loadingDots--;
				GameUtils.drawOutlinedString(g, ".....", 124, 149, 0, 0x003C00, 0xFCFF4D);
				break;

			case 3:
				loadingDots--;
				GameUtils.drawOutlinedString(g, "....", 124, 149, 0, 0x003C00, 0xFCFF4D);
				break;

			case 4:
				loadingDots--;
				GameUtils.drawOutlinedString(g, "...", 124, 149, 0, 0x003C00, 0xFCFF4D);
				break;

			case 5:
				loadingDots--;
				GameUtils.drawOutlinedString(g, "..", 124, 149, 0, 0x003C00, 0xFCFF4D);
				break;

			case 6:
				loadingDots--;
				GameUtils.drawOutlinedString(g, ".", 124, 149, 0, 0x003C00, 0xFCFF4D);
				break;
		}
		g.setColor(0x293E00);
		g.setClip(10, 134, 156, 138 - 134 + 1);
		g.fillRect(10, 134, 156, 138 - 134 + 1);
		g.setColor(0x71D626);
		g.fillRect(10, 134, MapScene.loadStep * 156 / MapScene.getMaxLayer(), 5);
		PlayerSprite.respawnPending = false;
	}

	/**
	 * Only from play: opens the menu on row 1 and stops sound if it is on; unlike returnToTitle it
	 * leaves the labels alone.
	 */
	public void pauseGame() {
		if (screenState == _screenGame) {
			menuSelection = 1;
			screenState = _screenMenu;
			bobOffset = 0;
			bobStep = 4;
			clearKeys();
			if (soundOn) {
				GameUtils.stopSound();
			}
		}
	}

	/**
	 * Static entry that starts the cover-and-reveal transition (16) and stores where to put the
	 * hero once the screen is covered.
	 */
	public static void enterBattle(int battleType, int battleX, int battleY) {
		inBattle = true;
		_battleMode = battleType;
		playerX = battleX;
		playerY = battleY;
		transitionStep = 0;
		fadeOutStep = 0;
		screenState = 16;
	}

	public void resumeGame() {
		if (screenState == 24 && soundOn) {
			GameUtils.resumeSound();
		}
	}

	public static void advanceChapter() {
		chapter++;
		chapterPending = false;
	}

	/**
	 * Bars grow in from all four edges in g's current colour, 10 px tall and 8 px wide per step.
	 * At step 11 they reach 110 and 88 px, which covers the 176 by 208 screen, and only then does
	 * the hero get frame 35 and move. The bars then shrink from 10 to 0 and play resumes.
	 */
	private void paintFlashTransition(Graphics g) {
		inBattle = false;
		world.render(g);
		g.setClip(0, 0, 176, 208);
		PlayerSprite player = (PlayerSprite)world.getHero();
		int blockWidth = 8;
		int blockHeight = 10;
		if (transitionStep >= 0) {
			transitionStep++;
			g.fillRect(0, 0, 176, blockHeight * transitionStep);
			g.fillRect(0, 0, blockWidth * transitionStep, 208);
			g.fillRect(0, 208 - blockHeight * transitionStep, 176, blockHeight * transitionStep);
			g.fillRect(176 - blockWidth * transitionStep, 0, blockWidth * transitionStep, 208);
			if (transitionStep > 10) {
				transitionStep = -1;
				fadeOutStep = 11;
				player.setFrame(35);
				player.placeAt(_battleMode, playerX, playerY);
			}
		} else {
			fadeOutStep--;
			g.fillRect(0, 0, 176, blockHeight * fadeOutStep);
			g.fillRect(0, 0, blockWidth * fadeOutStep, 208);
			g.fillRect(0, 208 - blockHeight * fadeOutStep, 176, blockHeight * fadeOutStep);
			g.fillRect(176 - blockWidth * fadeOutStep, 0, blockWidth * fadeOutStep, 208);
			if (fadeOutStep < 1) {
				fadeOutStep = 0;
				screenState = _screenGame;
			}
		}
	}

	/**
	 * Pauses play over the world with an ambush warning and a portrait; confirm returns to play.
	 */
	private void paintWarning(Graphics g) {
		world.render(g);
		g.setClip(12, 98, 151, 85);
		fillPixelBuffer(0x0203, 12);
		drawPixelBuffer(g, 208, 0x35174A, 1);

		g.setClip(27, 98, 148 - 27 + 1, 101 - 98 + 1);
		g.setColor(0x004800);
		g.fillRect(27, 98, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 99, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 100, 148 - 27 + 1, 1);
		g.setColor(0x310048);
		g.fillRect(27, 101, 148 - 27 + 1, 1);
		g.setClip(27, 182, 148 - 27 + 1, 185 - 182 + 1);
		g.setColor(0x310048);
		g.fillRect(27, 182, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 183, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 184, 148 - 27 + 1, 1);
		g.setColor(0x004800);
		g.fillRect(27, 185, 148 - 27 + 1, 1);

		g.setClip(162, 116, 4, 52);
		g.setColor(0x004800);
		g.fillRect(165, 116, 1, 52);
		g.setColor(0x71D626);
		g.fillRect(164, 116, 1, 52);
		g.setColor(0x009000);
		g.fillRect(163, 116, 1, 52);
		g.setColor(0x310048);
		g.fillRect(162, 116, 1, 52);
		g.setClip(10, 116, 4, 52);
		g.setColor(0x004800);
		g.fillRect(10, 116, 1, 52);
		g.setColor(0x71D626);
		g.fillRect(11, 116, 1, 52);
		g.setColor(0x009000);
		g.fillRect(12, 116, 1, 52);
		g.setColor(0x310048);
		g.fillRect(13, 116, 1, 52);

		MapScene.effectSprite.drawFrame(g, 149, 96, 1);
		MapScene.effectSprite.drawFrame(g, 149, 168, 0x4001);
		MapScene.effectSprite.drawFrame(g, 8, 96, 0x8001);
		MapScene.effectSprite.drawFrame(g, 8, 168, 0xC001);

		GameHost.loadResource(33, 0);
		GameHost.get(33).drawFrame(g, 88, 98, 0, 0, 0);

		g.setClip(0, 0, 176, 208);
		g.setColor(0xFCFF4D);
		GameUtils.drawOutlinedString(g, "注意，有埋伏", 88, 128, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);

		int key = pollKey();
		if (key == 0x10 || key == 0x40000) {
			screenState = _screenGame;
		}
	}

	/**
	 * Game-over screen; confirm restores the first menu layout and returns to the menu.
	 */
	private void paintEnding(Graphics g) {
		if (bgImage == null) {
			try {
				bgImage = GameUtils.loadImage("/res/img.bin", 0);
			} catch (Exception e1) {
				System.out.println("找不到文件");
			}
		}
		g.drawImage(bgImage, 0, 0, 0);

		g.setClip(12, 61, 151, 105 - 61 + 1);
		fillPixelBuffer(0x0203, 12);
		drawPixelBuffer(g, 208, 0x35174A, 1);

		g.setClip(27, 60, 148 - 27 + 1, 63 - 60 + 1);
		g.setColor(0x004800);
		g.fillRect(27, 60, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 61, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 62, 148 - 27 + 1, 1);
		g.setColor(0x310048);
		g.fillRect(27, 63, 148 - 27 + 1, 1);
		g.setClip(27, 104, 148 - 27 + 1, 107 - 104 + 1);
		g.setColor(0x310048);
		g.fillRect(27, 104, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 105, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 106, 148 - 27 + 1, 1);
		g.setColor(0x004800);
		g.fillRect(27, 107, 148 - 27 + 1, 1);

		g.setClip(162, 78, 4, 15);
		g.setColor(0x004800);
		g.fillRect(165, 78, 1, 15);
		g.setColor(0x71D626);
		g.fillRect(164, 78, 1, 15);
		g.setColor(0x009000);
		g.fillRect(163, 78, 1, 15);
		g.setColor(0x310048);
		g.fillRect(162, 78, 1, 15);
		g.setClip(10, 78, 4, 15);
		g.setColor(0x004800);
		g.fillRect(10, 78, 1, 15);
		g.setColor(0x71D626);
		g.fillRect(11, 78, 1, 15);
		g.setColor(0x009000);
		g.fillRect(12, 78, 1, 15);
		g.setColor(0x310048);
		g.fillRect(13, 78, 1, 15);

		MapScene.effectSprite.drawFrame(g, 149, 58, 1);
		MapScene.effectSprite.drawFrame(g, 149, 90, 0x4001);
		MapScene.effectSprite.drawFrame(g, 8, 58, 0x8001);
		MapScene.effectSprite.drawFrame(g, 8, 90, 0xC001);

		g.setClip(0, 0, 176, 208);
		GameUtils.drawOutlinedString(g, "祝您愉快", 88, 86, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		GameUtils.drawOutlinedString(g, "游戏结束", 88, 70, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		GameUtils.drawOutlinedString(g, "按5键返回", 88, 206, Graphics.BOTTOM | Graphics.HCENTER, 0x003C00, 0xFCFF4D);

		int key = pollKey();
		if (key == 0x10 || key == 0x40000) {
			returnedToTitle = false;

			menuItems[0] = "返回游戏";
			menuItems[1] = "新游戏";
			menuItems[2] = "载入游戏";
			menuItems[3] = "声音设置";
			menuItems[4] = "返回游戏";
			menuItems[5] = "帮助";
			menuItems[6] = "关于";
			menuItems[7] = "退出";
			menuItems[8] = "声音 关";
			screenState = 2;
			bobOffset = 0;
			bobStep = 4;
		}
	}

	/**
	 * Says there is no save; only 0x80000 leaves, back to the menu.
	 */
	private void paintNoSave(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 208);
		GameUtils.drawPageButtons(g, 176, 208, false, true);

		g.setClip(12, 61, 151, 105 - 61 + 1);
		fillPixelBuffer(0x0203, 12);
		drawPixelBuffer(g, 208, 0x35174A, 1);

		g.setClip(27, 60, 148 - 27 + 1, 63 - 60 + 1);
		g.setColor(0x004800);
		g.fillRect(27, 60, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 61, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 62, 148 - 27 + 1, 1);
		g.setColor(0x310048);
		g.fillRect(27, 63, 148 - 27 + 1, 1);
		g.setClip(27, 104, 148 - 27 + 1, 107 - 104 + 1);
		g.setColor(0x310048);
		g.fillRect(27, 104, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 105, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 106, 148 - 27 + 1, 1);
		g.setColor(0x004800);
		g.fillRect(27, 107, 148 - 27 + 1, 1);

		g.setClip(162, 78, 4, 15);
		g.setColor(0x004800);
		g.fillRect(165, 78, 1, 15);
		g.setColor(0x71D626);
		g.fillRect(164, 78, 1, 15);
		g.setColor(0x009000);
		g.fillRect(163, 78, 1, 15);
		g.setColor(0x310048);
		g.fillRect(162, 78, 1, 15);
		g.setClip(10, 78, 4, 15);
		g.setColor(0x004800);
		g.fillRect(10, 78, 1, 15);
		g.setColor(0x71D626);
		g.fillRect(11, 78, 1, 15);
		g.setColor(0x009000);
		g.fillRect(12, 78, 1, 15);
		g.setColor(0x310048);
		g.fillRect(13, 78, 1, 15);

		MapScene.effectSprite.drawFrame(g, 149, 58, 1);
		MapScene.effectSprite.drawFrame(g, 149, 90, 0x4001);
		MapScene.effectSprite.drawFrame(g, 8, 58, 0x8001);
		MapScene.effectSprite.drawFrame(g, 8, 90, 0xC001);

		g.setClip(0, 0, 176, 208);
		GameUtils.drawOutlinedString(g, "请返回", 88, 86, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		GameUtils.drawOutlinedString(g, "你还没有存档，", 88, 70, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);

		int key = pollKey();
		if (key == 0x80000) {
			screenState = 2;
			bobOffset = 0;
			bobStep = 4;
		}
	}

	/**
	 * Reached from the taunt screen (7). Confirm revives: with fields 2 and 4 both 0 the chapter
	 * restarts from its intro; otherwise the old hero is paused, a new one is created at field 2 ×
	 * 16, field 4 × 16, and play resumes at once. 0x80000 returns to the menu.
	 */
	private void paintContinue(Graphics g) {
		EnemyFighter.activeCount = 0;
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 208);
		if (GameMIDlet.frameCount % 5 == 1) {
			MapScene.effectSprite.drawFrame(g, 5, 190 + GameMIDlet.frameCount % 5, 2);
		} else {
			MapScene.effectSprite.drawFrame(g, 5, 190, 2);
		}
		g.setClip(12, 89, 151, 30);
		fillPixelBuffer(0x0203, 12);
		drawPixelBuffer(g, 208, 0x35174A, 1);

		g.setClip(27, 88, 148 - 27 + 1, 91 - 88 + 1);
		g.setColor(0x004800);
		g.fillRect(27, 88, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 89, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 90, 148 - 27 + 1, 1);
		g.setColor(0x310048);
		g.fillRect(27, 91, 148 - 27 + 1, 1);
		g.setClip(27, 118, 148 - 27 + 1, 121 - 118 + 1);
		g.setColor(0x310048);
		g.fillRect(27, 118, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 119, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 120, 148 - 27 + 1, 1);
		g.setColor(0x004800);
		g.fillRect(27, 121, 148 - 27 + 1, 1);

		MapScene.effectSprite.drawFrame(g, 149, 86, 1);
		MapScene.effectSprite.drawFrame(g, 149, 104, 0x4001);
		MapScene.effectSprite.drawFrame(g, 8, 86, 0x8001);
		MapScene.effectSprite.drawFrame(g, 8, 104, 0xC001);

		g.setClip(0, 0, 176, 208);
		GameUtils.drawOutlinedString(g, "按5键复活", 88, 98, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);

		int key = pollKey();
		if (key == 0x10 || key == 0x40000) {
			if (GameUtils.getField(2) == 0 && GameUtils.getField(4) == 0) {

				if (!MapScene.objects[0].added) {
					MapScene.objects[0].added = true;
				}

				resetGameState();
				for (int i = 0; i < MapScene.triggered.length; i++) {
					MapScene.triggered[i] = false;
				}

				if (chapter == 4) {
					Hero.mode = 1;
				}
				screenState = 15;
			} else {

				world.getHero().pauseInStage();
				Sprite hero = world.createObject(-1, 0);
				world.setHero(hero);
				PlayerSprite player = (PlayerSprite)hero;

				resetGameState();
				for (int i = 0; i < MapScene.triggered.length; i++) {
					MapScene.triggered[i] = false;
				}

				player.placeAt(GameUtils.getField(2) * 16, GameUtils.getField(4) * 16, 0);

				// Chapter 7 brings back each object held in the hero's three slots and sets that
				// slot to 0; slots already 0 are skipped.
				if (chapter == 7) {
					Hero.mode = 2;
					if (Hero.slotOne != 0) {
						MapScene.objects[Hero.slotOne].resumeInStage();
						Hero.slotOne = 0;
					}
					if (Hero.slotTwo != 0) {
						MapScene.objects[Hero.slotTwo].resumeInStage();
						Hero.slotTwo = 0;
					}
					if (Hero.slotThree != 0) {
						MapScene.objects[Hero.slotThree].resumeInStage();
						Hero.slotThree = 0;
					}
				}
				if (chapter == 4) {
					Hero.mode = 1;
					// The boss's dialog starts again at its first line, as the chapter's start leaves it.
					lineIndex = 3;
				}
				screenState = 4;
			}
		} else if (key == 0x80000) {

			// Cancel restores the first menu layout and resets the attempt counters.
			returnedToTitle = false;

			menuItems[0] = "返回游戏";
			menuItems[1] = "新游戏";
			menuItems[2] = "载入游戏";
			menuItems[3] = "声音设置";
			menuItems[4] = "返回游戏";
			menuItems[5] = "帮助";
			menuItems[6] = "关于";
			menuItems[7] = "退出";
			menuItems[8] = "声音 关";
			screenState = 2;
			resetGameState();
			bobOffset = 0;
			bobStep = 4;
		}
	}

	/**
	 * Shows one hint over the world. With directionTutorial set, chapters 0 and 2 get their
	 * machine-and-door hint and others only the panel; otherwise the charge-attack hint shows.
	 * Confirm returns to play.
	 */
	private void paintTutorial(Graphics g) {
		world.render(g);
		g.setClip(12, 98, 151, 85);
		fillPixelBuffer(0x0203, 12);
		drawPixelBuffer(g, 208, 0x35174A, 1);

		g.setClip(27, 98, 148 - 27 + 1, 101 - 98 + 1);
		g.setColor(0x004800);
		g.fillRect(27, 98, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 99, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 100, 148 - 27 + 1, 1);
		g.setColor(0x310048);
		g.fillRect(27, 101, 148 - 27 + 1, 1);
		g.setClip(27, 182, 148 - 27 + 1, 185 - 182 + 1);
		g.setColor(0x310048);
		g.fillRect(27, 182, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 183, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 184, 148 - 27 + 1, 1);
		g.setColor(0x004800);
		g.fillRect(27, 185, 148 - 27 + 1, 1);

		g.setClip(162, 116, 4, 52);
		g.setColor(0x004800);
		g.fillRect(165, 116, 1, 52);
		g.setColor(0x71D626);
		g.fillRect(164, 116, 1, 52);
		g.setColor(0x009000);
		g.fillRect(163, 116, 1, 52);
		g.setColor(0x310048);
		g.fillRect(162, 116, 1, 52);
		g.setClip(10, 116, 4, 52);
		g.setColor(0x004800);
		g.fillRect(10, 116, 1, 52);
		g.setColor(0x71D626);
		g.fillRect(11, 116, 1, 52);
		g.setColor(0x009000);
		g.fillRect(12, 116, 1, 52);
		g.setColor(0x310048);
		g.fillRect(13, 116, 1, 52);

		MapScene.effectSprite.drawFrame(g, 149, 96, 1);
		MapScene.effectSprite.drawFrame(g, 149, 168, 0x4001);
		MapScene.effectSprite.drawFrame(g, 8, 96, 0x8001);
		MapScene.effectSprite.drawFrame(g, 8, 168, 0xC001);

		GameHost.loadResource(33, 0);
		GameHost.get(33).drawFrame(g, 88, 98, 0, 0, 0);

		g.setClip(0, 0, 176, 208);
		g.setColor(0xFCFF4D);
		if (directionTutorial) {
			if (chapter == 0) {
				g.setClip(12, 98, 151, 85);
				GameUtils.drawOutlinedString(g, "按方向键上键操作机器,", 23, 108, 0, 0x003C00, 0xFCFF4D);
				GameUtils.drawOutlinedString(g, "将打开下方的门，从下方", 23, 124, 0, 0x003C00, 0xFCFF4D);
				GameUtils.drawOutlinedString(g, "打开的门过关！！", 23, 140, 0, 0x003C00, 0xFCFF4D);
			} else if (chapter == 2) {
				GameUtils.drawOutlinedString(g, "按方向键上键操作机器,", 23, 108, 0, 0x003C00, 0xFCFF4D);
				GameUtils.drawOutlinedString(g, "将打开旁边的门，从旁边", 23, 124, 0, 0x003C00, 0xFCFF4D);
				GameUtils.drawOutlinedString(g, "打开的门传送！！", 23, 140, 0, 0x003C00, 0xFCFF4D);
			}
		} else {
			GameUtils.drawOutlinedString(g, "按住“0”号键蓄力攻击,", 23, 108, 0, 0x003C00, 0xFCFF4D);
			GameUtils.drawOutlinedString(g, "攻击力将加强", 23, 124, 0, 0x003C00, 0xFCFF4D);
		}

		int key = pollKey();
		if (key == 0x10 || key == 0x40000) {
			screenState = _screenGame;
		}
	}

	/**
	 * End-of-chapter summary: chapter number, stage score, total score and a title from rating,
	 * with the hero drawn and animated on each frame. Confirm saves progress and goes to the next
	 * chapter intro, or to the ending when Hero.mode is 4.
	 */
	private void paintScore(Graphics g) {
		if (bgImage == null) {
			try {
				bgImage = GameUtils.loadImage("/res/img.bin", 0);
			} catch (Exception e1) {
				System.out.println("找不到文件");
			}
		}
		g.drawImage(bgImage, 0, 0, 0);
		if (smallImage == null) {
			try {
				smallImage = GameUtils.loadImage("/res/img.bin", 2);
			} catch (Exception e1) {
				System.out.println("找不到文件");
			}
		}

		g.setClip(12, 13, 151, 185 - 13 + 1);
		fillPixelBuffer(0x0203, 12);
		drawPixelBuffer(g, 208, 0x35174A, 1);

		g.setClip(27, 12, 148 - 27 + 1, 15 - 12 + 1);
		g.setColor(0x004800);
		g.fillRect(27, 12, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 13, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 14, 148 - 27 + 1, 1);
		g.setColor(0x310048);
		g.fillRect(27, 15, 148 - 27 + 1, 1);
		g.setClip(27, 184, 148 - 27 + 1, 187 - 184 + 1);
		g.setColor(0x310048);
		g.fillRect(27, 184, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 185, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 186, 148 - 27 + 1, 1);
		g.setColor(0x004800);
		g.fillRect(27, 187, 148 - 27 + 1, 1);

		g.setClip(162, 30, 4, 148);
		g.setColor(0x004800);
		g.fillRect(165, 30, 1, 177 - 30 + 1);
		g.setColor(0x71D626);
		g.fillRect(164, 30, 1, 177 - 30 + 1);
		g.setColor(0x009000);
		g.fillRect(163, 30, 1, 177 - 30 + 1);
		g.setColor(0x310048);
		g.fillRect(162, 30, 1, 177 - 30 + 1);
		g.setClip(10, 30, 4, 148);
		g.setColor(0x004800);
		g.fillRect(10, 30, 1, 177 - 30 + 1);
		g.setColor(0x71D626);
		g.fillRect(11, 30, 1, 177 - 30 + 1);
		g.setColor(0x009000);
		g.fillRect(12, 30, 1, 177 - 30 + 1);
		g.setColor(0x310048);
		g.fillRect(13, 30, 1, 177 - 30 + 1);

		MapScene.effectSprite.drawFrame(g, 149, 170, 0x4001);
		MapScene.effectSprite.drawFrame(g, 149, 10, 1);
		MapScene.effectSprite.drawFrame(g, 8, 10, 0x8001);
		MapScene.effectSprite.drawFrame(g, 8, 170, 0xC001);

		g.setClip(0, 0, 176, 208);
		GameUtils.drawOutlinedString(g, "第 " + (chapter + 1) + " 章", 88, 30, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		GameUtils.drawOutlinedString(g, "累积得分", 44, 72, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		// x is 132 minus half the digit count, 131 for a three-digit score, right-aligned.
		GameUtils.drawOutlinedString(g, String.valueOf(Sprite.score), 132 - String.valueOf(Sprite.score).length() / 2, 72, Graphics.TOP | Graphics.RIGHT, 0x003C00, 0xFCFF4D);
		GameUtils.drawOutlinedString(g, "过关评价", 44, 88, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		if (rating == 0) {
			GameUtils.drawOutlinedString(g, "资深的忍术大师", 88, 104, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		} else if (rating == 1) {
			GameUtils.drawOutlinedString(g, "冷静的武者", 88, 104, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		} else if (rating == 2) {
			GameUtils.drawOutlinedString(g, "果断的忍者", 88, 104, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		} else if (rating == 3) {
			GameUtils.drawOutlinedString(g, "轻率的冒险者", 88, 104, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		} else {
			GameUtils.drawOutlinedString(g, "无畏的小白", 88, 104, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		}
		GameUtils.drawOutlinedString(g, "本关分数", 44, 56, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		GameUtils.drawOutlinedString(g, String.valueOf(Sprite.score - lastScore), 132 - String.valueOf(Sprite.score).length() / 2, 56, Graphics.TOP | Graphics.RIGHT, 0x003C00, 0xFCFF4D);

		PlayerSprite player = (PlayerSprite)world.getHero();
		player.resetDefault();
		player.draw(g, 0, 0);
		player.advanceAnim();

		GameUtils.drawOutlinedString(g, "按5键返回", 88, 206, Graphics.BOTTOM | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
		int key = pollKey();
		if (key == 0x10 || key == 0x40000) {
			// Taken first so the next summary counts only the next chapter's points.
			lastScore = Sprite.score;
			if (Hero.mode != 4) {
				screenState = 15;
				// Chapter c saves c + 1 as field 0, so a load resumes at the next chapter, along
				// with the score. Fields 2 and 4 are zeroed after saveRecord, so the in-memory
				// record starts the next chapter with no placement. Chapter 7 and above save
				// nothing.
				switch (chapter) {
					case 0:
						GameUtils.setField(0, 1);
						GameUtils.setField(6, Sprite.score);
						GameUtils.saveRecord();
						GameUtils.setField(2, 0);
						GameUtils.setField(4, 0);
						break;

					case 1:
						GameUtils.setField(0, 2);
						GameUtils.setField(6, Sprite.score);
						GameUtils.saveRecord();
						GameUtils.setField(2, 0);
						GameUtils.setField(4, 0);
						break;

					case 2:
						GameUtils.setField(0, 3);
						GameUtils.setField(6, Sprite.score);
						GameUtils.saveRecord();
						GameUtils.setField(2, 0);
						GameUtils.setField(4, 0);
						break;

					case 3:
						GameUtils.setField(0, 4);
						GameUtils.setField(6, Sprite.score);
						GameUtils.saveRecord();
						GameUtils.setField(2, 0);
						GameUtils.setField(4, 0);
						break;

					case 4:
						GameUtils.setField(0, 5);
						GameUtils.setField(6, Sprite.score);
						GameUtils.saveRecord();
						GameUtils.setField(2, 0);
						GameUtils.setField(4, 0);
						break;

					case 5:
						GameUtils.setField(0, 6);
						GameUtils.setField(6, Sprite.score);
						GameUtils.saveRecord();
						GameUtils.setField(2, 0);
						GameUtils.setField(4, 0);
						break;

					case 6:
						GameUtils.setField(0, 7);
						GameUtils.setField(6, Sprite.score);
						GameUtils.saveRecord();
						GameUtils.setField(2, 0);
						GameUtils.setField(4, 0);
						break;

					default:
						break;
				}
			} else {
				Hero.mode = 0;
				screenState = 13;
			}
		}
	}

	/**
	 * Mid-chapter conversation over the live world. The panel draws for Hero.mode 1 or 2, or 6
	 * once Hero.countdown is at or below 0; in other modes nothing draws and confirm only advances
	 * dialogTextPos. When the lines end, play resumes and the mode moves on.
	 */
	private void paintResult(Graphics g) {
		world.render(g);
		boolean f = false;
		int textX;
		int nameY;
		int width;
		int line;
		if (Hero.mode == 6 && Hero.countdown <= 0) {
			g.setClip(12, 98, 151, 85);
			fillPixelBuffer(0x0203, 12);
			drawPixelBuffer(g, 208, 0x35174A, 1);
			g.setColor(0x7300B6);
			g.fillRect(26, 106, 83 - 26 + 1, 121 - 106 + 1);
			g.setColor(0x000000);
			g.fillRect(26, 106, 1, 1);
			g.fillRect(83, 106, 1, 1);
			g.fillRect(26, 121, 1, 1);
			g.fillRect(83, 121, 1, 1);

			g.setClip(27, 98, 148 - 27 + 1, 101 - 98 + 1);
			g.setColor(0x004800);
			g.fillRect(27, 98, 148 - 27 + 1, 1);
			g.setColor(0x71D626);
			g.fillRect(27, 99, 148 - 27 + 1, 1);
			g.setColor(0x009000);
			g.fillRect(27, 100, 148 - 27 + 1, 1);
			g.setColor(0x310048);
			g.fillRect(27, 101, 148 - 27 + 1, 1);
			g.setClip(27, 182, 148 - 27 + 1, 185 - 182 + 1);
			g.setColor(0x310048);
			g.fillRect(27, 182, 148 - 27 + 1, 1);
			g.setColor(0x009000);
			g.fillRect(27, 183, 148 - 27 + 1, 1);
			g.setColor(0x71D626);
			g.fillRect(27, 184, 148 - 27 + 1, 1);
			g.setColor(0x004800);
			g.fillRect(27, 185, 148 - 27 + 1, 1);

			g.setClip(162, 116, 4, 52);
			g.setColor(0x004800);
			g.fillRect(165, 116, 1, 52);
			g.setColor(0x71D626);
			g.fillRect(164, 116, 1, 52);
			g.setColor(0x009000);
			g.fillRect(163, 116, 1, 52);
			g.setColor(0x310048);
			g.fillRect(162, 116, 1, 52);
			g.setClip(10, 116, 4, 52);
			g.setColor(0x004800);
			g.fillRect(10, 116, 1, 52);
			g.setColor(0x71D626);
			g.fillRect(11, 116, 1, 52);
			g.setColor(0x009000);
			g.fillRect(12, 116, 1, 52);
			g.setColor(0x310048);
			g.fillRect(13, 116, 1, 52);

			MapScene.effectSprite.drawFrame(g, 149, 96, 1);
			MapScene.effectSprite.drawFrame(g, 149, 168, 0x4001);
			MapScene.effectSprite.drawFrame(g, 8, 96, 0x8001);
			MapScene.effectSprite.drawFrame(g, 8, 168, 0xC001);

			g.setClip(0, 0, 176, 208);
			if (GameMIDlet.frameCount % 5 == 0 || GameMIDlet.frameCount % 5 == 1 || GameMIDlet.frameCount % 5 == 2) {
				GameUtils.drawOutlinedString(g, "按5键继续", 88, 206, Graphics.BOTTOM | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
			}
			g.setClip(12, 98, 151, 85);
			textX = 17;
			nameY = 108;
			width = 150;
			line = g.getFont().getHeight() + 2;
			GameUtils.drawOutlinedString(g, speakerName, 31, nameY, Graphics.TOP | Graphics.LEFT, 0x003C00, 0xFCFF4D);
			f = GameUtils.drawWrappedText(g, dialogBody, dialogTextPos, 2, textX, nameY + line, width, line, true, 0x003C00, 0xFCFF4D);
			if (speakerName.compareTo("多纳泰罗") == 0) {
				GameHost.loadResource(33, 0);
				GameHost.get(33).drawFrame(g, 48, 98, portraitId, 0, 0);
				MapScene.effectSprite.drawFrame(g, 68, 91, 13);
			}
			if (speakerName.compareTo("斯雷德") == 0) {
				MapScene.bossSprite.drawFrame(g, 84, 21, 0);
				MapScene.effectSprite.drawFrame(g, 99, 91, 0x800D);
			}
		}
		if (Hero.mode == 1) {
			g.setClip(12, 98, 151, 85);
			fillPixelBuffer(0x0203, 12);
			drawPixelBuffer(g, 208, 0x35174A, 1);
			g.setColor(0x7300B6);
			g.fillRect(26, 106, 83 - 26 + 1, 121 - 106 + 1);
			g.setColor(0x000000);
			g.fillRect(26, 106, 1, 1);
			g.fillRect(83, 106, 1, 1);
			g.fillRect(26, 121, 1, 1);
			g.fillRect(83, 121, 1, 1);

			g.setClip(27, 98, 148 - 27 + 1, 101 - 98 + 1);
			g.setColor(0x004800);
			g.fillRect(27, 98, 148 - 27 + 1, 1);
			g.setColor(0x71D626);
			g.fillRect(27, 99, 148 - 27 + 1, 1);
			g.setColor(0x009000);
			g.fillRect(27, 100, 148 - 27 + 1, 1);
			g.setColor(0x310048);
			g.fillRect(27, 101, 148 - 27 + 1, 1);
			g.setClip(27, 182, 148 - 27 + 1, 185 - 182 + 1);
			g.setColor(0x310048);
			g.fillRect(27, 182, 148 - 27 + 1, 1);
			g.setColor(0x009000);
			g.fillRect(27, 183, 148 - 27 + 1, 1);
			g.setColor(0x71D626);
			g.fillRect(27, 184, 148 - 27 + 1, 1);
			g.setColor(0x004800);
			g.fillRect(27, 185, 148 - 27 + 1, 1);

			g.setClip(162, 116, 4, 52);
			g.setColor(0x004800);
			g.fillRect(165, 116, 1, 52);
			g.setColor(0x71D626);
			g.fillRect(164, 116, 1, 52);
			g.setColor(0x009000);
			g.fillRect(163, 116, 1, 52);
			g.setColor(0x310048);
			g.fillRect(162, 116, 1, 52);
			g.setClip(10, 116, 4, 52);
			g.setColor(0x004800);
			g.fillRect(10, 116, 1, 52);
			g.setColor(0x71D626);
			g.fillRect(11, 116, 1, 52);
			g.setColor(0x009000);
			g.fillRect(12, 116, 1, 52);
			g.setColor(0x310048);
			g.fillRect(13, 116, 1, 52);

			MapScene.effectSprite.drawFrame(g, 149, 96, 1);
			MapScene.effectSprite.drawFrame(g, 149, 168, 0x4001);
			MapScene.effectSprite.drawFrame(g, 8, 96, 0x8001);
			MapScene.effectSprite.drawFrame(g, 8, 168, 0xC001);

			g.setClip(0, 0, 176, 208);
			if (GameMIDlet.frameCount % 5 == 0 || GameMIDlet.frameCount % 5 == 1 || GameMIDlet.frameCount % 5 == 2) {
				GameUtils.drawOutlinedString(g, "按5键继续", 88, 206, Graphics.BOTTOM | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
			}
			g.setClip(12, 98, 151, 85);
			textX = 17;
			nameY = 108;
			width = 150;
			line = g.getFont().getHeight() + 2;
			GameUtils.drawOutlinedString(g, speakerName, 31, nameY, Graphics.TOP | Graphics.LEFT, 0x003C00, 0xFCFF4D);
			f = GameUtils.drawWrappedText(g, dialogBody, dialogTextPos, 2, textX, nameY + line, width, line, true, 0x003C00, 0xFCFF4D);
			if (speakerName.compareTo("多纳泰罗") == 0) {
				GameHost.loadResource(33, 0);
				GameHost.get(33).drawFrame(g, 48, 98, portraitId, 0, 0);
				MapScene.effectSprite.drawFrame(g, 68, 91, 13);
			}
			if (speakerName.compareTo("斯雷德") == 0) {
				MapScene.bossSprite.drawFrame(g, 84, 21, 0);
				MapScene.effectSprite.drawFrame(g, 99, 91, 0x800D);
			}
		}
		if (Hero.mode == 2) {
			g.setClip(12, 98, 151, 85);
			fillPixelBuffer(0x0203, 12);
			drawPixelBuffer(g, 208, 0x35174A, 1);
			g.setColor(0x7300B6);
			g.fillRect(26, 106, 83 - 26 + 1, 121 - 106 + 1);
			g.setColor(0x000000);
			g.fillRect(26, 106, 1, 1);
			g.fillRect(83, 106, 1, 1);
			g.fillRect(26, 121, 1, 1);
			g.fillRect(83, 121, 1, 1);

			g.setClip(27, 98, 148 - 27 + 1, 101 - 98 + 1);
			g.setColor(0x004800);
			g.fillRect(27, 98, 148 - 27 + 1, 1);
			g.setColor(0x71D626);
			g.fillRect(27, 99, 148 - 27 + 1, 1);
			g.setColor(0x009000);
			g.fillRect(27, 100, 148 - 27 + 1, 1);
			g.setColor(0x310048);
			g.fillRect(27, 101, 148 - 27 + 1, 1);
			g.setClip(27, 182, 148 - 27 + 1, 185 - 182 + 1);
			g.setColor(0x310048);
			g.fillRect(27, 182, 148 - 27 + 1, 1);
			g.setColor(0x009000);
			g.fillRect(27, 183, 148 - 27 + 1, 1);
			g.setColor(0x71D626);
			g.fillRect(27, 184, 148 - 27 + 1, 1);
			g.setColor(0x004800);
			g.fillRect(27, 185, 148 - 27 + 1, 1);

			g.setClip(162, 116, 4, 52);
			g.setColor(0x004800);
			g.fillRect(165, 116, 1, 52);
			g.setColor(0x71D626);
			g.fillRect(164, 116, 1, 52);
			g.setColor(0x009000);
			g.fillRect(163, 116, 1, 52);
			g.setColor(0x310048);
			g.fillRect(162, 116, 1, 52);
			g.setClip(10, 116, 4, 52);
			g.setColor(0x004800);
			g.fillRect(10, 116, 1, 52);
			g.setColor(0x71D626);
			g.fillRect(11, 116, 1, 52);
			g.setColor(0x009000);
			g.fillRect(12, 116, 1, 52);
			g.setColor(0x310048);
			g.fillRect(13, 116, 1, 52);

			MapScene.effectSprite.drawFrame(g, 149, 96, 1);
			MapScene.effectSprite.drawFrame(g, 149, 168, 0x4001);
			MapScene.effectSprite.drawFrame(g, 8, 96, 0x8001);
			MapScene.effectSprite.drawFrame(g, 8, 168, 0xC001);

			g.setClip(0, 0, 176, 208);
			if (GameMIDlet.frameCount % 5 == 0 || GameMIDlet.frameCount % 5 == 1 || GameMIDlet.frameCount % 5 == 2) {
				GameUtils.drawOutlinedString(g, "按5键继续", 88, 206, Graphics.BOTTOM | Graphics.HCENTER, 0x003C00, 0xFCFF4D);
			}
			g.setClip(12, 98, 151, 85);
			textX = 17;
			nameY = 108;
			width = 150;
			line = g.getFont().getHeight() + 2;
			GameUtils.drawOutlinedString(g, speakerName, 31, nameY, Graphics.TOP | Graphics.LEFT, 0x003C00, 0xFCFF4D);
			f = GameUtils.drawWrappedText(g, dialogBody, dialogTextPos, 2, textX, nameY + line, width, line, true, 0x003C00, 0xFCFF4D);
			if (speakerName.compareTo("多纳泰罗") == 0) {
				GameHost.loadResource(33, 0);
				GameHost.get(33).drawFrame(g, 48, 98, portraitId, 0, 0);
				MapScene.effectSprite.drawFrame(g, 68, 91, 13);
			}
			if (speakerName.compareTo("斯雷德") == 0) {
				MapScene.bossSprite.drawFrame(g, 84, 21, 0);
				MapScene.effectSprite.drawFrame(g, 99, 91, 0x800D);
			}
		}

		int key = pollKey();
		if (key == 0x10 || key == 0x40000) {
			if (f) {
				dialogTextPos = 0;
				lineIndex++;
				currentLine = GameUtils.getLine(dialogData, lineIndex);
				if (chapter != 4) {
					if (currentLine != null) {
						speakerName = GameUtils.getPrefix(currentLine);
						portraitId = GameUtils.getPercentDigit(currentLine);
						dialogBody = GameUtils.getSuffix(currentLine);
						return;
					}
				} else if (lineIndex < 5 && currentLine != null) {
					speakerName = GameUtils.getPrefix(currentLine);
					portraitId = GameUtils.getPercentDigit(currentLine);
					dialogBody = GameUtils.getSuffix(currentLine);
					return;
				}
				dialogData = null;
				currentLine = null;
				speakerName = null;
				dialogBody = null;
				MapScene.loadStep = 0;
				screenState = _screenGame;
				// Order matters: 6 becomes 3 before 1 becomes 6, so a mode of 1 ends at 6 instead
				// of going on to 3; 2 becomes 4.
				if (Hero.mode == 6) {
					Hero.mode = 3;
				}
				if (Hero.mode == 1) {
					Hero.mode = 6;
				}
				if (Hero.mode == 2) {
					Hero.mode = 4;
				}
			} else {
				dialogTextPos += 2;
			}
		}
	}

	/**
	 * Pauses play over the world with a message that a card is needed; confirm returns to play.
	 */
	private void paintNeedCard(Graphics g) {
		world.render(g);
		g.setClip(12, 98, 151, 85);
		fillPixelBuffer(0x0203, 12);
		drawPixelBuffer(g, 208, 0x35174A, 1);

		g.setClip(27, 98, 148 - 27 + 1, 101 - 98 + 1);
		g.setColor(0x004800);
		g.fillRect(27, 98, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 99, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 100, 148 - 27 + 1, 1);
		g.setColor(0x310048);
		g.fillRect(27, 101, 148 - 27 + 1, 1);
		g.setClip(27, 182, 148 - 27 + 1, 185 - 182 + 1);
		g.setColor(0x310048);
		g.fillRect(27, 182, 148 - 27 + 1, 1);
		g.setColor(0x009000);
		g.fillRect(27, 183, 148 - 27 + 1, 1);
		g.setColor(0x71D626);
		g.fillRect(27, 184, 148 - 27 + 1, 1);
		g.setColor(0x004800);
		g.fillRect(27, 185, 148 - 27 + 1, 1);

		g.setClip(162, 116, 4, 52);
		g.setColor(0x004800);
		g.fillRect(165, 116, 1, 52);
		g.setColor(0x71D626);
		g.fillRect(164, 116, 1, 52);
		g.setColor(0x009000);
		g.fillRect(163, 116, 1, 52);
		g.setColor(0x310048);
		g.fillRect(162, 116, 1, 52);
		g.setClip(10, 116, 4, 52);
		g.setColor(0x004800);
		g.fillRect(10, 116, 1, 52);
		g.setColor(0x71D626);
		g.fillRect(11, 116, 1, 52);
		g.setColor(0x009000);
		g.fillRect(12, 116, 1, 52);
		g.setColor(0x310048);
		g.fillRect(13, 116, 1, 52);

		MapScene.effectSprite.drawFrame(g, 149, 96, 1);
		MapScene.effectSprite.drawFrame(g, 149, 168, 0x4001);
		MapScene.effectSprite.drawFrame(g, 8, 96, 0x8001);
		MapScene.effectSprite.drawFrame(g, 8, 168, 0xC001);

		GameHost.loadResource(33, 0);
		GameHost.get(33).drawFrame(g, 88, 98, 0, 0, 0);

		g.setClip(0, 0, 176, 208);
		GameUtils.drawOutlinedString(g, "需要卡片", 88, 128, Graphics.TOP | Graphics.HCENTER, 0x003C00, 0xFCFF4D);

		int key = pollKey();
		if (key == 0x10 || key == 0x40000) {
			screenState = _screenGame;
		}
	}

}
