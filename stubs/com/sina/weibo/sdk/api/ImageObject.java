// Stand-in for the Weibo SDK's ImageObject (not served): the image part of a Weibo message.
package com.sina.weibo.sdk.api;

public class ImageObject {
    public String actionUrl;
    public String title;
    public String description;
    public byte[] imageData;
}
