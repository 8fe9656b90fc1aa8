/*
 * Connects a Unity game to the U8 SDK. Unity-side calls such as login, pay, submitExtraData and
 * the activity lifecycle methods turn JSON strings into SDK objects and pass them to the SDK,
 * mostly on its main thread. SDK events come back through the listener registered in initSDK and
 * reach Unity through sendCallback, which calls UnitySendMessage on one fixed game object. initSDK
 * must run first: it stores the activity that the listener callbacks use, and onStart does nothing
 * until IsInit is set. pay leaves a product snapshot in mPayResult, which the pay-success result
 * code later reports and clears, and logout sets IsLogout so the SDK's own logout code does not
 * report a second time.
 */
package com.dalritra.hwal2.gl.cn.u8sdkhelper;

import android.content.Intent;
import android.text.TextUtils;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.u8.sdk.IU8SDKListener;
import com.u8.sdk.InitResult;
import com.u8.sdk.PayParams;
import com.u8.sdk.PayResult;
import com.u8.sdk.U8SDK;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.plugin.U8Analytics;
import com.u8.sdk.plugin.U8Pay;
import com.u8.sdk.plugin.U8User;
import com.u8.sdk.utils.EncryptUtils;
import com.u8.sdk.verify.UToken;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static activity field is shared by every instance, while the state flags and the pending pay
 * snapshot belong to each instance.
 */
public class U8UnityHelper {
    /**
     * Every callback is sent to the Unity object with this name, and the constants below are the
     * names of the methods called on it.
     */
    public static final String CALLBACK_GAMEOBJECT_NAME = "(u8sdk_callback)";
    public static final String CALLBACK_INIT = "OnInitSuc";//sdk初始化成功的回调函数
    public static final String CALLBACK_LOGOUT = "OnLogout";//注销的回调函数
    public static final String CALLBACK_PAY = "OnPaySuc";//支付成功的回调函数
    public static final String CALLBACK_PAY_FAIL = "OnPayFail";//支付失败的回调函数
    public static final String CALLBACK_SWITCH_LOGIN = "OnSwitchLogin";//切换账号的回调函数
    public static final String CALLBACK_LOGIN = "OnLoginSuc";//登录成功的回调函数
    public static final String CALLBACK_LOGIN_FAIL = "OnLoginFail";//登录失败的回调函数
    /**
     * initSDK assigns this before it registers the listener, because every listener callback goes
     * through it to reach the UI thread.
     */
    static ChinaMainActivity hwal2MainActivity;
    /**
     * onPause sets this and onResume clears it.
     */
    boolean IsPause = false;
    /**
     * logout sets this after it has already sent CALLBACK_LOGOUT, so the SDK's later
     * logout-success code is not sent to Unity again; a successful auth result clears it.
     */
    boolean IsLogout = false;
    /**
     * initSDK sets this after SDK init and onCreate return; it blocks a second initSDK and lets
     * onStart run.
     */
    boolean IsInit = false;
    /**
     * Once set by onStart it stays true for this instance, so the SDK's onStart is called at most
     * once.
     */
    boolean IsStart = false;
    private void Log(String message) {
        ChinaMainActivity.Log("U8UnityHelper", message);
    }
    /**
     * Holds the product fields of the most recent pay call until a pay-success result code reports
     * them and clears the field.
     */
    PayResult mPayResult;

    /**
     * Builds the JSON sent to Unity on pay success, for example
     * {"productId":"p1","productName":"Gem","extension":"x"}; if a put fails the error is only
     * printed and whatever was already added is returned.
     */
    private String getPayResult(PayResult payResult) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", payResult.getProductID());
            json.put("productName", payResult.getProductName());
            json.put("extension", payResult.getExtension());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log("PayResult : " + json.toString());
        return json.toString();
    }

    /**
     * Fields are read in order, and the first missing or wrongly typed key throws JSONException.
     * The catch only prints it, so later fields keep their UserExtraData defaults and the partly
     * filled object is still returned.
     */
    private UserExtraData parseGameData(String json_str) {
        Log("parseGameData : " + json_str);
        UserExtraData extraData = new UserExtraData();
        try {
            JSONObject json = new JSONObject(json_str);
            // dataType, serverID and moneyNum must be JSON numbers, or strings that parse as
            // numbers, because getInt coerces them; roleLevel is read as a string here but as an
            // int in parsePayParams.
            extraData.setDataType(json.getInt("dataType"));
            extraData.setServerID(json.getInt("serverID"));
            extraData.setServerName(json.getString("serverName"));
            extraData.setRoleID(json.getString("roleID"));//角色id
            extraData.setRoleName(json.getString("roleName"));//角色名称
            extraData.setRoleLevel(json.getString("roleLevel"));//角色等级
            extraData.setMoneyNum(json.getInt("moneyNum"));//当前货币数量
            // Both times are read as longs, in whatever unit the game sends.
            extraData.setRoleCreateTime(json.getLong("roleCreateTime"));
            extraData.setRoleLevelUpTime(json.getLong("roleLevelUpTime")); //角色等级提升的时间
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extraData;
    }

    /**
     * Like parseGameData, this returns a partly filled PayParams when a key is missing. For
     * example, {"productId":"p1","productName":"Gem"} sets only those two and leaves the rest at
     * their defaults, apart from ratio, which the next steps reach only if every earlier field
     * parsed.
     */
    private PayParams parsePayParams(String json_str) {
        Log("parsePayParams : " + json_str);
        PayParams params = new PayParams();
        try {
            JSONObject json = new JSONObject(json_str);
            params.setProductId(json.getString("productId"));
            params.setProductName(json.getString("productName"));//商品名称
            params.setProductDesc(json.getString("productDesc")); //商品描述
            // Read as a whole number; getGenerateSign multiplies it by 100, so a price of 6 is
            // signed as money=600.
            params.setPrice(json.getInt("price"));//价格（元）
            // The ratio is always 0, whatever the input contains.
            params.setRatio(0);//比例
            params.setBuyNum(json.getInt("buyNum"));//购买数量
            params.setCoinNum(json.getInt("coinNum"));//币数量
            params.setServerId(json.getString("serverId"));//所在服务器
            params.setServerName(json.getString("serverName"));
            params.setRoleId(json.getString("roleId"));//角色
            params.setRoleName(json.getString("roleName"));
            params.setRoleLevel(json.getInt("roleLevel"));//角色等级
            params.setVip(json.getString("vip"));  //vip等级
            params.setOrderID(json.getString("orderID")); //订单号
            params.setExtension(json.getString("extension"));//扩展参数
            params.setPayNotifyUrl(json.getString("notifyUrl"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Wraps an SDK message so Unity always gets a resultMsg key; a null or empty message becomes
     * {"resultMsg":""}.
     */
    private JSONObject parseResultMessage(String resultMsg) {
        JSONObject result = new JSONObject();

        try {
            if (resultMsg != null && !resultMsg.isEmpty()) {
                result.put("resultMsg", resultMsg);
            } else {
                result.put("resultMsg", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Forwards to the SDK's exit on its main thread; the outcome comes back through the listener.
     */
    public void exit() {
        Log("exit");

        U8SDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                U8User.getInstance().exit();
            }
        });
    }


    /**
     * Builds key=value pairs in a fixed order joined by '&', with null strings written as empty
     * values. It then appends the app key, URL-encodes the whole string as UTF-8 and returns the
     * lowercase MD5 hex digest. Any change to field order, names or formatting changes the
     * signature. A null userId is appended as the text "null" by StringBuilder.
     */
    public String getGenerateSign(String userId, String payParamsString) throws UnsupportedEncodingException {
        PayParams payParams = parsePayParams(payParamsString);

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("userID=").append(userId).append("&");
        stringBuilder.append("productID=").append(payParams.getProductId() == null ? "" : payParams.getProductId()).append("&");
        stringBuilder.append("productName=").append(payParams.getProductName() == null ? "" : payParams.getProductName()).append("&");
        stringBuilder.append("productDesc=").append(payParams.getProductDesc() == null ? "" : payParams.getProductDesc()).append("&");
        // Example: price 6 gives "money=600&".
        stringBuilder.append("money=").append(payParams.getPrice() * 100).append("&");
        stringBuilder.append("roleID=").append(payParams.getRoleId() == null ? "" : payParams.getRoleId()).append("&");
        stringBuilder.append("roleName=").append(payParams.getRoleName() == null ? "" : payParams.getRoleName()).append("&");
        stringBuilder.append("roleLevel=").append(payParams.getRoleLevel()).append("&");
        stringBuilder.append("serverID=").append(payParams.getServerId() == null ? "" : payParams.getServerId()).append("&");
        stringBuilder.append("serverName=").append(payParams.getServerName() == null ? "" : payParams.getServerName()).append("&");
        stringBuilder.append("extension=").append(payParams.getExtension() == null ? "" : payParams.getExtension());

        // TextUtils.isEmpty treats null and "" the same, so the notifyUrl pair is left out in both
        // cases.
        if (!TextUtils.isEmpty(payParams.getPayNotifyUrl())) {
            stringBuilder.append("&notifyUrl=").append(payParams.getPayNotifyUrl());
        }

        // the app key is appended before encoding, so the encoded string itself is not logged
        String encodeStr = URLEncoder.encode(stringBuilder.append(U8SDK.getInstance().getAppKey()).toString(), "UTF-8");

        // Lowercasing keeps the hex digest in one case, whatever case EncryptUtils returns.
        String md5 = EncryptUtils.md5(encodeStr).toLowerCase();
        Log("The getOrderID sign is  : " + md5);
        return md5;
    }

    /**
     * Repeated calls return at once after the first call has finished. The activity must be stored
     * before setSDKListener, because callbacks can use it as soon as init starts.
     */
    public void initSDK(ChinaMainActivity hwal2Activity) {
        if (IsInit == true) return;
        hwal2MainActivity = hwal2Activity;
        Log("initSDK");

        U8SDK.getInstance().setSDKListener(new IU8SDKListener() {
            // Belongs to this listener: onSwitchAccount(String) sets it, onLoginResult clears it,
            // and the next successful auth reports it to Unity.
            private boolean isSwitchAccount = false;//判断是否切换了帐号

            @Override
            public void onAuthResult(final UToken data) {
                // Runs on the UI thread. Only a successful token produces CALLBACK_LOGIN, with the
                // user IDs, names and token in the JSON. It also clears IsLogout so a later SDK
                // logout code is passed on again.
                hwal2MainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (data.isSuc()) {
                            JSONObject json = new JSONObject();

                            try {
                                json.put("isSuc", data.isSuc());
                                json.put("isSwitchAccount", isSwitchAccount);

                                if (data.isSuc()) { //trace user info
                                    json.put("userID", data.getUserID());
                                    json.put("sdkUserID", data.getSdkUserID());
                                    json.put("username", data.getUsername());
                                    json.put("sdkUsername", data.getSdkUsername());
                                    json.put("token", data.getToken());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            IsLogout = false;
                            Log("Login : " + json.toString());
                            sendCallback(CALLBACK_LOGIN, json.toString());
                        }
                    }
                });
            }

            @Override
            public void onInitResult(InitResult result) {
            }

                // Logs the data and resets the switch flag; Unity learns of the login from
                // onAuthResult, not from here.
                @Override
                public void onLoginResult (final String data){
                    Log("SDK 로그인 성공, 처리 할 필요없음. onAuthResult에서 로그인 성공 처리. 파라미터:");
                    Log(data);
                    hwal2MainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    isSwitchAccount = false;
                }

                // Posts an empty runnable; logout is reported to Unity from result code 8 in
                // onResult instead.
                @Override
                public void onLogout () {
                    hwal2MainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

                // Posts an empty runnable; pay outcomes reach Unity through result codes 10, 11,
                // 33 and 34 in onResult.
                @Override
                public void onPayResult (final PayResult data){
                    hwal2MainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }

                // Logs the code, then handles it on the SDK main thread. Code 1 sends the init
                // callback and, when notHuawei() is false, calls onStart, which does nothing if it
                // has already run.
                @Override
                public void onResult ( final int code, final String msg){
                    Log("onResult : " + code + " : " + msg);

                    U8SDK.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (code) {
                                case 1: // init success
                                    sendCallback(CALLBACK_INIT, null);

                                    //notHuawei()가 false인 경우 onStart호출
                                    if (!hwal2MainActivity.notHuawei()) {
                                        onStart();
                                    }
                                    break;
                                case 5: // login failed
                                    sendCallback(CALLBACK_LOGIN_FAIL, parseResultMessage(msg).toString());
                                    break;
                                // Passed on only if logout() has not already reported it since the
                                // last successful auth. For example, logout() sends
                                // CALLBACK_LOGOUT and sets IsLogout, so the code 8 that follows is
                                // skipped.
                                case 8: // logout success
                                    if (!IsLogout) {
                                        U8Analytics.getInstance().logout();
                                        sendCallback(CALLBACK_LOGOUT, null);
                                    }
                                    break;
                                // With a stored snapshot, its JSON is sent and then cleared, so a
                                // repeated code 10 reports "Pay Fail". Without one, failure is
                                // reported as well.
                                case 10: // pay success
                                    if (mPayResult != null) {
                                        String payResultString = getPayResult(mPayResult);
                                        Log("CODE_PAY_SUCCESS  : " + payResultString);
                                        sendCallback(CALLBACK_PAY, payResultString);
                                        mPayResult = null;
                                    } else {
                                        sendCallback(CALLBACK_PAY_FAIL, parseResultMessage("Pay Fail").toString());
                                    }
                                    break;
                                case 11: // pay failed
                                    sendCallback(CALLBACK_PAY_FAIL, parseResultMessage("Pay Fail").toString());
                                    break;
                                case 33: // pay cancelled
                                    sendCallback(CALLBACK_PAY_FAIL, parseResultMessage("Pay Cancel").toString());
                                    break;
                                case 34: // pay result unknown
                                    sendCallback(CALLBACK_PAY_FAIL, parseResultMessage("Pay Unknown").toString());
                                    break;
                                // Any other code is logged above and otherwise ignored.
                                default:
                                    break;
                            }
                        }
                    });
                }

                // Tells Unity an account switch happened, with an empty message.
                @Override
                public void onSwitchAccount () {
                    hwal2MainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendCallback(CALLBACK_SWITCH_LOGIN, null);
                        }
                    });
                }

                // Marks the next successful auth as an account switch; the login itself is
                // reported from onAuthResult.
                @Override
                public void onSwitchAccount(final String data){
                    Log("SDK 계정변경 및 로그인 성공, 처리할 필요없음. onAuthResult에서 로그인 성공 처리. 파라미터:");
                    Log(data);

                    hwal2MainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    isSwitchAccount = true;
                }
            });

            // init runs before onCreate, and IsInit is set only after both return.
            U8SDK.getInstance().init(hwal2MainActivity);

            U8SDK.getInstance().onCreate();

            IsInit = true;
        }

        /**
         * Asks U8User whether the channel supports the method with this name; isSupportExit and
         * isSupportLogout do the same for "exit" and "logout".
         */
        public boolean isSupportAccountCenter () {
            Log("isSupportAccountCenter");
            return U8User.getInstance().isSupport("showAccountCenter");
        }

        public boolean isSupportExit () {
            Log("isSupportExit");
            return U8User.getInstance().isSupport("exit");
        }

        public boolean isSupportLogout () {
            Log("isSupportLogout");
            return U8User.getInstance().isSupport("logout");
        }

        /**
         * Runs on the SDK main thread; the result arrives through onAuthResult or result code 5.
         */
        public void login () {
            Log("login");

            U8SDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    U8User.getInstance().login();
                }
            });
        }

        /**
         * Passes the raw string unchanged to the SDK's login overload.
         */
        public void loginCustom (final String value){
            Log("loginCustom : " + value);

            U8SDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    U8User.getInstance().login(value);
                }
            });
        }

        /**
         * Ends the SDK and analytics sessions and tells Unity at once, then sets IsLogout so the
         * SDK's own code 8 is not reported a second time.
         */
        public void logout () {
            Log("logout");

            U8SDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    U8User.getInstance().logout();

                    U8Analytics.getInstance().logout();

                    sendCallback(CALLBACK_LOGOUT, null);

                    IsLogout = true;
                }
            });
        }

        /**
         * This and the methods below forward the activity lifecycle events to the SDK, so the
         * activity must call each one from its matching callback.
         */
        public void onActivityResult ( int requestCode, int resultCode, final Intent data){
            Log("onActivityResult");
            U8SDK.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        public void onDestroy () {
            Log("onDestroy");
            U8SDK.getInstance().onDestroy();
        }

        public void onNewIntent ( final Intent intent){
            Log("onNewIntent");
            U8SDK.getInstance().onNewIntent(intent);
        }

        public void onPause () {
            Log("onPause");
            U8SDK.getInstance().onPause();
            IsPause = true;
        }

        public void onRestart () {
            Log("onRestart");
            U8SDK.getInstance().onRestart();
        }

        public void onResume () {
            Log("onResume");
            U8SDK.getInstance().onResume();
            IsPause = false;
        }

        /**
         * Runs only after initSDK and only once. The activity's call and init result code 1 can
         * both reach it, and IsStart makes the second call do nothing.
         */
        public void onStart () {
            if (IsStart == true || IsInit == false) return;
            Log("onStart");
            U8SDK.getInstance().onStart();
            IsStart = true;
        }

        public void onStop () {
            Log("onStop");
            U8SDK.getInstance().onStop();
        }

        /**
         * Parses the params and takes the product snapshot on the calling thread before the pay
         * call is posted, so a quick result code 10 already finds it. A second pay before any
         * result replaces the snapshot.
         */
        public void pay (String params){
            Log("pay : " + params);

            final PayParams payParams = parsePayParams(params);

            mPayResult = new PayResult();
            mPayResult.setProductID(payParams.getProductId());
            mPayResult.setProductName(payParams.getProductName());
            mPayResult.setExtension(payParams.getExtension());

            U8SDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Log("payExtension : " + payParams.getExtension());
                    Log("payNotifyUrl : " + payParams.getPayNotifyUrl());
                    U8Pay.getInstance().pay(payParams);
                }
            });
        }

        /**
         * A null message is sent as "", so every Unity handler gets a string. The call targets the
         * object named in CALLBACK_GAMEOBJECT_NAME and its method named by the callback argument.
         */
        public void sendCallback (String callback, String message){
            String CallbackMsg = "";
            if (message != null) {
                CallbackMsg = message;
            }
            UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJECT_NAME, callback, CallbackMsg);
            Log("sendCallback : " + callback + " | " + CallbackMsg);
        }

        /**
         * Runs on the SDK main thread; callers can check isSupportAccountCenter first.
         */
        public void showAccountCenter () {
            Log("showAccountCenter");
            U8SDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    U8User.getInstance().showAccountCenter();
                }
            });
        }

        /**
         * Parses on the calling thread, so a bad field leaves defaults in the data, then submits
         * on the SDK main thread.
         */
        public void submitExtraData (String jsonStr){
            Log("submitExtraData : " + jsonStr);

            final UserExtraData extraData = parseGameData(jsonStr);

            U8SDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    U8User.getInstance().submitExtraData(extraData);
                }
            });
        }

        /**
         * Asks the SDK to switch accounts; the outcome returns through the onSwitchAccount
         * callbacks and onAuthResult.
         */
        public void switchLogin () {
            Log("switchLogin");
            U8SDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    U8User.getInstance().switchLogin();
                }
            });
        }
    }
