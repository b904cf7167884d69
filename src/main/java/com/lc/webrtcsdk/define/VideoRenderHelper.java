package com.lc.webrtcsdk.define;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which view shows which party's video (by id). Frames for an id without a view are not drawn.
 */
public class VideoRenderHelper {
    /**
     * Concurrent because frames can arrive from any thread while the UI thread sets or removes
     * views. One view may be mapped under several ids.
     */
    private final Map<String, VideoRenderView> renderViews = new ConcurrentHashMap<>();
    private volatile boolean rendering;

    public void setRenderView(String deviceID, VideoRenderView renderView) {
        renderViews.put(deviceID, renderView);
    }

    public boolean hasRenderView(String deviceID) {
        return renderViews.containsKey(deviceID);
    }

    public void removeVideo(String deviceID) {
        VideoRenderView renderView = renderViews.remove(deviceID);
        // A view still mapped under another id keeps its frame. Only a view that no id uses any
        // more is cleared.
        if (renderView != null && !renderViews.containsValue(renderView)) {
            renderView.clearFrame();
        }
    }

    /**
     * Swaps the views of the two ids, so each shows in the other's place.
     */
    public void swapRenderViews(String userID, String deviceID) {
        VideoRenderView first = renderViews.get(userID);
        VideoRenderView second = renderViews.get(deviceID);
        // If either id has no view, nothing changes, so neither id is ever left without a view.
        if (first != null && second != null) {
            renderViews.put(userID, second);
            renderViews.put(deviceID, first);
        }
    }

    public void renderFrame(String deviceID, Bitmap bitmap, boolean mirror, boolean screenSharing, int rotate) {
        VideoRenderView renderView = renderViews.get(deviceID);
        if (renderView != null) {
            renderView.renderFrame(bitmap, mirror, screenSharing, rotate);
            // Set only after a view actually drew. Frames for ids without a view do not count.
            rendering = true;
        }
    }

    /**
     * True once a frame was drawn since the last release.
     */
    public boolean isRendering() {
        return rendering;
    }

    public void release() {
        // Views are cleared before the map is dropped, so none keeps showing its last frame.
        for (VideoRenderView renderView : renderViews.values()) {
            renderView.clearFrame();
        }
        renderViews.clear();
        rendering = false;
    }
}
