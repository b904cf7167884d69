package com.galberia.xchatkit;

import android.graphics.PixelFormat;
import android.view.SurfaceView;
import android.view.WindowManager;

import org.webrtc.CameraVideoCapturer;

/**
 * The kit's camera (SDLActivity.cameraCapturer): the engine's capturer, and a 1x1 preview surface
 * kept in the window of the resumed activity, which some camera drivers need before they give
 * frames.
 */
final class CameraPreviewCapturer {
    final CameraVideoCapturer capturer;
    boolean frontFacing = true;
    private SurfaceView preview;
    private WindowManager previewParent;

    CameraPreviewCapturer(CameraVideoCapturer capturer) {
        this.capturer = capturer;
    }

    void start() {
        // Capture runs at 640x480 and 15 frames per second.
        capturer.startCapture(640, 480, 15);
    }

    void stop() {
        try {
            // The interrupt flag is set again, so the caller can still see the interrupt.
            capturer.stopCapture();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Moves the preview to the given window; null only takes it out of the one that held it.
     */
    void setPreviewParent(WindowManager parent) {
        // The view is removed only if it is still attached to the old window.
        if (previewParent != null && preview.isAttachedToWindow()) {
            previewParent.removeViewImmediate(preview);
        }
        previewParent = parent;
        if (parent != null) {
            // Each new parent gets a fresh view from the foreground activity, which must not be
            // null here.
            preview = new SurfaceView(SDLActivity.foregroundActivity);
            // At 1x1 and neither focusable nor touchable, the view takes no input from the
            // activity.
            parent.addView(preview, new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT));
        }
    }
}
