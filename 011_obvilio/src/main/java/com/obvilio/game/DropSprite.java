/*
 * Supports two separate motions. As a placed object, startFall sets phase 1, and onTick
 * accelerates it downward by 1<<10 per tick until posY reaches targetY; there it snaps into place
 * and stops in phase 2, while update only calls moveStep. After dropFromPlayer, it is launched
 * upward with gravity, runs the full Actor update, and removes itself 10 ticks later.
 * scoreByDistance turns a vertical distance into the value returned by getPoints.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

public final class DropSprite extends Actor
{
   int points;
   
   int phase;

   public int targetY;

   boolean falling;

   int fallDelay;

   public DropSprite(int idx, ActorSprite gfx)
   {
      super(idx, gfx);
   }
   
   public void reset()
   {
      super.reset();
      phase = 0;
      points = 0;
      falling = false;
   }

   public boolean loadFromBytes(byte[] data)
   {
      super.loadFromBytes(data);
      falling = false;
      return true;
   }

   public void update()
   {
      if (falling)
      {
         super.update();
      } else
      {
         moveStep();
      }
   }

   public void onTick()
   {
      if (falling)
      {
         if (fallDelay > 0)
         {
            fallDelay--;
            return;
         }
         unregister();
      } else if (phase == 1)
      {
         posY += speedY;
         speedY += accelY;
         // targetY is held in whole units, so it is shifted to match the fixed-point posY before
         // comparing.
         int ty = targetY << 10;

         if (posY >= ty)
         {
            speedY = 0;
            accelY = 0;
            phase = 2;
            posY = ty;
         }
      }
   }

   public void startFall()
   {
      phase = 1;
      speedY = 0;
      accelY = 1 << 10;
   }

   public void scoreByDistance(int yDist)
   {
      if (yDist < 0)
      {
         yDist = -yDist;
      }

      // The bands scale with tileMap.subCols. For example, with subCols 16, a distance of 50 falls
      // within 4*16=64 and scores 200, and any distance over 192 scores 10000.
      if (yDist < (1 * tileMap.subCols))
      {
         points = 0;
      } else if (yDist <= (2 * tileMap.subCols))
      {
         points = 200;
      } else if (yDist <= (4 * tileMap.subCols))
      {
         points = 200;
      } else if (yDist <= (6 * tileMap.subCols))
      {
         points = 400;
      } else if (yDist <= (8 * tileMap.subCols))
      {
         points = 800;
      }

      else if (yDist <= (10 * tileMap.subCols))
      {
         points = 2000;
      } else if (yDist <= (11 * tileMap.subCols))
      {
         points = 4000;
      } else if (yDist <= (12 * tileMap.subCols))
      {
         points = 8000;
      }

      else
      {
         points = 10000;
      }
   }

   public int getPoints()
   {
      return points;
   }

   public void dropFromPlayer()
   {
      Actor player = getLevel();

      posX = player.posX;
      // Starts at the player's top edge; boxTop is in whole units, so it is shifted before adding.
      posY = player.posY + (player.boxTop << 10);
      prevPosY = posY;

      speedX = player.speedX;
      speedY = -10240;
      accelY = GRAVITY;
      fallDelay = 10;

      // Collapses the collision box to a single point at posX, posY.
      boxLeft = 0;
      boxRight = 0;
      boxTop = 0;
      boxBottom = 0;

      falling = true;
   }
}
