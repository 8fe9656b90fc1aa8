package com.teltarix.sdk.wrapper;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Logic that widget.JyouActivity hosts: it is created by class name, given the activity and the
 * broadcast action its result goes to, and receives the activity's lifecycle calls.
 */
public class ActivityWrapper {

    private Activity mActivity;
    private String mCallbackAction;

    public ActivityWrapper() {
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public void setCallbackAction(String action) {
        mCallbackAction = action;
    }

    /**
     * The action to send the pay result to with Utils.sendPayResult.
     */
    public String getCallbackAction() {
        return mCallbackAction;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /**
     * Returns true when the key was handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Returns true when the back press was handled; false lets the activity finish.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
