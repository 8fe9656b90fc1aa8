/*
 * Drives the account centre opened from the floating view under Robolectric, against a local
 * GameServer. Each test logs in through the login dialog, opens the centre with the float icon and
 * then its account entry, and works the change-password, bind-phone, switch-account and back
 * controls. The helpers find views by resource name through Utils.getId and idle the main looper
 * after each tap, so results posted there are visible to the next assertion. Steps that need the
 * server wait with idleUntil for up to 5000 ms, and saved state is read back through UserManager.
 */
package com.teltarix.sdk.dlg;

import static com.torrarel.zjtx.AppTestSupport.idleUntil;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.user.UserManager;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.server.GameServer;
import com.torrarel.zjtx.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserCenterDialogTest {
    private GameServer server;
    private ChinaMainActivity activity;

    @Before
    public void setUp() {
        // Runs before the server and the activity start, so the statics they set up begin from the
        // reset state.
        AppTestSupport.resetStatics();
        server = AppTestSupport.startServer();
        activity = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
        AppTestSupport.bindFloatService();
        // Overlay permission is granted in the shadow settings so the float can be shown when
        // openUserCenter asks for it.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void userCenterFromTheFloatChangesPasswordBindsAPhoneAndLogsOut() {
        logIn("player01", "secret1", true);
        Dialog center = openUserCenter();
        // The float is hidden while the centre is open and comes back only after the
        // switch-account step below closes it.
        assertNull(AppTestSupport.shownFloat());
        assertEquals("用户名:player01", text(center, "tv_username"));
        assertEquals("绑定手机号", text(center, "user_center_attach_tv"));

        tap(center, "rl_modify_password");
        Dialog change = ShadowDialog.getLatestDialog();
        // The change dialog reuses these ids: edit_account takes the old password and
        // edit_password the new one.
        type(change, "edit_account", "secret1");
        type(change, "edit_password", "secret2");
        tap(change, "btn_register");
        idleUntil(() -> !change.isShowing(), 5000);
        assertEquals("secret2", lastSaved().getPassword());

        tap(center, "rl_attach_phone");
        Dialog attach = ShadowDialog.getLatestDialog();
        type(attach, "edit_account", "13800138000");
        tap(attach, "fetch_captcha");
        // The captcha is read from the server after the fetch request lands, so the typed code
        // matches what the server sent.
        idleUntil(() -> server.lastCaptcha("13800138000") != null, 5000);
        type(attach, "edit_captcha", server.lastCaptcha("13800138000"));
        type(attach, "edit_password", "secret3");
        tap(attach, "btn_register");
        idleUntil(() -> !attach.isShowing(), 5000);
        // An extra idle runs anything still queued on the main looper before the centre's label is
        // read.
        ShadowLooper.idleMainLooper();
        // The label shows the number masked, keeping the first three and last four digits:
        // 13800138000 becomes 138****8000.
        assertEquals("已绑定手机号：138****8000", text(center, "user_center_attach_tv"));
        assertEquals("secret3", lastSaved().getPassword());

        // Switching account closes the centre, clears the current user's display name and brings
        // the float back.
        tap(center, "iv_exchange");
        assertFalse(center.isShowing());
        assertNull(UserManager.get(activity).loadCurrentUser().getUsernameDisplay());
        assertNotNull(AppTestSupport.shownFloat());
    }

    @Test
    public void wrongOldPasswordIsRefusedAndTheSavedAccountKept() {
        logIn("player02", "secret1", true);
        tap(openUserCenter(), "rl_modify_password");
        Dialog change = ShadowDialog.getLatestDialog();
        type(change, "edit_account", "wrong1");
        type(change, "edit_password", "secret2");
        tap(change, "btn_register");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals("修改密码失败：原密码错误", ShadowToast.getTextOfLatestToast());
        // The refused change leaves its dialog open, and the last saved account still holds the
        // old password.
        assertTrue(change.isShowing());
        assertEquals("secret1", lastSaved().getPassword());
    }

    @Test
    public void userCenterShowsAccountsThatAreNotSavedAndHidesChangePasswordFromVisitors() {
        // remember is false, so the account is not saved to the list, yet the centre still shows
        // its name.
        logIn("player03", "secret1", false);
        Dialog center = openUserCenter();
        assertEquals("用户名:player03", text(center, "tv_username"));
        tap(center, "btn_title_back");
        assertFalse(center.isShowing());
        assertNotNull(AppTestSupport.shownFloat());

        // Logs out and logs back in as a visitor; the wait ends once the current user has a
        // display name.
        TeltarixSdk.logout(activity);
        TeltarixSdk.login(activity);
        tap(ShadowDialog.getLatestDialog(), "jy_login_visitor");
        idleUntil(() -> UserManager.get(activity).loadCurrentUser().getUsernameDisplay() != null, 5000);
        center = openUserCenter();
        // For a visitor the change-password row is hidden with View.GONE.
        assertEquals(View.GONE, center.findViewById(Utils.getId(activity, "rl_modify_password")).getVisibility());
    }

    /**
     * Registers name and password on the server directly, opens the login dialog, sets its
     * remember box, logs in and waits until the current user's display name equals name.
     */
    private void logIn(String name, String password, boolean remember) {
        AppTestSupport.serverPost(server, "user/registerByName", "user", name, "password", password);
        TeltarixSdk.login(activity);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(Utils.getId(activity, "check_remember"))).setChecked(remember);
        AppTestSupport.loginInDialog(name, password);
        idleUntil(() -> name.equals(UserManager.get(activity).loadCurrentUser().getUsernameDisplay()), 5000);
    }

    /**
     * Shows the float, opens it with its icon and picks the account entry; the centre is then the
     * latest shown dialog.
     */
    private Dialog openUserCenter() {
        TeltarixSdk.checkFloatPermission();
        ShadowLooper.idleMainLooper();
        View floatView = AppTestSupport.shownFloat();
        tap(floatView, "jy_floatview_icon_imageView");
        tap(floatView, "jy_floatview_account");
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the last entry of the saved user list; an empty list makes get(-1) throw
     * IndexOutOfBoundsException.
     */
    private User lastSaved() {
        List<User> users = UserManager.get(activity).loadUsers();
        return users.get(users.size() - 1);
    }

    /**
     * parent must be a Dialog or a View, since any other type fails the cast. The idle after the
     * click runs whatever the click queued on the main looper before the caller goes on.
     */
    private void tap(Object parent, String id) {
        View v = parent instanceof Dialog ? ((Dialog) parent).findViewById(Utils.getId(activity, id))
                : ((View) parent).findViewById(Utils.getId(activity, id));
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void type(Dialog dialog, String id, String text) {
        ((TextView) dialog.findViewById(Utils.getId(activity, id))).setText(text);
    }

    private String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(Utils.getId(activity, id))).getText().toString();
    }
}
