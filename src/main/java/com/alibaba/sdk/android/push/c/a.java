/*
 * Sends push-SDK analytics hits through an AlicloudTracker held by a lazily created, process-wide
 * singleton. a(Context) builds the instance once. Only when the context's application context is
 * an Application does it get a tracker manager and a "push" tracker; otherwise the tracker stays
 * null and every report only logs an error. Each report method checks the reportEnabled switch,
 * then the tracker, then its own arguments, and only when all pass does it build a string map and
 * send one named custom hit. referenceTime is set at construction and shared by the two reports
 * that flag whether more than three seconds have passed.
 */
package com.alibaba.sdk.android.push.c;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.ams.common.logger.AmsLogger;
import com.alibaba.sdk.android.push.notification.f;
import com.alibaba.sdk.android.utils.AlicloudTracker;
import com.alibaba.sdk.android.utils.AlicloudTrackerManager;
import com.alibaba.sdk.android.utils.crashdefend.SDKMessageCallback;

import java.util.HashMap;
import java.util.Map;

public class a {
    // logger
    private static AmsLogger logger = AmsLogger.getLogger("MPS:ReportManager");
    // singleton instance
    private static volatile a instance = null;
    // tracker used to send the hits
    private AlicloudTracker tracker = null;
    /**
     * Kept alongside the tracker because crash-defend registration in a(SDKMessageCallback) goes
     * through the manager, not the tracker.
     */
    private AlicloudTrackerManager trackerManager = null;
    // reference time for the alive check
    private long referenceTime = 0;
    /**
     * The context passed at construction; it stays null when the constructor returns early, and
     * biz_push_arrive then counts the app as alive.
     */
    private Context context;
    // report switch
    private boolean reportEnabled = true;

    private a(Context context) {
        // Returning here leaves tracker, trackerManager and context null and referenceTime zero,
        // so later reports log "tracker is null" instead of throwing.
        if (context == null || !(context.getApplicationContext() instanceof Application)) {
            return;
        }
        // A fresh instance starts at zero, so this records construction time as the start of the
        // three-second window.
        if (referenceTime == 0) {
            referenceTime = System.currentTimeMillis();
        }
        this.context = context;
        trackerManager = AlicloudTrackerManager.getInstance((Application)context.getApplicationContext());
        if (trackerManager != null) {
            tracker = trackerManager.getTracker("push", "3.1.2");
        }
    }

    // true once more than 3 seconds have passed since the reference time
    private boolean isPastThreeSeconds() {
        // Example: referenceTime 1000 and now 4500 gives 3500 > 3000, so true; now 4000 gives
        // exactly 3000, so false. A zero reference is replaced by the current time and counts as
        // not yet past.
        long lastTime = referenceTime;
        long currentTime = System.currentTimeMillis();
        if (lastTime == 0) {
            referenceTime = currentTime;
            return false;
        }
        return currentTime - lastTime > 3000;
    }

    /**
     * Returns the singleton without creating it, so the result is null until a(Context) has run
     * once.
     */
    public static a a() {
        return instance;
    }

    /**
     * Double-checked locking on the class with a volatile field; only the first caller's context
     * is used, and later contexts are ignored.
     */
    public static a a(Context context) {
        if (instance == null) {
            synchronized(a.class) {
                if (instance == null) {
                    instance = new a(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sends biz_active with no argument map.
     */
    public final void b() {
        if (!reportEnabled) {
            logger.e("report switch turned off");
            return;
        }
        if (tracker != null) {
            tracker.sendCustomHit("biz_active", null);
        } else {
            logger.e("report sdk start failed due to tracker is null");
        }
    }

    public final void b(String errorCode, String errorMsg, String deviceId) {
        if (!reportEnabled) {
            logger.e("report switch turned off");
            return;
        }
        if (tracker != null) {
            // Only errorMsg is required here. A missing deviceId is sent as an empty string, and
            // errorCode is passed through as given, even null.
            if (!TextUtils.isEmpty(errorMsg)) {
                Map<String, String> argMap = new HashMap<String, String>();
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = "";
                }
                argMap.put("deviceId", deviceId);
                argMap.put("errorCode", errorCode);
                argMap.put("errorMsg", errorMsg);
                tracker.sendCustomHit("err_init", argMap);
            } else {
                logger.e("report init error failed due to invalid params");
            }
        } else {
            logger.e("report init error failed due to tracker is null");
        }
    }
    
    public final void a(String errorCode, String errorMsg, String deviceId, String api) {
        if (!reportEnabled) {
            logger.e("report switch turned off");
            return;
        }
        if (tracker != null) {
            // Unlike err_init, deviceId and api are also required here; only errorCode may be
            // empty.
            if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(errorMsg) && !TextUtils.isEmpty(api)) {
                Map<String, String> argMap = new HashMap<String, String>();
                argMap.put("deviceId", deviceId);
                argMap.put("errorCode", errorCode);
                argMap.put("errorMsg", errorMsg);
                argMap.put("api", api);
                tracker.sendCustomHit("err_vip_request", argMap);
            } else {
                logger.e("report vip request error failed due to invalid params");
            }
        } else {
            logger.e("report vip request error failed due to tracker is null");
        }
    }

    public final void a(String deviceId, String msgId, String sourceApp) {
        if (!reportEnabled) {
            logger.e("report switch turned off");
            return;
        }
        if (tracker != null) {
            if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(msgId) && !TextUtils.isEmpty(sourceApp)) {
                Map<String, String> argMap = new HashMap<String, String>();
                // isAlive is 1 only when more than three seconds have passed since referenceTime.
                boolean elapsed = isPastThreeSeconds();
                argMap.put("deviceId", deviceId);
                argMap.put("msgId", msgId);
                argMap.put("sourceApp", sourceApp);
                argMap.put("isAlive", String.valueOf(elapsed ? 1 : 0));
                tracker.sendCustomHit("biz_app_transfer", argMap);
            } else {
                logger.e("report app transfer failed due to invalid params");
            }
        } else {
            logger.e("report app transfer failed due to tracker is null");
        }
    }

    public final void a(String api, String deviceId, long cost) {
        if (!reportEnabled) {
            logger.e("report switch turned off");
            return;
        }
        if (tracker != null) {
            // A cost of zero or less is rejected along with empty strings.
            if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(api) && cost > 0) {
                Map<String, String> argMap = new HashMap<String, String>();
                // Costs are capped at 15000 before sending, so 20000 becomes 15000 and 800 stays
                // 800. The value travels as the hit's numeric argument, not in the map.
                long bucket = cost > 15000 ? 15000 : cost;
                argMap.put("deviceId", deviceId);
                argMap.put("api", api);
                tracker.sendCustomHit("perf_vip_request", bucket, argMap);
            } else {
                logger.e("report vip request time cost failed due to invalid params");
            }
        } else {
            logger.e("report vip request time cost failed due to tracker is null");
        }
    }

    public final void a(int action, String deviceId) {
        if (!reportEnabled) {
            logger.e("report switch turned off");
            return;
        }
        if (tracker != null) {
            // Only actions 1 and 2 are accepted; any other value logs invalid params.
            if (!TextUtils.isEmpty(deviceId) && (action == 1 || action == 2)) {
                Map<String, String> argMap = new HashMap<String, String>();
                argMap.put("deviceId", deviceId);
                argMap.put("action", String.valueOf(action));
                tracker.sendCustomHit("perf_transparent_activity", argMap);
            } else {
                logger.e("report transparent activity keep alive failed due to invalid params");
            }
        } else {
            logger.e("report transparent activity keep alive failed due to tracker is null");
        }
    }

    public final void a(String deviceId, String msgId, int type) {
        if (!reportEnabled) {
            logger.e("report switch turned off");
            return;
        }
        if (tracker != null) {
            if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(msgId) && (type == 2 || type == 1)) {
                Map<String, String> argMap = new HashMap<String, String>();
                // Within three seconds of referenceTime the flag falls back to f.a(context), and
                // with no context it is counted as alive.
                boolean alive = isPastThreeSeconds();
                if (!alive) {
                    alive = context == null || f.a(context);
                }
                argMap.put("deviceId", deviceId);
                argMap.put("msgId", msgId);
                argMap.put("type", String.valueOf(type));
                argMap.put("isAlive", String.valueOf(alive ? 1 : 0));
                tracker.sendCustomHit("biz_push_arrive", argMap);
            } else {
                logger.e("report push arrive failed due to invalid params");
            }
        } else {
            logger.e("report push arrive failed due to tracker is null");
        }
    }

    /**
     * Sets appKey as a global tracker property. Unlike the report methods, this ignores
     * reportEnabled, and an empty key is skipped without a log.
     */
    public final void a(String appKey) {
        if (tracker != null) {
            if (!TextUtils.isEmpty(appKey)) {
                tracker.setGlobalProperty("appKey", appKey);
            }
        } else {
            logger.e("set appkey failed due to tracker is null");
        }
    }

    /**
     * Returns false when no tracker manager exists; otherwise it returns whatever
     * registerCrashDefend reports for the push module.
     */
    public final boolean a(SDKMessageCallback callback) {
        if (trackerManager != null) {
            return trackerManager.registerCrashDefend("push", "3.1.2", 10, 5, callback);
        }
        return false;
    }

    /**
     * Writes under the class lock, while the report methods read the flag without locking.
     */
    public final void a(boolean enabled) {
        synchronized(a.class) {
            reportEnabled = enabled;
        }
    }
}
