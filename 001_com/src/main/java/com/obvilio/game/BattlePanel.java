/*
 * Draws the battle HUD: each party member's HP, MP and SP numbers and bars, the four command
 * icons, and, when no boss is present, enemy info. The HP and MP bars do not jump to new values.
 * updateShowInfo moves the shown values toward the real ones by at most 99 per draw, and it also
 * tracks which role is currently acting so its chosen command can be highlighted. The panel is a
 * lazily created singleton bound to the battle scene. Fighters are registered through addRole and
 * addEnemy and released through dispose.
 */
package com.obvilio.game;

import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;

class BattlePanel {
	private RoleFighter _role[] = new RoleFighter[3];
	private EnemyFighter _enemy[] = new EnemyFighter[3];
	private RoleFighter _curRole;
	private Fighter _fighter;
	private int _roleNum;
	private int _enemyNum;
	/**
	 * Per-role HP and MP values as currently shown on the bars; they lag behind the real values so
	 * that changes animate.
	 */
	private int _showInfo[][] = new int[3][2];
	private static final int C_SHOW_INFO_HP = 0;
	private static final int C_SHOW_INFO_MP = 1;
	private int _headStartX;
	private int _headY;
	private int _space;
	private int _pipeHpY;
	private int _hpNumberY;
	private int _pipeMpY;
	private int _mpNumberY;
	private int _pipeStartX;
	private int _pipeW;
	private int _frameX;
	private int _frameH;
	private int _frameY;
	private int _levelNumStartX;
	private int _levelNumStartY;
	private int _levelStartY;
	public boolean _curTargetIndex[] = new boolean[3];
	private static final int C_SHOW_CHANGE_INTERVAL = 99;
	public static final int C_COMMAND_FLAG_INTERVAL = 3;
	public static final int C_COMMAND_FLAG_OFFSET = 2;
	/**
	 * Sprite ids of the per-role panel background, indexed by role; only two entries are present.
	 */
	private static final int C_DISABLE_NUMBER_PANEL_RULE[] = {
        39, 40
    };
	private static final int C_DISABLE_NUMBER_PANEL[][] = {
        {
            80, 170
        }, {
            160, 170
        }
    };
	private static final int C_DISABLE_NUMBER_POSITION[][] = {
        {
            77, 34
        }, {
            72, 43
        }, {
            66, 53
        }
    };
	private static final int C_DISABLE_VALUE_POSITION[][] = {
        {
            42, 39
        }, {
            38, 48
        }, {
            34, 58
        }
    };
	private static final int INDEX_PANEL_SPT_ID_OFFSET = -4;
	GameMainLogic _mainLogic;
	private static BattlePanel _instance;
	BattleScene _scene;
	/**
	 * Sprite ids of the four command icons, indexed by command; subtracting 4 gives the
	 * highlighted variant, for example 21 becomes 17.
	 */
	private static final int INDEX_PANEL_SPT_ID[] = {
        21, 19, 20, 22
    };
	private static final int INDEX_PANEL_POSITION[][] = {
        {
            25, 160
        }, {
            0, 180
        }, {
            25, 200
        }, {
            50, 180
        }
    };

	/**
	 * Each role's info is placed by that role's entry in C_DISABLE_NUMBER_PANEL. The command icons
	 * are drawn only once an acting role has been set.
	 */
	public final void draw(Graphics g) {
		updateShowInfo();
		int headX = _headStartX;
		int pipeX = _pipeStartX;
		int frameX = _frameX;
		for (int role = 0; role < _roleNum; role++) {
			drawRoleInfo(g, role, frameX, pipeX);
			frameX += _space;
			pipeX += _space;
		}

		// the chosen command is drawn with the highlighted sprite
		for (int panel = 0; panel < INDEX_PANEL_SPT_ID.length; panel++)
			if (_curRole != null)
				if (_curRole.chooseInx() == panel)
					Function.PANEL.draw(g, INDEX_PANEL_POSITION[panel][0],
							INDEX_PANEL_POSITION[panel][1],
							INDEX_PANEL_SPT_ID[panel] - 4);
				else
					Function.PANEL.draw(g, INDEX_PANEL_POSITION[panel][0],
							INDEX_PANEL_POSITION[panel][1],
							INDEX_PANEL_SPT_ID[panel]);

		// A single boss among the enemies hides the enemy info for every enemy.
		boolean flag = true;
		for (int enemy = 0; enemy < _enemyNum; enemy++)
			if (_enemy[enemy].isBoss()) {
				flag = false;
				break;
			}

		if (!flag)
			return;
		for (int enemy = 0; enemy < _enemyNum; enemy++)
			drawEnemyInfo(g, enemy);

	}

	/**
	 * Each call moves the shown value by 99 toward the real one without passing it: a shown 500
	 * against an actual 300 becomes 401, then 302, then 300.
	 */
	private final void updateShowInfo() {
		for (int i = 0; i < _roleNum; i++) {
			Fighter fighter = _role[i];
			int value = fighter.getCurrentHP();
			if (_showInfo[i][0] < value) {
				_showInfo[i][0] += 99;
				_showInfo[i][0] = Math.min(_showInfo[i][0], value);
			} else if (value < _showInfo[i][0]) {
				_showInfo[i][0] -= 99;
				_showInfo[i][0] = Math.max(_showInfo[i][0], value);
			}
			value = fighter.getCurrentMP();
			if (_showInfo[i][1] < value) {
				_showInfo[i][1] += 99;
				_showInfo[i][1] = Math.min(_showInfo[i][1], value);
			} else if (value < _showInfo[i][1]) {
				_showInfo[i][1] -= 99;
				_showInfo[i][1] = Math.max(_showInfo[i][1], value);
			}
		}

		// The acting fighter counts as a role only when its animation id is 0 or 1. Otherwise
		// _curRole keeps the previous role, so the highlight stays on it.
		if (_scene._curFighterIndex >= 0
				&& _scene._fighter[_scene._curFighterIndex] != null) {
			_fighter = _scene._fighter[_scene._curFighterIndex];
			if (_fighter._anim.getId() == 0
					|| _fighter._anim.getId() == 1)
				_curRole = (RoleFighter) _fighter;
		}
	}

	/**
	 * i indexes the two-entry panel tables, so only roles 0 and 1 have a position. All offsets are
	 * added to the role's panel origin; role 0's HP number goes to (77+80, 34+170) = (157, 204).
	 */
	private final void drawRoleInfo(Graphics g, int i, int frameX, int pipeX) {
		Function.PANEL.draw(g, C_DISABLE_NUMBER_PANEL[i][0],
				C_DISABLE_NUMBER_PANEL[i][1], C_DISABLE_NUMBER_PANEL_RULE[i]);
		Function.PANEL.draw(g, C_DISABLE_NUMBER_PANEL[i][0]
				+ Function.PANEL
						.getSptWidth(C_DISABLE_NUMBER_PANEL_RULE[i]),
				C_DISABLE_NUMBER_PANEL[i][1] + 17, 38);
		// The extra sprite appears only for the second role, and only past scenario 50.
		if (i == 1 && Function.getCurScenario() > 50)
			Function.PANEL.draw(g, C_DISABLE_NUMBER_PANEL[i][0] + 7,
					C_DISABLE_NUMBER_PANEL[i][1] + 21, 46);
		Function.paintNumber(g, C_DISABLE_NUMBER_POSITION[0][0]
				+ C_DISABLE_NUMBER_PANEL[i][0],
				C_DISABLE_NUMBER_POSITION[0][1]
						+ C_DISABLE_NUMBER_PANEL[i][1],
				_role[i].getCurrentHP(), _role[i].getMaxHp());
		Function.paintNumber(g, C_DISABLE_NUMBER_POSITION[1][0]
				+ C_DISABLE_NUMBER_PANEL[i][0],
				C_DISABLE_NUMBER_POSITION[1][1]
						+ C_DISABLE_NUMBER_PANEL[i][1],
				_role[i].getCurrentMP(), _role[i].getMaxMP());
		Function.paintNumber(g, C_DISABLE_NUMBER_POSITION[2][0]
				+ C_DISABLE_NUMBER_PANEL[i][0],
				C_DISABLE_NUMBER_POSITION[2][1]
						+ C_DISABLE_NUMBER_PANEL[i][1],
				_role[i].getCurrentSP(), _role[i].getMaxSP());
		// The clip is reset to the full 320x240 screen before the bars, so clipping left over from
		// the sprite and number draws does not cut them off.
		g.setClip(0, 0, 320, 240);
		Function.paintColorLine(g, C_DISABLE_VALUE_POSITION[0][0]
				+ C_DISABLE_NUMBER_PANEL[i][0],
				C_DISABLE_VALUE_POSITION[0][1]
						+ C_DISABLE_NUMBER_PANEL[i][1],
				_showInfo[i][C_SHOW_INFO_HP], _role[i].getMaxHp(), 1);
		Function.paintColorLine(g, C_DISABLE_VALUE_POSITION[1][0]
				+ C_DISABLE_NUMBER_PANEL[i][0],
				C_DISABLE_VALUE_POSITION[1][1]
						+ C_DISABLE_NUMBER_PANEL[i][1],
				_showInfo[i][C_SHOW_INFO_MP], _role[i].getMaxMP(), 2);
		// Unlike HP and MP, the SP bar uses the live value, so it does not animate.
		Function.paintColorLine(g, C_DISABLE_VALUE_POSITION[2][0]
				+ C_DISABLE_NUMBER_PANEL[i][0],
				C_DISABLE_VALUE_POSITION[2][1]
						+ C_DISABLE_NUMBER_PANEL[i][1],
				_role[i].getCurrentSP(), _role[i].getMaxSP(), 3);
		_role[i].paintState(g, C_DISABLE_NUMBER_PANEL[i][0],
				C_DISABLE_NUMBER_PANEL[i][1]);
	}

	public void drawEnemyInfo(Graphics g, int i) {
	}

	private final void calculatePosition() {
		for (int i = 0; i < 3; i++)
			_curTargetIndex[i] = false;

		_mainLogic = GameMainLogic.getInstance();
	}

	/**
	 * The shown values start at the current values, so the bars do not animate up from zero on the
	 * first draw. At most three roles fit the fixed arrays.
	 */
	public final void addRole(RoleFighter roleFighter) {
		_showInfo[_roleNum][0] = roleFighter.getCurrentHP();
		_showInfo[_roleNum][1] = roleFighter.getCurrentMP();
		_role[_roleNum++] = roleFighter;
	}

	public final void addEnemy(EnemyFighter enemyFighter) {
		_enemy[_enemyNum++] = enemyFighter;
	}

	/**
	 * Disposes every non-null fighter slot and resets the counts. disposeNum only resets the
	 * counts and leaves the fighters untouched.
	 */
	public final void dispose() {
		for (int i = 0; i < _role.length; i++)
			if (_role[i] != null)
				_role[i].dispose();

		for (int j = 0; j < _enemy.length; j++)
			if (_enemy[j] != null)
				_enemy[j].dispose();

		_roleNum = 0;
		_enemyNum = 0;
	}

	public final void disposeNum() {
		_roleNum = 0;
		_enemyNum = 0;
	}

	public static final BattlePanel getInstance() {
		if (_instance == null)
			_instance = new BattlePanel();
		return _instance;
	}

	/**
	 * Rebuilds the fighter arrays and captures the battle scene once, so that scene instance must
	 * already exist when getInstance is first called.
	 */
	private BattlePanel() {
		calculatePosition();
		_role = new RoleFighter[3];
		_enemy = new EnemyFighter[3];
		_scene = BattleScene.getBattleInstance();
	}

	public static void getCurTargetIndex() {
	}

	private final void paintForPanelStyle(Graphics g) {
	}
}
