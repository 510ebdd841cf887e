/*
 * Gives static access to the app's private preferences file "magnitymx" through one shared
 * SharedPreferences and one shared Editor. init must run before any other method, because both
 * fields start null and every method dereferences one of them. Plain put methods only stage a
 * value in the shared editor and return it for chaining. The value reaches storage at the next
 * commit or at any WithCommit call, which writes everything staged so far, not just its own key.
 */
package cn.com.milania.magnitymx.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

public class SharedPreferencesUtils {
    static private SharedPreferences.Editor editor_ = null;
    static private SharedPreferences preferences_ = null;

    public static void init(Context context) {
        preferences_ = context.getApplicationContext().getSharedPreferences("magnitymx", Context.MODE_PRIVATE);
        editor_ = preferences_.edit();
    }

    public static boolean commit() {
        // Writes staged changes synchronously and returns true only if they reached storage.
        return editor_.commit();
    }

    public static SharedPreferences.Editor putInt(String key, int value) {
        return editor_.putInt(key, value);
    }

    public static void putIntWithCommit(String key, int value) {
        // commit's result is discarded here, so the caller is not told whether the write
        // succeeded.
        editor_.putInt(key, value);
        editor_.commit();
    }

    /**
     * Returns the default when the key is missing; values that are staged but not yet committed
     * are not visible to reads.
     */
    public static int getInt(String key, int defValue) {
        return preferences_.getInt(key, defValue);
    }

    public static SharedPreferences.Editor putLong(String key, long value) {
        return editor_.putLong(key, value);
    }

    public static void putLongWithCommit(String key, long value) {
        editor_.putLong(key, value);
        editor_.commit();
    }

    public static long getLong(String key, long defValue) {
        return preferences_.getLong(key, defValue);
    }

    public static SharedPreferences.Editor putFloat(String key, float value) {
        return editor_.putFloat(key, value);
    }

    public static void putFloatWithCommit(String key, float value) {
        editor_.putFloat(key, value);
        editor_.commit();
    }

    public static float getFloat(String key, float defValue) {
        return preferences_.getFloat(key, defValue);
    }

    public static SharedPreferences.Editor putBoolean(String key, boolean value) {
        return editor_.putBoolean(key, value);
    }

    public static void putBooleanWithCommit(String key, boolean value) {
        editor_.putBoolean(key, value);
        editor_.commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences_.getBoolean(key, defValue);
    }

    public static SharedPreferences.Editor putString(String key, String value) {
        return editor_.putString(key, value);
    }

    public static void putStringWithCommit(String key, String value) {
        editor_.putString(key, value);
        editor_.commit();
    }

    public static String getString(String key, String defValue) {
        return preferences_.getString(key, defValue);
    }

    public static void putStringSetWithCommit(String key, HashSet<String> value) {
        editor_.putStringSet(key, value);
        editor_.commit();
    }

    public static HashSet<String> getStringSet(String key, HashSet<String> defValue) {
        return (HashSet<String>) preferences_.getStringSet(key, defValue);
    }
}
