/*
 * Static helpers for packed resource files and byte tables. A resource file starts with an entry
 * count and a 4-byte offset per entry; openEntryStream and readEntryBytes seek to an entry, and
 * loadImage and loadHeader decode one. readEntryInt and readEntryString parse a separate byte
 * table of typed values. All integers are little-endian via readInt. The class also offers a
 * time-seeded random source and rounded integer square roots.
 */
package com.obvilio.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class ResourceUtil {
   private static Random random = new Random();
   /**
    * Scratch arrays reused by every read call rather than allocated each time.
    */
   private static byte[] oneByte = new byte[1];
   private static byte[] twoBytes = new byte[2];
   private static byte[] fourBytes = new byte[4];

   public static final int nextRandom(int bound) {
      int value = random.nextInt();
      // Negating makes the value non-negative, so the result lies in 0 to bound - 1.
      if(value < 0) {
         value = -value;
      }

      return value % bound;
   }

   public static final int nextRandomInt() {
      int value = random.nextInt();
      return value;
   }

   public static final byte readByte(InputStream in) throws IOException {
      in.read(oneByte);
      return oneByte[0];
   }

   public static final short readShort(InputStream in) throws IOException {
      in.read(twoBytes);
      // The low byte is masked and the high byte keeps its sign: bytes {0x34, 0x12} give 0x1234.
      return (short)(twoBytes[1] << 8 | twoBytes[0] & 255);
   }

   // little-endian; the most significant byte keeps its sign
   public static final int readInt(byte[] b, int off, int len) {
      int value = 0;

      for(int i = len - 1; i >= 0; --i) {
         value <<= 8;
         // The loop runs from the last byte down. b = {0x01, 0xFF} with len 2 first gives
         // 0xFFFFFFFF, then 0xFFFFFF01, which is -255.
         if(i == len - 1) {
            value |= b[i + off];
         } else {
            value |= b[i + off] & 255;
         }
      }

      return value;
   }

   public static final Image loadImage(String path, int index) {
      byte[] data = readEntryBytes(path, index);
      Image image = Image.createImage(data, 0, data.length);
      // The collector is called after decoding, once the raw byte array is no longer referenced.
      System.gc();
      return image;
   }

   public static final int readEntryInt(byte[] buffer, int index) {
      // The table holds a 2-byte count, then one length byte per entry, then the entries
      // themselves. Adding the lengths before index and then count locates the entry: count 3,
      // lengths {3,5,2}, index 2 gives 2 + 3 + 5 + 3 = 13.
      int offset = 0;
      int count = readInt(buffer, 0, 2);
      if(index >= count) {
         return -1;
      } else {
         offset += 2;

         for(int i = 0; i < count; ++i) {
            if(i == index) {
               offset += count;
               break;
            }

            offset += readInt(buffer, 2 + i, 1);
         }

         try {
            int type = readInt(buffer, offset, 1);
            ++offset;
            // The type byte chooses a 1-, 2- or 4-byte value; an unknown type, an index out of
            // range or a read error gives -1.
            switch(type) {
            case 1:
               return readInt(buffer, offset, 1);
            case 2:
               return readInt(buffer, offset, 2);
            case 3:
               return readInt(buffer, offset, 4);
            default:
               return -1;
            }
         } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
         }
      }
   }

   public static final String readEntryString(byte[] buffer, int index) {
      int offset = 0;
      int count = readInt(buffer, 0, 2);
      if(index >= count) {
         return null;
      } else {
         offset += 2;

         for(int i = 0; i < count; ++i) {
            if(i == index) {
               offset += count;
               break;
            }

            offset += readInt(buffer, 2 + i, 1);
         }

         Object result = null;

         try {
            int type;
            // String entries use type 0, followed by a 2-byte length in bytes and then 2-byte
            // little-endian chars, so a length of 10 yields 5 chars.
            if((type = readInt(buffer, offset, 1)) != 0) {
               return null;
            } else {
               ++offset;
               int len = readInt(buffer, offset, 2);
               offset += 2;
               char[] out = new char[len / 2];

               for(int i = 0; i < len / 2; ++i) {
                  out[i] = (char)readInt(buffer, offset, 2);
                  offset += 2;
               }

               return new String(out);
            }
         } catch (Exception ex) {
            ex.printStackTrace();
            return null;
         }
      }
   }

   public static final String loadHeader(String path, int index, int[] headers) {
      byte[] buffer = readEntryBytes(path, index);
      String text = null;
      if(buffer != null) {
         // headers needs at least five slots: one 2-byte value and four single bytes, read from
         // offsets 0 to 5. The text's byte length sits at offset 6, and its chars start at 8.
         headers[0] = readInt(buffer, 0, 2);
         headers[1] = readInt(buffer, 2, 1);
         headers[2] = readInt(buffer, 3, 1);
         headers[3] = readInt(buffer, 4, 1);
         headers[4] = readInt(buffer, 5, 1);
         int length = readInt(buffer, 6, 2) / 2;
         char[] chars = new char[length];

         for(int i = 0; i < length; ++i) {
            chars[i] = (char)readInt(buffer, i * 2 + 8, 2);
         }

         text = new String(chars);
         System.gc();
         return text;
      } else {
         return text;
      }
   }

   // the resource starts with an entry count followed by one 4-byte offset per entry
   public static final InputStream openEntryStream(String path, int index) {
      int beginPos = 0;

      try {
         InputStream stream;
         (stream = path.getClass().getResourceAsStream(path)).read(fourBytes);
         int count = readInt(fourBytes, 0, 4);

         // Every offset is read, even past index, so the stream sits just after the table, and
         // beginPos is counted from there.
         for(int i = 0; i < count; ++i) {
            stream.read(fourBytes);
            if(i == index) {
               beginPos = readInt(fourBytes, 0, 4);
            }
         }

         new DataInputStream(stream).skipBytes(beginPos);
         // The open stream goes to the caller, who must close it; on any error the result is null.
         return stream;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   public static final byte[] readEntryBytes(String path, int index) {
      int beginPos = 0;
      int endPos = 0;

      try {
         InputStream stream;
         (stream = path.getClass().getResourceAsStream(path)).read(fourBytes);
         int count = readInt(fourBytes, 0, 4);

         for(int i = 0; i < count; ++i) {
            stream.read(fourBytes);
            if(i == index) {
               beginPos = readInt(fourBytes, 0, 4);
            } else if(i == index + 1) {
               // The entry's length is the next entry's offset minus its own.
               endPos = readInt(fourBytes, 0, 4) - beginPos;
            }
         }

         new DataInputStream(stream).skipBytes(beginPos);
         byte[] bytes = new byte[endPos];
         stream.read(bytes);
         stream.close();
         return bytes;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   private ResourceUtil() {
   }

   public static final int solveRoot(int a, int b, int c) {
      // Returns the positive root of x^2 + 2sx - 2cb = 0, where s = a*b. Example: a 1, b 2, c 4
      // gives s 2, delta 20 and isqrt 4, so the result is 2.
      int scaled = a * b;
      int delta = scaled * scaled + 2 * c * b;
      return isqrt(delta) - scaled;
   }

   // integer square root, rounded to the nearest value
   public static final int isqrt(int value) {
      int remainder = Math.abs(value);
      int res = 0;
      int temp = 0;
      int deltaLast = 1073741824;

      // Works bit by bit on |value|, trying each power of four from 2^30 downward and keeping the
      // floor square root in res.
      while(deltaLast != 0) {
         temp = res | deltaLast;
         res >>= 1;
         if(remainder >= temp) {
            remainder -= temp;
            res |= deltaLast;
         }

         deltaLast >>= 2;
      }

      // Steps up when the next integer's square is nearer: 30 keeps 5 (off by 5 vs 6), while 31
      // becomes 6 (off by 6 vs 5).
      if(Math.abs(res * res - value) > Math.abs((res + 1) * (res + 1) - value)) {
         ++res;
      }

      return res;
   }

   static {
      // The generator is seeded once, when the class loads, from the current time.
      random.setSeed(System.currentTimeMillis());
   }
}
