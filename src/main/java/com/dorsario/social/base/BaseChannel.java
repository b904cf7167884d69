/*
 * Base for each share channel, holding the channel name, the pending callback and the context that
 * subclasses set in init and share. PlatformConfig calls init once and then share for each
 * request. The SDK result later comes back through onResult or an SDK listener and ends in
 * onShareCallback.
 */
package com.dorsario.social.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.dorsario.social.base.response.ShareResp;

public abstract class BaseChannel {
    protected String channel;
    protected ISocialShareCallback callback;
    protected Context mContext;
    public abstract void init(Context mContext, String...params); // 初始化分享上下文和初始化参数
    public abstract boolean isAvailable(); //判断分享渠道是否可用（是否安装了客户端/分享权限）
    public abstract void share(String channel, ShareParams params, ISocialShareCallback callback);//执行分享并返回结果到callback
    public abstract void onResult(int requestCode, int resultCode, Intent data);//分享App从三方App跳回时的结果回调

    public String getChannel() {
        return channel;
    }

    /**
     * Resolves the foreground activity through the React Native host, which works only when
     * mContext is the ReactApplication itself; a missing host, instance manager or current React
     * context yields null.
     */
    protected Activity getCurrentActivity() {
        if(mContext != null && mContext instanceof ReactApplication){
            ReactApplication application = (ReactApplication) mContext;
            Activity currentActivity = null;
            if(application.getReactNativeHost() != null && application.getReactNativeHost().getReactInstanceManager() != null && application.getReactNativeHost().getReactInstanceManager().getCurrentReactContext() != null){
                currentActivity = application.getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getCurrentActivity();
            }
            return currentActivity;
        }
        return null;
    }

    /**
     * Delivers each result at most once: the callback is cleared after firing, so a later
     * duplicate SDK result for the same share reaches no one.
     */
    protected void onShareCallback(int errCode, String msg){
        ShareResp result = new ShareResp(errCode, msg, channel);
        if(callback != null){
            callback.onShareResult(result);
        }
        callback = null;
    }
}
