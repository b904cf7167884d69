// Stand-in for Alibaba Cloud's analytics tracker (not served): keeps the hits it is sent.
package com.alibaba.sdk.android.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlicloudTracker {
    public static class Hit {
        public final String event;
        public final long value;
        public final Map<String, String> args;

        Hit(String event, long value, Map<String, String> args) {
            this.event = event;
            this.value = value;
            this.args = args;
        }
    }

    public final List<Hit> hits = new ArrayList<>();
    public final Map<String, String> globalProperties = new HashMap<>();

    public synchronized void sendCustomHit(String event, Map<String, String> args) {
        hits.add(new Hit(event, 0, args));
    }

    public synchronized void sendCustomHit(String event, long value, Map<String, String> args) {
        hits.add(new Hit(event, value, args));
    }

    public synchronized void setGlobalProperty(String key, String value) {
        globalProperties.put(key, value);
    }
}
