/*
 * Drives a screen that is painted and polled once per frame. paint dispatches on mode, and most
 * paths draw, read one key from the GameCanvas and then clear key state. In the main menu (mode 1)
 * the cursor walks sixteen entries across three background scenes. Confirming an entry checks
 * eight requirements from config.bin, then either sets locationId and switches to the map view
 * (mode 0) or shows a not-met box (mode 7). An options popup (mode 2) leads to a book list, an
 * item list with a learned message, or a task page. Backing out restores previousMode; the lists
 * read and change seat 0 of MahjongTable, and the stat bars read the StoryDialog player.
 */
package com.obvilio.story;

import com.obvilio.util.ResourceLoader;
import com.obvilio.util.UiDraw;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.SpriteGroup;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.CardBattleScreen;
import com.obvilio.game.MahjongTable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScreen
{

    /**
     * Starts in the main menu (mode 1) on entry 3, with map 16 as the remembered location.
     * loadTexts uses only ResourceLoader, so it can run before game and player are assigned, but
     * every paint path needs both.
     */
    public StoryScreen(GameCanvas gamecanvas, StoryDialog storydialog)
    {
        menuIndex = 3;
        locationId = 16;
        backgroundIndex = 0;
        loadedMapId = 16;
        mode = 1;
        previousMode = mode;
        panelX = 0;
        panelY = 30;
        spinFrame = 0;
        // Starting the scroll at the right screen edge makes a long header label slide in from the
        // right.
        scrollX = GameCanvas.SCREEN_WIDTH;
        scrollY = 5;
        centerX = GameCanvas.SCREEN_WIDTH / 2;
        textY = 5;
        headerHeight = 30;
        infoPanelHeight = 145;
        bottomBarHeight = 35;
        // One icon position per menu entry; paintIcon indexes both arrays by menuIndex 0 to 15.
        iconXs = (new int[] {
            36, 67, 106, 168, 229, 11, 51, 198, 112, 163, 
            229, 11, 45, 90, 141, 160
        });
        iconYs = (new int[] {
            157, 202, 103, 226, 100, 100, 103, 127, 231, 192, 
            100, 100, 204, 139, 109, 223
        });
        iconFrame = 0;
        optionsOpen = false;
        optionIndex = 0;
        taskLines = 1;
        taskId = -1;
        selectedBook = -1;
        detailX = 0;
        detailY = 10;
        boxX = 0;
        boxY = 175;
        boxWidth = 240;
        boxHeight = 145;
        lineHeight = 20;
        selectedSkill = -1;
        learnedTicks = 0;
        requirementMet = new int[8];
        // True means the requirement table has not been read yet; checkRequirements loads it on
        // first use and then clears this.
        requirementsLoaded = true;
        loadTexts();
        game = gamecanvas;
        player = storydialog;
    }

    public final void loadTexts()
    {
        byte data[] = ResourceLoader.loadResourceBytes("/res/config.bin", 0);
        // Entry 557 holds the label count and the labels follow from entry 558. paintHeader
        // indexes them by menuIndex, so labels 0 to 15 must all be present.
        int i = ResourceLoader.readIntEntry(data, 557);
        menuLabels = new String[i];
        for(int j = 0; j < i; j++)
            menuLabels[j] = ResourceLoader.readStringEntry(data, j + 558);

        System.gc();
    }

    public final void paint(Graphics g)
    {
        // Each mode paints first and then handles its input for the frame. Mode 1 reads its key
        // inside paintMainMenu, mode 7 inside paintNotMet, and mode 0 reads none here.
        switch(mode)
        {
        case 0: // '\0'
            paintIdle(g);
            return;

        case 1: // '\001'
            paintMainMenu(g);
            return;

        case 2: // '\002'
            paintChoice(g);
            updateChoice();
            return;

        case 3: // '\003'
            // Book list: the option line is drawn with the flag true, matching book slots 0 to 40.
            game.gameData.drawBackground(g);
            game.gameData.drawOptionLine(g, 0, 40, selectedBook, true);
            paintBookDetail(g);
            updateBookList();
            return;

        case 4: // '\004'
            game.gameData.drawBackground(g);
            game.gameData.drawOptionLine(g, 0, 69, selectedSkill, false);
            paintSkillDetail(g);
            updateSkillList();
            return;

        // Mode 5 repaints the item list without reading keys, overlays the learned message and
        // counts down to mode 4.
        case 5: // '\005'
            game.gameData.drawBackground(g);
            game.gameData.drawOptionLine(g, 0, 69, selectedSkill, false);
            paintSkillDetail(g);
            paintLearnedMessage(g);
            tickLearnedTimer();
            return;

        case 6: // '\006'
            paintTaskText(g);
            updateTask();
            return;

        case 7: // '\007'
            paintNotMet(g);
            break;
        }
    }

    public final void paintMainMenu(Graphics g)
    {
        paintBackground(g);
        paintStatPanel(g, portraitPos[0], portraitPos[1], false);
        paintSpinner(g);
        switch(game.pollKey())
        {
        // Moving back: 8 goes to 6, 7 to 9 and 10 to 7, so these entries are not stepped in index
        // order. Any other entry drops by one within its group, and 0, 5 and 11 stay put.
        case 1: // '\001'
            if(menuIndex == 8)
            {
                menuIndex = 6;
            } else
            if(menuIndex == 7)
            {
                menuIndex = 9;
            } else
            if(menuIndex == 10)
            {
                menuIndex = 7;
            } else
            if(menuIndex > 0 && menuIndex <= 4)
                menuIndex--;
            else
            if(menuIndex > 5 && menuIndex <= 10)
                menuIndex--;
            else
            if(menuIndex > 11 && menuIndex <= 15)
                menuIndex--;
            break;

        // Moving forward mirrors this: 6 goes to 8, 9 to 7 and 7 to 10. Each group's last entry
        // (4, 10, 15) stays put, and 5 steps to 6.
        case 2: // '\002'
            if(menuIndex == 6)
            {
                menuIndex = 8;
            } else
            if(menuIndex == 9)
            {
                menuIndex = 7;
            } else
            if(menuIndex == 7)
            {
                menuIndex = 10;
            } else
            if(menuIndex >= 0 && menuIndex < 4)
                menuIndex++;
            else
            if(menuIndex >= 5 && menuIndex < 10)
                menuIndex++;
            else
            if(menuIndex >= 11 && menuIndex < 15)
                menuIndex++;
            break;

        case 16: // '\020'
            // The requirement check runs first; a failed check shows the not-met box (mode 7)
            // instead of entering.
            if(checkRequirements(menuIndex))
                switch(menuIndex)
                {
                // Entries 4, 5, 10 and 11 do not enter a location; they move the cursor to another
                // group (4 to 6, 5 to 3, 10 to 12, 11 to 7). Every other entry sets a locationId
                // from 16 to 27 and switches to map view.
                case 0: // '\0'
                    locationId = 23;
                    mode = 0;
                    break;

                case 1: // '\001'
                    locationId = 20;
                    mode = 0;
                    break;

                case 2: // '\002'
                    locationId = 21;
                    mode = 0;
                    break;

                case 3: // '\003'
                    locationId = 16;
                    mode = 0;
                    break;

                case 4: // '\004'
                    menuIndex = 6;
                    break;

                case 5: // '\005'
                    menuIndex = 3;
                    break;

                case 6: // '\006'
                    locationId = 19;
                    mode = 0;
                    break;

                case 7: // '\007'
                    locationId = 22;
                    mode = 0;
                    break;

                case 8: // '\b'
                    locationId = 25;
                    mode = 0;
                    break;

                case 9: // '\t'
                    locationId = 26;
                    mode = 0;
                    break;

                case 10: // '\n'
                    menuIndex = 12;
                    break;

                case 11: // '\013'
                    menuIndex = 7;
                    break;

                case 12: // '\f'
                    locationId = 24;
                    mode = 0;
                    break;

                case 13: // '\r'
                    locationId = 18;
                    mode = 0;
                    break;

                case 14: // '\016'
                    locationId = 27;
                    mode = 0;
                    break;

                case 15: // '\017'
                    locationId = 17;
                    mode = 0;
                    break;
                }
                else
                    mode = 7;
            break;

        case 65536: 
            // Opening options remembers the menu mode, so backing out of the popup returns here.
            optionsOpen = true;
            previousMode = mode;
            mode = 2;
            break;
        }
        // Key state is cleared on every frame, whether or not a key matched a case.
        game.clearKeyState();
    }

    public final void paintIdle(Graphics g)
    {
        paintBackground(g);
    }

    public final void paintBackground(Graphics g)
    {
        // Only map view keeps mapImage. In any other mode the cached image is dropped, so the next
        // map visit reloads it through loadBackground.
        if(mode == 0)
        {
            paintMapBackground(g);
            return;
        }
        if(mapImage != null)
            mapImage = null;
        paintScene(g);
    }

    public final void paintMapBackground(Graphics g)
    {
        // loadBackground reloads only when the cache is empty or locationId has changed, so
        // calling it on every frame otherwise does no loading.
        loadBackground(locationId);
        g.drawImage(mapImage, panelX, panelY, 20);
        paintHeader(g);
    }

    public final void paintScene(Graphics g)
    {
        // The three menu groups share backgrounds: entries 0 to 4 use image 0, 5 to 10 image 1,
        // and 11 to 15 image 2. For example, menuIndex 7 draws backgrounds[1].
        if(menuIndex >= 0 && menuIndex <= 4)
            backgroundIndex = 0;
        else
        if(menuIndex >= 5 && menuIndex <= 10)
            backgroundIndex = 1;
        else
            backgroundIndex = 2;
        g.drawImage(backgrounds[backgroundIndex], panelX, panelY, 20);
        paintHeader(g);
        paintIcon(g, menuIndex);
    }

    public final void paintSpinner(Graphics g)
    {
        int i = 0;
        int j = GameCanvas.SCREEN_WIDTH - 10;
        int k = GameCanvas.SCREEN_HEIGHT - 10;
        SpriteGroup spinner = SpriteGroup.get(83);
        // Frames cycle from 0 to 9, one step per paint, and the same frame is drawn in both bottom
        // corners with sets 3 and 4.
        if(spinFrame > 9)
            spinFrame = 0;
        spinner.draw(g, 10, k, 3, spinFrame, 0);
        spinner.draw(g, j, k, 4, spinFrame, 0);
        spinFrame++;
    }

    public final void paintHeader(Graphics g)
    {
        UiDraw.drawFrame(g, 0, 0, GameCanvas.SCREEN_WIDTH, headerHeight);
        g.setColor(255, 180, 0);
        // Clipping to the header's inner area keeps the scrolling label from drawing over the
        // frame edges.
        g.setClip(10, 3, GameCanvas.SCREEN_WIDTH - 20, headerHeight);
        // The menu label shows in the menu and in an options popup opened from the menu; otherwise
        // the header names the current location.
        if(mode == 1 || previousMode == 1 && mode == 2)
        {
            // long labels scroll across the header
            if(menuLabels[menuIndex].length() > 8)
            {
                // The label moves 5 pixels left per frame and wraps to the right edge once fully
                // off the left. For example, a 60-pixel label restarts after scrollX drops below
                // -60.
                int i = game.smallFont.stringWidth(menuLabels[menuIndex]);
                g.drawString(menuLabels[menuIndex], scrollX, scrollY, 20);
                scrollX -= 5;
                if(scrollX < -i)
                    scrollX = GameCanvas.SCREEN_WIDTH;
            } else
            {
                g.drawString(menuLabels[menuIndex], centerX, textY, 17);
            }
        } else
        {
            // placeNames has twelve entries, one for each locationId from 16 to 27.
            g.drawString(placeNames[locationId - 16], centerX, textY, 17);
        }
        // Map view gets the tall info frame at the bottom and the menu gets the short bar; other
        // modes draw neither.
        if(mode == 0)
            UiDraw.drawFrame(g, 0, GameCanvas.SCREEN_HEIGHT - infoPanelHeight, GameCanvas.SCREEN_WIDTH, infoPanelHeight);
        else
        if(mode == 1)
            UiDraw.drawFrame(g, 0, GameCanvas.SCREEN_HEIGHT - bottomBarHeight, GameCanvas.SCREEN_WIDTH, bottomBarHeight);
    }

    public final void paintIcon(Graphics g, int iconIndex)
    {
        // Entries 4 and 10 use sprite set 6 and entries 5 and 11 use set 7; these are the entries
        // that move the cursor instead of entering a location. All other entries use set 0.
        if(iconIndex == 4 || iconIndex == 5 || iconIndex == 10 || iconIndex == 11)
        {
            if(iconIndex == 4 || iconIndex == 10)
                SpriteGroup.get(83).draw(g, iconXs[iconIndex], iconYs[iconIndex], 6, iconFrame, 0);
            else
                SpriteGroup.get(83).draw(g, iconXs[iconIndex], iconYs[iconIndex], 7, iconFrame, 0);
        } else
        {
            SpriteGroup.get(83).draw(g, iconXs[iconIndex], iconYs[iconIndex], 0, iconFrame, 0);
        }
        // The icon animates through frames 0 to 3, advancing once per paint.
        iconFrame++;
        if(iconFrame > 3)
            iconFrame = 0;
    }

    public final void paintStatPanel(Graphics g, int panelX, int panelY, boolean expanded)
    {
        // The panelX and panelY parameters hide the fields of the same name, so the map position
        // never moves this panel. Callers pass portraitPos or dialogPos.
        Sprite sprite = Sprite.getSprite(1);
        // The expanded layout, used by the book and item lists, draws labelled rows above the
        // anchor with level, money and two bars. The compact layout, used in the menu, draws
        // level, money and a single bar.
        if(expanded)
        {
            g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
            g.setColor(255, 255, 255);
            g.drawString((new StringBuffer()).append("\u79F0\u53F7\uFF1A    ").append(player.getTitleName()).toString(), panelX + 38, panelY - 63, 20);
            g.drawString("\u7B49\u7EA7\uFF1A", panelX + 38, panelY - 44, 20);
            g.drawString("\u7ECF\u9A8C\uFF1A", panelX + 38, panelY - 25, 20);
            g.drawString("\u6280\u80FD\uFF1A", panelX + 38, panelY - 7, 20);
            UiDraw.drawNumber(g, sprite, panelX + 110, panelY - 40, player.getLevel(), false);
            sprite.draw(g, panelX + 120, panelY - 40, 91);
            UiDraw.drawNumber(g, sprite, panelX + 170, panelY - 40, player.getMoney(), false);
            paintHpBar(g, panelX + 95, panelY - 22);
            paintBar(g, panelX + 95, panelY - 3, true);
        } else
        {
            sprite.draw(g, 0, GameCanvas.SCREEN_HEIGHT - 50, 79);
            UiDraw.drawNumber(g, sprite, panelX + 80, panelY - 23, player.getLevel(), false);
            UiDraw.drawNumber(g, sprite, panelX + 180, panelY - 23, player.getMoney(), false);
            paintBar(g, panelX + 41, panelY - 11, false);
        }
        // The frame sprite is drawn last so it sits over the numbers and bars.
        SpriteGroup.get(82).draw(g, panelX, panelY, 0, 0, 0);
    }

    public final void paintBar(Graphics g, int barX, int barY, boolean compact)
    {
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        // Draws coin as the filled value against rank as the maximum, with both numbers printed
        // over the bar.
        int i = player.getRank();
        int j = player.getCoin();
        int k = 0;
        int width = compact ? 100 : 153;
        // The backing rectangle is filled only in the list modes or the listed gameData and player
        // states; elsewhere the strips draw over whatever is behind them.
        if(mode == 5 || mode == 4 || mode == 3 || game.gameData.state == 13 || game.gameData.state == 2 || game.gameData.state == 6 || game.gameData.state == 5 || game.gameData.state == 16 || player.state == 18 || player.state == 4)
        {
            g.setColor(0xfff000);
            g.fillRect(barX - 1, barY - 1, width + 2, 13);
            g.setColor(0x12c4);
            g.fillRect(barX, barY, width, 11);
        }
        int offset = 0;
        // Five strips with heights 1, 3, 2, 2 and 2 stack downward into ten rows. offset sums the
        // earlier heights, so strip 3 starts at barY + 1 + 6.
        for(int segment = 0; segment < barSegments.length; segment++)
        {
            g.setColor(51, 133, 255);
            offset += segment != 0 ? barSegmentHeights[segment - 1] : 0;
            // The fill length works in whole tenths. With coin 50, rank 200 and width 153:
            // 50*10/200 = 2 tenths, then 2*153/10 = 30, minus 2 gives 28 pixels.
            g.fillRect(barX + 1, barY + 1 + offset, (j * 10 / i) * width / 10 - 2, barSegmentHeights[segment]);
        }

        Sprite sprite = Sprite.getSprite(1);
        UiDraw.drawNumber(g, sprite, barX + 36, barY + 2, j, false);
        sprite.draw(g, barX + 38, barY + 2, 90);
        // shift the maximum right by the width of the current value
        int digits = 3;
        if(i / 99999 > 0)
            digits += 3;
        else
        if(i / 9999 > 0)
            digits += 2;
        else
        if(i / 999 > 0)
            digits++;
        // For example, a maximum of 1500 passes 1500/999 but not 1500/9999, so digits is 4 and the
        // number is drawn at barX + 69.
        UiDraw.drawNumber(g, sprite, barX + digits * 6 + 45, barY + 2, i, false);
    }

    public final void paintHpBar(Graphics g, int barX, int barY)
    {
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        // Same drawing as paintBar, but for exp against levelCost, with a fixed width of 100 and
        // its own strip heights.
        int i = player.getLevelCost();
        int j = player.getExp();
        if(mode == 5 || mode == 4 || mode == 3 || game.gameData.state == 13 || game.gameData.state == 2 || game.gameData.state == 6 || game.gameData.state == 5 || game.gameData.state == 16 || player.state == 18 || player.state == 4)
        {
            g.setColor(0xfff000);
            g.fillRect(barX - 1, barY - 1, 102, 13);
            g.setColor(0x12c4);
            g.fillRect(barX, barY, 100, 11);
        }
        int offset = 0;
        for(int segment = 0; segment < barSegments.length; segment++)
        {
            g.setColor(51, 133, 255);
            offset += segment != 0 ? smallBarSegmentHeights[segment - 1] : 0;
            // For example, exp 30 of levelCost 120 gives 300/120 = 2 tenths, so 2*100/10 - 2 = 18
            // pixels.
            g.fillRect(barX + 1, barY + 1 + offset, (j * 10 / i) * 100 / 10 - 2, smallBarSegmentHeights[segment]);
        }

        Sprite sprite = Sprite.getSprite(1);
        UiDraw.drawNumber(g, sprite, barX + 36, barY + 2, j, false);
        sprite.draw(g, barX + 38, barY + 2, 90);
        // With a maximum under 999, digits stays 3 and the maximum is drawn at barX + 63.
        int digits = 3;
        if(i / 99999 > 0)
            digits += 3;
        else
        if(i / 9999 > 0)
            digits += 2;
        else
        if(i / 999 > 0)
            digits++;
        UiDraw.drawNumber(g, sprite, barX + digits * 6 + 45, barY + 2, i, false);
    }

    public final void paintChoice(Graphics g)
    {
        // Redraws the screen the popup was opened from: the menu scene and compact panel, or the
        // map.
        if(previousMode == 1)
        {
            paintScene(g);
            paintStatPanel(g, portraitPos[0], portraitPos[1], false);
        } else
        {
            paintMapBackground(g);
        }
        int i = GameCanvas.SCREEN_WIDTH / 2;
        int j = GameCanvas.SCREEN_HEIGHT - 50;
        SpriteGroup firstButton = null;
        SpriteGroup secondButton = null;
        SpriteGroup thirdButton = null;
        SpriteGroup cursor = null;
        // With optionsOpen false, only the background is drawn.
        if(optionsOpen)
        {
            UiDraw.drawFrame(g, i - 37, j - 15, 125, 30);
            cursor = SpriteGroup.get(67);
            firstButton = SpriteGroup.get(49);
            secondButton = SpriteGroup.get(50);
            thirdButton = SpriteGroup.get(86);
            // The chosen button gets frame 0, the others frame 1, and the cursor sits on the
            // chosen one. Buttons are 35 pixels apart, starting 10 pixels left of centre.
            if(optionIndex == 0)
            {
                firstButton.draw(g, i - 10, j, 0, 0, 0);
                secondButton.draw(g, (i - 10) + 35, j, 1, 0, 0);
                thirdButton.draw(g, (i - 10) + 70, j, 1, 0, 0);
                cursor.draw(g, i - 10, j, 1, 0, 0);
            } else
            if(optionIndex == 1)
            {
                firstButton.draw(g, i - 10, j, 1, 0, 0);
                secondButton.draw(g, (i - 10) + 35, j, 0, 0, 0);
                thirdButton.draw(g, (i - 10) + 70, j, 1, 0, 0);
                cursor.draw(g, (i - 10) + 35, j, 1, 0, 0);
            } else
            if(optionIndex == 2)
            {
                firstButton.draw(g, i - 10, j, 1, 0, 0);
                secondButton.draw(g, (i - 10) + 35, j, 1, 0, 0);
                thirdButton.draw(g, (i - 10) + 70, j, 0, 0, 0);
                cursor.draw(g, (i - 10) + 70, j, 1, 0, 0);
            }
        }
    }

    public final void updateChoice()
    {
        switch(game.pollKey())
        {
        case 1: // '\001'
            // optionIndex stays within 0 to 2.
            if(optionIndex > 0)
                optionIndex--;
            break;

        case 2: // '\002'
            if(optionIndex < 2)
                optionIndex++;
            break;

        case 16: // '\020'
            optionsOpen = false;
            // Option 0 opens the book list (mode 3) at the first owned book. Option 1 stops sound
            // and opens the item list (mode 4). Option 2 loads the task page (mode 6).
            if(optionIndex == 0)
            {
                selectFirstBook();
                mode = 3;
            } else
            if(optionIndex == 1)
            {
                game.soundPlayer.stop(false);
                selectFirstSkill();
                mode = 4;
            } else
            if(optionIndex == 2)
            {
                loadTask();
                mode = 6;
            }
            break;

        case 131072: 
            // This key closes the popup, resets the choice to the first button and restores the
            // mode the popup was opened from.
            optionsOpen = false;
            optionIndex = 0;
            mode = previousMode;
            break;
        }
        game.clearKeyState();
    }

    public final void loadTask()
    {
        taskId = findActiveTask();
        // With no active task, a one-entry array keeps taskTexts[0] readable for paintTaskText.
        if(taskId == -1)
        {
            taskTexts = new String[1];
            taskTexts[0] = "";
        } else
        {
            // task.bin holds one string per task, and taskCounts says how many lines to split from
            // it; for example, task 7 yields 5 entries.
            String s = ResourceLoader.loadString("/res/task.bin", taskId);
            taskTexts = new String[taskCounts[taskId]];
            for(int i = 0; i < taskCounts[taskId]; i++)
                taskTexts[i] = UiDraw.lineAt(s, i);

        }
    }

    private int findActiveTask()
    {
        // Checks flags and item counts in a fixed order from task 10 down to task 0 and returns
        // the first match. taskLines is the number of body lines after entry 0 that get shown. For
        // example, with flag 39 clear and flag 38 set, task 9 shows 2 lines, and its 3 entries
        // cover entry 0 plus both.
        int i = -1;
        // Resetting here means -1 and a single line stand when no condition matches.
        taskId = -1;
        taskLines = 1;
        if(player.getFlag(39) != 0)
        {
            i = 10;
            taskLines = 1;
        } else
        if(player.getFlag(38) != 0)
        {
            i = 9;
            taskLines = 2;
        } else
        if(player.getFlag(36) != 0)
        {
            i = 9;
            taskLines = 1;
        } else
        if(player.getFlag(35) != 0)
        {
            i = 8;
            taskLines = 1;
        } else
        if(player.getItemCounts()[57] != 0)
        {
            i = 7;
            taskLines = 4;
        } else
        if(player.getItemCounts()[4] != 0)
        {
            i = 7;
            taskLines = 3;
        } else
        if(player.getFlag(33) != 0)
        {
            i = 7;
            taskLines = 2;
        } else
        if(player.getFlag(32) != 0)
        {
            i = 7;
            taskLines = 1;
        } else
        if(player.getFlag(31) != 0)
        {
            i = 6;
            taskLines = 1;
        } else
        if(player.getItemCounts()[53] != 0)
        {
            i = 5;
            taskLines = 2;
        } else
        if(player.getFlag(29) != 0)
        {
            i = 5;
            taskLines = 1;
        } else
        if(player.getFlag(9) != 0)
        {
            i = 4;
            taskLines = 1;
        } else
        if(player.getFlag(7) != 0)
        {
            i = 3;
            taskLines = 1;
        } else
        if(player.getFlag(5) != 0)
        {
            i = 2;
            taskLines = 1;
        } else
        if(player.getFlag(3) != 0)
        {
            i = 1;
            taskLines = 1;
        } else
        if(player.getFlag(1) != 0)
        {
            i = 0;
            taskLines = 1;
        }
        return i;
    }

    public final void selectFirstBook()
    {
        // Selects the lowest nonzero slot among the 41 book slots of seat 0. If none is found,
        // selectedBook keeps its previous value.
        for(int i = 0; i < 41; i++)
        {
            if(MahjongTable.seats[0].discardOrder[i] == 0)
                continue;
            selectedBook = i;
            return;
        }

    }

    public final void selectFirstSkill()
    {
        // Selects the lowest item slot with a nonzero count. It sets -1 when there is none, which
        // hides the description and the use button in paintSkillDetail.
        for(int i = 0; i < 70; i++)
        {
            if(MahjongTable.seats[0].tileHistory[i] == 0)
                continue;
            selectedSkill = i;
            return;
        }

        selectedSkill = -1;
    }

    public final void paintBookDetail(Graphics g)
    {
        // The expanded stat panel at dialogPos sits above a lower box holding the selected book's
        // wrapped description.
        paintStatPanel(g, dialogPos[0], dialogPos[1], true);
        UiDraw.drawFrame(g, boxX, boxY, boxWidth, boxHeight);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        g.setColor(255, 255, 255);
        if(selectedBook != -1)
            UiDraw.drawWrappedText(g, CardBattleScreen.skillDescs[selectedBook], detailX, detailY, boxX + 10, boxY + 10, boxWidth - 20, lineHeight);
        game.gameData.drawOptionLine(g, GameCanvas.SCREEN_WIDTH / 2, boxY + 10, selectedBook, true);
        UiDraw.drawButton(g, 3, 1, false, 0, 0);
    }

    public final void updateBookList()
    {
        switch(game.pollKey())
        {
        case 2: // '\002'
            // Moving skips empty slots. If the neighbour is 0, the scan continues in that
            // direction to the next slot equal to 1. If none is found, the selection stays where
            // it was.
            if(selectedBook < 40 && selectedBook != -1)
            {
                if(MahjongTable.seats[0].discardOrder[selectedBook + 1] == 0)
                {
                    for(int i = selectedBook + 1; i <= 40; i++)
                    {
                        if(MahjongTable.seats[0].discardOrder[i] != 1)
                            continue;
                        selectedBook = i;
                        return;
                    }

                } else
                {
                    selectedBook++;
                }
            }
            break;

        case 1: // '\001'
            if(selectedBook > 0 && selectedBook != -1)
            {
                if(MahjongTable.seats[0].discardOrder[selectedBook - 1] == 0)
                {
                    for(int j = selectedBook - 1; j >= 0; j--)
                    {
                        if(MahjongTable.seats[0].discardOrder[j] != 1)
                            continue;
                        selectedBook = j;
                        return;
                    }

                } else
                {
                    selectedBook--;
                }
            }
            break;

        case 131072: 
            // Backing out reselects the first book, so the list reopens at the top, and returns to
            // the mode saved when options opened.
            selectFirstBook();
            optionsOpen = false;
            mode = previousMode;
            break;
        default:
            break;
        }

        game.clearKeyState();
    }

    public final void paintSkillDetail(Graphics g)
    {
        paintStatPanel(g, dialogPos[0], dialogPos[1], true);
        UiDraw.drawFrame(g, boxX, boxY, boxWidth, boxHeight);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        g.setColor(255, 255, 255);
        if(selectedSkill != -1)
        {
            // Slots 12 to 52 hold books, and their itemDescs text is embedded in a fixed sentence;
            // slots 0 to 11 show the plain description.
            if(selectedSkill >= 12 && selectedSkill <= 52)
                UiDraw.drawWrappedText(g, (new StringBuffer()).append("\u4F7F\u7528\u8BE5\u4E66\u80FD\u5B66\u4F1A").append(CardBattleScreen.itemDescs[selectedSkill]).append("\u6280\u80FD\u3002").toString(), detailX, detailY, boxX + 10, boxY + 10, boxWidth - 20, lineHeight);
            else
                UiDraw.drawWrappedText(g, CardBattleScreen.itemDescs[selectedSkill], detailX, detailY, boxX + 10, boxY + 10, boxWidth - 20, lineHeight);
            // The use button appears only when a slot is selected.
            UiDraw.drawButton(g, 4, 0, false, 0, 0);
        }
        game.gameData.drawOptionLine(g, GameCanvas.SCREEN_WIDTH / 2, boxY + 10, selectedSkill, false);
        UiDraw.drawButton(g, 3, 1, false, 0, 0);
    }

    public final void updateSkillList()
    {
        switch(game.pollKey())
        {
        case 2: // '\002'
            // Navigation works as in updateBookList, over slots 0 to 69, skipping slots whose
            // count is 0.
            if(selectedSkill < 69 && selectedSkill != -1)
            {
                if(MahjongTable.seats[0].tileHistory[selectedSkill + 1] == 0)
                {
                    for(int i = selectedSkill + 1; i <= 69; i++)
                    {
                        if(MahjongTable.seats[0].tileHistory[i] == 0)
                            continue;
                        selectedSkill = i;
                        break;
                    }

                } else
                {
                    selectedSkill++;
                }
            }
            break;

        case 1: // '\001'
            if(selectedSkill > 0 && selectedSkill != -1)
            {
                if(MahjongTable.seats[0].tileHistory[selectedSkill - 1] == 0)
                {
                    for(int j = selectedSkill - 1; j >= 0; j--)
                    {
                        if(MahjongTable.seats[0].tileHistory[j] == 0)
                            continue;
                        selectedSkill = j;
                        break;
                    }

                } else
                {
                    selectedSkill--;
                }
            }
            break;

        case 16: // '\020'
        case 65536: 
            // Both confirm codes act on the selection. Slots 0 to 11 are consumed by useItem;
            // slots 12 to 52 are learned and show the message in mode 5. Afterwards the selection
            // jumps to the first nonzero slot, because the used count may have reached 0.
            game.soundPlayer.play(4, 1);
            if(selectedSkill >= 0 && selectedSkill <= 11)
                useItem(selectedSkill);
            else
            if(selectedSkill >= 12 && selectedSkill <= 52)
            {
                learnSkill(selectedSkill);
                mode = 5;
            }
            selectFirstSkill();
            break;

        case 131072: 
            selectFirstSkill();
            optionsOpen = false;
            mode = previousMode;
            break;
        default:
            break;
        }
        game.clearKeyState();
    }

    public final void useItem(int i)
    {
        // Nothing happens at count 0. Items 10 and 11 raise bonusPoints by 10 or 50; items 0 to 9
        // add to coins. Each use takes one from the item's count.
        if(MahjongTable.seats[0].tileHistory[i] > 0)
        {
            if(i == 10 || i == 11)
            {
                if(i == 10)
                    MahjongTable.seats[0].bonusPoints += 10;
                else
                    MahjongTable.seats[0].bonusPoints += 50;
                MahjongTable.seats[0].tileHistory[i]--;
            } else
            if(i >= 0 && i <= 9)
            {
                if(i >= 0 && i <= 5)
                    MahjongTable.seats[0].coins += potionHeal[i];
                else
                if(i == 6)
                    MahjongTable.seats[0].coins += (MahjongTable.seats[0].bonusPoints / 100) * 10;
                else
                if(i == 7)
                    MahjongTable.seats[0].coins += (MahjongTable.seats[0].bonusPoints / 100) * 45;
                else
                if(i == 8)
                    MahjongTable.seats[0].coins += (MahjongTable.seats[0].bonusPoints / 100) * 80;
                else
                if(i == 9)
                    MahjongTable.seats[0].coins += (MahjongTable.seats[0].bonusPoints / 100) * 100;
                // Coins never end above bonusPoints after an item from 0 to 9 is used.
                if(MahjongTable.seats[0].coins > MahjongTable.seats[0].bonusPoints)
                    MahjongTable.seats[0].coins = MahjongTable.seats[0].bonusPoints;
                MahjongTable.seats[0].tileHistory[i]--;
            }
        }
    }

    public final void learnSkill(int i)
    {
        // Item slots 12 to 52 map to book slots 0 to 40, so slot 12 marks book 0 as owned. A book
        // already owned is left as is, and the item is consumed either way.
        if(MahjongTable.seats[0].discardOrder[i - 12] == 0)
            MahjongTable.seats[0].discardOrder[i - 12] = 1;
        MahjongTable.seats[0].tileHistory[i]--;
    }

    public final void paintLearnedMessage(Graphics g)
    {
        // A fixed box with a fixed message, shown over the item list while mode 5 lasts.
        UiDraw.drawFrame(g, 10, 120, 150, 85);
        g.setColor(255, 255, 255);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        g.drawString("\u4E60\u5F97\u65B0\u6280\u80FD\uFF01", 35, 135, 20);
    }

    public final void tickLearnedTimer()
    {
        // Counts frames in mode 5. On the ninth tick the counter resets and the item list returns.
        learnedTicks++;
        if(learnedTicks > 8)
        {
            learnedTicks = 0;
            mode = 4;
        }
    }

    public final void paintTaskText(Graphics g)
    {
        int i = 0;
        int textWidth = GameCanvas.SCREEN_WIDTH - 20;
        int k = 0;
        int l = 0;
        int m = 0;
        int n = 0;
        UiDraw.drawFrame(g, 0, -1, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT + 2);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        g.setColor(255, 255, 255);
        g.drawString(taskTexts[0], 10, 10, 20);
        int lineY = 28;
        if(taskId != -1)
        {
            for(int line = 1; line <= taskLines; line++)
            {
                int lines = UiDraw.countLines(g, taskTexts[line], textWidth);
                UiDraw.drawWrappedText(g, taskTexts[line], 0, lines, 10, lineY, textWidth, 18);
                // For example, a line that wraps to 3 rows moves lineY from 28 to 82.
                lineY += lines * 18;
            }

        }
        UiDraw.drawButton(g, 3, 1, false, 0, 0);
    }

    public final void updateTask()
    {
        int i = game.pollKey();
        // Leaving the task page drops its texts and reopens the options popup on the first button.
        if(i == 131072)
        {
            taskTexts = null;
            optionsOpen = true;
            optionIndex = 0;
            mode = 2;
        }
        game.clearKeyState();
    }

    public final void paintNotMet(Graphics g)
    {
        int i = 0;
        int j = GameCanvas.SCREEN_HEIGHT / 3;
        UiDraw.drawFrame(g, 10, j - 10, 220, 60);
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        g.setColor(255, 255, 255);
        g.drawString("\u4F60\u5C1A\u672A\u8FBE\u5230\u8FDB\u5165\u6761\u4EF6", 15, j, 20);
        g.drawString("\u63095\u952E\u7EE7\u7EED", 15, j + 18, 20);
        int k = game.pollKey();
        // The confirm key returns to the menu and clears all eight met flags, so the next
        // checkRequirements call starts from none met.
        if(k == 16)
        {
            mode = 1;
            for(int l = 0; l < 8; l++)
                requirementMet[l] = 0;

        }
        game.clearKeyState();
    }

    public final void loadMap()
    {
        loadBackground(locationId);
    }

    public final void centerView()
    {
        // Restores the panel origin set by the constructor, just below the 30-pixel header.
        panelX = 0;
        panelY = 30;
    }

    public final void loadBackground(int i)
    {
        int j = -1;
        // Locations 16 to 21 read images 0 to 5 from inmap1.bin, and 22 to 27 read images 0 to 5
        // from inmap2.bin; for example, 25 loads inmap2 image 3. A reload happens only when the
        // image is absent or the id differs from loadedMapId.
        if(mapImage == null || i != loadedMapId)
        {
            switch(i)
            {
            case 16: // '\020'
                j = 0;
                break;

            case 17: // '\021'
                j = 1;
                break;

            case 18: // '\022'
                j = 2;
                break;

            case 19: // '\023'
                j = 3;
                break;

            case 20: // '\024'
                j = 4;
                break;

            case 21: // '\025'
                j = 5;
                break;

            case 22: // '\026'
                j = 0;
                break;

            case 23: // '\027'
                j = 1;
                break;

            case 24: // '\030'
                j = 2;
                break;

            case 25: // '\031'
                j = 3;
                break;

            case 26: // '\032'
                j = 4;
                break;

            case 27: // '\033'
                j = 5;
                break;
            }
            loadedMapId = i;
            // An id outside 16 to 27 leaves mapImage null while still recording loadedMapId.
            mapImage = null;
            if(i >= 16 && i <= 21)
                mapImage = ResourceLoader.loadImage("/res/inmap1.bin", j);
            else
            if(i >= 22 && i <= 27)
                mapImage = ResourceLoader.loadImage("/res/inmap2.bin", j);
        }
    }

    public final boolean checkRequirements(int i)
    {
        // the requirement table is read on first use, eight values per location
        if(requirementsLoaded)
        {
            // Entry 357 gives the table length, and the values start at entry 358.
            byte data[] = ResourceLoader.loadResourceBytes("/res/config.bin", 0);
            int j = ResourceLoader.readIntEntry(data, 357);
            requiredStats = new int[j];
            for(int l = 0; l < j; l++)
                requiredStats[l] = ResourceLoader.readIntEntry(data, l + 358);

            System.gc();
            requirementsLoaded = false;
        }
        // Requirement k for entry i is requiredStats[i*8 + k]; for example, entry 2 reads values
        // 16 to 23. Flags are only set here, so conditions met on earlier tries keep counting
        // until they are cleared.
        if(player.getMoney() - requiredStats[(i * 8) + 0] >= 0)
            requirementMet[0] = 1;
        if(player.getTitleIndex() - requiredStats[(i * 8) + 1] >= 0)
            requirementMet[1] = 1;
        if(player.getLevel() - requiredStats[(i * 8) + 2] >= 0)
            requirementMet[2] = 1;
        // Value 3 is used as an item index rather than a threshold; the flag depends on that
        // item's count.
        if(player.getItemCounts()[requiredStats[(i * 8) + 3]] >= 0)
            requirementMet[3] = 1;
        if(player.getAffinities()[0] - requiredStats[(i * 8) + 4] >= 0)
            requirementMet[4] = 1;
        if(player.getAffinities()[1] - requiredStats[(i * 8) + 5] >= 0)
            requirementMet[5] = 1;
        if(player.getAffinities()[2] - requiredStats[(i * 8) + 6] >= 0)
            requirementMet[6] = 1;
        if(player.getAffinities()[3] - requiredStats[(i * 8) + 7] >= 0)
            requirementMet[7] = 1;
        int total = requirementMet[0] + requirementMet[1] + requirementMet[2] + requirementMet[3] + requirementMet[4] + requirementMet[5] + requirementMet[6] + requirementMet[7];
        if(total == 8)
        {
            // Once all eight are met, the flags are cleared before returning, so the next entry is
            // checked from none met.
            for(int k = 0; k < 8; k++)
                requirementMet[k] = 0;

            return true;
        } else
        {
            return false;
        }
    }

    public final void grantReward(int i)
    {
        int j = 0;
        int stake = 0;
        // Locations 23, 19, 25 and 27 give point and stake pairs; for example, 25 sets each
        // opponent's score to 5000 and the stake to 150. Any other id sets both to 0.
        switch(i)
        {
        case 23: // '\027'
            j = 10;
            stake = 50;
            break;

        case 19: // '\023'
            j = 20;
            stake = 100;
            break;

        case 25: // '\031'
            j = 50;
            stake = 150;
            break;

        case 27: // '\033'
            j = 100;
            stake = 200;
            break;
        }
        // Seat 0 is skipped; only the seats from index 1 up are overwritten.
        for(int k = 1; k < MahjongTable.seats.length; k++)
            MahjongTable.seats[k].score = j * 100;

        game.gameData.table.scoreUnit = stake;
        game.gameData.table.commitScores();
    }

    /**
     * The length of this array sets how many strips paintHpBar and paintBar draw.
     */
    private static final int barSegments[] = {
        0xfa8800, 0xffd800, 0xfabf00, 0xffd800, 0xbe5703
    };
    private static final int barSegmentHeights[] = {
        1, 3, 2, 2, 2
    };
    private static final int smallBarSegmentHeights[] = {
        1, 3, 2, 2, 2
    };
    /**
     * Anchor for the compact stat panel drawn in the menu.
     */
    public static final int portraitPos[] = {
        28, 315
    };
    /**
     * Anchor for the expanded stat panel drawn over the book and item lists.
     */
    public static final int dialogPos[] = {
        33, 68
    };
    /**
     * Entries per task index 0 to 10; loadTask sizes taskTexts from these.
     */
    public static final int taskCounts[] = {
        2, 2, 2, 2, 2, 3, 2, 5, 2, 3, 
        2
    };
    /**
     * Coins added by items 0 to 5 in useItem.
     */
    public static final int potionHeal[] = {
        20, 35, 50, 75, 90, 120
    };
    public GameCanvas game;
    public StoryDialog player;
    String menuLabels[];
    public String placeNames[] = {
        "\u5BA2\u6808\u5927\u5802", "\u6021\u7EA2\u697C\u5927\u5802", "\u8859\u95E8\u5927\u95E8", "\u7834\u5E99", "\u82B1\u56ED", "\u8861\u5C71\u5C71\u9053", "\u5B66\u5802", "\u8336\u9986", "\u836F\u5E97", "\u8D4C\u573A\u5927\u5802", 
        "\u94B1\u5E84", "\u9ED1\u98CE\u5BE8"
    };
    public int menuIndex;
    int panelX;
    int panelY;
    public int locationId;
    int spinFrame;
    int scrollX;
    int scrollY;
    int centerX;
    int textY;
    int headerHeight;
    int infoPanelHeight;
    int bottomBarHeight;
    int iconXs[];
    int iconYs[];
    int iconFrame;
    int backgroundIndex;
    /**
     * Cached map image for loadedMapId; it is cleared whenever a non-map mode paints.
     */
    Image mapImage;
    int loadedMapId;
    /**
     * 0 map view, 1 menu, 2 options popup, 3 book list, 4 item list, 5 learned message, 6 task
     * page, 7 requirements not met.
     */
    public int mode;
    /**
     * Mode the options popup was opened from; backing out of the popup or a list returns to it.
     */
    public int previousMode;
    boolean optionsOpen;
    int optionIndex;
    String taskTexts[];
    int taskLines;
    int taskId;
    int selectedBook;
    int detailX;
    int detailY;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    int lineHeight;
    int selectedSkill;
    int learnedTicks;
    /**
     * Eight values per menu entry, filled from config.bin on the first requirement check.
     */
    public int requiredStats[];
    /**
     * One flag per requirement slot; the flags accumulate across checks until all eight are set or
     * the not-met box is dismissed.
     */
    public int requirementMet[];
    public boolean requirementsLoaded;
    /**
     * Loaded once when the class initialises, with one image per menu group as chosen in
     * paintScene.
     */
    static Image backgrounds[] = {
        ResourceLoader.loadImage("/res/m.bin", 0), ResourceLoader.loadImage("/res/m.bin", 1), ResourceLoader.loadImage("/res/m.bin", 2)
    };

}
