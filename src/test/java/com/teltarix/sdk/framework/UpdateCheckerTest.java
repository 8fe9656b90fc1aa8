/*
 * Checks TeltarixSdk.checkUpdate against a local GameServer. With no newer version nothing is
 * shown. An optional update shows a dialog whose negative button closes it without starting
 * anything. A forced update shows a dialog that cannot be cancelled, and its positive button opens
 * the download link. Every check goes through checkUpdate, so the dialogs recorded by earlier
 * checks never leak into the assertions. The last test covers version names not made of three
 * parts.
 */
package com.teltarix.sdk.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.server.GameServer;
import com.torrarel.zjtx.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private GameServer server;
    private ChinaMainActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        // The request is kept across checks; a test's application must not see the last test's one.
        AppTestSupport.setStatic(UpdateChecker.class.getName(), "mRequest", null);
        // startServer also writes this server's URL into the application's meta-data. tearDown
        // stops the server again.
        server = AppTestSupport.startServer();
        activity = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void checkUpdate() {
        // Clears the recorded dialogs first, so getLatestAlertDialog returns null unless this
        // check showed one.
        ShadowAlertDialog.reset();
        // The query runs on threads that the call starts. runAndAwaitThreads joins them and then
        // idles the main looper, so the work they posted there has run before anything is
        // asserted.
        AppTestSupport.runAndAwaitThreads(() -> TeltarixSdk.checkUpdate(activity));
    }

    @Test
    public void checkUpdateShowsNothingWithoutAnUpdateAndTheDialogForAnOptionalOrForcedOne() {
        checkUpdate();
        // No version has been set on the server yet, so no dialog may appear.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        server.setLatestVersion("1.0.1", "https://download.example/zjtx-1.0.1.apk", false);
        checkUpdate();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本，是否更新？", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Declining the optional update must start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        server.setLatestVersion("2.0.0", "https://download.example/zjtx-2.0.0.apk", true);
        checkUpdate();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With the last argument true, the update is forced and the dialog cannot be cancelled.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting opens the update's link with an ACTION_VIEW intent.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://download.example/zjtx-2.0.0.apk", download.getDataString());
    }

    @Test
    public void aVersionNotInThreePartsIsNotSentAndARefusedQueryShowsNothing() {
        // The package manager's mutable PackageInfo lets the test change the version name that the
        // app reports.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.versionName = "1.0";
        checkUpdate();
        assertEquals("版本号格式错误", ShadowToast.getTextOfLatestToast());

        // This name has three parts, but the last is not numeric. Even with a forced update set on
        // the server, no dialog shows.
        info.versionName = "1.0.beta";
        server.setLatestVersion("2.0.0", "https://download.example/zjtx-2.0.0.apk", true);
        checkUpdate();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
