/*
 * Rebuilds the conference after a reconnect. It closes every peer connection, tears down and
 * reinitialises WebRTC on the instance, then resends the stored user data as a join request.
 */
package com.galberia.xchatkit;

final class RejoinConferenceTask implements Runnable {
    @Override
    public void run() {
        try {
            KitLogger.logError(SDLActivity.logTag, "RejoinConference " + SDLActivity.peerSessions.size());
            for (SDLActivity.PeerSession peerSession : SDLActivity.peerSessions.values()) {
                peerSession.closePeerConnection();
            }

            SDLActivity.instance.clearWebRtc();
            SDLActivity.instance.initWebRtc();

            // userData itself is changed, so its msgtype stays RequestJoinConference afterwards.
            SDLActivity.userData.put("msgtype", "RequestJoinConference");
            SDLActivity.SendMsg2Agent(SDLActivity.userData.toString());
        } catch (Exception ex) {
            KitLogger.logError(SDLActivity.logTag, ex.toString());
        }
    }
}
