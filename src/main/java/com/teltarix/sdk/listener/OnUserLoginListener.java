package com.teltarix.sdk.listener;

public interface OnUserLoginListener {

    /**
     * userInfo is User.toString() of the logged-in user, null when the login was cancelled.
     */
    void onLoginComplete(boolean success, String userInfo);
}
