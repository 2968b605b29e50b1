package test.helloUI.point;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Test MIDlet for the point UI.
 * 
 * A thread is used to repaint the canvas periodically.
 */
public class HelloMidlet
extends MIDlet implements Runnable 
{
    private HelloCanvas _screen;
    private static HelloMidlet _inst;

	/**
	 * Creates the canvas and starts the repaint thread.
	 */
    public HelloMidlet()
    { 
	    // _inst is set before the canvas exists, so getMIDlet returns this instance once
	    // construction has run.
	    _inst = this;
	    _screen = new HelloCanvas(this); 
	    (new Thread(this)).start();
    }

	/**
	 *  Start the application and display the canvas
	 */
    public void startApp()
    {
        Display.getDisplay(this).setCurrent(_screen); 
    }
    
	/**
	 *  Pause the application
	 */
    public void pauseApp() {}
    
    /**
	 *  Clean up the application
	 */  
    public void destroyApp(boolean unconditional) 
    {
    }
    
    public static HelloMidlet getMIDlet(){
    	return _inst;
    }
	/**
	 *  This method includes a loop for repainting the canvas
	 *  after a time delay.
	 */    
    public void run()
    {
    	try {
	        for(;;)
	        {
	        	// The thread starts before startApp shows the canvas; repaints of a canvas that is
	        	// not shown have no effect.
	        	if (_screen.paintable()) {
	        		_screen.repaint();
	        	}
	            // A pause of 100 ms gives at most about ten repaints per second. Any exception
	            // ends the loop, and repainting stops for good.
	            Thread.sleep(100);
	        }
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }
}
