/*
 * Presents a login dialog whose routes all end in mUserFunction.doLogin: account and password
 * typed into the form, a third-party login through WexinLogin or QQLogin, or a visitor account
 * from VisitorLogin. Manifest meta-data read through Utils.getMetaData decides what appears.
 * isShowLoginPage, which counts as true when absent, controls whether the form is shown at all;
 * when it is false, onCreate skips the form and logs in as a visitor. updateData fills the form
 * from saved users and sets which login buttons are visible, and updateUserNameAndPassword re-runs
 * it. Failure toasts from the asynchronous login callbacks are posted through a main-looper
 * Handler.
 */
package com.teltarix.sdk.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltarix.sdk.framework.IUserFunction;
import com.teltarix.sdk.http.Response;
import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.loginassit.QQLogin;
import com.teltarix.sdk.loginassit.VisitorLogin;
import com.teltarix.sdk.loginassit.WexinLogin;
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.sdk.widget.ClearTextWatcher;

import java.util.List;

public class LoginDialog extends Dialog implements View.OnClickListener
{
	/** Forget password button **/
	private TextView mForgotText;
	/** Login button **/
	private ImageView mLoginButton;
	/** Registration button **/
	private ImageView mRegisterButton;
	/** Account input box **/
	private EditText mAccountEdit;
	/** Enter the password box **/
	private EditText mPasswordEdit;
	/** Remember login password **/
	private CheckBox mRememberCheck;
	/** Clear user name button **/
	private ImageButton mClearAccountIC;
	/** Clear password button **/
	private ImageButton mClearPasswordIC;
	/** Account switch button **/
	private ImageButton mAccountChooseButton;
	/** Account switching hierarchy **/
	private LinearLayout mAccountLinear;
	/** User info interface **/
	private IUserFunction mUserFunction;
	/** Main activity **/
	private Activity mActivity;
	/** Wechat login **/
	private ImageButton mWxLoginButton;
	/** QQ login **/
	private ImageButton mQQLoginButton;
	/** Tourists login **/
	private ImageButton mVisitorLoginButton;
	/** Online Service **/
	private TextView mCustomerServiceText;
	
	private Handler mHandler;
	
	/**
	 * Defaults to true; the constructor overwrites it from meta-data.
	 */
	private boolean isShowLoginPage = true;
	
	/**
	* Constructor
	* @param context Context
	* @param userFunction User info interface
	*/
	public LoginDialog (Context context, IUserFunction userFunction)
	{
		super(context);
		this.mUserFunction = userFunction;
		// The cast requires the context to be an Activity, or ClassCastException is thrown.
		mActivity = (Activity) context;
		
		// The login callbacks post their failure toasts through this Handler, so the toasts run on
		// the main thread.
		mHandler = new Handler(context.getMainLooper());
		
		setCanceledOnTouchOutside(false);
		Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setWindowAnimations(android.R.style.Animation_Dialog);
		window.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.color.transparent));
		String metaData = Utils.getMetaData(getContext(), "isShowLoginPage");
		// A missing key gives true. Otherwise Boolean.valueOf is true only for "true" in any case,
		// so "TRUE" gives true, while "false", "yes" or "1" give false.
		this.isShowLoginPage = metaData == null?true:Boolean.valueOf(metaData);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Views are bound only in this branch, so setAccountError, setPasswordError,
		// setUserNameAndPassword and updateUserNameAndPassword need isShowLoginPage to be true.
		if(isShowLoginPage){
			setContentView(Utils.getLayoutId(getContext(), "jy_dialog_login"));
			initView();
			initData();
			updateWindow();
		}else {
			// Login page hidden: log in as visitor directly
			VisitorLogin.fetchUserInfo(getContext(), new ResponseCallback(){
				@Override
				public void onCallback(Response response)
				{
					if("SUCCESS".equals(response.getCode())){
						User user = (User)response.getObj();
						// The remember flag is fixed to true because no checkbox exists on this
						// path.
						mUserFunction.doLogin(user.getUsername(), user.getPassword(), true);
					}
				}
			});
		}
	}
	
	/**
	* Update parameters of the pop window
	*/
	private void updateWindow ()
	{
		// Example for a 1080x1920 portrait screen: width (int)(1080*0.90)=972 and height
		// (int)(1920*0.4)=768. Landscape uses 65% of the width and 80% of the height.
		Window window = getWindow();
		WindowManager.LayoutParams wAttrs = window.getAttributes();
		int orientation = getContext().getResources().getConfiguration().orientation;
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			wAttrs.width = (int) (dm.widthPixels * 0.65F);
			wAttrs.height = (int) (dm.heightPixels * 0.8F);
		}
		else
		{
			wAttrs.width = (int) (dm.widthPixels * 0.90F);
			wAttrs.height = (int) (dm.heightPixels * 0.4F);
		}
		window.setAttributes(wAttrs);
	}
	
	/**
	* View initialization
	*/
	private void initView ()
	{
		mForgotText = (TextView) findViewById(Utils.getId(getContext(), "text_forgot"));
		mLoginButton = (ImageView) findViewById(Utils.getId(getContext(), "btn_login"));
		mRegisterButton = (ImageView) findViewById(Utils.getId(getContext(), "btn_register"));
		mAccountEdit = (EditText) findViewById(Utils.getId(getContext(), "edit_account"));
		mPasswordEdit = (EditText) findViewById(Utils.getId(getContext(), "edit_password"));
		mRememberCheck = (CheckBox) findViewById(Utils.getId(getContext(), "check_remember"));
		mClearAccountIC = (ImageButton) findViewById(Utils.getId(getContext(), "clear_edit_account"));
		mClearPasswordIC = (ImageButton) findViewById(Utils.getId(getContext(), "clear_edit_password"));
		mAccountChooseButton = (ImageButton) findViewById(Utils.getId(getContext(), "button_account_more"));
		mAccountLinear = (LinearLayout) findViewById(Utils.getId(getContext(), "linear_account"));
		mCustomerServiceText = (TextView) findViewById(Utils.getId(getContext(), "tv_kf"));
		mWxLoginButton = (ImageButton) findViewById(Utils.getId(getContext(), "jy_login_wx"));
		mQQLoginButton = (ImageButton) findViewById(Utils.getId(getContext(), "jy_login_qq"));
		mVisitorLoginButton = (ImageButton) findViewById(Utils.getId(getContext(), "jy_login_visitor"));
		
		mAccountChooseButton.setOnClickListener(this);
		mForgotText.setOnClickListener(this);
		mRegisterButton.setOnClickListener(this);
		mLoginButton.setOnClickListener(this);
		mClearAccountIC.setOnClickListener(this);
		mClearPasswordIC.setOnClickListener(this);
		// Each input's watcher is given its own clear button.
		mAccountEdit.addTextChangedListener(new ClearTextWatcher(mClearAccountIC));
		mPasswordEdit.addTextChangedListener(new ClearTextWatcher(mClearPasswordIC));
		mCustomerServiceText.setOnClickListener(this);
		mWxLoginButton.setOnClickListener(this);
		mQQLoginButton.setOnClickListener(this);
		mVisitorLoginButton.setOnClickListener(this);
		
	}
	
	/**
	* Data initialization
	*/
	private void initData ()
	{
		
		updateData();
		
	}
	
	@Override
	public void onClick(View v)
	{
		// The ID of each candidate view is resolved by name on every click and compared in turn;
		// the first match handles the click.
		if (v.getId() == Utils.getId(getContext(), "btn_login"))
		{
			if (mUserFunction != null)
			{
				// Both fields are trimmed before doLogin, and empty strings are passed on
				// unchecked.
				mUserFunction.doLogin(mAccountEdit.getText().toString().trim(), mPasswordEdit.getText().toString().trim(), mRememberCheck.isChecked());
			}
		}
		else if (v.getId() == Utils.getId(getContext(), "btn_register"))
		{
			if (mUserFunction != null)
			{
				mUserFunction.callRegister();
			}
		}
		else if (v.getId() == Utils.getId(getContext(), "text_forgot"))
		{
			if (mUserFunction != null)
			{
				mUserFunction.showForgetPassword();
			}
		}
		else if (v.getId() == Utils.getId(getContext(), "clear_edit_account"))
		{
			mAccountEdit.setText("");
			mAccountEdit.requestFocus();
			mAccountEdit.setError(null);
		}
		else if (v.getId() == Utils.getId(getContext(), "clear_edit_password"))
		{
			mPasswordEdit.setText("");
			mPasswordEdit.requestFocus();
			mPasswordEdit.setError(null);
		}
		else if (v.getId() == Utils.getId(getContext(), "button_account_more"))
		{
			if (mUserFunction != null)
			{
				mUserFunction.showAccountPopup(mAccountEdit);
			}
		}
		else if (v.getId() == Utils.getId(getContext(), "tv_kf"))
		{
			if (mUserFunction != null)
			{
				mUserFunction.showCustomerService();
			}
		}
		else if (v.getId() == Utils.getId(getContext(), "jy_login_wx"))
		{
			// When Utils.isInstalled reports the package missing, a fixed toast is posted and the
			// method returns before any login starts.
			if (Utils.isInstalled(getContext(), "com.tencent.mm") == false)
			{
				mHandler.post(new Runnable(){
					public void run()
					{
						Toast.makeText(getContext(), "微信未安装，请先安装微信", Toast.LENGTH_SHORT).show();
					}
				});
				
				return;
			}
			
			// Errors from createApi or requestLogin are only logged, and execution goes on to
			// register the callback.
			try
			{
				WexinLogin.getInstance().createApi(getContext());
				WexinLogin.getInstance().requestLogin();
			}
			catch (Exception e)
			{
				Log.e("test", "the err is " + e.toString());
			}
			
			// On this path the callback is registered after requestLogin, while the QQLogin path
			// sets it before calling login.
			WexinLogin.getInstance().setCallback(new ResponseCallback(){
				
				@Override
				public void onCallback(Response response)
				{
					
					if ("SUCCESS".equals(response.getCode()))
					{
						User user = (User)response.getObj();
						// The remember checkbox is read when the callback fires, not when the
						// button was clicked.
						mUserFunction.doLogin(user.getUsername(), user.getPassword(), mRememberCheck.isChecked());
					}
					else
					{
						mHandler.post(new Runnable(){
							public void run()
							{
								Toast.makeText(getContext(), Utils.getStringId(getContext(), "jy_login_wexin_login_fail"), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});
			
		}
		else if (v.getId() == Utils.getId(getContext(), "jy_login_visitor"))
		{
			// The visitor route has no install check; a code other than "SUCCESS" shows the
			// visitor failure toast.
			VisitorLogin.fetchUserInfo(getContext(), new ResponseCallback(){
				@Override
				public void onCallback(Response response)
				{
					if("SUCCESS".equals(response.getCode())){
						User user = (User)response.getObj();
						mUserFunction.doLogin(user.getUsername(), user.getPassword(), mRememberCheck.isChecked());
					}
					else{
						mHandler.post(new Runnable(){
							public void run()
							{
								Toast.makeText(getContext(), Utils.getStringId(getContext(), "jy_login_visitor_fail"), Toast.LENGTH_SHORT).show();
							}
						});
					}
				
				}
			});
			
		}
		else if (v.getId() == Utils.getId(getContext(), "jy_login_qq"))
		{
			if (Utils.isInstalled(getContext(), "com.tencent.mobileqq") == false)
			{
				mHandler.post(new Runnable(){
					public void run()
					{
						Toast.makeText(getContext(), "QQ未安装，请先安装QQ", Toast.LENGTH_SHORT).show();
					}
				});
				
				return;
			}
			
			// createApi receives the Activity here, where the WexinLogin path passes getContext().
			QQLogin.getInstance().createApi(mActivity);
			
			QQLogin.getInstance().setCallback(new ResponseCallback(){
				
				@Override
				public void onCallback(Response response)
				{
					if ("SUCCESS".equals(response.getCode()))
					{
						User user = (User)response.getObj();
						mUserFunction.doLogin(user.getUsername(), user.getPassword(), mRememberCheck.isChecked());
					}
					else
					{
						mHandler.post(new Runnable(){
							public void run()
							{
								Toast.makeText(getContext(), Utils.getStringId(getContext(), "jy_login_qq_login_fail"), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});
			// login is called only after setCallback, so the callback is in place before the
			// request starts.
			QQLogin.getInstance().login();
		}
		
	}
	
	/**
	* Show account error
	* @param error error info
	*/
	public void setAccountError (String error)
	{
		mAccountEdit.setError(error);
		mAccountEdit.requestFocus();
	}
	
	/**
	* Show password error
	* @param error error info
	*/
	public void setPasswordError (String error)
	{
		mPasswordEdit.setError(error);
		mPasswordEdit.requestFocus();
	}
	
	/**
	* Set username and password
	* @param accountName
	* @param password
	*/
	public void setUserNameAndPassword (String accountName, String password)
	{
		mAccountEdit.setText(accountName);
		mPasswordEdit.setText(password);
	}
	
	private void updateData ()
	{
		// Only the last saved user is used to prefill the form.
		List<User> users = mUserFunction.loadUsers();
		User user = null;
		if (users != null && users.size() > 0)
		{
			user = users.get(users.size() - 1);
		}
		
		// The form is prefilled only when both the display name and the password are non-empty;
		// otherwise the fields keep whatever text they already hold, including on a re-run.
		if (user != null && !TextUtils.isEmpty(user.getUsernameDisplay()) && !TextUtils.isEmpty(user.getPassword()))
		{
			mAccountEdit.setText(user.getUsernameDisplay());
			mPasswordEdit.setText(user.getPassword());
			mRememberCheck.setChecked(mUserFunction.isRememberPassword());
		}
		
		// The account chooser is shown only when two or more users are saved; zero, one or a null
		// list hides it.
		if (users != null && users.size() > 1)
		{
			mAccountChooseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			mAccountChooseButton.setVisibility(View.GONE);
		}
		
		String wx_show = Utils.getMetaData(getContext(), "wx_show");
		// The WexinLogin and QQLogin buttons show when their key is missing or reads "true".
		if (wx_show == null || Boolean.valueOf(wx_show))
		{
			mWxLoginButton.setVisibility(View.VISIBLE);
		}
		else
		{
			mWxLoginButton.setVisibility(View.GONE);
		}
		
		String qq_show = Utils.getMetaData(getContext(), "qq_show");
		if (qq_show == null || Boolean.valueOf(qq_show))
		{
			mQQLoginButton.setVisibility(View.VISIBLE);
		}
		else
		{
			mQQLoginButton.setVisibility(View.GONE);
		}
		
		String visitor_show = Utils.getMetaData(getContext(), "visitor_show");
		// Unlike the two above, the visitor button is hidden when its key is missing and shows
		// only when it reads "true".
		if (visitor_show != null && Boolean.valueOf(visitor_show))
		{
			mVisitorLoginButton.setVisibility(View.VISIBLE);
		}
		else
		{
			mVisitorLoginButton.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Re-reads the saved users and meta-data and refreshes the form and button visibility in
	 * place.
	 */
	public void updateUserNameAndPassword ()
	{
		updateData();
	}
	
	/**
	 * The empty body swallows the back key, so back never dismisses this dialog.
	 */
	@Override
	public void onBackPressed ()
	{
	}
}
