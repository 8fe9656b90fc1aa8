/*
 * Runs U8 login end to end against a local GameServer started for each test. One adult account is
 * registered before the activity starts, and U8 init is awaited. Results reach Unity as
 * "(u8sdk_callback)|" messages, read with awaitUnity, awaitUnityText or UnityPlayer.messages, and
 * loginInDialog fills in the SDK's LoginDialog. The tests cover a cancelled login, the JSON of a
 * successful one, an account switch, a single logout message, and the account-centre float and
 * exit dialog.
 */
package com.dalritra.hwal2.gl.cn.u8sdkhelper;

import static com.torrarel.zjtx.AppTestSupport.awaitUnity;
import static com.torrarel.zjtx.AppTestSupport.awaitUnityText;
import static com.torrarel.zjtx.AppTestSupport.loginInDialog;
import static com.torrarel.zjtx.AppTestSupport.registerAdult;
import static com.torrarel.zjtx.AppTestSupport.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.teltarix.sdk.dlg.ExitDialog;
import com.teltarix.sdk.dlg.LoginDialog;
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.user.UserManager;
import com.teltarix.server.GameServer;
import com.torrarel.zjtx.AppTestSupport;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class U8LoginTest {
    private static final String U8 = "(u8sdk_callback)|";
    private GameServer server;
    private ChinaMainActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        // The server and account are set up before the activity is built. Waiting for OnInitSuc
        // puts every test call after init.
        server = AppTestSupport.startServer();
        registerAdult(server, "player01", "secret1", "13800000001");
        activity = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
        awaitUnity(U8 + "OnInitSuc|");
    }

    @After
    public void tearDown() {
        // Stops this test's server so the next test can start its own.
        server.stop();
    }

    @Test
    public void loginGivesUnityTheSdkUserAndACancelAFailure() throws Exception {
        activity.loginCustom("from-unity");
        // Cancelling the dialog must report OnLoginFail with resultMsg "login failed".
        showing(LoginDialog.class).cancel();
        awaitUnity(U8 + "OnLoginFail|{\"resultMsg\":\"login failed\"}");

        activity.login();
        loginInDialog("player01", "secret1");
        // awaitUnityText returns the text after the prefix, which is parsed here as the login
        // JSON.
        JSONObject sent = new JSONObject(awaitUnityText(U8 + "OnLoginSuc|"));
        // The JSON is compared with the SDK's current user and the last saved user. Both id fields
        // hold the current id, username and token hold the saved user's name and key, and
        // sdkUsername holds the display name.
        User current = UserManager.get(activity).loadCurrentUser();
        List<User> saved = UserManager.get(activity).loadUsers();
        User user = saved.get(saved.size() - 1);
        assertTrue(sent.getBoolean("isSuc"));
        assertFalse(sent.getBoolean("isSwitchAccount"));
        assertEquals(current.getId(), sent.getString("userID"));
        assertEquals(current.getId(), sent.getString("sdkUserID"));
        assertEquals(user.getUsername(), sent.getString("username"));
        assertEquals(current.getUsernameDisplay(), sent.getString("sdkUsername"));
        assertEquals(user.getUserKey(), sent.getString("token"));
        // An empty user key would make the token check above pass trivially.
        assertFalse(user.getUserKey().isEmpty());
    }

    @Test
    public void switchLoginReportsTheNewAccountAndLogoutIsToldOnce() throws Exception {
        registerAdult(server, "player02", "secret2", "13800000002");
        activity.login();
        loginInDialog("player01", "secret1");
        awaitUnityText(U8 + "OnLoginSuc|");
        // Clearing earlier messages makes the indexOf below find only what the switch sent.
        UnityPlayer.messages.clear();

        activity.switchLogin();
        loginInDialog("player02", "secret2");
        JSONObject sent = new JSONObject(awaitUnityText(U8 + "OnLoginSuc|"));
        int switched = UnityPlayer.messages.indexOf(U8 + "OnSwitchLogin|");
        // OnSwitchLogin must come directly before the OnLoginSuc for the new account.
        assertTrue(switched >= 0 && UnityPlayer.messages.get(switched + 1).startsWith(U8 + "OnLoginSuc|"));
        // This time isSwitchAccount is true, and username names the second account.
        assertTrue(sent.getBoolean("isSwitchAccount"));
        assertEquals("player02", sent.getString("username"));

        activity.logout();
        awaitUnity(U8 + "OnLogout|");
        // Idling after the first OnLogout gives any second report the chance to arrive; the count
        // must still be one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Collections.frequency(UnityPlayer.messages, U8 + "OnLogout|"));
        // After logout, the current user has no display name.
        assertNull(UserManager.get(activity).loadCurrentUser().getUsernameDisplay());
    }

    @Test
    public void accountCenterShowsTheFloatAndExitTheSdkExitDialog() {
        assertTrue(activity.isSupportAccountCenter());
        assertTrue(activity.isSupportExit());
        assertTrue(activity.isSupportLogout());
        // Overlay permission and a bound float service let the account centre show its float.
        ShadowSettings.setCanDrawOverlays(true);
        AppTestSupport.bindFloatService();

        activity.showAccountCenter();
        // Waits up to 5000 ms for the float to appear.
        AppTestSupport.idleUntil(() -> AppTestSupport.shownFloat() != null, 5000);

        activity.exit();
        // Exit shows the SDK's ExitDialog.
        assertNotNull(showing(ExitDialog.class));
    }
}
