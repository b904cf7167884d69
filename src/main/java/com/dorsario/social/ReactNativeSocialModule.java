package com.dorsario.social;

import com.dorsario.social.base.ISocialShareCallback;
import com.dorsario.social.base.PlatformConfig;
import com.dorsario.social.base.ShareParams;
import com.dorsario.social.base.response.ShareResp;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

/**
 * Offers PlatformConfig's share and its available channels to JS.
 */
public class ReactNativeSocialModule extends ReactContextBaseJavaModule {

    public ReactNativeSocialModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * JS finds this module under this name, so renaming it breaks the JS side.
     */
    @Override
    public String getName() {
        return "ReactNativeSocial";
    }

    /**
     * Resolves with the share result map of BaseResp.format() (title, url, content and image are
     * read from params).
     */
    @ReactMethod
    public void share(String channel, ReadableMap params, final Promise promise) {
        // The promise is only resolved here, never rejected; it stays pending until onShareResult
        // is called.
        PlatformConfig.getInstance().share(channel, new ShareParams(params), new ISocialShareCallback() {
            @Override
            public void onShareResult(ShareResp response) {
                promise.resolve(response.format());
            }
        });
    }

    /**
     * Resolves with a map holding true under each available channel name.
     */
    @ReactMethod
    public void getAvailableChannels(Promise promise) {
        WritableMap channels = Arguments.createMap();
        // A channel that is not available is absent from the map, not false, and no channels give
        // an empty map.
        for (String channel : PlatformConfig.getInstance().getAvailableChannels()) {
            channels.putBoolean(channel, true);
        }
        promise.resolve(channels);
    }
}
