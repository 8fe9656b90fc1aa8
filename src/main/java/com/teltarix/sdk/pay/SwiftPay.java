/*
 * Runs a payment by first asking the pay request for a payment address, then opening JyouActivity
 * with the SwiftPayWrapper class name, the order fields and that address, and waiting for the
 * outcome as a broadcast. pay checks its inputs and starts the request. The response callback
 * either calls startSwiftPay or reports a failure. startSwiftPay registers the shared receiver
 * before launching the screen and passes the receiver's action as the "callback" extra. The
 * receiver unregisters itself and forwards the received code and description unchanged to
 * IPayFunction.notifyPayResult, and init must run first because every path reads mContext.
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
import com.teltarix.sdk.model.SdkInfo;
import com.teltarix.sdk.params.PayParams;
import com.teltarix.sdk.request.IPayRequest;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.sdk.widget.JyouActivity;
import com.teltarix.sdk.wrapper.SwiftPayWrapper;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class SwiftPay implements IPay {
    
    private IPayFunction mPayFunction;
    private Context mContext;
    
    /**
     * Registered only through setupAndGetBroadcast and removed on its first delivery, so each
     * registration yields at most one result.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering before anything else stops a second broadcast on the same action from
            // reporting twice; the next pay call registers it again.
            mContext.unregisterReceiver(mBroadcastReceiver);
            // Defaults for a null intent: code -1 and a null description, the same values
            // getIntExtra and getStringExtra give when an extra is absent.
            int error = -1;
            String desc = null;
            if (null != intent) {
                error = intent.getIntExtra("RESULT_CODE", -1);
                desc = intent.getStringExtra("RESULT_DESC");
            }
            Log.d("moyoisdk", "error : " + error + " , desc : "
                    + desc);
            // SwiftPay结果处理
            processSwiftPayResult(error, desc);
        }
    };

    @Override
    public void init(Context context, IPayFunction payFunction) {
        mContext = context;
        mPayFunction = payFunction;
    }

    @Override
    public void pay(final PayParams payParams) {
        // A null parameter set fails at once, before any server request or receiver registration.
        if (payParams == null) {
            // 提示参数为空
            final String desc = mContext.getString(Utils.getStringId(mContext, "jy_null_payparams"));
            mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, desc, this);
            return ;
        }
        if (mPayFunction != null) {
            // Without a request object the payment address cannot be fetched, so the flow ends
            // with a failure notice.
            final IPayRequest payRequest = mPayFunction.getPayRequest();
            if (payRequest == null) {
                final String desc = mContext.getString(Utils
                        .getStringId(mContext, "jy_fetch_payargs_error"));
                mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, desc, this);
            } else {
                payRequest.requestSwiftPayUrl(payParams, new ResponseCallback<JSONObject>() {
    
                    @Override
                    public void onCallback(Response<JSONObject> response) {
                        String payUrl = null;
                        String errmsg = null;
                        // getString throws when the JSON lacks "pay_info", and a null body throws
                        // as well; both land in the catch, which keeps the server message instead.
                        try {
                            payUrl = response.getObj().getString("pay_info");
                        } catch (Exception e) {
                            errmsg = response.getMsg();
                        }
                        // Only a non-empty address starts the payment; an empty string takes the
                        // failure branch just like a missing one.
                        if (!TextUtils.isEmpty(payUrl)) {
                            // 发起SwiftPay请求
                            startSwiftPay(payParams, payUrl);
                        } else {
                            // Falls back to a local resource text when the server gave no message,
                            // so the failure notice always carries a description.
                            if (TextUtils.isEmpty(errmsg)) {
                                errmsg = mContext.getString(Utils.getStringId(mContext, "jy_fetch_payargs_error"));
                            }
                            mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, errmsg, SwiftPay.this);
                        }
                    }
                });
            }
        }
    }
    
    /**
     * 拉起SwiftPay
     * 
     * @param payUrl sdk后台提供的支付地址
     */
    private void startSwiftPay(PayParams params, String payUrl) {
        String channel = SdkInfo.get(mContext).getChannel();
        String appId = SdkInfo.get(mContext).getAppId();
        // The receiver must be registered before the screen starts, otherwise a quick result
        // broadcast could arrive while nothing is listening.
        String callback = setupAndGetBroadcast();
        Intent intent = new Intent(mContext, JyouActivity.class);
        // Names the wrapper class the shared host activity should load, so one activity serves
        // several pay types.
        intent.putExtra("extra_awcn", SwiftPayWrapper.class.getName());
        intent.putExtra("callback", callback);
        intent.putExtra("extra_fullscreen", Utils.isFullScreen(mContext));
        intent.putExtra("server", params.getServer());
        intent.putExtra("price", params.getPrice());
        intent.putExtra("attach", params.getAttach());
        intent.putExtra("subject", params.getSubject());
        intent.putExtra("order", params.getOrder());
        intent.putExtra("body", params.getBody());
        intent.putExtra("pay_url", payUrl);
        intent.putExtra("channel", channel);
        intent.putExtra("appid", appId);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            // After a failed launch no result broadcast will come, so the receiver registered
            // above is removed before the failure is reported.
            mContext.unregisterReceiver(mBroadcastReceiver);
            if (mPayFunction != null) {
                final String desc = mContext.getString(Utils.getStringId(mContext, "jy_unknown"));
                mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, desc, this);
            }
        }
    }
    
    private String generateSwiftPayUrlForTest(final String payUrl, PayParams params) {
        Map<String, String> paramMap = new TreeMap<String, String>();
        paramMap.put("server", params.getServer());
        paramMap.put("price", params.getPrice());
        paramMap.put("attach", params.getAttach());
        paramMap.put("subject", params.getSubject());
        paramMap.put("order", params.getOrder());
        paramMap.put("body", params.getBody());
        paramMap.put("itemid", params.getItemid());
        
        String channel = "000000";
        String appId = "1";
        String appUid = "25";
        String amount = paramMap.get("price");
        String appSecret = "YOUR_APP_KEY";
        
        String signStr = channel + appId + appUid + amount + appSecret;
        String sign = Utils.string2MD5(signStr);
        
        paramMap.put("channel", channel);        
        paramMap.put("appid", appId);
        paramMap.put("app_uid", appUid);
        paramMap.put("amount", amount);
        paramMap.put("sign", sign);
        
        StringBuilder paramStrBuilder = new StringBuilder();
        for(Map.Entry<String, String> entry : paramMap.entrySet()) {
            if (null != entry && !TextUtils.isEmpty(entry.getValue())) {
                paramStrBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
        }
        if (paramStrBuilder.length() > 0) {
            paramStrBuilder.deleteCharAt(paramStrBuilder.length() - 1);
        }
        String testUrl = payUrl;
        if (paramStrBuilder.length() > 0) {
            testUrl += ("?" + paramStrBuilder.toString());
        }
        return testUrl;
    }

    @Override
    public String getPayName() {
        // Name, icon and description are resources looked up by name at call time, so they need
        // mContext from init.
        return mContext.getString(Utils.getStringId(mContext, "jy_pay_list_activity_wx_pay"));
    }

    @Override
    public int getPayType() {
        return IPay.PAY_TYPE_SWIFT;
    }

    @Override
    public boolean checkPayAvailable() {
        // Always false, whatever the device or configuration.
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
        // Printing the object yields its localized display name.
        return getPayName();
    }
    
    private String setupAndGetBroadcast() {
        try {
            // Clears any earlier registration of this receiver; unregistering one that is not
            // registered throws, which is ignored, so repeated pay calls never stack
            // registrations.
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
        }
        // The action is scoped to the host package, e.g. package com.example.game gives
        // com.example.game.intent.action.SWIFTPAYRESULT, and is returned so the caller can hand it
        // to the launched screen.
        final String action = mContext.getPackageName() + ".intent.action.SWIFTPAYRESULT";
        final IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 on, this flag keeps other apps from delivering to the receiver.
            mContext.registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13 only senders holding this signature permission, the app itself,
            // reach the receiver.
            mContext.registerReceiver(mBroadcastReceiver, filter, mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        return action;
    }
    
    /**
     * SwiftPay结果处理
     * @param error
     * @param desc
     */
    private void processSwiftPayResult(int error, String desc) {
        // The code is passed through unchanged, unlike the WeChat classes, which remap it; with no
        // pay function the result is dropped.
        if (mPayFunction != null) {
            mPayFunction.notifyPayResult(error, desc, this);
        }
    }
}
