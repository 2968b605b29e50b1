/*
 * Runs a turn-based battle as a state machine that paint() drives: each frame it draws the scene
 * and advances whichever phase _state names. startup() stores its arguments and plays a vertical
 * shutter closing, and initialize() then builds the background, the role fighters and the enemy
 * fighters before the shutter opens again. A round then passes from idle, through an optional
 * battle script, to a command phase where each fighter in _fighter order sets its command, and
 * then to an action phase where fighters act one by one. After each action the loss and victory
 * flags are checked, and when the bout ends the cycle returns to idle. _fighter keeps the fighters
 * in action order and _fighterPainter keeps the same fighters in draw order. Victory and escape
 * end through message boxes, and finishHandle walks each fighter's result pages before control
 * goes back to the world scene.
 */
package com.obvilio.game;

import com.obvilio.db.DataCompose;
import com.obvilio.db.DataMaterial;
import com.obvilio.db.DataThing;
import com.obvilio.db.GameDB;
import com.obvilio.engine.Animation;
import com.obvilio.engine.TiledBackground;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.MessageBoxHandler;
import com.obvilio.script.BattleExecutor;
import com.obvilio.script.Script;
import com.obvilio.util.Function;
import com.obvilio.util.StreamReader;

import javax.microedition.lcdui.Graphics;

/**
 * The constructor is private, so the single instance comes from getBattleInstance, and the same
 * object is reused for every battle. As a MessageBoxHandler, it gets finishHandle callbacks when a
 * box it opened is closed.
 */
public class BattleScene extends Scene implements MessageBoxHandler
{
    int emptyInt = 0;
    String emptyString = null;
    
	/**
	 * Holds one of the STATE_ constants below, and paint() dispatches on it each frame; no
	 * constant uses the value 5.
	 */
	protected int _state;
	
	public static final int STATE_COMMAND = 0;
	public static final int STATE_ACTION = 1;
	private static final int STATE_VICTORY_HANDLE = 2;
	private static final int STATE_LOSE_HANDLE = 3;
	private static final int STATE_BOUT_FINISH = 4;	
	private static final int STATE_ESCAPE_SUCCESS = 6;
	private static final int STATE_SCRIPT = 7;
	private static final int STATE_BOUT_FINISH_IDEL = 8;
	private static final int STATE_SHOW_CLOSE = 9;
	private static final int STATE_SHOW_OPEN = 10;
    private static final int STATE_FINISH_ACTION = 11;
    private static final int STATE_SHOW_VICTORY = 12;
    private static final int STATE_SHOW_LOSE = 13;
    private static final int STATE_ESCAPE_FAIL = 14;
	
	/**
	 * Sound index that startupBattle passes to Function.changeSoundState; initEnemyFighter sets it
	 * to 6, or to 7 when any enemy reports isBoss.
	 */
	private int _battleStartSound = 2;
	private int _battleEndSound;
	
	private boolean _onceDrawBK;
	/**
	 * Set by changeToEscapeFail and cleared again by changeToBoutFinishState, roalResetLife and
	 * initSceneData.
	 */
	public boolean  _roleEscapeFail;
	
	/**
	 * _Bbk, _Bfk and _BisEscape keep the startup() arguments until the close shutter finishes and
	 * initialize() reads them; produceBattleSceneInfo later overwrites _Bbk with the map id it
	 * reads from the scene file.
	 */
	public int      _Bbk;
	public int      _Bfk;
	public boolean  _BisEscape;

	public boolean  _escapeFail;
	private boolean _isPaintSkill;
	
	/**
	 * Static and shared: it is non-null while a box is on screen, isFinishShowInfo tests it for
	 * null, and finishHandle and dispose clear it.
	 */
	public static MessageBox _messageBox;
	
	/**
	 * Frames of shake left; updateCameraOffset counts it down and startUpShake refuses a new shake
	 * while it is above zero.
	 */
	public int _shakeTime;
	public int _shakeRange;	
	public int _cameraOffset;
	
	/**
	 * Asks paintFighter to re-sort _fighterPainter by paint priority, and the sort clears the
	 * flag, so it runs at most once per request.
	 */
	private boolean _sortFlag;
	
	/**
	 * Set by notifySettingCommandFinish and read at the end of the same frame's updateForCommand,
	 * which then moves to the next fighter.
	 */
	private boolean _isFinishCommand;
	/**
	 * These -1 values mark "no fighter"; the scans start from the current index plus one, so a -1
	 * start makes the search begin at fighter 0.
	 */
	private static final int NONE_FIGHTER_SETTING_COMMAND = -1;
	private static final int NONE_PREVIOUS_ROLE_SETTING_COMMAND = -1;
	private static final int NONE_FIGHTER_ACTION = -1;
	/**
	 * Only one pending change is kept, so a later setLoseRoleFlag or setLoseEnemyFlag call
	 * replaces an earlier one; isProduceBattleResult consumes it.
	 */
	private int _fighterChangeFlag;
	private static final int FIGHTER_FLAG_NONE = 0;
	private static final int FIGHTER_FLAG_LOSE_ROLE = 1;
	private static final int FIGHTER_FLAG_LOSE_ENEMY = 2;
	
	private int _experience;
	private int _experienceForEach;
	private int _obtainMoney;
	private static final int C_MAX_VICTORY_INFO_NUM = 20;
	/**
	 * Text rows for the victory box: three summary rows first, then one row per obtained item,
	 * within 20 slots.
	 */
	private String[] _victoryInfo = new String[C_MAX_VICTORY_INFO_NUM];
	private String[] _victoryOtherInfo = new String[C_MAX_VICTORY_INFO_NUM];
	private int _victoryRowNum;
	
	/**
	 * Pages returned by the current fighter's battleFinishHandler; infoIndex is the next page to
	 * show, and null means the walk should move to the next fighter.
	 */
	String[][] _info;
	private int infoIndex;
	
	private static final int C_MAX_OBTAIN_THINGS_NUM = 20;
	/**
	 * Item ids won in this battle; -1 marks an empty slot.
	 */
	private int _obtainThings[] = new int[C_MAX_OBTAIN_THINGS_NUM];
	
	private int _breakPoint;
	
	/**
	 * Fixed pool of 20 slots created in produceBattleScene; a null slot is free, and
	 * disEffectActor frees a slot once its actor's action ends.
	 */
	protected Actor[] _effectActor;
	private int effectIndex;
	
	private int      _changeEffectInx;
	private boolean  _isFinishClose;
	private static final int C_CHANGE_EFFECT_SHUTTER_VERTICAL = 0;
	/**
	 * Shutter bars sit 32 pixels apart and each grows up to half that distance to either side, so
	 * at the finish width of 16 adjacent bars meet and the screen is black.
	 */
	private static final int C_SHUTTER_VERTICAL_DISTANCE = 32;
	private static final int C_SHUTTER_VERTICAL_FINISH_W = C_SHUTTER_VERTICAL_DISTANCE >> 1;
	private static final int C_SHUTTER_VERTICAL_SPEED = 1;
	private int _shutterVerticalProcess;
	
	/**
	 * Static, so the effect handler outlives any single battle; reset() turns off its two named
	 * effects at the start of each battle.
	 */
	private static NewEffectHandle _effectHandler = new NewEffectHandle();
	
	public boolean _isFullEffectOpen;
	public int _effectAni;
	public int _effectAct;
	public int _effectY;
	
	private GameMainLogic _mainLogic;
	private BattlePanel _infoPanel;
	private RoleFighter[] _roleFighter;
	public EnemyFighter[] _enemyFighter;
	public Fighter[] _fighter;
	private int _fighterNum;
	public int _curFighterIndex;
	private Fighter[] _fighterPainter;
	private Actor[] effectPaintActor;
	
	private static BattleScene _instance;

	/**
	 * True when the battle was started with numIndex 1; on a loss it chooses between returning to
	 * the world and calling _smsui.smsBuy.
	 */
	private boolean _startOverFlag;
	private int _idelTimer;
	/**
	 * Idle lengths are counted in frames: 3 after a bout or a script, and 6 (3 << 1) between
	 * fighter actions.
	 */
	private static final int C_IDEL_TIME = 3;
	private static final int C_FINISH_ACTION_IDLE_TIME = 3 << 1;
	
	public BattleExecutor _executor;	

	/**
	 * Battle script units are tried in order; _scriptIndex is the next unit to test, and
	 * changeScript sets the array to null after the last one fires.
	 */
	public ScriptUnit[] _scriptUnit;
	public int _scriptIndex;
	
	/**
	 * The id passed to the most recent finishHandle call, which getResult returns.
	 */
	private int _result;
	
	public void openOnceDrawBK()
	{
		_onceDrawBK = true;
	}
	
	/**
	 * Maps the k-th true battle flag to _roleFighter[k], the same mapping initRoleFighter uses, so
	 * exactly the role fighters in this battle get their life reset. It then goes idle without
	 * reloading _idelTimer, so idle ends as soon as the leftover count, decremented each frame, is
	 * zero or below.
	 */
	public void roalResetLife()
	{
		_mainLogic._state = GameMainLogic.STATE_BATTLE_SCENE;
		
		boolean[] battleInfo = RoleTeamData.getInstance().getBattleInfo();
		
		int battleIndex = 0; 
		
		for ( int i = 0, length = battleInfo.length; i < length; ++i )
		{
			if ( battleInfo[ i ] )
			{
				_roleFighter[ battleIndex ].resetLife();
				++battleIndex;
			}
		}
		_roleEscapeFail = false;
		
		_state = STATE_BOUT_FINISH_IDEL;
	}
	
	/**
	 * Each case both draws and steps one phase, so the battle only advances while it is being
	 * painted. STATE_SHOW_CLOSE draws only the shutter, and STATE_ESCAPE_FAIL reuses the escape
	 * update, which just steps fighters until finishHandle moves on.
	 */
	public final void paint( Graphics g )
	{
		switch( _state )
		{
		case STATE_COMMAND:
			paintCommon( g );
			paintFighterCommandInfo( g );
			updateForCommand();
			
			break;
		case STATE_ACTION:
			paintCommon( g );
			paintFighterActionInfo( g );
			updateForAcion();
			updateEffectHandler();
			
			break;
		case STATE_VICTORY_HANDLE:
			paintCommon( g );
			updateForVictory();
            RoleFighter.setEchoLastAction( false );
			
			break;
		case STATE_LOSE_HANDLE:
			paintCommon( g );
			updateForLose();
            RoleFighter.setEchoLastAction( false );
			
			break;
		case STATE_BOUT_FINISH:
			paintCommon( g );
			updateForBoutFinish();
			
			break;
		case STATE_ESCAPE_SUCCESS:
			paintCommon( g );
			updateForEscapeSuccess();
            RoleFighter.setEchoLastAction( false );
			
			break;
		case STATE_SCRIPT:
			paintCommon( g );
			updateScript();
			
			break;
			
		case STATE_BOUT_FINISH_IDEL:
			paintCommon( g );
			updateForIdle();
            
            break;
		case STATE_SHOW_CLOSE:
			paintForClose( g );
			
			// initialize() ends in changeToOpen, so this branch runs only once per close.
			if ( isFinishClose() )
			{
                initialize( _Bbk, _Bfk, _BisEscape );				
			}
			
			break;
		case STATE_SHOW_OPEN:
			paintForOpen( g );
			
			break;
            
        case STATE_FINISH_ACTION:
            paintCommon( g );
            updateForFinishAction();
            RoleFighter.setEchoLastAction( false );
            
            break;
        case STATE_SHOW_VICTORY:
            paintCommon( g );            
            updateForShowVictory();
            
            break;
            
        case STATE_SHOW_LOSE:
            paintCommon( g );            
            paintForShowLose( g );
            updateForLose();
            
            break;
            
        case STATE_ESCAPE_FAIL:
            paintCommon( g );
            updateForEscapeSuccess();
            RoleFighter.setEchoLastAction( false );
            
            break;            
		}
	}
	
	/**
	 * The camera offset is updated first so that every layer this frame uses the same shake
	 * offset. The order of the draws sets the stacking: background, skill dimming, ground effects,
	 * fighters, effects above them, message box, effect actors and finally the info panel.
	 */
	private final void paintCommon( Graphics g )
	{		
		updateCameraOffset();		
		// The background view is put back to map position 0,0 every frame, whatever position
		// produceBattleMap set.
		_bk.setPositionInMap( 0, 0 );
		
		paintBK( g );
		paintSkillEffect( g );
		paintEffectHandlerOnLand( g );
		paintFighter( g );
		paintEffectHandler( g );
		paintMessage( g );
				
		// Actors are stepped, then the ones whose action has ended are removed, and only the rest
		// are drawn, so a finished actor is not shown on its final frame.
		updateEffectActor();
		disEffectActor();
		paintEffectActor( g, 0 );
		paintInfoPanel( g );
	}

	public void openSkillEffect()
	{
		_isPaintSkill = true;
	}
	
	public void closeSkillEffect()
	{
		_isPaintSkill = false;
	}
	
    /**
     * Runs for the 10 frames that changeToShowVictory loads into the timer, then opens the victory
     * box.
     */
    private void updateForShowVictory()
    {
        updateFighterStep();
        
        if ( isIdleTimeOut() )
        {
            changeToVictoryHandle();
        }
    }

    private void changeToShowLose()
    {
        _state = STATE_SHOW_LOSE;
    }
    
    /**
     * Painting in STATE_SHOW_LOSE switches straight to lose handling on the first frame, and
     * nothing is drawn here.
     */
    private final void paintForShowLose( Graphics g )
    {
        changeToLoseHandle();
    }
	
	/**
	 * While a skill is shown, a translucent layer covers the whole 320 by 240 screen, drawn above
	 * the background and below the fighters.
	 */
	public void paintSkillEffect( Graphics g )
	{
		if ( _isPaintSkill )
		{
			Function.initAlphaArray( 0, 75 );
			Function.drawAlpha( g, 0, 320, 0, 0, 320, 240, true );			
		}
	}
	
	/**
	 * The panel is hidden while any message box is open, so a box is never drawn under it.
	 */
	private final void paintInfoPanel( Graphics g )
	{
		if ( !canDrawPanel() )
		{
			return;
		}
		
		if ( _messageBox == null )
		{
			_infoPanel.draw( g );
		}
	}
	
	/**
	 * The panel stays off during scripts, during the opening shutter, and while skill dimming is
	 * active.
	 */
	public boolean canDrawPanel()
	{
		switch ( _state )
		{
		case STATE_SCRIPT:
			
			return false;
		case STATE_SHOW_OPEN:
			
			return false;
		}
		
		if ( _isPaintSkill )
		{
			return false;
		}		
		
		return true;
	}	

	/**
	 * The index carries two values: its tens select the portrait through getHeadSptInx, and its
	 * units go on as the package type, so 42 gives portrait id 4 and type 2. name must hold the
	 * speaker and the text split by a full-width colon, and sex goes through as the last argument.
	 */
	public void speak( int index, String name, int sex, int locate )
	{
		int id = index / 10;
		
		index %= 10;
		
		int p = name.indexOf( "：" );
		
		String strName = name.substring( 0, p );
		
		String message = name.substring( p+1 );
		
		setDialogInfo( GameRule.getInstance().getHeadSptInx( id ), strName, message, index, sex );
	}
	
	/**
	 * The box opened here reports its close to finishHandle, which returns to STATE_COMMAND.
	 */
	public void changeToEscapeFail()
	{
		_roleEscapeFail = true;
        _state = STATE_ESCAPE_FAIL;
        
		showMessage( GameParameter.ESCAPE_FAIL );
	}
	
	private final void changeToShowVictory()
	{
	    // 5 << 1 gives a 10-frame pause before the victory box.
	    _idelTimer = 5 << 1;
	    
        _state = STATE_SHOW_VICTORY;
	}
	
	private final void showMessage( String message )
	{
		setInfo( message );
	}
	
	/**
	 * Opens the victory box with the given rows; the flag argument does not change anything here.
	 */
	private final void showMessage( String[] victoryInfo, int rowNum, boolean isVictory )
	{
 		_messageBox = MessageBox.getInstance( this );
		_messageBox.initVictoryStyle( victoryInfo, rowNum );			
	}
	
	/**
	 * Shows one page of a fighter's result info in the level-up style.
	 */
	private final void showMessage( String[] info, int num )
	{
		_messageBox = MessageBox.getInstance( this );
		_messageBox.initLevelUpInfoStyle( info );		
	}

	private final void paintMessage( Graphics g )
	{
		if ( _messageBox != null )
		{
			_messageBox.draw( g );
		}		
	}
	
	/**
	 * Called by the message box when it closes. The box is cleared first, so isFinishShowInfo
	 * turns true. In victory or escape states each call shows the next result page, or returns to
	 * the world once every fighter is done; in other states only the result is recorded.
	 */
	public void finishHandle( int id )
	{
		_messageBox = null;
		
		_result = id;
		
		switch ( _state )
        {
		case STATE_VICTORY_HANDLE:
		{
			battleFinishHandle();
		}
			break;
		case STATE_ESCAPE_SUCCESS:
		{
			battleFinishHandle();
		}
			break;
        case STATE_ESCAPE_FAIL:
        {
            // Only the state changes; _curFighterIndex and that fighter's command are kept, so the
            // command phase resumes with the same fighter.
            _state = STATE_COMMAND;
        }
            
            break;
		}
	}
	
	public void escapeFailHandle()
	{
		
		
	}
	
	/**
	 * A request made while a shake is running is ignored, not queued; otherwise the scene and each
	 * placed painter entry start the same shake.
	 */
	public final void startUpShake( int time, int offset )
	{
		if ( _shakeTime > 0 )
		{
			return;
		}
		
		_shakeTime = time;
		_shakeRange = offset;
		
		for ( int i = 0; i < _fighterPainter.length; ++i )
		{
			if ( _fighterPainter[ i ] != null )
			{
				_fighterPainter[ i ].startUpShake( time, offset );
			}
		}	
	}

	/**
	 * Stops at the first null because copyToPaintFighter fills _fighterPainter from index 0 with
	 * no gaps.
	 */
	public void clearShake()
	{
		_shakeTime = 0;
		_cameraOffset = 0;
		
		for ( int i = 0; i < _fighterPainter.length; ++i )
		{
			if ( _fighterPainter[ i ] == null )
			{
				break;
			}
			_fighterPainter[ i ].clearShake();
		}		
	}
	
	private final boolean isFinishShake()
	{
		return _shakeTime <= 0;
	}
	
	/**
	 * Flips the offset by the parity of the remaining time: with time 4 and range 3 the
	 * decremented values 3, 2, 1, 0 give offsets -3, +3, -3, +3, then 0 once the time runs out.
	 */
	public void updateCameraOffset()
	{
		if ( _shakeTime > 0 )
		{
			_shakeTime--;
			
			if ( ( _shakeTime & 1 ) == 0 )
			{
				_cameraOffset = _shakeRange;
			}
			else
			{
				_cameraOffset = -_shakeRange;
			}
		}
		else
		{
			_cameraOffset = 0; 
		}
		
		for ( int i = 0; i < _fighterPainter.length; ++i )
		{
			if ( _fighterPainter[ i ] == null )
			{
				break;
			}			
			_fighterPainter[ i ].updateShake();
		}
	}
	
	private final void paintBK( Graphics g )
	{
		_bk.drawToGraphics( g, _cameraOffset );
	}
	
	/**
	 * The clip is reset before each fighter because a fighter's draw may change it, and fighters
	 * whose animation has no sprite set are skipped.
	 */
	private final void paintFighter( Graphics g )
	{
		if ( this.needSort() )
		{
			this.sortForPaint();
		}

		final int length = _fighterNum;
		final Fighter[] fighter = _fighterPainter;
		
		for ( int i = 0; i < length; ++i )
		{
			if ( fighter[ i ].canDraw() )
			{
				g.setClip( 0, 0, 320, 240 );
				
				if ( fighter[ i ]._anim.getSptset() != null )
				{
					fighter[ i ].draw( g, fighter[ i ].getCameraOffset() );	
				}				
			}
		}
	}
	
	/**
	 * Insertion sort in ascending paint priority, so lower values are drawn first and end up
	 * behind. The strict comparison keeps fighters with equal priority in their current order.
	 */
	private final void sortForPaint()
	{
		final int length = _fighterNum;
		final Fighter[] fighter = _fighterPainter;
		
		for ( int curPos = 1, lookaheadPos; curPos < length; ++curPos )
		{
			final Fighter fighterForSetting = fighter[ curPos ];			
			final int settingPriorValue = fighterForSetting.getPaintPrior();			
		    
		    lookaheadPos = curPos;
		    while( lookaheadPos > 0 && fighter[ lookaheadPos - 1 ].getPaintPrior() > settingPriorValue )
		    {
		    	fighter[ lookaheadPos ] = fighter[ lookaheadPos - 1 ];
		    	
		    	--lookaheadPos;
		    }
		    
		    fighter[ lookaheadPos ] = fighterForSetting;
		}
		
		this.clearSortFlag();
	}
	
	/**
	 * Only sets a request; the sort itself happens in the next paintFighter call.
	 */
	public final void setSortFlag()
	{
		_sortFlag = true;
	}
	
	private final void clearSortFlag()
	{
		_sortFlag = false;
	}

	private final boolean needSort()
	{
		return _sortFlag;
	}
	
	private final void paintFighterActionInfo( Graphics g )
	{
		final int length = _fighterNum;
		final Fighter[] fighter = _fighterPainter;
		
		for ( int i = 0; i < length; ++i )
		{
			fighter[ i ].drawActionInfo( g );
		}
	}
	
	/**
	 * Requires a valid _curFighterIndex; only the fighter now choosing a command shows its command
	 * info.
	 */
	private final void paintFighterCommandInfo( Graphics g )
	{
		_fighter[ _curFighterIndex ].drawCommandInfo( g );
	}

	/**
	 * The index is set to -1 so the search starts at fighter 0. If no fighter can command,
	 * startUpNextFighterCommand moves straight on to the action phase before _escapeFail is
	 * cleared.
	 */
	private final void changeToCommandState()
	{
		_state = STATE_COMMAND;
		_curFighterIndex = NONE_FIGHTER_SETTING_COMMAND;
		this.startUpNextFighterCommand();
		_escapeFail = false;
	}
	
	/**
	 * The step to the next fighter waits until command() has returned, through the flag that
	 * notifySettingCommandFinish sets.
	 */
	private final void updateForCommand()
	{
		this.updateFighterStep();
		this.updateFighterCommand();
		this.checkCommandState();
	}
	
	private final void setCommandFinishFlag()
	{
		_isFinishCommand = true;
	}
	
	private final void clearCommandFinishFlag()
	{
		_isFinishCommand = false;
	}
	
	private final void checkCommandState()
	{
		if ( _isFinishCommand )
		{
			this.clearCommandFinishFlag();
			this.startUpNextFighterCommand();
		}		
	}

	public final void notifySettingCommandFinish()
	{
		this.setCommandFinishFlag();
	}
	
	private final void updateFighterCommand()
	{
		_fighter[ _curFighterIndex ].command();
	}
	
	/**
	 * When no fighter remains to command, the round moves on to actions.
	 */
	private final void startUpNextFighterCommand()
	{
		_curFighterIndex = getNextFighterPosIndexForSettingCommand();
		
		if ( _curFighterIndex == NONE_FIGHTER_SETTING_COMMAND )
		{
			changeToActionState();
		}
		else
		{
			startCurFighterCommand();
		}
	}
	
	/**
	 * Scans forward from the current index and skips fighters that cannot command. For example,
	 * with 5 fighters, current index 1 and fighter 2 unable to command, it returns 3; after the
	 * last fighter it returns -1.
	 */
	private final int getNextFighterPosIndexForSettingCommand()
	{
		final int length = _fighterNum;
		final Fighter[] fighter = _fighter;
		
		int curIndex = _curFighterIndex;
		
		do
		{
			++curIndex;
			
			if ( curIndex >= length )
			{
				return NONE_FIGHTER_SETTING_COMMAND;
			}
		}
		while( !fighter[ curIndex ].canCommand() );
		
		return curIndex;
	}
	
	private final void startCurFighterCommand()
	{
		_fighter[ _curFighterIndex ].startUpCommand();
	}
	
	/**
	 * Skips null entries, and the whole array when it is null.
	 */
	private final void updateFighterStep()
	{
		if ( _fighter == null )
		{
			return;
		}
		
		final int length = _fighterNum;
		final Fighter[] fighter = _fighter;
		
		for ( int index = 0; index < length; ++index )
		{
			if ( fighter[ index ] != null )
			{
				fighter[ index ].step();
			}
		}
	}
	
	/**
	 * Walks back to the nearest earlier fighter that is a RoleFighter and can command, so enemies
	 * never get a command back; it returns -1 when there is none.
	 */
	private final int getPreviousRolePosIndexForSettingCommand()
	{
		int curIndex = _curFighterIndex;
		final Fighter[] fighter = _fighter;
		
		do
		{
			--curIndex;
			
			if ( curIndex < 0 )
			{
				return NONE_PREVIOUS_ROLE_SETTING_COMMAND;
			}
		}
		while( !( fighter[ curIndex ] instanceof RoleFighter ) || !fighter[ curIndex ].canCommand() );
		
		return curIndex;
	}
	
	/**
	 * With no earlier role fighter, the current fighter restarts its own command. For example,
	 * cancelling at role 0 starts role 0 again.
	 */
	private final void startUpPreviousRoleCommand()
	{
		final int previousRoleIndex = getPreviousRolePosIndexForSettingCommand();
		_curFighterIndex = ( previousRoleIndex == NONE_PREVIOUS_ROLE_SETTING_COMMAND ) ? _curFighterIndex : previousRoleIndex;
		startCurFighterCommand();
	}
	
	public final void cancelSettingCommandHandle()
	{
		startUpPreviousRoleCommand();
	}
	
	/**
	 * Starts from -1 so the first fighter that can act in action order goes first; if none can
	 * act, the bout finishes at once.
	 */
	private final void changeToActionState()
	{
		_state = STATE_ACTION;
		_curFighterIndex = NONE_FIGHTER_ACTION;
		startUpNextFighterAction();
	}
	
	/**
	 * Every fighter's action() runs each frame, not only the current fighter's; each fighter's own
	 * state decides whether it does anything.
	 */
	private final void updateForAcion()
	{
		updateFighterStep();
		updateFighterAI();
		checkActionState();
	}
	
	/**
	 * Runs only once shakes, boxes, effects and all fighter actions are done. The state test comes
	 * first, so in the command state the pending flag is not consumed. isProduceBattleResult may
	 * itself switch to the show-lose or show-victory state; if it does not, the battle pauses
	 * briefly before the next fighter acts.
	 */
	private final void checkActionState()
	{
		if ( isFinishActionBout() )
		{
			if ( isFinishEffectHandler() )
			{
				closeSkillEffect();
			}
			
			if ( ( _state != STATE_COMMAND ) && !isProduceBattleResult() )
			{
				changeToFinishAction();
			}
		}
	}
	
	/**
	 * Each part is checked in order and the first false one ends the test, so a running shake
	 * keeps the bout open whatever the fighters are doing.
	 */
	private final boolean isFinishActionBout()
	{
		return isFinishShake()
		&& isFinishShowInfo()
		&& ( isEffectHandlerFinish() ) 
		&& isAllFighterFinishAction()
		&& isAllFighterFinishEffect()	;	
	}
	
	private final boolean isFinishEffectHandler()
	{
		return isEffectHandlerFinish();
	}
	
	private final boolean isAllFighterFinishAction()
	{
		final int length = _fighterNum;
		final Fighter[] fighter = _fighter;
		
		for ( int i = 0; i < length; ++i )
		{
			if ( !fighter[ i ].isFinishAction() )
			{
				return false;
			}
		}
		
		return true;
	}
	
	private final boolean isAllFighterFinishEffect()
	{
		final int length = _fighterNum;
		final Fighter[] fighter = _fighter;
		
		for ( int i = 0; i < length; ++i )
		{
			if ( !fighter[ i ].checkEffectShowInfo() )
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * When the last fighter has acted, the bout-finish handling runs.
	 */
	private final void startUpNextFighterAction()
	{
		_curFighterIndex = getNextFighterPosIndexForAction();
		
		if ( _curFighterIndex == NONE_FIGHTER_ACTION )
		{
			changeToBoutFinishState();
		}
		else
		{
			startCurFighterAction();
		}		
	}

	/**
	 * Same forward scan as the command search, but it tests canAction.
	 */
	private final int getNextFighterPosIndexForAction()
	{
		final int length = _fighterNum;
		final Fighter[] fighter = _fighter;
		
		int curIndex = _curFighterIndex;
		
		do
		{
			++curIndex;
			
			if ( curIndex >= length )
			{
				return NONE_FIGHTER_ACTION;
			}
		}
		while( !fighter[ curIndex ].canAction() );
		
		return curIndex;		
	}
	
	private final void startCurFighterAction()
	{
		_fighter[ _curFighterIndex ].startUpAction();		
	}
	
	private final void updateFighterAI()
	{
		final int length = _fighterNum;
		final Fighter[] fighter = _fighter;
		
		for ( int i = 0; i < length; ++i )
		{
			fighter[ i ].action();
		}
	}
	
	/**
	 * Per-round states of living fighters are cleared before each fighter's bout-finish handling
	 * runs; dead fighters keep theirs.
	 */
	private final void changeToBoutFinishState()
	{
		_state = STATE_BOUT_FINISH;
		_roleEscapeFail = false;
		clearAllFighterState();
		updateFighterBoutFinishHandle();
	}
	
	/**
	 * Fighters keep stepping and acting until every one has finished its action, and then idle
	 * begins.
	 */
	private final void updateForBoutFinish()
	{
		updateFighterStep();
		updateFighterAI();
		
		if ( isAllFighterFinishAction() )
		{
			changeToIdelState();
		}
	}
	
	private final void clearAllFighterState()
	{
		final int length = _fighterNum;
		final Fighter[] fighter = _fighter;
		
		for ( int index = 0; index < length; ++index )
		{
			if ( !fighter[ index ].isDeath() )
			{
				fighter[ index ].clearState();
			}
		}		
	}
	
	private final void updateFighterBoutFinishHandle()
	{
		final int length = _fighterNum;
		final Fighter[] fighter = _fighter;
		
		for ( int index = 0; index < length; ++index )
		{
			if ( fighter[ index ].canBoutFinishHandle() )
			{
				fighter[ index ].boutFinishHandle();
			}
		}				
	}
	
	public final void setLoseRoleFlag()
	{
		_fighterChangeFlag = FIGHTER_FLAG_LOSE_ROLE;
	}

	public final void setLoseEnemyFlag()
	{
		_fighterChangeFlag = FIGHTER_FLAG_LOSE_ENEMY;
	}
	
	public final void clearFighterFlag()
	{
		_fighterChangeFlag = FIGHTER_FLAG_NONE;
	}
	
	/**
	 * Reading the flag clears it, so each loss is checked only once. With no flag set, the bout
	 * counts as decided only while the state is escape success.
	 */
	private final boolean isProduceBattleResult()
	{
		switch ( _fighterChangeFlag )
		{
		case FIGHTER_FLAG_LOSE_ROLE:
		{
			this.clearFighterFlag();
			
			return this.isProduceResuleByLoseRole(); 
		}
		case FIGHTER_FLAG_LOSE_ENEMY:
		{
			this.clearFighterFlag();
			
			return this.isProduceResuleByLoseEnemy();
		}
		default:
		{
			return _state == STATE_ESCAPE_SUCCESS;
		}
		}
	}
	
	/**
	 * Reaching the end of the battle here sets STATE_SHOW_LOSE as a side effect.
	 */
	private final boolean isProduceResuleByLoseRole()
	{
		if ( !this.haveLiveRole() )
		{
			changeToShowLose();
			
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Reaching the end of the battle here starts the 10-frame victory pause as a side effect.
	 */
	private final boolean isProduceResuleByLoseEnemy()
	{
		if ( !this.haveLiveEnemy() )
		{
			changeToShowVictory();
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Uses isExist, so a role fighter that no longer exists does not count as living.
	 */
	private final boolean haveLiveRole()
	{
		final int length = _fighterNum;
		final Fighter[] fighter = _fighter;
		
		for ( int i = 0; i < length; ++i )
		{
			if ( ( fighter[ i ] instanceof RoleFighter ) && fighter[ i ].isExist() )
			{
				return true;
			}
		}
		
		return false;
	}
	
	private final boolean haveLiveEnemy()
	{
		final int length = _fighterNum;
		final Fighter[] fighter = _fighter;
		
		for ( int i = 0; i < length; ++i )
		{
			// Enemies whose animation id is 123 are not counted, so a battle with only such
			// enemies left counts as won.
			if ( ( fighter[ i ] instanceof EnemyFighter ) && fighter[ i ].isExist() && fighter[ i ]._anim.getId() != 123 )
			{
				return true;
			}
		}
		
		return false;		
	}

	/**
	 * Index -1 makes the later result walk start at fighter 0, and a zero share means no
	 * experience is handed out.
	 */
	public final void changeToEscapeSuccess()
	{
		_state = STATE_ESCAPE_SUCCESS;
		_curFighterIndex = -1;
		_experienceForEach = 0;
		
		showMessage( GameParameter.C_BATTLE_INFO[ 0 ] );
	}
	
	/**
	 * The battle is disposed before the world scene takes over. The script driver is then given
	 * the executor of the scene that GameMainLogic.getScene returns after the switch, and the
	 * world scene plays its closing effect when it exists.
	 */
	private final void gameContinue()
	{
		dispose();	
		_mainLogic.changeToWorldScene();
		ScriptDriver.getInstance().changeExecutor( ( (Scene)GameMainLogic.getScene() )._executor );
		
		if ( WorldScene.getWorldInstance() != null )
		{
			WorldScene.getWorldInstance().changeToShowClose();
		}
		
		Function.changeSoundState( 3, -1 );
	}
	
	public final void gameOver()
	{
		dispose();
		_mainLogic.changeToInterface( GameInterface.GAME_OVER );
	}

	private final void updateForEscapeSuccess()
	{
		updateFighterStep();
	}
	
	/**
	 * With the start-over flag set, the first fighter whose _type is at most 2 is put into its
	 * wait state and given 0 experience before the game returns to the world. Otherwise control
	 * goes to _smsui.smsBuy, and the state stays in lose handling, which only steps fighters.
	 */
	private final void changeToLoseHandle()
	{
		_state = STATE_LOSE_HANDLE;
		_curFighterIndex = -1;
		_experienceForEach = 0;
		
		if ( _startOverFlag )
		{
			for ( int i = 0; i < _fighter.length; ++i )
			{
				if ( ( _fighter[ i ] != null ) && ( _fighter[ i ]._type <= 2 ) )
				{
					_fighter[ i ].changeToWait();
					
					_fighter[ i ].battleFinishHandler( 0 );
					break;
				}
			}

			gameContinue();
		}
		else
		{
			GameMainLogic.getInstance()._smsui
			.smsBuy( 6, 320, 240, "", 1 );			
		}		
	}	
	
	private final void updateForLose()
	{
		this.updateFighterStep();
	}

	/**
	 * The order matters: the total experience must exist before the share per fighter is computed,
	 * and items and money must be gathered before updateVictoryInfo formats them. Index -1 starts
	 * the result walk at fighter 0.
	 */
	private final void changeToVictoryHandle()
	{
		_state = STATE_VICTORY_HANDLE;
		_curFighterIndex = -1;

        this.disposeVictoryInfo();
        this.calculateExperience();
		this.calculateExperienceForEach();
		this.obtainThings();
		this.obtainMoney();
		this.updateVictoryInfo();
		
		this.showMessage( _victoryInfo, _victoryRowNum, true );
		Function.changeSoundState( 8, 1 );
	}
	
    private void disposeVictoryInfo()
    {
        for ( int i = 0; i < _victoryInfo.length; ++i )
        {
            _victoryInfo[ i ] = null;
        }
    }
    
    /**
     * Adds up getMoney over every fighter in the battle, role fighters included, and credits the
     * total to the team.
     */
    private final void obtainMoney()
    {
        _obtainMoney = 0;
        
        final int length = _fighterNum;
        final Fighter[] fighter = _fighter;
        
        for ( int i = 0; i < length; ++i )
        {
            _obtainMoney += fighter[ i ].getMoney();
        }
        
        RoleTeamData.getInstance().increaseMoney( _obtainMoney );
    }
    
    /**
     * Only the first slot of randomThingPos is ever filled, so at most one item is won per battle.
     * A drop is tried only when Function.Random(3, true) returns more than 1. The chosen fighter's
     * item list decides what is won, and its category decides whether a thing, a material or a
     * compose scroll is credited.
     */
    private final void obtainThings()
    {
        for ( int i = 0; i < C_MAX_OBTAIN_THINGS_NUM; ++i )
        {
            _obtainThings[ i ] = -1;
        }
        
        RoleTeamData roleTeam = RoleTeamData.getInstance();
        
        int obtainThingPos = 0;
        
        int[] randomThingPos = { -1, -1 };
        
        if ( Function.Random( 3, true ) > 1 )
        {
            randomThingPos[ 0 ] = Function.Random( _fighterNum, true );
        }
        
        for ( int i = 0; i < randomThingPos.length; ++i )
        {
            if ( randomThingPos[ i ] < 0 )
            {
                continue;
            }
            
            // A fighter that escaped yields no drop, and the slot is not rerolled.
            if ( _fighter[ randomThingPos[ i ] ].isEscape() )
            {
                continue;
            }
            
            int[] thing = _fighter[ randomThingPos[ i ] ].getThing(); 
            
            if ( thing == null )
            {
                // A fighter with no item list makes this slot draw another random fighter, and --i
                // runs the same slot again.
                randomThingPos[ i ] = Function.Random( _fighterNum, true );
                --i;
                
                continue;
            }
            
            int index = Function.Random( thing.length, true );
            
            // A list entry of -1 or 0 means no drop, and nothing is added.
            if ( ( thing[ index ] == -1 ) || ( thing[ index ] == 0 ) )
            {
                continue;
            }
            
            _obtainThings[ obtainThingPos++ ] = thing[ index ]; 
                        
            if ( Function.isThingInx( thing[ index ] ) )
            {
                roleTeam.increaseThing( thing[ index ] );
            }
            else if ( Function.isMaterialInx( thing[ index ] ) )
            {
                roleTeam.increaseMaterial( thing[ index ] );
            }
            else
            {
                roleTeam.increaseComposeScroll( thing[ index ] );
            }
        }
    }
    
    /**
     * Fills the summary rows in a fixed order: the heading, the experience total, then the money
     * with a suffix text. Each non-empty obtained slot then adds one name row, and an id with no
     * database entry gives an empty name.
     */
    private final void updateVictoryInfo()
    {
        int rowNum = 0;
        
        StringBuffer info = Function.getInfoBuffer();
        info.append( GameParameter.C_BATTLE_INFO[ 6 ] );
        _victoryInfo[ rowNum++ ] = info.toString();
        
        info = Function.getInfoBuffer();
        info.append( GameParameter.C_BATTLE_INFO[ 8 ] );
        info.append( _experience);
        _victoryInfo[ rowNum++ ] = info.toString();
        
        info = Function.getInfoBuffer();
        info.append( GameParameter.C_BATTLE_INFO[ 7 ] );
        info.append( _obtainMoney );
        info.append( GameParameter.C_BATTLE_INFO[ 9 ] );
        _victoryInfo[ rowNum++ ] = info.toString();

        GameDB db = GameDB.getGameDataBase();
          
        _victoryRowNum = rowNum;
        
        for ( int i = 0; i < C_MAX_OBTAIN_THINGS_NUM; ++i )
        {
            info = Function.getInfoBuffer();
            
            if ( _obtainThings[ i ] == -1 )
            {
                continue;
            }
            
            if ( Function.isThingInx( _obtainThings[ i ] ) )
            {
                DataThing thing = db.getThingData( _obtainThings[ i ] );
                
                String thingName = ( thing != null ) ? thing.getName() : "";  
                
                info.append( thingName );
            }
            else if ( Function.isMaterialInx( _obtainThings[ i ] ) )
            {
                DataMaterial material = db.getMaterialData( _obtainThings[ i ] );
                String materialName = ( material != null ) ? material.getName() : "";  
                
                info.append( materialName );
            }
            else
            {
                DataCompose compose = db.getDataComposeScroll( _obtainThings[ i ] );
                String composeName = ( compose != null ) ? compose.getName() : "";
                
                info.append( composeName );
            }
            
            _victoryInfo[ rowNum++ ] = info.toString();
        }
    }
    
	/**
	 * Adds up getExperience over all fighters, whatever their side.
	 */
	private final void calculateExperience()
	{
		int enemyLevelCount = 0;
		
		final int length = _fighterNum;
		final Fighter[] fighter = _fighter;
		
		for ( int i = 0; i < length; ++i )
		{
			enemyLevelCount += fighter[ i ].getExperience();
		}
		
		_experience = enemyLevelCount;
	}
	
	/**
	 * Integer division drops the remainder; for example, 100 experience shared by 3 fighters who
	 * can gain it gives 33 each.
	 */
	private final void calculateExperienceForEach()
	{
		final int obtainExperienceFighter = getObtainExperienceFighter();
		_experienceForEach = _experience / obtainExperienceFighter;
	}
	
	private final int getObtainExperienceFighter()
	{
		int num = 0;
		
		final int length = _fighterNum;
		final Fighter[] fighter = _fighter;
		
		for ( int i = 0; i < length; ++i )
		{
			if ( fighter[ i ].canObtainExperience() )
			{
				++num;
			}
		}
		
		return num;
	}

	private final void battleFinishHandle()
	{
		if ( battleHandleForEachFighter() )
		{
			gameContinue();
		}
	}
	
	/**
	 * Each call shows at most one page and returns false, and finishHandle calls it again when
	 * that page closes. For example, if fighter 0 returns two pages and fighter 1 returns null,
	 * the calls show page 0 and then page 1. The third call moves past fighter 1 and returns true
	 * once the index reaches _fighterNum. battleFinishHandler, which applies the share, runs once
	 * per fighter, and an empty page array is skipped.
	 */
	private final boolean battleHandleForEachFighter()
	{
		while( true )
		{
			if ( _info == null )
			{
				++_curFighterIndex;
				
				if ( _curFighterIndex >= _fighterNum )
				{
					return true;
				}
				else
				{
					_info = _fighter[ _curFighterIndex ].battleFinishHandler( _experienceForEach );
				}
			}
			else
			{
				if ( infoIndex < _info.length )
				{
					 showMessage( _info[ infoIndex ], _info[ infoIndex ].length );
					 ++infoIndex;
					 break;
				}
				else
				{
					infoIndex = 0;
					_info = null;
				}
			}				
		}		
		
		return false;
	}

	private final void updateForVictory()
	{
		updateFighterStep();
	}	
	
	/**
	 * These four collectors write matches into the caller's array from index 0 and return the
	 * count, so the array must hold up to _fighterNum (at most 6) entries.
	 */
	public final int getRoleFighterForEffectByFriend( Fighter[] fighter )
	{
		int num = 0;
		
		final int length = _fighterNum;
		final Fighter[] fighterForRole = _fighter; 
		
		for ( int i = 0; i < length; ++i )
		{
			if ( ( fighterForRole[ i ] instanceof RoleFighter ) && fighterForRole[ i ].canEffectByFriend() )
			{
				fighter[ num++ ] = fighterForRole[ i ];
			}			
		}
		
		return num;
	}

	public final int getRoleFighterForEffectByRival( Fighter[] fighter )
	{
		int num = 0;
		
		final int length = _fighterNum;
		final Fighter[] fighterForRole = _fighter; 
		
		for ( int i = 0; i < length; ++i )
		{
			if ( ( fighterForRole[ i ] instanceof RoleFighter ) && fighterForRole[ i ].canEffectByRival() )
			{
				fighter[ num++ ] = fighterForRole[ i ];
			}			
		}
		
		return num;		
	}
	
	public final int getEnemyFighterForEffectByFriend( Fighter[] fighter )
	{
		int num = 0;
		
		final int length = _fighterNum;
		final Fighter[] fighterForEnemy = _fighter; 
		
		for ( int i = 0; i < length; ++i )
		{
			if ( ( fighterForEnemy[ i ] instanceof EnemyFighter ) && fighterForEnemy[ i ].canEffectByFriend() )
			{
				fighter[ num++ ] = fighterForEnemy[ i ];
			}			
		}
		
		return num;		
	}

	public final int getEnemyFighterForEffectByRival( Fighter[] fighter )
	{
		int num = 0;
		
		final int length = _fighterNum;
		final Fighter[] fighterForEnemy = _fighter; 
		
		for ( int i = 0; i < length; ++i )
		{
			if ( ( fighterForEnemy[ i ] instanceof EnemyFighter ) && fighterForEnemy[ i ].canEffectByRival() )
			{
				fighter[ num++ ] = fighterForEnemy[ i ];
			}			
		}
		
		return num;		
	}
	
	/**
	 * Gathers every existing fighter except the excluded one, then copies a randomly chosen one
	 * into slot 0, which is the only result.
	 */
	public final void getRandomFighter( Fighter[] fighter, Fighter exception )
	{
		int fighterNum = 0;
		
		final int length = _fighterNum;
		final Fighter[] fighterForEnemy = _fighter; 
		
		for ( int i = 0; i < length; ++i )
		{
			if ( ( fighterForEnemy[ i ].isExist() ) && ( fighterForEnemy[ i ] != exception ) )
			{
				fighter[ fighterNum++ ] = fighterForEnemy[ i ];
			}
		}
		
		fighter[ 0 ] = fighter[ Function.Random( fighterNum, true ) ];
	}
	
	/**
	 * Uses the first free slot, and the effect is dropped when all 20 are taken. The speed is the
	 * distance divided by the frame count of the action in the low 16 bits, so the actor arrives
	 * as the animation ends; for example, a move from x 0 to x 100 over 20 frames gives _vx 5. The
	 * full action value is still passed to init.
	 */
	public void addEffectActor( int id, int sX, int sY, int eX, int eY, int action )
	{
		int act = action & 0xFFFF;
		
		for ( int i = 0; i < _effectActor.length; ++i )
		{
			if ( _effectActor[ i ] != null )
			{
				continue;
			}
			
			Animation a = Animation.getAnimation( id );
			_effectActor[ i ] = Actor.createActor( id, a );
			_effectActor[ i ].init( sX, sY, action );
			_effectActor[ i ]._vx = ( eX - sX ) / a.getActFrmNum( act );
			_effectActor[ i ]._vy = ( eY - sY ) / a.getActFrmNum( act );
			break;
		}
	}
	
	private void disEffectActor()
	{
		for ( int i = 0; i < _effectActor.length; ++i )
		{
			if ( ( _effectActor[ i ] != null ) && ( _effectActor[ i ]._actionEnd ) )
			{
				_effectActor[ i ] = null;
			}
		}		
	}
	
	private void paintEffectActor( Graphics g, int angle )
	{
		for ( int i = 0; i < _effectActor.length; ++i )
		{
			if ( _effectActor[ i ] != null )
			{
				_effectActor[ i ].draw( g, 0, 0, angle );
			}
		}
	}
	
	public boolean isEffectActorEmpty()
	{
		for ( int i = 0; i < _effectActor.length; ++i )
		{
			if ( _effectActor[ i ] != null )
			{
				return false;
			}
		}		
		
		return true;
	}
	
	private void updateEffectActor()
	{
		for ( int i = 0; i < _effectActor.length; ++i )
		{
			if ( _effectActor[ i ] != null )
			{
				_effectActor[ i ].step();
			}
		}
	}
	
    /**
     * The battle is not built here: the close shutter runs first, and paint() calls initialize
     * with the saved arguments once it finishes.
     */
    public final void startup( int bkIndex, int numInx, boolean bisEscape )
	{	
    	changeToShowClose();

    	_Bbk = bkIndex;
    	_Bfk = numInx;
    	_BisEscape = bisEscape;
    	
    	RoleFighter.resetChooseInx();
	}
    
    /**
     * Vertical shutter is the only transition, and it starts with zero-width bars.
     */
    private final void changeToShowClose()
    {
		_state = STATE_SHOW_CLOSE;

		_isFinishClose = false;
		_changeEffectInx = C_CHANGE_EFFECT_SHUTTER_VERTICAL;
		
		switch ( _changeEffectInx )
		{
		case C_CHANGE_EFFECT_SHUTTER_VERTICAL:
			initForShutterVertical();
			break;
		}
    }
	
	private final boolean isFinishClose()
	{
		return _isFinishClose;
	}

	private final void paintForClose( Graphics g )
	{
		switch ( _changeEffectInx )
		{
		case C_CHANGE_EFFECT_SHUTTER_VERTICAL:
			paintForCloseShutterVertical( g );
			break;
		}
	}

	/**
	 * The battle scene is drawn under the opening shutter, so it shows through as the bars shrink.
	 */
	private final void paintForOpen( Graphics g )
	{
		paintCommon( g );	
		
		switch ( _changeEffectInx )
		{
		case C_CHANGE_EFFECT_SHUTTER_VERTICAL:
			paintForOpenShutterVertical( g );
			break;
		}		
	}
	
	/**
	 * Eleven bars are centred at x 16, 48, and so on up to 336, each 2 * _shutterVerticalProcess
	 * wide; at 16 each bar is 32 wide and together they cover the screen.
	 */
	private final void paintShutterVertical( Graphics g )
	{	
		g.setClip( 0, 0, 320, 240 );
		g.setColor( 0 );

		for ( int i = C_SHUTTER_VERTICAL_FINISH_W; i <= ( 320 + C_SHUTTER_VERTICAL_FINISH_W ); i += C_SHUTTER_VERTICAL_DISTANCE )
		{
			g.fillRect( i - _shutterVerticalProcess, 0, ( _shutterVerticalProcess << 1 ), 240 );
		}
	}
	
	private final void initForShutterVertical()
	{		
		_shutterVerticalProcess = 0;
	}
	
	/**
	 * Grows by one pixel per frame; on the 17th frame the value passes 16, is clamped to 16 and
	 * the close is marked finished.
	 */
	private final void paintForCloseShutterVertical( Graphics g )
	{
		_shutterVerticalProcess += C_SHUTTER_VERTICAL_SPEED;
		
		if ( _shutterVerticalProcess > C_SHUTTER_VERTICAL_FINISH_W )
		{
			_shutterVerticalProcess = C_SHUTTER_VERTICAL_FINISH_W;
			
			_isFinishClose = true;
		}		
		
		paintShutterVertical( g );
	}

	/**
	 * Shrinks back from 16, and when it drops below zero the battle logic starts; startupBattle
	 * changes the state, so it runs once.
	 */
	private final void paintForOpenShutterVertical( Graphics g )
	{
		_shutterVerticalProcess -= C_SHUTTER_VERTICAL_SPEED;
		
		if ( _shutterVerticalProcess < 0 )
		{
			_shutterVerticalProcess = 0;
			
			startupBattle();
		}		
		
		paintShutterVertical( g );		
	}	
	
	/**
	 * The order matters. The background step fetches _infoPanel, which initRoleFighter then fills.
	 * _fighterNum is zeroed before roles and enemies are added, so roles come first. The draw
	 * array is copied before sortForAction, so it keeps insertion order until the pending paint
	 * sort runs on the first draw.
	 */
	private final void initialize( int bkIndex, int numIndex, boolean bisEscape )
	{		
		initBackGround( bkIndex, numIndex );
		initSceneData();
		initRoleFighter( bisEscape );
		initEnemyFighter();
		copyToPaintFighter();
		sortForAction();
		reset();
		clearShake();
		changeToOpen();
		
		System.gc();
	}
	
	private final void changeToOpen()
	{
		_state = STATE_SHOW_OPEN;
	}
	
	/**
	 * When a script is already running, the script state is entered only if its current execution
	 * index is 0, and idle is used otherwise. With no script running, the battle's own script
	 * units are checked. Keys are cleared so input from before the battle does not carry over.
	 */
	private final void startupBattle()
	{
		ScriptDriver sd = ScriptDriver.getInstance();
		sd.changeExecutor( _executor );
		
		if ( sd.isExecuting() )
		{
			if ( sd.getScenarioExec().getCurExecInx() == 0 )
			{
				changeToScriptState();
			}
			else
			{
				changeToIdelState();
			}
		}
		else
		{
			if ( changeScript() )
			{
				changeToScriptState();
			}
			else
			{
				changeToIdelState();
			}
		}
		
		clearKey();
		
		Function.changeSoundState( _battleStartSound, -1 );
	}

	public final int getBattleSoundIndex()
	{
		return _battleStartSound;
	}
	
	public void reset()
	{
		_bk.init();
		
		_effectHandler.setWanJianEffect( false );
		_effectHandler.setXieJianEffect( false );
	}
	
	private final void clearKey()
	{
		_mainLogic.resetCurKey();
	}
	
	/**
	 * Insertion sort in descending action priority, so higher values act first. The strict
	 * comparison keeps ties in their current order, which puts role fighters ahead of enemies of
	 * equal priority.
	 */
	private final void sortForAction()
	{
        final int length = _fighterNum;
        final Fighter[] fighter = _fighter;
        
        for ( int currentPos = 1, lookaheadPos; currentPos < length; ++currentPos )
        {
            Fighter fighterForSetting = fighter[ currentPos ];
            
            lookaheadPos = currentPos;
            
            while ( lookaheadPos > 0 && fighter[ lookaheadPos - 1 ].getActionPrior() < fighterForSetting.getActionPrior() )
            {
                fighter[ lookaheadPos ] = fighter[ lookaheadPos - 1];
                --lookaheadPos;
            }
            fighter[ lookaheadPos ] = fighterForSetting;
        } 
	}
	
	/**
	 * The sort flag is set so the new fighters are put in draw order on the first frame.
	 */
	private final void initSceneData()
	{
		this.clearFighterFlag();
		this.clearCommandFinishFlag();
		this.setSortFlag();
				
		_fighterNum = 0;
		_roleEscapeFail = false;
	}
	
	/**
	 * i is the team slot and k the place in battle. For example, flags {true, false, true} give
	 * _roleFighter[0] team slot 0 and _roleFighter[1] team slot 2. Each fighter records its place
	 * in _fighter before it is appended.
	 */
	private final void initRoleFighter( boolean roleReset )
	{
		boolean[] battleRole = RoleTeamData.getInstance().getBattleInfo();
		int k = 0; 
		
		for ( int i = 0, length = battleRole.length; i < length; ++i )
		{
			if ( battleRole[ i ] )
			{
				_roleFighter[ k ].init( i, k, roleReset );
				_roleFighter[ k ].setIndexInOrder( _fighterNum );
				_fighter[ _fighterNum++ ] = _roleFighter[ k ];
				_infoPanel.addRole( _roleFighter[ k ] );
				
				++k;
			}
		}		
	}
	
	/**
	 * Enemies are appended after the roles, and any enemy reporting isBoss switches the start
	 * sound from 6 to 7.
	 */
	private final void initEnemyFighter()
	{
		GameRule rule = GameRule.getInstance();
		
		_battleStartSound = 6;
		
		int k = 0;
		int enemyNum = rule.getEnemyBattleMemberNum();
		
		for ( int i = 0; i < enemyNum; ++i )
		{
			_enemyFighter[ i ].init( i );
			_enemyFighter[ i ].setIndexInOrder( _fighterNum );
			_fighter[ _fighterNum++ ] = _enemyFighter[ i ];
			_infoPanel.addEnemy( _enemyFighter[ k++ ] );
            
            if ( _enemyFighter[ i ].isBoss() )
            {
                _battleStartSound = 7;
            }
		}		
	}
	
	private final void copyToPaintFighter()
	{
		System.arraycopy( _fighter, 0, _fighterPainter, 0, _fighterNum );
	}
	
	/**
	 * Drops references to fighters, scripts, effect actors and pooled actors, but only clears the
	 * actors from the background and keeps _bk itself, so initBackGround can reuse it when the
	 * next battle asks for the same map.
	 */
	public void dispose()
	{
		// The story unlock, refused outside any battle, disposes a battle that was never set up.
		if ( _infoPanel == null )
		{
			return;
		}
		for ( int i = 0; i < 3; ++i )
		{
			_roleFighter[ i ].dispose();
		}
		for ( int i = 0; i < 3; ++i )
		{
			_enemyFighter[ i ].dispose();
		}
		_infoPanel.dispose();
		
		for ( int i = 0; i < _fighter.length; ++i )
		{
			_fighter[ i ] = null;
		}
		
		if ( _scriptUnit != null )
		{
			for ( int i = 0; i < _scriptUnit.length; ++i )
			{
				_scriptUnit[ i ] = null;
			}			
		}

		for ( int i = 0; i < _effectActor.length; ++i )
		{
			_effectActor[ i ] = null;
		}		
		
		for ( int i = 0; i < _fighterPainter.length; ++i )
		{
			_fighterPainter[ i ] = null;
		}
		
		_bk.disActorInBK();
		
		for ( int i = 0; i < _actorPool.length; ++i )
		{
			if ( _actorPool[ i ] == null )
			{
				continue;
			}
			
			for ( int k = 0; k < _actorPool[ i ].length; ++k )
			{
				_actorPool[ i ][ k ] = null;
			}
			_actorPool[ i ] = null;
		}
		
		if ( _messageBox != null )
		{
			_messageBox = null;
		}
		
		System.gc();		
	}
	
	public final void sceneDispose()
	{
		_bk.disActorInBK();
	}
	
	/**
	 * Unlike dispose, this releases the background, so the next battle loads it again.
	 */
	public final void clear()
	{
		if ( _bk != null )
		{
			_bk.dispose();
			_bk = null;
		}
	} 
	
	public final GameMainLogic getMainLogic()
	{
		return _mainLogic;
	}	
	
	public final NewEffectHandle getEffectHandle()
	{
		return _effectHandler;
	}
	
	private final boolean isEffectHandlerFinish()
	{
		return !_effectHandler.isActioning();
	}
	
	private final void updateEffectHandler()
	{
		_effectHandler.update();
	}
	
	/**
	 * Does nothing unless the full-screen effect was switched on, and then uses the stored
	 * animation and action.
	 */
	public void addFullScreenEffect()
	{
		if ( !_isFullEffectOpen )
		{
			return;
		}
		
		addFullScreenEffects( _effectAni, _effectAct );		
	}

	/**
	 * Places effect actors on a num by num grid in 10-bit fixed point, each cell spawning when
	 * Function.Random(max, true) returns 0. The spacing comes from the default num of 5 before the
	 * switch changes num. For example, by default w is 53 px and h is 16 px, so the columns fall
	 * at x 53, 106, 159, 212 and 265. The start and end points are equal, so these actors do not
	 * move.
	 */
	public void addFullScreenEffects( int ani, int act )
	{
		int sx = 0;		
		int sy = _effectY << 10;
		
		int num = 5;
		int max = 10;
		// grid spacing in 10-bit fixed point, taken from the default grid size
		int w = ( 320 / ( num + 1 ) ) << 10;
		int h = ( 240 / ( num * 3 ) ) << 10;
		
		switch ( ani )
		{
        // For animation 55 the grid starts 40 pixels higher and one column further right, and max
        // 15 makes fewer cells spawn.
        case 55:
        {
            sy = ( _effectY - 40 ) << 10;
            sx += w;
            num = 5;
            max = 15;
        }
            break;
        case 111:
        {
            num = 5;
            
            if ( act == 5 )
            {
                max = 13;
                sx += w;
                sy = _effectY << 10;
            }
            else
            {
                sy = ( _effectY - 40 ) << 10;
            }
        }
            break;            
        // For animation 112, action 7 uses a 4 by 4 grid shifted one column left and 24 pixels up,
        // and action 5 uses a 3 by 3 grid.
        case 112:
        {
            if ( act == 7 )
            {
                num = 4;
                max = 30;
                sx -= w;
                sy = ( _effectY - 24 ) << 10;
            }
            else if ( act == 5 )
            {
                num = 3;
                sy = _effectY << 10;
                max = 20;
            }
        }
            break;
        }		
		
		int y = sy;
		
		for ( int i = 0; i < num; ++i )
		{
			int x = sx;
			
			for ( int k = 0; k < num; ++k )
			{
				x += w;
			
				if ( Function.Random( max, true ) == 0 )
				{
					addEffectActor( ani, x, y, x, y, act );
				}
			}
			y += h;
		}		
	}
	
	private final void paintEffectHandler( Graphics g )
	{
		_effectHandler.draw( g );
	}
	
	private final void paintEffectHandlerOnLand( Graphics g )
	{
		_effectHandler.paintForTraceWanJianEffect( g );
	}
	
	/**
	 * Builds the scene on first use; every later call returns the same object.
	 */
	public static final BattleScene getBattleInstance()
	{
		if ( _instance == null )
		{
			_instance = produceBattleScene();
		}
		
		return _instance;
	}

	/**
	 * numIndex 1 sets the start-over flag for a loss. A loaded background that isEqual to the
	 * request is only re-initialised; otherwise it is released and a new one is read from the
	 * scene file.
	 */
	private final void initBackGround( int bkIndex, int numIndex )
	{
		if ( numIndex == 1 )
		{
			_startOverFlag = true;
		}
		else
		{
			_startOverFlag = false;
		}
		
		_infoPanel = BattlePanel.getInstance();
		
		if ( _bk != null )
		{
			if ( _bk.isEqual( bkIndex, numIndex ) )
			{
				_bk.init();
			}
			else
			{
				_bk.dispose();
				_bk = null;	
				
				this.produceBattleSceneInfo( bkIndex );
			}
		}
		else
		{
			this.produceBattleSceneInfo( bkIndex );
		}
	}

	/**
	 * Fixed capacity: 3 role fighters, 3 enemy fighters, 6 entries in each fighter array and 20
	 * effect slots. The sortForAction call does nothing here because _fighterNum is still 0.
	 */
	private static BattleScene produceBattleScene()
	{
		BattleScene battle = new BattleScene();
		battle._mainLogic = GameMainLogic.getInstance();
		
		battle._executor = new BattleExecutor( GameMainLogic.getGraphics(), battle );
		
		battle._roleFighter = new RoleFighter[ 3 ];
		for ( int i = 0; i < 3; ++i )
		{
			battle._roleFighter[ i ] = new RoleFighter( battle );
		}
		
		battle._enemyFighter = new EnemyFighter[ 3 ];
		for ( int i = 0; i < 3; ++i )
		{
			battle._enemyFighter[ i ] = new EnemyFighter( battle );
		}
		
		battle._fighter = new Fighter[ 6 ];
		battle._fighterPainter = new Fighter[ 6 ];
		
		battle._effectActor = new Actor[ 20 ];
		
		battle.sortForAction();
		
		return battle;
	}
	private BattleScene()
    {
    }

    public void loadBattleBK()
    {
    }
    
	/**
	 * Map ids 3 and 4 give 4, and every other id gives 0.
	 */
	private int getIndex( int curMapId )
	{
		switch ( curMapId )
		{
        case 3:
		case 4:
		{
			return 4;
		}
		}
		
		return 0;
	}    
	
	//==============================for script==================================
	private final void changeToIdelState()
	{
		// Loads a 3-frame pause, after which updateForIdle tries a script or starts the command
		// phase.
		_state = STATE_BOUT_FINISH_IDEL;
		
		_idelTimer = C_IDEL_TIME;
	}
	
	/**
	 * Counts down once per call, so it must be called once per frame; with a count of 3 the third
	 * call returns true.
	 */
	private final boolean isIdleTimeOut()
	{
		--_idelTimer;
		
		return _idelTimer <= 0;
	}
    
	/**
	 * A ready script takes priority over starting the command phase when the idle time runs out.
	 */
	private final void updateForIdle()
	{
        updateFighterStep();

		if ( isIdleTimeOut() )
		{
			if ( changeScript() )
	    	{
	    		changeToScriptState();
	    	}
			else if ( _state != STATE_COMMAND )
			{
				changeToCommandState();
			}
		}
	}
	
	private final void changeToFinishAction()
	{
		_state = STATE_FINISH_ACTION;
		
		_idelTimer = C_FINISH_ACTION_IDLE_TIME;
	}
	
	/**
	 * After the 6-frame pause the action phase resumes with the next fighter.
	 */
	private final void updateForFinishAction()
	{
        updateFighterStep();
        
        if ( isIdleTimeOut() )        
		{
            continueActionState();
		}
	}
    
    /**
     * Unlike changeToActionState, the index is not reset, so the search continues after the
     * fighter that just acted.
     */
    private final void continueActionState()
    {
        _state = STATE_ACTION;
        startUpNextFighterAction();        
    }
    
    /**
     * Ends the battle in victory at once: every enemy slot in use is set dead and the victory
     * pause starts, without waiting for the enemy-loss flag.
     */
    public void miaoSha()
	{
		_mainLogic._state = GameMainLogic.STATE_BATTLE_SCENE;
		changeToShowVictory();
		GameDB.loadDataSecond();
		
		for ( int i = 0; i < GameRule.getInstance().getEnemyBattleMemberNum(); ++i )
		{
			_enemyFighter[ i ].changeStateToDeath();	
		}
		
		RoleFighter.clearMenu();
	}
    
	/**
	 * Returns the current HP of the first active enemy whose animation id is in the listed set,
	 * and -1 when none matches; only the first getEnemyBattleMemberNum slots are searched.
	 */
	public int getCurBossHp()
	{
		int maxHp = -1;
		
		for ( int i = 0; i < GameRule.getInstance().getEnemyBattleMemberNum(); ++i )
		{
			switch ( _enemyFighter[ i ]._anim.getId() )
			{
			case 30:
			case 32:
			case 33:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 60:
            {
				return _enemyFighter[ i ]._currentHp;
			}
			default:
			{
				continue;
			}
			}
		}
		
		return maxHp;
	}
	
	/**
	 * Searches all enemy slots, skipping those without an animation, and returns the max HP of the
	 * first listed match, or -1.
	 */
	public int getMaxBossHp()
	{
		for ( int i = 0; i < _enemyFighter.length; ++i )
		{
			if ( _enemyFighter[ i ]._anim == null )
			{
				continue;
			}
			
			switch ( _enemyFighter[ i ]._anim.getId() )
			{
			case 30:
			case 32:
			case 33:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 60:
            {
				return _enemyFighter[ i ]._maxHp;
			}
			default:
			{
				continue;
			}
			}
		}
		
		return -1;
	}
    
    public void initScriptParam( int index )
	{
		_scriptIndex = index;
	}
	
	/**
	 * The unit at _scriptIndex decides from the HP pair, and both values are -1 when no listed
	 * enemy is present.
	 */
	public boolean checkScriptCondition()
	{
		if ( _scriptUnit[ _scriptIndex ].isSuccessInBattle( getCurBossHp(), getMaxBossHp() ) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The script is queued on this battle's executor, and updateScript runs it frame by frame.
	 */
	public void triggerScript()
	{
		Script[] script = _scriptUnit[ _scriptIndex ].getScript();
		
		if ( script != null )
		{
		    ScriptDriver sd = ScriptDriver.getInstance();
		    sd.addScript( script, _executor );    
		}
	}
	
	/**
	 * Returns true when the current unit's condition held and its script was queued. For example,
	 * with two units, success at index 0 moves the index to 1; success at index 1 sets the array
	 * to null, so later calls reset the index to 0 and return false.
	 */
	public boolean changeScript()
	{
	    if ( ( _scriptUnit == null ) || ( _scriptUnit.length == 0 ) )
	    {
	        _scriptIndex = 0;
	        
	        return false;
	    }
	    
		if ( !checkScriptCondition() )
		{
			return false;
		}
		
		triggerScript();
		
		if ( _scriptIndex < _scriptUnit.length - 1 )
		{
			++_scriptIndex;
			
			return true;
		}
		else if ( _scriptIndex == _scriptUnit.length - 1 )
		{
			_scriptUnit = null;
			
			return true;
		}
		else
		{
			return false;
		}
	}
    
	/**
	 * Every message helper replaces _messageBox, so only the newest box is drawn and answered.
	 */
	public final void setInfo( String info )
	{
		_messageBox = MessageBox.getInstance( this );
		_messageBox.initSingleScrollStyle( info, 10 );	
	}
	
	public final void setDialogInfo( int imageIndex, String manName, String message, int packageType, int itemType )
	{
		_messageBox = MessageBox.getInstance( this );
		_messageBox.initDialogStyle( imageIndex, manName, message, packageType, itemType );
	}
	
	public final int getResult()
	{
		return _result;
	}
	
	public final void question(String question1, String question2, String question3)
	{
		GameMainLogic.getInstance().resetCurKey();
		_messageBox = MessageBox.getInstance( this );
		
		String[] selection = new String[]{ question1, question2, question3};		
		
		_messageBox.initQuestionStyle( selection );	
	}
	
	public final boolean isFinishShowInfo()
	{
		return _messageBox == null;
	}
	
	/**
	 * Returns the first fighter in action order whose _type matches, or null.
	 */
	public final Fighter getFighterByComplex( int type )
	{
		for ( int i = 0; i < _fighterNum; ++i )
		{
			if ( _fighter[ i ]._type == type )
			{
				return _fighter[ i ];
			}
		}
		
		return null;
	}

	/**
	 * index is a position in the action-sorted array, which after sortForAction can differ from
	 * the value passed to setIndexInOrder.
	 */
	public Fighter getFighterByIndexInOrder( int index )
	{
		return _fighter[ index ];
	}
	
	private final void changeToScriptState()
	{
		_state = STATE_SCRIPT;
	}
	
	/**
	 * The script advances one step per frame, and once the driver stops, the command phase begins.
	 */
	public void updateScript()
	{
		updateFighterStep();
		
		ScriptDriver sd = ScriptDriver.getInstance();
		sd.exec();
		
		if ( !sd.isExecuting() )
			
		{
			changeToCommandState();
			
			this.openOnceDrawBK();
		}
	}
	
	//================================================================
	private void produceBattleSceneInfo( int bkIndex )
	{		
    	// The tens of bkIndex pick the scene file and the units pick the entry in it; for example,
    	// 23 opens /res/scene2.bin at entry 3. The header fields before the map id are read only
    	// to skip them, and the map id gets 40 added before it is passed to load. produceBattleMap
    	// must run first because startUpCamera reads _bk. An exception is only printed, and setup
    	// stops at that point.
    	int mapId = bkIndex / 10;
    	int bkid = bkIndex % 10;
    	
		Scene._is = StreamReader.openDataFile( new StringBuffer().append( "/res/scene" ).append( mapId ).append( ".bin" ).toString(), bkid );		
		_id = bkIndex;
		
		try
		{
			_sectorWidth = StreamReader.readShort( Scene._is );
			_sectorHeight = StreamReader.readShort( Scene._is );
			StreamReader.readString( Scene._is );
			Scene._is.read();
			StreamReader.readByte( Scene._is );
			_Bbk = StreamReader.readByte( Scene._is ) + 40;
			
			produceBattleMap();			
			produceSector();
			produceUnit();
			produceActor();
			startUpCamera();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	
    public void startUpCamera()
    {
		// The camera position is in 10-bit fixed point. For example, with the camera at 400,100
		// px, sectors of 160 by 120 and a map 640 wide, the sector is 2 + 0 * 4 = 2.
		int sectorID = ( _camx >> 10 ) / _sectorWidth + ( ( _camy >> 10 ) / _sectorHeight ) * ( _bk.getMapWidth() / _sectorWidth );
    	
		for ( int i = 0; _sectorActorId[ sectorID ] != null && i < _sectorActorId[ sectorID ].length; ++i )
		{
			fetchActorFromPool( -1, _sectorActorId[ sectorID ][ i ] );
		}		
		_curSector = sectorID;
    }	
	
	/**
	 * The view is centred horizontally and aligned to the bottom of the map; a 480 by 320 map
	 * gives the position 80,80.
	 */
	private void produceBattleMap()
	{
		_bk = new TiledBackground( 320, 240 );
		_bk.setFlipMapFlag( false );
		_bk.setBattleFlag( true );
		_bk.load( _Bbk );
		int mapWidth = _bk.getMapWidth();
		int mapHeight = _bk.getMapHeight();
		
		_bk.setPositionInMap( ( mapWidth - 320 ) >> 1, ( mapHeight - 240 ) );
	}	
	
	/**
	 * A negative index means look up the unit by id and use its picture id as the pool. The first
	 * inactive actor in that pool is taken, and null is returned when none is free or the id is
	 * negative. With an explicit index, init receives a null unit.
	 */
	public Actor fetchActorFromPool( int index, int id )
	{
		Actor a = null;
		UnitData unitData = null;
		Actor[][] pool = _actorPool;
		if ( index < 0 )
		{
			unitData = getUnitData( id );				
			if ( unitData == null )
			{
				return null;
			}
			index = unitData.getPicId();			
		}
		final int length = pool[ index ].length;

		int i = 0;
		for ( ; i < length; ++i )
		{
			a = pool[ index ][ i ];
			if ( !a._active )
			{
				break;
			}
		}

		if ( i >= length || id < 0 )
		{
			return null;
		}

		a.init( unitData );
		a._id = id;
		
		a._active = true;
		// Only actors that pass checkActorCondition for their pool are registered with the
		// background.
		if ( checkActorCondition( index ) )
		{
			_bk.addActorInfo( a );
		}
		
		return a;
	}
}
