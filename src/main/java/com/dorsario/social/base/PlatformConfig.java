/*
 * Process-wide registry that creates one channel object per base name on first use and routes
 * share requests, availability checks and activity results to those objects. Callers must call
 * init with the context before addChannel, since each channel's init receives that context. Scene
 * names are folded onto their base channel, so "wechat_circle" uses the WeChat object and "qzone"
 * the QQ object. The original name still reaches share so the channel can pick the scene.
 */
package com.dorsario.social.base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dorsario.social.base.response.ShareResp;
import com.dorsario.social.channel.QQChannel;
import com.dorsario.social.channel.SinaChannel;
import com.dorsario.social.channel.WechatChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlatformConfig {

    private static PlatformConfig mConfig;

    /**
     * Keyed by base channel name; an unrecognised name is stored with a null value, which is why
     * every reader checks for null.
     */
    private Map<String, BaseChannel> channelMap = new HashMap<>();

    private Context mContext;
    private PlatformConfig() {}

    /**
     * Lazy singleton; the lock is taken only while the instance is still null.
     */
    public static PlatformConfig getInstance() {

        if(mConfig == null){
            synchronized (PlatformConfig.class){
                if(mConfig == null){
                    mConfig = new PlatformConfig();
                }

            }
        }

        return mConfig;
    }

    public void init(Context context){
        mContext = context;
    }

    /**
     * Creates the channel on first use and passes the raw params to its init, where each channel
     * gives them its own meaning (the first is the app id); init failures are printed and
     * swallowed.
     */
    public void addChannel(String channelName, String...params){
        BaseChannel channel = getChannelByName(channelName);
        if(channel != null){
            try {
                channel.init(mContext, params);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Plain lookup by the exact name with no scene folding, so it finds only channels already
     * created through addChannel or share.
     */
    public BaseChannel getChannel(String channelName){
        if(!TextUtils.isEmpty(channelName) && channelMap != null){
            return channelMap.get(channelName);
        }
        return null;
    }

    /**
     * Example: "qzone" folds to "qq", the cached QQChannel receives "qzone" and posts to Qzone. An
     * unknown name, or an exception thrown on the way, falls through to a -1 result tagged
     * "unknown".
     */
    public void share(String channelName, ShareParams params, ISocialShareCallback callback){
        try{
            BaseChannel channel = getChannelByName(channelFormat(channelName));
            if(channel != null){
                channel.share(channelName, params, callback);
                return;
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

        if(callback != null){
            callback.onShareResult(new ShareResp(-1, "未知分享渠道","unknown"));
        }
    }

    /**
     * Collects the names that the created channels report about themselves, taken from each
     * channel and not from the map key, for channels whose own check passes.
     */
    public List<String> getAvailableChannels(){
        List<String> channelList = new ArrayList<>();
        for (Map.Entry<String, BaseChannel> channelEntry:channelMap.entrySet()) {
            BaseChannel channel = channelEntry.getValue();
            if(channel != null && channel.isAvailable()){
                channelList.add(channel.getChannel());
            }

        }

        return channelList;
    }

    /**
     * Forwards every activity result to every created channel; each channel's SDK decides whether
     * the result is its own.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(channelMap == null) return;

        for (Map.Entry<String, BaseChannel> channelEntry:channelMap.entrySet()) {
            BaseChannel channel = channelEntry.getValue();
            if(channel != null){
                channel.onResult(requestCode, resultCode, data);
            }

        }
    }

    /**
     * Caches whatever createNewChannel returns, null included, so an unknown name is resolved only
     * once.
     */
    private BaseChannel getChannelByName(String channelName) {
        BaseChannel channel;
        if(channelMap.containsKey(channelName)) {
            channel = channelMap.get(channelName);
        } else {
            channel = createNewChannel(channelName);
            channelMap.put(channelName, channel);
        }
        return channel;
    }

    private BaseChannel createNewChannel(String channelName) {
        BaseChannel channel;
        if(SOCIAL_MEDIA.WECHAT.equals(channelName)){
            channel = new WechatChannel();
        }else if(SOCIAL_MEDIA.QQ.equals(channelName)){
            channel = new QQChannel();
        }else if(SOCIAL_MEDIA.SINA.equals(channelName)){
            channel = new SinaChannel();
        }else{
            channel = null;
        }
        return channel;
    }

    /**
     * Only the two scene variants are rewritten; any other name passes through unchanged, e.g.
     * "sina" stays "sina".
     */
    private String channelFormat(String channelName) {
        String result;
        if(SOCIAL_MEDIA.WECHAT.equals(channelName) || SOCIAL_MEDIA.WECHAT_CIRCLE.equals(channelName)){
            result = SOCIAL_MEDIA.WECHAT;
        }else if(SOCIAL_MEDIA.QQ.equals(channelName) || SOCIAL_MEDIA.QZONE.equals(channelName)){
            result = SOCIAL_MEDIA.QQ;
        }else{
            result = channelName;
        }
        return result;
    }
}
