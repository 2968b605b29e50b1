/*
 * Treasure chest actors on the map. When the player meets the trigger condition, the chest
 * switches to its open action and then grants the item described by its unit's parameter bytes.
 * scriptHandle() drives this from the current action. getGoods() adds the item, material,
 * equipment, mission thing, scroll or money to RoleTeamData and shows a pickup message. A
 * per-scene record checked through the game logic stops the same chest from paying out twice.
 */
package com.obvilio.game;

import com.obvilio.db.GameDB;
import com.obvilio.engine.Animation;

public class Chest extends NPCActor {
	private int _state;
	private static final int C_STATE_VALID = 0;
	private static final int C_STATE_INVALID = 1;
	private static final int C_ACTION_CLOSE = 0;
	private static final int C_ACTION_OPEN = 1;
	private int _goodsKindId;
	private int _goodsIndex;
	private static final int C_SCENE_PARTITION_NUM = 1000;

	public Chest(int i, Animation animation) {
		super(i, animation);
	}

	public boolean init(UnitData unitData) {
		super.init(unitData);
		return true;
	}

	/**
	 * The key combines scene and chest ids: scene 12, chest 7 gives "12007". A chest not in the
	 * valid set is shown already open.
	 */
	private final void validCheck() {
		if (RoleTeamData.getInstance().isValid(
				(new StringBuffer())
						.append(_scene._id * C_SCENE_PARTITION_NUM + _id)
						.toString()))
			_state = C_STATE_VALID;
		else {
			_state = C_STATE_INVALID;
			changeAction(C_ACTION_OPEN);
		}
	}

	/**
	 * Script handling is paused while a message box is open, so the loot message is not
	 * interrupted.
	 */
	public void ai() {
		switch (_action) {
		default:
			if (((Scene) (_scene))._messageBox == null)
				scriptHandle();
			break;
		}
	}

	/**
	 * Action 0 is the closed chest waiting for its trigger; action 1 is the open chest that pays
	 * out. Actions 2, 3 and 5 open and pay out in the same tick. The return value is false on
	 * every path.
	 */
	protected boolean scriptHandle() {
		switch (_action) {
		default:
			break;

		case 0:
			if (!isMatchTriggerCondition())
				break;
			// the high bit selects the flipped variant of the action
			if (_isFlip)
				changeAction(0x80000001);
			else
				changeAction(C_ACTION_OPEN);
			break;

		case 1:
			if (!checkHaveSpace())
				break;
			// An existing record for this scene and chest means the loot was already taken, so
			// nothing is granted.
			if (_scene.getGameLogic().checkInfoExist(_scene._id, _id))
				return false;
			// Parameter byte 0 is the goods kind and byte 1 the index. Without parameters, the
			// values from the last pay-out are reused.
			byte parameter[] = _scene.getUnitData(_id).getParameter();
			if (parameter != null) {
				_goodsKindId = parameter[0];
				_goodsIndex = parameter[1];
			}
			getGoods(_goodsKindId, _goodsIndex);
			triggerScript();
			recordEasyInfo();
			break;

		case 2:
		case 3:
		case 5:
			if (isMatchTriggerCondition()) {
				if (_isFlip)
					changeAction(0x80000004);
				else
					changeAction(4);
				if (!checkHaveSpace())
					break;
				if (_scene.getGameLogic().checkInfoExist(_scene._id, _id))
					return false;
				byte unitParameter[] = _scene.getUnitData(_id).getParameter();
				if (unitParameter != null) {
					_goodsKindId = unitParameter[0];
					_goodsIndex = unitParameter[1];
				}
				getGoods(_goodsKindId, _goodsIndex);
				triggerScript();
				recordEasyInfo();
			}
			break;
		}
		return false;
	}

	/**
	 * Party member 0 opens with item 102 or 104, and member 1 with 103 or 105; any other _palNo
	 * never has a key.
	 */
	protected boolean checkHaveKey() {
		RoleTeamData teamData = RoleTeamData.getInstance();
		int i = 0;
		switch (_palNo) {
		case 0:
			i = teamData.getHoldThingNum(102)
					+ teamData.getHoldThingNum(104);
			break;

		case 1:
			i = teamData.getHoldThingNum(103)
					+ teamData.getHoldThingNum(105);
			break;
		}
		if (i > 0)
			return true;
		else
			return false;
	}

	/**
	 * Spends item 102 (or 103) before its alternative. It assumes checkHaveKey passed, because it
	 * decrements the alternative even when that one is at zero.
	 */
	protected void useKey() {
		RoleTeamData teamData = RoleTeamData.getInstance();
		switch (_palNo) {
		case 0:
			if (teamData.getHoldThingNum(102) != 0)
				teamData.decreaseThing(102, 1);
			else
				teamData.decreaseThing(104, 1);
			break;

		case 1:
			if (teamData.getHoldThingNum(103) != 0)
				teamData.decreaseThing(103, 1);
			else
				teamData.decreaseThing(105, 1);
			break;
		}
	}

	protected boolean checkHaveSpace() {
		return true;
	}

	/**
	 * Kinds 2, 3, 5, 7 and 8 add one of the indexed entry, and kind 9 adds j*100 money. Kind 9
	 * with j=5 adds 500 and shows prefix + "500" + suffix. Any other kind grants nothing and shows
	 * nothing.
	 */
	protected void getGoods(int i, int j) {
		RoleTeamData teamData = RoleTeamData.getInstance();
		GameDB gameDB = GameDB.getGameDataBase();
		switch (i) {
		case 2:
			teamData.increaseThing(j, 1);
			_scene.setInfo((new StringBuffer())
					.append(GameParameter.C_BATTLE_INFO[2])
					.append(gameDB.getThingData(j).getName()).toString());
			break;

		case 3:
			teamData.increaseMaterial(j, 1);
			_scene.setInfo((new StringBuffer())
					.append(GameParameter.C_BATTLE_INFO[2])
					.append(gameDB.getMaterialData(j).getName())
					.toString());
			break;

		case 5:
			teamData.increaseEquip(j, 1);
			_scene.setInfo((new StringBuffer())
					.append(GameParameter.C_BATTLE_INFO[2])
					.append(gameDB.getEquipData(j).getName()).toString());
			break;

		case 7:
			teamData.increaseMissionThing(j);
			_scene.setInfo((new StringBuffer())
					.append(GameParameter.C_BATTLE_INFO[2])
					.append(gameDB.getDataMissionThing(j)
							.getMissionThingAccount()).toString());
			break;

		case 8:
			teamData.increaseComposeScroll(j);
			_scene.setInfo((new StringBuffer())
					.append(GameParameter.C_BATTLE_INFO[2])
					.append(gameDB.getDataComposeScroll(j).getName())
					.toString());
			break;

		case 9:
			teamData.increaseMoney(j * 100);
			_scene.setInfo((new StringBuffer())
					.append(GameParameter.C_BATTLE_INFO[2])
					.append(j * 100).append(GameParameter.C_BATTLE_INFO[9])
					.toString());
			break;
		}
	}
}
