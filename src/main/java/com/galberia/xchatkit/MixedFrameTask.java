/*
 * Timer task whose every run composes one mixed frame through SDLActivity.composeMixedFrame.
 */
package com.galberia.xchatkit;

import java.util.TimerTask;

final class MixedFrameTask extends TimerTask {
    @Override
    public void run() {
        SDLActivity.composeMixedFrame();
    }
}
