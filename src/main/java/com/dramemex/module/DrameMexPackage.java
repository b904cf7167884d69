/*
 * Each call to createNativeModules makes a new DrameMexModule bound to the React context passed
 * in, and createViewManagers returns a new empty list.
 */
package com.dramemex.module;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers DrameMexModule with React Native. The package has no views.
 */
public class DrameMexPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The explicit type argument makes Arrays.asList return a List<NativeModule> rather than a
        // list of the module's own class.
        return Arrays.<NativeModule>asList(
                new DrameMexModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }
}
