package com.obvilio.game;

import com.obvilio.util.ResourceLoader;

/**
 * Computer-controlled seat. Its turn runs as a state machine, one step per tick.
 */
public final class AiPlayer extends MahjongSeat
{
	public int timer;// 思考用的
	boolean bReady = false; // 和牌确认分两拍进行的标志位
	public int attackStartFrame;// 攻击动画开始的帧

	public AiPlayer(MahjongTable mt, int seat, boolean flag)
	{
		super(mt, seat, flag);// 传值过去
		timer = 0;// 初始化定时器
	} 

	public final void onTick()
	{
		// At most one state step runs while tick stays true.
		if( !tick )
		{
			dispatchState();
			tick = true;
		}
	}

	// 根据当前状态分派处理
	private void dispatchState()
	{
		// States not listed here, such as 6, 10 to 12, 14 and 15, do nothing.
		switch( state )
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
	 * The state changes only when this seat is table.room.seat, except for the draw in the
	 * hand-changing branch. Order of preference: win, hit kong, chow, pong, then draw.
	 */
	private void decideIdle()
	{
		if( isChangeingHandTiles )
		{
			if( isReady() )
			{
				if( table.room.seat == this )
				{
					state = 8;
				}
			}
			else
			{
				state = 1;
			}

		}
		else
		{
			if( isReady() )
			{
				if( table.room.seat == this )
				{
					state = 8;
				}
			}
			else if( canHitKong() )
			{
				if( table.room.seat == this )
				{
					state = 4;
				}
			}
			else if( canChi() )
			{
				if( table.room.seat == this )
				{
					state = 2;
				}
			}
			else if( canPeng() )
			{
				if( table.room.seat == this )
				{
					state = 3;
				}
			}
			else if( table.room.seat == this )
			{
				state = 1;
			}
		}
		stateStart = -1;
	}

	private void moveOrWait()
	{
		// An attack of type 25 to 27 only recorded its type in waitAnimation, so its tile removal
		// happens here. beAttackState is set for doRemoveTile and cleared afterward.
		if( isGangStateDown && isChangeingHandTiles )// 先结算攻击时记下的牌型
		{
			beAttackState = firstDownCardType;
			table.doRemoveTile(this);

			firstDownCardType = -1;
			beAttackState = -1;
			isGangStateDown = false;
		}
		timerDec();
		table.drawTile(this);
		// After the draw the order is: extra draws, then the win check, ready declaration,
		// concealed kong, and otherwise discard.
		if( isExtraDrawFrom() )
		{
			state = 9;
			return;
		}
		if( wasPonged )
		{
			if( canConcealedKong() )
			{
				state = 5;
			}
			else
			{
				state = 0;
			}
		}
		else if( isChangeingHandTiles )
		{
			if( isBeCapptured() )
			{
				state = 8;
			}
			else
			{
				state = 0;
			}
		}
		else
		{
			if( isBeCapptured() )
			{
				state = 8;
			}
			else if( canDeclareReady() )
			{
				// With isTurn set, the next discard picks a random ready tile.
				isTurn = true;
				state = 7;
			}
			else if( canConcealedKong() )
			{
				state = 5;
			}
			else
			{
				state = 0;
			}
		}
		stateStart = 1;
	}

	private void resetState()
	{
		state = 0;
		stateStart = 7;
		ui.prompt.state = 19;
	}

	/**
	 * This takes two steps. The first shows the prompt and stays in state 8; the next declares the
	 * win, so the prompt shows for one tick.
	 */
	private void toggleWait()
	{
		if( !bReady )
		{
			bReady = true;
			stateStart = 8;
			ui.prompt.state = 19;
		}
		else
		{
			bReady = false;
			declareWin();
		}
	}

	/**
	 * After a kong the seat draws again (state 1).
	 */
	private void resolveHit()
	{
		if( canHitKong() )
		{
			doHitKong();
		}
		else if( canAddKongHand() )
		{
			addKongTile();
		}
		state = 1;
		stateStart = 6;
		ui.prompt.state = 19;
	}

	private void finishAction()
	{
		doConcealedKong();
		state = 1;
		stateStart = 6;
		ui.prompt.state = 19;
	}

	private void performMove()
	{
		if( isOtherHitKong || isOtherAddKong )
		{// 在别人杠的时候
			// Only the seat whose index is exactly one greater draws next; the others return to
			// idle. The difference does not wrap around.
			if( seatIndex - table.seatIndex == 1 )
			{
				isGenangReady = true;
				state = 1;
			}
			else
			{
				isGenangReady = true;
				isGoing = true;
				state = -1;
			}

		}
		else
		{
			doPong();
			state = 0;
			stateStart = 3;
			ui.prompt.state = 19;
		}
	}

	private void performPlay()
	{
		if( isHitKongHand || isAddKongHand )
		{// 有杠时不吃牌
			skipChi = true;
			state = 1;
		}
		else
		{
			// Chow is skipped when handTiles holds exactly one of the hit tile.
			if( handTiles[table.beHitTile] == 1 )
			{
				skipChi = true;
				state = 1;
			}
			else
			{
				choseAction();
				doChow();
				state = 0;
				stateStart = 2;
				ui.prompt.state = 19;
			}

		}
	}

	private void checkPending()
	{
		if( isExtraDrawFrom() )
		{
			extraDraw();
			state = 9;
		}
		else
		{
			state = 0;
		}
	}

	/**
	 * This works with chooseDiscardTile to delay a discard. State 0 with timer 0 moves to 16, one
	 * tick sets timer to 1, the next returns to 0, and the tile goes on the fourth tick with timer
	 * reset.
	 */
	private void waitStep()
	{
		if( timer == 1 )
		{
			state = 0;
			return;
		}
		timer++;
	}

	private void chooseDiscardTile()
	{
		// Every pass through state 0 is a new attack chance, including the passes around the wait.
		boolean dummy = tryAttack();
		if( dummy )
		{
			state = 13;
			return;
		}
		if( timer == 0 )// 先等待一拍再出牌
		{
			state = 16;
			return;
		}
		else
		{
			timer = 0;
		}
		// The first discard after isTurn throws a random ready tile and switches to
		// isChangeingHandTiles. From then on discard() runs without discardTile being set here.
		if( !isChangeingHandTiles && isTurn )
		{
			discardTile = readyTiles[ResourceLoader.randomInt(readyCount)];
			discard();
			state = -1;
			isChangeingHandTiles = true;
			return;
		}
		if( isChangeingHandTiles )
		{
			discard();
			state = -1;
			return;
		}

		// handTiles holds counts by index 0 to 33: three suits of nine (0-8, 9-17, 18-26), then
		// honours 27 to 33. Single honours go first, highest index first.
		int i = 33; // 先打单张字牌
		while( true )
		{
			if( i > 26 )
			{
				if( handTiles[i] == 1 )
				{
					discardTile = i;
					discard();
					state = -1;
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
		while( true )
		{
			if( handTiles[i] == 1 )
			{
				if( ( i % 9 == 7 || i % 9 == 8 ) && ( handTiles[i - 1] == 0 && handTiles[i - 2] == 0 ) )
				{
					discardTile = i;
					discard();
					state = -1;
					return;
				}
				if( ( i % 9 == 0 || i % 9 == 1 ) && ( handTiles[i + 1] == 0 && handTiles[i + 2] == 0 ) )
				{
					discardTile = i;
					discard();
					state = -1;
					return;
				}
				if( ( i % 9 != 0 && i % 9 != 1 ) && ( ( handTiles[i - 1] == 0 && handTiles[i - 2] == 0 && i % 9 != 7 && i % 9 != 8 ) && ( handTiles[i + 1] == 0 && handTiles[i + 2] == 0 ) ) )
				{
					discardTile = i;
					discard();
					state = -1;
					return;
				}
			}
			i--;
			if( i < 0 )
			{
				break;
			}
		}
		// Next, beside a pair or more at an edge (suit positions 7, 8 or 0, 1), a single two steps
		// inward with a gap is thrown. Example: a pair at 8, a single at 6, none at 7, and 4 or 5
		// empty, so index 6 goes.
		i = 33;
		while( true )
		{
			if( handTiles[i] != 0 && handTiles[i] != 1 )
			{
				if( ( i % 9 == 7 || i % 9 == 8 ) && ( handTiles[i - 1] == 0 && handTiles[i - 2] == 1 && ( handTiles[i - 3] == 0 || handTiles[i - 4] == 0 ) ) )
				{
					discardTile = i - 2;
					discard();
					state = -1;
					return;
				}
				if( ( i % 9 == 7 || i % 9 == 8 ) && ( handTiles[i - 2] == 0 && handTiles[i - 1] == 1 && handTiles[i - 3] == 0 ) )
				{
					discardTile = i - 1;
					discard();
					state = -1;
					return;
				}
				if( ( i % 9 == 0 || i % 9 == 1 ) && ( handTiles[i + 1] == 0 && handTiles[i + 2] == 1 && ( handTiles[i + 3] == 0 || handTiles[i + 4] == 0 ) ) )
				{
					discardTile = i + 2;
					discard();
					state = -1;
					return;
				}
				if( ( i % 9 == 0 || i % 9 == 1 ) && ( handTiles[i + 2] == 0 && handTiles[i + 1] == 1 && handTiles[i + 3] == 0 ) )
				{
					discardTile = i + 1;
					discard();
					state = -1;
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
		while( true )
		{
			if( handTiles[i] != 0 )
			{
				discardTile = i;
				discard();
				state = -1;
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
	 * Weighted random choice among the allowed chow positions, using r = randomInt(100). All
	 * three: 25/50/25. 0 and 1: 30/70. 0 and 2: 50/50. 1 and 2: 70/30. A single allowed position
	 * is always chosen, and with none chowTileIndex keeps its value.
	 */
	public final void choseAction() 
	{
        if( chowTile[0] == 1 && chowTile[1] == 1 && chowTile[2] == 1 )
        {
            int iChowTile1 = ResourceLoader.randomInt(100);
            if(iChowTile1 < 25)
                chowTileIndex = 0;
            else
            if((iChowTile1 >= 25) && (iChowTile1 < 75))
                chowTileIndex = 1;
            else
            if(iChowTile1 >= 75)
                chowTileIndex = 2;
        } else
        if(chowTile[0] == 1 && chowTile[1] == 1)
        {
        	int iChowTile1 = ResourceLoader.randomInt(100);
            if(iChowTile1 < 30)
                chowTileIndex = 0;
            else
                chowTileIndex = 1;
        } else
        if(chowTile[0] == 1 && chowTile[2] == 1)
        {
        	int iChowTile1 = ResourceLoader.randomInt(100);
            if(iChowTile1 < 50)
                chowTileIndex = 0;
            else
                chowTileIndex = 2;
        } else
        if(chowTile[1] == 1 && chowTile[2] == 1)
        {
        	int iChowTile1 = ResourceLoader.randomInt(100);
            if(iChowTile1 < 70)
                chowTileIndex = 1;
            else
                chowTileIndex = 2;
        } else
        if(chowTile[0] == 1)
            chowTileIndex = 0;
        else
        if(chowTile[1] == 1)
            chowTileIndex = 1;
        else
        if(chowTile[2] == 1)
            chowTileIndex = 2;
    }
	
	/**
	 * For each listed attack type, the first step records the start frame and removes tiles. The
	 * state returns to 0 once more than 5 frames have passed. Any other type leaves the state at
	 * 13.
	 */
	private void waitAnimation()
	{
		switch( beAttackState )
		{
		case 18:
		{
			// 0 means not started. If ui.frameCount is 0 at the start, the first step runs again
			// on the next tick.
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 19:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 17:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 16:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 23:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 22:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 21:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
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
				// next draw while isChangeingHandTiles is set.
				isGangStateDown = true;
				firstDownCardType = beAttackState;
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 26:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				isGangStateDown = true;
				firstDownCardType = beAttackState;
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 25:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				firstDownCardType = beAttackState;
				isGangStateDown = true;
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 30:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 29:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 28:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 33:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 32:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 31:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 40:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 39:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 38:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 37:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 36:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		case 35:
		{
			if( attackStartFrame == 0 )
			{
				attackStartFrame = ui.frameCount;
				table.doRemoveTile(this);
			}
			else
			{
				if( ui.frameCount - attackStartFrame > 5 )
				{
					attackStartFrame = 0;
					state = 0;
					beAttackState = -1;
				}
			}
		}
			break;
		}
	}

	public final boolean tryAttack()// 攻击
	{
		// This is cleared on every call, so it is true only after a successful attack.
		isBeAttacked = false;
		// Attacks happen only while the room seat is AllPlayer[2] and its stateStart is not 2, 3,
		// 6 or 7. Those are the values set after chow, pong, kong and ready declaration.
		if( ( table.room.seat == MahjongTable.AllPlayer[2] ) && ( table.room.seat.stateStart != 2 ) && ( table.room.seat.stateStart != 3 ) && ( table.room.seat.stateStart != 6 ) && ( table.room.seat.stateStart != 7 ) )
		{
			if( ui.story.isActive() && ( MahjongSeat.daPairsType[ui.story.index] != -1 ) && ( this.nAttackTime != 0 ) )
			{
				int nRandomRate = ResourceLoader.randomInt(1000);

				// 100 * baseScore / 2 equals 50 * baseScore, so base 3 gives 150. Above it the
				// chance is 10 in 1000 per call, otherwise 40 in 1000. Each success uses up one of
				// nAttackTime.
				if( this.bmanHandScore > 100 * table.baseScore / 2 )
				{
					if( nRandomRate >= 0 && nRandomRate < 10 )
					{
						this.nAttackTime--;
						attackTypeGiven = 0;
						beAttackState = MahjongSeat.daPairsType[ui.story.index];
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
						beAttackState = MahjongSeat.daPairsType[ui.story.index];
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
