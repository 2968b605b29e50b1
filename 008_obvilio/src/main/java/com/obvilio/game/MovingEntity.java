/*
 * Map sprite that moves along the route held in its script's extra data. Mode 0 waits for a
 * trigger; mode 1 counts down a cooldown and then either heads to a route end or stops with a
 * random direction; mode 2 moves each step until it touches the stage's player sprite or reaches
 * its target. Mode 3 waits until ScriptHost is no longer running and then restores the mode. When
 * tryTrigger succeeds in mode 0 or 1, the sprite saves its state and switches to mode 3.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.util.GameUiUtil;

public class MovingEntity extends ScriptedSprite
{
  protected int mode;
  private int savedTarget;
  private int cooldown;
  private int routeTargetX;
  private int routeTargetY;
  private static final int[] directions = { 1, -2147483647, 0, 2 };

  public MovingEntity(int kind, Animation sprite)
  {
    super(kind, sprite);
  }

  public boolean load(LevelData cfg) {
    super.load(cfg);
    updateMode();
    return true;
  }

  public void placeAt(int x, int y, int type) {
    super.placeAt(x, y, type);
    super.placeAt(x, y, type);
    updateMode();
  }

  private final boolean hasRoute() {
    return (this.script != null) && (this.script.getExtraData() != null);
  }

  /**
   * A sprite with route data goes to mode 1 with a fresh cooldown; one without goes to mode 0.
   */
  private final void updateMode() {
    if (hasRoute()) { this.mode = 1;
      resetCooldown(); } else {
      this.mode = 0;
    }
  }

  private final void resetCooldown() {
    this.cooldown = (GameUiUtil.randomBelow(20) + 20);
  }

  /**
   * Kinds 40 and 93 only release themselves on their last frame and never reach the mode logic.
   */
  public void update() {
    if (!isActive()) return;
    switch (this.kind) {
    case 40:
    case 93:
      if (this.lastFrame) release();
      return;
    }

    switch (this.mode) {
    case 0:
      checkArrived();
      break;
    case 1:
      updateSeek();
      break;
    case 3:
      resumeTarget();
      break;
    default:
      break;
    }
  }

  /**
   * Position changes only in mode 2; every other mode just animates.
   */
  public void step()
  {
    if (!canMove()) return;
    nextFrame();
    switch (this.mode) {
    case 0:
    case 1:
    case 3:
      break;
    case 2:
      stepMovement();
    }
  }

  public void stopMoving(int direction)
  {
    switch (this.kind) {
    case 96:
      break;
    }
    this.velX = 0; this.velY = 0;
  }

  /**
   * Once the cooldown expires, kind 5 does nothing more, kind 96 always picks a route target, and
   * other kinds choose between a target and a random direction on a coin flip.
   */
  public void updateSeek() {
    if (tryTrigger()) beginReturn();
    else
    {
      if (!isCooldownOver()) return;
      switch (this.kind) {
      case 5:
        return;
      case 96:
        chooseTarget();
        return;
      }
      if (GameUiUtil.randomBelow(2) == 0)
        chooseTarget();
      else
        randomizeDirection();
    }
  }

  public final void checkArrived()
  {
    if (tryTrigger()) beginReturn();
  }

  /**
   * Decrements before comparing, so a cooldown of 20 expires on the 20th call. It keeps
   * decrementing on every call after that.
   */
  private final boolean isCooldownOver()
  {
    this.cooldown -= 1;
    return this.cooldown <= 0;
  }

  /**
   * route[0] selects the axis (0 moves along x), and route[1] or route[2], picked at random, is a
   * tile index converted to fixed point. Example: route {0,3,8} with tileW 16 gives (3*16) << 10 =
   * 49152 when route[1] is picked.
   */
  public final void chooseTarget() {
    this.mode = 2;
    byte[] route = this.script.getExtraData();
    if (GameUiUtil.randomBelow(2) == 0) {
      if (route[0] == 0) {
        this.routeTargetX = (route[1] * this.map.tileW << 10);
        this.routeTargetY = this.posY;
      } else {
        this.routeTargetX = this.posX;
        this.routeTargetY = (route[1] * this.map.tileH << 10);
      }
    }
    else if (route[0] == 0) {
      this.routeTargetX = (route[2] * this.map.tileW << 10);
      this.routeTargetY = this.posY;
    } else {
      this.routeTargetX = this.posX;
      this.routeTargetY = (route[2] * this.map.tileH << 10);
    }
    steerToward();
  }

  /**
   * Resolves x before y; when the sprite is already at the target, the direction is left
   * unchanged.
   */
  public final void steerToward() {
    if (this.posX > this.routeTargetX) setDirection(-2147483644);
    else if (this.posX < this.routeTargetX) setDirection(4);
    else if (this.posY > this.routeTargetY) setDirection(5);
    else if (this.posY < this.routeTargetY) setDirection(3);
  }

  public final void randomizeDirection()
  {
    resetCooldown();
    stopMoving(pickDirection());
  }

  public final int pickDirection() {
    int len = directions.length;
    return directions[GameUiUtil.randomBelow(len)];
  }

  public final void resumeTarget() {
    if (!ScriptHost.getInstance().isRunning()) {
      updateMode();
      stopMoving(this.savedTarget);
    }
  }

  /**
   * The state saved here is handed back to stopMoving by resumeTarget once the script host stops
   * running.
   */
  public final void beginReturn() {
    this.savedTarget = this.state;
    stopForPlayerKind();
    this.mode = 3;
  }

  public final void stopForPlayerKind()
  {
    if (!isReady2()) return;

    switch (GameCanvas.getWorld().getStage().getKind()) {
    case 0:
      stopMoving(-2147483648);
      break;
    case 1:
      stopMoving(0);
      break;
    case 2:
      stopMoving(0);
      break;
    case 3:
      stopMoving(2);
    }
  }

  /**
   * A hit on the player or arrival at the target puts the sprite back into mode 1 with a new
   * cooldown.
   */
  public final void stepMovement() {
    this.posX += this.velX;
    this.posY += this.velY;
    if ((tryHitTarget()) || (hasReachedTarget())) {
      this.mode = 1;
      resetCooldown();
      reset();
    }
  }

  public final boolean tryHitTarget() {
    PlayerSprite target = GameCanvas.getWorld().getStage();
    if (hitsSprite(target)) {
      alignTo(target);
      return true;
    }
    return false;
  }

  /**
   * Checks only the first non-zero velocity axis, in the order velX, then velY. Once the sprite is
   * no longer short of the target, its position snaps to the target so any overshoot is removed;
   * zero velocity counts as arrived.
   */
  public final boolean hasReachedTarget() {
    if (this.velX > 0) {
      if (this.posX < this.routeTargetX) return false;
    }
    else if (this.velX < 0) {
      if (this.posX > this.routeTargetX) return false;
    }
    else if (this.velY > 0) {
      if (this.posY < this.routeTargetY) return false;
    }
    else if ((this.velY < 0) && 
      (this.posY > this.routeTargetY)) {
      return false;
    }
    this.posX = this.routeTargetX; this.posY = this.routeTargetY;
    return true;
  }

  public final boolean isReady2() {
    return true;
  }
}
