/*
 * Logs every activity lifecycle transition except state saving under SDLActivity.logTag. On each
 * resume it also records the activity as SDLActivity.foregroundActivity and moves any running
 * camera preview onto that activity's WindowManager. It receives callbacks only once registered
 * with the Application, and it shares state with SDLActivity only through those static fields.
 */
package com.galberia.xchatkit;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

final class ActivityLifecycleLogger implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.e(SDLActivity.logTag, "onActivityCreated " + activity.getClass().getName());
    }
    @Override
    public void onActivityStarted(Activity activity) {
        Log.e(SDLActivity.logTag, "onActivityStarted " + activity.getClass().getName());
    }
    @Override
    public void onActivityResumed(Activity activity) {
        // Set on every resume and never cleared here, so it keeps the last resumed activity even
        // after that activity pauses or is destroyed.
        SDLActivity.foregroundActivity = activity;
        Log.e(SDLActivity.logTag, "onActivityResumed " + activity.getClass().getName());

        // re-attach the preview to the resumed activity's window
        if (SDLActivity.cameraCapturer != null) {
            SDLActivity.cameraCapturer.setPreviewParent(null);
            SDLActivity.cameraCapturer.setPreviewParent(SDLActivity.foregroundActivity.getWindowManager());
        }
    }
    @Override
    public void onActivityPaused(Activity activity) {
        Log.e(SDLActivity.logTag, "onActivityPaused " + activity.getClass().getName());
    }
    @Override
    public void onActivityStopped(Activity activity) {
        Log.e(SDLActivity.logTag, "onActivityStopped " + activity.getClass().getName());
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.e(SDLActivity.logTag, "onActivityDestroyed " + activity.getClass().getName());
    }
}
