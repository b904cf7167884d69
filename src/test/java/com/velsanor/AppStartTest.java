/*
 * Starts the app as its manifest does, under Robolectric, and checks its start-up steps, the chat
 * bridge module that JS calls, the permission screen and how share results are routed. setUp gives
 * each test the application and a set-up MainActivity. Tests that touch the chat first call
 * servers(), which opens a local chat server and video gateway, points the SDK's URL constants at
 * them and resets App's static context so the SDK starts against this test's application. Outcomes
 * are read from ShadowLog tags, toasts, started intents and the frames the chat server queues in
 * fromUsers. tearDown stops the servers only when servers() ran, then drains posted work.
 */
package com.velsanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.belnoro.chat.ChatSDKManager;
import com.belnoro.chat.ui.activity.ChattingResolvedActivity;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.http.ChatSession;
import com.belnoro.standin.ChatServer;
import com.dorsario.social.ReactNativeSocialModule;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.galberia.gateway.VideoGateway;
import com.lc.commonlib.App;
import com.lc.commonlib.User;
import com.lc.webrtcsdk.VideoConfig;
import com.lc.webrtcsdk.video.WindowService;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.velsanor.chat.PermissionActivity;
import com.velsanor.chat.RNEGXChatBridgeModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The app as the manifest starts it: MainApplication, the launcher MainActivity, the chat bridge
 * that JS calls (against the chat-server and gateway stand-ins on 127.0.0.1) and PermissionActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * MainActivity asks for this pair with request code 100; GRANTED matches them by position.
     */
    private static final String[] CAMERA_AND_MICROPHONE = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    private MainApplication app;
    private ChatServer server;
    private VideoGateway gateway;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Set only by openAndSend and destroyed in tearDown.
     */
    private ActivityController<ChattingResolvedActivity> chat;

    @Before
    public void setUp() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, so the launcher's steps are logged before any
        // test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        if (chat != null) {
            chat.pause().stop().destroy();
        }
        if (server != null) {
            // The SDK is disconnected before its server and the gateway stop.
            GlobalManager.getInstance().disConnect();
            server.stop();
            gateway.stop(1000);
            // Work that socket threads still post runs here, not in the next test.
            Thread.sleep(200);
            idle();
        }
    }

    /** The stand-ins on 127.0.0.1; App keeps the first application, and each test has a new one. */
    private void servers() throws Exception {
        server = new ChatServer();
        gateway = new VideoGateway(0);
        VideoConfig.WEBRTC_URL = gateway.open();
        ChatConstant.CHAT_SOCKET_URL = server.socketUrl();
        ChatConstant.CHAT_SERVER_URL = server.httpUrl();
        // Clearing the static mContext to null by reflection is what lets initChatSDK record this
        // test's application.
        Field context = App.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(null, null);
        ChatSDKManager.initChatSDK(app);
        GlobalManager.getInstance().initApp(app);
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked once at the start, then up to 500 times after a 10 ms sleep and
        // an idle, about 5 s in all; it fails with a plain assertion.
        boolean done = condition.getAsBoolean();
        for (int i = 0; i < 500 && !done; i++) {
            Thread.sleep(10);
            idle();
            done = condition.getAsBoolean();
        }
        assertTrue(done);
    }

    /** As the host does: each registered package gives its modules over the current React context. */
    private List<NativeModule> modules() {
        // Every call builds the module list again from the packages.
        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : manager.getPackages()) {
            // The current context is cast because createNativeModules takes a
            // ReactApplicationContext.
            modules.addAll(reactPackage.createNativeModules((ReactApplicationContext) manager.getCurrentReactContext()));
        }
        return modules;
    }

    private NativeModule module(String name) {
        // The first module whose getName matches is returned; if none matches, an AssertionError
        // carries the name.
        for (NativeModule module : modules()) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        throw new AssertionError(name);
    }

    private static ReadableMap map(String... pairs) {
        // Pairs become string entries; for example, map("a", "1") holds a = "1".
        JavaOnlyMap map = new JavaOnlyMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.putString(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static String log(String tag) {
        // Messages are joined, each followed by ';', so "a" and "b" give "a;b;", which tests
        // compare exactly or by prefix or suffix.
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append(';');
        }
        return text.toString();
    }

    /** The chat screen that was started, opened, with a text sent from it. */
    private JSONObject openAndSend(Activity from, String text) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The chat screen must have been started with the order as JSON, where the shopid key sent
        // by JS becomes shopId.
        assertEquals(ChattingResolvedActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("{\"shopId\":\"s9\",\"productdisc\":\"kettle\"}", intent.getStringExtra("commodity_key"));
        // The screen is opened only after the connect-success toast, so the socket is up when the
        // text is sent.
        await(() -> ShadowToast.showedToast(app.getString(com.belnoro.sdk.R.string.sdk_net_connect_success)));
        chat = Robolectric.buildActivity(ChattingResolvedActivity.class, intent).setup();
        ChattingResolvedActivity screen = chat.get();
        idle();
        ((EditText) screen.findViewById(com.belnoro.chat.R.id.send_edt)).setText(text);
        // Typing into the edit field and tapping send posts the text to the chat server.
        screen.findViewById(com.belnoro.chat.R.id.plus_send_text_tv).performClick();
        while (true) {
            // Frames are taken until the one whose Content equals the text; others are skipped,
            // and a 5 s wait with no frame fails.
            JSONObject frame = server.fromUsers.poll(5, TimeUnit.SECONDS);
            assertNotNull(frame);
            if (text.equals(frame.getString("Content"))) {
                return frame;
            }
        }
    }

    @Test
    public void theAppStartsFromTheManifestAndTheLauncherRunsItsSteps() {
        assertTrue(log("MultiDex").contains("Installing application"));
        // The push manager logs its init followed by three values, and the whole line is compared
        // exactly.
        assertEquals("init cnooc cnooc cnooc;", log("PushManager"));
        assertTrue(log("UMConfigure").endsWith("appkey umeng_appkey_placeholder;"));
        assertTrue(log("SoLoader").startsWith("init"));
        // The chat SDK's start (the video kit's window service); the share's, by the last test.
        assertEquals(WindowService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // The environment switch logs the launcher activity and that switching is off in release.
        assertEquals("initActivity com.velsanor.MainActivity;canSwitchInRelease false;", log("EnvSwitchConfig"));
        assertEquals(Color.TRANSPARENT, main.getWindow().getStatusBarColor());
        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        // The React context's current activity is the launcher while it runs.
        assertSame(main, manager.getCurrentReactContext().getCurrentActivity());
        // Every package but the absent debug one; each of the app's own modules is given.
        assertEquals(25, manager.getPackages().size());
        List<String> names = new ArrayList<>();
        for (NativeModule module : modules()) {
            names.add(module.getName());
        }
        assertTrue(names.toString(), names.containsAll(List.of("RNEGXChatBridgeModule", "RNUMengManager",
                "CydeLixNoPromissModule", "ReactNativeSocial")));
        // Destroying the launcher logs resume then pause to analytics and clears the React
        // context's current activity.
        controller.pause().stop().destroy();
        assertTrue(log("MobclickAgent").endsWith("resume com.velsanor.MainActivity;pause com.velsanor.MainActivity;"));
        assertNull(manager.getCurrentReactContext().getCurrentActivity());
    }

    @Test
    public void theKeyboardIsHiddenWhenAnActivityPausesWithAFocusedView() {
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText edit = new EditText(main);
        main.setContentView(edit);
        shadowOf(main).setCurrentFocus(edit);
        keyboard.showSoftInput(edit, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // Pausing with a focused view hides the keyboard.
        controller.pause();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        // Without a focused view there is nothing to hide.
        shadowOf(main).setCurrentFocus(null);
        keyboard.showSoftInput(edit, 0);
        // Without a focused view the keyboard stays visible through a pause.
        controller.resume().pause();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void startChatWithTheCameraOpensTheConnectedChatScreenAndDisConnectChatClosesIt() throws Exception {
        servers();
        // With the camera granted, startChat opens the chat screen straight away.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        RNEGXChatBridgeModule bridge = (RNEGXChatBridgeModule) module("RNEGXChatBridgeModule");
        bridge.startConnectChat(map("fromUserName", "u1", "tenantId", "t1", "clientLevel", "2"));
        bridge.startChat(map("shopid", "s9", "productdisc", "kettle"));
        JSONObject frame = openAndSend(main, "hello");
        assertEquals("u1", frame.getString("FromUserName"));
        assertEquals("t1", frame.getString("TenantId"));
        // The order rides in every frame's UserData.
        assertEquals("s9", frame.getJSONObject("UserData").getString("shopId"));
        assertEquals("", frame.getJSONObject("UserData").getString("labels"));
        // The client level "2" arrives as a string and is kept as the number 2.
        assertEquals(2, ChatSession.currentUser.getClientLevel());
        // Starting the chat also registers the same user name at the video gateway.
        await(() -> gateway.isRegistered("u1"));

        bridge.disConnectChat();
        await(() -> ShadowToast.showedToast(app.getString(com.belnoro.sdk.R.string.sdk_network_close_hint)));
        // Disconnecting toasts the close hint and moves the session to FINISH.
        assertEquals(ChatSession.State.FINISH, ChatSession.getState());
    }

    @Test
    public void startChatWithoutTheCameraAsksAndThePermissionResultOpensIt() throws Exception {
        servers();
        RNEGXChatBridgeModule bridge = (RNEGXChatBridgeModule) module("RNEGXChatBridgeModule");
        bridge.startConnectChat(null);
        bridge.startChat(map("shopid", "s9", "productdisc", "kettle"));
        // Without the camera, startChat asks for camera and microphone with code 100.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertArrayEquals(CAMERA_AND_MICROPHONE, asked.requestedPermissions);
        // The request shows up as a started activity; reading it off leaves nothing started after
        // it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Another request code, or not both permissions, opens nothing.
        main.onRequestPermissionsResult(1, CAMERA_AND_MICROPHONE, GRANTED);
        // An array of one zero is PERMISSION_GRANTED, yet naming only the camera still opens
        // nothing.
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[1]);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Code 100 with both permissions granted opens the chat screen.
        main.onRequestPermissionsResult(100, CAMERA_AND_MICROPHONE, GRANTED);
        // No user was given: the defaults.
        JSONObject frame = openAndSend(main, "hi");
        assertEquals("user", frame.getString("FromUserName"));
        User user = ChatSession.currentUser;
        assertEquals("appchat", user.getChannelType());
        assertEquals(1, user.getClientLevel());
    }

    @Test
    public void thePermissionScreenAsksForTheMicrophoneAndToastsEachResult() {
        ActivityController<PermissionActivity> screen = Robolectric.buildActivity(PermissionActivity.class).setup();
        PermissionActivity activity = screen.get();
        // The button is the first child of the layout set as content.
        View button = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // When a rationale is due it only logs.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // When a rationale is due, the click only logs and requests nothing.
        button.performClick();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(log("PermissionActivity").contains("不在提醒"));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        button.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Otherwise it asks for the microphone alone with code 1.
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // With the microphone granted it asks nothing.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        button.performClick();
        // Once the microphone is granted, the click asks nothing, so the last request is the same
        // object.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Each permission in the result is toasted by its name with a granted or a denied text, in
        // order.
        activity.onRequestPermissionsResult(1, new String[]{"a", "b"}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast("a已授权"));
        assertTrue(ShadowToast.showedToast("b拒绝授权"));
    }

    @Test
    public void mainActivityHandsActivityResultsToTheShare() throws Exception {
        PackageInfo weibo = new PackageInfo();
        weibo.packageName = WbShareHandler.WEIBO_PACKAGE;
        // Installing the share target's package lets the share go ahead to it.
        shadowOf(app.getPackageManager()).installPackage(weibo);
        NativeModulesTest.RecordingPromise promise = new NativeModulesTest.RecordingPromise();
        ((ReactNativeSocialModule) module("ReactNativeSocial")).share("sina", map("title", "T", "content", "C", "image", ""), promise);
        ShadowActivity.IntentForResult[] toWeibo = new ShadowActivity.IntentForResult[1];
        // The share starts its activity for a result off the main thread, so the start is awaited.
        await(() -> (toWeibo[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        // The result reaches the share through MainActivity, and the cancel extra resolves the
        // promise once with its error text.
        shadowOf(main).receiveResult(toWeibo[0].intent, Activity.RESULT_OK,
                new Intent().putExtra(WbShareHandler.EXTRA_RESULT, WbShareHandler.RESULT_CANCEL));
        assertEquals(1, promise.answers.size());
        assertEquals("取消分享", ((ReadableMap) promise.answers.get(0)).getString("errStr"));
    }
}
