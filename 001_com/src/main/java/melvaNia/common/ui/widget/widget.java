/*
 * Abstract base for UI widgets that receive notifications and draw themselves.
 */
package melvaNia.common.ui.widget;

import javax.microedition.lcdui.Graphics;

public abstract class widget 
{
	public abstract void notify( int infoID, int param ) ;
	public abstract void draw( Graphics g ) ;
}
