/*
 * Runs a three-phase boss as a numbered state machine. stopMoving is the per-tick entry point: it
 * first runs tickTimers (cooldowns, phase changes, defeat), then dispatches on state, and finally
 * advances the beam if one is live. Phase 1 alternates a rain attack with a bullet-plus-beam shot,
 * moving to a new random spot before each. Phase 2 adds a spark burst and picks randomly among
 * rain, the beam shot and a projectile it waits on. Phase 3 jumps to a fixed screen spot and runs
 * between walls, bouncing and firing moving projectiles. Positions and speeds use 10 fractional
 * bits, so 10240 is 10 pixels, and placements assume a 240-pixel-wide view.
 */
package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteData;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

/**
 * Boss enemy with three combat phases.
 * <p>
 * It starts in phase 1 with 2000 health, switches to phase 2 when health drops
 * below 1500 and to phase 3 when health drops below 800.
 */
public final class Turret extends CharacterBase {
   private int groundY;        // Ground Y found at spawn
   private int attackPending;  // Attack pending flag
   /**
    * Animation indices passed to setActionFacing or setFrame. They are non-final statics, so a
    * write to any of them changes every turret.
    */
   private static int IDLE_ANIM = 0;
   private static int WALK_ANIM = 1;
   private static int SHOOT_ANIM = 4;
   private static int FIRE_ANIM = 9;
   private static int HIT_ANIM = 0;
   private static int DEATH_ANIM = 5;
   private static int ROAR_ANIM = 6;
   private static int ALERT_ANIM = 2;
   private static int ATTACK_ANIM = 7;
   private static int SPECIAL_ANIM = 8;
   public static int animHurt = 10;    // Hurt animation index
   public static int animRun = 12;   // Run animation index
   public static int animAttack = 11;  // Attack animation index
   public static int animStand = 12;   // Stand animation index
   public static int animJump = 14;   // Jump animation index
   public static int animFall = 12;   // Fall animation index
   public static int animCharge = 15;  // Charge animation index
   /**
    * Knockback rise, fall and land animations for turnAround: the first three are used in phase 1,
    * the ones ending in 2 in the later phases.
    */
   public static int animKnockUp = 28;
   public static int animKnockFall = 29;
   public static int animKnockLand = 30;
   public static int animKnockUp2 = 31;
   public static int animKnockFall2 = 32;
   public static int animKnockLand2 = 33;
   /**
    * Only tickTimers moves this from 1 to 2 to 3, and it never goes back down.
    */
   public int phase;
   private int hitCooldown;    // Hit cooldown timer
   private int tickCounter;    // Counts 0..9 every tick
   private int scriptId;       // Read from byte 7 of the spawn data
   int attackStep = 0;         // Phase 1: 0 = next attack is the rain attack, otherwise the beam attack
   int targetChosen = 0;       // Set once the next position has been picked
   int attackChoice;           // Random attack choice in phase 2: 1, 2 or 3
   int rainTimer = 10;         // Counts down in state 2; rain spawns at 5
   int beamVisible = 0;        // Whether the beam is drawn
   int beamActive = 0;         // Whether the beam is moved and tested each tick
   int beamHeadX;              // Front end X of the beam
   int beamY;                  // Y of the beam
   int beamStep;               // Beam movement per tick (+10240 for right, -10240 for left)
   int beamTailX;              // Back end X of the beam
   /**
    * Latch so fireShot spawns a single projectile while the animation sits on frame 2. It is
    * cleared together with projectileDone.
    */
   int projectileFired = 0;
   /**
    * Set to 1 after a spark burst. While it is 0, phase-2 targeting forces another burst before
    * any other attack.
    */
   int sparksSpawned = 0;
   /**
    * Reset to 3 by each burst. chooseTarget treats 0 as "all sparks gone" and re-arms the burst.
    */
   public int sparkCount = 3;
   /**
    * Ticks spent hovering in step 2 of lungeState. Reloaded to 20 on exit.
    */
   int hoverTimer = 20;
   /**
    * Minimum ticks of lunge step 1 before the boss may settle near the ground. Reloaded to 30.
    */
   int lungeTimer = 30;
   /**
    * fireShot polls this and leaves state 14 only once it reads 1. It then clears it back to 0.
    */
   public int projectileDone = 0;
   /**
    * Shared by idleWait (reloads to 20) and cooldownWait (reloads to 5), so whichever runs next
    * inherits the other's reload value.
    */
   int idleTimer = 20;

   public Turret(int type, SpriteData data) {
      super(type, data);
   }

   /**
    * Spawns the boss waiting in state 4 at full health (2000) in phase 1, facing right. It also
    * caches the ground height that later placements and the lunge use as a floor.
    */
   public final boolean initFromData(byte[] data) {
      super.initFromData(data);
      this.resetState();
      this.accelY = 0;
      this.pauseTimer = 0;
      this.attackPending = 0;
      this.setHolding(true);
      this.setState(4);
      this.phase = 1;
      this.health = 2000;
      this.maxHealth = this.health;
      this.settled = false;
      // settled is false while findGroundY runs and is set true right after, so the boss starts
      // out counted as standing.
      this.groundY = this.findGroundY();
      this.settled = true;
      this.sparkCount = 3;
      this.sparksSpawned = 0;
      // The spawn data must hold at least 8 bytes, or this index throws. Because a Java byte is
      // signed, stored values above 127 arrive negative.
      this.scriptId = data[7];
      this.faceRight();
      return true;
   }

   private void resetState() {
      this.actionState = 0;
      this.mainState = 1;
      this.fallState = 1;
      this.moveState = 1;
   }

   /**
    * Per-tick update. Timers and phase checks run before the state handler so that a phase change
    * made this tick is acted on immediately.
    */
   public final void stopMoving() {
      this.tickTimers();
      this.accelY = 0;

      // Only the listed states do anything here. Any other state number leaves the boss untouched
      // apart from the timers and the beam.
      switch (this.state) {
         case 0:
            this.idleState();
            break;
         case 1:
            this.handleMove();
            break;
         case 2:
            this.waitState();
            break;
         case 4:
            this.pickUp();
            break;
         case 5:
            this.retreat();
            break;
         case 7:
            this.shootPattern();
            break;
         case 8:
            this.burstShoot();
            break;
         case 9:
            this.idleWait();
            break;
         case 10:
            // Recovery after a hit. Only the middle argument, the animation, affects waitCooldown.
            this.waitCooldown(IDLE_ANIM, IDLE_ANIM, 0);
            break;
         case 11:
            this.fleeState();
            break;
         case 12:
            this.cooldownWait();
            break;
         case 13:
            this.aimState();
            break;
         case 14:
            this.fireShot();
            break;
         case 15:
            this.lungeState();
            break;
         case 17:
         case 19:
            this.chaseState();
            break;
         // Defeated: the boss is frozen, the camera focus is dropped and the player is released.
         // Once blinkTimer reads 0, updateState runs and drops are attempted.
         case 18:
            this.setActionFacing(animCharge, false);
            this.velX = 0;
            this.velY = 0;
            this.scene.getViewport().clearFocus();
            this.scene.getPlayer().setHolding(false);
            if (this.blinkTimer == 0) {
               this.updateState();
               this.tryDropItems(-1, this.animStep, this.animTick);
            }
            break;
         // The knockback animation set depends on the phase: phase 1 uses the first set, phases 2
         // and 3 share the second.
         case 20:
            if (this.phase == 1) {
               this.turnAround(animKnockUp, animKnockFall, animKnockLand);
               break;
            }
            this.turnAround(animKnockUp2, animKnockFall2, animKnockLand2);
            break;
         case 21:
            this.dieState();
            break;
         default:
            break;
      }

      // The beam moves independently of the state handler, so a beam fired in state 7 keeps
      // travelling after the boss has moved on to state 9.
      if (this.beamActive == 1) {
         this.updateRay();
      }
   }

   /**
    * Both timers stop at 0. tickCounter wraps from 9 back to 0.
    */
   private void tickTimers() {
      if (this.cooldown > 0) {
         --this.cooldown;
      }

      if (this.hitCooldown > 0) {
         --this.hitCooldown;
      }

      ++this.tickCounter;
      if (this.tickCounter >= 10) {
         this.tickCounter = 0;
      }

      // Entering phase 2 stops the boss and sends it through state 5 to state 9, which waits and
      // then moves to a new spot.
      if (this.health < 1500 && this.phase == 1) {
         this.velX = 0;
         this.setActionFacing(HIT_ANIM, true);
         this.phase = 2;
         this.handleEvent(0, 5, 0);
      }

      // This check runs right after the phase-2 check, so one big hit can skip a phase. For
      // example, health falling from 1600 to 700 sets phase 2 and then phase 3 in the same tick,
      // ending in state 11.
      if (this.health < 800 && this.phase == 2) {
         this.velX = 0;
         this.setActionFacing(ALERT_ANIM, true);
         this.phase = 3;
         // Places the boss 120 px right of and 100 px below the camera's top-left corner, before
         // fleeState hands over to the wall-to-wall run.
         this.posX = this.scene.getViewport().cameraX + 122880;
         this.posY = this.scene.getViewport().cameraY + 102400;
         this.handleEvent(0, 11, 0);
      }

      // Strictly below zero. A health of exactly 0 reaches state 21 only through applyCollision,
      // and state 21 is excluded so dying is not cut short.
      if (this.health < 0 && this.state != 21) {
         this.setState(18);
      }

   }

   /**
    * Type 0 jumps straight to state value. Type 1 arms an attack and returns to idle, where the
    * pending flag starts movement on the next tick. Other types are ignored.
    */
   public final void handleEvent(int type, int value, int extra) {
      switch (type) {
         case 0:
            this.setState(value);
            return;
         case 1:
            this.attackPending = 1;
            this.setState(0);
            break;
         default:
      }

   }

   /**
    * Initial state after spawning. When the player touches the boss and the engine reports key
    * state 16, the scene script whose id came from spawn byte 7 is started, but only if the player
    * is idle.
    */
   private void pickUp() {
      this.velX = 0;
      this.setActionFacing(this.frameIndex, true);
      ComboFighter fighter = this.scene.getPlayer();
      if (this.collidesWith(fighter, 0)) {
         if (this.stage.engine.getKeyState() == 16) {
            if (fighter.isIdle()) {
               this.scene.startScript(this.scriptId);
            }

            // The key is consumed whenever the player is in contact and key state 16 is seen, even
            // if the script was not started.
            this.stage.engine.clearKey();
            this.stage.releaseKeys();
         }
      }

   }

   /**
    * One-tick transition into the 20-tick wait of idleWait.
    */
   private void retreat() {
      this.setState(9);
      this.setActionFacing(HIT_ANIM, false);
   }

   /**
    * One-tick transition into cooldownWait, which then starts the wall-to-wall run in state 13.
    */
   private void fleeState() {
      this.setState(12);
      this.setActionFacing(ALERT_ANIM, false);
   }

   /**
    * Handles only pauseTimer 0, so a nonzero pauseTimer left over from another state keeps the
    * boss inert here.
    */
   private void idleState() {
      switch (this.pauseTimer) {
         case 0:
            // The player triggers the fight by coming within 100 px horizontally. The pending flag
            // is checked right after, so movement starts on the same tick.
            if (Math.abs(this.scene.getPlayer().posX - this.posX) < 102400) {
               this.onTriggered();
            }

            if (this.attackPending == 1) {
               this.chooseTarget();
               this.setActionFacing(WALK_ANIM, true);
               this.setState(1);
               // A fresh approach always begins phase 1 with the rain attack.
               this.attackStep = 0;
               return;
            }

            this.setActionFacing(IDLE_ANIM, false);
      }

   }

   /**
    * Marks an attack as pending.
    */
   protected final void onTriggered() {
      this.attackPending = 1;
   }

   /**
    * Picks the next position inside the visible area (fixed point, 10 fractional bits).
    */
   private void chooseTarget() {
      // Latch: placement happens once per walk and is cleared only when handleMove finishes the
      // walk animation, so repeated calls in between keep the same spot.
      if (this.targetChosen == 0) {
         if (this.phase == 1) {
            if (this.attackStep == 0) {
               // Equals cameraY + (r - boxTop) px, where r is the random draw. The bound is the
               // ground's screen row plus boxTop. For example, with ground 200 px below the camera
               // top and boxTop -30, r is drawn with bound 170, giving a height of r + 30 px below
               // the camera top.
               this.posY = (ResourceReader.nextBounded((this.groundY - this.scene.getViewport().cameraY >> 10) + this.boxTop) << 10) + this.scene.getViewport().cameraY - (this.boxTop << 10);
            } else {
               this.posY = this.groundY;
            }

            // Horizontal spot is boxRight px plus a random draw with bound 240 + boxLeft, measured
            // from the left screen edge.
            this.posX = this.scene.getViewport().cameraX + (this.boxRight << 10) + (ResourceReader.nextBounded(240 + this.boxLeft) << 10);
         } else {
            // When no sparks are left, the burst is re-armed so the next phase-2 attack is another
            // spark burst.
            if (this.sparkCount == 0) {
               this.sparksSpawned = 0;
            }

            // Burst position: on the ground, 20 px further right than the usual placement, with a
            // narrower bound of 220 + boxLeft.
            if (this.sparksSpawned == 0) {
               this.posY = this.groundY;
               this.posX = this.scene.getViewport().cameraX + (this.boxRight << 10) + 20480 + (ResourceReader.nextBounded(220 + this.boxLeft) << 10);
            } else {
               // Two independent draws: a first draw below 3 gives choice 1. Otherwise a second
               // draw above 5 gives choice 2, and anything else gives choice 3. Choices 1 and 2
               // get a random height, choice 3 the ground.
               if (ResourceReader.nextBounded(9) < 3) {
                  this.attackChoice = 1;
               } else if (ResourceReader.nextBounded(9) > 5) {
                  this.attackChoice = 2;
               } else {
                  this.attackChoice = 3;
               }

               if (this.attackChoice == 1 || this.attackChoice == 2) {
                  this.posY = (ResourceReader.nextBounded((this.groundY - this.scene.getViewport().cameraY >> 10) + this.boxTop) << 10) + this.scene.getViewport().cameraY - (this.boxTop << 10);
                  this.posX = this.scene.getViewport().cameraX + (this.boxRight << 10) + (ResourceReader.nextBounded(240 + this.boxLeft) << 10);
               } else {
                  this.posY = this.groundY;
                  this.posX = this.scene.getViewport().cameraX + (this.boxRight << 10) + (ResourceReader.nextBounded(240 + this.boxLeft) << 10);
               }
            }
         }

         this.targetChosen = 1;
      }

   }

   /**
    * Waits for the walk animation to finish at the spot picked by chooseTarget, then starts the
    * attack. Phase 3 never enters state 1 from its own states, so only phases 1 and 2 are handled.
    */
   private void handleMove() {
      if (this.isFrameEnded()) {
         switch (this.phase) {
            case 1:
               // attackStep alternates: 0 starts rain (state 2) and becomes 1, and 1 starts the
               // bullet and beam (state 7) and resets to 0. chooseTarget reads the same value to
               // choose a random height or the ground.
               if (this.attackStep == 0) {
                  this.setActionFacing(SHOOT_ANIM, false);
                  this.setState(2);
                  ++this.attackStep;
               } else {
                  this.setActionFacing(FIRE_ANIM, false);
                  this.setState(7);
                  this.attackStep = 0;
               }
               break;
            case 2:
               // Mapping from chooseTarget: no sparks yet gives state 8, choice 1 gives rain,
               // choice 3 gives the beam shot, and choice 2 gives the projectile of state 14.
               if (this.sparksSpawned == 0) {
                  this.setActionFacing(ROAR_ANIM, false);
                  this.setState(8);
               } else if (this.attackChoice == 1) {
                  this.setActionFacing(SHOOT_ANIM, false);
                  this.setState(2);
               } else if (this.attackChoice == 3) {
                  this.setActionFacing(FIRE_ANIM, false);
                  this.setState(7);
               } else {
                  this.setActionFacing(DEATH_ANIM, false);
                  this.setState(14);
               }
               break;
            default:
               break;
         }

         // Clears the placement latch so the next chooseTarget call picks a new spot.
         this.targetChosen = 0;
      }
   }

   /**
    * rainTimer starts at 10. The drops spawn on the 5th tick (timer 5), and the boss leaves on the
    * 11th tick (timer -1), reloading 10 for the next rain.
    */
   private void waitState() {
      --this.rainTimer;
      if (this.rainTimer == 5) {
         this.spawnRain();
      }

      if (this.rainTimer < 0) {
         this.setActionFacing(IDLE_ANIM, false);
         this.setState(9);
         this.rainTimer = 10;
      }
   }

   /**
    * The bullet and the beam are tied to animation frames 2 and 7, so changing that animation's
    * frame count moves when they fire.
    */
   private void shootPattern() {
      if (this.frameIndex == 2) {
         this.spawnBullet();
      }

      if (this.frameIndex == 7) {
         this.prepareRay();
      }

      if (this.isFrameEnded()) {
         this.setActionFacing(IDLE_ANIM, false);
         this.setState(9);
      }

   }

   /**
    * A sprite of type 80 is placed 5 px in front of the boss and 40 px below its box top, and
    * given frame 26. Its horizontal speed and gravity are zeroed. Nothing happens if no sprite can
    * be spawned.
    */
   private void spawnBullet() {
      Actor bullet;
      if ((bullet = this.scene.spawnSprite(80, -1)) != null) {
         this.scene.addToDraw(bullet);
         bullet.flipped = this.flipped;
         if (bullet.flipped) {
            bullet.posX = this.posX - 5120;
         } else {
            bullet.posX = this.posX + 5120;
         }

         bullet.velX = 0;
         bullet.posY = this.posY + (this.boxTop << 10) + 40960;
         bullet.setFrame(26);
         bullet.accelY = 0;
         bullet.fallState = 0;
      }

   }

   /**
    * Four drops of sprite type 26 start at the camera's top edge, falling at 8 px per tick with 5
    * px of acceleration. setTarget links each drop to this boss's slot.
    */
   private void spawnRain() {
      ResourceReader.nextBounded(4);
      GameCanvas canvas;
      int cameraX = (canvas = this.scene.getViewport()).cameraX;
      int cameraY = canvas.cameraY;

      for (int n = 0; n < 4; ++n) {
         Actor drop;
         if ((drop = this.scene.spawnSprite(26, -1)) == null) {
            continue;
         }
         drop.reset();
         ((ShooterLevel) drop).setTarget(this.slot, 3);
         // Drops sit 60 px apart starting 30 px in: 30, 90, 150 and 210 px across the 240-px view.
         // A failed spawn leaves a gap but does not shift the others.
         drop.posX = 30720 + cameraX + n * 61440;
         drop.posY = cameraY;
         drop.velX = 0;
         drop.velY = 8192;
         drop.accelY = 5120;
         drop.mainState = 1;
         drop.setHolding(true);
      }

   }

   /**
    * The beam starts 13 px in front of the boss, 25 px below its box top, and moves 10 px per tick
    * in the facing direction. updateRay advances it every tick until it leaves the view or hits
    * the player.
    */
   private void prepareRay() {
      if (this.flipped) {
         this.beamHeadX = this.posX - 13312;
         this.beamStep = -10240;
      } else {
         this.beamHeadX = this.posX + 13312;
         this.beamStep = 10240;
      }

      this.beamY = this.posY + (this.boxTop << 10) + 25600;
      this.beamActive = 1;
      this.beamVisible = 1;
   }

   /**
    * The tail is kept 20 px behind the head, so head > tail means the beam travels right and head
    * < tail means it travels left.
    */
   private void updateRay() {
      this.beamHeadX += this.beamStep;
      if (this.beamStep < 0) {
         this.beamTailX = this.beamHeadX + 20480;
      } else {
         this.beamTailX = this.beamHeadX - 20480;
      }

      // Stop the beam once it has left the screen
      if (this.beamHeadX > this.beamTailX) {
         // The beam stops only when its whole 20-px span is off screen. Moving right, that is when
         // the head is left of the camera or the tail is past 240. Moving left, the test mirrors.
         if ((this.beamHeadX >> 10) - (this.scene.getViewport().cameraX >> 10) < 0 || (this.beamTailX >> 10) - (this.scene.getViewport().cameraX >> 10) > 240) {
            this.beamVisible = 0;
            this.beamActive = 0;
         }
      } else if ((this.beamTailX >> 10) - (this.scene.getViewport().cameraX >> 10) < 0 || (this.beamHeadX >> 10) - (this.scene.getViewport().cameraX >> 10) > 240) {
         this.beamVisible = 0;
         this.beamActive = 0;
      }

      Hero effect;
      if (this.beamHeadX > this.beamTailX) {
         // The hit box spans from the left end to the right end of the beam and from 6 px above
         // the beam's line down to the line.
         if (this.scene.getPlayer().overlapsRect(this.beamTailX >> 10, (this.beamY >> 10) - 6, this.beamHeadX >> 10, this.beamY >> 10)) {
            this.beamVisible = 0;
            this.beamActive = 0;
            // A hit knocks the player away from the boss's facing with value 920. The beam is
            // switched off, so it hits only once.
            this.scene.getPlayer().requestAttack(920, !this.flipped);
            if ((effect = (Hero) this.scene.spawnSprite(80, -1)) != null) {
               // The impact effect (frame 3) is placed 10 px back from the head toward the tail
               // and follows this boss.
               effect.posX = this.beamHeadX - 10240;
               effect.posY = this.beamY;
               effect.setFrame(3);
               effect.setFollower(this);
            }
         }
      } else if (this.scene.getPlayer().overlapsRect(this.beamHeadX >> 10, (this.beamY >> 10) - 6, this.beamTailX >> 10, this.beamY >> 10)) {
         this.beamVisible = 0;
         this.beamActive = 0;
         this.scene.getPlayer().requestAttack(920, !this.flipped);
         if ((effect = (Hero) this.scene.spawnSprite(80, -1)) != null) {
            effect.posX = this.beamHeadX + 10240;
            effect.posY = this.beamY;
            effect.setFrame(3);
            effect.setFollower(this);
         }
      }

   }

   /**
    * Spawns sparks when the animation reaches frame 4 and marks the burst as done, so phase-2
    * targeting moves on to the random attacks.
    */
   private void burstShoot() {
      if (this.frameIndex == 4) {
         this.spawnSparks();
         this.sparksSpawned = 1;
      }

      if (this.isFrameEnded()) {
         this.setActionFacing(IDLE_ANIM, false);
         this.setState(9);
      }

   }

   /**
    * Unlike the other attacks, this state ends on the projectileDone signal rather than on the
    * animation end. Until that field reads 1, the boss stays in state 14.
    */
   private void fireShot() {
      if (this.frameIndex == 2 && this.projectileFired == 0) {
         this.spawnProjectile();
         this.projectileFired = 1;
      }

      if (this.projectileDone == 1) {
         this.setActionFacing(IDLE_ANIM, false);
         this.setState(9);
         this.projectileDone = 0;
         this.projectileFired = 0;
      }

   }

   /**
    * Three sparks of sprite type 35 at the boss's height, each with 2 lives and linked to this
    * boss's slot via setTarget.
    */
   private void spawnSparks() {
      this.sparkCount = 3;

      for (int n = 0; n < this.sparkCount; ++n) {
         Actor spark;
         if ((spark = this.scene.spawnSprite(35, -1)) == null) {
            continue;
         }
         spark.reset();
         // (n - 1) * 20 px places the sparks at -20, 0 and +20 px around the boss.
         spark.posX = this.posX + (n - 1) * 20480;
         spark.posY = this.posY;
         spark.lives = 2;
         ((ShooterLevel) spark).setTarget(this.slot, 2);
         spark.setHolding(true);
      }

   }

   /**
    * In the wall run (state 13), touching the wall it is heading into stops the boss, turns it
    * around and starts the lunge. In other states, wall contact is ignored here.
    */
   protected final void onHitWallRight() {
      if (this.state == 13 && this.velX > 0) {
         this.velX = 0;
         this.flipped = !this.flipped;
         this.setActionFacing(SPECIAL_ANIM, false);
         this.setState(15);
      }

   }

   protected final void onHitWallLeft() {
      if (this.state == 13 && this.velX < 0) {
         this.velX = 0;
         this.flipped = !this.flipped;
         this.setActionFacing(SPECIAL_ANIM, false);
         this.setState(15);
      }

   }

   /**
    * Runs at 10 px per tick in the facing direction until a wall handler takes over. When the
    * stand frame ends, the attack animation is restarted with the current flip bits.
    */
   private void aimState() {
      if (this.frameIndex == animStand && this.isFrameEnded()) {
         this.setFrame(ATTACK_ANIM | this.flipBits);
      }

      if (this.flipped) {
         this.velX = -10240;
      } else {
         this.velX = 10240;
      }

   }

   /**
    * Three steps kept in pauseTimer: launch upward at 10 px per tick, fly while firing, then hover
    * for 20 ticks. During the flight, onLanded reverses velY in this state, so the boss bounces.
    */
   private void lungeState() {
      switch (this.pauseTimer) {
         case 0:
            this.velY = -10240;
            ++this.pauseTimer;
            return;
         case 1:
            if (this.frameIndex == animStand && this.isFrameEnded()) {
               this.setFrame(SPECIAL_ANIM | this.flipBits);
            }

            // A projectile is spawned on every tick the animation sits on frame 3.
            if (this.frameIndex == 3) {
               this.spawnProjectile();
            }

            // Leaves the flight only after at least 30 ticks and while within 10 px of the cached
            // ground height.
            --this.lungeTimer;
            if (this.lungeTimer < 0 && this.posY + 10240 > this.groundY) {
               ++this.pauseTimer;
               this.lungeTimer = 30;
               this.setActionFacing(ALERT_ANIM, false);
               return;
            }
            break;
         case 2:
            // Holds the height with zero vertical speed. When hoverTimer runs out, the boss
            // returns to the wall run, and pauseTimer is reset for the next lunge.
            this.velY = 0;
            if (this.frameIndex == animStand && this.isFrameEnded()) {
               this.setFrame(SPECIAL_ANIM | this.flipBits);
            }

            --this.hoverTimer;
            if (this.hoverTimer < 0) {
               this.setActionFacing(ATTACK_ANIM, false);
               this.setState(13);
               this.hoverTimer = 20;
               this.pauseTimer = 0;
            }
         default:
      }
   }

   /**
    * Before the sprite is set up, it is told this boss's slot through onIntEvent. Placement
    * depends on the phase.
    */
   private void spawnProjectile() {
      Actor projectile;
      if ((projectile = this.scene.spawnSprite(80, -1)) != null) {
         projectile.onIntEvent(this.slot);
         this.scene.addToDraw(projectile);
         projectile.flipped = this.flipped;
         // In phases 1 and 2 the projectile appears 10 px in front of and 20 px above the boss and
         // stays in place (no speed, fallState 0).
         if (this.phase != 3) {
            if (projectile.flipped) {
               projectile.posX = this.posX - 10240;
            } else {
               projectile.posX = this.posX + 10240;
            }

            projectile.velX = 0;
            projectile.posY = this.posY - 20480;
            projectile.accelY = 0;
            projectile.fallState = 0;
         } else {
            // In phase 3 it appears 40 px in front of the boss and flies at 10 px per tick in the
            // facing direction, with fallState 1.
            if (projectile.flipped) {
               projectile.posX = this.posX - 40960;
               projectile.velX = -10240;
            } else {
               projectile.posX = this.posX + 40960;
               projectile.velX = 10240;
            }

            projectile.posY = this.posY - 20480;
            projectile.fallState = 1;
         }

         projectile.setFrame(23);
         projectile.accelY = 0;
      }

   }

   /**
    * Default pause between attacks: about 20 ticks, after which the boss picks a new spot and
    * walks there.
    */
   private void idleWait() {
      --this.idleTimer;
      if (this.idleTimer < 0) {
         this.chooseTarget();
         this.setActionFacing(WALK_ANIM, true);
         this.setState(1);
         this.idleTimer = 20;
      }

   }

   private void cooldownWait() {
      --this.idleTimer;
      if (this.idleTimer < 0) {
         this.setActionFacing(ATTACK_ANIM, false);
         this.setState(13);
         // Reloads the shared idleTimer to 5, so the next idleWait or cooldownWait lasts only
         // about 5 ticks.
         this.idleTimer = 5;
      }

   }

   /**
    * The clip is widened to the full 240x320 view after the sprite is drawn, so the beam is not
    * cut by any clip left from the sprite. Beam ends are converted to screen pixels by dropping
    * the 10 fractional bits and subtracting the offset.
    */
   public final void draw(Graphics g, int offsetX, int offsetY) {
      super.draw(g, offsetX, offsetY);
      g.setClip(0, 0, 240, 320);
      if (this.beamVisible == 1) {
         // glow is passed as false, so only the white line and the two inner colour bands are
         // drawn.
         this.drawBeam(g, (this.beamHeadX >> 10) - offsetX, (this.beamY >> 10) - offsetY, (this.beamTailX >> 10) - offsetX, (this.beamY >> 10) - offsetY, false);
      }

   }

   /**
    * Enters the recovery state (10) and stops moving.
    */
   private void resetAfterHit() {
      this.setState(10);
      this.velX = 0;
      this.velY = 0;
      this.waitCounter = 0;
   }

   /**
    * Reacts to a hit: in phases 1 and 2 it may break away or stagger, then it
    * takes the fighter's damage and dies when health runs out.
    */
   protected final void applyCollision(int side, int x, int y, int part) {
      // In phases 1 and 2, a hit outside the attack frame may break the boss away into recovery (a
      // draw from nextBounded(10) below 2) or pick a reaction frame from advanceWait. All
      // reactions not cut short end in state 19 with the boss stopped.
      if (!this.canAct()) {
         return;
      }

      if (this.phase == 1 || this.phase == 2) {
         if (this.frameIndex != animAttack) {
            if (ResourceReader.nextBounded(10) < 2) {
               this.resetAfterHit();
               return;
            }

            switch (side) {
               case 1:
                  this.advanceWait(part);
                  this.setFrame(animAttack | this.flipBits);
                  break;
               default:
                  // When advanceWait reports true and spawnFlag is above 50, the counter is
                  // cleared and the boss goes into recovery instead of staggering.
                  if (this.advanceWait(part)) {
                     if (this.spawnFlag > 50) {
                        this.spawnFlag = 0;
                        this.resetAfterHit();
                        return;
                     } else {
                        if (this.frameIndex == animJump) {
                           this.setState(20);
                        } else {
                           this.setFrame(animAttack | this.flipBits);
                        }
                     }
                  } else {
                     this.setFrame(animHurt | this.flipBits);
                  }
                  break;
            }
         }

         // In phases 1 and 2 this runs after the side handling, whichever reaction frame was
         // chosen.
         this.setState(19);
         this.velX = 0;
         this.velY = 0;
      }

      if (this.phase == 3) {
         this.setActionFacing(animStand, false);
      }

      // Damage comes from the player's current attack values. Health at or below 0 goes into the
      // dying state; the argument records whether the player stands left of the boss.
      this.applyDamage(this.scene.getPlayer().computeDamage(), this.scene.getPlayer().computeAttackValue());
      if (this.health <= 0) {
         ComboFighter hero;
         if ((hero = this.getPlayer()).posX < this.posX) {
            this.die(true);
            return;
         }

         this.die(false);
      }
   }

   /**
    * initSpawn runs only the first time state 21 is entered. A repeat call refreshes only the
    * animation and the 10-tick wait.
    */
   private final void die(boolean playerOnLeft) {
      if (this.state != 21) {
         this.setState(21);
         this.initSpawn();
      }

      this.setActionFacing(animStand, false);
      this.setWaitTimer(10);
   }

   /**
    * After the 10-tick wait and once the boss stands or is carried, a death effect (frame 1) is
    * spawned and the blink countdown starts. The move to state 18 lets the defeat handling in
    * stopMoving finish the fight.
    */
   private void dieState() {
      this.updateSpawnTrigger();
      if (this.isWaitExpired() && (this.settled || this.carried)) {
         this.velX = 0;
         this.animTick = this.scene.frameCount;
         Hero effect;
         if ((effect = (Hero) this.scene.spawnSprite(80, -1)) != null) {
            effect.posX = this.posX;
            effect.posY = this.posY;
            effect.setFrame(1);
            effect.setFollower(this);
         }

         this.blinkTimer = CharacterBase.defaultCooldown;
         this.setState(18);
      }
   }

   /**
    * Takes the fighter's damage when a hit is currently allowed.
    */
   public final void onHit(boolean flag, int x, int y) {
      if (!this.canAct()) {
         return;
      }

      this.applyDamage(this.scene.getPlayer().computeDamage(), this.scene.getPlayer().computeAttackValue());
   }

   /**
    * Hit stagger for states 17 and 19. In phases 1 and 2, the boss stays still and then moves to a
    * new spot when the animation ends. Phase 3 does nothing here.
    */
   private void chaseState() {
      switch (this.phase) {
         case 1:
         case 2:
            this.velY = 0;
            if (this.settled || this.carried) {
               this.velX = 0;
            }

            if (this.isFrameEnded()) {
               this.resetPhase();
            }
            break;
         default:
            break;
      }

   }

   /**
    * Phases 1 and 2 both pick a new spot and walk. Phase 3 only has its speed and waitCounter
    * cleared.
    */
   private void resetPhase() {
      this.velX = 0;
      this.velY = 0;
      this.waitCounter = 0;

      switch (this.phase) {
         case 1:
            this.chooseTarget();
            this.setActionFacing(WALK_ANIM, true);
            this.setState(1);
            return;
         case 2:
            this.chooseTarget();
            this.setActionFacing(WALK_ANIM, true);
            this.setState(1);
            break;
         default:
            break;
      }

   }

   /**
    * Takes the fighter's damage and plays the hit reaction of the current phase:
    * state 19 in phases 1 and 2, state 17 in phase 3.
    */
   public final void onTick() {
      // A hit is taken only if both gates pass: not in states 1, 2, 4, 5, 7, 8, 10, 11, 14 or 16,
      // and the cooldown has run out.
      if (this.isAttackReady()) {
         return;
      }
      if (!this.canAct()) {
         return;
      }

      this.applyDamage(this.scene.getPlayer().computeDamage(), this.scene.getPlayer().computeAttackValue());

      switch (this.phase) {
         case 1:
         case 2:
            setFrame(animJump | flipBits);

            setState(19);
            break;
         case 3:
            setFrame(animFall | flipBits);
            setState(17);
            break;
      }

      this.velX = 0;
   }

   /**
    * True only when the cooldown is at or below 0 and the state is not 1, 2, 4, 5, 7, 8, 10, 11 or
    * 14. The boss therefore ignores damage while walking, attacking, recovering or waiting at
    * spawn.
    */
   protected final boolean canAct() {
      if (this.state != 10 && this.cooldown <= 0 && this.state != 5 && this.state != 11 && this.state != 2 && this.state != 7 && this.state != 14 && this.state != 8 && this.state != 10 && this.state != 1 && this.state != 4) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * pauseTimer 0 starts a 20-tick cooldown and blink with the given animation. pauseTimer 1 waits
    * for the cooldown to drop below 0, then picks a new spot and walks.
    */
   private void waitCooldown(int first, int anim, int third) {
      switch (this.pauseTimer) {
         case 0:
            this.cooldown = 20;
            this.blinkTimer = 20;
            this.setActionFacing(anim, true);
            ++this.pauseTimer;
            return;
         case 1:
            // tickTimers also decrements cooldown while it is positive, so it falls 2 per tick:
            // 20, 18, …, 0, then -1 on the next tick. Recovery lasts about 11 ticks, and canAct
            // stays false throughout.
            --this.cooldown;
            if (this.cooldown < 0) {
               this.chooseTarget();
               this.setActionFacing(WALK_ANIM, true);
               this.setState(1);
               this.pauseTimer = 0;
            }
      }

   }

   /**
    * True when the state is 1, 2, 5, 7, 10, 11, 14 or 16, or while the cooldown is positive.
    * onTick uses this to skip the hit.
    */
   protected final boolean isAttackReady() {
      if (this.state == 10 || this.cooldown > 0 || this.state == 5 || this.state == 11 || this.state == 2 || this.state == 7 || this.state == 14 || this.state == 16 || this.state == 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * While lunging (state 15) the vertical velocity is reversed.
    */
   public final void onLanded() {
      switch (this.state) {
         case 15:
            this.velY = -this.velY;
            break;
         default:
            super.resetVerticalVel();
      }

   }

   /**
    * In the lunge state, a vertical reset becomes a bounce: velY is negated instead of cleared.
    */
   public final void resetVerticalVel() {
      switch (this.state) {
         case 15:
            this.velY = -this.velY;
            break;
         default:
            super.resetVerticalVel();
      }

   }

   /**
    * Knockback arc driven by pauseTimer. The boss is thrown 12 px per tick opposite its facing and
    * 30 px per tick upward. It switches to the fall animation when velY stops being negative,
    * lands with a 4-tick wait, then enters recovery.
    */
   private void turnAround(int riseAnim, int fallAnim, int landAnim) {
      switch (this.pauseTimer) {
         case 0:
            this.setActionFacing(riseAnim, false);
            if (this.flipped) {
               this.velX = 12288;
            } else {
               this.velX = -12288;
            }

            this.velY = -30720;
            ++this.pauseTimer;
            return;
         case 1:
            if (this.velY >= 0) {
               this.setActionFacing(fallAnim, false);
               ++this.pauseTimer;
               return;
            }
            break;
         case 2:
            if (this.settled) {
               this.setActionFacing(landAnim, false);
               ++this.pauseTimer;
               this.setWaitTimer(4);
               return;
            }
            break;
         case 3:
            if (this.isWaitExpired()) {
               this.resetAfterHit();
            }
      }

   }

   protected final void onHurt(int cause) {
      if (!this.canAct()) {
         return;
      }
   }

   /**
    * Each extra line runs from the first point to an offset copy of the second, so the beam fans
    * out into a wedge: one pixel at (x1, y1) and widest at (x2, y2).
    */
   private void drawBeam(Graphics g, int x1, int y1, int x2, int y2, boolean glow) {
      // Steep lines are thickened sideways, flat lines up and down
      if (Math.abs(y2 - y1) > Math.abs(x2 - x1)) {
         g.setColor(16777215);
         g.drawLine(x1, y1, x2, y2);
         if (glow) {
            g.setColor(16713728);
            g.drawLine(x1, y1, x2 - 6, y2);
            g.drawLine(x1, y1, x2 + 6, y2);
            g.drawLine(x1, y1, x2 - 5, y2);
            g.drawLine(x1, y1, x2 + 5, y2);
         }

         g.setColor(16737024);
         g.drawLine(x1, y1, x2 - 3, y2);
         g.drawLine(x1, y1, x2 + 3, y2);
         g.drawLine(x1, y1, x2 - 4, y2);
         g.drawLine(x1, y1, x2 + 4, y2);
         g.setColor(16755968);
         g.drawLine(x1, y1, x2 - 2, y2);
         g.drawLine(x1, y1, x2 + 2, y2);
         g.drawLine(x1, y1, x2 - 1, y2);
         g.drawLine(x1, y1, x2 + 1, y2);
      } else {
         // For the beam, y1 equals y2, so this branch is taken. With head (100, 50) and tail (80,
         // 50), the lines end at (80, 46) through (80, 54), a wedge 9 px tall at the tail.
         g.setColor(16777215);
         g.drawLine(x1, y1, x2, y2);
         if (glow) {
            g.setColor(16713728);
            g.drawLine(x1, y1, x2, y2 - 6);
            g.drawLine(x1, y1, x2, y2 + 6);
            g.drawLine(x1, y1, x2, y2 - 5);
            g.drawLine(x1, y1, x2, y2 + 5);
         }

         g.setColor(16737024);
         g.drawLine(x1, y1, x2, y2 - 3);
         g.drawLine(x1, y1, x2, y2 + 3);
         g.drawLine(x1, y1, x2, y2 - 4);
         g.drawLine(x1, y1, x2, y2 + 4);
         g.setColor(16755968);
         g.drawLine(x1, y1, x2, y2 - 2);
         g.drawLine(x1, y1, x2, y2 + 2);
         g.drawLine(x1, y1, x2, y2 - 1);
         g.drawLine(x1, y1, x2, y2 + 1);
      }

   }
}
