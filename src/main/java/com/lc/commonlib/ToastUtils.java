/*
 * A lazily created singleton that shows short toasts through a stored application context.
 */
package com.lc.commonlib;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    private Toast mToast;
    private static ToastUtils INSTANCE;
    private static Context ctx;

    private ToastUtils() {
    }

    public static synchronized ToastUtils getInsctance() {
        if (INSTANCE == null) {
            INSTANCE = new ToastUtils();
        }
        return INSTANCE;
    }

    /**
     * Keeps only the application context, so no activity is retained; show does nothing until this
     * has been called.
     */
    public void initParmas(Context context) {
        ctx = context.getApplicationContext();
    }

    /**
     * Silently skips when no context is set or AppUtil.isRunningForeground reports false; each
     * call makes a new Toast.
     */
    public void show(String msg) {
        if (ctx == null) {
            return;
        }
        if (!AppUtil.isRunningForeground(ctx)) {
            return;
        }
        mToast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }
}
