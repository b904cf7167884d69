// Stand-in for the WebRTC media engine (native code in io.github.webrtc-sdk:android): plain frames, no codecs or network.
package org.webrtc.plain;

import android.content.Context;

import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.IceCandidate;
import org.webrtc.JavaI420Buffer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the place of PeerConnectionFactory: tracks pass frames to their sinks while enabled, the
 * camera gives plain frames of one colour, and a peer connection whose two descriptions are set
 * gives the other side's video as plain frames of another colour.
 */
public class MediaEngine {
    public MediaEngine(AudioDeviceModule audioDeviceModule) {
    }

    public Track createVideoTrack(String id) {
        return new Track();
    }

    public AudioTrack createAudioTrack(String id) {
        return new Sound();
    }

    public CameraVideoCapturer createCameraCapturer() {
        return new Camera(120);
    }

    /**
     * Unlike PeerConnectionFactory, the ICE servers are ignored, and no ICE candidates are ever
     * gathered or reported to the observer.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return new Connection(observer);
    }

    /** A video track that is also the capturer's observer; frames pass only while it is enabled. */
    public static class Track extends VideoTrack implements CapturerObserver {
        private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
        private volatile boolean enabled = true;

        Track() {
            super(1);
        }

        @Override
        public void addSink(VideoSink sink) {
            sinks.add(sink);
        }

        @Override
        public void removeSink(VideoSink sink) {
            sinks.remove(sink);
        }

        @Override
        public boolean enabled() {
            return enabled;
        }

        @Override
        public boolean setEnabled(boolean enable) {
            enabled = enable;
            return true;
        }

        @Override
        public void dispose() {
            sinks.clear();
        }

        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            if (enabled) {
                for (VideoSink sink : sinks) {
                    // each sink gets a reference of its own and releases it (as VideoFrameSink does)
                    frame.retain();
                    sink.onFrame(frame);
                }
            }
        }
    }

    static class Sound extends AudioTrack {
        private volatile boolean enabled = true;

        Sound() {
            super(1);
        }

        @Override
        public boolean enabled() {
            return enabled;
        }

        @Override
        public boolean setEnabled(boolean enable) {
            enabled = enable;
            return true;
        }

        @Override
        public void dispose() {
        }
    }

    /** Gives 64x48 frames of one luma, ten a second, on its own thread. */
    static class Camera implements CameraVideoCapturer {
        private final int luma;
        private CapturerObserver observer;
        private Thread thread;
        private boolean front = true;

        Camera(int luma) {
            this.luma = luma;
        }

        @Override
        public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
            observer = capturerObserver;
        }

        @Override
        public synchronized void startCapture(int width, int height, int framerate) {
            if (thread != null) {
                return;
            }
            // Unlike a real capturer, the requested width, height and frame rate are ignored:
            // frames are always 64x48, one about every 100 ms.
            thread = new Thread(() -> {
                ByteBuffer y = ByteBuffer.allocateDirect(64 * 48);
                ByteBuffer u = ByteBuffer.allocateDirect(32 * 24);
                ByteBuffer v = ByteBuffer.allocateDirect(32 * 24);
                while (y.hasRemaining()) y.put((byte) luma);
                while (u.hasRemaining()) u.put((byte) 128);
                while (v.hasRemaining()) v.put((byte) (front ? 96 : 160));
                y.rewind();
                u.rewind();
                v.rewind();
                observer.onCapturerStarted(true);
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        VideoFrame frame = new VideoFrame(JavaI420Buffer.wrap(64, 48, y.duplicate(), 64, u.duplicate(), 32, v.duplicate(), 32, null), 0, System.nanoTime());
                        observer.onFrameCaptured(frame);
                        frame.release();
                        Thread.sleep(100);
                    }
                } catch (InterruptedException ignored) {
                }
                observer.onCapturerStopped();
            }, "PlainCamera");
            thread.start();
        }

        @Override
        public synchronized void stopCapture() {
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
        }

        /**
         * Unlike a real capturer, a format change has no effect here.
         */
        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
        }

        @Override
        public void dispose() {
            stopCapture();
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            front = !front;
            stopCapture();
            startCapture(64, 48, 10);
            if (handler != null) {
                handler.onCameraSwitchDone(front);
            }
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler, String cameraName) {
            switchCamera(handler);
        }
    }

    /** Describes itself in a plain SDP and, once both sides are described, plays the other side. */
    static class Connection extends PeerConnection {
        private final Observer observer;
        private SessionDescription local;
        private SessionDescription remote;
        private Camera remoteCamera;

        Connection(Observer observer) {
            super(() -> 1L);
            this.observer = observer;
        }

        private void describe(SdpObserver sdpObserver, SessionDescription.Type type) {
            // Unlike a real peer connection, this is one fixed SDP whatever tracks or constraints
            // were given.
            sdpObserver.onCreateSuccess(new SessionDescription(type, "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 RTP/AVP 96\r\n"));
        }

        @Override
        public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
            describe(sdpObserver, SessionDescription.Type.OFFER);
        }

        @Override
        public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
            describe(sdpObserver, SessionDescription.Type.ANSWER);
        }

        @Override
        public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
            local = sdp;
            sdpObserver.onSetSuccess();
            connectWhenDescribed();
        }

        @Override
        public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
            remote = sdp;
            sdpObserver.onSetSuccess();
            connectWhenDescribed();
        }

        private synchronized void connectWhenDescribed() {
            if (local == null || remote == null || remoteCamera != null) {
                return;
            }
            Track track = new Track();
            MediaStream stream = new MediaStream(1);
            stream.videoTracks.add(track);
            // The remote stream appears once both descriptions are set, with no media from the
            // other side: a local capturer of luma 200 feeds it.
            observer.onAddStream(stream);
            remoteCamera = new Camera(200);
            remoteCamera.initialize(null, null, track);
            remoteCamera.startCapture(64, 48, 10);
        }

        @Override
        public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
            // Unlike PeerConnection.addTrack, the track is not sent and no RtpSender is given
            // back; callers get null.
            return null;
        }

        @Override
        public boolean addIceCandidate(IceCandidate candidate) {
            // Unlike the real call, the candidate is not used: it is only accepted once a remote
            // description is set.
            return remote != null;
        }

        @Override
        public synchronized void close() {
            if (remoteCamera != null) {
                remoteCamera.dispose();
            }
        }

        @Override
        public void dispose() {
            close();
        }
    }
}
