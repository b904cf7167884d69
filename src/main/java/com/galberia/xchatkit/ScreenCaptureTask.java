/*
 * Timer task that captures the screen on each run, using captureScreen before Lollipop and
 * captureScreenImage from Lollipop on.
 */
package com.galberia.xchatkit;

import android.os.Build;

import java.util.TimerTask;

final class ScreenCaptureTask extends TimerTask {
    @Override
    public void run() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            SDLActivity.captureScreen();
        }
        else
        {
            SDLActivity.captureScreenImage();
        }
    }
}
