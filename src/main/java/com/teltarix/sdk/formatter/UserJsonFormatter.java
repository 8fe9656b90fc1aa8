/*
 * Parses a JSON user reply into a Response holding a User. It reads "state" and "desc" as
 * Formatter does, then each known key from a nested "user" object. A User is attached before
 * parsing, so a reply without "user" still returns an empty User. Any exception discards the whole
 * result as null.
 */
package com.teltarix.sdk.formatter;

import com.teltarix.sdk.http.Response;
import com.teltarix.sdk.params.User;

import org.json.JSONObject;

/***
 * Describe: 用户json数据解析器实现类
 */
public class UserJsonFormatter extends Formatter<User> {
    @Override
    public Response<User> format(String content) {
        Response<User> response = new Response<User>();
        User user = new User();
        response.setObj(user);

        try {
            JSONObject jobj = new JSONObject(content);

            if (jobj.has("state")) {
                response.setCode(jobj.getString("state"));
            }
            if (jobj.has("desc")) {
                response.setMsg(jobj.getString("desc"));
            }

            // Each field is copied only when its key is present; absent keys leave User's defaults
            // in place.
            if (jobj.has("user")) {
                JSONObject userObj = jobj.getJSONObject("user");

                if (userObj != null) {
                    if (userObj.has("username")) {
                        user.setUsername(userObj.getString("username"));
                    }
                    if (userObj.has("gendar")) {
                        user.setGendar(userObj.getString("gendar"));
                    }
                    if (userObj.has("userKey")) {
                        user.setUserKey(userObj.getString("userKey"));
                    }
                    if (userObj.has("id")) {
                        user.setId(userObj.getString("id"));
                    }
                    if (userObj.has("nickName")) {
                        user.setNickName(userObj.getString("nickName"));
                    }
                    if (userObj.has("birthday")) {
                        user.setBirthday(userObj.getString("birthday"));
                    }
                    if (userObj.has("age")) {
                        // age, isAuth and isMobile are read as ints; a non-numeric value throws,
                        // and the whole response becomes null.
                        user.setAge(userObj.getInt("age"));
                    }
                    if (userObj.has("type")) {
                        // The JSON key "type" fills userType, "isAuth" fills authenticated and
                        // "isMobile" fills bindFlag.
                        user.setUserType(userObj.getString("type"));
                    }
                    if (userObj.has("isAuth")) {
                        user.setAuthenticated(userObj.getInt("isAuth"));
                    }
                    if (userObj.has("isMobile")) {
                        user.setBindFlag(userObj.getInt("isMobile"));
                    }
                }
            }
        } catch (Exception e) {
            response = null;
        }
        return response;
    }
}
