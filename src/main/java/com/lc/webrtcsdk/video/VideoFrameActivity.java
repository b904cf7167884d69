/*
 * Shows an active video call full screen: other members' video in one large view, the user's own
 * stream in small thumbnails, and toolbar toggles that flip the flags in WindowService.CallState
 * and send them to VideoManager. On creation it registers itself as WindowService's single
 * listener, so membership changes, call end and refusal reach it through windowListener, which
 * updates views directly or posts message codes to a Handler. A broadcast receiver watches the
 * home gesture, the network coming back and two custom actions. The call leaves this screen
 * through hangup, which ends it, or through the float window, which unbinds the views and keeps
 * the call running.
 */
package com.lc.webrtcsdk.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lc.commonlib.DisplayUtil;
import com.lc.commonlib.ToastUtils;
import com.lc.webrtcsdk.R;
import com.lc.webrtcsdk.VideoManager;
import com.lc.webrtcsdk.define.VideoRenderView;
import com.lc.webrtcsdk.floatwindow.FloatWindowManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;

public class VideoFrameActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout agentContainer;
    private Activity activity;
    /**
     * Thumbnail size in pixels, derived from 90 x 120 dp in onCreate; each view added by
     * addRemoteView uses it.
     */
    private int videoWidth;
    private int videoHeight;
    private VideoRenderView mainVideo;
    private CheckBox voiceCheck;
    private CheckBox cameraCheck;
    private CheckBox shareCheck;
    private CheckBox louderCheck;
    private LinearLayout toolRoot;
    private LinearLayout hangupRoot;
    private AlertDialog alertDialog;
    /**
     * Cancelled and cleared by cancelTimeout when the network becomes available again.
     */
    private ScheduledFuture<?> timeoutTask;
    private HomeWatcherReceiver homeReceiver = null;
    /**
     * Bound to the looper of the thread that runs onCreate; windowListener and the receiver post
     * the codes 100, 76 and 500 to it.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while this window is shown, so a call with no touch input does not
        // dim or lock.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_frame_video);
        activity = this;
        videoWidth = DisplayUtil.dp2px(activity, 90);
        videoHeight = DisplayUtil.dp2px(activity, 120);
        // Registration replaces any listener WindowService held, and onDestroy clears it again;
        // while none is set the service tracks membership on its own.
        WindowService.addListener(windowListener);
        handler = new MessageHandler(VideoFrameActivity.this);
        registerHomeReceiver();

        // An optional room extra starts the call from here; without it the activity shows a call
        // that is already running.
        String id = getIntent().getStringExtra("room");
        if (id != null && !TextUtils.isEmpty(id)) {
            VideoManager.getInstance().startVideoCallWithoutUi(id);
        }

        // An empty member list means no call is under way, so toggle flags left from an earlier
        // call are cleared before onResume copies them into the check boxes.
        if (WindowService.CallState.conferenceIds.size() == 0) {
            WindowService.CallState.loudspeakerOn = false;
            WindowService.CallState.screenSharing = false;
            WindowService.CallState.micMuted = false;
            WindowService.CallState.cameraMuted = false;
        }

        mainVideo = findViewById(R.id.main_video);
        agentContainer = findViewById(R.id.agent_container);
        toolRoot = findViewById(R.id.tool_root);
        hangupRoot = findViewById(R.id.hangup_root);

        voiceCheck = findViewById(R.id.tool_voice);
        cameraCheck = findViewById(R.id.tool_camera);
        shareCheck = findViewById(R.id.tool_share);
        louderCheck = findViewById(R.id.tool_louder);

        mainVideo.setOnClickListener(this);
        if (WindowService.CallState.conferenceIds == null) WindowService.CallState.conferenceIds = new ArrayList<>();
        // The user's own id goes into a thumbnail and each other id is bound to mainVideo, a later
        // one replacing the earlier binding and tag; this placement matches
        // windowListener.onConferenceAdded.
        for (int i = 0; i < WindowService.CallState.conferenceIds.size(); i++) {
            String agentId = WindowService.CallState.conferenceIds.get(i);
            if (agentId.equals(WebRtcVideoBase.currentUser.getWebrtcId())) {
                addRemoteView(agentId);
            } else {
                mainVideo.setTag(agentId);
                VideoManager.getInstance().bind(agentId, mainVideo);
            }

        }
    }

    /**
     * Thumbnails get no view id, which is how onClick tells them apart from mainVideo; the tag
     * carries the member id that onClick swaps and that message 76 looks up with findViewWithTag.
     */
    private void addRemoteView(String agentId) {
        VideoRenderView agentVideo = new VideoRenderView(activity);
        agentVideo.setBackgroundResource(R.color.black);
        agentVideo.setTag(agentId);
        agentVideo.setOnClickListener(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(videoWidth, videoHeight);
        agentContainer.addView(agentVideo, layoutParams);
        VideoManager.getInstance().bind(agentId, agentVideo);
    }

    /**
     * One receiver object is registered twice: once for the system broadcasts and once, not
     * exported, for the two custom actions. The null check stops a second registration, and the
     * single unregisterReceiver in onDestroy drops both.
     */
    private void registerHomeReceiver() {
        if (homeReceiver == null) {
            homeReceiver = new HomeWatcherReceiver();
            final IntentFilter mHomeBtnFilter = new IntentFilter();
            mHomeBtnFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            mHomeBtnFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            this.registerReceiver(homeReceiver, mHomeBtnFilter);
            final IntentFilter callStateFilter = new IntentFilter();
            callStateFilter.addAction("louder.is.open");
            callStateFilter.addAction("media.play.end");
            ContextCompat.registerReceiver(this, homeReceiver, callStateFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }


    /**
     * Each toggle sends the negated flag to VideoManager and then stores it, so the shared flag
     * matches the last request; for example micMuted false sends muteMicphone(true) and leaves
     * micMuted true.
     */
    public void muteVoice(View view) {
        VideoManager.getInstance().muteMicphone(!WindowService.CallState.micMuted);
        WindowService.CallState.micMuted = !WindowService.CallState.micMuted;
    }

    public void shareScreen(View view) {
        VideoManager.getInstance().shareScreen(!WindowService.CallState.screenSharing);
        WindowService.CallState.screenSharing = !WindowService.CallState.screenSharing;
    }

    public void muteCamera(View view) {
        VideoManager.getInstance().muteCamera(!WindowService.CallState.cameraMuted);
        WindowService.CallState.cameraMuted = !WindowService.CallState.cameraMuted;
    }

    /**
     * Switches cameras; no shared flag tracks which camera is active.
     */
    public void changeCamera(View view) {
        VideoManager.getInstance().switchCamera();
    }

    public void loadVoice(View view) {
        VideoManager.getInstance().loudspeaker(!WindowService.CallState.loudspeakerOn);
        WindowService.CallState.loudspeakerOn = !WindowService.CallState.loudspeakerOn;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flags can change while this screen is not in front (background muting in
        // WindowService, the custom broadcasts), so the check boxes are re-synced on every resume.
        voiceCheck.setChecked(WindowService.CallState.micMuted);
        louderCheck.setChecked(WindowService.CallState.loudspeakerOn);
        cameraCheck.setChecked(WindowService.CallState.cameraMuted);
        shareCheck.setChecked(WindowService.CallState.screenSharing);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the service's listener whichever one is set, so from here on WindowService
        // handles membership changes itself.
        WindowService.clearListener();
        if (homeReceiver != null) {
            try {
                // Unregistering throws if the receiver is not registered, hence the catch;
                // homeReceiver is set to null either way.
                unregisterReceiver(homeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                homeReceiver = null;
            }
        }
    }

    /**
     * Back is swallowed, so the screen is left only through hangup, the float window or a
     * finishing message.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Views are unbound before the call is stopped, then the shared flags and member list are
     * reset so the next onCreate starts from defaults.
     */
    public void hangup(View view) {
        VideoManager.getInstance().unBindAll();
        VideoManager.getInstance().agentWindowClose();
        VideoManager.getInstance().stopVideoCall();
        WindowService.CallState.conferenceIds.clear();
        WindowService.CallState.cameraMuted = false;
        WindowService.CallState.micMuted = false;
        WindowService.CallState.screenSharing = false;
        WindowService.CallState.loudspeakerOn = false;
        this.finish();
    }

    public void scale(View view) {
        minimizeToFloatWindow();
    }


    public void minimizeToFloatWindow() {
        // Without overlay permission the request is started and the switch waits for
        // onActivityResult; with it the screen moves to the float window at once.
        if (!FloatWindowManager.getInstance().checkPermission(activity)) {
            FloatWindowManager.getInstance().applyPermission(activity);
        } else {
            exitToFloatWindow();
        }
    }

    private static final int REQUEST_CODE = 495;
    private static final String TAG = "VideoFrameActivity";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "data:" + data);
        // Only the result for request code 495 is handled, and permission is checked again since
        // the request may have been denied.
        if (requestCode == REQUEST_CODE) {
            if (FloatWindowManager.getInstance().checkPermission(activity)) {
                exitToFloatWindow();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Two independent checks: mainVideo has an id and toggles the toolbar, while the id-less
        // thumbnails from addRemoteView swap their stream with the main view.
        int id = v.getId();
        if (id == R.id.main_video) {
            toggleToolbar();
        }
        if (id == View.NO_ID) {
            String tag = (String) v.getTag();
            String mainTag = (String) mainVideo.getTag();
            // Swap example: thumbnail tagged B and main tagged A become thumbnail A and main B,
            // with switchVideo(A, B). A missing or empty tag on either side skips the swap.
            if (tag != null && mainTag != null && !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(mainTag)) {
                v.setTag(mainTag);
                mainVideo.setTag(tag);
                VideoManager.getInstance().switchVideo(mainTag, tag);
            }
        }
    }

    private void toggleToolbar() {
        // Visibility is read once, so the second check still sees the old value and both branches
        // cannot run; a view left INVISIBLE matches neither and stays as it is.
        int visibility = toolRoot.getVisibility();
        if (visibility == View.GONE) {
            toolRoot.setVisibility(View.VISIBLE);
            hangupRoot.setVisibility(View.VISIBLE);
        }
        if (visibility == View.VISIBLE) {
            toolRoot.setVisibility(View.GONE);
            hangupRoot.setVisibility(View.GONE);
        }
    }

    private void exitToFloatWindow() {
        // With no members there is nothing for a float window to show, so the screen stays.
        if (WindowService.CallState.conferenceIds == null || WindowService.CallState.conferenceIds.size() == 0) {
            return;
        }
        // Views are unbound before finishing and before startFloatWindow picks the member to show.
        VideoManager.getInstance().unBindAll();
        finish();
        WindowService.startFloatWindow();
    }


    class MessageHandler extends Handler {
        /**
         * The activity is held weakly and every message returns early once it has been collected.
         */
        WeakReference<? extends VideoFrameActivity> activityRef;

        public MessageHandler(VideoFrameActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null) return;
            VideoFrameActivity activity = activityRef.get();
            if (activity == null) return;
            // network is back: re-apply the current call state
            if (msg.what == 100) {
                VideoManager.getInstance().muteMicphone(WindowService.CallState.micMuted);
                VideoManager.getInstance().muteCamera(WindowService.CallState.cameraMuted);
                VideoManager.getInstance().loudspeaker(WindowService.CallState.loudspeakerOn);
                VideoManager.getInstance().shareScreen(WindowService.CallState.screenSharing);
            }
            // an agent left the room
            if (msg.what == 76) {
                // The thumbnail is found by tag; after the swap in onConferenceRemoved it is the
                // one now tagged with the departed id, so the promoted stream stays in mainVideo.
                String agentId = (String) msg.obj;
                View agentVideo = agentContainer.findViewWithTag(agentId);
                agentContainer.removeView(agentVideo);
                VideoManager.getInstance().unbind(agentId);
            }
            // call finished
            if (msg.what == 500) {
                // isFinishing keeps a second 500, for example from both onCallEnded and
                // onCallRefused, from finishing twice.
                VideoManager.getInstance().stopVideoCall();
                VideoManager.getInstance().unBindAll();
                if (!isFinishing()) {
                    finish();
                }
            }
        }
    }

    /**
     * Receives WindowService's forwarded events while this activity is registered; membership
     * changes update the shared list here because the service skips its own list update whenever a
     * listener is set.
     */
    private WindowService.WindowListener windowListener = new WindowService.WindowListener() {

        @Override
        public void onConferenceAdded(String conferenceId) {
            // Duplicates are ignored, so a repeated add neither grows the list nor creates a
            // second thumbnail.
            if (!WindowService.CallState.conferenceIds.contains(conferenceId)) {
                WindowService.CallState.conferenceIds.add(conferenceId);
                if (conferenceId.equals(WebRtcVideoBase.currentUser.getWebrtcId())) {
                    addRemoteView(conferenceId);
                } else {
                    mainVideo.setTag(conferenceId);
                    VideoManager.getInstance().bind(conferenceId, mainVideo);
                }
            }
        }

        @Override
        public void onConferenceRemoved(String conferenceId) {
            if (WindowService.CallState.conferenceIds == null || !WindowService.CallState.conferenceIds.contains(conferenceId)) {
                return;
            }
            WindowService.CallState.conferenceIds.remove(conferenceId);
            // If the main view showed the departing member, the first thumbnail's member is
            // promoted by swapping tags and calling switchVideo. Example: main B, thumbnail A, B
            // leaves gives main A and thumbnail B. With no thumbnail the main view keeps its tag.
            if (TextUtils.equals((String) mainVideo.getTag(), conferenceId)) {
                View childAt = agentContainer.getChildAt(0);
                if (childAt != null) {
                    String tag = (String) childAt.getTag();
                    if (tag != null) {
                        childAt.setTag(conferenceId);
                        mainVideo.setTag(tag);
                        VideoManager.getInstance().switchVideo(conferenceId, tag);
                    }
                }

            }

            // The thumbnail itself is removed by message 76, looked up by the departed id.
            Message msg = Message.obtain();
            msg.obj = conferenceId;
            msg.what = 76;
            handler.sendMessage(msg);
        }

        @Override
        public void onCallEnded() {
            // Finishing goes through code 500 on the handler instead of happening in this
            // callback.
            handler.sendEmptyMessage(500);
        }

        @Override
        public void onCallRefused() {
            ToastUtils.getInsctance().show(getString(R.string.sdk_agent_refuse_video_call_hint));
            // The 2000 ms delay leaves the refusal toast on screen before code 500 ends the call
            // and closes the screen.
            handler.sendEmptyMessageDelayed(500, 2000);
        }

    };

    /**
     * Broadcast receiver to determine if Home button was pressed.
     */
    private class HomeWatcherReceiver extends BroadcastReceiver {
        private final String LOG_TAG = "HomeWatcherReceiver";
        private final String recentAppsKey = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(LOG_TAG, "action:" + action);
            if (TextUtils.equals(action, Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                Log.e(LOG_TAG, "reason:" + reason);

                // Home key or home gesture acts like the scale button: request overlay permission,
                // or move to the float window.
                if (TextUtils.equals("homekey", reason) || TextUtils.equals("fs_gesture", reason)) {
                    if (!FloatWindowManager.getInstance().checkPermission(activity)) {
                        FloatWindowManager.getInstance().applyPermission(activity);
                    } else {
                        exitToFloatWindow();
                    }
                }
                if (TextUtils.equals(recentAppsKey, reason)) {

                }
            }
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                assert connectivityManager != null;
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // Only an available active network counts; losing the network does nothing here.
                if (info != null && info.isAvailable()) {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                    String name = info.getTypeName();
                    //如果请求正在连接中，则取消
                    cancelTimeout();
                    Message message = Message.obtain();
                    message.what = 100;
                    // After 1500 ms, code 100 makes MessageHandler re-send every shared flag to
                    // VideoManager.
                    handler.sendMessageDelayed(message, 1500);
                }
            }
            // Only the shared flags and check boxes change here; VideoManager is not called.
            if ("louder.is.open".equals(action)) {
                WindowService.CallState.loudspeakerOn = true;
                louderCheck.setChecked(true);
                WindowService.CallState.micMuted = true;
                voiceCheck.setChecked(true);
            }
            // Clears micMuted in the shared flag, the check box and VideoManager together.
            if ("media.play.end".equals(action)) {
                WindowService.CallState.micMuted = false;
                voiceCheck.setChecked(false);
                VideoManager.getInstance().muteMicphone(false);
            }
        }
    }

    /**
     * cancel(true) may interrupt a running task; the field is cleared only when a pending task was
     * cancelled.
     */
    private void cancelTimeout() {
        if (timeoutTask != null && !timeoutTask.isDone()) {
            timeoutTask.cancel(true);
            timeoutTask = null;
        }
    }


}
