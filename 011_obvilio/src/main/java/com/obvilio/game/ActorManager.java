package com.obvilio.game;

import static com.obvilio.util.ResourceUtil.readInt;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.TileMap;
import com.obvilio.platform.Config;
import com.obvilio.platform.Pendulum;
import com.obvilio.util.GraphicsUtil;
import com.obvilio.util.ResourceUtil;

public final class ActorManager {
   /**
    * Pools of prebuilt actors indexed by type; an actor is in use while its attached flag is set.
    * Pools are built once by loadSector and reused.
    */
   private static Actor[][] objectTemplates = new Actor[80][];
   private static boolean[] spawnBlocked;
   private static boolean[] eventDone;
   /**
    * Slots below objectSlots belong to placed objects from spawnData, one slot per record; the 30
    * slots above them take objects spawned at run time.
    */
   public static Actor[] activeObjects;
   private static Actor[] drawList;
   /**
    * Ids of objects entering view on a sector change; holds at most 40 per change.
    */
   private static byte[] pendingIds = new byte[40];
   /**
    * One row per type to load: the type index and its pool size.
    */
   private static int[][] triggerTable = new int[80][2];
   /**
    * Event records: a 22-byte header (type at byte 0, x and y at 2 and 4, trigger box at 14 to 21)
    * followed by event-specific bytes from 22 on.
    */
   private static byte[][] eventData;
   private static byte[][] spawnData;
   private int sectorCount;
   private int sectorWidth;
   private int sectorHeight;
   private int currentSector;
   private static byte[][] sectorObjects;
   /**
    * Per-sector object ids; updateSectors walks these lists as if sorted ascending.
    */
   private static byte[][] sectorLinks;
   private static int queuedCount;
   public static int objectSlots;
   private static int drawCount;
   private static int triggerCount = 0;
   public static int sceneState;
   private static byte[] initialObjects;
   public GameController host;
   private TileMap tileMap;
   private Actor focus;
   public static int loadCounter;
   static int counter = 0;
   static com.obvilio.engine.Sprite hudFont;
   static com.obvilio.engine.Sprite iconFont;
   private Pendulum[] particles;
   int shakeTimer;
   private static byte[] zeroDigits;
   static int savedSector;
   static int savedX;
   static int savedY;
   boolean cutsceneActive;
   boolean cutsceneWait;
   int cutsceneMode;
   int cutsceneStep;
   int cutsceneTicks;
   int tickCounter;
   int pendingX;
   int pendingY;
   int pendingW;
   int pendingH;
   boolean pendingDraw;
   private static final byte[][] glyphMap;
   private static StringBuffer digitBuffer;
   private Vector effects;
   Actor chaseTarget;
   Actor secondTarget;
   private static int recordCount;
   private static int[][] recordBuffer;
   private BaseActor[] hudElements;

   public final void setFocus(Actor var1) {
      this.focus = var1;
   }

   public final Actor getFocus() {
      return this.focus;
   }

   public final int getViewWidth() {
      return this.tileMap.getPixelW();
   }

   public final int getViewHeight() {
      return this.tileMap.getPixelH();
   }

   public final TileMap getRenderer() {
      return this.tileMap;
   }

   public final Actor getObjectAt(int var1) {
      return activeObjects[var1];
   }

   /**
    * Runs every event listed for the current sector whose trigger box the focus overlaps.
    */
   private final void spawnSectorObjects() {
	  if (sectorObjects[currentSector] == null) {
		  return;
	  }
      for(int i = 0; i < sectorObjects[currentSector].length; ++i) {
    	  if (sectorObjects[currentSector] == null) {
    		  System.out.println("_curSector is null : " + currentSector);
    		  continue;
    	  }
         this.checkTrigger(sectorObjects[currentSector][i]);
      }

   }

   private void createParticles(int var1) {
      this.particles = new Pendulum[var1];

      for(int var2 = 0; var2 < var1; ++var2) {
         this.particles[var2] = new Pendulum();
      }

   }

   public final Pendulum[] getParticles() {
      return this.particles;
   }

   private final void updateParticles() {
      int var1 = this.particles.length;

      for(int var2 = 0; var2 < var1; ++var2) {
         if (this.particles[var2].active) {
            this.particles[var2].update();
         }
      }

   }

   /**
    * Reuses the first idle particle of the fixed pool; returns null when all are active.
    */
   public final Pendulum obtainParticle(Config var1) {
      int var2 = this.particles.length;

      for(int var3 = 0; var3 < var2; ++var3) {
         if (!this.particles[var3].active) {
            this.particles[var3].configure(var1);
            return this.particles[var3];
         }
      }

      return null;
   }

   /**
    * The cutscene forces the view before updateView, and sectors are rebuilt from the final view
    * position of this tick.
    */
   private final void updateCamera() {
      Actor var1 = this.getFocus();
      GameCanvas var2 = this.host.getEngine();
      if (var1 != null) {
         GameCanvas.setScrollSpeed(Math.abs(var1.speedX), Math.abs(var1.speedY));
      }

      this.updateCutscene();
      var2.updateView(var1, this.getViewWidth(), this.getViewHeight());
      this.updateSectors();
   }

   /**
    * Only state 0 simulates. Objects move before the camera so the view follows this tick's
    * positions.
    */
   public final void update() {
      switch(sceneState) {
      case 0:
         this.updateParticles();
         this.removeDoneEffects();
         this.spawnSectorObjects();
         this.updateObjects();
         this.updateCamera();
      default:
      }
   }

   public final void render(Graphics var1) {
      this.renderBackground(var1);
      // States 0 to 4 draw the world; state 4 also draws the icon overlay.
      switch(sceneState) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         this.flushRecords(var1);
         this.renderObjects(var1);
         this.renderFocus(var1);
         this.renderEffects(var1);
         if (this.tileMap != null) {
            this.tileMap.finishFrame();
         }

         if (sceneState == 4) {
            this.renderOverlay(var1);
         }
      default:
      }
   }

   public final void renderShake(Graphics var1) {
	   if (shakeTimer > 0) {
		   --shakeTimer;
	   }
	   
	   // blinks: visible for 5 of every 10 ticks
	   if (shakeTimer > 0 && shakeTimer % 10 >= 5) {
		   drawHudRight(var1);
	   }
   }
   
   public final void shake() {
	   shakeTimer = 60;
   }
   
   public final void stopShake() {
	   shakeTimer = 0;
   }
   
   private final void renderOverlay(Graphics var1) {
      int var2 = 0;
      if (iconFont != null) {
         iconFont.paintAt(var1, 0, 0, 0);
      }

   }

   private final void renderBackground(Graphics var1) {
      this.tileMap.paint(var1);
   }

   /**
    * View position is fixed point with 10 fractional bits, so >> 10 gives pixels.
    */
   private final void renderObjects(Graphics var1) {
      sortObjects(drawList, drawCount);
      GameCanvas var2 = this.host.getEngine();
      int var3 = var2.viewX >> 10;
      int var4 = var2.viewY >> 10;
      int var5 = 0;

      for(int var6 = drawCount; var5 < var6; ++var5) {
         drawList[var5].draw(var1, var3, var4);
      }

   }

   private final void renderFocus(Graphics var1) {
      this.focus.drawExtras(var1);
   }

   /**
    * Negative values are drawn as the three zeros of zeroDigits. A zero var4 draws left to right
    * from var1. Example: 42 right-aligned at x 100 with glyph width 8 puts the 2 at 92 and the 4
    * at 84.
    */
   public static final void drawNumber(Graphics var0, int var1, int var2, int var3, int var4) {
      byte[] var5 = toDigits(var3);
      if (var3 < 0) {
         var5 = zeroDigits;
      }

      int var6 = hudFont.getSrcX(10);
      int var7 = var5.length;
      if (var4 == 0) {
         for(int var11 = 0; var11 < var7; ++var11) {
            hudFont.paintAt(var0, var1 + var6 * var11, var2, 10 + var5[var11]);
         }
      } else {
         // right-aligned: digits are drawn to the left of var1
         for(int var8 = var7 - 1; var8 >= 0; --var8) {
            hudFont.paintAt(var0, var1 - var6 * (var7 - var8), var2, 10 + var5[var8]);
         }

      }
   }

   public static final void drawSprite(Graphics var0, int var1, int var2, int var3) {
      hudFont.paintAt(var0, var1, var2, var3);
   }

   /**
    * Order matters: pools, HUD, particles and flags are cleared before the initial objects are
    * spawned, and activeObjects[0] must be among them because it becomes the focus.
    */
   public final void reset() {
      for(int var1 = 0; var1 < objectTemplates.length; ++var1) {
         for(int var2 = 0; objectTemplates[var1] != null && var2 < objectTemplates[var1].length; ++var2) {
            objectTemplates[var1][var2].attached = false;
         }
      }

      for(int var3 = 0; var3 < this.hudElements.length; ++var3) {
         this.hudElements[var3] = null;
      }

      for(int var4 = 0; var4 < this.particles.length; ++var4) {
         this.particles[var4].active = false;
      }

      for(int var5 = 0; var5 < spawnBlocked.length; ++var5) {
         spawnBlocked[var5] = false;
      }

      for(int var6 = 0; var6 < eventDone.length; ++var6) {
         eventDone[var6] = false;
      }

      for(int var7 = 0; var7 < activeObjects.length; ++var7) {
         activeObjects[var7] = null;
      }

      for(int var8 = 0; var8 < drawList.length; ++var8) {
         drawList[var8] = null;
      }

      for(int var9 = 0; var9 < initialObjects.length; ++var9) {
         this.findObject(-1, initialObjects[var9]);
      }

      this.setFocus(activeObjects[0]);
      GameCanvas var13 = this.host.getEngine();
      var13.initView(activeObjects[0], this.getViewWidth(), this.getViewHeight());
      int var10 = var13.viewX >> 10;
      int var11 = var13.viewY >> 10;
      this.tileMap.setScroll(var10, var11);
      // Sector index is row * sectors per row + column. Example: map width 480, sector 120 by 160,
      // view at 300,250: 4 per row, row 1, column 2, sector 6.
      int var12 = var11 / this.sectorHeight * (this.tileMap.getPixelW() / this.sectorWidth) + var10 / this.sectorWidth;
      int var14 = 0;

      for(int var15 = var12; sectorLinks[var15] != null && var14 < sectorLinks[var15].length; ++var14) {
         this.findObject(-1, sectorLinks[var15][var14]);
      }

      // Rebuilt only after the starting sector's objects are placed; currentSector is set last so
      // the next updateSectors sees no change.
      this.tileMap.resetCache();
      this.currentSector = var12;
   }

   // Both sector lists are sorted: objects only in the old sector are released,
   // objects only in the new sector are spawned.
   public final void updateSectors() {
      GameCanvas var4 = this.host.getEngine();
      int var6 = var4.viewX >> 10;
      int var5 = var4.viewY >> 10;
      this.tileMap.setScroll(var6, var5);
      int var1 = var5 / this.sectorHeight * (this.tileMap.getPixelW() / this.sectorWidth) + var6 / this.sectorWidth;
      if (var1 == this.currentSector) {
         return;
      }

      int var2 = 0;
      int var8 = 0;
      int var7 = 0;

      // The merge runs only while both lists exist; if either is null the tail loops handle the
      // other one.
      while(sectorLinks[this.currentSector] != null && sectorLinks[var1] != null && var2 < sectorLinks[this.currentSector].length && var8 < sectorLinks[var1].length) {
         byte var9 = sectorLinks[this.currentSector][var2];
         byte var10 = sectorLinks[var1][var8];
         if (var9 < var10) {
            if (activeObjects[var9] != null && !activeObjects[var9].onScreen) {
               activeObjects[var9].unregister();
            }

            ++var2;
         } else if (var9 > var10) {
            // New ids go to pendingIds and are spawned after the walk, so the merge never reads
            // half-updated slots.
            pendingIds[var7++] = sectorLinks[var1][var8++];
         } else {
            ++var2;
            ++var8;
         }
      }

      while(sectorLinks[this.currentSector] != null && var2 < sectorLinks[this.currentSector].length) {
         if (activeObjects[sectorLinks[this.currentSector][var2]] != null && !activeObjects[sectorLinks[this.currentSector][var2]].onScreen) {
            activeObjects[sectorLinks[this.currentSector][var2]].unregister();
         }

         ++var2;
      }

      while(sectorLinks[var1] != null && var8 < sectorLinks[var1].length) {
         // A zero id in the new sector's tail is never queued.
         if (sectorLinks[var1][var8] != 0) {
            pendingIds[var7++] = sectorLinks[var1][var8];
         }

         ++var8;
      }

      for(int var3 = 0; var3 < var7; ++var3) {
         this.findObject(-1, pendingIds[var3]);
      }

      this.currentSector = var1;
   }

   /**
    * Events that do not set eventDone fire again on every update while the focus stays in the box.
    */
   private final void checkTrigger(byte var1) {
      int var2 = 0;
      int var3 = 0;
      int var4 = readInt(eventData[var1], 14, 2);
      int var5 = readInt(eventData[var1], 16, 2);
      int var6 = readInt(eventData[var1], 18, 2);
      int var7 = readInt(eventData[var1], 20, 2);
      Actor var8 = this.getFocus();
      if (var8.overlaps(var4, var5, var6, var7) && !eventDone[var1]) {
         this.runEvent(var1);
      }

   }

   /**
    * var1 is a type, or negative to take the type from byte 0 of spawn record var2. A negative
    * var2 places the actor in the first free run-time slot. Returns null when every pool actor of
    * the type is attached, no run-time slot is free, or the placed object is blocked.
    */
   public final Actor findObject(int var1, int var2) {
      Actor var3 = null;
      // Type 0 has a single pool actor, and this path returns it even when no slot was free.
      if (var1 == 0 && var2 < 0) {
         Actor var10 = objectTemplates[0][0];
         int var7 = objectSlots;

         for(int var8 = activeObjects.length; var7 < var8; ++var7) {
            if (activeObjects[var7] == null) {
               activeObjects[var7] = var10.attachTo(this, var7);
               activeObjects[var7].reset();
               return var10;
            }
         }

         return var10;
      } else {
         if (var1 < 0) {
            var1 = spawnData[var2][0];
         }

         if (objectTemplates[var1] == null) {
            return null;
         } else {
            int var9 = 0;

            for(int var6 = objectTemplates[var1].length; var9 < var6; ++var9) {
               var3 = objectTemplates[var1][var9];
               if (!var3.attached) {
                  break;
               }
            }

            if (var9 < objectTemplates[var1].length) {
               // Scans from objectSlots, so run-time spawns never take a placed object's slot.
               if (var2 < 0) {
                  int var4 = objectSlots;

                  for(int var5 = activeObjects.length; var4 < var5; ++var4) {
                     if (activeObjects[var4] == null) {
                        activeObjects[var4] = var3.attachTo(this, var4);
                        activeObjects[var4].reset();
                        return var3;
                     }
                  }
               } else if (!spawnBlocked[var2]) {
                  activeObjects[var2] = var3.attachTo(this, var2);
                  activeObjects[var2].loadFromBytes(spawnData[var2]);
                  return var3;
               }
            }

            return null;
         }
      }
   }

   /**
    * Frees the slot without blocking, so the placed object can spawn again when its sector
    * returns.
    */
   public final void releaseObject(int var1) {
      if (activeObjects[var1] != null) {
         activeObjects[var1].attached = false;
         activeObjects[var1] = null;
      }

   }

   /**
    * Blocks respawn of a placed object removed while not inactive.
    */
   public final void removeObject(int var1) {
      if (activeObjects[var1] != null) {
         activeObjects[var1].attached = false;
         if (!activeObjects[var1].isInactive()) {
            spawnBlocked[var1] = true;
         }

         activeObjects[var1] = null;
      }

   }

   /**
    * Only warp marks itself done here; the other handlers decide for themselves.
    */
   public final void runEvent(int var1) {
      int var2 = readInt(eventData[var1], 0, 1);
      switch(var2) {
      case 0:
         this.runEventWarp(var1);
         eventDone[var1] = true;
         break;
      case 1:
         this.runEventSpawn(var1);
         break;
      case 2:
         this.runEventBounds(var1);
         break;
      case 3:
         this.runEventQuest(var1);
         break;
      case 4:
         this.runEventRest(var1);
         break;
      case 5:
         this.runEventUse(var1);
         break;
      case 6:
         this.runEventSwitch(var1);
         break;
      case 7:
         this.runEventMove(var1);
         break;
      case 8:
         this.runEventTimer(var1);
         break;
      case 9:
         this.runEventMusic(var1);
         break;
      case 10:
         this.runEventSave(var1);
         break;
      case 11:
         this.runEventCutscene(var1);
         break;
      case 12:
         this.runEventAction(var1);
         break;
      case 13:
         this.runEventVibrate(var1);
         break;
      case 14:
         this.runEventTrigger(var1);
         break;
      case 15:
         this.runEventSound(var1);
         break;
      case 16:
         this.runEventFlags(var1);
         break;
      case 17:
         this.runEventStash(var1);
         break;
      case 18:
         this.runEventPause(var1);
      }

   }

   private final void runEventPause(int var1) {
	      GameLevel var2 = (GameLevel)this.getFocus();
	      var2.beginGoal();
	      eventDone[var1] = true;
   }
   
   /**
    * With no saved position yet, a type 62 object is spawned and dropped first. The level and the
    * focus position are then stored.
    */
   private void runEventStash(int var1) {
      if (savedX <= 0 || savedY <= 0) {
         Actor var2;
         if ((var2 = this.findObject(62, -1)) != null) {
            DropSprite var3 = (DropSprite)var2;
            var3.dropFromPlayer();
         }
      }

      savedSector = this.host.currentLevel;
      GameLevel var4 = (GameLevel)this.getFocus();
      savedX = var4.posX;
      savedY = var4.posY;
      eventDone[var1] = true;
   }

   /**
    * Restores only when var1 is the level that was saved; any other level clears the saved
    * position to -1.
    */
   public final void restorePosition(int var1) {
      if (savedSector == var1) {
         if (savedX >= 0 && savedY >= 0) {
            GameLevel var4 = (GameLevel)this.getFocus();
            var4.posX = savedX;
            var4.posY = savedY;
            // prevPosY is kept equal to posY so the jump carries no vertical motion.
            var4.prevPosY = savedY;
            GameCanvas var5 = this.host.getEngine();
            var5.initView(this.getFocus(), this.getViewWidth(), this.getViewHeight());
         }
      } else {
         savedX = -1;
         savedY = -1;
      }

   }

   /**
    * Waits until the focus has pending action 13; then marks up to eight levels from bytes 22 to
    * 29, skipping zeros.
    */
   private void runEventFlags(int var1) {
      Object var2 = null;
      if (GameLevel.phase == 13) {
         for(int var3 = 0; var3 < 8; ++var3) {
            int var4;
            if ((var4 = readInt(eventData[var1], 22 + var3, 1)) > 0) {
               this.host.markLevelDone(var4);
            }
         }

         eventDone[var1] = true;
      }

   }

   /**
    * The level id comes from byte 22 when present, else the current level.
    */
   private void runEventSound(int var1) {
      int var3 = this.host.currentLevel;
      if (eventData[var1].length > 22) {
         var3 = readInt(eventData[var1], 22, 1);
      }

      this.host.clearLevelFlag(var3);
      eventDone[var1] = true;
   }

   /**
    * Object var at byte 22 must be a Dropper. The event is never marked done.
    */
   private void runEventTrigger(int var1) {
      Actor var3;
      if ((var3 = this.getObjectAt(readInt(eventData[var1], 22, 1))) != null) {
         Dropper var2 = (Dropper)var3;
         var2.startRetreat();
      }

   }

   private void runEventVibrate(int var1) {
      int var3 = readInt(eventData[var1], 22, 1);
      this.host.showDialog(var3);
      eventDone[var1] = true;
   }

   private void runEventAction(int var1) {
      int var2 = readInt(eventData[var1], 22, 1);
      GameLevel var4 = (GameLevel)this.getFocus();
      switch(var2) {
      case 0:
         GameCanvas var5 = this.host.getEngine();
         var5.keyPressed(56);
         eventDone[var1] = true;
         break;
      case 1:
         if (var4.stateBits == 5 && var4.speedX != 0) {
            var4.speedX -= var4.accelX;
            var4.accelX = 0;
         }
      }

   }

   /**
    * Byte 22: 0 or 1 start a cutscene, any other value ends one and releases the forced view. Byte
    * 24 is the per-tick step in pixels, stored shifted to fixed point.
    */
   private void runEventCutscene(int var1) {
      cutsceneActive = true;
      cutsceneTicks = 0;
      int var6;
      if ((var6 = readInt(eventData[var1], 22, 1)) == 0) {
         cutsceneWait = true;
      } else if (var6 == 1) {
         cutsceneWait = false;
      } else {
         cutsceneActive = false;
         GameCanvas var4 = this.host.getEngine();
         var4.clearForced();
         eventDone[var1] = true;
         return;
      }

      cutsceneMode = readInt(eventData[var1], 23, 1);
      cutsceneStep = readInt(eventData[var1], 24, 1) << 10;
      eventDone[var1] = true;
   }

   /**
    * Mode 0 scrolls right, 1 up, 2 down, 3 left, each by cutsceneStep per tick.
    */
   private void updateCutscene() {
      if (cutsceneActive) {
         GameCanvas var1 = this.host.getEngine();
         GameLevel var3 = (GameLevel)this.getFocus();
         switch(cutsceneMode) {
         case 0:
            int var6 = var1.viewX + cutsceneStep;
            int var7;
            // keep the view at most 160 px (fixed point) behind the player
            if ((var7 = var3.posX - 163840) > var6) {
               var1.setForcedX(var7);
            } else {
               var1.setForcedX(var6);
            }
            break;
         case 1:
            var1.setForcedY(var1.viewY - cutsceneStep);
            break;
         case 2:
            var1.setForcedY(var1.viewY + cutsceneStep);
            break;
         case 3:
            var1.setForcedX(var1.viewX - cutsceneStep);
         }
      }

      ++cutsceneTicks;
   }

   private void runEventSave(int var1) {
      GameLevel var2 = (GameLevel)this.getFocus();
      var2.saveState();
   }

   private void runEventMusic(int var1) {
      switch(readInt(eventData[var1], 22, 1)) {
      case 0:
         Object var2 = null;
         this.host.startLevel(20);
         break;
      case 1:
         this.host.state = 9;
      }

   }

   /**
    * Fires once every 10 * byte 23 calls; byte 23 must be non-zero or the modulo throws. Example:
    * byte 23 of 3 fires on the first of every 30 calls. tickCounter is shared by all timer events.
    */
   private void runEventTimer(int var1) {
      int var2 = readInt(eventData[var1], 22, 1);
      int var3 = readInt(eventData[var1], 23, 1);
      tickCounter++;
      tickCounter %= 10 * var3;
      if (tickCounter != 1) {
         return;
      }

      int var7 = readInt(eventData[var1], 24, 1);
      int var4;
      if ((var4 = readInt(eventData[var1], 25, 1)) < 0) {
         var4 += 256;
      }

      // Signed bytes become unsigned 16 bits: high 1, low -56 gives 256 + 200 = 456.
      int var16 = var7 * 256 + var4;
      var7 = readInt(eventData[var1], 26, 1);
      int var5;
      if ((var5 = readInt(eventData[var1], 27, 1)) < 0) {
         var5 += 256;
      }

      int var8 = var7 * 256 + var5;
      int var9 = readInt(eventData[var1], 28, 1);
      Actor var15;
      if ((var15 = this.findObject(var2, -1)) == null) {
         return;
      }

      var15.posX = var16 * this.tileMap.subCols << 10;
      var15.posY = var8 * this.tileMap.subRows << 10;
      var15.prevPosY = var15.posY;
      // Facing: 0 right, 1 left, anything else random.
      if (var9 == 0) {
         var15.facingRight = true;
      } else if (var9 == 1) {
         var15.facingRight = false;
      } else {
         int var10;
         if ((var10 = ResourceUtil.nextRandom(2)) == 0) {
            var15.facingRight = true;
         } else {
            var15.facingRight = false;
         }
      }

      var15.setAnimation(0);
   }

   private void runEventMove(int var1) {
      eventDone[var1] = true;
      int var10 = readInt(eventData[var1], 22, 1);
      int var2 = readInt(eventData[var1], 23, 1);
      int var3 = readInt(eventData[var1], 24, 1);
      int var4 = readInt(eventData[var1], 25, 1);
      GameLevel var8;
      (var8 = (GameLevel)this.getFocus()).collectBonuses(var10, var2, var3, var4);
   }

   /**
    * Swaps the tile type under the focus between bytes 22 and 23. Not marked done, so it toggles
    * again on each update in the box.
    */
   private void runEventSwitch(int var1) {
      int var2 = readInt(eventData[var1], 22, 1);
      int var8 = readInt(eventData[var1], 23, 1);
      Actor var16 = this.getFocus();
      int var4 = var16.posX;
      int var5 = var4 >> 10;
      var4 = var16.posY;
      int var6 = var4 >> 10;
      int var7 = this.tileMap.getTileAt(var5, var6);
      var4 = 0;
      if (var7 == var8) {
         this.tileMap.replaceTile(var8, var2);
      } else if (var7 == var2) {
         this.tileMap.replaceTile(var2, var8);
      }

      if (eventData[var1].length > 24) {
         var4 = readInt(eventData[var1], 24, 1);
      }

      this.tileMap.setZone(var4);
   }

   /**
    * Acts only in engine state 8 when the focus is not blocked and its stateBits is not 4; x snaps
    * to the event's x.
    */
   private void runEventUse(int var1) {
      GameCanvas var2 = this.host.getEngine();
      int var3 = readInt(eventData[var1], 2, 2);
      GameLevel var4;
      if (var2.getCurrentKey() == 8 && !(var4 = (GameLevel)this.getFocus()).blocked && var4.stateBits != 4) {
         var4.posX = var3 << 10;
         var4.beginRespawn();
         byte var5 = 0;
         if (eventData[var1].length > 22) {
            var5 = eventData[var1][22];
         }

         var4.setStance(var5);
         var2.resetKeyBuffer();
      }

   }

   /**
    * For a focus of type 3 the event is just marked done. Otherwise it is rearmed each time, and
    * the tens digit of byte 22 picks the required engine state and axis; the focus must be within
    * 5 pixels of the event's x, or of its y plus one tile row.
    */
   private void runEventSpawn(int var1) {
      GameLevel var2 = (GameLevel)this.getFocus();
      if (var2.type == 3) {
         eventDone[var1] = true;
      } else {
         eventDone[var1] = false;
         int var3 = readInt(eventData[var1], 22, 1);
         int var4 = readInt(eventData[var1], 23, 1);
         int var5 = readInt(eventData[var1], 24, 1);
         int var6 = readInt(eventData[var1], 25, 1);
         int var7 = readInt(eventData[var1], 26, 1);
         int var8 = readInt(eventData[var1], 27, 1);
         int var9 = readInt(eventData[var1], 2, 2);
         int var10 = readInt(eventData[var1], 4, 2);
         int var11 = 0;
         if (eventData[var1].length > 28) {
            var11 = readInt(eventData[var1], 28, 1);
         }

         if (var5 < 0) {
            var5 += 256;
         }

         var5 += var4 * 256;
         if (var7 < 0) {
            var7 += 256;
         }

         var7 += var6 * 256;
         int var12 = var3 / 10;
         int var13 = var2.posX >> 10;
         int var14 = var2.posY >> 10;
         GameCanvas var15 = this.host.getEngine();
         int var16 = var15.getCurrentKey();
         switch(var12) {
         case 0:
            if (var16 == 8 && Math.abs(var13 - var9) < 5) {
               var2.posX = var9 << 10;
               var2.enterLevel(var3, var5, var7, var8, var11);
               var15.clearCurrentKey();
               var15.resetKeyBuffer();
            }
            break;
         case 1:
            if (var16 == 4 && Math.abs(var13 - var9) < 5) {
               var2.posX = var9 << 10;
               var2.enterLevel(var3, var5, var7, var8, var11);
               var15.clearCurrentKey();
               var15.resetKeyBuffer();
            }
            break;
         case 2:
            if (var16 == 2 && Math.abs(var14 - (var10 + this.tileMap.subRows)) < 5) {
               var2.enterLevel(var3, var5, var7, var8, var11);
               var15.clearCurrentKey();
               var15.resetKeyBuffer();
            }
            break;
         case 3:
            if (var16 == 1 && Math.abs(var14 - (var10 + this.tileMap.subRows)) < 5) {
               var2.enterLevel(var3, var5, var7, var8, var11);
               var15.clearCurrentKey();
               var15.resetKeyBuffer();
            }
            break;
         default:
            if (var16 == 4 && Math.abs(var13 - var9) < 5) {
               var2.posX = var9 << 10;
               var2.enterLevel(var3, var5, var7, var8, var11);
               var15.clearCurrentKey();
               var15.resetKeyBuffer();
            }
         }

      }
   }

   /**
    * Bytes 22 to 25 hold two 16-bit values; bytes 20 and 21, the trigger box bottom, are used as a
    * y for the type 62 object.
    */
   private void runEventWarp(int var1) {
      GameLevel var2 = (GameLevel)this.getFocus();
      int var3 = readInt(eventData[var1], 2, 2);
      int var4 = readInt(eventData[var1], 4, 2);
      int var5 = readInt(eventData[var1], 22, 1);
      int var6 = readInt(eventData[var1], 23, 1);
      int var7 = readInt(eventData[var1], 24, 1);
      int var8 = readInt(eventData[var1], 25, 1);
      int var13 = readInt(eventData[var1], 20, 2);
      if (var6 < 0) {
         var6 += 256;
      }

      var6 += var5 * 256;
      if (var8 < 0) {
         var8 += 256;
      }

      var8 += var7 * 256;
      var2.placeAt(var3, var4, var6, var8);
      Actor var14;
      if ((var14 = this.findObjectByType(62)) != null) {
         var2.linkedSprite = var14;
         DropSprite var12 = (DropSprite)var14;
         int var9 = var2.posY >> 10;
         int var10 = var13;
         int var11 = var10 - this.tileMap.subRows;
         var12.targetY = var11;
         var12.scoreByDistance(var9 - var10);
      }

      var2.collectBonuses(readInt(eventData[var1], 26, 1), readInt(eventData[var1], 27, 1), readInt(eventData[var1], 28, 1), readInt(eventData[var1], 29, 1));
      var2.refreshCache();
   }

   /**
    * Selection sort, at most drawCount swaps: lower drawLayer draws first, then smaller posY, so lower
    * objects paint over higher ones.
    */
   private final void sortObjects(Actor[] var1, int var2) {
      if (var1 != null) {
         for(int var3 = 0; var3 < var2 - 1; ++var3) {
            int var4 = var3;

            for(int var5 = var3 + 1; var5 < var2; ++var5) {
               if (this.isCloser(var1[var5], var1[var4])) {
                  var4 = var5;
               }
            }

            if (var3 != var4) {
               Actor var6 = var1[var3];
               var1[var3] = var1[var4];
               var1[var4] = var6;
            }
         }

      }
   }

   private boolean isCloser(Actor var1, Actor var2) {
      if (var1 != null && var2 != null) {
         if (var1.drawLayer < var2.drawLayer) {
            return true;
         } else if (var1.drawLayer > var2.drawLayer) {
            return false;
         } else if (var1.posY < var2.posY) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Templates of types with flag 1 in ActorSprite survive, so the next load reuses those pools
    * instead of rebuilding them.
    */
   public final void unload() {
      this.tileMap.release();
      this.tileMap = null;

      int var1;
      for(var1 = 0; var1 < activeObjects.length; ++var1) {
         activeObjects[var1] = null;
      }

      activeObjects = null;

      for(var1 = 0; var1 < drawList.length; ++var1) {
         drawList[var1] = null;
      }

      drawList = null;

      for(var1 = 0; var1 < objectTemplates.length; ++var1) {
         if (!com.obvilio.engine.ActorSprite.hasFlag(var1, 1) && objectTemplates[var1] != null) {
            for(int var2 = 0; var2 < objectTemplates[var1].length; ++var2) {
               objectTemplates[var1][var2] = null;
            }

            objectTemplates[var1] = null;
         }
      }

      for(var1 = 0; var1 < sectorObjects.length; ++var1) {
         sectorObjects[var1] = null;
      }

      sectorObjects = null;

      for(var1 = 0; var1 < sectorLinks.length; ++var1) {
         sectorLinks[var1] = null;
      }

      sectorLinks = null;

      for(var1 = 0; var1 < spawnData.length; ++var1) {
         spawnData[var1] = null;
      }

      spawnData = null;

      for(var1 = 0; var1 < eventData.length; ++var1) {
         eventData[var1] = null;
      }

      for(var1 = 0; var1 < this.hudElements.length; ++var1) {
         this.hudElements[var1] = null;
      }

      for(var1 = 0; var1 < this.particles.length; ++var1) {
         this.particles[var1] = null;
      }

      eventData = null;
      eventDone = null;
      spawnBlocked = null;
      initialObjects = null;
      this.secondTarget = null;
      this.chaseTarget = null;
      this.particles = null;
      this.effects.removeAllElements();
      this.focus = null;
      // eventData is nulled after its rows are cleared; the loops above still need it.
      System.gc();
   }

   /**
    * A type already built keeps its first pool size; later sizes are ignored.
    */
   private static void loadSector(int var0, int var1) {
      if (objectTemplates[var0] != null) {
         return;
      }

      objectTemplates[var0] = new Actor[var1];

      for(int var2 = 0; var2 < var1; ++var2) {
         objectTemplates[var0][var2] = Actor.createActor(var0, com.obvilio.engine.ActorSprite.getSprite(var0));
      }

   }

   public static final void loadResources() {
	  loadCounter++;
      com.obvilio.engine.ActorSprite.loadSprite(0, 1);
      loadSector(0, 1);
      if (hudFont == null) {
         hudFont = com.obvilio.engine.Sprite.loadSprite(24, 1);
      }

      if (iconFont == null) {
         iconFont = com.obvilio.engine.Sprite.loadSprite(33, 1);
      }

   }

   public final void updatePlayer() {
      GameLevel var1 = (GameLevel)this.getFocus();
      var1.restoreState();
   }

   public static final void drawHudLeft(Graphics var0) {
      if (hudFont != null) {
         hudFont.paintAt(var0, 0, 320 - hudFont.getSrcY(22), 22);
      }

   }

   public static final void drawHudRight(Graphics var0) {
      if (hudFont != null) {
         hudFont.paintAt(var0, 240 - hudFont.getSrcX(23), 320 - hudFont.getSrcY(23), 23);
      }

   }

   /**
    * Reads level var1 from /res/s.bin in a fixed order; any read error prints the trace and
    * returns null.
    */
   public static final ActorManager create(GameController var0, int var1) {
      try {
         int var2 = 0;
         ActorManager var17 = new ActorManager();
         int var3 = 0;
         var17.tileMap = new TileMap(240, 320);
         var17.host = var0;
         loadCounter++;
         byte var6 = 0;
         int var15 = 0;
         Object var21 = null;
         InputStream var4 = ResourceUtil.openEntryStream("/res/s.bin", var1);
         var17.sectorWidth = ResourceUtil.readShort(var4);
         var17.sectorHeight = ResourceUtil.readShort(var4);
         int var5;
         // Format 2 carries two extra bytes, the second passed to the tile map.
         if ((var5 = var4.read()) == 2) {
            ResourceUtil.readByte(var4);
            var6 = ResourceUtil.readByte(var4);
         }

         ResourceUtil.readByte(var4);
         byte var7 = ResourceUtil.readByte(var4);
         loadCounter++;
         var17.tileMap.load(var7, var6, var5);
         loadCounter++;
         // Must not exceed 80, the rows of triggerTable and objectTemplates.
         triggerCount = var4.read();

         int var18;
         for(var18 = 0; var18 < triggerCount; ++var18) {
            triggerTable[var18][0] = ResourceUtil.readByte(var4);
            int var8 = ResourceUtil.readByte(var4);
            // Pool size is the sum of two stored bytes.
            triggerTable[var18][1] = ResourceUtil.readByte(var4) + var8;
         }

         byte var22;
         // Count read as a signed byte, so more than 127 events cannot load.
         eventData = new byte[var22 = ResourceUtil.readByte(var4)][];
         eventDone = new boolean[var22];

         // each event record has a fixed 22-byte header
         for(var18 = 0; var18 < var22; ++var18) {
            int var16 = ResourceUtil.readByte(var4);
            var16 += 22;
            eventData[var18] = new byte[var16];
            var4.read(eventData[var18]);
         }

         objectSlots = var4.read();
         activeObjects = new Actor[objectSlots + 30];
         drawList = new Actor[objectSlots + 30];
         spawnData = new byte[objectSlots][];
         spawnBlocked = new boolean[objectSlots];

         // Each spawn record has 7 fixed bytes plus a variable part.
         for(var18 = 0; var18 < objectSlots; ++var18) {
            int var20 = ResourceUtil.readByte(var4);
            var20 += 7;
            spawnData[var18] = new byte[var20];
            var4.read(spawnData[var18]);
         }

         loadCounter++;
         var17.sectorCount = var17.tileMap.getPixelH() / var17.sectorHeight * (var17.tileMap.getPixelW() / var17.sectorWidth);
         sectorObjects = new byte[var17.sectorCount][];

         for(var18 = 0; var18 < var17.sectorCount; ++var18) {
            byte var11;
            // A zero or negative count leaves the sector's list null.
            if ((var11 = ResourceUtil.readByte(var4)) > 0) {
               sectorObjects[var18] = new byte[var11];
               var4.read(sectorObjects[var18]);
            }
         }

         queuedCount = ResourceUtil.readByte(var4);
         initialObjects = new byte[queuedCount];
         var4.read(initialObjects);
         sectorLinks = new byte[var17.sectorCount][];

         for(var18 = 0; var18 < var17.sectorCount; ++var18) {
            int var19;
            if ((var19 = var4.read()) > 0) {
               sectorLinks[var18] = new byte[var19];
               var4.read(sectorLinks[var18]);
            }
         }

         loadCounter++;
         var4.close();

         // Runs all 80 steps so loadCounter advances the same amount whatever triggerCount is.
         for(var18 = 0; var18 < 80; ++var18) {
            if (var18 < triggerCount) {
               com.obvilio.engine.ActorSprite.loadSprite(triggerTable[var18][0], 2);
               loadSector(triggerTable[var18][0], triggerTable[var18][1]);
            }

            loadCounter++;
         }

         var17.effects = new Vector();
         var17.createParticles(15);
         var17.cutsceneActive = false;
         return var17;
      } catch (Exception var14) {
         var14.printStackTrace();
         return null;
      }
   }

   public static final int getVersion() {
      return 85;
   }

   /**
    * The box has side var3 on both axes.
    */
   public final Actor findObjectInArea(int var1, int var2, int var3, int var4) {
      int var5 = 0;

      for(int var6 = activeObjects.length; var5 < var6; ++var5) {
         Actor var7 = activeObjects[var5];
         if (var7 != null && var7.attached && var7.overlaps(var1, var2, var1 + var3, var2 + var3)) {
            return var7;
         }
      }

      return null;
   }

   public final Actor findObjectByType(int var1) {
      int var2 = 0;

      for(int var3 = activeObjects.length; var2 < var3; ++var2) {
         Actor var4;
         if ((var4 = activeObjects[var2]) != null && var4.attached && var4.type == var1) {
            return var4;
         }
      }

      return null;
   }

   /**
    * With var2 false, objects of the same type as var1 are skipped.
    */
   public final Actor findOtherObject(Actor var1, boolean var2) {
      int var3 = 0;

      for(int var4 = activeObjects.length; var3 < var4; ++var3) {
         Actor var5;
         if ((var5 = activeObjects[var3]) != null && var5.attached && var5 != var1 && (var2 || var1.type != var5.type) && var5.touchesActor(var1, 0)) {
            return var5;
         }
      }

      return null;
   }

   /**
    * Every slot is passed, null ones included.
    */
   public final void visitObjects(SlidingPlatform var1) {
      int var2 = 0;

      for(int var3 = activeObjects.length; var2 < var3; ++var2) {
         Actor var4 = activeObjects[var2];
    	  var1.adjustOther(var4);
      }

   }

   /**
    * A 26-byte record holds 8-bit unsigned x and y; longer records hold 16-bit x and y. Width and
    * height are always single signed bytes.
    */
   private final void runEventBounds(int var1) {
      pendingDraw = true;
      byte var2;
      if (eventData[var1].length == 26) {
         pendingX = eventData[var1][22];
         if (pendingX < 0) {
            pendingX += 256;
         }

         pendingY = eventData[var1][23];
         if (pendingY < 0) {
            pendingY += 256;
         }

         pendingW = eventData[var1][24];
         pendingH = eventData[var1][25];
      } else {
         var2 = eventData[var1][22];
         pendingX = eventData[var1][23];
         if (pendingX < 0) {
            pendingX += 256;
         }

         pendingX += var2 * 256;
         var2 = eventData[var1][24];
         pendingY = eventData[var1][25];
         if (pendingY < 0) {
            pendingY += 256;
         }

         pendingY += var2 * 256;
         pendingW = eventData[var1][26];
         pendingH = eventData[var1][27];
      }

   }

   public final void renderPending(Graphics var1) {
      if (pendingDraw) {
         this.tileMap.drawTiles(var1, pendingX, pendingY, pendingW, pendingH);
         this.pendingDraw = false;
      }

   }

   /**
    * Returns -1 for a digit with no entry.
    */
   private static int toGlyphIndex(int var0) {
      for(int var1 = 0; var1 < glyphMap.length; ++var1) {
         if (glyphMap[var1][1] == var0) {
            return glyphMap[var1][0];
         }
      }

      return -1;
   }

   /**
    * Values of 10000 or more draw glyph 0 instead of digits.
    */
   public static final void drawGlyphs(Graphics var0, int var1, int var2, int var3, int var4) {
      if (hudFont != null) {
         var0.setClip(0, 0, 240, 320);
         byte[] var5;
         if (var1 < 10000) {
            if ((var5 = toDigits(var1)) != null) {
               for(int var6 = 0; var6 < var5.length; ++var6) {
                  int var7 = toGlyphIndex(var5[var6]);
                  hudFont.paintAt(var0, var2 + var6 * var4, var3, var7);
               }
            }
         } else {
            hudFont.paintAt(var0, var2, var3, 0);
         }

         var0.setClip(0, 0, 240, 320);
      }

   }

   /**
    * Reuses one shared buffer, so calls must not overlap; the returned array is new each call.
    */
   public static final byte[] toDigits(int var0) {
      int var1;
      if ((var1 = digitBuffer.length()) > 0) {
         digitBuffer.delete(0, var1);
      }

      digitBuffer.append(var0);
      int var3;
      byte[] var2 = new byte[var3 = digitBuffer.length()];

      for(var1 = 0; var1 < var3; ++var1) {
         var2[var1] = (byte)(digitBuffer.charAt(var1) - 48);
      }

      return var2;
   }

   private void renderEffects(Graphics var1) {
      GameCanvas var5 = this.host.getEngine();
      int var2 = var5.viewX >> 10;
      int var3 = var5.viewY >> 10;
      int var6 = this.effects.size();

      for(int var4 = 0; var4 < var6; ++var4) {
         ScorePopup var7;
         (var7 = (ScorePopup)this.effects.elementAt(var4)).draw(var1, var2, var3);
      }

   }

   /**
    * Walks backwards so removing an element does not skip the next one.
    */
   private void removeDoneEffects() {
      int var1 = this.effects.size();

      for(int var2 = var1 - 1; var2 >= 0; --var2) {
         ScorePopup var3;
         if ((var3 = (ScorePopup)this.effects.elementAt(var2)).advance()) {
            this.effects.removeElementAt(var2);
         }
      }

   }

   public final void addEffect(int var1, int var2, int var3) {
      this.effects.addElement(ScorePopup.obtain(var1, var2, var3));
   }

   public final void setPlayers(GameLevel var1, GameLevel var2) {
      this.chaseTarget = var1;
      this.secondTarget = var2;
      this.host.state = 18;
      this.host.delayTicks = 6;
   }

   public final void notifyPlayer() {
      this.chaseTarget.unregister();
   }

   /**
    * Draws secondTarget in place of chaseTarget; returns true once var1 reaches zero or below.
    */
   public final boolean tickLoad(int var1) {
      drawCount = 0;
      int var3 = 0;

      for(int var5 = activeObjects.length; var3 < var5; ++var3) {
         if (activeObjects[var3] != null) {
            drawList[drawCount++] = activeObjects[var3];
         }
      }

      for(var3 = 0; var3 < drawCount; ++var3) {
         if (drawList[var3] == this.chaseTarget) {
            drawList[var3] = this.secondTarget;
         }
      }

      GameLevel var2;
      GameLevel var4 = var2 = (GameLevel)this.getFocus();
      --var4.remaining;
      if (var1 <= 0) {
         return true;
      } else {
         return false;
      }
   }

   public final void renderWorld(Graphics var1) {
      this.renderBackground(var1);
      this.renderObjects(var1);
      this.renderFocus(var1);
   }

   private void runEventQuest(int var1) {
      int var3 = readInt(eventData[var1], 22, 1);
      KeyWaitSprite var4;
      if ((var4 = (KeyWaitSprite)this.findObject(54, -1)) != null) {
         var4.placeAt(var3, readInt(eventData[var1], 2, 2), readInt(eventData[var1], 4, 2));
         eventDone[var1] = true;
      }

   }

   private void runEventRest(int var1) {
      GameLevel var2 = (GameLevel)this.getFocus();
      var2.enterWater();
   }

   /**
    * The count wraps after 100 records; only records made after the last wrap are flushed.
    */
   public final void recordDraw(int var1, int var2, int var3, int var4) {
      recordBuffer[recordCount][0] = var1;
      recordBuffer[recordCount][1] = var2;
      recordBuffer[recordCount][2] = var3;
      recordBuffer[recordCount][3] = var4;
      ++recordCount;
      if (recordCount >= 100) {
         recordCount -= 100;
      }

   }

   private final void flushRecords(Graphics var1) {
      GameCanvas var5 = this.host.getEngine();
      int var2 = 0;

      for(int var3 = recordCount; var2 < var3; ++var2) {
         int[] var6 = recordBuffer[var2];
         int var4 = var5.viewX;
         int var7 = var5.viewY;
         GraphicsUtil.drawEdgeLine(var1, var6[0], var6[1], var6[2], var6[3], var4, var7);
      }

      recordCount = 0;
   }

   /**
    * var1 must have room for all 15 HUD slots.
    */
   public final int collectHud(Actor[] var1) {
      int var2 = 0;

      for(int var3 = 0; var3 < 15; ++var3) {
         if (this.hudElements[var3] != null) {
            var1[var2++] = this.hudElements[var3];
         }
      }

      return var2;
   }

   /**
    * Returns false when all 15 slots are taken.
    */
   public final boolean addHud(BaseActor var1) {
      for(int var2 = 0; var2 < 15; ++var2) {
         if (this.hudElements[var2] == null) {
            this.hudElements[var2] = var1;
            return true;
         }
      }

      return false;
   }

   public final boolean removeHud(BaseActor var1) {
      for(int var2 = 0; var2 < 15; ++var2) {
         if (this.hudElements[var2] == var1) {
            this.hudElements[var2] = null;
            return true;
         }
      }

      return false;
   }

   private final void updateHud() {
      for(int var1 = 0; var1 < 15; ++var1) {
         if (this.hudElements[var1] != null) {
            this.hudElements[var1].act();
         }
      }

   }

   /**
    * The draw list is built before updating, so objects spawned during this update wait for the
    * next tick; detached ones are kept in the list but not updated.
    */
   private final void updateObjects() {
      drawCount = 0;
      int var1 = 0;

      int var2;
      for(var2 = activeObjects.length; var1 < var2; ++var1) {
         if (activeObjects[var1] != null) {
            drawList[drawCount++] = activeObjects[var1];
         }
      }

      this.updateHud();
      var1 = 0;

      for(var2 = drawCount; var1 < var2; ++var1) {
         if (drawList[var1].attached) {
            drawList[var1].update();
            drawList[var1].onTick();
         }
      }

   }

   /**
    * A negative resumeSlot or an empty slot leaves the focus in place. A type 75 target becomes
    * the map node the player stands on.
    */
   public final void moveFocusToTarget() {
      int var1;
      if ((var1 = this.host.resumeSlot) < 0) {
         return;
      }

      Actor var2;
      if ((var2 = this.getObjectAt(var1)) == null) {
         return;
      }

      Actor var3 = this.getFocus();
      var3.posX = var2.posX;
      var3.posY = var2.posY;
      var3.prevPosY = var3.posY;
      Object var4 = null;
      if (var2.type == 75) {
         GameLevel.linkTarget = (LinkedTrigger)var2;
      }

      GameCanvas var5 = this.host.getEngine();
      var5.initView(this.getFocus(), this.getViewWidth(), this.getViewHeight());
   }

   public final void endScene() {
      this.tileMap.clearZoneRange();
      this.tileMap.setZoneMode(0);
      this.cutsceneActive = false;
   }

   static {
      zeroDigits = new byte[]{(byte)0, (byte)0, (byte)0};
      savedSector = -1;
      glyphMap = new byte[][]{{24, 0}, {25, 1}, {26, 8}, {27, 4}, {28, 2}, {29, 10}};
      digitBuffer = new StringBuffer();
      recordBuffer = new int[100][4];
   }

   private ActorManager() {
      this.hudElements = new BaseActor[15];
   }
}
