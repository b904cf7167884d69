/*
 * Wraps the static call API of SDLActivity behind instance methods, running each request on the
 * main thread: it runs inline when already there and otherwise posts through PoolThreads' main
 * executor, then calls an abstract do* hook for the subclass to fill in. init registers two
 * listeners with SDLActivity. Incoming call messages are routed to handleMessage on the main
 * thread, and decoded frames go to doRenderFrame only while the static inConference flag is set.
 * The conference flag, current user and render helper are static, so every instance shares them.
 * init sets the activity and current user that the subclass hooks read.
 */
package com.lc.webrtcsdk.video;

import android.app.Activity;
import android.graphics.Bitmap;

import com.galberia.xchatkit.SDLActivity;
import com.lc.commonlib.AppUtil;
import com.lc.commonlib.PoolThreads;
import com.lc.commonlib.User;
import com.lc.webrtcsdk.define.VideoRenderHelper;
import com.lc.webrtcsdk.define.VideoRenderView;

public abstract class WebRtcVideoBase {
    /**
     * Shared with the frame listener, which drops every frame while this is false.
     */
    public static boolean inConference;
    public static User currentUser;
    static VideoRenderHelper renderHelper = new VideoRenderHelper();
    Activity activity;
    /**
     * Subclass latch so a poor-network notice is raised once until something re-arms it.
     */
    boolean notifyPoorCall = true;

    abstract void doInit(Activity activity, User user);

    abstract void doStartVideo(String userId, String chatRoom);

    abstract void doLeaveConference();

    abstract void doSetRenderView(String deviceID,VideoRenderView renderView);

    abstract void doRemoveVideo(String deviceID);

    abstract void doRenderFrame(String deviceID, Bitmap bitmap, boolean mirror, boolean screenSharing,int rotate);


    /**
     * The listeners and fields are set synchronously on the caller's thread. When called off the
     * main thread, doInit is only queued, so init can return before it has run.
     */
    public void init(Activity activity, User user) {
        SDLActivity.addCallEventListener(callEventListener);
        SDLActivity.addVideoFrameListener(frameListener);
        currentUser = user;
        this.activity = activity;
        if (AppUtil.isMainThread()) {
            doInit(activity, user);
        } else {
            PoolThreads.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    doInit(activity, user);
                }
            });
        }
    }

    /**
     * Does nothing until init has set currentUser.
     */
    public void setToUser(String toUser) {
        if (currentUser != null) {
            currentUser.setToUserName(toUser);
        }
    }

    public void startVideo(String deviceID, String chatRoom) {
        if (AppUtil.isMainThread()) {
            doStartVideo(deviceID, chatRoom);
        } else {
            PoolThreads.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    doStartVideo(deviceID, chatRoom);
                }
            });
        }
    }

    public void leaveConference() {
        if (AppUtil.isMainThread()) {
            doLeaveConference();
        } else {
            PoolThreads.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    doLeaveConference();
                }
            });
        }
    }

    /**
     * Unlike the other mute and camera calls, this one runs on the caller's thread without
     * posting.
     */
    public void muteMicrophone(final int mute) {
        SDLActivity.MuteMicphone(mute);
    }

    public void muteCamera(final int mute) {
        // Always posted, even from the main thread, so it runs after the current main-thread task
        // finishes.
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SDLActivity.MuteCamera(mute);
            }
        });
    }

    public void muteSpeaker(final boolean mute) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SDLActivity.MuteSpeaker(mute);
            }
        });
    }

    public void switchCamera() {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                SDLActivity.SwitchCamera();
            }
        });
    }

    /**
     * true starts sharing and false stops it, both on the main thread.
     */
    public void setScreenSharing(final boolean on) {
        PoolThreads.getMainExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (on) {
                    SDLActivity.StartSharing();
                } else {
                    SDLActivity.StopSharing();
                }
            }
        });
    }

    public void setRenderView(final String deviceID,final VideoRenderView renderView) {
        if (AppUtil.isMainThread()) {
            doSetRenderView(deviceID,renderView);
        } else {
            PoolThreads.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    doSetRenderView(deviceID,renderView);
                }
            });
        }
    }

    public void removeVideo(final String deviceID) {
        if (AppUtil.isMainThread()) {
            doRemoveVideo(deviceID);
        } else {
            PoolThreads.getMainExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    doRemoveVideo(deviceID);
                }
            });
        }
    }

    /**
     * Runs on the caller's thread with no main-thread hop.
     */
    public void releaseRender(){
        renderHelper.release();
    }

    SDLActivity.VideoFrameListener frameListener = new SDLActivity.VideoFrameListener() {

        @Override
        public void onFrame(final String userId,final Bitmap bitmap,final boolean mirror,final boolean screenSharing,final int angle) {
            if (!inConference) {
                return;
            }
            // With a view registered for this user, the frame is rendered on the callback's own
            // thread. Without one, addAgentEvent is posted once per such frame, so a stream of
            // frames before a view is set posts repeated events.
            if (renderHelper.hasRenderView(userId)) {
                doRenderFrame(userId, bitmap,mirror,screenSharing,angle);
            } else {
                PoolThreads.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
							addAgentEvent(userId);
                    }
                });
            }
        }

        @Override
        public void onFrame(String userId, byte[] frameData, int width, int height,boolean mirror,boolean screenSharing,int angle) {
        }
    };

    abstract void addAgentEvent(String deviceID);

    private SDLActivity.CallEventListener callEventListener = new SDLActivity.CallEventListener() {
        @Override
        public void onMessage(final String msg) {
            // Hops to the main thread so handleMessage never runs on the SDL callback thread.
            if (AppUtil.isMainThread()) {
                handleMessage(msg);
            } else {
                PoolThreads.getMainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        handleMessage(msg);
                    }
                });
            }
        }
    };

    abstract void handleMessage(String msg);
}
