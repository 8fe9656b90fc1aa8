package com.torrarel.zjtx.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltarix.sdk.utils.Utils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat opens this activity with the result of a payment; it is sent on, inside the app, as the
 * broadcast "<package>.action.WXPAYRESULT" (RESULT_CODE = WeChat's errCode, RESULT_DESC) that
 * WechatPay waits for.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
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
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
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
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String desc = resp.errStr;
            if (TextUtils.isEmpty(desc)) {
                desc = resp.errCode == BaseResp.ErrCode.ERR_OK ? "支付成功"
                        : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "支付已取消" : "支付失败";
            }
            Intent result = new Intent(getPackageName() + ".action.WXPAYRESULT");
            result.setPackage(getPackageName());
            result.putExtra("RESULT_CODE", resp.errCode);
            result.putExtra("RESULT_DESC", desc);
            sendBroadcast(result);
        }
        finish();
    }
}
