/*
 * Callbacks a FollowManager uses to idle or move its owner.
 */
package com.obvilio.game;

interface Follower
{
	void standBy();
	void moveToRight(int val);
	void moveToLeft(int val);
}
