package com.velsanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belnoro.chat.R;
import com.belnoro.chat.ui.activity.ChattingResolvedActivity;
import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.http.ChatSession;
import com.belnoro.standin.ChatServer;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.galberia.gateway.VideoGateway;
import com.lc.webrtcsdk.VideoConfig;
import com.velsanor.chat.RNEGXChatBridgeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start (README): the app under Robolectric with the chat-server and gateway stand-ins on
 * 127.0.0.1, the launcher MainActivity, then what React Native's JS does: the packages give their
 * modules, and the chat bridge is called with the user and order given as -Dstart.user and
 * -Dstart.order (JSON). Not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static void say(String what) {
        System.out.println("start: " + what);
    }

    /**
     * Runs every task queued on the main looper; replies that socket and HTTP threads post there
     * take effect only when this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every value is turned into a string with String.valueOf, so {"n":3} gives n = "3"; the
     * bridge receives only string entries.
     */
    private static JavaOnlyMap map(String json) {
        JavaOnlyMap map = new JavaOnlyMap();
        JSON.parseObject(json).forEach((key, value) -> map.putString(key, String.valueOf(value)));
        return map;
    }

    /** The texts a view shows, in order. */
    private static void texts(View view, List<String> into) {
        // Views that are INVISIBLE or GONE are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text adds that text, and an empty one adds nothing. Groups are walked
        // depth first in child order, so the list follows the layout. EditText is a TextView, so
        // typed text shows up too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    @Test
    public void start() throws Exception {
        // Defaults used when -Dstart.user or -Dstart.order is not given.
        String user = System.getProperty("start.user", "{\"fromUserName\":\"alice\",\"tenantId\":\"t1\"}");
        String order = System.getProperty("start.order", "{\"shopid\":\"s9\",\"productdisc\":\"Blue kettle\"}");
        ChatServer server = new ChatServer();
        VideoGateway gateway = new VideoGateway(0);
        VideoConfig.WEBRTC_URL = gateway.open();
        ChatConstant.CHAT_SOCKET_URL = server.socketUrl();
        ChatConstant.CHAT_SERVER_URL = server.httpUrl();
        say("chat server " + server.socketUrl() + " and " + server.httpUrl() + ", video gateway " + VideoConfig.WEBRTC_URL);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        say(app.getClass().getName() + " started from the manifest");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity main = controller.get();
        say("launcher " + launch.getComponent().getShortClassName() + " resumed");

        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        List<NativeModule> modules = new ArrayList<>();
        // Each package makes its modules on the manager's current React context; the chat bridge
        // is then picked out by type, the last match winning.
        for (ReactPackage reactPackage : manager.getPackages()) {
            modules.addAll(reactPackage.createNativeModules((ReactApplicationContext) manager.getCurrentReactContext()));
        }
        List<String> names = new ArrayList<>();
        RNEGXChatBridgeModule bridge = null;
        for (NativeModule module : modules) {
            names.add(module.getName());
            if (module instanceof RNEGXChatBridgeModule) {
                bridge = (RNEGXChatBridgeModule) module;
            }
        }
        say(manager.getPackages().size() + " packages give the modules " + names);

        say("JS: startConnectChat(" + user + "), startChat(" + order + ")");
        bridge.startConnectChat(map(user));
        bridge.startChat(map(order));
        // startChat leads MainActivity to request permissions. The last request is read from its
        // shadow and granted in two ways: in the shadow application, and by calling the result
        // handler directly with two grant entries.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        say("asks for " + String.join(", ", asked) + "; the user allows them");
        shadowOf(app).grantPermissions(asked);
        main.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        String connected = app.getString(com.belnoro.sdk.R.string.sdk_net_connect_success);
        // Waits up to 500 rounds of 10 ms, about five seconds, idling each round, until the
        // connect-success toast shows. If it never does, the run goes on and prints whatever state
        // the session has.
        for (int i = 0; i < 500 && !ShadowToast.showedToast(connected); i++) {
            Thread.sleep(10);
            idle();
        }
        say("session " + ChatSession.getState() + " as " + ChatSession.currentUser.getFromUserName() + ", toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        // Permission requests are also recorded as started activities, so they are skipped until
        // the chat intent comes up. Robolectric starts no activity by itself, so the chat screen
        // is then built from that intent.
        Intent chat = shadowOf(main).getNextStartedActivity();
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(chat.getAction())) {
            chat = shadowOf(main).getNextStartedActivity();
        }
        Activity screen = Robolectric.buildActivity(ChattingResolvedActivity.class, chat).setup().get();
        say("chat screen " + chat.getComponent().getShortClassName() + " open with the order " + chat.getStringExtra("commodity_key"));

        String tenant = ChatSession.currentUser.getTenantId();
        String me = ChatSession.currentUser.getFromUserName();
        // Relays a ChatEstablished frame as if agent7 took the chat. The user and tenant it is
        // addressed to are read from the session, so they match whatever -Dstart.user gave.
        server.relay(new JSONObject().fluentPut("", "text").fluentPut("event", "ChatEstablished").fluentPut("fromuser", "agent7")
                .fluentPut("touser", me).fluentPut("tenantid", tenant).fluentPut("partyname", tenant + "_agent7")
                .fluentPut("interactionid", "room1").fluentPut("content", "hi").fluentPut("msgid", "a1").fluentPut("createtime", System.currentTimeMillis()).toJSONString());
        // The sleep lets the socket thread deliver the frame, and idle() then applies it on the
        // main thread.
        Thread.sleep(300);
        idle();
        say("agent7 takes the chat");
        ((EditText) screen.findViewById(R.id.send_edt)).setText("Is it in stock?");
        screen.findViewById(R.id.plus_send_text_tv).performClick();
        // Takes frames from the user off the server's queue, waiting up to five seconds for each,
        // until one has MsgType text; null is printed if none comes in time.
        JSONObject frame = server.fromUsers.poll(5, TimeUnit.SECONDS);
        while (frame != null && !"text".equals(frame.getString("MsgType"))) {
            frame = server.fromUsers.poll(5, TimeUnit.SECONDS);
        }
        say("the user sends \"Is it in stock?\"; the server gets " + frame);
        Thread.sleep(300);
        idle();
        List<String> shown = new ArrayList<>();
        texts(screen.getWindow().getDecorView(), shown);
        say("the screen shows " + shown);

        bridge.disConnectChat();
        Thread.sleep(300);
        idle();
        say("JS: disConnectChat(); session " + ChatSession.getState());
        controller.pause().stop().destroy();
        server.stop();
        gateway.stop(1000);
    }
}
