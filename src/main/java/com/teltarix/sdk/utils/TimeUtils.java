package com.teltarix.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Clock-time helpers for the anti-addiction rules. Times are "HH:mm:ss" (or "HH:mm"); a date in
 * front, separated by a space, is ignored.
 */
public class TimeUtils {

    private static final int MINUTES_OF_DAY = 24 * 60;

    /**
     * The device's time of day, "HH:mm:ss".
     */
    public static String getTimeShort() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Whether time lies in range "HH:mm-HH:mm", start inclusive and end exclusive. A range whose
     * end is before its start runs past midnight ("22:00-08:00").
     */
    public static boolean isInTime(String range, String time) {
        String[] parts = range.split("-");
        int start = toMinutes(parts[0]);
        int end = toMinutes(parts[1]);
        int now = toMinutes(time);
        if (start <= end) {
            return start <= now && now < end;
        }
        return now >= start || now < end;
    }

    /**
     * The difference in minutes between two times of day, taken the short way round midnight.
     */
    public static long getTime(String time1, String time2) {
        int diff = Math.abs(toMinutes(time1) - toMinutes(time2));
        return Math.min(diff, MINUTES_OF_DAY - diff);
    }

    private static int toMinutes(String time) {
        String t = time.trim();
        t = t.substring(t.lastIndexOf(' ') + 1);
        String[] hm = t.split(":");
        return Integer.parseInt(hm[0].trim()) * 60 + Integer.parseInt(hm[1].trim());
    }
}
