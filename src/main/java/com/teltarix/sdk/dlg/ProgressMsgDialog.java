/*
 * Shows a top-aligned, non-cancelable status dialog that starts in a loading state and can switch
 * to success or failure. Callers set the title and tips before show(), which applies them and
 * resets the icons and button to loading on every call. setSuccessMessage and setFailureMessage
 * then swap the visible icon and the text. Success closes the dialog either at once or after a
 * one-second timer, while failure shows a button whose click dismisses it.
 */
package com.teltarix.sdk.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltarix.sdk.utils.Utils;

public class ProgressMsgDialog extends Dialog implements View.OnClickListener{

    private TextView mTipsText;
    private TextView mTitleText;
    private String mTitle;
    private String mTips;
    /**
     * When set, it replaces mTitle in show() because it is applied second.
     */
    private CharSequence styleTitle;

    /**
     * Both are 1000 ms, so a delayed close comes about one second after setSuccessMessage.
     */
    private final int SUCCESS_WAITING_TIME = 1000;
    private final int SUCCESS_INTERVAL_TIME = 1000;

    private ImageView mTrueImage;
    private ImageView mWarningImage;
    private ProgressBar mLoadingProgress;
    private Button mConfirmButton;

    public ProgressMsgDialog(Context context) {
        super(context);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Places the window at the top and stretches it horizontally.
        window.getAttributes().gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
        window.setWindowAnimations(android.R.style.Animation_Dialog);
        window.setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views exist only after onCreate, which runs on the first show(). The setters below
        // therefore only store values, and setSuccessMessage and setFailureMessage need show() to
        // have run first.
        setContentView(Utils.getLayoutId(getContext(), "jy_dialog_waiting_login"));
        initView();
    }

    private void initView() {
        mTitleText = (TextView)findViewById(Utils.getId(getContext(), "text_title"));
        mLoadingProgress = (ProgressBar)findViewById(Utils.getId(getContext(), "pb_loading"));
        mTrueImage = (ImageView)findViewById(Utils.getId(getContext(), "ic_true"));
        mWarningImage = (ImageView)findViewById(Utils.getId(getContext(), "ic_warning"));
        mTipsText = (TextView)findViewById(Utils.getId(getContext(), "text_content"));
        mConfirmButton = (Button)findViewById(Utils.getId(getContext(), "btn_failed"));
        mConfirmButton.setOnClickListener(this);
    }

    /**
     * A null value leaves that view's existing text unchanged when show() runs.
     */
    public void setProgressContent(String title, String tips){
        this.mTitle = title;
        this.mTips = tips;
    }

    public void setStyleTitle(CharSequence style){
        this.styleTitle = style;
    }

    @Override
    public void show() {
        // super.show() must come first because on the first call it triggers onCreate, which finds
        // the views used below.
        super.show();
        if(mTitle != null) {
            mTitleText.setText(mTitle);
        }
        if (styleTitle != null){
            mTitleText.setText(styleTitle);
        }
        if(mTips != null) {
            mTipsText.setText(mTips);
        }
        mLoadingProgress.setVisibility(View.VISIBLE);
        mTrueImage.setVisibility(View.GONE);
        mWarningImage.setVisibility(View.GONE);
        mConfirmButton.setVisibility(View.GONE);
    }

    /**
     * The failure button is the only view registered with this listener.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * With delayClose, a CountDownTimer closes the dialog about one second later; without it, the
     * dialog is dismissed right after the success state is set.
     */
    public void setSuccessMessage(String tips, boolean delayClose){
        mLoadingProgress.setVisibility(View.GONE);
        mTrueImage.setVisibility(View.VISIBLE);
        mWarningImage.setVisibility(View.GONE);
        mTipsText.setText(tips);
        mConfirmButton.setVisibility(View.GONE);
        if(delayClose){
            new CountDownTimer(SUCCESS_WAITING_TIME, SUCCESS_INTERVAL_TIME){
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // Skips the dismiss if the dialog was already closed during the wait.
                    if (isShowing()) {
                        dismiss();
                    }
                }
            }.start();
        }else {
            dismiss();
        }
    }

    /**
     * The dialog stays open until the button is clicked, since it cannot be canceled.
     */
    public void setFailureMessage(String tips){
        mLoadingProgress.setVisibility(View.GONE);
        mTrueImage.setVisibility(View.GONE);
        mWarningImage.setVisibility(View.VISIBLE);
        mTipsText.setText(tips);
        mConfirmButton.setVisibility(View.VISIBLE);
    }
}
