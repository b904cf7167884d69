// Stand-in for the video signalling gateway (VideoConfig.WEBRTC_URL): a WebSocket server on 127.0.0.1.
package com.galberia.gateway;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Registers members by "fromuser" (RequestRegister, answered by EventRegistered), keeps conference
 * rooms by "chatroom" (RequestJoinConference gives the joiner EventJoinSucc and the others
 * EventPartyAdded; RequestLeaveConference or a closed socket gives the others EventPartyRemoved,
 * and the one who left EventReleased) and hands every other frame to the member in "touser".
 */
public class VideoGateway extends WebSocketServer {
    private final Map<String, WebSocket> members = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> rooms = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    /** port 0 takes any free port. */
    public VideoGateway(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts and returns the ws:// address to put in VideoConfig.WEBRTC_URL. */
    public String open() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    public boolean isRegistered(String member) {
        return members.containsKey(member);
    }

    public Set<String> room(String chatroom) {
        return rooms.getOrDefault(chatroom, ConcurrentHashMap.newKeySet());
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject msg = new JSONObject(message);
            String type = msg.optString("msgtype");
            String from = msg.optString("fromuser");
            if ("RequestRegister".equals(type) || "RequestJoinConference".equals(type)) {
                members.put(from, conn);
                conn.setAttachment(from);
            }
            if ("RequestRegister".equals(type)) {
                send(from, event("EventRegistered", from));
            } else if ("RequestJoinConference".equals(type)) {
                String chatroom = msg.optString("chatroom");
                leave(from, false);
                Set<String> room = rooms.computeIfAbsent(chatroom, key -> ConcurrentHashMap.newKeySet());
                for (String other : room) {
                    send(other, event("EventPartyAdded", from));
                }
                room.add(from);
                send(from, event("EventJoinSucc", from).put("chatroom", chatroom));
            } else if ("RequestLeaveConference".equals(type)) {
                leave(from, true);
            } else {
                send(msg.optString("touser"), msg);
            }
        } catch (JSONException ex) {
            conn.close(1003, "not JSON");
        }
    }

    private static JSONObject event(String type, String fromuser) throws JSONException {
        return new JSONObject().put("msgtype", type).put("fromuser", fromuser);
    }

    private void send(String member, JSONObject msg) {
        WebSocket conn = members.get(member);
        if (conn != null && conn.isOpen()) {
            conn.send(msg.toString());
        }
    }

    private void leave(String member, boolean released) throws JSONException {
        for (Set<String> room : rooms.values()) {
            if (room.remove(member)) {
                for (String other : room) {
                    send(other, event("EventPartyRemoved", member));
                }
                if (released) {
                    send(member, event("EventReleased", member));
                }
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String member = conn.getAttachment();
        if (member != null && members.remove(member, conn)) {
            try {
                leave(member, false);
            } catch (JSONException ignored) {
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
