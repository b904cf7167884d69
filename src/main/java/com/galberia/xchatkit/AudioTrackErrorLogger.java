/*
 * Receives the WebRTC audio module's playback error callbacks and writes each one as a single
 * error line through KitLogger, prefixed with the callback name; nothing else reacts to them.
 */
package com.galberia.xchatkit;

import org.webrtc.audio.JavaAudioDeviceModule;

final class AudioTrackErrorLogger implements JavaAudioDeviceModule.AudioTrackErrorCallback {
    @Override
    public void onWebRtcAudioTrackError(String errorMessage) {
        KitLogger.logError(SDLActivity.logTag, "onWebRtcAudioTrackError: " + errorMessage);
    }

    @Override
    public void onWebRtcAudioTrackInitError(String errorMessage) {
        KitLogger.logError(SDLActivity.logTag, "onWebRtcAudioTrackInitError: " + errorMessage);
    }

    @Override
    public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
        // The start error code enum is joined by its string form.
        KitLogger.logError(SDLActivity.logTag, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
    }
}
