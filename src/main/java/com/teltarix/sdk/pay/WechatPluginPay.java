/*
 * Hands payment to an external app by launching an implicit intent with the order fields, the
 * game, the host package and a result action, then waits for that app's broadcast. payByWxPlugin
 * registers the receiver before launching and removes it again if no activity can be started. The
 * receiver unregisters itself and maps the code to 0, 1 or 2 in the same way as WechatPay.
 * checkPayAvailable returns false in every case.
 */
package com.teltarix.sdk.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.teltarix.sdk.framework.IPayFunction;
import com.teltarix.sdk.framework.PayResult;
import com.teltarix.sdk.model.SdkInfo;
import com.teltarix.sdk.params.PayParams;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.Utils;

public class WechatPluginPay implements IPay {

    private static final String WXPAY_PLUGIN_PKGNAME = "com.teltarix.wxpay";
    private static final String PLUGIN_MD5 = "";
    /**
     * Package whose install state checkPayAvailable logs.
     */
    private static final String WX_PKGNAME = "com.tencent.mm";
    private IPayFunction mPayFunction;
    
    private Context mContext;
    
    /**
     * Removed on its first delivery; a null intent yields code -1, which processWxPayResult turns
     * into 1.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            int error = -1;
            String desc = null;
            if (null != intent) {
                error = intent.getIntExtra("RESULT_CODE", -1);
                desc = intent.getStringExtra("RESULT_DESC");
            }
            Log.d("moyoisdk", "error : " + error + " , desc : "
                    + desc);
            processWxPayResult(error, desc);
        }
    };

    @Override
    public void init(Context context, IPayFunction payFunction) {
        mContext = context;
        mPayFunction = payFunction;
    }

    @Override
    public void pay(PayParams payParams) {
        // All checks happen in payByWxPlugin.
        payByWxPlugin(payParams);
    }

    /**
     * 通过插件拉取微信支付
     */
    private void payByWxPlugin(PayParams params) {
        if (params == null) {
            // 提示参数为空
            final String desc = mContext.getString(Utils.getStringId(mContext, "jy_null_payparams"));
            mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, desc, this);
            return ;
        }
        // Registered before the launch so an early result is still caught; the returned action
        // goes out in "callback" as the broadcast address for the result.
        String callback = setupAndGetBroadcast();
        
        // No target package is set, so the system resolves whichever activity declares a filter
        // for this action.
        Intent intent = new Intent("com.teltarix.pay.intent.action.WXPAY");
        intent.putExtra("server", params.getServer());
        intent.putExtra("price", params.getPrice());
        intent.putExtra("attach", params.getAttach());
        intent.putExtra("subject", params.getSubject());
        intent.putExtra("order", params.getOrder());
        intent.putExtra("body", params.getBody());
        intent.putExtra("game", SdkInfo.get(mContext).getGame());
        intent.putExtra("package", mContext.getPackageName());
        intent.putExtra("callback", callback);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            // startActivity throws when no activity handles the action; no result will follow, so
            // the receiver is removed and the not-installed message is reported.
            mContext.unregisterReceiver(mBroadcastReceiver);
            if (mPayFunction != null) {
                final String desc = mContext.getString(Utils.getStringId(mContext, "jy_not_install_wxpay"));
                mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, desc, this);
            }
        }
    }

    @Override
    public String getPayName() {
        return mContext.getString(Utils.getStringId(mContext, "jy_pay_list_activity_wx_pay"));
    }

    @Override
    public int getPayType() {
        return IPay.PAY_TYPE_WECHATPLUGINPAY;
    }

    @Override
    public boolean checkPayAvailable() {
        String signStr = Utils.getSign(mContext, WXPAY_PLUGIN_PKGNAME);
        if (!PLUGIN_MD5.equals(signStr)) {
        }
        // The install check only logs; it does not change the return value.
        if (!Utils.isInstalled(mContext, WX_PKGNAME)) {
            Log.e("moyoisdk", "微信未安装");
        }
        // 插件支付已停用
        return false;
    }

    @Override
    public int getPayIcon() {
        return Utils.getDrawableId(mContext, "jy_wx");
    }
    
    @Override
    public String getPayDesc() {
        return mContext.getString(Utils.getStringId(mContext, "jy_wxpay_desc"));
    }

    @Override
    public String toString() {
        return getPayName();
    }
    
    private String setupAndGetBroadcast() {
        try {
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
        }
        // Package-scoped action, e.g. com.example.game.intent.action.WXPAYRESULT, returned for the
        // "callback" extra.
        final String action = mContext.getPackageName() + ".intent.action.WXPAYRESULT";
        final IntentFilter filter = new IntentFilter(action);
        mContext.registerReceiver(mBroadcastReceiver, filter);
        return action;
    }
    
    private void processWxPayResult(int error, String desc) {
        // Same mapping as WechatPay: 0 becomes 0, -1 becomes 1, -2 becomes 2, and anything else
        // stays 1.
        int resultCode = 1;
        if (error == 0) {
            resultCode = 0;
        } else if (error == -1) {
            resultCode = 1;
        } else if (error == -2) {
            resultCode = 2;
        }
        if (mPayFunction != null) {
            mPayFunction.notifyPayResult(resultCode, desc, this);
        }
    }
    
}
