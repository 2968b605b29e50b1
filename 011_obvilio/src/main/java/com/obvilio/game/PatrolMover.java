/*
 * Moves in alternating timed phases after a first 30-tick phase: 4 ticks at dropSpeed, then 10
 * ticks at riseSpeed, with both speeds defaulting to -2048. In state 0, contact with the focus
 * object knocks this mover out when the object's type is 3, and otherwise hurts the object.
 * knockOut switches to state 1, where gravity applies until the mover passes the map's bottom
 * limit. The mover also removes itself once it has travelled 240 pixels and is off screen.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

public class PatrolMover extends Actor
{
	protected int dropSpeed;
	protected int riseSpeed;
	protected int walkState;
	protected int hitState;
	int		phaseTimer;
	boolean descending;
	int distance;

	public PatrolMover( int type,ActorSprite sprite )
	{
		super( type, sprite );
		dropSpeed = -2048;
		riseSpeed = -2048;
		walkState = 1;
		hitState = 2;
	}
	
	public final void reset() 
	{ 
		super.reset(); 
	}

	public boolean loadFromBytes( byte[] data )
	{
		boolean rst = super.loadFromBytes( data );
		
		speedX = riseSpeed;
		
		phaseTimer = 30;
		descending = false;
		
		stateBits = 0;
		distance = 0;
		facingRight = false;
		
		return rst;
	}
	
	public final void update()
	{
		applyMotion();
		if( stateBits == 1 )
		{
			// In state 1 the horizontal step is replaced by a vertical one, so the default
			// dropSpeed of -2048 adds 2048 to posY.
			posY -=dropSpeed;
			distance += Math.abs( speedX );
		}
		else
		{
			posX +=speedX;
			distance += Math.abs( speedX );
		}
	
	} 
	
	public final void onTick()
	{
		if (phaseTimer > 0) { phaseTimer--; }

		if( phaseTimer <= 0 ) //上轮结束
		{
			if (descending)
			{
				descending = false;
				speedX = riseSpeed;
				phaseTimer = 10;
			}
			else
			{
				phaseTimer = 4;
				descending = true;
				speedX = dropSpeed;
			}
		}

		switch (stateBits)
		{
			case 0:
				GameLevel l = (GameLevel)stage.getFocus();
				if( l.touchesActor( this, 0 ) )
				{
					if( l.type == 3 ) { knockOut(); }
					else if( (!l.isKnockedOut()) && (!l.isBlinking())) { l.hurt(); }
				}
				
				// phaseTimer can equal 15 only during the first countdown from 30, because later
				// phases restart at 4 or 10.
				if( phaseTimer == 15 ) { setAnimation( walkState ); }
				
				if ((frameNo == walkState) && animEnded) 
				{
					setAnimation( 0 );
				}
				break;

			case 1:
				fallStep();
				break;

			default: stateBits = 0; break;
		}
		
		// 240<<10 is 245760 fixed-point units, which is 240 pixels of accumulated travel.
		if( distance >= 240 << 10 && onScreen == false ) //移除超出视线外的单位
		{
			unregister();
		}
	}
	
	/** 死亡状态下的下落 */	
	protected final void fallStep()
	{
		if ((frameNo == walkState) && animEnded)
		{
			setAnimation( hitState );
		}
			
		// The removal threshold is the map's pixel height minus boxTop, converted to fixed point.
		if( posY >= ((tileMap.getPixelH()-boxTop)<<10) )
		{
			unregister();
		}
	}
	
	public final boolean isKnockedOut() 
	{
		if( stateBits == 1 ) { return true; }
		else { return false; }
	}
	
	public boolean knockOut()
	{  
		stateBits = 1;
		setAnimation( walkState );
		speedX = 0;
		accelY = Actor.GRAVITY;
		return true;
	}
}
