/*
 * Full-screen MIDP canvas that routes each paint to one of six screens, picked by an integer
 * state, and keeps the latest key press as an action code that screens poll. The show methods
 * create or fetch the screen for a state and then call switchState(), which records the previous
 * state and clears the pending key. The screen objects are static and shared. create() must run
 * before getInstance() is useful, and reloadScene() must load a field scene before state 1 can
 * paint. Raw key codes pass through mapKey(): digits 1 to 9 become actions 0 to 8, 16 means no
 * key, and the soft-key helpers compare against 65536 and 131072.
 */
package com.obvilio.game;

import com.obvilio.data.Database;
import com.obvilio.engine.ComplexAnimation;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.Sprite;
import com.obvilio.miniGame.MoleGame;
import com.obvilio.other.BuyDealer;
import com.obvilio.other.DealerBase;
import com.obvilio.other.EquipDealer;
import com.obvilio.other.PageManager;
import com.obvilio.other.SellDealer;
import com.obvilio.other.TradeMenu;
import com.obvilio.other.TradePanel;
import com.obvilio.util.GameUtil;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Main canvas: dispatches painting and key input to the active screen.
 */
public final class GameCanvas extends Canvas {

    /** Index of the active screen (0 to 5). */
    private int state;
    /**
     * Null until reloadScene() first loads a scene, so showField() and state 1 need reloadScene() to
     * have run.
     */
    private static GameScene fieldScene;
    /**
     * Screen for state 0; every create() call rebuilds it around the new canvas, and showGame()
     * sets its sub-state before switching to it.
     */
    private static GameScreen gameScreen;
    /**
     * Taken from BattleScene.getInstance() in create(); dispatchTouch() starts its loading, and
     * reloadScene() releases its buffer before a new scene loads.
     */
    private static BattleScene battleScene;
    /**
     * Screen for state 3, fetched from PageManager by showOther() and set to null by
     * closeOverlays().
     */
    private static PageManager otherScreen;
    /**
     * Screen for state 4, built anew around the chosen dealer by each showOverlay() call and set
     * to null by closeOverlays().
     */
    private static TradePanel overlayScreen;
    /** Minigame overlay. */
    private static MoleGame miniGameScreen;
    /** True while paint() is on the call stack; exposed as isNotPainting(). */
    private volatile boolean painting;
    /**
     * Used by quitGame() to end the application through destroyApp(false).
     */
    public GameMIDlet midlet;
    
    private static GameCanvas instance;
    /**
     * Graphics of the most recent paint() call, kept for getGraphics(); it stays null until the
     * first paint.
     */
    private static Graphics graphics;
    
    private int frameCount;
    
    /** Font used for all canvas text rendering. */
    private Font font;

    /** Screen that was active before the latest switchState() call. */
    private int previousState;

    /** True once the field scene has been loaded at least once. */
    private boolean initialized;

    
    /**
     * Holds a single action: each press overwrites it, and a release or clearKeyAction() puts it
     * back to 16.
     */
    private int keyAction;
    
    private boolean ready;

    /** Key actions of the digit keys 1 to 9. */
    private static int[] digitKeyActions = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    
    /**
     * The font reference is copied from GameUtil.font once, at construction, so later reassigning
     * GameUtil.font does not reach this canvas.
     */
    private GameCanvas(GameMIDlet midlet) {
        super.setFullScreenMode(true);
        this.midlet = midlet;

        painting = false;
        initialized = false;
        ready = false;
        
        font = GameUtil.font;
    }

    /**
     * Replaces any earlier instance and starts in state 0, the game screen; the field scene is not
     * loaded here.
     */
    public static final GameCanvas create(GameMIDlet app) {

        // instance is set first, so getInstance() already returns the new canvas while GameScreen
        // and BattleScene are being set up.
        instance = new GameCanvas(app);
        
        gameScreen = new GameScreen(instance);		
        battleScene = BattleScene.getInstance();
        instance.state = 0;
        
        return instance;
    }
    
    public static GameCanvas getInstance() {
        return instance;
    }
    
    public static Graphics getGraphics() {
        return graphics;
    }
    
    public final Font getFont() {
        return font;
    }
    
    public final void markReady() {
        ready = true;
    }
    
    /**
     * Each repaint marks painting, counts the frame, applies the canvas font and then draws only
     * the screen for the current state; a state outside 0 to 5 draws nothing.
     */
    public final void paint(Graphics g) {

        painting = true;

        frameCount++;
        
        g.setFont(font);
        // Stored before drawing, so code reached from the render calls can fetch this same
        // Graphics through getGraphics().
        graphics = g;
        
        switch(state) {
            case 0: {
                gameScreen.render(g);
                break;
            }
            case 1: {
                // In state 1 the field scene's update() runs inside paint, so its logic advances
                // once per repaint, before it is drawn.
                fieldScene.update();
                fieldScene.render(g);
                break;
            }
            case 2:
                battleScene.render(g);
                break;
            case 3:
                otherScreen.render(g);
                break;
            case 4:
                overlayScreen.paint(g);
                break;
            case 5:
                miniGameScreen.paint(g);
                break;
        }

        painting = false;              
    }

    /**
     * Passes the three values unchanged to battleScene.startLoadingThread() and then switches to
     * state 2.
     */
    public final void dispatchTouch(int i, int j, boolean flag) {
    	
    	battleScene.startLoadingThread(i, j, flag);
    	switchState(2);
    	
    }
    
    /**
     * fieldScene must already be loaded by reloadScene(), or this throws.
     */
    public final void showField() {
        fieldScene.resetScreen();
        switchState(1);
    }
    
    public final void showOther() {
        
        // PageManager.getInstance() is fetched on every call, so state 3 shows whatever instance
        // PageManager holds at that moment.
        otherScreen = PageManager.getInstance();
        switchState(3);
    }
    
    /**
     * j picks the side and i the dealer: j 0 with i 0 gives TradeMenu, j 0 with any other i gives
     * BuyDealer, j non-zero with i 0 gives SellDealer, and anything else gives EquipDealer. For
     * example, showOverlay(2, 1) opens an EquipDealer panel.
     */
    public final void showOverlay(int i, int j) {
    	
    	DealerBase dealer;
    	
        if(j == 0) {
            if(i == 0)  dealer = new TradeMenu();
            else dealer = new BuyDealer();
        }
        else {
        	if (i == 0) dealer = new SellDealer();
        	else dealer = new EquipDealer();
        }
        
        overlayScreen = new TradePanel(dealer);
        switchState(4);
        
    }
    
    /**
     * MoleGame.create(s) supplies the screen for state 5; closeOverlays() drops it again.
     */
    public final void showMiniGame(String s) {
    	
        miniGameScreen = MoleGame.create(s);
        switchState(5);
        
    }

    /**
     * The sub-state is set on the game screen before the switch, so the next paint of state 0
     * already uses it.
     */
    public final void showGame(int i) {

        gameScreen.setState(i);
        switchState(0);
        
    }

    /**
     * Every screen change passes through here. The old state is kept for closeOverlays(), and the
     * pending key is cleared so the press that caused the change is not read again by the new
     * screen.
     */
    private final void switchState(int i) {

        previousState = state;
        state = i;
        clearKeyAction();
        
    }
    
    /**
     * Releases the screens for states 3 to 5 and returns to the field only when the screen before
     * the last switch was the field. For example, field then showOverlay() leaves previousState 1
     * and state 4, so showField() resets the field and goes back to state 1. For any other
     * previous state, state is left as it is.
     */
    public final void closeOverlays() {
    	
        otherScreen = null;
        overlayScreen = null;
        miniGameScreen = null;
        switch(previousState) {
            case 1: {
                showField();
                break;
            }
        }
        
    }
    
    public static GameScene getFieldScene() {
        return fieldScene;
    }

    public static BattleScene getBattleScene() {
        return battleScene;
    }
    
    /**
     * Loads the database, preloads the sprites and animations in initEngineFlags(), obtains
     * SaveData.getInstance(), then loads sound data from /res/sound.bin and the images;
     * reloadScene() later reads its scene id from that save data.
     */
    public void initResources() {

        Database.load();
        initEngineFlags();

        SaveData.getInstance();
        GameUtil.loadSound("/res/sound.bin", 2);
        GameUtil.loadImages();
        
    }
	
    /**
     * Loads four sprites and ten animations, each with second argument 1; MessageBox later reads
     * sprites 610 and 611 through Sprite.getCachedSprite().
     */
    private final void initEngineFlags() {
        
        Sprite.loadSprite(610, 1);
        Sprite.loadSprite(611, 1);
        Sprite.loadSprite(616, 1);
        Sprite.loadSprite(617, 1);
        ComplexAnimation.loadAnimation(5, 1);
        ComplexAnimation.loadAnimation(13, 1);
        ComplexAnimation.loadAnimation(14, 1);
        ComplexAnimation.loadAnimation(8, 1);
        ComplexAnimation.loadAnimation(15, 1);
        ComplexAnimation.loadAnimation(40, 1);
        ComplexAnimation.loadAnimation(29, 1);
        ComplexAnimation.loadAnimation(28, 1);
        ComplexAnimation.loadAnimation(34, 1);
        ComplexAnimation.loadAnimation(27, 1);
        
    }

    /**
     * Stops sound and then asks the MIDlet to destroy itself; an Exception from either step is
     * swallowed, so none escapes quitGame().
     */
    public final void quitGame() {
    	
        try {
            GameUtil.stopSound();
            midlet.destroyApp(false);
        } catch (Exception ex) { }
        
    }
    
    /**
     * The saved scene id is passed to loadScene to choose the field scene.
     */
    public final void reloadScene() {

        // Both branches end the same way, with the progress animation and then finishSceneLoad(),
        // which shows the new field.
        int sceneId = SaveData.getInstance().getSceneId();
        // On a reload, scripts stop and the old scene and battle buffer are released before
        // the new scene is loaded; releaseUnused() runs only after loading.
        if(initialized) {
            ScriptManager.getInstance().stop();
            ComplexAnimation.resetStatus();
            fieldScene.release();
            battleScene.releaseBuffer();
            fieldScene = GameScene.loadScene(this, sceneId);
            ComplexAnimation.releaseUnused();
        } else {
            fieldScene = GameScene.loadScene(this, sceneId);
        }
        gameScreen.animateProgress();
        finishSceneLoad();
        
    }

    /**
     * Sets initialized, so every later reloadScene() releases the previous scene first.
     */
    private final void finishSceneLoad() {
    	
        // The stage state is saved after the scene reset and before the current cell loads;
        // showField() then resets the screen and switches to state 1.
        fieldScene.resetScene();
        SaveData.getInstance().saveStageState();
        fieldScene.loadCurrentCell();
        initialized = true;
        showField();
        clearKeyAction();
    }
    
    /**
     * The platform calls this when the canvas leaves the display; only sound is stopped, and the
     * current state is kept.
     */
    public void hideNotify() {
    	GameUtil.stopSound();
    }
    

    /**
     * Lets other threads see whether a paint is under way; painting is volatile, so the value
     * written in paint() is visible to them.
     */
    public final boolean isNotPainting() {
        return !painting;
    }

    /**
     * Touch input is ignored because both pointer handlers are empty, so only keys produce
     * actions.
     */
    protected void pointerPressed(int i, int j) { }

    protected void pointerReleased(int i, int j) { }
    
    /**
     * The raw code is mapped at once; screens later poll the mapped action through getKeyAction().
     */
    protected final void keyPressed(int keyCode) {
        keyAction = mapKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // 16 means no key
        keyAction = 16;
        
    }
    
    /**
     * Returns the latest action without consuming it; callers that must react once per press, such
     * as MessageBox, follow it with clearKeyAction().
     */
    public final int getKeyAction() {
        return keyAction;
        
    }
    
    public final void clearKeyAction() {
        keyAction = 16;
    }
    
    /**
     * Layout types 0, 2 and 3 share the primary table, 1 and 5 the secondary, and 4 the tertiary;
     * any other type maps every key to 0.
     */
    private final int mapKey(int keyCode) {
        
        // key layout type, fixed at 0
        switch(0) {
            case 0:
            case 2:
            case 3:
                return mapKeyPrimary(keyCode);
            
            case 1:
            case 5:
                return mapKeySecondary(keyCode);
            
            case 4:
                return mapKeyTertiary(keyCode);
            
            default:
                return 0;
        }
    }
    
    /**
     * Digits '1' to '9' (codes 49 to 57) give actions 0 to 8, matching digitKeyActions. '0' gives
     * 32, '*' (42) gives 64, -6 gives 65536 and -7 gives 131072. Some other codes share a digit's
     * action; for example, -1 and 1 both give 1, like '2'. Any code not listed returns 0, the same
     * action as '1'.
     */
    private final int mapKeyPrimary(int keyCode) {
        
        int i = 0;
        
        switch (keyCode) {
            case 49: // '1'
                i = 0;
                break;
            
            case 50: // '2'
            case -1:
            case 1:
                i = 1;
                break;
            
            case 51: // '3'
                i = 2;
                break;
            
            case 52: // '4'
            case -3:
            case 2:
                i = 3;
                break;
            
            case 53: // '5'
            case -5:
                i = 4;
                break;
            
            case 54: // '6'
            case -4:
            case 5:
                i = 5;
                break;
            
            case 55: // '7'
                i = 6;
                break;
            
            case 56: // '8'
            case -2:
            case 6:
                i = 7;
                break;
            
            case 57: // '9'
                i = 8;
                break;
            
            case 48: // '0'
                i = 32;
                break;
            
            case -6:
                i = 65536;
                break;
            
            case -7:
                i = 131072;
                break;
            
            case 42:
                i = 64;
                break;
        }
        
        return i;
    }
    
    /**
     * Uses the same digit, '0' and '*' actions as mapKeyPrimary; only the extra codes differ. For
     * example, -2 and 2 give 3, -20 and 20 give 4, ±21 gives 65536 and ±22 gives 131072.
     */
    private final int mapKeySecondary(int keyCode) {
        
        int i = 0;
        
        switch (keyCode) {
            case 49: // '1'
                i = 0;
                break;
            
            case 50: // '2'
            case -1:
            case 1:
                i = 1;
                break;
            
            case 51: // '3'
                i = 2;
                break;
            
            case 52: // '4'
            case -2:
            case 2:
                i = 3;
                break;
            
            case 53: // '5'
            case -20:
            case 20:
                i = 4;
                break;
            
            case 54: // '6'
            case -5:
            case 5:
                i = 5;
                break;
            
            case 55: // '7'
                i = 6;
                break;
            
            case 56: // '8'
            case -6:
            case 6:
                i = 7;
                break;
            
            case 57: // '9'
                i = 8;
                break;
            
            case 48: // '0'
                i = 32;
                break;
            
            case -21:
            case 21:
                i = 65536;
                break;
            
            case -22:
            case 22:
                i = 131072;
                break;
            
            case 42:
                i = 64;
                break;
        }
        
        return i;
    }
    
    /**
     * Keeps the digit actions of mapKeyPrimary and accepts both its codes and some secondary ones:
     * -21, -6 and 21 give 65536, while -22, -8, -7 and 22 give 131072.
     */
    private final int mapKeyTertiary(int keyCode) {
        
        int i = 0;
        
        switch (keyCode) {
            case 49: // '1'
                i = 0;
                break;
            
            case 50: // '2'
            case -1:
            case 1:
                i = 1;
                break;
            
            case 51: // '3'
                i = 2;
                break;
            
            case 52: // '4'
            case -3:
            case 2:
                i = 3;
                break;
            
            case 53: // '5'
            case -5:
            case 20:
                i = 4;
                break;
            
            case 54: // '6'
            case -4:
            case 5:
                i = 5;
                break;
            
            case 55: // '7'
                i = 6;
                break;
            
            case 56: // '8'
            case -2:
            case 6:
                i = 7;
                break;
            
            case 57: // '9'
                i = 8;
                break;
            
            case 48: // '0'
                i = 32;
                break;
            
            case -21:
            case -6:
            case 21:
                i = 65536;
                break;
            
            case -22:
            case -8:
            case -7:
            case 22:
                i = 131072;
                break;
            
            case 42:
                i = 64;
                break;
        }
        
        return i;
    }
    
    /**
     * At layout 0 this is true for action 65536; layouts 2 and 3 swap it with isSoftRight(), which
     * then tests 131072.
     */
    public final boolean isSoftLeft() {
    	
        switch(0) {
            case 0:
            case 1:
            case 4:
            case 5:
                return keyAction == 65536;
            
            case 2:
            case 3:
                return keyAction == 131072;
            
            default:
                return false;
        }
        
    }
    
    public final boolean isSoftRight() {
    	
        switch(0) {
            case 0:
            case 1:
            case 4:
            case 5:
                return keyAction == 131072;
            
            case 2:
            case 3:
                return keyAction == 65536;
            
            default:
                return false;
        }
        
    }
    
    /**
     * True for action 4, or for the action isOkKey() accepts, which is 65536 at layout 0.
     */
    public final boolean isSelectPressed() {
    	
        return isCancelKey() || isOkKey();
        
    }
    
    /**
     * Delegates entirely to isFireKeyAlt(); at layout 0 both test for action 131072.
     */
    public final boolean isFireKey() {
    	
        return isFireKeyAlt();
        
    }

    public boolean isFireKeyAlt() {
    	
        switch(0) {
            case 1:
                return keyAction == 65536;
            
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                return keyAction == 131072;
            
            default:
                return false;
        }
        
    }
    
    /**
     * Action 4 comes from key '5' or code -5 in the primary table.
     */
    public final boolean isCancelKey() {
    	
        return keyAction == 4;
        
    }
    
    /**
     * At layout 0 this tests action 65536, the same value isSoftLeft() tests, so both report the
     * same press.
     */
    public final boolean isOkKey() {
    	
        switch(0) {
            case 1:
                return keyAction == 131072;
            
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                return keyAction == 65536;
            
            default:
                return false;
        }
        
    }
    
    /**
     * Each of the four index getters returns a constant per layout; at layout 0 this one gives 0,
     * getNavIndex() gives 1, getAltIndex() gives 0 and getAltIndexTwo() gives 1.
     */
    public final int getSoftKeyIndex() {
    	
        switch(0) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                return 0;
            
            case 1:
                return 1;

            default:
                return 0;
        }
        
    }
    
    public final int getNavIndex() {

        switch(0) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
                return 1;
            
            case 1:
                return 0;

            default:
                return 0;
        }
        
    }
    
    public final int getAltIndex() {
    	
        switch(0) {
            case 0:
            case 1:
            case 4:
            case 5:
                return 0;
            
            case 2:
            case 3:
                return 1;
                
            default:
                return 0;
        }
        
    }
    
    public final int getAltIndexTwo() {
    	
        switch(0) {
            case 0:
            case 1:
            case 4:
            case 5:
                return 1;
            
            case 2:
            case 3:
                return 0;
            
            default:
                return 0;
        }
        
    }

}
