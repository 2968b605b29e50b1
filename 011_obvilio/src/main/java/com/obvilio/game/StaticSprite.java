/*
 * Scenery actor with no per-tick behaviour: update only applies moveStep, and reset and loading
 * defer to Actor.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

public final class StaticSprite extends Actor
{
   public StaticSprite(int idx, ActorSprite gfx)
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
      return true;
   }

   public void update()
   {
      moveStep();
   }

   public void onTick()
   {
   }
}
