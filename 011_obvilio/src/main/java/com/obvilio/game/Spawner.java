/*
 * Acts as a Coin variant worth 1000 points, armed after every reset or load. Collecting it adds 30
 * coins and grants a life at 100, keeping the remainder: for example, 90+30=120 gives a life and
 * leaves 20.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

public final class Spawner extends Coin
{
	public Spawner(int type,ActorSprite sprite )
	{
		super( type, sprite );
	}

	public final void reset()
	{
		super.reset();
		
		points = 1000;
		armed = true;
	}

	public final boolean loadFromBytes( byte[] data )
	{
		super.loadFromBytes( data );
		
		points = 1000;
		armed = true;
		
		return true;
	}
	
	public final void collect()
	{
		GameLevel l = (GameLevel)stage.getFocus();
		GameLevel.savedTimer++;
		GameLevel.coins += 30;

		if( GameLevel.coins >= 100 )
		{
			l.addLife( posX>>10, posY>>10 );   
			GameLevel.coins -= 100;
		}

		unregister();
	}
}
