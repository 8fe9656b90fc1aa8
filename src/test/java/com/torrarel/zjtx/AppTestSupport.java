package com.torrarel.zjtx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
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

    /** Waits until Unity has received this "gameObject|method|message" line. */
    public static void awaitUnity(String line) {
        idleUntil(() -> UnityPlayer.messages.contains(line), 5000);
    }
}
