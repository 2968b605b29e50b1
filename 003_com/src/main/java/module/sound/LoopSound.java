package module.sound;

/**
 * Playback strategy that SoundPlayer.create selects by number; it plays as MediaSound does.
 */
final class LoopSound extends MediaSound {
    LoopSound(int length) {
        super(length);
    }
}
