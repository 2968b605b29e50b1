package com.obvilio.game;

import com.obvilio.engine.Sprite2;

/**
 * Only moves each update and has no per-tick behaviour.
 */
public final class StaticSprite extends Actor
{
   public StaticSprite(int idx, Sprite2 gfx)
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
