// Stand-in for Alibaba Cloud's tracker manager (not served): one tracker per SDK name and version.
package com.alibaba.sdk.android.utils;

import android.app.Application;

import com.alibaba.sdk.android.utils.crashdefend.SDKMessageCallback;

import java.util.HashMap;
import java.util.Map;

public class AlicloudTrackerManager {
    private static AlicloudTrackerManager instance;
    private final Map<String, AlicloudTracker> trackers = new HashMap<>();

    public static synchronized AlicloudTrackerManager getInstance(Application application) {
        if (instance == null) {
            instance = new AlicloudTrackerManager();
        }
        return instance;
    }

    public synchronized AlicloudTracker getTracker(String sdkId, String version) {
        String key = sdkId + ":" + version;
        if (!trackers.containsKey(key)) {
            trackers.put(key, new AlicloudTracker());
        }
        return trackers.get(key);
    }

    /** No crash defence runs here: registering always succeeds and the callback is never called. */
    public boolean registerCrashDefend(String sdkId, String version, int limitCount, int limitTime, SDKMessageCallback callback) {
        return true;
    }
}
