/*
 * Turns each user call into a form POST to a user/ path on the server. Calls whose answer carries
 * an account go through postUser, so the returned User has a password filled in. The other calls
 * use a plain Formatter of Void, where only code and msg matter because a Void obj can only be
 * null. Methods that take a map send the caller's map as it is, so its keys must match the
 * server's field names.
 */
package com.teltarix.sdk.request;

import android.content.Context;

import com.teltarix.sdk.formatter.Formatter;
import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.params.Nonage;
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.user.UserManager;

import org.json.JSONObject;

import java.util.HashMap;

/***
 * Describe: 用户请求实现，应答为 json
 */
public class UserRequestImpl extends ServerRequest implements IUserRequest {

    public UserRequestImpl(Context context) {
        super(context);
    }

    @Override
    public void login(String username, String password, ResponseCallback<User> cb) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        // The password sent here becomes the User's password when the server's user object has
        // none.
        postUser("user/login", params, cb);
    }

    @Override
    public void logout(String username, ResponseCallback<Void> cb) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        // With a null cb the request is still sent; deliver just drops the answer.
        post("user/logout", params, new Formatter<Void>(), cb);
    }

    @Override
    public void fetchCaptcha(String phone, ResponseCallback<Void> cb) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone_number", phone);
        post("user/captcha", params, new Formatter<Void>(), cb);
    }

    @Override
    public void verifyCaptcha(String phone, String code, ResponseCallback<Void> cb) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone_number", phone);
        params.put("captcha", code);
        post("user/verifyCaptcha", params, new Formatter<Void>(), cb);
    }

    @Override
    public void checkRegisterUser(String phone, String type, ResponseCallback<Void> cb) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("phone_number", phone);
        params.put("type", type);
        post("user/checkRegister", params, new Formatter<Void>(), cb);
    }

    @Override
    public void registerByTelephone(HashMap<String, String> params, ResponseCallback<User> cb) {
        postUser("user/registerByPhone", params, cb);
    }

    @Override
    public void registerByUserName(HashMap<String, String> params, ResponseCallback<User> cb) {
        // The map's password is what postUser falls back to for the returned User.
        postUser("user/registerByName", params, cb);
    }

    @Override
    public void forgetPassword(HashMap<String, String> params, ResponseCallback<User> cb) {
        postUser("user/forgetPassword", params, cb);
    }

    @Override
    public void changePassword(HashMap<String, String> params, ResponseCallback<User> cb) {
        // The map's password is the new one, so the User gets the new password whether or not the
        // server returns it.
        postUser("user/changePassword", params, cb);
    }

    @Override
    public void attachCellphone(HashMap<String, String> params, ResponseCallback<User> cb) {
        postUser("user/attachPhone", params, cb);
    }

    @Override
    public void reallyNameCertification(HashMap<String, String> params, ResponseCallback<Void> cb) {
        post("user/certify", params, new Formatter<Void>(), cb);
    }

    @Override
    public void nonageInfo(String gameTime, ResponseCallback<Nonage> cb) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Needs a stored current user, since its id is read with no null check.
        params.put("uid", UserManager.get(mContext).loadCurrentUser().getId());
        params.put("game_time", gameTime);
        post("user/nonage", params, new JsonFormatter<Nonage>() {
            @Override
            protected Nonage toObj(JSONObject answer) {
                Nonage nonage = new Nonage();
                // optString with a null fallback leaves serverTime and gameTime null when they are
                // absent, while a missing isLegalHoliday reads as 0.
                nonage.setServerTime(answer.optString("serverTime", null));
                nonage.setGameTime(answer.optString("gameTime", null));
                nonage.setIsLegalHoliday(answer.optInt("isLegalHoliday"));
                return nonage;
            }
        }, cb);
    }
}
