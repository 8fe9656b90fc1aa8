/*
 * Logs in through QQ in two hops: the Tencent SDK authorises the player, then the openid and
 * access token are posted to the server's user/qq path through postUser, whose answer reaches the
 * callback on the main thread. One shared instance holds the activity, the Tencent object and the
 * callback. createApi must run before login, and setCallback must also run before login for the
 * answer to reach anyone.
 */
package com.teltarix.sdk.loginassit;

import android.app.Activity;

import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.request.ServerRequest;
import com.teltarix.sdk.utils.Utils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.util.HashMap;

/***
 * Describe: QQ登录：向QQ请求授权，再用 openid 与 access_token 向服务器换取账号
 * （应答 "SUCCESS" 带账号与密码）
 */
public class QQLogin {
    private static QQLogin sInstance;

    private Activity mActivity;
    private Tencent mTencent;
    private ResponseCallback mCallback;

    public static synchronized QQLogin getInstance() {
        if (sInstance == null) {
            sInstance = new QQLogin();
        }
        return sInstance;
    }

    public void createApi(Activity activity) {
        mActivity = activity;
        mTencent = Tencent.createInstance(Utils.getMetaData(activity, "qq_appId"), activity.getApplicationContext());
    }

    public void setCallback(ResponseCallback callback) {
        mCallback = callback;
    }

    @SuppressWarnings("unchecked")
    public void login() {
        // Captured now, so a setCallback made while this login is in flight does not redirect its
        // answer.
        final ResponseCallback<User> callback = mCallback;
        mTencent.login(mActivity, "all", new IUiListener() {
            @Override
            public void onComplete(Object answer) {
                // QQ's success answer is cast to a JSONObject; optString gives "" for a missing
                // openid or token rather than failing.
                JSONObject jobj = (JSONObject) answer;
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("openid", jobj.optString("openid"));
                params.put("access_token", jobj.optString("access_token"));
                new ServerRequest(mActivity).postUser("user/qq", params, callback);
            }

            @Override
            public void onError(UiError error) {
                ServerRequest.deliver(callback, ServerRequest.<User>fail(error.errorMessage));
            }

            @Override
            public void onCancel() {
                ServerRequest.deliver(callback, ServerRequest.<User>fail("QQ登录已取消"));
            }
        });
    }
}
