/*
 * Asks whether to exit and reports the choice through a callback. The constructor disables back
 * presses and outside touches, so only the two buttons close it. Each button dismisses the dialog
 * first and then calls onExitConfirm or onExitCancel if a callback was set.
 */
package com.teltarix.sdk.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.utils.Utils;

public class ExitDialog extends Dialog implements View.OnClickListener {

    private TeltarixSdk.OnExitCallback mOnExitCallback;
    private ImageView mExitImage;

    public ExitDialog(Context context) {
        super(context);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * May be left unset; a click then only dismisses the dialog.
     */
    public void setOnExitCallback(TeltarixSdk.OnExitCallback onExitCallback) {
        this.mOnExitCallback = onExitCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This comes before setContentView, because window features must be requested before the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(Utils.getLayoutId(getContext(), "jy_dialog_exit"));
        mExitImage = (ImageView)findViewById(Utils.getId(getContext(), "exit_image"));
        View exitOk = findViewById(Utils.getId(getContext(),"exit_ok"));
        View exitCancel = findViewById(Utils.getId(getContext(),"exit_cancel"));
        exitOk.setOnClickListener(this);
        exitCancel.setOnClickListener(this);
        updateWindow();
    }

    /**
     * The width is 85% of the screen width, truncated: a 1080 px wide screen gives 918 px. The
     * height is not changed here.
     */
    private void updateWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        attributes.width = (int) (dm.widthPixels * 0.85f);
        window.setAttributes(attributes);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onClick(View v) {
        // Ids are resolved by name on every click; any view other than exit_ok and exit_cancel
        // does nothing.
        if (v.getId() == Utils.getId(getContext(),"exit_ok")) {
            dismiss();
            if (null != mOnExitCallback) {
                mOnExitCallback.onExitConfirm();
            }
        } else if (v.getId() == Utils.getId(getContext(),"exit_cancel")) {
            dismiss();
            if (null != mOnExitCallback) {
                mOnExitCallback.onExitCancel();
            }
        }
    }
}
