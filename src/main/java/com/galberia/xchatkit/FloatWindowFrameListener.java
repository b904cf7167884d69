package com.galberia.xchatkit;

import android.graphics.Bitmap;

/**
 * The float window's frame listener: shows the first other party it gets frames from in the
 * window's view. The shared screen itself is not shown.
 */
class FloatWindowFrameListener implements SDLActivity.VideoFrameListener {
    private final FloatingWindow window;
    private String shownId;

    FloatWindowFrameListener(FloatingWindow window) {
        this.window = window;
    }

    @Override
    public void onFrame(String userId, Bitmap bitmap, boolean mirror, boolean screenSharing, int angle) {
        if (screenSharing) {
            return;
        }
        // The first sender is kept for good, so frames from anyone else are never shown.
        if (shownId == null) {
            shownId = userId;
        }
        if (userId.equals(shownId)) {
            window.overlayBitmap = bitmap;
            // The post reads overlayBitmap when it runs, so only the newest frame is drawn.
            window.videoView.post(() -> window.videoView.setImageBitmap(window.overlayBitmap));
        }
    }

    /**
     * Raw frames are ignored; only bitmaps are shown.
     */
    @Override
    public void onFrame(String userId, byte[] frameData, int width, int height, boolean mirror, boolean screenSharing, int angle) {
    }
}
