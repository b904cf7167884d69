package com.belnoro.chat;

import android.app.Application;

import com.lc.commonlib.App;

/**
 * Start-up of the chat screen's side, called by the host application before
 * GlobalManager.initApp.
 */
public class ChatSDKManager {

    /**
     * The chat screen's helpers (image cache, toasts) read the application from App; the first
     * application given is kept, so GlobalManager.initApp finds the same one.
     */
    public static void initChatSDK(Application application) {
        // Calling this again with another application changes nothing.
        App.initApp(application);
    }
}
