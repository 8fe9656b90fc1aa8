/*
 * Drives Hwal2Activity's static helpers after setUp resets statics and builds a fresh
 * ChinaMainActivity. The tests cover several areas: the OptionInfo.json file that Initialize
 * writes and SetOption updates, how the phone language and country codes are chosen, the clock,
 * clipboard, asset and GlobalHelper path lookups, and which permissions RequestPermission and
 * CheckPermission act on. The Push option written here also decides whether a fired alarm posts
 * anything.
 */
package com.dalritra.hwal2.AndroidHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.dalritra.utils.GlobalHelper;
import com.torrarel.zjtx.AppTestSupport;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class Hwal2ActivityTest {
    private ChinaMainActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.resetStatics();
        activity = Robolectric.buildActivity(ChinaMainActivity.class).setup().get();
    }

    @Test
    public void optionsStartOnAreSavedAndStopTheAlarmReceiver() throws Exception {
        // The options file sits in the app's files dir. It must be absent at first, so the asserts
        // below see what Initialize writes from nothing.
        File file = new File(activity.getFilesDir(), "OptionInfo.json");
        assertFalse(file.exists());

        Hwal2Activity.Initialize();
        JSONArray fresh = new JSONArray(new String(Files.readAllBytes(file.toPath())));
        // A fresh file holds two entries, Push then NightPush, each with Data 1 (on).
        assertEquals(2, fresh.length());
        assertEquals("Push", fresh.getJSONObject(0).getString("OptionName"));
        assertEquals(1, fresh.getJSONObject(0).getInt("Data"));
        assertEquals("NightPush", fresh.getJSONObject(1).getString("OptionName"));
        assertEquals(1, fresh.getJSONObject(1).getInt("Data"));

        Hwal2Activity.SetOption("Push", 0);
        // An unknown name is set on purpose; the asserts below show it adds no entry.
        Hwal2Activity.SetOption("Unknown", 0);
        // A second Hwal2Option built from the activity must see Push at 0, NightPush still 1, and
        // the list still at two entries.
        Hwal2Option reread = new Hwal2Option(activity);
        assertEquals(0, reread.GetOption("Push"));
        assertEquals(1, reread.GetOption("NightPush"));
        assertEquals("an unknown option adds nothing and reads as on", 1, reread.GetOption("Unknown"));
        assertEquals(2, reread.mOptionList.size());

        // With Push now off, an alarm due 1 second later (the fifth argument) is fired at once and
        // must post nothing.
        Hwal2Activity.SendAlarmNotification("T", "M", 0, 0, 1);
        AlarmManager am = activity.getSystemService(AlarmManager.class);
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        // Idling the main looper lets the alarm's receiver run before the notification count is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void languageAndCountryRules() {
        // Each row holds a language, a country and the expected code. zh_TW keeps its region, the
        // legacy codes iw, in and ji become he, id and yi, and other languages such as fr drop the
        // country.
        String[][] languages = {{"zh", "TW", "zh_TW"}, {"iw", "IL", "he"}, {"in", "ID", "id"}, {"ji", "", "yi"},
                {"fr", "FR", "fr"}};
        for (String[] c : languages) {
            setLocale(new Locale(c[0], c[1]));
            assertEquals(c[2], Hwal2Activity.GetPhoneLanguage());
        }

        TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimCountryIso("kr");
        // The SIM's country wins and comes back upper-cased, so kr gives KR.
        assertEquals("SIM country first", "KR", Hwal2Activity.GetPhoneLocale());
        shadowOf(tm).setSimCountryIso("");
        // With an empty SIM country, the locale's country is used, upper-cased as well (at gives
        // AT).
        setLocale(new Locale("de", "at"));
        assertEquals("then the locale's country", "AT", Hwal2Activity.GetPhoneLocale());
        setLocale(new Locale("de"));
        // With no SIM country and no locale country, the result is ZZ.
        assertEquals("ZZ", Hwal2Activity.GetPhoneLocale());
    }

    @Test
    public void deviceHelpers() throws Exception {
        long before = System.currentTimeMillis();
        // The clock string is wall-clock millis, a colon, then uptime millis. The wall part must
        // fall between the readings taken around the call.
        String[] clock = Hwal2Activity.GetClockString().split(":");
        long wall = Long.parseLong(clock[0]);
        assertTrue(wall >= before && wall <= System.currentTimeMillis());
        // Robolectric's uptime does not advance by itself, so the second field matches exactly.
        assertEquals(SystemClock.uptimeMillis(), Long.parseLong(clock[1]));

        assertEquals("com.torrarel.zjtx", activity.GetBundleId());

        Hwal2Activity.SetClipboard("copied");
        // The clipboard is read only after queued main-thread work has run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ClipboardManager cb = activity.getSystemService(ClipboardManager.class);
        assertEquals("copied", cb.getPrimaryClip().getItemAt(0).getText().toString());

        assertNotNull(activity.openAssetStream("agreement.html"));
        // A missing asset gives null rather than an exception.
        assertNull(activity.openAssetStream("missing.txt"));

        // Data paths hang off dataDir. Unity data paths sit under nativeLibraryDir/base.apk, and
        // library paths sit directly in nativeLibraryDir.
        assertEquals(activity.getApplicationInfo().dataDir + "/a.dat", GlobalHelper.getAbsouluteDataPath("a.dat"));
        String lib = activity.getApplicationInfo().nativeLibraryDir;
        assertEquals(lib + "/base.apk/a.dat", GlobalHelper.getUnityDataPath("a.dat"));
        assertEquals(lib + "/a.so", GlobalHelper.getAbsouluteLibPath("a.so"));
        // getResID resolves names against the com.dalritra.hwal2.gl.cn R class and returns 0 for
        // an unknown name.
        assertEquals(com.dalritra.hwal2.gl.cn.R.drawable.ic_notify, GlobalHelper.getResID("ic_notify", "drawable"));
        assertEquals(0, GlobalHelper.getResID("no_such_icon", "drawable"));
        // getDataFromManifest reads manifest meta-data by key and falls back to the given default.
        assertEquals("Live", GlobalHelper.getDataFromManifest(activity, "433_service_type", "x"));
        assertEquals("a missing key keeps the default", "fallback",
                GlobalHelper.getDataFromManifest(activity, "no_such_key", "fallback"));
    }

    @Test
    public void permissionsAskOnlyForWhatIsMissing() {
        Application app = (Application) activity.getApplicationContext();
        // Only INTERNET is granted, so RequestPermission must ask for CAMERA alone and keep
        // request code 7.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        String[] both = {Manifest.permission.INTERNET, Manifest.permission.CAMERA};

        Hwal2Activity.RequestPermission(both, 7);
        ShadowActivity.PermissionsRequest req = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, req.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, req.requestedPermissions);

        // CheckPermission returns true while the missing permission needs no rationale. It returns
        // false once a rationale should be shown.
        assertTrue("denied without rationale still passes", Hwal2Activity.CheckPermission(both, 7));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertFalse(Hwal2Activity.CheckPermission(both, 7));
    }

    /**
     * Replaces the resources' locale, which the language and country helpers read.
     */
    private void setLocale(Locale locale) {
        Resources res = activity.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
