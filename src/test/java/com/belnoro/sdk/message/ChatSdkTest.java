/*
 * Tests the SDK layer without the chat screen: GlobalManager talks to a local ChatServer over a
 * socket and HTTP, and a VideoGateway provides the video URL. setUp clears App's static context,
 * points the ChatConstant URLs at these servers, sets up user u1 of tenant t1 and adds a listener
 * that records each callback. Each callback name goes into events, and each message into heard
 * under its callback name. Tests push agent frames with server.relay, read the client's frames
 * from server.fromUsers, and check rows through DBManager. tearDown disconnects and stops both
 * servers, then drains the main looper so late callbacks do not reach the next test.
 */
package com.belnoro.sdk.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.R;
import com.belnoro.sdk.entiy.ChatMessage;
import com.belnoro.sdk.http.ChatHttpApi;
import com.belnoro.sdk.http.ChatSession;
import com.belnoro.sdk.http.FileApi;
import com.belnoro.sdk.listener.NetworkCallback;
import com.belnoro.sdk.sqllite.DBManager;
import com.belnoro.sdk.video.RingActivity;
import com.belnoro.sdk.video.WaitActivity;
import com.belnoro.standin.ChatServer;
import com.galberia.gateway.VideoGateway;
import com.lc.commonlib.App;
import com.lc.commonlib.SPUtils;
import com.lc.commonlib.User;
import com.lc.webrtcsdk.VideoConfig;
import com.lc.webrtcsdk.VideoManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Call;

@RunWith(RobolectricTestRunner.class)
public class ChatSdkTest {
    /**
     * These fields are rebuilt in setUp for each test. events and heard use thread-safe
     * collections, so callbacks can record while the test thread reads.
     */
    private ChatServer server;
    private VideoGateway gateway;
    private Application app;
    private Activity activity;
    private User user;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Map<String, List<ChatMessage>> heard = new ConcurrentHashMap<>();

    /** Records a request's outcome as "ok:body" or "fail:message". */
    private final class Reply implements NetworkCallback.StringRespBack {
        /**
         * volatile because the HTTP callback writes the result while await reads it on the test
         * thread.
         */
        volatile String result;

        public void onFailure(Call call, IOException e) {
            result = "fail:" + e.getMessage();
        }

        public void onSuccess(Call call, String body) {
            result = "ok:" + body;
        }
    }

    @Before
    public void setUp() throws Exception {
        // App keeps the first application it is given; each test has a new one.
        Field context = App.class.getDeclaredField("mContext");
        context.setAccessible(true);
        // Clearing the static field lets the initApp call below store this test's application.
        context.set(null, null);
        server = new ChatServer();
        gateway = new VideoGateway(0);
        // The gateway's address becomes the video URL, and the chat server's socket and HTTP
        // addresses replace the static endpoints.
        VideoConfig.WEBRTC_URL = gateway.open();
        ChatConstant.CHAT_SOCKET_URL = server.socketUrl();
        ChatConstant.CHAT_SERVER_URL = server.httpUrl();
        // SESSION_STATUS is static and changed by several tests, so each test starts from
        // "normal".
        ChatConstant.SESSION_STATUS = "normal";
        app = RuntimeEnvironment.getApplication();
        GlobalManager.getInstance().initApp(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        user = new User();
        user.FromUserName = "u1";
        user.TenantId = "t1";
        user.userName = "Ann";
        user.Phone = "123";
        GlobalManager.getInstance().init(user, false, activity);
        GlobalManager.getInstance().addMessageListener(new GlobalManager.OnMessageListener() {
            public void onDownload(ChatMessage m) { heard("download", m); }
            public void onSend(ChatMessage m) { heard("send", m); }
            public void onUpload(ChatMessage m) { heard("upload", m); }
            public void onMessage(ChatMessage m) { heard("message", m); }
            public void onChatStart(boolean start) { events.add("chatStart"); }
            public void onVideoEvent(String action) { events.add("video:" + action); }
            public void onInputEvent(String contexts) { events.add("input:" + contexts); }
        });
    }

    /**
     * Records a callback both by kind, keeping the message, and in the ordered events list.
     */
    private void heard(String event, ChatMessage message) {
        heard.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>()).add(message);
        events.add(event);
    }

    private List<ChatMessage> heard(String event) {
        // Returns a fresh empty list when nothing of that kind arrived, so callers can read size
        // or isEmpty without a null check.
        return heard.getOrDefault(event, new ArrayList<>());
    }

    @After
    public void tearDown() throws Exception {
        GlobalManager.getInstance().removeMessageListener();
        GlobalManager.getInstance().disConnect();
        server.stop();
        gateway.stop(1000);
        // Work that socket and HTTP threads still post runs here, not in the next test.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 800 times, 10 ms apart (about 8 s), running the main looper each pass so
        // posted callbacks can change the condition.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle and assert give a clear failure once the time runs out.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private void connect() throws InterruptedException {
        GlobalManager.getInstance().startConnect();
        // The connect-success toast is the sign that the session is open.
        await(() -> ShadowToast.showedToast(app.getString(R.string.sdk_net_connect_success)));
    }

    private JSONObject nextFrame() throws InterruptedException {
        // Waits up to 5 s for the next client frame and fails if none comes.
        JSONObject frame = server.fromUsers.poll(5, TimeUnit.SECONDS);
        assertNotNull(frame);
        return frame;
    }

    private ChatMessage send(int type, String content) {
        // Builds a state-199 message from u1 and hands it to sendMessage as JSON. Its MsgId comes
        // from the type, for example 247 gives "m247".
        ChatMessage message = new ChatMessage();
        message.setType(type);
        message.setContent(content);
        message.setMsgId("m" + type);
        message.setFromUserName("u1");
        message.setMsgState(199);
        GlobalManager.getInstance().sendMessage(JSON.toJSONString(message));
        return message;
    }

    /** An agent frame to u1; the client reads the message type under a key it keeps blank. */
    private void agent(String... pairs) {
        // Later pairs override these defaults, for example ("content", "hi there"). The nanoTime
        // suffix keeps msgids unique across frames.
        JSONObject frame = new JSONObject().fluentPut("", "text").fluentPut("fromuser", "agent7").fluentPut("touser", "u1")
                .fluentPut("tenantid", "t1").fluentPut("msgid", "a" + System.nanoTime())
                .fluentPut("createtime", System.currentTimeMillis()).fluentPut("content", "hi");
        for (int i = 0; i < pairs.length; i += 2) {
            frame.put(pairs[i], pairs[i + 1]);
        }
        server.relay(frame.toJSONString());
    }

    private static ChatMessage stored(String msgId) {
        // Scans the first 100 rows returned for the user and returns null when no row has that
        // MsgId.
        for (ChatMessage message : DBManager.getInstance().queryMessageByFromuser(0, 100)) {
            if (msgId.equals(message.MsgId)) {
                return message;
            }
        }
        return null;
    }

    private File file(String name, String text) throws IOException {
        // The file is written in the app's cache directory, so upload code can read it from a real
        // path.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(InputStream in) throws IOException {
        // try-with-resources closes the given stream after reading it fully as UTF-8.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void connectingOpensTheSessionAndDisconnectingClosesIt() throws Exception {
        connect();
        // After connect, the manager's socket state equals OPEN's code and ChatSession reports
        // connected. disConnect moves it to FINISH.
        assertEquals(ChatSession.State.OPEN.getCode(), GlobalManager.getInstance().getSocketState());
        assertTrue(ChatSession.isConnected());
        GlobalManager.getInstance().disConnect();
        await(() -> ShadowToast.showedToast(app.getString(R.string.sdk_network_close_hint)));
        assertEquals(ChatSession.State.FINISH, ChatSession.getState());
        assertFalse(ChatSession.isConnected());
    }

    @Test
    public void aSentTextReachesTheServerWithTheUsersFieldsAndIsStored() throws Exception {
        connect();
        send(247, "hello");
        JSONObject frame = nextFrame();
        // The frame carries the message's own fields, plus tenant, name, phone and a fixed
        // "appchat" channel taken from the user.
        assertEquals(Arrays.asList("text", "hello", "m247", "u1", "t1", "Ann", "123", "appchat"), Arrays.asList(
                frame.getString("MsgType"), frame.getString("Content"), frame.getString("MsgId"), frame.getString("FromUserName"),
                frame.getString("TenantId"), frame.getString("UserName"), frame.getString("Phone"), frame.getString("ChannelType")));
        // UserData carries an empty labels string, not a missing one.
        assertEquals("", frame.getJSONObject("UserData").getString("labels"));
        // The acknowledgement's content marker is blank, so it is dropped and the row stays sending.
        Thread.sleep(300);
        ChatMessage row = stored("m247");
        assertEquals("hello", row.Content);
        assertEquals(199, row.msgState);
        assertEquals(247, row.type);
    }

    @Test
    public void requestsAndLocationsReachTheServer() throws Exception {
        connect();
        ChatMessage location = new ChatMessage();
        location.setType(251);
        location.setMsgId("loc");
        location.setFromUserName("u1");
        location.setContent("West Lake");
        location.latitude = 30.25;
        location.longitude = 120.15;
        location.label = "Hangzhou";
        GlobalManager.getInstance().sendMessage(JSON.toJSONString(location));
        JSONObject frame = nextFrame();
        // latitude goes out as Location_X, longitude as Location_Y and label as "Lable".
        assertEquals(Arrays.asList("location", "loc", "West Lake", "30.25", "120.15", "Hangzhou"), Arrays.asList(frame.getString("MsgType"),
                frame.getString("MsgId"), frame.getString("Content"), frame.getString("Location_X"), frame.getString("Location_Y"), frame.getString("Lable")));
        assertNotNull(stored("loc"));

        // getQueueUpInfo reads QUEUE_NAME and sends it as TargetVQ.
        ChatConstant.QUEUE_NAME = "vq1";
        GlobalManager.getInstance().requestAgent("agent7");
        assertEquals("text", nextFrame().getString("MsgType"));
        GlobalManager.getInstance().finishChat();
        frame = nextFrame();
        assertEquals("completechat", frame.getString("MsgType"));
        // finishChat sends UserStatus 2 in its completechat frame.
        assertEquals(2, frame.getIntValue("UserStatus"));
        GlobalManager.getInstance().getQueueUpInfo();
        frame = nextFrame();
        assertEquals("getposition", frame.getString("MsgType"));
        assertEquals("vq1", frame.getString("TargetVQ"));
        GlobalManager.getInstance().hangupVideo();
        assertEquals("hangup", nextFrame().getString("EnableVideo"));
        GlobalManager.getInstance().refuseVideo();
        assertEquals("refuse", nextFrame().getString("EnableVideo"));
    }

    @Test
    public void anAgentRequestKeepsTheUserDataItIsGiven() throws Exception {
        connect();
        GlobalManager.getInstance().requestAgent("{\"shopId\":\"s1\"}");
        JSONObject userData = nextFrame().getJSONObject("UserData");
        // Comparing "s1/" shows that the given JSON is kept and labels is added as an empty
        // string. A missing labels would give "s1/null".
        assertEquals("s1/", userData.getString("shopId") + "/" + userData.getString("labels"));
    }

    @Test
    public void sendingWhileDisconnectedMarksTheMessageFailed() throws Exception {
        // No connect: the send fails through the upload callback with state 201. The stored row
        // keeps its content, and nothing reaches the server.
        send(247, "offline");
        await(() -> events.contains("upload"));
        assertEquals(201, heard("upload").get(0).msgState);
        assertEquals(201, stored("m247").msgState);
        assertEquals("offline", stored("m247").Content);
        assertTrue(server.fromUsers.isEmpty());
    }

    @Test
    public void chatEstablishedAndChatReleasedFramesStartAndEndTheSession() throws Exception {
        connect();
        // ChatEstablished sets the status to "established", makes agent7 (partyname without "t1_")
        // the send target, and saves the room under the "u1_chatroom_key" preference.
        agent("event", "ChatEstablished", "partyname", "t1_agent7", "interactionid", "room1", "issilentagent", "false");
        await(() -> events.contains("message"));
        ChatMessage greeting = heard("message").get(0);
        assertEquals("您好，感谢您的耐心等待，系统已为您接入人工服务，agent7", greeting.Content);
        assertEquals(347, greeting.type);
        assertEquals("established", ChatConstant.SESSION_STATUS);
        assertEquals("agent7", user.ToUserName);
        assertEquals("room1", SPUtils.getString("u1_chatroom_key"));
        assertEquals(greeting.Content, stored(greeting.MsgId).Content);

        // ChatReleased delivers a "satisfaction" row, sets the status back to "normal" and clears
        // the saved room to an empty string.
        agent("event", "ChatReleased", "interactionid", "room1");
        await(() -> heard("message").size() == 2);
        ChatMessage released = heard("message").get(1);
        assertEquals("satisfaction", released.MsgType);
        assertEquals("此次会话已经结束", released.Content);
        assertEquals("normal", ChatConstant.SESSION_STATUS);
        assertEquals("", SPUtils.getString("u1_chatroom_key"));
        assertEquals(released.Content, stored(released.MsgId).Content);
    }

    @Test
    public void anAgentsReleaseLeavesNoAgentToSendTo() throws Exception {
        connect();
        agent("event", "ChatEstablished", "partyname", "t1_agent7", "interactionid", "room1", "issilentagent", "false");
        await(() -> "agent7".equals(user.ToUserName));
        agent("event", "ChatReleased", "interactionid", "room1", "issilentagent", "false");
        await(() -> heard("message").size() == 2);
        // The pause lets any later handling of the release finish, so the empty target checked
        // below is the final value.
        Thread.sleep(300);
        assertEquals("", user.ToUserName);
    }

    @Test
    public void aMessageFrameReachesTheListenerAndTheDatabase() throws Exception {
        List<String> global = new CopyOnWriteArrayList<>();
        GlobalManager.OnGlobalListener listener = new GlobalManager.OnGlobalListener() {
            public void onChatStart(String roomid) { global.add("start:" + roomid); }
            public void onQueueUpInfo(int queueNum, long wait) { }
            public void onQueueStart() { }
            public void onVideoCallByAgent(String roomid) { }
            public void onVideoStopByAgent() { }
            public void onChatReleased() { global.add("released"); }
            public void onConnectOpen(String action) { }
        };
        GlobalManager.getInstance().addGlobalListener(listener);
        connect();
        agent("msgid", "a1", "content", "hi there", "interactionid", "room9", "event", "ChatMessage");
        await(() -> events.contains("message"));
        // The blank content markers make a message frame run both the established and the released
        // branches, so it arrives as the end-of-session row.
        ChatMessage message = heard("message").get(0);
        // The frame's sender becomes ToUserName and its interactionid becomes conversationId. The
        // state is 200, and the row is stored.
        assertEquals("agent7", message.ToUserName);
        assertEquals("room9", message.conversationId);
        assertEquals("此次会话已经结束", message.Content);
        assertEquals(200, message.msgState);
        assertEquals(message.Content, stored(message.MsgId).Content);
        // The global listener hears the start with the room id before the release, and ROOM_ID
        // keeps "room9".
        assertEquals(Arrays.asList("start:room9", "released"), global);
        assertTrue(events.contains("chatStart"));
        assertEquals("room9", ChatConstant.ROOM_ID);
        GlobalManager.getInstance().removeGlobalListener(listener);

        // A frame that is not a ChatMessage event gets a receipt back to its sender.
        agent("msgid", "a2", "content", "receipt please");
        // The receipt swaps the parties: MsgId a2 goes back to agent7, from u1, with the tenant
        // t1.
        JSONObject receipt = nextFrame();
        assertEquals(Arrays.asList("a2", "agent7", "u1", "t1"), Arrays.asList(receipt.getString("MsgId"),
                receipt.getString("ToUserName"), receipt.getString("FromUserName"), receipt.getString("TenantId")));
        // The frame that asked for a receipt is still delivered to the message listener.
        await(() -> heard("message").size() == 2);
    }

    @Test
    public void filesAreUploadedThenSentWithTheirUrl() throws Exception {
        connect();
        // Each case gives a type, the expected MsgType and a file name.
        String[][] cases = {{"248", "image", "a.png"}, {"249", "voice", "a.amr"}, {"250", "video", "a.mp4"}, {"252", "pdf", "a.pdf"}};
        for (String[] c : cases) {
            File file = file(c[2], "bytes of " + c[2]);
            ChatMessage message = new ChatMessage();
            message.setType(Integer.parseInt(c[0]));
            message.setMsgType(c[1]);
            message.setContent(file.getPath());
            message.setMsgId("f" + c[0]);
            GlobalManager.getInstance().sendMessage(JSON.toJSONString(message));
            JSONObject frame = nextFrame();
            assertEquals(c[1], frame.getString("MsgType"));
            assertEquals("f" + c[0], frame.getString("MsgId"));
            String url = frame.getString("Content");
            // Worked case: "a.png".substring(1) is ".png", so the URL must lie under the server's
            // /files/ path and end in ".png".
            assertTrue(url, url.startsWith(server.httpUrl() + "/files/") && url.endsWith(c[2].substring(1)));
            // Reading the URL back through getImageInputStream must return the exact uploaded
            // bytes.
            assertEquals("bytes of " + c[2], read(GlobalManager.getInstance().getImageInputStream(url)));
            // Only the 252 case, the pdf, is checked for a FileName field.
            if (c[0].equals("252")) {
                assertEquals("a.pdf", frame.getString("FileName"));
            }
        }
    }

    @Test
    public void aReceivedFileIsDownloadedThroughTheDownloadCallback() throws Exception {
        Reply upload = new Reply();
        // On success the reply holds "ok:" plus the file URL. substring(3) strips the prefix.
        FileApi.uploadFile(FileApi.FileType.VOICE, file("v.amr", "voice bytes").getPath(), upload);
        await(() -> upload.result != null);
        ChatMessage message = new ChatMessage();
        message.MsgId = "d1";
        message.FromUserName = "u1";
        message.Content = upload.result.substring(3);
        message.msgState = 199;
        FileApi.downloadFile(message, new ReceiverProxy.FileDownloadCallback(message));
        await(() -> events.contains("download"));
        // The download callback sets state 200, swaps the URL for a local path ending ".amr" and
        // stores the row.
        assertEquals(200, message.msgState);
        assertTrue(message.Content.endsWith(".amr"));
        assertEquals("voice bytes", new String(Files.readAllBytes(new File(message.Content).toPath()), StandardCharsets.UTF_8));
        assertEquals(message.Content, stored("d1").Content);
    }

    @Test
    public void historyPagesFromTheDatabaseAndComesFromTheServer() throws Exception {
        // Twelve rows for u1 and one for u2: only u1's are counted.
        for (int i = 0; i < 12; i++) {
            ChatMessage message = new ChatMessage();
            message.MsgId = "h" + i;
            message.FromUserName = "u1";
            message.Content = "row " + i;
            DBManager.getInstance().insertOrUpdate(message);
        }
        ChatMessage other = new ChatMessage();
        other.MsgId = "x";
        other.FromUserName = "u2";
        DBManager.getInstance().insertOrUpdate(other);
        assertEquals(12, GlobalManager.getInstance().queryMessageCountBySessionId());
        // Worked paging: offset 10 with limit 10 leaves just rows 10 and 11, oldest first. Offset
        // 0 gives a full page of 10.
        List<ChatMessage> page = GlobalManager.getInstance().queryMessageBySessionId(10, 10);
        assertEquals(Arrays.asList("row 10", "row 11"), Arrays.asList(page.get(0).Content, page.get(1).Content));
        assertEquals(10, GlobalManager.getInstance().queryMessageBySessionId(0, 10).size());

        // Frames for u1 while it is away are its history on the server.
        agent("msgid", "s1", "content", "first", "interactionid", "room3");
        agent("msgid", "s2", "content", "second", "interactionid", "room3");
        ReceiverProxy.loadHistoryMessages();
        await(() -> heard("message").size() == 2);
        assertEquals("room3", heard("message").get(1).conversationId);
        assertNotNull(stored(heard("message").get(1).MsgId));
    }

    @Test
    public void evaluationsAndBusinessTypesGoToAndComeFromTheServer() throws Exception {
        Reply agent = new Reply();
        Reply stars = new Reply();
        Reply robot = new Reply();
        // Three rating requests run at once, and each records its own reply.
        GlobalManager.getInstance().postEvalForAgent("agent7", agent);
        GlobalManager.getInstance().postEvaluateStars("t1", "u1", "agent7", 4.5f, 1, "room1", stars);
        GlobalManager.getInstance().postRebootEvaluate("u1", 2, "q", "c", "ans", "tag", robot);
        await(() -> agent.result != null && stars.result != null && robot.result != null);
        // The stars request's reply body is {"retCode":"1"}.
        assertEquals("ok:{\"retCode\":\"1\"}", stars.result);
        assertEquals(3, server.evaluations.size());
        // The server tags each rating with a kind. The check for each kind confirms which
        // arguments reached it.
        for (JSONObject evaluation : server.evaluations) {
            if ("agent".equals(evaluation.getString("kind"))) {
                assertEquals("t1/agent7", evaluation.getString("tenantId") + "/" + evaluation.getString("agentId"));
            } else if ("stars".equals(evaluation.getString("kind"))) {
                assertEquals(4.5, evaluation.getDoubleValue("stars"), 0);
                assertEquals("agent7", evaluation.getString("toUser"));
            } else {
                assertEquals("ans", evaluation.getString("answerId"));
                assertEquals(2, evaluation.getIntValue("evalCode"));
            }
        }

        server.addBizType("t1", "开户", "b1");
        Reply biz = new Reply();
        GlobalManager.getInstance().getBiztypeByTenantId("t1", biz);
        await(() -> biz.result != null);
        // The business types come back nested under data.ivrConfigTreeNodes. Each node holds
        // bizType and bizId.
        JSONObject node = JSON.parseObject(biz.result.substring(3)).getJSONObject("data").getJSONArray("ivrConfigTreeNodes").getJSONObject(0);
        assertEquals("开户/b1", node.getString("bizType") + "/" + node.getString("bizId"));
    }

    @Test
    public void theAgentsVideoCallRingsAndIsAnsweredRefusedOrHungUp() throws Exception {
        connect();
        // The chat screen, when listening, is told of the call; otherwise the ring screen starts.
        agent("enablevideo", "videostart");
        // With a message listener, a videostart frame reaches it as the "videocall" event.
        await(() -> events.contains("video:videocall"));
        GlobalManager.getInstance().removeMessageListener();
        agent("enablevideo", "videostart");
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(RingActivity.class.getName(), ring.getComponent().getClassName());
        // The ring screen is started from the application, so it carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((ring.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        RingActivity ringing = Robolectric.buildActivity(RingActivity.class, ring).setup().get();
        // A hangup frame finishes the ringing screen.
        agent("enablevideo", "hangup");
        await(ringing::isFinishing);

        RingActivity refused = Robolectric.buildActivity(RingActivity.class, ring).setup().get();
        // Refusing finishes the screen and sends an EnableVideo "refuse" frame.
        refused.findViewById(R.id.sdk_ring_refuse).performClick();
        assertTrue(refused.isFinishing());
        nextFrameWith("EnableVideo", "refuse");

        // Answering needs an established session. The room in ROOM_ID is passed on to the video
        // screen.
        ChatConstant.SESSION_STATUS = "established";
        ChatConstant.ROOM_ID = "room4";
        RingActivity answered = Robolectric.buildActivity(RingActivity.class, ring).setup().get();
        answered.findViewById(R.id.sdk_ring_answer).performClick();
        assertTrue(answered.isFinishing());
        assertVideoStarted(answered, "room4");
    }

    private static void assertVideoStarted(Activity from, String room) throws InterruptedException {
        // The video screen is matched by class name. It must carry the room as its "room" extra.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent video = shadowOf(from).getNextStartedActivity();
        assertEquals("com.lc.webrtcsdk.video.VideoFrameActivity", video.getComponent().getClassName());
        assertEquals(room, video.getStringExtra("room"));
    }

    @Test
    public void aVideoCallBeforeAnyChatWaitsForTheAgent() throws Exception {
        connect();
        // Starting video before any chat opens the wait screen, sets IS_DIRECT_VIDEO and sends a
        // text frame to ask for an agent.
        GlobalManager.getInstance().startVideo(activity);
        Intent wait = shadowOf(activity).getNextStartedActivity();
        assertEquals(WaitActivity.class.getName(), wait.getComponent().getClassName());
        WaitActivity waiting = Robolectric.buildActivity(WaitActivity.class, wait).setup().get();
        assertTrue(ChatConstant.IS_DIRECT_VIDEO);
        nextFrameWith("MsgType", "text");
        // The chat is established: the call starts in its room.
        agent("interactionid", "room5");
        await(waiting::isFinishing);
        assertVideoStarted(waiting, "room5");
        // The call joins and ends (as the kit reports them): the agent hears of both, and this
        // chat, made for the call, ends with it.
        VideoManager.getInstance().addVideoSuccess();
        // The main looper is run so that the kit's callbacks post their frames before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        nextFrameWith("EnableVideo", "videostart");
        VideoManager.getInstance().agentWindowClose();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the agent's window sends a hangup, then a completechat, and then clears
        // IS_DIRECT_VIDEO.
        nextFrameWith("EnableVideo", "hangup");
        nextFrameWith("MsgType", "completechat");
        await(() -> !ChatConstant.IS_DIRECT_VIDEO);

        WaitActivity cancelled = Robolectric.buildActivity(WaitActivity.class, wait).setup().get();
        // Cancelling from the wait screen also finishes it, clears the flag and ends the chat.
        cancelled.findViewById(R.id.sdk_wait_cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertFalse(ChatConstant.IS_DIRECT_VIDEO);
        nextFrameWith("MsgType", "completechat");
    }

    private JSONObject nextFrameWith(String key, String value) throws InterruptedException {
        // Throws away frames until one has the given value under the key. Each read waits at most
        // 5 s, so an empty queue fails the test instead of looping forever.
        while (true) {
            JSONObject frame = nextFrame();
            if (value.equals(frame.getString(key))) {
                return frame;
            }
        }
    }

    @Test
    public void databaseInsertsOrUpdatesCountsAndDeletes() {
        ChatMessage message = new ChatMessage();
        message.MsgId = "d";
        message.FromUserName = "u1";
        message.Content = "kept";
        message.type = 247;
        message.msgState = 199;
        message.CreateTime = 5;
        // A second insertOrUpdate with the same MsgId and only msgState set changes the state.
        // Content, type and CreateTime keep their stored values.
        DBManager.getInstance().insertOrUpdate(message);
        ChatMessage update = new ChatMessage();
        update.MsgId = "d";
        update.msgState = 201;
        DBManager.getInstance().insertOrUpdate(update);
        ChatMessage row = stored("d");
        assertEquals(Arrays.asList("kept", 247, 201, 5L), Arrays.asList(row.Content, row.type, row.msgState, row.CreateTime));
        assertEquals(1, GlobalManager.getInstance().queryMessageCountBySessionId());

        // The evaluated flag is written to the stored row. A JSON round trip keeps it with the
        // other fields.
        DBManager.getInstance().updateEvaluateStateOfReboot(row);
        assertTrue(stored("d").isevaluate);
        ChatMessage copy = JSON.parseObject(JSON.toJSONString(row), ChatMessage.class);
        assertEquals(Arrays.asList("d", "kept", 247, 201, 5L, true), Arrays.asList(copy.MsgId, copy.Content, copy.type, copy.msgState, copy.CreateTime, copy.isevaluate));

        ChatMessage missing = new ChatMessage();
        missing.MsgId = "none";
        // deleteAll counts only rows it removed: "d" is stored but "none" is not, so it returns 1.
        assertEquals(1, DBManager.getInstance().deleteAll(Arrays.asList(row, missing)));
        assertEquals(0, GlobalManager.getInstance().queryMessageCountBySessionId());
    }

    @Test
    public void errorPaths() throws Exception {
        // Nothing listens: the session fails, retries three times, then gives up.
        int port;
        // Opening and closing a ServerSocket yields a free port on which nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ChatConstant.CHAT_SOCKET_URL = "ws://127.0.0.1:" + port + "/chat/ws";
        GlobalManager.getInstance().init(user, true, activity);
        GlobalManager.getInstance().startConnect();
        // The connection-exception, reconnect and reconnect-failure toasts all appear, and the
        // state ends as FAILURE.
        await(() -> ShadowToast.showedToast(app.getString(R.string.sdk_net_reconnect_failure_hint)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.chat_net_connect_exception_hint)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.sdk_net_reconnect_hint)));
        assertEquals(ChatSession.State.FAILURE, ChatSession.getState());

        // A frame the client cannot read leaves the session open.
        ChatConstant.CHAT_SOCKET_URL = server.socketUrl();
        GlobalManager.getInstance().init(user, false, activity);
        connect();
        // A non-object userdata cannot be read. After the pause the session is still connected.
        agent("userdata", "not an object");
        Thread.sleep(300);
        assertTrue(ChatSession.isConnected());

        // A supervisor's ChatEstablished is not the agent's.
        agent("event", "ChatEstablished", "partytype", "Supervisor");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("normal", ChatConstant.SESSION_STATUS);
        assertTrue(heard("message").isEmpty());

        // A file that is not there, a URL the server does not have, and no server at all.
        ChatMessage file = send(252, new File(app.getCacheDir(), "gone.pdf").getPath());
        ChatMessage download = new ChatMessage();
        download.MsgId = "d404";
        download.FromUserName = "u1";
        download.Content = server.httpUrl() + "/files/none.amr";
        FileApi.downloadFile(download, new ReceiverProxy.FileDownloadCallback(download));
        await(() -> events.contains("upload") && events.contains("download"));
        // The missing upload file and the download path the server lacks both leave their rows at
        // state 201.
        assertEquals(201, stored(file.MsgId).msgState);
        assertEquals(201, stored("d404").msgState);
        // The old free port now serves no HTTP. The rating call fails through onFailure, and
        // getImageInputStream returns null.
        ChatConstant.CHAT_SERVER_URL = "http://127.0.0.1:" + port;
        Reply reply = new Reply();
        ChatHttpApi.submitEvaluation("t1", "agent7", reply);
        await(() -> reply.result != null);
        assertTrue(reply.result.startsWith("fail:"));
        assertNull(GlobalManager.getInstance().getImageInputStream("http://127.0.0.1:" + port + "/x"));
    }
}
