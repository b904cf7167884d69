/*
 * Gives empty bodies to all GlobalVideoListener callbacks, so a subclass overrides only the events
 * it handles, such as call start and end or poor quality.
 */
package com.lc.webrtcsdk.listener;

import com.lc.webrtcsdk.VideoManager;

/**
 * VideoManager's listener with nothing done in any callback: subclasses override what they need.
 */
public class VideoListener implements VideoManager.GlobalVideoListener {
    @Override
    public void addConference(String id) {
    }

    @Override
    public void removeConference(String id) {
    }

    @Override
    public void onVideoJoinSuccess() {
    }

    @Override
    public void onVideoCallStart() {
    }

    @Override
    public void onVideoCallEnd() {
    }

    @Override
    public void onVideoForeground() {
    }

    @Override
    public void onVideoBackgroound() {
    }

    @Override
    public void onPoorCallQuality() {
    }
}
