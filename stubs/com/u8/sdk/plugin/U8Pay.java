// Stand-in for the U8 SDK's pay plug-in (see U8SDK): the order goes to TeltarixSdk.pay, and its
// result code goes back to the U8 listener.
package com.u8.sdk.plugin;

import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.framework.PayResult;
import com.teltarix.sdk.listener.PayCallback;
import com.u8.sdk.PayParams;
import com.u8.sdk.U8SDK;

public class U8Pay {
    private static U8Pay instance;

    public static synchronized U8Pay getInstance() {
        if (instance == null) instance = new U8Pay();
        return instance;
    }

    public void pay(PayParams params) {
        com.teltarix.sdk.params.PayParams order = new com.teltarix.sdk.params.PayParams();
        order.setItemid(params.getProductId());
        order.setSubject(params.getProductName());
        order.setBody(params.getProductDesc());
        order.setPrice(String.valueOf(params.getPrice() * 100)); // yuan to fen
        order.setOrder(params.getOrderID());
        order.setServer(params.getServerName());
        order.setAttach(params.getExtension());
        final U8SDK sdk = U8SDK.getInstance();
        TeltarixSdk.pay(sdk.getContext(), order, new PayCallback() {
            public void onPayResult(int resultCode, String resultMsg, com.teltarix.sdk.params.PayParams payParams) {
                switch (resultCode) {
                    case PayResult.PAY_SUCCESS:
                        sdk.onResult(U8SDK.CODE_PAY_SUCCESS, resultMsg);
                        break;
                    case PayResult.PAY_FAILURE:
                        sdk.onResult(U8SDK.CODE_PAY_FAIL, resultMsg);
                        break;
                    case PayResult.PAY_CANCEL:
                        sdk.onResult(U8SDK.CODE_PAY_CANCEL, resultMsg);
                        break;
                    default:
                        sdk.onResult(U8SDK.CODE_PAY_UNKNOWN, resultMsg);
                        break;
                }
            }
        });
    }
}
