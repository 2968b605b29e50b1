package test.hello;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * _inst is static and set in the constructor. getMIDlet, exitMIDlet and switchDisplayable need it,
 * so they work only once the MIDlet exists.
 */
public class HelloMidlet extends MIDlet
{
    HelloForm _form;
    private static HelloMidlet _inst;
    
    public HelloMidlet()
    {
        _inst = this;
        _form = new HelloForm();
    }
    
    public void startApp()
    {
        Display.getDisplay( this ).setCurrent( _form );
    }

    public void pauseApp()
    {
    }

    public void destroyApp( boolean unconditional )
    {
    }
    
    public static void exitMIDlet()
    {
        // Calls notifyDestroyed without destroyApp, which is empty here.
        _inst.notifyDestroyed();
    }
    
    public static HelloMidlet getMIDlet()
    {
    	return _inst;
    }
    
    public static void switchDisplayable( Displayable display )
    {
        Display.getDisplay(_inst).setCurrent(display);
    }
}
