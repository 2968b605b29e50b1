package com.obvilio.gameUtil;

/**
 * Told by PagedMenu which entry was chosen, or that the menu was left.
 */
public interface Listener {
    void onFinish(int index);

    void onCancel();
}
