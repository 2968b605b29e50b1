/*
 * Shows a scrollable sheet for one character at a time, picked among save slots whose cleared flag
 * is set. The sheet holds a portrait, the name with the getNextStage value, experience, HP and MP
 * against their maxima, four stats in two columns, three equipment slots and the money total.
 * refresh gathers the cleared slot indexes into slotIndexes and resets the selection. paint calls
 * loadStats, which fills statValues and resets scroll only on the first paint after the selection
 * changes. Keys 3 and 5 switch character and ask the manager for a slide, 1 and 7 scroll by 5
 * pixels, and fire returns home. Each draw method steps the shared drawY cursor row by row from
 * offsetY minus scroll.
 */
package com.obvilio.other;

import com.obvilio.data.Database;
import com.obvilio.engine.Sprite;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.PlayerState;
import com.obvilio.game.ResourcePaths;
import com.obvilio.game.SaveData;
import com.obvilio.util.GameUtil;

import javax.microedition.lcdui.Graphics;

public class EquipPage extends Screen
{
    PageManager manager;
    // 当前角色索引
    private int selectedIndex;
    // 已通关的存档
    private int[] slotIndexes;
    // 存档数
    private int slotCount;
    // 四项属性数值
    private int[] statValues = new int[4];
    // 标签：衣服、饰物、铭牌、无、经验：、/、级、:、血量、精气、金钱
    private static final String[] labels =
            new String[] { "衣服", "饰物", "铭牌", "无", "经验: ", "/", "级", ":", "血量: ", "精气: ", "金钱: " };
    // 是否已载入当前角色数值
    private boolean loaded;

    /**
     * loadStats runs before any drawing, so a new selection's values are ready in the same frame.
     */
    public final void paint( Graphics g, int x, int y )
    {
        loadStats();
        drawFrame( g, x, y );
        drawContent( g, x, y );
        drawButtons( g, x, y );
    }

    public final void refresh()
    {
        // After this loop only the first slotCount entries of slotIndexes are meaningful; later
        // entries may keep values from earlier calls.
        boolean[] buf = SaveData.getInstance().getClearedFlags();
        int cnt = buf.length;
        // 收集已通关的存档
        slotCount = 0;
        for ( int i = 0; i < cnt; i++ )
        {
            if ( buf[i] )
            {
                slotIndexes[slotCount++] = i;
            }
        }
        // 选定第0个
        selectedIndex = 0;
        loaded = false;
    }

    private final void loadStats()
    {
        if ( loaded )
        {
            return;
        }
        loaded = true;
        // Every draw method looks the character up again through slotIndexes[selectedIndex].
        // scroll returns to the top for each newly loaded character.
        SaveData.getInstance().getStage( slotIndexes[selectedIndex] ).addBaseStats( statValues );
        scroll = 0;
    }

    /**
     * Fire is checked before direction keys. The selection keys 3 and 5 clear the key action after
     * acting, while the scroll keys 1 and 7 leave it set.
     */
    public final void update()
    {
        GameCanvas gc = GameCanvas.getInstance();
        if ( gc.isFireKey() )
        {
            back();
            gc.clearKeyAction();
        }
        else
        {
            switch ( gc.getKeyAction() )
            {
            case 3:
                selectPrev();
                gc.clearKeyAction();
                break;
            case 5:
                selectNext();
                gc.clearKeyAction();
                break;
            case 1:
                scrollUp();
                break;
            case 7:
                scrollDown();
                break;
            }
        }
    }

    /**
     * Marks the stats for reload and has the manager slide the page in from the left; nothing
     * happens at the first character.
     */
    private final void selectPrev()
    {
        if ( hasPrev() )
        {
            selectedIndex--;
            loaded = false;
            manager.slideInLeft();
        }
    }

    private final boolean hasPrev()
    {
        return selectedIndex > 0;
    }

    private final boolean hasNext()
    {
        // Bounded by slotCount, the number of cleared slots found, not by the length of
        // slotIndexes.
        return selectedIndex < slotCount - 1;
    }

    private final void selectNext()
    {
        if ( hasNext() )
        {
            selectedIndex++;
            loaded = false;
            manager.slideInRight();
        }
    }

    private final void scrollUp()
    {
        scroll -= 5;
        if ( scroll < 0 )
        {
            scroll = 0;
        }
    }

    private final void scrollDown()
    {
        // The largest scroll is contentHeight - viewHeight, which is never negative because layout
        // keeps contentHeight at least height, and viewHeight equals height. Example: height 250
        // and rowHeight 30 give contentHeight 300, so scroll stops at 50.
        scroll += 5;
        if ( scroll + viewHeight > contentHeight )
        {
            scroll = contentHeight - viewHeight;
        }
    }

    private final void back()
    {
        // Clearing loaded makes the next visit reload the stats and reset the scroll.
        loaded = false;
        manager.goHome();
    }

    /**
     * Shared row cursor: each draw method calls this before each of its rows, except for
     * drawInfo's first row.
     */
    private final void advanceRow()
    {
        drawY += rowHeight;
    }

    private final void drawFrame( Graphics g, int x, int y )
    {
        GameUtil.fillTiled( g, x, y, 240, 320 );
        GameUtil.drawBorder( g, x, y, 240, 320 );
    }

    private final void drawButtons( Graphics g, int x, int y )
    {
        // Drawn after the content, so the frame and arrows sit over scrolled text; the arrows show
        // whether a previous or next character exists.
        GameUtil.drawFrame( g, x, y, 240, 320 );
        GameUtil.drawArrowSprites( g, x, y, 240, 320, hasPrev(), hasNext() );
        GameUtil.drawArrows( g, x, y, 240, 320, false, true );
    }

    private final void drawContent( Graphics g, int x, int y )
    {
        // Row count: drawInfo takes 2 rows, drawVitals 2, drawCombatStats 2, drawAttributes 3 and
        // drawMoney 1. Its 9 advances give 10 rows, matching contentHeight = rowHeight * 10 in
        // layout.
        PlayerState ps = SaveData.getInstance().getStage( slotIndexes[selectedIndex] );
        // 更新drawY
        updateDrawY();
        // 肖像
        drawIcon( g, x, y );
        // 裁剪有效区域
        g.setClip( x + offsetX, y + offsetY, width, height );
        // 基本信息
        drawInfo( g, x, y, ps );
        // 血精
        drawVitals( g, x, y, ps );
        // 四项属性
        drawCombatStats( g, x, y, ps );
        // 衣服、饰物、铭牌
        drawAttributes( g, x, y, ps );
        // 金钱
        drawMoney( g, x, y );
        // 滚动条
        drawScrollbar( g, x, y );
    }

    private final void updateDrawY()
    {
        // 起始y为区域顶部减去卷轴偏移
        drawY = offsetY - scroll;
    }

    private final void drawScrollbar( Graphics g, int x, int y )
    {
        int maxScroll = contentHeight - viewHeight;
        // Returning here also keeps the thumb formula below from dividing by zero.
        if ( maxScroll == 0 )
        {
            // 内容可完全显示，无需滚动条
            return;
        }
        // 滚动条元素
        Sprite spr = Sprite.getCachedSprite( 610 );
        // 滚动条宽
        int w = spr.getFrameWidth( 12 );
        // 滚动条x
        int sx = x + 240 - GameUtil.getBorderWidth() - w - 1;
        // 滚动条总高
        int sy = 258;
        // 滚动条y，垂直居中
        int sh = y + ( ( 320 - sy ) >> 1 );
        // 重置显示范围（遮罩）
        g.setClip( x, y, 240, 320 );
        // 背景
        g.setColor( 0x000000 );
        // The track is sy = 258 pixels tall, starts at sh, is centred vertically in the 320-pixel
        // page and sits against the right border.
        g.fillRect( sx, sh, w, sy );
        // 滚动条边线
        g.setColor( 16757760 );
        g.drawLine( sx, sh, sx, sh + sy - 2 );
        g.setColor( 10687232 );
        g.drawLine( sx + w - 3, sh, sx + w - 3, sh + sy - 2 );
        // 上下端图案
        spr.drawAnchored( g, sx, sh + 1, 11, 4 | 0x20 );
        // After the end caps, the thumb travels the track minus 3 pixels and its own height. With
        // a 20-pixel thumb and scroll 25 of maxScroll 50, it sits 25 * 235 / 50 = 117 pixels below
        // sh + 1. Multiplying before dividing keeps integer precision.
        spr.drawAnchored( g, sx, sh + sy - 2, 13, 4 | 0x10 );
        // 滑块
        spr.draw( g, sx, sh + 1 + scroll * ( sy - 3 - spr.getFrameHeight( 12 ) ) / maxScroll, 12 );
    }

    private final void drawAttributes( Graphics g, int x, int y, PlayerState ps )
    {
        int[] equipment = ps.getEquipment();
        Database database = Database.getInstance();
        for ( int k = 0; k < 3; k++ )
        {
            advanceRow();

            StringBuffer sb = GameUtil.getTextBuffer();
            sb.append( labels[k] );
            sb.append( labels[7] );
            String text = sb.toString();
            // The value is drawn right after the measured label width; the same label-then-value
            // pattern repeats in each row method.
            int l = g.getFont().stringWidth( text );

            g.setColor( 16757760 );
            g.drawString( sb.toString(), x + labelX, y + drawY, Graphics.TOP | Graphics.LEFT );

            sb = GameUtil.getTextBuffer();
            // Slot k pairs with labels[k]. A stored -1 marks an empty slot, shown as labels[3];
            // any other value names a database entry.
            if ( equipment[k] != -1 )
            {
                sb.append( database.getEntry( equipment[k] ).getName() );
            }
            else
            {
                sb.append( labels[3] );
            }

            g.setColor( 16775360 );
            g.drawString( sb.toString(), x + labelX + l, y + drawY, Graphics.TOP | Graphics.LEFT );
        }
    }

    /**
     * 绘制金钱
     */
    private final void drawMoney( Graphics g, int x, int y )
    {
        SaveData sd = SaveData.getInstance();
        advanceRow();

        StringBuffer sb = GameUtil.getTextBuffer();
        sb.append( labels[10] );
        String text = sb.toString();
        int l = g.getFont().stringWidth( text );

        g.setColor( 16757760 );
        g.drawString( text, x + labelX, y + drawY, Graphics.TOP | Graphics.LEFT );

        sb = GameUtil.getTextBuffer();
        sb.append( sd.getMoney() );

        g.setColor( 16775360 );
        g.drawString( sb.toString(), x + labelX + l, y + drawY, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * 绘制四项属性，每行两项
     */
    private final void drawCombatStats( Graphics g, int x, int y, PlayerState ps )
    {
        int[] values = statValues;
        for ( int j = 0; j < 4; j++ )
        {
            int columnX;
            // Even j starts a new row at labelX and odd j shares it at secondColumnX, so stats 0
            // and 1 form one row and 2 and 3 the next.
            if ( j % 2 == 0 )
            {
                advanceRow();
                columnX = labelX;
            }
            else
            {
                columnX = secondColumnX;
            }

            StringBuffer sb = GameUtil.getTextBuffer();
            sb.append( ResourcePaths.statNames[j] );
            sb.append( labels[7] );
            String text = sb.toString();
            int k = g.getFont().stringWidth( text );

            g.setColor( 16757760 );
            g.drawString( text, x + columnX, y + drawY, Graphics.TOP | Graphics.LEFT );

            sb = GameUtil.getTextBuffer();
            sb.append( values[j] );

            g.setColor( 16775360 );
            g.drawString( sb.toString(), x + columnX + k, y + drawY, Graphics.TOP | Graphics.LEFT );
        }
    }

    /**
     * 绘制信息
     */
    private final void drawInfo( Graphics g, int x, int y, PlayerState ps )
    {
        StringBuffer sb = GameUtil.getTextBuffer();

        g.setColor( 16757760 );

        sb.append( ps.getName() );
        sb.append( labels[7] );
        String text = sb.toString();
        int l = g.getFont().stringWidth( text );
        // These two rows sit right of the portrait at valueX rather than at labelX. The first row
        // is drawn at the current drawY without advancing.
        int columnX = valueX + offsetX;

        g.drawString( text, x + columnX, y + drawY, Graphics.TOP | Graphics.LEFT );

        sb = GameUtil.getTextBuffer();
        sb.append( ps.getNextStage() );
        sb.append( labels[6] );

        g.setColor( 16775360 );
        g.drawString( sb.toString(), x + columnX + l, y + drawY, Graphics.TOP | Graphics.LEFT );

        advanceRow();
        sb = GameUtil.getTextBuffer();

        sb.append( labels[4] );
        text = sb.toString();
        l = g.getFont().stringWidth( text );

        g.setColor( 16757760 );
        g.drawString( text, x + columnX, y + drawY, Graphics.TOP | Graphics.LEFT );

        sb = GameUtil.getTextBuffer();

        sb.append( ps.getExp() );
        sb.append( labels[5] );
        sb.append( ps.getStageExpThreshold() );

        g.setColor( 16775360 );
        g.drawString( sb.toString(), x + columnX + l, y + drawY, Graphics.TOP | Graphics.LEFT );
    }

    private final void drawVitals( Graphics g, int x, int y, PlayerState ps )
    {
        // 状态: 0 血上限，1 精上限
        int[] stats = ps.getStats();
        advanceRow();

        StringBuffer sb = GameUtil.getTextBuffer();
        sb.append( labels[8] );
        String text = sb.toString();
        int l = g.getFont().stringWidth( text );

        g.setColor( 16757760 );
        g.drawString( text, x + labelX, y + drawY, Graphics.TOP | Graphics.LEFT );

        sb = GameUtil.getTextBuffer();
        sb.append( ps.getHp() );
        sb.append( labels[5] );
        sb.append( stats[0] );

        g.setColor( 16775360 );
        g.drawString( sb.toString(), x + labelX + l, y + drawY, Graphics.TOP | Graphics.LEFT );

        advanceRow();
        sb = GameUtil.getTextBuffer();
        sb.append( labels[9] );
        text = sb.toString();
        l = g.getFont().stringWidth( text );

        g.setColor( 16757760 );
        g.drawString( text, x + labelX, y + drawY, Graphics.TOP | Graphics.LEFT );

        sb = GameUtil.getTextBuffer();
        sb.append( ps.getMp() );
        sb.append( labels[5] );
        sb.append( stats[1] );

        g.setColor( 16775360 );
        g.drawString( sb.toString(), x + labelX + l, y + drawY, Graphics.TOP | Graphics.LEFT );
    }

    private final void drawIcon( Graphics g, int x, int y )
    {
        // 当前角色的肖像帧号
        int level = SaveData.getInstance().getStage( slotIndexes[selectedIndex] ).getExpRequired();

        // The portrait scrolls with the content through drawY and is clipped to the same area as
        // the text.
        Sprite spr = Sprite.getCachedSprite( 611 );
        // 设置剪切区域
        g.setClip( x + offsetX, y + offsetY, width, height );
        // 显示在指定位置
        spr.drawPart( g, x + iconX, y + drawY + iconY, level, 0, 0, true );
    }

    private final void layout()
    {
        // 存档索引表
        slotIndexes = new int[Database.getInstance().getEquipCount()];
        // 顶部装饰边框
        int borderHeight = Sprite.getCachedSprite( 610 ).getFrameHeight( 1 );
        // 底部按钮栏
        int barHeight = GameUtil.getBarHeight();
        // 区域顶点
        offsetX = 0;
        offsetY = borderHeight;
        // 区域长宽
        width = 240;
        // The content area runs from below the top border sprite to above the bottom bar, across
        // the full 240-pixel width.
        height = 320 - borderHeight - barHeight;
        // 可视高度
        viewHeight = height;
        // 记录高度
        int rh = height / 10;
        // 行高
        int lh = Math.max( GameUtil.lineHeight, rh );
        // 肖像像素
        Sprite spr = Sprite.getCachedSprite( 611 );
        // Portrait frame 0 sizes the layout. For iconX, width 240 and a 60-pixel portrait give
        // ((120 - 60) >> 1) - 10 = 20, centring it in the left half and then shifting it 10 left.
        int sw = spr.getFrameWidth( 0 );
        int sh = spr.getFrameHeight( 0 );
        // 行高，含文字
        rowHeight = Math.max( lh + GameUtil.lineHeight, sh ) - GameUtil.lineHeight;
        // 肖像位置
        iconX = ( ( ( width >> 1 ) - sw ) >> 1 ) - 10;
        // rowHeight + lineHeight is at least the portrait height, and this centres the portrait in
        // that span. Example: height 250 gives 25 per record; with lineHeight 16 and a 40-pixel
        // portrait, rowHeight = max(41, 40) - 16 = 25 and iconY = (41 - 40) >> 1 = 0.
        iconY = ( rowHeight + GameUtil.lineHeight - sh ) >> 1;
        // 内容高
        contentHeight = rowHeight * 10;
        // Raising contentHeight to height keeps contentHeight - viewHeight from going negative,
        // which scrollDown and drawScrollbar depend on.
        if ( contentHeight <= height )
        {
            contentHeight = height;
        }
        // 数值起始位置
        valueX = iconX + sw + GameUtil.chineseCharWidth;
        // 标签起始位置
        labelX = width / 10 - 2;
        // Example: labelX = 24 - 2 = 22, and the second stat column starts at 120 + 22 = 142.
        secondColumnX = width / 2 + labelX;
    }

    public EquipPage( PageManager manager )
    {
        this.manager = manager;
        // layout must run before refresh, because refresh writes into the slotIndexes array that
        // layout allocates.
        layout();
    }

    /** 现在的起始y，含卷轴 */
    private int drawY;
    /** x坐标偏移量 */
    private int offsetX;
    /** y坐标偏移量 */
    private int offsetY;
    /** 宽 */
    private int width;
    /** 高 */
    private int height;
    /** 卷轴偏移量 */
    private int scroll;
    /** 可视高 */
    private int viewHeight;
    /** 内容高 */
    private int contentHeight;
    /** 行高 */
    private int rowHeight;
    /** 图标x偏移 */
    private int iconX;
    /** 图标y偏移 */
    private int iconY;
    /** 数值起始x */
    private int valueX;
    /** 标签起始x */
    private int labelX;
    /** 第二列数值x */
    private int secondColumnX;
}
