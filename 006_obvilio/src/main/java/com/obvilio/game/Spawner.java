/*
 * Acts as a doorway sprite. Once its frame is non-zero it places a looping kind-47 sprite 20
 * pixels above itself. When the focused sprite overlaps its primary box and key code 16 is
 * pressed, it sends the stage values read at load to world.scene.setStage. It then sets
 * GameScene.state to 6 and removes both itself and the extra sprite.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteAnimation;

public final class Spawner extends Sprite {
    private int spawnX;
    private int spawnY;
    private int spawnDelay;
    public int speedX;
    public int speedY;

    public int timer;
    private boolean spawned;

    Sprite spawnedActor;

    public Spawner(int i, SpriteAnimation anim) {
        super(i, anim);
    }

    public final void tick() {
        int key;
        if (frameId != 0 && !spawned) {
            spawnedActor = level.init(47, -1);
            spawnedActor.posX = posX;
            // 2048 * 10 is 20 pixels in the 10-bit fixed-point coordinates.
            spawnedActor.posY = posY - 2048 * 10;
            spawnedActor.setTransform(1);
            spawnedActor.looping = true;
            spawned = true;
        }
        if (collidesWithPlayer()) {
            // clearPressedKey consumes the press before the stage change so it is not read again.
            if ((key = world.canvas.getPressedKey()) == 16) {
                world.canvas.clearPressedKey();
                world.scene.setStage(spawnX, spawnY, spawnDelay);

                GameScene.state = 6;
                spawned = false;
                deactivate();
                if (spawnedActor != null) {
                    spawnedActor.deactivate();
                }

                return;
            }
        }

    }

    /**
     * Empty, so a spawner never moves and its animation never advances.
     */
    public final void update() {
    }

    public final boolean load(byte[] data) {
        super.load(data);
        // Reads columns 7 to 12 of this sprite's spriteInfo row; index must already be set by
        // attach.
        spawnX = GameScene.spriteInfo[index][7];
        spawnY = GameScene.spriteInfo[index][8];
        spawnDelay = GameScene.spriteInfo[index][9];
        speedX = GameScene.spriteInfo[index][10];
        speedY = GameScene.spriteInfo[index][11];
        timer = GameScene.spriteInfo[index][12];
        return true;
    }

    public final boolean collidesWithPlayer() {
        Sprite sprite = world.scene.getFocus();
        if (collidesWith(sprite, 0)) {

            return true;
        }
        return false;
    }
}
