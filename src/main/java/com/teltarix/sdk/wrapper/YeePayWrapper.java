/*
 * Shows a cancelable progress dialog that finishes the host activity when dismissed. On destroy it
 * sends PAY_FAILURE with the "jy_unimplemention" text to the callback action, whichever way the
 * activity ended.
 */
package com.teltarix.sdk.wrapper;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.teltarix.sdk.framework.PayResult;
import com.teltarix.sdk.utils.Utils;

public class YeePayWrapper extends ActivityWrapper implements DialogInterface.OnDismissListener {

	private ProgressDialog mProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mProgressBar = ProgressDialog.show(getActivity(), null, "支付中");
		// Cancelling by back press dismisses the dialog, which triggers onDismiss and closes the
		// activity.
		mProgressBar.setCancelable(true);
		mProgressBar.setOnDismissListener(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		getActivity().finish();
	}

	private void unimplement() {
		String info = getActivity().getString(Utils.getStringId(getActivity(), "jy_unimplemention"));
		Utils.sendPayResult(getActivity(), PayResult.PAY_FAILURE, info, getCallbackAction());
	}

	@Override
	public void onDestroy() {
		if (mProgressBar != null && mProgressBar.isShowing()) {
			mProgressBar.dismiss();
		}
		// Runs on every destroy, so the callback action receives a failure even after a normal
		// close.
		unimplement();
		super.onDestroy();
	}
}
