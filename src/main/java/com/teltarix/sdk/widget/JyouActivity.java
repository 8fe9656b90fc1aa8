/*
 * Generic host Activity that builds an ActivityWrapper named in its launching Intent and forwards
 * lifecycle, key, back and configuration events to it. onCreate needs a non-empty "callback"
 * action and a wrapper class name. The wrapper is created by reflection, given this activity and
 * the action, and then receives onCreate; if it cannot be built, the activity finishes. Start-side
 * callbacks reach the wrapper after super, and stop-side ones reach it before super.
 */
package com.teltarix.sdk.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.teltarix.sdk.framework.PayResult;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.sdk.wrapper.ActivityWrapper;

public class JyouActivity extends Activity {

	private ActivityWrapper mActivityWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		if (i != null) {
			// A missing extra throws, which crashes the launch instead of reporting a pay result.
			String action = i.getStringExtra("callback");
			if (TextUtils.isEmpty(action)) {
				throw new IllegalArgumentException("miss callback arguement");
			}

			String className = i.getStringExtra("extra_awcn");
			if(TextUtils.isEmpty(className)){
				throw new IllegalArgumentException("miss className arguement");
			}
			
			try {
				// The class needs a public no-argument constructor and must extend
				// ActivityWrapper. Any failure here, including a wrong type, reports PAY_FAILURE
				// to the callback action and leaves the wrapper null.
				Class<?> clazz = Class.forName(className);
				mActivityWrapper = (ActivityWrapper) clazz.newInstance();
				// The activity and action are set before the wrapper's onCreate, which reads them
				// through getActivity and getCallbackAction.
				mActivityWrapper.setActivity(this);
				mActivityWrapper.setCallbackAction(action);
			} catch (Exception e) {
				Log.d("moyoisdk", "error : " + e);
				Utils.sendPayResult(this, PayResult.PAY_FAILURE, getString(Utils.getStringId(this, "jy_unknown")), action);
			}
			
			boolean fullscreen = i.getBooleanExtra(
					"extra_fullscreen", false);
			// The flag is set here, before the wrapper's onCreate sets any content view.
			if (fullscreen) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		
		// Also reached with a null Intent; the wrapper is then null and the activity just closes.
		if (mActivityWrapper != null) {
			mActivityWrapper.onCreate(savedInstanceState);
		} else {
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if (mActivityWrapper != null) {
			mActivityWrapper.onStart();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (mActivityWrapper != null) {
			mActivityWrapper.onRestart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (mActivityWrapper != null) {
			mActivityWrapper.onResume();
		}
	}

	@Override
	protected void onPause() {
		
		if (mActivityWrapper != null) {
			mActivityWrapper.onPause();
		}
		
		super.onPause();
	}

	@Override
	protected void onStop() {
		
		if (mActivityWrapper != null) {
			mActivityWrapper.onStop();
		}
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		
		if (mActivityWrapper != null) {
			mActivityWrapper.onDestroy();
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The wrapper sees the key first, and the default handling runs only when it returns
		// false.
		return ((mActivityWrapper != null && mActivityWrapper.onKeyDown(
				keyCode, event)) || super.onKeyDown(keyCode, event));
	}

	@Override
	public void onBackPressed() {
		// A wrapper that returns true keeps the activity open.
		if (mActivityWrapper == null || !mActivityWrapper.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Removes the exit animation.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (mActivityWrapper != null) {
			mActivityWrapper.onConfigurationChanged(newConfig);
		}
	}
	
}
