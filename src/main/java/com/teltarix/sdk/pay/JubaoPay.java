/*
 * Starts a payment screen in a separate activity and waits for its result as a broadcast, then
 * forwards the code and description to IPayFunction.notifyPayResult. pay registers
 * mBroadcastReceiver for an action built from the package name, then launches JyouActivity with
 * the wrapper class name, that callback action and the order fields. The receiver unregisters
 * itself on the first broadcast, so each pay call yields at most one result. init must run first,
 * because pay and the getters read the stored context and callback.
 */
package com.teltarix.sdk.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.teltarix.sdk.framework.IPayFunction;
import com.teltarix.sdk.framework.PayResult;
import com.teltarix.sdk.params.PayParams;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.sdk.widget.JyouActivity;
import com.teltarix.sdk.wrapper.JubaoPayWrapper;

public class JubaoPay implements IPay {

    private Context mContext;
    private IPayFunction mPayFunction;

    @Override
    public void init(Context context, IPayFunction payFunction) {
        mContext = context;
        mPayFunction = payFunction;
    }

    @Override
    public void pay(PayParams payParams) {
        // A null PayParams is reported as PAY_FAILURE before any receiver is registered.
        if (payParams == null) {
            String desc = mContext.getString(Utils.getStringId(mContext, "jy_null_payparams"));
            mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, desc, this);
        } else {


            // The receiver is registered before the activity starts, so a result broadcast cannot
            // arrive while nothing is listening.
            final String broadcastAction = setupAndGetBroadcast();
            Intent intent = new Intent(mContext, JyouActivity.class);
            intent.putExtra("extra_awcn", JubaoPayWrapper.class.getName());
            intent.putExtra("callback", broadcastAction);
            intent.putExtra("extra_fullscreen", Utils.isFullScreen(mContext));

            intent.putExtra("server", payParams.getServer());
            // The price in PayParams is in fen, and convertFenToYuan turns it into yuan for the
            // activity; for example, 1000 fen becomes 10 yuan.
            intent.putExtra("price", Utils.convertFenToYuan(payParams.getPrice()));
            intent.putExtra("attach", payParams.getAttach());
            intent.putExtra("subject", payParams.getSubject());
            intent.putExtra("order", payParams.getOrder());
            intent.putExtra("body", payParams.getBody());
            try {
                mContext.startActivity(intent);
            } catch (Exception e) {
                // If the activity cannot start, the receiver registered above is removed and a
                // generic failure is reported.
                mContext.unregisterReceiver(mBroadcastReceiver);
                if (mPayFunction != null) {
                    String desc = mContext.getString(Utils.getStringId(mContext, "jy_unknown"));
                    mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, desc, this);
                }
            }
        }

    }

    @Override
    public String getPayName() {
        return mContext.getString(Utils.getStringId(mContext, "jy_jubao_pay"));
    }

    @Override
    public int getPayType() {
        return IPay.PAY_TYPE_JUBAO_PAY;
    }

    @Override
    public boolean checkPayAvailable() {
        // Reports this method as unavailable, and getPayIcon returns 0 instead of a drawable id.
        return false;
    }

    @Override
    public int getPayIcon() {
        return 0;
    }

    @Override
    public String getPayDesc() {
        return mContext.getString(Utils.getStringId(mContext, "jy_jubaopay_desc"));
    }

    @Override
    public String toString() {
        return getPayName();
    }

    /**
     * Any earlier registration is removed first, and the exception thrown when none exists is
     * ignored, so repeated pay calls never register the receiver twice. The package-specific
     * permission limits delivery to senders that hold it.
     */
    private String setupAndGetBroadcast() {
        try {
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
        }
        String broadcastAction = mContext.getPackageName() + ".intent.action.JUBAOPAYRESULT";
        IntentFilter filter = new IntentFilter(broadcastAction);
        mContext.registerReceiver(mBroadcastReceiver, filter, mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        return broadcastAction;
    }

    private void processJubaoPayResult(int errorCode, String errorDesc) {
        if (mPayFunction != null) {
            mPayFunction.notifyPayResult(errorCode, errorDesc, this);
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first makes the receiver one-shot: later broadcasts for the same
            // action are ignored until pay registers it again.
            mContext.unregisterReceiver(mBroadcastReceiver);
            // With no intent, the result is -1 with a null description.
            int errorCode = -1;
            String errorDesc = null;
            if (intent != null) {
                // RESULT_CODE is passed through unchanged as the notifyPayResult code, and -1 is
                // used when it is absent.
                errorCode = intent.getIntExtra("RESULT_CODE", -1);
                errorDesc = intent.getStringExtra("RESULT_DESC");

            }
            Log.d("moyoisdk", "error : " + errorCode + " , desc : " + errorDesc);
            processJubaoPayResult(errorCode, errorDesc);
        }
    };
}
