/*
 * Tests login through the login dialog against a local GameServer: a successful login with
 * remember on, field validation and a password the server refuses, the saved-accounts popup, and
 * auto-login within the expiry. setUp registers a login listener that appends a success-and-user
 * string to logins. The tests use that list both to wait for a login and to check its result, and
 * they read the teltarix_user preferences to check what was stored. AfterLoginTest also uses the
 * static helpers await, register, view and typeAndLogin.
 */
package com.teltarix.sdk.framework;

import static com.torrarel.zjtx.AppTestSupport.idleUntil;
import static com.torrarel.zjtx.AppTestSupport.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.dlg.LoginDialog;
import com.teltarix.sdk.dlg.ProgressMsgDialog;
import com.teltarix.sdk.http.Response;
import com.teltarix.sdk.http.ResponseCallback;
import com.teltarix.sdk.model.SdkInfo;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

/** Login with account and password, the saved accounts popup, auto-login. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private GameServer server;
    private Activity activity;
    private SharedPreferences store;
    /**
     * Each call to the login listener adds one entry, the success flag and then the user,
     * separated by a space.
     */
    private final List<String> logins = new ArrayList<>();

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        server = AppTestSupport.startServer();
        activity = AppTestSupport.launchWithSdk();
        store = activity.getSharedPreferences("teltarix_user", Context.MODE_PRIVATE);
        TeltarixSdk.setLoginAccountListener((success, user) -> logins.add(success + " " + user));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs one request of the SDK's request layer and waits for its answer. */
    public static <T> Response<T> await(Consumer<ResponseCallback<T>> request) {
        // The callback only appends the answer. The main looper is idled for up to 5000 ms until
        // an answer arrives, and the first one is returned.
        List<Response<T>> answer = new ArrayList<>();
        request.accept(answer::add);
        idleUntil(() -> !answer.isEmpty(), 5000);
        return answer.get(0);
    }

    /** Makes an account on the server through the SDK's request layer. */
    public static User register(Activity activity, String name, String password) {
        HashMap<String, String> p = new HashMap<>();
        p.put("user", name);
        p.put("password", password);
        Response<User> answer = await(cb -> new UserRequestImpl(activity).registerByUserName(p, cb));
        // Name registration answers SUCCESS, unlike the 00 code that AfterLoginTest expects from
        // the phone and certification requests.
        assertEquals("SUCCESS", answer.getCode());
        return answer.getObj();
    }

    /**
     * Finds a view by resource name in the dialog's own context and casts it to whatever type the
     * caller assigns, so a wrong type fails at the call site with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Dialog dialog, String name) {
        return (T) dialog.findViewById(Utils.getId(dialog.getContext(), name));
    }

    /** Types into the showing login dialog and taps login. */
    static LoginDialog typeAndLogin(String account, String password, boolean remember) {
        // Uses whichever LoginDialog is showing and sets all three fields every time, so a retry
        // overwrites the earlier input.
        LoginDialog dialog = showing(LoginDialog.class);
        ((EditText) view(dialog, "edit_account")).setText(account);
        ((EditText) view(dialog, "edit_password")).setText(password);
        ((CheckBox) view(dialog, "check_remember")).setChecked(remember);
        // Returns right after the tap, and the caller waits for the outcome.
        view(dialog, "btn_login").performClick();
        return dialog;
    }

    private static String text(Dialog dialog, String name) {
        return ((TextView) view(dialog, name)).getText().toString();
    }

    @Test
    public void loginWithAccountAndPasswordRemembersIt() throws Exception {
        register(activity, "player01", "secret123");
        TeltarixSdk.login(activity);
        LoginDialog dialog = typeAndLogin("player01", "secret123", true);
        // The listener firing marks the end of the login.
        idleUntil(() -> !logins.isEmpty(), 5000);

        // After login a progress dialog is showing, with the account name in its title and the
        // login-success text.
        ProgressMsgDialog progress = showing(ProgressMsgDialog.class);
        assertTrue(text(progress, "text_title").contains("player01"));
        assertEquals(activity.getString(Utils.getStringId(activity, "jy_login_success")), text(progress, "text_content"));
        assertFalse(dialog.isShowing());
        assertTrue(logins.get(0).startsWith("true "));
        // substring(5) drops the five-character "true " prefix, leaving the user as JSON.
        assertEquals("player01", new JSONObject(logins.get(0).substring(5)).getString("username"));
        JSONObject saved = new JSONArray(store.getString("user_list", null)).getJSONObject(0);
        assertEquals("player01", saved.getString("usernamedisplay"));
        // The saved password is not the plain text, but it decodes back to it.
        assertNotEquals("secret123", saved.getString("password"));
        assertEquals("secret123", AES.decode(saved.getString("password")));
        assertTrue(store.getBoolean("remember_password", false));
    }

    @Test
    public void fieldErrorsStayLocalAndTheServerRefusesAWrongPassword() {
        register(activity, "player02", "secret123");
        TeltarixSdk.login(activity);
        // Each of the first three tries fails a local check and sets a field error: an empty
        // account, an account with a symbol, and a five-character password.
        LoginDialog dialog = typeAndLogin("", "secret123", true);
        EditText account = view(dialog, "edit_account");
        EditText password = view(dialog, "edit_password");
        assertEquals("请输入用户名", String.valueOf(account.getError()));
        typeAndLogin("pl@yer", "secret123", true);
        assertEquals("6-12位字母和数字，首位不能为数字", String.valueOf(account.getError()));
        typeAndLogin("player02", "short", true);
        assertEquals("6-20位任意字符(不含空格)，不和示例公司通行证相同", String.valueOf(password.getError()));
        // Idling and then finding no progress dialog shows that none of those tries reached the
        // server.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(showing(ProgressMsgDialog.class));

        // A well-formed but wrong password goes to the server, and its refusal appears in the
        // progress dialog.
        typeAndLogin("player02", "wrong123", true);
        idleUntil(() -> showing(ProgressMsgDialog.class) != null
                && text(showing(ProgressMsgDialog.class), "text_content").equals("密码错误"), 5000);
        // The login dialog stays open, the listener is not called and nothing is saved.
        assertTrue(dialog.isShowing());
        assertTrue(logins.isEmpty());
        assertNull(store.getString("user_list", null));
    }

    @Test
    public void savedAccountsPopupFillsAndDeletes() throws Exception {
        register(activity, "player03", "secret123");
        register(activity, "player04", "secret456");
        TeltarixSdk.login(activity);
        // Two remembered logins, the second after switching accounts, put two entries in the saved
        // list.
        typeAndLogin("player03", "secret123", true);
        idleUntil(() -> logins.size() == 1, 5000);
        TeltarixSdk.exchange(activity);
        LoginDialog dialog = typeAndLogin("player04", "secret456", true);
        idleUntil(() -> !dialog.isShowing(), 5000);

        TeltarixSdk.exchange(activity);
        LoginDialog again = showing(LoginDialog.class);
        View more = view(again, "button_account_more");
        // The more button is visible while two accounts are saved.
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        ListView list = (ListView) popup().getContentView();
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is player03, the first account saved; tapping its name fills both fields with that
        // account and its saved password.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("player03", text(row, "text_account"));
        row.findViewById(Utils.getId(activity, "text_account")).performClick();
        assertEquals("player03", ((EditText) view(again, "edit_account")).getText().toString());
        assertEquals("secret123", ((EditText) view(again, "edit_password")).getText().toString());

        more.performClick();
        list = (ListView) popup().getContentView();
        // Deleting row 0 removes player03 from the stored list, leaves only player04 and hides the
        // more button.
        list.getAdapter().getView(0, null, list).findViewById(Utils.getId(activity, "button_delete")).performClick();
        assertEquals(1, new JSONArray(store.getString("user_list", null)).length());
        assertEquals("player04", new JSONArray(store.getString("user_list", null)).getJSONObject(0).getString("usernamedisplay"));
        assertEquals(View.GONE, more.getVisibility());
        // The popup still opens from performClick on the hidden button, now listing the one
        // remaining account.
        more.performClick();
        list = (ListView) popup().getContentView();
        assertEquals(1, list.getAdapter().getCount());
    }

    private static PopupWindow popup() {
        // Latest popup window shown by the application, as Robolectric records it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String text(View row, String name) {
        // Finds the view in the row's own context.
        return ((TextView) row.findViewById(Utils.getId(row.getContext(), name))).getText().toString();
    }

    @Test
    public void autoLoginWithinTheExpiryOnly() {
        register(activity, "player05", "secret123");
        TeltarixSdk.login(activity);
        typeAndLogin("player05", "secret123", true);
        idleUntil(() -> logins.size() == 1, 5000);
        long expiry = SdkInfo.get(activity).getLoginExpireTime();
        // Backdates login_time so it is 60000 ms short of expiry: now - expiry + 60000.
        long loginTime = System.currentTimeMillis() - expiry + 60000;
        store.edit().putLong("login_time", loginTime).commit();

        // Dialogs shown before this count are skipped, so only those shown during the auto-login
        // are checked.
        int dialogs = ShadowDialog.getShownDialogs().size();
        TeltarixSdk.login(activity);
        idleUntil(() -> logins.size() == 2, 5000);
        assertTrue(logins.get(1).startsWith("true "));
        for (Dialog d : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
            assertFalse(d instanceof LoginDialog);
        }
        // Auto-login leaves the stored login_time as it was.
        assertEquals(loginTime, store.getLong("login_time", 0));

        // One minute past expiry there is no auto-login: the dialog shows and the listener count
        // stays at 2.
        store.edit().putLong("login_time", System.currentTimeMillis() - expiry - 60000).commit();
        TeltarixSdk.login(activity);
        idleUntil(() -> showing(LoginDialog.class) != null, 5000);
        assertEquals(2, logins.size());
    }
}
