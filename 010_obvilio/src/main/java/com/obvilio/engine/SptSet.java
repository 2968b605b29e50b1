/*
 * Holds a sprite sheet: a rectangle for each sprite, cut from one or more images that share pixel
 * data and differ only in palette. load reads the header, rectangles, palette count and palette
 * patch location, then builds one Image per palette from the file named by the first dependency.
 * draw decodes the sprite id, rotation and mirroring from zorder and calls drawRegion with a
 * transform from FLAG; drawPart does the same on image 0, clipped to a horizontal window.
 */
package com.obvilio.engine;

import com.obvilio.customise.R;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SptSet extends DependObject {
	protected int _paletteNum;
	protected int _imgw;
	protected int _imgh;
	protected short _sptNum;
	protected short[] _x;
	protected short[] _y;
	protected short[] _w;
	protected short[] _h;
	/**
	 * Entries are MIDP Sprite transform constants. The row comes from zorder bits 12-13 (0x0000
	 * row 0, 0x1000 row 3, 0x2000 row 2, 0x3000 row 1) and the column from mirror, e.g. 0x1000
	 * with mirror 1 gives 7, TRANS_MIRROR_ROT90.
	 */
	private static final int[][] FLAG = { { 0, 2, 1, 3 }, { 5, 4, 7, 6 },
			{ 3, 1, 2, 0 }, { 6, 7, 4, 5 } };
	private Image[] _imgs;

	public final int getSptWidth(int spt) {
		return this._w[spt];
	}

	public void draw(Graphics gc, int screenx, int screeny, int zorder,
			int noclip, int anchor) {
		try {
			int reserved = 0;

			// 镜像标志：bit31/bit15 水平，bit30/bit14 垂直
			int mirror = ((zorder >> 31 & 0x1) ^ zorder >> 15 & 0x1) != 0 ? 1 : 0;
			mirror = ((zorder >> 30 & 0x1) ^ zorder >> 14 & 0x1) != 0 ? mirror > 0 ? 3
					: 2 : mirror;
			int flags = zorder;
			int sptId = zorder & 0xFFF;
			int w = this._w[sptId];
			int h = this._h[sptId];
			int transform = 0;
			if ((flags & 0x3000) == 4096) {
				// Quarter turns swap width and height, which the position shift below uses.
				w = this._h[sptId];
				h = this._w[sptId];
				transform = FLAG[3][mirror];

			} else if ((flags & 0x3000) == 8192) {
				transform = FLAG[2][mirror];

			} else if ((flags & 0x3000) == 12288) {
				w = this._h[sptId];
				h = this._w[sptId];
				transform = FLAG[1][mirror];

			} else {
				transform = FLAG[0][mirror];
			}
			// Bits 31 and 30 move the point left or up by the on-screen size.
			if (((1 << 31 & flags) != 0))
				screenx -= w;
			if (((1 << 30 & flags) != 0))
				screeny -= h;

			// noclip indexes _imgs and so picks the palette image; the source rectangle is always
			// the unrotated one.
			gc.drawRegion(this._imgs[noclip], this._x[sptId], this._y[sptId],
					this._w[sptId], this._h[sptId], transform, screenx, screeny, anchor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void drawPart(Graphics gc, int screenx, int screeny, int zorder,
			int noclip, int anchor, int clipx, int clipw) {
		try {
			int reserved = 0;

			int mirror = ((zorder >> 31 & 0x1) ^ zorder >> 15 & 0x1) != 0 ? 1 : 0;
			mirror = ((zorder >> 30 & 0x1) ^ zorder >> 14 & 0x1) != 0 ? mirror > 0 ? 3
					: 2 : mirror;
			int flags = zorder;
			int sptId = zorder & 0xFFF;
			int w = this._w[sptId];
			int h = this._h[sptId];
			int transform = 0;
			if ((flags & 0x3000) == 4096) {
				w = this._h[sptId];
				h = this._w[sptId];
				transform = FLAG[3][mirror];
				System.out.println(" 90 ");

			} else if ((flags & 0x3000) == 8192) {
				transform = FLAG[2][mirror];
				System.out.println(" 180 ");

			} else if ((flags & 0x3000) == 12288) {
				w = this._h[sptId];
				h = this._w[sptId];
				transform = FLAG[1][mirror];
				System.out.println(" 270 ");

			} else {
				transform = FLAG[0][mirror];
			}

			if (((1 << 31 & flags) != 0))
				screenx -= w;
			if (((1 << 30 & flags) != 0))
				screeny -= h;

			int imgW = this._imgs[0].getWidth();
			int imgH = this._imgs[0].getHeight();
			// Oversized rectangles are trimmed and written back into _w and _h, so later draws of
			// this sprite use the trimmed size.
			if (this._x[sptId] + this._w[sptId] > imgW) {
				this._w[sptId] = (short) (imgW - this._x[sptId]);
				System.out.println(" png x out ");
			}

			if (this._y[sptId] + this._h[sptId] > imgH) {
				this._h[sptId] = (short) (imgH - this._y[sptId]);
				System.out.println(" png y out ");
			}

			// Keeps the part inside clipx..clipx+clipw: clipx 10, clipw 100, screenx 5 and width
			// 20 give x 10 and width 15, while a sprite wholly left of the window gets width 0.
			// The clip stays set on gc afterwards.
			int drawClipX = screenx < clipx ? clipx : screenx;
			int drawClipH = this._h[sptId];
			int drawClipY = screeny;
			int drawClipW = 0;

			if (screenx + this._w[sptId] > clipx + clipw)
				drawClipW = clipx + clipw - drawClipX;
			else if (screenx > clipx)
				drawClipW = this._w[sptId];
			else if (screenx + this._w[sptId] > clipx) {
				drawClipW = screenx + this._w[sptId] - clipx;
			}

			gc.setClip(drawClipX, drawClipY, drawClipW, drawClipH);
			if (this._w[sptId] == 0) {
				System.out.println(this._w[sptId]);
				System.out.println(sptId);
			}

			if (this._h[sptId] == 0) {
				System.out.println(this._h[sptId]);
				System.out.println(sptId);
			}
			// Always draws image 0 with the TOP|LEFT anchor; the anchor argument is not used here.
			gc.drawRegion(this._imgs[0], this._x[sptId], this._y[sptId],
					this._w[sptId], this._h[sptId], transform, screenx, screeny,
					16 | 4);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void load(String path) throws Exception {
		DataInputStream is = R.openDataInputStream(path, -1);

		loadHeader(is);
		is.read();

		this._sptNum = is.readShort();
		this._x = new short[this._sptNum];
		this._y = new short[this._sptNum];
		this._w = new short[this._sptNum];
		this._h = new short[this._sptNum];
		for (int i = 0; i < this._sptNum; i++) {
			this._x[i] = is.readShort();
			this._y[i] = is.readShort();
			// Width and height are stored as unsigned bytes, so -1 becomes 255.
			this._w[i] = is.readByte();
			if (this._w[i] < 0) {
				this._w[i] += 256;
			}
			this._h[i] = is.readByte();
			if (this._h[i] < 0) {
				this._h[i] += 256;
			}
		}

		this._paletteNum = is.readByte();
		short paletteOffset = 0;
		short paletteLength = 0;
		byte[] palette = null;
		this._imgs = new Image[this._paletteNum];
		// The patch offset and length are present only when there is more than one palette.
		if (this._paletteNum > 1) {
			paletteOffset = is.readShort();
			paletteLength = is.readShort();
		}

		byte[] data = null;
		// The image id comes from the first dependency URL minus its 4-character extension and
		// 5-character prefix; the file itself is read from "/res" plus that URL.
		String fileName = this._dependUrls[0].substring(0,
				this._dependUrls[0].length() - 4);
		int imageId = Integer.parseInt(fileName.substring(5, fileName.length()));
		data = R.readInputData("/res" + this._dependUrls[0], -1);
		for (int i = 0; i < this._paletteNum; i++) {
			// 其余调色板覆盖到图片数据的调色板区域
			if (i > 0) {
				// palette is allocated once and reused; each patch stays in data, so image i
				// decodes with palette i.
				if (palette == null) {
					palette = new byte[paletteLength];
				}
				is.readFully(palette);
				System.arraycopy(palette, 0, data, paletteOffset, paletteLength);
			}
			// Except for ids 69 and 71, the first 14 bytes of the file are skipped before
			// decoding.
			if (imageId != 69) {
				if (imageId != 71) {
					this._imgs[i] = Image.createImage(data, 14,
							data.length - 14);
				} else {
					this._imgs[i] = Image.createImage(data, 0, data.length);
				}
			} else
				this._imgs[i] = Image.createImage(data, 0, data.length);
		}
		data = null;
		palette = null;
		this._imgw = this._imgs[0].getWidth();
		this._imgh = this._imgs[0].getHeight();
		is.close();
		is = null;
	}
}
