/*
 * Counts trigger() calls through three phases: a fixed run of calls that never fire, then a random
 * phase where each call may fire, then a finished state that lasts until reset(). getInstance
 * reconfigures and resets one shared instance, so every caller shares this counter.
 */
package com.obvilio.gameUtil;

import com.obvilio.util.Function;

/**
 * 计数器
 * 
 */
public class Counter {
	private int _kind;
	private static final int C_KIND_NEVER 	= 0;
	private static final int C_KIND_RANDOM 	= 1;
	private static final int C_KIND_SPRING	= 2;
	
	private int _counter;
	
	private int _neverSum;
	private int _randomSum;
	
	private static Counter _inst = new Counter();
	
	/**
	 * 触发
	 * 
	 */
	public final void trigger()
	{
		switch(_kind)
		{
		case C_KIND_NEVER:
			neverKindHandle();
		break;
		case C_KIND_RANDOM:
			randomHandle();
		break;
		default:
		break;
		}
	}
	
	private final void neverKindHandle()
	{
		// With neverSum 2 the counter goes 1, 0, -1, so the third call enters the random phase.
		if(--_counter < 0)
		{
			_kind = C_KIND_RANDOM;
			_counter = _randomSum;
		}
	}
	
	private final void randomHandle()
	{
		if(isSpring())
		{
			_kind = C_KIND_SPRING;
			return;
		}
		
		--_counter;
	}
	
	public final boolean isFinish()
	{
		return (_kind == C_KIND_SPRING);
	}
	
	private final boolean isSpring()
	{
		// A counter at or below zero always fires, so the random phase ends within randomSum plus
		// one calls.
		return (_counter <= 0?true:(Function.Random(_counter,true) != 0?false:true));
	}
	
	public final void reset()
	{
		_kind = C_KIND_NEVER;
		_counter = _neverSum;
	}
	
	/**
	 * 得到计数器
	 * 
	 * @param neverSum		从0开始计数触发概率总和
	 * @param finishSum		触发概率总和
	 * @return
	 */
	public static final Counter getInstance(int neverSum, int finishSum)
	{
		_inst._neverSum = neverSum;
		_inst._randomSum = finishSum;
		
		_inst.reset();
		
		return _inst;
	}
	
	private Counter()
	{
		
	}
}
