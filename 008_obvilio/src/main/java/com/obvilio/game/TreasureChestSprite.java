/*
 * Key-locked chest: while no dialog is open, each update calls tryTrigger, which acts only when
 * isInRange holds. In frameIndex 0 it needs a key of the chest's variant, otherwise it shows a
 * message; with one it enters the opening state, and frameIndex 1 switches to state 2 on its last
 * frame. In frameIndex 2 it spends a key, grants the reward named by the zone's extra data, runs
 * the scripts and reports itself finished. Flagged chests pass different state values.
 */
package com.obvilio.game;

import com.obvilio.db.GameData;
import com.obvilio.engine.Animation;

public class TreasureChestSprite
   extends ScriptedSprite
{
   private int rewardType;
   private int rewardId;


   public TreasureChestSprite(int resId, Animation defaultAnimation) {
      super( resId, defaultAnimation);
   }

   public boolean load( LevelData data) {
      super.load( data);
      return true;
   }

   public void update() {
      switch (this.frameIndex) {
         case 1 :
            if (this.frame >= this.frameCount - 1) {
               if (this.flagged) {
                  this.setState(-2147483646);
               } else {
                  this.setState(2);
               }
            }
            break;
      }

      if(this.scene.dialog == null) {
         this.tryTrigger();
      }
   }

   protected boolean tryTrigger() {
      if(this.isInRange()) {
         switch(this.frameIndex) {
            case 0:
               if(!this.hasKey()) {
                  this.scene.showDialog("拥有到钥匙,才能打开箱子");
                  return false;
               }

               if(this.flagged) {
                  this.setState(-2147483647);
               } else {
                  this.setState(1);
               }
               break;
            case 2:
               if(!this.canOpen()) {
                  return false;
               }

               this.consumeKey();
               // Reward bytes are signed, type at [0] and id at [1]; without extra data the
               // previous rewardType and rewardId are reused, which start at 0 and match no case
               // in giveReward.
               byte[] reward = this.scene.findZone(this.entityId).getExtraData();
               if(reward != null) {
                  this.rewardType = reward[0];
                  this.rewardId = reward[1];
               }

               this.giveReward(this.rewardType, this.rewardId);
               this.runScripts();
               this.release();
               this.reportFinished();
         }
      }

      // Every path returns false, including a successful open.
      return false;
   }

   protected boolean hasKey() {
      GameProgress progress = GameProgress.getInstance();
      int keys = 0;
      // Variant 0 counts stars 102 and 104, variant 1 counts 103 and 105; any other variant has no
      // keys.
      switch(this.variant) {
         case 0:
            keys = progress.getStars(102) + progress.getStars(104);
            break;
         case 1:
            keys = progress.getStars(103) + progress.getStars(105);
      }

      if(keys > 0) {
         return true;
      } else {
         return false;
      }
   }

   protected void consumeKey() {
      GameProgress progress = GameProgress.getInstance();
      switch(this.variant) {
         case 0:
            // Spends from the first id of the pair while it has any, then from the second.
            if(progress.getStars(102) != 0) {
               progress.decrementStarBy(102, 1);
            } else {
               progress.decrementStarBy(104, 1);
            }
            break;
         case 1:
            if(progress.getStars(103) != 0) {
               progress.decrementStarBy(103, 1);
            } else {
               progress.decrementStarBy(105, 1);
            }
      }

   }

   protected boolean canOpen() {
      return true;
   }

   protected void giveReward(int type, int id) {
      GameProgress progress = GameProgress.getInstance();
      GameData data = GameData.getInstance();
      switch(type) {
         case 1:
            progress.incrementLevelBy(id, 1);
            this.scene.showDialog("获得：" + data.getBuff(id).getName());
            break;
         case 2:
            progress.incrementStarBy(id, 1);
            this.scene.showDialog("获得：" + data.getItem(id).getName());
            break;
         case 3:
            progress.setFlag(id);
            this.scene.showDialog("获得：" + data.getMission(id).getName());
            break;
         case 4:
            // Type 4 grants id times 100 coins, so id 5 gives 500.
            progress.addCoins(id * 100);
            this.scene.showDialog("获得：" + id * 100 + " 元 ");
      }

   }
}
