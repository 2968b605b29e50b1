/*
 * Runs a timed catch game where items fall in fixed columns and a car, steered by keys or edge
 * buttons, collects them for points. The state field sequences it: 0 to 2 show rule messages
 * chained through onComplete, 3 is play and 4 a results panel. Each paint in state 3 is one tick
 * that moves the car, starts and moves items, tests catches and counts timeLeft down. After a
 * results countdown or key 16, the score is credited to the game's ledger and the return screen is
 * restored.
 */
package com.obvilio.play;

import framework.core.app.AppRoot;
import framework.core.graphics.sprite.SpriteSheet;
import framework.core.anim.AnimationLoader;
import framework.core.device.Engine;
import framework.ui.widget.Button;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;
import com.obvilio.game.FarmGame;
import com.obvilio.ui.Callback;
import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.MessageBox;
import com.obvilio.ui.TextMetrics;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen implements ButtonOwner, Callback {
   /**
    * Counted down once per play tick; the display shows timeLeft / 10, so 600 starts at 60.
    */
   private int timeLeft = 600;
   private int state;
   private int panelX;
   private int panelY;
   private int panelWidth;
   private int panelHeight;
   private int separatorY;
   private int columnX;
   private int rowY;
   private int totalX;
   private int totalY;
   private int carX;
   private int laneY;
   private int carSpeed;
   private int carFrameTick;
   private int carFrame;
   private int fallSpeed;
   private int carWidth;
   private int itemWidth;
   private int itemHeight;
   private int score;
   private int[] itemScores;
   private int[] itemTypes;
   private int[] itemX;
   private int[] itemY;
   private int[] itemCounts;
   private int[] itemFrames;
   /**
    * Static, so each constructor recreates them and every instance shares the same arrays.
    */
   private static boolean[] itemFalling;
   private static boolean[] itemCaught;
   private int level;
   private SpriteSheet itemSprite;
   private Screen returnScreen;
   private MessageBox messageBox;
   /**
    * Static and set only for levels 1 to 3; any other level keeps whatever value an earlier
    * instance left, or 0 if none did.
    */
   private static int baseFallSpeed;
   private static final String[] menuTexts = new String[]{"积分说明", "苹果+10金钱", "玉米+20金钱", "豌豆+30金钱", "柠檬+40金钱", "蝗虫-25金钱"};
   private AnimationLoader carSprite;

   public GameScreen(int level, Screen returnTo) {
      this.level = level;
      switch(this.level) {
      case 1:
         baseFallSpeed = 7;
         break;
      case 2:
         baseFallSpeed = 13;
         break;
      case 3:
         baseFallSpeed = 20;
      }

      this.carSprite = AnimationLoader.load("/res/ani.bin", 31, 1);
      SpriteSheet carSheet = SpriteSheet.get(31);
      this.itemSprite = SpriteSheet.load("/res/spt.bin", 22, 1);
      this.resetCarMotion();
      this.carX = 180;
      this.laneY = 300;
      this.carWidth = carSheet.getFrameWidth(0);
      this.itemWidth = 25;
      this.itemHeight = 25;
      // 360 / 25 gives 14 columns, one item slot each, at x = 0, 25, up to 325.
      int slotCount = 360 / this.itemWidth;
      this.itemTypes = new int[slotCount];
      this.itemX = new int[slotCount];
      this.itemY = new int[slotCount];
      itemFalling = new boolean[slotCount];
      itemCaught = new boolean[slotCount];

      int index;
      for(index = 0; index < slotCount; ++index) {
         this.resetItem(index);
         this.itemX[index] = index * this.itemWidth;
         // -26 parks the 25-pixel item just above the top edge; resetItem uses the same start.
         this.itemY[index] = -26;
         itemCaught[index] = false;
      }

      // Indexed by item type 0 to 4; frame 16 is never drawn from itemSprite but as frame 3 of the
      // car animation, and that type is the one with the negative score.
      this.itemFrames = new int[5];
      this.itemCounts = new int[5];
      this.itemFrames[0] = 2;
      this.itemFrames[1] = 5;
      this.itemFrames[2] = 8;
      this.itemFrames[3] = 12;
      this.itemFrames[4] = 16;
      this.fallSpeed = baseFallSpeed;
      this.itemScores = new int[5];
      this.itemScores[0] = 10;
      this.itemScores[1] = 20;
      this.itemScores[2] = 30;
      this.itemScores[3] = 40;
      this.itemScores[4] = -25;

      for(index = 0; index < 5; ++index) {
         this.itemCounts[index] = 0;
      }

      this.messageBox = new MessageBox(this);
      // This first rule message belongs to state 0; when it completes, onComplete chains the next
      // ones.
      this.messageBox.show("规则说明：游戏中接到果实会加分，接到蝗虫会减分，游戏结束后玩家的得分越多，获得的奖励越多", 40);
      // Centers a results row that is one item sprite wide plus six digit glyphs from the icon
      // sheet.
      this.columnX = (360 - this.itemSprite.getFrameWidth(1) - FarmGame.iconSprite.getFrameWidth(19) * 6) / 2;
      this.rowY = 50 + FarmGame.overlayYOffset;
      this.panelX = 92;
      this.panelY = this.rowY - 10;
      this.panelWidth = 176;
      this.separatorY = this.rowY + 150;
      this.panelHeight = 200;
      // The total label is three CJK characters drawn right-anchored at totalX, so the number can
      // start just right of it.
      this.totalX = this.panelX + TextMetrics.cjkWidth * 3 + 5;
      this.totalY = this.separatorY + 8;
      // With defense off the intro messages are skipped and play starts at once; the first message
      // box is still created but never painted, since only states 0 to 2 paint it.
      if(!FarmGame.defenseEnabled) {
         this.state = 3;
      }

      GraphicsUtil.playMusic(2, -1);
      this.returnScreen = returnTo;
      // Buttons 0 and 1 sit at the screen edges on the car's lane; onCommand maps 0 to left and
      // anything else to right.
      Button button = new Button(0, this);
      button.setBounds(0, this.laneY, 40, 40);
      this.addButton(button);
      button = new Button(1, this);
      button.setBounds(320, this.laneY, 40, 40);
      this.addButton(button);
   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, 360, 640);
      g.drawImage(FarmGame.backgroundImage, 0, 0, 20);
      int index;
      int value;
      // States 0 to 2 paint only the message box over the background; state 4 falls through to
      // default after drawing.
      switch(this.state) {
      case 0:
      case 1:
      case 2:
         this.messageBox.paint(g);
         return;
      case 3:
         // The car moves by carSpeed each tick and is clamped so its x stays between 16 and 360
         // minus half its width.
         this.carX += this.carSpeed;
         if(this.carX - 16 < 0) {
            this.carX = 16;
         } else if(this.carX > 360 - this.carWidth / 2) {
            this.carX = 360 - this.carWidth / 2;
         }

         // The animation tick wraps to 0 after the last frame of the current car animation.
         ++this.carFrameTick;
         if(this.carFrameTick > this.carSprite.getFrameCount(this.carFrame) - 1) {
            this.carFrameTick = 0;
         }

         index = 0;

         // Each pass handles spawning and collision for one slot; once the index reaches the end,
         // the branch draws everything and returns.
         while(true) {
            if(index >= this.itemTypes.length) {
               g.setClip(0, 0, 360, 640);
               g.setColor(0);
               String text = "积分：" + this.score;
               int textX = 5;
               byte textY = 2;
               value = 20;
               g.drawString(text, textX, textY, value);
               text = "时间：" + this.timeLeft / 10;
               textX = 360 - 5;
               textY = 2;
               value = 24;
               g.drawString(text, textX, textY, value);
               // Buttons are drawn before the car and items, so falling items cover the arrows.
               super.paint(g);
               this.carSprite.draw(g, this.carX, this.laneY, this.carFrame, this.carFrameTick, 0);

               for(index = 0; index < this.itemTypes.length; ++index) {
                  if(itemFalling[index]) {
                     // Positions advance after the checks above, so each catch test uses the
                     // position drawn on the previous tick.
                     this.itemY[index] += this.fallSpeed;
                     if(this.itemFrames[this.itemTypes[index]] != 16) {
                        this.itemSprite.draw(g, this.itemX[index], this.itemY[index], this.itemFrames[this.itemTypes[index]], 0);
                     } else {
                        this.carSprite.draw(g, this.itemX[index] + this.itemWidth / 2, this.itemY[index] + this.itemHeight, 3, 0, 0);
                     }
                  }
               }

               --this.timeLeft;
               // At time-out the score is floored at 0, and timeLeft is reused as a 50-tick
               // countdown for the results panel.
               if(this.timeLeft < 0) {
                  this.state = 4;
                  if(this.score < 0) {
                     this.score = 0;
                  }

                  this.timeLeft = 50;
               }

               return;
            }

            // Each idle slot starts falling on any tick where the random roll is below 20.
            if(!itemFalling[index] && GraphicsUtil.nextRandom(100, true) < 20) {
               itemFalling[index] = true;
            }

            // the item is entering the catch zone just above the car
            if(this.itemY[index] + this.itemHeight + this.fallSpeed > this.laneY - 31 && this.itemY[index] + this.itemHeight + this.fallSpeed < this.laneY) {
               itemCaught[index] = true;
            }

            // A catch needs the item flagged in the zone, its x span inside the car width widened
            // by half an item on each side, and its bottom between laneY - 31 and laneY - 5; with
            // carX 180 and a 40-wide car, x must lie between 149 and 186.
            if(itemCaught[index] && this.itemX[index] > this.carX - this.carWidth / 2 - this.itemWidth / 2 && this.itemX[index] + this.itemWidth < this.carX + this.carWidth / 2 + this.itemWidth / 2 && this.itemY[index] + this.itemHeight > this.laneY - 31 && this.itemY[index] + this.itemHeight < this.laneY - 5) {
               value = this.itemTypes[index];
               this.score += this.itemScores[value];
               ++this.itemCounts[value];
               this.resetItem(index);
               itemCaught[index] = false;
            }

            // An item whose next step would pass y = 320 is counted as missed and sent back to the
            // top without scoring.
            if(itemFalling[index] && this.itemY[index] + this.itemHeight + this.fallSpeed > 320) {
               this.resetItem(index);
               itemCaught[index] = false;
            }

            ++index;
         }
      case 4:
         g.setColor(2444032);
         g.fillRect(this.panelX, this.panelY, this.panelWidth - 1, this.panelHeight - 1);
         g.setColor(16579071);
         g.drawRect(this.panelX, this.panelY, this.panelWidth - 1, this.panelHeight - 1);
         g.drawLine(this.panelX, this.separatorY, this.panelX + this.panelWidth - 1, this.separatorY);
         g.setColor(14803164);
         g.drawRect(this.panelX + 1, this.panelY + 1, this.panelWidth - 3, this.panelHeight - 3);
         g.drawLine(this.panelX, this.separatorY + 1, this.panelX + this.panelWidth - 1, this.separatorY + 1);
         g.setColor(12434342);
         g.drawRect(this.panelX + 2, this.panelY + 2, this.panelWidth - 5, this.panelHeight - 5);
         g.drawLine(this.panelX, this.separatorY + 2, this.panelX + this.panelWidth - 1, this.separatorY + 2);
         value = 0;

         for(index = 0; index < this.itemFrames.length; ++index) {
            // Rows are 30 pixels apart, one per item type in itemFrames order.
            int rowOffset = index * 30;
            if(this.itemFrames[index] != 16) {
               this.itemSprite.draw(g, this.columnX, this.rowY + rowOffset, this.itemFrames[index], 0);
               GraphicsUtil.drawNumber(g, FarmGame.iconSprite, this.columnX + 60, this.rowY + rowOffset, this.itemScores[index], 19);
            } else {
               this.carSprite.draw(g, this.columnX + this.itemWidth / 2, this.rowY + rowOffset + this.itemHeight - 10, 3, 0, 0);
               // The pest row draws icon 33 before the fixed value 25 instead of using its
               // negative itemScores entry.
               FarmGame.iconSprite.draw(g, this.columnX + 60 - 22, this.rowY + rowOffset, 33, 0);
               GraphicsUtil.drawNumber(g, FarmGame.iconSprite, this.columnX + 60, this.rowY + rowOffset, 25, 19);
            }

            GraphicsUtil.drawNumber(g, FarmGame.iconSprite, this.columnX + 110, this.rowY + rowOffset, this.itemCounts[index], 19);
            FarmGame.iconSprite.draw(g, this.columnX + 60 + 36, this.rowY + 3 + rowOffset, 32, 0);
         }

         g.drawString("总计：", this.totalX, this.totalY, 24);
         // Right-anchored at totalX plus the total's own width, so the number's left edge lands at
         // totalX.
         GraphicsUtil.drawNumberRightAligned(g, FarmGame.iconSprite, this.totalX + this.digitsWidth(this.score), this.totalY, this.score, 19, false);
         --this.timeLeft;
         // When the countdown ends, the score is credited and control returns without a key press;
         // key 16 in handleKey does the same sooner.
         if(this.timeLeft < 0) {
            this.timeLeft = 0;
            FarmGame.getInstance().getLedger().addMoney(this.score);
            AppRoot.current = this.returnScreen;
            FarmGame.getInstance().startSlide();
            GraphicsUtil.playMusic(1, -1);
         }
      default:
      }
   }

   // width of the number when drawn with the icon sheet's digit glyphs
   private int digitsWidth(int value) {
      int digits = 0;
      // Counts decimal digits by repeated division; 0 counts as one digit and 250 as three.
      if(value != 0) {
         while(value != 0) {
            value /= 10;
            ++digits;
         }
      } else {
         digits = 1;
      }

      return digits * FarmGame.iconSprite.getFrameWidth(19);
   }

   /**
    * Parks the slot above the screen, idle, with a new random type; callers clear itemCaught
    * separately.
    */
   private void resetItem(int index) {
      itemFalling[index] = false;
      this.itemY[index] = -26;
      int type;
      // every roll above 3 becomes the pest (type 4)
      if((type = GraphicsUtil.nextRandom(10, true)) > 3) {
         type = 4;
      }

      this.itemTypes[index] = type;
      itemFalling[index] = false;
   }

   private void resetCarMotion() {
      this.carFrame = 0;
      this.carFrameTick = 0;
      this.carSpeed = 0;
   }

   private void moveCarLeft() {
      // Only a change of direction restarts the animation; pressing the same direction again keeps
      // the current tick and speed.
      if(this.carFrame != 2) {
         this.carFrame = 2;
         this.carFrameTick = 0;
         this.carSpeed = -10;
      }

   }

   private void moveCarRight() {
      if(this.carFrame != 1) {
         this.carFrame = 1;
         this.carFrameTick = 0;
         this.carSpeed = 10;
      }

   }

   public final void onEnter() {
   }

   public final void handleKey(Engine event) {
      int key = event.getKey();
      // During play, keys 1 and 2 steer and any other key stops the car; on the results panel,
      // only key 16 ends it early.
      if(this.state == 3) {
         switch(key) {
         case 1:
            this.moveCarLeft();
            return;
         case 2:
            this.moveCarRight();
            return;
         default:
            this.resetCarMotion();
         }
      } else if(this.state == 4 && key == 16) {
         FarmGame.getInstance().getLedger().addMoney(this.score);
         AppRoot.current = this.returnScreen;
         FarmGame.getInstance().startSlide();
         GraphicsUtil.playMusic(1, -1);
      }

   }

   public final boolean isPaused() {
      return false;
   }

   public final void paintItem(Graphics g, int pageIndex, int yOffset, boolean extra) {
      // Each button call draws both arrow glyphs at the screen edges on the car's lane, whatever
      // the id.
      GraphicsUtil.glyphs.draw(g, 0, this.laneY, 0, 0);
      GraphicsUtil.glyphs.draw(g, 360, this.laneY, -2147483648, 0);
   }

   public final void onCommand(int index) {
      if (index == 0) {
         moveCarLeft();
      } else {
         moveCarRight();
      }
   }

   /**
    * Each finished message advances the intro: state 0 shows the controls text, 1 the scoring
    * list, and 2 starts play.
    */
   public final void onComplete() {
      this.messageBox = null;
      switch(this.state) {
      case 0:
         this.messageBox = new MessageBox(this);
         this.messageBox.show("操作说明：通过笔触屏幕上的箭头控制小车左右移动，接掉下来的物品", 40);
         this.state = 1;
         break;
      case 1:
         this.messageBox = new MessageBox(this);
         this.messageBox.showLines(menuTexts, 40);
         this.state = 2;
         break;
      case 2:
         this.state = 3;
      }

   }
}
