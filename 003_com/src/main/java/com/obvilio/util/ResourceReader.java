/*
 * Reads little-endian values and entries from packed resource files, turning an entry into a byte
 * array, an image, a header-prefixed string or a stream positioned at its start. readEntry and
 * openEntryStream each walk the offset table from the start of the file, and loadImage and
 * readStringWithHeader build on readEntry. The 1-, 2- and 4-byte scratch buffers are static and
 * shared by every call.
 */
package com.obvilio.util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

//working with custom-packed file format
//- all data is in little endian format
//- multiple entries can be packed into a single file
//- file begins with first 4 bytes being a number that describes the number of entries in the file
//- the count is followed by a 4-byte offset for each entry
//- to obtain the size of the entry, subtract its offset from the next offset

public final class ResourceReader
{
   private static byte[] oneByte = new byte[1];
   private static byte[] twoBytes = new byte[2];
   private static byte[] fourBytes = new byte[4];
   
   private ResourceReader()
   { }
        
   public static final byte readByte(InputStream is) throws IOException
   {
       is.read(oneByte);    
       return oneByte[0];
   }
   
   public static final short readShort(InputStream is) throws IOException
   { 
       is.read(twoBytes);
       // Low byte first, and only the high byte keeps its sign: bytes {0x34,0x12} give 0x1234 and
       // {0xFF,0xFF} give -1.
       return (short)(twoBytes[1] << 8 | twoBytes[0] & 0x00FF);
   }
       
   /**
    * The top byte is sign-extended and lower bytes are masked, so 4-byte reads cover the whole int
    * range and 1-byte reads give -128 to 127.
    */
   public static final int readLittleEndian(byte[] data, int startIndex, int numBytes) 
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
   
   public static final Image loadImage(String filename, int entry)
   {
       byte[] data = readEntry(filename, entry);                
       if (data == null)
           return null;
       Image image = Image.createImage(data, 0, data.length);
       
       System.gc();
       
       return image;
   }

   // entry layout: five header values stored in attributes, the string's byte length, then the characters
   public static final String readStringWithHeader(String filename, int entry, int[] attributes)
   {
       byte[] data = readEntry(filename, entry);
       
       if (data != null)
       {    
           // Layout is one 2-byte value, then four 1-byte values, then a 2-byte length at offset
           // 6; attributes needs five slots, and 1-byte values come back signed, so 0xFF gives -1.
           attributes[0] = readLittleEndian(data, 0, 2);
           attributes[1] = readLittleEndian(data, 2, 1);
           attributes[2] = readLittleEndian(data, 3, 1);
           attributes[3] = readLittleEndian(data, 4, 1);
           attributes[4] = readLittleEndian(data, 5, 1);
           
           // The length is in bytes and is halved to a char count, so 10 gives 5 chars read from
           // bytes 8 to 17.
           char[] chrs = new char[(readLittleEndian(data, 6, 2))/2];

           for (int i = 0; i < chrs.length; ++i)
               chrs[i] = (char) readLittleEndian(data, (i * 2) + 8, 2);
             
           String s = new String(chrs);    
           System.gc();  
      
           return s;
       }
       
       return null;     
   }
   
   public static final InputStream openEntryStream(String filename, int entry)
   {
       try
       {
           // The lookup goes through String's class, so a name without a leading slash resolves
           // relative to java.lang.
           InputStream is = filename.getClass().getResourceAsStream(filename);
                
           is.read(fourBytes);
           int count = readLittleEndian(fourBytes, 0, 4);
            
           int j;
           int pos = 0;
            
           for (j = 0; j < count; j++)
           {
               is.read(fourBytes);
               
               if (j == entry)
                    pos = readLittleEndian(fourBytes, 0, 4);
           }
          
           // Offsets count from the end of the offset table, since the skip follows reading all of
           // it; the caller owns the returned stream and must close it.
           is.skip(pos);
           return is;
       }
       catch (Exception e)
       { e.printStackTrace(); }
       
       return null;
   }
   
   public static final byte[] readEntry(String filename, int entry)
   {
       try
       {
           InputStream is = filename.getClass().getResourceAsStream(filename);
                
           is.read(fourBytes);
           int count = readLittleEndian(fourBytes, 0, 4);
            
           int j;
           int pos = 0;
           int length = 0;
            
           for (j = 0; j < count; j++)
           {
               is.read(fourBytes);
               
               if (j == entry)
                    pos = readLittleEndian(fourBytes, 0, 4);
               else if (j == entry + 1)
                    length = readLittleEndian(fourBytes, 0, 4) - pos;
           }
          
           is.skip(pos);
           byte[] b = new byte[length];
           
           int done = 0;
           // read may return fewer bytes than asked, so it repeats; at end of stream it stops and
           // leaves the rest of the array zeroed.
           while (done < length)
           {
               int n = is.read(b, done, length - done);
               if (n < 0)
                   break;
               done += n;
           }
           is.close();        
           return b;
       }
       catch (Exception e)
       { e.printStackTrace(); }
       
       return null;
   }  
}
