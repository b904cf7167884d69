package com.prirero.forbidshot;

import android.app.Activity;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Blocks screenshots and screen recording of the current activity (FLAG_SECURE) and lifts the
 * block again. Without a current activity the calls do nothing.
 */
public class RNForbidShotModule extends ReactContextBaseJavaModule {

    public RNForbidShotModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // The JavaScript side finds the module under this name, so changing it breaks every
        // caller.
        return "RNForbidShot";
    }

    @ReactMethod
    public void forbid() {
        setSecure(true);
    }

    @ReactMethod
    public void allow() {
        setSecure(false);
    }

    private void setSecure(final boolean secure) {
        // Read on each call: the module outlives activities, so the current one may differ between
        // calls or be null.
        final Activity activity = getCurrentActivity();
        if (activity == null) return;

        // Window flags may only be changed on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag belongs to this window only. An activity opened later starts without
                // it, so forbid must be called for it again.
                if (secure) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        });
    }
}
