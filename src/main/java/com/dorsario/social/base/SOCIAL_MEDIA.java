/*
 * Channel names accepted by PlatformConfig; "wechat_circle" and "qzone" are scene variants served
 * by the "wechat" and "qq" channels.
 */
package com.dorsario.social.base;

//所支持的分享渠道名称
public class SOCIAL_MEDIA {
    public static final String WECHAT = "wechat";
    public static final String WECHAT_CIRCLE = "wechat_circle";
    public static final String QQ = "qq";
    public static final String QZONE = "qzone";
    public static final String SINA = "sina";
}
