// Stand-in for the Weibo SDK's TextObject (not served): the text part of a Weibo message.
package com.sina.weibo.sdk.api;

public class TextObject {
    public String title;
    public String text;
    public String description;
}
