// Stand-in for the in-house push set-up (com.rnpush): no push service here; the set-up call goes to the log, tag "PushManager".
package com.rnpush.push;

import android.app.Application;
import android.util.Log;

public class PushManager {
    private static final String TAG = "PushManager";

    public static void init(Application application, String appKey, String appSecret, String channel) {
        Log.i(TAG, "init " + appKey + " " + appSecret + " " + channel);
    }
}
