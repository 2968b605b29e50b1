/*
 * Shows a three-row window onto the level entries of GameContext's LevelMap, with a back button.
 * getInstance reuses one screen but reloads the entries and rebuilds the window on every call.
 * refreshSelection is the single place that clamps selectedIndex, fills the display arrays and
 * tells the LevelMap which entry is selected. Keys and list taps both end in onButton, which moves
 * the selection, opens a LevelScreen for a chosen row, or returns to GameContext. While a message
 * box is open, both key input and button handling are ignored.
 */
package com.obvilio.game;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import module.ekernel.container.ScreenManager;
import module.ekernel.input.KeyInput;
import module.ekernel.input.PointerInput;
import module.ui.touch.ButtonListener;
import module.ui.touch.TouchScreen;

import com.obvilio.gameUtil.GameUtils;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.Paintable;

public class LevelSelectScreen extends TouchScreen implements ButtonListener, Paintable {
    private int selectedIndex;
    private int[] levelKeys;
    private int[] levelValues;
    private int[] displayKeys;
    private int[] displayValues;
    private int visibleCount;
    private LevelMap levelData;
    private static LevelSelectScreen instance;
    private MessageBox dialog;

    private LevelSelectScreen() {
    }

    public static LevelSelectScreen getInstance() {
        if (instance == null) {
            instance = new LevelSelectScreen();
        }

        instance.loadLevels();
        instance.buildLevelList();

        return instance;
    }

    public void paint(Graphics g) {
        GameContext.getInstance();
        GameContext.drawScene(g);
        // The shared game state is advanced on every paint of this screen as well.
        GameContext.getInstance().update();
        drawList(g);

        // The touch buttons are painted after the list, and the message box is painted last so it
        // covers both.
        super.paint(g);

        if (dialog != null) {
            dialog.paint(g);
        }
    }

    private void loadLevels() {
        levelData = GameContext.getInstance().getLevelMap();
        buildLevelList();
        addButtons();
    }

    private void addButtons() {
        GameUtils.addListButtons(0, -1, 158, displayKeys, this, this);
        GameContext.addBackButton(7, this, this);
    }

    public void handleInput(KeyInput event) {
        int key = event.getKey();
        if(dialog != null) {
            return;
        }

        switch(key) {
            case 1:
                onButton(3);
                KeyInput.getInstance().clear();
                break;

            case 2:
                onButton(4);
                KeyInput.getInstance().clear();
                break;

            case 16:
                // Activates the row that is currently selected, because visibleCount holds the
                // selection's position within the window.
                onButton(visibleCount);
                KeyInput.getInstance().clear();
                break;

            case 524288:
                onButton(7);
                KeyInput.getInstance().clear();
                break;
        }
    }

    public void buildLevelList() {
        displayKeys = new int[3];
        displayValues = new int[3];
        levelKeys = new int[levelData.getEntries().size()];
        levelValues = new int[levelData.getEntries().size()];

        // The arrays are filled from the end backwards, so they hold the entries in reverse
        // enumeration order.
        int index = levelValues.length - 1;

        for (Enumeration e = levelData.getEntries().keys();
             e.hasMoreElements();) {
            int levelIndex
                    = ((Integer) e.nextElement()).intValue();
            levelKeys[index] = levelIndex;

            int levelValue = Integer.parseInt(levelData.getEntries().get(new Integer(levelIndex)).toString());

            levelValues[index--] = levelValue;
        }

        refreshSelection();
    }

    private void refreshSelection() {
        // Keeps the selection between 0 and size - 1; with no entries, min gives -1 and max lifts
        // it back to 0.
        selectedIndex = Math.min(levelData.getEntries().size() - 1,
                selectedIndex);
        selectedIndex = Math.max(0, selectedIndex);

        // The window ends on the selection once the selection passes the first three entries; for
        // example, with 5 levels and selectedIndex 4, rows 2, 3 and 4 are shown.
        int start = selectedIndex - displayKeys.length + 1;

        if (start < 0) {
            start = 0;
        }

        int count = Math.min(displayKeys.length, levelKeys.length);

        for (int i = 0; i < displayKeys.length; i++) {
            // Unused rows keep the value -1, which is how onButton can tell when a row past the
            // end has been tapped.
            displayKeys[i] = -1;
        }

        for (int i = 0; i < count; i++) {
            displayKeys[i] = levelKeys[start + i];
			displayValues[i] = levelValues[start + i];
        }

        // Gives the selection's row within the window: 2 when scrolled, otherwise the index itself
        // (for example, 1 gives row 1).
        if (selectedIndex > displayKeys.length - 1) {
            visibleCount = displayKeys.length - 1;
        } else {
            visibleCount = selectedIndex;
        }

        if (levelData.getEntries().size() > 0) {
            levelData.selectEntry(levelKeys[selectedIndex]);
        } else {
            ScreenManager.current = this;
            levelData.stopEffect();
            GameContext.handleEmptyList();
        }
    }

    private void drawList(Graphics g) {
        GameUtils.drawList(g, -1, 158, GameContext.listImage,
                displayKeys, true, visibleCount, displayValues);
    }

    public void paintItem(Graphics g, int item, int state, boolean focus) {
        if (item == 7) {
            GameContext.drawBackButton(g);
        }
    }

    public void onFocus(int item) {
    }

    public void onPointer(int type, int x, int y) {
    }

    public void onButton(int item) {
        if(dialog != null) {
            return;
        }

        switch (item) {
            case 0:
            case 1:
            case 2:
                int lastIndex = selectedIndex;
                // Moves the selection to the tapped row; for example, with the window starting at
                // 2 and visibleCount 2, tapping row 0 gives 4 + 0 - 2 = 2.
                selectedIndex += item - visibleCount;

                if (selectedIndex <= levelData.getEntries().size() - 1) {
                    refreshSelection();

                    if (levelData.getEntries().size() > 0) {
                        levelData.startEffect(GameContext.currentCell, 4, 0);
                        levelData.selectEntry(levelKeys[selectedIndex]);
                        ScreenManager.current = new LevelScreen(levelData, this, 4);
                    }
                } else {
                    // The tap landed on an empty row past the last entry, so the old selection is
                    // restored and nothing opens.
                    selectedIndex = lastIndex;
                }

                break;

            case 3:
                // Up and down wrap around at either end of the list.
                selectedIndex--;

                if (selectedIndex < 0) {
                    selectedIndex = levelData.getEntries().size() - 1;
                }

                refreshSelection();
                break;

            case 4:
                selectedIndex++;

                if (selectedIndex > levelData.getEntries().size() - 1) {
                    selectedIndex = 0;
                }

                refreshSelection();
                break;

            case 7:
                // At tutorial step 4, back advances the tutorial and stays on this screen.
                if (GameContext.tutorialMode && GameContext.tutorialStep == 4) {
                    GameContext.nextTutorialStep();
                    GameContext.getInstance().showTutorial();
                    return;
                }

                ScreenManager.current = GameContext.getInstance();
                GameContext.getInstance().resume();
                break;
        }

        PointerInput.getInstance().reset();
    }

    public void showDialog(String str) {
        dialog = new MessageBox(this);
        dialog.show(str, 0);
    }

    public void closeDialog() {
        dialog = null;
    }

    public boolean isFullScreen() {
        return false;
    }

    public void onShow() {
    }
}
