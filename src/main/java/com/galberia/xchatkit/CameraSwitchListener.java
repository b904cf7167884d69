/*
 * After a camera switch completes, mutes and immediately unmutes the camera on devices whose brand
 * contains OPPO in any case; switch failures are only logged.
 */
package com.galberia.xchatkit;

import android.os.Build;

import org.webrtc.CameraVideoCapturer;

final class CameraSwitchListener implements CameraVideoCapturer.CameraSwitchHandler {
    @Override
    public void onCameraSwitchDone(boolean isFrontCamera) {
        if(Build.BRAND.toUpperCase().contains("OPPO")) {
            SDLActivity.MuteCamera(1);
            SDLActivity.MuteCamera(0);
        }
    }

    @Override
    public void onCameraSwitchError(String error) {
        KitLogger.logError(SDLActivity.logTag, error);
    }
}
