/*
 * Runs a two-phase delay on one shared instance: obtain sets the delay lengths and resets it, each
 * update advances it, and isDone turns true when the second phase ends. A new obtain restarts the
 * timer for every holder.
 */
package com.obvilio.gameUtil;

import com.obvilio.util.GameUiUtil;

public class DelayTimer {
	private int counter;
	private int stepDelay;
	private int state;
	private int initialDelay;
	
	private static DelayTimer instance=new DelayTimer();
	public final void update() {
		switch(state) {
			case 0:countDown();break;
			case 1:waitStep();break;
			default:break;
		}
	}
	
	
	private final void countDown() {
		// Pre-decrement means an initialDelay of 3 changes phase on the fourth update (counter 2,
		// 1, 0, then -1).
		if(--counter<0) {
			state=1;
			counter=stepDelay;
		}	
	}
	
	private final void waitStep() {
		if(isReady()) {
			state=2;
		}else {
			counter--;
		}
	}
	
	public final boolean isDone() {
		return state==2;
	}
	
	private final boolean isReady() {
		if(counter<=0) {
			return true;
		}else {
			int rand =GameUiUtil.randomBelow(counter);
			return rand==0;
		}
	}
	public final void reset() {
		state=0;
		counter=initialDelay;
	}
	private DelayTimer() {
	}
	
	public static final DelayTimer obtain(int delay,int step) {
		instance.initialDelay=delay;
		instance.stepDelay=step;
		instance.reset();
		return instance;
	}
}
