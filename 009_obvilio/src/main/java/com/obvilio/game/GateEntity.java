/*
 * A gate that acts when the focus sprite overlaps it and key code 16 arrives: it consumes the key,
 * passes its three loaded values to setState, sets GameScreen2.state to 6 and destroys itself and
 * its effect. Once its frame leaves 0 it spawns a single looping effect sprite of type 47 above
 * itself.
 */
package com.obvilio.game;

import com.obvilio.engine.ResourcePool;

public final class GateEntity extends GameSprite {

    private int gateKind;
    private int gateX;
    private int gateY;
    private boolean spawned2;

    public int linkId;
    public int linkSlot;

    GameSprite effect;

    public GateEntity(int poolId, ResourcePool pool) {
        super(poolId, pool);
    }

    public final void onTick() {
        if (frameIndex != 0 && !spawned2) {
            effect = entityFactory.create(47, -1);
            effect.posX = this.posX;
            // 20480 is 20 << 10, so the effect sits 20 units up in the posY >> 10 scale other
            // entities compare with.
            effect.posY = this.posY - 20480;
            effect.applyFlags(1);
            effect.loops = true;
            spawned2 = true;
        }

        if (playerAtGate()) {
            int key = gameContext.input.readKey();
            if (key == 16) {
                gameContext.input.clearKey();
                gameContext.screen.setState(gateKind, gateX, gateY);
                GameScreen2.state = 6;
                spawned2 = false;
                destroy();
                if (effect != null) {
                    effect.destroy();
                }
            }
        }
    }

    public final void update() {
    }

    public final boolean loadData(byte[] rawData) {
        super.loadData(rawData);
        // Columns 7 to 11 of this sprite's spriteData row, read after super.loadData.
        gateKind = GameScreen2.spriteData[index][7];
        gateX = GameScreen2.spriteData[index][8];
        gateY = GameScreen2.spriteData[index][9];
        linkId = GameScreen2.spriteData[index][10];
        linkSlot = GameScreen2.spriteData[index][11];
        return true;
    }

    public final boolean playerAtGate() {
        if (collidesWith(gameContext.screen.getFocusSprite(), 0)) {
            return true;
        }
        return false;
    }
}
