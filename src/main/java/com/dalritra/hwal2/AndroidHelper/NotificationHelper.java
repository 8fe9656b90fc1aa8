/*
 * Builds and posts Android notifications for push messages, and reports whether the app is in
 * front. SendNotification gets a cached NotificationManager. On API 26 and above it registers the
 * "Hwal2" channel and posts through it; below that it posts without a channel. Both paths use the
 * RemoteNotification's styled title and body, group tag and id, plus a tap intent that opens
 * ChinaMainActivity. It then calls sendStackNotificationIfNeeded. On API 23 and above, that method
 * gathers the active notifications of the same group and, when there are two or more, posts an
 * inbox-style summary under the fixed id TYPE_STACK. GetNotificationTime and MakeIntent are
 * standalone helpers for an offset time and a broadcast intent.
 */
package com.dalritra.hwal2.AndroidHelper;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.Spannable;

import androidx.core.app.NotificationCompat;

import com.dalritra.hwal2.gl.cn.chinamain.ChinaMainActivity;
import com.dalritra.utils.MyLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class NotificationHelper {
    /**
     * Drawables are looked up by name at run time with getIdentifier, which returns 0 when no
     * drawable of that name exists.
     */
    private static final String NOTI_STAT_ICON_NAME = "ic_stat_notify";
    private static final String NOTI_ICON_NAME = "ic_notify";
    /**
     * Filled on the first call to getNotificationManagerService and reused by every later call,
     * whichever context asks.
     */
    private static NotificationManager mNotificationManager;

    /**
     * On API 21 and above, takes the first running process marked IMPORTANCE_FOREGROUND; below
     * that, takes the package of the top task's activity.
     */
    public static boolean GetActiveCurrentPackage(Context context)
    {
        String ret = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
            for(int i=0;i<tasks.size();i++){
                if(tasks.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    ret = tasks.get(i).processName;
                    break;
                }
            }
        }else{
            ret = am.getRunningTasks(1).get(0).topActivity.getPackageName();
        }


        Hwal2Activity.Hwal2Log("GCM RunTimeActivity : " + ret + " : " + context.getPackageName() );

        // ret stays null when no foreground process was found, which also counts as not in front.
        if(ret == null || !ret.equals(context.getPackageName()))
        {
            return false;
        }

        return true;
    }

    /**
     * Adds the offsets to the current time and lets GregorianCalendar carry any overflow; for
     * example, at 10:59:50 with (0, 0, 15) it returns 11:00:05. Negative values move the time
     * backwards.
     */
    public static Date GetNotificationTime(int hour, int minutes, int sec)
    {
        Date date = new Date(System.currentTimeMillis());
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        calendar.add(Calendar.SECOND, sec);
        calendar.add(Calendar.MINUTE, minutes);
        calendar.add(Calendar.HOUR, hour);

        date = calendar.getTime();

        // Calendar.HOUR is the 12-hour field, so 15:00 is logged as hour 3; the returned Date is
        // unaffected.
        Hwal2Activity.Hwal2Log("GCM Time Hour : " + calendar.get(Calendar.HOUR)
                                + " Minute : " + calendar.get(Calendar.MINUTE)
                                + " Second : " + calendar.get(Calendar.SECOND) );

        return date;
    }

    /**
     * Sends the intent explicitly to Hwal2Broadcast and stores title and body under "fttbar" and
     * "alert", the same keys RemoteNotification reads from a bundle.
     */
    public static Intent MakeIntent(Context context, String title, String body) {

        Intent intent = new Intent(context, Hwal2Broadcast.class);
        Bundle bundle = new Bundle();
        bundle.putString("fttbar", title);
        bundle.putString("alert", body);
        intent.putExtras(bundle);

        return intent;
    }

    public static void SendNotification(Context context, RemoteNotification remoteNotification) {

        NotificationManager manager = getNotificationManagerService(context);

        Resources resources = context.getResources();
        String packageName = context.getPackageName();
        MyLog.i("this build's SDK version is " + Build.VERSION.SDK_INT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){ // 알림 채널이 필요한 버전

            String chID = "Hwal2";
            String chName = "Hwal2Noti";

            MyLog.d("Chanel Id : " + chID + "/ chanel Name : " + chName);

            String pushTitle = remoteNotification.getTitleText();
            Spannable pushTitleS = remoteNotification.getTitleStyleText();
            Spannable pushMessageS = remoteNotification.getMessageStyleText();
            String notiGroup = remoteNotification.getUserNotificationGroup();
            int notiId = remoteNotification.getUserNotificationId();

            MyLog.d("PushTitle  :"+ pushTitle);
            MyLog.d("notiGroup  : " + notiGroup + "/ notiId : " + notiId);

            // On API 26 and above, creating a channel whose ID already exists does not add a
            // second one (at most its name is updated), so this can run on every message.
            NotificationChannel channel = new NotificationChannel(chID, chName, NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);

            // FLAG_UPDATE_CURRENT lets a PendingIntent matching an existing one replace its extras
            // instead of keeping the old ones.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, chID)
                    .setSmallIcon(resources.getIdentifier(NOTI_STAT_ICON_NAME, "drawable", packageName))
                    .setLargeIcon(BitmapFactory.decodeResource(resources, resources.getIdentifier(NOTI_ICON_NAME, "drawable", packageName)))
                    .setTicker(pushTitle)
                    .setContentTitle(pushTitleS)
                    .setContentText(pushMessageS)
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(pushTitleS).bigText(pushMessageS))
                    .setGroup(notiGroup)
                    .setContentIntent(getPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setChannelId(chID);

            // Tag is the group and ID is the send time in seconds, moved on when that second's ID
            // is taken, so two messages in the same second are both shown.
            manager.notify(notiGroup, notiId, builder.build());

        }else { // 현재 이전 버전
            // This constructor takes no channel ID, which suits versions below API 26, where
            // channels do not exist.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(resources.getIdentifier(NOTI_STAT_ICON_NAME, "drawable", packageName))
                    .setLargeIcon(BitmapFactory.decodeResource(resources, resources.getIdentifier(NOTI_ICON_NAME, "drawable", packageName)))
                    .setTicker(remoteNotification.getTitleText())
                    .setContentTitle(remoteNotification.getTitleStyleText())
                    .setContentText(remoteNotification.getMessageStyleText())
                    .setWhen(System.currentTimeMillis()) // show time
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE) // 소리 + 진동
                    .setAutoCancel(true) // 선택시 사라짐
                    .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(remoteNotification.getTitleStyleText()).bigText(remoteNotification.getMessageStyleText())) // 긴 텍스트 초과시
                    .setGroup(remoteNotification.getUserNotificationGroup())
                    .setContentIntent(getPendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));


            // Posted with the same group tag and per-message id as the newer path, so the summary
            // step below treats both paths alike.
            manager.notify(remoteNotification.getUserNotificationGroup(), remoteNotification.getUserNotificationId(), builder.build());
        }

        // Runs after the new notification is posted, so the active list read there already
        // includes it.
        sendStackNotificationIfNeeded(context, remoteNotification);
    }

    private static NotificationManager getNotificationManagerService(Context context) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return mNotificationManager;
    }

    /**
     * Each call builds a fresh launcher intent for ChinaMainActivity. NEW_TASK is needed to start
     * an activity from outside an activity, and REORDER_TO_FRONT brings an existing instance
     * forward instead of stacking another.
     */
    private static PendingIntent getPendingIntent(Context context, int flags) {
        final Intent launchIntent = new Intent(Intent.ACTION_MAIN)
                                        .addCategory(Intent.CATEGORY_LAUNCHER)
                                        .setComponent(new ComponentName(context.getPackageName(), ChinaMainActivity.class.getName()))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // The cast binds before the division, so the millisecond count is first cut to 32 bits and
        // then divided by 1000. The request code therefore lies roughly between -2147483 and
        // 2147483 and changes from second to second.
        return PendingIntent.getActivity(context, (int) System.currentTimeMillis() / 1000, launchIntent, flags);
    }

    /**
     * Does nothing below API 23, since getActiveNotifications exists only from API 23.
     */
    private static void sendStackNotificationIfNeeded(Context context, RemoteNotification remoteNotification) {

        MyLog.i("Android Version : " + Build.VERSION.SDK_INT);

        String remoteNotiUserGroup = remoteNotification.getUserNotificationGroup();

        MyLog.i("remoteNotiUserGroup : " + remoteNotiUserGroup);

        NotificationManager notificationManager = getNotificationManagerService(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            ArrayList<StatusBarNotification> groupedNotifications = new ArrayList<>();
            // Lists this app's notifications that are still shown, including the one just posted
            // and any earlier summary.
            for (final StatusBarNotification statusBarNotification : notificationManager.getActiveNotifications()) {
                String groupOfCurrentNotification = statusBarNotification.getNotification().getGroup();

                if(remoteNotiUserGroup == null)
                {
                    remoteNotiUserGroup = "NULL";
                }

                // The summary's own id is left out, so a two-message group plus its old summary
                // still counts as 2 and not 3.
                if (remoteNotification.getUserNotificationGroup() != null
                        && remoteNotiUserGroup.equals(groupOfCurrentNotification)
                        && statusBarNotification.getId() != RemoteNotification.TYPE_STACK) {
                    groupedNotifications.add(statusBarNotification);
                }
            }

            MyLog.d("groupedNotifications Cnt is " + groupedNotifications.size());

            // A lone message needs no summary; with two or more, one summary is posted under the
            // group tag and TYPE_STACK. Each later call replaces it instead of adding another; for
            // example, three grouped messages show "3 New Message".
            if (groupedNotifications.size() > 1) {
                NotificationCompat.Builder build = new NotificationCompat.Builder(context, "Hwal2")
                        .setSmallIcon(context.getResources().getIdentifier(NOTI_STAT_ICON_NAME,"drawable", context.getPackageName()))
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(NOTI_ICON_NAME, "drawable", context.getPackageName())))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setGroup(remoteNotification.getUserNotificationGroup())
                        .setGroupSummary(true)
                        .setContentTitle(remoteNotification.getTitleStyleText())
                        .setContentText(String.format("%d New Message", groupedNotifications.size()))
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(getPendingIntent(context, PendingIntent.FLAG_ONE_SHOT));

                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                for (StatusBarNotification el : groupedNotifications) {
                    // Takes each grouped notification's title as plain text for one inbox line.
                    String title = el.getNotification().extras.get(Notification.EXTRA_TITLE).toString();
                    if (title != null) {
                        inboxStyle.addLine(title);
                    }
                }

                Notification notification = build.setStyle(inboxStyle).build();
                // Overrides the builder's defaults so the summary uses the default sound,
                // vibration and lights.
                notification.defaults = Notification.DEFAULT_ALL;
                getNotificationManagerService(context).notify(remoteNotification.getUserNotificationGroup(), RemoteNotification.TYPE_STACK, notification);
            }
        }
    }

}
