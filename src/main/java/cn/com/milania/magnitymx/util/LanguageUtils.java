/*
 * Turns the saved locale setting into a Locale and applies it in one of two ways: to a context's
 * resources in place, or to a one-off configuration context for a single string lookup. Both paths
 * go through getAppLocale, which falls back to the system locale.
 */
package cn.com.milania.magnitymx.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import cn.com.milania.magnitymx.MagApp;

/**
 * The app's locale is the saved pref "mAppLocale": a language tag such as "en", "zh-CN" or
 * "zh_CN"; "" or "auto" follows the system.
 */
public final class LanguageUtils {

    /**
     * 把保存的语言应用到context的资源
     */
    public static void setSavedLocale(Context context) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(getAppLocale());
        // updateConfiguration changes this Resources object in place, so every later lookup
        // through it uses the new locale.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * 系统语言，如"zh_CN"、"en_US"
     */
    public static String getSystemLanguage(Context context) {
        return getSystemLocale().toString();
    }

    /**
     * 按应用语言取字符串
     */
    public static String getStringWithAppLocale(Context context, int resId) {
        // The configuration is copied so that the context's own resources keep their locale, and
        // only the derived context sees the app locale.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(getAppLocale());
        return context.createConfigurationContext(config).getResources().getString(resId);
    }

    private static Locale getAppLocale() {
        String code = MagApp.getLocalConfig().getmAppLocale();
        if (code.isEmpty() || code.equals("auto")) {
            return getSystemLocale();
        }
        // Underscores become hyphens because forLanguageTag reads BCP 47 tags: "zh_CN" becomes
        // "zh-CN", which is Chinese as used in China.
        return Locale.forLanguageTag(code.replace('_', '-'));
    }

    private static Locale getSystemLocale() {
        // Resources.getSystem() reflects the device setting and is not changed by setSavedLocale.
        return Resources.getSystem().getConfiguration().locale;
    }
}
