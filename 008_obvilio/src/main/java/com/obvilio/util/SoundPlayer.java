/*
 * Base for the sound players. create picks a subclass by type constant, sizes it to the name
 * count, and runs its load before returning it. Subclasses share players, indexed like
 * resourceNames, and currentIndex, which is -1 when no player is current and is moved by play and
 * stop. volume starts at 80, and subclasses skip play when it is 0 or below. openStream supplies
 * one index's bytes, either from a pack or from the resource of that name.
 */
package com.obvilio.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundPlayer {
	public static final int TYPE_REALIZED = 0;

	public static final int TYPE_STREAM = 1;

	public static final int TYPE_PREFETCH = 2;

	public static final int TYPE_CACHED_STREAM = 3;

	/**
	 * loop prefetch
	 */
	public static final int TYPE_LOOP_PREFETCH = 4;

	public static final int TYPE_RESET_PREFETCH = 5;

	public static final int TYPE_PLAIN_PREFETCH = 6;

	public static final int TYPE_REWIND = 7;

	protected int volume = 80;

	protected int size;

	protected String packPath;

	protected Player[] players;

	protected String[] resourceNames;

	protected boolean packed;

	protected int currentIndex;

	/**
	 * Little-endian, with only the top byte sign-extended, the same as ResourceUtil.bytesToInt.
	 */
	protected final int bytesToInt(byte[] bs, int offset, int len) {
		int res = 0;
		for (int i = len - 1; i >= 0; --i) {
			res <<= 8;
			if (i == len - 1) {
				res |= bs[i + offset];
			} else {
				res |= (bs[i + offset] & 0xff);
			}
		}
		return res;
	}

	public static final SoundPlayer create(int type, String[] resourceNames) {
		SoundPlayer player = null;
		switch (type) {
		case TYPE_REALIZED:
			player = new RealizedSoundPlayer(resourceNames.length);
			break;
		case TYPE_STREAM:
			player = new StreamSoundPlayer(resourceNames.length);
			break;
		case TYPE_PREFETCH:
			player = new PrefetchSoundPlayer(resourceNames.length);
			break;
		case TYPE_CACHED_STREAM:
			player = new CachedStreamPlayer(resourceNames.length);
			break;
		case TYPE_LOOP_PREFETCH:
			player = new LoopPrefetchPlayer(resourceNames.length);
			break;
		case TYPE_RESET_PREFETCH:
			player = new ResetPrefetchPlayer(resourceNames.length);
			break;
		case TYPE_PLAIN_PREFETCH:
			player = new PlainPrefetchPlayer(resourceNames.length);
			break;
		case TYPE_REWIND:
			player = new RewindSoundPlayer(resourceNames.length);
			break;
		}
		// load's result is not checked, so a player whose loading failed is still returned.
		player.load(resourceNames);
		return player;
	}

	protected abstract boolean load(String[] resourceNames);

	protected final InputStream openStream(int index) {
		InputStream in = null;
		try {
			// Pack layout: a 4-byte count, then 4-byte offsets from the table's end. Offsets {0,
			// 120, 300} with index 1 skip 120 bytes and read 180 into memory, and the pack stream
			// is then closed.
			if (packed) {
				in = getClass().getResourceAsStream(packPath);
				byte[] tmp = new byte[4];
				int fOffset = 0;
				int fLen = 0;
				ResourceUtil.readFully(in, tmp, 0, 4);
				int n = bytesToInt(tmp, 0, tmp.length);
				for (int i = 0; i < n; ++i) {
					ResourceUtil.readFully(in, tmp, 0, 4);
					if (i == index) {
						fOffset = bytesToInt(tmp, 0, tmp.length);
					} else if (i == index + 1) {
						fLen = bytesToInt(tmp, 0, tmp.length) - fOffset;
					}
				}
				ResourceUtil.skipFully(in, fOffset);
				byte[] bs = new byte[fLen];
				ResourceUtil.readFully(in, bs, 0, fLen);
				in.close();
				in = null;
				in = new ByteArrayInputStream(bs);
			} else {
				StringBuffer path = new StringBuffer(resourceNames[index]);
				in = getClass().getResourceAsStream(path.toString());
			}
		} catch (Exception ex) {
			// Failures are printed, and the stream is returned as far as it got, possibly null.
			ex.printStackTrace();
		}
		return in;
	}

	public abstract void play(int index, int loopCount);

	public abstract void stop();

	public final void setVolume(int volume) {
		this.volume = volume;
		// The new level reaches the current player only while it is STARTED; any other player gets
		// it at its next play.
		if (!isPlaying()) {
			return;
		}
		VolumeControl vc = (VolumeControl) ((Controllable) players[currentIndex])
				.getControl("VolumeControl");
		if (vc != null) {
			vc.setLevel(volume);
		}
	}

	public final void stopIfMuted() {
		if (isPlaying() && volume <= 0) {
			stop();
		}
	}

	public final boolean isPlaying() {
		// Only STARTED counts, so a player that finished its loops reports false even though
		// currentIndex still points at it.
		return currentIndex >= 0 && players[currentIndex] != null
				&& players[currentIndex].getState() == Player.STARTED;
	}

	/**
	 * use volume property
	 */
	public final void setEnabled(boolean enabled) {
		// Enabling restores the default 80, not an earlier level. Disabling sets 0 and stops the
		// current sound.
		if (enabled) {
			setVolume(80);
		} else {
			setVolume(0);
			stopIfMuted();
		}
	}

}
