/*
 * Plugs a BattleField into the script interface: speech, messages and dialogs go to the field,
 * commandUnit only sets an actor's animation, and isRunning always reports false.
 */
package com.obvilio.script;

import com.obvilio.game.BattleUnit;
import com.obvilio.game.BattleField;

import javax.microedition.lcdui.Graphics;

/**
 * Script host for a BattleField. The speech and dialog calls forward to the scene. Unit commands
 * only change an actor's animation.
 */
public class GameScript extends ScriptBase {
    private BattleField game;

    public GameScript(Graphics g, BattleField field) {
        super(g);
        this.game = field;
    }

    public void showSpeech(int encoded, String content, int portrait, int speaker) {
        this.game.showNamedDialog(encoded, content, portrait, speaker);
    }

    public boolean isBattleOver() {
        return this.game.isDialogClear();
    }

    /**
     * If no actor has this id, the call does nothing. The mode is used as the animation number.
     */
    public void commandUnit(int actorId, int mode, int index) {
        BattleUnit actor = this.game.findActorById(actorId);
        if (actor != null) {
            actor.setAnimation(mode);
        }
    }

    public void showMessage(String info) {
        this.game.showMessage(info);
    }

    public int getDialogResult() {
        return this.game.getLastArg();
    }

    public void showDialog(String title, String option1, String option2) {
        this.game.showThreeLines(title, option1, option2);
    }

    public boolean isRunning() {
        return false;
    }
}
