package com.lc.commonlib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps the private "sdk" preferences file. Until initSP runs, writes are ignored and reads return
 * the defaults below.
 */
public class SPUtils {
    private static SharedPreferences conference;

    public static void initSP() {
        conference = App.getAppCtx().getSharedPreferences("sdk", Context.MODE_PRIVATE);
    }

    public static void putBoolean(String key , boolean value) {
        if (conference == null) {
            return;
        }
        SharedPreferences.Editor editor = conference.edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory values at once and writes them to disk in the background.
        editor.apply();
    }

    public static boolean geteBoolean(String key) {
        if (conference != null) {
            return conference.getBoolean(key, false);
        }
        return false;
    }

    /**
     * Same as geteBoolean, except a missing key or an uninitialized store reads as true.
     */
    public static boolean geteBoolean1(String key) {
        if (conference != null) {
            return conference.getBoolean(key, true);
        }
        return  true;
    }


    public static void putString(String key , String value) {
        if (conference == null) {
            return;
        }
        SharedPreferences.Editor editor = conference.edit();
        // A null value removes the key.
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(String key) {
        if (conference != null) {
            // A missing key reads as an empty string.
            return conference.getString(key, "");
        }
        return  "";
    }

    public static int getInt(String key, int value) {
        if (conference != null) {
            return conference.getInt(key, value);
        }
        return  value;
    }

    public static void putInt(String key , int value) {
        if (conference == null) {
            return;
        }
        SharedPreferences.Editor editor = conference.edit();
        editor.putInt(key, value);
        editor.apply();
    }
}
