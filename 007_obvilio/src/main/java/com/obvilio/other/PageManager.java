/*
 * Owns the six screens and sends each frame to the current one. In state 0, render paints the page
 * and then runs its update. States 1 to 4 only paint it at an offset moving 50 pixels per frame
 * toward 0, so no page handles input during a slide. Pages start transitions through goHome,
 * openPage, slideInLeft and slideInRight. getInstance builds the singleton once but refreshes
 * every page and returns to home on each call.
 */
package com.obvilio.other;

import javax.microedition.lcdui.Graphics;

public class PageManager
{
    // 0 显示当前页，1 ~ 4 为滑动过渡
    private int state;

    // 当前聚焦的页号
    // 0为home页，1 ~ N为各功能页
    private int pageIndex;

    private Screen[] pages;

    // 位移x偏移
    private int offsetX;

    // 位移y偏移
    private int offsetY;

    // 单例对象
    private static PageManager instance;

    /**
     * 绘制
     */
    public final void render( Graphics g )
    {
        switch ( state )
        {
        case 0:
            drawCurrent( g );
            break;
        case 1:
            drawSlideRight( g );
            break;
        case 2:
            drawSlideLeft( g );
            break;
        case 3:
            drawSlideUp( g );
            break;
        case 4:
            drawSlideDown( g );
            break;
        }
    }

    private final void drawSlideUp( Graphics g )
    {
        // stopTransition runs before the paint, so the last frame of a slide is drawn exactly at
        // offset 0.
        offsetY -= 50;
        if ( offsetY <= 0 )
        {
            stopTransition();
        }
        pages[pageIndex].paint( g, offsetX, offsetY );
    }

    private final void drawSlideDown( Graphics g )
    {
        // Reached from slideUp, which sets state 4: from -320 the offsets go -270, -220 and on to
        // -20, then 30 ends the slide on the seventh frame.
        offsetY += 50;
        if ( offsetY >= 0 )
        {
            stopTransition();
        }
        pages[pageIndex].paint( g, offsetX, offsetY );
    }

    /**
     * 页面从右侧滑入，向左移动
     */
    private final void drawSlideRight( Graphics g )
    {
        // 向左移动
        offsetX -= 50;
        // From slideInRight's 240, the offsets go 190, 140, 90 and 40, then -10 ends the slide on
        // the fifth frame.
        if ( offsetX <= 0 )
        {
            // 移动结束
            stopTransition();
        }
        pages[pageIndex].paint( g, offsetX, offsetY );
    }

    /**
     * 页面从左侧滑入，向右移动
     */
    private final void drawSlideLeft( Graphics g )
    {
        // 向右移动
        offsetX += 50;
        if ( offsetX >= 0 )
        {
            // 移动结束
            stopTransition();
        }
        pages[pageIndex].paint( g, offsetX, offsetY );
    }

    /**
     * 绘制正常状态
     */
    private final void drawCurrent( Graphics g )
    {
        // Paint comes before update, so input handled in this frame appears on the next paint.
        pages[pageIndex].paint( g, offsetX, offsetY );
        // 处理当前页输入
        pages[pageIndex].update();
    }

    /**
     * 结束转换
     */
    private final void stopTransition()
    {
        state = 0;
        offsetX = 0;
        offsetY = 0;
    }

    public final void slideUp()
    {
        // State 4 is drawn by drawSlideDown: the page starts a full 320 pixels above and moves
        // down into place.
        state = 4;
        offsetX = 0;
        offsetY = -320;
    }

    public final void slideInLeft()
    {
        state = 2;
        offsetX = -240;
        offsetY = 0;
    }

    public final void slideInRight()
    {
        state = 1;
        offsetX = 240;
        offsetY = 0;
    }

    /**
     * idx counts function pages from 0 and is stored as idx + 1 because pages[0] is home, so
     * openPage(0) shows pages[1].
     */
    public final void openPage( int idx )
    {
        // 0 为首页
        pageIndex = idx + 1;
        slideUp();
    }

    public final void goHome()
    {
        pageIndex = 0;
        slideUp();
    }

    public static final PageManager getInstance()
    {
        if ( instance == null )
        {
            instance = new PageManager();
        }
        // This runs on every call, not just at creation, so each call refreshes all pages and
        // jumps to home without a slide.
        instance.resetPages();
        return instance;
    }

    private final void resetPages()
    {
        state = 0;
        pageIndex = 0;
        int cnt = pages.length;
        for ( int i = 0; i < cnt; i++ )
        {
            pages[i].refresh();
        }
    }

    /**
     * 私有构造，禁止外部创建对象
     */
    private PageManager()
    {
        // The array order fixes the page numbers that openPage and goHome use.
        pages = new Screen[6];
        pages[0] = new MainMenuPanel( this );
        pages[1] = new EquipPage( this );
        pages[2] = new ItemListPanel( this );
        pages[3] = new EquipmentPanel( this );
        pages[4] = new BagPage( this );
        pages[5] = new TaskPanel( this );
    }
}
