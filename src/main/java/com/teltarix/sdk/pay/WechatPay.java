/*
 * Pays through the WeChat open SDK: the server supplies signed order arguments, which are copied
 * into a PayReq and sent through IWXAPI, and the outcome returns as a broadcast to a receiver
 * registered beforehand. init creates and registers the API object from the "wx_appId" manifest
 * meta-data, so it must precede pay. pay registers the receiver and then calls execPay, whose
 * response callback builds the request or reports a failure. The receiver unregisters itself and
 * maps the delivered code to 0, 1 or 2 before notifying IPayFunction.
 */
package com.teltarix.sdk.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.teltarix.sdk.framework.IPayFunction;
import com.teltarix.sdk.framework.PayResult;
import com.teltarix.sdk.http.Response;
import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.params.PayParams;
import com.teltarix.sdk.request.IPayRequest;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.Utils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WechatPay implements IPay {

    private IPayFunction mPayFunction;
    private Context mContext;
    
    /**
     * Removed on its first delivery, so one registration reports at most one result.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("moyoisdk", "go here get action");
            mContext.unregisterReceiver(mBroadcastReceiver);

            // Defaults for a null intent or missing extras: -1, which processWxPayResult turns
            // into 1, and a null description.
            int error = -1;
            String desc = null;
            if (null != intent) {
                error = intent.getIntExtra("RESULT_CODE", -1);
                desc = intent.getStringExtra("RESULT_DESC");
            }
            Log.d("moyoisdk", "error : " + error + " , desc : " + desc);
            processWxPayResult(error, desc);
        }
    };
    
    /**
     * Set only in init and used by execPay's callback, so init must run before pay.
     */
    IWXAPI api;
    @Override
    public void init(Context context, IPayFunction payFunction) {
        mContext = context;
        mPayFunction = payFunction;
        // The same meta-data id both creates the API object and registers the app with it.
        String appId = Utils.getMetaData(context, "wx_appId");
        api = WXAPIFactory.createWXAPI(mContext, appId);  
        api.registerApp(appId);
    }

    @Override
    public void pay(PayParams payParams) {
        if (payParams == null) {
            if (mPayFunction != null) {
                final String desc = mContext.getString(Utils.getStringId(mContext, "jy_null_payparams"));
                mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, desc, this);
            }
        } else {
            // 设置广播接收
            setupAndGetBroadcast();
            // The receiver is registered first, so a result broadcast sent soon after sendReq
            // already finds a listener.
            execPay(payParams);
        }
    }

    @Override
    public String getPayName() {
        return mContext.getString(Utils.getStringId(mContext, "jy_pay_list_activity_wx_pay"));
    }

    @Override
    public int getPayType() {
        return IPay.PAY_TYPE_WECHAT_PAY;
    }

    @Override
    public boolean checkPayAvailable() {
        // Always true.
        return true;
    }

    @Override
    public int getPayIcon() {
        return Utils.getDrawableId(mContext, "jy_wx");
    }
    
    @Override
    public String getPayDesc() {
        return mContext.getString(Utils.getStringId(mContext, "jy_wxpay_desc"));
    }
    
    private void execPay(PayParams params) {
        if (mPayFunction != null) {
            final IPayRequest payRequest = mPayFunction.getPayRequest();
            if (payRequest == null) {
                final String desc = mContext.getString(Utils.getStringId(mContext,
                        "jy_fetch_payargs_error"));
                mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, desc, this);
            } else {
                payRequest.queryWechatpayArgs(params, new ResponseCallback<JSONObject>() {

                    @Override
                    public void onCallback(Response<JSONObject> response) {
                        String appid = null;
                        String partnerid = null;
                        String prepayid = null;
                        String packageValue = null;
                        String noncestr = null;
                        String timestamp = null;
                        String sign = null;
                        String errmsg = null;
                        // Keys are read in order; the first missing one throws, leaving that field
                        // and every later one null, so the emptiness check below fails and the
                        // server message is kept.
                        try {
                            appid = response.getObj().getString("appid");
                            partnerid = response.getObj().getString("partnerid");
                            prepayid = response.getObj().getString("prepayid");
                            // The server key is "wx_package", while the PayReq field is
                            // packageValue.
                            packageValue = response.getObj().getString("wx_package");
                            noncestr = response.getObj().getString("noncestr");
                            timestamp = response.getObj().getString("timestamp");
                            sign = response.getObj().getString("sign");
                        } catch (Exception e) {
                            errmsg = response.getMsg();
                        }
                        // All seven values must be non-empty; a single empty one means nothing is
                        // sent and a failure is reported.
                        if (!TextUtils.isEmpty(appid) &&
                                !TextUtils.isEmpty(partnerid) &&
                                !TextUtils.isEmpty(prepayid) &&
                                !TextUtils.isEmpty(packageValue) &&
                                !TextUtils.isEmpty(noncestr) &&
                                !TextUtils.isEmpty(timestamp) &&
                                !TextUtils.isEmpty(sign)) {
                            PayReq req = new PayReq();
                            req.appId = appid;
                            req.partnerId = partnerid;
                            req.prepayId = prepayid;
                            req.packageValue = packageValue;
                            req.nonceStr = noncestr;
                            req.timeStamp = timestamp;
                            req.sign = sign;
                            // The outcome is not returned by this call; this class learns it only
                            // through mBroadcastReceiver.
                            api.sendReq(req);
                        } else {
                            // Fallback text, so the failure notice always carries a description.
                            if (TextUtils.isEmpty(errmsg)) {
                                errmsg = mContext.getString(Utils.getStringId(mContext,
                                        "jy_fetch_payargs_error"));
                            }
                            mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, errmsg,
                                    WechatPay.this);
                        }
                    }
                });
            }
        }
    }
    
    /**
     * 设置广播接收器
     */
    private void setupAndGetBroadcast() {
        try {
            // Unregistering a receiver that is not registered throws; ignoring that lets repeated
            // pay calls re-register without stacking.
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
        }
        // This action has no ".intent" segment, unlike the other pay classes, and is not returned,
        // so the sender of the result must build the same string from the package name, e.g.
        // com.example.game.action.WXPAYRESULT.
        final String action = mContext.getPackageName() + ".action.WXPAYRESULT";
        
        Log.d("moyoisdk", "init action is " + action);
        final IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13 only senders holding this signature permission, the app itself,
            // reach the receiver.
            mContext.registerReceiver(mBroadcastReceiver, filter, mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }
    
    private void processWxPayResult(int error, String desc) {
        // Mapping: 0 becomes 0, -1 becomes 1, -2 becomes 2, and any other code, e.g. -5, keeps the
        // default 1.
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
