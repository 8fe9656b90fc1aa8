/*
 * Exercises the login dialog's register and forgotten-password flows against a local GameServer.
 * setUp opens the login dialog through TeltarixSdk.login and records every login-listener call as
 * "ok user". Helpers click views by resource id, fetch captchas and fill the forms, then read the
 * outcome from the listener, the progress dialog's text, field errors or toasts. The tests cover
 * registering by phone with a captcha and by user name without one, each form's refusals, and
 * resetting a password, including the captcha countdown that outlasts its dialog.
 */
package com.teltarix.sdk.framework;

import static com.torrarel.zjtx.AppTestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.dlg.ForgetPasswordDialog;
import com.teltarix.sdk.dlg.LoginDialog;
import com.teltarix.sdk.dlg.ProgressMsgDialog;
import com.teltarix.sdk.dlg.RegisterDialog;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Registering by cellphone or user name, and the forgotten password, from the login dialog. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private static final String PHONE = "13800000001";
    private GameServer server;
    private Activity activity;
    private Dialog login;
    private final List<String> logins = new ArrayList<>();

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        server = AppTestSupport.startServer();
        activity = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
        // Each call is kept as the success flag, a space and the user JSON, which loggedIn reads
        // back.
        TeltarixSdk.setLoginAccountListener((ok, user) -> logins.add(ok + " " + user));
        TeltarixSdk.login(activity);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
        // Held as the login dialog; reopenLogin replaces it after a logout.
        login = ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void click(Dialog d, String id) {
        d.findViewById(Utils.getId(activity, id)).performClick();
        // Idling after the click runs anything the click posted to the main looper before the test
        // looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText field(Dialog d, String id) {
        return (EditText) d.findViewById(Utils.getId(activity, id));
    }

    private Dialog open(String button, Class<? extends Dialog> type) {
        click(login, button);
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog opened last must be of the expected type and showing.
        assertTrue(type.isInstance(d) && d.isShowing());
        return d;
    }

    private void fetchCaptcha(Dialog d, String phone) {
        field(d, "edit_account").setText(phone);
        // The fetch button must start enabled, which fails while an earlier countdown is still
        // running.
        assertTrue(d.findViewById(Utils.getId(activity, "fetch_captcha")).isEnabled());
        click(d, "fetch_captcha");
        // Done once the server has issued a captcha and the button has turned off for its
        // countdown.
        idleUntil(() -> server.lastCaptcha(phone) != null
                && !d.findViewById(Utils.getId(activity, "fetch_captcha")).isEnabled(), 5000);
    }

    private void fill(Dialog d, String phone, String password, String captcha) {
        field(d, "edit_account").setText(phone);
        field(d, "edit_password").setText(password);
        field(d, "edit_captcha").setText(captcha);
        click(d, "btn_register");
    }

    private String progressShows() {
        // Returns the message of the first showing progress dialog, or null when none is showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressMsgDialog && d.isShowing()) {
                return ((TextView) d.findViewById(Utils.getId(activity, "text_content"))).getText().toString();
            }
        }
        return null;
    }

    private JSONObject loggedIn() throws Exception {
        idleUntil(() -> !logins.isEmpty(), 5000);
        assertTrue(logins.get(0), logins.get(0).startsWith("true "));
        assertFalse(login.isShowing());
        // substring(5) drops the five-character "true " prefix, leaving the user JSON.
        return new JSONObject(logins.get(0).substring(5));
    }

    private void registerPhone(String password) throws Exception {
        Dialog register = open("btn_register", RegisterDialog.class);
        fetchCaptcha(register, PHONE);
        fill(register, PHONE, password, server.lastCaptcha(PHONE));
        loggedIn();
        // Logs out and reopens login, so the caller continues on the login dialog with the phone
        // account already made.
        reopenLogin();
    }

    /** After a logout, login shows the login dialog again. */
    private void reopenLogin() {
        logins.clear();
        TeltarixSdk.logout(activity);
        TeltarixSdk.login(activity);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof LoginDialog, 5000);
        login = ShadowDialog.getLatestDialog();
    }

    @Test
    public void registerByCellphoneChecksTheCaptchaMakesTheAccountAndLogsIn() throws Exception {
        Dialog register = open("btn_register", RegisterDialog.class);
        // The login dialog hides while the register dialog is up.
        assertFalse(login.isShowing());
        fetchCaptcha(register, PHONE);
        fill(register, PHONE, "secret1", server.lastCaptcha(PHONE));

        assertEquals(PHONE, loggedIn().getString("username"));
        assertFalse(register.isShowing());
        // The registered account is saved as the first local user.
        assertEquals(PHONE, UserManager.get(activity).loadUsers().get(0).getUsernameDisplay());
    }

    @Test
    public void registerByUsernameMakesTheAccountWithoutCaptchaAndLogsIn() throws Exception {
        Dialog register = open("btn_register", RegisterDialog.class);
        click(register, "register_by_username");
        // User-name mode hides the captcha row.
        assertFalse(register.findViewById(Utils.getId(activity, "linear_captcha")).isShown());
        click(register, "check_show_password");
        // Showing the password switches the field to visible text.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                field(register, "edit_password").getInputType());
        // The captcha is empty because this mode does not use one.
        fill(register, "player01", "secret1", "");

        JSONObject user = loggedIn();
        assertEquals("player01", user.getString("username"));
        assertEquals("player01", user.getString("usernamedisplay"));
        assertFalse(register.isShowing());
    }

    /** The fields' checks and the agreement box stop the request; the server refuses a wrong captcha and a phone already registered. */
    @Test
    public void registrationRefusals() throws Exception {
        Dialog register = open("btn_register", RegisterDialog.class);
        field(register, "edit_account").setText("1380000");
        click(register, "fetch_captcha");
        // A 7-digit number fails the 11-digit rule, so no captcha is requested.
        assertEquals("手机号码为11位纯数字", field(register, "edit_account").getError().toString());
        fill(register, PHONE, "12345", "");
        // "12345" has 5 characters, under the 6-character minimum.
        assertEquals("6-20位任意字符(不含空格)，不和示例公司通行证相同", field(register, "edit_password").getError().toString());
        // The field checks stopped the request, so no progress dialog opened.
        assertNull(progressShows());
        click(register, "check_protocol");
        // Unticking the agreement disables registering; ticking it again restores the button.
        assertFalse(register.findViewById(Utils.getId(activity, "btn_register")).isEnabled());
        click(register, "check_protocol");

        fetchCaptcha(register, PHONE);
        // Sends whichever of 000000 and 000001 differs from the issued captcha, so the code is
        // wrong whatever the server issued.
        fill(register, PHONE, "secret1", "000000".equals(server.lastCaptcha(PHONE)) ? "000001" : "000000");
        idleUntil(() -> "验证码错误".equals(progressShows()), 5000);
        // The server's refusal leaves the register dialog open and nobody logged in.
        assertTrue(register.isShowing());
        assertTrue(logins.isEmpty());

        click(register, "register_by_username");
        fill(register, "13", "secret1", "");
        // "13" breaks the user-name rule of 6 to 12 letters and digits not starting with a digit.
        assertEquals("6-12位字母和数字，首位不能为数字", field(register, "edit_account").getError().toString());
        click(register, "register_by_cellphone");
        // Back in phone mode, the captcha already fetched completes registration.
        fill(register, PHONE, "secret1", server.lastCaptcha(PHONE));
        loggedIn();

        reopenLogin();
        register = open("btn_register", RegisterDialog.class);
        // The phone is registered now, so the server refuses it even with an arbitrary captcha.
        fill(register, PHONE, "secret2", "123456");
        idleUntil(() -> "该手机号已注册".equals(progressShows()), 5000);
        assertTrue(logins.isEmpty());
    }

    @Test
    public void forgottenPasswordIsResetWithTheCaptchaAndLogsInWithTheNewOne() throws Exception {
        registerPhone("secret1");
        Dialog forget = open("text_forgot", ForgetPasswordDialog.class);
        // Without this wait fetchCaptcha would find the button still counting down and fail its
        // enabled check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); // the register captcha's countdown carries over
        fetchCaptcha(forget, PHONE);
        fill(forget, PHONE, "newpass2", server.lastCaptcha(PHONE));

        assertEquals(PHONE, loggedIn().getString("username"));
        assertFalse(forget.isShowing());
        // The new password replaces the saved one for the stored user.
        assertEquals("newpass2", UserManager.get(activity).loadUsers().get(0).getPassword());
    }

    /** Empty fields, an unregistered phone; the 60 s captcha countdown resumes in a reopened dialog and then ends. */
    @Test
    public void forgottenPasswordRefusalsAndCaptchaCountdown() {
        Dialog forget = open("text_forgot", ForgetPasswordDialog.class);
        fill(forget, PHONE, "", "");
        // An empty password stops the form with a toast before any request.
        assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());
        fetchCaptcha(forget, PHONE);
        fill(forget, PHONE, "newpass2", server.lastCaptcha(PHONE));
        // The phone has no account, so the server refuses the reset.
        idleUntil(() -> "该手机号未注册".equals(progressShows()), 5000);
        assertTrue(logins.isEmpty());

        forget.cancel();
        ShadowDialog.getLatestDialog().dismiss();
        Dialog again = open("text_forgot", ForgetPasswordDialog.class);
        TextView fetch = (TextView) again.findViewById(Utils.getId(activity, "fetch_captcha"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(fetch.isEnabled());
        // Two seconds into the 60 s countdown, the reopened dialog's button is still off and shows
        // the seconds left, in the fifties.
        assertTrue(fetch.getText().toString(), fetch.getText().toString().matches("\\(5\\d\\)重新获取"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Sixty seconds later the countdown has ended, and the button is enabled again with its
        // plain label.
        assertTrue(fetch.isEnabled());
        assertEquals("重新获取", fetch.getText().toString());
    }
}
