/*
 * Collects key values in a six-slot ring buffer during a 12-second window that start() opens, and
 * matchCode() reads the buffer as a six-digit decimal number and returns its position in CODES, or
 * -1. If more than 2 seconds pass between pushKey calls, the buffer is emptied before the next key
 * is stored.
 */
package com.obvilio.game;

public final class CheatCode
{

    private static int keyBuf[];

    private static long lastKeyTime;

    private static long windowStart;

    private static int keyCount;

    private static final int CODES[] = {
            111111, 222222, 333333, 444444, 555555, 666666, 777777, 888888
    };

    static
    {
        keyBuf = new int[6];
        windowStart = 0L;
        keyCount = 0;
    }

    public static final void start()
    {
        clearKeys();
        windowStart = System.currentTimeMillis();
    }

    public static final boolean pushKey( int key )
    {
        if (!isWindowOpen())
            return false;
        if (System.currentTimeMillis() - lastKeyTime > 2000L)
            clearKeys();
        keyBuf[keyCount] = key;
        keyCount++;
        // Wraps to 0 after the sixth key, so a seventh key overwrites slot 0.
        keyCount %= keyBuf.length;
        lastKeyTime = System.currentTimeMillis();
        return true;
    }

    public static final int matchCode()
    {
        if (isWindowOpen())
        {
            int num = 0;
            // Slot 0 is the most significant digit, so keys 1, 2, 3, 4, 5, 6 give 123456.
            for (int i = 0; i < keyBuf.length; i++)
                num = (num *= 10) + keyBuf[i];

            for (int i = 0; i < CODES.length; i++)
                if (num == CODES[i])
                {
                    // Clearing on a match stops the same code from being reported again on the
                    // next call.
                    clearKeys();
                    return i;
                }

            return -1;
        } else
        {
            return -1;
        }
    }

    public static final boolean isWindowOpen()
    {
        if (System.currentTimeMillis() - windowStart < 12000L)
            return true;
        else
            return false;
    }

    private static void clearKeys()
    {
        keyCount = 0;
        for( int index = 0; index < keyBuf.length; index++ )
            keyBuf[index] = 0;
    }
}
