/*
 * Builds the form for each payment request and sends it through ServerRequest.post, which runs it
 * on a worker thread and delivers the answer on the main thread. The four order calls share
 * order(), which reads the current user's id from UserManager, so a user must be stored before any
 * of them. queryGameAmount and querySwiftPayResult take their ids as arguments instead.
 */
package com.teltarix.sdk.request;

import android.content.Context;

import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.params.PayParams;
import com.teltarix.sdk.user.UserManager;
import com.teltarix.sdk.utils.Utils;

import org.json.JSONObject;

import java.util.HashMap;

/***
 * Describe: 支付请求实现，下单请求带上当前用户与订单参数
 */
public class PayRequestImpl extends ServerRequest implements IPayRequest {

    public PayRequestImpl(Context context) {
        super(context);
    }

    @Override
    public void queryGameAmount(String uid, String username, ResponseCallback<Integer> cb) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("username", username);
        post("pay/gameAmount", params, new JsonFormatter<Integer>() {
            @Override
            protected Integer toObj(JSONObject answer) {
                // obj is null when the answer has no amount key; a present amount is read with
                // optInt, so a non-numeric value becomes 0.
                return answer.has("amount") ? answer.optInt("amount") : null;
            }
        }, cb);
    }

    @Override
    public void queryAlipayArgs(PayParams params, ResponseCallback<JSONObject> cb) {
        post("pay/alipay", order(params), jsonFormatter(), cb);
    }

    @Override
    public void queryWechatpayArgs(PayParams params, ResponseCallback<JSONObject> cb) {
        HashMap<String, String> order = order(params);
        // WeChat pay also needs the WeChat app id from the manifest meta-data key wx_appId, the
        // same key WexinLogin reads.
        order.put("wx_appid", Utils.getMetaData(mContext, "wx_appId"));
        post("pay/wechat", order, jsonFormatter(), cb);
    }

    @Override
    public void requestSwiftPayUrl(PayParams params, ResponseCallback<JSONObject> cb) {
        post("pay/swiftpay", order(params), jsonFormatter(), cb);
    }

    @Override
    public void querySandboxArgs(PayParams params, ResponseCallback<JSONObject> cb) {
        post("pay/sandbox", order(params), jsonFormatter(), cb);
    }

    @Override
    public void querySwiftPayResult(String appId, String channel, String orderId,
            ResponseCallback<JSONObject> cb) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("order_id", orderId);
        post("pay/swiftpayResult", params, jsonFormatter(), cb);
    }

    private HashMap<String, String> order(PayParams params) {
        HashMap<String, String> order = new HashMap<String, String>();
        // The user returned here is used with no null check, so this needs a stored current user.
        order.put("uid", UserManager.get(mContext).loadCurrentUser().getId());
        order.put("subject", params.getSubject());
        order.put("price", params.getPrice());
        order.put("order", params.getOrder());
        order.put("body", params.getBody());
        order.put("server", params.getServer());
        order.put("attach", params.getAttach());
        order.put("itemid", params.getItemid());
        return order;
    }
}
