package com.obvilio.game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * State of one round for three players: dealing, comparing tricks, detecting a win and settling
 * stakes.
 */
public final class CardGame {

    public GameScreen canvas;

    //Karten array für Austeilung
    protected int[][]cardPool = new int [5][14];
    protected int[]roundPoints = {0,0,0};
    protected int dealer, leader;
	protected SkillInfo currentTrick;
	protected int[] history;
	protected int winnerIndex,winnerRank;
	protected int multiplier = 1;
	protected int baseStake = 10;
	/**
	 * Returned by findWinner when no roundPoints entry is between 1 and 3.
	 */
	protected int noWinner = 999;//kein gewinner
	protected boolean bonus = false;
    Random random = new Random();
    
    /**
     * Static, so every CardGame shares it. Each constructor replaces all three players.
     */
    public static BaseMenu[] players = new BaseMenu[3];

    public boolean gameOver = false;
    public int currentPlayer = 0;
    public int specialFlag = 0;
    public int[] settled = new int[3];

    boolean multiplierApplied = false;
    
    public CardGame(GameScreen screen){
    	
        canvas = screen;
        
        players[0] = new KeyInputMenu("小豆子", 0);
        players[1] = new CardPlayer("路人乙", 1, 2);
        players[2] = new CardPlayer("路人甲", 2, 2);
        
    	for(int i=0; i < 3; i++){
            players[i].bind(this);
        }
    }	
   
    // returns the player in the dealer seat and moves the dealer seat on
    public final BaseMenu nextPlayer(){
        BaseMenu p = null;

        for(int i = 0; i < 3; i++){
            if(players[i].seatIndex == dealer){
                p = players[i];
            }
        }
        // Seats go 0, 2, 1, 0. The result is null if no player sits in the dealer seat.
        dealer--;

        if(dealer < 0){
            dealer = 2;
        }

        return p;
    }
    
    // makes the next player current and deselects the others
    public final void selectCurrent() {
		canvas.currentHand = nextPlayer();
		for(int i = 0; i < 3; i++) {
			// currentHand must not be null, so some player must sit in the dealer seat.
			if(players[i].seatIndex != canvas.currentHand.seatIndex) 
				players[i].handled = false;
		}
	}
    
  	// true once a player has no cards left; sets bonus if that player is the winner
  	public final boolean evaluate() {
  		int []cnt = new int[3];
  		int i = 0;
  		int j = 0;
  		// Card codes are always at least 1 and empty slots are 0, so a zero sum means an empty
  		// hand.
  		for(i = 0; i < 20; i++ ){
  			cnt[0] += players[0].hand[i];
  			cnt[1] += players[1].hand[i];
  			cnt[2] += players[2].hand[i];
  			if (currentTrick != null) {
  				for (j = 0 ; j < currentTrick.count; j++) {
  					if (players[leader].hand[i] == players[leader].hand[currentTrick.indices[j]]) {
  						cnt[leader] -= players[leader].hand[i];
  					}
  				}
  			}
  		}
  		bonus = false;
  		if(cnt[0]!=0 && cnt[1]!=0&& cnt[2]!=0) {
  			return false;
  		}else{
  			for(i = 0 ; i < 3; i++) {
  				if(players[i].seatIndex == winnerIndex) {
  					if (cnt[i] == 0) bonus = true;
  				}
  			}
  			return true;
  		}
  	}
  	
  	public final int randomSeat(){
        // nextInt() % 3 is between -2 and 2. Negating a negative result gives 0..2.
        int result = random.nextInt() % 3;

        if(result < 0){
            result = -result;
        }

        return result;
    }
  	
  	/**
  	 * The highest roundPoints value from 3 down to 1 wins, and a tie goes to the lowest seat. That
  	 * player is marked winner.
  	 */
  	public final int findWinner(){ //gewinner
        int i,j;

        for(i = 3; i>0; i--){
            for(j=0; j<3; j++){
                if(roundPoints[j] == i){
                	winnerIndex = j;
                    winnerRank = i;
                    players[j].winner = true;
                    return winnerIndex; //gewinner
                }
            }
        }
        return noWinner; //ohne gewinner
    }
  	
  //Karte auswahl jeder Spieler
    public final void dealInitial(BaseMenu east, BaseMenu west, BaseMenu north, Graphics g) {

        //Austeilung Spielkarte
        cardPool[0][1] = 1;
        // Row 0 holds only ranks 1 and 2, and rows 1-4 hold ranks 1-13. That is 54 cards: 51 dealt
        // here and 3 left for dealExtra.
        cardPool[0][2] = 1;
        for(int s = 1; s <=4; s++){
            for(int m=1; m <= 13; m++){
                cardPool[s][m] = 1;
            }
        }
        for(int i = 0; i < 17; i++){
            east.hand[i] = drawCard();
            west.hand[i] = drawCard();
            north.hand[i] = drawCard();
        }
    }

    // deals the first player's cards from the given index, the other players' cards completely
    public final void dealFrom(int seat) {
    	// Only player 0's slots from seat upward are redealt. The other two hands are dealt in
    	// full.
    	// Refill the pool, then take out the cards player 0 keeps below seat.
    	cardPool[0][1] = 1;
    	cardPool[0][2] = 1;
    	for(int s = 1; s <= 4; s++){
    	    for(int m = 1; m <= 13; m++){
    	        cardPool[s][m] = 1;
    	    }
    	}
    	for(int i = 0; i < seat; i++) {
    	    int c = players[0].hand[i];
    	    if(c >= 100) {
    	        cardPool[c / 100][c % 100] = 0;
    	    } else if(c > 0) {
    	        cardPool[c / 10][c % 10] = 0;
    	    }
    	}
    	for(int i = seat; i < 17; i++) {
            players[0].hand[i] = drawCard();
        }
        for (int i = 0; i < 17; i++){
            players[1].hand[i] = drawCard();
            players[2].hand[i] = drawCard();
        }
    }
    
  	public final void dealExtra(BaseMenu menu){
        int i;
       
        // Fills slots 17-19, the three cards left in the pool after the 51 dealt.
        for(i = 17; i<20; i++) {
            menu.hand[i] = drawCard();
        }
    }
  	
  	public final int drawCard(){ //karte austeilung per zufall
        // Picks a random suit 0..4 and rank 0..13, then walks forward to the next undealt card,
        // wrapping from suit 4 to 0. The loop never ends once all 54 cards are drawn without
        // refilling the pool.
        int suit = random.nextInt() % 5;
        int rank = random.nextInt() % 14;

        if(suit < 0) {
            suit = -suit;
        }
        if(rank < 0) {
            rank = -rank;
        }
        
        //check if already chosen   
        while(cardPool[suit][rank] != 1){
            rank++;
            if(rank > 13){	                
                if(suit < 4) {
                    suit++;
                    rank = 1;
                }
                else if(suit == 4) {
                    suit = 0;
                    rank = 1;
                }
            }
        }
        // Ranks 10-13 are coded suit*100+rank and lower ranks suit*10+rank. For example, suit 3
        // rank 12 gives 312 and suit 3 rank 5 gives 35.
        if(rank>=10){
            cardPool[suit][rank] = 0;
            return( suit * 100 + rank);
        }
        else{
            cardPool[suit][rank] = 0;
            return (suit * 10 + rank);
        }
    }

    /**
	 * identify whether we should take this card sequence, true if take.
	 */
	public final boolean shouldTake(SkillInfo candidate) {
		// user myself --- shall I take this card?
		if (leader == canvas.currentHand.seatIndex) {
			// The leader always takes their own turn. Otherwise currentTrick must be non-null.
			return true;
		}

		// others --- shall I take this card?
		// compare the level
		boolean compareLevel = (candidate.power > currentTrick.power);
		if (compareLevel) {
			return true;
		}
		// compare the cards value.
		boolean compareCounts = (candidate.type.equals(currentTrick.type) && candidate.count == currentTrick.count);
		if (compareCounts) {
			boolean compareScore = (candidate.value > currentTrick.value);
			if (compareScore) {
				return true;
			}
		}

		if (candidate == null) {
			return false;
		}
		return false;
	}
    
	// settle the bet at the end of a round
	public final void settleBet(BaseMenu gamer) {
		int remainingCards = 0;
		int i = 0;

		// the stake is doubled at most once per round
		if (!multiplierApplied) {
			if (bonus) {
				for (i = 0; i < 3; i++) {
					if (i != winnerIndex) {
						for (int j = 0; j < 19; j++) {
							if (players[i].hand[j] != 0) {
								remainingCards++;
							}
						}
					}
				}
				// Counts non-empty slots 0..18 across the two players other than the winner.
				// Doubling needs exactly 34.
				if (remainingCards == 34)
					multiplier *= 2;
			} else {
				if (players[winnerIndex].mark == 1) {
					multiplier *= 2;
				}
			}
			multiplierApplied = true;
		}

		if (gamer.winner) {
			if (bonus) {
				// For seat 0 the special flag doubles the gain again and is then used up.
				if (gamer.seatIndex == 0 && specialFlag == 1) {
					gamer.points += winnerRank * multiplier * 2 * baseStake * 2;
					settled[gamer.seatIndex] = 1;
					specialFlag = 0;
				} else {
					gamer.points += winnerRank * multiplier * 2 * baseStake;
					settled[gamer.seatIndex] = 1;
				}
			} else {
				// currentPlayer 1 skips seat 0's change once and resets to 0.
				if (gamer.seatIndex == 0 && currentPlayer == 1) {
					currentPlayer = 0;
				} else {
					gamer.points -= winnerRank * multiplier * 2 * baseStake;
					for (i = 0; i < 3; i++) {
						if (i != gamer.seatIndex) {
							settled[i] = 1;
						}
					}
				}
			}
		} else { // others
			if (bonus) {
				if (gamer.seatIndex == 0 && currentPlayer == 1) {
					currentPlayer = 0;
				} else {
					gamer.points -= winnerRank * multiplier * baseStake;
				}
			} else {
				if (gamer.seatIndex == 0 && specialFlag == 1) {
					gamer.points += winnerRank * multiplier * baseStake * 2;
					specialFlag = 0;
				} else
					gamer.points += winnerRank * multiplier * baseStake;
			}
		}
		// after the last seat, flag whether a player has run out of points
		if (gamer.seatIndex == 2) {
			// Reset to -1 each round. It becomes 0 when seat 0 has run out of points, otherwise 1
			// when another seat has.
			if (canvas.cardGame.specialFlag != -1)
				canvas.cardGame.specialFlag = -1;
			if (players[0].points <= 0 ||
				players[1].points <= 0 ||
				players[2].points <= 0) {
				if (players[0].points <= 0) {
					canvas.cardGame.specialFlag = 0;
				} else {
					canvas.cardGame.specialFlag = 1;
					if (canvas.dialog.isSelecting()) {
						if (players[2].points <= 0
								&& players[1].points > players[0].points) {
							canvas.cardGame.specialFlag = 0;
						}
					}
				}
			}
		}
	}

}
