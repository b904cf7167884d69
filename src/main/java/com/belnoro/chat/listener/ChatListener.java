/*
 * Each of the seven callbacks below has an empty body, so a subclass that does not override one
 * simply ignores that event.
 */
package com.belnoro.chat.listener;

import com.belnoro.sdk.GlobalManager;

/**
 * Empty OnGlobalListener: screens override only the events they handle.
 */
public class ChatListener implements GlobalManager.OnGlobalListener {

    @Override
    public void onChatStart(String roomid) {
    }

    @Override
    public void onQueueUpInfo(int queueNum, long wait_time) {
    }

    @Override
    public void onQueueStart() {
    }

    @Override
    public void onVideoCallByAgent(String roomid) {
    }

    @Override
    public void onVideoStopByAgent() {
    }

    @Override
    public void onChatReleased() {
    }

    @Override
    public void onConnectOpen(String action) {
    }
}
