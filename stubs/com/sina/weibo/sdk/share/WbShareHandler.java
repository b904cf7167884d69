// Stand-in for the Weibo SDK's WbShareHandler (not served): hands a message to the Weibo app by an intent and reads its answer.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;

public class WbShareHandler {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final int REQUEST_SHARE = 0x5742;
    // The Weibo app answers with this extra in the result intent: one of the RESULT_ values.
    public static final String EXTRA_RESULT = "wb_share_result";
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_FAIL = 2;

    private final Activity mActivity;
    private AuthInfo mAuthInfo;

    public WbShareHandler(Activity activity) {
        mActivity = activity;
    }

    public boolean registerApp() {
        mAuthInfo = WbSdk.getAuthInfo();
        return mAuthInfo != null;
    }

    /**
     * Without the Weibo app (or an activity to start it from) nothing is started and nothing is
     * answered.
     */
    public void shareMessage(WeiboMultiMessage message, boolean onlyClient) {
        if (mActivity == null || !isWeiboInstalled()) {
            Log.w("WbShareHandler", "Weibo is not installed, nothing to share to");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WEIBO_PACKAGE).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, message.textObject.title)
                .putExtra(Intent.EXTRA_TEXT, message.textObject.text)
                .putExtra("appKey", mAuthInfo == null ? null : mAuthInfo.appKey);
        if (message.mediaObject != null) {
            intent.putExtra("imageData", message.mediaObject.imageData);
        }
        mActivity.startActivityForResult(intent, REQUEST_SHARE);
    }

    /**
     * Intents without the Weibo answer are not this handler's and are ignored.
     */
    public void doResultIntent(Intent data, WbShareCallback callback) {
        if (data == null || !data.hasExtra(EXTRA_RESULT)) return;
        int result = data.getIntExtra(EXTRA_RESULT, RESULT_FAIL);
        if (result == RESULT_SUCCESS) {
            callback.onWbShareSuccess();
        } else if (result == RESULT_CANCEL) {
            callback.onWbShareCancel();
        } else {
            callback.onWbShareFail();
        }
    }

    private boolean isWeiboInstalled() {
        try {
            mActivity.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
