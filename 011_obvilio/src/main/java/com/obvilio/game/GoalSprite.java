/*
 * Goal marker drawn on layer 0x00b. While it plays animation 1, it sets goalReached on the player
 * when frame index 3 is shown, and returns to animation 0 when that animation ends. It moves only
 * through moveStep and reports that it cannot be knocked out.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

public final class GoalSprite extends Actor
{
   public GoalSprite(int idx, ActorSprite gfx)
   {
      super(idx, gfx);
   }
   
   public void reset()
   {
      super.reset();
   }

   public boolean loadFromBytes(byte[] data)
   {
      super.loadFromBytes(data);
      drawLayer = 0x00b;
      return true;
   }

   public void update()
   {
      moveStep();
   }

   public void onTick()
   {
      if (frameNo == 1)
      {
         // goalReached is only ever set to true here, so repeated ticks on frame 3 are harmless.
         if (frameIndex == 3)
         {
            GameLevel level = getLevel();
            level.goalReached = true;
         }
         if (animEnded)
         {
            setAnimation(0);
         }
      } 
   }

   public boolean knockOut()
   {
      return false;
   }

   public boolean isKnockedOut()
   {
      return false;
   }
   
   public void enterState(int anim)
   {
      setAnimation(anim);
   }
}
