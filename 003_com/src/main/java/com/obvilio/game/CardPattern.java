package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

/**
 * A seat at the table: the human one (BoardScreen) or a computer one (AiPlayer). It also holds
 * the card rules: a card code is suit * 10 + rank, or suit * 100 + rank for ranks 10 to 13, suit 0
 * being the jokers; buildPattern names the pattern a set of cards forms.
 */
public class CardPattern {

	public static final String SINGLE = "\u5355\u5F20";
	public static final String PAIR = "\u5BF9\u724C";
	public static final String TRIPLE = "\u4e09\u5f20\u724c";
	public static final String TRIPLE_SINGLE = "\u4e09\u5E26\u4E00";
	public static final String TRIPLE_PAIR = "\u4e09\u5E26\u4E8C";
	public static final String STRAIGHT = "\u5355\u987A";
	public static final String PAIR_CHAIN = "\u53CC\u987A";
	public static final String TRIPLE_CHAIN = "\u4e09\u987a";
	public static final String PLANE = "\u98de\u673a\u5e26\u7fc5\u8180";
	public static final String BOMB = "\u70b8\u5f39";
	public static final String ROCKET = "\u706b\u7bad";

	public int index;
	public String name;
	public int gold;
	public boolean landlord;
	/** Set once this seat has acted in the current turn. */
	public boolean acted;
	public Hand[] hands = new Hand[20];
	/** Number of entries of hands in use. */
	public int handCount;
	/** 1 for each slot of the row already claimed by a hand. */
	public int[] slots = new int[20];
	/** Cards picked by the human seat, pickedCount of them. */
	public int[] picked = new int[20];
	public int pickedCount;
	/** The slot under the human seat's cursor. */
	public int cursor;
	public int minRank;
	public int maxRank;
	public int extra;
	/** 1 at a seat that repeats the last play instead of choosing one. */
	public int[] tips = new int[3];
	public int[] displayCards = new int[20];
	public int playCount;
	public int[] jokerPreset = new int[1];
	public int[] twoPreset = new int[1];
	protected Table table;

	public CardPattern(String name, int index) {
		this.name = name;
		this.index = index;
	}

	public final void setGame(Table table) {
		this.table = table;
	}

	/** The bid for this seat, 0 to 3. */
	public int evaluate(int[] result) {
		return 0;
	}

	/** Rebuilds the hands of seat pid from its row. */
	public void reset(int pid) {
	}

	/** The play for this turn against hold, or null to pass. */
	public Hand render(Graphics g, Hand hold, int[] result) {
		return null;
	}

	public final int countCards(int pid) {
		int n = 0;
		for (int i = 0; i < 20; i++) {
			if (GameCanvas.canvas.table.cards[pid][i] > 0) {
				n++;
			}
		}
		return n;
	}

	public final int indexOfCard(int card, int pid) {
		for (int i = 0; i < 20; i++) {
			if (GameCanvas.canvas.table.cards[pid][i] == card) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Takes the cards of the pending play hand off seat pid's row by their values, the table's
	 * lastCards: the row may have been sorted since the play's slots were taken, and a seat
	 * that repeated another seat's play holds none of them.
	 */
	public final void removeFromTable(Hand hand, int pid) {
		for (int k = 0; hand != null && k < GameCanvas.canvas.table.lastCards.length; k++) {
			int i = indexOfCard(GameCanvas.canvas.table.lastCards[k], pid);
			if (i >= 0) {
				GameCanvas.canvas.table.cards[pid][i] = 0;
			}
		}
	}

	public static final int getSuit(int card) {
		return card >= 100 ? card / 100 : card / 10;
	}

	public static final int getRank(int card) {
		return card >= 100 ? card % 100 : card % 10;
	}

	/** Playing weight: 3 is 1 up to K 11, A 12, 2 13, the jokers 14 and 15; no card is 0. */
	public static final int cardValue(int suit, int rank) {
		if (rank == 0) {
			return 0;
		}
		if (suit == 0) {
			return 13 + rank;
		}
		return rank >= 3 ? rank - 2 : rank + 11;
	}

	public static final int weight(int card) {
		return cardValue(getSuit(card), getRank(card));
	}

	/** Sorts by weight, then suit, empty slots last. */
	public static final void sortCards(int[] cards) {
		for (int i = 1; i < cards.length; i++) {
			int card = cards[i];
			int j = i - 1;
			while (j >= 0 && card != 0 && (cards[j] == 0 || weight(cards[j]) > weight(card)
					|| weight(cards[j]) == weight(card) && getSuit(cards[j]) > getSuit(card))) {
				cards[j + 1] = cards[j];
				j--;
			}
			cards[j + 1] = card;
		}
	}

	/**
	 * Names the pattern of cards, sorted by weight, from seat pid's row, or null when they form
	 * none.
	 */
	public final Hand buildPattern(int[] cards, int pid) {
		int n = cards.length;
		int[] w = new int[n];
		for (int i = 0; i < n; i++) {
			w[i] = weight(cards[i]);
		}
		Hand hand = new Hand();
		hand.size = n;
		hand.priority = 1;
		hand.rank = w[0];
		int[] groups = new int[16];
		for (int i = 0; i < n; i++) {
			groups[w[i]]++;
		}
		if (n == 1) {
			hand.type = SINGLE;
		} else if (n == 2 && w[0] + w[1] == 29) {
			hand.type = ROCKET;
			hand.priority = 3;
		} else if (n == 2 && w[0] == w[1]) {
			hand.type = PAIR;
		} else if (n == 3 && groups[w[0]] == 3) {
			hand.type = TRIPLE;
		} else if (n == 4 && groups[w[0]] == 4) {
			hand.type = BOMB;
			hand.priority = 2;
		} else if (n == 4 && (groups[w[0]] == 3 || groups[w[3]] == 3)) {
			hand.type = TRIPLE_SINGLE;
			hand.rank = w[1];
		} else if (n == 5 && groups[w[2]] == 3 && groups[w[0]] + groups[w[4]] == 5) {
			hand.type = TRIPLE_PAIR;
			hand.rank = w[2];
		} else if (n >= 5 && chain(groups, 1) * 1 == n) {
			hand.type = STRAIGHT;
		} else if (n >= 6 && chain(groups, 2) * 2 == n) {
			hand.type = PAIR_CHAIN;
		} else if (n >= 6 && chain(groups, 3) * 3 == n) {
			hand.type = TRIPLE_CHAIN;
		} else if (!plane(groups, hand, n)) {
			return null;
		}
		hand.cards = new int[n];
		for (int i = 0; i < n; i++) {
			hand.cards[i] = indexOfCard(cards[i], pid);
		}
		return hand;
	}

	/** The length of the run of weights holding exactly `count` cards each, below 13; 0 if broken. */
	private static int chain(int[] groups, int count) {
		int first = 0;
		int length = 0;
		for (int i = 1; i < 16; i++) {
			if (groups[i] == 0) {
				continue;
			}
			if (groups[i] != count || i >= 13 || first != 0 && i != first + length) {
				return 0;
			}
			if (first == 0) {
				first = i;
			}
			length++;
		}
		return length;
	}

	/** Two or more running triples with as many singles or pairs beside them. */
	private static boolean plane(int[] groups, Hand hand, int n) {
		int first = 0;
		int triples = 0;
		for (int i = 1; i < 13; i++) {
			if (groups[i] >= 3 && (triples == 0 || i == first + triples)) {
				if (triples == 0) {
					first = i;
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
		if (n == triples * 5) {
			for (int i = 1; i < 16; i++) {
				if ((i < first || i >= first + triples) && groups[i] != 0 && groups[i] != 2) {
					return false;
				}
			}
		}
		hand.type = PLANE;
		hand.rank = first;
		return true;
	}
}
