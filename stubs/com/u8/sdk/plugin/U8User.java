// Stand-in for the U8 SDK's user plug-in (see U8SDK): sign-in calls go to TeltarixSdk, and its
// listeners' answers go back to the U8 listener.
package com.u8.sdk.plugin;

import android.app.Activity;
import android.util.Log;

import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.listener.OnUserExchangeListener;
import com.teltarix.sdk.listener.OnUserLoginListener;
import com.teltarix.sdk.listener.OnUserLogoutListener;
import com.u8.sdk.IU8SDKListener;
import com.u8.sdk.U8SDK;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.verify.UToken;

import java.util.Arrays;
import java.util.List;

public class U8User {
    /** What the channel SDK offers. */
    private static final List<String> SUPPORTED = Arrays.asList("login", "logout", "switchLogin", "showAccountCenter", "exit");
    private static U8User instance;

    public static synchronized U8User getInstance() {
        if (instance == null) instance = new U8User();
        return instance;
    }

    public boolean isSupport(String method) {
        return SUPPORTED.contains(method);
    }

    /** TeltarixSdk rebuilds its user module per activity, so the listeners are set before each call. */
    private Activity bindListeners() {
        final U8SDK sdk = U8SDK.getInstance();
        final IU8SDKListener listener = sdk.getSDKListener();
        TeltarixSdk.setLoginAccountListener(new OnUserLoginListener() {
            public void onLoginComplete(boolean success, String userInfo) {
                if (success) {
                    listener.onLoginResult(userInfo);
                    listener.onAuthResult(new UToken(userInfo));
                } else {
                    sdk.onResult(U8SDK.CODE_LOGIN_FAIL, "login failed");
                }
            }
        });
        TeltarixSdk.setExchangeAccountListener(new OnUserExchangeListener() {
            public void onExchangeComplete(boolean success, String userInfo) {
                if (success) {
                    listener.onSwitchAccount();
                    listener.onSwitchAccount(userInfo);
                    listener.onAuthResult(new UToken(userInfo));
                } else {
                    sdk.onResult(U8SDK.CODE_LOGIN_FAIL, "switch account failed");
                }
            }
        });
        TeltarixSdk.setLogoutListener(new OnUserLogoutListener() {
            public void onLogoutComplete(boolean success, String username) {
                sdk.onResult(U8SDK.CODE_LOGOUT_SUCCESS, username);
            }
        });
        return sdk.getContext();
    }

    public void login() {
        TeltarixSdk.login(bindListeners());
    }

    /** The channel SDK takes no custom login data, so it logs in as login() does. */
    public void login(String customData) {
        login();
    }

    public void switchLogin() {
        TeltarixSdk.exchange(bindListeners());
    }

    public void logout() {
        TeltarixSdk.logout(bindListeners());
    }

    public void showAccountCenter() {
        TeltarixSdk.checkFloatPermission();
        TeltarixSdk.showUserCenter();
    }

    public void exit() {
        final Activity activity = U8SDK.getInstance().getContext();
        TeltarixSdk.exit(activity, new TeltarixSdk.OnExitCallback() {
            public void onExitConfirm() {
                activity.finish();
            }

            public void onExitCancel() {
            }
        });
    }

    /** The channel SDK has no role-data call, so the plug-in only logs the data. */
    public void submitExtraData(UserExtraData data) {
        Log.i("U8User", "submitExtraData " + data);
    }
}
