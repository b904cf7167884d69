/*
 * Each call to createNativeModules builds a new ReactNativeSocialModule bound to the given React
 * context, and createViewManagers returns a new, empty list.
 */
package com.dorsario.social;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers ReactNativeSocialModule with React Native; the package has no views.
 */
public class ReactNativeSocialPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The explicit type argument makes Arrays.asList return a List<NativeModule> and not a
        // list of the concrete module class.
        return Arrays.<NativeModule>asList(
                new ReactNativeSocialModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }
}
