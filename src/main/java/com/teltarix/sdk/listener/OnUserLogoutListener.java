/*
 * Gets the logout outcome and the account name it concerned.
 */
package com.teltarix.sdk.listener;

public interface OnUserLogoutListener {

    void onLogoutComplete(boolean success, String username);
}
