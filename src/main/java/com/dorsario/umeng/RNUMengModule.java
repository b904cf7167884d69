/*
 * Bridges JavaScript analytics calls to MobclickAgent: page start and end pass a page name
 * straight through, and onEvent unpacks a map into one of three onEvent forms. It registers under
 * the name "RNUMengManager", which JavaScript uses to reach it.
 */
package com.dorsario.umeng;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class RNUMengModule extends ReactContextBaseJavaModule {

    private final String MODULE_NAME = "RNUMengManager";
    private final String EVENT_ID = "eventId";
    private final String EVENT_LABEL = "label";
    private final String EVENT_ARGS = "args";

    public RNUMengModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void onPageStart(String name){
        MobclickAgent.onPageStart(name);
    }

    @ReactMethod
    public void onPageEnd(String name){
        MobclickAgent.onPageEnd(name);
    }

    @ReactMethod
    public void onEvent(ReadableMap map){
        if (map == null) return;

        Map<String, String> keyValue = new HashMap<>();
        String eventId;
        String label;

        ReadableMap args;
        ReadableMapKeySetIterator iterator;

        if (map.hasKey(EVENT_ID)){
            eventId = map.getString(EVENT_ID);
        }else{
            // Without an eventId nothing is recorded.
            return;
        }

        // A label takes precedence: when present, args is ignored even if given.
        if (map.hasKey(EVENT_LABEL)){
            label = map.getString(EVENT_LABEL);
            MobclickAgent.onEvent(getReactApplicationContext(), eventId, label);
        }else if(map.hasKey(EVENT_ARGS)){
            args = map.getMap(EVENT_ARGS);
            iterator = args.keySetIterator();

            while (iterator.hasNextKey()){
                String key = iterator.nextKey();
                // Only string values are kept, so numbers, booleans and nested maps are dropped:
                // args {item:"a", count:2} sends only {item:"a"}.
                if (args.getType(key) == ReadableType.String){
                    keyValue.put(key, args.getString(key));
                }
            }

            // If no string value survives, the event is sent with its id alone rather than with an
            // empty map.
            if (!keyValue.isEmpty()){
                MobclickAgent.onEvent(getReactApplicationContext(), eventId, keyValue);
            }else {
                MobclickAgent.onEvent(getReactApplicationContext(), eventId);
            }

        }else{
            // A map holding only eventId sends the bare event.
            MobclickAgent.onEvent(getReactApplicationContext(), eventId);
        }
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
