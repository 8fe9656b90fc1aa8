/*
 * Follows an account through the steps after login, against a local GameServer: real-name
 * identification, then phone binding, then a later login that checks age and shows the
 * anti-addiction dialog for minors. The tests drive SDK dialogs found with showing() and the view
 * helpers from LoginTest, and wait up to 5000 ms for each server round trip. Results are read from
 * toasts, dialog state, the saved user list in the teltarix_user preferences and the stored age.
 * idNumber builds ID numbers for a chosen age relative to today, and certifiedAccount prepares
 * accounts through the request layer without any dialog.
 */
package com.teltarix.sdk.framework;

import static com.teltarix.sdk.framework.LoginTest.await;
import static com.teltarix.sdk.framework.LoginTest.typeAndLogin;
import static com.teltarix.sdk.framework.LoginTest.view;
import static com.torrarel.zjtx.AppTestSupport.idleUntil;
import static com.torrarel.zjtx.AppTestSupport.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.dlg.AntiAddictionDialog;
import com.teltarix.sdk.dlg.AttachCellphoneDialog;
import com.teltarix.sdk.dlg.IdentificationDialog;
import com.teltarix.sdk.dlg.LoginDialog;
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.request.UserRequestImpl;
import com.teltarix.sdk.utils.AES;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.server.GameServer;
import com.torrarel.zjtx.AppTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/** What follows a login: phone binding for visitors, real-name check, binding, minors. */
@RunWith(RobolectricTestRunner.class)
public class AfterLoginTest {
    /**
     * Default time zone captured when the test object is built; tearDown puts it back so a change
     * made during a test does not carry over.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private GameServer server;
    private Activity activity;

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        // NoMultiClick's static sLastClickTime is zeroed here and again before every identify
        // submission, so each test and each submit starts from the same click time.
        AppTestSupport.setStatic("com.teltarix.sdk.utils.NoMultiClick", "sLastClickTime", 0L);
        AppTestSupport.clockAt(12, 0);
        server = AppTestSupport.startServer();
        activity = AppTestSupport.launchWithSdk();
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** A valid ID card number of someone born that many years (plus days) before today. */
    static String idNumber(int years, int days) {
        // The birth date is today minus years plus days: idNumber(18, 1) gives a birthday one day
        // after the date 18 years ago, so that person turns 18 tomorrow and is 17 today.
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -years);
        birth.add(Calendar.DAY_OF_MONTH, days);
        // Six fixed digits, the eight-digit birth date and three fixed digits make up the first 17
        // characters.
        String id = "110101" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(birth.getTime()) + "123";
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        // Check character: each of the 17 digits is multiplied by its weight and the products are
        // summed, then sum % 11 indexes the table string; a sum of 189 gives 189 % 11 = 2, which
        // picks 'X'.
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        return id + "10X98765432".charAt(sum % 11);
    }

    private String string(String name) {
        return activity.getString(Utils.getStringId(activity, name));
    }

    /**
     * Fills the name and ID number and submits without waiting, so callers idle until the expected
     * toast or dialog appears.
     */
    private void identify(IdentificationDialog dialog, String name, String id) {
        AppTestSupport.setStatic("com.teltarix.sdk.utils.NoMultiClick", "sLastClickTime", 0L);
        ((EditText) view(dialog, "name_input")).setText(name);
        ((EditText) view(dialog, "id_card_input")).setText(id);
        view(dialog, "btn_register").performClick();
    }

    @Test
    public void newAccountIsIdentifiedThenBoundThenAMinorGetsAntiAddiction() throws Exception {
        // A new name account has no real name yet, so its login leads to the identification
        // dialog.
        LoginTest.register(activity, "minor001", "secret123");
        TeltarixSdk.login(activity);
        typeAndLogin("minor001", "secret123", true);
        idleUntil(() -> showing(IdentificationDialog.class) != null, 5000);

        // Age 15 today, a minor, which matters only at the later login.
        identify(showing(IdentificationDialog.class), "张小明", idNumber(15, 0));
        idleUntil(() -> showing(AttachCellphoneDialog.class) != null, 5000);
        // A successful identification closes its dialog and opens phone binding straight away.
        assertNull(showing(IdentificationDialog.class));
        assertEquals(string("jy_real_user_info_success"), ShadowToast.getTextOfLatestToast());

        AttachCellphoneDialog bind = showing(AttachCellphoneDialog.class);
        ((EditText) view(bind, "edit_account")).setText("13800000001");
        view(bind, "fetch_captcha").performClick();
        idleUntil(() -> server.lastCaptcha("13800000001") != null, 5000);
        ((EditText) view(bind, "edit_captcha")).setText(server.lastCaptcha("13800000001"));
        ((EditText) view(bind, "edit_password")).setText("newpass1");
        view(bind, "btn_register").performClick();
        // A successful binding closes the bind dialog and shows the login dialog again.
        idleUntil(() -> showing(LoginDialog.class) != null, 5000);
        assertFalse(bind.isShowing());
        assertEquals(string("jy_attach_cellphone_success"), ShadowToast.getTextOfLatestToast());
        // The first saved account records the binding: isMobile is 1, the number is stored masked,
        // and the new password is stored encrypted and read back with AES.decode.
        JSONObject saved = new JSONArray(activity.getSharedPreferences("teltarix_user", Context.MODE_PRIVATE)
                .getString("user_list", null)).getJSONObject(0);
        assertEquals(1, saved.getInt("isMobile"));
        assertEquals("138****0001", saved.getString("phoneNumber"));
        assertEquals("newpass1", AES.decode(saved.getString("password")));

        // the login dialog comes back filled with the saved account; logging in now checks the age
        view(showing(LoginDialog.class), "btn_login").performClick();
        idleUntil(() -> showing(AntiAddictionDialog.class) != null, 5000);
        // The age taken from the ID number is stored and read back under the key age.
        assertEquals(15, Utils.getInt(activity, "age"));
    }

    @Test
    public void realNameRefusals() {
        LoginTest.register(activity, "player11", "secret123");
        TeltarixSdk.login(activity);
        typeAndLogin("player11", "secret123", true);
        idleUntil(() -> showing(IdentificationDialog.class) != null, 5000);
        IdentificationDialog dialog = showing(IdentificationDialog.class);

        // Each refusal leaves the dialog open: first an empty ID number, then one with a wrong
        // check character, then a one-character name.
        identify(dialog, "张小明", "");
        idleUntil(() -> string("jy_real_user_info_less").equals(ShadowToast.getTextOfLatestToast()), 5000);
        // Replaces the valid check character with '1' if it is '0' and with '0' otherwise, so the
        // result always differs from the valid one.
        String wrongCheckDigit = idNumber(30, 0).substring(0, 17) + (idNumber(30, 0).endsWith("0") ? "1" : "0");
        identify(dialog, "张小明", wrongCheckDigit);
        idleUntil(() -> "身份证号码无效".equals(ShadowToast.getTextOfLatestToast()), 5000);
        identify(dialog, "张", idNumber(30, 0));
        idleUntil(() -> "请输入真实姓名".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(dialog.isShowing());
        // None of the refused tries went on to phone binding.
        assertNull(showing(AttachCellphoneDialog.class));
    }

    @Test
    public void visitorIsOfferedBindingAndTheServerChecksTheCaptcha() {
        TeltarixSdk.login(activity);
        // A visitor login goes straight to phone binding.
        view(showing(LoginDialog.class), "jy_login_visitor").performClick();
        idleUntil(() -> showing(AttachCellphoneDialog.class) != null, 5000);
        AttachCellphoneDialog bind = showing(AttachCellphoneDialog.class);
        // Backing out of binding opens an alert with the visitor message; its positive button
        // leaves the bind dialog open.
        view(bind, "btn_title_back").performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("jy_visitor_msg"), String.valueOf(shadowOf(offer).getMessage()));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(bind.isShowing());

        EditText phone = view(bind, "edit_account");
        // Seven digits fail the local 11-digit check and set a field error on the phone input.
        phone.setText("1380000");
        ((EditText) view(bind, "edit_captcha")).setText("000000");
        ((EditText) view(bind, "edit_password")).setText("newpass1");
        view(bind, "btn_register").performClick();
        assertEquals("手机号码为11位纯数字", String.valueOf(phone.getError()));
        phone.setText("13800000002");
        view(bind, "fetch_captcha").performClick();
        idleUntil(() -> server.lastCaptcha("13800000002") != null, 5000);
        ((EditText) view(bind, "edit_captcha")).setText(server.lastCaptcha("13800000002").equals("000000") ? "111111" : "000000");
        view(bind, "btn_register").performClick();
        // The refusal toast is the bind-failure string followed by the server's wrong-captcha
        // message, and binding stays open.
        idleUntil(() -> (string("jy_attach_cellphone_fail") + "验证码错误").equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(bind.isShowing());
    }

    /** An account that has a phone (registered by phone) and a real name of someone years old. */
    private void certifiedAccount(String phone, String id) {
        // Goes only through UserRequestImpl: it fetches a captcha, registers by phone with it,
        // logs in to get the username and userKey, then certifies the real name with the given ID.
        // Both the registration and the certification must answer code 00.
        UserRequestImpl request = new UserRequestImpl(activity);
        LoginTest.<Void>await(cb -> request.fetchCaptcha(phone, cb));
        HashMap<String, String> p = new HashMap<>();
        p.put("phone_number", phone);
        p.put("password", "secret123");
        p.put("captcha", server.lastCaptcha(phone));
        assertEquals("00", LoginTest.<User>await(cb -> request.registerByTelephone(p, cb)).getCode());
        User user = LoginTest.<User>await(cb -> request.login(phone, "secret123", cb)).getObj();
        HashMap<String, String> c = new HashMap<>();
        c.put("user", user.getUsername());
        c.put("sid", user.getUserKey());
        c.put("identification", id);
        c.put("real_name", "张小明");
        assertEquals("00", LoginTest.<Void>await(cb -> request.reallyNameCertification(c, cb)).getCode());
    }

    @Test
    public void antiAddictionOnlyBelowEighteen() {
        // One account is exactly 18 today and the other is one day short of 18, so 17.
        certifiedAccount("13800000003", idNumber(18, 0));
        certifiedAccount("13800000004", idNumber(18, 1));
        TeltarixSdk.login(activity);
        typeAndLogin("13800000003", "secret123", true);
        idleUntil(() -> showing(LoginDialog.class) == null, 5000);
        // Once the login dialog is gone, a full idle lets queued work run before the test checks
        // that no anti-addiction dialog appeared.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(showing(AntiAddictionDialog.class));
        assertEquals(18, Utils.getInt(activity, "age"));

        // Switches account through exchange to log in with the account one day younger.
        TeltarixSdk.exchange(activity);
        typeAndLogin("13800000004", "secret123", true);
        idleUntil(() -> showing(AntiAddictionDialog.class) != null, 5000);
        assertEquals(17, Utils.getInt(activity, "age"));
    }
}
