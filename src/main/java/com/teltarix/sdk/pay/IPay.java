/*
 * Contract that each payment method implements: init with a context and a result target, pay with
 * parameters, and getters for name, type code, availability, icon and description.
 */
package com.teltarix.sdk.pay;

import android.content.Context;

import com.teltarix.sdk.framework.IPayFunction;
import com.teltarix.sdk.params.PayParams;

public interface IPay {
    /**
     * Type codes returned by getPayType, one per payment method.
     */
    int PAY_TYPE_ALIPAY          = 10001;
    int PAY_TYPE_WECHATPLUGINPAY = 10002;
    int PAY_TYPE_SHENZHOUPAY     = 10003;
    int PAY_TYPE_SWIFT           = 10004;
    int PAY_TYPE_YEE_PAY         = 10005;
    int PAY_TYPE_JUBAO_PAY       = 10006;
    int PAY_TYPE_WECHAT_PAY      = 10007;

    void init(Context context, IPayFunction payFunction);

    void pay(PayParams payParams);

    String getPayName();

    int getPayType();

    boolean checkPayAvailable();

    int getPayIcon();

    String getPayDesc();
}
