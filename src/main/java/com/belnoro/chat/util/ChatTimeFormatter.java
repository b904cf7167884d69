/*
 * Formats message timestamps for the chat list. A time on today's local day shows as HH:mm, the
 * previous day shows as "昨天 " followed by HH:mm, and anything older shows the full date and time.
 * Day numbers come from shifting epoch milliseconds by the default time zone's offset and dividing
 * by the milliseconds in a day.
 */
package com.belnoro.chat.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ChatTimeFormatter {
    /**
     * Local calendar days are compared, so the day before today is "yesterday" across months too.
     * A time on a later day than today matches no branch and returns an empty string.
     */
    public static String formatChatTime(long sendTime) {
        long nowTime = System.currentTimeMillis();
        long sendDay = getDayNumber(sendTime);
        long nowDay = getDayNumber(nowTime);
        String formatTime = new String();
        if (sendDay == nowDay) {
            formatTime = formatHourMinute(sendTime);
        } else if ((nowDay - sendDay) == 1) {
            formatTime = "昨天 " + formatHourMinute(sendTime);
        } else if ((nowDay - sendDay) >= 2) {
            formatTime = formatFullDate(sendTime);
        }
        return formatTime;
    }

    public static String formatFullDate(long time) {
        // A new SimpleDateFormat on each call means callers share no mutable formatter state.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(new Date(time));
    }

    public static String formatHourMinute(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(new Date(time));
    }

    private static long getDayNumber(long time) {
        // Example: a time 16 hours into a UTC day, with a +8 hour offset, moves to the start of
        // the next local day and so gets the next day number.
        return (time + TimeZone.getDefault().getOffset(time)) / (24 * 60 * 60 * 1000L);
    }

    /**
     * Parses the two-digit "dd" text, so both "05" and "5" give 5. If formatting returned empty
     * text, the current day of the month is used instead.
     */
    public static int getDayOfMonth(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        Date date = new Date(time);
        String temp = sdf.format(date);
        if (TextUtils.isEmpty(temp)) {
            Date curDate = new Date(System.currentTimeMillis());
            temp = sdf.format(curDate);
        }
        return Integer.parseInt(temp);
    }
}
