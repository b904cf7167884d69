package com.belnoro.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;

import com.lc.commonlib.Logger;
import com.lc.commonlib.PoolThreads;

import java.util.HashMap;

/**
 * Takes a video's first frame off the main thread.
 */
public class VideoLoader {

    /**
     * Posts message 598 to the handler with the first frame of the local file or URL, scaled to
     * the chat's image size, or with null when the video cannot be read; its data's "tag" is the
     * path.
     */
    public static void loadVideo(final String path, final Handler handler, final Context context) {
        // Runs on the disk IO pool, because reading a frame can block, for URLs most of all.
        PoolThreads.getDiskIOExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap frame = null;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    if (path.startsWith("http")) {
                        // URLs need the form that takes headers; the empty map adds none.
                        retriever.setDataSource(path, new HashMap<String, String>());
                    } else {
                        retriever.setDataSource(path);
                    }
                    // Frame at time 0 µs; null when the video has none.
                    frame = retriever.getFrameAtTime(0);
                    if (frame != null) {
                        frame = BitmapUtils.scaleToFit(frame, context);
                    }
                } catch (RuntimeException e) {
                    Logger.getInstance().error(VideoLoader.class, "video frame of " + path, e);
                } finally {
                    try {
                        // Released in every path to free the retriever. A failure to release is
                        // ignored so the message is still sent.
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
                Message message = Message.obtain();
                message.what = 598;
                message.obj = frame;
                // The path lets the handler tell which video the frame belongs to.
                message.getData().putString("tag", path);
                // Sent even on failure, with a null obj.
                handler.sendMessage(message);
            }
        });
    }
}
