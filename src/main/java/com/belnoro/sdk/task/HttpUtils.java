package com.belnoro.sdk.task;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * The SDK's HTTP client and the callbacks of its requests. Callbacks run on OkHttp's threads.
 */
public class HttpUtils {

    public interface StringCallBack {
        void onFailure(Call call, IOException e);

        /**
         * Gets the body of a 2xx reply.
         */
        void onSuccess(Call call, String result);
    }

    public interface StreamCallBack {
        void onFailure(Call call, IOException e);

        /**
         * Gets the body of a 2xx reply; it is closed when this returns.
         */
        void onSuccess(Call call, InputStream in);
    }

    /**
     * The WebSocket session pings every 30 seconds so that a dead connection is noticed.
     */
    public static OkHttpClient createClient() {
        // A reply silent for 30 s fails its call; a pong missing by the next ping fails the
        // WebSocket, and ChatSession sees that as onFailure.
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build();
    }
}
