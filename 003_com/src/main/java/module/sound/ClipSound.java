package module.sound;

/**
 * Playback strategy that SoundPlayer.create selects by number; it plays as MediaSound does.
 */
final class ClipSound extends MediaSound {
    ClipSound(int length) {
        super(length);
    }
}
