/*
 * Reads and writes the widget's values in one private SharedPreferences file named by PREFS_NAME,
 * which the tests also open directly.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Widget 的 SharedPreferences
 */
public class PrefsStore {

    public static final String PREFS_NAME = "weather_widget";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        // apply writes to disk in the background, but the new value can be read from memory at
        // once.
        prefs(context).edit().putLong(key, value).apply();
    }
}
