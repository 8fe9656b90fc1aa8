/*
 * Shows a real-name identification form in a dialog and submits the entered name and ID number,
 * together with the logged-in user's username and key, through the request object from
 * mUserFunction. The response callback reduces the result to a success flag and a message, and
 * notifyIdentiResult posts them to a main-looper Handler so dismissal, follow-up dialogs and
 * toasts run on the UI thread. On success the form closes and either the cellphone-binding dialog
 * or the login screen follows, chosen by the user's bind flag. Back, from the title button or the
 * hardware key, never closes the form directly; it opens a confirmation whose negative button ends
 * the activity and the process.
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.NoMultiClick;
import com.teltarix.sdk.utils.Utils;

import java.util.HashMap;

public class IdentificationDialog extends Dialog implements View.OnClickListener
{
	/** Identification page title **/
	private TextView mTitleName;
	/** Identification page back button **/
	private Button mBackButton;
	/** user real name input **/
	private EditText mNameInput;
	/** Real name clear button **/
	private ImageView mNameClear;
	/** user real id input **/
	private EditText mIdentificationInput;
	/** Id clear button **/
	private ImageView mIdentificationClear;
	/** ok button **/
	private ImageView mSubmitButton;
	/** user login interface **/
	private IUserFunction mUserFunction;
	/** main activity **/
	private Activity mActivity;
	
	/**
	 * Bound to the activity's main looper, so results posted by notifyIdentiResult run on the UI
	 * thread whatever thread delivers the response.
	 */
	private Handler mHandler;
	
	/**
	* Register identification pop window
	* @param context context
	* @param userFunction entrance function
	*/
	public IdentificationDialog (Context context, IUserFunction userFunction)
	{
		super(context);
		
		this.mUserFunction = userFunction;
		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException here.
		this.mActivity = (Activity) context;
		
		mHandler = new Handler(mActivity.getMainLooper());
		
		setCanceledOnTouchOutside(false);
		Window window = getWindow();
		// requestFeature has to run before content is added, which is why it sits in the
		// constructor, ahead of setContentView in onCreate.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setWindowAnimations(android.R.style.Animation_Dialog);
		window.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.color.transparent));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(Utils.getLayoutId(getContext(), "jy_dialog_id_identification"));
		initView();
		initData();
		updateWindow();
	}
	
	/**
	* Update parameters of the pop window
	*/
	public void updateWindow ()
	{
		// Sizes are fractions of the current screen, read fresh on each call. Example: a 1920x1080
		// landscape screen gives width (int)(1920*0.65)=1248 and height (int)(1080*0.85)=918;
		// portrait uses 90% of the width and 50% of the height instead.
		Window window = getWindow();
		WindowManager.LayoutParams wAttrs = window.getAttributes();
		int orientation = getContext().getResources().getConfiguration().orientation;
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			wAttrs.width = (int) (dm.widthPixels * 0.65F);
			wAttrs.height = (int) (dm.heightPixels * 0.85F);
		}
		else
		{
			wAttrs.width = (int) (dm.widthPixels * 0.90F);
			wAttrs.height = (int) (dm.heightPixels * 0.50F);
		}
		window.setAttributes(wAttrs);
	}
	
	/**
	* View initialization
	*/
	private void initView ()
	{
		// View IDs are resolved by name at runtime through Utils; if findViewById returns null for
		// any of them, the setOnClickListener calls below throw NullPointerException.
		mTitleName = (TextView) findViewById(Utils.getId(getContext(), "text_title"));
		mBackButton = (Button) findViewById(Utils.getId(getContext(), "btn_title_back"));
		mNameInput = (EditText) findViewById(Utils.getId(getContext(), "name_input"));
		// The field is typed ImageView while the cast is to ImageButton; this works because
		// ImageButton extends ImageView.
		mNameClear = (ImageButton) findViewById(Utils.getId(getContext(), "clear_name"));
		mIdentificationInput = (EditText) findViewById(Utils.getId(getContext(), "id_card_input"));
		mIdentificationClear = (ImageView) findViewById(Utils.getId(getContext(), "clear_id_card"));
		mSubmitButton = (ImageView) findViewById(Utils.getId(getContext(), "btn_register"));
		
		mBackButton.setOnClickListener(this);
		mNameClear.setOnClickListener(this);
		mIdentificationClear.setOnClickListener(this);
		mSubmitButton.setOnClickListener(this);
	}
	
	/**
	* Data initialization
	*/
	private void initData ()
	{
		mTitleName.setText(Utils.getStringId(getContext(), "jy_real_user_info_identification"));
	}
	
	@Override
	public void onClick(View v)
	{
		int viewId = v.getId();
		// The same names used in initView are resolved again, so each ID matches a view registered
		// there.
		final int backId = Utils.getId(getContext(), "btn_title_back");
		final int nameClearId = Utils.getId(getContext(), "clear_name");
		final int idCardClearId = Utils.getId(getContext(), "clear_id_card");
		final int submitId = Utils.getId(getContext(), "btn_register");
		
		// Every action, including clearing a field, runs only when NoMultiClick.isFastClick
		// returns true.
		if (NoMultiClick.isFastClick())
		{
			if (viewId == backId)
			{
				createDialog();
			}
			else if (viewId == nameClearId)
			{
				mNameInput.setText("");
				mNameInput.requestFocus();
				mNameInput.setError(null);
			}
			else if (viewId == idCardClearId)
			{
				mIdentificationInput.setText("");
				mIdentificationInput.requestFocus();
				mIdentificationInput.setError(null);
			}
			else if (viewId == submitId)
			{
				final String name = mNameInput.getText().toString();
				final String card = mIdentificationInput.getText().toString();
				// TextUtils.isEmpty is true only for null or zero length and the text isn't
				// trimmed, so a field holding only spaces counts as filled.
				if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(card))
				{
					HashMap<String, String> info = new HashMap<String, String>();
					info.put("user", mUserFunction.loadLoginUser().getUsername());
					info.put("sid", mUserFunction.loadLoginUser().getUserKey());
					info.put("identification", card);
					info.put("real_name", name);
					mUserFunction.getUserRequest().reallyNameCertification(info, new ResponseCallback<Void>()
					{
						@Override
						public void onCallback(Response<Void> response)
						{
							boolean success;
							String tips;
							// A null response is treated as a failure and shows the local fail
							// message.
							if (response == null)
							{
								success = false;
								tips = mActivity.getString(Utils.getStringId(getContext(), "jy_real_user_info_fail"));
							}
							else
							{
								// Only the code "00" counts as success; any other code shows the
								// server's own text from getMsg.
								success = "00".equals(response.getCode());
								
								if (success)
								{
									tips = mActivity.getString(Utils.getStringId(getContext(), "jy_real_user_info_success"));
								}
								else
								{
									tips = response.getMsg();
								}
							}
							notifyIdentiResult(success, tips);
						}
					});
					
				}
				else
				{
					// onClick already runs on the UI thread, so runOnUiThread executes this toast
					// immediately.
					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(mActivity, Utils.getStringId(getContext(), "jy_real_user_info_less"), Toast.LENGTH_SHORT).show();
						}
						
					});
				}
			}
		}
	}
	
	/**
	* Identification result
	* @param success success
	* @param tips notice
	*/
	private void notifyIdentiResult (final boolean success, final String tips)
	{
		Log.d("moyoisdk", "success : " + success + " , tips : " + tips);
		mHandler.post(new Runnable()
		{	
			@Override
			public void run()
			{
				if(success)
				{
					// The form is dismissed before the next dialog opens, so the two never stack.
					dismiss();
					User user = mUserFunction.loadLoginUser();
					int bindFlag = user.getBindFlag();
					// A bind flag of 0 opens the cellphone-binding dialog; any other value goes to
					// showLogin.
					if(bindFlag == 0)
					{
						showAttachCellphone();
					}
					else
					{
						if(mUserFunction != null)
						{
							mUserFunction.showLogin();
						}
					}
				}
				// The toast appears on both paths: the success text after success, or the server
				// or fail message otherwise.
				Toast.makeText(mActivity, tips, Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	private void showAttachCellphone()
	{
		// The resource ID of the named string is passed as AttachCellphoneDialog's third argument.
		int style = Utils.getStringId(mActivity, "jy_attach_cellphone_binding");
		AttachCellphoneDialog dialog = new AttachCellphoneDialog(mActivity,mUserFunction,style);
		dialog.setUpdateListener(new OnUserInfoUpdataListener()
		{
			@Override
			public void update()
			{}
		});
		dialog.show();
	}
	
	private void showVisitorNoticeDialog()
	{
		User user = mUserFunction.loadLoginUser();
		// Only user type "20" (case-insensitive) can see the notice. An empty
		// "visitor_notice_no_show" value or 0 shows it and any other integer hides it; a
		// non-numeric value makes Integer.valueOf throw NumberFormatException.
		if(user.getUserType().equalsIgnoreCase("20"))
		{
			String isShow = Utils.getString(mActivity, "visitor_notice_no_show");
			boolean isShowTips = true;
			if(!TextUtils.isEmpty(isShow))
			{
				int show = Integer.valueOf(isShow);
				if(show == 0)
				{
					isShowTips = true;
				}
				else
				{
					isShowTips = false;
				}
			}
			if(isShowTips)
			{
				VisitorConfirmDialog dialog = new VisitorConfirmDialog(mActivity, mUserFunction);
				dialog.show();
			}
		}
	}
	
	/**
	* Don't have real-name authentication to pop up a dialog box when clicking Back.
	*/
	private void createDialog ()
	{
		String title = mActivity.getResources().getString(
				Utils.getStringId(getContext(), "jy_real_user_info_identification"));
		String message = mActivity.getResources().getString(
				Utils.getStringId(getContext(), "jy_real_user_close_dialog_tip"));
		String back = mActivity.getResources()
				.getString(Utils.getStringId(getContext(), "jy_app_back"));
		String close = mActivity.getResources()
				.getString(Utils.getStringId(getContext(), "jy_close_game"));
		// The confirmation can't be cancelled, so one of its two buttons must be chosen. The
		// positive button only closes the confirmation and leaves the form open.
		new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
				.setPositiveButton(back, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, final int which)
					{
						dialog.dismiss();
					}
				}).setNegativeButton(close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// The negative button cancels this form, finishes the activity and then
						// calls System.exit(0), which ends the whole process.
						IdentificationDialog.this.cancel();
						mActivity.finish();
						System.exit(0);
					}
				}).setCancelable(false).show();
	}
	
	@Override
	public void onBackPressed ()
	{
		// The hardware back key opens the same confirmation instead of the default cancel.
		createDialog();
	}
	
}
