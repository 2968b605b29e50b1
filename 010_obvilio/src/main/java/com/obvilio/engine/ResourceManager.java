/*
 * Caches avatars and sprite sets by id, loading each on first request from "/res/<id>.xan" or
 * "/res/spt/<id>.xsp". A status is recorded per id, and once it is 1 later loads leave it
 * unchanged.
 */
package com.obvilio.engine;

public class ResourceManager {
	public static Avatar[] _avats;

	public static SptSet[] _spts;

	private int[] _avatstatus;

	private int[] _sptstatus;

	public ResourceManager(int maxAvatNum, int maxSptNum) {
		// The caches are static, so constructing another manager replaces them for every reader,
		// including AvatarParts.
		this._avats = new Avatar[maxAvatNum];
		this._spts = new SptSet[maxSptNum];
		this._avatstatus = new int[maxAvatNum];
		this._sptstatus = new int[maxSptNum];
	}

	public Avatar loadAvatar(int id, int status) {
		if (this._avats[id] != null) {
			if (this._avatstatus[id] != 1)
				this._avatstatus[id] = status;
			return this._avats[id];
		}
		Avatar avat = new Avatar();
		try {
			avat.load("/res/" + id + ".xan", id);
			this._avats[id] = avat;
			if (this._avatstatus[id] != 1)
				this._avatstatus[id] = status;
		} catch (Exception e) {
			// On failure the error is printed and the unloaded object is returned without being
			// cached, so the next call retries.
			e.printStackTrace();
		}
		return avat;
	}

	public SptSet loadSpt(int id, int status) {
		if (this._spts[id] != null) {
			if (this._sptstatus[id] != 1)
				this._sptstatus[id] = status;
			return this._spts[id];
		}

		SptSet spt = new SptSet();
		try {
			spt.load("/res/spt/" + id + ".xsp");
			this._spts[id] = spt;
			if (this._sptstatus[id] != 1)
				this._sptstatus[id] = status;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return spt;
	}

	public Avatar getAvatation(int id) {
		return this._avats[id];
	}

	public SptSet getSptSet(int id) {
		return this._spts[id];
	}
}
