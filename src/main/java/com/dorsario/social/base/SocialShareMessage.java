package com.dorsario.social.base;

/**
 * Plain holder of share text fields; all fields start null.
 */
public class SocialShareMessage {
    public String title;//标题
    public String desc;//描述
    public String link;//分享链接
    public String imgUrl;//分享图标
}
