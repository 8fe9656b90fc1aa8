/*
 * Tests visitor login through TeltarixSdk.login on ChinaMainActivity against a local GameServer.
 * start builds the activity, registers a listener that records each result as "ok user" in logins,
 * calls login and idles the main looper. loggedIn waits for the first record, asserts it succeeded
 * and parses the user JSON that follows. The cases are the dialog's visitor button, how the
 * visitor_show meta-data controls that button, and the path taken when isShowLoginPage is false.
 */
package com.teltarix.sdk.framework;

import static com.torrarel.zjtx.AppTestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.dlg.AttachCellphoneDialog;
import com.teltarix.sdk.dlg.LoginDialog;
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

import java.util.ArrayList;
import java.util.List;

/** Visitor login from the login dialog's button, and without a login page at all. */
@RunWith(RobolectricTestRunner.class)
public class VisitorLoginTest {
    private GameServer server;
    private Activity activity;
    /**
     * Each login callback appends its ok flag, a space and the user text, so a success reads "true
     * {json}".
     */
    private final List<String> logins = new ArrayList<>();

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        server = AppTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start() {
        activity = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
        TeltarixSdk.setLoginAccountListener((ok, user) -> logins.add(ok + " " + user));
        TeltarixSdk.login(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject loggedIn() throws Exception {
        // The login answer arrives from another thread, so the main looper is idled repeatedly,
        // for up to 5000 ms, until a callback has been recorded.
        idleUntil(() -> !logins.isEmpty(), 5000);
        assertTrue(logins.get(0), logins.get(0).startsWith("true "));
        // substring(5) drops "true " (four letters and a space), leaving the user JSON.
        return new JSONObject(logins.get(0).substring(5));
    }

    private View visitorButton() {
        return ShadowDialog.getLatestDialog().findViewById(Utils.getId(activity, "jy_login_visitor"));
    }

    @Test
    public void visitorButtonLogsInAsANewVisitorAccountAndOffersPhoneBinding() throws Exception {
        start();
        Dialog login = ShadowDialog.getLatestDialog();
        visitorButton().performClick();

        JSONObject user = loggedIn();
        // Both visitor paths expect type "20". This path also expects a username beginning with
        // "yk".
        assertEquals("20", user.getString("type"));
        assertTrue(user.getString("username").startsWith("yk"));
        // After visitor login the login dialog is closed, the latest dialog is the phone-binding
        // one, and isVisitor is stored as 1.
        assertFalse(login.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AttachCellphoneDialog);
        assertEquals(1, Utils.getInt(activity, "isVisitor"));
    }

    /** The button shows only when visitor_show is present and "true". */
    @Test
    public void visitorButtonFollowsVisitorShow() {
        AppTestSupport.putMetaData("visitor_show", "false");
        start();
        assertEquals(View.GONE, visitorButton().getVisibility());
        // Upper-case "TRUE" must still show the button. After exchange, the visibility is read
        // from whichever dialog is now the latest.
        AppTestSupport.putMetaData("visitor_show", "TRUE");
        TeltarixSdk.exchange(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visitorButton().getVisibility());
    }

    @Test
    public void withoutLoginPageTheSdkLogsInAsVisitorWithoutAnyDialog() throws Exception {
        AppTestSupport.putMetaData("isShowLoginPage", "false");
        start();

        JSONObject user = loggedIn();
        assertEquals("20", user.getString("type"));
        // Idles once more, so any dialog posted after the callback is shown before the loop
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog shown during this path may still be showing, or may hold the account field of
        // a login form.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.getClass().getSimpleName(), d.isShowing());
            assertNull(d.findViewById(Utils.getId(activity, "edit_account")));
        }
        // A LoginDialog is still the latest dialog, but the loop above proved it is closed and has
        // no account field.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }
}
