/*
 * Share result carrying the code, message and channel name that BaseResp formats.
 */
package com.dorsario.social.base.response;

public class ShareResp extends BaseResp {
    public ShareResp(int errCode, String errMsg, String chan){
        errorCode = errCode;
        errorStr = errMsg;
        channel = chan;

    }


}
