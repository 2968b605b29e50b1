/*
 * A map entity with a fixed-point position, a packed animation state and a collision box, moved
 * each tick in one of three ways: plain velocity integration, a straight glide to a tile, or
 * walking a tile path one waypoint at a time. create picks a subclass from a type id, load or
 * place puts the sprite in the world, and attachTo wires it to its GameScene and TileMap, which
 * most movement, collision and scene calls then dereference. setState unpacks the state word into
 * the box and draw extents that intersects, draw and the wall checks read. isActive and canMove
 * drive path following and gliding as side effects, while the check*Wall methods clip the pending
 * displacement pendingDx/pendingDy against solid and special tile cells.
 */
package com.obvilio.game;

import com.obvilio.engine.EngineContext;
import com.obvilio.engine.TileMap;
import com.obvilio.gameUtil.PathFinder;
import com.obvilio.util.GraphicsUtil;
import javax.microedition.lcdui.Graphics;

public class TileSprite {

   /**
    * Chooses behaviour in think, turnTo and getLayer; create uses the same number to pick the
    * subclass.
    */
   protected int typeId;
   /**
    * Taken from params[2] by load, or 0 when the action has no params; getLastFrame reports one
    * less.
    */
   private int sequenceLength;
   /**
    * Top four bits of state (mask 0xF0000000), both mirror flags included; refreshed by every
    * setState.
    */
   protected int directionBits;
   /**
    * Frame within the current animation; setState resets it to 0 and advanceFrame steps it.
    */
   protected int animFrame;
   /**
    * Copy of the animation number held in the low 16 bits of state, read by isTriggered.
    */
   public int frameIndex;
   /**
    * Counts down inside draw; while nonzero the sprite flashes.
    */
   protected int blinkTimer;
   protected boolean hasDirection;
   /**
    * When false, advanceFrame holds the last frame instead of wrapping to frame 0.
    */
   public boolean looping;
   /**
    * True only while the last frame is showing; cleared again as soon as the frame counter runs
    * past the end.
    */
   protected boolean animDone;
   protected boolean collidable;
   protected boolean enabled;
   /**
    * Draw extents in pixels relative to the position, swapped and negated by setState when
    * mirrored; draw shows the sprite only when they fit inside the screen.
    */
   protected int drawTop;
   protected int drawBottom;
   protected int drawLeft;
   protected int drawRight;
   /**
    * Ticks left in state 5 for type 101 before think switches it to state 4 at a new spot.
    */
   private int turnTimer;
   /**
    * Read from frames at construction.
    */
   protected int baseSpeed;
   protected EngineContext frames;
   protected short frameCount;
   /**
    * Collision box edges in pixels relative to the position; a box with zero width or height never
    * collides.
    */
   protected int boxLeft;
   protected int boxRight;
   protected int boxTop;
   protected int boxBottom;
   /**
    * These three references are set by attachTo and stay null until then.
    */
   protected MainCanvas layer;
   protected TileMap tileMap;
   protected GameScene scene;
   /**
    * Slot of this sprite in its scene, passed back to unregister, activateEntity and saveValue.
    */
   public int index;
   // positions and velocities are fixed point with 10 fractional bits
   public int posX;
   public int posY;
   public int velX;
   public int velY;
   public int accelX;
   public int accelY;
   /**
    * Low 16 bits name the animation and bits 31 and 30 mirror it; halt, turnTo, resolveCollision
    * and getMoveKind compare the whole word, mirror bits included.
    */
   public int state;
   /**
    * 1 while a moveTo glide is running; snapIfReached sets it back to 0.
    */
   public int moveMode;
   /**
    * Passed to drawFrame; load copies it from params[5].
    */
   public int extraParam;
   /**
    * Displacement for the coming step in fixed point; the wall checks shorten it when a blocking
    * cell lies in the way.
    */
   public int pendingDx;
   public int pendingDy;
   /**
    * Spawn position in fixed point, set by load and place; type 101 reappears relative to it.
    */
   public int startX;
   public int startY;
   /**
    * Extra passes of an animation: advanceFrame decrements it at each wrap and restarts from frame
    * 0 while it stays above zero.
    */
   public int repeatCount;
   /**
    * Raised when the current target is reached, and by findPath, to ask updatePath for the next
    * target; chooseDirection lowers it.
    */
   private boolean hasPath;
   /**
    * Fixed-point point that stepToTarget and followPath move towards.
    */
   private int targetX;
   private int targetY;
   /**
    * Index into path of the next waypoint to take.
    */
   private int pathIndex;
   /**
    * Waypoints as [tileX, tileY] pairs; null whenever no path is being walked.
    */
   private byte path[][];
   /**
    * Fixed-point alignment step done before the first waypoint; applyPathOffset spends the X part
    * first, then the Y part.
    */
   private int pathOffsetX;
   private int pathOffsetY;
   /**
    * Set when a glide or path leg snaps onto its target; moveTo clears it.
    */
   private boolean arrived;
   public boolean isAttached;
   /**
    * Rewritten by every draw call.
    */
   public boolean onScreen;
   /**
    * One-slot out parameter that the scan methods fill with the coordinate of the blocking cell.
    */
   int[] hitResult;
   /**
    * Set by detectLadder or markLadder and cleared only by clearLadder; while set, turnTo moves
    * diagonally and the wall checks take the box sides as -8 and +8 pixels when choosing cells to
    * scan.
    */
   public boolean onLadder;


   /**
    * Leaves frames null, so setState, draw and the box methods fail until a subclass supplies
    * frames.
    */
   protected TileSprite() {
      this.sequenceLength = 0;
      this.hitResult = new int[1];
   }

   /**
    * The sprite stays unattached, without scene or tileMap, until attachTo.
    */
   public TileSprite(int typeId, EngineContext frames) {
      this.sequenceLength = 0;
      this.hitResult = new int[1];
      this.typeId = typeId;
      this.frames = frames;
      this.baseSpeed = frames.getBaseSpeed();
      this.isAttached = false;
   }

   public int getType() {
      Object guard = null;
      return GameCanvas.checkFailed15()?0:this.typeId;
   }

   /**
    * Types 0 and 1 give a HomingSprite, 98 an EnemyScene, 118 a RewardScreen; for others, type 100
    * passes isSolidType and becomes a MoveSprite, while type 50 becomes a MonsterSprite.
    */
   public static final TileSprite create(int type, EngineContext frames) {
      switch(type) {
      case 0:
      case 1:
         return new HomingSprite(type, frames);
      case 98:
         return new EnemyScene(type, frames);
      case 118:
         return new RewardScreen(type, frames);
      default:
         return isSolidType(type)?new MoveSprite(type, frames):new MonsterSprite(type, frames);
      }
   }

   private static final boolean isSolidType(int type) {
      switch(type) {
      case 10:
      case 100:
         return true;
      default:
         return false;
      }
   }

   /**
    * reset runs first so enabled, velocity, blinkTimer and looping start fresh; the action's
    * collidable flag then overrides reset's default. Pixel coordinates become fixed point, e.g. x
    * 12 gives 12288.
    */
   public boolean load(Action action) {
      this.reset();
      this.posX = action.getX() << 10;
      this.posY = action.getY() << 10;
      this.startX = this.posX;
      this.startY = this.posY;
      this.extraParam = 0;
      int newState = action.getState();
      // Mirror flags must be in the state word before setState so the box and draw extents are
      // mirrored with it.
      if(action.isFlippedX()) {
         newState |= Integer.MIN_VALUE;
      }

      if(action.isFlippedY()) {
         newState |= 1073741824;
      }

      this.collidable = action.isCollidable();
      this.setState(newState);
      if(action.getParams() != null) {
         this.extraParam = action.getParams()[5];
         this.sequenceLength = action.getParams()[2];
      } else {
         this.sequenceLength = 0;
      }

      return true;
   }

   /**
    * Gives -1 when the action had no params.
    */
   public int getLastFrame() {
      return this.sequenceLength - 1;
   }

   /**
    * Leaves position, state, path and repeatCount untouched.
    */
   public void reset() {
      this.enabled = true;
      this.collidable = true;
      this.velY = this.velX = 0;
      this.blinkTimer = 0;
      this.looping = true;
   }

   /**
    * Takes coordinates already in fixed point, unlike load, and also makes them the start
    * position.
    */
   public void place(int x, int y, int newState) {
      this.posX = x;
      this.posY = y;
      this.startX = x;
      this.startY = y;
      this.setState(newState);
   }

   /**
    * Halting also zeroes velocity and swaps a walking state for its standing one.
    */
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
      this.halt();
   }

   /**
    * The map must be a GameScene or the cast throws; returns this so the call can be chained.
    */
   public TileSprite attachTo(GameMap map, int index) {
      this.index = index;
      this.isAttached = true;
      this.scene = (GameScene)map;
      this.layer = map.getMapLayer();
      this.tileMap = map.getEngine();
      return this;
   }

   /**
    * Needs attachTo first; the scene is told its list must be rebuilt.
    */
   public final void setCollidable(boolean collidable) {
      this.collidable = collidable;
      this.scene.markListDirty();
   }

   public void removeFromScene() {
      this.scene.unregister(this.index);
   }

   public void reportToScene() {
      Object guard = null;
      if(!GameCanvas.checkFailed15()) {
         this.scene.activateEntity(this.index);
      }
   }

   /**
    * Calling it with the current state still restarts the animation at frame 0, which is why
    * turnTo, scatter and scatterMirror compare before calling it.
    */
   public void setState(int newState) {
      this.state = newState;
      int animation = newState & '\uffff';
      // bit 31 mirrors the sprite horizontally, bit 30 vertically
      if((this.state & -2147483648) == 0) {
         this.boxLeft = this.frames.getBoxLeft(animation);
         this.boxRight = this.frames.getBoxRight(animation);
         this.drawRight = this.frames.getDrawRight();
         this.drawLeft = this.frames.getDrawLeft();
      } else {
         // Mirroring swaps and negates the edges: a box from -6 to 10 becomes -10 to 6.
         this.boxLeft = -this.frames.getBoxRight(animation);
         this.boxRight = -this.frames.getBoxLeft(animation);
         this.drawRight = -this.frames.getDrawLeft();
         this.drawLeft = -this.frames.getDrawRight();
      }

      if((this.state & 1073741824) == 0) {
         this.boxTop = this.frames.getBoxTop(animation);
         this.boxBottom = this.frames.getBoxBottom(animation);
         this.drawBottom = this.frames.getDrawBottom();
         this.drawTop = this.frames.getDrawTop();
      } else {
         this.boxTop = -this.frames.getBoxBottom(animation);
         this.boxBottom = -this.frames.getBoxTop(animation);
         this.drawBottom = -this.frames.getDrawTop();
         this.drawTop = -this.frames.getDrawBottom();
      }

      this.frameCount = this.frames.getFrameCount(animation);
      this.animFrame = 0;
      this.frameIndex = animation;
      this.animDone = false;
      // hasDirection is true whenever any of the top four bits is set, so a mirrored sprite counts
      // as having a direction.
      this.directionBits = this.state & -268435456;
      this.hasDirection = (this.state & -268435456) != 0;
   }

   /**
    * With frameCount 3 the frames run 0, 1, 2 (animDone true on 2); the counter then hits 3 and
    * wraps to 0 with animDone false, or stays on 2 when not looping.
    */
   public final void advanceFrame() {
      ++this.animFrame;
      if(this.animFrame == this.frameCount - 1) {
         this.animDone = true;
      }

      if(this.animFrame >= this.frameCount) {
         if(this.looping) {
            this.animFrame = 0;
         } else {
            --this.animFrame;
         }

         // A positive repeatCount restarts even a non-looping animation at frame 0.
         --this.repeatCount;
         if(this.repeatCount > 0) {
            this.animFrame = 0;
            this.animDone = false;
         }

         this.animDone = false;
      }

   }

   /**
    * canMove is called for its effect: a path step or glide step moves the sprite and makes it
    * return false, so each tick runs exactly one kind of motion.
    */
   public void update() {
      if(this.canMove()) {
         this.advanceFrame();
         this.velX += this.accelX;
         this.velY += this.accelY;
         this.posX += this.velX;
         this.posY += this.velY;
      }

   }

   /**
    * Types 95, 102, 105 and 107 stay quiet in animations 2 and 3 and otherwise report to the scene
    * once their animation reaches its last frame. Type 101 compares the whole state word: an
    * animation ending in state 4 or 5 leads to state 5 with a random countdown, while any other
    * state reports instead.
    */
   public void think() {
      switch(this.typeId) {
      case 95:
      case 102:
      case 105:
      case 107:
         int animation = this.state & '\uffff';
         if(animation != 3 && animation != 2) {
            if(this.animDone) {
               this.reportToScene();
            }
            break;
         }
         return;
      case 101:
         if(this.animDone) {
            if(this.state != 4 && this.state != 5) {
               this.reportToScene();
            } else {
               // setState(5) clears animDone, so this branch fires again only when the state-5
               // animation finishes, which also draws a fresh countdown.
               this.setState(5);
               this.turnTimer = 5 + GraphicsUtil.randomInt(20, true);
            }
         }

         // Runs in the same tick as the switch into state 5, so the first decrement happens at
         // once.
         if(this.state == 5) {
            --this.turnTimer;
            if(this.turnTimer == 0) {
               this.setState(4);
               // Reappears a random number of whole tiles, from GraphicsUtil.randomInt(9, true),
               // right of and above the start; the count is shifted to fixed point before scaling
               // by tile size.
               this.posX = this.startX + (GraphicsUtil.randomInt(9, true) << 10) * this.tileMap.tileWidth;
               this.posY = this.startY - (GraphicsUtil.randomInt(9, true) << 10) * this.tileMap.tileHeight;
            }
         }
      }

   }

   /** A disabled sprite stands locked in place. */
   public final boolean isLocked() {
      return !this.enabled;
   }

   public final boolean isCollidable() {
      return this.collidable;
   }

   /**
    * updatePath advances the path as a side effect, so this returns false for as long as a path
    * exists.
    */
   public final boolean isActive() {
      return !this.updatePath() && this.enabled;
   }

   /**
    * Both calls move the sprite when they apply; followPath runs first, and a running path keeps
    * the glide step from running.
    */
   public final boolean canMove() {
      return !this.followPath() && !this.stepToTarget();
   }

   public void draw(Graphics g, int viewX, int viewY, int offset) {
      this.onScreen = false;
      // while blinking, only every other frame is drawn
      if(this.blinkTimer == 0 || --this.blinkTimer > 0 && (this.blinkTimer & 1) != 0) {
         // offset is added on both axes.
         int screenX = (this.posX >> 10) - viewX + offset;
         int screenY = (this.posY >> 10) - viewY + offset;
         // The 176 by 208 pixel screen must hold the whole draw extent; a sprite partly past any
         // edge is not drawn and onScreen stays false.
         if(screenX + this.drawLeft >= 0 && screenX + this.drawRight <= 176) {
            if(screenY + this.drawTop >= 0 && screenY + this.drawBottom <= 208) {
               this.onScreen = true;

               // A failing drawFrame is printed and the foreground tiles are still redrawn.
               try {
                  this.frames.drawFrame(g, screenX, screenY, this.state, this.animFrame, this.extraParam);
               } catch (Exception e) {
                  e.printStackTrace();
               }

               this.drawTiles(g);
            }
         }
      }
   }

   // redraws the foreground tiles around the sprite over it
   private final void drawTiles(Graphics g) {
      // Window around the sprite: 15 pixels either side, 50 above and 3 below the position.
      TileMap map = this.tileMap;
      if(this.tileMap == null) {
         return;
      } else {
         int pixelX = this.posX >> 10;
         int pixelY = this.posY >> 10;
         int firstColumn = map.leftColumn(pixelX - 15);
         int lastColumn = map.rightColumn(pixelX + 15);
         int firstRow = map.topRow(pixelY - 50);
         int lastRow = map.bottomRow(pixelY + 3);

         for(int row = firstRow; row <= lastRow; ++row) {
            for(int column = firstColumn; column <= lastColumn; ++column) {
               // A cell is redrawn only if it and every cell below it down to lastRow are
               // foreground; with lastRow 7, row 5 needs rows 5, 6 and 7 to be foreground.
               if(this.isColumnBlocked(lastRow, column, row)) {
                  map.drawTile(g, column, row);
               }
            }
         }

      }
   }

   /**
    * Walks down from row while cells are foreground and returns true once a foreground cell at or
    * past lastRow is reached.
    */
   private final boolean isColumnBlocked(int lastRow, int column, int row) {
      TileMap map = this.tileMap;

      while(map.isForeground(column, row)) {
         if(row++ >= lastRow) {
            return true;
         }
      }

      return false;
   }

   public final boolean isOnScreen() {
      return this.onScreen;
   }

   /**
    * Edges are compared strictly, so boxes that only touch do not intersect: an own right edge of
    * 20 against left 20 gives false. A zero width or height on either box also gives false.
    */
   public boolean intersects(int left, int top, int right, int bottom) {
      if(this.boxLeft != this.boxRight && this.boxTop != this.boxBottom && left != right && top != bottom) {
         int ownLeft = (this.posX >> 10) + this.boxLeft;
         int ownRight = (this.posX >> 10) + this.boxRight;
         int ownTop = (this.posY >> 10) + this.boxTop;
         int ownBottom = (this.posY >> 10) + this.boxBottom;
         return ownRight > left && ownLeft < right && ownBottom > top && ownTop < bottom;
      } else {
         return false;
      }
   }

   /**
    * getBounds lists left, right, top, bottom; they are reordered to intersects' left, top, right,
    * bottom.
    */
   public final boolean collidesWithBox(Action action) {
      short[] bounds = action.getBounds();
      short left = bounds[0];
      short right = bounds[1];
      return this.intersects(left, bounds[2], right, bounds[3]);
   }

   /**
    * Pushes this sprite out of other along one axis chosen by the full state word: states 1 and 6
    * and their mirrored forms (Integer.MIN_VALUE plus 1 or 6) separate on X, states 0, 2, 5 and 7
    * on Y, and any other state is left alone. The facing edge ends flush with other's opposite
    * edge and velocity on that axis is zeroed.
    */
   protected final void resolveCollision(TileSprite other) {
      switch(this.state) {
      case -2147483647:
      case -2147483642:
      case 1:
      case 6:
         if(this.posX < other.posX) {
            this.posX = other.posX + (other.boxLeft << 10) - (this.boxRight << 10);
         } else {
            this.posX = other.posX + (other.boxRight << 10) - (this.boxLeft << 10);
         }

         this.velX = 0;
         break;
      case 0:
      case 2:
      case 5:
      case 7:
         if(this.posY < other.posY) {
            this.posY = other.posY + (other.boxTop << 10) - (this.boxBottom << 10);
         } else {
            this.posY = other.posY + (other.boxBottom << 10) - (this.boxTop << 10);
         }

         this.velY = 0;
      }

   }

   /**
    * Builds this sprite's world box and lets other test it, so a zero-sized box on either side
    * gives false.
    */
   public boolean collidesWith(TileSprite other) {
      int left = 0;
      int right = 0;
      int top = 0;
      int bottom = 0;
      left = this.boxLeft;
      right = this.boxRight;
      top = this.boxTop;
      bottom = this.boxBottom;
      if(left != right && top != bottom) {
         int worldLeft = left + (this.posX >> 10);
         int worldRight = right + (this.posX >> 10);
         return other.intersects(worldLeft, top + (this.posY >> 10), worldRight, bottom + (this.posY >> 10));
      } else {
         return false;
      }
   }

   /**
    * width is in the same fixed-point units as posX; half of it is taken off the position.
    */
   public int getLeft(int width) {
      return this.posX - (width >> 1);
   }

   public int getTop(int height) {
      return this.posY - (height >> 1);
   }

   /**
    * Integer division rounds towards zero, so with 16-pixel tiles pixels -1 to -15 also map to
    * tile 0.
    */
   public final int getTileX() {
      int pixelX = this.posX >> 10;
      return pixelX / this.tileMap.tileWidth;
   }

   public final int getTileY() {
      int pixelY = this.posY >> 10;
      return pixelY / this.tileMap.tileHeight;
   }

   public final int getPosX() {
      return this.posX;
   }

   public final int getPosY() {
      return this.posY;
   }

   public final int getPixelX() {
      return this.posX >> 10;
   }

   public final int getPixelY() {
      return this.posY >> 10;
   }

   public final void setPos(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   /**
    * Aims at the tile's top-left corner, unlike waypoints which use tile centres, with constant
    * velocity distance / steps: from pixel 32 to tile 4 of 16-pixel tiles gives target 65536 and,
    * with steps 8, velX 4096, four pixels per tick. Truncation can leave it short after steps
    * ticks; it keeps moving until snapIfReached sees it pass. steps of 0 throws
    * ArithmeticException.
    */
   public void moveTo(int tileX, int tileY, int steps) {
      this.arrived = false;
      this.moveMode = 1;
      this.targetX = (tileX << 10) * this.tileMap.tileWidth;
      this.targetY = (tileY << 10) * this.tileMap.tileHeight;
      this.velY = (this.targetY - this.posY) / steps;
      this.velX = (this.targetX - this.posX) / steps;
   }

   public void setPixelPosition(int x, int y) {
      int pixelX = x;
      int pixelY = y;
      this.posX = pixelX << 10;
      this.posY = pixelY << 10;
   }

   /**
    * Also the tile's top-left corner, in fixed point.
    */
   public void setTilePosition(int tileX, int tileY, int newState) {
      this.posX = (tileX << 10) * this.tileMap.tileWidth;
      this.posY = (tileY << 10) * this.tileMap.tileHeight;
      this.setState(newState);
   }

   /**
    * Each direction code sets 5 pixels per tick (5120) on one axis: Integer.MIN_VALUE plus 6 left,
    * 6 right, 5 down, 7 up; other codes leave velocity as it was. On a path, type 10 then takes
    * state 3 while keeping that velocity.
    */
   protected void turnTo(int direction) {
      if(this.path != null) {
         switch(direction) {
         case -2147483642:
            this.velX = -5120;
            this.velY = 0;
            break;
         case 5:
            this.velX = 0;
            this.velY = 5120;
            break;
         case 6:
            this.velX = 5120;
            this.velY = 0;
            break;
         case 7:
            this.velX = 0;
            this.velY = -5120;
         }

         switch(this.typeId) {
         case 10:
            direction = 3;
         }
      } else {
         switch(direction) {
         case -2147483642:
            this.velX = -5120;
            this.velY = 0;
            break;
         case 5:
            this.velX = 0;
            this.velY = 5120;
            break;
         case 6:
            this.velX = 5120;
            this.velY = 0;
            break;
         case 7:
            this.velX = 0;
            this.velY = -5120;
         }
      }

      // On a ladder the diagonal helpers set both velocity and state and end the call; level 24
      // uses the mirrored diagonals.
      if(this.onLadder) {
         if(this.scene.getCurrentLevel() == 24) {
            if(this.scatterMirror(direction)) {
               return;
            }
         } else if(this.scatter(direction)) {
            return;
         }
      }

      // Skipping an unchanged state keeps the walking animation running instead of restarting it.
      if(this.state != direction) {
         this.setState(direction);
      }

   }

   public final void stop() {
      this.halt();
   }

   /**
    * Maps each moving state to its standing one: mirrored 6 to mirrored 1, 5 to 0, 6 to 1, 7 to 2;
    * other states keep their animation. Velocity is zeroed in every case.
    */
   protected void halt() {
      this.velX = this.velY = 0;
      switch(this.state) {
      case -2147483642:
         this.setState(-2147483647);
         break;
      case 5:
         this.setState(0);
         break;
      case 6:
         this.setState(1);
         break;
      case 7:
         this.setState(2);
      }

   }

   /**
    * Same integration as update followed by an arrival check; returns true on every tick of the
    * glide so canMove reports false.
    */
   public boolean stepToTarget() {
      if(this.moveMode == 1) {
         this.advanceFrame();
         this.velX += this.accelX;
         this.velY += this.accelY;
         this.posX += this.velX;
         this.posY += this.velY;
         this.stopIfArrived();
         return true;
      } else {
         return false;
      }
   }

   /**
    * snapIfReached already places the sprite and ends the glide; this also stops it.
    */
   private void stopIfArrived() {
      if(this.snapIfReached()) {
         this.velX = this.velY = 0;
      }

   }

   public boolean hasArrived() {
      return this.arrived;
   }

   /**
    * Judges arrival on the first moving axis only, testing velX before velY, and treats zero
    * velocity as arrived; for a diagonal glide, passing targetX snaps both coordinates even if Y
    * has not got there. Setting hasPath sends updatePath on to the next target.
    */
   private final boolean snapIfReached() {
      if(this.velX > 0) {
         if(this.posX < this.targetX) {
            return false;
         }
      } else if(this.velX < 0) {
         if(this.posX > this.targetX) {
            return false;
         }
      } else if(this.velY > 0) {
         if(this.posY < this.targetY) {
            return false;
         }
      } else if(this.velY < 0) {
         if(this.posY > this.targetY) {
            return false;
         }
      }

      this.posX = this.targetX;
      this.posY = this.targetY;
      this.moveMode = 0;
      this.hasPath = true;
      this.arrived = true;
      return true;
   }

   /**
    * Groups each standing state with its moving form: mirrored 1 or 6 give 0, 1 or 6 give 1, 0 or
    * 5 give 3; everything else, 2 and 7 included, gives 2.
    */
   protected final int getMoveKind() {
      switch(this.state) {
      case -2147483647:
      case -2147483642:
         return 0;
      case 0:
      case 5:
         return 3;
      case 1:
      case 6:
         return 1;
      default:
         return 2;
      }
   }

   private final boolean hasPathOffset() {
      return this.pathOffsetX != 0 || this.pathOffsetY != 0;
   }

   /**
    * Unlike stepToTarget it adds no acceleration and leaves velocity set after snapping;
    * chooseDirection picks the next velocity on the following updatePath.
    */
   private boolean followPath() {
      if(this.path != null) {
         this.advanceFrame();
         this.posX += this.velX;
         this.posY += this.velY;
         this.snapIfReached();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Only when the last leg has ended does it pick a new target: pending alignment first, then the
    * next waypoint, then a direction. Returns true for as long as path is set.
    */
   private boolean updatePath() {
      if(this.path == null) {
         return false;
      } else {
         if(this.hasPath) {
            if(this.hasPathOffset()) {
               this.applyPathOffset();
            } else {
               this.advanceWaypoint();
            }

            this.chooseDirection();
         }

         return true;
      }
   }

   /**
    * Spends one axis per leg: X first, Y on the next leg.
    */
   private final void applyPathOffset() {
      if(this.pathOffsetX != 0) {
         this.targetX = this.posX + this.pathOffsetX;
         this.targetY = this.posY;
         this.pathOffsetX = 0;
      } else if(this.pathOffsetY != 0) {
         this.targetX = this.posX;
         this.targetY = this.posY + this.pathOffsetY;
         this.pathOffsetY = 0;
      }

   }

   public final boolean hasNoPath() {
      return this.path == null;
   }

   /**
    * The path starts at the tile holding the position. Setting the target to the current position
    * makes the first updatePath act at once, and pathIndex 1 skips waypoint 0. If the finder
    * yields null, the length check in computePathBounds throws, the error is printed and the
    * sprite stays out of path mode.
    */
   public final void findPath(int tileX, int tileY) {
      PathFinder finder = PathFinder.getInstance();
      TileMap map = this.tileMap;
      this.path = finder.findPath((this.posX >> 10) / map.tileWidth, (this.posY >> 10) / map.tileHeight, tileX, tileY, map);

      try {
         this.computePathBounds();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.targetX = this.posX;
      this.targetY = this.posY;
      this.hasPath = true;
      this.pathIndex = 1;
   }

   // offset needed to line the sprite up with the segment between the first two waypoints
   private final void computePathBounds() {
      Object guard = null;
      if(GameCanvas.checkFailed8()) {
         return;
      }

      if(this.path.length < 2) {
         return;
      }

      TileMap map = this.tileMap;
      int pixelX = this.posX >> 10;
      int pixelY = this.posY >> 10;
      int firstX = this.path[0][0] * map.tileWidth + (map.tileWidth >> 1);
      int firstY = this.path[0][1] * map.tileHeight + (map.tileHeight >> 1);
      int secondX = this.path[1][0] * map.tileWidth + (map.tileWidth >> 1);
      int secondY = this.path[1][1] * map.tileHeight + (map.tileHeight >> 1);
      // With 16-pixel tiles and waypoints (2,3) and (3,3), the centres span X 40 to 56 and Y 56; a
      // sprite at pixel (35, 60) gets offsets +5 and -4, stored as 5120 and -4096.
      int minX = Math.min(firstX, secondX);
      int maxX = Math.max(firstX, secondX);
      if(pixelX < minX) {
         this.pathOffsetX = minX - pixelX;
      } else if(maxX < pixelX) {
         this.pathOffsetX = maxX - pixelX;
      } else {
         this.pathOffsetX = 0;
      }

      int minY = Math.min(firstY, secondY);
      int maxY = Math.max(firstY, secondY);
      if(pixelY < minY) {
         this.pathOffsetY = minY - pixelY;
      } else if(maxY < pixelY) {
         this.pathOffsetY = maxY - pixelY;
      } else {
         this.pathOffsetY = 0;
      }

      this.pathOffsetX <<= 10;
      this.pathOffsetY <<= 10;
   }

   /**
    * True for sprite id 10 unless animation 4; id 11 in animations 0, 3 or 4; id 23 unless 6; id
    * 12 only in 0; ids 13 to 21 only in 1; id 24 only in 0; any other id gives false.
    */
   public boolean isTriggered() {
      if(this.frames.getSpriteId() == 10 && this.frameIndex != 4 || this.frames.getSpriteId() == 11 && (this.frameIndex == 0 || this.frameIndex == 3 || this.frameIndex == 4)) {
         return true;
      } else if(this.frames.getSpriteId() == 23 && this.frameIndex != 6) {
         return true;
      } else {
         // Id 12 is settled on the first pass of the loop, so later passes only matter for 13 to
         // 21.
         for(int id = 12; id < 22; ++id) {
            if(this.frames.getSpriteId() == 12) {
               if(this.frameIndex == 0) {
                  return true;
               }

               return false;
            }

            if(this.frames.getSpriteId() == id && this.frameIndex == 1) {
               return true;
            }
         }

         return this.frames.getSpriteId() == 24 && this.frameIndex == 0;
      }
   }

   /**
    * Targets the centre of the next tile in fixed point: waypoint (4,2) on 16-pixel tiles gives
    * pixel (72, 40), i.e. 73728 and 40960. Past the end it halts and drops the path, so isActive
    * and canMove leave path mode.
    */
   private void advanceWaypoint() {
      if(this.pathIndex >= this.path.length) {
         this.halt();
         this.path = null;
      } else {
         TileMap map = this.tileMap;
         this.targetX = (this.path[this.pathIndex][0] * map.tileWidth + (map.tileWidth >> 1)) << 10;
         this.targetY = (this.path[this.pathIndex][1] * map.tileHeight + (map.tileHeight >> 1)) << 10;
         ++this.pathIndex;
      }

   }

   /**
    * X is settled before Y, so each leg walks horizontally first; already on target, the sprite
    * halts.
    */
   private final void chooseDirection() {
      this.hasPath = false;
      if(this.posX > this.targetX) {
         this.turnTo(-2147483642);
      } else if(this.posX < this.targetX) {
         this.turnTo(6);
      } else if(this.posY > this.targetY) {
         this.turnTo(7);
      } else if(this.posY < this.targetY) {
         this.turnTo(5);
      } else {
         this.halt();
      }

   }

   /**
    * Checks only a leftward pendingDx. Cells from the column of the current left edge to that of
    * the destination are tested on every row the box covers, solid tiles first and special tiles
    * second. A hit zeroes velX and cuts pendingDx so the left edge lands one pixel right of the
    * hit cell: a hit at 32 with 16-pixel cells leaves the edge at 49.
    */
   public boolean checkLeftWall() {
      Object guard = null;
      if(GameCanvas.checkFailed15()) {
         return false;
      }

      if(this.pendingDx >= 0) {
         return false;
      } else {
         int left = 0;
         int right = 0;
         // The ladder width only changes which columns are scanned; the cut still uses boxLeft.
         if(this.onLadder) {
            left = -8;
            right = 8;
         } else {
            left = this.boxLeft;
            right = this.boxRight;
         }

         TileMap map = this.tileMap;
         int cellWidth = map.cellWidth;
         int cellHeight = map.cellHeight;
         int fromX = map.leftColumn((this.posX >> 10) + left) * cellWidth;
         int toX = map.leftColumn((this.posX + this.pendingDx >> 10) + left) * cellWidth;
         int topY = map.topRow((this.posY >> 10) + this.boxTop) * cellHeight;
         int bottomY = map.bottomRow((this.posY >> 10) + this.boxBottom) * cellHeight;

         for(int y = topY; y <= bottomY; y += cellHeight) {
            if(this.scanLine(fromX, y, toX, y, -cellWidth, 0, this.hitResult)) {
               this.velX = 0;
               this.pendingDx = (this.hitResult[0] + cellWidth << 10) - (this.posX + (this.boxLeft - 1 << 10));
               return true;
            }
         }

         // Top and bottom rows each ignore one special kind: the top row ignores type 9 when the
         // destination top edge is more than 8 pixels below the row, else type 10; the bottom row
         // ignores type 10 when the row is more than 8 pixels below the destination bottom edge,
         // else type 9. Middle rows ignore nothing.
         for(int y = topY; y <= bottomY; y += cellHeight) {
            int skipKind = -1;
            if(y == topY) {
               if((this.posY + this.pendingDy >> 10) + this.boxTop - y > 8) {
                  skipKind = 2;
               } else {
                  skipKind = 1;
               }
            } else if(y == bottomY) {
               if(y - ((this.posY + this.pendingDy >> 10) + this.boxBottom) > 8) {
                  skipKind = 1;
               } else {
                  skipKind = 2;
               }
            }

            if(this.scanLineFiltered(fromX, y, toX, y, -cellWidth, 0, this.hitResult, skipKind, 0)) {
               this.velX = 0;
               this.pendingDx = (this.hitResult[0] + cellWidth << 10) - (this.posX + (this.boxLeft - 1 << 10));
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Mirror of checkLeftWall for a rightward pendingDx; a hit leaves the right edge one pixel left
    * of the hit cell, so a hit at 64 leaves it at 63.
    */
   public boolean checkRightWall() {
      int left = 0;
      int right = 0;
      if(this.onLadder) {
         left = -8;
         right = 8;
      } else {
         left = this.boxLeft;
         right = this.boxRight;
      }

      if(this.pendingDx <= 0) {
         return false;
      } else {
         TileMap map = this.tileMap;
         int cellWidth = map.cellWidth;
         int cellHeight = map.cellHeight;
         int fromX = map.rightColumn((this.posX >> 10) + right) * cellWidth;
         int toX = map.rightColumn((this.posX + this.pendingDx >> 10) + right) * cellWidth;
         int topY = map.topRow((this.posY >> 10) + this.boxTop) * cellHeight;
         int bottomY = map.bottomRow((this.posY >> 10) + this.boxBottom) * cellHeight;

         int y;
         for(y = topY; y <= bottomY; y += cellHeight) {
            if(this.scanLine(fromX, y, toX, y, cellWidth, 0, this.hitResult)) {
               this.velX = 0;
               this.pendingDx = (this.hitResult[0] << 10) - (this.posX + (this.boxRight + 1 << 10));
               return true;
            }
         }

         // Same top and bottom row rules as checkLeftWall.
         for(y = topY; y <= bottomY; y += cellHeight) {
            int skipKind = -1;
            if(y == topY) {
               if((this.posY + this.pendingDy >> 10) + this.boxTop - y > 8) {
                  skipKind = 2;
               } else {
                  skipKind = 1;
               }
            } else if(y == bottomY) {
               if(y - ((this.posY + this.pendingDy >> 10) + this.boxBottom) > 8) {
                  skipKind = 1;
               } else {
                  skipKind = 2;
               }
            }

            if(this.scanLineFiltered(fromX, y, toX, y, cellWidth, 0, this.hitResult, skipKind, 0)) {
               this.velX = 0;
               this.pendingDx = (this.hitResult[0] << 10) - (this.posX + (this.boxRight + 1 << 10));
               return true;
            }
         }

         return false;
      }
   }

   /**
    * For an upward pendingDy, scans the columns under the box from the current top row to the
    * destination's; a hit leaves the top edge one pixel below the hit cell, so a hit at 32 with
    * 16-pixel cells leaves it at 49.
    */
   public boolean checkUpWall() {
      int left = 0;
      int right = 0;
      if(this.onLadder) {
         left = -8;
         right = 8;
      } else {
         left = this.boxLeft;
         right = this.boxRight;
      }

      if(this.pendingDy >= 0) {
         return false;
      } else {
         TileMap map = this.tileMap;
         int cellWidth = map.cellWidth;
         int cellHeight = map.cellHeight;
         int leftX = map.leftColumn((this.posX >> 10) + left) * cellWidth;
         int rightX = map.rightColumn((this.posX >> 10) + right) * cellWidth;
         int fromY = map.topRow((this.posY >> 10) + this.boxTop) * cellHeight;
         int toY = map.topRow((this.posY + this.pendingDy >> 10) + this.boxTop) * cellHeight;

         int x;
         for(x = leftX; x <= rightX; x += cellWidth) {
            if(this.scanLine(x, fromY, x, toY, 0, -cellHeight, this.hitResult)) {
               this.velY = 0;
               this.pendingDy = (this.hitResult[0] + cellHeight << 10) - (this.posY + (this.boxTop - 1 << 10));
               return true;
            }
         }

         // Left and right columns each ignore one kind: the left column ignores type 11 when the
         // destination left edge is more than 8 pixels right of it, else type 12; the right column
         // ignores 12 when it lies more than 8 pixels past the destination right edge, else 11.
         // Types 9 and 10 block vertical moves regardless.
         for(x = leftX; x <= rightX; x += cellWidth) {
            int skipKind = -1;
            if(x == leftX) {
               if((this.posX + this.pendingDx >> 10) + left - x > 8) {
                  skipKind = 4;
               } else {
                  skipKind = 3;
               }
            } else if(x == rightX) {
               if(x - ((this.posX + this.pendingDx >> 10) + right) > 8) {
                  skipKind = 3;
               } else {
                  skipKind = 4;
               }
            }

            if(this.scanLineFiltered(x, fromY, x, toY, 0, -cellHeight, this.hitResult, 0, skipKind)) {
               this.velY = 0;
               this.pendingDy = (this.hitResult[0] + cellHeight << 10) - (this.posY + (this.boxTop - 1 << 10));
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Downward counterpart of checkUpWall; a hit leaves the bottom edge one pixel above the hit
    * cell.
    */
   public boolean checkDownWall() {
      Object guard = null;
      if(GameCanvas.checkFailed8()) {
         return false;
      }

      int left = 0;
      int right = 0;
      if(this.onLadder) {
         left = -8;
         right = 8;
      } else {
         left = this.boxLeft;
         right = this.boxRight;
      }

      if(this.pendingDy <= 0) {
         return false;
      } else {
         TileMap map = this.tileMap;
         int cellWidth = map.cellWidth;
         int cellHeight = map.cellHeight;
         int leftX = map.leftColumn((this.posX >> 10) + left) * cellWidth;
         int rightX = map.rightColumn((this.posX >> 10) + right) * cellWidth;
         int fromY = map.bottomRow((this.posY >> 10) + this.boxBottom) * cellHeight;
         int toY = map.bottomRow((this.posY + this.pendingDy >> 10) + this.boxBottom) * cellHeight;

         int x;
         for(x = leftX; x <= rightX; x += cellWidth) {
            if(this.scanLine(x, fromY, x, toY, 0, cellHeight, this.hitResult)) {
               this.velY = 0;
               this.pendingDy = (this.hitResult[0] << 10) - (this.posY + (this.boxBottom + 1 << 10));
               return true;
            }
         }

         for(x = leftX; x <= rightX; x += cellWidth) {
            int skipKind = -1;
            if(x == leftX) {
               if((this.posX + this.pendingDx >> 10) + left - x > 8) {
                  skipKind = 4;
               } else {
                  skipKind = 3;
               }
            } else if(x == rightX) {
               if(x - ((this.posX + this.pendingDx >> 10) + right) > 8) {
                  skipKind = 3;
               } else {
                  skipKind = 4;
               }
            }

            if(this.scanLineFiltered(x, fromY, x, toY, 0, cellHeight, this.hitResult, 0, skipKind)) {
               this.velY = 0;
               this.pendingDy = (this.hitResult[0] << 10) - (this.posY + (this.boxBottom + 1 << 10));
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Walks cell by cell from start to end coordinate inclusive, horizontally along fromY when
    * stepX is nonzero and vertically along fromX otherwise, the sign of the step giving the
    * direction. The first tile of type 1, 3, 5 or 30 stops it and its coordinate goes into
    * result[0].
    */
   public boolean scanLine(int fromX, int fromY, int toX, int toY, int stepX, int stepY, int[] result) {
      Object guard = null;
      if(GameCanvas.checkFailed15()) {
         return false;
      } else {
         TileMap map = this.tileMap;
         int x = fromX;
         int y = fromY;
         if(stepX != 0) {
            if(stepX < 0) {
               while(x >= toX) {
                  if(this.isSolidTile(map.tileTypeAt(x, fromY))) {
                     result[0] = x;
                     return true;
                  }

                  x += stepX;
               }

               return false;
            }

            while(x <= toX) {
               if(this.isSolidTile(map.tileTypeAt(x, fromY))) {
                  result[0] = x;
                  return true;
               }

               x += stepX;
            }

            return false;
         } else if(stepY < 0) {
            while(y >= toY) {
               if(this.isSolidTile(map.tileTypeAt(fromX, y))) {
                  result[0] = y;
                  return true;
               }

               y += stepY;
            }

            return false;
         } else {
            while(y <= toY) {
               if(this.isSolidTile(map.tileTypeAt(fromX, y))) {
                  result[0] = y;
                  return true;
               }

               y += stepY;
            }

            return false;
         }
      }
   }

   /**
    * Same walk, testing four tile kinds in the order 9, 10, 12, 11. Horizontal walks may ignore 9
    * (skipHorizontal 2) or 10 (1); vertical walks may ignore 12 (skipVertical 3) or 11 (4); any
    * other value ignores nothing.
    */
   public boolean scanLineFiltered(int fromX, int fromY, int toX, int toY, int stepX, int stepY, int[] result, int skipHorizontal, int skipVertical) {
      TileMap map = this.tileMap;
      int x = fromX;
      int y = fromY;
      int tile;
      if(stepX != 0) {
         if(stepX < 0) {
            while(x >= toX) {
               tile = map.tileTypeAt(x, fromY);
               if(this.isTrapTile(tile) && skipHorizontal != 2) {
                  result[0] = x;
                  return true;
               }

               if(this.isDoorTile(tile) && skipHorizontal != 1) {
                  result[0] = x;
                  return true;
               }

               if(this.isHazardTile(tile)) {
                  result[0] = x;
                  return true;
               }

               if(this.isWaterTile(tile)) {
                  result[0] = x - 8;
                  return true;
               }

               x += stepX;
            }

            return false;
         }

         while(x <= toX) {
            tile = map.tileTypeAt(x, fromY);
            if(this.isTrapTile(tile) && skipHorizontal != 2) {
               result[0] = x;
               return true;
            }

            if(this.isDoorTile(tile) && skipHorizontal != 1) {
               result[0] = x;
               return true;
            }

            if(this.isHazardTile(tile)) {
               result[0] = x - 8;
               return true;
            }

            if(this.isWaterTile(tile)) {
               result[0] = x;
               return true;
            }

            x += stepX;
         }

         return false;
      } else if(stepY < 0) {
         while(y >= toY) {
            tile = map.tileTypeAt(fromX, y);
            if(this.isTrapTile(tile)) {
               result[0] = y - 8;
               return true;
            }

            if(this.isDoorTile(tile)) {
               result[0] = y;
               return true;
            }

            if(this.isHazardTile(tile) && skipVertical != 3) {
               result[0] = y;
               return true;
            }

            if(this.isWaterTile(tile) && skipVertical != 4) {
               result[0] = y;
               return true;
            }

            y += stepY;
         }

         return false;
      } else {
         while(y <= toY) {
            tile = map.tileTypeAt(fromX, y);
            if(this.isTrapTile(tile)) {
               result[0] = y;
               return true;
            }

            if(this.isDoorTile(tile)) {
               result[0] = y - 8;
               return true;
            }

            if(this.isHazardTile(tile) && skipVertical != 3) {
               result[0] = y;
               return true;
            }

            if(this.isWaterTile(tile) && skipVertical != 4) {
               result[0] = y;
               return true;
            }

            y += stepY;
         }

         return false;
      }
   }

   public boolean isSolidTile(int tile) {
      return tile == 1 || tile == 30 || tile == 3 || tile == 5;
   }

   public boolean isTrapTile(int tile) {
      return tile == 9;
   }

   public boolean isDoorTile(int tile) {
      return tile == 10;
   }

   public boolean isHazardTile(int tile) {
      Object guard = null;
      if(GameCanvas.checkFailed8()) {
         return false;
      } else {
         return tile == 12;
      }
   }

   public boolean isWaterTile(int tile) {
      return tile == 11;
   }

   public final boolean isLadderTile(int tile) {
      return tile == 8 || tile == 7;
   }

   /**
    * Sets onLadder if any cell under the box is type 7 or 8, stopping at the first; it never
    * clears the flag, so clearLadder has to run first for the result to reflect the current
    * position. Any exception is printed and ends the scan.
    */
   public final void detectLadder() {
      try {
         TileMap map = this.tileMap;
         int cellWidth = map.cellWidth;
         int cellHeight = map.cellHeight;
         int leftX = ((this.posX >> 10) + this.boxLeft) / cellWidth * cellWidth;
         int rightX = ((this.posX >> 10) + this.boxRight) / cellWidth * cellWidth;
         int topY = ((this.posY >> 10) + this.boxTop) / cellHeight * cellHeight;
         int bottomY = ((this.posY >> 10) + this.boxBottom) / cellHeight * cellHeight;

         for(int x = leftX; x <= rightX; x += cellWidth) {
            for(int y = topY; y <= bottomY; y += cellHeight) {
               if(this.markLadder(this.tileMap.tileTypeAt(x, y))) {
                  return;
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void clearLadder() {
      this.onLadder = false;
   }

   public boolean markLadder(int tile) {
      if(this.isLadderTile(tile)) {
         this.onLadder = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Replaces the straight step with a diagonal of equal components; the division runs before the
    * shift, so each component is a whole number of pixels per tick. Left or up go up-left in state
    * 7, down or right go down-right in state 6, and other codes return false so turnTo carries on.
    */
   private boolean scatter(int direction) {
      switch(direction) {
      case -2147483642:
      case 7:
         this.velX = -(5 * GraphicsUtil.sinDeg(45) / 1024 << 10);
         this.velY = -(5 * GraphicsUtil.sinDeg(45) / 1024 << 10);
         if(this.state != 7) {
            this.setState(7);
         }

         return true;
      case 5:
      case 6:
         this.velX = 5 * GraphicsUtil.sinDeg(45) / 1024 << 10;
         this.velY = 5 * GraphicsUtil.sinDeg(45) / 1024 << 10;
         if(this.state != 6) {
            this.setState(6);
         }

         return true;
      default:
         return false;
      }
   }

   /**
    * Level-24 form: left or down move down-left in mirrored state 6, right or up move up-right in
    * state 7.
    */
   private boolean scatterMirror(int direction) {
      switch(direction) {
      case -2147483642:
      case 5:
         this.velX = -(5 * GraphicsUtil.sinDeg(45) / 1024 << 10);
         this.velY = 5 * GraphicsUtil.sinDeg(45) / 1024 << 10;
         if(this.state != -2147483642) {
            this.setState(-2147483642);
         }

         return true;
      case 6:
      case 7:
         this.velX = 5 * GraphicsUtil.sinDeg(45) / 1024 << 10;
         this.velY = -5 * GraphicsUtil.sinDeg(45) / 1024 << 10;
         if(this.state != 7) {
            this.setState(7);
         }

         return true;
      default:
         return false;
      }
   }

   /**
    * Draw layer by type: 22 and 31 give 1; 101, 102, 105 and 107 give 3; 124 gives 0; all others
    * 2.
    */
   public int getLayer() {
      switch(this.typeId) {
      case 22:
      case 31:
         return 1;
      case 101:
      case 102:
      case 105:
      case 107:
         return 3;
      case 124:
         return 0;
      default:
         return 2;
      }
   }

   /**
    * Stores 1 in the map layer under this sprite's index; goes through scene, so attachTo must
    * have run.
    */
   public void notifyStage() {
      this.scene.getMapLayer().saveValue(this.index, 1);
   }

   public static boolean isSpecialState(int value) {
      return value == 1 || value == 59 || value == 57 || value == 69 || value == 70;
   }
}
