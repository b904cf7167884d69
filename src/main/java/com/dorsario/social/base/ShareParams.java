/*
 * Share content parsed from a React Native map, where "content" becomes description and "image"
 * becomes imageUrl. imageData is never read from the map; the channels fill it after downloading
 * imageUrl.
 */
package com.dorsario.social.base;

import com.facebook.react.bridge.ReadableMap;

//分享参数
public class ShareParams {
    public ShareParams(){

    }

    public ShareParams(ReadableMap params){
        dataParse(params);

    }

    private void dataParse(ReadableMap params) {
        if(params == null) return;

        if(params.hasKey("title")){
            title = params.getString("title");
        }

        if(params.hasKey("url")){
            url = params.getString("url");
        }

        if(params.hasKey("content")){
            description = params.getString("content");
        }

        if(params.hasKey("image")){
            imageUrl = params.getString("image");
        }
    }

    /**
     * Field initialisers run before the constructor body, so dataParse overwrites these defaults,
     * and a key absent from the map leaves its field as an empty string.
     */
    public String title = "";
    public String description = "";
    public String imageUrl = "";
    public String url = "";
    public byte[] imageData;
}
