// Stand-in for Facebook's SoLoader: no native libraries to load here (React Native is a stand-in); init goes to the log, tag "SoLoader".
package com.facebook.soloader;

import android.content.Context;
import android.util.Log;

public class SoLoader {

    public static void init(Context context, boolean nativeExopackage) {
        Log.i("SoLoader", "init, native exopackage " + nativeExopackage);
    }
}
