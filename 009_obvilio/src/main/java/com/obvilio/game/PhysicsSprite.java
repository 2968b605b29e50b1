package com.obvilio.game;

import com.obvilio.engine.ResourcePool;

// =============================================================================
// PhysicsSprite — common base for physics-driven entities
//
// Adds a `.direction` field and a collision-aware update() on top of
// GameSprite: tile collisions and pushing the focus sprite out of this
// sprite's alt hitbox.
// =============================================================================

abstract class PhysicsSprite extends GameSprite {

    public int direction;

    protected PhysicsSprite(int kind, ResourcePool presetData) {
        super(kind, presetData);
    }

    /** Delegates to GameSprite.loadData. */
    public boolean loadData(byte[] data) {
        return super.loadData(data);
    }

    // =========================================================================
    // update()  —  per-frame physics + inter-entity collision
    //
    // Step sequence:
    //   1. Advance animation frame
    //   2. Stamp current speed into this-frame velocity: velX/velY = speedX/speedY
    //   3. Accelerate speedX/speedY by accelX/accelY, clamping to ±maxSpeedX/Y
    //   4. Resolve tile collisions:
    //        checkFloorLanding  → adjust velY when moving up
    //        checkCeilingHit    → adjust velY when moving down
    //        checkWallRight     → adjust velX unless moving right
    //        checkWallLeft      → adjust velX unless moving left
    //   5. Apply final position (using possibly-adjusted velX/velY)
    //   6. Push the focus sprite out of this sprite's alt hitbox
    // =========================================================================
    /** PhysicsSprite.update: advance animation, integrate position, and resolve collisions. */
    public void update() {
        // 1. Advance animation
        advanceFrame();

        // 2. Stamp current speed as this frame's velocity
        velX = speedX;
        // Velocity is captured before acceleration, as in GameSprite.update().
        velY = speedY;

        // 3. Integrate acceleration into speed (clamped to max speed)
        speedX += accelX;
        if (accelX > 0 && speedX > maxSpeedX)  speedX = maxSpeedX;
        if (accelX < 0 && speedX < -maxSpeedX) speedX = -maxSpeedX;

        speedY += accelY;
        if (accelY > 0 && speedY > maxSpeedY)  speedY = maxSpeedY;
        if (accelY < 0 && speedY < -maxSpeedY) speedY = -maxSpeedY;

        // 4. Tile collisions (adjust velX/velY before final move).
        //    Each call checks only its own direction guard.
        checkFloorLanding();   // if velY<0 then adjust velY at the hitbox top
        checkCeilingHit();     // if velY>0 then adjust velY at the hitbox bottom
        checkWallRight();      // if velX<=0 then adjust velX to stop at wall
        checkWallLeft();       // if velX>=0 then adjust velX to stop at wall

        // 5. Apply final position (using possibly-adjusted velocities)
        posX += velX;
        posY  += velY;

        // 6. Push the focus sprite out if its direct hitbox overlaps this
        //    sprite's alt hitbox.
        resolveCollisions();
    }

    // =========================================================================
    // resolveCollisions()  —  push the focus sprite out of this sprite
    //
    // If the focus sprite has a different kind and its direct hitbox
    // intersects this sprite's alt hitbox, move it to the matching side of
    // the alt hitbox, chosen by its velocity, frame index and facing.
    // =========================================================================
    private void resolveCollisions() {
        // The focus sprite is cast to PlayerActor, so it must be one.
        GameSprite slot5 = ((PlayerActor) layerGroup.stage.getFocusSprite());
        // Sprites of the focus sprite's own kind, including the focus sprite itself, never push
        // it.
        if (kind == slot5.kind) return;
        if (!collidesWith(slot5, 1)) return;
        // The vertical and horizontal pushes are independent and may both apply. With zero
        // velocity, frameIndex and facing choose the side.
        if (slot5.velY < 0 || (slot5.velY == 0 && slot5.frameIndex == 1)) {
             // The focus sprite's top lands one pixel below the alt box bottom. With altBoxBottom
             // 10 and boxTop -16, posY moves 27 pixels below this sprite.
             slot5.posY = posY + ((altBoxBottom - slot5.boxTop + 1) << 10);
        }
        if (slot5.velY > 0 || (slot5.velY == 0 && slot5.frameIndex == 0)) {
             slot5.posY = posY + ((altBoxTop - slot5.boxBottom - 1) << 10);
        }
        if (slot5.velX < 0 || (slot5.velX == 0 && slot5.flipped)) {
             slot5.posX = posX + ((altBoxRight - slot5.boxLeft + 1) << 10);
        }
        // With zero velocity, only frame 2 while facing right pushes to the left side.
        if (slot5.velX > 0 || (slot5.velX == 0 && slot5.frameIndex == 2 && !slot5.flipped)) {
             slot5.posX = posX + ((altBoxLeft - slot5.boxRight - 1) << 10);
        }
    }
}
