package com.teltarix.sdk.request;

import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.params.PayParams;

import org.json.JSONObject;

/***
 * Describe: 支付相关的服务器请求，应答 obj 为应答 json 本身
 */
public interface IPayRequest {
    /** "00": obj is the minor's remaining amount this month, in yuan. */
    void queryGameAmount(String uid, String username, ResponseCallback<Integer> cb);

    /** obj "orderinfo": the signed order string for Alipay. */
    void queryAlipayArgs(PayParams params, ResponseCallback<JSONObject> cb);

    /** obj appid, partnerid, prepayid, wx_package, noncestr, timestamp, sign. */
    void queryWechatpayArgs(PayParams params, ResponseCallback<JSONObject> cb);

    /** obj "pay_info": the pay page URL. */
    void requestSwiftPayUrl(PayParams params, ResponseCallback<JSONObject> cb);

    /** "SUCCESS" when the server settled the payment. */
    void querySandboxArgs(PayParams params, ResponseCallback<JSONObject> cb);

    /** "SUCCESS" when the order is paid. */
    void querySwiftPayResult(String appId, String channel, String orderId, ResponseCallback<JSONObject> cb);
}
