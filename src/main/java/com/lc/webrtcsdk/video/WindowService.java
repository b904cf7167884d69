/*
 * Keeps a call going outside the call screen: it holds the call state shared with
 * VideoFrameActivity in static fields and turns VideoManager's membership and end events into
 * calls on a single registered WindowListener. While no listener is set it updates the member list
 * itself and drives CallController for the float window. An application-wide lifecycle callback
 * mutes the camera when the app goes to the background during a conference and restores it on
 * return; initWithApplication must run for it to be active, and onDestroy removes it along with
 * the service's other listeners. A local broadcast reports a refused call and resets the state.
 */
package com.lc.webrtcsdk.video;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lc.commonlib.PoolThreads;
import com.lc.webrtcsdk.VideoManager;
import com.lc.webrtcsdk.controler.CallController;
import com.lc.webrtcsdk.listener.VideoListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WindowService extends Service {

    /**
     * Static flags read and written by both classes; conferenceIds holds member ids, the user's
     * own webrtc id included, and resetCallState sets every field back to its default.
     */
    public static class CallState {

        public static boolean micMuted;
        public static boolean screenSharing;
        public static boolean cameraMuted;
        public static boolean loudspeakerOn;
        public static List<String> conferenceIds = new ArrayList<>();
        public static boolean pendingReset = false;
    }

    private static Application application;
    private static CallController callController;
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // Number of started but not yet stopped activities: 0 to 1 is the app coming to the
        // foreground, 1 to 0 going to the background.
        private int activityCount = 0;
        // Whether going to the background muted the camera, which only then coming back turns on.
        private boolean cameraMutedInBackground;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The muted-then-unmuted calls turn on the camera the background muted and the mic
            // the user left on; what the user muted stays muted.
            if (activityCount == 0 && WebRtcVideoBase.inConference) {
                VideoManager.getInstance().agentVideoForeground();
                if (cameraMutedInBackground) {
                    VideoManager.getInstance().muteCamera(true);
                    VideoManager.getInstance().muteCamera(false);
                    WindowService.CallState.cameraMuted = false;
                }
                if (!WindowService.CallState.micMuted) {
                    VideoManager.getInstance().muteMicphone(true);
                    VideoManager.getInstance().muteMicphone(false);
                }
            }
            // Incremented after the check, so the check sees the count from before this start.
            activityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            activityCount--;
            if (activityCount == 0 && WebRtcVideoBase.inConference) {
                VideoManager.getInstance().agentVideoBackground();
                // Example: camera on when the app goes to the background sets this flag true and
                // mutes the camera; on return the camera is cycled back on. If the user had muted
                // it, the flag is false and it stays muted.
                cameraMutedInBackground = !WindowService.CallState.cameraMuted;
                if (!WindowService.CallState.cameraMuted) {
                    boolean mute = !WindowService.CallState.cameraMuted;
                    VideoManager.getInstance().muteCamera(mute);
                    WindowService.CallState.cameraMuted = mute;
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };
    /**
     * Single static listener set by addListener; while null, videoListener updates CallState
     * itself.
     */
    private static WindowListener listener;
    /**
     * Member whose stream the float window shows, passed to CallController.startCall.
     */
    private static String activeId;
    /**
     * Set when the float window starts; removeConference restarts a call on the new activeId only
     * while this is true.
     */
    private static boolean floatWindowStarted;
    private RtcEventReceiver eventReceiver;


    public WindowService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 a notification needs a channel, and startForeground runs the service in the
        // foreground with that notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("float_window_id", "float_window_name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(this, "float_window_id").build();
            startForeground(2737473, notification);
        }
        //注册通话回调
        registerVideoListener();
        //通话控制器初始化
        initCallController();
        //注册事件接收模块
        registerEventReceiver();
    }

    private void registerEventReceiver() {
        eventReceiver = new RtcEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lc.rtc.event");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(eventReceiver, filter);
    }

    private void registerVideoListener() {
        if (videoListener != null) {
            VideoManager.getInstance().addVideoListener(videoListener);
        }
    }

    /**
     * 全局初始化
     *
     * @param application
     */
    public static void initWithApplication(Application application) {
        // Must run before background muting works; onDestroy unregisters the same callback object.
        if (application == null) {
            throw new NullPointerException("application is null");
        }
        WindowService.application = application;
        WindowService.application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoListener != null) {
            VideoManager.getInstance().removeVideoListener(videoListener);
        }
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        if (eventReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(eventReceiver);
        }
    }

    private void initCallController() {
        // The controller is static and created once, with the first service instance as its
        // context.
        if (callController == null) {
            callController = CallController.getInstance(this);
        }
    }

    public static void startFloatWindow() {
        // Work is posted to PoolThreads' main executor; activeId defaults to the user's own id and
        // is replaced by another member at random when more than one is present.
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                floatWindowStarted = true;
                activeId = WebRtcVideoBase.currentUser.getWebrtcId();
                if (CallState.conferenceIds.size() > 1) {
                    pickRandomActiveId(CallState.conferenceIds.size());
                }
                if (callController != null) {
                    callController.startCall(activeId);
                }
            }
        });
    }

    /**
     * Draws random indexes until one differs from the user's own id, recursing on each hit, so it
     * needs at least one other id in the first length entries. Example: [own, B, C] with length 3
     * ends on B or C.
     */
    private static void pickRandomActiveId(int length) {
        Random random = new Random();
        activeId = CallState.conferenceIds.get(random.nextInt(length));
        if (activeId.equals(WebRtcVideoBase.currentUser.getWebrtcId())) {
            pickRandomActiveId(length);
        }
    }


    private VideoListener videoListener = new VideoListener() {
        @Override
        public void onVideoCallStart() {
            super.onVideoCallStart();
        }

        @Override
        public void onVideoCallEnd() {
            // The listener is told first so the activity can close, then the shared state is
            // reset.
            if (listener != null) {
                listener.onCallEnded();
            }
            resetCallState();
        }

        @Override
        public void addConference(String conferenceId) {
            Log.d("WindowService", "add:" + conferenceId);
            // Outside a conference the event is dropped and the list is left unchanged.
            if (!WebRtcVideoBase.inConference) return;
            if (listener != null) {
                listener.onConferenceAdded(conferenceId);
            } else {
                if (CallState.conferenceIds != null && !CallState.conferenceIds.contains(conferenceId)) {
                    CallState.conferenceIds.add(conferenceId);
                }
            }
        }

        @Override
        public void removeConference(String conferenceId) {
            Log.d("WindowService", "remove");
            if (listener != null) {
                listener.onConferenceRemoved(conferenceId);
            } else {
                if (CallState.conferenceIds == null) return;
                if (!CallState.conferenceIds.contains(conferenceId)) return;
                CallState.conferenceIds.remove(conferenceId);
                int remaining = CallState.conferenceIds.size();
                // activeId is first set to the user's own id so the following check detects the
                // user leaving.
                activeId = WebRtcVideoBase.currentUser.getWebrtcId();
                // If the own id left, the whole call is torn down. Otherwise, while members remain, one
                // is picked at random as activeId, and a float window shows it.
                if (conferenceId.equals(activeId)) {
                    resetCallState();
                } else if (remaining > 0) {
                    Random random = new Random();
                    activeId = CallState.conferenceIds.get(random.nextInt(remaining));
                    if (floatWindowStarted && callController != null) {
                        callController.startCall(activeId);
                    }
                }
            }
        }
    };

    /**
     * Clears the shared flags and member list before stopping the call, ending the CallController
     * call and unbinding views; runs on call end, when the user's own id leaves, and on the
     * refusal broadcast.
     */
    private void resetCallState() {
        CallState.conferenceIds.clear();
        CallState.pendingReset = false;
        CallState.cameraMuted = false;
        CallState.micMuted = false;
        CallState.loudspeakerOn = false;
        CallState.screenSharing = false;
        VideoManager.getInstance().stopVideoCall();
        if (callController != null) {
            callController.endCall();
        }
        VideoManager.getInstance().unBindAll();
    }

    /**
     * Implemented by VideoFrameActivity; only one can be registered at a time.
     */
    public interface WindowListener {

        void onConferenceAdded(String conferenceId);

        void onConferenceRemoved(String conferenceId);

        void onCallEnded();

        void onCallRefused();
    }

    /**
     * Replaces rather than adds; clearListener removes whichever listener is set.
     */
    public static void addListener(WindowListener windowListener) {
        listener = windowListener;
    }

    public static void clearListener() {
        listener = null;
    }

    class RtcEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The refusal is reported before the reset, and the reset runs even when no listener
            // is set.
            if ("com.lc.rtc.event".equalsIgnoreCase(intent.getAction())) {
                if (listener != null) {
                    listener.onCallRefused();
                }
                resetCallState();
            }
        }
    }
}
