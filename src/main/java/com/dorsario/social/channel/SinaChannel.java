/*
 * Shares to Weibo through the Weibo SDK. init installs the SDK with the app id and a redirect URL,
 * and share fetches the image bytes and sends a message with text and an image. The SDK reports
 * back through the WbShareCallback methods, which map to 0, -2 or -3. A new WbShareHandler bound
 * to the current activity is built both to send the message and to read the result.
 */
package com.dorsario.social.channel;

import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.dorsario.social.Utils.BitmapUtil;
import com.dorsario.social.Utils.ImageDownloadTask;
import com.dorsario.social.base.BaseChannel;
import com.dorsario.social.base.ISocialShareCallback;
import com.dorsario.social.base.SOCIAL_MEDIA;
import com.dorsario.social.base.ShareParams;

public class SinaChannel extends BaseChannel implements WbShareCallback {
    private String appId;
    /**
     * Default redirect URL, replaced when init receives a second param.
     */
    private String redirect_url = "https://api.weibo.com/oauth2/default.html";
    private AuthInfo mAuthInfo;
    @Override
    public void init(Context mContext, String... params) {
        if(params == null || params.length < 1){
            return;
        }

        appId = params[0];

        if(params.length > 1){
            redirect_url = params[1];
        }

        mAuthInfo = new AuthInfo(mContext, appId, redirect_url, null);
        WbSdk.install(mContext, mAuthInfo);
        this.mContext = mContext;
        channel = SOCIAL_MEDIA.SINA;
    }

    @Override
    public void share(String channel, final ShareParams params, ISocialShareCallback callback) {
        this.callback = callback;
        // Overwrites the name set in init with the requested one, so the result carries the
        // caller's channel name.
        this.channel = channel;
        final WbShareHandler shareHandler = new WbShareHandler(getCurrentActivity());
        shareHandler.registerApp();
        // If the download yields no bytes, the PNG-encoded app icon is used instead; if that also
        // fails, imageData stays null and the message is still sent.
        ImageDownloadTask task = new ImageDownloadTask(new ImageDownloadTask.IDownloadListener() {
            @Override
            public void onDownloadFinish(byte[] imageData) {
                if(imageData == null){
                    params.imageData = BitmapUtil.bitmapToByte(BitmapUtil.getAppIcon(mContext));
                }else{
                    params.imageData = imageData;
                }

                shareHandler.shareMessage(getShareMessage(params), false);
            }
        });

        task.execute(params.imageUrl);

    }

    private WeiboMultiMessage getShareMessage(ShareParams params) {
        WeiboMultiMessage message = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.title = params.title;
        // The text joins description and URL with one space, e.g. "Hi" and "u" give "Hi u"; an
        // empty description leaves a leading space.
        textObject.text = String.format("%s %s", params.description, params.url);
        textObject.description = textObject.text;
        message.textObject = textObject;

        ImageObject imageObject = new ImageObject();
        imageObject.actionUrl = params.url;
        imageObject.title = params.title;
        imageObject.description = params.description;
        imageObject.imageData = params.imageData;
        message.mediaObject = imageObject;
        return message;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        // Uses a new handler for the current activity, not the one built in share; doResultIntent
        // routes the outcome to the onWbShare methods below.
        WbShareHandler shareHandler = new WbShareHandler(getCurrentActivity());
        shareHandler.doResultIntent(data, this);
    }

    @Override
    public void onWbShareSuccess() {
        onShareCallback(0, "分享成功");
    }

    @Override
    public void onWbShareCancel() {
        onShareCallback(-2, "取消分享");
    }

    @Override
    public void onWbShareFail() {
        onShareCallback(-3, "分享失败");
    }


    /**
     * Reports the channel as available without checking whether the Weibo app is installed.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }
}
