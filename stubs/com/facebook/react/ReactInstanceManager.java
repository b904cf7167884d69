// Stand-in for React Native's ReactInstanceManager: makes the one React context (no JS engine, no bundle), keeps the packages and tells its listeners.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private ReactContext mCurrentReactContext;
    private final List<ReactInstanceEventListener> mListeners = new CopyOnWriteArrayList<>();

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages;
    }

    public List<ReactPackage> getPackages() {
        return mPackages;
    }

    /**
     * There is no bundle to load, so the context is made at once, once, and the listeners told.
     */
    public void createReactContextInBackground() {
        if (mCurrentReactContext == null) {
            mCurrentReactContext = new ReactApplicationContext(mApplication);
            for (ReactInstanceEventListener listener : mListeners) {
                // Listeners run here on the calling thread, unlike React Native, which calls them
                // on the UI thread.
                listener.onReactContextInitialized(mCurrentReactContext);
            }
        }
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.remove(listener);
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }
}
