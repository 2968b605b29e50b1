/*
 * Effect object that ItemSprite places on a triggered item. onTick first waits out delay, then
 * clears active and, when the animation ends, removes the sprite; if armed, it calls beginGoal
 * first. arm sets a 20-tick delay and turns player controls off. update always applies moveStep
 * and, only while active with a target set, snaps to the target's position plus box offsets.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

public final class FollowSprite extends Actor
{
   private boolean armed;

   boolean active;
   
   private int delay;

   Actor target;

   public FollowSprite(int idx, ActorSprite gfx)
   {
      super(idx, gfx);
   }

   public void reset()
   {
      super.reset();
      delay = 0;
      armed = false;
      active = false;
      target = null;
      drawLayer = 0;
   }

   public void onTick()
   {
      if (delay > 0)
      {
         delay--;
         return;
      }
      
      active = false;
      if (animEnded)
      {
         if (armed)
         {
            GameLevel level = getLevel();
            level.beginGoal();
         }
         unregister();
      }      
   }

   public void update()
   {
      moveStep();

      if (!active)
      {
         return;
      }
      
      if (target != null)
      {
         followTarget();
      } else
      {
         active = false;
      }
   }

   private void followTarget()
   {
      // A prevPosY of zero is treated as unset and seeded from the target.
      if (prevPosY == 0)
      {
         prevPosY = target.posY;
      }
      
      // Box edges are in whole units, so their sums are shifted into position units before
      // offsetting from the target.
      posX = target.posX + ((boxLeft + boxRight) << 10);
      posY = target.posY + ((boxTop + boxBottom) << 10);
   }
   
   public void arm()
   {
      delay = 20;
      armed = true;
      
      Object level = null;
      GameLevel.controlsOn = false;
   }
}
