/*
 * Holds one level entry read by load: a type, a position and a delay. The delay's sign picks
 * between five parameter bytes with up to three threshold tests, and four bounds shifted by the
 * position. An id, optional six extra bytes and a list of Condition children follow. getCommands
 * returns the actions of the child chosen by refreshSelection, which recomputes only after
 * markDirty.
 */
package com.obvilio.game;

import com.obvilio.script.ScriptReader;
import com.obvilio.util.ResourceUtil;

import java.io.InputStream;

public class LevelData
{
	private boolean active;

	private int type;

	private int posX, posY;

	private int delay;

	private boolean enabled[ ];
	private byte thresholds[ ];

	private byte params[ ];

	private short bounds[ ];

	private int dataId;

	private byte extraData[ ];

	private Condition children[ ];

	private Condition selected;
	private boolean dirty;

	public final boolean isActive( )
	{
		return active;
	}

	public final void deactivate( )
	{
		active= false;
	}

	public final void activate( )
	{
		active= true;
	}

	/**
	 * All enabled tests must hold, each comparing extras[0] with thresholds[i] by comparison type
	 * i. With thresholds 2 and 5 enabled at 0 and 2, a value of 3 passes since 3 > 2 and 3 < 5. If
	 * no test is enabled, the result is true.
	 */
	public final boolean checkConditions( )
	{
		int[ ] extras= GameProgress.getInstance( ).getExtras( );

		for( int i= 0 ; i < 3 ; i++ )
		{
			if( enabled[ i ] )
			{
				if( !compare( extras[ 0 ] , thresholds[ i ] , i ) )
					return false;

			}
		}
		return true;
	}

	// compareType 0: greater, 1: equal, 2: less
	private final boolean compare( int one , int two , int compareType )
	{
		switch( compareType )
		{
		case 0:
			return one > two;
		case 1:
			return one == two;
		case 2:
			return one < two;
		}

		return false;
	}

	public final short[ ] getBounds( )
	{
		return bounds;
	}

	/**
	 * Bounds 0 and 1 move by posX, and 2 and 3 by posY. For example, {10, 50, 0, 20} with
	 * posX 5 gives {15, 55, 0, 20}.
	 */
	private final void applySpeed( )
	{
		bounds[ 0 ]+= posX;
		bounds[ 1 ]+= posX;

		bounds[ 2 ]+= posY;
		bounds[ 3 ]+= posY;
	}

	public final int getDataId( )
	{
		return dataId;
	}

	public final byte[ ] getExtraData( )
	{
		return extraData;
	}

	public final void markDirty( )
	{
		dirty= true;
	}

	private final void refreshSelection( )
	{
		if( !dirty )
			return;

		dirty= false;
		selected= null;

		// Only a strictly higher mode replaces the choice, so among passing children with modes 2,
		// 5, 5 the first 5 wins. If none passes, selected stays null.
		byte priority= -1;

		for( int i= 0 , len= children.length ; i < len ; i++ )
		{

			if( children[ i ].getMode( ) > priority )
			{

				if( children[ i ].checkAll( ) )
				{
					priority= children[ i ].getMode( );
					selected= children[ i ];
				}
			}
		}
	}

	public Condition[ ] getChildren( )
	{
		// An empty array is returned as null.
		if( children != null && children.length != 0 )
			return children;

		return null;
	}

	public final ScriptReader[ ] getCommands( )
	{
		refreshSelection( );

		return selected == null ? null : selected.getActions( );
	}

	public final int getType( )
	{
		return type;
	}

	public final int getPosX( )
	{
		return posX;
	}

	public final int getPosY( )
	{
		return posY;
	}

	public final int getParam0( )
	{
		return params[ 0 ];
	}

	public final boolean isFlippedX( )
	{
		return params[ 3 ] == 1;
	}

	public final boolean isFlippedY( )
	{
		return params[ 4 ] == 1;
	}

	public final int getDelay( )
	{
		return delay;
	}

	public final static LevelData load( InputStream stream )
	{
		try
		{
			LevelData data= new LevelData( );

			data.type= ResourceUtil.readInt( stream );

			data.posX= ResourceUtil.readShort( stream );
			data.posY= ResourceUtil.readShort( stream );

			data.delay= ResourceUtil.readShort( stream );

			// A non-negative delay means params and tests follow; a negative one means four bounds
			// follow instead.
			if( data.delay >= 0 )
			{
				data.params= new byte[ 5 ];

				ResourceUtil.readFully( stream , data.params , 0 , 5 );

				data.enabled= new boolean[ 3 ];
				data.thresholds= new byte[ 3 ];

				for( int i= 0 ; i < 3 ; i++ )
				{
					data.enabled[ i ]= ResourceUtil.readBoolean( stream );

					if( data.enabled[ i ] )
						data.thresholds[ i ]= ResourceUtil.readByte( stream );
				}
			}
			else
			{
				data.bounds= new short[ 4 ];
				for( int i= 0 ; i < 4 ; i++ )
					data.bounds[ i ]= ResourceUtil.readShort( stream );

				data.applySpeed( );
			}

			data.dataId= ResourceUtil.readByte( stream );

			if( ResourceUtil.readBoolean( stream ) )
			{
				data.extraData= new byte[ 6 ];
				ResourceUtil.readFully( stream , data.extraData , 0 , 6 );
			}

			byte len= ResourceUtil.readByte( stream );

			data.children= new Condition[ len ];

			for( int i= 0 ; i < len ; i++ )
			{
				data.children[ i ]= Condition.read( stream );
			}

			// Marked dirty so the first getCommands runs the selection.
			data.markDirty( );

			return data;

		}
		catch( Exception ex )
		{
			// Any read failure is printed and load returns null.
			ex.printStackTrace( );
		}

		return null;
	}

	private LevelData( )
	{
	};
}
