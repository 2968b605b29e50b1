/*
 * Assistant implements the auxiliary actor types. setKind maps the numeric type to a kind code,
 * and initData, ai, step, triggerActorScript, setAI and draw each switch on that code. Kind 0
 * plays its animation and deactivates, and kind 2 is a named NPC that snaps to ground and starts a
 * task script. Kinds 3 and 4 move back and forth within 120 pixels of their start. Kind 5 changes
 * level or switches to a map state, and kind 6 changes the game and interface state. Kinds 2, 5
 * and 6 act only after the scene reports its script finished and scriptHandle's trigger mode
 * passes.
 */
package com.obvilio.game;

import com.obvilio.customise.Function;
import com.obvilio.database.GameDB;
import com.obvilio.engine.Avatar;
import com.obvilio.engine.KeyCode;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Assistant
 * 辅助角色：实现附属/特效/功能性物体（如NPC、飞行器、传送点、记录点等）。
 */
public class Assistant extends Actor {

  /** 特效，NPC，飞行器 */
  private int _kind;

  // ---- 飞行器 ----
  /** 允许飞行器的左边界 */
  private int _lLimit;

  /** 允许飞行器的右边界 */
  private int _rLimit;

  // ---- NPC ----
  /** NPC或精灵的名字 */
  private String name;

	public Assistant(int type, Avatar avatar) {
		// _kind is set here because initData, ai and the other overrides all dispatch on it.
		super(type, avatar);
		setKind(type);
	}

  /** 设置辅助类型（特效、NPC、飞行器、传送点、记录点等） */
  private void setKind(int type) {
    switch (type) {
      case 72:
      case 73:
      case 75:
      case 77:
      case 78:
      case 79:
        _kind = 0;
        break;
      case 82:
        _kind = 5;
        break;
      case 90:
        _kind = 4;
        break;
      case 91:
        _kind = 6;
        break;
      case 92:
        _kind = 3;
        break;
    }
    // Codes 18 to 29 become NPCs. An unlisted type keeps the default 0 and is handled as an
    // effect.
    if ((type >= 18) && (type <= 29)) {
      // 普通帮手都作为NPC处理
      _kind = 2;
    }

}

	public boolean init(byte[] actorData) {
		// The base init runs first, so initData sees the final _x, which the moving kinds use to
		// derive their limits, and the final _id.
		super.init(actorData);
		initData();
		return true;
	}

	public void init(int action, int x, int y) {
		super.init(action, x, y);
		initData();
	}
  
  /**
   * 针对不同辅助类型分发初始化到具体初始化函数。
   */
  public void initData() {
    switch (_kind) {
      case 0:
        initEffect();
        break;
      case 2:
        initNPC();
        break;
      case 3:
        initFlyHouse();
        break;
      case 4:
        initFlyCloud();
        break;
      case 5:
        initPassPoint();
        break;
      case 6:
        initRecordPoint();
        break;
    }
  }
  
  public void ai() {
    switch (_kind) {
      case 0: 
        effectProcess();
        break;
      case 2:
        npcProcess();
        break;
      case 3:
        flyHouseProcess();
        break;
      case 4:
        flyCloudProcess();
        break;
      case 5:
        passPointProcess();
        break;
      case 6:
        recordPointProcess();
        break;
    }
  }

  /**
   * 重写运动步进：某些类型执行“落地检测”。
   */
  public void step() {
    if (isExecuteStep()) {
      nextFrame();
      _dx = _vx;
      _dy = _vy;
      _vx += _ax;
      _vx = (_ax > 0 && _vx > _fx) ? _fx : _vx;
      _vx = (_ax < 0 && _vx < -_fx) ? -_fx : _vx;
      _vy += _ay;
      _vy = (_ay > 0 && _vy > _fy) ? _fy : _vy;
      _vy = (_ay < 0 && _vy < -_fy) ? -_fy : _vy;
      _x += _dx;
      _y += _dy;
      // This uses the same integration as Actor.step. NPCs (kind 2) are then snapped to the
      // ground, and checkGround may instead start a fall.
      switch (_kind) {
        case 2:
          checkGround();
          break;
      }
    }
  }

  /**
   * 触发角色脚本
   */
  public void triggerActorScript() {
    if (!scriptHandle()) {
      return;
    }
    switch (_kind) {
      case 2:
        npcScriptInfo();
        break;
      case 5:
        pssPointScriptInfo();
        break;
      case 6:
        recordPointScriptInfo();
        break;  
    }
  }
  
	/**
	 * 覆写AI开关：NPC类型同时清除速度。
	 */
	public void setAI(boolean closeAI) {
		super.setAI(closeAI);
		switch (_kind) {
			case 2:
				// For NPCs the velocity is cleared whichever way AI is switched.
				_vx = 0;
				_vy = 0;
				break;
		}
	}
	
	/**
	 * 覆写绘制：在基础绘制之上按类型绘制名称等。
	 */
	public void draw(Graphics g, int xView, int yView, int adjustVX, int adjustVY) {
		super.draw(g, xView, yView, adjustVX, adjustVY);
		switch (_kind) {
		case 2:
			if (!noDrawName()) {
				drawName(g, xView, yView, adjustVX, adjustVY);
			}
			break;
		}
	}
  
  /**
   * 最后一个动作不绘制名字
   * @return 
   */
  private boolean noDrawName() {
    // The last action index hides the name.
    return (_action == (_anim.getActionNum() - 1));
  }

  /**
   * 绘制角色名称.
   * 
   * @param g
   *          2D绘制环境句柄
   */
  private void drawName(Graphics g, int xView, int yView, int adjustX, int adjustY) {
    // 在角色的脚下绘制名字
    int w = name.length();
    // 根据对齐属性修正坐标
    int actorName_x = (_x >> 10) - xView - adjustX - (w * Function.C_WORD_W / 2) - 1;
    // The name panel is centred on the foot: its width is w*C_WORD_W+2, shifted left by half the
    // text width plus 1, and it starts 5 pixels below the foot.
    int actorName_y = (_y >> 10) - yView - adjustY;
    actorName_y += (5);

    Function.drawNamePanel(g, actorName_x, actorName_y, 
            w * Function.C_WORD_W + 2, Function.C_WORD_H + 2, 0xFFFFFF);
    // 绘制名字
    g.setColor(0);
    g.drawString(name, actorName_x + 1, actorName_y + 1,
            Graphics.LEFT | Graphics.TOP);
  }
  
  /**
   * 特效初始化占位。
   */
  private void initEffect() {

  }

  /**
   * 特效处理：播放到最后一帧则禁用。
   */
  private void effectProcess() {
    // The check fires on the last frame. With 6 frames, deactivation happens once _curFrame
    // reaches 5.
    if (_curFrame >= (_actFrmNum - 1)) {
      disActive();
    }
  }
  
  /**
   * 初始化NPC：读取名字文本。
   */
  private void initNPC() {
    byte dataIndex;
    // Byte 9 of the init data selects a record in table 1 of the game database, and item 1 of that
    // record is the name.
    dataIndex = Scene._actorInitData[_id][9];
    name = GameDB.getGameDataBase().getData(1, dataIndex).getStringItem(1);
  }

  /**
   * NPC处理：脚本执行完毕后触发动作脚本。
   */
  private void npcProcess() {
    if (_scene.isScriptEnd()) {
      if (_curAction != (_actionNum - 1)) {
        triggerActorScript();
      }
    }
  }

  /**
   * NPC脚本信息：设置任务索引并触发脚本。
   */
  private void npcScriptInfo() {
    byte scriptId;
    // Byte 8 is the script id. Byte 9 is also stored as the task manager index, and the task index
    // is reset to -1 before the script starts.
    scriptId = Scene._actorInitData[_id][8];
        // 设置任务列表管理员
        GameMainLogic._gameTaskMan = Scene._actorInitData[_id][9];
        GameMainLogic._gameTaskIndex = -1;

        _scene.doScript(scriptId, -1);
	  }
  
  /**
   * 飞行器初始化：随机初速度，并按自身位置设定活动范围。
   */
  private void initFlyHouse() {
    // 0x400 is 1 pixel per step, with the direction chosen at random. The range is 120 pixels each
    // side of the start, clamped to 0 and the scene width.
    _vx = (Function.Random(2, false) > 0) ? 0x00000400 : 0xFFFFFC00;
    _lLimit = (_x >> 10) - 120;
    _lLimit = Math.max(_lLimit, 0);
    _rLimit = (_x >> 10) + 120;
    _rLimit = Math.min(_rLimit, _scene.getWidth());
  }

  /**
   * 飞行器循环：到达边界则反向。
   */
  private void flyHouseProcess() {
    int x;
    x = (_x >> 10);
    // Only the sign of _vx changes at a limit, so the 1-pixel speed set at init is kept.
    _vx = (x <= _lLimit) ? -_vx : _vx;
    _vx = (x >= _rLimit) ? -_vx : _vx;
  }
  
  /**
   * 飞行器（类似飞行器）初始化：随机初速度与活动范围。
   */
  private void initFlyCloud() {
    _vx = (Function.Random(2, false) > 0) ? 0x00000400 : 0xFFFFFC00;
    _lLimit = (_x >> 10) - 120;
    _lLimit = Math.max(_lLimit, 0);
    _rLimit = (_x >> 10) + 120;
    _rLimit = Math.min(_rLimit, _scene.getWidth());
  }

  /**
   * 飞行器循环：同飞行器。
   */
  private void flyCloudProcess() {
    int x;
    x = (_x >> 10);
    // Same turning rule as flyHouseProcess.
    _vx = (x <= _lLimit) ? -_vx : _vx;
    _vx = (x >= _rLimit) ? -_vx : _vx;
  }
  
  /**
   * 初始化传送点：占位，不做实际处理。
   */
  private void initPassPoint() {

  }

  /**
   * 传送点循环：脚本完毕后触发脚本。
   */
  private void passPointProcess() {
    if (_scene.isScriptEnd()) {
      triggerActorScript();
    }
  }

  /**
   * 传送点脚本信息：根据地图/关卡/点位决定进入大地图或直接切换地图。
   */
  private void pssPointScriptInfo() {
    // 切换地图
    byte mapId;
    byte levelId;
    byte pointId;
    // Bytes 8, 9 and 10 give the target map, level and point. Map id 100 instead loads an image,
    // resets the scene position and interface point, and switches both states.
    mapId = Scene._actorInitData[_id][8];
    levelId = Scene._actorInitData[_id][9];
    pointId = Scene._actorInitData[_id][10];
    if (mapId == 100) {
      try {
        GameInterface._bigMap = Image.createImage("/res/L0.png");
      } catch (IOException ex) {
        // A failed load is only printed, and the state changes below still run.
        ex.printStackTrace();
      }
        _scene.resetPos();
        GameMainLogic._interface._curPoint = 0;
        _scene.getGameLogic().changeState((byte) 0);
        GameMainLogic._interface.changeState((byte) 20);
    } else {
	    	GameMainLogic._interface.changeLevel(
            mapId,
            levelId,
            pointId);
    }
		// The current key is reset after either branch.
		KeyCode.resetCurKey();	
  }
  
  /**
   * 初始化记录点：占位，不做实际处理。
   */
  private void initRecordPoint() {

  }

  /**
   * 记录点循环：脚本完毕后根据与主角碰撞切换动作，并触发脚本。
   */
  private void recordPointProcess() {
    if (_scene.isScriptEnd()) {
      switch (_kind) {
        case 6:
          // Action 1 is used while the focus actor overlaps, 0 otherwise. changeAction ignores
          // repeats, so the animation is not restarted every frame.
          if (collide(_scene.getFocusActor())) {
            changeAction((1));
          } else {
            changeAction((0));
          }
          break;
      }
      // Triggering runs whether or not the actor overlaps the focus actor. scriptHandle then
      // applies the trigger mode.
      triggerActorScript();
    }
  }

  /**
   * 记录点脚本信息：切换游戏状态与界面到存档相关。
   */
  private void recordPointScriptInfo() {
        //设置游戏的状态
        _scene.getGameLogic().changeState((byte) 0);//显示交互
        GameMainLogic._interface.changeState((byte) 10); //显示可存档
        GameMainLogic._interface.setInMenuState(true);
  }
	
}
