/*
 * Shares through the Tencent QQ SDK to either QQ chat or Qzone. init creates the Tencent instance,
 * and share builds a Bundle and hands it to the SDK with this object as listener. The SDK's
 * onComplete, onError or onCancel then end the request through onShareCallback with 0, -3 or -2.
 * Activity results must reach onResult so the SDK can deliver them to the listener.
 */
package com.dorsario.social.channel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.dorsario.social.base.BaseChannel;
import com.dorsario.social.base.ISocialShareCallback;
import com.dorsario.social.base.SOCIAL_MEDIA;
import com.dorsario.social.base.ShareParams;

import java.util.ArrayList;

public class QQChannel extends BaseChannel implements IUiListener {

    private String appId;
    private Tencent tencent;

    @Override
    public void init(Context mContext, String... params) {
        // Needs at least two params, though only the first, the app id, is used; with fewer the
        // channel stays uninitialised and isAvailable returns false.
        if(params != null && params.length >= 2){
            appId = params[0];
            tencent = Tencent.createInstance(appId, mContext);
            this.mContext = mContext;
            // Stays "qq" even for Qzone shares, so those results also report "qq".
            channel  = SOCIAL_MEDIA.QQ;
        }
    }

    @Override
    public void share(String channel, ShareParams params, ISocialShareCallback callback) {
        this.callback = callback;
        Bundle shareParams = getShareMessage(channel, params);
        // Any channel name other than qq or qzone sends nothing and leaves the callback pending.
        if(SOCIAL_MEDIA.QQ.equals(channel)){
            tencent.shareToQQ(getCurrentActivity(), shareParams, this);
        }else if(SOCIAL_MEDIA.QZONE.equals(channel)){
            tencent.shareToQzone(getCurrentActivity(), shareParams, this);
        }

    }

    @Override
    public boolean isAvailable() {
        if(tencent == null) return false;
        return tencent.isQQInstalled(getCurrentActivity());
    }

    private Bundle getShareMessage(String channel, ShareParams params) {
        Bundle bundle = new Bundle();
        bundle.putString("title", params.title);
        bundle.putString("summary", params.description);
        bundle.putString("targetUrl", params.url);
        // QQ takes a single image URL string, while Qzone takes a list under the same key.
        if(SOCIAL_MEDIA.QQ.equals(channel)){
            bundle.putString("imageUrl", params.imageUrl);
        }else if(SOCIAL_MEDIA.QZONE.equals(channel)){
            ArrayList<String> imgUrlList = new ArrayList<>();
            imgUrlList.add(params.imageUrl);
            bundle.putStringArrayList("imageUrl",imgUrlList);
        }

        bundle.putString("appName", getAppName());

        return bundle;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, null);
    }

    @Override
    public void onComplete(Object response) {
        onShareCallback(0, "分享成功");
    }

    @Override
    public void onError(UiError e) {
        onShareCallback(-3, "分享失败");
    }

    @Override
    public void onCancel() {
        onShareCallback(-2, "取消分享");
    }

    private String getAppName() {
        if(mContext != null && mContext.getApplicationInfo() != null)
            return mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
        return "";
    }
}
