/*
 * Runs a resend delay on an SMS send button. Each tick disables the button and prefixes the resend
 * text with the seconds left; finishing re-enables it and shows the plain resend text.
 */
package com.teltarix.sdk.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

public class SMSCountDownTimer extends CountDownTimer {
	private TextView mSendButton;

	private Context context;

	public SMSCountDownTimer(long millisInFuture, long countDownInterval,
			Context context, TextView sendButton) {
		super(millisInFuture, countDownInterval);
		mSendButton = sendButton;
		this.context = context;
	}

	@Override
	public void onFinish() {
		mSendButton.setEnabled(true);
		mSendButton.setText(context.getString(Utils
				.getStringId(context, "jy_activity_sms_verify_resend")));
	}

	@Override
	public void onTick(long millisUntilFinished) {
		mSendButton.setEnabled(false);
		// Integer division truncates, so 59,500 ms left shows "(59)".
		mSendButton.setText("(" + (millisUntilFinished / 1000) + ")"
				+ context.getString(Utils.getStringId(context, "jy_activity_sms_verify_resend")));
	}

}
