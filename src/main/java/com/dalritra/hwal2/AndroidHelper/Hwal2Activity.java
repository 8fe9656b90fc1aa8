/*
 * Static helpers serve the Unity side through UnityPlayer.currentActivity: clock and push token
 * strings, language and country codes, alarm and notification control, clipboard writes,
 * permission checks and stored push options. The activity itself runs GlobalHelper setup on
 * create, works out full-screen flags, and forwards the URI of each new intent to Adjust.
 * Initialize must run before SetOption, because it creates the shared Hwal2Option held in a static
 * field. Alarms fire as broadcasts; RemoveAlarmNotification targets Hwal2Broadcast, which checks
 * the same stored options before posting.
 */
package com.dalritra.hwal2.AndroidHelper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.adjust.sdk.Adjust;
import com.dalritra.hwal2.marketing.AdjustAppSecretController;
import com.dalritra.utils.GlobalHelper;
import com.dalritra.utils.MyLog;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Hwal2Activity extends UnityPlayerActivity {
    protected View v;
    /**
     * hideSoftNavigationbar fills this and v during onCreate.
     */
    protected int screenMode; // 플래그 값들을 저장 할 변수
    /**
     * Written only through setServiceMode.
     */
    protected boolean m_isLiveService;

    /**
     * Stays null until Initialize creates it from the current activity; it loads or creates the
     * option file at that point.
     */
    private static Hwal2Option mOptionInfo;

    public static String GetClockString()
    {
        // Wall-clock milliseconds and milliseconds since boot (not counting deep sleep), joined by
        // a colon, for example "5000:1200".
        return Long.toString(System.currentTimeMillis()) + ":" + Long.toString(SystemClock.uptimeMillis());
    }

    public static String GetGCMToken()
    {
        return MyFcmListenerService.GetPushToken();
    }

    public static String GetPhoneLanguage()
    {
        String ret = "en";

        // The language is lowercased, and only Chinese gets the country appended: zh with CN gives
        // "zh_CN". Java's Locale reports Hebrew, Indonesian and Yiddish by the old codes iw, in
        // and ji, so these are mapped to he, id and yi. "en" is returned only when there is no
        // locale.
        Locale dev = UnityPlayer.currentActivity.getResources().getConfiguration().locale;
        if( dev != null )
        {
            ret = dev.getLanguage().toLowerCase();
            String country = dev.getCountry().toUpperCase();

            if(ret.equals("zh"))
            {
                ret += "_" + country;
            }
            else if(ret.equals("iw"))
            {
                ret = "he"; //Hebrew
            }
            else if(ret.equals("in"))
            {
                ret = "id"; //Indonesia
            }
            else if(ret.equals("ji"))
            {
                ret = "yi"; //Yiddish
            }
        }

        return ret;
    }

    public static String GetPhoneLocale()
    {
        Activity activity = UnityPlayer.currentActivity;
        String country = null;

        // The SIM country comes first and is uppercased. With no SIM country, the configuration
        // locale's country is used, and "ZZ" if that is empty too. For example, no SIM with locale
        // en_US gives "US".
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        country = tm.getSimCountryIso();
        if(country != null)
            country = country.toUpperCase();

        Hwal2Log("Country Sim : "+country);

        //If SIM Card is absent, use DeviceLocale
        if( country == null || country.isEmpty() )
        {
            Locale dev = activity.getResources().getConfiguration().locale;

            if( dev != null )
                country = dev.getCountry().toUpperCase();
        }

        if( country == null || country.isEmpty() )
            country = "ZZ";

        Hwal2Log("Country Device : "+country);
        return country;
    }

    public static void Hwal2Log(String message)
    {
        MyLog.d(message);
    }

    public static void Initialize()
    {
        mOptionInfo = new Hwal2Option(UnityPlayer.currentActivity);
        MyFcmListenerService.InitPushToken();
    }

    /**
     * AlarmManager.cancel removes alarms whose PendingIntent matches this one: request code 0 and
     * an intent equal under Intent.filterEquals, which ignores extras.
     */
    public static void RemoveAlarmNotification()
    {
        Activity activity = UnityPlayer.currentActivity;
        Intent AlarmIntent = new Intent(activity, Hwal2Broadcast.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(activity,0,AlarmIntent,PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
        am.cancel(pIntent);
    }

    public static void AllClearPush() {
        Activity activity = UnityPlayer.currentActivity;

        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, including ones not started by the alarms
        // here.
        notificationManager.cancelAll();
    }

    public static void SendAlarmNotification(String Title, String Message, int h, int m, int s)
    {
        Activity activity = UnityPlayer.currentActivity;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent whenever MakeIntent
        // returns equal intents. set() on the same PendingIntent then replaces the earlier alarm
        // rather than adding a second one.
        PendingIntent pIntent = PendingIntent.getBroadcast(activity, 0, NotificationHelper.MakeIntent(activity, Title, Message), PendingIntent.FLAG_UPDATE_CURRENT);

        Date notificationDate = NotificationHelper.GetNotificationTime(h,m,s);
        AlarmManager am = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
        try
        {
            // RTC_WAKEUP reads the time as wall-clock milliseconds and wakes the device when it
            // fires.
            am.set(AlarmManager.RTC_WAKEUP, notificationDate.getTime(), pIntent);
        }
        catch (Exception e)
        {
            // Any exception from set is logged here, and the method returns before the success
            // log.
            Hwal2Log("Too many alrams!");
            return;
        }

        Hwal2Log("SendAlarmNotification Title : " + Title + " Message : " + Message);
    }

    public AssetManager getAssetManager() { return super.getAssets();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the Unity player exists before GlobalHelper and the window
        // flags touch this activity.
        super.onCreate(savedInstanceState);

        MyLog.d("Hwal2Activity", "onCreate#1");
        GlobalHelper.onMainCreate(this);

        hideSoftNavigationbar();	// Window에 대한 작업들을 처리하는 API 이지만, softNavigationbar에도 영향이 미칠 수 있음.
    }

    /**
     * onCreate above does not call this; it passes the Adjust app id to AdjustAppSecretController.
     */
    protected void onCreateCustom(Bundle savedInstanceState, String adjustAppID) {
        MyLog.d("Hwal2Activity", "onCreateCustom#1");
        AdjustAppSecretController.Init(this, adjustAppID);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        MyLog.d("Hwal2Activity", "onNewIntent#1");
        // Hands the new intent's URI to Adjust, so links that reopen a running activity are seen
        // as well as the first launch.
        Adjust.appWillOpenUrl(intent.getData());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Posts the action to the UI thread and returns at once, so callers do not wait for it to run.
     * Any Exception thrown by the action is swallowed without a log.
     */
    protected static void runSafe(final Runnable runSafeAction)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    runSafeAction.run();
                } catch (Exception e) {
                }
            }
        });
    }

    public static void SetClipboard(final String text)
    {
        // Runs through runSafe, so the clipboard is set later on the UI thread and failures go
        // unreported.
        runSafe(new Runnable()
        {
            @Override
            public void run()
            {
                ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Activity.CLIPBOARD_SERVICE);

                ClipData clip = ClipData.newPlainText(null, text); ////label is null.
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    //Android Permission Request
    @TargetApi(Build.VERSION_CODES.M)
    public static void RequestPermission(String[] permissions, int requestCode)
    {
        // Asks only for permissions not yet granted. For example, {CAMERA, RECORD_AUDIO} with
        // camera already granted requests only RECORD_AUDIO. When everything is granted, no
        // request is made and no result callback arrives.
        Activity activity = UnityPlayer.currentActivity;
        List<String> reqList = new ArrayList<>();

        Hwal2Log("RequestPermissions Count : "+permissions.length);
        for( int i = 0; i < permissions.length; ++i)
        {
            int ret = ActivityCompat.checkSelfPermission(activity, permissions[i]);
            if(ret != PackageManager.PERMISSION_GRANTED)
            {
                //권한체크 전송
                Hwal2Log("RequestPermissions : " + permissions[i]);
                reqList.add(permissions[i]);
            }
        }

        if( reqList.size() > 0 ) {
            ActivityCompat.requestPermissions(activity, reqList.toArray(new String[reqList.size()]), requestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean CheckPermission(String[] permissions, int requestCode)
    {
        // Returns false only when a permission is not granted and the system says a rationale
        // should be shown. A denied permission without a rationale, such as one never asked for,
        // still leaves the result true.
        Activity activity = UnityPlayer.currentActivity;
        boolean ret = true;
        Hwal2Log("CheckPermission Count : "+permissions.length);

        for(int i = 0; i < permissions.length; ++i)
        {
            int reqRet = ActivityCompat.checkSelfPermission(activity, permissions[i]);
            if( reqRet != PackageManager.PERMISSION_GRANTED )
            {
                //권한체크 전송
                Hwal2Log("CheckPermission : " + permissions[i]);

                if( ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]))
                    ret = false;
            }
        }

        return ret;
    }

    /**
     * Reads the decor view's current visibility flags into screenMode and ORs in hide-navigation,
     * fullscreen and, depending on the OS version, immersive-sticky. It then adds the
     * stable-layout flags on every version.
     */
    private void hideSoftNavigationbar()
    {
        // decorView는 전체 화면을 의미하는 최상단 View이다.
        v = this.getWindow().getDecorView();

        // decorView의 System UI Visibility Flag 값을 얻음. 현재의 Activity 사양을 의미
        screenMode = this.getWindow().getDecorView().getSystemUiVisibility();

        // 네비게이션 바를 숨김
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            screenMode |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // 안드로이드 4.1 버전이면 Flag 추가로 사용
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            screenMode |= View.SYSTEM_UI_FLAG_FULLSCREEN;

        // 안드로이드 4.4 버전이면 Flag 추가로 사용
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            screenMode |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // improve stabilization of viewport from appearance navigation bar.
        screenMode |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        screenMode |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        screenMode |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
    }

    public void setServiceMode(boolean isLiveService){
        this.m_isLiveService = isLiveService;
    }

    public InputStream openAssetStream(String path)
    {
        InputStream ret;
        try {
            // Returns null when the asset cannot be opened, so callers must check for null and
            // close the stream they get.
            ret = getAssets().open(path);
        }
        catch (IOException e)
        {
            ret = null;
        }

        return ret;
    }

    public static void SetOption(String option, int data)
    {
        // Writes the option file at once. An unknown name changes nothing but still rewrites the
        // file.
        mOptionInfo.SetOption(option, data);
    }
}
