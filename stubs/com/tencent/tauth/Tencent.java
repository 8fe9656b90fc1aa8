// Stand-in for the QQ open SDK's entry (com.tencent.tauth.Tencent, sign-in), which is not served.
// login asks the QQ app through AuthActivity; with no QQ app on the device it answers an error,
// and a QQ app that cannot sign in answers cancelled. The QQ app's answer comes back to
// AuthActivity.onActivityResult (RESULT_OK with the JSON string extra "key_response").
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final int REQUEST_LOGIN = 11101;

    private static IUiListener sPending;
    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Returns 0 when the QQ app was asked, -1 when it is missing (listener.onError). */
    public int login(Activity activity, String scope, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError(-1, "QQ is not installed", null));
            return -1;
        }
        sPending = listener;
        activity.startActivity(new Intent(activity, AuthActivity.class)
                .putExtra("appid", mAppId).putExtra("scope", scope));
        return 0;
    }

    /** Hands the QQ app's answer to the pending listener; false when none was pending. */
    static boolean onResult(int resultCode, Intent data) {
        IUiListener listener = sPending;
        sPending = null;
        if (listener == null) {
            return false;
        }
        String answer = data == null ? null : data.getStringExtra("key_response");
        if (resultCode != Activity.RESULT_OK || answer == null) {
            listener.onCancel();
            return true;
        }
        try {
            JSONObject jobj = new JSONObject(answer);
            if (jobj.optInt("ret", -1) == 0) {
                listener.onComplete(jobj);
            } else {
                listener.onError(new UiError(jobj.optInt("ret", -1), jobj.optString("msg"), answer));
            }
        } catch (Exception e) {
            listener.onError(new UiError(-4, "bad answer", answer));
        }
        return true;
    }
}
