package com.teltarix.sdk.request;

import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.params.Nonage;
import com.teltarix.sdk.params.User;

import java.util.HashMap;

/***
 * Describe: 用户相关的服务器请求。login 与 registerByUserName 成功为 "SUCCESS"，其余成功为 "00"
 */
public interface IUserRequest {
    void login(String username, String password, ResponseCallback<User> cb);

    /** cb may be null. */
    void logout(String username, ResponseCallback<Void> cb);

    void fetchCaptcha(String phone, ResponseCallback<Void> cb);

    void verifyCaptcha(String phone, String code, ResponseCallback<Void> cb);

    /** type "30": the phone is free to register; type "10": an account has the phone. */
    void checkRegisterUser(String phone, String type, ResponseCallback<Void> cb);

    /** phone_number, password, captcha, optional invitation. */
    void registerByTelephone(HashMap<String, String> params, ResponseCallback<User> cb);

    /** user, password. */
    void registerByUserName(HashMap<String, String> params, ResponseCallback<User> cb);

    /** phone_number, captcha, password (the new one). */
    void forgetPassword(HashMap<String, String> params, ResponseCallback<User> cb);

    /** user, old_password, password; the answer's user carries the new password. */
    void changePassword(HashMap<String, String> params, ResponseCallback<User> cb);

    /** user, phone_number, captcha, password; the answer's user carries the new password. */
    void attachCellphone(HashMap<String, String> params, ResponseCallback<User> cb);

    /** user, sid (the user key), identification (ID number), real_name. */
    void reallyNameCertification(HashMap<String, String> params, ResponseCallback<Void> cb);

    /** Reports the current user's remaining play time (ms) and gets server time and play time. */
    void nonageInfo(String gameTime, ResponseCallback<Nonage> cb);
}
