/*
 * Shows a two-choice confirmation box centred on a 208x208 screen. The constructor wraps the
 * message into lines, derives the box, text and button positions from the line count, and then
 * registers two touch buttons. Button ids 0 and 1 call the listener's onConfirm and onCancel. Key
 * codes 262144 and 524288 go through the same onButton path as taps. Each paint draws the
 * listener's background first, then the box, the text and finally the buttons through the
 * TouchScreen superclass.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.input.KeyInput;
import module.ekernel.input.PointerInput;
import module.ui.touch.ButtonListener;
import module.ui.touch.TouchButton;
import module.ui.touch.TouchScreen;

import com.obvilio.gameUtil.FontMetrics;
import com.obvilio.gameUtil.GameUtils;

public class ConfirmDialog extends TouchScreen implements ButtonListener {

    private int boxHeight;
    private int textX;
    private int textY;
    private int boxX;
    private int boxY;
    private String[] lines;
    private String message;
    private int yesX;
    private int noX;
    private int buttonY;
    private boolean ready;
    /**
     * Supplies the background painting and receives the choice; paint and onButton call it without
     * a null check, so it must be non-null.
     */
    DialogListener listener;
    private Image background;

    public ConfirmDialog(String message, DialogListener listener) {
        this.message = message;
        this.listener = listener;
        // layout has to run before createButtons, because the button bounds read yesX, noX and
        // buttonY.
        layout();
        createButtons();
        background = null;
    }

    private void layout() {
        boxX = 16;

        int boxWidth = 176;
        // Leaves one character width of margin on each side: with a 12-pixel character, (176 - 24)
        // / 12 = 12 characters per line.
        int maxCharsPerLine = (boxWidth - (FontMetrics.charWidth + FontMetrics.charWidth))
                / FontMetrics.charWidth;

        lines = GameUtils.splitText(message, maxCharsPerLine);

        // Reserves one line more than the text for the button row, plus 20 pixels of padding; for
        // example, a lineHeight of 15 with two lines gives 16 * 3 + 20 = 68, and boxY = 104 - 34 =
        // 70 centres the box on the screen's middle row.
        boxHeight = (FontMetrics.lineHeight + 1) * (lines.length + 1) + 20;
        boxY = 104 - boxHeight / 2;
        textY = boxY + 10;
        textX = 104;
        yesX = boxX + 10;
        noX = boxX + boxWidth - 10;
        // The button row sits 10 pixels below the last text line: with the numbers above, 70 + 16
        // * 2 + 10 = 112.
        buttonY = boxY + (FontMetrics.lineHeight + 1) * lines.length + 10;
        ready = true;
    }

    private void createButtons() {
        TouchButton button = new TouchButton(0, this);
        // The first hit area starts at boxX (yesX - 10), and the second one, placed at noX - 20,
        // ends exactly at boxX + boxWidth; both are 30 pixels square.
        button.setBounds(yesX - 10, buttonY - 10, 30, 30);
        drawBox(button.getGraphics());
        addButton(button);

        button = new TouchButton(1, this);
        button.setBounds(noX - 20, buttonY - 10, 30, 30);
        drawBox(button.getGraphics());
        addButton(button);
    }

    public void paint(Graphics g) {
        // Resets the clip to the whole screen so the background and box are not cut off by a clip
        // left over from earlier drawing.
        g.setClip(0, 0, 208, 208);
        listener.paintBackground(g);
        drawBox(g);

        g.setColor(0xfeffa4);

        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i],
                    textX, textY + i * (FontMetrics.lineHeight + 1),
                    Graphics.TOP | Graphics.HCENTER);
        }

        // Painting the touch buttons last is what calls paintItem, so the labels are drawn on top
        // of the box.
        super.paint(g);
    }

    private void drawBox(Graphics g) {
        g.setClip(0, 0, 208, 208);
        g.setColor(0x254b00);
        g.fillRect(boxX, boxY, 175, boxHeight - 1);
        g.setColor(0xfcf9ff);
        g.drawRect(boxX, boxY, 175, boxHeight - 1);
        g.setColor(0xe1e0dc);
        g.drawRect(boxX + 1, boxY + 1, 173, boxHeight - 3);
        g.setColor(0xbdbba6);
        g.drawRect(boxX + 2, boxY + 2, 171, boxHeight - 5);
    }

    public void handleInput(KeyInput event) {
        switch (event.getKey()) {
            // Both keys behave like a tap on the matching button, and the stored key is then
            // cleared in KeyInput.
            case 262144:
                onButton(0);
                KeyInput.getInstance().clear();
                break;

            case 524288:
                onButton(1);
                KeyInput.getInstance().clear();
                break;
        }
    }

    public boolean isFullScreen() {
        return false;
    }

    public void paintItem(Graphics g, int item, int state, boolean focus) {
        g.setClip(0, 0, 208, 208);
        // Item 0 is anchored on its left at yesX and item 1 on its right at noX, which keeps both
        // labels inside the box edges.
        if (item == 0) {
            g.setColor(0xfeffa4);
            g.drawString("是", yesX, buttonY,
                    Graphics.TOP | Graphics.LEFT);
        } else if (item == 1) {
            g.setColor(0xfeffa4);
            g.drawString("否", noX, buttonY,
                    Graphics.TOP | Graphics.RIGHT);
        }
    }

    public void onFocus(int item) {
    }

    public void onPointer(int type, int x, int y) {
    }

    public void onButton(int item) {
        if (item == 0) {
            listener.onConfirm();
        } else if (item == 1) {
            listener.onCancel();
        }
        // Pointer state is reset after either choice, whether the call came from a key or from a
        // tap.
        PointerInput.getInstance().reset();
    }

    public void onShow() {
    }
}
