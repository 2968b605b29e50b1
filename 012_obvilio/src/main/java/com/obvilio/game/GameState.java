package com.obvilio.game;

/**
 * The state of the running trick that the human seat reads: the screen that takes the keys, the
 * seat that leads and the group played last, which a new play has to beat.
 */
public final class GameState {
	public static GameScreen engine;
	public static int turn;
	public static SkillInfo lastAction;

	private GameState() {
	}

	/** True when the group may be played now: the leader plays anything, others must beat the trick. */
	public static final boolean canPlay(SkillInfo action) {
		return lastAction == null || engine.cardGame.shouldTake(action);
	}
}
