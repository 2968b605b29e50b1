/*
 * An invisible, motionless actor, since update and draw do nothing, with a box two tiles wide and
 * two tiles tall centred on its position. It is bound to a Shooter found by the id in byte 7. Each
 * tick it resolves that Shooter, retrying the lookup if it was null at load, then passes itself to
 * stage.visitObjects. For one touching actor, adjustOther decides whether to attach it to the
 * Shooter's sprite or detach it at this actor's posY. The decision depends on the Shooter's kind
 * (4 or 5), which side the Shooter and the actor are on, and the actor's horizontal direction.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;
import com.obvilio.util.ResourceUtil;
import javax.microedition.lcdui.Graphics;

public final class SlidingPlatform extends Actor
{
	Shooter shooter;
	private int groupId; //绑定ID
	
	public SlidingPlatform( int type,ActorSprite sprite )
	{
		super( type, sprite );
		this.type = type;
		attached = false;
	}

	public final void reset() {}
	
	public final boolean loadFromBytes( byte[] data )
	{
		super.loadFromBytes( data );
		posX = ResourceUtil.readInt( data, 1, 2 ) << 10;
		posY = ResourceUtil.readInt( data, 3, 2 ) << 10;
		group = data[6];
		
		boxLeft   = -tileMap.tileW;
		boxRight  = tileMap.tileW;
		boxTop    = -tileMap.tileH;
		boxBottom = tileMap.tileH;
		
		groupId = ResourceUtil.readInt( data, 7, 1 );
		// The Shooter can be null at load time, in which case onTick looks it up again and skips
		// each tick until it is found.
		shooter = (Shooter)stage.getObjectAt( groupId );
		
		return true;
	}
	
	public final void update() {}
	
	public final void onTick() 
	{
		if (shooter == null)
		{
			shooter = (Shooter)stage.getObjectAt( groupId );
			if(shooter == null )
			{
				System.out.println( "ERROR at Sliper::ai()" );
				return; 
			}
		}
		
		stage.visitObjects( this );
	}
	
	public final void adjustOther( Actor actor )
	{
		if( actor == null ) { return; }
		// Actors of type 26 and 70 are never moved by this actor.
		switch( actor.type )
		{
			case 26:
			case 70:
				return; 
		}
	
		if( !actor.touchesActor( this, 0 ) ) { return; }

		// For kind 4 with the Shooter to the left, actors that are moving right or still and are
		// to the right of this point get detached, and left-moving actors not on a platform are
		// landed. With the Shooter at or to the right, still or left-moving actors not on a
		// platform stick to the surface, and right-moving attached actors are pushed back.
		if (shooter.kind == 4)
		{	
			if (shooter.posX < posX)
			{
				if (actor.speedX >= 0)
				{
					if (actor.posX > posX) // 在右
					{
						// Types 0 to 3 are detached only while their stateBits is 1, 2 or 5, and
						// every other type is detached in any state. landOn and stickToSurface use
						// the same rule.
						if ((actor.type == 0) || (actor.type == 1) 
						|| (actor.type == 2) || (actor.type == 3)) 
						{
							if ((actor.stateBits == 1) 
							|| (actor.stateBits == 2) || (actor.stateBits == 5))
							{
								actor.posY = posY;
								actor.platform = null;
							}
						}
						else
						{
							actor.posY = posY;
							actor.platform = null;
						}
					}
				}
				else if (actor.platform == null)
				{
					landOn( actor );
				}
			}
			else if (actor.speedX <= 0)
			{
				if (actor.platform == null)
				{
					stickToSurface( actor );
				}
			}
			else if (actor.platform != null)
			{
				pushBack( actor );
			}
		}
		else if (shooter.kind == 5)
		{
			// Kind 5 acts only when the Shooter is at or to the right of this actor.
			if (shooter.posX < posX) { return; }
			if (actor.speedX > 0) 
			{
				landOn( actor );
			}
			else if (actor.posX < posX)
			{
				if ((actor.type == 0) || (actor.type == 1)
				|| (actor.type == 2) || (actor.type == 3))
				{
					if ((actor.stateBits == 1) 
					|| (actor.stateBits == 2) 
					|| (actor.stateBits == 5))
					{
						actor.posY = posY;
						actor.platform = null;
					}
				}
				else
				{
					actor.platform = null;
					actor.posY = posY;
				}
			}
		}
	}
	
	private void pushBack( Actor actor )
	{
		if( posX >= actor.posX)
		{  
			// This list leaves out type 2, so a type-2 actor falls into the else branch and is
			// detached in any state.
			if ((actor.type == 0) || (actor.type == 1) 
			|| (actor.type == 3)) 
			{
				if ((actor.stateBits == 1) 
				|| (actor.stateBits == 2)
				|| (actor.stateBits == 5))
				{
					actor.posY = posY;
					actor.platform = null;
				}
			}
			else
			{
				actor.platform = null;
				actor.posY = posY;
			}
		}
	}
	
	private void landOn( Actor actor )
	{
		int actorX = actor.posX>>10;
		int actorY = actor.posY>>10;
		// Landing requires the Shooter to report a hit at the actor's pixel position. posY then
		// becomes the sprite's y at that x, and platformIndex records the sprite's parameter
		// there.
		if( shooter.isHit( actorX, actorY ) )
		{
			if ((actor.type == 0) || (actor.type == 1) 
			|| (actor.type == 2) || (actor.type == 3)) 
			{
				if ((actor.stateBits == 1) 
				|| (actor.stateBits == 2)
				|| (actor.stateBits == 5))
				{
					
					actor.posY = shooter.sprite.yAt(actorX)<<10;
					actor.platform = shooter.sprite;
					actor.platformIndex = shooter.sprite.parameterAt(actor.posX>>10);
				}
			} 
			else
			{
				actor.posY = shooter.sprite.yAt(actorX)<<10;
				actor.platform = shooter.sprite;
				actor.platformIndex = shooter.sprite.parameterAt(actor.posX>>10);
			}
		}
	}
	
	private void stickToSurface( Actor actor )
	{
		int actorX = actor.posX>>10;
		// Unlike landOn, there is no hit test here; the actor only needs to be to the right of
		// this point.
		if ( actor.posX > posX ) 
		{
			if ((actor.type == 0) || (actor.type == 1) 
			|| (actor.type == 2) || (actor.type == 3)) 
			{
				if ((actor.stateBits == 1) 
				|| (actor.stateBits == 2)
				|| (actor.stateBits == 5))
				{
					actor.posY = shooter.sprite.yAt(actorX)<<10;
					actor.platform = shooter.sprite;
					actor.platformIndex = shooter.sprite.parameterAt(actor.posX>>10);
				}
			}
			else
			{
				actor.posY = shooter.sprite.yAt(actorX)<<10;
				actor.platform = shooter.sprite;
				actor.platformIndex = shooter.sprite.parameterAt(actor.posX>>10);
			}
		}
	}
	
	public final void draw( Graphics g, int x, int y ) {}
}
