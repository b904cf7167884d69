/*
 * Converts each incoming WebRTC frame to I420, hands that buffer to its peer session, then
 * releases the original frame.
 */
package com.galberia.xchatkit;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

class VideoFrameSink implements VideoSink {
	final SDLActivity.PeerSession listener;
	
    VideoFrameSink(SDLActivity.PeerSession peerSession) {
		listener = peerSession;
	}

	@Override
	public void onFrame(VideoFrame frame) {
		VideoFrame.I420Buffer i420buff = frame.getBuffer().toI420();
		listener.pushI420Frame(i420buff);
		frame.release();
	}
}
