/*
 * Runs a four-step exchange with the focus sprite. Step 0 waits for isTriggered, then chooseKind
 * fixes a table row and variant. Step 1 hands that variant's three targetTable values and this
 * sprite to setStateWithSprite. Step 2 waits for key code 16 to advance frame 0 or 2 by one and
 * set GameScreen2.state to 6, and step 3 waits for the player to leave. Leaving in step 2 or 3
 * calls onSpriteDone, returns to step 0 and puts the frame back.
 */
package com.obvilio.game;

import com.obvilio.engine.ResourcePool;

public final class CrateEntity extends PhysicsSprite {

    private int step;
    private int targetIndex;
    private int kind2;
    private int targetX;
    private int targetY;
    private int param;

    /**
     * Indexed by kind2 and then variant, each inner array lists the PuzzleMenu.unlocked indices
     * that variant needs. Every row has as many variants as the matching targetTable row.
     */
    private static int[][][] slotTable = {
        {{0},{13},{18}},
        {{0},{18}},
        {{0},{13}},
        {{0},{17},{18}},
        {{0},{14}},
        {{0},{16}},
        {{0},{15}},
    };

    /**
     * For each kind2 and variant, the three ints passed as the first three arguments of
     * setStateWithSprite.
     */
    private static int[][][] targetTable = {
        {{0,10,0},{1,11,0},{2,38,0}},
        {{0,27,0},{2,34,0}},
        {{0,22,0},{0,23,0}},
        {{1,9,0},{1,12,0},{2,37,0}},
        {{1,3,0},{1,4,0}},
        {{1,7,0},{1,8,0}},
        {{1,5,0},{1,6,0}},
    };

    public CrateEntity(int poolId, ResourcePool pool) {
        super(poolId, pool);
    }

    public final void onTick() {
        switch (step) {
            case 0:
                if (isTriggered()) {
                    targetIndex = chooseKind();
                    step++;
                }
                return;
            case 1:
                targetX = targetTable[kind2][targetIndex][0];
                targetY = targetTable[kind2][targetIndex][1];
                param = targetTable[kind2][targetIndex][2];
                gameContext.screen.setStateWithSprite(targetX, targetY, param, this);
                step++;
                return;
            case 2: {
                // The focus sprite must also show frame 1. Frame 0 becomes 1 and frame 2 becomes
                // 3; when flipped the values carry bit 31 too (-2147483647 is 0x80000001).
                if (isIdle() && gameContext.input.readKey() == 16 &&
                        gameContext.screen.getFocusSprite().frameIndex == 1) {
                    gameContext.input.clearKey();
                    if (flipped) {
                        if (frameIndex == 0) applyFlags(-2147483647);
                        else if (frameIndex == 2) applyFlags(-2147483645);
                    } else {
                        if (frameIndex == 0) applyFlags(1);
                        else if (frameIndex == 2) applyFlags(3);
                    }
                    GameScreen2.state = 6;
                    step++;
                }
                // This runs in the same tick as the key check, so if the player leaves as the key
                // is taken, step goes 2 to 3 to 0 within one call.
                if (!isTriggered()) {
                    gameContext.screen.onSpriteDone(this);
                    step = 0;
                    if (isIdle()) {
                        if (flipped) {
                            // Undoes the step 2 change: frame 1 back to 0 and 3 back to 2, with
                            // bit 31 (0x80000000, 0x80000002) when flipped.
                            if (frameIndex == 1) applyFlags(-2147483648);
                            else if (frameIndex == 3) applyFlags(-2147483646);
                        } else {
                            if (frameIndex == 1) applyFlags(0);
                            else if (frameIndex == 3) applyFlags(2);
                        }
                    }
                }
            }
            return;
            case 3:
                if (!isTriggered()) {
                    gameContext.screen.onSpriteDone(this);
                    step = 0;
                    if (isIdle()) {
                        if (flipped) {
                            if (frameIndex == 1) applyFlags(-2147483648);
                            else if (frameIndex == 3) applyFlags(-2147483646);
                        } else {
                            if (frameIndex == 1) applyFlags(0);
                            else if (frameIndex == 3) applyFlags(2);
                        }
                    }
                }
                return;
        }
    }

    public final void update() {
        super.update();
    }

    public final boolean loadData(byte[] rawData) {
        super.loadData(rawData);
        return true;
    }

    private boolean isTriggered() {
        GameSprite player = gameContext.screen.getFocusSprite();
        switch (kind) {
            case 1:
                // For kind 1, frame 5 needs the two sprites to face opposite ways, while frames
                // 0-3 need only a collision. Kinds 2-4 always need opposite facing and kinds 5-7
                // only a collision; any other kind never triggers.
                if (frameIndex == 5 && collidesWith(player, 0)) {
                    if (!flipped && player.flipped) return true;
                    if (flipped && !player.flipped) return true;
                }
                if ((frameIndex == 0 || frameIndex == 1 || frameIndex == 2 || frameIndex == 3) &&
                        collidesWith(player, 0)) {
                    return true;
                }
                break;
            case 2:
            case 3:
            case 4:
                if (collidesWith(player, 0)) {
                    if (!flipped && player.flipped) return true;
                    if (flipped && !player.flipped) return true;
                }
                break;
            case 5:
            case 6:
            case 7:
                if (collidesWith(player, 0)) return true;
                break;
        }
        return false;
    }

    // picks the last variant whose required puzzle items are all unlocked
    private int chooseKind() {
        // Kinds outside 1-7 leave kind2 at its last value. PuzzleMenu.unlocked must already be
        // built by a PuzzleMenu constructor.
        switch (kind) {
            case 1: kind2 = 3; break;
            case 2: kind2 = 0; break;
            case 3: kind2 = 2; break;
            case 4: kind2 = 1; break;
            case 5: kind2 = 5; break;
            case 6: kind2 = 6; break;
            case 7: kind2 = 4; break;
        }
        Object marker = null;
        // For kind 1 (kind2 3, slots {0}, {17}, {18}), unlocked[18] gives 2, else unlocked[17]
        // gives 1, else 0. 0 is also the result when nothing is unlocked.
        for (int variant = slotTable[kind2].length - 1; variant >= 0; variant--) {
            int[] slots = slotTable[kind2][variant];
            int missing = -1;
            for (int s = 0; s < slots.length; s++) {
                if (!PuzzleMenu.unlocked[slots[s]]) {
                    missing = s;
                    break;
                }
            }
            if (missing < 0) return variant;
        }
        return 0;
    }

    private boolean isIdle() {
        // Kinds 2-4 and unknown kinds are never idle, so for them step 2 can end only by the
        // player leaving.
        switch (kind) {
            case 1:
                if (frameIndex != 5 && frameIndex != 4) return true;
                break;
            case 5:
            case 6:
            case 7:
                return true;
        }
        return false;
    }
}
