/*
 * Counts onBundleLoadFinish calls from LauncherDelegate instances on a created Activity while the
 * app's React instance is made ready with createReactContextInBackground, which here finishes
 * before the call returns.
 */
package com.velsanor.launcher;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launch step: IJSBundle.onBundleLoadFinish once the React instance is ready, and not after
 * the delegate is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherDelegateTest {

    /**
     * JUnit runs each test method on a new instance, so the count starts at zero in both tests.
     */
    private int mFinished;

    private LauncherDelegate created() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        LauncherDelegate delegate = new LauncherDelegate(activity, () -> mFinished++);
        delegate.onCreate();
        return delegate;
    }

    private ReactInstanceManager manager() {
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Test
    public void finishesOnceWhenTheReactInstanceBecomesReady() {
        created();
        assertEquals(0, mFinished);
        manager().createReactContextInBackground();
        assertEquals(1, mFinished);
    }

    @Test
    public void finishesAtOnceWhenReadyAndNotAfterDestroy() {
        created().onDestroy();
        manager().createReactContextInBackground();
        assertEquals(0, mFinished);
        // A delegate made after the instance is ready finishes during its own onCreate, while the
        // destroyed first delegate adds nothing.
        created();
        assertEquals(1, mFinished);
    }
}
