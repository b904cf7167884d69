// Stand-in for the customer-service chat server (WebSocket and HTTP on 127.0.0.1) that the chat SDK talks to.
package com.belnoro.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Users connect at socketUrl() + "?tenantid=..&fromuser=..", agents at socketUrl() + "/agent".
 * Each user frame is acknowledged (its msgid back with the acknowledgement's content marker,
 * which the client keeps blank) and passed to the agents. An agent frame (or relay()) goes to the
 * user named in its "touser", is kept as that user's history and waits for a user not connected.
 * Over HTTP it stores uploads and serves them back, serves history and the tenants' business types
 * and records evaluations.
 */
public class ChatServer {

    /** The user frames received, in order. */
    public final BlockingQueue<JSONObject> fromUsers = new LinkedBlockingQueue<>();
    /** Each evaluation posted, with its kind (agent, stars, robot) under "kind". */
    public final List<JSONObject> evaluations = new CopyOnWriteArrayList<>();

    private final Map<String, List<JSONObject>> history = new ConcurrentHashMap<>();
    private final Map<String, List<String>> pending = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> bizTypes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final Sockets sockets = new Sockets();

    public ChatServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        sockets.start();
        sockets.started.await();
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String socketUrl() {
        return "ws://127.0.0.1:" + sockets.getPort() + "/chat/ws";
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        sockets.stop(1000);
    }

    public void addBizType(String tenantId, String bizType, String bizId) {
        bizTypes.computeIfAbsent(tenantId, k -> new JSONArray())
                .add(new JSONObject().fluentPut("bizType", bizType).fluentPut("bizId", bizId));
    }

    /**
     * Sends an agent frame to the user in its "touser", as a connected agent does.
     */
    public synchronized void relay(String frame) {
        JSONObject json = JSON.parseObject(frame);
        String user = json.getString("touser");
        history.computeIfAbsent(json.getString("tenantid") + "_appchat_" + user, k -> new CopyOnWriteArrayList<>()).add(json);
        boolean sent = false;
        for (WebSocket conn : sockets.getConnections()) {
            if (user.equals(conn.getAttachment())) {
                conn.send(frame);
                sent = true;
            }
        }
        if (!sent) {
            pending.computeIfAbsent(user, k -> new ArrayList<>()).add(frame);
        }
    }

    private synchronized void userConnected(WebSocket conn, String user) {
        conn.setAttachment(user);
        List<String> waiting = pending.remove(user);
        if (waiting != null) {
            for (String frame : waiting) {
                conn.send(frame);
            }
        }
    }

    private void fromUser(WebSocket conn, String text) {
        JSONObject frame = JSON.parseObject(text);
        fromUsers.add(frame);
        conn.send(new JSONObject().fluentPut("msgid", frame.getString("MsgId")).fluentPut("touser", frame.getString("FromUserName"))
                .fluentPut("content", "").fluentPut("createtime", System.currentTimeMillis()).toJSONString());
        for (WebSocket agent : sockets.getConnections()) {
            if (agent.getAttachment() == null) {
                agent.send(text);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI());
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        byte[] reply;
        if (path.startsWith("/chat/evaluation/")) {
            evaluations.add(JSON.parseObject(new String(body, StandardCharsets.UTF_8)).fluentPut("kind", path.substring(17)));
            reply = json(new JSONObject().fluentPut("retCode", "1"));
        } else if (path.equals("/chat/ivr")) {
            JSONArray nodes = bizTypes.getOrDefault(query.get("tenantid"), new JSONArray());
            reply = json(new JSONObject().fluentPut("retCode", "1").fluentPut("data", new JSONObject().fluentPut("ivrConfigTreeNodes", nodes)));
        } else if (path.equals("/chat/history")) {
            // The client reads the list from a key that it keeps blank.
            List<JSONObject> frames = history.getOrDefault(query.get("receiver"), new ArrayList<>());
            reply = json(new JSONObject().fluentPut("data", new JSONObject().fluentPut("", frames)));
        } else if (path.equals("/chat/file") && body.length > 0) {
            String name = query.getOrDefault("name", "");
            String id = UUID.randomUUID() + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
            files.put(id, body);
            reply = (httpUrl() + "/files/" + id).getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            reply = files.get(path.substring(7));
        } else {
            status = 404;
            reply = new byte[0];
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] json(JSONObject object) {
        return object.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> result = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private final class Sockets extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Sockets() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            URI uri = URI.create(handshake.getResourceDescriptor());
            if (!uri.getPath().endsWith("/agent")) {
                userConnected(conn, query(uri).get("fromuser"));
            }
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            if (conn.getAttachment() == null) {
                relay(text);
            } else {
                fromUser(conn, text);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception e) {
            e.printStackTrace();
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
