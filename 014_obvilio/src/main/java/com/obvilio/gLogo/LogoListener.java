package com.obvilio.gLogo;

/**
 * Gives the logo screen the player's soft key: 65536 or 131072 skips the current logo, 0 is no key.
 */
public interface LogoListener {
    int getSoftKey();
}
