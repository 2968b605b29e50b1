/*
 * Runs branching story dialog scripts. loadDialog reads one script from dialog.bin into parallel
 * per-line arrays. advanceLine applies the rewards and scene change attached to the line being
 * left, then follows that line's next-line link. renderState is called once per frame with the
 * current state number; it both draws and polls keys for that state, and setState, the key
 * handlers and the fade routines change the state the next frame acts on. Money, item counts,
 * experience and title live on seat 0 of MahjongTable, while affinity counters and event
 * completion flags live in the EventScheduler.
 */
package com.obvilio.story;

import com.obvilio.engine.Sprite;
import com.obvilio.engine.SpriteGroup;
import com.obvilio.game.CardBattleScreen;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.MahjongTable;
import com.obvilio.util.ResourceLoader;
import com.obvilio.util.UiDraw;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class StoryDialog {
    /**
     * Absolute script index of the highlighted choice; while choosing it ranges from currentLine
     * to currentLine + optionCount - 1.
     */
    int cursorLine;
    /**
     * Number of consecutive lines, starting at currentLine, offered as choices; set by advanceLine
     * from optionCounts.
     */
    int optionCount;
    
    /**
     * Per-line presence flags: 0 scene state, 1 option count, 2 portrait or location, 3 money, 4
     * item, 5 experience, 6 title, 7 affinity. A field's array entry is read from the stream only
     * when its flag is set, so otherwise it stays 0.
     */
    boolean[][] dialogFlags;
    String[] dialogTexts;
    int[] sceneStates;
    int[] optionCounts;
    int[] portraits;
    int[] moneyRewards;
    int[][] itemRewards;
    int[] expRewards;
    int[] titleRewards;
    /**
     * Two (counter index, delta) pairs per line; an index of -1 skips that pair.
     */
    int[][] affinityChanges;
    /**
     * For speakerIndexes, imageIds and nextIndexes a value of -1 means keep the current speaker,
     * image or line.
     */
    int[] speakerIndexes;
    int[] imageIds;
    int[] nextIndexes;
    public int speaker;
    public int imageId;
    public int state;
    public int prevState;
    int lineCount;
    int currentLine;
    /**
     * Visible row of the choice cursor, 0 to 3, as opposed to cursorLine's absolute index.
     */
    int cursorOffset;
    /**
     * Wrapped line count of each drawn choice, indexed by its position in the option list;
     * drawCursor uses it to space the cursor.
     */
    int[] lineWidths = new int[100];
    String[] itemNames;
    /**
     * Set each frame by drawLineText to drawWrappedText's result; updateTextPage only advances the
     * script when it is true.
     */
    boolean textDone = false;
    int textScroll = 0;
    /**
     * Flips on every page advance; drawPortrait draws at x + 185 when false and at x when true.
     */
    boolean tagHidden = false;
    public EventScheduler playerData;
    public StoryScreen renderer;
    public GameCanvas game;
    /**
     * optionScroll and optionEnd are the first and last option positions drawn; the default 0 to 3
     * shows four choices.
     */
    int optionScroll = 0;
    int optionEnd = 3;
    /**
     * Static, so every instance shares the texts loaded by loadConfigStrings.
     */
    public static String[] configStrings;
    /**
     * An item slot from 63 to 69, or -1 when no slot is selected.
     */
    int selectedItem = -1;
    int textOffset = 0;
    int fontSize = 10;
    /**
     * Thickness of the shade bars drawn by renderShade, stepped by the fade routines.
     */
    int scrollOffset;
    int boxX = 0;
    int boxY = 175;
    int boxWidth = 240;
    int boxHeight = 145;
    int lineHeight = 20;
    boolean itemListOpen = false;
    /**
     * statIndex is the affinity counter chosen by applyStatChange and statOffset the item's slot
     * minus 63; both start at -1.
     */
    int statIndex = -1;
    int statOffset = -1;
    /**
     * Frames spent in state 20, counted by updateIdle.
     */
    int idleTicks = 0;

    /**
     * Reloads event table 0 into the EventScheduler; state 17 calls it before the first script is
     * chosen.
     */
    public final void resetState() {
        this.playerData.loadEvents(0);
    }

    /**
     * Each line record holds a short length and its text, then eight flag bytes, each followed by
     * its field only when positive: a byte for scene state, option count and portrait, an int for
     * money, experience and title, two ints for item id and count, and four ints for affinity. A
     * speaker, an image and a next-index byte end the record. An id of -1 only clears the old
     * script and leaves the state unchanged.
     */
    public final void loadDialog(int dialogId) {
        this.currentLine = -1;
        // Clears the previous arrays and zeroes playerData.itemsOwned before anything new is read.
        this.unloadDialog();
        if (dialogId != -1) {
            this.state = 4;

            InputStream stream = null;
            try {
                stream = ResourceLoader.openResourceStream("/res/dialog.bin", dialogId);
                this.lineCount = ResourceLoader.readByte(stream);
                this.dialogFlags = new boolean[this.lineCount][11];
                this.dialogTexts = new String[this.lineCount];
                this.sceneStates = new int[this.lineCount];
                this.optionCounts = new int[this.lineCount];
                this.portraits = new int[this.lineCount];
                this.moneyRewards = new int[this.lineCount];
                this.itemRewards = new int[this.lineCount][2];
                this.expRewards = new int[this.lineCount];
                this.titleRewards = new int[this.lineCount];
                this.affinityChanges = new int[this.lineCount][4];
                this.speakerIndexes = new int[this.lineCount];
                this.imageIds = new int[this.lineCount];
                this.nextIndexes = new int[this.lineCount];

                for(int line = 0; line < this.lineCount; ++line) {
                    short i;
                    short textLen;
                    textLen = ResourceLoader.readShort(stream);
                    this.dialogTexts[line] = ResourceLoader.readString(stream, textLen);
                    this.dialogFlags[line][0] = ResourceLoader.readByte(stream) > 0;
                    if (this.dialogFlags[line][0]) {
                        this.sceneStates[line] = ResourceLoader.readByte(stream);
                    }

                    this.dialogFlags[line][1] = ResourceLoader.readByte(stream) > 0;
                    if (this.dialogFlags[line][1]) {
                        this.optionCounts[line] = ResourceLoader.readByte(stream);
                    }

                    this.dialogFlags[line][2] = ResourceLoader.readByte(stream) > 0;
                    if (this.dialogFlags[line][2]) {
                        this.portraits[line] = ResourceLoader.readByte(stream);
                    }

                    this.dialogFlags[line][3] = ResourceLoader.readByte(stream) > 0;
                    if (this.dialogFlags[line][3]) {
                        this.moneyRewards[line] = ResourceLoader.readInt(stream);
                    }

                    this.dialogFlags[line][4] = ResourceLoader.readByte(stream) > 0;
                    if (this.dialogFlags[line][4]) {
                        i = 0;
                        this.itemRewards[line][i++] = ResourceLoader.readInt(stream);
                        this.itemRewards[line][i] = ResourceLoader.readInt(stream);
                    }

                    this.dialogFlags[line][5] = ResourceLoader.readByte(stream) > 0;
                    if (this.dialogFlags[line][5]) {
                        this.expRewards[line] = ResourceLoader.readInt(stream);
                    }

                    this.dialogFlags[line][6] = ResourceLoader.readByte(stream) > 0;
                    if (this.dialogFlags[line][6]) {
                        this.titleRewards[line] = ResourceLoader.readInt(stream);
                    }

                    this.dialogFlags[line][7] = ResourceLoader.readByte(stream) > 0;
                    if (this.dialogFlags[line][7]) {
                        i = 0;
                        this.affinityChanges[line][i++] = ResourceLoader.readInt(stream);
                        this.affinityChanges[line][i++] = ResourceLoader.readInt(stream);
                        this.affinityChanges[line][i++] = ResourceLoader.readInt(stream);
                        this.affinityChanges[line][i] = ResourceLoader.readInt(stream);
                    }

                    this.speakerIndexes[line] = ResourceLoader.readByte(stream);
                    this.imageIds[line] = ResourceLoader.readByte(stream);
                    this.nextIndexes[line] = ResourceLoader.readByte(stream);
                }

                stream.close();
            } catch (Exception e) {
                try {
                    stream.close();
                } catch (Exception e2) {
                }
            }

            this.advanceLine();
        }
    }

    /**
     * Besides dropping the script arrays, zeroes playerData.itemsOwned up to the length of seat
     * 0's tileHistory, so itemsOwned must be at least that long; each script's item rewards
     * therefore count up from zero.
     */
    public final void unloadDialog() {
        this.dialogFlags = null;
        this.dialogTexts = null;
        this.sceneStates = null;
        this.optionCounts = null;
        this.portraits = null;
        this.moneyRewards = null;
        this.itemRewards = null;
        this.expRewards = null;
        this.titleRewards = null;
        this.affinityChanges = null;
        this.speakerIndexes = null;
        this.imageIds = null;
        this.nextIndexes = null;
        System.gc();

        for(int slot = 0; slot < this.getItemCounts().length; ++slot) {
            this.playerData.itemsOwned[slot] = 0;
        }
    }

    public final void advanceLine() {
        if (this.currentLine >= 0) {
            // Money is staged in playerData.money and addMoney adds it to seat 0's score, so a
            // negative amount lowers the score.
            if (this.dialogFlags[this.currentLine][3]) {
                this.playerData.money = this.moneyRewards[this.currentLine];
                this.addMoney();
            }

            // The reward is added to playerData.itemsOwned and syncItem then copies that tally
            // over seat 0's slot, so the seat ends up holding the script's tally for that slot.
            if (this.dialogFlags[this.currentLine][4]) {
                this.playerData.itemsOwned[this.itemRewards[this.currentLine][0]] += this.itemRewards[this.currentLine][1];
                this.syncItem(this.itemRewards[this.currentLine][0]);
            }

            if (this.dialogFlags[this.currentLine][5]) {
                this.playerData.pendingCount = this.expRewards[this.currentLine];
                this.addExp();
            }

            if (this.dialogFlags[this.currentLine][6]) {
                this.playerData.titleIndex = this.titleRewards[this.currentLine];
                this.setTitle();
            }

            if (this.dialogFlags[this.currentLine][7]) {
                if (this.affinityChanges[this.currentLine][0] != -1) {
                    this.playerData.counters[this.affinityChanges[this.currentLine][0]] += this.affinityChanges[this.currentLine][1];
                }

                if (this.affinityChanges[this.currentLine][2] != -1) {
                    this.playerData.counters[this.affinityChanges[this.currentLine][2]] += this.affinityChanges[this.currentLine][3];
                }
            }

            // Values below 16 select a renderer menu index in mode 1, while 16 and above are
            // location ids in mode 0. Example: 20 sets locationId 20 and mode 0.
            if (this.dialogFlags[this.currentLine][2]) {
                this.playerData.rendererValue = this.portraits[this.currentLine];
                if (this.playerData.rendererValue < 16) {
                    this.renderer.menuIndex = this.playerData.rendererValue;
                    this.renderer.mode = 1;
                } else {
                    this.renderer.locationId = this.playerData.rendererValue;
                    this.renderer.mode = 0;
                }
            }

            // The state changes before the jump, so a state such as 3 starts with currentLine
            // already on the next line, which is the first of the optionCount choices.
            if (this.dialogFlags[this.currentLine][0]) {
                if (this.dialogFlags[this.currentLine][1]) {
                    this.optionCount = this.optionCounts[this.currentLine];
                }

                this.setState(this.sceneStates[this.currentLine]);
            }

            // A next index of -1 keeps currentLine, so the same line's rewards are applied again
            // on the next call.
            if (this.nextIndexes[this.currentLine] != -1) {
                this.currentLine = this.nextIndexes[this.currentLine];
            }

            if (this.speakerIndexes[this.currentLine] != -1) {
                this.speaker = this.speakerIndexes[this.currentLine];
            }

            if (this.imageIds[this.currentLine] != -1) {
                this.imageId = this.imageIds[this.currentLine];
            }
        } else {
            this.currentLine = 0;
        }

    }

    /**
     * prevState records the old state on every call, even for values with no case (17 or anything
     * above 24), which leave state unchanged. States 1 and 16 mark the selected event as
     * completed, and 16 and 22 stop the sound player.
     */
    public final void setState(int newState) {
        this.prevState = this.state;
        switch(newState) {
        case 0:
            this.state = newState;
            break;
        case 1:
            this.playerData.completed[this.playerData.selectedEvent] = 1;
            this.state = newState;
            break;
        case 2:
            this.state = newState;
            break;
        case 3:
            this.state = newState;
            break;
        case 4:
            this.state = newState;
            break;
        case 5:
            this.state = newState;
            break;
        case 6:
            this.state = newState;
            break;
        case 7:
            this.state = newState;
            break;
        case 8:
            this.state = newState;
            break;
        case 9:
            this.state = newState;
            break;
        case 10:
            this.state = newState;
            break;
        case 11:
            this.state = newState;
            break;
        case 12:
            this.state = newState;
            break;
        case 13:
            this.state = newState;
            break;
        case 14:
            this.state = newState;
            break;
        case 15:
            this.state = newState;
            break;
        case 16:
            this.game.soundPlayer.stop(false);
            this.playerData.completed[this.playerData.selectedEvent] = 1;
            this.state = newState;
            break;
        case 18:
            this.state = newState;
            break;
        case 19:
            this.state = newState;
            break;
        case 20:
            this.state = newState;
            break;
        case 21:
            this.state = newState;
            break;
        case 22:
            this.game.soundPlayer.stop(false);
            this.state = newState;
            break;
        case 23:
            this.state = newState;
            break;
        case 24:
            this.state = newState;
        }

    }

    /**
     * Per-frame dispatcher; states 7 to 14 draw and do nothing.
     */
    public final void renderState(Graphics g) {
        switch(this.state) {
        // States 0 and 1 restart music and fall through to state 15 on the next frame to pick a
        // new event.
        case 0:
            this.renderer.mode = 1;
            this.switchScreen();
            this.state = 15;
            break;
        case 1:
            this.renderer.mode = 1;
            this.switchScreen();
            this.state = 15;
            break;
        // States 2 and 24 hand control back to the canvas by setting its screen state to 8 or 9.
        case 2:
            this.game.screenState = 8;
            break;
        // Choices read keys before drawing, but the text page draws first so that the textDone
        // tested by updateTextPage is the value just set in this frame.
        case 3:
            this.updateChoices();
            this.renderBackground(g, 0, 175, 240, 145);
            break;
        case 4:
            this.renderBackground(g, 0, 175, 240, 145);
            this.updateTextPage();
            break;
        case 5:
            this.renderFadeOut(g);
            break;
        case 6:
            this.renderFadeIn(g);
            break;
        case 7:
            break;
        case 8:
            break;
        case 9:
            break;
        case 10:
            break;
        case 11:
            break;
        case 12:
            break;
        case 13:
            break;
        case 14:
            break;
        // Asks the EventScheduler for the next script every frame; an id of -1 keeps state 15, so
        // the request repeats until a script is returned.
        case 15:
            this.renderer.paint(g);
            this.loadDialog(this.playerData.selectEvent());
            break;
        case 16:
        case 22:
            this.game.gameData.render(g);
            break;
        // Entry state set by the constructor.
        case 17:
            this.resetState();
            this.switchScreen();
            this.state = 15;
            break;
        case 18:
            this.updateItemSelect();
            this.game.gameData.drawBackground(g);
            this.game.gameData.drawOptionLine(g, 63, 69, this.selectedItem, false);
            this.renderItemBox(g);
            break;
        case 19:
            this.updateResultWait();
            this.renderStatusBar(g);
            break;
        case 20:
            this.updateIdle();
            this.renderShortage(g);
            break;
        case 21:
            this.renderAffinity(g);
            this.updateAffinityWait();
            break;
        case 23:
            this.updateRewardLoad();
            this.renderReward(g);
            break;
        case 24:
            this.game.screenState = 9;
        }

    }

    /**
     * Starts sound 5, passing -1 as the second argument.
     */
    public final void switchScreen() {
        this.game.soundPlayer.play(5, -1);
    }

    /**
     * Lays out the dialog box: panel at (x, y), name frame 24 px above it, speaker name centred at
     * x + 120, text and options 6 px down, and the portrait drawn last so it sits on top. Each
     * draw routine checks the state itself, so only the text or only the options appear.
     */
    public final void renderBackground(Graphics g, int x, int y, int width, int height) {
        this.renderer.paintBackground(g);
        this.drawPanel(g, x, y, width, height);
        this.drawFrame(g, x + 66, y - 24, width - 122, height - 58);
        this.drawSpeaker(g, x + 120, y - 14);
        this.drawLineText(g, x + 10, y + 6);
        this.drawOptions(g, x + 30, y + 6);
        this.drawCursor(g, x + 10, y + 6);
        this.drawPortrait(g, x + 28, y + 0);
    }

    /**
     * While text remains, each press of key 16 moves the start offset passed to drawWrappedText on
     * by 4; once textDone, it resets the offset, advances the script, points the cursor at the new
     * line and flips the portrait side. Clearing the key state each frame makes one press count
     * once.
     */
    public final void updateTextPage() {
        switch(this.game.pollKey()) {
        case 16:
            if (this.textDone) {
                this.textDone = false;
                this.textScroll = 0;
                this.advanceLine();
                this.cursorLine = this.currentLine;
                this.cursorOffset = 0;
                if (this.tagHidden) {
                    this.tagHidden = false;
                } else {
                    this.tagHidden = true;
                }
            } else {
                this.textScroll += 4;
            }
            break;
        }

        this.game.clearKeyState();
    }

    /**
     * Key 4 moves up and key 8 moves down. Example with 6 options: the window starts at 0 to 3,
     * and pressing down at cursorOffset 3 makes optionEnd 4 and optionScroll 1, showing options 1
     * to 4. With fewer than 5 options the window end is clamped to optionCount - 1, so 3 options
     * show positions 0 to 2.
     */
    public final void updateChoices() {
        if (this.optionCount < 5) {
            this.optionEnd = this.optionCount - 1;
        }

        switch(this.game.pollKey()) {
        case 4:
            if (this.cursorLine > this.currentLine) {
                --this.cursorLine;
                if (this.cursorOffset > 0) {
                    --this.cursorOffset;
                } else {
                    --this.optionEnd;
                    this.optionScroll = this.optionEnd - 3;
                }
            }
            break;
        case 8:
            if (this.cursorLine < this.currentLine + this.optionCount - 1) {
                ++this.cursorLine;
                if (this.optionCount > 4) {
                    if (this.cursorOffset < 3) {
                        ++this.cursorOffset;
                    } else {
                        ++this.optionEnd;
                        this.optionScroll = this.optionEnd - 3;
                    }
                } else {
                    ++this.cursorOffset;
                }
            }
            break;
        case 16:
            // An option with a money value that would take seat 0's score below zero sends the
            // dialog to state 20 instead. Example: score 30 and value -50 give -20, so the choice
            // is refused.
            if (this.getMoney() + this.moneyRewards[this.cursorLine] < 0 && this.moneyRewards[this.cursorLine] != 0) {
                this.state = 20;
            } else {
                // The chosen option becomes the current line, so advanceLine applies that option's
                // own rewards and follows its next link.
                this.currentLine = this.cursorLine;
                this.advanceLine();
                this.cursorLine = this.currentLine;
                this.cursorOffset = 0;
            }

            // The scroll window returns to its default after either outcome.
            this.optionScroll = 0;
            this.optionEnd = 3;
            break;
        }

        this.game.clearKeyState();
    }

    /**
     * Each option's text is dialogTexts[currentLine + option], wrapped at 200 px with 18 px lines,
     * and y moves down by the lines it used, so a two-line option pushes the next one down 36 px.
     * Drawing is clipped to start at y 124.
     */
    public final void drawOptions(Graphics g, int x, int y) {
        if (this.state == 3) {
            g.setClip(0, 124, GameCanvas.SCREEN_WIDTH, 203);
            g.setColor(255, 255, 255);

            for(int option = this.optionScroll; option <= this.optionEnd; ++option) {
                this.lineWidths[option] = UiDraw.countLines(g, this.dialogTexts[this.currentLine + option], 200);
                UiDraw.drawWrappedText(g, this.dialogTexts[this.currentLine + option], 0, this.lineWidths[option], x, y, 200, 18);
                y += 18 * this.lineWidths[option];
            }
        }

    }

    /**
     * The cursor y is cursorOffset * 18 * lineWidths[cursorOffset - 1]. Example: offset 2 with a
     * one-line option before it gives y + 36; offset 0 always lands on y.
     */
    public final void drawCursor(Graphics g, int x, int y) {
        if (this.state == 3) {
            Sprite cursor = Sprite.getSprite(1);
            if (this.cursorOffset == 0) {
                cursor.draw(g, x, y + this.cursorOffset * 18 * this.lineWidths[this.cursorOffset], 39);
            } else {
                cursor.draw(g, x, y + this.cursorOffset * 18 * this.lineWidths[this.cursorOffset - 1], 39);
            }
        }

    }

    public final void drawLineText(Graphics g, int x, int y) {
        if (this.state == 4) {
            g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
            g.setColor(255, 255, 255);
            this.textDone = UiDraw.drawWrappedText(g, this.dialogTexts[this.currentLine], this.textScroll, 6, x, y, 224, 18);
        }

    }

    /**
     * Anchor 17 is TOP | HCENTER, so the name is centred on x in the highlight colour.
     */
    public final void drawSpeaker(Graphics g, int x, int y) {
        if (this.speakerIndexes[this.currentLine] != -1) {
            g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
            this.setHighlightColor(g);
            g.drawString(characterNames[this.speakerIndexes[this.currentLine]], x, y, 17);
        }

    }

    /**
     * Draws frame imageIds[currentLine] of sprite group 82, shifted 185 px right unless tagHidden
     * is set.
     */
    public final void drawPortrait(Graphics g, int x, int y) {
        int shift = 185;
        if (this.tagHidden) {
            shift = 0;
        }

        if (this.imageIds[this.currentLine] != -1) {
            SpriteGroup portrait;
            (portrait = SpriteGroup.get(82)).draw(g, x + shift, y, this.imageIds[this.currentLine], 0, 0);
        }

    }

    /**
     * Draws sprite 1 at (x, y) with the argument 134.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height) {
        Sprite frame;
        (frame = Sprite.getSprite(1)).draw(g, x, y, 134);
    }

    public final void drawPanel(Graphics g, int x, int y, int width, int height) {
        UiDraw.drawFrame(g, x, y, width, height);
    }

    /**
     * Shrinks the shade bars by one pixel per frame and calls advanceLine once the thickness falls
     * below 0, and again each later frame until a line moves the state away. The game-data
     * background is also drawn when the current line's scene state is 16 or 22.
     */
    public final void renderFadeOut(Graphics g) {
        this.renderer.paintBackground(g);
        if (this.sceneStates[this.currentLine] == 16 || this.sceneStates[this.currentLine] == 22) {
            this.game.gameData.drawBackground(g);
        }

        this.renderShade(g, this.scrollOffset);
        --this.scrollOffset;
        if (this.scrollOffset < 0) {
            this.advanceLine();
        }

    }

    /**
     * Grows the bars by one pixel per frame and advances once the thickness passes 16; from 14
     * upward the bars, spaced 14 px apart, cover the screen.
     */
    public final void renderFadeIn(Graphics g) {
        this.renderer.paintBackground(g);
        this.renderShade(g, this.scrollOffset);
        ++this.scrollOffset;
        if (this.scrollOffset > 16) {
            this.advanceLine();
        }

    }

    /**
     * Shows the stat panel, then the selected item's description inside the box at boxX and boxY
     * with a 10 px margin; fontSize is passed as drawWrappedText's fourth argument.
     */
    public final void renderItemBox(Graphics g) {
        this.renderer.paintStatPanel(g, StoryScreen.dialogPos[0], StoryScreen.dialogPos[1], true);
        UiDraw.drawFrame(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        g.setColor(255, 255, 255);
        if (this.selectedItem != -1) {
            UiDraw.drawWrappedText(g, CardBattleScreen.itemDescs[this.selectedItem], this.textOffset, this.fontSize, this.boxX + 10, this.boxY + 10, this.boxWidth - 20, this.lineHeight);
            UiDraw.drawButton(g, 4, 0, false, 0, 0);
        }

        this.game.gameData.drawOptionLine(g, GameCanvas.SCREEN_WIDTH / 2, this.boxY + 10, this.selectedItem, false);
        UiDraw.drawButton(g, 3, 1, false, 0, 0);
    }

    // Selects the first owned item in slots 63..69, or -1 when none is owned.
    public final void findFirstItem() {
        int slot = 63;

        while(true) {
            if (slot < 70) {
                if (MahjongTable.seats[0].tileHistory[slot] == 0) {
                    ++slot;
                    continue;
                }

                this.selectedItem = slot;
            } else {
                this.selectedItem = -1;
            }

            return;
        }
    }

    /**
     * The first call after opening selects the first owned slot. Key 1 moves to the previous owned
     * slot and key 2 to the next one, skipping empty slots; a skip returns at once, before
     * clearKeyState, and with no owned slot in that direction the selection stays.
     */
    public final void updateItemSelect() {
        if (!this.itemListOpen) {
            this.findFirstItem();
            this.itemListOpen = true;
        }

        switch(this.game.pollKey()) {
        case 1:
            if (this.selectedItem > 63 && this.selectedItem != -1) {
                if (MahjongTable.seats[0].tileHistory[this.selectedItem - 1] == 0) {
                    for(int slot = this.selectedItem - 1; slot >= 63; --slot) {
                        if (MahjongTable.seats[0].tileHistory[slot] != 0) {
                            this.selectedItem = slot;
                            return;
                        }
                    }
                } else {
                    --this.selectedItem;
                }
            }
            break;
        case 2:
            if (this.selectedItem < 69 && this.selectedItem != -1) {
                if (MahjongTable.seats[0].tileHistory[this.selectedItem + 1] == 0) {
                    for(int slot = this.selectedItem + 1; slot <= 69; ++slot) {
                        if (MahjongTable.seats[0].tileHistory[slot] != 0) {
                            this.selectedItem = slot;
                            return;
                        }
                    }
                } else {
                    ++this.selectedItem;
                }
            }
            break;
        // Keys 16 or 65536 use the selected item, apply it to the current speaker's counter, load
        // the result texts and switch to state 19; with nothing selected they return to the text
        // page.
        case 16:
        case 65536:
            if (this.selectedItem != -1) {
                this.consumeItem(this.selectedItem);
                this.applyStatChange(this.selectedItem, this.speaker);
                this.loadConfigStrings();
                this.state = 19;
            } else {
                this.itemListOpen = false;
                this.state = 4;
            }
            break;
        case 131072:
            this.itemListOpen = false;
            this.state = 4;
        }

        this.game.clearKeyState();
    }

    /**
     * Decrements seat 0's count for itemId when it is 63 or higher and within the array; any other
     * id changes nothing.
     */
    public final void consumeItem(int itemId) {
        for(int slot = 63; slot < this.getItemCounts().length; ++slot) {
            if (slot == itemId) {
                this.getItemCounts()[slot]--;
                return;
            }
        }

    }

    /**
     * Same box layout as renderBackground, but the panel fills the bottom 84 px of the screen and
     * shows the stat-change entry instead of line text.
     */
    public final void renderStatusBar(Graphics g) {
        int left = 0;
        int top = GameCanvas.SCREEN_HEIGHT - 84;
        int width = GameCanvas.SCREEN_WIDTH;
        int height = 84;
        this.renderer.paintBackground(g);
        this.drawPanel(g, left, top, width, height);
        this.drawFrame(g, left + 66, top - 24, width - 122, height - 58);
        this.drawSpeaker(g, left + 120, top - 14);
        this.drawEntry(g, left + 10, top + 6);
        this.drawCursor(g, left + 10, top + 6);
        this.drawPortrait(g, left + 28, top + 0);
    }

    /**
     * Draws nothing while configStrings is unloaded or statIndex is -1. Example: speaker 4 using
     * the item in slot 65 gives statIndex 2 and statOffset 2, so entry 16 is drawn.
     */
    public final void drawEntry(Graphics g, int x, int y) {
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        g.setColor(255, 255, 255);
        if (this.getConfigStrings() != null && this.statIndex != -1) {
            // seven entries per character, one per item slot
            int entryIndex = this.statIndex * 7 + this.statOffset;
            this.lineWidths[0] = UiDraw.countLines(g, this.getConfigStrings()[entryIndex], 224);
            UiDraw.drawWrappedText(g, this.getConfigStrings()[entryIndex], 0, this.lineWidths[0], x, y, 224, 18);
        }

    }

    /**
     * Key 16 drops the result texts and returns to the text page; itemListOpen is cleared so the
     * next item screen reselects its first item.
     */
    public final void updateResultWait() {
        switch(this.game.pollKey()) {
        case 16:
            this.unloadConfigStrings();
            this.itemListOpen = false;
            this.state = 4;
            break;
        }

        this.game.clearKeyState();
    }

    /**
     * Speakers 1, 3, 4 and 8 map to counters 0 to 3, and the slot's row of lookupTable supplies
     * the change. Example: slot 64 for speaker 3 adds lookupTable[1][1] to counter 1. Other
     * speakers change no counter and keep the previous statIndex.
     */
    public final void applyStatChange(int itemId, int speakerIndex) {
        this.statOffset = itemId - 63;
        switch(speakerIndex) {
        case 1:
            this.statIndex = 0;
            this.playerData.counters[this.statIndex] += EventScheduler.lookupTable[this.statOffset][this.statIndex];
            break;
        case 3:
            this.statIndex = 1;
            this.playerData.counters[this.statIndex] += EventScheduler.lookupTable[this.statOffset][this.statIndex];
            break;
        case 4:
            this.statIndex = 2;
            this.playerData.counters[this.statIndex] += EventScheduler.lookupTable[this.statOffset][this.statIndex];
            break;
        case 8:
            this.statIndex = 3;
            this.playerData.counters[this.statIndex] += EventScheduler.lookupTable[this.statOffset][this.statIndex];
            break;
        default:
            break;
        }

        // Every counter is floored at zero after the change.
        for(int index = 0; index < this.playerData.counters.length; ++index) {
            if (this.playerData.counters[index] < 0) {
                this.playerData.counters[index] = 0;
            }
        }

    }

    /**
     * Shows a fixed notice in a small frame; updateIdle moves on from this state.
     */
    public final void renderShortage(Graphics g) {
        UiDraw.drawFrame(g, 20, 60, 140, 30);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        UiDraw.drawOutlinedText(g, "金钱不足", 90, 65, 9383168, 16765440, 2);
    }

    public final void updateIdle() {
        if (this.idleTicks > 5) {
            this.idleTicks = 0;
            this.currentLine = 0;
            this.state = 4;
        }

        ++this.idleTicks;
    }

    /**
     * The four names match characterNames entries 1, 3, 4 and 8, the same speakers applyStatChange
     * maps to counters 0 to 3. Each row sits 18 px below the last.
     */
    public final void renderAffinity(Graphics g) {
        String label = "的好感度：";
        UiDraw.drawFrame(g, 0, 175, 240, 145);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        g.setColor(255, 255, 255);
        g.drawString("佟湘玉" + label + this.getAffinities()[0], 10, 180, 20);
        g.drawString("莫小贝" + label + this.getAffinities()[1], 10, 198, 20);
        g.drawString("郭芙蓉" + label + this.getAffinities()[2], 10, 216, 20);
        g.drawString("祝无双" + label + this.getAffinities()[3], 10, 234, 20);
    }

    /**
     * Key 16 returns to the text page.
     */
    public final void updateAffinityWait() {
        switch(this.game.pollKey()) {
        case 16:
            this.state = 4;
            break;
        }

        this.game.clearKeyState();
    }

    /**
     * Reads line currentLine - 1, so currentLine must be at least 1 and the rewarding line must
     * sit just before it. Only the first nonzero category is shown, in this order: money, title,
     * experience, affinity (testing the first counter index and printing its delta), then the item
     * name once the names are loaded.
     */
    public final void renderReward(Graphics g) {
        int left = (GameCanvas.SCREEN_WIDTH - 125) / 2;
        UiDraw.drawFrame(g, left, 60, 125, 90);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        g.setColor(255, 255, 255);
        if (this.moneyRewards[this.currentLine - 1] != 0) {
            g.drawString("得到金钱！", left + 12, 70, 20);
            this.setHighlightColor(g);
            UiDraw.drawWrappedText(g, this.moneyRewards[this.currentLine - 1] + "", 0, 2, left + 12, 88, 105, 18);
        } else if (this.titleRewards[this.currentLine - 1] != 0) {
            g.drawString("得到称号！", left + 12, 70, 20);
            this.setHighlightColor(g);
            UiDraw.drawWrappedText(g, MahjongTable.seats[0].rankNames[this.titleRewards[this.currentLine - 1]], 0, 2, left + 12, 88, 105, 18);
        } else if (this.expRewards[this.currentLine - 1] != 0) {
            g.drawString("得到经验！", left + 12, 70, 20);
            this.setHighlightColor(g);
            UiDraw.drawWrappedText(g, this.expRewards[this.currentLine - 1] + "", 0, 2, left + 12, 88, 105, 18);
        } else if (this.affinityChanges[this.currentLine - 1][0] != 0) {
            g.drawString("好感度上升！", left + 12, 70, 20);
            this.setHighlightColor(g);
            UiDraw.drawWrappedText(g, this.affinityChanges[this.currentLine - 1][1] + "", 0, 2, left + 12, 88, 105, 18);
        } else if (this.itemNames != null) {
            g.drawString("得到物品！", left + 12, 70, 20);
            this.setHighlightColor(g);
            UiDraw.drawWrappedText(g, this.itemNames[this.itemRewards[this.currentLine - 1][0]], 0, 2, left + 12, 88, 105, 18);
        }

        g.setColor(255, 255, 255);
        g.drawString("按5键继续！", left + 12, 124, 20);
    }

    /**
     * Names are loaded lazily: the count sits at config entry 486 and the names follow from entry
     * 487. This runs before renderReward, so names exist on the first draw; on key 16 they are
     * dropped and the state becomes 4, so that frame's draw skips the item branch.
     */
    public final void updateRewardLoad() {
        if (this.itemNames == null) {
            byte[] config;
            int count = ResourceLoader.readIntEntry(config = ResourceLoader.loadResourceBytes("/res/config.bin", 0), 486);
            this.itemNames = new String[count];

            for(int index = 0; index < count; ++index) {
                this.itemNames[index] = ResourceLoader.readStringEntry(config, 487 + index);
            }
        }

        if (this.game.pollKey() == 16) {
            this.itemNames = null;
            this.state = 4;
        }

        this.game.clearKeyState();
    }

    // Draws black horizontal bars of the given thickness every 14 pixels.
    public final void renderShade(Graphics g, int thickness) {
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        g.setColor(0, 0, 0);
        int width = GameCanvas.SCREEN_WIDTH;
        // Example: a height of 320 gives 23 bars, at y 0, 14 and so on up to 308.
        int rows = GameCanvas.SCREEN_HEIGHT / 14 + 1;
        int[] rowY = new int[rows];

        for(int row = 0; row < rowY.length; ++row) {
            rowY[row] = 14 * row;
        }

        for(int row = 0; row < rows; ++row) {
            g.fillRect(0, rowY[row], width, 1 * thickness);
        }

    }

    /**
     * Returns false only for locations 19, 23, 25 and 27.
     */
    public final boolean isNormalMode() {
        if (this.renderer.locationId != 23 && this.renderer.locationId != 25 && this.renderer.locationId != 19 && this.renderer.locationId != 27) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The sound always stops, but the canvas returns to its menu (screen state 3) only from state
     * 15 in renderer mode 1, or from states 16 or 22 while gameData is in state 3; && binds
     * tighter than ||.
     */
    public final void exitStory() {
        this.game.soundPlayer.stop(false);
        if (this.state == 15 && this.renderer.mode == 1 || (this.state == 16 || this.state == 22) && this.game.gameData.state == 3) {
            this.game.subMenuIndex = 0;
            this.game.screenState = 3;
            this.game.backgroundImage = ResourceLoader.loadImage("/res/m.bin", 2);
            this.game.clearKeyState();
        }

    }

    /**
     * The count sits at config entry 328 and the texts follow from entry 329; drawEntry indexes
     * them as statIndex * 7 + statOffset.
     */
    public final void loadConfigStrings() {
        byte[] config;
        int count = ResourceLoader.readIntEntry(config = ResourceLoader.loadResourceBytes("/res/config.bin", 0), 328);
        configStrings = new String[count];

        for(int index = 0; index < count; ++index) {
            configStrings[index] = ResourceLoader.readStringEntry(config, 329 + index);
        }

        System.gc();
    }

    public final void unloadConfigStrings() {
        configStrings = null;
        System.gc();
    }

    private void setHighlightColor(Graphics g) {
        g.setColor(246, 255, 0);
    }

    /**
     * Returns the menu index in mode 1, the location id in mode 0, and -1 for any other mode.
     */
    public final int getRendererValue() {
        if (this.renderer.mode == 1) {
            return this.renderer.menuIndex;
        } else {
            return this.renderer.mode == 0 ? this.renderer.locationId : -1;
        }
    }

    /**
     * These accessors expose seat 0 of MahjongTable, read live on each call.
     */
    public final int[] getItemCounts() {
        return MahjongTable.seats[0].tileHistory;
    }

    public final int getMoney() {
        return MahjongTable.seats[0].score;
    }

    public final int getLevel() {
        return MahjongTable.seats[0].level;
    }

    public final int getTitleIndex() {
        return MahjongTable.seats[0].rank;
    }

    public final int getExp() {
        return MahjongTable.seats[0].levelProgress;
    }

    public final int getSecondaryStat() {
        return MahjongTable.seats[0].roundCount;
    }

    public final int getRank() {
        return MahjongTable.seats[0].bonusPoints;
    }

    public final int getCoin() {
        return MahjongTable.seats[0].coins;
    }

    public final int[] getSkillLevels() {
        return MahjongTable.seats[0].discardOrder;
    }

    public final String getTitleName() {
        return MahjongTable.seats[0].rankNames[MahjongTable.seats[0].rank];
    }

    /**
     * Overwrites seat 0's slot with the itemsOwned tally.
     */
    public final void syncItem(int slot) {
        MahjongTable.seats[0].tileHistory[slot] = this.playerData.itemsOwned[slot];
    }

    public final void addMoney() {
        MahjongTable.seats[0].score += this.playerData.money;
    }

    public final void setTitle() {
        MahjongTable.seats[0].rank = this.playerData.titleIndex;
    }

    public final void addExp() {
        MahjongTable.seats[0].levelProgress += this.playerData.pendingCount;
    }

    public final boolean isInputState() {
        if (this.state == 16) {
            return true;
        } else {
            return false;
        }
    }

    public final String[] getConfigStrings() {
        return configStrings;
    }

    public final int[] getAffinities() {
        return this.playerData.counters;
    }

    public final int getFlag(int eventIndex) {
        return this.playerData.completed[eventIndex];
    }

    /**
     * Example: level 3 gives 50 * (3 * 2 + 1) = 350, and level 1 gives 50.
     */
    public final int getLevelCost() {
        return 50 * (this.getLevel() * (this.getLevel() - 1) + 1);
    }

    /**
     * Starts in state 17 so the first renderState loads events and moves to state 15; the
     * scheduler and screen get this instance as their back reference.
     */
    public StoryDialog(GameCanvas canvas) {
        this.game = canvas;
        this.state = 17;
        this.playerData = new EventScheduler(this);
        this.renderer = new StoryScreen(canvas, this);
    }
    
    /**
     * Indexed by speakerIndexes values, from 0 to 19.
     */
    public static final String[] characterNames = new String[]{"小豆子", "佟湘玉", "白展堂", "莫小贝", "郭芙蓉", "吕秀才", "邢捕头", "燕小六", "祝无双", "姬无命", "李大嘴", "薛神医", "杨蕙兰", "钱老板", "赛貂婵", "小米", "李大娘", "路人甲", "路人乙", "路人丙"};
}
