package com.obvilio.script;

import javax.microedition.lcdui.Graphics;

/**
 * The host a script runs in: what ScriptCommand asks of the screen it plays on. Commands that a
 * host does not offer are skipped.
 */
public abstract class ScriptHost {
    protected Graphics graphics;

    public ScriptHost(Graphics g) {
        this.graphics = g;
    }

    /**
     * True while the last waiting command has not finished.
     */
    public abstract boolean isBusy();

    public abstract void showText(String text);

    /**
     * text is "name：words"; actor is the type of the object that speaks.
     */
    public void showSpeech(int actor, String text) {
        showText(text);
    }

    public void showChoice(String title, String first, String second) {
    }

    public int getResult() {
        return 0;
    }

    public void openShop(int id) {
    }

    public void rest() {
    }

    public void startBattle(int[] ids, int mapX, int mapY) {
    }

    public void changeScene(int id, int tileX, int tileY) {
    }

    public void playMiniGame(String text) {
    }

    public void showEnding() {
    }

    public void walkIn() {
    }

    public void gather() {
    }
}
