package com.belnoro.sdk.http;

import android.net.Uri;

import com.belnoro.sdk.ChatConstant;
import com.belnoro.sdk.GlobalManager;
import com.belnoro.sdk.message.ReceiverProxy;
import com.lc.commonlib.Logger;
import com.lc.commonlib.PoolThreads;
import com.lc.commonlib.User;

import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The WebSocket session with the chat server at ChatConstant.CHAT_SOCKET_URL. Each
 * text frame goes to ReceiverProxy.receive; open, close and failure are reported to GlobalManager.
 * After a failure a session saved with bReconnect tries again, MAX_RECONNECT times.
 */
public class ChatSession {

    /**
     * getCode gives each state's number, from 0 for CONNECTING to 5 for FINISH, in the order
     * listed.
     */
    public enum State {
        CONNECTING(0), OPEN(1), DISCONNECTED(2), FAILURE(3), LOGINELSEWHERE(4), FINISH(5);

        private final int code;

        State(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private static final int MAX_RECONNECT = 3;
    private static final long RECONNECT_DELAY_MS = 1000;

    /**
     * saveUser sets user and currentUser to the same object, so setToUser changes the user that
     * currentUser points to as well.
     */
    public static User user;
    public static User currentUser;
    private static boolean reconnect;
    /**
     * Only onOpen resets this, so MAX_RECONNECT limits the tries made in a row since the last
     * open.
     */
    private static int reconnectCount;
    /**
     * This is volatile because listener callbacks on OkHttp threads and send read it without the
     * lock.
     */
    private static volatile State state = State.DISCONNECTED;
    private static volatile WebSocket webSocket;

    public static void saveUser(User newUser, boolean bReconnect) {
        user = newUser;
        currentUser = newUser;
        reconnect = bReconnect;
    }

    public static void setToUser(String toUser) {
        if (user != null) {
            user.setToUserName(toUser);
        }
    }

    /**
     * Does nothing without a saved user or while open or connecting.
     */
    public static synchronized void connect() {
        // This guard keeps a second socket from being opened while one is open or still opening.
        if (user == null || state == State.OPEN || state == State.CONNECTING) {
            return;
        }
        // State is set before the socket is created, so a connect() made meanwhile returns at the
        // guard.
        state = State.CONNECTING;
        String url = Uri.parse(ChatConstant.CHAT_SOCKET_URL).buildUpon().appendQueryParameter("tenantid", user.TenantId)
                .appendQueryParameter("fromuser", user.FromUserName).build().toString();
        // The socket is stored under the lock, and isCurrent waits for that lock, so early events
        // see the new socket.
        webSocket = ChatHttpApi.client.newWebSocket(new Request.Builder().url(url).build(), new Listener());
    }

    /**
     * Closes the session for good: no reconnect follows.
     */
    public static synchronized void disconnect() {
        // FINISH is set before closing, so onClosed keeps it and onFailure neither reconnects nor
        // reports a failure.
        state = State.FINISH;
        if (webSocket != null) {
            webSocket.close(1000, null);
        }
    }

    public static void send(String text) {
        // This local copy keeps a listener that nulls the field from turning the check and the
        // send into a NullPointerException.
        WebSocket ws = webSocket;
        // send returns false once the socket is closing or closed, or its outgoing queue is full.
        if (ws == null || !ws.send(text)) {
            Logger.getInstance().error(ChatSession.class, "not sent, session " + state + ": " + text);
        }
    }

    public static boolean isConnected() {
        return state == State.OPEN;
    }

    public static State getState() {
        return state;
    }

    /**
     * The server still holds this user's chat: messages go to its agent again.
     */
    public static void restoreSession() {
        setToUser(ChatConstant.AGENT_ID);
    }

    /**
     * The server holds no chat for this user: there is no agent to send to.
     */
    public static void resetSession() {
        setToUser("");
    }

    private static void reconnectLater() {
        // After three tries in a row without an open, the session stops trying and reports the
        // timeout.
        if (reconnectCount >= MAX_RECONNECT) {
            GlobalManager.getInstance().getReconectTimeoutBySocket();
            return;
        }
        reconnectCount++;
        GlobalManager.getInstance().getReconnectBySocket();
        // The task connects only if the state is still FAILURE; a disconnect() or a new connection
        // before it runs makes it do nothing.
        PoolThreads.getTimerSchedues().schedule(new Runnable() {
            @Override
            public void run() {
                if (state == State.FAILURE) {
                    connect();
                }
            }
        }, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Waits for a connect() in progress, whose socket can fail before connect() has stored it.
     */
    private static synchronized boolean isCurrent(WebSocket ws) {
        return ws == webSocket;
    }

    /**
     * Events of a socket that is no longer the session's are dropped.
     */
    private static final class Listener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket ws, Response response) {
            // A session disconnected while connecting has its close queued already.
            if (!isCurrent(ws) || state == State.FINISH) {
                return;
            }
            // A session that opens gets MAX_RECONNECT fresh tries after its next failure.
            reconnectCount = 0;
            state = State.OPEN;
            GlobalManager.getInstance().getOpenBySocket();
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            if (!isCurrent(ws)) {
                return;
            }
            try {
                ReceiverProxy.receive(text);
            } catch (Exception e) {
                // A frame the client cannot read must not end the session.
                Logger.getInstance().error(ChatSession.class, "bad frame: " + text, e);
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            // Closing in return completes the close handshake, so onClosed follows.
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            if (!isCurrent(ws)) {
                return;
            }
            // With the field cleared, send logs the text instead of writing to a dead socket.
            webSocket = null;
            if (state != State.FINISH) {
                state = State.DISCONNECTED;
            }
            GlobalManager.getInstance().getCloseBySocket();
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            if (!isCurrent(ws)) {
                return;
            }
            webSocket = null;
            Logger.getInstance().error(ChatSession.class, "session failed", t);
            // A socket that fails after disconnect() is reported as closed, and no reconnect
            // follows.
            if (state == State.FINISH) {
                GlobalManager.getInstance().getCloseBySocket();
                return;
            }
            state = State.FAILURE;
            GlobalManager.getInstance().getFailBySocket();
            if (reconnect) {
                reconnectLater();
            }
        }
    }
}
