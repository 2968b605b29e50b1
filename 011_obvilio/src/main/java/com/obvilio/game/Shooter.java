/*
 * Places a Pendulum effect from a level record. Position, group and parameter bytes are written
 * into the shared Config instance before stage.obtainParticle is called with it. kind picks the
 * sway and flutter flags. Kinds 4 and 5 use scale 45 or 135 with no speed or sway, and are never
 * drawn. isHit asks the pendulum which side a point lies on.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;
import com.obvilio.platform.Config;
import com.obvilio.platform.Pendulum;
import com.obvilio.util.ResourceUtil;
import javax.microedition.lcdui.Graphics;

public final class Shooter extends Actor {

	Pendulum sprite;
	int kind;
	private static final int[] palette = { 3520583, 2922811, 2391857, 1926439,
			1328923 };
	private static final int[] altPalette = { 4737216, 3881886, 3158144,
			2500197, 1842250 };

	public Shooter(int id, ActorSprite s) {
		super(id, s);
		this.type = id;
	}

	/**
	 * Parameter bytes start at offset 7 in the record.
	 */
	public final int readByte(byte[] data, int offset) {
		return ResourceUtil.readInt(data, 7 + offset, 1);
	}

	public final boolean loadFromBytes(byte[] data) {
		this.posX = (ResourceUtil.readInt(data, 1, 2) << 10);
		this.posY = (ResourceUtil.readInt(data, 3, 2) << 10);
		this.group = data[6];
		this.kind = readByte(data, 0);

		// Adding 256 turns a negative byte into its 0 to 255 value; for example, -56 becomes 200.
		int h = readByte(data, 1);
		if (h < 0)
			h += 256;
		int gap = readByte(data, 2);
		if (gap < 0)
			gap += 256;
		int bound = readByte(data, 3);
		if (bound < 0) {
			bound += 256;
		}
		int swingAmount = readByte(data, 4);
		if (swingAmount < 0)
			swingAmount += 256;
		int speed = readByte(data, 5);
		int theme = readByte(data, 6);

		Config c = Config.getInstance();
		c.setOrigin(this.posX >> 10, this.posY >> 10);
		c.setViewHeight(h);
		c.setSpacing(gap);
		c.setScale(90);
		if (this.kind == 4) {
			c.setScale(45);
		} else if (this.kind == 5) {
			c.setScale(135);
		}

		// The range is symmetric around 90; for example, bound 30 gives 60 to 120.
		c.setBounds(90 - bound, 90 + bound);
		c.setSpeed(speed);

		int[] colors = palette;
		// Any theme other than 1 keeps the first palette.
		switch (theme) {
		case 0:
			colors = palette;
			break;
		case 1:
			colors = altPalette;
		}
		c.setTiles(colors);
		c.setViewWidth(colors.length);

		this.sprite = this.stage.obtainParticle(c);
		this.sprite.pausable = false;
		this.sprite.swayAmount = swingAmount;

		switch (this.kind) {
		case 0:
			this.sprite.swayEnabled = false;
			this.sprite.flutterEnabled = false;
			this.sprite.pausable = true;
			break;
		case 1:
			this.sprite.swayEnabled = false;
			this.sprite.flutterEnabled = true;
			break;
		case 2:
			this.sprite.swayEnabled = true;
			this.sprite.flutterEnabled = false;
			break;
		case 3:
			this.sprite.swayEnabled = true;
			this.sprite.flutterEnabled = true;
			break;
		case 4:
		case 5:
			this.sprite.swayEnabled = false;
			this.sprite.flutterEnabled = false;
			this.sprite.pausable = false;
			c.setSpeed(0);
			this.sprite.swayAmount = 0;
		}

		this.sprite.active = true;
		this.sprite.update();

		return true;
	}

	public final void update() {
	}

	public final void onTick() {
	}

	public final void draw(Graphics g, int worldX, int worldY) {
		switch (this.kind) {
		case 4:
		case 5:
			return;
		}

		// The clip is reset to the full 240 by 320 area before the pendulum draws.
		g.setClip(0, 0, 240, 320);
		this.sprite.draw(g, worldX, worldY);
	}

	/**
	 * The pendulum is deactivated before the base unregister runs.
	 */
	public final void unregister() {
		this.sprite.active = false;
		super.unregister();
	}

	public final boolean isHit(int x, int y) {
		int side = this.sprite.sideOf(x, y);
		// Only side value 2 counts as a hit.
		if (side == 2)
			return true;
		else
			return false;
	}
}
