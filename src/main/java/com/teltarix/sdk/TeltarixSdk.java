/*
 * Static entry point over a login module, a payment module and a floating user-center service.
 * init reads options from meta-data, initialises SdkInfo once and creates the modules for the
 * activity. login, exchange, pay, logout and exit delegate to those modules; they recreate them
 * when a different activity is passed and show a "not initialised" toast when none exist.
 * checkFloatPermission starts and binds the float service, whose connection hands it the user
 * module. exit and destory reset the shared state so init can run again, and the lifecycle methods
 * forward to an optional listener.
 */
package com.teltarix.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.teltarix.sdk.framework.IUserLogin;
import com.teltarix.sdk.framework.IUserPay;
import com.teltarix.sdk.framework.PayModule;
import com.teltarix.sdk.framework.UpdateChecker;
import com.teltarix.sdk.framework.UserModule;
import com.teltarix.sdk.listener.IActivityListener;
import com.teltarix.sdk.listener.OnUserExchangeListener;
import com.teltarix.sdk.listener.OnUserLoginListener;
import com.teltarix.sdk.listener.OnUserLogoutListener;
import com.teltarix.sdk.listener.PayCallback;
import com.teltarix.sdk.model.SdkInfo;
import com.teltarix.sdk.params.PayParams;
import com.teltarix.sdk.service.FloatViewService;
import com.teltarix.sdk.utils.Utils;

public class TeltarixSdk {
    /**
     * Created on the first toast, on the calling thread, so that thread must have a Looper; later
     * toasts post to that same thread.
     */
    private static Handler mHandler = null;
    private static IUserLogin mUserLogin;
    private static IUserPay mUserPay;
    /**
     * Guards the one-time SdkInfo setup; cleared by a confirmed exit, by exit without a callback,
     * and by destory.
     */
    private static volatile boolean mInited = false;
    private static Activity mActivity = null;
    private static IActivityListener mActivityCallback = null;
    /**
     * Read again on every init; while false, every float window method returns at once.
     */
    private static boolean isShowLoginPage;
    private static UserModule mUserModule;

    private static FloatViewService mFloatViewService;

    /**
     * Also throws for null, because instanceof is false for null.
     */
    private static void checkActivityContext(Context context) {
        if (!(context instanceof Activity))
            throw new IllegalArgumentException("Context must be an Activity");
    }

    /**
     * 初始化jy sdk
     */
    public static void init(final Activity activity, String appKey) {
        String channel = Utils.getMetaData(activity, "moyou_channel");
        // The channel must be present and at most 10 characters long. "abc" passes, while "" or an
        // 11-character name throws before any state changes.
        if (TextUtils.isEmpty(channel) || channel.length() > 10) {
            throw new IllegalArgumentException("moyou_channel config error");
        }
        init(activity, appKey, channel);
    }

    /**
     * 初始化jy sdk 传递渠道信息
     */
    public static void init(final Activity activity, String appKey, String channel) {
        String isShow = Utils.getMetaData(activity, "isShowLoginPage");
        // A missing entry means true. Otherwise Boolean.valueOf gives true only for "true" in any
        // case, so "yes" turns the float window off.
        isShowLoginPage = isShow == null ? true : Boolean.valueOf(isShow);
        checkActivityContext(activity);
        // After a successful init, later calls only re-read isShowLoginPage; their appKey and
        // channel are ignored until exit or destory clear mInited.
        if (!mInited) {
            SdkInfo.get(activity).init(appKey, channel);
            initLoginAndPay(activity);

            mInited = true;
        }
    }

    /**
     * 有悬浮窗权限时启动浮窗服务，否则弹出权限申请对话框
     */
    public static void checkFloatPermission() {
        if (!isShowLoginPage)
            return;

        // Uses mActivity, so init must have run first.
        if (!Utils.permissionCheck(mActivity)) {
            Utils.createDialog(mActivity);
        } else {
            startFloatViewService();
        }
    }

    /**
     * These setters call mUserLogin directly, so before init or after exit they throw
     * NullPointerException instead of showing the toast.
     */
    public static void setLoginAccountListener(OnUserLoginListener listener) {
        mUserLogin.setUserLoginListener(listener);
    }

    public static void setExchangeAccountListener(OnUserExchangeListener listener) {
        mUserLogin.setExchangeAccountListener(listener);
    }

    public static void setLogoutListener(OnUserLogoutListener listener) {
        mUserLogin.setLogoutListener(listener);
    }

    /**
     * Replaces both modules with new ones bound to activity; the float service keeps the
     * UserModule it received on connection.
     */
    private static void initLoginAndPay(Activity activity) {
        mActivity = activity;
        mUserModule = new UserModule(activity);
        mUserLogin = mUserModule;
        mUserPay = new PayModule(activity);
    }

    public static void setActivityCallback(IActivityListener callback) {
        if (callback != null) {
            mActivityCallback = callback;
        }
    }

    private static UserModule getUserModule() {
        return mUserModule;
    }

    /**
     * 检查更新
     */
    public static void checkUpdate(final Activity activity) {
        UpdateChecker.checkUpdate(activity);
    }

    /**
     * 登录
     */
    public static void login(Activity activity) {
        checkActivityContext(activity);
        // Modules are rebuilt only when init has run and a different activity is passed. With no
        // init, or after exit cleared mActivity, this is skipped, mUserLogin stays null and the
        // toast branch runs.
        if (null != mActivity && mActivity != activity) {
            initLoginAndPay(activity);
        }
        if (null == mUserLogin) {
            showToast(activity, Utils.getStringId(activity, "jy_sdk_not_init"));
        } else {
            mUserLogin.login();
        }
    }

    /**
     * 切换账号
     */
    public static void exchange(Activity activity) {
        checkActivityContext(activity);
        // Same rebuild-or-toast rule as login.
        if (null != mActivity && mActivity != activity) {
            initLoginAndPay(activity);
        }
        if (null == mUserLogin) {
            showToast(activity, Utils.getStringId(activity, "jy_sdk_not_init"));
        } else {
            mUserLogin.exchange();
        }
    }

    /**
     * 支付
     */
    public static void pay(Activity activity, PayParams params, PayCallback callback) {
        checkActivityContext(activity);
        // Same rule, checked against mUserPay; params and callback go to the payment module
        // unchanged.
        if (null != mActivity && mActivity != activity) {
            initLoginAndPay(activity);
        }
        if (null == mUserPay) {
            showToast(activity, Utils.getStringId(activity, "jy_sdk_not_init"));
        } else {
            mUserPay.pay(params, callback);
        }
    }

    /**
     * Toast 提示框
     */
    private static void showToast(final Activity activity, final String msg) {
        if (mHandler == null)
            mHandler = new Handler();
        mHandler.post(new Runnable() {

            public void run() {
                // Runs later on the handler's thread, after the caller has returned.
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void showToast(final Activity activity, final int msgId) {
        // Resolves the id returned by Utils.getStringId to its text before posting the toast.
        showToast(activity, activity.getResources().getString(msgId));
    }

    public static void logout(Activity activity) {
        checkActivityContext(activity);
        if (null != mActivity && mActivity != activity) {
            initLoginAndPay(activity);
        }
        if (null == mUserLogin) {
            showToast(activity, Utils.getStringId(activity, "jy_sdk_not_init"));
        } else {
            mUserLogin.logout();
        }
    }

    /**
     * 平台退出接口
     */
    public interface OnExitCallback {
        void onExitConfirm();

        void onExitCancel();
    }

    public static void exit(Activity activity) {
        // With no callback, the state is cleared at once without waiting for the user module.
        exit(activity, null);
    }

    /**
     * 平台退出接口
     */
    public static void exit(Activity activity, final OnExitCallback callback) {
        checkActivityContext(activity);
        if (null != mActivity && mActivity != activity) {
            initLoginAndPay(activity);
        }
        if (null == mUserLogin) {
            showToast(activity, Utils.getStringId(activity, "jy_sdk_not_init"));
        } else {
            // With a callback, the reset waits until the module reports confirmation; a cancel
            // leaves every field as it was and only informs the caller.
            if (callback != null) {
                mUserLogin.exit(new OnExitCallback() {

                    public void onExitConfirm() {
                        // A confirmed exit leaves mUserModule and the float service in place;
                        // showUserCenter stays inactive only because mInited is now false.
                        mUserLogin = null;
                        mUserPay = null;
                        mInited = false;
                        mActivity = null;
                        callback.onExitConfirm();
                    }

                    public void onExitCancel() {
                        callback.onExitCancel();
                    }
                });
            } else {
                mUserLogin = null;
                mUserPay = null;
                mInited = false;
                mActivity = null;
            }
        }
    }

    /**
     * 显示浮窗
     */
    public static void showUserCenter() {
        if (!isShowLoginPage)
            return;

        // Both checks are needed because the service arrives asynchronously after binding, and
        // mInited is false after exit or destory.
        if (mInited && mFloatViewService != null) {
            mFloatViewService.showFloat();
        }
    }

    /**
     * 隐藏浮窗
     */
    public static void hideUserCenter() {
        if (!isShowLoginPage)
            return;

        if (mInited && mFloatViewService != null) {
            mFloatViewService.hideFloat();
        }
    }

    /**
     * 销毁
     */
    public static void destory() {
        // The listener is told before any state is cleared.
        if (mActivityCallback != null) {
            mActivityCallback.onDestroy();
        }
        hideUserCenter();
        // The float service is bound on the application context, so it is stopped and unbound
        // there, also after exit or a switch of activity. If it never connected, the null
        // mFloatViewService fails inside this try and the exception is swallowed.
        try {
            Context context = mFloatViewService.getApplicationContext();
            context.stopService(new Intent(context, FloatViewService.class));
            context.unbindService(mServiceConnection);
        } catch (Exception e) {
        }
        mFloatViewService = null;
        // mActivityCallback and isShowLoginPage keep their values.
        mUserLogin = null;
        mUserPay = null;
        mInited = false;
        mActivity = null;
    }

    // ---------------浮窗处理---------------//
    private static void startFloatViewService() {
        try {
            Intent intent = new Intent(mActivity, FloatViewService.class);
            // startService keeps the service running beyond the binding. bindService, on the
            // application context that outlives the activity, delivers it to mServiceConnection.
            // Failures are swallowed, so without init no float window appears.
            mActivity.startService(intent);
            mActivity.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    /**
     * A single static instance, so the same connection object reaches both bindService and
     * unbindService.
     */
    private static final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the float service's own binder class, and getService gives the
            // running instance.
            mFloatViewService = ((FloatViewService.FloatViewServiceBinder) service).getService();
            // Passes the UserModule current at connection time; later calls to initLoginAndPay do
            // not update it.
            mFloatViewService.setUserModule(getUserModule());
        }

        public void onServiceDisconnected(ComponentName className) {
            // After this, showUserCenter and hideUserCenter do nothing until the service connects
            // again.
            mFloatViewService = null;
        }
    };

    // ---------------Activity回调---------------//
    public static void onResume() {
        // Each lifecycle method forwards only when a listener was set; setActivityCallback ignores
        // null, so a listener once set stays until replaced.
        if (mActivityCallback != null)
            mActivityCallback.onResume();
    }

    public static void onPause() {
        if (mActivityCallback != null)
            mActivityCallback.onPause();
    }

    public static void onRestart() {
        if (mActivityCallback != null)
            mActivityCallback.onRestart();
    }

    public static void onStart() {
        if (mActivityCallback != null)
            mActivityCallback.onStart();
    }

    public static void onNewIntent(Intent intent) {
        if (mActivityCallback != null)
            mActivityCallback.onNewIntent(intent);
    }

    public static void onStop() {
        if (mActivityCallback != null)
            mActivityCallback.onStop();
    }

    public static void onBackPressed() {
        if (mActivityCallback != null)
            mActivityCallback.onBackPressed();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay-permission result runs the permission check again, which starts the service
        // if permission was granted or shows the dialog again. The result still reaches the
        // listener afterward.
        if (requestCode == Utils.PER_RESULT_CODE) {
            checkFloatPermission();
        }

        if (mActivityCallback != null)
            mActivityCallback.onActivityResult(requestCode, resultCode, data);
    }
}
