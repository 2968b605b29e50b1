package com.obvilio.util;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Wraps MIDP media players, applying volume 80 to each one as it loads.
 */
public final class AudioPlayer {
   private Player[] players;
   private int volume = 80;
   private int currentIndex = -1;

   public static final AudioPlayer create(String path, String[] formats) {
      AudioPlayer sound = new AudioPlayer();
      sound.players = new Player[formats.length];
      sound.currentIndex = -1;

      // Only the first format is loaded; the other slots stay null. A sound the device can't
      // open leaves its slot null too, and play and setVolume skip it.
      for(int i = 0; i < 1; ++i) {
         try {
            InputStream stream = ResourceUtil.openEntryStream(path, i);
            sound.players[i] = Manager.createPlayer(stream, formats[i]);
            sound.players[i].realize();
            sound.setVolume(i, sound.volume);
         } catch (Exception ex) {
            ex.printStackTrace();
            sound.players[i] = null;
         }
      }

      return sound;
   }

   public final void play(int index, int loop) {
      try {
         // A volume of 0 or below, or a slot the device could not open, mutes by never starting. A
         // call while something is playing is ignored.
         if(this.volume <= 0 || this.players[index] == null) {
            return;
         }

         if(!this.isPlaying()) {
            this.players[index].setLoopCount(loop);
            this.players[index].start();
            this.currentIndex = index;
         }
      } catch (MediaException ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Only valid after play has set currentIndex.
    */
   public final void stop(boolean release) {
      try {
         if(this.isPlaying()) {
            this.players[this.currentIndex].stop();
         }

         if(release) {
            this.players[this.currentIndex].deallocate();
         }
      } catch (MediaException ex) {
         ex.printStackTrace();
      }

   }

   public final void setVolume(int index, int level) {
      if(this.players[index] == null) {
         return;
      }

      VolumeControl control;
      if((control = (VolumeControl)((Controllable)this.players[index]).getControl("VolumeControl")) != null) {
         control.setLevel(level);
         // volume is recorded only when the player offers a VolumeControl.
         this.volume = level;
      }

   }

   // 400 is Player.STARTED
   public final boolean isPlaying() {
      return this.currentIndex >= 0 && this.players[this.currentIndex].getState() == 400;
   }

   private AudioPlayer() {
   }
}
