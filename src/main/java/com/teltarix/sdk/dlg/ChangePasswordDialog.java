/*
 * Shows a change-password form for the user returned by loadLoginUser, sends the old and new
 * password to the server and reports the outcome. The constructor prepares the window and a
 * Handler on the activity's main looper. onCreate inflates the layout by resource name, binds the
 * views and sizes the window. On submit, onClick checks both fields and the new password's format,
 * then calls changePassword. Its callback turns the response into a success flag and message for
 * notifyChangeResult, which shows a toast and, on success, closes the dialog and updates the last
 * stored account. The context must be an Activity, since the constructor casts it.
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
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.user.UserManager;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.sdk.utils.VerifyInfo;

import java.util.HashMap;
import java.util.List;

public class ChangePasswordDialog extends Dialog implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	
	private IUserFunction mUserFunction = null;
	/**
	 * Bound to the main looper so that showResult can post its toasts to the UI thread from
	 * whichever thread calls it.
	 */
	private Handler mHandler;
	// UI
	private TextView mTitleName;
	private Button mBackButton;
	private EditText mOldPassword;
	private ImageButton mOldPasswordClear;
	private EditText mPasswordInput;
	private ImageButton mPasswordClear;
	private CheckBox mCheckPassword;
	private ImageView mSubmitButton;
	private ProgressMsgDialog mProgressDialog;
	private Activity mActivity;
	
	public ChangePasswordDialog(Context context, IUserFunction userFunction) {
		super(context);
		mUserFunction = userFunction;
		mActivity = (Activity) context;
		mHandler = new Handler(mActivity.getMainLooper());
		mProgressDialog = new ProgressMsgDialog(mActivity);
		setCanceledOnTouchOutside(false);
		Window window = this.getWindow();
		// Requested here in the constructor because a window feature has to be requested before
		// setContentView, which runs later in onCreate.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setWindowAnimations(android.R.style.Animation_Dialog);  
		window.setBackgroundDrawable(this.getContext().getResources().getDrawable(android.R.color.transparent));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getLayoutId(getContext(),"jy_dialog_change_password"));
		initView();
		initData();
		updateWindow();
	}
	
	/**
	 * Landscape takes 65% of the screen width and 85% of its height, portrait takes 90% and 50%,
	 * truncated by the int cast. A 1920x1080 landscape screen gives 1248x918 px, and a 1080x1920
	 * portrait screen gives 972x960 px.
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
	 * The old-password field is bound to the edit_account id and the submit control is the
	 * btn_register image view, all resolved by name at runtime.
	 */
	private void initView() {
		mTitleName = (TextView) findViewById(Utils.getId(getContext(),"text_title"));
		mBackButton = (Button) findViewById(Utils.getId(getContext(),"btn_title_back"));
		mOldPassword = (EditText) findViewById(Utils.getId(getContext(),"edit_account"));
		mOldPasswordClear = (ImageButton) findViewById(Utils.getId(getContext(),"clear_edit_account"));
		mPasswordInput = (EditText) findViewById(Utils.getId(getContext(),"edit_password"));
		mPasswordClear = (ImageButton) findViewById(Utils.getId(getContext(),"clear_edit_password"));
		mCheckPassword = (CheckBox) findViewById(Utils.getId(getContext(),"check_show_password"));
		mSubmitButton = (ImageView) findViewById(Utils.getId(getContext(),"btn_register"));
		
		mBackButton.setOnClickListener(this);
		mOldPasswordClear.setOnClickListener(this);
		mPasswordClear.setOnClickListener(this);
		mCheckPassword.setOnCheckedChangeListener(this);
		mSubmitButton.setOnClickListener(this);
	}
	
	private void initData() {
		mTitleName.setText(Utils.getStringId(getContext(),"jy_change_password"));
	}

	@Override
	public void onClick(View v) {
		// Ids are resolved by name on every click and compared with the clicked view's id; a view
		// matching none of them is ignored.
		int id = v.getId();
		int btnTitleBackId = Utils.getId(getContext(),"btn_title_back");
		int clearButtonAId = Utils.getId(getContext(),"clear_edit_account");
		int clearButtonPId = Utils.getId(getContext(),"clear_edit_password");
		int btnChangeId = Utils.getId(getContext(),"btn_register");
		if (id == btnTitleBackId) {
			cancel();
		} else if (id == clearButtonAId) {
			// Clearing also focuses the field and removes any error left by an earlier validation.
			mOldPassword.setText("");
			mOldPassword.requestFocus();
			mOldPassword.setError(null);
		} else if (id == clearButtonPId) {
			mPasswordInput.setText("");
			mPasswordInput.requestFocus();
			mPasswordInput.setError(null);
		} else if (id == btnChangeId) {
			String oldPassword = mOldPassword.getText().toString();
			String password = mPasswordInput.getText().toString();
			// Either field being empty stops the request with a short toast, and no field-level
			// error is set.
			if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(password)) {
				mActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(mActivity,
								Utils.getStringId(getContext(),"jy_forget_less_info"), Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				// Only the new password goes through verifyPassword; the old one only has to be
				// non-empty. A failure marks the new-password field and nothing is sent.
				if (!VerifyInfo.verifyPassword(password)) {
					VerifyInfo
							.setWidgetError(mPasswordInput,
									"6-20位任意字符(不含空格)，不和示例平台通行证相同");
				} else {
					// The request carries the login user's name and both passwords under the keys
					// user, old_password and password.
					HashMap<String, String> info = new HashMap<String, String>();
					info.put("user", mUserFunction.loadLoginUser().getUsername());
					info.put("old_password", oldPassword);
					info.put("password", password);
					mUserFunction.getUserRequest().changePassword(info,
							new ResponseCallback<User>() {
								@Override
								public void onCallback(Response<User> response) {
									boolean success;
									String tips;
									if (response == null) {
										success = false;
										tips =
											mActivity
													.getString(Utils.getStringId(getContext(),"jy_change_password_failed"));
									} else {
										// Success needs the code to be exactly "00"; any other
										// code reports the server's own message as tips.
										success =
												"00".equals(response.getCode());
										if (success) {
											tips =
												mActivity
														.getString(Utils.getStringId(getContext(),"jy_change_password_success"));
										} else {
											tips = response.getMsg();
										}
									}
									// The user is taken only from a non-null response, and it can
									// still be null if the response carries no object.
									User user = response == null ? null : response.getObj();
									notifyChangeResult(success, user, tips);
								}
							});
				}
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int showCheckId = Utils.getId(getContext(),"check_show_password");
		int id = buttonView.getId();
		if (id == showCheckId) {
			// One checkbox switches both the new and the old password fields between masked and
			// visible text, so they always share one input type.
			int inputType = InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD;
			if (isChecked) {
				inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			}
			mPasswordInput.setInputType(inputType);
			Editable passwordText = mPasswordInput.getText();
			// The cursor is put back after the last character of each field, because changing the
			// input type can move it.
			Selection.setSelection(passwordText, passwordText.length());
			mOldPassword.setInputType(inputType);
			Editable oldPasswordText = mOldPassword.getText();
			Selection.setSelection(oldPasswordText, oldPasswordText.length());
		}
	}
	
	/**
	 * On success the dialog closes, and then the password from the returned user is stored through
	 * rememberAccount with autoLogin false.
	 */
	private void notifyChangeResult(final boolean success, final User user, final String tips) {
        Log.d("examplesdk", "success : " + success + " , tips : " + tips);
        showResult(success, tips, false);
        if (success) {
            dismiss();
            rememberAccount(user.getPassword(), true, false);
        }
    }
	
	/**
	 * The account to update is the last element of loadUsers. When remember-password is on, the
	 * updated account is saved again; otherwise it is removed. The flag is then written back with
	 * the value just read. With autoLogin true nothing changes.
	 */
	private void rememberAccount(String password, boolean flag,
			boolean autoLogin) {
		Log.d("examplesdk", "auto Login : " + autoLogin);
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
			lastUser.setPassword(password);
			lastUser.setPassword(password);
			if (remember) {
				UserManager.get(mActivity).saveUser(lastUser);
			} else {
				UserManager.get(mActivity).removeUser(lastUser);
			}
			UserManager.get(mActivity).setRememberPassword(remember);
		}
	}
	/**
	 * Success shows the success string briefly; failure shows the failed title followed by tips
	 * for the long duration.
	 */
	private void showResult(final boolean success, final String tips,
			final boolean delayClose) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (success) {
                    Toast.makeText(mActivity,
                            Utils.getStringId(getContext(),"jy_change_password_success"),
                            Toast.LENGTH_SHORT).show();
				} else {
					String title = mActivity.getResources().getString(
							Utils.getStringId(getContext(),"jy_change_password_failed"));
					Toast.makeText(mActivity,
							title + tips,
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

}
