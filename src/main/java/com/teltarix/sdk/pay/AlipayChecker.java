/*
 * Verifies the RSA signature on an Alipay payment result against a fixed public key and returns
 * one of three int codes.
 */
package com.teltarix.sdk.pay;

import com.teltarix.sdk.utils.RSA;

import org.json.JSONObject;

public class AlipayChecker {

    public static final int RESULT_INVALID_PARAM       = 0;
    public static final int RESULT_CHECK_SIGN_FAILED   = 1;
    public static final int RESULT_CHECK_SIGN_SUCCEED  = 2;
    private AliPayResult mPayResult;

    //支付宝开放平台public key，支付宝开放平台->开发服务->查看公钥
    private static final String RSA_ALIPAY_PUBLIC ="MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDDI6d306Q8fIfCOaTXyiUeJHkrIvYISRcc73s3vF1ZT7XN8RNPwJxo8pWaJMmvyTn9N4HQ632qJBVHf8sxHi/fEsraprwCtzvzQETrNRwVxLO5jVmRGi60j8Ue1efIlzPXV9je9mkjzOmdssymZkh2QhUrCmZYI/FCEa3/cNMW0QIDAQAB";

    public AlipayChecker(AliPayResult payResult) {
        mPayResult = payResult;
    }


    /**
     * Parses the result string as JSON and reads sign_type, sign and
     * alipay_trade_app_pay_response; any parse error or missing key gives RESULT_INVALID_PARAM.
     * The value starts as RESULT_CHECK_SIGN_SUCCEED and drops to RESULT_CHECK_SIGN_FAILED only
     * when RSA.doCheck rejects the signature.
     */
    public int checkSignV2() {
        //先判断参数合法性
        //对支付结果中的待签名参数及签名验证

        int retVal = RESULT_CHECK_SIGN_SUCCEED;
        try {
            JSONObject jobj = new JSONObject(mPayResult.getResult());
            //这里的sign_type为RSA或RSA2，此处仅对RSA验签
            String sign_type = jobj.getString("sign_type");

            String sign = jobj.getString("sign");
            String signed_content = jobj.getString("alipay_trade_app_pay_response");

            if (sign_type!=null && sign_type.equalsIgnoreCase("RSA")) {
                boolean checkSuccess = RSA.doCheck(signed_content, sign, RSA_ALIPAY_PUBLIC);
                if (!checkSuccess) {
                    retVal = RESULT_CHECK_SIGN_FAILED;
                }
            }
        } catch (Exception e) {
            retVal = RESULT_INVALID_PARAM;
        }

        return retVal;
    }

}
