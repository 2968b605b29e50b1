/*
 * Enemy driven by stateBits, which starts at 0 with animation 3 after loading. A landing in state
 * 0 restarts animation 0, and the tick then moves it to walking (state 1), where it chases the
 * player at 2 units per tick. A player falling onto it deals damage and bounces off, while any
 * other contact hurts the player. Damage comes off 15 hit points. The enemy shows a hit animation
 * and recovers through state 2, or on reaching zero it is defeated and runs states 3, 100 and 10.
 * In state 10 it leaps away and, once off screen, starts the goal.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;
import javax.microedition.lcdui.Graphics;

public final class EnemySprite extends Actor
{
   private int timer;

   int hitsLeft;

   public EnemySprite(int idx, ActorSprite gfx)
   {
      super(idx, gfx);
   }

   public void reset()
   {
      super.reset();
      facingRight = false;
      enterState(3);
   }

   public boolean loadFromBytes(byte[] data)
   {
      super.loadFromBytes(data);
      facingRight = false;
      enterState(3);
      // Enters play moving left at 5 units per tick, with 15 hit points and state 0.
      speedX = -(1024 * 5);
      speedY = 0;
      hitsLeft = 15;
      stateBits = 0;
      return true;
   }

   protected void onHitTile(int tileX, int tileY, int tileType)
   {
      speedY = 0;
      // Only in state 0 does a landing after being airborne restart animation 0, which the state-0
      // branch of onTick then turns into walking.
      if (stateBits == 0)
      {
         if (!prevOnGround)
         {
            enterState(0);
         }
      }
   }

   public void onTick()
   {
      GameLevel level = getLevel();
      // dx is positive when the player is to the right of the enemy, so the direction checks below
      // turn towards the player.
      int dx = level.posX - posX;

      switch (stateBits)
      {
         case 0:
            if (frameNo == 0)
            {
               stateBits = 1;
               setAnimation(2);
            }
            break;
         case 1:
            // walk towards the player
            if (facingRight)
            {
               speedX = 1024 * 2;
               if (dx < 0)
               {
                  facingRight = false;
                  setAnimation(2);
               }
            } else
            {
               speedX = -1024 * 2;
               if (dx > 0)
               {
                  facingRight = true;
                  setAnimation(2);
               }
            }

            if (level.touchesActor(this, 0))
            {
               // A knocked-out or blinking player is ignored, and the rest of this tick is skipped.
               if (level.isKnockedOut() || level.isBlinking())
               {
                  return;
               }

               // a falling player hits the enemy and bounces off
               if (level.speedY > 0)
               {
                  damage();
                  // Clears the pending key and forces the player into state 4. It gives an upward
                  // speed of -60<<8 and a sideways push of 20<<8 away from the enemy.
                  scene.getEngine().clearCurrentKey();
                  level.enterState(4);
                  level.speedY = (-60) << 8;
                  if (level.posX < posX)
                  {
                     level.speedX = (-20) << 8;
                  } else
                  {
                     level.speedX = (20) << 8;
                  }
               } else
               {
                  level.hurt();
                  return;
               }
            }
            break;
         case 2:
            switch (frameNo)
            {
               // Animation 6 is the recovery pose. After its 30-tick timer and the end of the
               // animation, the enemy walks again; touching it meanwhile hurts the player unless
               // knocked out or blinking.
               case 6:
                  if (timer > 0)
                  {
                     timer--;
                  } else if (animEnded)
                  {
                     stateBits = 1;
                     setAnimation(2);
                  }
                  if (level.touchesActor(this, 0))
                  {
                     if (level.isKnockedOut() || level.isBlinking())
                     {
                        return;
                     }
                     level.hurt();
                     return;
                  }
                  break;
               // The hit animations 4 and 5 wait out damage's 10-tick timer, then the animation
               // end, before moving to animation 6 with a 30-tick timer.
               case 4:
                  if (timer > 0)
                  {
                     timer--;
                     break;
                  }
                  if (animEnded)
                  {
                     setAnimation(6);
                     timer = 30;
                  }
                  break;
               case 5:
                  if (timer > 0)
                  {
                     timer--;
                     break;
                  }
                  if (animEnded)
                  {
                     setAnimation(6);
                     timer = 30;
                  }
                  break;
               // Any other frame number in state 2 returns straight to walking.
               default:
                  stateBits = 1;
                  setAnimation(2);
                  break;
            }
            break;
         case 3:
            if (timer > 0)
            {
               timer--;
               break;
            }
            if (animEnded)
            {
               stateBits = 100;
               timer = 20;
            }
            break;
         case 10:
            switch (frameNo)
            {
               case 0:
                  // With the timer of 100 set by state 100, this branch holds for 10 ticks (100
                  // down to 90) before the leap can start.
                  if (timer > 91 - 1)
                  {
                     timer--;
                     return;
                  }
                  if (animEnded)
                  {
                     facingRight = true;
                     setAnimation(3);
                     // Leaps up and to the right at subCols units per tick on each axis.
                     speedX = 1024 * tileMap.subCols;
                     speedY = -1024 * tileMap.subCols;
                  }
                  break;
               case 3:
                  if (!onScreen)
                  {
                     unregister();
                     level.beginGoal();

                     System.out.println("you win!!!");
                  }
               default:
                  break;
            }
            break;
         case 100:
            if (timer > 0)
            {
               timer--;
               // Re-enters player state 11 on any tick the player has left it, holding the player
               // there for the 20-tick countdown.
               if (level.stateBits != 11)
               {
                  level.enterState(11);
               }
            } else
            {
               stateBits = 10;
               timer = 100;
               setAnimation(0);
            }
            break;
         default:
            break;
      }
   }

   private void damage()
   {
      GameLevel level = getLevel();
      // A player in state 5 deals 10 damage, otherwise 5. From 15, three normal hits (15-5-5-5=0)
      // or two state-5 hits (15-10-10<0) defeat it.
      if (level.stateBits == 5)
      {
         hitsLeft -= 10;
         if (hitsLeft <= 0)
         {
            defeat();
         } else
         {
            stateBits = 2;
            setAnimation(5);
            timer = 10;
         }
      } else
      {
         hitsLeft -= 5;
         if (hitsLeft <= 0)
         {
            defeat();
         } else
         {
            stateBits = 2;
            setAnimation(4);
            timer = 10;
         }
      }
      speedX = 0;
   }
   
   public void decay()
   {
      // Does nothing once at zero or below, so defeat runs only on the call that brings hitsLeft
      // to zero.
      if (hitsLeft <= 0)
      {
         return;
      }
      
      hitsLeft--;
      if (hitsLeft <= 0)
      {
         defeat();
      }
   }

   private void defeat()
   {
      stateBits = 3;
      speedX = 0;
      timer = 20;

      GameLevel level = getLevel();
      // Turns off player control and puts the player into state 11 before the enemy's 20-tick
      // countdown in state 3.
      level.controlsOn = false;
      level.enterState(11);

      setAnimation(5);
   }

   public boolean knockOut()
   {
      return false;
   }

   public boolean isKnockedOut()
   {
      return false;
   }

   public void draw(Graphics g, int sx, int sy)
   {
      super.draw(g, sx, sy);
   }

   /**
    * Only sets the animation; stateBits is left unchanged, unlike the player's enterState.
    */
   public void enterState(int anim)
   {
      setAnimation(anim);
   }

}
