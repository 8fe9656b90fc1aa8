/*
 * Robolectric tests that drive ChinaMainActivity's lifecycle and check that the U8 start-up
 * initialises the Teltarix SDK from the manifest data and then forwards the activity's lifecycle
 * calls to it. A dynamic proxy takes the place of the SDK's activity callback and records each
 * method name in sdkCalls in the order the calls arrive. The first test compares that record with
 * the expected lifecycle sequence. The second test shows that when huawei1 is set to the package
 * name, nothing is initialised until InitailizeU8SDK is called.
 */
package com.dalritra.hwal2.gl.cn.u8sdkhelper;

import static com.torrarel.zjtx.AppTestSupport.awaitUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.listener.IActivityListener;
import com.teltarix.sdk.model.SdkInfo;
import com.torrarel.zjtx.AppTestSupport;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class U8StartTest {
    /**
     * A LinkedHashSet keeps the order of first arrival and drops repeats, so the second onStart
     * and onResume in the first test do not appear in the record.
     */
    private final Set<String> sdkCalls = new LinkedHashSet<>();

    @Before
    public void setUp() {
        // Statics are reset because the SDK and the Unity player keep their state across tests in
        // one JVM.
        AppTestSupport.resetStatics();
    }

    /** Stands where the SDK's own activity callback stands, noting each call that reaches it. */
    private void recordSdkActivityCalls() {
        // The handler returns the Boolean from Set.add, but every listener method returns void, so
        // the proxy discards that value.
        TeltarixSdk.setActivityCallback((IActivityListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IActivityListener.class}, (proxy, method, args) -> sdkCalls.add(method.getName())));
    }

    @Test
    public void startInitsTheSdkAndHandsItTheActivityCalls() {
        // Only create() runs here, so the SdkInfo values can be checked before any start call, and
        // the recorder installed afterwards sees calls beginning with onStart.
        ActivityController<ChinaMainActivity> controller = Robolectric.buildActivity(ChinaMainActivity.class).create();
        SdkInfo info = SdkInfo.get(controller.get());
        assertEquals("a3f1c9e07b2d4e8f", info.getAppId());
        assertEquals("zjtx", info.getChannel());
        recordSdkActivityCalls();

        controller.start().postCreate(null).resume().visible();
        // The start-up is confirmed through the message Unity receives before the lifecycle is
        // driven any further.
        awaitUnity("(u8sdk_callback)|OnInitSuc|");
        controller.pause().stop().restart().start().resume().newIntent(new Intent("again"));
        Intent request = new Intent("pick");
        // The activity result is delivered with request code 7, which makes onActivityResult reach
        // the SDK between onNewIntent and onDestroy.
        controller.get().startActivityForResult(request, 7);
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, new Intent());
        controller.pause().stop().destroy();
        assertEquals("[onStart, onResume, onPause, onStop, onRestart, onNewIntent, onActivityResult, onDestroy]",
                sdkCalls.toString());
    }

    @Test
    public void huaweiPackageStartsNothingUntilUnityAsks() {
        ActivityController<ChinaMainActivity> controller = Robolectric.buildActivity(ChinaMainActivity.class);
        ChinaMainActivity activity = controller.get();
        // huawei1 is set before setup() so that onCreate already sees it.
        activity.huawei1 = activity.getPackageName();
        controller.setup();
        // Idling the main looper lets any posted start-up work run, so a null appId proves that
        // nothing was initialised rather than merely delayed.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(SdkInfo.get(activity).getAppId());
        assertFalse(UnityPlayer.messages.contains("(u8sdk_callback)|OnInitSuc|"));

        activity.InitailizeU8SDK();
        assertEquals("a3f1c9e07b2d4e8f", SdkInfo.get(activity).getAppId());
        recordSdkActivityCalls();
        awaitUnity("(u8sdk_callback)|OnInitSuc|");
        // The only call that reaches the recorder is a single onStart sent after the late init,
        // because the activity had already started before the recorder existed.
        assertEquals("[onStart]", sdkCalls.toString());
    }
}
