package com.teltarix.sdk.utils;

/**
 * Guards against double clicks.
 */
public class NoMultiClick {

    private static final long MIN_CLICK_INTERVAL = 1000;

    private static long sLastClickTime;

    /**
     * Returns true when the click may proceed: at least a second has passed since the last click
     * that did. A refused click does not restart the interval.
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - sLastClickTime >= MIN_CLICK_INTERVAL) {
            sLastClickTime = now;
            return true;
        }
        return false;
    }
}
