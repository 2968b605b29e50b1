/*
 * Sprite that watches for a trigger and, when one fires, stops and waits for the controller to
 * leave its busy state before choosing its phase again. load and place set the phase to CHASE when
 * the scene has a view sprite and to WANDER otherwise. think checks the trigger in either phase,
 * and update moves the sprite only in RUNNING, ending that move on contact with the view or on
 * reaching targetX and targetY. A sprite whose typeId is 100 counts as finished and only checks
 * the trigger.
 */
package com.obvilio.game;

import com.obvilio.engine.EngineContext;
import com.obvilio.util.GraphicsUtil;
import javax.microedition.lcdui.Graphics;

public class MoveSprite extends SceneBase {

	private static final int WANDER = 0;// 随机移动
	private static final int CHASE = 1;// 跟踪移动
	private static final int RUNNING = 2;// 执行移动中
	private static final int REST = 3;
	private int preInterfaceState;

	protected int phase;// 命令类型 随机 跟踪
	private int cooldown;// 冷却
	private int targetX;
	private int targetY;

	private static final int[] MOVE_SIGNALS = { 1, -2147483647, 0, 2 };

	public MoveSprite(int id, EngineContext ctx) {
		super(id, ctx);
	}

	public boolean load(Action act) {
		super.load(act);
		refreshPhase();
		return true;
	}

	public void place(int nx2, int ny2, int ntype) { // 放置后刷新移动状态
		super.place(nx2, ny2, ntype);
		refreshPhase();
	}

	// 设置冷却时间
	private final void randomizeCooldown() {
		// Cooldown is 20 plus GraphicsUtil.randomInt(20, true).
		cooldown = GraphicsUtil.randomInt(20, true) + 20;
	}

	// 有没有跟踪对象
	private final boolean hasTarget() {
		return scene.getView() != null;
	}

	// 设置移动状态 有跟踪对象就跟踪移动 没有就随机移动
	private final void refreshPhase() {
		if (hasTarget()) {
			phase = CHASE;
			randomizeCooldown();
		} else {
			phase = WANDER;
		}
	}

	public void think() {
		if (!isActive())
			return;
		// A finished sprite skips the phase switch, but a trigger still starts the stop-and-wait
		// sequence.
		if( isFinished() ) { // 在特殊状态下仍能检测触发
			if( checkTrigger() ) startChase();
			return;
		} 
		switch (phase) {
		case WANDER:
			wander();
			break;
		case CHASE:
			idleMove();
			break;
		case REST:
			waitForResume();
			break;
		}
	}
	
	public void idleMove() {
		if (checkTrigger()) { // 优先检测触发
			startChase();
			return;
		}
	}
	
	public final void wander() { // 随机移动
		if (checkTrigger()) { // 优先检测触发
			startChase();
			return;
		}
	}

	// 停下之后 还原趋势
	public final void waitForResume() {
		if (!Controller.getStatus().isBusy()) {
			refreshPhase();
			// stopMoving only zeroes velocity and does not use the state passed back to it.
			stopMoving( preInterfaceState );
		}
	}

	// 记录自己的状态
	// 把速度设置为0
	// 设置成等待走的状体
	public final void startChase() {
		// The current state is kept here so waitForResume can hand it back when REST ends.
		preInterfaceState = state;
		applyLevelSpeed();
		phase = REST;
	}

	// 根据目标的状态停止移动
	public final void applyLevelSpeed() {
		if (!canAct())
			return;
		// View states 0 to 3 each zero the velocity; any other state leaves it as it is.
		// scene.getView must be non-null here.
		switch (scene.getView().state) {
		case 0:
			stopMoving(Integer.MIN_VALUE);
			break;
		case 1:
			stopMoving(0);
			break;
		case 2:
			stopMoving(0);
			break;
		case 3:
			stopMoving(2);
			break;
		}
	}

	// 把速度设置为0
	public void stopMoving(int signal) {
		velX = 0; // 横向分量：0=无移动
		velY = 0;
	}

	// 更新移动
	public void update() {
		if (!canMove())
			return;
		advanceFrame();
		if (isFinished())
			return;

		switch (phase) {
		case CHASE:return;
			
		// 非移动状态
		case WANDER:
			return;
		case REST:
			return;
			
		// 移动中
		case RUNNING:
			this.moveStep();
			break;
		}

	}

	// 类型为100时视为已结束
	public boolean isFinished() {
		
		switch (typeId) {
		case 100:
			return true;
		}
		return false;
	}

	public final void moveStep() {
		posX = posX + velX;
		posY = posY + velY;
		// tryAttach runs first, so on contact the position is not snapped to the target.
		if (this.tryAttach() || this.snapToTarget()) {
			this.phase = CHASE; // 命中目标后返回跟踪状态
			this.randomizeCooldown();
			this.halt();
		}
	}

	// 尝试碰触目标
	public final boolean tryAttach() {
		HomingSprite target = this.scene.getView();
		if (this.collidesWith(target)) {
			this.resolveCollision(target);
			return true;
		}
		return false;
	}

	// 越过目标点时对齐到目标点
	public final boolean snapToTarget() {
		// Only one axis is tested: X whenever velX is non-zero, otherwise Y. With no velocity the
		// sprite snaps at once. Example: velX 512, posX 10240, targetX 10000 gives posX 10000 and
		// true.
		if (velX > 0) {
			if (posX < targetX)
				return false;
		} else if (velX < 0) {
			if (posX > targetX)
				return false;
		} else if (velY > 0) {
			if (posY < targetY)
				return false;
		} else if (velY < 0) {
			if (posY > targetY)
				return false;
		}
		posX = targetX;
		posY = targetY;
		return true;
	}
	
	public final boolean canAct() {
		return true;
	}
	
	public void draw(Graphics g, int screenX, int screenY, int arg) {
		super.draw(g, screenX, screenY, arg);
		if (getLastFrame() == GameData.getInstance().getFrameTable()[0]) {
			// Positions carry 10 fractional bits: posX 10240 is pixel 10 before the screen offset
			// is taken off.
			GraphicsUtil.hudContext.draw(g, (this.posX >> 10) - screenX, (this.posY >> 10) - screenY,
	    			3, GraphicsUtil.animFrame, 0);
    		// animFrame lives in GraphicsUtil, so every sprite drawing this overlay advances the
    		// same 0 to 3 cycle.
    		GraphicsUtil.animFrame++;
    		if (GraphicsUtil.animFrame > 3) {
    			GraphicsUtil.animFrame = 0;
    		}
		}
	}
}
