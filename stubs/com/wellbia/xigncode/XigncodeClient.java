// Stand-in for the Xigncode anti-cheat client. Its licence check stays in force: no licence can be
// verified here, so initialize refuses every licence with a non-zero code.
package com.wellbia.xigncode;

import android.app.Activity;

public class XigncodeClient {
    /** The code initialize returns for a licence it cannot verify. */
    public static final int E_LICENSE_REFUSED = 0x7001;

    private static XigncodeClient sInstance;
    private String mUserInfo = "";

    public static synchronized XigncodeClient getInstance() {
        if (sInstance == null) sInstance = new XigncodeClient();
        return sInstance;
    }

    public int initialize(Activity activity, String license, String param, XigncodeClientSystem.Callback callback) {
        return E_LICENSE_REFUSED;
    }

    // No protection runs without a licence, so there is nothing to resume or pause.
    public void onResume() {
    }

    public void onPause() {
    }

    public void cleanup() {
        mUserInfo = "";
    }

    public void setUserInfo(String userInfo) {
        mUserInfo = userInfo == null ? "" : userInfo;
    }

    /** A cookie computed from the user info and the caller's seed. */
    public String getCookie3(String seed) {
        return String.format("%08x", (mUserInfo + ":" + seed).hashCode());
    }
}
