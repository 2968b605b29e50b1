/*
 * Models a walker that moves at a fixed horizontal speed in state 0 and, each tick, tests contact
 * with the stage's focus object, which it treats as a GameLevel. The outcome depends on that
 * object's stateBits: a moving state-5 object knocks this actor out, a state-4 object flattens it
 * (state 2) or kicks it away, and any other case goes through collide. States 2 and 3 are
 * terminal: each counts frames down and then unregisters. The tile handlers search a HitList in a
 * fixed type order, so the first type found wins.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;
import com.obvilio.util.ResourceUtil;

public final class Hero extends Actor
{
	int limit;
	int frames;

	public Hero( int type,ActorSprite sprite2 )
	{
		super( type, sprite2 );
		frames = 0;
	}
	
	public final void reset()
	{
		super.reset();
		enterState( 0 );
		frames = 0;
	}
	
	public final boolean loadFromBytes( byte[] data )
	{
		super.loadFromBytes( data );
		// The value is kept in fixed point with 10 fractional bits, the same scale as posX, which
		// other code shifts right by 10 to get pixels.
		limit = ResourceUtil.readInt( data, 1, 2 )<<10;
		
		// The high bit of byte 5 can only clear facingRight after the parent loader has run; it
		// never sets it.
		if ((data[5] & 0x80) != 0) { facingRight = false; }
		
		enterState( 0 );
		frames = 0;
		return true;
	}

	public final void onTick()
	{
		switch (stateBits)
		{
			case 0:
				// 2048 is two pixels at the 10-bit scale, and its sign is the opposite of
				// facingRight.
				if (facingRight) { speedX = -2048; }
				else { speedX = 2048; }

				interact();
				turnToward( 0 );
				break;

			case 1:
				turnToward( 0 );
				break;

			case 2:
				// State 2 checks before it decrements, so an actor entered with 10 frames
				// unregisters on its 11th tick.
				if (frames <= 0) { unregister(); }
				frames--;
				break;

			case 3:
				// State 3 decrements first, so an actor entered with 8 frames unregisters on its
				// 8th tick.
				frames--;
				if (frames > 0) {}
				else { unregister(); }
				break;
		}
	}

	protected final boolean collide( Actor actor )
	{
		GameLevel l = (GameLevel)actor;
		
		// Only stateBits 3 on the other object knocks this actor out. State 5 scores 200 and
		// removes this actor, and any other state hurts the object once its hitCooldown has run
		// out. Every branch returns false.
		if (l.stateBits != 3)
		{
			if (l.stateBits == 5)
			{
				l.addPoints( 200, posX>>10, posY>>10 );
				unregister();
			}
			else
			{
				if (l.hitCooldown <= 0) 
				{
					l.hurt();
				}
			}
		}
		else { knockOut(); }
		
		return false;
	}

	protected final boolean knockOut()
	{
		// A second knockout is refused while the actor is in either terminal state, so repeated
		// calls do not restart the upward launch set up in enterState(3).
		if( stateBits == 3 || stateBits == 2 )
		{
			return false;
		}
		else
		{
			enterState( 3 );
			releasePlatform();
			return true;
		}
	}

	protected final void onLand()
	{
		// The actor goes back to standing only on the tick it first touches the ground, and a
		// falling knocked-out actor stays in state 3.
		if( prevOnGround || stateBits == 3  ) { return; }
		enterState( 0 );
	}

	protected final void onRightHit( int tx, int ty, int tile1 )
	{
		facingRight = true;
		setAnimation( frameNo );
	}
	
	protected final boolean handleRightHit( HitList list )
	{
		// The order matters because the first type found in the list decides, and every match
		// turns the actor to face right.
		if (tryHit( list, 1 )) { return true; }
		if (tryHit( list, 40 )) { return true; }
		if (tryHit( list, 5 )) { return true; }
		if (tryHit( list, 6 )) { return true; }
		if (tryHit( list, 4 )) { return true; }
		if (tryHit( list, 8 )) { return true; }
		if (tryHit( list, 9 )) { return true; }
		if (tryHit( list, 50 )) { return true; }
		return false;
	}
	
	private boolean tryHit( HitList list, int tileType )
	{
		int idx = list.indexOfType( tileType );
		if (idx >= 0)
		{
			facingRight = true;
			setAnimation( frameNo );
			return true;
		}
		return false;		
	}

	protected final boolean handleLanding( HitList list )
	{
		int idx;
		int mapWidth  = tileMap.tileW;
		
		// 横向重叠时，贴到该格子的上沿
		if( (idx = list.indexOfType( 1 ))>=0 )
		{
			int x = list.getX(idx);
			
			// Horizontal overlap in pixels: the tile span x..x+tileW must meet the box span
			// posX+boxLeft..posX+boxRight.
			if( x <= (posX>>10) + boxRight && x+mapWidth >= (posX>>10) + boxLeft )
			{
				int y = list.getY(idx);
				// Addition binds tighter than the shift, so this is ((y+1)<<10) minus the box
				// bottom. For example, y=100, posY=95<<10 and boxBottom=4 give 2048, a two-pixel
				// drop onto the tile. A negative value means the box is already past that line, so
				// landing is refused.
				int dy = (y + 1<<10)-(posY + (boxBottom<<10));
				if (dy <0) { onGround = false; return false;}
				speedY = 0;
				deltaY = dy;
				onGround = true;
				return true;
			}
		}
		
		if( (idx = list.indexOfType( 9 ))>=0 )
		{
			int x = list.getX( idx );
			int y = list.getY( idx ); 
			
			if( x <= (posX>>10) + boxRight && x+mapWidth >= (posX>>10) + boxLeft )
			{
				int dy = (y + 1<<10)-(posY + (boxBottom<<10));
				if (dy <0) { onGround = false; return false;}
				speedY = 0;
				deltaY = dy;
				onGround = true;
				return true;
			}
		}
		
		// 与该格子横向重叠时不着地
		if( (idx = list.indexOfType( 40 ))>=0 )
		{
			int x = list.getX(idx);
			
			// Any type-40 hit that overlaps horizontally cancels landing outright, even when later
			// types are also present.
			if( x <= (posX>>10) + boxRight && x+mapWidth >= (posX>>10) + boxLeft )
			{
				onGround = false;
				return false;
			}
		}
		
		// Types 5, 6 and 50 stop vertical speed and snap the actor down, but they never set
		// onGround and the method still returns false. A negative gap is clamped to zero, so the
		// actor is never pulled upward. When several of these types match, each one overwrites
		// deltaY and the last in the list wins.
		for (int i=0; i<list.count; i++)
		{
			switch (list.getType( i ))
			{
				case 5:
				case 6:
				case 50:
					int y = list.getY( i );
					speedY = 0;
					deltaY = (y + 1<<10)-(posY + (boxBottom<<10));
					if( deltaY < 0 ) { deltaY = 0; }
					break;
			}
		}
		
		return false;
	}

	protected final boolean handleLeftHit( HitList list )
	{
		// The type order is the same as in handleRightHit, but each match also zeroes speedX and
		// clamps deltaX through clampRange, then turns the actor to face left.
		if (tryAttack( list, 1 )) { return true; }
		if (tryAttack( list, 40 )) { return true; }
		if (tryAttack( list, 5 )) { return true; }
		if (tryAttack( list, 6 )) { return true; }
		if (tryAttack( list, 4 )) { return true; }
		if (tryAttack( list, 8 )) { return true; }
		if (tryAttack( list, 9 )) { return true; }
		if (tryAttack( list, 50 )) { return true; }
		return false;
	}
	
	private boolean tryAttack( HitList list, int tileType )
	{
		if (clampRange( tileType, list ))
		{
			facingRight = false;
			setAnimation( frameNo );
			return true;
		}
		return false;
	}
	
	private boolean clampRange( int type, HitList list )
	{
		int idx;
		if ((idx = list.indexOfType( type ))>=0)
		{
			int x = list.getX(idx);
			speedX = 0;
			// This is the gap from the box's left edge to the tile's right edge, clamped to zero
			// or below. For example, x=50, tileW=16, posX=70<<10 and boxLeft=-8 give
			// (66<<10)-(62<<10)=4096, which clamps to 0.
			deltaX = (x + tileMap.tileW<<10)
			-(posX + (boxLeft<<10));
			if (deltaX > 0) { deltaX = 0; }
			return true;
		}
		return false;
	}
	
	protected final void onHitTile( int tx, int ty, int tile1 )
	{
		speedY = 0;
	}
	
	public final void enterState( int state )
	{
		stateBits = state;
		// States 0 and 1 use the animation with the same number, and state 2 also starts a
		// 10-frame countdown. State 3 reuses animation 1, sets speedY to -10240 (ten pixels at
		// this scale), turns on gravity and starts an 8-frame countdown.
		switch( stateBits )
		{
			case 0:// 站立
			case 1:// 普通移动
				setAnimation( state );
				break;

			case 2:
				setAnimation( state );
				frames = 10;
				break;

			case 3:
				setAnimation( 1 );
				speedY = -10240;
				frames = 8;
				accelY = Actor.GRAVITY;
				break;
		}
	}
	
	protected final void interact()
	{
		GameLevel level = (GameLevel)stage.getFocus();
		if (!touchesActor( level, 0 )) { return; }
		
		// A state-5 object with nonzero deltaX knocks this actor out and scores 200 at the box's
		// top-left corner, unless this actor is already flattened.
		if (level.stateBits == 5 && level.deltaX != 0 && stateBits != 2)
		{
			knockOut();
			((GameLevel)stage.getFocus()).addPoints( 200, (posX>>10)+boxLeft, (posY>>10)+boxTop );
		}
		else if (level.stateBits == 4 && (level.prevPosY < posY || level.posY < posY || level.speedY>0))
		{
			// This branch is reached for a state-4 object whose previous or current posY is less
			// than this actor's, or whose speedY is positive. A standing actor is flattened,
			// scores 200 and bounces the object with jumpVelocity. A moving actor is kicked to the
			// side away from the object at 10240, and a flattened one ignores the contact.
			switch (stateBits)
			{
				case 0:
					enterState( 2 );
					speedX = 0;
					((GameLevel)stage.getFocus()).addPoints( 200, (posX>>10)+boxLeft, (posY>>10)+boxTop );

					level.speedY = GameLevel.jumpVelocity;
					level.applyGravity();
					break;

				case 1:
					if( (posX>>10) < (level.posX>>10) ) { speedX = -10240; }
					else { speedX = 10240; }
					break;

				case 2:
					return;
			}
		}
		else { collide( level ); }
	}
	
	protected final boolean isKnockedOut() 
	{
		if (stateBits == 3 || stateBits == 2) 
		{
			return true;
		}
		else { return false; }
	}
}
