package com.velsanor.wxapi;

import com.dorsario.social.channel.wx.WXCallbackActivity;

/**
 * WeChat answers a share by starting <package>.wxapi.WXEntryActivity; WXCallbackActivity hands
 * the answer to the wechat channel.
 */
public class WXEntryActivity extends WXCallbackActivity {
}
