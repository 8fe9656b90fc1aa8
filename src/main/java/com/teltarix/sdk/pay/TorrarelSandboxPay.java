/*
 * Offers a sandbox payment channel that is available only when the most recently loaded user is
 * flagged as a sandbox user. A payment is handled by asking the pay function's request object for
 * sandbox arguments, then reporting success or failure from the asynchronous response through the
 * pay function's notifyPayResult. init must run before any method that reads the stored context.
 */
package com.teltarix.sdk.pay;

import android.content.Context;

import com.teltarix.sdk.framework.IPayFunction;
import com.teltarix.sdk.framework.PayResult;
import com.teltarix.sdk.http.Response;
import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.params.PayParams;
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.request.IPayRequest;
import com.teltarix.sdk.user.UserManager;
import com.teltarix.sdk.utils.Utils;

import java.util.List;

import org.json.JSONObject;

public class TorrarelSandboxPay implements IPay {

    private Context mContext;
    private IPayFunction mPayFunction;

    @Override
    public void init(Context context, IPayFunction payFunction) {
        mContext = context;
        mPayFunction = payFunction;
    }

    @Override
    public void pay(PayParams payParams) {
        // A null payParams is reported as a failure with a localized message only when a pay
        // function is set; otherwise the call returns silently.
        if (null == payParams) {
            if (null != mPayFunction) {
                String desc = mContext.getString(Utils.getStringId(mContext, "jy_null_payparams"));
                mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, desc, this);
            }
            return;
        }

        execPay(payParams);
    }

    @Override
    public String getPayName() {
        return mContext.getString(Utils.getStringId(mContext, "jy_pay_list_activity_sandbox_pay"));
    }

    @Override
    public int getPayType() {
        return 10008;
    }

    @Override
    public boolean checkPayAvailable() {
        List<User> usersList = UserManager.get(mContext).loadUsers();
        User currentUser = null;
        if (null != usersList && usersList.size() > 0) {
            // The last entry in the loaded list is treated as the current user, so a null or empty
            // list makes this channel unavailable.
            currentUser = usersList.get(usersList.size() - 1);
        }
        return null != currentUser && currentUser.getIsSandBoxUser() == 1;
    }

    @Override
    public int getPayIcon() {
        return Utils.getDrawableId(mContext, "jy_sandbox");
    }

    @Override
    public String getPayDesc() {
        return mContext.getString(Utils.getStringId(mContext, "jy_sandbox_desc"));
    }

    private void execPay(PayParams payParams) {
        // Without a pay function there is nowhere to report results, so nothing happens.
        if (null != mPayFunction) {
            IPayRequest payRequest = mPayFunction.getPayRequest();
            if (null == payRequest) {
                mPayFunction.notifyPayResult(PayResult.PAY_FAILURE,
                        mContext.getString(Utils.getStringId(mContext, "jy_fetch_payargs_error")), this);
            } else {
                payRequest.querySandboxArgs(payParams, new ResponseCallback<JSONObject>() {

                    @Override
                    public void onCallback(Response<JSONObject> resp) {
                        String code = null;
                        String retMsg = null;

                        // If reading the code throws, the response message is kept for the failure
                        // report and code stays null, which sends the flow to the failure branch.
                        try {
                            code = resp.getCode();
                        } catch (Exception e) {
                            retMsg = resp.getMsg();
                        }

                        if ("SUCCESS".equals(code)) {
                            // On success the code string itself, "SUCCESS", is passed as the
                            // description.
                            mPayFunction.notifyPayResult(0, code, TorrarelSandboxPay.this);
                        } else {
                            // When the code was read without error but was not "SUCCESS", no
                            // message was captured, so the generic fetch-error string is used
                            // instead.
                            if (null == retMsg) {
                                retMsg = mContext.getString(Utils.getStringId(mContext, "jy_fetch_payargs_error"));
                            }
                            mPayFunction.notifyPayResult(1, retMsg, TorrarelSandboxPay.this);
                        }
                    }

                });
            }
        }
    }

}
