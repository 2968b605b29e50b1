/*
 * Contract for overlap tests, overlap reactions and exporting state into an int array.
 */
package com.obvilio.game;

import com.obvilio.engine.Sprite;

public interface Collidable {
    public boolean overlaps(Sprite other);
    public void onOverlap(Sprite other);
    public void fillState(int[] arr);
}
