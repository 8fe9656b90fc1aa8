package com.teltarix.sdk.listener;

public interface OnUserExchangeListener {

    /**
     * userInfo is User.toString() of the new user, null when the switch was cancelled.
     */
    void onExchangeComplete(boolean success, String userInfo);
}
