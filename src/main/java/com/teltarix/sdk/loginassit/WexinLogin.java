/*
 * Logs in through WeChat: requestLogin sends an auth request with scope snsapi_userinfo, WeChat
 * answers later through onResp, and on success the auth code is posted to the server's user/wechat
 * path. Every outcome, a failed send or a refused auth included, reaches the caller through
 * mForward on the main thread. One shared instance keeps the API, the context and the callback;
 * createApi must run before requestLogin or onResp.
 */
package com.teltarix.sdk.loginassit;

import android.content.Context;

import com.teltarix.sdk.http.Response;
import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.request.ServerRequest;
import com.teltarix.sdk.utils.Utils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

/***
 * Describe: 微信登录：向微信请求授权，WXEntryActivity 把授权应答交回 onResp，
 * 再用授权 code 向服务器换取账号（应答 "SUCCESS" 带账号与密码）
 */
public class WexinLogin {
    private static WexinLogin sInstance;

    private Context mContext;
    private IWXAPI mApi;
    private ResponseCallback mCallback;
    /** Hands an answer to the callback set when it arrives. */
    private final ResponseCallback<User> mForward = new ResponseCallback<User>() {
        @SuppressWarnings("unchecked")
        @Override
        public void onCallback(Response<User> response) {
            if (mCallback != null) {
                mCallback.onCallback(response);
            }
        }
    };

    public static synchronized WexinLogin getInstance() {
        if (sInstance == null) {
            sInstance = new WexinLogin();
        }
        return sInstance;
    }

    public void createApi(Context context) {
        // The application context is kept rather than the one passed in, since this singleton
        // holds it for as long as the process lives.
        mContext = context.getApplicationContext();
        String appId = Utils.getMetaData(context, "wx_appId");
        mApi = WXAPIFactory.createWXAPI(mContext, appId, true);
        mApi.registerApp(appId);
    }

    public void requestLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // sendReq returns false when the request could not be handed to WeChat; the failure is
        // then answered here at once.
        if (!mApi.sendReq(req)) {
            answer(ServerRequest.<User>fail("微信授权请求发送失败"));
        }
    }

    /** The callback set last gets the answer; it is read when the answer arrives. */
    public void setCallback(ResponseCallback callback) {
        mCallback = callback;
    }

    /** WeChat's answer to requestLogin, handed on by WXEntryActivity. */
    public void onResp(SendAuth.Resp resp) {
        // Picks a string resource name: user cancel gives jy_login_wexin_cancel, auth denied gives
        // jy_login_wexin_deny, and any other non-OK code gives jy_login_wexin_fail.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            answer(ServerRequest.<User>fail(mContext.getString(Utils.getStringId(mContext,
                    resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "jy_login_wexin_cancel"
                    : resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED ? "jy_login_wexin_deny" : "jy_login_wexin_fail"))));
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("code", resp.code);
            new ServerRequest(mContext).postUser("user/wechat", params, mForward);
        }
    }

    /**
     * Goes through deliver so that local failures also arrive on the main thread, the same way
     * server answers do.
     */
    private void answer(Response<User> response) {
        ServerRequest.deliver(mForward, response);
    }
}
