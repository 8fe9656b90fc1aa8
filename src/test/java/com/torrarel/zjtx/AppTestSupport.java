package com.torrarel.zjtx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.teltarix.sdk.TeltarixSdk;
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

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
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

    /** Waits until Unity has received this "gameObject|method|message" line. */
    public static void awaitUnity(String line) {
        idleUntil(() -> UnityPlayer.messages.contains(line), 5000);
    }
}
