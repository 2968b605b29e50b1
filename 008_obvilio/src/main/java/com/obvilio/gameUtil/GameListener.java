/*
 * Receives a chosen item index, a cancel notice and tick counts.
 */
package com.obvilio.gameUtil;

public interface GameListener {
    void onSelect(int itemIndex);

    void onCancel();

    void onTick(int tickCount);
}
