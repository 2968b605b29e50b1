/*
 * Drives the player-controlled fighter in battle: it reads keys and menu callbacks to build one
 * command, plays the fighter's reactions, and writes results back to the role data. Commands go
 * through a state machine: action kind, then an optional skill or item menu, then target group.
 * Each forward step pushes the old state onto _commandStack, so cancel pops back one level. Static
 * fields hold the panel choice, the open menu and the repeat-last-action flag, and all instances
 * share them. init must run before a battle, and battleFinishHandler copies HP, MP and SP back
 * into GameRoleData.
 */
package com.obvilio.game;

import com.obvilio.db.DataSkill;
import com.obvilio.db.DataThing;
import com.obvilio.db.GameDB;
import com.obvilio.engine.Animation;
import com.obvilio.engine.SptSet;
import com.obvilio.gameUtil.Menu;
import com.obvilio.gameUtil.MenuHandler;
import com.obvilio.util.Function;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Gets its stats from GameRoleData and acts as the MenuHandler for every menu it opens, so menu
 * results come back through resultHandle and cancelHandle.
 */
public class RoleFighter
extends Fighter
implements MenuHandler
{
//	常量
	/* 默认命令状态下所有操作无效 */
	private static final int STATE_COMMAND_NONE = -1;
	
	/* 选择技能命令状态 */
	private static final int STATE_COMMAND_SELECT_SKILL_INDEX = 0;
	
	/* 选择防御命令状态 */
	private static final int STATE_COMMAND_SELECT_DEFENCE_INDEX = 1;
	
	/*	选择行动方式命令状态
	 * （攻击、技能、防御、道具、逃跑）
	 */
	private static final int STATE_COMMAND_SELECT_ACTIN_KIND = 2;
	
	/* 选择使用道具命令状态 */
	private static final int STATE_COMMAND_SELECT_THING_INDEX = 3;
	
	/* 选择目标 */
	private static final int STATE_COMMAND_SELECT_TARGET_GROUP = 4;
	
	/* 命令选择板块中的三个面板 */
	// 常规攻击
	public static final int INDEX_PANEL_ATTACK = 0;
	// 技能
	public static final int INDEX_PANEL_SKILL = 1;
	// 其他
	public static final int INDEX_PANEL_OTHER = 2;
	// 物品
	public static final int INDEX_PANEL_THING = 3;
	

	/**
	 * Static, so the highlighted panel stays the same across all roles and turns until
	 * setChooseInxForPanel or resetChooseInx changes it.
	 */
	private static int _chooseInxForPanel = INDEX_PANEL_ATTACK;
	/**
	 * Shared menu instance, set by the init*Menu methods and by the defence/escape popup. It is
	 * set to null before a result is handled, and drawMenu then skips drawing.
	 */
	static Menu _menu;
	
	/**
	 * When true, the action-kind and target steps replay the saved choices without reading keys,
	 * and no selection cursors are drawn.
	 */
	private static boolean _isEchoLastAction;
	
	GameMainLogic _mainLogic;


	private static final int MAX_COMMAND_NUM = 4;
	
	/**
	 * Gets a push in changeToNextCommandState for each forward step and a pop in
	 * changeToPreviousCommandState for each cancel; startUpCommand clears it at the start of every
	 * command.
	 */
	private Stack _commandStack = new Stack( MAX_COMMAND_NUM);
	
	/* 在选择物品、技能时是否显示状态信息 */
	private boolean _isShowFlag;
	
	/* 战斗命令状态 */
	private int _stateCommand;
 
	/* 选择目标的切换间隔 */
	private static final int C_SELECT_TARGET_INTERVAL = 3;
	
	/* 角色数据 */
	public GameRoleData _roleData;
	
	/* 是否可以逃跑 */
	private boolean _isEscape;
	
	/* 记录最后一次选择行动方式 */
	private int _echoChooseInxForPanel; 
	
	/* 记录最后一次选择其他菜单的方式
	 * （防御、逃跑）
	 */
	private int _echoInxForOther;
	
	/* 记录最后一次选择的技能 */
	private int _echoChooseSkillIndex;
	
	/* 记录最后一次选择的物品 */
	private int _echoChooseThingIndex;
	
	/**
	 * Saved only when a target is confirmed with KEY_A; a replay uses it only if it is still below
	 * _targetGroupNum.
	 */
	private int _echoTarget;

	/* 重置生命状态 */
	public void resetLife()
	{
		// Revives the fighter: clears the flags, resets role data, restores full HP and MP and
		// switches to action 0. SP is left unchanged.
		_isclear = false;
		_state = 0;
		
		_roleData.resetData();
		
		_currentHp = _maxHp;
		_currentMp = _maxMp;


		changeAction( getActionInx( 0));
	}

	/* 命令状态 */
	
	public final boolean isShowInfo()
	{
		return _isShowFlag;
	}

	private final void setShowFlag()
	{
		_isShowFlag = true;
	}
	
	private final void clearShowFlag()
	{
		_isShowFlag = false;
	}
	
	/**
	 * The background is suppressed while a menu state (action kind, skill or item) is active.
	 */
	protected boolean isDrawBK()
	{
		switch( _stateCommand)
		{
			case STATE_COMMAND_SELECT_THING_INDEX:
			case STATE_COMMAND_SELECT_ACTIN_KIND:
			case STATE_COMMAND_SELECT_SKILL_INDEX:
				return false;
				
			default:
				return true;
		}
	}

	protected final void updateAllRival()
	{
		_tempContainerMemberNum = _scene.getEnemyFighterForEffectByRival( _tempContainer);
	}
	
	protected final void updateAllFriend()
	{
		_tempContainerMemberNum = _scene.getRoleFighterForEffectByFriend( _tempContainer);
	}

	/**
	 * Runs when a timed effect expires; stat kinds 3, 4 and 5 go back to the base values from role
	 * data, using the same indices init reads. Kind 0 returns the fighter to waiting unless it is
	 * dead.
	 */
	protected final void finishEffectBoutHandle( int effectValueKind)
	{
		int[] value = _roleData.getCurrentInfo();
		
		switch( effectValueKind) 
		{
			case 0:
				if ( isDeath())
					return;
				
				changeToWait();
				
				break;
			
			case 3:
				_defence = value[ 9];
				
				break;
			
			case 4:
				_interForcse = value[ 3];
				
				break;
			
			case 5:
				_attackInjure = value[ 5];
				
				break;
		}
	}
	
	



	/**
	 * Runs each frame; only the action-kind and target states read keys here. Skill and item menus
	 * report back through the MenuHandler callbacks.
	 */
	protected void command()
	{
		
		
		switch( _stateCommand)
		{
			case STATE_COMMAND_SELECT_ACTIN_KIND:
				updataAction();
				
				break;
				
			case STATE_COMMAND_SELECT_TARGET_GROUP:
				updateSelectTarget();
				
				break;
		}
	}

	private final void updataAction()
	{
		// Repeat mode replays the saved action every frame until the flag is cleared.
		if(getEchoLastAction())  //如果选择了使用上次同样的命令
		{
			updateEchoChoose();
			return;
		}
		
		GameMainLogic logicHandler = GameMainLogic.getInstance();
		
		//按下确定键
		if ( logicHandler.isPressConfirmKey())
		{
			// Confirming on the attack, skill or item panel passes the panel index straight on; 0,
			// 1 and 3 match the attack, skill and item cases of respondForSelectActionKind. The
			// other panel opens a three-item popup instead.
			if(_chooseInxForPanel != INDEX_PANEL_OTHER)
			{
				menuResultHandle( _chooseInxForPanel);
			}
			else
			{
				_menu = Menu.getInstance( this);
				
				String[] itemArray = new String[3];
				itemArray[0] = GameParameter.FANGYU;
				itemArray[1] = GameParameter.TAOPAO;
				itemArray[2] = "药店";
				_menu.initUserdefinedStyle( itemArray, 160, 40, new int[]{2,4}, true);
			}
			// Saved so that updateEchoChoose can replay this panel later.
			_echoChooseInxForPanel = _chooseInxForPanel;
			logicHandler.resetCurKey();
			return;
		}
		
		//按下取消键
		if ( logicHandler.isPressCancelKey())
		{
			// At the first level the popped state is STATE_COMMAND_NONE, so this cancels the whole
			// command through the scene.
			changeToPreviousCommandState();
			
			_scene.openOnceDrawBK();
			logicHandler.resetCurKey();
			return;
		}
		
		// The key is consumed right after reading, so a single press moves the selection only
		// once.
		int chooseKey = logicHandler.getCurKey();
		logicHandler.resetCurKey();
		
		/* 选择行动方式（攻击、技能、其他、道具），或重复上次的命令 */
		switch( chooseKey) 
		{
			//重复上次的命令
			case GameMainLogic.KEY_LEFT_UP:
				// KEY_LEFT_UP replays now and also sets the static repeat flag, so the target step
				// and later turns keep replaying until the flag is cleared.
				updateEchoChoose();
				setEchoLastAction( true);
				
				break;
				
			case GameMainLogic.KEY_UP:
				setChooseInxForPanel( INDEX_PANEL_ATTACK);
				
				break;
			case GameMainLogic.KEY_LEFT:
				setChooseInxForPanel( INDEX_PANEL_SKILL);
				
				break;
			case GameMainLogic.KEY_RIGHT:
				setChooseInxForPanel( INDEX_PANEL_THING);
				
				break;
				
			case GameMainLogic.KEY_DOWN:
				setChooseInxForPanel( INDEX_PANEL_OTHER);
				
				break;
		}
		
	}
	
	public void setChooseInxForPanel( int inx)
	{
		_chooseInxForPanel = inx;
	}
	
	public int chooseInx()
	{
		return _chooseInxForPanel;
	}
	
	public static void resetChooseInx()
	{
		_chooseInxForPanel = 0;
	}
	
	private final void updateSelectTarget()
	{
		// In repeat mode the saved target group is reused if it still exists; otherwise the group
		// set by resetCurrentTarget stays.
		if(_isEchoLastAction)
		{
			if( _echoTarget < _targetGroupNum)
			{
				_curTargetGroup = _echoTarget;
			}
            // Clears the _isSelected marks that drawCurrentTargetGroup set, before the command
            // ends or the group changes.
            updateSelectInfo();
            finishCommand();
            return;
		}
		//按下取消键
        if (_mainLogic.isPressCancelKey())
        {
            updateSelectInfo();
            changeToPreviousCommandState();
            _mainLogic.resetCurKey();
            return;
        }
        switch (_mainLogic.getCurKey())
        {
            // Fire confirms; the target is saved only after a confirmed choice, for later
            // repeats.
            case GameMainLogic.KEY_A:
                updateSelectInfo();
                finishCommand();
                _echoTarget = _curTargetGroup;
                break;
            case GameMainLogic.KEY_RIGHT:
            case GameMainLogic.KEY_DOWN:
                updateSelectInfo();
                nextTarget();
                break;
            case GameMainLogic.KEY_UP:
            case GameMainLogic.KEY_LEFT:
                updateSelectInfo();
                previousTarget();
                break;
        }
        _mainLogic.resetCurKey();
	}
	

	/**
	 * Walks at most three members and stops at the first null slot, the same way
	 * drawCurrentTargetGroup fills them.
	 */
	public void updateSelectInfo()
	{
		Fighter[] group = _target[_curTargetGroup];
		Fighter fighter;
		
		for( int i=0; i < 3; i++) 
		{
			fighter = group[i];
			
			if( fighter == null)
			{
				return;
			}
			
			fighter._isSelected = false;
		}
		
	}

	/* 选择下一个目标组*/
	private final void nextTarget() 
	{
		// Wraps forward; with 3 groups the index goes 2 → 3 → 0.
		_curTargetGroup++;
		
		if ( _curTargetGroup > _targetGroupNum - 1) 
		{
			_curTargetGroup = 0;
		}
		
	}
	
	/* 选择上一个目标组*/
	private final void previousTarget() 
	{
		// Wraps backward; with 3 groups the index goes 0 → -1 → 2.
		_curTargetGroup--;
		
		if ( _curTargetGroup < 0) 
		{
			_curTargetGroup = _targetGroupNum - 1;
		}
		
	}
	
	protected void startUpCommand()
	{
		// Order matters: the state is set to NONE before the transition, so NONE is the first
		// value pushed, and cancelling from the action-kind step lands back on NONE.
		setShowFlag();
		
		resetCommandStack();
    	resetCommandState();
    	
		changeToNextCommandState( STATE_COMMAND_SELECT_ACTIN_KIND);
	}
	
	
	
	public final void resetCommandState()
	{
		_stateCommand = STATE_COMMAND_NONE;
		
		clearDefence();
	}

	private final void changeToNextCommandState( int wantNextState)
	{
		// Pushes the state being left, so each forward step can be undone by one pop.
		saveCurrentComamnd();
		
		switch( wantNextState)
		{
			case STATE_COMMAND_SELECT_ACTIN_KIND:
				changeToSelectActionKindCommandState();
				break;
				
			case STATE_COMMAND_SELECT_SKILL_INDEX:
				changeToSelectSkillCommandState();
				break;
				
			case STATE_COMMAND_SELECT_THING_INDEX:
				changeToSelectThingCommandState();
				break;
				
			case STATE_COMMAND_SELECT_TARGET_GROUP:
				changeToSelectTargetCommandState();
				break;
		}

	}

	private final void changeToPreviousCommandState()
	{
		// Example: action kind → item → target leaves the stack as NONE, ACTION_KIND, THING_INDEX.
		// Cancel at the target step pops THING_INDEX, returns the item and reopens the item menu.
		int previousState = loadPreviousCommand();
		
		switch( previousState )
		{
			case STATE_COMMAND_NONE:
				if ( isDefence()) 
				{
					clearDefence();
				}
				
				changeToNoneCommandState();
				break;
				
			case STATE_COMMAND_SELECT_ACTIN_KIND:
				changeToSelectActionKindCommandState();
				break;
				
			case STATE_COMMAND_SELECT_SKILL_INDEX:
				changeToSelectSkillCommandState();
				break;
				
			case STATE_COMMAND_SELECT_THING_INDEX:
				// The item was already taken from the team in respondForSelectThingIndex, so going
				// back must return it.
				restoreThing();
				changeToSelectThingCommandState();
				break;
				
			case STATE_COMMAND_SELECT_TARGET_GROUP:
				changeToSelectTargetCommandState();
				break;
		}
	}
	
	private final void restoreThing()
	{
		RoleTeamData roleTeam = RoleTeamData.getInstance();
		
		// Gives back one of the item whose id setUseThingInfo left in _actionInfo[16].
		roleTeam.increaseThing( _actionInfo[ 16]);
	}
	
	private final void changeToNoneCommandState()
	{
		clearShowFlag();
		
		_scene.cancelSettingCommandHandle();
	}
	
	private final void changeToSelectActionKindCommandState()
	{
		_stateCommand = STATE_COMMAND_SELECT_ACTIN_KIND;
		
		// After a failed escape the command ends at once, so no new choice is offered.
		if( _scene._roleEscapeFail == true)
		{
			finishCommand();
			return;
		}
	}
	
	private final void changeToSelectThingCommandState()
	{
		_stateCommand = STATE_COMMAND_SELECT_THING_INDEX;
		
		initThingSelectMenu();
	}
	
	private final void changeToSelectSkillCommandState()
	{
		_stateCommand = STATE_COMMAND_SELECT_SKILL_INDEX;
		
		initSkillSelectMenu();
	}
	
	private final void changeToSelectTargetCommandState()
	{
		_stateCommand = STATE_COMMAND_SELECT_TARGET_GROUP;
		
		resetCurrentTarget();
	}
	
	public void produceMissInfo()
	{
		super.produceMissInfo();
		
		// Plays dodge action 10 for 8 ticks and shifts the fighter by 10240 on both axes, which is
		// 10 << 10 in the same fixed point that drawing shifts down by 10.
		changeAction( getActionInx( 10));
		
		_timer = 8;
		_x += 10240;
		_y += 10240;
		
		
		//未防御时按几率反击
		if ( !isDefence()
				&& ( Function.Random( 100, true) < _missAttackRate))
		{
			setMissAttackInfo();
		}
	}

	public void changeToActionReady()
	{
		_actionInfo[ 2] = 1;
		
		// When flag 17 is set, effect 97 plays at the fore position and _timer ends up as that
		// animation's frame count, so the ready pose lasts as long as the effect. Otherwise the
		// ready pose lasts 1 tick.
		if ( _actionInfo[ 17] == 1)
		{
			_scene.openSkillEffect();
			
			Animation talk = Animation.load( 97, 2);
			
			_timer = talk.getActFrmNum( 0);
			
			changeAction( getActionInx( 6));
			
			_scene.addEffectActor( 97, getForePosX() + 12800, getPosY() - 12800,
					getForePosX() + 12800, getPosY() - 12800, 0);
			
			talk = Animation.getAnimation( 97);
			_timer = talk.getActFrmNum( 0);
		}
		else
		{
			_timer = 1;
			
			changeAction( getActionInx( 6));
		}
	}

	public void changeToHurt()
	{
		// A defending fighter keeps its pose and gets no knockback speed; both paths wait 4 ticks
		// in state 4.
		if ( isDefence())
		{
			_timer = 4;
		}
		else
		{
			changeAction( getActionInx( 1));
				
			_timer = 4;
				
			_vx = 2048;
		}

		_state = 4;
	}
		
	/* 菜单功能设定 */
	public void resultHandle( int chooseIndex)
	{
		// The menu is cleared before dispatch, so a handler that opens a new menu is not
		// overwritten afterwards.
		clearMenu();
		
		menuResultHandle( chooseIndex);
	}
	
	public void cancelHandle()
	{
		clearMenu();
		
		changeToPreviousCommandState();
		// Cancelling any menu resets the repeat panel to attack.
		_echoChooseInxForPanel = 0;
		_scene.openOnceDrawBK();
	}
	
	public void shortcutKeyHandle( int chooseIndex)
	{
		clearMenu();
		
		respondForSelectShortcutKey( chooseIndex);
	}
	
	private final void respondForSelectShortcutKey( int chooseIndex)
	{
	}
	
	/* 选择发挥效果最高的技能*/
	private final void autoSelectMaxInjureSkill()
	{
		GameDB gameDB = GameDB.getGameDataBase();
		Hashtable skillDB = gameDB.getSkillData();
		
		int maxSkillInjure = 0;
		int useSkillIndex = -1;
		int[] skillIndex = _roleData.getSkillIndex();
		
		if ( !canUseSkill()) 
		{
			useSkillIndex = -1;
		}
		else
		{
			for ( int i = 0; i < skillIndex.length; i++) 
			{
				DataSkill skill = ( DataSkill) skillDB.get( new Integer( skillIndex[i]));
				
				if ( skill.getEffectKind() == 0
						&& skill.getExpendMP() <= _currentMp
						&& skill.getExpendSP() <= _currentSp)
				{
					if ( skill.getEffectValue() > maxSkillInjure)
					{
						maxSkillInjure = skill.getEffectValue();
						useSkillIndex = skillIndex[i];
					}
				}
			}
		}
		
		switch( useSkillIndex) 
		{
			case -1:
				/* 无法发动技能 */
				menuResultHandle( 2);
				break;

			default:
				setUseSkillInfo( useSkillIndex, _roleData.getLevel());
				confirmNextCommandStateByCurrentState();
				break;
		}
	}
	
	public final static void clearMenu()
	{
		_menu = null;
	}
	
	private final void menuResultHandle( int chooseIndex)
	{ 
		// Only the three menu states react; a result in the target or none state is ignored.
		switch( _stateCommand) 
		{
			/* 选择攻击方式 */
			case STATE_COMMAND_SELECT_ACTIN_KIND:
				respondForSelectActionKind( chooseIndex);
				break;

			/* 选择技能编号 */
			case STATE_COMMAND_SELECT_SKILL_INDEX:
				respondForSelectSkillIndex( chooseIndex);
				break;
				
			/* 选择道具编号 */
			case STATE_COMMAND_SELECT_THING_INDEX:
				respondForSelectThingIndex( chooseIndex);
				break;
		}
	}
	
	private final void respondForSelectActionKind( int index)
	{
		// Index mapping: 0 attack, 1 skill, 2 defence, 3 item, 4 escape. Only defence and escape
		// are saved in _echoInxForOther for replay.
		switch( index)
		{
			case 0:
				setAttackInfo();
				confirmNextCommandStateByCurrentState();
				break;
			case 3:
				selectThingHandle();
				break;

			case 2:
				_echoInxForOther = 2;
				selectDefenceHandle();
				break;

			case 1:
				selectSkillHandle();
				break;
				
			
			case 4:
				_echoInxForOther = 4;
				selectEscapeHandle();
				break;
		}
	}
	
	public final void selectDefenceHandle()
	{
		setDefenceInfo();
		finishCommand();
	}
	
	private final void selectEscapeHandle()
	{
		// Escape skips target selection: it sets the scene state and starts the action straight
		// away.
		setEscapeInfo();
		
		_scene._state = 1;
		
		startUpAction();
	}
	
	protected void finishCommand()
	{
		clearShowFlag();
		super.finishCommand();
	}
	
	private final void selectThingHandle()
	{
		// With no usable items the action-kind step stays open instead of showing an empty menu.
		if( RoleTeamData.getInstance().getEffectThingNum() > 0)
		{
			changeToNextCommandState( STATE_COMMAND_SELECT_THING_INDEX);
		}
		else
		{
			changeToSelectActionKindCommandState();
		}
	}
	
	private final void selectSkillHandle()
	{
		// If skills are blocked, the action-kind step stays open.
		if ( canUseSkill()) 
		{
			changeToNextCommandState( STATE_COMMAND_SELECT_SKILL_INDEX);
		}
		else
		{
			changeToSelectActionKindCommandState();
		}
	}
	
	private final void respondForSelectSkillIndex( int index)
	{
		int[] skillIndex = _roleData.getSkillIndex();
		
		int chooseIndex = index;
		
		// The value stored here is later used by isHaveEnoughMp as a skill id when replaying.
		_echoChooseSkillIndex = index;
		
		setUseSkillInfo( chooseIndex, _roleData.getLevel());
		confirmNextCommandStateByCurrentState();
	}
	
	private final void respondForSelectThingIndex( int index)
	{
		RoleTeamData roleTeam = RoleTeamData.getInstance();
		byte[][] thingInfo = roleTeam.getThingInfo();
		
		int chooseIndex = index;
		
		_echoChooseThingIndex = index;
		
		// The item is taken from the team now, before the target is chosen. Cancel returns it
		// through restoreThing, and the battle end returns it through restoreGoodsHandle.
		setUseThingInfo( chooseIndex);
		
		roleTeam.decreaseThing( chooseIndex);
		
		confirmNextCommandStateByCurrentState();
	}
	
	private final void confirmNextCommandStateByCurrentState()
	{
		// Target groups must be built before the target state starts, because
		// changeToSelectTargetCommandState resets the current group inside them.
		updateTargetInfo();
		updateTargetGroupInfo();
		changeToNextCommandState( STATE_COMMAND_SELECT_TARGET_GROUP);
	}
	
	private final void updateTargetInfo()
	{
		/* 判断攻击范围 */
		switch( _actionInfo[ 1] )
		{
			case 3:
				updateAllRival();
				groupingByEveryOne();
				break;
				
			case 4:
				updateAllRival();
				groupingByPosition();
				break;
				
			case 1:
				updateAllFriend();
				groupingByEveryOne();
				break;
			
			case 2:
				updateAllFriend();
				groupingByPosition();
				break;

		}
	}
	
	private final void initActionKindSelectMenu()
	{
		_menu = Menu.getInstance( this);
		
		_menu.initPanelStyle(_isEscape, true, _roleData.getRoleName());
	}
	
	private final void initSkillSelectMenu()
	{
		GameDB gameDB = GameDB.getGameDataBase();
		
		int[] skillIndex = _roleData.getSkillIndex();
		
		String[] item = new String[ skillIndex.length];
		String[] info = new String[ skillIndex.length];
		int[] image = new int[ skillIndex.length];
		
		for ( int i = 0; i < item.length; i++) 
		{
			DataSkill data = gameDB.getSkillData( skillIndex[i]);
			
			item[i] = data.getName();
			info[i] = data.getDescription();
			// Each skill gets 1 or -1 from isVlidSkill, which the skill menu receives with the
			// skill ids.
			image[i] = isVlidSkill( data);
		}
		
		_menu = Menu.getInstance( this);
		
		_menu.calculateMenuNormalSize();
		
		_menu.initSkillStyle(skillIndex, image);
	}
	
	public int isVlidSkill( DataSkill data)
	{
		// A skill is usable only if current MP, current SP and team money all cover its costs.
		if(( _currentMp >= data.getExpendMP())
				&&( _currentSp >= data.getExpendSP()) && (RoleTeamData.getInstance().getMoney() >= data.getExpendMoney())) 
			return 1;
		else
			return -1;		
	}
	
	private final void initThingSelectMenu()
	{
		RoleTeamData roleTeam = RoleTeamData.getInstance();
		byte[][] thingInfo = roleTeam.getThingInfo();
		
		// The arrays are sized by getEffectThingNum, and n fills them only with entries whose
		// target is nonzero, so that count has to equal the number of such entries.
		int thingNum = roleTeam.getEffectThingNum();
		GameDB gameDB = GameDB.getGameDataBase();
		
		String[] item = new String[ thingNum];
		String[] info = new String[ thingNum];
		int[] image = new int[thingNum];
		int[] thingIDs = new int[ thingNum];
		int[] holdNums = new int[ thingNum];
		int n = 0;
		for ( int i = 0; i < roleTeam.getThingNum(); i++)
		{
			DataThing data = gameDB.getThingData( thingInfo[i][ 0]);
			if(data.getTarget() == 0) continue;
			thingIDs[n] = thingInfo[i][ 0];
			item[n] = data.getName().trim();
			info[n] = data.getDescription().trim();
			holdNums[n] = roleTeam.getHoldThingNum( thingInfo[i][ 0]);
			n++;
		}
		
		_menu = Menu.getInstance(this);
		
		_menu.initDefaultStyle(thingIDs, holdNums);
	}

	/* 命令栈 */
	private final void saveCurrentComamnd()
	{
		_commandStack.push( _stateCommand);
	}
	
	private final int loadPreviousCommand()
	{
		return _commandStack.pop();
	}

	private final void resetCommandStack()
	{
		_commandStack.clear();
	}

	public void changeAction(int actionKind)
	{
		
		changeAnimation(actionKind);
	}


	protected void drawCommandInfo(Graphics g)
	{
		switch( _stateCommand)
		{
		    // Draws the cursor above the role and then falls through on purpose, so the
		    // action-kind panel menu is drawn too; animation 0 gets its cursor shifted 4 pixels.
		    case STATE_COMMAND_SELECT_ACTIN_KIND:
		    	int posX = getPosX() >> 10;
				if(_roleData.getAnimationIndex() == 0)
				{
					posX += 4;
				}
				if(!_isEchoLastAction)
				{
					Function.paintCursorV( g, posX, ( getPosY() >> 10) - 70);
				}
			case STATE_COMMAND_SELECT_SKILL_INDEX:
				case STATE_COMMAND_SELECT_THING_INDEX:
				drawMenu( g);
				break;
				
			case STATE_COMMAND_SELECT_TARGET_GROUP:
				drawCurrentTargetGroup( g);
				break;
		}
	}
	
	/* 
	 * 画选择项
	 */
	private final void drawMenu( Graphics g)
	{
		if ( _menu == null)
		{ 
			return;
		}
		
		_menu.draw( g);
	}

	protected void drawForDeath( Graphics g, int x, int y)
	{
		// Animation id 1 uses palette 1 instead of _palNo once the scenario number is above 50.
		if ( ( _anim.getId() == 1) && ( Function.getCurScenario() > 50))
		{
			_anim.draw( g, x, y, _curAction, _curFrame, 1);
		}
		else
		{
			_anim.draw( g, x, y, _curAction, _curFrame, _palNo);
		}
	}
	
	/* 逐个画出目标组成员的状态 / 选中标志 */
	private final void drawCurrentTargetGroup( Graphics g)
	{
		Fighter[] group = _target[ _curTargetGroup];
		Fighter fighter;
		
		for( int i=0; i < 3; i++) 
		{
			fighter = group[i];
			
			if( fighter == null)
			{
				return;
			}
			
			fighter._isSelected = true;
			
			// 画选中标志
			if(!_isEchoLastAction)
			{
				Function.paintCursorV( g, fighter.getPosX() >> 10, fighter.getSelPostionY() - ( 10));
			}
		}
	}
	
	protected void drawVictoryInfo( Graphics g)
	{
		return;
	}
	
	protected boolean canDraw()
	{
		return true;
	}
	/* 战斗结束 */
	protected void clearState()
	{
		restoreGoodsHandle();
	}
	
	public void clearDefence()
	{
		if(isDefence())
		{
			// Zeroing effect-bout slot 0 ends the defence, so isDefence turns false.
			_validEffectBoutTime[0] = 0;
	        changeToWait();
	    }
	}
	
	/* 获得战斗经验 */
	protected int getExperience()
	{
		return 0;
	}
	
	protected boolean isEffectedHarmState()
	{
		return GameRule.getInstance().isEffectedHarmStateForDefault();
		
	}
	
	protected int[] getThing()
	{
		return null;
	}
	
	protected int getMoney()
	{
		return 0;
	}
	
	protected boolean canObtainExperience()
	{
		return !isDeath();
	}

	/**
	 * Gives back any item still pending, writes HP, MP and SP into role data, and awards
	 * experience only to living roles; dead roles return null.
	 */
	protected String[][] battleFinishHandler( int totalExperience)
	{
		restoreGoodsHandle();
		storeBattleResult();
		
		if ( !isDeath()) 
		{
			return _roleData.obtainExperience( totalExperience);
		}
		else
		{
			return null;
		}
	}

	private final void restoreGoodsHandle()
	{
		// Action kind 3 means an item was taken from the team but not used, so it is returned.
		if( _actionInfo[ 0] == 3)
		{
			restoreThing();
			
			isClear();
		}
	}
	
	private final void storeBattleResult()
	{
		_roleData.setHP( _currentHp);
		_roleData.setMP( _currentMp);
		_roleData.setSP( _currentSp);
	}
	
	protected void changeHP( int amount)
	{
		// Keeps the role data HP in step with every change, not only at the end of battle.
		super.changeHP( amount);
		
		_roleData.setHP( _currentHp);
	}
	
	protected int getAttackedPosX()
	{
		return _x - 6400;
	}

	protected int getAttackedPosY()
	{
		return _y - 12800;
	}
	
	protected int getBackPosX()
	{
		return _x;
	}

	protected int getBackPosY()
	{
		return _y;
	}
	
	protected int getForePosX()
	{
		return _x;
	}

	protected int getForePosY()
	{
		return _y;
	}
	
	protected int getEscapePosX()
	{
		return _x + 4096;
	}

	protected int getEscapePosY()
	{
		return _y + 4096;
	}
	
	protected int getUseSkillPosX()
	{
		// The collision edge of action 8 is in pixels, so it is shifted left by 10 into the fixed
		// point of _x.
		return _x + ( _anim.getCollideRight( getActionInx( 8)) << 10);
	}

	protected int getUseSkillPosY()
	{
		return _y + ( _anim.getCollideTop( getActionInx( 8)) << 10);
	}

	protected int getEffectBySkillPosX()
	{
		return _x;
	}
	
	protected int getEffectBySkillPosY()
	{
		// Half of the visible top, converted from pixels into fixed point.
		return _y + ( _anim.getVisibleTop() >> 1 << 10);
	}
	
	protected int getDefencePosX()
	{
		return _x + 25600;
	}

	protected int getDefencePosY()
	{
		return _y + 25600;
	}
	
	protected void paintState( Graphics g, int x, int y)
	{
		// 角色头顶的状态图标
		int paintWidth = SptSet.load( 125, 1).getSptWidth( 2) * 3 / 2;
		
		if ( !canUseSkill()) 
		{
			paintState( g, 3, x, y);
			
			x += paintWidth;
		}
		
		if( isRooted())
		{
			paintState( g, 2, x, y);
			
			x += paintWidth;
		}
	}
	
	protected void paintSpecialInfo( Graphics g, int x, int y)
	{
		return;
	}
	
	
	protected void escapeHandle()
	{
		_scene.changeToEscapeSuccess();
	}


	/* 判断逃跑 */
	public boolean isEscapeSucess()
	{
		// Escape is only possible when init allowed it, and then it succeeds when a roll of 10
		// comes out below 2.
		boolean result = false;
		
		if( _isEscape)
		{
			if( Function.Random( 10, true)<2)
				result = true;
		}

		return result;
	}

	public void changeToEscapeMove()
	{
		moveToActionPos();
	}
	
	protected boolean canEffectByFriend()
	{
		return true;
	}
	
	protected void deathHandle()
	{
		_scene.setLoseRoleFlag();
	}
	
	protected String getFighterName()
	{
		return _roleData.getRoleName();
	}

	protected int getPilferThing()
	{
		return -1;
	}
	
	/**
	 * _scene must already be set by the constructor, because the order info reads _scene._Bbk.
	 */
	public void init( int RoleNum, int rolePropertyValue, boolean isEscape)
	{
		_isclear = false;
		
		_roleData = RoleTeamData.getInstance().getRoleData( RoleNum);
		
		int animNo = _roleData.getAnimationIndex();
		_type = animNo;
		
		_anim = Animation.load( animNo, 1);
		
		int[] roleInfo = _roleData.getCurrentInfo();
		
    	_maxHp = roleInfo[4];
        _maxMp = roleInfo[6];
        // Max SP is fixed at 100; the current HP, MP and SP come from the role data, so damage
        // carries over between battles through storeBattleResult.
        _maxSp = 100;
		_currentHp = _roleData.getHP();
		_currentMp = _roleData.getMP();
		_currentSp = _roleData.getSP();
		_attackInjure = roleInfo[5];
		_skillInjure = roleInfo[7];
		_defence = roleInfo[9];
        
		_bangRate = roleInfo[10];
        _parryRate = roleInfo[13];
      	_hitRate = roleInfo[15];
		_missRate = roleInfo[11];
		_missAttackRate = roleInfo[12];

		_interForcse = roleInfo[3];
        int[] effectTime = GameRule.getInstance().getRoleOrderInfo( rolePropertyValue, _scene._Bbk);
        _isEscape = isEscape;
		initData( effectTime);
		resetSpeed();
		
		clearShowFlag();
		
		_drawWeapon = false;
		
		return;
	}
	
	public final void dispose()
	{
		_roleData = null;
		_anim = null;
	}
	
	public RoleFighter( BattleScene scene)
	{
		super( scene);
		// The main logic is cached for the key reads in updateSelectTarget.
		_mainLogic = scene.getMainLogic();
	}
	
	/* 检查自己是否能防住 */	
	boolean canParry( int selfRoleNum)
	{
		return GameRule.getInstance().canParry( selfRoleNum, false);
	}
	
	 /* 是否危及生命 */
	protected boolean isExtremityDeath()
	{
		// True below 20% of max HP, using integer division; for example max 250 gives a limit of
		// 50, so 49 HP counts.
		return (_currentHp < ((_maxHp * 20)/100));
	}
	
	boolean isBangAttacked()
	{
		return false;
	}
	
	/* 获得当前实体对象的相应数值 */
	protected int getFighterProperty()
	{
		return -5;
	}
	
	public void setEffect()
	{
		 return;
	}
	
	public int getBangCout( int maxCount)
	{
		int count = 1;
		
		return count;
	}


	protected int getCurrentLevel()
	{
		return _roleData.getLevel();
	}

	public void resetEchoChoose()
	{
		// Returns all replay choices to their defaults and turns repeat mode off.
		_echoChooseInxForPanel = INDEX_PANEL_ATTACK;
		_echoInxForOther = 0;
    	_echoChooseSkillIndex = 0;
    	_echoChooseThingIndex = 0;
    	_isEchoLastAction = false;
	}
	
	public static void setEchoLastAction(boolean isEcho)
	{
		_isEchoLastAction = isEcho;
	}
	
	public static boolean getEchoLastAction()
	{
		return _isEchoLastAction;
	}
	
	private int isHaveEnoughMp(int skill_index)
	{
	    DataSkill result = GameDB.getGameDataBase().getSkillData(skill_index);
		return this.isVlidSkill(result);
	}
	
	private boolean isHaveEnoughThing(int thing_index)
	{
		RoleTeamData roleInfo = RoleTeamData.getInstance();
		return ((roleInfo.getHoldThingNum(thing_index)) > 0);
	}
	
	private void updateEchoChoose()
	{
		// Replays the saved panel choice. Items and skills fall back to a plain attack (index 0 in
		// the action-kind state) when the item is gone or MP, SP or money is short.
		switch(_echoChooseInxForPanel)
    	{
    		case INDEX_PANEL_ATTACK:
    			menuResultHandle(_echoChooseInxForPanel);
    			break;
    		case INDEX_PANEL_THING:
    			if(this.isHaveEnoughThing(_echoChooseThingIndex))
    			{
    				respondForSelectThingIndex(_echoChooseThingIndex);
    			}
    	    	else
    	    	{	
    	    		menuResultHandle(0);
    			}
    			break;
    		case INDEX_PANEL_SKILL:
    			if((this.canUseSkill()) && (this.isHaveEnoughMp(_echoChooseSkillIndex) == 1))
        		{
    				respondForSelectSkillIndex(_echoChooseSkillIndex);
        		}
    	    	else
    	    	{	
    	    		menuResultHandle(0);
    			}
    			break;
    		case INDEX_PANEL_OTHER:
    			switch(_echoInxForOther)
    			{
    				case 4:  //逃跑
    					selectEscapeHandle();
    			     	break;
    			    case 2:  //防御
    					selectDefenceHandle();
    		         	break;
    			}
    			break;
      	}
  }
	
	 /**
	  * Marks the fighter as cleared and always returns true.
	  */
	 protected boolean isClear()
	 {
		 _isclear = true;
		 return _isclear;
	 }
}
