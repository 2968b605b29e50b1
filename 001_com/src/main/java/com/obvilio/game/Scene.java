/*
 * Runs one game map as a singleton scene: it is built step by step from a packed data file, and
 * then actors, camera, triggers and the pause menu are driven from it each frame. produceScene is
 * called repeatedly and moves through reading sector sizes and the map id, per-sector trigger and
 * actor id lists, unit data, and finally animations and actor pools. After that, startup and then
 * startUpCamera activate the global actors and the actors of the sector under the camera. Each
 * frame, updateZone moves the camera and swaps actors in and out as the camera crosses sectors,
 * and updateActors steps every valid active actor. Active actors live in a static Hashtable keyed
 * by the decimal string of their id, and the pooled Actor objects are reused, never reallocated,
 * while the scene lives.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.engine.TiledBackground;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.MessageBoxHandler;
import com.obvilio.other.GameInfo;
import com.obvilio.script.Executor;
import com.obvilio.script.SceneExecutor;
import com.obvilio.script.Script;
import com.obvilio.util.Function;
import com.obvilio.util.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Scene implements MessageBoxHandler {

  /**
   * Build steps for produceScene, taken in increasing order, one per call.
   */
  public static final int PRODUCE_SCENE_INSTANCE = 0;
  public static final int PRODUCE_SCENE_MAP = 1;
  public static final int PRODUCE_SCENE_SECTOR = 2;
  public static final int PRODUCE_SCENE_UNIT = 3;
  public static final int PRODUCE_SCENE_ACTOR = 4;
  public static final int PRODUCE_SCENE_INIT_PARAMETER = 5;
  public static final int PRODUCE_SCENE_INIT_END = 6;

  public static final int SCENE_STATE_PLAYING = 0;
  public static final int SCENE_STATE_PASSLEVEL = 1;
  public static final int SCENE_STATE_INIT_SHOP = 2;
  public static final int SCENE_STATE_CONFIRM_SHOP = 3;
  public static final int SCENE_STATE_MENU = 4;
  public static final int SCENE_STATE_HELP = 5;
  public static final int SCENE_STATE_ABOUT = 6;
  public static final int SCENE_STATE_SAVE_SUCCESS = 7;
  public static final int SCENE_STATE_FINISH_SHOW_START = 8;
  public static final int SCENE_STATE_FINISH_SHOWING = 9;
  public static final int SCENE_STATE_FINISH_SHOW_END = 10;
  public static final int SCENE_STATE_FINISH_SHOW_CLODE = 11;
  public static final int SCENE_STATE_REST_START = 12;
  public static final int SCENE_STATE_REST_SHOW_INFO = 13;
  public static final int SCENE_STATE_REST_SHOW_END = 14;
  public static final int SCENE_STATE_TIME_END = 15;
  public static final int SCENE_STATE_GAME_EFFECT = 18;
  public static final int SCENE_STATE_LEARN = 19;
  public static final int SCENE_STATE_BUFFER = 21;
  public static final int SCENE_STATE_SHOW_CLOSE = 22;
  public static final int SCENE_STATE_SHOW_OPEN = 23;

  /**
   * Singleton set by produceScene and returned by getInstance; each new build replaces it.
   */
  public static Scene _scene = null;
  /**
   * Data stream shared across the build steps; produceUnit closes it, so every read must happen
   * before that step.
   */
  public static InputStream _is = null;
  public static int produceProcess = PRODUCE_SCENE_INSTANCE;

  public static final int C_MAX_SECTOR_ACTOR_NUM = 40;
  public static final int C_MAX_ACTOR_NUM = 60;
  public static final int MAX_HASH_CAPACITY = C_MAX_ACTOR_NUM;
  /**
   * Static and keyed by String.valueOf(id), so ids must be unique across static unit ids and
   * dynamic ids.
   */
  public static Hashtable _activeContainer = new Hashtable(MAX_HASH_CAPACITY);
  /**
   * Dynamic ids start just above this value: (1 << 28) - 1 is 268435455, so the first getDynamicID
   * call returns 268435456.
   */
  public static final int DYNAMIC_ORIGIN_ID = (1 << 28) - 1;
  public int _dynamicIdCounter = DYNAMIC_ORIGIN_ID;
  /**
   * Indexed by actor type (0 to 299); each slot holds a fixed array of reusable actors of that
   * type, or null if the type was never loaded.
   */
  public Actor[][] _actorPool = new Actor[300][];
  /**
   * One row per type read by produceSector: [0] is the unsigned type id and [1] is the pool size.
   */
  public int[][] _typesLoad = new int[300][2];
  public int _types = 0;
  public int _id = -1;
  public int _state;
  /**
   * Scratch buffer for ids entering a new sector, so a sector change can add at most 40 actors.
   */
  public int[] _newIds = new int[C_MAX_SECTOR_ACTOR_NUM];
  /**
   * Cache of valid active actors rebuilt by updateInsts; only the first _executeNum entries are
   * meaningful.
   */
  public Actor[] _executeInsts = new Actor[C_MAX_ACTOR_NUM];
  public int _executeNum;
  public int _sectorNum;
  public int _sectorWidth;
  public int _sectorHeight;
  public int _curSector;
  /**
   * Per-sector trigger unit ids; a slot stays null when its sector has none.
   */
  public int[][] _sectorCaptorId;
  /**
   * Per-sector actor ids; a slot stays null when its sector has none.
   */
  public int[][] _sectorActorId;
  public static int _globalActorNum;
  public static int[] _globalActorId;
  public GameMainLogic _mainLogic;
  public TiledBackground _bk;
  public Actor _focus;
  public RoleActor _mainActor;

  Executor _executor;
  //camera speed per frame, in fixed point
  public static final int C_CAMERA_VX = 10240;
  public static final int C_CAMERA_VY = 10240;
  public int _camx;
  public int _camy;
  /**
   * Camera size in 10-bit fixed point, the same 320x240 that validityCheckCamera clamps against.
   */
  public int _camw = 320 << 10;
  public int _camh = 240 << 10;
  /**
   * Horizontal draw offset for screen shake, alternated between plus and minus _shakeRange by
   * updateCameraOffset.
   */
  public int _cameraOffset;
  public int _camvx;
  public int _camvy;
  public int _lockCx;
  public int _lockCy;
  public boolean _isLock;
  /**
   * Shake frame counter; -1 means no shake, and zero or more means shaking.
   */
  public int _shakeTime;
  public int _shakeRange;
  MessageBox _messageBox;
  public boolean _isOpenPic;
  public Image imgcg;
  /**
   * Clip rectangle used while a full-screen picture is shown instead of the map.
   */
  int _cx, _cy, _cw, _ch;
  public UnitData _unit;
  public static final int C_CAPTOR_KIND = 0;
  public static final int C_CAPTOR_KIND_SCENARIO = 1;
  /**
   * False whenever the active set changes; updateInsts then rebuilds _executeInsts once.
   */
  public boolean _isValidInsts;
  //ids from this value on address an actor by its animation index
  public static final int C_COMPLEX_INDEX_START_ID = 1000;
  public UnitData[] _unitData;
  public int _battleInfoBK;
  public int _battleInfoFK;
  public int _preState;
  public int _menuInx;
  private static final int C_MENU_HEIGHT = Function.C_WORD_H + 6;
  private static final int C_MENU_RESUME = 0;
  private static final int C_MENU_SAVE = 1;
  private static final int C_MENU_SOUND = 2;
  private static final int C_MENU_HELP = 3;
  private static final int C_MENU_ABOUT = 4;
  private static final int C_MENU_EXIT = 5;

  /**
   * True only when the main actor has AI enabled and the executor reports its dialog finished.
   */
  public boolean isCanDrawShop() {
    if (getMainActor()._enableAI && _executor.isFinishDialog()) {
      return true;
    }
    return false;
  }

  /**
   * Must run before startUpCamera: it resets dynamic ids, replaces the executor, marks every
   * pooled actor inactive and every unit data valid again, so fetchActorFromPool can spawn them
   * afresh.
   */
  public void startup() {
    resetDynamicCounter();
    _executor = null;
    _executor = new SceneExecutor(GameMainLogic.getInstance().getGraphics(), this);
    for (int i = 0; i < _actorPool.length; i++) {
      for (int j = 0; _actorPool[i] != null && j < _actorPool[i].length; j++) {
        _actorPool[i][j]._active = false;
      }
    }
    setInstsInvalid();
    for (int j = 0, length = _unitData.length; j < length; j++) {
      _unitData[j].setValid();
    }
    //global actors are always present
    for (int i = 0; i < _globalActorNum; i++) {
      // An id of -1 for the index makes fetchActorFromPool find the pool through the unit's
      // picture id.
      fetchActorFromPool(-1, _globalActorId[i]);
      //restore the recorded state of the actor
      if (getGameLogic().checkInfoExist(_id, _globalActorId[i])) {
        Actor actor = getActiveActor(_globalActorId[i]);
        if (Actor.isNeedRecord(actor.getAniInx())) {
          actor.disActive();
        } else if (actor._curAction == 2
        || actor._curAction == 3
        || (actor._curAction & 0x7fffffff) == 2
        || (actor._curAction & 0x7fffffff) == 3) {
          actor.changeAction(4);
        } else if (actor._curAction == 5) {
          actor.disActive();
        } else if (actor._isFlip) {
          // -2147483647 is the sign bit plus action 1, chosen when the actor is flipped.
          actor.changeAction(-2147483647);
        } else {
          actor.changeAction(1);
        }
      }
    }
  }

  /**
   * Call after startup and once _focus is set. It places the camera on the focus actor, spawns the
   * actors of the sector under it, and records that sector so later updateSector calls compare
   * against it.
   */
  public void startUpCamera() {
    initCamera(_focus, getWidth(), getHeight());
    int x = _camx >> 10;
    int y = _camy >> 10;
    _bk.setPositionInMap(x, y);
    // Row-major sector index. For example, with 160x120 sectors on a 640-wide map there are 4
    // sectors per row, so pixel (350, 130) gives 1 * 4 + 2 = 6.
    int inx = y / _sectorHeight * (_bk.getMapWidth() / _sectorWidth) + x / _sectorWidth;
    for (int i = 0; _sectorActorId[inx] != null && i < _sectorActorId[inx].length; i++) {
      fetchActorFromPool(-1, _sectorActorId[inx][i]);
      if (getGameLogic().checkInfoExist(_id, _sectorActorId[inx][i])) {
        Actor actor = getActiveActor(_sectorActorId[inx][i]);
        if (actor._curAction == 2
        || actor._curAction == 3
        || (actor._curAction & 0x7fffffff) == 2
        || (actor._curAction & 0x7fffffff) == 3) {
          actor.changeAction(4);
        } else if (actor._isFlip) {
          actor.changeAction(-2147483647);
        } else {
          actor.changeAction(1);
        }
      }
    }
    _curSector = inx;
  }

  public void update() {
  }

  public void paint(Graphics g) {
  }

  /**
   * The picture comes from GameInterface._logoImages at num + 1; the rectangle is kept as the clip
   * used by paintMap.
   */
  public void initCg(int num, int x, int y, int w, int h) {
    imgcg = GameInterface._logoImages[num + 1];
    _cx = x;
    _cy = y;
    _cw = w;
    _ch = h;
    _isOpenPic = true;
  }

  public void closeCg() {
    _isOpenPic = false;
      imgcg = null;
  }

  /**
   * Clears to black, then draws either the open picture, centred and clipped to the initCg
   * rectangle, or the tiled background moved by the shake offset.
   */
  public void paintMap(Graphics g) {
    Function.fillScreen(g, 0, 0, 320,
        240, 0x000000);
    if(_isOpenPic){
        if(imgcg == null){
            // Falls back to picture slot 4 when closeCg has cleared the image but _isOpenPic is
            // set again without initCg.
            imgcg = GameInterface._logoImages[4];
        }
      Function.fillScreen(g, 0, 0, 320, 240, 0x000000);
      g.setClip(_cx, _cy, _cw, _ch);
      g.drawImage(imgcg, (320-imgcg.getWidth()) >> 1,
                  (240-imgcg.getHeight())>> 1, Graphics.TOP | Graphics.LEFT);
    }else{
      _bk.drawToGraphics(g, _cameraOffset);
    }
  }

  /**
   * Only triggers listed for the current sector are tested, so a trigger is checked only while the
   * camera is over its sector.
   */
  public void updateCaptors() {
    if (_sectorCaptorId[_curSector] == null) {
      return;
    }
    int[] captor = _sectorCaptorId[_curSector];
    for (int i = 0, length = captor.length; i < length; i++) {
      checkCaptor(captor[i]);
    }
  }

  /**
   * The camera must move first, because updateSector derives the sector from the new camera
   * position.
   */
  public void updateZone() {
    updateCamera(getFocusActor(), getWidth(), getHeight());
    updateSector();
  }

  //on sector change: drop actors only in the old sector, fetch actors only in the new one
  public void updateSector() {
    int x = _camx >> 10;
    int y = _camy >> 10;
    _bk.setPositionInMap(x, y);
    int inx = y / _sectorHeight * (_bk.getMapWidth() / _sectorWidth) + x / _sectorWidth;
    if (inx == _curSector) {
      return;
    }
    // A merge walk over both id lists, which relies on each list being sorted in ascending order.
    // An id only in the old list is disposed, an id only in the new list is queued, and a shared
    // id is left alone.
    int framePtr = 0, groundPtr = 0, ptr = 0;
    while ((_sectorActorId[_curSector] != null) && (_sectorActorId[inx] != null)
        && (framePtr < _sectorActorId[_curSector].length) && (groundPtr < _sectorActorId[inx].length)) {
      int frameId = _sectorActorId[_curSector][framePtr];
      int groundId = _sectorActorId[inx][groundPtr];
      if (frameId < groundId) {
          disposeActor(frameId);
        framePtr++;
        continue;
      }
      if (frameId > groundId) {
        _newIds[ptr++] = _sectorActorId[inx][groundPtr++];
        continue;
      }
      framePtr++;
      groundPtr++;
    }
    // Leftover old ids after the merge are all below none of the new ones, so they are disposed.
    while (_sectorActorId[_curSector] != null && framePtr < _sectorActorId[_curSector].length) {
      disposeActor(_sectorActorId[_curSector][framePtr++]);
    }
    while (_sectorActorId[inx] != null && groundPtr < _sectorActorId[inx].length) {
      // Leftover new ids are queued; zero entries are skipped in this tail only.
      if (_sectorActorId[inx][groundPtr] != 0) {
        _newIds[ptr++] = _sectorActorId[inx][groundPtr];
      }
      groundPtr++;
    }


    // New actors are fetched only after every old one is disposed, so pool slots freed by the old
    // sector can be reused.
    for (int i = 0; i < ptr; i++) {
      fetchActorFromPool(-1, _newIds[i]);
    }
    _curSector = inx;
  }

  //takes the first inactive actor of the pool; a negative inx is looked up from the unit data
  public Actor fetchActorFromPool(int inx, int id) {
    Actor[][] pool;
    Actor actor = null;
    UnitData unitDt = null;
    pool = _actorPool;
    if (inx < 0) {
      unitDt = this.getUnitData(id);
      if (unitDt == null) {
        return null;
      }
      inx = unitDt.getPicId();
    }
    // Finds the first inactive actor of the type. If all are active, i reaches length and the
    // method returns null.
    int length = pool[inx].length;
    int i;
    for (i = 0; i < length; i++) {
      actor = pool[inx][i];
      if (!actor._active) {
        break;
      }
    }
    if (i < length) {
      // A static id spawns only while its unit data is valid and then marks it invalid, so the
      // same unit cannot be active twice until disActiveInst revalidates it.
      if (id >= 0) {
        if (unitDt.isValid()) {
          unitDt.setInvalid();
          actor.activate(this, id);
          actor.init(unitDt);
          this.addActorToActiveContainer(actor, id);
          return actor;
        }
      } else if (id == -1) {
        int dynaId = getDynamicID();
        actor.activate(this, dynaId);
        actor.resetData();
        this.addActorToActiveContainer(actor, dynaId);
        return actor;
      }
    }
    return null;
  }

  public boolean checkActorCondition(int type) {
    switch (type) {
      case 109:
      case 119:
      case 120:
        return true;
      default:
        return false;
    }
  }

  public void delCaptor(int actorId) {
  }

  /**
   * Skips units already consumed (invalid) and fires the trigger when the focus actor overlaps the
   * unit's area.
   */
  public void checkCaptor(int unitDataId) {
    UnitData unitData = this.getUnitData(unitDataId);
    if (!unitData.isValid()) {
      return;
    }
    if (_focus.collide(unitData)) {
      triggerCaptor(unitData);
    }
  }

  public void triggerCaptor(UnitData ud) {
    // The first parameter selects the trigger kind; only the scenario kind does anything here.
    switch (ud.getParameter()[0]) {
      case C_CAPTOR_KIND_SCENARIO:
        triggerScenario(ud);
        break;
    }
  }

  public void triggerScenario(UnitData unitData) {
    Script[] sector = unitData.getScript();
    if (sector != null) {
      // Queues the unit's scripts on the shared script driver with this scene's executor and
      // remembers the unit as the current one.
      ScriptDriver.getInstance().addScript(sector, _executor);
      _unit = unitData;
    }
  }

  /**
   * While locked, updateCamera moves toward this fixed point instead of the focus actor.
   */
  public void lockCamera(int x, int y) {
    _lockCx = x;
    _lockCy = y;
    _isLock = true;
  }

  public void unlockCamera() {
    _isLock = false;
  }

  /**
   * Snaps straight to the actor's camera target without easing, then clamps it to the map.
   */
  public void initCamera(Actor actor, int w, int h) {
    _isLock = false;
    _camx = actor.getXDirLocation(_camw);
    _camy = actor.getYDirLocation(_camh);
    _camvy = 0;
    _camvx = 0;
    validityCheckCamera(w, h);
  }

  /**
   * Moves toward the target (the locked point or the actor) by at most C_CAMERA_VX per axis per
   * frame, and snaps once within that distance. For example, a target 25 pixels away (25600) moves
   * 10 pixels (10240) each frame for two frames, then snaps the last 5.
   */
  public void updateCamera(Actor actor, int w, int h) {
    int x, y;
    if (_isLock) {
      x = _lockCx;
      y = _lockCy;
    } else {
      x = actor.getXDirLocation(_camw);
      y = actor.getYDirLocation(_camh);
    }
    _camvy = 0;
    _camvx = 0;

    if (_camx < x) {
      if (x - _camx > C_CAMERA_VX) {
        _camvx = C_CAMERA_VX;
      } else {
        _camx = x;
      }
    } else if (_camx > x) {
      if (_camx - x > C_CAMERA_VX) {
        _camvx = -C_CAMERA_VX;
      } else {
        _camx = x;
      }
    }
    if (_camy < y) {
      if (y - _camy > C_CAMERA_VY) {
        _camvy = C_CAMERA_VY;
      } else {
        _camy = y;
      }
    } else if (_camy > y) {
      if (_camy - y > C_CAMERA_VY) {
        _camvy = -C_CAMERA_VY;
      } else {
        _camy = y;
      }
    }
    _camx += _camvx;
    _camy += _camvy;
    validityCheckCamera(w, h);
  }

  public void setCamera(int x, int y) {
    _camx = x;
    _camy = y;
  }

  //keeps the camera inside the map
  public void validityCheckCamera(int w, int h) {
    // Converting to whole pixels drops the 10 fractional bits, so the camera always ends on a
    // pixel boundary.
    int x = _camx >> 10;
    int y = _camy >> 10;
    // Clamped to 0 to w - 320. For example, on a 640-wide map, x = 400 becomes 320. On a map
    // narrower than 320 the upper bound is negative and the max forces 0.
    x = Math.max(Math.min(x, w - 320), 0);
    y = Math.max(Math.min(y, h - 240), 0);
    _camx = x << 10;
    _camy = y << 10;
  }

  /**
   * The time argument is the starting counter; any value of zero or more starts shaking, and the
   * shake continues until clearShake.
   */
  public void startUpShake(int range, int time) {
    _shakeRange = range;
    _shakeTime = time;
  }

  public void startUpShake(int range) {
    _shakeTime = 0;
    _shakeRange = range;
  }

  public void clearShake() {
    _shakeTime = -1;
    _cameraOffset = 0;
  }

  /**
   * Even counter values push the view right by the range and odd values push it left, so the view
   * jitters every frame while _shakeTime is zero or more.
   */
  public void updateCameraOffset() {
    // Resets before the increment can approach Integer.MAX_VALUE, which would overflow into a
    // negative value.
    if (_shakeTime >= Integer.MAX_VALUE / 2) {
      _shakeTime = -1;
    }
    if (_shakeTime >= 0) {
      if ((_shakeTime & 1) == 0) {
        _cameraOffset = _shakeRange;
      } else {
        _cameraOffset = -_shakeRange;
      }
      _shakeTime++;
    }
  }

  public int getCameraOffset() {
    return _cameraOffset;
  }

  /**
   * Releases the background, the active set, pools, sector tables and picture slots 4 to 6. The
   * scene cannot be updated or painted afterwards, since _executeInsts and the sector arrays
   * become null.
   */
  public void dispose() {
    if (_bk != null) {
      _bk.dispose();
      _bk = null;

      this.clearActiveContainer();
    }

    for (int i = 0; i < _executeInsts.length; i++) {
      _executeInsts[i] = null;
    }
    _executeInsts = null;
    for (int i = 0; i < _actorPool.length; i++) {
      if (_actorPool[i] != null) {
        for (int j = 0; j < _actorPool[i].length; j++) {
          _actorPool[i][j] = null;
        }
        _actorPool[i] = null;
      }
    }
    for (int i = 0; i < _sectorCaptorId.length; i++) {
      _sectorCaptorId[i] = null;
    }
    _sectorCaptorId = null;
    for (int i = 0; i < _sectorActorId.length; i++) {
      _sectorActorId[i] = null;
    }
    for(int i=4; i<7 ; i++){
    	GameInterface._logoImages[i] = null;
    }
    _sectorActorId = null;
    // The global id list is static, so clearing it here also empties isGloabalId for any later
    // scene until produceSector reloads it.
    _globalActorId = null;
    _globalActorNum = 0;
    System.gc();
  }

  public int getID() {
    return _id;
  }

  public Actor getFocusActor() {
    return _focus;
  }

  public RoleActor getMainActor() {
    return _mainActor;
  }

  public GameMainLogic getGameLogic() {
    return _mainLogic;
  }

  public int getWidth() {
    return _bk.getMapWidth();
  }

  public int getHeight() {
    return _bk.getMapHeight();
  }

  public TiledBackground getBackground() {
    return _bk;
  }

  public static Scene getInstance() {
    return _scene;
  }

  public void reset() {
    _bk.init();
  }

  public void setFocusActor(Actor actor) {
    _focus = actor;
  }

  public void setMainActor(RoleActor actor) {
    _mainActor = actor;
    RoleTeamData.getInstance().setLeaderInx(actor.getAniInx());
  }

  public void resetDynamicCounter() {
    _dynamicIdCounter = DYNAMIC_ORIGIN_ID;
  }

  /**
   * Pre-increments, so ids are always above DYNAMIC_ORIGIN_ID.
   */
  public int getDynamicID() {
    return ++_dynamicIdCounter;
  }

  public boolean isDynamicID(int inx) {
    if (inx >= DYNAMIC_ORIGIN_ID) {
      return true;
    }
    return false;
  }

  /**
   * Invalidates the cached list first, so the next updateInsts includes the new actor.
   */
  public void addActorToActiveContainer(Actor actor, int id) {
    this.setInstsInvalid();
    _activeContainer.put(String.valueOf(id), actor);
  }

  public void setInstsInvalid() {
    _isValidInsts = false;
  }

  public Hashtable getActiveContainer() {
    return _activeContainer;
  }

  public void updateScript() {
    ScriptDriver.getInstance().exec();
  }

  /**
   * Player input is accepted only when no message box is open and no script is running.
   */
  public boolean isOperatable() {
    if (!this.isFinishShowInfo()) {
      return false;
    }
    if (ScriptDriver.getInstance().isExecuting()) {
      return false;
    }
    return true;
  }

  public boolean canKeyRespond() {
    return this.isOperatable();
  }

  /**
   * Only the playing and pass-level states react, and the key is reset after each action so it is
   * not handled twice.
   */
  public void keyRespond() {
    if (!this.canKeyRespond()) {
      return;
    }
    switch (this._state) {
      case SCENE_STATE_MENU:
        break;
      case SCENE_STATE_PLAYING:
      case SCENE_STATE_PASSLEVEL:
        if (_mainLogic.isPressCallAttributeKey()) {
          // Switches the main logic into its state 444 rather than a scene state.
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
   * Actors are frozen while a full-screen picture is open. Each actor runs step before ai, in
   * Hashtable enumeration order, which is not fixed.
   */
  public void updateActors() {
    if (_isOpenPic) return;
    updateInsts();
    Actor[] inst = _executeInsts;
    int num = _executeNum;
    for (int i = 0; i < num; i++) {
      inst[i].step();
      inst[i].ai();
    }
  }

  //rebuilds the list of valid active actors when it has been invalidated
  public void updateInsts() {
    if (_isValidInsts) {
      return;
    }
    _isValidInsts = true;
    Actor[] actor = _executeInsts;
    int inx = 0;
    Actor ins;
    Enumeration enumration = _activeContainer.elements();
    while (enumration.hasMoreElements()) {
      ins = (Actor) enumration.nextElement();
      // Only actors reporting valid are copied; the array holds C_MAX_ACTOR_NUM entries, so at
      // most 60 valid actors fit.
      if (ins.isValid()) {
        actor[inx++] = ins;
      }
    }
    this._executeNum = inx;
  }

  /**
   * Besides removing the actor, this makes a static unit spawnable again. Dynamic ids have no unit
   * data, so they are skipped.
   */
  public void disActiveInst(int instId) {
    setInstsInvalid();
    Actor actor = (Actor) _activeContainer.remove(String.valueOf(instId));
    if (actor != null) {
      actor._active = false;
    }

    if (!isDynamicID(instId)) {
      this.getUnitData(instId).setValid();
    }
  }

  /**
   * Unlike disActiveInst, this leaves the unit data invalid, so the removed unit does not respawn
   * on a later sector entry.
   */
  public void disLifeInst(int instId) {
    setInstsInvalid();
    Actor actor = (Actor) _activeContainer.remove(String.valueOf(instId));
    if (actor != null) {
      actor._active = false;
    }
  }

  /**
   * Ids of C_COMPLEX_INDEX_START_ID or more are resolved by animation index, never through the
   * Hashtable. For example, 1003 returns the first valid active actor with animation index 3.
   */
  public Actor getActiveActor(int instId) {
    Actor actor;
    if (instId >= C_COMPLEX_INDEX_START_ID) {
      actor = getActorByComplex(instId);
    } else {
      actor = (Actor) _activeContainer.get(String.valueOf(instId));
    }
    return actor;
  }

  //finds a valid active actor by its animation index
  public Actor getActorByComplex(int inx) {
    inx = inx - C_COMPLEX_INDEX_START_ID;
    for (Enumeration enu = _activeContainer.elements(); enu.hasMoreElements();) {
      Actor act = (Actor) enu.nextElement();
      if (act.isValid() && act.getAniInx() == inx) {
        return act;
      }
    }
    return null;
  }

  /**
   * The count is returned through p[0], because the cached array is longer than its valid part.
   */
  public Actor[] getActiveInsts(int[] p) {
    p[0] = _executeNum;
    return _executeInsts;
  }

  public void disposeActor(int instId) {
    Actor actor = (Actor) _activeContainer.get(String.valueOf(instId));
    if (actor != null) {
      actor.disActive();
    }
  }

  public void clearActiveContainer() {
    _activeContainer.clear();
  }

  /**
   * Fills the caller's array with every active RoleActor and returns how many; the array must be
   * large enough for all of them.
   */
  public int getRoleActor(RoleActor[] actor) {
    Enumeration enumration = _activeContainer.elements();
    int num = 0;
    while (enumration.hasMoreElements()) {
      Actor a = (Actor) enumration.nextElement();
      if (a instanceof RoleActor) {
        actor[num++] = (RoleActor) a;
      }
    }
    return num;
  }

  /**
   * With the parameter info open and the part info not closed, only the global actor whose index
   * equals _paraValue[2] mod 3 qualifies; for example, a value of 7 selects index 1. Otherwise,
   * scene 0 accepts any global actor, and other scenes accept the team leader's global actor only
   * while no focus actor is set.
   */
  public boolean canBecameMain(int inx, int actorId) {
    if (GameInterface._openPramInfo && !GameInterface._closePartInfo) {
      if (inx == (GameInterface._paraValue[2])%3 && Scene.isGloabalId(actorId)) {
          return true;
      }
      return false;
    } else {
      switch (this._id) {
        case 0:
          if (isGloabalId(actorId)) {
            return true ;
          }
          break;
        default:
          RoleTeamData roleTeam = RoleTeamData.getInstance();
          if (this.getFocusActor() == null && Scene.isGloabalId(actorId)
          && inx == roleTeam.getRoleData(roleTeam.getLeaderInx()).getAnimationIndex()) {
              return true ;
          }
          break;
      }
    }
    return false ;
  }

  //builds the scene one step per call; returns true when finished
  public static boolean produceScene(GameMainLogic mainLogic, int stageId) {
    // An exception is printed and produceProcess is not advanced, so the next call retries the
    // same step. After the last step produceProcess is left where it is.
    try {
      switch (produceProcess) {
        case PRODUCE_SCENE_INSTANCE:
          _scene = produceInstance(mainLogic, stageId);
          _scene._id = stageId;
          produceProcess = PRODUCE_SCENE_MAP;
          break;
        case PRODUCE_SCENE_MAP:
          _scene.produceMap();
          produceProcess = PRODUCE_SCENE_SECTOR;
          break;
        case PRODUCE_SCENE_SECTOR:
          _scene.produceSector();
          produceProcess = PRODUCE_SCENE_UNIT;
          break;
        case PRODUCE_SCENE_UNIT:
          _scene.produceUnit();
          produceProcess = PRODUCE_SCENE_ACTOR;
          break;
        case PRODUCE_SCENE_ACTOR:
          _scene.produceActor();
          _scene.produceNeedActor();
          produceProcess = PRODUCE_SCENE_INIT_PARAMETER;
          break;
        case PRODUCE_SCENE_INIT_PARAMETER:
          _scene.produceInitParameter(stageId);
          return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public void produceMazeInstance(GameMainLogic mainLogic, int stageId) {
  }

  /**
   * The stage id splits into a file and a section inside it. For example, stage 23 opens
   * "/res/scene2.bin" at section 3.
   */
  public static Scene produceInstance(GameMainLogic mainLogic, int stageId) {
    Scene scene = new Scene();
    scene._bk = new TiledBackground(320, 240);
    scene._mainLogic = mainLogic;
    int fid = stageId / 10;
    int sid = stageId % 10;
    _is = StreamReader.openDataFile("/res/scene" + fid + ".bin", sid);
    return scene;
  }

  /**
   * Field order must match the file: sector width and height as shorts, a string, a raw byte and a
   * byte that are all skipped, and then the map id.
   */
  public void produceMap() throws IOException {
    _sectorWidth = StreamReader.readShort(_is) ;
    _sectorHeight = StreamReader.readShort(_is);
    StreamReader.readString(_is);
    _is.read();
    StreamReader.readByte(_is);
    byte mapId = StreamReader.readByte(_is);
    int flipMapId = checkMapFlip(_id, mapId);
    _bk.load(flipMapId);
  }

  /**
   * The stream is read sequentially: the type table, then the trigger ids per sector, then the
   * global actor ids, then the actor ids per sector. The sector count is map rows times columns,
   * so it needs the map loaded by produceMap.
   */
  public void produceSector() throws IOException {
    _types = _is.read();
    for (int i = 0; i < _types; i++) {
      _typesLoad[i][0] = StreamReader.readByte(_is);
      // Makes the type id unsigned. For example, a read byte of -56 becomes 200, an index into
      // _actorPool.
      if( _typesLoad[i][0] < 0 ){ _typesLoad[i][0] += 256;}
      byte a = StreamReader.readByte(_is);
      // The pool size is the sum of two signed bytes.
      _typesLoad[i][1] = StreamReader.readByte(_is) + a;
    }
    _executeInsts = new Actor[C_MAX_ACTOR_NUM];
    _sectorNum = _bk.getMapHeight() / _sectorHeight * (_bk.getMapWidth() / _sectorWidth);
    _sectorCaptorId = new int[_sectorNum][];
    byte num;
    for (int i = 0; i < _sectorNum; i++) {
      num = StreamReader.readByte(_is);
      // A zero or negative count leaves the sector's trigger slot null.
      if (num > 0) {
        _sectorCaptorId[i] = new int[num];
        for (int j = 0; j < num; j++) {
          _sectorCaptorId[i][j] = StreamReader.readInt(_is);
        }
      }
    }
    // Stage 81 reads and discards the global count byte and leaves the static global id list as it
    // was.
    if (_id != 81) {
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
      // read() returns 0 to 255, or -1 at end of stream; both 0 and -1 leave the slot null.
      int count = _is.read();
      if (count > 0) {
        _sectorActorId[i] = new int[count];
        for (int j = 0; j < count; j++) {
          _sectorActorId[i][j] = StreamReader.readInt(_is);
        }
      }
    }
  }

  /**
   * Closing the stream here ends all reading, so this step must come after produceSector.
   */
  public void produceUnit() throws IOException {
    loadUnitData(_is);
    _is.close();
    _is = null;
  }

  /**
   * Each type's animation is loaded before its pool, because createActorPool hands
   * Animation.getAnimation(type) to every actor.
   */
  public void produceActor() {
    for (int i = 0; i < _types; i++) {
      Animation.load(_typesLoad[i][0], 2);
      this.createActorPool(_typesLoad[i][0], _typesLoad[i][1]);
    }
  }

  public void produceInitParameter(int stageId) {
  }

  /**
   * Ids from 50 to 90 are shifted down by 50 (for example, 63 becomes 13) and keep the
   * background's flip flag as it is; any other id clears the flag.
   */
  public int checkMapFlip(int stageId, int mapId) {
    if (mapId >= 50 && mapId <= 90) {
      mapId -= 50;
    } else {
      _bk.setFlipMapFlag(false);
    }
    return mapId;
  }

  public void createActorPool(int type, int num) {
    // Also accepts a signed byte value. A type that already has a pool is kept as is, so its size
    // is fixed by the first request.
    if (type < 0) { type += 256;}
    if (_actorPool[type] != null) {
      return;
    }
    _actorPool[type] = new Actor[num];
    for (int i = 0; i < num; i++) {
      _actorPool[type][i] = Actor.createActor(type, Animation.getAnimation(type));
    }
  }

  public void produceNeedActor() {
  }

  public void loadUnitData(InputStream is) {
    try {
      byte num = StreamReader.readByte(is);
      _unitData = new UnitData[num];
      for (int i = 0; i < num; i++) {
        _unitData[i] = UnitData.produceUnitData(is);
      }
    } catch (Exception e) {
    }
  }

  //binary search, unit data is sorted by id
  public UnitData getUnitData(int inx) {
    UnitData[] unit = _unitData;
    int low = 0, high = unit.length - 1, mid;
    int curgonow;
    while (low <= high) {
      mid = (low + high) >> 1;
      curgonow = unit[mid].getId();
      if (curgonow == inx) {
        return unit[mid];
      }
      if (curgonow < inx) {
        low = mid + 1;
      } else {
        high = mid - 1;
      }
    }
    return null;
  }

  public void updateScriptState() {
    UnitData[] unit = _unitData;
    for (int i = 0, length = unit.length; i < length; i++) {
      unit[i].setUpdateFlag();
    }
  }

  public void initSceneEffect(int type, int x, int y) {
  }

  public UnitData getCurUnitData() {
    return null;
  }

  public void setPoemsInfo(int value) {
  }

  public void speak(int actorAniId, String message, int align, int time) {
  }

  public void setSceneEffect(int time, int inx) {
  }

  public void resetRole() {
  }

  public void changeToStartShow() {
  }

  public void setInfo(String info) {
  }

  public void startupRest() {
  }

  public void changeToShop(int storeId) {
  }

  public boolean isAllRoleFinishWalk() {
    return false;
  }

  public void creatAllRole() {
    
  }

  public void disposeAllRole() {
  }

  public void teamIn() {
  }

  /**
   * An open message box, as from changeToSaveSuccess, blocks input through isOperatable.
   */
  public boolean isFinishShowInfo() {
    if (_messageBox == null) {
      return true;
    } else {
      return false;
    }
  }

  public int getResult(){
    return 0;
  }

  public void finishHandle(int countTime){}

  /**
   * Maps 90 to 92 switch to city 0 to 2. Any other map stores the target as the centre of tile
   * (tx, ty); for example, with 16-pixel tiles, tx = 5 gives 5 * 16 + 8 = 88.
   */
  public void passLevel(int mapid, int tx, int ty) {
    RoleTeamData rt;
    switch (mapid) {
      case 90:
      case 91:
      case 92:
        GameMainLogic.getInterface().changtoCity(mapid - 90);
        break;
      default:
        {
          rt = RoleTeamData.getInstance();
          rt.setNextSceneInfo(mapid, tx * _bk._bktw + (_bk._bktw >> 1), ty * _bk._bkth + (_bk._bkth >> 1));
          // The leader and the action are taken from the main actor after it is stopped, so the
          // next scene can restore it.
          rt.changeTeamLeader(getMainActor().getAniInx());
          _state = SCENE_STATE_PASSLEVEL;
          this.getMainActor().stop();
          rt.setRoleAction(this.getMainActor()._action);
          _mainLogic.changeToInterface(GameInterface.GAME_PASSLEVEL);
        }
    }
  }

  public void question(String msg, String item1, String item2) {
  }

  /**
   * The caller decides whether the battle can be cancelled; the overload below asks GameRule
   * whether the team allows escape.
   */
  public void springBattle(int[] team, int battleIdBK, int battleIdFK, boolean canCancel) {
    _battleInfoBK = battleIdBK;
    _battleInfoFK = battleIdFK;
    GameRule.getInstance().setEnemyBattleTeam(team);
    changeToBattle(canCancel);
  }

  public void springBattle(int[] team, int battleIdBK, int battleIdFK) {
    _battleInfoBK = battleIdBK;
    _battleInfoFK = battleIdFK;
    GameRule rule = GameRule.getInstance();
    rule.setEnemyBattleTeam(team);
    changeToBattle(rule.canEscape(team));
  }

  public void changeToBattle(boolean canEscape) {
    _mainLogic.changeToBattle(_battleInfoBK, _battleInfoFK, canEscape);
  }

  public boolean isFocusInCamera() {
    return false;
  }

  /**
   * True once the scenario executor's current index reaches the last entry of its parser array or
   * goes past it.
   */
  public boolean battleScriptCondition() {
    ScriptDriver scriptDriver;
    scriptDriver = ScriptDriver.getInstance();
    if (scriptDriver.getScenarioExec().getCurExecInx() >= scriptDriver.getScenarioExec()._scriptParser.length - 1) {
      return true;
    }
    return false;
  }

  /**
   * Selection sort into drawing order: each pass moves the smallest remaining actor by compare to
   * position i, using at most count - 1 swaps.
   */
  public void sort(Actor[] actors, int count) {
    int inx;
    Actor swap;
    for (int i = 0; i < count - 1; i++) {
      inx = i;
      for (int j = i + 1; j < count; j++) {
        if (compare(actors[j], actors[inx])) {
          inx = j;
        }
      }
      if (i != inx) {
        swap = actors[i];
        actors[i] = actors[inx];
        actors[inx] = swap;
      }
    }
  }

  /**
   * Lower priority comes first, and on a tie the smaller _y comes first. For example, priorities 1
   * and 2 order by priority alone, while two actors with priority 1 at y 50 and y 30 put the one
   * at 30 first. A null never counts as smaller, so nulls are not moved ahead.
   */
  public boolean compare(Actor a1, Actor a2) {
    if (a1 == null || a2 == null) {
      return false;
    }
    if (a1.getPriority() < a2.getPriority()) {
      return true;
    } else if (a1.getPriority() > a2.getPriority()) {
      return false;
    } else {
      return a1._y < a2._y;
    }
  }

  /**
   * Linear scan of the static global id list loaded by produceSector.
   */
  public static boolean isGloabalId(int actorId) {
    for (int i = 0; i < Scene._globalActorNum; i++) {
      if (actorId == Scene._globalActorId[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Saves the current state so that the resume item can restore it, and starts the menu at its
   * first item.
   */
  public final void changeToMenu() {
    _preState = _state;
    _state = SCENE_STATE_MENU;
    Function.initAlphaArray(0, 50);
    _menuInx = 0;
  }

  public void changeToShowEuip() {
    _mainLogic.changeToInfoPanel();
    _mainLogic.resetCurKey();
    GameInfo.getInstance().changeInterface(3);
  }

  public void changeToAutoShow(int statId) {
    _mainLogic.changeToInfoPanel();
    _mainLogic.resetCurKey();
    GameInfo.getInstance().changeInterface(statId);
  }

  /**
   * Both draws the menu and handles its keys in one call. A confirm press runs the item and
   * returns before any navigation, and the key is reset so it is handled once.
   */
  public void paintMenu(Graphics g) {
    int y = 240 - C_MENU_HEIGHT;
    int x = 160 - (5 + 2) * Function.C_WORD_W / 2;
    int vcenter = y + C_MENU_HEIGHT / 2;
    Function.drawAlpha(g, 0, 0, 320, 240);
    Function.fillScreen(g, 0, y,
        320, C_MENU_HEIGHT, 0xff00c6);
    g.setClip(0, 0, 320, 240);
    g.setClip(0, y - Function.C_COLOR_SCENE_MENU_FRAME.length,
        320, C_MENU_HEIGHT + Function.C_COLOR_SCENE_MENU_FRAME.length);
    int[] frame = Function.C_COLOR_SCENE_MENU_FRAME;
    y = (240 - C_MENU_HEIGHT);
    // Draws one line per frame colour, moving upward from the menu's top edge.
    for (int i = 0; i < frame.length; i++) {
      g.setColor(frame[i]);
      g.drawLine(0, y, 320, y);
      y--;
    }
    String msg = GameParameter.C_MENU_ITEM[_menuInx];
    // The sound item shows the current on or off word after its label.
    if(_menuInx == C_MENU_SOUND){
        msg += Function.isSound() ? GameParameter.KAI : GameParameter.GUAN;
    }
    g.setColor(0xfdf9fd);
    Function.drawString(g, msg, 320/2, 240-20, Graphics.TOP | Graphics.HCENTER);
    if (_mainLogic.isPressConfirmKey()) {
      menuConfirmHandle(_menuInx);
      _mainLogic.resetCurKey();
      return;
    }
    int maxIndex = GameParameter.C_MENU_ITEM.length;
    int key;
    key = _mainLogic.getCurKey();
    _mainLogic.resetCurKey();
    // Up and left move back, right and down move forward. The index is clamped at both ends and
    // does not wrap.
    switch (key) {
      case GameMainLogic.KEY_UP:
      case GameMainLogic.KEY_LEFT:
        _menuInx--;
        if (_menuInx < 0) {
          _menuInx = 0;
        }
        break;
      case GameMainLogic.KEY_RIGHT:
      case GameMainLogic.KEY_DOWN:
        // For example, with 6 items at index 5, pressing down leaves the index at 5.
        _menuInx++;
        if (_menuInx >= maxIndex) {
          _menuInx = maxIndex - 1;
        }
        break;
    }
  }

  public void changeToSaveSuccess() {
    _state = SCENE_STATE_SAVE_SUCCESS;
    _messageBox = MessageBox.getInstance(this);
    _messageBox.initSingleScrollStyle(GameParameter.C_SCENE_INFO[4]);
  }

  public void menuConfirmHandle(int selectIndex) {
    switch (selectIndex) {
      case C_MENU_RESUME:
        // Restores the state that changeToMenu saved.
        this._state = this._preState;
        break;
      case C_MENU_SAVE:
        this.changeToSaveSuccess();
        break;
      case C_MENU_SOUND:
        Function.changeSound();
        break;
      case C_MENU_HELP:
        _mainLogic.changeToInterface(GameInterface.GAME_HELP);
        break;
      case C_MENU_ABOUT:
        _mainLogic.changeToInterface(GameInterface.GAME_ABOUT);
        break;
      case C_MENU_EXIT:
        _mainLogic.changeToInterface(GameInterface.GAME_MENU);
        break;
    }
  }

  /**
   * Cancel returns to the menu state; nothing is drawn here.
   */
  public void gameHelp(Graphics g) {
    if (_mainLogic.isPressCancelKey()) {
      this._state = SCENE_STATE_MENU;
      _mainLogic.resetCurKey();
    }
  }

  public void gameAbout(Graphics g) {
    if (_mainLogic.isPressCancelKey()) {
      this._state = SCENE_STATE_MENU;
      _mainLogic.resetCurKey();
    }
  }
  public void initStatePlaying(){
  }
}
