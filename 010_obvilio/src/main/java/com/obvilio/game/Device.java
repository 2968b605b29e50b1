/*
 * Implements three scene objects in one Actor subclass, chosen by _type: 97 is a box, 98 a moving
 * board, 99 an exploder. init(byte[]) runs the matching setup, ai() drives boards and exploders,
 * and draw() adds a rising label for boxes. A box is opened through collideBoxProcess, which
 * applies its item or money to RoleTeamData and starts a label that rises for five draws before
 * the box deactivates. Boards shuttle between two tiles when changeBoardMove is called, and
 * exploders fetch a Bomb from Scene and deactivate after a countdown.
 */
package com.obvilio.game;

import com.obvilio.customise.Function;
import com.obvilio.database.DataTable;
import com.obvilio.database.GameDB;
import com.obvilio.engine.Avatar;
import com.obvilio.engine.ResourceManager;

import javax.microedition.lcdui.Graphics;

public class Device extends Actor {

	// device info
	//--- for board
	private int _state;
	/**
	 * _state is shared by boards (0 idle, 1 moving) and exploders (0 armed, 1 firing); _time is
	 * the exploder countdown.
	 */
	private int _time;
	/**
	 * Board destination and origin tiles, swapped after each trip so the board shuttles back.
	 */
	private int _destX, _destY;
	private int _resoX, _resoY;
	//--- for box
	private int[] _boxInfo;
	/**
	 * _numInfo: [0] item or money, [1] frame, [2] number shown, [3] draws left, [4] pixels risen
	 * per draw.
	 */
	private int[] _numInfo;

	// init
	public Device(int zIndex, Avatar avatar) {
		super(zIndex, avatar);
	}

	public boolean init(byte[] info) {
		super.init(info);
		switch (this._type)
		{
			case 97:
				this.boxInit();
				break;
			case 98:
				this.boardInit();
				break;
			case 99:
				this.exploderInit();
				break;
			default:
				break;
		}
		return true;
	}

	public void init(int frameId, int roleXPos, int roleYPos) {
		super.init(frameId, roleXPos, roleYPos);		
		switch (this._type)
		{
			case 97:
				this._numInfo = new int[5];
				this._boxInfo = new int[4];				
				break;
			default:
				break;
		}
	}

	// ai
	public void ai() {
		switch (this._type)
		{
			case 98:
				this.boardAi();
				break;
			case 99:
				this.exploderAi();
				break;
			default:
				break;
		}
	}

	// step
	public void step() {
		super.step();
	}

	// draw
	public void draw(Graphics g, int cameraX, int cameraY, int CameraWid,
			int CameraHei) {
		super.draw(g, cameraX, cameraY, CameraWid, CameraHei);
		this.drawActorInfo(g, cameraX, cameraY);
	}
	
	private void drawActorInfo(Graphics g, int cameraX, int cameraY) {
		switch (this._type)
		{
			case 97:
				this.drawBoxMoneyInfo(g, cameraX, cameraY);
				break;
			default:
				break;
		}
	}
	
/*********************************************************
 *		> box activity
 *********************************************************/
	private void boxInit()
	{
		this._numInfo = new int[5];
		this._boxInfo = new int[4];
		// _boxInfo: [0] category, [1] item id, [2] count, [3] money; money is stored times 100, so
		// an init value of 5 gives 500.
		this._boxInfo[0] 	= Scene._actorInitData[this._id][7];
		this._boxInfo[1] 	= Scene._actorInitData[this._id][8];
		this._boxInfo[2] 	= Scene._actorInitData[this._id][9];
		this._boxInfo[3] 	= Scene._actorInitData[this._id][10] * 100;

	}
	
	public void collideBoxProcess()
	{
		switch (this._action)
		{
			case 0:
				this.boxStarProcess();
				break;
			case 1:
				this.boxCommanProcess();
				break;
			case 2:
				this.boxMoneyProcess();
				break;
			default:
				break;
		}
	}

	public void setCommanBox(int type, int id, int number)
	{
		this._boxInfo[0] 	= type;
		this._boxInfo[1] 	= id;
		this._boxInfo[2] 	= number;
		this.changeAction(1);
	}

	public void setMoneyBox(int money)
	{
		this._boxInfo[3] 	= money * 100;
		this.changeAction(2);
	}

	private void boxStarProcess()
	{
		// Picks action 1 (item) or 2 (money); the item or money is applied on the next
		// collideBoxProcess call.
		int prop = (Function.Random(2) > 0) ? 1 : 2;
		this.changeAction(prop);
	}

	private void boxCommanProcess()
	{
		RoleTeamData player = RoleTeamData.getInstance();
		// The label frame comes from column 8, 7, 12 or 8 of this row for categories 2, 3, 4 and
		// 5.
		DataTable dt = GameDB.getGameDataBase().getData(this._boxInfo[0],this._boxInfo[1]);
		switch (this._boxInfo[0])
		{
			case 2:
				player.consumeTool(this._boxInfo[1], this._boxInfo[2]);
				this._numInfo[1] = dt.getIntItem(8);
				break;
			case 3:
				player.consumeWeapon(this._boxInfo[1], this._boxInfo[2]);
				this._numInfo[1] = dt.getIntItem(7);
				break;
			case 4:
				player.consumeBomb(this._boxInfo[1], this._boxInfo[2]);
				this._numInfo[1] = dt.getIntItem(12);
				break;
			case 5:
				player.consumeEquip(this._boxInfo[1], this._boxInfo[2]);
				this._numInfo[1] = dt.getIntItem(8);
				break;
		}
		SceneUI.getInstance().toolMenuInfo();
		this._numInfo[0] = 0;
		this._numInfo[2] = this._boxInfo[2];
		this._numInfo[3] = 5;
		this._numInfo[4] = 5;
		// The last action marks the box opened; only then does drawBoxMoneyInfo deactivate it.
		this.changeAction(this._actionNum - 1);
	}

	private void boxMoneyProcess()
	{
		RoleTeamData.getInstance().consumeMoney(this._boxInfo[3]);
		this._numInfo[0] = 1;
		this._numInfo[1] = 93;
		this._numInfo[2] = this._boxInfo[3];
		this._numInfo[3] = 5;
		this._numInfo[4] = 5;
		this.changeAction(this._actionNum - 1);
	}
	
	private void drawBoxMoneyInfo(Graphics g, int cameraX, int cameraY)
	{
		// An unopened box with a zero countdown keeps drawing nothing and stays active.
		if (this._numInfo[3] <= 0)
		{
			if (this._action == this._actionNum - 1)
			{
				this.disActive();				
			}
			return;
		}
		// Positions are fixed point with 10 fraction bits.
		int x = (this._x>>10)  - cameraX;
		int y = (this._y>>10)  - cameraY;
		int offSet = Function.countOffsetX(this._numInfo[2], 0, 10);
		// With 5 and 5 the label sits 40 pixels up on the first draw, then 45, 50, 55 and 60.
		int addY = 40 + (5 - this._numInfo[3]) * this._numInfo[4] ;
		if (this._numInfo[1] == 93)
		{
			ResourceManager._spts[80].draw(g, x - 16, y - addY, this._numInfo[1], 0, Graphics.LEFT|Graphics.TOP);
			Function.drawSignNumer(g, x + offSet, y - addY - 2, this._numInfo[2], 4, -1);		
		}
		else
		{
			ResourceManager._avats[60].draw(g, x - 16, y - addY + 7, this._numInfo[1], 0, 0);
			Function.drawSignNumer(g, x + offSet + 5, y - addY, this._numInfo[2], 4, 82);		
		}
		this._numInfo[3]--;
	}
	
	
/*********************************************************
 *		> board activity
 *********************************************************/
	
	private void boardInit()
	{
		this._destX = Scene._actorInitData[this._id][7];
		this._destY = Scene._actorInitData[this._id][8];
		this._resoX = (this._x>>10) / this._scene._bk.tw;
		this._resoY = (this._y>>10) / this._scene._bk.th;
	}
	
	private void boardAi()
	{
		switch (this._state)
		{
			case 0:
				this.boardCommProcess();
				break;
			case 1:
				this.boardMoveProcess();
				break;
			default:
				break;
		}
	}
	
	private void boardCommProcess() 
	{
		
	}

	private void boardMoveProcess()
	{
		int CurrX = (this._x>>10) / this._scene._bk.tw;
		int CurrY = (this._y>>10) / this._scene._bk.th;
		// Each axis stops on its own once its tile matches the destination.
		this._vx  = CurrX == this._destX ? 0 : this._vx;
		this._vy  = CurrY == this._destY ? 0 : this._vy;
		if ((this._vx == 0) && (this._vy == 0))
		{
			// Both axes stopped: swap the ends and go idle so the next changeBoardMove sends the
			// board back.
			int temp = this._destX;
			this._destX = this._resoX;
			this._resoX = temp;
			temp = this._destY;
			this._destY = this._resoY;
			this._resoY = temp;
			this._state = 0;
		}
		
	}
	
	public boolean canBoardMove()
	{
		return this._state != 1 ? true : false;		
	}

	public void changeBoardMove() 
	{
    	switch (this._state)
    	{
			case 1:
				return;
			default:
				break;
    	}
    	this._state 		= 1;
    	// The longer axis gets velocity 4096 (4 pixels) and the other scales to match: 3 tiles of
    	// 16 px is 49152, step 12, vx 4096.
    	int step = Math.max(Math.abs(((this._destX - this._resoX) * this._scene._bk.tw<<10)/4096), Math.abs(((this._destY - this._resoY) * this._scene._bk.th<<10)/4096));
    	this._vx 	= ((this._destX - this._resoX) * this._scene._bk.tw<<10)/step;
    	this._vy	= ((this._destY - this._resoY) * this._scene._bk.th<<10)/step;    	
	}	
	
/*********************************************************
 *		> exploder activity
 *********************************************************/

	private void exploderInit()
	{
		this._state = 0;
	}
	
	private void exploderAi()
	{
		switch (this._state)
		{
			case 1:
				this.exploderFireProcess();
				break;
			default:
				break;
		}
	}

	private void exploderFireProcess()
	{
		this._time--;
		// Starting from 20, the 21st call drops below zero and deactivates the exploder.
		if (this._time < 0)
		{
			this.disActive();
		}
	}
	
	public void changeExploderFire() {
    	// Ignored while firing, so repeated triggers fetch no extra bombs.
    	switch (this._state)
    	{
			case 1:
				return;
			default:
				break;
    	}
    	this._state = 1;
    	this.changeAction(this._actionNum - 1);
    	this.creatBomb();
	}	
	
	private void creatBomb()
	{
		// Slot 0 picks the actor kind requested from Scene, slots 2 and 3 copy this fixed-point
		// position and slot 12 the device type.
		int[] para = new int [18];
    	para[0]		= 61;
    	para[2] 	 	= this._x;
    	para[3] 	 	= this._y;
    	para[12] 	= this._type;
    	para[17] = 15;
    	para[15] 	= 100;
    	Bomb bo = (Bomb) Scene.fetchActorForBomb(para[0]);    	
    	bo.initBomb(para);
    	bo._bombing = true;
    	this._time = 20;
	}
}
