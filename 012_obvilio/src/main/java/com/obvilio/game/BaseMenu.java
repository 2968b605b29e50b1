package com.obvilio.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A seat at the card table: the human one (KeyInputMenu) or a computer one (CardPlayer). It also
 * holds the card rules: a card code is suit * 10 + rank, or suit * 100 + rank for ranks 10 to 13,
 * suit 0 being the two jokers (ranks 1 and 2); createGroup names the combination a set of cards
 * forms.
 */
public abstract class BaseMenu {

	public static GameScreen game;

	public String displayName;
	public int playerIndex;
	public int seatIndex;
	/** the hand, 20 slots, 0 for an empty slot */
	public int[] hand = new int[20];
	public int points;
	public int chips;
	public boolean winner;
	public boolean hasBonus;
	/** 1 when this seat doubled the stake with its bid */
	public int mark;
	public int wins;
	/** cards picked by the human seat, selectedCount of them */
	public int[] selected = new int[20];
	public int selectedCount;
	public int cursor;
	/** set on the landlord */
	public boolean locked;
	/** set once this seat has chosen in the current turn */
	public boolean handled;
	/** the seat that leads the current trick */
	public int turn;
	public SkillInfo currentTrick;
	public int stake;
	public int unit;

	protected SkillInfo[] groups = new SkillInfo[20];
	protected int slotCount;
	protected int[] marks = new int[20];
	protected Random random = new Random();
	protected CardGame cardGame;

	public BaseMenu(String name, int index) {
		displayName = name;
		playerIndex = index;
		seatIndex = index;
	}

	public final void bind(CardGame cardGame) {
		this.cardGame = cardGame;
	}

	/** The play for this turn against lastGroup, or null to pass or when no choice is made yet. */
	public abstract SkillInfo choose(Graphics g, SkillInfo lastGroup, int[] selection);

	public static final int suitOf(int card) {
		return card >= 100 ? card / 100 : card / 10;
	}

	public static final int rankOf(int card) {
		return card >= 100 ? card % 100 : card % 10;
	}

	/** Playing weight: 3 is 1 up to K 11, A 12, 2 13, the jokers 14 and 15; an empty slot is 0. */
	public static final int pointOf(int suit, int rank) {
		if (rank == 0) {
			return 0;
		}
		if (suit == 0) {
			return 13 + rank;
		}
		return rank >= 3 ? rank - 2 : rank + 11;
	}

	public static final int weight(int card) {
		return pointOf(suitOf(card), rankOf(card));
	}

	/** Sorts by weight, then suit, empty slots last. */
	public static final void sortCards(int[] cards) {
		for (int i = 1; i < cards.length; i++) {
			int card = cards[i];
			int j = i - 1;
			while (j >= 0 && card != 0 && (cards[j] == 0 || weight(cards[j]) > weight(card)
					|| weight(cards[j]) == weight(card) && suitOf(cards[j]) > suitOf(card))) {
				cards[j + 1] = cards[j];
				j--;
			}
			cards[j + 1] = card;
		}
	}

	public final int indexOfCard(int card) {
		for (int i = 0; i < 20; i++) {
			if (hand[i] == card) {
				return i;
			}
		}
		return -1;
	}

	/** Number of cards left in the hand. */
	public final int size() {
		int n = 0;
		for (int i = 0; i < 20; i++) {
			if (hand[i] != 0) {
				n++;
			}
		}
		return n;
	}

	/** Takes the cards of a played group out of the hand. */
	public final void playGroup(SkillInfo group) {
		if (group == null) {
			return;
		}
		for (int i = 0; i < group.count; i++) {
			hand[group.indices[i]] = 0;
		}
	}

	/**
	 * Names the combination that cards (taken from this hand) form, or returns null when they form
	 * none. value is the weight of the main cards, the lowest one for chains.
	 */
	public final SkillInfo createGroup(int[] cards) {
		int n = cards.length;
		int[] c = new int[n];
		System.arraycopy(cards, 0, c, 0, n);
		sortCards(c);
		int[] counts = new int[16];
		for (int i = 0; i < n; i++) {
			counts[weight(c[i])]++;
		}
		SkillInfo group = new SkillInfo();
		group.count = n;
		group.power = 1;
		group.value = weight(c[0]);
		int most = 0;
		for (int w = 1; w < 16; w++) {
			if (counts[w] > most) {
				most = counts[w];
				group.value = w;
			}
		}
		if (n == 1) {
			group.type = "单张";
		} else if (n == 2 && counts[14] == 1 && counts[15] == 1) {
			group.type = "火箭";
			group.power = 3;
		} else if (n == 2 && most == 2) {
			group.type = "对牌";
		} else if (n == 3 && most == 3) {
			group.type = "三张牌";
		} else if (n == 4 && most == 4) {
			group.type = "炸弹";
			group.power = 2;
		} else if (n == 4 && most == 3) {
			group.type = "三带一";
		} else if (n == 5 && most == 3 && countOf(counts, 2) == 1) {
			group.type = "三带二";
		} else if (n >= 5 && chain(counts, 1) == n) {
			group.type = "单顺";
			group.value = weight(c[0]);
		} else if (n >= 6 && chain(counts, 2) * 2 == n) {
			group.type = "双顺";
			group.value = weight(c[0]);
		} else if (n >= 6 && chain(counts, 3) * 3 == n) {
			group.type = "三顺";
			group.value = weight(c[0]);
		} else if (!plane(counts, group, n)) {
			return null;
		}
		group.indices = new int[n];
		for (int i = 0; i < n; i++) {
			group.indices[i] = indexOfCard(c[i]);
		}
		return group;
	}

	private static int countOf(int[] counts, int size) {
		int k = 0;
		for (int w = 1; w < 16; w++) {
			if (counts[w] == size) {
				k++;
			}
		}
		return k;
	}

	/** The length of the run of weights holding exactly size cards each, below 13; 0 if broken. */
	private static int chain(int[] counts, int size) {
		int first = 0;
		int length = 0;
		for (int w = 1; w < 16; w++) {
			if (counts[w] == 0) {
				continue;
			}
			if (counts[w] != size || w >= 13 || first != 0 && w != first + length) {
				return 0;
			}
			if (first == 0) {
				first = w;
			}
			length++;
		}
		return length;
	}

	/** Two or more running triples with as many singles or pairs beside them. */
	private static boolean plane(int[] counts, SkillInfo group, int n) {
		int first = 0;
		int triples = 0;
		for (int w = 1; w < 13; w++) {
			if (counts[w] >= 3 && (triples == 0 || w == first + triples)) {
				if (triples == 0) {
					first = w;
				}
				triples++;
			} else if (triples >= 2) {
				break;
			} else {
				triples = 0;
			}
		}
		if (triples < 2 || n != triples * 4 && n != triples * 5) {
			return false;
		}
		if (n == triples * 5 && countOf(counts, 2) != triples) {
			return false;
		}
		group.type = "飞机带翅膀";
		group.value = first;
		return true;
	}
}
