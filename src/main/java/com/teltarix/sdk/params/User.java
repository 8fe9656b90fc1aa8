/*
 * Holds one account as the server and the login flows fill it, and turns it into the JSON handed
 * to the game. Fields are set one by one through setters with no checks; int fields read 0 until
 * set, which the getter comments give as the not-bound and not-certified values. toString renames
 * several fields for the game and leaves some out.
 */
package com.teltarix.sdk.params;

import org.json.JSONObject;

/**
 * A logged-in or saved account. usernameDisplay is the name the player typed; username is the
 * server's account name.
 */
public class User {

    private String username;
    /**
     * Filled by ServerRequest.postUser with the password the server issued or, when there is none,
     * with the one the request sent.
     */
    private String password;
    private String usernameDisplay;
    /**
     * Sent as uid by PayRequestImpl.order and UserRequestImpl.nonageInfo for the current user.
     */
    private String id;
    private String userKey;
    private String userType;
    private String phoneNumber;
    private int bindFlag;
    private int authenticated;
    private int age;
    private int isSandBoxUser;
    private String gendar;
    private String nickName;
    private String birthday;
    private String vipLevel;
    private String isVipUser;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsernameDisplay() {
        return usernameDisplay;
    }

    /**
     * The setter's name differs in case from the field and the getter; callers use
     * setUsernamedisplay as it stands.
     */
    public void setUsernamedisplay(String usernameDisplay) {
        this.usernameDisplay = usernameDisplay;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    /**
     * "20" visitor; "21", "31", "41" once a phone is bound.
     */
    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * 0 = no phone bound.
     */
    public int getBindFlag() {
        return bindFlag;
    }

    public void setBindFlag(int bindFlag) {
        this.bindFlag = bindFlag;
    }

    /**
     * 0 = not real-name certified.
     */
    public int getAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(int authenticated) {
        this.authenticated = authenticated;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getIsSandBoxUser() {
        return isSandBoxUser;
    }

    public void setGendar(String gendar) {
        this.gendar = gendar;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setVipLevel(String vipLevel) {
        this.vipLevel = vipLevel;
    }

    public void setIsVipUser(String isVipUser) {
        this.isVipUser = isVipUser;
    }

    /**
     * The JSON the game receives on login and account switch. The password is left out.
     */
    @Override
    public String toString() {
        // Key names differ from the fields: userType becomes type, authenticated becomes isAuth,
        // bindFlag becomes isMobile and usernameDisplay becomes usernamedisplay. Android's
        // JSONObject.put removes a key whose value is null, so unset strings are absent rather
        // than null, while the int keys always appear. phoneNumber and isSandBoxUser are not
        // written.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("id", id);
            jobj.put("username", username);
            jobj.put("usernamedisplay", usernameDisplay);
            jobj.put("userKey", userKey);
            jobj.put("type", userType);
            jobj.put("nickName", nickName);
            jobj.put("gendar", gendar);
            jobj.put("birthday", birthday);
            jobj.put("age", age);
            jobj.put("isAuth", authenticated);
            jobj.put("isMobile", bindFlag);
            jobj.put("vipLevel", vipLevel);
            jobj.put("isVipUser", isVipUser);
        } catch (Exception e) {
        }
        // If a put threw, the JSON holds only the keys written before it.
        return jobj.toString();
    }
}
