/*
 * Exposes install and device details to JavaScript as constants, readable without awaiting a
 * promise, plus one promise-based call that opens this app's system settings page. getConstants
 * gathers the channel code and value from manifest meta-data via the current activity, the device
 * id, and the version code and name. Each reader catches its own failure and returns a fallback,
 * so one failing lookup never stops the map being built.
 */
package com.cydelix.module;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.ut.device.UTDevice;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * react native 启动后就能立即获得的信息
 */

public class CydeLixNoPromiseModule extends ReactContextBaseJavaModule {

    public CydeLixNoPromiseModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    private String getDefaultChannelCode() {
        String code = "0000";
        try {
            ApplicationInfo applicationInfo = getCurrentActivity().getApplication().getPackageManager()
                    .getApplicationInfo(getCurrentActivity().getApplication().getPackageName(), PackageManager.GET_META_DATA);
            // Any throw, such as no current activity or no meta-data bundle, falls back to "0000".
            // %04d pads without truncating: 12 gives "0012", 12345 stays "12345", and a missing
            // key reads as 0.
            code = String.format("%04d", applicationInfo.metaData.getInt("TRNW_CHANNEL_CODE"));
        } catch (Exception e) {
            code = "0000";
        }
        return code;
    }

    private String getDefaultChannelValue() {
        try {
            ApplicationInfo applicationInfo = getCurrentActivity().getApplication().getPackageManager()
                    .getApplicationInfo(getCurrentActivity().getApplication().getPackageName(), PackageManager.GET_META_DATA);
            // A missing key yields null here rather than the fallback; "unknow" is returned only
            // when the lookup throws.
            return applicationInfo.metaData.getString("TRNW_CHANNEL_VALUE");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknow";
    }

    private String getDevId(){
        // Uses the application context, so unlike the channel readers it needs no current
        // activity.
        return UTDevice.getUtdid(getReactApplicationContext());
    }

    private String getAppVersion(){
        String versionCode = "0";
        try {
            PackageInfo packageInfo =
                    getReactApplicationContext().getPackageManager()
                        .getPackageInfo(getReactApplicationContext().getPackageName(), 0);
            // The number is turned into text like the other constants; "0" remains if the lookup
            // throws.
            versionCode = String.valueOf( packageInfo.versionCode);
        }catch (Exception e){
            e.printStackTrace();
        }
        return  versionCode;
    }

    private String getAppVersionName(){
        String versionName = "0";
        try {
            PackageInfo packageInfo =
                    getReactApplicationContext().getPackageManager()
                            .getPackageInfo(getReactApplicationContext().getPackageName(), 0);
            // String.valueOf on a null versionName returns the text "null", not the "0" fallback.
            versionName = String.valueOf( packageInfo.versionName);
        }catch (Exception e){
            e.printStackTrace();
        }
        return  versionName;
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put("DefaultChannelCode", getDefaultChannelCode());
        constants.put("DefaultChannelValue", getDefaultChannelValue());
        constants.put("DevId",getDevId());
        constants.put("AppVersion", getAppVersion() );
        constants.put("AppVersionName", getAppVersionName() );
        return constants;
    }

    @ReactMethod
    public void openSettings(Promise promise) {
        try {
            //打开本应用在系统设置中的详情页
            Intent intent = new Intent();
            // A null activity makes startActivity throw inside the try, so the promise is rejected
            // instead of the call crashing.
            Activity activity = getCurrentActivity();
            String packageName = getReactApplicationContext().getPackageName();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + packageName));
            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page out of the back stack and
            // the recents list once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject(new JSApplicationIllegalArgumentException(
                    "Could not open the Settings: " + e.getMessage()));
        }
    }

    @Override
    public String getName() {
        // This string, not the class name, is the key JavaScript uses to find the module.
        return "CydeLixNoPromissModule";
    }
}
