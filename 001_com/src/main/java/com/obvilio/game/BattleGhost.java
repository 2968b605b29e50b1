/*
 * Moves a wandering enemy ghost around its spawn origin and starts a random battle when it touches
 * the player's main actor. Each tick, ai() first sets velocity from random direction flips. It
 * then steers toward the main actor if that actor is inside the ghost's box, clamps the ghost back
 * into the box, and checks for contact. step() applies that velocity as displacement after the
 * wall checks have run. A global stop flag in RoleTeamData freezes every ghost.
 */
package com.obvilio.game;

import com.obvilio.db.GameDB;
import com.obvilio.engine.Animation;
import com.obvilio.util.Function;

import java.util.Vector;

public class BattleGhost extends NPCActor {
	// wander distance from the origin, in fixed-point units
	public static final int ACTION_RANGE = 51200;
	public static final int VELOCITY = 3072;
	private static final int CHASE_RANGE = 48;
	private int _maxl;
	private int _maxr;
	private int _maxt;
	private int _maxb;
	private int _meberInx[];
	private int _bkId;

	public BattleGhost(int i, Animation animation) {
		super(i, animation);
	}

	public void init(int i, int j, int k) {
		super.init(i, j, k);
	}

	/**
	 * The order matters: random wander sets direction first, chasing overrides it, and checkRange
	 * runs last so the box limit always wins over chasing.
	 */
	public void ai() {
		if (RoleTeamData.getInstance()._stopGhost > 0) {
			_vx = 0;
			_vy = 0;
			return;
		}
		updateVx();
		updateVy();
		chaseRoleActor();
		checkRange();
		updateTriggerBattle();
	}

	/**
	 * Displacement is reset from velocity before the wall checks, so they work on this frame's
	 * movement before it is added to the position.
	 */
	public void step() {
		nextFrame();
		resetDxDy();
		checkLeftWall();
		checkBottomWall();
		checkRightWall();
		checkUpWall();
		_x += _dx;
		_y += _dy;
	}

	public void resetDxDy() {
		_dx = _vx;
		_dy = _vy;
	}

	/**
	 * Fires only once, on contact, when the main actor's AI is enabled, no message box is open and
	 * the interface parameter is 0. The roll sets the party size: 15 gives 3 members, 50 gives 2
	 * and 80 gives 1. The ghost hands its script unit and index to the battle scene and then
	 * deactivates itself.
	 */
	public void updateTriggerBattle() {
		if (!_scene.getMainActor()._enableAI
				|| ((Scene) (_scene))._messageBox != null)
			return;
		if (!isCollideMain())
			return;
		if (GameInterface._paraValue[0] == 0) {
			_scene.getMainActor().changeToWait();
			int roll = Function.Random(100, true);
			int memberCount;
			if (roll <= 20)
				memberCount = 3;
			else if (roll > 20 && roll < 70)
				memberCount = 2;
			else
				memberCount = 1;
			int bkId = GameParameter.getBkId(_scene._id);
			_scene.springBattle(getEnemyMember(memberCount), bkId, bkId);
			GameMainLogic.getBattleScene()._scriptUnit = _data.getScriptUnit();
			GameMainLogic.getBattleScene().initScriptParam(
					_data.getCurScriptDataIndex());
			disActive();
		}
	}

	/**
	 * Returns null when the scene has no enemy list, and springBattle then receives that null.
	 * Each of the i slots picks an entry from the scene's list on its own, so repeats can occur;
	 * enemies {4,7} with i=3 can yield [7,4,7]. _meberInx is replaced on every call.
	 */
	public int[] getEnemyMember(int i) {
		_meberInx = new int[i];
		Vector vector = GameDB.getGameDataBase().getEnemyInxsByScene(_scene._id);
		if (vector.isEmpty()) {
			System.out.println((new StringBuffer(" scene.id:  "))
					.append(_scene._id).append("  enemyInx: isEmpty")
					.toString());
			return null;
		}
		int enemyInxs[] = new int[vector.size()];
		Object objects[] = new Object[enemyInxs.length];
		vector.copyInto(objects);
		for (int k = 0; k < objects.length; k++)
			enemyInxs[k] = ((Integer) (objects[k])).intValue();

		// This loop rewrites the same entries from the vector, so validCount ends up equal to the
		// vector size.
		int readIndex = 0;
		int validCount = 0;
		for (; readIndex < enemyInxs.length; validCount++) {
			int enemyInx = ((Integer) (vector.elementAt(readIndex++))).intValue();
			enemyInxs[validCount] = enemyInx;
		}

		if (validCount <= 0) {
			System.out.println((new StringBuffer(" scene.id:  "))
					.append(_scene._id).append("  validCount: isEmpty")
					.toString());
			return null;
		}
		int validInxs[] = new int[validCount];
		System.arraycopy(enemyInxs, 0, validInxs, 0, validCount);
		for (int member = 0; member < i; member++)
			_meberInx[member] = validInxs[Function.Random(validInxs.length, true)];

		return _meberInx;
	}

	/**
	 * Clamps the position to origin ±ACTION_RANGE on each axis and points the velocity back
	 * inward, so a ghost pushed past the edge turns around.
	 */
	public void checkRange() {
		if (_x < _ox - ACTION_RANGE) {
			_x = _ox - ACTION_RANGE;
			_vx = VELOCITY;
		} else if (_x > _ox + ACTION_RANGE) {
			_x = _ox + ACTION_RANGE;
			_vx = -VELOCITY;
		}
		if (_y < _oy - ACTION_RANGE) {
			_y = _oy - ACTION_RANGE;
			_vy = VELOCITY;
		} else if (_y > _oy + ACTION_RANGE) {
			_y = _oy + ACTION_RANGE;
			_vy = -VELOCITY;
		}
	}

	/**
	 * A zero velocity is first replaced by VELOCITY, so the ghost is never left standing still; a
	 * roll above 88 then reverses it.
	 */
	public void updateVx() {
		if (_vx == 0)
			_vx = VELOCITY;
		if (Function.Random(100, true) > 88)
			_vx = -_vx;
	}

	public void updateVy() {
		if (_vy == 0)
			_vy = VELOCITY;
		// A higher threshold than updateVx's 88, so vertical reversals need a larger roll than
		// horizontal ones.
		if (Function.Random(100, true) > 95)
			_vy = -_vy;
	}

	private void chaseRoleActor() {
		if (isChaseRange())
			checkChaseRange();
	}

	/**
	 * The test uses the ghost's fixed origin, not its current position. The ghost chases only
	 * while the main actor stands inside the same box the ghost is confined to.
	 */
	private boolean isChaseRange() {
		int minX = _ox - ACTION_RANGE;
		int maxX = _ox + ACTION_RANGE;
		int minY = _oy - ACTION_RANGE;
		int maxY = _oy + ACTION_RANGE;
		int mainX = _scene.getMainActor()._x;
		int mainY = _scene.getMainActor()._y;
		if (mainX <= maxX && mainX >= minX && mainY <= maxY && mainY >= minY)
			return true;
		else
			return false;
	}

	/**
	 * Sets full speed toward the actor on each axis; when the coordinates are equal, that axis
	 * keeps its current velocity.
	 */
	public void checkChaseRange() {
		Actor actor = _scene.getMainActor();
		if (_x < actor._x)
			_vx = VELOCITY;
		else if (_x > actor._x)
			_vx = -VELOCITY;
		if (_y < actor._y)
			_vy = VELOCITY;
		else if (_y > actor._y)
			_vy = -VELOCITY;
	}
}
