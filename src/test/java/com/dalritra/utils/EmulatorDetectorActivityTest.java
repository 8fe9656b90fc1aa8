/*
 * Tests for EmulatorDetectorActivity, which matches keywords against running process names,
 * running service names and rc file names. setUp starts the activity so that
 * UnityPlayer.currentActivity is set, then puts an emulator process into the shadow
 * ActivityManager. The first test shows that all three checks answer true after SetUnityActivity
 * and false after Destroy. The second test pins down how a keyword must match a name.
 */
package com.dalritra.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.torrarel.zjtx.AppTestSupport;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectorActivityTest {
    private ActivityManager am;

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        Robolectric.buildActivity(ChinaMainActivity.class).setup();
        // This is the ActivityManager the detector queries, so anything set on its shadow is what
        // the detector sees.
        am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        RunningAppProcessInfo bluestacks = new RunningAppProcessInfo();
        bluestacks.processName = "com.BlueStacks.home";
        // The process name mixes upper and lower case and has three dot-separated parts, which the
        // keyword test relies on.
        shadowOf(am).setProcesses(Collections.singletonList(bluestacks));
    }

    @Test
    public void checksMatchTheSnapshotUntilDestroy() throws Exception {
        RunningServiceInfo nox = new RunningServiceInfo();
        nox.service = new ComponentName("com.bignox.app", "com.bignox.app.nox.NoxService");
        shadowOf(am).setServices(Collections.singletonList(nox));
        // `ls` lists the working directory; the emulator's init file stands there for the test
        String segment = "emutest" + System.nanoTime();
        File rc = new File(System.getProperty("user.dir"), "init." + segment + ".rc");
        assertTrue(rc.createNewFile());
        EmulatorDetectorActivity detector = new EmulatorDetectorActivity();
        try {
            // finally removes the file even if SetUnityActivity throws. The check still answers
            // true after the file is gone, so the file list is read inside SetUnityActivity.
            detector.SetUnityActivity(UnityPlayer.currentActivity, true);
        } finally {
            rc.delete();
        }

        assertEquals(Arrays.asList(true, true, true), Arrays.asList(detector.CheckRunningAppProcess("bluestacks"),
                detector.CheckRunningSerivce("nox"), detector.CheckRCFileName(segment)));
        // After Destroy all three checks answer false, even though the process and service are
        // still in place.
        detector.Destroy();
        assertEquals(Arrays.asList(false, false, false), Arrays.asList(detector.CheckRunningAppProcess("bluestacks"),
                detector.CheckRunningSerivce("nox"), detector.CheckRCFileName(segment)));
    }

    @Test
    public void keywordMatchesOneWholeLowerCaseSegment() {
        EmulatorDetectorActivity detector = new EmulatorDetectorActivity();
        detector.SetUnityActivity(UnityPlayer.currentActivity, false);

        // The process name is lower-cased and split at dots into three segments. Its whole second
        // segment and "home" match. A prefix of a segment, two segments joined with a dot, the
        // mixed-case keyword and the empty string do not match.
        assertEquals(Arrays.asList(true, true, false, false, false, false), Arrays.asList(
                detector.CheckRunningAppProcess("bluestacks"), detector.CheckRunningAppProcess("home"),
                detector.CheckRunningAppProcess("blue"), detector.CheckRunningAppProcess("com.bluestacks"),
                detector.CheckRunningAppProcess("BlueStacks"), detector.CheckRunningAppProcess("")));
    }
}
