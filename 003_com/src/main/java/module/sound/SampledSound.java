package module.sound;

/**
 * Playback strategy that SoundPlayer.create selects by number; it plays as MediaSound does.
 */
final class SampledSound extends MediaSound {
    SampledSound(int length) {
        super(length);
    }
}
