/*
 * Base for non-player actors that start a script when their trigger condition holds. Each keeps
 * the UnitData given to init; isMatchTriggerCondition reads its trigger kind and tests collision
 * with the scene's main actor, the confirm key, or neither, and triggerScript queues the unit's
 * scripts on the scene executor, creating one when the scene has none.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.script.SceneExecutor;
import com.obvilio.script.Script;

import javax.microedition.lcdui.Graphics;

public abstract class NPCActor extends Actor {
	/**
	 * Unit the actor was set up from; cleared on disActive and disLife, which makes
	 * isMatchTriggerCondition return false.
	 */
	protected UnitData _data;

	public Actor _box;

	public static final int C_TRIGGER_KIND_NONE = 0;

	public static final int C_TRIGGER_KIND_COLLIDE_AND_KEY = 1;

	public static final int C_TRIGGER_KIND_COLLIDE = 2;

	public static final int C_TRIGGER_KIND_AUTO = 3;

	public boolean init(UnitData unitData) {
		_data = unitData;
		return super.init(unitData);
	}

	public NPCActor(int moduleID, Animation ani) {
		super(moduleID, ani);
	}

	public void disActive() {
		_data = null;
		super.disActive();
	}

	public void disLife() {
		_data = null;
		super.disLife();
	}

	public void disLifeInst() {
		_scene.disLifeInst(_id);
	}

	protected boolean scriptHandle() {
		if (isMatchTriggerCondition()) {
			return triggerScript();
		}
		return false;
	}

	// Checks whether the main actor is within talking range around this actor
	public boolean collideTalk() {
		Actor main = _scene.getMainActor();
		// Widens the actor's box by 32 pixels left and right and 24 above and below; a zero-width
		// or zero-height result counts as no contact.
		final int top = -24 + _t;
		final int bottom = 24 + _b;
		final int left = -32 + _l;
		final int right = 32 + _r;
		if (left == right || top == bottom)
			return false;
		return main.collide(left + (_x >> 10), top + (_y >> 10), right
				+ (_x >> 10), bottom + (_y >> 10));
	}

	protected boolean isMatchTriggerCondition() {
		if (_data == null)
			return false;
		switch (_data.GetTriggerKind()) {
		case C_TRIGGER_KIND_NONE:
			return false;
		case C_TRIGGER_KIND_COLLIDE:
			return isCollideMain();
		case C_TRIGGER_KIND_COLLIDE_AND_KEY:
			// The key is tested first, so the box test runs only while the confirm key is down.
			return isPressConfirmKey() && isCollideMain();
		case C_TRIGGER_KIND_AUTO:
			return true;
		default:
			return false;
		}
	}

	public void draw(Graphics g, int cx, int cy, int offset) {
		super.draw(g, cx, cy, offset);
	}

	public final boolean isPressConfirmKey() {
		return GameMainLogic.getInstance().getCurKey() == GameMainLogic.KEY_A;
	}

	public final boolean isCollideMain() {
		// An actor with an all-zero box never collides.
		if (_l == 0 && _r == 0 && _t == 0 && _b == 0)
			return false;
		Actor main = _scene.getMainActor();
		int mleft = (main._x >> 10) + main._l;
		int mright = (main._x >> 10) + main._r;
		int mtop = (main._y >> 10) + main._t;
		int mbottom = (main._y >> 10) + main._b;
		if (mleft == mright || mtop == mbottom) {
			return false;
		}
		int left = (_x >> 10) + _l;
		int right = (_x >> 10) + _r;
		int top = (_y >> 10) + _t;
		int bottom = (_y >> 10) + _b;
		// Boxes are in pixels; touching edges count as overlap, since only a strict gap rules it
		// out.
		return !(right < mleft || left > mright || bottom < mtop || top > mbottom);
	}

	protected boolean triggerScript() {
		Script script[] = _data.getScript();
		if (script != null) {
			ScriptDriver scriptDriver = ScriptDriver.getInstance();
			// The executor is created on first use and kept on the scene for later scripts.
			if (_scene._executor == null) {
				_scene._executor = new SceneExecutor(GameMainLogic
						.getInstance().getGraphics(), _scene);
			}
			return scriptDriver.addScript(script, _scene._executor);
		} else
			return false;
	}
}
