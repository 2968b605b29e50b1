/*
 * Drives one battle or town combatant: partner roles 0 to 2, and computer-controlled enemies for
 * higher role numbers. Each tick, ai() runs keyHandler. That dispatches on _state for partners or
 * _enemyState for enemies to a per-state process method, and step() then moves the actor in fixed
 * point, where 1024 units equal one pixel. A shot starts when a held key charges power in
 * _mainActorInfo[8]. Releasing the key moves through the fire states, which fill _bParam, spawn
 * rounds through firing/generateBomb and record their ids in _bombId so bombChangeFocus can hand
 * camera focus to the shell. HP, rage and fuel live in _mainActorInfo, and partner HP and fuel are
 * written back to RoleTeamData.
 */
package com.obvilio.game;

import com.obvilio.customise.Function;
import com.obvilio.database.Data;
import com.obvilio.database.DataTable;
import com.obvilio.database.GameDB;
import com.obvilio.engine.Avatar;
import com.obvilio.engine.KeyCode;
import com.obvilio.engine.ResourceManager;

import javax.microedition.lcdui.Graphics;

/**
 * 
 * protected int[] _mainActorInfo; 0 队伍索引 1 role编号 2 角度 3 地形角度 4 显示油量 5 当前油量 6 增加或减少的油量 7
 * 力度反馈栏 8 力度 9 显示hp 10 当前hp 11 增加或减少的hp 12 最大hp 13 显示怒气 14 当前怒气 15 增加或减少的怒气 16
 * 物攻加成 18 设置的炮 19 设置的子弹 20 投掷武器 21 要使用的道具 23 攻击时的攻击状态 26 护甲防御力
 * 
 * protected int[] _rcInfo; 0 敌人分析时进行的决策 1 敌人瞄准的目标 2 剩余行走次数
 * 
 * protected int[] _bParam; 0-9 同bomb参数 10 每轮发射数 11 发射轮数 12 发射者敌我信息 13 瞄准目标x 14 瞄准目标y
 * 15 损伤量 17 炮弹种类
 * 
 * protected int[] _numInfo; 0 动画种类 1 数字 2 余下帧数 3 动画更新间隔
 * 
 * protected int[] _bombId; 子弹id数组
 */

public class MainActor extends Actor implements Follower {
	/**
	 * Rows are cumulative percentage thresholds, indexed by the number of options minus one. With
	 * two options, a roll below 80 picks the first option and 80 to 99 picks the second.
	 * analyseFireProcess and analyseToolProcess read these rows.
	 */
	protected static final byte[][] C_ARR_RATE = { { 100 }, { 80, 100 }, { 70, 90, 100 }, };
	protected static final byte[][] C_TOOL_RATE = { { 100 }, { 80, 100 }, { 60, 90, 100 }, };
	/**
	 * Drop-choice thresholds for creatBoxOrMoney. With three possible drops, rolls below 30, from
	 * 30 to 69, and from 70 to 99 pick drops 0, 1 and 2.
	 */
	protected static final byte[][] C_TOOL_RATE0 = { { 100 }, { 80, 100 }, { 30, 70, 100 }, };
	/**
	 * creatAngryInfo indexes this by _type, so only types 0 to 2 have an entry.
	 */
	protected static final byte[] BOMB_ANGRY = { 18, 24, 25 };// 3种角色怒气技用炮弹类型

	/**
	 * Allocated with 27 slots in initInfo. The shown values in slots 4, 9 and 13 ease toward the
	 * current values in slots 5, 10 and 14 inside countFuelLine, countHpLine and countSpLine on
	 * every draw, and the delta slots 6, 11 and 15 set the step size.
	 */
	protected int[] _mainActorInfo;
	/**
	 * Every slot starts at -1. Slot 1 holds the target actor id chosen by calcuAim, and slot 2
	 * counts the enemy's remaining walk ticks.
	 */
	protected int[] _rcInfo;
	/**
	 * firing copies the first 18 slots for each round. Slots 10 and 11 are the rounds per volley
	 * and the volleys still to fire, and initBombfire decrements slot 11.
	 */
	protected int[] _bParam;
	/**
	 * setUseInfo or enemySetUseInfo loads slots 0 to 3 from tool table 2. Slot 0 chooses the case
	 * in useTool, and slot 3 decides in effectProcess whether the turn continues. Slot 4 counts
	 * the turns to skip and is decremented in takeFocus.
	 */
	protected int[] _toolInfo;
	/**
	 * Floating-number state used by drawActorInfo. Slot 2 is a frame countdown that each draw
	 * decrements. Once countHpLine sets it to -1, isHurtOver reports true.
	 */
	protected int[] _numInfo;
	/**
	 * Holds x/y offset pairs for partners. Enemies use slots 0 and 1 as a radius and a vertical
	 * offset, as read in takeCrenel.
	 */
	private int[] crenelPos; // 炮点坐标
	/**
	 * Holds one slot per volley. generateBomb fills it, and bombChangeFocus clears slots to -1.
	 */
	protected int[] _bombId;
	/**
	 * The partner state that partnerAi dispatches on. 0 is idle or input, 9 is dead and 10 is
	 * knocked-back flight.
	 */
	private int _state;
	/**
	 * The enemy state that enemyAi dispatches on. State 6 runs analyseProcess, which picks the
	 * next action.
	 */
	private int _enemyState;
	/**
	 * A simulated key press consumed by adversaryKeyHandler. It is reset to 0 once handled, which
	 * falls through to that method's default branch.
	 */
	private int _enemyKeyCode;
	/**
	 * A frame countdown shared by the timed states (firing gaps, tool effects, flight, rage). Each
	 * of those states decrements it before it acts.
	 */
	private int _stopTime;
	private boolean _firing; // 正在预览发射子弹
	private boolean _fireFinish; // 发射完毕，用于表示自动分析结束
	private boolean _throwing; // 正在预览投掷型武器
	private boolean _recordFire; // 是否记录前一次为预览发射
	private boolean _recordThrow; // 是否记录前一次为预览投掷
	/**
	 * Stays true while a tool may still be used this turn. takeFocus sets it at the start of each
	 * turn, and effectProcess clears it.
	 */
	private boolean _useTool;
	private boolean _useToolFinish;
	private boolean _angrying; // 正在预览怒气技
	private boolean _angryEye; // 正在放怒气技眼的动画
	/**
	 * Set to true only for roles 0 to 2 that exist in the team. It selects partnerAi over enemyAi,
	 * and a pose-row width of 14 over 4 in checkTerrain.
	 */
	private boolean _partnerAi;
	private String _name;

	/**
	 * Set by teachinfo. While a shot is armed, teaching() forces _teachAngle and _teachPower on
	 * every tick.
	 */
	private boolean _teaching;
	private int _teachKind;
	private int _teachTarget;
	private int _teachAngle;
	private int _teachPower;

	/**
	 * A static field initialised when the class loads, so Scene._resource must be ready before
	 * MainActor is first used.
	 */
	private static Avatar _circle = Scene._resource.getAvatation(71);
	// 整队跟随处理
	public FollowManager _followManager;

	public MainActor(int type, Avatar anim) {
		super(type, anim);
	}

	/**
	 * Must run after super.init, because initInfo reads Scene._actorInitData using the _id the
	 * superclass has set.
	 */
	public boolean init(byte[] data) {
		super.init(data);
		initInfo();
		return true;
	}

	public void init(int type, int x, int y) {
		super.init(type, x, y);
		initInfo();
	}

	/**
	 * The team index is later copied into _bParam[12] as the shooter's side. It is also used to
	 * clear Scene._actorExistFlag when an enemy dies.
	 */
	public void initTeamIndex(int index) {
		_mainActorInfo[0] = index;
	}

	/**
	 * The table row is copied, so the actor keeps its own array of offsets.
	 */
	private void loadCrenelPos(int[] crenelData) {
		crenelPos = new int[crenelData.length];
		System.arraycopy(crenelData, 0, crenelPos, 0, crenelPos.length);
	}

	/**
	 * Allocates every info array fresh, so nothing carries over from an earlier init. The role
	 * number comes from column 9 of the scene's init data. If a partner role is absent from the
	 * team, the method returns right after loading the role name. _partnerAi then stays false, and
	 * the defaults below and changeState(0) are skipped.
	 */
	public void initInfo() {
		_mainActorInfo = new int[27];
		_bParam = new int[18];
		_rcInfo = new int[5];
		_numInfo = new int[4];
		_toolInfo = new int[5];

		_partnerAi = false;
		_useTool = true;

		// -1 here means no floating number is shown, and that there is no AI decision or target.
		for (int i = 0; i < _numInfo.length; i++)
			_numInfo[i] = -1;
		for (int i = 0; i < _rcInfo.length; i++)
			_rcInfo[i] = -1;

		_mainActorInfo[1] = Scene._actorInitData[_id][9];
		GameDB database = GameDB.getGameDataBase();
		DataTable data = database.getData(1, _mainActorInfo[1]);
		_mainActorInfo[25] = data.getIntItem(15);
		_name = data.getStringItem(1);
		if (_mainActorInfo[1] <= 2) {
			if (!RoleTeamData.getInstance().getExistFlag(_mainActorInfo[1]))
				return;
			updateMainInfo();
			_partnerAi = true;
			// Every partner reads its muzzle offsets from role row 0 of table 1, whatever its own
			// role number is.
			loadCrenelPos(database.getData(1, 0).getArrayItem(14));
			int[] equips = RoleTeamData.getInstance().getRoleData(_mainActorInfo[1]).getEquipInx();
			_mainActorInfo[18] = equips[4];
			DataTable weapon = database.getData(3, _mainActorInfo[18]);
			// Item 8 of the equipped weapon row chooses the cannon part shown on the sprite.
			_anim.setCurMouldPart(1, weapon.getIntItem(8));
		} else {
			// Enemies take their max HP from data item 3. updateEnemyInfo then starts both current
			// and shown HP at that maximum.
			_mainActorInfo[12] = data.getIntItem(3);
			updateEnemyInfo();
			loadCrenelPos(database.getData(1, _mainActorInfo[1]).getArrayItem(14));
		}
		_mainActorInfo[2] = 0;
		_mainActorInfo[3] = 0;
		_mainActorInfo[4] = 100;
		_mainActorInfo[5] = 100;
		_mainActorInfo[8] = 0;
		_mainActorInfo[7] = 0;
		_mainActorInfo[14] = 0;
		_mainActorInfo[17] = 0;
		_mainActorInfo[19] = 0;
		_mainActorInfo[20] = 0;
		_mainActorInfo[21] = 0;
		_mainActorInfo[24] = 0;
		_firing = false;
		_throwing = false;

		// A partner that arrives with 0 HP is raised to 1 HP, and that value is saved to its role
		// data, so it does not begin the battle already dead.
		if (_mainActorInfo[10] == 0) {
			_mainActorInfo[10] = 1;
			_mainActorInfo[9] = 1;
			RoleTeamData.getInstance().getRoleData(_mainActorInfo[1]).setCurHp(1);
		}
		// Pose 4 is the idle pose. checkTerrain picks the flat, uphill or downhill version from
		// the ground slope.
		checkTerrain(4, _flipFlag);
		changeState((byte) 0);
	}

	/**
	 * Role index slots 3, 2 and 6 feed max HP, current HP and armour. The shown HP snaps to the
	 * current value, so no bar animation plays.
	 */
	public void updateMainInfo() {
		int[] temp = RoleTeamData.getInstance().getRoleData(_mainActorInfo[1]).getRoleInx();
		_mainActorInfo[12] = temp[3];
		_mainActorInfo[10] = temp[2];
		_mainActorInfo[9] = _mainActorInfo[10];
		_mainActorInfo[26] = temp[6];
	}

	public void updateEnemyInfo() {
		_mainActorInfo[10] = _mainActorInfo[12];
		_mainActorInfo[9] = _mainActorInfo[10];
	}

	/**
	 * Damage is the role's attack plus the percentage bonus in slot 16. For example, attack 200
	 * with bonus 30 gives (204800*30/100)>>10 = 60, for 260 in total. One shell of the equipped
	 * type is then used up, and when the package has none left, equip slot 5 switches to shell 10.
	 */
	public void updateMainBombInfo() {
		GameRoleData temp = RoleTeamData.getInstance().getRoleData(_mainActorInfo[1]);
		int[] equips = temp.getEquipInx();
		_mainActorInfo[19] = equips[5];
		_mainActorInfo[18] = equips[4];

		int[] roleInfo = temp.getRoleInx();
		_bParam[15] = roleInfo[4];
		_bParam[15] += (_bParam[15] << 10) * _mainActorInfo[16] / 100 >> 10;
		RoleTeamData.getInstance().consumeBomb(_mainActorInfo[19], -1);
		if (!RoleTeamData.getInstance().getPackageExist(2)[_mainActorInfo[19]])
			temp.getIntoEquip(5, 10);
	}

	/**
	 * Enemy damage is data item 4 plus the same percentage bonus, plus item 7 of the selected
	 * shell's row in table 4.
	 */
	public void updateEnemyBombInfo() {

		GameDB database = GameDB.getGameDataBase();
		DataTable data = database.getData(1, _mainActorInfo[1]);
		_bParam[15] = data.getIntItem(4);
		_bParam[15] += (_bParam[15] << 10) * _mainActorInfo[16] / 100 >> 10;
		data = database.getData(4, _mainActorInfo[19]);
		_bParam[15] += data.getIntItem(7);
	}

	/**
	 * Works like updateMainBombInfo but uses role slot 5 for damage and equip slot 6 for the
	 * thrown item. When the thrown item runs out, the equip slot is set back to 0.
	 */
	public void updateMainThrowInfo() {
		GameRoleData temp = RoleTeamData.getInstance().getRoleData(_mainActorInfo[1]);
		int[] equips = temp.getEquipInx();
		_mainActorInfo[20] = equips[6];

		int[] roleInfo = temp.getRoleInx();
		_bParam[15] = roleInfo[5];
		_bParam[15] += (_bParam[15] << 10) * _mainActorInfo[16] / 100 >> 10;
		RoleTeamData.getInstance().consumeBomb(_mainActorInfo[20], -1);
		if (!RoleTeamData.getInstance().getPackageExist(2)[_mainActorInfo[20]])
			temp.getIntoEquip(6, 0);
	}

	/**
	 * The rage shot ignores the slot-16 bonus and uses up no shell. It subtracts the equipped
	 * shell's item 7 from the base attack and adds shell 0's item 7 instead.
	 */
	public void updateMainAngryInfo() {
		GameRoleData temp = RoleTeamData.getInstance().getRoleData(_mainActorInfo[1]);
		int[] equips = temp.getEquipInx();
		_mainActorInfo[19] = equips[5];
		_mainActorInfo[18] = equips[4];

		int[] roleInfo = temp.getRoleInx();
		_bParam[15] = roleInfo[4];
		GameDB database = GameDB.getGameDataBase();
		DataTable data = database.getData(4, _mainActorInfo[19]);
		_bParam[15] -= data.getIntItem(7);
		data = database.getData(4, 0);
		_bParam[15] += data.getIntItem(7);
	}

	/**
	 * Called when this actor's turn begins, and returns false when the turn must be skipped. After
	 * setStopIcon, slot 4 is 1 and status 23 is 4. The next call drops the counter to 0 and
	 * returns false. The call after that finds 0 and clears the status. A dead actor (state 9)
	 * also returns false. Otherwise every fire, throw, rage and tool flag is reset and the tool UI
	 * is reopened.
	 */
	public boolean takeFocus() {
		_mainActorInfo[8] = 0;
		_mainActorInfo[16] = 0;
		_rcInfo[1] = -1;
		if (_toolInfo[4] <= 0)
			_mainActorInfo[23] = 0;
		else {
			_toolInfo[4]--;
			if (_mainActorInfo[23] == 4)
				return false;
		}
		if (_state == 9)
			return false;

		_firing = false;
		_fireFinish = false;
		_throwing = false;
		_angrying = false;
		_useTool = true;
		_useToolFinish = false;
		SceneUI.getInstance().closeSceneUI();
		SceneUI.getInstance().setCloseToolGrid(false);
		GameUI.getInstance().setToolUse(true);
		_scene._bk.operateBlackScreen(false);
		return true;
	}

	public boolean useTooleFinish() {
		return _useToolFinish && !_useTool;
	}

	public void ai() {
		keyHandler();
	}

	/**
	 * deathCount runs after either AI branch, so falling off the map is checked on every AI tick.
	 */
	public void keyHandler() {
		if (!isExecuteAI())
			return;
		if (_partnerAi)
			partnerAi();
		else
			enemyAi();
		deathCount();
	}

	public void partnerAi() {
		switch (_state) {
		case 0:
			if (Scene._isInCity) {
				if (isFollower()) {
					followHandle();
				} else {
					cityKeyHandler();
				}
			} else
				battleKeyHandler();
			break;
		case 1:
			fireProcess();
			break;
		case 2:
			firingProcess();
			break;
		case 3:
			throwProcess();
			break;
		case 4:
			throwingProcess();
			break;
		case 5:
			jumpProcess();
			break;
		case 6:
			useProcess();
			break;
		case 7:
			effectProcess();
			break;
		case 8:
			hurtProcess();
			break;
		case 9:
			deathProcess();
			break;
		case 10:
			flyProcess();
			break;
		case 11:
			angryInit();
			break;
		case 12:
			angryFireProcess();
			break;
		default:
			break;
		}
		// Camera hand-off to the live shell happens before the UI update, so SceneUI is fed only
		// while this actor still holds focus.
		bombChangeFocus();
		if (_scene.getFocusActor()._id != _id)
			return;
		SceneUI.getInstance().changeInfo(_mainActorInfo);
		SceneUI.getInstance().setRoleName(_name);
	}

	public void enemyAi() {
		switch (_enemyState) {
		case 0:
			adversaryKeyHandler();
			break;
		case 1:
			enemyFireProcess();
			break;
		case 2:
			enemyFiringProcess();
			break;
		case 4:
			enemyUesProcess();
			break;
		case 5:
			enemyEffectProcess();
			break;
		case 6:
			analyseProcess();
			break;
		case 7:
			enemyFlyProcess();
			break;
		case 8:
			enemyHurtProcess();
			break;
		default:
			break;
		}
		bombChangeFocus();
		if (_scene.getFocusActor()._id != _id)
			return;
		SceneUI.getInstance().setRoleName(_name);
	}

	/**
	 * Damage is current HP plus armour, so after consumeHp removes the armour the full HP is still
	 * lost. For example, HP 50 with armour 10 gives -60, then -50 after armour, which reaches 0
	 * and calls death. If this actor had focus, the battle result is updated and bombing ends.
	 */
	public void deathCount() {
		if (_y + ((_t - 320) << 10) > Scene._maph) {
			consumeHp(-_mainActorInfo[10] - _mainActorInfo[26]);
			if (_scene.getFocusActor() == this) {
				Scene.getInstance().updateBattleResult();
				_scene.endBombing();
			}
		}
	}

	/**
	 * The displacement for this tick is taken from the velocity before acceleration is added, so a
	 * change in acceleration only shows up on the next tick. Velocities are clamped to the limits
	 * _fx and _fy in the direction of acceleration. Horizontal motion is cancelled when the move
	 * would leave the range from 0 to the map width.
	 */
	public void step() {
		if (!isExecuteStep())
			return;
		// 当前动画更新
		nextFrame();
		// 移动
		_dx = _vx;
		_dy = _vy;

		_vx += _ax;
		_vx = (_ax > 0 && _vx > _fx) ? _fx : _vx;
		_vx = (_ax < 0 && _vx < _fx) ? _fx : _vx;
		_vy += _ay;
		_vy = (_ay > 0 && _vy > _fy) ? _fy : _vy;
		_vy = (_ay < 0 && _vy < _fy) ? _fy : _vy;
		if (_x + _dx <= 0 || _x + _dx >= Scene._mapw << 10) {
			_vx = 0;
			_dx = 0;
		}

		checkLeftWall(0);
		checkRightWall(0);
		_x += _dx;
		_y += _dy;

		// 判断是否脚下有地,若有高度则加入下落计算
		checkGround();
	}

	/**
	 * The aim circle is drawn only for the focused partner in battle, and only while hit state
	 * 0x03 is not set. The clip is reset to the full 240x320 screen around the info drawing so the
	 * bars are not clipped to the sprite.
	 */
	public void draw(Graphics g, int cameraX, int cameraY, int viewW, int viewH) {
		if (_scene.getFocusActor()._id == _id && !Scene._isInCity && _mainActorInfo[1] <= 2
				&& !Scene.getInstance().isHitState(0x03))
			drawCircle(g, cameraX, cameraY);
		super.draw(g, cameraX, cameraY, viewW, viewH);
		g.setClip(0, 0, 240, 320);
		drawActorInfo(g, cameraX, cameraY);
		g.setClip(0, 0, 240, 320);
	}

	// 城内
	private void cityKeyHandler() {
		if (Scene.getInstance()._isChangetoNewScene == true) {
			return;
		}
		// Key 1 walks left and key 2 walks right. Key 16 leaves the current pose as it is, and any
		// other key returns to idle.
		switch (KeyCode.getCurKey()) {
		case 1:
			leftWalk();
			break;
		case 2:
			rightWalk();
			break;
		case 16:
			break;
		default:
			changeToWait();
		}
	}

	/**
	 * During a scene tutorial step, only the expected key is accepted. Steps 1 to 7 map to key
	 * bits 4, 8, 1, 2, 16, 512 and 131072, and any other key is cleared. The walk step ends once
	 * the actor's x is within 5 pixels of the scene's target. Key 512 closes the step right away.
	 */
	private void teachFront() {
		if (_scene.getceneTeach()) {
			int a = 0;
			switch (_scene.getPressKey()) {
			case 1:
				a = 4;
				break;
			case 2:
				a = 8;
				break;
			case 3:
				a = 1;
				break;
			case 4:
				a = 2;
				break;
			case 5:
				a = 16;
				break;
			case 6:
				a = 512;
				break;
			case 7:
				a = 131072;
				break;
			}
			if (a != KeyCode.getCurKey()) {
				KeyCode.resetCurKey();
				return;
			}
			switch (KeyCode.getCurKey()) {
			case 1:
			case 2:
				if (((_x >> 10) >= _scene.getMoveValue() - 5) && ((_x >> 10) <= _scene.getMoveValue() + 5)) {
					changeToWait();
					_scene.closeSceneTeachOne();
					KeyCode.resetCurKey();
				}
				break;
			case 512:
				_scene.closeSceneTeachOne();
				break;
			}
		}
	}

	// 战斗键盘处理
	private void battleKeyHandler() {
		if (noRespondKey()) {
			changeToWait();
			return;
		}
		// teaching() may clear the key before it is read, which sends a tutorial shot straight to
		// the release branch.
		teachFront();
		teaching();
		int tempKey = KeyCode.getCurKey();

		// While charging, every key except the charging one is discarded. Releasing that key
		// therefore lands in the default branch, which launches the shot.
		if ((_firing && tempKey != 16) || (_throwing && tempKey != 32768)
				|| (_angrying && tempKey != 131072)) {
			KeyCode.resetCurKey();
			tempKey = KeyCode.getCurKey();
		}

		switch (tempKey) {
		case 1:
			leftWalk();
			break;
		case 2:
			rightWalk();
			break;
		case 4:
			upAngle();
			changeToWait();
			break;
		case 8:
			downAngle();
			changeToWait();
			break;
		// Key 1024 jumps left and key 4096 jumps right, and each jump costs 25 fuel.
		case 1024:
			leftJump();
			break;
		case 4096:
			rightJump();
			break;
		case 16:
			fireOrder();
			changeToWait();
			break;
		case 32768:
			throwOrder();
			changeToWait();
			break;
		case 131072:
			angryOrder();
			changeToWait();
			break;
		case 262144:
		case 524288:
			break;
		case 512:
			// The tool menu opens only once the camera has stopped and no tool has been used this
			// turn.
			if (_scene.isCameraStop() && _useTool) {
				SceneUI.getInstance().changeState();
				KeyCode.resetCurKey();
				changeToWait();
			}
			break;
		default:
			// With double attack, the release after the first shot re-arms the same kind of shot
			// using the power saved in slot 7. Because this clears status 23, _recordFire becomes
			// false on that pass, so the shot repeats exactly once.
			if (isDoubleAttach() && (_recordFire || _recordThrow)) {
				_firing = _recordFire ? _recordFire : _firing;
				_throwing = _recordThrow ? _recordThrow : _throwing;
				_mainActorInfo[23] = (_recordFire || _recordThrow) ? 0 : _mainActorInfo[23];
				if (_mainActorInfo[23] == 0) {
					_mainActorInfo[8] = _mainActorInfo[7];
					KeyCode.resetCurKey();
				}
			}
			if (_firing) {
				// Moves to the next pose, which is the fire pose, before state 1 waits for that
				// animation to end.
				changeAction(++_action | _flipFlag);
				changeState((byte) 1);
				creatFireEffectActor();
				_recordFire = isDoubleAttach();
			} else if (_throwing) {
				checkTerrain(2, _flipFlag);
				changeState((byte) 3);
				_recordThrow = isDoubleAttach();
			} else if (_angrying) {
				// The rage shot darkens the screen and starts effect 78. State 11 then runs
				// angryInit's two 10-frame phases.
				_scene._bk.operateBlackScreen(true);
				_stopTime = 10;
				cteatAngryEffectActor(78, 0);
				changeState((byte) 11);
			} else
				changeToWait();
			KeyCode.resetCurKey();
			break;
		}
	}

	/**
	 * Input is ignored during a scene change or an open menu, when hit state 0 is not set, when
	 * the camera is still moving while this actor stands still, and when another actor has focus.
	 */
	private boolean noRespondKey() {
		boolean changeScene = Scene.getInstance()._isChangetoNewScene;
		boolean sceneOpen = SceneUI.getInstance().isOpen();
		boolean isHit = !_scene.isHitState(0x00);
		boolean waitPartens = !Scene.getInstance().isCameraStop() && _dx == 0;
		boolean notFocus = _scene.getFocusActor()._id != _id;
		return (changeScene || sceneOpen || isHit || waitPartens || notFocus);
	}

	/**
	 * Enemy input is held while the camera moves and the actor stands still, and also while
	 * another actor has focus.
	 */
	private boolean noRespondEnemyKey() {
		boolean waitPartens = Scene.getInstance().isCameraStop() || _dx != 0;
		boolean focus = _scene.getFocusActor()._id == _id;
		return (!waitPartens || !focus);
	}

	/**
	 * Partners use pose 4 plus the angle band from calAngle (0, 2, 4 or 6). Enemies always use
	 * pose 0.
	 */
	public void adjustAngle() {
		changeAction((!_partnerAi ? 0 : 4) + (!_partnerAi ? 0 : calAngle()) | _flipFlag);
	}

	/**
	 * Waits for the fire animation to end, then builds the shot parameters and hands over to state
	 * 2, which paces the volleys.
	 */
	private void fireProcess() {
		if (!isActionEnd())
			return;
		fireOrThrow();
		changeToWait();
		changeState((byte) 2);
	}

	private void firingProcess() {
		if (--_stopTime > 0)
			return;
		initBombfire();
	}

	/**
	 * There is no frame gap in state 4, so throwingProcess fires volleys on consecutive ticks.
	 */
	private void throwProcess() {
		if (!isActionEnd())
			return;
		fireOrThrow();
		changeState((byte) 4);
	}

	private void throwingProcess() {
		initBombfire();
	}

	/**
	 * Adds _gravity only while the actor is rising. Landing is detected when step produced no
	 * vertical displacement, and the actor then returns to state 0 in its idle pose.
	 */
	private void jumpProcess() {
		_vy += (_vy < 0) ? _gravity : 0;
		if (_dy == 0) {
			changeState((byte) 0);
			checkTerrain(4, _flipFlag);
		}
	}

	private void useProcess() {
		if (!canUseTool())
			return;
		setUseInfo();
		useTool();
	}

	/**
	 * After the effect countdown, a tool whose slot 3 is 0 only locks the tool grid, and the actor
	 * keeps its turn in state 0. A nonzero value marks the tool as finished, which is what
	 * useTooleFinish reports.
	 */
	private void effectProcess() {
		if (--_stopTime > 0)
			return;
		if (_toolInfo[3] == 0) {
			_useTool = false;
			changeState((byte) 0);
			SceneUI.getInstance().setCloseToolGrid(true);
			GameUI.getInstance().setToolUse(false);
		} else {
			_useTool = false;
			_useToolFinish = true;
			changeState((byte) 0);
			GameUI.getInstance().setToolUse(false);
		}
		switch (_toolInfo[0]) {
		case 0x03:
			changeState((byte) 0);
			break;
		}
	}

	private void hurtProcess() {
		if (!isActionEnd())
			return;
		// Being hit while volleys remain cancels the rest of the shot.
		if (_bParam[11] > 0) {
			_bParam[11] = 0;
			_stopTime = 0;
		}
		changeToWait();
		changeState((byte) 0);
	}

	/**
	 * State 9 is never left, so a dead partner stays in its death pose.
	 */
	private void deathProcess() {
		if (!isActionEnd())
			return;
	}

	/**
	 * Types above 2 use the enemy version. Partners take pose 43 for 6 frames in state 10.
	 */
	public void fiyEffect() {
		if (_type > 2) {
			enemyFiyEffect();
			return;
		}
		cteatEffectActor(75, _toolInfo[1]);
		_stopTime = 6;
		changeState((byte) 10);
		changeAction(43);
	}

	/**
	 * When the countdown ends in pose 43, the actor switches to pose 4 and waits another 10
	 * frames. When the next countdown ends, it returns to state 0.
	 */
	private void flyProcess() {
		if (--_stopTime > 0)
			return;
		if (_action != 43)
			changeState((byte) 0);
		else {
			_stopTime = 10;
			_action = 4 | _flipFlag;
			changeToWait();
		}
	}

	/**
	 * Runs in two phases. When the first countdown ends, it spends 100 rage, spawns effect 77 at
	 * the muzzle and waits 10 frames. When the second ends, it moves to the next pose and enters
	 * state 12 to fire.
	 */
	private void angryInit() {
		if (--_stopTime > 0)
			return;
		if (_angryEye) {
			_angryEye = false;
			checkTerrain(++_action, _flipFlag);
			changeState((byte) 12);
		} else {
			_angryEye = true;
			consumeAngry(-100);
			_stopTime = 10;
			Assistant temp = (Assistant) Scene.fetchActorForBomb(77);
			temp.init(0, takeCrenel(0), takeCrenel(1));
		}

	}

	private void angryFireProcess() {
		if (!isActionEnd())
			return;
		fireAngry();
		changeToWait();
		changeState((byte) 0);
	}

	/**
	 * The aim angle is clamped to 0 to 90 degrees, and each step can change the pose band.
	 */
	private void upAngle() {
		_mainActorInfo[2]++;
		_mainActorInfo[2] = Math.min(_mainActorInfo[2], 90);
		adjustAngle();
		checkTerrain(_action, _flipFlag);
	}

	private void downAngle() {
		_mainActorInfo[2]--;
		_mainActorInfo[2] = Math.max(_mainActorInfo[2], 0);
		adjustAngle();
		checkTerrain(_action, _flipFlag);
	}

	/**
	 * In battle, each walk tick costs 3 fuel, and walking is free in town. If that would push fuel
	 * below 0, the cost is refunded and the actor stops. With 2 fuel, for example, 2-3 = -1, fuel
	 * goes back to 2 and there is no movement. The speed of 4096 is 4 pixels per tick.
	 */
	private void leftWalk() {
		checkTerrain(1, Integer.MIN_VALUE);
		_mainActorInfo[5] -= (Scene._isInCity ? 0 : 3);
		if (_mainActorInfo[5] < 0) {
			_mainActorInfo[5] += 3;
			changeToWait();
			return;
		}
		_vx = -4096;
	}

	private void rightWalk() {
		checkTerrain(1, 0);
		_mainActorInfo[5] -= (Scene._isInCity ? 0 : 3);
		if (_mainActorInfo[5] < 0) {
			_mainActorInfo[5] += 3;
			changeToWait();
			return;
		}
		_vx = 4096;
	}

	/**
	 * Each held tick adds 3 power, capped at 99, so charging from 0 to full takes 33 ticks.
	 */
	private void fireOrder() {
		_mainActorInfo[8] += 3;
		_mainActorInfo[8] = Math.min(_mainActorInfo[8], 99);
		_firing = true;
	}

	private void throwOrder() {
		_mainActorInfo[8] += 3;
		_mainActorInfo[8] = Math.min(_mainActorInfo[8], 99);
		_throwing = true;
	}

	/**
	 * Costs 25 fuel and is refunded if fuel would go below 0. The launch is 8 pixels per tick
	 * sideways and 20 upward, and state 5 waits for landing.
	 */
	private void leftJump() {
		_mainActorInfo[5] -= 25;
		if (_mainActorInfo[5] < 0) {
			_mainActorInfo[5] += 25;
			_vx = 0;
			_vy = 0;
			return;
		}
		_vx = -8192;
		_vy = -20480;
		checkTerrain(12, Integer.MIN_VALUE);
		changeState((byte) 5);
	}

	private void rightJump() {
		_mainActorInfo[5] -= 25;
		if (_mainActorInfo[5] < 0) {
			_mainActorInfo[5] += 25;
			_vx = 0;
			_vy = 0;
			return;
		}
		_vx = 8192;
		_vy = -20480;
		checkTerrain(12, 0);
		changeState((byte) 5);
	}

	/**
	 * The rage shot can be armed only with a full 100 rage.
	 */
	private void angryOrder() {
		if (_mainActorInfo[14] < 100)
			return;
		_mainActorInfo[8] += 3;
		_mainActorInfo[8] = Math.min(_mainActorInfo[8], 99);
		_angrying = true;
	}

	/**
	 * Shot data must be loaded before creatBombInfo or creatThrowInfo reads slots 18 to 20. The
	 * countdown timer is left open in tutorials.
	 */
	private void fireOrThrow() {
		if (_firing) {
			_firing = false;
			updateMainBombInfo();
			creatBombInfo();
			if (!_teaching)
				SceneUI.getInstance().closeCountDown();
		}
		if (_throwing) {
			_throwing = false;
			updateMainThrowInfo();
			creatThrowInfo();
			if (!_teaching)
				SceneUI.getInstance().closeCountDown();
		}
	}

	private void fireAngry() {
		if (_angrying) {
			_angrying = false;
			updateMainAngryInfo();
			creatAngryInfo();
			if (!_teaching)
				SceneUI.getInstance().closeCountDown();
		}
	}

	/**
	 * Setting _fireFinish makes noAnalyse block any further analysis for the rest of this enemy's
	 * turn.
	 */
	private void enemyFire() {
		if (_firing) {
			_firing = false;
			_fireFinish = true;
			updateEnemyBombInfo();
			creatEnemyBombInfo();
			if (!_teaching)
				SceneUI.getInstance().closeCountDown();
		}
	}

	/** 道具6、7随时可用，其余需为焦点且镜头停止 */
	private boolean canUseTool() {
		switch (_mainActorInfo[21]) {
		case 6:
		case 7:
			return true;
		default:
			return _scene.getFocusActor()._id == _id && _scene.isCameraStop();
		}
	}

	/**
	 * Records the chosen tool, and state 6 retries useProcess each tick until canUseTool allows
	 * it.
	 */
	public void setUesTool(int toolId) {
		_mainActorInfo[21] = toolId;
		changeState((byte) 6);
	}

	/**
	 * Table 2 items 3, 7, 5 and 4 give the effect kind, the visual, the amount and the
	 * continue-turn flag.
	 */
	private void setUseInfo() {

		GameDB database = GameDB.getGameDataBase();
		DataTable data = database.getData(2, _mainActorInfo[21]);
		_toolInfo[0] = data.getIntItem(3);
		_toolInfo[1] = data.getIntItem(7);
		_toolInfo[2] = data.getIntItem(5);
		_toolInfo[3] = data.getIntItem(4);
	}

	private void useTool() {

		// Every handled kind ends in state 7, where effectProcess waits out _stopTime. Kinds that
		// set it to 0 finish on the next tick. An unknown kind returns and stays in state 6.
		switch (_toolInfo[0]) {
		case 0x01:
			consumeHp(_toolInfo[2]);
			cteatEffectActor(75, _toolInfo[1]);

			_numInfo[0] = 1;
			_stopTime = 20;
			_toolInfo[4] = 0;
			break;
		case 0x02:
			consumeHp(_toolInfo[2]);
			cteatEffectActor(75, _toolInfo[1]);
			_numInfo[0] = 1;
			_stopTime = 20;
			_toolInfo[4] = 0;
			break;
		case 0x03:
			cteatEffectActor(75, _toolInfo[1]);
			_numInfo[0] = 1;
			_stopTime = 20;
			_toolInfo[4] = 0;
			changeState((byte) 0);
			changeToWait();
			consumeHp(_toolInfo[2]);
			break;
		case 0x04:// 怒气
			consumeAngry(_toolInfo[2]);
			// The delta is recomputed from the shown value to the clamped new value, so the
			// floating number shows the real change. For example, shown 90 after +20 clamps to
			// 100, so it displays 10.
			_mainActorInfo[15] = _mainActorInfo[14] - _mainActorInfo[13];
			cteatEffectActor(75, _toolInfo[1]);
			_numInfo[0] = 2;
			_numInfo[1] = _mainActorInfo[15];
			_numInfo[2] = 5;
			_numInfo[3] = 0;
			_stopTime = 20;
			_toolInfo[4] = 0;
			break;
		case 0x05:// 燃油
			consumeFuel(_toolInfo[2]);
			_mainActorInfo[6] = _mainActorInfo[5] - _mainActorInfo[4];
			cteatEffectActor(75, _toolInfo[1]);
			_numInfo[0] = 3;
			_numInfo[1] = _mainActorInfo[6];
			_numInfo[2] = 5;
			_numInfo[3] = 0;
			_stopTime = 20;
			_toolInfo[4] = 0;
			break;
		case 0x06:// 批量转换
			_mainActorInfo[19] = _toolInfo[2];// 选定之后会自动创建子弹改掉此值再取
			_mainActorInfo[20] = _toolInfo[2];
			cteatEffectActor(75, 5);
			_mainActorInfo[23] = 1;
			_stopTime = 0;
			_toolInfo[4] = 0;
			break;
		case 0x07:// 双重攻击
			cteatEffectActor(75, _toolInfo[1]);
			_mainActorInfo[17] = _toolInfo[2];
			_mainActorInfo[23] = 3;
			_stopTime = 0;
			_toolInfo[4] = 0;
			break;
		case 0x08:// 物攻提升
			cteatEffectActor(75, _toolInfo[1]);
			_mainActorInfo[16] = _toolInfo[2];
			// The bonus value also picks status 23, which drawActorInfo shows as sprite frame
			// status+9. A bonus of 30 gives 6, 50 gives 7, and any other value gives 5.
			if (_mainActorInfo[16] == 30)
				_mainActorInfo[23] = 6;
			else if (_mainActorInfo[16] == 50)
				_mainActorInfo[23] = 7;
			else
				_mainActorInfo[23] = 5;
			_stopTime = 0;
			_toolInfo[4] = 0;
			break;
		case 0x0A:// 遮断
			_mainActorInfo[23] = 2;
			_stopTime = 0;
			_toolInfo[4] = 0;
			break;
		case 0x0C:
			cteatEffectActor(75, _toolInfo[1]);
			_numInfo[0] = 4;
			_numInfo[2] = 5;
			_numInfo[3] = 5;
			_stopTime = 20;
			_toolInfo[4] = 0;
			// Forcing slot 3 to 1 makes effectProcess end the tool use as finished instead of
			// handing the turn back.
			_toolInfo[3] = 1;
			break;
		default:
			return;
		}
		changeState((byte) 7);
	}

	public boolean isLightAttack() {
		return _mainActorInfo[23] == 2;
	}

	public boolean isDoubleAttach() {
		return _mainActorInfo[23] == 3;
	}

	/**
	 * Makes the next takeFocus skip this actor's turn and show the stop icon until then.
	 */
	public void setStopIcon() {
		_mainActorInfo[23] = 4;
		_toolInfo[4] = 1;
	}

	private void cteatEffectActor(int bombType, int toolEffect) {
		Assistant temp = (Assistant) Scene.fetchActorForBomb(bombType);
		temp.init(toolEffect, _x, _y);
	}

	/**
	 * Flash frame is the angle band halved, which gives 0 to 3. Uphill poses (row 1) add 1, capped
	 * at 3. Downhill poses (row 2) subtract 1, and a negative result wraps to 4. For example,
	 * angle 50 gives band 4, then 2, then 3 uphill.
	 */
	private void creatFireEffectActor() {
		Assistant temp = (Assistant) Scene.fetchActorForBomb(72);
		int tempAngle = calAngle() >> 1;
		int tempAct = _action / 14;
		if (tempAct == 1) {
			tempAngle++;
			tempAngle = Math.min(tempAngle, 3);
		} else if (tempAct == 2) {
			tempAngle--;
			tempAngle = (tempAngle < 0) ? 4 : tempAngle;
		}
		temp.init(tempAngle | _flipFlag, takeCrenel(0), takeCrenel(1));
	}

	private void cteatAngryEffectActor(int bombType, int effect) {
		Assistant temp = (Assistant) Scene.fetchActorForBomb(bombType);
		temp.init(effect, _x, _y);
	}

	/**
	 * Does nothing while the actor is in its last pose, which enemyFiyEffect uses for flight.
	 * Otherwise it stops horizontal motion and restores the angle pose, using pose 0 in town.
	 */
	public void changeToWait() {
		if (_action == _actionNum - 1)
			return;
		_vx = 0;
		adjustAngle();
		checkTerrain(Scene._isInCity ? 0 : _action, _flipFlag);
	}

	/** 自动分析 随机对目标选择使用装备道具还是发射炮弹 */
	private final void analyseProcess() {
		if (noAnalyse())
			return;
		// When a decision is pending, the enemy walks 3 to 7 ticks in its facing direction, key 1
		// when flipped and key 2 otherwise, instead of attacking.
		if (_rcInfo[0] >= 0) {
			_rcInfo[0] = -1;
			_rcInfo[2] = 3 + Function.Random(5); // 3~7次行动
			checkTerrain(_action, _flipFlag);
			changeEnemyState((byte) 0);
			changeEnemyKey(_flipFlag != 0 ? 1 : 2);
			return;
		}
		if (Function.Random(100) < 20)
			analyseToolProcess();
		else
			analyseFireProcess();

		// If the chosen tool is kind 1 and HP is still at least 60% of max, fire analysis runs
		// again, replacing the tool key with the fire key.
		if (GameDB.getGameDataBase().getData(2, _mainActorInfo[21]).getIntItem(3) == 1
				&& _mainActorInfo[10] >= _mainActorInfo[12] * 60 / 100)
			analyseFireProcess();
	}

	private void analyseFireProcess() {
		Data temp = GameDB.getGameDataBase().getData(1, _mainActorInfo[1]);
		int[] weapon = temp.getArrayItem(10);
		int[] bomb = temp.getArrayItem(16);
		int rand = Function.Random(100);
		// Weapon and shell are chosen together by one roll against the C_ARR_RATE row for the
		// number of shells, so the weapon list needs at least as many entries.
		for (int i = 0; i < C_ARR_RATE[bomb.length - 1].length; i++) {
			if (rand < C_ARR_RATE[bomb.length - 1][i]) {
				_mainActorInfo[18] = weapon[i];
				_mainActorInfo[19] = bomb[i];
				break;
			}
		}
		_rcInfo[1] = calcuAim(Function.Random(2));
		// The enemy turns to face the target by setting or clearing the flip bit on its current
		// pose.
		if (Scene._activeInsts[_rcInfo[1]]._x < _x)
			changeAction(_action | Integer.MIN_VALUE);
		else
			changeAction(_action);
		changeEnemyState((byte) 0);
		changeEnemyKey(16);
	}

	private void analyseToolProcess() {
		int[] tool = GameDB.getGameDataBase().getData(1, _mainActorInfo[1]).getArrayItem(11);
		int rand = Function.Random(100);
		for (int i = 0; i < C_ARR_RATE[tool.length - 1].length; i++) {
			if (rand < C_ARR_RATE[tool.length - 1][i]) {
				_mainActorInfo[21] = tool[i];
				break;
			}
		}
		changeEnemyState((byte) 0);
		changeEnemyKey(512);
	}

	private boolean noAnalyse() {
		return _scene.getFocusActor()._id != _id || !_scene.isHitState(0x00) || _fireFinish;
	}

	/** aimFlag为0时选距离最近的目标，否则选当前hp最少的目标 */
	private int calcuAim(int aimFlag) {
		// Empty team slots, non-main actors and dead actors are skipped. On a tie, the earlier
		// slot wins. If no target qualifies, the result is 0.
		int id = 0;
		int partenerId = 0;
		int compare = 0;
		int minCompare = -1;
		int teamCnt = Scene._tankOneTeamNum;
		for (int i = 0; i < teamCnt; i++) {
			if (Scene._actorExistFlag[0][i] < 0)
				continue;
			id = Scene._mainActor[i]._id;
			if (Scene._activeInsts[id] == null || !Actor.isMainActorType(Scene._activeInsts[id]._type))
				continue;
			MainActor temp = (MainActor) Scene._activeInsts[id];
			if (temp._mainActorInfo[10] == 0)
				continue;
			if (aimFlag == 0)
				compare = temp._mainActorInfo[10] != 0 ? Math.abs(_x - temp._x) : compare;
			else
				compare = temp._mainActorInfo[10] != 0 ? temp._mainActorInfo[10] : compare;
			if (compare < minCompare || minCompare == -1) {
				minCompare = compare;
				partenerId = Scene._mainActor[i]._id;
			}
		}
		return partenerId;
	}

	private void enemyFireProcess() {
		if (!isActionEnd())
			return;
		enemyFire();
		changeToWait();
		changeEnemyState((byte) 2);
		// Because --0 is not above 0, the first volley fires on the next tick.
		_stopTime = 0;
	}

	private void enemyFiringProcess() {
		if (--_stopTime > 0)
			return;
		initEnemyBombfire();
	}

	private void enemyUesProcess() {
		enemySetUseInfo();
		enemyUseTool();
	}

	private void enemySetUseInfo() {
		GameDB database = GameDB.getGameDataBase();
		DataTable data = database.getData(2, _mainActorInfo[21]);
		_toolInfo[0] = data.getIntItem(3);
		_toolInfo[1] = data.getIntItem(7);
		_toolInfo[2] = data.getIntItem(5);
		_toolInfo[3] = data.getIntItem(4);
	}

	/**
	 * Handles only the kinds an enemy may use. Any other kind returns and leaves the enemy in
	 * state 4, so it retries.
	 */
	private void enemyUseTool() {
		switch (_toolInfo[0]) {
		case 0x01:
			consumeHp(_toolInfo[2]);
			cteatEffectActor(75, _toolInfo[1]);

			_numInfo[0] = 1;
			_stopTime = 20;
			_toolInfo[4] = 0;
			break;
		case 0x06:// 批量转换
			_mainActorInfo[19] = _toolInfo[2];// 选定之后会自动创建子弹改掉此值再取
			_mainActorInfo[20] = _toolInfo[2];
			cteatEffectActor(75, 5);
			_mainActorInfo[23] = 1;
			_stopTime = 0;
			_toolInfo[4] = 0;
			break;
		case 0x07:// 双重攻击
			cteatEffectActor(75, _toolInfo[1]);
			_mainActorInfo[17] = _toolInfo[2];
			_mainActorInfo[23] = 3;
			_stopTime = 0;
			_toolInfo[4] = 0;
			break;
		case 0x08:// 物攻提升
			cteatEffectActor(75, _toolInfo[1]);
			_mainActorInfo[16] = _toolInfo[2];
			if (_mainActorInfo[16] == 30)
				_mainActorInfo[23] = 6;
			else if (_mainActorInfo[16] == 50)
				_mainActorInfo[23] = 7;
			else
				_mainActorInfo[23] = 5;
			_stopTime = 0;
			_toolInfo[4] = 0;
			break;
		case 0x0A:// 遮断
			_mainActorInfo[23] = 2;
			_stopTime = 0;
			_toolInfo[4] = 0;
			break;
		default:
			return;
		}
		changeEnemyState((byte) 5);
	}

	private void enemyEffectProcess() {
		if (--_stopTime > 0)
			return;
		// With slot 3 at 0, the enemy still fires this turn. Otherwise _fireFinish ends its
		// analysis for the turn.
		if (_toolInfo[3] == 0) {
			_useTool = false;
			analyseFireProcess();
		} else {
			_useTool = false;
			_useToolFinish = true;
			_fireFinish = true;
			changeEnemyState((byte) 6);
		}
	}

	/**
	 * Enemies use their last pose as the flight pose, and changeToWait leaves that pose alone.
	 */
	public void enemyFiyEffect() {
		cteatEffectActor(75, _toolInfo[1]);
		_stopTime = 6;
		changeEnemyState((byte) 7);
		changeAction((_actionNum - 1) | _flipFlag);
	}

	private void enemyFlyProcess() {
		if (--_stopTime > 0)
			return;
		// When the countdown ends in the flight pose, the enemy returns to pose 0 and waits
		// another 10 frames. When the next countdown ends, it goes back to state 0.
		if (_action != _actionNum - 1)
			changeEnemyState((byte) 0);
		else {
			_stopTime = 10;
			changeAction(0 | _flipFlag);
			changeToWait();
		}
	}

	private void enemyHurtProcess() {
		if (!isActionEnd())
			return;
		changeToWait();
		changeEnemyState((byte) 0);
	}

	/**
	 * Replaces only the first slot that matches the old id.
	 */
	protected void changeBombId(int newId, int oldId) {
		if (_bombId == null)
			return;
		for (int i = 0; i < _bombId.length; i++) {
			if (_bombId[i] == oldId) {
				_bombId[i] = newId;
				return;
			}
		}
	}

	/**
	 * Only the first slot with a live actor is handled on each tick. Type 73 is released 3 frames
	 * before its animation ends. Type 61, the type initBombInfo sets, takes camera focus. Any
	 * other type is released. Slots whose actor is gone are cleared, and scanning moves on.
	 */
	private void bombChangeFocus() {
		if (_bombId == null)
			return;
		Actor temp = null;
		for (int i = 0; i < _bombId.length; i++) {
			if (_bombId[i] >= 0) {
				temp = Scene._activeInsts[_bombId[i]];
				if (temp != null) {
					if (temp._type == 73) {
						if (temp._curFrame == temp._actFrmNum - 3)
							_bombId[i] = -1;
					} else if (temp._type == 61) {
						if (temp._id != Scene.getInstance().getFocusActor()._id) {
							Scene.changeFocus(temp, (byte) 0);
						}
					} else
						_bombId[i] = -1;
					return;
				} else {
					_bombId[i] = -1;
				}
			}
		}
	}

	private void changeEnemyKey(int key) {
		_enemyKeyCode = key;
	}

	private void adversaryKeyHandler() {
		if (noRespondEnemyKey())
			return;
		teaching();
		switch (_enemyKeyCode) {
		case 1:
			enemyLeftWalk();
			break;
		case 2:
			enemyRightWalk();
			break;
		case 16:
			enemyFireOrder();
			break;
		case 512:
			enemyToolOrder();
			break;
		default:
			// After the enemy's first shot, re-arming with the saved power and clearing status 23
			// gives exactly one repeat. Without a pending shot, the turn ends in state 6.
			if (isDoubleAttach() && !_firing) {
				_firing = true;
				_mainActorInfo[23] = 0;
				_mainActorInfo[8] = _mainActorInfo[7];
			} else if (_firing) {
				// The enemy fire pose is two poses after the current one.
				changeAction((_action + 2) | _flipFlag);
				changeEnemyState((byte) 1);
			} else {
				changeToWait();
				changeEnemyState((byte) 6);
			}
			_enemyKeyCode = 0;
			break;
		}
	}

	private void enemyLeftWalk() {
		// Each call uses one walk tick. When the count runs out or canWalking fails, key 0 sends
		// control to the default branch.
		if (--_rcInfo[2] > 0 && canWalking()) {
			checkTerrain(1, Integer.MIN_VALUE);
			_vx = -4096;
		} else {
			_vx = 0;
			_rcInfo[2] = -1;
			changeEnemyKey(0);
		}
	}

	private void enemyRightWalk() {
		if (--_rcInfo[2] > 0 && canWalking()) {
			checkTerrain(1, 0);
			_vx = 4096;
		} else {
			_vx = 0;
			_rcInfo[2] = -1;
			changeEnemyKey(0);
		}
	}

	private void enemyFireOrder() {
		if (!_firing) {
			calcuTrajectory(_rcInfo[1]);
			_firing = true;
		}
		changeEnemyKey(0);
	}

	private void enemyToolOrder() {
		changeEnemyState((byte) 4);
		changeEnemyKey(0);
	}

	/**
	 * Probes 4 pixels (0x1000) ahead in the facing direction. Walking is allowed only with no wall
	 * ahead and ground below.
	 */
	private boolean canWalking() {
		boolean leftStand = false;
		boolean rightStand = false;
		if (_flipFlag == 0) {
			leftStand = checkRightWall(0x1000);
			rightStand = checkGround(0x1000);
		} else {
			leftStand = checkLeftWall(-0x1000);
			rightStand = checkGround(-0x1000);
		}
		return !leftStand && rightStand;
	}

	/**
	 * Poses are laid out in rows by slope sign: flat is row 0, a positive slope is row 1 and a
	 * negative slope is row 2. Rows are 14 poses wide for partners and 4 for enemies. For example,
	 * a partner's pose 5 on a negative slope becomes 14*2+5 = 33. Poses 42 and 43 are left
	 * unchanged. The slope is stored in slot 3.
	 */
	protected void checkTerrain(int actionNum, int flipFlag) {
		switch (_action) {
		case 42:
		case 43:
			return;
		}
		_mainActorInfo[3] = _scene.calcSlope(_x, _y, flipFlag);
		int temp = (_mainActorInfo[3] == 0) ? 0 : _mainActorInfo[3] / Math.abs(_mainActorInfo[3]);
		int tempNum = !_partnerAi ? 4 : 14;
		int tempAct = actionNum % tempNum;
		switch (temp) {
		case -1:
			changeAction((tempNum * 2 + tempAct) | flipFlag);
			break;
		case 1:
			changeAction(tempNum + tempAct | flipFlag);
			break;
		default:
			changeAction(tempAct | flipFlag);
			break;
		}
	}

	/**
	 * Angles 0 to 15 map to band 0, 16 to 45 to band 2, 46 to 75 to band 4, and 76 to 90 to band
	 * 6.
	 */
	public int calAngle() {
		int temp = 0;
		if (_mainActorInfo[2] > 75)
			temp = 6;
		else if (_mainActorInfo[2] > 45)
			temp = 4;
		else if (_mainActorInfo[2] > 15)
			temp = 2;
		return temp;
	}

	private void drawCircle(Graphics g, int cameraX, int cameraY) {
		switch (_action) {
		case 42:
		case 43:
			return;
		}
		// Sine and cosine are scaled by 1024, as the >>10 shows. The aim line runs from 19 to 62
		// pixels from the centre, 26 pixels above the actor's y, and is mirrored when flipped. On
		// slope rows the angle is shifted by 30 degrees, capped at 90 uphill.
		int startX = (_x >> 10) - cameraX;
		int startY = (_y >> 10) - cameraY;
		int innerRadius = 19;
		int outerRadius = 62;
		int tempcos = 0;
		int tempsin = 0;
		int tempAct = _action / 14;
		int radianAngle = _mainActorInfo[2];
		int temp = (_flipFlag != 0) ? -1 : 1;
		switch (tempAct) {
		case 1:
			radianAngle = (_mainActorInfo[2] + 30 > 90) ? 90 : _mainActorInfo[2] + 30;
			break;
		case 2:
			radianAngle = _mainActorInfo[2] - 30;
			break;
		}
		tempcos = (outerRadius - innerRadius) * Function.cos(radianAngle) >> 10;
		tempsin = (outerRadius - innerRadius) * Function.sin(radianAngle) >> 10;
		_circle.draw(g, startX, startY, tempAct | _flipFlag, 0, 0);
		g.setColor(0xff0000);
		g.drawLine(startX + temp * innerRadius, startY - 26, startX + tempcos * temp + temp * innerRadius, startY
				- tempsin - 26);
	}

	private void countHpLine() {
		if (_mainActorInfo[9] < _mainActorInfo[10]) {
			// The shown HP moves by a quarter of the delta each frame, and by at least 1. With a
			// delta of -40, for example, it drops 10 per frame until it reaches the current value.
			_mainActorInfo[9] += (_mainActorInfo[11] >> 2) < 1 ? 1 : (_mainActorInfo[11] >> 2);
			_mainActorInfo[9] = Math.min(_mainActorInfo[9], _mainActorInfo[10]);
		} else if (_mainActorInfo[9] > _mainActorInfo[10]) {
			_mainActorInfo[9] += (_mainActorInfo[11] >> 2) > -1 ? -1 : (_mainActorInfo[11] >> 2);
			_mainActorInfo[9] = Math.max(_mainActorInfo[9], _mainActorInfo[10]);
		} else if (_numInfo[2] <= 0) {
			if (_partnerAi && (_state == 0 || _state == 9))
				_numInfo[2] = -1;
			else if (!_partnerAi && (_enemyState == 6 || _enemyState == 0))
				_numInfo[2] = -1;
		}
	}

	private void countSpLine() {
		if (_mainActorInfo[13] < _mainActorInfo[14]) {
			_mainActorInfo[13] += (_mainActorInfo[15] >> 2) < 1 ? 1 : (_mainActorInfo[15] >> 2);
			_mainActorInfo[13] = Math.min(_mainActorInfo[13], _mainActorInfo[14]);
		} else if (_mainActorInfo[13] > _mainActorInfo[14]) {
			_mainActorInfo[13] += (_mainActorInfo[15] >> 2) > -1 ? -1 : (_mainActorInfo[15] >> 2);
			_mainActorInfo[13] = Math.max(_mainActorInfo[13], _mainActorInfo[14]);
		}
	}

	private void countFuelLine() {
		if (_mainActorInfo[4] < _mainActorInfo[5]) {
			// Fuel moves by a quarter of the delta, but by 3 whenever that quarter is smaller than
			// 4 in size.
			_mainActorInfo[4] += (_mainActorInfo[6] >> 2) < 4 ? 3 : (_mainActorInfo[6] >> 2);
			_mainActorInfo[4] = Math.min(_mainActorInfo[4], _mainActorInfo[5]);
		} else if (_mainActorInfo[4] > _mainActorInfo[5]) {
			_mainActorInfo[4] += (_mainActorInfo[6] >> 2) > -4 ? -3 : (_mainActorInfo[6] >> 2);
			_mainActorInfo[4] = Math.max(_mainActorInfo[4], _mainActorInfo[5]);
		}
	}

	private void drawActorInfo(Graphics g, int cameraX, int cameraY) {
		if (_mainActorInfo[1] <= 2
				&& !RoleTeamData.getInstance().getExistFlag(_mainActorInfo[1]))
			return;
		if (_action == 43)
			return;
		countHpLine();
		countSpLine();
		countFuelLine();
		int temp = 0;
		int startX = (_x >> 10) - cameraX;
		int startY = (_y >> 10) - cameraY;
		if (_mainActorInfo[23] > 0) {
			if (_mainActorInfo[23] == 4 && _state != 9)
				ResourceManager._avats[69].draw(g, startX, startY, 0, 0, 0);
			else
				ResourceManager._spts[81].draw(g, startX - 26, startY + 2, _mainActorInfo[23] + 9, 0, 4 | 0x10);
		}

		Function.drawRect(g, startX - 16, startY + 3, 32, 6, 0x660033);
		// The bar width is 31 pixels times shown HP over max HP. For example, 60 out of 120 gives
		// 15 pixels. Max HP must not be 0.
		Function.fillScreen(g, startX - 15, startY + 4, ((31 << 10) * _mainActorInfo[9] / _mainActorInfo[12]) >> 10, 1, 0xff9999);
		Function.fillScreen(g, startX - 15, startY + 5, ((31 << 10) * _mainActorInfo[9] / _mainActorInfo[12]) >> 10, 1, 0xffcc99);
		Function.fillScreen(g, startX - 15, startY + 6, ((31 << 10) * _mainActorInfo[9] / _mainActorInfo[12]) >> 10, 1, 0xff6666);
		Function.fillScreen(g, startX - 15, startY + 7, ((31 << 10) * _mainActorInfo[9] / _mainActorInfo[12]) >> 10, 1, 0xcc0033);
		Function.fillScreen(g, startX - 15, startY + 8, ((31 << 10) * _mainActorInfo[9] / _mainActorInfo[12]) >> 10, 1, 0x663333);

		if (_numInfo[2] <= 0)
			return;
		g.setClip(0, 0, 240, 320);
		int tempW = Function.countOffsetX(Math.abs(_numInfo[1]), 0, 12) + 12;
		// The number rises from 70 pixels above the actor by slot 3 pixels per frame. With speed
		// 5, it sits at 70 when 5 frames remain and at 90 when 1 remains. The countdown is driven
		// only by drawing.
		temp = 70 + (5 - _numInfo[2]) * _numInfo[3];
		switch (_numInfo[0]) {
		case 0:
			Function.drawSignNumer(g, (startX + tempW / 2), (startY - temp), Math.abs(_numInfo[1]), 2, 60);
			break;
		case 1:
			Function.drawSignNumer(g, (startX + tempW / 2), (startY - temp), Math.abs(_numInfo[1]), 3, 71);
			break;
		case 4:
			ResourceManager._spts[75].draw(g, startX - 22, startY - temp, 10, 0, (4 | 0x10));
			break;
		default:
			break;
		}
		_numInfo[2]--;
	}

	public boolean isHurtOver() {
		return _numInfo[2] < 0;
	}

	// 发射炮弹的计算
	public void initBombfire() {
		if (_bParam[11] <= 0) {
			changeToWait();
			changeState((byte) 0);
			return;
		}
		for (int i = 0; i < _bParam[10]; i++)
			firing(_bParam, i);
		_bParam[11]--;
		_stopTime = 10;
	}

	public void initEnemyBombfire() {
		if (_bParam[11] <= 0) {
			changeToWait();
			changeEnemyState((byte) 0);
			return;
		}
		for (int i = 0; i < _bParam[10]; i++)
			firing(_bParam, i);
		_bParam[11]--;
		_stopTime = 10;
	}

	public void initBombInfo(int bombModel, int bombId) {
		_bParam[12] = _mainActorInfo[0];
		_bParam[17] = bombId;
		_bParam[0] = 61;
		_bParam[1] = bombModel | _flipFlag;
		_bParam[2] = takeCrenel(0);
		_bParam[3] = takeCrenel(1);
		_bParam[6] = SceneUI.getInstance().getWind() << 5;
		_bParam[7] = 3072;
		_bParam[8] = 61440;
		_bParam[9] = 61440;
		// Power from 0 to 99 maps to speed 0 to 40. Power 99 gives 40 and power 49 gives 19. The
		// launch angle is the aim plus the slope, clamped to ±90. The charge is saved in slot 7
		// for a double-attack repeat.
		_bParam[4] = 40 * _mainActorInfo[8] / 99;
		_bParam[5] = (_mainActorInfo[2] + _mainActorInfo[3]);
		_bParam[5] = Math.min(_bParam[5], 90);
		_bParam[5] = Math.max(_bParam[5], -90);
		_mainActorInfo[7] = _mainActorInfo[8];
		_mainActorInfo[8] = 0;
	}

	private void creatEnemyBombInfo() {
		GameDB database = GameDB.getGameDataBase();
		DataTable tempData = database.getData(4, _mainActorInfo[19]);
		int tempType = _mainActorInfo[18];
		int bombModel = tempData.getIntItem(3);
		int bombId = _mainActorInfo[19];
		// Status 1 replaces the shot with a single round of kind 1, model 0 and shell 16.
		if (_mainActorInfo[23] == 1) {
			tempType = 1;
			bombModel = 0;
			bombId = 16;
		}
		initBombData(tempType);
		initBombInfo(bombModel, bombId);
	}

	private void creatBombInfo() {

		GameDB database = GameDB.getGameDataBase();
		DataTable tempData = database.getData(3, _mainActorInfo[18]);
		int tempType = tempData.getIntItem(3);
		tempData = database.getData(4, _mainActorInfo[19]);
		int bombModel = tempData.getIntItem(3);
		int bombId = _mainActorInfo[19];
		if (_mainActorInfo[23] == 1) {
			tempType = 1;
			bombModel = 0;
			bombId = 16;
		}
		initBombData(tempType);
		initBombInfo(bombModel, bombId);
	}

	private void creatThrowInfo() {
		GameDB database = GameDB.getGameDataBase();
		DataTable tempData = database.getData(4, _mainActorInfo[20]);
		int tempType = tempData.getIntItem(10);
		int bombModel = tempData.getIntItem(3);
		int bombId = _mainActorInfo[20];
		if (_mainActorInfo[23] == 1) {
			tempType = 1;
			bombModel = 0;
			bombId = 16;
		}
		initBombData(tempType);
		initBombInfo(bombModel, bombId);
	}

	private void creatAngryInfo() {
		GameDB database = GameDB.getGameDataBase();
		// Fires its first volley immediately, because angryFireProcess then returns straight to
		// state 0.
		DataTable tempData = database.getData(4, BOMB_ANGRY[_type]);
		int tempType = tempData.getIntItem(10);
		int bombModel = tempData.getIntItem(3);
		int bombId = BOMB_ANGRY[_type];
		initBombData(tempType);
		initBombInfo(bombModel, bombId);
		initBombfire();
	}

	/**
	 * Weapon kinds 1, 5 and 7 fire one round once. Kind 2 fires one round three times, kind 3
	 * fires three rounds once, and kind 6 fires five rounds once. Any other kind keeps the earlier
	 * counts. _bombId gets one slot per volley.
	 */
	public void initBombData(int bombType) {
		switch (bombType) {
		case 1:
		case 5:
		case 7:
			_bParam[10] = 1;
			_bParam[11] = 1;
			break;
		case 2:
			_bParam[10] = 1;
			_bParam[11] = 3;
			break;
		case 3:
			_bParam[10] = 3;
			_bParam[11] = 1;
			break;
		case 6:
			_bParam[10] = 5;
			_bParam[11] = 1;
			break;
		default:
			break;
		}
		_bombId = new int[_bParam[11]];
		for (int i = 0; i < _bombId.length; i++)
			_bombId[i] = -1;
	}

	/**
	 * Returns a fixed-point muzzle coordinate. For partners, poses 0, 1 and 4 subtract 4 from the
	 * pose-in-row. Other poses subtract 2 when throwing and 5 otherwise. The result is halved, and
	 * 5 is added per slope row. For example, pose 18 gives row 1, pose-in-row 4, then 0+5 = pair 5
	 * at slots 10 and 11. Enemies rotate radius slot 0 by the aim plus slope, and add slot 1
	 * vertically.
	 */
	public int takeCrenel(int xOrY) {
		int flip = xOrY == 0 ? ((_flipFlag != 0) ? -1 : 1) : 1;
		int crenel = (xOrY == 0 ? _x : _y) >> 10;
		int unitCrenel = 0;
		int tempAct = 0;
		int axisRatio = 0;
		if (_mainActorInfo[1] <= 2) {
			int temp = _state == 3 ? 2 : 5;
			tempAct = _action % 14;
			int num = tempAct - ((tempAct == 4 || tempAct == 1 || tempAct == 0) ? 4 : temp);
			unitCrenel = (num >> 1) + (_action / 14) * 5;
			try {
				crenel += crenelPos[unitCrenel * 2 + xOrY] * flip;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			int angle = (_mainActorInfo[3] + _mainActorInfo[2]);
			axisRatio = xOrY == 0 ? Function.cos(angle) : Function.sin(angle);
			axisRatio = (xOrY == 0) ? (isFlip() ? -axisRatio : axisRatio) : axisRatio;
			crenel += (crenelPos[unitCrenel] * axisRatio >> 10) + (xOrY == 0 ? 0 : crenelPos[unitCrenel + 1]);
		}
		return crenel << 10;
	}

	/**
	 * Works on a copy so that per-round changes do not alter _bParam. A set flip bit in the model
	 * reverses horizontal direction, and angles above 90 reverse it again. A three-round spread
	 * uses angle-4, angle and angle+4 degrees, with horizontal speed times 4/5, 1 and 5/4, and
	 * each later round starts about 2 pixels higher. A five-round spread fans from -16 to +16
	 * degrees in steps of 8.
	 */
	public void firing(int[] tempData, int value) {
		int[] temp = new int[18];
		System.arraycopy(tempData, 0, temp, 0, 18);
		int speed = temp[4];
		int angle = temp[5];
		int abs = ((temp[1] & 0xff000000) == 0) ? 1 : -1;// 判断炮弹变向
		if (angle > 90) {
			abs = -abs;
			temp[1] ^= Integer.MIN_VALUE;
		}
		if (temp[10] == 3) {
			int tempAngle = angle + (value - 1) * 4;
			temp[3] += 1 - value * 2048;
			if (value == 1)
				temp[4] = speed * Function.cos(tempAngle) * abs;
			else if (value == 0)
				temp[4] = (speed * Function.cos(tempAngle) * abs) * 4 / 5;
			else
				temp[4] = (speed * Function.cos(tempAngle) * abs) * 5 / 4;
			temp[5] = -speed * Function.sin(tempAngle);
		} else if (temp[10] == 5) {
			int tempAngle = angle + (value - 2) * 8;
			temp[3] += 1 - value * 2048;
			temp[4] = speed * Function.cos(tempAngle) * abs;
			temp[5] = -speed * Function.sin(tempAngle);
		} else {
			temp[4] = speed * Function.cos(angle) * abs;
			temp[5] = -speed * Function.sin(angle);
		}
		generateBomb(temp);
		temp = null;
	}

	/**
	 * The slot index is the volley count minus the volleys remaining, giving 0, then 1, then 2 for
	 * three volleys. Every round in a volley writes the same slot, so the last one is kept.
	 */
	public void generateBomb(int[] temp) {
		Bomb tempC = (Bomb) Scene.fetchActorForBomb(temp[0]);
		tempC.initBomb(temp);
		_bombId[_bombId.length - _bParam[11]] = tempC._id;
	}

	/**
	 * A negative value is damage, reduced by armour in slot 26 but always at least 1. For example,
	 * -30 with armour 10 becomes -20, and -5 with armour 10 becomes -1. The display delta becomes
	 * the negative of the shown HP on death, and max minus shown when clamped at max. Damage also
	 * adds 10 rage. Returns true when the actor is or becomes dead.
	 */
	public boolean consumeHp(int consume) {
		if (isDeathState())
			return true;
		if (consume < 0) {
			int temp = consume + _mainActorInfo[26];
			consume = (temp >= 0) ? -1 : temp;
		}

		_mainActorInfo[10] += consume;
		_mainActorInfo[10] = Math.max(_mainActorInfo[10], 0);
		_mainActorInfo[11] = (_mainActorInfo[10] > 0) ? consume : -_mainActorInfo[9];
		_mainActorInfo[10] = Math.min(_mainActorInfo[10], _mainActorInfo[12]);
		_mainActorInfo[11] = (_mainActorInfo[10] < _mainActorInfo[12]) ? _mainActorInfo[11]
				: (_mainActorInfo[12] - _mainActorInfo[9]);
		_numInfo[0] = consume < 0 ? 0 : _numInfo[0];
		_numInfo[1] = _mainActorInfo[11];
		_numInfo[2] = 5;
		_numInfo[3] = 5;
		if (consume < 0) {
			if (_mainActorInfo[10] <= 0) {
				death();
				_mainActorInfo[23] = 0;
				return true;
			}
			hurt();
			consumeAngry(10);
		}
		if (_mainActorInfo[1] > 2)
			return false;
		RoleTeamData.getInstance().getRoleData(_mainActorInfo[1]).setCurHp(_mainActorInfo[10]);
		return false;
	}

	/**
	 * Snaps the shown HP as well, and saves the value to the role data.
	 */
	public void fullHp() {
		_mainActorInfo[10] = _mainActorInfo[12];
		_mainActorInfo[9] = _mainActorInfo[12];
		RoleTeamData.getInstance().getRoleData(_mainActorInfo[1]).setCurHp(_mainActorInfo[10]);
	}

	/**
	 * Partners stay in the scene in death pose 0x2a and state 9. Enemies give up their team slot,
	 * drop a reward, count the kill, deactivate and spawn effect 79.
	 */
	private void death() {
		switch (_type) {
		case 0:
		case 1:
		case 2:
			if (_state == 9)
				return;
			changeAction(0x2a | _flipFlag);
			changeState((byte) 9);
			RoleTeamData.getInstance().getRoleData(_mainActorInfo[1]).setCurHp(_mainActorInfo[10]);
			return;
		}
		Scene._actorExistFlag[0][_mainActorInfo[0]] = -1;
		creatBoxOrMoney();
		countKillNumber();
		disActive();
		cteatAngryEffectActor(79, 0);
	}

	private void creatBoxOrMoney() {
		Device temp = (Device) Scene.fetchActorForBomb(97);
		temp.init(0, _x, _y);
		DataTable data = GameDB.getGameDataBase().getData(1, _mainActorInfo[1]);
		int drawRate = Function.Random(10);
		// When Random(10) rolls above 3, money is dropped. Otherwise a tool is drawn with
		// C_TOOL_RATE0, together with its matching value from item 7 and a quantity of 1 or 2.
		if (drawRate > 3) {
			temp.setMoneyBox(data.getIntItem(8));
			temp.collideBoxProcess();
			return;
		}
		int[] tools = data.getArrayItem(6);
		int rate = Function.Random(100);
		for (int i = 0; i < C_TOOL_RATE0[tools.length - 1].length; i++) {
			if (rate < C_TOOL_RATE0[tools.length - 1][i]) {
				rate = i;
				break;
			}
		}
		temp.setCommanBox(tools[rate], data.getArrayItem(7)[rate], 1 + Function.Random(2));
		temp.collideBoxProcess();
	}

	private void countKillNumber() {
		if (_mainActorInfo[1] <= 2)
			return;
		RoleTeamData.getInstance().consumeKill(_mainActorInfo[1], 1, 0);
	}

	private void hurt() {
		checkTerrain(_partnerAi ? 13 : 3, _flipFlag);
		if (_partnerAi)
			changeState((byte) 8);
		else
			changeEnemyState((byte) 8);
	}

	/**
	 * Sweeps the angle upward in 1-degree steps. For each angle, it binary-searches power by
	 * simulating the shot with innerLoop and stops at the first hit. A result of -1 raises the
	 * lower bound when facing right and lowers the upper bound when facing left, and +1 does the
	 * reverse. Targets more than 100 pixels away limit the sweep to 20 to 86 degrees and start
	 * power at 6. With no hit, the last midpoint is kept at the final angle.
	 */
	private void calcuTrajectory(int id) {
		if (id < 0)
			id = calcuAim(Function.Random(2));
		MainActor temp = (MainActor) Scene._activeInsts[id];

		int startRadian = 0;
		int endRadian = 90;
		int tempAngle = 0;
		int startPowerBraking = 0;
		int endPowerBraking = 99;
		int midPowerBraking = 0;
		int tempPowerBraking = 0;
		boolean noBool = true;
		int[] tempCnt = new int[2];
		if (Math.abs((_x - temp._x) >> 10) > 100) {
			startRadian = 20;
			endRadian = 86;
			startPowerBraking = 6;
		}
		while (noBool) {
			_mainActorInfo[2] = startRadian;
			tempAngle = startRadian;
			_mainActorInfo[8] = 49 + Function.Random(49);// 随机给一个初始力度
			// 二分查找能命中目标的力度
			while (startPowerBraking < endPowerBraking) {
				midPowerBraking = (startPowerBraking + endPowerBraking) / 2;
				tempPowerBraking = midPowerBraking;
				if (innerLoop(temp, tempAngle, 40 * tempPowerBraking / 99, tempCnt)) {
					_mainActorInfo[8] = tempPowerBraking;
					return;
				}
				if (tempCnt[0] < 0) {
					if (_flipFlag == 0)
						startPowerBraking = midPowerBraking + 1;
					else
						endPowerBraking = midPowerBraking - 1;
				} else {
					if (_flipFlag == 0)
						endPowerBraking = midPowerBraking - 1;
					else
						startPowerBraking = midPowerBraking + 1;
				}
			}
			if (startRadian >= endRadian) {
				noBool = false;
				_mainActorInfo[8] = midPowerBraking;
			} else {
				startRadian += 1;
				startPowerBraking = 6;
				endPowerBraking = 99;
			}
		}
		_bParam[13] = temp._x;
		_bParam[14] = temp._y;
	}

	/**
	 * The local fields shadow the members, and this._x is still the shooter's position. The
	 * simulation uses the same wind, gravity and speed limits as initBombInfo. A hit means the
	 * point's 16-pixel box collides with the target. The run stops when x passes the target, moves
	 * back behind the shooter, or has no horizontal motion.
	 */
	private boolean innerLoop(Actor temp, int tempAngle, int force, int[] tempCnt) {
		int _x = takeCrenel(0);
		int _y = takeCrenel(1);

		int _ax = SceneUI.getInstance().getWind() << 5;
		int _ay = 3072;
		int _fx = 61440;
		int _fy = 61440;
		int abs = 1;
		int _vx = 0;
		int _vy = 0;
		int tempFlip = _flipFlag == 0 ? 1 : -1;
		abs = tempAngle < 0 ? -abs : abs;
		tempFlip = tempAngle > 90 ? -tempFlip : tempFlip;
		_vx = force * Function.cos(tempAngle) * tempFlip;
		_vy = -force * Function.sin(tempAngle) * abs;
		// 模拟弹道直到命中目标或越过目标/发射者
		while (true) {
			if (temp.collide((_x >> 10) - 8, (_y >> 10) - 8, (_x >> 10) + 8, (_y >> 10) + 8)) {
				return true;
			}
			if (_flipFlag == 0 && (_x > temp._x || _x <= this._x)) {
				tempCnt[0] = -1;
				return false;
			} else if (_flipFlag != 0 && (_x < temp._x || _x >= this._x)) {
				tempCnt[0] = 1;
				return false;
			}
			if (_vx == 0 && _ax == 0) {
				tempCnt[0] = _flipFlag == 0 ? -1 : 1;
				return false;
			}
			_x += _vx;
			_y += _vy;
			_vx += _ax;
			_vy += _ay;
			if (_ay > 0 && _vy > _fy)
				_vy = _fy;
			if (_ay < 0 && _vy < -_fy)
				_vy = -_fy;
			if (_ax > 0 && _vx > _fx)
				_vx = _fx;
			if (_ax < 0 && _vx < -_fx)
				_vx = -_fx;
		}
	}

	/**
	 * Fuel is clamped to 0 to 100. The display delta is worked out the same way as in consumeHp.
	 * Only partners save fuel to their role data.
	 */
	public void consumeFuel(int consume) {
		_mainActorInfo[5] += consume;
		_mainActorInfo[5] = Math.max(_mainActorInfo[5], 0);
		_mainActorInfo[6] = (_mainActorInfo[5] > 0) ? consume : -_mainActorInfo[4];
		_mainActorInfo[5] = Math.min(_mainActorInfo[5], 100);
		_mainActorInfo[6] = (_mainActorInfo[5] < 100) ? _mainActorInfo[6] : (100 - _mainActorInfo[4]);
		if (_mainActorInfo[1] > 2)
			return;
		RoleTeamData.getInstance().getRoleData(_mainActorInfo[1]).setCurMove(_mainActorInfo[5]);
	}

	/**
	 * Rage is clamped to 0 to 100 and is not saved to role data.
	 */
	public void consumeAngry(int consume) {
		_mainActorInfo[14] += consume;
		_mainActorInfo[14] = Math.max(_mainActorInfo[14], 0);
		_mainActorInfo[15] = (_mainActorInfo[14] > 0) ? consume : -_mainActorInfo[13];
		_mainActorInfo[14] = Math.min(_mainActorInfo[14], 100);
		_mainActorInfo[15] = (_mainActorInfo[14] < 100) ? _mainActorInfo[15] : (100 - _mainActorInfo[13]);
	}

	/**
	 * Enemies never level up. Stats are refreshed after experience is added, so a level-up's new
	 * max HP takes effect.
	 */
	public boolean consumeExperience(int exp) {
		boolean levelUp = false;
		if (_mainActorInfo[1] > 2)
			return levelUp;
		RoleTeamData tData = RoleTeamData.getInstance();
		GameRoleData rData = tData.getRoleData(_mainActorInfo[1]);
		levelUp = rData.obtainExperience(exp);
		// 更新当前角色参数
		updateMainInfo();
		return levelUp;
	}

	/**
	 * Clears all motion so that the next step does not carry over old velocity.
	 */
	public void setPos(int x, int y) {
		_x = x;
		_y = y;
		_vx = 0;
		_vy = 0;
		_dx = 0;
		_dy = 0;
	}

	public void changeState(byte state) {
		_state = state;
	}

	public boolean isCommonState() {
		return _state == 0;
	}

	public boolean isflyState() {
		return _state == 10;
	}

	public boolean isDeathState() {
		return _state == 9;
	}

	public void changeEnemyState(byte state) {
		_enemyState = state;
	}

	/**
	 * For types 0 to 2, _type is used as the role index.
	 */
	public boolean needDisActive() {
		if (_type <= 2)
			return !RoleTeamData.getInstance().getExistFlag(_type);
		return false;
	}

	public void setAI(boolean isAI) {
		super.setAI(isAI);
		_vx = 0;
		_vy = 0;
		changeToWait();
	}

	/**
	 * Target 0 sets angle 20 and power 70, and target 1 sets angle 50 and power 99. Kind 1
	 * pre-arms a shot, and kind 2 arms the rage shot with full rage. Enemies are also given weapon
	 * 1 and shell 17.
	 */
	public void teachinfo(int kind, int target) {
		_teachKind = kind;
		_teachTarget = target;
		_teaching = true;

		switch (_teachTarget) {
		case 0:
			_teachAngle = 20;
			_teachPower = 70;
			break;
		case 1:
			_teachAngle = 50;
			_teachPower = 99;
			break;
		}
		switch (_teachKind) {
		case 1:
			_firing = true;
			break;
		case 2:
			_angrying = true;
			_mainActorInfo[14] = 100;
			_mainActorInfo[13] = 100;
			break;
		}
		if (!_partnerAi) {
			changeEnemyState((byte) 0);
			_mainActorInfo[18] = 1;
			_mainActorInfo[19] = 17;
		}
	}

	/**
	 * Forces the tutorial angle and power, and clears keys on every tick while a shot is armed, so
	 * the player cannot change the shot.
	 */
	public void teaching() {
		if (!isTeaching())
			return;
		if (!_firing && !_angrying)
			return;
		_mainActorInfo[2] = _teachAngle;
		_mainActorInfo[8] = _teachPower;
		KeyCode.resetCurKey();
	}

	public void closeTeach() {
		_teaching = false;
		Scene.getInstance().closeSceneTeachOne();
		Scene.getInstance().closeSceneTeachTwo();
	}

	public boolean isTeaching() {
		return _teaching;
	}

	// Follower 整队跟随

	public final boolean isFollower() {
		return _followManager != null && _scene.isScriptEnd();
	}

	public final void changeToFollower(Actor follow, int followState) {
		// 初始化跟随管理器
		initFollowManager(follow, followState);
	}

	/**
	 * Any existing manager is reused and reinitialised.
	 */
	private final void initFollowManager(Actor follow, int followState) {
		if (_followManager == null) {
			_followManager = new FollowManager(this);
		}
		_followManager.init(follow, _type, _x, _y, followState);
	}

	/**
	 * Moves directly, with no fuel cost and no velocity, while facing left.
	 */
	public void moveToLeft(int valueRange) {
		checkTerrain(1, Integer.MIN_VALUE);
		_x -= valueRange;
	}

	public void moveToRight(int valueRange) {
		checkTerrain(1, 0);
		_x += valueRange;
	}

	public void standBy() {
		changeToWait();
	}

	final private void followHandle() {
		_followManager.followHandle();
	}
}
