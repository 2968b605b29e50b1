/*
 * Loads numbered sound resources into MIDP media players and plays one of them at a time.
 * Instances come only from createPlayers. play, stop and isPlaying track the last started slot
 * through currentIndex. A single volume field is shared by every slot, and play does nothing while
 * it is zero or below.
 */
package com.obvilio.util;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{

	private Player[] players;
	private int playerCount = 0;

	private int volume = 80;

	/**
	 * Stays -1 until play starts a slot, and isPlaying checks it before indexing players.
	 */
	private int currentIndex = -1;

	
	public static final SoundManager createPlayers(String[] fullPath)
	{

		SoundManager manager = new SoundManager();

		manager.players = new Player[fullPath.length];
		manager.playerCount = fullPath.length;
		manager.currentIndex = -1;

		String type = "audio/midi";

		try
		{

			for (int i = 0; i < manager.playerCount; i++)
			{

				InputStream iStream = null;
				String ext = ".mid";
				// Slot i loads /res/i.mid and falls back to /res/i.wav with the WAV type; fullPath
				// sets only the number of slots, never the names.
				String path = "/res/" + i + ext;

				type = "audio/midi";

				iStream = path.getClass().getResourceAsStream(path);

				if (iStream == null)
				{
					ext = ".wav";
					path = "/res/" + i + ext;

					iStream = path.getClass().getResourceAsStream(path);
					type = "audio/x-wav";
				}

				manager.players[i] = Manager.createPlayer(iStream, type);

				manager.players[i].realize();
				manager.setVolume(i, manager.volume);
			}
		} catch (Exception E)
		{
			// Any failure ends the loop and leaves the remaining slots null, which play and
			// setVolume check for.
			E.printStackTrace();
		}
		return manager;
	}

	public final void play(int index, int loopCount)
	{

		try
		{
			if (volume <= 0)
			{
				return;
			}

			// A request made while another slot is STARTED is dropped, not queued.
			if (isPlaying() || players[index] == null)
			{
				return;
			}

			players[index].setLoopCount(loopCount);
			players[index].start();
			currentIndex = index;

		} catch (javax.microedition.media.MediaException cne)
		{
			cne.printStackTrace();
		}
	}

	public final void stop(boolean resetPos)
	{

		try
		{

			if (isPlaying())
			{
				if (resetPos)
				{
					players[currentIndex].stop();
					// Rewinding to zero makes the next start begin at the beginning instead of
					// resuming.
					players[currentIndex].setMediaTime(0);
				} else
				{
					players[currentIndex].stop();
				}
			}
		} catch (MediaException E)
		{
			E.printStackTrace();
		}

	}

	public final void setVolume(int index, int value)
	{
		if (players[index] == null)
		{
			return;
		}

		VolumeControl player_vol = (VolumeControl) ((Controllable) players[index]).getControl("VolumeControl");

		if (player_vol == null)
		{
			return;
		}

		// The shared volume changes only when the player exposes a VolumeControl.
		volume = value;
		player_vol.setLevel(volume);
	}


	public final void setAllVolume(int value)
	{
		for (int i = 0; i < playerCount; i++)
		{
			setVolume(i, value);
		}
	}

	public final boolean isPlaying()
	{

		if (currentIndex >= 0 
				&& players[currentIndex] != null
				&& players[currentIndex].getState() == Player.STARTED)
		{

			return true;

		}

		return false;

	}

	private SoundManager()
	{
	}
}
