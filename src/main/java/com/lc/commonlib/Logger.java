/*
 * Lazily created singleton that writes to Android's Log, tagged with the caller's class name. It
 * also passes "className:message" to FileUtils.writeLog with the context from App.getAppCtx. info,
 * debug, verblse and warn do both only while Constant.IS_DEBUG is true, while both error methods
 * always log. App.initApp should run first so a context is available.
 */
package com.lc.commonlib;

import android.util.Log;

public class Logger {
    private static Logger instance;

    private Logger(){}

    /**
     * Synchronized so that two threads asking for the logger at the same time create only one
     * instance.
     */
    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    @SuppressWarnings("rawtypes")
    public void info(Class cls, String msg) {
        if (Constant.IS_DEBUG){
            Log.i(cls.getName(), msg);
            FileUtils.writeLog(App.getAppCtx(), cls.getName() + ":"+ msg);
        }
    }

    @SuppressWarnings("rawtypes")
    public void debug(Class cls, String msg) {
        if (Constant.IS_DEBUG){
            Log.d(cls.getName(), msg);
            FileUtils.writeLog(App.getAppCtx(), cls.getName() + ":"+ msg);
        }
    }

    @SuppressWarnings("rawtypes")
    public void verblse(Class cls, String msg) {
        if (Constant.IS_DEBUG){
            Log.v(cls.getName(), msg);
            FileUtils.writeLog(App.getAppCtx(), cls.getName() + ":"+ msg);
        }
    }

    @SuppressWarnings("rawtypes")
    public void warn(Class cls, String msg) {
        if (Constant.IS_DEBUG){
            Log.w(cls.getName(), msg);
            FileUtils.writeLog(App.getAppCtx(), cls.getName() + ":"+ msg);
        }
    }

    @SuppressWarnings("rawtypes")
    public void error(Class cls, String msg) {
        Log.e(cls.getName(), msg);
        FileUtils.writeLog(App.getAppCtx(), cls.getName() + ":"+ msg);
    }

    @SuppressWarnings("rawtypes")
    public void error(Class cls, String msg, Throwable tr) {
        Log.e(cls.getName(), msg, tr);
        // The Throwable reaches only Log.e; the file line holds the class name and message without
        // the stack trace.
        FileUtils.writeLog(App.getAppCtx(), cls.getName() + ":"+ msg);
    }
}
