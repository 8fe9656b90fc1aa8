/*
 * Tests of the minors' play-time rules. Once confirmed, AntiAddictionDialog gets the user's
 * remaining time from the server and then either ends the game or counts the time down on the main
 * looper, stopping while the SDK is paused. confirmAt sets the local clock, then shows and
 * confirms the dialog; alert() reads the message of the alert dialog showing most recently.
 * clockRules pins down how TimeUtils treats time windows, including one that wraps past midnight,
 * and minute differences.
 */
package com.teltarix.sdk.dlg;

import static com.teltarix.sdk.framework.LoginTest.view;
import static com.torrarel.zjtx.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.teltarix.sdk.TeltarixSdk;
import com.teltarix.sdk.framework.LoginTest;
import com.teltarix.sdk.framework.UserModule;
import com.teltarix.sdk.params.Nonage;
import com.teltarix.sdk.params.User;
import com.teltarix.sdk.user.UserManager;
import com.teltarix.sdk.utils.TimeUtils;
import com.teltarix.sdk.utils.Utils;
import com.teltarix.server.GameServer;
import com.torrarel.zjtx.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.TimeZone;

/** The play-time rules for minors that AntiAddictionDialog applies with TimeUtils and the server. */
@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {
    /**
     * The zone is saved here and restored in tearDown, because the tests set the local clock.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private GameServer server;
    private Activity activity;
    private UserModule module;

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        server = AppTestSupport.startServer();
        activity = AppTestSupport.launchWithSdk();
        module = new UserModule(activity);
        User minor = LoginTest.register(activity, "minor009", "secret123");
        minor.setUsernamedisplay("minor009");
        // The dialog acts on the current user, so the registered minor is made current before each
        // test.
        UserManager.get(activity).setCurrentUser(minor);
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** Shows the dialog with the local clock at hour:minute, taps confirm and waits for the server's answer. */
    private void confirmAt(int hour, int minute) {
        AppTestSupport.clockAt(hour, minute);
        AntiAddictionDialog dialog = new AntiAddictionDialog(activity, module, "tip");
        dialog.show();
        // The dialog closes as soon as confirm is tapped; the server's answer arrives later, which
        // is why the tests wait with idleUntil.
        view(dialog, "anti_confirm").performClick();
        assertFalse(dialog.isShowing());
    }

    private String alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert exists or it has been dismissed, so idleUntil can poll until
        // one appears.
        return alert != null && alert.isShowing() ? String.valueOf(shadowOf(alert).getMessage()) : null;
    }

    private String string(String name) {
        return activity.getString(Utils.getStringId(activity, name));
    }

    private static void pass(long minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    @Test
    public void nightIsClosedToMinors() {
        // 23:00 lies in the night window, so the minor gets the message that entry is refused.
        confirmAt(23, 0);
        idleUntil(() -> alert() != null, 5000);
        assertEquals(string("jy_nonage_time_nointogame"), alert());
    }

    @Test
    public void noPlayTimeLeftTodayEndsTheGameAtOnce() {
        // Sending "0" leaves the server with no play time for today, so the confirm that follows
        // ends the game at once.
        LoginTest.<Nonage>await(cb -> module.getUserRequest().nonageInfo("0", cb));
        confirmAt(12, 0);
        idleUntil(() -> alert() != null, 5000);
        assertEquals(string("jy_nonage_time_finish"), alert());
    }

    @Test
    public void dailyPlayTimeRunsDownAcrossPausesThenEndsTheGame() {
        confirmAt(12, 0);
        // The wait lasts until the countdown task is scheduled, so the 30 minutes below count
        // against it.
        idleUntil(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0, 5000);
        pass(30);
        TeltarixSdk.onPause();
        long left = Long.parseLong(Utils.getString(activity, "game_time"));
        assertTrue(String.valueOf(left), Math.abs(left - 60 * 60 * 1000L) <= 1000);
        // The pause also sends the remaining time to the server. An empty value is passed here
        // only to read back the stored time, and the wait lasts until it matches.
        idleUntil(() -> String.valueOf(left).equals(LoginTest.<Nonage>await(
                cb -> module.getUserRequest().nonageInfo("", cb)).getObj().getGameTime()), 5000);

        pass(120);
        assertNull(alert());
        TeltarixSdk.onResume();
        // 59 of the remaining 60 minutes end with no alert; 2 more minutes go past the limit and
        // show the finish message.
        pass(59);
        assertNull(alert());
        pass(2);
        assertEquals(string("jy_nonage_time_finish"), alert());
    }

    @Test
    public void clockRules() {
        // For a window that wraps midnight, the start time is inside the window and the end time
        // is not.
        assertTrue(TimeUtils.isInTime("22:00-08:00", "22:00:00"));
        assertTrue(TimeUtils.isInTime("22:00-08:00", "07:59:59"));
        assertFalse(TimeUtils.isInTime("22:00-08:00", "08:00:00"));
        assertFalse(TimeUtils.isInTime("22:00-08:00", "21:59:59"));
        assertFalse(TimeUtils.isInTime("20:30-22:00", "20:29:59"));
        // A window that does not wrap follows the same rule: the start is included and the end is
        // excluded.
        assertTrue(TimeUtils.isInTime("20:30-22:00", "20:30:00"));
        assertFalse(TimeUtils.isInTime("20:30-22:00", "22:00:00"));
        // getTime gives whole minutes between the two times, dropping leftover seconds (5:30 gives
        // 5), in either order (6), and across midnight (23:58 to 00:02 gives 4).
        assertEquals(5, TimeUtils.getTime("12:00:00", "12:05:30"));
        assertEquals(6, TimeUtils.getTime("12:06:00", "12:00:00"));
        assertEquals(4, TimeUtils.getTime("23:58:00", "00:02:00"));
        AppTestSupport.clockAt(9, 35);
        // getTimeShort formats the current clock as HH:mm:ss; the pattern allows the clock to run
        // on a few minutes past 09:35.
        assertTrue(TimeUtils.getTimeShort(), TimeUtils.getTimeShort().matches("09:3\\d:\\d\\d"));
    }
}
