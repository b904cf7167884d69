package com.belnoro.sdk.listener;

import com.belnoro.sdk.task.HttpUtils;

/**
 * This class only holds callback interfaces and has no members of its own.
 */
public class NetworkCallback {

    /**
     * The chat screen's name for a request's string callback.
     */
    public interface StringRespBack extends HttpUtils.StringCallBack {
    }
}
