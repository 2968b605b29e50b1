package com.obvilio.script;

import com.obvilio.game.GameObject;
import com.obvilio.game.GameScene;

import javax.microedition.lcdui.Graphics;

/**
 * Runs script commands on the field: dialogs, shops, the inn, battles, scene changes, the
 * mini-game, the ending and the party's walk-ins.
 */
public class SceneScriptRunner extends ScriptRunner {
    private GameScene scene;
    private boolean gathering;

    public SceneScriptRunner(Graphics g, GameScene scene) {
        super(g, null);
        this.scene = scene;
    }

    /**
     * States 2 and above are the shop question, menus and transitions the script waits out.
     */
    public boolean isBusy() {
        if (gathering && scene.allOthersReady()) {
            gathering = false;
        }
        return gathering || !scene.hasNoDialog() || GameScene.sceneState >= 2;
    }

    public void showText(String text) {
        scene.showDialog(text);
    }

    /**
     * actor is 1000 plus the object type, as getObjectById takes it.
     */
    public void showSpeech(int actor, String text) {
        GameObject speaker = scene.getObjectById(actor);
        if (speaker == null) {
            showText(text);
        } else {
            speaker.showSpeech(text);
        }
    }

    public void showChoice(String title, String first, String second) {
        scene.showTripleDialog(title, first, second);
    }

    public int getResult() {
        return scene.getResultCode();
    }

    public void openShop(int id) {
        scene.requestReturn(id);
    }

    public void rest() {
        scene.startSlide();
    }

    public void startBattle(int[] ids, int mapX, int mapY) {
        scene.moveAlongPath(ids, mapX, mapY);
    }

    public void changeScene(int id, int tileX, int tileY) {
        scene.startScene(id, tileX, tileY);
    }

    public void playMiniGame(String text) {
        scene.getGameApp().showMiniGame(text);
    }

    public void showEnding() {
        scene.startFadeOut();
    }

    public void walkIn() {
        scene.spawnAroundPlayer();
    }

    public void gather() {
        scene.relocateOthers();
        gathering = true;
    }
}
