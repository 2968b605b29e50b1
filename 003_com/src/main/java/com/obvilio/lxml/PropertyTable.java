/*
 * Loads 16-bit little-endian text, either a whole resource or one entry of a packed file, and
 * collects name and value pairs from property tags into Property objects in load order.
 * loadResource drives readString, which uses readChunk and readLittleEndian, then parseProperties
 * appends to entries and refreshes count. Entries are never cleared, so repeated loads accumulate.
 */
package com.obvilio.lxml;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class PropertyTable
{  
    protected Vector entries = new Vector(100);
    protected int count;
    private static byte[] buffer = new byte[4];
    
    public PropertyTable()
    { count = 0; }
    
    public final boolean loadResource(String res, int i)
    {    
        String str = readString(res, i);
        
        if (str == null)
            return false;
        
        // An empty string still reports success but adds nothing.
        if (str.length() > 0) {
            parseProperties(str);
        }
        
        return true;
    }
    
    public final Property getEntry(int i)
    {
        if ((i >= 0) && (i < count))
            return (Property) entries.elementAt(i);
        else
            return null;
    }
    
    public final int getCount()
    { return count; }
    
    // a negative index reads the whole resource, otherwise one packed entry;
    // the first 16-bit character is skipped
    private String readString(String res, int i)
    {
        try {
            
            byte[] buf = null;
            InputStream is = null;
            int len = 0;
            
            if (i < 0)
            {
                buf = new byte[2048];
                is = res.getClass().getResourceAsStream(res);                
                len = is.read(buf);
                is.close();
            }
            else
            {
                buf = readChunk(res, i);
                len = buf.length;
            }
            
            // Byte pairs become little-endian chars, so bytes {0x41,0x00} give 'A'. A buffer under
            // two bytes makes a negative array size and a null chunk fails on length; both are
            // caught and give null.
            char[] chrs = new char[(len / 2) - 1];
            
            for (int j = 1; j < (len / 2); ++j)
                chrs[j-1] = (char) readLittleEndian(buf, j * 2, 2);
            
            String s = new String(chrs);    
            
            System.gc();
            
            return s;
        } catch (Exception e) {
            return null;
        }
    }
      
    // collects every property name="..." value="..." pair
    private void parseProperties(String s)
    {
    	int i = 0;
    	int j;
    	int k;
    	String prop;
    	String value;
    	Property property;
    	
		do 
		{
			// Each pass needs a '<', then property name= after it, then a quoted name; when any is
			// missing, i becomes -1 and the loop ends.
			if ((j = s.indexOf("<", i)) >= 0
					&& (k = s.indexOf("property name=", j)) >= 0
					&& (i = s.indexOf("\"", k)) >= 0
					&& (j = s.indexOf("\"", i + 1)) >= 0)
			{
				i++;
				prop = s.substring(i, j);

				k = s.indexOf("value=", i);

				if (i >= 0 && (i = s.indexOf("\"", k)) >= 0 && (j = s.indexOf("\"", i + 1)) >= 0)
				{
					// After this, i is the first value character and j its closing quote, so the
					// next pass searches for '<' from inside this value.
					i++;
					value = s.substring(i, j);

					property = new Property(prop, value);
					entries.addElement(property);
				}
			}
			else
				i = -1;

		} while ((i>=0) && ((j>=0)));
		
		count = entries.size();
	}
  
    private static byte[] readChunk(String filename, int entry) 
    {
        try
        {       
	    	int skipnum = 0;
	    	int length = 0;
    	      	
	    	InputStream is = filename.getClass().getResourceAsStream(filename);
	    	is.read(buffer);
	    	// Offsets count from the end of the offset table, because the skip below happens only
	    	// after the whole table has been read.
	    	int count = readLittleEndian(buffer, 0, 4);
	    	
	    	for (int j = 0; j < count; j++)
	    	{
	    	    is.read(buffer);
	       	    
	    	    if (j == entry)
	    			skipnum = readLittleEndian(buffer, 0, 4);
	    		else if (j == entry + 1)
	    	    	length = readLittleEndian(buffer, 0, 4) - skipnum;
	    	}
	    	
	    	is.skip(skipnum);
	    	byte[] chunk = new byte[length];
	    	new DataInputStream(is).readFully(chunk);
	    	is.close();
	    	
	    	return chunk;
        }
        catch (Exception e)
        {
	    	e.printStackTrace();
	    	return null;
        }
    }

    /**
     * Assembles from the highest byte down; only that top byte keeps its sign, so bytes
     * {0x34,0x12} give 0x1234 and {0xFF,0xFF} give -1.
     */
    private static int readLittleEndian(byte[] data, int startIndex, int numBytes) 
    {
    	int value = 0;
    	
    	for (int j = numBytes-1; j >= 0; j--) 
    	{
    	    value = (value << 8);
    	    
    	    if (j == (numBytes-1))
    			value = value | data[(j + startIndex)];
    	    else
    			value = value | 0x000000FF & data[(j + startIndex)];
    	}
    	
    	return value;
    }
}
