/*
 * Pickup item resolved on player contact each tick. Once ItemBlock has triggered it, the first
 * touch places a free type-63 object on the item and starts that object's animation 1, arming it
 * as a FollowSprite when the player lacks control. Touching a type 32 or 33 item either switches
 * the player's form or calls tryPickup and shakes the stage; touching a type 34 item adds a life.
 * All three types are removed on touch. Old items are removed once off screen, side hits turn the
 * item around, and tile type 40 below it removes it.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;
import com.obvilio.util.ResourceUtil;

public final class ItemSprite extends Actor
{   
   boolean triggered;

   private int age = 0;

   public ItemSprite(int idx, ActorSprite gfx)
   {
      super(idx, gfx);
   }

   public void reset()
   {
      super.reset();
      age = 0;
      triggered = false;
      switch (type)
      {
         case 32:
         case 33:
         case 34:
            // Types 32 to 34 start walking at 2 units per tick in a randomly chosen direction.
            if (ResourceUtil.nextRandomInt() > 0)
            {
               speedX = 1024 * 2;
            } else
            {
               speedX = -1024 * 2;
            }

         default:
            break;
      }
   }

   public void update()
   {
      super.update();
   }

   public void onTick()
   {
      GameLevel level = (GameLevel) stage.getFocus();
      if (triggered && level.touchesActor(this, 0))
      {
         // With no free type-63 object, return skips this tick's pickup handling as well, and
         // triggered stays set so the next touch tries again.
         Actor follower = stage.findObject(63, -1);
         if (follower == null)
         {
            return;
         }
         follower.posX = posX;
         follower.posY = posY;
         follower.prevPosY = follower.posY;
         follower.setAnimation(1);
         triggered = false;

         if (!level.hasControl())
         {
            FollowSprite f = (FollowSprite) follower;
            f.arm();
         }
      }

      if (level.touchesActor(this, 0))
      {
         // Types 32 to 34 are always removed on touch, even when the player is knocked out.
         switch (type)
         {
            case 32:
               // A type-0 player is switched to form 1 unless knocked out; other types get
               // tryPickup and a stage shake.
               if (level.type == 0)
               {
                  if (!level.isKnockedOut())
                  {
                     level.switchTo(1);
                  }
               } else
               {
                  level.tryPickup(type);
                  stage.shake();
               }
               unregister();
               break;

            case 33:
               if (level.type == 0 || level.type == 1 || level.type == 2)
               {
                  if (!level.isKnockedOut())
                  {
                     level.switchTo(3);
                  }
               } else
               {
                  level.tryPickup(type);
                  stage.shake();
               }
               unregister();
               break;

            case 34:
               if (!level.isKnockedOut())
               {
                  level.addLife(posX >> 10, (posY >> 10) + boxTop);
               }
               unregister();
               break;

            default:
               break;
         }
      }

      // age grows by 2048 per tick, so it passes 10<<15 (327680) on tick 161; from then on, the
      // item is removed on the first tick it is off screen.
      age += 1 << 11;
      if (age > (10 << 15))
      {
         if (!onScreen)
         {
            unregister();
         }
      }
   }

   protected void onHitTile(int tx, int ty, int type)
   {
      switch (type)
      {
         case 40:
            unregister();
            break;
         default:
            break;
      }

      speedY = 0;
   }

   protected void onRightHit(int tx, int ty, int type)
   {
      switch (type)
      {
         case 40:
            // After a right-side hit the item always moves left, whatever sign it had; tile type 0
            // leaves speed unchanged.
            speedX = -Math.abs(speedX);
            break;
         case 0:
            break;
         default:
            speedX = -Math.abs(speedX);
            break;
      }
   }

   public void resetMotion()
   {
      enterState(0);
      speedY = 0;
   }

   protected void onLeftHit(int tx, int ty, int type)
   {
      switch (type)
      {
         case 40:
            speedX = Math.abs(speedX);
            break;
         case 0:
            break;
         default:
            // After a left-side hit the item always moves right; tile type 0 leaves speed
            // unchanged.
            speedX = Math.abs(speedX);
            break;
      }
   }

   public void trigger()
   {
      triggered = true;
   }
}
