/*
 * WorldScene runs the walkable map scene, where one integer _state chooses both the per-frame
 * logic in update() and the drawing in paint(). The modes include walking, the shop prompt, the
 * opening text show, the rest fade, striped and shutter transitions. Building a scene is spread
 * over frames: produceWorldScene is called repeatedly, does one load stage per call and keeps the
 * instance in the static _worldScene. startup then resets actors and units and leaves state 21,
 * and changeToShowClose runs the shutter through 22 and 23 back to 0. Opening a message box sets
 * _messageBox, which blocks key handling until finishHandle clears it and routes the chosen option
 * by state. Particle rows in _sceneEffect animate a scene effect in coordinates scaled by 1024.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.engine.TiledBackground;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.MessageBoxHandler;
import com.obvilio.script.SceneExecutor;
import com.obvilio.script.Script;
import com.obvilio.util.Function;
import com.obvilio.util.StreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class WorldScene extends Scene implements MessageBoxHandler {
	private int bufferNumber;

	/**
	 * Set by stage 0 of produceWorldScene and returned by getWorldInstance, so it holds the most
	 * recently started scene.
	 */
	public static WorldScene _worldScene = null;

	/**
	 * Option index from the last closed message box, stored by finishHandle and read by
	 * shopHandle.
	 */
	private int _result;

	/**
	 * Shop kind saved by changeToShop and passed on when shopHandle opens the shop.
	 */
	private int _kind;

	private String _sceneName;
	private int _sceneInfoFrameX;
	private int _sceneInfoFrameY;
	private int _sceneInfoFrameW;
	private int _sceneInfoFrameH;
	private int _sceneNameX;
	private int _sceneNameY;

	/**
	 * Height in pixels of the black band that paintShowFrame centers vertically; it grows by
	 * C_SHOW_OPEN_SPEED up to C_SHOW_FRAME_H and shrinks back to 0 when closing.
	 */
	private int _showFrameH;
	private int _showInfoX;
	private int _showInfoY;
	private int _showInfoLineNum;
	private int _showWordNumInLine;

	private static final int C_SHOW_FRAME_H = 120;
	private static final int C_SHOW_OPEN_SPEED = 15;
	private static final int C_SHOW_INFO_SPEED = 2;
	private static final String C_SHOW_INFO = "";

	private static final int C_REST_SHOW_SPEED = 10;
	/**
	 * Left edge x of the black rectangle drawn by paintRest: it runs from -320 (off screen left)
	 * through 0 (covering the screen) to 320 (off screen right).
	 */
	private int _restShowProcess;

	private static final int C_REST_INFO_SHOW_TIME = 20;
	/**
	 * Frames left to show the rest message in state 13.
	 */
	private int _timer;
	private static final int C_REST_SHOW_INFO_FILL_COLOR = 0x00dde951;
	private static final int C_REST_SHOW_INFO_FRAME_COLOR = 0x00ffffff;

	private static final int C_REST_SHOW_BK_COLOR = 0x00000000;

	/**
	 * Particle table with up to 300 rows, each indexed by the SCENE_EFFECT_* column constants
	 * below; positions and velocities are pixel values shifted left by 10.
	 */
	private int _sceneEffect[][] = new int[300][9];

	public static final int SCENE_EFFECT_SIZE = 9;
	public static final int SCENE_EFFECT_ANIMATION = 0;
	public static final int SCENE_EFFECT_ACTION = 1;
	public static final int SCENE_EFFECT_X = 2;
	public static final int SCENE_EFFECT_Y = 3;
	public static final int SCENE_EFFECT_VX = 4;
	public static final int SCENE_EFFECT_VY = 5;
	public static final int SCENE_EFFECT_TIME = 6;
	public static final int SCENE_EFFECT_KIND = 7;
	public static final int SCENE_EFFECT_VALID = 8;

	public static final int SCENE_EFFECT_WANJIAN = 0;

	/**
	 * Chooses which effect updateSceneEffect and drawSceneEffect run; its default 0 equals
	 * SCENE_EFFECT_WANJIAN.
	 */
	public int effectKind;

	public int effectNumber;

	/**
	 * Number of particle rows released so far; it grows by 5 per update up to effectNumber.
	 */
	public int effectNumberCount;

	public boolean effectOpen;

	/**
	 * Overlay flags read by paintWeather and paintCoverMapEffect; set through setSceneEffect or
	 * the particle effect.
	 */
	private boolean openBlackScreen;
	private boolean openFlashScreen;
	private boolean openHalf;
	private boolean openAlphaScreen;
	private boolean _flash;

	/**
	 * Half-height of each black stripe in state 18; stripes are effectDistance apart and stop at
	 * effectFinishH.
	 */
	private int effectProcess;
	private int effectDistance;
	private int effectFinishH;

	/**
	 * Unit whose script triggerScenario last queued; returned by getCurUnitData.
	 */
	public UnitData _unit;

	private static final int C_SHUTTER_VERTICAL_DISTANCE = 32;
	private static final int C_SHUTTER_VERTICAL_FINISH_W = 16;
	private static final int C_SHUTTER_VERTICAL_SPEED = 1;
	/**
	 * Half-width in pixels of each vertical shutter bar, from 0 up to C_SHUTTER_VERTICAL_FINISH_W.
	 */
	private int _shutterVerticalProcess;

	/**
	 * Set once the shutter has fully closed; paint() then switches state 22 to 23.
	 */
	private boolean _isFinishClose;

	/**
	 * Ids 90 to 92 go to a city with index id - 90, so 91 opens city 1. Any other id is a scene
	 * change: the cell x,y is turned into the pixel center of that cell, for example with
	 * _bk._bktw 16 and x 3 that is 3*16+8 = 56. The main actor is stopped before its action is
	 * recorded so the next scene starts it standing.
	 */
	public void passLevel(int id, int x, int y) {
		switch (id) {
		case 90:
		case 91:
		case 92:
			GameMainLogic.getInterface().changtoCity(id - 90);
			break;
		default:
			RoleTeamData data = RoleTeamData.getInstance();
			data.setNextSceneInfo(id, x * _bk._bktw + (_bk._bktw >> 1), y * _bk._bkth + (_bk._bkth >> 1));
			data.changeTeamLeader(getMainActor().getAniInx());
			_state = 1;
			getMainActor().stop();
			data.setRoleAction(getMainActor()._action);
			_mainLogic.changeToInterface(GameInterface.GAME_PASSLEVEL);
			break;
		}
	}

	public void passCityMap(int id) {
		switch (id) {
		case 0:

			break;
		}
	}

	public void setFocusActor(Actor actor) {
		_focus = actor;
	}

	/**
	 * Also stores the leader index in the team data, which canBecameMain later uses to pick the
	 * main actor.
	 */
	public void setMainActor(RoleActor actor) {
		_mainActor = actor;
		RoleTeamData.getInstance().setLeaderInx(actor.getAniInx());
	}

	/**
	 * Captors are not checked while the main logic is in the battle scene state, so none fire
	 * during a battle.
	 */
	public void updateCaptors() {
		if (_mainLogic._state == GameMainLogic.STATE_BATTLE_SCENE) {
			return;
		}

		super.updateCaptors();
	}

	/**
	 * States 0 and 1 run everything. In state 2 a single frame opens the shop box and moves to 3.
	 * State 18 only advances the stripes, and 21 to 23 run no script. keyRespond runs after every
	 * state, including states that update nothing else.
	 */
	public final void update() {
		switch (_state) {
		case 0:
		case 1:
			updateActors();
			updateCaptors();
			updateScript();
			updateZone();
			updateSceneEffect();
			break;

		case 2:
			updateActors();
			updateForInitShop();
			break;


		case 18:
			effectUpdate();
			break;

		case 21:
			updateActors();
			updateCaptors();
			updateZone();
			updateSceneEffect();
			break;

		case 22:
			updateActors();
			updateCaptors();
			updateZone();
			updateSceneEffect();
			break;

		case 23:
			updateActors();
			updateCaptors();
			updateZone();
			updateSceneEffect();
			break;

		}
		keyRespond();
	}

	/**
	 * startup ends here: in state 21 actors are listed and painted but not stepped, and scripts do
	 * not run.
	 */
	private void initStateBuffer() {
		_state = 21;
	}

	public void initStatePlaying() {
		_state = 0;
	}

	private void updateBuffer() {

	}

	public boolean canKeyRespond() {
		if (!isOperatable()) {
			return false;
		}

		return true;
	}

	private final boolean isShowSoftKey() {
		if (!isOperatable()) {
			return false;
		}

		return true;
	}

	/**
	 * updateInsts still refreshes the active list in states 21 to 23; the loop only skips step and
	 * ai there. While _isOpenPic is set, nothing is updated.
	 */
	public void updateActors() {
		if (_isOpenPic) {
			return;
		}

		updateInsts();
		Actor a[] = _executeInsts;
		int n = _executeNum;
		for (int i = 0; i < n; i++) {
			if (_state == 21 || _state == 22 || _state == 23) {
				continue;
			}

			a[i].step();
			a[i].ai();
		}
	}

	/**
	 * Input is blocked while any message box is open or while a script is running.
	 */
	public boolean isOperatable() {
		if (!isFinishShowInfo()) {
			return false;
		}

		if (ScriptDriver.getInstance().isExecuting()) {
			return false;
		}

		return true;
	}

	/**
	 * In states 0 and 1 the attribute key wins over the menu key; resetCurKey consumes the key so
	 * it does not fire again on the next frame.
	 */
	public void keyRespond() {
		if (!canKeyRespond()) {
			return;
		}

		switch (_state) {
		case 0:
		case 1:
			if (_mainLogic.isPressCallAttributeKey()) {
				_mainLogic._state = 444;
				_mainLogic.resetCurKey();
			} else if (_mainLogic.isPressCallMenuKey()) {
				_mainLogic.changeToInfoPanel();
				_mainLogic.resetCurKey();
			}
			break;
		}
	}

	/**
	 * Runs the script driver once per frame. Flying is then turned off, with _paraValue[0]
	 * cleared, whenever the main actor's AI is disabled or the scene does not allow flying.
	 */
	public void updateScript() {
		ScriptDriver driver = ScriptDriver.getInstance();
		driver.exec();

		if (!getMainActor()._enableAI) {
			GameMainLogic.isFly = false;
			GameInterface._paraValue[0] = 0;
		}

		if (!GameMainLogic.getInstance().thisScenCanFly()) {
			GameMainLogic.isFly = false;
			GameInterface._paraValue[0] = 0;
		}
	}

	public final void paint(Graphics g) {
		switch (_state) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 15:
			paintCommon(g);
			drawSceneEffect(g);
			break;

		case 4:
			paintCommon(g);
			paintMenu(g);
			break;

		case 5:
			gameHelp(g);
			break;

		case 6:
			gameAbout(g);
			break;

		case 7:
			paintCommon(g);
			break;

		case 8:
			paintStartShow(g);
			break;
		case 9:
			paintShowing(g);
			break;
		case 10:
			paintShowEnd(g);
			break;
		case 11:
			paintShowClose(g);
			break;

		case 12:
			paintForRestStart(g);
			break;
		case 13:
			paintForRestShowInfo(g);
			break;
		case 14:
			paintForRestShowEnd(g);
			break;

		case 18:
			effectPaint(g);
			break;

		case 21:
			paintCommon(g);
			break;

		// The closing shutter paints over the last frame without redrawing the map; once it has
		// closed, state 23 redraws the map under the opening shutter.
		case 22:
			paintForClose(g);

			if (isFinishClose()) {
				changeToOpen();
			}
			break;

		case 23:
			paintCommon(g);
			paintForOpen(g);
			break;	
		}
	}

	/**
	 * Order matters: the camera offset is updated before the map and the actors use it, the cover
	 * dimming goes between the map and the actors, and weather goes above the actors. The message
	 * box is drawn last so it stays on top, except while the info panel is shown.
	 */
	private final void paintCommon(Graphics g) {
		updateCameraOffset();
		paintMap(g);
		paintCoverMapEffect(g);
		paintActor(g);
		paintWeather(g);
		paintUI(g);
		
		
		paintSceneInfo(g);
		
		if (_mainLogic._state != GameMainLogic.STATE_GAME_INFO_PANEL) {
			paintInfo(g);
		}

	}

	/**
	 * The flash overlay swaps black and white on each paint call by toggling _flash.
	 */
	public final void paintWeather(Graphics g) {
		if (openBlackScreen) {
			
			Function.fillScreen(g, 0, 0, 320, 240, 0x00000000);
		}

		if (openHalf) {

			Function.drawAlpha(g, 0, 0, 320, 240);
		}

		if (openFlashScreen) {
			if (_flash) {
				
				Function.fillScreen(g, 0, 0, 320, 240, 0x00000000);
				_flash = false;
			} else {
				
				Function.fillScreen(g, 0, 0, 320, 240, 0x00ffffff);
				_flash = true;
			}
		}
	}

	public final void paintCoverMapEffect(Graphics g) {
		if (openAlphaScreen) {
			Function.drawAlpha(g, 0, 0, 320, 240);
		}
	}

	/**
	 * Soft-key labels appear only when the main actor's AI is on and the dialog has finished.
	 */
	private final void paintUI(Graphics g) {
		if (getMainActor()._enableAI && _executor.isFinishDialog()) {
			if (_mainLogic._state != GameMainLogic.STATE_WORLD_SCENE) {
				
				Function.drawSoftItem(g, 2);
			} else {
				Function.draw3DString(g, GameParameter.CAIDAN, 2, 238, Graphics.BOTTOM | Graphics.LEFT, 0x00000111, 0x00fcfcec);
				Function.draw3DString(g, GameParameter.RENWU, 318, 238, Graphics.BOTTOM | Graphics.RIGHT, 0x00000111, 0x00fcfcec);
			}
		}
	}

	public boolean isFocusInCamera() {
		return getFocusActor().isVisible();
	}

	/**
	 * The order here matters: a new executor is made, every pooled actor is deactivated, the
	 * instance list and units are reset, and then global actors are fetched. Each global actor
	 * with stored info is normalised: an actor that needs recording is deactivated, actions 2 or 3
	 * (with or without the high flip bit 0x80000000) become 4, action 5 is deactivated, and any
	 * other action becomes standing action 1, with the flip bit kept if the actor is flipped.
	 */
	public void startup() {
		resetDynamicCounter();
		_executor = null;
		_executor = new SceneExecutor(GameMainLogic.getInstance().getGraphics(), this);


		Actor[][] pools = _actorPool;
		for (int i = 0; i < pools.length; i++) {
			if (pools[i] == null) {
				continue;
			}
			for (int j = 0; j < pools[i].length; j++) {
				pools[i][j]._active = false;
			}
		}

		setInstsInvalid();

		int size = _unitData.length;
		for (int i = 0; i < size; i++) {
			_unitData[i].setValid();
		}


		for (int i = 0; i < _globalActorNum; i++) {
			fetchActorFromPool(-1, _globalActorId[i]);
			if (getGameLogic().checkInfoExist(_id, _globalActorId[i])) {
				Actor actor = getActiveActor(_globalActorId[i]);
				if (Actor.isNeedRecord(actor.getAniInx())) {
					actor.disActive();
				} else {
					if (actor._curAction == 2 || actor._curAction == 3 || (actor._curAction & 0x7fffffff) == 2 || (actor._curAction & 0x7fffffff) == 3) {
						actor.changeAction(4);
					} else if (actor._curAction == 5) {
						actor.disActive();
					} else {
						if (actor._isFlip) {
							actor.changeAction(1 | 0x80000000);
						} else {
							actor.changeAction(1);
						}
					}
				}
			}
		}

		if (GameInterface._openPramInfo && !GameInterface._closePartInfo && GameInterface._paraValue[4] > 0) {
			RoleTeamData.getInstance().setScenario(0, GameInterface._paraValue[4]);
		}

		// Extra logo images are loaded only for these scene and scenario pairs.
		if (_id == 6 && RoleTeamData.getInstance().getScenario()[0] == 8) {
			GameInterface._logoImages[4] = StreamReader.loadPng("/res/g3.png");
		}
		

		if (_id == 68 && RoleTeamData.getInstance().getScenario()[0] == 41) {
			GameInterface._logoImages[5] = StreamReader.loadPng("/res/g4.png");
		}
		
		if (_id == 96 && RoleTeamData.getInstance().getScenario()[0] == 90) {
			GameInterface._logoImages[6] = StreamReader.loadPng("/res/g5.png");
		}

		// Setting _closePartInfo makes this block run once. Money grows by _paraValue[7]*100,
		// members 0 and 1 are removed and then re-added by _paraValue[3] % 7: 0 adds member 0 with
		// experience _paraValue[6]*10, 1 does the same for member 1, 2 adds both, and any other
		// value leaves both removed.
		if (GameInterface._openPramInfo && !GameInterface._closePartInfo) {
			GameInterface._closePartInfo = true;

			int pimary = GameInterface._paraValue[3] % 7;

			RoleTeamData data = RoleTeamData.getInstance();

			data.increaseMoney(GameInterface._paraValue[7] * 100);

			data.delMember(0);
			data.delMember(1);

			switch (pimary) {
			case 0:
				data.addMember(0);
				data.getRoleData(0).setExperience(GameInterface._paraValue[6] * 10);
				break;

			case 1:
				data.addMember(1);
				data.getRoleData(1).setExperience(GameInterface._paraValue[6] * 10);
				break;

			case 2:
				data.addMember(0);
				data.addMember(1);
				break;
			}
		}
		
		// Scene 0 adds member 0 at level 60.
		if (_id ==0) {
			RoleTeamData.getInstance().addMember(0);
			RoleTeamData.getInstance().getRoleData(0).setLevel(60);
		}

		initStateBuffer();
		System.gc();
	}

	/**
	 * Returns 10 to the power num for num 1 to 4, and 10 for any other value.
	 */
	public final int getMutli(int num) {
		switch (num) {
		case 1:
			return 10;
		case 2:
			return 100;
		case 3:
			return 1000;
		case 4:
			return 10000;
		default:
			return 10;
		}
	}

	/**
	 * Camera values shifted right by 10 are pixels. The sector is found row-major: for camX 500,
	 * camY 300, 160x120 sectors and a 640-wide map, x=3, y=2 and 640/160=4, so the index is 2*4+3
	 * = 11. Actors in that sector are then fetched and their actions normalised as in startup, but
	 * with no record or action-5 check.
	 */
	public void startUpCamera() {
		initCamera(_focus, getWidth(), getHeight());

		int camX = _camx >> 10;
		int camY = _camy >> 10;

		_bk.setPositionInMap(camX, camY);

		int sx = _sectorWidth;
		int sy = _sectorHeight;

		int x = camX / sx;
		int y = camY / sy;
		x = y * (_bk.getMapWidth() / sx) + x;
		for (int i = 0; _sectorActorId[x] != null && i < _sectorActorId[x].length; i++) {
			fetchActorFromPool(-1, _sectorActorId[x][i]);
			if (getGameLogic().checkInfoExist(_id, _sectorActorId[x][i])) {
				Actor actor = getActiveActor(_sectorActorId[x][i]);
				if (actor._curAction == 2 || actor._curAction == 3 || (actor._curAction & 0x7fffffff) == 2 || (actor._curAction & 0x7fffffff) == 3) {
					actor.changeAction(4);
				} else {

					if (actor._isFlip) {
						actor.changeAction(1 | 0x80000000);
					} else {
						actor.changeAction(1);
					}
				}
			}
		}
		_curSector = x;
	}

	/**
	 * parameter[0] 1 runs the unit's script; 20 calls smsBuy for index 5 only if index 5 has not
	 * been bought and scenario[0] is 15.
	 */
	public void triggerCaptor(UnitData ui) {
		byte parameter[] = ui.getParameter();
		switch (parameter[0]) {
		case 1:
			triggerScenario(ui);
			break;

		case 20:
			GameMainLogic glogic = GameMainLogic.getInstance();
			if (SmsUi._isBuy[5] < 1 && RoleTeamData.getInstance()._scenario[0] == 15) {
				GameMainLogic.getInstance()._smsui.smsBuy(5, 320, 240, "", 1);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Passes the given flag straight to changeToBattle.
	 */
	public void springBattle(int enemyBasicIndex[], int bk, int fk, boolean isEliteTask) {
		_battleInfoBK = bk;
		_battleInfoFK = fk;
		GameRule.getInstance().setEnemyBattleTeam(enemyBasicIndex);
		changeToBattle(isEliteTask);
	}

	/**
	 * The flag passed to changeToBattle comes from rule.canEscape for these enemies.
	 */
	public void springBattle(int enemyBasicIndex[], int bk, int fk) {
		_battleInfoBK = bk;
		_battleInfoFK = fk;
		GameRule rule = GameRule.getInstance();
		rule.setEnemyBattleTeam(enemyBasicIndex);
		boolean sels = rule.canEscape(enemyBasicIndex);
		changeToBattle(sels);
	}

	public void changeToBattle(boolean isEliteTask) {
		_mainLogic.changeToBattle(_battleInfoBK, _battleInfoFK, isEliteTask);
	}

	/**
	 * A null script array queues nothing and leaves _unit as it was.
	 */
	public void triggerScenario(UnitData ui) {
		Script[] gos = ui.getScript();
		if (gos != null) {
			ScriptDriver.getInstance().addScript(gos, _executor);
			_unit = ui;
		}
	}

	/**
	 * Every message-box setter passes this scene as the MessageBoxHandler and keeps the box in
	 * _messageBox, which blocks input until finishHandle clears it.
	 */
	public void setInfo(String content) {
		_messageBox = MessageBox.getInstance(this);
		_messageBox.initSingleScrollStyle(content, 10);
	}

	public void setPoemsInfo(int index) {
		_messageBox = MessageBox.getInstance(this);
		_messageBox.initPoemsStyle(GameParameter.poems[index]);
	}

	/**
	 * Call this once per frame. Each call does one stage and returns false, and stage 5 returns
	 * true. If a stage throws, the trace is printed, produceProcess is not advanced and false is
	 * returned, so the next call retries the same stage. In parameter mode, scene 0 is replaced by
	 * _paraValue[1].
	 */
	public static boolean produceWorldScene(GameMainLogic logic, int id) {
		if (id == 0 && GameInterface._openPramInfo && !GameInterface._closePartInfo && GameInterface._paraValue[1] > 0) {
			id = GameInterface._paraValue[1];
		}
		try {

			switch (produceProcess) {
			case 0:
				_worldScene = produceWorldInstance(logic, id);
				_worldScene._id = id;
				produceProcess = 1;
				break;
			case 1:
				_worldScene.produceMap();
				produceProcess = 2;
				break;
			case 2:
				_worldScene.produceSector();
				produceProcess = 3;
				break;
			case 3:
				_worldScene.produceUnit();
				produceProcess = 4;
				break;
			case 4:
				_worldScene.produceActor();
				_worldScene.produceNeedActor();
				produceProcess = 5;
				break;
			case 5:
				_worldScene.produceInitParameter(id);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The scene id picks both the file and the entry: 68 opens "/res/scene6.bin" entry 8. The
	 * stream is kept in the static _is.
	 */
	public static WorldScene produceWorldInstance(GameMainLogic logic, int sid) {
		WorldScene scene = new WorldScene();
		scene._bk = new TiledBackground(320, 240);
		scene._mainLogic = logic;
		int pathid = sid / 10;
		int mapid = sid % 10;
		_is = StreamReader.openDataFile("/res/scene" + pathid + ".bin", mapid);
		return scene;
	}

	/**
	 * In parameter mode, only the role _paraValue[2] % 3 with a global id can become the main
	 * actor. Scene 0 takes any global id. Other scenes accept the first global actor whose
	 * animation index matches the team leader's, while no focus actor is set yet.
	 */
	public boolean canBecameMain(int aid, int id) {

		if (GameInterface._openPramInfo && !GameInterface._closePartInfo) {
			int p = GameInterface._paraValue[2] % 3;
			if (aid == p && isGloabalId(id)) {
				preduceInitMainThing(p);
				return true;
			}

			return false;
		}

		switch (_id) {
		case 0:
			if (isGloabalId(id)) {
				preduceInitMainThing(0);
				return true;
			}
			break;

		default:
			RoleTeamData data = RoleTeamData.getInstance();
			if (getFocusActor() == null && isGloabalId(id) && aid == data.getRoleData(data.getLeaderInx()).getAnimationIndex()) {
				return true;
			}
			break;
		}

		return false;
	}

	private void preduceInitMainThing(int p) {
		switch (p) {
		default:
			break;
		}
	}

	public static int getLoadProcessNum() {
		return 305;
	}

	/**
	 * Actors are sorted before drawing to fix the overlap order. The clip is reset for each actor,
	 * and the shadow is drawn first so it lies under the actor, 4 pixels above its base point.
	 */
	public void paintActor(Graphics g) {
		if (_isOpenPic) {
			return;
		}
		Actor a[] = _executeInsts;
		int n = _executeNum;
		sortActor(a, n);
		int cx = _camx >> 10;
		int cy = _camy >> 10;
		for (int i = 0; i < n; i++) {
			g.setClip(0, 0, 320, 240);
			
			if (a[i].isHaveShadow())
				Function.PANEL.draw(g, (a[i]._x >> 10) - cx, (a[i]._y >> 10) - cy - 4, 44, Sprite.TRANS_MIRROR | Sprite.TRANS_MIRROR_ROT180);
			
			a[i].paintInfo(g);
			a[i].draw(g, cx, cy, _cameraOffset);
		}
	}

	public final void sortActor(Actor a[], int n) {
		sort(a, n);
	}

	private final void paintInfo(Graphics g) {
		if (_messageBox != null) {
			_messageBox.draw(g);
		}
	}

	public final void setDialogInfo(int head, String title, String sayContent, int sayMode, int singleWordPerLineNum) {
		_messageBox = MessageBox.getInstance(this);
		_messageBox.initDialogStyle(head, title, sayContent, sayMode, singleWordPerLineNum);
	}

	/**
	 * table packs two values: 53 gives head 5 and mode 3. toSay is split at its first full-width
	 * colon into a title and the spoken text.
	 */
	public void speak(int table, String toSay, int maxWord, int ft) {
		int headId = table / 10;
		int toSayMode = table % 10;

		int i = toSay.indexOf("：");
		String title = toSay.substring(0, i);
		String sayContent = toSay.substring(i + 1);
		setDialogInfo(GameRule.getInstance().getHeadSptInx(headId), title, sayContent, toSayMode, maxWord);
		Function.initAlphaArray(0x362B65, 64);
	}

	/**
	 * Any non-null box counts as still showing; only finishHandle sets it back to null.
	 */
	public boolean isFinishShowInfo() {
		if (_messageBox == null) {
			return true;
		}
		return false;
	}

	public final boolean idShowDialogInfo() {
		return (_messageBox.getStyle() == 0);
	}

	public void question(String good, String bad, String detail) {
		String content[] = { good, bad, detail };
		_messageBox = MessageBox.getInstance(this);
		_messageBox.initQuestionStyle(content);
	}

	public int getResult() {
		return _result;
	}

	public final void setResult(int result) {
		_result = result;
	}

	/**
	 * Places each existing member except the leader at the leader's pixel position.
	 */
	public void creatAllRole() {
		int x = _mainActor.getPosX();
		int y = _mainActor.getPosY();
		RoleTeamData data = RoleTeamData.getInstance();
		int pi = data.getLeaderInx();

		boolean sels[] = data.getExistFlag();
		int len = sels.length;
		for (int i = 0; i < len; i++) {
			if (!sels[i]) {
				continue;
			}
			if (i == pi) {
				continue;
			}

			fetchActorFromPool(data.getMemberAnimationInx(i), -1).init(x, y, 0);
		}
	}

	/**
	 * Members are looked up under their animation index plus 1000; the leader is skipped.
	 */
	public void disposeAllRole() {
		RoleTeamData data = RoleTeamData.getInstance();
		int pi = data.getLeaderInx();

		boolean sels[] = data.getExistFlag();
		int len = sels.length;
		for (int i = 0; i < len; i++) {
			if (!sels[i]) {
				continue;
			}
			if (i == pi) {
				continue;
			}

			Actor actor = getActiveActor(data.getMemberAnimationInx(i) + 1000);
			if (actor != null) {
				actor.disActive();
			}
		}
	}

	/**
	 * Sends each existing member except the leader walking to the leader's cell.
	 */
	public void teamIn() {
		int x = _mainActor.getCol();
		int y = _mainActor.getRow();
		RoleTeamData data = RoleTeamData.getInstance();
		int pi = data.getLeaderInx();

		boolean sels[] = data.getExistFlag();
		int len = sels.length;
		for (int i = 0; i < len; i++) {
			if (!sels[i]) {
				continue;
			}
			if (i == pi) {
				continue;
			}

			Actor actor = getActiveActor( data.getMemberAnimationInx(i));
			actor.walkTo(x, y);
		}
	}

	/**
	 * Unlike teamIn, this check also includes the leader.
	 */
	public boolean isAllRoleFinishWalk() {
		RoleTeamData data = RoleTeamData.getInstance();

		boolean sels[] = data.getExistFlag();
		int len = sels.length;
		for (int i = 0; i < len; i++) {
			if (!sels[i]) {
				continue;
			}
			Actor actor = getActiveActor( data.getMemberAnimationInx(i));
			if (!actor.isFinishWalk()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The box is cleared before routing so isOperatable turns true again. State 3 goes to shop
	 * handling, 7 returns to _preState and 15 opens the game-over interface.
	 */
	public void finishHandle(int option) {
		setResult(option);
		_messageBox = null;
		switch (_state) {
		case 3:
			shopHandle();
			break;

		case 7:
			_state = _preState;
			break;

		case 15:
			_mainLogic.changeToInterface(GameInterface.GAME_OVER);
			break;

		}
	}

	public void changeToShop(int kind) {
		_kind = kind;
		_state = 2;
	}

	/**
	 * Turns state 2 into 3 and opens a three-option buy box.
	 */
	private final void updateForInitShop() {
		_state = 3;
		_messageBox = MessageBox.getInstance(this);
		String con[] = { GameParameter.C_SCENE_INFO[1], GameParameter.C_SCENE_INFO[2], GameParameter.C_SCENE_INFO[3] };
		_messageBox.initBuyStyle(con, 1);
	}

	/**
	 * Option 0 or 1 sets state 2 and opens the shop with that option; any other option goes back
	 * to walking state 0.
	 */
	private final void shopHandle() {
		int result = getResult();
		switch (result) {
		case 0:
		case 1:
			_state = 2;
			GameMainLogic.getInstance().changeToShop(_kind, result);
			break;

		default:
			_state = 0;
			break;
		}
	}

	/**
	 * Width is text width plus a 12-pixel margin on each side plus 1, so 60-pixel text gives 85.
	 * Height is one word height plus two frame thicknesses.
	 */
	private final void formatSceneInfo(String info) {
		int x = 0;
		int y = 0;
		int dialW = 12;

		_sceneName = info;
		_sceneInfoFrameX = x;
		_sceneInfoFrameY = y;
		_sceneNameX = _sceneInfoFrameX + dialW;
		_sceneNameY = _sceneInfoFrameY + Function.getFrameThickness() + 1;
		_sceneInfoFrameH = Function.C_WORD_H + (Function.getFrameThickness() << 1);
		_sceneInfoFrameW = GameMainLogic.getGraphics().getFont().stringWidth(info) + (dialW << 1) + 1;
	}

	/**
	 * A negative id draws no name; otherwise the name is centered at the top edge.
	 */
	private final void paintSceneInfo(Graphics g) {
		if (_id < 0) {
			return;
		}

		String name = _mainLogic.sceneName(_id);

		Function.draw3DString(g, name, 320 >> 1, 0, Graphics.HCENTER | Graphics.TOP, 0x00000000, 0x00ffffff);
	}

	public void changeToStartShow() {
		_state = 8;
		_showFrameH = 0;
	}

	/**
	 * The band is centered: with height 120, y = (240-120)/2 = 60. Each border color adds one line
	 * outward above and below the band.
	 */
	public void paintShowFrame(Graphics g) {
		if (_showFrameH == 0) {
			return;
		}

		int colors[] = Function.C_COLOR_SCENE_MENU_FRAME;
		int y = (240 - _showFrameH) >> 1;

		g.setClip(0, 0, 320, 240);
		g.setColor(C_REST_SHOW_BK_COLOR);
		g.fillRect(0, y, 320, _showFrameH);

		for (int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			g.drawLine(0, y - i, 320, y - i);
			g.drawLine(0, y + _showFrameH + i, 320, y + _showFrameH + i);
		}
	}

	/**
	 * The band grows by 15 a frame, so it reaches 120 after 8 frames and switches to scrolling.
	 */
	public void paintStartShow(Graphics g) {
		paintCommon(g);
		_showFrameH += C_SHOW_OPEN_SPEED;
		if (_showFrameH >= C_SHOW_FRAME_H) {
			_showFrameH = C_SHOW_FRAME_H;
			changeToShowing();
		}
		paintShowFrame(g);
	}

	/**
	 * Words per line leave one word width spare, x centers the block, the line count rounds the
	 * text length up, and the text starts at the band's lower edge, which is 180 for a 120-pixel
	 * band.
	 */
	public void changeToShowing() {
		_state = 9;
		_showWordNumInLine = (320) / Function.C_WORD_W - 1;
		_showInfoX = (320 - _showWordNumInLine * Function.C_WORD_W) >> 1;
		_showInfoLineNum = C_SHOW_INFO.length() / _showWordNumInLine;
		if (C_SHOW_INFO.length() % _showWordNumInLine != 0) {
			_showInfoLineNum += 1;
		}
		_showInfoY = 240 - ((240 - _showFrameH) >> 1);
	}

	/**
	 * Text rises 2 pixels a frame until its top is the full text height above the band's top edge,
	 * then state 10. The clip hides text outside the band, without its 1-pixel edges.
	 */
	private final void paintShowing(Graphics g) {
		paintCommon(g);

		int b = 240;
		int h = _showFrameH;
		int fy = (b - h) >> 1;
		int my = fy - _showInfoLineNum * Function.C_WORD_H;

		_showInfoY -= C_SHOW_INFO_SPEED;
		if (_showInfoY <= my) {
			changeToShowEnd();
		}

		paintShowFrame(g);
		g.setClip(0, fy + 1, 320, h - 2);
		Function.drawWordLinesNoSetClip(g, _showInfoX, _showInfoY, Function.C_WORD_W, Function.C_WORD_H, C_SHOW_INFO, 0, _showWordNumInLine, _showInfoLineNum, 0x00fdfdfd);
	}


	private final void changeToShowEnd() {
		_state = 10;

		_mainLogic.resetCurKey();
	}

	/**
	 * Waits for the fire key, then starts closing in state 11.
	 */
	private final void paintShowEnd(Graphics g) {
		paintCommon(g);

		paintShowFrame(g);
		g.setClip(0, 0, 320, 240);
		g.setColor(0x00fdfdfd);
		int y = (240 - Function.C_WORD_H) >> 1;
		Function.drawString(g, GameParameter.C_SCENE_INFO[5], 320 >> 1, y, Graphics.HCENTER | Graphics.TOP);
		if (_mainLogic.isPressFireKey()) {
			_state = 11;
			_mainLogic.resetCurKey();
		}
	}

	/**
	 * The band shrinks 15 pixels a frame; at 0 the game returns to the menu interface.
	 */
	private final void paintShowClose(Graphics g) {
		paintCommon(g);

		_showFrameH -= C_SHOW_OPEN_SPEED;
		if (_showFrameH <= 0) {
			_showFrameH = 0;
			_mainLogic.changeToInterface(GameInterface.GAME_MENU);
		}
		paintShowFrame(g);
	}

	/**
	 * Rest starts with the black rectangle fully off screen on the left.
	 */
	public void startupRest() {
		_state = 12;
		_restShowProcess = -320;
	}

	private final void paintRest(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0x000000);
		g.fillRect(_restShowProcess, 0, 320, 240);
	}

	/**
	 * At 10 pixels a frame it covers the screen after 32 frames; then the rest message starts.
	 */
	private final void paintForRestStart(Graphics g) {
		paintCommon(g);
		_restShowProcess += C_REST_SHOW_SPEED;
		if (_restShowProcess >= 0) {
			_restShowProcess = 0;
			changeToShowInfo();
		}
		paintRest(g);
	}

	/**
	 * restHandle runs once here, when the screen is fully black.
	 */
	private final void changeToShowInfo() {
		_state = 13;
		_timer = C_REST_INFO_SHOW_TIME;
		restHandle();
	}

	/**
	 * Shows the message for C_REST_INFO_SHOW_TIME frames, then slides out.
	 */
	private final void paintForRestShowInfo(Graphics g) {
		paintCommon(g);
		paintRest(g);
		Function.draw3DString(g, GameParameter.C_SCENE_INFO[6], 160, 240 >> 1, Graphics.HCENTER | Graphics.TOP, C_REST_SHOW_INFO_FRAME_COLOR, C_REST_SHOW_INFO_FILL_COLOR);
		_timer--;
		if (_timer <= 0) {
			_state = 14;
		}
	}

	/**
	 * Slides off to the right over 32 frames, then returns to walking state 0.
	 */
	private final void paintForRestShowEnd(Graphics g) {
		paintCommon(g);
		_restShowProcess += C_REST_SHOW_SPEED;
		if (_restShowProcess >= 320) {
			_restShowProcess = 320;
			_state = 0;
		}
		paintRest(g);
	}

	private final void restHandle() {
		GameRoleData gd[] = RoleTeamData.getInstance().getRoleData();
		int leng = gd.length;
		for (int i = 0; i < leng; i++) {
			gd[i].rest();
		}
	}

	/**
	 * For type 1 any value except 1 clears the flag. Types 2, 3, 6 and 8 set on 1, clear on 2 and
	 * ignore other values. Type 4 locks the camera at its current pixel position.
	 */
	public void setSceneEffect(int type, int value) {
		switch (type) {
		case 1:
			if (value == 1) {
				openBlackScreen = true;
			} else {
				openBlackScreen = false;
			}
			break;

		case 2:
			if (value == 1) {
				openFlashScreen = true;
			} else {
				if (value == 2) {
					openFlashScreen = false;
				}
			}

			break;

		case 3:
			if (value == 1) {
				openHalf = true;
				Function.initAlphaArray(0x362B65, 70);
			} else {
				if (value == 2) {
					openHalf = false;
				}
			}
			break;


		case 4:
			lockCamera(_camx >> 10, _camy >> 10);
			break;

		case 5:
			unlockCamera();
			break;

		case 6:
			if (value == 1) {
				openAlphaScreen = true;
				Function.initAlphaArray(0x362B65, 70);
			} else {
				if (value == 2) {
					openAlphaScreen = false;
				}
			}
			break;

		case 7:
			changeToAutoShow(value);
			break;

		case 8:
			if (value == 1) {
				_isOpenPic = true;
			} else {
				if (value == 2) {
					_isOpenPic = false;
				}
			}
			break;

		case 9:
			Function.changeSoundState(value, -1);
			break;

		default:
			break;
		}
	}

	/**
	 * Only SCENE_EFFECT_WANJIAN has setup. v1 and v2 are cells, multiplied by 16 to get pixels.
	 */
	public void initSceneEffect(int index, int v1, int v2) {
		effectOpen = true;
		effectKind = index;
		switch (effectKind) {
		case SCENE_EFFECT_WANJIAN:
			initWanJianForScene(100, v1, v2);
			break;
		}
	}

	/**
	 * A _stopGhost count above 1 counts down one per frame. On reaching 1 it becomes -1 and the
	 * message is shown once; values 0 or below are left alone.
	 */
	public void updateSceneEffect() {
		if (RoleTeamData.getInstance()._stopGhost > 1) {
			RoleTeamData.getInstance()._stopGhost--;
		} else if (RoleTeamData.getInstance()._stopGhost == 1) {
			RoleTeamData.getInstance()._stopGhost = -1;

			setInfo(GameParameter.JIESHUQUMOXIANG);
		}

		// effectKind starts at 0, so this runs every frame but returns unless effectOpen is set.
		switch (effectKind) {
		case SCENE_EFFECT_WANJIAN:
			updateWanJianForScene();
			break;
		}
	}

	public void drawSceneEffect(Graphics g) {
		switch (effectKind) {
		case SCENE_EFFECT_WANJIAN:
			drawWanJianForScene(g);
			break;
		}
	}

	/**
	 * Each row starts up to 20 pixels right of and 60 below the cell point, with the speed split
	 * through Function.cos and Function.sin at 150. Every 20th row (0, 20, 40...) uses speed 50
	 * and action 3; the others use 120 and action 11. Rows start invalid so the update can release
	 * them gradually.
	 */
	private void initWanJianForScene(int n, int cx, int cy) {
		Function.initAlphaArray(0x000000, 75);
		openAlphaScreen = true;
		effectNumber = n;
		for (int i = 0; i < effectNumber; i++) {
			_sceneEffect[i][SCENE_EFFECT_VALID] = 0;
			_sceneEffect[i][SCENE_EFFECT_TIME] = 10;
			_sceneEffect[i][SCENE_EFFECT_X] = ((cx << 4) + Function.Random(20, false)) << 10;
			_sceneEffect[i][SCENE_EFFECT_Y] = ((cy << 4) + Function.Random(60, false)) << 10;

			_sceneEffect[i][SCENE_EFFECT_VX] = (((i % 20) == 0 ? 50 : 120) << 10) * Function.cos(150) / 1024;
			_sceneEffect[i][SCENE_EFFECT_VY] = -(((i % 20) == 0 ? 50 : 120) << 10) * Function.sin(150) / 1024;
			_sceneEffect[i][SCENE_EFFECT_ANIMATION] = 107;
			_sceneEffect[i][SCENE_EFFECT_ACTION] = ((i % 20) == 0 ? 3 : 11);
		}
		effectNumberCount = 0;
	}

	/**
	 * A released row turns valid on its first visit, moves for 10 frames while TIME counts from 10
	 * to 0, and turns invalid when TIME drops to -1; after that it stays off. With 100 rows
	 * released 5 a frame, the last rows start on frame 20. The effect and its dimming end when no
	 * row is valid.
	 */
	private void updateWanJianForScene() {
		if (!effectOpen) {
			return;
		}

		effectNumberCount += 5;

		if (effectNumberCount > effectNumber) {
			effectNumberCount = effectNumber;
		}

		for (int i = 0; i < effectNumberCount; i++) {
			if (_sceneEffect[i][SCENE_EFFECT_VALID] > 0) {
				if (_sceneEffect[i][SCENE_EFFECT_TIME]-- > 0) {
					_sceneEffect[i][SCENE_EFFECT_X] += _sceneEffect[i][SCENE_EFFECT_VX];
					_sceneEffect[i][SCENE_EFFECT_Y] += _sceneEffect[i][SCENE_EFFECT_VY];
				} else {
					_sceneEffect[i][SCENE_EFFECT_VALID] = 0;
				}
			} else {
				if (_sceneEffect[i][SCENE_EFFECT_TIME] > 0) {
					_sceneEffect[i][SCENE_EFFECT_VALID] = 1;
				}
			}
		}

		int i = 0;
		for (; i < effectNumber; i++) {
			if (_sceneEffect[i][SCENE_EFFECT_VALID] != 0) {
				break;
			}
		}

		if (i >= effectNumber) {
			effectOpen = false;
			openAlphaScreen = false;
		}
	}

	/**
	 * Only valid rows are drawn, at their positions shifted right by 10.
	 */
	private void drawWanJianForScene(Graphics g) {
		if (!effectOpen) {
			return;
		}

		for (int i = 0; i < effectNumber; i++) {
			if (_sceneEffect[i][SCENE_EFFECT_VALID] == 1) {
				Animation.getAnimation(_sceneEffect[i][SCENE_EFFECT_ANIMATION]).draw(g, _sceneEffect[i][SCENE_EFFECT_X] >> 10, _sceneEffect[i][SCENE_EFFECT_Y] >> 10, _sceneEffect[i][SCENE_EFFECT_ACTION], 0, 0);
			}
		}
	}

	public void resetRole() {
		RoleTeamData data = RoleTeamData.getInstance();

		for (int i = 0; i < data.getRoleNumber(); i++) {
			data.getRoleData(i).resetHp();
			data.getRoleData(i).resetMp();
		}
	}

	/**
	 * Stripes 20 pixels apart grow 1 pixel a frame. At half-height 10 they meet and cover the
	 * screen, and the black overlay is switched on.
	 */
	private void effectInit() {
		_state = 18;
		effectProcess = 0;
		effectDistance = 20;
		effectFinishH = effectDistance >> 1;
	}

	private void effectUpdate() {
		effectProcess++;
		if (effectProcess >= effectFinishH) {
			effectProcess = effectFinishH;
			_state = 0;
			openBlackScreen = true;
		}
	}

	/**
	 * Stripes are centered at 10, 30 and so on up to 250, each 2*effectProcess tall.
	 */
	private void effectPaint(Graphics g) {
		int k = effectFinishH;
		while (k <= 240 + effectFinishH) {
			g.setClip(0, 0, 320, 240);
			g.setColor(0);
			g.fillRect(0, (k - effectProcess), 320, effectProcess << 1);
			k += effectDistance;
		}
	}

	/**
	 * True once the scenario executor has reached its last parsed entry or gone past it.
	 */
	public boolean battleScriptCondition() {
		ScriptDriver exec = ScriptDriver.getInstance();
		
		if (exec.getScenarioExec().getCurExecInx() >= exec.getScenarioExec()._scriptParser.length - 1) {
			return true;
		}
		
		return false;
		
	}

	public UnitData getCurUnitData() {
		return _unit;
	}

	public static WorldScene getWorldInstance() {
		return _worldScene;
	}

	/**
	 * Bars are centered at 16, 48 and so on up to 336, each 2*process wide; at 16 the 32-pixel
	 * bars meet and cover all 320 pixels.
	 */
	private final void paintShutterVertical(Graphics g) {
		int y = 0;
		int h = 240;
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		for (int i = C_SHUTTER_VERTICAL_FINISH_W; i <= 320 + C_SHUTTER_VERTICAL_FINISH_W; i += C_SHUTTER_VERTICAL_DISTANCE) {
			g.fillRect(i - _shutterVerticalProcess, y, _shutterVerticalProcess << 1, h);
		}
	}

	private final void initForShutterVertical() {
		_shutterVerticalProcess = 0;
	}

	/**
	 * One pixel a frame; when the count passes 16 it is clamped back to 16 and the close is
	 * flagged.
	 */
	private final void paintForCloseShutterVertical(Graphics g) {
		_shutterVerticalProcess += C_SHUTTER_VERTICAL_SPEED;

		if (_shutterVerticalProcess > C_SHUTTER_VERTICAL_FINISH_W) {
			_shutterVerticalProcess = C_SHUTTER_VERTICAL_FINISH_W;
			_isFinishClose = true;
		}
		paintShutterVertical(g);
	}

	/**
	 * Opens the bars 1 pixel a frame; below 0 it returns to walking state 0.
	 */
	private final void paintForOpenShutterVertical(Graphics g) {
		_shutterVerticalProcess -= C_SHUTTER_VERTICAL_SPEED;

		if (_shutterVerticalProcess < 0) {
			_shutterVerticalProcess = 0;
			_state = 0;
		}

		paintShutterVertical(g);
	}

	/**
	 * The flag and the bar width are reset so a second close runs again from the start.
	 */
	public final void changeToShowClose() {
		_state = 22;

		_isFinishClose = false;
		initForShutterVertical();
	}

	private final boolean isFinishClose() {
		return _isFinishClose;
	}

	private final void paintForClose(Graphics g) {
		paintForCloseShutterVertical(g);
	}

	private final void paintForOpen(Graphics g) {
		paintCommon(g);
		paintForOpenShutterVertical(g);
	}

	private final void changeToOpen() {
		_state = 23;
	}
}
