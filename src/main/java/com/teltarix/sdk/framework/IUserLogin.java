package com.teltarix.sdk.framework;

import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.listener.OnUserExchangeListener;
import com.teltarix.sdk.listener.OnUserLoginListener;
import com.teltarix.sdk.listener.OnUserLogoutListener;

/**
 * 用户登录模块
 */
public interface IUserLogin {
    /**登录*/
    void login();

    /**切换账号*/
    void exchange();

    /**登出*/
    void logout();

    /**用户登录监听器*/
    void setUserLoginListener(OnUserLoginListener userLoginListener);

    /**
     * Listener told when the user logs out.
     */
    void setLogoutListener(OnUserLogoutListener logoutListener);

    /**
     * Listener told when the user switches account.
     */
    void setExchangeAccountListener(OnUserExchangeListener exchangeAccountListener);

    /**
     * Exit flow; the outcome is reported through callback.
     */
    void exit(TeltarixSdk.OnExitCallback callback);
}
