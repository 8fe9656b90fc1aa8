/*
 * Resets a forgotten password using a phone number, an SMS captcha and a new password. The
 * constructor sets up the window and a main-looper Handler. onCreate inflates the layout by name,
 * binds the views, resumes any running captcha countdown and sizes the window. Fetching a captcha
 * checks the phone number and requests an SMS. On success, notifyCaptchaFetchResult stores the
 * send time in preferences and starts a 60 s countdown on the fetch text, and setCountDown(null)
 * reads that time to resume the countdown in a new dialog. Submit checks all three fields and
 * passes them to IUserFunction.forgetPassword; a caller can mark the phone field through
 * setAccountError.
 */
package com.teltarix.sdk.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltarix.sdk.framework.IUserFunction;
import com.teltarix.sdk.http.Response;
import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.SMSCountDownTimer;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.sdk.utils.VerifyInfo;

import java.util.HashMap;

public class ForgetPasswordDialog extends Dialog implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    // 回调
    private IUserFunction mUserFunction;
    /**
     * Bound to the main looper so that the captcha result is applied on the UI thread.
     */
    private Handler mHandler;

    // UI控件
    private TextView mTitleName;
    private Button mBackButton;
    private EditText mCellphoneInput;
    private ImageButton mCellphoneClear;
    private EditText mCaptchaInput;
    private TextView mCaptchaText;
    private EditText mPasswordInput;
    private ImageButton mPasswordClear;
    private CheckBox mShowPassWord;
    private ImageView mSubmitButton;

    private Activity mActivity;
    /**
     * At most one timer is kept, because setCountDown cancels the previous one before replacing
     * it.
     */
    private SMSCountDownTimer mSMSCountDownTimer;

    public ForgetPasswordDialog(Context context, IUserFunction userFunction) {
        super(context);
        mUserFunction = userFunction;
        mActivity = (Activity) context;
        mHandler = new Handler(mActivity.getMainLooper());
        setCanceledOnTouchOutside(false);
        Window window = this.getWindow();
        // Requested in the constructor because window features must be set before setContentView
        // runs in onCreate.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setWindowAnimations(android.R.style.Animation_Dialog);
        window.setBackgroundDrawable(this.getContext().getResources().getDrawable(android.R.color.transparent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Utils.getLayoutId(getContext(),"jy_dialog_forget_password"));
        initView();
        initData();
        updateWindow();
    }

    /**
     * Uses the same sizing as the change-password dialog: landscape takes 65% by 85% of the
     * screen, portrait takes 90% by 50%. A 720x1280 portrait screen gives 648x640 px.
     */
    public void updateWindow() {
        Window window = this.getWindow();
        WindowManager.LayoutParams wAttrs = window.getAttributes();
        int orientation = getContext().getResources().getConfiguration().orientation;
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            wAttrs.width = (int) (dm.widthPixels * 0.65f);
            wAttrs.height = (int) (dm.heightPixels * 0.85f);
        } else {
            wAttrs.width = (int) (dm.widthPixels * 0.90f);
            wAttrs.height = (int) (dm.heightPixels * 0.5f);
        }
        window.setAttributes(wAttrs);
    }

    /**
     * The phone field is bound to the edit_account id, the captcha trigger is the fetch_captcha
     * text view, and the submit control is the btn_register image view.
     */
    private void initView() {
        mTitleName = (TextView) findViewById(Utils.getId(getContext(),"text_title"));
        mBackButton = (Button) findViewById(Utils.getId(getContext(),"btn_title_back"));
        mCellphoneInput = (EditText) findViewById(Utils.getId(getContext(),"edit_account"));
        mCellphoneClear = (ImageButton) findViewById(Utils.getId(getContext(),"clear_edit_account"));
        mCaptchaInput = (EditText) findViewById(Utils.getId(getContext(),"edit_captcha"));
        mCaptchaText = (TextView) findViewById(Utils.getId(getContext(),"fetch_captcha"));
        mPasswordInput = (EditText) findViewById(Utils.getId(getContext(),"edit_password"));
        mPasswordClear = (ImageButton) findViewById(Utils.getId(getContext(),"clear_edit_password"));
        mShowPassWord = (CheckBox) findViewById(Utils.getId(getContext(),"check_show_password"));
        mSubmitButton = (ImageView) findViewById(Utils.getId(getContext(),"btn_register"));

        mBackButton.setOnClickListener(this);
        mCellphoneClear.setOnClickListener(this);
        mCaptchaText.setOnClickListener(this);
        mPasswordClear.setOnClickListener(this);
        mShowPassWord.setOnCheckedChangeListener(this);
        mSubmitButton.setOnClickListener(this);
    }

    private void initData() {
        mTitleName.setText(Utils.getStringId(getContext(),"jy_dialog_forgot_2"));
        // Null makes setCountDown work out the remaining time from the stored send time, so a
        // countdown started in an earlier dialog keeps running here.
        setCountDown(null);
    }

    @Override
    public void onClick(View v) {
        // Each click resolves the ids by name and compares them with the clicked view's id;
        // unmatched views are ignored.
        int id = v.getId();
        int btnTitleBackId = Utils.getId(getContext(),"btn_title_back");
        int clearButtonAId = Utils.getId(getContext(),"clear_edit_account");
        int btnGetCaptchaId = Utils.getId(getContext(),"fetch_captcha");
        int clearButtonPId = Utils.getId(getContext(),"clear_edit_password");
        int btnChangeId = Utils.getId(getContext(),"btn_register");
        if (id == btnTitleBackId) {
            cancel();
        } else if (id == clearButtonAId) {
            mCellphoneInput.setText("");
            mCellphoneInput.requestFocus();
            mCellphoneInput.setError(null);
        } else if (id == btnGetCaptchaId) {
            // Without a user function the captcha request is skipped, and no message is shown.
            if (mUserFunction != null) {
                final String account = mCellphoneInput.getText().toString();
                // An invalid number marks the phone field and sends no request.
                if (!VerifyInfo.verifyCellphone(account)) {
                    VerifyInfo.setWidgetError(mCellphoneInput,
                            "手机号码为11位纯数字");
                } else {
                    mUserFunction.getUserRequest().fetchCaptcha(account,
                            new ResponseCallback<Void>() {
                                @Override
                                public void onCallback(Response<Void> response) {
                                    // This starts as false, so any code other than "00" is a
                                    // failure carrying the server's message. A null response uses
                                    // the local send-failed string.
                                    boolean success = false;
                                    String tips;
                                    if (response == null) {
                                        success = false;
                                        tips =
                                                mActivity
                                                        .getString(Utils.getStringId(getContext(),"jy_activity_sms_send_fail"));
                                    } else if ("00".equals(response
                                            .getCode())) {
                                        success = true;
                                        tips =
                                                mActivity
                                                        .getString(Utils.getStringId(getContext(),"jy_activity_sms_verify_success"));
                                    } else {
                                        tips = response.getMsg();
                                    }
                                    notifyCaptchaFetchResult(success, tips);
                                }
                            });
                }
            }
        } else if (id == clearButtonPId) {
            mPasswordInput.setText("");
            mPasswordInput.requestFocus();
            mPasswordInput.setError(null);
        } else if (id == btnChangeId) {
            String phoneNumber = mCellphoneInput.getText().toString();
            String captcha = mCaptchaInput.getText().toString();
            String password = mPasswordInput.getText().toString();
            // Any empty field stops the submit with a short toast before the format checks run.
            if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(captcha)
                    || TextUtils.isEmpty(password)) {
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(getContext(),
                                Utils.getStringId(getContext(),"jy_forget_less_info"), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Checks run in the order phone, captcha, password; only the first failure is
                // marked and nothing is sent.
                if (!VerifyInfo.verifyCellphone(phoneNumber)) {
                    VerifyInfo.setWidgetError(mCellphoneInput, "手机号码为11位纯数字");
                } else if (!VerifyInfo.verifyCaptcha(captcha)) {
                    String error =
                            mActivity
                                    .getString(Utils.getStringId(getContext(),"jy_activity_sms_verify_empty"));
                    VerifyInfo.setWidgetError(mCaptchaInput, error);
                } else if (!VerifyInfo.verifyPassword(password)) {
                    VerifyInfo
                            .setWidgetError(mPasswordInput,
                                    "6-20位任意字符(不含空格)，不和示例平台通行证相同");
                } else {
                    // The map uses the keys phone_number, captcha and password. The outcome is not
                    // handled in this dialog.
                    final HashMap<String, String> info =
                            new HashMap<String, String>();
                    info.put("phone_number", phoneNumber);
                    info.put("captcha", captcha);
                    info.put("password", password);
                    mUserFunction.forgetPassword(info);
                }
            }
        }
    }

    /**
     * Shows the message on the phone field and focuses it. It needs onCreate to have bound the
     * views first, because mCellphoneInput is null until then.
     */
    public void setAccountError(String error) {
        mCellphoneInput.setError(error);
        mCellphoneInput.requestFocus();
    }

    /**
     * millisInFuture is in milliseconds. With null, the remaining time comes from the stored send
     * time: a send 15 s ago gives 60000 - 15000 = 45000 ms, ticking every 1000 ms. A stored time
     * that is in the future, or 60 s or more old, starts no timer.
     */
    public void setCountDown(Integer millisInFuture) {
        if (millisInFuture == null) {
            long interval =
                    System.currentTimeMillis()
                            - Utils.getLong(
                                    getContext(),
                                    "register_captcha_start");
            long max = 60 * 1000;
            // Both bounds are strict, so an interval of exactly 0 ms returns without a timer, as a
            // stored time in the future does.
            if (0 < interval && interval < max) {
                // 时间大于0，小于最大时间
                millisInFuture = (int) (max - interval);
            } else {
                return;
            }
        }
        // Cancelling first keeps two timers from writing to the captcha text at the same time.
        if (mSMSCountDownTimer != null) {
            mSMSCountDownTimer.cancel();
        }
        mSMSCountDownTimer =
                new SMSCountDownTimer(millisInFuture, 1000L, getContext(),
                        mCaptchaText);
        mSMSCountDownTimer.start();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int showCheckId = Utils.getId(getContext(),"check_show_password");
        int id = buttonView.getId();
        if (id == showCheckId) {
            // Only the new-password field is switched here. The cursor is moved back to the end
            // because changing the input type can reset it.
            int inputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            if (isChecked) {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
            }
            mPasswordInput.setInputType(inputType);
            Editable passwordText = mPasswordInput.getText();
            Selection.setSelection(passwordText, passwordText.length());
        }
    }

    /**
     * Stores the current time under register_captcha_start, the key that setCountDown reads when
     * it is given null.
     */
    public void setLastSmsCaptchaTime() {
        Utils.putLong(getContext(), "register_captcha_start",
                System.currentTimeMillis());
    }

    private void notifyCaptchaFetchResult(final boolean success,
                                          final String tips) {
        Log.d("examplesdk", "success : " + success);
        // Posted to mHandler so that the timer and the toast start on the main thread, whichever
        // thread delivers the response.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (success) {
                    // The send time is stored before the full 60000 ms countdown starts, so a
                    // dialog created later resumes with the time that is left.
                    setLastSmsCaptchaTime();
                    setCountDown(60 * 1000);
                } else {
                    // The failure toast shows the fetch-error title followed by the message from
                    // the callback.
                    String title =
                            mActivity.getResources()
                                    .getString(Utils.getStringId(getContext(),"jy_get_identifyingcode_err"));
                    Toast.makeText(mActivity, title + tips,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
