/*
 * Runs one loaded scene: a grid of map cells with sprites and trigger regions, plus text, choice
 * and panel overlays chosen by the static state value (1 running, 6 scripted text, 7 sliding
 * choice dialog, 8 menu, 9 trust panel). loadResource must be called with steps 0 to 12 in order
 * to fill the shared static tables from one stream, and updateCellSprites then spawns the starting
 * sprites and sets state 1. Each frame runState updates triggers, sprites and camera and then
 * reads keys, and render paints the map, the depth-sorted sprites and the current overlay.
 * Scripted text moves through loadMap, prepareText, wrapText and drawTypewriterText2, steered by
 * stageId, entryIndex and textIndex. Sprites are pooled per type and placed in slot-indexed arrays
 * shared by every method here, with positions in fixed point at 1024 units per pixel.
 */
package com.obvilio.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.Camera;
import com.obvilio.engine.Renderer;
import com.obvilio.engine.ResourcePool;
import com.obvilio.engine.SpriteBase;
import com.obvilio.puzzle.ActionTable;
import com.obvilio.puzzle.EntryList;
import com.obvilio.puzzle.HitBox;
import com.obvilio.puzzle.MapGroup;
import com.obvilio.util.DataReader;
import com.obvilio.util.Gfx;

/**
 * 游戏中屏幕
 */
public final class GameScreen2 {
	/**
	 * Pool of pre-built sprites for each of 56 type ids, filled once per type by loadSpriteType2;
	 * spawnSprite hands out the first one whose active flag is false.
	 */
	private static GameSprite[][] spriteCache = new GameSprite[56][];
	/**
	 * One flag per data slot (spriteTypeCount entries); releaseSpriteWithCache sets it for sprites
	 * that cannot respawn, and spawnSprite then refuses that slot until updateCellSprites clears
	 * it.
	 */
	private static boolean[] slotDisabled;
	/**
	 * One flag per trigger record, true while the focus sprite is counted as inside it; it makes
	 * handleTrigger fire once on entry, and handleTriggerEnd decides per type whether leaving
	 * clears it.
	 */
	private static boolean[] slotActive;
	/**
	 * Per trigger record; set by doorway and target triggers and consumed by updateLinkedSprite.
	 */
	private static boolean[] slotPending;
	/**
	 * Live sprites by slot: indexes below spriteTypeCount hold data-driven sprites placed at their
	 * own slot, and the 20 extra entries above take sprites spawned with slot -1.
	 */
	public static GameSprite[] sprites;
	/**
	 * Same length as sprites and rebuilt each update as a packed list of the non-null sprites,
	 * then sorted in place before drawing.
	 */
	private static GameSprite[] drawList;
	/**
	 * Holds the slot ids updateTransitionSprite will spawn for a newly entered cell; 40 entries.
	 */
	private static byte[] removeQueue = new byte[40];
	/**
	 * One row per scene sprite type read in load step 2: [type id, pooled instance count], the
	 * count being the sum of two bytes.
	 */
	private static int[][] sceneSlots = new int[56][2];
	/**
	 * Trigger records: byte 0 is the trigger type, bytes 14 to 21 the rectangle as four unsigned
	 * 2-byte values, and byte 22 onward the type's own arguments.
	 */
	private static byte[][] scriptData;
	/**
	 * Per data slot record whose byte 0 is the sprite type id; the rest is passed to
	 * GameSprite.loadData.
	 */
	public static byte[][] spriteData;
	/**
	 * Number of cells, computed in load step 5 as rows times columns of the renderer area split by
	 * cellWidth and cellHeight.
	 */
	private int cellCount;
	private int cellWidth;
	private int cellHeight;
	/**
	 * Row-major index of the cell the camera was last in; updateTransitionSprite compares against
	 * it to detect a cell change.
	 */
	private int currentCell;
	/**
	 * Per cell, the trigger record ids tested against the focus sprite every frame of state 1;
	 * null for a cell with none.
	 */
	private static byte[][] cellSpriteIds;
	/**
	 * Per cell, the slot ids of sprites that belong there; updateTransitionSprite walks the old
	 * and new cell lists as two ascending lists.
	 */
	private static byte[][] nextCellSpriteIds;
	private static int removeCount;
	/**
	 * Number of data slots, which is also the first index used for sprites spawned without a slot.
	 */
	public static int spriteTypeCount;
	/**
	 * Number of packed entries in drawList for the current frame.
	 */
	private static int spriteCount;
	/**场景加载精灵个数*/
	private static int sceneSlotCount = 0;
	/** 1 = 运行 6 = 脚本对话 7 = 选择对话框 8 = 菜单 9 = 信任度 */
	public static int state;
	/**
	 * Slots spawned by every updateCellSprites before the cell's own sprites; the focus is then
	 * taken from sprites[0], so a sprite must end up in slot 0.
	 */
	private static byte[] initialSpriteIds;
	/**
	 * Owning screen; supplies the camera with key input (engine), sound, chapter data and
	 * screenState for leaving the scene.
	 */
	private GameScreen context;
	/**游戏引擎，renderer:渲染*/
	private Renderer renderer;
	/**跟随精灵*/
	private GameSprite focusSprite;
	/**
	 * Shared choice panel created once in initStage step 2; used by state 7 and by the battle
	 * choice in pageState 4.
	 */
	public static PuzzleMenu dialog;
	/**
	 * Set when a trigger or setStateWithSprite starts scripted text; in state 1, key 16 while it
	 * is set switches to state 6, and onSpriteDone or the end of a text sequence clears it.
	 */
	private boolean noInput;

	/** 通用暂停标志 */
	public boolean paused = false;
	/**
	 * Dialog build step for drawDialog: 0 resets the panel, 1 lays it out, 2 waits for the slide
	 * to stop and spawns the arrow sprites, 3 and above only draws.
	 */
	public int dialogStep;
	/**
	 * Gates drawDialog entirely; key 64 in state 1 opens the dialog and key 64 in state 7 closes
	 * it.
	 */
	public boolean dialogActive;
	public boolean textShown;
	public int dialogCursor;
	/**
	 * True while the previously selected entry (dialogCursor) is still sliding off screen after
	 * key 1 or 2.
	 */
	public boolean dialogPending;

	/**
	 * Toggled each frame the arrows are drawn, so sprB and sprC step 2 pixels one way and then
	 * back, giving a jitter that never drifts.
	 */
	public boolean flipSide;

	/**
	 * True from opening the dialog until the arrow sprites exist; it keeps key 16 from acting in
	 * state 7 and hides sprZ.
	 */
	private boolean dialogOpening;
	/**
	 * Set by a battle answer; when the text sequence ends, drawTypewriterText resumes at stage
	 * returnLevel, entry returnState.
	 */
	private boolean returnPending;
	private int returnLevel;
	private int returnState;
	/**
	 * Menu phase for drawMenu: 0 measures labels, 1 slides rows in, 2 draws and takes input.
	 */
	private int statePhase;
	/**
	 * Menu row texts, taken from the loaded group's ActionTable texts by loadLevel.
	 */
	private String[] labels;
	private int levelIndex;
	/**
	 * Menu row that leads to choiceTarget; a negative value switches to every-row mode, where
	 * choiceDone tracks which rows were picked.
	 */
	private int lockedChoice;
	private int choiceTarget;
	private int savedTarget = -1;
	private int savedEntry = -1;
	private int fallbackTarget;
	private int menuX;
	private int menuY;
	private int slideX;
	private int menuLineIndex;
	private int labelWidth;
	private int boxWidth;
	private int rowHeight;
	private int rowStep;
	private int menuSelection;
	private int labelCount;
	private int pad;
	/**
	 * Per-row picked flags for every-row menus; allocated once and kept across visits so rows stay
	 * marked until every row has been picked.
	 */
	private boolean[] choiceDone;
	private boolean allChoicesDone;
	private int menuIndexCount;
	private int menuStep2;
	private int bannerX;
	private int bannerY;
	private int bannerW;
	private int bannerH;
	private int bannerFontHeight;
	private int bannerTextY;
	/**
	 * Trust panel phase: 0 sets bounds, 1 slides in and waits for key 32, 2 slides out.
	 */
	private int bannerPhase;
	/**
	 * Incremented by script flag 6.
	 */
	public static int loopCount = -1;
	private boolean bannerActive;
	private int bannerOffset;
	private GameSprite bannerSprite;
	/**
	 * Text page phase: 0 loads the group, 1 prepares the current line, 2 types it out, 3 shows a
	 * menu, 4 shows the battle dialog.
	 */
	private int pageState;
	/**
	 * Together with entryIndex and textIndex this addresses one script line: stageId picks the
	 * file "/res/j" + stageId + ".xaz", entryIndex the group in it and textIndex the line in the
	 * group.
	 */
	private int stageId = 0;
	private int entryIndex = 0;
	public int textIndex = 0;
	/**
	 * Stage whose entry list is loaded; -1 forces the first load, and any other stage reloads.
	 */
	private static int loadedPuzzle = -1;
	/**
	 * Per speaker index, the unlock index that must be set before the real name is shown; -1 shows
	 * the name unconditionally.
	 */
	private static int[] textIndexMap = new int[] {
		0, 17, 5, 10, 8, 16, 15, 14, -1
	};
	/**
	 * Portrait resource id per speaker index, in the same order as names and textIndexMap.
	 */
	private static int[] iconIds = new int[] {
		37, 38, 39, 40, 41, 42, 43, 44, 45
	};
	private static String hiddenName = "陌生人";
	/**
	 * Speaker names by index; prepareText uses a speaker only if its index is within this array's
	 * nine entries.
	 */
	private static String[] names = new String[] {
		"波洛", "克里斯蒂", "米歇尔", "雷特先生",
		"普拉米", "科威尔", "露娜", "苍木深衣奈",
		"黑影"
	};
	public static EntryList entryList;
	public static Vector pages = new Vector(100);
	public static MapGroup currentGroup;
	public static int groupKind;
	public static Vector groupList = new Vector(100);
	public static HitBox currentFrame;
	public static ActionTable actionTable;
	/**
	 * Line count of the current group, from its ActionTable; reaching it ends the group.
	 */
	public int stageSteps;

	/**
	 * Set by script command 2 so the frame draws the item box with iconId.
	 */
	private boolean iconFlagSet;
	private int iconId;
	/**
	 * Lines of the current page revealed so far; the last of them is drawn through Gfx.shorten and
	 * the earlier ones in full.
	 */
	private int visibleLines;
	private int firstLine;
	/**
	 * Lines per page; firstLine steps by this amount on each page turn.
	 */
	private int linesPerPage = 2;

	private int boxX;
	private int boxY;
	private int boxW;
	private int boxH;
	private int textX;
	private int titleY;
	private int labelX;
	private int labelY;
	private int lineHeight;
	private int textDrawX;
	private int textDrawY;
	private int iconOffsetX;
	private int iconOffsetY;
	private int iconIndex;
	private String titleText;
	public static String[] lines;
	/**
	 * Wrap limit in pixels; prepareText sets 85 beside a portrait and boxW - 30 without one.
	 */
	private int wrapWidth = 112;
	private int textColor = 8891;
	private int textShadow = 8191743;
	private int labelColor = 33317;
	private int labelShadow = 11272113;
	private int lightColor = 13172892;
	private int lightShadow = 16767222;
	/**
	 * Active text colors, switched between the light pair for KIND_ZERO groups and the normal pair
	 * for others.
	 */
	private int fgColor;
	private int shadowColor;
	/**
	 * Battle answer index that counts as correct; winValue and loseValue are the entries played
	 * afterwards.
	 */
	private int bonusIndex;
	private static int[] bonusData;
	private int winValue;
	private int loseValue;
	/**
	 * Jump targets read from the frame for KIND_ZERO groups: A and B for key 8192, C the unlock
	 * index checked on key 32768, D and E when it is set, F and G otherwise.
	 */
	private int gotoA;
	private int gotoB;
	private int gotoC;
	private int gotoD;
	private int gotoE;
	private int gotoF;
	private int gotoG;
	/**
	 * Set when key 32768 takes the F/G branch; the end of that sequence returns to savedEntryIndex
	 * and savedTextIndex.
	 */
	private boolean pendingJump;
	private int savedEntryIndex;
	private int savedTextIndex;
	private boolean textBoxVisible;
	private boolean valueFlag;
	private int valueToSet;
	private int valueOffset;
	/**
	 * Set by flag 3; at the end of the sequence it queues the next level for chapters 2 to 5 and
	 * sets screenState 17.
	 */
	private boolean musicChange;
	private int flagType;
	private boolean hasFlag;
	private boolean clearScreen;
	private boolean skipNext;
	private boolean hasEndFlag;
	/**
	 * Last line index revealed in the current page, -1 after a page turn; reaching the final line
	 * of the text enables the cursor and the KIND_ZERO jump keys.
	 */
	private int hoverLine = -1;
	/**
	 * Index of the last line drawn on the page; the blinking cursor sprite is placed after it.
	 */
	private int lastVisibleLine;
	GameSprite cursorSprite;
	/**
	 * Set when the line's frame has an animation (a battle choice); spawnDialogSprites then places
	 * only the left arrow sprZ.
	 */
	public boolean battleFlag;
	/**
	 * Overlay sprites of type 53: Z, A, B and C are the dialog arrows and D and E the side pieces
	 * of KIND_ZERO text; drawSprites skips type 53, so these are drawn here.
	 */
	static GameSprite sprZ;
	static GameSprite sprA;
	static GameSprite sprB;
	static GameSprite sprC;
	static GameSprite sprD;
	static GameSprite sprE;
	/**
	 * Side-piece animation: dropOffset is how far above the view top D and E sit, dropDown selects
	 * lowering or raising, and dropDone starts the raise when a page ends.
	 */
	private int dropOffset;
	private boolean dropDown;
	private boolean dropDone;
	private PlayerActor playerActor;
	/**
	 * Slot of the sprite linked to a type 5 trigger, read from record byte 22.
	 */
	private int switchIndex;
	private int triggerIndex;
	private boolean triggerDone;
	/**
	 * Unlock indices that must all be set for a type 6 trigger; record byte 22 picks the row.
	 */
	private int[][] triggerGroups = new int[][] {
			{14, 15, 16, 17},
			{26, 27},
			{28, 29, 30, 31, 32, 35},
	};

	public boolean doorActive;
	/**
	 * Stream shared by load steps 1 to 6: step 1 opens it and step 6 closes it, so those steps
	 * must run in order.
	 */
	static InputStream loadStream;
	/**
	 * Set by load step 0 and filled by the later steps.
	 */
	static GameScreen2 instance;

	/**
	 * Built only by loadResource step 0.
	 */
	private GameScreen2() {

	}

	public final void updateEngine() {
		/** 调用游戏引擎的update() */
		renderer.update();
	}

	public final void setFocusSprite(GameSprite sprite) {
		focusSprite = sprite;
	}

	public final GameSprite getFocusSprite() {
		return focusSprite;
	}
	
	public final int getWidth() {
		return renderer.getWidth();
	}

	public final int getHeight2() {
		return renderer.getHeight();
	}

	public final GameScreen getContext() {
		return context;
	}

	public final Renderer getRenderer() {
		return renderer;
	}

	/** 检查当前cell中的触发区域 */
	private final void loadCellSprites() throws IOException {
		// Tests each trigger id listed for the current cell against the focus sprite; a cell with
		// a null list tests none.
		int count = 0;
		if (cellSpriteIds[currentCell] != null) {
			count = cellSpriteIds[currentCell].length;
			for (int i = 0; i < count; i++) {
				updateSpriteActivation(cellSpriteIds[currentCell][i]);
			}
		}
	}

	/**
	 * Packs the non-null sprites into drawList, then updates and advances frames only for active
	 * ones; inactive sprites in the list are still drawn.
	 */
	private final void updateSprites() {
		spriteCount = 0;
		int count2 = 0;

		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				drawList[spriteCount++] = sprites[i];
			}
		}
		/** 更新复制到临时数组中的活动精灵 */

		for (int i = 0; i < spriteCount; i++) {
			// Only active sprites move on, so an inactive sprite stays drawn on its current frame.
			if (drawList[i].active) {
				drawList[i].update();
				drawList[i].advanceFrame();
			}
		}
	}

	/**
	 * The camera must follow the focus before updateTransitionSprite reads it, or the view and
	 * cell test would lag a frame.
	 */
	private final void updateCamera() {
		
		GameSprite focus = getFocusSprite();
		Camera engine = context.getEngine();
		engine.follow(focus, getWidth(), getHeight2());
		updateTransitionSprite();
	}

	/**
	 * State 1 runs triggers, sprite updates and camera; states 6 and 9 skip triggers; state 7 only
	 * updates sprites, so the camera holds still under the dialog; other states do no updates.
	 */
	public final void runState() throws IOException {
		switch (state) {
		/** 运行游戏 */
		case 1: {
			loadCellSprites();
			updateSprites();
			updateCamera();
		}
		break;

		case 6: {
			updateSprites();
			updateCamera();
		}

			break;
		case 7: {
			updateSprites();
		}

			break;
		case 9: {
			updateSprites();
			updateCamera();
		}
			break;
		}
		// Input is read after the updates whatever the state.
		handleInput();
	}

	/**
	 * Only states 1 and 7 read keys here; state 9 keys are read in drawTrustMeter and menu keys in
	 * handleMenuInput.
	 */
	public final void handleInput() {

		switch (state) {
		case 1: {
			// In state 1, key 16 with noInput set enters text state 6, key 64 opens the dialog
			// (state 7) and key 32 opens the trust panel (state 9); the key is cleared afterwards
			// even when nothing matched.
			int keyPressed3 = context.engine.getKey();

			/** 运行游戏 */

			if (noInput && keyPressed3 == 16) {
				state = 6;
			}

			if (!dialogActive && keyPressed3 == 64) {
				dialogActive = true;
				dialogOpening = true;
				dialog.slideBack = false;
				state = 7;
				dialogStep = 0;
			}

			if (!bannerActive && keyPressed3 == 32) {
				bannerActive = true;
				state = 9;
				bannerPhase = 0;
			}

			context.engine.clearKey();

		}
			break;

		case 7: {
			int keyPressed4 = context.engine.getKey();

			/** 显示对话框 */
			if (dialogActive && keyPressed4 == 64) {
				// Key 64 closes the dialog, releasing the four arrow sprites and returning to
				// state 1.
				dialogActive = false;
				if (sprZ != null) {

					releaseSpriteWithCache(sprZ.slot);
					sprZ = null;
				}
				if (sprA != null) {
					releaseSpriteWithCache(sprA.slot);
					sprA = null;
				}
				if (sprB != null) {
					releaseSpriteWithCache(sprB.slot);
					sprB = null;
				}
				if (sprC != null) {
					releaseSpriteWithCache(sprC.slot);
					sprC = null;
				}
				dialogStep = 0;
				dialogOpening = false;
				state = 1;

				context.engine.clearKey();
			}

			// Keys 1 and 2 move the selection forward or back; the old entry slides out 176 pixels
			// right or left while the new one is built from step 1.
			if (keyPressed4 == 1) {
				dialogCursor = dialog.selected;
				dialogPending = true;
				dialog.slideBack = false;
				if (sprZ != null) {
					releaseSpriteWithCache(sprZ.slot);
					sprZ = null;
				}
				if (sprA != null) {
					releaseSpriteWithCache(sprA.slot);
					sprA = null;
				}
				if (sprB != null) {
					releaseSpriteWithCache(sprB.slot);
					sprB = null;
				}
				if (sprC != null) {
					releaseSpriteWithCache(sprC.slot);
					sprC = null;
				}
				dialog.next();
				dialogStep = 1;

				context.engine.clearKey();
			}
			if (keyPressed4 == 2) {
				dialogCursor = dialog.selected;
				dialogPending = true;
				dialog.slideBack = true;
				if (sprZ != null) {
					releaseSpriteWithCache(sprZ.slot);
					sprZ = null;
				}
				if (sprA != null) {
					releaseSpriteWithCache(sprA.slot);
					sprA = null;
				}
				if (sprB != null) {
					releaseSpriteWithCache(sprB.slot);
					sprB = null;
				}
				if (sprC != null) {
					releaseSpriteWithCache(sprC.slot);
					sprC = null;
				}
				dialog.previous();
				dialogStep = 1;

				context.engine.clearKey();
			}

			// Key 16 is ignored until the dialog has finished opening.
			if (!dialogOpening && keyPressed4 == 16) {
				if (sprZ != null) {
					releaseSpriteWithCache(sprZ.slot);
					sprZ = null;
				}
				if (sprA != null) {
					releaseSpriteWithCache(sprA.slot);
					sprA = null;
				}
				if (sprB != null) {
					releaseSpriteWithCache(sprB.slot);
					sprB = null;
				}
				if (sprC != null) {
					releaseSpriteWithCache(sprC.slot);
					sprC = null;
				}
				dialogStep = 0;

				// A selection equal to the dialog's target counts as a match: it is marked used
				// and play returns to state 1.
				if (dialog.targetIndex == dialog.selected) {
					dialog.matched = true;
					dialog.markUsed(dialog.targetIndex);
					dialog.targetIndex = -1;
					dialogActive = false;
					battleFlag = false;
					state = 1;

					context.engine.clearKey();
					break;
				}

				// Any other selection plays the text at stage 10, entry 2 in state 6.
				dialogActive = false;
				setState2(10, 2, 0);
				state = 6;

				context.engine.clearKey();
				return;
			}
			break;
		}

		case 9:
			return;
		}
	}

	/** 按当前状态绘制画面 */
	public final void render(Graphics graphics) throws Exception {

		// The map is painted first so sprites and overlays appear over it; states 2 to 4 draw like
		// state 1, and state 5 draws only the map.
		renderEngine(graphics);

		switch (state) {
		case 1:
			/** 运行游戏 */
		case 2:
		case 3:
		case 4:
			drawSprites(graphics);
			break;

		case 6:
			drawSprites(graphics);
			drawTypewriterText(graphics);
			break;

		case 7: {
			drawSprites(graphics);
			drawDialog(graphics);
		}
			break;
		case 8: {
			drawSprites(graphics);
			drawMenu(graphics);
		}
			break;

		case 9: {
			drawSprites(graphics);
			drawTrustMeter(graphics);
		}
			break;
		}
	}

	/** 只设置暂停标志，参数未使用 */
	public final void setState(int stateArg, int stateRef, int value) {
		// Arguments are ignored; prepareText calls this for command 1, and nothing in this class
		// resets paused, so only the first call has an effect.
		if (paused) {
			return;
		}

		paused = true;
	}

	private final void renderEngine(Graphics graphics) throws Exception {
		renderer.paint(graphics);
	}
	
	/**
	 * Draws sprite 12, a cross and the walkFrames count on the trust panel; startX is the panel's
	 * slide offset, so the numbers move with it.
	 */
	private void drawPlayerStats(Graphics graphics, int startX) {
		try {
			if (SpriteBase.getSprite(55) == null) {
				SpriteBase.setSprite(55, 2);
			}
			if (SpriteBase.getSprite(12) == null) {

				SpriteBase.setSprite(12, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (SpriteBase.getSprite(12) == null) {
				SpriteBase.setSprite(12, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Sprite 12 is loaded just above, so it is present here unless loading threw.
		SpriteBase.getSprite(12).draw(graphics, 104 - 11 + startX, bannerTextY + 3, 0);
		
		// Restores the full 176x220 clip before the cross and the number are drawn.
		graphics.setClip(0, 0, 176, 220);
		
		drawCross(graphics, 113 + startX, bannerTextY + 3, 10, 10, 11272113);
		
		Gfx.drawText(graphics, "" + PlayerActor.walkFrames, (182 - 49) + startX, bannerTextY, 33317,
				11272113, 17);
	}

	/**
	 * Sorts by layer and y each frame, converts the camera from fixed point to pixels with >> 10
	 * and draws every sprite but type 53, whose overlays are drawn by the dialog and text code.
	 */
	private final void drawSprites(Graphics graphics) {
		sortSprites(drawList, spriteCount);
		
		Camera engine = context.getEngine();
		int offsetX = engine.cameraX >> 10;
		int offsetY = engine.cameraY >> 10;

		for (int i = 0; i < spriteCount; i++) {
			/** 在适当的坐标显示游戏精灵 */

			if (drawList[i].kind != 53) {
				drawList[i].draw(graphics, offsetX, offsetY);

				if (drawList[i].kind == 50) {
					System.out.println(drawList[i].frameIndex);
				}
			}
		}
	}

	/**
	 * Advances one build step per call, so opening the panel takes several frames before its
	 * arrows appear.
	 */
	public final void drawDialog(Graphics graphics) {
		if (!dialogActive) {
			return;
		}

		switch (dialogStep) {
		case 0:
			dialog.reset();
			textShown = false;
			dialogStep++;
			break;
		case 1:
			// Panel area is 174x88 pixels at (0, 25).
			dialog.setPanel(0, 25, 174, 88, graphics.getFont());
			dialog.selectEntry(graphics.getFont(), dialog.selected);
			textShown = true;
			dialogStep++;
			break;
		case 2:
			if (!dialog.sliding) {
				spawnDialogSprites();
				dialogOpening = false;
				dialogStep++;
			}
			break;
		}

		// Once laid out, the panel is drawn and slid toward its resting place every frame.
		if (textShown) {
			dialog.drawPanel(graphics);
			dialog.slide(graphics.getFont(), dialog.slideX, dialog.slideY);
			dialog.drawSelected(graphics);
		}

		// Draws the outgoing entry 176 pixels (a screen width) further along in the slide
		// direction, then switches back to the current selection.
		if (dialogPending) {
			dialog.selectEntry(graphics.getFont(), dialogCursor);
			if (dialog.slideBack) {
				dialog.slide(graphics.getFont(), dialog.slideX - 176, dialog.slideY);
			} else {
				dialog.slide(graphics.getFont(), dialog.slideX + 176, dialog.slideY);
			}
			graphics.setClip(0, 0, 176, 220);

			dialog.drawSelected(graphics);
			if (!dialog.sliding) {
				dialogPending = false;
			}
			// Restores the current selection so the following frames keep drawing it rather than
			// the outgoing entry.
			dialog.selectEntry(graphics.getFont(), dialog.selected);
		}

		// Arrows are drawn only after spawnDialogSprites ran and sprZ is still registered in its
		// slot; sprA is left out in text state 6, where the battle choice uses only sprZ.
		if (sprZ != null && sprites[sprZ.slot] != null) {
			int offsetX = context.engine.cameraX >> 10;
			int offsetY = context.engine.cameraY >> 10;

			if (!dialogOpening) {
				sprZ.draw(graphics, offsetX, offsetY);
			}
			if (state != 6) {
				sprA.draw(graphics, offsetX, offsetY);
			}
			if (flipSide) {
				sprB.x += 2 * 1024;
				sprC.x -= 2 * 1024;
				flipSide = false;
			} else {
				sprB.x -= 2 * 1024;
				sprC.x += 2 * 1024;
				flipSide = true;
			}

			sprB.draw(graphics, offsetX, offsetY);
			sprC.draw(graphics, offsetX, offsetY);

			// Choice keys for the battle dialog are read here, after the arrows exist.
			handleDialogChoice();
		}
	}

	/**
	 * Reloads the stage file only when the stage differs from loadedPuzzle, then takes the group,
	 * its frame and its texts as menu labels and restarts the menu at phase 0.
	 */
	public final void loadLevel(int stageNo, int group, int frameIndex) {
		if (entryList == null || stageNo != loadedPuzzle) {
			if (entryList != null) {
				entryList = null;
			}
			entryList = EntryList.load("/res/j" + stageNo + ".xaz");

			loadedPuzzle = stageNo;
			pages = entryList.getEntries();
		}
		currentGroup = (MapGroup) pages.elementAt(group);
		groupList = currentGroup.getFrames();
		currentFrame = (HitBox) groupList.elementAt(frameIndex);
		labels = currentGroup.getScript().texts;
		resetMenu();
	}

	private void resetMenu() {
		menuX = 10;
		menuY = 10;
		labelWidth = 0;
		menuLineIndex = menuY;
		menuSelection = 0;
		statePhase = 0;
		labelCount = labels.length;
	}

	/**
	 * Phase 0 sizes the rows from the widest label; phase 1 slides them in from the left with row
	 * i a further i*10 pixels behind; phase 2 draws the selection and reads keys.
	 */
	private void drawMenu(Graphics graphics) {
		switch (statePhase) {
		case 0: {
			for (int i = 0; i < labels.length; i++) {
				int width = graphics.getFont().substringWidth(labels[i], 0,
						labels[i].length());
				if (labelWidth < width) {
					labelWidth = width;
				}
			}

			// Box width is the widest label plus 20; rows are font height plus 6 high and 5 pixels
			// apart.
			boxWidth = labelWidth + 20;
			rowHeight = graphics.getFont().getHeight() + 6;
			rowStep = rowHeight + 5;
			menuIndexCount = labelWidth;
			// Wide labels slide 40 pixels per frame, others 25; e.g. labelWidth 70 draws at
			// offsets 70 and 30, then reaches -10 and moves to phase 2.
			if (labelWidth > 58) {
				menuStep2 = 40;
			} else {
				menuStep2 = 25;
			}
		}
			statePhase++;
			break;
		case 1:
			graphics.setClip(0, 0, 176, 220);
			for (int i = 0; i < labelCount; i++) {
				pad = (boxWidth - labelWidth) / 2;
				slideX = menuX + pad;
				menuLineIndex = menuY + i * rowStep;
				graphics.setColor(3473471);
				graphics.fillRect(menuX - menuIndexCount - i * 10, menuLineIndex, boxWidth + 1, rowHeight + 1);
					Gfx.drawText(graphics, labels[i], slideX
							- menuIndexCount - i * 10, menuLineIndex + 4,
							2764330, 9127168, 0);
				
			}
			// Keys pressed during the slide-in are discarded.
			context.engine.clearKey();
			menuIndexCount -= menuStep2;
			if (menuIndexCount <= 0) {
				statePhase++;

			}
			break;
		case 2:
			graphics.setClip(0, 0, 176, 220);
			for (int i = 0; i < labelCount; i++) {
				pad = (boxWidth - labelWidth) / 2;
				slideX = menuX + pad;
				menuLineIndex = menuY + i * rowStep;
				// The selected row is drawn 10 pixels to the right in highlight colors with a
				// double frame.
				if (i == menuSelection) {
					graphics.setColor(8332288);
					graphics.fillRect(menuX + 10, menuLineIndex, boxWidth + 2,
								rowHeight);
					drawFrame(graphics, menuX + 10, menuLineIndex, boxWidth,
								rowHeight, 16765469);
					drawFrame(graphics, menuX + 10 - 1, menuLineIndex - 1, boxWidth + 2,
								rowHeight + 2, 10434818);
						Gfx.drawText(graphics, labels[i], slideX
								+ 10, menuLineIndex + 4, 13324544,
								16775027, 0);
					
				}
				else {
					graphics.setColor(3473471);
					graphics.fillRect(menuX, menuLineIndex, boxWidth + 2, rowHeight);
					drawFrame(graphics, menuX, menuLineIndex, boxWidth, rowHeight, 11613695);
					drawFrame(graphics, menuX - 1, menuLineIndex - 1, boxWidth + 2, rowHeight + 2, 4718709);
					Gfx.drawText(graphics, labels[i], slideX, menuLineIndex + 4, 4718709,
							12805631, 0);
				}

			}
			handleMenuInput();
			break;
		}
	}

	private void handleMenuInput() {
		int keyPressed5 = 0;
		if ((keyPressed5 = context.engine.getKey()) == 4) {
			context.sound.setEnabled(false);
			context.sound.play(3, 1);
			menuSelection--;

			if (menuSelection < 0) {
				menuSelection = 0;
			}
		}
		if (keyPressed5 == 8) {
			context.sound.setEnabled(false);
			context.sound.play(3, 1);
			menuSelection++;

			if (menuSelection >= labelCount) {
				menuSelection = labelCount - 1;
			}
		}

		if (keyPressed5 == 16) {
			// In every-row mode, a pick made while rows remain takes its entry from the chosen
			// row's frame width; allChoicesDone becomes true only when the loop finds no unpicked
			// row.
			if (choiceDone != null) {
				if (!allChoicesDone) {
					entryIndex = ((HitBox) groupList
							.elementAt(menuSelection)).getWidth();
				}
				choiceDone[menuSelection] = true;
				for (int i = 0; i < choiceDone.length; i++) {
					allChoicesDone = choiceDone[i];
					if (!allChoicesDone) {
						break;
					}
				}
			}

			// A standalone menu (state 8) only returns to running play.
			if (state == 8) {
				state = 1;
				return;
			}
			// The locked row goes to choiceTarget and other rows to fallbackTarget when that is
			// not negative; in every-row mode lockedChoice is negative and never matches.
			if (menuSelection == lockedChoice) {
				entryIndex = choiceTarget;
			} else {
				if (fallbackTarget >= 0) {
					entryIndex = fallbackTarget;
				}
			}
			// Resetting pageState to 0 makes drawTypewriterText reload the group for the new
			// entry.
			textIndex = 0;
			statePhase = 0;
			pageState = 0;
		}
	}

	/** 信任度面板 */
	private void drawTrustMeter(Graphics graphics) {
		// The panel starts 176 pixels left of the screen and moves 30 pixels per frame: -146,
		// -116, ..., then 4 is clamped to 0 on the sixth frame; sliding out from 0 reaches 180 >
		// 176 on the sixth frame and returns to state 1.
		switch (bannerPhase) {
		case 0:
			drawBannerFrame(graphics);
			bannerPhase++;
			break;
		case 1:
			// Every frame after arrival also passes the clamp, so updateBannerSprite runs each
			// frame while the panel rests.
			bannerOffset += 30;
			if (bannerOffset > 0) {
				bannerOffset = 0;
				updateBannerSprite(graphics);
			}
			drawInfoBanner(graphics);

			int keyPressed2 = context.engine.getKey();

			if (bannerActive) {
				if (keyPressed2 == 32) {
					bannerPhase++;

					context.engine.clearKey();
					break;
				}
			}
			break;
		case 2:
			bannerOffset += 30;
			if (bannerOffset > 176) {
				bannerOffset = 176;
				bannerActive = false;
				state = 1;
				bannerPhase = 0;
			}
			drawInfoBanner(graphics);
			break;
		}
	}

	private void drawBannerFrame(Graphics graphics) {
		setBannerBounds(5, 25, 166, 50, graphics.getFont());
	}

	private void setBannerBounds(int x, int y, int w, int h, Font font) {
		bannerX = x;
		bannerY = y;
		bannerW = w;
		bannerH = h;
		bannerFontHeight = font.getHeight();
		// Text baseline sits 3 pixels plus one font height below the panel top.
		bannerTextY = bannerY + 3 + bannerFontHeight;
		bannerOffset = -176;
	}

	/**
	 * Fills the panel, then draws four nested outlines 0 to 3 pixels out in two colors, all
	 * shifted by bannerOffset.
	 */
	private void drawInfoBanner(Graphics graphics) {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(4133120);
		graphics.fillRect(bannerOffset + bannerX, bannerY + 1, bannerW + 2,
				bannerH);
		drawFrame(graphics, bannerOffset + bannerX + 1, bannerY + 1, bannerW, bannerH,
				7676160);
		drawFrame(graphics, bannerOffset + bannerX + 1 - 3, bannerY + 1 - 3, bannerW + 6, bannerH + 6,
				7676160);
		drawFrame(graphics, bannerOffset + bannerX + 1 - 1, bannerY + 1 - 1, bannerW + 2, bannerH + 2,
				13917952);
		drawFrame(graphics, bannerOffset + bannerX + 1 - 2, bannerY + 1 - 2, bannerW + 4, bannerH + 4,
				13917952);
		Gfx.drawText(graphics, " 信 任 度 : ", bannerOffset + bannerX + 1 + 30, bannerTextY,
				13324544, 16775027, 17);
		drawPlayerStats(graphics, bannerOffset);
	}

	/**
	 * The first call only spawns the type 53 sprite at screen x 88 below the panel; later calls
	 * move it to the panel's bottom-left corner and draw it.
	 */
	private void updateBannerSprite(Graphics graphics) {
		if (bannerSprite != null && sprites[bannerSprite.slot] != null) {
			int offsetX = context.engine.cameraX >> 10;
			int offsetY = context.engine.cameraY >> 10;
			bannerSprite.x = context.engine.cameraX + (bannerX << 10);
			bannerSprite.y = context.engine.cameraY + ((bannerY + bannerH) << 10);
				bannerSprite.draw(graphics, offsetX, offsetY);
			return;
		}
		bannerSprite = spawnSprite(53, -1);
		bannerSprite.x = context.engine.cameraX + (88 << 10);
		bannerSprite.y = context.engine.cameraY + ((bannerY + bannerH) << 10);
		bannerSprite.setAction(10);
		bannerSprite.loop = true;
	}


	/**
	 * Drops the shared text data; entryList becomes null, so the next loadMap or loadLevel
	 * rebuilds pages and groupList.
	 */
	public static final void releaseResources() {
		entryList = null;
		for (int i = 0; i < pages.size(); i++) {
			pages.setElementAt(null, i);
		}
		pages = null;

		currentGroup = null;
		for (int i = 0; i < groupList.size(); i++) {
			groupList.setElementAt(null, i);
		}
		groupList = null;

		currentFrame = null;
		actionTable = null;
		for (int i = 0; i < lines.length; i++) {
			lines[i] = null;
		}
		lines = null;
	}

	/**
	 * Scripted text overlay: pageState 0 loads the group, 1 prepares a line, 2 types it and
	 * decides where to go next, 3 and 4 keep the text behind a menu or battle dialog.
	 */
	private void drawTypewriterText(Graphics graphics) throws IOException {
		// The blackout is drawn first so everything after it lies on black.
		drawBlackout(graphics);
		// After a page ends, the side pieces of KIND_ZERO text are drawn while they rise back.
		if (dropDone) {
			drawStory2(graphics);
		}

		switch (pageState) {
		case 0:
			loadMap();

			// Text box is 174x76 pixels at y 142, near the bottom of the 220-pixel screen.
			setPanelBox(0, 142, 174, 76, graphics.getFont());
			drawTextBox(graphics);
			if (textBoxVisible) {
				if (titleText != "-1") {
					Gfx.drawText(graphics, titleText, labelX, labelY, labelColor,
							labelShadow, 20);
				}
				drawIconSprite(graphics, iconIndex,
						textX, titleY, iconOffsetX, iconOffsetY);
			}
			pageState++;
			break;

		case 1:
			drawTextBox(graphics);
			if (textBoxVisible) {
				if (titleText != "-1") {
					Gfx.drawText(graphics, titleText, labelX, labelY, labelColor,
							labelShadow, 20);
				}
				drawIconSprite(graphics, iconIndex,
						textX, titleY, iconOffsetX, iconOffsetY);
			}
			// The line is prepared after the box is drawn, so the first typed frame comes one call
			// later.
			prepareText(graphics.getFont());
			pageState++;
			break;

		case 2: {
			drawTextBox(graphics);
			// True once the last page of the current line was turned.
			if (drawTypewriterText2(graphics, lines)) {
				if (groupKind == MapGroup.KIND_ZERO) {

					fgColor = lightColor;

					shadowColor = lightShadow;
				}
				else {
					fgColor = textColor;
					shadowColor = textShadow;
				}
				if (valueFlag) {
					entryIndex = valueToSet;
					textIndex = valueOffset;
					pageState = 0;
					valueFlag = false;
					drawIconSprite(graphics, iconIndex,
							textX, titleY, iconOffsetX, iconOffsetY);
					return;
				}
				// With lines left in the group, pageState 1 prepares the next one without
				// reloading.
				textIndex++;
				if (!textBoxVisible) {
					textBoxVisible = true;
				}
				// At the end of a group the next position is chosen in order: a battle return,
				// flag 11's next stage, the group's jump entry, a saved KIND_ZERO return, or back
				// to running play when the frame holds no menu or battle.
				if (textIndex >= stageSteps) {
					if (returnPending) {
						stageId = returnLevel;
						entryIndex = returnState;
						textIndex = 0;
						pageState = 0;
						returnPending = false;
						return;
					}
					if (skipNext) {
						skipNext = false;

						stageId++;
						entryIndex = 0;
						textIndex = 0;
						pageState = 0;
						drawIconSprite(graphics, iconIndex,
								textX, titleY, iconOffsetX, iconOffsetY);
						return;
					}

					if (currentGroup.jumpEntry >= 0) {
						entryIndex = currentGroup.jumpEntry;
						textIndex = currentGroup.jumpText;

						// When an every-row menu is complete and the jump leads back to the entry
						// that opened it, play moves on to savedTarget and the every-row state is
						// cleared.
						if (allChoicesDone && savedEntry == entryIndex) {

							entryIndex = savedTarget;
							savedTarget = -1;
							savedEntry = -1;
							textIndex = 0;
							choiceDone = null;
							allChoicesDone = false;
						}
					} else if (pendingJump) {
						pendingJump = false;
						entryIndex = savedEntryIndex;
						textIndex = savedTextIndex;
					} else if (!currentFrame.hasExtraBox()
							&& !currentFrame.hasAnimation()) {
						state = 1;
						
						dialogActive = false;
						noInput = false;
						textBoxVisible = false;
					}
					pageState = 0;
					if (clearScreen) {
						clearScreen = false;
					}
					// Chapters 2 to 5 queue chapter plus one as the pending level; any other
					// chapter leaves pendingLevel as it was; screenState 17 with loadProgress 0
					// then starts loading.
					if (musicChange) {
						musicChange = false;
						switch (GameScreen.chapter) {
							case 2:
								context.pendingLevel = 3;
								break;
							case 3:
								context.pendingLevel = 4;
								break;
							case 4:
								context.pendingLevel = 5;
								break;
							case 5:
								context.pendingLevel = 6;
								break;
						}
						context.screenState = 17;
						GameScreen.loadProgress = 0;
					}
					// A trust panel requested by flag 6 opens once the text ends, replacing state
					// 1.
					if (bannerActive) {
						state = 9;
					}
					// The end flag hands over to screenState 21 and skips the menu and battle
					// checks below.
					if (hasEndFlag) {
						context.screenState = 21;
						hasEndFlag = false;
						return;
					}
				} else {
					pageState = 1;
				}
				// A frame with an extra box opens a menu: X is the group to load, Y the locked
				// row, W its target and H the fallback target.
				if (currentFrame.hasExtraBox()) {
					pageState = 3;
					lockedChoice = currentFrame.getExtraY();

					choiceTarget = currentFrame.getExtraW();
					if (lockedChoice < 0) {
						savedTarget = currentFrame.getExtraW();
						savedEntry = entryIndex;
					}
					levelIndex = currentFrame.getExtraX();
					fallbackTarget = currentFrame.getExtraH();
					// Loading the menu group replaces currentGroup, groupList and currentFrame
					// with that group's frame 0.
					loadLevel(stageId, levelIndex, 0);
					if (lockedChoice < 0) {
						if (choiceDone == null) {
							choiceDone = new boolean[labels.length];
							for (int i = 0; i < labels.length; i++) {
								choiceDone[i] = false;
							}
						}
					}
				}
				// A frame with animation opens the battle dialog over the text.
				if (currentFrame.hasAnimation()) {
					pageState = 4;
					dialogActive = true;
					battleFlag = true;
				}

			}

			// Item box is 32x32 pixels at (72, 70).
			if (iconFlagSet) {
				drawChoiceBox(graphics, 72, 70, 32, 32, 3163749,
						10537215);
			}

			drawIconSprite(graphics, iconIndex,
					textX, titleY, iconOffsetX, iconOffsetY);
			break;
		}
		case 3:
			// Behind a menu the text is shown complete in the normal text colors.
			drawTextBox(graphics);
			for (int i = 0; i < lines.length; i++) {

				Gfx.drawText(graphics, lines[i], textDrawX, textDrawY + i
						* lineHeight, textColor, textShadow, 20);

			}

			if (textBoxVisible) {
				if (titleText != "-1") {
					Gfx.drawText(graphics, titleText, labelX, labelY, labelColor,
							labelShadow, 20);
				}
				drawIconSprite(graphics, iconIndex,
						textX, titleY, iconOffsetX, iconOffsetY);
			}
			drawMenu(graphics);
			break;
		case 4:
			drawTextBox(graphics);
			for (int i = 0; i < lines.length; i++) {
				Gfx.drawText(graphics, lines[i], textDrawX, textDrawY + i
						* lineHeight, textColor, textShadow, 20);
			}

			if (textBoxVisible) {
				if (titleText != "-1") {
					Gfx.drawText(graphics, titleText, labelX, labelY, labelColor, labelShadow, 20);
				}
				drawIconSprite(graphics, iconIndex, textX, titleY, iconOffsetX, iconOffsetY);
			}
			drawDialog(graphics);
			break;
		}
	}

	private void drawBlackout(Graphics graphics) {
		
		if (!clearScreen) {
			return;
		}
		
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);
	}

	/**
	 * Points the next text at stage, entry and line; clearing the portrait and setting title "-1"
	 * means no title until prepareText sets one.
	 */
	public final void setState2(int stateA, int stateB, int value) {

		stageId = stateA;
		entryIndex = stateB;

		textIndex = value;
		iconIndex = -1;
		titleText = "-1";
	}
	
	/**
	 * Like setState2, but halts the given sprite and sets noInput so that key 16 in state 1 can
	 * start the text.
	 */
	public final void setStateWithSprite(int stateA, int stateB, int value, GameSprite sprite) {

		stageId = stateA;
		entryIndex = stateB;

		textIndex = value;
		sprite.halt();
		iconIndex = -1;
		titleText = "-1";
		noInput = true;
	}

	public final void loadMap() throws IOException {
		// The file is read only when no list is loaded or the stage changed; e.g. stage 10 reads
		// "/res/j10.xaz".
		if (entryList == null || stageId != loadedPuzzle) {
			if (entryList != null) {
				entryList = null;
			}
			entryList = EntryList.load("/res/j" + stageId + ".xaz");
			loadedPuzzle = stageId;
			pages = entryList.getEntries();
		}
		currentGroup = (MapGroup) pages.elementAt(entryIndex);
		groupKind = currentGroup.layer;
		groupList = currentGroup.getFrames();
		actionTable = currentGroup.getScript();
		stageSteps = actionTable.count;
		// KIND_ZERO groups use the light colors and the rest the normal text colors.
		if (groupKind == MapGroup.KIND_ZERO) {
			fgColor = lightColor;
			shadowColor = lightShadow;
			return;
		}
		fgColor = textColor;
		shadowColor = textShadow;
	}

	/**
	 * Builds the current line: speaker title and portrait, command effects, script flags, wrapped
	 * lines and, when the frame asks, battle or KIND_ZERO jump data; KIND_ONE groups are left
	 * unprepared.
	 */
	public final void prepareText(Font font) {
		if (groupKind == MapGroup.KIND_ONE) {
			return;
		}

		if (textIndex < 0) {
			textIndex = 0;
		}

		// Each line has its own frame, speaker and command list, all indexed by textIndex.
		currentFrame = (HitBox) groupList.elementAt(textIndex);
		iconFlagSet = false;
		// A speaker outside 0 to 8 (e.g. -1) gives narration with no title or portrait, text from
		// 10 pixels into the box and a wrap width of boxW - 30.
		int icon = actionTable.speakers[textIndex];
		if (icon >= 0 && icon < names.length) {
			if (textIndexMap[icon] >= 0 && !PuzzleMenu.unlocked[textIndexMap[icon]]) {
				titleText = hiddenName;
			} else {
				titleText = names[icon];
			}

			iconIndex = iconIds[icon];
			// Portraits 39, 42 and 45 are drawn with Integer.MIN_VALUE as the flags argument
			// instead of 0, matching drawChoiceBox.
			if (iconIndex == 39 || iconIndex == 42 || iconIndex == 45) {
				iconOffsetX = Integer.MIN_VALUE;
			} else {
				iconOffsetX = 0;
			}
			iconOffsetY = 0;

			// The portrait takes 32 pixels, so title and text start 32 pixels in and wrap at 85.
			labelX = textX + 32;
			textDrawX = labelX;
			wrapWidth = 85;

		} else {
			titleText = "-1";
			iconIndex = -1;
			textDrawX = boxX + 10;
			wrapWidth = boxW - 30;
		}

		String text = actionTable.texts[textIndex];
		int len1 = text.length();
		int i2 = 0;
		int i3 = 0;
		int i4 = 0;
		/** 解析 $ 标记的说话人名字 */
		while (i4 < len1) {
			// A '$' skips itself and the character after it; text up to the next '$' becomes the
			// centred title, and after the last '$' the body also starts one character later; e.g.
			// "$xAb$yHi" gives title "Ab" and body "Hi", and text without '$' is kept whole.
			if (text.charAt(i4) == '$') {
				i4++;
				text.charAt(i4);
				i2 = i4 + 1;
			}
			if (++i4 >= len1) {
				text = text.substring(i2, i4);
				break;
			}
			if (text.charAt(i4) == '$') {
				titleText = text.substring(i2, i4);

				labelX = (176 - font.substringWidth(
						titleText, 0,
						titleText.length() )) / 2;
			}
		}

		// Commands come as opcode and argument pairs: 0 skips its argument, 1 adds a dialog item
		// and centres short text in light colors, 2 shows an item icon, 3 sets a flag, 4 queues a
		// jump; other opcodes consume no argument.
		int[] params = actionTable.commands[textIndex];
		for (int i = 0; i < params.length; i++) {
			int id = params[i];
			switch (id) {
			case 0:
				i++;
				break;
			case 1:
				i++;
				int i1 = params[i];
				dialog.addItem(i1);

				int width = font.substringWidth(
						text, 0, text.length() );
				// Text narrower than the wrap width is centred on the 176-pixel screen; e.g. width
				// 60 starts at x 58.
				if (width < wrapWidth) {
					textDrawX = (176 - width) / 2;
				}
				
				setState(0x00FFFFFF, 80, 8);
				fgColor = lightColor;
				shadowColor = lightShadow;
				break;
			case 2:
				i++;
				iconFlagSet = true;
				iconId = params[i];
				break;
			case 3:
				i++;
				hasFlag = true;
				flagType = params[i];
				break;
			case 4:
				i++;
				valueFlag = true;
				valueToSet = params[i];
				break;
			default:
				break;
			}
		}
		// Flags 3, 5, 6, 10, 11 and 12 set their effect here, and flags of 50 or more give the
		// line for a command 4 jump (flag minus 50).
		if (hasFlag) {
			switch (flagType) {
			case 3:
				musicChange = true;
				break;
			case 5:
				getFocusSprite().setAction(2);
				break;
			case 6:
				loopCount++;
				bannerActive = true;
				break;
			case 10:
				clearScreen = true;
				break;
			case 11:
				skipNext = true;
				break;
			case 12:
				hasEndFlag = true;
				break;
			}
			if (flagType >= 50) {
				valueOffset = flagType - 50;
			}
			hasFlag = false;
		}

		// Each new line restarts paging at its first line with one line revealed.
		lines = wrapText(text, font, wrapWidth);
		visibleLines = 1;
		firstLine = 0;
		// A battle frame fills the dialog with its items and stores the correct answer and the two
		// follow-up entries.
		if (currentFrame.hasAnimation()) {
			bonusIndex = currentFrame.getAnimStart();
			bonusData = currentFrame.getOffsets();

			dialog.setItems(bonusData);
			winValue = currentFrame.getAnimEnd();
			loseValue = currentFrame.getAnimLoop();
			dialogStep = 1;
			dialog.slideBack = false;
		}

		// KIND_ZERO frames reuse their box fields as the seven jump values and bring in the side
		// pieces.
		if (groupKind == MapGroup.KIND_ZERO) {
			gotoA = currentFrame.getWidth();
			gotoB = currentFrame.getHeight();
			gotoC = currentFrame.getLeft();
			gotoD = currentFrame.getTop();
			gotoE = currentFrame.getRight();
			gotoF = currentFrame.getBottom();
			gotoG = currentFrame.getDelay();
			spawnSpecialSprites();
		}
	}
	
	/**
	 * Fills the box, then draws the double border at the box top and again at y 217 near the
	 * screen bottom.
	 */
	public final void drawTextBox(Graphics graphics) {
		graphics.setClip(0, 0, 176, 220);
		
		graphics.setColor(4133120);
		
		graphics.fillRect(boxX, boxY + 1, boxW + 2, boxH);
		
		// h is not used by drawDoubleLine; it draws four horizontal lines from y - 3 to y.
		drawDoubleLine(graphics, boxX, boxY + 1, boxW + 1, boxH, 13917952,
				7676160);
		
		drawDoubleLine(graphics, boxX, // left
				217, // top
				boxW + 1, // width
				boxH, // height
				13917952, // outer color
				7676160 // inner color
				);
	}

	/**
	 * A negative id means no icon.
	 */
	public final void drawIconSprite(Graphics graphics, int spriteId,
			int startX, int startY, int flags, int mode) {

		if (spriteId < 0) {
			return;
		}
		ResourcePool.get(spriteId).draw(graphics, startX, startY, flags, mode, 0);
	}

	/**
	 * Outline covering x to x + w and y to y + h inclusive, so it is one pixel wider and taller
	 * than w and h.
	 */
	public final void drawFrame(Graphics g, int x, int y, int w, int h,
			int color) {
		g.setColor(color);
		g.drawLine(x, y, x, y + h);
		g.drawLine(x, y, x + w, y);
		g.drawLine(x + w, y, x + w, y + h);
		g.drawLine(x, y + h, x + w, y + h);
	}

	public final void drawDoubleLine(Graphics g, int x, int y, int w, int h,
			int outer, int inner) {

		g.setColor(outer);
		g.drawLine(x, y - 1, x + w, y - 1);
		g.drawLine(x, y - 2, x + w, y - 2);

		g.setColor(inner);
		g.drawLine(x, y, x + w, y);
		g.drawLine(x, y - 3, x + w, y - 3);
	}

	/**
	 * Two diagonals of the w by h box, an X mark.
	 */
	public final void drawCross(Graphics g, int x, int y, int w, int h,
			int color) {
		g.setColor(color);
		g.drawLine(x, y, x + w, y + h);
		g.drawLine(x, y + h, x + w, y);
	}

	/**
	 * Draws one page of lines, reveals them as Gfx reports presses, shows a cursor when the page
	 * is done, and returns true only when key 16 turns past the last page.
	 */
	public final boolean drawTypewriterText2(Graphics graphics,
			String[] arg2) {

		if (titleText != "-1") {
			Gfx.drawText(graphics, titleText, labelX, labelY, labelColor,
					labelShadow, 20);
		}

		// A page covers lines firstLine up to firstLine + linesPerPage - 1, cut off at the array
		// end.
		for (int y = firstLine; y < firstLine + linesPerPage
				&& y < arg2.length; y++) {
			if (y < firstLine + visibleLines - 1) {
				Gfx.drawText(graphics, arg2[y], textDrawX, textDrawY + ( y - firstLine )
						* lineHeight, fgColor, shadowColor, 20);
			}
			// The newest revealed line goes through Gfx.shorten; earlier lines are drawn in full.
			if (y == firstLine + visibleLines - 1) {
				Gfx.drawText(graphics, Gfx.shorten(arg2[y]),
						textDrawX, textDrawY + ( y - firstLine ) * lineHeight,
						fgColor, shadowColor, 20);
			}
			// A press reveals one more line; at the page limit the press is kept, which later lets
			// the cursor appear.
			if (Gfx.isPressed()) {
				hoverLine = y;

				visibleLines++;

				if (visibleLines > linesPerPage) {
					visibleLines = linesPerPage;
				} else {
					Gfx.clearPress();
				}

			}
			if ( y + 1 >= firstLine + linesPerPage || y + 1 >= arg2.length) {
				lastVisibleLine = y;
			}
		}
		Camera engine = context.engine;
		int keyPressed8 = engine.getKey();

		// The cursor shows once the final line is reached, or once a full page is revealed and a
		// press is pending.
		if ((hoverLine >= arg2.length - 1)
				|| ((visibleLines == linesPerPage) && (Gfx.isPressed()))) {
			// The cursor is spawned on the first frame and drawn from the next, 5 pixels right of
			// the last drawn line and 10 pixels below its top, kept relative to the camera.
			if ((cursorSprite == null)
					|| (sprites[cursorSprite.slot] == null)) {
				cursorSprite = spawnSprite(53, -1);

				cursorSprite.x = engine.cameraX + ((textDrawX
						+ graphics.getFont().substringWidth(arg2[lastVisibleLine],
								0, arg2[lastVisibleLine].length()) + 5) << 10);
				cursorSprite.y = engine.cameraY + ((textDrawY
							+ (lastVisibleLine - firstLine) * lineHeight + 10) << 10);

				cursorSprite.setAction(9);
				cursorSprite.loop = true;
			}
			else {
				cursorSprite.x = engine.cameraX + ((textDrawX
						+ graphics.getFont().substringWidth(arg2[lastVisibleLine],
								0, arg2[lastVisibleLine].length()) + 5) << 10);
				cursorSprite.y = engine.cameraY + ((textDrawY
							+ (lastVisibleLine - firstLine) * lineHeight + 10) << 10);
				int cameraX = engine.cameraX >> 10;
				int cameraY = engine.cameraY >> 10;
				
				cursorSprite.draw(graphics, cameraX, cameraY);
			}
			if (groupKind == MapGroup.KIND_ZERO && firstLine + linesPerPage >= arg2.length) {
				drawStory2(graphics);
			}
			// Key 16 removes the cursor and moves to the next page; e.g. 5 lines at 2 per page
			// start pages at 0, 2 and 4, and stepping to 6 goes back to 4 and ends the line.
			if (keyPressed8 == 16) {
				engine.clearKey();
				if (cursorSprite != null
						&& sprites[cursorSprite.slot] != null) {
					releaseSpriteWithCache(cursorSprite.slot);
					cursorSprite = null;
				}
				hoverLine = -1;
				firstLine += linesPerPage;

				Gfx.clearPress();
				visibleLines = 1;

				if (firstLine >= arg2.length) {
					firstLine -= linesPerPage;
					dropDone = true;
					dropDown = false;

					return true;
				}
			}
		}

		// KIND_ZERO text offers two answers once its last line shows: key 8192 jumps to
		// gotoA/gotoB, key 32768 to gotoD/gotoE when unlock gotoC is set, otherwise to gotoF/gotoG
		// with the current place saved; each spawns a type 46 sprite at screen (88, 80).
		if ((groupKind == MapGroup.KIND_ZERO) && (hoverLine >= arg2.length - 1)) {
			if (keyPressed8 == 8192) {
				engine.clearKey();

				pageState = 0;
				dropDone = true;
				dropDown = false;
				hoverLine = -1;
				entryIndex = gotoA;
				textIndex = gotoB;
				GameSprite sprite = spawnSprite(46, -1);
					
				sprite.x = context.engine.cameraX + (88 << 10);
				sprite.y = context.engine.cameraY + (80 << 10);
				sprite.setAction(0);
				sprite.loop = false;
			}

			if (keyPressed8 == 32768) {
				engine.clearKey();

				dropDone = true;
				dropDown = false;
				hoverLine = -1;
				pageState = 0;

				// A negative gotoC takes the F/G branch.
				if (gotoC >= 0 && PuzzleMenu.unlocked[gotoC]) {
					entryIndex = gotoD;
					textIndex = gotoE;
				} else {
					pendingJump = true;
					savedEntryIndex = entryIndex;
					savedTextIndex = textIndex;
					entryIndex = gotoF;
					textIndex = gotoG;
				}
				GameSprite sprite = spawnSprite(46, -1);
				
				sprite.x = context.engine.cameraX + (88 << 10);
				sprite.y = context.engine.cameraY + (80 << 10);
				sprite.setAction(1);
				sprite.loop = false;
			}

		}

		// The answer keys also return false; pageState 0 makes the next frame load the new
		// position.
		return false;
	}

	/**
	 * right and bottom are used as width and height.
	 */
	private void drawChoiceBox(Graphics g, int left, int top, int right,
			int bottom, int colorA, int colorB) {
		g.setClip(0, 0, 176, 220);

		g.setColor(1114129);
		g.fillRect(left - 1, top - 1, right + 2, bottom + 2);

		drawFrame(g, left - 1, top - 1, right + 2, bottom + 2, colorA);
		drawFrame(g, left - 2, top - 2, right + 4, bottom + 4, colorB);

		// Icons 39, 42 and 45 get Integer.MIN_VALUE as flags, as in prepareText.
		if (iconId != 39 && iconId != 42 && iconId != 45) {
			drawIconSprite(g, iconId, left, top, 0, 0);
			return;
		}
		drawIconSprite(g, iconId, left, top, Integer.MIN_VALUE, 0);
	}

	/**
	 * Derives title, portrait and text positions from the box: title 2 pixels below its top,
	 * portrait 8 below it, text one line plus 2 pixels under the title.
	 */
	public final void setPanelBox(int x, int y, int w, int h, Font font) {

		boxY = y;
		boxX = x;
		boxW = w;
		boxH = h;
		textX = boxX;
		titleY = boxY + 8;
		labelX = textX + 32;

		labelY = boxY + 2;

		textDrawX = labelX;
		lineHeight = font.getHeight() + 1;
		textDrawY = labelY + lineHeight + 2;
	}

	/**
	 * Breaks text into lines no wider than maxWidth, measured with the given font one character at
	 * a time.
	 */
	public final String[] wrapText(String source, Font font, int maxWidth) {
		if (source == null) {
			return null;
		}
		int len = source.length();
		// One entry per character plus one is enough for any wrap; unused entries are trimmed
		// below. maxWidth must be positive. Null gives null, and empty text gives one empty line.
		String[] lines1 = new String[len + 1];

		int i = 0;
		int strWidth2 = 0;
		int i2 = 0;
		int lineIndex4 = 0;
		int i4 = 0;

		while (i2 <= len) {
			// A line grows a character at a time until its width first passes maxWidth or the text
			// runs out. It ends before the character that passed maxWidth, where the next begins.
			do {
				strWidth2 = font.substringWidth(source,
						i, i2 - i);
				i2++;
			} while ((strWidth2 <= maxWidth) && (i2 <= len));
			// The character that went past the limit starts the next line; e.g. characters 6
			// pixels wide with maxWidth 20 split "abcdefg" into "abc", "def" and "g".
			if (strWidth2 > maxWidth) {
				i2--;
			}

			lines1[lineIndex4] = source.substring(i, i2 - 1);

			i = i2 - 1;

			lineIndex4++;
		}
		// The oversized work array is trimmed to the lines produced.
		if (lineIndex4 < lines1.length) {
			String[] dismantle = new String[lineIndex4];
			for (i4 = 0; i4 < lineIndex4; i4++) {
				dismantle[i4] = lines1[i4];
			}

			return dismantle;
		}
		return lines1;
	}

	/**
	 * Waits until the panel stops sliding; keys 1 and 2 change the entry as in handleInput, and
	 * key 16 settles the battle answer.
	 */
	private void handleDialogChoice() {
		if (dialog.sliding) {
			return;
		}

		int keyPressed4 = 0;

		if ((keyPressed4 = context.engine.getKey()) == 1) {
			dialogCursor = dialog.selected;
			dialogPending = true;
			dialog.next();
			dialogStep = 1;

			dialog.slideBack = false;
			if (sprZ != null) {
				releaseSpriteWithCache(sprZ.slot);
				sprZ = null;
			}
			if (sprA != null) {
				releaseSpriteWithCache(sprA.slot);
				sprA = null;
			}
			if (sprB != null) {
				releaseSpriteWithCache(sprB.slot);
				sprB = null;
			}
			if (sprC != null) {
				releaseSpriteWithCache(sprC.slot);
				sprC = null;
			}

			context.engine.clearKey();
		}
		if (keyPressed4 == 2) {
			dialogCursor = dialog.selected;
			dialog.previous();
			dialogPending = true;
			dialogStep = 1;
			dialog.slideBack = true;
			if (sprZ != null) {
				releaseSpriteWithCache(sprZ.slot);
				sprZ = null;
			}
			if (sprA != null) {
				releaseSpriteWithCache(sprA.slot);
				sprA = null;
			}
			if (sprB != null) {
				releaseSpriteWithCache(sprB.slot);
				sprB = null;
			}
			if (sprC != null) {
				releaseSpriteWithCache(sprC.slot);
				sprC = null;
			}

			context.engine.clearKey();
		}

		if (keyPressed4 == 16) {
			returnPending = true;

			// A correct answer adds one to walkFrames up to 99, plays stage 10 entry 0 and marks
			// the answer used; a wrong one subtracts one, plays stage 10 entry 1, and at 0 sets
			// screenState 8.
			if (dialog.selected == bonusIndex) {
				PlayerActor.walkFrames++;
				if (PlayerActor.walkFrames >= 99) {
					PlayerActor.walkFrames = 99;
				}
				GameSprite sprite = spawnSprite(12, -1);
					
				sprite.x = context.engine.cameraX + (88 << 10);
				sprite.y = context.engine.cameraY + (110 << 10);
				sprite.setAction(2);
				sprite.loop = false;
				// stageId is saved before setState2 changes it to 10, so the return goes back to
				// the stage that asked the question.
				returnLevel = stageId;
				returnState = winValue;

				setState2(10, 0, 0);
				dialog.markUsed(bonusIndex);
			} else {
				returnLevel = stageId;
				returnState = loseValue;

				setState2(10, 1, 0);
				PlayerActor.walkFrames--;
				if (PlayerActor.walkFrames <= 0) {
					PlayerActor.walkFrames = 0;
					
					context.screenState = 8;
				}
				GameSprite sprite = spawnSprite(12, -1);
					
				sprite.x = context.engine.cameraX + (88 << 10);
				sprite.y = context.engine.cameraY + (110 << 10);
				sprite.setAction(1);
				sprite.loop = false;
			}
			textIndex = 0;
			pageState = 0;
			textShown = false;
			if (sprZ != null) {
				releaseSpriteWithCache(sprZ.slot);
				sprZ = null;
			}
			if (sprA != null) {
				releaseSpriteWithCache(sprA.slot);
				sprA = null;
			}
			if (sprB != null) {
				releaseSpriteWithCache(sprB.slot);
				sprB = null;
			}
			if (sprC != null) {
				releaseSpriteWithCache(sprC.slot);
				sprC = null;
			}
			dialog.slideBack = false;
			battleFlag = false;
			context.engine.clearKey();
		}

	}

	/**
	 * Spawns four type 53 sprites: sprZ at the left below the panel, sprA at x 176 except in
	 * battle, and sprB and sprC at x 3 and 173 halfway down the panel.
	 */
	public final void spawnDialogSprites() {

		sprZ = spawnSprite(53, -1);

		sprA = spawnSprite(53, -1);

		sprB = spawnSprite(53, -1);

		sprC = spawnSprite(53, -1);

		if (battleFlag) {
			sprZ.x = context.engine.cameraX;
			sprZ.y = context.engine.cameraY + ((dialog.panelTop + dialog.panelHeight + 4) << 10);
			sprZ.setAction(7);
		} else {
			sprZ.x = context.engine.cameraX;
			sprZ.y = context.engine.cameraY + ((dialog.panelTop + dialog.panelHeight + 4) << 10);
			sprZ.setAction(7);
			
			sprA.x = context.engine.cameraX + (176 << 10);
			sprA.y = context.engine.cameraY + ((dialog.panelTop + dialog.panelHeight + 4) << 10);
			sprA.setAction(6);
		}

		// sprB's action has the top bit set on top of sprC's action 8.
		sprB.setAction(0x80000008);
		sprB.x = context.engine.cameraX + 3 * 1024;
		sprB.y = context.engine.cameraY
				+ ((dialog.panelTop + (dialog.panelHeight + 4) / 2) << 10);

		sprC.setAction(8);
		sprC.x = context.engine.cameraX + 173 * 1024;
		sprC.y = context.engine.cameraY
				+ ((dialog.panelTop + (dialog.panelHeight + 4) / 2) << 10);

		sprZ.loop = true;
		sprA.loop = true;
		sprB.loop = true;
		sprC.loop = true;
		flipSide = true;
	}
	
	public final void spawnSpecialSprites() {
		// Spawns the side pieces once; later calls return while sprD is still registered.
		if (sprD != null && sprites[sprD.slot] != null) {
			return;
		}
		
		sprD = spawnSprite(53, -1);
		sprD.setAction(4);
		sprD.x = context.engine.cameraX + 1024;
		sprD.y = context.engine.cameraY - (21 << 10);
		sprD.loop = true;
		
		sprE = spawnSprite(53, -1);
		sprE.setAction(5);
		sprE.x = context.engine.cameraX + (175 * 1024);
		sprE.y = context.engine.cameraY - (21 << 10);
		sprE.loop = true;
		
		// They start 20 pixels above the view top and drawStory2 lowers them.
		dropOffset = 20;
		dropDown = true;
		
	}
	
	/**
	 * Lowering moves 5 pixels per frame: 15, 10, 5, 0, then -5 is held at -1; raising goes -1, 4,
	 * ..., 24 held at 20, which also resets the flags for the next lowering.
	 */
	public final void drawStory2(Graphics graphics) {

		if (sprD != null && sprites[sprD.slot] != null) {
			int offsetX = context.engine.cameraX >> 10;
			int offsetY = context.engine.cameraY >> 10;
			if (dropDown) {
				dropOffset -= 5;
				if (dropOffset < 0) {
					dropOffset = -1;
				}
			} else {

				dropOffset += 5;

				if (dropOffset > 20) {
					dropOffset = 20;
					dropDown = true;
					dropDone = false;
				}
			}
			sprD.x = context.engine.cameraX + 1024;
			sprD.y = context.engine.cameraY
					- (dropOffset << 10);
			
			sprE.x = context.engine.cameraX + 175 * 1024;
			sprE.y = context.engine.cameraY
					- (dropOffset << 10);
			
			sprD.draw(graphics, offsetX, offsetY);
			sprE.draw(graphics, offsetX, offsetY);
				
		}
	}
	
	/**
	 * Resets the scene: every pooled sprite is freed, slot flags cleared, the starting and
	 * current-cell sprites spawned, the camera centred on slot 0, and state set to 1.
	 */
	public final void updateCellSprites() {
		int i = 0;
		for (i = 0; i < spriteCache.length; i++) {
			for (int j = 0;
					spriteCache[i] != null
							&& j < spriteCache[i].length; j++) {
				/** 重置缓存中的所有精灵 */
				spriteCache[i][j].active = false;
			}
		}

		for (i = 0; i < slotDisabled.length; i++) {
			slotDisabled[i] = false;
		}

		for (i = 0; i < slotActive.length; i++) {
			slotActive[i] = false;
		}

		for (i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}

		for (i = 0; i < drawList.length; i++) {
			drawList[i] = null;
		}

		// These slots are spawned first so sprites[0] exists for the focus.
		for (i = 0; i < initialSpriteIds.length; i++) {
			spawnSprite(-1, initialSpriteIds[i]);
		}

		/** 以第一个精灵为焦点 */
		setFocusSprite(sprites[0]);
		Camera engine = context.getEngine();
		engine.centerOn(sprites[0], getWidth(), getHeight2());
		int offsetX = engine.cameraX >> 10;
		int offsetY = engine.cameraY >> 10;
		renderer.setView(offsetX, offsetY);
		renderer.update();
		// Cell index is row times columns plus column; e.g. cells 176x220 in a 528-pixel-wide area
		// with offset (200, 230) give 1 * 3 + 1 = 4.
		int index = (offsetY / cellHeight)
				* (renderer.getWidth() / cellWidth) + (offsetX / cellWidth);

		for (i = 0; nextCellSpriteIds[index] != null && i < nextCellSpriteIds[index].length; i++) {

			spawnSprite(-1, nextCellSpriteIds[index][i]);
		}

		currentCell = index;
		// Chapter 0 starts with every unlock flag cleared.
		int length = PuzzleMenu.unlocked.length;
		if (GameScreen.chapter == 0) {
			for (i = 0; i < length; i++) {
				PuzzleMenu.unlocked[i] = false;
			}
		}

		/** 根据摄像机加载cell */
		state = 1;
	}

	/**
	 * Moves the map view to the camera and, on a cell change, sends sprites of the old cell out of
	 * view and spawns those new to this cell.
	 */
	public final void updateTransitionSprite() {
		Camera engine = context.getEngine();
		/** 根据摄像机更新精灵 */
		int i3 = engine.cameraX >> 10;
		int i4 = engine.cameraY >> 10;
		renderer.setView(i3, i4);
		/** 设置游戏引擎的背景位置 */
		int count2 = 0;
		int index = renderer.getWidth();
		int cellX = i4 / cellHeight;

		int index2 = index / cellWidth;
		int cellY = i3 / cellWidth;

		// cellX holds the row from the y offset and cellY the column from the x offset.
		int i5 = cellX * index2 + cellY;

		if (i5 != currentCell) {
			/** 比较新旧cell的精灵列表 */
			int i6 = 0;
			int i7 = 0;
			count2 = 0;

			// Both lists are walked as ascending ids: ids only in the old cell leave view, ids
			// only in the new cell are queued, shared ids stay; e.g. old {2, 5, 7} and new {5, 8}
			// send 2 and 7 out and queue 8.
			while ((nextCellSpriteIds[currentCell] != null)
					&& (nextCellSpriteIds[i5] != null)
					&& (i6 < nextCellSpriteIds[currentCell].length)
					&& (i7 < nextCellSpriteIds[i5].length)) {

				byte b1 = nextCellSpriteIds[currentCell][i6];
				byte b2 = nextCellSpriteIds[i5][i7];

				if (b1 < b2) {
					if (sprites[b1] != null) {
						sprites[b1].leaveView();
					}

					i6++;
				} else if (b1 > b2) {
					removeQueue[count2++] = nextCellSpriteIds[i5][i7++];
				} else {
					i6++;
					i7++;
				}
			}

			while ((nextCellSpriteIds[currentCell] != null)
					&& (i6 < nextCellSpriteIds[currentCell].length)) {
				if (sprites[nextCellSpriteIds[currentCell][i6]] != null) {
					sprites[nextCellSpriteIds[currentCell][i6]].leaveView();
				}

				i6++;
			}

			// Leftover new ids are queued, skipping id 0 in this tail.
			while ((nextCellSpriteIds[i5] != null) && (i7 < nextCellSpriteIds[i5].length)) {
				if (nextCellSpriteIds[i5][i7] != 0) {
					removeQueue[count2++] = nextCellSpriteIds[i5][i7];
				}

				i7++;
			}

			for (int i8 = 0; i8 < count2; i8++) {
				spawnSprite(-1, removeQueue[i8]);
			}

			currentCell = i5;
		}

	}

	/**
	 * Reads the trigger rectangle from record bytes 14 to 21 and acts on edges: entry calls
	 * handleTrigger once, leaving calls handleTriggerEnd, and updateTrigger runs every frame.
	 */
	private final void updateSpriteActivation(byte id) throws IOException {
		/** 更新是否可以触发陷阱的条件 */
		int x = DataReader.readUnsigned(scriptData[id], 14, 2);
		int y = DataReader
				.readUnsigned(scriptData[id], 14 + 2, 2);
		
		int w = DataReader.readUnsigned(scriptData[id],
				14 + 2 + 2, 2);
		
		int h = DataReader.readUnsigned(scriptData[id],
				14 + 2 + 2 + 2, 2);

		GameSprite box = getFocusSprite();
		if (box.intersects(x, y, w, h)) {
			/** 如果焦点精灵在触发范围内 */

			if (!slotActive[id] ) {
				handleTrigger(id);
			}
		} else if (slotActive[id] ) {
			handleTriggerEnd(id);
		}

		updateTrigger(id);
	}

	/**
	 * Takes the first inactive sprite in the type's pool, or null when all are in use; with slot
	 * -1 the type must be given and the sprite goes to the first free transient slot, otherwise
	 * the type comes from the slot's record.
	 */
	public final GameSprite spawnSprite(int typeId, int slot) {
		/** slot < 0 时放入 spriteTypeCount 之后的空位，否则放入数据指定的位置 */
		GameSprite spr = null;
		
		if(typeId < 0) {
			typeId = spriteData[slot][0];
		}
		
		int i;

		for (i = 0; i < spriteCache[typeId].length; i++) {
			spr = spriteCache[typeId][i];
			if (!spr.active) {
				break;
			}
		}

		if (i >= spriteCache[typeId].length) {
			return null;
		}

		// No free transient slot also gives null, and the pooled sprite stays unused.
		if (slot < 0) {
			for (i = spriteTypeCount; i < sprites.length; i++) {
				if (sprites[i] == null) {

					sprites[i] = spr.attach(this, i);

					sprites[i].reset();

					return spr;
				}
			}

			return null;

		}

		// Disabled slots give null.
		if (slotDisabled[slot]) {
			return null;
		}

		sprites[slot] = spr.attach(this, slot);

		sprites[slot].loadData(spriteData[slot]);

		return spr;
	}

	public final void releaseSprite(int slot) {
		/** 清除精灵 */
		if (sprites[slot] == null) {
			return;
		}

		sprites[slot].active = false;
		sprites[slot] = null;
	}

	/**
	 * Like releaseSprite, but a sprite that cannot respawn disables its slot until
	 * updateCellSprites.
	 */
	public final void releaseSpriteWithCache(int slot) {
		if (sprites[slot] == null) {
			return;
		}

		sprites[slot].active = false;

		if (!sprites[slot].canRespawn()) {
			slotDisabled[slot] = true;
		}

		sprites[slot] = null;
	}

	/**
	 * Types 0 and 2 also return to state 1; type 1 stays active after leaving; type 5 waits for
	 * its linked sprite to exist; type 6 stays active when its switch fired.
	 */
	public final void handleTriggerEnd(int slot) {
		int type = DataReader.readUnsigned(scriptData[slot], 0, 1);

		switch (type) {
		case 0:
			slotActive[slot] = false;
			state = 1;
			break;
		case 1:
			break;
		case 2:
			slotActive[slot] = false;
			state = 1;
			break;
		case 3:
			slotActive[slot] = false;
			break;
		case 5:
			if (sprites[switchIndex] == null) {
				return;
			}
			slotActive[slot] = false;
			break;
		case 6:
			if (!triggerDone) {
				slotActive[slot] = false;
			}
			break;
		}
	}

	public final void handleTrigger(int slot) throws IOException {
		/** 按类型启动触发事件 */
		int type = DataReader.readUnsigned(scriptData[slot], 0, 1);

		// Marked active before dispatch, so types without a case (e.g. 3) only count as entered.
		slotActive[slot] = true;

		switch (type) {
		case 0:
			startBattle(slot);
			break;
		case 1:
			startDoorway(slot);
			break;
		case 2:
			startTalk(slot);
			break;
		case 5:
			setTargetSprite(slot);
			break;
		case 6:
			startSwitch(slot);
			break;
		}
	}

	/**
	 * Stops the player, sets pose 9 and plays the text at record bytes 22 to 24 (stage, entry,
	 * line).
	 */
	private void startBattle(int slot) {

		playerActor = (PlayerActor) getFocusSprite();
		playerActor.stand();
		/** 设置游戏主要人物的动作 */
		playerActor.pose = 9;
		stageId = scriptData[slot][22];

		entryIndex = scriptData[slot][22 + 1];
		textIndex = scriptData[slot][22 + 2];

		noInput = true;
		state = 6;
	}

	private void startDoorway(int slot) {
		PlayerActor actor = (PlayerActor) getFocusSprite();
		actor.stand();
		slotPending[slot] = true;
		// A positive byte 22 moves the camera to that many 16-pixel columns; e.g. 11 gives 176
		// pixels, 180224 in fixed point; the text comes from bytes 23 to 25.
		int cellX = scriptData[slot][22];
		if (cellX > 0) {
			context.engine.cameraX = cellX * 16 << 10;
			int cameraX = context.engine.cameraX >> 10;
			int cameraY = context.engine.cameraY >> 10;
			renderer.scrollTo(cameraX, cameraY);
		}
		stageId = scriptData[slot][22 + 1];

		entryIndex = scriptData[slot][22 + 1 + 1];
		textIndex = scriptData[slot][22 + 1 + 2];

		noInput = true;
		doorActive = false;
		state = 6;
	}

	/**
	 * Hands control back to the player.
	 */
	public final void onSpriteDone(GameSprite sprite) {
		noInput = false;
		GameSprite.player.canMove = true;
	}
	
	/**
	 * Byte 22 is the level queued for loading; byte 23 is an unlock index, and while it is below
	 * 20 and not set the text at bytes 24 to 26 plays instead of the load.
	 */
	private void startTalk(int slot) {
		context.pendingLevel = scriptData[slot][22];
		byte triggerId = scriptData[slot][23];
		
		if (triggerId < 20 && !PuzzleMenu.unlocked[triggerId]) {
			playerActor = (PlayerActor) getFocusSprite();
			playerActor.stand();
			playerActor.pose = 9;
			stageId = scriptData[slot][23 + 1];

			entryIndex = scriptData[slot][23 + 1 + 1];
			textIndex = scriptData[slot][23 + 1 + 2];

			noInput = true;
			state = 6;
			return;
		}
		context.screenState = 17;
		GameScreen.loadProgress = 0;
	}

	private void setTargetSprite(int slot) {
		switchIndex = scriptData[slot][22];
		slotPending[slot] = true;

	}

	/**
	 * Plays the text at bytes 23 to 25 only when every unlock index in the chosen triggerGroups
	 * row is set; otherwise nothing happens until the player leaves and re-enters.
	 */
	private void startSwitch(int slot) {
		/** 处理开关类型 */
		triggerDone = false;
		triggerIndex = scriptData[slot][22];
		int i = 0;
		for (i = 0; i < triggerGroups[triggerIndex].length; i++) {
			if (!PuzzleMenu.unlocked[triggerGroups[triggerIndex][i]]) {
				break;
			}
		}
		if (i >= triggerGroups[triggerIndex].length) {
			stageId = scriptData[slot][22 + 1];

			entryIndex = scriptData[slot][22 + 1 + 1];
			textIndex = scriptData[slot][22 + 1 + 2];

			noInput = true;
			state = 6;
			triggerDone = true;

			playerActor = (PlayerActor) getFocusSprite();
			playerActor.stand();
		}
	}
	
	/**
	 * Only type 5 has per-frame work.
	 */
	private void updateTrigger(int slot) {
		int type = DataReader.readUnsigned(scriptData[slot], 0, 1);
		
		switch (type) {

			case 5:
				updateLinkedSprite(slot);
				break;
		}
	}
	
	/**
	 * When pending, opens the linked gate once it exists and its keyFlag unlock is set, then stops
	 * checking.
	 */
	private void updateLinkedSprite(int slot) {
		if (!slotPending[slot]) {
			return;
		}
		switchIndex = scriptData[slot][22];
		if (sprites[switchIndex] == null) {
			return;
		}
		GateEntity entity2 = (GateEntity) sprites[switchIndex];
		if (!PuzzleMenu.unlocked[entity2.keyFlag]) {
			return;
		}
		
		entity2.setAction(entity2.openAction);
		slotPending[slot] = false;
	}

	/**
	 * Selection sort over the packed list, moving lower layers and then smaller y to the front so
	 * they are drawn first.
	 */
	private final void sortSprites(GameSprite[] arg5, int count) {
		/** 排序精灵 */
		int selectedIndex = 0;

		for (int i = 0; i < count - 1; i++) {
			selectedIndex = i;

			for (int m = i + 1; m < count; m++) {
				if (isSpriteBefore(arg5[m], arg5[selectedIndex])) {
					selectedIndex = m;
				}
			}

			if (i == selectedIndex) {
				continue;
			}

			final GameSprite spr2 = arg5[i];
			arg5[i] = arg5[selectedIndex];
			arg5[selectedIndex] = spr2;
		}
	}

	/**
	 * Null entries never come first; equal layer and equal y count as not before.
	 */
	private boolean isSpriteBefore(GameSprite arg3,
			GameSprite arg4) {

		if ((arg3 == null) || (arg4 == null)) {
			return false;
		} else if (arg3.getLayer() < arg4.getLayer()) {
			return true;
		} else if (arg3.getLayer() > arg4.getLayer()) {
			return false;
		} else if (arg3.y < arg4.y) {
			return true;
		}

		return false;
	}

	/**
	 * Frees the scene's renderer, sprites and tables; pools of types that ResourcePool reports
	 * cached for mode 1 are kept for the next scene, so loadResource must run again before reuse.
	 */
	public final void dispose() {
		/** 清除游戏和精灵的数据 */

		renderer.release();
		renderer = null;

		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}

		sprites = null;

		for (int i = 0; i < drawList.length; i++) {
			drawList[i] = null;
		}

		drawList = null;

		// Free sprite caches
		for (int i = 0; i < spriteCache.length; i++) {
			if (!ResourcePool.isCached(i, 1)
					&& spriteCache[i] != null) {
				for (int j = 0; j < spriteCache[i].length; j++) {
					spriteCache[i][j] = null;
				}
				spriteCache[i] = null;
			}
		}

		for (int i = 0; i < cellSpriteIds.length; i++) {
			cellSpriteIds[i] = null;
		}

		cellSpriteIds = null;

		for (int i = 0; i < nextCellSpriteIds.length; i++) {
			nextCellSpriteIds[i] = null;
		}

		nextCellSpriteIds = null;

		for (int i = 0; i < spriteData.length; i++) {
			spriteData[i] = null;
		}

		spriteData = null;

		for (int i = 0; i < scriptData.length; i++) {
			scriptData[i] = null;
		}

		scriptData = null;
		slotActive = null;
		slotDisabled = null;
		initialSpriteIds = null;

		System.gc();
	}

	/**
	 * The first call per type decides the pool size; later calls are ignored.
	 */
	private static void loadSpriteType2(int typeId, int count) {
		if (spriteCache[typeId] != null) {
			return;
		}

		spriteCache[typeId] = new GameSprite[count];
		for (int i = 0; i < count; i++) {
			spriteCache[typeId][i] = GameSprite.create(typeId, 
					ResourcePool.get(typeId));
		}
	}

	/**
	 * Step 0 loads resource 0, step 1 pools one sprite of type 0, step 2 creates the dialog once
	 * and returns true as the last step.
	 */
	public static final boolean initStage(int stage) throws IOException,
			InterruptedException {
		switch (stage) {
		case 0: {
			ResourcePool.load(0, 1);
		}
			break;

		case 1:
			loadSpriteType2(0, 1);
			break;
		case 2: {
			if (dialog == null) {
				dialog = new PuzzleMenu();
			}

			return true;
		}

		default:
			break;
		}
		return false;
	}

	/**
	 * Performs one load step per call so loading can spread over frames; returns true after step
	 * 12.
	 */
	public static final boolean loadResource(GameScreen context, int step, int stage2)
			throws IOException, InterruptedException {

		/** 分步加载场景资源 */

		switch (stage2) {
		case 0: {
			instance = new GameScreen2();
			instance.renderer = new Renderer(176, 220);
			instance.context = context;
		}
			break;

		case 1: {
			byte secondTileSet = 0;
			// Step 1 reads cell width and height as shorts, then a layer count; a count of 2
			// brings an extra pair of bytes holding the second tile set, otherwise that stays 0.
			loadStream = DataReader.openStream("/res/s.bin",
					step);

			instance.cellWidth = DataReader.readShort(loadStream);
			instance.cellHeight = DataReader.readShort(loadStream);
			int layerCount;

			if ((layerCount = loadStream.read()) == 2) {
				DataReader.readByte(loadStream);
				secondTileSet = DataReader.readByte(loadStream);
			}

			DataReader.readByte(loadStream);
			byte tileSet = DataReader.readByte(loadStream);
			instance.renderer.init(tileSet, secondTileSet, layerCount);
		}
			break;

		case 2: {
			// At most 56 entries fit in sceneSlots.
			sceneSlotCount = loadStream.read();
			for (int i = 0; i < sceneSlotCount; i++) {
				sceneSlots[i][0] = DataReader.readByte(loadStream);

				sceneSlots[i][1] = DataReader.readByte(loadStream);
				sceneSlots[i][1] += DataReader.readByte(loadStream);
			}
		}
			break;

		case 3: {
			byte count;
			// Each trigger record is its length byte plus 22, so the fixed header ends where the
			// type arguments at byte 22 start.
			scriptData = new byte[count = DataReader.readByte(loadStream)][];
			slotActive = new boolean[count];
			slotPending = new boolean[count];
			for (int i = 0; i < count; i++) {
				int len = DataReader.readByte(loadStream);
				len += 22;

				scriptData[i] = new byte[len];

				new DataInputStream(loadStream).readFully(scriptData[i]);
			}
		}
			break;

		case 4: {
			// Twenty slots beyond the data slots are reserved for transient sprites.
			spriteTypeCount = loadStream.read();
			
			sprites = new GameSprite[spriteTypeCount + 20];

			drawList = new GameSprite[spriteTypeCount + 20];
			spriteData = new byte[spriteTypeCount][];
			slotDisabled = new boolean[spriteTypeCount];

			for (int i = 0; i < spriteTypeCount; i++) {
				int len = DataReader.readByte(loadStream);
				len += 7;
				spriteData[i] = new byte[len];
				new DataInputStream(loadStream).readFully(spriteData[i]);
			}
		}

			break;

		case 5: {
			// Cells whose length byte is not positive keep a null list.
			instance.cellCount = (instance.renderer.getHeight() / instance.cellHeight)
					* (instance.renderer.getWidth() / instance.cellWidth);

			cellSpriteIds = new byte[instance.cellCount][];
			for (int i = 0; i < instance.cellCount; i++) {
				byte len;

				if ((len = DataReader.readByte(loadStream)) > 0) {
					cellSpriteIds[i] = new byte[len];
					new DataInputStream(loadStream).readFully(cellSpriteIds[i]);
				}
			}
		}
			break;

		case 6: {
			// Reads the starting slot ids, then each cell's sprite list, and closes the shared
			// stream, ending the reads.
			removeCount = DataReader.readByte(loadStream);
			initialSpriteIds = new byte[removeCount];

			new DataInputStream(loadStream).readFully(initialSpriteIds);

			nextCellSpriteIds = new byte[instance.cellCount][];
			for (int i = 0; i < instance.cellCount; i++) {
				int len = 0;
				if ((len = loadStream.read()) > 0) {
					nextCellSpriteIds[i] = new byte[len];
					
					new DataInputStream(loadStream).readFully(nextCellSpriteIds[i]);
				}
			}

			loadStream.close();
		}
			break;

		case 7: {
			// Steps 7 to 12 load ten scene types each (the last one six), skipping indexes past
			// sceneSlotCount.
			for (int i = 0; i < 10; i++) {
				if (i < sceneSlotCount) {
					ResourcePool.load(sceneSlots[i][0], 2);
					loadSpriteType2(sceneSlots[i][0], sceneSlots[i][1]);
				}

			}
		}
			break;

		case 8: {
			for (int i = 10; i < 20; i++) {
				if (i < sceneSlotCount) {
					ResourcePool.load(sceneSlots[i][0], 2);
					loadSpriteType2(sceneSlots[i][0], sceneSlots[i][1]);
				}

			}
		}
			break;

		case 9: {
			for (int i = 20; i < 30; i++) {
				if (i < sceneSlotCount) {
					ResourcePool.load(sceneSlots[i][0], 2);
					loadSpriteType2(sceneSlots[i][0], sceneSlots[i][1]);
				}

			}
		}
			break;

		case 10: {
			for (int i = 30; i < 40; i++) {
				if (i < sceneSlotCount) {
					ResourcePool.load(sceneSlots[i][0], 2);
					loadSpriteType2(sceneSlots[i][0], sceneSlots[i][1]);
				}

			}
		}
			break;

		case 11: {
			for (int i = 40; i < 50; i++) {
				if (i < sceneSlotCount) {
					ResourcePool.load(sceneSlots[i][0], 2);
					loadSpriteType2(sceneSlots[i][0], sceneSlots[i][1]);
				}

			}
		}
			break;

		case 12: {
			for (int i = 50; i < 56; i++) {
				if (i < sceneSlotCount) {
					ResourcePool.load(sceneSlots[i][0], 2);
					loadSpriteType2(sceneSlots[i][0], sceneSlots[i][1]);
				}

			}
			return true;
		}
		}

		return false;
	}

}
