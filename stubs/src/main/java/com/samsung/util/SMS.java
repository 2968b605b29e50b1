/*
 * Stand-in for the Samsung SDK class com.samsung.util.SMS, which no package registry serves.
 * The host is no Samsung handset: SMS is not supported and every send fails, so billing
 * through it answers unpaid.
 */
package com.samsung.util;

import java.io.IOException;

public class SMS {

    public static boolean isSupported() {
        return false;
    }

    public static void send(SM message) throws IOException {
        throw new IOException("Samsung SMS is not supported");
    }
}
