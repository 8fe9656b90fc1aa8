/*
 * Holds one push message's title and body as colored Spannables, its notification id and the group
 * tag that NotificationHelper posts it under. The text comes either from a Bundle through
 * InitializeTextStyle or directly from three strings. In both cases "fttstyle" is a
 * comma-separated list: entries starting with "bc" color the whole title, and all other entries
 * color the whole body. Ids come from a static counter shared by all instances. The no-argument
 * constructor leaves title and message null and the id at -1.
 */
package com.dalritra.hwal2.AndroidHelper;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorInt;

public class RemoteNotification {

    /**
     * Fixed ID for the group summary. Per-message IDs come from the epoch seconds in the
     * constructors, moved on past the last ID given so that each message keeps its own.
     */
    public static final int TYPE_STACK = -1000;
    /**
     * Last id handed out; read and written only inside the synchronized nextNotificationId.
     */
    private static int sLastNotificationId;

    protected Bundle mExtrasBundle;
    /**
     * Stays -1 unless a constructor with arguments assigns an id.
     */
    protected int mUserNotificationId = -1;

    private Spannable title;
    private Spannable message;

    public RemoteNotification()
    {

    }

    /**
     * Reads the "fttstyle", "fttbar" and "alert" keys of the bundle; a missing title or body is empty.
     */
    public RemoteNotification(Bundle extrasBundle) {
        mExtrasBundle = extrasBundle;
        mUserNotificationId = nextNotificationId();
        InitializeTextStyle();
    }

    protected RemoteNotification(String fttStyle, String fttBar, String alert){
        if (fttBar == null) fttBar = "";
        if (alert == null) alert = "";

        title = new SpannableString(fttBar);
        message = new SpannableString(alert);

        // The bundle stays empty, so getTitleText returns null for messages built this way; the
        // text lives only in the Spannables.
        mExtrasBundle = new Bundle();
        mUserNotificationId = nextNotificationId();

        if( fttStyle != null && !fttStyle.isEmpty() ) {
            String []styles = fttStyle.split(",");

            // Each entry is a prefix and a color separated by ':'; the span covers the full text,
            // from 0 to its length.
            for (int i = 0; i < styles.length; i++) {
                if (styles[i].startsWith("bc")) {
                    title.setSpan(new ForegroundColorSpan(getStringToColorInt(styles[i])), 0, fttBar.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    message.setSpan(new ForegroundColorSpan(getStringToColorInt(styles[i])), 0, alert.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * Uses the current epoch second unless that would not exceed the last id. For example, two
     * messages in second t get t and t+1, and a third arriving in t+1 gets t+2.
     */
    private static synchronized int nextNotificationId() {
        sLastNotificationId = Math.max((int) (System.currentTimeMillis() / 1000), sLastNotificationId + 1);
        return sLastNotificationId;
    }

    /**
     * Uses only the part after the first ':'. With no colon, index 1 throws
     * ArrayIndexOutOfBoundsException, and Color.parseColor throws IllegalArgumentException for an
     * unknown color; neither is caught here.
     */
    @ColorInt
    private int getStringToColorInt(String argb)
    {
        String[] fttList = argb.split(":");
        return Color.parseColor(fttList[1]);
    }

    public void InitializeTextStyle(){
        String fttStyle = getBundle().getString("fttstyle");
        // Bundle.getString with a default returns "" both when the key is absent and when it maps
        // to null.
        String fttBar = getBundle().getString("fttbar", "");
        String alert = getBundle().getString("alert", "");

        title = new SpannableString(fttBar);
        message = new SpannableString(alert);

        if( fttStyle != null && !fttStyle.isEmpty() ) {
            String []styles = fttStyle.split(",");

            for (int i = 0; i < styles.length; i++) {
                if (styles[i].startsWith("bc")) {
                    title.setSpan(new ForegroundColorSpan(getStringToColorInt(styles[i])), 0, fttBar.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    message.setSpan(new ForegroundColorSpan(getStringToColorInt(styles[i])), 0, alert.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    /**
     * Creates the bundle on first use, so the getters also work after the no-argument constructor.
     */
    Bundle getBundle() {
        if (mExtrasBundle == null) {
            mExtrasBundle = new Bundle();
        }
        return mExtrasBundle;
    }

    public Spannable getMessageStyleText(){
        return message;
    }

    public Spannable getTitleStyleText(){
        return title;
    }

    public String getTitleText()
    {
        // Unstyled title for the ticker; null when "fttbar" is absent from the bundle.
        return getBundle().getString("fttbar");
    }


    public String getUserNotificationGroup() {
        // Every message gets the same group, so it is the notification tag too, and only the
        // per-message id keeps notifications apart.
        return "hwal2";
    }

    public int getUserNotificationId() {
        return mUserNotificationId;
    }

}
