/*
 * Shows a dialog that binds a cellphone number to the logged-in account from a phone number, an
 * SMS captcha and a password. The captcha and attach requests go through
 * mUserFunction.getUserRequest(), and their callbacks hand results to methods that post toasts on
 * the main-looper handler. On a successful attach the dialog dismisses, calls the update listener
 * and rewrites the last saved user through UserManager. The 60-second resend countdown is keyed to
 * a timestamp stored under "register_captcha_start", so reopening the dialog resumes the remaining
 * time. For visitors (isVisitor == 1), back navigation opens a confirmation that can close the
 * app.
 */
package com.teltarix.sdk.dlg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.teltarix.sdk.listener.OnUserInfoUpdataListener;
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.user.UserManager;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.SMSCountDownTimer;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.sdk.utils.VerifyInfo;

import java.util.HashMap;
import java.util.List;

public class AttachCellphoneDialog extends Dialog implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private IUserFunction mUserFunction;
	private OnUserInfoUpdataListener mUpdateListener;
	/**
	 * At most one timer runs, because setCountDown cancels the previous one before creating a new
	 * one.
	 */
	private SMSCountDownTimer mSMSCountDownTimer; // 发送验证码计时
	private TextView mTitleName;
	private Button mBackButton;
	private EditText mCellphoneInput; // 手机号码
	private ImageView mCellphoneClear; // 清空手机号
	private EditText mCaptchaInput; // 验证码
	private TextView mCaptchaText; // 验证码
	private EditText mPasswordInput; // 密码
	private ImageView mPasswordClear; // 清空密码
	private CheckBox mCheckPassword; // 显示密码
	private ImageView mSubmitButton; // 提交
	/**
	 * Passed to TextView.setText(int), so it must be a string resource ID.
	 */
	private int mDialogType; // 标题文字资源ID
	private ProgressMsgDialog mProgressDialog;
	/**
	 * Filled at submit and read later by rememberAccount, which formats it into the stored user.
	 */
	private String mPhoneNumber; // 保存的手机号
	private Activity mActivity;
	private Handler mHandler;

	/**
	 * The context must be an Activity, or the cast throws ClassCastException. requestFeature has
	 * to run here, before onCreate calls setContentView, or the window rejects it.
	 */
	public AttachCellphoneDialog(Context context, IUserFunction function,
			int dialogType) {
		super(context);
		mDialogType = dialogType;
		mUserFunction = function;
		mActivity = (Activity) context;
		// Callbacks may arrive on any thread, so UI work is posted through this main-looper
		// handler.
		mHandler = new Handler(mActivity.getMainLooper());
		setCanceledOnTouchOutside(false);
		Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setWindowAnimations(android.R.style.Animation_Dialog);
		window.setBackgroundDrawable(getContext().getResources().getDrawable(
				android.R.color.transparent));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getLayoutId(getContext(),
				"jy_dialog_attach_cellphone"));
		initView();
		initData();
		updateWindow();
	}

	/**
	 * Sizes the window from the screen. Portrait 1080x1920 gives 972x960 (90% x 50%); landscape
	 * 1920x1080 gives 1248x918 (65% x 85%).
	 */
	public void updateWindow() {
		final Window window = getWindow();
		WindowManager.LayoutParams wAttrs = window.getAttributes();
		final int activityOrientation = getContext().getResources()
				.getConfiguration().orientation;
		final DisplayMetrics dm = getContext().getResources()
				.getDisplayMetrics();
		// 设置dialog的大小
		if (activityOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			wAttrs.width = (int) (dm.widthPixels * 0.65f);
			wAttrs.height = (int) (dm.heightPixels * 0.85f);
		} else {
			wAttrs.width = (int) (dm.widthPixels * 0.90f);
			wAttrs.height = (int) (dm.heightPixels * 0.5f);
		}
		window.setAttributes(wAttrs);
	}

	public void setUpdateListener(OnUserInfoUpdataListener listener) {
		mUpdateListener = listener;
	}

	/**
	 * View IDs are resolved by resource name at runtime, so the names here must match the layout
	 * file.
	 */
	private void initView() {
		mTitleName = (TextView) findViewById(Utils.getId(getContext(),
				"text_title"));
		mBackButton = (Button) findViewById(Utils.getId(getContext(),
				"btn_title_back"));
		mCellphoneInput = (EditText) findViewById(Utils.getId(getContext(),
				"edit_account"));
		mCellphoneClear = (ImageButton) findViewById(Utils.getId(getContext(),
				"clear_edit_account"));
		mCaptchaInput = (EditText) findViewById(Utils.getId(getContext(),
				"edit_captcha"));
		mCaptchaText = (TextView) findViewById(Utils.getId(getContext(),
				"fetch_captcha"));
		mPasswordInput = (EditText) findViewById(Utils.getId(getContext(),
				"edit_password"));
		mPasswordClear = (ImageView) findViewById(Utils.getId(getContext(),
				"clear_edit_password"));
		mCheckPassword = (CheckBox) findViewById(Utils.getId(getContext(),
				"check_show_password"));
		mSubmitButton = (ImageView) findViewById(Utils.getId(getContext(),
				"btn_register"));
		mBackButton.setOnClickListener(this);
		mCellphoneClear.setOnClickListener(this);
		mCaptchaText.setOnClickListener(this);
		mPasswordInput.setOnClickListener(this);
		mPasswordClear.setOnClickListener(this);
		mCheckPassword.setOnCheckedChangeListener(this);
		mSubmitButton.setOnClickListener(this);
	}

	private void initData() {
		mTitleName.setText(mDialogType);
		// Null means "resume", so a countdown still running from an earlier send continues here.
		setCountDown(null);
	}

	@Override
	public void onClick(View v) {
		// The IDs are runtime lookups rather than constants, so they are matched with an if-chain
		// instead of a switch.
		int id = v.getId();
		final int backButton = Utils.getId(getContext(), "btn_title_back");
		final int cellphoneClear = Utils.getId(getContext(), "clear_edit_account");
		final int captchaText = Utils.getId(getContext(), "fetch_captcha");
		final int clearPassword = Utils.getId(getContext(), "clear_edit_password");
		final int submitButton = Utils.getId(getContext(), "btn_register");
		if (id == backButton) {
			if (Utils.getInt(getContext(), "isVisitor") == 1) {
				createDialog();
			} else {
				cancel();
			}
		} else if (id == cellphoneClear) {
			mCellphoneInput.setText("");
			mCellphoneInput.requestFocus();
			mCellphoneInput.setError(null);
		} else if (id == captchaText) {
			// If mUserFunction is null the click does nothing. The number is sent as typed,
			// without the format check used on submit.
			if (mUserFunction != null) {
				String account = mCellphoneInput.getText().toString();
				mUserFunction.getUserRequest().fetchCaptcha(account, new ResponseCallback<Void>() {
					@Override
					public void onCallback(Response<Void> response) {
						boolean success = false;
						String tips = "";
						if (response == null) {
							success = false;
							tips = mActivity.getString(Utils.getStringId(
									getContext(), "jy_activity_sms_send_fail"));
						} else {
							// Only code "00" counts as success; any other code shows the server's
							// message in the failure toast.
							if ("00".equals(response.getCode())) {
								success = true;
								tips = mActivity.getString(Utils.getStringId(
									getContext(), "jy_activity_sms_verify_success"));
							} else {
								tips = response.getMsg();
							}
						}
						notifyCaptchaFetchResult(success, tips);
					}
				});
			}
		} else if (id == clearPassword) {
			mPasswordInput.setText("");
			mPasswordInput.requestFocus();
			mPasswordInput.setError(null);
		} else if (id == submitButton) {
			String phoneNumber = mCellphoneInput.getText().toString();
			String captcha = mCaptchaInput.getText().toString();
			String password = mPasswordInput.getText().toString();
			// Checks run in order: all fields present, phone format, password rule, captcha. Only
			// the first failure is reported.
			if (TextUtils.isEmpty(phoneNumber) 
					|| TextUtils.isEmpty(captcha) 
					|| TextUtils.isEmpty(password)) {
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(mActivity, Utils.getStringId(
								getContext(), "jy_forget_less_info"),
								Toast.LENGTH_SHORT).show();
					}
				});
				
			} else if (!VerifyInfo.verifyCellphone(phoneNumber)) {
				VerifyInfo.setWidgetError(mCellphoneInput,
						"手机号码为11位纯数字");
			} else if (!VerifyInfo.verifyPassword(password)) {
				VerifyInfo.setWidgetError(mPasswordInput,
						"6-20位任意字符(不含空格)，不和示例网络通行证相同");
			} else if (!VerifyInfo.verifyCaptcha(captcha)) {
				final String error = mActivity.getString(Utils.getStringId(getContext(),
						"jy_activity_sms_verify_empty"));
				VerifyInfo.setWidgetError(mCaptchaInput, error);
			} else {
				// Needs a logged-in user, because loadLoginUser() is dereferenced without a null
				// check.
				mPhoneNumber = "";
				HashMap<String, String> info = new HashMap<String, String>();
				info.put("user", mUserFunction.loadLoginUser().getUsername());
				info.put("phone_number", phoneNumber);
				info.put("captcha", captcha);
				info.put("password", password);
				mPhoneNumber = phoneNumber;
				mUserFunction.getUserRequest().attachCellphone(info, new ResponseCallback<User>() {
					@Override
					public void onCallback(Response<User> response) {
						boolean success;
						String tips = "";
						if (response == null) {
							success = false;
							tips = mActivity.getString(Utils.getStringId(
								getContext(), "jy_attach_cellphone_fail"));
						} else {
							success = "00".equals(response.getCode());
							if (success) {
								tips = mActivity.getString(Utils.getStringId(
									getContext(), "jy_attach_cellphone_success"));
							} else {
								tips = response.getMsg();
							}
						}
						// A null response gives a null user, which is only read when success is
						// true.
						final User user = response == null ? null : response.getObj();
						notifyAttachResult(success, user, tips);
					}
				});
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		final int check_show_password = Utils.getId(
				getContext(), "check_show_password");
		if (buttonView.getId() == check_show_password) {
			// Switches between visible and masked password input. The next lines move the cursor
			// back to the end of the text after the type change.
			final int inputType = isChecked 
					? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
					: InputType.TYPE_CLASS_TEXT 
					| InputType.TYPE_TEXT_VARIATION_PASSWORD;
			mPasswordInput.setInputType(inputType);
			Editable passwordText = mPasswordInput.getText();
			Selection.setSelection(passwordText, passwordText.length());
		}
	}

	/**
	 * Toasts the outcome in both cases. On success, user must be non-null, since its username and
	 * password are passed to rememberAccount.
	 */
	private void notifyAttachResult(boolean success, User user, String tips) {
		Log.d("moyoisdk", "success : " + success + " , tips : " + tips);
		showResult(success, tips, false);
		if (success) {
			dismiss();
			if (mUpdateListener != null) {
				mUpdateListener.update();
			}
			rememberAccount(user.getUsername(), user.getPassword(), true, false);
		}
	}

	/**
	 * Acts only when autoLogin is false, and rewrites the most recently saved user. Types 20, 30
	 * and 40 become 21, 31 and 41; any other type is kept. The saved phone, password and bind flag
	 * are replaced. The user is saved if remember-password is on and removed otherwise.
	 */
	private void rememberAccount(String username, String password,
			boolean flag, boolean autoLogin) {
		Log.d("moyoisdk", "auto Login : " + autoLogin);
		boolean remember = UserManager.get(mActivity).isRememberPassword();
		if (!autoLogin) {
			List<User> list = UserManager.get(mActivity).loadUsers();
			User lastUser = null;
			if (list != null && list.size() > 0) {
				lastUser = list.get(list.size() - 1);
			}
			// With no saved account there is nothing stored to update.
			if (lastUser == null) {
				return;
			}
			String type = lastUser.getUserType();
			if (type.equals("20")) {
				lastUser.setUserType("21");
			} else if (type.equals("30")) {
				lastUser.setUserType("31");
			} else if (type.equals("40")) {
				lastUser.setUserType("41");
			}
			lastUser.setPhoneNumber(Utils.formatCellphone(mPhoneNumber));
			lastUser.setPassword(password);
			lastUser.setBindFlag(1);
			if (remember) {
				UserManager.get(mActivity).saveUser(lastUser);
			} else {
				UserManager.get(mActivity).removeUser(lastUser);
			}
			UserManager.get(mActivity).setRememberPassword(remember);
		}
	}

	/**
	 * With null, the remaining time is taken from the stored start time. For example, a send 15000
	 * ms ago gives 60000 - 15000 = 45000 ms. An interval of 0 or less, or 60000 or more, returns
	 * without starting a timer.
	 */
	public void setCountDown(Integer millisInFuture) {
		if (millisInFuture == null) {
			long interval = System.currentTimeMillis()
					- Utils.getLong(getContext(), "register_captcha_start");
			if (0 < interval && interval < 60000) {
				millisInFuture = (int) (60000 - interval);
			} else {
				return;
			}
		}
		if (mSMSCountDownTimer != null) {
			mSMSCountDownTimer.cancel();
		}
		mSMSCountDownTimer = new SMSCountDownTimer(millisInFuture, 1000,
				getContext(), mCaptchaText);
		mSMSCountDownTimer.start();
	}

	/**
	 * Stores the send time that setCountDown(null) uses to resume the countdown.
	 */
	public void setLastSmsCaptchaTime() {
		Utils.putLong(getContext(), "register_captcha_start",
				System.currentTimeMillis());
	}

	private void notifyCaptchaFetchResult(final boolean success, final String tips) {
		Log.d("moyoisdk", "success : " + success);
		// Runs on the main looper so the toast and the timer, which updates mCaptchaText, touch
		// views on the UI thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					setLastSmsCaptchaTime();
					// A successful send always restarts the full 60-second countdown.
					setCountDown(60000);
				} else {
					String title = mActivity.getResources().getString(Utils.getStringId(
							getContext(), "jy_get_identifyingcode_err"));
					Toast.makeText(mActivity, title + tips, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * On success it also asks mUserFunction to show the login UI. On failure the toast joins the
	 * failure title with the server message.
	 */
	private void showResult(final boolean success, final String tips, boolean delayClose) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					Toast.makeText(mActivity, Utils.getStringId(getContext(), "jy_attach_cellphone_success"), Toast.LENGTH_SHORT).show();
					if (mUserFunction != null) {
						mUserFunction.showLogin();
					}
				} else {
					String title = mActivity.getResources().getString(Utils.getStringId(
							getContext(), "jy_attach_cellphone_fail"));
					Toast.makeText(mActivity, title + tips, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * The positive button only closes this alert. The negative button cancels the bind dialog,
	 * finishes the activity and then ends the whole process with System.exit(0).
	 */
	private void createDialog() {

		final String title = mActivity.getResources().getString(
				Utils.getStringId(getContext(), "jy_visitor_confirm_dialog_title"));
		final String message = mActivity.getResources().getString(
				Utils.getStringId(getContext(), "jy_visitor_msg"));
		final String back = mActivity.getResources().getString(
				Utils.getStringId(getContext(), "jy_app_back"));
		final String close = mActivity.getResources().getString(
				Utils.getStringId(getContext(), "jy_close_game"));

		new AlertDialog.Builder(mActivity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(back,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						})
				.setNegativeButton(close,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								cancel();
								mActivity.finish();
								System.exit(0);
							}
						}).setCancelable(false).show();
	}

	/**
	 * Follows the same visitor rule as the title-bar back button.
	 */
	@Override
	public void onBackPressed() {
		if (Utils.getInt(getContext(), "isVisitor") == 1) {
			createDialog();
		} else {
			cancel();
		}
	}
}
