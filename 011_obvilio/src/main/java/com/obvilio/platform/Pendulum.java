/*
 * Simulates and draws a swinging line segment whose centre (the tip) is itself moved each frame,
 * either by wobbling around an anchor or by orbiting a pivot. configure or attachTo must run
 * first, since they set the geometry and the colour array that draw reads. update moves the tip,
 * steps the angle by a fixed-point velocity and reverses it at the bounds. It also caches the
 * current and previous cos/sin values. draw, sideOf, collides and the projection helpers all work
 * from those cached values, and collides compares the current line with the one from the frame
 * before.
 */
package com.obvilio.platform;

import javax.microedition.lcdui.Graphics;

import com.obvilio.function.TrigTable;

public final class Pendulum {
   public int velocity;
   /**
    * Magnitude that bounce restores at each bound, so the speed after a reversal is always this
    * size whatever velocity held before.
    */
   private int maxVelocity;
   private boolean paused = false;
   public int angle;
   private int minAngle;
   private int maxAngle;
   private int length;
   private int currentLength;
   private int baseLength;
   public int tipX;
   public int tipY;
   private int prevTipX;
   private int prevTipY;
   private int anchorX;
   private int anchorY;
   private int frame;
   private int offset;
   /**
    * cos and sin of angle from the last update, treated as scaled by 1024; every geometric method
    * reads these instead of recomputing.
    */
   private int cosCache;
   private int sinCache;
   private int[] colors;
   /**
    * Cached values from the update before the last one; collides tests against this earlier line
    * to catch a crossing between frames.
    */
   private int prevCos;
   private int prevSin;
   /**
    * 0 makes advance wobble the tip around the anchor, 1 orbits it around the pivot. attachTo sets
    * 1; configure leaves it as it was.
    */
   private int mode = 0;
   public boolean swayEnabled = true;
   public boolean flutterEnabled = true;
   public int swayAmount = 1;
   public int orbitAngle;
   public int angularStep = 4;
   int radius;
   int initialAngle;
   public int pivotX;
   public int pivotY;
   /**
    * Shared by all instances; wobble divides it by 12, giving an angle step of 2 per triangle
    * unit.
    */
   private static int period = 30;
   /**
    * Reused output array: collides and pointAt overwrite it, and pointAt and getHitPoint hand out
    * this same object, so callers must read it before the next such call.
    */
   private int[] hitPoint = new int[2];
   public boolean active = false;
   /**
    * pause only takes effect when this is true.
    */
   public boolean pausable;

   /**
    * The order matters: the tip moves first, then the angle, then its direction is clamped. Only
    * after that are cos/sin shifted into the prev slots, which keeps those slots exactly one frame
    * behind for collides.
    */
   public final void update() {
      this.advance(this.mode);
      // velocity is fixed-point with 10 fractional bits
      if(this.velocity >= 0) {
         this.angle += this.velocity >> 10;
      } else {
         this.angle -= -this.velocity >> 10;
      }

      this.bounce();
      this.prevCos = this.cosCache;
      this.prevSin = this.sinCache;
      this.cosCache = TrigTable.cos(this.angle);
      this.sinCache = TrigTable.sin(this.angle);
   }

   private void bounce() {
      // While paused, the direction is not reversed at the bounds, so the angle keeps going its
      // current way.
      if(!this.paused) {
         if(this.angle >= this.maxAngle) {
            // Assigning a fixed sign rather than negating keeps the motion pointing back inside,
            // even if the angle overshoots the bound by several steps.
            this.velocity = -Math.abs(this.maxVelocity);
         } else if(this.angle <= this.minAngle) {
            this.velocity = Math.abs(this.maxVelocity);
         }

      }
   }

   private void wobble() {
      // With period 30 the step is 2, so theta below spans -24 to 24.
      int step = period / 12;
      int cycle = 0;
      if(this.flutterEnabled) {
         // triangle(12) repeats every 48 frames, ranging from -12 to 12.
         cycle = this.triangle(12);
      }

      int amount = 0;
      if(this.swayEnabled) {
         // triangle(6) repeats every 24 frames, ranging from -6 to 6; scaled by swayAmount, it
         // shortens or lengthens the arm by that much.
         amount = this.triangle(6) * this.swayAmount;
      }

      this.currentLength = this.baseLength - amount;
      int theta = cycle * step;
      int rx = this.currentLength * TrigTable.cos(theta) >> 10;
      // The previous tip is saved before moving, so the tip ends up currentLength from the anchor
      // at angle theta.
      this.prevTipX = this.tipX;
      this.prevTipY = this.tipY;
      this.tipX = this.anchorX + rx;
      this.tipY = this.anchorY - (this.currentLength * TrigTable.sin(theta) >> 10);
      // frame only advances here, so in orbit mode the triangle waves stand still.
      ++this.frame;
   }

   public final void advance(int mode) {
      switch(mode) {
      case 0:
         this.wobble();
         return;
      case 1:
         this.swing(this.radius);
         return;
      default:
      }
   }

   private void swing(int radius) {
      // Each call advances orbitAngle by angularStep and places the tip radius away from the
      // pivot.
      this.orbitAngle += this.angularStep;
      this.prevTipX = this.tipX;
      this.prevTipY = this.tipY;
      this.tipX = this.pivotX + (radius * TrigTable.cos(this.orbitAngle) >> 10);
      this.tipY = this.pivotY + (radius * TrigTable.sin(this.orbitAngle) >> 10);
   }

   // triangle wave over the frame counter, period 4 * half
   private int triangle(int half) {
      int phase = this.frame % (half * 4);
      int theta = 0;
      // For half 6: frame 3 gives phase 3 and 6 - |6 - 3| = 3. Frame 15 takes the else branch and
      // gives |18 - 15| - 6 = -3.
      if(phase < half * 2) {
         theta = half - Math.abs(half - phase);
      } else {
         theta = Math.abs(3 * half - phase) - half;
      }

      return theta;
   }

   private final void drawRope(Graphics g, int xOffset, int yOffset, int mode) {
      switch(mode) {
      case 0:
         // Mode 0 draws three parallel one-pixel lines side by side from tip to anchor; mode 1
         // draws one line from pivot to tip.
         g.setColor(6762787);
         g.drawLine(this.tipX - 1 - xOffset, this.tipY - yOffset, this.anchorX - 1 - xOffset, this.anchorY - yOffset);
         g.drawLine(this.tipX - xOffset, this.tipY - yOffset, this.anchorX - xOffset, this.anchorY - yOffset);
         g.drawLine(this.tipX + 1 - xOffset, this.tipY - yOffset, this.anchorX + 1 - xOffset, this.anchorY - yOffset);
         return;
      case 1:
         g.setColor(6762787);
         g.drawLine(this.pivotX - xOffset, this.pivotY - yOffset, this.tipX - xOffset, this.tipY - yOffset);
         return;
      default:
      }
   }

   public final void draw(Graphics g, int xOffset, int yOffset) {
      this.drawRope(g, xOffset, yOffset, this.mode);
      int startX = this.tipX - xOffset;
      int startY = this.tipY - yOffset;
      int cos = this.cosCache;
      int sin = this.sinCache;
      // The segment is centred on the tip and reaches length along the cached angle in each
      // direction, giving the endpoints x1,y1 and x2,y2.
      int dx = this.length * cos >> 10;
      int dy = this.length * sin >> 10;
      int x1 = startX + dx;
      int y1 = startY + dy;
      int x2 = startX - dx;
      int y2 = startY - dy;
      int span = this.colors.length;
      // totalX and totalY are a perpendicular offset of colors.length pixels in 1024 units, and
      // steps is the larger component in whole pixels.
      int totalX = span * sin;
      int totalY = span * cos;
      int maxStep = Math.max(Math.abs(totalX), Math.abs(totalY));
      int steps = maxStep >> 10;
      int stepX = totalX / steps;
      int stepY = totalY / steps;
      int errX = 0;
      int errY = 0;

      // draws one coloured stripe per step, moving the line perpendicular to itself
      for(int i = 0; i < steps; ++i) {
         g.setColor(this.colors[i]);
         // Fractions build up across passes. With cos 1024, sin 0 and four colours, stepY is 1024,
         // so each pass draws a horizontal line and moves it down one pixel, giving four rows
         // coloured colors[0] to colors[3].
         errY += stepY;
         int cy = errY >> 10;
         if(cy >= 1 || cy <= -1) {
            g.drawLine(x1, y1, x2, y2);
            y1 += cy;
            y2 += cy;
            // Only the whole pixels taken are subtracted, so the leftover fraction carries to
            // later passes and diagonal offsets spread evenly.
            errY -= cy << 10;
         }

         errX += stepX;
         int cx = errX >> 10;
         if(cx >= 1 || cx <= -1) {
            g.drawLine(x1, y1, x2, y2);
            x1 -= cx;
            x2 -= cx;
            errX -= cx << 10;
         }
      }

   }

   public final boolean inRange(int x) {
      // True when x lies within length on either side of zero.
      return x >= -this.length && x <= this.length;
   }

   public final int[] getHitPoint() {
      return this.hitPoint;
   }

   /**
    * The tip starts viewWidth above originY, and the anchor lies spacing below the tip. velocity
    * and maxVelocity become speed << 10. tiles is copied into a new array, so later edits to the
    * Config do not change this pendulum.
    */
   public final void configure(Config config) {
      this.offset = config.viewWidth;
      this.length = config.viewHeight;
      this.tipX = config.originX;
      this.tipY = config.originY - this.offset;
      this.prevTipX = this.tipX;
      this.prevTipY = this.tipY;
      this.currentLength = config.spacing;
      this.baseLength = this.currentLength;
      this.anchorX = this.tipX;
      this.anchorY = this.tipY + this.currentLength;
      this.frame = 0;
      this.angle = config.scale;
      this.velocity = config.speed << 10;
      this.maxVelocity = this.velocity;
      this.minAngle = config.minBound;
      this.maxAngle = config.maxBound;
      int[] src = config.tiles;
      int len = src.length;
      this.colors = new int[len];
      System.arraycopy(src, 0, this.colors, 0, len);
   }

   /**
    * Repeats the configure setup, then switches to orbit mode. It moves the tip onto the circle of
    * radius spacing around the origin, at angle phase, which replaces the tip position set
    * earlier.
    */
   public final void attachTo(Config config) {
      this.offset = config.viewWidth;
      this.length = config.viewHeight;
      this.tipX = config.originX;
      this.tipY = config.originY - this.offset;
      this.prevTipX = this.tipX;
      this.prevTipY = this.tipY;
      this.currentLength = config.spacing;
      this.baseLength = this.currentLength;
      this.anchorX = this.tipX;
      this.anchorY = this.tipY + this.currentLength;
      this.frame = 0;
      this.angle = config.scale;
      this.velocity = config.speed << 10;
      this.maxVelocity = this.velocity;
      this.minAngle = config.minBound;
      this.maxAngle = config.maxBound;
      this.colors = new int[config.tiles.length];
      System.arraycopy(config.tiles, 0, this.colors, 0, this.colors.length);
      this.mode = 1;
      this.radius = this.currentLength;
      this.initialAngle = config.phase;
      this.orbitAngle = this.initialAngle;
      this.pivotX = config.originX;
      this.pivotY = config.originY;
      this.tipX = this.pivotX + (this.radius * TrigTable.cos(this.initialAngle) >> 10);
      this.tipY = this.pivotY + (this.radius * TrigTable.sin(this.initialAngle) >> 10);
      this.prevTipX = this.tipX;
      this.prevTipY = this.tipY;
   }

   public final void resume() {
      this.paused = false;
   }

   public final void pause() {
      if(this.pausable) {
         this.paused = true;
      }

   }

   /**
    * Within the segment's horizontal extent, returns 1 when the line's y at x is at or below the
    * point's y value (point on or above the line, screen y growing downward), else 2; outside the
    * extent it returns 0. Example: tip (100,50), cos 1024, sin 0, length 20: point (90,40) has
    * lineY 50 >= 40, so 1.
    */
   public final int sideOf(int x, int y) {
      int spread = Math.abs(this.length * this.cosCache >> 10);
      int minX = this.tipX - spread;
      int maxX = this.tipX + spread;
      if(x >= minX && x <= maxX) {
         int dx = x - this.tipX;
         int dy = dx * this.sinCache / this.cosCache;
         int lineY = this.tipY + dy;
         if(lineY >= y) {
            return 1;
         } else {
            return lineY <= y?2:0;
         }
      } else {
         return 0;
      }
   }

   /**
    * (px2, py2) is tested against the previous frame's line and (px1, py1) against the current
    * one, so a hit means the point crossed the line between frames. left and right are offsets
    * from px1 to the box's horizontal edges.
    */
   public final boolean collides(int px1, int py1, int px2, int py2, int left, int right) {
      int minX = this.tipX - Math.abs(this.length * this.cosCache >> 10);
      int maxX = this.tipX + Math.abs(this.length * this.cosCache >> 10);
      if(px1 + right < minX || px1 + left > maxX) {
         return false;
      } else {
         // Moving down or level: the point must start on or above the old line and end on or below
         // the new one. hitPoint then holds the line's y and the distance along the line, as
         // parameterAt computes it.
         if(py2 <= py1) {
            int dx = px1 - this.tipX;
            int dy = dx * this.sinCache / this.cosCache;
            int lineY = this.tipY + dy;
            int dx2 = px2 - this.tipX;
            int prevDy = dx2 * this.prevSin / this.prevCos;
            int prevLineY = this.prevTipY + prevDy;
            if(py2 <= prevLineY && py1 >= lineY) {
               this.hitPoint[0] = lineY;
               int hitX = (dx << 10) / this.cosCache;
               this.hitPoint[1] = hitX;
               return true;
            }
         } else {
            // Moving up, the test is horizontal: the line's x at row py1, now and one frame
            // earlier, must straddle the point. Which side counts depends on whether angle is
            // strictly inside 0..90 or outside it; at exactly 0 or 90 this branch never reports a
            // hit.
            int dy = py1 - this.tipY;
            int dx = 0;
            // With sin 0 the offset stays 0, so the line is taken to pass through the tip's x.
            if(this.sinCache != 0) {
               dx = dy * this.cosCache / this.sinCache;
            }

            int lineX = this.tipX + dx;
            int prevDx = 0;
            if(this.prevSin != 0) {
               prevDx = dy * this.prevCos / this.prevSin;
            }

            int prevLineX = this.prevTipX + prevDx;
            if(this.angle < 90 && this.angle > 0) {
               if(prevLineX <= px2 && lineX >= px1) {
                  this.hitPoint[0] = py1;
                  int hitY = (dy << 10) / this.sinCache;
                  this.hitPoint[1] = hitY;
                  return true;
               }
            } else if((this.angle > 90 || this.angle < 0) && prevLineX >= px2 && lineX <= px1) {
               this.hitPoint[0] = py1;
               int hitY = (dy << 10) / this.sinCache;
               this.hitPoint[1] = hitY;
               return true;
            }
         }

         return false;
      }
   }

   public final int projectX(int y) {
      // The horizontal component of a distance y along the line, in the same scale that pointAt
      // uses.
      int x = y * this.cosCache >> 10;
      int dx = 0;
      return x;
   }

   public final int[] pointAt(int dist) {
      // The result goes into the shared hitPoint array rather than a new one.
      int x = dist * this.cosCache >> 10;
      int y = dist * this.sinCache >> 10;
      this.hitPoint[0] = this.tipX + x;
      this.hitPoint[1] = this.tipY + y;
      return this.hitPoint;
   }

   public final int yAt(int x) {
      int dx = x - this.tipX;
      // Slope is sin/cos: with sin 512 and cos 1024, a point 10 right of the tip gives y 5 below
      // tipY.
      int dy = dx * this.sinCache / this.cosCache;
      int y = this.tipY + dy;
      return y;
   }

   public final int parameterAt(int x) {
      int dx = x - this.tipX;
      // The inverse of pointAt along x: with cos 512, dx 10 gives 20, and pointAt(20) moves 20 *
      // 512 >> 10 = 10 in x.
      int t = (dx << 10) / this.cosCache;
      return t;
   }
}
