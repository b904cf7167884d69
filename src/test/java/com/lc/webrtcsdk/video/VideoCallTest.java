/*
 * Runs a video call end to end under Robolectric. Each test starts the window service, opens the
 * call screen for "me" in room1 against a local gateway, and drives it through the screen, the kit
 * and real WebSocket members that join the same room. Results are read in four ways: by drawing
 * views to bitmaps and comparing their centre colour, from the events the recorder collects, from
 * toasts, and from the room membership the gateway reports. VideoManager's instance,
 * SDLActivity.instance and WindowService.CallState carry over between tests, so setUp points the
 * call at a fresh gateway and tearDown undoes each step in order.
 */
package com.lc.webrtcsdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.galberia.gateway.VideoGateway;
import com.galberia.xchatkit.ImageViewEx;
import com.galberia.xchatkit.SDLActivity;
import com.lc.commonlib.App;
import com.lc.commonlib.ToastUtils;
import com.lc.commonlib.User;
import com.lc.webrtcsdk.R;
import com.lc.webrtcsdk.VideoConfig;
import com.lc.webrtcsdk.VideoManager;
import com.lc.webrtcsdk.define.VideoRenderView;
import com.lc.webrtcsdk.listener.VideoListener;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * NATIVE graphics makes view.draw paint real pixels, which centre() needs to tell the parties
 * apart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoCallTest {
    // The stand-in engine's plain frames: the own front and back camera, and any other party.
    private static final int OWN = Color.rgb(70, 147, 121);
    /**
     * changeCamera turns the own tile from OWN to this colour.
     */
    private static final int OWN_BACK = Color.rgb(172, 95, 121);
    private static final int OTHER = Color.rgb(163, 240, 214);

    private Application app;
    private VideoGateway gateway;
    private ServiceController<WindowService> service;
    private ActivityController<VideoFrameActivity> screen;
    private Activity host;
    /**
     * Every controller opened through open(), so tearDown can destroy them and the background test
     * can pause them all together.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Each is closed with a blocking close in tearDown before the gateway stops.
     */
    private final List<WebSocketClient> members = new ArrayList<>();
    /**
     * A copy-on-write list, so waitFor can iterate it with contains while a callback appends to
     * it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Turns each listener callback into a short string; tests check presence with contains and
     * count "end" with Collections.frequency to prove a call ends exactly once.
     */
    private final VideoListener recorder = new VideoListener() {
        @Override
        public void onVideoJoinSuccess() {
            events.add("join");
        }

        @Override
        public void onVideoCallEnd() {
            events.add("end");
        }

        @Override
        public void onPoorCallQuality() {
            events.add("poor");
        }

        @Override
        public void onVideoBackgroound() {
            events.add("background");
        }

        @Override
        public void onVideoForeground() {
            events.add("foreground");
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        App.initApp(app);
        ToastUtils.getInsctance().initParmas(app);
        // Overlay drawing is allowed by default; the float window test revokes it itself to see
        // the permission request.
        ShadowSettings.setCanDrawOverlays(true);
        gateway = new VideoGateway(0);
        // open() returns the URL the call connects to, and it must be stored before any call
        // starts.
        VideoConfig.WEBRTC_URL = gateway.open();
        // The manager is a single shared instance, so the listener is removed again in tearDown,
        // or earlier tests' recorders would keep collecting.
        VideoManager.getInstance().addVideoListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        // The call is stopped before its screens and the service are destroyed.
        VideoManager.getInstance().stopVideoCall();
        VideoManager.getInstance().removeVideoListener(recorder);
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        // This static list outlives the test, so it is emptied here for the next one.
        WindowService.CallState.conferenceIds.clear();
        for (WebSocketClient member : members) {
            // Members are closed before the gateway stops, each waiting for its close to finish.
            member.closeBlocking();
        }
        gateway.stop(1000);
        // Runs the main-looper work posted by the shutdown, so it does not spill into the next
        // test.
        idle();
    }

    private static void idle() {
        // Advances the main looper by 20 ms and runs what falls due in that span.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /**
     * Polls for up to 10 s of real time, idling the main looper before each check so that work
     * posted from socket threads is visible. The 20 ms real sleep gives those threads time to
     * progress; on timeout it fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The colour a view shows in its middle. */
    private static int centre(View view) {
        // A null or not yet laid out view gives 0. Every colour constant has full alpha, so 0
        // never matches one, and waitFor keeps polling until the view exists and has a size.
        if (view == null || view.getWidth() == 0) {
            return 0;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For a 200 by 100 view, the pixel at (100, 50) is sampled.
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** The views shown over other apps. */
    private List<View> windows() {
        // These are the views added through the window manager, that is, the overlay windows.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private boolean floatWindowShows(int colour) {
        // Only VideoRenderView windows count, so the screen-share ImageViewEx window is ignored.
        return windows().stream().anyMatch(view -> view instanceof VideoRenderView && centre(view) == colour);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume; the controller is recorded so tearDown can
        // destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    private void close(ActivityController<?> controller) {
        // Removed first so tearDown does not destroy it a second time.
        started.remove(controller);
        controller.pause().stop().destroy();
    }

    private LinearLayout tiles() {
        // Child 0 is the own tile at the start of a call; startCall waits for it to show OWN.
        return screen.get().findViewById(R.id.agent_container);
    }

    private VideoRenderView mainVideo() {
        // The large video; its tag holds the id of the party it shows, as in "agent".
        return screen.get().findViewById(R.id.main_video);
    }

    private void startService() {
        // initApp only requests WindowService; the helper builds the service from that recorded
        // intent and runs just create.
        VideoManager.getInstance().initApp(app);
        service = Robolectric.buildService(WindowService.class, shadowOf(app).getNextStartedService()).create();
    }

    /** Registers "me" and calls room1 through the call screen, whether the gateway is up or not. */
    private void openCall() {
        // A bare activity serves as the host that init and the call start need.
        host = open(Activity.class, null).get();
        User user = new User();
        user.setFromUserName("me");
        VideoManager.getInstance().init(user, host, false);
        VideoManager.getInstance().startVideoCallWithUI(host, "room1");
        // Lets the call screen's start be recorded before it is read as an intent and set up.
        idle();
        screen = open(VideoFrameActivity.class, shadowOf(app).getNextStartedActivity());
    }

    private void startCall() throws Exception {
        startService();
        openCall();
        // Registration, room membership and the join event are awaited together, since each comes
        // back on its own.
        waitFor(() -> gateway.isRegistered("me") && gateway.room("room1").contains("me") && events.contains("join"));
        waitFor(() -> centre(tiles().getChildAt(0)) == OWN);
        assertTrue(VideoManager.getInstance().isOnTheLine());
    }

    private static String json(String... pairs) {
        // The true flag keeps keys in insertion order. For example, json("a", "1", "b", "2") gives
        // {"a":"1","b":"2"}, and an odd count of arguments throws at pairs[i + 1].
        com.alibaba.fastjson.JSONObject msg = new com.alibaba.fastjson.JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            msg.put(pairs[i], pairs[i + 1]);
        }
        return msg.toJSONString();
    }

    /** Another party: joins the room at the gateway and answers every offer. */
    private WebSocketClient member(String id) throws Exception {
        WebSocketClient member = new WebSocketClient(new URI(VideoConfig.WEBRTC_URL)) {
            @Override
            public void onMessage(String text) {
                com.alibaba.fastjson.JSONObject msg = JSON.parseObject(text);
                // Each ringing is answered with an established reply from id to the ringing
                // sender, carrying a bare "v=0" sdp.
                if ("EventRinging".equals(msg.getString("msgtype"))) {
                    send(json("msgtype", "EventEstablished", "fromuser", id, "touser", msg.getString("fromuser"), "sdp", "v=0"));
                }
            }

            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        // Connecting waits up to 5 s; only a connected member is recorded for closing.
        assertTrue(member.connectBlocking(5, TimeUnit.SECONDS));
        members.add(member);
        member.send(json("msgtype", "RequestJoinConference", "fromuser", id, "chatroom", "room1"));
        return member;
    }

    @Test
    public void callShowsEachPartySwapsOnTapWarnsOfPoorNetworkAndEnds() throws Exception {
        startCall();
        WebSocketClient agent = member("agent");
        // When a party joins, the main video switches to it.
        waitFor(() -> centre(mainVideo()) == OTHER);
        assertEquals("agent", mainVideo().getTag());

        // Tapping the own tile swaps it with the main video.
        tiles().getChildAt(0).performClick();
        waitFor(() -> centre(mainVideo()) == OWN && centre(tiles().getChildAt(0)) == OTHER);

        // A stat frame addressed to "me" with up 30 and down 20 is enough to raise the poor event
        // and toast the hint.
        agent.send(json("msgtype", "EventStatInfo", "touser", "me", "up", "30", "down", "20"));
        waitFor(() -> events.contains("poor"));
        assertEquals(app.getString(R.string.webrtc_net_poor_hint), ShadowToast.getTextOfLatestToast());

        // Leaving removes the agent's tile; the id list keeps only "me", and the main video falls
        // back to the own camera.
        agent.send(json("msgtype", "RequestLeaveConference", "fromuser", "agent"));
        waitFor(() -> tiles().getChildCount() == 0);
        assertEquals(Collections.singletonList("me"), WindowService.CallState.conferenceIds);
        assertEquals(OWN, centre(mainVideo()));

        // The other side ends the conference.
        agent.send(json("msgtype", "EventReleased", "fromuser", "agent", "touser", "me"));
        // Both the screen finishing and "me" leaving the room are awaited, since the end arrives
        // through the socket.
        waitFor(() -> screen.get().isFinishing() && !gateway.room("room1").contains("me"));
        assertFalse(VideoManager.getInstance().isOnTheLine());
        assertEquals(1, Collections.frequency(events, "end"));
    }

    @Test
    public void eachControlChangesTheKit() throws Exception {
        startCall();
        VideoFrameActivity activity = screen.get();
        // The kit instance is static, set while the call runs.
        SDLActivity kit = SDLActivity.instance;
        // Each control is called twice to show that it toggles back.
        activity.muteVoice(null);
        assertFalse(kit.localAudioTrack.enabled());
        activity.muteVoice(null);
        assertTrue(kit.localAudioTrack.enabled());

        activity.muteCamera(null);
        // The video track is checked only after idling the main looper.
        idle();
        assertFalse(kit.localVideoTrack.enabled());
        activity.muteCamera(null);
        idle();
        assertTrue(kit.localVideoTrack.enabled());

        activity.loadVoice(null);
        idle();
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        activity.changeCamera(null);
        // Switching cameras shows in the own tile's colour.
        waitFor(() -> centre(tiles().getChildAt(0)) == OWN_BACK);

        activity.shareScreen(null);
        idle();
        assertTrue(SDLActivity.screenSharing);
        // Its float window is dragged far right and stays on the screen.
        View floatView = windows().stream().filter(view -> view instanceof ImageViewEx).findFirst().get();
        // A drag from x 10 to x 2000, past the screen width, must leave the window's right edge
        // exactly at the screen edge.
        floatView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 80, 0));
        floatView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2000, 80, 0));
        WindowManager.LayoutParams dragged = (WindowManager.LayoutParams) floatView.getLayoutParams();
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, dragged.x + dragged.width);
        activity.shareScreen(null);
        idle();
        assertFalse(SDLActivity.screenSharing);

        // Tapping the main video hides both the toolbar and the hang-up row.
        mainVideo().performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.tool_root).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.hangup_root).getVisibility());
    }

    @Test
    public void floatWindowShowsTheCallAndReopensItThenHangupLeaves() throws Exception {
        startCall();
        // Without the overlay permission it is asked for, and the call minimizes once it is given.
        ShadowSettings.setCanDrawOverlays(false);
        // Minimizing without the permission starts the settings screen for a result and keeps the
        // call screen open.
        screen.get().scale(null);
        Intent ask = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertFalse(screen.get().isFinishing());
        ShadowSettings.setCanDrawOverlays(true);
        // Returning the result once the permission is given finishes the screen.
        shadowOf(screen.get()).receiveResult(ask, Activity.RESULT_OK, null);
        idle();
        assertTrue(screen.get().isFinishing());
        // Finishing does not destroy the activity here, so it is closed by hand before the float
        // window is checked.
        close(screen);
        waitFor(() -> floatWindowShows(OWN));
        View floatView = windows().stream().filter(view -> view instanceof VideoRenderView).findFirst().get();

        // Tapping the float window removes it and starts the call screen again, which the test
        // then opens from the recorded intent.
        floatView.performClick();
        assertFalse(windows().contains(floatView));
        screen = open(VideoFrameActivity.class, shadowOf(app).getNextStartedActivity());
        waitFor(() -> centre(tiles().getChildAt(0)) == OWN);

        // Hanging up leaves the room, closes the screen and takes the call off the line.
        screen.get().hangup(null);
        waitFor(() -> !gateway.room("room1").contains("me"));
        assertTrue(screen.get().isFinishing());
        assertFalse(VideoManager.getInstance().isOnTheLine());
        // One hang-up ends the call once.
        assertEquals(1, Collections.frequency(events, "end"));
    }

    @Test
    public void whenTheFloatWindowsMemberLeavesItShowsTheMemberPickedNext() throws Exception {
        startCall();
        WebSocketClient agent = member("agent");
        // The float window follows the party shown in the main video.
        waitFor(() -> centre(mainVideo()) == OTHER);
        screen.get().scale(null);
        close(screen);
        waitFor(() -> floatWindowShows(OTHER));

        agent.send(json("msgtype", "RequestLeaveConference", "fromuser", "agent"));
        // Once that party leaves, the float window shows the own camera.
        waitFor(() -> floatWindowShows(OWN));
        assertEquals(Collections.singletonList("me"), WindowService.CallState.conferenceIds);
    }

    @Test
    public void goingToTheBackgroundMutesTheCameraAndComingBackUnmutesWhatTheUserLeftOn() throws Exception {
        startCall();
        // Pausing and stopping the host and the call screen together sends the app to the
        // background.
        for (ActivityController<?> controller : started) {
            controller.pause().stop();
        }
        idle();
        assertTrue(events.contains("background"));
        assertTrue(WindowService.CallState.cameraMuted);
        assertFalse(SDLActivity.instance.localVideoTrack.enabled());

        for (ActivityController<?> controller : started) {
            // Restarting both brings it back, which unmutes the camera again.
            controller.restart().resume();
        }
        idle();
        assertTrue(events.contains("foreground"));
        assertFalse(WindowService.CallState.cameraMuted);
        assertTrue(SDLActivity.instance.localVideoTrack.enabled());

        // What the user muted stays muted.
        screen.get().muteVoice(null);
        // This time the user mutes the mic and the camera before the app goes away.
        screen.get().muteCamera(null);
        for (ActivityController<?> controller : started) {
            controller.pause().stop();
        }
        for (ActivityController<?> controller : started) {
            controller.restart().resume();
        }
        idle();
        // Coming back unmutes only what the user left on, so both stay muted.
        assertTrue(WindowService.CallState.cameraMuted && WindowService.CallState.micMuted);
        assertFalse(SDLActivity.instance.localVideoTrack.enabled() || SDLActivity.instance.localAudioTrack.enabled());
    }

    @Test
    public void errorPathsNoGatewayRefusalAndLastMemberLeavingUnseen() throws Exception {
        // A refusal before any call was made.
        startService();
        // The broadcast is delivered on this thread; with no call started, nothing goes on the
        // line.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("com.lc.rtc.event"));
        assertFalse(VideoManager.getInstance().isOnTheLine());

        // No gateway: the call screen opens on the own camera, and the call joins once it is up.
        int port = gateway.getPort();
        gateway.stop(1000);
        openCall();
        waitFor(() -> centre(tiles().getChildAt(0)) == OWN);
        // Without a gateway the call screen still opens on the own camera, and the call counts as
        // on the line.
        assertTrue(VideoManager.getInstance().isOnTheLine());
        gateway = new VideoGateway(port);
        gateway.open();
        // The call reaches the room only after the gateway is back on the same port.
        waitFor(() -> gateway.room("room1").contains("me"));

        // A refusal during the call: the hint, the call left, the screen closed after it.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("com.lc.rtc.event"));
        // A refusal during the call toasts its hint and takes the call off the line at once.
        assertEquals(app.getString(R.string.sdk_agent_refuse_video_call_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(VideoManager.getInstance().isOnTheLine());
        waitFor(() -> !gateway.room("room1").contains("me"));
        // The screen closes only after a delay, so two seconds of main-looper time are run first.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(screen.get().isFinishing());
        close(screen);

        // The last other member leaves while no call screen is open (the own camera never showed).
        WindowService.CallState.conferenceIds.add("agent");
        // With no call screen open, removing the last added id still empties the list.
        VideoManager.getInstance().agentRemoveEvent("agent");
        idle();
        assertTrue(WindowService.CallState.conferenceIds.isEmpty());
    }
}
