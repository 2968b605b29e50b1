/*
 * Paces horizontally around its load position and reacts to contact with the level object, using
 * frameNo (the current animation) as its state. In animation 0 it patrols and checks for contact.
 * knockOut switches it to animation 1, where it waits 200 ticks, then it plays animation 2 once
 * and goes back to looping animation 0. isKnockedOut always reports false.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;
import com.obvilio.util.ResourceUtil;

public final class PatrolEnemy extends Platform
{
	private int homeY;
	private int range;
	private int waitTimer;

	public PatrolEnemy( int type,ActorSprite sprite )
	{
		super( type, sprite );
		range = 32768;
	}

	public final void reset() { super.reset(); }
	public final boolean loadFromBytes( byte[] data )
	{
		super.loadFromBytes( data );
		
		// The optional byte 7 gives the range in pixels. Without it the range is 32768, which is
		// 32 pixels at the 10-bit scale.
		if (data.length > 7) { range = ResourceUtil.readInt( data, 7, 1 ) << 10; }
		else { range = 32768; }
		
		// homeY stores the load-time posX as the centre of the patrol.
		homeY = posX;
		return true;
	}

	protected final void onHitTile( int tx, int ty, int tile1 ) { speedY = 0; }
	
	public final void onTick()
	{
		GameLevel l = getLevel();

		switch ( frameNo ) 
		{
			case 0:
				patrol(); 
				if (l.touchesActor( this, 0 ) && !l.isKnockedOut() 
				&& !l.isBlinking())
				{
					// A contact while the level object is vertically still and outside state 4
					// hurts it, unless its type is 3. In every other case this enemy is knocked
					// out.
					if( l.speedY == 0 && l.prevStateBits != 4
					&& l.stateBits != 4)
					{
						if( l.type == 3 ) { knockOut(); return; }
						l.hurt();
					}
					else { knockOut(); return; }
				} 
				break;
			case 1:
				if( waitTimer > 0 ) { waitTimer--; }
				else { setAnimation( 2 ); loops = false; }
				break;
			case 2:
				if (animEnded) { setAnimation( 0 ); loops = true; }
				break;
		}
	}

	private void patrol()
	{
		int dx = homeY-posX;
		if (facingRight)
		{
			// The enemy keeps moving right while posX is below homeY + range, so with a range of
			// 32768 it turns around after 32 pixels.
			if (dx > -range) { speedX = 1024; deltaX = speedX; return; }
			speedX = -1024;
			facingRight = false;
			setAnimation( 0 );
		}
		else
		{
			if (dx < range) { speedX = -1024; deltaX = speedX; return; }
			speedX = 1024;
			facingRight = true;
			setAnimation( 0 );
		}
	}

	public final boolean knockOut()
	{
		setAnimation( 1 );
		waitTimer = 200;
		speedX = 0;
		deltaX = 0;
		loops = false;
		return false;
	}
	
	public final boolean isKnockedOut() { return false; }
}
