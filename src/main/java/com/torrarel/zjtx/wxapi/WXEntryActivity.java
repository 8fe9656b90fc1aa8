/*
 * Receives WeChat's callbacks. onCreate builds the WeChat API from the manifest's wx_appId and
 * hands it the launching intent, and onNewIntent does the same for a reused instance. The API then
 * calls onReq or onResp, and each of these finishes the activity. A SendAuth answer is first
 * passed to the WexinLogin singleton.
 */
package com.torrarel.zjtx.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltarix.sdk.loginassit.WexinLogin;
import com.teltarix.sdk.utils.Utils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat opens this activity with its answer to a request of this app; a login (SendAuth)
 * answer goes to WexinLogin.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = WXAPIFactory.createWXAPI(this, Utils.getMetaData(this, "wx_appId"), false);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest WeChat answer rather than the one that
        // first launched the activity.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // When handleIntent returns false, no callback will close the activity, so it closes here.
        if (!mApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only login answers go on, and the cast relies on that type check. WXPayEntryActivity
        // overrides this method for payment answers.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            WexinLogin.getInstance().onResp((SendAuth.Resp) resp);
        }
        finish();
    }
}
