package com.belnoro.chat.imageloadtask;

/**
 * Receives the result of a load on the main thread.
 */
public interface LoadCallback<T> {
    void onLoaded(T result);

    /**
     * Called instead of onLoaded, with the exception that stopped the load.
     */
    void onFailed(Exception e);
}
