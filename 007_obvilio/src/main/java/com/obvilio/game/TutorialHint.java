/*
 * Shows a hint actor once per save. On load it looks up a note keyed by scene id times 1000 plus
 * tile index, so scene 3, tile 42 gives "3042". If the note is missing, onUpdate waits until the
 * actor is on screen and active, then switches to the ready state and saves the note, so later
 * loads start ready.
 */
package com.obvilio.game;

import com.obvilio.engine.ComplexAnimation;

public class TutorialHint extends ScriptActor {
	private int shownState;
	private static final int STATE_INIT  = 0;
	private static final int STATE_READY = 1;

	public TutorialHint(int id, ComplexAnimation animation) {
		super(id, animation);
	}

	public boolean loadData(ObjectData data) {
		super.loadData(data);
		initShownFlag();
		return true;
	}

	private final void initShownFlag() {
		if (SaveData.getInstance().isNoteMissing(
				String.valueOf(this.scene.sceneId * 1000 + this.tileIndex)))
			this.shownState = STATE_INIT; else {
			this.shownState = STATE_READY;
			setState(STATE_READY);
		}
	}

	public void onUpdate() {
		switch (this.shownState) {
		case STATE_INIT:
			if (isOnGameScreen() && isActive()) {
				this.shownState = STATE_READY;
				setState(STATE_READY);
				SaveData.getInstance().addNote(
						String.valueOf(this.scene.sceneId * 1000 + this.tileIndex));
			}
			break;
		}
	}
}
