// Stand-in for Umeng's UMConfigure (the served aar fails the JVM's verifier and reports only to Umeng's servers): logs the set-up.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, int deviceType, String appkey) {
        Log.i("UMConfigure", "init " + context.getPackageName() + " device " + deviceType + " appkey " + appkey);
    }
}
