package com.velsanor.launcher;

import android.app.Activity;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;

/**
 * The launcher activity's start step: waits until the React instance is ready, then tells the
 * IJSBundle, once, that the bundle has finished loading.
 */
public class LauncherDelegate implements IActivityLifeCycle, ReactInstanceManager.ReactInstanceEventListener {

    private final Activity mActivity;
    private final IJSBundle mJSBundle;
    /**
     * Null until onCreate; onDestroy relies on that.
     */
    private ReactInstanceManager mReactInstanceManager;

    public LauncherDelegate(Activity activity, IJSBundle jsBundle) {
        mActivity = activity;
        mJSBundle = jsBundle;
    }

    @Override
    public void onCreate() {
        // The application is known only once the activity is attached, not when this is made.
        mReactInstanceManager = ((ReactApplication) mActivity.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        // If the context already exists, its event has fired and will not come again, so the
        // bundle is reported at once.
        if (mReactInstanceManager.getCurrentReactContext() != null) {
            mJSBundle.onBundleLoadFinish();
        } else {
            mReactInstanceManager.addReactInstanceEventListener(this);
        }
    }

    @Override
    public void onReactContextInitialized(ReactContext context) {
        // Removed before reporting, so a later context (after a reload) does not report the bundle
        // a second time.
        mReactInstanceManager.removeReactInstanceEventListener(this);
        mJSBundle.onBundleLoadFinish();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // Null if onCreate never ran. Otherwise the listener is removed so the manager holds no
        // reference to a finished activity.
        if (mReactInstanceManager != null) {
            mReactInstanceManager.removeReactInstanceEventListener(this);
        }
    }

}
