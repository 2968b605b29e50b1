/*
 * Base for mini-game sprites, holding a position, the current animation frame and a tick counter;
 * subclasses call tick once per update, setFrame to restart timing, and isFrameDone once the frame
 * has lasted its duration value.
 */
package com.obvilio.miniGame;

import com.obvilio.engine.ComplexAnimation;

import javax.microedition.lcdui.Graphics;

abstract class AnimatedSprite {
    int x;
    int y;
    int frameIndex;
    int frameTime;
    MoleGame game;
    ComplexAnimation animation;

    AnimatedSprite(MoleGame game) {
        this.game = game;
    }

    void drawSprite(Graphics g) {
        this.animation.draw(g, this.x, this.y, this.frameIndex, this.frameTime);
    }

    final boolean isFrameDone() {
        return frameTime >= this.animation.getFrameValue(frameIndex);
    }

    final void setFrame(int index) {
        this.frameTime = 0;
        this.frameIndex = index;
    }

    final void tick() {
        frameTime++;
    }
}
