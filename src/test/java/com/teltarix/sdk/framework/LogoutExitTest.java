/*
 * Tests the SDK calls that end or change a session against a local GameServer: logout, switching
 * account, exit and cancelling the login dialog, plus the customer-service and agreement web
 * pages. All three listeners write into one events list, and each entry starts with the kind of
 * event. logInAs waits for an entry and removes it, so each test sees the events in the order they
 * came. The helpers idle the main looper after each action so its results are visible to the next
 * check.
 */
package com.teltarix.sdk.framework;

import static com.torrarel.zjtx.AppTestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.dlg.ExitDialog;
import com.teltarix.sdk.dlg.LoginDialog;
import com.teltarix.sdk.dlg.WebViewDialog;
import com.teltarix.sdk.request.UserRequestImpl;
import com.teltarix.sdk.user.UserManager;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.server.GameServer;
import com.torrarel.zjtx.AppTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Logout, switch account, exit, cancelling the login dialog; customer service and agreement pages. */
@RunWith(RobolectricTestRunner.class)
public class LogoutExitTest {
    private GameServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        server = AppTestSupport.startServer();
        activity = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
        // the game sets all three listeners, as it would once after init
        TeltarixSdk.setLoginAccountListener((ok, user) -> events.add("login " + ok + " " + user));
        TeltarixSdk.setExchangeAccountListener((ok, user) -> events.add("exchange " + ok + " " + user));
        TeltarixSdk.setLogoutListener((ok, name) -> events.add("logout " + ok + " " + name));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits until the latest shown dialog is a LoginDialog, so it works whether the dialog is
     * already up or opens later.
     */
    private LoginDialog loginDialog() {
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog, 5000);
        return (LoginDialog) ShadowDialog.getLatestDialog();
    }

    /** Makes the account on the server through the SDK's request layer. */
    private void account(String name) {
        HashMap<String, String> p = new HashMap<>();
        p.put("user", name);
        p.put("password", "secret1");
        boolean[] made = {false};
        // made is set to true only by a SUCCESS answer; any other answer leaves it false and the
        // wait runs out.
        new UserRequestImpl(activity).registerByUserName(p, r -> made[0] = "SUCCESS".equals(r.getCode()));
        idleUntil(() -> made[0], 5000);
    }

    /**
     * Every account here uses the password secret1. The first event is removed and returned for
     * the caller to parse.
     */
    private String logInAs(String name) {
        Dialog d = loginDialog();
        ((EditText) d.findViewById(Utils.getId(activity, "edit_account"))).setText(name);
        ((EditText) d.findViewById(Utils.getId(activity, "edit_password"))).setText("secret1");
        d.findViewById(Utils.getId(activity, "btn_login")).performClick();
        idleUntil(() -> !events.isEmpty(), 5000);
        return events.remove(0);
    }

    private void cancelLogin() {
        // Cancelling rather than dismissing is what the listeners are expected to report as a
        // failed login or exchange.
        loginDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(Dialog d, String id) {
        d.findViewById(Utils.getId(activity, id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logoutTellsTheListenerAndTheServer() throws Exception {
        account("player01");
        TeltarixSdk.login(activity);
        // The userKey, used below as sid, is read from the user JSON after the "login true "
        // prefix.
        String sid = new JSONObject(logInAs("player01").substring("login true ".length())).getString("userKey");

        TeltarixSdk.logout(activity);
        assertEquals("logout true player01", events.get(0));
        // Logout clears the current user's id locally.
        assertNull(UserManager.get(activity).loadCurrentUser().getId());
        // the server dropped the login key (the logout request runs on its own): a request made with it is refused
        long end = System.currentTimeMillis() + 5000;
        String answer;
        while (!"登录已失效，请重新登录".equals(answer = certify(sid)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("登录已失效，请重新登录", answer);
    }

    /**
     * A real-name certification serves here as a request that needs a valid sid; only its answer
     * message is returned.
     */
    private String certify(String sid) {
        HashMap<String, String> p = new HashMap<>();
        p.put("user", "player01");
        p.put("sid", sid);
        p.put("real_name", "张三");
        p.put("identification", "11010519491231002X");
        String[] answer = {null};
        new UserRequestImpl(activity).reallyNameCertification(p, r -> answer[0] = r.getMsg());
        idleUntil(() -> answer[0] != null, 5000);
        return answer[0];
    }

    @Test
    public void switchAccountShowsTheDialogAndTellsTheExchangeListener() throws Exception {
        account("player01");
        account("player02");
        TeltarixSdk.login(activity);
        assertTrue(logInAs("player01").startsWith("login true "));

        TeltarixSdk.exchange(activity);
        String switched = logInAs("player02");
        // The switch goes to the exchange listener, not the login listener, and no other event is
        // left.
        assertTrue(switched, switched.startsWith("exchange true "));
        assertEquals("player02", new JSONObject(switched.substring("exchange true ".length())).getString("username"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void exitConfirmClearsTheSdkAndCancelKeepsIt() {
        TeltarixSdk.OnExitCallback callback = new TeltarixSdk.OnExitCallback() {
            public void onExitConfirm() {
                events.add("confirm");
            }

            public void onExitCancel() {
                events.add("cancel");
            }
        };
        TeltarixSdk.exit(activity, callback);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitDialog && exit.isShowing());
        // Cancel closes the exit dialog and leaves the SDK usable, since login still shows its
        // dialog.
        tap(exit, "exit_cancel");
        assertFalse(exit.isShowing());
        TeltarixSdk.login(activity);
        assertNotNull(loginDialog());

        TeltarixSdk.exit(activity, callback);
        tap(ShadowDialog.getLatestDialog(), "exit_ok");
        // The callback gets cancel and then confirm, in tap order.
        assertEquals("[cancel, confirm]", events.toString());
        TeltarixSdk.login(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // After a confirmed exit, login is refused with the uninitialised-SDK toast.
        assertEquals("SDK未初始化", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheDialogTellsTheListenerOfWhatItWasOpenedFor() {
        TeltarixSdk.login(activity);
        cancelLogin();
        TeltarixSdk.exchange(activity);
        cancelLogin();
        TeltarixSdk.login(activity);
        cancelLogin();
        // Each cancel reports false with a null user to the listener for the call that opened the
        // dialog.
        assertEquals("[login false null, exchange false null, login false null]", events.toString());
    }

    @Test
    public void customerServiceAndAgreementOpenInWebViewDialog() {
        TeltarixSdk.login(activity);
        LoginDialog login = loginDialog();
        // The customer-service link opens the web dialog, and the agreement opens from the
        // register dialog's protocol text.
        tap(login, "tv_kf");
        assertPage("联系客服", "http://kf.vendor.example/mobile/sds");

        tap(login, "btn_register");
        tap(ShadowDialog.getLatestDialog(), "text_protocol");
        assertPage("用户协议", "file:///android_asset/agreement.html");
    }

    /**
     * Checks that the latest dialog is a showing WebViewDialog with this title and last-loaded
     * URL, then that its back button closes it.
     */
    private void assertPage(String title, String url) {
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof WebViewDialog && page.isShowing());
        assertEquals(title, ((TextView) page.findViewById(Utils.getId(activity, "text_title"))).getText().toString());
        WebView web = (WebView) page.findViewById(Utils.getId(activity, "web_agreement"));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        tap(page, "btn_title_back");
        assertFalse(page.isShowing());
    }
}
