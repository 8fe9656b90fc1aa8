/*
 * Shows a list dialog of payment methods, labeled by each IPay's toString, and reports either a
 * pick or a cancel to one listener. mPayListDialog acts as a guard: while it is showing,
 * showPayList does nothing, and both callbacks reset it to null so the next call builds a new
 * dialog.
 */
package com.teltarix.sdk.dlg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.teltarix.sdk.pay.IPay;
import com.teltarix.sdk.utils.Utils;

import java.util.List;

public class PayListShow {
    private Context mContext;
    private AlertDialog mPayListDialog;
    private OnPayListListener mOnPayListListener;

    public interface OnPayListListener{
        public void onPaySelected(IPay pay);
        public void onCancel();

    }

    public PayListShow(Context context){
        mContext=context;
    }

    /**
     * The labels are copied into an array now, but a click indexes back into payList, so row
     * positions must still match the list.
     */
    public void showPayList(final List<IPay> payList){
        if(mPayListDialog==null || !mPayListDialog.isShowing()){
            String[] payItems = new String[payList.size()];
            for(int i=0; i<payList.size(); i++){
                payItems[i] = payList.get(i).toString();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(Utils.getStringId(mContext, "jy_select_paymethod"));
            builder.setItems(payItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mPayListDialog = null;
                    IPay iPay = payList.get(which);
                    if(mOnPayListListener!=null){
                        mOnPayListListener.onPaySelected(iPay);
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mPayListDialog = null;
                    if(mOnPayListListener!=null){
                        mOnPayListListener.onCancel();
                    }
                }
            });
            mPayListDialog = builder.create();
            mPayListDialog.show();
        }
    }

    /**
     * Should be set before the user picks; with a null listener both callbacks only clear the
     * dialog field.
     */
    public void setOnPayShowListener(OnPayListListener listener){
        mOnPayListListener = listener;
    }
}
