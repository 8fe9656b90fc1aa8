package com.teltarix.sdk.listener;

/**
 * Told when the stored user changed (for example a phone was bound), so the view can refresh.
 */
public interface OnUserInfoUpdataListener {

    void update();
}
