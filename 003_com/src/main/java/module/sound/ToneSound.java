package module.sound;

/**
 * Playback strategy that SoundPlayer.create selects by number; it plays as MediaSound does.
 */
final class ToneSound extends MediaSound {
    ToneSound(int length) {
        super(length);
    }
}
