package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.SpriteAnimation;

/**
 * Shows a black rectangle while waiting. On contact with the focus sprite it hides the rectangle
 * and sets owner.hintShown, and it restores both once the focus has risen past the box.
 */
public final class FlashSprite extends Sprite {

    public int state;
    public boolean visible;
    private int drawX;
    private int drawY;
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;

    public FlashSprite(int type, SpriteAnimation anim) {
        super(type, anim);
        // The rectangle is 139x89 px, drawn at (-69, -169) px from the sprite position.
        this.width = 139;
        this.height = 89;
        this.offsetX = -69;
        this.offsetY = -169;
    }  // End constructor

    // ================================================================
    // Sprite virtual method overrides
    // ================================================================

    public final void update() {
        // Flash sprites do not need per-frame updates
    }  // End update()

    public final void tick() {
        switch (this.state) {
        case 0:  // Waiting for trigger
            if (isTriggered()) {
                this.state = 1;
                this.visible = false;
                world.scene.hintShown = true;
            }
            break;

        // One-tick state: sets transform 1 and moves straight on to waiting for passage.
        case 1:
            setTransform(1);
            this.state = 2;
            break;

        case 2:  // Waiting for passage
            if (isPassed()) {
                setTransform(0);
                this.state = 0;
                this.visible = true;
                world.scene.hintShown = false;
            }
            break;
        }
    }  // End tick()

    // ----------------------------------------------------------------
    // load: read sprite record and reset state
    // ----------------------------------------------------------------
    public final boolean load(byte[] data) {
        super.load(data);

        this.state = 0;  // Waiting
        this.visible = true;  // Show rectangle while waiting
        return true;
    }  // End load()

    // ================================================================
    // Flash-specific state machine
    // ================================================================

    // ----------------------------------------------------------------
    // isTriggered: check if focus sprite touches us
    // ----------------------------------------------------------------
    private boolean isTriggered() {
        Sprite focus = world.scene.getFocus();
        if (collidesWith(focus, 0)) {
            return true;
        }
        return false;
    }  // End isTriggered()

    // ----------------------------------------------------------------
    // isPassed: check if focus sprite has risen past our box
    // ----------------------------------------------------------------
    private boolean isPassed() {
        Sprite focus = world.scene.getFocus();
        // Both sides are in whole pixels, and a larger Y is higher up. This is true once the
        // focus's boxTop edge is above this sprite's boxBottom edge.
        int bottom = (focus.posY >> 10) + focus.boxTop;
        int top = (posY >> 10) + this.boxBottom;
        if (bottom > top) {
            return true;
        }
        return false;
    }  // End isPassed()

    // ================================================================
    // Rendering
    // ================================================================

    // ----------------------------------------------------------------
    // render: draw black rectangle when visible
    // ----------------------------------------------------------------
    public final void render(Graphics g) {
        if (!this.visible) {
            return;
        }

    // Compute screen position
    this.drawX = (this.posX >> 10) + this.offsetX - (world.canvas.cameraX >> 10);
    this.drawY = (this.posY >> 10) + this.offsetY - (world.canvas.cameraY >> 10);

        // The clip is reset to the 208x208 screen first, so a clip left by earlier drawing cannot
        // cut the rectangle.
        g.setClip(0, 0, 208, 208);
        g.setColor(0x000000);
        g.fillRect(this.drawX, this.drawY, this.width, this.height);
    }  // End render()
}
