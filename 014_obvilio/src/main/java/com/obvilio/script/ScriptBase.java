/*
 * Abstract base for script hosts. Subclasses must supply message display, step and busy queries,
 * unit updates, three-string script calls and the interactive flag. They may override the many
 * hooks that here do nothing or return a fixed default. Drawing methods forward straight to the
 * Graphics given at construction, and loading goes to ResourceLoader, EngineContext and Sprite.
 * selectTeam changes GameData, showDialog dispatches through Controller, and endScript clears
 * MainCanvas key state.
 */
package com.obvilio.script;

import com.obvilio.engine.EngineContext;
import com.obvilio.engine.Sprite;
import com.obvilio.game.Controller;
import com.obvilio.game.GameData;
import com.obvilio.game.MainCanvas;
import com.obvilio.game.TileSprite;
import com.obvilio.util.ResourceLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for script hosts; drawing calls go to the given Graphics.
 */
public abstract class ScriptBase {
    /**
     * Target of every drawing call below; set once in the constructor.
     */
    private Graphics graphics;

    public ScriptBase(Graphics g) { this.graphics = g; }

    public String decodeString(String r, int s) { return ResourceLoader.decodeString(r, s); }
    public Image loadImage(String n, int s) { return ResourceLoader.loadImage(n, s); }
    /**
     * Builds an EngineContext for p with 2 as the second argument on each call.
     */
    public EngineContext getSprite(int p) { return EngineContext.create(p, 2); }
    /**
     * The default yields null, so callers must handle null on hosts that do not override it, such
     * as GameScriptAdapter.
     */
    public TileSprite getUnit(int id) { return null; }
    public Sprite getAnimation(int n) { return Sprite.loadSprite(n, 2); }
    public void setSpeed(int engine, int speed) {}

    public void showDialog(int type) { Controller.getInstance().dispatch(type); }

    public abstract void updateUnit(int id, int x, int y);

    public void setUnitAttackMode(int id, int x) {}

    public abstract void showMessage(String msg);
    public abstract int getStep();
    public void onSelect(int index) {}
    public void clearTarget() {}

    public abstract void executeScript(String a, String b, String c);

    public void focusUnit(int id, int mask) {}
    public void spawnUnit(int id, int x, int y, int dir, int team) {}
    public void spawnUnitAt(int id, int x, int y, int dir, int team) {}
    public void setUnitRect(int id, int x, int y, int width) {}
    /**
     * Query defaults answer true for ready, alive, waiting, skippable and ready-state. attackUnit
     * and checkResources answer false, and the numeric unit queries answer 0.
     */
    public boolean isUnitReady(int id) { return true; }
    public void moveUnitTo(int id, int x, int y) {}
    public void stopUnit(int id) {}
    public void setFlag(int idx, int arg, int state, int flag) {}
    public void setUnitPosition(int id, int x, int y) {}

    public void setUnitMode(int id, int x) {}
    public abstract void sendMessage(int id, String msg, int color, int flags);
    public void sendNotice(int id, String msg, int color, int flags) {}
    public abstract boolean isInteractive();
    public int getUnitHp(int id) { return 0; }
    public int getUnitMaxHp(int id) { return 0; }
    public int getUnitLevel(int id) { return 0; }
    public void removeUnit(int id) {}
    public void selectAllUnits(int team) {}
    public void deselectAllUnits(int team) {}
    public void setUnitTarget(int id, int x, int y) {}
    public void copyUnitPosition(int dst, int src) {}
    public void setDialogText(String text) {}
    public void unlockUnit(int id, int x, int y) {}
    public void clearSelection() {}
    public boolean isReadyState() { return true; }
    public void setUnitArea(int id, int cx, int cy, int radius) {}
    public boolean attackUnit(int src, int tgt) { return false; }
    public boolean isUnitAlive(int id) { return true; }

    public abstract boolean isBusy();

    public void runCommand(int cmd, int a, int b, int c, int d) {}
    /**
     * Mode 0 only calls selectSide. Any other mode stores the side and then prepares its effect:
     * team 0 gets 1 point, team 1 copies team 0's points and adds costs, and other teams get
     * nothing more.
     */
    public void selectTeam(int mode, int team) {
        GameData data = GameData.getInstance();
        if (mode == 0) {
            data.selectSide(team);
        } else {
            data.setSide(team);
            switch (team) {
            case 0:
                data.getEffect(team).setPoints(1);
                break;
            case 1:
                data.getEffect(team).setPoints(data.getEffect(0).getPoints());
                int refCount = data.getEffect(0).getPoints();
                // Probes indices 4 to 8 against team 0's points and adds each positive result as a
                // cost in slot i - 4, so slots 0 to 4 are used. For example, a probe returning 3
                // at i=6 adds cost 3 to slot 2.
                for (int i = 4; i <= 8; i++) {
                    int val = data.getEffect(team).probe(refCount, i);
                    if (val > 0) {
                        data.getEffect(team).addCost(i - 4, val);
                    }
                }
                break;
            default:
                break;
            }
        }
    }
    public void applyResourceDelta(int resType, int amount, int slot) {}
    public void applyResourceSet(int resType, int amount, int slot) {}
    public boolean checkResources() { return false; }
    public void setSlot(int a, int b) {}
    public void endTurn() {}
    public void applyUnits() {}
    public void endUnits() {}
    public void endBattle() {}
    public void flushQueue() {}
    public void refreshView() {}
    public void resetView() {}
    public void clearOverlay(int id) {}
    public void setOption(int value) {}
    public void setColor(int r, int g, int b) { graphics.setColor(r, g, b); }
    public void setClip(int x, int y, int w, int h) { graphics.setClip(x, y, w, h); }
    public void drawLine(int x, int y, int w, int h) { graphics.drawLine(x, y, w, h); }
    public void drawRect(int x, int y, int w, int h) { graphics.drawRect(x, y, w, h); }
    public void fillRect(int x, int y, int w, int h) { graphics.fillRect(x, y, w, h); }
    public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) { graphics.drawRoundRect(x, y, w, h, arcW, arcH); }
    public void drawImage(Image img, int x, int y, int anchor) { graphics.drawImage(img, x, y, anchor); }
    public void drawText(String text, int x, int y, int anchor) { graphics.drawString(text, x, y, anchor); }
    public void setMode(int mode) {}
    public void reset() {}
    public void setPending(int mode) {}
    public boolean isWaiting() { return true; }
    public boolean isSkippable() { return true; }
    public void pauseScript() {}
    public void resumeScript() {}
    public void endScript() { MainCanvas.getInstance().clearKeyState(); }
    public void endFrame() {}
    public int getScrollX() { return 0; }
    public int getScrollY() { return 0; }
    public int getCursorX() { return 0; }
    public int getCursorY() { return 0; }
    public void scrollTo(int cx, int cy) {}
    public void moveCursorBy(int id, int type, int dir) {}
    public void selectUnit(int id, int team) {}
    public void playEffect(int a, int b, int c, int d, int e) {}

    // Maps the current screen state to a scene index; -1 when it has none.
    public int getSceneIndex() {
        // For example, state 3 gives 4 and state 7 gives 8, while states 0, 2, 6 and other
        // unlisted values keep -1.
        int state = MainCanvas.getInstance().getState();
        int index = -1;
        switch (state) {
            case 1:
                index = 2;
                break;
            case 3:
                index = 4;
                break;
            case 4:
                index = 5;
                break;
            case 5:
                index = 6;
                break;
            case 7:
                index = 8;
                break;
            default:
                break;
        }
        return index;
    }
}
