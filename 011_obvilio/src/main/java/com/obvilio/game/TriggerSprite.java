/*
 * Launch pad that holds a nearby player in state 13 and waits for key value 4 to launch the player
 * upward at speed -range. range comes from the loaded data when it is longer than 7 bytes,
 * otherwise from 4*subCols. If the player leaves state 13 or stops touching the pad, the pad goes
 * back to waiting in state 0.
 */
package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.ActorSprite;
import com.obvilio.util.ResourceUtil;

public final class TriggerSprite extends BaseActor
{
   private int range;

   public TriggerSprite(int idx, ActorSprite gfx)
   {
      super(idx, gfx);
   }

   @Override
   public boolean loadFromBytes(byte[] data)
   {
      super.loadFromBytes(data);
      range = ((tileMap.subCols * 4) << 10);
      if (data.length > 7)
      {
         // The value read at offset 7 replaces the default and is shifted into position units; for
         // example, 12 gives a launch speed of 12<<10.
         range = ResourceUtil.readInt(data, 7, 1) << 10;
      }
      return true;
   }

   @Override
   public void onTick()
   {
      GameLevel level = getLevel();

      switch (stateBits)
      {
         case 0:
            // Engages only a player whose type is below 3, not knocked out, near and in state 0, and
            // puts that player into state 13.
            if (level.type >= 3
                    || level.isKnockedOut() || !isPlayerNear(level) || level.stateBits != 0)
            {
               break;
            }

            level.enterState(13);
            stateBits = 1;
            break;

         case 1:
            // Falling back to state 0 does not skip the key check below on this tick.
            if (level.stateBits != 13 || !level.touchesActor(this, 0))
            {
               stateBits = 0;
            }

            GameCanvas c = scene.getEngine();
            int key = c.getCurrentKey();
            if (key == 4)
            {
               level.speedY = -range; // launch player
               stateBits = 0;
               // Clears both the current key and the buffer, so the same press is not seen again
               // on the next tick.
               c.clearCurrentKey();
               c.resetKeyBuffer();
            }
            break;

         default:
            break;
      }
   }

   @Override
   public void act()
   {
      moveStep();
   }

   private final boolean isPlayerNear(Actor other)
   {
      if (other.touchesActor(this, 0))
      {
         int x = posX >> 10;
         int y = posY >> 10;
         int x1 = other.posX >> 10;
         int y1 = other.posY >> 10;

         // Near means less than 5 units apart horizontally, with the player's bottom edge at or
         // below the pad's top edge.
         if (Math.abs(x - x1) < 5 && (y1 + other.boxBottom) >= (y + boxTop))
         {
            return true;
         }
      }
      return false;
   }
}
