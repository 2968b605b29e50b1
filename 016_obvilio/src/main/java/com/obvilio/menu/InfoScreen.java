/*
 * Shows a paged text panel, the help or the about text depending on the help flag, over either the
 * logo image or the game scene, with up and down arrow buttons and a right soft button to leave.
 * The constructor loads the text and its layout numbers into the static pageInfo array, which
 * paint, onCommand and the page count all read, so a second InfoScreen replaces the first one's
 * layout. paint works out the current page and the atEnd flag before super.paint draws the
 * buttons, and paintItem and onCommand use those values from the last paint.
 */
package com.obvilio.menu;

import framework.core.app.AppRoot;
import framework.core.device.Display;
import framework.core.device.Engine;
import framework.ui.widget.Button;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;
import com.obvilio.game.FarmGame;
import com.obvilio.ui.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

public final class InfoScreen extends Screen implements ButtonOwner {
   /**
    * Filled by readText. [0] divided by [1] gives the page count, [1] is the scroll step per
    * page, [3] offsets the text's y and [4] goes to drawWrappedText. [1] must be nonzero.
    */
   private static int[] pageInfo;
   private Screen parentScreen;
   private int panelX;
   private int panelY;
   private int panelHeight;
   private int scrollOffset;
   private int pageIndex;
   private boolean atEnd;
   private String helpText;
   private String title;
   private int pageCount;
   private boolean showGame;
   private int buttonX;
   private int upButtonY;
   private int buttonHeight;
   private int downButtonY;
   private int titleY;

   public InfoScreen(int type, Screen parent, boolean onLogo, boolean help) {
      this.parentScreen = parent;
      this.showGame = onLogo;
      this.panelHeight = 208;
      // Shift binds looser than subtraction, so this is (640 - 208) >> 1 = 216, which centers the
      // 208-pixel panel on the 640-pixel-high screen; titleY then becomes 224.
      this.panelY = 640 - this.panelHeight >> 1;
      this.panelX = 92;
      this.titleY = this.panelY + 8;
      // Centers frame 29 of the icon sheet on the 360-pixel-wide screen; both arrow buttons share
      // this x and are 20 pixels wide.
      this.buttonX = (360 - FarmGame.iconSprite.getFrameWidth(29)) / 2;
      this.upButtonY = this.titleY;
      this.buttonHeight = FarmGame.iconSprite.getFrameHeight(29);
      // Places the down button 8 pixels above the panel's bottom edge, matching the up button's
      // 8-pixel inset at the top.
      this.downButtonY = this.panelY + this.panelHeight - this.buttonHeight - 8;
      // Button ids 0, 1 and 2 are the command numbers that onCommand and paintItem switch on.
      Button button = new Button(0, this);
      button.setBounds(this.buttonX, this.upButtonY, 20, this.buttonHeight);
      this.addButton(button);
      button = new Button(1, this);
      button.setBounds(this.buttonX, this.downButtonY, 20, this.buttonHeight);
      this.addButton(button);
      FarmGame.addRightButton(2, this, this);
      String titleText;
      String path;
      if(help) {
         pageInfo = new int[5];
         titleText = "帮助";
         path = "/res/string.bin";
         this.title = titleText;
         // Record 0 of the string file is read here and record 1 in the other branch; readText
         // also fills pageInfo, which must happen before the page count below divides by
         // pageInfo[1].
         this.helpText = GraphicsUtil.readText(path, 0, pageInfo);
         this.scrollOffset = 0;
         // Rounded up: [0] = 25 and [1] = 10 give 3 pages, [0] = 20 gives 2.
         this.pageCount = 1 + (pageInfo[0] - 1) / pageInfo[1];
      } else {
         pageInfo = new int[5];
         titleText = "关于";
         path = "/res/string.bin";
         this.title = titleText;
         this.helpText = GraphicsUtil.readText(path, 1, pageInfo);
         this.scrollOffset = 0;
         this.pageCount = 1 + (pageInfo[0] - 1) / pageInfo[1];
      }

   }

   public final void paint(Graphics g) {
      if(this.showGame) {
         // Anchor 20 is TOP|LEFT, so the image's corner sits at the screen origin.
         g.drawImage(MainMenu.logoImage, 0, 0, 20);
      } else {
         FarmGame.drawScene(g);
      }

      g.setClip(0, 0, 360, 640);
      g.setColor(2444032);
      // The panel is a filled block plus three nested outlines, each inset one pixel further than
      // the last.
      g.fillRect(this.panelX, this.panelY, 175, this.panelHeight - 1);
      g.setColor(16579071);
      g.drawRect(this.panelX, this.panelY, 175, this.panelHeight - 1);
      g.setColor(14803164);
      g.drawRect(this.panelX + 1, this.panelY + 1, 173, this.panelHeight - 3);
      g.setColor(12434342);
      g.drawRect(this.panelX + 2, this.panelY + 2, 171, this.panelHeight - 5);
      // Text no longer than one page step stays on page 1; otherwise, for example, scrollOffset 20
      // with a step of 10 gives page 3.
      if(pageInfo[0] > pageInfo[1]) {
         this.pageIndex = this.scrollOffset / pageInfo[1] + 1;
      } else {
         this.pageIndex = 1;
      }

      // The title is drawn only while the first page is showing.
      if(this.pageIndex == 1) {
         g.setColor(16711588);
         g.drawString(this.title, 180, this.titleY, 17);
      }

      g.setColor(16711588);
      int textY = pageInfo[3] + 160;
      // The result is stored in atEnd, which onCommand checks before scrolling forward, so forward
      // scrolling depends on a paint having already run.
      this.atEnd = GraphicsUtil.drawWrappedText(g, this.helpText, this.scrollOffset, pageInfo[1], 180, textY, pageInfo[4], 17);
      // Drawn last so the buttons, through paintItem, see the pageIndex just computed.
      super.paint(g);
   }

   public final void handleKey(Engine event) {
      // Keys 4, 8 and 524288 run the same commands as buttons 0, 1 and 2 and are consumed; other
      // keys are left alone.
      switch(event.getKey()) {
      case 4:
         this.onCommand(0);
         Engine.getInstance().consume();
         return;
      case 8:
         this.onCommand(1);
         Engine.getInstance().consume();
         return;
      case 524288:
         this.onCommand(2);
         Engine.getInstance().consume();
      default:
      }
   }

   public final boolean isPaused() {
      return false;
   }

   public final void paintItem(Graphics g, int id, int offset, boolean flag) {
      if(id == 0) {
         // The up arrow is hidden on page 1 and the down arrow on the last page; onCommand still
         // guards each move by itself.
         if(this.pageIndex != 1) {
            FarmGame.iconSprite.draw(g, this.buttonX, this.upButtonY, 30, 0);
         }

      } else if(id == 1) {
         if(this.pageCount != this.pageIndex) {
            FarmGame.iconSprite.draw(g, this.buttonX, this.downButtonY, 29, 0);
         }

      } else if(id == 2) {
         FarmGame.drawRightButton(g);
      }
   }

   public final void onCommand(int index) {
      if(index == 0) {
         // Backs up one page step only while not at the top; scrollOffset stays a multiple of
         // pageInfo[1] because it starts at 0.
         if(this.scrollOffset > 0) {
            this.scrollOffset -= pageInfo[1];
         }
      } else if(index == 1) {
         if(!this.atEnd) {
            this.scrollOffset += pageInfo[1];
         }
      } else if(index == 2) {
         // Hands control back to the screen that opened this one and calls startSlide on the game
         // instance.
         AppRoot.current = this.parentScreen;
         FarmGame.getInstance().startSlide();
      }

      // Every command, even one that changes nothing, requests a repaint.
      Display.getInstance().repaint();
   }

   public final void onEnter() {
   }
}
