/*
 * Turns a share outcome into the map returned to JavaScript, with the keys success, errCode,
 * errStr and channel.
 */
package com.dorsario.social.base.response;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public abstract class BaseResp {
    public int errorCode;
    public String errorStr;
    public String channel;

    public WritableMap format() {
        WritableMap map = Arguments.createMap();
        // Only code 0 counts as success; a cancel with -2 gives success false and errCode -2.
        if(errorCode == 0){
            map.putBoolean("success",true);
        }else{
            map.putBoolean("success", false);
        }

        map.putInt("errCode", errorCode);
        map.putString("errStr", errorStr);
        map.putString("channel", channel);
        return map;
    }
}
