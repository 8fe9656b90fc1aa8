package com.teltarix.sdk.utils;

/**
 * Local Alipay order signing. Signing an order needs the merchant's private key, which the client
 * does not hold: the game server signs every order (IPayRequest.queryAlipayArgs).
 */
public class AlipayHelper {

    /**
     * Returns null: no order can be signed on the device, so Alipay takes the server's.
     */
    public static String getSignedOrderInfo(String price, String subject, String body,
            String order, String attach) {
        return null;
    }
}
