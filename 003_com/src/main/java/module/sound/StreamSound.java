package module.sound;

/**
 * Playback strategy that SoundPlayer.create selects by number; it plays as MediaSound does.
 */
final class StreamSound extends MediaSound {
    StreamSound(int length) {
        super(length);
    }
}
