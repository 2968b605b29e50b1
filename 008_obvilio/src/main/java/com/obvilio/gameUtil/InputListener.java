package com.obvilio.gameUtil;

/**
 * Receives the index chosen in a DialogPanel when it closes.
 */
public interface InputListener {
    void onDialogResult(int index);
}
