package com.obvilio.gameUtil;

/** Told by TextMenuScreen which line the player chose when a dialog closes. */
public interface DialogListener {
    void onDialogResult(int selectedIndex);
}
