package com.obvilio.game;

/**
 * One playable combination. type names the pattern, rank is the weight of its main card, size
 * the card count, priority 1 for plain patterns, 2 for a bomb and 3 for the rocket, and cards the
 * slots of the cards in their owner's row.
 */
public final class Hand {
	public String type;
	public int rank;
	public int size;
	public int priority;
	public int[] cards;
}
