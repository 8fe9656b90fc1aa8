/*
 * Opens JyouActivity with the YeePayWrapper class name and waits for a result broadcast,
 * forwarding the received code and description unchanged to IPayFunction. pay registers the
 * receiver first and passes its action as the "callback" extra. A failed launch unregisters the
 * receiver and reports a failure.
 */
package com.teltarix.sdk.pay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.teltarix.sdk.framework.IPayFunction;
import com.teltarix.sdk.framework.PayResult;
import com.teltarix.sdk.params.PayParams;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.sdk.widget.JyouActivity;
import com.teltarix.sdk.wrapper.YeePayWrapper;

public class YeePay implements IPay {

    
    private IPayFunction mPayFunction;
    private Context mContext;
    /**
     * Removed on its first delivery; a null intent gives code -1 and a null description.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            int error = -1;
            String desc = null;
            if (null != intent) {
                error = intent.getIntExtra("RESULT_CODE", -1);
                desc = intent.getStringExtra("RESULT_DESC");
            }
            Log.d("moyoisdk", "error : " + error + " , desc : "
                    + desc);
            processYeePayResult(error, desc);
        }
    };

    @Override
    public void init(Context context, IPayFunction payFunction) {
        mContext = context;
        mPayFunction = payFunction;
    }

    @Override
    public void pay(PayParams payParams) {
        // A null parameter set fails before any receiver is registered.
        if (payParams == null) {
            // 提示参数为空
            final String desc = mContext.getString(Utils.getStringId(mContext, "jy_null_payparams"));
            mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, desc, this);
            return ;
        }
        // Registered before the launch so a quick result is not missed.
        String callback = setupAndGetBroadcast(); 
        Intent intent = new Intent(mContext, JyouActivity.class);
        // Only the wrapper name, the callback action and the fullscreen flag are passed; unlike
        // SwiftPay, no order fields reach the screen.
        intent.putExtra("extra_awcn", YeePayWrapper.class.getName());
        intent.putExtra("callback", callback);
        intent.putExtra("extra_fullscreen", Utils.isFullScreen(mContext));
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            // After a failed launch no broadcast will follow, so the receiver is removed before
            // reporting.
            mContext.unregisterReceiver(mBroadcastReceiver);
            if (mPayFunction != null) {
                final String desc = mContext.getString(Utils.getStringId(mContext, "jy_unknown"));
                mPayFunction.notifyPayResult(PayResult.PAY_FAILURE, desc, this);
            }
        }
    }

    @Override
    public String getPayName() {
        return mContext.getString(Utils.getStringId(mContext, "jy_yee_pay"));
    }

    @Override
    public int getPayType() {
        return IPay.PAY_TYPE_YEE_PAY;
    }

    @Override
    public boolean checkPayAvailable() {
        // Always false.
        return false;
    }

    @Override
    public int getPayIcon() {
        // Returns 0, not a drawable id, and getPayDesc returns null, so callers must cope with
        // both.
        return 0;
    }

    @Override
    public String getPayDesc() {
        return null;
    }
    
    @Override
    public String toString() {
        return getPayName();
    }
    
    private String setupAndGetBroadcast() {
        try {
            // Unregistering an unregistered receiver throws; ignoring that lets repeated pay calls
            // re-register without stacking.
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
        }
        // Package-scoped, e.g. com.example.game.intent.action.YEEPAYRESULT, and returned for the
        // "callback" extra.
        final String action = mContext.getPackageName() + ".intent.action.YEEPAYRESULT";
        final IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before Android 13 only senders holding this signature permission, the app itself,
            // reach the receiver.
            mContext.registerReceiver(mBroadcastReceiver, filter, mContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        return action;
    }
    
    /**
     * YeePay结果处理
     * @param error
     * @param desc
     */
    private void processYeePayResult(int error, String desc) {
        // The code is forwarded as received, with no remapping; with no pay function the result is
        // dropped.
        if (mPayFunction != null) {
            mPayFunction.notifyPayResult(error, desc, this);
        }
    }

}
