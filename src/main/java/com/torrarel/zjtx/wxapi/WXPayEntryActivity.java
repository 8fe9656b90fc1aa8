package com.torrarel.zjtx.wxapi;

import android.content.Intent;
import android.text.TextUtils;

import com.teltarix.sdk.utils.Utils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * WeChat opens this activity with the result of a payment; it is sent on, inside the app, as the
 * broadcast "<package>.action.WXPAYRESULT" (RESULT_CODE = WeChat's errCode, RESULT_DESC) that
 * WechatPay waits for.
 */
public class WXPayEntryActivity extends WXEntryActivity {
    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String desc = resp.errStr;
            if (TextUtils.isEmpty(desc)) {
                desc = getString(Utils.getStringId(this, resp.errCode == BaseResp.ErrCode.ERR_OK ? "jy_wxpay_result_success"
                        : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "jy_wxpay_result_cancel" : "jy_wxpay_result_fail"));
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
