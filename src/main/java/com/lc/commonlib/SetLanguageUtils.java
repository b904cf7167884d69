/*
 * Stores the app language as an integer code in SPUtils under "language_style" and applies it to a
 * context's resources. setLanguage only records the code. The locale changes only when
 * updateLanguage later runs on a context.
 */
package com.lc.commonlib;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class SetLanguageUtils {

    /*** 使用当前设置为App设置语言*/
    public static boolean updateLanguage(Context context) {
        if (AppUtil.checkNull(context)) {
            return false;
        }
        // A missing key or an uninitialised SPUtils gives 0, that is simplified Chinese; the
        // stored value -1 falls to the device default.
        int currentLagcode = SPUtils.getInt("language_style", 0);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        switch (currentLagcode) {
            case 0:config.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 1: config.locale = Locale.ENGLISH;
                break;
            case 2: config.locale = Locale.TRADITIONAL_CHINESE;
                break;
            default: config.locale = Locale.getDefault();
        }
        resources.updateConfiguration(config, dm);
        return true;
    }

    public static void setLanguage(Locale locale) {
        int curLagcode = -1;
        // Comparison is by reference, so only the Locale constants themselves match; an equal
        // locale built elsewhere stores -1.
        if (locale == Locale.SIMPLIFIED_CHINESE) {
            curLagcode = 0;
        } else if (locale == Locale.ENGLISH) {
            curLagcode = 1;
        } else if (locale == Locale.TRADITIONAL_CHINESE) {
            curLagcode = 2;
        }
        SPUtils.putInt("language_style", curLagcode);
    }
}
