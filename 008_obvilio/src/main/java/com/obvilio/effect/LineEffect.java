/*
 * Draws a rain of short line streaks from a fixed pool of Spark objects. Each paint advances and
 * draws the live sparks, then launches up to spawnCount free ones in the current direction. All
 * sparks share one color and the static play area set by the constructor.
 */
package com.obvilio.effect;

import javax.microedition.lcdui.Graphics;

public class LineEffect {

    private Spark[] particles;
    private int direction;
    private int color;
    private int originX;
    private int originY;
    private int spawnCount;

    // -- Setters --

    public final void setDirection(int dir) {
        // A real change deactivates every spark, so streaks already falling the old way vanish
        // instead of finishing; an unchanged value keeps them.
        if (direction == dir) {
            return;
        }
        direction = dir;
        resetParticles();
    }

    public final void setColor(int c) {
        color = c;
    }

    private final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void setSpawnCount(int count) {
        spawnCount = count;
    }

    // -- Construction --

    public LineEffect(int width, int height) {
        init(width, height);
        createParticles(4);
    }

    // -- Init --

    private final void init(int width, int height) {
        setOrigin(width, height);
        // The area is static in Spark, so building another LineEffect changes the bounds for every
        // spark.
        Spark.setArea(width, height);
        setColor(14935011);
        direction = 0;
    }

    private final void createParticles(int maxPerFrame) {
        spawnCount = maxPerFrame;
        // The pool holds 15 sparks per spawn slot, 60 for the default of 4; once all are live,
        // spawning pauses until some pass the bottom.
        int count = maxPerFrame * 15;
        particles = new Spark[count];
        for (int i = 0; i < count; i++) {
            particles[i] = new Spark();
        }
    }

    // -- Paint --

    public final void paint(Graphics g) {
        setupGraphics(g);
        for (Spark p : particles) {
            if (!p.isActive()) {
                continue;
            }
            if (p.step()) {
                p.draw(g);
            }
        }
        // Spawning after the loop means new sparks are first moved and drawn on the next paint.
        spawnParticles();
    }

    private final void setupGraphics(Graphics g) {
        // The clip is a fixed 240 by 320 area, independent of the width and height given to the
        // constructor.
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
    }

    // -- Particle spawning --

    private final void spawnParticles() {
        for (int i = 0; i < spawnCount; i++) {
            Spark p = findFreeParticle();
            // A full pool ends this frame's spawning early.
            if (p == null) {
                return;
            }
            p.launch(direction);
        }
    }

    private final Spark findFreeParticle() {
        for (int i = 0, len = particles.length; i < len; i++) {
            if (!particles[i].isActive()) {
                return particles[i];
            }
        }
        return null;
    }

    private final void resetParticles() {
        for (int i = 0, len = particles.length; i < len; i++) {
            particles[i].deactivate();
        }
    }

    // -- Particle accessors --

    public final Spark[] getParticles() {
        return particles;
    }

    public final int getParticleX(int index) {
        return particles[index].getEndX();
    }

    public final int getParticleY(int index) {
        return particles[index].getEndY();
    }

    public final void resetParticle(int index) {
        particles[index].deactivate();
    }

    public final boolean isParticleActive(int index) {
        return particles[index].isActive();
    }

}
