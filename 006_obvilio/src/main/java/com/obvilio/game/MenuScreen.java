package com.obvilio.game;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.obvilio.engine.CachedSprite;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteAnimation;
import com.obvilio.puzzle.PuzzleBook;
import com.obvilio.puzzle.PuzzleChapter;
import com.obvilio.puzzle.PuzzleStep;
import com.obvilio.util.ByteReader;
import com.obvilio.util.Draw;
import com.obvilio.util.SaveStore;
import com.obvilio.util.SoundPlayer;

public final class MenuScreen {
	private int optionCount;
	/**
	 * Chapter number shared through static access; it is read from save record 1 by the main menu,
	 * set to 0 by tickIntro, stepped within 0..12 by drawLevelSelect, copied from returnScreen by
	 * syncLevel, and indexes pages in drawCaption.
	 */
	public static int level;
	private int selected;
	/**
	 * Lowest selectable row in drawMenu; rows drawn start here and up/down wrap-around jumps
	 * between this row and the last item.
	 */
	private int firstVisible;
	/**
	 * Text loaded for the help or about screen; drawCredits draws it and sets it to null when
	 * leaving.
	 */
	private String loadedText = null;
	private int blinkTick = 0;
	/**
	 * Current state that render dispatches on; screens with no case in render (for example 13)
	 * draw nothing.
	 */
	public int screen;
	public int frameCount;
	protected GameCanvas canvas;
	protected GameScene scene;
	public static SoundPlayer sound;
	public SaveStore saveStore;
	/**
	 * ByteReader.load fills this; the code reads entries 2 and 3 as the drawing position of the
	 * loaded text and passes entry 4 to both Draw.measureText and Draw.drawWrapped.
	 */
	private static int[] loadParams = new int[5];
	/**
	 * Titles are matched by reference (==) in isEnabledItem and isEnabledLabel, so callers must
	 * pass these very elements; entry 0 is null, which drawMenu treats as no title bar, and entry
	 * 3 is the title whose confirm button is hidden and whose confirm key is refused.
	 */
	private static String[] labels = {
			null,
			"\u8986\u76d6\u5b58\u6863",
			"\u8f7d\u5165\u8fdb\u5ea6",
			"\u6682\u65e0\u8fdb\u5ea6",
			"\u58f0\u97f3\u8bbe\u7f6e",
			"\u5e2e      \u52a9",
			"\u5173      \u4e8e",
			"\u9000\u51fa\u6e38\u620f",
			"\u5f00\u542f\u58f0\u97f3",
			"\u6682\u505c\u6e38\u620f"
	};
	private static String[] pauseItems = {
			"\u8fd4\u56de\u6e38\u620f",
			"\u58f0\u97f3\u9009\u9879",
			"\u5e2e      \u52a9",
			"\u4e3b\u83dc\u5355"
	};
	private static String[] mainItems = {
			"\u65b0\u7684\u6e38\u620f",
			"\u8f7d\u5165\u6e38\u620f",
			"\u58f0\u97f3\u9009\u9879",
			"\u5e2e      \u52a9",
			"\u5173      \u4e8e"
	};
	private static String[] yesNoItems = { "\u662f", "\u5426" };
	private static String[] volumeItems = {
			"\u97f3\u91cf\u5927",
			"\u97f3\u91cf\u4e2d",
			"\u97f3\u91cf\u5c0f",
			"\u58f0\u97f3\u5173"
	};
	/**
	 * Key that started a menu's slide-out; drawMenu and drawTitleDialog set it, and the calling
	 * screen reads it after the slide-out finishes and sets it back to 0.
	 */
	private static int lastKey = 0;
	/**
	 * True while rows slide in; drawMenu sets it false when a confirm or back key starts the
	 * slide-out.
	 */
	private boolean slidingIn = false;
	private boolean slideOut = false;
	private boolean slideDone = false;
	/**
	 * Horizontal row offset in pixels: 208 puts rows fully off to the right, 0 puts them in place.
	 */
	private int slideX = 0;
	/**
	 * Per-row stagger: each row is pushed right by rowIndex times this value, 20 at the start and
	 * 0 when settled.
	 */
	private int slideY = 0;
	/**
	 * Title-bar lift in pixels, 20 for hidden and 0 for fully shown; it moves 7 per frame.
	 */
	private int slideOffset = 0;
	private int rowIndex = 0;
	/**
	 * Captions for poster pieces 0 to 3; piece 4 has none, so every use checks spriteIndex against
	 * hints.length.
	 */
	private static final String[] hints = {
			" \u4f60\u4e0d\u53ef\u80fd\u6ca1\u770b\u89c1\uff0c\u56e0\u4e3a\u2026\u2026\u3002 ",
			" \u548c\u6211\u65e0\u5173\uff0c\u6211\u6709\u4e0d\u5728\u573a\u8bc1\u660e\u3002 ",
			" \u6211\u867d\u7136\u8def\u8fc7\uff0c\u4f46\u5e76\u6ca1\u6709\u770b\u89c1\u3002 ",
			" \u5f53\u65f6\u6211\u770b\u5230\u4f60\u4e86\uff0c\u4f60\u4e5f\u5728\u573a\u3002 "
	};
	/**
	 * Steps each poster piece takes to reach its target, indexed by spriteIndex; the same value
	 * minus one is the landing tolerance, e.g. piece 1 falling from y 0 to 128 moves (128-0)/8 =
	 * 16 pixels per frame and lands after eight frames.
	 */
	private static final int[] stepDivisors = { 12, 8, 4, 7, 6 };
	/**
	 * Poster pieces that have landed; drawPosterScene redraws them each frame in their final
	 * place.
	 */
	private static boolean[] collected = new boolean[5];
	private int textWidth = 0;
	private int animStage = 0;
	private int phase = 0;
	private int spriteX;
	private int spriteY;
	private int textX;
	private int textY;
	private int lineX;
	private int lineY;
	private int stepX;
	private int stepY;
	private int textStepX;
	private int textStepY;
	private int textTargetY;
	private int textColor;
	private int textShadowColor;
	private int spriteIndex;
	private int lineFrame;
	private int lineFrames;
	private int stopFrame;
	private int flashCount = 0;
	private int holdFrames = 0;
	private boolean needsLayout = false;
	private boolean stepPending = false;
	private boolean showMarker = false;
	private boolean flashing = false;
	private boolean spritePaused = false;
	private boolean finished = false;
	private boolean landed = false;
	/**
	 * Two caption lines per chapter, indexed by level; 13 rows, which matches the 0..12 range of
	 * drawLevelSelect.
	 */
	private static String[][] pages = {
			{ "20XX\u5e74 11\u670823\u65e5 19:55", "\u4f0a\u65af\u5766\u5e03\u5c14\u7ad9" },
			{ "11\u670829\u65e5 20:08", "\u4e1c\u65b9\u5feb\u8f66\u5367\u94fa\u8f66\u53a2" },
			{ "11\u670829\u65e5 20:30", "\u4e1c\u65b9\u5feb\u8f66\u9910\u8f66" },
			{ "11\u670829\u65e5 22:25", "\u5367\u94fa\u8f66\u53a2\u8d70\u5eca" },
			{ "11\u670829\u65e5 22:15", "5\u53f7\u5305\u53a2\u5185" },
			{ "11\u670829\u65e5 22:50", "\u4e1c\u65b9\u5feb\u8f66\u9910\u8f66" },
			{ "\u4e00\u591c\u65e0\u8bed \u6b21\u65e5\u6668 07:15", "\u4e1c\u65b9\u5feb\u8f66\u5367\u94fa\u8f66\u53a2" },
			{ "11\u670830\u65e5 07:45", "\u4e1c\u65b9\u5feb\u8f66\u901a\u9053\u95f4" },
			{ "11\u670830\u65e5 08:30", "4\u53f7\u5305\u53a2\u5185" },
			{ "11\u670830\u65e5 09:00", "\u4e1c\u65b9\u5feb\u8f66\u9910\u8f66" },
			{ "11\u670830\u65e5 09:30", "\u4e1c\u65b9\u5feb\u8f66\u5367\u94fa\u8f66\u53a2" },
			{ "11\u670830\u65e5 10:30", "\u4e1c\u65b9\u5feb\u8f66\u9910\u8f66" },
			{ "11\u670830\u65e5 11:00", "\u4e1c\u65b9\u5feb\u8f66\u9910\u8f66" }
	};
	private int loadStep = 0;
	String currentText;
	/**
	 * Lines shown per text page, and the cap on revealCount.
	 */
	private int visibleLines = 5;
	int pageCount = 0;
	int pageIndex = 0;
	int revealCount = 0;
	int scrollTop = 0;
	int cursorTick = 0;
	/**
	 * Pixel width that wrapText breaks story text against.
	 */
	int lineMaxWidth = 185;
	/**
	 * Index of the last fully drawn line on the current page, -1 before any.
	 */
	private int lastVisibleLine = -1;
	private int lastLine = 0;
	private int scrollOffset = 0;
	private int scrollBarPos = 0;
	private int thumbLength = 0;
	private int scrollBarX = 0;
	private int scrollBarY = 0;
	private int scrollBarWidth = 0;
	private int scrollBarHeight = 0;
	private int clipX = 0;
	private int clipY = 0;
	private int clipW = 0;
	private int clipH = 0;
	/**
	 * Total text height after measureText, then, once initScroll subtracts clipH, the furthest
	 * distance the text can scroll up.
	 */
	private int contentHeight = 0;
	private int scrollStep = 0;
	private int barStep = 0;
	private String pendingTitle;
	private boolean fromPause;
	/**
	 * Screen the pause menu resumes to, 5 or 18, stored by toggleSound.
	 */
	private int pauseReturn = -1;
	/**
	 * drawPuzzleLoad sets this to 0 when the story pages end, and syncLevel copies it into level
	 * before loading.
	 */
	public int returnScreen;
	/**
	 * Stage counter for multi-frame loading, shared by tickIntro, startLoad, drawLoading and
	 * drawCaption; unloadScene resets it to 0.
	 */
	public static int progress;
	public String errorText;

	public MenuScreen(final GameCanvas canvas) {
		this.canvas = canvas;
		screen = 0;
	}

	public final GameCanvas getCanvas() {
		return this.canvas;
	}

	/**
	 * Puts the slide counters at the start of a slide-in: rows off at the right edge, full
	 * stagger, title bar hidden 20 pixels up, and item 0 highlighted; callers that want another
	 * highlighted item set selected after this call.
	 */
	private void resetMenuState() {
		slideX = 208;
		slideOffset = 20;
		slideY = 20;
		slidingIn = true;
		slideOut = true;
		slideDone = false;
		selected = 0;
	}

	/**
	 * Slides the title bar in by 7 pixels per frame while slideOut is true, e.g. 20, 13, 6, then
	 * clamped to 0, which sets slideDone; once done, key 131072 reverses the slide, and the method
	 * returns true in the frame the bar is back at 20. drawCredits passes held keys here, not
	 * presses.
	 */
	private boolean drawTitleDialog(final Graphics g, final String title, final int keys) {
		if (title != null) {
			Draw.setPaint(8148529, 70);
			Draw.fillBox(g, 0, 208, 0, 0 - slideOffset, 208, 20, true);
			Draw.drawShadowText(g, title, 104, 3 - slideOffset, 10242304, 16760676, 17);
		}
		if (slideOut) {
			slideOffset -= 7;
			if (slideOffset <= 0) {
				slideOffset = 0;
				slideDone = true;
			}
		} else {
			slideOffset += 7;
			if (slideOffset >= 20)
				slideOffset = 20;
		}
		// Recording lastKey lets the caller know which key closed the dialog after the slide
		// finishes.
		if (slideDone && keys == 131072 && isEnabledItem(title, 131072)) {
			slideOut = false;
			lastKey = keys;
		}
		if (hasBackButton(title)) {
			Draw.setPaint(8148529, 70);
			Draw.fillBox(g, 0, 40, 170, 188, 38, 20, true);
			Draw.drawShadowText(g, "\u8fd4\u56de", 205, 207, 12020736, 16580524, 40);
		}
		// True only after a reverse slide has fully hidden the bar, so the caller leaves the
		// screen once and not in the middle of the animation.
		if (!slideOut && slideOffset == 20) {
			canvas.endFrame();
			return true;
		}
		return false;
	}

	/**
	 * Draws items at y = 40 + 30 per row, shifted right by slideX + rowIndex * slideY so rows
	 * arrive staggered; rowIndex is the row number while sliding in and the reversed row number
	 * while sliding out, so the bottom row leaves first. From resetMenuState, slideX drops 30 per
	 * frame (178, 148 ... 28, then 0 with slideY 10), and slideY hits 0 in the eighth frame, which
	 * sets slideDone and enables keys.
	 */
	private boolean drawMenu(final Graphics g, final String title, final String[] items) {
		if (title != null) {
			Draw.setPaint(8148529, 70);
			Draw.fillBox(g, 0, 208, 0, 0 - slideOffset, 208, 26, true);
			Draw.drawShadowText(g, title, 104, 3 - slideOffset, 10242304, 16760676, 17);
		}
		if (items != null) {
			for (int i = firstVisible; i < items.length; ++i) {
				if (!slidingIn) {
					rowIndex = items.length - 1 - i;
				} else {
					rowIndex = i;
				}
				if (i == selected) {
					Draw.setPaint(16771519, 70);
					if (title != null) {
						Draw.fillBox(g, 0, 138, 0, 40 + i * 30,
								168 - slideX - rowIndex * slideY, g
										.getFont().getHeight() + 5, true);
					} else {
						Draw.fillBox(g, 0, 138, 0, 40 + i * 30,
								138 - slideX - rowIndex * slideY, g
										.getFont().getHeight() + 5, true);
					}
					Draw.drawShadowText(g, items[i], 99 - slideX - rowIndex * slideY,
							43 + i * 30, 12020736, 16580524, 24);
				} else {
					Draw.setPaint(14860683, 70);
					if (title != null) {
						Draw.fillBox(g, 0, 138, 0, 40 + i * 30,
								153 - slideX - rowIndex * slideY, g
										.getFont().getHeight() + 5, true);
					} else {
						Draw.fillBox(g, 0, 138, 0, 40 + i * 30,
								123 - slideX - rowIndex * slideY, g
										.getFont().getHeight() + 5, true);
					}
					Draw.drawShadowText(g, items[i], 84 - slideX - rowIndex * slideY,
							43 + i * 30, 5977600, 12362340, 24);
				}
			}
		}
		if (slideOut) {
			slideOffset -= 7;
			if (slideOffset <= 0) {
				slideOffset = 0;
			}
		} else {
			slideOffset += 7;
			if (slideOffset >= 20) {
				slideOffset = 20;
			}
		}
		// Slide-out runs in reverse order: stagger grows back to 20 first, then rows move right 30
		// per frame until slideX reaches 208.
		if (slidingIn) {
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
				if (slideX >= 208) {
					slideX = 208;
				}
			}
		}
		// Keys are ignored until slideDone; 4 and 8 move the highlight with wrap-around, 16 or
		// 65536 confirm and 131072 backs out, both by starting the slide-out.
		final int keys = canvas.pressedKeys();
		if (slideDone) {
			if (keys == 4 && items != null) {
				--selected;
				if (selected < firstVisible) {
					selected = items.length - 1;
				}
			} else if (keys == 8 && items != null) {
				++selected;
				if (selected >= items.length) {
					selected = firstVisible;
				}
			} else if (keys != 16 && keys != 65536) {
				if (keys == 131072 && isEnabledItem(title, 131072)) {
					slidingIn = false;
					slideOut = false;
					lastKey = keys;
				}
			} else if (isEnabledItem(title, 65536)) {
				slidingIn = false;
				slideOut = false;
				lastKey = keys;
			}
		}
		// The confirm button is hidden for the labels[3] title, matching isEnabledItem refusing
		// confirm there.
		if (isEnabledLabel(title)) {
			Draw.setPaint(14860683, 70);
			Draw.fillBox(g, 0, 40, 0, 188, 38, 20, true);
			Draw.drawShadowText(g, "\u786e\u8ba4", 3, 207, 12020736, 16580524, 36);
		}
		if (hasBackButton(title)) {
			Draw.setPaint(14860683, 70);
			Draw.fillBox(g, 0, 40, 170, 188, 38, 20, true);
			if (title == null) {
				Draw.drawShadowText(g, "\u9000\u51fa", 205, 207, 12020736, 16580524, 40);
			} else {
				Draw.drawShadowText(g, "\u8fd4\u56de", 205, 207, 12020736, 16580524, 40);
			}
		}
		// Returns true once, when the slide-out has moved every row off to the right; the caller
		// then uses selected and lastKey.
		if (!slidingIn && slideX == 208) {
			this.canvas.endFrame();
			return true;
		}
		return false;
	}

	/**
	 * Finds the title's index in labels by reference, 0 when no element matches; key 131072 is
	 * accepted for every title, and other keys are refused only for labels[3], which has no items,
	 * so back is its only exit.
	 */
	private boolean isEnabledItem(final String title, final int keys) {
		int index = 0;
		for (int i = 0; i < labels.length; ++i) {
			if (labels[i] == title) {
				index = i;
				break;
			}
		}
		// Checked after the lookup, so the back key is accepted before the index is ever looked
		// at.
		if (keys == 131072) {
			return true;
		}
		switch (index) {
			case 3: {
				return false;
			}
			default: {
				return true;
			}
		}
	}

	private boolean isEnabledLabel(final String title) {
		int index = 0;
		for (int i = 0; i < labels.length; ++i) {
			if (labels[i] == title) {
				index = i;
				break;
			}
		}
		switch (index) {
			case 3: {
				return false;
			}
			default: {
				return true;
			}
		}
	}

	/**
	 * Every title gets the corner back button drawn by drawMenu and drawTitleDialog.
	 */
	private boolean hasBackButton(final String title) {
		return true;
	}

	// Corner sprites joined by bevelled edges.
	private void drawFrame(final Graphics g, final int x, final int y, final int width, final int height) {
		// Sprite 55 is loaded only on first use; a load failure is printed and drawing continues.
		try {
			if (CachedSprite.get(55) == null) {
				CachedSprite.load(55, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		CachedSprite image;
		(image = CachedSprite.get(55)).draw(g, x, y, 13);
		image.draw(g, x + width, 2, 13 | 0x80000000);
		image.draw(g, x, y + height, 13 | 0x40000000);
		image.draw(g, x + width, y + height, 13 | 0x80000000 | 0x40000000);
		// Edges start past the corner sprite width from getFrameXs(13) and span the box less two
		// corners; the bottom and right strips sit 4 pixels inside because each bevel is 4 pixels
		// thick.
		drawBevel(g, x + image.getFrameXs(13), y, 5452032, 10853269,
				width - image.getFrameXs(13) * 2, 0);
		drawBevel(g, x + image.getFrameXs(13), y + height - 4, 5452032, 10853269,
				width - image.getFrameXs(13) * 2, 0);
		drawBevel(g, x, y + image.getFrameYs(13), 5452032, 10853269,
				height - image.getFrameXs(13) * 2, 1);
		drawBevel(g, x + width - 4, y + image.getFrameYs(13), 5452032, 10853269,
				height - image.getFrameXs(13) * 2, 1);
	}

	/**
	 * Draws a 4-pixel strip with dark lines at offsets 0 and 3 and light lines at 1 and 2;
	 * orientation 0 runs it horizontally, any other value vertically.
	 */
	private void drawBevel(final Graphics g, final int x, final int y, final int darkColor, final int lightColor,
			final int length, final int orientation) {
		// Resets the clip to the full 208 by 208 area so an earlier clip cannot cut the edges.
		g.setClip(0, 0, 208, 208);
		if (orientation == 0) {
			g.setColor(darkColor);
			g.drawLine(x, y, x + length, y);
			g.drawLine(x, y + 3, x + length, y + 3);
			g.setColor(lightColor);
			g.drawLine(x, y + 1, x + length, y + 1);
			g.drawLine(x, y + 2, x + length, y + 2);
		} else {
			g.setColor(darkColor);
			g.drawLine(x, y, x, y + length);
			g.drawLine(x + 3, y, x + 3, y + length);
			g.setColor(lightColor);
			g.drawLine(x + 1, y, x + 1, y + length);
			g.drawLine(x + 2, y, x + 2, y + length);
		}
	}

	/**
	 * Main menu without a title bar, drawn over the backdrop image; the chosen action runs only
	 * after drawMenu finishes its slide-out.
	 */
	private void drawMainMenu(final Graphics g) {
		Draw.fillRect(g, 0, 0, 208, 208, 0);
		// Anchor 40 is Graphics RIGHT|BOTTOM, so the backdrop is pinned to the bottom-right
		// corner.
		g.drawImage(GameCanvas.images[6], 208, 208, 40);
		if (drawMenu(g, labels[0], mainItems)) {
			if (lastKey == 65536 || lastKey == 16) {
				lastKey = 0;
				switch (selected) {
					case 0: {
						// A saved level above 0 means progress exists, so a new game first asks to
						// overwrite (screen 15); without progress it goes straight to the story
						// pages (screen 18) from loadStep 0.
						level = saveStore.readInt(1, 1);
						if (level > 0) {
							screen = 15;
						} else {
							screen = 18;
							sound.setEnabled(false);
							loadStep = 0;
						}
						canvas.endFrame();
						break;
					}
					case 1: {
						level = saveStore.readInt(1, 1);
						PlayerCharacter.bounceCount = saveStore.readInt(3, 1);
						GameScene.stageIndex = saveStore.readInt(2, 1);
						screen = 19;
						canvas.endFrame();
						break;
					}
					case 2: {
						screen = 23;
						break;
					}
					// Help and about load entries 0 and 1 into loadedText and set pendingTitle,
					// which drawCredits uses both as its title and to pick the item to highlight
					// on return.
					case 3: {
						this.loadedText = ByteReader.load("/res/string.bin", 0, MenuScreen.loadParams);
						screen = 10;
						this.pendingTitle = MenuScreen.labels[5];
						this.initScroll(g, this.loadedText);
						break;
					}
					case 4: {
						this.loadedText = ByteReader.load("/res/string.bin", 1, MenuScreen.loadParams);
						screen = 11;
						this.pendingTitle = MenuScreen.labels[6];
						this.initScroll(g, this.loadedText);
						break;
					}
					case 6: {
						screen = 13;
						break;
					}
				}
				// Resets the slide for the next screen and drops the backdrop reference; each path
				// back to screen 2 reloads it.
				this.resetMenuState();
				GameCanvas.images[6] = null;
				return;
			}
			// The back key on the main menu opens the quit dialog.
			if (lastKey == 131072) {
				screen = 20;
				this.resetMenuState();
				GameCanvas.images[6] = null;
			}
		}
	}

	/**
	 * Keys 1 and 2 step level within 0..12, and key 16 unloads any scene and moves to the loading
	 * caption for that level.
	 */
	private void drawLevelSelect(final Graphics g) throws IOException, InterruptedException {
		Draw.fillRect(g, 0, 0, 208, 208, 0);
		g.setColor(255);
		g.drawRect(30, 20, 148, 158);
		// The two strings differ only in spacing, so the arrows appear to pulse every three
		// frames.
		if (frameCount % 6 > 2) {
			g.drawString("<  Level " + level + "   >", 104, 104, 17);
		} else {
			g.drawString("<   Level " + level + "    >", 104, 104, 17);
		}
		final int keys = canvas.pressedKeys();
		switch (keys) {
			case 1: {
				if (level > 0) {
					--level;
					return;
				}
				break;
			}
			case 2: {
				if (level < 12) {
					++level;
					return;
				}
				break;
			}
			case 16: {
				this.unloadScene(g);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Yes starts a new game at the story pages with loadStep 0; no or back returns to the main
	 * menu.
	 */
	private void drawOverwriteConfirm(final Graphics g) {
		Draw.fillRect(g, 0, 0, 208, 208, 0);
		this.drawFrame(g, 2, 2, 204, 204);
		if (this.drawMenu(g, MenuScreen.labels[1], MenuScreen.yesNoItems)) {
			if (MenuScreen.lastKey == 16 || MenuScreen.lastKey == 65536) {
				MenuScreen.lastKey = 0;
				switch (this.selected) {
					case 0: {
						screen = 18;
						loadStep = 0;
						sound.setEnabled(false);
						this.resetMenuState();
						break;
					}
					case 1: {
						screen = 2;
						GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
						this.resetMenuState();
						break;
					}
				}
				return;
			}
			if (MenuScreen.lastKey == 131072) {
				screen = 2;
				GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
				this.resetMenuState();
			}
		}
	}

	/**
	 * With saved progress this asks to load: yes restores the unlocked puzzle flags and goes
	 * through unloadScene to the loading caption for the saved level; no or back returns to the
	 * menu with item 1 highlighted.
	 */
	private void drawLoadConfirm(final Graphics g) throws IOException, InterruptedException {
		Draw.fillRect(g, 0, 0, 208, 208, 0);
		Draw.drawChoices(g, 0, 0, 208, 208, "\u662f", "\u5426");
		this.drawFrame(g, 2, 2, 204, 204);
		// Without saved progress only the labels[3] title is shown with no items, and the back key
		// leads back to the menu.
		if (level > 0) {
			if (this.drawMenu(g, MenuScreen.labels[2], MenuScreen.yesNoItems)) {
				if (MenuScreen.lastKey == 16 || MenuScreen.lastKey == 65536) {
					MenuScreen.lastKey = 0;
					switch (this.selected) {
						case 0: {
							// Each unlocked flag is first cleared and then read from the save
							// store by its index.
							final int length = PuzzleMenu.unlocked.length;
							for (int i = 0; i < length; ++i) {
								PuzzleMenu.unlocked[i] = false;
							}
							for (int i = 0; i < length; ++i) {
								PuzzleMenu.unlocked[i] = saveStore.readBool(i, 1);
							}
							this.unloadScene(g);
							this.resetMenuState();
							break;
						}
						case 1: {
							screen = 2;
							GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
							this.resetMenuState();
							this.selected = 1;
							break;
						}
					}
					return;
				}
				if (MenuScreen.lastKey == 131072) {
					screen = 2;
					GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
					this.resetMenuState();
					this.selected = 1;
					return;
				}
			}
		} else if (this.drawMenu(g, MenuScreen.labels[3], null) || MenuScreen.lastKey == 131072) {
			MenuScreen.lastKey = 0;
			screen = 2;
			GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
			this.resetMenuState();
		}
	}

	/**
	 * Pause menu: item 0 resumes the screen stored in pauseReturn, items 1 and 2 open volume and
	 * help while fromPause stays set so those screens return here, and item 3 clears fromPause and
	 * goes to the main menu.
	 */
	private void drawPauseMenu(final Graphics g) {
		Draw.fillRect(g, 0, 0, 208, 208, 0);
		this.drawFrame(g, 2, 2, 204, 204);
		if (this.drawMenu(g, MenuScreen.labels[9], MenuScreen.pauseItems)) {
			if (MenuScreen.lastKey == 65536 || MenuScreen.lastKey == 16) {
				MenuScreen.lastKey = 0;
				switch (this.selected) {
					case 0: {
						if (this.pauseReturn == 5) {
							screen = 5;
						} else if (pauseReturn == 18) {
							screen = 18;
						}
						this.fromPause = false;
						sound.setEnabled(false);
						break;
					}
					case 1: {
						screen = 23;
						break;
					}
					case 2: {
						this.loadedText = ByteReader.load("/res/string.bin", 0, MenuScreen.loadParams);
						this.initScroll(g, this.loadedText);
						screen = 10;
						this.pendingTitle = MenuScreen.labels[5];
						this.firstVisible = 0;
						this.selected = 0;
						break;
					}
					case 3: {
						screen = 2;
						GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
						this.fromPause = false;
						this.resetMenuState();
						this.firstVisible = 0;
						this.selected = 0;
						break;
					}
				}
				// Runs after every choice, so selected is back to 0 and the next screen starts its
				// slide-in.
				this.resetMenuState();
				return;
			}
			if (MenuScreen.lastKey == 131072) {
				if (this.pauseReturn == 5) {
					screen = 5;
				} else if (pauseReturn == 18) {
					screen = 18;
				}
				this.fromPause = false;
				sound.setEnabled(false);
			}
		}
	}

	/**
	 * tickIntro runs one init stage before drawing, and may already switch screen to 22 in this
	 * frame; the bar fills over three stages.
	 */
	private void drawLoading(final Graphics g) throws IOException, InterruptedException {
		tickIntro(g);
		Draw.fillRect(g, 0, 0, 208, 208, 0);
		this.drawFrame(g, 2, 2, 204, 204);
		Draw.drawShadowText(g, "\u52a0\u8f7d\u6570\u636e\u4e2d", 104, 104, 12020736, 16580524, 17);
		this.drawProgressBar(g, 15, 138, 178, 6, 14930332, 10841899, MenuScreen.progress, 3);
	}

	/**
	 * The prompt appears only after the poster animation reports finished; key 16 releases poster
	 * pieces 0 to 4 and loads the menu backdrop.
	 */
	private void drawContinuePrompt(final Graphics g) {
		if (this.drawPosterScene(g)) {
			// With blinkTick % 10 at 6 to 9 the prompt shows, so it is visible four frames out of
			// every ten.
			if (this.blinkTick++ % 10 >= 6) {
				Draw.drawShadowText(g, "\u6309 5 \u952e\u7ee7\u7eed", 104, 134, 12020736, 16580524, 17);
			}
			final int pressedKeys;
			if ((pressedKeys = this.canvas.pressedKeys()) == 16) {
				screen = 2;
				GameCanvas.images[0] = null;
				GameCanvas.images[1] = null;
				GameCanvas.images[2] = null;
				GameCanvas.images[3] = null;
				GameCanvas.images[4] = null;
				GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
				this.canvas.endFrame();
			}
		}
	}

	/**
	 * Loads poster pieces into images 0 to 4 and marker sprite 46, and restarts the animation at
	 * stage 0; the width of hints[0] sets the off-screen start of every caption.
	 */
	private void initPoster(final Graphics g) {
		GameCanvas.images[0] = ByteReader.loadImage("/res/poster.bin", 0);
		GameCanvas.images[1] = ByteReader.loadImage("/res/poster.bin", 1);
		GameCanvas.images[2] = ByteReader.loadImage("/res/poster.bin", 2);
		GameCanvas.images[3] = ByteReader.loadImage("/res/poster.bin", 3);
		GameCanvas.images[4] = ByteReader.loadImage("/res/poster.bin", 4);
		try {
			if (CachedSprite.get(46) == null) {
				CachedSprite.load(46, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Measured once with the current font; all captions start half this width beyond the
		// screen edge.
		this.textWidth = g.getFont().substringWidth(MenuScreen.hints[0], 0, MenuScreen.hints[0].length());
		this.animStage = 0;
		this.phase = 0;
		for (int i = 0; i < MenuScreen.collected.length; ++i) {
			MenuScreen.collected[i] = false;
		}
		this.needsLayout = true;
		// Flash countdown run after piece 0 lands; odd counts 3 and 1 paint the screen white.
		this.flashCount = 3;
		this.spritePaused = false;
	}

	/**
	 * Sets up one piece's flight: per-frame steps are the distance split over
	 * stepDivisors[spriteIndex] frames, and the caption, when the piece has one, moves towards x
	 * 104 and textTargetY over the same number of frames.
	 */
	private void startPosterSequence(final int spriteX, final int spriteY, final int textX, final int textY,
			final int targetX, final int targetY, final int textTargetY, final int spriteIndex,
			final int textColor, final int shadowColor, final int stopFrame) {
		this.spriteX = spriteX;
		this.spriteY = spriteY;
		this.spriteIndex = spriteIndex;
		this.stepX = this.distancePerStep(this.spriteX, targetX, MenuScreen.stepDivisors[this.spriteIndex]);
		this.stepY = this.distancePerStep(this.spriteY, targetY, MenuScreen.stepDivisors[this.spriteIndex]);
		this.textTargetY = textTargetY;
		if (this.spriteIndex < MenuScreen.hints.length) {
			this.textX = textX;
			this.textY = textY;
			this.textStepY = this.distancePerStep(this.textY, this.textTargetY, MenuScreen.stepDivisors[this.spriteIndex]);
			this.textStepX = this.distancePerStep(this.textX, 104, MenuScreen.stepDivisors[this.spriteIndex]);
		}
		this.textColor = textColor;
		this.textShadowColor = shadowColor;
		this.stopFrame = stopFrame;
		// After landing, the piece holds for four frames; stopFrame is the hold count at which the
		// marker step starts.
		this.holdFrames = 4;
	}

	private void setLineFrame(final int x, final int y, final int anchorIndex, final int frames) {
		this.lineX = x;
		this.lineY = y;
		this.lineFrame = anchorIndex;
		this.lineFrames = frames;
	}

	/**
	 * Integer division truncates, so a piece can stop short of its target; the landing test
	 * tolerates a gap smaller than the divisor and snaps it, e.g. 0 to 128 over 12 moves 10 per
	 * frame, leaving a gap of 8 after 12 frames.
	 */
	private int distancePerStep(final int start, final int end, final int divisor) {
		return (end - start) / divisor;
	}

	/**
	 * Plays the poster animation one frame per call and returns true only after piece 4 has
	 * landed: piece 1 drops from the top, 3 rises from the bottom, 2 drops, 0 rises followed by a
	 * white flash, then 4 slides in from the left along y 192.
	 */
	private boolean drawPosterScene(final Graphics g) {
		Draw.fillRect(g, 0, 0, 208, 208, 4325483);
		for (int i = 0; i < MenuScreen.collected.length; ++i) {
			if (MenuScreen.collected[i]) {
				if (i != 4) {
					// Anchor 36 is Graphics LEFT|BOTTOM; pieces 0 to 3 sit on y 128 at x = 20 +
					// (width of piece 1 + 2) * index, and piece 4 is centred on y 192.
					g.drawImage(GameCanvas.images[i], 20 + (GameCanvas.images[1].getWidth() + 2) * i, 128, 36);
				} else {
					g.drawImage(GameCanvas.images[i],
							(208 - GameCanvas.images[4].getWidth()) / 2, 192, 36);
				}
			}
		}
		if (this.finished) {
			return true;
		}
		// Stage set-up runs once per stage, when a landing or the end of the flash sets
		// needsLayout; stage numbers beyond 4 only clear the flag.
		if (this.needsLayout) {
			g.setClip(0, 0, 208, 208);
			switch (this.animStage) {
				case 0: {
					this.startPosterSequence(20 + (GameCanvas.images[1].getWidth() + 2) * 1, 0, 208 + this.textWidth / 2,
							181, 20 + (GameCanvas.images[1].getWidth() + 2) * 1, 128, 181, 1, 3744000, 14595162, 3);
					break;
				}
				case 1: {
					this.startPosterSequence(20 + (GameCanvas.images[3].getWidth() + 2) * 3,
							208 + GameCanvas.images[3].getHeight(), 0 - this.textWidth / 2, 171,
							20 + (GameCanvas.images[3].getWidth() + 2) * 3, 128, 171, 3, 3744000, 16751359, 3);
					break;
				}
				case 2: {
					this.startPosterSequence(20 + (GameCanvas.images[2].getWidth() + 2) * 2, 0, 208 + this.textWidth / 2,
							161, 20 + (GameCanvas.images[2].getWidth() + 2) * 2, 128, 161, 2, 3744000, 13601790, 4);
					break;
				}
				case 3: {
					this.startPosterSequence(20 + (GameCanvas.images[0].getWidth() + 2) * 0,
							208 + GameCanvas.images[0].getHeight(), 208 + this.textWidth / 2, 191,
							20 + (GameCanvas.images[0].getWidth() + 2) * 0, 128, 169, 0, 3744000, 5950942, 0);
					break;
				}
				case 4: {
					this.startPosterSequence(0 - GameCanvas.images[4].getWidth(), 192, 0, 0,
							(208 - GameCanvas.images[4].getWidth()) / 2, 192, 0, 4, 3744000, 5950942, 0);
					break;
				}
			}
			this.needsLayout = false;
		}
		// Picks where and for how many frames the marker sprite shows for the phase just advanced
		// by a landing.
		if (this.stepPending) {
			switch (this.phase) {
				case 1: {
					this.setLineFrame(77, 124 - CachedSprite.get(46).getFrameYs(1), 1, 4);
					break;
				}
				case 2: {
					this.setLineFrame(41, 125 - CachedSprite.get(46).getFrameYs(0), 0, 5);
					break;
				}
				case 3: {
					this.setLineFrame(111 - CachedSprite.get(46).getFrameXs(1),
							78 - CachedSprite.get(46).getFrameYs(1), 1, 8);
					break;
				}
			}
			this.stepPending = false;
		}
		if (!this.spritePaused) {
			// Keeps moving while the piece is more than divisor - 1 pixels from y 128; piece 4
			// always sits 64 pixels below 128, so for it the horizontal distance to the centred x
			// decides.
			if (Math.abs(this.spriteY - 128) > MenuScreen.stepDivisors[this.spriteIndex] - 1
					&& (this.spriteIndex != 4 || Math
							.abs(this.spriteX - 104 + GameCanvas.images[this.spriteIndex].getWidth() / 2) > MenuScreen.stepDivisors[this.spriteIndex] - 1)) {
				if (this.spriteIndex < MenuScreen.hints.length) {
					Draw.drawShadowText(g, MenuScreen.hints[this.spriteIndex], this.textX, this.textY,
							this.textColor, this.textShadowColor, 33);
				}
				g.drawImage(GameCanvas.images[this.spriteIndex], this.spriteX, this.spriteY, 36);
				if (this.spriteIndex < MenuScreen.hints.length) {
					this.textX += this.textStepX;
					this.textY += this.textStepY;
				}
				this.spriteX += this.stepX;
				this.spriteY += this.stepY;
			} else {
				// Snaps the piece and its caption to the exact target so truncated steps leave no
				// gap.
				if (this.spriteIndex != 4) {
					this.spriteY = 128;
					this.textX = 104;
					this.textY = this.textTargetY;
				} else {
					this.spriteX = 104 - GameCanvas.images[4].getWidth() / 2;
				}
				// Marks the piece collected so later frames draw it in the row above.
				MenuScreen.collected[this.spriteIndex] = true;
				this.landed = true;
				if (this.spriteIndex < MenuScreen.hints.length) {
					Draw.drawShadowText(g, MenuScreen.hints[this.spriteIndex], this.textX, this.textY,
							this.textColor, this.textShadowColor, 33);
				}
				g.drawImage(GameCanvas.images[this.spriteIndex], this.spriteX, this.spriteY, 36);
			}
		}
		if (this.showMarker) {
			CachedSprite.get(46).draw(g, this.lineX, this.lineY, this.lineFrame);
			if (--this.lineFrames < 0) {
				this.showMarker = false;
			}
		}
		// holdFrames counts down from 4; when it equals stopFrame for pieces 1 to 3 the marker
		// appears and phase advances, e.g. piece 2 with stopFrame 4 reaches phase 3 on its first
		// landed frame.
		if (this.landed) {
			if (this.holdFrames == this.stopFrame && this.spriteIndex != 4 && this.spriteIndex != 0) {
				this.showMarker = true;
				this.stepPending = true;
				++this.phase;
			}
			// At the end of the hold the next stage is requested; piece 0 starts the flash and
			// piece 4 ends the whole animation.
			if (--this.holdFrames <= 0) {
				this.landed = false;
				this.needsLayout = true;
				++this.animStage;
				if (this.spriteIndex == 4 || this.spriteIndex == 0) {
					if (this.spriteIndex == 0) {
						this.flashing = true;
					}
					if (this.spriteIndex == 4) {
						this.canvas.endFrame();
						this.finished = true;
					}
				}
			}
		}
		// flashCount runs 3, 2, 1, 0 and paints white on the odd counts; at 0 it requests the next
		// layout as well.
		if (this.flashing) {
			if (this.flashCount % 2 != 0) {
				Draw.fillRect(g, 0, 0, 208, 208, 16777215);
			}
			if (this.flashCount <= 0) {
				this.needsLayout = true;
				++this.animStage;
				this.flashing = false;
			}
			--this.flashCount;
		}
		return false;
	}

	/**
	 * Key 65536 plays sound 0 and key 131072 disables sound; both go on to the loading screen.
	 */
	private void drawSoundChoice(final Graphics g) {
		Draw.fillRect(g, 0, 0, 208, 208, 0);
		Draw.drawShadowText(g, "\u662f", 3, 207, 12020736, 16580524, 36);
		Draw.drawShadowText(g, "\u5426", 205, 207, 12020736, 16580524, 40);
		Draw.drawShadowText(g, "\u662f\u5426\u64ad\u653e\u58f0\u97f3", 104, 104, 12020736, 16580524, 17);
		final int keys = canvas.pressedKeys();
		boolean advance = false;
		switch (keys) {
			case 65536: {
				sound.play(0, 1);
				advance = true;
				resetMenuState();
				break;
			}
			case 131072: {
				sound.setEnabled(false);
				advance = true;
				resetMenuState();
				break;
			}
		}
		if (advance) {
			screen = 1;
			this.canvas.endFrame();
		}
	}

	/**
	 * The first three items set volume 80, 50 or 30 and the fourth disables sound; the menu
	 * returns with item 2 highlighted, or to the pause menu on item 1 when opened from there.
	 */
	private void drawVolumeMenu(final Graphics g) {
		Draw.fillRect(g, 0, 0, 208, 208, 0);
		this.drawFrame(g, 2, 2, 204, 204);
		if (this.drawMenu(g, MenuScreen.labels[4], MenuScreen.volumeItems)) {
			if (MenuScreen.lastKey != 16 && MenuScreen.lastKey != 65536) {
				if (MenuScreen.lastKey == 131072) {
					MenuScreen.lastKey = 0;
					screen = 2;
					GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
					this.resetMenuState();
					this.selected = 2;
					if (this.fromPause) {
						screen = 3;
						this.selected = 1;
					}
				}
			} else {
				MenuScreen.lastKey = 0;
				switch (this.selected) {
					case 0: {
						sound.setVolume(80);
						screen = 2;
						GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
						this.resetMenuState();
						break;
					}
					case 1: {
						sound.setVolume(50);
						screen = 2;
						GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
						this.resetMenuState();
						break;
					}
					case 2: {
						sound.setVolume(30);
						screen = 2;
						GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
						this.resetMenuState();
						break;
					}
					case 3: {
						sound.setEnabled(false);
						screen = 2;
						GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
						this.resetMenuState();
						break;
					}
				}
				// Set after the switch, so every choice returns with item 2 highlighted, or item 1
				// of the pause menu.
				this.selected = 2;
				if (this.fromPause) {
					screen = 3;
					this.selected = 1;
				}
			}
		}
	}

	/**
	 * Types out the chapter's two caption lines while one load stage runs per frame; startLoad may
	 * switch to the running scene in this very frame.
	 */
	private void drawCaption(final Graphics g) throws IOException, InterruptedException {
		Draw.fillRect(g,0,0,208,208,0);
		this.drawFrame(g, 2, 2, 204, 204);
		// Called before drawing, so the first frame after unloadScene already shows progress 1.
		this.startLoad(MenuScreen.level);
		// Levels past the caption table still load, but draw only the frame.
		if (MenuScreen.level >= MenuScreen.pages.length) {
			return;
		}
		final int drawX0 = (208 - g.getFont().substringWidth(
				MenuScreen.pages[MenuScreen.level][0], 0,
				MenuScreen.pages[MenuScreen.level][0].length())) / 2;
		final int drawX2 = (208 - g.getFont().substringWidth(
				MenuScreen.pages[MenuScreen.level][1], 0,
				MenuScreen.pages[MenuScreen.level][1].length())) / 2;
		int maxDrawLength;
		// Shows (length of both lines) * progress / 8 characters, e.g. lines of 10 and 6
		// characters give 8 characters at progress 4 and the full first line plus 2 characters at
		// progress 6.
		if ((maxDrawLength = (MenuScreen.pages[MenuScreen.level][0].length()
				+ MenuScreen.pages[MenuScreen.level][1].length())
				* MenuScreen.progress / 8) > MenuScreen.pages[MenuScreen.level][0].length()) {
			int secondLineDrawLength = maxDrawLength
					- MenuScreen.pages[MenuScreen.level][0].length();
			Draw
					.drawShadowText(
							g,
							MenuScreen.pages[MenuScreen.level][0].substring(0,
									MenuScreen.pages[MenuScreen.level][0].length()),
							drawX0, 64, 7105644, 16777215, 20);
			if (secondLineDrawLength > MenuScreen.pages[MenuScreen.level][1]
					.length()) {
				secondLineDrawLength = MenuScreen.pages[MenuScreen.level][1]
						.length();
			}
			Draw
					.drawShadowText(
							g,
							MenuScreen.pages[MenuScreen.level][1].substring(0,
									secondLineDrawLength),
							drawX2, 84, 7105644, 16777215, 20);
		} else {
			Draw
					.drawShadowText(g, MenuScreen.pages[MenuScreen.level][0]
							.substring(0, maxDrawLength), drawX0, 64, 7105644,
							16777215, 20);
		}
		// progress - 1 because startLoad has already advanced the counter; the bar fills over nine
		// stages.
		this.drawProgressBar(g, 15, 138, 178, 6, 14930332, 10841899,
				MenuScreen.progress - 1, 9);
		this.canvas.endFrame();
	}

	/**
	 * Outlines the bar and fills width * progress / total pixels in 10-bit fixed point, with
	 * progress capped at total; e.g. width 178, total 9, progress 3 gives ((178 << 10) / 9 * 3) >>
	 * 10 = 59.
	 */
	private void drawProgressBar(final Graphics g, final int x, final int y, final int width, final int height,
			final int borderColor, final int fillColor, int progress, final int total) {
		g.setColor(borderColor);
		g.drawLine(x, y, x, y + height);
		g.drawLine(x, y, x + width, y);
		g.drawLine(x + width, y, x + width, y + height);
		g.drawLine(x, y + height, x + width, y + height);
		g.setColor(fillColor);
		if (progress >= total) {
			progress = total;
		}
		g.fillRect(x + 1, y + 1, (width << 10) / total * progress >> 10, height - 1);
	}

	/**
	 * Advances the story pages: step 0 loads the book and its first chapter's steps and script,
	 * step 1 wraps page pageIndex, and step 2 shows it until drawTextPage reports the end, then
	 * returns to step 1 or, after the last page, goes to screen 17 with returnScreen 0.
	 */
	private void drawPuzzleLoad(final Graphics g) throws IOException {
		switch (this.loadStep) {
			// Chapter 0 of the book supplies the steps and script, and the script's count sets how
			// many pages are shown.
			case 0: {
				if (GameScene.book != null) {
					GameScene.book = null;
				}
				GameScene.book = PuzzleBook
						.load("/res/j0.xaz");
				GameScene.chapters = GameScene.book
						.getChapters();
				GameScene.chapter = (PuzzleChapter) GameScene.chapters
						.elementAt(0);
				GameScene.steps = GameScene.chapter
						.getSteps();
				GameScene.script = GameScene.chapter
						.getData();
				this.pageCount = GameScene.script.count;
				this.pageIndex = 0;
				this.cursorTick = 0;
				++this.loadStep;
				break;
			}
			// Each page also selects the matching PuzzleStep by the same index.
			case 1: {
				GameScene.step = (PuzzleStep) GameScene.steps
						.elementAt(this.pageIndex);
				this.currentText = GameScene.script.texts[this.pageIndex];
				GameScene.textLines = this.wrapText(this.currentText, g.getFont(),
						this.lineMaxWidth);
				this.revealCount = 1;
				this.scrollTop = 0;
				++this.loadStep;
				break;
			}
			// Step 2 has no break but is the last case, so control leaves the switch and the frame
			// is drawn on top of the page.
			case 2: {
				Draw.fillRect(g, 0, 0, 208, 208, 0);
				if (this.drawTextPage(g, GameScene.textLines, 16, 4)) {
					// screen 17 makes render copy returnScreen into level and unload, which starts
					// loading chapter 0.
					if (++this.pageIndex >= this.pageCount) {
						screen = 17;
						this.returnScreen = 0;
						break;
					}
					this.loadStep = 1;
					break;
				}
			}
		}
		this.drawFrame(g, 2, 2, 204, 204);
	}

	/**
	 * Shows up to visibleLines lines from scrollTop: lines before the reveal line in full, the
	 * reveal line through Draw.clipLine; once the page is complete a bobbing cursor follows the
	 * last line and key 16 turns to the next block, returning true after the last block.
	 */
	private boolean drawTextPage(final Graphics g, final String[] lines, final int anchor, final int align) {
		for (int i = this.scrollTop; i < this.scrollTop + visibleLines && i < lines.length; ++i) {
			// revealCount is one-based, so line scrollTop + revealCount - 1 is the one still being
			// revealed.
			if (i < this.scrollTop + this.revealCount - 1) {
				this.lastVisibleLine = i;
				Draw.drawShadowText(g, lines[i], 10, 84 + (i - this.scrollTop)
						* g.getFont().getHeight(), 7105644, 16777215, anchor | align);
			}
			// The line being revealed is drawn only in part.
			if (i == this.scrollTop + this.revealCount - 1) {
				Draw.drawShadowText(g, Draw.clipLine(lines[i]), 10, 84 + (i - this.scrollTop)
						* g.getFont().getHeight(), 7105644, 16777215, anchor | align);
			}
			// Checked once per drawn line; revealCount stops at visibleLines, and below that the
			// reveal is restarted for the next line.
			if (Draw.isAdvanceKey()) {
				++this.revealCount;
				if (this.revealCount > this.visibleLines) {
					this.revealCount = this.visibleLines;
				} else {
					Draw.resetReveal();
				}
			}
			// Remembers the last line drawn on the page so the cursor can be placed after its
			// text.
			if (i + 1 >= this.scrollTop + this.visibleLines || i + 1 >= lines.length) {
				this.lastLine = i;
			}
		}
		// A page counts as complete when the last line of the text has been drawn in full or every
		// line slot is revealed.
		if (lastVisibleLine >= lines.length - 1 || revealCount == visibleLines) {
			++this.cursorTick;
			try {
				CachedSprite.load(53, 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Two frames 5 pixels down and two frames 8 pixels down make the cursor bob.
			if (this.cursorTick % 4 >= 2) {
				CachedSprite.get(53).draw(g,
						15 + g.getFont().substringWidth(lines[this.lastLine], 0, lines[this.lastLine].length()) + 5,
						84 + (this.lastLine - this.scrollTop) * g.getFont().getHeight() + 5, 27);
			} else {
				CachedSprite.get(53).draw(g,
						15 + g.getFont().substringWidth(lines[this.lastLine], 0, lines[this.lastLine].length()) + 5,
						84 + (this.lastLine - this.scrollTop) * g.getFont().getHeight() + 8, 27);
			}
		}
		final int pressedKeys;
		// Turning the page moves scrollTop by a full block, e.g. 12 lines in blocks of 5 start at
		// 0, 5 and 10; from 10 the next press gives 15, which is past the end, so scrollTop goes
		// back to 10 and true is returned.
		if ((pressedKeys = this.canvas.pressedKeys()) == 16) {
			if (this.lastVisibleLine >= lines.length - 1 || this.revealCount == this.visibleLines) {
				this.canvas.endFrame();
				this.lastVisibleLine = -1;
				this.scrollTop += this.visibleLines;
				Draw.resetReveal();
				this.revealCount = 1;
				if (this.scrollTop >= lines.length) {
					this.scrollTop -= this.visibleLines;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Greedily breaks s into lines no wider than lineWidth: the substring from n2 grows one
	 * character at a time until its width exceeds the limit, and the line ends before the
	 * overflowing character; a null string gives null.
	 */
	private String[] wrapText(final String s, final Font font, final int lineWidth) {
		if (s == null) {
			return null;
		}
		final int length = s.length();
		// A string of n characters gives at most n + 1 lines, so this bounds the array, which is
		// trimmed afterwards.
		final String[] array = new String[length + 1];
		int n = 0;
		int n2 = 0;
		int n3 = 0;
		int calculatedWidth = 0;
		while (n3 <= length) {
			// e.g. with 10-pixel characters and lineWidth 25, a 7-character string splits into
			// lines of 2, 2, 2 and 1 characters, since three characters measure 30.
			do {
				final int substringWidth = font.substringWidth(s, n2, n3 - n2);
				++n3;
				calculatedWidth = substringWidth;
			} while (calculatedWidth <= lineWidth && n3 <= length);
			// The loop has already gone one past the character that overflowed, so it steps back
			// before cutting.
			if (calculatedWidth > lineWidth) {
				--n3;
			}
			array[n] = s.substring(n2, n3 - 1);
			n2 = n3 - 1;
			++n;
		}
		if (n < array.length) {
			final String[] array2 = new String[n];
			for (int i = 0; i < n; ++i) {
				array2[i] = array[i];
			}
			return array2;
		}
		return array;
	}

	private void initScroll(final Graphics g, final String s) {
		this.scrollOffset = 0;
		this.scrollBarPos = 0;
		this.clipX = 20;
		this.clipY = 40;
		this.clipW = 188;
		this.clipH = 128;
		this.scrollBarX = 178;
		this.scrollBarY = 40;
		this.scrollBarWidth = 6;
		this.scrollBarHeight = 128;
		this.contentHeight = Draw.measureText(s, MenuScreen.loadParams[4]);
		// Thumb length in 10-bit fixed point, proportional to the visible share of the text.
		this.thumbLength = ((this.clipH << 20) / ((this.contentHeight << 10) / this.clipH) >> 10);
		// Thumb length is clipH squared over the text height, e.g. text 512 high in a 128 window
		// gives 32; the height then becomes the scroll range, 384 here.
		this.contentHeight -= this.clipH;
		this.scrollStep = 5;
		// Pixels the thumb moves per 5-pixel scroll, e.g. (128 - 0 - 4) / (384 / 5) = 1.
		this.barStep = (this.scrollBarHeight - this.scrollBarPos - 4)
				/ ((this.contentHeight + this.scrollOffset) / this.scrollStep);
	}

	/**
	 * Draws the track outline and a 3-pixel-wide thumb at x + 2 to x + 4, starting thumbOffset
	 * below the top inset and thumbLength long.
	 */
	public final void drawScrollBar(final Graphics g, final int x, final int y, final int thumbOffset,
			final int width, final int height) {
		g.setColor(16702393);
		g.drawLine(x, y, x, y + height);
		g.drawLine(x, y, x + width, y);
		g.drawLine(x + width, y, x + width, y + height);
		g.drawLine(x, y + height, x + width, y + height);
		g.drawLine(x + 2, y + 2 + thumbOffset, x + 2, y + 2 + this.thumbLength + thumbOffset);
		g.drawLine(x + 3, y + 2 + thumbOffset, x + 3, y + 2 + this.thumbLength + thumbOffset);
		g.drawLine(x + 4, y + 2 + thumbOffset, x + 4, y + 2 + this.thumbLength + thumbOffset);
	}

	/**
	 * Help/about reader: the text is drawn inside the clip window at loadParams[3] + scrollOffset,
	 * where scrollOffset ranges from 0 down to -contentHeight; held keys 8 and 4 scroll 5 pixels
	 * per frame, and the back key returns to the screen that opened it.
	 */
	private void drawCredits(final Graphics g) {
		Draw.fillRect(g, 0, 0, 208, 208, 0);
		this.drawFrame(g, 2, 2, 204, 204);
		// Clips to the text window so scrolled text does not spill over the frame; the clip is
		// reset before the title and arrows are drawn.
		g.setClip(clipX, clipY, clipW, clipH);
		Draw.drawWrapped(
				g,
				this.loadedText,
				MenuScreen.loadParams[2],
				MenuScreen.loadParams[3]
						+ this.scrollOffset,
				MenuScreen.loadParams[4],
				12020736,
				16580524, 20);
		this.drawScrollBar(g, scrollBarX, scrollBarY, scrollBarPos, scrollBarWidth, scrollBarHeight - 1);
		g.setClip(0, 0, 208, 208);
		// Held keys, not presses, so keeping the key down scrolls every frame.
		final int heldKeys = this.canvas.heldKeys();
		if (this.drawTitleDialog(g, this.pendingTitle, heldKeys)) {
			screen = 2;
			GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
			this.resetMenuState();
			// Reference comparison against labels[5] tells help from about, so the menu highlights
			// item 3 or 4 on return, or item 2 of the pause menu.
			if (this.pendingTitle == MenuScreen.labels[5]) {
				this.selected = 3;
			} else {
				this.selected = 4;
			}
			if (this.fromPause) {
				screen = 3;
				this.selected = 2;
			}
			this.loadedText = null;
		} else if (heldKeys == 8) {
			// Scrolling down moves the thumb by barStep and then sizes barStep as the bar left to
			// travel over the scroll steps left, so thumb and text reach the bottom together.
			this.canvas.endFrame();
			this.scrollOffset -= this.scrollStep;
			if (this.scrollOffset <= -this.contentHeight) {
				this.scrollOffset = -this.contentHeight;
			} else {
				this.scrollBarPos += this.barStep;
				// Recomputed only while more than one step remains, which also keeps the divisor
				// above 0.
				if (this.contentHeight + this.scrollOffset > this.scrollStep) {
					this.barStep = (this.scrollBarHeight - this.scrollBarPos - this.thumbLength - 2)
							/ ((this.contentHeight + this.scrollOffset) / this.scrollStep);
				}
			}
		} else if (heldKeys == 4) {
			// Scrolling up recomputes barStep as the thumb position over the steps back to the
			// top, so the thumb reaches 0 when the text does.
			this.canvas.endFrame();
			this.scrollOffset += this.scrollStep;
			if (this.scrollOffset >= 0) {
				this.scrollOffset = 0;
			} else {
				this.scrollBarPos -= this.barStep;
				if (this.scrollOffset < -this.scrollStep) {
					this.barStep = this.scrollBarPos / (-this.scrollOffset / this.scrollStep);
				}
			}
		}
		try {
			CachedSprite.load(53, 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		++this.cursorTick;
		// At the top only the lower arrow shows, at the bottom only the upper one drawn with the
		// other frame argument, and in between both; each bobs by 3 pixels every two frames.
		if (this.scrollOffset == 0) {
			if (this.cursorTick % 4 >= 2) {
				CachedSprite.get(53).draw(g, this.scrollBarX - 15, this.clipY + this.clipH - 5, 27);
			} else {
				CachedSprite.get(53).draw(g, this.scrollBarX - 15, this.clipY + this.clipH - 8, 27);
			}
		} else if (this.scrollOffset == -this.contentHeight) {
			if (this.cursorTick % 4 >= 2) {
				CachedSprite.get(53).draw(g, this.scrollBarX - 15, this.clipY + 5, 1073741851);
			} else {
				CachedSprite.get(53).draw(g, this.scrollBarX - 15, this.clipY + 8, 1073741851);
			}
		} else {
			if (this.cursorTick % 4 >= 2) {
				CachedSprite.get(53).draw(g, this.scrollBarX - 15, this.clipY + this.clipH - 5, 27);
			} else {
				CachedSprite.get(53).draw(g, this.scrollBarX - 15, this.clipY + this.clipH - 8, 27);
			}
			if (this.cursorTick % 4 >= 2) {
				CachedSprite.get(53).draw(g, this.scrollBarX - 15, this.clipY + 5, 1073741851);
			} else {
				CachedSprite.get(53).draw(g, this.scrollBarX - 15, this.clipY + 8, 1073741851);
			}
		}
	}

	/**
	 * Shows frame 1 of sprite 56 until key 131072 is pressed, then releases the sprite, plays
	 * sound 0 and returns to the main menu.
	 */
	private void drawResume(final Graphics g) {
		CachedSprite image;
		try {
			if (CachedSprite.get(56) == null) {
				CachedSprite.load(56, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(0);
		g.fillRect(0, 0, 208, 208);
		Draw.drawShadowText(g, " \u7ee7\u7eed ", 208, 208, 33317, 11272113, 40);
		(image = CachedSprite.get(56)).draw(g, 20, 60, 1);
		final int pressedKeys;
		if ((pressedKeys = this.canvas.pressedKeys()) == 131072) {
			screen = 2;
			GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
			CachedSprite.release(56);
			sound.play(0, 1);
			this.resetMenuState();
			canvas.endFrame();
		}
	}

	/**
	 * Same as drawResume but draws frame 0 of sprite 56.
	 */
	private void drawResumeAlt(final Graphics g) {
		CachedSprite image;
		try {
			if (CachedSprite.get(56) == null) {
				CachedSprite.load(56, 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		g.setClip(0, 0, 208, 208);
		g.setColor(0);
		g.fillRect(0, 0, 208, 208);
		Draw.drawShadowText(g, " \u7ee7\u7eed ", 208, 208, 33317, 11272113, 40);
		(image = CachedSprite.get(56)).draw(g, 20, 60, 0);
		final int pressedKeys;
		if ((pressedKeys = this.canvas.pressedKeys()) == 131072) {
			screen = 2;
			GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
			CachedSprite.release(56);
			sound.play(0, 1);
			this.resetMenuState();
			this.canvas.endFrame();
		}
	}

	/**
	 * Yes flushes the save store and asks the MIDlet to be destroyed; no or back returns to the
	 * main menu.
	 */
	private void drawQuitConfirm(final Graphics g) {
		Draw.fillRect(g, 0, 0, 208, 208, 0);
		this.drawFrame(g, 2, 2, 204, 204);
		if (this.drawMenu(g, MenuScreen.labels[7], MenuScreen.yesNoItems)) {
			if (MenuScreen.lastKey == 16 || MenuScreen.lastKey == 65536) {
				MenuScreen.lastKey = 0;
				switch (this.selected) {
					case 0: {
						// Flushed before notifyDestroyed so progress written earlier reaches
						// storage before the application exits.
						saveStore.flush();
						((MIDlet) this.canvas.midlet).notifyDestroyed();
						canvas.endFrame();
						this.resetMenuState();
						break;
					}
					case 1: {
						screen = 2;
						GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
						this.resetMenuState();
						break;
					}
				}
				return;
			}
			if (MenuScreen.lastKey == 131072) {
				screen = 2;
				GameCanvas.images[6] = ByteReader.loadImage("/res/poster.bin", 6);
				this.resetMenuState();
			}
		}
	}

	/**
	 * When a scene exists it is updated once, animation locks are reset and engine and scene
	 * resources are released; screen 4 with progress 0 then restarts staged loading at stage 0
	 * through drawCaption.
	 */
	public final void unloadScene(final Graphics g) throws IOException, InterruptedException {
		if (GameScene.instance != null) {
			GameScene.instance.update();
			SpriteAnimation.resetLocks();
			GameScene.instance.releaseEngine();
			GameScene.releaseResources();
		}
		screen = 4;
		MenuScreen.progress = 0;
	}

	/**
	 * Used by screen 17 so the chapter to load comes from returnScreen.
	 */
	public final void syncLevel() {
		MenuScreen.level = this.returnScreen;
	}

	/**
	 * Runs one init stage per call; when GameScene.initStage reports completion the poster screen
	 * is set up and menu state reset, and progress advances either way.
	 */
	public final void tickIntro(final Graphics g) throws IOException, InterruptedException {
		this.canvas.endFrame();
		// The stage number passed is the progress value before this call, so stages run 0, 1, 2
		// and so on.
		if (GameScene.initStage(MenuScreen.progress)) {
			++MenuScreen.progress;
			MenuScreen.level = 0;
			this.firstVisible = 0;
			this.selected = 0;
			this.blinkTick = 0;
			screen = 22;
			this.initPoster(g);
			this.resetMenuState();
		} else {
			++MenuScreen.progress;
		}
	}

	/**
	 * Runs one load stage per call; when GameScene.loadStage reports completion it keeps the new
	 * scene, saves progress and switches to the running scene.
	 */
	public final void startLoad(final int stage) throws IOException, InterruptedException {
		if (GameScene.loadStage(this, stage, MenuScreen.progress)) {
			this.scene = GameScene.instance;
			++MenuScreen.progress;
			SpriteAnimation.releaseUnused();
			this.scene.loadCell();
			// Stage 0 is a fresh start: saved data is cleared, bounce count set to 5 and stage
			// index to -1 before saving.
			if (stage == 0) {
				this.saveStore.clear();
				PlayerCharacter.bounceCount = 5;
				GameScene.stageIndex = -1;
			}
			// Records 1, 3 and 2 hold level, bounce count and stage index, matching the reads in
			// drawMainMenu; each unlocked puzzle flag is saved under its own index.
			this.saveStore.writeInt(1, 1, stage);
			this.saveStore.writeInt(3, 1, PlayerCharacter.bounceCount);
			this.saveStore.writeInt(2, 1, GameScene.stageIndex);
			for (int length = PuzzleMenu.unlocked.length, i = 0; i < length; ++i) {
				if (PuzzleMenu.unlocked[i]) {
					this.saveStore.writeBool(i, 1, 1);
				} else {
					this.saveStore.writeBool(i, 1, 0);
				}
			}
			GameScene.messageBox.reset();
			this.saveStore.flush();
			// Input is reset after switching so a key held during loading is not taken as the
			// scene's first input.
			screen = 5;
			Draw.resetReveal();
			this.canvas.resetInput();
		} else {
			++MenuScreen.progress;
		}
	}

	/**
	 * Only the running scene (5) and the story pages (18) can be paused.
	 */
	public final void pauseGame() {
		if (screen == 5 || screen == 18) {
			this.toggleSound();
		}
	}

	/**
	 * Entry point for the sound question; the slide state is reset for the menus that follow.
	 */
	public final void showSoundPrompt() {
		screen = 14;
		this.resetMenuState();
	}

	/**
	 * Must run before any screen that uses saveStore or sound, since both are null until assigned
	 * here.
	 */
	public final void loadResources() {
		this.saveStore = SaveStore.open("TURTLES1.0", 4);
		sound = SoundPlayer.load("/res/sound.bin", 4);
	}

	/**
	 * frameCount grows by one per call and drives the blinking arrows in drawLevelSelect; any
	 * Exception from a screen is shown through setError.
	 */
	public final void render(final Graphics g) {
		++this.frameCount;
		try {
			switch (screen) {
				case 0: {
					this.canvas.renderFrame(g);
					return;
				}
				case 1: {
					this.drawLoading(g);
					return;
				}
				case 2: {
					this.drawMainMenu(g);
					return;
				}
				case 3: {
					this.drawPauseMenu(g);
					return;
				}
				case 4: {
					this.drawCaption(g);
					return;
				}
				case 5: {
					this.scene.tick();
					this.scene.draw(g);
					return;
				}
				case 8: {
					this.drawResumeAlt(g);
					return;
				}
				case 10:
				case 11: {
					this.drawCredits(g);
					return;
				}
				case 14: {
					this.drawSoundChoice(g);
					return;
				}
				case 15: {
					this.drawOverwriteConfirm(g);
					return;
				}
				case 16: {
					this.drawLevelSelect(g);
					return;
				}
				case 17: {
					this.syncLevel();
					this.unloadScene(g);
					return;
				}
				case 18: {
					this.drawPuzzleLoad(g);
					return;
				}
				case 19: {
					this.drawLoadConfirm(g);
					return;
				}
				case 20: {
					this.drawQuitConfirm(g);
					return;
				}
				case 21: {
					this.drawResume(g);
					return;
				}
				case 22: {
					this.drawContinuePrompt(g);
					return;
				}
				case 23: {
					this.drawVolumeMenu(g);
					return;
				}
				case 100: {
					this.drawError(g);
					return;
				}
			}
		} catch (Exception e) {
			this.setError(e);
			e.printStackTrace();
		}
	}

	/**
	 * Switches to screen 100, where drawError shows the exception text.
	 */
	public final void setError(final Exception ex) {
		screen = 100;
		this.errorText = ex.toString();
	}

	/**
	 * Draws the stored exception text in red at the top-left of the full area.
	 */
	public final void drawError(final Graphics g) {
		g.setClip(0, 0, 208, 208);
		g.setColor(16711680);
		g.drawString(this.errorText, 0, 0, 20);
		g.drawString(this.errorText, 0, 0, 20);
	}

	/**
	 * Static access to the current chapter number.
	 */
	public static final int getLevel() {
		return level;
	}

	/**
	 * From the running scene or story pages this opens the pause menu, remembering the screen to
	 * resume and marking fromPause; from any other screen it only ends the frame. Both paths
	 * disable sound when a player has been loaded.
	 */
	public final void toggleSound() {
		if (screen == 5 || screen == 18) {
			this.pauseReturn = screen;
			screen = 3;
			this.fromPause = true;
			this.resetMenuState();
			this.canvas.endFrame();
			if (MenuScreen.sound != null) {
				MenuScreen.sound.setEnabled(false);
			}
		} else {
			this.canvas.endFrame();
			if (MenuScreen.sound != null) {
				MenuScreen.sound.setEnabled(false);
			}
		}
	}
}
