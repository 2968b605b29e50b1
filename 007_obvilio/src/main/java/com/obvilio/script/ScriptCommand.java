package com.obvilio.script;

import com.obvilio.game.GameCanvas;
import com.obvilio.game.SaveData;
import com.obvilio.game.ScriptManager;
import com.obvilio.util.ResourceLoader;

import java.io.InputStream;

/**
 * One script: an int byte length, then its code. Each command is an opcode byte followed by its
 * operands (little-endian shorts, strings as a short byte length and UTF-16LE chars). step runs
 * commands until one has to wait for the host, or the script ends.
 */
public final class ScriptCommand {
    public static final int END = 0, TEXT = 1, SPEECH = 2, CHOICE = 3, IF_RESULT = 4, JUMP = 5,
            MONEY = 6, ITEM = 7, NOTE = 8, IF_NOTE = 9, SHOP = 10, INN = 11, BATTLE = 12,
            SCENE = 13, MINI_GAME = 14, ENDING = 15, JOIN = 16, WALK_IN = 17, GATHER = 18,
            SEEK = 19, TASK = 20;
    private byte[] code;
    private int pos;
    private boolean waiting;

    public static ScriptCommand read(InputStream in) throws java.io.IOException {
        ScriptCommand s = new ScriptCommand();
        s.code = new byte[ResourceLoader.readInt(in)];
        new java.io.DataInputStream(in).readFully(s.code);
        return s;
    }

    public final void reset() {
        pos = 0;
        waiting = false;
    }

    public final boolean isFinished() {
        return pos >= code.length;
    }

    /**
     * Runs until a command waits or the script ends; true once it has ended.
     */
    public final boolean step(ScriptHost host) {
        if (waiting) {
            if (host.isBusy()) {
                return false;
            }
            waiting = false;
        }
        while (pos < code.length) {
            int op = code[pos++];
            if (op == SEEK) {
                // The queue goes on at the given script; this one is done for now.
                ScriptManager.getInstance().seek(code[pos]);
                return true;
            }
            waiting = run(op, host);
            if (waiting) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the host must finish the command before the next one runs.
     */
    private boolean run(int op, ScriptHost host) {
        SaveData save = SaveData.getInstance();
        switch (op) {
        case END:
            pos = code.length;
            return false;
        case TEXT:
            host.showText(readString());
            return true;
        case SPEECH:
            host.showSpeech(readShort(), readString());
            return true;
        case CHOICE:
            host.showChoice(readString(), readString(), readString());
            return true;
        case IF_RESULT: {
            int value = code[pos++];
            int target = readShort();
            if (host.getResult() != value) {
                pos = target;
            }
            return false;
        }
        case JUMP:
            pos = readShort();
            return false;
        case MONEY:
            save.addMoney(readShort());
            return false;
        case ITEM: {
            int id = code[pos++];
            save.addSkills(id, code[pos++]);
            return false;
        }
        case NOTE:
            save.addNote(readString());
            return false;
        case IF_NOTE: {
            String name = readString();
            int target = readShort();
            if (save.isNoteMissing(name)) {
                pos = target;
            }
            return false;
        }
        case SHOP:
            host.openShop(code[pos++]);
            return true;
        case INN:
            host.rest();
            return true;
        case BATTLE: {
            int[] ids = { code[pos++], code[pos++], code[pos++] };
            host.startBattle(ids, code[pos++], code[pos++]);
            return true;
        }
        case SCENE:
            host.changeScene(readShort(), readShort(), readShort());
            return true;
        case MINI_GAME:
            host.playMiniGame(readString());
            return true;
        case ENDING:
            host.showEnding();
            return true;
        case JOIN:
            save.unlockStage(code[pos++]);
            return false;
        case TASK: {
            int index = code[pos++];
            save.setPartyMember(index, code[pos++]);
            // The field's people choose their rule again from the new ids.
            GameCanvas.getFieldScene().refreshTriggers();
            return false;
        }
        case WALK_IN:
            host.walkIn();
            return true;
        case GATHER:
            host.gather();
            return true;
        default:
            return false;
        }
    }

    private int readShort() {
        int v = ResourceLoader.bytesToInt(code, pos, 2);
        pos += 2;
        return v;
    }

    private String readString() {
        int length = readShort();
        char[] chars = new char[length / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ResourceLoader.bytesToInt(code, pos + i * 2, 2);
        }
        pos += length;
        return new String(chars);
    }
}
