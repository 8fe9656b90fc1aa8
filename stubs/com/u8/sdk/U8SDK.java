// Stand-in for the U8 aggregation SDK (a sign-in and billing aggregator). Where U8 would load a
// channel plug-in, this one hands sign-in and pay on to the channel SDK that this app ships
// (TeltarixSdk), as that plug-in would, and reports back through IU8SDKListener.
package com.u8.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.teltarix.sdk.TeltarixSdk;

public class U8SDK {
    public static final int CODE_INIT_SUCCESS = 1;
    public static final int CODE_LOGIN_FAIL = 5;
    public static final int CODE_LOGOUT_SUCCESS = 8;
    public static final int CODE_PAY_SUCCESS = 10;
    public static final int CODE_PAY_FAIL = 11;
    public static final int CODE_PAY_CANCEL = 33;
    public static final int CODE_PAY_UNKNOWN = 34;

    private static U8SDK instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity context;
    private IU8SDKListener listener;

    public static synchronized U8SDK getInstance() {
        if (instance == null) instance = new U8SDK();
        return instance;
    }

    public void setSDKListener(IU8SDKListener listener) {
        this.listener = listener;
    }

    public IU8SDKListener getSDKListener() {
        return listener;
    }

    public Activity getContext() {
        return context;
    }

    /** Starts the channel SDK with the app's key; the listener hears of it once the main thread runs. */
    public void init(Activity activity) {
        context = activity;
        TeltarixSdk.init(activity, getAppKey());
        onResult(CODE_INIT_SUCCESS, "init success");
    }

    /** The app key from the app's settings (meta-data U8_APPKEY). */
    public String getAppKey() {
        try {
            return String.valueOf(context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.get("U8_APPKEY"));
        } catch (Exception e) {
            return "";
        }
    }

    /** Reports a result code to the listener, after the current main-thread work. */
    public void onResult(final int code, final String msg) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (listener != null) listener.onResult(code, msg);
            }
        });
    }

    public void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void onCreate() {
    }

    public void onStart() {
        TeltarixSdk.onStart();
    }

    public void onResume() {
        TeltarixSdk.onResume();
    }

    public void onPause() {
        TeltarixSdk.onPause();
    }

    public void onRestart() {
        TeltarixSdk.onRestart();
    }

    public void onStop() {
        TeltarixSdk.onStop();
    }

    public void onDestroy() {
        TeltarixSdk.destory();
    }

    public void onNewIntent(Intent intent) {
        TeltarixSdk.onNewIntent(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TeltarixSdk.onActivityResult(requestCode, resultCode, data);
    }
}
