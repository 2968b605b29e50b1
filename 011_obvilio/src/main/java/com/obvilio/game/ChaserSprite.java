/*
 * Patrols back and forth around its spawn point. When the player touches it, it winds up and
 * strikes: it waits 10 ticks in animation 1, then plays animation 2. When that animation ends, it
 * hurts the player if the player is still touching it and is neither knocked out nor blinking, and
 * then it removes itself. patrol runs first on each tick and zeroes horizontal speed outside
 * animation 0, so the chaser stands still while striking. A wall hit on either side turns it
 * around at 1024 per tick.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

public final class ChaserSprite extends Actor
{
   private int startX;
   
   private int offsetX;
   
   private int waitFrames;
   
   public ChaserSprite(int idx, ActorSprite spr)
   {
      super(idx, spr);
   }
   
   public boolean loadFromBytes(byte[] data)
   {
      super.loadFromBytes(data);
      // Re-applies the loaded position through setPosition, so startX, prevPosY and both counters
      // match the loaded spot.
      setPosition(posX, posY);
      return true;
   }
   
   public void reset()
   {
      super.reset();
      prevOnGround = false;
   }
   
   public void setPosition(int x, int y)
   {
      posX = x;
      posY = y;
      startX = x;
      prevPosY = y;
      offsetX = 0;
      waitFrames = 0;
   }
   
   protected void onHitTile(int tx, int ty, int type)
   {
      switch (type)
      {
         // Tile type 40 leaves vertical speed unchanged; every other tile type stops it.
         case 40:
            break;
         default:
            speedY = 0;
            break;
      }
   }
      
   protected void onRightHit(int tx, int ty, int type)
   {
      speedX = -1024;
      facingRight = false;
   }
   
   protected void onLeftHit(int tx, int ty, int type)
   {
      speedX = 1024;
      facingRight = true;
   }
   
   public void onTick()
   {
      GameLevel level = getLevel();
      
      patrol();
      
      switch (frameNo)
      {
      case 0:
         if (level.touchesActor(this, 0))
         {
            setAnimation(1);
         }
         waitFrames = 0;
         break;
      case 1:
         waitFrames++;
         // This is an equality test, so the switch to animation 2 happens once, on the tenth tick
         // after entering animation 1.
         if (waitFrames == 10)
         {
            setAnimation(2);
         }
         break;
      case 2:
         if (animEnded)
         {
            if (level.touchesActor(this, 0) && !level.isKnockedOut() && !level.isBlinking())
            {
               level.hurt();
            }
            unregister();
         }
         break;
      }
      
      // clean-up
      
      int dx = (posX - level.posX) >> 10;
      int dy = (posY - level.posY) >> 10;
      // dx and dy are signed, so only a sprite more than 480 units right of the player or 640
      // units below it is removed; one far to the left or above is kept.
      if (dx > 480 || dy > 640)
      {
         unregister();
      }
   }
   
   private void patrol()
   {
      if (frameNo != 0)
      {
         speedX = 0;
         return;
      }
      
      // walk back and forth within 240 pixels of the start position
      offsetX = startX - posX;
      if (facingRight)
      {
         if (offsetX > -(240 << 10))
         {
            speedX = 1024;
            deltaX = speedX;
         } else
         {
            speedX = -1024;
            facingRight = false;
            setAnimation(0);
         }
      } else
      {
         if (offsetX < (240 << 10))
         {
            speedX = -1024;
            deltaX = speedX;
         } else
         {
            speedX = 1024;
            facingRight = true;
            setAnimation(0);
         }
      }
   }
}
