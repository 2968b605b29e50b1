package com.obvilio.other;

import javax.microedition.lcdui.Graphics;

/**
 * 主界面
 */
public abstract class Screen
{
    /**
     * 按键处理
     */
    public abstract void update();
    /**
     * 画面
     * @param g Graphics
     * @param x int ：左上角x
     * @param y int ：左上角y
     */
    public abstract void paint(Graphics g, int x, int y);
    /**
     * 画面数据重新赋值
     */
    public abstract void refresh();
}
