package com.belnoro.chat.imageloadtask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.belnoro.chat.util.BitmapUtils;
import com.belnoro.sdk.GlobalManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads one picture, from ImageCacheManager when it holds it, else from the URL or local path,
 * and stores what it loaded there. The callback gets the bitmap, or the error, on the main thread.
 */
public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

    /**
     * Compressed pictures are sampled down until their pixels fit in this many KB.
     */
    private static final int COMPRESS_LIMIT_KB = 1024;

    private final String url;
    private final boolean compress;
    private final LoadCallback<Bitmap> callback;
    /**
     * Set only in onPostExecute. A task cancelled before it finishes never reaches it and stays
     * unloaded.
     */
    private volatile boolean loaded = false;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask orders the two.
     */
    private Exception error;

    private BitmapLoadTask(Builder builder, LoadCallback<Bitmap> callback) {
        this.url = builder.url;
        this.compress = builder.compress;
        this.callback = callback;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * A new task for the same picture and callback, as a cancelled task cannot run again.
     */
    BitmapLoadTask copy() {
        return new Builder().setCompress(compress).setUrl(url).build(callback);
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        ImageCacheManager cacheManager = ImageCacheManager.getInstance();
        Bitmap bitmap = cacheManager.get(url);
        // A cached bitmap is returned as it is, with no second compression and no second store.
        if (bitmap != null) {
            return bitmap;
        }
        try {
            bitmap = decode();
        } catch (IOException e) {
            error = e;
            return null;
        }
        if (bitmap == null) {
            // decodeFile and decodeStream return null for a missing file or data that does not
            // decode. That case is reported as an IOException.
            error = new IOException("not a picture: " + url);
            return null;
        }
        if (compress) {
            // The cache then holds the compressed bitmap under this URL.
            bitmap = BitmapUtils.compressToLimit(bitmap, 1, COMPRESS_LIMIT_KB);
        }
        cacheManager.put(url, bitmap);
        return bitmap;
    }

    private Bitmap decode() throws IOException {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return BitmapFactory.decodeFile(url);
        }
        InputStream in = GlobalManager.getInstance().getImageInputStream(url);
        if (in == null) {
            throw new IOException("cannot fetch " + url);
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            // The stream is closed even when decoding throws.
            in.close();
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        loaded = true;
        if (callback == null) {
            return;
        }
        if (bitmap != null) {
            callback.onLoaded(bitmap);
        } else {
            callback.onFailed(error);
        }
    }

    public static class Builder {
        private String url;
        private boolean compress;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setCompress(boolean compress) {
            this.compress = compress;
            return this;
        }

        public BitmapLoadTask build(LoadCallback<Bitmap> callback) {
            return new BitmapLoadTask(this, callback);
        }
    }
}
