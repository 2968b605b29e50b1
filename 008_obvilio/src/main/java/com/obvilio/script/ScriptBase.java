package com.obvilio.script;

import com.obvilio.engine.Animation;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameProgress;
import com.obvilio.game.ScriptHost;
import com.obvilio.game.Sprite;
import com.obvilio.util.ResourceUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract base shared by all script hosts. Most unit and scene calls here are empty or return a
 * fixed neutral value, so a subclass overrides only what its scene supports, while speech,
 * messages, dialogs, the running and battle-over checks, commandUnit and the dialog result must be
 * supplied. The concrete helpers load resources, change GameProgress coins and stage locks, turn
 * the canvas key action into a type code, and draw on the Graphics context given at construction.
 */
public abstract class ScriptBase {
    /**
     * Every drawing helper and getGraphics share this one context, so color and clip set through
     * it stay in force for every later draw.
     */
    private Graphics graphics;

    public ScriptBase(Graphics g) {
        this.graphics = g;
    }

    public String loadText(String file, int index) {
        return ResourceUtil.readStringEntry(file, index);
    }

    public Image loadImage(String file, int index) {
        return ResourceUtil.loadImageEntry(file, index);
    }

    /**
     * Loads an engine Animation through loadAnimation, always with 2 as its second argument.
     */
    public Animation getSprite(int index) {
        return Animation.loadAnimation(index, 2);
    }

    /**
     * Returns the engine-side com.obvilio.engine.Sprite, not the com.obvilio.game.Sprite that
     * getUnit returns, and also passes 2 as the second argument.
     */
    public com.obvilio.engine.Sprite getAnimation(int index) {
        return com.obvilio.engine.Sprite.loadSprite(index, 2);
    }

    public void onTimer(int x, int y) {
    }

    public void selectStage(int index) {
        ScriptHost.getInstance().dispatchKey(index);
    }

    /**
     * Hosts without units return null here, so callers of the base must allow for no unit.
     */
    public Sprite getUnit(int id) {
        return null;
    }

    public void setUnitMode(int id, int mode) {
    }

    public abstract void commandUnit(int unitId, int state, int blink);

    public void setUnitFlag(int id, int value) {
    }

    public void setUnitPos(int id, int x, int y) {
    }

    public void offsetUnit(int id, int dx, int dy) {
    }

    public void spawnEffect(int t, int x, int y, int b) {
    }

    public void setUnitEmote(int id, int value) {
    }

    public void spawnEffectAt(int t, int x, int y, int b, int i) {
    }

    public void setUnitRange(int id, int a, int b, int c) {
    }

    public void setUnitAttr(int id, int attr, int value, int flag) {
    }

    /**
     * The defaults for the ready, arrived, level-done, input and can-act checks are true, so a
     * script waiting on any of them goes on at once when the host has no units.
     */
    public boolean isUnitReady(int id) {
        return true;
    }

    public void setUnitTarget(int id, int x, int y) {
    }

    public void stopUnit(int id) {
    }

    public abstract void showSpeech(int encoded, String content, int portrait, int speaker);

    public abstract boolean isRunning();

    public int getUnitX(int id) {
        return 0;
    }

    public int getUnitY(int id) {
        return 0;
    }

    public int getUnitState(int id) {
        return 0;
    }

    public void focusUnit(int id) {
    }

    public void enableUnit(int id) {
    }

    public void disableUnit(int id) {
    }

    public void setUnitVelocity(int id, int vx, int vy) {
    }

    public void copyUnitPos(int id, int source) {
    }

    public boolean unitCollides(int id, int id2) {
        return false;
    }

    public boolean hasUnitArrived(int id) {
        return true;
    }

    public abstract boolean isBattleOver();

    public void handleCommand(int cmd, int a, int b, int c, int d) {
    }

    public boolean checkTurnEnd() {
        return false;
    }

    public boolean isLevelDone() {
        return true;
    }

    public void onMessageEnd(String info) {
    }

    public boolean isInputEnabled() {
        return true;
    }

    public void refresh() {
    }

    public void updateView() {
    }

    public void updateUnits() {
    }

    /**
     * Coins must be at least the cost. For example, 10 coins allow a cost of 10 but refuse 11. A
     * refused request leaves the coins untouched and returns false.
     */
    public boolean spendPoints(int actionPoint) {
        GameProgress progress = GameProgress.getInstance();
        if (progress.getCoins() < actionPoint) {
            return false;
        }
        progress.spendCoins(actionPoint);
        return true;
    }

    public abstract void showMessage(String str);

    public void nextLevel() {
    }

    public void onIdle(int i) {
    }

    public void onPause() {
    }

    public void showText(int index, String content, int x, int y) {
    }

    public void setPlayerTurn(int i, int x) {
    }

    public void setActivePlayer(int i, int m) {
    }

    public void setStatus(int index, int status) {
    }

    public void saveState() {
    }

    public void onResume() {
    }

    public void onStart() {
    }

    public void onKeyPress(int type) {
    }

    public void loadLevel(int level) {
    }

    public void onUpdate() {
    }

    public void onInit() {
    }

    public void onAnimFrame(int i) {
    }

    public void advanceTurn(int a, int b) {
    }

    /**
     * Mode 0 locks the stage, and any other mode unlocks it.
     */
    public void setPlayerValue(int mode, int index) {
        GameProgress progress = GameProgress.getInstance();
        if (mode == 0) {
            progress.lockStage(index);
        } else {
            progress.unlockStage(index);
        }
    }

    public void controlCountdown(int action, int amount, int a3, int a4) {
    }

    public abstract void showDialog(String title, String option1, String option2);

    public void activatePlayer(int mode, int value, int mask) {
    }

    public int getCameraX() {
        return 0;
    }

    public int getCameraY() {
        return 0;
    }

    public int getFocusX() {
        return 0;
    }

    public int getFocusY() {
        return 0;
    }

    public void onDrag(int type, int value) {
    }

    public void onExit() {
    }

    public boolean canAct() {
        return true;
    }

    public abstract int getDialogResult();

    public void moveGroup(int x, int y, int radius, int targetx, int targety) {
    }

    /**
     * Maps the canvas key action to a type code: 1 to 2, 3 to 4, 4 to 5, 5 to 6 and 7 to 8. Any
     * other action, such as 2 or 6, gives -1.
     */
    public int getTypeCode() {
        int type = -1;
        switch (GameCanvas.getInstance().getKeyAction()) {
            case 1:
                type = 2;
                break;
            case 3:
                type = 4;
                break;
            case 4:
                type = 5;
                break;
            case 5:
                type = 6;
                break;
            case 7:
                type = 8;
                break;
        }
        return type;
    }

    public void onSelectIndex(int document) {
    }

    /**
     * Clears the canvas key action, so getTypeCode returns -1 until a new action is recorded.
     */
    public void resetState() {
        GameCanvas.getInstance().clearKeyAction();
    }

    public void onCancel() {
    }

    public void onFinish() {
    }

    public void setColor(int r, int g, int b) {
        this.graphics.setColor(r, g, b);
    }

    public void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int width, int height) {
        this.graphics.drawRect(x, y, width, height);
    }

    public void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        this.graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        this.graphics.drawImage(img, x, y, anchor);
    }

    public void drawString(String str, int x, int y, int anchor) {
        this.graphics.drawString(str, x, y, anchor);
    }

    public Graphics getGraphics() {
        return this.graphics;
    }
}
