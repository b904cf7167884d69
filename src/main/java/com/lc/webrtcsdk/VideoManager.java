/*
 * A singleton facade over one WebRtcVideoImpl engine and a list of listeners. initApp starts
 * WindowService, as a foreground service from Android O on. init sets the debug flag and
 * initialises the engine for a user and activity. Call controls such as camera, microphone,
 * rendering and leaving go straight to the engine. The event methods post to the main thread
 * through PoolThreads, then call the matching callback on each registered listener in registration
 * order. Whether a call is active is read from a static flag in WebRtcVideoBase.
 */
package com.lc.webrtcsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.lc.commonlib.Constant;
import com.lc.commonlib.PoolThreads;
import com.lc.commonlib.User;
import com.lc.webrtcsdk.define.VideoRenderView;
import com.lc.webrtcsdk.listener.VideoListener;
import com.lc.webrtcsdk.video.VideoFrameActivity;
import com.lc.webrtcsdk.video.WebRtcVideoBase;
import com.lc.webrtcsdk.video.WebRtcVideoImpl;
import com.lc.webrtcsdk.video.WindowService;

import java.util.ArrayList;
import java.util.List;

/**
 * Video manager
 */
public class VideoManager {
    private static VideoManager INSTANCE;
    /**
     * The engine is created with the manager and never replaced, so all calls share one engine
     * state.
     */
    private final WebRtcVideoImpl mRtcImp = new WebRtcVideoImpl();
    /**
     * Registration order sets callback order; additions and removals lock on this manager.
     */
    private final List<GlobalVideoListener> globalListeners = new ArrayList<>();

    private VideoManager() {}

    public static synchronized VideoManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new VideoManager();
        }
        return INSTANCE;
    }

    public void initApp(Application context) {
        WindowService.initWithApplication(context);

        Intent foregroundService = new Intent(context, WindowService.class);

        // From API 26 an app must use startForegroundService, and the started service must then
        // call startForeground soon after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(foregroundService);
        } else {
            context.startService(foregroundService);
        }
    }

    public void init(User user, Activity activity, boolean debug) {
        // The debug flag is set before registering, so it is already in place while the engine
        // initialises.
        Constant.IS_DEBUG = debug;
        register(user, activity);
    }

    private void register(User user, Activity activity) {
        // Init webRtc engine and get data prepared
        mRtcImp.init(activity, user);
    }

    /**
     * Sets the user to call
     */
    public void setTouser(String toUser) {
        mRtcImp.setToUser(toUser);
    }

    /**
     * Video chat ui
     */
    public void startVideoCallWithUI(Activity activity, String room) {
        // The room string reaches VideoFrameActivity as the "room" extra; with a null activity the
        // posted task does nothing.
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    Intent intent = new Intent(activity, VideoFrameActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("room", room);
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Video chat manual
     */
    public void startVideoCallWithoutUi(String url) {
        // Passes the fixed mode string "video" and the URL to the engine; no activity is launched.
        mRtcImp.startVideo("video", url);
    }

    public void agentRemoveEvent(String id) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The list is read when the posted task runs, not when this method is called, so
                // listeners added or removed in between are counted accordingly.
                if (globalListeners.size() > 0) {
                    for (int i = 0; i < globalListeners.size(); i++) {
                        globalListeners.get(i).removeConference(id);
                    }
                }
            }
        });

    }

    /**
     * Callbacks for call events; each of them is invoked on the main thread by one of this
     * manager's dispatch methods.
     */
    public interface GlobalVideoListener {
        void addConference(String id);
        void removeConference(String id);
        void onVideoJoinSuccess();
        void onVideoCallStart();
        void onVideoCallEnd();
        void onVideoForeground();
        void onVideoBackgroound();
        void onPoorCallQuality();
    }

    public void addVideoSuccess() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (globalListeners.size() > 0) {
                    for (int i = 0; i < globalListeners.size(); i++) {
                        globalListeners.get(i).onVideoJoinSuccess();
                    }
                }
            }
        });
    }

    public void agentAddEvent(String id) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (globalListeners.size() > 0) {
                    for (int i = 0; i < globalListeners.size(); i++) {
                        globalListeners.get(i).addConference(id);
                    }
                }
            }
        });
    }

    /**
     * Takes a VideoListener, which must be a GlobalVideoListener type for the add to compile; a
     * listener already present by equals is not added twice.
     */
    public void addVideoListener(VideoListener listener) {
        synchronized (this) {
            if (globalListeners != null && !globalListeners.contains(listener)) {
                globalListeners.add(listener);
            }
        }
    }

    /**
     * Removes by equals; a listener that is not registered is ignored.
     */
    public void removeVideoListener(VideoListener listener) {
        synchronized (this) {
            if (globalListeners != null && globalListeners.contains(listener)) {
                globalListeners.remove(listener);
            }
        }
    }

    public void switchCamera() {
        mRtcImp.switchCamera();
    }

    /**
     * Share the screen
     */
    public void shareScreen(boolean flag) {
        mRtcImp.setScreenSharing(flag);
    }

    /**
     * Mute camera
     */
    public void muteCamera(boolean flag) {
        // The engine takes 1 for muted and 0 for unmuted rather than a boolean.
        if (flag) {
            mRtcImp.muteCamera(1);
        } else {
            mRtcImp.muteCamera(0);
        }
    }

    /**
     * Mute voice
     */
    public void muteMicphone(boolean flag) {
        // Uses the same 1/0 mapping as muteCamera.
        if (flag) {
            mRtcImp.muteMicrophone(1);
        } else {
            mRtcImp.muteMicrophone(0);
        }
    }

    /**
     * Loudspeaker
     */
    public void loudspeaker(boolean flag) {
        // Unlike the mute methods, this passes the boolean to the engine unchanged.
        mRtcImp.muteSpeaker(flag);
    }

    /**
     * Ui open
     */
    public void agentWindowStart() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (globalListeners != null && globalListeners.size() > 0) {
                    for (int i = 0; i < globalListeners.size(); i++) {
                        globalListeners.get(i).onVideoCallStart();
                    }
                }
            }
        });
    }

    /**
     * Ui close
     */
    public void agentWindowClose() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (globalListeners != null && globalListeners.size() > 0) {
                    for (int i = 0; i < globalListeners.size(); i++) {
                        globalListeners.get(i).onVideoCallEnd();
                    }
                }
            }
        });
    }

    /**
     * Video in foreground
     */
    public void agentVideoForeground() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (globalListeners != null && globalListeners.size() > 0) {
                    for (int i = 0; i < globalListeners.size(); i++) {
                        globalListeners.get(i).onVideoForeground();
                    }
                }
            }
        });
    }

    /**
     * Video in background
     */
    public void agentVideoBackground() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (globalListeners.size() > 0) {
                    for (int i=0;i<globalListeners.size();i++) {
                        globalListeners.get(i).onVideoBackgroound();
                    }
                }
            }
        });
    }

    /**
     * Poor call quality
     */
    public void agentVideoPoorCall() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (globalListeners.size() > 0) {
                    for (int i=0;i<globalListeners.size();i++) {
                        globalListeners.get(i).onPoorCallQuality();
                    }
                }
            }
        });
    }

    /**
     * Stop the video call
     */
    public void stopVideoCall() {
        // Ends the call in the engine; the end-of-call listener callback comes from
        // agentWindowClose, not from here.
        mRtcImp.leaveConference();
    }

    /**
     * Bind render views to render videos
     */
    public void bind(String render, VideoRenderView renderView) {
        // Attaches a view to the stream named by the render key; switchVideo and unbind use the
        // same keys.
        mRtcImp.setRenderView(render, renderView);
    }

    public void switchVideo(String from, String to) {
        mRtcImp.swapRenderViews(from, to);
    }

    /**
     * Unbind render views to render videos
     */
    public void unbind(String render) {
        mRtcImp.removeVideo(render);
    }

    /**
     * Unbind All render views
     */
    public void unBindAll() {
        // Releases every bound renderer at once instead of unbinding keys one by one.
        mRtcImp.releaseRender();
    }

    /**
     * Whether a conference is in progress
     */
    public boolean isOnTheLine() {
        // Reads a static flag, so the answer reflects state shared by the engine classes rather
        // than anything held by this manager.
        return WebRtcVideoBase.inConference;
    }
}
