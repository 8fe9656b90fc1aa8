package com.teltarix.sdk.framework;

import android.widget.EditText;

import com.teltarix.sdk.params.User;
import com.teltarix.sdk.request.IUserRequest;

import java.util.HashMap;
import java.util.List;

/**
 * 用户功能模块
 */
public interface IUserFunction {

    //==============界面相关==============
    /**登录界面（个人中心主界面）*/
    void showLogin();

    /**切换账号界面*/
    void switchUser();

    /**用户注册界面*/
    void callRegister();

    /**用户注册协议界面*/
    void showAgreement();

    /**显示已绑定账号的下拉列表框*/
    void showAccountPopup(EditText editText);

    /**客服中心*/
    void showCustomerService();

    /**忘记密码*/
    void showForgetPassword();

    //===============数据相关================
    /**获取网络请求处理者的引用*/
    IUserRequest getUserRequest();

    /**
     * Fills the given User object; the object is supplied by the caller.
     */
    void fillUser(User user);

    /**
     * Logs out; loginUrl is passed on to the implementation.
     */
    void logout(String loginUrl);
    /**
     * 用户登录
     * @param username 用户名，account 或者 手机号
     * @param password 密码
     * @param rememberPwd true 保存账号和密码, false 删除已保存的账号
     */
    void doLogin(String username, String password, boolean rememberPwd);

    /**
     * Tells whether the saved password is kept for the next login.
     */
    boolean isRememberPassword();

    /** 载入已保存的用户名和密码 */
    public List<User> loadUsers();

    /**
     * Loads the single user saved as the logged-in one.
     */
    public User loadLoginUser();

    /** 删除本地已保存的用户名和密码 */
    public void removeUser(User user);

    /**
     * 获取手机验证码
     */
    void fetchCaptcha(String phoneNum, String codeType);

    /**
     * Verifies the captcha for phoneNum; codeType picks the dialog that shows a bad phone number.
     */
    void checkCaptcha(String phoneNum, String captcha, String codeType);

    /*
    * 重置密码
    * */
    void forgetPassword(HashMap<String, String> params);
    /*
    * 重置密码2
    * */
    void changePassword(HashMap<String, String> params);
    /* 注册*/
    void registerByCellphone(HashMap<String, String> params);

    /**
     * Registers with a username instead of a cellphone number; all fields travel in params.
     */
    void registerByUsername(HashMap<String, String> params);

}
