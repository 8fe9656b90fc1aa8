/*
 * Runs an Alipay payment for the IPay contract and reports the outcome through
 * IPayFunction.notifyPayResult. pay hands non-null parameters to execPay, which asks the server
 * for an order string through the IPayRequest supplied by IPayFunction. payInWorkerThread then
 * calls PayTask.payV2 on a new thread and posts the result map to PrivateHandler on the main
 * looper. The handler calls parseAlipayResult, which maps Alipay's resultStatus to a result code
 * and checks the signature with AlipayChecker on success. init must run first, because pay and the
 * name, icon and description getters read the stored context.
 */
package com.teltarix.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.teltarix.sdk.framework.IPayFunction;
import com.teltarix.sdk.framework.PayResult;
import com.teltarix.sdk.http.Response;
import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.params.PayParams;
import com.teltarix.sdk.request.IPayRequest;
import com.teltarix.sdk.utils.AlipayHelper;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支付宝支付
 */
public class Alipay implements IPay {

    private Context mContext;

    private IPayFunction mPayFunction;

    private PrivateHandler mPrivateHandler;

    @Override
    public void init(Context context, IPayFunction payFunction) {
        mContext       = context;
        mPayFunction   = payFunction;
        // Created here so that the handler runs on this context's main looper.
        mPrivateHandler = new PrivateHandler(context, this);
    }


    @Override
    public void pay(PayParams payParams) {
        // A null PayParams is reported as PAY_FAILURE and no request is made; if no IPayFunction
        // was given, nothing is reported.
        if (payParams == null) {
            if (mPayFunction != null) {
                String desc = mContext.getString(Utils.getStringId(mContext, "jy_null_payparams"));
                mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, desc, this);
            }
        } else {
            execPay(payParams);
        }

    }

    @Override
    public String toString() {
        // Returns the localized payment name, so init must already have run.
        return getPayName();
    }

    /**
     * Maps resultStatus to the code passed to notifyPayResult. 9000 with a verified signature
     * gives 0, 9000 with a failed check gives 1, 8000 gives 3, 6001 gives 2, and anything else,
     * including a missing status, gives 1. The memo is the description in every case except a
     * failed signature check, which uses a resource string.
     */
    private void parseAlipayResult(Map<String, String> result) {
        Log.d("moyoisdk", "the result is " + result);
        AliPayResult payResult = new AliPayResult(result);
        // Despite the variable name, this holds the memo text, and it becomes the description sent
        // to the caller.
        String tradeStatus = payResult.getMemo();
        String resultStatus = payResult.getResultStatus();
        Log.d("moyoisdk", "tradeStatus : " + tradeStatus);
        if (TextUtils.equals(resultStatus, "9000")) {
            // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
            // check the signature of the result
            AlipayChecker checker = new AlipayChecker(payResult);
            int ret = checker.checkSignV2();
            // Only RESULT_CHECK_SIGN_SUCCEED counts as success; RESULT_CHECK_SIGN_FAILED and
            // RESULT_INVALID_PARAM both take the failure branch.
            if (ret == AlipayChecker.RESULT_CHECK_SIGN_SUCCEED) {
                if (mPayFunction != null) {
                    mPayFunction.notifyPayResult(0, tradeStatus, this);
                }
            } else {
                if (mPayFunction != null) {
                    String desc = mContext.getString(Utils.getStringId(mContext, "jy_check_sign_failed"));
                    mPayFunction.notifyPayResult(1, desc, this);
                }
            }
        } else if (TextUtils.equals(resultStatus, "8000")) {
            // 判断resultStatus 为“8000”则代表支付结果确认中，状态码代表含义可参考接口文档
            if (mPayFunction != null) {
                mPayFunction.notifyPayResult(3, tradeStatus, this);
            }

        } else if (TextUtils.equals(resultStatus, "6001")) {
            // 判断resultStatus 为”6001“则代表用户主动取消，状态码代表含义可参考接口文档
            if (mPayFunction != null) {
                mPayFunction.notifyPayResult(2, tradeStatus, this);
            }

        } else {
            if (mPayFunction != null) {
                mPayFunction.notifyPayResult(1, tradeStatus, this);
            }
        }
    }

    @Override
    public String getPayName() {
        return mContext.getString(Utils.getStringId(mContext, "jy_pay_list_activity_ali_pay"));
    }


    @Override
    public int getPayType() {
        return IPay.PAY_TYPE_ALIPAY;
    }

    @Override
    public boolean checkPayAvailable() {
        // Always reports this method as available, unlike JubaoPay and ShenzhouPay, which return
        // false.
        return true;
    }

    @Override
    public int getPayIcon() {
        return Utils.getDrawableId(mContext, "jy_alipay_icon");
    }

    @Override
    public String getPayDesc() {
        return mContext.getString(Utils.getStringId(mContext, "jy_alipay_activity_alipay"));
    }

    /**
     * payV2 returns only when the payment flow ends, so it runs on a new thread, and its result is
     * posted back to the main looper.
     */
    private void payInWorkerThread(final String payArgs) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                Log.d("moyoisdk", "payArgs : " + payArgs);
                // init must have received an Activity, because the context is cast for PayTask.
                final PayTask alipay = new PayTask((Activity) mContext);
                try {
                    final Map<String, String> result = alipay.payV2(payArgs, true);
                    Message msg = new Message();
                    // 1 is the only message code that PrivateHandler acts on.
                    msg.what = 1;
                    msg.obj = result;
                    mPrivateHandler.sendMessage(msg);
                } catch (Exception e) {
                    Log.d("moyoisdk", "pay exception is " + e.toString());
                }
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private void execPay(final PayParams payParams) {
        Log.d("moyoisdk", "");
        String payArgs = generateArgsLocal(payParams); // 本地拼接订单信息
        if (!TextUtils.isEmpty(payArgs)) {
        }

        execPayAfterGetPayInfoFromServer(payParams);
    }

    /**
     * With no IPayFunction there is nowhere to report, so the method returns silently; a missing
     * IPayRequest is reported as PAY_FAILURE.
     */
    public void execPayAfterGetPayInfoFromServer(final PayParams payParams) {
        if (mPayFunction == null) return;
        IPayRequest payRequest = mPayFunction.getPayRequest();
        if (payRequest == null) {
            mPayFunction.notifyPayResult(PayResult.PAY_FAILURE,
                    mContext.getString(Utils.getStringId(mContext, "jy_fetch_payargs_error")), this);
        } else {
            payRequest.queryAlipayArgs(payParams, new ResponseCallback<JSONObject>() {
                @Override
                public void onCallback(Response<JSONObject> response) {
                    String payArgs = null;
                    String errMsg = null;
                    // Any failure reading orderinfo, such as a null object or a missing key, falls
                    // back to the server's message; an empty orderinfo is treated like a missing
                    // one.
                    try {
                        payArgs = response.getObj().getString("orderinfo");
                        Log.d("moyoisdk", "the order info is " + payArgs);
                    } catch(Exception e) {
                        errMsg = response.getMsg();
                    }
                    if (!TextUtils.isEmpty(payArgs)) {
                        payInWorkerThread(payArgs);
                    } else {
                        // If the server gave no message either, a generic fetch-error string is
                        // used.
                        if (TextUtils.isEmpty(errMsg)) {
                            errMsg = mContext.getString(Utils.getStringId(mContext, "jy_fetch_payargs_error"));
                        }
                        mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, errMsg, Alipay.this);
                    }
                }
            });
        }
    }


    /**
     * Passes the price, subject, body, order and attach fields to AlipayHelper, which returns a
     * signed order string; null parameters give null.
     */
    private String generateArgsLocal(PayParams payParams) {
        if (payParams == null) {
            return null;
        } else {
            String price = payParams.getPrice();
            String subject = payParams.getSubject();
            String body = payParams.getBody();
            String order = payParams.getOrder();
            String attach = payParams.getAttach();
            return AlipayHelper.getSignedOrderInfo(price, subject, body, order, attach);
        }
    }

    /**
     * Static, and holds Alipay only through a WeakReference, so queued messages do not keep the
     * payment object alive.
     */
    static class PrivateHandler extends Handler {

        private WeakReference<Alipay> mAlipay;

        public PrivateHandler(Context context, Alipay alipay) {
            super(context.getMainLooper());
            mAlipay = new WeakReference<Alipay>(alipay);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: { //支付宝支付
                    Log.d("moyoisdk", "result : " + msg.obj);
                    // If the Alipay instance has been collected, the result is dropped and no one
                    // is notified.
                    if (mAlipay != null && mAlipay.get() != null) {
                        Map<String, String> result = null;
                        try {
                            result = (Map<String, String>) msg.obj;
                        } catch(Exception e) {
                            Log.d("moyoisdk", "the err is " + e.toString());
                        }
                        mAlipay.get().parseAlipayResult(result);
                    }
                    break;
                }
            }
        }
    }
}
