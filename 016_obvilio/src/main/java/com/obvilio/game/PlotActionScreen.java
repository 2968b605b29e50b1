/*
 * Lets the player pick a plot on a board, either the player's own farm or a neighbour's, and run
 * an action on it. Key presses and button presses both end in onCommand, which turns a slot choice
 * into a startShowing call on the board. Each paint also advances the game state. While a message
 * box is open it is drawn on top and input is ignored until onComplete clears it. Clearing a
 * growing plot first goes through a ConfirmPanel, whose onConfirm or onCancel brings this screen
 * back.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import framework.core.app.AppRoot;
import framework.core.device.Display;
import framework.core.device.Engine;
import framework.ui.widget.Button;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;
import com.obvilio.ui.Callback;
import com.obvilio.ui.MessageBox;

public final class PlotActionScreen extends Screen implements ButtonOwner, Callback, ScreenCallback
{
    private PlotBoard land;
    private Farm      farm;

    private int cursor;

    private Screen returnScreen;
    private int action;
    private MessageBox messageBox;

    private static int count = 0;

    public PlotActionScreen(PlotBoard board, Screen screen, int action)
    {
        count = 0;
        farm = FarmGame.getInstance().getLedger();
        int x = 144 - FarmGame.scrollOffset;
        int y = 149 + FarmGame.overlayYOffset;
        // Plots sit on a diagonal grid. Within a row, each slot moves 40 left and 22 down; each
        // new row starts 40 right and 22 down of the last. For slot 5 the row start is (184, 171),
        // so the button lands at (144, 193), before the scroll and overlay offsets.
        for(int slot = 0; slot < FarmGame.cropCount; slot++)
        {
            // each row of four plots starts one step further along the diagonal
            if(slot % 4 == 0 && slot > 0)
            {
                x += 40;
                y += 22;
            }
            Button button;
            (button = new Button(slot, this)).setBounds(x - slot % 4 * 40, y + slot % 4 * 22, 50, 20);
            registerArea(button.getArea());
            addButton(button);
        }

        // Ids 17 and 18 are the soft-key buttons. paintItem draws them, and onCommand treats 18 as
        // leaving the screen.
        FarmGame.addButton(17, this, this);
        FarmGame.addRightButton(18, this, this);

        land = board;
        farm = FarmGame.getInstance().getLedger();
        returnScreen = screen;
        this.action = action;
    }

    public final void paint(Graphics g)
    {
        FarmGame.drawBackground(g);
        land.paint(g);

        super.paint(g);

        // Each repaint advances the game state and may start a pest event with this screen passed
        // in.
        FarmGame.getInstance().updateGame();
        FarmGame.getInstance().triggerPestEvent(this);

        land.scrollToFocus();

        if(FarmGame.tutorialActive)
        {
            // At tutorial step 13 this waits until plot 0 of the shown board has been stolen and
            // no message is open. It then advances the step once and shows a hint.
            if(FarmGame.tutorialStep == 13 && land.getCrop(0).isStolen() && messageBox == null)
            {
                FarmGame.tutorialStep++;
                showMessage("\u90bb\u5c45\u4e5f\u4f1a\u91c7\u6458\u4f60\u7684\u6210\u719f\u4f5c\u7269\uff0c\u8d2d\u4e70\u5ba0\u7269\u53ef\u5728\u4e00\u5b9a\u7a0b\u5ea6\u4e0a\u9632\u8303\u4e0d\u6000\u597d\u610f\u7684\u90bb\u5c45");
            }
        }

        // The box is drawn last so it sits over the board and the buttons.
        if(messageBox != null)
        {
            messageBox.paint(g);
        }
    }

    public final void handleKey(Engine engine)
    {
        int key = engine.getKey();
        // This also skips consume, so the pending key is not cleared here.
        if(messageBox != null)
        {
            return;
        }

        switch(key)
        {
        default:
            break;

        // The cursor moves only while the farm's animation is idle. Keys 1 and 2 step one plot and
        // clamp at the ends. Keys 4 and 8 jump a row of four and leave the cursor in place when
        // the jump would leave the range; for example, key 4 on plot 2 stays on 2. Moving uses
        // startShowing mode 0, while choosing a plot uses mode 1.
        case 1:
            if(farm.isIdleAnim())
            {
                cursor++;
                if(cursor > FarmGame.cropCount - 1)
                {
                    cursor = FarmGame.cropCount - 1;
                }
                land.startShowing(cursor, action, 0);
            }
            break;

        case 2:
            if(farm.isIdleAnim())
            {
                cursor--;
                if(cursor < 0)
                {
                    cursor = 0;
                }
                land.startShowing(cursor, action, 0);
            }
            break;

        case 4:
            if(farm.isIdleAnim())
            {
                if(cursor - 4 >= 0)
                {
                    cursor -= 4;
                }
                land.startShowing(cursor, action, 0);
            }
            break;

        case 8:
            if(farm.isIdleAnim())
            {
                if(cursor + 4 <= FarmGame.cropCount - 1)
                {
                    cursor += 4;
                }
                land.startShowing(cursor, action, 0);
            }
            break;

        // These keys choose the plot under the cursor, the same as pressing its button.
        case 16:
        case 262144:
            onCommand(cursor);
            break;

        case 524288:
            onCommand(18);
            break;
        }

        Engine.getInstance().consume();
    }

    public final void onEnter()
    {
    }

    public final boolean isPaused()
    {
        return false;
    }

    public final void paintItem(Graphics g, int slot, int x, boolean pressed)
    {
        if(slot == 18)
        {
            FarmGame.drawRightButton(g);
            return;
        }
        if(slot == 17)
        {
            FarmGame.drawLeftButton(g);
        }
    }

    public final void onCommand(int slot)
    {
        if(messageBox != null)
        {
            return;
        }
        if(farm.isIdleAnim())
        {
            // A press while an animation runs keeps the old cursor, so the action below targets
            // the slot already in focus.
            cursor = slot;
        }
        if(slot < FarmGame.cropCount)
        {
            // On the player's own farm the game's selected action is used. Any other board always
            // gets action 5.
            if(land.equals(farm))
            {
                FarmGame game = FarmGame.getInstance();
                Crop plot = farm.getPlot(cursor);
                if(game.selectedAction() == 3)
                {
                    // Action 3 clears the plot. An empty plot or one at stage 4 is cleared at
                    // once; any other plot asks first, and onConfirm then starts the clear.
                    if(plot == null || plot.getStage() == 4)
                    {
                        farm.startShowing(cursor, game.selectedAction(), 1);
                    } else {
                        AppRoot.current = new ConfirmPanel("\u662f\u5426\u94f2\u6389", this);
                    }
                } else
                if(game.selectedAction() != 4 || farm.getSlotState(cursor) != 2 && farm.getSlotState(cursor) != 0)
                {
                    // Action 4 is skipped on slots in state 2 (the state Farm.plant sets after
                    // planting) or state 0. Every other action starts at once.
                    farm.startShowing(cursor, game.selectedAction(), 1);
                }
            } else
            {
                land.startShowing(cursor, 5, 1);
                if(FarmGame.tutorialActive)
                {
                    FarmGame.getInstance().advanceTutorial();
                }
            }
            if(FarmGame.tutorialActive && FarmGame.tutorialStep == 4)
            {
                FarmGame.tutorialStep++;
            }
        } else
        if(slot != 17 && slot == 18)
        {
            // During tutorial step 4, leaving is held back with a hint until one of the first four
            // plots has a crop.
            if(FarmGame.tutorialActive && FarmGame.tutorialStep == 4)
            {
                showMessage("\u4e0d\u8981\u72b9\u8c6b\u4e86\uff0c\u8d76\u5feb\u9009\u62e9\u64ad\u79cd\u83dc\u5355\u53bb\u79cd\u690d\u4f5c\u7269\u5427");
                boolean planted = false;
                for(int i = 0; i < 4; i++)
                {
                    if(farm.getPlot(i) != null)
                    {
                        planted = true;
                    }
                }

                if(!planted)
                {
                    return;
                }

                FarmGame.tutorialStep++;
            }
            // Leaving waits for the animation to finish. It then returns to the screen given to
            // the constructor, stops the board's focus and hides the cursor.
            if(farm.isIdleAnim())
            {
                AppRoot.current = returnScreen;

                FarmGame.getInstance().startSlide();

                land.stopShowing();

                FarmGame.hideCursor();
            }
        }

        Display.getInstance().repaint();
    }

    public final void onCancel()
    {
        AppRoot.current = this;
    }

    public final void onConfirm()
    {
        FarmGame game = FarmGame.getInstance();
        // If checkAttackEvent returns true, the clear is not started and this screen is not
        // restored here.
        if(game.checkAttackEvent(this))
        {
            return;
        }

        AppRoot.current = this;
        farm.startShowing(cursor, 3, 1);
    }

    private void showMessage(String text)
    {
        messageBox = new MessageBox(this);
        messageBox.show(text, 30);
    }

    /**
     * Clearing the box lets handleKey and onCommand take input again.
     */
    public final void onComplete()
    {
        messageBox = null;
    }

    /**
     * Draws the same scene as paint, but without advancing the game or drawing the message box.
     */
    public final void paintBackground(Graphics g)
    {
        FarmGame.drawBackground(g);
        land.paint(g);
        super.paint(g);
    }
}
