// Stand-in for the Weibo SDK's WeiboMultiMessage (not served): a message of text and an image.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject mediaObject;
}
