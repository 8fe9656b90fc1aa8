// Stands in for the Alipay SDK's PayTask (com.alipay.sdk:alipaysdk-android, billing). The real one
// cannot return under Robolectric here: its constructor needs the AAR's resources (com.alipay.sdk.R),
// which this build does not make; given them, it answers "5000" in the device clock's first 3 s, and
// otherwise calls Alipay's servers and starts its H5 cashier, an activity Robolectric never runs,
// waiting on it with no time limit.
// Like Alipay on a device with no Alipay account, it reads the signed order (alipay.trade.app.pay)
// and leaves it unpaid: "6001", the payer left the cashier; an order it cannot read is "4000".
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Pays orderInfo ("key=urlencoded value&..."); the map holds resultStatus, result and memo. */
    public synchronized Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> answer = new HashMap<>();
        try {
            Map<String, String> args = new HashMap<>();
            for (String pair : orderInfo.split("&")) {
                int eq = pair.indexOf('=');
                args.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            JSONObject biz = new JSONObject(args.get("biz_content"));
            if (!"alipay.trade.app.pay".equals(args.get("method")) || TextUtils.isEmpty(args.get("sign"))
                    || TextUtils.isEmpty(biz.optString("out_trade_no")) || TextUtils.isEmpty(biz.optString("total_amount"))) {
                throw new IllegalArgumentException(orderInfo);
            }
            return result(answer, "6001", "用户中途取消", "");
        } catch (Exception e) {
            return result(answer, "4000", "订单支付失败", "");
        }
    }

    private static Map<String, String> result(Map<String, String> answer, String status, String memo, String result) {
        answer.put("resultStatus", status);
        answer.put("memo", memo);
        answer.put("result", result);
        return answer;
    }
}
