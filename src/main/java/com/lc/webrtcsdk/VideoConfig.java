/*
 * Holds the WebSocket URL for the RTC service as a public, mutable static.
 */
package com.lc.webrtcsdk;

/**
 * Global config
 */
public class VideoConfig {

    public static String WEBRTC_URL = "wss://rtc.example/ws";
}
