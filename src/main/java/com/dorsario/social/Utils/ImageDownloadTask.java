package com.dorsario.social.Utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lc.commonlib.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one image off the main thread and hands its bytes to the listener on the main thread;
 * null for an empty URL or any failure.
 */
public class ImageDownloadTask extends AsyncTask<String, Void, byte[]> {
    /**
     * One client serves every task, so they share its connections and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final IDownloadListener listener;

    public interface IDownloadListener {
        void onDownloadFinish(byte[] imageData);
    }

    public ImageDownloadTask(IDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected byte[] doInBackground(String... urls) {
        // Only the first URL is read; any others are ignored.
        if (TextUtils.isEmpty(urls[0])) return null;
        try (Response response = client.newCall(new Request.Builder().url(urls[0]).build()).execute()) {
            return response.isSuccessful() ? response.body().bytes() : null;
        } catch (Throwable e) {
            Logger.getInstance().error(ImageDownloadTask.class, "image download failed: " + urls[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(byte[] imageData) {
        // This runs on the main thread; the listener must accept null.
        listener.onDownloadFinish(imageData);
    }
}
