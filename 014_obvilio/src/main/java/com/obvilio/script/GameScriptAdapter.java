/*
 * Script host that passes script calls to a BattleScene. Messages and text go to the scene's
 * display methods, step and busy queries read the scene's state, and unit updates play an
 * animation on the matching actor. The host reports itself as not interactive.
 */
package com.obvilio.script;

import com.obvilio.game.BattleUnit;
import com.obvilio.game.BattleScene;

import javax.microedition.lcdui.Graphics;

/**
 * Bridge between ScriptBase and BattleScene.
 */
public class GameScriptAdapter extends ScriptBase {
    private BattleScene game;

    public GameScriptAdapter(Graphics g, BattleScene game) {
        super(g);
        this.game = game;
    }

    public void sendMessage(int a, String b, int c, int d) {
        game.showTitledMessage(a, b, c, d);
    }

    public boolean isBusy() {
        return game.isDialogClear();
    }

    /**
     * An unknown unitId gives null from findActorById and is ignored. The extra argument is never
     * read.
     */
    public void updateUnit(int unitId, int animType, int extra) {
        BattleUnit unit = game.findActorById(unitId);
        if (unit != null) {
            unit.playAnimation(animType);
        }
    }

    public void showMessage(String text) {
        game.showText(text);
    }

    public int getStep() {
        return game.getLastResult();
    }

    public void executeScript(String key, String title, String text) {
        game.showThreeLines(key, title, text);
    }

    public boolean isInteractive() {
        return false;
    }
}
