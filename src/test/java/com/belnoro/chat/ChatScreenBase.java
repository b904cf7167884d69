/*
 * Sets up each Robolectric chat screen test. It clears App's static context, starts a local
 * ChatServer and VideoGateway, and points the WebRTC, chat socket and chat HTTP URLs at them. It
 * then initialises the SDK for user u1 in tenant t1 and waits for the connect-success toast. Tests
 * call open to launch the screen through startChat, then use agent, store and the lookup helpers
 * to feed in and inspect messages. await drains the main looper between bounded retries, and
 * nextFrameWith reads frames the server received from the client. tearDown destroys a live screen,
 * disconnects, and stops both servers before a final drain.
 */
package com.belnoro.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.belnoro.chat.adapter.ChatAdapter;
import com.belnoro.chat.ui.activity.ChattingResolvedActivity;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.sqllite.DBManager;
import com.belnoro.standin.ChatServer;
import com.galberia.gateway.VideoGateway;
import com.lc.commonlib.App;
import com.lc.commonlib.User;
import com.lc.webrtcsdk.VideoConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The chat screen as startChat opens it, connected to the chat-server stand-in on 127.0.0.1: the
 * set-up and helpers the chat screen tests share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public abstract class ChatScreenBase {
    /**
     * open checks that startChat passes this JSON back in the commodity_key extra.
     */
    static final String ORDER = "{\"order\":\"o1\"}";
    ChatServer server;
    VideoGateway gateway;
    Application app;
    Activity host;
    User user;
    ActivityController<ChattingResolvedActivity> controller;
    ChattingResolvedActivity screen;
    RecyclerView list;
    ChatAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // App keeps the first application it is given; each test has a new one.
        Field context = App.class.getDeclaredField("mContext");
        context.setAccessible(true);
        // The field is static, so it is set on a null receiver, which clears it for this test's
        // new application.
        context.set(null, null);
        server = new ChatServer();
        gateway = new VideoGateway(0);
        // These URLs are assigned before the SDK is initialised and connected.
        VideoConfig.WEBRTC_URL = gateway.open();
        ChatConstant.CHAT_SOCKET_URL = server.socketUrl();
        ChatConstant.CHAT_SERVER_URL = server.httpUrl();
        ChatConstant.SESSION_STATUS = "established";
        app = RuntimeEnvironment.getApplication();
        ChatSDKManager.initChatSDK(app);
        GlobalManager.getInstance().initApp(app);
        // A plain started activity is the host for GlobalManager.init and the context that
        // startChat launches from.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        user = new User();
        user.FromUserName = "u1";
        user.TenantId = "t1";
        GlobalManager.getInstance().init(user, false, host);
        GlobalManager.getInstance().startConnect();
        // The connection completes on other threads, so setup waits, within await's limit, for the
        // success toast.
        await(() -> ShadowToast.showedToast(app.getString(com.belnoro.sdk.R.string.sdk_net_connect_success)));
    }

    @After
    public void tearDown() throws Exception {
        // Tests that never call open leave screen null, and a screen a test already destroyed is
        // not destroyed again.
        if (screen != null && !screen.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        GlobalManager.getInstance().disConnect();
        server.stop();
        gateway.stop(1000);
        // Work that socket and HTTP threads still post runs here, not in the next test.
        Thread.sleep(200);
        idle();
    }

    void open() throws Exception {
        ChattingResolvedActivity.startChat(host, ORDER);
        // Robolectric records the started intent without launching it, so the controller builds
        // the screen from that intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ORDER, intent.getStringExtra("commodity_key"));
        controller = Robolectric.buildActivity(ChattingResolvedActivity.class, intent).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.chat_list);
        adapter = (ChatAdapter) list.getAdapter();
        // The first history page loads, and touches are taken 300 ms after the first resume.
        idle();
        SwipeRefreshLayout refresh = screen.findViewById(R.id.refresh_layout);
        await(() -> !refresh.isRefreshing());
        // Moves the main looper clock 400 ms forward, past the 300 ms delay before touches are
        // taken.
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 800 rounds of a 10 ms sleep, about 8 seconds plus looper work; the loop stops as
        // soon as the condition holds.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // A final drain, then a check that fails the test if the condition is still false.
        idle();
        assertTrue(condition.getAsBoolean());
    }

    JSONObject nextFrameWith(String key, String value) throws InterruptedException {
        while (true) {
            // Frames whose key has another value are skipped; a poll that gets nothing within 5
            // seconds returns null and fails the test instead of hanging.
            JSONObject frame = server.fromUsers.poll(5, TimeUnit.SECONDS);
            assertNotNull(frame);
            if (value.equals(frame.getString(key))) {
                return frame;
            }
        }
    }

    /** An agent frame to u1; the client reads the message type under a key it keeps blank. */
    void agent(String... pairs) {
        JSONObject frame = new JSONObject().fluentPut("", "text").fluentPut("fromuser", "agent7").fluentPut("touser", "u1")
                .fluentPut("tenantid", "t1").fluentPut("msgid", "a" + System.nanoTime())
                .fluentPut("createtime", System.currentTimeMillis()).fluentPut("content", "hi");
        // pairs are read as key, value; a later put replaces a default, and an odd count runs past
        // the array end.
        for (int i = 0; i < pairs.length; i += 2) {
            frame.put(pairs[i], pairs[i + 1]);
        }
        server.relay(frame.toJSONString());
    }

    /** A row of the history kept in the database, minutes apart. */
    static ChatMessage store(String msgId, int type, String content) {
        ChatMessage message = new ChatMessage();
        message.MsgId = msgId;
        message.FromUserName = "u1";
        message.ToUserName = "小海";
        message.type = type;
        message.msgState = 200;
        message.Content = content;
        // The time is one hour ago plus a minute per counted row; a count of 2 gives 58 minutes
        // ago, so later rows sort after earlier ones.
        message.CreateTime = System.currentTimeMillis() - 3600000 + DBManager.getInstance().queryMessageCountByFromuser() * 60000;
        DBManager.getInstance().insertOrUpdate(message);
        return message;
    }

    static ChatMessage stored(String msgId) {
        // Only the first 100 rows from offset 0 are searched; null means the id is not among them.
        for (ChatMessage message : DBManager.getInstance().queryMessageByFromuser(0, 100)) {
            if (msgId.equals(message.MsgId)) {
                return message;
            }
        }
        return null;
    }

    RecyclerView.ViewHolder row(int position) {
        // Measuring and laying out at a fixed 1080 by 4800 makes the list bind its visible rows; a
        // position outside them still returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4800);
        return list.findViewHolderForAdapterPosition(position);
    }

    List<String> contents() {
        List<String> contents = new ArrayList<>();
        // Contents are listed in the adapter's own order.
        for (ChatMessage message : adapter.messages) {
            contents.add(message.Content);
        }
        return contents;
    }
}
