package com.obvilio.util;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.Sprite;

public final class TextRenderer 
{
	
	private TextRenderer() {}

	//draws wrapped text to fit width
	//returns - true if the remaining text fit in the display, false if more draw text calls are needed
	public static final boolean drawWrappedText(Graphics g, String text, int skipLines, 
		int numLines, int x, int y, int width, int spacing)
	{
	  int n = 0;
	  int currheight = 0;
	  int endOfLine = 0;
	  int start = 0;
	  int line = 0;
	  int length = text.length();
	  
	  // Greedy wrap: a line grows one character at a time until its width reaches width, then
	  // gives back the last character.
	  while (start < length && numLines > 0)
	  {
	     n = 0;
	     endOfLine = start + 1;
	    
	     while (endOfLine < length)
	     {
	        currheight = x + g.getFont().substringWidth(text, start, endOfLine - start);
	    
	        if (currheight >= x + width)
	        { 
	            endOfLine--;
	            break;
	        }
	    
	        endOfLine++;
	     }
        
        line++;          
        
        // The first skipLines lines are measured but not drawn, so every page re-measures the text
        // from the start.
        if (line > skipLines)
        {
    	     g.drawSubstring(text, start, endOfLine - start, x, y, Graphics.LEFT | Graphics.TOP);
    	     y += spacing;
             numLines--;
        }
        
	    start = endOfLine;
	  }
  
	  //page has all remaining lines
	  if (start >= length)
	  { return true; }
	  
	  return false;
	}
	
	//returns - number of lines for string based on width
    public static final int countWrappedLines(Graphics g, String text, int width)
    {
        int n = 0;
        int currheight = 0;
        int endOfLine = 0;
        int start = 0;
        int lines  = 0;
        int length = text.length(); 
        
        while (start < length) 
        {
            n = 0;
            endOfLine = start + 1;            
            
            while (endOfLine < length) 
            {
                currheight = g.getFont().substringWidth(text, start, endOfLine - start);
                
                if (currheight >= width) 
                {
                    endOfLine--;
                    break;
                }
                
                endOfLine++;
            }
            
            lines++;
            start = endOfLine;                    
        }
        
        return lines;
    }
	
	  //draws lines separated by "\r\n"
	  //skipLines - number of text lines to skip
	  //numLines - number of text lines to draw
	  //returns - true if the last line was reached, false if more draw text calls are needed
	  public static final boolean drawTextLines(Graphics g, String text, int skipLines, 
	      int numLines, int x, int y, int spacing, int align)
	  {
	    int n = 0;
	    int end = 0;
	    int drawLine = 0; 
	    
	    do
	    {
	      // Lines are assumed to end in "\r\n": n = end + 2 skips both characters, so a lone '\r'
	      // would eat the next character.
	      end = text.indexOf('\r', n);
	      // Each line uses up one skipLines; drawing starts once it goes negative.
	      drawLine = --skipLines;
	    
	      if (drawLine < 0)
	      {
	        numLines--;
	        
	        if (end == -1)
	          g.drawString(text.substring(n), x, y, align);
	        else
	          g.drawString(text.substring(n, end), x, y, align);
	        
	        y += spacing;
	      }
	    
	      n = end + 2;
	    }
	    while (end >= 0 && numLines > 0);
	    
	    if (end < 0)
	        return true;
	    
	    return false;
	  }
	  
	  /**
	   * Eight copies offset by one pixel in outlineColor, then the text on top in textColor, give
	   * a one-pixel outline.
	   */
	  public static final void drawOutlinedText(Graphics g, String text, int x, int y, 
		  int outlineColor, int textColor, int fontSize)
	  {
	    g.setColor(outlineColor);
	    g.drawString(text, x - 1, y + 1, fontSizeFor(g, fontSize)); 
	    g.drawString(text, x, y + 1, fontSizeFor(g, fontSize)); 
	    g.drawString(text, x + 1, y + 1, fontSizeFor(g, fontSize)); 
	    g.drawString(text, x + 1, y, fontSizeFor(g, fontSize)); 
	    g.drawString(text, x + 1, y - 1, fontSizeFor(g, fontSize)); 
	    g.drawString(text, x, y - 1, fontSizeFor(g, fontSize)); 
	    g.drawString(text, x - 1, y - 1, fontSizeFor(g, fontSize)); 
	    g.drawString(text, x - 1, y, fontSizeFor(g, fontSize));
	    g.setColor(textColor);
	    g.drawString(text, x, y, fontSizeFor(g, fontSize));
	  }
	
	  /**
	   * Sizes the array to matches plus one; j moves past only one character of each match, so
	   * separator is expected to be one character. "a,b," gives "a", "b" and "".
	   */
	  public static final String[] splitString(String haystack, String separator)
	  {
		  int i;
		  int j = 0;
		  int k = 0;
		  
		  while ((k = haystack.indexOf(separator, k)) >= 0) 
		  {
			  k++;
			  j++;
		  }
		  
		  String[] parts = new String[j+1];
			int l = 0;
			j = 0;
			String s = "";
		
			while ((i = haystack.indexOf(separator, j)) >= 0) 
			{
			    s = haystack.substring(j, i);
			    parts[l++] = s;
			    j = i + 1;
			}
			    
			s = haystack.substring(j);
			parts[l] = s;
			
			return parts;
	  }
	 
	  //maps an index to a text anchor
	  public static final int fontSizeFor(Graphics g, int fontSize)
	  {
		  if (fontSize == 0)
			  return 36;
		  else if (fontSize == 1)
			  return 24;
		  else if (fontSize == 2)
			  return 17;
		  else if (fontSize == 3)
			  return 20;
		  else
			  return -1;
	  }

	  //returns the single character at index as a string
	  public static final String charAsString(String text, int index)
	  {
		  // index must be below text.length(), or substring throws.
		  return text.substring(index, index + 1);
	  }
	  
	  //draws up to five digits right to left, ending at x, using sprite frames 82-91
	  //zeroindex pads a single digit with a leading zero
	  //returns the x coordinate left of the drawn number
	  public static final int drawNumber(Graphics g, Sprite font, int x, int y, int number, 
			  boolean zeroindex)
	  {
	      int i = 0;
	      int j = 0;
	      int k = number;

	      if (number < 0)
	          k = -k;

	      // Digits come least significant first, each drawn left of the one before, so 307 draws
	      // 7, then 0, then 3. Above 99999 only the low five digits show.
	      for (j = 0; j < 5; j++) 
	      {
	          i = k % 10;
	          k = k / 10;
	          x -= font.getFrameWidth(82 + i) + 1;
	          font.draw(g, x, y, 82 + i);

	          if (k == 0) 
	          {
	              // j < 1 means only one digit has been drawn.
	              if (zeroindex && j < 1)
		          {
	    			  x -= font.getFrameWidth(82) + 1;
	    			  font.draw(g, x, y, 82);
		          }

	              if (number < 0) 
	              {
	      		      // The minus is drawn as text, 5 pixels higher, in a gap as wide as the zero
	      		      // frame.
	      		      x -= font.getFrameWidth(82) + 1;
	      		      g.drawString("-", x, y-5, Graphics.LEFT | Graphics.TOP);
	              }
	              
	              break;
	          } 
	      }
	      
	      return x;
	  }
}
