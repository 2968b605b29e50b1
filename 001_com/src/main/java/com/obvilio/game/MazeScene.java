/*
 * Builds a maze from several scene pieces laid out on the grid MazeBk.BK_INDEX, where each cell
 * holds a scene id, and runs it through the piece the player entered. produceMazeScene loads one
 * piece over two calls and registers it with GameRule. The entry piece owns the main actor,
 * camera, executor and active-actor list, while the other pieces lend their captors, units and
 * actor pools. On each update the camera moves, and when it crosses into a new grid cell,
 * updateSector spawns actors from the nearby pieces and updateInsts drops those outside the 3x3
 * neighbourhood. Camera values are fixed point with 10 fraction bits.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.engine.MazeBk;
import com.obvilio.engine.TiledBackground;
import com.obvilio.gameUtil.MessageBoxHandler;
import com.obvilio.util.Function;
import com.obvilio.util.StreamReader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MazeScene extends Scene implements MessageBoxHandler {
	/**
	 * Scene states read by paint and update; paint draws nothing for a state it does not list, and
	 * update runs game logic only in PLAYING and PASSLEVEL.
	 */
	private static final int SCENE_STATE_PLAYING = 0;

	private static final int SCENE_STATE_PASSLEVEL = 1;

	private static final int SCENE_STATE_INIT_SHOP = 2;

	private static final int SCENE_STATE_CONFIRM_SHOP = 3;

	private static final int SCENE_STATE_MENU = 4;

	private static final int SCENE_STATE_HELP = 5;

	private static final int SCENE_STATE_ABOUT = 6;

	private static final int SCENE_STATE_SAVE_SUCCESS = 7;

	private static final int SCENE_STATE_FINISH_SHOW_START = 8;

	private static final int SCENE_STATE_FINISH_SHOWING = 9;

	private static final int SCENE_STATE_FINISH_SHOW_END = 10;

	private static final int SCENE_STATE_FINISH_SHOW_CLODE = 11;

	private static final int SCENE_STATE_REST_START = 12;

	private static final int SCENE_STATE_REST_SHOW_INFO = 13;

	private static final int SCENE_STATE_REST_SHOW_END = 14;

	private static final int SCENE_STATE_TIME_END = 15;

	public static final int SCENE_STATE_GAME_EFFECT = 18;

	public static final int SCENE_STATE_LEARN = 19;

	/**
	 * Instance ids, as strings, of maze actors spawned so far, shared by all pieces;
	 * fetchActorFromPool refuses an id already here, disActiveInst removes one, and dispose clears
	 * them all.
	 */
	static Vector _instId = new Vector();

	/**
	 * Piece under construction, kept static so the second call of produceMazeScene can finish what
	 * the first call started.
	 */
	public static MazeScene _ms;

	/**
	 * Every piece answers with the entry piece's main actor, so code running in any piece sees the
	 * same player.
	 */
	public RoleActor getMainActor() {
		MazeScene gs = GameRule.getMazeScene(GameMainLogic._enterSceneId);
		return gs._mainActor;
	}

	public void paint(Graphics g) {
		switch ((_state)) {
		case SCENE_STATE_INIT_SHOP:
		case SCENE_STATE_SAVE_SUCCESS:
		case SCENE_STATE_TIME_END:
		case SCENE_STATE_PASSLEVEL:
		case SCENE_STATE_PLAYING:
		case SCENE_STATE_CONFIRM_SHOP:
			paintCommon(g);
			break;
		case SCENE_STATE_ABOUT:
			gameAbout(g);
			break;

		case SCENE_STATE_HELP:
			gameHelp(g);
			break;
		case SCENE_STATE_MENU:
			paintCommon(g);
			paintMenu(g);
			break;
		default:
			break;
		}
	}

	public final void update() {
		switch (_state) {
		case SCENE_STATE_PLAYING:
		case SCENE_STATE_PASSLEVEL:
			updateActors();
			updateCaptors();
			updateScript();
			updateZone();
			break;
		}
		// Keys are handled in every state, so menus and dialogs still respond while actors are
		// frozen.
		keyRespond();
	}

	public void paintCommon(Graphics g) {
		// The camera offset is set before the map and actors are drawn; UI, scene name and message
		// box come last so they sit on top, and the message box is hidden while the info panel is
		// open.
		updateCameraOffset();
		paintMap(g);
		paintActor(g);
		paintUI(g);
		paintSceneInfo(g);
		if (_mainLogic._state != GameMainLogic.STATE_GAME_INFO_PANEL)
			paintInfo(g);
	}

	private final void paintInfo(Graphics g) {
		if (_messageBox != null) {
			_messageBox.draw(g);
		}
	}

	private final void paintUI(Graphics g) {
		RoleActor main = getMainActor();
		// Soft key labels appear only while the main actor's _enableAI is set and the executor
		// reports its dialog finished; the world scene labels both corners, other scenes use the
		// shared soft key drawing.
		if (main._enableAI && _executor.isFinishDialog()) {
			if (_mainLogic._state == GameMainLogic.STATE_WORLD_SCENE) {
				Function.draw3DString(g, GameParameter.CAIDAN, 2, 238,
						Graphics.BOTTOM | Graphics.LEFT, 273, 0xFCFCEC);
				Function.draw3DString(g, GameParameter.RENWU, 318, 238,
						Graphics.BOTTOM | Graphics.RIGHT, 273, 0xFCFCEC);
			} else {
				Function.drawSoftItem(g, 2);
			}
		}
	}

	/**
	 * Maps a maze pixel position to the piece covering it: the column is x over one piece's width,
	 * the row is y over its height, and BK_INDEX[row][col] gives the scene id. With 320x240
	 * pieces, (700, 250) gives column 2, row 1. Returns null past the last column or row; negative
	 * positions are not checked.
	 */
	public MazeScene getCurScene(int xCenter, int yCenter) {
		int xIndex = (xCenter / _bk.getMapWidth());
		if (xIndex > MazeBk.BK_INDEX[0].length - 1
				|| yCenter / _bk.getMapHeight() > MazeBk.BK_INDEX.length - 1)
			return null;
		// xIndex is reused, first for the row and then for the scene id looked up with it.
		xIndex = (yCenter / _bk.getMapHeight());
		xIndex = MazeBk.BK_INDEX[xIndex][xCenter / _bk.getMapWidth()];
		return GameRule.getMazeScene(xIndex);
	}

	public void produceMazeInstance(GameMainLogic mainLogic, int sceneId) {
		// Pieces with ids 39 to 51 and 75 to 77 get a MazeBk background, every other id a
		// TiledBackground; both take a 320x240 view.
		if (sceneId < 52 && sceneId > 38)
			_bk = (new MazeBk(320, 240));
		else if (sceneId >= 75 && sceneId <= 77)
			_bk = (new MazeBk(320, 240));
		else
			_bk = (new TiledBackground(320, 240));
		_mainLogic = mainLogic;
	}

	public void produceSector() throws IOException {
		int actorNum;
		int temp;
		// Blocks are read in file order: type table, captor ids per sector, global actor ids,
		// actor ids per sector; each read advances the shared stream _is, so this order must match
		// the data file.
		_types = _is.read();
		for (int a = 0; a < _types; a++) {
			_typesLoad[a][0] = StreamReader.readByte(_is);
			// Picture ids are stored as bytes; adding 256 to a negative one makes it unsigned, so
			// byte -3 becomes 253.
			if (_typesLoad[a][0] < 0) {
				_typesLoad[a][0] += 256;
			}

			// The type's second value is the sum of the next two bytes, except that picture 99 is
			// forced to 20.
			temp = StreamReader.readByte(_is);
			_typesLoad[a][1] = temp + StreamReader.readByte(_is);
			if (_typesLoad[a][0] == 99)
				_typesLoad[a][1] = 20;
		}
		// Sectors per piece are rows times columns; a 320x240 map with 160x120 sectors holds 2 * 2
		// = 4.
		_sectorNum = (_bk.getMapHeight() / _sectorHeight)
				* (_bk.getMapWidth() / _sectorWidth);

		_sectorCaptorId = new int[_sectorNum][];
		for (int i = 0; i < _sectorNum; i++) {
			actorNum = StreamReader.readByte(_is);
			// A sector with no captors keeps a null entry, which updateCaptors tests for.
			if (actorNum > 0) {
				_sectorCaptorId[i] = new int[actorNum];
				for (int j = 0; j < actorNum; j++) {
					_sectorCaptorId[i][j] = StreamReader.readInt(_is);
				}
			}
		}
		// Only the entry piece keeps global actor ids; any other piece reads just the count byte
		// and moves on.
		if (_id == GameMainLogic.getEnterSceneId()) {
			_globalActorNum = StreamReader.readByte(_is);
			_globalActorId = new int[_globalActorNum];
			for (int i = 0; i < _globalActorNum; i++) {
				_globalActorId[i] = StreamReader.readInt(_is);
			}
		} else {
			StreamReader.readByte(_is);
		}

		_sectorActorId = new int[_sectorNum][];
		for (int i = 0; i < _sectorNum; i++) {
			// This count is read with read(), so it ranges 0 to 255, unlike the captor count read
			// through StreamReader.readByte.
			actorNum = _is.read();
			if (actorNum > 0) {
				_sectorActorId[i] = new int[actorNum];
				for (int j = 0; j < actorNum; j++) {
					_sectorActorId[i][j] = StreamReader.readInt(_is);
				}
			}
		}
	}

	public void paintSceneInfo(Graphics g) {
		// Piece 0 shows no name; others draw it centred at the top of the 320-pixel screen.
		if (_id == 0)
			return;
		int strW = 160;
		int strH = 0;
		String showstr = _mainLogic.sceneName(_id);
		Function.draw3DString(g, showstr, strW, strH, Graphics.HCENTER
				| Graphics.TOP, 0xFFFFFF, 255);
	}

	public void paintActor(Graphics g) {
		Actor[] actors = _executeInsts;
		int size = _executeNum;
		// Sorts the first _executeNum entries in place, which fixes the draw order.
		sort(actors, size);
		int mapX = _camx;
		int mapY = _camy;
		// Fixed point to pixels: 327680 >> 10 = 320.
		int cx = mapX >> 10;
		int cy = mapY >> 10;
		for (int i = 0; i < size; i++) {
			Actor ac = actors[i];
			// The clip is reset before each actor so a clip left by the previous actor's drawing
			// cannot cut off the next one.
			g.setClip(0, 0, 320, 240);
			ac.paintInfo(g);
			ac.draw(g, cx, cy, _cameraOffset);
		}
	}

	public void updateZone() {
		// The camera follows the focus first, so updateSector sees the new cell before the
		// background is placed.
		updateCamera(getFocusActor(), getWidth(), getHeight());
		updateSector();
		int x = _camx;
		int y = _camy;
		x >>= 10;
		y >>= 10;
		_bk.setPositionInMap(x, y);
		return;
	}

	public void updateCaptors() {
		// Only sector 0 of the piece under the camera's top-left corner is scanned; each of its
		// units is marked valid again before its captor is checked.
		MazeScene ms = getCurScene(_camx >> 10, _camy >> 10);
		int unitIds[] = ms._sectorCaptorId[0];
		if (unitIds == null) {
			return;
		}
		// A piece is never started: its captors collide with the entry scene's focus and run
		// their scripts through the entry scene's executor.
		ms._focus = _focus;
		ms._executor = _executor;
		int len = unitIds.length;
		for (int i = 0; i < len; i++) {
			int unitId = unitIds[i];
			UnitData unit = ms.getUnitData(unitId);
			unit.setValid();
			ms.checkCaptor(unitIds[i]);
		}
	}

	public void disActiveInst(int id) {
		// Marks the entry piece's list stale so the next updateInsts rebuilds it without this
		// actor; dropping the id from _instId lets the actor be spawned again later.
		MazeScene ms = GameRule.getMazeScene(GameMainLogic.getEnterSceneId());
		ms.setInstsInvalid();
		Actor a = (Actor) (_activeContainer.remove(String.valueOf(id)));
		_instId.removeElement(String.valueOf(id));
		if (a != null) {
			a._active = false;
		}
	}

	/**
	 * Hands out an actor from a picture's five-slot pool. An id already in _instId gives null, so
	 * a live actor is not spawned twice when sectors reload. A negative picId is taken from the
	 * unit whose index is the last digit of instId: instance 63 uses unit 3.
	 */
	public Actor fetchActorFromPool(int picId, int instId, int sector) {
		Actor actor = null;
		Actor[][] pool = _actorPool;
		UnitData unitData = null;
		if (_instId.contains(String.valueOf(instId))) {
			return null;
		}
		if (picId < 0) {
			unitData = getUnitData(instId % 10);
			if (unitData == null)
				return null;
			picId = unitData.getPicId();
		}
		int max = pool[picId].length;
		// Takes the first inactive pooled actor.
		for (int i = 0; i < max; i++) {
			actor = pool[picId][i];
			if (!actor._active) {
				break;
			}
		}
		// A non-negative id is a maze instance: its unit is marked invalid, the id is recorded,
		// and the actor joins the entry piece placed from its sector's origin. With 3 columns,
		// sector 5 is column 2, row 1, so the origin is (2 * _sectorWidth, 1 * _sectorHeight).
		if (instId >= 0) {
			unitData.setInvalid();
			_instId.addElement(String.valueOf(instId));
			actor.activate((GameRule.getMazeScene(GameMainLogic
					.getEnterSceneId())), instId);
			actor.init(unitData, (sector % MazeBk.BK_INDEX[0].length)
					* _sectorWidth, (sector / MazeBk.BK_INDEX[0].length)
					* _sectorHeight);
			addActorToActiveContainer(actor, instId);
			return actor;
		} else {
			// -1 asks for a dynamic actor owned by this piece, with a fresh id and reset data.
			if (instId == -1) {
				int gid = getDynamicID();
				actor.activate(this, gid);
				actor.resetData();
				addActorToActiveContainer(actor, gid);
				return actor;
			}
		}
		return null;
	}

	public void startUpCamera() {
		initCamera(_focus, getWidth(), getHeight());
		int x = _camx;
		int y = _camy;
		x >>= 10;
		y >>= 10;
		_bk.setPositionInMap(x, y);
		// With _curSector at -1 the next updateSector always reloads, and isValidActor accepts
		// every actor until then.
		_curSector = -1;
	}

	/**
	 * On entering a new grid cell under the camera's top-left corner, spawns actors for that cell
	 * and its right, lower and lower-right neighbours, then rebuilds the active list.
	 */
	public void updateSector() {
		int x = _camx;
		int y = _camy;
		x >>= 10;
		y >>= 10;
		MazeScene curScene = getCurScene(x, y);
		_bk.setPositionInMap(x, y);
		curScene._bk.setPositionInMap(x, y);
		int xIndex = (x / _bk.getMapWidth());
		int yIndex = (y / _bk.getMapHeight());
		int[] newSectors = new int[4];
		// Sector number is row * columns + column; with 4 columns, row 1, column 2 is 6.
		newSectors[0] = yIndex * MazeBk.BK_INDEX[0].length + xIndex;
		// Staying in the same cell spawns nothing and keeps the current list.
		if (newSectors[0] == _curSector)
			return;
		newSectors[3] = (yIndex + 1) * MazeBk.BK_INDEX[0].length + xIndex + 1;
		newSectors[2] = (yIndex + 1) * MazeBk.BK_INDEX[0].length + xIndex;
		newSectors[1] = yIndex * MazeBk.BK_INDEX[0].length + xIndex + 1;
		MazeScene[] scene = new MazeScene[4];
		// The current cell is loaded only when the main actor moves left or up, or the cell is the
		// entry or exit piece; the right and lower neighbours need movement that is not leftward
		// or upward, and none is taken past the last column or row.
		if (getMainActor()._vx < 0 || getMainActor()._vy < 0
				|| curScene.getID() == GameMainLogic.getEnterSceneId()
				|| curScene.getID() == GameMainLogic.getExitSceneId())
			scene[0] = curScene;
		if (xIndex < MazeBk.BK_INDEX[0].length - 1
				&& getMainActor()._vx >= 0)
			scene[1] = getCurScene(x + _bk.getMapWidth(), y);
		if (yIndex < MazeBk.BK_INDEX.length - 1
				&& getMainActor()._vy >= 0)
			scene[2] = getCurScene(x, y + _bk.getMapHeight());
		if (xIndex < MazeBk.BK_INDEX[0].length - 1
				&& yIndex < MazeBk.BK_INDEX.length - 1)
			scene[3] = getCurScene(x + _bk.getMapWidth(), y
					+ _bk.getMapHeight());
		int actorNum = 0;
		int index = 0;
		int j;
		int[][] actorid = new int[4][];
		for (j = 0; j < scene.length; j++) {
			if (scene[j] == null)
				continue;
			actorid[j] = scene[j]._sectorActorId[0];
			if (actorid[j] != null) {
				actorNum += actorid[j].length;
			}
		}
		int i = 0;
		// Walks the scene slots in order until every counted id is handed out, staging one slot's
		// ids in _newIds before fetching them.
		while (index < actorNum) {
			int size = 0;
			for (j = 0; actorid[i] != null && j < actorid[i].length; j++) {
				index++;
				// Each id becomes sector * 10 + actor id, the form fetchActorFromPool and
				// isValidActor decode: actor 3 in sector 6 becomes 63.
				_newIds[size++] = newSectors[i] * 10 + actorid[i][j];
			}
			for (j = 0; j < size; j++) {
				scene[i].fetchActorFromPool(-1, _newIds[j], newSectors[i]);
			}
			i++;
		}
		setInstsInvalid();
		// _curSector is updated before updateInsts so the neighbourhood test uses the new cell.
		_curSector = newSectors[0];
		updateInsts();
	}

	/**
	 * Rebuilds _executeInsts from the active container only when marked stale. Actors outside the
	 * neighbourhood are deactivated through their own piece; those inside that report valid are
	 * kept, and _executeNum counts them.
	 */
	public void updateInsts() {
		if (_isValidInsts)
			return;
		_isValidInsts = true;
		Actor[] vec = _executeInsts;
		int i = 0;
		Actor a = null;
		for (Enumeration e = _activeContainer.elements(); e.hasMoreElements();) {
			a = (Actor) (e.nextElement());
			if (isValidActor(a._id)) {
				if (a.isValid()) {
					vec[i++] = a;
				}
			} else {
				a._scene.disActiveInst(a._id);
			}
		}
		_executeNum = i;
	}

	/**
	 * Each picture gets one pool of five actors, built once; a byte id is made unsigned first.
	 */
	public void createActorPool(int picId, int rate) {
		if (picId < 0)
			picId += 256;
		if (_actorPool[picId] != null) {
			return;
		}
		_actorPool[picId] = new Actor[5];
		for (int i = 0; i < 5; i++) {
			_actorPool[picId][i] = Actor.createActor(picId, Animation
					.getAnimation(picId));
		}
	}

	/**
	 * An instance id carries its sector as id / 10. Global ids, and any id while _curSector is -1,
	 * pass; otherwise the sector's row and column must each lie within one of the current
	 * sector's. With 4 columns and current sector 6 (row 1, column 2), id 93 (sector 9, row 2,
	 * column 1) passes and id 43 (sector 4, row 1, column 0) fails.
	 */
	public boolean isValidActor(int id) {
		if (Scene.isGloabalId(id))
			return true;
		if (_curSector == -1)
			return true;
		id = id / 10;
		int tempC1 = MazeBk.BK_INDEX[0].length;
		if (id / tempC1 <= _curSector / tempC1 + 1
				&& id / tempC1 >= _curSector / tempC1 - 1) {
			if (id % tempC1 <= _curSector % tempC1 + 1
					&& id % tempC1 >= _curSector % tempC1 - 1)
				return true;
			else
				return false;
		} else
			return false;
	}

	/**
	 * Clamps the camera to the whole maze, one piece's size times the columns or rows. With 3
	 * columns of 320 pixels, x stays between 0 and 960 - 320 = 640; a maze narrower than the
	 * screen pins it to 0.
	 */
	public void validityCheckCamera(int wMaps, int hMaps) {
		int mapWidth = wMaps * MazeBk.BK_INDEX[0].length;
		int mapHeight = hMaps * MazeBk.BK_INDEX.length;
		int cx = _camx >> 10;
		int cy = _camy >> 10;
		int w = 320;
		int h = 240;
		cx = Math.max(Math.min(cx, mapWidth - w), 0);
		cy = Math.max(Math.min(cy, mapHeight - h), 0);
		_camx = (cx << 10);
		_camy = (cy << 10);
	}

	public void produceMap(MazeScene ms) throws IOException {
		_sectorWidth = StreamReader.readShort(_is);
		_sectorHeight = StreamReader.readShort(_is);
		// The orientation byte goes through ms.checkMapFlip before the background loads with it.
		int mapAngle = StreamReader.readByte(_is);
		mapAngle = ms.checkMapFlip(_id, mapAngle);
		_bk.load(mapAngle);
	}

	/**
	 * Tears down every registered piece, not only this one: entry and exit ids are reset, the
	 * spawned-id registry is cleared, and each piece is disposed and removed from both GameRule
	 * tables.
	 */
	public void dispose() {
		MazeScene ms;
		Enumeration e = GameRule.getMs().elements();
		GameMainLogic._enterSceneId = -1;
		GameMainLogic._exitSceneId = -1;
		_instId.removeAllElements();
		while (e.hasMoreElements()) {
			ms = (MazeScene) e.nextElement();
			ms.disposeMaze();
			GameRule.removeMk(ms.getID());
			GameRule.removeMs(ms.getID());
		}
	}

	public void disposeMaze() {
		super.dispose();
	}

	public void springBattle(int bf[], int bkInfo, int fkInfo) {
		// Battles start from the entry piece, whichever piece triggered them.
		MazeScene gs = GameRule.getMazeScene(GameMainLogic.getEnterSceneId());
		gs.springMazeBattle(bf, bkInfo, fkInfo);
	}

	public void springMazeBattle(int bf[], int bkInfo, int fkInfo) {
		_battleInfoBK = bkInfo;
		_battleInfoFK = fkInfo;
		GameRule gr = GameRule.getInstance();
		gr.setEnemyBattleTeam(bf);
		changeToBattle(gr.canEscape(bf));
	}

	/**
	 * Loads one piece over two calls: the first opens the data file, reads the map and returns
	 * false; the second reads sectors, units and actors, registers the piece and its background
	 * with GameRule, and returns true. Callers repeat until true. An id already registered returns
	 * true at once; an exception is printed and gives false.
	 */
	public static boolean produceMazeScene(GameMainLogic _ml, int sceneId) {
		// Scenes 0 and 1 are replaced by _paraValue[1] when start parameters are on, not closed,
		// and that value is above 0.
		if ((sceneId == 1 || sceneId == 0)
				&& GameInterface._openPramInfo
				&& !GameInterface._closePartInfo
				&& GameInterface._paraValue[1] > 0) {
			sceneId = GameInterface._paraValue[1];
		}
		int fileClumpId;
		int indexId;

		try {
			switch (produceProcess) {
			case 0:
				if (GameRule.getMs().get(new Integer(sceneId)) != null) {
					return true;
				}

				_ms = new MazeScene();

				_ms.produceMazeInstance(_ml, sceneId);

				// Scene 43 is read from /res/scene4.bin, entry 3.
				fileClumpId = sceneId / 10;
				indexId = sceneId % 10;
				_ms._id = sceneId;
				_is = StreamReader.openDataFile("/res/scene" + fileClumpId
						+ ".bin", indexId);
				_ms.produceMap();
				produceProcess = 2;
				break;

			case 2:
				_ms.produceSector();
				_ms.produceUnit();
				produceProcess = 4;
				_ms.produceActor();
				_ms.produceNeedActor();
				_ms.produceInitParameter(sceneId);

				GameRule.getMs().put(new Integer(sceneId), _ms);
				GameRule.getMk().put(new Integer(sceneId), _ms._bk);
				produceProcess = 0;
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	public void finishHandle(int type) {
	}


}
