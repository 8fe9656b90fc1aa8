/*
 * Base for the SDK's dialogs. The constructor stores the user function, the Activity cast from the
 * context and a main-looper handler, then removes the title and disables cancelling. onCreate
 * calls the subclass's initView, which must set the content, and then its updateWindow.
 */
package com.teltarix.sdk.dlg;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.teltarix.sdk.framework.IUserFunction;

public abstract class UserBaseDialog extends Dialog {
	
	private IUserFunction mUserFunction;
	private Activity mActivity;
	private Handler mHandler;

	/**
	 * requestFeature runs here because it must come before the subclass's setContentView. With
	 * setCancelable(false), neither the back key nor outside touches close the dialog; only code
	 * can.
	 */
	public UserBaseDialog(Context context, IUserFunction func) {
		super(context);
		mUserFunction = func;
		mActivity = (Activity) context;
		mHandler = new Handler(mActivity.getMainLooper());
		
		setCancelable(false);
		Window window = getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setWindowAnimations(android.R.style.Animation_Dialog);
		window.setBackgroundDrawable(getContext().getResources().getDrawable(
				android.R.color.transparent));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		updateWindow();
	}
	
	public abstract void initView();
	
	public abstract void updateWindow();
	
	public IUserFunction getUserFunction() {
		return mUserFunction;
	}
	
	public Activity getBaseActivity() {
		return mActivity;
	}
	
	public Handler getBaseHandler() {
		return mHandler;
	}

}
