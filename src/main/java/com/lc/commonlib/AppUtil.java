/*
 * Static checks: null and empty-string tests, a main-thread test that compares the calling
 * thread's looper with the main one, and a foreground test over the running app processes.
 */
package com.lc.commonlib;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import java.util.List;

public class AppUtil {

    public static boolean checkNull(Object obj) {
        return obj == null;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * True while a process of this app runs with foreground importance.
     */
    public static boolean isRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        // No activity service and no process list both count as not in the foreground.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // The process name must equal the package name exactly, so a process named with the
            // package plus a colon suffix is never matched.
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && context.getPackageName().equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
