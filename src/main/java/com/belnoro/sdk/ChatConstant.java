package com.belnoro.sdk;

/**
 * Chat state shared by the SDK and the chat screen.
 */
public class ChatConstant {

    /**
     * The chat server's WebSocket and HTTP addresses. Public and non-final, like
     * VideoConfig.WEBRTC_URL, so they can be set before the session connects.
     */
    public static String CHAT_SOCKET_URL = "wss://chat.example/chat/ws";
    /**
     * Base of every ChatHttpApi URL. It must parse as an HTTP URL or building a request throws.
     */
    public static String CHAT_SERVER_URL = "https://chat.example";

    /**
     * "normal" (no chat), "queued" or "established".
     */
    public static String SESSION_STATUS = "normal";
    /**
     * Whether the next video join sends the start notice to the agent.
     */
    public static boolean isSendVideoStart = true;
    /**
     * Set when the video call was asked for before a chat existed; the chat ends with the call.
     */
    public static boolean IS_DIRECT_VIDEO = false;
    public static String ROOM_ID = "";
    /**
     * Client clock minus server clock, in ms, taken from the first frame received.
     */
    public static long SERVICE_AND_CLIENT_TIME_DUR = 0;
    public static String AGENT_ID = "";
    public static String SILENT_ROLE = "";
    public static boolean IS_SILENT_AGENT = false;
    public static String QUEUE_NAME = "";
}
