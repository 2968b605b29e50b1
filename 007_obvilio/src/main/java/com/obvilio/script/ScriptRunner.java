package com.obvilio.script;

import com.obvilio.game.GameScene2;

import javax.microedition.lcdui.Graphics;

/**
 * Runs script commands in a battle: texts are shown in the battle's dialog.
 */
public class ScriptRunner extends ScriptRunner2 {
    private GameScene2 battle;

    public ScriptRunner(Graphics g, GameScene2 battle) {
        super(g);
        this.battle = battle;
    }

    public boolean isBusy() {
        return !battle.isNoDialog();
    }

    public void showText(String text) {
        battle.showDialog(text);
    }
}
