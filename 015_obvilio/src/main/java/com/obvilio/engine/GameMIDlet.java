/*
 * Runs the game as a MIDlet. The constructor builds the main canvas through
 * GameMainLogic.produceGameMainLogic, gets the Display, flags N70/N72 platforms and starts a
 * thread that drives repaints. startApp shows the canvas, pauseApp forwards to its hideNotify, and
 * destroyApp clears the display before calling notifyDestroyed. The repaint thread loops forever,
 * pacing frames near 100 ms and refreshing the static _fps every five frames.
 */
package com.obvilio.engine;

import com.obvilio.game.GameMainLogic;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

	 ///主逻辑MIDlet，处理中断响应
	
    /**
     * @说明: GameMIDlet分配资源
     */
    public GameMIDlet() {

    	///分配屏幕显示对象
        _screen = GameMainLogic.produceGameMainLogic(this);
        
        ///分配显示对象
        _display = Display.getDisplay(this);

    	///标记NOKIA第二代平台(N70/N72)，重画后需要强制刷新
		String str = System.getProperty("microedition.platform"); //得到手机类型
		// getProperty can return null, so it is checked before the substring match; any platform
		// string containing N70 or N72 sets the flag.
		if (str != null
				&& (str.indexOf("N72") >= 0 || str.indexOf("N70") >= 0))
			_isNokiaSecdPlat = true;
        
        ///开启子线程(负责更新动画)
        (new Thread(this)).start();
    }
    
    
    /**
     * @说明: 暂停时通知屏幕隐藏
     * @返回: void
     */
    protected void pauseApp( ) {
    	_screen.hideNotify();
    }
    
    /**
     * @说明: 重新更换和启动屏幕显示
     * @返回: void
     */
    protected void startApp( ) {
        _display.setCurrent(_screen);
    }
    
    /**
     * @说明: 终止程序
     * @param: boolean
     * @返回: void
     */
    public void destroyApp( boolean unconditional ) {
        _display.setCurrent(null);
        notifyDestroyed();
    }
    
    /**
     * @说明: 动画重画循环（子线程定时重画，约每100毫秒一帧）
     * @返回: void
     */
    public void run ()
	{
		try {
				////初始化						
				long precycletime = System.currentTimeMillis();			
				
				_frames = 0;								
				// _fps keeps this starting value until five frames have been measured.
				_fps = 12;									
				
				// Start of the current five-frame measuring window.
				long starttime = System.currentTimeMillis();
					      
				/*GameThread入口 开始*/			
				for (;;) {
					
					if (null != _screen && _screen.paintable()) {
					    		long cycletime = System.currentTimeMillis() - precycletime;
					    					    		
					    		if(cycletime < 100) {
					    			// Sleeps only four fifths of the time left in a 100 ms cycle;
					    			// for example, a 40 ms cycle sleeps (100 - 40) * 4 / 5 = 48
					    			// ms.
					    			Thread.sleep((100 - cycletime) * 4 / 5);
					    		}
					            
					            ((javax.microedition.lcdui.Canvas)_screen).repaint();
					            // On the flagged Nokia platforms, serviceRepaints blocks until the
					            // queued repaint is painted.
					            if( _isNokiaSecdPlat )
					            ((javax.microedition.lcdui.Canvas) _screen).serviceRepaints();	//强制立即完成重画
					            
					            // The cycle time is measured from the end of this repaint, so the
					            // paint cost counts toward the next 100 ms.
					            precycletime = System.currentTimeMillis();
					            
					    		if ( ++_frames == 5) {
					    			// Frames per second over the window; for example, five frames
					    			// in 500 ms give 5 * 1000 / 500 = 10.
					    			_fps = (int) (_frames * 1000 / (precycletime - starttime));
					    			_frames = 0;
					    			starttime = precycletime;
					    		    
					    		}// if (++frames == 5)				    		
					}
					/*GameThread入口 结束*/
					
				}
		} catch (Exception e) { 
			// Any exception, including an interrupted sleep, ends the loop and with it the repaint
			// thread.
			e.printStackTrace();
        }
	} 
	
    private GameMainLogic 	_screen; ///游戏主画布
    private Display 		_display; ///主逻辑主显示屏
    
    /**
     * Counts the frames in the current window and returns to 0 after each fifth frame.
     */
    public static int _frames;
    public static int _fps;
    
    /**
     * Set only in the constructor.
     */
    private boolean _isNokiaSecdPlat; //nokia第二代平台的标志如N70/N72
}
