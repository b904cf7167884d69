/*
 * Keeps one application-wide Context: initApp stores it and getAppCtx returns it. A later call
 * returns early once the stored field passes AppUtil.checkNull. An Activity is reduced to its
 * application context.
 */
package com.lc.commonlib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class App {
    private static Context mContext;

    public static void initApp(Context ctx) {
        if (AppUtil.checkNull(ctx)) {
            throw new NullPointerException("Context connot be null!");
        }

        if (!AppUtil.checkNull(mContext)) {
            return;
        }

        // Context types other than Application and Activity are ignored, so mContext keeps its
        // previous value.
        if (ctx instanceof Application){
            mContext = ctx;
        } else if (ctx instanceof Activity) {
            mContext = ctx.getApplicationContext();
        }
    }

    public static Context getAppCtx() {
        return mContext;
    }
}
