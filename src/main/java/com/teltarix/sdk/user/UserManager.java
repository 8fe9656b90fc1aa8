/*
 * Persists saved login accounts as one JSON array string under "user_list", alongside the current
 * user's display name and id, a login timestamp and a remember-password flag, each under its own
 * key. saveUser and removeUser each reload the whole list through loadUsers and toUsers, edit it
 * in memory, and write it back through toJson, so every change rewrites the full array. Writes use
 * commit, so they have finished when the method returns.
 */
package com.teltarix.sdk.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.teltarix.sdk.params.User;
import com.teltarix.sdk.utils.AES;
import com.teltarix.sdk.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the saved accounts and the current user in the private preferences file "teltarix_user".
 * Passwords in the account list are stored AES-encoded.
 */
public class UserManager {

    private static volatile UserManager sUserManager;

    private SharedPreferences mSharedPreference;

    private UserManager(Context context) {
        mSharedPreference = context.getSharedPreferences("teltarix_user", Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance under a class lock on the first call. The context is only used then, so
     * later calls return the same instance whatever context they pass.
     */
    public static UserManager get(Context context) {
        synchronized (UserManager.class) {
            if (sUserManager == null) {
                sUserManager = new UserManager(context);
            }
        }
        return sUserManager;
    }

    /**
     * Requires a non-empty display name and password, otherwise it only logs. Any stored entry
     * with the same display name is dropped and the new user is appended, so each display name
     * appears once and the latest save is last. For example, saving a to [a, b] yields [b, a].
     */
    public void saveUser(User user) {
        if (user != null && !TextUtils.isEmpty(user.getUsernameDisplay()) && !TextUtils.isEmpty(user.getPassword())) {
            List<User> users = loadUsers();
            if (users == null) {
                users = new ArrayList<User>();
            }

            String newUsername = user.getUsernameDisplay();
            for (Iterator<User> iterator = users.iterator(); iterator.hasNext(); ) {
                User u = iterator.next();
                if (u != null && newUsername.equals(u.getUsernameDisplay())) {
                    iterator.remove();
                }
            }

            users.add(user);

            String content = toJson(users);
            mSharedPreference.edit().putString("user_list", content).commit();
        } else {
            Log.d("moyoisdk", "User Exception");
        }
    }

    /**
     * Removes every entry with a matching display name. The list is written back even when nothing
     * matched. If the list ends up empty or was absent, toJson returns null, and putString with
     * null removes the "user_list" key, so loadUsers then returns null.
     */
    public void removeUser(User user) {
        if (user != null && !TextUtils.isEmpty(user.getUsernameDisplay())) {
            List<User> users = loadUsers();
            if (users != null && users.size() > 0) {
                for (Iterator<User> iterator = users.iterator(); iterator.hasNext(); ) {
                    User u = iterator.next();
                    if (user.getUsernameDisplay().equals(u.getUsernameDisplay())) {
                        iterator.remove();
                    }
                }
            }

            String content = toJson(users);
            mSharedPreference.edit().putString("user_list", content).commit();
        } else {
            Log.d("moyoisdk", "User Exception");
        }
    }

    /**
     * Stores the display name and id under two keys with two separate commits; loadCurrentUser
     * needs both to be non-empty.
     */
    public void setCurrentUser(User user) {
        if (user != null) {
            mSharedPreference.edit().putString("last_user", user.getUsernameDisplay()).commit();
            mSharedPreference.edit().putString("last_user_id", user.getId()).commit();
        }
    }

    /**
     * Never returns null. If either stored value is missing or empty, it returns a fresh User with
     * neither field set.
     */
    public User loadCurrentUser() {
        User user = new User();
        String username = mSharedPreference.getString("last_user", null);
        String userid = mSharedPreference.getString("last_user_id", null);

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(userid)) {
            user.setUsernamedisplay(username);
            user.setId(userid);
        }
        return user;
    }

    /**
     * Returns null rather than an empty list when nothing is stored, so callers check for null as
     * saveUser and removeUser do.
     */
    public List<User> loadUsers() {
        List<User> users = null;
        String usercontent = mSharedPreference.getString("user_list", null);
        if (!TextUtils.isEmpty(usercontent)) {
            users = toUsers(usercontent);
        }
        return users;
    }


    public void setLoginTime() {
        mSharedPreference.edit().putLong("login_time", System.currentTimeMillis()).commit();
    }

    /**
     * Returns 0 until setLoginTime has stored a System.currentTimeMillis value.
     */
    public long getLoginTime() {
        return mSharedPreference.getLong("login_time", 0);
    }

    public void setRememberPassword(boolean remember) {
        mSharedPreference.edit().putBoolean("remember_password", remember).commit();
    }

    public boolean isRememberPassword() {
        return mSharedPreference.getBoolean("remember_password", false);
    }

    /**
     * Overwrites both current-user keys with the display name and id of a freshly constructed
     * User.
     */
    public void logout() {
        setCurrentUser(new User());
    }

    /**
     * Builds one User per array element, copying only the keys that are present and AES-decoding
     * the password. Any exception, such as one from malformed JSON, is swallowed and the users
     * parsed so far are returned, so bad content gives an empty or partial list instead of an
     * error.
     */
    private List<User> toUsers(String content) {
        List<User> list = new ArrayList<User>();
        try {
            JSONArray jarray = new JSONArray(content);
            for (int i = 0; i < jarray.length(); i++) {
                User user = new User();
                JSONObject jobj = jarray.getJSONObject(i);
                if (jobj != null) {
                    if (jobj.has("username")) {
                        user.setUsername(jobj.getString("username"));
                    }
                    if (jobj.has("password")) {
                        user.setPassword(AES.decode(jobj.getString("password")));
                    }
                    if (jobj.has("isAuth")) {
                        user.setAuthenticated(jobj.getInt("isAuth"));
                    }
                    if (jobj.has("usernamedisplay")) {
                        user.setUsernamedisplay(jobj.getString("usernamedisplay"));
                    }
                    if (jobj.has("type")) {
                        user.setUserType(jobj.getString("type"));
                    }
                    if (jobj.has("phoneNumber")) {
                        user.setPhoneNumber(jobj.getString("phoneNumber"));
                    }
                    if (jobj.has("isMobile")) {
                        user.setBindFlag(jobj.getInt("isMobile"));
                    }
                    if (jobj.has("userKey")) {
                        user.setUserKey(jobj.getString("userKey"));
                    }
                }
                list.add(user);
            }
        } catch (Exception e) {
        }

        return list;
    }


    /**
     * Returns null for a null or empty list. Each user's password is AES-encoded, and "isAuth" and
     * "isMobile" are stored as ints. A user whose conversion throws is logged and skipped, while
     * the rest are still written.
     */
    private String toJson(List<User> list) {
        String s = null;
        if (list != null && list.size() > 0) {
            JSONArray jarray = new JSONArray();
            for (User user : list) {
                try {
                    JSONObject jobj = new JSONObject();
                    jobj.put("username", user.getUsername());
                    jobj.put("password", AES.encode(user.getPassword()));
                    jobj.put("usernamedisplay", user.getUsernameDisplay());
                    jobj.put("isAuth", user.getAuthenticated());
                    jobj.put("type", user.getUserType());
                    jobj.put("phoneNumber", user.getPhoneNumber());
                    jobj.put("isMobile", user.getBindFlag());
                    jobj.put("userKey", user.getUserKey());
                    jarray.put(jobj);
                } catch (Exception e) {
                    Log.e("moyoisdk", "error : " + e);
                }
            }
            s = jarray.toString();
        }
        return s;
    }
}
