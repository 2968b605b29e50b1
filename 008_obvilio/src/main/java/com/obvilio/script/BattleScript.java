/*
 * Lets a level script drive a GameScene by turning numeric unit ids into Sprite calls through
 * world.getSprite, and by passing scene, progress and countdown requests on to GameScene,
 * GameProgress and GameCanvas. The script's calls share no state beyond the scene reference and
 * one scratch array, so they can come in any order. Several methods add extra scene actions only
 * when the static GameScene.levelId holds a given value. Positions read back from sprites, the
 * camera and the focus hold 10 fraction bits and are shifted down to whole units before they are
 * returned.
 */
package com.obvilio.script;

import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameProgress;
import com.obvilio.game.GameScene;
import com.obvilio.game.Sprite;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class BattleScript extends ScriptBase {
    /**
     * Every unit, camera and focus method goes through this scene, so each unit id a script passes
     * must be one that getSprite resolves in this scene.
     */
    private GameScene world;
    /**
     * Scratch buffer that moveGroup refills on each call instead of allocating, so it holds only
     * the x, y and radius of the latest call.
     */
    private int[] args = new int[3];

    public BattleScript(Graphics ctx, GameScene scene) {
        super(ctx);
        this.world = scene;
    }

    public Sprite getUnit(int id) {
        return this.world.getSprite(id);
    }

    public void setUnitMode(int id, int mode) {
        Sprite unit = this.world.getSprite(id);
        switch (mode) {
            case 0:
                unit.remove();
                break;
            default:
                unit.fadeOut();
                break;
        }
        // This runs after either branch, so in level 9 both removal and fade-out also call
        // reportFinished.
        if (GameScene.levelId == 9) {
            unit.reportFinished();
        }
    }

    /**
     * Builds the sprite state from the requested state plus an optional flag bit, and sends it to
     * the sprite with setState.
     */
    public void commandUnit(int unitId, int state, int blink) {
        int a = 0;
        if (blink != 0) {
            // Integer.MIN_VALUE is the sign bit alone, so ORing it in keeps the low state bits.
            // For example, state 2 with blink 1 becomes 0x80000002.
            a = -2147483648;
        }
        Sprite unit = this.world.getSprite(unitId);
        try {
            // In level 51, unit 16 sent to state 2 is faded out and reported finished before its
            // state is set.
            if (GameScene.levelId == 51 && unitId == 16 && state == 2) {
                unit.fadeOut();
                unit.reportFinished();
            }
            unit.setState((a | state));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isInputEnabled() {
        return true;
    }

    public void setUnitTarget(int unitId, int x, int y) {
        this.world.getSprite(unitId).startPath(x, y);
    }

    public void stopUnit(int unitId) {
        this.world.getSprite(unitId).resetNow();
    }

    public void showSpeech(int encoded, String content, int portrait, int speaker) {
        this.world.showSpeech(encoded, content, portrait, speaker);
    }

    public boolean isRunning() {
        return this.world.isNotPaused();
    }

    public int getUnitX(int unitId) {
        // Drops the 10 fraction bits, so a posX of 5120 returns 5. getUnitY does the same with
        // posY.
        return this.world.getSprite(unitId).posX >> 10;
    }

    public int getUnitY(int unitId) {
        return this.world.getSprite(unitId).posY >> 10;
    }

    public int getUnitState(int unitId) {
        return this.world.getSprite(unitId).state;
    }

    public void focusUnit(int unitId) {
        this.world.setFocus(this.world.getSprite(unitId));
    }

    public void enableUnit(int target) {
        // 100 addresses every unit of kind 0 to 2
        if (target == 100) {
            // With target 100, walks every sprite in the scene's map. The loop ends only through
            // the return once the enumeration is empty.
            Enumeration sprites = this.world.getSpriteMap().elements();
            while (true) {
                if (!sprites.hasMoreElements()) {
                    return;
                }
                Sprite sprite = (Sprite) sprites.nextElement();
                // Sprites of any other kind are skipped and keep their enabled flag.
                switch (sprite.getKind()) {
                    case 0:
                    case 1:
                    case 2:
                        sprite.setEnabled(true);
                        break;
                }
            }
        } else {
            this.world.getSprite(target).setEnabled(true);
        }
    }

    public void disableUnit(int target) {
        // 100 addresses every unit of kind 0 to 2
        if (target == 100) {
            Enumeration sprites = this.world.getSpriteMap().elements();
            while (true) {
                if (!sprites.hasMoreElements()) {
                    return;
                }
                Sprite sprite = (Sprite) sprites.nextElement();
                switch (sprite.getKind()) {
                    case 0:
                    case 1:
                    case 2:
                        sprite.setEnabled(false);
                        break;
                }
            }
        } else {
            this.world.getSprite(target).setEnabled(false);
        }
    }

    public void setUnitVelocity(int unitId, int vx, int vy) {
        this.world.getSprite(unitId).setVelocity(vx, vy);
    }

    public void setUnitFlag(int unitId, int value) {
        this.world.getSprite(unitId).setLooping(value == 1);
    }

    /**
     * Any exception raised while looking up either unit or testing the hit makes this return
     * false, so a script can test ids without guarding them.
     */
    public boolean unitCollides(int unitA, int unitB) {
        try {
            return this.world.getSprite(unitA).hitsSprite(this.world.getSprite(unitB));
        } catch (Exception e) {
            return false;
        }
    }

    public void setUnitPos(int unitId, int x, int y) {
        this.world.getSprite(unitId).startPath(x, y);
    }

    public void setUnitEmote(int unitId, int emote) {
        this.world.getSprite(unitId).setEmote(emote);
    }

    /**
     * The destination is relative to the stage sprite's tile position. For example, with the stage
     * at tile (4, 7) and an offset of (2, -1), the unit heads for (6, 6).
     */
    public void offsetUnit(int unitId, int dx, int dy) {
        Sprite stage = this.world.getStage();
        Sprite unit = this.world.getSprite(unitId);
        unit.startPath(stage.getTileX() + dx, stage.getTileY() + dy);
    }

    public void spawnEffect(int t, int x, int y, int b) {
        // The tile coordinate is shifted into 10-bit fixed point and then scaled by the renderer's
        // tile size. For example, x 3 with tileW 16 gives 3 * 1024 * 16 = 49152, which is 48 whole
        // pixels. The -1 passed to spawnSprite and the b argument are handed on unchanged.
        this.world.spawnSprite(t, -1).placeAt((x << 10) * this.world.getRenderer().tileW, (y << 10) * this.world.getRenderer().tileH, b);
    }

    public void spawnEffectAt(int t, int x, int y, int b, int i) {
        this.world.spawnSprite(t, -1).placeAt((x << 10) * this.world.getRenderer().tileW, (y << 10) * this.world.getRenderer().tileH, b);
    }

    public void setUnitRange(int unitId, int a, int b, int c) {
        this.world.getSprite(unitId).setMoveTarget(a, b, c);
    }

    public void setUnitAttr(int unitId, int attr, int value, int flag) {
        this.world.getSprite(unitId).spawnAt(attr, value, flag);
    }

    public boolean isUnitReady(int unitId) {
        return this.world.getSprite(unitId).hasNoPath();
    }

    public void copyUnitPos(int unitId, int sourceId) {
        Sprite target = this.world.getSprite(unitId);
        Sprite source = this.world.getSprite(sourceId);
        target.setPos(source.getPosX(), source.getPosY());
    }

    public boolean hasUnitArrived(int unitId) {
        return this.world.getSprite(unitId).hasArrived();
    }

    /**
     * Only command -1 does anything. It passes a and b to the scene's onEvent, and in level 31 it
     * also starts the player effect.
     */
    public void handleCommand(int cmd, int a, int b, int c, int d) {
        switch (cmd) {
            case -1:
                this.world.onEvent(a, b);
                if (GameScene.levelId == 31) {
                    this.world.startPlayerEffect();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Ends the turn when any of progress items 0 to 2 has a primary value of 1 or less. Then all
     * three items are reset and their stats updated. For example, values 5, 1 and 7 reset all
     * three and return true, while 5, 2 and 7 change nothing and return false.
     */
    public boolean checkTurnEnd() {
        GameProgress progress = GameProgress.getInstance();
        int total0 = progress.getItem(0).getPrimary();
        int total1 = progress.getItem(1).getPrimary();
        int total2 = progress.getItem(2).getPrimary();
        if (total0 <= 1 || total1 <= 1 || total2 <= 1) {
            for (int i = 0; i < 3; i++) {
                progress.getItem(i).reset();
                progress.getItem(i).updateStats();
            }
            return true;
        }
        return false;
    }

    /**
     * Stores the value for the player, then resets the zones of the canvas's world. Only a value
     * of exactly 1000 goes on to start a scene transition.
     */
    public void advanceTurn(int player, int value) {
        GameProgress.getInstance().setExtra(player, value);
        GameCanvas.getWorld().resetZones();
        if (value == 1000) {
            this.world.startTransition();
        }
    }

    public void showMessage(String msg) {
        this.world.showDialog(msg);
    }

    public void nextLevel() {
        this.world.applySelection();
    }

    public void onIdle(int i) {
    }

    public void onPause() {
    }

    public void showText(int index, String content, int x, int y) {
        this.world.drawText(getGraphics(), index, content, x, y);
    }

    public void setPlayerTurn(int type, int state) {
        GameProgress.getInstance().unlockStage(type);
    }

    public void setActivePlayer(int type, int state) {
        GameProgress.getInstance().setSelectedIndex(type);
    }

    public void setStatus(int player, int status) {
        this.world.spawnSprite(player, status);
    }

    public void saveState() {
        this.world.releaseSprites();
    }

    public void onResume() {
    }

    public void onStart() {
    }

    public void onKeyPress(int type) {
    }

    public void loadLevel(int level) {
        this.world.setPendingLevel(level);
    }

    public boolean isLevelDone() {
        return this.world.isIdle();
    }

    /**
     * Runs when a message closes. Only levels 17 and 51 react to this, and the info text is not
     * read.
     */
    public void onMessageEnd(String info) {
        switch (GameScene.levelId) {
            default:
                return;
            case 17:
                this.world.startPractice();
                return;
            case 51:
                this.world.initDice();
                return;
        }
    }

    public void refresh() {
        this.world.resetZones();
    }

    public void controlCountdown(int action, int amount, int a3, int a4) {
        // action selects the countdown action: 0 takes amount minutes off, 1 starts it at amount
        // hours, 2 stops it. Any other value does nothing.
        switch (action) {
            case 0:
                GameCanvas.clock.reduceCountdownMinutes(amount);
                return;
            case 1:
                GameCanvas.clock.startCountdown(amount, 0, 0);
                return;
            case 2:
                GameCanvas.clock.stopCountdown();
                return;
            default:
                return;
        }
    }

    public void updateUnits() {
        this.world.updateSpritePositions();
    }

    public void updateView() {
        this.world.notifySprites();
    }

    public void showDialog(String title, String option1, String option2) {
        this.world.showDialogLines(title, option1, option2);
    }

    public boolean isBattleOver() {
        return this.world.allSpritesIdle();
    }

    public int getDialogResult() {
        return this.world.getResult();
    }

    /**
     * Player 1 first has the level of progress items 0, 1 and 2 set to 1. Every player then starts
     * the scene with the same arguments.
     */
    public void activatePlayer(int player, int value, int mask) {
        if (player == 1) {
            for (int i = 0; i <= 2; i++) {
                GameProgress.getInstance().getItem(i).setLevel(1);
            }
        }
        this.world.start(player, value, mask);
    }

    public int getCameraX() {
        // The camera and focus positions are stored with 10 fraction bits. The getters return
        // whole pixels only.
        return this.world.cameraX >> 10;
    }

    public int getCameraY() {
        return this.world.cameraY >> 10;
    }

    public int getFocusX() {
        return this.world.focusX >> 10;
    }

    public int getFocusY() {
        return this.world.focusY >> 10;
    }

    public boolean canAct() {
        return this.world.isCameraFree();
    }

    public void moveGroup(int x, int y, int radius, int targetx, int targety) {
        this.args[0] = x;
        this.args[1] = y;
        this.args[2] = radius;
        this.world.applyMoveTarget(this.args, targetx, targety, false);
        // In level 31, every group move is followed by a screen shake of strength 3.
        if (GameScene.levelId == 31) {
            this.world.startShake(3);
        }
    }
}
