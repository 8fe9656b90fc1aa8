/*
 * Checks local alarm notifications through Robolectric's alarm and notification shadows.
 * SendAlarmNotification keeps one RTC_WAKEUP alarm, and firing it posts on channel Hwal2. A second
 * posting adds a group summary, and RemoveAlarmNotification and AllClearPush clear alarms and
 * notifications. The second test moves the default time zone to set the clock the receiver reads,
 * and checks quiet hours with NightPush off.
 */
package com.dalritra.hwal2.AndroidHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.torrarel.zjtx.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Captured as the test object is built, so tearDown can undo setLocalTime's zone change.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private ShadowAlarmManager alarms;
    private NotificationManager nm;

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        ChinaMainActivity a = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
        alarms = shadowOf(a.getSystemService(AlarmManager.class));
        nm = a.getSystemService(NotificationManager.class);
        // Initialize writes the options with Push and NightPush on, and the receiver checks these
        // options.
        Hwal2Activity.Initialize();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void alarmPostsNotificationThenGroupSummary() throws Exception {
        long before = System.currentTimeMillis();
        Hwal2Activity.SendAlarmNotification("Title", "Body", 0, 0, 5);
        Hwal2Activity.SendAlarmNotification("Title", "Body", 0, 0, 5);
        long after = System.currentTimeMillis();
        // Two sends leave one scheduled alarm, so a new request replaces the pending one.
        assertEquals("one alarm", 1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger is 5 seconds (the fifth argument) after the call, checked against the window
        // between the two clock readings.
        assertTrue(alarm.triggerAtTime >= before + 5000 && alarm.triggerAtTime <= after + 5000);

        fire();
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // After the first alarm there is only the message itself, with no summary yet.
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Hwal2", n.getChannelId());
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Thread.sleep(1001); // the id is the second it is posted in
        Hwal2Activity.SendAlarmNotification("Title", "Body", 0, 0, 5);
        fire();
        StatusBarNotification[] active = nm.getActiveNotifications();
        // A second message posted in a later second gets its own id, and with two present a group
        // summary is added, giving three active.
        assertEquals(3, active.length);
        // The summary has tag hwal2 and id RemoteNotification.TYPE_STACK, and its text counts the
        // grouped messages (2 here).
        Notification summary = shadowOf(nm).getNotification("hwal2", RemoteNotification.TYPE_STACK);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals("2 New Message", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Hwal2", summary.getChannelId());
        assertEquals("a tap opens the app", new ComponentName("com.torrarel.zjtx", ChinaMainActivity.class.getName()),
                shadowOf(summary.contentIntent).getSavedIntent().getComponent());

        Hwal2Activity.SendAlarmNotification("Title", "Body", 0, 0, 5);
        Hwal2Activity.RemoveAlarmNotification();
        // An alarm set and then removed leaves nothing scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        Hwal2Activity.AllClearPush();
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void nightPushOffKeepsToEightUntilNine() {
        Hwal2Activity.SetOption("NightPush", 0);
        // Each row is a local hh:mm, paired with the expected outcome in shown. With NightPush
        // off, only 8:00 through 21:00 inclusive post; 7:59, 21:01 and 2:00 are held back.
        int[][] times = {{7, 59}, {8, 0}, {14, 30}, {21, 0}, {21, 1}, {2, 0}};
        boolean[] shown = {false, true, true, true, false, false};
        for (int i = 0; i < times.length; i++) {
            // Clearing first makes each row's result depend only on its own alarm.
            Hwal2Activity.AllClearPush();
            setLocalTime(times[i][0], times[i][1]);
            Hwal2Activity.SendAlarmNotification("T", "M", 0, 0, 1);
            fire();
            assertEquals(times[i][0] + ":" + times[i][1], shown[i], nm.getActiveNotifications().length > 0);
        }
    }

    private void fire() {
        // Fires the next alarm at once and runs the main looper, so the receiver's posting is done
        // before any assert.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the default zone (which the receiver's clock format reads) show hh:mm:30 now. */
    private static void setLocalTime(int hh, int mm) {
        long day = 86_400_000L;
        // Target time of day in millis. For example, 21:01 gives (75600+60+30)*1000 = 75,690,000;
        // the extra 30 s keeps the clock inside the wanted minute while the alarm runs.
        long want = (hh * 3600L + mm * 60L + 30L) * 1000L;
        // Offset that moves the current UTC time of day onto the target. floorMod keeps it in
        // 0..day even when the target is earlier.
        long offset = Math.floorMod(want - System.currentTimeMillis() % day, day);
        // Offsets over half a day become negative, keeping the zone within ±12 hours; for example,
        // +20 h becomes −4 h.
        if (offset > day / 2) offset -= day;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
    }
}
