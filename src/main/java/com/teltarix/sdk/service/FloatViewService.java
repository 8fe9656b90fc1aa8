package com.teltarix.sdk.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.teltarix.sdk.dlg.PrivacyPolicyDialog;
import com.teltarix.sdk.dlg.UserCenterDialog;
import com.teltarix.sdk.framework.UserModule;
import com.teltarix.sdk.utils.Utils;

/**
 * The user-center float window: an overlay icon whose click opens a menu with the user center,
 * the privacy policy and customer service. TeltarixSdk starts and binds it once the overlay
 * permission is granted; the float appears when the user module arrives. The user center and the
 * policy hide the float while they are open and call TeltarixSdk.showUserCenter when they close.
 */
public class FloatViewService extends Service implements View.OnClickListener {

    private final IBinder mBinder = new FloatViewServiceBinder();
    private Handler mHandler;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private View mFloatView;
    private View mMenu;
    private UserModule mUserModule;
    private boolean mShowing;

    public class FloatViewServiceBinder extends Binder {
        public FloatViewService getService() {
            return FloatViewService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler(Looper.getMainLooper());
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mFloatView = LayoutInflater.from(this).inflate(
                Utils.getLayoutId(this, "jy_widget_floatview"), null);
        mMenu = mFloatView.findViewById(Utils.getId(this, "jy_floatview_menu"));
        mMenu.setVisibility(View.GONE);
        mFloatView.findViewById(Utils.getId(this, "jy_floatview_icon_imageView")).setOnClickListener(this);
        mFloatView.findViewById(Utils.getId(this, "jy_floatview_account")).setOnClickListener(this);
        mFloatView.findViewById(Utils.getId(this, "jy_floatview_policy")).setOnClickListener(this);
        mFloatView.findViewById(Utils.getId(this, "jy_floatview_feedback")).setOnClickListener(this);

        @SuppressWarnings("deprecation")
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        mParams.gravity = Gravity.LEFT | Gravity.TOP;
        mParams.y = getResources().getDisplayMetrics().heightPixels / 3;
    }

    /**
     * The module whose activity the menu's dialogs open on; shows the float.
     */
    public void setUserModule(UserModule userModule) {
        mUserModule = userModule;
        showFloat();
    }

    /**
     * Adds the float, with its menu closed, unless it is showing or the overlay permission is
     * missing. Safe from any thread.
     */
    public void showFloat() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!mShowing && Utils.permissionCheck(FloatViewService.this)) {
                    mMenu.setVisibility(View.GONE);
                    mWindowManager.addView(mFloatView, mParams);
                    mShowing = true;
                }
            }
        });
    }

    public void hideFloat() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mShowing) {
                    mWindowManager.removeView(mFloatView);
                    mShowing = false;
                }
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }

    @Override
    public void onDestroy() {
        hideFloat();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == Utils.getId(this, "jy_floatview_icon_imageView")) {
            mMenu.setVisibility(mMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return;
        }
        if (mUserModule == null) {
            return;
        }
        // The dialogs need the game activity: a service context has no window to show them on.
        Activity activity = mUserModule.getActivity();
        mMenu.setVisibility(View.GONE);
        if (id == Utils.getId(this, "jy_floatview_account")) {
            hideFloat();
            new UserCenterDialog(activity, mUserModule).show();
        } else if (id == Utils.getId(this, "jy_floatview_policy")) {
            hideFloat();
            new PrivacyPolicyDialog(activity).show();
        } else if (id == Utils.getId(this, "jy_floatview_feedback")) {
            mUserModule.showCustomerService();
        }
    }
}
