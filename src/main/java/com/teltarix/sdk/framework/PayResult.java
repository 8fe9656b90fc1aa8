package com.teltarix.sdk.framework;

/**
 * 支付结果标识
 */
public class PayResult {
    /**
     * 支付成功
     */
    public static final int PAY_SUCCESS = 0;

    /**
     * 支付失败
     */
    public static final int PAY_FAILURE = 1;

    /**
     * 支付取消
     */
    public static final int PAY_CANCEL = 2;

    /**
     * 支付等待（等待服务器返回结果）
     */
    public static final int PAY_WAITING = 3;

    /**
     * 支付进行中
     */
    public static final int PAY_ONGOING = 4;
}
