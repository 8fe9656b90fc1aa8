/*
 * Boolean wrappers for form checks: the phone and password checks reuse ParamsValidator and return
 * false when it throws, and a captcha only has to be non-empty. setWidgetError shows an error on a
 * field and focuses it.
 */
package com.teltarix.sdk.utils;

import android.text.TextUtils;
import android.widget.EditText;

public class VerifyInfo {
	public static boolean verifyCellphone(String cellphone) {
		boolean verifiedAll = true;
		try {
			ParamsValidator.checkTelphone(cellphone);
		} catch (IllegalArgumentException e) {
			verifiedAll = false;
		}
		return verifiedAll;
	}

	public static boolean verifyPassword(String password) {
		boolean verifiedAll = true;
		try {
			ParamsValidator.checkPwd(password);
		} catch (IllegalArgumentException e) {
			verifiedAll = false;
		}
		return verifiedAll;
	}

	public static boolean verifyCaptcha(String captcha) {
		return !TextUtils.isEmpty(captcha);
	}

	public static void setWidgetError(EditText view, String error) {
		view.setError(error);
		view.requestFocus();
	}
}
