package com.dalritra.hwal2.AndroidHelper;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This service receives the GCM data from the registered app on the GCM server
 * and calls onMessageReceived when it gets the data. This function calls the
 * NotificationHelper to display the notification.
 */
public class Hwal2GcmListenerService extends GcmListenerService {
    private Hwal2Option mOptionInfo;


    /**
     * Same rule as Hwal2Broadcast: false when push is off, and with night push off, false outside
     * 08:00–21:00 local time. Only the time of day is compared.
     */
    private boolean checkPushOnOff()
    {
        Context context = getApplicationContext();
        // Cached after the first load, so later writes to the option file are not seen by this
        // service instance.
        if( mOptionInfo == null )
        {
            mOptionInfo = new Hwal2Option(context);
        }

        if(mOptionInfo.GetOption(Hwal2Option.PUSH) == 0)
            return false;

        //밤의 알림 설정값 검사
        try {
            if(mOptionInfo.GetOption(Hwal2Option.NIGHTPUSH) == 0) {
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                long nowTime = System.currentTimeMillis();
                Date date = new Date(nowTime);
                String dateStr = formatter.format(date);
                Hwal2Activity.Hwal2Log("Now Time : "+dateStr);

                Date nowTimeDate = formatter.parse(dateStr);
                //끝 시간
                Date nightTime = formatter.parse("21:00");
                //시작 시간
                Date dayTime = formatter.parse("8:00");

                return !nightTime.before( nowTimeDate ) && !dayTime.after( nowTimeDate );
            }
        }
        catch (Exception e)
        {
            e.setStackTrace(null);
        }

        return true;
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs. For
     *             Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        if(checkPushOnOff() == false)
            return;
        // The message is dropped when GetActiveCurrentPackage returns true. Otherwise it is shown
        // using the application context.
        if(NotificationHelper.GetActiveCurrentPackage(getApplicationContext()))
            return;

        Hwal2Activity.Hwal2Log("GCM Message : " + data.toString());
        NotificationHelper.SendNotification(getApplicationContext(), new RemoteNotification(data));
    }

    /**
     * Deleted messages, upstream send results and send errors are all ignored.
     */
    @Override
    public void onDeletedMessages()
    {

    }

    @Override
    public void onMessageSent(String msgId)
    {

    }

    @Override
    public void onSendError(String msgId, String error) {

    }
}
