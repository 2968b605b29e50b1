package com.obvilio.script;

import com.obvilio.game.BattleScene;

import javax.microedition.lcdui.Graphics;

/**
 * Runs script commands in a battle: texts are shown in the battle's dialog.
 */
public class ScriptRunner extends ScriptHost {
    private BattleScene battle;

    public ScriptRunner(Graphics g, BattleScene battle) {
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
