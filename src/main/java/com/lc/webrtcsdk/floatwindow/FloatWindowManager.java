package com.lc.webrtcsdk.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The overlay permission that the float windows need (Android M and later).
 */
public class FloatWindowManager {
    /**
     * VideoFrameActivity's onActivityResult waits for this request code.
     */
    private static final int REQUEST_CODE = 495;
    private static final FloatWindowManager INSTANCE = new FloatWindowManager();

    public static FloatWindowManager getInstance() {
        return INSTANCE;
    }

    public boolean checkPermission(Context context) {
        // canDrawOverlays exists only from M on. Earlier versions count the permission as held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public void applyPermission(Activity activity) {
        // The package URI opens this app's own overlay setting, not the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        // The result does not tell whether the user allowed it; call checkPermission again.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
