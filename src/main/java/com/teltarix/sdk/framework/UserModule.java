/*
 * Runs the SDK's account flows on top of a set of dialogs and an IUserRequest backend: manual and
 * automatic login, account switching, logout, registration by username or phone, SMS captcha fetch
 * and check, and password recovery. Dialogs call back into this object through IUserFunction. Each
 * action validates input with ParamsValidator, shows a progress dialog, and sends an asynchronous
 * request. The request callback turns the response code into a success flag plus tip text and
 * passes both to a notify method, which posts UI work to a main-looper Handler. Shared state
 * includes mIndicator, which routes a login result to the login or exchange listener, and
 * mTmpAccount/mTmpPassoword, which carry credentials from a register or recovery call into the
 * login that follows it.
 */
package com.teltarix.sdk.framework;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.dlg.AntiAddictionDialog;
import com.teltarix.sdk.dlg.AttachCellphoneDialog;
import com.teltarix.sdk.dlg.ExitDialog;
import com.teltarix.sdk.dlg.ForgetPasswordDialog;
import com.teltarix.sdk.dlg.IdentificationDialog;
import com.teltarix.sdk.dlg.LoginDialog;
import com.teltarix.sdk.dlg.ProgressMsgDialog;
import com.teltarix.sdk.dlg.RegisterDialog;
import com.teltarix.sdk.dlg.WebViewDialog;
import com.teltarix.sdk.http.Response;
import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.listener.ActivityCallbackAdapter;
import com.teltarix.sdk.listener.OnUserExchangeListener;
import com.teltarix.sdk.listener.OnUserInfoUpdataListener;
import com.teltarix.sdk.listener.OnUserLoginListener;
import com.teltarix.sdk.listener.OnUserLogoutListener;
import com.teltarix.sdk.model.SdkInfo;
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.request.IUserRequest;
import com.teltarix.sdk.request.UserRequestImpl;
import com.teltarix.sdk.user.UserManager;
import com.teltarix.sdk.utils.Log;
import com.teltarix.sdk.utils.ParamsValidator;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.sdk.widget.AccountPopup;

import java.util.HashMap;
import java.util.List;

/**
 * Acts both as the callback target for the SDK dialogs (IUserFunction) and as the entry point the
 * host calls (IUserLogin), so one instance holds the dialog references and the listeners for a
 * whole session.
 */
public class UserModule implements IUserFunction, IUserLogin {
    private static final String TAG = "moyoisdk";

    // NOTE: Don't use application context, use activity is better for prompt.
    private Context mContext;
    /**
     * Bound to the main looper in the constructor; request callbacks post every dialog change
     * through it, so dialogs are touched on the main thread whichever thread delivers the
     * response.
     */
    private Handler mHandler;
    private IUserRequest mUserRequest;

    /**
     * Says which flow a login belongs to: READY at start, LOGIN after login(), EXCHANGE after
     * switchUser(). It returns to READY only after a successful login has been reported, and it
     * decides which listener receives the result.
     */
    private LoginIndicator mIndicator;
    
    /**
     * Each dialog reference is null when its dialog has not been created or has been dismissed by
     * this class; the verify methods write field errors only into the dialogs that are non-null.
     */
    private RegisterDialog mRegisterDialog;
    private LoginDialog mLoginDialog;
    private ForgetPasswordDialog mForgetPasswordDialog;
    /**
     * Created once in the constructor and reused for every progress and result message, unlike the
     * other dialogs, which are rebuilt on each show call.
     */
    private ProgressMsgDialog mProgressDialog;

    private OnUserLoginListener mOnUserLoginListener;
    private OnUserExchangeListener mOnUserExchangeListener;
    private OnUserLogoutListener mOnUserLogoutListener;
    
    /**
     * Set by registerByCellphone, registerByUsername and forgetPassword before validation, then
     * read later by notifyCaptchaCheckResult, notifyRegisterResult and notifyFindPasswordResult to
     * register or log in without asking again.
     */
    private String mTmpAccount;
    private String mTmpPassoword;
    /**
     * Read from the manifest meta-data; when false, login runs without the progress text, the
     * result message or the follow-up dialogs after login.
     */
    private boolean isShowLoginPage;
    
    /**
     * Requires an Activity because the dialogs are built on this context; any other Context type
     * throws IllegalArgumentException before a field is set.
     */
    public UserModule(Context context) {
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException(
                    "Context must be an Activity");
        }
        mIndicator = LoginIndicator.READY;
        mContext = context;
        mHandler = new Handler(context.getMainLooper());
        mUserRequest = new UserRequestImpl(context);
        mProgressDialog = new ProgressMsgDialog(mContext);
        // Runs before the meta-data read, so an expired session is cleared even when the login
        // page is turned off.
        checkUserLoginExpire();
        String showLogin = Utils.getMetaData(mContext, "isShowLoginPage");
        // A missing meta-data entry means true; a present value is parsed with Boolean.valueOf, so
        // anything other than "true" in any letter case turns the login page off.
        isShowLoginPage = showLogin == null ? true : Boolean.valueOf(showLogin);
        if(isShowLoginPage)
        TeltarixSdk.setActivityCallback(new ActivityCallbackAdapter() {
            @Override
            public void onDestroy() {
                User user = UserManager.get(mContext).loadCurrentUser();
                String username = null;
                if(user != null) {
                    username = user.getUsernameDisplay();
                }
                UserModule.this.logout(username);
            }
            
        });
    }

    public Activity getActivity() {
        return (Activity)mContext;
    }
    
    /**
     * Builds a new LoginDialog on each call and drops any earlier reference, so later error and
     * fill calls reach only the newest dialog.
     */
    @Override
    public void showLogin() {
        mLoginDialog = new LoginDialog(mContext, this);
        mLoginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel during an exchange is reported as a failed exchange; in every other
                // state, including READY, it is reported to the login listener as a failed login
                // with no user data.
                if (mIndicator == LoginIndicator.EXCHANGE && mOnUserExchangeListener != null) {
                    mOnUserExchangeListener.onExchangeComplete(false, null);
                } else if (mOnUserLoginListener != null) {
                    mOnUserLoginListener.onLoginComplete(false, null);
                }
            }
        });
        mLoginDialog.show();
    }

    /**
     * Replaces the current user with an empty User once more time has passed since the last
     * recorded login than SdkInfo allows. For example, with an expire time of 3,600,000 and a last
     * login 3,700,000 earlier, the difference 3,700,000 is larger, so the session is cleared.
     */
    private void checkUserLoginExpire() {
        long lastLoginTime = UserManager.get(mContext).getLoginTime();
        if (System.currentTimeMillis() - lastLoginTime > SdkInfo.get(mContext)
                .getLoginExpireTime()) {
            UserManager.get(mContext).setCurrentUser(new User());
        }
    }

    /**
     * Returns true as soon as a login request has been started, not when it succeeds; login()
     * shows the dialog only on false. Three conditions must all hold: a current user with a
     * display name, a session inside the expiry window, and a last stored account that has both a
     * name and a password.
     */
    private boolean autoLogin() {
        boolean isAutoLogin = false;

        User user = UserManager.get(mContext).loadCurrentUser();
        if (user != null && !TextUtils.isEmpty(user.getUsernameDisplay())) {
            long lastLoginTime = UserManager.get(mContext).getLoginTime();
            if (System.currentTimeMillis() - lastLoginTime > SdkInfo
                    .get(mContext).getLoginExpireTime()) {
                // Repeats the constructor's expiry check at login time, so a session that ran out
                // while the module was alive is also cleared here and the login dialog is shown.
                UserManager.get(mContext).setCurrentUser(new User());
            } else {
                List<User> users = loadUsers();
                User last = null;
                if (users != null && users.size() > 0) {
                    // The account used is the last element of the stored list, the same rule
                    // loadLoginUser applies, not necessarily the current user read above.
                    last = users.get(users.size() - 1);
                }
                if (last != null
                        && !TextUtils.isEmpty(last.getUsernameDisplay())
                        && !TextUtils.isEmpty(last.getPassword())) {
                    isAutoLogin = true;
                    // rememberPwd is passed as true so the account is saved again on success;
                    // isAutoLogin true keeps notifyLoginResult from renewing the login time. The
                    // expiry window therefore keeps counting from the last manual login.
                    loginInternal(last.getUsernameDisplay(), last.getPassword(),
                            true, true);
                }
            }
        }
        return isAutoLogin;
    }

    /**
     * styleTitle and title are set separately; callers pass either a styled welcome title from
     * makeTitleStyle or a plain title, and leave the other argument null.
     */
    private void showProgress(final CharSequence styleTitle,
            final String title, final String content) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mProgressDialog.setProgressContent(title, content);
                mProgressDialog.setStyleTitle(styleTitle);
                mProgressDialog.show();
            }
        });
    }

    /**
     * Does nothing unless the progress dialog is showing, so a result that arrives after the user
     * closed it is dropped. delayClose only affects the success message; failures always use
     * setFailureMessage.
     */
    private void showResult(final boolean success, final String tips,
            final boolean delayClose) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    if (success) {
                        mProgressDialog.setSuccessMessage(tips, delayClose);
                    } else {
                        mProgressDialog.setFailureMessage(tips);
                    }
                }
            }
        });
    }

    /**
     * Any ParamsValidator rejection is written into both the login and the register dialog if
     * either exists, whichever one started the check, and it returns false instead of throwing.
     */
    private boolean verifyUsername(String username) {
        boolean success = true;
        try {
            ParamsValidator.checkUsername(username);
        } catch (IllegalArgumentException e) {
            if (mLoginDialog != null) {
                mLoginDialog.setAccountError(e.getMessage());
            }
            if (mRegisterDialog != null) {
                mRegisterDialog.setAccountError(e.getMessage());
            }
            success = false;
        }
        return success;
    }

    /**
     * Builds prefix + account + suffix and colours only the account part. For example, with a
     * 4-character prefix and the account "abc", the span covers indices 4 to 7 (end exclusive),
     * and SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge uncoloured.
     */
    private SpannableStringBuilder makeTitleStyle(String account) {
        String prefix = mContext
                .getString(Utils.getStringId(mContext,
                        "jy_dologin_dialog_9you_user"));
        String suffix = mContext
                .getString(Utils.getStringId(mContext,
                        "jy_dologin_dialog_welcome"));
        SpannableStringBuilder style = new SpannableStringBuilder(prefix
                + account + suffix);
        style.setSpan(
                new ForegroundColorSpan(mContext
                        .getResources()
                        .getColor(
                                Utils.getColorId(mContext,
                                        "jy_color_9you_login_blue"))), prefix
                        .length(), prefix.length() + account.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return style;
    }

    /**
     * A true flag saves the user, and a false flag removes it from the stored list; the same flag
     * is stored as the remember-password setting read by isRememberPassword. isAutoLogin is only
     * logged.
     */
    private void rememberAccount(String username, User user,
            boolean isRememberAccount,boolean isAutoLogin) {
        Log.d(TAG, "auto Login : " + isAutoLogin);
        user.setUsernamedisplay(username);
        if (isRememberAccount) {
            UserManager.get(mContext).saveUser(user);
        } else {
            UserManager.get(mContext).removeUser(user);
        }
        UserManager.get(mContext).setRememberPassword(
                isRememberAccount);
    }

    /**
     * Updates the stored session right away on the calling thread and posts only the dialog and
     * listener work. On success the current user is set, and the login time is renewed only for a
     * manual login.
     */
    private void notifyLoginResult(final boolean success, final User user,
            final String tips,final boolean isAutoLogin) {
        if(isShowLoginPage)
            showResult(success, tips, true);
        if (success) {
            UserManager.get(mContext).setCurrentUser(user);
            if(!isAutoLogin) {
                Log.d(TAG, "Record Login Time");
                UserManager.get(mContext).setLoginTime();
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    if (mLoginDialog != null) {
                        mLoginDialog.dismiss();
                        mLoginDialog = null;
                    }
                    // With the login page off, showResult was skipped, so the progress dialog must
                    // be closed here directly.
                    if(!isShowLoginPage) {
                        if(mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    }
                    // A success in READY state reaches neither listener; user.toString() is the
                    // value the listeners receive.
                    if (mIndicator == LoginIndicator.LOGIN) {
                        if (mOnUserLoginListener != null) {
                            mOnUserLoginListener.onLoginComplete(
                                    success,
                                    user != null ? user.toString()
                                            : null);
                        }
                    } else if (mIndicator == LoginIndicator.EXCHANGE) {
                        if (mOnUserExchangeListener != null) {
                            mOnUserExchangeListener
                                    .onExchangeComplete(
                                            success,
                                            user != null ? user
                                                    .toString()
                                                    : null);
                        }
                    }
                    // Resetting to READY here means a later dialog cancel is reported to the login
                    // listener unless switchUser runs again.
                    mIndicator = LoginIndicator.READY;
                } else {
                    // On failure the login dialog is brought back: a new one is built if none
                    // exists, and a hidden one is re-shown. If it is already visible, only the
                    // progress dialog's failure message (login page on) tells the user what went
                    // wrong.
                    if(mLoginDialog == null) {
                        if(mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                        showLogin();
                    } else if (!mLoginDialog.isShowing()) {
                        if(mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                        mLoginDialog.show();
                    }
                }
            }
        });
    }

    @Override
    public void logout(String username) {
        Log.d(TAG, "username : " + username);
        if (verifyUsername(username)) {
            mUserRequest.logout(username, null);
        }
    }

    @Override
    public void doLogin(String username, String password, boolean rememberPwd) {
        loginInternal(username, password, rememberPwd, false);
    }

    private void loginInternal(final String username, String password,
            final boolean rememberPwd,final boolean isAutoLogin) {
        Log.d(TAG, "username : " + username);
        // Both checks must pass; the username check runs first, so with two bad fields only the
        // username error is reported.
        if (verifyUsername(username) && verifyPassword(password)) {
            if(isShowLoginPage) {
                CharSequence styleTitle = makeTitleStyle(username);
                String content = mContext.getString(Utils.getStringId(mContext,
                        "jy_dologin_dialog_login"));
                showProgress(styleTitle, null, content);
            }

            mUserRequest.login(username, password, new ResponseCallback<User>() {
                @Override
                public void onCallback(Response<User> response) {
                    boolean success;
                    String tips;
                    User user = null;
                    if (response == null) {
                        success = false;
                        tips = mContext.getString(Utils.getStringId(mContext,
                                "jy_login_failed"));
                    } else {
                        // The login response counts as success only when its code equals
                        // "SUCCESS", unlike the captcha, phone registration and recovery requests,
                        // which expect "00".
                        success = "SUCCESS".equals(response.getCode());
                        if (success) {
                            user = response.getObj();
                            tips = mContext.getString(Utils.getStringId(mContext,
                                    "jy_login_success"));
                        } else {
                            tips = response.getMsg();
                        }
                    }
                    if (success) {
                        // The display name is set to the name typed by the user before saving, so
                        // stored accounts list that name rather than whatever name the server
                        // returned.
                        user.setUsernamedisplay(username);
                        rememberAccount(username, user, rememberPwd,isAutoLogin);
                        // Follow-up dialogs are chosen in a fixed order: visitor accounts go to
                        // phone binding, then an unauthenticated user goes to identity, an unbound
                        // user goes to phone binding, and only a fully set-up user has age, uid
                        // and uname stored and gets the under-18 prompt.
                        if(isShowLoginPage) {
                            // user type "20" is a visitor account
                            if(user.getUserType().equalsIgnoreCase("20")) {
                                Utils.putInt(mContext, "isVisitor", 1);
                                showAttachCellphone();
                            } else {
                                Utils.putInt(mContext, "isVisitor", 0);
                                if (user.getAuthenticated() == 0) {
                                    // go identity
                                    showIdentifyDialog();
                                } else if (user.getBindFlag() == 0) {
                                    // go attach cellphone
                                    showAttachCellphone();
                                } else {
                                    // check age
                                    int age = user.getAge();
                                    Utils.putInt(mContext,"age",age);

                                    // 添加信息本地保存
                                    Utils.putString(mContext, "uid", user.getId());
                                    Utils.putString(mContext, "uname",   user.getUsername());

                                    // For example, an age of 17 shows the anti-addiction dialog,
                                    // while 18 or more shows nothing extra.
                                    if (age < 18) { // show tip dlg
                                        showAntiAddictionDialog();
                                    }
                                }
                            }
                        }
                    }
                    // Runs for success and failure alike, after any follow-up dialog has been
                    // posted, so the login dialog closes and the listener fires in the same order
                    // as those posts.
                    notifyLoginResult(success, user, tips,isAutoLogin);
                }

            });
        }
    }

    private void showAttachCellphone() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final int titleId = Utils.getStringId(mContext,
                        "jy_attach_cellphone_binding");
                // The dialog gets this object so it can call back into the user flows; the update
                // listener given to it is empty.
                AttachCellphoneDialog dialog = new AttachCellphoneDialog(
                        mContext, UserModule.this, titleId);
                dialog.setUpdateListener(new OnUserInfoUpdataListener() {
                    @Override
                    public void update() {
                    }
                });
                dialog.show();
            }
        });
    }

    private void showIdentifyDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                IdentificationDialog dialog = new IdentificationDialog(
                        mContext, UserModule.this);
                dialog.show();
            }
        });
    }

    private void showAntiAddictionDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final String msg = mContext.getResources()
                        .getString(Utils.getStringId(mContext,"jy_nonage_prompt"));

                // The message is resolved from resources inside the posted runnable, so the lookup
                // also happens on the main thread.
                AntiAddictionDialog aaDialog = new AntiAddictionDialog(
                        mContext, UserModule.this, msg);
                aaDialog.show();
            }
        });
    }

    @Override
    public void callRegister() {
        if (mLoginDialog != null && mLoginDialog.isShowing()) {
            mLoginDialog.dismiss();
            mLoginDialog = null;
        }
        showRegisterView();
    }

    private void showRegisterView() {
        mRegisterDialog = new RegisterDialog(mContext, this);
        // Cancelling registration returns to a new login dialog and leaves mIndicator as it was,
        // so a later cancel there still reports to the listener of the current flow.
        mRegisterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mRegisterDialog = null;
                showLogin();
            }
        });
        mRegisterDialog.show();
    }

    /**
     * Like verifyUsername, it writes a rejection into whichever of the register and login dialogs
     * exist and returns false.
     */
    private boolean verifyPassword(String pwd) {
        boolean isValid = true;
        try {
            ParamsValidator.checkPwd(pwd);
        } catch (IllegalArgumentException e) {
            if (mRegisterDialog != null) {
                mRegisterDialog.setPasswordError(e.getMessage());
            }
            if (mLoginDialog != null) {
                mLoginDialog.setPasswordError(e.getMessage());
            }
            isValid = false;
        }
        return isValid;
    }

    /**
     * type selects the dialog that shows a phone error: "30" the register dialog, "10" the
     * forget-password dialog, "20" none, and any other value the login dialog. The return value is
     * false for every rejected number, whatever the type.
     */
    private boolean verifyCellphone(String telphone, String type) {
        boolean isValid = true;
        try {
            ParamsValidator.checkTelphone(telphone);
        } catch (IllegalArgumentException e) {
            if (type.equals("30")) {
                if (mRegisterDialog != null) {
                    mRegisterDialog.setAccountError(e.getMessage());
                }
            } else if (type.equals("10")) {
                if (mForgetPasswordDialog != null) {
                    mForgetPasswordDialog
                            .setAccountError(e.getMessage());
                }
            }else if(type.equals("20")) {

            } else {
                if (mLoginDialog != null) {
                    mLoginDialog.setAccountError(e.getMessage());
                }
            }
            
            isValid = false;
        }
        return isValid;
    }

    /**
     * Only checks that the code is non-empty; the message is written to the register dialog, the
     * only dialog this method uses.
     */
    private boolean verifyCaptcha(String code) {
        boolean success = true;
        if (TextUtils.isEmpty(code)) {
            String tips = mContext
                    .getString(Utils.getStringId(mContext,
                            "jy_activity_sms_verify_empty"));
            mRegisterDialog.setCaptchaError(tips);
            success = false;
        }
        return success;
    }

    private void notifyCaptchaFetchResult(final boolean success,
            final String tips,final String type) {
        Log.d(TAG, "success : " + success);
        // delayClose is true here, so a successful send message closes the progress dialog after
        // the delay set by ProgressMsgDialog.
        showResult(success, tips, true);

        if (success) {
            // The countdown starts only in the dialog that matches type, "30" for register and
            // "10" for forget-password; the send time is stored right away, and the countdown
            // itself is posted to the main thread.
            if(type.equals("30")) {
                mRegisterDialog.setLastSmsCaptchaTime();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRegisterDialog.setCountDown(60000);
                    }
                });
            } else if(type.equals("10")) {
                mForgetPasswordDialog.setLastSmsCaptchaTime();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mForgetPasswordDialog.setCountDown(60000);
                    }
                });
            }
        }
    }

    /**
     * The send request counts as successful when its code is "00"; a null response becomes a
     * failure with the local send-failed text.
     */
    private void fetchCaptchaInternal(String telphone, final String type) {
        if (verifyCellphone(telphone, type)) {
            mUserRequest.fetchCaptcha(telphone,
                    new ResponseCallback<Void>() {
                        @Override
                        public void onCallback(Response<Void> response) {
                            boolean success;
                            String tips;
                            if (response == null) {
                                success = false;
                                tips = mContext.getString(Utils
                                        .getStringId(mContext,
                                                "jy_activity_sms_send_fail"));
                            } else {
                                if ("00".equals(response.getCode())) {
                                    success = true;
                                    tips = mContext.getString(Utils
                                            .getStringId(mContext,
                                                    "jy_activity_sms_verify_success"));
                                } else {
                                    success = false;
                                    tips = response.getMsg();
                                }
                            }
                            notifyCaptchaFetchResult(success, tips,type);
                        }
                    });
        }
    }

    @Override
    public void fetchCaptcha(String telphone, final String type) {
        // The number is checked here with the same type, so a rejection shows its error before any
        // request is built.
        if (verifyCellphone(telphone, type)) {
            fetchCaptchaInternal(telphone, type);
        }
    }

    /**
     * On success it goes straight on to phone registration using mTmpAccount and mTmpPassoword, so
     * a register call must already have stored them; a failure only shows the tip and keeps the
     * progress dialog open.
     */
    private void notifyCaptchaCheckResult(boolean success, String tips) {
        Log.d(TAG, "success : " + success + " , tips : " + tips);
        if (success) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("phone_number", mTmpAccount);
            params.put("password", mTmpPassoword);
            registerByCallphoneInternal(params);
        } else {
            showResult(success, tips, false);
        }
    }

    @Override
    public void checkCaptcha(String telphone, String code,String type) {
        // Both the phone and a non-empty code must pass before the check request is sent; an empty
        // code is reported through the register dialog.
        if (verifyCellphone(telphone, type)
                && verifyCaptcha(code)) {
            mUserRequest.verifyCaptcha(telphone, code,
                    new ResponseCallback<Void>() {
                        @Override
                        public void onCallback(Response<Void> response) {
                            boolean success;
                            String tips;
                            if (response == null) {
                                success = false;
                                tips = mContext
                                        .getString(Utils
                                                .getStringId(
                                                        mContext,
                                                        "jy_activity_sms_verify_failed"));
                            } else {
                                success = "00"
                                        .equals(response.getCode());
                                if (success) {
                                    tips = mContext.getString(Utils
                                            .getStringId(mContext,
                                                    "jy_activity_sms_verify_sussess"));
                                } else {
                                    tips = response.getMsg();
                                }
                            }
                            notifyCaptchaCheckResult(success,
                                    tips);
                        }
                    });
        }
    }

    /**
     * The result is shown without delayed close; on success the register dialog is closed and a
     * manual login with the stored credentials follows, with rememberPwd true, so the new account
     * is saved.
     */
    private void notifyRegisterResult(final boolean success, final String tips) {
        Log.d(TAG, "success : " + success + " , tips : " + tips);
        showResult(success, tips, false);
        if (success) {
            if (mRegisterDialog != null && mRegisterDialog.isShowing()) {
                mRegisterDialog.dismiss();
                mRegisterDialog = null;
            }
            // This login call starts its own progress title and sets a fresh login time on
            // success.
            loginInternal(mTmpAccount, mTmpPassoword, true, false);

        }
    }

    /**
     * Closes both the register and the forget-password dialog before logging in, because recovery
     * can be reached from either screen; the new password from mTmpPassoword is the one used.
     */
    private void notifyFindPasswordResult(final boolean success,
            final String tips) {
        Log.d(TAG, "success : " + success + " , tips : " + tips);
        showResult(success, tips, false);
        if (success) {
            if (mRegisterDialog != null && mRegisterDialog.isShowing()) {
                mRegisterDialog.dismiss();
                mRegisterDialog = null;
            }
            if (mForgetPasswordDialog != null
                    && mForgetPasswordDialog.isShowing()) {
                mForgetPasswordDialog.dismiss();
                mForgetPasswordDialog = null;
            }
            loginInternal(mTmpAccount, mTmpPassoword, true, false);
        }
    }

    /**
     * Validates the phone with type "30" and the password again, because this method is also
     * reached from captcha checking without going through registerByCellphone.
     */
    private void registerByCallphoneInternal(
            final HashMap<String, String> params) {
        if (verifyCellphone(params.get("phone_number"), "30")
                && verifyPassword(params.get("password"))) {
            mUserRequest.registerByTelephone(params,
                    new ResponseCallback<User>() {
                        @Override
                        public void onCallback(Response<User> response) {
                            boolean success;
                            String tips;
                            if (response == null) {
                                success = false;
                                tips = mContext.getString(Utils
                                        .getStringId(mContext,
                                                "jy_reg_failed"));
                            } else {
                                success = "00"
                                        .equals(response.getCode());
                                if (success) {
                                    tips = mContext.getString(Utils
                                            .getStringId(mContext,
                                                    "jy_reg_success"));
                                } else {
                                    tips = response.getMsg();
                                }
                            }
                            notifyRegisterResult(success, tips);
                        }
                    });
        }
    }

    /**
     * Only a failure is shown here; on success the caller's callback, which checkRegisterUser has
     * already run, carries the flow forward.
     */
    private void notifyCheckRegisterUserResult(boolean success, String tips,
            String telphone,String type) {
        if (!success) {
            showResult(success, tips, false);
        }
    }

    /**
     * The caller's raw callback runs only for a non-null response and before the result is shown
     * here; a null response skips it, so the flow stops with a failure message whose tip is null.
     */
    @SuppressWarnings("unchecked")
    private void checkRegisterUser(final String telphone,final String type,
            final ResponseCallback callback) {
        if (verifyCellphone(telphone, type)) {
            mUserRequest.checkRegisterUser(telphone, type,
                    new ResponseCallback<Void>() {
                        @Override
                        public void onCallback(Response<Void> response) {
                            boolean success;
                            String tips = null;
                            if (response == null) {
                                success = false;
                            } else {
                                // tips is taken from the response whatever the code, so a failed
                                // check shows the server's message.
                                success = "00"
                                        .equals(response.getCode());
                                tips = response.getMsg();
                                callback.onCallback(response);
                            }
                            
                            notifyCheckRegisterUserResult(success, tips,
                                    telphone,type);
                                   
                        }
                    });
        }
    }

    @Override
    public void registerByCellphone(final HashMap<String, String> params) {
        final String telphone = params.get("phone_number");
        final String pwd = params.get("password");
        mTmpAccount = telphone;
        mTmpPassoword = pwd;
        if (verifyCellphone(telphone, "30")
                && verifyPassword(pwd)) {
            String title = mContext.getString(Utils.getStringId(mContext,
                    "jy_activity_register_by_cellphone"));
            String content = mContext.getString(Utils.getStringId(mContext,
                    "jy_activity_register_wait"));
            showProgress(null, title, content);
            // Registration is sent only when the check answers "00"; any other code ends the flow
            // with the failure shown by notifyCheckRegisterUserResult.
            checkRegisterUser(telphone,"30",new ResponseCallback() {
                @Override
                public void onCallback(Response response) {
                    if("00".equals(response.getCode())) {
                        registerByCallphoneInternal(params);
                    }
                }
            });
        }
    }

    @Override
    public void registerByUsername(final HashMap<String, String> params) {
        String username = params.get("user");
        String pwd = params.get("password");
        mTmpAccount = username;
        mTmpPassoword = pwd;
        if (verifyUsername(username) && verifyPassword(pwd)) {
            String title = mContext.getString(Utils.getStringId(mContext,
                    "jy_activity_register_by_username"));
            String content = mContext.getString(Utils.getStringId(mContext,
                    "jy_activity_register_wait"));
            showProgress(null, title, content);

            mUserRequest.registerByUserName(params,
                    new ResponseCallback<User>() {
                        @Override
                        public void onCallback(Response<User> response) {
                            boolean success;
                            String tips;
                            if (response == null) {
                                success = false;
                                tips = mContext.getString(Utils
                                        .getStringId(mContext,
                                                "jy_reg_failed"));
                            } else {
                                success = "SUCCESS"
                                        .equals(response.getCode());
                                if (success) {
                                    tips = mContext.getString(Utils
                                            .getStringId(mContext,
                                                    "jy_reg_success"));
                                } else {
                                    tips = response.getMsg();
                                }
                            }
                            notifyRegisterResult(success, tips);
                        }
                    });
        }
    }

    @Override
    public void changePassword(HashMap<String, String> params) {
        
    }

    @Override
    public void forgetPassword(final HashMap<String, String> params) {

        String telphone = params.get("phone_number");
        final String pwd = params.get("password");
        mTmpAccount = telphone;
        mTmpPassoword = pwd;
        if (verifyCellphone(telphone, "10")
                && verifyPassword(pwd)) {
            String title = mContext.getString(Utils.getStringId(mContext,
                    "jy_login_dialog_forgot"));
            String content = mContext.getString(Utils.getStringId(mContext,
                    "jy_forget_find_password"));
            showProgress(null, title, content);

            checkRegisterUser(telphone,"10",new ResponseCallback() {
                @Override
                public void onCallback(Response response) {
                    // Only a "00" check starts the reset; the map, including the new password, is
                    // passed through unchanged.
                    if("00".equals(response.getCode())) {
                        mUserRequest.forgetPassword(params,
                                new ResponseCallback<User>() {
                                    @Override
                                    public void onCallback(Response<User> response) {
                                        boolean success;
                                        String tips;
                                        if (response == null) {
                                            success = false;
                                            tips = mContext.getString(Utils
                                                    .getStringId(mContext,
                                                            "jy_forget_find_fail"));
                                        } else {
                                            success = "00"
                                                    .equals(response.getCode());
                                            if (success) {
                                                tips = mContext
                                                        .getString(Utils
                                                                .getStringId(
                                                                        mContext,
                                                                        "jy_forget_find_success"));
                                            } else {
                                                tips = response.getMsg();
                                            }
                                        }
                                        notifyFindPasswordResult(success, tips);
                                    }
                                });
                    }
                }
            });
        }
    }

    @Override
    public List<User> loadUsers() {
        return UserManager.get(mContext).loadUsers();
    }

    @Override
    public User loadLoginUser() {
        List<User> users = loadUsers();
        User last = null;
        if (users != null && users.size() > 0) {
            last = users.get(users.size() - 1);
        }
        return last;
    }

    @Override
    public boolean isRememberPassword() {
        return UserManager.get(mContext).isRememberPassword();
    }

    @Override
    public void showAgreement() {
        // Opens the bundled agreement page from the app's assets in a web dialog, titled with the
        // register-screen string.
        WebViewDialog.Params params = new WebViewDialog.Params();
        params.setTitle(mContext.getString(Utils.getStringId(mContext,
                "jy_title_activity_register")));
        params.setUrl("file:///android_asset/agreement.html");
        WebViewDialog webViewDialog = new WebViewDialog(mContext, params);
        webViewDialog.show();
    }

    @Override
    public void showForgetPassword() {
        mForgetPasswordDialog = new ForgetPasswordDialog(mContext, this);
        mForgetPasswordDialog.show();
    }

    @Override
    public void showCustomerService() {
        // Opens the remote customer-service page in a new web dialog on each call.
        WebViewDialog.Params params = new WebViewDialog.Params();
        params.setUrl("http://kf.vendor.example/mobile/sds");
        params.setTitle(mContext.getString(Utils.getStringId(mContext,
                "jy_login_dialog_kf")));
        WebViewDialog webViewDialog = new WebViewDialog(mContext, params);
        webViewDialog.show();
    }

    @Override
    public void showAccountPopup(EditText usernameView) {
        // Lists every stored account under the given username field; choosing or deleting one
        // comes back through fillUser or removeUser.
        AccountPopup accountPopup = new AccountPopup(mContext, this);
        List<User> users = loadUsers();
        accountPopup.showPopup(usernameView, users);
    }

    @Override
    public void fillUser(User user) {
        Log.d(TAG, "");
        if (mLoginDialog != null) {
            mLoginDialog.setUserNameAndPassword(user.getUsernameDisplay(),
                    user.getPassword());
        }
    }

    @Override
    public void removeUser(User user) {
        Log.d(TAG, "");
        UserManager.get(mContext).removeUser(user);
        if (mLoginDialog != null) {
            mLoginDialog.updateUserNameAndPassword();
        }
    }

    @Override
    public void switchUser() {
        mIndicator = LoginIndicator.EXCHANGE;
        showLogin();
    }

    @Override
    public IUserRequest getUserRequest() {
        return mUserRequest;
    }

    @Override
    public void login() {
        mIndicator = LoginIndicator.LOGIN;
        if (!autoLogin()) {
            showLogin();
        }
    }

    @Override
    public void exchange() {
        switchUser();
    }

    @Override
    public void logout() {
        User user = UserManager.get(mContext).loadCurrentUser();
        String username = null;
        if(user != null) {
            username = user.getUsernameDisplay();
        }
        UserManager.get(mContext).logout();
        if (mOnUserLogoutListener != null) {
            mOnUserLogoutListener.onLogoutComplete(!TextUtils
                    .isEmpty(username), username);
        }
        logout(username);
    }

    @Override
    public void setUserLoginListener(OnUserLoginListener l) {
        mOnUserLoginListener = l;
    }

    @Override
    public void setExchangeAccountListener(OnUserExchangeListener l) {
        mOnUserExchangeListener = l;
    }

    @Override
    public void setLogoutListener(OnUserLogoutListener l) {
        mOnUserLogoutListener = l;
    }

    @Override
    public void exit(final TeltarixSdk.OnExitCallback callback) {
        ExitDialog exitDialog = new ExitDialog(mContext);
        exitDialog.setOnExitCallback(new TeltarixSdk.OnExitCallback() {

            @Override
            public void onExitConfirm() {
                if (callback != null) {
                    callback.onExitConfirm();
                }
            }

            @Override
            public void onExitCancel() {
                if (callback != null) {
                    callback.onExitCancel();
                }
            }
        });
        exitDialog.show();
    }

}
