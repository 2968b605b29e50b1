package com.obvilio.util;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps text to a width, shows linesPerPage lines from firstLine, and adds a scroll bar when there
 * is more than one page. init must run before drawPage.
 */
public final class TextBox
{
	private String lines[];
    private int originX;
	private int originY;
	private int textWidth;
	private int lineHeight;
	private int linesPerPage;

	private int lineCount;
	private int firstLine; //first line displayed
	
	int padding = 6;
	int indent = 0;
	int barWidth = 4;
	int thumbSize = 10;
	int arrowColor = 0x333333;	//both arrows
	int trackColor = 0x333333;
	int thumbColor = 0x555555;
	
	// Dimensions of visual elements, computed in layout()
	int barX, barTop;										// x,y coords of the arrow tips of the scroll bar
	int trackX;    // x coord of the left edge of the track
	int thumbX, thumbY;    // x,y coords of top left corner of thumb
	int scrollOffset, arrowBottomY;

	int trackLength;    // length of track, arrowBottomY - padding - 1
	int scrollRange;    // trackLength - thumbSize*3/2 + 1
	int scrollStep;

	public static int DIR_RIGHT = 0;
	public static int DIR_LEFT = 1;
	public static int DIR_UP = 2;
	public static int DIR_DOWN = 3;	

	/**
	 * Static, so calling init on any instance changes the font for every instance.
	 */
	public static Font font;

	public TextBox()
	{
		
	}
	
    //targetwidth = target width to wrap text to
    //text = string to be wrapped
	public final void init(int x, int y, int targetWidth, int targetHeight, String text, Font font)
	{
	    try
	    {
	    
		this.font = font;
		originX = x;
		originY = y;
		// Width left for text after the scroll bar's padding and the indent.
		textWidth = targetWidth - padding - indent;
	
		// wrapText sets lineHeight, so it has to run before linesPerPage is computed.
		lines = wrapText(text, font);
		linesPerPage = (targetHeight) / lineHeight;
		
		// A box shorter than one line still shows one line.
		if (linesPerPage == 0)
		    linesPerPage = 1;
		
		lineCount = lines.length;
		firstLine = 0;
	
		layout();
		
	    }
	    catch (Exception e)
	    { System.out.println("initDrawText err:" + e);}
	}
	
    public final String[] wrapText(String text, Font font)
        {
    	if (text == null)
    		return null;
    
        int start = 0;
        int n = 0;
        int currHeight = 0;

        int endOfLine = 0;
        int length = text.length();
        
        lineHeight = font.getHeight();

        int line = 0;
		
        // First pass only estimates the number of lines to size the array; unused slots are
        // trimmed at the end.
        for (int i = 0; i < text.length(); ++i)
        {
            n = 0;
            currHeight = font.substringWidth(text, start, i - start);
            
            if (currHeight > textWidth)
            {
                i--;
                start = i;

                line++;
            }
        }
        
        line++;

        String[] wrappedLines = new String[line];
        start = 0;
        line = 0;
        
        while (start < length)
        {
	       n = 0;
	       currHeight = originX;
	
	       endOfLine = start + 1;
	        
	       // Second pass grows each line while it fits and stops before a character that would
	       // push it past textWidth.
	       while (currHeight < originX + textWidth && endOfLine < length)
	       {
	          currHeight = originX + font.substringWidth(text, start, endOfLine - start);

	          //peek ahead to see if next char is larger than textWidth
	          int checkWidth = endOfLine + 1; 
	          
	          if (checkWidth < length)
	          {
		          int nextWordWidth = font.substringWidth(text, start, checkWidth - start);
		      
		          if (nextWordWidth > textWidth)
		              break;
	          }

	          endOfLine++;
	       }
	       
	       wrappedLines[line] = text.substring(start, start + endOfLine - start);
	      
	       start = endOfLine;
	       line++;
        }

        // Fewer lines were produced than estimated, so copy them into an array of the exact size.
        if (line <= wrappedLines.length - 1)
        {
            String[] tempBuf = new String[line];
            
            for (int i = 0; i < tempBuf.length; i++)
                tempBuf[i] = wrappedLines[i];
            
            return tempBuf;
        }
        
        return wrappedLines;
    }

	public final void layout()
    {
        barX = originX + textWidth + padding / 2 + indent; // x-coordinate of the scroll bar's arrow tips
        barTop = originY; // y-coord of top of scroll bar (bar tip section and *not* including padding)
        trackX = barX - barWidth / 2; // x coord of top left corner of track
        thumbX = barX - thumbSize / 2; // x coord of top left corner of thumb
        thumbY = barTop + padding; // y coord of top left corner of thumb in default position (top arrow)
        scrollOffset = 0; // how far down the thumb has moved (scroll amount)

        // These are offsets from barTop. With lineHeight 12, linesPerPage 5 and padding 6:
        // arrowBottomY 54, trackLength 47, scrollRange 47 - 15 + 1 = 33.
        arrowBottomY = lineHeight * linesPerPage - padding;   // y-offset of bottom arrow
        trackLength = arrowBottomY - padding - 1;   // length of track
        scrollRange = trackLength - thumbSize * 3 / 2 + 1;  // number of pixels thumb can scroll
        // The count of scroll positions; when it is 0 the division is skipped and scrollStep keeps
        // its previous value.
        int scrollEnd = lineCount - linesPerPage + 1;
        if (scrollEnd != 0)
        {
            // Fixed point with 10 fractional bits: 33 pixels over 3 positions gives 33792 / 3 =
            // 11264, which drawPage shifts back to 11 pixels.
            scrollStep = (scrollRange << 10) / scrollEnd;  // pixels the thumb shifts down per scroll position, shifted 10 bits
            if (scrollStep == 0) scrollStep = 120;
        }
    }
    
    public final void drawPage(Graphics g, int color)
	{
    	int yOffset = 0;

        for (int i = firstLine; i < (firstLine + linesPerPage) && i < lines.length; i++)
	    {
    		g.setColor(color);
            g.drawString(lines[i], originX, originY + yOffset, Graphics.LEFT | Graphics.TOP);
            yOffset += lineHeight;
        }

        if (linesPerPage < lineCount)
        {
            // Scroll bar needed; otherwise every line from firstLine to firstLine+VISIBLE_LINES-1 displayed	            
            if (trackLength >= thumbSize * 2)
            {
                g.setColor(trackColor);
               
                g.fillRect(trackX, barTop + padding, barWidth, trackLength);
                g.setColor(thumbColor);
                
                g.fillArc(thumbX, thumbY + (scrollOffset >> 10), thumbSize, thumbSize, 0, 360);
            }
            
            drawArrow(g, barX, barTop, DIR_UP, padding, arrowColor);

            // If the page is too short for the bottom arrow to clear the top padding, it goes just
            // below the top arrow.
            if (arrowBottomY > padding)
                drawArrow(g, barX, barTop + arrowBottomY, DIR_DOWN, padding, arrowColor);
            else
                drawArrow(g, barX, barTop + padding*2 + 1, DIR_DOWN, padding, arrowColor);
        }
    }
    
	//draws 1-pixel thick arrow
    public final void drawArrow(Graphics g, int x1, int y1, int dir, int height, int color)
    {
	    g.setColor(color);

	    int x2, y2, i;

	    x2 = x1;
        y2 = y1;
        int endPoint1X = 0, endPoint1Y = 0, endPoint2X = 0, endPoint2Y = 0;

        if (dir == DIR_RIGHT)
        {             
            endPoint1X = 1;
            endPoint2X = 1;
            endPoint1Y = -1;
            endPoint2Y = 1;
        }
        else if (dir == DIR_LEFT)
        {
        	endPoint1X = -1;
            endPoint2X = -1;
            endPoint1Y = -1;
            endPoint2Y = 1;
        }
        
        else if (dir == DIR_UP)
        {
        	endPoint1X = -1;
            endPoint2X = 1;
            endPoint1Y = 1;
            endPoint2Y = 1;
        }
        else if (dir == DIR_DOWN)
        {
        	endPoint1X = -1;
            endPoint2X = 1;
            endPoint1Y = -1;
            endPoint2Y = -1;
        }

        for (i = 0; i < height; i++)
        {
            g.drawLine(x1, y1, x2, y2);
            x1 += endPoint1X;
            y1 += endPoint1Y;
            x2 += endPoint2X;
            y2 += endPoint2Y;
        }
    }
}
