/*
 * Exposes the app's version code and name to JavaScript as constants and drives an in-app APK
 * download through AllenVersionChecker. gotAppUpdatePager turns a JavaScript options map into
 * DownloadBuilder settings, optionally attaching a custom notification built from a second map,
 * then starts the download. forceUpdate and the two notification helpers serve only that call.
 * Later settings override earlier ones, so the order of the option blocks decides the outcome.
 */
package com.dramemex.module;

import android.text.TextUtils;
import android.widget.Toast;

import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.NotificationBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.ForceUpdateListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Map;

public class DrameMexModule extends ReactContextBaseJavaModule {

    public DrameMexModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();

        // Both values share one try: if the lookup throws, the map is returned with whatever was
        // put before the throw, possibly nothing.
        try {
            constants.put("versionCode",
                    getReactApplicationContext()
                            .getPackageManager()
                            .getPackageInfo(getReactApplicationContext().getPackageName(), 0).versionCode
                    );
            constants.put("versionName",
                    getReactApplicationContext()
                            .getPackageManager()
                            .getPackageInfo(getReactApplicationContext().getPackageName(), 0).versionName
            );
        } catch (Exception e) {
        }

        return constants;
    }

    @ReactMethod
    public void gotAppUpdatePager(ReadableMap options, String downloadUrl, ReadableMap customNotificationOptions) {
        // A null or empty options map starts nothing, so callers must pass at least one key even
        // when all defaults are wanted.
        if (options == null || !options.keySetIterator().hasNextKey()) return;

        final DownloadBuilder builder = AllenVersionChecker
                .getInstance()
                .downloadOnly(crateUIData(downloadUrl));

        //是否需要强制更新
        if (options.hasKey("forceUpdate") && options.getBoolean("forceUpdate")) {
            // The listener finishes the current activity when the library signals a forced update.
            builder.setForceUpdateListener(new ForceUpdateListener() {
                @Override
                public void onShouldForceUpdate() {
                    DrameMexModule.this.forceUpdate();
                }
            });
        }

        //静默下载
        if (options.hasKey("silentDownload") && options.getBoolean("silentDownload")) {
            builder.setSilentDownload(true);
        }
        if (options.hasKey("forceReDownload") && options.getBoolean("forceReDownload")) {
            builder.setForceRedownload(true);
        }

        //下载中提示框
        if (options.hasKey("showDownloading") && !options.getBoolean("showDownloading")) {
            builder.setShowDownloadingDialog(false);
        }

        //更新通知栏
        if (options.hasKey("showNotification")) {
            if (!options.getBoolean("showNotification")) {
                builder.setShowNotification(false);
            } else {

                builder.setShowNotification(true);

                if (isCustomNotificationLegal(customNotificationOptions)) {
                    NotificationBuilder notificationBuilder = createCustomNotification(customNotificationOptions);

                    if (notificationBuilder != null) {
                        builder.setNotificationBuilder(notificationBuilder);
                    } else {
                        builder.setShowNotification(false);
                        builder.setShowDownloadingDialog(true);
                    }
                } else {
                    builder.setShowNotification(false);
                    builder.setShowDownloadingDialog(true);
                }
            }
        }


        if (options.hasKey("showDownloadFailed") && !options.getBoolean("showDownloadFailed")) {
            builder.setShowDownloadFailDialog(false);
        }

        if (options.hasKey("directDownload") && options.getBoolean("directDownload")) {
            builder.setDirectDownload(true);
        }

        //自定义了apk的缓存目录
        builder.setDownloadAPKPath(RnFileHelper.getDownloadApkCachePath(getReactApplicationContext().getPackageName()));
        builder.setForceRedownload(true);

        // This second silentDownload check must stay after the notification and dialog blocks,
        // since it overrides what they set: a silent download starts directly with no notification
        // and no progress or failure dialogs.
        if (options.hasKey("silentDownload") && options.getBoolean("silentDownload")) {
            builder.setDirectDownload(true);
            builder.setShowNotification(false);
            builder.setShowDownloadingDialog(false);
            builder.setShowDownloadFailDialog(false);
        }

        builder.excuteMission(getReactApplicationContext());
    }

    private UIData crateUIData(String downloadUrl) {
        // The title and message are fixed text; only the download URL comes from the caller.
        UIData uiData = UIData.create();
        uiData.setTitle("更新提示");
        uiData.setDownloadUrl(downloadUrl);
        uiData.setContent("更新啦，快来下载呀");
        return uiData;
    }

    private void forceUpdate() {
        Toast.makeText(getReactApplicationContext(), "force update handle", Toast.LENGTH_SHORT).show();
        getCurrentActivity().finish();
    }

    /**
     * Requires all five keys present with non-empty strings; one missing or empty value rejects
     * the whole custom notification.
     */
    private boolean isCustomNotificationLegal(ReadableMap options) {
        return options != null && options.keySetIterator().hasNextKey()
                && options.hasKey("customTicker") && !TextUtils.isEmpty(options.getString("customTicker"))
                && options.hasKey("customTitle") && !TextUtils.isEmpty(options.getString("customTitle"))
                && options.hasKey("customContent") && !TextUtils.isEmpty(options.getString("customContent"))
                && options.hasKey("launcherIconName") && !TextUtils.isEmpty(options.getString("launcherIconName"))
                && options.hasKey("launcherIconDirName") && !TextUtils.isEmpty(options.getString("launcherIconDirName"));
    }

    private NotificationBuilder createCustomNotification(ReadableMap options) {
        try {
            // getIdentifier takes launcherIconDirName as the resource type, so "ic_launcher" with
            // "mipmap" resolves to the app's mipmap icon; a name that is not found gives 0.
            int iconId = getReactApplicationContext()
                    .getResources()
                    .getIdentifier(
                            options.getString("launcherIconName"),
                            options.getString("launcherIconDirName"),
                            getReactApplicationContext().getPackageName()
                    );

            if (iconId != 0) {
                return NotificationBuilder.create()
                        .setRingtone(true)
                        .setIcon(iconId)
                        .setTicker(options.getString("customTicker"))
                        .setContentTitle(options.getString("customTitle"))
                        .setContentText(options.getString("customContent"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null here, from a zero icon id or an exception, makes the caller fall back to the
        // downloading dialog.
        return null;
    }


    @Override
    public String getName() {
        return "DrameMexModule";
    }
}
