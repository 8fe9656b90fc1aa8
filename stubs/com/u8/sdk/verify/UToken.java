// Stand-in for the U8 SDK's login token (see U8SDK): the account that the channel SDK logged in,
// read from the user JSON that TeltarixSdk hands its login listeners.
package com.u8.sdk.verify;

import org.json.JSONObject;

public class UToken {
    private boolean suc;
    private String userID;
    private String username;
    private String sdkUsername;
    private String token;

    public UToken(String userInfo) {
        try {
            JSONObject json = new JSONObject(userInfo);
            userID = json.getString("id");
            username = json.getString("username");
            sdkUsername = json.optString("usernamedisplay", username);
            token = json.optString("userKey");
            suc = true;
        } catch (Exception e) {
            suc = false;
        }
    }

    public boolean isSuc() { return suc; }
    public String getUserID() { return userID; }
    /** The channel's user id; with one channel it is the user id. */
    public String getSdkUserID() { return userID; }
    public String getUsername() { return username; }
    public String getSdkUsername() { return sdkUsername; }
    public String getToken() { return token; }
}
