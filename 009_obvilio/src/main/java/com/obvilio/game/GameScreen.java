/*
 * Drives the menu, loading, text and result screens and hands each frame to the Stage during play.
 * render runs once per frame, increments frame and dispatches on the integer state, and each paint
 * method both draws its screen and reads engine keys to pick the next state. Menus share
 * updateMenu, which leaves the chosen row in selected and the deciding key in the static lastKey
 * for the caller to act on; setProgress resets that menu state and the title slide before a new
 * screen opens. Loading is spread across frames: loadTitle and loadLevel each do one step keyed by
 * the static loadStep and advance it until Stage reports completion. Level, lives, checkpoint and
 * unlock flags go to SaveStore slot 1 when a level finishes loading and are read back by the load
 * menu, and any exception inside render moves to state 100, which shows the exception text.
 */
package com.obvilio.game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.obvilio.engine.GameEngine;
import com.obvilio.engine.ResourceCache;
import com.obvilio.engine.ResourcePool;
import com.obvilio.util.DataReader;
import com.obvilio.util.Gfx;
import com.obvilio.util.SaveStore;
import com.obvilio.util.SoundPlayer;

public final class GameScreen
{
    /**
     * Current level index, static and shared with the loaders; set from save slot 1 by the main
     * menu, stepped between 0 and 12 on the level select, and written back to the save once
     * loadLevel finishes.
     */
    public static int level;
    /**
     * Row highlighted by updateMenu; callers preset it before returning to a menu so the entry the
     * player came from stays highlighted.
     */
    private int selected;
    /**
     * Lowest row updateMenu draws and can select, and the row that downward navigation wraps back
     * to; every assignment here sets it to 0.
     */
    private int firstItem;
    private String text;
    private int blinkCounter;
    /**
     * Screen selector read by render each frame: 0 at construction, 5 while a Stage is running,
     * 100 after an exception.
     */
    public int state;
    public int frame;
    protected GameEngine engine;
    protected Stage stage;
    public SoundPlayer sound;
    public SaveStore save;
    // text layout parameters filled by DataReader.readString: [2] x, [3] y, [4] wrap width
    private static int[] textLayout = new int[5];
    private static String[] titles = { null, "\u8986\u76d6\u5b58\u6863", "\u8f7d\u5165\u8fdb\u5ea6", "\u6682\u65e0\u8fdb\u5ea6", "\u58f0\u97f3\u8bbe\u7f6e", "\u5e2e        \u52a9", "\u5173        \u4e8e", "\u9000\u51fa\u6e38\u620f", "\u5f00\u542f\u58f0\u97f3", "\u6682\u505c\u6e38\u620f" };
    private static String[] pauseMenu = { "\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3\u9009\u9879", "\u5e2e        \u52a9", "\u4e3b\u83dc\u5355" };
    private static String[] mainMenu = { "\u65b0\u7684\u6e38\u620f", "\u8f7d\u5165\u6e38\u620f", "\u58f0\u97f3\u9009\u9879", "\u5e2e      \u52a9", "\u5173      \u4e8e" };
    private static String[] yesNo = { "\u662f", "\u5426" };
    private static String[] volumeMenu = { "\u97f3\u91cf\u5927", "\u97f3\u91cf\u4e2d", "\u97f3\u91cf\u5c0f", "\u58f0\u97f3\u5173" };
    /**
     * Key that made updateMenu or updateTextHeader return true; callers treat 65536 or 16 as
     * choosing the highlighted row and 131072 as leaving, then reset it to 0.
     */
    private static int lastKey;
    /**
     * True while the text-page title slides in; the 131072 key in updateTextHeader clears it so
     * the title slides out again.
     */
    private boolean titleEntering;
    private boolean titleShown;
    /**
     * Vertical offset of the title in pixels, 20 at the start of the slide and 0 when it is in
     * place.
     */
    private int titleOffset;
    /**
     * Two lines per level index, drawn by paintChapterIntro; level indexes past its last row get
     * no intro text.
     */
    private static String[][] chapterIntro;
    int arrowTick;
    /**
     * Text scroll offset, 0 at the top and negative as the text moves up; paintText clamps it to 0
     * and to minus scrollRange minus 20.
     */
    private int scrollY;
    /**
     * Offset of the scroll-bar thumb from the bar's top, moved by barStep for each scroll step.
     */
    private int barY;
    /**
     * Thumb length in pixels, computed once per page by layoutText.
     */
    private int barLength;
    private int barX;
    private int barTop;
    private int barWidth;
    private int barHeight;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    /**
     * Text height beyond the 180-pixel clip area, that is how far the text can scroll; zero or
     * less when the text fits.
     */
    private int scrollRange;
    private int scrollStep;
    /**
     * Pixels the thumb moves per scroll step; paintText recomputes it after each step from the
     * space and scroll distance left.
     */
    private int barStep;
    private String textTitle;
    /**
     * Level that state 17 copies into level before loading; the overwrite confirmation sets it to
     * 0.
     */
    public int savedLevel;
    /**
     * Step counter for the multi-frame loaders, reset to 0 by startLoading and read by both
     * progress bars.
     */
    public static int loadStep;
    public String errorMessage;
    /**
     * Set while the game is paused; the sound menu and text pages use it to return to the pause
     * menu instead of the main menu, and choosing resume or main menu clears it.
     */
    private boolean paused;
    
    static {
        String[] soundToggle = { "\u97f3\u91cf\u5f00", "\u58f0\u97f3\u5173" };
        // The row index equals the level index used by paintChapterIntro; each row holds the first
        // and second intro line.
        GameScreen.chapterIntro = new String[][] { { "\u665a7\u70b955\u5206", "\u4e1c\u65b9\u5feb\u8f66\u901a\u9053\u95f4" },
                { "\u665a8\u70b908\u5206", "\u4e1c\u65b9\u5feb\u8f66\u5367\u94fa\u8f66\u53a2" },
                { "\u665a8\u70b930\u5206", "\u4e1c\u65b9\u5feb\u8f66\u9910\u8f66" },
                { "\u665a9\u70b930\u5206", "\u5367\u94fa\u8f66\u53a2\u8d70\u5eca" },
                { "\u665a10\u70b910\u5206", "\u4e1c\u65b9\u5feb\u8f66\u901a\u9053\u95f4" },
                { "\u665a10\u70b940\u5206", " \u4e1c\u65b9\u5feb\u8f66\u5367\u94fa\u8f66\u53a2" },
                { "\u665a11\u70b910\u5206", "\u4e1c\u65b9\u5feb\u8f66\u9910\u8f66" } };
    }
    
    public GameScreen(final GameEngine engine) {
        this.engine = engine;
        // State 0 makes render show the engine's splash screen.
        this.state = 0;
    }
    
    /**
     * Returns the engine given to the constructor; it sets nothing.
     */
    public final GameEngine setGameEngine() {
        return this.engine;
    }
    
    /** Restarts the title slide-in animation and the menu selection. */
    private void setProgress() {
        // 20 matches the hidden end of the slide in updateTextHeader, so the title starts off
        // place and slides in over three frames.
        this.titleOffset = 20;
        this.titleEntering = true;
        this.titleShown = false;
        this.selected = 0;
    }
    
    /** Draws the sliding title of a text page; returns true once it has slid out after the back key. */
    private boolean updateTextHeader(final Graphics graphics, final String title, final int key) {
        // Drawn at y 3 - titleOffset, so the title moves down into place as the offset shrinks and
        // back up as it grows.
        if (title != null) {
            Gfx.drawOutlinedString(graphics, title, 88, 3 - this.titleOffset, 10242304, 16760676, 17);
        }
        if (this.titleEntering) {
            // Steps of 7 from 20 give 13, 6, then -1, which is clamped, so the title is in place
            // on the third frame and only then accepts the key.
            this.titleOffset -= 7;
            if (this.titleOffset <= 0) {
                this.titleOffset = 0;
                this.titleShown = true;
            }
        }
        else {
            // Sliding out takes three frames as well: 0, 7, 14, then 21 clamped to 20.
            this.titleOffset += 7;
            if (this.titleOffset >= 20) {
                this.titleOffset = 20;
            }
        }
        // The key is accepted only after the slide-in has finished, so the page cannot be left
        // while the title is still moving in.
        if (this.titleShown && key == 131072 && this.acceptsKey(title, 131072)) {
            this.titleEntering = false;
            GameScreen.lastKey = key;
        }
        if (this.hasBack(title)) {
            Gfx.drawOutlinedString(graphics, "\u8fd4\u56de", 175, 219, 12020736, 16580524, 40);
        }
        // Returns true only once the slide-out has reached 20; clearing keys then keeps the same
        // press from acting on the next screen.
        if (!this.titleEntering && this.titleOffset == 20) {
            this.engine.clearKeys();
            return true;
        }
        return false;
    }
    
    /** Draws a menu and handles navigation; returns true when an entry was confirmed or backed out of. */
    private boolean updateMenu(final Graphics graphics, final String title, final String[] items) {
        // Rows are drawn 20 pixels apart at y 20 + index*20 with a top-right anchor; the
        // highlighted row ends 15 pixels further right and uses the brighter colors.
        if (title != null) {
            Gfx.drawOutlinedString(graphics, title, 88, 3, 10242304, 16760676, 17);
        }
        if (items != null) {
            for (int index = this.firstItem; index < items.length; ++index) {
                if (index == this.selected) {
                    Gfx.drawOutlinedString(graphics, items[index], 98, 20 + index * 20, 12020736, 16580524, 24);
                }
                else {
                    Gfx.drawOutlinedString(graphics, items[index], 83, 20 + index * 20, 5977600, 12362340, 24);
                }
            }
        }
        if (this.hasConfirm(title)) {
            Gfx.drawOutlinedString(graphics, "\u786e\u8ba4", 3, 219, 12020736, 16580524, 36);
        }
        if (this.hasBack(title)) {
            // A null title, which here comes only from the main menu, gets a different corner
            // label, since backing out there opens the exit prompt.
            if (title == null) {
                Gfx.drawOutlinedString(graphics, "\u9000\u51fa", 173, 219, 12020736, 16580524, 40);
            }
            else {
                Gfx.drawOutlinedString(graphics, "\u8fd4\u56de", 173, 219, 12020736, 16580524, 40);
            }
        }
        // Only one key is handled per frame, and each handled key clears the engine's keys so a
        // single press moves or confirms once.
        final int key = this.engine.getKeyPressed();
        // Key 4 moves up, wrapping from firstItem to the last row: with 5 items and selected 0 the
        // next row is 4.
        if (key == 4 && items != null) {
            this.engine.clearKeys();
            --this.selected;
            if (this.selected < this.firstItem) {
                this.selected = items.length - 1;
            }
        }
        else if (key == 8 && items != null) {
            this.engine.clearKeys();
            ++this.selected;
            if (this.selected >= items.length) {
                this.selected = this.firstItem;
            }
        }
        else if (key != 16 && key != 131072) {
            if (key == 65536 && this.acceptsKey(title, 65536)) {
                GameScreen.lastKey = key;
                this.engine.clearKeys();
                return true;
            }
        }
        else if (this.acceptsKey(title, 131072)) {
            GameScreen.lastKey = key;
            this.engine.clearKeys();
            return true;
        }
        return false;
    }
    
    private boolean acceptsKey(final String title, final int key) {
        // Finds the title's index by reference, so only the exact String from titles matches; a
        // null title and a title not found both give index 0.
        int index = 0;
        for (int i = 0; i < GameScreen.titles.length; ++i) {
            if (GameScreen.titles[i] == title) {
                index = i;
                break;
            }
        }
        // 131072 is accepted for every title; other keys are refused only for titles[3], the page
        // shown when no saved level exists.
        if (key == 131072) {
            return true;
        }
        switch (index) {
            case 3:
                return false;
            default:
                return true;
        }
    }
    
    private boolean hasConfirm(final String title) {
        // Same lookup as acceptsKey; the confirm label is hidden only for titles[3], matching the
        // key that page refuses.
        int index = 0;
        for (int i = 0; i < GameScreen.titles.length; ++i) {
            if (GameScreen.titles[i] == title) {
                index = i;
                break;
            }
        }
        switch (index) {
            case 3:
                return false;
            default:
                return true;
        }
    }
    
    /**
     * Returns true for every title, so the back or exit label is always drawn.
     */
    private boolean hasBack(final String title) {
        int index = 0;
        int found = 0;
        return true;
    }
    
    private void paintMainMenu(final Graphics graphics) {
        Gfx.fillRect(graphics, 0, 0, 176, 220, 0);
        // updateMenu reports a confirm through lastKey 65536 or 16 and a back-out through 131072;
        // the chosen row is in selected.
        if (this.updateMenu(graphics, GameScreen.titles[0], GameScreen.mainMenu)) {
            if (GameScreen.lastKey == 65536 || GameScreen.lastKey == 16) {
                GameScreen.lastKey = 0;
                switch (this.selected) {
                    case 0: {
                        // Slot 1 holds the saved level index; a value above 0 means progress
                        // exists, so the overwrite prompt in state 15 comes first, otherwise
                        // loading starts directly through state 17.
                        GameScreen.level = this.save.getInt(1, 1);
                        if (GameScreen.level > 0) {
                            this.state = 15;
                        }
                        else {
                            this.state = 17;
                            this.sound.stop(false);
                        }
                        this.engine.clearKeys();
                        break;
                    }
                    case 1: {
                        GameScreen.level = this.save.getInt(1, 1);
                        // These slot numbers match what loadLevel writes: 1 for level, 3 for
                        // lives, 2 for checkpoint; state 19 then asks for confirmation before
                        // loading.
                        Player.lives = this.save.getInt(3, 1);
                        Stage.checkpoint = this.save.getInt(2, 1);
                        this.state = 19;
                        this.engine.clearKeys();
                        break;
                    }
                    case 2: {
                        this.state = 23;
                        break;
                    }
                    case 3: {
                        // readString must run before layoutText because it fills textLayout, whose
                        // wrap width layoutText uses to measure the text height.
                        this.text = DataReader.readString("/res/string.bin", 0, GameScreen.textLayout);
                        this.state = 10;
                        // paintText compares textTitle by reference to choose which main-menu row
                        // to highlight on return.
                        this.textTitle = GameScreen.titles[5];
                        this.layoutText(graphics, this.text);
                        break;
                    }
                    case 4: {
                        this.text = DataReader.readString("/res/string.bin", 1, GameScreen.textLayout);
                        this.state = 11;
                        this.textTitle = GameScreen.titles[6];
                        this.layoutText(graphics, this.text);
                        break;
                    }
                    case 6: {
                        this.state = 13;
                        break;
                    }
                    default:
                        break;
                }
                // Resets selected to 0 and restarts the title slide, so the next screen opens at
                // its first row.
                this.setProgress();
                return;
            }
            // Backing out of the main menu opens the exit prompt.
            if (GameScreen.lastKey == 131072) {
                this.state = 20;
                this.setProgress();
            }
        }
    }
    
    private void paintLevelSelect(final Graphics graphics) throws IOException, InterruptedException {
        Gfx.fillRect(graphics, 0, 0, 176, 220, 0);
        graphics.setColor(255);
        graphics.drawRect(30, 20, 116, 170);
        // frame % 6 greater than 2 holds on 3 of every 6 frames, alternating two spacings so the
        // arrows appear to pulse.
        if (this.frame % 6 > 2) {
            graphics.drawString(new StringBuffer().append("<  Level ").append(GameScreen.level).append("   >").toString(), 88, 110, 17);
        }
        else {
            graphics.drawString(new StringBuffer().append("<   Level ").append(GameScreen.level).append("    >").toString(), 88, 110, 17);
        }
        switch (this.engine.getKeyPressed()) {
            case 1: {
                // Keys 1 and 2 step the level and stop at 0 and 12.
                if (GameScreen.level > 0) {
                    --GameScreen.level;
                    return;
                }
                break;
            }
            case 2: {
                if (GameScreen.level < 12) {
                    ++GameScreen.level;
                    return;
                }
                break;
            }
            case 16: {
                // Key 16 starts loading the shown level through state 4.
                this.startLoading(graphics);
                break;
            }
            default:
                break;
        }
    }
    
    private void paintOverwrite(final Graphics graphics) {
        Gfx.fillRect(graphics, 0, 0, 176, 220, 0);
        if (this.updateMenu(graphics, GameScreen.titles[1], GameScreen.yesNo)) {
            if (GameScreen.lastKey == 65536 || GameScreen.lastKey == 16) {
                GameScreen.lastKey = 0;
                switch (this.selected) {
                    // Row 0 discards the saved progress: savedLevel 0 makes state 17 load level 0,
                    // and loadLevel clears the save for level 0.
                    case 0: {
                        this.state = 17;
                        this.savedLevel = 0;
                        this.sound.stop(false);
                        this.setProgress();
                        break;
                    }
                    case 1: {
                        // Row 1, like the back key below, returns to the main menu.
                        this.state = 2;
                        this.setProgress();
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            if (GameScreen.lastKey == 131072) {
                this.state = 2;
                this.setProgress();
            }
        }
    }
    
    private void paintLoad(final Graphics graphics) throws IOException, InterruptedException {
        Gfx.fillRect(graphics, 0, 0, 176, 220, 0);
        // level was read from save slot 1 by the main menu; 0 or less means there is nothing to
        // load, handled by the else branch.
        if (GameScreen.level > 0) {
            if (this.updateMenu(graphics, GameScreen.titles[2], GameScreen.yesNo)) {
                if (GameScreen.lastKey == 65536 || GameScreen.lastKey == 16) {
                    GameScreen.lastKey = 0;
                    switch (this.selected) {
                        case 0: {
                            // Flags are cleared first, then each is reloaded from save slot 1 at
                            // its own index, the same layout loadLevel writes.
                            final int length = Unlocks.flags.length;
                            for (int i = 0; i < length; ++i) {
                                Unlocks.flags[i] = false;
                            }
                            for (int i = 0; i < length; ++i) {
                                Unlocks.flags[i] = this.save.getFlag(i, 1);
                            }
                            // Loads the level the main menu read from the save, together with the
                            // lives and checkpoint it set.
                            this.startLoading(graphics);
                            this.setProgress();
                            break;
                        }
                        case 1: {
                            this.state = 2;
                            this.setProgress();
                            // selected is set after setProgress, which would otherwise reset it,
                            // so the main menu returns with its load row highlighted.
                            this.selected = 1;
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                if (GameScreen.lastKey == 131072) {
                    this.state = 2;
                    this.setProgress();
                    this.selected = 1;
                    return;
                }
            }
        }
        else if (this.updateMenu(graphics, GameScreen.titles[3], null) || GameScreen.lastKey == 131072) {
            GameScreen.lastKey = 0;
            this.state = 2;
            this.setProgress();
        }
    }
    
    private void paintPauseMenu(final Graphics graphics) {
        Gfx.fillRect(graphics, 0, 0, 176, 220, 0);
        if (this.updateMenu(graphics, GameScreen.titles[9], GameScreen.pauseMenu)) {
            if (GameScreen.lastKey == 65536 || GameScreen.lastKey == 16) {
                GameScreen.lastKey = 0;
                switch (this.selected) {
                    case 0: {
                        // Resume returns to play in state 5 and clears paused so later sub-screens
                        // return to the main menu.
                        this.state = 5;
                        this.paused = false;
                        this.sound.stop(false);
                        break;
                    }
                    case 1: {
                        this.state = 23;
                        break;
                    }
                    case 2: {
                        this.text = DataReader.readString("/res/string.bin", 0, GameScreen.textLayout);
                        this.layoutText(graphics, this.text);
                        this.state = 10;
                        this.textTitle = GameScreen.titles[5];
                        this.firstItem = 0;
                        this.selected = 0;
                        break;
                    }
                    case 3: {
                        this.state = 2;
                        this.paused = false;
                        this.setProgress();
                        this.firstItem = 0;
                        this.selected = 0;
                        break;
                    }
                    default:
                        break;
                }
                // Runs for every choice, so the row preset by the cases above is reset to 0.
                this.setProgress();
                return;
            }
            if (GameScreen.lastKey == 131072) {
                this.state = 5;
                this.paused = false;
                this.sound.stop(false);
            }
        }
    }
    
    private void paintLoading(final Graphics graphics) throws IOException, InterruptedException {
        // One title-loading step runs per frame; when Stage.loadTitle reports completion,
        // loadTitle switches to the title image in state 22.
        this.loadTitle();
        Gfx.fillRect(graphics, 0, 0, 176, 220, 0);
        Gfx.drawOutlinedString(graphics, "\u52a0\u8f7d\u6570\u636e\u4e2d", 88, 110, 12020736, 16580524, 17);
        // With max 3 the bar fills in thirds as loadStep grows; values at or above 3 draw a full
        // bar.
        this.drawProgressBar(graphics, 15, 130, 146, 6, 14930332, 10841899, GameScreen.loadStep, 3);
    }
    
    private void paintTitleImage(final Graphics graphics) {
        graphics.drawImage(GameEngine.images[4], 0, 0, 20);
        // blinkCounter % 10 from 6 to 9 shows the prompt on 4 of every 10 frames.
        if (this.blinkCounter++ % 10 >= 6) {
            Gfx.drawOutlinedString(graphics, "\u6309 5 \u952e\u7ee7\u7eed", 88, 140, 12020736, 16580524, 17);
        }
        if (this.engine.getKeyPressed() == 16) {
            this.state = 2;
            // The title image reference is released when leaving this screen.
            GameEngine.images[4] = null;
            this.engine.clearKeys();
        }
    }
    
    private void paintSoundPrompt(final Graphics graphics) {
        Gfx.fillRect(graphics, 0, 0, 176, 220, 0);
        Gfx.drawOutlinedString(graphics, "\u662f", 3, 219, 12020736, 16580524, 36);
        Gfx.drawOutlinedString(graphics, "\u5426", 173, 219, 12020736, 16580524, 40);
        Gfx.drawOutlinedString(graphics, "\u662f\u5426\u64ad\u653e\u58f0\u97f3", 88, 110, 12020736, 16580524, 17);
        final int key = this.engine.getKeyPressed();
        int done = 0;
        // 65536 keeps the current sound and 131072 stops it; both continue to title loading in
        // state 1, and any other key leaves the prompt waiting.
        switch (key) {
            case 65536:
                done = 1;
                this.setProgress();
                break;
            case 131072:
                this.sound.stop(false);
                done = 1;
                this.setProgress();
                break;
            default:
                break;
        }
        if (done != 0) {
            this.state = 1;
            this.engine.clearKeys();
        }
    }
    
    private void paintSoundMenu(final Graphics graphics) {
        Gfx.fillRect(graphics, 0, 0, 176, 220, 0);
        if (this.updateMenu(graphics, GameScreen.titles[4], GameScreen.volumeMenu)) {
            if (GameScreen.lastKey != 16 && GameScreen.lastKey != 65536) {
                if (GameScreen.lastKey == 131072) {
                    GameScreen.lastKey = 0;
                    this.state = 2;
                    this.setProgress();
                    // Selected 2 is the sound row of the main menu; when paused, row 1 is the
                    // sound row of the pause menu.
                    this.selected = 2;
                    if (this.paused) {
                        this.state = 3;
                        this.selected = 1;
                    }
                }
            }
            else {
                GameScreen.lastKey = 0;
                switch (this.selected) {
                    case 0: {
                        // Music restarts only if the player reports sound enabled; the three rows
                        // set volume 80, 50 and 30, and row 3 stops playback.
                        if (this.sound.isEnabled()) {
                            this.sound.play(0, -1);
                        }
                        this.sound.setVolume(80);
                        this.state = 2;
                        this.setProgress();
                        break;
                    }
                    case 1: {
                        if (this.sound.isEnabled()) {
                            this.sound.play(0, -1);
                        }
                        this.sound.setVolume(50);
                        this.state = 2;
                        this.setProgress();
                        break;
                    }
                    case 2: {
                        if (this.sound.isEnabled()) {
                            this.sound.play(0, -1);
                        }
                        this.sound.setVolume(30);
                        this.state = 2;
                        this.setProgress();
                        break;
                    }
                    case 3: {
                        this.sound.stop(false);
                        this.state = 2;
                        this.setProgress();
                        break;
                    }
                    default:
                        break;
                }
                // Same return rows as the back branch: main-menu sound row 2, or pause-menu row 1
                // when paused.
                this.selected = 2;
                if (this.paused) {
                    this.state = 3;
                    this.selected = 1;
                    return;
                }
            }
        }
    }
    
    /** Loads the current level step by step while typing out the chapter's time and place. */
    private void paintChapterIntro(final Graphics graphics) throws IOException, InterruptedException {
        Gfx.fillRect(graphics, 0, 0, 176, 220, 0);
        // loadLevel runs one loading step per frame before anything is drawn; on the frame it
        // finishes, the state becomes 5 and play begins on the next frame.
        this.loadLevel(GameScreen.level);
        // Levels without an intro row still load; only the text and the bar are skipped.
        if (GameScreen.level >= GameScreen.chapterIntro.length) {
            return;
        }
        final String[] lines = GameScreen.chapterIntro[GameScreen.level];
        // Each line is centered on the 176-pixel width using the font's width of the whole string.
        final int firstX = (176 - graphics.getFont().substringWidth(lines[0], 0, lines[0].length())) / 2;
        final int secondX = (176 - graphics.getFont().substringWidth(lines[1], 0, lines[1].length())) / 2;
        // The number of characters shown grows with loadStep over eight steps across both lines:
        // with lines of 6 and 7 characters, step 4 gives 13*4/8 = 6, the whole first line, and
        // step 5 gives 8, the first line plus 2 characters of the second.
        final int shown = (lines[0].length() + lines[1].length()) * GameScreen.loadStep / 8;
        if (shown > lines[0].length()) {
            int secondShown = shown - lines[0].length();
            Gfx.drawOutlinedString(graphics, lines[0].substring(0, lines[0].length()), firstX, 70, 7105644, 16777215, 20);
            // Past step 8 the count exceeds the total, so the second line is clamped to its
            // length.
            if (secondShown > lines[1].length()) {
                secondShown = lines[1].length();
            }
            Gfx.drawOutlinedString(graphics, lines[1].substring(0, secondShown), secondX, 90, 7105644, 16777215, 20);
        }
        else {
            Gfx.drawOutlinedString(graphics, lines[0].substring(0, shown), firstX, 70, 7105644, 16777215, 20);
        }
        // Uses loadStep - 1 against max 11, so this bar fills over loading steps 1 to 12.
        this.drawProgressBar(graphics, 15, 146, 146, 6, 14930332, 10841899, GameScreen.loadStep - 1, 11);
        this.engine.clearKeys();
    }
    
    private void drawProgressBar(final Graphics graphics, final int x, final int y, final int width, final int height, final int borderColor, final int fillColor, int value, final int max) {
        // The outline is drawn with four lines, then the inside is filled in 10-bit fixed point:
        // width 146, max 3 and value 2 give (149504/3)*2 >> 10 = 97 pixels, and value 3 gives 145,
        // one less than the width, so the fill stays inside the border.
        graphics.setColor(borderColor);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x + width, y, x + width, y + height);
        graphics.drawLine(x, y + height, x + width, y + height);
        graphics.setColor(fillColor);
        if (value >= max) {
            value = max;
        }
        graphics.fillRect(x + 1, y + 1, (width << 10) / max * value >> 10, height - 1);
    }
    
    /** Sets up the clip area and scroll bar for a text page. */
    private void layoutText(final Graphics graphics, final String content) {
        // The layout is fixed: a 156x180 clip at (10, 20) and a 6-pixel-wide bar at x 156 spanning
        // the same 180 pixels.
        this.scrollY = 0;
        this.barY = 0;
        this.clipX = 10;
        this.clipY = 20;
        this.clipWidth = 156;
        this.clipHeight = 180;
        this.barX = 156;
        this.barTop = 20;
        this.barWidth = 6;
        this.barHeight = 180;
        // scrollRange first holds the full text height, measured with the wrap width that
        // readString stored in textLayout[4].
        this.scrollRange = Gfx.measureHeight(content, GameScreen.textLayout[4]);
        // Thumb length is clipHeight squared over text height in 10-bit fixed point: a 360-pixel
        // text gives (360<<10)/180 = 2048, then (180<<20)/2048 >> 10 = 90, half the bar for half
        // the text visible.
        this.barLength = (this.clipHeight << 20) / ((this.scrollRange << 10) / this.clipHeight) >> 10;
        // From here on scrollRange is the hidden part: 360 - 180 = 180 in the example.
        this.scrollRange -= this.clipHeight;
        this.scrollStep = 5;
        if (this.scrollRange > 0) {
            // Spreads the bar over the scroll steps: (180 - 0 - 4) / (180/5) = 4 pixels of thumb
            // per 5-pixel text step in the example.
            this.barStep = (this.barHeight - this.barY - 4) / ((this.scrollRange + this.scrollY) / this.scrollStep);
            return;
        }
        // Text that fits gets a thumb that does not move.
        this.barStep = 0;
    }
    
    /**
     * The thumb is three one-pixel vertical lines at x+2 to x+4, starting offset pixels below y+2
     * and barLength long; paintText passes barY as the offset.
     */
    public final void drawScrollBar(final Graphics graphics, final int x, final int y, final int offset, final int width, final int height) {
        graphics.setColor(16702393);
        graphics.drawLine(x, y, x, y + height);
        graphics.drawLine(x, y, x + width, y);
        graphics.drawLine(x + width, y, x + width, y + height);
        graphics.drawLine(x, y + height, x + width, y + height);
        graphics.drawLine(x + 2, y + 2 + offset, x + 2, y + 2 + this.barLength + offset);
        graphics.drawLine(x + 3, y + 2 + offset, x + 3, y + 2 + this.barLength + offset);
        graphics.drawLine(x + 4, y + 2 + offset, x + 4, y + 2 + this.barLength + offset);
    }
    
    private void paintText(final Graphics graphics) {
        Gfx.fillRect(graphics, 0, 0, 176, 220, 0);
        // The clip confines the text to the page area; it is restored to the whole screen before
        // the header and arrows are drawn.
        graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        // scrollY is added to the text's y from textLayout[3], so a negative scrollY moves the
        // text up.
        Gfx.drawWrappedString(graphics, this.text, GameScreen.textLayout[2], GameScreen.textLayout[3] + this.scrollY, GameScreen.textLayout[4], 12020736, 16580524, 20);
        this.drawScrollBar(graphics, this.barX, this.barTop, this.barY, this.barWidth, this.barHeight - 1);
        graphics.setClip(0, 0, 176, 220);
        // Held keys are read here, but each handled key clears the engine's keys, so each one
        // moves the text by one scrollStep.
        final int key = this.engine.getKeyHeld();
        if (this.updateTextHeader(graphics, this.textTitle, key)) {
            this.state = 2;
            this.setProgress();
            // Reference comparison with titles[5] tells the help page from the about page; 3 and 4
            // are their main-menu rows, and 2 is help in the pause menu.
            if (this.textTitle == GameScreen.titles[5]) {
                this.selected = 3;
            }
            else {
                this.selected = 4;
            }
            if (this.paused) {
                this.state = 3;
                this.selected = 2;
            }
            this.text = null;
        }
        else if (key == 8) {
            this.engine.clearKeys();
            this.scrollY -= this.scrollStep;
            if (this.scrollY <= -this.scrollRange - 20) {
                this.scrollY = -this.scrollRange - 20;
            }
            else {
                this.barY += this.barStep;
                if (this.scrollRange + this.scrollY > this.scrollStep) {
                    // Recomputes the thumb step from the space left below the thumb divided by the
                    // text steps left, so the thumb ends near the bar's bottom when the text does.
                    this.barStep = (this.barHeight - this.barY - this.barLength - 2) / ((this.scrollRange + this.scrollY) / this.scrollStep);
                }
            }
        }
        else if (key == 4) {
            this.engine.clearKeys();
            this.scrollY += this.scrollStep;
            if (this.scrollY >= 0) {
                this.scrollY = 0;
            }
            else {
                this.barY -= this.barStep;
                if (this.scrollY < -this.scrollStep) {
                    // Going back up, the step is the thumb's current offset divided by the text
                    // steps left to the top.
                    this.barStep = this.barY / (-this.scrollY / this.scrollStep);
                }
            }
        }
        // Resource 53 is requested on every frame before ResourcePool.get(53) draws the arrows; a
        // failure is only printed.
        try {
            ResourcePool.load(53, 2);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        ++this.arrowTick;
        // blinking scroll arrows: down at the top, up at the bottom, both in between
        if (this.scrollY == 0) {
            // arrowTick % 4 moves each arrow between two positions 3 pixels apart every two
            // frames.
            if (this.arrowTick % 4 >= 2) {
                ResourcePool.get(53).draw(graphics, this.barX - 10, this.clipY + this.clipHeight - 5, 19);
                return;
            }
            ResourcePool.get(53).draw(graphics, this.barX - 10, this.clipY + this.clipHeight - 8, 19);
            return;
        }
        if (this.scrollY == -this.scrollRange) {
            if (this.arrowTick % 4 >= 2) {
                ResourcePool.get(53).draw(graphics, this.barX - 10, this.clipY + 5, 1073741843);
                return;
            }
            ResourcePool.get(53).draw(graphics, this.barX - 10, this.clipY + 8, 1073741843);
            return;
        }
        // Between the two ends both arrows are drawn.
        if (this.arrowTick % 4 >= 2) {
            ResourcePool.get(53).draw(graphics, this.barX - 10, this.clipY + this.clipHeight - 5, 19);
        }
        else {
            ResourcePool.get(53).draw(graphics, this.barX - 10, this.clipY + this.clipHeight - 8, 19);
        }
        if (this.arrowTick % 4 >= 2) {
            ResourcePool.get(53).draw(graphics, this.barX - 10, this.clipY + 5, 1073741843);
            return;
        }
        ResourcePool.get(53).draw(graphics, this.barX - 10, this.clipY + 8, 1073741843);
    }
    
    /**
     * Only 131072 leaves this screen, going back to the main menu.
     */
    private void paintEnding(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        Gfx.drawOutlinedString(graphics, " \u5267\u7ec8 ", 88, 110, 33317, 11272113, 17);
        // Anchor 40 is bottom-right, placing this label in the screen's lower-right corner.
        Gfx.drawOutlinedString(graphics, " \u7ee7\u7eed ", 176, 220, 33317, 11272113, 40);
        if (this.engine.getKeyPressed() == 131072) {
            this.state = 2;
            this.setProgress();
            this.engine.clearKeys();
        }
    }
    
    /**
     * Same layout and exit key as paintEnding, with a different message.
     */
    private void paintFailure(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        Gfx.drawOutlinedString(graphics, " \u5931\u8d25 ", 88, 110, 33317, 11272113, 17);
        Gfx.drawOutlinedString(graphics, " \u7ee7\u7eed ", 176, 220, 33317, 11272113, 40);
        if (this.engine.getKeyPressed() == 131072) {
            this.state = 2;
            this.setProgress();
            this.engine.clearKeys();
        }
    }
    
    private void paintExit(final Graphics graphics) {
        Gfx.fillRect(graphics, 0, 0, 176, 220, 0);
        if (this.updateMenu(graphics, GameScreen.titles[7], GameScreen.yesNo)) {
            if (GameScreen.lastKey == 65536 || GameScreen.lastKey == 16) {
                GameScreen.lastKey = 0;
                switch (this.selected) {
                    case 0: {
                        // Row 0 writes the save store and then calls notifyDestroyed to end the
                        // MIDlet.
                        this.save.save();
                        ((MIDlet) this.engine.midlet).notifyDestroyed();
                        this.engine.clearKeys();
                        this.setProgress();
                        break;
                    }
                    case 1: {
                        this.state = 2;
                        this.setProgress();
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            if (GameScreen.lastKey == 131072) {
                this.state = 2;
                this.setProgress();
            }
        }
    }
    
    /**
     * Releases the previous Stage in this order, release, ResourceCache.clear, dispose, then
     * Stage.clearStatics, before loading starts; with no Stage yet it only sets the state. The
     * loading itself happens in paintChapterIntro from the next frame, starting at loadStep 0.
     */
    public final void startLoading(final Graphics graphics) throws IOException, InterruptedException {
        this.state = 4;
        GameScreen.loadStep = 0;
        if (this.stage != null) {
            this.stage.release();
            ResourceCache.clear();
            this.stage.dispose();
            Stage.clearStatics();
        }
    }
    
    public final void restoreLevel() {
        GameScreen.level = this.savedLevel;
    }
    
    public final void loadTitle() throws IOException, InterruptedException {
        // Each call does one step of Stage.loadTitle with the current loadStep and advances it; on
        // the finishing step it also resets level and the menu fields and moves to the title image
        // in state 22.
        this.engine.clearKeys();
        if (Stage.loadTitle(GameScreen.loadStep)) {
            ++GameScreen.loadStep;
            GameScreen.level = 0;
            this.firstItem = 0;
            this.selected = 0;
            this.blinkCounter = 0;
            this.state = 22;
            this.setProgress();
            return;
        }
        ++GameScreen.loadStep;
    }
    
    public final void loadLevel(final int levelIndex) throws IOException, InterruptedException {
        // Called once per frame by paintChapterIntro; Stage.loadLevel returns true on the step
        // that completes, and only then is Stage.current taken as the running stage.
        if (Stage.loadLevel(this, levelIndex, GameScreen.loadStep)) {
            this.stage = Stage.current;
            ++GameScreen.loadStep;
            ResourceCache.finish();
            this.stage.init();
            // Level 0 is a new game: the save is cleared and lives and checkpoint start at 5 and
            // -1 before being written.
            if (levelIndex == 0) {
                this.save.clear();
                Player.lives = 5;
                Stage.checkpoint = -1;
            }
            // Slot layout matches the main menu's load: 1 level, 3 lives, 2 checkpoint.
            this.save.setInt(1, 1, levelIndex);
            this.save.setInt(3, 1, Player.lives);
            this.save.setInt(2, 1, Stage.checkpoint);
            final int length = Unlocks.flags.length;
            for (int i = 0; i < length; ++i) {
                // Each unlock flag is stored as 1 or 0 at its own index, read back by paintLoad
                // with getFlag.
                if (Unlocks.flags[i]) {
                    this.save.setFlag(i, 1, 1);
                }
                else {
                    this.save.setFlag(i, 1, 0);
                }
            }
            Stage.controller.reset();
            this.save.save();
            // Enters play; the engine timer is reset as play starts, as pause does when play
            // stops.
            this.state = 5;
            this.sound.stop(false);
            Gfx.reset();
            this.engine.resetTimer();
            return;
        }
        ++GameScreen.loadStep;
    }
    
    public final void onSuspend() {
        // Only a running game in state 5 is paused on suspend; other screens are left as they are.
        if (this.state == 5) {
            this.pause();
        }
    }
    
    public final void showSoundPrompt() {
        this.state = 14;
        this.setProgress();
    }
    
    public final void init() {
        // Both must be set before the menus run, since the menus use save and sound without null
        // checks.
        this.save = SaveStore.open("TURTLES1.0", 4);
        this.sound = SoundPlayer.create("/res/sound.bin", 4);
    }
    
    public final void render(final Graphics graphics) {
        // frame counts render calls and drives the level-select blink.
        ++this.frame;
        try {
            // States without a case draw nothing.
            switch (this.state) {
                case 0:
                    this.engine.paintSplash(graphics);
                    break;
                case 1:
                    this.paintLoading(graphics);
                    break;
                case 2:
                    this.paintMainMenu(graphics);
                    break;
                case 3:
                    this.paintPauseMenu(graphics);
                    break;
                case 4:
                    this.paintChapterIntro(graphics);
                    break;
                case 5:
                    // During play the stage updates before it paints, once per frame.
                    this.stage.update();
                    this.stage.paint(graphics);
                    break;
                case 8:
                    this.paintFailure(graphics);
                    break;
                case 10:
                case 11:
                    this.paintText(graphics);
                    break;
                case 14:
                    this.paintSoundPrompt(graphics);
                    break;
                case 15:
                    this.paintOverwrite(graphics);
                    break;
                case 16:
                    this.paintLevelSelect(graphics);
                    break;
                case 17:
                    this.restoreLevel();
                    this.startLoading(graphics);
                    break;
                case 19:
                    this.paintLoad(graphics);
                    break;
                case 20:
                    this.paintExit(graphics);
                    break;
                case 21:
                    this.paintEnding(graphics);
                    break;
                case 22:
                    this.paintTitleImage(graphics);
                    break;
                case 23:
                    this.paintSoundMenu(graphics);
                    break;
                case 100:
                    this.paintError(graphics);
                    break;
                default:
                    break;
            }
            return;
        }
        catch (Exception ex) {
            // Any exception from a screen or a loader switches to state 100, so the next frames
            // show its text instead of the failing screen.
            this.showError(ex);
            ex.printStackTrace();
            return;
        }
    }
    
    public final void showError(final Exception ex) {
        // Only stores the text; paintError draws it from the next render on.
        this.state = 100;
        this.errorMessage = ex.toString();
    }
    
    public final void paintError(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(16711680);
        graphics.drawString(this.errorMessage, 0, 0, 20);
        graphics.drawString(this.errorMessage, 0, 0, 20);
    }
    
    public final void pause() {
        // From play, switches to the pause menu and sets paused so sub-screens return there; from
        // any other state it only clears keys and stops the sound, which is checked for null
        // first.
        if (this.state == 5) {
            this.state = 3;
            this.paused = true;
            this.setProgress();
            this.engine.resetTimer();
            this.engine.clearKeys();
            if (this.sound != null) {
                this.sound.stop(false);
                return;
            }
        }
        else {
            this.engine.clearKeys();
            if (this.sound != null) {
                this.sound.stop(false);
            }
        }
    }
}
