/*
 * Receives the amounts FollowManager replays, one call per dispatched move, and a notice when the
 * followed sprite stops.
 */
package com.obvilio.effect;

public interface MoveListener {

    void moveLeft(int amount);

    void moveRight(int amount);

    void moveUp(int amount);

    void moveDown(int amount);

    void onStop();

}
