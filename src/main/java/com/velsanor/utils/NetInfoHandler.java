package com.velsanor.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Handler for network-info work on the main thread; its pending work is dropped when the activity
 * it serves is destroyed.
 */
public class NetInfoHandler extends Handler {

    public NetInfoHandler() {
        // The main looper, so posted work runs on the UI thread whichever thread creates the
        // handler.
        super(Looper.getMainLooper());
    }

    public void onDestory(Activity activity) {
        // A null token removes every pending callback and message on this handler.
        removeCallbacksAndMessages(null);
    }

}
