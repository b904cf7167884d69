/*
 * Static helpers around the Umeng SDK. init configures it for a phone device with the app key read
 * from manifest meta-data under UMENG_APPKEY, and setAutoTrack picks automatic or manual page
 * collection. onPause and onResume forward activity lifecycle calls to MobclickAgent.
 */
package com.dorsario.umeng;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

public class RNUMengManager {
    private static String APPKEY_NAME = "UMENG_APPKEY";

    public static void init(Application application){
        UMConfigure.init(
                application,
                UMConfigure.DEVICE_TYPE_PHONE,
                getAppKeyFromManifest(application)
        );
    }

    public static void setAutoTrack(boolean autoTrack){
        // true selects AUTO, where the SDK collects pages itself; false selects MANUAL, where
        // pages are reported through calls such as onPageStart and onPageEnd.
        MobclickAgent.setPageCollectionMode(autoTrack ? MobclickAgent.PageMode.AUTO : MobclickAgent.PageMode.MANUAL);
    }

    /**
     * Reads the key from manifest meta-data. Any failure,
     * including absent meta-data, yields null, which is then passed to UMConfigure.init.
     */
    private static String getAppKeyFromManifest(Application application){
        try {
            return application
                    .getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData
                    .getString(APPKEY_NAME);
        } catch (Throwable e){
            return null;
        }
    }

    public static void onPause(Context context){
        MobclickAgent.onPause(context);
    }

    public static void onResume(Context context){
        MobclickAgent.onResume(context);
    }
}
