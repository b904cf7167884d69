/*
 * Keeps the latest frame and its settings in volatile fields that renderFrame may set from any
 * thread; postInvalidate schedules onDraw on the UI thread, which rebuilds one shared matrix each
 * time to center, rotate, scale and, for mirror, flip the frame.
 */
package com.lc.webrtcsdk.define;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the last video frame given to it, turned by its rotation and mirrored when asked. Camera
 * frames fill the view; a shared screen is fitted whole. Frames may come from any thread.
 */
public class VideoRenderView extends View {
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private volatile Bitmap frame;
    private volatile boolean mirror;
    private volatile boolean screenSharing;
    private volatile int rotate;

    public VideoRenderView(Context context) {
        super(context);
    }

    public VideoRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void renderFrame(Bitmap bitmap, boolean mirror, boolean screenSharing, int rotate) {
        this.mirror = mirror;
        this.screenSharing = screenSharing;
        this.rotate = rotate;
        frame = bitmap;
        postInvalidate();
    }

    public void clearFrame() {
        frame = null;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One read into a local, so a clearFrame from another thread cannot null the bitmap
        // partway through drawing.
        Bitmap bitmap = frame;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        boolean turned = rotate % 180 != 0;
        float width = turned ? bitmap.getHeight() : bitmap.getWidth();
        float height = turned ? bitmap.getWidth() : bitmap.getHeight();
        // Example: view 400x400, frame 640x480, rotate 0; fill takes max(0.625, 0.833) = 0.833 and
        // crops the sides, fit takes min = 0.625 and leaves bands top and bottom.
        float scale = screenSharing ? Math.min(getWidth() / width, getHeight() / height)
                : Math.max(getWidth() / width, getHeight() / height);
        matrix.setTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postRotate(rotate);
        // A negative x scale about the centered origin mirrors left to right; coming after the
        // rotation, the flip is in view space.
        matrix.postScale(mirror ? -scale : scale, scale);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
