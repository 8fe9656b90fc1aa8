package com.teltarix.sdk.framework;

import com.teltarix.sdk.pay.IPay;
import com.teltarix.sdk.request.IPayRequest;

import java.util.List;

/**
 * 支付模块
 */
public interface IPayFunction {

    /**
     * 通知支付结果
     * @param resultCode 支付结果标识
     * @param resultMsg 支付结果描述
     */
    void notifyPayResult(int resultCode, String resultMsg, IPay pay);

    /**
     * Payment channels offered to the user; PayModule fills this list on a background thread.
     */
    List<IPay> getPayList();

    IPayRequest getPayRequest();


}
