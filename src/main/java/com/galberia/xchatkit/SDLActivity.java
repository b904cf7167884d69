/*
 * Runs multi-party WebRTC calls signalled through a gateway socket. initXChatKit stores the
 * activity and the user JSON and starts the connection once; JoinConference builds the conference
 * with local audio, camera video and a capturer, and the event handlers create one PeerSession per
 * member on demand, whose SDP and ICE callbacks go back through sendTo to that member. Every local
 * and remote frame is turned into a Bitmap in deliverFrame, cached per user for face detection and
 * the recording mix, and passed to the main and float listeners. Screen sharing feeds captured
 * bitmaps into the local video track in place of the camera, and LeaveConference tears everything
 * down in a fixed order.
 */
package com.galberia.xchatkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.FaceDetector;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.lc.commonlib.Logger;
import com.neovisionaries.ws.client.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.JavaI420Buffer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.plain.MediaEngine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The kit's hub. The statics hold the gateway socket, the user data sent to the gateway, the
 * listeners and the shared call state; instance is the conference in progress, with its local media
 * and one peer session per member. Members exchange offers (EventRinging), answers
 * (EventEstablished) and candidates (EventIceCandidate) through the gateway, addressed by touser.
 */
public class SDLActivity {
    public static String logTag = "WebRTC";
    public static Activity activity;
    public static Activity foregroundActivity;
    public static JSONObject userData;
    public static WebSocket webSocket;
    /**
     * Set on the first initXChatKit and used there as the guard, so the socket thread, the traffic
     * timer and the lifecycle logger start only once.
     */
    public static volatile boolean isConnected;
    public static CallEventListener callEventListener;
    /**
     * Null while no conference runs; JoinConference and LeaveConference use it as their guard, and
     * static helpers copy it to a local once before use.
     */
    public static volatile SDLActivity instance;
    /**
     * Keyed by the member id taken from fromuser; the mix session is kept apart and never stored
     * here.
     */
    public static final Map<String, PeerSession> peerSessions = new ConcurrentHashMap<>();
    /**
     * An offer that is answered and cleared by SetupIceServer once the ICE server is known.
     */
    public static JSONObject pendingCall;
    public static String turnServer;
    public static double uploadRate;
    public static double downloadRate;
    /**
     * Written by detectFaces: 0 when there is no own frame, otherwise the faces found, at most 4.
     */
    public static int faceCount;
    /**
     * Volatile because the share timer, UI-thread captures and frame sinks all read it outside the
     * calling thread.
     */
    public static volatile boolean screenSharing;
    /**
     * Null outside a conference; created in initWebRtc and disposed and cleared in clearWebRtc.
     */
    static CameraPreviewCapturer cameraCapturer;
    private static volatile VideoFrameListener videoFrameListener;
    private static volatile VideoFrameListener floatFrameListener;
    /** The last frame of each party, for face detection and the recording mix. */
    private static final Map<String, Bitmap> lastFrames = new ConcurrentHashMap<>();
    private static Timer shareTimer;
    private static FloatingWindow floatingWindow;

    public MediaEngine.Track localVideoTrack;
    public AudioTrack localAudioTrack;
    private MediaEngine engine;
    private JavaAudioDeviceModule audioDeviceModule;
    private MediaEngine.Track mixTrack;
    private PeerSession mixSession;
    private Timer mixTimer;

    public interface CallEventListener {
        void onMessage(String msg);
    }

    public interface VideoFrameListener {
        void onFrame(String userId, Bitmap bitmap, boolean mirror, boolean screenSharing, int angle);

        void onFrame(String userId, byte[] frameData, int width, int height, boolean mirror, boolean screenSharing, int angle);
    }

    public static void WriteError(String msg) {
        Logger.getInstance().error(SDLActivity.class, msg);
    }

    public static void WriteInfo(String msg) {
        Logger.getInstance().info(SDLActivity.class, msg);
    }

    public static void addCallEventListener(CallEventListener listener) {
        callEventListener = listener;
    }

    /**
     * The float window's listener (a FloatWindowFrameListener, or null when it closes) has its own
     * slot, so it never replaces the main listener.
     */
    public static void addVideoFrameListener(VideoFrameListener listener) {
        // Passing null only clears the float slot, so the main listener cannot be cleared this
        // way.
        if (listener == null || listener instanceof FloatWindowFrameListener) {
            floatFrameListener = listener;
        } else {
            videoFrameListener = listener;
        }
    }

    /**
     * Keeps the activity and the request as userData. The first call also starts the socket thread
     * (to the gateway in "mgw"), the traffic report and the lifecycle log.
     */
    public static void initXChatKit(Activity act, String json) throws JSONException {
        activity = act;
        // Replaced on every call, even when already connected, so a later call with new JSON
        // changes what registerAgent and the join and leave requests send.
        userData = new JSONObject(json);
        if (isConnected) {
            return;
        }
        isConnected = true;
        act.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleLogger());
        new WebSocketThread().start();
        new Timer().schedule(new TrafficStatsTask(), 1000, 1000);
    }

    public static String getGateway() {
        return userData == null ? null : userData.optString("mgw", null);
    }

    /**
     * Dropped with a log line while the socket is not open; the reconnect registers and rejoins.
     */
    public static void SendMsg2Agent(String msg) {
        WebSocket socket = webSocket;
        if (socket != null && socket.isOpen()) {
            socket.sendText(msg);
        } else {
            KitLogger.logError(logTag, "not sent, no gateway: " + msg);
        }
    }

    static void registerAgent() {
        try {
            // userData is a single shared object, so its msgtype is overwritten by each request
            // (register, join, leave) and always shows the last one sent.
            userData.put("msgtype", "RequestRegister");
            SendMsg2Agent(userData.toString());
        } catch (JSONException ex) {
            KitLogger.logError(logTag, ex.toString());
        }
    }

    static void runOnUi(String message) {
        // AgentMessageTask runs on the stored activity's UI thread; activity must have been set by
        // initXChatKit first.
        activity.runOnUiThread(new AgentMessageTask(message));
    }

    static void sendEvent(String type) {
        if (callEventListener != null) {
            // The type is placed between quotes unescaped, so it must not contain quotes or
            // backslashes; for example "EventWindowOpened" gives {"msgtype":"EventWindowOpened"}.
            callEventListener.onMessage("{\"msgtype\":\"" + type + "\"}");
        }
    }

    /**
     * pairs alternate key and value and must have an even count with String keys; sendTo("u2",
     * "EventIceCandidate", "sdpMid", "0") sends msgtype, fromuser, touser "u2" and sdpMid "0".
     */
    private static void sendTo(String touser, String type, Object... pairs) {
        try {
            JSONObject msg = new JSONObject().put("msgtype", type)
                    .put("fromuser", userData.optString("fromuser")).put("touser", touser);
            for (int i = 0; i < pairs.length; i += 2) {
                msg.put((String) pairs[i], pairs[i + 1]);
            }
            SendMsg2Agent(msg.toString());
        } catch (JSONException ex) {
            KitLogger.logError(logTag, ex.toString());
        }
    }

    static void AgentRegistered(JSONObject msg) {
        KitLogger.logInfo(logTag, "registered as " + msg.optString("fromuser"));
    }

    public static void JoinConference() throws JSONException {
        // instance is the guard: a second call during a conference does nothing, and it is set
        // before the join request so handlers for the reply find a conference.
        if (instance != null) {
            return;
        }
        instance = new SDLActivity();
        instance.initWebRtc();
        userData.put("msgtype", "RequestJoinConference");
        SendMsg2Agent(userData.toString());
        sendEvent("EventWindowOpened");
        // NetworkTestTask is posted to the main thread 3000 ms after the join request.
        new Handler(Looper.getMainLooper()).postDelayed(new NetworkTestTask(), 3000);
    }

    /**
     * Drops the conference and its sessions and tells the gateway. Does nothing without a
     * conference.
     */
    public static void LeaveConference() {
        SDLActivity conference = instance;
        if (conference == null) {
            return;
        }
        // Sharing is stopped first so the share timer is cancelled and screen frames stop going
        // into localVideoTrack before clearWebRtc disposes it; the mix session goes next so its
        // timer no longer composes into a track about to be freed.
        StopSharing();
        conference.releaseMixSession();
        conference.clearWebRtc();
        instance = null;
        // Clearing the ICE server makes sessions of the next conference wait for a fresh
        // SetupIceServer value.
        turnServer = null;
        try {
            userData.put("msgtype", "RequestLeaveConference");
            SendMsg2Agent(userData.toString());
        } catch (JSONException ex) {
            KitLogger.logError(logTag, ex.toString());
        }
    }

    /**
     * The join succeeded: the ICE server it names is used from now on, and an offer that rang
     * before (pendingCall) is answered.
     */
    static void SetupIceServer(SDLActivity conference, JSONObject msg) {
        // optString gives an empty string when the key is absent, which PeerSession treats as no
        // ICE server at all.
        turnServer = msg.optString("turnserver");
        JSONObject call = pendingCall;
        // Cleared before answering, so the stored offer is answered only once even if another
        // setup message follows.
        pendingCall = null;
        if (call != null) {
            // turnServer is already set at this point, so the session created for this offer gets
            // the ICE server in its constructor.
            conference.onRinging(call);
        }
    }

    void initWebRtc() {
        audioDeviceModule = JavaAudioDeviceModule.builder(activity)
                .setAudioRecordErrorCallback(new AudioRecordErrorLogger())
                .setAudioTrackErrorCallback(new AudioTrackErrorLogger())
                .createAudioDeviceModule();
        engine = new MediaEngine(audioDeviceModule);
        localAudioTrack = engine.createAudioTrack("audio");
        localVideoTrack = engine.createVideoTrack("video");
        // The own picture: mirrored from the front camera, never while the screen is shared.
        localVideoTrack.addSink(frame -> {
            deliverFrame(userData.optString("fromuser"), frame.getBuffer().toI420(),
                    !screenSharing && cameraCapturer != null && cameraCapturer.frontFacing, screenSharing, frame.getRotation());
            frame.release();
        });
        cameraCapturer = new CameraPreviewCapturer(engine.createCameraCapturer());
        // Frames from the capturer go straight into localVideoTrack, whose sink above turns them
        // into bitmaps.
        cameraCapturer.capturer.initialize(null, activity, localVideoTrack);
        // A conference joined while sharing keeps the camera off; StopSharing starts it later.
        if (!screenSharing) {
            cameraCapturer.start();
        }
        // Without a resumed activity there is no window for the 1x1 preview surface yet.
        if (foregroundActivity != null) {
            cameraCapturer.setPreviewParent(foregroundActivity.getWindowManager());
        }
    }

    void clearWebRtc() {
        // Every member's connection is closed and disposed before the map is cleared, so no
        // session outlives the conference.
        for (PeerSession peerSession : peerSessions.values()) {
            peerSession.closePeerConnection();
        }
        peerSessions.clear();
        lastFrames.clear();
        if (cameraCapturer != null) {
            cameraCapturer.setPreviewParent(null);
            // The preview is removed from its window before the capturer is disposed.
            cameraCapturer.capturer.dispose();
            cameraCapturer = null;
        }
        localVideoTrack.dispose();
        localAudioTrack.dispose();
        // The audio module is released last, after the tracks that use it.
        audioDeviceModule.release();
    }

    /**
     * Creates and stores a session the first time a peer id is seen, so a join, an offer and
     * candidates from the same member share one connection.
     */
    private PeerSession sessionOf(String peerId) {
        PeerSession peerSession = peerSessions.get(peerId);
        if (peerSession == null) {
            peerSession = new PeerSession(peerId, engine, localVideoTrack);
            peerSessions.put(peerId, peerSession);
        }
        return peerSession;
    }

    /** EventPartyAdded: the member in fromuser joined, and this side makes the offer. */
    void onUserJoined(JSONObject msg) {
        PeerSession peerSession = sessionOf(msg.optString("fromuser"));
        // onCreateSuccess then sets the local description and sends it to that member as
        // EventRinging.
        peerSession.peerConnection.createOffer(peerSession, new MediaConstraints());
    }

    void onUserLeft(JSONObject msg) {
        String peerId = msg.optString("fromuser");
        // Removed from the map before closing, so handlers for later messages from this member no
        // longer find it.
        PeerSession peerSession = peerSessions.remove(peerId);
        if (peerSession != null) {
            peerSession.closePeerConnection();
        }
        // Dropping the member's last frame takes it out of the recording mix.
        lastFrames.remove(peerId);
    }

    /** EventRinging: an offer from fromuser, answered at once. */
    void onRinging(JSONObject msg) {
        PeerSession peerSession = sessionOf(msg.optString("fromuser"));
        // The remote offer must be set before createAnswer, which otherwise fails; the answer goes
        // back through onCreateSuccess as EventEstablished.
        peerSession.peerConnection.setRemoteDescription(peerSession,
                new SessionDescription(SessionDescription.Type.OFFER, msg.optString("sdp")));
        peerSession.peerConnection.createAnswer(peerSession, new MediaConstraints());
    }

    /** EventEstablished: the answer to this side's offer. */
    void onRemoteAnswer(JSONObject msg) {
        // An answer from a member without a session is ignored.
        PeerSession peerSession = peerSessions.get(msg.optString("fromuser"));
        if (peerSession != null) {
            peerSession.peerConnection.setRemoteDescription(peerSession,
                    new SessionDescription(SessionDescription.Type.ANSWER, msg.optString("sdp")));
        }
    }

    /** The other side ended the call: it is left and the call screen closes (EventWindowClosed). */
    void onCallEnded(JSONObject msg) {
        // Leaving first clears the conference, then the call screen is told to close.
        LeaveConference();
        sendEvent("EventWindowClosed");
    }

    /** The call is held: nothing is sent until it is retrieved. */
    void onUserMediaDisabled(JSONObject msg) {
        localVideoTrack.setEnabled(false);
        localAudioTrack.setEnabled(false);
    }

    void onUserMediaEnabled(JSONObject msg) {
        localVideoTrack.setEnabled(true);
        localAudioTrack.setEnabled(true);
    }

    /** Candidates (EventIceCandidate) and anything else addressed to a session. */
    void processAgentMsg(JSONObject msg) {
        PeerSession peerSession = peerSessions.get(msg.optString("fromuser"));
        // Messages without a candidate, or from a member without a session, are dropped; a missing
        // sdpMLineIndex becomes 0.
        if (peerSession != null && msg.has("candidate")) {
            peerSession.peerConnection.addIceCandidate(new IceCandidate(msg.optString("sdpMid"),
                    msg.optInt("sdpMLineIndex"), msg.optString("candidate")));
        }
    }

    /**
     * Recording: a session to the room (the gateway records it) sends the mix of every party's
     * last frame, composed by MixedFrameTask.
     */
    void createMixSession() {
        // At most one mix session per conference; a second call does nothing.
        if (mixSession != null) {
            return;
        }
        mixTrack = engine.createVideoTrack("mix");
        // The session's peer id is the chatroom value, so its offer and candidates are addressed
        // to the room rather than to a member.
        mixSession = new PeerSession(userData.optString("chatroom"), engine, mixTrack);
        mixSession.peerConnection.createOffer(mixSession, new MediaConstraints());
        mixTimer = new Timer();
        // A mixed frame every 200 ms, about 5 frames a second.
        mixTimer.schedule(new MixedFrameTask(), 0, 200);
    }

    void releaseMixSession() {
        if (mixSession == null) {
            return;
        }
        // The timer is cancelled before the session and track are freed, so no mixed frame is sent
        // into a disposed track.
        mixTimer.cancel();
        mixSession.closePeerConnection();
        mixTrack.dispose();
        mixSession = null;
    }

    static void composeMixedFrame() {
        SDLActivity conference = instance;
        // The frames are copied to a list once so the width and the drawing loop see the same
        // count even if members join or leave meanwhile.
        List<Bitmap> frames = new ArrayList<>(lastFrames.values());
        if (conference == null || conference.mixSession == null || frames.isEmpty()) {
            return;
        }
        // Each party gets a 160x120 tile side by side; with 3 parties the mix is 480x120 and party
        // 2 fills x 320 to 480.
        Bitmap mixed = Bitmap.createBitmap(160 * frames.size(), 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mixed);
        for (int i = 0; i < frames.size(); i++) {
            canvas.drawBitmap(frames.get(i), null, new Rect(160 * i, 0, 160 * i + 160, 120), null);
        }
        captured(conference.mixTrack, mixed);
    }

    public static void MuteCamera(int mute) {
        SDLActivity conference = instance;
        if (conference != null) {
            // Only 0 turns the camera on; any other value, such as 1, turns it off, and the
            // matching event is sent either way.
            conference.localVideoTrack.setEnabled(mute == 0);
            sendEvent(mute == 0 ? "EventCameraEnabled" : "EventCameraDisabled");
        }
    }

    /**
     * As with the camera, 0 enables the microphone and any other value mutes it; no event is sent.
     */
    public static void MuteMicphone(int mute) {
        SDLActivity conference = instance;
        if (conference != null) {
            conference.localAudioTrack.setEnabled(mute == 0);
        }
    }

    /** true routes the call to the loudspeaker, false to the earpiece. */
    public static void MuteSpeaker(boolean loudspeaker) {
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(loudspeaker);
    }

    public static void SwitchCamera() {
        if (cameraCapturer != null) {
            // The flag flips before the switch completes, and the local frame sink reads it to
            // decide mirroring.
            cameraCapturer.frontFacing = !cameraCapturer.frontFacing;
            cameraCapturer.capturer.switchCamera(new CameraSwitchListener());
        }
    }

    /**
     * The screen, captured by ScreenCaptureTask, replaces the camera; the float window (with the
     * overlay permission) keeps the other party in sight meanwhile.
     */
    public static void StartSharing() {
        if (screenSharing) {
            return;
        }
        screenSharing = true;
        if (cameraCapturer != null) {
            // The camera stops so that only the captured screen feeds localVideoTrack while
            // sharing.
            cameraCapturer.stop();
        }
        shareTimer = new Timer();
        // A screen frame is captured every 200 ms, about 5 a second.
        shareTimer.schedule(new ScreenCaptureTask(), 0, 200);
        floatingWindow = new FloatingWindow();
        // Settings.canDrawOverlays exists only from API 23, so older versions skip the check;
        // without the permission the window is created but not started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity)) {
            floatingWindow.start();
        }
    }

    public static void StopSharing() {
        if (!screenSharing) {
            return;
        }
        screenSharing = false;
        // screenSharing is cleared before the timer is cancelled, so a capture still running finds
        // it false in shareScreen and sends nothing.
        shareTimer.cancel();
        floatingWindow.stop();
        if (cameraCapturer != null) {
            cameraCapturer.start();
        }
    }

    /** Below Lollipop: the resumed activity's drawing cache. */
    static void captureScreen() {
        final Activity shown = foregroundActivity;
        if (shown != null) {
            shown.runOnUiThread(() -> {
                View view = shown.getWindow().getDecorView();
                view.setDrawingCacheEnabled(true);
                Bitmap cache = view.getDrawingCache();
                if (cache != null) {
                    // The cache bitmap belongs to the view and is dropped when the cache is
                    // disabled below, so a copy is shared.
                    shareScreen(Bitmap.createBitmap(cache));
                }
                view.setDrawingCacheEnabled(false);
            });
        }
    }

    /** The resumed activity's window drawn at half size. */
    static void captureScreenImage() {
        final Activity shown = foregroundActivity;
        if (shown != null) {
            shown.runOnUiThread(() -> {
                View view = shown.getWindow().getDecorView();
                // Halving a 1-pixel side would give 0, and createBitmap rejects a zero size; a
                // 1080x2340 window gives a 540x1170 bitmap.
                if (view.getWidth() > 1 && view.getHeight() > 1) {
                    Bitmap bitmap = Bitmap.createBitmap(view.getWidth() / 2, view.getHeight() / 2, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.scale(0.5f, 0.5f);
                    view.draw(canvas);
                    shareScreen(bitmap);
                }
            });
        }
    }

    private static void shareScreen(Bitmap bitmap) {
        SDLActivity conference = instance;
        // A capture posted just before sharing stopped or the conference ended is dropped here.
        if (conference != null && screenSharing) {
            captured(conference.localVideoTrack, bitmap);
        }
    }

    /** Counts the faces in the own camera's last frame. */
    static void detectFaces() {
        Bitmap own = lastFrames.get(userData.optString("fromuser"));
        if (own == null || screenSharing) {
            faceCount = 0;
            return;
        }
        // FaceDetector needs an RGB_565 bitmap, so the cached ARGB frame is copied into that
        // format.
        Bitmap face = own.copy(Bitmap.Config.RGB_565, false);
        FaceDetector.Face[] faces = new FaceDetector.Face[4];
        // The array length of 4 caps how many faces are counted.
        faceCount = new FaceDetector(face.getWidth(), face.getHeight(), faces.length).findFaces(face, faces);
    }

    /** Run a few seconds after joining: pings the gateway, or reports that it is out of reach. */
    static void runNetworkTest() {
        WebSocket socket = webSocket;
        if (socket != null && socket.isOpen()) {
            socket.sendPing();
        } else {
            sendEvent("EventSocketError");
        }
    }

    /** Agent's drawing on this screen: one line a message, shown over the app by TipsActivity. */
    static void StartAssistance(SDLActivity conference, JSONObject msg) {
        // Each message adds one line from (x1, y1) to (x2, y2); missing coordinates become 0.
        TipsActivity.tipLines.add(new TipLine(msg.optInt("x1"), msg.optInt("y1"), msg.optInt("x2"), msg.optInt("y2")));
        // An open tips screen is redrawn with the new line; otherwise it is started in a new task.
        if (TipsActivity.shown != null) {
            TipsActivity.shown.tipsView.invalidate();
        } else {
            activity.startActivity(new Intent(activity, TipsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    static void StopAssistance(SDLActivity conference, JSONObject msg) {
        // Lines are cleared even when no tips screen is shown, so the next assistance starts
        // empty.
        TipsActivity.tipLines.clear();
        if (TipsActivity.shown != null) {
            TipsActivity.shown.finish();
        }
    }

    private static void deliverFrame(String userId, VideoFrame.I420Buffer buffer, boolean mirror, boolean sharing, int angle) {
        Bitmap bitmap = toBitmap(buffer);
        // The buffer is released once converted; the cache and both listeners share the same
        // Bitmap object.
        buffer.release();
        lastFrames.put(userId, bitmap);
        // Each volatile listener is read once into a local so it cannot become null between the
        // check and the call.
        VideoFrameListener listener = videoFrameListener;
        if (listener != null) {
            listener.onFrame(userId, bitmap, mirror, sharing, angle);
        }
        listener = floatFrameListener;
        if (listener != null) {
            listener.onFrame(userId, bitmap, mirror, sharing, angle);
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** BT.601 YUV to ARGB. */
    static Bitmap toBitmap(VideoFrame.I420Buffer buffer) {
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        ByteBuffer dataY = buffer.getDataY();
        ByteBuffer dataU = buffer.getDataU();
        ByteBuffer dataV = buffer.getDataV();
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Fixed-point BT.601 with a scale of 256; for Y 235 and U, V 128 the value is
                // 298*219+128 = 65390, and 65390 >> 8 gives 255 in each channel, white, while Y 16
                // gives 128 >> 8 = 0, black.
                int y = 298 * ((dataY.get(row * buffer.getStrideY() + col) & 0xff) - 16) + 128;
                // One U and V sample covers each 2x2 pixel block, hence row/2 and col/2; the
                // strides allow for padded planes.
                int u = (dataU.get(row / 2 * buffer.getStrideU() + col / 2) & 0xff) - 128;
                int v = (dataV.get(row / 2 * buffer.getStrideV() + col / 2) & 0xff) - 128;
                argb[row * width + col] = 0xff000000 | clamp((y + 409 * v) >> 8) << 16
                        | clamp((y - 100 * u - 208 * v) >> 8) << 8 | clamp((y + 516 * u) >> 8);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /** ARGB to BT.601 YUV, handed to the track as a captured frame. */
    private static void captured(MediaEngine.Track track, Bitmap bitmap) {
        // Width and height are rounded down to even so the chroma planes are exactly a quarter of
        // the luma plane and i % 2 tests column parity; a 161x121 bitmap is sent as 160x120.
        int width = bitmap.getWidth() & ~1;
        int height = bitmap.getHeight() & ~1;
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        ByteBuffer dataY = ByteBuffer.allocateDirect(width * height);
        ByteBuffer dataU = ByteBuffer.allocateDirect(width * height / 4);
        ByteBuffer dataV = ByteBuffer.allocateDirect(width * height / 4);
        for (int i = 0; i < argb.length; i++) {
            int r = argb[i] >> 16 & 0xff;
            int g = argb[i] >> 8 & 0xff;
            int b = argb[i] & 0xff;
            // For white (255, 255, 255): (220*255+128) >> 8 is 219, plus 16 gives Y 235, and U and
            // V come out at 128.
            dataY.put(i, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
            if (i / width % 2 == 0 && i % 2 == 0) {
                // Maps the top-left pixel of each 2x2 block to its chroma index; with width 4,
                // pixel 10 is row 2, column 2 and goes to index 1*2+1 = 3.
                int chroma = i / width / 2 * (width / 2) + i % width / 2;
                dataU.put(chroma, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                dataV.put(chroma, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
            }
        }
        // Rotation is 0 and the timestamp is the current monotonic time; the chroma strides are
        // width/2 to match the planes built above.
        VideoFrame frame = new VideoFrame(JavaI420Buffer.wrap(width, height, dataY, width, dataU, width / 2, dataV, width / 2, null), 0, System.nanoTime());
        track.onFrameCaptured(frame);
        // The track has taken the frame, so this reference is released.
        frame.release();
    }

    /**
     * One peer connection to one member (or to the room, for recording). Its video reaches the
     * VideoFrameListener under the member's id.
     */
    public static class PeerSession implements PeerConnection.Observer, SdpObserver {
        final String peerId;
        final PeerConnection peerConnection;

        PeerSession(String peerId, MediaEngine engine, VideoTrack video) {
            this.peerId = peerId;
            // The ICE server is read once, at construction, so a session created before
            // SetupIceServer keeps an empty server list.
            List<PeerConnection.IceServer> iceServers = turnServer == null || turnServer.isEmpty()
                    ? Collections.emptyList()
                    : Collections.singletonList(PeerConnection.IceServer.builder(turnServer).createIceServer());
            peerConnection = engine.createPeerConnection(iceServers, this);
            peerConnection.addTrack(video, Collections.singletonList("stream"));
            // The conference's microphone track is added when a conference exists, the mix session
            // included, under the same stream id as the video.
            if (instance != null) {
                peerConnection.addTrack(instance.localAudioTrack, Collections.singletonList("stream"));
            }
        }

        public void pushI420Frame(VideoFrame.I420Buffer buffer) {
            // Frames of this session reach the listeners under its peer id, unmirrored, not marked
            // as screen sharing and with angle 0.
            deliverFrame(peerId, buffer, false, false, 0);
        }

        /**
         * The connection is closed and then disposed, after which the session must not be used
         * again.
         */
        public void closePeerConnection() {
            peerConnection.close();
            peerConnection.dispose();
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The local description is set before it is sent, so candidates gathered from it
            // follow the SDP.
            peerConnection.setLocalDescription(this, sdp);
            // An offer goes out as EventRinging and an answer as EventEstablished, which the other
            // side handles as onRinging and onRemoteAnswer.
            sendTo(peerId, sdp.type == SessionDescription.Type.OFFER ? "EventRinging" : "EventEstablished", "sdp", sdp.description);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            KitLogger.logError(logTag, "sdp " + peerId + ": " + error);
        }

        @Override
        public void onSetFailure(String error) {
            KitLogger.logError(logTag, "sdp " + peerId + ": " + error);
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Each gathered candidate is sent straight to the member, where processAgentMsg adds
            // it to the matching session.
            sendTo(peerId, "EventIceCandidate", "sdpMid", candidate.sdpMid, "sdpMLineIndex", candidate.sdpMLineIndex, "candidate", candidate.sdp);
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // Only the first video track of a stream gets a sink; audio is played without this
            // code.
            if (!stream.videoTracks.isEmpty()) {
                stream.videoTracks.get(0).addSink(new VideoFrameSink(this));
            }
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }
}
