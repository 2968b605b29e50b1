/*
 * Runs a three-seat card game: dealing from a pool of card slots, choosing the bid winner,
 * detecting an emptied hand and moving gold at settlement. The constructor fills the static
 * players array with a BoardScreen at seat 0 and two AiPlayer seats, and links each seat back to
 * this table. A round deals 17 cards per seat through drawCard. findLeader then picks the highest
 * bid and sets stake, and dealBonusCards adds three cards. nextPlayer and advanceRound rotate
 * turns, checkWinning sets hasWon, and settleScore is called per seat. Seat 0's gold is shared
 * with ItemPanel through the static array.
 */
package com.obvilio.game;

import com.obvilio.util.RandomSource;

// =================== 牌桌逻辑 ===================
public final class Table {
	
	/**
	 * A 1 marks a card slot still in the pool, and drawCard clears it to 0. Column 0 is never set,
	 * and row 0 has only columns 1 and 2.
	 */
	protected int[][] board = new int[5][14];
	protected int[] bids = { 0, 0, 0 };
	/**
	 * Slots 0–16 hold the dealt cards and slots 17–19 the bonus cards; 0 marks an empty slot.
	 */
	protected int[][] cards = new int[3][20];
	protected int turnIndex /* 当前发牌玩家 */;
	protected int lastPlayer /* 最后出牌玩家的索引 */;
	protected Hand lastHand /* 记录最后的牌 */;
	protected int stake;
	protected int multiplier = 1;
	public static CardPattern[] players = new CardPattern[3];
    	protected int[]lastCards;
	/**
	 * maxCardValue is what findLeader returns when no seat bid 1 to 3.
	 */
	protected int currentPlayer/* 当前玩家 */, maxCardValue = 999;
	protected int[]energy=new int[3];
	RandomSource random=new RandomSource();
	protected boolean hasWon = false;
	public GameCanvas canvas;
	public boolean finished = false;
	public int dealerWins = 0;
	public int loseStreak = 0;
	public int passCount = 0;
	public int[] settled = new int[3] /* 结算标记 */;
	boolean settledThisRound = false;
	/** Item effects for this round: no loss on settling, double energy for seat 0. */
	public int noLoss;
	public int doubleEnergy;

	public Table(GameCanvas canvas) {
		this.canvas = canvas;
		players[0] = new BoardScreen("0", 0);
		players[1] = new AiPlayer("1", 1, 0, 2, 2);
		players[2] = new AiPlayer("2", 2, 0, 2, 2);
		for (int i = 0; i < 3; i++)
			players[i].setGame(this);
	}

	/** 推进到下一个发牌者 */
	public final CardPattern nextPlayer() {
		// Returns the seat whose index equals turnIndex before moving it, or null if none matches.
		// turnIndex then steps down and wraps, so turns run 2, 1, 0, 2.
		CardPattern found = null;
		for (int i = 0; i < 3; i++) {
			if (players[i].index == turnIndex)
				found = players[i];
		}
		turnIndex--;
		if (turnIndex < 0)
			turnIndex = 2;
		return found;
	}
	public final void advanceRound() {
		this.canvas.currentPlayer = nextPlayer();
		// Clears acted on every seat except the new current one.
		for (int i = 0; i < 3; i++) {
			if (this.players[i].index != this.canvas.currentPlayer.index)
				this.players[i].acted = false;
		}
	}
	/** 检查是否有玩家出完牌 */
	public final boolean checkWinning() {
		// Every card code is at least 1, so a sum of 0 means an empty hand. Only lastPlayer's hand
		// has the cards of the last play taken off.
		int[] sums = { 0, 0, 0 };
		for (int i = 0; i < 20; i++) {
			sums[0] += this.cards[0][i];
			sums[1] += this.cards[1][i];
			sums[2] += this.cards[2][i];
			if (this.lastCards != null) {
				for (int j = 0; j < this.lastCards.length; j++) {
					if (this.cards[this.lastPlayer][i] == this.lastCards[j])
						sums[this.lastPlayer] = sums[this.lastPlayer] - this.cards[this.lastPlayer][i];
				}
			}
		}
		this.hasWon = false;
		// hasWon is set only when the empty hand is currentPlayer's, but true is returned and
		// loadStep advanced whenever any sum is 0.
		if (sums[0] == 0 || sums[1] == 0 || sums[2] == 0) {
			for (int i = 0; i < 3; i++) {
				if (this.players[i].index == this.currentPlayer && sums[i] == 0)
					this.hasWon = true;
			}
			this.canvas.loadStep++;
			return true;
		}
		return false;
	}
	/** 获取随机索引 */
	public final int randomIndex() {
		int randVal;
		// A negative draw is flipped to its positive value.
		if ((randVal = this.random.nextBounded(3)) < 0)
			randVal = -randVal;
		return randVal;
	}
	/**
	 * 取值最高的玩家作为当前玩家
	 */
	public final int findLeader()
	{
		// Bids are tried from 3 down to 1 and, within a value, from seat 0 up, so bids {2, 3, 3}
		// make seat 1 the leader with stake 3. With no bid in that range, currentPlayer and stake
		// stay unchanged and 999 is returned.
		for (int k = 3; k > 0; k--) {
			for (int i = 0; i < 3; i++) {
				if (this.bids[i] == k) {
					this.currentPlayer = i;
					this.stake = k;
					this.players[i].landlord = true;
					return this.currentPlayer;
				}
			}
		}
		return this.maxCardValue;
	}
	/** 发牌 */
	public final void dealInitialCards(int startIdx0, int startIdx1, int startIdx2) {
		// All-zero start slots mean a fresh deal and refill the pool: 2 slots in row 0 plus 13 in
		// each of rows 1 to 4 makes 54, which covers 3 × 17 dealt cards and 3 bonus cards.
		// Otherwise the pool is kept and each seat is topped up from its start slot to slot 16.
		if (startIdx0 == 0 && startIdx1 == 0 && startIdx2 == 0) {
			this.board[0][1] = 1;
			this.board[0][2] = 1;
			for (int i = 1; i <= 4; i++) {
				for (int row = 1; row <= 13; row++)
					this.board[i][row] = 1;
			}
		}
		for (int k = startIdx0; k < 17; k++)
			this.cards[0][k] = drawCard();
		for (int k = startIdx1; k < 17; k++)
			this.cards[1][k] = drawCard();
		for (int k = startIdx2; k < 17; k++)
			this.cards[2][k] = drawCard();
	}
	public final int drawCard() {
		int suit = this.random.nextBounded(5);
		int rank = this.random.nextBounded(14);
		if (suit < 0)
			suit = -suit;
		if (rank < 0)
			rank = -rank;
		// From a random cell the scan moves right, then down, wrapping from row 4 back to row 0
		// column 1, until it meets a slot still in the pool. Column 0 is never picked.
		while (this.board[suit][rank] != 1) {
			rank++;
			if (rank > 13 && suit < 4) {
				suit++;
				rank = 1;
			} else if (rank > 13 && suit == 4) {
				suit = 0;
				rank = 1;
			}
		}
		int result;
		// Two-digit ranks shift the suit by 100 and one-digit ranks by 10, so suit 3 rank 12 gives
		// 312 and suit 3 rank 5 gives 35. The smallest code is 1.
		if (rank >= 10) {
			this.board[suit][rank] = 0;
			result = suit * 100 + rank;
		} else {
			this.board[suit][rank] = 0;
			result = suit * 10 + rank;
		}
		return result;
	}
    public final void dealBonusCards(CardPattern target) {
        // Only slots 17 to 19 of the target seat are filled.
        for (int i = 17; i < 20; i++) {
            this.cards[target.index][i] = drawCard();
        }
    }
	
    /** 判断能否压过当前牌 */
    public final boolean shouldTakeOver(Hand play) {
        
		// The player who made the last play leads freely. Otherwise a higher priority wins, or the
		// same type and size with a higher rank.
		if (this.lastPlayer == this.canvas.currentPlayer.index) return true;
		if (play.priority > this.lastHand.priority) return true;
		if (play.type == this.lastHand.type && play.size == this.lastHand.size && play.rank > this.lastHand.rank) return true;
		if (play == null) return false;
		return false;
    }

    /** 计算得分 */
    public final void settleScore(CardPattern seat) {
		int count = 0;
		// Round-wide doubling runs once, on the first call, and later calls for the other seats
		// reuse the multiplier.
		if (!this.settledThisRound) {
			if (this.hasWon) {
				for (int i = 0; i < 3; i++) {
					if (i != this.currentPlayer) {
						// count takes the nonzero slots 0–18 of the two seats other than
						// currentPlayer. A total of 34 means both still hold 17 cards, and then
						// the multiplier doubles.
						for (int idx = 0; idx < 19; idx++) {
							if (this.cards[this.players[i].index][idx] != 0)
								count++;
						}
					}
				}
				if (count == 34)
					this.multiplier = this.multiplier * 2;
				if (this.currentPlayer == 0)
					this.canvas.roundCounter++;
			} else if (Table.players[this.currentPlayer].gold == 1) {
				this.multiplier = this.multiplier * 2;
			}
			this.settledThisRound = true;
		}
		// The landlord, the bid winner, moves by stake×multiplier×20, and the others by ×10.
		// With stake 3 and multiplier 2 that is 120 versus 60.
		if (seat.landlord) {
			if (!this.hasWon) {
				if (seat.index == 0) {
					seat.gold = seat.gold - this.stake * this.multiplier * 2 * 10;
					// Per-character statistics are counted only for seat 0 and only while
					// hintEnabled is set.
					if (this.canvas.hintEnabled)
						this.canvas.landlordLosses[this.canvas.character]++;
				} else {
					seat.gold = seat.gold - this.stake * this.multiplier * 2 * 10;
				}
				// When the landlord loses, both other seats are marked settled; on a win only the
				// landlord's own seat is.
				for (int i = 0; i < 3; i++) {
					if (i != seat.index)
						this.settled[i] = 1;
				}
			} else {
				// 获胜 —— 2倍得分
				if (seat.index == 0) {
					seat.gold = seat.gold + this.stake * this.multiplier * 2 * 10;
					this.settled[0] = 1;
					if (this.canvas.hintEnabled)
						this.canvas.landlordWins[this.canvas.character]++;
				} else if (seat.index == 1) {
					seat.gold = seat.gold + this.stake * this.multiplier * 2 * 10;
					this.settled[1] = 1;
				} else if (seat.index == 2) {
					seat.gold = seat.gold + this.stake * this.multiplier * 2 * 10;
					this.settled[2] = 1;
				}
			}
		} else {
			// A non-landlord seat pays when hasWon is set. Otherwise it is paid and marked
			// settled.
			if (this.hasWon) {
				if (seat.index == 0) {
					seat.gold = seat.gold - this.stake * this.multiplier * 10;
					if (this.canvas.hintEnabled)
						this.canvas.farmerLosses[this.canvas.character]++;
				} else {
					seat.gold = seat.gold - this.stake * this.multiplier * 10;
				}
			} else {
				if (seat.index == 0) {
					seat.gold = seat.gold + this.stake * this.multiplier * 10;
					if (this.canvas.hintEnabled)
						this.canvas.farmerWins[this.canvas.character]++;
				} else {
					seat.gold = seat.gold + this.stake * this.multiplier * 10;
				}
				this.settled[seat.index] = 1;
			}
		}
		// tickCounter grows on each call where seat 0 is not marked settled and drops to 0 when it
		// is; pendingCount follows seat 2 the same way.
		if (this.settled[0] != 1) {
			this.canvas.tickCounter++;
		}
		if (this.settled[0] == 1) {
			this.canvas.tickCounter = 0;
		}
		if (this.settled[2] != 1) {
			this.canvas.pendingCount++;
		}
		if (this.settled[2] == 1) {
			this.canvas.pendingCount = 0;
		}
    }
}
