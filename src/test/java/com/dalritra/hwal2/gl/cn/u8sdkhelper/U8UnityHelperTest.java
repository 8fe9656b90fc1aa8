/*
 * Tests of the U8 bridge that Unity calls through ChinaMainActivity. Role data arrives as JSON and
 * is parsed into fields for the U8 user plugin. An order sign is the MD5 of a URL-encoded order
 * string followed by the app key. Result codes from the U8 listener become "(u8sdk_callback)|"
 * messages for Unity. Each test starts from a freshly set-up activity whose U8 init has already
 * reported OnInitSuc.
 */
package com.dalritra.hwal2.gl.cn.u8sdkhelper;

import static com.torrarel.zjtx.AppTestSupport.awaitUnity;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.torrarel.zjtx.AppTestSupport;
import com.u8.sdk.IU8SDKListener;
import com.u8.sdk.U8SDK;
import com.u8.sdk.verify.UToken;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class U8UnityHelperTest {
    /**
     * Prefix of every U8 message sent to Unity; the last test filters the message list by it.
     */
    private static final String U8 = "(u8sdk_callback)|";
    private static final String APP_KEY = "a30062dfdb85bb43"; // the manifest's U8_APPKEY
    private ChinaMainActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        activity = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
        // Waiting for init keeps its message from racing the messages that the tests count.
        awaitUnity(U8 + "OnInitSuc|");
    }

    @Test
    public void submitExtraDataHandsTheParsedRoleToTheU8UserPlugin() {
        activity.submitExtraData("{\"dataType\":3,\"serverID\":7,\"serverName\":\"S7\",\"roleID\":\"r1\",\"roleName\":\"Hero\","
                + "\"roleLevel\":\"12\",\"moneyNum\":50,\"roleCreateTime\":1000,\"roleLevelUpTime\":2000}");

        // The user plugin logs each submission under the tag U8User, so the last entry belongs to
        // this call.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("U8User");
        assertEquals("submitExtraData dataType=3 serverID=7 serverName=S7 roleID=r1 roleName=Hero roleLevel=12"
                + " moneyNum=50 roleCreateTime=1000 roleLevelUpTime=2000", logs.get(logs.size() - 1).msg);
    }

    private static String md5(String text) throws Exception {
        // Signum 1 reads the digest as unsigned, and %032x pads with zeros to 32 hex digits; a
        // digest that starts with a 0x00 byte would otherwise print only 30 digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    @Test
    public void generateSignIsTheMd5OfTheEncodedOrderStringAndAppKey() throws Exception {
        // The closing brace is left off so each call can append notifyUrl or leave it out.
        String json = "{\"productId\":\"gem6\",\"productName\":\"Gem pack\",\"productDesc\":\"60 gems\",\"price\":6,"
                + "\"buyNum\":1,\"coinNum\":60,\"serverId\":\"s7\",\"serverName\":\"S7\",\"roleId\":\"r1\",\"roleName\":\"Hero\","
                + "\"roleLevel\":12,\"vip\":\"0\",\"orderID\":\"ORD-1\",\"extension\":\"ext-1\"";
        // The order string takes userID from the first argument, and money is price times 100 (6
        // becomes 600). buyNum, coinNum, vip and orderID from the JSON are not part of it.
        String order = "userID=u1&productID=gem6&productName=Gem pack&productDesc=60 gems&money=600&roleID=r1"
                + "&roleName=Hero&roleLevel=12&serverID=s7&serverName=S7&extension=ext-1";
        U8UnityHelper helper = new U8UnityHelper();

        // When notifyUrl is present it is appended as &notifyUrl=... before the key, and the whole
        // string is URL-encoded (spaces become +) before hashing.
        assertEquals(md5(URLEncoder.encode(order + "&notifyUrl=http://n/pay" + APP_KEY, "UTF-8")),
                helper.getGenerateSign("u1", json + ",\"notifyUrl\":\"http://n/pay\"}"));
        // Without notifyUrl, the app key follows the extension directly.
        assertEquals(md5(URLEncoder.encode(order + APP_KEY, "UTF-8")), helper.getGenerateSign("u1", json + "}"));
        assertEquals("Unity reaches it through the activity", helper.getGenerateSign("u1", json + "}"),
                activity.getGenerateSign("u1", json + "}"));
    }

    @Test
    public void u8ResultCodesBecomeUnityMessagesAndLogoutIsToldOnceUntilTheNextLogin() {
        // The listener that U8 was given during init is taken so results can be injected straight
        // into it.
        IU8SDKListener u8 = U8SDK.getInstance().getSDKListener();
        // Clearing the list leaves only the messages produced by the calls below.
        UnityPlayer.messages.clear();

        u8.onResult(5, "bad password");
        // A null message is sent as an empty resultMsg.
        u8.onResult(5, null);
        // Code 10 becomes OnPayFail with the fixed text "Pay Fail", whatever message it carries.
        u8.onResult(10, "paid"); // no pay() asked for it
        // An unknown code such as 99 sends nothing to Unity.
        u8.onResult(99, "other");
        activity.logout();
        shadowOf(Looper.getMainLooper()).idle();
        // logout() followed by code 8 produces a single OnLogout between them.
        u8.onResult(8, "");
        // In the OnLoginSuc message, userID and sdkUserID both come from id, sdkUsername comes
        // from usernamedisplay, and token comes from userKey.
        u8.onAuthResult(new UToken("{\"id\":\"7\",\"username\":\"u7\",\"usernamedisplay\":\"U 7\",\"userKey\":\"k7\"}"));
        // After that login, code 8 is reported as OnLogout again.
        u8.onResult(8, "");

        assertEquals(Arrays.asList(U8 + "OnLoginFail|{\"resultMsg\":\"bad password\"}",
                U8 + "OnLoginFail|{\"resultMsg\":\"\"}",
                U8 + "OnPayFail|{\"resultMsg\":\"Pay Fail\"}",
                U8 + "OnLogout|",
                U8 + "OnLoginSuc|{\"isSuc\":true,\"isSwitchAccount\":false,\"userID\":\"7\",\"sdkUserID\":\"7\","
                        + "\"username\":\"u7\",\"sdkUsername\":\"U 7\",\"token\":\"k7\"}",
                U8 + "OnLogout|"), UnityPlayer.messages.stream().filter(m -> m.startsWith(U8)).collect(Collectors.toList()));
    }
}
