/*
 * Receives the WebRTC audio module's recording error callbacks and writes each one as a single
 * error line through KitLogger, prefixed with the callback name; nothing else reacts to them.
 */
package com.galberia.xchatkit;

import org.webrtc.audio.JavaAudioDeviceModule;

final class AudioRecordErrorLogger implements JavaAudioDeviceModule.AudioRecordErrorCallback {
    @Override
    public void onWebRtcAudioRecordError(String errorMessage) {
        KitLogger.logError(SDLActivity.logTag, "onWebRtcAudioRecordError: " + errorMessage);
    }

    @Override
    public void onWebRtcAudioRecordInitError(String errorMessage) {
        KitLogger.logError(SDLActivity.logTag, "onWebRtcAudioRecordInitError: " + errorMessage);
    }

    @Override
    public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
        // The start error code enum is joined by its string form.
        KitLogger.logError(SDLActivity.logTag, "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
    }
}
