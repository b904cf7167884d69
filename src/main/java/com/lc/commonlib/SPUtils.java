/*
 * Wraps one private SharedPreferences file named "sdk" with static typed getters and setters.
 * initSP must run first, once App's context is available. Until then every put is dropped and
 * every get returns its fallback.
 */
package com.lc.commonlib;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {
    private static SharedPreferences preferences;

    public static void initSP() {
        preferences = App.getAppCtx().getSharedPreferences("sdk", Context.MODE_PRIVATE);
    }

    /**
     * Writes go through apply, which updates the in-memory values at once and persists them to
     * disk asynchronously without reporting failure.
     */
    public static void putBoolean(String key , boolean value) {
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean geteBoolean(String key) {
        if (preferences != null) {
            return preferences.getBoolean(key, false);
        }
        return false;
    }

    /**
     * Uses the same lookup as geteBoolean, but a missing key or an uninitialised store yields
     * true, which suits flags that are on by default.
     */
    public static boolean geteBooleanOrTrue(String key) {
        if (preferences != null) {
            return preferences.getBoolean(key, true);
        }
        return  true;
    }


    public static void putString(String key , String value) {
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A missing key gives an empty string, not null.
     */
    public static String getString(String key) {
        if (preferences != null) {
            return preferences.getString(key, "");
        }
        return  "";
    }

    public static int getInt(String key, int value) {
        if (preferences != null) {
            return preferences.getInt(key, value);
        }
        return  value;
    }

    public static void putInt(String key , int value) {
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }
}
