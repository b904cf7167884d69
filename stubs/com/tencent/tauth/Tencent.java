// Stand-in for the QQ open SDK's Tencent (not served): hands a share to the QQ app by an intent and reports its result to the share's listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final int REQUEST_SHARE = 0x5151;

    // The app hands results back without a listener, so the pending share's listener is kept here.
    private static IUiListener sShareListener;

    private final String mAppId;
    private final Context mContext;

    private Tencent(String appId, Context context) {
        mAppId = appId;
        mContext = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public boolean isQQInstalled(Context context) {
        try {
            mContext.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener);
    }

    private void share(Activity activity, Bundle params, IUiListener listener) {
        if (activity == null || !isQQInstalled(activity)) {
            listener.onError(new UiError(-1, activity == null ? "no activity" : "QQ is not installed"));
            return;
        }
        sShareListener = listener;
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE).setType("text/plain")
                .putExtras(params).putExtra("appId", mAppId)
                .putExtra(Intent.EXTRA_TEXT, params.getString("targetUrl"));
        activity.startActivityForResult(intent, REQUEST_SHARE);
    }

    /**
     * Results of other requests are ignored; a null listener means the pending share's listener.
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_SHARE || sShareListener == null) return;
        IUiListener target = listener != null ? listener : sShareListener;
        sShareListener = null;
        if (resultCode == Activity.RESULT_OK) {
            target.onComplete(data == null ? null : data.getExtras());
        } else if (resultCode == Activity.RESULT_CANCELED) {
            target.onCancel();
        } else {
            target.onError(new UiError(resultCode, "QQ share failed"));
        }
    }
}
