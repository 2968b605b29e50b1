/*
 * Interprets a byte-coded script a frame at a time. Each step call reads opcodes from the reader
 * and handles jumps, waits and sleeps itself, or hands the opcode to call. call reads that
 * command's arguments and invokes the matching context callback. The finished flag, the value
 * register, the sleep counter and the reader's position carry state from one frame to the next.
 * setFinished(false) rewinds the script to run again, and dispose releases the reader and context.
 */
package com.obvilio.script;

/**
 * Runs one zone script against a ScriptBase. The script is a list of commands, each an opcode
 * byte followed by its arguments: 2-byte ints and ScriptReader strings. Opcodes 0 to 85 call
 * the ScriptBase callbacks in the order ScriptBase declares them, with the arguments in the
 * callback's order; a boolean or int result goes to the value register. The control opcodes
 * are END, GOTO pos, IF value pos (jumps unless the register equals value), WAIT op args (runs
 * the callback each frame until it returns true) and SLEEP frames.
 */
public final class ScriptExecutor {
    /**
     * Control opcodes start at 100 so they cannot clash with the callback opcodes, which call
     * handles from 0 to 84; any other value reaches call's default branch and stops the script.
     */
    public static final int END = 100;
    public static final int GOTO = 101;
    public static final int IF = 102;
    public static final int WAIT = 103;
    public static final int SLEEP = 104;

    private ScriptReader reader;
    private ScriptBase context;
    private boolean finished;
    /**
     * Boolean callbacks set this register to 1 or 0 and int callbacks store their result directly;
     * IF and WAIT read it. Commands that return nothing leave its earlier value in place.
     */
    private int value;
    /**
     * The number of step calls still to skip. For example, SLEEP 3 makes the next three step calls
     * only count down, and the fourth resumes after the SLEEP command.
     */
    private int sleep;

    public ScriptExecutor(ScriptReader reader, ScriptBase context) {
        this.reader = reader;
        this.context = context;
    }

    /**
     * Runs commands until the script ends or has to wait for a later frame.
     */
    public void step() {
        if (this.finished) {
            return;
        }
        // A sleeping script consumes this frame without reading any command.
        if (this.sleep > 0) {
            this.sleep--;
            return;
        }
        // A script that runs off the reader's end without an END command is also marked finished
        // below.
        while (!this.finished && !this.reader.isEnd()) {
            // The opcode's position is kept so WAIT can rewind to it and re-read the same callback
            // and arguments on the next frame.
            int start = this.reader.getPosition();
            int op = this.reader.readValue(1);
            switch (op) {
                case END:
                    this.finished = true;
                    return;
                case GOTO:
                    // Jump targets are absolute reader positions, stored as 2-byte ints.
                    this.reader.setPosition(i());
                    break;
                case IF: {
                    int expected = i();
                    int target = i();
                    // For example, with the register at 1, IF 1 40 falls through to the next
                    // command, while a register of 0 jumps to 40, so IF guards the commands that
                    // follow it.
                    if (this.value != expected) {
                        this.reader.setPosition(target);
                    }
                    break;
                }
                case WAIT:
                    // The callback's opcode is one byte after WAIT, and its arguments follow as
                    // for a plain command. Only a callback that writes the register decides the
                    // test; any other leaves the earlier value deciding.
                    call(this.reader.readValue(1));
                    if (this.value == 0) {
                        // finished stays false here, so the next step starts again at this same
                        // WAIT.
                        this.reader.setPosition(start);
                        return;
                    }
                    break;
                case SLEEP:
                    // SLEEP ends this frame at once; the countdown starts on the next call to
                    // step.
                    this.sleep = i();
                    return;
                default:
                    call(op);
                    break;
            }
        }
        this.finished = true;
    }

    /**
     * Java evaluates arguments left to right, so the i() and s() calls in one argument list
     * consume bytes in the callback's parameter order.
     */
    private int i() {
        return this.reader.readValue(2);
    }

    private String s() {
        return this.reader.readString();
    }

    private void set(boolean b) {
        this.value = b ? 1 : 0;
    }

    private void call(int op) {
        ScriptBase c = this.context;
        switch (op) {
            // Each case must read exactly its command's arguments; a wrong count shifts every read
            // that follows.
            case 0: c.loadText(s(), i()); break;
            case 1: c.loadImage(s(), i()); break;
            case 2: c.getSprite(i()); break;
            case 3: c.getAnimation(i()); break;
            case 4: c.onTimer(i(), i()); break;
            case 5: c.selectStage(i()); break;
            case 6: c.getUnit(i()); break;
            case 7: c.setUnitMode(i(), i()); break;
            case 8: c.commandUnit(i(), i(), i()); break;
            case 9: c.setUnitFlag(i(), i()); break;
            case 10: c.setUnitPos(i(), i(), i()); break;
            case 11: c.offsetUnit(i(), i(), i()); break;
            case 12: c.spawnEffect(i(), i(), i(), i()); break;
            case 13: c.setUnitEmote(i(), i()); break;
            case 14: c.spawnEffectAt(i(), i(), i(), i(), i()); break;
            case 15: c.setUnitRange(i(), i(), i(), i()); break;
            case 16: c.setUnitAttr(i(), i(), i(), i()); break;
            case 17: set(c.isUnitReady(i())); break;
            case 18: c.setUnitTarget(i(), i(), i()); break;
            case 19: c.stopUnit(i()); break;
            case 20: c.showSpeech(i(), s(), i(), i()); break;
            case 21: set(c.isRunning()); break;
            case 22: this.value = c.getUnitX(i()); break;
            case 23: this.value = c.getUnitY(i()); break;
            case 24: this.value = c.getUnitState(i()); break;
            case 25: c.focusUnit(i()); break;
            case 26: c.enableUnit(i()); break;
            case 27: c.disableUnit(i()); break;
            case 28: c.setUnitVelocity(i(), i(), i()); break;
            case 29: c.copyUnitPos(i(), i()); break;
            case 30: set(c.unitCollides(i(), i())); break;
            case 31: set(c.hasUnitArrived(i())); break;
            case 32: set(c.isBattleOver()); break;
            case 33: c.handleCommand(i(), i(), i(), i(), i()); break;
            case 34: set(c.checkTurnEnd()); break;
            case 35: set(c.isLevelDone()); break;
            case 36: c.onMessageEnd(s()); break;
            case 37: set(c.isInputEnabled()); break;
            case 38: c.refresh(); break;
            case 39: c.updateView(); break;
            case 40: c.updateUnits(); break;
            case 41: set(c.spendPoints(i())); break;
            case 42: c.showMessage(s()); break;
            case 43: c.nextLevel(); break;
            case 44: c.onIdle(i()); break;
            case 45: c.onPause(); break;
            case 46: c.showText(i(), s(), i(), i()); break;
            case 47: c.setPlayerTurn(i(), i()); break;
            case 48: c.setActivePlayer(i(), i()); break;
            case 49: c.setStatus(i(), i()); break;
            case 50: c.saveState(); break;
            case 51: c.onResume(); break;
            case 52: c.onStart(); break;
            case 53: c.onKeyPress(i()); break;
            case 54: c.loadLevel(i()); break;
            case 55: c.onUpdate(); break;
            case 56: c.onInit(); break;
            case 57: c.onAnimFrame(i()); break;
            case 58: c.advanceTurn(i(), i()); break;
            case 59: c.setPlayerValue(i(), i()); break;
            case 60: c.controlCountdown(i(), i(), i(), i()); break;
            case 61: c.showDialog(s(), s(), s()); break;
            case 62: c.activatePlayer(i(), i(), i()); break;
            case 63: this.value = c.getCameraX(); break;
            case 64: this.value = c.getCameraY(); break;
            case 65: this.value = c.getFocusX(); break;
            case 66: this.value = c.getFocusY(); break;
            case 67: c.onDrag(i(), i()); break;
            case 68: c.onExit(); break;
            case 69: set(c.canAct()); break;
            case 70: this.value = c.getDialogResult(); break;
            case 71: c.moveGroup(i(), i(), i(), i(), i()); break;
            case 72: this.value = c.getTypeCode(); break;
            case 73: c.onSelectIndex(i()); break;
            case 74: c.resetState(); break;
            case 75: c.onCancel(); break;
            case 76: c.onFinish(); break;
            case 77: c.setColor(i(), i(), i()); break;
            case 78: c.setClip(i(), i(), i(), i()); break;
            case 79: c.drawLine(i(), i(), i(), i()); break;
            case 80: c.drawRect(i(), i(), i(), i()); break;
            case 81: c.fillRect(i(), i(), i(), i()); break;
            case 82: c.drawRoundRect(i(), i(), i(), i(), i(), i()); break;
            // The image is loaded first from its string and int, then three more ints are read for
            // drawImage; the value register is not touched.
            case 83: c.drawImage(c.loadImage(s(), i()), i(), i(), i()); break;
            case 84: c.drawString(s(), i(), i(), i()); break;
            default:
                // An unknown opcode cannot be skipped safely, so the script stops.
                this.finished = true;
                break;
        }
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Marking a script unfinished also rewinds it, so it runs again from its first command.
     */
    public void setFinished(boolean finished) {
        // Passing true stops the script where it is. Passing false rewinds the reader and clears
        // sleep but keeps the value register.
        this.finished = finished;
        if (!finished) {
            this.reader.reset();
            this.sleep = 0;
        }
    }

    /**
     * Replacing the context keeps the reader's position, so the script continues against the new
     * target.
     */
    public void setContext(ScriptBase context) {
        this.context = context;
    }

    /**
     * After this, step touches the reader unless the script is already finished.
     */
    public void dispose() {
        this.reader = null;
        this.context = null;
    }
}
