package com.teltarix.sdk.listener;

import com.teltarix.sdk.params.PayParams;

public interface PayCallback {

    /**
     * resultCode is one of framework.PayResult; params is the order the game passed to pay.
     */
    void onPayResult(int resultCode, String resultMsg, PayParams params);
}
