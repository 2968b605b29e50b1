/*
 * Holds one shared set of pendulum setup values. Callers fill it through the setters, and
 * Pendulum.configure or attachTo then reads the package-private fields directly. The values must
 * therefore be set before either of those calls.
 */
package com.obvilio.platform;

public final class Config {
   int originX;
   int originY;
   int viewWidth;
   int viewHeight;
   int spacing;
   /**
    * setTiles keeps the caller's array by reference; Pendulum copies it into its own array when
    * configured.
    */
   int[] tiles;
   int scale;
   int phase;
   int speed;
   int minBound;
   int maxBound;
   private static Config instance;

   public final void setOrigin(int x, int y) {
      this.originX = x;
      this.originY = y;
   }

   public final void setViewWidth(int viewWidth) {
      this.viewWidth = viewWidth;
   }

   public final void setViewHeight(int viewHeight) {
      this.viewHeight = viewHeight;
   }

   public final void setSpacing(int spacing) {
      this.spacing = spacing;
   }

   public final void setTiles(int[] tiles) {
      this.tiles = tiles;
   }

   public final void setScale(int scale) {
      this.scale = scale;
   }

   public final void setPhase(int phase) {
      this.phase = phase;
   }

   public final void setBounds(int minBound, int maxBound) {
      this.minBound = minBound;
      this.maxBound = maxBound;
   }

   public final void setSpeed(int speed) {
      this.speed = speed;
   }

   /**
    * Created lazily on the first call; every later call returns the same object, so settings carry
    * over from one setup to the next.
    */
   public static final Config getInstance() {
      if(instance == null) {
         instance = new Config();
      }

      return instance;
   }

   private Config() {
   }
}
