/*
 * Forwards the intent this activity was started with to the channel registered as "wechat" in
 * PlatformConfig, through onResult(0, 0, intent), then closes itself; being abstract, it runs
 * through a subclass. Any Throwable, including a failed cast, is only printed, so finish still
 * runs.
 */
package com.dorsario.social.channel.wx;

import android.app.Activity;
import android.os.Bundle;

import com.dorsario.social.base.PlatformConfig;
import com.dorsario.social.channel.WechatChannel;

public abstract class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            WechatChannel wechatChannel = (WechatChannel) PlatformConfig.getInstance().getChannel("wechat");
            if(null != wechatChannel) {
                wechatChannel.onResult(0, 0, getIntent());
            }
        } catch (Throwable tx) {
            tx.printStackTrace();
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
