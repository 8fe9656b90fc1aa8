/*
 * Receives the scheduled alarm broadcasts and, unless the stored push options block them, posts a
 * notification built from the intent extras. The option store is loaded on the first receive and
 * then kept in the receiver's field.
 */
package com.dalritra.hwal2.AndroidHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Hwal2Broadcast extends BroadcastReceiver {
    private Hwal2Option mOptionInfo = null;

    /**
     * Push value 0 blocks everything. When NightPush is 0, delivery is allowed only from 08:00 to
     * 21:00.
     */
    private boolean checkPushOnOff(Context context)
    {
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

                // Formatting and then parsing "HH:mm" drops the date, so all three Dates are times
                // of day on the same base day and can be compared directly.
                Date nowTimeDate = formatter.parse(dateStr);
                                                                      //끝 시간
                Date nightTime = formatter.parse("21:00");
                                                                      //시작 시간
                Date dayTime = formatter.parse("8:00");

                // 21:00 passes, 21:30 fails because nightTime is before it, and 07:59 fails
                // because dayTime is after it.
                return !nightTime.before( nowTimeDate ) && !dayTime.after( nowTimeDate );
            }
        }
        catch (Exception e)
        {
            e.setStackTrace(null);
        }

        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(checkPushOnOff(context) == false)
            return;

        Bundle bundle = intent.getExtras();
        Hwal2Activity.Hwal2Log("Alarm Bundle : " + bundle.toString());
        Hwal2Activity.Hwal2Log("Alarm Message : " + bundle.getString("alert"));
        // The extras bundle becomes a RemoteNotification, posted through the application context
        // rather than the receiver's context.
        NotificationHelper.SendNotification(context.getApplicationContext(), new RemoteNotification(bundle));
    }
}
