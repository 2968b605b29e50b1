/*
 * Animated sprite whose update behaviour is chosen by frameIndex: one branch shakes the scene
 * early on, one runs a fade-then-idle sequence tracked in stage, and the others remove the sprite
 * on the last frame.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;

public class StageSprite
   extends Sprite
{
   private int stage;
   

   public StageSprite(int resId, Animation defaultAnimation) {
      super( resId, defaultAnimation);
   }

   public boolean load(LevelData levelData) {
      super.load(levelData);
      if(this.state == 0) {
         this.loop = false;
      }
   
      // Loading in state 1 sets stage 2 and skips the fade, whereas setState(1) sets 0 and replays
      // it.
      if(this.state == 1) {
         this.stage = 2;
      }
   
      return true;
   }

   public void update() {
      switch(this.frameIndex) {
         case 0 :
            this.startFirstFrame();
            break;
         case 1 :
            this.updateStage();
            break;
         case 2 :
         case 3 :
            // Under frameIndex 2 or 3, only kind 112 removes itself at the end.
            if(this.kind == 112) {
                this.checkEnd();
            }
            break;
         case 5 :
             this.finishWhenDone();
            break;
         default:
            this.checkEnd();
            break;
      }
   }

   private void updateStage() {
      switch(this.stage) {
         case 0 :
             this.startStage();
            break;
         case 1 :
             this.waitForInput();
            break;
      }
   
   }

   private void startStage() {
      this.startFade(0);
      this.stage = 1;
   }

   private void waitForInput() {
      if(this.isIdle()) {
         this.stage = 2;
      }
   
   }

   private void checkEnd() {
      if(this.frame >= this.frameCount - 1) {
         this.remove();
      }
   
   }

   public void setState(int set) {
      // Checked before super.setState, so this.state is still the old state.
      if(this.state == 2 || set == 1) {
         this.stage = 0;
      }
   
      super.setState(set);
   }

   private void startFirstFrame() {
      // The shake starts at frame 1 and is stopped on every frame after 6.
      if(this.frame == 1) {
         this.scene.setShake(3, 5);
      }
   
      if(this.frame > 6) {
         this.scene.stopShake();
      }
   
      if(this.frame >= this.frameCount - 1) {
         this.scene.stopShake();
         this.remove();
      }
   
   }

   public void finishWhenDone() {
      if(this.frame >= this.frameCount - 1) {
         this.scene.stopShake();
         this.remove();
      }
   
   }
}
