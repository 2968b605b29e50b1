/*
 * A spiked block that cycles through moving, pausing, moving back and pausing again, and hurts the
 * focus GameLevel that touches its spiked side. loadFromBytes reads size, movement and spike
 * settings from a level record. Each tick, act calls updateBlock to advance the phase, set
 * stateBits and check for damage, then moves the block unless the static frozen flag is set.
 * getDeltaX and getDeltaY report the same per-state step without moving the block. draw paints a
 * bordered box and a row of spike tiles along the spiked side.
 */
package com.obvilio.game;

import com.obvilio.engine.Sprite;
import com.obvilio.engine.ActorSprite;
import com.obvilio.util.ResourceUtil;
import javax.microedition.lcdui.Graphics;

public final class SpikeTrap extends BaseActor {

	/**
	 * draw uses frame 0 and frames 5, 7 and 9 for the spikes on each side, frames 1 to 4 for the
	 * corners, and frames 6 and 8 for the edges.
	 */
	Sprite sprite = Sprite.loadSprite(30, 2);
    /**
     * Shared by every trap: pause stops all of them, and any trap's loadFromBytes clears it again.
     */
    private static boolean frozen;
    private int mode;
    private int gapSize;
    private boolean reverse;
    private boolean flipped;
    private int side;
    private int phaseStart;
    private int startPhase;
    private int phase;
    private int cycleLength = 200;
    /**
     * The default step is 4 units per tick in 1024-scaled fixed point; a positive byte 14 replaces
     * it.
     */
    private int speed = 4096;
    int width;
    int height;

public SpikeTrap(int id, ActorSprite sprite)
    { 
      super(id, sprite);
      this.type = id;
      this.attached = false;
    }

/**
 * Left empty, so a reset keeps the loaded position, phase and state.
 */
public final void reset()
    {
    }

    public final boolean loadFromBytes(byte[] data)
    {
      stage.addHud(this);
      posX = (ResourceUtil.readInt(data, 1, 2) << 10);
      posY = (ResourceUtil.readInt(data, 3, 2) << 10) ;
      this.group = data[6];
      this.width = ResourceUtil.readInt(data, 7, 1);
      // Bytes read as negative are mapped to 0 to 255 by adding 256.
      if (this.width < 0) this.width += 256;
      this.height = ResourceUtil.readInt(data, 8, 1);
      if(this.height < 0) this.height += 256;
      // The collision box is centred on the position; width 32 gives -16 to 16.
      this.boxLeft =  -(width / 2);
      this.boxRight = (width / 2);
      this.boxTop =  -(height / 2);
      this.boxBottom = (height / 2);
      this.mode = ResourceUtil.readInt(data, 9, 1);
      this.gapSize = ResourceUtil.readInt(data, 10, 1);
      if(this.gapSize < 0) this.gapSize += 256;
      this.side = ResourceUtil.readInt(data, 11, 1);
      this.phaseStart = ResourceUtil.readInt(data, 12, 1) ;
      this.startPhase = ResourceUtil.readInt(data, 13, 1) ;
      // The speed byte is optional; records of 14 bytes or fewer keep the default.
      if((data.length > 14) )
      {
        int nSpeed = ResourceUtil.readInt(data, 14, 1) ;
        if( nSpeed > 0) this.speed = (nSpeed << 10);
      }
      if((data[5] & 0x80) != 0) this.reverse = true;
      else this.reverse = false;
      if((data[5] & 0x40) != 0) this.flipped = true;
      else this.flipped = false;
      this.phase = this.startPhase;
      this.stateBits = 0;
      // For example, phaseStart 10 and gapSize 40 give a 40-tick cycle. The cycle length must not
      // be 0, or the modulo in updateBlock throws ArithmeticException.
      this.cycleLength = ((this.phaseStart + this.gapSize / 4) * 2);
      frozen = false;
      GameLevel level = getLevel();
      level.refreshCache();
      return true;
    }

    public final void onTick()
    {
    }

    /**
     * Trace with cycleLength 40 and phaseStart 10 (half 20): phases 0-9 give state 0, 10-19 state
     * 1, 20-29 state 0 and 30-39 state 2. Both moving spans last half minus phaseStart ticks, so
     * the two moves have equal length.
     */
    public final void updateBlock()
    {
      this.phase += 1;
      this.phase %= this.cycleLength;
      int half = this.cycleLength / 2;
      if ((this.phase >= this.phaseStart) && ((this.phase < half) || (this.phase >= this.phaseStart + half)))
      {
        if (this.phase < half)
          this.stateBits = 1;
        else this.stateBits = 2;
      }
      else this.stateBits = 0;

      GameLevel level = getLevel();
      // Contact only counts while the level is neither knocked out nor blinking.
      if ((!level.isKnockedOut()) && (!level.isBlinking()) && (level.touchesActor(this, 0)))
      {
        int hitX = level.posX >> 10;
        int hitY = level.posY >> 10 ;
        int myX = this.posX >> 10;
        int myY = this.posY >> 10;
		// side of the block that carries the spikes
		switch(this.side)
        {
        case 0://  check collide
            // The edges must overlap by more than 2 units. For example, myX 100 with boxLeft -16
            // puts the edge at 84, and a player at 80 with boxRight 6 also reaches 84, which
            // misses.
            if (hitX + level.boxRight - 2 <= myX + this.boxLeft) break;
            if (hitX + level.boxLeft + 2 >= myX + this.boxRight) break;
            // Top spikes hurt only a player whose centre is at or above the block centre; side 1
            // mirrors this for a player below.
            if (level.posY <= this.posY) {  level.hurt(); } break;
        case 1:
            if (hitX + level.boxRight - 2 <= myX + this.boxLeft) break;
            if (hitX + level.boxLeft + 2 >= myX + this.boxRight) break;
            if (level.posY >= this.posY) level.hurt(); break;
        case 2:
            // The left and right sides test vertical overlap with no margin, then which side of
            // the centre the player is on.
            if (hitY + level.boxTop >= myY + this.boxBottom) break;
            if (hitY + level.boxBottom <= myY + this.boxTop) break;
            if (hitX <= myX) level.hurt(); break;
        case 3:
          if (hitY + level.boxTop >= myY + this.boxBottom) break;
          if (hitY + level.boxBottom <= myY + this.boxTop) break;
          if (hitX >= myX) level.hurt(); break;
        case -1:
          break;
        default:
          System.out.println( new StringBuffer().append("Bolck Param ERROR ::: \u523a\u7684\u4f4d\u7f6e : ").append(this.side).toString());
        }
      }
    }

    public final boolean knockOut()
    {
      // Traps cannot be knocked out.
      return false;
    }

    public final boolean isKnockedOut()
    {
      return false;
    }

    public final void draw(Graphics g, int xoffset, int yoffset) {
      int sx = (this.posX >> 10) - xoffset;
      int sy = (this.posY >> 10) - yoffset;
      int w = this.width; int h = this.height;
      int spikeH = sprite.getFrameHeight(0);
      int spikeW = sprite.getFrameWidth(0);
      int offset = 0;
      // Fall-through: sides 0 and 2 also shift the box start by spikeH. All four sides shrink the box
      // by spikeH along their axis.
      switch (this.side) {
        case 0:
          sy += spikeH;
        case 1:
          h -= spikeH;
          break;
        case 2:
          sx += spikeH;
        case 3:
          w -= spikeH;
      }
      
      drawBox(g, sx + this.boxLeft, sy + this.boxTop, w, h);
      
      switch (this.side)
      {
      case 0:
    	  // Centres the row of tiles: half of the width left over after whole spikeW-wide tiles. E.g.
    	  // w 50, spikeW 16 gives 1.
    	  offset = (w - w /spikeW * spikeW)/2;
          // Only whole tiles are painted: the last tile must start at least spikeW units before
          // the right edge.
          for (int x = sx + this.boxLeft + offset; x < sx + this.boxRight - spikeW + 1; x += spikeW)
        	sprite.paintAt(g, x, sy + this.boxTop - spikeH, 0);
      break;
      case 1:
    	offset = (w - w /spikeW * spikeW)/2;
        for (int x = sx + this.boxLeft + offset; x < sx + this.boxRight - spikeW + 1; x += spikeW)
      	  sprite.paintAt(g, x, sy + this.boxBottom - spikeH, 5);
      break;
       case 2:
         offset = (h - h/spikeW * spikeW)/2;
         for (int y = sy + this.boxTop + offset; y < sy + this.boxBottom - spikeW + 1; y += spikeW)
             sprite.paintAt(g, sx + this.boxLeft - spikeH, y, 7);
       break;
       case 3:
         offset = (h - h/spikeW * spikeW)/2;
         for (int y = sy + this.boxTop + offset; y < sy + this.boxBottom - spikeW + 1; y += spikeW)
    	   sprite.paintAt(g, sx + this.boxRight - spikeH, y, 9);
       break;
       default:
       }
    }

    private void drawBox(Graphics g, int x, int y, int w, int h)
    {
      // The corner height sets both the step of the edge tiles and their inset from the corners.
      int cornerSize = sprite.getFrameHeight(1);
      int edgeH = sprite.getFrameHeight(6);
      // Clipping to the box cuts off tile parts that overhang it; the corners are painted last,
      // over the edge tiles.
      g.setClip(x, y, w, h);
      g.setColor(50, 65, 93);
      g.fillRect(x, y, w, h);

      for (int i = x + cornerSize; i < x + w - cornerSize; i += cornerSize) {
        sprite.paintAt(g, i, y, 6);
    	sprite.paintAt(g, i, y + h, 0x40000006);
      }
      for (int i = y + cornerSize; i < y + h - cornerSize; i += cornerSize) {
    	sprite.paintAt(g, x + edgeH, i, 0x80000008);
        sprite.paintAt(g, x + w - edgeH, i, 8);
      }
      sprite.paintAt(g, x, y, 1);
      sprite.paintAt(g, x + w - cornerSize, y, 2);
      sprite.paintAt(g, x, y + h - cornerSize, 3);
      sprite.paintAt(g, x + w - cornerSize, y + h - cornerSize, 4);
    }

    public final void act() 
    {
      updateBlock();
      // updateBlock runs first, so phase and damage checks keep going while frozen; only movement
      // stops.
      if(this.frozen) return;
      switch (this.stateBits)
      {
      case 0:
        break;
      case 2:
        // Mode 1 moves vertically, and in state 2 posY grows unless flipped. Other modes move
        // horizontally, and state 2 moves left unless reverse.
        if (this.mode == 1)
        {
          if (!this.flipped) this.posY += this.speed;
          else this.posY -= this.speed; break;
        }
        if (!this.reverse) this.posX -= this.speed; else this.posX += this.speed;
      break;
      case 1:
        if (this.mode == 1)
        {
          if (!this.flipped) this.posY -= this.speed;
          else this.posY += this.speed; break;
        }
        if (!this.reverse) this.posX += this.speed; else {
          this.posX -= this.speed;
        }
      }
    }


    /**
     * Mirrors the step act takes for each state; for example, state 1 in horizontal mode without
     * reverse gives +speed.
     */
    protected final int getDeltaX() {
      switch (this.stateBits)
      {
      case 0:
        return 0;
      case 1:
        if (this.mode == 1) return 0;
        if (!this.reverse) return this.speed; return -this.speed;
      case 2:
        if (this.mode == 1) return 0;
        if (!this.reverse) return -this.speed; return this.speed;
      }
      return 0;
    }

    protected final int getDeltaY()
    {
      switch (this.stateBits)
      {
      case 0:
        return 0;
      case 1:
        if (this.mode == 1)
        {
          if (!this.flipped) return -this.speed; return this.speed;
        }
        return 0;
      case 2:
        if (this.mode == 1)
        {
          if (!this.flipped) return this.speed; return -this.speed;
        }
        return 0;
      }return 0;
    }

    /**
     * Freezes every trap until the next loadFromBytes.
     */
    public static final void pause()
    {
      frozen = true;
    }
}
