// Stand-in for the in-house environment switcher (com.env): no switch menu here; each call goes to the log, tag "EnvSwitchConfig".
package com.env;

import android.app.Activity;
import android.util.Log;

public class EnvSwitchConfig {
    private static final String TAG = "EnvSwitchConfig";
    private static final EnvSwitchConfig INSTANCE = new EnvSwitchConfig();

    public static EnvSwitchConfig shareInstance() {
        return INSTANCE;
    }

    public void initActivity(Activity activity) {
        Log.i(TAG, "initActivity " + activity.getClass().getName());
    }

    public void setCanSwitchInRelease(boolean canSwitch) {
        Log.i(TAG, "canSwitchInRelease " + canSwitch);
    }
}
