/*
 * Runs one level's play scene. loadStage builds it in numbered steps: the tile map, sprite pools,
 * per-cell sprite lists and trigger records, all read from one resource stream. loadCell then
 * spawns the starting sprites. Each frame, tick updates sprites, tests the triggers listed for the
 * camera's cell, moves the camera and reads keys. draw paints the map, the sorted sprites and the
 * overlay for the static state value: scripted dialogue, the panel, a choice list or a sliding
 * hint box. A fade is drawn last. Dialogue comes from puzzle books held in static fields, and
 * script steps hand control back to play by writing state, stage and cell fields that later frames
 * read.
 */
package com.obvilio.game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One instance is built by loadStage step 0 through the private constructor. Most level tables are
 * static and are shared with that instance.
 */
public final class GameScene {
    /**
     * The owning menu screen. Its canvas field supplies camera coordinates and polled key codes,
     * and its screen and returnScreen fields are written when a script leaves the scene.
     */
    private MenuScreen canvas;
    private com.obvilio.engine.TileMap tileMap;
    private Sprite focus;
    /**
     * Created once by initStage(2) and reused by the panel in state 7 and by event steps inside
     * script scenes.
     */
    public static PuzzleMenu messageBox;
    /**
     * While fading is set, drawFade lowers fadeTimer by fadeStep each drawn frame. When the timer
     * drops below zero, fading clears.
     */
    public int fadeTimer;
    public boolean fading = false;
    public int fadeColor;
    public int fadeStep;
    public boolean soundOn;
    public boolean hintShown;
    /**
     * Step counter for drawPanel. At 0 it copies unlocked entries, at 1 it lays out the current
     * entry, and at 2 it waits for the slide to end before adding buttons. Key handlers set it
     * back to 1 to lay out a new entry.
     */
    public int subState;
    /**
     * True while the panel is open. drawPanel draws nothing when it is false. Key 64 toggles it in
     * states 1 and 7.
     */
    public boolean paused;

    /**
     * Only loadStage step 0 calls this.
     */
    private GameScene() {
    }

    /**
     * Drops the tile map cache so the next draw rebuilds its view.
     */
    public final void update() {
        tileMap.resetCache();
    }

    public final void setFocus(Sprite sprite) {
        this.focus = sprite;
    }

    public final Sprite getFocus() {
        return this.focus;
    }

    /**
     * Map size in pixels. The camera uses it as the bound for snapTo and follow, and loadStage
     * uses it to count cells.
     */
    public final int getMapWidth() {
        return tileMap.getPixelWidth();
    }

    public final int getMapHeight() {
        return tileMap.getPixelHeight();
    }

    public final MenuScreen getCanvas() {
        return this.canvas;
    }

    public final com.obvilio.engine.TileMap getTileMap() {
        return this.tileMap;
    }

    /**
     * Performs one loading step per call. Steps 0 and 1 load sprite animation 0 and build its pool
     * of one sprite. Step 2 creates the shared message box if none exists and is the only step
     * that returns true, which marks the end. Any other value returns false without work.
     */
    public static final boolean initStage(int type) throws IOException, InterruptedException {
        switch (type) {
            case 0:
                com.obvilio.engine.SpriteAnimation.load(0, 1);
                break;
            case 1:
                loadSpriteSet(0, 1);
                break;
            case 2:
                if (messageBox == null)
                    messageBox = new PuzzleMenu();
                return true;

        }
        return false;
    }

    /**
     * Tests each trigger id listed for the camera's current cell against the focus sprite. A cell
     * whose list is null has no triggers and is skipped. Only tick in state 1 calls it.
     */
    private void loadCellSprites()
            throws IOException {
        if (cellSprites[currentCell] != null)
            for (int i = 0; i < cellSprites[currentCell].length; i++) {
                applyTrigger(cellSprites[currentCell][i]);
            }
    }

    /**
     * Rebuilds drawList each frame as a compact copy of the non-null entries of sprites, so
     * drawCount matches what drawSprites sorts and draws. Inactive sprites stay in the list but
     * are not updated. In state 0 only kinds 53 and 12 run update and tick. Every other state
     * updates every active sprite.
     */
    private void updateSprites() {
        drawCount = 0;
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null)
                drawList[drawCount++] = sprites[i];
        }
        for (int i = 0; i < drawCount; i++) {
            if (!drawList[i].active) {
                continue;
            }
            // Only state 0 has a case here. Every other state falls through to the update below.
            switch (state) {
                case 0:
                    if (drawList[i].kind != 53 && drawList[i].kind != 12) {
                        continue;
                    }
                    drawList[i].update();
                    drawList[i].tick();
                    continue;

            }
            drawList[i].update();
            drawList[i].tick();
        }

    }

    /**
     * Snaps the camera to the focus sprite inside the map bounds. updateCell then moves the tile
     * map and swaps cell sprites if the camera crossed into another cell. It runs after
     * updateSprites so the camera uses this frame's position.
     */
    private void updateCamera() {
        Sprite sprite = getFocus();
        com.obvilio.engine.GameCanvas canvas = this.canvas.getCanvas();
        canvas.snapTo(sprite, getMapWidth(), getMapHeight());
        updateCell();
    }

    /**
     * State 1 is the only state that tests cell triggers. States 1, 6 and 9 also move the camera,
     * and states 0 and 7 only animate sprites. States with no case here, such as 8, update nothing
     * but still reach handleInput.
     */
    public final void tick()
            throws IOException {
        switch (state) {
            case 0:
                updateSprites();
                break;
            case 1:
                loadCellSprites();
                updateSprites();
                updateCamera();
                break;
            case 7:
                updateSprites();
                break;
            case 6:
                updateSprites();
                updateCamera();
                break;
            case 9:
                updateSprites();
                updateCamera();
                break;
        }
        handleInput();
    }

    /**
     * Shared scene state. draw maps 0 to the intro, 1 to 4 to sprites only, 6 to script scenes, 7
     * to the panel, 8 to the choice list and 9 to the hint slide. Triggers, key handlers and
     * script steps all write it directly.
     */
    public static int state;

    /**
     * Polls one key code and acts only in states 1 and 7. State 9 returns at once because
     * drawSlide polls its own keys. Other states leave keys to their drawing code.
     */
    public final void handleInput() {
        int key;
        switch (state) {
            case 1:
                key = canvas.canvas.pollInput();
                // pendingSwitch is set by the trigger handlers and setStageWithSprite. With it
                // set, key 16 re-enters the script scene state.
                if (pendingSwitch && key == 16) {
                    state = 6;
                }
                // Opening the pause panel sets transitioning. That hides the left button and
                // blocks the confirm branch below until the panel's buttons are up.
                if (!paused && key == 64) {
                    paused = true;
                    transitioning = true;
                    messageBox.active = false;
                    state = 7;
                    subState = 0;
                }
                // Key 32 opens the hint slide only when stageIndex is a valid row of dialogTable.
                // stageIndex starts at -1, so no hint opens until script action 6 raises it to 0.
                // slideRequested blocks a second request until drawSlide resets it.
                if (!slideRequested && stageIndex >= 0 && stageIndex < dialogTable.length) {
                    if (key == 32) {
                        slideRequested = true;
                        state = 9;
                        slideStage = 0;
                    }
                }
                // The key is cleared after every state-1 poll, whether or not it matched a branch.
                canvas.canvas.clearInput();
                return;
            case 9:
                return;
            case 7:
                key = canvas.canvas.pollInput();
                // Key 64 closes the panel. The four button sprites are removed, subState returns
                // to 0 so the panel copies its entries again next time, and play resumes in state
                // 1.
                if (paused && key == 64) {
                    paused = false;
                    if (buttonLeft != null) {
                        removeSprite(buttonLeft.index);
                        buttonLeft = null;
                    }
                    if (buttonRight != null) {
                        removeSprite(buttonRight.index);
                        buttonRight = null;
                    }
                    if (buttonTop != null) {
                        removeSprite(buttonTop.index);
                        buttonTop = null;
                    }
                    if (buttonBottom != null) {
                        removeSprite(buttonBottom.index);
                        buttonBottom = null;
                    }
                    subState = 0;
                    transitioning = false;
                    state = 1;
                    this.canvas.canvas.clearInput();
                }
                // Key 1 saves the entry being left in dialogValue so drawPanel can slide it away.
                // It then steps the cursor back and sets subState to 1 so the new entry is laid
                // out. active=false makes the outgoing entry slide by +208.
                if (key == 1) {
                    dialogValue = messageBox.cursor;
                    dialogPending = true;
                    messageBox.active = false;
                    if (buttonLeft != null) {
                        removeSprite(buttonLeft.index);
                        buttonLeft = null;
                    }
                    if (buttonRight != null) {
                        removeSprite(buttonRight.index);
                        buttonRight = null;
                    }
                    if (buttonTop != null) {
                        removeSprite(buttonTop.index);
                        buttonTop = null;
                    }
                    if (buttonBottom != null) {
                        removeSprite(buttonBottom.index);
                        buttonBottom = null;
                    }
                    messageBox.prevEntry();
                    subState = 1;
                    this.canvas.canvas.clearInput();
                }
                // Key 2 mirrors key 1 but steps forward. Setting active makes the outgoing entry
                // slide by -208, the other way.
                if (key == 2) {
                    dialogValue = messageBox.cursor;
                    dialogPending = true;
                    messageBox.active = true;
                    if (buttonLeft != null) {
                        removeSprite(buttonLeft.index);
                        buttonLeft = null;
                    }
                    if (buttonRight != null) {
                        removeSprite(buttonRight.index);
                        buttonRight = null;
                    }
                    if (buttonTop != null) {
                        removeSprite(buttonTop.index);
                        buttonTop = null;
                    }
                    if (buttonBottom != null) {
                        removeSprite(buttonBottom.index);
                        buttonBottom = null;
                    }
                    messageBox.nextEntry();
                    subState = 1;
                    this.canvas.canvas.clearInput();
                }

                // While transitioning is set, this branch is blocked. If the cursor is on
                // selectedIndex, that entry is flagged, locked and deselected, and play resumes.
                // Otherwise cell 14 of group 0 runs as a script scene in state 6.
                if (!transitioning && key == 16) {
                    if (buttonLeft != null) {
                        removeSprite(buttonLeft.index);
                        buttonLeft = null;
                    }
                    if (buttonRight != null) {
                        removeSprite(buttonRight.index);
                        buttonRight = null;
                    }
                    if (buttonTop != null) {
                        removeSprite(buttonTop.index);
                        buttonTop = null;
                    }
                    if (buttonBottom != null) {
                        removeSprite(buttonBottom.index);
                        buttonBottom = null;
                    }
                    subState = 0;
                    if (messageBox.selectedIndex == messageBox.cursor) {
                        messageBox.flagged = true;
                        messageBox.lock(messageBox.selectedIndex);
                        messageBox.selectedIndex = -1;
                        paused = false;
                        waiting = false;
                        state = 1;
                        this.canvas.canvas.clearInput();

                    } else {
                        paused = false;
                        setStage(0, 14, 0);
                        state = 6;
                        this.canvas.canvas.clearInput();
                        return;
                    }
                }
                return;
        }
    }

    /**
     * The tile map is drawn in every state except 0, sprites go over it, then the state's overlay,
     * and the fade is drawn last so it covers everything. State 5 and unlisted values draw only
     * the map and the fade.
     */
    public final void draw(Graphics graphics)
            throws Exception {
        if (state != 0) {
            drawTileMap(graphics);
        }
        switch (state) {
            case 0:
                drawIntro(graphics);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                drawSprites(graphics);
                break;
            case 6:
                drawSprites(graphics);
                drawScene(graphics);
                break;
            case 7:
                drawSprites(graphics);
                drawPanel(graphics);
                break;
            case 8:
                drawSprites(graphics);
                drawChoiceMenu(graphics);
                break;
            case 9:
                drawSprites(graphics);
                drawSlide(graphics);
                break;
        }
        drawFade(graphics);
    }

    /**
     * A fade already running is not restarted, and the new request is dropped. For example,
     * startFade(0xffffff, 80, 8) draws at levels 80, 72, down to 0. On the eleventh frame the
     * timer goes to -8 and fading ends.
     */
    public final void startFade(int color, int duration, int speed) {
        if (fading) {
            return;
        }
        fadeTimer = duration;
        fadeColor = color;
        fadeStep = speed;
        fading = true;
    }

    private void drawFade(Graphics graphics) {
        if (fading) {
            // The fade covers the whole 208 by 208 drawing area, whatever clip an earlier draw
            // left set.
            graphics.setClip(0, 0, 208, 208);
            com.obvilio.util.Draw.setFade(fadeColor, fadeTimer);
            com.obvilio.util.Draw.fillFade(graphics, 0, 208, 0, 0, 208, 208, true);
            fadeTimer -= fadeStep;
            if (fadeTimer < 0) {
                fadeTimer = 0;
                fading = false;
            }
        }
    }

    private final void drawTileMap(Graphics graphics)
            throws Exception {
        tileMap.draw(graphics);
    }

    /**
     * Loads cached sprites 55 and 12 on first use. It then draws sprite 12, frame 10 of sprite 55,
     * and bounceCount in frames of sprite 55. offsetX is the hint box's slideX, so the counter
     * slides with the box. For example, bounceCount 37 draws frame 3 at x 144+offsetX and frame 7
     * at 152+offsetX.
     */
    private void drawCounter(Graphics graphics, int offsetX) {
        try {
            if (com.obvilio.engine.CachedSprite.get(55) == null) {
                com.obvilio.engine.CachedSprite.load(55, 2);
            }
            if (com.obvilio.engine.CachedSprite.get(12) == null) {
                com.obvilio.engine.CachedSprite.load(12, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        com.obvilio.engine.CachedSprite.get(12).draw(graphics, 104 + offsetX - 9, 40, 0);
        com.obvilio.engine.CachedSprite.get(55).draw(graphics, 104 + 20 + offsetX, 42, 10);
        // Values 0 to 9 use a single frame at x 144+offsetX. Larger values are split into tens and
        // units.
        if (PlayerCharacter.bounceCount <= 9) {
            com.obvilio.engine.CachedSprite.get(55).draw(graphics, 104 + 40 + offsetX, 42, PlayerCharacter.bounceCount);
            return;
        }
        com.obvilio.engine.CachedSprite.get(55).draw(graphics, 104 + 40 + offsetX, 42, PlayerCharacter.bounceCount / 10);
        com.obvilio.engine.CachedSprite.get(55).draw(graphics, 104 + 48 + offsetX, 42, PlayerCharacter.bounceCount % 10);
    }

    /**
     * Sorts the compact list so sprites with lower getDamage values are drawn first, and among
     * equals the one with the smaller posY. Later draws cover earlier ones. Kind 53 is skipped
     * because the overlay code positions and draws those sprites itself: buttons, arrows, the page
     * marker and the effect sprite.
     */
    private final void drawSprites(Graphics graphics) {
        sortSprites(drawList, drawCount);
        com.obvilio.engine.GameCanvas canvas = this.canvas.getCanvas();
        // Positions and the camera are stored shifted left by 10 bits. Shifting right by 10 gives
        // whole pixels, the view origin used when drawing.
        int i = canvas.cameraX >> 10;
        int j = canvas.cameraY >> 10;

        for (int k = 0; k < drawCount; k++) {
            if (drawList[k].kind == 53) {
                continue;
            }
            drawList[k].draw(graphics, i, j);
            if (drawList[k].kind == 50) {
                System.out.println(drawList[k].frameId);
            }
            if (drawList[k].kind == 52) {
                FlashSprite sprite = (FlashSprite) drawList[k];
                sprite.render(graphics);
            }
            // Kind 33 sprites get transform 3 or 2 from soundOn once hintShown is set or on level
            // 4. Without the hint, only those showing frame 3 are forced to 2.
            if ((hintShown || MenuScreen.level == 4) && drawList[k].kind == 33) {
                if (soundOn) {
                    drawList[k].setTransform(3);
                } else {
                    drawList[k].setTransform(2);
                }
            }
            if (!hintShown && drawList[k].kind == 33 && drawList[k].frameId == 3) {
                if (MenuScreen.level != 4) {
                    drawList[k].setTransform(2);
                }
            }
        }

    }

    /**
     * Does nothing unless paused. The subState steps run one per frame. After them the current
     * entry is drawn, and any entry left by a key is slid away. Once the buttons exist, they are
     * drawn and handleDialogInput reads keys.
     */
    public final void drawPanel(Graphics graphics) {
        if (!paused) {
            return;
        }
        switch (subState) {
            case 0:
                // Copies the unlocked entries into the panel and hides it until the next step lays
                // out an entry. Event steps skip this step because loadStep sets subState to 1
                // after applyUnlocked.
                messageBox.copyUnlocked();
                dialogShown = false;
                subState++;
                break;
            case 1:
                // The panel spans x 0 to 206, starting at y 25 and 86 pixels high, in the graphics
                // object's current font.
                messageBox.setBounds(0, 25, 206, 86, graphics.getFont());
                messageBox.loadEntry(graphics.getFont(), messageBox.cursor);
                dialogShown = true;
                subState++;
                break;
            case 2:
                // Waits for the panel's slide-in to stop (visible turns false). Then it adds the
                // button sprites and clears transitioning, which shows the left button and
                // re-enables key 16 in handleInput.
                if (!messageBox.visible) {
                    startButtons();
                    transitioning = false;
                    subState++;
                }
                break;
        }
        if (dialogShown) {
            messageBox.render(graphics);
            messageBox.slide(graphics.getFont(), messageBox.slideOffset, messageBox.slideStep);
            messageBox.renderPanel(graphics);
        }
        // The entry just left (dialogValue) is loaded, slid a full 208-pixel width in the
        // direction chosen by active, and drawn. The cursor's entry is then loaded back so the
        // next frame renders it. dialogPending clears once the outgoing slide is no longer
        // visible.
        if (dialogPending) {
            messageBox.loadEntry(graphics.getFont(), dialogValue);
            if (messageBox.active) {
                messageBox.slide(graphics.getFont(), messageBox.slideOffset - 208, messageBox.slideStep);
            } else {
                messageBox.slide(graphics.getFont(), messageBox.slideOffset + 208, messageBox.slideStep);
            }
            graphics.setClip(0, 0, 208, 208);
            messageBox.renderPanel(graphics);
            if (!messageBox.visible) {
                dialogPending = false;
            }
            messageBox.loadEntry(graphics.getFont(), messageBox.cursor);
        }
        // Buttons are drawn only while the left button's slot in sprites still holds a sprite. The
        // right button is not drawn during script scenes (state 6).
        if (buttonLeft != null && sprites[buttonLeft.index] != null) {
            int viewX = canvas.canvas.cameraX >> 10;
            int viewY = canvas.canvas.cameraY >> 10;
            if (!transitioning) {
                buttonLeft.draw(graphics, viewX, viewY);
            }
            if (state != 6) {
                buttonRight.draw(graphics, viewX, viewY);
            }
            // The top and bottom buttons move 2 pixels (2048 in shifted units) in opposite
            // directions, alternating each frame. Over two frames they return to where they
            // started, so they jiggle in place.
            if (swapFlip) {
                buttonTop.posX += 2048;
                buttonBottom.posX -= 2048;
                swapFlip = false;
            } else {
                buttonTop.posX -= 2048;
                buttonBottom.posX += 2048;
                swapFlip = true;
            }
            buttonTop.draw(graphics, viewX, viewY);
            buttonBottom.draw(graphics, viewX, viewY);
            handleDialogInput();
        }
    }

    /**
     * Set when the pause panel opens and cleared when its buttons appear. While set, the left
     * button is hidden and key 16 in state 7 is ignored.
     */
    private boolean transitioning;

    /**
     * Reloads the book only when none is held or a different group is requested, and otherwise
     * reuses the loaded chapters. The resource name is built from the id, so bookId 11 reads
     * /res/j11.xaz. The chapter's texts become the option list, and the list layout is reset.
     */
    public final void loadChapter(int bookId, int chapterIdx, int stepIdx) {
        if (book == null || bookId != loadedGroup) {
            if (book != null) {
                book = null;
            }
            book = com.obvilio.puzzle.PuzzleBook.load((new StringBuffer()).append("/res/j").append(bookId).append(".xaz").toString());
            loadedGroup = bookId;
            chapters = book.getChapters();
        }
        chapter = (com.obvilio.puzzle.PuzzleChapter) chapters.elementAt(chapterIdx);
        steps = chapter.getSteps();
        step = (com.obvilio.puzzle.PuzzleStep) steps.elementAt(stepIdx);
        optionTexts = chapter.getData().texts;
        resetTextState();
    }

    /**
     * itemCount is taken from optionTexts, so optionTexts must be set first. Zeroing maxTextWidth
     * and listStage makes drawChoiceMenu measure the options and slide them in again.
     */
    private void resetTextState() {
        listX = 10;
        listY = 15;
        maxTextWidth = 0;
        itemY = listY;
        selectedIndex = 0;
        listStage = 0;
        itemCount = optionTexts.length;
    }

    /**
     * Fields shared by the choice list, the script scene and handleMenuInput. savedValue and
     * savedKey stay -1 until a choice step without a matching index records where to go once every
     * option has been checked.
     */
    private String[] optionTexts;
    private int spriteSetId;
    private int pendingIndex;
    private int pendingValue;
    private int savedValue = -1;
    private int savedKey = -1;
    private int fallbackValue;
    private int listX;
    private int listY;
    private int itemTextX;
    private int itemY;
    private int maxTextWidth;
    private int itemWidth;
    private int itemHeight;
    private int itemStep;
    private int selectedIndex;
    private int itemCount;
    private int textOffsetX;
    private boolean[] itemChecked;
    private boolean allChecked;
    private int stepRemaining;
    private int stepAmount;
    private int listStage;

    /**
     * Runs in three stages: 0 measures, 1 slides the items in from the left, and 2 draws the
     * selection and reads keys. For example, a widest text of 80 pixels gives itemWidth 100 and
     * stepAmount 40 (80 > 69). The slide then draws at offsets 80 and 40 and reaches stage 2 on
     * the next frame.
     */
    private void drawChoiceMenu(Graphics graphics) {
        switch (listStage) {
            default:
                break;

            case 0:
                for (int i = 0; i < optionTexts.length; i++) {
                    int w = graphics.getFont().substringWidth(optionTexts[i], 0, optionTexts[i].length());
                    if (maxTextWidth < w) {
                        maxTextWidth = w;
                    }
                }

                itemWidth = maxTextWidth + 20;
                itemHeight = graphics.getFont().getHeight() + 6;
                itemStep = itemHeight + 3;
                stepRemaining = maxTextWidth;
                // Wide lists slide faster so the slide-in takes a similar number of frames.
                if (maxTextWidth > 69) {
                    stepAmount = 40;
                } else {
                    stepAmount = 25;
                }
                listStage++;
                break;

            case 1:
                graphics.setClip(0, 0, 208, 208);
                for (int i = 0; i < itemCount; i++) {
                    textOffsetX = (itemWidth - maxTextWidth) / 2;
                    itemTextX = listX + textOffsetX;
                    itemY = listY + i * itemStep;
                    graphics.setColor(3473471);
                    // Each item starts stepRemaining pixels left of its resting x plus 10 more per
                    // row, so lower rows trail behind.
                    graphics.fillRect(listX - stepRemaining - i * 10, itemY, itemWidth + 1, itemHeight + 1);
                    com.obvilio.util.Draw.drawShadowText(graphics, optionTexts[i], itemTextX - stepRemaining - i * 10, itemY + 4, 2764330, 9127168, 0);
                }

                // Keys pressed while the list is still sliding in are discarded.
                canvas.canvas.clearInput();
                stepRemaining -= stepAmount;
                if (stepRemaining <= 0) {
                    listStage++;
                }
                break;

            case 2:
                graphics.setClip(0, 0, 208, 208);
                for (int i = 0; i < itemCount; i++) {
                    textOffsetX = (itemWidth - maxTextWidth) / 2;
                    itemTextX = listX + textOffsetX;
                    itemY = listY + i * itemStep;
                    // The selected item is drawn 10 pixels to the right with a filled highlight
                    // and two outlines. The other items are drawn at listX in the list colors.
                    if (i == selectedIndex) {
                        graphics.setColor(8332288);
                        graphics.fillRect(listX + 10, itemY, itemWidth + 2, itemHeight);
                        drawBox(graphics, listX + 10, itemY, itemWidth, itemHeight, 16765469);
                        drawBox(graphics, (listX + 10) - 1, itemY - 1, itemWidth + 2, itemHeight + 2, 10434818);
                        com.obvilio.util.Draw.drawShadowText(graphics, optionTexts[i], itemTextX + 10, itemY + 4, 13324544, 16775027, 0);
                    } else {
                        graphics.setColor(3473471);
                        graphics.fillRect(listX, itemY, itemWidth + 2, itemHeight);
                        drawBox(graphics, listX, itemY, itemWidth, itemHeight, 11613695);
                        drawBox(graphics, listX - 1, itemY - 1, itemWidth + 2, itemHeight + 2, 4718709);

                        com.obvilio.util.Draw.drawShadowText(graphics, optionTexts[i], itemTextX, itemY + 4, 4718709, 12805631, 0);
                    }
                }

                handleMenuInput();
                break;
        }
    }

    /**
     * Keys 4 and 8 move the selection, clamped to 0 through itemCount-1, and each plays sound 3.
     * Key 16 confirms: in state 8 it only returns to play, and in script scenes it picks the next
     * cell and restarts drawScene at stage 0.
     */
    private void handleMenuInput() {
        int key;
        if ((key = canvas.canvas.pollInput()) == 4) {
            MenuScreen.sound.stopAll(false);
            MenuScreen.sound.playSound(3, 1);
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
        }
        if (key == 8) {
            MenuScreen.sound.stopAll(false);
            MenuScreen.sound.playSound(3, 1);
            selectedIndex++;
            if (selectedIndex >= itemCount) {
                selectedIndex = itemCount - 1;
            }
        }
        if (key == 16) {
            // itemChecked exists only for choice steps whose choiceA was negative. Until every
            // item has been picked, the picked step's branchA becomes the next cell. The scan
            // leaves allChecked true only if it reaches the end with every flag set, and stops at
            // the first false flag.
            if (itemChecked != null) {
                if (!allChecked) {
                    stageCell = ((com.obvilio.puzzle.PuzzleStep) steps.elementAt(selectedIndex)).branchA();
                }
                itemChecked[selectedIndex] = true;
                for (int i = 0; i < itemChecked.length; i++) {
                    allChecked = itemChecked[i];
                    if (!allChecked) {
                        break;
                    }
                }
            }
            // State 8 is entered by triggerSetup. Confirming there returns to play without
            // touching script fields.
            if (state == 8) {
                state = 1;
                return;
            }
            // When the pick matches pendingIndex, the next cell is pendingValue. Otherwise
            // fallbackValue is used if it is 0 or more; with a negative fallback, any cell chosen
            // above stays. A negative pendingIndex never matches an index of 0 or more.
            if (selectedIndex == pendingIndex) {
                stageCell = pendingValue;
            } else if (fallbackValue >= 0) {
                stageCell = fallbackValue;
            }
            textIndex = 0;
            listStage = 0;
            stage = 0;
        }
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Maximum pixel width of a hint line passed to wrapText.
     */
    private int wrapWidth = 185;

    /**
     * Stage 0 loads the hint and places the box 176 pixels left of rest. Stage 1 moves it right 30
     * pixels a frame (-176 reaches 4 after six frames and is clamped to 0) and waits for key 32.
     * Stage 2 moves it right again until it passes 176, then returns to state 1.
     */
    private void drawSlide(Graphics graphics) {
        switch (slideStage) {
            case 0:
                loadDialog(graphics);
                slideStage++;
                return;
            case 1:
                slideX += 30;

                // Once resting, slideX rises to 30 and is clamped back to 0 every frame, so
                // updateEffect runs on each frame the box is at rest.
                if (slideX > 0) {
                    slideX = 0;
                    updateEffect(graphics);
                }
                drawDialogBox(graphics);
                int key = canvas.canvas.pollInput();
                if (slideRequested && key == 32) {
                    slideStage++;
                    canvas.canvas.clearInput();
                    return;
                }
                break;
            case 2:
                slideX += 30;
                if (slideX > 176) {
                    slideX = 176;
                    slideRequested = false;
                    state = 1;
                    slideStage = 0;
                }
                drawDialogBox(graphics);
                break;
        }
    }

    /**
     * Book, chapter and line read from dialogTable for the hint, plus its wrapped lines for
     * drawing.
     */
    private int dialogGroup;
    private int dialogItem;
    private int dialogLine;
    private String[] dialogLines;
    // book, chapter and text line of the task hint for each stage index
    private int[][] dialogTable = {{12, 0, 0}, {12, 1, 0}, {12, 2, 0}, {12, 3, 0}, {12, 4, 0}, {12, 5, 0}, {12, 6, 0},
            {12, 7, 0}, {12, 8, 0}, {12, 9, 0}, {12, 10, 0}, {12, 11, 0}, {12, 12, 0}, {12, 13, 0}, {12, 14, 0},
            {12, 15, 0}, {12, 16, 0}, {12, 17, 0}, {12, 18, 0}};

    /**
     * Reloads the hint's book even if it is already loaded, and sets loadedGroup so later
     * loadScene and loadChapter calls treat it as current. It overwrites the shared chapter and
     * script fields, which loadScene sets again at its next stage 0.
     */
    private void loadDialog(Graphics graphics) {
        dialogGroup = dialogTable[stageIndex][0];
        dialogItem = dialogTable[stageIndex][1];
        dialogLine = dialogTable[stageIndex][2];
        if (book != null) {
            book = null;
        }
        book = com.obvilio.puzzle.PuzzleBook.load((new StringBuffer()).append("/res/j").append(dialogGroup).append(".xaz").toString());
        loadedGroup = dialogGroup;
        chapters = book.getChapters();
        chapter = (com.obvilio.puzzle.PuzzleChapter) chapters.elementAt(dialogItem);
        script = chapter.getData();
        dialogLines = wrapText(script.texts[dialogLine], graphics.getFont(), wrapWidth);
        setDialogBounds(5, 25, 198, 126, graphics.getFont());
    }

    /**
     * The body starts 5 pixels in and one font line plus 3 pixels below the top, leaving room for
     * the title. slideX starts at -176, so drawSlide always slides the box in from the left.
     */
    private void setDialogBounds(int x, int y, int w, int h, Font font) {
        dialogX = x;
        dialogY = y;
        dialogW = w;
        dialogH = h;
        fontHeight = font.getHeight();
        bodyX = dialogX + 5;
        bodyY = dialogY + 3 + fontHeight;
        slideX = -176;
    }

    /**
     * Every x is offset by slideX, so the fill, the four outlines, the title, the body lines and
     * the counter move together. Anchor 17 centres text horizontally at the given x, and anchor 20
     * places it from its top-left corner, as MIDP Graphics defines them.
     */
    private void drawDialogBox(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(4133120);
        graphics.fillRect(slideX + dialogX, dialogY + 1, dialogW + 2, dialogH);
        drawBox(graphics, slideX + dialogX + 1, dialogY + 1, dialogW, dialogH, 7676160);
        drawBox(graphics, (slideX + dialogX + 1) - 3, (dialogY + 1) - 3, dialogW + 6, dialogH + 6, 7676160);
        drawBox(graphics, (slideX + dialogX + 1) - 1, (dialogY + 1) - 1, dialogW + 2, dialogH + 2, 13917952);
        drawBox(graphics, (slideX + dialogX + 1) - 2, (dialogY + 1) - 2, dialogW + 4, dialogH + 4, 13917952);
        com.obvilio.util.Draw.drawShadowText(graphics, " \u5F53 \u524D \u4EFB \u52A1 \u63D0 \u793A ", slideX + dialogX + 1 + dialogW / 2, (bodyY - fontHeight) + 40, 13172892, 16767222, 17);
        for (int i = 0; i < dialogLines.length; i++) {
            com.obvilio.util.Draw.drawShadowText(graphics, dialogLines[i], slideX + bodyX, bodyY + i * fontHeight + 40, 8891, 8191743, 20);
        }
        com.obvilio.util.Draw.drawShadowText(graphics, " \u4FE1 \u4EFB \u5EA6 : ", slideX + dialogX + 1 + 22, bodyY + 8, 13324544, 16775027, 17);
        drawCounter(graphics, slideX);
    }

    private int slideX;

    /**
     * The first call creates a looping kind-53 sprite with transform 10 and draws nothing that
     * frame. Later calls move it to the box's left edge and bottom and draw it. drawSprites skips
     * kind 53, so this is the only place it is drawn.
     */
    private void updateEffect(Graphics graphics) {
        if (effectSprite != null && sprites[effectSprite.index] != null) {
            int viewX = canvas.canvas.cameraX >> 10;
            int viewY = canvas.canvas.cameraY >> 10;
            // The dialog position is in pixels, so it is shifted left by 10 to match camera units
            // before being added.
            effectSprite.posX = canvas.canvas.cameraX + (dialogX << 10);
            effectSprite.posY = canvas.canvas.cameraY + ((dialogY + dialogH) << 10);
            effectSprite.draw(graphics, viewX, viewY);
        } else {
            effectSprite = init(53, -1);
            effectSprite.posX = canvas.canvas.cameraX + (104 << 10);
            effectSprite.posY = canvas.canvas.cameraY + ((dialogY + dialogH) << 10);
            effectSprite.setTransform(10);
            effectSprite.looping = true;
        }
    }

    private Sprite effectSprite;

    /**
     * Drops references held in the static puzzle fields. chapters, steps and textLines must be
     * non-null when it runs. Afterwards book is null, so the next loadScene or loadChapter reloads
     * the book and reassigns chapters.
     */
    public static final void releaseResources() {
        book = null;
        for (int i = 0; i < chapters.size(); i++) {
            chapters.setElementAt(null, i);
        }
        chapters = null;
        chapter = null;
        for (int i = 0; i < steps.size(); i++) {
            steps.setElementAt(null, i);
        }

        steps = null;
        step = null;
        script = null;
        for (int i = 0; i < textLines.length; i++) {
            textLines[i] = null;
        }
        textLines = null;
    }

    /**
     * Effects, blackout and banner are drawn before the text box. Stage 0 loads the cell and lays
     * out the box. Stage 1 loads the step at textIndex. Stage 2 reveals text and, when the last
     * page is passed, chooses what runs next. Stage 3 shows a choice list and stage 4 shows the
     * panel for an event step.
     */
    private void drawScene(Graphics graphics)
            throws IOException {
        drawEffect(graphics);
        drawBlackout(graphics);
        if (bannerActive) {
            drawBanner(graphics);
        }
        switch (stage) {
            case 0:
                loadScene();
                setTextPosition(0, 120, 206, 86, graphics.getFont());
                drawTextBox(graphics);
                if (showSpeaker) {
                    // This compares references, not text. A missing speaker is marked by assigning
                    // the "-1" literal, and Java interns identical literals, so those assignments
                    // produce this same reference.
                    if (speakerName != "-1") {
                        com.obvilio.util.Draw.drawShadowText(graphics, speakerName, speakerX, speakerY, speakerColor, speakerShadow, 20);
                    }
                    drawSpeaker(graphics, speakerSprite, spriteX, spriteY, spriteMode, spriteFlags);
                }
                stage++;
                return;
            case 1:
                drawTextBox(graphics);
                if (showSpeaker) {
                    if (speakerName != "-1")
                        com.obvilio.util.Draw.drawShadowText(graphics, speakerName, speakerX, speakerY, speakerColor, speakerShadow, 20);
                    drawSpeaker(graphics, speakerSprite, spriteX, spriteY, spriteMode, spriteFlags);
                }
                // Cleared before loading the next step so a new blackout reveal can set it again.
                if (textRevealed) {
                    textRevealed = false;
                }
                loadStep(graphics.getFont());
                stage++;
                break;
            case 2:
                if (blackout) {
                    drawBlackBox(graphics);
                }

                drawTextBox(graphics);
                // drawPage returns true only when key 16 turns past the last page of textLines.
                if (drawPage(graphics, textLines)) {
                    // Restores the text colors, because an unlock op in loadStep switches them to
                    // the alternate pair.
                    if (chapterType == com.obvilio.puzzle.PuzzleChapter.TYPE_A) {
                        activeTextColor = altTextColor;
                        activeShadowColor = altShadowColor;
                    } else {
                        activeTextColor = textColor;
                        activeShadowColor = textShadowColor;
                    }
                    // A jump set by op 4 restarts at jumpTarget and jumpFrame. jumpFrame is set
                    // only by an action of 50 or more, and otherwise keeps its last value.
                    if (hasJump) {
                        stageCell = jumpTarget;
                        textIndex = jumpFrame;
                        stage = 0;
                        hasJump = false;
                        if (!textRevealed) {
                            drawSpeaker(graphics, speakerSprite, spriteX, spriteY, spriteMode, spriteFlags);
                            return;
                        }
                        break;
                    }

                    textIndex++;
                    // After a blackout step, the next step hides the speaker. Otherwise the
                    // speaker is shown.
                    if (blackout) {
                        blackout = false;
                        showSpeaker = false;
                    } else {
                        showSpeaker = true;
                    }
                    // All steps of the cell are done. Checks run in order: a pending return, then
                    // an advance to the next group, then the chapter's next cell, then a saved
                    // position, then a return to play.
                    if (textIndex >= scriptLength) {
                        // Set by handleDialogInput. The feedback cell (24 or 25 of group 0) has
                        // finished, so the scene resumes at the success or fail cell in the
                        // recorded group.
                        if (pendingReturn) {
                            stageGroup = resumeGroup;
                            stageCell = resumeCell;
                            textIndex = 0;
                            stage = 0;
                            pendingReturn = false;
                            return;
                        }
                        // Set by action 11. Moves to cell 0 of the next group number.
                        if (advanceGroup) {
                            advanceGroup = false;
                            stageGroup++;
                            stageCell = 0;
                            textIndex = 0;
                            stage = 0;
                            if (!textRevealed) {
                                drawSpeaker(graphics, speakerSprite, spriteX, spriteY, spriteMode, spriteFlags);
                                return;
                            }
                            break;
                        }
                        if (chapter.nextCell >= 0) {
                            stageCell = chapter.nextCell;
                            textIndex = chapter.nextFrame;

                            // Once every option of a checked list has been picked and the chapter
                            // leads back to the cell that recorded savedKey, the scene goes to
                            // savedValue instead. All the list-tracking fields are then cleared.
                            if (allChecked && savedKey == stageCell) {
                                stageCell = savedValue;
                                savedValue = -1;
                                savedKey = -1;
                                textIndex = 0;
                                itemChecked = null;
                                allChecked = false;
                            }

                        } else if (hasSaved) {
                            hasSaved = false;
                            stageCell = savedCell;
                            textIndex = savedFrame;
                        } else if (!step.hasChoices() && !step.hasEvent()) {
                            state = 1;
                            paused = false;
                            pendingSwitch = false;
                            showSpeaker = false;
                        }

                        stage = 0;
                        if (effectActive) {
                            effectDone = true;
                        }
                        if (clearScreen) {
                            clearScreen = false;
                        }
                        // Set by action 3. Sets returnScreen from the level (2 to 4, 3 to 5, 4 to
                        // 3, and 5 through 11 to level+1), then switches the menu to screen 17.
                        // Other levels leave returnScreen unchanged.
                        if (pendingUnlock) {
                            pendingUnlock = false;
                            switch (MenuScreen.level) {
                                case 2:
                                    canvas.returnScreen = 4;
                                    break;
                                case 4:
                                    canvas.returnScreen = 3;
                                    break;
                                case 5:
                                    canvas.returnScreen = 6;
                                    break;
                                case 6:
                                    canvas.returnScreen = 7;
                                    break;
                                case 7:
                                    canvas.returnScreen = 8;
                                    break;
                                case 8:
                                    canvas.returnScreen = 9;
                                    break;
                                case 9:
                                    canvas.returnScreen = 10;
                                    break;
                                case 10:
                                    canvas.returnScreen = 11;
                                    break;
                                case 11:
                                    canvas.returnScreen = 12;
                                    break;
                                case 3:
                                    canvas.returnScreen = 5;
                                    break;
                            }

                            canvas.screen = 17;
                            MenuScreen.progress = 0;
                        }
                        // A hint queued by action 6 opens right after the script ends.
                        if (slideRequested) {
                            state = 9;
                        }
                        // Set by action 12. Switches to screen 21 and plays sound 2, and returns
                        // before the choice and event checks below.
                        if (promptPending) {
                            canvas.screen = 21;
                            MenuScreen.sound.stopAll(false);
                            MenuScreen.sound.playSound(2, 1);
                            promptPending = false;
                            return;
                        }
                    } else {
                        stage = 1;
                    }
                    // Choice and event checks run whether or not the script just ended, and
                    // override stage. A choice step records its target index and cell, and loads
                    // the option list from chapter choiceSet of the current group. A negative
                    // choiceA records where to go after all options are checked.
                    if (step.hasChoices()) {
                        stage = 3;
                        pendingIndex = step.choiceA();
                        pendingValue = step.choiceB();
                        if (pendingIndex < 0) {
                            savedValue = step.choiceB();
                            savedKey = stageCell;
                        }
                        spriteSetId = step.choiceSet();
                        fallbackValue = step.choiceValue();
                        loadChapter(stageGroup, spriteSetId, 0);

                        // The checked flags are created only once per list, so picks made on
                        // earlier visits are kept until the list is finished.
                        if (pendingIndex < 0 && itemChecked == null) {
                            itemChecked = new boolean[optionTexts.length];
                            for (int i = 0; i < optionTexts.length; i++) {
                                itemChecked[i] = false;
                            }

                        }
                    }
                    // An event step opens the panel inside the scene. waiting makes startButtons
                    // position only the left button.
                    if (step.hasEvent()) {
                        stage = 4;
                        paused = true;
                        waiting = true;
                    }
                }
                if (hasBubble) {
                    drawBubble(graphics, 84, 64, 40, 40, 3163749, 10537215);
                }
                if (!textRevealed) {
                    drawSpeaker(graphics, speakerSprite, spriteX, spriteY, spriteMode, spriteFlags);
                }
                break;
            case 3:
                drawTextBox(graphics);
                for (int i = 0; i < textLines.length; i++) {
                    com.obvilio.util.Draw.drawShadowText(graphics, textLines[i], textX, textY + i * lineHeight, textColor, textShadowColor, 20);
                }
                if (showSpeaker) {
                    if (speakerName != "-1") {
                        com.obvilio.util.Draw.drawShadowText(graphics, speakerName, speakerX, speakerY, speakerColor, speakerShadow, 20);
                    }
                    drawSpeaker(graphics, speakerSprite, spriteX, spriteY, spriteMode, spriteFlags);
                }
                drawChoiceMenu(graphics);
                return;
            case 4:
                drawTextBox(graphics);
                for (int i = 0; i < textLines.length; i++) {
                    com.obvilio.util.Draw.drawShadowText(graphics, textLines[i], textX, textY + i * lineHeight, textColor, textShadowColor, 20);
                }
                if (showSpeaker) {
                    if (speakerName != "-1") {
                        com.obvilio.util.Draw.drawShadowText(graphics, speakerName, speakerX, speakerY, speakerColor, speakerShadow, 20);
                    }
                    drawSpeaker(graphics, speakerSprite, spriteX, spriteY, spriteMode, spriteFlags);
                }
                drawPanel(graphics);
                break;
        }
    }

    /**
     * Blacks out the screen and runs a small sequence with a kind 8 sprite. Stage 0 places it at
     * the left edge, halfway down, with velX 3072 (3 pixels in shifted units). Stage 1 waits until
     * it reaches x 104. Stage 2 holds for 16 frames (the timer counts 15 down to 0). Stage 3 waits
     * for effectDone, which drawScene sets when the script ends.
     */
    private void drawEffect(Graphics graphics) {
        if (!effectActive) {
            return;
        }
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        com.obvilio.engine.GameCanvas canvas = this.canvas.getCanvas();
        switch (effectStage) {
            case 0:
                if (cursorSprite == null) {
                    cursorSprite = init(8, -1);
                }
                cursorSprite.posX = canvas.cameraX;
                cursorSprite.posY = canvas.cameraY + (104 << 10);
                cursorSprite.velX = 3072;
                cursorSprite.velY = 0;
                effectStage++;
                break;
            case 1:
                if (cursorSprite.posX >= canvas.cameraX + (104 << 10)) {
                    cursorSprite.setTransform(1);
                    cursorSprite.velX = 0;
                    cursorSprite.velY = 0;
                    effectTimer = 15;
                    effectStage++;
                }
                break;
            case 2:
                if (effectTimer-- <= 0) {
                    cursorSprite.setTransform(4);
                    effectStage++;
                }
                break;
            case 3:
                if (effectDone) {
                    effectStage = 0;
                    effectActive = false;
                    effectDone = false;
                    cursorSprite.deactivate();
                }
                break;
        }
        if (cursorSprite != null) {
            int viewX = canvas.cameraX >> 10;
            int viewY = canvas.cameraY >> 10;
            cursorSprite.draw(graphics, viewX, viewY);
        }
    }

    /**
     * Set by action 10. While set, the scene paints black over the map and sprites.
     */
    private void drawBlackout(Graphics graphics) {
        if (!clearScreen) {
            return;
        }
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
    }

    Sprite cursorSprite;

    /**
     * Sets the script position and clears the speaker so a new scene does not show the old one. It
     * does not change stage or state; callers set those.
     */
    public final void setStage(int group, int cell, int frame) {
        stageGroup = group;
        stageCell = cell;
        textIndex = frame;
        speakerSprite = -1;
        speakerName = "-1";
    }

    /**
     * Same as setStage, but also tells the sprite to spawn its effect and arms pendingSwitch so
     * key 16 in state 1 enters the scene.
     */
    public final void setStageWithSprite(int group, int cell, int frame, Sprite sprite) {
        stageGroup = group;
        stageCell = cell;
        textIndex = frame;
        sprite.spawnEffect();
        speakerSprite = -1;
        speakerName = "-1";
        pendingSwitch = true;
    }

    /**
     * Loads the book only when the group changed or none is held. It then takes the chapter at
     * stageCell, its steps and its script, and picks text colors from the chapter type. This must
     * run before loadStep, which reads script and steps.
     */
    public final void loadScene()
            throws IOException {
        if (book == null || stageGroup != loadedGroup) {
            if (book != null) {
                book = null;
            }
            book = com.obvilio.puzzle.PuzzleBook.load((new StringBuffer()).append("/res/j").append(stageGroup).append(".xaz").toString());
            loadedGroup = stageGroup;
            chapters = book.getChapters();
        }
        chapter = (com.obvilio.puzzle.PuzzleChapter) chapters.elementAt(stageCell);
        chapterType = chapter.kind;
        steps = chapter.getSteps();
        script = chapter.getData();
        scriptLength = script.count;
        if (chapterType == com.obvilio.puzzle.PuzzleChapter.TYPE_A) {
            activeTextColor = altTextColor;
            activeShadowColor = altShadowColor;
            return;
        } else {
            activeTextColor = textColor;
            activeShadowColor = textShadowColor;
            return;
        }
    }

    /**
     * TYPE_B chapters return at once and keep the previous textLines. Otherwise this finds the
     * speaker, strips any name markup, applies ops and actions, wraps the text and prepares event
     * or branch data for the step at textIndex. A negative textIndex is treated as 0.
     */
    public final void loadStep(Font font) {
        if (chapterType == com.obvilio.puzzle.PuzzleChapter.TYPE_B) {
            return;
        }
        if (textIndex < 0) {
            textIndex = 0;
        }
        step = (com.obvilio.puzzle.PuzzleStep) steps.elementAt(textIndex);
        hasBubble = false;
        int type;
        // Speaker types index three parallel tables. The name is replaced by unknownName until the
        // type's flag index is unlocked, and a flag index of -1 always shows the real name.
        // Speakers 39, 42 and 45 use a mode with the sign bit set; the rest use mode 1.
        if ((type = script.types[textIndex]) >= 0 && type < speakerNames.length) {
            if (flagIndices[type] >= 0 && !PuzzleMenu.unlocked[flagIndices[type]]) {
                speakerName = unknownName;
            } else {
                speakerName = speakerNames[type];
            }
            speakerSprite = speakerIds[type];
            if (speakerSprite != 39 && speakerSprite != 42 && speakerSprite != 45) {
                spriteMode = 1;
            } else {
                spriteMode = 0x80000001;
            }
            spriteFlags = 0;
            speakerX = spriteX + 60;
            textX = speakerX;
            textMaxWidth = 130;
        } else {
            speakerName = "-1";
            speakerSprite = -1;
            textX = boxX + 10;
            textMaxWidth = (boxW - 20) - 10;
        }
        int k = 0;
        int start = 0;
        // The character right after each '$' is skipped, and a later '$' ends the name. The text
        // is what follows the last '$' plus one. For example, "$xAB$yText" sets the name "AB",
        // centred on the 208-pixel width, and leaves "Text". A string with no '$' is kept whole.
        String str = script.texts[textIndex];
        int len = str.length();
        int i = 0;
        // a name between '$' signs overrides the speaker name
        do {
            if (i >= len) {
                break;
            }
            k = str.charAt(i);
            if (k == 36) {
                i++;
                k = str.charAt(i);
                start = i + 1;
            }
            if (++i >= len) {
                str = str.substring(start, i);
                break;
            }
            if (str.charAt(i) == 36) {
                speakerName = str.substring(start, i);
                speakerX = (208 - font.substringWidth(speakerName, 0, speakerName.length())) / 2;
            }
        } while (true);
        // ops holds opcode and argument pairs. Op 1 unlocks an entry, centres text that fits,
        // starts an 80-frame-level white fade and switches colors. Op 2 sets the bubble sprite, op
        // 3 queues an action, op 4 sets a jump cell, and op 0 skips its argument. An unknown
        // opcode advances by one slot only.
        int ops[] = script.ops[textIndex];
        for (i = 0; i < ops.length; i++) {
            switch (ops[i]) {
                case 1:
                    i++;
                    int id = ops[i];
                    messageBox.unlock(id);
                    int w;
                    if ((w = font.substringWidth(str, 0, str.length())) < textMaxWidth) {
                        textX = (208 - w) / 2;
                    }
                    startFade(0xffffff, 80, 8);
                    activeTextColor = altTextColor;
                    activeShadowColor = altShadowColor;
                    break;

                case 2:
                    i++;
                    hasBubble = true;
                    bubbleSprite = ops[i];
                    break;

                case 3:
                    i++;
                    hasAction = true;
                    actionKind = ops[i];
                    break;

                case 4:
                    i++;
                    hasJump = true;
                    jumpTarget = ops[i];
                    break;

                case 0:
                    i++;
                    break;
            }
        }

        // Actions set flags that drawScene, drawEffect or the trigger code read later. Examples: 1
        // starts a blackout reveal, 6 queues the next hint, 7 and 8 spawn a kind 50 sprite at the
        // screen centre, 10 blacks the screen, 11 advances the group and 12 opens screen 21.
        if (hasAction) {
            switch (actionKind) {
                default:
                    break;
                case 0:
                    canvas.canvas.setMode(2, MenuScreen.level);
                    break;

                case 1:
                    revealX = 0;
                    blackout = true;
                    textX = boxX + 10;
                    textMaxWidth = (boxW - 20) - 10;
                    break;

                case 2:
                    effectActive = true;
                    break;

                case 3:
                    pendingUnlock = true;
                    break;

                case 4: {
                    PlayerCharacter character = (PlayerCharacter) getFocus();
                    // Sets character state 8, which processAnim waits for at its stage 1.
                    character.state = 8;
                    break;
                }

                case 5:
                    getFocus().setTransform(2);
                    break;

                case 6:
                    stageIndex++;
                    slideRequested = true;
                    break;

                case 7: {
                    Sprite sprite = init(50, -1);
                    sprite.posX = canvas.canvas.cameraX + (104 << 10);
                    sprite.posY = canvas.canvas.cameraY + (104 << 10);
                    sprite.setTransform(0);
                    sprite.looping = false;
                    break;
                }
                case 8: {
                    Sprite sprite = init(50, -1);
                    sprite.posX = canvas.canvas.cameraX + (104 << 10);
                    sprite.posY = canvas.canvas.cameraY + (104 << 10);
                    sprite.setTransform(1);
                    sprite.looping = false;
                    break;
                }

                case 10:
                    clearScreen = true;
                    break;
                case 11:
                    advanceGroup = true;
                    break;
                case 12:
                    promptPending = true;
                    break;
            }
            // Actions of 50 or more set the frame a jump lands on. For example, 53 gives jumpFrame
            // 3.
            if (actionKind >= 50) {
                jumpFrame = actionKind - 50;
            }
            hasAction = false;
        }
        // Lines are wrapped after the ops run, because op 1 and action 1 may change textMaxWidth's
        // companions. The reveal starts again with one line on the first page.
        textLines = wrapText(str, font, textMaxWidth);
        visibleCount = 1;
        firstLine = 0;
        // An event step loads its answer, choice list and the cells to visit on success or
        // failure. It sets subState to 1 so drawPanel lays out straight away without copying
        // unlocked entries.
        if (step.hasEvent()) {
            expectedValue = step.expected();
            choices = step.choices();
            messageBox.applyUnlocked(choices);
            successCell = step.successCell();
            failCell = step.failCell();
            subState = 1;
            messageBox.active = false;
        }
        // TYPE_A steps carry seven branch values used by drawPage's two extra keys. The arrow
        // sprites are created if they are not already there.
        if (chapterType == com.obvilio.puzzle.PuzzleChapter.TYPE_A) {
            branchA = step.branchA();
            branchB = step.branchB();
            branchC = step.branchC();
            branchD = step.branchD();
            branchE = step.branchE();
            branchF = step.branchF();
            branchG = step.branchG();
            startArrows();
            return;
        }
    }

    /**
     * Fills the box and draws its double edge at the top and again at y 205, near the bottom of
     * the drawing area.
     */
    public final void drawTextBox(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(4133120);
        graphics.fillRect(boxX, boxY + 1, boxW + 2, boxH);
        drawDoubleBox(graphics, boxX, boxY + 1, boxW + 2, boxH, 13917952, 7676160);
        drawDoubleBox(graphics, boxX, 205, boxW + 2, boxH, 13917952, 7676160);
    }

    /**
     * A negative id means no speaker, and nothing is drawn.
     */
    public final void drawSpeaker(Graphics graphics, int spriteId, int x, int y, int transform, int frame) {
        if (spriteId < 0) {
            return;
        }
        com.obvilio.engine.SpriteAnimation.get(spriteId).drawFrame(graphics, x, y, transform, frame, 0);
    }

    public final void drawBlackBox(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        drawReveal(graphics, 0, (boxY - 40), 208, 80);
    }

    /**
     * revealX grows by colorOffset per call, up to voiceIndex, and a 3-pixel-thick white line is
     * drawn from x to revealX. When there is a speaker, it is drawn over the box and textRevealed
     * is set, so drawScene does not draw the speaker a second time.
     */
    public final void drawReveal(Graphics graphics, int x, int y, int voiceIndex, int colorOffset) {
        graphics.setColor(0xffffff);
        revealX += colorOffset;
        if (revealX > voiceIndex) {
            revealX = voiceIndex;
        }
        graphics.drawLine(x, y, revealX, y);
        graphics.drawLine(x, y - 1, revealX, y - 1);
        graphics.drawLine(x, y + 1, revealX, y + 1);
        if (speakerSprite < 0) {
            return;
        } else {
            drawSpeaker(graphics, speakerSprite, 84, boxY, spriteMode, spriteFlags);
            textRevealed = true;
            return;
        }
    }

    /**
     * Outlines w+1 by h+1 pixels, since both end columns and rows are drawn.
     */
    public final void drawBox(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.drawLine(x, y, x, y + h);
        graphics.drawLine(x, y, x + w, y);
        graphics.drawLine(x + w, y, x + w, y + h);
        graphics.drawLine(x, y + h, x + w, y + h);
    }

    /**
     * Draws four horizontal lines at y-1 and y-2 in c1, and at y and y-3 in c2; h is not read.
     */
    public final void drawDoubleBox(Graphics graphics, int x, int y, int w, int h, int c1, int c2) {
        graphics.setColor(c1);
        graphics.drawLine(x, y - 1, x + w, y - 1);
        graphics.drawLine(x, y - 2, x + w, y - 2);
        graphics.setColor(c2);
        graphics.drawLine(x, y, x + w, y);
        graphics.drawLine(x, y - 3, x + w, y - 3);
    }

    private PlayerCharacter player;
    /**
     * Index into dialogTable for the next hint. Action 6 increments it, and handleInput checks its
     * range.
     */
    public static int stageIndex = -1;

    /**
     * Reveals one more line each time the shared reveal tick fires, and draws the newest line with
     * a cursor. When the page is fully shown, a marker appears after the last line and key 16
     * turns the page. For example, 7 lines at 3 per page start pages at 0, 3 and 6. From 6, the
     * next turn goes to 9, which is past the end, so it falls back to 6 and returns true.
     */
    public final boolean drawPage(Graphics graphics, String chunks[]) {
        if (speakerName != "-1") {
            com.obvilio.util.Draw.drawShadowText(graphics, speakerName, speakerX, speakerY, speakerColor, speakerShadow, 20);
        }

        // Only lines from firstLine up to linesPerPage further are drawn, and lines past
        // visibleCount stay hidden.
        for (int i = firstLine; i < firstLine + linesPerPage && i < chunks.length; i++) {
            if (i < firstLine + visibleCount - 1) {
                com.obvilio.util.Draw.drawShadowText(graphics, chunks[i], textX, textY + (i - firstLine) * lineHeight, activeTextColor, activeShadowColor, 20);
            }
            if (i == firstLine + visibleCount - 1) {
                com.obvilio.util.Draw.drawShadowText(graphics, com.obvilio.util.Draw.withCursor(chunks[i]), textX, textY + (i - firstLine) * lineHeight, activeTextColor, activeShadowColor, 20);
            }
            if (com.obvilio.util.Draw.isRevealTick()) {
                focusLine = i;
                visibleCount++;
                if (visibleCount > linesPerPage) {
                    visibleCount = linesPerPage;
                } else {
                    com.obvilio.util.Draw.resetRevealTick();
                }
            }
            if (i + 1 >= firstLine + linesPerPage || i + 1 >= chunks.length) {
                lastLine = i;
            }
        }

        com.obvilio.engine.GameCanvas canvas;
        int k = (canvas = this.canvas.canvas).pollInput();
        // The page counts as shown once the newest line is the text's last, or when all lines of a
        // full page are visible and a tick fires.
        if (focusLine >= chunks.length - 1 || (visibleCount == linesPerPage && com.obvilio.util.Draw.isRevealTick())) {
            // The marker sits 5 pixels right of the last drawn line and 10 pixels below its top.
            // It is created on the first frame and only drawn on later frames.
            if (choiceSprite != null && sprites[choiceSprite.index] != null) {
                choiceSprite.posX = canvas.cameraX + ((textX + graphics.getFont().substringWidth(chunks[lastLine], 0, chunks[lastLine].length()) + 5) << 10);
                choiceSprite.posY = canvas.cameraY + (((textY + (lastLine - firstLine) * lineHeight) + 10) << 10);
                int i = canvas.cameraX >> 10;
                int j = canvas.cameraY >> 10;
                choiceSprite.draw(graphics, i, j);
            } else {
                choiceSprite = init(53, -1);
                choiceSprite.posX = canvas.cameraX + ((textX + graphics.getFont().substringWidth(chunks[lastLine], 0, chunks[lastLine].length()) + 5) << 10);
                choiceSprite.posY = canvas.cameraY + (((textY + (lastLine - firstLine) * lineHeight) + 10) << 10);
                choiceSprite.setTransform(9);
                choiceSprite.looping = true;
            }
            if (chapterType == com.obvilio.puzzle.PuzzleChapter.TYPE_A && firstLine + linesPerPage >= chunks.length) {
                drawBanner(graphics);
            }
            if (k == 16) {
                canvas.clearInput();
                if (choiceSprite != null && sprites[choiceSprite.index] != null) {
                    removeSprite(choiceSprite.index);
                    choiceSprite = null;
                }
                focusLine = -1;
                firstLine += linesPerPage;
                com.obvilio.util.Draw.resetRevealTick();
                visibleCount = 1;
                if (firstLine >= chunks.length) {
                    firstLine -= linesPerPage;
                    bannerActive = true;
                    bannerUp = false;
                    return true;
                }
            }
        }

        // On the last line of a TYPE_A step, key 8192 goes to branchA and branchB. Key 0x8000 goes
        // to branchD and branchE if entry branchC is unlocked, and otherwise saves the current
        // position and goes to branchF and branchG. Both start a kind 46 sprite and retract the
        // banner.
        if (chapterType == com.obvilio.puzzle.PuzzleChapter.TYPE_A && focusLine >= chunks.length - 1) {
            if (k == 8192) {
                canvas.clearInput();
                com.obvilio.util.Draw.resetRevealTick();
                stage = 0;
                bannerActive = true;
                bannerUp = false;
                focusLine = -1;
                stageCell = branchA;
                textIndex = branchB;
                Sprite sprite = init(46, -1);
                sprite.posX = getCanvas().getCanvas().cameraX + (104 << 10);
                sprite.posY = getCanvas().getCanvas().cameraY + (74 << 10);
                sprite.setTransform(0);
                sprite.looping = false;
            }

            if (k == 0x8000) {
                canvas.clearInput();
                com.obvilio.util.Draw.resetRevealTick();
                bannerActive = true;
                bannerUp = false;
                focusLine = -1;
                stage = 0;
                // The saved position is restored by drawScene after the detour's script ends,
                // through hasSaved.
                if (branchC < 0 || !PuzzleMenu.unlocked[branchC]) {
                    hasSaved = true;
                    savedCell = stageCell;
                    savedFrame = textIndex;
                    stageCell = branchF;
                    textIndex = branchG;
                } else {
                    stageCell = branchD;
                    textIndex = branchE;
                }
                Sprite sprite = init(46, -1);
                sprite.posX = getCanvas().getCanvas().cameraX + (104 << 10);
                sprite.posY = getCanvas().getCanvas().cameraY + (74 << 10);
                sprite.setTransform(1);
                sprite.looping = false;
            }
        }
        return false;
    }

    /**
     * Fills a box one pixel larger than w by h on each side, draws two outlines in colors i and j,
     * then draws bubbleSprite at its corner.
     */
    private void drawBubble(Graphics graphics, int x, int y, int w, int h, int i, int j) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(1114129);
        graphics.fillRect(x - 1, y - 1, w + 2, h + 2);
        drawBox(graphics, x - 1, y - 1, w + 2, h + 2, i);
        drawBox(graphics, x - 2, y - 2, w + 4, h + 4, j);
        drawSpeaker(graphics, bubbleSprite, x, y, 0, 0);
    }

    private boolean hasBubble;
    private int visibleCount;
    private int firstLine;
    public int textIndex = 0;
    /**
     * Lines per page. drawPage's paging arithmetic and its reveal clamp both use it.
     */
    private int linesPerPage = 3;
    private int lineHeight;
    private int textY;
    private int textMaxWidth = 130;
    /**
     * Static, so releaseResources can clear it. It holds the wrapped lines of the current step.
     */
    public static String[] textLines;

    /**
     * Derives every text position from the box. For drawScene's call (0, 120, 206, 86), the
     * speaker sprite goes at (0, 192), the name at (60, 122) and text at y 124 plus one font
     * height.
     */
    public final void setTextPosition(int x, int y, int w, int h, Font font) {
        boxY = y;
        boxX = x;
        boxW = w;
        boxH = h;
        spriteX = boxX;
        spriteY = boxY + 72;
        speakerX = spriteX + 60;
        speakerY = boxY + 2;
        textX = speakerX;
        lineHeight = font.getHeight();
        textY = speakerY + lineHeight + 2;
    }

    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private int spriteX;
    private int spriteY;
    private int speakerX;
    private int speakerY;
    private int textX;
    private int spriteMode;
    private int spriteFlags;

    /**
     * Wraps greedily: a line grows while its width fits maxWidth and is cut before the character
     * that overflows. For example, with 10-pixel characters and maxWidth 25, "abcdef" gives "ab",
     * "cd" and "ef". An empty string gives one empty line, and null gives null.
     */
    public final String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null) {
            return null;
        }
        int len = text.length();
        // The initial size is one slot per character plus one, enough for any wrap. The
        // result is trimmed to the lines actually used.
        String[] results = new String[len + 1];

        int index = 0;
        int start = 0;
        int end = 0;
        // end runs one past the measured length, so end-1 is the cut point used by substring and
        // as the next line's start.
        while (end <= len) {
            int lineWidth;
            do {
                lineWidth = font.substringWidth(text, start, end - start);
                end++;
            } while (lineWidth <= maxWidth && end <= len);
            if (lineWidth > maxWidth) {
                end--;
            }
            results[index] = text.substring(start, end - 1);
            start = end - 1;
            index++;
        }

        // The result is copied into an array of exactly index lines.
        if (index < results.length) {
            String[] resize = new String[index];
            for (int i1 = 0; i1 < index; i1++) {
                resize[i1] = results[i1];
            }
            return resize;
        } else {
            return results;
        }
    }

    /**
     * Reads keys only after the panel's slide has stopped. Keys 1 and 2 change entries as in
     * handleInput. Key 16 submits the cursor's entry as the answer.
     */
    private void handleDialogInput() {
        if (messageBox.visible) {
            return;
        }
        int key;
        if ((key = canvas.canvas.pollInput()) == 1) {
            dialogValue = messageBox.cursor;
            dialogPending = true;
            messageBox.prevEntry();
            subState = 1;
            messageBox.active = false;
            if (buttonLeft != null) {
                removeSprite(buttonLeft.index);
                buttonLeft = null;
            }
            if (buttonRight != null) {
                removeSprite(buttonRight.index);
                buttonRight = null;
            }
            if (buttonTop != null) {
                removeSprite(buttonTop.index);
                buttonTop = null;
            }
            if (buttonBottom != null) {
                removeSprite(buttonBottom.index);
                buttonBottom = null;
            }
            canvas.canvas.clearInput();
        }
        if (key == 2) {
            dialogValue = messageBox.cursor;
            messageBox.nextEntry();
            dialogPending = true;
            subState = 1;
            messageBox.active = true;
            if (buttonLeft != null) {
                removeSprite(buttonLeft.index);
                buttonLeft = null;
            }
            if (buttonRight != null) {
                removeSprite(buttonRight.index);
                buttonRight = null;
            }
            if (buttonTop != null) {
                removeSprite(buttonTop.index);
                buttonTop = null;
            }
            if (buttonBottom != null) {
                removeSprite(buttonBottom.index);
                buttonBottom = null;
            }
            canvas.canvas.clearInput();
        }
        // A correct answer adds one to bounceCount, capped at 99, plays the kind 12 sprite with
        // transform 2, locks the entry and runs feedback cell 24. A wrong one subtracts one and
        // runs cell 25; reaching 0 switches to screen 8 and plays sound 1. Either way the scene
        // later resumes at successCell or failCell.
        if (key == 16) {
            pendingReturn = true;
            if (messageBox.cursor == expectedValue) {
                if (++PlayerCharacter.bounceCount >= 99) {
                    PlayerCharacter.bounceCount = 99;
                }
                Sprite sprite = init(12, -1);
                sprite.posX = canvas.canvas.cameraX + (104 << 10);
                sprite.posY = canvas.canvas.cameraY + (104 << 10);
                sprite.setTransform(2);
                sprite.looping = false;
                resumeGroup = stageGroup;
                resumeCell = successCell;
                setStage(0, 24, 0);
                messageBox.lock(expectedValue);
            } else {
                resumeGroup = stageGroup;
                resumeCell = failCell;
                setStage(0, 25, 0);
                if (--PlayerCharacter.bounceCount <= 0) {
                    PlayerCharacter.bounceCount = 0;
                    canvas.screen = 8;
                    MenuScreen.sound.stopAll(false);
                    MenuScreen.sound.playSound(1, 1);
                }
                Sprite sprite = init(12, -1);
                sprite.posX = canvas.canvas.cameraX + (104 << 10);
                sprite.posY = canvas.canvas.cameraY + (104 << 10);
                sprite.setTransform(1);
                sprite.looping = false;
            }
            // Restarts the scene at stage 0 of the feedback cell and removes the panel buttons.
            textIndex = 0;
            stage = 0;
            dialogShown = false;
            if (buttonLeft != null) {
                removeSprite(buttonLeft.index);
                buttonLeft = null;
            }
            if (buttonRight != null) {
                removeSprite(buttonRight.index);
                buttonRight = null;
            }
            if (buttonTop != null) {
                removeSprite(buttonTop.index);
                buttonTop = null;
            }
            if (buttonBottom != null) {
                removeSprite(buttonBottom.index);
                buttonBottom = null;
            }
            messageBox.active = false;
            waiting = false;
            canvas.canvas.clearInput();
        }
    }

    private boolean hasSaved;
    public boolean attackMode;

    /**
     * Creates four kind 53 looping sprites. The left and right ones sit 4 pixels below the panel
     * at the two screen edges. While waiting, only the left one is positioned. The top and bottom
     * ones sit at x 3 and x 205, halfway down the panel, with mirrored transforms.
     */
    public final void startButtons() {
        buttonLeft = init(53, -1);
        buttonRight = init(53, -1);
        buttonTop = init(53, -1);
        buttonBottom = init(53, -1);

        if (waiting) {
            buttonLeft.posX = canvas.canvas.cameraX;
            buttonLeft.posY = canvas.canvas.cameraY + ((messageBox.originY + messageBox.panelHeight + 4) << 10);
            buttonLeft.setTransform(7);
        } else {
            buttonLeft.posX = canvas.canvas.cameraX;
            buttonLeft.posY = canvas.canvas.cameraY + ((messageBox.originY + messageBox.panelHeight + 4) << 10);
            buttonLeft.setTransform(7);
            buttonRight.posX = canvas.canvas.cameraX + (208 << 10);
            buttonRight.posY = canvas.canvas.cameraY + ((messageBox.originY + messageBox.panelHeight + 4) << 10);
            buttonRight.setTransform(6);
        }

        buttonTop.setTransform(0x80000008);
        buttonTop.posX = canvas.canvas.cameraX + (3 << 10);
        buttonTop.posY = canvas.canvas.cameraY + ((messageBox.originY + (messageBox.panelHeight + 4) / 2) << 10);

        buttonBottom.setTransform(8);
        buttonBottom.posX = canvas.canvas.cameraX + ((208 - 3) << 10);
        buttonBottom.posY = canvas.canvas.cameraY + ((messageBox.originY + (messageBox.panelHeight + 4) / 2) << 10);

        buttonLeft.looping = true;
        buttonRight.looping = true;
        buttonTop.looping = true;
        buttonBottom.looping = true;
        swapFlip = true;
    }

    /**
     * Static so that handleInput, drawPanel and handleDialogInput can remove them. Each removal
     * also nulls the field, so later checks skip it.
     */
    static Sprite buttonLeft;
    static Sprite buttonRight;
    static Sprite buttonTop;
    static Sprite buttonBottom;
    Sprite choiceSprite;
    public boolean swapFlip;
    private boolean pendingSwitch;

    /**
     * Creates the two banner arrows only if the left one is not already live. Both start 21 pixels
     * above the camera's top, and bannerUp makes drawBanner bring them down.
     */
    public final void startArrows() {
        if (arrowLeft != null && sprites[arrowLeft.index] != null) {
            return;
        }
        arrowLeft = init(53, -1);
        arrowLeft.setTransform(4);
        arrowLeft.posX = canvas.canvas.cameraX + (1 << 10);
        arrowLeft.posY = canvas.canvas.cameraY + (-21 << 10);
        arrowLeft.looping = true;

        arrowRight = init(53, -1);
        arrowRight.setTransform(5);
        arrowRight.posX = canvas.canvas.cameraX + (207 << 10);
        arrowRight.posY = canvas.canvas.cameraY + (-21 << 10);
        arrowRight.looping = true;
        bannerOffset = 20;
        bannerUp = true;
    }

    static Sprite arrowLeft;
    static Sprite arrowRight;
    private int bannerOffset;
    public boolean dialogShown;
    public int dialogValue;
    public boolean dialogPending;
    private boolean bannerUp;
    private boolean bannerActive;

    /**
     * While bannerUp is set, bannerOffset falls 5 per frame from 20 to -1 and stays there,
     * bringing the arrows down into view. Otherwise it rises 5 per frame. For example, from -1 it
     * reads 4, 9, 14, 19, then 24 clamped to 20, at which point the banner stops and bannerActive
     * clears. Arrows are drawn only for TYPE_A chapters.
     */
    public final void drawBanner(Graphics graphics) {
        if (arrowLeft != null && sprites[arrowLeft.index] != null) {
            int viewX = canvas.canvas.cameraX >> 10;
            int viewY = canvas.canvas.cameraY >> 10;
            if (bannerUp) {
                bannerOffset -= 5;
                if (bannerOffset < 0) {
                    bannerOffset = -1;
                }
            } else {
                bannerOffset += 5;
                if (bannerOffset > 20) {
                    bannerOffset = 20;
                    bannerUp = true;
                    bannerActive = false;
                }
            }
            arrowLeft.posX = canvas.canvas.cameraX + (1 << 10);
            arrowRight.posX = canvas.canvas.cameraX + (207 << 10);
            arrowLeft.posY = canvas.canvas.cameraY - (bannerOffset << 10);
            arrowRight.posY = canvas.canvas.cameraY - (bannerOffset << 10);
            if (chapterType == com.obvilio.puzzle.PuzzleChapter.TYPE_A) {
                arrowLeft.draw(graphics, viewX, viewY);
                arrowRight.draw(graphics, viewX, viewY);
            }
        }

    }

    /**
     * Only level 0 plays the intro. Stage 0 points the script at cell 1 of group 0. Stage 1 draws
     * black, poster image 5 and the scene each frame. Other levels go straight to state 1 and
     * release the poster image.
     */
    private void drawIntro(Graphics graphics)
            throws IOException {
        if (MenuScreen.level == 0) {
            switch (introStage) {
                case 0:
                    setStage(0, 1, 0);
                    introStage++;
                    break;
                case 1:
                    graphics.setClip(0, 0, 208, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 208, 208);
                    if (com.obvilio.engine.GameCanvas.posterImages[5] == null) {
                        com.obvilio.engine.GameCanvas.posterImages[5] = com.obvilio.util.ByteReader.loadImage("/res/poster.bin", 5);
                    }
                    graphics.drawImage(com.obvilio.engine.GameCanvas.posterImages[5], 104, 10, 17);
                    drawScene(graphics);
                    break;
            }
        } else {
            state = 1;
            if (com.obvilio.engine.GameCanvas.posterImages[5] != null) {
                com.obvilio.engine.GameCanvas.posterImages[5] = null;
            }
        }
        // Drawn last so that kind 12 sprites showing a frame other than 0 appear over the intro.
        drawOverlays(graphics);
    }

    private int introStage;

    private void drawOverlays(Graphics graphics) {
        com.obvilio.engine.GameCanvas canvas = this.canvas.getCanvas();
        int viewX = canvas.cameraX >> 10;
        int viewY = canvas.cameraY >> 10;
        for (int i = 0; i < drawCount; i++)
            if (drawList[i].kind == 12 && drawList[i].frameId != 0)
                drawList[i].draw(graphics, viewX, viewY);

    }

    /**
     * Resets the level. Every pooled sprite is made inactive, all released and triggered marks are
     * cleared, and both sprite arrays are emptied. The listed starting sprites are spawned and
     * sprites[0] becomes the focus. Then the camera and map are placed, and the sprites of the
     * camera's cell are spawned. Level 0 also locks every panel entry.
     */
    public final void loadCell() {
        for (int i = 0; i < spritePools.length; i++) {
            for (int j = 0; spritePools[i] != null && j < spritePools[i].length; j++) {
                spritePools[i][j].active = false;
            }
        }

        for (int i = 0; i < spriteReleased.length; i++) {
            spriteReleased[i] = false;
        }

        for (int i = 0; i < spriteLoaded.length; i++) {
            spriteLoaded[i] = false;
        }

        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }

        for (int i = 0; i < drawList.length; i++) {
            drawList[i] = null;
        }

        for (int i = 0; i < idTable.length; i++) {
            init(-1, idTable[i]);
        }

        setFocus(sprites[0]);
        com.obvilio.engine.GameCanvas gamecanvas;
        (gamecanvas = canvas.getCanvas()).follow(sprites[0], getMapWidth(), getMapHeight());
        int i = gamecanvas.cameraX >> 10;
        int j = gamecanvas.cameraY >> 10;
        tileMap.moveTo(i, j);
        tileMap.resetCache();
        // Cells are numbered row by row. For example, a 416-pixel-wide map with 104-pixel cells
        // has 4 per row, so a camera at (210, 120) is in cell 1*4+2 = 6.
        int index = j / cellHeight * (tileMap.getPixelWidth() / cellWidth) + i / cellWidth;
        for (int k = 0; cellSpriteIds[index] != null && k < cellSpriteIds[index].length; k++) {
            init(-1, cellSpriteIds[index][k]);
        }

        currentCell = index;
        canvas.canvas.followLocked = false;
        if (MenuScreen.level != 0) {
            com.obvilio.engine.TileMap.startScrolling(false);
        }
        if (MenuScreen.level > 0) {
            state = 1;
        } else {
            state = 0;
            int length = PuzzleMenu.unlocked.length;
            for (int i1 = 0; i1 < length; i1++) {
                PuzzleMenu.unlocked[i1] = false;
            }
        }
    }

    private int cellCount;

    /**
     * Moves the tile map with the camera every call. Sprite lists are compared only when the
     * camera enters another cell.
     */
    public final void updateCell() {
        com.obvilio.engine.GameCanvas canvas = this.canvas.getCanvas();
        int viewX = canvas.cameraX >> 10;
        int viewY = canvas.cameraY >> 10;
        tileMap.moveTo(viewX, viewY);
        int hIndex = viewY / cellHeight * (tileMap.getPixelWidth() / cellWidth) + viewX / cellWidth;
        if (hIndex == currentCell) {
            return;
        }
        // Ids only in the old cell have their sprite's activate called, ids in both are left
        // alone, and ids only in the new cell are queued and spawned. For example, old {2, 5, 9}
        // and new {5, 7} activate 2 and 9 and spawn 7. No more than 40 ids can be queued.
        int h = 0;
        int n = 0;
        int add = 0;
        // both id lists are sorted; compare them to find sprites leaving and entering
        for (; cellSpriteIds[currentCell] != null && cellSpriteIds[hIndex] != null && h < cellSpriteIds[currentCell].length && n < cellSpriteIds[hIndex].length; ) {
            byte spriteId = cellSpriteIds[currentCell][h];
            byte newSpriteId = cellSpriteIds[hIndex][n];
            if (spriteId < newSpriteId) {
                int index = spriteId;
                if (sprites[index] != null) {
                    sprites[index].activate();
                }
                h++;
            } else if (spriteId > newSpriteId) {
                removeBuffer[add++] = cellSpriteIds[hIndex][n++];
            } else {
                h++;
                n++;
            }
        }

        for (; cellSpriteIds[currentCell] != null && h < cellSpriteIds[currentCell].length; h++) {
            if (sprites[cellSpriteIds[currentCell][h]] != null) {
                sprites[cellSpriteIds[currentCell][h]].activate();
            }
        }

        for (; cellSpriteIds[hIndex] != null && n < cellSpriteIds[hIndex].length; n++) {
            // In this tail, id 0 is not queued. The merge loop above has no such test.
            if (cellSpriteIds[hIndex][n] != 0) {
                removeBuffer[add++] = cellSpriteIds[hIndex][n];
            }
        }

        for (int i1 = 0; i1 < add; i1++) {
            init(-1, removeBuffer[i1]);
        }

        currentCell = hIndex;
    }

    /**
     * Reads the trigger's rectangle from offsets 14, 16, 18 and 20 of its record. Entering the
     * rectangle fires the trigger once. Leaving it lets checkTrigger re-arm certain types.
     * processTrigger runs every frame for types with ongoing work.
     */
    private final void applyTrigger(byte id)
            throws IOException {
        int x = com.obvilio.util.ByteReader.readField(scriptData[id], 14, 2);
        int y = com.obvilio.util.ByteReader.readField(scriptData[id], 16, 2);
        int w = com.obvilio.util.ByteReader.readField(scriptData[id], 18, 2);
        int h = com.obvilio.util.ByteReader.readField(scriptData[id], 20, 2);
        Sprite sprite = getFocus();
        if (sprite.overlaps(x, y, w, h)) {
            if (!spriteLoaded[id]) {
                runTrigger(id);
            }
        } else if (spriteLoaded[id]) {
            checkTrigger(id);
        }
        processTrigger(id);

    }

    /**
     * A negative kind is taken from the sprite's info record. The first inactive sprite in that
     * kind's pool is used. A negative index places it in the first free slot from spriteTypeCount
     * on. Otherwise it goes in slot index, loaded from its info, unless that slot was released.
     * Returns null when the pool is exhausted, no free slot remains or the slot is released.
     */
    public final Sprite init(int kind, int index) {
        Sprite result = null;
        if (kind < 0) {
            kind = spriteInfo[index][0];
        }

        int i;
        for (i = 0; i < spritePools[kind].length && (result = spritePools[kind][i]).active; i++) {
        }

        if (i < spritePools[kind].length) {
            if (index < 0) {
                for (int j = spriteTypeCount; j < sprites.length; j++) {
                    if (sprites[j] == null) {
                        sprites[j] = result.attach(this, j);
                        sprites[j].reset();
                        return result;
                    }
                }
                return null;
            } else if (!spriteReleased[index]) {
                sprites[index] = result.attach(this, index);
                sprites[index].load(spriteInfo[index]);
                return result;
            }
        }
        return null;
    }

    /**
     * Empties the slot without marking it released, so the sprite can be spawned again when its
     * cell is entered.
     */
    public final void disposeSprite(int index) {
        if (sprites[index] == null) {
            return;
        } else {
            sprites[index].active = false;
            sprites[index] = null;
            return;
        }
    }

    /**
     * Also marks the slot released unless the sprite is out of the level, which keeps init from
     * respawning it until loadCell clears the marks.
     */
    public final void removeSprite(int index) {
        if (sprites[index] == null) {
            return;
        }
        sprites[index].active = false;
        if (!sprites[index].isOutOfLevel()) {
            spriteReleased[index] = true;
        }
        sprites[index] = null;
        return;
    }

    private int guardId;
    private int guardGroup;
    private boolean guardPassed;
    /**
     * Indices of panel entries that must all be unlocked for each guard group read by
     * triggerCheck. Group 1, for example, needs only entry 30.
     */
    private int guardGroups[][] = {
            {
                    13, 14, 15, 18
            }, {
            30
    }, {
            43, 44
    }, {
            48, 49, 50, 68
    }, {
            51, 52, 53, 54, 55, 56, 57, 58, 59, 77
    }
    };

    /**
     * Runs when the focus leaves a fired trigger's rectangle. Types 0 and 2 re-arm and set state
     * 1. Type 3 re-arms. Type 5 re-arms only while its guard sprite exists, and type 6 only if its
     * group check has not passed. Other types stay fired.
     */
    public final void checkTrigger(int index) {
        int type = com.obvilio.util.ByteReader.readField(scriptData[index], 0, 1);
        switch (type) {
            case 1:
            default:
                return;

            case 0:
            case 2:
                spriteLoaded[index] = false;
                state = 1;
                return;

            case 3:
                spriteLoaded[index] = false;
                return;

            case 5:
                if (sprites[guardId] == null) {
                    return;
                }
                spriteLoaded[index] = false;
                return;

            case 6:
                if (!guardPassed) {
                    spriteLoaded[index] = false;
                }
                break;
        }
    }

    /**
     * Marks the trigger fired before dispatching, so applyTrigger does not run it again while the
     * focus stays inside.
     */
    public final void runTrigger(int index)
            throws IOException {
        int type = com.obvilio.util.ByteReader.readField(scriptData[index], 0, 1);
        spriteLoaded[index] = true;
        switch (type) {
            case 1:
                triggerMove(index);
                break;

            case 3:
                triggerSetup(index);
                break;

            case 5:
                triggerFlag(index);
                break;

            case 6:
                triggerCheck(index);
                break;

            case 8:
                triggerReset(index);
                break;

            case 9:
                triggerMark(index);
                break;

            case 2:
                triggerStatus(index);
                break;

            case 4:
                triggerClear(index);
                break;

            case 0:
                triggerScene(index);
                break;

            default:
                break;
        }
    }

    /**
     * Stops the player, puts it in state 9 and starts the scene whose group, cell and step are in
     * bytes 22 to 24.
     */
    private void triggerScene(int index) {
        player = (PlayerCharacter) getFocus();
        player.stopMoving();
        player.state = 9;
        stageGroup = scriptData[index][22];
        stageCell = scriptData[index][23];
        textIndex = scriptData[index][24];
        pendingSwitch = true;
        state = 6;
    }

    /**
     * A positive byte 22 moves the camera to that many 16-pixel columns. For example, 5 gives x
     * 80, stored as 81920. The map is placed before the scene in bytes 23 to 25 starts.
     */
    private void triggerMove(int index) {
        PlayerCharacter character = (PlayerCharacter) getFocus();
        character.stopMoving();
        triggerFlags[index] = true;
        byte indent;
        if ((indent = scriptData[index][22]) > 0) {
            canvas.canvas.cameraX = indent * 16 << 10;
            int cx = canvas.canvas.cameraX >> 10;
            int cy = canvas.canvas.cameraY >> 10;
            tileMap.setPosition(cx, cy);
        }
        stageGroup = scriptData[index][23];
        stageCell = scriptData[index][24];
        textIndex = scriptData[index][25];
        pendingSwitch = true;
        attackMode = false;
        state = 6;
    }

    /**
     * Clears pendingSwitch and marks the last effect sprite's animation as ended.
     */
    public final void endScene(Sprite sprite) {
        pendingSwitch = false;
        Sprite.lastEffect.animEnded = true;
    }

    /**
     * Byte 22 becomes the return screen. If byte 23 is below 20 and that entry is still locked,
     * the scene in bytes 24 to 26 plays. Otherwise the menu moves to screen 17.
     */
    private void triggerStatus(int index) {
        canvas.returnScreen = scriptData[index][22];
        byte value;
        if ((value = scriptData[index][23]) < 20 && !PuzzleMenu.unlocked[value]) {
            player = (PlayerCharacter) getFocus();
            player.stopMoving();
            player.state = 9;
            stageGroup = scriptData[index][24];
            stageCell = scriptData[index][25];
            textIndex = scriptData[index][26];
            pendingSwitch = true;
            state = 6;
            return;
        } else {
            canvas.screen = 17;
            MenuScreen.progress = 0;
            return;
        }
    }

    /**
     * Records a spawn from bytes 22 to 24, stops the player, loads chapter 2 of book 11 as the
     * option list, and opens the choice list in state 8.
     */
    private void triggerSetup(int index)
            throws IOException {
        byte a = scriptData[index][22];
        byte b = scriptData[index][23];
        byte c = scriptData[index][24];
        PlayerCharacter character = (PlayerCharacter) getFocus();
        character.state = 5;
        character.velX = 0;
        character.velY = 0;
        character.setSpawn(a, b, c);
        loadChapter(11, 2, 0);
        state = 8;
    }

    /**
     * Stores the guard sprite id for processWait and arms the trigger.
     */
    private void triggerFlag(int index) {
        guardId = scriptData[index][22];
        triggerFlags[index] = true;
    }

    /**
     * Scans the guard group and stops at the first locked entry. Only if every entry is unlocked
     * does the scene in bytes 23 to 25 start and guardPassed get set.
     */
    private void triggerCheck(int index) {
        guardPassed = false;
        guardGroup = scriptData[index][22];
        int i;
        for (i = 0; i < guardGroups[guardGroup].length && PuzzleMenu.unlocked[guardGroups[guardGroup][i]]; i++) {
        }
        if (i >= guardGroups[guardGroup].length) {
            stageGroup = scriptData[index][23];
            stageCell = scriptData[index][24];
            textIndex = scriptData[index][25];
            pendingSwitch = true;
            state = 6;
            guardPassed = true;
            player = (PlayerCharacter) getFocus();
            player.stopMoving();
        }
    }

    private int guardStage;

    /**
     * Restarts processAnim's sequence and arms it.
     */
    private void triggerReset(int index) {
        guardStage = 0;
        triggerFlags[index] = true;
    }

    private void triggerMark(int index) {
        triggerFlags[index] = true;
    }

    private int counterStage;

    /**
     * Restarts processCount's sequence and arms it.
     */
    private void triggerClear(int index) {
        counterStage = 0;
        triggerFlags[index] = true;
    }

    /**
     * Runs every frame for the cell's triggers. Only types 4, 5 and 8 have per-frame work, and
     * each does nothing until runTrigger arms it.
     */
    private void processTrigger(int index) {
        int type;
        switch (type = com.obvilio.util.ByteReader.readField(scriptData[index], 0, 1)) {
            case 5:
                processWait(index);
                return;

            case 4:
                processCount(index);
                break;

            case 8:
                processAnim(index);
                return;
        }
    }

    /**
     * Waits on the spawner in byte 22. With timer 0 it needs soundOn, and with timer 1 it needs
     * entry speedY unlocked; other timers fire at once. Firing applies transform speedX and
     * disarms the trigger.
     */
    private void processWait(int index) {
        if (!triggerFlags[index]) {
            return;
        }
        guardId = scriptData[index][22];
        if (sprites[guardId] == null) {
            return;
        }
        Spawner sprite = (Spawner) sprites[guardId];
        switch (sprite.timer) {
            case 0:
                if (!soundOn) {
                    return;
                }
                break;

            case 1:
                if (!PuzzleMenu.unlocked[sprite.speedY]) {
                    return;
                }
                break;
        }
        sprite.setTransform(sprite.speedX);
        triggerFlags[index] = false;
    }

    private int guardSprite;

    /**
     * Stage 0 starts the scene in bytes 23 to 25. Stage 1 waits for the player to reach state 8,
     * which script action 4 sets. Stage 2 waits for state 0, then sets the goal sprite in byte 22
     * to state 4 and disarms.
     */
    private void processAnim(int index) {
        GoalSprite sprite;
        if (!triggerFlags[index]) {
            return;
        }
        PlayerCharacter character = (PlayerCharacter) getFocus();
        switch (guardStage) {
            case 0:
                guardSprite = scriptData[index][22];
                stageGroup = scriptData[index][23];
                stageCell = scriptData[index][24];
                textIndex = scriptData[index][25];
                state = 6;
                character.stopMoving();
                guardStage++;
                return;

            case 1:
                if (character.state == 8) {
                    guardStage++;
                    return;
                }
                break;

            case 2:
                if (character.state == 0) {
                    (sprite = (GoalSprite) sprites[guardSprite]).state = 4;
                    triggerFlags[index] = false;
                }
                break;
        }
    }

    /**
     * Stage 0 reads a tick count and a multiplier and sets attackMode. Stage 1 counts down and
     * then gives the focus a vertical speed of multiplier times runSpeed with transform 3. A count
     * of 3 fires on the third frame of stage 1.
     */
    private void processCount(int index) {
        if (!triggerFlags[index]) {
            return;
        }
        switch (counterStage) {
            case 0:
                waitTicks = scriptData[index][22];
                waitValue = scriptData[index][23];
                attackMode = true;
                counterStage++;
                return;

            case 1:
                if (--waitTicks <= 0) {
                    focus.velY = waitValue * PlayerCharacter.runSpeed;
                    focus.setTransform(3);
                    counterStage++;
                }
                break;
        }
    }

    private int waitTicks;
    private int waitValue;
    public boolean waiting;

    /**
     * Selection sort on the first count entries. It is quadratic and not stable, so sprites that
     * compare equal may swap order between frames.
     */
    private final void sortSprites(Sprite sprites[], int count) {
        for (int i = 0; i < count - 1; i++) {
            int j = i;
            for (int k = i + 1; k < count; k++) {
                if (isBefore(sprites[k], sprites[j])) {
                    j = k;
                }
            }

            if (i != j) {
                Sprite temp = sprites[i];
                sprites[i] = sprites[j];
                sprites[j] = temp;
            }
        }

    }

    /**
     * A null on either side compares as not before, so nulls are never moved ahead.
     */
    private boolean isBefore(Sprite a, Sprite b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.getDamage() < b.getDamage()) {
            return true;
        }
        if (a.getDamage() > b.getDamage()) {
            return false;
        }
        if (a.posY < b.posY) {
            return true;
        }
        return false;
    }

    /**
     * Frees the map and the level tables, but keeps the pools of kinds whose animation has lock
     * state 1 so later scenes can reuse them.
     */
    public final void releaseEngine() {
        tileMap.release();
        tileMap = null;
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = null;
        }
        sprites = null;
        for (int i = 0; i < drawList.length; i++) {
            drawList[i] = null;
        }
        drawList = null;
        for (int i = 0; i < spritePools.length; i++) {
            if (!com.obvilio.engine.SpriteAnimation.hasLockState(i, 1) && spritePools[i] != null) {
                for (int j = 0; j < spritePools[i].length; j++) {
                    spritePools[i][j] = null;
                }

                spritePools[i] = null;
            }
        }

        for (int i = 0; i < cellSprites.length; i++) {
            cellSprites[i] = null;
        }

        cellSprites = null;
        for (int i = 0; i < cellSpriteIds.length; i++) {
            cellSpriteIds[i] = null;
        }
        cellSpriteIds = null;
        for (int i = 0; i < spriteInfo.length; i++) {
            spriteInfo[i] = null;
        }
        spriteInfo = null;
        for (int i = 0; i < scriptData.length; i++) {
            scriptData[i] = null;
        }

        scriptData = null;
        spriteLoaded = null;
        spriteReleased = null;
        idTable = null;
        System.gc();
    }

    /**
     * Static puzzle script of the current chapter, shared with loadStep's text and ops lookups.
     */
    public static com.obvilio.puzzle.PuzzleScript script;
    public int scriptLength;
    private int jumpTarget;
    private int jumpFrame;
    private boolean hasJump;
    private int bubbleSprite;
    private int resumeGroup;
    private int resumeCell;
    private boolean pendingReturn;
    private boolean advanceGroup;
    private boolean slideRequested;
    private int effectStage;
    private int effectTimer;
    private boolean effectActive;
    private boolean effectDone;
    private boolean clearScreen;
    private int actionKind;
    private boolean hasAction;
    private boolean showSpeaker;
    private boolean pendingUnlock;
    private int revealX;
    private boolean textRevealed;
    private int focusLine = -1;
    private int lastLine;
    private boolean promptPending;
    private boolean blackout;
    private int dialogX;
    private int dialogY;
    private int dialogW;
    private int dialogH;
    private int fontHeight;
    private int bodyX;
    private int bodyY;
    private int slideStage;

    /**
     * The first caller fixes the pool size for a kind. Later calls for the same kind return
     * without change.
     */
    private static void loadSpriteSet(int kind, int count) {
        if (spritePools[kind] != null) {
            return;
        } else {
            spritePools[kind] = new Sprite[count];
            for (int i = 0; i < count; i++) {
                spritePools[kind][i] = Sprite.create(kind, com.obvilio.engine.SpriteAnimation.get(kind));
            }

            return;
        }
    }

    /**
     * Static puzzle data shared by loadScene, loadChapter, loadDialog and releaseResources.
     * loadedGroup tells them which group the book holds.
     */
    public static com.obvilio.puzzle.PuzzleBook book;
    public static Vector chapters = new Vector(100);
    public static com.obvilio.puzzle.PuzzleChapter chapter;
    public static int chapterType;
    public static Vector steps = new Vector(100);
    public static com.obvilio.puzzle.PuzzleStep step;
    private int textColor = 8891;
    private int textShadowColor = 8191743;
    private int stageGroup = 0;
    private int stageCell = 0;
    private int loadedGroup = 0;
    private int altTextColor = 13172892;
    private int altShadowColor = 16767222;
    private int speakerColor = 33317;
    private int speakerShadow = 11272113;
    private int expectedValue;
    private static int choices[];
    private int successCell;
    private int failCell;
    private int branchA;
    private int branchB;
    private int branchC;
    private int branchD;
    private int branchE;
    private int branchF;
    private int branchG;
    private int savedCell;
    private int savedFrame;
    private int activeTextColor;
    private int activeShadowColor;
    private int stage;
    private int speakerSprite;
    private String speakerName;
    /**
     * Sprite ids for speaker types in the same order as speakerNames and flagIndices.
     */
    private static int speakerIds[] = {
            37, 38, 39, 40, 41, 42, 43, 44, 45
    };
    private static String speakerNames[] = {
            "\u6ce2\u6d1b", "\u514b\u91cc\u65af\u8482", "\u7c73\u6b47\u5c14", "\u96f7\u7279\u5148\u751f", "\u666e\u62c9\u7c73", "\u79d1\u5a01\u5c14", "\u9732\u5a1c", "\u82cd\u6728\u6df1\u8863\u5948", "\u9ed1\u5f71"
    };
    private static String unknownName = "\u964c\u751f\u4eba";

    /**
     * Panel entry that must be unlocked before each speaker's real name shows. -1 means the name
     * always shows.
     */
    private static int flagIndices[] = {
            0, 18, 5, 8, 20, 15, 14, 41, -1
    };

    /**
     * Performs one loading step per call, as given by groupIndex, and returns true after step 12.
     * type picks the resource index opened in step 1. The stream stays open through steps 2 to 6,
     * so the steps must run in order.
     */
    public static final boolean loadStage(MenuScreen canvas, int type, int groupIndex)
            throws IOException, InterruptedException {
        switch (groupIndex) {
            case 0:
                instance = new GameScene();
                instance.tileMap = new com.obvilio.engine.TileMap(208, 208);
                instance.canvas = canvas;
                break;

            case 1: {
                byte byte2 = 0;
                // The stream starts with the cell width and height as shorts, then the format
                // byte.
                inputStream = com.obvilio.util.ByteReader.openResource("/res/s.bin", type);
                instance.cellWidth = com.obvilio.util.ByteReader.readShort(inputStream);
                instance.cellHeight = com.obvilio.util.ByteReader.readShort(inputStream);
                int format;
                // This is the format byte. When it is 2, two extra bytes follow and the second
                // becomes byte2; otherwise byte2 stays 0. The format byte is also passed to
                // tileMap.load.
                if ((format = inputStream.read()) == 2) {
                    com.obvilio.util.ByteReader.readByte(inputStream);
                    byte2 = com.obvilio.util.ByteReader.readByte(inputStream);
                }
                com.obvilio.util.ByteReader.readByte(inputStream);
                byte mapId = com.obvilio.util.ByteReader.readByte(inputStream);
                instance.tileMap.load(mapId, byte2, format);
                break;
            }

            case 2:
                // Each sprite kind entry stores its kind and a pool size that is the sum of the
                // next two bytes.
                spriteIdCount = inputStream.read();
                for (int i = 0; i < spriteIdCount; i++) {
                    spriteTable[i][0] = com.obvilio.util.ByteReader.readByte(inputStream);
                    byte byte6 = com.obvilio.util.ByteReader.readByte(inputStream);
                    spriteTable[i][1] = com.obvilio.util.ByteReader.readByte(inputStream) + byte6;
                }

                break;

            // Each trigger record is its length byte plus 22, so a byte of 3 gives 25 bytes. Type
            // sits at the start, the rectangle at 14 to 21 and arguments from 22.
            case 3:
                byte triggerCount;
                scriptData = new byte[triggerCount = com.obvilio.util.ByteReader.readByte(inputStream)][];
                spriteLoaded = new boolean[triggerCount];
                triggerFlags = new boolean[triggerCount];
                for (int j = 0; j < triggerCount; j++) {
                    int length = com.obvilio.util.ByteReader.readByte(inputStream);
                    length += 22;
                    scriptData[j] = new byte[length];
                    new java.io.DataInputStream(inputStream).readFully(scriptData[j]);
                }
                break;

            // Slots beyond spriteTypeCount, 20 of them, hold sprites spawned with a negative
            // index. For example, 30 level sprites give arrays of 50.
            case 4:
                spriteTypeCount = inputStream.read();
                sprites = new Sprite[spriteTypeCount + 20];
                drawList = new Sprite[spriteTypeCount + 20];
                spriteInfo = new byte[spriteTypeCount][];
                spriteReleased = new boolean[spriteTypeCount];
                for (int j = 0; j < spriteTypeCount; j++) {
                    int infoLength = com.obvilio.util.ByteReader.readByte(inputStream);
                    infoLength += 7;
                    spriteInfo[j] = new byte[infoLength];
                    new java.io.DataInputStream(inputStream).readFully(spriteInfo[j]);
                }
                break;

            case 5:
                // The cell count is rows times columns. Cell sprite lists follow, one per cell,
                // where a length of 0 leaves that cell's list null.
                instance.cellCount = instance.tileMap.getPixelHeight() / instance.cellHeight * (instance.tileMap.getPixelWidth() / instance.cellWidth);
                cellSprites = new byte[instance.cellCount][];
                int cellIdx = 0;
                while (cellIdx < instance.cellCount) {
                    byte cellLen;
                    if ((cellLen = com.obvilio.util.ByteReader.readByte(inputStream)) > 0) {
                        cellSprites[cellIdx] = new byte[cellLen];
                        new java.io.DataInputStream(inputStream).readFully(cellSprites[cellIdx]);
                    }
                    cellIdx++;
                }
                break;

            case 6:
                // The starting sprite ids, then each cell's sorted id list. These are the last
                // parts of the resource, so the stream is closed here.
                idTableLength = com.obvilio.util.ByteReader.readByte(inputStream);
                idTable = new byte[idTableLength];
                new java.io.DataInputStream(inputStream).readFully(idTable);
                cellSpriteIds = new byte[instance.cellCount][];
                int idIdx = 0;
                while (idIdx < instance.cellCount) {
                    int idLen;
                    if ((idLen = inputStream.read()) > 0) {
                        cellSpriteIds[idIdx] = new byte[idLen];
                        new java.io.DataInputStream(inputStream).readFully(cellSpriteIds[idIdx]);
                    }
                    idIdx++;
                }
                inputStream.close();
                break;

            case 7:
                // Steps 7 to 12 each load up to ten sprite kinds from spriteTable and build their
                // pools. Step 12 covers rows 50 to 55 because the table has 56 rows.
                for (int k = 0; k < 10; k++) {
                    if (k < spriteIdCount) {
                        com.obvilio.engine.SpriteAnimation.load(spriteTable[k][0], 2);
                        loadSpriteSet(spriteTable[k][0], spriteTable[k][1]);
                    }
                }
                break;

            case 8:
                for (int l = 10; l < 20; l++) {
                    if (l < spriteIdCount) {
                        com.obvilio.engine.SpriteAnimation.load(spriteTable[l][0], 2);
                        loadSpriteSet(spriteTable[l][0], spriteTable[l][1]);
                    }
                }
                break;

            case 9:
                for (int i1 = 20; i1 < 30; i1++) {
                    if (i1 < spriteIdCount) {
                        com.obvilio.engine.SpriteAnimation.load(spriteTable[i1][0], 2);
                        loadSpriteSet(spriteTable[i1][0], spriteTable[i1][1]);
                    }
                }
                break;

            case 10:
                for (int j1 = 30; j1 < 40; j1++) {
                    if (j1 < spriteIdCount) {
                        com.obvilio.engine.SpriteAnimation.load(spriteTable[j1][0], 2);
                        loadSpriteSet(spriteTable[j1][0], spriteTable[j1][1]);
                    }
                }
                break;

            case 11:
                for (int k1 = 40; k1 < 50; k1++) {
                    if (k1 < spriteIdCount) {
                        com.obvilio.engine.SpriteAnimation.load(spriteTable[k1][0], 2);
                        loadSpriteSet(spriteTable[k1][0], spriteTable[k1][1]);
                    }
                }
                break;

            case 12:
                for (int l1 = 50; l1 < 56; l1++) {
                    if (l1 < spriteIdCount) {
                        com.obvilio.engine.SpriteAnimation.load(spriteTable[l1][0], 2);
                        loadSpriteSet(spriteTable[l1][0], spriteTable[l1][1]);
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Indexed by sprite kind, 56 kinds. A null entry means the kind has no pool yet.
     */
    private static Sprite spritePools[][] = new Sprite[56][];
    private static int spriteTable[][] = new int[56][2];
    private static int idTableLength;
    private static byte idTable[];
    private static byte cellSprites[][];
    private static byte cellSpriteIds[][];
    /**
     * Scratch list of ids for updateCell to spawn. It holds up to 40.
     */
    private static byte removeBuffer[] = new byte[40];
    private int currentCell;
    private int cellHeight;
    private int cellWidth;
    private static int spriteIdCount = 0;
    public static int spriteTypeCount;
    private static boolean spriteReleased[];
    private static boolean spriteLoaded[];
    private static boolean triggerFlags[];
    /**
     * Slots 0 to spriteTypeCount-1 hold level sprites by id, and the rest hold spawned ones. Any
     * other class can index it, since it is public and static.
     */
    public static Sprite sprites[];
    private static Sprite drawList[];
    private static int drawCount;
    private static byte scriptData[][];
    public static byte spriteInfo[][];
    /**
     * Opened by loadStage step 1 and closed by step 6.
     */
    static InputStream inputStream = null;
    static GameScene instance;
}
