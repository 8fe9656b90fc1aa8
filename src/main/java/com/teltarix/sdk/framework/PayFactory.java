package com.teltarix.sdk.framework;

import com.teltarix.sdk.pay.IPay;

import java.util.List;

/**
 * 简单工厂类
 */
public class PayFactory {
    /**
     * Always returns null, so callers must handle a null list.
     */
    public List<IPay> getPayList() {
        return null;
    }

    /**
     * 获取支付方式
     */
    public IPay createPayModule(String userPayType) {
        // Always returns null, whatever userPayType is given.
        return null;
    }
}
