/*
 * Loads an avatar part definition and draws its items through a shared sprite set. load reads the
 * dependency header, the name, the attached part id and, for each item, a type, tile id and x/y
 * offset. It then resolves the sprite set whose id is in the first dependency URL, loading it when
 * ResourceManager has none. draw needs load to have run first and forwards zOrder's flag bits to
 * SptSet.draw.
 */
package com.obvilio.engine;

import com.obvilio.customise.R;
import com.obvilio.game.Scene;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class AvatarParts extends DependObject {
	protected String _mouldName;
	protected byte _partId;
	protected byte _itemNum;
	protected byte[] _itemType;
	protected byte[] _tileId;
	protected byte[] _xOff;
	protected byte[] _yOff;
	protected SptSet _sptSet;

	public byte getType(int index) {
		return this._itemType[index];
	}

	public int getAttachPartId() {
		return this._partId;
	}

	public void draw(Graphics graphics, int zOrder, int screenX, int screenY, int clip) {
		// The low 8 bits pick the item; bit 31 negates the x offset and bit 30 the y offset, e.g.
		// zOrder 0x80000003 draws item 3 shifted by -xOff.
		int item = zOrder & 255;
		if (getType(item) == 2) {
			return;
		}
		int flags = zOrder & -256;
		int tile = flags | this._tileId[item];
		int offX = (-2147483648 & flags) != 0 ? -this._xOff[item] : this._xOff[item];
		int offY = (1073741824 & flags) != 0 ? -this._yOff[item] : this._yOff[item];
		// clip lands in SptSet.draw's image-index parameter, so it selects which palette image is
		// drawn.
		this._sptSet.draw(graphics, screenX + offX, screenY + offY, tile, clip, 16 | 4);
	}

	public void load(String url) throws Exception {
		DataInputStream is = R.openDataInputStream(url, -1);
		try {
			loadHeader(is);
			this._mouldName = is.readUTF();
			this._partId = is.readByte();
			this._itemNum = is.readByte();
			this._itemType = new byte[this._itemNum];
			this._tileId = new byte[this._itemNum];
			this._xOff = new byte[this._itemNum];
			this._yOff = new byte[this._itemNum];
			for (int i = 0; i < this._itemNum; i++) {
				this._itemType[i] = is.readByte();
				this._tileId[i] = is.readByte();
				this._xOff[i] = is.readByte();
				this._yOff[i] = is.readByte();
			}
		} finally {
			is.close();
		}
		// The id sits between a 5-character prefix and a 4-character extension, e.g. "/spt/12.xsp"
		// yields 12.
		int sptId = Integer.parseInt(this._dependUrls[0].substring(5, this._dependUrls[0].length() - 4));
		if (ResourceManager._spts[sptId] == null)
			Scene._resource.loadSpt(sptId, 0);
		this._sptSet = ResourceManager._spts[sptId];
	}
}
