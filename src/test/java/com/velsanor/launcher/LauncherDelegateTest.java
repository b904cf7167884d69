package com.velsanor.launcher;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

/**
 * The launch step: IJSBundle.onBundleLoadFinish once the React instance is ready, and not after
 * the delegate is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LauncherDelegateTest.App.class)
public class LauncherDelegateTest {

    public static class App extends Application implements ReactApplication {
        private final ReactNativeHost mHost = new ReactNativeHost(this) {
            @Override
            public boolean getUseDeveloperSupport() {
                return false;
            }

            @Override
            protected List<ReactPackage> getPackages() {
                return Collections.emptyList();
            }
        };

        @Override
        public ReactNativeHost getReactNativeHost() {
            return mHost;
        }
    }

    private int mFinished;

    private LauncherDelegate created() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        LauncherDelegate delegate = new LauncherDelegate(activity, () -> mFinished++);
        delegate.onCreate();
        return delegate;
    }

    private ReactInstanceManager manager() {
        return ((App) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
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
        created();
        assertEquals(1, mFinished);
    }
}
