/*
 * Receives the outcome of one share request, sent either by a channel through onShareCallback or
 * by PlatformConfig when the channel is unknown.
 */
package com.dorsario.social.base;

import com.dorsario.social.base.response.ShareResp;

public interface ISocialShareCallback {
    void onShareResult(ShareResp response);
}
