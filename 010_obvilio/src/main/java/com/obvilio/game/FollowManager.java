/*
 * Makes a Follower trail an Actor horizontally by replaying the target's recent moves. Each
 * followHandle call compares the target's screen x with a tracked anchor; when it leaves a dead
 * zone, the move is pushed into a 300-entry ring buffer of direction and fixed-point distance, and
 * the same distance is then drained from the buffer's oldest entries into moveToRight or
 * moveToLeft. Without such a move the follower is told to stand by. init must run first to set the
 * target and anchor.
 */
package com.obvilio.game;

public class FollowManager
{
	// type
	int _type;
	
	// give the follow target
	private Actor  _followTarget;
	private int    _followTargetPosX;
	
	// the follower
	private Follower _follower;
	
	// the trace information
	private int[][] _traceInfo = new int[300][2];
	/**
	 * Ring indices: setTrace writes at _head, followTarget reads at _rear; both wrap at 300.
	 */
	private int _head;
	private int _rear;
	private boolean _isHeadThrough;
	
	
	public FollowManager(Follower follower)
	{
		this._follower = follower;
	}

	public final void init(Actor target, int type, int xPos, int yPos, int tPos)
	{
		this._followTarget = target;
		this.resetTraceInfo();
		this._type = type;
		this.initTraceInfo(xPos, yPos, tPos);
	}
	
	public final void followHandle()
	{
		int val = this.updateTargetTraceInfo();
		if (val == 0)
		{
			this.waitForTarget();
		}
		else
		{
			this.followTarget(val);
		}
	}

	private final void waitForTarget()
	{
		this._follower.standBy();
	}
	
	private final int updateTargetTraceInfo()
	{
		int targetToSceenX = this._followTarget.getXSceen(0);
		// The dead-zone half-width is _type * 35 pixels in fixed point; type 1 gives 35840.
		if (targetToSceenX > this._followTargetPosX + (this._type * 35<<10))
		{
			int val = Math.abs(targetToSceenX - this._followTargetPosX);
			// Gaps over 0x7800 (30 px) move the anchor only 0x1000 (4 px) per call, so a 40 px gap
			// records 4096.
			if (val > 0x7800)
			{
				this._followTargetPosX += 0x1000;
				val = 0x1000;
			}
			else
			{
				this._followTargetPosX = targetToSceenX + (this._type * 35<<10);
			}
			this.setTrace(2, val);
			return val;
		}
		if (targetToSceenX < this._followTargetPosX - (this._type * 35<<10))
		{
			int val = Math.abs(this._followTargetPosX - targetToSceenX);
			if (val > 0x7800)
			{
				this._followTargetPosX -= 0x1000;
				val = 0x1000;
			}
			else
			{
				this._followTargetPosX = targetToSceenX - (this._type * 35<<10);
			}
			this.setTrace(1, val);
			return val;
		}
		return 0;
	}
	
	private final void followTarget(int val)
	{
		do
		{
			// getTrace returns the live row, so partly using it shrinks it in place for the next
			// call.
			int[] temp = this.getTrace();
			int moveVal = 0;
			
			// the trace measure is bigger than the remaining distance
			if (temp[1] > val)
			{
				moveVal = val;
				temp[1] -= val;
			}
			// the trace measure is used up
			else
			{
				moveVal = temp[1];
				this.goToNextRearPos();			
			}
			val -= moveVal;
			this.moveHandle(temp[0], moveVal);
		}
		while (val > 0);
	}
	
	private final void moveHandle(int dir, int val)
	{
		switch (dir)
		{
			case 2:
				this._follower.moveToRight(val);
				break;
			case 1:
				this._follower.moveToLeft(val);
				break;
			// Direction 0 does nothing; 1 is left and 2 right, as written by
			// updateTargetTraceInfo.
			case 0:
				break;
			default:
				System.out.println("FollowManager::moveHandle error, direction invalid, is : " + dir);
				break;			
		}
	}

	////////////////////////////////////////////////////////////////////////////////////
	// For trace information
	////////////////////////////////////////////////////////////////////////////////////
	/**
	 * init trace information
	 */
	private final void initTraceInfo(int xPos, int yPos, int tPos)
	{
		this._followTargetPosX = xPos;
	}
	
	/**
	 * reset trace information
	 */
	public final void resetTraceInfo()
	{
		// Only the indices are reset; old rows are simply overwritten.
		this._head = 0;
		this._rear = 0;
		this._isHeadThrough = false;
	}
	
	/**
	 * Set trace information
	 */
	public final void setTrace(int direction, int measure)
	{
		this._traceInfo[this._head][0] = direction;
		this._traceInfo[this._head][1] = measure;
		this.goToNextHeadPos();
	}

	/**
	 * Go to next trace information position
	 */
	private final void goToNextHeadPos()
	{
		if (++(this._head) >= 300)
		{
			this._head = 0;
			this._isHeadThrough = true;
		}
	}
	
	/**
	 * Get the first trace information
	 */
	public final int[] getTrace()
	{
		return this._traceInfo[this._rear];
	}

	/**
	 * go to next trace position
	 */
	public final void goToNextRearPos()
	{
		if (++(this._rear) >= 300)
		{
			this._rear = 0;
			this._isHeadThrough = false;
		}		
	}

}
