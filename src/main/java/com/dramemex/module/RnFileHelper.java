package com.dramemex.module;

import android.os.Environment;

public class RnFileHelper {

    /**
     * The app's own cache folder on external storage, apk/ inside it, ending in "/" so the update
     * library can append the file name.
     */
    public static String getDownloadApkCachePath(String packageName) {
        // Example: package a.b gives <external storage>/Android/data/a.b/cache/apk/.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/" + packageName + "/cache/apk/";
    }
}
