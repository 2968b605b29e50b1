/*
 * Moves the player-controlled map object with per-axis tile collision, then resolves overlap with
 * other scene objects. onUpdate turns the scene's key action into a state change or a stop. When
 * the object is moving, updateMove copies velocity into a frame delta, lets the four direction
 * checks shorten it against blocking tiles, and applies it to the fixed-point position. It then
 * aligns the object to the first overlapping object and ticks the scene timer if any velocity
 * remains. deltaX, deltaY and hitBuf are scratch state shared by the checks and only meaningful
 * within one updateMove call.
 */
package com.obvilio.game;

import com.obvilio.engine.ComplexAnimation;
import com.obvilio.engine.TileMap;

/**
 * TileSprite - 玩家控制的地图角色。
 * <p>
 * 移动时对地图图块进行碰撞检测，并与其他{@link GameObject}对齐。
 */
public class TileSprite extends GameObject{
	  /** 本帧位移X */
	  private int deltaX;
	  /** 本帧位移Y */
	  private int deltaY;
	/** 用于碰撞扫描的临时结果数据 */
	  int[] hitBuf = new int[1];
	  
    /** 动画ID */
    private int mapId;
    
    public TileSprite(int id, ComplexAnimation images){
    	super(id, images);
    	// mapId starts equal to the object id, so calling setMapId with that id does not reload
    	// the animation.
    	this.mapId = id;
    }
    
    /**
     * 绑定到场景sp，并设置为焦点对象和玩家。
     */
    public GameObject attach(GameScene sp, int dIndex)
    {
        super.attach(sp, dIndex);
        sp.setFocusTarget((GameObject) this);
        sp.setPlayer(this);
        return this;
    }

    /**
     * 每帧移动更新
     */
    public void updateMove()
    {
    	 if (isMoving()) {
        advanceFrame();

        // 先取速度作为位移，再由四个方向的碰撞检测修正
        deltaX = velocityX;
        deltaY = velocityY;
        // Each check returns at once unless the delta has its sign, so at most one horizontal and
        // one vertical correction happens. All four test from the position before this move.
        collideLeft();
        collideRight();
        collideUp();
        collideDown();
        // 定位
        posX += deltaX;
        posY += deltaY;

        // Runs after the tile move, so object alignment can override the position the tile checks
        // produced.
        bumpOtherSprites();
        refreshMap();
    	}
    }
    
    private final boolean isPaused() {
        // While a script runs, object bumping is skipped.
        return ScriptManager.getInstance().isRunning();
    }
    
    
    /**
     * 与其他对象的碰撞判定，碰到第一个即对齐
     */
    private final void bumpOtherSprites(){
    	if (isPaused()) {
            return;
        }
    	// getObjectList writes the number of valid entries into result[0]; entries beyond that
    	// count are not read.
    	int[] result = new int[] {0};
    	GameObject[] sprites = this.scene.getObjectList(result);
    	for(int i=0;i<result[0];i++){
    		GameObject sp = sprites[i];
    		// Only the first object that is active, behind and overlapping is aligned to.
    		if (sp.active && sp != this && isBehind(sp) && collidesWithActor(sp)){
    			alignTo(sp);
    			break;
    		}
    	}
    }
    
    /**
     * 有移动时通知场景
     */
    private final void refreshMap()
    {
        // Tested after collision, which zeroes the blocked axis, so pushing into a wall ticks the
        // timer only if the other axis still moves.
        if (this.velocityX != 0 || this.velocityY != 0)
        {
        	scene.tickTimer();
        }
    }
    
	/**
	 * 每帧更新：先调用onTick，再处理输入。
	 */
    public void onUpdate()
    {
    	if(isEnabled()){
	            onTick();
	            handleInput();
    	}
    }
	
    /**
     * Empty hook called before input on each enabled update; it is public and not final, so
     * subclasses can override it.
     */
    public void onTick()
    {

    }
    
    /**
     * 检测输入调用移动逻辑
     */
    public void handleInput()
    {
            handleKey();
    }
    
    /**
     * 键盘方向输入的状态转换
     */
    private final void handleKey()
    {
    	// Only actions 1, 3, 5 and 7 change state; any other value, including no key, calls
    	// stopMoving.
    	switch(sceneLayer.getKeyAction()){
    	case 1:
    		changeState(5);
    		break;
    	case 3:
    		changeState(-2147483645);
    		break;
    	case 5:
    		changeState(3);
    		break;
    	case 7:
    		changeState(1);
    		break;
    	default:
    		stopMoving();
    	}
    }
    
	
  
    /**
     * 碰撞判定辅助：图块类型1和10为阻挡。
     */
    private final boolean isBlocking(int collisionType)
    {
        // Tile types 1 and 10 block; every other collision value is passable.
        return collisionType == 1
            || collisionType == 10;
    }
	
	/** 向左移动碰撞检测：扫描线检测图块是否阻挡 */
	  private final boolean collideLeft()
	  {
	    if (deltaX >= 0)
	      return false;
	    int tileW = tiles.tileWidth;
	    int tileH = tiles.tileHeight;
	    // destX is the pixel X of the tile column just left of the current left edge, and startX
	    // is the column the left edge would reach. The sweep walks outward from the nearer column,
	    // so the first hit is the closest wall.
	    int destX = (tiles.toTileX((posX >> 10) + hitLeft) - 1) * tileW;
	    int startX = tiles.toTileX((posX + deltaX >> 10) + hitLeft) * tileW;
	    int startY = tiles.toTileY((posY >> 10) + hitTop) * tileH;
	    int endY = tiles.toTileYEnd((posY >> 10) + hitBottom) * tileH;
	    // Each tile row touched between hitTop and hitBottom is swept; the first row with a hit
	    // decides.
	    for (int baseY = startY; baseY <= endY; baseY += tileH) {
	      if (sweepLine(destX, baseY, startX, baseY, -tileW, 0,
	          hitBuf)) {
	        // Zeroing velocity stops the following frames from pushing further into the wall.
	        velocityX = 0;
	        // Places the left edge on the blocking tile's right side. Example: with tileW 16 and
	        // the left edge at 35 px moving 10 px left, a block at x 16 gives deltaX = (32 - 35)
	        // << 10, a 3 px move.
	        deltaX = (hitBuf[0] + tileW << 10)
	            - (posX + (hitLeft << 10));
	        return true;
	      }
	    }
	    return false;
	  }

	  /** 向右移动碰撞检测 */
	  private final boolean collideRight()
	  {
	    if (deltaX <= 0)
	      return false;
	    int tileW = tiles.tileWidth;
	    int tileH = tiles.tileHeight;
	    // destX here is a tile index, converted to pixels on the next line.
	    int destX = tiles.toTileXEnd((posX >> 10) + hitRight) + 1;
	    int newX = destX * tileW;
	    int endX = tiles.toTileXEnd((posX + deltaX >> 10) + hitRight) * tileW;
	    int startY = tiles.toTileY((posY >> 10) + hitTop) * tileH;
	    int endY = tiles.toTileYEnd((posY >> 10) + hitBottom) * tileH;
	    for (int baseY = startY; baseY <= endY; baseY += tileH) {
	      if (sweepLine(newX, baseY, endX, baseY, tileW, 0,
	          hitBuf)) {
	        velocityX = 0;
	        // Puts the right edge exactly on the left pixel of the blocking tile.
	        deltaX = (hitBuf[0] << 10)
	            - (posX + (hitRight << 10));
	        return true;
	      }
	    }
	    return false;
	  }

	  /** 向上移动碰撞检测（deltaY<0表示向上，y=0在左上角） */
	  private final boolean collideUp()
	  {
	    if (deltaY >= 0)
	      return false;
	    int tileW = tiles.tileWidth;
	    int tileH = tiles.tileHeight;
	    int startX = tiles.toTileX((posX >> 10) + hitLeft) * tileW;
	    int endX = tiles.toTileXEnd((posX >> 10) + hitRight) * tileW;
	    // Mirrors collideLeft on the Y axis, sweeping up one tile row at a time across every
	    // column the object spans.
	    int destY = tiles.toTileY((posY >> 10) + hitTop) - 1;
	    int newY = destY * tileH;
	    int endY = tiles.toTileY((posY + deltaY >> 10) + hitTop) * tileH;
	    for (int baseX = startX; baseX <= endX; baseX += tileW) {
	      if (sweepLine(baseX, newY, baseX, endY, 0, -tileH,
	          hitBuf)) {
	        velocityY = 0;
	        // The top edge lands on the blocking tile's bottom side.
	        deltaY = (hitBuf[0] + tileH << 10)
	            - (posY + (hitTop << 10));
	        return true;
	      }
	    }
	    return false;
	  }

	  /** 向下移动碰撞检测 */
	  private final boolean collideDown()
	  {
	    if (deltaY <= 0)
	      return false;
	    int tileW = tiles.tileWidth;
	    int tileH = tiles.tileHeight;
	    int startX = tiles.toTileX((posX >> 10) + hitLeft) * tileW;
	    int endX = tiles.toTileXEnd((posX >> 10) + hitRight) * tileW;
	    int destY = tiles.toTileYEnd((posY >> 10) + hitBottom) + 1;
	    int newY = destY * tileH;
	    int endY = tiles.toTileYEnd((posY + deltaY >> 10) + hitBottom) * tileH;
	    for (int baseX = startX; baseX <= endX; baseX += tileW) {
	      if (sweepLine(baseX, newY, baseX, endY, 0, tileH,
	          hitBuf)) {
	        velocityY = 0;
	        // The bottom edge lands on the top pixel of the blocking tile.
	        deltaY = (hitBuf[0] << 10)
	            - (posY + (hitBottom << 10));
	        return true;
	      }
	    }
	    return false;
	  }

	  /** 扫描线上的碰撞点，返回第一个碰撞坐标到hitBuf[0] */
	  private final boolean sweepLine(int startX, int startY,
	      int endX, int endY,
	      int dx, int dy,
	      int[] hitBuf)
	  {
	    // The hitBuf parameter hides the field of the same name, and every caller passes that
	    // field.
	    TileMap tiles = this.tiles;
	    int cx = startX;
	    int cy = startY;
	    // A nonzero dx means a horizontal walk along row cy; otherwise the walk is vertical along
	    // column cx.
	    if (dx != 0) {// 水平扫描
	      if (dx < 0) {
	        // When the move stays within the current tile, the end lies behind the start and
	        // nothing is checked.
	        while (cx >= endX) {
	          if (isBlocking(tiles.getCollisionAt(cx, cy))) {
	            // Stores the pixel coordinate along the walk axis, which the caller turns into the
	            // corrected delta.
	            hitBuf[0] = cx;
	            return true;
	          }
	          cx += dx;
	        }
	      } else {
	        while (cx <= endX) {
	          if (isBlocking(tiles.getCollisionAt(cx, cy))) {
	            hitBuf[0] = cx;
	            return true;
	          }
	          cx += dx;
	        }
	      }
	    } else {
	      if (dy < 0) {
	        while (cy >= endY) {
	          if (isBlocking(tiles.getCollisionAt(cx, cy))) {
	            hitBuf[0] = cy;
	            return true;
	          }
	          cy += dy;
	        }
	      } else {
	        while (cy <= endY) {
	          if (isBlocking(tiles.getCollisionAt(cx, cy))) {
	            hitBuf[0] = cy;
	            return true;
	          }
	          cy += dy;
	        }
	      }
	    }
	    return false;
	  }
	  
    /**
     * 更换动画ID，ID变化时重新取缓存动画
     */
    public final void setMapId(int mapId)
    {
        // Reloads the cached animation only when the ID actually changes.
        if (this.mapId != mapId) {
            this.mapId = mapId;
            this.sprites = ComplexAnimation.getCachedAnimation(mapId);
        }
    }
	
	/**
	 * 返回当前动画ID
	 */
	public int getType(){
		return this.mapId;
	}
}
