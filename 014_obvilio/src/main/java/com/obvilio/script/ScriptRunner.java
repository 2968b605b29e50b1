package com.obvilio.script;

/**
 * Runs one script of a ScriptSequence against a ScriptBase. A script is a list of ops: one
 * byte code, then its arguments as little-endian shorts or ScriptReader strings. Each step runs
 * ops until the script waits (op 11 while the base is busy, op 20 until isWaiting answers true:
 * the party has reached the hero) or ends (op 0 or the last byte).
 */
public class ScriptRunner {
    private ScriptReader reader;
    private ScriptBase base;
    private boolean finished;

    public ScriptRunner(ScriptReader reader, ScriptBase base) {
        this.reader = reader;
        this.base = base;
    }

    public void bind(ScriptBase base) {
        this.base = base;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
        if (!finished && reader != null) {
            reader.reset();
        }
    }

    public void release() {
        reader = null;
        base = null;
    }

    private int arg() {
        return (short) reader.readUnsigned(2);
    }

    public void step() {
        while (!finished) {
            if (reader == null || reader.isAtEnd()) {
                finished = true;
                return;
            }
            int at = reader.getPosition();
            switch (reader.readUnsigned(1)) {
            case 0: base.endScript(); finished = true; return;
            case 1: base.showMessage(reader.readString()); break;
            case 2: base.sendMessage(arg(), reader.readString(), arg(), arg()); break;
            case 3: base.updateUnit(arg(), arg(), arg()); break;
            case 4: base.moveUnitTo(arg(), arg(), arg()); break;
            case 5: base.showDialog(arg()); break;
            case 6: base.runCommand(arg(), arg(), arg(), arg(), arg()); break;
            case 7: base.applyResourceDelta(arg(), arg(), arg()); break;
            case 8: base.applyResourceSet(arg(), arg(), arg()); break;
            case 9: base.selectTeam(arg(), arg()); break;
            case 10: base.executeScript(reader.readString(), reader.readString(), reader.readString()); break;
            case 11:
                if (base.isBusy()) {
                    reader.setPosition(at);
                    return;
                }
                break;
            case 12: base.spawnUnit(arg(), arg(), arg(), arg(), arg()); break;
            case 13: base.removeUnit(arg()); break;
            case 14: base.setFlag(arg(), arg(), arg(), arg()); break;
            case 15: base.scrollTo(arg(), arg()); break;
            case 16: base.endBattle(); break;
            case 17: base.playEffect(arg(), arg(), arg(), arg(), arg()); break;
            case 18: base.setMode(arg()); break;
            case 19: base.applyUnits(); break;
            case 20:
                if (!base.isWaiting()) {
                    reader.setPosition(at);
                    return;
                }
                break;
            case 21: base.endUnits(); break;
            default: finished = true; return;
            }
        }
    }
}
