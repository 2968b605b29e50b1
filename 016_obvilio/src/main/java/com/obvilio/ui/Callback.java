package com.obvilio.ui;

/**
 * One-method callback fired when a {@link MessageBox} closes.
 */
public interface Callback {
    /**
     * Called from MessageBox.paint, and after a timed box expires it is called on every following
     * paint.
     */
    void onComplete();
}
