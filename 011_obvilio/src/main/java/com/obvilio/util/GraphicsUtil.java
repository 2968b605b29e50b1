/*
 * Static drawing helpers. One draws a window of text lines, one fills a box and writes outlined
 * labels in its bottom corners, and one fills a rectangle. Another draws a three-stroke line from
 * fixed-point coordinates. fillRect leaves the clip narrowed to the filled area, and drawEdgeLine
 * resets it before drawing.
 */
package com.obvilio.util;

import com.obvilio.game.GameController;

import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {
   // lines are separated by "\r\n"; skips the first index lines and draws at most traverseCount
   public static final boolean drawWrappedText(Graphics gr, String text, int index, int traverseCount, int offX, int offY, int eachOffY, int style) {
      // Returns true once the text's last line has been passed, false when traverseCount ran out
      // first. Example: "a\r\nb\r\nc" with index 1 and traverseCount 1 skips "a", draws "b", then
      // stops with false.
      int index1 = 0;

      int length;
      do {
         length = text.indexOf('\r', index1);
         --index;
         if(index < 0) {
            --traverseCount;
            if(length == -1) {
               gr.drawString(text.substring(index1), offX, offY, style);
            } else {
               gr.drawString(text.substring(index1, length), offX, offY, style);
            }

            offY += eachOffY;
         }

         // Adding 2 steps over both the '\r' and the '\n'; after the last line, length is -1,
         // which ends the loop.
         index1 = length + 2;
      } while(length >= 0 && traverseCount > 0);

      return length < 0;
   }

   public static final void drawLabeledBox(Graphics g, int x, int y, int w, int h, String txtLeft, String txtRight) {
      // Fills the box at x,y and leaves the clip set to it; the labels are drawn inside that area.
      fillRect(g, x, y, w, h, 0);
      g.setColor(16777215);
      if(txtLeft != null) {
         GameController.drawOutlinedText(g, txtLeft, x + 3, y + h - 2, 16776960, 13530624, Graphics.LEFT | Graphics.BOTTOM);
      }

      if(txtRight != null) {
         GameController.drawOutlinedText(g, txtRight, x + w - 3, y + h - 2, 16776960, 13530624, Graphics.RIGHT | Graphics.BOTTOM);
      }

   }

   public static final void fillRect(Graphics g, int x, int y, int width, int height, int color) {
      g.setClip(x, y, width, height);
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

   // coordinates are fixed-point with 10 fractional bits
   public static final void drawEdgeLine(Graphics g, int x0, int y0, int x1, int y1, int xOff, int yOff) {
      // Coordinates and offsets are each reduced to whole pixels before subtracting.
      int xOffset = xOff >> 10;
      int yOffset = yOff >> 10;
      x0 = (x0 >> 10) - xOffset;
      y0 = (y0 >> 10) - yOffset;
      x1 = (x1 >> 10) - xOffset;
      y1 = (y1 >> 10) - yOffset;
      int dx = Math.abs(x0 - x1);
      int dy = Math.abs(y0 - y1);
      // Widens the clip again, since fillRect may have left it narrowed and the line would
      // otherwise be cut off.
      g.setClip(0, 0, 240, 320);
      // Steep lines get copies one pixel left and right, shallow lines get copies one pixel above
      // and below, so the three strokes lie side by side across the line.
      if(dx < dy) {
         g.setColor(9716248);
         g.drawLine(x0 + 1, y0, x1 + 1, y1);
         g.setColor(16747008);
         g.drawLine(x0, y0, x1, y1);
         g.setColor(5512704);
         g.drawLine(x0 - 1, y0, x1 - 1, y1);
      } else {
         g.setColor(16747008);
         g.drawLine(x0, y0 + 1, x1, y1 + 1);
         g.setColor(16765440);
         g.drawLine(x0, y0, x1, y1);
         g.setColor(9716248);
         g.drawLine(x0, y0 - 1, x1, y1 - 1);
      }

   }

   private GraphicsUtil() {
   }
}
