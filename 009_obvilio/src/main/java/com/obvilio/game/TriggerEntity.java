/*
 * A block the focus sprite can stand on. In states 0 and 1 each tick checks contact, and a landing
 * places the player on it. A nonzero frame then sets GameScreen2.state to 7 and a dialog choice
 * and waits for dialogDone; frame 0 goes straight to state 4. States 4, 2 and 3 save the frame,
 * apply flags 9 then 10, and restore the frame once the player is more than 5 units below.
 */
package com.obvilio.game;

import com.obvilio.engine.ResourcePool;

public final class TriggerEntity extends GameSprite {

    public int state = 0;
    private int savedKind;

    public TriggerEntity(int poolId, ResourcePool pool) {
        super(poolId, pool);
    }

    public final void onTick() {
        switch (state) {
            case 0:
                // Breaks instead of returning, so triggerAction runs in the same tick as the first
                // contact.
                if (collidesWith((PlayerActor) gameContext.screen.getFocusSprite(), 0)) {
                    state = 1;
                    break;
                }
                return;
            case 1:
                break;
            case 2:
                applyFlags(10);
                state = 3;
                return;
            case 3:
                if (playerBelow()) {
                    if (savedKind == 11) {
                        savedKind = 0;
                    }
                    applyFlags(savedKind);
                    state = 0;
                }
                return;
            case 4:
                GameScreen2.dialog.dialogDone = false;
                savedKind = frameIndex;
                applyFlags(9);
                state = 2;
                return;
            default:
                return;
        }

        triggerAction();
        if (frameIndex == 0) {
            return;
        }
        if (GameScreen2.dialog.dialogDone) {
            state = 4;
        }
    }

    private void triggerAction() {
        PlayerActor player = (PlayerActor) gameContext.screen.getFocusSprite();
        // Returns unless touching and not moving down (speedY > 0). With boxBottom 10 and player
        // boxTop -5, the snap below adds 16 << 10 to posY, putting the player's top one unit past
        // this box's bottom.
        if (!collidesWith(player, 0) || player.speedY > 0) {
            return;
        }

        // stand the player on top of this entity
        player.posY = posY + ((boxBottom - player.boxTop + 1) << 10);
        player.speedX = 0;
        player.speedY = 0;
        player.idle();

        if (frameIndex != 0) {
            entityFactory.spawnPending = true;
            entityFactory.spawnIndex = 0;
            GameScreen2.state = 7;
            GameScreen2.dialog.choice = pickItemType(frameIndex);
            return;
        }

        state = 4;
    }

    private int pickItemType(int kind) {
        // Unlocked entry 20 overrides the frame. Otherwise frame 3 gives 6 and any other frame -1.
        if (PuzzleMenu.unlocked[20]) {
            return 20;
        }
        switch (kind) {
            case 0:
            case 3:
                return 6;
        }
        return -1;
    }

    private boolean playerBelow() {
        GameSprite player = gameContext.screen.getFocusSprite();
        if ((player.posY >> 10) + player.boxTop > (posY >> 10) + boxBottom + 5) {
            return true;
        }
        return false;
    }

    public final void update() {
        super.update();
    }
}
