/*
 * Loads one level's actors, events and sector tables from a packed resource and runs them each
 * frame. `create` reads the stream and fills the static tables; `reset` spawns the initial actors
 * and the start sector's actors; `update` then runs particles, popups, sector triggers, actors and
 * the camera, and `render` paints the tile map, queued lines, sorted actors, focus extras and
 * popups. Pooled actors move in and out of run-time slots as the view crosses sectors. Most tables
 * are static and shared by every instance, so `create` must run before `reset`, `update` or
 * `render`. `unload` clears them but keeps the pools of flagged types.
 */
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

/**
 * Instances come only from create, since the constructor is private; the constructor allocates
 * nothing but the HUD array.
 */
public final class ActorManager {
   /**
    * Pools of prebuilt actors indexed by type; an actor is in use while its attached flag is set.
    * Pools are built once by buildPool and reused.
    */
   private static Actor[][] objectTemplates = new Actor[80][];
   /**
    * One flag per spawn record, sized objectSlots; removeObject sets it, and findObject then
    * refuses to place that record again until reset clears it.
    */
   private static boolean[] spawnBlocked;
   /**
    * One flag per event; checkTrigger skips an event once its flag is set, and each handler
    * decides for itself whether to set it.
    */
   private static boolean[] eventDone;
   /**
    * Run-time slots. Index r below objectSlots holds the actor built from spawn record r; the 30
    * slots above objectSlots take actors spawned at run time.
    */
   public static Actor[] activeObjects;
   /**
    * Per-tick snapshot of the non-null slots, filled by updateObjects or tickFormChange and sorted
    * in renderObjects; drawCount entries are valid.
    */
   private static Actor[] drawList;
   /**
    * Spawn record ids gathered while updateSectors merges two sector lists; they are spawned only
    * after the merge ends.
    */
   private static byte[] pendingIds = new byte[40];
   /**
    * One row per pool to build: column 0 is the actor type and column 1 the pool size, the sum of
    * two counts read from the stream.
    */
   private static int[][] triggerTable = new int[80][2];
   /**
    * Event records: a 22-byte header (byte 0 kind, two-byte x and y at 2 and 4, trigger box at 14
    * to 21), then a payload of varying length from byte 22.
    */
   private static byte[][] eventData;
   /**
    * Spawn records of at least 7 bytes; byte 0 is the actor type used when findObject gets a
    * negative type.
    */
   private static byte[][] spawnData;
   /**
    * Sector grid fields; a sector index is row * columns + column, with columns = map pixel width
    * / sectorWidth.
    */
   private int sectorCount;
   private int sectorWidth;
   private int sectorHeight;
   private int currentSector;
   /**
    * Per sector, the event ids whose trigger boxes are tested every tick while that sector is
    * current; null when the sector has none.
    */
   private static byte[][] sectorObjects;
   /**
    * Per sector, the spawn record ids to keep live; the merge in updateSectors relies on each list
    * being in ascending order.
    */
   private static byte[][] sectorLinks;
   private static int queuedCount;
   /**
    * Number of spawn records read by create, and so the first run-time slot index.
    */
   public static int objectSlots;
   private static int drawCount;
   /**
    * Number of rows of triggerTable filled by the last create.
    */
   private static int triggerCount = 0;
   /**
    * update works only in state 0; render draws actors in states 0 to 4 and adds the overlay in
    * state 4.
    */
   public static int sceneState;
   /**
    * Spawn record ids placed on every reset, before the start sector's own list.
    */
   private static byte[] initialObjects;
   public GameController host;
   private TileMap tileMap;
   private Actor focus;
   /**
    * Bumped at each load step: create adds 85, five single steps plus one per pass of its 80-type
    * loop, and loadResources adds one more.
    */
   public static int loadCounter;
   static int counter = 0;
   /**
    * Digits use frames 10 to 19 (frame 10 + digit); frames 22 and 23 are the bottom HUD corners.
    */
   static com.obvilio.engine.Sprite hudFont;
   static com.obvilio.engine.Sprite iconFont;
   /**
    * Fixed pool of 15 created by create; a particle is free while its active flag is clear.
    */
   private Pendulum[] particles;
   /**
    * Counts down in renderShake; shake sets it to 60.
    */
   int shakeTimer;
   private static byte[] zeroDigits;
   /**
    * Checkpoint store: savedSector holds the level number from host.currentLevel and starts at -1;
    * savedX and savedY of -1 mean no position is saved.
    */
   static int savedSector;
   static int savedX;
   static int savedY;
   /**
    * Cutscene state; updateCutscene forces the view only while cutsceneActive is set, and
    * cutsceneStep is in 1/1024-pixel units.
    */
   boolean cutsceneActive;
   boolean cutsceneWait;
   int cutsceneMode;
   int cutsceneStep;
   int cutsceneTicks;
   /**
    * Shared by every timer event, so two timer events firing in the same tick advance one counter.
    */
   int tickCounter;
   /**
    * Tile rectangle set by a bounds event and drawn once by renderPending.
    */
   int pendingX;
   int pendingY;
   int pendingW;
   int pendingH;
   boolean pendingDraw;
   /**
    * Pairs of frame and digit; toGlyphIndex looks up column 1 and returns column 0.
    */
   private static final byte[][] glyphMap;
   /**
    * Scratch buffer reused by every toDigits call.
    */
   private static StringBuffer digitBuffer;
   private Vector effects;
   Actor oldForm;
   Actor newForm;
   /**
    * Ring of line segments, each as x0, y0, x1, y1, drawn and emptied by flushRecords.
    */
   private static int recordCount;
   private static int[][] recordBuffer;
   /**
    * Fixed 15 slots; a null entry is free.
    */
   private BaseActor[] hudElements;

   public final void setFocus(Actor actor) {
      this.focus = actor;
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

   /**
    * Returns null for an empty slot; slot must be below activeObjects.length.
    */
   public final Actor getObjectAt(int slot) {
      return activeObjects[slot];
   }

   /**
    * Runs checkTrigger for each event listed in the current sector, so an event fires on every
    * tick the focus stays in its box until the event is marked done.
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

   /**
    * Called once by create with 15.
    */
   private void createParticles(int count) {
      this.particles = new Pendulum[count];

      for(int i = 0; i < count; ++i) {
         this.particles[i] = new Pendulum();
      }

   }

   public final Pendulum[] getParticles() {
      return this.particles;
   }

   private final void updateParticles() {
      int count = this.particles.length;

      for(int i = 0; i < count; ++i) {
         if (this.particles[i].active) {
            this.particles[i].update();
         }
      }

   }

   /**
    * Hands out the first inactive particle after configuring it; returns null when all of them are
    * active.
    */
   public final Pendulum obtainParticle(Config config) {
      int count = this.particles.length;

      for(int i = 0; i < count; ++i) {
         if (!this.particles[i].active) {
            this.particles[i].configure(config);
            return this.particles[i];
         }
      }

      return null;
   }

   /**
    * Scroll speed follows the focus's absolute speed. Cutscene forcing comes before the view
    * update, and sectors are recomputed afterward from the new view.
    */
   private final void updateCamera() {
      Actor target = this.getFocus();
      GameCanvas engine = this.host.getEngine();
      if (target != null) {
         GameCanvas.setScrollSpeed(Math.abs(target.speedX), Math.abs(target.speedY));
      }

      this.updateCutscene();
      engine.updateView(target, this.getViewWidth(), this.getViewHeight());
      this.updateSectors();
   }

   /**
    * Particles and expired popups are handled first. Sector triggers run before the actors move,
    * and the camera comes last, so it follows the positions from this tick.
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

   /**
    * The tile map is painted in every state; states 0 to 4 share one drawing path.
    */
   public final void render(Graphics g) {
      this.renderBackground(g);
      switch(sceneState) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         this.flushRecords(g);
         this.renderObjects(g);
         this.renderFocus(g);
         this.renderEffects(g);
         if (this.tileMap != null) {
            this.tileMap.finishFrame();
         }

         if (sceneState == 4) {
            this.renderOverlay(g);
         }
      default:
      }
   }

   /**
    * Each call consumes one tick. After shake sets 60, the corner is drawn while the timer reads
    * 59 to 55, 49 to 45 and so on down to 9 to 5, so 30 of the next 59 calls draw it.
    */
   public final void renderShake(Graphics g) {
	   if (shakeTimer > 0) {
		   --shakeTimer;
	   }
	   
	   // blinks: visible for 5 of every 10 ticks
	   if (shakeTimer > 0 && shakeTimer % 10 >= 5) {
		   drawHudRight(g);
	   }
   }
   
   public final void shake() {
	   shakeTimer = 60;
   }
   
   public final void stopShake() {
	   shakeTimer = 0;
   }
   
   private final void renderOverlay(Graphics g) {
      if (iconFont != null) {
         iconFont.paintAt(g, 0, 0, 0);
      }

   }

   private final void renderBackground(Graphics g) {
      this.tileMap.paint(g);
   }

   /**
    * View coordinates carry 10 fractional bits; shifting right by 10 turns them into pixels, so
    * 1024 units make one pixel.
    */
   private final void renderObjects(Graphics g) {
      sortObjects(drawList, drawCount);
      GameCanvas engine = this.host.getEngine();
      int viewX = engine.viewX >> 10;
      int viewY = engine.viewY >> 10;
      int i = 0;

      for(int count = drawCount; i < count; ++i) {
         drawList[i].draw(g, viewX, viewY);
      }

   }

   /**
    * Requires a focus; render calls this after reset has set one.
    */
   private final void renderFocus(Graphics g) {
      this.focus.drawExtras(g);
   }

   /**
    * Negative values are drawn as the three zeros of zeroDigits. A zero align draws left to right
    * from x. Example: 42 right-aligned at x 100 with glyph width 8 puts the 2 at 92 and the 4
    * at 84.
    */
   public static final void drawNumber(Graphics g, int x, int y, int value, int align) {
      byte[] digits = toDigits(value);
      // toDigits of a negative number keeps the minus sign as byte -3 ('-' minus '0'), so
      // negatives are replaced outright.
      if (value < 0) {
         digits = zeroDigits;
      }

      // The width of frame 10, the zero glyph, is used as the advance for every digit.
      int glyphWidth = hudFont.getFrameWidth(10);
      int count = digits.length;
      if (align == 0) {
         for(int i = 0; i < count; ++i) {
            hudFont.paintAt(g, x + glyphWidth * i, y, 10 + digits[i]);
         }
      } else {
         // right-aligned: digits are drawn to the left of x
         for(int j = count - 1; j >= 0; --j) {
            hudFont.paintAt(g, x - glyphWidth * (count - j), y, 10 + digits[j]);
         }

      }
   }

   public static final void drawSprite(Graphics g, int x, int y, int frame) {
      hudFont.paintAt(g, x, y, frame);
   }

   /**
    * Detaches every pooled actor and clears the slots, flags, HUD and particles before placing the
    * initial objects. The focus becomes whatever landed in slot 0, and the view starts centred by
    * engine.initView.
    */
   public final void reset() {
      for(int type = 0; type < objectTemplates.length; ++type) {
         for(int i = 0; objectTemplates[type] != null && i < objectTemplates[type].length; ++i) {
            objectTemplates[type][i].attached = false;
         }
      }

      for(int i = 0; i < this.hudElements.length; ++i) {
         this.hudElements[i] = null;
      }

      for(int i = 0; i < this.particles.length; ++i) {
         this.particles[i].active = false;
      }

      for(int i = 0; i < spawnBlocked.length; ++i) {
         spawnBlocked[i] = false;
      }

      for(int i = 0; i < eventDone.length; ++i) {
         eventDone[i] = false;
      }

      for(int i = 0; i < activeObjects.length; ++i) {
         activeObjects[i] = null;
      }

      for(int i = 0; i < drawList.length; ++i) {
         drawList[i] = null;
      }

      for(int i = 0; i < initialObjects.length; ++i) {
         this.findObject(-1, initialObjects[i]);
      }

      this.setFocus(activeObjects[0]);
      GameCanvas engine = this.host.getEngine();
      engine.initView(activeObjects[0], this.getViewWidth(), this.getViewHeight());
      int viewX = engine.viewX >> 10;
      int viewY = engine.viewY >> 10;
      this.tileMap.setScroll(viewX, viewY);
      // Example: with 240x320 sectors on a 960-pixel-wide map there are 4 columns, so a view at
      // (500, 700) gives 700/320 = 2, then 2*4 + 500/240 = 10.
      int sector = viewY / this.sectorHeight * (this.tileMap.getPixelW() / this.sectorWidth) + viewX / this.sectorWidth;
      int i = 0;

      // Spawns every record linked to the start sector; a null list spawns nothing.
      for(int startSector = sector; sectorLinks[startSector] != null && i < sectorLinks[startSector].length; ++i) {
         this.findObject(-1, sectorLinks[startSector][i]);
      }

      this.tileMap.resetCache();
      // Stored after spawning, so the first updateSectors call only reacts to a real move.
      this.currentSector = sector;
   }

   // Both sector lists are sorted: objects only in the old sector are released,
   // objects only in the new sector are spawned.
   public final void updateSectors() {
      GameCanvas engine = this.host.getEngine();
      int viewX = engine.viewX >> 10;
      int viewY = engine.viewY >> 10;
      this.tileMap.setScroll(viewX, viewY);
      int sector = viewY / this.sectorHeight * (this.tileMap.getPixelW() / this.sectorWidth) + viewX / this.sectorWidth;
      // Staying in the same sector needs no spawning or releasing.
      if (sector == this.currentSector) {
         return;
      }

      int oldIndex = 0;
      int newIndex = 0;
      int queued = 0;

      // Two-pointer merge over ascending ids. Example: old {2,5,7} and new {5,9}. 2 is only in the
      // old list and is released, 5 is in both and is kept, 7 is released in the tail loop, and 9
      // is queued in the new tail.
      while(sectorLinks[this.currentSector] != null && sectorLinks[sector] != null && oldIndex < sectorLinks[this.currentSector].length && newIndex < sectorLinks[sector].length) {
         byte oldId = sectorLinks[this.currentSector][oldIndex];
         byte newId = sectorLinks[sector][newIndex];
         if (oldId < newId) {
            // Actors still on screen keep their slot even though their sector is left behind.
            if (activeObjects[oldId] != null && !activeObjects[oldId].onScreen) {
               activeObjects[oldId].unregister();
            }

            ++oldIndex;
         } else if (oldId > newId) {
            pendingIds[queued++] = sectorLinks[sector][newIndex++];
         } else {
            ++oldIndex;
            ++newIndex;
         }
      }

      while(sectorLinks[this.currentSector] != null && oldIndex < sectorLinks[this.currentSector].length) {
         if (activeObjects[sectorLinks[this.currentSector][oldIndex]] != null && !activeObjects[sectorLinks[this.currentSector][oldIndex]].onScreen) {
            activeObjects[sectorLinks[this.currentSector][oldIndex]].unregister();
         }

         ++oldIndex;
      }

      // In the new-list tail, id 0 is never queued.
      while(sectorLinks[sector] != null && newIndex < sectorLinks[sector].length) {
         if (sectorLinks[sector][newIndex] != 0) {
            pendingIds[queued++] = sectorLinks[sector][newIndex];
         }

         ++newIndex;
      }

      // Spawning waits until both lists are walked, so placing actors cannot disturb the merge.
      for(int i = 0; i < queued; ++i) {
         this.findObject(-1, pendingIds[i]);
      }

      this.currentSector = sector;
   }

   /**
    * The box is four two-byte values at offsets 14, 16, 18 and 20; the event fires while the focus
    * overlaps it and the event is not done.
    */
   private final void checkTrigger(byte event) {
      int left = readInt(eventData[event], 14, 2);
      int top = readInt(eventData[event], 16, 2);
      int right = readInt(eventData[event], 18, 2);
      int bottom = readInt(eventData[event], 20, 2);
      Actor target = this.getFocus();
      if (target.overlaps(left, top, right, bottom) && !eventDone[event]) {
         this.runEvent(event);
      }

   }

   /**
    * A negative type is taken from byte 0 of the spawn record numbered record. A negative
    * record places the actor in the first free run-time slot. Returns null when every pool actor of
    * the type is attached, no run-time slot is free, or the placed object is blocked.
    */
   public final Actor findObject(int type, int record) {
      Actor actor = null;
      // Type 0 with no record places the single player template, the pool of one from
      // loadResources, in the first free run-time slot. It returns the player even when no slot is
      // free.
      if (type == 0 && record < 0) {
         Actor player = objectTemplates[0][0];
         int slot = objectSlots;

         for(int count = activeObjects.length; slot < count; ++slot) {
            if (activeObjects[slot] == null) {
               activeObjects[slot] = player.attachTo(this, slot);
               activeObjects[slot].reset();
               return player;
            }
         }

         return player;
      } else {
         if (type < 0) {
            type = spawnData[record][0];
         }

         if (objectTemplates[type] == null) {
            return null;
         } else {
            int i = 0;

            // Takes the first detached actor in the pool; i reaching the pool size means the whole
            // pool is in use.
            for(int poolSize = objectTemplates[type].length; i < poolSize; ++i) {
               actor = objectTemplates[type][i];
               if (!actor.attached) {
                  break;
               }
            }

            if (i < objectTemplates[type].length) {
               if (record < 0) {
                  int slot = objectSlots;

                  for(int count = activeObjects.length; slot < count; ++slot) {
                     if (activeObjects[slot] == null) {
                        activeObjects[slot] = actor.attachTo(this, slot);
                        activeObjects[slot].reset();
                        return actor;
                     }
                  }
               } else if (!spawnBlocked[record]) {
                  // A record always goes into the slot of the same index, and its state is loaded
                  // from the record bytes instead of reset.
                  activeObjects[record] = actor.attachTo(this, record);
                  activeObjects[record].loadFromBytes(spawnData[record]);
                  return actor;
               }
            }

            return null;
         }
      }
   }

   /**
    * Frees the slot and returns the actor to its pool without blocking its record from spawning
    * again.
    */
   public final void releaseObject(int slot) {
      if (activeObjects[slot] != null) {
         activeObjects[slot].attached = false;
         activeObjects[slot] = null;
      }

   }

   /**
    * Also blocks respawn of the record with the same index unless the actor reports itself
    * inactive.
    */
   public final void removeObject(int slot) {
      if (activeObjects[slot] != null) {
         activeObjects[slot].attached = false;
         if (!activeObjects[slot].isInactive()) {
            spawnBlocked[slot] = true;
         }

         activeObjects[slot] = null;
      }

   }

   /**
    * Byte 0 selects the handler; other kinds do nothing. Only warp is marked done here, and the
    * other handlers mark themselves done, or leave the event armed so it runs again next tick.
    */
   public final void runEvent(int event) {
      int kind = readInt(eventData[event], 0, 1);
      switch(kind) {
      case 0:
         this.runEventWarp(event);
         eventDone[event] = true;
         break;
      case 1:
         this.runEventEnter(event);
         break;
      case 2:
         this.runEventBounds(event);
         break;
      case 3:
         this.runEventKeyWait(event);
         break;
      case 4:
         this.runEventWater(event);
         break;
      case 5:
         this.runEventUse(event);
         break;
      case 6:
         this.runEventSwitch(event);
         break;
      case 7:
         this.runEventBonuses(event);
         break;
      case 8:
         this.runEventTimer(event);
         break;
      case 9:
         this.runEventFinish(event);
         break;
      case 10:
         this.runEventSave(event);
         break;
      case 11:
         this.runEventCutscene(event);
         break;
      case 12:
         this.runEventAction(event);
         break;
      case 13:
         this.runEventDialog(event);
         break;
      case 14:
         this.runEventRetreat(event);
         break;
      case 15:
         this.runEventClearFlag(event);
         break;
      case 16:
         this.runEventLevelsDone(event);
         break;
      case 17:
         this.runEventCheckpoint(event);
         break;
      case 18:
         this.runEventGoal(event);
      }

   }

   private final void runEventGoal(int event) {
	      GameLevel player = (GameLevel)this.getFocus();
	      player.beginGoal();
	      eventDone[event] = true;
   }
   
   /**
    * The first checkpoint reached, while no positive position is saved, also spawns a type 62
    * actor dropped from the player.
    */
   private void runEventCheckpoint(int event) {
      if (savedX <= 0 || savedY <= 0) {
         Actor actor;
         if ((actor = this.findObject(62, -1)) != null) {
            DropSprite drop = (DropSprite)actor;
            drop.dropFromPlayer();
         }
      }

      // Stores the level number, which restorePosition compares against.
      savedSector = this.host.currentLevel;
      GameLevel player = (GameLevel)this.getFocus();
      savedX = player.posX;
      savedY = player.posY;
      eventDone[event] = true;
   }

   /**
    * Restores only when level is the one that was saved; any other level clears the saved
    * position to -1.
    */
   public final void restorePosition(int level) {
      if (savedSector == level) {
         if (savedX >= 0 && savedY >= 0) {
            GameLevel player = (GameLevel)this.getFocus();
            player.posX = savedX;
            player.posY = savedY;
            // prevPosY is set to the same value so the restored spot carries no vertical offset
            // from the previous frame.
            player.prevPosY = savedY;
            GameCanvas engine = this.host.getEngine();
            engine.initView(this.getFocus(), this.getViewWidth(), this.getViewHeight());
         }
      } else {
         savedX = -1;
         savedY = -1;
      }

   }

   /**
    * Acts only while GameLevel.phase is 13; otherwise the event stays armed and is retried on
    * later ticks.
    */
   private void runEventLevelsDone(int event) {
      if (GameLevel.phase == 13) {
         for(int i = 0; i < 8; ++i) {
            int level;
            // Bytes 22 to 29 hold up to eight level numbers; zero or negative entries are skipped.
            if ((level = readInt(eventData[event], 22 + i, 1)) > 0) {
               this.host.markLevelDone(level);
            }
         }

         eventDone[event] = true;
      }

   }

   /**
    * A payload byte at 22, when present, overrides the current level.
    */
   private void runEventClearFlag(int event) {
      int level = this.host.currentLevel;
      if (eventData[event].length > 22) {
         level = readInt(eventData[event], 22, 1);
      }

      this.host.clearLevelFlag(level);
      eventDone[event] = true;
   }

   private void runEventRetreat(int event) {
      Actor actor;
      // Byte 22 is a slot index; the actor there is cast to Dropper, and the event is never marked
      // done.
      if ((actor = this.getObjectAt(readInt(eventData[event], 22, 1))) != null) {
         Dropper dropper = (Dropper)actor;
         dropper.startRetreat();
      }

   }

   private void runEventDialog(int event) {
      int dialog = readInt(eventData[event], 22, 1);
      this.host.showDialog(dialog);
      eventDone[event] = true;
   }

   /**
    * Action 0 sends key code 56 to the engine once. Action 1 runs on every overlapping tick and
    * removes the acceleration while stateBits is 5 and the player moves.
    */
   private void runEventAction(int event) {
      int action = readInt(eventData[event], 22, 1);
      GameLevel player = (GameLevel)this.getFocus();
      switch(action) {
      case 0:
         GameCanvas engine = this.host.getEngine();
         engine.keyPressed(56);
         eventDone[event] = true;
         break;
      case 1:
         if (player.stateBits == 5 && player.speedX != 0) {
            player.speedX -= player.accelX;
            player.accelX = 0;
         }
      }

   }

   /**
    * Mode byte 22: 0 starts a cutscene that waits, 1 one that does not, and any other value ends
    * the cutscene and releases the forced view.
    */
   private void runEventCutscene(int event) {
      cutsceneActive = true;
      cutsceneTicks = 0;
      int mode;
      if ((mode = readInt(eventData[event], 22, 1)) == 0) {
         cutsceneWait = true;
      } else if (mode == 1) {
         cutsceneWait = false;
      } else {
         cutsceneActive = false;
         GameCanvas engine = this.host.getEngine();
         engine.clearForced();
         eventDone[event] = true;
         return;
      }

      cutsceneMode = readInt(eventData[event], 23, 1);
      // The step byte is moved into 10-bit fixed point, so a step of 2 becomes 2048, two pixels
      // per tick.
      cutsceneStep = readInt(eventData[event], 24, 1) << 10;
      eventDone[event] = true;
   }

   /**
    * Mode 0 scrolls right, 1 up, 2 down and 3 left by cutsceneStep per tick; cutsceneTicks
    * advances even when no cutscene runs.
    */
   private void updateCutscene() {
      if (cutsceneActive) {
         GameCanvas engine = this.host.getEngine();
         GameLevel player = (GameLevel)this.getFocus();
         switch(cutsceneMode) {
         case 0:
            int nextX = engine.viewX + cutsceneStep;
            int minX;
            // keep the view at most 160 px (fixed point) behind the player
            if ((minX = player.posX - 163840) > nextX) {
               engine.setForcedX(minX);
            } else {
               engine.setForcedX(nextX);
            }
            break;
         case 1:
            engine.setForcedY(engine.viewY - cutsceneStep);
            break;
         case 2:
            engine.setForcedY(engine.viewY + cutsceneStep);
            break;
         case 3:
            engine.setForcedX(engine.viewX - cutsceneStep);
         }
      }

      ++cutsceneTicks;
   }

   private void runEventSave(int event) {
      GameLevel player = (GameLevel)this.getFocus();
      player.saveState();
   }

   /**
    * Byte 22: 0 starts level 20 through the host, 1 sets host state 9; other values do nothing.
    */
   private void runEventFinish(int event) {
      switch(readInt(eventData[event], 22, 1)) {
      case 0:
         this.host.startLevel(20);
         break;
      case 1:
         this.host.state = 9;
      }

   }

   /**
    * Spawns one actor each time the shared counter reaches 1. With period 3 the counter cycles
    * from 0 to 29, so one actor appears every 30 ticks.
    */
   private void runEventTimer(int event) {
      int type = readInt(eventData[event], 22, 1);
      int period = readInt(eventData[event], 23, 1);
      tickCounter++;
      tickCounter %= 10 * period;
      if (tickCounter != 1) {
         return;
      }

      int high = readInt(eventData[event], 24, 1);
      // Each coordinate is a signed high byte times 256 plus a low byte made unsigned: high 1 and
      // low -56 give 1*256 + 200 = 456.
      int lowX;
      if ((lowX = readInt(eventData[event], 25, 1)) < 0) {
         lowX += 256;
      }

      int tileX = high * 256 + lowX;
      high = readInt(eventData[event], 26, 1);
      int lowY;
      if ((lowY = readInt(eventData[event], 27, 1)) < 0) {
         lowY += 256;
      }

      int tileY = high * 256 + lowY;
      int facing = readInt(eventData[event], 28, 1);
      Actor actor;
      // Nothing is placed when the pool for that type is exhausted or no run-time slot is free.
      if ((actor = this.findObject(type, -1)) == null) {
         return;
      }

      // Tile units are scaled by the map's sub-tile size and then into fixed point.
      actor.posX = tileX * this.tileMap.subCols << 10;
      actor.posY = tileY * this.tileMap.subRows << 10;
      actor.prevPosY = actor.posY;
      // Facing byte: 0 right, 1 left, anything else a coin flip.
      if (facing == 0) {
         actor.facingRight = true;
      } else if (facing == 1) {
         actor.facingRight = false;
      } else {
         if (ResourceUtil.nextRandom(2) == 0) {
            actor.facingRight = true;
         } else {
            actor.facingRight = false;
         }
      }

      actor.setAnimation(0);
   }

   /**
    * Bytes 22 to 25 are passed to the player as four bonus values.
    */
   private void runEventBonuses(int event) {
      eventDone[event] = true;
      int first = readInt(eventData[event], 22, 1);
      int second = readInt(eventData[event], 23, 1);
      int third = readInt(eventData[event], 24, 1);
      int fourth = readInt(eventData[event], 25, 1);
      ((GameLevel)this.getFocus()).collectBonuses(first, second, third, fourth);
   }

   /**
    * Reads the tile at the focus's pixel position. If it is tileB, every tileB becomes tileA, and
    * the reverse for tileA. The zone comes from byte 24 when present, else 0; the event is not
    * marked done.
    */
   private void runEventSwitch(int event) {
      int tileA = readInt(eventData[event], 22, 1);
      int tileB = readInt(eventData[event], 23, 1);
      Actor target = this.getFocus();
      int value = target.posX;
      int tileX = value >> 10;
      value = target.posY;
      int tileY = value >> 10;
      int tile = this.tileMap.getTileAt(tileX, tileY);
      value = 0;
      if (tile == tileB) {
         this.tileMap.replaceTile(tileB, tileA);
      } else if (tile == tileA) {
         this.tileMap.replaceTile(tileA, tileB);
      }

      if (eventData[event].length > 24) {
         value = readInt(eventData[event], 24, 1);
      }

      this.tileMap.setZone(value);
   }

   /**
    * Fires when key 8 is held, the player is not blocked and stateBits is not 4. The player snaps
    * to the event's x, respawns, and takes the stance from byte 22, or 0 when absent.
    */
   private void runEventUse(int event) {
      GameCanvas engine = this.host.getEngine();
      int x = readInt(eventData[event], 2, 2);
      GameLevel player;
      if (engine.getCurrentKey() == 8 && !(player = (GameLevel)this.getFocus()).blocked && player.stateBits != 4) {
         player.posX = x << 10;
         player.beginRespawn();
         byte stance = 0;
         if (eventData[event].length > 22) {
            stance = eventData[event][22];
         }

         player.setStance(stance);
         engine.resetKeyBuffer();
      }

   }

   /**
    * A player of type 3 marks the event done and skips it; any other player re-arms it, so it is
    * checked again every tick.
    */
   private void runEventEnter(int event) {
      GameLevel player = (GameLevel)this.getFocus();
      if (player.type == 3) {
         eventDone[event] = true;
      } else {
         eventDone[event] = false;
         int moveCode = readInt(eventData[event], 22, 1);
         int tileXHigh = readInt(eventData[event], 23, 1);
         int tileX = readInt(eventData[event], 24, 1);
         int tileYHigh = readInt(eventData[event], 25, 1);
         int tileY = readInt(eventData[event], 26, 1);
         int sector = readInt(eventData[event], 27, 1);
         int x = readInt(eventData[event], 2, 2);
         int y = readInt(eventData[event], 4, 2);
         int extra = 0;
         if (eventData[event].length > 28) {
            extra = readInt(eventData[event], 28, 1);
         }

         // Tile coordinates join a high byte with an unsigned low byte, as in runEventTimer.
         if (tileX < 0) {
            tileX += 256;
         }

         tileX += tileXHigh * 256;
         if (tileY < 0) {
            tileY += 256;
         }

         tileY += tileYHigh * 256;
         // The tens digit of moveCode picks the key and axis. Example: 23 gives 2, which needs key
         // 2 and the player's y within 5 pixels of y + subRows.
         int direction = moveCode / 10;
         int playerX = player.posX >> 10;
         int playerY = player.posY >> 10;
         GameCanvas engine = this.host.getEngine();
         int key = engine.getCurrentKey();
         switch(direction) {
         case 0:
            if (key == 8 && Math.abs(playerX - x) < 5) {
               player.posX = x << 10;
               player.enterLevel(moveCode, tileX, tileY, sector, extra);
               // The key is cleared so the same press cannot trigger another entry on the next
               // tick.
               engine.clearCurrentKey();
               engine.resetKeyBuffer();
            }
            break;
         case 1:
            if (key == 4 && Math.abs(playerX - x) < 5) {
               player.posX = x << 10;
               player.enterLevel(moveCode, tileX, tileY, sector, extra);
               engine.clearCurrentKey();
               engine.resetKeyBuffer();
            }
            break;
         case 2:
            if (key == 2 && Math.abs(playerY - (y + this.tileMap.subRows)) < 5) {
               player.enterLevel(moveCode, tileX, tileY, sector, extra);
               engine.clearCurrentKey();
               engine.resetKeyBuffer();
            }
            break;
         case 3:
            if (key == 1 && Math.abs(playerY - (y + this.tileMap.subRows)) < 5) {
               player.enterLevel(moveCode, tileX, tileY, sector, extra);
               engine.clearCurrentKey();
               engine.resetKeyBuffer();
            }
            break;
         default:
            if (key == 4 && Math.abs(playerX - x) < 5) {
               player.posX = x << 10;
               player.enterLevel(moveCode, tileX, tileY, sector, extra);
               engine.clearCurrentKey();
               engine.resetKeyBuffer();
            }
         }

      }
   }

   /**
    * Moves the player to the target tile. If a type 62 actor is live, it links it to the player
    * and scores it by the distance from the player's y to the box bottom at bytes 20 and 21. Bonus
    * bytes 26 to 29 must be present.
    */
   private void runEventWarp(int event) {
      GameLevel player = (GameLevel)this.getFocus();
      int x = readInt(eventData[event], 2, 2);
      int y = readInt(eventData[event], 4, 2);
      int targetTileXHigh = readInt(eventData[event], 22, 1);
      int targetTileX = readInt(eventData[event], 23, 1);
      int targetTileYHigh = readInt(eventData[event], 24, 1);
      int targetTileY = readInt(eventData[event], 25, 1);
      int boxBottom = readInt(eventData[event], 20, 2);
      if (targetTileX < 0) {
         targetTileX += 256;
      }

      targetTileX += targetTileXHigh * 256;
      if (targetTileY < 0) {
         targetTileY += 256;
      }

      targetTileY += targetTileYHigh * 256;
      player.placeAt(x, y, targetTileX, targetTileY);
      Actor actor;
      if ((actor = this.findObjectByType(62)) != null) {
         player.linkedSprite = actor;
         DropSprite drop = (DropSprite)actor;
         int playerY = player.posY >> 10;
         drop.targetY = boxBottom - this.tileMap.subRows;
         drop.scoreByDistance(playerY - boxBottom);
      }

      player.collectBonuses(readInt(eventData[event], 26, 1), readInt(eventData[event], 27, 1), readInt(eventData[event], 28, 1), readInt(eventData[event], 29, 1));
      player.refreshCache();
   }

   /**
    * Selection sort, at most drawCount swaps: lower drawLayer draws first, then smaller posY, so lower
    * objects paint over higher ones.
    */
   private final void sortObjects(Actor[] list, int count) {
      if (list != null) {
         for(int i = 0; i < count - 1; ++i) {
            int best = i;

            for(int j = i + 1; j < count; ++j) {
               if (this.isCloser(list[j], list[best])) {
                  best = j;
               }
            }

            if (i != best) {
               Actor other = list[i];
               list[i] = list[best];
               list[best] = other;
            }
         }

      }
   }

   /**
    * A null entry never counts as closer, so it is never swapped ahead of a real actor.
    */
   private boolean isCloser(Actor first, Actor second) {
      if (first != null && second != null) {
         if (first.drawLayer < second.drawLayer) {
            return true;
         } else if (first.drawLayer > second.drawLayer) {
            return false;
         } else if (first.posY < second.posY) {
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
      // The static tables are dropped as well, so create must run again before the next reset or
      // update.
      this.tileMap.release();
      this.tileMap = null;

      int i;
      for(i = 0; i < activeObjects.length; ++i) {
         activeObjects[i] = null;
      }

      activeObjects = null;

      for(i = 0; i < drawList.length; ++i) {
         drawList[i] = null;
      }

      drawList = null;

      for(i = 0; i < objectTemplates.length; ++i) {
         if (!com.obvilio.engine.ActorSprite.hasFlag(i, 1) && objectTemplates[i] != null) {
            for(int j = 0; j < objectTemplates[i].length; ++j) {
               objectTemplates[i][j] = null;
            }

            objectTemplates[i] = null;
         }
      }

      for(i = 0; i < sectorObjects.length; ++i) {
         sectorObjects[i] = null;
      }

      sectorObjects = null;

      for(i = 0; i < sectorLinks.length; ++i) {
         sectorLinks[i] = null;
      }

      sectorLinks = null;

      for(i = 0; i < spawnData.length; ++i) {
         spawnData[i] = null;
      }

      spawnData = null;

      for(i = 0; i < eventData.length; ++i) {
         eventData[i] = null;
      }

      for(i = 0; i < this.hudElements.length; ++i) {
         this.hudElements[i] = null;
      }

      for(i = 0; i < this.particles.length; ++i) {
         this.particles[i] = null;
      }

      eventData = null;
      eventDone = null;
      spawnBlocked = null;
      initialObjects = null;
      this.newForm = null;
      this.oldForm = null;
      this.particles = null;
      this.effects.removeAllElements();
      this.focus = null;
      // Hints the VM to collect the freed level data.
      System.gc();
   }

   /**
    * Does nothing if the type already has a pool, so a pool kept across unload keeps its first
    * size even when a later level asks for more.
    */
   private static void buildPool(int type, int poolSize) {
      if (objectTemplates[type] != null) {
         return;
      }

      objectTemplates[type] = new Actor[poolSize];

      for(int i = 0; i < poolSize; ++i) {
         objectTemplates[type][i] = Actor.createActor(type, com.obvilio.engine.ActorSprite.getSprite(type));
      }

   }

   /**
    * The player pool holds one actor; the two fonts are loaded only on the first call.
    */
   public static final void loadResources() {
	  loadCounter++;
      com.obvilio.engine.ActorSprite.loadSprite(0, 1);
      buildPool(0, 1);
      if (hudFont == null) {
         hudFont = com.obvilio.engine.Sprite.loadSprite(24, 1);
      }

      if (iconFont == null) {
         iconFont = com.obvilio.engine.Sprite.loadSprite(33, 1);
      }

   }

   public final void updatePlayer() {
      GameLevel player = (GameLevel)this.getFocus();
      player.restoreState();
   }

   /**
    * Anchored to the bottom-left corner of the fixed 240x320 screen.
    */
   public static final void drawHudLeft(Graphics g) {
      if (hudFont != null) {
         hudFont.paintAt(g, 0, 320 - hudFont.getFrameHeight(22), 22);
      }

   }

   /**
    * Anchored to the bottom-right corner of the 240x320 screen.
    */
   public static final void drawHudRight(Graphics g) {
      if (hudFont != null) {
         hudFont.paintAt(g, 240 - hudFont.getFrameWidth(23), 320 - hudFont.getFrameHeight(23), 23);
      }

   }

   /**
    * Reads the given level from /res/s.bin in a fixed order; any read error prints the trace and
    * returns null.
    */
   public static final ActorManager create(GameController controller, int level) {
      try {
         ActorManager scene = new ActorManager();
         scene.tileMap = new TileMap(240, 320);
         scene.host = controller;
         loadCounter++;
         byte mapIndex = 0;
         InputStream in = ResourceUtil.openEntryStream("/res/s.bin", level);
         scene.sectorWidth = ResourceUtil.readShort(in);
         scene.sectorHeight = ResourceUtil.readShort(in);
         int format;
         // A format byte of 2 adds two bytes, the second being the map index; the format is also
         // passed to the tile map.
         if ((format = in.read()) == 2) {
            ResourceUtil.readByte(in);
            mapIndex = ResourceUtil.readByte(in);
         }

         ResourceUtil.readByte(in);
         byte mapId = ResourceUtil.readByte(in);
         loadCounter++;
         scene.tileMap.load(mapId, mapIndex, format);
         loadCounter++;
         // Each trigger entry is a type plus two counts added into one pool size.
         triggerCount = in.read();

         int i;
         for(i = 0; i < triggerCount; ++i) {
            triggerTable[i][0] = ResourceUtil.readByte(in);
            int firstCount = ResourceUtil.readByte(in);
            triggerTable[i][1] = ResourceUtil.readByte(in) + firstCount;
         }

         byte eventCount;
         eventData = new byte[eventCount = ResourceUtil.readByte(in)][];
         eventDone = new boolean[eventCount];

         // each event record has a fixed 22-byte header
         for(i = 0; i < eventCount; ++i) {
            // The stored length counts only the payload; the 22 header bytes are added on top.
            int length = ResourceUtil.readByte(in);
            length += 22;
            eventData[i] = new byte[length];
            in.read(eventData[i]);
         }

         objectSlots = in.read();
         // 30 extra slots above the spawn records hold actors spawned at run time.
         activeObjects = new Actor[objectSlots + 30];
         drawList = new Actor[objectSlots + 30];
         spawnData = new byte[objectSlots][];
         spawnBlocked = new boolean[objectSlots];

         for(i = 0; i < objectSlots; ++i) {
            // Spawn record length is the stored byte plus 7.
            int length = ResourceUtil.readByte(in);
            length += 7;
            spawnData[i] = new byte[length];
            in.read(spawnData[i]);
         }

         loadCounter++;
         // Example: a 960x640 map with 240x320 sectors gives 640/320 = 2 rows of 960/240 = 4, so 8
         // sectors.
         scene.sectorCount = scene.tileMap.getPixelH() / scene.sectorHeight * (scene.tileMap.getPixelW() / scene.sectorWidth);
         sectorObjects = new byte[scene.sectorCount][];

         for(i = 0; i < scene.sectorCount; ++i) {
            byte count;
            // A count of zero or below leaves the sector's event list null.
            if ((count = ResourceUtil.readByte(in)) > 0) {
               sectorObjects[i] = new byte[count];
               in.read(sectorObjects[i]);
            }
         }

         queuedCount = ResourceUtil.readByte(in);
         initialObjects = new byte[queuedCount];
         in.read(initialObjects);
         sectorLinks = new byte[scene.sectorCount][];

         for(i = 0; i < scene.sectorCount; ++i) {
            int count;
            // Link counts use in.read, so they are read unsigned, unlike the event counts above.
            if ((count = in.read()) > 0) {
               sectorLinks[i] = new byte[count];
               in.read(sectorLinks[i]);
            }
         }

         loadCounter++;
         in.close();

         // Runs 80 passes so loadCounter always gains 80, but only the first triggerCount passes
         // load sprites and build pools.
         for(i = 0; i < 80; ++i) {
            if (i < triggerCount) {
               com.obvilio.engine.ActorSprite.loadSprite(triggerTable[i][0], 2);
               buildPool(triggerTable[i][0], triggerTable[i][1]);
            }

            loadCounter++;
         }

         scene.effects = new Vector();
         scene.createParticles(15);
         scene.cutsceneActive = false;
         return scene;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public static final int getVersion() {
      return 85;
   }

   /**
    * The box is side wide and side high.
    */
   public final Actor findObjectInArea(int x, int y, int side, int height) {
      // Returns the first match in slot order.
      int i = 0;

      for(int count = activeObjects.length; i < count; ++i) {
         Actor actor = activeObjects[i];
         if (actor != null && actor.attached && actor.overlaps(x, y, x + side, y + side)) {
            return actor;
         }
      }

      return null;
   }

   /**
    * Returns the first attached actor of the type in slot order, or null.
    */
   public final Actor findObjectByType(int type) {
      int i = 0;

      for(int count = activeObjects.length; i < count; ++i) {
         Actor actor;
         if ((actor = activeObjects[i]) != null && actor.attached && actor.type == type) {
            return actor;
         }
      }

      return null;
   }

   /**
    * With anyType false, objects of the same type as self are skipped.
    */
   public final Actor findOtherObject(Actor self, boolean anyType) {
      int i = 0;

      for(int count = activeObjects.length; i < count; ++i) {
         Actor actor;
         // touchesActor is called with 0 as its second argument; the first hit in slot order wins.
         if ((actor = activeObjects[i]) != null && actor.attached && actor != self && (anyType || self.type != actor.type) && actor.touchesActor(self, 0)) {
            return actor;
         }
      }

      return null;
   }

   /**
    * Every slot is passed on, null entries included.
    */
   public final void visitObjects(SlidingPlatform platform) {
      int i = 0;

      for(int count = activeObjects.length; i < count; ++i) {
         Actor actor = activeObjects[i];
    	  platform.adjustOther(actor);
      }

   }

   /**
    * A 26-byte record has 4 payload bytes: x and y as unsigned bytes, then width and height.
    * Longer records carry high bytes, so x = high*256 + unsigned low, likewise for y.
    */
   private final void runEventBounds(int event) {
      pendingDraw = true;
      byte high;
      if (eventData[event].length == 26) {
         pendingX = eventData[event][22];
         if (pendingX < 0) {
            pendingX += 256;
         }

         pendingY = eventData[event][23];
         if (pendingY < 0) {
            pendingY += 256;
         }

         pendingW = eventData[event][24];
         pendingH = eventData[event][25];
      } else {
         high = eventData[event][22];
         pendingX = eventData[event][23];
         if (pendingX < 0) {
            pendingX += 256;
         }

         pendingX += high * 256;
         high = eventData[event][24];
         pendingY = eventData[event][25];
         if (pendingY < 0) {
            pendingY += 256;
         }

         pendingY += high * 256;
         pendingW = eventData[event][26];
         pendingH = eventData[event][27];
      }

   }

   /**
    * Draws the rectangle once and clears the request.
    */
   public final void renderPending(Graphics g) {
      if (pendingDraw) {
         this.tileMap.drawTiles(g, pendingX, pendingY, pendingW, pendingH);
         this.pendingDraw = false;
      }

   }

   /**
    * Returns -1 for a digit that has no entry.
    */
   private static int toGlyphIndex(int digit) {
      for(int i = 0; i < glyphMap.length; ++i) {
         if (glyphMap[i][1] == digit) {
            return glyphMap[i][0];
         }
      }

      return -1;
   }

   /**
    * Values of 10000 or more draw frame 0 instead of digits; the clip is set to the full screen
    * before and after drawing.
    */
   public static final void drawGlyphs(Graphics g, int value, int x, int y, int spacing) {
      if (hudFont != null) {
         g.setClip(0, 0, 240, 320);
         byte[] digits;
         if (value < 10000) {
            if ((digits = toDigits(value)) != null) {
               for(int i = 0; i < digits.length; ++i) {
                  int glyph = toGlyphIndex(digits[i]);
                  hudFont.paintAt(g, x + i * spacing, y, glyph);
               }
            }
         } else {
            hudFont.paintAt(g, x, y, 0);
         }

         g.setClip(0, 0, 240, 320);
      }

   }

   /**
    * Reuses the shared buffer, so the caller must finish with one result before the next call.
    * Each character minus '0' gives its digit, so 305 becomes {3,0,5}.
    */
   public static final byte[] toDigits(int value) {
      int i;
      if ((i = digitBuffer.length()) > 0) {
         digitBuffer.delete(0, i);
      }

      digitBuffer.append(value);
      int count;
      byte[] digits = new byte[count = digitBuffer.length()];

      for(i = 0; i < count; ++i) {
         digits[i] = (byte)(digitBuffer.charAt(i) - 48);
      }

      return digits;
   }

   private void renderEffects(Graphics g) {
      GameCanvas engine = this.host.getEngine();
      int viewX = engine.viewX >> 10;
      int viewY = engine.viewY >> 10;
      int count = this.effects.size();

      for(int i = 0; i < count; ++i) {
         ((ScorePopup)this.effects.elementAt(i)).draw(g, viewX, viewY);
      }

   }

   private void removeDoneEffects() {
      int count = this.effects.size();

      // Walks backward so removing an entry does not shift the ones still to visit.
      for(int i = count - 1; i >= 0; --i) {
         if (((ScorePopup)this.effects.elementAt(i)).advance()) {
            this.effects.removeElementAt(i);
         }
      }

   }

   public final void addEffect(int value, int x, int y) {
      this.effects.addElement(ScorePopup.obtain(value, x, y));
   }

   /**
    * Puts the host into state 18 with a 6-tick delay while the form change plays.
    */
   public final void setPlayers(GameLevel oldForm, GameLevel newForm) {
      this.oldForm = oldForm;
      this.newForm = newForm;
      this.host.state = 18;
      this.host.delayTicks = 6;
   }

   public final void removeOldForm() {
      this.oldForm.unregister();
   }

   /**
    * Draws newForm in place of oldForm; returns true once delay reaches zero or below.
    */
   public final boolean tickFormChange(int delay) {
      // Rebuilds the draw list with newForm in oldForm's place and counts down the player's
      // remaining counter on every call.
      drawCount = 0;
      int i = 0;

      for(int count = activeObjects.length; i < count; ++i) {
         if (activeObjects[i] != null) {
            drawList[drawCount++] = activeObjects[i];
         }
      }

      for(i = 0; i < drawCount; ++i) {
         if (drawList[i] == this.oldForm) {
            drawList[i] = this.newForm;
         }
      }

      GameLevel player = (GameLevel)this.getFocus();
      --player.remaining;
      if (delay <= 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Unlike render, draws no queued lines, popups or overlay.
    */
   public final void renderWorld(Graphics g) {
      this.renderBackground(g);
      this.renderObjects(g);
      this.renderFocus(g);
   }

   /**
    * The event is marked done only when a type 54 actor could be spawned; otherwise it is retried
    * next tick.
    */
   private void runEventKeyWait(int event) {
      int type = readInt(eventData[event], 22, 1);
      KeyWaitSprite sprite;
      if ((sprite = (KeyWaitSprite)this.findObject(54, -1)) != null) {
         sprite.placeAt(type, readInt(eventData[event], 2, 2), readInt(eventData[event], 4, 2));
         eventDone[event] = true;
      }

   }

   private void runEventWater(int event) {
      GameLevel player = (GameLevel)this.getFocus();
      player.enterWater();
   }

   /**
    * Wraps after 100 entries, so the 101st write lands on entry 0.
    */
   public final void recordDraw(int x0, int y0, int x1, int y1) {
      recordBuffer[recordCount][0] = x0;
      recordBuffer[recordCount][1] = y0;
      recordBuffer[recordCount][2] = x1;
      recordBuffer[recordCount][3] = y1;
      ++recordCount;
      if (recordCount >= 100) {
         recordCount -= 100;
      }

   }

   /**
    * Draws the first recordCount entries with the view still in fixed point and empties the ring
    * each frame.
    */
   private final void flushRecords(Graphics g) {
      GameCanvas engine = this.host.getEngine();
      int i = 0;

      for(int count = recordCount; i < count; ++i) {
         int[] record = recordBuffer[i];
         int viewX = engine.viewX;
         int viewY = engine.viewY;
         GraphicsUtil.drawEdgeLine(g, record[0], record[1], record[2], record[3], viewX, viewY);
      }

      recordCount = 0;
   }

   /**
    * out must have room for all 15 HUD slots.
    */
   public final int collectHud(Actor[] out) {
      int count = 0;

      for(int i = 0; i < 15; ++i) {
         if (this.hudElements[i] != null) {
            out[count++] = this.hudElements[i];
         }
      }

      return count;
   }

   /**
    * Returns false when all 15 slots are taken.
    */
   public final boolean addHud(BaseActor element) {
      for(int i = 0; i < 15; ++i) {
         if (this.hudElements[i] == null) {
            this.hudElements[i] = element;
            return true;
         }
      }

      return false;
   }

   public final boolean removeHud(BaseActor element) {
      for(int i = 0; i < 15; ++i) {
         if (this.hudElements[i] == element) {
            this.hudElements[i] = null;
            return true;
         }
      }

      return false;
   }

   private final void updateHud() {
      for(int i = 0; i < 15; ++i) {
         if (this.hudElements[i] != null) {
            this.hudElements[i].act();
         }
      }

   }

   /**
    * The list is copied before any actor runs, so actors spawned this tick wait for the next one.
    * Actors detached earlier in the pass are skipped.
    */
   private final void updateObjects() {
      drawCount = 0;
      int i = 0;

      int count;
      for(count = activeObjects.length; i < count; ++i) {
         if (activeObjects[i] != null) {
            drawList[drawCount++] = activeObjects[i];
         }
      }

      this.updateHud();
      i = 0;

      for(count = drawCount; i < count; ++i) {
         if (drawList[i].attached) {
            drawList[i].update();
            drawList[i].onTick();
         }
      }

   }

   /**
    * A negative resumeSlot or an empty slot leaves the focus in place. A type 75 target becomes
    * the map node the player stands on.
    */
   public final void moveFocusToTarget() {
      int slot;
      if ((slot = this.host.resumeSlot) < 0) {
         return;
      }

      Actor target;
      if ((target = this.getObjectAt(slot)) == null) {
         return;
      }

      Actor player = this.getFocus();
      player.posX = target.posX;
      player.posY = target.posY;
      player.prevPosY = player.posY;
      // A type 75 target is also stored in GameLevel.linkTarget.
      if (target.type == 75) {
         GameLevel.linkTarget = (LinkedTrigger)target;
      }

      GameCanvas engine = this.host.getEngine();
      engine.initView(this.getFocus(), this.getViewWidth(), this.getViewHeight());
   }

   /**
    * Resets the tile map's zone state and stops any cutscene forcing.
    */
   public final void endScene() {
      this.tileMap.clearZoneRange();
      this.tileMap.setZoneMode(0);
      this.cutsceneActive = false;
   }

   static {
      zeroDigits = new byte[]{0, 0, 0};
      // -1 means no level has a saved checkpoint yet.
      savedSector = -1;
      glyphMap = new byte[][]{{24, 0}, {25, 1}, {26, 8}, {27, 4}, {28, 2}, {29, 10}};
      digitBuffer = new StringBuffer();
      recordBuffer = new int[100][4];
   }

   private ActorManager() {
      this.hudElements = new BaseActor[15];
   }
}
