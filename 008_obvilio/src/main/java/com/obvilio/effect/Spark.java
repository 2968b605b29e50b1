/*
 * Holds one falling streak. launch picks a random length, start point above the area and velocity;
 * step moves it and retires it past the bottom; draw renders it as a line. The active flag lets
 * LineEffect reuse instances.
 */
package com.obvilio.effect;

import com.obvilio.util.GameUiUtil;

import javax.microedition.lcdui.Graphics;

public class Spark {

    private static int areaWidth;
    private static int areaHeight;

    private int x;
    private int y;
    private int dx;
    private int dy;
    private int vx;
    private int vy;
    private boolean active;

    // -- Setters --

    static final void setArea(int width, int height) {
        areaWidth = width;
        areaHeight = height;
    }

    // -- State --

    final boolean isActive() {
        return active;
    }

    final void deactivate() {
        active = false;
    }

    // -- Launch --

    final void launch(int direction) {
        active = true;

        // Length runs from 3 to 16, and startY from -areaHeight to -1, so each streak begins above
        // the area.
        int len = 3 + RandomUtil.randomInt(14);
        int startX = RandomUtil.randomInt(areaWidth);
        int startY = RandomUtil.randomInt(areaHeight) - areaHeight;

        dy = len;
        // Both axes use the same speed, so drifting streaks move at 45 degrees.
        int speed = (GameUiUtil.randomBelow(3) == 1) ? 16 : 80;

        // 0: straight down, 1: drifting left, 2: drifting right
        switch (direction) {
            // A direction outside 0..2 keeps dx and vx from the previous launch.
            case 0:
                this.dx = 0;
                this.vx = 0;
                break;
            case 1:
                // Starting one width to the right while moving left carries the streak across the
                // area; the negative dx tilts the drawn line to match.
                startX += areaWidth;
                this.dx = -len / 2;
                this.vx = -speed;
                break;
            case 2:
                startX -= areaWidth;
                this.dx = len / 2;
                this.vx = speed;
                break;
        }

        this.vy = speed;
        this.x = startX;
        this.y = startY;
    }

    // -- Tick --

    final boolean step() {
        x += vx;
        y += vy;

        // Only y retires a spark, so a drifting one stays active after leaving a side. At speed
        // 16, a spark starting at -320 needs 40 steps to reach 320, longer than the 15 frames per
        // slot the pool allows at full spawn rate.
        if (y >= areaHeight) {
            deactivate();
            return false;
        }

        return true;
    }

    // -- Paint --

    final void draw(Graphics g) {
        int startX = this.x;
        int startY = this.y;
        int endX = startX + dx;
        int endY = startY + dy;
        g.drawLine(startX, startY, endX, endY);
    }

    // -- Accessors --

    public final int getEndX() {
        return x + dx;
    }

    public final int getEndY() {
        return y + dy;
    }

    // -- Construction --

    Spark() {
        deactivate();
    }

}
