/*
 * Map decorations: save-point decorations open the load/save interface when the player stands on
 * them and presses fire, while all others run the normal NPC AI. Both kinds also run their scripts
 * every tick.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.util.Function;

public class Decorate extends NPCActor {

	public Decorate(int id, Animation anim) {
		super(id, anim);
	}

	public boolean init(UnitData data) {
		super.init(data);
		return true;
	}

	private final void randomAction() {
		_curFrame = Function.Random(_actFrmNum, true);
	}

	public void ai() {
		if (_type == GameParameter.C_ANI_SAVE) {
			if (isCanSave() && _mainLogic.isPressFireKey()) {
				_mainLogic.changeToInterface(GameInterface.GAME_LOAD);
			}
		} else {
			super.ai();
		}
		scriptHandle();
	}

	/**
	 * Tests the main actor against a 32x32 pixel box centred on the decoration; _x = 102400 is 100
	 * px, giving 84..116.
	 */
	private boolean isCanSave() {
		final int width = 16;
		final int height = 16;
		// positions are fixed-point, shift down to pixels
		int minX = (_x >> 10) - width;
		int maxX = (_x >> 10) + width;
		int minY = (_y >> 10) - height;
		int maxY = (_y >> 10) + height;
		Actor main = _scene.getMainActor();
		if (main.collide(minX, minY, maxX, maxY)) {
			return true;
		}
		return false;
	}
}
