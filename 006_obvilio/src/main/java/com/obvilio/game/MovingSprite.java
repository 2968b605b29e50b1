/*
 * Gives moving sprites tile collision and a push on the player. Each update advances the animation
 * and copies velocity into this tick's delta, then accelerates with clamping. The four collide
 * checks then trim the delta, the delta is applied, and the focused player is shoved out of this
 * sprite's second hit box.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteAnimation;

abstract class MovingSprite extends Sprite {
    public int speedIndex;
    protected MovingSprite(int i, SpriteAnimation anim) {
        super(i, anim);
    }

    public boolean load(byte[] data) {
        return super.load(data);
    }

    public void update() {
        advanceFrame();

        deltaX = velX;
        deltaY = velY;
        velX += accelX;
        if (accelX > 0 && velX > maxVelX)
            velX = maxVelX;
        if (accelX < 0 && velX < (-maxVelX))
            velX = -maxVelX;
        velY += accelY;
        if (accelY > 0 && velY > maxVelY)
            velY = maxVelY;
        if (accelY < 0 && velY < (-maxVelY))
            velY = -maxVelY;

        // Collisions must run after the deltas are set and before posX and posY change, because
        // each collide method rewrites deltaX or deltaY so the move stops at the tile edge.
        collideUp();
        collideDown();
        collideLeft();
        collideRight();

        posX += deltaX;
        posY += deltaY;

        pushPlayer();
    }

    // Pushes the focused player sprite out of this sprite's second box.
    private void pushPlayer() {
        // The focus must be a PlayerCharacter or the cast throws, and sprites of the player's own
        // kind are never pushed.
        Sprite player = (PlayerCharacter) GameScene.instance.getFocus();
        if (kind == player.kind)
            return;
        if (collidesWith(player, 1)) {
            if (player.deltaY < 0 || (player.deltaY == 0 && player.frameId == 1)) {
                // Several of these ifs can apply in one call. For example, with box2Bottom 4 and
                // player.boxTop -12, the player is set 17 pixels below posY, since (4 + 12 + 1) <<
                // 10 converts to fixed point.
                player.posY = posY + ((box2Bottom - player.boxTop + 1) << 10);
            }
            if (player.deltaY > 0 || (player.deltaY == 0 && player.frameId == 0)) {
                player.posY = posY + ((box2Top - player.boxBottom - 1) << 10);
            }
            if (player.deltaX < 0 || (player.deltaX == 0 && player.mirrored)) {
                player.posX = posX + ((box2Right - player.boxLeft + 1) << 10);
            }
            if (player.deltaX > 0 || (player.deltaX == 0 && player.frameId == 2 && !player.mirrored)) {
                player.posX = posX + ((box2Left - player.boxRight - 1) << 10);
            }
        }
    }

}
