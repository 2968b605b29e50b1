package com.obvilio.function;

/**
 * Sine and cosine of whole degrees times 1024, the table of 010's customise.Function, with angles
 * counted from the vertical as the callers use them: Pendulum lays its bar level at 90 (OrbitRing's
 * seats, Shooter's bars centred on 90, slopes at 45 and 135) and stands its anchor below the tip at
 * 0. So cos here is the sine of the table and sin its cosine.
 */
public final class TrigTable{
	/**
	 * vsin[x]=sin(x°) * 1024.
	 */
	public static int[] vsin = {0,17,35,53,71,89,107,124,142,160,177,195,
		212,230,247,265,282,299,316,333,350,366,383,400,416,432,448,464,480,
		496,511,527,542,557,572,587,601,616,630,644,658,671,685,698,711,724,
		736,748,760,772,784,795,806,817,828,838,848,858,868,877,886,895,904,
		912,920,928,935,942,949,955,962,968,973,979,984,989,993,997,1001,1005,
		1008,1011,1014,1016,1018,1020,1021,1022,1023,1023,1024};
	/**
	 * Java's % keeps the sign of the dividend, so negative angles are shifted into 0..359. For
	 * example, -30 becomes 330, giving -vsin[30] = -511.
	 */
	public final static int cos(int angle){
		int a = angle % 360;
		if(a < 0){
			a = 360 + a;
		}
		// The table covers only 0..90 degrees; other quadrants use symmetry. For example, 200
		// gives -vsin[20] = -350.
		if(a <= 90){
			return vsin[a];
		}else if(a <= 180){
			return vsin[180 - a];
		}else if(a <= 270){
			return -vsin[a - 180];
		}else{
			return -vsin[360 - a];
		}
	}

	/**
	 * The table's cosine, here the sine: 0 at 90, 1024 at 0.
	 */
	public final static int sin(int angle){
		return cos(90 - angle);
	}

}
