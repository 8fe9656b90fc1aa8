/*
 * Tests the user-center float that FloatViewService shows through the window manager. start builds
 * ChinaMainActivity and registers a created FloatViewService for binding. showFloat then grants
 * the overlay permission, calls checkFloatPermission and returns the view that shownFloat finds by
 * its menu. The tests cover the permission request and its result, hiding and showing the float,
 * and ending it with destory and exit. They also cover the float's menu, policy and feedback
 * entries, and a run with isShowLoginPage false. tap clicks a view and idles the main looper, and
 * find looks up an id name in a dialog or view.
 */
package com.teltarix.sdk.service;

import static com.torrarel.zjtx.AppTestSupport.shownFloat;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.utils.Utils;
import com.torrarel.zjtx.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FloatViewServiceTest {
    private ChinaMainActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
    }

    private void start() {
        activity = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
        AppTestSupport.bindFloatService();
    }

    /** Grants the overlay permission and shows the float the way the game does. */
    private View showFloat() {
        start();
        ShadowSettings.setCanDrawOverlays(true);
        TeltarixSdk.checkFloatPermission();
        // Idled so that anything checkFloatPermission posted runs before shownFloat looks for the
        // float.
        ShadowLooper.idleMainLooper();
        return shownFloat();
    }

    private void tap(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private View find(Object in, String id) {
        int res = Utils.getId(activity, id);
        // Dialog and View each have their own findViewById, so the object is cast to whichever it
        // is. Passing any other type throws ClassCastException.
        return in instanceof Dialog ? ((Dialog) in).findViewById(res) : ((View) in).findViewById(res);
    }

    @Test
    public void withoutPermissionAsksThenShowsTheFloatOnceGranted() {
        start();
        // The permission has not been granted yet, so this call shows a dialog asking for it.
        TeltarixSdk.checkFloatPermission();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        // Accepting starts the overlay settings screen for a result with Utils.PER_RESULT_CODE. No
        // service has been started yet.
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, sent.intent.getAction());
        assertEquals(Utils.PER_RESULT_CODE, sent.requestCode);
        assertNull(shadowOf(activity).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // Only when the result comes back after the permission has been granted does
        // FloatViewService start and the float appear.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(FloatViewService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertNotNull(shownFloat());
    }

    @Test
    public void userCenterCallsHideAndShowTheFloatAndDestoryEndsIt() {
        assertNotNull(showFloat());
        // hideUserCenter removes the float from the window manager, and showUserCenter adds it
        // back.
        TeltarixSdk.hideUserCenter();
        assertNull(shownFloat());
        TeltarixSdk.showUserCenter();
        assertNotNull(shownFloat());

        // destory removes the float, stops the service and leaves exactly one unbound connection.
        // Afterwards showUserCenter shows nothing, and login only shows the jy_sdk_not_init toast.
        TeltarixSdk.destory();
        assertNull(shownFloat());
        assertEquals(FloatViewService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        TeltarixSdk.showUserCenter();
        assertNull(shownFloat());
        TeltarixSdk.login(activity);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(Utils.getStringId(activity, "jy_sdk_not_init")),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destoryAfterExitStillEndsTheFloatService() {
        assertNotNull(showFloat());
        // Calling exit first must not keep destory from stopping and unbinding the service.
        TeltarixSdk.exit(activity);
        TeltarixSdk.destory();
        assertEquals(FloatViewService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutTheLoginPageThereIsNoFloat() {
        AppTestSupport.putMetaData("isShowLoginPage", "false");
        start();
        // With the login page off, no permission dialog appears. Even once the permission is
        // granted, no service starts and no float shows.
        TeltarixSdk.checkFloatPermission();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowSettings.setCanDrawOverlays(true);
        TeltarixSdk.checkFloatPermission();
        TeltarixSdk.showUserCenter();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(shownFloat());
    }

    @Test
    public void privacyPolicyFromTheFloatOpensItsPageAndTheFloatReturnsOnClose() {
        View floatView = showFloat();
        // The icon opens the menu before the policy entry is tapped.
        tap(find(floatView, "jy_floatview_icon_imageView"));
        tap(find(floatView, "jy_floatview_policy"));
        // While the policy dialog is showing the float is removed, and closing the dialog brings
        // it back.
        assertNull(shownFloat());
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        // The dialog's privacy_policy WebView must have loaded the policy page.
        assertEquals("https://static.example/privacypolicy.html",
                shadowOf((WebView) find(policy, "privacy_policy")).getLastLoadedUrl());

        tap(find(policy, "policy_close"));
        assertFalse(policy.isShowing());
        assertNotNull(shownFloat());
    }

    @Test
    public void theIconTogglesTheMenuAndFeedbackOpensCustomerServiceBesideTheFloat() {
        View floatView = showFloat();
        View menu = find(floatView, "jy_floatview_menu");
        // The menu starts hidden, and each tap on the icon flips its visibility.
        assertEquals(View.GONE, menu.getVisibility());
        tap(find(floatView, "jy_floatview_icon_imageView"));
        assertEquals(View.VISIBLE, menu.getVisibility());
        tap(find(floatView, "jy_floatview_icon_imageView"));
        assertEquals(View.GONE, menu.getVisibility());

        tap(find(floatView, "jy_floatview_icon_imageView"));
        tap(find(floatView, "jy_floatview_feedback"));
        // Feedback hides the menu but keeps the float. It opens the customer-service page in the
        // web_agreement WebView of the latest dialog.
        assertEquals(View.GONE, menu.getVisibility());
        assertNotNull(shownFloat());
        assertEquals("http://kf.vendor.example/mobile/sds",
                shadowOf((WebView) find(ShadowDialog.getLatestDialog(), "web_agreement")).getLastLoadedUrl());
    }
}
