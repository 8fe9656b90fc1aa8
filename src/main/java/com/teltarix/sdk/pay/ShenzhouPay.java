/*
 * Payment-method entry that has a localized name but reports itself unavailable. pay reports
 * PAY_FAILURE with a resource message for any parameters, including null.
 */
package com.teltarix.sdk.pay;

import android.content.Context;

import com.teltarix.sdk.framework.IPayFunction;
import com.teltarix.sdk.framework.PayResult;
import com.teltarix.sdk.params.PayParams;
import com.teltarix.sdk.utils.Utils;

public class ShenzhouPay implements IPay {

    private Context mContext;

    private IPayFunction mPayFunction;

    @Override
    public void init(Context context, IPayFunction payFunction) {
        mContext    = context;
        mPayFunction   = payFunction;
    }

    @Override
    public void pay(PayParams payParams) {
        // Nothing is reported if init received no IPayFunction.
        if (mPayFunction != null) {
            String desc = mContext.getString(Utils.getStringId(mContext, "jy_unimplemention"));
            mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, desc, this);
        }


    }

    @Override
    public String getPayName() {
        return mContext.getString(Utils.getStringId(mContext, "jy_shenzhoufu"));
    }

    @Override
    public int getPayType() {
        return PAY_TYPE_SHENZHOUPAY;
    }

    @Override
    public boolean checkPayAvailable() {
        return false;
    }

    @Override
    public int getPayIcon() {
        return 0;
    }

    @Override
    public String getPayDesc() {
        // The description is null rather than a resource string, so callers that show it must
        // handle null.
        return null;
    }

    @Override
    public String toString() {
        return getPayName();
    }
}
