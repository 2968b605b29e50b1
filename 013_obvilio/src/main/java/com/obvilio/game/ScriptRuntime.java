/*
 * Acts as the single bridge between script statements and the game: each public command method
 * changes the game world, its stage or shared static state, and returns a boolean that the calling
 * statement passes on as its own result. obtain must run first, because it binds the GameWorld and
 * its stage and rebuilds the ScriptLoader array whenever the current level differs from the one
 * last seen; loadNode and getNode then fill and read that array. Several commands span many calls:
 * they start something and return false, then return true on a later call once dialogStarted,
 * stage.pending, game.actionDone or the frame counter allows it. GameWorld.state is written
 * throughout to switch the game's mode.
 */
package com.obvilio.game;

import com.obvilio.s2nparser.ScriptLoader;

public final class ScriptRuntime {
    private GameWorld game;
    private GameMain stage;
    /**
     * Slots are indexed by script number: loadNode fills one and getNode reads it. The array
     * length is MAX_TREES at the time createNodes ran, so a larger index throws.
     */
    private ScriptLoader[] nodes;
    /**
     * Read only inside createNodes, so changing it affects only arrays built afterwards.
     */
    public static int MAX_TREES = 15;
    public static ScriptRuntime instance;
    /**
     * Level the node array was built for. It starts at -1, so the first obtain rebuilds the array
     * unless getCurrentLevel itself returns -1.
     */
    private int scriptIndex = -1;
    /**
     * Only obtain uses this, as a temporary holder for the current level.
     */
    private int dialogState = 0;
    /**
     * startDialog and startMenu share this one flag, so an open menu also keeps a dialog from
     * starting, and the reverse, until resetState runs.
     */
    public boolean dialogStarted;
    /**
     * Holds only the sprite most recently made by spawnActor; triggerPending removes that one.
     */
    Actor dummyActor;

    /**
     * Every loaded node is dropped here; scripts must be loaded again with loadNode after a
     * rebuild.
     */
    private void createNodes() {
        nodes = null;
        System.gc();
        nodes = new ScriptLoader[MAX_TREES];
    }

    /**
     * Empties each slot but keeps the array and its length; nothing happens before the first
     * obtain has built the array.
     */
    public final void clear() {
        ScriptLoader[] scriptLoaderArr = this.nodes;
        if (scriptLoaderArr != null) {
            for (int i = 0; i < scriptLoaderArr.length; i++) {
                this.nodes[i] = null;
            }
        }
    }

    /**
     * prepare runs on every fetch, before the node is handed out; an empty slot throws
     * NullPointerException.
     */
    public final ScriptLoader getNode(int i) {
        this.nodes[i].prepare();
        return this.nodes[i];
    }

    private ScriptRuntime() {
    }

    /**
     * Reuses one instance, rebinding it to the given world each time, so callers always get the
     * runtime for the current level.
     */
    public static final ScriptRuntime obtain(GameWorld gameWorld) {
        if (instance == null) {
            instance = new ScriptRuntime();
        }
        ScriptRuntime scriptRuntime = instance;
        scriptRuntime.game = gameWorld;
        scriptRuntime.stage = gameWorld.stage;
        scriptRuntime.dialogState = scriptRuntime.stage.getCurrentLevel();
        // Node storage is rebuilt only when the level changes
        if (scriptRuntime.dialogState != scriptRuntime.scriptIndex) {
            scriptRuntime.createNodes();
        }
        // Remembered so that the next obtain at the same level keeps the loaded nodes.
        scriptRuntime.scriptIndex = instance.stage.getCurrentLevel();
        return instance;
    }

    public final void loadNode(String str, int i) {
        // The loader gets its slot index and this runtime; the slot is filled before load runs.
        this.nodes[i] = new ScriptLoader(str, i, this);
        this.nodes[i].load();
    }

    public final boolean stopPlayer() {
        this.game.getViewport().clearFocus();
        return true;
    }

    /**
     * Writes the first index to standard output and reports the step as done.
     */
    public final boolean removeActorError(int i, int i2) {
        System.out.println(new StringBuffer().append("RemoveActor ERROR !!! 你的没有这个acotr :　").append(i).toString());
        System.out.println(new StringBuffer().append("RemoveActor ERROR !!! 你的没有这个acotr :　").append(i).toString());
        return true;
    }

    /**
     * Dispatches a numbered command with up to four integer arguments. Most cases finish at once;
     * cases 7, 9 and 13 wait over several calls, cases 5, 6 and 8 return the callee's answer, and
     * unknown commands return false.
     */
    public final boolean runCommand(int command, int arg1, int arg2, int arg3, int arg4) {
        switch (command) {
            case 0:
                this.game.getSprite(arg1).onCommand(arg2, arg3, arg4);
                return true;
            case 1:
                this.game.getPlayer().setSlowMotion(true);
                return true;
            case 2:
                this.game.stage.world.addSlotCapacity(1);
                return true;
            case 3:
                this.game.stage.world.learnSkill(arg1);
                return true;
            case 4:
                this.game.getViewport().setFocus(this.game.getViewport().cameraX, this.game.getViewport().cameraY);
                return true;
            case 5:
                Actor actor = this.game.getSprite(arg1);
                return actor.canAcceptType(arg2);
            case 6:
                return this.game.getPlayer().startComboById(arg1);
            case 7:
                // Two-phase: the first call opens the dialog picked by arg1 and returns false.
                // Once stage.pending becomes true, the next call clears it and completes. An arg1
                // other than 0, 1 or 2 opens nothing but still waits.
                if (!this.game.stage.pending) {
                    switch (arg1) {
                        case 0:
                            this.game.stage.startDialog(false, 1);
                            break;
                        case 1:
                            this.game.stage.startDialog(true, 1);
                            break;
                        case 2:
                            this.game.stage.startDialog(false, 2);
                            break;
                    }
                    return false;
                }
                this.game.stage.pending = false;
                return true;
            case 8:
                return this.game.getPlayer().startRandomCombo();
            case 9:
                // Same pattern with game.actionDone: request, then wait, then clear the flag and
                // set state 9.
                if (!this.game.actionDone) {
                    this.game.requestAction(arg1);
                    return false;
                }
                this.game.actionDone = false;
                GameWorld.state = 9;
                return true;
            case 10:
                // Runs finishEvent for the item first. A negative slot from findSlotByItem means
                // the item is not held, and the step completes without applying anything.
                useItem(arg2);
                int findItem = this.game.stage.world.findSlotByItem(arg2);
                if (findItem < 0) {
                    return true;
                }
                this.game.stage.world.applyItem(findItem);
                return true;
            case 11:
                this.game.stage.world.learnSkill(arg2);
                this.game.stage.world.setEquippedSlot(0, 1);
                return true;
            case 12:
                // Clears score and sends onCommand(arg2, arg3, arg4) to the sprites at indices
                // arg1, arg2 and arg3 in turn.
                this.game.getSprite(arg1).score = 0;
                this.game.getSprite(arg1).onCommand(arg2, arg3, arg4);
                this.game.getSprite(arg2).score = 0;
                this.game.getSprite(arg2).onCommand(arg2, arg3, arg4);
                this.game.getSprite(arg3).score = 0;
                this.game.getSprite(arg3).onCommand(arg2, arg3, arg4);
                return true;
            case 13:
                // Opens the shop with arg1 and arg2, then waits for stage.pending exactly as case
                // 7 does.
                if (!this.game.stage.pending) {
                    this.stage.setShopMode(arg1, arg2);
                    return false;
                }
                this.game.stage.pending = false;
                return true;
            case 14:
                GameWorld.sprites[arg1].removeFromScene();
                return true;
            case 15:
                this.stage.world.addItemCount(arg1, arg2);
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps a script variable name to a live game value; some pairs of names return the same value,
     * and any name not matched yields 0.
     */
    public final int readVariable(String str, int i) {
        if (str.equals("key")) {
            return Actor.flagToIndex(this.game.getViewport().getKeyState());
        } else if (str.equals("按键")) {
            return Actor.flagToIndex(this.game.getViewport().getKeyState());
        } else if (str.equals("s")) {
            return this.game.cameraOffset;
        } else {
            if (str.equals("scene")) {
                return this.game.cameraOffset;
            }
            if (str.equals("金钱") || str.equals("pig")) {
                return 0;
            }
            if (str.equals("hp")) {
                return this.game.getPlayer().health;
            }
            if (str.equals("等级")) {
                return ComboFighter.getLevel();
            }
            if (str.equals("选择")) {
                return this.game.curLine;
            }
            if (str.equals("当前任务")) {
                return this.game.stage.saveData.getSlotItem(0);
            }
            if (str.equals("支线任务")) {
                // Searches quest slots 1 to 3 for i and returns i itself when it is found.
                // Example: if slot 2 holds 7, asking for 7 returns 7; asking for 5 with no slot
                // holding 5 returns -1.
                for (int i2 = 1; i2 < 4; i2++) {
                    if (this.game.stage.saveData.getSlotItem(i2) == i) {
                        return i;
                    }
                }
                return -1;
            } else if (!str.equals("背包") || SkillComboScreen.isEmptySlots()) {
                return 0;
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns the viewport's settled flag, so a statement keeps calling this until the camera has
     * settled on the sprite.
     */
    public final boolean resetActor(int i) {
        this.game.setFocus(this.game.getSprite(i));
        return this.game.getViewport().settled;
    }

    public final boolean selectItem(int i) {
        // The index is stored before the level select opens.
        GameMain.levelIndex = i;
        this.game.stage.openLevelSelect();
        return true;
    }

    /**
     * An empty sprite slot gives false; otherwise the step repeats until moveTowardTarget returns
     * true.
     */
    public final boolean activateActor(int index, int x, int y) {
        Actor actor = GameWorld.sprites[index];
        if (actor == null) {
            return false;
        }
        if (actor.moveTowardTarget(x, y)) {
            return true;
        }
        return false;
    }

    public final boolean actorCanMove(int i, int i2, int i3) {
        return GameWorld.sprites[i].setPose(i2, i3);
    }

    /**
     * Spawns a type-80 sprite beside the player. offsetX and offsetY are whole units shifted into
     * the 10-bit fixed point. Example: offsetX 3 adds 3072 to the player's posX, or subtracts it
     * when the player is flipped, and offsetY is always subtracted from posY.
     */
    public final boolean spawnActor(int i, int frame, int offsetX, int i3, int offsetY) {
        this.dummyActor = this.game.spawnSprite(80, -1);
        this.game.addToDraw(this.dummyActor);
        Actor player = this.game.getPlayer();
        // ORing in flipBits keeps the sprite's current flip bits on the new frame.
        this.dummyActor.setFrame(frame | this.dummyActor.flipBits);
        // Positions are fixed-point values with 10 fractional bits
        if (player.flipped) {
            this.dummyActor.posX = player.posX - (offsetX << 10);
        } else {
            this.dummyActor.posX = player.posX + (offsetX << 10);
        }
        this.dummyActor.posY = player.posY - (offsetY << 10);
        return true;
    }

    public final boolean triggerPending() {
        Actor actor = this.dummyActor;
        if (actor != null) {
            // dummyActor is not cleared, so a repeated call removes the same actor again.
            actor.removeFromScene();
        }
        return true;
    }

    /**
     * Reports the current quest to save data. Unless that quest's slot entry is 1, it shows two
     * messages, adds GameMain.rewardAmount as score and zeroes the amount so a later call grants
     * nothing more. It completes either way.
     */
    public final boolean finishTask() {
        this.stage.saveData.onQuestSlotClick(GameMain.questIndex);
        if (GameDataTables.questSlots[GameMain.questIndex] != 1) {
            this.game.stage.showMessage("任务完成", 0);
            GameWorld gameWorld = this.game;
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("获得经验 ").append(GameMain.rewardAmount);
            gameWorld.stage.showMessage(stringBuffer.toString(), 0);
            this.game.addScoreOnly(GameMain.rewardAmount);
            GameMain.rewardAmount = 0;
            return true;
        }
        return true;
    }

    public final boolean setQuestStep(int i, int i2) {
        // Only -1 takes a free slot for quest i2; any other value completes without change.
        if (i == -1) {
            this.game.stage.saveData.assignFreeSlot(i2);
        }
        return true;
    }

    /**
     * Values 4, 1 and 13 each go into their own fixed equippedSkills slot (0, 1 and 2); any other
     * value is added to GameMain.inventoryCounts through addUniqueValue.
     */
    public final boolean setScreenFlag(int i) {
        if (i == 4) {
            this.game.stage.equippedSkills[0] = 4;
        } else if (i == 1) {
            this.game.stage.equippedSkills[1] = 1;
        } else if (i == 13) {
            this.game.stage.equippedSkills[2] = 13;
        } else {
            this.game.stage.addUniqueValue(GameMain.inventoryCounts, i);
        }
        return true;
    }

    /**
     * The first call shows str (state 5, text buffer replaced, curLine set to i) and returns
     * false. Any later call made while the flag is still set switches to state 4 and returns true.
     */
    public final boolean startDialog(String str, int i) {
        // Set once the dialog has started. It stays set until resetState clears it, so a second
        // dialog cannot start before then.
        if (!this.dialogStarted) {
            GameWorld.state = 5;
            // Clearing the whole buffer before appending keeps text from a previous dialog out of
            // the new one.
            this.game.textBuffer.delete(0, this.game.textBuffer.length());
            this.game.textBuffer.append(str);
            this.game.curLine = i;
            this.dialogStarted = true;
            return false;
        }
        GameWorld.state = 4;
        return true;
    }

    public final boolean useItem(int i) {
        this.game.finishEvent(i);
        return true;
    }

    /**
     * Same two-call pattern as startDialog, using states 6 and 7 and the same dialogStarted flag.
     */
    public final boolean startMenu(String str, int i) {
        if (!this.dialogStarted) {
            GameWorld.state = 6;
            this.game.textBuffer.delete(0, this.game.textBuffer.length());
            this.game.textBuffer.append(str);
            this.game.curLine = i;
            this.dialogStarted = true;
            return false;
        }
        GameWorld.state = 7;
        return true;
    }

    /**
     * One counter is shared by every waitFrames call, whichever statement makes it.
     */
    private int frameCounter;

    /**
     * Returns false i times, then true, and resets the counter. Example: with i = 3, calls 1 to 3
     * raise the counter to 3 and the fourth call sees 3 >= 3. An i of 0 or less completes on the
     * first call.
     */
    public final boolean waitFrames(int i) {
        if (this.frameCounter >= i) {
            this.frameCounter = 0;
            return true;
        }
        this.frameCounter++;
        return false;
    }

    public final boolean showText(String str) {
        this.game.stage.showMessage(str, 0);
        return true;
    }

    public final boolean stepActor(int i) {
        GameWorld.sprites[i].removeFromScene();
        return true;
    }

    public final boolean setAnimation(int i, int i2, int i3) {
        // Mode 1 sets the sign bit of i2 before the call; for example, 2 becomes 0x80000002.
        if (i3 == 1) {
            this.game.getPlayer().switchWeapon(i, i2 | Integer.MIN_VALUE);
        } else {
            this.game.getPlayer().switchWeapon(i, i2);
        }
        return true;
    }

    public final boolean toggleFlag() {
        GameWorld gameWorld = this.game;
        gameWorld.loading = !gameWorld.loading;
        return true;
    }

    /**
     * i2 picks the horizontal edge (1 means past cameraX + targetX, else left of cameraX) and i3
     * picks the vertical edge in the same way; being outside on either axis gives true. Example:
     * cameraX 1000, targetX 500, i2 1 and posX 1600 gives true.
     */
    public final boolean isOutOfBounds(int i, int i2, int i3) {
        Actor actor = GameWorld.sprites[i];
        if (i2 == 1) {
            if (actor.posX > this.stage.engine.cameraX + this.stage.engine.targetX) {
                return true;
            }
        } else if (actor.posX < this.stage.engine.cameraX) {
            return true;
        }
        if (i3 == 1) {
            if (actor.posY > this.stage.engine.cameraY + this.stage.engine.targetY) {
                return true;
            }
            return false;
        } else if (actor.posY < this.stage.engine.cameraY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets velocity, not position: whole units are shifted into fixed point, so 2 becomes 2048.
     */
    public final boolean setPosition(int i, int i2, int i3) {
        Actor actor = GameWorld.sprites[i];
        actor.velX = i2 << 10;
        actor.velY = i3 << 10;
        return true;
    }

    /**
     * Opens the selection view for mode i once; the state check stops later calls from reopening
     * it. It always returns false, so the statement never completes through this call. Mode 1 uses
     * only iArr[0], and modes outside 0 to 3 do nothing.
     */
    public final boolean startSequence(int i, int[] iArr) {
        if (i == 0) {
            if (GameWorld.state != 12) {
                GameWorld.state = 12;
                this.stage.world.setChoicesWithMode(iArr, 0);
            }
        } else if (i == 1) {
            if (GameWorld.state != 14) {
                this.stage.world.openMenu(3);
                GameWorld.state = 14;
                this.stage.saveData.setCurRowByMode(iArr[0]);
            }
        } else if (i == 2) {
            if (GameWorld.state != 12) {
                GameWorld.state = 12;
                this.stage.world.setChoicesWithMode(iArr, 1);
            }
        } else if (i == 3) {
            if (GameWorld.state != 13) {
                this.stage.world.openMenu(4);
                GameWorld.state = 13;
                this.stage.world.setWarpTargets(iArr);
            }
        }
        return false;
    }

    public final boolean placeActor(int i, int frame, int frameMode, int y, int side) {
        Actor actor = GameWorld.sprites[i];
        if (frameMode == 0) {
            actor.setFrame(frame);
        }
        // y is in whole units; the shift turns it into 10-bit fixed point.
        actor.posY = y << 10;
        // Side 1 places the actor so that its right box edge meets the camera's left edge; any
        // other side places its left box edge at cameraX + targetX.
        if (side == 1) {
            actor.posX = this.stage.engine.cameraX - actor.boxRight;
        } else {
            actor.posX = (this.stage.engine.cameraX + this.stage.engine.targetX) - actor.boxLeft;
        }
        return true;
    }

    public final boolean acknowledge(String str) {
        return true;
    }

    /**
     * Clearing dialogStarted lets the next startDialog or startMenu begin fresh.
     */
    public final boolean resetState() {
        this.dialogStarted = false;
        this.game.scrollX = 0;
        this.game.getViewport().clearFocus();
        // ActionStatement ignores this value; the step's result comes from startDialog or
        // startMenu.
        return false;
    }

    public final boolean alwaysFalse() {
        return false;
    }

    /**
     * Works only in state 4, which startDialog's second call sets. Mode 0 scrolls one line per
     * press of key state 16 and consumes the key; any other mode adds 2 per call. Example:
     * lineHeight 16 and 40 lines need three presses (48), or 24 calls in the automatic mode.
     */
    public final boolean updateTimer(int i) {
        if (GameWorld.state != 4) {
            return false;
        }
        if (i == 0) {
            if (this.stage.engine.getKeyState() == 16) {
                this.game.scrollX += this.game.lineHeight;
            }
            this.stage.engine.clearKey();
            // Finishes only on a whole-line boundary that has reached lines.length; then state 9
            // is set.
            if (this.game.scrollX % this.game.lineHeight != 0 || this.game.scrollX < this.game.lines.length) {
                return false;
            }
            GameWorld.state = 9;
            return true;
        }
        GameWorld gameWorld = this.game;
        gameWorld.scrollX++;
        GameWorld gameWorld2 = this.game;
        gameWorld2.scrollX++;
        if (this.game.scrollX % this.game.lineHeight != 0 || this.game.scrollX < this.game.lines.length) {
            return false;
        }
        GameWorld.state = 9;
        return true;
    }

    public final boolean restartScript() {
        // Focuses the viewport on its own current camera position, as runCommand case 4 does.
        this.game.getViewport().setFocus(this.game.getViewport().cameraX, this.game.getViewport().cameraY);
        return true;
    }

    /**
     * With nextState 0 the text is shown again each call and the step waits. With 2 the step
     * resets nextState, enters state 20 and completes; any other value just waits.
     */
    public final boolean handleInput(String str) {
        if (this.game.nextState == 0) {
            this.game.showText(str);
        } else if (this.game.nextState == 2) {
            this.game.nextState = 0;
            GameWorld.state = 20;
            return true;
        }
        return false;
    }
}
