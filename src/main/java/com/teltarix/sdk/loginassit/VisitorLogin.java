/*
 * Asks the server for a visitor account tied to this device; postUser parses the answer and
 * delivers it on the main thread.
 */
package com.teltarix.sdk.loginassit;

import android.content.Context;
import android.provider.Settings;

import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.request.ServerRequest;

import java.util.HashMap;

/***
 * Describe: 游客登录：服务器按设备发放（或找回）游客账号，应答 "SUCCESS" 带账号与密码
 */
public class VisitorLogin {

    @SuppressWarnings("unchecked")
    public static void fetchUserInfo(Context context, ResponseCallback callback) {
        HashMap<String, String> params = new HashMap<String, String>();
        // ANDROID_ID is the only field sent besides the appid and channel that post adds.
        params.put("device", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        new ServerRequest(context).postUser("user/visitor", params, callback);
    }
}
