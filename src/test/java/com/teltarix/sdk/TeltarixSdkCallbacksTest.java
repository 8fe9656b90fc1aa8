/*
 * Tests of the Teltarix SDK's lifecycle hooks as ChinaMainActivity drives them, against a local
 * GameServer started for each test. Destroying the activity logs the current account out on the
 * server; the test sees this as a later certification call rejected because the session is no
 * longer valid. Pausing stops a minor's play-time countdown and resuming restarts it. The static
 * lifecycle methods reach the listener registered through setActivityCallback. Time is simulated
 * by idling the main looper, and the default time zone is saved and restored around each test.
 */
package com.teltarix.sdk;

import static com.torrarel.zjtx.AppTestSupport.idleUntil;
import static com.torrarel.zjtx.AppTestSupport.serverPost;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.teltarix.sdk.dlg.AntiAddictionDialog;
import com.teltarix.sdk.http.Response;
import com.teltarix.sdk.listener.IActivityListener;
import com.teltarix.sdk.request.UserRequestImpl;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TeltarixSdkCallbacksTest {
    /**
     * The zone is captured when the test object is built, before any test changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private GameServer server;
    private ActivityController<ChinaMainActivity> controller;
    private ChinaMainActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        server = AppTestSupport.startServer();
        controller = Robolectric.buildActivity(ChinaMainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    private void logIn(String name, String password) {
        TeltarixSdk.login(activity);
        AppTestSupport.loginInDialog(name, password);
        // Login is done once the stored current user shows the given display name; the wait is
        // bounded to 5 seconds.
        idleUntil(() -> name.equals(UserManager.get(activity).loadCurrentUser().getUsernameDisplay()), 5000);
    }

    @Test
    public void destroyingTheGameLogsTheAccountOutOnTheServer() {
        AppTestSupport.registerAdult(server, "adult001", "secret12", "13700137000");
        logIn("adult001", "secret12");
        // The userKey saved at login is the session id that the server checks later.
        String key = UserManager.get(activity).loadUsers().get(0).getUserKey();
        assertNotNull(key);

        // runAndAwaitThreads waits for the background work started by destroy, so the logout
        // request reaches the server before the check below.
        AppTestSupport.runAndAwaitThreads(() -> controller.pause().stop().destroy());
        HashMap<String, String> certify = new HashMap<>();
        certify.put("user", "adult001");
        certify.put("sid", key);
        certify.put("real_name", "Zhang San");
        certify.put("identification", "11010519491231002X");
        List<Response<Void>> answer = new ArrayList<>();
        new UserRequestImpl(activity).reallyNameCertification(certify, answer::add);
        idleUntil(() -> !answer.isEmpty(), 5000);
        // The server answers that the login is no longer valid and asks the user to log in again,
        // so destroy ended the session.
        assertEquals("登录已失效，请重新登录", answer.get(0).getMsg());
    }

    @Test
    public void pausingTheGameStopsAMinorsPlayTimeAndResumingRunsItOn() {
        // The birth date lies ten times 366 days back, which keeps it at least ten full years ago
        // across leap days and makes the holder a minor.
        String id = "110105" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(
                new Date(System.currentTimeMillis() - 10 * 366 * 24 * 3600 * 1000L)) + "001";
        // These weights and the digit table below give the check character of an 18-character ID:
        // the weighted sum of the first 17 digits, mod 11, indexes "10X98765432", so a remainder
        // of 2 gives 'X'.
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * weights[i];
        serverPost(server, "user/registerByName", "user", "minor001", "password", "secret12");
        String key = serverPost(server, "user/login", "username", "minor001", "password", "secret12")
                .optJSONObject("user").optString("userKey");
        serverPost(server, "user/certify", "user", "minor001", "sid", key, "real_name", "Li Si",
                "identification", id + "10X98765432".charAt(sum % 11));
        serverPost(server, "user/captcha", "phone_number", "13600136000");
        // Attaching a phone needs the captcha the server just issued, which is read back from the
        // server.
        serverPost(server, "user/attachPhone", "user", "minor001", "phone_number", "13600136000",
                "password", "secret12", "captcha", server.lastCaptcha("13600136000"));
        // Noon lies outside the night hours closed to minors, so the login is let through.
        AppTestSupport.clockAt(12, 0);
        logIn("minor001", "secret12");
        idleUntil(() -> AppTestSupport.showing(AntiAddictionDialog.class) != null, 5000);
        AntiAddictionDialog tip = AppTestSupport.showing(AntiAddictionDialog.class);
        // Confirming the tip starts the countdown; the call waits for the threads it starts.
        AppTestSupport.runAndAwaitThreads(() -> tip.findViewById(Utils.getId(activity, "anti_confirm")).performClick());

        pass(30);
        controller.pause();
        // On pause the remaining time is saved under game_time. After 30 of the 90 minutes, about
        // 60 minutes are left, allowing up to one second of drift.
        long left = Long.parseLong(Utils.getString(activity, "game_time"));
        assertTrue(String.valueOf(left), Math.abs(left - 60 * 60 * 1000L) <= 1000);
        pass(120);
        // While paused for 120 minutes no dialog appears, so the countdown has stopped.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.resume();
        // After resuming, 61 minutes exceed the 60 that are left, and the finish dialog appears.
        pass(61);
        AlertDialog finish = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(Utils.getStringId(activity, "jy_nonage_time_finish")),
                shadowOf(finish).getMessage());
    }

    private static void pass(long minutes) {
        // idleFor moves Robolectric's clock forward and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    @Test
    public void eachLifecycleCallReachesTheOneRegisteredListenerAndThePermissionResultIsCheckedAgain() {
        List<String> calls = new ArrayList<>();
        TeltarixSdk.setActivityCallback(new IActivityListener() {
            public void onDestroy() { calls.add("destroy"); }
            public void onResume() { calls.add("resume"); }
            public void onPause() { calls.add("pause"); }
            public void onRestart() { calls.add("restart"); }
            public void onStart() { calls.add("start"); }
            public void onNewIntent(Intent intent) { calls.add("intent " + intent.getAction()); }
            public void onStop() { calls.add("stop"); }
            public void onBackPressed() { calls.add("back"); }
            public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode); }
        });
        // Passing null does not remove the listener registered above, since every call below still
        // reaches it.
        TeltarixSdk.setActivityCallback(null);
        TeltarixSdk.onStart();
        TeltarixSdk.onResume();
        TeltarixSdk.onNewIntent(new Intent("wx"));
        TeltarixSdk.onBackPressed();
        TeltarixSdk.onPause();
        TeltarixSdk.onStop();
        TeltarixSdk.onRestart();
        // A result carrying PER_RESULT_CODE makes the SDK check the permission again and, still
        // lacking it, show a dialog asking whether to open the settings to allow the floating
        // window.
        TeltarixSdk.onActivityResult(Utils.PER_RESULT_CODE, 0, null);
        TeltarixSdk.destory();
        assertEquals(List.of("start", "resume", "intent wx", "back", "pause", "stop", "restart",
                "result " + Utils.PER_RESULT_CODE, "destroy"), calls);
        assertEquals("显示悬浮窗需要开启悬浮窗权限，是否前往设置？",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
