/*
 * Base for the sound back ends. create picks a subclass by method number 0 to 7, sizes it to the
 * number of file names and hands those names to setResources. Subclasses share the players array,
 * the currentIndex of the playing slot and the volume. They also share openStream, which reads
 * either a named resource or a block of a packed archive. isActive and setVolume act on whichever
 * player currentIndex points at.
 */
package module.sound;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import module.utils.ResourceReader;

public abstract class SoundPlayer {
    protected String archiveName;

    protected String[] resourceNames;

    protected boolean packed;

    protected int count;

    protected int currentIndex;

    protected Player[] players;

    /**
     * The level on the VolumeControl 0 to 100 scale; the play methods skip playback when it is
     * zero or less.
     */
    protected int volume = 80;

    public static final SoundPlayer create(int method, String[] filenames) {
        SoundPlayer sp = null;

        switch (method) {
            case 0:
                sp = new PrefetchSound(filenames.length);
                break;

            case 1:
                sp = new MediaSound(filenames.length);
                break;

            case 2:
                sp = new SampledSound(filenames.length);
                break;

            case 3:
                sp = new ToneSound(filenames.length);
                break;

            case 4:
                sp = new LoopSound(filenames.length);
                break;

            case 5:
                sp = new ClipSound(filenames.length);
                break;

            case 6:
                sp = new StreamSound(filenames.length);
                break;

            case 7:
                sp = new RestartSound(filenames.length);
                break;
        }

        sp.setResources(filenames);
        return sp;
    }

    protected abstract boolean setResources(String[] filenames);

    public abstract void play(int index, int loop);

    public abstract void stop();

    /**
     * Returns null if the resource cannot be opened. In packed mode it reads block index of
     * archiveName; otherwise it reads resourceNames[index].
     */
    protected final InputStream openStream(int index) {
        InputStream stream = null;

        try {
            if (packed) {
                byte[] data = ResourceReader.readPackedResource(this.archiveName, index);
                stream = new ByteArrayInputStream(data);
            } else {
                // The name is resolved relative to this class, so a name without a leading slash
                // is looked up inside its package.
                StringBuffer buff = new StringBuffer(this.resourceNames[index]);
                stream = this.getClass().getResourceAsStream(buff.toString());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return stream;
    }

    public final void setVolume(int level) {
        this.volume = level;

        // The new level is always stored, but it is applied at once only to a started player;
        // otherwise the next play applies it.
        if (this.isActive()) {
            VolumeControl vc = (VolumeControl) this.players[this.currentIndex].getControl("VolumeControl");

            if (vc != null) {
                vc.setLevel(this.volume);
            }
        }
    }

    public final boolean isActive() {
        // A prefetched or paused player is not active.
        return (this.currentIndex >= 0)
               && (this.players[this.currentIndex] != null)
               && (this.players[this.currentIndex].getState() == Player.STARTED);
    }
}
