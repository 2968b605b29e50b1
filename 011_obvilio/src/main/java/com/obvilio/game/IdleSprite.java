package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

/**
 * Only moves each update; it has no per-tick behaviour and is never knocked out.
 */
public final class IdleSprite extends Actor
{
   public IdleSprite(int idx, ActorSprite gfx)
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

   public boolean knockOut()
   {
      return false;
   }

   public boolean isKnockedOut()
   {
      return false;
   }
}
