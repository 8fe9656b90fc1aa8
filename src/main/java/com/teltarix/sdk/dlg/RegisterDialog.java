/*
 * Shows a registration form that signs up either by cellphone number with an SMS captcha or by
 * plain username, and passes the filled form to an IUserFunction. The constructor sets up the
 * window, and onCreate inflates the layout, binds views and listeners in initView, resumes any
 * running captcha countdown and starts in cellphone mode. A radio group switches between the two
 * modes, which differ in input type, length filter and whether the captcha row is visible; the
 * register click reads that visibility to choose which registration call to make. Captcha requests
 * go through the user request object, and their result is posted to the main thread, where a
 * successful send stores its time and starts a 60-second countdown on the fetch text.
 */
package com.teltarix.sdk.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.teltarix.sdk.framework.IUserFunction;
import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.ParamsValidator;
import com.teltarix.sdk.utils.SMSCountDownTimer;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.sdk.utils.VerifyInfo;
import com.teltarix.sdk.widget.ClearTextWatcher;

import java.util.HashMap;

public class RegisterDialog extends Dialog implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * The context is cast to this field in the constructor; it supplies strings, the main looper
	 * and the toast host.
	 */
	private Activity mActivity;

	/**
	 * Bound to the activity's main looper, so work posted from network callbacks touches views on
	 * the UI thread.
	 */
	private Handler mHandler;

	private EditText mAccountEdit;
	private TextView mProtocolText;
	private EditText mPasswordEdit;
	private CheckBox mShowPasswordCheck;
	private TextView mFetchCaptcha;
	private EditText mCaptchaEdit;
	private ImageView mRegisterButton;
	private CheckBox mProtocolCheck;
	private ImageButton mClearCellphoneButton;
	private ImageButton mClearPasswordButton;
	private ImageButton mClearInvitation;

	/**
	 * Its visibility doubles as the mode flag: VISIBLE in cellphone mode and GONE in username
	 * mode. The register click tests it to pick the registration call.
	 */
	private View mCaptchaLayout;
	private EditText mInvitationEdit;

	/**
	 * At most one timer is kept: setCountDown cancels the previous one before replacing it, so two
	 * timers never drive the fetch text at once.
	 */
	private SMSCountDownTimer mSMSCountDownTimer;

	/**
	 * The registration and captcha clicks check this for null before using it.
	 */
	private IUserFunction mUserFunction;

	/**
	 * The context must be an Activity, because it is cast without a check. Window features are
	 * requested here because requestFeature has to run before setContentView in onCreate. Touches
	 * outside do not close the dialog, while the back key still cancels it, as the Dialog default
	 * allows.
	 */
	public RegisterDialog(Context context, IUserFunction func) {
		super(context);
		mUserFunction = func;
		mActivity = (Activity) context;
		mHandler = new Handler(mActivity.getMainLooper());
		
		setCanceledOnTouchOutside(false);
		Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setWindowAnimations(android.R.style.Animation_Dialog);
		window.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.color.transparent));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getLayoutId(getContext(), "jy_dialog_register"));
		// Views must be bound before initData, which uses the fetch-captcha text as the countdown
		// target and resets the input fields.
		initView();
		initData();

		updateWindow();
	}

	/**
	 * Sizes the window as a share of the screen, chosen by orientation. Example: a 1080x1920
	 * portrait screen gives a 972x960 window, and a 1920x1080 landscape screen gives a 1248x918
	 * window.
	 */
	private void updateWindow() {
		Window window = getWindow();
		android.view.WindowManager.LayoutParams wAttrs = window.getAttributes();
		int orientation = getContext().getResources().getConfiguration().orientation;
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			wAttrs.width = (int) (dm.widthPixels * 0.65f);
			wAttrs.height = (int) (dm.heightPixels * 0.85f);
		} else {
			wAttrs.width = (int) (dm.widthPixels * 0.9f);
			wAttrs.height = (int) (dm.heightPixels * 0.5f);
		}
		window.setAttributes(wAttrs);
	}

	private void initView() {
		mAccountEdit = (EditText) findViewById(Utils.getId(getContext(), "edit_account"));
		mProtocolText = (TextView) findViewById(Utils.getId(getContext(), "text_protocol"));
		mPasswordEdit = (EditText) findViewById(Utils.getId(getContext(), "edit_password"));
		mShowPasswordCheck = (CheckBox) findViewById(Utils.getId(getContext(), "check_show_password"));
		mRegisterButton = (ImageView) findViewById(Utils.getId(getContext(), "btn_register"));
		mProtocolCheck = (CheckBox) findViewById(Utils.getId(getContext(), "check_protocol"));
		mClearCellphoneButton = (ImageButton) findViewById(Utils.getId(getContext(), "clear_edit_account"));
		mClearPasswordButton = (ImageButton) findViewById(Utils.getId(getContext(), "clear_edit_password"));
		mClearInvitation = (ImageButton) findViewById(Utils.getId(getContext(), "clear_edit_invitation"));
		mCaptchaLayout = findViewById(Utils.getId(getContext(), "linear_captcha"));
		mFetchCaptcha = (TextView) findViewById(Utils.getId(getContext(), "fetch_captcha"));
		mCaptchaEdit = (EditText) findViewById(Utils.getId(getContext(), "edit_captcha"));
		mInvitationEdit = (EditText) findViewById(Utils.getId(getContext(), "edit_invitation"));
		
		// The back view is only a click target, so no field keeps it.
		View back = findViewById(Utils.getId(getContext(), "btn_title_back"));
		back.setOnClickListener(this);
		mShowPasswordCheck.setOnCheckedChangeListener(this);
		mProtocolCheck.setOnCheckedChangeListener(this);
		mRegisterButton.setOnClickListener(this);
		mClearPasswordButton.setOnClickListener(this);
		mClearCellphoneButton.setOnClickListener(this);
		mClearInvitation.setOnClickListener(this);
		mProtocolText.setOnClickListener(this);
		mFetchCaptcha.setOnClickListener(this);
		((RadioGroup) findViewById(Utils.getId(getContext(), "register_by_cellphone")).getParent()).setOnCheckedChangeListener(this);
		// Initial clear-button visibility is set here because the text watchers below react only
		// to later edits.
		mClearCellphoneButton.setVisibility(TextUtils.isEmpty(mAccountEdit.getText()) ? View.GONE : View.VISIBLE);
		mClearPasswordButton.setVisibility(TextUtils.isEmpty(mPasswordEdit.getText()) ? View.GONE : View.VISIBLE);
		mClearInvitation.setVisibility(TextUtils.isEmpty(mInvitationEdit.getText()) ? View.GONE : View.VISIBLE);
		mAccountEdit.addTextChangedListener(new ClearTextWatcher(mClearCellphoneButton));
		mPasswordEdit.addTextChangedListener(new ClearTextWatcher(mClearPasswordButton));
		mInvitationEdit.addTextChangedListener(new ClearTextWatcher(mClearInvitation));
	}

	/**
	 * Runs once from onCreate. It resumes a countdown left over from a captcha sent less than 60
	 * seconds ago, then resets the form to cellphone mode.
	 */
	private void initData() {
		// init countdown
		setCountDown(null);
		initCellphoneData();
	}

	private void initCellphoneData() {
		showCellphoneRegisterView();
	}

	private void initUsernameData() {
		showUsernameRegisterView();
	}

	/**
	 * Reads the device's line number, strips every "+86" sequence, and returns the rest only if
	 * ParamsValidator.checkTelphone accepts it. An empty or missing number, or any exception from
	 * the validator, yields null.
	 */
	private String getCellphoneNumber() {
		TelephonyManager phone = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String cellphoneNumber = phone.getLine1Number();
		if(!TextUtils.isEmpty(cellphoneNumber)) {
			cellphoneNumber = cellphoneNumber.replaceAll("\\u002B86", "");
		}
		try {
			ParamsValidator.checkTelphone(cellphoneNumber);
		} catch(Exception e) {
			cellphoneNumber = null;
		}
		return cellphoneNumber;
	}

	/**
	 * Switches the form to cellphone mode: phone keyboard, captcha row shown, and the account,
	 * password and captcha text and errors cleared. The invitation field is left as it is.
	 */
	private void showCellphoneRegisterView() {
		// The 11-character limit matches the 11-digit rule checked before fetching a captcha.
		mAccountEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		mAccountEdit.setHint(Utils.getStringId(getContext(), "jy_activity_register_cellphone"));
		mAccountEdit.setText(null);
		mAccountEdit.setError(null);
		mPasswordEdit.setText(null);
		mPasswordEdit.setError(null);
		mCaptchaEdit.setError(null);
		mCaptchaEdit.setText(null);
		mCaptchaLayout.setVisibility(View.VISIBLE);
		mAccountEdit.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(11)
		});
	}

	/**
	 * Switches the form to username mode: plain text input, captcha row hidden, and the same
	 * fields cleared as in cellphone mode. Hiding the captcha row is what later routes the
	 * register click to registerByUsername.
	 */
	private void showUsernameRegisterView() {
		mAccountEdit.setVisibility(View.VISIBLE);
		// The empty filter array removes the 11-character limit set in phone mode.
		mAccountEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		mAccountEdit.setHint(Utils.getStringId(getContext(), "jy_activity_register_username"));
		mAccountEdit.setText(null);
		mAccountEdit.setError(null);
		mPasswordEdit.setError(null);
		mPasswordEdit.setText(null);
		mCaptchaEdit.setError(null);
		mCaptchaEdit.setText(null);
		mCaptchaLayout.setVisibility(View.GONE);
		mAccountEdit.setFilters(new InputFilter[] {});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Resource ids are looked up by name on each call, since the layout is resolved through
		// Utils.getId.
		final int checkShowPasswordId = Utils.getId(getContext(), "check_show_password");
		final int checkProtocolId = Utils.getId(getContext(), "check_protocol");
		if (buttonView.getId() == checkShowPasswordId) {
			// Both cases pair the TEXT class with a variation: VISIBLE_PASSWORD or PASSWORD.
			int inputType = isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
					: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			mPasswordEdit.setInputType(inputType);
			Editable passwordText = mPasswordEdit.getText();
			// Changing the input type can move the cursor, so it is put back at the end of the
			// password text.
			Selection.setSelection(passwordText, passwordText.length());
		}
		if(buttonView.getId() == checkProtocolId ) {
			// Ticking the agreement box enables the register button and unticking disables it;
			// this method sets no starting state.
			mRegisterButton.setEnabled(isChecked);
		}
	}

	@Override
	public void onClick(View v) {
		final int btnRegisterId = Utils.getId(getContext(), "btn_register");
		final int textProtocolId = Utils.getId(getContext(), "text_protocol");
		final int clearAccountId = Utils.getId(getContext(), "clear_edit_account");
		final int clearPasswordId = Utils.getId(getContext(), "clear_edit_password");
		final int clearInvitationId = Utils.getId(getContext(), "clear_edit_invitation");
		if (v.getId() == btnRegisterId) {
				// In username mode (no captcha row) the account also goes under "user" to
				// registerByUsername; otherwise it goes to registerByCellphone.
				String account = mAccountEdit.getText().toString();
				String password = mPasswordEdit.getText().toString();
				String captcha = mCaptchaEdit.getText().toString();
				// The invitation is read only when its field is visible. An empty value leaves the
				// "invitation" key out of the map entirely.
				String invitation = "";
				if(mInvitationEdit.getVisibility() == View.VISIBLE) {
					invitation = mInvitationEdit.getText().toString();
				}
				
				// The map always carries phone_number, password and captcha. In username mode the
				// captcha is whatever the hidden field holds, which is empty after a mode switch.
				HashMap<String, String> info = new HashMap<String, String>();
				info.put("phone_number", account);
				info.put("password", password);
				info.put("captcha", captcha);
				if(!TextUtils.isEmpty(invitation)) {
					info.put("invitation", invitation);
				}
				
				// With a null mUserFunction neither branch runs, and the click does nothing.
				if(mUserFunction != null && mCaptchaLayout.getVisibility() == View.GONE) {
					info.put("user", account);
					mUserFunction.registerByUsername(info);
				} else if(mUserFunction != null) {
					mUserFunction.registerByCellphone(info);
				}
		} else if (v.getId() == textProtocolId) {
			mUserFunction.showAgreement();
		} else if(v.getId() == clearAccountId) {
			// Clearing also drops any error on the field and moves focus to it, so the user can
			// retype at once.
			mAccountEdit.setText("");
			mAccountEdit.requestFocus();
			mAccountEdit.setError(null);
		} else if(v.getId() == clearPasswordId) {
			mPasswordEdit.setText("");
			mPasswordEdit.requestFocus();
			mPasswordEdit.setError(null);
		} else if(v.getId() == clearInvitationId) {
			mInvitationEdit.setText("");
			mInvitationEdit.requestFocus();
			mInvitationEdit.setError(null);
		} else if(v.getId() == Utils.getId(getContext(), "btn_title_back")) {
			cancel();
		} else if(v.getId() == Utils.getId(getContext(), "fetch_captcha")) {
			Log.d("moyoisdk", "");
			if(mUserFunction != null) {
				
				String account = mAccountEdit.getText().toString();
				// Only numbers that VerifyInfo.verifyCellphone accepts are sent. Otherwise the
				// error is shown on the account field and no request is made.
				if (!VerifyInfo.verifyCellphone(account)) {
					VerifyInfo.setWidgetError(mAccountEdit, "手机号码为11位纯数字");
				} else {
					// The callback may run off the UI thread, so it only works out the success
					// flag and the message, and leaves all view changes to
					// notifyCaptchaFetchResult.
					mUserFunction.getUserRequest().fetchCaptcha(account, new ResponseCallback<Void>() {
						@Override
						public void onCallback(com.teltarix.sdk.http.Response<Void> response) {
							boolean success = false;
							String tips = null;
							// A null response counts as a failed send and uses the local failure
							// string. Code "00" is the only success; any other code uses the
							// server's message as the tip.
							if(response == null) {
								success = false;
								tips = mActivity.getString(Utils.getStringId(getContext(), "jy_activity_sms_send_fail"));
							} else {
								if("00".equals(response.getCode())) {
									success = true;
									tips = mActivity.getString(Utils.getStringId(getContext(), "jy_activity_sms_verify_success"));
								} else {
									tips = response.getMsg();
								}
							}
							notifyCaptchaFetchResult(success, tips);
						}
					});
				}
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		// Checked ids other than the two mode buttons are ignored. Each switch wipes the account,
		// password and captcha input, so switching modes discards typed data.
		final int registerByCellphoneId = Utils.getId(getContext(), "register_by_cellphone");
		final int registerByUsernameId = Utils.getId(getContext(), "register_by_username");
		if(checkedId == registerByCellphoneId) {
			initCellphoneData();
		} else if(checkedId == registerByUsernameId) {
			initUsernameData();
		}
	}

	/**
	 * Public so code outside the dialog can mark a field as wrong. Focus moves to that field so
	 * its error is in view.
	 */
	public void setAccountError(String error) {
		mAccountEdit.setError(error);
		mAccountEdit.requestFocus();
	}

	public void setPasswordError(String error) {
		mPasswordEdit.setError(error);
		mPasswordEdit.requestFocus();
	}

	public void setCaptchaError(String error) {
		mCaptchaEdit.setError(error);
		mCaptchaEdit.requestFocus();
	}

	/**
	 * A non-null argument starts a countdown of that many milliseconds. Null resumes from the
	 * stored start time: a request sent 15000 ms ago gives 60000 - 15000 = 45000 ms. A stored time
	 * that is now or in the future, or 60000 ms or more in the past, returns without touching any
	 * timer.
	 */
	public void setCountDown(Integer millisInFuture) {
		// without an explicit duration, resume the remaining time of the last captcha request
		if (millisInFuture == null) {
			long sendtime = Utils.getLong(getContext(), "register_captcha_start");
			long interval = System.currentTimeMillis() - sendtime;
			if (0 >= interval || interval >= 60000L) {
				return;
			} else {
				millisInFuture = (int) (60000L - interval);
			}
		}

		if (mSMSCountDownTimer != null) {
			mSMSCountDownTimer.cancel();
		}
		// The new timer ticks every 1000 ms against the fetch-captcha view.
		mSMSCountDownTimer = new SMSCountDownTimer(millisInFuture, 1000L, getContext(), mFetchCaptcha);
		mSMSCountDownTimer.start();
	}
	
	/**
	 * Stores the send time under the same key that setCountDown(null) reads, so a dialog opened
	 * later within 60 seconds resumes the countdown.
	 */
	public void setLastSmsCaptchaTime() {
		Utils.putLong(getContext(), "register_captcha_start", System.currentTimeMillis());
	}
	
	/**
	 * Posts to the main-looper handler so the timer and the toast are created on the UI thread. On
	 * success the send time is stored before the 60000 ms countdown starts; on failure the toast
	 * joins the localized error title with the tip.
	 */
	private void notifyCaptchaFetchResult(final boolean success, final String tips) {
		Log.d("moyoisdk", "success : " + success);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					setLastSmsCaptchaTime();
					setCountDown(60000);
				} else {
					String title = mActivity.getResources().getString(Utils.getStringId(getContext(), "jy_get_identifyingcode_err"));
					Toast.makeText(mActivity, title + tips, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
