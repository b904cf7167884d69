/*
 * Holds app IDs and secrets for the Sina, QQ and WeChat social platforms; MainApplication reads
 * the WeChat and Sina values when it registers share channels.
 */
package com.velsanor;

public class Constants {
    public static final String SINA_APPID = "YOUR_SINA_APP_ID";
    public static final String SINA_APPSECRET = "YOUR_SINA_APP_SECRET";
    public static final String SINA_REDIRECT = "";

    public static final String QQ_APPID = "YOUR_QQ_APP_ID";
    public static final String QQ_APPSECRET = "YOUR_QQ_APP_SECRET";

    public static final String WECHAT_APPID = "YOUR_WECHAT_APP_ID";
    public static final String WECHAT_APPSECRET = "";
}
