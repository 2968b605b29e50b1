/*
 * Plays one mahjong seat for the computer as a state machine on the inherited stage field. onTick
 * runs one dispatchState step, and each handler acts through MahjongSeat and MahjongTable and then
 * sets the next stage. The stages are: -1 decides claims on this seat's turn, 1 draws and
 * classifies the hand, 0 chooses a discard, 2 to 5 carry out chow, pong, kong and concealed kong,
 * 8 declares a win over two steps, 9 handles bonus tiles, 13 plays an attack and 16 waits.
 * Handlers also set stageTimer, which tryAttack reads back.
 */
package com.obvilio.game;

import com.obvilio.util.ResourceLoader;

public final class AiPlayer extends MahjongSeat
{
	/**
	 * Counts the pause before a discard. chooseDiscardTile sends timer 0 to stage 16, and waitStep
	 * raises it to 1 on its first step and returns to stage 0 on the next. The following
	 * chooseDiscardTile then resets timer to 0 and discards.
	 */
	public int timer;// 思考用的
	boolean bReady = false; // 和牌确认分两拍进行的标志位
	public int attackStartFrame;// 攻击动画开始的帧
	public boolean isBeAttacked;
	public int attackTypeGiven;
	/**
	 * Counts the attacks this seat has left. tryAttack tries one only while the count is non-zero,
	 * and lowers it by one each time an attack fires.
	 */
	public int nAttackTime = 3;

	public AiPlayer(MahjongTable mt, int seat, boolean flag)
	{
		super(mt, seat, flag);// 传值过去
		timer = 0;// 初始化定时器
	} 

	public final void onTick()
	{
		// At most one state step runs while doraFlag stays true.
		if( !doraFlag )
		{
			dispatchState();
			doraFlag = true;
		}
	}

	// 根据当前状态分派处理
	private void dispatchState()
	{
		// Any stage not listed, such as 6, is left unchanged and the step does nothing.
		switch( stage )
		{
		case -1:
			decideIdle();
			break;
		case 0:
			chooseDiscardTile();
			break;
		case 1:
			moveOrWait();
			break;
		case 2:
			performPlay();
			break;
		case 3:
			performMove();
			break;
		case 4:
			resolveHit();
			break;
		case 5:
			finishAction();
			break;
		case 7:
			resetState();
			break;

		case 8:
			toggleWait();
			break;

		case 9:
			checkPending();
			break;
		case 13:
			waitAnimation();
			break;
		case 16: // 等待一拍
			waitStep();
			break;
		}
	}

	/**
	 * The state changes only when this seat is table.room.activePlayer, except for the draw in the
	 * hand-changing branch. Order of preference: win, hit kong, chow, pong, then draw.
	 */
	private void decideIdle()
	{
		if( forceDiscard )
		{
			if( canHuWithTile() )
			{
				if( table.room.activePlayer == this )
				{
					stage = 8;
				}
			}
			else
			{
				stage = 1;
			}

		}
		else
		{
			if( canHuWithTile() )
			{
				if( table.room.activePlayer == this )
				{
					stage = 8;
				}
			}
			else if( canKong() )
			{
				if( table.room.activePlayer == this )
				{
					stage = 4;
				}
			}
			else if( canChow() )
			{
				if( table.room.activePlayer == this )
				{
					stage = 2;
				}
			}
			else if( canPong() )
			{
				if( table.room.activePlayer == this )
				{
					stage = 3;
				}
			}
			else if( table.room.activePlayer == this )
			{
				stage = 1;
			}
		}
		// stageTimer is cleared to -1 on every idle step, whichever branch ran.
		stageTimer = -1;
	}

	/**
	 * Draws a tile and chooses the next stage. Bonus tiles are checked right after the draw and
	 * come before everything else. After that, passFlag allows only a concealed kong or a discard,
	 * and forceDiscard allows only a win or a discard. Otherwise the order is win, ready,
	 * concealed kong, discard. stageTimer becomes 1 on every path except the bonus-tile return.
	 */
	private void moveOrWait()
	{
		// An attack of type 25 to 27 only recorded its type in waitAnimation, so its tile removal
		// happens here. handType is set for dispatchClaimAction and cleared afterward.
		if( doubleFlag && forceDiscard )// 先结算攻击时记下的牌型
		{
			handType = concealedKongTarget;
			table.dispatchClaimAction(this);

			concealedKongTarget = -1;
			handType = -1;
			doubleFlag = false;
		}
		tickTimers();
		table.drawTile(this);
		if( hasBonusTiles() )
		{
			stage = 9;
			return;
		}
		if( passFlag )
		{
			if( hasFourOfKind() )
			{
				stage = 5;
			}
			else
			{
				stage = 0;
			}
		}
		else if( forceDiscard )
		{
			if( canHu() )
			{
				stage = 8;
			}
			else
			{
				stage = 0;
			}
		}
		else
		{
			if( canHu() )
			{
				stage = 8;
			}
			else if( getReadyTiles() )
			{
				// With drawnFromWall set, the next discard picks a random ready tile.
				drawnFromWall = true;
				stage = 7;
			}
			else if( hasFourOfKind() )
			{
				stage = 5;
			}
			else
			{
				stage = 0;
			}
		}
		stageTimer = 1;
	}

	/**
	 * Reached after a ready hand is found. It goes back to choosing a discard with stageTimer 7,
	 * one of the values that blocks tryAttack.
	 */
	private void resetState()
	{
		stage = 0;
		stageTimer = 7;
		ui.gameData.state = 19;
	}

	/**
	 * The first step in stage 8 only sets bReady, stageTimer 8 and the display state, and leaves
	 * stage at 8. The next step clears bReady and calls declareWin, so declareWin runs one step
	 * after the win is first reached.
	 */
	private void toggleWait()
	{
		if( !bReady )
		{
			bReady = true;
			stageTimer = 8;
			ui.gameData.state = 19;
		}
		else
		{
			bReady = false;
			declareWin();
		}
	}

	/**
	 * Calls doKong when canKong holds, otherwise doUpgradeKong when canUpgradeKong holds. Either
	 * way it then draws through stage 1, with stageTimer 6, which blocks tryAttack.
	 */
	private void resolveHit()
	{
		if( canKong() )
		{
			doKong();
		}
		else if( canUpgradeKong() )
		{
			doUpgradeKong();
		}
		stage = 1;
		stageTimer = 6;
		ui.gameData.state = 19;
	}

	/**
	 * As in resolveHit, the concealed kong is followed by a draw in stage 1 with stageTimer 6.
	 */
	private void finishAction()
	{
		doConcealedKong();
		stage = 1;
		stageTimer = 6;
		ui.gameData.state = 19;
	}

	private void performMove()
	{
		if( sealedC || sealedE )
		{// 在别人杠的时候
			// The subtraction does not wrap, so only a seat whose index is exactly one above
			// actingSeat draws next. For example, seatIndex 2 with actingSeat 1 goes to stage 1.
			// seatIndex 0 with actingSeat 3 gives -3, so it goes idle with turnEnded set.
			if( seatIndex - table.actingSeat == 1 )
			{
				tenpaiFlag = true;
				stage = 1;
			}
			else
			{
				tenpaiFlag = true;
				turnEnded = true;
				stage = -1;
			}

		}
		else
		{
			// After a pong the seat discards next, with stageTimer 3.
			doPong();
			stage = 0;
			stageTimer = 3;
			ui.gameData.state = 19;
		}
	}

	private void performPlay()
	{
		if( sealedB || sealedD )
		{// 有杠时不吃牌
			furitenFlag = true;
			stage = 1;
		}
		else
		{
			// Chow is skipped when handCounts holds exactly one of the hit tile.
			if( handCounts[table.lastTileKind] == 1 )
			{
				furitenFlag = true;
				stage = 1;
			}
			else
			{
				// choseAction runs first to set chowChoiceIndex.
				choseAction();
				doChow();
				stage = 0;
				stageTimer = 2;
				ui.gameData.state = 19;
			}

		}
	}

	/**
	 * Stage 9 runs one doFlowerTiles per step while hasBonusTiles holds, then moves to discarding.
	 */
	private void checkPending()
	{
		if( hasBonusTiles() )
		{
			doFlowerTiles();
			stage = 9;
		}
		else
		{
			stage = 0;
		}
	}

	private void waitStep()
	{
		if( timer == 1 )
		{
			stage = 0;
			return;
		}
		timer++;
	}

	private void chooseDiscardTile()
	{
		// An attack takes this step instead of a discard. Stage 13 lets waitAnimation run. When it
		// sets stage back to 0, this method starts over, including another tryAttack roll.
		boolean dummy = tryAttack();
		if( dummy )
		{
			stage = 13;
			return;
		}
		if( timer == 0 )// 先等待一拍再出牌
		{
			stage = 16;
			return;
		}
		else
		{
			timer = 0;
		}
		// The first discard after drawnFromWall throws a random ready tile and switches to
		// forceDiscard. From then on discardTile() runs without currentTile being set here.
		if( !forceDiscard && drawnFromWall )
		{
			currentTile = readyTiles[ResourceLoader.randomInt(readyCount)];
			discardTile();
			stage = -1;
			forceDiscard = true;
			return;
		}
		if( forceDiscard )
		{
			discardTile();
			stage = -1;
			return;
		}

		// handCounts holds counts by index 0 to 33: three suits of nine (0-8, 9-17, 18-26), then
		// honours 27 to 33. Single honours go first, highest index first.
		int i = 33; // 先打单张字牌
		while( true )
		{
			if( i > 26 )
			{
				if( handCounts[i] == 1 )
				{
					currentTile = i;
					discardTile();
					stage = -1;
					return;
				}
			}
			else
			{
				break;
			}
			i--;
		}

		// 再打孤立的单张
		i = 33;
		// Second pass, over all 34 kinds. A single is thrown when no tile of its suit lies within
		// two ranks on either side; for ranks 1, 2, 8 and 9 only the inward side is checked.
		// Example: one copy at index 13 with nothing at 11, 12, 14 or 15 is thrown. Honour singles
		// never reach this pass, because the first pass would already have thrown one.
		while( true )
		{
			if( handCounts[i] == 1 )
			{
				if( ( i % 9 == 7 || i % 9 == 8 ) && ( handCounts[i - 1] == 0 && handCounts[i - 2] == 0 ) )
				{
					currentTile = i;
					discardTile();
					stage = -1;
					return;
				}
				if( ( i % 9 == 0 || i % 9 == 1 ) && ( handCounts[i + 1] == 0 && handCounts[i + 2] == 0 ) )
				{
					currentTile = i;
					discardTile();
					stage = -1;
					return;
				}
				if( ( i % 9 != 0 && i % 9 != 1 ) && ( ( handCounts[i - 1] == 0 && handCounts[i - 2] == 0 && i % 9 != 7 && i % 9 != 8 ) && ( handCounts[i + 1] == 0 && handCounts[i + 2] == 0 ) ) )
				{
					currentTile = i;
					discardTile();
					stage = -1;
					return;
				}
			}
			i--;
			if( i < 0 )
			{
				break;
			}
		}
		// Third pass, over kinds held two or more times. Near a suit end it throws a lone
		// neighbour one or two ranks inward. Example: two at index 8, none at 7, one at 6, and
		// none at 5 or 4 throws index 6.
		i = 33;
		while( true )
		{
			if( handCounts[i] != 0 && handCounts[i] != 1 )
			{
				if( ( i % 9 == 7 || i % 9 == 8 ) && ( handCounts[i - 1] == 0 && handCounts[i - 2] == 1 && ( handCounts[i - 3] == 0 || handCounts[i - 4] == 0 ) ) )
				{
					currentTile = i - 2;
					discardTile();
					stage = -1;
					return;
				}
				if( ( i % 9 == 7 || i % 9 == 8 ) && ( handCounts[i - 2] == 0 && handCounts[i - 1] == 1 && handCounts[i - 3] == 0 ) )
				{
					currentTile = i - 1;
					discardTile();
					stage = -1;
					return;
				}
				if( ( i % 9 == 0 || i % 9 == 1 ) && ( handCounts[i + 1] == 0 && handCounts[i + 2] == 1 && ( handCounts[i + 3] == 0 || handCounts[i + 4] == 0 ) ) )
				{
					currentTile = i + 2;
					discardTile();
					stage = -1;
					return;
				}
				if( ( i % 9 == 0 || i % 9 == 1 ) && ( handCounts[i + 2] == 0 && handCounts[i + 1] == 1 && handCounts[i + 3] == 0 ) )
				{
					currentTile = i + 1;
					discardTile();
					stage = -1;
					return;
				}
			}
			i--;
			if( i < 0 )
			{
				break;
			}
		}
		// 最后打任意一张有的牌
		i = 33;
		// If every count is zero, nothing is discarded and stage remains 0.
		while( true )
		{
			if( handCounts[i] != 0 )
			{
				currentTile = i;
				discardTile();
				stage = -1;
				return;
			}
			i--;
			if( i < 0 )
			{
				break;
			}
		}
	}
	
	/**
	 * Picks one of the available chows (chowChoices entries equal to 1) by weighted chance from
	 * randomInt(100). With all three available, values below 25 pick 0, 25 to 74 pick 1 and the
	 * rest pick 2. For pairs the cut is 30 for {0,1}, 50 for {0,2} and 70 for {1,2}, with the
	 * lower index chosen below the cut. If no entry is 1, chowChoiceIndex is left unchanged.
	 */
	public final void choseAction() 
	{
        if( chowChoices[0] == 1 && chowChoices[1] == 1 && chowChoices[2] == 1 )
        {
            int iChowTile1 = ResourceLoader.randomInt(100);
            if(iChowTile1 < 25)
                chowChoiceIndex = 0;
            else
            if((iChowTile1 >= 25) && (iChowTile1 < 75))
                chowChoiceIndex = 1;
            else
            if(iChowTile1 >= 75)
                chowChoiceIndex = 2;
        } else
        if(chowChoices[0] == 1 && chowChoices[1] == 1)
        {
        	int iChowTile1 = ResourceLoader.randomInt(100);
            if(iChowTile1 < 30)
                chowChoiceIndex = 0;
            else
                chowChoiceIndex = 1;
        } else
        if(chowChoices[0] == 1 && chowChoices[2] == 1)
        {
        	int iChowTile1 = ResourceLoader.randomInt(100);
            if(iChowTile1 < 50)
                chowChoiceIndex = 0;
            else
                chowChoiceIndex = 2;
        } else
        if(chowChoices[1] == 1 && chowChoices[2] == 1)
        {
        	int iChowTile1 = ResourceLoader.randomInt(100);
            if(iChowTile1 < 70)
                chowChoiceIndex = 1;
            else
                chowChoiceIndex = 2;
        } else
        if(chowChoices[0] == 1)
            chowChoiceIndex = 0;
        else
        if(chowChoices[1] == 1)
            chowChoiceIndex = 1;
        else
        if(chowChoices[2] == 1)
            chowChoiceIndex = 2;
    }
	
	/**
	 * Handles stage 13 for the listed handType values. The first step stores ui.frameCount and,
	 * except for 25 to 27, runs the claim action at once. Later steps wait until more than 5
	 * frames have passed (a start of 100 ends at frame 106), then clear handType and return to
	 * discarding. Any other handType leaves stage at 13.
	 */
	private void waitAnimation()
	{
		switch( handType )
		{
		case 18:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 19:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 17:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 16:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 23:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 22:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 21:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 27:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				// Types 25 to 27 only record the attack here. moveOrWait removes the tiles at the
				// next draw while forceDiscard is set.
				doubleFlag = true;
				concealedKongTarget = handType;
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 26:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				doubleFlag = true;
				concealedKongTarget = handType;
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 25:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				concealedKongTarget = handType;
				doubleFlag = true;
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 30:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 29:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 28:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 33:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 32:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 31:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 40:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 39:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 38:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 37:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 36:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		case 35:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.dispatchClaimAction(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					stage = 0;
					handType = -1;
				}
			}
		}
			break;
		}
	}

	public final boolean tryAttack()// 攻击
	{
		// Returns true only when it starts an attack. In that case it sets handType, room state 10
		// and isBeAttacked, and uses up one of nAttackTime.
		isBeAttacked = false;
		// Attacks happen only while the active seat is seats[2] and its stageTimer is not 2, 3,
		// 6 or 7. Those are the values set after chow, pong, kong and ready declaration.
		if( ( table.room.activePlayer == MahjongTable.seats[2] ) && ( table.room.activePlayer.stageTimer != 2 ) && ( table.room.activePlayer.stageTimer != 3 ) && ( table.room.activePlayer.stageTimer != 6 ) && ( table.room.activePlayer.stageTimer != 7 ) )
		{
			// Also needs the story in its input state and a specialTileIndex entry other than -1
			// for the current speaker. That entry becomes handType.
			if( ui.story.isInputState() && ( MahjongSeat.specialTileIndex[ui.story.speaker] != -1 ) && ( this.nAttackTime != 0 ) )
			{
				// The chance is taken from randomInt(1000). It is below 10 when score is above
				// half of 100 * scoreUnit, and below 40 otherwise. Example: scoreUnit 10 gives a
				// bar of 500, so a score of 600 gets the lower chance.
				int nRandomRate = ResourceLoader.randomInt(1000);

				if( this.score > 100 * table.scoreUnit / 2 )
				{
					if( nRandomRate >= 0 && nRandomRate < 10 )
					{
						this.nAttackTime--;
						attackTypeGiven = 0;
						handType = MahjongSeat.specialTileIndex[ui.story.speaker];
						table.room.state = 10;
						isBeAttacked = true;
						return true;
					}
				}
				else
				{
					if( nRandomRate >= 0 && nRandomRate < 40 )
					{
						this.nAttackTime--;
						attackTypeGiven = 0;
						handType = MahjongSeat.specialTileIndex[ui.story.speaker];
						table.room.state = 10;
						isBeAttacked = true;
						return true;
					}
				}
				return false;
			}
			else
			{
				return false;
			}

		}
		return false;
	}
}
