/*
 * Translates script commands into calls on the single Scene passed to the constructor, on its
 * actors and on the shared RoleTeamData singleton. Script units are tiles or pixels, while actor
 * and camera positions are fixed-point with 10 fractional bits, so values are shifted left by 10
 * on the way in and right by 10 on the way out. Most actor commands look the actor up with
 * getActiveActor on each call rather than caching it. Some commands reach further: they switch the
 * game interface, open a shop, start a battle and hand it the scene's current script unit, or
 * branch the script through jump.
 */
package com.obvilio.script;

import com.obvilio.game.Actor;
import com.obvilio.game.GameInterface;
import com.obvilio.game.GameMainLogic;
import com.obvilio.game.GameRoleData;
import com.obvilio.game.RoleTeamData;
import com.obvilio.game.Scene;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class SceneExecutor extends Executor {

	/**
	 * Holds the battle key and the enemy index range. The same array is filled and passed to
	 * springBattle on every GameSpringBattle call.
	 */
	private int[] _enemyIndex = new int[3];

	private Scene _scene;

	public SceneExecutor(Graphics g, Scene scene) {
		super(g);
		_scene = scene;
	}

	public Actor getActiveActor(int toActoIndex) {
		return _scene.getActiveActor(toActoIndex);
	}

	public Actor fetchActorFromPool(int aniCode) {
		return _scene.fetchActorFromPool(aniCode, -1);
	}

	/**
	 * Tile coordinates become fixed-point pixels. For example, initX 3 with a tile width _bktw of
	 * 16 gives (3 << 10) * 16 = 49152, which is 48 pixels after the >> 10 used by
	 * actorGetPositionX.
	 */
	public void actorInit(int toActoIndex, int initX, int initY, int action) {
		_scene.getActiveActor(toActoIndex).init(
				(initX << 10) * _scene.getBackground()._bktw,
				(initY << 10) * _scene.getBackground()._bkth,
				action);
	}

	public void actorActive(int toActoIndex) {
		_scene.getActiveActor(toActoIndex).activate(_scene, toActoIndex);
	}

	public void actorDisActive(int toActoIndex, int disType) {
		Actor actor = _scene.getActiveActor(toActoIndex);
		// Type 0 deactivates the actor and, for animation indices that need recording, saves its
		// easy info. Any other value calls disLife instead.
		switch (disType) {
		case 0: // 脚本死亡
			actor.disActive();
			if (Actor.isNeedRecord(actor.getAniInx())) {
				actor.recordEasyInfo();
			}
			break;
		default: // 剧情死亡
			actor.disLife();
			break;
		}
	}

	public void actorChangeAction(int toActoIndex, int action, int byForce) {
		// the sign bit forces the action change
		int force = byForce == 0 ? 0 : Integer.MIN_VALUE;
		_scene.getActiveActor(toActoIndex).changeAction(force | action);
	}

	public void actorSetSpeed(int toActoIndex, int vx, int vy) {
		final Actor objActor = _scene.getActiveActor(toActoIndex);
		objActor._vx = vx << 10;
		objActor._vy = vy << 10;
	}

	public void actorAi(int toActoIndex) {
		_scene.getActiveActor(toActoIndex).ai();
	}

	public void actorStep(int toActoIndex) {
		_scene.getActiveActor(toActoIndex).step();
	}

	public boolean isSpecialHandleFinish() {
		return true;
	}

	public void actorNextFrame(int toActoIndex) {
		_scene.getActiveActor(toActoIndex).nextFrame();
	}

	public void actorWalk(int toActoIndex, int posX, int posY) {
		_scene.getActiveActor(toActoIndex).walkTo(posX, posY);
	}

	public void actorStop(int toActoIndex) {
		_scene.getActiveActor(toActoIndex).stop();
	}

	public void actorSpeaker(int toActoIndex, String 话, int time, int param) {
		// An index of -1 addresses no actor; the time argument is then passed to setPoemsInfo and
		// the text is not used.
		if (toActoIndex == -1) {
			_scene.setPoemsInfo(time);
		} else {
			_scene.speak(toActoIndex, 话, time, param);
		}
	}

	public boolean isFinishWord() {
		return true;
	}

	public void actorTransfer(int toActoIndex, int param, int transX,
			int transY) {
		// Sets the position directly in pixels converted to fixed-point, with no walking.
		Actor actor = _scene.getActiveActor(toActoIndex);
		actor._x = transX << 10;
		actor._y = transY << 10;
	}

	public boolean actorIsActionEnd(int toActoIndex) {
		return _scene.getActiveActor(toActoIndex).isActionEnd();
	}

	public int actorGetPositionX(int toActoIndex) {
		return _scene.getActiveActor(toActoIndex)._x >> 10;

	}

	public int actorGetPositionY(int toActoIndex) {
		return _scene.getActiveActor(toActoIndex)._y >> 10;

	}

	public int actorGetCurAction(int toActoIndex) {
		return _scene.getActiveActor(toActoIndex)._curAction;
	}

	public void actorSetFocus(int toActoIndex) {
		final Actor focusActor = _scene.getActiveActor(toActoIndex);
		_scene.setFocusActor(focusActor);
	}

	public void actorEnableAi(int toActoIndex) {
		// 100 addresses both main roles
		if (toActoIndex == 100) {
			// Scans every actor in the active container and matches on animation index 0 or 1, not
			// on the actor index.
			Enumeration elements = _scene.getActiveContainer().elements();
			while (elements.hasMoreElements()) {
				final Actor actor = ((Actor) elements.nextElement());
				switch (actor.getAniInx()) {
				case 0:
				case 1:
					actor.enableAI(true);
					break;
				default:
					break;
				}
			}
		} else {
			_scene.getActiveActor(toActoIndex).enableAI(true);
		}
	}

	public void actorUnableAi(int toActoIndex) {
		// 100 addresses both main roles
		if (toActoIndex == 100) {
			Enumeration elements = _scene.getActiveContainer().elements();
			while (elements.hasMoreElements()) {
				final Actor actor = ((Actor) elements.nextElement());
				switch (actor.getAniInx()) {
				case 0:
				case 1:
					actor.enableAI(false);
					break;
				default:
					break;
				}
			}
		} else {
			_scene.getActiveActor(toActoIndex).enableAI(false);
		}
	}

	public void actorSetPos(int toActoIndex, int posX, int posY) {
		_scene.getActiveActor(toActoIndex).setPosByTile(posX, posY);
	}

	public void actorValidFlag(int toActoIndex, int exist) {
		_scene.getActiveActor(toActoIndex).setValidFlag(exist == 1);
	}

	public boolean actorCollide(int srcActor, int destActor) {
		return _scene.getActiveActor(srcActor).collide(
				_scene.getActiveActor(destActor));
	}

	public void actorWalkTo(int toActoIndex, int posX, int posY) {
		_scene.getActiveActor(toActoIndex).walkTo(posX, posY);
	}

	public void actorShowExpression(int toActoIndex, int exp) {
		_scene.getActiveActor(toActoIndex);
	}

	public void actorWalkToOffset(int toActoIndex, int posOffsetX, int posOffsetY) {
		// The target tile is the main actor's current tile plus the offset, so (0, 1) walks the
		// actor to the tile just below the main actor.
		final Actor focusActor = _scene.getMainActor();
		final Actor actor = _scene.getActiveActor(toActoIndex);
		int posX = focusActor.getCol() + posOffsetX;
		int posY = focusActor.getRow() + posOffsetY;
		actor.walkTo(posX, posY);
	}

	public void createDynamicActor(int toActoIndex, int initX, int initY,
			int action, int byForce) {
		final Actor actor = _scene.fetchActorFromPool(toActoIndex, -1);
		actor.init((initX << 10) * _scene.getBackground()._bktw,
				(initY << 10) * _scene.getBackground()._bkth,
				action);
		if (byForce == 1) {
			// Sets the same sign-bit force flag as actorChangeAction. Here only a byForce of 1
			// sets it, whereas actorChangeAction treats any nonzero value as forced.
			actor.changeAction(action | 0x80000000);
		}
	}

	public void createUndynamicActor(int toActoIndex, int initX, int initY,
			int action, int byForce) {
		final Actor actor = _scene.fetchActorFromPool(toActoIndex, -1);
		actor.init((initX << 10) * _scene.getBackground()._bktw,
				(initY << 10) * _scene.getBackground()._bkth,
				action);
	}

	public void actorMove(int toActoIndex, int destX, int destY, int desAiType) {
		_scene.getActiveActor(toActoIndex).moveTo(destX, destY, desAiType);
	}

	public void actorBlinkMove(int toActoIndex, int destX, int destY, int desAiType) {
		_scene.getActiveActor(toActoIndex).BlinkToPosition(destX, destY,
				desAiType);
	}

	public void actorShake(int toActoIndex, int ratio, int time, int isRot) {

		_scene.getActiveActor(toActoIndex).startToShake(ratio, time, isRot);
	}

	public boolean actorIsFinishWalk(int toActoIndex) {
		return _scene.getActiveActor(toActoIndex).isFinishWalk();
	}

	public void actorSetPosOffset(int srcIndex, int desIndex) {
		Actor srcActor = _scene.getActiveActor(srcIndex);
		Actor desActor = _scene.getActiveActor(desIndex);
		// Moves srcActor onto desActor's current coordinates.
		srcActor.setPosByCoordinate(desActor.getPosX(), desActor.getPosY());
	}

	public boolean actorIsFinishMove(int toActoIndex) {
		return _scene.getActiveActor(toActoIndex).getArriveDesFlagForMove();
	}

	public void specialHandle(int handleIndex, int param0, int param1,
			int param2, int param3) {
		switch (handleIndex) {
		case -1:
			_scene.setSceneEffect(param0, param1);
			break;
		case 0:
			_scene.setPoemsInfo(param0);
			break;
		case 1:
			// Money is taken and the role reset only if the team can pay param0. Otherwise the
			// script branches to param2 and no money is taken.
			if (RoleTeamData.getInstance().getMoney() >= param0) {
				RoleTeamData.getInstance().decreaseMoney(param0);
				_scene.resetRole();
			} else {
				jump(param2);
			}
			break;
		case 2:
			if (param1 == 1) {
				_scene.startUpShake(param0);
			} else {
				_scene.clearShake();
			}
			break;
		case 4:
			_scene.getActiveActor(param0).initContortPara(2);
			break;
		case 5:
			actorChangeAction(param0, param1, param2);
			_scene.getActiveActor(param0).initContortPara(1);
			break;
		case 6:
			_scene.getActiveActor(param0).showExpression(param1, param2);
			break;
		case 7:
			// Both parameters at 0 lock the camera on the main actor. Otherwise they are a tile
			// centre: for example, param0 20 gives (20 << 4) - 160 = 160 pixels for the left edge.
			// setCamera then moves the camera straight to the locked values.
			if (param0 == 0 && param1 == 0) {
				_scene.lockCamera(
						_scene.getMainActor().getXDirLocation(_scene._camw),
						_scene.getMainActor().getYDirLocation(_scene._camh));
			} else {
				_scene.lockCamera(
						((param0 << 4) - 160) << 10,
						((param1 << 4) - 120) << 10);
			}
			_scene.setCamera(_scene._lockCx, _scene._lockCy);
			break;
		case 8:
			_scene.initSceneEffect(param0, param1, param2);
			break;
		}

		// indices above 9 encode a CG: tens digit is the CG id, units digit 1 opens it
		if (handleIndex > 9) {
			if (handleIndex % 10 == 1) {
				_scene.initCg(handleIndex / 10, param0, param1, param2, param3);
			} else
				_scene.closeCg();
		}
	}

	public boolean isDied() {
		RoleTeamData roleTeamData = RoleTeamData.getInstance();
		int role0_HP = roleTeamData.getRoleData(0)
				.getHP();
		int role1_HP = roleTeamData.getRoleData(1)
				.getHP();
		// An HP of 1 or less for either role counts as death. In that case both roles get HP and
		// MP reset before true is returned, so a second call returns false.
		if (role0_HP > 1 && role1_HP > 1) {
			return false;
		}
		for (int i = 0; i < 2; i++) {
			roleTeamData.getRoleData(i).resetHp();
			roleTeamData.getRoleData(i).resetMp();
		}
		return true;
	}

	public void GameScreenShadeStart(int ratio) {
		_scene.startUpShake(ratio);
	}

	public void GameScreenShadeclear() {
		_scene.clearShake();
	}

	public void GameSetScenario(int index, int value) {

		RoleTeamData.getInstance().setScenario(index, value);

		// The script state is refreshed right after the scenario value is stored, before the
		// special values 91 (switch to the win interface) and 1000 (start show) are checked.
		GameMainLogic.getScene().updateScriptState();

		if (value == 91) {
			GameMainLogic.getInstance().changeToInterface(GameInterface.GAME_WIN);
		}

		if (value == 1000) {
			_scene.changeToStartShow();
		}
	}

	public void messageBox(String str) {
		_scene.setInfo(str);
	}

	public void gameRestHandle() {
		_scene.startupRest();
	}

	public void playSound(int soundID) {

	}

	public void stopSound() {

	}

	public void showSpecialWord(int toActoIndex, String 话, int param0,
			int param1) {

	}

	public void IncreaseThing(int classtype, int index, int value) {
		RoleTeamData roleTeamData = RoleTeamData.getInstance();
		// Adds to the team inventory by category. For category 9 the index is a count of hundreds,
		// so 5 adds 500 money. For category 4 the value picks the role and the index picks the
		// skill; updateSkillIndex runs after the skill is added.
		switch (classtype) {
		case 7:
			roleTeamData.increaseMissionThing(index);
			break;
		case 3:
			roleTeamData.increaseMaterial(index, value);
			break;
		case 2:
			roleTeamData.increaseThing(index, value);
			break;
		case 5:
			roleTeamData.increaseEquip(index, value);
			break;
		case 8:
			roleTeamData.increaseComposeScroll(index);
			break;
		case 9:
			roleTeamData.increaseMoney(index * 100);
			break;
		case 4:// 人物掌握的特殊技能（剑圣绝招/魔头附体）
			GameRoleData roleData = roleTeamData.getRoleData(value);
			roleData.addSpecialSkillIndex(index);
			roleData.updateSkillIndex();
			break;
		}
	}

	public void DisposeThing(int classtype, int index, int value) {
		RoleTeamData roleTeamData = RoleTeamData.getInstance();
		// Mirrors IncreaseThing category for category. Category 4 removes the skill but does not
		// call updateSkillIndex.
		switch (classtype) {
		case 7:
			roleTeamData.decreaseMissionThing(index);
			break;
		case 3:
			roleTeamData.decreaseMaterial(index, value);
			break;
		case 2:
			roleTeamData.decreaseThing(index, value);
			break;
		case 5:
			roleTeamData.decreaseEquip(index, value);
			break;
		case 8:
			roleTeamData.decreaseComposeScroll(index);
			break;
		case 9:
			roleTeamData.decreaseMoney(index * 100);
			break;
		case 4:// 人物掌握的特殊技能（剑圣绝招/魔头附体）
			roleTeamData.getRoleData(value).disSpecialSkillIndex(index);
			break;
		}
	}

	public void OpenWeather(int weatherType, int val) {

	}

	public void CloseWeather() {

	}

	public void OpenClock() {

	}

	public void CloseClock() {

	}

	public void SetTime(int curIndex) {

	}

	public void gameOpenShop(int shopID) {
		_scene.changeToShop(shopID);
	}

	public boolean gameIsAllRoleFinishWalk() {
		return _scene.isAllRoleFinishWalk();
	}

	public void gameMouse(String mouseRect) {
	}

	public void gameCreatAllRole() {
		_scene.creatAllRole();
	}

	public void ClockHandle(int startHour, int findHour, int roleIndex,
			int barrierIndex) {

	}

	public void disposeAllRole() {
		_scene.disposeAllRole();
	}

	public void gameTeamIn() {
		_scene.teamIn();
	}

	public boolean isFinishDialog() {
		return _scene.isFinishShowInfo();
	}

	public int gameResult() {
		return _scene.getResult();
	}

	public void gameQuestion(String question, String letter1, String letter2) {
		_scene.question(question, letter1, letter2);
	}

	public void gamePassLevel(int chapterID, int watchPer, int watchTime) {
		// Only in chapter 1, and only while the first scenario value is 3 or less, are both roles
		// set to level 1 before the level is passed.
		if (chapterID == 1) {
			if (RoleTeamData.getInstance().getScenario()[0] <= 3) {
				for (int i = 0; i < 2; i++) {
					RoleTeamData.getInstance().getRoleData(i).setLevel(1);
				}
			}
		}
		_scene.passLevel(chapterID, watchPer, watchTime);
	}

	public int GameGetCameraX() {
		// Converts fixed-point camera values to pixels.
		return _scene._camx >> 10;
	}

	public int GameGetCameraY() {
		return _scene._camy >> 10;
	}

	public int GameGetCameraW() {
		return _scene._camw >> 10;
	}

	public int GameGetCameraH() {
		return _scene._camh >> 10;
	}

	public void GameLockCamera(int centerX, int centerY) {
		// Uses the same tile-centre to top-left conversion as specialHandle case 7. For example,
		// centerY 10 gives 160 - 120 = 40 pixels. Unlike that case, it doesn't call setCamera, so
		// the camera is not moved in this call, and GameIsStableCamera can be polled afterwards.
		int leftUpX = ((centerX << 4) - 160);
		int leftUpY = ((centerY << 4) - 120);
		_scene.lockCamera(leftUpX << 10,
				leftUpY << 10);
	}

	public void GameUnLockCamera() {
		_scene.unlockCamera();
	}

	public boolean GameIsStableCamera() {
		return _scene.isFocusInCamera();
	}

	public void GameSpringBattle(int key, int indexStart, int indexEnd,
			int randomWinLable, int randomWinPro) {
		_enemyIndex[0] = key;
		_enemyIndex[1] = indexStart;
		_enemyIndex[2] = indexEnd;
		// springBattle receives the packed array and the random-win label and probability. When
		// battleScriptCondition holds afterwards, the battle scene is given the current unit's
		// script unit and script data index, in that order.
		_scene.springBattle(_enemyIndex, randomWinLable, randomWinPro, false);
		if (_scene.battleScriptCondition()) {
			GameMainLogic.getBattleScene()._scriptUnit = _scene
					.getCurUnitData().getScriptUnit();
			GameMainLogic.getBattleScene().initScriptParam(
					_scene.getCurUnitData().getCurScriptDataIndex());
		}
	}
}
