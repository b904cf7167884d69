package com.belnoro.chat.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatTimeFormatter {
    /**
     * Only the day-of-month numbers are compared. A negative difference, such as sent on the 31st
     * and viewed on the 1st, matches no branch and returns an empty string; the same day number in
     * another month counts as today.
     */
    public static String formatChatTime(long sendTime) {
        long nowTime = System.currentTimeMillis();
        int sendDay = getDayOfMonth(sendTime);
        int nowDay = getDayOfMonth(nowTime);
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
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date(time);
        String formatTime = sdf.format(date);
        return formatTime;
    }

    public static String formatHourMinute(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date date = new Date(time);
        String formatTime = sdf.format(date);
        return formatTime;
    }

    public static int getDayOfMonth(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        Date date = new Date(time);
        String temp = sdf.format(date);
        if (TextUtils.isEmpty(temp)) {
            Date curDate = new Date(System.currentTimeMillis());
            temp = sdf.format(curDate);
        }
        int day = Integer.parseInt(temp);
        return day;
    }
}
