/*
 * Places four Pendulum particles around the load position and draws an orange frame joining them.
 * Loading sets the position and group, then createOrbs fills orbs using the shared Config, which
 * createOrb rewrites for each orb before asking the stage for a particle. draw chooses between
 * half-circle arcs joining neighbouring orb tips and doubled spoke lines from each pivot to its
 * tip, then draws the orbs themselves. unregister marks every orb inactive before removing the
 * ring.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;
import com.obvilio.function.TrigTable;
import com.obvilio.platform.Config;
import com.obvilio.platform.Pendulum;
import com.obvilio.util.ResourceUtil;
import javax.microedition.lcdui.Graphics;

public final class OrbitRing extends Actor
{
	Pendulum[] orbs;
	boolean rotating;
	
	public OrbitRing( int type,ActorSprite sprite )
	{
		super( type, sprite );
		this.type = type;
	}

	public final boolean loadFromBytes( byte[] data )
	{
		posX = ResourceUtil.readInt( data, 1, 2 ) << 10;
		posY = ResourceUtil.readInt( data, 3, 2 ) << 10;
		group = data[6];
		createOrbs(Config.getInstance(), 4 );
		
		return true;
	}
	
	private void createOrbs( Config config, int count )
	{
		if( count <= 0 ) { return; }
		
		orbs = new Pendulum[count];
		// With a count of 4 the step is 90, which gives phases of 0, 90, 180 and 270.
		int linkCount = 360/count;
		for (int i=0; i<count; i++) 
		{
			orbs[i] = createOrb( config, i * linkCount );
		}
	}
	
	private Pendulum createOrb( Config config, int r )
	{
		config.setOrigin( posX>>10, posY>>10 );
		config.setViewHeight( 40 );      // 钟摆高度
		config.setSpacing(80);           // 间距
		config.setViewWidth( 6 );  // 钟摆宽度 
		
		config.setScale( 90 );
		config.setBounds( 90, 90 );     // 边界
		config.setSpeed( 0 );           // 速度
		config.setTiles(palette);    // 颜色
		config.setPhase(r);        // 旋转位置
		
		// When the stage has no particle to give, the parent unregister is called directly and
		// null is returned.
		Pendulum rst = stage.obtainParticle( config );
		if ( rst == null){ super.unregister(); return rst; } 
		rst.configure( config );
		rst.active = true;
		rst.update();

		return rst;
	}
	
	public final void update() {}
	public final void onTick() {}

	private static final int[] palette = 
	{
			0x35b847, 0x2c993b, 0x247f31, 0x1d6527, 0x14471b
	};

	static
	{
		int[] altPalette = { 0x4848c0, 0x3b3b9e, 0x303080, 0x262665, 0x1c1c4a };
	}
	
	public final void draw( Graphics g, int x, int y )
	{
		if(orbs == null ) { return; }
		
		// The clip is reset to a fixed 240×320 area before drawing.
		g.setClip(0, 0, 240, 320 );
		g.setColor( 0xe16d00 ); //orange
		int ringRadius = 80;
		if (rotating)
		{
			drawRing( g, x, y, ringRadius,0,1 );
			drawRing( g, x, y, ringRadius,1,2 );
			drawRing( g, x, y, ringRadius,2,3 );
			drawRing( g, x, y, ringRadius,3,0 );
		}
		else
		{
			drawSpokes( g, x, y,0 );
			drawSpokes( g, x, y,1 );
			drawSpokes( g, x, y,2 );
			drawSpokes( g, x, y,3 );
		}
		
		// The loop expects exactly four orbs, matching the count passed from loadFromBytes.
		for (int i=0; i<4; i++) 
		{
			orbs[i].draw( g, x, y );
		}
	}
	
	//绘制圆环
	private void drawRing( Graphics g, int x, int y, int p,int idx1,int idx2 )
	{
		// The radius is scaled in integers: 80*724>>10 = 57920>>10 = 56.
		p = p*724>>10;
		// This is the top-left corner of the arc's bounding square, centred on the midpoint of the
		// two tips and shifted into screen space by the x, y view offset.
		x = midX(idx1,idx2) - p - x;
		y = midY(idx1,idx2) - p - y;
		int degrees = 180;
		// The half circle starts 45 degrees past the first orb's orbit angle, wrapped into the
		// range 0 to 359.
		int a =(getAngle(idx1)+45)%360;
		
		int w = 1;
		
		// Three concentric arcs, with diameters 2(p+1), 2p and 2(p-1) and top-left corners one
		// pixel apart, draw a line three pixels thick. For p=56 the diameters are 114, 112 and
		// 110.
		g.drawArc( x-w, y-w,  (p+w) <<1, (p+w) <<1, a, degrees );
        g.drawArc( x, y,  p <<1, p <<1, a, degrees );
        g.drawArc( x+w, y+w,  (p-w) <<1, (p-w) <<1, a, degrees );
	}
	
	//绘制双线
	private void drawSpokes( Graphics g, int x, int y ,int i)
	{
		int cx = orbs[i].pivotX;
		int cy = orbs[i].pivotY;
		int tx = orbs[i].tipX;
		int ty = orbs[i].tipY;
		
		// Each spoke bends at a knee point placed lineLen from the tip at orbitAngle+270 plus or
		// minus 30 degrees. A segment runs from the pivot to each knee and another from the tip
		// back to the knee, giving two bent paths per orb.
		int angle = orbs[i].orbitAngle + 270;
		int lineLen = 80*512 / TrigTable.cos( 90 - 60 );
		
		int x1 = tx - lineLen * TrigTable.cos( angle + 30 ) / 1024;
		int y1 = ty + lineLen * TrigTable.sin( angle + 30 ) / 1024;
		
		// 双线的偏移量
		int unit = TrigTable.cos( 45 );
		// Each segment is drawn a second time, shifted by (ox, oy): a direction 45 degrees past
		// the knee angle, divided by the table value at 45. This places the second line beside the
		// first.
		int ox1 = TrigTable.cos( angle + 30 + 45 ) / unit;
		int oy1 = TrigTable.sin( angle + 30 + 45 ) / unit;
		
		g.drawLine( cx - x, cy - y, x1 - x, y1 - y );
		g.drawLine( cx - x + ox1, cy - y + oy1, x1 - x + ox1, y1 - y + oy1 );
		g.drawLine( tx - x, ty - y, x1 - x, y1 - y );
		g.drawLine( tx - x + ox1, ty - y + oy1, x1 - x + ox1, y1 - y + oy1 );
		
		int ox2 = TrigTable.cos( angle - 30 + 45 ) / unit;
		int oy2 = TrigTable.sin( angle - 30 + 45 ) / unit;
		int x2 = tx - lineLen * TrigTable.cos( angle - 30 ) / 1024;
		int y2 = ty + lineLen * TrigTable.sin( angle - 30 ) / 1024;
		
		g.drawLine( cx - x, cy - y, x2 - x, y2 - y );
		g.drawLine( cx - x + ox2, cy - y + oy2, x2 - x + ox2, y2 - y + oy2 );
		g.drawLine( tx - x, ty - y, x2 - x, y2 - y );
		g.drawLine( tx - x + ox2, ty - y + oy2, x2 - x + ox2, y2 - y + oy2 );
	}
	
	private int midX( int i, int j ) { int rst = (orbs[i].tipX + orbs[j].tipX) / 2;return rst; }
	private int midY( int i, int j ) { int rst = (orbs[i].tipY + orbs[j].tipY) / 2; return rst; }
	private int getAngle( int i ) { return orbs[i].orbitAngle; }
	
	public final void unregister()
	{
		for (int i=0; i<orbs.length; i++)
		{
			orbs[i].active = false;
		}
		orbs = null;
		super.unregister();
	}
}
