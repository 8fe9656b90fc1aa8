package com.torrarel.zjtx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.dlg.LoginDialog;
import com.teltarix.sdk.service.FloatViewService;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.server.GameServer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Shared by the tests: puts back the static state that outlives a test, and waits on the main looper. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static void setStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Clears the statics that the app keeps between activities (NOTES.md lists them). */
    public static void resetStatics() {
        UnityPlayer.messages.clear();
        UnityPlayer.currentActivity = null;
        setStatic("com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity", "instance", null);
        setStatic("com.dalritra.hwal2.gl.cn.u8sdkhelper.U8UnityHelper", "hwal2MainActivity", null);
        setStatic("com.dalritra.hwal2.AndroidHelper.Hwal2Activity", "mOptionInfo", null);
        setStatic("com.dalritra.hwal2.AndroidHelper.MyFcmListenerService", "curPushToken", "NONE");
        setStatic("com.sylano.unityandroidbluetoothlib.SCUnityBluetooth", "_instance", null);
        setStatic("com.u8.sdk.U8SDK", "instance", null);
        for (String f : new String[]{"mHandler", "mUserLogin", "mUserPay", "mActivity", "mActivityCallback",
                "mUserModule", "mFloatViewService"}) {
            setStatic("com.teltarix.sdk.TeltarixSdk", f, null);
        }
        setStatic("com.teltarix.sdk.TeltarixSdk", "mInited", false);
        setStatic("com.teltarix.sdk.user.UserManager", "sUserManager", null);
        setStatic("com.teltarix.sdk.model.SdkInfo", "sSdkInfo", null);
    }

    /** Sets one of the application's manifest meta-data values for this test. */
    public static void putMetaData(String key, String value) {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    /** Starts the server's stand-in on a free loopback port and points the SDK at it; stop it after the test. */
    public static GameServer startServer() {
        GameServer server = new GameServer();
        try {
            server.start(0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        putMetaData("moyou_server_url", server.getUrl());
        return server;
    }

    /** Test only: marks the stand-in's order with this merchant order number paid; false while it has none. */
    public static boolean setPaid(GameServer server, String order) {
        try {
            Field orders = GameServer.class.getDeclaredField("mOrders");
            orders.setAccessible(true);
            synchronized (server) {
                for (Object o : ((java.util.Map<?, ?>) orders.get(server)).values()) {
                    Field number = o.getClass().getDeclaredField("order");
                    Field paid = o.getClass().getDeclaredField("paid");
                    number.setAccessible(true);
                    paid.setAccessible(true);
                    if (order.equals(number.get(o))) {
                        paid.set(o, true);
                        return true;
                    }
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Robolectric creates no service for bindService: lets binding FloatViewService hand over a
     * service built here.
     */
    public static FloatViewService bindFloatService() {
        FloatViewService service = Robolectric.buildService(FloatViewService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FloatViewService.class), service.onBind(null));
        return service;
    }

    /** Runs call, waits for the threads it started (the SDK's server requests), then runs the main looper. */
    public static void runAndAwaitThreads(Runnable call) {
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        call.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            try {
                if (!before.contains(t)) t.join(10000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user-center float the window manager shows, or null. */
    public static View shownFloat() {
        Context ctx = RuntimeEnvironment.getApplication();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(Utils.getId(ctx, "jy_floatview_menu")) != null) return v;
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting on the main looper");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches ChinaMainActivity (its onCreate starts U8 and so the SDK) and runs TeltarixSdk.init on it. */
    public static ChinaMainActivity launchWithSdk() {
        ChinaMainActivity activity = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
        TeltarixSdk.init(activity, "a3f1c9e07b2d4e8f");
        return activity;
    }

    /** The most recently shown dialog of this type that is still showing, or null. */
    public static <T extends Dialog> T showing(Class<T> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (type.isInstance(shown.get(i)) && shown.get(i).isShowing()) return type.cast(shown.get(i));
        }
        return null;
    }

    /** POSTs the form (name, value, ...) to the server stand-in; fails unless it answers SUCCESS or 00. */
    public static JSONObject serverPost(GameServer server, String path, String... form) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
            JSONObject answer = new JSONObject(new String(conn.getInputStream().readAllBytes(), "UTF-8"));
            if (!answer.getString("state").matches("SUCCESS|00")) fail(path + " : " + answer);
            return answer;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An adult account with a real name and a bound phone on the server stand-in: its login opens no further dialog. */
    public static void registerAdult(GameServer server, String name, String password, String phone) {
        serverPost(server, "user/registerByName", "user", name, "password", password);
        String key = serverPost(server, "user/login", "username", name, "password", password)
                .optJSONObject("user").optString("userKey");
        serverPost(server, "user/certify", "user", name, "sid", key, "real_name", "Zhang San",
                "identification", "11010519491231002X");
        serverPost(server, "user/captcha", "phone_number", phone);
        serverPost(server, "user/attachPhone", "user", name, "phone_number", phone, "password", password,
                "captcha", server.lastCaptcha(phone));
    }

    /** Types the account into the SDK's login dialog that is showing and taps its login button. */
    public static void loginInDialog(String name, String password) {
        LoginDialog dialog = showing(LoginDialog.class);
        Context ctx = dialog.getContext();
        ((EditText) dialog.findViewById(Utils.getId(ctx, "edit_account"))).setText(name);
        ((EditText) dialog.findViewById(Utils.getId(ctx, "edit_password"))).setText(password);
        dialog.findViewById(Utils.getId(ctx, "btn_login")).performClick();
    }

    /** Waits until Unity has received a line starting with prefix ("gameObject|method|"); returns the newest one's message. */
    public static String awaitUnityText(String prefix) {
        String[] found = new String[1];
        idleUntil(() -> {
            synchronized (UnityPlayer.messages) {
                for (String m : UnityPlayer.messages) if (m.startsWith(prefix)) found[0] = m.substring(prefix.length());
            }
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    /**
     * Sets the default time zone so that the local time of day, which the device and the server's
     * stand-in both read, is now hour:minute. Put back the saved TimeZone.getDefault() after the test.
     */
    public static void clockAt(int hour, int minute) {
        long day = 24 * 60;
        long offset = Math.floorMod(hour * 60 + minute - Math.round(System.currentTimeMillis() / 60000.0), day);
        offset = offset >= day / 2 ? offset - day : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** Waits until Unity has received this "gameObject|method|message" line. */
    public static void awaitUnity(String line) {
        idleUntil(() -> UnityPlayer.messages.contains(line), 5000);
    }
}
