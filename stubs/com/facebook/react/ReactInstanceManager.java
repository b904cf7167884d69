// Stand-in for React Native's ReactInstanceManager: makes the one React context (no JS engine, no bundle) and keeps the packages.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private ReactContext mCurrentReactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages;
    }

    public List<ReactPackage> getPackages() {
        return mPackages;
    }

    /**
     * There is no bundle to load, so the context is made at once, once.
     */
    public void createReactContextInBackground() {
        if (mCurrentReactContext == null) {
            mCurrentReactContext = new ReactApplicationContext(mApplication);
        }
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }
}
