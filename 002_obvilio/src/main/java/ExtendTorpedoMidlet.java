/*
 * Starts the game from GameMIDlet, with an optional AdvertTorpedoLi screen (advSlip) shown before
 * it. startApp puts advSlip on the display when it reports isStartScreen and otherwise starts the
 * game. startOriginApp starts or restores the game screen. originCanvas keeps that screen so that
 * a later resume returns to it instead of to advSlip.
 */
import com.obvilio.engine.GameMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

public class ExtendTorpedoMidlet extends GameMIDlet
{
	AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance( this );
	Displayable originCanvas = Display.getDisplay(this).getCurrent();

	public ExtendTorpedoMidlet()
	{
		super();
	}
	
	public void destroyApp(boolean param) 
	{
		try
		{
			super.destroyApp(param);
		}
		catch (MIDletStateChangeException e)
		{
			e.printStackTrace();
		}
	}
	
	public void pauseApp()
	{
		super.pauseApp();
	}	

	public void startApp() 
	{
		try
		{
			Displayable curCanvas = Display.getDisplay(this).getCurrent();
			// When the remembered screen is advSlip itself, the superclass start runs directly and
			// the isStartScreen check is skipped.
			if( originCanvas == advSlip )
			{
				super.startApp();
				return;
			}
			else if( curCanvas != null && curCanvas != advSlip && (originCanvas==null) )
			{
				// Only the first non-null screen other than the advert is remembered, so later resumes return to it.
				originCanvas = curCanvas;
			}

			if(advSlip.isStartScreen())
			{
				Display.getDisplay(this).setCurrent( advSlip );
			}
			else
			{
				super.startApp();
			}
		}
		catch (MIDletStateChangeException e)
		{
			e.printStackTrace();
		}
	}
	
	public void startOriginApp()	//原程序对Canvas的回调，使用此方法进行游戏主体开始
	{
		try
		{
			if(originCanvas==null)
			{
				super.startApp();
				originCanvas = Display.getDisplay(this).getCurrent();
				// Polls the display until something other than advSlip is current, so advSlip is
				// never stored as the game screen.
				while(originCanvas == advSlip)
					originCanvas = Display.getDisplay(this).getCurrent();
			}
			Display.getDisplay(this).setCurrent( originCanvas );
			
			// If the remembered screen is not shown, the superclass start puts the game canvas on
			// the display.
			if( ! originCanvas.isShown() )
				super.startApp();
		}
		catch (MIDletStateChangeException e)
		{
			e.printStackTrace();
		}
	}

	public void destroyOriginApp() 
	{
		destroyApp(true);
	}
}
