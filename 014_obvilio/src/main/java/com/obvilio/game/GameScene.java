package com.obvilio.game;

import com.obvilio.engine.TileMap;
import com.obvilio.gameUtil.DialogListener;
import com.obvilio.gameUtil.TextMenuScreen;
import com.obvilio.other.ScreenManager;
import com.obvilio.script.GameScriptController;
import com.obvilio.script.ScriptBase;
import com.obvilio.script.ScriptReader;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.ResourceLoader;
import javax.microedition.lcdui.Graphics;

/**
 * In-game scene -- manages map rendering, flag-gated object display, dynamic
 * sprite updates, and all visual state transitions.
 */
public class GameScene extends GameMap implements DialogListener {

    // FSM state constants
    public static final int VISIBLE        = 0;
    public static final int SCRIPTING      = 1;
    public static final int MENU_OVERLAY   = 2;
    public static final int OPTION_POPUP   = 3;
    public static final int BODY           = 7;
    public static final int NOTICE         = 8;
    /**
     * This shares the value 3 with OPTION_POPUP, so the two states cannot be told apart. Any case
     * for one also matches the other.
     */
    public static final int INPUT_WAIT     = 3;
    public static final int TRANSITION     = 15;
    public static final int DIALOG         = 4;
    public static final int TEXT_SCROLL    = 9;
    public static final int TEXT_HOLD      = 13;
    public static final int TEXT_WAIT      = 5;
    public static final int PAGE_FLIP      = 6;
    public static final int FADE_IN        = 10;
    public static final int FADE_OUT       = 11;
    public static final int FULLSCREEN_OUT = 12;
    public static final int PAGE_TRANSITION = 14;

    public static final int CLOSING      = 21;
    public static final int SIDE_MENU     = 18;
    public int state;
    private int selection;
    private int startX, startY;
    private int pendingChoice;
    private int returnState;
    private int menuIndex;
    /**
     * This is one text line plus 6 pixels. For example, a line height of 14 gives 20.
     */
    private static final int PANEL_HEIGHT = GraphicsUtil.lineHeight + 6;

    // Text scroll fields
    private int slideOffset;
    private int textX, textY;
    private int lineCount;
    private int charsPerRow;

    private int slideX;
    private int pauseFrames;
    private boolean showOverlay;
    private boolean blinkEnabled;
    private boolean blinkOn;

    ScriptBase scriptRunner;

    /** Direct access to active scene instance. */
    public static GameScene activeScene = null;

    // Custom menu fields
    private int wipeProgress;
    private int wipeStep;
    private int wipeLimit;

    /** Action currently executing in this scene. */
    public Action currentAction;

    /**
     * Handles a touched tile: ids 90-92 go to the game logic, any other id
     * becomes the touch target and starts the script state.
     */
    public void handleTouch(int keyCode, int tileX, int tileY) {
        if (GameCanvas.checkFailed15()) return;
        switch (keyCode) {
            case 90:
            case 91:
            case 92:
                // Ids 90 to 92 map to item slots 0 to 2.
                MainCanvas.getGameLogic().onItemChosen(keyCode - 90);
                break;
            default: {
                GameData gd = GameData.getInstance();
                // The touch point is the tile's center in pixels. For example, tile 3 with
                // 16-pixel tiles gives 3 * 16 + 8 = 56.
                gd.setTouchPoint(keyCode, tileX * engine.tileWidth + (engine.tileWidth >> 1),
                    tileY * engine.tileHeight + (engine.tileHeight >> 1));
                gd.setActiveRole(getView().getType());
                state = SCRIPTING;
                getView().stop();
                gd.setActiveFacing(getView().directionBits);
                // The scene enters SCRIPTING before the host switches to its state 7.
                mapLayer.handleCommand(7);
                break;
            }
        }
    }

    /** Sets the focus sprite reference to the newly added sprite. */
    public void onSpriteAdded(TileSprite sprite) {
        if (GameCanvas.checkFailed8()) return;
        focus = sprite;
    }

    /** Forwards view switch events to the game data instance. */
    public void onViewChanged(HomingSprite newView) {
        view = newView;
        // This keeps the game data's view role in step with the new view.
        GameData.getInstance().setViewRole(newView.getType());
    }

    /** Skips segment loading while the host screen is in mode 2. */
    public void loadSegmentEntities() {
        // In mode 2, no segment entities are loaded.
        if (mapLayer.state == 2) return;
        super.loadSegmentEntities();
    }

    /** Main tick -- dispatches updates by FSM state. */
    public final void tick() {
        switch (state) {
            case VISIBLE:
            case SCRIPTING:
                updateSprites();
                loadSegmentEntities();
                stepScript();
                updateView();
                break;
            case MENU_OVERLAY:
                updateSprites();
                showMenuDialog();
                break;
            case SIDE_MENU:
                advanceWipe();
                break;
        }
        updateState();
    }

    /** Begins the scene-closing animation. */
    private void beginClose() {
        if (GameCanvas.checkFailed8()) return;
        state = CLOSING;
    }

    /** Resets scene state back to visible. */
    public void reset() {
        state = VISIBLE;
    }

    /** Returns true when tick logic can proceed -- no dialog and no running script. */
    public final boolean isReady() {
        return isInputReady();
    }

    /** Rebuilds and updates all active sprites. */
    public void updateSprites() {
        rebuildActive();
        TileSprite[] sprites = activeSprites;
        int count = activeCount;
        for (int i = 0; i < count; i++) {
            // rebuildActive still runs while closing, but sprites get no update or think.
            if (state != CLOSING) {
                sprites[i].update();
                sprites[i].think();
            }
        }
    }

    /** Returns true when all blocking conditions are clear. */
    private final boolean isInputReady() {
        if (GameCanvas.checkFailed15()) return false;
        if (!isDialogClosed()) return false;
        if (Controller.getInstance().isRunning()) return false;
        return true;
    }

    /** Handles the pause, exit and menu keys once nothing blocks input. */
    private final void updateState() {
        // Input waits while a dialog is open or the controller is running.
        if (!isReady()) {
            return;
        }
        switch (state) {
            case VISIBLE:
            case SCRIPTING:
                // Pause and exit are read only in VISIBLE and SCRIPTING. The menu key works in
                // every state once input is ready. The keys are cleared each time so one press
                // acts only once.
                if (mapLayer.isPausePressed()) {
                    mapLayer.suspendScene();
                    mapLayer.showPauseMenu();
                    mapLayer.clearKeyState();
                } else if (mapLayer.isExitPressed()) {
                    mapLayer.suspendScene();
                    mapLayer.clearKeyState();
                } else if (mapLayer.isMenuPressed()) {
                    mapLayer.enterMenuScene();
                    mapLayer.resetMenuCursor();
                    mapLayer.clearKeyState();
                }
                break;
            default:
                if (mapLayer.isMenuPressed()) {
                    mapLayer.enterMenuScene();
                    mapLayer.resetMenuCursor();
                    mapLayer.clearKeyState();
                }
                break;
        }
    }

    /** Delegates to the shared controller to step action events. */
    private final void stepScript() {
        if (GameCanvas.checkFailed8()) return;
        Controller.getInstance().step();
    }

    /** State machine renderer -- dispatches paint logic by current state. */
    public final void paintState(Graphics g) {
        switch (state) {
            case VISIBLE:
            case SCRIPTING:
            case MENU_OVERLAY:
            case OPTION_POPUP:
            case TRANSITION:
                paintWorld(g);
                break;
            case DIALOG:
                paintWorld(g);
                paintMenu(g);
                break;
            case TEXT_WAIT:
                waitForTap(g);
                break;
            case PAGE_FLIP:
                waitForReady(g);
                break;
            case BODY:
                paintWorld(g);
                break;
            case NOTICE:
                slideIn(g);
                break;
            case TEXT_SCROLL:
                scrollText(g);
                break;
            case FADE_IN:
                waitKeyThenFade(g);
                break;
            case FADE_OUT:
                slideOut(g);
                break;
            case FULLSCREEN_OUT:
                wipeIn(g);
                break;
            case TEXT_HOLD:
                holdDraw(g);
                break;
            case PAGE_TRANSITION:
                wipeOut(g);
                break;
            case SIDE_MENU:
                paintWipe(g);
                break;
            case CLOSING:
                paintWorld(g);
                break;
        }
    }

    /** Renders the full game scene: camera, map, sprites, flash, banner, dialog. */
    private final void paintWorld(Graphics g) {
        updateShake();
        draw(g);
        paintHook(g);
        paintSprites(g);
        paintFlash(g);
        paintBanner(g);
        paintIcon(g);
        if (mapLayer.state != 3) {
            paintDialog(g);
        }
    }

    /** Draws the black overlay and the black/white blink effect. */
    public final void paintFlash(Graphics g) {
        if (showOverlay) {
            GraphicsUtil.fillClipped(g, 0, 0, 176, 208, 0);
        }
        if (blinkEnabled) {
            // blinkOn flips on every painted frame, so the screen alternates black and white at
            // the paint rate. This is drawn over the overlay.
            if (blinkOn) {
                GraphicsUtil.fillClipped(g, 0, 0, 176, 208, 0);
                blinkOn = false;
            } else {
                GraphicsUtil.fillClipped(g, 0, 0, 176, 208, 0xffffff);
                blinkOn = true;
            }
        }
    }

    /** Extra painting hook; draws nothing here. */
    public final void paintHook(Graphics g) {
    }

    /** Draws the soft-key labels while the view is active and a script is busy. */
    private final void paintBanner(Graphics g) {
        if (getView().isActive() && scriptRunner.isBusy()) {
            // Outside mode 1 the bottom bar is drawn. In mode 1 the two key labels go in the
            // bottom corners instead.
            if (mapLayer.state != 1) {
                GraphicsUtil.drawSoftKeys(g, 0);
            } else {
                GraphicsUtil.drawOutlinedText(g, GameConfig.leftKeyLabel, 2, 206,
                        Graphics.LEFT | Graphics.BOTTOM,
                        273, 0xfcfcec);
                GraphicsUtil.drawOutlinedText(g, GameConfig.rightKeyLabel, 174, 206,
                        Graphics.RIGHT | Graphics.BOTTOM,
                        273, 0xfcfcec);
            }
        }
    }

    /** Returns true when the focus sprite is locked. */
    public final boolean isFocusLocked() {
        return getFocus().isLocked();
    }

    /** Initializes level data: spawns sprites and applies save states. */
    public void initLevel() {
        resetIdCounter();
        scriptRunner = null;
        MainCanvas.getInstance();
        scriptRunner = new GameScriptController(MainCanvas.getGraphics(), this);

        // Clear the attached flag of every map object
        for (int i = 0; i < spriteGroups.length; i++) {
            // Groups that are null are skipped.
            for (int j = 0; spriteGroups[i] != null && j < spriteGroups[i].length; j++) {
                spriteGroups[i][j].isAttached = false;
            }
        }

        markListDirty();
        final int signalCount = records.length;
        for (int i = 0; i < signalCount; i++) {
            records[i].reset();
        }
        for (int i = 0; i < dataLength; i++) {
            acquireSprite(-1, dataOffsets[i]);
            if (getMapLayer().hasValue(currentLevel, dataOffsets[i])) {
                final TileSprite sprite = getSprite(dataOffsets[i]);
                if (TileSprite.isSpecialState(sprite.getType())) {
                    sprite.removeFromScene();
                } else if (sprite.state == 2 || sprite.state == 3
                        || (sprite.state & 0x7fffffff) == 2 || (sprite.state & 0x7fffffff) == 3) {
                    sprite.setState(4);
                } else if (sprite.state == 5) {
                    sprite.removeFromScene();
                } else if (sprite.hasDirection) {
                    // This value is 1 with the sign bit set, the same form that line 347 tests
                    // for.
                    sprite.setState(-2147483647);
                } else {
                    sprite.setState(1);
                }
            }
        }
        // This block must run before the next one, because the next one sets cheatsApplied and
        // would stop it from running.
        if (GameScreen.cheatsEnabled && !GameScreen.cheatsApplied) {
            if (GameScreen.optionValues[4] > 0) {
                GameData.getInstance().addItem(0, GameScreen.optionValues[4]);
            }
        }
        if (GameScreen.cheatsEnabled && !GameScreen.cheatsApplied) {
            GameScreen.cheatsApplied = true;
            // This selects the party by a remainder from 0 to 6. Values 3 to 6 match no case, so
            // both members stay removed.
            final int n3 = GameScreen.optionValues[3] % 7;
            final GameData gameData = GameData.getInstance();
            // The option counts hundreds. For example, 5 gives 500.
            gameData.setMoney(GameScreen.optionValues[7] * 100);
            gameData.removeMember(0);
            gameData.removeMember(1);
            switch (n3) {
            case 0:
                gameData.addMember(0);
                gameData.getMember(0).addExperience(GameScreen.optionValues[6] * 10);
                break;
            case 1:
                gameData.addMember(1);
                gameData.getMember(1).addExperience(GameScreen.optionValues[6] * 10);
                break;
            case 2:
                gameData.addMember(0);
                gameData.addMember(1);
                break;
            }
        }
        // This only fills in a level that is still 0. A nonpositive option gives level 1 to both
        // members.
        if (GameScreen.optionValues != null && GameData.getInstance().getMember(0).getLevel() == 0) {
            if (GameScreen.optionValues[5] <= 0) {
                GameData.getInstance().getMember(0).setLevel(1);
                GameData.getInstance().getMember(1).setLevel(1);
            } else {
                GameData.getInstance().getMember(0).setLevel(GameScreen.optionValues[5]);
                GameData.getInstance().getMember(1).setLevel(GameScreen.optionValues[5]);
            }
        }
        // This runs last. Once the state is CLOSING, updateSprites stops updating sprites and tick
        // runs no update branch.
        beginClose();
    }

    /** Snaps the camera to the focus sprite and loads the sprites of its segment. */
    public void snapToFocus() {
        snapTo(focus, getScreenWidth(), getScreenHeight());
        // The camera is kept with 10 fractional bits, and the shift gives whole pixels. For
        // example, 5120 becomes 5.
        final int n = cameraX >> 10;
        final int n2 = cameraY >> 10;
        engine.setCamera(n, n2);
        // This is the row-major segment index. For example, with a 352-pixel map width, 176x208
        // segments and a camera at (200, 250), it is 1 * 2 + 1 = 3.
        final int segment = n2 / segmentHeight * (engine.getMapWidth() / segmentWidth)
                + n / segmentWidth;
        // Any exception, including an index past the end of segmentUnloads, is printed and
        // swallowed, and currentSegment is still set below.
        try {
            for (int i = 0; segmentUnloads[segment] != null && i < segmentUnloads[segment].length; i++) {
                acquireSprite(-1, segmentUnloads[segment][i]);
                if (getMapLayer().hasValue(currentLevel, segmentUnloads[segment][i])) {
                   getSprite(segmentUnloads[segment][i]).reportToScene();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        currentSegment = segment;
        notifyUnits();
    }

    /** Runs the action when its first parameter is 1. */
    public void onRecordLoaded(Action action) {
        // Only a first parameter of 1 runs the action. Other values are ignored.
        switch (action.getParams()[0]) {
        case 1:
            runAction(action);
            break;
        }
    }

    /** Enters a map at the given position using the given flag. */
    public void startMap(int[] levels, int startPos, int endPos, boolean isNewGame) {
        startX = startPos;
        startY = endPos;
        BalanceTable.getInstance().setPicked(levels);
        enterMap(isNewGame);
    }

    /** Enters a map at the given position; the flag comes from the balance table. */
    public void loadMap(int[] levels, int startPos, int endPos) {
        startX = startPos;
        startY = endPos;
        final BalanceTable balanceTable = BalanceTable.getInstance();
        balanceTable.setPicked(levels);
        // The entry flag is the balance table's noneRolled result for these levels.
        enterMap(balanceTable.noneRolled(levels));
    }

    /** Begins scene entry via the host screen. */
    private final void enterMap(boolean flag) {
        mapLayer.handleChoice(startX, startY, flag);
    }

    /** Starts the scripts of a triggered action. */
    private final void runAction(Action action) {
        final ScriptReader[] scripts = action.getScripts();
        // currentAction changes only when the action has scripts. Otherwise the previous one
        // stays.
        if (scripts != null) {
            Controller.getInstance().start(scripts, scriptRunner);
            currentAction = action;
        }
    }

    /**
     * Loads the scene in six steps, one step per call; returns true once the
     * last step is done.
     */
    public static boolean stepLoad(final MainCanvas host, int level) {
        // The level override applies on every call until initLevel sets cheatsApplied, so every
        // step of one load sees the same level.
        if (level == 1 && GameScreen.cheatsEnabled && !GameScreen.cheatsApplied
                && GameScreen.optionValues[1] > 0) {
            level = GameScreen.optionValues[1];
        }
        try {
            // loadCounter is not reset here. After the last step it stays at 5, so more calls run
            // startLevel again. If a step throws, the counter is not advanced and the next call
            // retries that same step.
            switch (GameMap.loadCounter) {

                case 0:
                    activeScene = createScene(host, level);
                    activeScene.currentLevel = level;
                    GameMap.loadCounter = 1;
                    break;
                    
                case 1:
                    activeScene.readHeader();
                    GameMap.loadCounter = 2;
                    break;
                case 2:
                    activeScene.readSegments();
                    GameMap.loadCounter = 3;
                    break;
                case 3:
                    activeScene.readRecords();
                    GameMap.loadCounter = 4;
                    break;
                case 4:
                    activeScene.loadResources();
                    activeScene.onReset();
                    GameMap.loadCounter = 5;
                    break;
                case 5:
                    activeScene.initLevel();
                    return true;
            }
            return false;
        } catch (Exception ex) {
            MainCanvas.getInstance().handleError(ex);
            ex.printStackTrace();
            return false;
        }
    }

    /** Allocates a new scene instance with tilemap and source data. */
    public static GameScene createScene(final MainCanvas mapLayer,int levelType) {
        final GameScene gameScene = new GameScene();
        gameScene.engine = new TileMap(176, 208);
        gameScene.mapLayer = mapLayer;
        // The level number picks the file from its tens digit and the entry from its units digit.
        // For example, 23 loads entry 3 of "/res/scene2.bin".
        int i = levelType/ 10;
        int j = levelType % 10;
        dataStream = ResourceLoader.load("/res/scene" + i + ".bin",j);
        return gameScene;
    }

    /** Checks if a tap position matches the required option. */
    public boolean checkTapTarget(final int buttonId, final int pos) {
        if (GameScreen.cheatsEnabled && !GameScreen.cheatsApplied) {
            // The remainder picks button 0, 1 or 2 for nonnegative options. A matching tap is
            // handled only while the cheats are not yet applied.
            final int opt = GameScreen.optionValues[2] % 3;
            if (buttonId == opt && isInList(pos)) {
                handleChoice(opt);
                return true;
            }
            return false;
        }
        switch (currentLevel) {
            case 0: {
                if (isInList(pos)) {
                    handleChoice(0);
                    return true;
                }
                break;
            }
            default: {
                final GameData gameData = GameData.getInstance();
                // On other levels a tap counts only when there is no focus and the button is the
                // leader's character id.
                if (getFocus() == null && isInList(pos)
                    && buttonId == gameData.getMember(gameData.getLeaderIndex()).getCharacterId()) {
                    return true;
                }
                break;
            }

        }
        return false;
    }

    /** Hook for a chosen option; does nothing. */
    private void handleChoice(final int choice) {
        switch (choice) {

        }
    }

    /** Checks if the touched position is in the object list. */
    public static boolean isInList(final int n) {
        for (int i = 0; i < dataLength; i++) {
            if (n == dataOffsets[i]) {
                return true;
            }
        }
        return false;
    }

    /** Renders the full sprite list with camera offsets. */
    public void paintSprites(final Graphics graphics) {
        final TileSprite[] array = activeSprites;
        final int activeCount = this.activeCount;
        orderSprites(array, activeCount);
        final int n = cameraX >> 10;
        final int n2 = cameraY >> 10;
        for (int i = 0; i < activeCount; i++) {
            // The clip is reset before each sprite so a clip left by one draw does not cut the
            // next.
            graphics.setClip(0, 0, 176, 208);
            if (array[i].isTriggered()) {
            }
            array[i].draw(graphics, n, n2, shakeOffset);
        }
    }

    /** Selection sort to order sprites by layer and depth. */
    private final void sortSprites(final TileSprite[] array, final int n) {
        // This is a selection sort, run every frame. It is not stable, so sprites with the same
        // layer and posY may swap order.
        for (int i = 0; i < n - 1; i++) {
            int j = i;
            for (int k = i + 1; k < n; k++) {
                // A lower layer is drawn first. Within a layer, a smaller posY is drawn first, so
                // it lies behind.
                if (isCloser(array[k], array[j])) {
                    j = k;
                }
            }
            if (i != j) {
                final TileSprite sprite = array[i];
                array[i] = array[j];
                array[j] = sprite;
            }
        }
    }

    /** Returns true when sprite a is drawn before sprite b. */
    private boolean isCloser(final TileSprite a, final TileSprite b) {
        if (GameCanvas.checkFailed8()) return false;
        // A null on either side compares as not closer, so nulls are never moved ahead of other
        // sprites.
        if (a == null || b == null) {
            return false;
        }
        if (a.getLayer() < b.getLayer()) {
            return true;
        }
        if (a.getLayer() > b.getLayer()) {
            return false;
        }
        return a.posY < b.posY;
    }

    /** Sorts sprites by stacking depth then Y position. */
    public final void orderSprites(final TileSprite[] array, final int n) {
        sortSprites(array, n);
    }

    /** Renders the active dialog overlay on top of the scene. */
    private final void paintDialog(final Graphics graphics) {
        if (helper != null) {
            helper.render(graphics);
        }
    }

    /** Opens a scrollable message overlay with the given text. */
    public final void showMessage(final String message) {
        helper = TextMenuScreen.getInstance(this);
        helper.showTimedMessage(message, 10);
    }

    /** Shows a two-part dialog in one continuous flow. */
    public final void showPair(final String header, final String body) {
        helper = TextMenuScreen.getInstance(this);
        helper.showTextPages(header, body);
    }

    /** Splits the message at the full-width colon and shows header and body. */
    public void showLabeled(final int saveData, final String message,
        final int optCount, final int optSelected) {
        if (GameCanvas.checkFailed8()) return;
        // If there is no full-width colon, indexOf gives -1 and substring throws. The exception is
        // printed and no dialog is shown.
        int pos = message.indexOf("\uff1a");
        try {
            showPair(message.substring(0, pos), message.substring(pos + 1));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** Returns true when the scrollable dialog has been dismissed. */
    public final boolean isDialogClosed() {
        return helper == null;
    }

    /** Shows three options in a scrollable dialog. */
    public final void showTriple(final String optA, final String optB, final String optC) {
        final String[] options = { optA, optB, optC };
        helper = TextMenuScreen.getInstance(this);
        helper.showMenu(options);
    }

    /** Returns the last selected option index. */
    public final int getSelection() {
        return selection;
    }

    /** Places every active party member except the leader at the view's position. */
    public final void notifyUnits() {
        final int x = view.getPosX();
        final int y = view.getPosY();
        final GameData gameData = GameData.getInstance();
        final int l = gameData.getLeaderIndex();
        final boolean[] x2 = gameData.getPartyFlags();
        final int length = x2.length;
        for (int i = 0; i < length; i++) {
            // Every flagged member except the leader is placed at the view's pixel position, with
            // 0 as the third argument.
            if (x2[i] && i != l) {
                acquireSprite(gameData.getSpriteId(i), -1).place(x, y, 0);
            }
        }
    }

    /** Removes all secondary unit sprites from the scene. */
    public final void endUnits() {
        final GameData gameData = GameData.getInstance();
        final int l = gameData.getLeaderIndex();
        final boolean[] x = gameData.getPartyFlags();
        final int length = x.length;
        for (int i = 0; i < length; i++) {
            if (x[i] && i != l) {
                // A member's sprite is registered under a fresh id, so it is found by its type:
                // 1000 plus the sprite id.
                final TileSprite sprite = getSprite(1000 + gameData.getSpriteId(i));
                if (sprite != null) {
                    sprite.removeFromScene();
                }
            }
        }
    }

    /** Sends every active party member except the leader toward the view's tile. */
    public final void applyUnits() {
        final int parentX = view.getTileX();
        final int parentY = view.getTileY();
        final GameData gameData = GameData.getInstance();
        final int l = gameData.getLeaderIndex();
        final boolean[] x = gameData.getPartyFlags();
        final int length = x.length;
        for (int i = 0; i < length; i++) {
            if (x[i] && i != l) {
                getSprite(1000 + gameData.getSpriteId(i)).findPath(parentX, parentY);
            }
        }
    }

    /** Returns true when all secondary units have reached the hero. */
    public final boolean allUnitsDone() {
        final GameData gameData = GameData.getInstance();
        final boolean[] shrinkValuesItems = gameData.getPartyFlags();
        final int length = shrinkValuesItems.length;
        for (int i = 0; i < length; i++) {
            // Unlike applyUnits, this also checks the leader's sprite when its flag is set. Sprites
            // are found by type, 1000 plus the sprite id, as in applyUnits.
            if (shrinkValuesItems[i] && !getSprite(1000 + gameData.getSpriteId(i)).hasNoPath()) {
                return false;
            }
        }
        return true;
    }

    /** Callback from dialog -- processes the selected option. */
    public void onDialogResult(final int n) {
        // The helper is cleared first so isDialogClosed is true again before the state changes.
        selection = n;
        helper = null;
        switch (state) {
            case INPUT_WAIT:
                confirmChoice();
                break;
            case BODY:
                state = returnState;
                break;
            // This is the TRANSITION value.
            case 15:
                mapLayer.handleCommand(8);
                break;
        }
    }

    /** Opens the secondary option overlay from an external trigger. */
    public final void setPendingChoice(final int selected) {
        pendingChoice = selected;
        state = MENU_OVERLAY;
    }

    /** Shows the three-option popup. */
    private final void showMenuDialog() {
        if (GameCanvas.checkFailed15()) return;
        // Moving to INPUT_WAIT makes the popup open once. MENU_OVERLAY would reopen it on every
        // tick.
        state = INPUT_WAIT;
        helper = TextMenuScreen.getInstance(this);
        final String[] options = { GameConfig.messages[1], GameConfig.messages[2],
                GameConfig.messages[3] };
        helper.showOptions(options, 1);
    }

    /** Processes the result from the option popup. */
    private final void confirmChoice() {
        switch (selection) {
            default:
                state = VISIBLE;
                break;
            case 0:
            case 1:
                // Going back to MENU_OVERLAY means the next tick calls showMenuDialog and shows
                // the popup again, unless the state is changed in the meantime.
                state = MENU_OVERLAY;
                MainCanvas.getInstance().openOverlay(pendingChoice, selection);
                break;
        }
    }

    /** Draws the current level name centered above the map. */
    private final void paintIcon(final Graphics graphics) {
        if (currentLevel >= 0) {
            GraphicsUtil.drawOutlinedText(graphics,
                    mapLayer.getMessage(currentLevel), 88, 0,
                    Graphics.HCENTER | Graphics.TOP,
                    0, 0xffffff);
        }
    }

    /** Suspends the scene, clears the keys and switches to the given screen. */
    public void sendEvent(final int n) {
        mapLayer.suspendScene();
        mapLayer.clearKeyState();
        ScreenManager.getInstance().switchTo(n);
    }

    /** Draws the in-game menu bar and handles its keys. */
    private final void paintMenu(final Graphics graphics) {
        final int n = 208 - PANEL_HEIGHT;
        final int n2 = 88
                - (5 + 2) * GraphicsUtil.cjkCharWidth / 2;
        final int n3 = n + PANEL_HEIGHT / 2;
        GraphicsUtil.fillClipped(graphics, 0, n, 176, PANEL_HEIGHT,
                0xfefec6);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(0, n, 176, PANEL_HEIGHT);
        final int[] array = GraphicsUtil.highlightColors;
        int n4 = n;
        for (int i = 0; i < array.length; i++) {
            graphics.setColor(array[i]);
            graphics.drawLine(0, n4, 176, n4);
            n4--;
        }
        String str = GameConfig.menuItems[menuIndex];
        // Item 2 shows the current on/off setting after its name.
        if (menuIndex == 2) {
            str += (GraphicsUtil.isEnabled() ? GameConfig.onLabel : GameConfig.offLabel);
        }
        graphics.setColor(0);
        graphics.drawString(str, 88, 188, Graphics.TOP | Graphics.HCENTER);
        if (mapLayer.isSelectPressed()) {
            handleMenu(menuIndex);
            mapLayer.clearKeyState();
        } else {
            final int length = GameConfig.menuItems.length;
            // Keys are cleared every frame after reading, so holding a key moves the cursor only
            // once.
            int key = mapLayer.getDirectionKey();
            mapLayer.clearKeyState();
            switch (key) {
            case 1:
            case 3:
                // Keys 1 and 3 move up and keys 5 and 7 move down. The index is clamped at both
                // ends and does not wrap.
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 0;
                    break;
                }
                break;
            case 5:
            case 7:
                menuIndex++;
                if (menuIndex >= length) {
                    menuIndex = length - 1;
                    break;
                }
                break;
            }
        }
    }

    /** Opens the help dialog. */
    private final void showHelp() {
        // BODY makes the dialog callback go back to returnState when the help is closed.
        state = BODY;
        helper = TextMenuScreen.getInstance(this);
        helper.showMessage(GameConfig.messages[4]);
        GraphicsUtil.setState(0, -1);
    }

    /** Routes a menu selection to the corresponding action. */
    private final void handleMenu(final int selectedIndex) {

        switch (selectedIndex) {
        case 0:
            // Choosing item 0 restores the state saved in returnState.
            state = returnState;
            GraphicsUtil.setState(0, -1);
            break;
        case 1:
            showHelp();
            break;
        case 2:
            GraphicsUtil.toggleEnabled();
            break;
        case 3:
            mapLayer.handleCommand(10);
            break;
        case 4:
            mapLayer.handleCommand(11);
            break;
        case 5:
            mapLayer.handleCommand(2);
            break;
        }
    }

    /** Waits for a key then returns to the menu. */
    private final void waitForTap(final Graphics graphics) {
        if (mapLayer.isAnyKeyPressed()) {
            state = DIALOG;
            mapLayer.clearKeyState();
        }
    }

    /** Waits for a key then returns to the menu. */
    private final void waitForReady(final Graphics graphics) {
        if (mapLayer.isAnyKeyPressed()) {
            state = DIALOG;
            mapLayer.clearKeyState();
        }
    }

    /** Slides in letterbox bars from top and bottom. */
    public final void beginSlideIn() {
        if (GameCanvas.checkFailed15()) return;
        state = NOTICE;
        slideOffset = 0;
    }

    /** Paints the black letterbox bars. */
    private final void paintBars(final Graphics graphics) {
        if (slideOffset == 0) {
            return;
        }
        // This centers a band slideOffset tall. At 104 the band runs from y 52 to 156.
        final int y = (208 - slideOffset) >> 1;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, y, 176, this.slideOffset);
        final int[] array = GraphicsUtil.highlightColors;
        // The highlight lines are drawn outward, above and below the black band.
        for (int i = 0; i < array.length; i++) {
            graphics.setColor(array[i]);
            graphics.drawLine(0, y - i, 176, y - i);
            graphics.drawLine(0, y + slideOffset + i, 176, y
                    + slideOffset + i);
        }
    }

    /** Grows the black bars until they reach full size. */
    private final void slideIn(final Graphics graphics) {
        paintWorld(graphics);
        // The bars grow 15 pixels a frame and are clamped to 104 on the seventh frame, which also
        // starts the text.
        slideOffset += 15;
        if (slideOffset >= 104) {
            slideOffset = 104;
            initText();
        }
        paintBars(graphics);
    }

    /** Computes text layout and starts text scrolling. */
    private final void initText() {
        state = TEXT_SCROLL;
        // One column is left free. For example, a 12-pixel width gives 176 / 12 - 1 = 13.
        charsPerRow = 176 / GraphicsUtil.cjkCharWidth - 1;
        // The shift binds looser than the subtraction, so this centers the grid. For example, a
        // 12-pixel char width gives 13 per row and (176 - 156) >> 1 = 10.
        textX = 176 - charsPerRow * GraphicsUtil.cjkCharWidth >> 1;
        // This is ceiling division. For example, 27 chars at 13 per row take 3 rows.
        this.lineCount = "".length() / charsPerRow;
        if ("".length() % charsPerRow != 0) {
            this.lineCount++;
        }
        // The text starts at the band's lower edge. With slideOffset 104, that is 208 - 52 = 156.
        textY = 208 - (208 - slideOffset >> 1);
    }

    /** Scrolls the text upward, then awaits dismissal. */
    private final void scrollText(final Graphics graphics) {
        paintWorld(graphics);
        // This is the band's top edge, and it matches paintBars.
        final int n = 208 - slideOffset >> 1;
        final int n2 = n - this.lineCount * GraphicsUtil.lineHeight;
        textY -= 2;
        // Scrolling ends once the last row has passed the band's top edge.
        if (textY <= n2) {
            finishText();
        }
        paintBars(graphics);
        // The clip keeps the text inside the band and off its one-pixel edge lines.
        graphics.setClip(0, n + 1, 176, slideOffset - 2);
        GraphicsUtil.drawCharGrid(graphics, textX, textY,
                GraphicsUtil.cjkCharWidth, GraphicsUtil.lineHeight, "", 0,
                charsPerRow, lineCount, 0);
    }

    /** Text scroll finished -- waiting for user input. */
    private final void finishText() {
        state = FADE_IN;
        mapLayer.clearKeyState();
    }

    /** Awaits the user to press a key before dismissing. */
    private final void waitKeyThenFade(final Graphics graphics) {
        paintWorld(graphics);
        paintBars(graphics);
        graphics.setColor(0);
        graphics.drawString(GameConfig.messages[5], 88,
                208 - GraphicsUtil.lineHeight >> 1, Graphics.HCENTER | Graphics.TOP);
        if (mapLayer.isDirectionKey()) {
            state = FADE_OUT;
            mapLayer.clearKeyState();
        }
    }

    /** Shrinks the black bars back toward the center. */
    private final void slideOut(final Graphics graphics) {
        paintWorld(graphics);
        // At 15 pixels a frame the bars shrink from 104 to 0 in seven frames, and then the host
        // state changes.
        slideOffset -= 15;
        if (slideOffset <= 0) {
            slideOffset = 0;
            mapLayer.handleCommand(2);
        }
        paintBars(graphics);
    }

    /** Starts the full-screen wipe-in animation. */
    public final void startWipeIn() {
        state = FULLSCREEN_OUT;
        slideX = -176;
    }

    /** Paints the black overlay rectangle at the current slide offset. */
    private final void paintBlackRect(final Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(slideX, 0, 176, 208);
    }

    /** Sliding a black overlay rectangle from left to right. */
    private final void wipeIn(final Graphics graphics) {
        paintWorld(graphics);
        // Starting from -176, the rectangle reaches 0 after 18 frames, because the overshoot of 4
        // is clamped.
        slideX += 10;
        if (slideX >= 0) {
            slideX = 0;
            startHold();
        }
        paintBlackRect(graphics);
    }

    /** Starts the hold-then-wipe-out sequence. */
    private final void startHold() {
        if (GameCanvas.checkFailed15()) return;
        state = TEXT_HOLD;
        pauseFrames = 20;
        notifyFrames();
    }

    /** Shows a message on the black screen for a number of frames. */
    private final void holdDraw(final Graphics graphics) {
        paintWorld(graphics);
        paintBlackRect(graphics);
        GraphicsUtil.drawOutlinedText(graphics, GameConfig.messages[6],
                88,
                104,
                Graphics.TOP | Graphics.HCENTER, 0xffffff, 0xdde951);
        // The decrement comes before the test, so 20 frames are drawn before PAGE_TRANSITION.
        if (--pauseFrames <= 0) {
            state = PAGE_TRANSITION;
        }
    }

    /** Pulls the black overlay rectangle to the right, then idles. */
    private final void wipeOut(final Graphics graphics) {
        paintWorld(graphics);
        // The rectangle leaves at the right edge after 18 frames, and then the scene returns to
        // VISIBLE.
        slideX += 10;
        if (slideX >= 176) {
            slideX = 176;
            state = VISIBLE;
        }
        paintBlackRect(graphics);
    }

    /** Refreshes every effect held by the game data. */
    private final void notifyFrames() {
        final Effect[] r = GameData.getInstance().getEffects();
        for (Effect effect : r) {
            effect.refresh();
        }
    }

    /** Processes script-driven state commands. */
    public void onEvent(final int n, final int n2) {
        switch (n) {
            case 1: {
                // Any value other than 1 turns the overlay off.
                if (n2 == 1) {
                    showOverlay = true;
                } else {
                    showOverlay = false;
                }
                break;
            }
            case 2: {
                // Only 1 and 2 change the blink. Other values leave it as it is.
                if (n2 == 1) {
                    blinkEnabled = true;
                    break;
                }
                if (n2 == 2) {
                    blinkEnabled = false;
                    break;
                }
                break;
            }
            case 4: {
                // The target is the camera position in whole pixels.
                setTarget(cameraX >> 10, cameraY >> 10);
                break;
            }
            case 5: {
                resetSnap();
                break;
            }
            case 7: {
                sendEvent(n2);
                break;
            }
        }
    }

    /** Clears the status of every party member and lets each recover. */
    public void resetUnits() {
        GameData gameData = GameData.getInstance();
        // Each member is cleared first and then recovers.
        for (int i = 0; i < gameData.getMemberCount(); i++) {
            gameData.getMember(i).clearStatus();
            gameData.getMember(i).recover();
        }
    }

    /** Increments wipe progress, completing the wipe on full fill. */
    private void advanceWipe() {
        // Progress is clamped to wipeLimit so paintWipe never draws past a full fill.
        if (++wipeProgress < wipeLimit) {
            return;
        }
        wipeProgress = wipeLimit;
        state = VISIBLE;
        // The overlay stays on after the wipe, so the screen remains black in the VISIBLE state.
        showOverlay = true;
    }

    /** Paints the wipe as black bands growing around evenly spaced lines. */
    private void paintWipe(final Graphics graphics) {
        // The bands are centered on lines wipeStep apart, and each is 2 * wipeProgress tall, so
        // they close the gaps once progress reaches half the step. wipeStep must be above zero or
        // this loop never ends.
        for (int i = wipeLimit; i <= 208 + wipeLimit; i += wipeStep) {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, i - wipeProgress, 176, wipeProgress << 1);
        }
    }

    /** Returns true when the current script is at its last command. */
    public boolean isLastStep() {
        final Controller controller = Controller.getInstance();
        // An empty command list gives a bound of -1, so any position counts as the last step.
        if (controller.getScript().getPosition() >= controller.getScript().commands.length - 1) {
            return true;
        }
        return false;
    }

    public Action getCurrentAction() {
        return currentAction;
    }

    public static GameScene getInstance() { return activeScene; }
    /** True for the leader's sprite type: that sprite reads the keys and the camera follows it. */
    public boolean canAttach(int type, int direction) {
        final GameData gameData = GameData.getInstance();
        return type == gameData.getSpriteId(gameData.getLeaderIndex());
    }

    /** The cheat menu's jump: loads scene level with the leader at (x, y). */
    public void enterScene(int level, int x, int y) {
        GameData.getInstance().setLevel(level);
        startX = x;
        startY = y;
        mapLayer.handleCommand(4);
    }

    public void endScene() {
        beginClose();
    }

    /** Ends the scripted turn and gives the map back to the player. */
    public void endTurn() {
        state = VISIBLE;
    }

    public void waitFrames(int frames) {
        pauseFrames = frames;
    }

    public void clearMenu() {
        showOverlay = false;
    }

    public void clearSelection() {
        selection = 0;
    }

    public void refreshPanel() {
        MainCanvas.getHud().refresh();
    }

    public void resetPanel() {
        showOverlay = false;
        blinkEnabled = false;
    }

    /** Sets tile of the cell (x, y). */
    public void applyTiles(int x, int y, int tile) {
        engine.setTile(x, y, tile);
    }
}
