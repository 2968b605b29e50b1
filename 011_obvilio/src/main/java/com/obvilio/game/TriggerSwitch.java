/*
 * Plays its start-up animation, then rests in animation 1. When triggered and touched, it moves
 * the object that findObject returns for type 63 onto its own position, arming it if the level
 * object lacks control. Any touch from a level object that is not knocked out removes the switch:
 * types 0 and 1 switch to 2, and other types either pick it up or score 1000.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

public final class TriggerSwitch extends Actor
{
	boolean triggered;

	public TriggerSwitch( int type,ActorSprite sprite )
	{
		super( type, sprite );
	}

	public final void reset()
	{
		super.reset();
		
		setAnimation( 1 );
		triggered = false;
	}

	public final void trigger() { triggered = true; }

	public final void onTick()
	{
		switch (stateBits)
		{
		// 启动动画
		case 0:
			if (animEnded)
			{
				setAnimation( 1 );
				stateBits = 1;
			}
			break;
		}

		GameLevel l = (GameLevel)stage.getFocus();
		if (triggered && l.touchesActor( this, 0 )) // 被触发且碰撞
		{
			unregister();
			Actor actor;
			if ((actor = stage.findObject( 63, -1 )) != null)
			{
				actor.posX = posX;
				actor.posY = posY;
				actor.prevPosY = posY;
				actor.setAnimation( 1 );

				if( !l.hasControl() )
				{
					((FollowSprite)actor).arm();
				}
			}
		}

		if( !l.isKnockedOut() && l.touchesActor( this, 0 ))
		{
			if ((l.type == 0) || (l.type == 1))
			{
				l.switchTo( 2 );   
			}
			else if( l.tryPickup( type) )
			{
				unregister();
			}
			else
			{
				l.addPoints( 1000, posX>>10, posY>>10 );
			}
			unregister();
		}
	}

	protected final void onHitTile( int tx, int ty, int tile1 ) { speedX = 0; }
}
