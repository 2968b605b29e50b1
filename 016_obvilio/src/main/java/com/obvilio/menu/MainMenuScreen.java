/*
 * Drives an in-game menu of six entries laid over the game scene, worked either by keys that move
 * a highlighted selection or by touching the entry buttons. Choosing an entry resumes play,
 * toggles sound, saves, opens the help InfoScreen, or opens a ConfirmPanel that later calls back
 * onConfirm or onCancel here. selectedIndex is the shared state: onCommand sets it for touched
 * entries, and onConfirm reads it to know which question was answered. A MessageBox held in dialog
 * blocks every command until its onComplete clears it.
 */
package com.obvilio.menu;

import framework.core.app.AppRoot;
import framework.core.device.Display;
import framework.core.device.Engine;
import framework.ui.widget.Button;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;
import com.obvilio.game.ConfirmPanel;
import com.obvilio.game.FarmGame;
import com.obvilio.game.ScreenCallback;
import com.obvilio.ui.Callback;
import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.MessageBox;
import com.obvilio.ui.SaveManager;
import com.obvilio.ui.TextMetrics;

import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends Screen implements ButtonOwner, Callback, ScreenCallback {
   /**
    * Non-null while a message is on screen; onCommand ignores all input until onComplete sets it
    * back to null.
    */
   private MessageBox dialog;
   private int selectedIndex;
   private Screen parentScreen;
   private int panelX;
   private int panelY;
   private int panelHeight;
   private int firstItemY;
   private int itemHeight;
   private int labelX;
   private static final String[] menuLabels = new String[]{"继续游戏", "声音", "存档", "帮助", "返回主菜单", "退出游戏"};

   public MainMenuScreen(Screen parent) {
      this.labelX = 180;
      this.itemHeight = TextMetrics.lineHeight + 3;
      // Centers the block of entries vertically; with lineHeight 20 each entry takes 23 pixels and
      // the first sits at (640 - 138 - 3) / 2 = 249.
      this.firstItemY = (640 - this.itemHeight * menuLabels.length - 3) / 2;
      this.panelX = 92;
      this.panelY = this.firstItemY - 5;
      // The panel extends 5 pixels above the first entry and 5 below the last; with itemHeight 23
      // that is 138 - 3 + 10 = 145 pixels.
      this.panelHeight = this.itemHeight * menuLabels.length - 3 + 10;
      this.selectedIndex = 0;

      // Button ids 0 to 5 equal the label indices, which paintItem and onCommand use directly.
      for(int index = 0; index < menuLabels.length; ++index) {
         Button button = new Button(index, this);
         // Each button is 3 pixels shorter than its row, leaving a gap between entries.
         button.setBounds(this.panelX, this.firstItemY + this.itemHeight * index, 176, this.itemHeight - 3);
         this.addButton(button);
      }

      // Ids 20 and 21 are the soft buttons; onCommand has a case only for 21, so 20 just triggers
      // a repaint.
      FarmGame.addButton(20, this, this);
      FarmGame.addRightButton(21, this, this);
      this.parentScreen = parent;
   }

   public final void paint(Graphics g) {
      FarmGame.drawScene(g);
      this.paintPanel(g);
      super.paint(g);
      // The dialog is painted after the panel and buttons so it covers them.
      if(this.dialog != null) {
         this.dialog.paint(g);
      }

   }

   public final void handleKey(Engine event) {
      switch(event.getKey()) {
      case 4:
         // The selection is clamped to 0 through 5 instead of wrapping around.
         --this.selectedIndex;
         if(this.selectedIndex < 0) {
            this.selectedIndex = 0;
         }

         Engine.getInstance().consume();
         return;
      case 8:
         ++this.selectedIndex;
         if(this.selectedIndex > menuLabels.length - 1) {
            this.selectedIndex = menuLabels.length - 1;
         }

         Engine.getInstance().consume();
         return;
      case 16:
      // Keys 16 and 262144 both activate the highlighted entry, and key 524288 leaves the menu the
      // same way the resume entry does.
      case 262144:
         this.onCommand(this.selectedIndex);
         Engine.getInstance().consume();
         return;
      case 524288:
         AppRoot.current = this.parentScreen;
         FarmGame.getInstance().startSlide();
         Engine.getInstance().consume();
      default:
      }
   }

   private void paintPanel(Graphics g) {
      g.setClip(0, 0, 360, 640);
      g.setColor(2444032);
      g.fillRect(this.panelX, this.panelY, 175, this.panelHeight - 1);
      g.setColor(16579071);
      g.drawRect(this.panelX, this.panelY, 175, this.panelHeight - 1);
      g.setColor(14803164);
      g.drawRect(this.panelX + 1, this.panelY + 1, 173, this.panelHeight - 3);
      g.setColor(12434342);
      g.drawRect(this.panelX + 2, this.panelY + 2, 171, this.panelHeight - 5);
   }

   public final boolean isPaused() {
      return false;
   }

   public final void paintItem(Graphics g, int id, int offset, boolean flag) {
      // Any id other than 1, 20 and 21 indexes menuLabels directly, so it must be 0 to 5.
      if(this.selectedIndex == id) {
         g.setColor(16646144);
      } else {
         g.setColor(16711588);
      }

      // The sound entry reads the current setting on every paint, so a toggle shows up with just
      // the repaint onCommand requests.
      if(id == 1) {
         if(GraphicsUtil.isSoundOn()) {
            g.drawString(menuLabels[id] + "：开", this.labelX, this.firstItemY + id * this.itemHeight, 17);
         } else {
            g.drawString(menuLabels[id] + "：关", this.labelX, this.firstItemY + id * this.itemHeight, 17);
         }
      } else if(id == 20) {
         FarmGame.drawLeftButton(g);
      } else if(id == 21) {
         FarmGame.drawRightButton(g);
      } else {
         g.drawString(menuLabels[id], this.labelX, this.firstItemY + id * this.itemHeight, 17);
      }

   }

   public final void onCommand(int index) {
      if(this.dialog == null) {
         // Soft-button ids 20 and 21 leave the selection alone; entry ids update it so onConfirm
         // knows the choice even when an entry was touched rather than keyed.
         if(index < menuLabels.length) {
            this.selectedIndex = index;
         }
         switch(index) {
         case 0:
            AppRoot.current = this.parentScreen;
            FarmGame.getInstance().startSlide();
            break;
         case 1:
            GraphicsUtil.toggleSound();
            if(GraphicsUtil.isSoundOn()) {
               GraphicsUtil.playMusic(1, -1);
            } else {
               GraphicsUtil.stopMusic();
            }
            break;
         case 2:
            // Saving is refused during the tutorial; with no save in slot 0 it saves at once,
            // otherwise it asks before overwriting.
            if(FarmGame.tutorialActive) {
               this.dialog = new MessageBox(this);
               this.dialog.show("教程中不可使用存档功能", 0);
            } else if(!SaveManager.hasSave(0)) {
               this.saveGame();
            } else {
               AppRoot.current = new ConfirmPanel("是否覆盖存档？", this);
            }
            break;
         case 3:
            // Passing this as parent makes the help screen return here when closed.
            AppRoot.current = new InfoScreen(0, this, false, true);
            break;
         case 4:
            AppRoot.current = new ConfirmPanel("是否返回主菜单？", this);
            break;
         case 5:
            AppRoot.current = new ConfirmPanel("是否退出游戏？", this);
            break;
         case 21:
            AppRoot.current = this.parentScreen;
            FarmGame.getInstance().startSlide();
         }

         Display.getInstance().repaint();
      }
   }

   public final void onEnter() {
   }

   public final void onComplete() {
      this.dialog = null;
   }

   private void saveGame() {
      // The success message appears only when SaveManager.saveGame returns true; a false result
      // shows nothing.
      if(SaveManager.saveGame(0)) {
         this.dialog = new MessageBox(this);
         this.dialog.show("储存成功", 0);
      }
   }

   public final void onCancel() {
      // Cancelling any confirm prompt just brings this menu back.
      AppRoot.current = this;
   }

   public final void onConfirm() {
      // Only the save, return-to-main-menu and exit entries open a ConfirmPanel, so the else
      // branch handles entry 4.
      if(this.selectedIndex == 2) {
         this.saveGame();
         // Set after saveGame so the menu, now holding the success dialog, replaces the confirm
         // panel.
         AppRoot.current = this;
      } else if(this.selectedIndex == 5) {
         // Exiting goes to a new LogoScreen and stops the music, while returning to the main menu
         // switches to music 0.
         AppRoot.current = new LogoScreen();
         GraphicsUtil.stopMusic();
      } else {
         AppRoot.current = MainMenu.getInstance();
         GraphicsUtil.playMusic(0, -1);
      }

   }

   /**
    * Same drawing as paint except that the dialog is left out.
    */
   public final void paintBackground(Graphics g) {
      FarmGame.drawScene(g);
      this.paintPanel(g);
      super.paint(g);
   }
}
