/*
 * Shares a webpage card to a WeChat chat or to Moments through the WeChat Open SDK. init creates
 * the IWXAPI handle. share checks the handle and that WeChat is installed, downloads the image for
 * the thumbnail, then sends a request whose scene follows the channel name. The reply reaches
 * onResp through the handleIntent call in onResult and ends in onShareCallback.
 */
package com.dorsario.social.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dorsario.social.Utils.BitmapUtil;
import com.dorsario.social.Utils.ImageDownloadTask;
import com.dorsario.social.base.BaseChannel;
import com.dorsario.social.base.ISocialShareCallback;
import com.dorsario.social.base.SOCIAL_MEDIA;
import com.dorsario.social.base.ShareParams;

public class WechatChannel extends BaseChannel implements IWXAPIEventHandler {
    private IWXAPI iwxapi;
    private String appId = "";

    @Override
    public void init(Context mContext, String... params) {
        // Without params the app id stays an empty string, and the handle is still created with
        // it.
        this.mContext = mContext;
        channel = SOCIAL_MEDIA.WECHAT;
        if(params != null && params.length >= 1){
            appId = params[0];
        }

        // The third argument turns on the SDK's signature check.
        iwxapi = WXAPIFactory.createWXAPI(mContext, appId, true);


        // Registers the app id with the SDK each time this broadcast arrives.
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(iwxapi != null) {
                    iwxapi.registerApp(appId);
                }
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));

        // Remains "wechat" for Moments shares too, so those results report "wechat".
        channel = SOCIAL_MEDIA.WECHAT;
    }

    @Override
    public void share(final String channel, final ShareParams params, ISocialShareCallback callback) {
        this.callback = callback;
        // When the check fails, channelSupport has already reported -5 and cleared the callback.
        if(!channelSupport()){
            return;
        }

        ImageDownloadTask task = new ImageDownloadTask(new ImageDownloadTask.IDownloadListener() {
            @Override
            public void onDownloadFinish(byte[] imageData) {
                // A null download result falls back to the PNG-encoded app icon; if that fails
                // too, the thumbnail bitmap is null.
                if(imageData == null){
                    params.imageData = BitmapUtil.bitmapToByte(BitmapUtil.getAppIcon(mContext));
                }else{
                    params.imageData = imageData;
                }

                iwxapi.sendReq(createShareReq(channel, params));
            }
        });

        task.execute(params.imageUrl);
    }

    @Override
    public boolean isAvailable() {
        if(iwxapi == null) return false;
        return iwxapi.isWXAppInstalled();
    }

    private boolean channelSupport() {
        boolean result = false;
        if(iwxapi == null) {
            onShareCallback(-5, "分享渠道异常");

        } else if(!iwxapi.isWXAppInstalled()){
            onShareCallback(-5, "未安装微信APP");
        } else {
            result = true;
        }
        return result;
    }

    private SendMessageToWX.Req createShareReq(String channel, ShareParams params) {
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = params.title;
        msg.description = params.description;
        // Decodes the downloaded or fallback bytes back into a Bitmap for the thumbnail; null
        // bytes give a null bitmap.
        msg.setThumbImage(BitmapUtil.byteToBitmap(params.imageData));

        WXWebpageObject wxWebpage = new WXWebpageObject();
        wxWebpage.webpageUrl = params.url;
        msg.mediaObject = wxWebpage;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        // Fixed tag, the same for every request this channel sends.
        req.transaction = "webpage";
        req.scene = getScene(channel);

        return req;
    }

    //必须在宿主应用的 onActivityResult 中回调 handleIntent 和 onReq 方法
    @Override
    public void onResult(int requestCode, int resultCode, Intent data) {
        //微信处理结果
        iwxapi.handleIntent(data, this);
    }

    /**
     * "wechat" selects a chat session and "wechat_circle" the Moments timeline.
     */
    private int getScene(String channel) {
        if(SOCIAL_MEDIA.WECHAT.equals(channel)){
            return SendMessageToWX.Req.WXSceneSession;
        }else if(SOCIAL_MEDIA.WECHAT_CIRCLE.equals(channel)){
            return SendMessageToWX.Req.WXSceneTimeline;
        }
        //默认发送到朋友
        return SendMessageToWX.Req.WXSceneSession;
    }

    /**
     * Requests started from WeChat are ignored; only responses to this app's shares are handled.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // A null response counts as failure with -1; otherwise the SDK's own code is passed
        // through, so a share reads as successful in BaseResp.format only because ERR_OK is 0.
        if(baseResp == null){
            onShareCallback(-1, "分享失败");
        }else{
            switch (baseResp.errCode){
                case BaseResp.ErrCode.ERR_OK:
                    onShareCallback(baseResp.errCode, "分享成功");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    onShareCallback(baseResp.errCode, "取消分享");
                    break;
                default:
                    onShareCallback(baseResp.errCode, "分享失败");
                    break;
            }
        }
    }
}
