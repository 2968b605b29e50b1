/*
 * Base for map sprites that carry an Action: load stores it, removeFromScene and reportToScene
 * clear it, and checkTrigger runs the action's scripts when its mode allows. The trigger-mode
 * rules and the hit-box overlap test against the scene's view sprite live here, so subclasses such
 * as EnemyScene reuse them.
 */
package com.obvilio.game;

import com.obvilio.engine.EngineContext;
import com.obvilio.script.GameScriptController;
import com.obvilio.script.ScriptReader;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏场景基类。扩展 {@link TileSprite}，管理脚本触发逻辑，
 * 在满足触发条件时执行关联脚本。
 */
public abstract class SceneBase extends TileSprite {
  /** 触发脚本的动作 */
  protected Action action;

  public SceneBase(int name, EngineContext context) {
    super(name, context);
  }

  public boolean load(Action x) {
    action = x;
    return super.load(x);
  }

  public void removeFromScene() {
    action = null;
    super.removeFromScene();
  }

  public void reportToScene() {
    action = null;
    super.reportToScene();
  }

  protected boolean checkTrigger() {

    if (canTrigger()) {
      return runScript();
    }
    return false;
  }

  protected boolean canTrigger(){
    if (action == null) {
      return false;
    }

    // Mode 0 never triggers, 1 needs overlap with mapped key 4 held, 2 needs overlap alone and 3
    // always triggers; any other mode never triggers.
    switch (action.getMode()) {
      case 2:
        return this.isOverlapping();
      default:
        return false;
      case 0:
        return false;
      case 3:
        return true;
      case 1:
        return this.isKeyFourHeld() && this.isOverlapping();
    }

  }

  public void draw(Graphics dc, int screenX, int screenY, int flags) {
    super.draw(dc, screenX, screenY, flags);
  }
  public final boolean isKeyFourHeld() {
    return MainCanvas.getInstance().getKeyState() == 4;
  }


  public final boolean isOverlapping() {
    // An all-zero hit box means the sprite cannot be touched.
    if (boxLeft == 0 && boxRight == 0 && boxTop == 0 && boxBottom == 0) {
      return false;
    }

    TileSprite p = scene.getView();
    // Positions are shifted right by 10 before the box offsets are added; a view box with zero
    // width or height never overlaps.
    int pl = (p.posX >> 10) + p.boxLeft;
    int pr = (p.posX >> 10) + p.boxRight;
    int pt = (p.posY >> 10) + p.boxTop;
    int pbm = (p.posY >> 10) + p.boxBottom;
    if (pl == pr || pt == pbm) {
      return false;
    }
    int sl = (posX >> 10) + boxLeft;
    int sr = (posX >> 10) + boxRight;
    int st = (posY >> 10) + boxTop;
    int sbm = (posY >> 10) + boxBottom;
    // Edges are inclusive, so boxes that only share a border count as overlapping, for example sr
    // 40 with pl 40.
    return sr >= pl && sl <= pr && sbm >= pt && st <= pbm;
  }

  protected boolean runScript() {
    ScriptReader[] scripts = action.getScripts();
    if (scripts != null) {
      Controller ctrl = Controller.getInstance();
      // The GameScriptController is created once on the scene, with the Graphics from the last
      // paint, and later triggers reuse it.
      if (scene.scriptRunner == null) {
        MainCanvas.getInstance();
        Graphics g = MainCanvas.getGraphics();
        scene.scriptRunner = new GameScriptController(g, scene);
      }
      return ctrl.run(scripts, scene.scriptRunner);
    }

    return false;
  }
}
