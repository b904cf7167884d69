/*
 * Exposes the screenshot-related native module to React Native by creating one RNForbidShotModule
 * for each ReactApplicationContext passed in. The package adds no view managers.
 */
package com.prirero.forbidshot;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNForbidShotPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new RNForbidShotModule(reactContext));
  }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list means this package provides no native UI components.
        return Collections.emptyList();
    }
}
