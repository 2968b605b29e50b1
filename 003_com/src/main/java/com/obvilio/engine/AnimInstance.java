package com.obvilio.engine;

import javax.microedition.lcdui.Graphics;

/**
 * One running copy of an Animation. posX and posY are fixed point with 10 fraction bits; update
 * steps one tick and isFinished holds once the sequence has played through.
 */
public final class AnimInstance {

	public int posX;
	public int posY;
	public int id;
	Animation animation;
	int sequence;
	int frame;
	int ticks;
	boolean finished;

	public static final AnimInstance create(int id, Animation animation) {
		AnimInstance instance = new AnimInstance();
		instance.id = id;
		instance.animation = animation;
		return instance;
	}

	public final void setAnimation(int sequence) {
		this.sequence = sequence;
		frame = 0;
		ticks = 0;
		finished = false;
	}

	public final void update() {
		int count = animation.frameCount(sequence);
		if (count == 0) {
			finished = true;
			return;
		}
		if (++ticks >= animation.duration(sequence, frame)) {
			ticks = 0;
			if (++frame >= count) {
				frame = 0;
				finished = true;
			}
		}
	}

	public final boolean isFinished() {
		return finished;
	}

	public final void draw(Graphics g, int x, int y) {
		animation.draw(g, (posX >> 10) + x, (posY >> 10) + y, sequence, frame, 0);
	}
}
