package com.teltarix.sdk.framework;

import com.teltarix.sdk.listener.PayCallback;
import com.teltarix.sdk.params.PayParams;

/**
 * 支付模块
 */
public interface IUserPay {

    /**
     * 支付
     * @param payParams 支付参数
     * @param cb 异步回调接口
     */
    void pay(PayParams payParams, PayCallback cb);
}
