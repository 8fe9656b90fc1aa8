// Stand-in for the U8 SDK's analytics plug-in (see U8SDK): nothing is sent; events are logged.
package com.u8.sdk.plugin;

import android.util.Log;

public class U8Analytics {
    private static U8Analytics instance;

    public static synchronized U8Analytics getInstance() {
        if (instance == null) instance = new U8Analytics();
        return instance;
    }

    public void logout() {
        Log.i("U8Analytics", "logout");
    }
}
