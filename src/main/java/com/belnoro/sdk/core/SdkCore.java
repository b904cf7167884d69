package com.belnoro.sdk.core;

import com.lc.commonlib.App;
import com.lc.commonlib.ToastUtils;

/**
 * Start-up of the SDK's shared helpers, run by GlobalManager.initApp after App.initApp.
 */
public class SdkCore {

    /**
     * Created on first getInstance.
     */
    private static SdkCore INSTANCE;

    private SdkCore() {
    }

    public static synchronized SdkCore getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SdkCore();
        }
        return INSTANCE;
    }

    /**
     * Needs the application context from App, so this runs only after App.initApp.
     */
    public void init() {
        ToastUtils.getInsctance().initParmas(App.getAppCtx());
    }
}
