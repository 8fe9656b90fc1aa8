/*
 * Feeds push data to the FCM and GCM listener services and counts what the notification shadow
 * holds. A message carries fttbar as title, alert as body and fttstyle as colour rules. Nothing is
 * posted while the app counts as in front, so toBackground fakes a cached process first. The GCM
 * path also obeys the Push option that Initialize and SetOption keep, and the last test checks
 * that Initialize leaves the stored token alone.
 */
package com.dalritra.hwal2.AndroidHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.torrarel.zjtx.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Context app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
    }

    @Test
    public void fcmPostsStyledPushOnlyInBackground() {
        MyFcmListenerService fcm = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // Comma-separated rules: bc:#FF0000 colours the title red, and mc:#00FF00 colours the body
        // green.
        Bundle data = message("Event", "Double drop", "bc:#FF0000,mc:#00FF00");

        fcm.onMessageReceived(new RemoteMessage(data));
        // Before toBackground, the service posts nothing for the same data.
        assertEquals("app in front: nothing", 0, shadowOf(nm).size());

        toBackground();
        fcm.onMessageReceived(new RemoteMessage(data));
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Hwal2", posted.get(0).getChannelId());
        CharSequence title = posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT);
        assertEquals("Event", title.toString());
        assertEquals("Double drop", text.toString());
        assertEquals("bc colours the title", Color.RED, colour(title));
        // colour() also requires each part to carry exactly one colour span.
        assertEquals("any other entry colours the body", Color.GREEN, colour(text));
    }

    @Test
    public void gcmPostsFromBundleUnlessPushIsOff() {
        Robolectric.buildActivity(ChinaMainActivity.class).setup();
        Hwal2Activity.Initialize();
        toBackground();

        // With Push off, the GCM service drops the message; the activity and Initialize above
        // supply the options it reads.
        Hwal2Activity.SetOption("Push", 0);
        Robolectric.buildService(Hwal2GcmListenerService.class).create().get()
                .onMessageReceived("sender", message("Off", "ignored", null));
        assertEquals(0, shadowOf(nm).size());

        // Turning Push back on lets the next message through with its title and body.
        Hwal2Activity.SetOption("Push", 1);
        Robolectric.buildService(Hwal2GcmListenerService.class).create().get()
                .onMessageReceived("sender", message("On", "shown", null));
        assertEquals(1, shadowOf(nm).size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("On", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("shown", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pushesInOneSecondOrWithoutBodyAreAllShown() throws Exception {
        Robolectric.buildActivity(ChinaMainActivity.class).setup();
        Hwal2Activity.Initialize();
        toBackground();
        while (System.currentTimeMillis() % 1000 > 500) Thread.sleep(10); // both in one second
        // One service takes two messages in the same wall-clock second. Each is still shown, and a
        // summary joins them, giving three.
        Hwal2GcmListenerService gcm = Robolectric.buildService(Hwal2GcmListenerService.class).create().get();
        gcm.onMessageReceived("sender", message("First", "one", null));
        gcm.onMessageReceived("sender", message("Second", "two", null));
        assertEquals("both and their summary", 3, shadowOf(nm).size());

        // cancelAll empties the shadow, so the next count starts from zero.
        nm.cancelAll();
        // A push with no body and one with no title are each still posted, and a summary joins
        // them again, giving three.
        gcm.onMessageReceived("sender", message("No body", null, null));
        Robolectric.buildService(MyFcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage(message(null, "No title", "mc:#00FF00")));
        assertEquals(3, shadowOf(nm).size());
    }

    @Test
    public void tokenIsKeptAsIssued() {
        // onTokenRefresh stores the token Firebase issues, which GetGCMToken then returns.
        Robolectric.buildService(MyFcmInstanceIDService.class).create().get().onTokenRefresh();
        String token = Hwal2Activity.GetGCMToken();
        assertNotNull("refresh stores what Firebase issues", token);

        Robolectric.buildActivity(ChinaMainActivity.class).setup();
        Hwal2Activity.Initialize();
        // A later Initialize must keep that same token rather than replace or clear it.
        assertEquals(token, Hwal2Activity.GetGCMToken());
    }

    /**
     * Builds data under the keys the services read: fttbar is the title, alert the body, and
     * fttstyle the colour rules. A null argument is stored as a null value.
     */
    private static Bundle message(String bar, String alert, String style) {
        Bundle b = new Bundle();
        b.putString("fttbar", bar);
        b.putString("alert", alert);
        b.putString("fttstyle", style);
        return b;
    }

    /**
     * Fails unless the text carries exactly one foreground colour span, then returns that span's
     * colour.
     */
    private static int colour(CharSequence cs) {
        ForegroundColorSpan[] spans = ((Spanned) cs).getSpans(0, cs.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        return spans[0].getForegroundColor();
    }

    /**
     * Lists this package as the only running process, with cached importance, so the services see
     * the app as in the background.
     */
    private void toBackground() {
        ActivityManager.RunningAppProcessInfo p =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[0]);
        p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(p));
    }
}
