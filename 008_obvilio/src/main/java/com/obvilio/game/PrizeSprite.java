/*
 * In frameIndex 0 it spawns a companion sprite and changes state once tryTrigger succeeds; in
 * frameIndex 2 it removes the companion near the animation's end and itself on the last frame.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;

public class PrizeSprite
   extends ScriptedSprite
{
   Sprite menuSprite;


   public PrizeSprite(int resId, Animation defaultAnimation) {
      super( resId, defaultAnimation);
   }

   public void update() {
      switch (this.frameIndex) {
         case 0 :
            if (this.tryTrigger()) {
               if (this.flagged) {
                  this.setState(-2147483647);
               } else {
                  this.setState(1);
               }

               if (!ScriptHost.getInstance().isRunning()) {
                  this.scene.startShake(0);
               }
            }
            break;
         case 2 :
            if (this.frame >= this.frameCount - 1) {
               this.scene.removeSprite(this.entityId);
            } else if (this.frame == this.frameCount - 3 && this.menuSprite != null) {
               this.scene.removeSprite(this.menuSprite.entityId);
            }
            break;
      }

      // Runs once, because menuSprite stays non-null afterwards.
      if (this.frameIndex == 0 && this.menuSprite == null) {
         this.menuSprite = this.scene.spawnSprite(11, -1);
         if(this.flagged) {
            this.menuSprite.placeAt(this.posX, this.posY, -2147483644);
         } else {
            this.menuSprite.placeAt(this.posX, this.posY, 4);
         }
      }
   }
}
