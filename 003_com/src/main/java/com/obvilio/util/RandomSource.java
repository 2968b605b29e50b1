/*
 * Produces bounded random ints from a time-seeded java.util.Random.
 */
package com.obvilio.util;

import java.util.Random;

public final class RandomSource
{
    private Random rng;
    
    public RandomSource()
    {
        rng = new Random();
        rng.setSeed(System.currentTimeMillis());    
    }
    
    //returns a non-negative random value below request
	public final int nextBounded(int request)
	{
		int response = rng.nextInt();
		
		if (response < 0)
        	response = -response;
		
		// Negating Integer.MIN_VALUE leaves it negative, so abs after the modulo keeps the result
		// non-negative; a request of 0 throws ArithmeticException.
		response = Math.abs(response % request);
			
		return response;
	}
}
