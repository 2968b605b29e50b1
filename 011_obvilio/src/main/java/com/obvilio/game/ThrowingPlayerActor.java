/*
 * Player form that throws shots. Using the power enters state 9, which throws only once
 * shotCooldown has run out, and onTick returns to state 7 or 0 when the throw animation ends.
 * enterState records the previous state, restores gravity while on a platform, and sets speeds and
 * animations per state. In controlMode 1, only states 7, 9 and 12 are accepted. A hit switches to
 * form 1 with a 40-tick blink.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

public final class ThrowingPlayerActor extends GameLevel
{
   public ThrowingPlayerActor(int idx, ActorSprite gfx)
   {
      super(idx, gfx);
      lives = 2;
      controlsOn = true;
   }

   public void reset()
   {
      super.reset();
      shotCooldown = 0;
      controlsOn = true;
   }
   
   /**
    * Using the power goes through state 9, so the shot and the shotCooldown check in enterState
    * apply.
    */
   protected void onPowerUse()
   {
      enterState(9);
   }

   public void onTick()
   {
      super.onTick();

      // Drops by one per tick and stops at 0, which lets state 9 throw again.
      if (shotCooldown > 0)
      {
         shotCooldown--;
      }

      switch (stateBits)
      {
         case 9:
            if (animEnded)
            {
               // In controlMode 1 the actor goes to state 7, because enterState would refuse state
               // 0 in that mode.
               switch (controlMode)
               {
                  case 1:
                     enterState(7);
                     break;
                  default:
                     enterState(0);
                     break;
               }
            }
            break;
      }
   }

   protected void enterState(int anim)
   {
      // In controlMode 1, any other state is ignored entirely, leaving stateBits and the animation
      // unchanged.
      switch (controlMode)
      {
         case 1:
            switch (anim)
            {
               case 12:
               case 7:
               case 9:
                  break;
               default:
                  return;
            }
            break;
      }
      
      if (platform != null)
      {
         accelY = GRAVITY;
      }
      // The old state is saved before being overwritten, so cases 0 and 4 can check where the
      // player came from.
      prevStateBits = stateBits;
      stateBits = anim;
      switch (stateBits)
      {
         case 0:
            accelX = 0;
            speedX = 0;
            speedY = 0;

            // When coming from state 9, animation 0 is set only if frameNo is 4. Otherwise the
            // state becomes 0 but the current animation keeps playing.
            if (frameNo == 4 || prevStateBits != 9)
            {
               setAnimation(0);
            } else
            {
               return;
            }
            break;
         case 1:
            setAnimation(1);
            break;
         case 2:
            setAnimation(2);
            break;
         case 3:
            setAnimation(3);
            break;
         case 4:

            accelX = 0;
            releasePlatform();
            blocked = false;
            // A standing jump uses jumpVelocity and a running one uses jumpVelocityRun.
            if (speedX == 0)
            {
               speedY = jumpVelocity;
            } else
            {
               speedY = jumpVelocityRun;
            }
            releasePlatform();

            // From states 3 or 5, the speed changes still apply but the current animation is kept.
            if (prevStateBits == 3 || prevStateBits == 5)
            {
               break;
            }
            setAnimation(4);
            break;
         case 5:
            accelX = 0;
            speedX = 0;
            // springVelocity is negated so that the player rises.
            speedY = -springVelocity;
            setAnimation(5);
            break;
         case 9:
            // While shotCooldown is still running, the state becomes 9 with no new shot and no new
            // animation.
            if (shotCooldown <= 0)
            {
               throwShot();
               setAnimation(9);
            }
            break;
         case 12:
            setAnimation(12);
            break;
         case 15:
            setAnimation(15);
            break;
         default:
            setAnimation(anim);
            break;
      }
   }

   protected void hurt()
   {
      // switchTo returns the new form, and the blink timer is set on that object rather than on
      // this one.
      GameLevel player = switchTo(1);
      player.blinkTimer = 40;
   }
}
