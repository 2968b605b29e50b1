package com.obvilio.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.util.ResourceLoader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each frame is a whole PNG image. A part is a rectangle of that image, exposed through the clip.
 */
public final class ImageSprite extends Sprite {
	private Image[] frames;

	private ImageSprite() {
		// prevent construction outside class
	}

	/**
	 * Bits 0-11 of flags pick the part. Bit 31 XOR bit 15 flips horizontally, and bit 30 XOR bit
	 * 14 flips vertically. frame picks the image, and animTime is not read.
	 */
	public final void paintFrame(Graphics g, int x, int y, int flags, int frame, int animTime) {
		int transform = 0;
		int xt, yt;
		
		// index of the sprite part to draw
		int spriteFrames = flags & 0xFFF;

		/* Flip sprite horizontally */
		flipXBit = (flags >> 31) & 1;
		flipYBit = (flags >> 15) & 1;
		// With image width 64 and a part at offset 10 of width 16: bit 31 alone gives xt = x-54
		// and moves x back by 16, so the mirrored part covers [x-16, x). Bit 15 alone gives xt =
		// x-38, so it covers [x, x+16).
		if ((flipXBit ^ flipYBit) != 0) {
			// DirectGraphics.FLIP_HORIZONTAL
			transform = 8192;
			if (flipXBit > 0) {
				xt = x - (width - partOffsetX[spriteFrames]);
				x -= partWidths[spriteFrames];
			} else {
				xt = x - (width - partOffsetX[spriteFrames] - partWidths[spriteFrames]);
			}
		} else {
			xt = x - partOffsetX[spriteFrames];
			// When both bits are set the flip cancels, but the part still lands left of x, as with
			// bit 31 alone.
			if (flipXBit > 0 && flipYBit > 0) {
				xt -= partWidths[spriteFrames];
				x -= partWidths[spriteFrames];
			}
		}

		/* Flip sprite vertically */
		flipXBitAlt = (flags >> 30) & 1;
		flipYBitAlt = (flags >> 14 ) & 1;
		
		// The same rules as the horizontal case, applied to heights and offsets along y.
		if ((flipXBitAlt ^ flipYBitAlt) != 0) {
			// DirectGraphics.FLIP_VERTICAL
			transform |= 0x4000;
			if (flipXBitAlt > 0) {
				yt = y - (height - partOffsetY[spriteFrames]);
				y -= partHeights[spriteFrames];
			} else {
				yt = y - (height - partOffsetY[spriteFrames] - partHeights[spriteFrames]);
			}
		} else {
			yt = y - partOffsetY[spriteFrames];
			if (flipXBitAlt > 0 && flipYBitAlt > 0) {
				yt -= partHeights[spriteFrames];
				y -= partHeights[spriteFrames];
			}
		}
		// The clip set below stays on g after this method returns.
		DirectGraphics sg = DirectUtils.getDirectGraphics(g);
		
		// restrict clip region to sprite dimensions
		g.setClip(x, y, partWidths[spriteFrames], partHeights[spriteFrames]);
		// paint the sprite frame to the graphics context
		sg.drawImage(frames[frame], xt, yt, 0, transform);
	}

	/**
	 * The stream gives a skipped byte and a part count short, then per part an x short, a y short
	 * and unsigned width and height bytes. After that come a frame count byte, then the patch
	 * offset and length, then the patch bytes. The images come from entry index of /res/apng.bin.
	 * Returns null on any exception.
	 */
	protected static final Sprite parse(InputStream is, int index) {
		// create the sprite and reference it
		ImageSprite sprite = new ImageSprite();
		try {
			ResourceLoader.readByte(is);
			
			// read the sprite part count
			sprite.partCount = ResourceLoader.readShort(is);
			sprite.partOffsetX = new short[sprite.partCount];
			sprite.partOffsetY = new short[sprite.partCount];
			sprite.partWidths = new short[sprite.partCount];
			sprite.partHeights = new short[sprite.partCount];
			
			// iterate over the parts
			for (int i = 0; i < sprite.partCount; i++) {
				// read part data
				sprite.partOffsetX[i] = ResourceLoader.readShort(is);
				sprite.partOffsetY[i] = ResourceLoader.readShort(is);
				sprite.partWidths[i] = ResourceLoader.readByte(is);
				if (sprite.partWidths[i] < 0) sprite.partWidths[i] += 256;
				sprite.partHeights[i] = ResourceLoader.readByte(is);
				if (sprite.partHeights[i] < 0) sprite.partHeights[i] += 256;
			}
			
			// read the frame count and create the image array
			sprite.frameCount = ResourceLoader.readByte(is);
			sprite.frames = new Image[sprite.frameCount];
			int patchOffset = 0, patchLength = 0;
			byte[] fragment = null;
			
			// A single frame needs no patch, so the two shorts appear only when frameCount > 1.
			if (sprite.frameCount > 1) {
				// offset and length of the bytes replaced for each further frame
				patchOffset = ResourceLoader.readShort(is);
				patchLength = ResourceLoader.readShort(is);
			}
			
			// load PNG resource data as array
			byte[] header = ResourceLoader.loadBytes("/res/apng.bin", index);

			// header is patched in place with the same offset and length each time, so every frame
			// starts from the bytes left by the frame before.
			for (int i = 0; i < sprite.frameCount; i++) {
				
				if (i > 0) {
					if (fragment == null) fragment = new byte[patchLength];
					// read the replacement bytes
					is.read(fragment);
					// copy fragment to header
					System.arraycopy(fragment, 0, header, patchOffset, patchLength);
				}
				// create the frame image from the header data
				sprite.frames[i] = Image.createImage(header, 0, header.length);
			}
			is.close();

			// sprite size from the first frame
			sprite.width = sprite.frames[0].getWidth();
			sprite.height = sprite.frames[0].getHeight();
			return sprite;
		} catch (Exception e) {}
		return null;
	}
}
