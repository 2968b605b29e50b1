package com.obvilio.glogo;

/**
 * Gives the logo screen the player's key: 65536 (left soft) or 131072 (right soft) skips the
 * current logo, 0 means no key.
 */
public interface LogoListener {
	int getKeyStatus();
}
