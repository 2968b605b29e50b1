package com.obvilio.game;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.TileSet;

public final class SkillComboScreen {

    private static final int UP     = 4;
    private static final int DOWN   = 8;
    private static final int SELECT = 16;
    private static final int FIRE   = 65536;
    private static final int BACK   = 131072;
    private GameDataTables itemData;
    private GameMain gameContext;
    private int     textWidth;
    public int state = 0;
    private boolean actionPending;
    private boolean drawReady;
    private boolean closing;
    private int     animFrame;
    private int     comboX;
    private int     scrollOffset;
    private int     maxLines;
    private int     boxX;
    private int     boxHeight;
    private int     boxWidth;
    private int     boxY;
    private int     textX;
    private boolean closingFlag;
    private int     detailIndex;
    public static int highlightColor = 0x29FFF0;
    public static int[][] slotTable = new int[30][10];
    private static int idxStatDef = 2;
    private static int idxStatAtk = 3;
    private static int idxStatSlots = 4;
    private static int idxStatHp  = 5;
    private static int idxDynamicCur = 7;
    private static int idxFlags = 8;
    private static int idxValue   = 9;
    public int[][] equipSlots   = new int[8][10];
    private String description;
    private String[]  descLines;
    private int[] infoOffsets;
    private String     confirmText;
    private String[]    confirmLines;
    private int[] descLineData;
    private static final String[] enchantTags = { "@3", "@6" };
    StringBuffer strText = new StringBuffer();
    public  TileSet       fontBase;
    public  TileSet digitSprites;
    private int cellHeight;
    private int cursorPos;
    private int hoverIndex2;
    private int lastSelItem         = -1;
    private int lastHoverSlot = -1;
    private static final String[] equipMenuLabels = { "查看", "装备", "分解", "丢弃", "取消" };
    private static final int[] equipMenuDeltaA     = {  0, -1, -1,  0,  0 };
    private static final int[] equipMenuDeltaB     = {  0, -1, -1, -1,  0 };
    private static final int[] equipMenuDeltaC = {  0,  0, -1, -1,  0 };
    private int     actionCursor;
    private static final String[] unequipActions = { "查看", "卸下", "取消" };
    private int scrollTarget;
    private int     animX;
    private int     animW;
    private int     animY;
    private int     animH;
    private int   boxHeight2;
    private int   boxWidth2;
    private int descTextX;
    private int               boxBottom;
    public int scrollY;
    private int   visibleLines;
    public int   cursorY2;
    private int scrollStep;
    public int rowHeight2 = 25;
    public int baseDef = 6;
    public int level = 1;
    public int baseAtk = 10;
    public int[][] attrTable    = new int[2][10];
    private int attachPage;
    private static final String[] enchantActions = { "查看", "附魔", "取消" };
    private int     actionTimer;
    public int activeSlot;
    private int[] attachItems;
    private int attachIndex;
    private int[] attachBuf;
    int           lastDrawn = 0;
    int arrowX;
    int     boxHeight3 = 150;
    public int     panelHeight2 = 150;
    int arrowLeftX;
    int arrowRightX;
    int curPos2 = 0;
    int     arrowY;
    int     arrowLeft;
    int     arrowRight;
    private static final String[] promptMessages =
    {
        "恭喜升级！请加点",
        "请浏览任务详情",
        "请装备"
    };
    public int cooldown2;

    private void updateState()
    {
        if( activeSlot == 3 )
        {
            if( comboX == 7 )
            {
                // Passing false skips the shrink animation and hides the screen at once by
                // clearing actionPending.
                setOpen(false);
            }
            else
            {
                openPanel(4, false, 0);
            }
        }
        else if( cursorPos != -1 )
        {
            if( itemData.getEquipKind( getColumnCost( cursorPos ) ) == 5 )
            {
                openPanel( 3, false, 0 );
            }
            else
            {
                openPanel(0, false, 0);
            }
        }
        else
        {
            openPanel(2, false, 0);
        }
        confirmLines  = null;
        confirmText = null;
    }

    /**
     * With true, this starts the close animation: animFrame 2 with closing set, which
     * drawCostLabel steps down 2, 1, 0, -1 before clearing actionPending. With false, it hides
     * immediately.
     */
    private void setOpen(boolean open)
    {
        if( open  )
        {
            drawReady = false;
            closing   = true;
            closingFlag  = open;
            animFrame    = 2;
            return;
        }
        actionPending = false;
    }

    public final void drawFrame(Graphics g)
    {
        // Nothing is drawn unless a panel is active.
        if(!actionPending)
        {
            return;
        }
        if (!closingFlag)
        {
            drawReady = true;
        }

        switch( comboX )
        {
        case 0:
            drawCostLabel(g, boxX, boxHeight, boxWidth, boxY);
            if (drawReady)
            {
                paintActionMenu(g, boxX + boxWidth / 2, boxHeight + com.obvilio.engine.GameCanvas.fontHeight);
                return;
            }
            break;
        case 1:
        case 6:
        case 7:
            {
                drawCostLabel(g, boxX, boxHeight, boxWidth, boxY);

                // Detail text is built only once per panel, while confirmText is null; later
                // frames reuse confirmLines.
                if (confirmText == null)
                {
                    if (activeSlot == 3)
                    {
                        if (comboX == 6)
                        {
                            buildDescription(attachItems[attachIndex] & 0xffff);
                        }
                        else if (comboX == 7)
                        {
                            applyShortage(attachItems[attachIndex] & 0xffff, attachBuf);
                        }
                        else
                        {
                            buildDetailText(attachPage, 0);
                        }
                    }
                    else if (cursorPos != -1)
                    {
                        buildDetailText(cursorPos, 0);
                    }
                    else
                    {
                        buildDetailText(hoverIndex2, 1);
                    }

                    confirmLines = wrapLines(confirmText, g.getFont(), boxWidth - 14);
                    layoutText();
                    // boxY is passed as the panel height to drawCostLabel. Example: boxY 100 and
                    // fontHeight 16 give (100 - 17) / 16 = 5 lines.
                    maxLines = (boxY - 17) / com.obvilio.engine.GameCanvas.fontHeight;

                    if (confirmLines != null)
                    {
                        // Centers the text block horizontally in the box using the widest line
                        // measured by layoutText.
                        textX = boxX + boxWidth / 2 - textWidth / 2;
                    }
                }

                drawTextLines(g, confirmLines, textX, boxHeight + 8, boxWidth, boxY - 17, scrollOffset, boxHeight + 8, false, 1, null, 0xB6B6B6);
                return;
            }
        case 2:
            drawCostLabel(g, boxX, boxHeight, boxWidth, boxY);
            if (drawReady)
            {
                int x = boxX + boxWidth / 2;
                int y = boxHeight + com.obvilio.engine.GameCanvas.fontHeight;
                // Resets the clip to the full 240x320 screen before drawing the menu entries.
                g.setClip(0, 0, 240, 320);

                for (int i = 0; i < unequipActions.length; i++)
                {
                    if (i != scrollTarget)
                    {
                        g.setColor(0x3DED6C);
                    }
                    else
                    {
                        g.setColor(0xFEDA69);
                    }

                    // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each entry is centered on
                    // x. Entries are spaced fontHeight + 3 apart.
                    g.drawString(unequipActions[i], x, y + i * (com.obvilio.engine.GameCanvas.fontHeight + 3), 17);
                }
                return;
            }
            break;
        case 3:
            drawCostLabel(g, boxX, boxHeight, boxWidth, boxY);
            if (drawReady)
            {
                drawMenuLabels(g, boxX + boxWidth / 2, boxHeight + com.obvilio.engine.GameCanvas.fontHeight);
                return;
            }
            break;
        case 4:
            {
                drawCostLabel(g, boxX, boxHeight, boxWidth, boxY);

                int center = boxX + boxWidth / 2;
                int posY = boxHeight + com.obvilio.engine.GameCanvas.fontHeight;
                g.setClip(0, 0, 240, 320);

                for (int i = 0; i < enchantActions.length; i++)
                {
                    if (i != actionTimer)
                    {
                        g.setColor(0x3DED8C);
                    }
                    else
                    {
                        g.setColor(0xFEDA69);
                    }

                    g.drawString(enchantActions[i], center, posY + i * (com.obvilio.engine.GameCanvas.fontHeight + 3), 17);
                }
                return;
            }
        case 5:
            drawCostLabel(g, boxX, boxHeight, boxWidth, boxY);
            drawItemOptions(g, boxX + boxWidth / 2, boxHeight + com.obvilio.engine.GameCanvas.fontHeight);
            return;
        case 8:
            // (240 - panelHeight2) / 2 centers the panel horizontally. With the default 150 this
            // gives x = 45.
            drawSellPrompt(g, (240 - panelHeight2) / 2, 80, panelHeight2, 80);
            return;
        case 9:
            drawCostLabel(g, boxX, boxHeight, boxWidth, boxY);
            g.setClip(0, 0, 240, 320);
            g.setColor(highlightColor);
            g.drawString(messageTexts[detailIndex], 120, boxHeight + 8, 17);
            break;
        case 10:
            drawTabs(g);
            return;
        case 11:
            drawPanelFrame(g, (240 - panelHeight2) / 2, 80, panelHeight2, 100);
            return;
        case 12:
            drawListBox(g, boxX, 70, boxWidth, 180);
            return;
        case 13:
            drawToggleDialog(g, boxX, 70, boxWidth, 180);
            return;
        case 14:
            drawAbandonDialog(g, (240 - panelHeight2) / 2, 80, panelHeight2, 80);
            return;
        case 15:
            {
                // keep the panel at least seven characters wide
                int minWidth = gameContext.getEngine().font.stringWidth("\u597D") * 7 + 14;
                if (boxWidth < minWidth)
                {
                    boxWidth = minWidth;
                }
                // Re-centers on x = 120, half the 240-pixel screen width. Example: a 12-pixel
                // glyph gives a minimum width of 12 * 7 + 14 = 98.
                boxX = 120 - boxWidth / 2;
                drawDescription(g, boxX, 70, boxWidth, 180);
                return;
            }
        case 17:
            drawSellConfirm(g, (240 - panelHeight2) / 2, 80, panelHeight2, 100);
            return;
        case 18:
            drawBuyPrompt(g, (240 - panelHeight2) / 2, 80, panelHeight2, 80);
            return;
        case 19:
            {
                drawPanelBase(g, boxX, boxHeight, boxWidth, boxY);
                g.setClip(0, 0, 240, 320);
                g.setColor(highlightColor);

                String msg;
                // promptKind indexes promptMessages, so it must be 0..2. Only kind 2 appends the
                // item description.
                if (gameContext.promptKind == 2)
                {
                    msg = promptMessages[gameContext.promptKind] + itemData.getEquipDesc(gameContext.promptItem);
                }
                else
                {
                    msg = promptMessages[gameContext.promptKind];
                }

                g.drawString(msg, boxX + 25, boxHeight + 8, 20);
                gameContext.pauseImages.draw(g, boxX + 6, boxHeight + 11, 22);
                return;
            }
        default:
            break;
        }
    }

    /**
     * When closingFlag is false, the panel is drawn at full size. Otherwise animFrame picks a step
     * of the open or close animation: 0 and 1 draw a box one third and two thirds of full size, 2
     * draws full size, and -1 ends the close.
     */
    private void drawCostLabel(Graphics g, int x, int y, int w, int h)
    {
        if(!closingFlag)
        {
            paintItemButtons(g, x, y, w, h, comboX);
            return;
        }
        switch( animFrame )
        {
        // The close animation has finished, so the screen is hidden and its state reset.
        case -1:
            actionPending = false;
            closing     = false;
            return;

        case 0:
            // Integer division. With w = 100, frame 0 is 33 wide and frame 1 is 66 (100 / 3 * 2),
            // not 67.
            animW = w / 3;
            animH = h / 3;
            paintAnimated(g, x, y, w, h);
            return;

        case 1:
            animW = w / 3 * 2;
            animH = h / 3 * 2;
            paintAnimated(g, x, y, w, h);
            return;

        case 2:
            // While opening, reaching full size lets menus and text appear. While closing, the
            // count starts going down from here.
            if( !closing )
            {
                drawReady = true;
            }
            else
            {
                animFrame--;
            }
            paintItemButtons(g, x, y, w, h, comboX);
            break;

        default:
            break;
        }
    }

    /**
     * Draws the scaled box centered on the full box. Example: x 20, w 120, animW 40 gives animX =
     * 20 + 60 - 20 = 60. Type -1 suppresses the button icons.
     */
    private void paintAnimated(Graphics g, int x, int y, int w, int h)
    {
        animX = (x + (w >> 1)) - (animW >> 1);
        animY = (y + (h >> 1)) - (animH >> 1);
        paintItemButtons(g, animX, animY, animW, animH, -1);
        // Opening counts frames up toward 2, and closing counts them down toward -1.
        if(!closing)
        {
            animFrame++;
            return;
        }
        animFrame--;
    }

    /**
     * cursorPos must not be -1 here, because it is passed to getColumnCost to find the item kind.
     * Kinds 24/25, 26 and 28 hide the menu entries whose delta value is -1. All other kinds show
     * all five entries.
     */
    private void handleItemKey()
    {
        int key = gameContext.engine.getKeyState();
        int kind = itemData.getRawKind( getColumnCost( cursorPos ) );
        switch(key)
        {
        case UP:
            if( kind == 24 || kind == 25 )
            {
                movePrevAction(equipMenuDeltaA);
            }
            else if( kind == 26 )
            {
                movePrevAction(equipMenuDeltaB);
            }
            else if( kind == 28)
            {
                movePrevAction(equipMenuDeltaC);
            }
            else
            {
                actionCursor = actionCursor - 1 < 0 ?
                                   (equipMenuLabels.length  - 1) : actionCursor - 1;
            }
            break;

        case DOWN:
            if( kind == 24 || kind == 25 )
            {
                moveNextAction(equipMenuDeltaA);
            }
            else if( kind == 26 )
            {
                moveNextAction(equipMenuDeltaB);
            }
            else if( kind == 28 )
            {
                moveNextAction(equipMenuDeltaC);
            }
            else
            {
                actionCursor = actionCursor + 1 > (equipMenuLabels.length  - 1) ?
                                   0 : actionCursor + 1;
            }
            break;
        case SELECT:
        case FIRE:
            switch( actionCursor )
            {
            case 0:
                openPanel(1, false, 0);
                break;

            case 1:
                {
                    int equip = itemData.getEquipSlot( getColumnCost( cursorPos ) );
                    // Equipping fails with a message when the item's requirement exceeds the
                    // current level + 1.
                    if( ComboFighter.getLevel() + 1 < equip )
                    {
                        openPanel(9, false, 27);
                    }
                    else if (hasItem(cursorPos))
                    {
                        // Resetting the remembered selection makes drawButtons rebuild the tip for
                        // the changed slot on its next draw.
                        clearSelection();
                        setOpen(true);
                    }
                    else
                    {
                        openPanel(9, false, 0);
                    }
                    break;
                }

            case 2:
                openPanel(9, false, 1);
                break;

            case 3:
                openPanel(9, false, 3);
                break;

            case 4:
                setOpen(true);
                break;

            default:
                break;
            }
            break;

        case BACK:
            setOpen(true);
            break;

        default:
            break;
        }

        // The key is consumed after handling, so one press acts once.
        gameContext.engine.clearKey();
    }

    /**
     * Moves up with wraparound, skipping entries marked -1. This ends only because each delta
     * array has at least one entry that is not -1 (entries 0 and 4 in all three).
     */
    private void movePrevAction(int arr[])
    {
        do
        {
            actionCursor--;
            if( actionCursor < 0 )
            {
                actionCursor = equipMenuLabels.length - 1;
            }
        }
        while (arr[actionCursor] == -1);
    }

    private void moveNextAction(int arr[])
    {
        do
        {
            actionCursor++;
            if( actionCursor > equipMenuLabels.length - 1 )
            {
                actionCursor = 0;
            }
        }
        while (arr[actionCursor] == -1);
    }

    private void handleUnequipKey()
    {
        int key = gameContext.engine.getKeyState();
        switch(key)
        {
        case UP:
            scrollTarget = scrollTarget - 1 < 0 ?
                               (unequipActions.length  - 1) : scrollTarget - 1;
            break;
        case DOWN:
            scrollTarget = scrollTarget + 1 > (unequipActions.length  - 1) ?
                               0 : scrollTarget + 1;
            break;
        case SELECT:
        case FIRE:
            switch( scrollTarget )
            {
            case 0:
                openPanel(1, false, 0);
                break;
            case 1:
                if( unequip( hoverIndex2))
                {
                    setOpen(true);
                    clearSelection();
                }
                else
                {
                    openPanel(9, false, 5);
                }
                break;
            case 2:
                setOpen(true);
                break;
            default:
                break;
            }
            break;
        case BACK:
            setOpen(true);
            break;
        default:
            break;
        }
        gameContext.engine.clearKey();
    }

    /**
     * The skip rules must match movePrevAction and moveNextAction, so the highlighted entry is
     * always one that is drawn. row advances only for drawn entries, so hidden entries leave no
     * gaps.
     */
    private void paintActionMenu(Graphics g, int x, int y)
    {
        g.setClip(0, 0, 240, 320);
        int kind  = itemData.getRawKind( getColumnCost( cursorPos ) );
        int row = 0;
        for( int i = 0; i < equipMenuLabels.length ; i++)
        {
            if( kind == 24 || kind == 25 )
            {
                if( equipMenuDeltaA[i] == -1  )
                {
                    continue;
                }
            }
            else if( kind == 26 )
            {
                if( equipMenuDeltaB[i] == -1  )
                {
                    continue;
                }
            }
            else if( kind == 28 )
            {
               if( equipMenuDeltaC[i] == -1  )
               {
                  continue;
               }
            }
            if( i != actionCursor )
            {
                g.setColor(0x3DED8C);
            }
            else
            {
                g.setColor(0xFEDA69);
            }

            g.drawString(equipMenuLabels[i], x, y + row * (com.obvilio.engine.GameCanvas.fontHeight + 3), 17);
            row++;
        }
    }

    private void paintItemButtons(Graphics g, int panelX, int panelY, int panelW, int panelH, int panelType)
    {
        drawPanelBase(g, panelX, panelY, panelW, panelH);
        // Icon 27 goes at the bottom-left for types 0 and 2. For type 9 it appears only with the
        // listed detailIndex values.
        if(panelType == 2 || panelType == 0 || panelType == 9)
        {
            if (panelType == 9)
            {
                if (detailIndex == 1
                        || detailIndex == 3
                        || detailIndex == 6
                        || detailIndex == 8
                        || detailIndex == 14
                        || detailIndex == 20
                        || detailIndex == 21
                        || detailIndex == 26
                        || detailIndex == 28)
                {
                    gameContext.pauseImages.draw(g, panelX + 3,
                            panelY + panelH - gameContext.pauseImages.getOffsetY(27) - 3,
                            27);
                }
            }
            else
            {
                gameContext.pauseImages.draw(g, panelX + 3,
                        panelY + panelH - gameContext.pauseImages.getOffsetY(27) - 3,
                        27);
            }
        }

        // Icon 26 goes at the bottom-right for types 0, 1 and 2. For type 9 it appears unless
        // detailIndex is 6.
        if(panelType == 2 || panelType == 0 || panelType == 9 || panelType == 1)
        {
            if (panelType == 9)
            {
                if (detailIndex != 6)
                {
                    gameContext.pauseImages.draw(g, panelX + panelW - gameContext.pauseImages.getOffsetX(26) - 2,
                            panelY + panelH - gameContext.pauseImages.getOffsetY(26) - 3,
                            26);
                    return;
                }
            }
            else
            {
                gameContext.pauseImages.draw(g, panelX + panelW - gameContext.pauseImages.getOffsetX(26) - 2,
                        panelY + panelH - gameContext.pauseImages.getOffsetY(26) - 3,
                        26);
            }
        }
    }

    private void drawPanelBase(Graphics g, int x, int y, int w, int h)
    {
        gameContext.drawInnerPanel(g, x, y, w, h);
    }

    /**
     * Example: height 63 and width 200 give descTextX = 20 + 5 = 25 and boxBottom = 320 - 63 - 38
     * + 5 = 224. With fontHeight 16, visibleLines is 53 / 16 = 3.
     */
    private void setupTipArea(int height, int width)
    {
        boxHeight2 = height;
        boxWidth2   = width;
        descTextX    = ((240 - boxWidth2) >> 1) + 5;
        boxBottom       = 320 - boxHeight2 - 38 + 5;
        scrollY        = boxBottom;
        visibleLines = (boxHeight2 - 10) / com.obvilio.engine.GameCanvas.fontHeight;
        cursorY2            = 0;
        scrollStep       = 2;
        descLines  = null;
    }

    private void clearSelection()
    {
        lastSelItem   = -1;
        lastHoverSlot = -1;
    }

    private void drawButtons(Graphics g)
    {
        drawPanel(g, (240 - boxWidth2) >> 1, 320 - boxHeight2 - 38, boxWidth2, boxHeight2, true);
        int index = -1;

        // The tip is rebuilt only when the selected or hovered slot differs from the one last
        // shown. -1 in lastSelItem or lastHoverSlot forces a rebuild.
        if( cursorPos == -1 && lastSelItem == -1  )
        {
            if( lastHoverSlot != -1 || hoverIndex2 != -1  )
            {
                if( lastHoverSlot != hoverIndex2  )
                {
                    index = hoverIndex2;
                    buildTipText( index,  1);
                }
            }
        }
        else if( cursorPos != lastSelItem )
        {
            index = cursorPos;
            buildTipText( index,  0);
        }
        if( index != -1  )
        {
            setupTipArea(63, 200);
            if( description == null )
            {
                // An empty slot still gets a message, so descLines is never built from null.
                description = "未放置道具";
            }
            descLines = wrapLines(description, g.getFont(), boxWidth2 - 10);
            layoutText();
            if( descLines != null )
            {
                descTextX = 120 - textWidth / 2;
            }
        }
        // When drawTextLines returns true, scrolling restarts from boxBottom and the pause counter
        // resets.
        if( drawTextLines(g, descLines, descTextX, scrollY,
                    boxWidth2, boxHeight2 - 10, 0, boxBottom, true, 0, null, 0xB6B6B6))
        {
            scrollY = boxBottom;
            cursorY2   = 0;
        }
        else if( descLines.length > visibleLines )
        {
            // start scrolling after a short pause
            if( cursorY2++ > 10 )
            {
                scrollY -= scrollStep;
            }
        }
        // The first slot shown is remembered so the next frame does not rebuild the same text.
        if( lastSelItem == -1 && cursorPos != -1  )
        {
            lastSelItem = cursorPos;
        }
        if( lastHoverSlot == -1 && hoverIndex2  != -1 )
        {
            lastHoverSlot = hoverIndex2;
        }
    }

    private void paintEquipSlots(Graphics g, int panelLeft, int panelTop, int labelTop)
    {
        gameContext.pauseImages.draw( g, panelLeft - 28, panelTop, 25 );
        gameContext.pauseImages.draw(g, panelLeft - 28 - 35, panelTop - gameContext.pauseImages.getOffsetY(21), 21);
        digitSprites.draw(g, panelLeft - 28 - 33 + gameContext.pauseImages.getOffsetX(21), panelTop - gameContext.pauseImages.getOffsetY(21), 34);
        int ox = panelLeft - 28 - 33 + gameContext.pauseImages.getOffsetX(21) + 4 + digitSprites.getOffsetX(34);
        int oy = panelTop - gameContext.pauseImages.getOffsetY(14);
        gameContext.pauseImages.draw(g, ox, oy, 14);
        // Slots 0-3 form a vertical column spaced cellHeight + 2 apart.
        for(int slot = 0; slot < 4 ; slot++)
        {
            drawIcon(g, panelLeft - 12, panelTop + 35 + (slot * (cellHeight + 2)), slot);
            if( hoverIndex2 == slot )
            {
                g.setColor(0xFEFECD);
                g.drawRect(panelLeft - 12, panelTop + 35 + (slot * (cellHeight + 2)), 16, 16 );
            }
            g.setColor(0xFFFFFF);
        }

        // Slots 4-7 form a horizontal row. With k = i - 4, x = ox + 3 * (k + 1) + 18 * k, so k = 0
        // is at ox + 3 and k = 1 at ox + 24, a 21-pixel pitch.
        for (int i = 4; i < equipSlots.length; i ++)
        {
            drawIcon(g, ox + 3 * (i - 4 + 1) + 18 * (i - 4), oy + 3, i);
            if (hoverIndex2 == i)
            {
                g.setColor(0xFEFECD);
                g.drawRect(ox + 3 * (i - 4 + 1) + 18 * (i - 4) - 2, oy + 3 - 2, 19, 19);
            }
            g.setColor(0xFFFFFF);
        }
    }

    private void layoutText()
    {
        // While one of the text panels (1, 6, 7, 11, 15) is open, line data goes to descLineData.
        // Otherwise it goes to infoOffsets, so panel text and the tip box keep separate layouts.
        if( actionPending && ( comboX == 1  || comboX == 6 || comboX == 7 || comboX == 11  || comboX == 15 ) )
        {
            descLineData = null;
            descLineData = getCounts();
            return;
        }
        infoOffsets = null;
        infoOffsets = getCounts();
    }

    /**
     * The row is written only when getColumnCost returns a value other than -1. The charm slot
     * goes into idxFlags and its total into idxValue.
     */
    private boolean isMaterialEnough(int srcIndex, int slot)
    {
        int slotInSlotTable;
        if( (slotInSlotTable = getColumnCost(srcIndex)) != -1  )
        {
            slotTable[srcIndex][idxFlags] = slot;
            slotTable[srcIndex][idxValue] = itemData.getCharmTotal(slot);
            return true;
        }
        return false;
    }

    private boolean setItemEnchantBonus(int slotSrc, int slot)
    {
        int slotInSlotTable;
        if( (slotInSlotTable = getColumnCost(slotSrc)) != -1  )
        {
            slotTable[slotSrc][idxFlags] = slot;
            // Adds ResourceReader.nextBounded(21) to the charm total, so the stored bonus can
            // differ between runs.
            slotTable[slotSrc][idxValue] =
                itemData.getCharmTotal(slot) + com.obvilio.util.ResourceReader.nextBounded(21);
            return true;
        }
        return false;
    }

    /**
     * Raises all four base values by one, then recomputes the maxima. Current health and energy
     * are clamped so they never exceed the new maxima.
     */
    public final void tick()
    {
        rowHeight2++;
        baseDef++;
        level++;
        baseAtk++;
        GameMain.playTime += 3;
        if( ComboFighter.getLevel() % 2 == 0 )
        {
            GameMain.stepCount++;
        }
        gameContext.player.getPlayer().maxHealth   = getColumnCount();
        gameContext.player.getPlayer().maxEnergy = getAtkTotal();
        if( gameContext.player.getPlayer().health > gameContext.player.getPlayer().maxHealth )
        {
            gameContext.player.getPlayer().health = gameContext.player.getPlayer().maxHealth;
        }
        if( gameContext.player.getPlayer().energy > gameContext.player.getPlayer().maxEnergy)
        {
            gameContext.player.getPlayer().energy = gameContext.player.getPlayer().maxEnergy;
        }
    }

    /**
     * -1 means no charm, giving 0. The bonus counts only when the charm kind matches the requested
     * attribute.
     */
    public final int getMatchBonus(int slot, int attrId, int itemId)
    {
        if( itemId == -1 )
        {
            return 0;
        }
        if( itemData.getCharmKind(itemId) == attrId)
        {
            return equipSlots[slot][idxValue];
        }
        return 0;
    }

    /**
     * Only rows 0-3 count. A negative stat adds nothing unless findFullStack() returns a value
     * other than -1. In that case its absolute value is added, so -5 becomes +5. Example:
     * rowHeight2 25 and no gear gives 250.
     */
    public final int getColumnCount()
    {
        int total   = 0;
        int slot = findFullStack();
        for(int row = 0; row < 4 ; row++)
        {
            total += (equipSlots[row][idxStatHp] > 0 ? equipSlots[row][idxStatHp] : 0)
                    + getMatchBonus(row, GameDataTables.ATTR_ID_A, equipSlots[row][idxFlags]);
            if( slot != -1 && equipSlots[row][idxStatHp] < 0 )
            {
                total += -equipSlots[row][idxStatHp];
            }
        }
        return rowHeight2 * 10 + total;
    }

    public final int getAtkTotal()
    {
        int total = 0;
        int slot  = findFullStack();
        for(int row = 0; row < 4 ; row++)
        {
            total += (equipSlots[row][idxStatSlots] > 0 ? equipSlots[row][idxStatSlots] : 0)
                    + getMatchBonus(row, GameDataTables.ATTR_ID_B, equipSlots[row][idxFlags]);
            if( slot != -1 && equipSlots[row][idxStatSlots] < 0 )
            {
                total += -equipSlots[row][idxStatSlots];
            }
        }
        // Base term: baseAtk 10 gives 120 before equipment.
        return baseAtk * 12 + total;
    }

    public final int getDefTotal()
    {
        int total   = 0;
        int slot = findFullStack();
        for(int row = 0; row < 4 ; row++)
        {
            total += (equipSlots[row][idxStatDef] > 0 ? equipSlots[row][idxStatDef] : 0)
                    + getMatchBonus(row, GameDataTables.ATTR_ID_C, equipSlots[row][idxFlags]);
            if( slot != -1 && equipSlots[row][idxStatDef] < 0 )
            {
                total += -equipSlots[row][idxStatDef];
            }
        }
        // Base term: baseDef 6 gives 18 before equipment.
        return baseDef * 3 + total;
    }

    public final int getCellCount()
    {
        int total = 0;
        int slot  = findFullStack();
        for(int row = 0; row < 4 ; row++)
        {
            total += (equipSlots[row][idxStatAtk] > 0 ? equipSlots[row][idxStatAtk] : 0)
                    + getMatchBonus(row, GameDataTables.ATTR_ID_D, equipSlots[row][idxFlags]);
            if( slot != -1 && equipSlots[row][idxStatAtk] < 0 )
            {
                total += -equipSlots[row][idxStatAtk];
            }
        }
        // Base term: level 1 gives 4 before equipment.
        return level * 4 + total;
    }

    /**
     * Has no base term, so with no gear and no charms the result is 0.
     */
    public final int getExtraTotal()
    {
        int total   = 0;
        int slot = findFullStack();
        for(int row = 0; row < 4 ; row++)
        {
            // 255 is stored for a negative value
            if( equipSlots[row][idxDynamicCur] == 255 )
            {
                // This rewrites equipSlots in place, so later reads of the row see -1 instead of
                // 255.
                equipSlots[row][idxDynamicCur] = -1;
            }
            total += (equipSlots[row][idxDynamicCur] > 0 ? equipSlots[row][idxDynamicCur] : 0)
                    + getMatchBonus(row, GameDataTables.ATTR_ID_E, equipSlots[row][idxFlags]);
            if( slot != -1 && equipSlots[row][idxDynamicCur] < 0 )
            {
                total += -equipSlots[row][idxDynamicCur];
            }
        }
        return total;
    }

    /**
     * Four rows, drawn in order: getColumnCount, getDefTotal, getCellCount, getAtkTotal. Each row
     * sits dy + dh below the previous one, with a divider image 5 pixels above each label after
     * the first.
     */
    private void drawStatsPanel(Graphics g, int px, int py, int w, int h)
    {
        drawPanel(g, px, py, w, h, true);
        int dy = digitSprites.getOffsetY(30) + 5;
        int dx = digitSprites.getOffsetX(30);
        int dh  = digitSprites.getOffsetY(10) + 8;
        int ix     = gameContext.pauseImages.getOffsetX(7);
        digitSprites.draw(g, px + w / 2 - dx / 2, py + 10, 30);
        com.obvilio.util.ScreenEffects.drawNumber(g, digitSprites, px + w / 2 + dx / 2, py + 10 + dy, getColumnCount(), false, 10);
        gameContext.pauseImages.draw(g, px + w / 2 - ix / 2, py + 10 + dy + dh - 5, 7);
        digitSprites.draw(g, px + w / 2 - dx / 2, py + 10 + dy + dh, 31);
        com.obvilio.util.ScreenEffects.drawNumber(g, digitSprites, px + w / 2 + dx / 2, py + 10 + dy * 2 + dh, getDefTotal(), false, 10);
        gameContext.pauseImages.draw(g, px + w / 2 - ix / 2, py + 10 + dy * 2 + dh * 2 - 5, 7);
        digitSprites.draw(g, px + w / 2 - dx / 2, py + 10 + dy * 2 + dh * 2, 32);
        com.obvilio.util.ScreenEffects.drawNumber(g, digitSprites, px + w / 2 + dx / 2, py + 10 + dy * 3 + dh * 2, getCellCount(), false, 10);
        gameContext.pauseImages.draw(g, px + w / 2 - ix / 2, py + 10 + dy * 3 + dh * 3 - 5, 7);
        digitSprites.draw(g, px + w / 2 - dx / 2, py + 10 + dy * 3 + dh * 3, 33);
        com.obvilio.util.ScreenEffects.drawNumber(g, digitSprites, px + w / 2 + dx / 2, py + 10 + dy * 4 + dh * 3, getAtkTotal(), false, 10);
    }
}
