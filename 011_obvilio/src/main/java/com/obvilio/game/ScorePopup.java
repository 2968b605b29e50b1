/*
 * Floating score numbers taken from fixed pools, one pool per value in POINT_VALUES with
 * POOL_SIZES entries each, all built when the class loads. obtain reuses the next popup of the
 * requested value, placing it and giving it 20 ticks of life. advance moves the popup up 5 per
 * call and returns true when its life runs out. draw renders the number through
 * ActorManager.drawGlyphs.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

public final class ScorePopup
{
   private static final int[] POINT_VALUES = {
      100, 200, 400, 800, 1000, 2000, 4000, 8000, 10000
   };

   private static final int[] POOL_SIZES = {
      10, 10, 1, 1, 2, 1, 1, 1, 1
   };

   private static ScorePopup[][] pool;
   static
   {
      pool = new ScorePopup[POINT_VALUES.length][];
      for (int i = 0; i < pool.length; i++)
      {
         pool[i] = new ScorePopup[POOL_SIZES[i]];
         for (int j = 0; j < pool[i].length; j++)
         {
            pool[i][j] = new ScorePopup(POINT_VALUES[i], 0, 0);
         }
      }
   }

   private static int[] poolIndex;
   static
   {
      poolIndex = new int[POINT_VALUES.length];
   }

   private static int indexOfValue(int i)
   {
      for (int j = 0; j < POINT_VALUES.length; j++)
      {
         if (POINT_VALUES[j] == i)
         {
            return j;
         }
      }
      return -1;
   }

   public static final ScorePopup obtain(int value, int x, int y)
   {
      // The value must be one of POINT_VALUES; any other value gives -1, and the pool lookup below
      // then throws.
      int i = indexOfValue(value);

      ScorePopup popup = pool[i][poolIndex[i]];
      popup.x = x;
      popup.y = y;
      popup.life = 20;

      // popups of each value are reused round-robin
      poolIndex[i]++;
      // For example, the value 100 has 10 popups, so indices run 0 to 9 and then wrap. An 11th
      // request reuses the first popup even if it is still shown.
      poolIndex[i] %= pool[i].length;
      return popup;
   }

   private final int points;

   private int life;

   private int x;

   private int y;

   private ScorePopup(int value, int a, int b)
   {
      points = value;
      // obtain sets life to 20 before any popup is handed out.
      life = 10;
      x = a;
      y = b;
   }

   public void draw(Graphics g, int offsetX, int offsetY)
   {
      ActorManager.drawGlyphs(g, points, x - offsetX, y - offsetY, 5);
   }

   public boolean advance()
   {
      y -= 5;
      life--;
      if (life <= 0)
      {
         return true;
      }
      return false;
   }
}
