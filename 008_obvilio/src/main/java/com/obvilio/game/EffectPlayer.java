/*
 * Runs one battle effect described by a config array. start stores the config, the shared data, a
 * target and the actors, and runs a set-up chosen by config[4]; update advances the effect and
 * render draws it. Modes 1 and 2 step a point from config[6], config[7] toward config[8],
 * config[9], modes 3 to 6 move up to 20 particles in bullets, and mode 0 ends on the first update.
 * At the end, actors get sharedData through applyEffect. If config[2] is -1 the effect clears at
 * once; otherwise follow-ups go to slots and phase 1 makes the next render clear it.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.util.GameUiUtil;

import javax.microedition.lcdui.Graphics;

public class EffectPlayer
{

	private int phase;

	private int[ ] config;


	private int[ ] sharedData;

	private BattleUnit target;

	private BattleUnit actors[ ];

	private boolean active;
	
	
	private int slots[ ][ ]= new int[ 20 ][ 5 ];

	private boolean ondeck;

	// per particle: 0 alive, 1 delay, 2 x, 3 y, 4 target y, 5 vx, 6 ax, 7 vy, 8 ay, 9 frame
	private int bullets[ ][ ]= new int[ 20 ][ 10 ];

	private int count;

	private int lastIndex;

	private int curX;

	private int curY;

	private int stepX;

	private int stepY;

	private static final int BURST_PRECISION= 26624;

	private static final int BOLT_BALANCE= 28672;

	private static final int BOLT_INTERVAL= 19456;

	private static final int WAVE_BALANCE= 28672;

	private static final int RECTANGLE_PRECISION= 26624;

	private static final int RECTANGLE_BALANCE= 21504;

	private static final int BOMINATION_SPEED= 20480;

	private static final int BOMINATION_ACCELERATE= 6144;

	private int steps;

	private int stepIndex;

	public final boolean isActive( )
	{
		return active;
	}

	public final void update( )
	{

		if( !active )
		{
			return;
		}

		// In phase 1 a follow-up is queued and nothing moves until render resets.
		if( phase == 1 )
		{
			return;
		}

		switch( config[ 4 ] )
		{
		case 0:
			stopAll( );
			break;

		case 1:

		case 2:
			stepMotion( );
			break;

		case 3:

		case 4:

		case 5:

		case 6:
			updateParticles( );
			break;

		default:
			break;
		}
	}

	public final void render( Graphics g )
	{
		if( !active )
			return;

		if( phase == 1 )
		{
			reset( );
			return;
		}

		switch( config[ 4 ] )
		{
		case 0:
			drawIdle( g );
			break;

		case 1:

		case 2:
			drawHold( g );
			break;

		case 3:

		case 4:

		case 5:

		case 6:
			drawParticles( g );
			break;

		default:
			break;
		}
	}

	private final void notifyActors( )
	{
		for( int i= 0 , len= actors.length ; i < len ; i++ )
		{

			if( actors[ i ] != null )
			{
				actors[ i ].applyEffect( sharedData );
			}
		}
	}

	private final void reset( )
	{
		config= null;
		sharedData= null;
		target= null;
		actors= null;

		active= false;
	}

	public final void start( int[ ] config , int[ ] sharedData , BattleUnit target ,
								BattleUnit actors[ ] )
	{
		phase= 0;

		clearSlots( );

		this.config= config;
		this.sharedData= sharedData;
		this.target= target;
		this.actors= actors;
		active= true;

		// Caps the particle count at the 20 rows of bullets.
		config[ 5 ]= Math.min( config[ 5 ] , 20 );

		// A config[10] value of 1 shakes the battle screen; other values do nothing.
		applyFlags( this.config[ 10 ] );

		runMode( this.config[ 4 ] );
	}

	private final void applyFlags( int flags )
	{
		switch( flags )
		{
		case 1:
			triggerEvent( );
			break;
			
		default:
			break;
		}
	}

	private final void triggerEvent( )
	{
		GameCanvas.getBattleScreen( ).setShake( 16, 1 );
	}

	private final void runMode( int mode )
	{
		switch( mode )
		{
		case 0:
			idle( );
			break;

		case 1:
			startMotion( );
			break;

		case 2:
			initFromTarget( );
			break;

		case 3:
			spawnBurst( );
			break;

		case 4:
			spawnScattered( );
			break;

		case 5:
			spawnWave( );
			break;

		case 6:
			spawnRandom( );
			break;

		default:
			break;
		}
	}

	private final void clearSlots( )
	{
		ondeck= false;

		for( int i= 0 , len= slots.length ; i < len ; i++ )
		{
			slots[ i ][ 0 ]= -1;
		}
	}

	/**
	 * Returns the first slot whose entry 0 is -1, or null when all 20 are taken.
	 */
	private final int[ ] allocSlot( )
	{
		for( int i= 0 , len= slots.length ; i < len ; i++ )
		{
			if( slots[ i ][ 0 ] == -1 )
			{
				markFree( );
				return slots[ i ];
			}
		}

		return null;
	}

	private final void markFree( )
	{
		ondeck= false;
	}

	private final void stopAll( )
	{
		notifyActors( );
		reset( );
	}

	private final void drawIdle( Graphics g )
	{
	}

	private final void idle( )
	{
	}

	private final void startMotion( )
	{
		computeMotion( );
	}

	private final void initFromTarget( )
	{
		config[ 6 ]= target.getWorldX( );
		config[ 7 ]= target.getWorldY( );
		config[ 8 ]= actors[ 0 ].getWorldX( );
		config[ 9 ]= actors[ 0 ].getWorldY( );

		computeMotion( );
	}

	private final void computeMotion( )
	{
		stepIndex= 0;

		int iX= config[ 8 ] - config[ 6 ];
		int iY= config[ 9 ] - config[ 7 ];

		// One step per 20480 units, that is 20 pixels. A dx of 100 pixels (102400) and dy 0 give 5
		// steps of 20480 each; integer division drops any remainder.
		steps= Math.max( Math.abs( iX ) , Math.abs( iY ) ) / BOMINATION_SPEED;

		curX= config[ 6 ];
		curY= config[ 7 ];

		if( steps == 0 )
		{
			stepX= 0;
			stepY= 0;
		}
		else
		{
			stepX= iX / steps;
			stepY= iY / steps;
		}
	}

	private final void stepMotion( )
	{
		curX+= stepX;
		curY+= stepY;

		// The point moves steps + 1 times before finishing, and steps 0 finishes on the first
		// update.
		if( --steps >= 0 )
			return;

		notifyActors( );

		spawnChild( );
	}

	private final void drawHold( Graphics g )
	{
	}

	private final void spawnChild( )
	{
		if( config[ 2 ] == -1 )
		{
			reset( );
			return;
		}

		phase= 1;

		int[ ] data= allocSlot( );

		data[ 0 ]= config[ 2 ];
		data[ 1 ]= config[ 3 ];
		data[ 2 ]= 0;
		// Slot entries hold config[2], config[3], 0, then the end point's x and y in pixels.
		data[ 3 ]= config[ 8 ] >> 10;
		data[ 4 ]= config[ 9 ] >> 10;
	}

	private final void spawnBurst( )
	{
		count= 0;

		int delay= 0;

		for( int i= 0 ; i < config[ 5 ] ; i++ )
		{

			bullets[ i ][ 0 ]= 1;
			bullets[ i ][ 1 ]= delay;
			bullets[ i ][ 2 ]= actors[ 0 ].getWorldX( );
			// Particles start 16 pixels above zero (-1 << 14) and fall at 20 pixels per update.
			// They gain 6 pixels of speed each update, added before each move, and stop at the
			// actor's y. Each starts 3 updates after the previous one.
			bullets[ i ][ 3 ]= -1 << 14;
			bullets[ i ][ 4 ]= actors[ 0 ].getWorldY( );
			bullets[ i ][ 5 ]= 0;
			bullets[ i ][ 6 ]= 0;
			bullets[ i ][ 7 ]= BOMINATION_SPEED;
			bullets[ i ][ 8 ]= BOMINATION_ACCELERATE;

			count++ ;
			delay+= 3;
		}

		lastIndex= count - 1;
	}

	private final void spawnScattered( )
	{
		count= 0;

		int delay= 0;

		for( int i= 0 ; i < config[ 5 ] ; i++ )
		{

			// Each target is offset from config[8], config[9] by GameUiUtil.randomSignedBelow with
			// separate x and y bounds. Particles fall as in spawnBurst but with a 2-update
			// stagger.
			int randomX= GameUiUtil.randomSignedBelow( BURST_PRECISION );
			int randomY= GameUiUtil.randomSignedBelow( RECTANGLE_BALANCE );

			bullets[ i ][ 0 ]= 1;

			bullets[ i ][ 1 ]= delay;

			bullets[ i ][ 2 ]= config[ 8 ] + randomX;

			bullets[ i ][ 3 ]= -1 << 14;

			bullets[ i ][ 4 ]= config[ 9 ] + randomY;
			bullets[ i ][ 5 ]= 0;
			bullets[ i ][ 6 ]= 0;

			bullets[ i ][ 7 ]= BOMINATION_SPEED;
			bullets[ i ][ 8 ]= BOMINATION_ACCELERATE;

			count++ ;
			delay+= 2;
		}

		lastIndex= count - 1;
	}

	private final void spawnWave( )
	{

		count= 0;

		int delay= 0;

		int bulletX= actors[ 0 ].getWorldX( );
		int bulletY= actors[ 0 ].getWorldY( );

		int startX= bulletX;
		int startY= bulletY;

		// seconds is chosen so that, after that many moves of WAVE_BALANCE down and interval
		// sideways, the particle lands exactly on the actor: y 100 pixels (102400) gives 4 moves
		// from y -12288. Left of pixel 120 the interval is negative, so particles start to the
		// right and move left.
		int seconds= ( bulletY / WAVE_BALANCE ) + 1;

		startY-= seconds * WAVE_BALANCE;

		int interval= BOLT_INTERVAL;

		if( ( bulletX >> 10 ) < 120 )
			interval= -interval;

		startX-= interval * seconds;

		for( int i= 0 ; i < config[ 5 ] ; i++ )
		{

			bullets[ i ][ 0 ]= 1;

			bullets[ i ][ 1 ]= delay;

			bullets[ i ][ 2 ]= startX;

			bullets[ i ][ 3 ]= startY;

			bullets[ i ][ 4 ]= bulletY;
			bullets[ i ][ 5 ]= interval;
			bullets[ i ][ 6 ]= 0;

			bullets[ i ][ 7 ]= WAVE_BALANCE;
			bullets[ i ][ 8 ]= 0;

			count++ ;
			delay+= 3;
		}

		lastIndex= count - 1;
	}

	private final void spawnRandom( )
	{

		count= 0;

		int delay= 0;

		int positionX= config[ 8 ];
		int positionY= config[ 9 ];

		int interval= positionX >> 10;

		interval= interval < 120 ? -19456 : 19456;

		for( int i= 0 ; i < config[ 5 ] ; i++ )
		{

			int randomX= positionX + GameUiUtil.randomSignedBelow( RECTANGLE_PRECISION );
			int randomY= positionY + GameUiUtil.randomSignedBelow( RECTANGLE_BALANCE );

			// Same landing rule as spawnWave, applied to each random point.
			int seconds= ( randomY / BOLT_BALANCE ) + 1;

			bullets[ i ][ 0 ]= 1;

			bullets[ i ][ 1 ]= delay;

			bullets[ i ][ 2 ]= randomX - interval * seconds;

			bullets[ i ][ 3 ]= randomY - BOLT_BALANCE * seconds;

			bullets[ i ][ 4 ]= randomY;
			bullets[ i ][ 5 ]= interval;
			bullets[ i ][ 6 ]= 0;

			bullets[ i ][ 7 ]= BOLT_BALANCE;
			bullets[ i ][ 8 ]= 0;

			count++ ;
			delay+= 3;
		}

		lastIndex= count - 1;
	}

	private final void updateParticles( )
	{

		int[ ][ ] data= bullets;

		for( int i= 0 ; i < count ; i++ )
		{

			if( data[ i ][ 0 ] != 1 )
				continue;

			// A particle waits while its counter stays non-negative: delay 0 moves on the first
			// update, delay 3 on the fourth.
			if( -- data[ i ][ 1 ] >= 0 )
				continue;

			// Velocity takes the acceleration before the position moves.
			data[ i ][ 5 ]+= data[ i ][ 6 ];

			data[ i ][ 7 ]+= data[ i ][ 8 ];

			data[ i ][ 2 ]+= data[ i ][ 5 ];

			data[ i ][ 3 ]+= data[ i ][ 7 ];

			// A particle dies once its y reaches the target y in entry 4; its follow-up slot uses
			// its x and that target y.
			if( data[ i ][ 3 ] < data[ i ][ 4 ] )
				continue;

			data[ i ][ 0 ]= 0;

			if( config[ 2 ] == -1 )
				continue;

			int[ ] slot= allocSlot( );

			slot[ 0 ]= config[ 2 ];
			slot[ 1 ]= config[ 3 ];
			slot[ 2 ]= 0;
			slot[ 3 ]= data[ i ][ 2 ] >> 10;
			slot[ 4 ]= data[ i ][ 4 ] >> 10;
		}

		// When the last-spawned particle dies, actors are notified once and lastIndex becomes -1.
		// The effect finishes on a later update that still sees that particle dead.
		if( lastIndex != -1 )
		{
			if( data[ lastIndex ][ 0 ] == 0 )
			{
				lastIndex= -1;
				notifyActors( );
			}
		}
		else if( data[ count - 1 ][ 0 ] == 0 )
		{
			finishEffect( );
		}
	}

	private final void finishEffect( )
	{
		if( config[ 2 ] == -1 )
			reset( );
		else
			phase= 1;
	}

	private final void drawParticles( Graphics g )
	{
		int[ ][ ] data= bullets;

		for( int i= 0 ; i < count ; i++ )
		{
			// Alive particles still waiting out their delay are drawn at their start point;
			// coordinates drop their 10 fraction bits here.
			if( data[ i ][ 0 ] == 1 )
			{
				Animation.getAnimation( config[ 0 ] ).drawParts( g , data[ i ][ 2 ] >> 10 ,
						data[ i ][ 3 ] >> 10 , config[ 1 ] , data[ i ][ 9 ] , 0 );
			}
		}
	}
}
