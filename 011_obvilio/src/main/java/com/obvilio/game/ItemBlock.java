/*
 * Block that releases three items, one per hit, when the player strikes it from below. Each hit
 * takes a free object of the next type in SHOT_TYPES, places it on top of the block, and throws it
 * away from the player under gravity with a shrinking horizontal speed. It then triggers the
 * object and bounces the player back down. After the last item it switches to animation 1, and
 * further ticks only count.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

public final class ItemBlock extends Actor
{
   int remaining;
   
   private int ticks;

   private static final int[] SHOT_TYPES = { 32, 34, 35 };

   private int spread;

   public ItemBlock(int idx, ActorSprite anim)
   {
      super(idx, anim);
   }

   public void reset()
   {
   }

   public boolean loadFromBytes(byte[] data)
   {
      super.loadFromBytes(data);
      drawLayer = -1;
      ticks = 0;
      remaining = SHOT_TYPES.length;
      spread = 5 << 10;
      return true;
   }

   public void update()
   {
      moveStep();
   }

   public void onTick()
   {
      ticks++;
      if (remaining > 0)
      {
         if (!targetInRange())
         {
            return;
         }

         Actor player = getLevel();
         // Indexes from the end, giving types 35, 34, then 32. If no free object of that type
         // exists, the hit is ignored and remaining is unchanged.
         Actor shot = stage.findObject(SHOT_TYPES[remaining - 1], -1);
         if (shot == null)
         {
            return;
         }
         shot.posX = posX;
         shot.posY = posY + ((boxTop + shot.boxBottom) << 10);
         shot.prevPosY = shot.posY;
         if (player.posX > posX)
         {
            shot.speedX = -spread;
         } else
         {
            shot.speedX = spread;
         }
         // Each throw is 2 units slower than the last: 5, 3, then 1 unit per tick.
         spread -= 2 << 10;
         shot.accelY = Actor.GRAVITY;

         // Type 35 is cast to TriggerSwitch and the other types to ItemSprite, so findObject must
         // return those classes for these types.
         if (shot.type == 35)
         {
            TriggerSwitch sw = (TriggerSwitch) shot;
            sw.trigger();
         } else
         {
            ItemSprite item = (ItemSprite) shot;
            item.trigger();
         }

         // the player bounces off while the shot is thrown upwards
         player.speedY = Math.abs(player.speedY);
         player.posY += player.speedY;
         
         shot.speedY = -player.speedY;
         remaining--;
         if (remaining <= 0)
         {
            setAnimation(1);
         }
      }
   }

   public void enterState(int anim)
   {
   }

   public boolean knockOut()
   {
      return false;
   }

   public boolean isKnockedOut()
   {
      return false;
   }

   private boolean targetInRange()
   {
      Actor player;
      player = getLevel();
      if (player.touchesActor(this, 0))
      {
         // Counts only a player moving up or level (prevPosY >= posY) whose top edge, from its
         // previous position, was below the block's posY.
         if (player.prevPosY >= player.posY)
         {
            if ((player.prevPosY + (player.boxTop << 10)) > posY)
            {
               return true;
            }
         }
      }
      return false;
   }
}
