/*
 * placeAt positions the sprite in whole units and chooses its animation from the key type. Types
 * 2, 3, 5, 6, 8, 9 and 10 use animations 0 to 6 in that order. onTick reads the current key, or
 * polls a queued one when none is held, and removes the sprite when it equals the single key value
 * mapped to its type. From the second tick after reset, the sprite is also removed once it is off
 * screen.
 */
package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.ActorSprite;

// Shows a key hint and disappears once the matching key is pressed.
public final class KeyWaitSprite extends Actor
{
   private int keyCode;

   boolean primed;
   
   public KeyWaitSprite(int idx, ActorSprite gfx)
   {
      super(idx, gfx);
   }

   public void reset()
   {
      super.reset();
      
      GameCanvas c = scene.getEngine();
      primed = false;
      // Clears the engine's current key on reset, so a key still held cannot match on the first
      // tick.
      c.clearCurrentKey();
   }

   public void placeAt(int type, int x, int y)
   {
      posX = x << 10;
      posY = y << 10;
      prevPosY = posY;

      keyCode = type;
      switch (keyCode)
      {
         case 2:
            setAnimation(0);
            break;
         case 3:
            setAnimation(1);
            break;
         case 5:
            setAnimation(2);
            break;
         case 6:
            setAnimation(3);
            break;
         case 8:
            setAnimation(4);
            break;
         case 9:
            setAnimation(5);
            break;
         case 10:
            setAnimation(6);
            break;
      }
   }

   public boolean loadFromBytes(byte[] data)
   {
      super.loadFromBytes(data);
      return true;
   }

   public void update()
   {
      moveStep();
   }

   public void onTick()
   {
      GameCanvas c = scene.getEngine();
      
      int key = c.getCurrentKey();
      // Zero means no current key, so a queued key is taken from pollKey instead.
      if (key == 0)
      {
         key = c.pollKey();
      }
      
      switch (keyCode)
      {
         case 2:
            // Each type expects exactly one key value; for example, type 3 needs 1024 and type 9
            // needs 32768. Types outside the switch never match.
            if (key == 4)
            {
               unregister();
            }
            break;
         case 3:
            if (key == 1024)
            {
               unregister();
            }
            break;
         case 4:
            if (key == 1)
            {
               unregister();
            }
            break;
         case 5:
            if (key == 16)
            {
               unregister();
            }
            break;
         case 6:
            if (key == 2)
            {
               unregister();
            }
            break;
         case 8:
            if (key == 8)
            {
               unregister();
            }
            break;
         case 9:
            if (key == 32768)
            {
               unregister();
            }
            break;
         case 10:
            if (key == 32)
            {
               unregister();
            }
            break;
      }
            
      // The first tick only sets primed, so the off-screen check starts one tick after reset.
      if (primed)
      {
         if (!onScreen)
         {
            unregister();
         }
      } else
      {
         primed = true;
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

}
