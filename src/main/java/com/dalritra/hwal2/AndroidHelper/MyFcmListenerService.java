/*
 * Keeps the device push token in a static field shared by the whole process, and turns incoming
 * FCM data messages into local notifications. The token starts as "NONE". InitPushToken or
 * SetPushToken fills it; SetPushToken is called on token refresh. GetPushToken reads it back.
 * onMessageReceived logs the payload, then checks whether the app's package is the foreground
 * process. If it is, the message is only logged; if not, a RemoteNotification is built from the
 * "fttstyle", "fttbar" and "alert" data keys and posted through NotificationHelper. Any exception
 * while handling a message is caught and logged, so a bad payload drops only that message.
 */
package com.dalritra.hwal2.AndroidHelper;

import android.content.Context;

import com.dalritra.utils.MyLog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * "NONE" marks a missing token; InitPushToken writes it back when Firebase returns null, but
     * SetPushToken stores whatever it is given.
     */
    static String curPushToken = "NONE";

    public static String GetPushToken()
    {
        MyLog.i("Get Push Token Set : " + curPushToken);
        return curPushToken;
    }

    public static void InitPushToken()
    {
        try
        {
            // If getToken throws, the assignment never happens and curPushToken keeps its previous
            // value.
            curPushToken = FirebaseInstanceId.getInstance().getToken();
            if( curPushToken == null ) {
                curPushToken = "NONE";
                MyLog.e("Cur Push Token is null");
            }
            else{
                MyLog.i("Cur Push Token - " + curPushToken);
            }
        }
        catch(Exception e)
        {
            MyLog.e("Exception - " + e.toString());
        }
    }

    /**
     * Only logs the five data keys, printing "is null" for any that are absent; nothing here
     * affects what is shown.
     */
    private static void RenderPush(RemoteMessage remoteMessage)
    {
        String fttstyle = remoteMessage.getData().get("fttstyle");
        String profileImgUrl = remoteMessage.getData().get("fttimagesrc");
        String alert = remoteMessage.getData().get("alert");
        String sound = remoteMessage.getData().get("sound");
        String fttbar = remoteMessage.getData().get("fttbar");

        MyLog.d("fttstyle : " + (fttstyle == null ? "is null" : fttstyle));
        MyLog.d("fttimagesrc : " + (profileImgUrl == null ? "is null" : profileImgUrl));
        MyLog.d("alert : " + (alert == null ? "is null" : alert));
        MyLog.d("sound : " + (sound == null ? "is null" : sound));
        MyLog.d("fttbar : " + (fttbar == null ? "is null" : fttbar));
    }

    public static void SetPushToken(String token)
    {
        curPushToken = token;
        MyLog.i("Push Token Set : " + curPushToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        try {
            RenderPush(message);

            Context context = getApplicationContext();

            // True only when the foreground process name equals this package name, so a message
            // that arrives while the app is in front produces no notification.
            if(NotificationHelper.GetActiveCurrentPackage(context))
            {
                MyLog.i("onMessageReceived - 1");
            }
            else
            {
                String fttstyle = message.getData().get("fttstyle");
                String fttbar = message.getData().get("fttbar");
                String alert = message.getData().get("alert");
                RemoteNotification notification = new RemoteNotification(fttstyle, fttbar, alert);
                MyLog.i("onMessageReceived - 2");

                Hwal2Activity.Hwal2Log("Push Message : " + message.toString());
                NotificationHelper.SendNotification(context, notification );
            }

        }
        catch(Exception e)
        {
            MyLog.e(e.toString());
        }
    }

    @Override
    public void onSendError(String messageID, Exception exception) {
        super.onSendError(messageID, exception);
    }
}
