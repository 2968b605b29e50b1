/*
 * A map object that, once triggered in state 0 or 5, gives the player one reward, shows a message
 * naming it, runs its script and moves one state on, so each trigger fires once.
 */
package com.obvilio.game;

import com.obvilio.db.GameDatabase;
import com.obvilio.engine.EngineContext;

public class RewardScreen extends SceneBase {
	private int rewardType;
	private int rewardId;

	public RewardScreen(int index, EngineContext context) {
		super(index, context);
	}

	public boolean load(Action action) {
		super.load(action);
		return true;
	}

	public void think() {
		// While the map's helper is set, the object stays idle and no reward can fire.
		if (((GameMap) scene).helper == null) {
			checkTrigger();
		}
	}

	protected boolean checkTrigger() {
		switch (state) {
		case 0:
		case 5:
			if (canTrigger()) {
				// Byte 0 of the record picks the reward type and byte 1 the id; with no record,
				// the last values stay, starting at 0.
				byte[] extra = scene.findRecord(index).getBytes();
				if (extra != null) {
					rewardType = extra[0];
					rewardId = extra[1];
				}
				grantReward(rewardType, rewardId);
				runScript();
				setState(state + 1);
				reportToScene();
			}
			break;
		}
		return false;
	}

	protected void grantReward(int type, int id) {
		GameData gameData = GameData.getInstance();
		GameDatabase gameDatabase = GameDatabase.getInstance();
		switch (type) {
		case 2:
			gameData.addItem(id, 1);
			scene.showMessage(String.valueOf(String.valueOf(GameConfig.menuLabels[2]))
					+ gameDatabase.getItemInfo(id).getName());
			break;
		case 4:
			gameData.addCard(id, 1);
			scene.showMessage(String.valueOf(String.valueOf(GameConfig.menuLabels[2]))
					+ gameDatabase.getCardInfo(id).getName());
			break;
		case 6:
			gameData.addSkill(id);
			scene.showMessage(String.valueOf(String.valueOf(GameConfig.menuLabels[2]))
					+ gameDatabase.getSkillInfo(id).getName());
			break;
		case 9:
			// Gold is the id in hundreds: id 3 adds 300 and shows menuLabels[2] + "300" +
			// menuLabels[9]. Types other than 2, 4, 6 and 9 grant nothing.
			gameData.addGold(id * 100);
			scene.showMessage(String.valueOf(
					String.valueOf(String.valueOf(String.valueOf(GameConfig.menuLabels[2])).concat(String.valueOf(id * 100)))) + GameConfig.menuLabels[9]);
			break;
		}
	}
}
