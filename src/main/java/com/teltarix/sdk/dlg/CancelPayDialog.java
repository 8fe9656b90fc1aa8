/*
 * Shows a confirmation dialog with an ok view and a cancel view. Each button dismisses the dialog
 * and then calls its optional listener, with which = 0 for ok and 1 for cancel. Back presses and
 * outside touches are ignored, so only these two buttons close it. The window is sized to 85% of
 * the screen width.
 */
package com.teltarix.sdk.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.teltarix.sdk.utils.Utils;

public class CancelPayDialog extends Dialog implements View.OnClickListener {
	private DialogInterface.OnClickListener mOnOkClickListener;
	private DialogInterface.OnClickListener mOnCancelClickListener;
	
	
	public CancelPayDialog(Context context) {
		super(context);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}
	

	public void setOnOkClickListener(DialogInterface.OnClickListener lis) {
		mOnOkClickListener = lis;
	}

	public void setOnCancelClickListener(DialogInterface.OnClickListener lis) {
		mOnCancelClickListener = lis;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or the call is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Utils.getLayoutId(getContext(), "jy_dialog_cancelpay"));
		final View okButton = findViewById(Utils.getId(getContext(), "cancelpay_ok"));
		final View cancelButton = findViewById(
				Utils.getId(getContext(), "cancelpay_cancel"));
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		updateWindow();
	}

	private void updateWindow() {
		final Window window = getWindow();
		WindowManager.LayoutParams attrs = window.getAttributes();
		final DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// Only the width is set; for example, a 1080-pixel-wide screen gives 918.
		attrs.width = (int) (dm.widthPixels * 0.85F);
		window.setAttributes(attrs);
		window.setBackgroundDrawableResource(android.R.color.transparent);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == Utils.getId(getContext(), "cancelpay_ok")) {
			// The dialog is dismissed before the listener runs, so the listener sees it already
			// closed.
			dismiss();
			if (mOnOkClickListener != null) {
				mOnOkClickListener.onClick(this, 0);
			}
		} else if (v.getId() == Utils.getId(getContext(), "cancelpay_cancel")) {
			dismiss();
			if (mOnCancelClickListener != null) {
				mOnCancelClickListener.onClick(this, 1);
			}
		}
	}

}
